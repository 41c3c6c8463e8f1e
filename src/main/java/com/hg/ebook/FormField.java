/*
 * Builds one Swing input control for a form field from a type string and an attribute map, and
 * converts between that control's state and a single string value. The constructor resolves
 * placeholders in the initial value and splits the options into code/label pairs. buildComponent
 * creates the control on its first call and returns the same instance afterwards. setValue,
 * readValue, setEnabled and layoutIn all call it first and then branch on the same type strings.
 * readValue checks the notNull, length and dataType rules and marks a failing control with a red
 * border. File types keep their content in value as "name\nencoded data", and actionPerformed
 * drives their open and save buttons.
 */
package com.hg.ebook;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/** 表单输入域。 */

public class FormField implements ActionListener {
  /**
   * Position and size in unscaled page units; layoutIn multiplies each one by the zoom rate.
   */
  public Rectangle bounds;
  /**
   * Control kind; "image" is stored as "fileimg", and any type starting with "file" gets the file
   * panel.
   */
  public String type;
  public String name;
  /**
   * Every read goes through lookupAttribute, so a missing key reads as the default and a present
   * value is cast to String.
   */
  private Map    attr;
  /**
   * For file types this holds "name\nencoded content", or is empty once a new file has been picked
   * but not yet read.
   */
  private String value;
  private Color  background;
  /**
   * Stays 0 so button clicks are forwarded to the page; it becomes 1 when the file panel is built,
   * and clicks then open the open/save dialogs.
   */
  private int    mode = 0;
  public static final String DATE_PATTERN      = "yyyy-MM-dd";
  public static final String TIME_PATTERN      = "HH:mm:ss";
  public static final String DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";

  /** 获取当前日期时间的描述。 */
  public static String formatNow(String pattern) {
    // Formats the current time with the default locale and time zone, using a new formatter on
    // each call.
    return new SimpleDateFormat(pattern).format(Calendar.getInstance().getTime());
  }

  /** 创建新实例。 */
  public FormField(String name, Rectangle bounds, String type, Map attributes) {
    this.name = name;
    this.bounds = bounds;
    this.type = type;
    if (type.equals("image")) { this.type = "fileimg"; }
    this.attr = attributes;
    // The option attribute is read before value placeholders are replaced, so a placeholder
    // affects options only when there is no option attribute.
    String option = getAttribute("option");
    this.value = getAttribute("value");
    if (this.value.equals("%date%")) {
      this.value = formatNow(DATE_PATTERN);
    } else if (this.value.equals("%time%")) {
      this.value = formatNow(TIME_PATTERN);
    } else if (this.value.equals("%datetime%")) {
      this.value = formatNow(DATE_TIME_PATTERN);
    } else if (this.value.equals("%user%")) {
      this.value = System.getProperty("user.name", "");
    }
    // Without an option attribute, the substituted value is parsed as the options; an empty option
    // and an empty value give one option whose code and label are both empty.
    if (option.length() == 0) { option = this.value; }
    String[] ary = option.split("\n");
    options = new String[ary.length][2];
    for (int i = 0; i < ary.length; i++) {
      // Each line is split at its first comma into code and label, so "1,Yes" gives code "1" and
      // label "Yes", and "x,y,z" gives code "x" and label "y,z".
      if (ary[i].indexOf(",") >= 0) {
        options[i][0] = ary[i].substring(0, ary[i].indexOf(","));
        options[i][1] = ary[i].substring(ary[i].indexOf(",") + 1);
      } else {
        options[i][0] = ary[i];
        options[i][1] = ary[i];
      }
    }
    // Parsed from the color attribute, with white passed as the fallback.
    background = ColorParser.parse(getAttribute("color"), Color.WHITE);
  }

  private String getAttribute(String name) {
    return lookupAttribute(name, "");
  }

  /**
   * Returns the default only when the key is absent; a key mapped to a non-String value fails the
   * cast.
   */
  private String lookupAttribute(String name, String defaultText) {
    return (String) (attr.containsKey(name)? attr.get(name): defaultText);
  }

  /**
   * Created by the first buildComponent call and reused by every later call and by the other
   * methods.
   */
  private JComponent component;
  /**
   * Rows of {code, label}: the controls show labels, while readValue and setValue work with codes.
   */
  private String[][] options;

