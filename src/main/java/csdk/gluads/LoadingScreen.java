/*
 * Wraps a cancelable dialog that shows a single ProgressBar spinner, built against the context
 * that the activity getter supplies through Common.call. initialize must run first; before that,
 * show and dismiss do nothing and isShowing is false. When the getter later returns a different
 * context, show rebuilds the dialog against it before showing.
 */
package csdk.gluads;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;

import csdk.gluads.util.Common;

import java.util.concurrent.Callable;

public class LoadingScreen {

    private CustomProgressBar mLoadingScreen;

    private Callable<Activity> mActivityGetter;

    private Context mCurrentContext;

    private boolean mInitialized = false;

    private class CustomProgressBar extends Dialog {

        CustomProgressBar(Context context) {
            super(context, R.style.CustomProgressBar);
        }
    }

    public void dismiss() {
        if (isShowing()) {
            mLoadingScreen.dismiss();
        }
    }

    public void initialize(@NonNull Callable<Activity> activityGetter) {
        mActivityGetter = activityGetter;
        Context context = Common.call(activityGetter);
        mCurrentContext = context;
        mLoadingScreen = new CustomProgressBar(context);
        // Back-press cancels the dialog; the cancel listener below adds no behaviour of its own.
        mLoadingScreen.setCancelable(true);
        mLoadingScreen.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });
        mLoadingScreen.addContentView(new ProgressBar(context),
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
        mInitialized = true;
    }

    public boolean isInitialized() {
        return mInitialized;
    }

    public boolean isShowing() {
        // Checks mInitialized first, so mLoadingScreen, which is null until initialize runs, is
        // never touched too early.
        return mInitialized && this.mLoadingScreen.isShowing();
    }

    public void show() {
        if (mInitialized && !isShowing()) {
            // The activity may have changed since the dialog was created
            Context context = Common.call(mActivityGetter);
            // Compares by reference. Any other instance rebuilds the dialog, so a dialog tied to
            // the previous activity is never shown.
            if (context != mCurrentContext) {
                initialize(mActivityGetter);
            }
            mLoadingScreen.show();
        }
    }

}
