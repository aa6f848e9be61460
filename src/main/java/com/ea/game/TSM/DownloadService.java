/*
 * Downloads files, or byte ranges of them, inside an Android bound service, each on its own
 * thread, with at most ten running at once and the rest waiting in a FIFO queue. download() queues
 * a request, and processRequests() moves at most one queued request into the active list per call
 * and starts its thread. When a thread finishes, endRequest() records an outcome event and calls
 * processRequests() again, so the queue drains as slots free up. Callers poll for results through
 * getDownloadEvents() and getAndResetDownloadedBytes(). A connectivity receiver maps the network
 * type to a ServiceStatus and cancels every request when the network is lost or mobile data is not
 * allowed. A one-second timer posts progress notifications while requests are active.
 */
package com.ea.game.TSM;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.ea.ironmonkey.GameActivity;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.renverel.android.tools.LocalNotification;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

import proguard.annotation.Keep;

/**
 * The annotation keeps this class and its members under their names when the app is shrunk.
 */
@Keep
public class DownloadService extends Service 
 {
    private final static String TAG = "DownloadService";
	
    /**
     * onBind returns this binder, and clients call getService() on it to reach this instance.
     */
    private final IBinder binder = new DownloadBinder();
    
	private Timer notificationTimer;

	/**
	 * Requests waiting for a slot, in arrival order. They have no thread yet and are guarded by
	 * the service's monitor, as is activeRequests.
	 */
	private ArrayDeque<DownloadRequest> queuedRequests = new ArrayDeque<DownloadRequest>();
	/**
	 * Requests that have been handed a slot, at most maxConcurrentRequests of them. A request is
	 * removed only by endRequest, after its thread stops.
	 */
	private ArrayList<DownloadRequest> activeRequests = new ArrayList<DownloadRequest>();

	/**
	 * Counts bytes since the last getAndResetDownloadedBytes call, including bytes already on disk
	 * when a download is resumed or skipped. It is atomic because request threads add to it
	 * without holding the lock.
	 */
	private AtomicInteger downloadedBytesTally = new AtomicInteger();
	private int totalDownloadedBytesRequested = 0;
	/**
	 * Drives the progress notification. It is set by UpdateDownloadBytes and increased by
	 * endRequest by each completed range's size.
	 */
	private int currentDownloadedBytes = 0;
	private int totalDownloadBytes = 0;

	/**
	 * Cleared whenever WiFi is detected, so mobile use must be allowed again after each switch
	 * back to WiFi.
	 */
	private boolean mobileDataAllowed = false;
	private final int maxConcurrentRequests = 10;

	/**
	 * One download. The byte range is half-open: both ends zero means the whole file. eventType
	 * starts as EVENT_NONE and ends as the outcome posted by endRequest. The counters are atomic
	 * because getStreamDiagnostics reads them while the request thread updates them.
	 */
	private static class DownloadRequest
	{
		public long id;
		public String url;
        public String downloadPath;
        public int rangeStart;
        public int rangeEnd;
        public int eventType;
        public Thread thread;
        public AtomicInteger totalBytes = new AtomicInteger();
        public AtomicInteger downloadedBytes = new AtomicInteger();
	}
	
	public class DownloadBinder extends Binder {
	   		
		DownloadService getService() {
	            return DownloadService.this;
	        }
	}
	
	private static long[] clearToLongArray(ArrayList<Long> queue)
	{
		if(queue.isEmpty()) { return null; }

		long[] result = new long[queue.size()];

		for(int i=0; i<result.length; ++i)
		{
			result[i] = queue.get(i);
		}

		queue.clear();

		return result;
	}
	
	/**
	 * Set by onConnectionChanged and setMobileDataAllowed. Only Running lets progress
	 * notifications show.
	 */
	enum ServiceStatus 
	{
		Running,
		NetworkUnavailable,
		NetworkPermissionRequired,
	}
	
	private ServiceStatus serviceState = ServiceStatus.Running;

	private NetworkConnectivityReceiver connectivityReceiver;

	/**
	 * Produced by updateConnectivityStatus. Ethernet counts as WiFi, and any other active network
	 * type counts as Mobile.
	 */
	enum ConnectionState
	{
		None,
		Mobile,
		WiFi
	}
	
	private String notificationLocale = "en";
    /**
     * updateNotification replaces {0}, {1} and {2} with the megabytes downloaded, the megabytes in
     * total and the whole-number percentage.
     */
    private String notificationProgressMessageFormat = "Downloading...  {0} MB / {1} MB   ({2}%)";
    private String notificationCompleteMessage = "Download complete";
    private String notificationStoppedMessage = "Download stopped";

    // Event types reported through DownloadEvent.
    public final int EVENT_NONE = -1;
    public final int EVENT_COMPLETED = 0;
    public final int EVENT_FAILURE = 1;
    /**
     * onConnectionChanged posts these two events for every request it cancels.
     */
    public final int EVENT_NETWORK_PERMISSION_REQUIRED = 2;
    public final int EVENT_NETWORK_UNAVAILABLE = 3;
    public final int EVENT_CANCELLED = 4;
    public final int EVENT_FAILED_RANGE_REQUESTS_UNAVAILABLE = 5;
    public final int EVENT_FAILED_NOT_FOUND = 6;
    private long nextId = 1;

	/**
	 * Outcomes not yet collected, filled by endRequest and cancelAllRequests. getDownloadEvents
	 * empties the list.
	 */
	private ArrayList<DownloadEvent> downloadEvents = new ArrayList<DownloadEvent>();

    public static class DownloadEvent {
	    public int eventType;
	    public long id;

        public DownloadEvent(int eventType, long id) {
            this.eventType = eventType;
            this.id = id;
        }
    }

	public static class StreamDiagnostics {
	    public int totalBytes;
	    public int downloadedBytes;
    }

    /**
     * Active requests are marked with eventType and interrupted, and their events are posted
     * later, when their threads reach endRequest. Queued requests get their event right away. The
     * return value is true only if at least one request was active, so cancelling only queued
     * requests returns false.
     */
    private boolean cancelAllRequests(int eventType)
	{
		boolean haveActiveRequests = false;
		synchronized(this)
		{
			for(DownloadRequest r : activeRequests)
			{
				haveActiveRequests = true;
				
				r.eventType = eventType;
				// A request that processRequests has just made active may not have a thread yet.
				// runRequest then sees the non-NONE eventType and skips the fetch.
				if(r.thread != null) { r.thread.interrupt(); }
			}
			// Queued requests are never started; each posts the same event.
			for(DownloadRequest r : queuedRequests)
			{
				downloadEvents.add(new DownloadEvent(eventType, r.id));
			}
			queuedRequests.clear();

			totalDownloadedBytesRequested = 0;
		}
		return haveActiveRequests;
		
	}
	
	/**
	 * Called under the lock from cancel(). With a null thread, the mark alone stops the fetch once
	 * the thread runs.
	 */
	private void cancelRequest(DownloadRequest request)
	{
		request.eventType = EVENT_CANCELLED;
		if(request.thread != null) { request.thread.interrupt(); }
	}
	
	/**
	 * Reads 8 KiB chunks until end of stream. Each chunk is counted in both the service tally and
	 * the request before it is written, and the return value is the bytes copied in this call. The
	 * interrupt check runs after each chunk, so a cancel takes effect only once the current read
	 * returns.
	 */
	private int copyStream(DownloadRequest request, InputStream in, OutputStream out) throws IOException
	{
		byte[] buffer = new byte[8192];

		int byteCount = 0;
		int n = 0;
		while((n = in.read(buffer)) != -1)
		{
			// Keep tally of the bytes we got.
			downloadedBytesTally.addAndGet(n);
			request.downloadedBytes.addAndGet(n);

			out.write(buffer, 0, n);
			byteCount += n;

			// A cancelled request's thread is interrupted; stopping here keeps its event type.
			if(Thread.interrupted()) { throw new InterruptedIOException(request.url + " cancelled"); }
		}

		return byteCount;
	}
	
	/**
	 * runRequest's finally block calls this once per started request. A completed request adds its
	 * full range size even if part of it came from disk, and a whole-file request (0, 0) adds
	 * nothing.
	 */
	private void endRequest(DownloadRequest request)
	{
		synchronized (this) {
            if(request.eventType == EVENT_COMPLETED) {
                Log.v(TAG, request.url + " complete");
                // Keep track of how much data has been downloaded.
                currentDownloadedBytes += (request.rangeEnd - request.rangeStart);
            } else if(request.eventType == EVENT_CANCELLED) {
                Log.v(TAG, request.url + " cancelled");
            } else {
                Log.e(TAG, request.url + " failed");
            }
            downloadEvents.add(new DownloadEvent(request.eventType, request.id));
            activeRequests.remove(request);
		}
		// Called outside the lock because processRequests takes the lock itself and starts the
		// next thread after releasing it.
		processRequests();
	}
	
	private void processRequests()
	{
		DownloadRequest request = null;

		synchronized (this) {
            // For example, with 9 active and 3 queued, one request moves and 10 are active. A
            // second call while 10 are active moves none.
            if(activeRequests.size() < maxConcurrentRequests && !queuedRequests.isEmpty()) {
                request = queuedRequests.remove();
                activeRequests.add(request);
            }

            if(request != null) {
                startNotificationTimer();
            } else if(activeRequests.isEmpty()) {
                // Re-check the network connectivity status.
                updateConnectivityStatus();

                // No active requests means we're done downloading, so we can stop the notification timer now.
                stopNotificationTimer();
            }
		}

		// The request is already in activeRequests, so cancel() can find it before its thread
		// exists.
		if(request != null) { startRequest(request); }
	}

	/**
	 * Runs on the request's own thread and always ends in endRequest through the finally block.
	 */
	private void runRequest(DownloadRequest request)
	{
		int byteCount = 0;

        int rangeStart = request.rangeStart;
        int rangeEnd = request.rangeEnd;
        // This is zero for a whole-file download.
        int expectedBytes = rangeEnd - rangeStart;

		File file = null;
		HttpURLConnection connection = null;
		FileOutputStream out = null;
		InputStream in = null;
        boolean isRangeRequest = ((rangeStart != 0) || (rangeEnd != 0));

        // Records the full range size, before any resume adjustment.
        request.totalBytes.addAndGet(expectedBytes);

		// Starting from EVENT_FAILURE means any path that does not set another type, including
		// exceptions, reports failure. A request cancelled before its thread ran keeps its event type.
		synchronized (this) {
			if(request.eventType == EVENT_NONE) { request.eventType = EVENT_FAILURE; }
		}

		boolean append = false;

		try
		{
			// A cancelled request is not fetched; finally still posts its event.
			if(request.eventType != EVENT_FAILURE) { return; }

			file = new File(request.downloadPath);
			file.getParentFile().mkdirs();

			// Already have the file requested?
			int fileSize = (int)file.length();
            // Only range requests count a matching file size as done. For example, range 0..4096
            // with a 4096-byte file completes with no network access, and those bytes are added to
            // the tally.
            if(isRangeRequest && fileSize == expectedBytes) {
                downloadedBytesTally.addAndGet(fileSize);
                request.eventType = EVENT_COMPLETED;
            } else {
                // If expectedBytes==0, then this was a full-file download.
                if(fileSize < expectedBytes) {
                    // TODO Check the Content-Type and return an error if it isn't a range request.
                    downloadedBytesTally.addAndGet(fileSize);
                    // Resume from the end of the partially downloaded file.
                    expectedBytes -= fileSize;
                    // Worked example: range 1000..5000 gives expectedBytes 4000. With 1500 bytes
                    // on disk, expectedBytes becomes 2500 and rangeStart becomes 2500, so the
                    // header is bytes=2500-4999. A whole-file request (expectedBytes 0) never
                    // resumes and is fetched again from the start.
                    rangeStart += fileSize;
                }

                URL url = new URL(request.url);

                // The connection is wrapped for performance monitoring. A connect or read stall
                // over 30 seconds throws and is reported as a failure.
                connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                connection.setConnectTimeout(30000);
                connection.setReadTimeout(30000);

                if(isRangeRequest) {
                    // The header end is inclusive, hence rangeEnd-1.
                    connection.setRequestProperty("Range", "bytes=" + rangeStart + "-" + (rangeEnd-1));
                }
                in = connection.getInputStream();

                // getInputStream throws for HTTP error statuses, so those reach the catch block.
                // This branch sees the other codes.
                int response = connection.getResponseCode();
                // A 2xx reply without Content-Range means the server ignored the Range header, so
                // nothing is written to the file.
                boolean missingContentRange = connection.getHeaderField("Content-Range") == null && isRangeRequest;
                boolean responseOk = (response >= 200 && response < 300);

                if(responseOk && !missingContentRange) {
                    append = rangeStart != request.rangeStart;	// Append when resuming a partially downloaded file.
                    // Without append the file is truncated, so a fresh or out-of-range file is
                    // rewritten from byte zero.
                    out = new FileOutputStream(file, append);

                    byteCount = copyStream(request, in, out);

                    // Range requests need to be verified for a complete download.
                    if(isRangeRequest && byteCount != expectedBytes)
                    {
                        Log.e(TAG, request.url + ": incorrect number of bytes downloaded (expected " + expectedBytes + ", received " + byteCount + ")");
                    }
                    else
                    {
                        request.eventType = EVENT_COMPLETED;
                    }
                } else {
                    // Any other non-2xx response keeps EVENT_FAILURE.
                    if(responseOk && missingContentRange) {
                        request.eventType = EVENT_FAILED_RANGE_REQUESTS_UNAVAILABLE;
                        Log.e(TAG, request.url + ": asked for range request but was not given Content-Range");
                    }

                    Log.e(TAG, request.url + ": responseCode=" + response + " (" + connection.getResponseMessage() + ")");
                }
            }
        }
		catch (Exception e)
		{
            // A cancelled request arrives here through InterruptedIOException with a 2xx code, so
            // the event type set by the canceller is kept. If no connection or response exists,
            // the inner catch logs that instead.
            try {
                Log.e(TAG, request.url + ": respCode=" + connection.getResponseCode());

                // Report a missing asset separately from other failures.
                if(connection.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                    request.eventType = EVENT_FAILED_NOT_FOUND;
                    Log.e(TAG, request.url + ": requested asset was not found");
                }

            } catch (Exception ex) {
                Log.e(TAG, request.url + ": failed to get response code: " + e.getClass().toString() + " (" + e.getMessage() + ")" );
            }

            Log.e(TAG, request.url + ": " + e.getClass().toString() + " (" + e.getMessage() + ")" );
		}

		finally
		{
			// Close errors are ignored so that endRequest always runs, including after the early
			// return for cancelled requests.
			if(in != null) { try { in.close(); } catch (IOException closeEx) { } }
			if(out != null) { try { out.close(); } catch (IOException closeEx) { } }
			if(connection != null) { connection.disconnect(); }
            endRequest(request);
		}
	}
	
	/**
	 * Passes the message as the single parameter of a notification with a fixed key, tied to the
	 * current GameActivity instance.
	 */
	private void showNotification(String progressMsg) {
	    GameActivity activity = GameActivity.GetInstance();		
        ArrayList<String> params = new ArrayList<String>(1);
        params.add(progressMsg);
        LocalNotification.issueNotification(activity, notificationLocale, "SIMSASSETDOWNLOADPROGRESS", params, "", "", "");
	}

	/**
	 * Does nothing if a timer already exists. The first tick runs at once and then every 1000 ms
	 * on the timer's own thread.
	 */
	private void startNotificationTimer() {
		if(notificationTimer == null) {
			Log.v(TAG, "startNotificationTimer");
            notificationTimer = new Timer();

            notificationTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    updateNotification();
                }
            }, 0, 1000);
        }
	}
	
	private void startRequest(final DownloadRequest request)
	{
		Log.i(TAG, "DownloadService.startRequest(" + request.url + ")");

		request.thread = new Thread(new Runnable() {
            @Override
            public void run() {
                runRequest(request);
            }
        });
		request.thread.start();
	}
	
	/**
	 * Does nothing without a timer, so the final message appears once per batch of downloads. The
	 * message depends on serviceState.
	 */
	private void stopNotificationTimer() {
		if(notificationTimer != null) {
			Log.v(TAG, "stopNotificationTimer");
            notificationTimer.cancel();
            notificationTimer = null;

            if(serviceState == ServiceStatus.Running) {
                showNotification(notificationCompleteMessage);
            } else {
                // Not running means that we stopped for some other reason.
                showNotification(notificationStoppedMessage);
            }
        }
	}
	
	/**
	 * Returns with the status unchanged if there is no ConnectivityManager. It is called by the
	 * receiver and by processRequests when the last request ends.
	 */
	private void updateConnectivityStatus() {
	    final ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if(cm == null) {
            return;
        }

		NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni == null) {
            Log.d(TAG, "ActiveNetworkInfo - NO CONNECTION");
            onConnectionChanged(ConnectionState.None);
        } else {
		    int type = ni.getType();
		    if(type == ConnectivityManager.TYPE_WIFI ||
                type == ConnectivityManager.TYPE_ETHERNET) {

                Log.d(TAG, "ActiveNetworkInfo - WIFI CONNECTION");
                onConnectionChanged(ConnectionState.WiFi);
            } else {
                Log.d(TAG, "ActiveNetworkInfo - MOBILE CONNECTION");
                onConnectionChanged(ConnectionState.Mobile);
            }
        }
	}
	
    /*
     * Shows the current download progress while the service is running.
     */
	private void updateNotification() {
	    synchronized (this) {
		    // Worked example: 3,145,728 downloaded of 12,582,912 gives 3.00 MB of 12.00 MB and
		    // 25%. When both counts are zero, 0/0 is NaN, which the int cast turns into 0%.
		    double downloadedMBytes = currentDownloadedBytes / 1024.0/ 1024.0;
		    double totalMBytes = totalDownloadBytes / 1024.0/ 1024.0;
			String progressMsg = notificationProgressMessageFormat;
			progressMsg = progressMsg.replace("{0}", String.format("%,.2f", downloadedMBytes));
			progressMsg = progressMsg.replace("{1}", String.format("%,.2f", totalMBytes));
			int percentComplete = (int) ((downloadedMBytes/totalMBytes) * 100);
			progressMsg = progressMsg.replace("{2}", String.format("%d", percentComplete));
			
			// The timer keeps ticking in other states, but nothing is posted.
			if(serviceState == ServiceStatus.Running)
			{
			    showNotification(progressMsg);
			}
		}	    
	}

    /**
     * Both values come from the caller. currentDownloadedBytes is also increased by endRequest as
     * requests complete.
     */
    public void UpdateDownloadBytes(int downloadedBytes, int totalDownloadBytes) {
	    synchronized (this) {
            this.currentDownloadedBytes = downloadedBytes;
            this.totalDownloadBytes = totalDownloadBytes;
        }
    }

    /**
     * An active request is marked and interrupted, and its event comes later. A queued request is
     * removed without any event. An unknown id does nothing. Returning right after the remove
     * keeps the for-each loop from iterating a modified deque.
     */
    public void cancel(long id)
    {
        Log.v(TAG, "DownloadService.cancel(" + id + ")");

        synchronized (this) {
            for(DownloadRequest activeRequest : activeRequests)
            {
                if(activeRequest.id == id)
                {
                    Log.v(TAG, "Cancelling active request " + activeRequest.url);
                    // The request stays active until its thread stops; endRequest() then removes it and
                    // posts its event.
                    cancelRequest(activeRequest);
                    return;
                }
            }
            for(DownloadRequest queuedRequest : queuedRequests)
            {
                if(queuedRequest.id == id)
                {
                    Log.v(TAG, "Removing queued request " + queuedRequest.url);
                    queuedRequests.remove(queuedRequest);
                    return;
                }
            }
        }
    }

    /**
     * Returns the new id at once, and the outcome arrives later through getDownloadEvents under
     * this id. Pass 0, 0 for a whole file.
     */
    public long download(String downloadPath, String url, int rangeStart, int rangeEnd)
    {
        Log.v(TAG, "DownloadService.download(" + downloadPath + ", " + url + ", " + rangeStart + ", " + rangeEnd + ")");

		DownloadRequest request = new DownloadRequest();
		request.id = nextId++;
		request.downloadPath = downloadPath;
		request.url = url;
		request.rangeStart = rangeStart;
		request.rangeEnd = rangeEnd;
		request.eventType = EVENT_NONE;

		synchronized (this) {
			totalDownloadedBytesRequested += (rangeEnd - rangeStart);
			queuedRequests.offer(request);
		}
		// Starts the request at once if a slot is free.
		processRequests();

		return request.id;
	}
	
	/**
	 * The atomic swap means bytes added concurrently are counted in this call or the next, never
	 * lost.
	 */
	public int getAndResetDownloadedBytes() { return downloadedBytesTally.getAndSet(0); }

	/**
	 * Returns null, not an empty array, when nothing is pending. Each event is delivered once
	 * because the list is cleared.
	 */
	public DownloadEvent[] getDownloadEvents()
	{
		synchronized (this) {
            DownloadEvent[] events = null;

            if(!downloadEvents.isEmpty()) {
                events = new DownloadEvent[downloadEvents.size()];
                events = downloadEvents.toArray(events);

                downloadEvents.clear();
            }

            return events;
        }
	}

    public boolean getMobileDataAllowed() { return mobileDataAllowed; }

    public int getQueuedStreams() {
        synchronized (this) {
            return queuedRequests.size();
        }
    }

    public ServiceStatus getStatus() {
        return serviceState;
    }

    /**
     * totalBytes is the full range size (0 for a whole file). downloadedBytes counts only bytes
     * read from the network.
     */
    public StreamDiagnostics[] getStreamDiagnostics() {
		synchronized (this) {
            StreamDiagnostics[] streams = new StreamDiagnostics[activeRequests.size()];
            int i = 0;
            for (DownloadRequest activeRequest : activeRequests) {
                StreamDiagnostics sd = new StreamDiagnostics();
                streams[i] = sd;

                sd.totalBytes = activeRequest.totalBytes.get();
                sd.downloadedBytes = activeRequest.downloadedBytes.get();

                i++;
            }

            return streams;
        }
    }

    /**
     * If the timer was running, it first posts the complete or stopped message, and then the
     * download notification is cancelled.
     */
    public void hideNotification()
	{
		synchronized (this) {
            stopNotificationTimer();
            LocalNotification.cancelAssetDownloadNotification(GameActivity.GetInstance());
        }
	}

	@Override
	public IBinder onBind(Intent intent)
	{
	    // The receiver is registered on the first bind and unregistered when the service is destroyed.
	    if(connectivityReceiver == null) {
	        // Constructing the receiver runs a connectivity check at once, which may cancel
	        // requests.
	        connectivityReceiver = new NetworkConnectivityReceiver(this);
	        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	    }
	    
	    return binder;
	}

	@Override
	public void onDestroy()
	{
	    if(connectivityReceiver != null) { unregisterReceiver(connectivityReceiver); }
	    super.onDestroy();
	}

	/**
	 * Running cancels nothing, and requests cancelled earlier are not restarted. A stopped
	 * notification appears only if active requests were interrupted.
	 */
	public void onConnectionChanged(ConnectionState state) {
        switch(state) {
            case None:
                serviceState = ServiceStatus.NetworkUnavailable;
                break;
            case Mobile:
                serviceState = (mobileDataAllowed ? ServiceStatus.Running : ServiceStatus.NetworkPermissionRequired);
                break;
            case WiFi:
                serviceState = ServiceStatus.Running;
                mobileDataAllowed = false;
                break;
        }
		Log.i(TAG, "ConnectionChanged state=" + state + " serviceState <- " + serviceState);

		if(serviceState == ServiceStatus.NetworkUnavailable) {
		    if(cancelAllRequests(EVENT_NETWORK_UNAVAILABLE)) {
	            showNotification(notificationStoppedMessage);
	        }
		} else if(serviceState == ServiceStatus.NetworkPermissionRequired) {
		    if(cancelAllRequests(EVENT_NETWORK_PERMISSION_REQUIRED)) {
	            showNotification(notificationStoppedMessage);
	        }
		}
	}
	
	/**
	 * This only lifts NetworkPermissionRequired. Cancelled requests must be queued again with
	 * download(). Passing false takes effect at the next connectivity check.
	 */
	public void setMobileDataAllowed(boolean mobileDataAllowed) {
	    this.mobileDataAllowed = mobileDataAllowed;
	    
	    if(serviceState == ServiceStatus.NetworkPermissionRequired) {
	        serviceState = ServiceStatus.Running;
	    }
	}
	
	/**
	 * Placeholders missing from the format are simply not filled.
	 */
	public void setupNotification(
            String notificationLocale,
            String notificationProgressMessageFormat,
            String notificationStoppedMessage,
            String notificationCompleteMessage) {
		synchronized (this) {
            this.notificationLocale = notificationLocale;
            this.notificationProgressMessageFormat = notificationProgressMessageFormat;
            this.notificationStoppedMessage = notificationStoppedMessage;
            this.notificationCompleteMessage = notificationCompleteMessage;
        }
	}
	
	/**
	 * Turns connectivity broadcasts into status checks on the service that created it.
	 */
	public class NetworkConnectivityReceiver extends BroadcastReceiver
	{
		private static final String TAG = "NetworkConnectivityReceiver";
		
		private DownloadService service;
		
		public NetworkConnectivityReceiver(DownloadService service) {
			this.service = service;

			// Set the initial connectivity state right away.
			onReceive(service, null);
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
		    // Any connection event triggers a full re-check of the network info.
		    service.updateConnectivityStatus();
		}
	}
}