  /** 创建组件。 */
  public JComponent buildComponent() {
    JComponent field;
    // Only the first call builds the control; later calls take the else branch and return the
    // cached component.
    if (component == null) {
      String tooltip = lookupAttribute("tooltip", "");
      StringBuffer sb = new StringBuffer(tooltip);
      // The tooltip lists the validation rules so the user can see them; a length that is missing
      // or not numeric adds no line.
      if (getAttribute("notNull").equals("true")) { sb.append("<br>").append(Resource.getString("notNull")); }
      try {
        int i = Integer.parseInt(getAttribute("length"));
        if (i > 0) { sb.append("<br>").append(Resource.getString("length")).append(":").append(i); }
      } catch (Exception err) {}
      String s = getAttribute("dataType");
      if (s.length() > 0) { sb.append("<br>").append(Resource.getString("dataType")).append(":").append(Resource.getString(s)); }
      tooltip = sb.toString();
      // An empty tooltip becomes null, which means no tooltip; otherwise it is wrapped in html so
      // the br tags break lines.
      if (tooltip.length() == 0) tooltip = null;
      else tooltip = new StringBuffer("<html>").append(tooltip).append("</html>").toString();
      // Builds one checkbox per option in a flow panel; the other methods tell a group from a
      // single box by testing instanceof JCheckBox.
      if (type.equals("check")) { // 多选框
        if (options != null) {
          JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
          for (int i = 0; i < options.length; i++) {
            field = new JCheckBox(options[i][1]);
            field.setBackground(background);
            field.setToolTipText(tooltip);
            panel.add(field);
          }
          field = component = panel;
        } else { field = component = new JCheckBox(); }
      } else if (type.equals("radio")) { // 单选框
        if (options != null) {
          JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
          JRadioButton radio;
          // The ButtonGroup lets only one radio button in the panel be selected at a time.
          ButtonGroup bg = new ButtonGroup();
          for (int i = 0; i < options.length; i++) {
            radio = new JRadioButton(options[i][1]);
            radio.setBackground(background);
            radio.setToolTipText(tooltip);
            bg.add(radio);
            panel.add(radio);
          }
          field = component = panel;
        } else { field = component = new JRadioButton(); }
      } else if (type.equals("combo") || type.equals("select")) { // 下拉列表
        JComboBox box = new JComboBox();
        if (options != null) { for (int i = 0; i < options.length; i++) box.addItem(options[i][1]); }
        // A combo accepts typed text; a select allows only the listed labels.
        if (type.equals("combo")) box.setEditable(true);
        field = component = box;
      } else if (type.equals("textarea")) { // 多行文本
        JTextArea text = new JTextArea();
        text.setLineWrap(true);
        text.setToolTipText(tooltip);
        text.setBackground(background);
        // The text area sits inside a scroll pane, and the other methods reach it as viewport
        // child 0.
        field = component = new JScrollPane(text);
      } else if (type.equals("list")) { // 列表
        JList list;
        if (options != null) {
          String[] ary = new String[options.length];
          for (int i = 0; i < ary.length; i++) ary[i] = options[i][1];
          list = new JList(ary);
        } else { list = new JList(); }
        list.setToolTipText(tooltip);
        list.setBackground(background);
        field = component = new JScrollPane(list);
      } else if (type.equals("password")) { // 密码
        field = component = new JPasswordField();
      } else if (type.equals("button")) { // 按钮
        JButton button = new JButton();
        button.addActionListener(this);
        field = component = button;
      } else if (type.startsWith("file")) { // 文件或图像
        JPanel filePanel = new JPanel(new BorderLayout());
        JTextField text = new JTextField();
        text.setBorder(null);
        text.setBackground(background);
        filePanel.add(text, BorderLayout.CENTER);
        JButton button = new JButton(Resource.getIcon("open"));
        button.setBorder(null);
        button.setBackground(background);
        button.addActionListener(this);
        filePanel.add(button, BorderLayout.EAST);
        JButton button2 = new JButton(Resource.getIcon("save"));
        button2.setBorder(null);
        button2.setBackground(background);
        filePanel.add(button2, BorderLayout.WEST);
        // The save button stays hidden until setValue stores a non-empty value.
        button2.setVisible(false);
        button2.addActionListener(this);
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(filePanel, BorderLayout.SOUTH);
        ImagePanel image = new ImagePanel();
        image.setBackground(background);
        panel.add(image, BorderLayout.CENTER);
        mode = 1;
        field = component = panel;
      } else if (type.equals("hidden")) { // 隐藏
        JTextArea text = new JTextArea();
        text.setVisible(false);
        field = component = text;
      } else { field = component = new JTextField(); } // 单行文本
      // These settings go on the outer component too, which for group types is the panel.
      component.setToolTipText(tooltip);
      component.setBackground(background);
      component.setBorder(null);
      // setValue calls buildComponent again; component is already assigned, so that call returns
      // at once instead of recursing.
      setValue(value);
      setEnabled(!getAttribute("disabled").equals("true"));
    } else { field = component; }
    return field;
  }

