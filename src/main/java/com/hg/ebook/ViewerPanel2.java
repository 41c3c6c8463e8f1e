/*
 * Builds a paged document view: a PageCanvas that draws the pages, a tool bar for slide view,
 * zoom, paging, open, save, print and about, and a pop-up menu handed to the canvas. Each control
 * forwards its events to a ControlListener tagged with an action code. The public methods turn
 * view requests into canvas operations: fit mode and scale, scroll position, clicks, mouse moves
 * and jumps to a page position.
 */
package com.hg.ebook;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.geom.Point2D;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.JToolBar;

/**
 * Document viewer with a tool bar and a pop up menu to zoom, page through,
 * open, save and print the document.
 */
public class ViewerPanel2 extends View {
  private static final long serialVersionUID = 1L;
  /**
   * The drawing area of the viewer
   */
  public PageCanvas canvas = new PageCanvas(this);
  /**
   * Its first two entries are the fit-to-width and fit-to-page modes and the rest are percent
   * values; applyScale relies on that index order.
   */
  private JComboBox scaleBox;
  private JTextField pageField;
  private JLabel pageCountLabel;

  /**
   * Creates a new viewer.
   * 
   * @param owner the viewer composite
   * @param list  the list handed to the base view
   */
  public ViewerPanel2(JpdViewer owner, ArrayList list) {
    // Field initializers such as the one creating canvas run only after this call returns, so the
    // base constructor cannot see the canvas.
    super(owner, list);

    // The code given to each ControlListener selects its action. Toolbar buttons and menu items
    // for the same action share the same code.
    canvas.addMouseListener(new ControlListener(this, ControlListener.CANVAS));
    // Mouse, motion and key events each get their own ControlListener instance, all with the
    // CANVAS code.
    canvas.addMouseMotionListener(new ControlListener(this, ControlListener.CANVAS));
    canvas.addKeyListener(new ControlListener(this, ControlListener.CANVAS));
    // Tools bar
    toolBar = new JToolBar(Resource.getString("ToolBar"));
    toolBar.setRollover(true);
    JButton slideButton = new JButton(Resource.getIcon("slide"));
    slideButton.setToolTipText(Resource.getString("SlideView"));
    slideButton.addActionListener(new ControlListener(this, ControlListener.SLIDE_VIEW));
    toolBar.add(slideButton);
    toolBar.addSeparator();
    JButton zoomOutButton = new JButton(Resource.getIcon("zoomout"));
    zoomOutButton.addActionListener(new ControlListener(this, ControlListener.ZOOM_OUT));
    toolBar.add(zoomOutButton);
    scaleBox = new JComboBox();
    scaleBox.setToolTipText(Resource.getString("ViewScale"));
    scaleBox.setEditable(true);

    scaleBox.addItem(Resource.getString("AdaptToWidth"));
    scaleBox.addItem(Resource.getString("AdaptToPage"));
    scaleBox.addItem("500");
    scaleBox.addItem("200");

    scaleBox.addItem("150");
    scaleBox.addItem("125");
    scaleBox.addItem("100");
    scaleBox.addItem("75");
    scaleBox.addItem("50");
    scaleBox.addItem("25");
    scaleBox.addItem("10");
    // This first selection happens before the SCALE listener is attached, so it does not reach
    // that listener.
    scaleBox.setSelectedItem(Resource.getString("AdaptToWidth"));
    // Caps the editable box at 80 pixels wide and at the zoom button's height so the tool bar does
    // not stretch it.
    scaleBox.setMaximumSize(new Dimension(80, zoomOutButton.getPreferredSize().height));
    scaleBox.addActionListener(new ControlListener(this, ControlListener.SCALE));
    toolBar.add(scaleBox);
    JButton zoomInButton = new JButton(Resource.getIcon("zoomin"));
    zoomInButton.addActionListener(new ControlListener(this, ControlListener.ZOOM_IN));
    toolBar.add(zoomInButton);
    toolBar.addSeparator();
    JButton firstButton = new JButton(Resource.getIcon("first"));
    firstButton.addActionListener(new ControlListener(this, ControlListener.FIRST_PAGE));
    toolBar.add(firstButton);
    JButton previousButton = new JButton(Resource.getIcon("pre"));
    previousButton.addActionListener(new ControlListener(this, ControlListener.PREVIOUS_PAGE));
    toolBar.add(previousButton);
    pageField = new JTextField("1");
    // The canvas holds the same field reference, so it can read and update the page number shown
    // here.
    canvas.pageField = pageField;
    pageField.addActionListener(new ControlListener(this, ControlListener.PAGE_FIELD));
    toolBar.add(pageField);
    // Placeholder total until setDocument writes the real page count.
    pageCountLabel = new JLabel("/1");

    toolBar.add(pageCountLabel);
    JButton nextButton = new JButton(Resource.getIcon("next"));
    nextButton.addActionListener(new ControlListener(this, ControlListener.NEXT_PAGE));
    toolBar.add(nextButton);
    JButton lastButton = new JButton(Resource.getIcon("last"));
    lastButton.addActionListener(new ControlListener(this, ControlListener.LAST_PAGE));
    toolBar.add(lastButton);
    toolBar.addSeparator();
    JButton openButton = new JButton(Resource.getIcon("open"));
    openButton.addActionListener(new ControlListener(this, ControlListener.OPEN));
    toolBar.add(openButton);
    JButton saveButton = new JButton(Resource.getIcon("save"));
    saveButton.addActionListener(new ControlListener(this, ControlListener.SAVE));
    toolBar.add(saveButton);
    JButton printButton = new JButton(Resource.getIcon("print"));
    printButton.addActionListener(new ControlListener(this, ControlListener.PRINT));
    toolBar.add(printButton);
    toolBar.addSeparator();
    JButton aboutButton = new JButton(Resource.getIcon("about"));
    aboutButton.addActionListener(new ControlListener(this, ControlListener.ABOUT));
    toolBar.add(aboutButton);
    toolBar.addSeparator();
    // The full-screen switch is added only when the owner has an applet.
    if (owner.applet != null) {
      JButton fullScreenButton = new JButton(Resource.getIcon("full"));
      fullScreenButton.setToolTipText(Resource.getString("FullScreenSwitch"));
      fullScreenButton.addActionListener(new ControlListener(this, ControlListener.FULL_SCREEN));
      toolBar.add(fullScreenButton);
    }
    JButton websiteButton = new JButton(Resource.getString("Let document automation to be a fashion"));
    websiteButton.setForeground(Color.BLUE);
    websiteButton.addActionListener(new ControlListener(this, ControlListener.WEBSITE));
    toolBar.add(websiteButton);
    // Pop up menu
    JPopupMenu popupMenu = new JPopupMenu();
    JMenuItem menuItem = new JMenuItem(Resource.getString("SlideView"));
    menuItem.addActionListener(new ControlListener(this, ControlListener.SLIDE_VIEW));
    popupMenu.add(menuItem);

    // toolBarItem and navigatorItem come from the base view, and both start checked.
    toolBarItem.addActionListener(new ControlListener(this, ControlListener.TOOL_BAR));
    toolBarItem.setSelected(true);
    popupMenu.add(toolBarItem);
    navigatorItem.addActionListener(new ControlListener(this, ControlListener.NAVIGATOR));
    navigatorItem.setSelected(true);
    popupMenu.add(navigatorItem);
    popupMenu.addSeparator();
    menuItem = new JMenuItem(Resource.getString("Open"));
    menuItem.addActionListener(new ControlListener(this, ControlListener.OPEN));
    popupMenu.add(menuItem);
    menuItem = new JMenuItem(Resource.getString("Save"));
    menuItem.addActionListener(new ControlListener(this, ControlListener.SAVE));
    popupMenu.add(menuItem);
    menuItem = new JMenuItem(Resource.getString("Print"));
    menuItem.addActionListener(new ControlListener(this, ControlListener.PRINT));
    popupMenu.add(menuItem);
    popupMenu.addSeparator();
    menuItem = new JMenuItem(Resource.getString("About"));
    menuItem.addActionListener(new ControlListener(this, ControlListener.ABOUT));
    popupMenu.add(menuItem);
    canvas.popupMenu = popupMenu;
  }

