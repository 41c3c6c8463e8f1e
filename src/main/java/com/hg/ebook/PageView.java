/*
 * Shows one report page at a time, scaled to the component, and steps between pages with optional
 * animated effects. setBounds works out the zoom factors and allocates two off-screen images of
 * equal size: displayImage, which paintComponent draws centred on black, and backBuffer, which
 * receives the incoming page when a transition is pending. showPage clamps the page number,
 * updates pageField, and then either renders the slide at once or starts a thread whose run method
 * picks runTransition or runEffect from the animating flag. requestTime is stamped each time such
 * a thread starts, so any loop already running sees the change and exits. Mouse and key handlers
 * turn hits and keys into page navigation and actions on the host viewer.
 */
package com.hg.ebook;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;

public class PageView extends JComponent implements Runnable {
    private static final long serialVersionUID = 1L;
    public JPopupMenu popupMenu;
    /**
     * When true, a single zoom keeps the page's aspect ratio; when false, each axis is stretched
     * separately to fill the bounds.
     */
    private boolean fitToWindow = true;
    public JTextField pageField;
    public BufferedImage displayImage;
    public BufferedImage backBuffer;
    /**
     * Zoom factors convert page units to pixels; they are set only by setBounds.
     */
    protected double zoomX;
    protected double zoomY;
    /**
     * -1 means no page has been shown yet; showPage(-1) then clamps to page 0, because currentPage
     * is not 0.
     */
    public int currentPage = -1;
    /**
     * The effect of the next page change: NO_EFFECT draws straight into displayImage; it is passed
     * to Transition and then reset to RANDOM.
     */
    protected int pendingEffect = Transition.RANDOM;
    protected ViewerPanel host;

    public PageView(ViewerPanel panel) {
        host = panel;
    }

    public ReportDocument document;
    /**
     * Chooses which loop run executes, so it must be set before the thread starts.
     */
    private boolean animating = false;

    /**
     * Needs document to be set before the size becomes positive, because it reads the page
     * dimensions. Zero-size bounds are skipped, since a BufferedImage cannot have zero width or
     * height.
     */
    public void setBounds(int x, int y, int width, int height) {
        super.setBounds(x, y, width, height);
        if ((width > 0) && (height > 0)) {
            final Rectangle bounds = getBounds();
            if (fitToWindow) {
                // A page relatively wider than the window is limited by width, otherwise by
                // height. For example, a 600x800 page in 300x300 bounds has ratio 0.75 < 1, so
                // zoom = 300/800 = 0.375 and the images are 225x300. With fitToWindow false, the
                // zooms are 0.5 and 0.375 and the images are 300x300.
                if ((((double) document.pageWidth) / document.pageHeight) > (((double) bounds.width) / bounds.height)) {
                    zoomX = ((double) bounds.width) / document.pageWidth;
                } else {
                    zoomX = (((double) bounds.height)) / document.pageHeight;
                }
                zoomY = zoomX;
            } else {
                zoomX = ((double) bounds.width) / document.pageWidth;
                zoomY = ((double) bounds.height) / document.pageHeight;
            }
            // Both images are reallocated on every resize, and the current page is re-rendered
            // into them.
            displayImage = new BufferedImage((int) (document.pageWidth * zoomX), (int) (document.pageHeight * zoomY), BufferedImage.TYPE_INT_RGB);
            backBuffer = new BufferedImage((int) (document.pageWidth * zoomX), (int) (document.pageHeight * zoomY), BufferedImage.TYPE_INT_RGB);
            showPage(currentPage);
        }
    }

    public void setDocument(ReportDocument doc) {
        document = doc;
        // Before the first positive setBounds there are no images yet; setBounds will show the
        // page once they exist.
        if (displayImage != null) {
            showPage(currentPage);
        }
    }

    public void nextPage() {
        showPage(currentPage + 1);
    }

    public void previousPage() {
        showPage(currentPage - 1);
    }

