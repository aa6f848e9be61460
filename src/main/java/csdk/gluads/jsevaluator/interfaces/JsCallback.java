/*
 * Receives the outcome of one JsEvaluator call: at most one of these two methods, on the UI
 * thread.
 */
package csdk.gluads.jsevaluator.interfaces;

public interface JsCallback {
    void onResult(String value);

    void onError(String errorMessage);
}
