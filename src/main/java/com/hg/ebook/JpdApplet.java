package com.hg.ebook;

import javax.swing.JApplet;

/**
 * The viewer in a web page.
 */
public class JpdApplet extends JApplet {
	private static final long serialVersionUID = 1L;

	public void init() {
		getContentPane().add(new JpdViewer(this));
	}
}
