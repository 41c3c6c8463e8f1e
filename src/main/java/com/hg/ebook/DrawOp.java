/*
 * Stores one recorded drawing call as an op code, the index of the Graphics2D context it targets,
 * and its arguments, then replays it on request. The execute method picks the context from a
 * caller-supplied list and runs the matching Graphics2D call, unboxing each argument in the order
 * it was recorded. Shapes, glyph outlines, images and saved transforms are not stored in the op;
 * they are fetched by index from the shape list or the Slide passed to execute. So ops must replay
 * in recorded order against the same context list, shape list and Slide, because createGraphics
 * and saveTransform change state that later ops read by index.
 */
package com.hg.ebook;

import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;

/**
 * A recorded drawing operation that can be replayed on a Graphics2D context.
 */
public class DrawOp {
	/**
	 * Op codes stored in opCode and matched in execute. Codes with no branch there, such as
	 * setHint, setAlpha, setFontRender and setStrokeHint, only fetch the context when replayed and
	 * change nothing.
	 */
	public static final int setHint = 1;
	public static final int setAlpha = 2;
	public static final int setFontRender = 3;
	public static final int setStrokeHint = 4;
	public static final int drawString = 5;
	public static final int drawGlyphs = 6;
	public static final int drawChars = 7;
	public static final int drawDots = 8;
	public static final int drawShape = 9;
	public static final int fillShape = 10;
	public static final int setCompositeOp = 11;
	public static final int setPaint = 12;
	public static final int setStroke = 13;
	public static final int translate = 14;
	public static final int translateDouble = 15;
	public static final int rotate = 16;
	public static final int rotateAt = 17;
	public static final int scale = 18;
	public static final int shear = 19;
	public static final int transform = 20;
	public static final int setTransformRef = 21;
	public static final int setBackground = 22;
	public static final int clipShape = 23;
	public static final int createGraphics = 24;
	public static final int setColor = 25;
	public static final int setPaintMode = 26;
	public static final int setXorMode = 27;
	public static final int setFont = 28;
	public static final int clipRect = 29;
	public static final int setClipRect = 30;
	public static final int setClipShape = 31;
	public static final int copyArea = 32;
	public static final int drawLine = 33;
	public static final int fillRect = 34;
	public static final int clearRect = 35;
	public static final int drawRoundRect = 36;
	public static final int fillRoundRect = 37;
	public static final int drawOval = 38;
	public static final int fillOval = 39;
	public static final int drawArc = 40;
	public static final int fillArc = 41;
	public static final int drawPolyline = 42;
	public static final int drawPolygon = 43;
	public static final int fillPolygon = 44;
	public static final int drawRenderedImage = 45;
	public static final int drawImage = 46;
	public static final int drawImageScaled = 47;
	public static final int drawImageColor = 48;
	public static final int drawImageScaledColor = 49;
	public static final int drawImageRegion = 50;
	public static final int drawImageRegionColor = 51;
	public static final int drawImageAt = 52;
	public static final int drawRenderedImageTransform = 53;
	public static final int drawImageBounds = 54;
	public static final int drawStrokeShape = 55;
	public static final int drawTextShaped = 56;
	public static final int shapeHotspot = 57;
	/**
	 * saveTransform appends the context's current transform to the slide; setTransformRef later
	 * restores one of these by its index.
	 */
	public static final int saveTransform = 58;
	public static final int setAnimation = 59;
	public static final int linkHotspot = 60;
	public static final int formField = 61;
	
	/**
	 * One of the constants above, which selects the branch taken in execute.
	 */
	public int opCode;
	/**
	 * Index into the contexts list given to execute; it must already exist there when this op
	 * runs.
	 */
	public int contextIndex;
	/**
	 * Arguments in the exact order execute consumes them; boxed numbers must be the exact wrapper
	 * type each branch casts to (Integer or Double, Float for string coordinates), or the cast
	 * throws ClassCastException.
	 */
	public Object[] args;
	/**
	 * Static, so a single list is shared by every DrawOp.
	 */
	public static ArrayList pending = new ArrayList();
	
