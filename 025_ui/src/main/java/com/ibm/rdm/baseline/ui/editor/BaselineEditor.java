/*
 * Shows a project baseline in an Eclipse editor: a GEF header and a version-history strip on top,
 * and below them a flyout sidebar of recent comments around a tab folder with artifacts and
 * requirements pages. init resolves the PathEditorInput to a BaselineEntry and wraps it in the
 * BaselineModel kept in the baseline field, which the views and helpers read. showEditorInput
 * swaps in a different baseline and refreshes the pages, header and history in place instead of
 * rebuilding the controls. The editor also listens to repository events, and when its baseline is
 * removed it opens another baseline of the project or closes itself.
 */
package com.ibm.rdm.baseline.ui.editor;

import com.ibm.rdm.base.BasePackage;
import com.ibm.rdm.baseline.ui.Messages;
import com.ibm.rdm.baseline.ui.utils.BaselineEntry;
import com.ibm.rdm.baseline.ui.utils.BaselineUtil;
import com.ibm.rdm.client.api.Repository;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.platform.ui.sidebar.FlyoutSidebarComposite;
import com.ibm.rdm.platform.ui.sidebar.SidebarContext;
import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.impl.RecentCommentInfo;
import com.ibm.rdm.repository.client.listener.QueuedBatchResourceEvent;
import com.ibm.rdm.repository.client.listener.ResourceChangeListener;
import com.ibm.rdm.repository.client.listener.ResourceChangeNotifier;
import com.ibm.rdm.repository.client.listener.ResourceEvent;
import com.ibm.rdm.repository.client.query.RecentActivityUtil;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.query.model.FetchProperties;
import com.ibm.rdm.repository.client.query.model.Results;
import com.ibm.rdm.repository.client.utils.RepositoryList;
import com.ibm.rdm.ui.explorer.ExplorerMessages;
import com.ibm.rdm.ui.explorer.RDMUIExplorerPlugin;
import com.ibm.rdm.ui.explorer.dashboard.common.AbstractArtifactsPage;
import com.ibm.rdm.ui.explorer.dashboard.common.DashboardConstants;
import com.ibm.rdm.ui.explorer.sidebar.recent.RecentCommentsSidebarSection;
import com.ibm.rdm.ui.header.HeaderContext;
import com.ibm.rdm.ui.gef.contexts.UIContext;
import com.ibm.rdm.ui.header.CustomRootEditPart;
import com.ibm.rdm.ui.history.editparts.VersionEditPart;
import com.ibm.rdm.ui.presentations.widgets.ReqComposerSimpleCTabFolder;
import com.ibm.rdm.ui.presentations.widgets.ReqComposerSimpleCTabItem;
import com.ibm.rdm.ui.sidebar.legacy.EditorDelegatingSidebarContext;
import com.ibm.rdm.ui.utils.PathEditorInput;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.datatype.XMLGregorianCalendar;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.FigureCanvas;
import org.eclipse.gef.DefaultEditDomain;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.ui.parts.ScrollingGraphicalViewer;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IShowEditorInput;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.EditorPart;

