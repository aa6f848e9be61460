package r1;

/**
 * Stand-in for Firebase's app options, under the shortened names the app calls: made by the builder b_2 from the ids
 * of the Firebase project (c app id, b API key, d database URL, g storage bucket, e GCM sender id, f project id,
 * a() builds). Nothing is contacted, so nothing reads the ids.
 */
public final class n_2
{
    public static final class b_2
    {
        public b_2 c(String value)
        {
            return this;
        }

        public b_2 b(String value)
        {
            return this;
        }

        public b_2 d(String value)
        {
            return this;
        }

        public b_2 g(String value)
        {
            return this;
        }

        public b_2 e(String value)
        {
            return this;
        }

        public b_2 f(String value)
        {
            return this;
        }

        public n_2 a()
        {
            return new n_2();
        }
    }
}
