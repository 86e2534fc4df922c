/*
 * Top-level content item under the root object. It links the marker, the element lists and the
 * base path.
 */
package com.galtelix.roar.model.roar;

/**
 * One content item: its marker, its AR elements, and cloudFrontPath, the base that relative file
 * paths are resolved against (it ends with its own separator).
 */
public class Roar {
    /**
     * A relative path is appended directly to this value with no separator added, so a base ending
     * in "/" plus "clip.mp4" gives the file's full address.
     */
    private String cloudFrontPath;
    private Marker marker;
    private Content arContent;

    public String getCloudFrontPath() {
        return cloudFrontPath;
    }

    public void setCloudFrontPath(String cloudFrontPath) {
        this.cloudFrontPath = cloudFrontPath;
    }

    public Marker getMarker() {
        return marker;
    }

    public void setMarker(Marker marker) {
        this.marker = marker;
    }

    public Content getArContent() {
        return arContent;
    }

    public void setArContent(Content arContent) {
        this.arContent = arContent;
    }
}
