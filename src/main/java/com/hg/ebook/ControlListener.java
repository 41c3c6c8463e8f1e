package com.hg.ebook;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

/**
 * Routes menu, mouse and key events from the viewer to its owner; one instance serves one action
 * id, fixed at construction.
 */
public class ControlListener implements ActionListener, MouseMotionListener,MouseListener, KeyListener{
	
	public static final int PRE_PAGE=0;
	public static final int NEXT_PAGE=1;
	public static final int FIRST_PAGE=2;
	public static final int PRINT=3;
	public static final int TO_PAGE=6;
	public static final int VIEW_MODE=7;
	public static final int ABOUT=8;
	public static final int ENABLE_ANIMATE=12;
	public static final int MAINTAIN_ASPECT=13;
	public static final int SAVE=14;
	public static final int OPEN=15;
	public static final int SAVE_ACTION=16;
	public static final int DOCUMENT_VIEW=17;
	public static final int FIRST_ACTION=18;
	public static final int ZOOM_IN=19;
	public static final int ZOOM_OUT=20;
	public static final int FULL_SCREEN=21;
	public static final int BAR_TOGGLE=22;
	public static final int NAV_TOGGLE=23;
	public static final int FULL_SCREEN_KEY=24;
	
	private int actionId;
	private ViewerPanel2 owner;
	
	public ControlListener(ViewerPanel2 _owner,int _actionId){
		owner=_owner;
		actionId=_actionId;
	}
	/**
	 * Dispatch goes by the branch the stored id hits, not by the constant's name. Ids with no
	 * branch (TO_PAGE, VIEW_MODE, ABOUT) do nothing.
	 */
	public void actionPerformed(ActionEvent e) {
		if(actionId==PRE_PAGE){
			owner.applyScale();
		}else if(actionId==NEXT_PAGE){
			owner.zoomOut();
		}else if(actionId==FIRST_PAGE){
			owner.zoomIn();
		}else if(actionId==PRINT){
			owner.print();
		}else if(actionId==ENABLE_ANIMATE){
			owner.setSinglePageMode();
		}else if(actionId==SAVE){
			owner.jpdViewer.rebuildLayout();
		}else if(actionId==MAINTAIN_ASPECT){
			owner.jpdViewer.rebuildLayout();
		}else if(actionId==OPEN){
			owner.jpdViewer.about();
		}else if(actionId==DOCUMENT_VIEW){
			owner.canvas.previousPage();
		}else if(actionId==FIRST_ACTION){
			owner.canvas.nextPage();
		}else if(actionId==ZOOM_IN){
			owner.canvas.firstPage();
		}else if(actionId==ZOOM_OUT){
			owner.canvas.lastPage();
		}else if(actionId==FULL_SCREEN){
			owner.canvas.gotoFieldPage();
		}else if(actionId==SAVE_ACTION){
			owner.jpdViewer.save();
		}else if(actionId==BAR_TOGGLE){
			owner.jpdViewer.open();
		}else if(actionId==NAV_TOGGLE){
			owner.jpdViewer.handleLink("http://www.reportsite.example");
		}else if(actionId==FULL_SCREEN_KEY){
			owner.jpdViewer.fullScreen();
		}
	}
	/**
	 * Static, so one drag state is shared by every instance. A press seen by any listener arms
	 * dragging for all of them.
	 */
	private static Point dragStart;
	private static boolean dragging=false;
	
	public void mouseClicked(MouseEvent e) {
		if(e.getButton()==MouseEvent.BUTTON3){
			owner.canvas.showPopup(e.getPoint());
		}else{
			owner.moveTo(e.getPoint());
		}
	}
	public void mousePressed(MouseEvent e) {
		// Focus goes to the scroll pane so key events reach it once the user clicks.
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
			Point ds=e.getPoint();
			// The offset is measured from the press point, not the previous drag event, so each
			// call passes the total movement since the press.
			owner.scrollBy(ds.x-dragStart.x,ds.y-dragStart.y);
		}
	}
	public void mouseMoved(MouseEvent e) {
		owner.selectAt(e.getPoint());
	}
	
	public void keyTyped(KeyEvent e){
		
	}
	
	public void keyPressed(KeyEvent e) {
		owner.canvas.onKeyPressed(e);
	}
	
	public void keyReleased(KeyEvent e){
		
	}
	

}
