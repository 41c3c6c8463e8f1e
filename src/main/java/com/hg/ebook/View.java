package com.hg.ebook;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.util.ArrayList;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JToolBar;

/**
 * Base of the document view and the slide view: the viewer, the document, the tool bar and the
 * two check items that show the tool bar and the navigator.
 */
public abstract class View extends JComponent {
	private static final long serialVersionUID = 1L;

	protected JpdViewer jpdViewer;
	protected ReportDocument document;
	protected JToolBar toolBar;
	/** Checked while the tool bar is shown. */
	protected JCheckBoxMenuItem toolBarItem;
	/** Checked while the navigator is shown. */
	protected JCheckBoxMenuItem navigatorItem;

	public View(JpdViewer viewer, ArrayList books) {
		jpdViewer = viewer;
		toolBarItem = new JCheckBoxMenuItem(Resource.getString("ToolBar"));
		navigatorItem = new JCheckBoxMenuItem(Resource.getString("Navigator"));
	}

	public JToolBar getToolBar() {
		return toolBar;
	}

	public boolean isBarVisible() {
		return toolBarItem.isSelected();
	}

	public void setBarVisible(boolean visible) {
		toolBarItem.setSelected(visible);
	}

	public boolean isNavVisible() {
		return navigatorItem.isSelected();
	}

	public void setNavVisible(boolean visible) {
		navigatorItem.setSelected(visible);
	}

	public void setDocument(ReportDocument doc) {
		document = doc;
		if (jpdViewer.frame != null) {
			jpdViewer.frame.setTitle(getTitle());
		}
	}

	public String getTitle() {
		return document.title;
	}

	public void setFrame(JFrame frame) {
		jpdViewer.frame = frame;
		if (document != null) {
			frame.setTitle(getTitle());
		}
	}

	public abstract JComponent getViewComponent();

	/**
	 * The scale of the view, used for image export.
	 */
	public abstract Point2D getScale();

	public abstract void navTo(int page, int x, int y);

	/**
	 * What a form button does with its option: "submit:URL" submits the form, anything else is
	 * opened as a link.
	 */
	public void performAction(String option) {
		jpdViewer.handleLink(option);
	}

	/**
	 * Sends the form's query string to the URL when every field is valid.
	 */
	public void submit(String url) {
		try {
			if (document.validateFields()) {
				StringBuffer buffer = new StringBuffer(url);
				if (url.indexOf("?") < 0) {
					buffer.append("?");
				}
				buffer.append(document.toQueryString("UTF-8"));
				jpdViewer.handleLink(buffer.toString());
			}
		} catch (Exception e) {
			jpdViewer.showError(e);
		}
	}

	/**
	 * Outlines a hotspot shape, scaled by sx and sy and moved to origin.
	 */
	public static void paintHighlight(Graphics2D g, Shape shape, Point origin, double sx, double sy) {
		AffineTransform transform = new AffineTransform();
		transform.translate(origin.x, origin.y);
		transform.scale(sx, sy);
		Color oldColor = g.getColor();
		g.setColor(Color.BLUE);
		g.draw(transform.createTransformedShape(shape));
		g.setColor(oldColor);
	}
}
