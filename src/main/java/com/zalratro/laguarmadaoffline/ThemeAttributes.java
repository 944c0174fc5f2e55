package com.zalratro.laguarmadaoffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and theme ids from the current theme's attributes.
 */
public class ThemeAttributes {
  public static int getAttrColor(Context context, int attr) {
    // 0 when the theme sets no colour for the attribute.
    return getColor(context, attr, 0);
  }

  /**
   * @return the resource id that the attribute points to, or 0 when it does not resolve
   */
  public static int resolveThemeId(Context context, int attr) {
    TypedValue value = new TypedValue();
    // true follows references, so an attribute pointing to another attribute yields the final
    // resource id.
    if (context.getTheme().resolveAttribute(attr, value, true)) {
      return value.resourceId;
    }
    return 0;
  }

  public static Context getThemedContext(Context context, int themeRes) {
    return new ContextThemeWrapper(context, themeRes);
  }

  public static int getPrimaryColor(Context themed) {
    return getAttrColor(themed, R.attr.colorPrimary);
  }

  /**
   * @return the theme's colour for controls that are not active, or the fallback
   */
  public static int getThemeColorOr(Context themed, int fallback) {
    return getColor(themed, android.R.attr.colorControlNormal, fallback);
  }

  private static int getColor(Context context, int attr, int fallback) {
    TypedArray array = context.obtainStyledAttributes(new int[] { attr });
    int color = array.getColor(0, fallback);
    // The TypedArray must not be read after recycle.
    array.recycle();
    return color;
  }
}
