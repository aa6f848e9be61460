/*
 * A single shared no-op listener for places that need a listener but want no reaction; the private
 * constructor keeps INSTANCE the only one.
 */
package csdk.glucentralservices.consent;

/** Listener that ignores everything. */
public final class NullConsentListener implements IConsentListener {
  public static final NullConsentListener INSTANCE = new NullConsentListener();

  private NullConsentListener() {
  }

  @Override
  public void onConsentEventReceived(String event) {
  }

  @Override
  public void onConsentStatusReceived(String json, Throwable error) {
  }
}
