package com.google.android.ump;

import android.app.Activity;
import android.content.Context;

/**
 * Stand-in for Google's User Messaging Platform (UMP) consent SDK. One consent state per process: UNKNOWN until
 * an update was requested, NOT_REQUIRED after. No form is ever required, so the forms are dismissed at once,
 * without error; listeners are called on the caller's thread.
 */
public class UserMessagingPlatform {
  private static final ConsentInformation INFORMATION = new ConsentInformation() {
    private int status = ConsentStatus.UNKNOWN;

    @Override
    public synchronized void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                                      OnConsentInfoUpdateSuccessListener onSuccess,
                                                      OnConsentInfoUpdateFailureListener onFailure) {
      status = ConsentStatus.NOT_REQUIRED;
      onSuccess.onConsentInfoUpdateSuccess();
    }

    @Override
    public synchronized int getConsentStatus() {
      return status;
    }

    @Override
    public synchronized PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus() {
      return status == ConsentStatus.UNKNOWN ? PrivacyOptionsRequirementStatus.UNKNOWN
          : PrivacyOptionsRequirementStatus.NOT_REQUIRED;
    }
  };

  private UserMessagingPlatform() {
  }

  public static ConsentInformation getConsentInformation(Context context) {
    return INFORMATION;
  }

  public static void loadAndShowConsentFormIfRequired(Activity activity,
                                                      ConsentForm.OnConsentFormDismissedListener listener) {
    listener.onConsentFormDismissed(null);
  }

  public static void showPrivacyOptionsForm(Activity activity,
                                            ConsentForm.OnConsentFormDismissedListener listener) {
    listener.onConsentFormDismissed(null);
  }
}