  /** 是否可操作。 */
  public void setEnabled(boolean flag) {
    // For groups, each child is toggled on its own; a single checkbox or radio button is covered
    // by the final call.
    if (type.equals("check")) {
      if (!(component instanceof JCheckBox)) {
        for (int i = 0; i < component.getComponentCount(); i++) { ((JCheckBox) component.getComponent(i)).setEnabled(flag); }
      }
    } else if (type.equals("radio")) {
      if (!(component instanceof JRadioButton)) {
        for (int i = 0; i < component.getComponentCount(); i++) { ((JRadioButton) component.getComponent(i)).setEnabled(flag); }
      }
    } else if (type.equals("textarea")) {
      ((JTextArea) ((JScrollPane) component).getViewport().getComponent(0)).setEnabled(flag);
    } else if (type.equals("list")) {
      ((JList) ((JScrollPane) component).getViewport().getComponent(0)).setEnabled(flag);
    } else if (type.equals("password")) {
      ((JPasswordField) component).setEnabled(flag);
    } else if (type.startsWith("file")) {
      JComponent filePanel = (JComponent) component.getComponent(0);
      for (int i = 0; i < filePanel.getComponentCount(); i++) {
        filePanel.getComponent(i).setEnabled(flag);
      }
    }
    // The outer component is always toggled, whatever the type.
    component.setEnabled(flag);
  }

  /** 读取数据并验证。 */
  public String readValue() {
    JComponent field = buildComponent();
    String value = "";
    // A checkbox group yields the codes of the checked boxes in option order, so options
    // {1,A},{2,B} with both checked give "1,2"; a single box yields "true" or "false".
    if (type.equals("check")) { // 多选框
      if (!(field instanceof JCheckBox)) {
        StringBuffer v = new StringBuffer();
        for (int i = 0; i < field.getComponentCount(); i++) {
          JCheckBox check = (JCheckBox) field.getComponent(i);
          if (check.isSelected()) {
            if (v.length() > 0) v.append(",");
            v.append(options[i][0]);
          }
        }
        value = v.toString();
      } else { value = String.valueOf(((JCheckBox) field).isSelected()); }
    } else if (type.equals("radio")) { // 单选框
      if (!(field instanceof JRadioButton)) {
        for (int i = 0; i < field.getComponentCount(); i++) {
          JRadioButton radio = (JRadioButton) field.getComponent(i);
          // The last selected button wins, and the ButtonGroup keeps at most one selected.
          if (radio.isSelected()) value = options[i][0];
        }
      } else { value = String.valueOf(((JRadioButton) field).isSelected()); }
    } else if (type.equals("combo") || type.equals("select")) { // 下拉列表
      if (type.equals("select")) {
        if (options != null) { value = options[((JComboBox) field).getSelectedIndex()][0]; }
      } else {
        // A combo with typed text that matches no item has index -1, so the typed text itself is
        // returned.
        if (options == null || ((JComboBox) field).getSelectedIndex() < 0) { value = (String) ((JComboBox) field).getSelectedItem(); }
        else { value = options[((JComboBox) field).getSelectedIndex()][0]; }
      }
    } else if (type.equals("textarea")) { // 多行文本
      value = ((JTextArea) ((JScrollPane) component).getViewport().getComponent(0)).getText();
    } else if (type.equals("list")) { // 列表
      // A list yields the codes of its selected rows, joined by commas in index order.
      if (options != null) {
        int[] ary = ((JList) ((JScrollPane) component).getViewport().getComponent(0)).getSelectedIndices();
        StringBuffer v = new StringBuffer();
        for (int i = 0; i < ary.length; i++) {
          if (v.length() > 0) { v.append(","); }
          v.append(options[ary[i]][0]);
        }
        value = v.toString();
      }
    } else if (type.equals("password")) { // 密码
      value = String.valueOf(((JPasswordField) field).getPassword());
    } else if (type.equals("button")) {  // 按钮
      value = ((JButton) field).getText();
    } else if (type.equals("hidden")) {  // 隐藏
      value = ((JTextArea) field).getText();
    } else if (type.startsWith("file")) { // 文件或图像
      // A stored value is returned unchanged; otherwise the path in the text field is read and
      // encoded as "filename\ncontent".
      if (this.value.length() > 0) { value = this.value; }
      else {
        value = ((JTextField) ((JComponent) field.getComponent(0)).getComponent(0)).getText();
        if (value.length() > 0) {
          ByteArrayOutputStream bos = new ByteArrayOutputStream();
          InputStream in = null;
          try {
            in = new FileInputStream(value);
            StreamUtil.copy(in, bos);
            value = new StringBuffer(new File(value).getName()).append("\n").append(StreamUtil.encode(bos.toByteArray())).toString();
          } catch (Exception err) {
            // Any read failure becomes an IllegalArgumentException, which gets the same red-border
            // handling as a failed validation.
            throw new IllegalArgumentException("");
          } finally { try { if (in != null) in.close(); } catch (IOException err) {} }
        }
      }
    } else { value = ((JTextField) field).getText(); } // 单行文本
    // A combo with nothing selected returns null here.
    if (value == null) value = "";
    // Success clears the border; failure draws a 2-pixel red border, requests focus and rethrows
    // so the caller receives the message.
    try { validate(value); buildComponent().setBorder(null); }
    catch (IllegalArgumentException err) {
      buildComponent().setBorder(BorderFactory.createLineBorder(Color.RED, 2));
      buildComponent().requestFocus();
      throw err;
    }
    return value;
  }

