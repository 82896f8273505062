/*
 * Shows a review in a workbench editor whose contents depend on an asynchronous load. init
 * schedules a loading job, and its listener passes the result to the UI thread. There
 * loadCompleted stores the review, prepares the root context and rebuilds the controls, which show
 * a loading label, an error label, or a header above a flyout sidebar around the review sections.
 * Saving runs a job whose listener, also on the UI thread, restores the cursor and then clears the
 * dirty flag or reports the failure. A review listener sets the dirty flag, and getAdapter
 * consults the input URI, the root context and a local map in turn.
 */
package com.ibm.rdm.review.ui.editor;

import com.ibm.rdm.commenting.ui.CommentsSidebarSection;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.linking.ui.RDMLinkingPlugin;
import com.ibm.rdm.platform.ui.sidebar.FlyoutSidebarComposite;
import com.ibm.rdm.platform.ui.sidebar.IFlyoutStateListener;
import com.ibm.rdm.platform.ui.sidebar.SidebarContext;
import com.ibm.rdm.repository.client.Resource;
import com.ibm.rdm.repository.client.impl.ResourceImpl;
import com.ibm.rdm.review.ReviewLoadingJob;
import com.ibm.rdm.review.ReviewModelManager;
import com.ibm.rdm.review.ReviewSavingJob;
import com.ibm.rdm.review.model.ClientSideReview;
import com.ibm.rdm.review.model.ClientSideReviewStatus;
import com.ibm.rdm.review.model.ReviewListener;
import com.ibm.rdm.review.model.ReviewProperties;
import com.ibm.rdm.review.model.util.ServerInteractionJob;
import com.ibm.rdm.review.model.util.ServerInteractionJob.ServerInteractionListener;
import com.ibm.rdm.review.model.util.ServerInteractionJob.ServerInteractionStatus;
import com.ibm.rdm.review.ui.Messages;
import com.ibm.rdm.review.ui.ReviewUIPlugin;
import com.ibm.rdm.review.ui.editor.sidebar.artifactComments.ReviewArtifactCommentsSidebarSection;
import com.ibm.rdm.review.ui.editparts.ReviewHeaderEditPart;
import com.ibm.rdm.review.ui.sidebar.ReviewOverviewSection;
import com.ibm.rdm.review.ui.util.ReviewUtil;
import com.ibm.rdm.ui.gef.contexts.ControlContext;
import com.ibm.rdm.ui.header.HeaderContext;
import com.ibm.rdm.ui.gef.contexts.UIContext;
import com.ibm.rdm.ui.header.CustomRootEditPart;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.draw2d.Cursors;
import org.eclipse.draw2d.FigureCanvas;
import org.eclipse.emf.common.ui.URIEditorInput;
import org.eclipse.gef.DefaultEditDomain;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.gef.ui.parts.ScrollingGraphicalViewer;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.EditorPart;

public class ReviewEditor extends EditorPart {

    private Composite parent;
	/**
	 * loading is true from init until the load result reaches the UI thread, and errorEncountered
	 * is set only when that result is not OK. Together they decide what createPartControl shows.
	 */
	private boolean errorEncountered;
	private boolean loading;

	public static final String ID = "com.ibm.rdm.ReviewEditor"; //$NON-NLS-1$
	private GraphicalViewer headerViewer;
	
	/**
	 * Root of the context tree that the sidebar context is added to. It carries adapters derived
	 * from the review's URI and answers ClientSideReview lookups with the editor's current review.
	 */
	private class ReviewRootContext extends ControlContext<ClientSideReview>
	{
        @Override
        public void init(ClientSideReview input) {
            super.init(input);
			// If the review URI is not a valid URL, the error is logged and none of the Resource,
			// URL or CommandStack adapters is registered.
			try {
				URL url;
				url = new URL(input.getReviewInfo().getURI().toString());
				ResourceImpl impl = new ResourceImpl(url);
				putAdapter(Resource.class,impl);
				putAdapter(URL.class, url);
				putAdapter(CommandStack.class, new CommandStack());
			} catch (MalformedURLException e) {
				RDMPlatform.log(ReviewUIPlugin.getDefault().getBundle().getSymbolicName(),e);
			}
        }

