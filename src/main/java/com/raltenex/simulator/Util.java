package com.raltenex.simulator;

import java.util.Iterator;

public class Util {
  public static float random(float max) {
    return (float) (Math.random() * max);
  }

  public static float random(float min, float max) {
    return min + (float) (Math.random() * (max - min));
  }

  public static int randomInt(int max) {
    // Result ranges from 0 to max - 1; max itself is never returned.
    return (int) Math.floor(Math.random() * max);
  }

  public static int randomInt(int min, int max) {
    // min is inclusive and max exclusive, as in randomInt(int).
    return min + randomInt(max - min);
  }

  public static boolean isInteger(String input) {
    // Accepts only unsigned digit runs, so "-5" and "" fail; no range check is made, so a number
    // too large for an int still passes.
    return input.matches("^\\d+$");
  }

  public static String join(Object[] items, String delimiter) {
    if (items.length > 0) {
      String z;
      if (items[0] == null) {
        z = "null";
      } else {
        z = items[0].toString();
      }

      for (int i = 1; i < items.length; i++) {
        z += delimiter;
        if (items[i] == null) {
          z += "null";
        } else {
          z += items[i];
        }
      }
      return z;
    } else {
      return "";
    }
  }

  public static String join(Iterable items, String delimiter) {
    StringBuffer s = new StringBuffer();
    Iterator iter = items.iterator();
    while (iter.hasNext()) {
      s.append(iter.next());
      if (iter.hasNext()) {
        s.append(delimiter);
      }
    }
    return s.toString();
  }
  
  
  
  /**
   * Convert a color in RGB8 (RRR GGG BB) format to RGB24.
   * 
   * @param c The RGB8 color
   * @return The RGB24 color
   */
  public static int[] RGB8_to_24(int c) {
    int[] result = new int[3];
    // For 0x92, red 4 gives 146, green 4 gives 146, and blue 2 gives 170.
    result[0] = Math.round(((c & 0xe0) >> 5) * (255.0f / 7.0f));
    result[1] = Math.round(((c & 0x1c) >> 2) * (255.0f / 7.0f));
    result[2] = Math.round((c & 0x03) * (255.0f / 3.0f));
    return result;
  }
  
  /**
   * Convert a signed Java byte into an 0-255 unsigned int (Java's native types don't support unsigned numbers)
   */
  public static Integer byteToInt(byte b) {
    // Masking keeps the low eight bits, so byte -1 becomes 255.
    return b & 0xff;
  }
}
