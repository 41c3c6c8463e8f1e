package com.hg.ebook;

import java.awt.Font;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.FlatteningPathIterator;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * Strokes a shape either with a repeated pattern or with a string whose
 * characters are placed one after another along the shape.
 */
public class TextStroke implements Stroke {
  /**
   * The text of the stroke
   */
  public String text;
  /**
   * The font used to draw the stroke
   */
  public Font font;
  /**
   * Does the text's width fit the shape's total length
   */
  public boolean fitToWidth = false;
  /**
   * Does the text repeat along the shape to match the length of the shape
   */
  public boolean repeat = false;
  /**
   * Shared by every placement; each one starts from setToTranslation, which discards what the
   * previous placement left in it.
   */
  private AffineTransform transform = new AffineTransform();
  private static final float UNIT_SCALE = 1.0F;
  public float spacing;
  public Shape pattern = null;
  public int mode = -1;

  public TextStroke(int mode, float spacing) {
    this.spacing = spacing;
    this.mode = mode;
  }

  /**
   * Scales the pattern so its height equals spacing and moves its bounds' corner to the origin.
   * For example, height 20 and spacing 10 give a scale of 0.5.
   */
  public TextStroke(Shape pattern, float spacing) {
    this.spacing = spacing;
    if (pattern != null) {
      Rectangle2D bounds = pattern.getBounds2D();
      double patScale = spacing / bounds.getHeight();
      transform.scale(patScale, patScale);
      transform.translate(-bounds.getX(), -bounds.getY());
      this.pattern = transform.createTransformedShape(pattern);
      // Leaves the shared transform as the identity for later strokes.
      transform = new AffineTransform();
    }
  }

  /**
   * Creates a text stroke
   * 
   * @param text     the text
   * @param font     the font
   * @param fitWidth shall the text adapt its width to the curve
   * @param repeat   shall the text be repeated along the curve
   */
  public TextStroke(String text, Font font, boolean fitWidth, boolean repeat) {
    this.text = text;
    this.font = font;
    this.fitToWidth = fitWidth;
    this.repeat = repeat;
  }

