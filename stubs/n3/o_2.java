package n3;

/**
 * Stand-in for Firebase Remote Config's settings, under the shortened names the app calls: built with b_2, whose
 * e(seconds) sets the minimum fetch interval and c() builds.
 */
public class o_2
{
    private final long minimumFetchInterval;

    o_2(long minimumFetchInterval)
    {
        this.minimumFetchInterval = minimumFetchInterval;
    }

    public static class b_2
    {
        private long minimumFetchInterval = 12 * 60 * 60;

        public b_2 e(long seconds)
        {
            minimumFetchInterval = seconds;
            return this;
        }

        public o_2 c()
        {
            return new o_2(minimumFetchInterval);
        }
    }
}
