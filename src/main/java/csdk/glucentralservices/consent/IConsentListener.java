/*
 * Implementations receive the consent page's progress events and its end result through these two
 * methods.
 */
package csdk.glucentralservices.consent;

public interface IConsentListener {
  /** An event the consent page reported while open. */
  void onConsentEventReceived(String event);

  /** The final status of the consent page, or the error that ended it. */
  void onConsentStatusReceived(String json, Throwable error);
}
