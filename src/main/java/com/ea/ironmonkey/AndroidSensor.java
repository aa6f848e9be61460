package com.ea.ironmonkey;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Buffers sensor samples in a ring that native code drains through GetSamples; both sides lock
 * this object.
 */
public class AndroidSensor implements SensorEventListener
{
    private SensorManager m_SensorManager;
    private Sensor m_Sensor;
    private boolean m_Registered = false;
    private float m_SamplesPerSecond = 0.0f;

    private int m_BufferSize = 0;
    private int[] m_BufferTimesteps = new int[1];
    private float[] m_BufferValues = new float[1];
    private int m_BufferWriteIndex = 0;
    private int m_SampleSize = 3;

    private long m_LastTimestamp = 0;

    public AndroidSensor(SensorManager sensorManager, Sensor sensor)
    {
        m_SensorManager = sensorManager;
        m_Sensor = sensor;

        // Values per sample; 3 unless the type sets otherwise.
        if (m_Sensor.getType() == Sensor.TYPE_GYROSCOPE)
            m_SampleSize = 3;
        else if (m_Sensor.getType() == Sensor.TYPE_LINEAR_ACCELERATION || m_Sensor.getType() == Sensor.TYPE_GRAVITY || m_Sensor.getType() == Sensor.TYPE_ACCELEROMETER)
            m_SampleSize = 3;
    }

    private static native void OnSensorValue(int timestamp, float x, float y, float z, float w);
    @Override
    public void onAccuracyChanged(android.hardware.Sensor sensor, int accuracy)
    {
    }

    private int m_BufferReadIndex = 0;	// Used to keep track of last read sample from native.
    private int getSensorDelay()
    {
        int delay = SensorManager.SENSOR_DELAY_GAME;

        // Below 20 samples per second the slower NORMAL rate is requested, otherwise GAME.
        if (m_SamplesPerSecond < 20)
            delay = SensorManager.SENSOR_DELAY_NORMAL;

        return delay;
    }

    @Override
    public void onSensorChanged(android.hardware.SensorEvent event)
    {
        int timestamp;

        // With no buffer set, events are dropped.
        if (m_BufferSize == 0)
            return;

        // delta time between two successive sensor events in milliseconds
        timestamp = (int) ((event.timestamp - m_LastTimestamp) / 1000000);  // divide nanoseconds by 1 million to receive milliseconds
        m_LastTimestamp = event.timestamp;

        synchronized (this)
        {
            // The write index advances before writing, so it always points at the newest sample.
            m_BufferWriteIndex++;

            // Simply wrap around when we reach buffer end. Build in ability to more graceful
            // overwrite / drop samples if this buffer is not "eaten" (consumed) in time.
            // Take note of synchronized block above that prevents changing the read index
            // while adding new values.
            if (m_BufferWriteIndex >= m_BufferSize)
            {
                m_BufferWriteIndex = 0;
            }

            // See if we need to increase read index. This will only happen if we start
            // dropping buffers that are not yet read.
            if (m_BufferWriteIndex == m_BufferReadIndex)
                m_BufferReadIndex = (m_BufferReadIndex + 1) % m_BufferSize;

            m_BufferTimesteps[m_BufferWriteIndex] = timestamp;

            for (int ii = 0; ii < m_SampleSize; ++ii)
            {
                // Sample i occupies m_BufferValues[i*m_SampleSize ...]; with 4 values, slot 2 uses
                // 8 to 11.
                m_BufferValues[m_BufferWriteIndex * m_SampleSize + ii] = event.values[ii];
            }
        }
    }

    private void register()
    {
        // Registers when a rate is set and unregisters when it is 0; a changed nonzero rate while
        // registered keeps the old delay.
        if (!m_Registered && m_SamplesPerSecond > 0)
        {
            m_SensorManager.registerListener(this, m_Sensor, getSensorDelay());
            m_Registered = true;
        }
        else if (m_Registered && m_SamplesPerSecond == 0)
        {
            m_SensorManager.unregisterListener(this);
            m_Registered = false;
        }
    }

    private void unregister()
    {
        if (m_Registered)
        {
            m_SensorManager.unregisterListener(this);
            m_Registered = false;
        }
    }
    
    public int getBufferSize()
    {
        return m_BufferSize;
    }

    public float getFrequency()
    {
        return m_SamplesPerSecond;
    }

    /**
     * Resets both indices and discards buffered samples; arrays are sized with the sample size
     * fixed in the constructor. Size 0 stops buffering.
     */
    public void setBufferSize(int size)
    {
        m_BufferSize = size;
        m_BufferTimesteps = new int[m_BufferSize];
        m_BufferValues = new float[m_BufferSize * m_SampleSize];
        m_BufferWriteIndex = 0;
        m_BufferReadIndex = 0;
    }

    public void setFrequency(float frequency)
    {
        m_SamplesPerSecond = frequency;
        register();
    }

    public void pause()
    {
        unregister();
    }

    public void resume()
    {
        // Re-registers only when the frequency is above 0.
        register();
    }

    /**
     * Returns how many samples were delivered, at most numSamples.
     */
    public int GetSamples(int numSamples)
    {
        int numRead = 0;

        synchronized (this)
        {
            // Deliver up to numSamples buffered samples to native code, oldest first: the
            // read index (the last sample read) advances, wrapping at the buffer end, before
            // each read
            while (m_BufferReadIndex != m_BufferWriteIndex)
            {
                if (numRead < numSamples)
                {
                    m_BufferReadIndex = (m_BufferReadIndex + 1) % m_BufferSize;
                    OnSensorValue(m_BufferTimesteps[m_BufferReadIndex],
                                    m_BufferValues[m_BufferReadIndex*m_SampleSize],
                                    m_BufferValues[m_BufferReadIndex*m_SampleSize + 1],
                                    m_BufferValues[m_BufferReadIndex*m_SampleSize + 2],
                                    m_SampleSize > 3 ? m_BufferValues[m_BufferReadIndex*m_SampleSize + 3] : 0);
                    numRead++;
                }
                else
                {
                    break;
                }
            }
        }

        return numRead;
    }
}
