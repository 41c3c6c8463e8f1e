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
	public static final int PREVIOUS_PAGE = 0;
	public static final int NEXT_PAGE = 1;
	public static final int PRINT = 3;
	public static final int FIRST_PAGE = 4;
	public static final int LAST_PAGE = 5;
	public static final int TO_PAGE = 6;
	public static final int TOOL_BAR = 7;
	public static final int NAVIGATOR = 8;
	public static final int DOCUMENT_VIEW = 9;
	public static final int PAGE_FIELD = 10;
	public static final int ABOUT = 11;
	public static final int ANIMATE = 12;
	public static final int ASPECT_RATIO = 13;
	public static final int SAVE = 14;
	public static final int OPEN = 15;
	public static final int WEBSITE = 16;
	public static final int FULL_SCREEN = 17;
	
	/** The viewer panel this listener acts on. */
	private ViewerPanel panel;
	/** Action code selecting what actionPerformed does. */
	private int action;
	/** Point of the last mouse press, used to detect swipes. */
	private static Point lastPressPoint;
	
	/**
	 * Creates a listener without an action code.
	 * @param panel The viewer panel to act on.
	 */
	public CommandListener(ViewerPanel panel) {
		// The action code -1 matches no branch, so such listeners serve only mouse, wheel and key
		// events.
		this(panel, -1);
	}
	/**
	 * Creates a listener for one action code.
	 * @param panel The viewer panel to act on.
	 * @param action The action code.
	 */
	public CommandListener(ViewerPanel panel, int action) {
		this.action = action;
		this.panel = panel;
	}

	/**
	 * Performs the action selected by the action code.
	 * @param e The action event.
	 */
	public void actionPerformed(ActionEvent e) {
		// A code with no branch below, such as 2 or -1, does nothing.
		if (this.action == PREVIOUS_PAGE) {
			panel.pageView.previousPage();
		} else if (this.action == NEXT_PAGE) {
			panel.pageView.nextPage();
		} else if (this.action == FIRST_PAGE) {
			panel.pageView.firstPage();
		} else if (this.action == LAST_PAGE) {
			panel.pageView.lastPage();
		} else if (this.action == PRINT) {
			panel.print();
		} else if (this.action == DOCUMENT_VIEW) {
			panel.resetType();
		} else if (this.action == TOOL_BAR) {
			panel.jpdViewer.rebuildLayout();
		} else if (this.action == NAVIGATOR) {
			panel.jpdViewer.rebuildLayout();
		} else if (this.action == PAGE_FIELD) {
			panel.gotoFieldPage();
		} else if (this.action == ABOUT) {
			panel.jpdViewer.about();
		} else if (this.action == ANIMATE) {
			panel.applyAnimate();
		} else if (this.action == ASPECT_RATIO) {
			panel.applyAspectRatio();
		} else if (this.action == SAVE) {
			panel.jpdViewer.save();
		} else if (this.action == OPEN) {
			panel.jpdViewer.open();
		} else if (this.action == TO_PAGE) {
			panel.pageView.gotoPageDialog();
		} else if (this.action == WEBSITE) {
			panel.jpdViewer.handleLink("http://www.vendor.example");
		} else if (this.action == FULL_SCREEN) {
			panel.jpdViewer.fullScreen();
		}
	}

	/**
	 * Shows the popup on a right click, otherwise handles the clicked point.
	 * @param e The mouse event.
	 */
	public void mouseClicked(MouseEvent e) {
		if (e.getButton() == MouseEvent.BUTTON3) {
			panel.pageView.showPopup(e.getPoint());
		} else {
			panel.pageView.handleClick(e.getPoint());
		}
		// Focus goes back to the page view after every click so key presses keep reaching it.
		panel.pageView.requestFocus();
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
			// pendingEffect picks the push transition by axis and direction. Press (100,50),
			// release (40,60): dx 60, dy -10, horizontal, relation 1, PUSH_RIGHT.
			panel.pageView.pendingEffect = Math.abs(dx) > Math.abs(dy) ?
					(relation == -1 ? Transition.PUSH_LEFT : Transition.PUSH_RIGHT) :
					(relation == -1 ? Transition.PUSH_UP : Transition.PUSH_DOWN);
			// The swipe moves one page forward or back.
			panel.pageView.showPage(panel.pageView.currentPage + relation);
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
		panel.pageView.skipPages(e.getWheelRotation());
	}

	public void mouseDragged(MouseEvent e) {
	}

	/**
	 * Passes the mouse position to the page view.
	 * @param e The mouse event.
	 */
	public void mouseMoved(MouseEvent e) {
		panel.pageView.updateHover(e.getPoint());
	}

	public void keyTyped(KeyEvent e) {
	}

	/**
	 * Passes the key press to the page view.
	 * @param e The key event.
	 */
	public void keyPressed(KeyEvent e) {
		panel.pageView.handleKey(e);
	}

	public void keyReleased(KeyEvent e) {
	}
}
