/*
 * Wraps the text returned by an upload so it can be posted on the event bus.
 */
package com.talnetor.pixel.deepstyle.model;

/**
 * Event for Image uploaded
 */
public class ImageUploadedEvent {

    public String url;

    public ImageUploadedEvent(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
