/*
 * Expects Notes.get(123) to join intros[2] with fun[23] and get(25) to join intros[0] with
 * motivation[0], repeating every 500.
 */
package com.melrinor.lili;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NotesTest {
  @Test public void indexPicksIntroThenBodyAndWrapsAt500() {
    assertEquals(Notes.intros[2] + "\n\n" + Notes.fun[23], Notes.get(123));
    assertEquals(Notes.intros[0] + "\n\n" + Notes.motivation[0], Notes.get(25));
    assertEquals(Notes.get(0), Notes.get(500));
  }
}
