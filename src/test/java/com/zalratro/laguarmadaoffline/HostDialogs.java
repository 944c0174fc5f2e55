package com.zalratro.laguarmadaoffline;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Android's own managed dialogs (showDialog, dismissDialog, removeDialog) for the screens: a
 * removed dialog is dismissed, and a showing one is saved with the activity and shown again when
 * it is recreated. Robolectric's ShadowActivity keeps a list of its own instead, which neither.
 */
@Implements(Activity.class)
public class HostDialogs extends ShadowActivity {
  /**
   * The activity this shadow stands for; the reflector calls run its real methods.
   */
  @RealObject
  private Activity activity;

  @ForType(Activity.class)
  interface Android {
    @Direct
    boolean showDialog(int id, Bundle args);

    @Direct
    void dismissDialog(int id);

    @Direct
    void removeDialog(int id);
  }

  @Implementation
  @Override
  protected boolean showDialog(int id, Bundle args) {
    return reflector(Android.class, activity).showDialog(id, args);
  }

  @Implementation
  @Override
  protected void dismissDialog(int id) {
    reflector(Android.class, activity).dismissDialog(id);
  }

  @Implementation
  @Override
  protected void removeDialog(int id) {
    reflector(Android.class, activity).removeDialog(id);
  }
}
