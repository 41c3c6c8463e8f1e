/*
 * Lays out report pages in a grid of equal cells inside its own scroll pane and paints them.
 * Positions are converted between screen points and cells of the form {page index, x, y}, with x
 * and y in unscaled page units. getPreferredSize refreshes scale, columns, rows and the centring
 * offset offsetX. paintComponent, the point/cell conversions and navigation all read those fields,
 * so they follow the latest layout pass. Clicks follow "#page,x,y" links inside the document or
 * hand other links to the viewer, and mouse moves keep the highlight, cursor and tooltip current.
 * Page navigation clamps the target page, mirrors it in pageField and scrolls to it.
 */
package com.hg.ebook;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.KeyEvent;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.UIManager;

public class PageCanvas extends JComponent{
	private static final long serialVersionUID = 1L;
	
	/**
	 * PAGE_MARGIN spaces pages from each other and from the left and top edges; PAGE_GAP only adds
	 * to the preferred height, twice.
	 */
	public static final int PAGE_GAP=10;
	public static final int PAGE_MARGIN=10;
	
	public JScrollPane scrollPane;
	
	protected ViewerPanel2 viewer;
	protected ReportDocument document;
	/**
	 * columns, rows and offsetX are recomputed on each getPreferredSize call.
	 */
	private int columns=1;
	private int rows=0;
	private int offsetX=0;
	
	public boolean showPageNumbers=false;
	
	public static final int FIT_MANUAL=0;
	public static final int FIT_BASE_WIDTH=1;
	public static final int FIT_WIDTH=2;
	public static final int FIT_PAGE=3;
	/**
	 * Chooses how updateScale derives scale; FIT_MANUAL leaves scale as last set through setScale.
	 */
	public int fitMode=FIT_WIDTH;
	public double scale=1.0;
	public int baseWidth=100;
	public JPopupMenu popupMenu;
	public JTextField pageField;
	
	/**
	 * Either null or {Integer page index, array returned by findShapeAt}; element 1 of that array
	 * is painted as a Shape.
	 */
	private Object[] highlight;
	
	public PageCanvas(ViewerPanel2 _viewer){
		viewer=_viewer;
		scrollPane=new JScrollPane(this);
		// Vertical scrolling moves 20 pixels per unit step.
		scrollPane.getVerticalScrollBar().setUnitIncrement(20);
	}
	
	public void setScale(double _scale){
		scale=_scale;
		// relayout calls getParent().doLayout(), so this needs the canvas to have a parent; the
		// constructor places it in the scroll pane's viewport.
		relayout();
	}
	
	/**
	 * Fits as many page cells (scaled width plus PAGE_MARGIN) as the width less 20 allows,
	 * centring the leftover by offsetX. Viewport width 700 gives 680; with 150-px pages a cell is
	 * 160, cp = 4.25, so 4 columns and offsetX = 160*0.25/2 = 20. Ten pages then need ceil(10/4) =
	 * 3 rows, and the width is 10 + 4*160 = 650.
	 */
	public Dimension getPreferredSize(){
		if(document!=null){
			updateScale();
			double wd=getViewportWidth()-20;
			if(wd>getScaledPageWidth()+PAGE_MARGIN){
				double cp=(wd)/(getScaledPageWidth()+PAGE_MARGIN);
				columns=(int)Math.floor(cp);
				offsetX=(int)((getScaledPageWidth()+PAGE_MARGIN)*(cp-columns)/2);
			}else{
				offsetX=0;
				columns=1;
			}
			// Guards against a zero or negative column count, so the row division never divides by
			// zero.
			if(columns<=0)
				columns=1;
			rows=(int)Math.ceil((double)document.pageCount/columns);
			return new Dimension(PAGE_MARGIN+columns*(getScaledPageWidth()+PAGE_MARGIN),2*PAGE_GAP+rows*(getScaledPageHeight()+PAGE_MARGIN));
		}else{
			return new Dimension(0,0);
		}
	}
	
