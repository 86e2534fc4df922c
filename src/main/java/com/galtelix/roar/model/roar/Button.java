package com.galtelix.roar.model.roar;

/**
 * A tappable picture; data.autorotate3d turns it to face the viewer.
 */
public class Button extends BaseEntity implements IClickableRoarObject {
}
