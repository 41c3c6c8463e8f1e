package com.hg.ebook;

import java.awt.Color;

public class ColorParser {
  /**
   * Reads "#rrggbb"; the fallback when the text is empty or unreadable.
   */
  public static Color parse(String text, Color fallback) {
    try {
      return Color.decode(text);
    } catch (Exception e) {
      return fallback;
    }
  }
}
