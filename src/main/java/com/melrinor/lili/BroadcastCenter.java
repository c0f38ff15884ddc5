/*
 * Fetches at most one broadcast message from a list of servers on a background thread, validates
 * it, and hands it out subject to per-message display receipts kept in shared preferences. poll()
 * starts a fetch at most once every two minutes and keeps the first valid response together with
 * the reported server clock and the local time it arrived. peek() checks freshness, expiry, repeat
 * limit and interval against an estimated server clock, and claim() repeats that check before
 * recording a receipt. Unreadable stored receipts or a failed write set disabled, after which both
 * return null.
 */
package com.melrinor.lili;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One process-wide instance whose mutable fields are guarded by its own lock, including the writes
 * made from the network thread.
 */
final class BroadcastCenter {
  private static BroadcastCenter instance;
  private final ExecutorService net = Executors.newSingleThreadExecutor();
  private final SharedPreferences prefs;
  private JSONObject receipts = new JSONObject(), message;
  /**
   * lastPoll starts at -120_000 so the first poll passes the wait check even just after boot, and
   * fetchedAt of -1 marks that no message has arrived, which current() rejects.
   */
  private long serverTime, fetchedAt = -1, lastPoll = -120_000;
  private boolean fetching, disabled;

  /**
   * Receives the application context from get(). This class contains no UI logic.
   */
  private BroadcastCenter(Context ctx) {
    prefs = ctx.getSharedPreferences("lili-owner-broadcasts", Context.MODE_PRIVATE);
    try {
      receipts = new JSONObject(prefs.getString("receipts", "{}"));
      // More than 1000 receipts, a key that is not 36 lowercase hex digits and dashes, a negative
      // count or last, or unparsable JSON disables the instance for its whole life.
      if (receipts.length() > 1000) disabled = true;
      Iterator<String> keys = receipts.keys();
      while (keys.hasNext()) {
        String id = keys.next();
        JSONObject receipt = receipts.getJSONObject(id);
        if (!id.matches("[a-f0-9-]{36}") || receipt.getLong("count") < 0 || receipt.getLong("last") < 0) disabled = true;
      }
    } catch (Exception ignored) { disabled = true; }
  }

  static synchronized BroadcastCenter get(Context ctx) {
    // The application context is stored so the singleton keeps no shorter-lived context.
    if (instance == null) instance = new BroadcastCenter(ctx.getApplicationContext());
    return instance;
  }

