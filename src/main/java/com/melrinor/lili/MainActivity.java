/*
 * Runs the app's single screen: settings are loaded once in onCreate, and one TextView shows
 * either LiLi's notes or an owner broadcast, with every tap deciding which. A tap starts a
 * broadcast poll only when "online" is true, then shows a message only if BroadcastCenter both
 * offers and grants it. After that message's lifetimeMs, the view goes back to the notes.
 */
package com.melrinor.lili;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import java.util.Arrays;

import org.json.JSONObject;

/** The launcher: shows LiLi's notes, one more on each tap, and the owner's broadcast when one is due. */
public final class MainActivity extends Activity {
  private JSONObject settings;
  private TextView view;
  /**
   * Index of the next note to show, kept in 0..499.
   */
  private int note;

  @Override protected void onCreate(Bundle state) {
    super.onCreate(state);
    settings = Config.load(this);
    view = new TextView(this);
    view.setOnClickListener(v -> tap());
    setContentView(view);
    // The poll starts before the first note, so its result can be ready by the first tap.
    poll(); showNote();
  }

  private void poll() { if (settings.optBoolean("online")) BroadcastCenter.get(this).poll(); }

  private void showNote() {
    // The counter does not advance while notes are off.
    if (!Arrays.asList(Config.active(settings)).contains("notes")) { view.setText(Config.text(this, "یادداشت‌های LiLi خاموش است.", "LiLi's notes are off.")); return; }
    // Example: note 499 shows Notes.get(499) and then wraps to 0.
    view.setText(Notes.get(note)); note = (note + 1) % 500;
  }

  private void tap() {
    poll();
    BroadcastCenter center = BroadcastCenter.get(this);
    JSONObject message = center.peek();
    // A message peek returns is shown only if claim also returns non-null; otherwise the tap falls
    // back to the next note.
    if (message != null && center.claim(message.optString("id")) != null) {
      view.setText(message.optString("title") + "\n\n" + message.optString("text"));
      // The counter did not advance, so the note shown after the broadcast is the one that was
      // due.
      view.postDelayed(this::showNote, message.optLong("lifetimeMs"));
    } else showNote();
  }
}
