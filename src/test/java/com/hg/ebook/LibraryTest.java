/*
 * Tests the library layer beneath the viewer: building a ReportDocument from book data, writing
 * and reading gradient paints, decoding drawing records, page transitions and layered slide
 * animation. Page data is built in memory with Books.Out, whose record calls frame a payload under
 * a record code and an optional layer, and the records helper reads that data back into DrawOp
 * objects with a RecordReader. Transitions and slides are checked by reading single pixels from
 * the rendered images.
 */
package com.hg.ebook;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.LinearGradientPaint;
import java.awt.MultipleGradientPaint;
import java.awt.RadialGradientPaint;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Test;

public class LibraryTest {
  /**
   * Builds a ReportDocument from a "Memo" book map with one extra entry holding the given bytes
   * under the given name.
   */
  private static ReportDocument document(String name, byte[] data) throws Exception {
    HashMap book = Books.book("Memo", false);
    book.put(name, data);
    return new ReportDocument(Books.jpd(book));
  }

  @Test
  public void documentFromMemoryNestsHeadingsByKind() throws Exception {
    // Each heading call gives a level, a label and three numbers; only the second of them changes
    // here, taking the values 0, 1 and 2.
    Books.Out headings = new Books.Out();
    headings.heading(1, "One", 0, 0, 0);
    headings.heading(2, "A", 0, 0, 0);
    headings.heading(3, "A.1", 0, 0, 0);
    // The repeated "B" and "Two" headings are written twice on purpose; the counts below show each
    // is kept only once.
    headings.heading(2, "B", 0, 1, 0);
    headings.heading(2, "B", 0, 1, 0);
    headings.heading(1, "Two", 0, 2, 0);
    headings.heading(1, "Two", 0, 2, 0);
    ReportDocument doc = document("heading", headings.bytes());
    assertEquals("Memo", doc.title);
    assertEquals(3, doc.pageCount);
    assertEquals(Books.WIDTH, doc.pageWidth);
    assertEquals(3, doc.shapes.size());
    // The headings nest by level: "One" holds "A" (which holds "A.1") and "B", and "Two" stands
    // alone, so there are two top headings.
    assertEquals(2, doc.topHeadings.size());
    Marker one = (Marker) doc.topHeadings.get(0);
    assertEquals(2, one.items.size());
    assertEquals("A.1", ((Marker) ((Marker) one.items.get(0)).items.get(0)).label);
    assertEquals("B", ((Marker) one.items.get(1)).label);
    // In the outline tree the leaves are "A.1", "B" and "Two", giving the count of 3.
    SlideTreeNode root = (SlideTreeNode) new OutlineTreeModel(doc.topHeadings, doc.title).getRoot();
    assertEquals("A.1", root.getFirstLeaf().toString());
    assertEquals(3, root.getLeafCount());
  }

  @Test
  public void gradientPaintsSurviveWriteAndRead() throws Exception {
    MultipleGradientPaint[] paints = {
        new RadialGradientPaint(new Point2D.Double(10, 20), 30, new Point2D.Double(12, 18), new float[] { 0, 0.4f, 1 },
            new Color[] { Color.RED, new Color(1, 2, 3, 4), Color.BLUE }, MultipleGradientPaint.CycleMethod.REFLECT,
            MultipleGradientPaint.ColorSpaceType.LINEAR_RGB, AffineTransform.getRotateInstance(0.5)),
        new LinearGradientPaint(new Point2D.Double(0, 0), new Point2D.Double(50, 5), new float[] { 0, 1 },
            new Color[] { Color.GREEN, Color.YELLOW }, MultipleGradientPaint.CycleMethod.REPEAT) };
    for (int i = 0; i < paints.length; i++) {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      // The written paint starts with an int that readPaint takes as a separate argument, so the
      // caller reads it first.
      GradientPaintIO.write(new DataOutputStream(bytes), paints[i]);
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
      MultipleGradientPaint read = (MultipleGradientPaint) GradientPaintIO.readPaint(in, in.readInt());
      assertSame(paints[i].getClass(), read.getClass());
      assertArrayEquals(paints[i].getFractions(), read.getFractions(), 0);
      assertArrayEquals(paints[i].getColors(), read.getColors());
      assertEquals(paints[i].getCycleMethod(), read.getCycleMethod());
      assertEquals(paints[i].getColorSpace(), read.getColorSpace());
      assertEquals(paints[i].getTransform(), read.getTransform());
      // Nothing is left in the stream, so the reader takes exactly the bytes the writer produced.
      assertEquals(0, in.available());
      if (read instanceof RadialGradientPaint) {
        assertEquals(((RadialGradientPaint) paints[i]).getRadius(), ((RadialGradientPaint) read).getRadius(), 0);
        assertEquals(((RadialGradientPaint) paints[i]).getFocusPoint(), ((RadialGradientPaint) read).getFocusPoint());
      }
    }
  }