  /**
   * Sets the new document.
   */
  public void setDocument(ReportDocument newDocument) {
    super.setDocument(newDocument);
    // Uses the inherited document field rather than the argument, so the base call must come
    // first.
    canvas.setDocument(document);
    // The field is 10 pixels wide per digit of the page count plus 10, so 250 pages give 40
    // pixels; the height is kept.
    pageField.setMaximumSize(new Dimension(10 + String.valueOf(document.pageCount).length() * 10, (int) pageField.getMaximumSize().getHeight()));
    pageCountLabel.setText(new StringBuffer("/").append(document.pageCount).toString());
  }

  public void print() {
    jpdViewer.print();
  }

  public Point2D getScale() {
    // The canvas has a single factor, so both axes get the same value.
    return new Point2D.Double(canvas.scale, canvas.scale);
  }

  public int getScalePercent() {
    // Truncates toward zero, so 0.755 becomes 75.
    return (int) (canvas.scale * 100);
  }

  public JComponent getViewComponent() {
    return canvas.scrollPane;
  }

  public void applyScale() {
    String text = scaleBox.getSelectedItem().toString();
    double scale = 1.0;
    // Indexes 0 and 1 choose a fit mode and leave scale at 1.0; every other entry, typed text
    // included, is parsed as a whole percent.
    if (scaleBox.getSelectedIndex() == 0) {
      canvas.fitMode = PageCanvas.FIT_WIDTH;
    } else if (scaleBox.getSelectedIndex() == 1) {
      canvas.fitMode = PageCanvas.FIT_PAGE;
    } else {
      canvas.fitMode = PageCanvas.FIT_MANUAL;
      // Text that is not an integer, such as "150%", leaves scale at 1.0.
      try {
        scale = Integer.parseInt(text) / 100.0;
      } catch (Exception e) {
      }
    }
    // Floors the factor at 10 percent in every mode: a typed "5" gives 0.05, which becomes 0.1.
    // There is no upper limit.
    if (scale < 0.1) {
      scale = 0.1;
    }
    canvas.setScale(scale);
  }

