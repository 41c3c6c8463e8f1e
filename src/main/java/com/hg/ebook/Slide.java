package com.hg.ebook;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Slide is a single rendered slide
 */
public class Slide {
	/**
	 * A list of all the draw commands loaded from the page resource.
	 */
	protected ArrayList commands = new ArrayList();
	public ReportDocument deck;
	public int index;
	public ArrayList transforms = new ArrayList();
	private HashMap imageCache = new HashMap();
	private ArrayList shapeHotspots = null;
	private ArrayList linkHotspots = null;
	private ArrayList layers = null;
	private boolean hasLayers = false, layersScanned = false;
	
	/**
	 * Loads every draw record of the slide up front, so later renders and queries only walk the
	 * commands list.
	 */
	public Slide (ReportDocument deck, int index) {
		this.deck = deck;
		this.index = index;		
		// Resource names are one-based: slide index 0 reads resource "1".
		RecordReader recordReader = new RecordReader(openResource(String.valueOf(index + 1)), this);
		while (recordReader.hasNext()) {
			commands.add(recordReader.next());
		}
	}
	
	/**
	 * Returns null, not an empty list, when the slide has no text field records.
	 */
	public ArrayList getFormFields () {
		ArrayList fields = null;
		
		for (int i = 0; i < commands.size(); i++) {
			DrawOp drawOp = (DrawOp)commands.get(i);
			
			// Text field record
			if (drawOp.opCode == DrawOp.formField) {
				if (fields == null) {
					fields = new ArrayList();
				}
				fields.add(new FormField(
					(String)drawOp.args[0],
					(Rectangle)drawOp.args[1],
					(String)drawOp.args[2],
					(Map)drawOp.args[3]
				));
			}
		}

		return fields;
	}
		
	/**
	 * Returns null until renderPage has collected hotspots. Otherwise it returns the first entry
	 * whose shape contains the point, as {String, Shape}.
	 */
	public Object[] findShapeAt (int x, int y) {
		Object[] rect;
		
		rect = null;

		if (shapeHotspots != null) {
			for (int i = 0; i < shapeHotspots.size(); i++) {
				if (((Shape)((Object[])shapeHotspots.get(i))[1]).contains(x, y)) {
					return (Object[])shapeHotspots.get(i);
				}
			}
		} else {
			return rect;
		}		
		
		return rect;
	}
	
	/**
	 * Links take precedence over shapes at the same point. Both hotspot lists are created
	 * together, so testing shapeHotspots covers linkHotspots too.
	 */
	public Object[] findLinkAt (int x, int y) {
		Object[] link;
		
		link = null;

		if (shapeHotspots != null) {
			for (int i = 0; i < linkHotspots.size(); i++) {
				if (((Shape)((Object[])linkHotspots.get(i))[1]).contains(x, y)) {
					link = (Object[])linkHotspots.get(i);
					break;
				}
			}

			if (link == null) {
				// Check the shapes if we didn't find a link here
				for (int i = 0; i < shapeHotspots.size(); i++) {
					if (((Shape)((Object[])shapeHotspots.get(i))[1]).contains(x, y)) {
						return (Object[])shapeHotspots.get(i);
					}
				}				
			}			
		} else {
			return link;
		}		
		
		return link;
	}
	
	public InputStream openResource (String resourceName) {
		return deck.openResource(resourceName);
	}
	
	/**
	 * Whatever is loaded is cached under the id, including the fallback image or a null from
	 * ImageIO.read, so each resource is read at most once.
	 */
	public BufferedImage loadImage (int id) {
		String	site = String.valueOf(id);
		BufferedImage img;

		// Check to see if we have the image in the image cache
		if (imageCache.containsKey(site) == true) {
			// Return the named BufferedImage from the image cache hash
			return (BufferedImage)imageCache.get(site);
		} else {
			// Try to add the image to the image cache
			try {
				// Image resources are named "img" plus the id, e.g. "img7".
				img = ImageIO.read(openResource("img" + site));
			} catch (IOException ex) {
				// Fall back to a small placeholder image
				img = new BufferedImage(1, 10, BufferedImage.TYPE_BYTE_GRAY);
			}
			imageCache.put(site, img);
			
			return img;
		}		
	}
	
