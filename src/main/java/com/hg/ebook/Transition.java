package com.hg.ebook;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Arc2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.Random;

/**
 * The set of transition effects from one image to another,
 * rendered frame by frame.
 */
public class Transition {
	public static final int NO_EFFECT = -2;
	public static final int RANDOM = -1;
	public static final int WIPE_FROM_LEFT = 0;
	public static final int WIPE_FROM_RIGHT = 1;
	public static final int WIPE_FROM_TOP = 2;
	public static final int WIPE_FROM_BOTTOM = 3;
	public static final int CENTER_RECT = 4;
	public static final int VERTICAL_STRIPES = 5;
	public static final int HORIZONTAL_STRIPES = 6;
	public static final int ARCS_1 = 7;
	public static final int ARCS_2 = 8;
	public static final int ARCS_3 = 9;
	public static final int ARCS_4 = 10;
	public static final int ARCS_8 = 11;
	public static final int SLIDE_FROM_LEFT = 12;
	public static final int SLIDE_FROM_RIGHT = 13;
	public static final int SLIDE_FROM_TOP = 14;
	public static final int SLIDE_FROM_BOTTOM = 15;
	public static final int SLIDE_FROM_TOP_LEFT = 16;
	public static final int SLIDE_FROM_TOP_RIGHT = 17;
	public static final int SLIDE_FROM_BOTTOM_LEFT = 18;
	public static final int SLIDE_FROM_BOTTOM_RIGHT = 19;
	public static final int ROTATE = 20;
	public static final int PUSH_LEFT = 21;
	public static final int PUSH_RIGHT = 22;
	public static final int PUSH_UP = 23;
	public static final int PUSH_DOWN = 24;
	public int effect;
	public BufferedImage fromImage;
	public BufferedImage toImage;
	public BufferedImage output;
	public int steps;
	public static final int LAST_EFFECT = 24;
	
	/**
	 * steps must be above zero, and frames run from 0 to steps - 1. The last frame is an exact
	 * copy of toImage.
	 */
	public Transition (BufferedImage fromImage, BufferedImage toImage, int steps, int effect) {
		// Save the from and to images, save the transition steps expected (render
		// output will depend on this), and determine which effect to use if not specified
		this.fromImage = fromImage;
		this.toImage = toImage;
		this.steps = steps;
		
		if (effect == RANDOM) {
			// The modulus by 21 keeps random picks at ROTATE or below, so push effects are never
			// chosen.
			this.effect = Math.abs(new Random().nextInt()) % (ROTATE + 1);
		} else {
			this.effect = effect;
		}
	}
	
