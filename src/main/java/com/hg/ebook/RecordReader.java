/*
 * Decodes a stream of length-prefixed drawing records into DrawOp objects and exposes them through
 * the Iterator interface. hasNext reads the next record and caches it, and next returns that
 * cached record, so each next must follow a hasNext. readRecord reads an int size and that many
 * bytes, then parses from them a command byte, an int id and arguments whose layout depends on the
 * command; slide resolves image ids for texture paints. Helper readers decode optional colors,
 * fonts and transforms that begin with a presence byte equal to 1, and UTF-8 strings prefixed by
 * an int byte length.
 */
package com.hg.ebook;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Rectangle;
import java.awt.TexturePaint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;

public class RecordReader implements Iterator {

	public RecordReader(InputStream stream, Slide slide) {
		// DataInputStream reads multi-byte values big-endian; buffering avoids one underlying read
		// per field.
		input = new DataInputStream(new BufferedInputStream(stream));
		this.slide = slide;
	}

	// Each record is a length-prefixed block holding a command byte, an id and
	// the command-specific arguments.
	public DrawOp readRecord(DataInputStream stream) {
		byte data[] = null;
		// If the size cannot be read (end of stream) or is negative, null is returned, and hasNext
		// reports that as the end of iteration.
		try {
			int size = stream.readInt();
			data = readBlock(stream, size);
		} catch (Exception e) {
			return null;
		}

		try {
			// Parsing from an in-memory copy keeps each record separate: reading past its end
			// throws EOFException instead of eating the next record, unread trailing bytes are
			// dropped, and available() in readCount measures only the bytes left in this record.
			stream = new DataInputStream(new ByteArrayInputStream(data));
			byte command = stream.readByte();
			int id = stream.readInt();
			// Commands that match no branch below keep this empty argument array.
			Object args[] = new Object[0];
			if (command == DrawOp.drawString) {
				float param[] = new float[4];

				String text = readString(stream);
				param[0] = stream.readFloat();
				param[1] = stream.readFloat();
				param[2] = stream.readFloat();
				param[3] = stream.readFloat();
				int fontSize = stream.readInt();
				// The layout is: text, four floats, then an int font size.
				args = new Object[] { text, new Float(param[0]), new Float(param[1]),
						new Float(param[2]), new Float(param[3]), new Integer(fontSize) };
			} else if (command == DrawOp.drawTextShaped) {
				float param[] = new float[4];

				String text = readString(stream);
				param[0] = stream.readFloat();
				param[1] = stream.readFloat();
				param[2] = stream.readFloat();
				param[3] = stream.readFloat();
				int fontSize = stream.readInt();
				// Each matrix entry is a 4-byte float, so the count is checked against that size.
				int count = readCount(stream, 4);
				float matrix[] = new float[count];
				for (int ii = 0; ii < matrix.length; ii++) {
					matrix[ii] = stream.readFloat();
				}
				args = new Object[] { text, new Float(param[0]), new Float(param[1]),
						new Float(param[2]), new Float(param[3]), new Integer(fontSize),
						matrix };
			} else if (command == DrawOp.shapeHotspot || command == DrawOp.linkHotspot) {
				// A hotspot is a string followed by an int.
				args = new Object[] { readString(stream), new Integer(stream.readInt()) };
			} else if (command == DrawOp.fillShape || command == DrawOp.drawShape || command == DrawOp.clipShape || command == DrawOp.setClipShape) {
				args = new Object[] { new Integer(stream.readInt()) };
			} else if (command == DrawOp.setPaint) {
				int kind = stream.readInt();

				// Kind 0 is a plain color, 1 a texture from a slide image, 2 a two-color gradient,
				// and 3 or 4 are delegated to GradientPaintIO. Unknown kinds, and any Throwable
				// from kinds 3 or 4, leave a one-element array holding null.
				if (kind == 0) {
					args = new Object[] { readColor(stream) };
				} else if (kind == 1) {
					// Arguments are evaluated left to right, so the image id is read before the
					// four doubles of the anchor rectangle (x, y, width, height).
					args = new Object[] { new TexturePaint(slide.loadImage(readInteger(stream)),
							new Rectangle2D.Double(stream.readDouble(), stream.readDouble(),
									stream.readDouble(), stream.readDouble())) };
				} else if (kind == 2) {
					args = new Object[] { new GradientPaint(stream.readFloat(),
							stream.readFloat(), readColor(stream),
							stream.readFloat(), stream.readFloat(),
							readColor(stream), stream.readBoolean()) };
				} else if (kind == 3 || kind == 4) {
					try {
						args = new Object[] { GradientPaintIO.readPaint(stream, kind) };
					} catch (Throwable t) {
						args = new Object[1];
					}
				} else {
					args = new Object[1];
				}
			} else if (command == DrawOp.drawPolygon || command == DrawOp.drawPolyline || command == DrawOp.fillPolygon) {
				// Each point takes two 4-byte ints, hence item size 8; all x values come first,
				// then all y values.
				int count = readCount(stream, 8);
				int xpoints[] = new int[count];
				int ypoints[] = new int[count];
				for (int ii = 0; ii < xpoints.length; ii++) {
					xpoints[ii] = stream.readInt();
				}
				for (int ii = 0; ii < ypoints.length; ii++) {
					ypoints[ii] = stream.readInt();
				}
				args = new Object[] { xpoints, ypoints, new Integer(count) };
			} else if (command == DrawOp.drawRenderedImage || command == DrawOp.drawRenderedImageTransform) {
				args = new Object[] { readInteger(stream), readTransform(stream) };
			} else if (command == DrawOp.drawImageColor) {
				args = new Object[] { readInteger(stream), readInteger(stream), readInteger(stream),
						readColor(stream) };
			} else if (command == DrawOp.drawImageAt || command == DrawOp.drawImage) {
				args = new Object[] { readInteger(stream), readInteger(stream), readInteger(stream) };
			} else if (command == DrawOp.drawImageScaledColor) {
				args = new Object[] { readInteger(stream), readInteger(stream), readInteger(stream),
						readInteger(stream), readInteger(stream), readColor(stream) };
			} else if (command == DrawOp.drawImageScaled) {
				args = new Object[] { readInteger(stream), readInteger(stream), readInteger(stream),
						readInteger(stream), readInteger(stream) };
			} else if (command == DrawOp.drawImageRegionColor) {
				args = new Object[] { readInteger(stream), readInteger(stream), readInteger(stream),
						readInteger(stream), readInteger(stream), readInteger(stream),
						readInteger(stream), readInteger(stream), readInteger(stream),
						readColor(stream) };
			} else if (command == DrawOp.drawImageRegion) {
				args = new Object[] { readInteger(stream), readInteger(stream), readInteger(stream),
						readInteger(stream), readInteger(stream), readInteger(stream),
						readInteger(stream), readInteger(stream), readInteger(stream) };
			} else if (command == DrawOp.drawArc || command == DrawOp.fillArc || command == DrawOp.drawRoundRect
					|| command == DrawOp.fillRoundRect || command == DrawOp.copyArea) {
				// Six ints are read in order for every command in this group; what they mean is
				// left to the code that consumes the DrawOp.
				int a = stream.readInt();
				int b = stream.readInt();
				int c = stream.readInt();
				int d = stream.readInt();
				int e = stream.readInt();
				int f = stream.readInt();
				args = new Object[] { new Integer(a), new Integer(b), new Integer(c), new Integer(d), new Integer(e), new Integer(f) };
			} else if (command == DrawOp.clipRect || command == DrawOp.setClipRect || command == DrawOp.drawLine
					|| command == DrawOp.fillRect || command == DrawOp.clearRect || command == DrawOp.drawOval
					|| command == DrawOp.fillOval) {
				int a = stream.readInt();
				int b = stream.readInt();
				int c = stream.readInt();
				int d = stream.readInt();
				args = new Object[] { new Integer(a), new Integer(b), new Integer(c), new Integer(d) };
			} else if (command == DrawOp.setFont) {
				args = new Object[] { readFont(stream) };
			} else if (command == DrawOp.setXorMode || command == DrawOp.setColor || command == DrawOp.setBackground) {
				args = new Object[] { readColor(stream) };
			} else if (command == DrawOp.setTransformRef) {
				args = new Object[] { new Integer(stream.readInt()) };
			} else if (command == DrawOp.transform) {
				args = new Object[] { readTransform(stream) };
			} else if (command == DrawOp.shear || command == DrawOp.scale || command == DrawOp.translateDouble) {
				args = new Object[] { new Double(stream.readDouble()), new Double(stream.readDouble()) };
			} else if (command == DrawOp.translate) {
				args = new Object[] { new Integer(stream.readInt()), new Integer(stream.readInt()) };
			} else if (command == DrawOp.rotateAt) {
				args = new Object[] { new Double(stream.readDouble()), new Double(stream.readDouble()), new Double(stream.readDouble()) };
			} else if (command == DrawOp.rotate) {
				args = new Object[] { new Double(stream.readDouble()) };
			} else if (command == DrawOp.setCompositeOp) {
				int type = stream.readInt();
				// Only type 0 (an AlphaComposite rule int and an alpha float) produces an
				// argument; other types leave args empty.
				if (type == 0) {
					args = new Object[] { AlphaComposite.getInstance(stream.readInt(), stream.readFloat()) };
				}
			} else if (command == DrawOp.setStroke) {
				byte kind = stream.readByte();
				// Kind 1 is a BasicStroke, kind 2 a TextStroke built from text, a font and two
				// flags, kind 3 a TextStroke from an int and a float; any other kind leaves args
				// empty.
				if (kind == 1) {
					float width = stream.readFloat();
					int cap = stream.readInt();
					int join = stream.readInt();
					float miterlimit = stream.readFloat();
					int count = readCount(stream, 4);
					float[] dash = new float[count];
					// An empty dash list becomes null, which BasicStroke treats as a solid line; a
					// zero-length array would make BasicStroke throw.
					if (dash.length == 0) {
						dash = null;
					} else {
						for (int ii = 0; ii < dash.length; ii++) {
							dash[ii] = stream.readFloat();
						}
					}
					float dash_phase = stream.readFloat();
					args = new Object[] { new BasicStroke(width, cap, join, miterlimit, dash, dash_phase) };
				} else if (kind == 2) {
					String str = readString(stream);
					Font font = readFont(stream);
					boolean fitWidth = stream.readBoolean();
					boolean repeat = stream.readBoolean();
					TextStroke ts = new TextStroke(str, font, fitWidth, repeat);
					args = new Object[] { ts };
				} else if (kind == 3) {
					TextStroke ts = new TextStroke(stream.readInt(), stream.readFloat());
					args = new Object[] { ts };
				}
			} else if (command == DrawOp.setAnimation) {
				args = new Object[] { new Integer(stream.readInt()), new Integer(stream.readInt()),
						new Integer(stream.readInt()), new Integer(stream.readInt()) };
			} else if (command == DrawOp.formField) {
				// Layout: name, bounds as x, y, width, height, a type string, then a count of
				// key/value string pairs. A negative count adds nothing, and for a duplicate key
				// the last value wins.
				String name = readString(stream);
				Rectangle bounds = new Rectangle(stream.readInt(), stream.readInt(), stream.readInt(), stream.readInt());
				String type = readString(stream);
				int count = stream.readInt();
				HashMap attributes = new HashMap();
				for (int ii = 0; ii < count; ii++) {
					attributes.put(readString(stream), readString(stream));
				}
				args = new Object[] { name, bounds, type, attributes };
			}
			return new DrawOp(command, id, args);
		} catch (IOException e) {
			// A malformed record yields a DrawOp with command 0 instead of null, so iteration
			// carries on past it.
			return new DrawOp(0, 0, new Object[0]);
		}
	}
	private DataInputStream input;
	private Slide slide;

