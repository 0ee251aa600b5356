/*
 * Keeps the running Application reachable from anywhere, together with the DeepArt API client it
 * builds in onCreate and a styles list that callers store and read back.
 */
package com.talnetor.pixel.deepstyle;

import android.app.Application;

import com.talnetor.pixel.deepstyle.model.DeepArtStyle;
import com.talnetor.pixel.deepstyle.service.DeepArtAPI;

import java.util.List;

/**
 * The application: holds the DeepArt API client and the styles last loaded.
 */
public class DeepArtApplication extends Application {

    /**
     * Set only in onCreate, so getInstance returns null until the Android host has created the
     * application.
     */
    private static DeepArtApplication instance;

    private DeepArtAPI deepArtAPI;
    /**
     * Null until setStyles is first called; the list reference is kept as given, not copied.
     */
    private List<DeepArtStyle> styles;

    public static DeepArtApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        deepArtAPI = DeepArtAPI.Creator.newDeepArtAPI();
    }

    public DeepArtAPI getDeepArtAPI() {
        return deepArtAPI;
    }

    public List<DeepArtStyle> getStyles() {
        return styles;
    }

    public void setStyles(List<DeepArtStyle> styles) {
        this.styles = styles;
    }
}
