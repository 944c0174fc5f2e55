package com.zalratro.laguarmadaoffline;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): runs the app in its host, Robolectric, launching a screen as
 * the launcher does (-Dscreen=Audio531306; Audio527826 by default), prints what the screen shows
 * and saves a picture of it as target/<screen>.png. Not a *Test, so `mvn test` leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostServices.class, HostDialogs.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
  @Test
  public void start() throws Exception {
    // -Dscreen picks the screen to launch; without it Audio527826 is used.
    String screen = System.getProperty("screen", "Audio527826");
    ScreenHost host = new ScreenHost(screen);
    try {
      host.launch();
      System.out.print(host.describe());
      System.out.println("  picture: " + host.draw(screen).getAbsolutePath());
    } finally {
      // In finally so the host is released even when launching, describing or drawing fails.
      host.close();
    }
  }
}
