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

/**
 * Iterator over the draw records of a stream. hasNext() reads and keeps the next record, and
 * next() returns that kept record. Calling hasNext() twice therefore skips a record, and calling
 * next() twice returns the same one.
 */
public class RecordReader implements Iterator {

	public RecordReader(InputStream stream, Slide slide) {
		input = new DataInputStream(new BufferedInputStream(stream));
		resources = slide;
	}

	// Each record is a length-prefixed block holding a command byte, an id and
	// the command-specific arguments.
	public DrawOp readRecord(DataInputStream stream) {
		// If the length or the block cannot be read, the method returns null, which ends the
		// iteration. readBlock returns a short array at end of stream instead of throwing.
		byte data[] = null;
		try {
			int size = stream.readInt();
			data = readBlock(stream, size);
		} catch (Exception e) {
			return null;
		}

		try {
			// Arguments are parsed only from this record's own bytes, so reading too few or too
			// many of them never shifts the start of the next record.
			stream = new DataInputStream(new ByteArrayInputStream(data));
			byte command = stream.readByte();
			int id = stream.readInt();
			Object args[] = new Object[0];
			if (command == 5) {
				float param[] = new float[4];

				String imageName = readString(stream);
				param[0] = stream.readFloat();
				param[1] = stream.readFloat();
				param[2] = stream.readFloat();
				param[3] = stream.readFloat();
				int flags = stream.readInt();
				args = new Object[] { imageName, new Float(param[0]), new Float(param[1]),
						new Float(param[2]), new Float(param[3]), new Integer(flags) };
			} else if (command == 56) {
				float param[] = new float[4];

				String imageName = readString(stream);
				param[0] = stream.readFloat();
				param[1] = stream.readFloat();
				param[2] = stream.readFloat();
				param[3] = stream.readFloat();
				int flags = stream.readInt();
				// The matrix count is bounded by the bytes left at 4 per float. For example, 40
				// bytes left allows at most 10.
				int count = readCount(stream, 4);
				float matrix[] = new float[count];
				for (int ii = 0; ii < matrix.length; ii++) {
					matrix[ii] = stream.readFloat();
				}
				args = new Object[] { imageName, new Float(param[0]), new Float(param[1]),
						new Float(param[2]), new Float(param[3]), new Integer(flags),
						matrix };
			} else if (command == 57 || command == 60) {
				args = new Object[] { readString(stream), new Integer(stream.readInt()) };
			} else if (command == 10 || command == 9 || command == 23 || command == 31) {
				args = new Object[] { new Integer(stream.readInt()) };
			} else if (command == 12) {
				int kind = stream.readInt();

				if (kind == 0) {
					args = new Object[] { readColor(stream) };
				} else if (kind == 1) {
					args = new Object[] { new TexturePaint(resources.loadImage(readInteger(stream)),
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
						// Any failure while reading the gradient keeps the record, with a single
						// null paint argument.
						args = new Object[1];
					}
				} else {
					args = new Object[1];
				}
			} else if (command == 43 || command == 42 || command == 44) {
				// Each point is two ints, so an item is 8 bytes, all x values first and then all y
				// values.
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
			} else if (command == 45 || command == 53) {
				args = new Object[] { readInteger(stream), readTransform(stream) };
			} else if (command == 48) {
				args = new Object[] { readInteger(stream), readInteger(stream), readInteger(stream),
						readColor(stream) };
			} else if (command == 52 || command == 46) {
				args = new Object[] { readInteger(stream), readInteger(stream), readInteger(stream) };
			} else if (command == 49) {
				args = new Object[] { readInteger(stream), readInteger(stream), readInteger(stream),
						readInteger(stream), readInteger(stream), readColor(stream) };
			} else if (command == 47) {
				args = new Object[] { readInteger(stream), readInteger(stream), readInteger(stream),
						readInteger(stream), readInteger(stream) };
			} else if (command == 51) {
				args = new Object[] { readInteger(stream), readInteger(stream), readInteger(stream),
						readInteger(stream), readInteger(stream), readInteger(stream),
						readInteger(stream), readInteger(stream), readInteger(stream),
						readColor(stream) };
			} else if (command == 50) {
				args = new Object[] { readInteger(stream), readInteger(stream), readInteger(stream),
						readInteger(stream), readInteger(stream), readInteger(stream),
						readInteger(stream), readInteger(stream), readInteger(stream) };
			} else if (command == 40 || command == 41 || command == 36 || command == 37 || command == 32) {
				int a = stream.readInt();
				int b = stream.readInt();
				int c = stream.readInt();
				int d = stream.readInt();
				int e = stream.readInt();
				int f = stream.readInt();
				args = new Object[] { new Integer(a), new Integer(b), new Integer(c), new Integer(d), new Integer(e), new Integer(f) };
			} else if (command == 29 || command == 30 || command == 33 || command == 34 || command == 35
					|| command == 38 || command == 39) {
				int a = stream.readInt();
				int b = stream.readInt();
				int c = stream.readInt();
				int d = stream.readInt();
				args = new Object[] { new Integer(a), new Integer(b), new Integer(c), new Integer(d) };
			} else if (command == 28) {
				args = new Object[] { readFont(stream) };
			} else if (command == 27 || command == 25 || command == 22) {
				args = new Object[] { readColor(stream) };
			} else if (command == 21) {
				args = new Object[] { new Integer(stream.readInt()) };
			} else if (command == 20) {
				args = new Object[] { readTransform(stream) };
			} else if (command == 19 || command == 18 || command == 15) {
				args = new Object[] { new Double(stream.readDouble()), new Double(stream.readDouble()) };
			} else if (command == 14) {
				args = new Object[] { new Integer(stream.readInt()), new Integer(stream.readInt()) };
			} else if (command == 17) {
				args = new Object[] { new Double(stream.readDouble()), new Double(stream.readDouble()), new Double(stream.readDouble()) };
			} else if (command == 16) {
				args = new Object[] { new Double(stream.readDouble()) };
			} else if (command == 11) {
				// Any composite type other than 0 leaves args empty.
				int type = stream.readInt();
				if (type == 0) {
					args = new Object[] { AlphaComposite.getInstance(stream.readInt(), stream.readFloat()) };
				}
			} else if (command == 13) {
				byte kind = stream.readByte();
				if (kind == 1) {
					float width = stream.readFloat();
					int cap = stream.readInt();
					int join = stream.readInt();
					float miterlimit = stream.readFloat();
					int count = readCount(stream, 4);
					float[] dash = new float[count];
					// BasicStroke rejects an empty dash array, so no dashes is passed as null.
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
					boolean aa = stream.readBoolean();
					boolean am = stream.readBoolean();
					TextStroke ts = new TextStroke(str, font, aa, am);
					args = new Object[] { ts };
				} else if (kind == 3) {
					TextStroke ts = new TextStroke(stream.readInt(), stream.readFloat());
					args = new Object[] { ts };
				}
			} else if (command == 59) {
				args = new Object[] { new Integer(stream.readInt()), new Integer(stream.readInt()),
						new Integer(stream.readInt()), new Integer(stream.readInt()) };
			} else if (command == 61) {
				String c = readString(stream);
				Rectangle t = new Rectangle(stream.readInt(), stream.readInt(), stream.readInt(), stream.readInt());
				String d = readString(stream);
				int count = stream.readInt();
				HashMap h = new HashMap();
				for (int ii = 0; ii < count; ii++) {
					h.put(readString(stream), readString(stream));
				}
				args = new Object[] { c, t, d, h };
			}
			// Unrecognised commands still produce an op, with no arguments.
			return new DrawOp(command, id, args);
		} catch (IOException e) {
			// A truncated block yields a command-0 placeholder, so iteration continues rather than
			// stopping.
			return new DrawOp(0, 0, new Object[0]);
		}
	}
	private DataInputStream input;
	private Slide resources;

	/**
	 * A leading byte of 1 marks a font that is present; any other value returns null and reads
	 * nothing more.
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
	 * Maps a signed byte to the range 0..255; for example, -1 becomes 255.
	 */
	private static int readUnsignedByte(DataInputStream input) throws IOException {
		int i = input.readByte();
		if (i < 0) {
			i += 0x100;
		}
		return i;
	}

	/**
	 * Flag byte, then red, green, blue and alpha, each an unsigned byte.
	 */
	protected static Color readColor(DataInputStream input) throws IOException {
		byte b = input.readByte();
		if (b == 1) {
			return new Color(readUnsignedByte(input),
					readUnsignedByte(input),
					readUnsignedByte(input), readUnsignedByte(input));
		} else {
			return null;
		}
	}

	/**
	 * A 4-byte length followed by that many UTF-8 bytes.
	 */
	protected static String readString(DataInputStream input) throws IOException {
		int len = input.readInt();
		byte bytes[] = readBlock(input, len);
		return new String(bytes, ENCODING);
	}

	/**
	 * A negative size throws. Reading in 8 KB chunks makes memory grow with the bytes actually
	 * present rather than the claimed size, and the result is shorter than size if the stream ends
	 * first.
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
	 * Rejects a negative count and any count that needs more bytes than remain, at itemSize bytes
	 * per item.
	 */
	private static int readCount(DataInputStream input, int itemSize) throws IOException {
		int count = input.readInt();
		if (count < 0 || count > input.available() / itemSize) {
			throw new EOFException();
		}
		return count;
	}
	private final static String ENCODING = "UTF-8";

	/**
	 * Flag byte, then six doubles in the argument order of the AffineTransform constructor; any
	 * other flag returns null.
	 */
	protected static AffineTransform readTransform(DataInputStream input) throws IOException {
		byte b = input.readByte();
		if (b == 1) {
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
	private DrawOp current;

	public boolean hasNext() {
		current = readRecord(input);
		if (current != null) {
			return true;
		} else {
			return false;
		}
	}

	public Object next() {
		return current;
	}

	/**
	 * Removal is not supported and does nothing.
	 */
	public void remove() {
	}
}
