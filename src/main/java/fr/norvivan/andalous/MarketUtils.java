package fr.norvivan.andalous;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

/**
 * Decides which store the device has and opens a store link in it. The stores are apps on the
 * device: this class only looks at the device and hands the link to whichever app takes it.
 */
public final class MarketUtils {
    private MarketUtils() {
    }

    /** Fire devices, whose store is the Amazon Appstore. */
    public static boolean isAmazonStore() {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /** The Amazon form of a Play sublink: {@code details?id=<pkg>} becomes {@code android?p=<pkg>}, else "". */
    public static String getAmazonItemName(String marketLink) {
        String prefix = "details?id=";
        if (marketLink == null || !marketLink.startsWith(prefix) || marketLink.length() == prefix.length()) {
            return "";
        }
        return "android?p=" + marketLink.substring(prefix.length());
    }

    /** No alternate store is configured. */
    public static boolean hasAlternateStore() {
        return false;
    }

    public static String getAlternateStoreUri(Context context, String marketLink) {
        return null;
    }

    /** Views {@code marketUri}; when no app takes it, views {@code fallbackWebUri} instead. */
    public static void openMarketLink(Context context, String marketUri, String fallbackWebUri) {
        try {
            context.startActivity(viewIntent(context, marketUri));
        } catch (ActivityNotFoundException e) {
            context.startActivity(viewIntent(context, fallbackWebUri));
        }
    }

    private static Intent viewIntent(Context context, String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }
}