	public void render (Graphics2D g) {
		renderPage(g, true);
	}
	
	/**
	 * Contexts start with g at index 0, and records pick their target by index. Hotspots are
	 * collected only on the first render and kept afterwards, and hotspot records are never drawn.
	 * Form items go over the page, and the canvas is painted last, on top.
	 */
	public void renderPage (Graphics2D g, boolean includeItems) {
        ArrayList contexts;
        
        transforms.clear();
        contexts = new ArrayList();
        contexts.add(g);
		boolean findHotspots = false;
		
		if (shapeHotspots == null) {
			shapeHotspots = new ArrayList();
			linkHotspots = new ArrayList();
			findHotspots = true;
		}
		
		for (int i = 0; i < commands.size(); i++) {
			DrawOp drawOp = (DrawOp)commands.get(i);
			
			if (drawOp.opCode == DrawOp.shapeHotspot) {
				if (findHotspots == true) {			
					shapeHotspots.add(new Object[] {(String)drawOp.args[0], deck.shapes.get(((Integer)drawOp.args[1]).intValue())});
				}
			} else if (drawOp.opCode == DrawOp.linkHotspot) {
				if (findHotspots == true) {
					linkHotspots.add(new Object[] {(String)drawOp.args[0], deck.shapes.get(((Integer)drawOp.args[1]).intValue())});
				}
            } else {
            	drawOp.execute(contexts, this, deck.shapes);            	
            }       	
		}

		if (includeItems == true) {	
			ArrayList items;
			// Draw any items - forms - on top of the rendered slide if we want
			items = deck.getPageItems(index, true);
			if (items != null) {
				for (int i = 0; i < items.size(); i++) {
	                FormField item = (FormField)items.get(i);		                
	                // Each item is laid out at scale 1.0 and painted in a child graphics
	                // translated and clipped to its bounds.
	                item.layoutIn(null, 0, 0, 1.0d);
	                FormField.paintTree(
	                	g.create(item.bounds.x, item.bounds.y, item.bounds.width, item.bounds.height),
	                	item.buildComponent()
	                );
				}
			}
		}
		Canvas canvas = deck.getCanvas(index);

		if (canvas != null) {
			canvas.paint(g);
		}
	}

	/**
	 * Needs buildLayers first. Returns true when every layer is out of range for step, and also
	 * when there are no layers.
	 */
	public boolean drawLayers (Graphics2D g, int step, int frame) {
		boolean allOutOfRange;
		
		allOutOfRange = true;
		
		for (int i = 0; i < this.layers.size(); i++) {
			ImageTiles tiles;
			BufferedImage img;
			
			tiles = (ImageTiles)this.layers.get(i);
			img = tiles.getImage(step, frame);
			if (img != null) {
				g.drawImage(img, tiles.x, tiles.y, null);
			}

			if (tiles.isOutOfRange(step) == false) {
				allOutOfRange = false;
			}
		}
		
		return allOutOfRange;
	}

	/**
	 * True when any layer threshold record has an effect in args[0] and nonzero args[2] and
	 * args[3]. This is the same test buildLayers uses to keep thresholds.
	 */
	public boolean needsLayers () {
		if (this.layersScanned == false) {
			for (int i = 0; i < this.commands.size(); i++) {
				DrawOp drawOp;
				
				drawOp = (DrawOp)this.commands.get(i);
				// Layer threshold record
				if (drawOp.opCode == DrawOp.setAnimation) {
					int[] args;
					int j;
					
					j = 0;
					args = new int[4];
					// The left index is evaluated before the right side, so each line copies
					// drawOp.args[j] into args[j] and then advances j; the four lines copy args 0
					// to 3.
					args[j] = ((Integer)drawOp.args[j++]).intValue();
					args[j] = ((Integer)drawOp.args[j++]).intValue();
					args[j] = ((Integer)drawOp.args[j++]).intValue();
					args[j] = ((Integer)drawOp.args[j++]).intValue();

					// Layers are only needed when the thresholds are set
					if (args[0] != Transition.NO_EFFECT && args[2] != 0 && args[3] != 0) {
						this.hasLayers = true;
						break;
					}
				}	
			}
		}
		
		return this.hasLayers;
	}
	
