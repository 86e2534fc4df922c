/*
 * Groups the parsed elements into one list per kind. Each getter returns the list as it was set,
 * so a kind absent from the input comes back null rather than empty, and callers must check before
 * iterating.
 */
package com.galtelix.roar.model.roar;

import java.util.List;

/**
 * The elements shown over the marker, by kind. Any list may be missing.
 */
public class Content {
    /**
     * Lists are stored and returned without copying, so a change made through a getter changes
     * this object.
     */
    private List<Video> videos;
    private List<Button> buttons;
    private List<Image> images;
    private List<Text> texts;
    private List<Model> models;
    private List<Audio> audios;

    public List<Video> getVideos() {
        return videos;
    }

    public void setVideos(List<Video> videos) {
        this.videos = videos;
    }

    public List<Button> getButtons() {
        return buttons;
    }

    public void setButtons(List<Button> buttons) {
        this.buttons = buttons;
    }

    public List<Image> getImages() {
        return images;
    }

    public void setImages(List<Image> images) {
        this.images = images;
    }

    public List<Text> getTexts() {
        return texts;
    }

    public void setTexts(List<Text> texts) {
        this.texts = texts;
    }

    public List<Model> getModels() {
        return models;
    }

    public void setModels(List<Model> models) {
        this.models = models;
    }

    public List<Audio> getAudios() {
        return audios;
    }

    public void setAudios(List<Audio> audios) {
        this.audios = audios;
    }
}
