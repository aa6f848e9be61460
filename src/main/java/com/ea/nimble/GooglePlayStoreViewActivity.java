/*
 * Opens the store listing for a product id, trying the store app first and falling back to the
 * store's web page when the app cannot handle the intent or any other exception occurs.
 */
package com.ea.nimble;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class GooglePlayStoreViewActivity extends NimbleActivity
{
    public static boolean showProduct(String productId)
    {
        boolean didLoad = false;
        if (!productId.isEmpty())
        {
            Activity activity = ApplicationEnvironment.getCurrentActivity();

            Intent intent = new Intent(Intent.ACTION_VIEW);

            try
            {
                String url = "market://details?id=" +  productId;
                intent.setData(Uri.parse(url));
                activity.startActivity(intent);
            }
            // check for Store Not Installed
            catch (ActivityNotFoundException anf)
            {
                Log.Helper.LOGW(GooglePlayStoreViewActivity.class, "Error Loading Google Play Store View, not installed : \n" + anf.getMessage());
                // The same ACTION_VIEW intent is reused with only its data replaced, so the
                // fallback needs no new intent.
                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + productId));
                activity.startActivity(intent);
            }
            // check for all other errors
            catch (Exception e)
            {
                Log.Helper.LOGE(GooglePlayStoreViewActivity.class, "Exception Loading Google Play Store View : \n" + e.getMessage());
                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + productId));
                activity.startActivity(intent);
            }

            // True for any non-empty id, once the store or its web page was started.
            didLoad = true;
        }

        return didLoad;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int titleConfig = NimbleApplicationConfiguration.getConfigValueAsInt("NimbleArubaGooglePlayStoreActivityTitle");

        // A config value of 0 means no title resource was configured, so the default title stays.
        if (titleConfig != 0)
            setTitle(titleConfig);
    }
}