	/**
	 * Add an operation.
	 * @param opCode The operation code.
	 * @param contextIndex Index of the Graphics2D context in the context list.
	 * @param args Arguments of the operation.
	 */
	public DrawOp(int opCode, int contextIndex, Object[] args) {
		this.opCode = opCode;
		this.contextIndex = contextIndex;
		this.args = args;
	}

	/**
	 * Execute current operation with respect to specified context(s)
	 * @param contexts The context(s) list.
	 * @param slide Source of images, glyph shapes and saved transforms.
	 * @param shapeSource Shapes referenced by index.
	 */
	public void execute(ArrayList contexts, Slide slide, ArrayList shapeSource) {
		// Throws IndexOutOfBoundsException if contextIndex has not been created yet, for example
		// by an earlier createGraphics op.
		Graphics2D g = (Graphics2D)contexts.get(this.contextIndex);
			// Java evaluates method arguments left to right, so each args[argIndex++] below reads
			// the next recorded argument in order.
			int argIndex = 0;
			if (opCode == DrawOp.createGraphics) {
				// Appends a copy of the context; later ops address it by its new index, the list
				// size before this call, e.g. 1 when only the base context exists.
				contexts.add(g.create());
			} else if (opCode == DrawOp.setPaintMode) {
				g.setPaintMode();
			} else if (opCode == DrawOp.drawString) {
				g.drawString((String)args[argIndex++],
						((Float)args[argIndex++]).floatValue(),
						((Float)args[argIndex++]).floatValue());
			} else if (opCode == DrawOp.drawTextShaped) {
				// Arguments are text, x, y, two values skipped here, the font size, then the glyph
				// positions array.
				String text = (String)args[argIndex++];
				float x = (Float)args[argIndex++];
				float y = (Float)args[argIndex++];
				argIndex += 2;
				int fontSize = (Integer)args[argIndex++];
				// Glyph outlines are used only when the current font has a non-empty name that
				// differs from its family name; otherwise the text is drawn with drawString.
				if ((g.getFont().getName().length() != 0) &&
						!g.getFont().getName().equals(g.getFont().getFamily())) {
					double widthSum = 0;
					// Flat triples of glyph index, x and y; e.g. {4, 10, 20, 7, 16, 20} draws
					// glyph 4 at (10, 20) and glyph 7 at (16, 20).
					float[] pos = (float[])args[argIndex++];
					
					// Glyph shapes come from the slide's fonts, not from shapeSource.
					ArrayList shapes = slide.getFonts();
					// Steps three entries per glyph; a length that is not a multiple of three
					// makes the last pos[pen + 1] or pos[pen + 2] read throw
					// ArrayIndexOutOfBoundsException.
					for (int pen = 0; pen < pos.length; pen += 3) {
						Shape shapeFont = (Shape)shapes.get((int)pos[pen]);
						Rectangle r = shapeFont.getBounds();
						widthSum += r.width / 1000.0;
						AffineTransform shift = new AffineTransform();
						// Glyph outlines are in units of 1000 per em, so a font size of 12 scales
						// by 0.012 and a 500-unit-wide glyph becomes 6 units wide.
						shift.scale(fontSize / 1000.0, fontSize / 1000.0);
						shapeFont = shift.createTransformedShape(shapeFont);
						shift = new AffineTransform();
						// The scaled glyph is moved to its recorded position rather than advanced
						// by its own width, so spacing comes entirely from the pos array.
						shift.translate(pos[pen + 1],
								pos[pen + 2] + r.y - r.y);
						g.fill(shift.createTransformedShape(shapeFont));
					}
				} else {
					g.drawString(text, x, y);
				}
			} else if (opCode == DrawOp.fillShape) {
				// args[0] is an index into shapeSource, not a Shape; the same holds for drawShape,
				// clipShape and setClipShape.
				Shape shape = (Shape)shapeSource.get(((Integer)args[0]).intValue());
				g.fill(shape);
			} else if (opCode == DrawOp.drawShape) {
				Shape shape = (Shape)shapeSource.get(((Integer)args[0]).intValue());
				g.draw(shape);
			} else if (opCode == DrawOp.clipShape) {
				// Any failure to fetch or cast the indexed shape falls back to g.clip(null), which
				// Graphics2D treats as clearing the clip.
				try {
					Shape shape = (Shape)shapeSource.get(
							((Integer) args[0]).intValue());
					g.clip(shape);
				} catch (Exception e) {
					g.clip(null);
				}
			} else if (opCode == DrawOp.setClipShape) {
				int newClip = ((Integer)args[0]).intValue();
				// A negative index clears the clip; zero or above replaces it with the indexed
				// shape.
				if (newClip >= 0) {
					g.setClip((Shape) shapeSource.get(newClip));
				} else {
					g.setClip(null);
				}
			} else if (opCode == DrawOp.setPaint) {
				g.setPaint((Paint) args[0]);
			} else if (opCode == DrawOp.drawPolygon) {
				// Arguments are the x array, the y array and the point count, for the polygon and
				// polyline branches alike.
				g.drawPolygon((int[])args[argIndex++], (int[])args[argIndex++],
						((Integer)args[argIndex++]).intValue());
			} else if (opCode == DrawOp.drawPolyline) {
				g.drawPolyline((int[])args[argIndex++], (int[])args[argIndex++],
						((Integer)args[argIndex++]).intValue());
			} else if (opCode == DrawOp.fillPolygon) {
				g.fillPolygon((int[])args[argIndex++], (int[])args[argIndex++],
						((Integer)args[argIndex++]).intValue());
			} else if (opCode == DrawOp.drawRenderedImage ||
					opCode == DrawOp.drawRenderedImageTransform) {
				// Both codes take an image index and an AffineTransform. Images are looked up
				// through slide.loadImage.
				g.drawRenderedImage(slide.loadImage(((Integer)
						args[argIndex++]).intValue()),
						(AffineTransform)args[argIndex++]);
			} else if (opCode == DrawOp.drawImageAt) {
				// The first argument is an image index resolved by slide.loadImage; the null is
				// the image filter, so the image is drawn unfiltered at x, y.
				g.drawImage(slide.loadImage(((Integer)args[argIndex++]).intValue()),
						null, ((Integer)args[argIndex++]).intValue(),
						((Integer)args[argIndex++]).intValue());
			} else if (opCode == DrawOp.drawImage) {
				// The null here and in the other drawImage branches is the ImageObserver, so no
				// callback is made for images still loading.
				g.drawImage(slide.loadImage(((Integer)args[argIndex++]).intValue()),
						((Integer)args[argIndex++]).intValue(), //dx
						((Integer)args[argIndex++]).intValue(), //dy
						null);
			} else if (opCode == DrawOp.drawImageColor) {
				// The Color is the background painted under transparent pixels of the image.
				g.drawImage(slide.loadImage(((Integer)args[argIndex++]).intValue()),
						((Integer)args[argIndex++]).intValue(), //dx
						((Integer)args[argIndex++]).intValue(), //dy
						(Color)args[argIndex++], null);
			} else if (opCode == DrawOp.drawImageScaled) {
				//image dx dy w h op
				g.drawImage(slide.loadImage(((Integer)args[argIndex++]).intValue()),
						((Integer)args[argIndex++]).intValue(), //dx
						((Integer)args[argIndex++]).intValue(), //dy
						((Integer)args[argIndex++]).intValue(), //dw
						((Integer)args[argIndex++]).intValue(), //dh
						null);
			} else if (opCode == DrawOp.drawImageScaledColor) {
				//image dx dy w h op
				g.drawImage(slide.loadImage(((Integer)args[argIndex++]).intValue()),
						((Integer)args[argIndex++]).intValue(), //dx
						((Integer)args[argIndex++]).intValue(), //dy
						((Integer)args[argIndex++]).intValue(), //dw
						((Integer)args[argIndex++]).intValue(), //dh
						(Color)args[argIndex++], null);
			} else if (opCode == DrawOp.drawImageRegion) {
				// Destination corners come first, then source corners; the source rectangle is
				// stretched to fill the destination.
				g.drawImage(slide.loadImage(((Integer)args[argIndex++]).intValue()),
						((Integer)args[argIndex++]).intValue(), //dx1
						((Integer)args[argIndex++]).intValue(), //dy1
						((Integer)args[argIndex++]).intValue(), //dx2
						((Integer)args[argIndex++]).intValue(), //dy2
						((Integer)args[argIndex++]).intValue(), //sx1
						((Integer)args[argIndex++]).intValue(), //sy1
						((Integer)args[argIndex++]).intValue(), //sx2
						((Integer)args[argIndex++]).intValue(), //sy2
						null);
			} else if (opCode == DrawOp.drawImageRegionColor) {
				g.drawImage(slide.loadImage(((Integer)args[argIndex++]).intValue()),
						((Integer)args[argIndex++]).intValue(), //dx1
						((Integer)args[argIndex++]).intValue(), //dy1
						((Integer)args[argIndex++]).intValue(), //dx2
						((Integer)args[argIndex++]).intValue(), //dy2
						((Integer)args[argIndex++]).intValue(), //sx1
						((Integer)args[argIndex++]).intValue(), //sy1
						((Integer)args[argIndex++]).intValue(), //sx2
						((Integer)args[argIndex++]).intValue(), //sy2
						(Color)args[argIndex++], null);
			} else if (opCode == DrawOp.drawArc) {
				// Arguments are x, y, width, height, start angle and arc angle in degrees.
				g.drawArc(((Integer)args[argIndex++]).intValue(),
						((Integer)args[argIndex++]).intValue(),
						((Integer)args[argIndex++]).intValue(),
						((Integer)args[argIndex++]).intValue(),
						((Integer)args[argIndex++]).intValue(),
						((Integer)args[argIndex++]).intValue());
			} else if (opCode == DrawOp.fillArc) {
				g.fillArc(((Integer)args[argIndex++]).intValue(),
						((Integer)args[argIndex++]).intValue(),
						((Integer)args[argIndex++]).intValue(),
						((Integer)args[argIndex++]).intValue(),
						((Integer)args[argIndex++]).intValue(),
						((Integer)args[argIndex++]).intValue());
			} else if (opCode == DrawOp.drawRoundRect) {
				// Arguments are x, y, width, height, arc width and arc height.
				g.drawRoundRect(((Integer)args[argIndex++]).intValue(),
						((Integer)args[argIndex++]).intValue(),
						((Integer)args[argIndex++]).intValue(),
						((Integer)args[argIndex++]).intValue(),
						((Integer)args[argIndex++]).intValue(),
						((Integer)args[argIndex++]).intValue());
			} else if (opCode == DrawOp.fillRoundRect) {
				g.fillRoundRect(((Integer)args[argIndex++]).intValue(),
						((Integer)args[argIndex++]).intValue(),
						((Integer)args[argIndex++]).intValue(),
						((Integer)args[argIndex++]).intValue(),
						((Integer)args[argIndex++]).intValue(),
						((Integer)args[argIndex++]).intValue());
			} else if (opCode == DrawOp.copyArea) {
				// Arguments are x, y, width, height, then dx and dy, the offset the area is copied
				// by.
				g.copyArea(
						((Integer)args[argIndex++]).intValue(),
						((Integer)args[argIndex++]).intValue(),
						((Integer)args[argIndex++]).intValue(),
						((Integer)args[argIndex++]).intValue(),
						((Integer)args[argIndex++]).intValue(),
						((Integer)args[argIndex++]).intValue());
			} else if (opCode == DrawOp.clipRect) {
				// clipRect intersects with the current clip, while setClipRect below replaces it
				// outright.
				g.clipRect(((Integer)args[argIndex++]).intValue(),
						((Integer)args[argIndex++]).intValue(),
						((Integer)args[argIndex++]).intValue(),
						((Integer)args[argIndex++]).intValue());
			} else if (opCode == DrawOp.setClipRect) {
				g.setClip(((Integer)args[argIndex++]).intValue(),
						((Integer)args[argIndex++]).intValue(),
						((Integer)args[argIndex++]).intValue(),
						((Integer)args[argIndex++]).intValue());
			} else if (opCode == DrawOp.drawLine) {
				g.drawLine(((Integer)args[argIndex++]).intValue(),
						((Integer)args[argIndex++]).intValue(),
						((Integer)args[argIndex++]).intValue(),
						((Integer)args[argIndex++]).intValue());
			} else if (opCode == DrawOp.fillRect) {
				g.fillRect(((Integer)args[argIndex++]).intValue(),
						((Integer)args[argIndex++]).intValue(),
						((Integer)args[argIndex++]).intValue(),
						((Integer)args[argIndex++]).intValue());
			} else if (opCode == DrawOp.clearRect) {
				g.clearRect(((Integer)args[argIndex++]).intValue(),
						((Integer)args[argIndex++]).intValue(),
						((Integer)args[argIndex++]).intValue(),
						((Integer)args[argIndex++]).intValue());
			} else if (opCode == DrawOp.drawOval) {
				g.drawOval(((Integer)args[argIndex++]).intValue(),
						((Integer)args[argIndex++]).intValue(),
						((Integer)args[argIndex++]).intValue(),
						((Integer)args[argIndex++]).intValue());
			} else if (opCode == DrawOp.fillOval) {
				g.fillOval(((Integer)args[argIndex++]).intValue(),
						((Integer)args[argIndex++]).intValue(),
						((Integer)args[argIndex++]).intValue(),
						((Integer)args[argIndex++]).intValue());
			} else if (opCode == DrawOp.setFont) {
				g.setFont((Font)args[argIndex++]);
			} else if (opCode == DrawOp.setXorMode) {
				g.setXORMode((Color)args[argIndex++]);
			} else if (opCode == DrawOp.setColor) {
				g.setColor((Color)args[argIndex++]);
			} else if (opCode == DrawOp.setBackground) {
				g.setBackground((Color)args[argIndex++]);
			} else if (opCode == DrawOp.setTransformRef) {
				// args[0] indexes transforms saved by earlier saveTransform ops on this slide.
				AffineTransform r = slide.getTransform(((Integer)args[0]).intValue());
				// When the slide returns null for the index, the context keeps its current
				// transform.
				if (r != null) {
					g.setTransform(r);
				}
			} else if (opCode == DrawOp.saveTransform) {
				// Must replay before any setTransformRef that refers to this transform's index.
				slide.addTransform(g.getTransform());
			} else if (opCode == DrawOp.transform) {
				// Concatenates with the current transform rather than replacing it, unlike
				// setTransformRef.
				g.transform((AffineTransform)args[argIndex++]);
			} else if (opCode == DrawOp.shear) {
				// Scale, shear, translate and rotate all take Double arguments except translate,
				// which takes two Integers.
				g.shear(((Double)args[argIndex++]).doubleValue(),
						((Double)args[argIndex++]).doubleValue());
			} else if (opCode == DrawOp.scale) {
				g.scale(((Double)args[argIndex++]).doubleValue(),
						((Double)args[argIndex++]).doubleValue());
			}  else if (opCode == DrawOp.translateDouble) {
				//x, y
				g.translate(((Double)args[argIndex++]).doubleValue(),
						((Double)args[argIndex++]).doubleValue());
			} else if (opCode == DrawOp.translate) {
				//x, y
				g.translate(((Integer)args[argIndex++]).intValue(),
						((Integer)args[argIndex++]).intValue());
			} else if (opCode == DrawOp.rotateAt) {
				//theta x y
				g.rotate(((Double)args[argIndex++]).doubleValue(),
						((Double)args[argIndex++]).doubleValue(),
						((Double)args[argIndex++]).doubleValue());
			} else if (opCode == DrawOp.rotate) {
				//theta
				g.rotate(((Double)args[argIndex++]).doubleValue());
			} else if (opCode == DrawOp.setStroke) {
				// The stroke object in args is changed in place, so every replay of this op sets
				// its pattern again.
				Stroke st = (Stroke)args[argIndex++];
				// For a TextStroke, a non-negative mode is an index into shapeSource for the
				// pattern shape; a negative mode leaves the pattern unchanged.
				if (st instanceof TextStroke && ((TextStroke)st).mode >= 0) {
					((TextStroke)st).pattern = (Shape)
					shapeSource.get(((TextStroke)st).mode);
				}
				g.setStroke(st);
			} else if (opCode == DrawOp.setCompositeOp) {
				// An op with an empty argument array leaves the composite unchanged.
				if (args.length > 0) {
					g.setComposite((Composite) args[argIndex++]);
				}
			}
	}
}
