/*
 * Opens a store page for the path held in the Market29628_sublink string resource. It tries three
 * targets in order: the amzn scheme when MarketUtils reports that store, another store app when
 * one is reported, and otherwise a market URI. Each target gets an app URI and a web fallback URI
 * passed to MarketUtils.openMarketLink.
 */
package fr.norvivan.andalous;

import android.content.Context;
import android.widget.Toast;

public class Market29628 {
    public void runIntent(Context context) {
        String market_link = context.getApplicationContext().getResources().getString(R.string.Market29628_sublink);

        if (MarketUtils.isAmazonStore()) {
            // amazon store app exists
            String itemName = MarketUtils.getAmazonItemName(market_link);
            // An empty item name shows a short toast instead of opening anything.
            if (itemName.length() > 0) {
                MarketUtils.openMarketLink(context, "amzn://apps/" + itemName, "http://www.amazon.com/gp/mas/dl/" + itemName);
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else if (MarketUtils.hasAlternateStore()) {
            // another store app exists
            String itemName = MarketUtils.getAlternateStoreUri(context, market_link);
            // A null or empty URI here does nothing, with no toast.
            if (itemName != null && !itemName.equals("")) {
                MarketUtils.openMarketLink(context, itemName, itemName);
            }
        } else {
            // fall back to the play store links
            String market_uri = "market://" + market_link;
            String web_uri;
            // Sublinks starting with details? or developer? go under the apps path over http, dev?
            // goes there over https, and anything else goes under the store root.
            if (market_link.startsWith("details?") || market_link.startsWith("developer?")) {
                web_uri = "http://play.google.com/store/apps/" + market_link;
            } else if (market_link.startsWith("dev?")) {
                web_uri = "https://play.google.com/store/apps/" + market_link;
            } else {
                web_uri = "http://play.google.com/store/" + market_link;
            }
            MarketUtils.openMarketLink(context, market_uri, web_uri);
        }
    }
}
