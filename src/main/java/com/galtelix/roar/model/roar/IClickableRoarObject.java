package com.galtelix.roar.model.roar;

/**
 * Marks the content elements a user can tap: videos, buttons and texts. The content handler keys
 * them by their scene index.
 */
public interface IClickableRoarObject {
}
