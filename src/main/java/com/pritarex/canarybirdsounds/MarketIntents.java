package com.pritarex.canarybirdsounds;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Store links for the Market entries. This is a Google Play build: neither the Amazon nor another
 * store is chosen, so links open market:// URIs, or the web store where no app answers.
 */
public final class MarketIntents
{
    public static boolean isAmazon()
    {
        return false;
    }

    public static boolean isOtherStore()
    {
        return false;
    }

    /**
     * The package of a "details?id=PACKAGE" sublink, or "" for any other sublink.
     */
    public static String getAmazonAppId(String subLink)
    {
        return subLink.startsWith("details?id=") ? subLink.substring("details?id=".length()) : "";
    }

    /**
     * No other store is configured in this build, so there is no link.
     */
    public static String getOtherStoreLink(Context context, String subLink)
    {
        return null;
    }

    /**
     * Opens uri; where no app handles it, opens webUrl, and where neither opens shows a toast.
     */
    public static void openLink(Context context, String uri, String webUrl)
    {
        if (!startView(context, uri) && !startView(context, webUrl))
        {
            Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
        }
    }

    private static boolean startView(Context context, String uri)
    {
        try
        {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        }
        catch (ActivityNotFoundException e)
        {
            return false;
        }
    }
}
