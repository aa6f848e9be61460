package n3;

/**
 * Stand-in for Firebase Remote Config's settings, under the shortened names the app calls: built with b_2, whose
 * e(seconds) takes the minimum fetch interval and c() builds. There is no server to fetch from, so nothing reads it.
 */
public class o_2
{
    public static class b_2
    {
        public b_2 e(long seconds)
        {
            return this;
        }

        public o_2 c()
        {
            return new o_2();
        }
    }
}
