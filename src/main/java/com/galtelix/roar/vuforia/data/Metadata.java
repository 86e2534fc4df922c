package com.galtelix.roar.vuforia.data;

/**
 * Extra data of a tracked target, passed along with a tracking update. The object tracker sends
 * none.
 */
public class Metadata {
}
