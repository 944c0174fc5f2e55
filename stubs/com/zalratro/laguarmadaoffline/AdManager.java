/*
 * Stand-in for the ad service, which is not rebuilt here: it shows no ad and leaves the banner
 * layout empty.
 */
package com.zalratro.laguarmadaoffline;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdManager {
    public static void showBanner(Activity activity, LinearLayout adLayout) {
    }

    public static void refresh() {
    }
}
