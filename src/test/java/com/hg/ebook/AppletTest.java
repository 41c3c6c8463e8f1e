package com.hg.ebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Image;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class AppletTest {
  /**
   * Stand-in for the applet's host, the browser: its stub and context. showDocument records the
   * URLs it is handed; the host's javascript: URLs are known to it.
   */
  static class Host implements AppletStub, AppletContext, URLStreamHandlerFactory {
    ArrayList shown = new ArrayList();

    public void showDocument(URL url) {
      shown.add(url.toString());
    }

    public void showDocument(URL url, String target) {
      showDocument(url);
    }

    public AppletContext getAppletContext() {
      return this;
    }

    public URLStreamHandler createURLStreamHandler(String protocol) {
      if (!"javascript".equals(protocol)) {
        return null;
      }
      return new URLStreamHandler() {
        protected URLConnection openConnection(URL u) throws IOException {
          throw new IOException(u.toString());
        }
      };
    }

    public boolean isActive() {
      return true;
    }

    public URL getDocumentBase() {
      return null;
    }

    public URL getCodeBase() {
      return null;
    }

    public String getParameter(String name) {
      return null;
    }

    public void appletResize(int width, int height) {
    }

    public AudioClip getAudioClip(URL url) {
      return null;
    }

    public Image getImage(URL url) {
      return null;
    }

    public Applet getApplet(String name) {
      return null;
    }

    public Enumeration getApplets() {
      return null;
    }

    public void showStatus(String status) {
    }

    public void setStream(String key, InputStream stream) {
    }

    public InputStream getStream(String key) {
      return null;
    }

    public Iterator getStreamKeys() {
      return null;
    }
  }

  @Test
  public void appletShowsLinksInThePageAndGoesFullScreen() throws Exception {
    Host host = new Host();
    URL.setURLStreamHandlerFactory(host);
    JpdApplet applet = new JpdApplet();
    applet.setStub(host);
    applet.init();
    JFrame page = new JFrame();
    page.getContentPane().add(applet);
    page.setSize(800, 600);
    page.setVisible(true);
    JpdViewer viewer = (JpdViewer) applet.getContentPane().getComponent(0);
    viewer.handleLink("http://localhost/a");
    viewer.handleLink("javascript:go()");
    assertEquals("[http://localhost/a, javascript:try{go()}catch(err){}]", host.shown.toString());

    JButton full = null;
    JToolBar bar = Books.docCanvas(viewer).viewer.getToolBar();
    for (int i = 0; i < bar.getComponentCount(); i++) {
      if (bar.getComponent(i) instanceof JButton) {
        JButton button = (JButton) bar.getComponent(i);
        if ("FullScreenSwitch".equals(button.getToolTipText())) {
          full = button;
        }
      }
    }
    full.doClick();
    JFrame frame = (JFrame) SwingUtilities.getWindowAncestor(viewer);
    assertNotSame(page, frame);
    assertEquals("JPD Explorer", frame.getTitle());
    PageCanvas canvas = Books.docCanvas(viewer);
    java.awt.event.KeyEvent f11 = new java.awt.event.KeyEvent(canvas, java.awt.event.KeyEvent.KEY_PRESSED, 0, 0, java.awt.event.KeyEvent.VK_F11, java.awt.event.KeyEvent.CHAR_UNDEFINED);
    canvas.getKeyListeners()[0].keyPressed(f11);
    assertSame(applet.getContentPane(), viewer.getParent());
    frame.dispose();
    page.dispose();
  }
}
