/*
 * Tests the main viewer window: starting empty, opening books by path or URL, errors for bad
 * files, scaling, paging, scrolling and hotspots in the document view, the navigator tabs, toolbar
 * and navigator toggles, the About dialog and the calls made by scripts. Each test opens its own
 * viewer through Books.show and disposes its frame afterwards. Scroll positions are read from the
 * canvas viewport and compared with cellToPoint, which maps a page, x and y to a canvas point;
 * Books.settle is called before each read.
 */
package com.hg.ebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

public class ViewerTest {
  private Books.Recorder viewer;

  @After
  public void close() {
    if (viewer != null) {
      viewer.frame.dispose();
    }
  }

  /**
   * Returns the document view holding the canvas of the current viewer.
   */
  private ViewerPanel2 docView() {
    return Books.docCanvas(viewer).viewer;
  }

  /**
   * The vertical scroll offset of the document canvas in its viewport.
   */
  private int scrollY() {
    return docView().canvas.scrollPane.getViewport().getViewPosition().y;
  }

  /** Presses the key as Swing hands it on: to the key listeners, then to the key bindings. */
  private void key(java.awt.Component target, int code, int modifiers) {
    KeyEvent event = new KeyEvent(target, KeyEvent.KEY_PRESSED, 0, modifiers, code, KeyEvent.CHAR_UNDEFINED);
    KeyListener[] listeners = target.getKeyListeners();
    for (int i = 0; i < listeners.length; i++) {
      listeners[i].keyPressed(event);
    }
    SwingUtilities.processKeyBindings(event);
  }

  /**
   * Sends a single click, with no press or release, to each mouse listener; SlideViewTest uses it
   * too.
   */
  static void click(java.awt.Component target, int x, int y) {
    MouseEvent event = new MouseEvent(target, MouseEvent.MOUSE_CLICKED, 0, 0, x, y, 1, false, MouseEvent.BUTTON1);
    MouseListener[] listeners = target.getMouseListeners();
    for (int i = 0; i < listeners.length; i++) {
      listeners[i].mouseClicked(event);
    }
  }

  @Test
  public void startsWithAnEmptyPageTitledAfterTheViewer() throws Exception {
    // With no path the viewer shows one empty page and keeps its own name as the title.
    viewer = Books.show(null);
    assertEquals("JPD Explorer", viewer.frame.getTitle());
    assertEquals(1, viewer.getPageCount());
    assertNotNull(Books.find(viewer, JToolBar.class));
    JTabbedPane tabs = (JTabbedPane) Books.find(viewer, JTabbedPane.class);
    assertEquals("Bookmark", tabs.getTitleAt(0));
    // The navigator tabs start with "Bookmark" and have "Info" at index 3.
    assertEquals("Info", tabs.getTitleAt(3));
  }

  @Test
  public void opensABookByPathAndByUrl() throws Exception {
    File file = Books.write("Atlas", false);
    viewer = Books.show(file.getPath());
    assertEquals("Atlas", viewer.frame.getTitle());
    assertEquals(3, viewer.getPageCount());
    // A file URI opens like a path and adds no error.
    viewer.open(Books.write("Globe", false).toURI().toString());
    assertEquals("Globe", viewer.frame.getTitle());
    assertTrue(viewer.errors.isEmpty());
  }

  @Test
  public void bothViewsTitleTheWindowWithTheOpenBook() throws Exception {
    viewer = Books.show(Books.write("Atlas", false).getPath());
    // Opening a book while in slide view still sets the window title.
    viewer.setType(JpdViewer.TYPE_SLIDE);
    Books.settle(viewer);
    viewer.open(Books.write("Globe", false).getPath());
    assertEquals("Globe", viewer.frame.getTitle());
  }

