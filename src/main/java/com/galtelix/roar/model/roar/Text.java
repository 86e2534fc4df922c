package com.galtelix.roar.model.roar;

/**
 * A tappable text, shipped as a picture of the text.
 */
public class Text extends BaseEntity implements IClickableRoarObject {
}
