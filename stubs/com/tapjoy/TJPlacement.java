/* Stand-in for the Tapjoy SDK (not served here): the members the ads code calls, doing nothing. */
package com.tapjoy;

public class TJPlacement {
    private final String name;

    TJPlacement(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void requestContent() {
    }

    public boolean isContentAvailable() {
        return false;
    }

    public void showContent() {
    }
}