  @Test
  public void aFileThatIsNotABookGivesAnError() throws Exception {
    viewer = Books.show(null);
    File file = File.createTempFile("notes", ".jpd");
    file.deleteOnExit();
    FileOutputStream out = new FileOutputStream(file);
    out.write("just some text".getBytes());
    out.close();
    // A file holding plain text and a missing path each add one error, and the title is left
    // unchanged.
    viewer.open(file.getPath());
    assertEquals(1, viewer.errors.size());
    viewer.open(file.getPath() + ".missing");
    assertEquals(2, viewer.errors.size());
    assertEquals("JPD Explorer", viewer.frame.getTitle());
  }

  @Test
  public void documentViewScalesAndPages() throws Exception {
    viewer = Books.show(Books.write("Atlas", false).getPath());
    JComboBox scale = (JComboBox) Books.find(docView().getToolBar(), JComboBox.class);
    // Selecting "5" from the scale box gives a scale of 0.1.
    scale.setSelectedItem("5");
    assertEquals(0.1, docView().canvas.scale, 1e-9);
    scale.setSelectedItem("100");
    // From 100 percent each equals press adds 0.1 and each minus takes 0.1 away, so one up and two
    // down gives 0.9.
    key(docView().canvas, KeyEvent.VK_EQUALS, 0);
    assertEquals(1.1, docView().canvas.scale, 1e-9);
    key(docView().canvas, KeyEvent.VK_MINUS, 0);
    key(docView().canvas, KeyEvent.VK_MINUS, 0);
    assertEquals(0.9, docView().canvas.scale, 1e-9);
    // Index 0 of the scale box selects fitting to the width.
    scale.setSelectedIndex(0);
    assertEquals(PageCanvas.FIT_WIDTH, docView().canvas.fitMode);
    Books.settle(viewer);

    key(docView().canvas, KeyEvent.VK_END, 0);
    Books.settle(viewer);
    int last = scrollY();
    assertTrue(last > 0);
    key(docView().canvas, KeyEvent.VK_HOME, 0);
    key(docView().canvas, KeyEvent.VK_PAGE_DOWN, 0);
    Books.settle(viewer);
    // Page Down from the top scrolls to where page 1 starts.
    assertEquals(docView().canvas.cellToPoint(new int[] { 1, 0, 0 }).y, scrollY());
    key(docView().canvas, KeyEvent.VK_PAGE_UP, 0);
    Books.settle(viewer);
    // Page 0 starts below the top margin, so going back scrolls to PAGE_MARGIN, not to 0.
    assertEquals(PageCanvas.PAGE_MARGIN, scrollY());
    PageCanvas canvas = docView().canvas;
    // Dragging the mouse up by 100 pixels scrolls the view down by 100.
    canvas.getMouseListeners()[0].mousePressed(new MouseEvent(canvas, MouseEvent.MOUSE_PRESSED, 0, 0, 100, 300, 1, false, MouseEvent.BUTTON1));
    canvas.getMouseMotionListeners()[0].mouseDragged(new MouseEvent(canvas, MouseEvent.MOUSE_DRAGGED, 0, 0, 100, 200, 0, false));
    canvas.getMouseListeners()[0].mouseReleased(new MouseEvent(canvas, MouseEvent.MOUSE_RELEASED, 0, 0, 100, 200, 1, false, MouseEvent.BUTTON1));
    Books.settle(viewer);
    assertEquals(PageCanvas.PAGE_MARGIN + 100, scrollY());
    JTextField field = docView().canvas.pageField;
    // The page field counts from 1, so "2" scrolls to page index 1, between the top and the last
    // position.
    field.setText("2");
    field.postActionEvent();
    Books.settle(viewer);
    assertTrue(scrollY() > 0 && scrollY() < last);
  }

