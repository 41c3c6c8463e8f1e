package com.hg.ebook;

import java.awt.Color;
import java.awt.geom.AffineTransform;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes strings, colours and transforms in the layout that RecordReader reads.
 */
public class ColorIO {
  /**
   * A 4-byte length followed by that many UTF-8 bytes.
   */
  public static void writeString(DataOutputStream out, String text) throws IOException {
    byte[] bytes = text.getBytes("UTF-8");
    out.writeInt(bytes.length);
    out.write(bytes);
  }

  /**
   * Flag byte 1, then red, green, blue and alpha; a null colour writes flag 0 alone.
   */
  public static void writeColor(DataOutputStream out, Color color) throws IOException {
    if (color == null) {
      out.writeByte(0);
    } else {
      out.writeByte(1);
      out.writeByte(color.getRed());
      out.writeByte(color.getGreen());
      out.writeByte(color.getBlue());
      out.writeByte(color.getAlpha());
    }
  }

  /**
   * Flag byte 1, then the six matrix values in the order RecordReader.readTransform reads them; a
   * null transform writes flag 0 alone.
   */
  public static void writeTransform(DataOutputStream out, AffineTransform transform) throws IOException {
    if (transform == null) {
      out.writeByte(0);
    } else {
      double[] matrix = new double[6];
      transform.getMatrix(matrix);
      out.writeByte(1);
      for (int i = 0; i < matrix.length; i++) {
        out.writeDouble(matrix[i]);
      }
    }
  }
}
