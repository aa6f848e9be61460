package com.google.android.ump;

import android.app.Activity;

/**
 * Stand-in for Google's User Messaging Platform (UMP) consent SDK: the app's consent state (see
 * UserMessagingPlatform for how it changes).
 */
public interface ConsentInformation {
  final class ConsentStatus {
    public static final int UNKNOWN = 0;
    public static final int NOT_REQUIRED = 1;
    public static final int REQUIRED = 2;
    public static final int OBTAINED = 3;

    private ConsentStatus() {
    }
  }

  enum PrivacyOptionsRequirementStatus {
    UNKNOWN, NOT_REQUIRED, REQUIRED
  }

  interface OnConsentInfoUpdateSuccessListener {
    void onConsentInfoUpdateSuccess();
  }

  interface OnConsentInfoUpdateFailureListener {
    void onConsentInfoUpdateFailure(FormError error);
  }

  /**
   * Lacks UMP's canRequestAds, isConsentFormAvailable and reset; only these three calls are
   * declared.
   */
  void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                OnConsentInfoUpdateSuccessListener onSuccess,
                                OnConsentInfoUpdateFailureListener onFailure);

  int getConsentStatus();

  PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus();
}
