package com.google.firebase;

/**
 * Stand-in for Firebase's app options: made by their Builder from the ids of the Firebase project. Nothing is
 * contacted, so nothing reads the ids.
 */
public final class FirebaseOptions
{
    public static final class Builder
    {
        public Builder setApplicationId(String value)
        {
            return this;
        }

        public Builder setApiKey(String value)
        {
            return this;
        }

        public Builder setDatabaseUrl(String value)
        {
            return this;
        }

        public Builder setStorageBucket(String value)
        {
            return this;
        }

        public Builder setGcmSenderId(String value)
        {
            return this;
        }

        public Builder setProjectId(String value)
        {
            return this;
        }

        /**
         * Builds even with no application id set; Firebase's build fails when none was given.
         */
        public FirebaseOptions build()
        {
            return new FirebaseOptions();
        }
    }
}
