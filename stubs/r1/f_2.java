package r1;

import android.content.Context;

/**
 * Stand-in for Firebase's app, under the shortened names the app calls: r(context, options) sets up the default
 * app, l() answers it (null before), m() its name. Nothing is contacted, so the context and options go unused.
 */
public final class f_2
{
    private static f_2 defaultApp;

    public static synchronized f_2 r(Context context, n_2 options)
    {
        if (defaultApp == null)
            defaultApp = new f_2();
        return defaultApp;
    }

    public static synchronized f_2 l()
    {
        return defaultApp;
    }

    public String m()
    {
        return "[DEFAULT]";
    }
}