	/**
	 * A leading byte of 1 means family, style and size follow; any other value means no font, and
	 * nothing more is read.
	 */
	private static Font readFont(DataInputStream input) throws IOException {
		byte b = input.readByte();
		if (b == 1) {
			String family = readString(input);
			int style = input.readInt();
			int size = input.readInt();
			return new Font(family, style, size);
		} else {
			return null;
		}
	}

	/**
	 * For example, a stored byte of -1 becomes 255.
	 */
	private static int readUnsignedByte(DataInputStream input) throws IOException {
		int i = input.readByte();
		if (i < 0) {
			i += 0x100;
		}
		return i;
	}

	protected static Color readColor(DataInputStream input) throws IOException {
		byte b = input.readByte();
		if (b == 1) {
			// Components are read in red, green, blue, alpha order.
			return new Color(readUnsignedByte(input),
					readUnsignedByte(input),
					readUnsignedByte(input), readUnsignedByte(input));
		} else {
			return null;
		}
	}

	protected static String readString(DataInputStream input) throws IOException {
		// A negative length makes readBlock throw EOFException.
		int len = input.readInt();
		byte bytes[] = readBlock(input, len);
		return new String(bytes, ENCODING);
	}

	/**
	 * Copies in chunks of up to 8192 bytes, and the buffer's starting capacity is capped so a huge
	 * declared size does not allocate up front. For example, size 20000 reads 8192, 8192 and 3616.
	 * At end of stream it stops early and returns fewer bytes than asked for.
	 */
	private static byte[] readBlock(DataInputStream input, int size) throws IOException {
		if (size < 0) {
			throw new EOFException();
		}
		byte buffer[] = new byte[8192];
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(size, buffer.length));
		int remaining = size;
		while (remaining > 0) {
			int n = input.read(buffer, 0, Math.min(remaining, buffer.length));
			if (n < 0) {
				break;
			}
			out.write(buffer, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}

	/**
	 * Rejects counts that cannot fit in the remaining bytes before any array is allocated; for
	 * example, with 40 bytes left and itemSize 8, at most 5 items are allowed.
	 */
	private static int readCount(DataInputStream input, int itemSize) throws IOException {
		int count = input.readInt();
		if (count < 0 || count > input.available() / itemSize) {
			throw new EOFException();
		}
		return count;
	}
	private final static String ENCODING = "UTF-8";

	protected static AffineTransform readTransform(DataInputStream input) throws IOException {
		byte b = input.readByte();
		if (b == 1) {
			// The six doubles are stored in the AffineTransform constructor's order: m00, m10,
			// m01, m11, m02, m12.
			double m00 = input.readDouble(), m10 = input.readDouble();
			double m01 = input.readDouble(), m11 = input.readDouble();
			double m02 = input.readDouble(), m12 = input.readDouble();
			return new AffineTransform(m00, m10, m01, m11, m02, m12);
		} else {
			return null;
		}
	}

	private static Integer readInteger(DataInputStream input) throws IOException {
		return new Integer(input.readInt());
	}
	/**
	 * The record read by the last hasNext call.
	 */
	private DrawOp current;

	public boolean hasNext() {
		// Each call consumes one record, so calling hasNext twice without next skips a record.
		current = readRecord(input);
		if (current != null) {
			return true;
		} else {
			return false;
		}
	}

	public Object next() {
		// Returns null before the first hasNext, or after hasNext has returned false.
		return current;
	}

	public void remove() {
	}
}
