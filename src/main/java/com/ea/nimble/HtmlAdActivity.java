/*
 * Shows an HTML ad full screen. showAdURL starts this activity with the address in the "URL"
 * extra, and onCreate builds a code-only layout: a WebView that loads the address and a close
 * button over its top-right corner. Touches on the page and the close actions are reported to
 * native code through onAdClicked and onDismiss. Each of these callbacks runs on a worker thread
 * rather than the UI thread.
 */
package com.ea.nimble;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RelativeLayout;

public class HtmlAdActivity extends NimbleActivity
{
    public static void showAdURL(String urlToLoad)
    {
        Activity activity = ApplicationEnvironment.getCurrentActivity();
        Intent intent = new Intent(activity, HtmlAdActivity.class);
        // onCreate reads this extra under the same key; the two must match or the page stays
        // blank.
        intent.putExtra("URL", urlToLoad);
        activity.startActivity(intent);
    }

    // CLOSE MAIN CLICK
    public void closeClick(View view)
    {
        // onDismiss is queued on a worker thread while finish() runs at once, so the native
        // callback may run before or after the activity closes.
        Utility.runOnWorkerThread(new Runnable()
        {
            @Override
            public void run()
            {
                onDismiss();
            }
        });
        this.finish();
    }

    @SuppressWarnings({"NullableProblems", "PointlessBooleanExpression"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int titleConfig = NimbleApplicationConfiguration.getConfigValueAsInt("NimbleArubaHtmlAdActivityTitle");
        if (titleConfig != 0)
            setTitle(titleConfig);

        // MAIN VIEW CONTAINER RelativeLayout
        RelativeLayout mainRelativeLayout = new RelativeLayout(this);
        mainRelativeLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        // WEBVIEW CONTAINER
        final WebView webView = new WebView(this);
        RelativeLayout.LayoutParams webViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        webViewParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        webViewParams.addRule(RelativeLayout.CENTER_VERTICAL);
        webView.setLayoutParams(webViewParams);


        // CLOSE BUTTON
        Button closeButton = new Button(this);
        RelativeLayout.LayoutParams closeButtonParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        closeButtonParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        closeButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        closeButton.setLayoutParams(closeButtonParams);
        closeButton.setText("X");
        closeButton.setTextColor(Color.BLACK);
        closeButton.setTextSize(14);
        closeButton.setId(666);
        // END CLOSE BUTTON

        //bundle to get URL
        Bundle extras = getIntent().getExtras();

        //load the content
        if (extras.containsKey("URL"))
        {
            String url = extras.getString("URL");
            webView.loadUrl(url);
        }


        // set on click listener to finish
        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v)
            {
                // call the close callback
                Utility.runOnWorkerThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        onDismiss();
                    }
                });

                // finish activity
                finish();
            }
        });

        // report touches on the webview as ad clicks

        webView.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // Only the initial press reports a click, so a tap or scroll reports once rather
                // than on every move event.
                if(event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    // call the clicked functions
                    Utility.runOnWorkerThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            onAdClicked();
                        }
                    });
                }
                // Returning false leaves the event unconsumed, so the WebView still scrolls and
                // follows links normally.
                return false;
            }

        });

        //ADD all views to main container
        mainRelativeLayout.addView(webView);
        // Added after the WebView so the button is drawn above it, since RelativeLayout draws
        // children in the order they were added.
        mainRelativeLayout.addView(closeButton);

        // set the content view
        this.setContentView(mainRelativeLayout);
    }

    /**
     * Implemented in native code; this class calls both only from worker threads.
     */
    static public native void onAdClicked();
    static public native void onDismiss();
}
