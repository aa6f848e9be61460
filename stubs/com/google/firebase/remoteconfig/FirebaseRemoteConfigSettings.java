package com.google.firebase.remoteconfig;

/**
 * Stand-in for Firebase Remote Config's settings: built with Builder, whose setMinimumFetchIntervalInSeconds takes
 * the minimum fetch interval and build() builds. There is no server to fetch from, so nothing reads it.
 */
public class FirebaseRemoteConfigSettings
{
    public static class Builder
    {
        public Builder setMinimumFetchIntervalInSeconds(long seconds)
        {
            // Ignores the value, even a negative one, which the library rejects.
            return this;
        }

        public FirebaseRemoteConfigSettings build()
        {
            return new FirebaseRemoteConfigSettings();
        }
    }
}
