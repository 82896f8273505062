/*
 * Builds the SWT body of a user dashboard for one repository and keeps it current as that
 * repository's resources change. The constructor first checks that the server answers, that the
 * user exists and that the license holds. On success it creates a header viewer above a scrolling
 * contents viewer; otherwise it shows only an error label, and both viewers stay null. The page
 * registers with the shared ResourceChangeNotifier when built and unregisters in dispose. Change
 * events are filtered to this dashboard's repository, then reset and reload the shared
 * ResourceFetcher in the background and tell the root's DashboardRefresh children what kind of
 * change occurred.
 */
package com.ibm.rdm.ui.explorer.userdashboard;

import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.cache.CachingRRCRestClient;
import com.ibm.rdm.repository.client.listener.QueuedBatchResourceEvent;
import com.ibm.rdm.repository.client.listener.ResourceChangeListener;
import com.ibm.rdm.repository.client.listener.ResourceChangeNotifier;
import com.ibm.rdm.repository.client.listener.ResourceEvent;
import com.ibm.rdm.repository.client.utils.RepositoryList;
import com.ibm.rdm.repository.client.utils.RepositoryUtil;
import com.ibm.rdm.ui.explorer.ExplorerMessages;
import com.ibm.rdm.ui.explorer.userdashboard.editparts.UserDashboardEditPart;
import com.ibm.rdm.ui.explorer.userdashboard.editparts.UserDashboardHeaderEditPart;
import com.ibm.rdm.ui.header.HeaderContext;
import com.ibm.rdm.ui.gef.contexts.UIContext;
import com.ibm.rdm.ui.gef.editor.CustomGraphicalKeyHandler;
import com.ibm.rdm.ui.header.CustomRootEditPart;
import com.ibm.rdm.ui.gef.utils.RepositoryConnectionFailedDialog;
import com.ibm.rdm.ui.search.actions.OpenArtifactAction;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.FigureCanvas;
import org.eclipse.draw2d.Viewport;
import org.eclipse.gef.DefaultEditDomain;
import org.eclipse.gef.DragTracker;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.KeyHandler;
import org.eclipse.gef.KeyStroke;
import org.eclipse.gef.Request;
import org.eclipse.gef.RootEditPart;
import org.eclipse.gef.editparts.ScalableRootEditPart;
import org.eclipse.gef.editparts.SimpleRootEditPart;
import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.gef.ui.actions.UpdateAction;
import org.eclipse.gef.ui.parts.ScrollingGraphicalViewer;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

public class UserDashboardPage implements UserDashboard.UserDashboardContents, ResourceChangeListener {

	
	/**
	 * Supplies the repository for every check and edit part, and serves as the model object of
	 * both DefaultEditDomains.
	 */
	private UserDashboard dashboard;
	/**
	 * Both viewers are created together in createContents and only when the availability check
	 * passes, so either both are set or neither is; dispose and refresh test only headerViewer for
	 * that reason.
	 */
	private GraphicalViewer headerViewer;
	private GraphicalViewer contentsViewer;
	private Composite contents;
	/**
	 * Created lazily by getActionRegistry; selectionActions, also lazy, holds the ids of actions
	 * to re-evaluate whenever the contents selection changes.
	 */
	private ActionRegistry actionRegistry;
	private List selectionActions;
	
	/**
	 * Falls back to the outer composite when the error label was shown instead of the viewers.
	 */
	@Override
	public void setFocus() {
	    if (contentsViewer != null) {
	        contentsViewer.getControl().forceFocus();
	    } else {
	        contents.forceFocus();
	    }
	}
	
	public UserDashboard getUserDashboard() {
	    return dashboard;
	}
	
