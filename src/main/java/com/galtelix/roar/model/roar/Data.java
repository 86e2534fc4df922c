/*
 * Per-element settings read from the content data: the file source, an optional cropped picture
 * address, playback flags and a volume ceiling.
 */
package com.galtelix.roar.model.roar;

/**
 * What an element shows and how it plays. maxVolume runs from 0 to 100.
 */
public class Data {
    private Src src;
    private String croppedUrl;
    /**
     * Booleans default to false and maxVolume to 0, so a field missing from the input reads as
     * false or 0.
     */
    private boolean autoplay;
    private boolean autorepeat;
    private boolean autorotate3d;
    /**
     * Held on the 0 to 100 scale, whereas PlayerEngine.setVolume takes 0 to 1; a value of 80
     * corresponds to 0.8 there.
     */
    private int maxVolume;

    public Src getSrc() {
        return src;
    }

    public void setSrc(Src src) {
        this.src = src;
    }

    public String getCroppedUrl() {
        return croppedUrl;
    }

    public void setCroppedUrl(String croppedUrl) {
        this.croppedUrl = croppedUrl;
    }

    public boolean isAutoplay() {
        return autoplay;
    }

    public void setAutoplay(boolean autoplay) {
        this.autoplay = autoplay;
    }

    public boolean isAutorepeat() {
        return autorepeat;
    }

    public void setAutorepeat(boolean autorepeat) {
        this.autorepeat = autorepeat;
    }

    public boolean isAutorotate3d() {
        return autorotate3d;
    }

    public void setAutorotate3d(boolean autorotate3d) {
        this.autorotate3d = autorotate3d;
    }

    public int getMaxVolume() {
        return maxVolume;
    }

    public void setMaxVolume(int maxVolume) {
        this.maxVolume = maxVolume;
    }
}
