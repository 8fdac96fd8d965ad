/*
 * Gives the display width in pixels, read through the app context.
 */
package torvito.util;

import torvito.core.App;

public class ScreenSizeUtil {

    public static int getScreenWidth() {
        return App.getContext().getResources().getDisplayMetrics().widthPixels;
    }
}
