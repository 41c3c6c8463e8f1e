package com.hg.ebook;

import java.util.ArrayList;

public class Marker {
	public int kind = 0;
	public String label;
	public int top;
	public int left;
	public int weight;
	public ArrayList items;
	
	
	/**
	 * This constructor does not set items, so it stays null.
	 */
	public Marker (int kind, String label, int top, int left, int weight) {
		super();
		this.kind = kind;
		this.label = label;
		this.top = top;
		this.left = left;
		this.weight = weight;
	}
}