	/**
	 * Renders the commands into one ARGB image per layer, each sized pageWidth*scaleX by
	 * pageHeight*scaleY; for example, 600 at scale 1.5 gives 900 pixels. Must run before
	 * drawLayers.
	 */
	public void buildLayers (double scaleX, double scaleY) {
		BufferedImage tempImage;
		ArrayList contexts;
		Graphics2D g;
		ArrayList images;
		HashMap layerBounds;
		
		tempImage = new BufferedImage((int)(this.deck.pageWidth * scaleX), (int)(this.deck.pageHeight * scaleY), BufferedImage.TYPE_INT_ARGB);
		this.transforms.clear();
        contexts = new ArrayList();
		images = new ArrayList();
		layerBounds = new HashMap();
		
		g = (Graphics2D)tempImage.getGraphics();
		ReportDocument.setRenderHints(g);
		g.scale(scaleX, scaleY);

		images.add(tempImage);
		contexts.add(g);		
		
		for (int i = 0; i < this.commands.size(); i++) {
			DrawOp drawOp = (DrawOp)this.commands.get(i);
			
			if (drawOp.opCode == DrawOp.setAnimation) {
				int[] args;
				int j;
				
				j = 0;
				args = new int[4];
				args[j] = ((Integer)drawOp.args[j++]).intValue();
				args[j] = ((Integer)drawOp.args[j++]).intValue();
				args[j] = ((Integer)drawOp.args[j++]).intValue();
				args[j] = ((Integer)drawOp.args[j++]).intValue();

				// Layers are only needed when the thresholds are set
				if (args[0] == Transition.NO_EFFECT || args[2] == 0 || args[3] == 0) {
					continue;
				}
				// Thresholds belong to the context the record addresses. Records with unset
				// thresholds were skipped above, so that layer gets none.
				layerBounds.put(contexts.get(drawOp.contextIndex), args);
			} else if (drawOp.opCode == DrawOp.createGraphics) {				
				tempImage = new BufferedImage((int)(this.deck.pageWidth * scaleX), (int)(this.deck.pageHeight * scaleY), BufferedImage.TYPE_INT_ARGB);
				images.add(tempImage);
				g = (Graphics2D)tempImage.getGraphics();
				ReportDocument.setRenderHints(g);
				// A new layer copies the transform of the context its record names, so it keeps
				// the scale set on the base context.
				g.setTransform(((Graphics2D)contexts.get(drawOp.contextIndex)).getTransform());
				contexts.add(g);
			} else {
            	drawOp.execute(contexts, this, deck.shapes);            	
            }
		}
		
		this.layers = new ArrayList();
		// Now convert all of the images to ImageTiles layers
		for (int i = 0; i < images.size(); i++) {
			// Each entry in images was added together with an entry in contexts, so index i pairs
			// an image with the context that drew into it.
			g = (Graphics2D)contexts.get(i);
			tempImage = (BufferedImage)images.get(i);
			ImageTiles layer = new ImageTiles();
			this.layers.add(layer);
			Rectangle clip = g.getClipBounds();
			
			if (clip != null) {
				BufferedImage img;
				
				// Crop to the clip size and shift by the negative translation so the translated
				// origin lands at 0,0. The translation is kept in x and y, where drawLayers draws
				// the image back. Example: translateX 120 draws the page at -120
				// and places the layer at x 120.
				img = new BufferedImage((int)(clip.width * scaleX), (int)(clip.height * scaleY), BufferedImage.TYPE_INT_ARGB);
				img.getGraphics().drawImage(tempImage, (int)-g.getTransform().getTranslateX(), (int)-g.getTransform().getTranslateY(), null);
				layer.image = img;
				layer.x = (int)g.getTransform().getTranslateX();
				layer.y = (int)g.getTransform().getTranslateY();
			} else {
				layer.image = tempImage;
			}
			if (layerBounds.containsKey(g)) {
				int[] args;
				
				args = (int[])layerBounds.get(g);
				layer.effect = args[0];
				layer.pad = args[1];
				layer.cacheSize = args[2];
				layer.limit = args[3];
			}
		}
		// Now calculate the start index of each layer from pad and cacheSize
		tempImage = null;
		g = null;
		
		layerBounds.clear();
		// First, store pads and the max cache size in layerBounds
		// Start at layer 1, layer 0 is the base layer
		for (int i = 1; i < this.layers.size(); i++) {
			ImageTiles layer = (ImageTiles)this.layers.get(i);
			
			if (layer.effect == Transition.NO_EFFECT) {
				continue;
			}
			if (layerBounds.containsKey(new Integer(layer.pad))) {
				if (layer.cacheSize > ((Integer)layerBounds.get(new Integer(layer.pad))).intValue()) {
					layerBounds.put(new Integer(layer.pad), new Integer(layer.cacheSize));
				}
			} else {
				layerBounds.put(new Integer(layer.pad), new Integer(layer.cacheSize));
			}
		}
		ArrayList list = new ArrayList();
		list.addAll(layerBounds.keySet());
		Collections.sort(list);
		
		// Start indexes begin after the base layer's cacheSize, with pads taken in ascending
		// order; all layers sharing a pad get the same start. Example: base cacheSize 4, pad 1
		// with max 3 and pad 2 with max 5 give starts 4 and 7.
		int idx = ((ImageTiles)this.layers.get(0)).cacheSize;
		for (int i = 0; i < list.size(); i++) {
			for (int j = 0; j < this.layers.size(); j++) {
				ImageTiles layer = (ImageTiles)this.layers.get(j);
							
				if (layer.effect == Transition.NO_EFFECT) {
					continue;
				}
				if (layer.pad == ((Integer)list.get(i)).intValue()) {
					layer.startIndex = idx;
				}
			}
			idx = idx + ((Integer)layerBounds.get(list.get(i))).intValue();
		}
	}
	
