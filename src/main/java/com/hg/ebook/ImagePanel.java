/*
 * Fills the whole component with its background color, then draws the image with one scale factor
 * on both axes so that it fits entirely and is centered, leaving bars on the unused sides.
 */
package com.hg.ebook;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;

/**
 * Shows an image optimally scaled up or down and centered to the panel's
 * borders.
 */
public class ImagePanel extends JComponent {
  private static final long serialVersionUID = 1L;
  /**
   * The image shown.
   */
  public BufferedImage image;

  /*
   * (non-Javadoc)
   * 
   * @see javax.swing.JComponent#paintComponent(java.awt.Graphics)
   */
  protected void paintComponent(Graphics g) {
    g.setColor(getBackground());
    g.fillRect(0, 0, getWidth(), getHeight());
    if (image != null) {
      double scale;
      // A relatively wider image is limited by width: a 400x200 image in a 300x300 panel gets
      // scale 0.75 and is drawn 300x150 at y offset 75.
      if (image.getWidth() / (double) image.getHeight() > getWidth() / (double) getHeight()) {
        scale = getWidth() / (double) image.getWidth();
      } else {
        scale = getHeight() / (double) image.getHeight();
      }
      Graphics2D g2 = (Graphics2D) g;
      g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
      g.drawImage(image, (getWidth() - (int) (image.getWidth() * scale)) / 2, (getHeight() - (int) (image.getHeight() * scale)) / 2, (int) (image.getWidth() * scale), (int) (image.getHeight() * scale), null);
    }
  }
}
