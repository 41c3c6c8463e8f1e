/*
 * Tests the slide view of a book: turning pages with keys, wheel, clicks, swipes, the popup menu
 * and the page field, and drawing each page after transitions. Before each test the book is opened
 * and F2 is pressed on the document canvas to switch to slide view; after it the frame is
 * disposed. Helpers press keys on the PageView, find popup menu items by text, and check the shown
 * image for a page's red bar.
 */
package com.hg.ebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

import javax.swing.JMenuItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SlideViewTest {
  private Books.Recorder viewer;
  private PageView view;

  @Before
  public void showSlides() throws Exception {
    viewer = Books.show(Books.write("Atlas", false).getPath());
    PageCanvas canvas = Books.docCanvas(viewer);
    // F2 on the document canvas swaps it for the slide view, which is then found as a PageView.
    canvas.getKeyListeners()[0].keyPressed(new KeyEvent(canvas, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_F2, KeyEvent.CHAR_UNDEFINED));
    Books.settle(viewer);
    view = (PageView) Books.find(viewer, PageView.class);
  }

  @After
  public void close() {
    viewer.frame.dispose();
  }

  /**
   * Sends the key only to the view's first key listener.
   */
  private void key(int code, int modifiers) {
    view.getKeyListeners()[0].keyPressed(new KeyEvent(view, KeyEvent.KEY_PRESSED, 0, modifiers, code, KeyEvent.CHAR_UNDEFINED));
  }

  /**
   * Returns the popup menu item whose text matches exactly, or null.
   */
  private JMenuItem item(String text) {
    for (int i = 0; i < view.popupMenu.getComponentCount(); i++) {
      if (view.popupMenu.getComponent(i) instanceof JMenuItem && text.equals(((JMenuItem) view.popupMenu.getComponent(i)).getText())) {
        return (JMenuItem) view.popupMenu.getComponent(i);
      }
    }
    return null;
  }

  /** Whether the shown image has page 2's longer red bar at page point (140, 80). */
  private boolean showsLongBar() {
    return showsBarAt(140);
  }

  /** Whether the shown image has a page's red bar at page point (x, 80). */
  private boolean showsBarAt(int x) {
    // Page points are multiplied by the view's zoom to give image pixels; a pixel counts as red
    // when red is above 150 and green below 100.
    int rgb = view.displayImage.getRGB((int) (x * view.zoomX), (int) (80 * view.zoomY));
    return new Color(rgb).getRed() > 150 && new Color(rgb).getGreen() < 100;
  }

  /** Waits until a running transition has drawn its last frame: each frame is a new image. */
  private void awaitTransition() throws InterruptedException {
    // The loop ends only when displayImage is the same object before and after a 300 ms sleep.
    for (Object shown = null; shown != view.displayImage;) {
      shown = view.displayImage;
      Thread.sleep(300);
    }
  }

  @Test
  public void slidesPageWithKeysClicksWheelAndSwipes() throws Exception {
    // In slide view no document canvas is found.
    assertNull(Books.docCanvas(viewer));
    assertEquals(0, view.currentPage);
    key(KeyEvent.VK_RIGHT, 0);
    assertEquals(1, view.currentPage);
    // The new page may still be in transition, so this polls up to 40 times every 100 ms for page
    // 2's bar.
    for (int i = 0; i < 40 && !showsLongBar(); i++) {
      Thread.sleep(100);
    }
    assertEquals(true, showsLongBar());
    key(KeyEvent.VK_BACK_SPACE, 0);
    assertEquals(0, view.currentPage);
    key(KeyEvent.VK_END, 0);
    assertEquals(2, view.currentPage);
    key(KeyEvent.VK_HOME, 0);
    view.getMouseWheelListeners()[0].mouseWheelMoved(new MouseWheelEvent(view, MouseEvent.MOUSE_WHEEL, 0, 0, 5, 5, 0, false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, 1));
    assertEquals(1, view.currentPage);
    // A plain click moves one page forward, from 1 to 2.
    ViewerTest.click(view, 2, 2);
    assertEquals(2, view.currentPage);
    // A press at x=100 and release at x=300 is a swipe to the right, which moves one page back.
    view.getMouseListeners()[0].mousePressed(new MouseEvent(view, MouseEvent.MOUSE_PRESSED, 0, 0, 100, 50, 1, false, MouseEvent.BUTTON1));
    view.getMouseListeners()[0].mouseReleased(new MouseEvent(view, MouseEvent.MOUSE_RELEASED, 0, 0, 300, 60, 1, false, MouseEvent.BUTTON1));
    assertEquals(1, view.currentPage);

    // The page number typed into the ToPage prompt counts from 1, so "3" shows index 2.
    assertNotNull(Books.answer("3", Books.click(item("ToPage"))));
    assertEquals(2, view.currentPage);

    awaitTransition();
    // With animation turned off, Home shows page 0 at once, so no bar is drawn at x=140.
    item("EnableAnimate").doClick();
    key(KeyEvent.VK_HOME, 0);
    assertFalse(showsLongBar());
    item("DocumentView").doClick();
    assertNotNull(Books.docCanvas(viewer));
  }

  @Test
  public void pageFieldAndGoingPastTheLastPageShowTheRightPage() throws Exception {
    awaitTransition();
    item("EnableAnimate").doClick();
    view.pageField.setText("2");
    view.pageField.postActionEvent();
    assertEquals(1, view.currentPage);
    // Asking for page 9 with Ctrl+G keeps the view on the last page, index 2, and the field shows
    // "3".
    assertNotNull(Books.answer("9", new Runnable() {
      public void run() {
        key(KeyEvent.VK_G, InputEvent.CTRL_DOWN_MASK);
      }
    }));
    assertEquals(2, view.currentPage);
    assertEquals("3", view.pageField.getText());
    // Only the last page has a bar at x=180, so it vanishes after going back one page.
    assertTrue(showsBarAt(180));
    key(KeyEvent.VK_LEFT, 0);
    assertEquals(1, view.currentPage);
    assertFalse(showsBarAt(180));
  }
}
