package com.ea.nimble.facebook;

/**
 * Empty placeholder R class for the Facebook plugin package.
 */
public final class R {
    private R() {
    }
}
