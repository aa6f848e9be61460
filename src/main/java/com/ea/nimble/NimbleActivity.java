/*
 * Every hook calls the platform's method and forwards the same event, with this activity, to
 * ApplicationLifecycle's static dispatcher. On the way up (create, start, resume, new intent,
 * result, focus, saved state) the event is forwarded after super. On the way down (pause, stop,
 * destroy) it is forwarded before super. So the dispatcher always gets the activity while the
 * platform still counts it as set up.
 */
package com.ea.nimble;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Base of the framework's own screens: hands each of its lifecycle hooks to ApplicationLifecycle,
 * as the game activity's NimbleComponent does, so the framework sees it as its current activity.
 */
public class NimbleActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ApplicationLifecycle.onActivityCreate(savedInstanceState, this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        ApplicationLifecycle.onActivityStart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ApplicationLifecycle.onActivityResume(this);
    }

    @Override
    protected void onPause() {
        ApplicationLifecycle.onActivityPause(this);
        super.onPause();
    }

    @Override
    protected void onStop() {
        ApplicationLifecycle.onActivityStop(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        ApplicationLifecycle.onActivityDestroy(this);
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // After super, so the bundle passed on already holds what the platform saved.
        ApplicationLifecycle.onActivitySaveInstanceState(outState, this);
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        ApplicationLifecycle.onNewIntent(intent, this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ApplicationLifecycle.onActivityResult(requestCode, resultCode, data, this);
    }

    @Override
    public void onBackPressed() {
        // Forwarded before super, which by default finishes the activity; super runs whatever the
        // dispatcher does.
        ApplicationLifecycle.onBackPressed();
        super.onBackPressed();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        ApplicationLifecycle.onActivityWindowFocusChanged(hasFocus, this);
    }
}
