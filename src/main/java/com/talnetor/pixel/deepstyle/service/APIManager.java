/*
 * Talks to the style service in two ways. One uses Retrofit calls on the API held by the
 * application instance; these are queued asynchronously and report back through the default
 * EventBus. The other sends hand-built multipart POSTs to the api/post/ path on new threads, using
 * Apache HttpClient or HttpURLConnection. Style lists are parsed and stored on the application
 * before an empty StylesEvent is posted, so subscribers must read the styles from there.
 * Successful uploads post an ImageUploadedEvent with the reply text, while failures are only
 * logged, so callers hear nothing on failure.
 */
package com.talnetor.pixel.deepstyle.service;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.talnetor.pixel.deepstyle.DeepArtApplication;
import com.talnetor.pixel.deepstyle.FileUtils;
import com.talnetor.pixel.deepstyle.R;
import com.talnetor.pixel.deepstyle.Utils;
import com.talnetor.pixel.deepstyle.model.DeepArtStyle;
import com.talnetor.pixel.deepstyle.model.ImageUploadedEvent;
import com.talnetor.pixel.deepstyle.model.StylesEvent;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * DeepArtAPI Client.
 */
public class APIManager {

    /**
     * Retrieve a list of DeepArt styles asynchronously.<br>
     * Will fire a {@link com.talnetor.pixel.deepstyle.model.StylesEvent StylesEvent} after successful
     * style loaded.
     */
    public static void getStyles() {
        // The call is queued, not run, so this returns at once; the result arrives only through
        // StylesCallback.
        DeepArtApplication.getInstance()
                .getDeepArtAPI()
                .getStyles()
                .enqueue(new StylesCallback());
    }

    public static void getApiVersion(final Context context) {
        // The callback keeps the context until the reply arrives, because it needs it to read the
        // version resource and to call the alert helper.
        DeepArtApplication.getInstance()
                .getDeepArtAPI()
                .getApiVersion()
                .enqueue(new VersionCheckCallback(context));
    }

    /**
     * Submit an image and style code to the DeepArt API.
     *
     * @param uri the image to submit
     * @param code the style code to submit
     */
    public static void submitImage3(Uri uri, int code) {
        // Only the URI's path component is used, so the URI must be one whose path names a
        // readable local file, such as a file URI.
        File file = new File(uri.getPath());
        Log.d("APIManager", "body: " + uri.getPath());
        Log.d("APIManager", "body: " + uri);
        Log.d("APIManager", "body: " + file);

        // Sends the file as a part named input_image, carrying the file's own name, and the code
        // as a plain-text part named style. The image/jpg label is fixed whatever the file holds.
        DeepArtApplication.getInstance()
                       .getDeepArtAPI()
                       .submitImage(MultipartBody.Part.createFormData(
                               "input_image", file.getName(),
                               RequestBody.create(MediaType.parse("image/jpg"), file)),
                               RequestBody.create(MediaType.parse("text/plain"), String.valueOf(code))
                       )
                       .enqueue(new UploadResponseCallback());
    }

    public static void submitImage2(Uri uri, int code) {
        File file = new File(uri.getPath());
        Log.d("APIManager", "body: " + uri.getPath());
        Log.d("APIManager", "body: " + uri);
        Log.d("APIManager", "body: " + file);

        // Each map key becomes a part name, so no filename is attached to input_image here, unlike
        // submitImage3. The reply goes to LogResponseCallback, so no ImageUploadedEvent follows
        // this call.
        Map<String, RequestBody> map = new HashMap<>();
        map.put("input_image", RequestBody.create(MediaType.parse("image/jpg"), file));
        map.put("style", RequestBody.create(MediaType.parse("text/plain"), String.valueOf(code)));

        DeepArtApplication.getInstance()
                .getDeepArtAPI()
                .submitImageForm(map)
                .enqueue(new LogResponseCallback());
    }


    /**
     * Logs every detail of a reply and its body text, and posts no event.
     */
    static class LogResponseCallback implements Callback<ResponseBody> {

        @Override
        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