public class BaselineEditor extends EditorPart implements IShowEditorInput,
		ResourceChangeListener {

	@Override
	public void dispose() {
		super.dispose();
		// Unregisters the listener added at the start of init(IEditorSite, IEditorInput), so the
		// notifier stops calling back into this disposed part.
		ResourceChangeNotifier.getInstance().removeListener(this);
	}
	
	@Override
	public Object getAdapter(Class adapter) {
		// The repository-client Project is looked up through RepositoryList by the baseline
		// project's repository URL and name, while the API Project is returned straight from the
		// model; both need init to have set baseline.
		if (Project.class == adapter) {
			com.ibm.rdm.client.api.Project project = baseline.getProject();
			return RepositoryList.getInstance().getRepository(project.getRepository().getUrl()).getProject(project.getName());
		} else if (com.ibm.rdm.client.api.Project.class == adapter) {
			return baseline.getProject();
		}
		return super.getAdapter(adapter);
	}

	/**
	 * Editor id, typed as Object but holding the id string.
	 */
	public final static Object ID = "com.ibm.rdm.baseline.ui.BaselineEditor";
	
	private GraphicalViewer headerViewer;
	private GraphicalViewer historyViewer;
	private BaselineModel baseline;
	private List<BaselineModelListener> listeners;
    /**
     * Scopes the recent-comments sidebar to the open baseline; every method reads the outer
     * baseline field when it is called, so the sidebar follows a switch made by showEditorInput.
     */
    private class FromBaselineRecentActvityUtilHelper implements RecentActivityUtil.RecentActivityUtilHelper {
        
        /**
         * Maps each fetched resource URL to its URL with revision and baseline query; filled by
         * fetchProperties and read by updateEntry.
         */
        private Map<String, String> urlsToRevisionBaselineUrls;

        public List<RecentCommentInfo> getRecentCommentInfos(Project project, Date sinceDate) {
            return RecentActivityUtil.getRecentCommentInfosForBaseline(project, baseline.getUrl(), sinceDate);
        }
        
        public FetchProperties.FetchPropertiesMap fetchProperties(Repository repository, String[] resourceURIs) {
            // The map is rebuilt on each fetch, so it only holds entries from the latest call.
            FetchProperties.FetchPropertiesMap fetchInBaseline = FetchProperties.fetchInBaseline(repository, resourceURIs, baseline.getUrl());
            urlsToRevisionBaselineUrls = new HashMap<String, String>();
            for (Entry entry : fetchInBaseline.values())
                urlsToRevisionBaselineUrls.put(entry.getResourceUrl(), BaselineUtil.getUrlWithRevisionAndBaselineQuery(entry, baseline.getBaselineEntry()));
            return fetchInBaseline;
        }
        
        /**
         * Must run after fetchProperties for the same resources: the entry URI is replaced by the
         * map value, and a URI missing from the map becomes null.
         */
        public void updateEntry(RecentActivityUtil.ResourceEntry entry) {
            entry.uri = urlsToRevisionBaselineUrls.get(entry.uri);
        }
        
    }
	
	private boolean dirty = false;
	private Results baselineContents;

	private ReqComposerSimpleCTabFolder tabFolder;
	private ReqComposerSimpleCTabItem artifactsTabItem;
	private ReqComposerSimpleCTabItem requirementsTabItem;
	private Label tabFolderTopRightLabel;
	
	private BaselineArtifactsPage artifactsPage;
	private BaselineRequirementsPage requirementsPage;
	private ResourceManager resourceManager;
	private BaselineHeaderEditPart<BaselineEntry> headerEditPart;
	
	private VersionEditPart historyEditPart;
	private FlyoutSidebarComposite sidebarComposite;
	private SidebarContext sbContext;
    private RecentCommentsSidebarSection recentCommentsSidebarSection;
    private ProjectSnapshotsHistoryInput historyInput;
    /**
     * Set by repositoryChanged before opening another baseline; read and cleared by
     * showEditorInput to reload the history rather than only reset its selection.
     */
    private boolean needHistoryRefresh;
	
	public BaselineEditor() {
		super();

		// The list must exist before createPartControl, because createHeader and
		// createHistorySection add listeners to it.
		this.listeners = new ArrayList<BaselineModelListener>();
		loadResources();

	}

	private void loadResources() {
		// A local manager over the JFace global resources, handed to both pages in init.
		resourceManager = new LocalResourceManager(JFaceResources
				.getResources());
	}

	public void doSave(IProgressMonitor monitor) {
		// Only clears the flag and tells the workbench; nothing is written anywhere.
		dirty = false;
		firePropertyChange(IEditorPart.PROP_DIRTY);
	}

	public void doSaveAs() {
		// cannot do anything
	}

	public void init(IEditorSite site, IEditorInput input)
			throws PartInitException {
		// Registered before the input is resolved; dispose removes it again.
		ResourceChangeNotifier.getInstance().addListener(this);

		setSite(site);
		setInput(input);
		// Must run before setPartName, which reads the project from the baseline that this call
		// creates.
		init(input);
		
		setPartName(MessageFormat.format(Messages.BaselineEditor_partName, baseline.getProject().getName()));
	}

    public void showEditorInput(IEditorInput input) {
		setInput(input);
		// init returns false when the input names the baseline already shown, so reopening the
		// same baseline changes nothing.
		if (init(input)) {
		    // The history input built in initializeHistoryViewer is retargeted instead of creating
		    // a new history edit part.
		    historyInput.setBaseline(baseline.getBaselineEntry());
		    if (needHistoryRefresh) {
		        needHistoryRefresh = false;
		        historyEditPart.reloadContents();
		    } else
		        historyEditPart.resetSelection();
		    
    		refreshContents();
		}
	}

	void refreshContents() {
		
		// tabFolder is null until createPartControl runs, so an input shown before the controls
		// exist only updates the model.
		if (tabFolder != null) {
			
			// Each page is told whether its tab is the selected one.
			artifactsPage.refresh(artifactsTabItem == tabFolder.getSelection(), 100L);
	        requirementsPage.refresh(requirementsTabItem == tabFolder.getSelection(), 100L);
	        
	        recentCommentsSidebarSection.refreshContents();
	        // Rebuilds the header edit part so it shows the new baseline.
	        initializeHeaderViewer();
		}
		
	}

	private boolean init(IEditorInput input) {
		// The input must be a PathEditorInput; any other type fails this cast with
		// ClassCastException.
		PathEditorInput pathEditorInput = (PathEditorInput) input;
		
		String uriString = pathEditorInput.getURI().toString();
		Repository repo = RepositoryList.getInstance().findRepositoryForResource(uriString).getJFSRepository();
		BaselineEntry baselineEntry = null;
		// A BaselineEntry carried in the input data is used as is; otherwise BaselineUtil looks it
		// up, and if that yields null the entry is fetched from the repository.
		if (pathEditorInput.getData() instanceof BaselineEntry) {
			baselineEntry = (BaselineEntry)pathEditorInput.getData();
		} else {
			baselineEntry = BaselineUtil.getBaselineEntry(repo, uriString);
			if ( baselineEntry == null ) {
				baselineEntry = (BaselineEntry) FetchProperties.fetch(repo, uriString, BaselineEntry.class);
			}
		}
        
        // Same resource URL as the current baseline: keep the model and report no change.
        if (baseline != null && baseline.getUrl().equals(baselineEntry.getResourceUrl()))
        	return false;
        baseline = new BaselineModel(baselineEntry);

        // The pages are created once and reused for every later baseline.
        if (artifactsPage == null)
    		artifactsPage = new BaselineArtifactsPage(this, resourceManager);
    	if (requirementsPage == null)
    		requirementsPage = new BaselineRequirementsPage(this, resourceManager);
        
        return true;
	}
	
	public boolean isDirty() {
		return dirty;
	}

	public boolean isSaveAsAllowed() {
		return true;
	}

	private void createHeader(Composite parent) {
		headerViewer = new ScrollingGraphicalViewer();
		headerViewer.setRootEditPart(new CustomRootEditPart());
		FigureCanvas canvas = (FigureCanvas) headerViewer
				.createControl(parent);
		canvas.setScrollBarVisibility(FigureCanvas.NEVER);
		GridData gd = new GridData(SWT.FILL, SWT.NONE, true, false);
		canvas.setLayoutData(gd);
		// Listeners are kept in registration order, so the header listener is notified before the
		// history one.
		initializeHeaderViewer();
		listeners.add(new BaselineModelListener() {
			public void notifyBaselineChanged(Object feature) {
				// headerEditPart is read when the event arrives, so after initializeHeaderViewer
				// replaces it the current edit part is refreshed.
				if (BasePackage.Literals.ELEMENT__DESCRIPTION == feature || BasePackage.Literals.TITLED_ELEMENT__SYNOPSIS == feature)
					headerEditPart.getDescriptionEditPart().refresh();					
			}
		});
	}

	private void createHistorySection(Composite parent) {
		historyViewer = new ScrollingGraphicalViewer();
		historyViewer.setRootEditPart(new CustomRootEditPart());
		FigureCanvas canvas = (FigureCanvas) historyViewer
				.createControl(parent);
		canvas.setScrollBarVisibility(FigureCanvas.NEVER);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, false);
		// Fixed height of 64 pixels; the history strip grabs width but not height, leaving extra
		// space to the sidebar and tabs.
		gd.heightHint = 64;
		canvas.setLayoutData(gd);
		initializeHistoryViewer();
		listeners.add(new BaselineModelListener() {
			public void notifyBaselineChanged(Object feature) {
				// don't care, for now
			}
		});
	}

	public void createPartControl(Composite parent) {
		// A GridLayout defaults to one column, so the header, history strip and sidebar stack top
		// to bottom in creation order.
		GridLayout layout = new GridLayout();
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		layout.verticalSpacing = 0;
		parent.setLayout(layout);
        
        createHeader(parent);
        createHistorySection(parent);
		Composite contentsComposite = createSidebar(parent);
		// The tab folder goes inside the composite that the sidebar wraps, not directly in parent.
		createDetail(contentsComposite);
	}
	
    protected void createSidebar() {
        sbContext = new EditorDelegatingSidebarContext(this);
        recentCommentsSidebarSection = 
            new RecentCommentsSidebarSection(new FromBaselineRecentActvityUtilHelper());
        sbContext.add(recentCommentsSidebarSection);
	    
	}

	private Composite createSidebar(Composite parent) {
	    
	    // Builds sbContext first, because the FlyoutSidebarComposite constructor takes it.
	    createSidebar();
        
		sidebarComposite = new FlyoutSidebarComposite(parent, sbContext,
		        RDMUIExplorerPlugin.getDefault().getPluginPreferences());
		
		Composite contentsComposite = new Composite(sidebarComposite, SWT.NONE);
		FillLayout fillLayout = new FillLayout();
		fillLayout.marginHeight = 0;
		fillLayout.marginWidth = 0;
		contentsComposite.setLayout(fillLayout);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		contentsComposite.setLayoutData(gd);
		contentsComposite.setBackground(AbstractArtifactsPage.CLR_BG);

		sidebarComposite.setGraphicalControl(contentsComposite); 
	        
		// Restores the sidebar state from the explorer plugin preferences after the contents
		// control is set.
		sidebarComposite.applyStatePreference();
		
		sidebarComposite
				.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		return contentsComposite;
	}

	private void createDetail(Composite parent) {
		tabFolder = new ReqComposerSimpleCTabFolder(parent, SWT.TOP);
		tabFolder.setTabHeight(22);
		tabFolder.setForeground(ColorConstants.darkGray);

		// The SWT gradient has one more color than percentages: here the top color holds from 0 to
		// 82 percent, then blends to the bottom color by 95 percent, vertically.
		Color[] colors = new Color[] {
			DashboardConstants.DASHBOARD_TAB_GRADIENT_TOP,
			DashboardConstants.DASHBOARD_TAB_GRADIENT_TOP,
			DashboardConstants.DASHBOARD_TAB_GRADIENT_BOTTOM,
		};
		int[] percentages = new int[] {82, 95};
		
		tabFolder.setBackground(colors, percentages, true);

		tabFolder.setSelectionForeground(ColorConstants.darkGray);
		
		// For the selected tab: the top color at 0 percent blends into the page background by 15
		// percent, which then holds to 100 percent.
		colors[0] = DashboardConstants.DASHBOARD_TAB_GRADIENT_TOP;
		colors[1] = AbstractArtifactsPage.CLR_BG;
		colors[2] = AbstractArtifactsPage.CLR_BG;
		percentages[0] = 15;
		percentages[1] = 100;
		tabFolder.setSelectionBackground(colors, percentages, true);

		Label spacer = new Label(tabFolder, SWT.NONE);
        tabFolder.setTopLeft(spacer, SWT.LEFT);
        
		tabFolder.addSelectionListener(new SelectionListener() {

			public void widgetDefaultSelected(SelectionEvent e) {
				
			}

			public void widgetSelected(SelectionEvent e) {
				// Switching tabs goes through setFocus, which hides the top-right label and
				// focuses the page of the new tab.
				BaselineEditor.this.setFocus();
			}
		});
		
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		
		tabFolder.setLayoutData(gd);
		
    	createArtifactsTabItem();
    	createRequirementsTabItem();
    	
		// Set after both tab items exist; it creates tabFolderTopRightLabel, which setFocus below
		// needs.
		tabFolder.setTopRight(createTabFolderTopRight(), SWT.FILL);
        
		tabFolder.setSelection(artifactsTabItem);
        setFocus();
	}

	protected void createArtifactsTabItem() {
		artifactsTabItem = new ReqComposerSimpleCTabItem (tabFolder, SWT.NONE);
		artifactsTabItem.setText(ExplorerMessages.ProjectEditor_8);
		// Uses artifactsPage, which init must have created before createPartControl.
		artifactsTabItem.setControl(artifactsPage.createComposite(tabFolder));
	}

	protected void createRequirementsTabItem() {
		requirementsTabItem = new ReqComposerSimpleCTabItem (tabFolder, SWT.NONE);
		requirementsTabItem.setText(ExplorerMessages.ProjectEditor_17);
		requirementsTabItem.setControl(requirementsPage.createComposite(tabFolder));
	}

	private Control createTabFolderTopRight () {
		Composite result = new Composite(tabFolder, SWT.NONE);
		result.setLayout(new FormLayout());

		Color topGradient = new Color(null, 226, 226, 226);		
		result.setBackground(topGradient);

		tabFolderTopRightLabel = new Label(result, SWT.CENTER);
		tabFolderTopRightLabel.setForeground(ColorConstants.darkGray);
		tabFolderTopRightLabel.setBackground(DashboardConstants.DASHBOARD_TAB_GRADIENT_TOP);

		FormData fData = new FormData();
		// Anchors the label 5 pixels from the right edge and 4 pixels from the bottom of its
		// composite.
		fData.right = new FormAttachment(100, -5);
		fData.bottom = new FormAttachment(100, -4);
		tabFolderTopRightLabel.setLayoutData(fData);
		

		return result;
	}

	/**
	 * Called when the controls are built and again from refreshContents, each time with a fresh
	 * edit part and edit domain bound to the current baseline.
	 */
	protected void initializeHeaderViewer() { 
		headerViewer.setProperty(UIContext.class.getName(),
				new HeaderContext());
		headerEditPart = new BaselineHeaderEditPart<BaselineEntry>(this.baseline);
		headerViewer.setContents(headerEditPart);
		DefaultEditDomain domain = new DefaultEditDomain(this);
		headerViewer.setEditDomain(domain);
	}
	
	protected void initializeHistoryViewer() { 
		historyViewer.setProperty(UIContext.class.getName(),
				new HeaderContext());
		// Assigns historyInput as a side effect, which showEditorInput later retargets.
		historyEditPart = new VersionEditPart(historyInput = new ProjectSnapshotsHistoryInput(baseline.getBaselineEntry()));
		historyViewer.setContents(historyEditPart);
		DefaultEditDomain domain = new DefaultEditDomain(this);
		historyViewer.setEditDomain(domain);
	}
	
	private void notifyModelChanged(Object feature) {
		// Notifies each registered listener in turn with the changed model feature.
		for (int i=0;i<this.listeners.size();i++) {
			this.listeners.get(i).notifyBaselineChanged(feature);
		}

	}

	public void updateArtifactCount(final String message) {

		// The label is null before createDetail and may be disposed after the editor closes;
		// either way the message is dropped.
		if (tabFolderTopRightLabel != null && !tabFolderTopRightLabel.isDisposed()) {
			setTabFolderTopRightLabelText(message);
		}
	}

	public void setFocus() {
		if ( tabFolder == null ) {
			return;
		}
		// Each focus change hides the artifact count label.
		setTabFolderTopRightLabelText(null);
		
		if ( tabFolder.getSelection() == artifactsTabItem ) {
			setArtifactsTabFocus();
		}
		else if ( tabFolder.getSelection() == requirementsTabItem ) {
			setRequirementsTabFocus();
		}
	}
    
    private void setRequirementsTabFocus() {
		requirementsPage.setFocus();
		
	}
    private void setArtifactsTabFocus() {
		artifactsPage.setFocus();
		
	}

	private void setTabFolderTopRightLabelText ( String text ) {
		
		if (text == null) {
			tabFolderTopRightLabel.setVisible( false );
		}
		else {
			// Redraw is off while visibility and text change, so the label is painted once with
			// its final state.
			tabFolderTopRightLabel.setRedraw(false);
			
			tabFolderTopRightLabel.setVisible( true );
			tabFolderTopRightLabel.setText( text );
			
			tabFolderTopRightLabel.setRedraw(true);
			
			// relayout the composite that has the label, even though the size of the
			// label may not have changed
			tabFolderTopRightLabel.getParent().layout(true);
	
		}
	}

	public BaselineModel getBaseline() {
		return this.baseline;
	}

	private Date getDate(XMLGregorianCalendar xmlDate) {
	    // Converts through GregorianCalendar to a java.util.Date for the same instant.
	    Calendar calendar = xmlDate.toGregorianCalendar();
	    return calendar.getTime();
	}

    public boolean canProcessQueuedEvents() {
        // Returns false, and the batched overload below does nothing; only the per-event overload
        // reacts.
        return false;
    }

    public void repositoryChanged(QueuedBatchResourceEvent event) {
    }

    public void repositoryChanged(ResourceEvent event) {
        // event type 1: the resource shown by this editor was removed
        if (1 == event.eventType  &&  baseline != null  &&  baseline.getUrl().equals(event.url.toString())) {
            boolean close = true;
            try {
                // Baselines are sorted by BaselineUtil.CreationDateComparator and the first one is
                // opened.
                List<BaselineEntry> baselines = BaselineUtil.loadBaselines(baseline.getProject(), BaselineUtil.CreationDateComparator.INSTANCE);
                if (!baselines.isEmpty()) {
                    // open the most recent remaining baseline instead of closing
                    needHistoryRefresh = true;
                    BaselineUtil.openBaseline(baselines.get(0));
                    close = false;
                }
            } catch (Exception e) {
                // Any failure while loading or opening is logged and leaves close true, so the
                // editor closes.
                RDMPlatform.log("com.ibm.rdm.baseline.ui", e);
            }
            // No remaining baseline or an error: close without saving.
            if (close)
                getSite().getWorkbenchWindow().getActivePage().closeEditor(this, false);
        }
    }

	@Override
	public String getTitleToolTip() {
		// The tooltip repeats the part name, which holds the project name.
		return getPartName();
	}
}