	/**
	 * Can run more than once: refresh calls it again, replacing the header's context, contents
	 * edit part and edit domain with fresh instances.
	 */
	protected void initializeHeaderViewer() {
        headerViewer.setProperty(UIContext.class.getName(), new HeaderContext());
        headerViewer.setContents(new UserDashboardHeaderEditPart(dashboard.getRepository(), this)); 
        DefaultEditDomain domain = new DefaultEditDomain(dashboard);
        headerViewer.setEditDomain(domain);
	}
	   
	
	
	
    /**
     * actionUpdater and resourceRefresher are field initializers, so they already exist when
     * createContents wires them in here; the change listener is added only after the widgets
     * exist.
     */
    public UserDashboardPage(Composite parent, UserDashboard dashboard) {
		super();
		this.dashboard = dashboard;
		contents = createContents(parent);
		ResourceChangeNotifier.getInstance().addListener(this);
	}
	
	public Composite createContents(Composite parent) {
					
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		layout.verticalSpacing = 0;
		layout.horizontalSpacing = 0;
		composite.setLayout(layout);
		// Grabs space in both directions so the dashboard fills its cell when the parent uses a
		// GridLayout.
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
								
		// The availability check makes a HEAD request and further repository calls on the calling
		// thread before any widget is built.
		if (isRepositoryAvailable(dashboard.getRepository())){
		    createHeader(composite);
			createDashboardContents(composite);
		}
		else{ 
	        createErrorContents(composite);
		}
		return composite;		
	}
	
	/**
	 * Returns false at the first failing step: an IOException from the HEAD request, a null user,
	 * or a license check whose runnable does not reach its last line.
	 */
	private boolean isRepositoryAvailable(final Repository repo) {
        
	    // the server must answer, the user must exist and the license must be valid
	    try {
            CachingRRCRestClient.INSTANCE.performHead(repo.getJFSRepository(), repo.getJFSRepository().getServiceDocumentUrl().toString());
        } catch (IOException e) {
            return false;
        }
	    if(RepositoryUtil.getInstance().getUser(repo, repo.getUserId()) == null){
            return false;
	    }
	    
        // A one-element array lets the anonymous runnable report success, since it cannot assign a
        // local variable; it stays false if run throws.
        final boolean[] result = new boolean[] { false };
        
        RepositoryConnectionFailedDialog.safeRun(repo, new RepositoryConnectionFailedDialog.Runnable() {

            public void run() throws IOException {
                // checkLicense returns its failure as an exception object rather than throwing it,
                // so it is rethrown here to keep result[0] false.
                IOException licenseException = RepositoryUtil.getInstance().checkLicense(repo);
                if (licenseException != null) {
                    throw licenseException;
                }
                result[0] = true;
            }
            
        });
        return result[0];
    }

    protected void createErrorContents(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayout(new GridLayout());
        
        // The repository name fills the placeholder of the localized message.
        String labelText = NLS.bind(ExplorerMessages.UserDashboardPage_0, dashboard.getRepository().getName());
        
        Label label = new Label(composite, SWT.NONE);
        label.setLayoutData(new GridData());
        
        label.setText(labelText);
    }

    protected void createHeader(Composite parent) {

		Composite header = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		layout.horizontalSpacing = 0;
		layout.verticalSpacing = 0;
		header.setLayout(layout);
		// Grabs width only, so the header keeps its natural height while the contents below take
		// the extra vertical space.
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, false);
		header.setLayoutData(gd);

        headerViewer = new ScrollingGraphicalViewer();
        headerViewer.setRootEditPart(new CustomRootEditPart());
		FigureCanvas canvas = (FigureCanvas)headerViewer.createControl(header);
		canvas.setScrollBarVisibility(FigureCanvas.NEVER);
        gd = new GridData(SWT.FILL, SWT.FILL, true, false);
		canvas.setLayoutData(gd);

