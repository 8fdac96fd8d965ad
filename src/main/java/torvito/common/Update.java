package torvito.common;

import android.content.Context;

import torvito.util.Utils;

public class Update {

    /** Opens an app or store link outside the app. */
    public static void openLink(Context context, String url) {
        Utils.openUrl(context, url);
    }
}