	/**
	 * 
	 * @return ArrayList containing OutlineItem objects for this slide
	 */
	public ArrayList getTextItems () {
		ArrayList items;
		
		// Always returns a list, empty when no records match.
		items = new ArrayList();
		for (int i = 0; i < commands.size(); i++) {
			DrawOp drawOp = (DrawOp)commands.get(i);

			if (drawOp.opCode == DrawOp.drawString) {
				// The top is y minus height from the record; for example, y 200 and height 14 give
				// 186. Float coordinates are truncated, and opcodes 5 and 56 map the same way.
				items.add(new OutlineItem(
					(String)drawOp.args[0],
					this.index,
					((Float)drawOp.args[3]).intValue(),
					((Float)drawOp.args[4]).intValue() - ((Integer)drawOp.args[5]).intValue() // y - h
				));
			}
			else if (drawOp.opCode == DrawOp.drawTextShaped) {
				items.add(new OutlineItem(
					(String)drawOp.args[0],
					this.index,
					((Float)drawOp.args[3]).intValue(),
					((Float)drawOp.args[4]).intValue() - ((Integer)drawOp.args[5]).intValue() // y - h
				));
			}
		}
		
		return items;
	}
	
	public ArrayList getFonts () {
		// Returns the deck-wide list from getFonts, the same for every slide.
		return this.deck.getFonts();
	}
	
	public AffineTransform getTransform (int index) {
		// Out-of-range indexes give null instead of throwing.
		if (index >= 0 && index < this.transforms.size()) {
			return (AffineTransform)this.transforms.get(index);
		} else {
			return null;
		}
	}
	
	public void addTransform (AffineTransform transform) {
		// indexOf uses AffineTransform.equals, which compares matrix values, so equal transforms
		// share one entry and index.
		if (this.transforms.indexOf(transform) < 0) {
			this.transforms.add(transform);
		}
	}
}