        @Override
        public <T> T findAdapter(Class<T> adapter) {
            // This is answered from the editor field rather than from a stored adapter, so the
            // lookup yields null until loadCompleted has assigned review.
            if (ClientSideReview.class == adapter ) {
                return (T)ReviewEditor.this.review;
            }
            return super.findAdapter(adapter);
        }
	}
	/**
	 * Set by reviewListener and cleared only after a successful save. isDirty reports it.
	 */
	private boolean dirty = false;
	/**
	 * Computed by ReviewUtil.canEditReview once the review loads, then passed to the header and
	 * the sections. It stays false if the load fails.
	 */
	private boolean editable = false;
    /**
     * Local manager over the shared JFace registry. It is created in the constructor and disposed
     * in dispose, so resources allocated through it are released with the editor.
     */
    private ResourceManager resourceManager;
	private ReviewSections detail;
	private ClientSideReview review;
	private ReviewRootContext rootContext = new ReviewRootContext();
	/**
	 * Extra adapters registered through putAdapter. getAdapter consults them after the root
	 * context and returns an entry only if it is an instance of the requested type.
	 */
	private Map<Class,Object> adapters = new HashMap<Class,Object>();
	
	
	public ReviewEditor() {		
	    resourceManager = new LocalResourceManager(JFaceResources.getResources());
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.ui.ISaveablePart#doSave(org.eclipse.core.runtime.IProgressMonitor)
	 */
	@Override
	public void doSave(IProgressMonitor monitor) {
	    doSave(monitor,false);
	}
    /**
	 * Saves the review, either in a background job or directly on the calling thread.
	 * @param monitor
	 * @param uiThread
	 */
    public void doSave(IProgressMonitor monitor, boolean uiThread) {
	    // The wait cursor is set asynchronously on the UI thread, so it may appear after the job
	    // has started. saveCompleted resets it to an arrow.
	    Display d = PlatformUI.getWorkbench().getDisplay();
	    d.asyncExec(new Runnable() {

            @Override
            public void run() {
                parent.setCursor(Cursors.WAIT);
            }
	        
	    });
        ServerInteractionJob saveJob = new ReviewSavingJob(review,this.saveListener);
        // With uiThread false the job runs in the background; otherwise forceRun runs it on the
        // calling thread. In both cases the outcome reaches saveCompleted through saveListener.
        if ( !uiThread ) 
            saveJob.schedule();
        else
            saveJob.forceRun();
        
	}
    
	/* (non-Javadoc)
     * @see org.eclipse.ui.ISaveablePart#doSaveAs()
     */
    @Override
    public void doSaveAs() {
    }

 
    @Override
	public void init(IEditorSite site, IEditorInput input) throws PartInitException {
		setSite(site);
		setInput(input);
        // loading must be true before the job is scheduled, so that the first createPartControl
        // shows the loading label instead of building contents around a null review.
        loading = true;
        // The input must be a URIEditorInput, since any other input type fails this cast. Its URI
        // string identifies the review for the loading job.
        URIEditorInput uriInput = (URIEditorInput) input;
        ServerInteractionJob job = new ReviewLoadingJob(uriInput.getURI().toString(), this.loadListener,true);
        job.schedule();
	}
    
    /**
     * Called once the review has been loaded.
     * @param rev
     */
    private void init(ClientSideReview rev) {
        // The context gets the review's URI adapters before the editor registers itself. editable
        // must be set before forceRefresh builds the header and sections that read it.
        rootContext.init(rev);
        rootContext.putAdapter(IEditorPart.class, this);
        rev.addListener(this.reviewListener);
        setPartName(rev.getReviewInfo().getName());
        editable = ReviewUtil.canEditReview(rev);
    }

	/* (non-Javadoc)
	 * @see org.eclipse.ui.ISaveablePart#isDirty()
	 */
	@Override
	public boolean isDirty() {
		return dirty ;
	}
	/* (non-Javadoc)
	 * @see org.eclipse.ui.ISaveablePart#isSaveAsAllowed()
	 */
	@Override
	public boolean isSaveAsAllowed() {
		return false;
	}
	

	private void createHeader(Composite parent) {

        Composite header = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        header.setLayout(layout);
        GridData gd = new GridData(SWT.FILL, SWT.NONE, true, false);
        header.setLayoutData(gd);

        // The header is a GEF viewer whose canvas never shows scroll bars and fills only
        // horizontally, which leaves the remaining height to the sidebar.
        headerViewer = new ScrollingGraphicalViewer();
        headerViewer.setRootEditPart(new CustomRootEditPart());
        FigureCanvas canvas = (FigureCanvas) headerViewer.createControl(header);
        canvas.setScrollBarVisibility(FigureCanvas.NEVER);
        gd = new GridData(SWT.FILL, SWT.NONE, true, false);
        canvas.setLayoutData(gd);

        
        initializeHeaderViewer();

    }
	
	/* (non-Javadoc)
	 * @see org.eclipse.ui.part.WorkbenchPart#createPartControl(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	public void createPartControl(Composite parent) {
        this.parent = parent;
        GridLayout layout = new GridLayout();
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        layout.verticalSpacing = 0;
        parent.setLayout(layout);
        parent.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_WHITE));
		
		// Checked before errorEncountered: any finished load, failed or not, clears loading.
		if ( loading ) {
		    createLabelArea(Messages.Loading ,parent);
		    return;
		}
		
		if (errorEncountered) {
			createLabelArea(Messages.ReviewEditor_Could_Not_Open,parent);
			return;
		}

		createHeader(parent);

        // This point is reached only after a successful load, so review and editable are set for
        // the header, sidebar and detail built below.
        SidebarContext context = createSidebarContext(parent);
        FlyoutSidebarComposite sidebarComposite = new FlyoutSidebarComposite(parent, context, RDMLinkingPlugin.getDefault().getPluginPreferences());
        createDetail(sidebarComposite);
        sidebarComposite.setGraphicalControl(detail);
        sidebarComposite.applyStatePreference();
        sidebarComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        sidebarComposite.addFlyoutStateListener(new IFlyoutStateListener() {
            
            @Override
            public void stateChanged(boolean isShowing) {
                // Showing or hiding the flyout changes the space left to the sections, so the
                // detail is refreshed on every state change.
                ReviewEditor.this.detail.forceRefresh();
            }
        });

        
		
	}
	/**
	 * Shows a single label in place of the editor contents.
	 * @param text
	 * @param parent
	 */
	private void createLabelArea(String text,Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout());
		composite.setBackground(parent.getBackground());
		Label label = new Label(composite, SWT.NONE);
		label.setLayoutData(new GridData());
		label.setBackground(parent.getBackground());
		label.setText(text);
	}
	
