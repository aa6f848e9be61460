/*
 * Bridges a native text-entry field to an Android TextInputView. Each setter or command from the
 * native caller is wrapped in a Runnable and run through the activity's UI thread. Events raised
 * by the view come back through an events object and are passed on to native callbacks. The view
 * is built by a Runnable posted from the constructor, so it exists only once that Runnable has
 * run; getBounds and hasFocus read it directly and fall back when it is still null. The latest
 * text is cached in a field so getTextS answers without a UI-thread round trip.
 */
package com.ea.ironmonkey.textinputview;

import android.view.ViewGroup;

import com.ea.ironmonkey.GameActivity;

import java.nio.charset.Charset;

import proguard.annotation.Keep;

@Keep
public class TextInputViewUiBridge implements ITextInputView {
    private static final String TAG = "osiris-android-textinput";

    /**
     * Implemented in native code and invoked only from the object returned by getEventsBridge.
     */
    private native void OnTextChanged(byte[] text);
    private native void OnTextEditFinished();
    private native void OnTextFocusEvent();

    private final GameActivity activity;

    private TextInputView view;
    /**
     * Starts empty so getTextS does not return null before any text is set or typed.
     */
    private String text = "";

    @Keep
    public static final ITextInputView createInstance() {
        return new TextInputViewUiBridge(GameActivity.GetInstance());
    }

    TextInputViewUiBridge(final GameActivity activity) {
        this.activity = activity;
        // Creating and attaching the view touches the view hierarchy, so it is posted to the UI
        // thread; until it runs, view stays null.
        _runOnUiThread(new Runnable(){
            @Override
            public void run() {
                view = new TextInputView(activity, getEventsBridge());
                // The view is inserted as a sibling of the game's surface view, in the same parent
                // container.
                ViewGroup parent = (ViewGroup)activity.getSurfaceView().getParent();
                view.addViewToParent(parent);
            }
        });
    }

    protected final void _runOnUiThread(Runnable runnable) {
        // Activity.runOnUiThread runs the Runnable at once when called on the UI thread and
        // otherwise queues it, so calls made from one other thread execute in the order they were
        // made, after the view-creation Runnable.
        activity.runOnUiThread(runnable);
    }

    public void destroy() {
        _runOnUiThread(new Runnable() {
            @Override
            public void run() { view.removeViewFromParent(); }
        });
    }

    @Override
    public void enableAutoCapitalization(final boolean nValue) {
        _runOnUiThread(new Runnable() {
            @Override
            public void run() { view.enableAutoCapitalization(nValue); }
        });
    }

    @Override
    public void enableAutoCorrect(final boolean nValue) {
        _runOnUiThread(new Runnable() {
            @Override
            public void run() { view.enableAutoCorrect(nValue); }
        });
    }

    @Override
    public void focus() {
        _runOnUiThread(new Runnable() {
            @Override
            public void run() { view.focus(); }
        });
    }

    @Override
    public int[] getBounds() {
        // Read into a local once so the null check and the call use the same reference even if the
        // UI thread assigns the field meanwhile.
        TextInputView view = this.view;
        // Before the view exists the bounds are reported as four zeros.
        if (view != null)
            return view.getBounds();
        else
            return new int[] { 0, 0, 0, 0 };
    }

    // Forwards view events to the native side, caching the latest text.
    protected ITextInputViewEvents getEventsBridge() {
        return new ITextInputViewEvents() {
            @Override
            public void OnTextChanged(String text) {
                TextInputViewUiBridge.this.text = text;
                // The cached text is updated first, then sent to native code as UTF-8 bytes; for
                // example "é" becomes two bytes.
                TextInputViewUiBridge.this.OnTextChanged(text.getBytes(Charset.forName("UTF-8")));
            }

            @Override
            public void OnTextEditFinished() {
                TextInputViewUiBridge.this.OnTextEditFinished();
            }

            @Override
            public void OnTextFocusEvent() {
                TextInputViewUiBridge.this.OnTextFocusEvent();
            }
        };
    }

    @Override
    public String getTextS() {
        return text;
    }

    @Override
    public boolean hasFocus() {
        TextInputView view = this.view;
        // Reports false until the view has been created.
        return view != null && view.hasFocus();
    }

    @Override
    public void setBounds(final int left, final int top, final int width, final int height) {
        _runOnUiThread(new Runnable() {
            @Override
            public void run() { view.setBounds(left, top, width, height); }
        });
    }

    @Override
    public void setMaxLength(final int nLength) {
        _runOnUiThread(new Runnable() {
            @Override
            public void run() { view.setMaxLength(nLength); }
        });
    }

    @Override
    public void setPrompt(final String prompt) {
        _runOnUiThread(new Runnable() {
            @Override
            public void run() { view.setPrompt(prompt); }
        });
    }

    @Override
    public void setStyle(final int nStyle) {
        _runOnUiThread(new Runnable() {
            @Override
            public void run() { view.setStyle(nStyle); }
        });
    }

    @Override
    public void setTextColor(final int color) {
        _runOnUiThread(new Runnable() {
            @Override
            public void run() { view.setTextColor(color); }
        });
    }

    @Override
    public void setTextS(final String text) {
        // Cached on the calling thread before the UI update is posted, so getTextS returns the new
        // value immediately.
        this.text = text;

        _runOnUiThread(new Runnable() {
            @Override
            public void run() { view.setTextS(text); }
        });
    }

    @Override
    public void setTextSize(final float size) {
        _runOnUiThread(new Runnable() {
            @Override
            public void run() { view.setTextSize(size); }
        });
    }

    @Override
    public void setVisible(final boolean bVisible) {
        _runOnUiThread(new Runnable() {
            @Override
            public void run() { view.setVisible(bVisible); }
        });
    }

    @Override
    public void unfocus() {
        _runOnUiThread(new Runnable() {
            @Override
            public void run() { view.unfocus(); }
        });
    }
}
