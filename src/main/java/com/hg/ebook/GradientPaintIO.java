/*
 * Saves the two multi-stop gradient paints of java.awt to a data stream and rebuilds them from it.
 * write puts a type tag first (3 for radial, 4 for linear), then two points, the stop fractions,
 * the colors, the cycle and color-space names and the transform, and for radial paints the radius
 * last. readPaint expects its caller to have read the tag already and reads the same fields in the
 * same order. Strings, colors and transforms are written through ColorIO and read back through
 * RecordReader, so each of those pairs must keep one layout.
 */
package com.hg.ebook;

import java.awt.Color;
import java.awt.LinearGradientPaint;
import java.awt.MultipleGradientPaint;
import java.awt.MultipleGradientPaint.ColorSpaceType;
import java.awt.MultipleGradientPaint.CycleMethod;
import java.awt.Paint;
import java.awt.RadialGradientPaint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Contains methods to save and restore gradient paints.
 */
public class GradientPaintIO {

  /**
   * Writes the paint to the stream.
   * 
   * @param out   the stream
   * @param paint the paint
   * @throws IOException
   */
  public static void write(DataOutputStream out, Paint paint) throws IOException {
    // RadialGradientPaint and LinearGradientPaint are sibling types, so the order of these tests
    // does not matter; any other Paint writes nothing, not even a tag.
    if (paint instanceof RadialGradientPaint) {
      RadialGradientPaint patt = (RadialGradientPaint) paint;
      out.writeInt(3);
      writePoint(out, patt.getCenterPoint());
      writePoint(out, patt.getFocusPoint());
      writeFloats(out, patt.getFractions());
      writeColors(out, patt.getColors());
      // Enum constants are stored by name so readPaint can restore them with valueOf; a stored
      // name that matches no constant makes that call throw.
      ColorIO.writeString(out, patt.getCycleMethod().name());
      ColorIO.writeString(out, patt.getColorSpace().name());
      ColorIO.writeTransform(out, patt.getTransform());
      // The radius comes after the transform, which is exactly where readPaint's in.readFloat()
      // picks it up.
      out.writeFloat(patt.getRadius());
    } else if (paint instanceof LinearGradientPaint) {
      LinearGradientPaint patt = (LinearGradientPaint) paint;
      out.writeInt(4);
      writePoint(out, patt.getStartPoint());
      writePoint(out, patt.getEndPoint());
      writeFloats(out, patt.getFractions());
      writeColors(out, patt.getColors());
      ColorIO.writeString(out, patt.getCycleMethod().name());
      ColorIO.writeString(out, patt.getColorSpace().name());
      ColorIO.writeTransform(out, patt.getTransform());
    }
  }

  private static void writeColors(DataOutputStream out, Color colors[]) throws IOException {
    // The count prefix lets readColors size its array before reading the entries.
    out.writeInt(colors.length);
    for (int t = 0; t < colors.length; t++) {
      ColorIO.writeColor(out, colors[t]);
    }
  }

  private static void writeFloats(DataOutputStream out, float fractions[]) throws IOException {
    out.writeInt(fractions.length);
    for (int t = 0; t < fractions.length; t++) {
      out.writeFloat(fractions[t]);
    }
  }

  private static void writePoint(DataOutputStream out, Point2D point) throws IOException {
    out.writeDouble(point.getX());
    out.writeDouble(point.getY());
  }

  private static Point2D readPoint(DataInputStream in) throws IOException {
    return new Point2D.Double(in.readDouble(), in.readDouble());
  }

  /**
   * Read a paint from the specified stream
   * 
   * @param in   the stream
   * @param type the type of the paint, 3 for a radial paint, otherwise linear
   * @return the restored paint
   */
  public static Paint readPaint(DataInputStream in, int type) throws IOException {
    // For radial paints pointA is the center and pointB the focus; for linear ones they are the
    // start and end points, as write emitted them.
    Point2D pointA = readPoint(in);
    Point2D pointB = readPoint(in);
    float fraction[] = readFloats(in);
    Color colors[] = readColors(in);
    String cycle = RecordReader.readString(in);
    String space = RecordReader.readString(in);
    AffineTransform transform = RecordReader.readTransform(in);
    MultipleGradientPaint paint;
    // Any type other than 3, including the 4 that write emits, produces a linear paint.
    if (type == 3) {
      // Java evaluates arguments left to right, so the radius is read here, after the transform.
      paint = new RadialGradientPaint(pointA, in.readFloat(), pointB, fraction, colors, CycleMethod.valueOf(cycle), ColorSpaceType.valueOf(space), transform);
    } else {
      paint = new LinearGradientPaint(pointA, pointB, fraction, colors, CycleMethod.valueOf(cycle), ColorSpaceType.valueOf(space), transform);
    }
    return paint;
  }

  private static Color[] readColors(DataInputStream in) throws IOException {
    // The count written by writeColors sets the array size; a negative count throws
    // NegativeArraySizeException.
    Color colors[] = new Color[in.readInt()];
    for (int t = 0; t < colors.length; t++) {
      colors[t] = RecordReader.readColor(in);
    }
    return colors;
  }

  private static float[] readFloats(DataInputStream in) throws IOException {
    float[] fractions = new float[in.readInt()];
    for (int t = 0; t < fractions.length; t++) {
      fractions[t] = in.readFloat();
    }
    return fractions;
  }
}
