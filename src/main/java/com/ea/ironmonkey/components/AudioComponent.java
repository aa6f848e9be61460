/*
 * Tracks whether audio from outside the game holds playback, using Android audio focus, and
 * reports the device's output buffer size and sample rate. onCreate fetches the AudioManager and
 * requests music focus only when no music is already active. Focus callbacks then set or clear the
 * user-music flag and are passed on to the activity. stopUserMusic asks for focus again only while
 * the flag is set. onCreate must run before the static getters, since they read the manager it
 * stores.
 */
package com.ea.ironmonkey.components;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.ea.ironmonkey.GameActivity;

public class AudioComponent extends GameComponent implements
    android.media.AudioManager.OnAudioFocusChangeListener
{
    private static AudioComponent s_instance = null;
    private static AudioManager m_AudioManager;
    private Activity m_activity = null;
    private boolean m_UserMusicPlaying = false;
    private static final String TAG = "osiris-android-audio";

    private AudioComponent()
    {
    }
    
    public static AudioComponent GetInstance()
    {
        if (s_instance == null)
            s_instance = new AudioComponent();

        return s_instance;
    }

    public static int getAudioFramesPerBuffer()
    {
        // PROPERTY_OUTPUT_FRAMES_PER_BUFFER exists only from API 17, so older releases get -1
        // instead of a parsed value.
        if (GameActivity.isAtLeastAPI(Build.VERSION_CODES.JELLY_BEAN_MR1))
            return Integer.parseInt(GetInstance().m_AudioManager.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER));
        else
        return -1;
    }

    public static int getAudioSampleRate()
    {
        if (GameActivity.isAtLeastAPI(Build.VERSION_CODES.JELLY_BEAN_MR1))
            return Integer.parseInt(GetInstance().m_AudioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE));
        else
            return -1;
    }

    public static boolean isUserMusicPlaying()
    {
        return GetInstance().m_UserMusicPlaying;
    }

    @Override
    public void onAudioFocusChange(int focusChange)
    {
        Log.v(TAG, "AudioComponent::onAudioFocusChange - " + focusChange);
        // Every loss kind, including transient and duckable loss, marks outside music as playing,
        // and both gain kinds clear the mark; any other code leaves the flag as it was.
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS)
            m_UserMusicPlaying = true;
        else if (focusChange == AudioManager.AUDIOFOCUS_GAIN)
            m_UserMusicPlaying = false;
        else if (focusChange == AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
            m_UserMusicPlaying = false;
        else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
            m_UserMusicPlaying = true;
        else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK)
            m_UserMusicPlaying = true;

        // The game activity hears every focus change too.
        if (m_activity instanceof AudioManager.OnAudioFocusChangeListener)
            ((AudioManager.OnAudioFocusChangeListener) m_activity).onAudioFocusChange(focusChange);
    }

    private void requestAudioFocus()
    {
        // Asks for lasting focus on the music stream with this object as listener, so later focus
        // changes arrive in onAudioFocusChange.
        int rc = m_AudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);

        // Any other result means the game did not get focus, so the flag stays set.
        if (rc == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
        {
            m_UserMusicPlaying = false;
        }
        else
        {
            Log.e(TAG, "AudioComponent::requestAudioFocus - unable to get music focus!");
            m_UserMusicPlaying = true;
        }
    }

    public static void stopUserMusic()
    {
        Log.v(TAG, "AudioComponent::stopUserMusic");

        // Focus is requested only when outside music was noted; while the flag is clear the game
        // is taken to hold focus already.
        if (GetInstance().m_UserMusicPlaying == false)
            return;

        GetInstance().requestAudioFocus();
    }

    @Override
    public void onCreate(Activity activity, Bundle savedInstanceState)
    {
        m_activity = activity;

        m_AudioManager = (AudioManager)m_activity.getSystemService(Context.AUDIO_SERVICE);
        // Music already active at start seeds the flag as true and skips the focus request, so
        // that music keeps playing.
        m_UserMusicPlaying = m_AudioManager.isMusicActive();

        if (!m_UserMusicPlaying)
        {
            Log.v(TAG, "AudioComponent::onCreate - requesting music focus as no user music is playing");
            requestAudioFocus();
        }
    }
}
