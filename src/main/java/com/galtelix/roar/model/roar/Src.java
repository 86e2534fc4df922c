/*
 * Holds a single address string; the code that reads it decides whether it is a full URL or a
 * relative path.
 */
package com.galtelix.roar.model.roar;

/**
 * Where an element's file is: a full URL, or a path relative to the content's cloudFrontPath.
 */
public class Src {
    private String dataUrl;

    public String getDataUrl() {
        return dataUrl;
    }

    public void setDataUrl(String dataUrl) {
        this.dataUrl = dataUrl;
    }
}
