/*
 * A Robolectric shadow that answers AudioSystem's primary-output queries with fixed values, 48000
 * Hz and 192 frames, so code asking for the device's output properties gets numbers instead of
 * null.
 */
package com.ea.gp.simsmobile;

import android.media.AudioSystem;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioSystem;

/**
 * The device's primary audio output, which Robolectric's AudioSystem lacks (its natives answer 0, so
 * AudioManager.getProperty answers null). Set for every test in robolectric.properties.
 */
@Implements(value = AudioSystem.class, isInAndroidSdk = false)
public class DeviceAudioShadow extends ShadowAudioSystem
{
    /**
     * Package-private so tests in this package can compare against the exact values.
     */
    static final int SAMPLE_RATE = 48000;
    static final int FRAMES_PER_BUFFER = 192;

    @Implementation
    protected static int getPrimaryOutputSamplingRate()
    {
        return SAMPLE_RATE;
    }

    @Implementation
    protected static int getPrimaryOutputFrameCount()
    {
        return FRAMES_PER_BUFFER;
    }
}
