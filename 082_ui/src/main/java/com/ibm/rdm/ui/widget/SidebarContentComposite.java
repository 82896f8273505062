/*
 * Base SWT panel for one sidebar section: the constructor calls create(), which finds the editor
 * part through the section, picks a fetch-properties helper, and builds a toolbar row above a
 * content area. The content area holds a filter strip with zero height, followed by the subclass
 * contents. The resource URI, URL, Entry and content type id are resolved lazily from the editor
 * input and cached in fields for later calls. The toolbar helpers create filter, highlight and
 * refresh items whose listeners show or hide the filter strip, call the highlight hooks, or
 * repopulate. populateView runs from initialize when the section is visible, from refresh, and
 * from visibilityChanged. Images go through a local resource manager that is released when the
 * widget is disposed.
 */
package com.ibm.rdm.ui.widget;

import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.platform.ui.sidebar.SidebarSection;
import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.User;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.query.model.FetchProperties;
import com.ibm.rdm.repository.client.utils.DefaultFetchPropertiesHelper;
import com.ibm.rdm.repository.client.utils.IFetchPropertiesHelper;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;
import com.ibm.rdm.repository.client.utils.ProjectUtil;
import com.ibm.rdm.repository.client.utils.RepositoryList;
import com.ibm.rdm.ui.RDMUIMessages;
import com.ibm.rdm.ui.RDMUIPlugin;
import com.ibm.rdm.ui.utils.DocumentUtil;
import com.ibm.rdm.ui.utils.EditorUtil;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.content.IContentType;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.emf.common.ui.URIEditorInput;
import org.eclipse.emf.common.util.URI;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;

public abstract class SidebarContentComposite extends Composite {
	
	/**
	 * These colors are created once, on the default display, when the class loads, and are shared
	 * by every instance and subclass.
	 */
	public static final Color COLOR_TOOLBAR_BG = new Color(Display.getDefault(), 246,246,246); // toolbar background color
	public static final Color COLOR_TOOLBAR_BOTTOM_LINE = new Color(Display.getDefault(), 224,224,224); // toolbar bottom line color
	public static final Color COLOR_TOOLBAR_SEPARATOR = new Color(Display.getDefault(), 224,224,224); // toolbar separator line color
	public static final Color COLOR_LIGHT_TEXT = new Color(Display.getDefault(), 153,153,153);
	public static final Color COLOR_ERROR_TEXT = new Color(Display.getDefault(), 210, 10, 38);
	public static final Color COLOR_FILTER_BG = COLOR_TOOLBAR_BG;
	protected ToolBar sideBarToolBar;
	/**
	 * Every image made through createImage is owned by this manager and is freed together with it
	 * in handleDispose.
	 */
	private ResourceManager imageManager = new LocalResourceManager(JFaceResources.getResources());
	private SidebarSection section;
	private boolean isHighlightAll = false;
	protected boolean isFilteringActive = false;
	/**
	 * Remembers whether the section was expanded at the last visibility change, so that
	 * visibilityChanged can skip repopulating a section that was only hidden.
	 */
	protected boolean isSectionExpanded = false;
	
	protected Composite filterComposite;
	protected Composite filterCriteriaComposite;
	protected IEditorPart part;
	private Composite contentComposite;
	protected ToolItem filterToolItem; 
	private ToolItem highlightToolItem;
	/**
	 * Null means the content type has not been looked up yet; once set, isRichTextSidebar reuses
	 * it for all later calls.
	 */
	private String contentTypeId = null;
	private URI resourceURI;
	private URL resourceURL;
	private Entry resource;
	private IFetchPropertiesHelper fetchPropertiesHelper;
	
	public static String getArtifactLocationId() {
		return new String();
	}

