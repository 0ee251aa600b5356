/*
 * Declares the Retrofit service: two multipart uploads to api/post that differ only in how parts
 * are passed, and plain GETs for the style list and a version string. Every call returns a raw
 * body that callers read as text.
 */
package com.talnetor.pixel.deepstyle.service;

import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.PartMap;

/**
 * The interface DeepArtAPI.<br>
 * <br>
 * Provides a list of available methods to communicate with the DeepArt service.
 */
public interface DeepArtAPI {

    /** The service address; the system property deepart.endpoint points it elsewhere. */
    String ENDPOINT = System.getProperty("deepart.endpoint", "http://turbo.deepart.io/");
    String OUTPUT = "media/output/";

    @POST("api/post")
    @Multipart
    Call<ResponseBody> submitImage(
            @Part MultipartBody.Part filePart,
            @Part("style") RequestBody stylePart);

    /**
     * Part names come from the map keys, and parts built this way carry no filename.
     */
    @POST("api/post")
    @Multipart
    Call<ResponseBody> submitImageForm(
            @PartMap Map<String, RequestBody> map);


    @GET("styles")
    Call<ResponseBody> getStyles();

    @GET("auth")
    Call<ResponseBody> getApiVersion();


    /** API Builder for Retrofit */
    class Creator {

        /**
         * No converter is added, so only OkHttp body types work in the declared calls. Retrofit's
         * baseUrl throws unless the URL ends in a slash, so an endpoint override must end in one
         * too.
         */
        public static DeepArtAPI newDeepArtAPI() {

            final Retrofit retrofit = new Retrofit.Builder().
                    baseUrl(ENDPOINT)
                           .build();
            return retrofit.create(DeepArtAPI.class);
        }
    }
}
