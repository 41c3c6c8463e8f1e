/*
 * Tests the form fields of a book and its data and link handling: shown values, validation rules,
 * option keys, loading values from XML, image fields and link errors. Full-viewer tests open a
 * book written by Books.write and act through the shown Swing components and the Books.Recorder,
 * which keeps the followed links and raised errors in lists. Unit tests build a single FormField
 * through the field helper and call setValue, readValue and buildComponent on it directly.
 */
package com.hg.ebook;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.HashMap;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;

import org.junit.Test;

public class FormTest {
  /**
   * Builds a 100 by 20 text-or-choice field named "f" from flat name/value pairs, so {"length",
   * "3"} becomes one map entry; an odd-length array would read past its end.
   */
  private static FormField field(String type, String[] attributes) {
    HashMap map = new HashMap();
    for (int i = 0; i < attributes.length; i += 2) {
      map.put(attributes[i], attributes[i + 1]);
    }
    return new FormField("f", new Rectangle(0, 0, 100, 20), type, map);
  }

  @Test
  public void formShowsFieldsWithItsValuesAndSubmitsOnlyWhenValid() throws Exception {
    final Books.Recorder viewer = Books.show(Books.write("Atlas", true).getPath());
    final PageCanvas canvas = Books.docCanvas(viewer);
    // The canvas is painted once on the event thread and waited for before its child components
    // are looked up and checked.
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        canvas.paintImmediately(canvas.getVisibleRect());
      }
    });
    assertEquals("Bob", ((JTextField) Books.find(canvas, JTextField.class)).getText());
    // The combo shows the option label "Green", while the submitted URL below carries its key "g".
    assertEquals("Green", ((JComboBox) Books.find(canvas, JComboBox.class)).getSelectedItem());
    JButton send = (JButton) canvas.getComponent(3);
    assertEquals("Send", send.getText());
    send.doClick();
    // A valid submit appends each field as "&name=value" to the form's target, which gives
    // "...submit?&name=Bob&age=42&color=g".
    assertEquals("http://localhost/submit?&name=Bob&age=42&color=g", viewer.links.get(1));

    // "forty" breaks the age field's rule, so the second click adds a link entry and the age
    // component, child 1, gets a red line border.
    viewer.setItemValue("age", "forty");
    send.doClick();
    assertEquals(3, viewer.links.size());
    assertEquals(Color.RED, ((LineBorder) ((JComponent) canvas.getComponent(1)).getBorder()).getLineColor());
    viewer.setItemEnable("name", false);
    assertFalse(Books.find(canvas, JTextField.class).isEnabled());
    viewer.frame.dispose();
  }

  @Test
  public void validationChecksNotNullLengthAndDataTypes() {
    // Each row is one rule as a name/value pair; goodValues and badValues hold a passing and a
    // failing value for the same row.
    String[][] good = { { "notNull", "true" }, { "length", "3" }, { "dataType", "int" }, { "dataType", "number" },
        { "dataType", "date" }, { "dataType", "time" }, { "dataType", "datetime" } };
    String[] goodValues = { "x", "abc", "-12", "1.5e3", "2024-02-29", "12:30:00", "2024-02-29 12:30:00" };
    String[] badValues = { "", "abcd", "1.5", "one", "29/02/2024", "noon", "2024-02-29" };
    String[] messages = { "notNull", "length:3", "dataType:int", "dataType:number", "dataType:date", "dataType:time", "dataType:datetime" };
    // For each rule the good value reads back unchanged with no border, and the bad value throws
    // with the rule name, plus ":value" when the rule has one: length 3 accepts "abc" but rejects
    // "abcd" with "length:3", and datetime rejects a date alone.
    for (int i = 0; i < good.length; i++) {
      FormField f = field("text", good[i]);
      f.setValue(goodValues[i]);
      assertEquals(goodValues[i], f.readValue());
      assertNull(f.buildComponent().getBorder());
      f.setValue(badValues[i]);
      try {
        f.readValue();
        fail(badValues[i]);
      } catch (IllegalArgumentException e) {
        assertEquals(messages[i], e.getMessage());
        assertEquals(Color.RED, ((LineBorder) f.buildComponent().getBorder()).getLineColor());
      }
    }
  }

  @Test
  public void choiceFieldsReadAndWriteOptionKeys() {
    // Check boxes read back the selected keys in option order, not in the order given, so "3,1"
    // becomes "1,3".
    FormField check = field("check", new String[] { "option", "1,A\n2,B\n3,C" });
    check.setValue("3,1");
    assertEquals("1,3", check.readValue());
    FormField radio = field("radio", new String[] { "option", "m,Male\nf,Female" });
    radio.setValue("f");
    assertEquals("f", radio.readValue());
    FormField list = field("list", new String[] { "option", "a,Apple\nb,Banana\nc,Cherry" });
    list.setValue("c,b");
    assertEquals("b,c", list.readValue());
    // A key that matches no list option leaves nothing selected, which reads as an empty string.
    list.setValue("z");
    assertEquals("", list.readValue());
    FormField combo = field("combo", new String[] { "option", "r,Red\ng,Green" });
    // A combo keeps free text that is not an option, while a select falls back to its first option
    // key "r".
    combo.setValue("purple");
    assertEquals("purple", combo.readValue());
    FormField select = field("select", new String[] { "option", "r,Red\ng,Green" });
    select.setValue("purple");
    assertEquals("r", select.readValue());
  }

  @Test
  public void valuesLoadFromXmlFilesStringsAndUrls() throws Exception {
    Books.Recorder viewer = Books.show(Books.write("Atlas", true).getPath());
    String xml = viewer.getXmlData();
    // The XML form of the values holds each field as an item element with its value in a CDATA
    // section.
    assertTrue(xml, xml.indexOf("<item name=\"name\"><![CDATA[Bob]]></item>") > 0);
    File file = File.createTempFile("values", ".xml");
    file.deleteOnExit();
    FileOutputStream out = new FileOutputStream(file);
    out.write(xml.replace("Bob", "Eve").getBytes("UTF-8"));
    out.close();
    // Opening an XML values file fills the fields of the open book rather than replacing it, so
    // the title stays "Atlas".
    viewer.open(file.getPath());
    assertEquals("Eve", viewer.getItemValue("name"));
    assertEquals("Atlas", viewer.frame.getTitle());
    viewer.setXmlData(xml);
    assertEquals("Bob", viewer.getItemValue("name"));
    // readXmlData takes a URL string, here a file URI, and loads the same values as opening the
    // file.
    viewer.readXmlData(file.toURI().toString());
    assertEquals("Eve", viewer.getItemValue("name"));
    viewer.setItemValue("name", "Zo\u00eb");
    // Writing in ISO-8859-1 keeps the non-ASCII letter as a character in the output.
    assertTrue(viewer.document.toXml("ISO-8859-1").indexOf("Zo\u00eb") > 0);
    xml = viewer.getXmlData();
    viewer.setItemValue("name", "Bob");
    // Values saved with getXmlData are restored by setXmlData and overwrite the later "Bob".
    viewer.setXmlData(xml);
    assertEquals("Zo\u00eb", viewer.getItemValue("name"));
    viewer.frame.dispose();
  }

  @Test
  public void imageFieldOpensAFileAndSavesItBack() throws Exception {
    File picture = File.createTempFile("picture", ".png");
    picture.deleteOnExit();
    ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", picture);
    FormField image = field("image", new String[0]);
    // Child 0 of the image field's component is its button bar: button 1 loads a file and button 2
    // saves the image.
    JComponent files = (JComponent) image.buildComponent().getComponent(0);
    Books.answer(picture, Books.click((JButton) files.getComponent(1)));
    String value = image.readValue();
    // The field's value starts with the loaded file's name followed by a newline.
    assertTrue(value.startsWith(picture.getName() + "\n"));

    FormField copy = field("image", new String[0]);
    copy.setValue(value);
    // Setting that value on a new field rebuilds the 4 by 3 picture in the ImagePanel at child 1.
    assertEquals(4, ((ImagePanel) copy.buildComponent().getComponent(1)).image.getWidth());
    JComponent copyFiles = (JComponent) copy.buildComponent().getComponent(0);
    // The save button is visible once the field holds an image.
    assertTrue(copyFiles.getComponent(2).isVisible());
    File saved = File.createTempFile("saved", ".png");
    saved.deleteOnExit();
    Books.answer(saved, Books.click((JButton) copyFiles.getComponent(2)));
    // The saved file has the same bytes as the loaded one.
    assertArrayEquals(Files.readAllBytes(picture.toPath()), Files.readAllBytes(saved.toPath()));
  }

  @Test
  public void linksThatAreNotBrowsableGiveAnError() throws Exception {
    Books.Recorder viewer = new Books.Recorder();
    viewer.passLinks = true;
    // A file URL and a relative path both count as not browsable, each adding one error; the first
    // is an IllegalArgumentException.
    viewer.handleLink("file:///etc/hosts");
    viewer.handleLink("docs/page.html");
    assertEquals(2, viewer.errors.size());
    assertTrue(viewer.errors.get(0) instanceof IllegalArgumentException);
    // A javascript link adds no error.
    viewer.handleLink("javascript:go()");
    assertEquals(2, viewer.errors.size());
    assertNotNull(viewer.links);
  }
}