            try {
                Log.d("APIManager", "body: " + response.message());
                Log.d("APIManager", "body: " + response.toString());
                Log.d("APIManager", "body: " + response.code());
                Log.d("APIManager", "body: " + response.headers());
                Log.d("APIManager", "body: " + response.isSuccessful());
                Log.d("APIManager", "body: " + response.raw());

                final ResponseBody body = response.body();

                Log.d("APIManager", "body: " + body);
                if(body != null) {
                    // string() reads the whole body and closes it, so it can be called only once
                    // per response.
                    Log.d("APIManager", "body: " + body.string());
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(Call<ResponseBody> call, Throwable t) {
            Log.e("APIManager", "error message: " + t.getLocalizedMessage());
        }
    }

    /**
     * Turns a reply body into an ImageUploadedEvent. Retrofit gives a null body for non-2xx
     * replies, so only successful answers are posted.
     */
    static class UploadResponseCallback implements Callback<ResponseBody> {

        @Override
        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

            try {
                Log.d("APIManager2", "body: " + response.message());
                Log.d("APIManager2", "body: " + response.toString());
                Log.d("APIManager2", "body: " + response.code());
                Log.d("APIManager2", "body: " + response.headers());
                Log.d("APIManager2", "body: " + response.isSuccessful());
                Log.d("APIManager2", "body: " + response.raw());

                final ResponseBody body = response.body();
                Log.d("APIManager2", "body: " + body);
                if (body != null) {
                    // The body is read once into a local, because string() consumes it and a
                    // second call could not return it again.
                    final String answer = body.string();
                    Log.d("APIManager2", "body: " + answer);
                    EventBus.getDefault().post(new ImageUploadedEvent(answer));
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(Call<ResponseBody> call, Throwable t) {
            Log.e("APIManager", "error message: " + t.getLocalizedMessage());
        }
    }

    public static void submitImage(Uri uri, String code) {
        // Each call starts a new unmanaged thread; the only outcome callers see is an
        // ImageUploadedEvent after an HTTP 200.
        new Thread(new ImageUploadTask(uri, code)).start();
    }

    /**
     * Reads the image through the content resolver, so content URIs work here. It re-encodes the
     * image as JPEG at quality 90 and posts it with the style name on a new thread.
     */
    public static void submitImage4(final Uri imagePath,String styleName,final Context context){

        new Thread(new Runnable() {
            @Override
            public void run() {

                BufferedReader reader = null;
                final HttpClient httpClient = new DefaultHttpClient();
                HttpPost postRequest = new HttpPost(
                        DeepArtAPI.ENDPOINT + "api/post/");

                MultipartEntity multipartContent = new MultipartEntity(
                        HttpMultipartMode.BROWSER_COMPATIBLE);

                try {

                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    // If opening or decoding fails, including a null result that later causes a
                    // NullPointerException, control jumps to the catch below.
                    ParcelFileDescriptor parcelFileDescriptor = context.getContentResolver().openFileDescriptor(imagePath, "r");
                    FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
                    Bitmap bm = BitmapFactory.decodeFileDescriptor(fileDescriptor);
                    // The descriptor can be closed right after decoding, because the bitmap now
                    // holds the pixels.
                    parcelFileDescriptor.close();
                    // BitmapFactory returns null for data it cannot decode, which makes this
                    // throw. The catch then adds only an empty picture part, and the request is
                    // still sent without input_image or style.
                    bm.compress(Bitmap.CompressFormat.JPEG, 90, bos);
                    // The URI string is used as the filename of the image part.
                    multipartContent.addPart("input_image", new ByteArrayBody(bos.toByteArray(), imagePath.toString()));
                    multipartContent.addPart("style", new StringBody(styleName, ContentType.TEXT_PLAIN));
                    // Recycling frees the pixel memory once its JPEG bytes have been copied into
                    // bos.
                    bm.recycle();
                } catch (Exception e) {
                    try {
                        multipartContent.addPart("picture", new StringBody(""));
                    } catch (UnsupportedEncodingException e1) {
                        e1.printStackTrace();
                    }
                    e.printStackTrace();
                }
                postRequest.setEntity(multipartContent);
//sends request through this method to server
                HttpResponse response = null;
                try {
                    // A network failure ends the thread here with only a stack trace and no event.
                    response = httpClient.execute(postRequest);
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }
//get response from server

                try {
                    reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }
                StringBuilder builder = new StringBuilder();
                String line;
                try {
                    // readLine drops line breaks, so a multi-line reply is joined into one string.
                    while ((line = reader.readLine()) != null) {
                        builder.append(line);
                    }
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // A new client is built for every upload, and shutting down its connection manager
                // releases that client's connections.
                httpClient.getConnectionManager().shutdown();


                Log.d("APIManager", "Response: " + builder);
                // Only status 200 produces an event; the body is read and logged for any status.
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    EventBus.getDefault().post(new ImageUploadedEvent(builder.toString()));
                }
            }
        }).start();


    }

    /**
     * Works like the URI overload but takes a bitmap that is already decoded. The bitmap is
     * compressed but not recycled, so the caller still owns it, and the part filename is always
     * source.
     */
    public static void submitImage4(final Bitmap bitmap,String styleName,final Context context){

        new Thread(new Runnable() {
            @Override
            public void run() {

                BufferedReader reader = null;
                final HttpClient httpClient = HttpClientBuilder.create().build();
                HttpPost postRequest = new HttpPost(
                        DeepArtAPI.ENDPOINT + "api/post/");

                MultipartEntity multipartContent = new MultipartEntity(
                        HttpMultipartMode.BROWSER_COMPATIBLE);

                try {
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bos);
                    multipartContent.addPart("input_image", new ByteArrayBody(bos.toByteArray(), "source"));
                    multipartContent.addPart("style", new StringBody(styleName, ContentType.TEXT_PLAIN));
                } catch (Exception e) {
                    try {
                        multipartContent.addPart("picture", new StringBody(""));
                    } catch (UnsupportedEncodingException e1) {
                        e1.printStackTrace();
                    }
                    e.printStackTrace();
                }
                postRequest.setEntity(multipartContent);
//sends request through this method to server
                HttpResponse response = null;
                try {
                    response = httpClient.execute(postRequest);
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }
//get response from server

                try {
                    reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }
                StringBuilder builder = new StringBuilder();
                String line;
                try {
                    while ((line = reader.readLine()) != null) {
                        builder.append(line);
                    }
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                httpClient.getConnectionManager().shutdown();


                Log.d("APIManager", "Response: " + builder);
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    EventBus.getDefault().post(new ImageUploadedEvent(builder.toString()));
                }
            }
        }).start();


    }

    /**
     * Decodes the whole stream as UTF-8 in 4096-char chunks and keeps its line breaks. The stream
     * is not closed here, so the caller must close it.
     */
    public static String getStringFromInputStream(InputStream stream) throws IOException
    {
        int n = 0;
        char[] buffer = new char[1024 * 4];
        InputStreamReader reader = new InputStreamReader(stream, "UTF8");
        StringWriter writer = new StringWriter();
        while (-1 != (n = reader.read(buffer))) writer.write(buffer, 0, n);
        return writer.toString();
    }

    /**
     * Reads the stream line by line with the platform default charset, drops line breaks, and
     * closes the stream. On a read error it returns whatever it read so far.
     */
    private static String readStream(InputStream is) {
        StringBuilder sb = new StringBuilder();
        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(is));
            String read;

            while ((read = br.readLine()) != null) {
                sb.append(read);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return sb.toString();
    }

    /**
     * Returns the text after the last dot in lower case, or null when there is no dot or the dot
     * is the first or last character. For example, /a/b.JPG gives jpg, while .hidden and photo.
     * give null.
     */
    private static String getFileExtension(String filePath) {
        String extension = null;
        if (!TextUtils.isEmpty(filePath)) {
            int index = filePath.lastIndexOf('.');
            if (index > 0 && index < filePath.length() - 1) {
                extension = filePath.substring(index + 1).toLowerCase();
            }
        }
        return extension;
    }

    /**
     * Compares the whole reply body, exactly and including any whitespace, with the API_VERSION
     * string resource, and calls Utils.showAlertOldVerion when they differ.
     */
    static class VersionCheckCallback implements Callback<ResponseBody> {

        final Context context;

        VersionCheckCallback(final Context context) {
            this.context = context;
        }

        @Override
        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

            try {

                // Retrofit gives a null body for non-2xx replies, so a failed check ends here
                // without any alert.
                if (response.body() == null) {
                    return;
                }
                final String body = response.body().string();
                Log.d("APIManager", "getApiVersion body: " + body);

                if(!context.getResources().getString(R.string.API_VERSION).equals(body)) {

                    Utils.showAlertOldVerion(context);
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(Call<ResponseBody> call, Throwable t) {
            Log.e("APIManager", "error message: " + t.getLocalizedMessage());
        }
    }

    /**
     * Stores the parsed list on the application first, so subscribers that fetch the styles when
     * StylesEvent arrives see the new list.
     */
    static class StylesCallback implements Callback<ResponseBody> {

        @Override
        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

            try {

                // Non-2xx replies have a null body and end here; no event fires and the stored
                // styles are left untouched.
                if (response.body() == null) {
                    return;
                }
                final String body = response.body().string();
                Log.d("APIManager", "body: " + body);

                // Lines that don't parse are dropped, so the list may be shorter than the reply or
                // empty. It is still passed to setStyles, and the event still fires.
                DeepArtApplication.getInstance()
                        .setStyles(DeepArtStyle
                                .StyleParser
                                .parseToList(body));
                EventBus.getDefault().post(new StylesEvent());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(Call<ResponseBody> call, Throwable t) {
            Log.e("APIManager", "error message: " + t.getLocalizedMessage());
        }
    }

    /**
     * Uploads the file behind a URI over HttpURLConnection, resolving it to a File through
     * FileUtils. The multipart body comes from Apache's MultipartEntityBuilder, and only its
     * header and bytes are used.
     */
    static class ImageUploadTask implements Runnable {

        final Uri uri;
        final String code;


        ImageUploadTask(final Uri uri, final String code) {
            this.uri = uri;
            this.code = code;
        }

        @Override
        public void run() {

            try {

                // The URL is built by joining strings, not through Retrofit, so ENDPOINT must end
                // in a slash here as well.
                URL url = new URL(DeepArtAPI.ENDPOINT + "api/post/");

                File file = FileUtils.getFile(DeepArtApplication.getInstance(), uri);
                Log.d("APIManager", "body: " + uri.getPath());
                Log.d("APIManager", "body: " + uri);
                Log.d("APIManager", "body: " + file.getPath());
                Log.d("APIManager", "body: " + file);

                HttpURLConnection httpCon = (HttpURLConnection) url.openConnection();

                httpCon.setRequestMethod("POST");
                // Each ten-second limit applies separately, one to connecting and one to each
                // read. A slow server throws, and the catch at the end swallows it.
                httpCon.setConnectTimeout(10000);
                httpCon.setReadTimeout(10000);
                // Allow Inputs & Outputs
                httpCon.setDoInput(true);
                httpCon.setDoOutput(true);

                // The MIME type is looked up only for logging; FileBody below sends its own
                // default content type whatever this finds.
                String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(getFileExtension(file.getPath()));

                Log.e("APIManager", "mime : " + mimeType);

                if (mimeType == null) {

                    Log.e("APIManager", "mime null : " + getFileExtension(file.getPath()));
                }

                // The builder picks a random boundary, so the Content-Type header must be copied
                // from the built entity. Without that header the server could not split the parts.
                MultipartEntityBuilder builder = MultipartEntityBuilder.create();
                builder.addPart("input_image", new FileBody(file));
                builder.addPart("style", new StringBody(code, ContentType.TEXT_PLAIN));

                final HttpEntity entity = builder.build();

                // The header has to be set before getOutputStream is called, because request
                // properties cannot change once the connection is open.
                httpCon.addRequestProperty(entity.getContentType().getName(), entity.getContentType().getValue());

                Log.e("APIManager", "httpCon.getResponseCode() : " + entity.getContentType().getName());
                Log.e("APIManager", "httpCon.getResponseCode() : " + entity.getContentType().getValue());

                // Write parameters to the request
                try (OutputStream os = httpCon.getOutputStream()) {
                    // try-with-resources closes the stream, which finishes the request body before
                    // any response is read.
                    entity.writeTo(os);
                }

                // getOutputStream has already connected, so this call has no further effect.
                httpCon.connect();

                Log.e("APIManager", "httpCon.getResponseCode() : " + httpCon.getResponseCode());
                Log.e("APIManager", "httpCon.getResponseCode() : " + httpCon.getResponseMessage());
                Log.e("APIManager", "httpCon.getResponseCode() : " + httpCon.getContentType());
                Log.e("APIManager", "httpCon.getResponseCode() : " + httpCon.getContent());
                Log.e("APIManager", "httpCon.getResponseCode() : " + httpCon.getHeaderFields());
                Log.e("APIManager", "httpCon.getResponseCode() : " + httpCon.getContentType());

                // Only status 200 reads the body and posts the event, with surrounding whitespace
                // trimmed; any other status just disconnects.
                if (httpCon.getResponseCode() == HttpStatus.SC_OK) {

                    String strResponse = APIManager.readStream(httpCon.getInputStream());
                    Log.e("APIManager", "strResponse : " + strResponse);
                    EventBus.getDefault().post(new ImageUploadedEvent(strResponse.trim()));
                }
                httpCon.disconnect();

            } catch (Exception e) {
                // Every failure, from an unreadable URI to a timeout, ends here with only a stack
                // trace, so no event is posted.
                e.printStackTrace();
            }
        }
    }
}