  /**
   * The flattening iterator with flatness 1.0 yields only MOVETO, LINETO and CLOSE, so the default
   * branches are never taken. The output shape holds the placed copies, not an outline of the
   * input.
   */
  public Shape createStrokedShape(Shape shape) {
    GeneralPath result = new GeneralPath();
    PathIterator it = new FlatteningPathIterator(shape.getPathIterator(null), UNIT_SCALE);
    float points[] = new float[6];
    float moveX = 0, moveY = 0;
    float lastX = 0, lastY = 0;
    float thisX = 0, thisY = 0;
    float next = 0;
    int currentChar = 0;
    float factor = 0;

    if (pattern != null) {
      while (!it.isDone()) {
        int type = it.currentSegment(points);
        switch (type) {
          case PathIterator.SEG_MOVETO:
            moveX = lastX = points[0];
            moveY = lastY = points[1];
            result.moveTo(moveX, moveY);
            // next is the distance along the current segment to the next placement; each subpath
            // starts with a copy at its first point.
            next = 0;
            break;
          // A close is handled as a line back to the subpath's start point, so closed shapes also
          // get copies along their last edge.
          case PathIterator.SEG_CLOSE:
            points[0] = moveX;
            points[1] = moveY;
          // Fall into....
          case PathIterator.SEG_LINETO:
            thisX = points[0];
            thisY = points[1];
            float dx = thisX - lastX;
            float dy = thisY - lastY;
            float distance = (float) Math.sqrt(dx * dx + dy * dy);
            if (distance >= next) {
              float r = 1.0F / distance;
              float angle = (float) Math.atan2(dy, dx);
              while (distance >= next) {
                float x = lastX + next * dx * r;
                float y = lastY + next * dy * r;
                transform.setToTranslation(x, y);
                transform.rotate(angle);
                // A 25-long segment with spacing 10 gets copies at 0, 10 and 20, and 5 carries
                // over to the next segment.
                result.append(transform.createTransformedShape(pattern), false);
                next += spacing;
              }
            }
            // Carries the overshoot into the next segment so placements keep even spacing across
            // corners.
            next -= distance;
            lastX = thisX;
            lastY = thisY;
            break;
          default:
            break;
        }
        it.next();
      }
    } else {
      // Antialiased, fractional-metrics context, so advances are not rounded to whole pixels.
      FontRenderContext frc = new FontRenderContext(null, true, true);
      GlyphVector gv = font.createGlyphVector(frc, text);
      int length = gv.getNumGlyphs();
      // Empty text gives an empty shape.
      if (length == 0) {
        return result;
      }
      // Only the gaps are stretched, not the glyphs. For a 300-long path and text 150 wide, factor
      // 2 doubles the distance between glyph centers.
      if (fitToWidth) {
        Rectangle2D visualBounds = gv.getLogicalBounds();
        float scale = getLength(shape) / (float) visualBounds.getWidth();
        factor = scale;
      } else {
        factor = UNIT_SCALE;
      }
      float lastAdvance = 0;
      next = 0;
      // Without repeat this stops once every glyph is placed. With repeat the index wraps, so only
      // the end of the path stops it.
      while (currentChar < length && !it.isDone()) {
        int type = it.currentSegment(points);
        switch (type) {
          case PathIterator.SEG_MOVETO:
            moveX = lastX = points[0];
            moveY = lastY = points[1];
            result.moveTo(moveX, moveY);
            // Each point found on the path is a glyph's center, so the first glyph sits half its
            // advance into the subpath. This first offset is not multiplied by factor.
            lastAdvance = gv.getGlyphMetrics(currentChar).getAdvance() * 0.5f;
            next = lastAdvance;
            break;
          case PathIterator.SEG_CLOSE:
            points[0] = moveX;
            points[1] = moveY;
          // Fall into....
          case PathIterator.SEG_LINETO:
            thisX = points[0];
            thisY = points[1];
            float dx = thisX - lastX;
            float dy = thisY - lastY;
            float distance = (float) Math.sqrt(dx * dx + dy * dy);
            if (distance >= next) {
              float r = 1.0F / distance;
              float angle = (float) Math.atan2(dy, dx);
              while (currentChar < length && distance >= next) {
                Shape glyph = gv.getGlyphOutline(currentChar);
                Point2D p = gv.getGlyphPosition(currentChar);
                float px = (float) p.getX();
                float py = (float) p.getY();
                float nextAdvance = 0;
                float x = lastX + next * dx * r;
                float y = lastY + next * dy * r;
                float advance = lastAdvance;
                // The step to the next center is half this glyph's advance plus half the next
                // one's. Advances 10 and 6 give a step of 8 times factor. The last glyph is
                // followed by the first again with repeat, and otherwise reuses its own half.
                nextAdvance = currentChar < length - 1 ? gv.getGlyphMetrics(currentChar + 1).getAdvance() * 0.5f
                    : repeat ? gv.getGlyphMetrics(0).getAdvance() * 0.5f : lastAdvance;
                transform.setToTranslation(x, y);
                transform.rotate(angle);
                // Shifts the glyph back by half its advance so its center lands on the point. It
                // is moved down by half the font size.
                transform.translate(-px - advance, -py + font.getSize() * 0.5);
                result.append(transform.createTransformedShape(glyph), false);
                next += (lastAdvance + nextAdvance) * factor;
                lastAdvance = nextAdvance;
                currentChar++;
                if (repeat) {
                  // With repeat the index returns to the first glyph instead of ending the text.
                  currentChar %= length;
                }
              }
            }
            next -= distance;
            lastX = thisX;
            lastY = thisY;
            break;
          default:
            break;
        }
        it.next();
      }
    }
    return result;
  }

  /**
   * Total length of the flattened path over all subpaths, including closing edges. Jumps between
   * subpaths are not counted. fitToWidth uses it.
   */
  public float getLength(Shape shape) {
    PathIterator it = new FlatteningPathIterator(shape.getPathIterator(null), UNIT_SCALE);
    float points[] = new float[6];
    float moveX = 0, moveY = 0;
    float lastX = 0, lastY = 0;
    float thisX = 0, thisY = 0;
    int type;
    float total = 0;
    while (!it.isDone()) {
      type = it.currentSegment(points);
      switch (type) {
        case PathIterator.SEG_MOVETO:
          moveX = lastX = points[0];
          moveY = lastY = points[1];
          break;
        case PathIterator.SEG_CLOSE:
          points[0] = moveX;
          points[1] = moveY;
        // Fall into....
        case PathIterator.SEG_LINETO:
          thisX = points[0];
          thisY = points[1];
          float dx = thisX - lastX;
          float dy = thisY - lastY;
          float distance = (float) Math.sqrt(dx * dx + dy * dy);
          total += distance;
          lastX = thisX;
          lastY = thisY;
          break;
        default:
          break;
      }
      it.next();
    }
    return total;
  }
}
