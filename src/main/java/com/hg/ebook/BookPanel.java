package com.hg.ebook;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Point;
import java.text.DateFormat;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.ListModel;
import javax.swing.tree.TreePath;

/**
 * A widget for viewing book contents, including 4 tabs:
 * - Bookmark: A table of contents tree.
 * - Page: The page view managed by PageCanvas.
 * - Text: A full text list.
 * - Info: Basic properties of the Document.
 * On the top, a combobox will be shown if multiple books exist.
 */
public class BookPanel extends JComponent {
	private static final long serialVersionUID = 1L;
	private JTree tree;
	protected PageCanvas pageView;
	private JTextArea infoArea;
	private JComboBox bookCombo;
	private JList textList;
	private JTextField textSearchField;
	private JTextField treeSearchField;
	private JpdViewer viewer;
	private JTabbedPane tabs;

	public ReportDocument getBook() {
		return pageView.document;
	}

	/**
	 * Set a Document as display target.
	 *
	 * @param d the Document to display.
	 */
	public void showBook(ReportDocument d) {
		// getRowCount grows as each row expands, and the loop re-reads it, so every node below the
		// root ends up expanded, not only the first level.
		tree.setModel(new OutlineTreeModel(d.topHeadings, d.title));
		for (int i = 0; i < tree.getRowCount(); i++) {
			tree.expandRow(i);
		}
		pageView.setDocument(d);

		// Update infoArea info tab text area:
		StringBuffer b = new StringBuffer();
		b.append(Resource.getString("ID")).append(":")
			.append(d.formId).append("\r\n");
		b.append(Resource.getString("Title")).append(":")
			.append(d.title).append("\r\n");
		b.append(Resource.getString("Author")).append(":")
			.append(d.author).append("\r\n");
		b.append(Resource.getString("Corporation")).append(":")
			.append(d.keywords).append("\r\n");
		b.append(Resource.getString("CreateDate")).append(":")
			.append(DateFormat.getDateTimeInstance().format(d.created)).append("\r\n");
		b.append(Resource.getString("Description")).append(":")
			.append(d.creator).append("\r\n");
		infoArea.setText(b.toString());

		// Fill the text tab list:
		textList.setListData(d.getAllItems().toArray());

		// If tree.getRowCount is 1, switch to pageView tab:
		tabs.setSelectedIndex(tree.getRowCount() == 1 ? 1 : 0);
	}

