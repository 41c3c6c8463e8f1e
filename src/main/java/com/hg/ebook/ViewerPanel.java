/*
 * Builds a paged viewer around a PageView by wiring CommandListener instances to the view's input
 * events, a popup menu and a toolbar. Each menu item and button carries a command id. The
 * toolbar's page text field is shared with the PageView, so both read and write the same current
 * page number. setDocument hands the document down and sizes the page field and total label from
 * the page count. The remaining methods forward commands to pageView or jpdViewer. Two checkbox
 * items hold the animation and aspect-ratio settings: apply methods push a user's toggle to the
 * view, set methods update checkbox and view together.
 */
package com.hg.ebook;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.geom.Point2D;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.JToolBar;

public class ViewerPanel extends View{
	private static final long serialVersionUID = 1L;
	
	public PageView pageView;
	private JTextField pageField;
	private JLabel totalLabel;
	private JCheckBoxMenuItem animateItem;
	private JCheckBoxMenuItem aspectItem;
	
	public ViewerPanel(JpdViewer viewer,ArrayList books){
		super(viewer,books);
		pageView=new PageView(this);
		// Each input listener is a separate CommandListener built without a command id.
		pageView.addMouseListener(new CommandListener(this));
		pageView.addMouseWheelListener(new CommandListener(this));
		pageView.addMouseMotionListener(new CommandListener(this));
		pageView.addKeyListener(new CommandListener(this));
		JPopupMenu popupMenu=new JPopupMenu();
		popupMenu.add(new JMenuItem(Resource.getString("PrePage"))).addActionListener(new CommandListener(this,CommandListener.PREVIOUS_PAGE));
		popupMenu.add(new JMenuItem(Resource.getString("NextPage"))).addActionListener(new CommandListener(this,CommandListener.NEXT_PAGE));
		popupMenu.add(new JMenuItem(Resource.getString("FirstPage"))).addActionListener(new CommandListener(this,CommandListener.FIRST_PAGE));
		popupMenu.add(new JMenuItem(Resource.getString("LastPage"))).addActionListener(new CommandListener(this,CommandListener.LAST_PAGE));
		popupMenu.add(new JMenuItem(Resource.getString("ToPage"))).addActionListener(new CommandListener(this,CommandListener.TO_PAGE));
		popupMenu.addSeparator();
		popupMenu.add(new JMenuItem(Resource.getString("DocumentView"))).addActionListener(new CommandListener(this,CommandListener.DOCUMENT_VIEW));
		// toolBarItem and navigatorItem are inherited fields; this only attaches listeners and
		// adds them to the popup.
		toolBarItem.addActionListener(new CommandListener(this,CommandListener.TOOL_BAR));
		popupMenu.add(toolBarItem);
		navigatorItem.addActionListener(new CommandListener(this,CommandListener.NAVIGATOR));
		popupMenu.add(navigatorItem);
		// Both checkboxes start selected, but the constructor does not push that state to
		// pageView; that happens only through the apply and set methods.
		animateItem=new JCheckBoxMenuItem(Resource.getString("EnableAnimate"),true);
		animateItem.addActionListener(new CommandListener(this,CommandListener.ANIMATE));
		popupMenu.add(animateItem);
		aspectItem=new JCheckBoxMenuItem(Resource.getString("MaintainAspectRatio"),true);
		aspectItem.addActionListener(new CommandListener(this,CommandListener.ASPECT_RATIO));
		popupMenu.add(aspectItem);
		popupMenu.addSeparator();
		popupMenu.add(new JMenuItem(Resource.getString("Open"))).addActionListener(new CommandListener(this,CommandListener.OPEN));
		popupMenu.add(new JMenuItem(Resource.getString("Save"))).addActionListener(new CommandListener(this,CommandListener.SAVE));
		popupMenu.add(new JMenuItem(Resource.getString("Print"))).addActionListener(new CommandListener(this,CommandListener.PRINT));
		popupMenu.addSeparator();
		popupMenu.add(new JMenuItem(Resource.getString("About"))).addActionListener(new CommandListener(this,CommandListener.ABOUT));
		// The view keeps the menu and shows it itself.
		pageView.popupMenu=popupMenu;
		
		toolBar=new JToolBar(Resource.getString("ToolBar"));
		toolBar.setRollover(true);
		JButton btnDocView=new JButton(Resource.getIcon("doc"));
		btnDocView.setToolTipText(Resource.getString("DocumentView"));
		btnDocView.addActionListener(new CommandListener(this,CommandListener.DOCUMENT_VIEW));
		toolBar.add(btnDocView);
		toolBar.addSeparator();
		JButton btnFirst=new JButton(Resource.getIcon("first"));
		btnFirst.addActionListener(new CommandListener(this,CommandListener.FIRST_PAGE));
		toolBar.add(btnFirst);
		JButton btnPrev=new JButton(Resource.getIcon("pre"));
		btnPrev.addActionListener(new CommandListener(this,CommandListener.PREVIOUS_PAGE));
		toolBar.add(btnPrev);
		// The same field object goes to pageView, and pressing Enter in it fires PAGE_FIELD.
		pageField=new JTextField("1");
		pageView.pageField=pageField;
		pageField.addActionListener(new CommandListener(this,CommandListener.PAGE_FIELD));
		toolBar.add(pageField);
		totalLabel=new JLabel("/1");
		toolBar.add(totalLabel);
		JButton btnNext=new JButton(Resource.getIcon("next"));
		btnNext.addActionListener(new CommandListener(this,CommandListener.NEXT_PAGE));
		toolBar.add(btnNext);
		JButton btnLast=new JButton(Resource.getIcon("last"));
		btnLast.addActionListener(new CommandListener(this,CommandListener.LAST_PAGE));
		toolBar.add(btnLast);
		toolBar.addSeparator();
		JButton btnOpen=new JButton(Resource.getIcon("open"));
		btnOpen.addActionListener(new CommandListener(this,CommandListener.OPEN));
		toolBar.add(btnOpen);
		JButton btnSave=new JButton(Resource.getIcon("save"));
		btnSave.addActionListener(new CommandListener(this,CommandListener.SAVE));
		toolBar.add(btnSave);
		JButton btnPrint=new JButton(Resource.getIcon("print"));
		btnPrint.addActionListener(new CommandListener(this,CommandListener.PRINT));
		toolBar.add(btnPrint);
		toolBar.addSeparator();
		JButton btnAbout=new JButton(Resource.getIcon("about"));
		btnAbout.addActionListener(new CommandListener(this,CommandListener.ABOUT));
		toolBar.add(btnAbout);
		toolBar.addSeparator();
		// The full-screen button is added only when the viewer has an applet.
		if(viewer.applet!=null){
			JButton btnFullScreen=new JButton(Resource.getIcon("full"));
			btnFullScreen.setToolTipText(Resource.getString("FullScreenSwitch"));
			btnFullScreen.addActionListener(new CommandListener(this,CommandListener.FULL_SCREEN));
			toolBar.add(btnFullScreen);
		}
		JButton btnWebsite=new JButton(Resource.getString("Let document automation to be a fashion"));
		btnWebsite.setForeground(Color.BLUE);
		btnWebsite.addActionListener(new CommandListener(this,CommandListener.WEBSITE));
		toolBar.add(btnWebsite);
	}
	
