/*
 * Stand-in for the support library's shrunk MenuItemCompat-like class "g" (no package has this
 * name): b(item) shows a spinner as the refresh item's action view, a(item) takes it away.
 */
package android.support.v4.view;

import android.app.ActivityThread;
import android.view.MenuItem;
import android.widget.ProgressBar;

public class g {
    public static MenuItem a(MenuItem item) {
        return item.setActionView(null);
    }

    public static MenuItem b(MenuItem item) {
        return item.setActionView(new ProgressBar(ActivityThread.currentApplication()));
    }
}
