/*
 * Keeps a shutdown mark as an empty private file: onReceive creates it, clearShutDownFlag deletes
 * it, and consumeShutDownFlag reports whether it existed and deletes it.
 */
package com.renverel.android.tools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

public class ShutReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            context.openFileOutput("shut.down", Context.MODE_PRIVATE).close();
        } catch (IOException e) {
        	e.printStackTrace();
        }
    }

    public static final void clearShutDownFlag(Context context) {
        context.deleteFile("shut.down");
    }

    /**
     * Also returns true when the file opens but closing it fails.
     */
    public static final boolean consumeShutDownFlag(Context context) {
        try {
            context.openFileInput("shut.down").close();
            clearShutDownFlag(context);
        } catch (FileNotFoundException fnf) {
            return false;
        } catch (IOException e) {
        	e.printStackTrace();
        }
        return true;
    }
}
