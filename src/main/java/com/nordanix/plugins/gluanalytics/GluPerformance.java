/*
 * Tracks named performance samples for startup time, memory and frame rate, and reports each one
 * as a performance event through the analytics object when it ends. A Choreographer frame callback
 * counts frames and updates the latest FPS about once per sample interval. A single-thread
 * scheduled executor runs SampleTask at that same interval, adding current memory use and capped
 * FPS to every unpaused sample in the map. Samples are keyed by placement, and most map access is
 * guarded by lock. The constructor starts the APP_PERFORMANCE sample, which onPause ends and
 * onResume restarts; internal_SetAnalytics must be called before any sample is flushed.
 */
package com.nordanix.plugins.gluanalytics;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.view.Choreographer;

import com.nordanix.plugins.gluanalytics.util.Common;
import com.nordanix.plugins.gluanalytics.util.YLogger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** @ingroup GluAnalytics */
public class GluPerformance implements IPerformance {

	/**
	 * Receives every flushed sample; flush calls it without a null check.
	 */
	private IAnalytics mAnalytics;

	/**
	 * Guards mPerfSamples between the executor thread and callers.
	 */
	private final Object lock = new Object();
	
	private final YLogger mLog = YLogger.create(getClass());
	final String LOG_NAME_PERFORMANCE = "PERFORMANCE";
	final String LOG_EVENT_SOURCE_SDK = "SDK_STANDARD";
	final String APP_PERFORMANCE = "APP_PERFORMANCE";
	
	/**
	 * True while APP_PERFORMANCE is active; SampleTask does nothing while it is false, so no
	 * sample accumulates while the app is paused.
	 */
	private boolean mRunning;
	/**
	 * At most one live sample per placement.
	 */
	private HashMap<String, PerfSample> mPerfSamples;
	private boolean mDevBuild;
	private boolean mIsFirstLaunch;
	private boolean mHasVersionChanged;
	/**
	 * Seconds; scaled by 1000 for the executor period and compared directly with frame deltas
	 * converted to seconds.
	 */
	private double mSampleInterval;
	private double mTargetFrameRate;
	private ScheduledThreadPoolExecutor mExecutor;
	private ActivityManager mActivityManager;
	private FrameTask mFrameTask;
	/**
	 * Written by FrameTask; mLastFrameTime of 0 means there is no reference frame yet.
	 */
	private int mFrameCount;
	private long mLastFrameTime;
	private double mLatestFPS;
	/**
	 * Launch overhead sample kept outside the map, so SampleTask never updates it; flushed once by
	 * internal_LogLaunchOverhead.
	 */
	PerfSample mPreInitSample;

	/**
	 * Per-placement accumulator; type is a bit set where 1 is startup time, 2 memory and 4 frame
	 * rate, and each bit selects what SampleTask adds and what flush reports.
	 */
	private class PerfSample {
		String placement;						//! placement flag, it is customizable
		int type;								//! types of this perf sample
		Map<String, ?> userData;        		//! user data given when start this sample

		// memory related data (unit MB)
		double maxMemory;						//! maximum memory used of this perf sample
		double totalMemory;						//! totol memory used over _sampleCount, a Memory sample has same frequency of FPS sample
		double startMemory;						//! memory usage at the time when this perf sample start
		double endMemory;						//! memory usage at the time when this perf sample end
			
		// FPS
		double minFPS;							//! minimum FPS duration this perf sample, calculated by target FPS and actual FPS
		double maxFPS;							//! maximum FPS duration this perf sample, calculated by target FPS and actual FPS
		double totalFPS;						//! totol FPS over _sampleCount
		double lastFPS; 						//! The last fps recorded for this sample.

		// time
		long sampleCount;						//! number of samples taken, incremented in sampleTask
		double startTimeStamp;
		
		// flag on weather this perf sample is suspended,
		boolean isSuspended;
		boolean isPaused;
		/**
		 * Uptime milliseconds; pausedTimeTotal is subtracted from reported durations.
		 */
		double startPausedTimeStamp;	
		double pausedTimeTotal;
		
