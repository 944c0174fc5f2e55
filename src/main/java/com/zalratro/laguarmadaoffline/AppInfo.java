package com.zalratro.laguarmadaoffline;

import android.content.Context;

/**
 * The app's own label, shown when no track title is known.
 */
public class AppInfo {
  /**
   * @return the string resource id of the app's label
   */
  public static int getLabelId(Context context) {
    // labelRes is 0 when the manifest gives the label as a plain string rather than a resource.
    return context.getApplicationInfo().labelRes;
  }

  public static String getAppName(Context context, int labelId) {
    return context.getString(labelId);
  }
}
