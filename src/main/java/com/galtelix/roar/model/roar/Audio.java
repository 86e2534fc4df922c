package com.galtelix.roar.model.roar;

/**
 * A sound track; data gives its source, autorepeat and maxVolume (0 to 100).
 */
public class Audio extends BaseEntity {
}
