package com.renverel.android.tools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public final class AlarmReceiver extends BroadcastReceiver {
	private final Handler handler = new Handler();

	@Override
	public void onReceive(final Context context, Intent intent) {
        // Boot discards any shutdown marker left from before.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
        	ShutReceiver.clearShutDownFlag(context);
		} else if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
			// Unlock reschedules only once per marker written by ShutReceiver.
			if (!ShutReceiver.consumeShutDownFlag(context)) return;
		}
		if (Looper.myLooper() == null) {
			Looper.prepare();
		}
        // postpone=true keeps shown notifications when nothing is scheduled. goAsync keeps the
        // broadcast, and so the process, alive until the delayed update has run.
        final PendingResult result = goAsync();
        handler.postDelayed(new Runnable() {
			public void run() {
				try {
					LocalNotification.updateAlarms(context, true);
				} finally {
					result.finish();
				}
			}
		}, 3000);
	}
}
