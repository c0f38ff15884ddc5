package com.melrinor.lili;

import android.view.ViewGroup;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts LiLi under Robolectric, the app's Android host here, taps her a few times and prints what
 * the screen shows after each tap. Left out of `mvn test`; README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
  @Test public void run() throws Exception {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    // LiLi's TextView is the only child of the content frame.
    TextView screen = (TextView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    System.out.println("LiLi started:\n" + screen.getText());
    for (int tap = 1; tap <= 4; tap++) {
      // The real sleep lets the network thread's poll finish. Idling 20 s then runs any delayed
      // note that follows a broadcast.
      Thread.sleep(2000);
      ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
      screen.performClick();
      System.out.println("\n--- tap " + tap + ":\n" + screen.getText());
    }
  }
}
