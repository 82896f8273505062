/*
 * Builds one collapsible filter row for the list view's filter pane. The row has an icon, a
 * clickable title link and a remove icon on top, and an editor area below that subclasses fill
 * through setHiddenContent. Clicking the icon or the title toggles the editor area, resizes the
 * container's middle composite and asks the artifacts page to refresh its filter sections. The
 * filter button calls finishFilter, which runs the subclass's filter(); on success it collapses
 * the editor, shows the remove icon and, by default, reloads the artifacts list. removeFilter
 * reverses this and restores the original title.
 */
package com.ibm.rdm.ui.explorer.dashboard.common;

import com.ibm.rdm.ui.explorer.ExplorerMessages;
import com.ibm.rdm.ui.explorer.icons.Icons;
import com.ibm.rdm.ui.explorer.model.DashboardFilter;
import com.ibm.rdm.ui.explorer.model.SavedFilter;

import java.text.MessageFormat;
import java.util.List;
import java.util.StringTokenizer;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Cursors;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.ui.IMemento;

/**
 * Abstract class for a filter item in the List View filter pane. This class provides the top-level view framework as well
 * as some common filter functionality. Specifics are subclassed.
 */
public abstract class FilterByAttribute extends Composite {	
	
	protected AbstractArtifactsPage artifacts;

	protected Button filterButton;

	protected Link filterStringLabel;
	
	protected Composite visibleContent;

	protected Composite hiddenContent;

	protected Label removeFilter;

	protected Label validateLabel;

	protected ResourceManager localResourceManager;

	protected final static int LIST_MAX_VISIBLE = 18;
	
	protected final static int LIST_ROW_HEIGHT = 13;

	protected final static int LIST_WIDTH = 170;

	/**
	 * Horizontal gap between the three header columns; getMaxWidthForContent subtracts it twice,
	 * once for each gap.
	 */
	private static final int GRID_LAYOUT_SPACING = 8;
	
	protected CustomSectionContainer container;

	protected Image calendarImage;

	private Label filterImageLabel;

	private Image filterImage;

	protected Image removeFilterImage;

	protected Image removeFilterHoverImage;

	private String filterString;

	/**
	 * -1 marks the width as not yet computed; the first call caches it, so later resizes of the
	 * container do not move the wrap point.
	 */
	private int maxWidthForContent = -1;
	
	private static final String NL = "\n";

