/*
 * Drives MainActivity under Robolectric, with TestServer as the broadcast source. A fetched
 * message appears on the first tap and gives way to the notes after its lifetime. With online
 * false, no request is sent and disabled notes are reported.
 */
package com.melrinor.lili;

import static com.melrinor.lili.TestServer.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private TestServer server;

  @Before public void start() throws Exception { server = new TestServer(); }
  @After public void stop() { server.close(); }

  /**
   * The activity's content is its single TextView.
   */
  private static TextView screen(Activity a) { return (TextView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0); }

  @Test public void showsNotesAndTheOwnersBroadcastOnTaps() throws Exception {
    server.bodies.put("/primary", reply(message(ID, "")));
    Activity a = Robolectric.buildActivity(MainActivity.class).setup().get();
    TextView view = screen(a);
    // onCreate shows note 0 without waiting for the fetch.
    assertEquals(Notes.get(0), view.getText().toString());
    // Waits for the poll onCreate started; the tap's own poll is throttled and asks nothing.
    settle(BroadcastCenter.get(a));
    view.performClick();
    assertEquals("Owner\n\nHello from the owner", view.getText().toString());
    assertEquals(1, new JSONObject(a.getSharedPreferences("lili-owner-broadcasts", Context.MODE_PRIVATE).getString("receipts", "{}")).getJSONObject(ID).getLong("count"));
    // Running 18 s of looper time fires the postDelayed for the 18,000 ms lifetime, which shows
    // note 1.
    ShadowLooper.idleMainLooper(18, TimeUnit.SECONDS);
    assertEquals(Notes.get(1), view.getText().toString());
    // The message is claimed and its 60 s interval has not passed, so the tap shows note 2.
    view.performClick();
    assertEquals(Notes.get(2), view.getText().toString());
  }

  @Test public void offlineAsksNothingAndNotesOffSaySo() throws Exception {
    // Saved before the activity is built, so onCreate loads these settings.
    Config.save(RuntimeEnvironment.getApplication(), new JSONObject("{language:en,online:false,activities:{notes:false}}"));
    Activity a = Robolectric.buildActivity(MainActivity.class).setup().get();
    screen(a).performClick();
    settle(BroadcastCenter.get(a));
    assertEquals("LiLi's notes are off.", screen(a).getText().toString());
    // No request was made, because poll is skipped when online is false.
    assertEquals(0, server.requests.get());
  }
}
