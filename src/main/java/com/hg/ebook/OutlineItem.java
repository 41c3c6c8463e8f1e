/*
 * Holds one outline entry (a title, a target page and an x/y position), and toString returns the
 * title so tree views show it.
 */
package com.hg.ebook;

public class OutlineItem {
    public int x;
    public int y;
    public int page;
    public String title;

    public OutlineItem(String title, int page, int x, int y) {
        this.title = title;
        this.page = page;
        this.x = x;
        this.y = y;
    }

    public String toString() {
        return title;
    }
}