  /** 验证数据。 */
  private void validate(String value) {
    // Rules are checked in order: required, then maximum length, then data type.
    if (getAttribute("notNull").equals("true")) {
      if (value.length() == 0) { throw new IllegalArgumentException(Resource.getString("notNull")); }
    }
    int i = 0;
    // A missing or non-numeric length leaves the limit at 0, which means no limit; with length
    // "5", "abcdef" is rejected.
    try { i = Integer.parseInt(getAttribute("length")); } catch (Exception err) {}
    if (i > 0) {
      if (value.length() > i) { throw new IllegalArgumentException(new StringBuffer(Resource.getString("length")).append(":").append(i).toString()); }
    }
    String s = getAttribute("dataType");
    try {
      if (s.equals("int")) { Integer.parseInt(value); }
      else if (s.equals("number")) { Double.parseDouble(value); }
      else if (s.equals("date")) { validateDate(DATE_PATTERN, value); }
      else if (s.equals("time")) { validateDate(TIME_PATTERN, value); }
      else if (s.equals("datetime")) { validateDate(DATE_TIME_PATTERN, value); }
    } catch (Exception err) {
      // Any parse failure is reported as one message built from the dataType resource strings.
      throw new IllegalArgumentException(new StringBuffer(Resource.getString("dataType")).append(":").append(Resource.getString(s)).toString());
    }
  }

  /** 验证日期有效性。 */
  private void validateDate(String pattern, String date) throws ParseException {
    // parse throws only when the start of the text fails the pattern; the formatter is lenient by
    // default, so out-of-range fields roll over instead of failing.
    new SimpleDateFormat(pattern).parse(date);
  }

