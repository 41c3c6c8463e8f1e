/*
 * Builds a Swing tree model whose root is a SlideTreeNode around a ChapterGroup of the given items
 * and title, and keeps the item list for later use.
 */
package com.hg.ebook;

import java.util.ArrayList;

import javax.swing.tree.DefaultTreeModel;

public class OutlineTreeModel extends DefaultTreeModel {
    private static final long serialVersionUID = 8117901678283786287L;
    public ArrayList items;

    public OutlineTreeModel(ArrayList items, String title) {
        super(new SlideTreeNode(new ChapterGroup(items, title)));
        this.items = items;
    }
}
