/*
 * Groups version entries under one title column. Entries are collected with addEntry, then
 * allEntriesAdded sets the count on the title label and installs a placeholder in the upper half.
 * setActive switches between two states through refreshFigure: the inactive state shows the
 * placeholder, and the active state rebuilds the upper half as a horizontal ScrollingFigure
 * holding one VersionEntryFigure per entry, each with its own tooltip. Each half gets half the
 * viewer control's height, and the upper half widens for the entries only while active. Entry
 * figures call back here for the edit part, image helper and entry count.
 */
package com.ibm.rdm.ui.history.figures;

import com.ibm.rdm.ui.gef.utils.RRCSingleFigureTooltipFigure;
import com.ibm.rdm.ui.gef.utils.RRCTooltipHelper;
import com.ibm.rdm.ui.history.CenterLayout;
import com.ibm.rdm.ui.history.HistoryInput;
import com.ibm.rdm.ui.history.VersionColors;
import com.ibm.rdm.ui.history.VersionImageHelper;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.eclipse.draw2d.BorderLayout;
import org.eclipse.draw2d.Cursors;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.FlowLayout;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.MouseMotionListener;
import org.eclipse.draw2d.StackLayout;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.EditPart;
import org.eclipse.swt.widgets.Control;

/**
 * Container figure for a group of elements (entries).
 * <br><br>
 * Contains a label figure that is always visible and ScrollingFigure that is visible only when active.
 */
public class VersionEntryGroupFigure extends Figure {

	private HistoryInput historyInput;
	private String title;
	/**
	 * Upper half, laid out as a stack; it holds either the placeholder or the scrolling entry
	 * strip.
	 */
	private Figure top;
	/**
	 * Lower half, which centers the title label.
	 */
	private Figure bottom;

	
	private EditPart editPart;
	private List<Object> entries;
	private boolean active;
	private ScrollingFigure scrollingFigure;

	/**
	 * Extra width the entry strip may take beyond the label width. It is set from outside through
	 * setEntriesWidth and stays 0 until then.
	 */
	private int entriesWidth;

	private VersionLabelFigure titleFigure;
	private VersionPlaceholderFigure placeholder;

	private VersionImageHelper imageHelper;

	/**
	 * State that refreshFigure last built for; comparing it with active decides between only
	 * resizing and rebuilding.
	 */
	private boolean wasActive;

	/**
	 * When set, paintFigure also draws the closing strokes on the right edge.
	 */
	private boolean isLastFigure;

	private Control control;

	public VersionEntryGroupFigure(HistoryInput historyInput, String title, EditPart editPart, VersionImageHelper imageHelper) {
		this.historyInput = historyInput;
		this.title = title;
		this.editPart = editPart;
		this.imageHelper = imageHelper;
		// The edit part must already be attached to a viewer that has a control.
		this.control = editPart.getViewer().getControl();
		entries = new Vector<Object>();
		active = false;
		scrollingFigure = null;
		entriesWidth = 0;
		wasActive = false;
		isLastFigure = false;
		setCursor(Cursors.HAND);
		initLayout();
	}
	
	protected void initLayout() {
		BorderLayout borderLayout = new BorderLayout();
		setLayoutManager(borderLayout);
		
		// the label
		titleFigure = new VersionLabelFigure(title);

		bottom = new Figure();
		bottom.setLayoutManager(new CenterLayout());
		bottom.add(titleFigure);
		
		// the content, filled with entries only when active
		top = new Figure();
		top.setLayoutManager(new StackLayout());
		add(top, BorderLayout.TOP);
		add(bottom, BorderLayout.BOTTOM);
	}

	public void addEntry(Object entry) {
		entries.add(entry);
	}

	// rebuilds the content if the active state changed, otherwise only updates the sizes
	public void refreshFigure() {
		if(active == wasActive) {
			// Clearing the fixed size first makes getPreferredSize report the layout's natural
			// size again. Width trace: natural 300, entriesWidth 120 and label 80 give min(300,
			// 200) = 200, then max(200, 80) = 200. The strip is therefore capped at entries plus
			// label and never narrower than the label, and a 400-pixel-high control gives each
			// half 200.
			top.setPreferredSize(null);
			int modifiedTopWidth = Math.min(top.getPreferredSize().width, entriesWidth + bottom.getPreferredSize().width);
			modifiedTopWidth = Math.max(modifiedTopWidth, bottom.getPreferredSize().width);
			int height = editPart.getViewer().getControl().getBounds().height;
			top.setPreferredSize(modifiedTopWidth, height / 2);
			bottom.setPreferredSize(bottom.getPreferredSize().width, height / 2);
		} else {
			wasActive = active;
			// The active state changed, so the upper half is cleared and rebuilt from scratch.
			top.removeAll();
			if(active) {
				placeholder = null;
				
				scrollingFigure = new ScrollingFigure();

				setBorder(new MarginBorder(0, 2, 0, 2));
	
				Figure scrollingContent = new Figure();
				// FlowLayout(true) lays entries out in a horizontal row, and a minor spacing of 0
				// makes them touch.
				FlowLayout flowLayout = new FlowLayout(true);
				flowLayout.setMinorSpacing(0);
				scrollingContent.setLayoutManager(flowLayout);

				int numEntry = 0;
				for (Object entry : entries) {
					VersionEntryFigure entryFigure = createEntryFigure(entry, numEntry);
					RRCTooltipHelper.IRRCToolTip toolTipFigure = new RRCSingleFigureTooltipFigure(
							historyInput.createTooltipFigure(entry, getEditPart().getViewer()
									.getResourceManager()));
					// Each entry gets its own tooltip helper, shown near the cursor's display
					// location on hover and hidden when the mouse exits.
					final RRCTooltipHelper toolTipHelper = new RRCTooltipHelper(control);
					entryFigure.addMouseMotionListener(new MouseMotionListener.Stub() {
						public void mouseExited(MouseEvent me) {
							toolTipHelper.popdown();
						}

						public void mouseHover(MouseEvent me) {
							toolTipHelper.displayToolTipNear(VersionEntryGroupFigure.this, toolTipFigure,
									VersionEntryGroupFigure.this.control.getDisplay().getCursorLocation().x,
									VersionEntryGroupFigure.this.control.getDisplay().getCursorLocation().y);
						}
					});
					// Entries that match the history input start out selected.
					if(historyInput.matches(entry)) {
						entryFigure.select();
					}
					scrollingContent.add(entryFigure);
					numEntry++;
				}
				
				scrollingFigure.getContentPane().add(scrollingContent);
				top.add(scrollingFigure);
				
				top.setPreferredSize(null);
				int modifiedTopWidth = Math.min(top.getPreferredSize().width, entriesWidth + bottom.getPreferredSize().width);
				modifiedTopWidth = Math.max(modifiedTopWidth, bottom.getPreferredSize().width);
				int height = editPart.getViewer().getControl().getBounds().height;
				top.setPreferredSize(modifiedTopWidth, height / 2);
				bottom.setPreferredSize(bottom.getPreferredSize().width, height / 2);
			} else {
				// Going inactive drops the border and the scrolling strip and puts a newly
				// initialized placeholder back in the upper half.
				setBorder(null);
				if (scrollingFigure != null)
					scrollingFigure.removeAll();
				scrollingFigure = null;
				setPlaceholder();
			}
		}
	}

