package com.galtelix.roar.model.roar;

/**
 * A still picture; data.croppedUrl, when set, is shown instead of the source.
 */
public class Image extends BaseEntity {
}
