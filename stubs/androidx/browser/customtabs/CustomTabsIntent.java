package androidx.browser.customtabs;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Stand-in for AndroidX Browser's CustomTabsIntent (an AAR that Maven Central does not serve): a VIEW intent
 * carrying the tab's options, pinned to the session's browser, launched for a URL.
 */
public final class CustomTabsIntent
{
    public static final int SHARE_STATE_OFF = 2;

    /**
     * These extra keys differ from the library's, and no session extra is added, so browsers may
     * not treat the intent as a Custom Tab.
     */
    static final String EXTRA_ENABLE_URLBAR_HIDING = "customtabs.urlbar_hiding";
    static final String EXTRA_SHARE_STATE = "customtabs.share_state";

    public final Intent intent;

    CustomTabsIntent(Intent intent)
    {
        this.intent = intent;
    }

    public void launchUrl(Context context, Uri url)
    {
        intent.setData(url);
        context.startActivity(intent);
    }

    public static final class Builder
    {
        private final Intent mIntent = new Intent(Intent.ACTION_VIEW);

        public Builder(CustomTabsSession session)
        {
            if (session != null && session.getComponentName() != null)
                mIntent.setPackage(session.getComponentName().getPackageName());
        }

        public Builder setUrlBarHidingEnabled(boolean enabled)
        {
            mIntent.putExtra(EXTRA_ENABLE_URLBAR_HIDING, enabled);
            return this;
        }

        public Builder setShareState(int shareState)
        {
            mIntent.putExtra(EXTRA_SHARE_STATE, shareState);
            return this;
        }

        public CustomTabsIntent build()
        {
            return new CustomTabsIntent(mIntent);
        }
    }
}