    /**
     * A page out of range clamps to the first or last page and returns early if that page is
     * already shown.
     */
    public void showPage(int page) {
        if (page < 0) {
            if (currentPage == 0) {
                return;
            } else {
                currentPage = 0;
            }
        } else if (page > (document.pageCount - 1)) {
            if (currentPage == document.pageCount - 1) {
                return;
            } else {
                currentPage = document.pageCount - 1;
            }
        } else {
            currentPage = page;
        }
        if (pageField != null) {
            // The field shows the 1-based page number.
            pageField.setText(String.valueOf(currentPage + 1));
        }
        if ((currentPage >= 0) && (currentPage < document.pageCount)) {
            Slide slide = document.getPage(currentPage);
            // Slides with layers always go to the threaded runEffect whatever pendingEffect is,
            // and their layers are prepared at the current zoom.
            if (effectsEnabled && (slide.needsLayers())) {
                slide.buildLayers(zoomX, zoomY);
                animating = false;
                // A new stamp makes any animation thread still running see a different requestTime
                // and stop.
                requestTime = System.currentTimeMillis();
                new Thread(this).start();
            } else {
                Graphics2D g;
                // With a transition pending, the new page goes into backBuffer so that
                // displayImage still holds the old page for Transition to blend from.
                if (effectsEnabled && (pendingEffect != Transition.NO_EFFECT)) {
                    g = ((Graphics2D) backBuffer.getGraphics());
                } else {
                    g = ((Graphics2D) displayImage.getGraphics());
                }
                // The fill uses backBuffer's size, which is valid for either target because
                // setBounds gives both images the same size.
                Rectangle area = new Rectangle(0, 0, backBuffer.getWidth(), backBuffer.getHeight());
                Color oldColor = g.getColor();
                g.setColor(Color.WHITE);
                g.fill(area);
                g.setColor(oldColor);
                // Scaling comes after the white fill, so the fill covers the image in pixels while
                // the slide draws in page units.
                g.scale(zoomX, zoomY);
                ReportDocument.setRenderHints(g);
                slide.render(g);
                if (effectsEnabled && (pendingEffect != Transition.NO_EFFECT)) {
                    animating = true;
                    requestTime = System.currentTimeMillis();
                    new Thread(this).start();
                } else {
                    repaint();
                }
            }
        }

    }
    private boolean effectsEnabled = true;

    protected void paintComponent(Graphics graphics) {
        Graphics2D g = ((Graphics2D) graphics);
        ReportDocument.setRenderHints(g);
        Rectangle visible = getVisibleRect();
        g.setColor(Color.BLACK);
        g.fill(visible);
        // The centring offset goes negative when the image is larger than the visible area; the
        // hover highlight reuses the same offset and zoom.
        g.drawImage(displayImage, null, ((visible.width - displayImage.getWidth()) / 2), ((visible.height - displayImage.getHeight()) / 2));
        if (hoverItem != null) {
            View.paintHighlight(g, ((Shape) hoverItem[1]), new Point((visible.width - displayImage.getWidth()) / 2, (visible.height - displayImage.getHeight()) / 2), zoomX, zoomY);
        }
    }
    /**
     * Written on the event thread and read by the animation threads, hence volatile.
     */
    private volatile long requestTime;

    public void run() {
        if (animating) {
            runTransition();
        } else {
            runEffect();
        }
    }