	/**
	 * Render an output frame between from and to, appropriate for "step" in an entire transition.
	 * @param step Integer representing which frame is desired
	 * @return BufferedImage with new frame
	 */
	public BufferedImage renderFrame (int step) {
		// On the last frame, just return the final view
		if (step == steps - 1) {
			output = new BufferedImage(toImage.getWidth(), toImage.getHeight(), BufferedImage.TYPE_INT_ARGB);
			((Graphics2D)output.getGraphics()).drawImage(this.toImage, null, 0, 0);
		} else {
			// Prepare the output image
			output = new BufferedImage(toImage.getWidth(), toImage.getHeight(), BufferedImage.TYPE_INT_ARGB);
			Graphics2D g;
			
			g = (Graphics2D)output.getGraphics();
			// Image size as doubles
			double w = toImage.getWidth();
			double h = toImage.getHeight();
			Shape shape = null;
			
			if (effect >= PUSH_LEFT && effect <= PUSH_DOWN) {
				// Handle the push effects now
				if (fromImage != null) {
					if (effect == PUSH_LEFT) {
						// Push effects scale the images rather than move them, and use step, not
						// step + 1. Example: w 800, steps 10, step 3 draws fromImage at x 240 with
						// width 560, and toImage at x 0 with width 240.
						g.drawImage(fromImage, (int)(w * step / steps), 0, (int)(w * (steps - step) / steps), (int)h, null);
					} else if (effect == PUSH_RIGHT) {
						g.drawImage(fromImage, 0, 0, (int)(w * (steps - step) / steps), (int)h, null);
					} else if (effect == PUSH_UP) {
						g.drawImage(fromImage, 0, (int)(h * step / steps), (int)w, (int)(h * (steps - step) / steps), null);
					} else if (effect == PUSH_DOWN) {
						g.drawImage(fromImage, 0, 0, (int)w, (int)(h * (steps - step) / steps), null);
					}
				}
				if (effect == PUSH_LEFT) {
					g.drawImage(toImage, 0, 0, (int)(w * step / steps), (int)h, null);
				} else if (effect == PUSH_RIGHT) {
					g.drawImage(toImage, (int)(w * (steps - step) / steps), 0, (int)(w * step / steps), (int)h, null);
				} else if (effect == PUSH_UP) {
					g.drawImage(toImage, 0, 0, (int)w, (int)(h * step / steps), null);
				} else if (effect == PUSH_DOWN) {
					g.drawImage(toImage, 0, (int)(h * (steps - step) / steps), (int)w, (int)(h * step / steps), null);
				}
				
				return output;
			} else {
				if (fromImage != null) {
					// Draw the from image underneath
					g.drawImage(fromImage, null, 0, 0);
					// The SRC alpha grows as (step + 1) / steps, e.g. 0.5 at step 4 of 10. Without
					// a fromImage, toImage is drawn fully opaque.
					g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC, (float)((step + 1.0) / steps)));
				}

				// Clip shape for the effect
				if (effect == WIPE_FROM_LEFT) {
					// Wipes use step + 1, so the first frame already shows one slice; w 800 and
					// steps 10 give 80 px at step 0.
					shape = new Rectangle2D.Double(0, 0, w / steps * (step + 1), h);
				} else if (effect == WIPE_FROM_RIGHT) {
					shape = new Rectangle2D.Double(w - w / steps * (step + 1), 0, w / steps * (step + 1), h);
				} else if (effect == WIPE_FROM_TOP) {
					shape = new Rectangle2D.Double(0, 0, w, h / steps * (step + 1));
				} else if (effect == WIPE_FROM_BOTTOM) {
					shape = new Rectangle2D.Double(0, h - h / steps * (step + 1), w, h / steps * (step + 1));
				} else if (effect == CENTER_RECT) {
					shape = new Rectangle2D.Double(w / 2 - w / steps / 2 * (step + 1), h / 2 - h / steps / 2 * (step + 1), w / steps * (step + 1), h / steps * (step + 1));
				} else if (effect == VERTICAL_STRIPES) {
					GeneralPath path;
					int strips;
					double width;
					
					path = new GeneralPath();
					strips = 6;
					width = w / strips;
		
					for (int i = 0; i < strips; i++) {
						// Six stripes, each growing rightward from its own left edge until it
						// fills its sixth of the width.
						path.append(new Rectangle2D.Double((int)(width * i), 0, (int)(width / steps * (step + 1)), h), true);
					}
		
					shape = path;
				} else if (effect == HORIZONTAL_STRIPES) {
					GeneralPath path;
					int strips;
					double height;
					
					path = new GeneralPath();
					strips = 6;
					height = h / strips;
		
					for (int i = 0; i < strips; i++) {
						path.append(new Rectangle2D.Double(0, (int)(height * i), w, (int)(height / steps * (step + 1))), true);
					}
		
					shape = path;
				} else if (effect == ARCS_1) {
					shape = createArcShape(w, h, step, 1);
				} else if (effect == ARCS_2) {
					shape = createArcShape(w, h, step, 2);
				} else if (effect == ARCS_3) {
					shape = createArcShape(w, h, step, 3);
				} else if (effect == ARCS_4) {
					shape = createArcShape(w, h, step, 4);
				} else if (effect == ARCS_8) {
					shape = createArcShape(w, h, step, 8);
				}
				if (shape != null) {
					g.setClip(shape);
				}
	
				double tx = 0;
				double ty = 0;
	
				// If this is a slide effect, figure out how much to adjust rect
				if (effect == SLIDE_FROM_LEFT || effect == SLIDE_FROM_TOP_LEFT || effect == SLIDE_FROM_BOTTOM_LEFT) {
					// Slides start almost fully off-screen and reach offset 0 on the last step; w
					// 800, steps 10, step 0 gives tx -720.
					tx = w / steps * (step + 1) - w;
				}
				if (effect == SLIDE_FROM_RIGHT || effect == SLIDE_FROM_BOTTOM_RIGHT || effect == SLIDE_FROM_TOP_RIGHT) {
					tx = w - w / steps * (step + 1);
				}
				if (effect == SLIDE_FROM_TOP || effect == SLIDE_FROM_TOP_LEFT || effect == SLIDE_FROM_TOP_RIGHT) {
					ty = h / steps * (step + 1) - h;
				}
				if (effect == SLIDE_FROM_BOTTOM || effect == SLIDE_FROM_BOTTOM_LEFT || effect == SLIDE_FROM_BOTTOM_RIGHT) {
					ty = h - h / steps * (step + 1);
				}
				if (effect == ROTATE) {
					g.rotate(Math.toRadians(360.0 / steps * (step + 1)), w / 2, h / 2);
				}
				// Effects with no clip, offset or rotation simply draw toImage in full.
				g.drawImage(toImage, null, (int)tx, (int)ty);
				return output;
			}	
		}		
		
		return output;
	}
	
	/**
	 * Creates an arc shape of given count number of arcs, positioned appropriate
	 * for positioning within an area of (0,0,w,h) and stage "step" out of "this.steps"
	 * @param w - width of bounding box
	 * @param h - height of bounding box
	 * @param step - which step of "this.steps" 
	 * @param count - how many arcs
	 * @return the combined arc shape
	 */
	private Shape createArcShape (double w, double h, int step, int count) {
		Arc2D arc;
		GeneralPath gp;
		int diameter;
		
		// Be sure arcs can reach corners in maximum size
		diameter = (int)Math.pow(Math.pow(w, 2) + Math.pow(h, 2), .5);

		gp = new GeneralPath();

		for (int i = 0; i < count; i++) {
			arc = new Arc2D.Double();
			// Arcs start at the top and sweep clockwise, spaced 360/count apart; with count 4 they
			// start at 90, 0, -90 and -180.
			arc.setAngleStart(90 - i * 360 / count);
			arc.setAngleExtent(-360.0 / count / this.steps * (step + 1));
			arc.setFrame((w - diameter) / 2, (h - diameter) / 2, diameter, diameter);
			arc.setArcType(Arc2D.PIE);
	
			gp.append(arc, false);
		}
		
		return gp;
	}
}
