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
    super(owner, list);

    // The number given to each ControlListener selects its action. Toolbar buttons and menu items
    // for the same action share the same number.
    canvas.addMouseListener(new ControlListener(this, 6));
    canvas.addMouseMotionListener(new ControlListener(this, 6));
    canvas.addKeyListener(new ControlListener(this, 0));
    // Tools bar
    toolBar = new JToolBar(Resource.getString("ToolBar"));
    toolBar.setRollover(true);
    JButton butt = new JButton(Resource.getIcon("slide"));
    butt.setToolTipText(Resource.getString("SlideView"));
    butt.addActionListener(new ControlListener(this, 12));
    toolBar.add(butt);
    toolBar.addSeparator();
    JButton button1 = new JButton(Resource.getIcon("zoomout"));
    button1.addActionListener(new ControlListener(this, 1));
    toolBar.add(button1);
    scaleBox = new JComboBox();
    scaleBox.setToolTipText(Resource.getString("ViewScale"));
    scaleBox.setEditable(true);

    // The first two entries must stay at indexes 0 and 1; applyScale maps them to the fit modes.
    // All later entries are percentages.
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
    scaleBox.setSelectedItem(Resource.getString("AdaptToWidth"));
    scaleBox.setMaximumSize(new Dimension(80, button1.getPreferredSize().height));
    // Added after the items and the initial selection, so filling the box fires no action.
    scaleBox.addActionListener(new ControlListener(this, 0));
    toolBar.add(scaleBox);
    JButton button2 = new JButton(Resource.getIcon("zoomin"));
    button2.addActionListener(new ControlListener(this, 2));
    toolBar.add(button2);
    toolBar.addSeparator();
    JButton button3 = new JButton(Resource.getIcon("first"));
    button3.addActionListener(new ControlListener(this, 19));
    toolBar.add(button3);
    JButton button4 = new JButton(Resource.getIcon("pre"));
    button4.addActionListener(new ControlListener(this, 17));
    toolBar.add(button4);
    pageField = new JTextField("1");
    // The canvas holds the same field, so it can show the current page.
    canvas.pageField = pageField;
    pageField.addActionListener(new ControlListener(this, 21));
    toolBar.add(pageField);
    pageCountLabel = new JLabel("/1");

    toolBar.add(pageCountLabel);
    JButton button5 = new JButton(Resource.getIcon("next"));
    button5.addActionListener(new ControlListener(this, 18));
    toolBar.add(button5);
    JButton button6 = new JButton(Resource.getIcon("last"));
    button6.addActionListener(new ControlListener(this, 20));
    toolBar.add(button6);
    toolBar.addSeparator();
    JButton button7 = new JButton(Resource.getIcon("open"));
    button7.addActionListener(new ControlListener(this, 22));
    toolBar.add(button7);
    JButton button8 = new JButton(Resource.getIcon("save"));
    button8.addActionListener(new ControlListener(this, 16));
    toolBar.add(button8);
    JButton button9 = new JButton(Resource.getIcon("print"));
    button9.addActionListener(new ControlListener(this, 3));
    toolBar.add(button9);
    toolBar.addSeparator();
    JButton button10 = new JButton(Resource.getIcon("about"));
    button10.addActionListener(new ControlListener(this, 15));
    toolBar.add(button10);
    toolBar.addSeparator();
    // The full-screen button only exists when the owner has an applet.
    if (owner.applet != null) {
      JButton button11 = new JButton(Resource.getIcon("full"));
      button11.setToolTipText(Resource.getString("FullScreenSwitch"));
      button11.addActionListener(new ControlListener(this, 24));
      toolBar.add(button11);
    }
    JButton need = new JButton(Resource.getString("Let document automation to be a fashion"));
    need.setForeground(Color.BLUE);
    need.addActionListener(new ControlListener(this, 23));
    toolBar.add(need);
    // Pop up menu
    JPopupMenu popupMenu = new JPopupMenu();
    JMenuItem menuItem = new JMenuItem(Resource.getString("SlideView"));
    menuItem.addActionListener(new ControlListener(this, 12));
    popupMenu.add(menuItem);

    viewToggle.addActionListener(new ControlListener(this, 13));
    viewToggle.setSelected(true);
    popupMenu.add(viewToggle);
    displayToggle.addActionListener(new ControlListener(this, 14));
    displayToggle.setSelected(true);
    popupMenu.add(displayToggle);
    popupMenu.addSeparator();
    menuItem = new JMenuItem(Resource.getString("Open"));
    menuItem.addActionListener(new ControlListener(this, 22));
    popupMenu.add(menuItem);
    menuItem = new JMenuItem(Resource.getString("Save"));
    menuItem.addActionListener(new ControlListener(this, 16));
    popupMenu.add(menuItem);
    menuItem = new JMenuItem(Resource.getString("Print"));
    menuItem.addActionListener(new ControlListener(this, 3));
    popupMenu.add(menuItem);
    popupMenu.addSeparator();
    menuItem = new JMenuItem(Resource.getString("About"));
    menuItem.addActionListener(new ControlListener(this, 15));
    popupMenu.add(menuItem);
    canvas.popupMenu = popupMenu;
  }

  /**
   * Sets the new document.
   */
  public void setDocument(ReportDocument newDocument) {
    super.setDocument(newDocument);
    canvas.setDocument(document);
    // Widens the page field by 10 pixels per digit of the page count plus 10. 250 pages give 40.
    pageField.setMaximumSize(new Dimension(10 + String.valueOf(document.pageCount).length() * 10, (int) pageField.getMaximumSize().getHeight()));
    pageCountLabel.setText(new StringBuffer("/").append(document.pageCount).toString());
  }

  public void print() {
    jpdViewer.print();
  }

  public Point2D getScrollPosition() {
    return new Point2D.Double(canvas.scale, canvas.scale);
  }

  public int getScalePercent() {
    // Truncates, so a scale of 0.999 shows as 99.
    return (int) (canvas.scale * 100);
  }

  public JComponent getViewComponent() {
    return canvas.scrollPane;
  }

  public void applyScale() {
    String text = scaleBox.getSelectedItem().toString();
    double scale = 1.0;
    // The fit modes pass a scale of 1.0 to the canvas together with the new fitMode.
    if (scaleBox.getSelectedIndex() == 0) {
      canvas.fitMode = 2;
    } else if (scaleBox.getSelectedIndex() == 1) {
      canvas.fitMode = 3;
    } else {
      canvas.fitMode = 0;
      try {
        // Typed text that is not an integer leaves the scale at 1.0.
        scale = Integer.parseInt(text) / 100.0;
      } catch (Exception e) {
      }
    }
    // Lower limit of 10%. A typed "5" gives 0.05, which becomes 0.1.
    if (scale < 0.1) {
      scale = 0.1;
    }
    canvas.setScale(scale);
  }

  /**
   * Steps down 10 percentage points from the current scale, not less than 10. Only the scale box
   * selection changes here.
   */
  public void zoomOut() {
    int scale = getScalePercent();
    scale -= 10;
    if (scale < 10) {
      scale = 10;
    }
    scaleBox.setSelectedItem(String.valueOf(scale));
  }

  /**
   * Steps up 10 percentage points with no upper limit. 125% gives 135.
   */
  public void zoomIn() {
    int scale = getScalePercent();
    scale += 10;
    scaleBox.setSelectedItem(String.valueOf(scale));
  }

  /**
   * The canvas location is its negative offset inside the viewport. It is kept at or below zero
   * and no further than the scroll bar maximum allows.
   */
  public void scrollBy(int dx, int dy) {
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
    // For a 500-wide viewport, a maximum of 800 and x at -400, the view would pass the end, so x
    // becomes -300.
    if (size.width - point.x > width) {
      point.move(size.width - width, point.y);
    }
    if (size.height - point.y > height) {
      point.move(point.x, size.height - height);
    }
    // The scroll bar values are the location negated.
    canvas.scrollPane.getVerticalScrollBar().setValue(-point.y);
    canvas.scrollPane.getHorizontalScrollBar().setValue(-point.x);
  }

  public void focusView() {
    canvas.scrollPane.requestFocus();
  }

  public void moveTo(Point cell) {
    canvas.onClick(cell);
  }

  public void selectAt(Point cell) {
    canvas.onMouseMove(cell);
  }

  public void setSinglePageMode() {
    jpdViewer.setType(1);
  }

  public void navTo(int page, int x, int y) {
    canvas.scrollToCell(new int[] { page, x, y });
  }
}