	/**
	 * The constructor for this class.
	 * @param csc
	 * @param filterImage
	 * @param filterName
	 * @param artifactsContainer
	 */
	public FilterByAttribute(final CustomSectionContainer csc, Image filterImage, String filterName, AbstractArtifactsPage artifactsContainer) {
		super(csc.content, SWT.FILL);
		this.filterImage = filterImage;
		container = csc;
		setBackground(ColorConstants.white);
		localResourceManager = new LocalResourceManager(JFaceResources.getResources());
		// Must run before the widgets below are built, because the remove label reads
		// removeFilterImage when it is created; the manager owns these images until dispose.
		loadResources();
		
		// The three header columns hold the icon, the title link and the remove icon; each content
		// composite spans all three columns on its own row.
		GridLayout grid = new GridLayout(3, false);
		grid.horizontalSpacing = GRID_LAYOUT_SPACING;
		grid.marginHeight = 0;
		grid.marginWidth = 0;
		grid.verticalSpacing = 0;
		setLayout(grid);
		GridData gData = new GridData(SWT.FILL, SWT.FILL, true, true);
		setLayoutData(gData);
		
		
		// Kept as the plain title that removeFilter restores after updateFilterStringLabel has
		// replaced the text.
		filterString = filterName;
		
		artifacts = artifactsContainer;
		
		filterImageLabel = new Label(this, SWT.LEFT | SWT.NO_FOCUS);
		filterImageLabel.setImage(filterImage);
		filterImageLabel.setBackground(ColorConstants.white);
		filterImageLabel.setCursor(Cursors.HAND);
		gData = new GridData(SWT.LEFT, SWT.CENTER, false, true);
		filterImageLabel.setLayoutData(gData);
		// Clicking the icon acts like clicking the title, and hovering the icon underlines the
		// title through hoverLink.
		filterImageLabel.addMouseListener(new MouseAdapter() {
			public void mouseUp(MouseEvent e) {
				clickLink();
			}
		});
		filterImageLabel.addMouseTrackListener(new MouseTrackAdapter() {
			public void mouseEnter(MouseEvent e) {
				hoverLink(true);
			}
			public void mouseExit(MouseEvent e) {
				hoverLink(false);
			}
		});
		
		filterStringLabel = new Link(this, SWT.LEFT | SWT.NO_FOCUS);
		filterStringLabel.setText(filterString);
		filterStringLabel.setBackground(ColorConstants.white);
		filterStringLabel.setForeground(AbstractArtifactsPage.FOLDER_TREE_FOREGROUND);
		gData = new GridData(SWT.FILL, SWT.CENTER, true, true);
	    filterStringLabel.setLayoutData(gData);
		filterStringLabel.addMouseListener(new MouseAdapter() {
		    public void mouseUp(MouseEvent e)
		    {
		        clickLink();
		    }
		});
		filterStringLabel.addMouseTrackListener(new ReqComposerLinkHoverListener(filterStringLabel));
		
		removeFilter = new Label(this, SWT.RIGHT);
		removeFilter.setBackground(ColorConstants.white);
		removeFilter.setImage(removeFilterImage);
		gData = new GridData(SWT.RIGHT, SWT.CENTER, false, true);
		removeFilter.setLayoutData(gData);
		removeFilter.addMouseTrackListener(new MouseTrackListener() {
			public void mouseEnter(MouseEvent e) {
				removeFilter.setImage(removeFilterHoverImage);
			}
			public void mouseExit(MouseEvent e) {
				removeFilter.setImage(removeFilterImage);
			}
			public void mouseHover(MouseEvent e) {}
		});
		removeFilter.addMouseListener(new MouseAdapter() {
            public void mouseUp(MouseEvent e)
            {
            	removeFilter();
            }
        });
        removeFilter.setVisible(false);
        
        visibleContent = new Composite(this, SWT.FILL);
        visibleContent.setBackground(ColorConstants.white);
        grid = new GridLayout(1, true);
        grid.horizontalSpacing = 5;
        grid.marginHeight = 5;
        grid.marginWidth = 7;
        grid.marginRight = 2;
        visibleContent.setLayout(grid);
        gData = new GridData(SWT.FILL, SWT.TOP, true, false);
        // exclude keeps the composite out of the layout so it takes no space; visibleContent
        // starts both excluded and hidden.
        gData.exclude = true;
        gData.horizontalSpan = 3;
        visibleContent.setLayoutData(gData);
        visibleContent.setVisible(false);
        
        hiddenContent = new Composite(this, SWT.FILL);
        hiddenContent.setBackground(ColorConstants.white);
        grid = new GridLayout(1, true);
        grid.horizontalSpacing = 5;
        grid.marginHeight = 5;
        grid.marginWidth = 2;
        grid.verticalSpacing = 5;
        hiddenContent.setLayout(grid);
        gData = new GridData(SWT.FILL, SWT.TOP, true, false);
        // Starts excluded; clickLink and finishFilter change this flag together with visibility,
        // so the area either shows and takes space or does neither.
        gData.exclude = true;
        gData.horizontalSpan = 3;
        hiddenContent.setLayoutData(gData);
        // The subclass adds its controls first, so in this one-column layout they sit above the
        // validation label and filter button created next.
        setHiddenContent();

        // Red, initially empty message label inside the editor area, so it is seen only while that
        // area is open.
        validateLabel = new Label(hiddenContent, SWT.NONE);
        validateLabel.setBackground(ColorConstants.white);
        validateLabel.setForeground(ColorConstants.red);
        validateLabel.setText("");
        gData = new GridData(SWT.LEFT, SWT.FILL, true, true);
        validateLabel.setLayoutData(gData);
        
		filterButton = new Button(hiddenContent, SWT.NONE);
        filterButton.setBackground(ColorConstants.white);
        filterButton.setText(ExplorerMessages.ProjectEditor_26);
        filterButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e)
            {
                finishFilter();
            }
        });
        gData = new GridData(SWT.LEFT, SWT.FILL, true, true);
        filterButton.setLayoutData(gData);

        hiddenContent.setVisible(false);
	}

	private String labelString;

	/**
	 * On enter, saves the current text and wraps it in an <a> tag so the Link draws it as a
	 * hyperlink; on exit, puts the saved text back.
	 */
	private void hoverLink(boolean mouseEnter) {
		if (mouseEnter) {
			labelString = filterStringLabel.getText();
			filterStringLabel.setText("<a>" + labelString + "</a>"); //$NON-NLS-1$
		} else {
			filterStringLabel.setText(labelString);
		}
	}

	/**
	 * Opens or closes the editor area, then recomputes the middle composite's height hint before
	 * asking the page to refresh its filter sections and letting the subclass place focus.
	 */
	private void clickLink() {
        ((GridData) hiddenContent.getLayoutData()).exclude = !((GridData) hiddenContent.getLayoutData()).exclude;
        hiddenContent.setVisible(!hiddenContent.isVisible());
        resetMiddleCompositeHeight();
        artifacts.refreshFilterSections();
        setContentFocus();
	}

	/**
	 * Sets the height hint to the composite's own preferred height, so showing or hiding an editor
	 * area grows or shrinks it on the next layout.
	 */
	protected void resetMiddleCompositeHeight() {
		((GridData) container.middleComposite.getLayoutData()).heightHint = container.middleComposite.computeSize(
        		SWT.DEFAULT,
        		SWT.DEFAULT).y;
	}

	protected void finishFilter() {
		finishFilter(true); // refresh by default
	}
	
	/**
	 * When filter() returns false nothing changes and the editor stays open. On success the area
	 * is collapsed, the remove icon is shown and the height is recomputed; the saved-filter
	 * selection is cleared and the list reloaded only when refreshArtifacts is true.
	 */
	protected void finishFilter(boolean refreshArtifacts) {
	    if(filter()) {
	    	((GridData) hiddenContent.getLayoutData()).exclude = true;
	    	hiddenContent.setVisible(false);
	    	removeFilter.setVisible(true);
	    	resetMiddleCompositeHeight();
	    	if (refreshArtifacts) {
		    	artifacts.resetSavedFiltersSelection();
		    	artifacts.reloadArtifactsList();
	    	}
	    }
	}

    private void loadResources() {
		// load icons
		removeFilterImage = localResourceManager.createImage(Icons.REMOVE);
		removeFilterHoverImage = localResourceManager.createImage(Icons.REMOVE_HOVER);
		calendarImage = localResourceManager.createImage(Icons.CALENDAR);
	}

	/*
	 * Hooks to clear the filter
	 */
	public void removeFilter() {
		removeFilter(true);
	}
	/**
	 * The subclass clears its criteria first. Then the remove icon is hidden and the title reverts
	 * to the constructor's name, undoing updateFilterStringLabel. The list reloads only when
	 * refresh is true.
	 */
	public void removeFilter(boolean refresh) {
		resetFilter();
		removeFilter.setVisible(false);
		filterStringLabel.setText(filterString);
		if (refresh) {
			artifacts.reloadArtifactsList();
		}
	}
	
	/*
	 * @param criteria - The current filter criteria; the method will add the filter to this object 
	 * @return boolean - True if the filter was successfully added
	 */
	abstract boolean applyFilter(ArtifactsPageFilterCriteria criteria);
	
	/*
	 * Attemps to filter, displays errors if they occur
	 * @return boolean - True if the filter was successfully added
	 */
	abstract boolean filter();

	/*
	 * Clears the filter without refreshing the artifacts list
	 * Use removeFilter() to clear the filter and refresh the list
	 */
	abstract void resetFilter();
	
	abstract void setContentFocus();
	
	abstract void setHiddenContent();

	abstract void saveState(IMemento memento);
	
	abstract void saveState(SavedFilter savedFilter);
	
	abstract void restoreState(IMemento memento);
    
    /*
     * Applies a filter without requiring user interaction
     */
    public abstract void restoreState(SavedFilter savedFilter);
    
    public abstract List<DashboardFilter> getDashboardFilters();
    
    public abstract void clearFilter(DashboardFilter filter);
	
	/**
	 * Widgets are disposed before the manager frees the images they display.
	 */
	public void dispose() {
		super.dispose();
		localResourceManager.dispose();
	}
	
	/**
	 * Joins the values with ", " (for "A" and "B" this gives "A, B") and formats them into the
	 * ProjectEditor_20 pattern. It then rebuilds the text token by token so each line fits
	 * getMaxWidthForContent. The GC uses the label's font so that measured widths match what the
	 * label draws.
	 */
	protected void updateFilterStringLabel(String... values) {
		StringBuffer sb = new StringBuffer();
		GC gc = new GC(getShell());		
		gc.setFont(filterStringLabel.getFont());
		int maxWidth = getMaxWidthForContent();
		for (int i = 0; i < values.length; i++) {
			sb.append(values[i]);
			if (i != values.length-1) {
				sb.append(", ");
			}
		}
		String fullString = MessageFormat.format(ExplorerMessages.ProjectEditor_20, sb.toString());
		
		sb = new StringBuffer();
		// Returning delimiters as tokens keeps every space, so appendWord can drop just the one
		// that falls at a wrap.
		StringTokenizer st = new StringTokenizer(fullString, " ", true);
		while (st.hasMoreElements()) {
			String nextToken = st.nextToken();
			appendWord(sb, nextToken, gc, maxWidth);
		}
		gc.dispose();
		filterStringLabel.setText(sb.toString());
	}

	private void appendWord(StringBuffer sb, String word, GC gc, int maxWidth) {
		// The first token is never wrapped, even when it is wider than maxWidth, and textExtent
		// treats the newline as a line break, so x is the widest line. Example: with maxWidth 100,
		// if "Tags: red, " measures 100, the space token triggers a wrap. The buffer gets a
		// newline and one space, and the space token itself is dropped.
		if (sb.length() != 0 && gc.textExtent(sb.toString() + word).x >= maxWidth) { // wrap onto a new line, indented by a space
			sb.append(NL);
			sb.append(" ");
			if (word.trim().length() == 0) {
				return;
			}
		}
		sb.append(word);
	}
	
	/**
	 * The available text width is the container width minus both images, both grid gaps and 10
	 * pixels, then minus 18 percent, truncated to int by the compound assignment. Example: 300 -
	 * 16 - 16 - 16 - 10 = 242, and 242 - 43.56 = 198.44, so the result is 198.
	 */
	private int getMaxWidthForContent() {
		if (maxWidthForContent == -1) {
			int width = container.getSize().x;
			width -= this.filterImage.getBounds().width;
			width -= removeFilterImage.getBounds().width;
			width -= GRID_LAYOUT_SPACING * 2;
			width -= 10; //Additional padding
			width -= width*0.18; //Compute 18% padding
			maxWidthForContent = width;
		}
		return maxWidthForContent;
	}
}
