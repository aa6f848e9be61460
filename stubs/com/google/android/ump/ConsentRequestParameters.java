package com.google.android.ump;

/** Stand-in for Google's User Messaging Platform (UMP) consent SDK: the parameters of a consent info request. */
public class ConsentRequestParameters {
  private ConsentRequestParameters() {
  }

  public static class Builder {
    /** No consent form is ever shown here, so the under-age tag changes nothing. */
    public Builder setTagForUnderAgeOfConsent(boolean tagForUnderAgeOfConsent) {
      return this;
    }

    public ConsentRequestParameters build() {
      return new ConsentRequestParameters();
    }
  }
}
