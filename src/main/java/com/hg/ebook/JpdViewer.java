/*
 * Hosts a Swing viewer for documents bundled as numbered resource folders or loaded from zip-style
 * archives. It holds a list of ReportDocument books, one current document, and two lazily built
 * views: a slide view for slide mode and a document view for the other modes. Each change to mode,
 * toolbar or navigator visibility goes through rebuildLayout, which rebuilds the component tree
 * from the active view. Besides opening, saving and printing through dialogs, it exposes page
 * rendering, form field access and link handling. An applet host can toggle a separate full-screen
 * frame.
 */
package com.hg.ebook;

import java.awt.BorderLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.geom.Point2D;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.ServiceUI;
import javax.print.SimpleDoc;
import javax.print.attribute.DocAttributeSet;
import javax.print.attribute.HashDocAttributeSet;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.JobName;
import javax.print.attribute.standard.MediaPrintableArea;
import javax.print.attribute.standard.MediaSize;
import javax.print.attribute.standard.MediaSizeName;
import javax.print.attribute.standard.OrientationRequested;
import javax.swing.JApplet;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JSplitPane;
import javax.swing.UIManager;
import javax.swing.filechooser.FileNameExtensionFilter;

public class JpdViewer extends JComponent implements WindowListener {
	private static final long serialVersionUID = 1L;

	/**
	 * Raw list of ReportDocument instances. It is shared by reference with the navigator and both
	 * views, so it is cleared and refilled in place rather than replaced.
	 */
	private ArrayList books;
	/**
	 * Only TYPE_DOC or TYPE_SLIDE is ever stored here, because setType maps TYPE_IMG to
	 * TYPE_SLIDE.
	 */
	private int viewMode = TYPE_DOC;
	private BookPanel navigator;
	protected ReportDocument document;
	private ViewerPanel2 documentView;
	private ViewerPanel slideView;
	/**
	 * Slide options kept here and pushed to slideView by applyViewOptions, both when that view is
	 * first built and after a config load in slide mode.
	 */
	private boolean animate = true;
	private boolean keepAspectRatio = true;
	protected JApplet applet;
	public static final int TYPE_DOC = 0;
	public static final int TYPE_SLIDE = 1;
	public static final int TYPE_IMG = 2;
	/**
	 * Last opened or saved path, used as the starting location of both file choosers.
	 */
	protected String filePath = "";
	private JFrame fullScreenFrame;
	/** The window that both views title. */
	JFrame frame;

	/**
	 * Rebuilds the whole component tree from the active view: an optional toolbar on top, then
	 * either a split pane holding the navigator and the view, or the view alone.
	 */
	protected void rebuildLayout() {
		removeAll();
		if (getView().isBarVisible()) {
			add(getView().getToolBar(), BorderLayout.NORTH);
		}
		if (getView().isNavVisible()) {
			JSplitPane pane = new JSplitPane();
			pane.setLeftComponent(getNavigator());
			pane.setRightComponent(getView().getViewComponent());
			pane.setDividerLocation(230);
			pane.setOneTouchExpandable(true);
			add(pane, BorderLayout.CENTER);
		} else {
			add(getView().getViewComponent(), BorderLayout.CENTER);
		}
		// Hiding and reshowing forces the container to lay out and repaint the new children.
		setVisible(false);
		setVisible(true);
		// In any mode other than slide, the active view is a ViewerPanel2, so the cast holds and
		// focus goes to its canvas.
		if (viewMode == TYPE_SLIDE) {
			getView().getViewComponent().requestFocus();
		} else {
			((ViewerPanel2) getView()).canvas.requestFocus();
		}
	}

	/**
	 * Builds the navigator on first use and resyncs it whenever the current document differs from
	 * the book it last showed.
	 */
	private BookPanel getNavigator() {
		if (navigator == null) {
			navigator = new BookPanel(books, this);
			if (document != null) {
				navigator.showBook(document);
			}
		}
		if (document != null && !document.equals(navigator.getBook())) {
			navigator.showBook(document);
		}
		return navigator;
	}

	/**
	 * Builds each view lazily, so only the views actually used are constructed; a new slide view
	 * receives the stored animation and aspect options at once.
	 */
	private View getView() {
		View view;
		if (viewMode == TYPE_SLIDE) {
			if (slideView == null) {
				slideView = new ViewerPanel(this, books);
				applyViewOptions();
			}
			view = slideView;
		} else {
			if (documentView == null) {
				documentView = new ViewerPanel2(this, books);
			}
			view = documentView;
		}
		return view;
	}