  /** 设置值。 */
  public void setValue(String value) {
    JComponent field = buildComponent();
    if (type.equals("check")) { // 多选框
      if (!(field instanceof JCheckBox)) {
        // All boxes are cleared first, then each box whose code appears in the comma list is
        // checked.
        String[] ary = value.split(",");
        for (int i = 0; i < field.getComponentCount(); i++) {
          JCheckBox check = (JCheckBox) field.getComponent(i);
          check.setSelected(false);
          for (int j = 0; j < ary.length; j++) {
            if (ary[j].equals(options[i][0])) { check.setSelected(true); break; }
          }
        }
      } else { ((JCheckBox) field).setSelected(value.equals("true")); }
    } else if (type.equals("radio")) { // 单选框
      if (!(field instanceof JRadioButton)) {
        for (int i = 0; i < field.getComponentCount(); i++) {
          JRadioButton radio = (JRadioButton) field.getComponent(i);
          // The first button whose code matches is selected; when none matches, the current
          // selection stays.
          if (value.equals(options[i][0])) { radio.setSelected(true); break; }
        }
      } else { ((JRadioButton) field).setSelected(value.equals("true")); }
    } else if (type.equals("combo") || type.equals("select")) { // 下拉列表
      if (options != null) {
        boolean ok = false;
        for (int i = 0; i < options.length; i++) {
          if (value.equals(options[i][0])) { ((JComboBox) field).setSelectedIndex(i); ok = true; break; }
        }
        // A combo shows an unmatched value as free text; a select keeps its current index.
        if (!ok && type.equals("combo")) ((JComboBox) field).setSelectedItem(value);
      } else if (type.equals("combo")) ((JComboBox) field).setSelectedItem(value);
    } else if (type.equals("textarea")) { // 多行文本
      ((JTextArea) ((JScrollPane) field).getViewport().getComponent(0)).setText(value);
    } else if (type.equals("list")) { // 列表
      // Codes are mapped to row indices through a comma string; with codes a, b, c and value
      // "c,a", v becomes "0,2" and rows 0 and 2 are selected.
      JList list = (JList) ((JScrollPane) field).getViewport().getComponent(0);
      String[] ary = value.split(",");
      StringBuffer v = new StringBuffer();
      for (int i = 0; i < options.length; i++) {
        for (int j = 0; j < ary.length; j++) {
          if (ary[j].equals(options[i][0])) {
            if (v.length() > 0) { v.append(","); }
            v.append(i);
            break;
          }
        }
      }
      ary = v.toString().split(",");
      // An empty v gives an empty array, which clears the selection instead of parsing the single
      // empty split piece.
      int[] bs = new int[v.length() > 0 ? ary.length : 0];
      for (int i = 0; i < bs.length; i++) { try { bs[i] = Integer.parseInt(ary[i]); } catch (Exception err) {} }
      list.setSelectedIndices(bs);
    } else if (type.equals("password")) { // 密码
      ((JPasswordField) field).setText(value);
    } else if (type.equals("button")) {  // 按钮文字
      ((JButton) field).setText(value);
    } else if (type.equals("hidden")) {  // 隐藏
      ((JTextArea) field).setText(value);
    } else if (type.startsWith("file")) { // 文件或图像
      this.value = value;
      int k = this.value.indexOf("\n");
      // The name must be non-empty before the newline; only fileimg decodes the content and shows
      // it as the image, and a decode failure leaves the image unchanged.
      if (k > 0) {
        ((JTextField) ((JComponent) field.getComponent(0)).getComponent(0)).setText(this.value.substring(0, k));
        if (type.equals("fileimg")) {
          try {
            loadImage(new ByteArrayInputStream(StreamUtil.decode(this.value.substring(k + 1))));
          } catch (IOException err) {}
        }
      }
      ((JComponent) field.getComponent(0)).getComponent(2).setVisible(this.value.length() > 0);
    } else { ((JTextField) field).setText(value); } // 单行文本
  }

  /** 布局输入框。 */
  public void layoutIn(JComponent panel, int x, int y, double rate) {
    // Hidden fields are never added or placed, so they stay invisible.
    if (!type.equals("hidden")) {
      JComponent field = buildComponent();
      if (panel != null && field.getParent() != panel) panel.add(field);
      field.setVisible(true);
      // Position and size are scaled by rate and truncated; x=10, rate=1.5 and bounds.x=20 give a
      // left edge of 40.
      field.setBounds((int) (x + rate * bounds.x), (int) (y + rate * bounds.y), (int) (bounds.width * rate), (int) (bounds.height * rate));
      // Font size scales from 10 points, so a rate of 1.5 gives 15.
      Font font = new Font("", Font.PLAIN, (int) (10 * rate));
      if (type.equals("check")) {
        if (!(field instanceof JCheckBox)) {
          for (int i = 0; i < field.getComponentCount(); i++) { ((JCheckBox) field.getComponent(i)).setFont(font); }
        }
      } else if (type.equals("radio")) {
        if (!(field instanceof JRadioButton)) {
          for (int i = 0; i < field.getComponentCount(); i++) { ((JRadioButton) field.getComponent(i)).setFont(font); }
        }
      } else if (type.equals("textarea")) {
        ((JTextArea) ((JScrollPane) field).getViewport().getComponent(0)).setFont(font);
      } else if (type.equals("list")) {
        ((JList) ((JScrollPane) field).getViewport().getComponent(0)).setFont(font);
      } else if (type.equals("password")) {
        ((JPasswordField) field).setFont(font);
      } else if (type.startsWith("file")) {
        JComponent filePanel = (JComponent) field.getComponent(0);
        for (int i = 0; i < filePanel.getComponentCount(); i++) {
          filePanel.getComponent(i).setFont(font);
        }
      } else { field.setFont(font); } // 单行文本
    }
  }

