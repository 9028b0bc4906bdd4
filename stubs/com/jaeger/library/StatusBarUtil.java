/*
 * Stand-in for StatusBarUtil.setColor: colours the window's status bar, darkened by alpha (0..255).
 */
package com.jaeger.library;

import android.app.Activity;
import android.graphics.Color;
import android.view.Window;
import android.view.WindowManager;

public class StatusBarUtil {

    public static void setColor(Activity activity, int color, int alpha) {
        float keep = 1 - alpha / 255f;
        int shaded = Color.rgb((int) (Color.red(color) * keep + 0.5), (int) (Color.green(color) * keep + 0.5),
                (int) (Color.blue(color) * keep + 0.5));
        Window window = activity.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // Unlike the library, no API 19 path.
        window.setStatusBarColor(shaded);
    }
}