  public void zoomOut() {
    // Steps from the canvas's current factor rather than from the box text, so 125 becomes 115
    // even though 115 is not in the list.
    int scale = getScalePercent();
    scale -= 10;
    if (scale < 10) {
      scale = 10;
    }
    // The box is editable, so any string can become the selection, and a changed selection fires
    // the box's action listeners, the SCALE one included.
    scaleBox.setSelectedItem(String.valueOf(scale));
  }

  public void zoomIn() {
    int scale = getScalePercent();
    // No ceiling is applied here, so 500 becomes 510.
    scale += 10;
    scaleBox.setSelectedItem(String.valueOf(scale));
  }

  public void scrollBy(int dx, int dy) {
    // The canvas location is treated as the negated scroll offset and is clamped between the
    // viewport size minus the scroll maximum and 0.
    Point point = canvas.getLocation();
    point.translate(dx, dy);
    if (point.x > 0) {
      point.move(0, point.y);
    }
    if (point.y > 0) {
      point.move(point.x, 0);
    }
    int width = canvas.scrollPane.getHorizontalScrollBar().getMaximum();
    int height = canvas.scrollPane.getVerticalScrollBar().getMaximum();
    Dimension size = canvas.scrollPane.getViewport().getSize();
    // With a viewport 500 wide, a scroll maximum of 800 and x moved to -350, 500 + 350 exceeds
    // 800, so x becomes -300 and the horizontal bar is set to 300.
    if (size.width - point.x > width) {
      point.move(size.width - width, point.y);
    }
    if (size.height - point.y > height) {
      point.move(point.x, size.height - height);
    }
    canvas.scrollPane.getVerticalScrollBar().setValue(-point.y);
    canvas.scrollPane.getHorizontalScrollBar().setValue(-point.x);
  }

  public void focusView() {
    canvas.scrollPane.requestFocus();
  }

  public void moveTo(Point point) {
    canvas.onClick(point);
  }

  public void selectAt(Point point) {
    canvas.onMouseMove(point);
  }

  public void setSinglePageMode() {
    // Switches the owning viewer to its slide type rather than changing this panel.
    jpdViewer.setType(JpdViewer.TYPE_SLIDE);
  }

  public void navTo(int page, int x, int y) {
    // Packs the target into the three-element array that scrollToCell takes, in the order page, x,
    // y.
    canvas.scrollToCell(new int[] { page, x, y });
  }
}
