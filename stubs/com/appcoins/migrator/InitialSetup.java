// Stand-in for the AppCoins migrator SDK (not served here): keeps the context, does nothing else.
package com.appcoins.migrator;

import android.app.Application;
import android.content.Context;

public final class InitialSetup {
    private static Context context;

    public static void startPOA(Application application, Context context) {
        InitialSetup.context = context;
    }
}