	/**
	 * Creates the panel for the given books and viewer.
	 */
	public BookPanel(ArrayList openedBooks, JpdViewer viewer) {
	//Initialize operation controls:
		setLayout(new BorderLayout());
		setMinimumSize(new Dimension(0, 0));
		this.viewer = viewer;

		// Tabs are added in the fixed order Bookmark, Page, Text, Info. showBook selects by index:
		// tab 1 (Page) when the fully expanded tree has only its root row, else tab 0. Reordering
		// the tabs changes what it shows.
		tabs = new JTabbedPane();
		tree = new JTree();
		tree.addTreeSelectionListener(new EventHandler(this, EventHandler.SELECTION));
		tree.addMouseListener(new EventHandler(this, EventHandler.TREE_CLICK));

		JPanel innerPanel = new JPanel(new BorderLayout());
		innerPanel.add(new JScrollPane(tree), BorderLayout.CENTER);
		JToolBar toolBar = new JToolBar(Resource.getString("Search"));
		toolBar.setLayout(new BorderLayout());
		toolBar.setRollover(true);
		treeSearchField = new JTextField();
		// The number given to each EventHandler picks its reaction. The search field and its
		// button share one code, so Enter and a click do the same.
		treeSearchField.addActionListener(new EventHandler(this, EventHandler.TREE_SEARCH));
		JButton searchBtn = new JButton(Resource.getIcon("query"));
		searchBtn.addActionListener(new EventHandler(this, EventHandler.TREE_SEARCH));
		toolBar.add(treeSearchField, BorderLayout.CENTER);
		toolBar.add(searchBtn, BorderLayout.EAST);
		innerPanel.add(toolBar, BorderLayout.NORTH);
		tabs.addTab(Resource.getString("Bookmark"), innerPanel);

		pageView = new PageCanvas(null);
		pageView.fitMode = PageCanvas.FIT_BASE_WIDTH;
		pageView.showPageNumbers = true;
		pageView.addMouseListener(new EventHandler(this, EventHandler.PAGE_CLICK));
		tabs.addTab(Resource.getString("Page"), pageView.scrollPane);

		textList = new JList();
		innerPanel = new JPanel(new BorderLayout());
		toolBar = new JToolBar(Resource.getString("Search"));
		toolBar.setLayout(new BorderLayout());
		toolBar.setRollover(true);
		textSearchField = new JTextField();
		textSearchField.addActionListener(new EventHandler(this, EventHandler.TEXT_SEARCH));
		searchBtn = new JButton(Resource.getIcon("query"));
		searchBtn.addActionListener(new EventHandler(this, EventHandler.TEXT_SEARCH));
		toolBar.add(textSearchField, BorderLayout.CENTER);
		toolBar.add(searchBtn, BorderLayout.EAST);
		innerPanel.add(toolBar, BorderLayout.NORTH);
		innerPanel.add(new JScrollPane(textList), BorderLayout.CENTER);
		textList.addListSelectionListener(new EventHandler(this, EventHandler.SELECTION));
		tabs.addTab(Resource.getString("Text"), innerPanel);

		infoArea = new JTextArea();
		infoArea.setEditable(false);
		infoArea.setLineWrap(true);
		tabs.addTab(Resource.getString("Info"), new JScrollPane(infoArea));
		add(tabs, BorderLayout.CENTER);

		bookCombo = new JComboBox();
		for (int i = 0; i < openedBooks.size(); i++) {
			bookCombo.addItem(openedBooks.get(i));
		}
		// The combo appears only when more than one book is open. Its listener is attached after
		// filling, because adding the first item selects it and would otherwise fire an open.
		if (bookCombo.getItemCount() > 1) {
			add(bookCombo, BorderLayout.NORTH);
			bookCombo.addActionListener(new EventHandler(this, EventHandler.BOOK_COMBO));
		}
	}

	/**
	 * Opens the book selected in the combo box.
	 */
	public void openSelectedBook() {
		viewer.setDocument((ReportDocument) bookCombo.getSelectedItem());
	}

	/**
	 * Searches the text list for the text of the text search field.
	 */
	public void searchText() {
		// Matching is a case-insensitive substring test on the trimmed field text. Blank text does
		// nothing and shows no message.
		String lastSearch = textSearchField.getText().trim().toLowerCase();
		ListModel model = textList.getModel();
		if (lastSearch.length() > 0) {
			int start = 0;
			boolean searched = false;
			// Starting after the current selection makes a repeated search step to the next match.
			if (textList.getSelectedIndex() >= 0) {
				start = textList.getSelectedIndex() + 1;
			}
			// With no selection, the first pass already covers the whole list, so no wrap is
			// needed.
			searched = start == 0;
			boolean foundResult = false;
			int foundIndex = start;
			// search down from the item after the selection:
			for (int i = start; i < model.getSize(); i++) {
				// Entries come from getAllItems in showBook; each must be an OutlineItem or this
				// cast throws.
				OutlineItem item = (OutlineItem) model.getElementAt(i);
				if (item.title.toLowerCase().indexOf(lastSearch) >= 0) {
					textList.setSelectedIndex(i);
					foundIndex = i;
					foundResult = true;
					break;
				}
			}
			// wrap around from the first item:
			if ((!foundResult) && (!searched)) {
				// The selection is unchanged here and the range includes it, so a sole match that
				// is already selected is found again.
				for (int i = 0; i <= textList.getSelectedIndex(); i++) {
					OutlineItem item = (OutlineItem) model.getElementAt(i);
					if (item.title.toLowerCase().indexOf(lastSearch) >= 0) {
						textList.setSelectedIndex(i);
						foundIndex = i;
						foundResult = true;
						break;
					}
				}
			}
			if (!foundResult) {
				JOptionPane.showMessageDialog(this, Resource.getString("NotFound"));
			} else {
				textList.ensureIndexIsVisible(foundIndex);
			}
		}
	}

