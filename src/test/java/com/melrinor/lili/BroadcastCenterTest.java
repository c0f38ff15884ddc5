/*
 * Tests BroadcastCenter against TestServer and the "lili-owner-broadcasts" preferences:
 * primary-then-mirror fetching with a two-minute throttle, message validation, claim receipts with
 * interval and repeat limit, the shown lifetime, pruning past 64 receipts, and shutting off on a
 * bad stored receipt. Time moves only through Robolectric's shadow clock, so these thresholds are
 * hit to the millisecond.
 */
package com.melrinor.lili;

import static com.melrinor.lili.TestServer.*;
import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class BroadcastCenterTest {
  private final Context context = RuntimeEnvironment.getApplication();
  private final SharedPreferences prefs = context.getSharedPreferences("lili-owner-broadcasts", Context.MODE_PRIVATE);
  private TestServer server;

  @Before public void start() throws Exception { server = new TestServer(); }
  @After public void stop() { server.close(); }

  /**
   * Polls and waits for the network thread, so the returned center already holds the message.
   */
  private BroadcastCenter fetch(String message) throws Exception {
    server.bodies.put("/primary", reply(message));
    BroadcastCenter center = BroadcastCenter.get(context);
    center.poll(); settle(center);
    return center;
  }

  private static void advance(long ms) { ShadowSystemClock.advanceBy(Duration.ofMillis(ms)); }

  @Test public void pollFallsThroughToMirrorAsksEveryTwoMinutesAndNullClears() throws Exception {
    // Only the mirror has a body; the primary answers 503, so one poll makes two requests.
    server.bodies.put("/mirror", reply(message(ID, "")));
    BroadcastCenter center = BroadcastCenter.get(context);
    center.poll(); settle(center);
    assertEquals(ID, center.peek().getString("id"));
    assertEquals(2, server.requests.get());
    // A poll within two minutes sends nothing.
    center.poll(); settle(center);
    assertEquals(2, server.requests.get());
    advance(120_000);
    // After 120,000 ms the primary offers a message whose platforms omit android. The test expects
    // both bases to be asked again, for 4 requests, and the mirror's null to clear the held
    // message.
    server.bodies.put("/primary", reply(message(ID, ",\"platforms\":[\"windows\"]")));
    server.bodies.put("/mirror", reply("null"));
    center.poll(); settle(center);
    assertEquals(4, server.requests.get());
    assertNull(center.peek());
  }

  @Test public void validRejectsEachRuleBroken() throws Exception {
    // Baseline that passes: repeatLimit 3, and expiresAt 1 ms after NOW.
    JSONObject ok = new JSONObject(message(ID, ",\"repeatLimit\":3,\"expiresAt\":" + (NOW + 1)));
    assertTrue(BroadcastCenter.valid(ok, NOW));
    assertTrue(BroadcastCenter.valid(null, NOW));
    // Each pair breaks one rule: an upper-case id, an id with its dashes replaced, revision 0, an
    // empty or 81-character title, an empty or 501-character text, an interval of 59 or 604,801
    // seconds, repeatLimit 0, expiresAt equal to NOW, platforms lacking android, or platforms
    // naming ios.
    Object[][] broken = {{"id", ID.toUpperCase()}, {"id", ID.replace("-", "0")}, {"revision", 0}, {"title", ""}, {"title", "x".repeat(81)},
      {"text", ""}, {"text", "x".repeat(501)}, {"intervalSeconds", 59}, {"intervalSeconds", 604801}, {"repeatLimit", 0},
      {"expiresAt", NOW}, {"platforms", new org.json.JSONArray("[\"windows\"]")}, {"platforms", new org.json.JSONArray("[\"android\",\"ios\"]")}};
    // Each case puts its value on a fresh copy of ok, so the breaks never add up.
    for (Object[] b : broken) assertFalse(b[0] + "=" + b[1], BroadcastCenter.valid(new JSONObject(ok.toString()).put((String) b[0], b[1]), NOW));
  }

  @Test public void claimedMessageReturnsAfterIntervalUpToRepeatLimit() throws Exception {
    BroadcastCenter center = fetch(message(ID, ",\"repeatLimit\":2"));
    assertEquals(ID, center.claim(ID).getString("id"));
    assertEquals(1, new JSONObject(prefs.getString("receipts", "{}")).getJSONObject(ID).getLong("count"));
    // A new instance must read the stored receipt, as after a restart.
    reset();
    center = fetch(message(ID, ",\"repeatLimit\":2"));
    // With intervalSeconds 60, 59,999 ms after the claim the message is hidden and unclaimable,
    // and at 60,000 ms it is claimable again. The second claim reaches repeatLimit 2, so it stays
    // hidden after the next interval.
    advance(59_999);
    assertNull(center.peek());
    assertNull(center.claim(ID));
    advance(1);
    assertNotNull(center.claim(ID));
    advance(60_000);
    assertNull(center.peek());
  }

  @Test public void lifetimeIsCappedCutToExpiryAndLapsesFiveMinutesAfterFetch() throws Exception {
    BroadcastCenter center = fetch(message(ID, ""));
    // With no expiresAt, lifetime is the 18,000 ms cap.
    assertEquals(18000, center.peek().getLong("lifetimeMs"));
    advance(300_000);
    assertNotNull(center.peek());
    advance(1);
    assertNull(center.peek());
    // serverTime is NOW, so 4,000 ms later 6,000 ms remain before expiresAt, and lifetime shrinks
    // to that.
    center = fetch(message(ID, ",\"expiresAt\":" + (NOW + 10_000)));
    advance(4_000);
    assertEquals(6_000, center.peek().getLong("lifetimeMs"));
    advance(6_000);
    assertNull(center.peek());
  }

  @Test public void pastSixtyFourReceiptsTheOldestOtherIsDropped() throws Exception {
    JSONObject stored = new JSONObject();
    // Entry i has last set to NOW+100,000-i, so 00000063 is the oldest.
    for (int i = 0; i < 64; i++) stored.put(String.format("%08d-0000-0000-0000-000000000000", i), new JSONObject().put("count", 1).put("last", NOW + 100_000 - i));
    prefs.edit().putString("receipts", stored.toString()).commit();
    // Claiming ID makes 65 receipts, and the oldest other receipt is dropped to get back to 64.
    assertNotNull(fetch(message(ID, "")).claim(ID));
    JSONObject receipts = new JSONObject(prefs.getString("receipts", "{}"));
    assertEquals(64, receipts.length());
    assertTrue(receipts.has(ID));
    assertFalse(receipts.has("00000063-0000-0000-0000-000000000000"));
    assertTrue(receipts.has("00000062-0000-0000-0000-000000000000"));
  }

  @Test public void malformedStoredReceiptTurnsBroadcastsOff() throws Exception {
    // A count of -1 should make both peek and claim return null.
    prefs.edit().putString("receipts", "{\"" + ID + "\":{\"count\":-1,\"last\":0}}").commit();
    BroadcastCenter center = fetch(message(ID, ""));
    assertNull(center.peek());
    assertNull(center.claim(ID));
  }
}
