package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.ump.ConsentInformation.ConsentStatus;
import com.google.android.ump.ConsentInformation.PrivacyOptionsRequirementStatus;

/**
 * Stand-in for Google's User Messaging Platform (UMP) consent SDK, with no consent service: the consent status is kept
 * in the app's private preferences. UNKNOWN until an update was requested; an update from a finishing activity fails;
 * an update tagged under the age of consent makes consent NOT_REQUIRED (no form is shown to a child); any other update
 * makes it REQUIRED unless it was OBTAINED. The consent form, when required, is taken as shown and accepted (OBTAINED);
 * the privacy options are required once consent was obtained, and their form fails when they are not. Listeners are
 * called on the caller's thread.
 */
public class UserMessagingPlatform {
  private static final String STATUS = "consentStatus";

  private UserMessagingPlatform() {
  }

  private static SharedPreferences state(Context context) {
    return context.getSharedPreferences("ump", Context.MODE_PRIVATE);
  }

  public static ConsentInformation getConsentInformation(final Context context) {
    return new ConsentInformation() {
      @Override
      public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                           OnConsentInfoUpdateSuccessListener onSuccess,
                                           OnConsentInfoUpdateFailureListener onFailure) {
        if (activity.isFinishing()) {
          onFailure.onConsentInfoUpdateFailure(new FormError(1, "activity is finishing"));
          return;
        }
        int status = params.isTagForUnderAgeOfConsent() ? ConsentStatus.NOT_REQUIRED
            : getConsentStatus() == ConsentStatus.OBTAINED ? ConsentStatus.OBTAINED : ConsentStatus.REQUIRED;
        state(context).edit().putInt(STATUS, status).apply();
        onSuccess.onConsentInfoUpdateSuccess();
      }

      @Override
      public int getConsentStatus() {
        return state(context).getInt(STATUS, ConsentStatus.UNKNOWN);
      }

      @Override
      public PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus() {
        int status = getConsentStatus();
        return status == ConsentStatus.UNKNOWN ? PrivacyOptionsRequirementStatus.UNKNOWN
            : status == ConsentStatus.OBTAINED ? PrivacyOptionsRequirementStatus.REQUIRED
            : PrivacyOptionsRequirementStatus.NOT_REQUIRED;
      }
    };
  }

  public static void loadAndShowConsentFormIfRequired(Activity activity,
                                                      ConsentForm.OnConsentFormDismissedListener listener) {
    if (getConsentInformation(activity).getConsentStatus() == ConsentStatus.REQUIRED) {
      state(activity).edit().putInt(STATUS, ConsentStatus.OBTAINED).apply();
    }
    listener.onConsentFormDismissed(null);
  }

  public static void showPrivacyOptionsForm(Activity activity,
                                            ConsentForm.OnConsentFormDismissedListener listener) {
    if (getConsentInformation(activity).getPrivacyOptionsRequirementStatus()
        != PrivacyOptionsRequirementStatus.REQUIRED) {
      listener.onConsentFormDismissed(new FormError(2, "privacy options are not required"));
      return;
    }
    listener.onConsentFormDismissed(null);
  }
}
