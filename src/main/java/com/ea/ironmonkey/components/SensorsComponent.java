/*
 * Hands out cached wrappers for four motion sensors, creating each through the SensorManager that
 * onCreate stores, so onCreate must run before any getter. A wrapper is built only when the device
 * has the sensor and ScreenOrientationComponent is registered with ComponentManager at that
 * moment. A null result is not cached, so each later getter call tries to create the sensor again.
 * onPause and onResume act only on sensors some getter has already created.
 */
package com.ea.ironmonkey.components;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.util.Log;

import com.ea.ironmonkey.AndroidSensor;

/*
 * SensorsComponent provides access to common sensors for the Android platform.
 * Sensors are created lazily on first request and are paused and resumed
 * together with the activity.
 * Sensors that are not available on the device will not be created.
 */
public class SensorsComponent extends GameComponent 
{	
	private AndroidSensor m_Accelerometer = null;
	private AndroidSensor m_Gyroscope = null;
	private AndroidSensor m_Gravity = null;
	private AndroidSensor m_LinearAccelerationSensor = null;
	private SensorManager m_SensorManager = null;
	
	public static final String TAG = "osiris-android";
	
	/**
	 * Package-private, so code in this package can build instances apart from the one GetInstance
	 * shares.
	 */
	SensorsComponent()
    {
    }
	
	private static SensorsComponent s_instance = null;
	public static SensorsComponent GetInstance()
	{
	    if (s_instance == null)
	        s_instance = new SensorsComponent();
	    return s_instance;
	}
	
	@Override
    public void onCreate( Activity activity, Bundle savedInstanceState ) 
	{
	    // Set up the sensor manager when the activity is created.
        m_SensorManager = (SensorManager)activity.getSystemService(Context.SENSOR_SERVICE);
    }
	
	private AndroidSensor CreateSensor(int type)
	{
		Sensor              sensor     = null;
		AndroidSensor       androidSensor = null;

		sensor  = m_SensorManager.getDefaultSensor(type);
		if( sensor != null)
		{
			// hasComponent matches the exact class, so only a registered
			// ScreenOrientationComponent itself, not a subclass, allows the sensor. The check is
			// made on each creation, so registering it later lets a later getter call succeed.
			if (ComponentManager.getInstance().hasComponent(ScreenOrientationComponent.class))
				androidSensor = new AndroidSensor(m_SensorManager, sensor);
			else
				Log.w(TAG, "Not creating a sensor because ScreenOrienationComponent is not present.");
		}
		else
			Log.w(TAG, "Sensor is not available on this device.");

		return androidSensor;
	}

	@Override
	public void onPause() 
	{
		Log.v(TAG, "OsirisSensorManager: stopping all sensors");
		if (m_Accelerometer != null)
			m_Accelerometer.pause();

		if (m_Gyroscope != null)
			m_Gyroscope.pause();

		if (m_Gravity != null)
			m_Gravity.pause();

		if (m_LinearAccelerationSensor != null)
			m_LinearAccelerationSensor.pause();
	}

	@Override
	public void onResume() 
	{
		Log.v(TAG, "OsirisSensorManager: resuming all sensors");
		if (m_Accelerometer != null)
			m_Accelerometer.resume();

		if (m_Gyroscope != null)
			m_Gyroscope.resume();

		if (m_Gravity != null)
			m_Gravity.resume();

		if (m_LinearAccelerationSensor != null)
			m_LinearAccelerationSensor.resume();
	}

	public AndroidSensor getAccelerometer() 
	{		
		if (m_Accelerometer == null)
		{
			// Example: on a device without an accelerometer this stays null, both warnings are
			// logged, and the next call repeats the lookup.
			m_Accelerometer = CreateSensor(Sensor.TYPE_ACCELEROMETER);
			
			if( m_Accelerometer == null )
			{
				Log.w(TAG, "No accelerometer on device.");
			}
		}
		return m_Accelerometer;
	}

	public AndroidSensor getGyroscope() 
	{
		// Only CreateSensor's warning is logged here when no gyroscope exists.
		if (m_Gyroscope == null)
			m_Gyroscope = CreateSensor(Sensor.TYPE_GYROSCOPE);
		return m_Gyroscope;
	}

	public AndroidSensor getGravity() 
	{
		if (m_Gravity == null)
		{
			m_Gravity = CreateSensor(Sensor.TYPE_GRAVITY);
			
			if( m_Gravity == null )
			{
				Log.w(TAG, "No gravity sensor on device.");
			}	
		}
		return m_Gravity;
	}

	public AndroidSensor getLinearAccelerationSensor()
	{
		if (m_LinearAccelerationSensor == null)
		{
			m_LinearAccelerationSensor = CreateSensor(Sensor.TYPE_LINEAR_ACCELERATION);
			
			if( m_LinearAccelerationSensor == null )
			{
				Log.w(TAG, "No linear acceleration sensor on device.");
			}	
		}
		return m_LinearAccelerationSensor;
	}
}
