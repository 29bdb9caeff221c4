/*
 * Declares back(), whose boolean result reports whether a backward step happened.
 */
package com.quavilin.eshare.choosefile;

public interface BackInterface {
    boolean back();
}