		//flag on weather or not this was a preInit perf sample
		double preInitTime;

		PerfSample() {
		}
	}

	/**
	 * Uptime in ms set by perfSampleLogLaunchOverhead; 0 means it was never called.
	 */
	private static long preSDKLoadStartTimeStamp = 0L;
	/**
	 * Static so it can mark the start of loading before any instance exists.
	 */
	public static void perfSampleLogLaunchOverhead() {
		preSDKLoadStartTimeStamp = SystemClock.uptimeMillis();
	}

	public GluPerformance(Context context, double sampleInterval, double targetFrameRate, boolean devBuild, double loadLaunchOverhead, boolean isFirstLaunch, boolean hasVersionChanged) {
		mSampleInterval = sampleInterval;
		mTargetFrameRate = targetFrameRate;
		mPerfSamples = new HashMap<String, PerfSample>();
		mDevBuild = devBuild;
		mIsFirstLaunch = isFirstLaunch;
		mHasVersionChanged = hasVersionChanged;
		mActivityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);

		mFrameCount = 0;
		mLastFrameTime = 0;
		// Seeded with the target so samples taken before the first measured window report the
		// target FPS.
		mLatestFPS = mTargetFrameRate;
		mFrameTask = new FrameTask();
		mExecutor = new ScheduledThreadPoolExecutor(1);
		// Period in ms, first run immediate: a sampleInterval of 0.5 gives 500 ms;
		// scheduleAtFixedRate throws if the truncated period is zero or less.
		mExecutor.scheduleAtFixedRate(new SampleTask(), 0, (long) (mSampleInterval * 1000), TimeUnit.MILLISECONDS);
		mRunning = true;
		
