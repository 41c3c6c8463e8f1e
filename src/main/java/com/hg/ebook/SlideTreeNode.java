/*
 * Wraps a FormElement as a Swing tree node, adding its items as children only when the element is
 * disabled.
 */
package com.hg.ebook;

import java.util.ArrayList;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;

public class SlideTreeNode extends DefaultMutableTreeNode {
	private static final long serialVersionUID = -1820979361799035940L;

	public SlideTreeNode (FormElement elm) {
		super(elm);
		ArrayList items;
		
		if (elm.isEnabled() == true) {
			return;
		}
		
		// Iterate through child elements and add to node of JTree
		items = elm.getItems();
		// Each item must be a MutableTreeNode, or the cast throws.
		for (int i = 0; i < items.size(); i++) {
			add((MutableTreeNode)items.get(i));
		}
	}
}
