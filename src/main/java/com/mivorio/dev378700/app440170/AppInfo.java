package com.mivorio.dev378700.app440170;

import android.content.Context;

/**
 * The app's name, for texts such as the share text when nothing is playing.
 */
final class AppInfo {

    private AppInfo() {
    }

    /**
     * The string resource id of the app's label.
     */
    static int getAppId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    static String getAppName(Context context, int appNameId) {
        return context.getString(appNameId);
    }
}
