/*
 * Short-lived trampoline: it turns the incoming VIEW intent into the redirect action for
 * CustomTabActivity and finishes at once.
 */
package com.ea.nimble;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Receives the browser's VIEW of the Custom Tab login's redirect URL and hands it to the waiting
 * CustomTabActivity, which passes it back to WebView as its result.
 */
public class CustomTabRedirectActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, CustomTabActivity.class);
        intent.setAction(Constants.CUSTOM_TAB_REDIRECT_ACTION);
        // getDataString() is null when the incoming intent has no data, and CustomTabActivity then
        // receives that null.
        intent.putExtra(Constants.EXTRA_URL, getIntent().getDataString());
        // CLEAR_TOP with SINGLE_TOP hands the intent to the CustomTabActivity already in the task
        // through onNewIntent. It closes the activities above it instead of starting a second
        // copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }
}
