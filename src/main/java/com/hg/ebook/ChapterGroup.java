package com.hg.ebook;

import java.util.ArrayList;

/**
 * A titled group of markers that builds chapter tree nodes.
 */
public class ChapterGroup extends FormElement {
	/** The markers of this group. */
	public ArrayList pages;

	/**
	 * Create a chapter with specific title.
	 *
	 * @param title The title of this group.
	 */
	public ChapterGroup(ArrayList pages, String title) {
		this.text = title;
		this.pages = pages;
	}

	/**
	 * Get items of this chapter.
	 *
	 * @return Tree nodes, one for each marker.
	 */
	public ArrayList getItems() {
		// Builds new nodes on every call. Each element of pages must be a Marker or the cast
		// throws.
		ArrayList items = new ArrayList();
		for (int i = 0; i < pages.size(); i++) {
			items.add(new SlideTreeNode(new ChapterNode((Marker)pages.get(i))));
		}
		return items;
	}
}