  synchronized void poll() {
    long now = SystemClock.elapsedRealtime();
    // lastPoll is set when an attempt starts, not when it succeeds, so a failed fetch also waits
    // 120 000 ms before the next one.
    if (fetching || now - lastPoll < 120_000) return;
    fetching = true; lastPoll = now;
    net.execute(() -> {
      try {
        // The system property holds space-separated base URLs that are tried in order, and any
        // non-200 status, exception or rejected payload falls through to the next.
        for (String base : System.getProperty("lili.broadcast", "https://broadcast-primary.example https://broadcast-mirror.example").split(" ")) {
          HttpURLConnection c = null;
          try {
            c = (HttpURLConnection) new URL(base + "/api/broadcast?platform=android").openConnection();
            // With redirects off, a 3xx reply is treated as a failure for that server.
            c.setInstanceFollowRedirects(false); c.setConnectTimeout(4000); c.setReadTimeout(4000);
            c.setRequestProperty("Accept", "application/json"); c.setRequestProperty("Cache-Control", "no-cache");
            if (c.getResponseCode() != 200) continue;
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = c.getInputStream()) {
              byte[] buf = new byte[2048]; int n, total = 0;
              // A body over 16 KiB throws, which the catch below turns into a move to the next
              // server.
              while ((n = in.read(buf)) != -1) { total += n; if (total > 16 * 1024) throw new IOException("too large"); body.write(buf, 0, n); }
            }
            JSONObject response = new JSONObject(new String(body.toByteArray(), "UTF-8"));
            long serverNow = response.getLong("serverTime"); JSONObject next = response.isNull("message") ? null : response.getJSONObject("message");
            // A null message passes valid(), so an accepted response can clear the message shown
            // before.
            if (response.getInt("schema") == 1 && serverNow >= 1577836800000L && serverNow <= 4102444800000L && valid(next, serverNow)) {
              synchronized (BroadcastCenter.this) { message = next; serverTime = serverNow; fetchedAt = SystemClock.elapsedRealtime(); }
              return;
            }
          } catch (Exception ignored) {
          } finally { if (c != null) c.disconnect(); }
        }
      } finally { synchronized (this) { fetching = false; } }
    });
  }

  /**
   * Lengths are counted in code points, so a title of 80 emoji is 160 chars yet passes, and a null
   * message means "nothing to show".
   */
  static boolean valid(JSONObject m, long serverNow) {
    if (m == null) return true;
    try {
      String id = m.getString("id");
      String title = m.getString("title");
      String text = m.getString("text");
      long revision = m.getLong("revision");
      long interval = m.getLong("intervalSeconds");
      if (!id.matches("[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}") || revision < 1 || revision > 1_000_000_000L ||
        title.codePointCount(0, title.length()) < 1 || title.codePointCount(0, title.length()) > 80 ||
        text.codePointCount(0, text.length()) < 1 || text.codePointCount(0, text.length()) > 500 || interval < 60 || interval > 604800) return false;
      // An absent or JSON-null optional field skips its check.
      if (!m.isNull("repeatLimit") && (m.getLong("repeatLimit") < 1 || m.getLong("repeatLimit") > 999999)) return false;
      if (!m.isNull("expiresAt") && (m.getLong("expiresAt") <= serverNow || m.getLong("expiresAt") > 4102444800000L)) return false;
      JSONArray platforms = m.getJSONArray("platforms");
      boolean android = false;
      for (int i = 0; i < platforms.length(); i++) {
        String p = platforms.getString(i);
        // Only windows and android may appear, and android must be among them, so an empty list is
        // rejected.
        if (!p.equals("windows") && !p.equals("android")) return false;
        if (p.equals("android")) android = true;
      }
      return android;
    } catch (Exception ignored) { return false; }
  }

  /**
   * Estimates the server clock from the elapsed time since the fetch: serverTime 1,000,000 fetched
   * at 5,000 and read at 65,000 gives 1,060,000.
   */
  private long serverNow() { return serverTime + SystemClock.elapsedRealtime() - fetchedAt; }
  /**
   * A message goes stale 300 000 ms after its fetch even if it has not expired.
   */
  synchronized boolean current(String id) { return message != null && fetchedAt >= 0 && SystemClock.elapsedRealtime() - fetchedAt <= 300_000 && id.equals(message.optString("id")) && (message.isNull("expiresAt") || message.optLong("expiresAt") > serverNow()); }

  synchronized JSONObject peek() {
    try {
      if (disabled) return null;
      if (message == null || !current(message.getString("id"))) return null;
      long now = serverNow();
      JSONObject receipt = receipts.optJSONObject(message.getString("id"));
      long count = receipt == null ? 0 : receipt.optLong("count"), last = receipt == null ? 0 : receipt.optLong("last");
      if (!message.isNull("repeatLimit") && count >= message.getLong("repeatLimit")) return null;
      // With interval 60, last 1,000,000 and now 1,050,000, only 50,000 ms have passed, so nothing
      // is shown, and a now before last also blocks.
      if (count > 0 && (now < last || now - last < message.getLong("intervalSeconds") * 1000)) return null;
      // The copy is made through a string so the added field and any caller edits leave the stored
      // message unchanged.
      JSONObject copy = new JSONObject(message.toString());
      // The lifetime is capped at 18 000 ms, and an expiry 5 000 ms away gives 5 000.
      copy.put("lifetimeMs", message.isNull("expiresAt") ? 18000 : Math.min(18000, message.getLong("expiresAt") - now));
      return copy;
    } catch (Exception ignored) { return null; }
  }

  synchronized JSONObject claim(String id) {
    JSONObject current = peek();
    if (current == null || !id.equals(current.optString("id"))) return null;
    try {
      // Work goes on a copy so the in-memory receipts change only after the commit succeeds.
      JSONObject next = new JSONObject(receipts.toString()), old = next.optJSONObject(id), receipt = new JSONObject();
      receipt.put("count", old == null ? 1 : old.optLong("count") + 1); receipt.put("last", serverNow()); next.put(id, receipt);
      // Past 64 entries the one with the smallest last is dropped, never the one just claimed.
      if (next.length() > 64) {
        String drop = null; long oldest = Long.MAX_VALUE; Iterator<String> keys = next.keys();
        while (keys.hasNext()) { String key = keys.next(); if (key.equals(id)) continue; long t = next.getJSONObject(key).optLong("last"); if (drop == null || t < oldest) { drop = key; oldest = t; } }
        if (drop != null) next.remove(drop);
      }
      if (!prefs.edit().putString("receipts", next.toString()).commit()) { disabled = true; return null; }
      receipts = next; return current;
    } catch (Exception ignored) { disabled = true; return null; }
  }
}