        initializeHeaderViewer();

	}

	protected void createDashboardContents(Composite parent) {
				
		Composite contentsComposite = new Composite(parent, SWT.NONE);
		contentsComposite.setBackground(ColorConstants.white);
		GridLayout layout = new GridLayout();
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		layout.verticalSpacing =0;
		layout.horizontalSpacing=0;
		contentsComposite.setLayout(layout);
		contentsComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
						
		createContentsViewer(contentsComposite);        
        
	}

	protected void createContentsViewer(Composite parent) {
		contentsViewer = new ScrollingGraphicalViewer();
		contentsViewer.addSelectionChangedListener(actionUpdater);

		Control projectCanvas = contentsViewer.createControl(parent);

        GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);        
        projectCanvas.setLayoutData(gd);
        
		SimpleRootEditPart root = new ScalableRootEditPart(){

			// No drag tracker is offered for presses on the root, so nothing is dragged or
			// marquee-selected from the empty background.
			public DragTracker getDragTracker(Request req) {
				return null;
			}

			@Override
			protected Viewport createViewport() {
				Viewport viewport = super.createViewport();
				// Tracking both dimensions makes the contents figure take the viewport's width and
				// height rather than its own preferred size.
				viewport.setContentsTracksHeight(true);
				viewport.setContentsTracksWidth(true);
				return viewport;
			} 
			 
		};
		
		// Stored under its class name so refreshResourceList and resourceRefresher can later fetch
		// it back from the viewer.
		contentsViewer.setProperty(ResourceFetcher.class.getName(), new ResourceFetcher(dashboard.getRepository()));
		contentsViewer.setRootEditPart(root);
		root.setViewer(contentsViewer);

		EditPart editPart = new UserDashboardEditPart(dashboard.getRepository(), dashboard);
		editPart.setParent(root);
		contentsViewer.setContents(editPart);
		DefaultEditDomain domain = new DefaultEditDomain(dashboard);
		
		contentsViewer.setEditDomain(domain);
		// Actions must be registered before getKeyHandler runs, because it looks up the open
		// action in the registry while building the Enter binding.
		contributeActions(contentsViewer);
		contentsViewer.setKeyHandler(getKeyHandler());
	}
	
	protected List getSelectionActions(){
		if(selectionActions == null){
			selectionActions = new ArrayList();
		}
		return selectionActions;
	}
	
	
	protected void contributeActions(GraphicalViewer viewer) {
		
		ActionRegistry registry = getActionRegistry();
		
		IAction action = new OpenArtifactAction(dashboard, viewer);
		registry.registerAction(action);
		getSelectionActions().add(action.getId());	
		// Exposes the registry as a viewer property so code that holds only the viewer can reach
		// the registered actions.
		viewer.setProperty("actionRegistry", registry); //$NON-NLS-1$
		
	}
	
	/**
	 * Ids without a registered action make getAction return null, which the instanceof test skips;
	 * only UpdateAction instances are asked to update.
	 */
	protected void updateActions(List actionIds) {
	
		ActionRegistry registry = getActionRegistry();
		Iterator iter = actionIds.iterator();
		while (iter.hasNext()) {
			IAction action = registry.getAction(iter.next());
			if (action instanceof UpdateAction) {
				((UpdateAction)action).update();
			}
		}
	}
	
	protected ActionRegistry getActionRegistry() {
		if(actionRegistry == null){
			actionRegistry = new ActionRegistry();
		}
		return actionRegistry;
	}
	
	protected KeyHandler getKeyHandler() {
		CustomGraphicalKeyHandler keyHandler = new CustomGraphicalKeyHandler(contentsViewer);
		// Binds a plain Enter press (SWT.CR, character 13, no modifiers) to whatever action is
		// registered under rdm.explorer.open; if none is, the lookup yields null.
		keyHandler.put(KeyStroke.getPressed(SWT.CR, 13, 0), getActionRegistry().getAction("rdm.explorer.open")); //$NON-NLS-1$
		return keyHandler;
	}


	/**
	 * Reads the field selectionActions directly rather than through getSelectionActions, so it
	 * depends on contributeActions having created the list during viewer setup.
	 */
	ISelectionChangedListener actionUpdater = new ISelectionChangedListener() {

		public void selectionChanged(SelectionChangedEvent event) {
			updateActions(selectionActions);
		}
		
	};
	
    /**
     * One Job instance is reused for every reload; it runs on a worker thread and refreshes
     * whichever ResourceFetcher the contents viewer holds when it runs.
     */
    private Job resourceRefresher = new Job(ExplorerMessages.UserDashboardPage_Refresh_Resources) {
        
        protected IStatus run(IProgressMonitor monitor) {
            ResourceFetcher fetcher = (ResourceFetcher)contentsViewer.getProperty(ResourceFetcher.class.getName());
            fetcher.refresh();
            return Status.OK_STATUS;
        }
        
    };
	
	
	/**
	 * Unregisters first so no change event reaches the page while its viewers are being cleared;
	 * the viewer contents are released before the composite is disposed.
	 */
	public void dispose(){
	    ResourceChangeNotifier.getInstance().removeListener(this);

	    if(headerViewer != null){
		    headerViewer.setContents(null);
		    contentsViewer.setContents(null);
		}
		contents.dispose();
	}

	public boolean canProcessQueuedEvents() {
		return false;
	}

    /**
     * Compares by identity: the URL must resolve through RepositoryList to the very Repository
     * object this dashboard uses.
     */
    private boolean isThisRepository(URL url, Repository repo){
    		if(RepositoryList.getInstance().findRepositoryForResource(url) == repo){
    			return true;
    		}
    	
        return false;
    }

    /**
     * Accepts a resource URL of the repository, or a URL starting, ignoring case, with its
     * comments URL or its project areas URL; anything else is rejected.
     */
    private boolean isValidResourceChangeURL(URL url, Repository repo){

        if(!repo.isResourceURL(url) &&
           !url.toString().toLowerCase().startsWith(repo.getJFSRepository().getCommentsUrl().toString().toLowerCase()) &&
           !url.toString().toLowerCase().startsWith(repo.getJFSRepository().getProjectAreasUrl().toString().toLowerCase())){
            return false;
        }
        
        return true;
    }

    /**
     * Rejects events for which no repository was found, that belong to another repository or to an
     * unrelated URL, and any event type other than 0 to 3.
     */
    private boolean eventIsRelevant(ResourceEvent event, Repository repository){
        
        if(repository == null || !isThisRepository(event.url, dashboard.getRepository()) || !isValidResourceChangeURL(event.url, repository))
            return false;
            
        if (event.eventType != 2 && event.eventType != 1 && event.eventType != 0 && event.eventType != 3)
            return false;
        
        return true;
    }
    
	/**
	 * The order of the checks below decides the category, so a URL that is a resource URL counts
	 * as a resource change even if it also matches a prefix further down.
	 */
	public void repositoryChanged(ResourceEvent event) {
        
        Repository repository = RepositoryList.getInstance().findRepositoryForResource(event.url);
        
        if (eventIsRelevant(event, repository)){
		    //no contents viewer exists when the repository was not available
		    if(contentsViewer == null)
		    	return;
		    
		    // Resource and project changes reset and reschedule the fetcher before asking the
		    // dashboard parts to refresh; comment changes skip the fetcher reload.
		    if(repository.isResourceURL(event.url)){
		        refreshResourceList();
		        resourceChanged();
		    }
		    else if(event.url.toString().toLowerCase().startsWith(repository.getJFSRepository().getCommentsUrl().toString().toLowerCase())){
		        commentChanged();      
		    }
		    else if(event.url.toString().toLowerCase().startsWith(repository.getJFSRepository().getProjectAreasUrl().toLowerCase()) ){
		        refreshResourceList();
		        projectChanged();
		    }
		}
	}

    /**
     * Folds the batch into three flags so each kind of refresh runs at most once, however many
     * events arrive; the batch event itself is classified first, then each contained event.
     */
    public void repositoryChanged(QueuedBatchResourceEvent event) {
        boolean resourceChanged = false;
        boolean commentChanged = false;
        boolean projectChanged = false;
        
        Repository repository = RepositoryList.getInstance().findRepositoryForResource(event.url);
        
        if (eventIsRelevant(event, repository)){
            if(repository.isResourceURL(event.url)){
                resourceChanged = true;
            }
            else if(event.url.toString().toLowerCase().startsWith(repository.getCommentsCollectionUrl().toString().toLowerCase())){
                commentChanged = true;
            }
            else if(event.url.toString().toLowerCase().startsWith(repository.getTeamsUrl().toString().toLowerCase())){
                projectChanged = true;
            }
        }
        
        for (ResourceEvent e: event.events){
            
            // The loop exits as soon as both the resource and comment flags are set, so any
            // remaining events are not examined for project changes.
            if(resourceChanged && commentChanged ){
                break;
            }
            
            if (eventIsRelevant(e, repository)) {
                
                if(repository.isResourceURL(e.url)){
                    resourceChanged = true;
                }
                else if(e.url.toString().startsWith(repository.getCommentsCollectionUrl().toString())){
                    commentChanged = true;
                }
                else if(e.url.toString().startsWith(repository.getTeamsUrl().toString())){
                    projectChanged = true;
                }
            }
        }
        
        //refresh once regardless
        if(resourceChanged || projectChanged){
            refreshResourceList();
        }
        // Example: a batch whose own URL matches nothing, holding two resource events and one
        // project event, yields one fetcher reload, then refreshResources, then refreshProjects.
        if(resourceChanged){
            resourceChanged();
        }
        if(commentChanged){
            commentChanged();
        }
        if(projectChanged){
            projectChanged();
        }  
	}
	
	
	/**
	 * The fetcher is reset synchronously on the calling thread; only the reload runs later, in
	 * resourceRefresher.
	 */
	protected void refreshResourceList(){
		if(contentsViewer == null)
			return;
		
		ResourceFetcher fetcher = (ResourceFetcher)contentsViewer.getProperty(ResourceFetcher.class.getName());
		//reset the fetcher, then reload it in the background
        fetcher.reset();
        resourceRefresher.schedule();
	}
	
	/**
	 * Only root children that implement DashboardRefresh are notified; the root's child is the
	 * contents edit part set in createContentsViewer.
	 */
	protected void projectChanged(){
		
		RootEditPart editPart = contentsViewer.getRootEditPart();
		List children = editPart.getChildren();
		for(int i=0;i<children.size();i++){
			if(children.get(i) instanceof DashboardRefresh){
				((DashboardRefresh)children.get(i)).refreshProjects();
			}
		}		
	}
	
	/**
	 * Same walk over the root's children as projectChanged, calling refreshComments.
	 */
	protected void commentChanged(){
		
		RootEditPart editPart = contentsViewer.getRootEditPart();
		List children = editPart.getChildren();
		for(int i=0;i<children.size();i++){
			if(children.get(i) instanceof DashboardRefresh){
				((DashboardRefresh)children.get(i)).refreshComments();
			}
		}
	}
	
	
	/**
	 * Same walk again, calling refreshResources.
	 */
	protected void resourceChanged(){
		
		RootEditPart editPart = contentsViewer.getRootEditPart();
		List children = editPart.getChildren();
		for(int i=0;i<children.size();i++){
			if(children.get(i) instanceof DashboardRefresh){
				((DashboardRefresh)children.get(i)).refreshResources();
			}
		}
	}
	
	
	
    /**
     * Does nothing when the page started in its error state, even if the repository is now
     * reachable, because the viewers are never created later; otherwise it repeats the
     * availability check before rebuilding the header, reloading the fetcher and refreshing each
     * root child.
     */
    public void refresh() {
        if(headerViewer == null || !isRepositoryAvailable(dashboard.getRepository()))
            return;
        
        initializeHeaderViewer(); 
        refreshResourceList();
		
		// Refresh all children of the root edit part
		RootEditPart editPart = contentsViewer.getRootEditPart();
		List children = editPart.getChildren();
		for(int i=0;i<children.size();i++){
		    EditPart part = (EditPart)children.get(i);
		    part.refresh();
		}
	}
}
