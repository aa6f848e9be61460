/*
 * One shared instance serves the whole process. LifecycleProvider attaches it to the Application
 * at start, after which activity callbacks update the created and started counts and turn them
 * into lifecycle events through publish. Subscriptions live in a copy-on-write list, so a handler
 * may subscribe or unsubscribe during delivery without disturbing the loop in progress. Delivery
 * is synchronous and in subscription order, and the publisher's token plays no part in routing.
 */
package csdk.glucentralservices.eventbus;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The process-wide in-process event bus. publish hands the event, on the caller's thread, to every
 * subscriber of its channel. It also publishes the app's own lifecycle on "#eb.lifecycle":
 * "resume" when an activity resumes while none was started, "pause" when the last started one
 * stops, "destroy" when the last one is destroyed for good.
 */
public class ServerEventBus implements IServerEventBus, Application.ActivityLifecycleCallbacks {
    private static final String TAG = "ServerEventBus";
    /**
     * Created eagerly when the class loads, so getShared never returns null, even before
     * LifecycleProvider runs.
     */
    private static final ServerEventBus SHARED = new ServerEventBus();

    /**
     * Used as the publisher token for lifecycle events; publish does not read it.
     */
    private final Object mGlobalToken = new Object();
    private final CopyOnWriteArrayList<Subscription> mSubscriptions = new CopyOnWriteArrayList<>();
    private Application mApplication;
    /**
     * Activities created and not yet destroyed since attach.
     */
    private int mCreated;
    /**
     * Started minus stopped since attach; reaching zero ends the foreground.
     */
    private int mStarted;
    /**
     * True between a resume event and the next pause event, which keeps either event from
     * repeating.
     */
    private boolean mInFront;

    private static class Subscription {
        /**
         * A fresh Object for each subscription, so tokens are unique and unsubscribe can match
         * them by identity.
         */
        final Object token = new Object();
        final String handlerId;
        final Set<String> channels;
        final IServerEventHandler handler;

        Subscription(String handlerId, Collection<String> channels, IServerEventHandler handler) {
            this.handlerId = handlerId;
            // Copied into a HashSet, so later changes to the caller's collection do not alter
            // routing, and each lookup during publish takes constant time.
            this.channels = new HashSet<>(channels);
            this.handler = handler;
        }
    }

    public static IServerEventBus getShared() {
        return SHARED;
    }

    @Override
    public Object globalToken() {
        return mGlobalToken;
    }

    @Override
    public void publish(Object token, Map<String, Object> event) {
        // A missing channel gives null, which matches no subscription unless some channel set
        // contains null.
        Object channel = event.get("channel");
        for (Subscription subscription : mSubscriptions) {
            // A subscription with a null handler stays in the list but is skipped.
            if (subscription.handler != null && subscription.channels.contains(channel)) {
                try {
                    // Passes the subscriber's own token rather than the publisher's, so the
                    // handler can unsubscribe itself with it.
                    subscription.handler.handleEvent(this, subscription.token, subscription.handlerId, event);
                } catch (Exception error) {
                    Log.e(TAG, "Handler " + subscription.handlerId + " failed on " + channel, error);
                }
            }
        }
    }

    @Override
    public Object subscribe(Object token, String handlerId, Collection<String> channels, IServerEventHandler handler) {
        // The token argument is not stored. Each call creates a new subscription, even for a
        // repeated handlerId, so a handler subscribed twice receives each event twice.
        Subscription subscription = new Subscription(handlerId, channels, handler);
        mSubscriptions.add(subscription);
        return subscription.token;
    }

    @Override
    public void unsubscribe(Object token) {
        // CopyOnWriteArrayList allows removal while iterating its snapshot; an unknown token
        // removes nothing.
        for (Subscription subscription : mSubscriptions) {
            if (subscription.token == token) {
                mSubscriptions.remove(subscription);
            }
        }
    }

    private synchronized void attach(Application application) {
        // Attaching again first unregisters from the old Application, so callbacks are not counted
        // twice.
        if (mApplication != null) {
            mApplication.unregisterActivityLifecycleCallbacks(this);
        }
        mApplication = application;
        // The counts restart at zero, so activities alive before attach are not counted.
        mCreated = 0;
        mStarted = 0;
        mInFront = false;
        application.registerActivityLifecycleCallbacks(this);
    }

    private void publishLifecycle(String action) {
        Map<String, Object> event = new HashMap<>();
        // Lifecycle events carry only a channel and an action, with no sender or data.
        event.put("channel", "#eb.lifecycle");
        event.put("action", action);
        publish(mGlobalToken, event);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        mCreated++;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        mStarted++;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // For example, A resumes and resume fires; A then starts B, and B resumes while A is still
        // started, so no event fires because mInFront is already true.
        if (!mInFront) {
            mInFront = true;
            publishLifecycle("resume");
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // The decrement comes first. With two activities started, the first stop leaves 1 and
        // nothing fires; the second reaches 0 and, if in front, sends pause.
        if (--mStarted == 0 && mInFront) {
            mInFront = false;
            publishLifecycle("pause");
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // isChangingConfigurations keeps a rotation, which destroys and recreates the last
        // activity, from sending destroy.
        if (--mCreated == 0 && !activity.isChangingConfigurations()) {
            publishLifecycle("destroy");
        }
    }

    /**
     * Declared in the manifest, so the platform creates it with the application, before any
     * activity: it hands the application to the shared bus.
     */
    public static class LifecycleProvider extends ContentProvider {
        /**
         * Returning true tells the platform the provider loaded; the provider exists only for this
         * onCreate and serves no data.
         */
        @Override
        public boolean onCreate() {
            // The provider's application context is the Application that the bus registers its
            // callbacks with.
            SHARED.attach((Application) getContext().getApplicationContext());
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