	protected String getTitle() {
		return getView().getTitle();
	}

	/**
	 * Makes the given document the only entry in books, then pushes it to the active view and, if
	 * shown, to the navigator.
	 */
	protected void setDocument(ReportDocument document) {
		this.document = document;
		books.clear();
		books.add(this.document);
		getView().setDocument(document);
		if (getView().isNavVisible()) {
			getNavigator().showBook(document);
		}
	}

	public JpdViewer() {
		this(null);
	}

	/**
	 * Setup order matters: layout is built before the config is read, so setType and the
	 * visibility setters can compare against a live view, and the first book is shown last.
	 */
	public JpdViewer(JApplet applet) {
		this.applet = applet;
		books = new ArrayList();
		int i = 0;
		// one book for each numbered resource folder holding an "info" entry
		while (true) {
			// Scanning stops at the first missing index, so folders 0, 1 and 3 yield only two
			// books.
			if (Resource.class.getResource(i + "/info") != null) {
				books.add(new ReportDocument(String.valueOf(i)));
				i++;
			} else {
				break;
			}
		}
		// A fallback book "0" is added even when no resources exist, so books.get(0) below is
		// never out of range.
		if (books.size() == 0) {
			books.add(new ReportDocument("0"));
		}
		setLayout(new BorderLayout());
		rebuildLayout();
		loadConfig(Resource.class.getResourceAsStream("viewer.cfg"));
		setDocument((ReportDocument) books.get(0));
	}

	/**
	 * Reads an int view type followed by four booleans. On a short or null stream the exception is
	 * swallowed: settings already applied stay, and the rest keep their previous values.
	 */
	private void loadConfig(InputStream stream) {
		try {
			DataInputStream f = new DataInputStream(stream);
			setType(f.readInt());
			setBarVisible(f.readBoolean());
			setNavVisible(f.readBoolean());
			animate = f.readBoolean();
			keepAspectRatio = f.readBoolean();
			if (viewMode == TYPE_SLIDE) {
				applyViewOptions();
			}
		} catch (Exception e) {
		}
		try {
			stream.close();
		} catch (Exception e) {
		}
	}

	private void applyViewOptions() {
		slideView.setAnimate(animate);
		slideView.setAspectRatio(keepAspectRatio);
	}

	public void setBarVisible(boolean visible) {
		if (getView().isBarVisible() != visible) {
			getView().setBarVisible(visible);
			rebuildLayout();
		}
	}

	public void setNavVisible(boolean visible) {
		if (getView().isNavVisible() != visible) {
			getView().setNavVisible(visible);
			rebuildLayout();
		}
	}

	/**
	 * TYPE_IMG is shown as a slide view with animation and aspect-ratio locking both turned off.
	 */
	public void setType(int type) {
		if (viewMode != type) {
			if (type == TYPE_IMG) {
				type = TYPE_SLIDE;
				animate = false;
				keepAspectRatio = false;
			}
			viewMode = type;
			if (document != null) {
				getView().setDocument(document);
			}
			rebuildLayout();
		}
	}

	public void setFrame(JFrame frame) {
		getView().setFrame(frame);
	}

	/**
	 * Nothing happens when no default print service exists. Page sizes are in points, so dividing
	 * by 72 gives inches; 612 x 792 becomes 8.5 x 11.
	 */
	public void print() {
		PrintRequestAttributeSet set = new HashPrintRequestAttributeSet();
		DocFlavor.SERVICE_FORMATTED docFlavor = DocFlavor.SERVICE_FORMATTED.PRINTABLE;
		PrintService[] printService = PrintServiceLookup.lookupPrintServices(
				docFlavor, set);
		PrintService defaultService = PrintServiceLookup
				.lookupDefaultPrintService();
		if (defaultService != null) {
			set.add(new JobName(document.title, Locale.getDefault()));
			MediaSizeName msn = MediaSize.findMedia(document.pageWidth / 72f,
					document.pageHeight / 72f, MediaSize.INCH);
			if (msn != null) {
				set.add(msn);
			}
			// For landscape, the printable area is given with the page dimensions swapped, since
			// it is measured on the portrait-oriented media.
			if (document.pageWidth > document.pageHeight) {
				set.add(OrientationRequested.LANDSCAPE);
				set.add(new MediaPrintableArea(0, 0, document.pageHeight / 72f,
						document.pageWidth / 72f, MediaPrintableArea.INCH));
			} else {
				set.add(OrientationRequested.PORTRAIT);
				set.add(new MediaPrintableArea(0, 0, document.pageWidth / 72f,
						document.pageHeight / 72f, MediaPrintableArea.INCH));
			}
			PrintService service = ServiceUI.printDialog(null, 200, 200,
					printService, defaultService, docFlavor, set);
			if (service != null) {
				try {
					DocPrintJob job = service.createPrintJob();
					DocAttributeSet das = new HashDocAttributeSet();
					Doc doc = new SimpleDoc(document, docFlavor, das);
					job.print(doc, set);
				} catch (Exception e) {
					showError(e);
				}
			}
		}
	}