  /**
   * Reads every record in the page data into a list of DrawOps, in file order.
   */
  private static ArrayList records(Books.Out page) {
    RecordReader reader = new RecordReader(new ByteArrayInputStream(page.bytes()), null);
    ArrayList ops = new ArrayList();
    while (reader.hasNext()) {
      ops.add(reader.next());
    }
    return ops;
  }

  @Test
  public void strokeRecordsPlacePatternsAndTextAlongPaths() throws Exception {
    Books.Out page = new Books.Out();
    Books.Out pattern = new Books.Out();
    // The payload of the first code-13 record is a byte 3, an int 2 and a float 10; the int
    // matches shapes.get(2), checked below.
    pattern.writeByte(3);
    pattern.writeInt(2);
    pattern.writeFloat(10);
    page.record(13, pattern);
    Books.Out text = new Books.Out();
    // The second code-13 record carries a byte 2, the text and its font, then two booleans.
    text.writeByte(2);
    text.string("abc").font("Serif", Font.PLAIN, 12);
    text.writeBoolean(false);
    text.writeBoolean(true);
    page.record(13, text);
    ArrayList ops = records(page);
    ArrayList shapes = Books.document(false).shapes;
    Graphics2D g = new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB).createGraphics();
    ArrayList contexts = new ArrayList();
    contexts.add(g);
    ((DrawOp) ops.get(0)).execute(contexts, null, shapes);
    TextStroke stroke = (TextStroke) g.getStroke();
    assertSame(shapes.get(2), stroke.pattern);
    // Pattern copies can reach past the path's end: a 25-unit line gives bounds 30 wide and a
    // 30-unit path of 5-unit steps gives 40.
    Rectangle placed = stroke.createStrokedShape(new Line2D.Float(0, 0, 25, 0)).getBounds();
    assertEquals(new Rectangle(0, 0, 30, 10), placed);
    GeneralPath steps = new GeneralPath();
    steps.moveTo(0, 0);
    for (int x = 5; x <= 30; x += 5) {
      steps.lineTo(x, 0);
    }
    assertEquals(new Rectangle(0, 0, 40, 10), stroke.createStrokedShape(steps).getBounds());

