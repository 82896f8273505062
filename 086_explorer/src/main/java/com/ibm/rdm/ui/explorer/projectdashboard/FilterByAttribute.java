/*
 * Draws one collapsible filter row: an icon, a link-style label and a remove icon in three
 * columns, with a panel beneath that spans all three and stays out of the layout until the icon or
 * label is clicked. Subclasses fill the panel through setHiddenContent and decide through filter()
 * whether a commit succeeds. finishFilter then collapses the panel, shows the remove icon and
 * refreshes the artifacts page, while removeFilter undoes this through resetFilter.
 * updateFilterStringLabel rewrites the label with the selected values, wrapping words to a width
 * computed once from the container.
 */
package com.ibm.rdm.ui.explorer.projectdashboard;

import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.utils.ExtendedResourceUtil;
import com.ibm.rdm.ui.explorer.ExplorerMessages;
import com.ibm.rdm.ui.explorer.icons.Icons;

import java.text.MessageFormat;
import java.util.StringTokenizer;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Cursors;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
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

public abstract class FilterByAttribute extends Composite {

    
    /**
     * Sizing for subclass lists: at most 18 visible rows of 13 pixels each, in a list 170 pixels
     * wide.
     */
    protected static final int LIST_MAX_VISIBLE = 18;
    protected static final int LIST_ROW_HEIGHT = 13;
    protected static final int LIST_WIDTH = 170;
	private static final String NL = "\n"; //$NON-NLS-1$
	/**
	 * Horizontal gap between the three columns; getMaxWidthForContent subtracts it twice.
	 */
	private static final int GRID_LAYOUT_SPACING = 8;
	
	protected Button filterButton;
	private Label filterImageLabel;
	protected Link filterStringLabel;
	protected Label removeFilter;
	protected Label validateLabel;
	private Image filterImage;
	private Image removeFilterImage;
	private Image removeFilterHoverImage;
	protected Composite hiddenContent;
	private String filterString;
	private CustomSectionContainer container;
	protected ArtifactsPage artifacts;
	protected Project project;
	/**
	 * Creates the two remove icons and is released in dispose.
	 */
	protected ResourceManager localResourceManager;
	/**
	 * Cached maximum width for the filter label text, -1 until computed
	 * by getMaxWidthForContent.
	 */
	private int maxWidthForContent = -1;