	protected void paintComponent(Graphics g) {
		Graphics2D g2d=(Graphics2D)g;
		g2d.setColor(UIManager.getColor("Label.background"));
		Rectangle viewRect=scrollPane.getViewport().getViewRect();
		// Clears only the visible part of the canvas with the label background colour.
		g2d.fill(viewRect);
		if(showPageNumbers)
			g2d.setFont(new Font("",Font.PLAIN,12));
		ReportDocument.setRenderHints(g2d);
		// FIT_BASE_WIDTH trades render quality for speed.
		if(fitMode==FIT_BASE_WIDTH){
			g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED);
		}
		if(pageField!=null){
			// Shows the first page of the row at the top of the view, using integer division. Rows
			// 310 px tall (incl. margin), 4 columns and viewRect.y 700 give 700/310 = 2, so 2*4+1
			// = 9.
			pageField.setText(String.valueOf(viewRect.y/(getScaledPageHeight()+PAGE_MARGIN)*columns+1));
		}
		Color oldColor=g2d.getColor();
		for(int i=0;i<rows;i++){
			for(int j=0;j<columns;j++){
				// Cells outside the view, or past the last page in a partly filled final row, are
				// skipped. When the document has data, the components of that index's form fields
				// are hidden first.
				if(!viewRect.intersects(offsetX+PAGE_MARGIN+j*(getScaledPageWidth()+PAGE_MARGIN),PAGE_MARGIN+i*(getScaledPageHeight()+PAGE_MARGIN),getScaledPageWidth(),getScaledPageHeight())||i*columns+j>=document.pageCount){
					if(document.hasData){
						ArrayList allFormField=document.getPageItems(i*columns+j,false);
						if(allFormField!=null){
							for(int k=0;k<allFormField.size();k++){
								((FormField)allFormField.get(k)).buildComponent().setVisible(false);
							}
						}
					}
					continue;
				}
				// shadow offset by 4 pixels behind the page
				Rectangle shadowRect=new Rectangle(offsetX+PAGE_MARGIN+j*(getScaledPageWidth()+PAGE_MARGIN)+4,PAGE_MARGIN+4+i*(getScaledPageHeight()+PAGE_MARGIN),getScaledPageWidth(),getScaledPageHeight());
				g2d.setColor(Color.GRAY);
				g2d.fill(shadowRect);
				// Moves the rectangle back 4 px onto the page and fills it white, leaving a 4-px
				// grey strip on the right and bottom; the same rectangle is outlined in black
				// afterwards.
				shadowRect.setFrame(shadowRect.getX()-4.0,shadowRect.getY()-4.0,shadowRect.getWidth(),shadowRect.getHeight());
				g2d.setColor(Color.WHITE);
				g2d.fill(shadowRect);
				g2d.setColor(oldColor);
				// The child graphics is clipped and translated to the page cell, and its scale
				// maps page units to pixels without changing g2d.
				Graphics2D g2=(Graphics2D)g.create(offsetX+PAGE_MARGIN+j*(getScaledPageWidth()+PAGE_MARGIN),PAGE_MARGIN+i*(getScaledPageHeight()+PAGE_MARGIN),getScaledPageWidth(),getScaledPageHeight());
				g2.scale(scale,scale);
				document.getPage(i*columns+j).renderPage(g2,false);
				g2d.setColor(Color.BLACK);
				g2d.draw(shadowRect);
				// With page numbers shown, the number is drawn from the page's horizontal middle,
				// PAGE_MARGIN below it, and form fields are not laid out.
				if(showPageNumbers)
					g2d.drawString(String.valueOf(i*columns+j+1),shadowRect.x+shadowRect.width/2,shadowRect.y+shadowRect.height+PAGE_MARGIN);
				else{
					if(document.hasData){
						ArrayList form_fields=document.getPageItems(i*columns+j,true);
						if(form_fields!=null){
							FormField ff;
							for(int k=0;k<form_fields.size();k++){
								ff=(FormField)form_fields.get(k);
								// Each field is placed at the page's pixel origin with the current
								// scale.
								ff.layoutIn(this,offsetX+PAGE_MARGIN+j*(getScaledPageWidth()+PAGE_MARGIN),PAGE_MARGIN+i*(getScaledPageHeight()+PAGE_MARGIN),scale);
							}
						}
					}
				}
			}
		}
		if(highlight!=null){
			Shape shape=(Shape)((Object[])highlight[1])[1];
			// The highlight is drawn from the origin of the page it was found on.
			View.paintHighlight(g2d,shape,cellToPoint(new int[]{((Integer)highlight[0]).intValue(),0,0}),scale,scale);
		}
	}
	
	/**
	 * FIT_MANUAL has no branch, so scale keeps its value.
	 */
	public void updateScale(){
		// FIT_BASE_WIDTH uses baseWidth in pixels. For example, 100/500 gives a scale of 0.2.
		if(fitMode==FIT_BASE_WIDTH){
			scale=(double)baseWidth/document.pageWidth;
		}else if(fitMode==FIT_WIDTH){
			// FIT_WIDTH fits the width, less 20 px, ignoring height.
			scale=(double)(getViewportWidth()-20)/document.pageWidth;
		}else if(fitMode==FIT_PAGE){
			Dimension vd=getViewportSize();
			// The page is bound by whichever side is relatively larger. A 600x800 page (ratio
			// 0.75) in a 1000x700 viewport (ratio about 1.43) uses height: (700-20)/800 = 0.85.
			if((double)document.pageWidth/document.pageHeight>(double)vd.width/vd.height)
				scale=(double)(vd.width-20)/document.pageWidth;
			else
				scale=(double)(vd.height-20)/document.pageHeight;
		}
	}
	
	private int getViewportWidth(){
		return (int)getViewportSize().getWidth();
	}
	
	/**
	 * Component.getSize returns a new Dimension, so these subtractions do not change the viewport.
	 * Each hidden bar's size is subtracted.
	 */
	private Dimension getViewportSize(){
		Dimension vd=scrollPane.getViewport().getSize();
		if(!scrollPane.getVerticalScrollBar().isVisible())
			vd.width-=scrollPane.getVerticalScrollBar().getWidth();
		if(!scrollPane.getHorizontalScrollBar().isVisible())
			vd.height-=scrollPane.getHorizontalScrollBar().getHeight();
		return vd;
	}
	
	/**
	 * Truncates to int, and every layout and conversion uses these rounded-down sizes.
	 */
	private int getScaledPageHeight(){
		return (int)(document.pageHeight*scale);
	}
	private int getScaledPageWidth(){
		return (int)(document.pageWidth*scale);
	}
	
	public void setDocument(ReportDocument doc){
		document=doc;
		// Drops child components left from the previous document before laying out.
		removeAll();
		relayout();
	}
	
	public void relayout(){
		getParent().doLayout();
		scrollPane.updateUI();
	}
	
	public void scrollToCell(int[] cell){
		Point p=cellToPoint(cell);
		// Asks for a viewport-sized area starting at the cell's point, which brings that point to
		// the top-left where the scroll range allows.
		scrollRectToVisible(new Rectangle(p.x,p.y,scrollPane.getViewport().getWidth(),scrollPane.getViewport().getHeight()));
	}
	
	/**
	 * With 4 columns, 150x300 scaled pages, offsetX 20 and scale 0.5, cell {5,100,40} is column 1,
	 * row 1. That gives x = 160+20+10+50 = 240 and y = 310+10+20 = 340.
	 */
	public Point cellToPoint(int[] cell){
		int slide_index=cell[0];
		Point destPoint=new Point();
		destPoint.x=(slide_index%columns)*(getScaledPageWidth()+PAGE_MARGIN)+offsetX+PAGE_MARGIN+(int)(cell[1]*scale);
		destPoint.y=(slide_index/columns)*(getScaledPageHeight()+PAGE_MARGIN)+PAGE_MARGIN+(int)(cell[2]*scale);
		return destPoint;
	}
	
	/**
	 * Inverse of cellToPoint: (240,340) becomes (210,330), page 330/310*4 + 210/160 = 5, then 50
	 * and 20 px map back to {5,100,40}. Points in a margin fall into the adjacent cell.
	 */
	protected int[] pointToCell(Point mousePoint){
		Point point=new Point(mousePoint.x-offsetX-PAGE_MARGIN,mousePoint.y-PAGE_MARGIN);
		int slide_index=(point.y/(getScaledPageHeight()+PAGE_MARGIN)*columns)+(point.x/(getScaledPageWidth()+PAGE_MARGIN));
		point.x=point.x % (getScaledPageWidth()+PAGE_MARGIN);
		point.y=point.y % (getScaledPageHeight()+PAGE_MARGIN);
		return new int[]{slide_index,(int)(point.x/scale),(int)(point.y/scale)};
	}
	
	/**
	 * Any failure, including a null string, yields 0.
	 */
	private static int parseIntSafe(String s){
		try{
			return Integer.parseInt(s);
		}catch(Exception ex){
			return 0;
		}
	}
	
	public void onClick(Point clickPoint){
		this.requestFocus();
		int[] cell=pointToCell(clickPoint);
		// Indices at or beyond pageCount are ignored.
		if(cell[0]<document.pageCount){
			Slide slide=document.getPage(cell[0]);
			Object[] selectedObject=slide.findShapeAt(cell[1],cell[2]);
			if(selectedObject!=null){
				String link=(String)selectedObject[0];
				// "#page,x,y" jumps inside the document with a 1-based page; missing or unparsable
				// parts become 0. "#3,20,40" scrolls to {2,20,40}, and "#0" and "#1" both go to
				// the first page.
				if(link.startsWith("#")){
					String[] parts=link.substring(1).split(",");
					int[] parsedCell=new int[]{0,0,0};
					for(int k=0;k<parsedCell.length;k++){
						if(parts.length>k)
							parsedCell[k]=parseIntSafe(parts[k]);
					}
					if(parsedCell[0]>0){
						parsedCell[0]--;
					}
					scrollToCell(parsedCell);
				}else
					viewer.jpdViewer.handleLink(link);
			}
		}
	}
	
	public void onMouseMove(Point moveAtPoint){
		int[] cell=pointToCell(moveAtPoint);
		if(cell[0]<document.pageCount){
			Slide slide=document.getPage(cell[0]);
			Object[] selectedObject=slide.findShapeAt(cell[1],cell[2]);
			if(selectedObject!=null){
				// Replaced by identity only, so moving within the same shape causes no repaint.
				if(highlight==null||highlight[1]!=selectedObject){
					highlight=new Object[]{new Integer(cell[0]),selectedObject};
					repaint();
				}
				setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			}else{
				if(highlight!=null){
					highlight=null;
					repaint();
				}
				setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			}
			// The tooltip comes from a separate link lookup, independent of the shape highlight.
			Object[] link_object=slide.findLinkAt(cell[1],cell[2]);
			if(link_object!=null){
				String link_url=(String)link_object[0];
				setToolTipText(link_url);
			}else
				setToolTipText(null);
		}
	}
	
	public void showPopup(Point popupPoint){
		popupMenu.show(this,popupPoint.x,popupPoint.y);
	}
	
	/**
	 * Any text that is not an integer counts as page 1.
	 */
	private int getPageFieldValue(){
		try{
			return Integer.parseInt(pageField.getText());
		}catch(Exception ex){
			return 1;
		}
	}
	
	/**
	 * Previous and next step from the number in pageField, not from a stored page index.
	 */
	public void previousPage(){
		gotoPage(getPageFieldValue()-1);
	}
	public void nextPage(){
		gotoPage(getPageFieldValue()+1);
	}
	public void firstPage(){
		gotoPage(1);
	}
	public void lastPage(){
		gotoPage(document.pageCount);
	}
	public void gotoFieldPage(){
		int page=getPageFieldValue();
		gotoPage(page);
	}
	/**
	 * Clamps to 1..pageCount, writes it back to the field, then scrolls to the 0-based cell:
	 * gotoPage(0) shows page 1 and gotoPage(99) with 12 pages shows page 12 (index 11).
	 */
	public void gotoPage(int page){
		if(page<=0)
			page=1;
		if(page>document.pageCount)
			page=document.pageCount;
		pageField.setText(String.valueOf(page));
		page--;
		int[] cell=new int[]{page,0,0};
		scrollToCell(cell);
	}
	
	protected void onKeyPressed(KeyEvent e) {
		int keyCode=e.getKeyCode();
		// Only Page Up, Page Down and the Ctrl branch consume the event; the other handled keys
		// let it continue.
		if(keyCode==KeyEvent.VK_PAGE_UP){
			previousPage();
			e.consume();
		}else if(keyCode==KeyEvent.VK_PAGE_DOWN){
			nextPage();
			e.consume();
		}else if(keyCode==KeyEvent.VK_HOME){
			firstPage();
		}else if(keyCode==KeyEvent.VK_END){
			lastPage();
		}else if(keyCode==KeyEvent.VK_EQUALS){
			viewer.zoomIn();
		}else if(keyCode==KeyEvent.VK_MINUS){
			viewer.zoomOut();
		}else if(keyCode==KeyEvent.VK_F1){
			viewer.jpdViewer.about();
		}else if(keyCode==KeyEvent.VK_F2){
			viewer.setSinglePageMode();
		}else if(keyCode==KeyEvent.VK_F3){
			viewer.jpdViewer.setBarVisible(!viewer.isBarVisible());
		}else if(keyCode==KeyEvent.VK_F4){
			viewer.jpdViewer.setNavVisible(!viewer.isNavVisible());
		}else if(keyCode==KeyEvent.VK_F11){
			viewer.jpdViewer.fullScreen();
		}else if(e.isControlDown()){
			if(keyCode==KeyEvent.VK_S){
				viewer.jpdViewer.save();
			}else if(keyCode==KeyEvent.VK_P){
				viewer.jpdViewer.print();
			}else if(keyCode==KeyEvent.VK_O){
				viewer.jpdViewer.open();
			}
			e.consume();
		}
	}
}
