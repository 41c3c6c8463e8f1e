package com.hg.ebook;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

/**
 * Dispatches viewer actions and the mouse and key events of the page view
 * to the viewer panel.
 */
public class CommandListener implements ActionListener, MouseListener,
MouseMotionListener, MouseWheelListener, KeyListener {
	/** Action codes handled by actionPerformed. */
	public static final int TREE_SEARCH = 0;
	public static final int PAGE_FIRST = 1;
	public static final int NEXT_PAGE = 3;
	public static final int TEXT_SEARCH = 4;
	public static final int OPEN_BOOK = 5;
	public static final int PRINT_PAGE = 6;
	public static final int PREV_BOOK = 7;
	public static final int NEXT_BOOK = 8;
	public static final int ZOOM_OUT = 9;
	public static final int RESET_VIEW = 10;
	public static final int ABOUT = 11;
	public static final int SHOW_PREVIOUS = 12;
	public static final int SHOW_NEXT = 13;
	public static final int SAVE = 14;
	public static final int OPEN = 15;
	public static final int OPEN_WEBSITE = 16;
	public static final int FULL_SCREEN = 17;
	
	/** The viewer panel this listener acts on. */
	private ViewerPanel frame;
	/** Action code selecting what actionPerformed does. */
	private int action;
	/** Point of the last mouse press, used to detect swipes. */
	private static Point lastPressPoint;
	
	/**
	 * Creates a listener without an action code.
	 * @param f The viewer panel to act on.
	 */
	public CommandListener(ViewerPanel f) {
		// The action code -1 matches no branch, so such listeners serve only mouse, wheel and key
		// events.
		this(f, -1);
	}
	/**
	 * Creates a listener for one action code.
	 * @param f The viewer panel to act on.
	 * @param a The action code.
	 */
	public CommandListener(ViewerPanel f, int a) {
		this.action = a;
		frame = f;
	}

	/**
	 * Performs the action selected by the action code.
	 * @param e The action event.
	 */
	public void actionPerformed(ActionEvent e) {
		// A code with no branch below, such as 2 or -1, does nothing.
		if (this.action == TREE_SEARCH) {
			frame.pageView.previousPage();
		} else if (this.action == PAGE_FIRST) {
			frame.pageView.nextPage();
		} else if (this.action == TEXT_SEARCH) {
			frame.pageView.firstPage();
		} else if (this.action == OPEN_BOOK) {
			frame.pageView.lastPage();
		} else if (this.action == NEXT_PAGE) {
			frame.print();
		} else if (this.action == ZOOM_OUT) {
			frame.resetType();
		} else if (this.action == PREV_BOOK) {
			frame.jpdViewer.rebuildLayout();
		} else if (this.action == NEXT_BOOK) {
			frame.jpdViewer.rebuildLayout();
		} else if (this.action == RESET_VIEW) {
			frame.gotoFieldPage();
		} else if (this.action == ABOUT) {
			frame.jpdViewer.about();
		} else if (this.action == SHOW_PREVIOUS) {
			frame.applyAnimate();
		} else if (this.action == SHOW_NEXT) {
			frame.applyAspectRatio();
		} else if (this.action == SAVE) {
			frame.jpdViewer.save();
		} else if (this.action == OPEN) {
			frame.jpdViewer.open();
		} else if (this.action == PRINT_PAGE) {
			frame.pageView.gotoPageDialog();
		} else if (this.action == OPEN_WEBSITE) {
			frame.jpdViewer.handleLink("http://www.vendor.example");
		} else if (this.action == FULL_SCREEN) {
			frame.jpdViewer.fullScreen();
		}
	}

	/**
	 * Shows the popup on a right click, otherwise handles the clicked point.
	 * @param e The mouse event.
	 */
	public void mouseClicked(MouseEvent e) {
		if (e.getButton() == MouseEvent.BUTTON3) {
			frame.pageView.showPopup(e.getPoint());
		} else {
			frame.pageView.handleClick(e.getPoint());
		}
		// Focus goes back to the page view after every click so key presses keep reaching it.
		frame.pageView.requestFocus();
	}

	/**
	 * Remembers the press point.
	 * @param e The mouse event.
	 */
	public void mousePressed(MouseEvent e) {
		// lastPressPoint is static and shared by all instances, so a release seen by one listener
		// pairs with the press recorded by any other.
		lastPressPoint = e.getPoint();
	}

	/**
	 * Turns a swipe into a page change in the swipe's direction.
	 * @param e The mouse event.
	 */
	public void mouseReleased(MouseEvent e) {
		// A right-button release never swipes, and a release at the press point counts as a click.
		if ((e.getButton() != MouseEvent.BUTTON3) && (lastPressPoint != null)
				&& !lastPressPoint.equals(e.getPoint())) {
			int dx = lastPressPoint.x - e.getPoint().x;
			int dy = lastPressPoint.y - e.getPoint().y;
			int relation = 0;
			// The larger movement picks the axis; a tie goes vertical. relation is 1 when the
			// pointer moved left or up, -1 for right or down.
			if (Math.abs(dx) > Math.abs(dy)) {
				relation = lastPressPoint.x > e.getPoint().x ? 1 : -1;
			} else {
				relation = lastPressPoint.y > e.getPoint().y ? 1 : -1;
			}
			// pendingPage picks the push transition by axis and direction: horizontal -1/1 give
			// 21/22, vertical -1/1 give 23/24. Press (100,50), release (40,60): dx 60, dy -10,
			// horizontal, relation 1, pendingPage 22.
			frame.pageView.pendingPage = Math.abs(dx) > Math.abs(dy) ?
					(relation == -1 ? 21 : 22) :
					(relation == -1 ? 23 : 24);
			// The swipe moves one page forward or back.
			frame.pageView.showPage(frame.pageView.currentPage + relation);
		}
	}

	public void mouseEntered(MouseEvent e) {
	}

	public void mouseExited(MouseEvent e) {
	}

	/**
	 * Passes the wheel rotation to the page view.
	 * @param e The mouse wheel event.
	 */
	public void mouseWheelMoved(MouseWheelEvent e) {
		frame.pageView.skipPages(e.getWheelRotation());
	}

	public void mouseDragged(MouseEvent e) {
	}

	/**
	 * Passes the mouse position to the page view.
	 * @param e The mouse event.
	 */
	public void mouseMoved(MouseEvent e) {
		frame.pageView.updateHover(e.getPoint());
	}

	public void keyTyped(KeyEvent e) {
	}

	/**
	 * Passes the key press to the page view.
	 * @param e The key event.
	 */
	public void keyPressed(KeyEvent e) {
		frame.pageView.handleKey(e);
	}

	public void keyReleased(KeyEvent e) {
	}
}
