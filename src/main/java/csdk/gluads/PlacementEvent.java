/*
 * Immutable record of one placement status change, built once and handed to listeners. Every field
 * is final and set only by the constructors. The six-argument constructor is the one that does the
 * work, and the shorter one passes zero for textureInfo.
 */
package csdk.gluads;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;

/**
 * A status change of one placement ("loadStarted", "loadFinished", "showStarted", ...). The extra
 * map is kept as given, so its receivers may add or remove keys.
 */
public class PlacementEvent {
    @NonNull
    public final String advertisementType;
    public final String placement;
    @NonNull
    public final String status;
    @Nullable
    public final Throwable error;
    @Nullable
    public final Map<String, Object> extra;
    /**
     * Zero unless the six-argument constructor is given another value, since the five-argument one
     * always passes 0L.
     */
    public final long textureInfo;

    public PlacementEvent(String advertisementType, String placement, String status, Throwable error, Map<String, Object> extra) {
        this(advertisementType, placement, status, error, extra, 0L);
    }

    public PlacementEvent(String advertisementType, String placement, String status, Throwable error, Map<String, Object> extra, long textureInfo) {
        this.advertisementType = advertisementType;
        this.placement = placement;
        this.status = status;
        this.error = error;
        // Only the reference is stored, so later changes the caller makes to its map also show
        // through this event.
        this.extra = extra;
        this.textureInfo = textureInfo;
    }
}
