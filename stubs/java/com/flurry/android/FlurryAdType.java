/* Stand-in for the Flurry ads SDK (not available here): kind of ad about to be displayed. */
package com.flurry.android;

public enum FlurryAdType {
    FULLSCREEN
}
