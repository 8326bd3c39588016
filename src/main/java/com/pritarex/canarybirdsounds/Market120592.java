/*
 * Opens a store page for the Market120592_sublink string resource. The branch order is Amazon,
 * another store, then Google Play, and each branch builds its links from the one sublink.
 */
package com.pritarex.canarybirdsounds;

import android.content.Context;
import android.widget.Toast;

/**
 * The Class Market120592.
 * 
 */
public class Market120592 {

    /**
     * Run intent.
     * 
     * @param _activity
     *            the _activity
     */
    public void runIntent(final Context _activity) {
        String subLink = _activity.getApplicationContext().getResources().getString(R.string.Market120592_sublink);
        if (MarketIntents.isAmazon()) {
            String appId = MarketIntents.getAmazonAppId(subLink);
            // When the Amazon app id is empty, the user sees a short toast instead of a store
            // page.
            if (appId.length() > 0) {
                MarketIntents.openLink(_activity, "amzn://apps/" + appId,
                        "http://www.amazon.com/gp/mas/dl/" + appId);
            } else {
                Toast.makeText(_activity, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT)
                        .show();
            }
        } else if (MarketIntents.isOtherStore()) {
            String storeLink = MarketIntents.getOtherStoreLink(_activity, subLink);
            // Nothing happens and no toast appears when the store link is null or empty.
            if (storeLink != null && !storeLink.equals("")) {
                MarketIntents.openLink(_activity, storeLink, storeLink);
            }
        } else {
            MarketIntents.openLink(_activity, "market://" + subLink,
                    !subLink.startsWith("details?") && !subLink.startsWith("developer?") ?
                            "http://play.google.com/store/" + subLink : "http://play.google.com/store/apps/" + subLink);
        }
    }
}