  @Test
  public void documentViewFollowsHotspots() throws Exception {
    viewer = Books.show(Books.write("Atlas", false).getPath());
    PageCanvas canvas = docView().canvas;
    Books.settle(viewer);
    // Page 0 holds a link hotspot at (250, 210) and a jump to page 2 at (50, 210).
    Point link = canvas.cellToPoint(new int[] { 0, 250, 210 });
    Point jump = canvas.cellToPoint(new int[] { 0, 50, 210 });
    canvas.getMouseMotionListeners()[0].mouseMoved(new MouseEvent(canvas, MouseEvent.MOUSE_MOVED, 0, 0, link.x, link.y, 0, false));
    assertEquals("http://localhost/page1", canvas.getToolTipText());
    assertEquals(java.awt.Cursor.HAND_CURSOR, canvas.getCursor().getType());
    click(canvas, link.x, link.y);
    assertEquals("http://localhost/page1", viewer.links.get(0));
    click(canvas, jump.x, jump.y);
    Books.settle(viewer);
    // After the jump page 2 is at least near enough that its top lies within one viewport height
    // of the shown area.
    assertTrue(scrollY() >= canvas.cellToPoint(new int[] { 2, 0, 0 }).y - canvas.scrollPane.getViewport().getHeight());
    assertTrue(scrollY() > 0);
  }

  @Test
  public void navigatorGoesToHeadingsPagesAndTexts() throws Exception {
    viewer = Books.show(Books.write("Atlas", false).getPath());
    JTree tree = (JTree) Books.find(viewer, JTree.class);
    // The tree rows are the book title, then its headings, with "Section A" nested in "Chapter
    // One".
    assertEquals("[Atlas, Chapter One, Section A, Chapter Two]", rows(tree));
    tree.setSelectionRow(3);
    Books.settle(viewer);
    int second = scrollY();
    assertTrue(second > 0);
    tree.setSelectionRow(1);
    Books.settle(viewer);
    assertEquals(PageCanvas.PAGE_MARGIN, scrollY());

    // The tree search field is found three containers above the tree.
    JTextField treeSearch = (JTextField) Books.find(tree.getParent().getParent().getParent(), JTextField.class);
    treeSearch.setText("section");
    treeSearch.postActionEvent();
    // Search is not case-sensitive: "section" selects "Section A" in row 2.
    assertEquals(2, tree.getSelectionRows()[0]);

    BookPanel panel = (BookPanel) Books.find(viewer, BookPanel.class);
    // Clicking page 2 in the page thumbnails scrolls past the second chapter's position.
    click(panel.pageView, panel.pageView.cellToPoint(new int[] { 2, 5, 5 }).x, panel.pageView.cellToPoint(new int[] { 2, 5, 5 }).y);
    Books.settle(viewer);
    assertTrue(scrollY() > second);

    JList texts = (JList) Books.find(viewer, JList.class);
    // The texts list holds nine entries.
    assertEquals(9, texts.getModel().getSize());
    JTabbedPane tabs = (JTabbedPane) Books.find(viewer, JTabbedPane.class);
    JTextField textSearch = (JTextField) Books.find((java.awt.Container) tabs.getComponentAt(2), JTextField.class);
    textSearch.setText("ATLAS PAGE 2");
    textSearch.postActionEvent();
    assertEquals("Atlas page 2", texts.getSelectedValue().toString());
    Books.settle(viewer);
    // The matched text lies a little below the start of page index 1.
    assertTrue(scrollY() > second && scrollY() < second + 100);
    String info = ((JTextArea) Books.find((java.awt.Container) tabs.getComponentAt(3), JTextArea.class)).getText();
    assertTrue(info, info.indexOf("Title:Atlas") >= 0 && info.indexOf("Author:Ann Author") >= 0);
  }

  /**
   * Joins the last component of every visible tree row, like a list's string form.
   */
  private static String rows(JTree tree) {
    StringBuffer b = new StringBuffer("[");
    for (int i = 0; i < tree.getRowCount(); i++) {
      b.append(i > 0 ? ", " : "").append(tree.getPathForRow(i).getLastPathComponent());
    }
    return b.append("]").toString();
  }

