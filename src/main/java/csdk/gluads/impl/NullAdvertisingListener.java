/*
 * Listener whose three callbacks ignore their arguments; the shared INSTANCE serves as a default
 * so holders can call a listener without checking for null.
 */
package csdk.gluads.impl;

import androidx.annotation.NonNull;

import csdk.gluads.CustomAction;
import csdk.gluads.IAdvertisingListener;
import csdk.gluads.PlacementEvent;
import csdk.gluads.Reward;

public class NullAdvertisingListener implements IAdvertisingListener {

    /**
     * One instance suffices because the callbacks keep no state.
     */
    public static final IAdvertisingListener INSTANCE = new NullAdvertisingListener();

    @Override
    public void onCustomActionReceived(@NonNull CustomAction action) {

    }

    @Override
    public void onPlacementEvent(@NonNull PlacementEvent placementEvent) {

    }

    @Override
    public void onRewardReceived(@NonNull Reward reward) {

    }

}
