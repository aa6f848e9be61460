package androidx.core.app;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for AndroidX core's JobIntentService (an AAR that Maven Central does not serve): enqueued work is run
 * one item after another on a background thread, each by an instance of the service class made for it on the
 * application context (created, handed the work, destroyed).
 */
public abstract class JobIntentService extends Service
{
    private static final ExecutorService worker = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "JobIntentService");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * jobId is ignored, and each item gets a new instance run outside the system's service
     * lifecycle; the library schedules work through the system by jobId.
     */
    public static void enqueueWork(Context context, Class<?> cls, int jobId, final Intent work)
    {
        final Context applicationContext = context.getApplicationContext();
        final Class<?> serviceClass = cls;
        worker.execute(new Runnable() {
            public void run()
            {
                JobIntentService service;
                try
                {
                    service = (JobIntentService) serviceClass.getDeclaredConstructor().newInstance();
                }
                catch (ReflectiveOperationException e)
                {
                    throw new IllegalArgumentException("Cannot create " + serviceClass.getName(), e);
                }
                service.attachBaseContext(applicationContext);
                service.onCreate();
                try
                {
                    service.onHandleWork(work);
                }
                finally
                {
                    service.onDestroy();
                }
            }
        });
    }

    protected abstract void onHandleWork(Intent intent);

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
}
