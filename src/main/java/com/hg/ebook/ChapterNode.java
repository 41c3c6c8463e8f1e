package com.hg.ebook;

import java.util.ArrayList;

/**
 * A heading of the bookmark tree; its children are the marker's own items.
 */
public class ChapterNode extends FormElement {
	/** The heading the navigator goes to. */
	public Marker marker;

	public ChapterNode(Marker marker) {
		super(marker.label);
		this.marker = marker;
	}

	public ArrayList getItems() {
		if (marker.items == null) {
			return new ArrayList();
		}
		return new ChapterGroup(marker.items, text).getItems();
	}
}
