/*
 * An abstract SWT panel that sits inside an ExpandableComposite, with a toolbar row above a
 * content area. Subclasses fill the toolbar, supply the collapsed header text and populate the
 * content. populateView runs when the section is expanding and when refresh is pressed. Call
 * createControl before initialize, because the refresh and filter toolbar items need the content
 * area that createControl builds. createFilterToolItem must run inside fillToolBar, before
 * createView, so that a filter panel is added to the content area. Images are created through a
 * local resource manager and freed when the composite is disposed.
 */
package com.ibm.rdm.ui.attribute;

import com.ibm.rdm.ui.RDMUIMessages;
import com.ibm.rdm.ui.RDMUIPlugin;
import com.ibm.rdm.ui.gef.editor.IGotoFragment;
import com.ibm.rdm.ui.gef.highlight.Highlight;
import com.ibm.rdm.ui.gef.highlight.HighlightEntry;

import java.net.URL;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.forms.events.ExpansionEvent;
import org.eclipse.ui.forms.events.IExpansionListener;
import org.eclipse.ui.forms.widgets.ExpandableComposite;

public abstract class AttributeGroupComposite extends Composite  {

	/**
	 * Background colour of the filter panel, shared by all instances.
	 */
	protected static final Color COLOR_FILTER_BG = new Color(null, 224,233, 246);

	private ToolBar sideBarToolBar;
	private ResourceManager imageManager;
	private ExpandableComposite expandable;
	private boolean isHighlightAll = false;
	private boolean filterActive = false;
	private Composite filterCriteriaComposite;
	private Composite filterComposite;
	private Composite contentComposite;
	private ToolItem filterToolItem;
	
	/**
	 * The image manager draws on JFace's shared resources, and dispose releases it.
	 */
	public AttributeGroupComposite(ExpandableComposite parent) {
		super(parent, SWT.NONE);
		expandable = parent;
		imageManager = new LocalResourceManager(JFaceResources.getResources());
		addDisposeListener(new DisposeListener() {
			
			public void widgetDisposed(DisposeEvent e) {
				AttributeGroupComposite.this.dispose();		
			}
		});
	}
	
	/**
	 * Must be called once the control is built. The listener only reacts to later changes, so a
	 * section that is already expanded is populated here directly.
	 */
	protected void initialize()
	{
		Color bg = Display.getCurrent().getSystemColor(SWT.COLOR_WHITE);
		setBackground(bg);
		
		expandable.addExpansionListener(new IExpansionListener() {
			
			// Runs before the change happens. A true state means the section is expanding, so the
			// content is filled before it shows. Collapsing puts the subclass's summary title in
			// the header.
			public void expansionStateChanging(ExpansionEvent e) {
				if (e.getState() == true)
				{
					AttributeGroupComposite.this.populateView();
				}
				else
				{
					expandable.setText(getCollapsedTitle());
				}
			}
			
			public void expansionStateChanged(ExpansionEvent e) {
			}
		});

		if( isExpanded() ) {
			populateView();
		}
	}
	
	protected boolean isExpanded()
	{
		return expandable.isExpanded(); 
	}
	
	protected boolean isHighlightAllActive()
	{
		return isHighlightAll;
	}

	protected ToolBar getToolBar() {
		return sideBarToolBar;
	}
	
	protected void highlightAll()
	{
		IGotoFragment gotoFragment = null;
		if(gotoFragment != null) {
			Set<HighlightEntry> commentEntries = new HashSet<HighlightEntry>();
			gotoFragment.highlightElements(Highlight.COMMENT, commentEntries);
		}			
	}

	protected void unhighlightAll()
	{
		IGotoFragment gotoFragment = null;
		if(gotoFragment != null) {
			Set<HighlightEntry> commentEntries = new HashSet<HighlightEntry>();
		}			
	}

	protected abstract String getCollapsedTitle();

	/**
	 * Order matters: fillToolBar may call createFilterToolItem, which sets filterActive.
	 * createView then reads filterActive to decide whether to build the filter panel.
	 */
	protected void createControl() {

		GridLayout layout = new GridLayout();
		setLayout(layout);

		GridData gridData = new GridData(SWT.FILL,
				SWT.FILL, true, true);
		setLayoutData(gridData);

		createToolBar();
		fillToolBar(sideBarToolBar);
		
		createView();

	}

	protected void createToolBar() {
		sideBarToolBar = new ToolBar(this, SWT.FLAT | SWT.HORIZONTAL);

		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
		sideBarToolBar.setLayoutData(gridData);
	}

	protected abstract void fillToolBar(ToolBar toolBar);

	protected abstract void populateView();
	
	protected Composite createView() {

		contentComposite = createContentComposite();
		if( filterActive ) {
			createFilterComposite(contentComposite);
		}
		
		return contentComposite;
	}

	protected Composite createContentComposite() {
		
		Composite content = new Composite(this, SWT.NONE);
		GridData gd = new GridData(SWT.FILL,
				SWT.FILL, true, true);
		content.setLayoutData(gd);
		GridLayout grid = new GridLayout();
		grid.marginHeight = 0;
		grid.marginWidth = 0;
		content.setLayout(grid);
		
		return content;
	}
	
	/**
	 * Looks up the path inside this plugin's bundle. If it is not found, the missing-image
	 * descriptor is used, so no null descriptor reaches createImage.
	 */
	private ImageDescriptor getImageDescriptor(String location) {

		ImageDescriptor imageDescriptor = null;
		URL url = FileLocator.find(RDMUIPlugin.getDefault()
				.getBundle(), new Path(location), null);

		if (url != null) {
			imageDescriptor = ImageDescriptor.createFromURL(url);
		} else {			
			imageDescriptor = ImageDescriptor.getMissingImageDescriptor();
		}

		return imageDescriptor;
	}
	