    private void runTransition() {
        Transition transition = new Transition(displayImage, backBuffer, 24, pendingEffect);
        // The chosen effect applies to this page change only; later changes go back to RANDOM.
        pendingEffect = Transition.RANDOM;
        long request = requestTime;
        int frameCount = 24;
        int frame = 0;
        // 1000 / 24 gives a 41 ms frame budget.
        int frameDelay = 1000 / frameCount;
        for (; (frame < frameCount) && (request == requestTime); ++frame) {
            long start = System.currentTimeMillis();
            displayImage = transition.renderFrame(frame);
            repaint();
            try {
                long elapsed = System.currentTimeMillis() - start;
                if (elapsed < frameDelay) {
                    Thread.sleep((frameDelay - elapsed));
                    continue;
                }
                // skip frames to catch up when rendering is slower than the frame rate
                frame = ((int) (frame + Math.ceil((((double) elapsed - frameDelay) / frameDelay))));
                if (frame > (frameCount - 2)) {
                    // The clamp at 22 lets the loop increment still reach frame 23, so the final
                    // frame is always rendered unless a newer request cuts the loop short.
                    frame = (frameCount - 2);
                    continue;
                }
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Repeatedly clears displayImage to white and asks the slide to draw its layers for the
     * current step and frame, until drawLayers reports it is finished or a newer request changes
     * requestTime. step counts completed passes of 24 frames.
     */
    public void runEffect() {
        long request = requestTime;
        int frameCount = 24;
        int frameDelay = 1000 / frameCount;
        Graphics2D g = ((Graphics2D) displayImage.getGraphics());
        ReportDocument.setRenderHints(g);
        int step = 0;
        boolean finished = false;
        Slide slide = document.getPage(currentPage);
        while (request == requestTime) {
            for (int frame = 0; frame < frameCount; frame++) {
                long start = System.currentTimeMillis();
                g.setColor(Color.WHITE);
                g.fillRect(0, 0, displayImage.getWidth(), displayImage.getHeight());
                finished = slide.drawLayers(g, step, frame);
                repaint();
                if (finished) {
                    break;
                }
                long elapsed = (System.currentTimeMillis() - start);
                if (elapsed < frameDelay) {
                    try {
                        Thread.sleep((frameDelay - elapsed));
                    } catch (InterruptedException e) {
                    }
                } else {
                    // Frames are skipped the same way as in runTransition when drawing overruns
                    // the 41 ms budget.
                    frame = ((int) (frame + Math.ceil((((double) elapsed - frameDelay) / frameDelay))));
                    if (frame > (frameCount - 2)) {
                        frame = (frameCount - 2);
                    }
                }
            }
            if (finished) {
                break;
            }
            ++step;
        }
        repaint();
    }

    public String getTitle() {
        return document.title;
    }

    /**
     * A relative jump; showPage clamps the result to the first or last page.
     */
    public void skipPages(int count) {
        showPage(currentPage + count);
    }

    public void onPrint() {
        host.jpdViewer.print();
    }

    public void onViewType() {
        host.jpdViewer.setType(JpdViewer.TYPE_DOC);
    }

    public void showPopup(Point point) {
        popupMenu.show(this, point.x, point.y);
    }

    public void firstPage() {
        showPage(0);
    }

    public void lastPage() {
        showPage(document.pageCount - 1);
    }
    /**
     * The array from findShapeAt; index 0 is read as the link target string and index 1 as the
     * Shape to highlight.
     */
    private Object[] hoverItem;

    /**
     * Repaints only when the hovered shape changes, by identity.
     */
    public void updateHover(Point point) {
        Object[] item = hitItem(point);
        if (item != null) {
            if (hoverItem != item) {
                hoverItem = item;
                repaint();
            }
            // The hand cursor marks a clickable shape; the tooltip comes separately from
            // findLinkAt's first element.
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        } else {
            if (hoverItem != null) {
                hoverItem = null;
                repaint();
            }
            setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        }
        Object[] info = hitInfo(point);
        if (info != null) {
            setToolTipText(((String) info[0]));
        } else {
            setToolTipText(null);
        }
    }

    /**
     * Maps component coordinates to page coordinates by subtracting the centring offset and
     * dividing by the zoom. For example, with a 400-pixel-wide view, a 300-pixel image and zoom
     * 0.5, the point x=200 gives (200 - 50) / 0.5 = 300.
     */
    private Object[] hitItem(Point point) {
        if ((currentPage < 0) || (currentPage >= document.pageCount)) {
            return null;
        } else {
            Rectangle visible = getVisibleRect();
            return document.getPage(currentPage).findShapeAt(((int) ((point.x - ((visible.width - displayImage.getWidth()) / 2)) / zoomX)), ((int) ((point.y - ((visible.height - displayImage.getHeight()) / 2)) / zoomY)));
        }
    }

    private Object[] hitInfo(Point point) {
        if ((currentPage < 0) || (currentPage >= document.pageCount)) {
            return null;
        } else {
            Rectangle visible = getVisibleRect();
            return document.getPage(currentPage).findLinkAt(((int) ((point.x - ((visible.width - displayImage.getWidth()) / 2)) / zoomX)), ((int) ((point.y - ((visible.height - displayImage.getHeight()) / 2)) / zoomY)));
        }
    }

    public void handleClick(Point point) {
        Object[] item = hitItem(point);
        if (item != null) {
            String target = (String) item[0];
            // Targets starting with "#" are internal: "#3,..." shows page index 2. At least two
            // comma-separated parts are required, and a target that fails to parse is ignored; any
            // other target is handed to the host viewer.
            if (target.startsWith("#")) {
                String[] parts = target.substring(1).split(",");
                if (parts.length > 1) {
                    try {
                        showPage((Integer.parseInt(parts[0]) - 1));
                    } catch (Exception e) {
                    }
                }
            } else {
                host.jpdViewer.handleLink(target);
            }
        } else {
            // A click outside any shape advances one page.
            nextPage();
        }
    }

    public void setEffectsEnabled(boolean enabled) {
        if (effectsEnabled != enabled) {
            effectsEnabled = enabled;
            if (document != null) {
                // Re-renders the current page so that the new mode takes effect at once.
                showPage(currentPage);
            }
        }
    }

    public void setFitToWindow(boolean fit) {
        if (fit != fitToWindow) {
            fitToWindow = fit;
            // Re-applying the same bounds recomputes the zoom and reallocates both images.
            setBounds(getBounds());
        }
    }

    protected void handleKey(KeyEvent event) {
        int keyCode = event.getKeyCode();
        if ((keyCode == KeyEvent.VK_LEFT)||(keyCode == KeyEvent.VK_UP)||(keyCode == KeyEvent.VK_PAGE_UP)||(keyCode == KeyEvent.VK_BACK_SPACE)) {
            previousPage();
        } else if ((keyCode == KeyEvent.VK_RIGHT)||(keyCode == KeyEvent.VK_DOWN)||(keyCode == KeyEvent.VK_PAGE_DOWN)||(keyCode == KeyEvent.VK_ENTER)) {
            nextPage();
        } else if (keyCode == KeyEvent.VK_HOME) {
            firstPage();
        } else if (keyCode == KeyEvent.VK_END) {
            lastPage();
        } else if (keyCode == KeyEvent.VK_F1) {
            host.jpdViewer.about();
        } else if (keyCode == KeyEvent.VK_F2) {
            onViewType();
        } else if (keyCode == KeyEvent.VK_F3) {
            host.jpdViewer.setBarVisible(!host.isBarVisible());
        } else if (keyCode == KeyEvent.VK_F4) {
            host.jpdViewer.setNavVisible(!host.isNavVisible());
        } else if (keyCode == KeyEvent.VK_F11) {
            host.jpdViewer.fullScreen();
        } else if (event.isControlDown()) {
            if (keyCode == KeyEvent.VK_S) {
                host.jpdViewer.save();
            } else if (keyCode == KeyEvent.VK_P) {
                host.jpdViewer.print();
            } else if (keyCode == KeyEvent.VK_O) {
                host.jpdViewer.open();
            } else if (keyCode == KeyEvent.VK_G) {
                gotoPageDialog();
            }
            event.consume();
        }
    }

    public void gotoPageDialog() {
        // The prompt shows the range 1 to pageCount with the current 1-based page as default.
        // Cancel returns null and does nothing, non-numeric input is ignored, and out-of-range
        // numbers are clamped by showPage.
        String input = JOptionPane.showInputDialog(this, (Resource.getString("ToPage") + ("(1~" + document.pageCount + ")")), String.valueOf(currentPage + 1));
        if (input != null) {
            try {
                showPage((Integer.parseInt(input) - 1));
            } catch (Exception e) {
            }
        }
    }
}
