/*
 * Evaluates a script and then a call to one of its functions, synchronously on the caller's
 * thread. It then posts either the text result or the Rhino error message to the UI thread through
 * JsCallback. destroy only sets a flag that drops callbacks not yet delivered; callFunction still
 * evaluates scripts after it.
 */
package csdk.gluads.jsevaluator;

import android.content.Context;

import csdk.gluads.jsevaluator.interfaces.JsCallback;
import csdk.gluads.util.Common;

import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;

/**
 * Runs a function of a script and hands back its result as text, on the main thread. Android's
 * WebView runs no script here, so the script is evaluated by Rhino, interpreted, in a fresh scope
 * per call.
 */
public class JsEvaluator {
    /**
     * Volatile because destroy and the posted runnables that read this flag may run on different
     * threads.
     */
    private volatile boolean mDestroyed;

    public JsEvaluator(Context context) {
    }

    public void callFunction(String jsCode, final JsCallback callback, final String name, Object... args) {
        String result = null;
        String error = null;
        // enter binds a Rhino context to the current thread; the exit in finally releases it even
        // when evaluation throws.
        org.mozilla.javascript.Context cx = org.mozilla.javascript.Context.enter();
        try {
            // Level -1 selects interpreted mode, so Rhino generates no JVM bytecode, which the
            // Android runtime could not load.
            cx.setOptimizationLevel(-1);
            // A fresh scope per call means globals defined by one call never carry over into the
            // next.
            Scriptable scope = cx.initStandardObjects();
            cx.evaluateString(scope, jsCode, "script", 1, null);
            // The call is built as text by JsFunctionCallFormatter and evaluated in the same
            // scope, so it sees the functions the script defined.
            Object value = cx.evaluateString(scope, JsFunctionCallFormatter.toString(name, args), name, 1, null);
            // Converts any JS value to its JS string form; for example, the number 3 becomes "3".
            result = org.mozilla.javascript.Context.toString(value);
        } catch (RhinoException e) {
            error = e.getMessage();
        } finally {
            org.mozilla.javascript.Context.exit();
        }
        final String value = result;
        final String message = error;
        Common.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                // Checked on the UI thread at delivery time, so a destroy that comes after the
                // script ran but before delivery still suppresses the callback.
                if (mDestroyed) {
                    return;
                }
                if (message == null) {
                    callback.onResult(value);
                } else {
                    callback.onError(message);
                }
            }
        });
    }

    public void destroy() {
        mDestroyed = true;
    }
}
