/*
 * Checks Config against the "lili" preferences: save brings values into range, drops unknown keys
 * and fills missing activities. Load gives defaults for unreadable stored JSON. The language and
 * activity helpers follow what was saved.
 */
package com.melrinor.lili;

import static org.junit.Assert.*;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConfigTest {
  private final Context c = RuntimeEnvironment.getApplication();

  @Test public void saveThenLoadGivesNormalizedSettings() throws Exception {
    // Expected: language de becomes fa, size 50 becomes 48 and mischief 7 becomes 2. The crossed
    // delays 400/100 both become 300, touchSeconds 0 becomes 1, extra is removed, and roam is
    // filled in as true.
    assertTrue(Config.save(c, new JSONObject("{language:de,size:50,volume:100,mischief:7,minDelay:400,maxDelay:100,touchSeconds:0,extra:1,activities:{mouse:false}}")));
    JSONObject s = Config.load(c);
    assertEquals("fa", s.getString("language"));
    assertEquals(48, s.getInt("size"));
    assertEquals(100, s.getInt("volume"));
    assertEquals(2, s.getInt("mischief"));
    assertEquals(300, s.getInt("minDelay"));
    assertEquals(300, s.getInt("maxDelay"));
    assertEquals(1, s.getInt("touchSeconds"));
    assertFalse(s.has("extra"));
    assertFalse(s.getJSONObject("activities").getBoolean("mouse"));
    assertTrue(s.getJSONObject("activities").getBoolean("roam"));
    // Expected: size 32 is kept, minDelay 1 rises to 3, maxDelay 900 drops to 600 and touchSeconds
    // 99 drops to 8.
    Config.save(c, new JSONObject("{size:32,minDelay:1,maxDelay:900,touchSeconds:99}"));
    s = Config.load(c);
    assertEquals(32, s.getInt("size"));
    assertEquals(3, s.getInt("minDelay"));
    assertEquals(600, s.getInt("maxDelay"));
    assertEquals(8, s.getInt("touchSeconds"));
  }

  @Test public void unreadableStoredSettingsLoadAsDefaults() {
    // Writes broken JSON straight under the "settings" key, bypassing save.
    c.getSharedPreferences("lili", Context.MODE_PRIVATE).edit().putString("settings", "{not json").commit();
    assertEquals(Config.defaults().toString(), Config.load(c).toString());
  }

  @Test public void languageAndActiveActivitiesFollowSettings() throws Exception {
    // Before any save the language is fa, so the first argument is picked.
    assertEquals("fa-text", Config.text(c, "fa-text", "en-text"));
    Config.save(c, new JSONObject("{language:en}"));
    assertTrue(Config.en(c));
    assertEquals("en-text", Config.text(c, "fa-text", "en-text"));
    JSONObject s = Config.defaults();
    // Turns off every activity but roam, pet and groom, which active must return in that order.
    for (String k : Config.KEYS) if (!k.equals("roam") && !k.equals("pet") && !k.equals("groom")) s.getJSONObject("activities").put(k, false);
    assertArrayEquals(new String[]{"roam", "pet", "groom"}, Config.active(s));
  }
}