  @Test
  public void f3AndF4ToggleToolBarAndNavigator() throws Exception {
    viewer = Books.show(Books.write("Atlas", false).getPath());
    key(docView().canvas, KeyEvent.VK_F3, 0);
    // F3 takes the toolbar out of its parent and F4 removes the split pane holding the navigator.
    assertNull(docView().getToolBar().getParent());
    key(docView().canvas, KeyEvent.VK_F4, 0);
    assertNull(Books.find(viewer, JSplitPane.class));
    docView().toolBarItem.doClick();
    // The menu items put them back, with the viewer again as the toolbar's parent.
    assertEquals(viewer, docView().getToolBar().getParent());
    docView().navigatorItem.doClick();
    assertNotNull(Books.find(viewer, JSplitPane.class));
  }

  @Test
  public void aboutShowsTheVersionAndTheWebsiteButtonOpensTheVendorPage() throws Exception {
    viewer = Books.show(null);
    // Books.answer returns the JOptionPane that F1 shows, whose message holds the version number.
    JOptionPane shown = (JOptionPane) Books.answer(null, new Runnable() {
      public void run() {
        key(docView().canvas, KeyEvent.VK_F1, 0);
      }
    });
    assertTrue(shown.getMessage().toString().indexOf("3.7.0") > 0);
    JToolBar bar = docView().getToolBar();
    // The last toolbar button is the blue website button, and clicking it records the vendor page
    // as the first link.
    JButton site = (JButton) bar.getComponent(bar.getComponentCount() - 1);
    assertEquals(Color.BLUE, site.getForeground());
    site.doClick();
    assertEquals("http://www.reportsite.example", viewer.links.get(0));
  }

  @Test
  public void callsFromScriptsReachTheDocument() throws Exception {
    viewer = Books.show(Books.write("Atlas", false).getPath());
    // Script calls change the page size and count directly on the open document.
    viewer.setPageSize(200, 100);
    viewer.setPageCount(2);
    assertEquals(200, viewer.getPageWidth());
    assertEquals(2, viewer.getPageCount());
    viewer.setPageSize(Books.WIDTH, Books.HEIGHT);
    // The added ops set green and fill a 50 by 50 square at (300, 10) on page 0.
    viewer.canvas(0).add(new DrawOp(DrawOp.setColor, 0, new Object[] { Color.GREEN }));
    viewer.canvas(0).add(new DrawOp(DrawOp.fillRect, 0, new Object[] { new Integer(300), new Integer(10), new Integer(50), new Integer(50) }));
    BufferedImage image = new BufferedImage(200, 150, BufferedImage.TYPE_INT_RGB);
    // Printing page 0 fitted into 200 by 150 returns PAGE_EXISTS, and (160, 15) falls inside the
    // green square.
    assertEquals(java.awt.print.Printable.PAGE_EXISTS, viewer.print(image.getGraphics(), 0, 0, 0, 200, 150));
    assertEquals(Color.GREEN.getRGB(), image.getRGB(160, 15));
    assertEquals(new Color(200, 30, 30).getRGB(), image.getRGB(20, 40));
    // Page index 5 does not exist, so printing it returns NO_SUCH_PAGE.
    assertEquals(java.awt.print.Printable.NO_SUCH_PAGE, viewer.print(image.getGraphics(), 5, 0, 0));

    // navTo takes either a path of heading labels from the title down or a page, x and y.
    viewer.navTo(new String[] { "Atlas", "Chapter Two" });
    Books.settle(viewer);
    assertTrue(scrollY() > 0);
    viewer.navTo(0, 0, 0);
    Books.settle(viewer);
    assertEquals(PageCanvas.PAGE_MARGIN, scrollY());
    // Switching to slide view adds a PageView; the toolbar and navigator are then turned on again
    // by calls.
    viewer.setType(JpdViewer.TYPE_SLIDE);
    assertNotNull(Books.find(viewer, PageView.class));
    viewer.setBarVisible(true);
    assertNotNull(Books.find(viewer, JToolBar.class));
    viewer.setNavVisible(true);
    assertNotNull(Books.find(viewer, JSplitPane.class));
  }
}
