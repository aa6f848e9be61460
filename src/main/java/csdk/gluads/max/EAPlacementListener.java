/*
 * Thread-safe single slot holding the placement name of the current show: setShowingPlacement
 * writes it and the SDK callbacks read it.
 */
package csdk.gluads.max;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Base of the SDK listeners: remembers the placement being shown, since the SDK's display, click
 * and close callbacks do not carry it. Null until the first show.
 */
public class EAPlacementListener {
    /**
     * AtomicReference makes a set on one thread visible to a get on another; each set replaces the
     * previous name, and null may be stored.
     */
    private final AtomicReference<String> mPlacementShown = new AtomicReference<>();

    public String showingPlacement() {
        return mPlacementShown.get();
    }

    public void setShowingPlacement(String placement) {
        mPlacementShown.set(placement);
    }
}