	public FilterByAttribute(CustomSectionContainer sectionContainer, Image filterImage, String filterName, Project proj, ArtifactsPage artifactsContainer) {
		// The row is a child of the section container's content composite.
		super(sectionContainer.content, SWT.FILL);
		this.filterImage = filterImage;
		container = sectionContainer;
		this.setBackground(ColorConstants.white);
		localResourceManager = new LocalResourceManager(JFaceResources.getResources());
		
		// The remove images must exist before the remove label below is created, because that
		// label shows one of them.
		loadResources();
		
		GridLayout grid = new GridLayout(3, false);
        grid.horizontalSpacing = GRID_LAYOUT_SPACING;
        grid.marginHeight = 0;
        grid.marginWidth = 0;
        grid.verticalSpacing = 0;
        this.setLayout(grid);
        
        GridData gData = new GridData(SWT.FILL, SWT.FILL, true, true);
        this.setLayoutData(gData);
		filterString = filterName;
		project = proj;
		artifacts = artifactsContainer;
		
		
		filterImageLabel = new Label(this, SWT.LEFT|SWT.NO_FOCUS);
		filterImageLabel.setImage(filterImage);
		filterImageLabel.setBackground(ColorConstants.white);
		filterImageLabel.setCursor(Cursors.HAND);
        gData = new GridData(SWT.LEFT, SWT.CENTER, false, true);
        filterImageLabel.setLayoutData(gData);
		filterImageLabel.addMouseListener(new MouseAdapter() {

			public void mouseUp(MouseEvent e) {
				clickLink();
			}
        });
        
        // Enter and exit add and strip link tags around the label text, which gives the hover
        // underline.
        filterImageLabel.addMouseTrackListener(new MouseTrackListener() {
			public void mouseEnter(MouseEvent e) {
				hoverLink(true);
			}

			public void mouseExit(MouseEvent e) {
				hoverLink(false);
			}

			public void mouseHover(MouseEvent e) {
			}
		}); 


		filterStringLabel = new Link(this, SWT.LEFT|SWT.NO_FOCUS);
		filterStringLabel.setText(filterString);
		filterStringLabel.setBackground(ColorConstants.white);
		filterStringLabel.setForeground(ArtifactsPage.FOLDER_TREE_FOREGROUND);
		filterStringLabel.setCursor(Cursors.HAND);
        gData = new GridData(SWT.FILL, SWT.CENTER, true, true);
        filterStringLabel.setLayoutData(gData);
		filterStringLabel.addMouseListener(new MouseAdapter() {

			public void mouseUp(MouseEvent e) {
				clickLink();
			}
        });
        
        filterStringLabel.addMouseTrackListener(new MouseTrackListener() {
			public void mouseEnter(MouseEvent e) {
				hoverLink(true);
			}

			public void mouseExit(MouseEvent e) {
				hoverLink(false);
			}

			public void mouseHover(MouseEvent e) {
			}
		}); 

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

			public void mouseHover(MouseEvent e) {
			}
		}); 
        removeFilter.addMouseListener(new MouseAdapter() {

			public void mouseUp(MouseEvent e) {
				removeFilter();
			}

        });
        
        // Hidden until finishFilter succeeds; FilterAttributeValue reads this visibility as its
        // active state.
        removeFilter.setVisible(false);
        
		hiddenContent = new Composite(this, SWT.FILL);
		hiddenContent.setBackground(ColorConstants.white);
        grid = new GridLayout(1, true);
        grid.horizontalSpacing = 5;
        grid.marginHeight = 5;
        grid.marginWidth = 2;
        grid.verticalSpacing = 5;
        hiddenContent.setLayout(grid);
        gData = new GridData(SWT.FILL, SWT.TOP, true, false);
        // exclude keeps the hidden panel from taking space; clickLink and finishFilter change it
        // together with visibility.
        gData.exclude = true;
        gData.horizontalSpan = 3;
        hiddenContent.setLayoutData(gData);
        
        // Runs before subclass field initializers, so a subclass field assigned here must have no
        // initializer or it is overwritten; subclass widgets end up above the validate label and
        // Filter button.
        setHiddenContent();
        
        validateLabel = new Label(hiddenContent, SWT.NONE);
        validateLabel.setBackground(ColorConstants.white);
        validateLabel.setForeground(ColorConstants.red);
        validateLabel.setText (""); //$NON-NLS-1$
        gData = new GridData(SWT.LEFT, SWT.FILL, true, true);
        validateLabel.setLayoutData(gData);
        
        filterButton = new Button(hiddenContent, SWT.NONE);
        filterButton.setBackground(ColorConstants.white);
        filterButton.setText(ExplorerMessages.ProjectEditor_26);
        filterButton.addSelectionListener(new SelectionAdapter() {

			public void widgetSelected(SelectionEvent e) {
				finishFilter();
			}
         });
        gData = new GridData(SWT.LEFT, SWT.FILL, true, true);
        filterButton.setLayoutData(gData);

		hiddenContent.setVisible(false);
		
	}

	/**
	 * Wraps the label text in link tags on mouse enter and strips them on exit; the strip expects
	 * the text to end with the tags added on enter.
	 */
	private void hoverLink(boolean mouseEnter) {
		if (mouseEnter) {
			filterStringLabel.setText("<a>" + filterStringLabel.getText() + "</a>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		}
		else {
			filterStringLabel.setText(filterStringLabel.getText().substring("<a>".length(),  //$NON-NLS-1$
					filterStringLabel.getText().length() - "</a>".length())); //$NON-NLS-1$
		}
	}
	
	/**
	 * Toggles the panel, with exclude and visibility flipped together so a shown panel takes space
	 * and a hidden one does not; the container height and filter sections are then refreshed, and
	 * focus moves to the subclass widget.
	 */
	private void clickLink() {
		((GridData)hiddenContent.getLayoutData()).exclude = !((GridData)hiddenContent.getLayoutData()).exclude;
	    hiddenContent.setVisible(!hiddenContent.isVisible()); 
	    resetMiddleCompositeHeight();
	    artifacts.refreshFilterSections();
	    setContentFocus();
	}

	/**
	 * Sets the middle composite's height hint to its current preferred height, so the section
	 * grows or shrinks with the panel.
	 */
	private void resetMiddleCompositeHeight() {
		((GridData)container.middleComposite.getLayoutData()).heightHint = container.middleComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT).y;
	}
	
	protected void finishFilter() {
		finishFilter(true);
	}
	
	/**
	 * Does nothing when filter() returns false, which leaves the panel open; refreshArtifacts is
	 * false when saved state is restored.
	 */
	protected void finishFilter(boolean refreshArtifacts) {
		if (filter()) {
			((GridData)hiddenContent.getLayoutData()).exclude = true;
			hiddenContent.setVisible(false);
			removeFilter.setVisible(true);
			resetMiddleCompositeHeight();
			if (refreshArtifacts) {
				artifacts.refreshArtifactsList();
			}
		}
	}
	
	private void loadResources() {
		removeFilterImage = localResourceManager.createImage(Icons.REMOVE);
		removeFilterHoverImage = localResourceManager.createImage(Icons.REMOVE_HOVER);
	}
	

	/**
	 * Reverses a commit: the subclass clears its selection, the label goes back to the original
	 * name, and both the filter sections and the artifacts list are refreshed.
	 */
	protected void removeFilter() {
		resetFilter();
		removeFilter.setVisible(false);
		filterStringLabel.setText(filterString);
		resetMiddleCompositeHeight();
		artifacts.refreshFilterSections();
		artifacts.refreshArtifactsList();
	}
		
	/**
	 * Subclass hooks: applyFilter adds the committed filter to a query and reports whether one is
	 * active, and filter() commits the panel's input or returns false to keep the panel open.
	 */
	abstract boolean applyFilter(ExtendedResourceUtil.ExtendedResourceQueryCriteria criteria);
	abstract boolean filter();
	abstract void resetFilter();
	abstract void setContentFocus();
	abstract void setHiddenContent();
	abstract void saveState(IMemento selectionMem);
	abstract void restoreState(IMemento selectionMem);
	

	/**
	 * @see org.eclipse.swt.widgets.Widget#dispose()
	 */
	public void dispose() {
		super.dispose();
		// Releases the images made by localResourceManager after the widget tree is disposed.
		localResourceManager.dispose();
	}

	/**
	 * Sets the filter label to the given values, wrapped to the available width.
	 * @param values
	 */
	protected void updateFilterStringLabel(String... values) {
		StringBuffer sb = new StringBuffer();
		// A GC on the shell measures text in the label's font and is disposed once wrapping ends.
		GC gc = new GC(getShell());
		gc.setFont(filterStringLabel.getFont());
		int maxWidth = getMaxWidthForContent();
        // Joins the values with ", ", so A, B and C give "A, B, C", which is then formatted into
        // the message pattern.
        for (int i = 0; i < values.length; i++) {
            sb.append(values[i]);
            
            //add ', ' unless it is the last element
            if (i != values.length - 1) {
                sb.append(", "); //$NON-NLS-1$
            }
       }
       String fullString = MessageFormat.format(ExplorerMessages.ProjectEditor_20, sb.toString());    //$NON-NLS-1$
       sb = new StringBuffer();
       // The tokenizer also returns the spaces as tokens, so appendWord can break a line at a
       // space and drop that space.
       StringTokenizer st = new StringTokenizer(fullString, " ", true); //$NON-NLS-1$
       while(st.hasMoreElements()) {
    	   String nextToken = st.nextToken();
    	   appendWord(sb, nextToken, gc, maxWidth);
       }
       gc.dispose();
       filterStringLabel.setText(sb.toString());
	}

	/**
	 * Measures the whole buffer plus the word; when that reaches maxWidth it starts a new line
	 * indented by one space, and a whitespace token is then dropped instead of appended. The first
	 * word is always appended, even when it is wider than maxWidth.
	 */
	private void appendWord(StringBuffer sb, String word, GC gc, int maxWidth) {
		if (sb.length() != 0) {
			if (gc.textExtent(sb.toString() + word).x >= maxWidth) {
				sb.append(NL);
				sb.append(" "); //$NON-NLS-1$
				if (word.trim().length() == 0) {
					//Remove leading white space.
					return;
				}
			}
		}
		sb.append(word);
	}

	private int getMaxWidthForContent() {
		// Computed on first use and cached, so later container resizes do not change the wrap
		// width.
		if (maxWidthForContent == -1) {
			int width = container.getSize().x;
			//FilterLabel
			width -= filterImage.getBounds().width;
			//Remove image 
			width -= removeFilterImage.getBounds().width;
			//GridLayout horizontal spacing
			width -= (GRID_LAYOUT_SPACING * 2);
			//Scroll bar width
			width -= 10;
			// For example, a 300-pixel container with two 16-pixel images gives 300 - 16 - 16 - 16
			// - 10 = 242; removing 18 percent, 43.56, leaves 198.44, which the compound assignment
			// truncates to 198.
			width -= width*.18;
			maxWidthForContent = width;
		}
		return maxWidthForContent;
	}
}
