// Stand-in for the AR engine SDK (not served): a vector of 2 floats.
package com.vuforia;

/**
 * Empty here, unlike the SDK's Vec2F, which holds two floats with getData and setData.
 */
public class Vec2F {
}
