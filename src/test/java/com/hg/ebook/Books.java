package com.hg.ebook;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Test helper: writes small books in the layouts of ReportDocument.load and RecordReader, hosts a
 * viewer that records links and errors, and answers the viewer's dialogs.
 */
class Books {
  static final int WIDTH = 400, HEIGHT = 300;

  /** A book of 3 pages (resource name to bytes); the first page holds a form when form is set. */
  static HashMap book(String title, boolean form) throws IOException {
    HashMap e = new HashMap();
    Out info = new Out();
    info.writeInt(1); info.writeInt(3); info.writeInt(WIDTH); info.writeInt(HEIGHT);
    info.writeUTF(title); info.writeUTF("Ann Author"); info.writeUTF("Acme"); info.writeUTF("maker");
    info.writeLong(0); info.writeInt(0); info.writeUTF("form-1"); info.writeBoolean(form);
    e.put("info", info.bytes());
    Out heading = new Out();
    heading.heading(1, "Chapter One", 0, 0, 0);
    heading.heading(2, "Section A", 0, 0, 40);
    heading.heading(1, "Chapter Two", 0, 1, 0);
    e.put("heading", heading.bytes());
    Out shape = new Out();
    shape.rect(20, 200, 120, 30); // 0: "#3,0,0"
    shape.rect(200, 200, 150, 30); // 1: a web link
    shape.rect(0, 0, 10, 10); // 2: a stroke pattern
    e.put("shape", shape.bytes());
    for (int p = 0; p < 3; p++) {
      Out page = new Out();
      page.record(25, new Out().color(255, 255, 255));
      page.record(34, new Out().ints(new int[] { 0, 0, WIDTH, HEIGHT }));
      page.record(25, new Out().color(0, 0, 160));
      page.record(28, new Out().font("Dialog", 1, 20));
      page.record(5, new Out().text(title + " page " + (p + 1), 20, 40, 20));
      page.record(25, new Out().color(200, 30, 30));
      page.record(34, new Out().ints(new int[] { 20, 60, 100 + 40 * p, 40 }));
      page.record(28, new Out().font("Serif", 0, 12));
      page.record(25, new Out().color(0, 0, 0));
      page.record(5, new Out().text("Go to last page", 25, 220, 12));
      page.record(57, new Out().string("#3,0,0").ints(new int[] { 0 }));
      page.record(5, new Out().text("Visit the site", 205, 220, 12));
      page.record(57, new Out().string("http://localhost/page" + (p + 1)).ints(new int[] { 1 }));
      page.record(60, new Out().string("http://localhost/page" + (p + 1)).ints(new int[] { 1 }));
      if (form && p == 0) {
        page.field("name", 20, 250, 150, 20, "text", new String[] { "notNull", "true", "length", "10" });
        page.field("age", 180, 250, 60, 20, "text", new String[] { "dataType", "int" });
        page.field("color", 250, 250, 140, 20, "select", new String[] { "option", "r,Red\ng,Green\nb,Blue" });
        page.field("send", 20, 275, 100, 20, "button", new String[] { "value", "Send", "option", "submit:http://localhost/submit" });
      }
      e.put(String.valueOf(p + 1), page.bytes());
    }
    if (form) {
      e.put("data", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><form id=\"form-1\">"
          + "<item name=\"name\"><![CDATA[Bob]]></item><item name=\"age\"><![CDATA[42]]></item>"
          + "<item name=\"color\"><![CDATA[g]]></item></form>").getBytes("UTF-8"));
    }
    return e;
  }

  static Jpd jpd(HashMap book) {
    Jpd jpd = new Jpd();
    for (Iterator it = book.entrySet().iterator(); it.hasNext();) {
      Map.Entry entry = (Map.Entry) it.next();
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      out.write((byte[]) entry.getValue(), 0, ((byte[]) entry.getValue()).length);
      jpd.entries.put(entry.getKey(), out);
    }
    return jpd;
  }

  static ReportDocument document(boolean form) throws IOException {
    return new ReportDocument(jpd(book("Sample", form)));
  }

  /** Writes the books as an archive under com/hg/ebook/N/, with extra entries beside them. */
  static File archive(File file, HashMap[] books, HashMap extra) throws IOException {
    ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
    for (int n = 0; n < books.length; n++) {
      put(zip, books[n], ReportDocument.PACKAGE_PATH + n + "/");
    }
    if (extra != null) {
      put(zip, extra, "");
    }
    zip.close();
    return file;
  }

  private static void put(ZipOutputStream zip, HashMap entries, String prefix) throws IOException {
    for (Iterator it = entries.entrySet().iterator(); it.hasNext();) {
      Map.Entry entry = (Map.Entry) it.next();
      zip.putNextEntry(new ZipEntry(prefix + entry.getKey()));
      zip.write((byte[]) entry.getValue());
    }
  }

  /** A viewer that keeps the links and errors it is handed; "submit:" links still submit. */
  static class Recorder extends JpdViewer {
    private static final long serialVersionUID = 1L;
    ArrayList links = new ArrayList();
    ArrayList errors = new ArrayList();
    boolean passLinks = false;

    protected void handleLink(String href) {
      links.add(href);
      if (passLinks || href.startsWith("submit:")) {
        super.handleLink(href);
      }
    }

    protected void showError(Throwable ex) {
      errors.add(ex);
    }
  }

  /** A viewer shown in a frame, with the book at path open (none when null). */
  static Recorder show(String path) throws Exception {
    Recorder viewer = new Recorder();
    viewer.setFrame(new JFrame());
    if (path != null) {
      viewer.open(path);
    }
    viewer.frame.getContentPane().add(viewer);
    viewer.frame.setSize(900, 700);
    viewer.frame.setVisible(true);
    settle(viewer);
    return viewer;
  }

  static void settle(Component c) throws Exception {
    for (int i = 0; i < 3; i++) {
      SwingUtilities.invokeAndWait(new Runnable() {
        public void run() {
        }
      });
      c.validate();
    }
  }

  static File write(String book, boolean form) throws IOException {
    File file = File.createTempFile("book", ".jpd");
    file.deleteOnExit();
    return archive(file, new HashMap[] { book(book, form) }, null);
  }

  /** The first component of the type below the container, depth first. */
  static Component find(Container root, Class type) {
    for (int i = 0; i < root.getComponentCount(); i++) {
      Component c = root.getComponent(i);
      if (type.isInstance(c)) {
        return c;
      }
      if (c instanceof Container) {
        Component found = find((Container) c, type);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  /** The page canvas of the document view, not the navigator's thumbnails. */
  static PageCanvas docCanvas(Container root) {
    for (int i = 0; i < root.getComponentCount(); i++) {
      Component c = root.getComponent(i);
      if (c instanceof PageCanvas && ((PageCanvas) c).viewer != null) {
        return (PageCanvas) c;
      }
      PageCanvas found = c instanceof Container ? docCanvas((Container) c) : null;
      if (found != null) {
        return found;
      }
    }
    return null;
  }

  /**
   * Runs the action on the event thread and answers there the modal dialog it opens: a file chooser
   * takes the file, an option pane the answer. Returns the chooser or pane shown (null when none
   * was). Fails when the action has not ended after ten seconds, closing any dialog still open, so
   * no test waits on one.
   */
  static Object answer(final Object answer, final Runnable action) throws Exception {
    final Object[] shown = new Object[1];
    final Throwable[] thrown = new Throwable[1];
    final CountDownLatch done = new CountDownLatch(1);
    final Timer timer = new Timer(50, new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        JDialog dialog = showingDialog();
        if (dialog != null) {
          JFileChooser chooser = (JFileChooser) find(dialog.getContentPane(), JFileChooser.class);
          JOptionPane pane = (JOptionPane) find(dialog.getContentPane(), JOptionPane.class);
          if (chooser != null) {
            shown[0] = chooser;
            chooser.setSelectedFile((File) answer);
            chooser.approveSelection();
          } else if (pane != null) {
            shown[0] = pane;
            pane.setInputValue(answer);
            pane.setValue(new Integer(JOptionPane.OK_OPTION));
          }
          dialog.dispose();
          ((Timer) e.getSource()).stop();
        }
      }
    });
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        timer.start();
        try {
          action.run();
        } catch (Throwable e) {
          thrown[0] = e;
        }
        timer.stop();
        done.countDown();
      }
    });
    if (!done.await(10, TimeUnit.SECONDS)) {
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          for (JDialog dialog = showingDialog(); dialog != null; dialog = showingDialog()) {
            dialog.dispose();
          }
        }
      });
      throw new AssertionError("the action did not end within ten seconds");
    }
    if (thrown[0] != null) {
      throw new Exception(thrown[0]);
    }
    return shown[0];
  }

  /** An action that clicks the button. */
  static Runnable click(final AbstractButton button) {
    return new Runnable() {
      public void run() {
        button.doClick();
      }
    };
  }

  private static JDialog showingDialog() {
    Window[] windows = Window.getWindows();
    for (int w = 0; w < windows.length; w++) {
      if (windows[w] instanceof JDialog && windows[w].isShowing()) {
        return (JDialog) windows[w];
      }
    }
    return null;
  }

  /** Writes records in the layouts RecordReader and ReportDocument read. */
  static class Out extends DataOutputStream {
    Out() {
      super(new ByteArrayOutputStream());
    }

    byte[] bytes() {
      return ((ByteArrayOutputStream) out).toByteArray();
    }

    Out ints(int[] values) throws IOException {
      for (int i = 0; i < values.length; i++) {
        writeInt(values[i]);
      }
      return this;
    }

    Out string(String s) throws IOException {
      ColorIO.writeString(this, s);
      return this;
    }

    Out color(int r, int g, int b) throws IOException {
      ColorIO.writeColor(this, new java.awt.Color(r, g, b));
      return this;
    }

    Out font(String family, int style, int size) throws IOException {
      writeByte(1);
      return string(family).ints(new int[] { style, size });
    }

    /** A drawString record body: text, x, y, x, y, then the height. */
    Out text(String s, float x, float y, int height) throws IOException {
      string(s);
      writeFloat(x); writeFloat(y); writeFloat(x); writeFloat(y);
      writeInt(height);
      return this;
    }

    void record(int command, Out body) throws IOException {
      record(command, 0, body);
    }

    void record(int command, int context, Out body) throws IOException {
      byte[] b = body.bytes();
      writeInt(b.length + 5);
      writeByte(command);
      writeInt(context);
      write(b);
    }

    void field(String name, int x, int y, int w, int h, String type, String[] attributes) throws IOException {
      Out body = new Out().string(name).ints(new int[] { x, y, w, h }).string(type).ints(new int[] { attributes.length / 2 });
      for (int i = 0; i < attributes.length; i++) {
        body.string(attributes[i]);
      }
      record(61, body);
    }

    void heading(int kind, String label, int top, int left, int weight) throws IOException {
      writeInt(kind);
      writeUTF(label);
      ints(new int[] { top, left, weight });
    }

    /** A length-prefixed path block: move, three lines, close. */
    void rect(float x, float y, float w, float h) throws IOException {
      Out path = new Out();
      path.writeInt(0); path.writeFloat(x); path.writeFloat(y);
      path.writeInt(1); path.writeFloat(x + w); path.writeFloat(y);
      path.writeInt(1); path.writeFloat(x + w); path.writeFloat(y + h);
      path.writeInt(1); path.writeFloat(x); path.writeFloat(y + h);
      path.writeInt(4);
      byte[] b = path.bytes();
      writeInt(b.length);
      write(b);
    }
  }
}
