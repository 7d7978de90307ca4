/* Stand-in for the Flurry ads SDK (not available here): requested ad size. */
package com.flurry.android;

public enum FlurryAdSize {
    FULLSCREEN
}
