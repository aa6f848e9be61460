package csdk.gluads.jsevaluator;

import android.content.Context;

import csdk.gluads.jsevaluator.interfaces.JsCallback;
import csdk.gluads.util.Common;

/**
 * Runs a function of a script and hands back its result. No JavaScript engine is in the build yet:
 * every call answers onError on the main thread, which the suppression rules take as "let through".
 */
public class JsEvaluator {
    public JsEvaluator(Context context) {
    }

    public void callFunction(String jsCode, final JsCallback callback, final String name, Object... args) {
        Common.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                callback.onError("No JavaScript engine to run " + name + ".");
            }
        });
    }

    public void destroy() {
    }
}