	public void open() {
		JFileChooser chooser = new JFileChooser(filePath);
		chooser.setDialogTitle(Resource.getString("Open"));
		String types = "jar,jpd";
		// The xml filter is offered only when the current document has fillable data.
		if (document.hasData) {
			types += ",xml";
		}
		chooser.setFileFilter(new FileNameExtensionFilter(types, types
				.split(",")));
		if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
			open(chooser.getSelectedFile().getPath());
		}
	}

	/**
	 * An .xml file only loads field values into the current document and leaves the book list
	 * unchanged. Any other name is read as an archive from a local file or, failing that, as a
	 * URL.
	 */
	public void open(String fileName) {
		filePath = fileName;
		if (fileName.toLowerCase().endsWith(".xml")) {
			try {
				document.loadValues(new FileInputStream(fileName));
			} catch (FileNotFoundException e) {
				if (isVisible()) {
					showError(e);
				}
			}
			return;
		}
		books.clear();
		try {
			InputStream in;
			File file = new File(fileName);
			if (file.exists()) {
				in = new FileInputStream(file);
			} else {
				in = new URL(fileName).openStream();
			}
			loadArchive(in);
			if (books.size() == 0) {
				throw new IOException(Resource.getString("FormatNotSupport", new String[] { fileName }));
			}
		} catch (Exception e) {
			if (isVisible()) {
				showError(e);
			}
		}
		// When loading fails, a blank book "0" is added so setDocument always has a document.
		if (books.size() == 0) {
			books.add(new ReportDocument("0"));
		}
		setDocument((ReportDocument) books.get(0));
	}

	/**
	 * Works only when hosted by an applet. Each call moves this component between the applet and
	 * the full-screen frame.
	 */
	public void fullScreen() {
		if (applet != null) {
			if (fullScreenFrame == null) {
				fullScreenFrame = new JFrame();
				fullScreenFrame
						.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
				// The frame ignores its close button; windowClosing calls fullScreen instead,
				// which moves the viewer back into the applet.
				fullScreenFrame.addWindowListener(this);
			}
			if (fullScreenFrame.isVisible()) {
				fullScreenFrame.setVisible(false);
				applet.getContentPane().add(this);
			} else {
				setFrame(fullScreenFrame);
				fullScreenFrame.getContentPane().add(this);
				fullScreenFrame.setBounds(0, 0, 800, 600);
				fullScreenFrame.setVisible(true);
				fullScreenFrame.setExtendedState(JFrame.MAXIMIZED_BOTH);
			}
		}
	}

	/**
	 * Appends to books without clearing it, so callers clear it first. Entry names are stored with
	 * the package prefix removed, each as an in-memory stream.
	 */
	protected void loadArchive(InputStream fileStream) throws IOException {
		ZipInputStream jarStream = new ZipInputStream(fileStream);
		HashMap entries = new HashMap();
		ZipEntry jarEntry;
		try {
			// keep the viewer's data entries, skipping classes and images
			while ((jarEntry = jarStream.getNextEntry()) != null) {
				if (jarEntry.getName().startsWith(ReportDocument.PACKAGE_PATH)
						&& !jarEntry.getName().endsWith(".class")
						&& !jarEntry.getName().endsWith(".gif")) {
					ByteArrayOutputStream output = new ByteArrayOutputStream();
					StreamUtil.copy(jarStream, output);
					entries.put(jarEntry.getName().substring(ReportDocument.PACKAGE_PATH
							.length()), new ByteArrayInputStream(output
							.toByteArray()));
				}
			}
		} finally {
			jarStream.close();
		}
		// group the entries by their numbered book folder
		for (int i = 0; entries.containsKey(i + "/" + "info"); i++) {
			Iterator it = entries.keySet().iterator();
			HashMap bookEntries = new HashMap();
			while (it.hasNext()) {
				String key = (String) it.next();
				// The slash in the prefix keeps book 1 from taking entries of book 10; "1/info" is
				// stored as "info".
				if (key.startsWith(i + "/")) {
					bookEntries.put(
							key.substring(String.valueOf(i).length() + 1),
							entries.get(key));
				}
			}
			books.add(new ReportDocument(bookEntries));
		}
		// A missing viewer.cfg yields null, which loadConfig tolerates.
		loadConfig((InputStream) entries.get("viewer.cfg"));
	}

	public int getPageWidth() {
		return document.pageWidth;
	}

	public int getPageHeight() {
		return document.pageHeight;
	}

	/**
	 * The navigator's page thumbnails depend on size and count, so both setters relayout it when
	 * it exists.
	 */
	public void setPageSize(int width, int height) {
		document.pageWidth = width;
		document.pageHeight = height;
		if (navigator != null) {
			navigator.pageView.relayout();
		}
	}

	public int getPageCount() {
		return document.pageCount;
	}

	public void setPageCount(int count) {
		document.pageCount = count;
		if (navigator != null) {
			navigator.pageView.relayout();
		}
	}

	/**
	 * Reuses a cached canvas or creates one, and sets its viewer back-reference on every call.
	 */
	public Canvas canvas(int pageIndex) {
		Canvas canvas = document.getCanvas(pageIndex);
		if (canvas == null) {
			canvas = document.createCanvas(pageIndex);
		}
		canvas.viewer = this;
		return canvas;
	}

	public void save() {
		JFileChooser chooser = new JFileChooser(filePath);
		chooser.setDialogTitle(Resource.getString("Save"));
		String types = "jar,jpd,txt,htm,png,jpg,gif";
		if (document.hasData) {
			types += ",xml";
		}
		chooser.setFileFilter(new FileNameExtensionFilter(types, types
				.split(",")));
		if (chooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
			String fileName = chooser.getSelectedFile().getPath();
			String format;
			filePath = fileName;
			// A dot is needed after the first character of the name; otherwise "jar" is used, so
			// "report" becomes "report.jar".
			if (chooser.getSelectedFile().getName().indexOf(".") > 0) {
				format = fileName.substring(fileName.lastIndexOf(".") + 1);
			} else {
				format = "jar";
				fileName += "." + format;
			}
			// image formats with several pages are written as a zip archive
			if (!(format.equals("jar") || format.equals("jpd")
					|| format.equals("txt") || format.equals("htm") || format
					.equals("html") || format.equals("xml"))
					&& document.pageCount > 1) {
				// For example, "pages.png" with 3 pages is written to "pages.png.zip".
				fileName += ".zip";
			}
			try {
				// The view's current zoom is passed so that exported images match what is on
				// screen.
				Point2D scale = getView().getScale();
				document.export(new FileOutputStream(fileName), format, scale
						.getX(), scale.getY());
			} catch (Exception e) {
				showError(e);
			}
		}
	}

	public void navTo(int pageIndex, int x, int y) {
		getView().navTo(pageIndex, x, y);
	}

	public void navTo(String[] treePath) {
		getNavigator().selectTreePath(treePath);
	}
	
	public void about() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("<html>").append(Resource.getString("JPD Explorer"))
				.append(" 3.7.0<br>");
		buffer.append("<a href=\"http://www.vendor.example\">http://www.vendor.example</a><br>");
		buffer
				.append("<a href=\"mailto:support@vendor.example\">support@vendor.example</a><br>");
		buffer.append("</html>");
		JOptionPane.showMessageDialog(this, buffer.toString(), Resource
				.getString("About"), JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * "submit:" is seven characters, so the text after it goes to the view's submit handler.
	 */
	protected void handleLink(String href) {
		if (href.startsWith("submit:")) {
			getView().submit(href.substring(7));
		} else {
			// wrap scripts so that errors in them are ignored
			if (href.startsWith("javascript:")) {
				// For example, "js:go()" becomes "javascript:try{go()}catch(err){}".
				href = "javascript:" + "try{"
						+ href.substring("javascript:".length()) + "}"
						+ "catch(err){}";
			} else if (href.startsWith("js:")) {
				href = "javascript:" + "try{" + href.substring("js:".length())
						+ "}" + "catch(err){}";
			}
			if (applet != null) {
				try {
					applet.getAppletContext().showDocument(new URL(href));
				} catch (Throwable e) {
					showError(e);
				}
			} else if (!href.startsWith("javascript:")) {
				final URI uri;
				try {
					uri = new URI(href);
				} catch (Exception e) {
					showError(e);
					return;
				}
				if (!isBrowsable(uri)) {
					showError(new IllegalArgumentException(href));
					return;
				}
				try {
					// java.awt.Desktop is reached through reflection. If that fails, a Windows URL
					// handler command is tried, and if that also fails, the first error is shown.
					Object desktop = Class.forName("java.awt.Desktop")
							.getDeclaredMethod("getDesktop").invoke(null);
					desktop.getClass().getMethod("browse",
							new Class[] { URI.class })
							.invoke(desktop, new Object[] { uri });
				} catch (Throwable e) {
					try {
						Runtime.getRuntime().exec(new String[] { "rundll32", "url.dll,FileProtocolHandler", uri.toString() });
					} catch (Exception ex) {
						showError(e);
					}
				}
			}
		}
	}
	
	/**
	 * Renders one page at its natural size with its top-left corner at x, y.
	 */
	public int print(Graphics graphics, int pageIndex, int x, int y) {
	    return print(graphics, pageIndex, x, y, document.pageWidth, document.pageHeight);
	}

	/**
	 * Rejects relative URIs, file URIs and one-letter schemes, such as a drive letter that URI
	 * parses as a scheme in "C:/x".
	 */
	private static boolean isBrowsable(URI uri) {
		String scheme = uri.getScheme();
		return uri.isAbsolute() && scheme != null && scheme.length() > 1
				&& !scheme.equalsIgnoreCase("file");
	}
	
	/**
	 * Draws into a child graphics clipped and translated to the target box, scaled from page size
	 * to box size; a 600-point-wide page in a 300-pixel box uses scale 0.5. A PrinterException is
	 * reported as NO_SUCH_PAGE, and the child graphics is always disposed.
	 */
	public int print(Graphics graphics, int pageIndex, int x, int y, int width, int height) {
	    Graphics2D g2 = (Graphics2D)graphics.create(x, y, width, height);
	    try {
            g2.scale((double)width / document.pageWidth, (double)height / document.pageHeight);
            return document.print(g2, null, pageIndex);
        } catch (PrinterException e) {
            return Printable.NO_SUCH_PAGE;
        } finally {
            g2.dispose();
        }
    }
	
	public String getItemValue(String name) {
	    return document.getFieldValue(name);
	}
	
	public void setItemValue(String name, String value) {
	    document.setFieldValue(name, value);
	}
	
	public void setItemEnable(String name, boolean enable) {
	    document.setFieldEnabled(name, enable);
	}

	public String getXmlData() throws Exception {
	    return document.toXml("UTF-8");
	}
	
	/**
	 * The string is encoded as UTF-8 bytes before values are loaded into the current document.
	 */
	public void setXmlData(String xml) {
	    document.loadValues(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
	}
	
	public void readXmlData(String url) {
	    try {
            document.loadValues(new URL(url).openStream());
        } catch (Exception e) {
            showError(e);
        }
    }
	
	/**
	 * Shows only the exception message, which can be null for some exceptions.
	 */
	protected void showError(final Throwable ex) {
		JOptionPane.showMessageDialog(this, ex.getMessage(),
				UIManager.getString("OptionPane.messageDialogTitle"),
				JOptionPane.ERROR_MESSAGE);
	}

	public void windowOpened(WindowEvent e) {
	}

	public void windowClosing(WindowEvent e) {
		fullScreen();
	}

	public void windowClosed(WindowEvent e) {
	}

	public void windowIconified(WindowEvent e) {
	}

	public void windowDeiconified(WindowEvent e) {
	}

	public void windowActivated(WindowEvent e) {
	}

	public void windowDeactivated(WindowEvent e) {
	}

	/**
	 * The frame is registered with the view before any file opens. The optional first argument is
	 * a file path or URL passed to open.
	 */
	public static void main(String[] args) {
		JFrame frame = new JFrame();
		JpdViewer viewer = new JpdViewer();
		viewer.setFrame(frame);
		if (args.length > 0) {
			viewer.open(args[0]);
		}
		frame.getContentPane().add(viewer);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setSize(800, 600);
		frame.setVisible(true);
	}
}
