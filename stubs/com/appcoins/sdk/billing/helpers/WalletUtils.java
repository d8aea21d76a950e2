// Stand-in for the AppCoins billing SDK (not served here): keeps the context, does nothing else.
package com.appcoins.sdk.billing.helpers;

import android.content.Context;

public final class WalletUtils {
    private static Context context;

    public static void setContext(Context context) {
        WalletUtils.context = context;
    }
}
