/*
 * Routes Swing events from the viewer's buttons, menu items and page view to a ViewerPanel2 owner.
 * Each instance holds one action id, and actionPerformed picks the matching call on the owner, its
 * canvas or its jpdViewer. As a mouse listener it sends right clicks to the canvas popup and other
 * clicks to moveTo. It scrolls by the offset dragged since the last press, and on every move
 * passes the point to selectAt. Key presses go to the canvas's key handler; typed and released
 * keys are ignored.
 */
package com.hg.ebook;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

public class ControlListener implements ActionListener, MouseMotionListener,MouseListener, KeyListener{
	
	public static final int SCALE=0;
	public static final int ZOOM_OUT=1;
	public static final int ZOOM_IN=2;
	public static final int PRINT=3;
	public static final int CANVAS=6;
	public static final int SLIDE_VIEW=12;
	public static final int TOOL_BAR=13;
	public static final int NAVIGATOR=14;
	public static final int ABOUT=15;
	public static final int SAVE=16;
	public static final int PREVIOUS_PAGE=17;
	public static final int NEXT_PAGE=18;
	public static final int FIRST_PAGE=19;
	public static final int LAST_PAGE=20;
	public static final int PAGE_FIELD=21;
	public static final int OPEN=22;
	public static final int WEBSITE=23;
	public static final int FULL_SCREEN=24;
	
	private int actionId;
	private ViewerPanel2 owner;
	
	/**
	 * The id picks the branch in actionPerformed, so one listener instance performs exactly one
	 * command.
	 */
	public ControlListener(ViewerPanel2 owner,int actionId){
		this.owner=owner;
		this.actionId=actionId;
	}
	/**
	 * An id with no branch, such as CANVAS, does nothing.
	 */
	public void actionPerformed(ActionEvent e) {
		if(actionId==SCALE){
			owner.applyScale();
		}else if(actionId==ZOOM_OUT){
			owner.zoomOut();
		}else if(actionId==ZOOM_IN){
			owner.zoomIn();
		}else if(actionId==PRINT){
			owner.print();
		}else if(actionId==SLIDE_VIEW){
			owner.setSinglePageMode();
		}else if(actionId==NAVIGATOR){
			// NAVIGATOR and TOOL_BAR take the same path: each only asks the viewer to rebuild its
			// layout.
			owner.jpdViewer.rebuildLayout();
		}else if(actionId==TOOL_BAR){
			owner.jpdViewer.rebuildLayout();
		}else if(actionId==ABOUT){
			owner.jpdViewer.about();
		}else if(actionId==PREVIOUS_PAGE){
			owner.canvas.previousPage();
		}else if(actionId==NEXT_PAGE){
			owner.canvas.nextPage();
		}else if(actionId==FIRST_PAGE){
			owner.canvas.firstPage();
		}else if(actionId==LAST_PAGE){
			owner.canvas.lastPage();
		}else if(actionId==PAGE_FIELD){
			owner.canvas.gotoFieldPage();
		}else if(actionId==SAVE){
			owner.jpdViewer.save();
		}else if(actionId==OPEN){
			owner.jpdViewer.open();
		}else if(actionId==WEBSITE){
			owner.jpdViewer.handleLink("http://www.reportsite.example");
		}else if(actionId==FULL_SCREEN){
			owner.jpdViewer.fullScreen();
		}
	}
	/**
	 * Static, so the drag state is shared by every ControlListener: a press seen by one instance
	 * sets the start point used by another instance's drag.
	 */
	private static Point dragStart;
	private static boolean dragging=false;
	
	public void mouseClicked(MouseEvent e) {
		// BUTTON3 opens the popup at the click point; any other button passes the point to moveTo.
		if(e.getButton()==MouseEvent.BUTTON3){
			owner.canvas.showPopup(e.getPoint());
		}else{
			owner.moveTo(e.getPoint());
		}
	}
	public void mousePressed(MouseEvent e) {
		// Every press moves keyboard focus to the owner's view component before recording where a
		// drag starts.
		owner.getViewComponent().requestFocus();
			dragStart=e.getPoint();
			dragging=true;
	}
	public void mouseReleased(MouseEvent e) {
		dragging=false;
	}
	public void mouseEntered(MouseEvent e) {
	}
	public void mouseExited(MouseEvent e) {
	}
	public void mouseDragged(MouseEvent e) {
		if(dragging){
			Point point=e.getPoint();
			// dragStart is never updated during a drag, so each event passes the total offset
			// since the press. Press at (100,100), drag to (110,95) gives scrollBy(10,-5); a
			// further move to (120,95) gives scrollBy(20,-5).
			owner.scrollBy(point.x-dragStart.x,point.y-dragStart.y);
		}
	}
	public void mouseMoved(MouseEvent e) {
		owner.selectAt(e.getPoint());
	}
	
	public void keyTyped(KeyEvent e){
		
	}
	
	public void keyPressed(KeyEvent e) {
		// Only presses are forwarded; the canvas decides which keys to act on.
		owner.canvas.onKeyPressed(e);
	}
	
	public void keyReleased(KeyEvent e){
		
	}
	

}
