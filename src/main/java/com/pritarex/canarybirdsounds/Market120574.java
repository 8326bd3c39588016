/*
 * Opens the store page named by a sublink string resource, choosing the link format by the store
 * the build targets: Amazon, another store, or Google Play. Each branch gives
 * MarketIntents.openLink an app link and a web fallback.
 */
package com.pritarex.canarybirdsounds;

import android.content.Context;
import android.widget.Toast;

public class Market120574 {
    public void runIntent(Context context) {
        String sPackage = context.getApplicationContext().getResources().getString(R.string.Market120574_sublink);
        if (MarketIntents.isAmazon()) { // Amazon Appstore build
            String amazonItem = MarketIntents.getAmazonAppId(sPackage);
            // An empty Amazon id opens nothing and shows a toast instead.
            if (amazonItem.length() > 0) {
                MarketIntents.openLink(
                        context, "amzn://apps/" + amazonItem, "http://www.amazon.com/gp/mas/dl/" + amazonItem);
            } else {
                Toast.makeText(
                        context,
                        R.string.unable_to_open_market_link,
                        Toast.LENGTH_SHORT)
                        .show();
            }
        } else if (MarketIntents.isOtherStore()) {
            String marketSourceLink = MarketIntents.getOtherStoreLink(context, sPackage);
            // A null or empty link from the other store is skipped without any message.
            if (marketSourceLink != null && !marketSourceLink.equals("")) {
                MarketIntents.openLink(context, marketSourceLink, marketSourceLink);
            }
        } else { // open Google Play, falling back to the web store
            boolean alternateFormat = sPackage.startsWith("details?") || sPackage.startsWith("developer?");
            MarketIntents.openLink(
                    context,
                    "market://" + sPackage,
                    alternateFormat
                            ? "http://play.google.com/store/apps/" + sPackage
                            : "http://play.google.com/store/" + sPackage);
        }
    }
}