  /** 事件侦听。 */
  public void actionPerformed(ActionEvent e) {
    // A mode 0 button assumes its parent is a PageCanvas or a PageView and passes the option
    // attribute to that page's action handler.
    if (mode == 0) {
      JComponent page = (JComponent) buildComponent().getParent();
      if (page instanceof PageCanvas) ((PageCanvas) page).viewer.performAction(getAttribute("option"));
      else ((PageView) page).host.performAction(getAttribute("option"));
    } else if (mode == 1) {
      JFileChooser chooser = new JFileChooser();
      // The open button starts at the path in the text field; on approve it records the chosen
      // path.
      if (e.getSource() == ((JComponent) component.getComponent(0)).getComponent(1)) {
        JTextField text = (JTextField) ((JComponent) component.getComponent(0)).getComponent(0);
        String path = text.getText();
        chooser.setSelectedFile(new File(path));
        if (chooser.showOpenDialog(component) == JFileChooser.APPROVE_OPTION) {
          if (type.equals("fileimg")) {
            try {
              // If the image fails to load, the exception is swallowed and the text and value stay
              // as they were.
              loadImage(new FileInputStream(chooser.getSelectedFile().getPath()));
              text.setText(chooser.getSelectedFile().getPath());
              // Clearing value makes the next readValue read and encode the newly chosen file.
              value = "";
            } catch (Exception err) {}
          } else {
            text.setText(chooser.getSelectedFile().getPath());
            value = "";
          }
        }
      } else {
        // The save button is visible only when value is non-empty; the name before the newline
        // becomes the suggested file name.
        int i = value.indexOf("\n");
        chooser.setSelectedFile(new File(value.substring(0, i)));
        if (chooser.showSaveDialog(component) == JFileChooser.APPROVE_OPTION) {
          OutputStream os = null;
          try {
            os = new FileOutputStream(chooser.getSelectedFile().getPath());
            // The encoded part after the newline is decoded into the chosen file, and any error is
            // shown in a message dialog.
            StreamUtil.copy(new ByteArrayInputStream(StreamUtil.decode(value.substring(i + 1))), os);
          } catch (Exception err) {
            JOptionPane.showMessageDialog(component, err.getMessage());
          } finally { try { if (os != null) os.close(); } catch (IOException err) {} }
        }
      }
    }
  }

  /** 加载图像。 */
  private void loadImage(InputStream in) throws IOException {
    // Reads into the ImagePanel at index 1, closes the stream even on failure, and repaints so the
    // new image shows.
    ImagePanel image = (ImagePanel) component.getComponent(1);
    try { image.image = ImageIO.read(in); } finally { in.close(); }
    image.repaint();
  }

  /** 打印包括所有子控件在内的组件。 */
  public static void paintTree(Graphics g, JComponent component) {
    // Prints this component, then recurses into each JComponent child with a graphics translated
    // and clipped to the child's bounds, disposing it afterwards; other children only get
    // doLayout.
    component.doLayout();
    component.print(g);
    for (int i = 0; i < component.getComponentCount(); i++) {
      Component limb = component.getComponent(i);
      limb.doLayout();
      if (limb instanceof JComponent) {
        Graphics2D g2 = (Graphics2D) g.create(limb.getX(), limb.getY(), limb.getWidth(), limb.getHeight());
        paintTree(g2, (JComponent) limb);
        g2.dispose();
      }
    }
  }
}
