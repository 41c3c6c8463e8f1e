/*
 * Holds a labeled position (kind code, page number, x and y) plus an untyped items list.
 */
package com.hg.ebook;

import java.util.ArrayList;

public class Marker {
	public int kind = 0;
	public String label;
	public int x;
	public int page;
	public int y;
	/**
	 * Left null by the constructor.
	 */
	public ArrayList items;
	
	
	public Marker (int kind, String label, int x, int page, int y) {
		super();
		this.kind = kind;
		this.label = label;
		this.x = x;
		this.page = page;
		this.y = y;
	}
}