	protected VersionEntryFigure createEntryFigure(Object entry, int numEntry) {
		return new VersionEntryFigure(entry, historyInput, this, numEntry, imageHelper);
	}

	public boolean hasChildren() {
		if(entries.size() > 0) {
			return true;
		} else
			return false;
	}

	public EditPart getEditPart() {
		return editPart;
	}
	
	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		// Returns early when nothing changes, so refreshFigure only runs on a real switch. Any
		// existing placeholder is removed before the rebuild.
		if(this.active == active)
			return;
		
		this.active = active;
		
		if(placeholder != null) {
			placeholder.removePlaceholder();
			placeholder = null;
		}
		
		// Arrow cursor while expanded, hand cursor while collapsed.
		setCursor(active?Cursors.ARROW:Cursors.HAND);
		
		refreshFigure();
	}

	public Dimension getLabelSize() {
		return titleFigure.getPreferredSize();
	}

	public void setEntriesWidth(int width) {
		entriesWidth = width;
	} 
	
	public boolean containsCurrentVersion() {
		Object entry;
		Iterator iter = entries.iterator();
		while(iter.hasNext()) {
			entry = iter.next();
			if(historyInput.matches(entry))
				return true;
		}
		return false;
	}

	protected void setPlaceholder() {
		placeholder = new VersionPlaceholderFigure(this, titleFigure);
		top.add(placeholder);
		placeholder.initialize();
		
		int height = editPart.getViewer().getControl().getBounds().height;
		// Both halves take the title's width, so an inactive group is only as wide as its label.
		top.setPreferredSize(titleFigure.getPreferredSize().width, height/2);
		bottom.setPreferredSize(titleFigure.getPreferredSize().width, height/2);
	}

	protected void setInitPlaceholder() {
		// Unlike setPlaceholder, this neither initializes nor sizes the placeholder;
		// allEntriesAdded initializes it after setting the entry count.
		placeholder = new VersionPlaceholderFigure(this, titleFigure);
		top.add(placeholder);
	}
	
	public void allEntriesAdded(){
		// Call after the last addEntry, because the label records the entry count at this moment.
		setInitPlaceholder();
		titleFigure.setNumVersions(entries.size());
		if(placeholder!=null)
			placeholder.initialize();
	}

	public VersionImageHelper getImageHelper() {
		return imageHelper;
	}
	
	public List<Object> getEntries() {
		return entries;
	}
	
	public Figure getTop() {
		return top;
	}
	
	public Figure getBottom() {
		return bottom;
	}

	protected void paintFigure(Graphics graphics) {
		super.paintFigure(graphics);

		graphics.setBackgroundColor(VersionColors.LIGHTSTROKE);
		Rectangle bounds = getBounds().getCopy();

		// Strokes are 1 pixel wide and height-1 tall: a light one at the left edge and a non-hover
		// one just inside it. For the last figure the same pair is mirrored on the right. With
		// bounds x=10 and width 50, the light strokes fall at x=10 and x=59 and the inner ones at
		// x=11 and x=58.
		Rectangle leftStroke = new Rectangle(bounds.getTopLeft(), new Dimension(1, bounds.height - 1));
		graphics.fillRectangle(leftStroke);
			
		Rectangle rightStroke = null;
		if(isLastFigure) {
			rightStroke = new Rectangle(leftStroke);
			rightStroke.translate(bounds.width-1, 0);
			graphics.fillRectangle(rightStroke);
		}
		graphics.setBackgroundColor(VersionColors.TIMESECTIONNONHOVER);
		leftStroke.translate(1, 0);
		graphics.fillRectangle(leftStroke);
		if(isLastFigure) {
			rightStroke.translate(-1, 0);
			graphics.fillRectangle(rightStroke);
		}
	}

	public void setLastFigure(boolean isLastFigure) {
		this.isLastFigure = isLastFigure;
	}
}
