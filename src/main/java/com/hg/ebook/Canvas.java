package com.hg.ebook;

import java.awt.Graphics2D;
import java.util.ArrayList;

/**
 * Draw operations that callers add over one page; the page paints them last, on top.
 */
public class Canvas extends ArrayList {
	private static final long serialVersionUID = 1L;
	public JpdViewer viewer;

	public void paint(Graphics2D g) {
		ArrayList contexts = new ArrayList();
		contexts.add(g);
		for (int i = 0; i < size(); i++) {
			((DrawOp) get(i)).execute(contexts, null, viewer.document.shapes);
		}
	}
}