	/**
	 * Search title in current tree nodes.
	 */
	public void searchTree() {
		String lastSearch = treeSearchField.getText().trim().toLowerCase();
		if (lastSearch.length() > 0) {
			int start = 0;
			boolean searched = false;
			// getSelectionRows may be null when nothing is selected. Only its first row sets the
			// start.
			if ((tree.getSelectionRows() != null) && (tree.getSelectionRows().length > 0)) {
				start = tree.getSelectionRows()[0] + 1;
			}
			searched = (start == 0);
			boolean match = false;
			// search down from the row after the selection:
			for (int i = start; i < tree.getRowCount(); i++) {
				// Expanding each visited row turns its children into later rows, so collapsed
				// branches are searched too.
				tree.expandRow(i);
				TreePath path = tree.getPathForRow(i);
				if (((SlideTreeNode) path.getLastPathComponent()).getUserObject().toString()
						.toLowerCase().indexOf(lastSearch) >= 0) {
					match = true;
					tree.setSelectionRow(i);
					tree.scrollRowToVisible(i);
					break;
				}
			}
			// wrap around from the first row:
			if ((!match) && (!searched)) {
				for (int i = 0; i <= tree.getSelectionRows()[0]; i++) {
					tree.expandRow(i);
					TreePath path = tree.getPathForRow(i);
					if (((SlideTreeNode) path.getLastPathComponent()).getUserObject().toString()
							.toLowerCase().indexOf(lastSearch) >= 0) {
						match = true;
						tree.setSelectionRow(i);
						tree.scrollRowToVisible(i);
						break;
					}
				}
			}
			if (!match) {
				JOptionPane.showMessageDialog(this, Resource.getString("NotFound"));
			}
		}
	}

	/**
	 * Find and select the treeNode by tree path.
	 *
	 * @param objectPath An obtained path from tree nodes.
	 */
	public void selectTreePath(String[] objectPath) {
		// An empty path selects nothing. Rows are scanned top down, expanding as they go, and path
		// elements are matched in order by exact, case-sensitive title. The next element may match
		// any later row. If only a prefix matches, the row of its last matched element is
		// selected.
		if (objectPath.length > 0) {
			int pathIndex = 0;
			int match = -1;
			for (int i = 0; i < tree.getRowCount(); i++) {
				tree.expandRow(i);
				TreePath path = tree.getPathForRow(i);
				if (((SlideTreeNode) path.getLastPathComponent()).
						getUserObject().toString().equals(objectPath[pathIndex])) {
					match = i;
					if (pathIndex + 1 >= objectPath.length) {
							break;
					}
					pathIndex++;
				}
			}
			if (match >= 0) {
				tree.setSelectionRow(match);
				tree.scrollRowToVisible(match);
			}
		}
	}

	/**
	 * Navigates the viewer to a location.
	 *
	 * @param cell the page, x and y passed to the viewer.
	 */
	public void navigateTo(int[] cell) {
		// cell needs at least three elements, passed on in the order given.
		viewer.navTo(cell[0], cell[1], cell[2]);
	}

	/**
	 * Navigates to the location at a point of the page view.
	 *
	 * @param p the point clicked by mouse.
	 */
	public void selectPageAt(Point p) {
		int[] cell = pageView.pointToCell(p);
		this.navigateTo(cell);
	}

	/**
	 * Navigates to the location of the selected tree node.
	 */
	protected void onTreeSelected() {
		TreePath path = tree.getSelectionPath();
		// The path is null when the selection is cleared.
		if (path != null) {
			Object selection = ((SlideTreeNode) path.getLastPathComponent()).getUserObject();
			if (selection instanceof ChapterNode) {
				Marker marker = ((ChapterNode) selection).marker;
				this.navigateTo(new int[] {marker.page, marker.x, marker.y});
			} else {
				// Any node that is not a ChapterNode navigates to {0, 0, 0}.
				this.navigateTo(new int[3]);
			}
		}
	}

	/**
	 * Callback to navigate to point on selected list item.
	 */
	public void onTextSelected() {
		OutlineItem item = (OutlineItem) textList.getSelectedValue();
		if (item != null) {
			this.navigateTo(new int[] { item.page, item.x, item.y });
		}
	}
}
