package r1;

/**
 * Stand-in for Firebase's app options, under the shortened names the app calls: the ids of the Firebase project,
 * made by the builder b_2 (c app id, b API key, d database URL, g storage bucket, e GCM sender id, f project id,
 * a() builds).
 */
public final class n_2
{
    public final String appId;
    public final String apiKey;
    public final String databaseUrl;
    public final String storageBucket;
    public final String gcmSenderId;
    public final String projectId;

    n_2(b_2 builder)
    {
        appId = builder.appId;
        apiKey = builder.apiKey;
        databaseUrl = builder.databaseUrl;
        storageBucket = builder.storageBucket;
        gcmSenderId = builder.gcmSenderId;
        projectId = builder.projectId;
    }

    public static final class b_2
    {
        private String appId;
        private String apiKey;
        private String databaseUrl;
        private String storageBucket;
        private String gcmSenderId;
        private String projectId;

        public b_2 c(String value)
        {
            appId = value;
            return this;
        }

        public b_2 b(String value)
        {
            apiKey = value;
            return this;
        }

        public b_2 d(String value)
        {
            databaseUrl = value;
            return this;
        }

        public b_2 g(String value)
        {
            storageBucket = value;
            return this;
        }

        public b_2 e(String value)
        {
            gcmSenderId = value;
            return this;
        }

        public b_2 f(String value)
        {
            projectId = value;
            return this;
        }

        public n_2 a()
        {
            return new n_2(this);
        }
    }
}
