/*
 * Bridges native code to an Android DownloadService bound in the same process, using only static
 * state. Any call made while unbound logs, asks reconnect to bind through the activity from
 * GameActivity.GetInstance, and returns a fallback value at once. The shared ServiceConnection
 * later sets service and bound and replays the cached notification texts. update and
 * getDiagnostics read from the service and push the results to native code through the native
 * callbacks.
 */
package com.ea.game.TSM;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.ea.gp.simsmobile.TSMActivity;
import com.ea.ironmonkey.GameActivity;

import proguard.annotation.Keep;

@Keep
public final class PlatformDownloadServiceAndroid {
    private static final String TAG = "PlatformDownloadServiceAndroid";
    /**
     * Non-null only while bound is true; the connection callbacks and unbind set or clear the two
     * fields together.
     */
    private static DownloadService service;
    private static boolean bound;
    /**
     * Records the activity reconnect last bound with, so unbind ignores calls from any other
     * context.
     */
    private static Context boundContext;
    /**
     * Together with the next three fields, this holds the last setupNotification arguments, so
     * onServiceConnected can replay them; before any setupNotification call they are null.
     */
    private static String locale;
    private static String progressMessageFormat;
    private static String stoppedMessage;
    private static String completeMessage;

    @Keep
    private static ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            Log.i(TAG, "PlatformDownloadServiceAndroid.onServiceConnected");
            // The cast works only when the service returns its DownloadBinder, which ties the
            // service to this process.
            service = ((DownloadService.DownloadBinder)binder).getService();
            bound = true;
            service.setupNotification(locale, progressMessageFormat, stoppedMessage, completeMessage);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            Log.e(TAG, "PlatformDownloadServiceAndroid.onServiceDisconnected");
            // No rebind is requested here; the next bridge call that finds bound false asks for
            // one.
            service = null;
            bound = false;
        }
    };

    @Keep
    public static void UpdateDownloadBytes(int downloadedBytes, int totalDownloadBytes) {
        // Every guarded call follows this pattern: binding completes later through the connection,
        // so this call does nothing and the caller must try again.
        if (!bound) {
            Log.e(TAG, "PlatformDownloadServiceAndroid.UpdateDownloadBytes abandoned because service is not bound");
            reconnect();
            return;
        }

        service.UpdateDownloadBytes(downloadedBytes, totalDownloadBytes);
    }

    @Keep
    public static void cancel(long id) {
        if (!bound) {
            Log.e(TAG, "PlatformDownloadServiceAndroid.cancel failed because service is not bound");
            reconnect();
            return;
        }
        
        service.cancel(id);
    }
    @Keep
    public static long download(String url, String filePath, int range0, int range1) {
        if (!bound) {
            Log.e(TAG, "PlatformDownloadServiceAndroid.download failed because service is not bound");
            reconnect();
            // The same -1 id reports both an unbound service and a rejected range.
            return -1;
        }
        
        // The range is rejected only when both ends are non-zero and the end does not exceed the
        // start: (100,50) and (100,100) fail, while (0,50) and (100,0) pass through. The service's
        // download takes the path before the URL.
        if (range1 <= range0 && range0 != 0 && range1 != 0) {
            Log.e(TAG, "PlatformDownloadServiceAndroid.download requires a valid HTTPRange");
            return -1;
        }
        
        return service.download(filePath, url, range0, range1);
    }

    @Keep
    public static int getAndResetDownloadedBytes() {
        if (!bound) {
            Log.e(TAG,  "PlatformDownloadServiceAndroid.getAndResetDownloadedBytes abandoned because service is not bound");
            reconnect();
            // Returns 0 while unbound, so no bytes are counted and nothing is reset.
            return 0;
        }

        return service.getAndResetDownloadedBytes();
    }

    @Keep
    public static void getDiagnostics() {
        if (!bound) {
            Log.e(TAG, "PlatformDownloadServiceAndroid.getDiagnostics abandoned because service is not bound");
            reconnect();
            return;
        }

        // Each stream's totalBytes is summed and reported as the remaining figure, next to the sum
        // of its downloadedBytes.
        DownloadService.StreamDiagnostics[] diag = service.getStreamDiagnostics();
        int totalRemaining = 0;
        int totalDownloaded = 0;
        for (DownloadService.StreamDiagnostics stream : diag) {
            totalRemaining += stream.totalBytes;
            totalDownloaded += stream.downloadedBytes;
        }
        
        int queuedStreams = service.getQueuedStreams();
        // The summary goes out before the per-stream entries, which follow as indices 0 to n-1 in
        // array order.
        onDiagnostics(diag.length, queuedStreams, totalRemaining, totalDownloaded);

        int i = 0;
        for (DownloadService.StreamDiagnostics stream : diag) {
            onStreamDiagnostics(i++, stream.totalBytes, stream.downloadedBytes);
        }
    }

    @Keep
    public static boolean getMobileDataAllowed() {
        if (!bound) {
            Log.e(TAG, "PlatformDownloadServiceAndroid.getMobileDataAllowed abandoned because service is not bound");
            reconnect();
            return false;
        }
        
        return service.getMobileDataAllowed();    
    }

    @Keep
    public static int getStatus() {
        if (!bound) {
            Log.e(TAG, "PlatformDownloadServiceAndroid.getStatus abandoned because service is not bound");
            reconnect();
            // While unbound this returns 2, the same code as NetworkPermissionRequired;
            // NetworkUnavailable maps to 1 and any other status to 0.
            return 2;
        }

        switch (service.getStatus()) {
            case NetworkUnavailable: return 1;
            case NetworkPermissionRequired: return 2;
            default: return 0;
        }
    }

    @Keep
    public static void hideNotification() {
        // Unlike the other calls, this does not request a rebind when unbound.
        if (bound) service.hideNotification();
    }

    @Keep
    public static void init() {
        Log.i(TAG, "PlatformDownloadServiceAndroid.init");
        reconnect();
    }

    private static native void onDiagnostics(int streamCount, int queuedStreamCount, int totalBytesRemaining, int totalBytesDownloaded);
    private static native void onDownloadEvent(long id, int state);
    private static native void onStreamDiagnostics(int index, int totalBytesRemaining, int totalBytesDownloaded);

    private static void reconnect() {
        Log.i(TAG, "PlatformDownloadServiceAndroid.reconnect");
        // The cast requires the game instance to be a TSMActivity. BIND_AUTO_CREATE starts the
        // service if needed, and each call issues a new bindService with the same connection.
        TSMActivity parentActivity = (TSMActivity)GameActivity.GetInstance();
        Intent intent = new Intent(parentActivity, DownloadService.class);
        parentActivity.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        boundContext = parentActivity;
    }

    // The activity that bound the service unbinds it when destroyed, so the connection does not outlive it.
    public static void unbind(Context context) {
        // The check compares references, so only the exact context stored by reconnect can unbind.
        if (context != boundContext) return;
        context.unbindService(connection);
        boundContext = null;
        service = null;
        bound = false;
    }

    @Keep
    public static void setMobileDataAllowed(boolean value) {
        if (!bound) {
            Log.e(TAG, "PlatformDownloadServiceAndroid.setMobileDataAllowed abandoned because service is not bound");
            reconnect();
            return;
        }

        service.setMobileDataAllowed(value);    
    }

    @Keep
    public static void setupNotification(String localeString,
                                         String progressMessageFormatString,
                                         String stoppedMessageString,
                                         String completeMessageString) {
        // The texts are cached before the bound check so that a later connect can replay them.
        locale = localeString;
        progressMessageFormat = progressMessageFormatString;
        stoppedMessage = stoppedMessageString;
        completeMessage = completeMessageString;

        if (!bound) {
            Log.e(TAG, "PlatformDownloadServiceAndroid.setupNotification abandoned because service is not bound");
            reconnect();            
            return;
        }

        service.setupNotification(localeString, progressMessageFormatString, stoppedMessageString, completeMessageString);    
    }

    @Keep
    public static void update() {
        if (!bound) {
            Log.e(TAG, "PlatformDownloadServiceAndroid.update abandoned because service is not bound");
            reconnect();
            return;
        }

        DownloadService.DownloadEvent[] events = service.getDownloadEvents();
        // A null array means there is nothing to deliver; otherwise each event goes to native code
        // in array order.
        if (events != null) {
            for (DownloadService.DownloadEvent event : events)
            {
                onDownloadEvent(event.id, event.eventType);
            }
        }
    }
}