		mPreInitSample = null;
		logPreBootSample(loadLaunchOverhead);
		// startup time | memory | frame
		perfSampleStart("APP_PERFORMANCE", 7, null);
	}

	/**
	 * A supplied duration in seconds wins over the static start mark: 1.25 becomes a preInitTime
	 * of 1250 ms reported as is, while otherwise flush measures from preSDKLoadStartTimeStamp to
	 * flush time.
	 */
	public void logPreBootSample(double loadLaunchOverhead) {
		if(0 != preSDKLoadStartTimeStamp || loadLaunchOverhead > 0) {

			PerfSample sample = new PerfSample();
			mPreInitSample = sample;
			sample.placement        = "LAUNCH_OVERHEAD";
			sample.userData			= null;
			sample.type				= 1; // startup time
			if(loadLaunchOverhead > 0) {
				sample.preInitTime      = loadLaunchOverhead * 1000; //Make it milliseconds
			}
			else {
				sample.startTimeStamp   = preSDKLoadStartTimeStamp;
			}
			sample.isSuspended      = false;
		}
	}

	public void internal_SetAnalytics(IAnalytics analytics) {
		mAnalytics = analytics;
	}

	// called after preinit is done
	public void internal_LogLaunchOverhead() {
		// Cleared after flushing so the overhead is reported at most once.
		if (mPreInitSample != null) {
			flush(mPreInitSample);
			mPreInitSample = null;
		}
	}

	public void destroy() {
		if (mRunning) {
			perfSampleEnd("APP_PERFORMANCE", null);
			mRunning = false;
		}
		mFrameTask.end();
		mExecutor.shutdown();
	}

	/**
	 * Ends and reports APP_PERFORMANCE, stops frame callbacks and marks every remaining sample
	 * suspended, which flush reports as is_suspended for startup-time samples; samples whose
	 * userData has an autoPause key are paused so background time is excluded.
	 */
	public void onPause() {
		if (mRunning) {
			perfSampleEnd("APP_PERFORMANCE", null);
			mRunning = false;
		}

		mFrameTask.end();

		synchronized (lock) {
			for(Map.Entry<String, PerfSample> entry : mPerfSamples.entrySet()) {
				PerfSample sample = entry.getValue();
				sample.isSuspended = true;
				Map<String, ?> data = sample.userData;
				if(data != null && data.containsKey("autoPause")) {
					// Pausing only changes the sample, not the map, so this iteration stays valid.
					perfSampleAction(entry.getKey(), 0); // pause
				}
			}
		}
	}

	/**
	 * Resetting the frame counters keeps the background gap from counting as one long frame
	 * window; isSuspended flags set by onPause stay set.
	 */
	public void onResume() {
		mFrameCount = 0;
		mLastFrameTime = 0;
		mFrameTask.start();

		if (!mRunning) {
			mRunning = true;
			perfSampleStart("APP_PERFORMANCE", 7, null);
		}

		synchronized (lock) {
			Iterator<String> it = mPerfSamples.keySet().iterator();
			while(it.hasNext()) {
				String placement = it.next();
				Map<String, ?> data = mPerfSamples.get(placement).userData;
				if(data != null && data.containsKey("autoPause")) {
					perfSampleAction(placement, 1); // resume
				}
			}
		}
	}

	/**
	 * Process total PSS, given in KB, converted to MB: 204800 KB gives 200.0.
	 */
	private double getUsedMemory() {
		int pid[] = { android.os.Process.myPid() };
		android.os.Debug.MemoryInfo[] memory = mActivityManager.getProcessMemoryInfo(pid);
		return memory[0].getTotalPss() / 1024.0f;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	class FrameTask implements Choreographer.FrameCallback {
		private Choreographer choreographer;

		public FrameTask() {
			try {
				choreographer = Choreographer.getInstance();
				start();
			} catch (Exception e) {
				mLog.e("PerfSample", "m", "GluPerformance is created in a thread without looper!");
				Common.runOnUIThread(new Runnable() {
					@Override
					public void run() {
						choreographer = Choreographer.getInstance();
						start();
					}
				});
			}
		}

		@Override
		public void doFrame(long frameTimeNanos) {
			if (mLastFrameTime == 0) {
				mLastFrameTime = frameTimeNanos;
			} else {
				++mFrameCount;
				// Nanoseconds to seconds.
				final double timeDelta = (frameTimeNanos - mLastFrameTime) * 0.000000001;
				if(timeDelta < mSampleInterval) {
					// have not accumulated enough frames yet
				} else {
					mLastFrameTime = frameTimeNanos;
					// E.g. 31 frames over 0.52 s gives about 59.6 FPS, and the next window starts
					// at this frame.
					mLatestFPS = mFrameCount / timeDelta;
					mFrameCount = 0;
				}
			}
			// Frame callbacks fire once, so re-posting keeps measuring until end removes it.
			choreographer.postFrameCallback(this);
		}

		public void end() {
			if (choreographer != null) {
				choreographer.removeFrameCallback(this);
			}
		}

		public void start() {
			if (choreographer != null) {
				choreographer.postFrameCallback(this);
			}
		}
	}

	class SampleTask implements Runnable {
		public void run() {
			synchronized (lock) {
				if (mPerfSamples.size() == 0 || !mRunning) {
					return;
				}
			}

			// Read once outside the lock and shared by every sample in this pass.
			final double memory = getUsedMemory();
			// Capped at the target, so a 120 fps display with target 60 records 60.
			final double fps = Math.min(mLatestFPS, mTargetFrameRate);

			synchronized (lock) {
				Iterator<Map.Entry<String, PerfSample>> perfSamples = mPerfSamples.entrySet().iterator();
				while (perfSamples.hasNext()) {
					Map.Entry<String, PerfSample> perfSample = perfSamples.next();
					PerfSample sample = perfSample.getValue();
					if (sample.isPaused) {
						continue;
					}
				
					// Counts every unpaused pass regardless of type and is the divisor for every
					// average.
					++sample.sampleCount;
					if ((sample.type & 2) != 0) { // memory
						sample.totalMemory += memory;
						if (sample.maxMemory < memory) {
							sample.maxMemory = memory;
						}
					}
					if ((sample.type & 4) != 0) { // frame
						sample.totalFPS += fps;
						sample.lastFPS = fps;
						if (sample.minFPS > fps) {
							sample.minFPS = fps;
						}
						if (sample.maxFPS < fps) {
							sample.maxFPS = fps;
						}
					}
				}
			}
		}
	}
	
	/**
	 * A duplicate placement is logged and ignored, and the first sample keeps running; start
	 * memory is measured only on dev builds, outside the lock.
	 */
	public void perfSampleStart(String placement, int type, Map<String, ?> userData) {
		synchronized (lock) {
			if (mPerfSamples.containsKey(placement)) {
				mLog.e("PerfSampleStart", "m", "placement has already exist, ignored.", "placement", placement);
				return;
			}
		}
		PerfSample sample = new PerfSample();
		sample.placement = placement;
		sample.type = type;
		sample.userData         = userData;
		
		sample.maxMemory        = 0;
		sample.totalMemory      = 0;
		sample.startMemory      = mDevBuild ? getUsedMemory() : 0;
		sample.endMemory        = 0;
		
		// Starts at the target so any lower reading replaces it; maxFPS starts at 0 so any reading
		// raises it.
		sample.minFPS           = mTargetFrameRate;
		sample.maxFPS           = 0;
		sample.totalFPS         = 0;
		sample.lastFPS 			= 0;
		
		sample.sampleCount      = 0;
		sample.startTimeStamp   = SystemClock.uptimeMillis();
		sample.isSuspended      = false;
		sample.isPaused         = false;
		sample.startPausedTimeStamp = 0;
		sample.pausedTimeTotal  = 0;
		sample.preInitTime = 0;

		synchronized (lock) {
			// Checked again: another start of the same placement may have come in meanwhile.
			if (!mPerfSamples.containsKey(placement)) {
				mPerfSamples.put(placement, sample);
			}
		}
	}
	
	/**
	 * Copies userData, adds launch flags and the metrics chosen by the type bits, then sends one
	 * event with the type number as a string. With no passes taken, dev builds fall back to start
	 * and end memory: start 100 and end 140 give max 140 and avg 120.
	 */
	private void flush(PerfSample sample) {
		if (sample == null) {
			return;
		}

		Map<String, Object> attributes;
		if(sample.userData == null) {
			attributes = new HashMap<String, Object>();
		} else {
			attributes = new HashMap<String, Object>(sample.userData);
		}

		if(mIsFirstLaunch) {
			attributes.put("isFirstLaunch", "true");
		}
		if(mHasVersionChanged) {
			attributes.put("wasVersionUpdated", "true");
		}

		if ((sample.type & 2) != 0) { // memory
			if (mDevBuild) {
				attributes.put("start_mem", sample.startMemory);
				attributes.put("end_mem", sample.endMemory);
			}
			
			if (sample.sampleCount != 0) {
				attributes.put("max_mem", sample.maxMemory);
				attributes.put("avg_mem", sample.totalMemory / sample.sampleCount);
			} else if (mDevBuild) {
				attributes.put("max_mem", Math.max(sample.startMemory, sample.endMemory));
				attributes.put("avg_mem", (sample.startMemory + sample.endMemory) * 0.5);
			}
		}
		if ((sample.type & 4) != 0) { // frame
			if (sample.sampleCount != 0) {
				attributes.put("min_fps", sample.minFPS);
				attributes.put("avg_fps", sample.totalFPS / sample.sampleCount);
				attributes.put("target_fps", mTargetFrameRate);
			}
		}
		if ((sample.type & 1) != 0) { // startup time
			if (sample.preInitTime > 0) {
				attributes.put("time_ms", sample.preInitTime);
			}
			else {
				// Started at 1000, flushed at 6000 with 1500 paused gives 3500 ms.
				double durationMS = SystemClock.uptimeMillis() - sample.startTimeStamp - sample.pausedTimeTotal;
				attributes.put("time_ms", durationMS);
			}

			if (sample.isSuspended) {
				attributes.put("is_suspended", Boolean.TRUE);
			}
		}

		mAnalytics.internal_perfEvent(sample.placement, LOG_NAME_PERFORMANCE, String.valueOf(sample.type), null, LOG_EVENT_SOURCE_SDK, attributes);
	}

	/**
	 * Removal under the lock means concurrent ends of one placement report it once; non-empty
	 * userData replaces the start data, while null or empty keeps it.
	 */
	public void perfSampleEnd(String placement, Map<String, ?> userData) {
		
		PerfSample sample;
		synchronized (lock) {
			if (!mPerfSamples.containsKey(placement)) {
				mLog.e("PerfSampleEnd", "m", "placement is not exist, ignored.", "placement", placement);
				return;
			} 

			sample = mPerfSamples.get(placement);

			mPerfSamples.remove(placement);
		}

		if (userData != null && userData.size() != 0) {
			sample.userData = userData;
		}
		
		sample.endMemory = mDevBuild ?  getUsedMemory() : 0;


		flush(sample);
	}

	/**
	 * Action 0 pauses, 1 resumes and 2 discards without reporting; returns false for an unknown
	 * placement, pausing a paused sample or resuming a running one, and true for any other action
	 * value even when nothing changes.
	 */
	public boolean perfSampleAction(String placement, int action) {
		if (!mPerfSamples.containsKey(placement)) {
			return false;
		} 
		PerfSample sample = mPerfSamples.get(placement);
		switch (action) {
		case 0: // pause
			if (sample.isPaused) {
				return false;
			}
			sample.isPaused = true;
			sample.startPausedTimeStamp = SystemClock.uptimeMillis();
			break;
		case 1: // resume
			if (!sample.isPaused) {
				return false;
			}
			sample.isPaused = false;
			// Accumulates, so repeated pause and resume cycles add up.
			sample.pausedTimeTotal += SystemClock.uptimeMillis() - sample.startPausedTimeStamp;
			break;
		case 2: // reset
			synchronized (lock) {
				mPerfSamples.remove(placement);
			}
			break;
		}
		return true;
	}

	/**
	 * Reads the live APP_PERFORMANCE sample; a value is -1 when the sample is missing, paused or
	 * lacks the bit checked for it.
	 */
	public PerfMeasure perfGetValues() {
		PerfMeasure measure = new PerfMeasure();
		final boolean appPerfSampleExists = mPerfSamples.containsKey("APP_PERFORMANCE");
		PerfSample sample = mPerfSamples.get("APP_PERFORMANCE");

		if(!appPerfSampleExists ||
			(sample.type & 4) == 0 ||
			sample.isPaused) {
			measure.averageFPS = -1;
			measure.lastFPS = -1;
			measure.minFPS = -1;
			measure.maxFPS = -1;
		} else {
			measure.averageFPS = sample.totalFPS / sample.sampleCount;
			measure.lastFPS = sample.lastFPS;
			measure.minFPS = sample.minFPS;
			measure.maxFPS = sample.maxFPS;
		}

		if(!appPerfSampleExists ||
			(sample.type & 2) == 0 ||
			sample.isPaused) {
			measure.startMem = -1;
			measure.maxMem = -1;
			measure.currentMem = -1;
		} else {
			measure.startMem = sample.startMemory;
			measure.maxMem = sample.maxMemory;
			// Measured at call time rather than taken from the accumulated passes.
			measure.currentMem = getUsedMemory();
		}

		if(!appPerfSampleExists ||
			(sample.type & 2) == 0 ||
			sample.isPaused) {
			measure.time = -1;
		} else {
			measure.time = SystemClock.uptimeMillis() - sample.startTimeStamp - sample.pausedTimeTotal;
		}

		return measure;
	}
}