	/**
	 * create() runs inside this constructor, so subclass overrides of fillToolBar and
	 * createContents run before the subclass's own field initializers.
	 */
	public SidebarContentComposite(Composite parent, SidebarSection section) {
		super(parent, SWT.NONE);
		this.section = section;
		// Disposal is routed through handleDispose so that subclasses can hook in; an override
		// must call super or the images will stay allocated.
		addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				handleDispose();
			}
		});
		setBackground(ColorConstants.white);

		create();
	}	
	
	/**
	 * Hidden sections are not populated here; visibilityChanged populates them when they are first
	 * shown.
	 */
	protected void initialize() {
		Color bg = Display.getCurrent().getSystemColor(SWT.COLOR_WHITE);
		setBackground(bg);
		
		if (isSectionVisible())
			populateView();
	}
	
	protected boolean isSectionVisible() {
		return section.isVisible();
	}
	
	public boolean isHighlightAllActive(){
		return isHighlightAll;
	}
	
	/**
	 * This needs createHighlightToolItem to have run first. A programmatic setSelection fires no
	 * SWT selection event, so highlightAll and unhighlightAll are not called; only the check state
	 * and the flag change.
	 */
	public void setHighlightAllActive(boolean active){
		highlightToolItem.setSelection(active);
		isHighlightAll = active;
	}
	
	/**
	 * This needs createHighlightToolItem to have run, because highlightToolItem is null until
	 * then.
	 */
	public void addHighlightSelectionListener(SelectionListener listener){
		highlightToolItem.addSelectionListener(listener);
	}
	
	protected ToolBar getToolBar() {
		return sideBarToolBar;
	}

	/**
	 * The repository is looked up from the resource URL and the project by the name derived from
	 * that URL. Unlike clearUsers, this method has no fallback to the default repository and no
	 * null check.
	 */
	protected List<User> getUsers() {
		Repository repository = RepositoryList.getInstance().findRepositoryForResource(
				getResourceURL());
		String projectName = ProjectUtil.getInstance().getProjectName(getResourceURL());
		Project project = repository.getProject(projectName);
		return Arrays.asList(project.getUsers());
	}
	
	/**
	 * This method removes nothing itself: it refreshes the resource's project. When no repository
	 * matches the URL it uses the default repository, and when there is no resource it does
	 * nothing.
	 */
	protected void clearUsers() {
		Repository repo = RepositoryList.getInstance().findRepositoryForResource(
				getResourceURL());
		if(repo == null)
		{
			repo = RepositoryList.getInstance().getDefaultRepository();
		}
		
		Entry res = getResource();
		Project project = res == null ? null : repo.getProject(res.getProjectName());
		if(project != null)
		{
			project.refresh();
		}
	}
	
	/**
	 * The fetch happens at most once and accepts stale cached data. If the URI is null or no
	 * repository matches, the field stays null and the next call tries again.
	 */
	protected Entry getResource() {
		if (resource == null && getResourceURI() != null)
		{
			String resourceUri = getResourceURI().toString();
			Repository repository = RepositoryList.getInstance().findRepositoryForResource(resourceUri);
			if (repository != null)
				resource = fetchPropertiesHelper.fetch(repository.getJFSRepository(), resourceUri, FetchProperties.CachingPolicy.TOLERATE_STALENESS);
		}
		
		return resource;
	}
	
	/**
	 * Returns the client API project from the entry's own repository, or null when there is no
	 * resource or the entry has no project name.
	 */
	protected com.ibm.rdm.client.api.Project getProject(){
		Entry res = getResource();
		if ( res == null )
			return null;
		String projectName = res.getProjectName();
		if ( projectName == null )
			return null;
		return res.getRepository().getProject(projectName);
	}

	protected boolean isWriteEnabled() {
		URI uri = getResourceURI();
		return EditorUtil.calculateEditable(uri);		
	}

	/**
	 * The URL is built from the URI's string form. A malformed URI is logged and null is returned;
	 * the field stays unset, so a later call tries again.
	 */
	protected URL getResourceURL() {
		if (resourceURL == null) {
			URI uri = getResourceURI();
			if (uri != null) {
				try {
					resourceURL = new URL(uri.toString());
				} catch (MalformedURLException e) {
					RDMPlatform.log("com.ibm.rdm.ui", e); //$NON-NLS-1$
				}
			}
		}
		return resourceURL;
	}
	
	/**
	 * Only a URIEditorInput yields a URI. The input's URI adapter is tried first and getURI is the
	 * fallback. When part is null the result is null, and nothing is cached until a URI is found.
	 */
	protected URI getResourceURI() {
		if (resourceURI == null && part != null) {
			URIEditorInput uriEditorInput = getURIEditorInput(part);
			if (uriEditorInput != null) {
				resourceURI = uriEditorInput.getAdapter(URI.class);
				if (resourceURI == null){
					resourceURI = uriEditorInput.getURI();
				}
			}

		}
		return resourceURI;
	}	

	protected String getResourceURIString() {
		URI resourceUri = getResourceURI();
		return resourceUri == null ? null : resourceUri.toString();
	}

	private URIEditorInput getURIEditorInput(IEditorPart part) {
		IEditorInput editorInput = part.getEditorInput();
		if (editorInput instanceof URIEditorInput)
			return (URIEditorInput) editorInput;
		else
			return null;
	}

	/**
	 * Override this to provide highlight all behavior
	 */
	protected void highlightAll(){
	}
	
	/**
	 * Override this to provide unhighlight all behavior
	 */
	protected void unhighlightAll(){
	}
	
	protected abstract String getCollapsedTitle();

	public SidebarSection getSection() {
		return section;
	}

	protected abstract void createContents(Composite parent);

	/**
	 * The order of steps matters. fetchPropertiesHelper must be set before anything calls
	 * getResource. The toolbar must exist before fillToolBar gets it. The toolbar row is added
	 * before the content area, so in the single-column GridLayout it sits on top.
	 */
	protected void create() {
		GridLayout layout = new GridLayout();
		layout.verticalSpacing = 0;
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		setLayout(layout);
		// The section may adapt to no editor part; in that case, and when the editor has no
		// customization, the default helper is used.
		part = getSection().findAdapter(IEditorPart.class);
		if (part != null) {
			fetchPropertiesHelper = EditorUtil.getEditorCustomization(part.getEditorInput(),
				IFetchPropertiesHelper.class);
		}
		if (fetchPropertiesHelper == null) {
			fetchPropertiesHelper = DefaultFetchPropertiesHelper.INSTANCE;
		}
		createToolBar();
		fillToolBar(sideBarToolBar);
		createContent();
	}
	
	/**
	 * Nothing is added to an empty toolbar, so a toolbar never starts with a separator. The canvas
	 * draws a centred vertical line inset 6 pixels at the top and 5 at the bottom; for example,
	 * with y 0 and a height of 22, the line runs from 6 to 17.
	 */
	protected void addSeparator(ToolBar toolbar) {
		if(toolbar.getItemCount() != 0) {
			ToolItem sep = new ToolItem(toolbar, SWT.SEPARATOR);
			Control canvas = new Canvas(toolbar, SWT.NONE);
			canvas.setBackground(COLOR_TOOLBAR_BG);
			canvas.addPaintListener(new PaintListener() {
				public void paintControl(PaintEvent e) {
					e.gc.setForeground(COLOR_TOOLBAR_SEPARATOR);
					e.gc.setLineWidth(1); 
					e.gc.drawLine(e.x + e.width/2, e.y+6, e.x + e.width/2, e.y + e.height - 5 );				
				}
			});
			sep.setControl(canvas);
		}
	}
	
	/**
	 * The row has two columns: the toolbar, aligned to the end and taking the spare width, and an
	 * optional top-right control.
	 */
	protected void createToolBar() {
		Composite toolBarAndTopRight = new Composite(this, SWT.NONE);
		GridLayout layout = new GridLayout(2, false);
		layout.verticalSpacing = 0;
		layout.marginHeight = 2;
		layout.marginWidth = 0;
		toolBarAndTopRight.setLayout(layout);
		toolBarAndTopRight.setBackground(COLOR_TOOLBAR_BG);
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
		toolBarAndTopRight.setLayoutData(gridData);
		// The bottom pixel row is drawn grey. The top row, the row above the bottom, and the left
		// and right edges are drawn white over the background.
		toolBarAndTopRight.addPaintListener(new PaintListener() {
			public void paintControl(PaintEvent e) {
				Composite canvas = (Composite) e.widget;
				Point size = canvas.getSize();
				e.gc.setForeground(COLOR_TOOLBAR_BOTTOM_LINE);
				e.gc.drawLine(0, size.y-1, size.x, size.y-1);
				e.gc.setForeground(ColorConstants.white);
				e.gc.drawLine(0, 0, size.x, 0);
				e.gc.drawLine(0, size.y-2, size.x, size.y - 2);
				e.gc.drawLine(0, 0, 0, size.y);
				e.gc.drawLine(size.x - 1, 0, size.x - 1, size.y);
			}
		});

		sideBarToolBar = new ToolBar(toolBarAndTopRight, SWT.FLAT | SWT.HORIZONTAL);
		sideBarToolBar.setBackground(COLOR_TOOLBAR_BG);
		gridData = new GridData(SWT.END, SWT.FILL, true, false);
		sideBarToolBar.setLayoutData(gridData);
		Control topRight = createToolBarTopRight(toolBarAndTopRight);
		// Without a subclass control, an empty composite with a 0 by 0 size hint fills the second
		// column, so the two-column grid stays complete.
		if (topRight == null) {
			topRight = new Composite(toolBarAndTopRight, SWT.NONE);
			gridData = new GridData(0,0);
		} else {
			gridData = new GridData(SWT.END, SWT.CENTER, false, false);
		}
		topRight.setBackground(COLOR_TOOLBAR_BG);
		topRight.setLayoutData(gridData);
	}
	
	/**
	 * Hook for subclasses; returning null gives an empty placeholder.
	 */
	protected Control createToolBarTopRight(Composite parent) {
		return null;
	}
	
	protected abstract void fillToolBar(ToolBar toolBar);

	protected abstract void populateView();
	
	protected void refresh() {
		populateView();
	}
	
	/**
	 * The content type id is looked up once and cached; when none is detected, the unknown-type
	 * message is cached instead, so the lookup is not repeated. An IOException returns false and
	 * leaves the cache empty, so the next call retries.
	 */
	protected boolean isRichTextSidebar(){
		URI uri = getResourceURI();
		try {
			if (contentTypeId == null) {
				IContentType contentType = DocumentUtil.getContentType(uri);
				if(contentType != null) {
					contentTypeId = contentType.getId();
				}

				if(contentTypeId == null) {
					contentTypeId = RDMUIMessages.SidebarContentComposite_Unknown;
				}				
			}
			
			// Only the rich text, requirement, actor and use case MIME types count as text.
			boolean isText= (contentTypeId.equals(MimeTypeRegistry.RICHTEXT.getMimeType()) ||
						     contentTypeId.equals(MimeTypeRegistry.REQUIREMENT.getMimeType())||
						     contentTypeId.equals(MimeTypeRegistry.ACTOR.getMimeType()) ||
							 contentTypeId.equals(MimeTypeRegistry.USECASE.getMimeType()));
			return isText;
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * The filter strip is created before the subclass contents, so it appears above them.
	 */
	protected void createContent() {
		// Content composite
		contentComposite = new Composite(this, SWT.NONE);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		contentComposite.setLayoutData(gd);
		GridLayout grid = new GridLayout();
		grid.marginHeight = 0;
		grid.marginWidth = 0;
		grid.verticalSpacing = 0;
		contentComposite.setLayout(grid);
		contentComposite.setBackground(ColorConstants.white);
		createFilterComposite(contentComposite);
		createContents(contentComposite);
	}
	
	/**
	 * Get the image icon at the given file location.
	 * Create an image descriptor suitable for use with ResourceManager
	 * @param location
	 * @return image descriptor
	 */
	private ImageDescriptor getImageDescriptor(String location) {
		ImageDescriptor imageDescriptor = null;
		// The path is resolved inside this UI plugin's bundle. A missing file gives the
		// missing-image descriptor instead of null, so createImage always receives a descriptor.
		URL url = FileLocator.find(RDMUIPlugin.getDefault().getBundle(), new Path(location), null);
		if(url != null) {
			imageDescriptor = ImageDescriptor.createFromURL(url);
		} else {
			imageDescriptor = ImageDescriptor.getMissingImageDescriptor();
		}
		return imageDescriptor;
	}
	
	protected ResourceManager getImageManager(){
		return this.imageManager;
	}
	
	protected Image createImage(ImageDescriptor elementImageDescriptor)
	{
		return imageManager.createImage(elementImageDescriptor);
	}
	
	protected void setTitle(String text) {
		section.setText(text);
	}
	
	protected void handleDispose() {
		// Release the images created through the image manager
		imageManager.dispose();
	}
	
	/**
	 * A null descriptor or tooltip falls back to the bundled filter icon and the default filter
	 * tooltip. The item is a check item whose state decides whether the filter strip is shown.
	 * Each call replaces the filterToolItem field.
	 */
	protected ToolItem createFilterToolItem(ToolBar toolBar, ImageDescriptor imageDescriptor, String toolTip) {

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
			filterToolItem.setToolTipText(RDMUIMessages.SidebarContentComposite_filter);
		}
		
		filterToolItem.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				if(filterToolItem.getSelection()) 
					showFilterComposite();
				else
					hideFilterComposite();
			}
		});
		
		
		return this.filterToolItem;
	}
	
	protected boolean isFilteringActive() {
		return isFilteringActive;
	}
	
	/**
	 * Setting heightHint to SWT.DEFAULT lets the strip take its preferred height. The criteria
	 * composite comes from the subclass hook, may be null, and is built again on every show. This
	 * needs filterToolItem and filterComposite to exist.
	 */
	protected void showFilterComposite() {
		this.filterToolItem.setSelection(true);		
		GridData gd = (GridData)filterComposite.getLayoutData();
		gd.heightHint = SWT.DEFAULT;
		filterCriteriaComposite = createFilterCriteriaComposite(filterComposite);
		layout(filterComposite);
		isFilteringActive = true;
	}

	/**
	 * The section performs the relayout, revalidating from the given composite, so that the
	 * section's size follows the strip's new height.
	 */
	protected void layout(final Composite composite) {
		this.section.runWithLayout(new Runnable() {
			public void run() {
				section.revalidate(composite);
			}
		});
	}
	
	/**
	 * Setting heightHint to 0 collapses the strip again. The criteria composite is disposed so the
	 * next show builds a fresh one.
	 */
	protected void hideFilterComposite() {
		this.filterToolItem.setSelection(false);
		GridData gd = (GridData)filterComposite.getLayoutData();
		gd.heightHint = 0;
		if (filterCriteriaComposite != null) {
			filterCriteriaComposite.dispose();
		}
		filterCriteriaComposite = null;
		layout(filterComposite);
		isFilteringActive = false;
	}

	/**
	 * The strip starts with heightHint 0, which keeps it collapsed until showFilterComposite runs.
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
	
	protected Composite createFilterCriteriaComposite(Composite parent){
		return null;
	}

	/**
	 * Unlike the filter and refresh helpers, this method has no default icon, so a descriptor must
	 * be supplied. Selecting the item calls the hook first and then sets the flag to the new check
	 * state.
	 */
	protected ToolItem createHighlightToolItem(ToolBar toolBar, ImageDescriptor imageDescriptor, String toolTip) {
		Image toolImage = createImage(imageDescriptor);
		final ToolItem toolItem = new ToolItem(toolBar, SWT.CHECK);
		highlightToolItem = toolItem;
		toolItem.setImage(toolImage);
		if (toolTip != null) {
			toolItem.setToolTipText(toolTip);
		} else {
			toolItem.setToolTipText(RDMUIMessages.SidebarContentComposite_highlight);
		}

		toolItem.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e) {
				if (toolItem.getSelection()){
					highlightAll();
					isHighlightAll = true;
				}else{
					unhighlightAll();
					isHighlightAll = false;
				}
			}
		});
		return toolItem;
	}
	
	/**
	 * A null descriptor or tooltip falls back to the bundled refresh icon and the default refresh
	 * tooltip. Pressing the item calls refresh, which repopulates the view.
	 */
	protected ToolItem createRefreshToolItem(ToolBar toolBar, ImageDescriptor imageDescriptor, String toolTip) {
		
		Image toolImage = null;
		
		if (imageDescriptor == null) {
			ImageDescriptor desc = getImageDescriptor("icons/full/etool16/refresh.gif"); //$NON-NLS-1$
			toolImage = createImage(desc);
		} else {
			toolImage = createImage(imageDescriptor);
		}
		
		final ToolItem toolItem = new ToolItem(toolBar, SWT.PUSH);
		toolItem.setImage(toolImage);
		if (toolTip != null) {
			toolItem.setToolTipText(toolTip);
		} else {
			toolItem.setToolTipText(RDMUIMessages.SidebarContentComposite_refresh);
		}

		toolItem.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e) {
				refresh();
			}
		});
		return toolItem;
	}
	
	/**
	 * Population happens only on the transition from not expanded to visible. For example,
	 * starting from false, the first show populates and sets the flag to true; a later hide while
	 * expanded keeps it true, so the next show does not repopulate.
	 */
	public void visibilityChanged(boolean isVisible) {
		if (isVisible) {
			if (!isSectionExpanded) populateView();
			isSectionExpanded = true;
		} else {
			boolean expanded = section.isExpanded();
			if (expanded) {
				isSectionExpanded = expanded;
			} else {
				// Update the title for collapsed sections
				setTitle(getCollapsedTitle());
				isSectionExpanded = expanded;				
			}
		}
	}
	
	/**
	 * A name longer than clipLength keeps its first clipLength - 1 characters, which are then
	 * bound into the dots message. For example, "Requirements" with clipLength 8 becomes "Require"
	 * plus the dots. The name must not be null, and clipLength must be at least 1 whenever it
	 * clips.
	 */
	protected String shortened(String name, int clipLength) {
		String shortName = name;
		if (shortName.length() > clipLength)
		{
			shortName = shortName.substring(0, clipLength-1);
			shortName = NLS.bind(RDMUIMessages.SidebarContentComposite_Short_Name_Dots, shortName);
		}
		return shortName;
	}
}
