/*
 * Wrapper that matches the single outer key of the content file, so the parser can fill roar
 * directly.
 */
package com.galtelix.roar.model.roar;

/**
 * Root of a content.json file: {"roar": {...}}.
 */
public class RoarContentNew {
    private Roar roar;

    public Roar getRoar() {
        return roar;
    }

    public void setRoar(Roar roar) {
        this.roar = roar;
    }
}
