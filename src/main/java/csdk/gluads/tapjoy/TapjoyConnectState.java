/*
 * Forwards connect-state changes to at most one listener. Setting a new listener replaces the old
 * one, and calls to set made while no listener is present are lost, not replayed.
 */
package csdk.gluads.tapjoy;

/**
 * Tells a listener, when one is set, each time Tapjoy starts or stops connecting.
 */
public class TapjoyConnectState {
    public interface Listener {
        void onConnectStateChange(boolean isConnecting);
    }

    private Listener mListener;

    /**
     * The listener runs while the lock is held, so it must not wait on another thread that calls
     * set or setListener.
     */
    public synchronized void set(boolean connecting) {
        if (mListener != null) {
            mListener.onConnectStateChange(connecting);
        }
    }

    public synchronized void setListener(Listener listener) {
        mListener = listener;
    }
}