    TextStroke letters = (TextStroke) ((DrawOp) ops.get(1)).args[0];
    assertEquals("abc", letters.text);
    assertTrue(letters.repeat);
    Rectangle along = letters.createStrokedShape(new Line2D.Float(0, 100, 200, 100)).getBounds();
    // The text is laid along the 200-unit line, repeating, so the letters cover more than 150
    // units and stay near its y of 100.
    assertTrue(along.toString(), along.width > 150 && along.y > 80 && along.y < 110);
  }

  @Test
  public void readerGoesOnPastATruncatedRecordAndStopsAtTheEnd() throws Exception {
    Books.Out page = new Books.Out();
    // The first record's payload is a color, which becomes the DrawOp's single argument.
    page.record(25, new Books.Out().color(1, 2, 3));
    // Code 34 carries only two ints here, while later code-34 records carry four; this short
    // record comes back with opCode 0.
    page.record(34, new Books.Out().ints(new int[] { 1, 2 }));
    // An unknown code 99 is kept with its code but no arguments.
    page.record(99, new Books.Out().ints(new int[] { 7 }));
    page.record(38, new Books.Out().ints(new int[] { 1, 2, 3, 4 }));
    // A lone int after the last record gives a fifth op with opCode 0, after which hasNext ends
    // the loop.
    page.writeInt(1000);
    ArrayList ops = records(page);
    assertEquals(5, ops.size());
    assertEquals(new Color(1, 2, 3), ((DrawOp) ops.get(0)).args[0]);
    assertEquals(0, ((DrawOp) ops.get(1)).opCode);
    assertEquals(99, ((DrawOp) ops.get(2)).opCode);
    assertEquals(0, ((DrawOp) ops.get(2)).args.length);
    assertEquals(4, ((DrawOp) ops.get(3)).args.length);
    assertEquals(0, ((DrawOp) ops.get(4)).opCode);
  }

  /**
   * Returns a 100 by 50 image painted all in one color, standing in for a whole page.
   */
  private static BufferedImage filled(Color color) {
    BufferedImage image = new BufferedImage(100, 50, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = image.createGraphics();
    g.setColor(color);
    g.fillRect(0, 0, 100, 50);
    return image;
  }

  @Test
  public void transitionsMoveFromTheOldPageToTheNew() {
    BufferedImage from = filled(Color.RED), to = filled(Color.BLUE);
    Transition push = new Transition(from, to, 10, Transition.PUSH_RIGHT);
    // Halfway through a 10-frame push the left part still shows the old red page and the right
    // part the new blue one.
    BufferedImage frame = push.renderFrame(5);
    assertEquals(Color.RED.getRGB(), frame.getRGB(10, 25));
    assertEquals(Color.BLUE.getRGB(), frame.getRGB(90, 25));
    Transition wipe = new Transition(from, to, 10, Transition.WIPE_FROM_LEFT);
    // OR-ing in a full alpha byte makes the comparison ignore the alpha of the read pixel.
    assertEquals(Color.BLUE, new Color(wipe.renderFrame(0).getRGB(5, 25) | 0xff000000));
    assertEquals(Color.RED.getRGB(), wipe.renderFrame(0).getRGB(50, 25));
    // Frame 9 is the last of 10, so the new page covers even the bottom-right pixel.
    assertEquals(Color.BLUE.getRGB(), wipe.renderFrame(9).getRGB(99, 49));
    Transition rotate = new Transition(from, to, 10, Transition.ROTATE);
    assertEquals(Color.BLUE, new Color(rotate.renderFrame(4).getRGB(90, 25) | 0xff000000));
    for (int i = 0; i < 50; i++) {
      // RANDOM picks a concrete effect, which 50 tries show stays at 20 or below.
      assertTrue(new Transition(from, to, 10, Transition.RANDOM).effect <= 20);
    }
  }

  @Test
  public void layeredPagesAnimateUntilEveryLayerIsDone() throws Exception {
    Books.Out page = new Books.Out();
    page.record(25, new Books.Out().color(255, 255, 255));
    page.record(34, new Books.Out().ints(new int[] { 0, 0, 400, 300 }));
    page.record(24, new Books.Out());
    // The layer-1 records hold an effect record with WIPE_FROM_LEFT and an orange fill over the
    // white layer-0 page.
    page.record(59, 1, new Books.Out().ints(new int[] { Transition.WIPE_FROM_LEFT, 0, 1, 1 }));
    page.record(25, 1, new Books.Out().color(255, 200, 0));
    page.record(34, 1, new Books.Out().ints(new int[] { 0, 0, 400, 300 }));
    Slide slide = new Slide(document("1", page.bytes()), 0);
    assertTrue(slide.needsLayers());
    assertFalse(new Slide(Books.document(false), 0).needsLayers());
    // Scaling by 0.5 maps the 400 by 300 fill onto the whole 200 by 150 image.
    slide.buildLayers(0.5, 0.5);
    BufferedImage image = new BufferedImage(200, 150, BufferedImage.TYPE_INT_RGB);
    // With second argument 0, drawLayers returns false since the wipe is not done; orange covers
    // only the left edge, at x=2, while x=190 stays white.
    assertFalse(slide.drawLayers(image.createGraphics(), 0, 0));
    assertEquals(new Color(255, 200, 0).getRGB(), image.getRGB(2, 75));
    assertEquals(Color.WHITE.getRGB(), image.getRGB(190, 75));
    // With second argument 1 the wipe has finished, drawLayers returns true and orange reaches
    // x=190.
    assertTrue(slide.drawLayers(image.createGraphics(), 1, 0));
    assertEquals(new Color(255, 200, 0).getRGB(), image.getRGB(190, 75));
  }
}