	private SidebarContext createSidebarContext(Composite parent) {
        SidebarContext sbContext = new SidebarContext();
        // The overview section receives the raw load status stored by loadListener rather than the
        // review itself.
        sbContext.add(new ReviewOverviewSection(loadedReviewStatus));
        CommentsSidebarSection commentsSidebarSection = new CommentsSidebarSection();
        sbContext.add(commentsSidebarSection);
        // Registering the comments section lets getAdapter(CommentsSidebarSection.class) find it
        // through the adapters map.
        putAdapter(CommentsSidebarSection.class, commentsSidebarSection);
        sbContext.add(new ReviewArtifactCommentsSidebarSection());
        // The sidebar context is added under rootContext, the context that holds the review's
        // adapters.
        rootContext.add(sbContext);
        return sbContext;
    }
	
	public void putAdapter(Class type, Object adapter) {
	    adapters.put(type,adapter);
	}
	
	private void createDetail(Composite parent) {
		detail = new ReviewSections(parent,this, review,editable);
		// The sections' own listener is registered here and removed again in dispose.
		review.addListener(detail.reviewListener);
		
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.part.WorkbenchPart#setFocus()
	 */
	@Override
	public void setFocus() {
	
	}

	protected void initializeHeaderViewer(){
        // The HeaderContext is stored as a viewer property keyed by the UIContext class name.
        headerViewer.setProperty(UIContext.class.getName(), new HeaderContext());
        ReviewHeaderEditPart header = new ReviewHeaderEditPart(this.review, editable, this);
        headerViewer.setContents(header);
        DefaultEditDomain domain = new DefaultEditDomain(this);
        headerViewer.setEditDomain(domain);
		// The header edit part registers its own listener, so it receives review change
		// notifications directly.
		review.addListener(header.reviewListener);
	}
	
    /**
     * 
     * @return ResourceManager for this editor
     */
    public ResourceManager getResourceManager() {
        return resourceManager;
    }

	@Override
	public void dispose() {
		// review is null when the load failed or has not finished. In that case there are no
		// listeners to remove and no edit model to check in.
		if (review != null) {
			review.removeListener(this.reviewListener);
			if (this.detail != null)
				review.removeListener(this.detail.reviewListener);
			String uri = review.getReviewInfo().getURI();
			// Checks the edit model back in to ReviewModelManager under the review's URI.
			ReviewModelManager.getInstance().checkinEditModel(uri);
		}
		rootContext.dispose();
		resourceManager.dispose();
		super.dispose();
	}

    /* (non-Javadoc)
     * @see org.eclipse.core.runtime.IAdaptable#getAdapter(java.lang.Class)
     */
    @Override
    public Object getAdapter(Class adapter) {
        // Resource lookups are answered first, with a new ResourceImpl built from the editor
        // input's URI on each call. If that URI is not a valid URL, the lookup falls through to
        // the root context.
        if ( adapter == Resource.class ) {
            URIEditorInput uei = (URIEditorInput) getEditorInput();
            URL url;
            try {
                url = new URL(uei.getURI().toString());
                return new ResourceImpl(url);
            } catch (MalformedURLException e) {
            }
        }
            
        Object o = rootContext.findAdapter(adapter);
        if ( o != null )
            return o;
        Object result = adapters.get(adapter);
        // isInstance is false for null, so a missing key also goes on to the superclass.
        if ( adapter.isInstance(result)) {
            return result;
        }
        return super.getAdapter(adapter);
    }
    
    private void loadCompleted(ServerInteractionStatus status) {
        IStatus iStatus = status.getStatus();
        if ( iStatus.getSeverity() == IStatus.OK ) {
            loading = false;
            // On success the job result is cast to ClientSideReview.
            review = (ClientSideReview) status.getResult();
            init(review);
        } else {
            // On failure errorEncountered is set and loading is cleared, so the rebuilt control
            // shows the could-not-open label.
            RDMPlatform.log(ReviewUIPlugin.getPluginId(),Messages.ReviewEditor_Could_Not_Open,iStatus.getException(),IStatus.ERROR);
            loading = false;
            errorEncountered = true;
        }
        // The controls are rebuilt in both cases, because createPartControl chooses its contents
        // from the flags that have just changed.
        forceRefresh();
    }
   
    private void saveCompleted(ServerInteractionStatus status) {
        parent.setCursor(Cursors.ARROW);
        IStatus iStatus = status.getStatus();
        if ( iStatus.getSeverity() == IStatus.OK ) {
                        // Only a successful save clears dirty. PROP_DIRTY makes the workbench
                        // query isDirty again.
                        dirty = false;
                        this.firePropertyChange(PROP_DIRTY);
        }
        else {
            RDMPlatform.log("com.ibm.rdm.review.ui",iStatus.getMessage(),iStatus.getException(),IStatus.ERROR); //$NON-NLS-1$
            // The dialog text uses the exception's message, so a failed status must carry an
            // exception.
            MessageDialog.openError(ReviewUIPlugin.getActiveShell(), Messages.ReviewEditor_Save_Failed, 
                    NLS.bind(Messages.ReviewEditor_Review_Not_Saved ,iStatus.getException().getMessage()));

        }
    }

    private ServerInteractionStatus loadedReviewStatus;
    private ServerInteractionListener loadListener = new ServerInteractionListener() {
        public void serverInteractionComplete(final ServerInteractionStatus status) {
            // The status is stored before switching threads, so createSidebarContext can hand it
            // to the overview section once the controls are rebuilt.
            loadedReviewStatus = status;
            Display d = PlatformUI.getWorkbench().getDisplay();
            // Job completion arrives off the UI thread. asyncExec moves the handling to the
            // display thread, where widgets may be touched.
            d.asyncExec(new Runnable() {
                public void run() {
                    loadCompleted(status);
                }
            });
        }
    };

	private ServerInteractionListener saveListener = new ServerInteractionListener() {
	    public void serverInteractionComplete(final ServerInteractionStatus status) {
	        Display d = PlatformUI.getWorkbench().getDisplay();
            d.asyncExec(new Runnable() {
                public void run() {
        	        saveCompleted(status);
                }
            });
	    }
	};
	
	
	/**
	 * Marks the editor dirty only when the review is in Draft, Paused or Complete status and the
	 * change concerns artifacts, instructions, description, name, due date or participants. For
	 * example, a NAME change on a Draft review sets dirty, while the same change in any other
	 * status is ignored. PROP_DIRTY is fired on every matching change, even when the editor is
	 * already dirty.
	 */
	ReviewListener reviewListener = new ReviewListener() {
        public void reviewChanged(Object property) {
            if ( (review.getStatus() == ClientSideReviewStatus.Draft ||
                  review.getStatus() == ClientSideReviewStatus.Paused || 
                  review.getStatus() == ClientSideReviewStatus.Complete ) &&
                  ( property == ReviewProperties.ARTIFACTS ||
                    property == ReviewProperties.INSTRUCTIONS || 
                    property == ReviewProperties.DESCRIPTION ||
                    property == ReviewProperties.NAME ||
                    property == ReviewProperties.DUE_DATE ||
                    property == ReviewProperties.PARTIPCANTS ) ) {
	            
                dirty = true ;
                // inform interested parties that the dirty state changed
                ReviewEditor.this.firePropertyChange(IEditorPart.PROP_DIRTY);
            }
        }
    };
	

    
	/**
	 * Disposes every child of parent and runs createPartControl again. Redraw is suspended during
	 * the swap, and layout places the new children afterwards. parent must already have been set
	 * by an earlier createPartControl.
	 */
	private void forceRefresh() {
	    parent.setRedraw(false);
	    Control [] children  = parent.getChildren();
	    for ( int i = 0 ; i < children.length ; i++ )
	        children[i].dispose();
	    createPartControl(parent);
	    parent.setRedraw(true);
	    parent.layout();
	}
}
