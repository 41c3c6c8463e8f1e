/*
 * Stands in for the browser: it does a web page's part for com.hg.ebook.JpdApplet and no more.
 * A frame is the page, this class is the applet's stub and context, and showDocument prints the
 * URL that the page would open. Run it with the built jar and a book .jar on the class path:
 *
 *     java -cp target/ebook-3.7.0.jar:book.jar examples/AppletPage.java
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Image;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Iterator;

import javax.swing.JFrame;

import com.hg.ebook.JpdApplet;

public class AppletPage implements AppletStub, AppletContext {

	public static void main(String[] args) {
		JpdApplet applet = new JpdApplet();
		applet.setStub(new AppletPage());
		applet.init();
		JFrame page = new JFrame("AppletPage");
		page.getContentPane().add(applet);
		page.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		page.setSize(800, 600);
		page.setVisible(true);
		applet.start();
	}

	public void showDocument(URL url) {
		System.out.println(url);
	}

	public void showDocument(URL url, String target) {
		showDocument(url);
	}

	public AppletContext getAppletContext() {
		return this;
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
