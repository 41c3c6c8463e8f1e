package com.hg.ebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashMap;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JToolBar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ExportTest {
  @Rule
  public TemporaryFolder temp = new TemporaryFolder();

  private static String export(ReportDocument doc, String format) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    doc.export(out, format, 1, 1);
    return new String(out.toByteArray(), "UTF-8");
  }

  @Test
  public void exportsTextHtmlXmlAndRejectsOtherFormats() throws Exception {
    ReportDocument doc = Books.document(true);
    String[] lines = export(doc, "txt").split("\r?\n");
    assertEquals(9, lines.length);
    assertEquals("Sample page 2", lines[3]);
    String html = export(doc, "htm");
    assertTrue(html, html.indexOf("<div style=\"font: bold 20pt Dialog.bold;color:#0000a0\">Sample&nbsp;page&nbsp;1</div>") > 0);
    assertTrue(html, html.indexOf("<div style=\"font: 12pt Serif.plain;color:#000000\">Go&nbsp;to&nbsp;last&nbsp;page</div>") > 0);
    String xml = export(doc, "xml");
    assertTrue(xml, xml.indexOf("<item name=\"age\"><![CDATA[42]]></item>") > 0);
    assertTrue(xml, xml.indexOf("send") < 0);
    try {
      export(doc, "doc");
      fail();
    } catch (Exception e) {
      assertEquals("FormatNotSupport", e.getMessage());
    }
  }

  @Test
  public void exportsImagesOneOrAZipOfPages() throws Exception {
    ReportDocument doc = Books.document(false);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    doc.export(out, "png", 0.5, 0.5);
    ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(out.toByteArray()));
    for (int i = 1; i <= 3; i++) {
      ZipEntry entry = zip.getNextEntry();
      assertEquals(i + ".png", entry.getName());
      BufferedImage image = ImageIO.read(zip);
      assertEquals(200, image.getWidth());
      assertEquals(new Color(200, 30, 30).getRGB(), image.getRGB(15, 40));
    }
    doc.pageCount = 1;
    out = new ByteArrayOutputStream();
    doc.export(out, "jpg", 1, 1);
    assertEquals(300, ImageIO.read(new ByteArrayInputStream(out.toByteArray())).getHeight());
  }

  private static Runnable save(final JpdViewer viewer) {
    return new Runnable() {
      public void run() {
        viewer.save();
      }
    };
  }

  @Test
  public void savedJpdReopensInTheViewer() throws Exception {
    Books.Recorder viewer = Books.show(Books.write("Atlas", true).getPath());
    File file = File.createTempFile("saved", ".jpd");
    file.deleteOnExit();
    viewer.setItemValue("name", "Carol");
    Books.answer(file, save(viewer));
    viewer.setItemValue("name", "Dave");
    viewer.open(file.getPath());
    assertEquals("Atlas", viewer.frame.getTitle());
    assertEquals(3, viewer.getPageCount());
    assertEquals("Carol", viewer.getItemValue("name"));
    assertTrue(viewer.errors.isEmpty());
    viewer.frame.dispose();
  }

  @Test
  public void formValuesSavedAsXmlKeepTheChosenName() throws Exception {
    Books.Recorder viewer = Books.show(Books.write("Atlas", true).getPath());
    File dir = temp.newFolder();
    File file = new File(dir, "forms.xml");
    Books.answer(file, save(viewer));
    viewer.frame.dispose();
    assertEquals("[forms.xml]", java.util.Arrays.asList(dir.list()).toString());
    String xml = new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8");
    assertTrue(xml, xml.indexOf("<item name=\"name\"><![CDATA[Bob]]></item>") > 0);
  }

  private static URL classes() {
    return Resource.class.getProtectionDomain().getCodeSource().getLocation();
  }

  @Test
  public void savedJarRunsByItself() throws Exception {
    File jar = File.createTempFile("saved", ".jar");
    jar.deleteOnExit();
    Books.document(false).export(new FileOutputStream(jar), "jar", 1, 1);
    JarFile jarFile = new JarFile(jar);
    String[] compiled = new File(classes().toURI()).toPath().resolve("com/hg/ebook").toFile().list();
    for (int i = 0; i < compiled.length; i++) {
      if (compiled[i].endsWith(".class")) {
        assertNotNull(compiled[i], jarFile.getEntry("com/hg/ebook/" + compiled[i]));
      }
    }
    String main = jarFile.getManifest().getMainAttributes().getValue("Main-Class");
    jarFile.close();
    URLClassLoader loader = new URLClassLoader(new URL[] { jar.toURI().toURL() }, null);
    Class viewerClass = loader.loadClass(main);
    assertNotNull(viewerClass.getMethod("main", new Class[] { String[].class }));
    JFrame frame = new JFrame();
    Object viewer = viewerClass.newInstance();
    viewerClass.getMethod("setFrame", new Class[] { JFrame.class }).invoke(viewer, new Object[] { frame });
    assertEquals("Sample", frame.getTitle());
    frame.dispose();
  }

  @Test
  public void bundledBooksShowAtStartWithTheirSettings() throws Exception {
    File dir = temp.newFolder();
    File folder = new File(dir, "com/hg/ebook");
    String[] titles = { "First", "Second" };
    for (int n = 0; n < titles.length; n++) {
      HashMap book = Books.book(titles[n], false);
      new File(folder, String.valueOf(n)).mkdirs();
      for (java.util.Iterator it = book.keySet().iterator(); it.hasNext();) {
        String name = (String) it.next();
        FileOutputStream out = new FileOutputStream(new File(folder, n + "/" + name));
        out.write((byte[]) book.get(name));
        out.close();
      }
    }
    DataOutputStream cfg = new DataOutputStream(new FileOutputStream(new File(folder, "viewer.cfg")));
    cfg.writeInt(JpdViewer.TYPE_SLIDE);
    cfg.writeBoolean(true);
    cfg.writeBoolean(true);
    cfg.writeBoolean(false);
    cfg.writeBoolean(true);
    cfg.close();
    URLClassLoader loader = new URLClassLoader(new URL[] { dir.toURI().toURL(), classes() }, null);
    Class viewerClass = loader.loadClass("com.hg.ebook.JpdViewer");
    JComponent viewer = (JComponent) viewerClass.newInstance();
    JFrame frame = new JFrame();
    viewerClass.getMethod("setFrame", new Class[] { JFrame.class }).invoke(viewer, new Object[] { frame });
    assertEquals("First", frame.getTitle());
    assertEquals("PageView", findPageView(viewer));
    assertNotNull(Books.find(viewer, JToolBar.class));
    JComboBox books = (JComboBox) Books.find(viewer, JComboBox.class);
    assertEquals(2, books.getItemCount());
    books.setSelectedIndex(1);
    assertEquals("Second", frame.getTitle());
    frame.dispose();
  }

  private static String findPageView(java.awt.Container root) {
    for (int i = 0; i < root.getComponentCount(); i++) {
      java.awt.Component c = root.getComponent(i);
      if (c.getClass().getName().endsWith(".PageView")) {
        return "PageView";
      }
      if (c instanceof java.awt.Container && findPageView((java.awt.Container) c) != null) {
        return "PageView";
      }
    }
    return null;
  }

  @Test
  public void printsEachPageScaledToThePaper() throws Exception {
    ReportDocument doc = Books.document(false);
    PageFormat format = new PageFormat();
    Paper paper = new Paper();
    paper.setImageableArea(10, 10, 200, 150);
    format.setPaper(paper);
    BufferedImage image = new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB);
    assertEquals(Printable.PAGE_EXISTS, doc.print(image.getGraphics(), format, 2));
    assertEquals(new Color(200, 30, 30).getRGB(), image.getRGB(10 + 90, 10 + 40));
    assertEquals(Color.BLACK.getRGB(), image.getRGB(5, 5));
    assertEquals(Printable.NO_SUCH_PAGE, doc.print(image.getGraphics(), format, 3));
  }
}