	public void setDocument(ReportDocument doc) {
		super.setDocument(doc);
		pageView.setDocument(document);
		// Width allows 10 px plus 10 per digit of the page count, e.g. 250 pages gives 40 px; the
		// current maximum height is kept.
		pageField.setMaximumSize(new Dimension(10+(String.valueOf(document.pageCount).length())*10,(int)pageField.getMaximumSize().getHeight()));
		// The inherited document field read here and above is the one just passed to the
		// superclass.
		totalLabel.setText(new StringBuffer("/").append(document.pageCount).toString());
    }

	public JComponent getViewComponent() {
		return pageView;
	}

	public void print() {
		jpdViewer.print();
	}
	
	public void resetType(){
		jpdViewer.setType(JpdViewer.TYPE_DOC);
	}

	/**
	 * Only the page index is used; the other two arguments are ignored.
	 */
	public void navTo(int page, int unused1, int unused2) {
		pageView.showPage(page);
	}
	
	/**
	 * The field counts pages from 1. Any parse failure is swallowed, so text that is not a number
	 * leaves the view where it is.
	 */
	public void gotoFieldPage(){
		try{
			// Subtracts 1 to turn the field's number into the view's 0-based index.
			pageView.showPage(Integer.parseInt(pageField.getText())-1);
		}catch(Exception e){}
	}
	
	/**
	 * Reads the checkbox after the user toggles it; setAnimate below instead sets checkbox and
	 * view together so they stay in step.
	 */
	public void applyAnimate(){
		pageView.setEffectsEnabled(animateItem.isSelected());
	}
	
	public void applyAspectRatio(){
		pageView.setFitToWindow(aspectItem.isSelected());
	}
	
	public void setAnimate(boolean animate){
		animateItem.setSelected(animate);
		pageView.setEffectsEnabled(animate);
	}
	public void setAspectRatio(boolean aspectRatio){
		aspectItem.setSelected(aspectRatio);
		pageView.setFitToWindow(aspectRatio);
	}
	
	public Point2D getScale(){
		// Horizontal and vertical zoom are kept separately and returned as the point's x and y.
		return new Point2D.Double(pageView.zoomX,pageView.zoomY);
	}
}