	/**
	 * Images made here belong to the resource manager and are freed in dispose, so callers must
	 * not dispose them.
	 */
	protected Image createImage(ImageDescriptor elementImageDescriptor)
	{
		return imageManager.createImage(elementImageDescriptor);
	}
	
	protected void setTitle(String text) {
		expandable.setText(text);
	}
	
	public void dispose() {
		imageManager.dispose();
		super.dispose();
	}

	/**
	 * With a null descriptor, the bundled filter icon is used; with a null tooltip, the default
	 * text. The check item shows or hides the filter panel. It also sets filterActive, so call
	 * this before createView.
	 */
	protected void createFilterToolItem(ToolBar toolBar,
			ImageDescriptor imageDescriptor, String toolTip) {
		Image toolImage = null;
		
		if (imageDescriptor == null) {
			ImageDescriptor desc = getImageDescriptor("icons/full/etool16/filter.gif"); //$NON-NLS-1$
			toolImage = createImage(desc);
		} else {		
			toolImage = createImage(imageDescriptor);
		}
			
		
		filterToolItem = new ToolItem(toolBar, SWT.CHECK);
		filterToolItem.setImage(toolImage);
		if (toolTip != null) {
			filterToolItem.setToolTipText(toolTip);
		} else {
			filterToolItem
					.setToolTipText(RDMUIMessages.AttributeGroupComposite_filter);
		}
		filterToolItem.addListener(SWT.Selection, new Listener() {

			public void handleEvent(Event event) {
				if( filterToolItem.getSelection()) 
					showFilterComposite();
				else 
					hideFilterComposite();
			}
		});
		
		filterActive = true;
	}
	
	/**
	 * True only while the criteria panel is shown, not merely when a filter item exists.
	 */
	protected boolean isFilteringActive() {
		if( filterCriteriaComposite != null )
			return true;
		
		return false;
	}

	/**
	 * filterComposite must already exist. SWT.DEFAULT lets the grid compute the panel's natural
	 * height, then pack and the parent's layout resize it to show.
	 */
	protected void showFilterComposite() {
		filterToolItem.setSelection(true);
		GridData gd = (GridData)filterComposite.getLayoutData();
		gd.heightHint = SWT.DEFAULT;

		filterCriteriaComposite = createFilterCriteriaComposite(filterComposite);
		
		pack();
		getParent().layout();
	}
	
	/**
	 * Must follow showFilterComposite, because it disposes the criteria panel that call created. A
	 * height hint of 0 collapses the panel again.
	 */
	protected void hideFilterComposite() {
		filterToolItem.setSelection(false);
		GridData gd = (GridData)filterComposite.getLayoutData();
		gd.heightHint = 0;
		filterCriteriaComposite.dispose();
		filterCriteriaComposite = null; 
		pack();
		getParent().layout();
	}
	
	/**
	 * The panel starts with a height hint of 0, so it takes no space until it is shown.
	 */
	protected Composite createFilterComposite(Composite parent) {
		filterComposite = new Composite(parent, SWT.NONE);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, false);
		gd.heightHint = 0;
		filterComposite.setLayoutData(gd);
		GridLayout grid = new GridLayout();
		grid.marginHeight = 0;
		grid.marginWidth = 0;
		filterComposite.setLayout(grid);
		filterComposite.setBackground(COLOR_FILTER_BG);
		return filterComposite;
	}

	/**
	 * Hook for subclasses: the composite returned here is stored and later disposed by
	 * hideFilterComposite.
	 */
	protected Composite createFilterCriteriaComposite(Composite parent) {
		return null;
	}

	/**
	 * Unlike the filter and refresh items, this one has no default icon, so imageDescriptor must
	 * not be null. The toggle sets isHighlightAll to match the item's checked state.
	 */
	protected void createHighlightToolItem(ToolBar toolBar,
			ImageDescriptor imageDescriptor, String toolTip) {

		Image toolImage = createImage(imageDescriptor);

		final ToolItem toolItem = new ToolItem(toolBar, SWT.CHECK);
		toolItem.setImage(toolImage);
		if (toolTip != null) {
			toolItem.setToolTipText(toolTip);
		} else {
			toolItem
					.setToolTipText(RDMUIMessages.AttributeGroupComposite_highlight);
		}
		toolItem.addSelectionListener(new SelectionAdapter() {

			public void widgetSelected(SelectionEvent e) {
				if (toolItem.getSelection() == true) {
					highlightAll();
					isHighlightAll = true;
				} else {
					unhighlightAll();
					isHighlightAll = false;
				}
			}
		});
	}
	
	/**
	 * A push item; with a null descriptor it uses the bundled refresh icon, and each press refills
	 * the view through populateView.
	 */
	protected void createRefreshToolItem(ToolBar toolBar, ImageDescriptor imageDescriptor, String toolTip)  {
		Image toolImage = null;
		
		if (imageDescriptor == null) {
			ImageDescriptor desc = getImageDescriptor("icons/full/etool16/refresh.gif"); //$NON-NLS-1$
			toolImage = createImage(desc);
		} else {		
			toolImage = createImage(imageDescriptor);
		}
		
		ToolItem toolItem = new ToolItem(toolBar, SWT.PUSH);
		toolItem.setImage(toolImage);
		if (toolTip != null) {
			toolItem.setToolTipText(toolTip);
		} else {
			toolItem.setToolTipText(RDMUIMessages.AttributeGroupComposite_refresh);
		}
		toolItem.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				populateView();
			}
		});					
	}

}
