package com.ibm.rdm.ui.gef.editmodel;

import com.ibm.rdm.base.resource.BaseResource;
import com.ibm.rdm.core.Tracing;
import com.ibm.rdm.ui.gef.Messages;
import com.ibm.rdm.ui.gef.internal.Debug;
import com.ibm.rdm.ui.gef.operations.DefaultResourceSaveHandler;
import com.ibm.rdm.ui.gef.operations.IResourceSaveHandler;
import com.ibm.rdm.ui.gef.operations.IResourceSaveable;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.util.SafeRunnable;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public class EditModel implements IAdaptable, IResourceSaveable {

	/**
	 * PRE_MASK covers event codes 1, 2 and 4 (1+2+4 = 7); 4 is the edit-begin code.
	 */
	final public static int PRE_MASK = 7;
	
	/**
	 * POST_MASK covers codes 8, 16 and 32 (8+16+32 = 56), which are edit end, edit complete and
	 * merge begin; merge end (64) falls outside both masks.
	 */
	final public static int POST_MASK = 56;
	
	protected DomainNotifier domainNotifier = new DomainNotifier();
	
	ListenerList listeners = new ListenerList(ListenerList.IDENTITY);
	
	private Resource resource;
    
    private CommandStack commandStack;
    
    private boolean isDirty = false;
    
	protected boolean isReadOnly;

	protected boolean isRevision;

	private ResourceSet set;

	private final URI uri;

	/**
	 * Reference count kept by ModelManager; it is only changed while the manager's lock is held.
	 */
	int usageCount;
	
	// 0 = no merge in progress, 1 = merging
	private int mergeState = 0;

	private static IResourceSaveHandler defaultSaveHandeler = new DefaultResourceSaveHandler();
	
	
	/**
     * Creates an edit model for the resource at the given URI.
     */
    public EditModel(URI uri) {
    	this.uri = uri;

		isReadOnly = calculateIsReadOnly(uri);
		
	    isRevision = calculateIsRevision(uri);
	    
	    if (Debug.TRACE_DOCUMENTS) {
	    	Tracing.message(">>> Document created: " + uri); //$NON-NLS-1$
	    }
    }

    public void addDomainListener(DomainListener listener){
    	domainNotifier.addListener(listener);
    }

    public void addPropertyListener(EditModelListener listener) {
        listeners.add(listener);
    }

    /**
     * Creates the resource set used to load the resource of this model.
     * 
     * @return the ResourceSet to be used
     */
    protected ResourceSet createResourceSet() {
        return new ResourceSetImpl();
    }

    public void dispose() {
    	// Removing the notifier detaches domain listeners from the resource; the resource itself
    	// is not unloaded.
    	if (resource != null)
    	    resource.eAdapters().remove(domainNotifier);
    	if (Debug.TRACE_DOCUMENTS) {
    		Tracing.message("<<< Document disposed: " + getURI()); //$NON-NLS-1$
    	}
    }

    public void doSave(IProgressMonitor monitor, ProgressMonitorDialog dialog, IResourceSaveHandler saveHandler) {
		try {
			// The save mark and clean state are set only after save returns, so a failed save
			// leaves the model dirty.
			getResource().save(null);

			// mark the save location now that we've finished saving
		    getCommandStack().markSaveLocation();

		    // mark this manager as clean
			setDirty(false);
	    } catch (Exception exception) {
	    	// A null handler falls back to the shared default handler.
	    	IResourceSaveHandler handler = saveHandler != null ? saveHandler : defaultSaveHandeler;
	    	handler.handleSave(this, monitor, dialog, exception);
	    }
    }
    
    public void doSave(IProgressMonitor monitor, ProgressMonitorDialog dialog) {
    	doSave(monitor, dialog, null);
    }

    protected void fireEvent(final EditModelEvent event) {
		Object[] list = listeners.getListeners();
		for (int i = 0; i < list.length; i++) {
			final Object listener = list[i];
			// Each listener runs inside SafeRunnable, so one failing listener does not stop the
			// others from being notified.
			SafeRunnable.run(new SafeRunnable() {

				/*
				 * @see ISafeRunnable#run()
				 */
				public void run() throws Exception {
					((EditModelListener) listener).documentChanged(event);
				}
			});
		}
    }

    public Object getAdapter(Class required) {
		return null;
	}

	public String getName() {
		if (getResource() instanceof BaseResource) {
	    	// This assumes a BaseResource always has a root element; a null name falls back to the
	    	// decoded last URI segment.
	    	String name = ((BaseResource)getResource()).getRootElement().getName();
	    	if (name != null)
	    	    return name;
		}
		return URI.decode(getURI().lastSegment());
	}

	public CommandStack getCommandStack() {
		if (commandStack == null) {
			commandStack = createCommandStack();
		}
		return commandStack;
	}

    /**
     * Returns the <code>Resource</code>. If the resource has not been
     * loaded yet it is loaded from this model's URI.
     * 
     * @return the Resource for this model if available; null otherwise
     */
    public Resource getResource() {
        if(resource == null){
            // Loads on demand on the first call; the domain notifier is attached only once because
            // the resource is cached afterwards.
            resource = getResourceSet().getResource(uri, true);
            if(resource != null)
        	    resource.eAdapters().add(domainNotifier);
        }
        return resource;
    }

    protected ResourceSet getResourceSet () {
    	if (set == null)
    	    setResourceSet(createResourceSet());
    	return set;
	}

    public URI getURI() {
        return uri;
    }

    public boolean isDirty() {
        return isDirty;
    }

    /**
	 * Returns whether the document is neither read-only nor a revision
	 * @return boolean
	 */
	public boolean isEditable() {
		return !isReadOnly && !isRevision;
	}

    public boolean isReadOnly() {
    	return isReadOnly;
    }

	public boolean isRevision() {
    	return isRevision;
    }

	public void removeDomainListener(DomainListener listener){
		domainNotifier.removeListener(listener);
    }

	public void removePropertyListener(EditModelListener listener) {
        listeners.remove(listener);
    }

	/**
     * Sets the dirty state of this model. true == dirty, false == saved.
     * 
     * @param dirty
     */
    protected void setDirty(boolean dirty) {
        // only fire propertyChanged if the dirty state has changed
        if (isDirty == dirty)
            return;

        isDirty = dirty;
        fireEvent(new EditModelEvent(this, 1));
    }

    protected boolean calculateIsReadOnly(URI uri) {
        return false;
    }

	protected boolean calculateIsRevision(URI uri) {
    	return false;
    }


	protected void setResourceSet(ResourceSet set) {
		
		this.set = set;
	}

    public CommandStack createCommandStack() {
        return new EditModelCommandStack(this);
    }

    public void notifyEditNotAllowed () {
    	Shell parent = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
		MessageDialog.openError(parent, 
			Messages.EditModel_Unmodifiable_Artifact, 
			getEditNotAllowedReason());
	}

	protected String getEditNotAllowedReason() {
		return isRevision() ? Messages.EditModel_Revision_No_Modify : Messages.EditModel_Improper_Permissions;
	}
	
	protected void notifyEditBegin() {
		
		// notify model listeners first, then the domain listeners
		fireEvent(new EditModelEvent(this, 4));
		
		// Domain listeners are reached through the notifier's own list, separate from the property
		// listeners.
		Object[] list = domainNotifier.listeners.getListeners();
		for (Object object : list) {
			((DomainListener)object).beginBatchProcessing();
		}
	}
	
	protected void notifyEditComplete () {
    	fireEvent(new EditModelEvent (this, 16));
	    // Dirty state follows the command stack, so undoing back to the save point marks the model
	    // clean again.
	    setDirty(getCommandStack().isDirty());
	}
	
	protected void notifyEditEnd() {
		Object[] list = domainNotifier.listeners.getListeners();		
		for (Object object : list) {
			((DomainListener)object).endBatchProcessing();
		}
		
		// notify model listeners after the domain listeners
		fireEvent(new EditModelEvent(this, 8));
	}

    /**
     * Notify all listeners of merge begin. 
     * 
     * The event is sent only when transitioning from the non-merge to the 
     * merge state.
     */
	public void notifyMergeBegin() {
		// Repeated begin calls fire only one event until notifyMergeEnd resets the state.
		if (getMergeState()!=1) {
			setMergeState(1);
			fireEvent(new EditModelEvent(this, 32));
		}
	}

	public void notifyMergeEnd() {
		if (getMergeState()!=0) {
			setMergeState(0);
			fireEvent(new EditModelEvent(this, 64));
		}
	}

	/**
	 * Only the write is synchronized; the check in notifyMergeBegin/End and the read in
	 * getMergeState are not, so the check and set together are not atomic.
	 */
	synchronized private void setMergeState(int mergeState) {
		this.mergeState = mergeState;
	}
	
	public int getMergeState() {
		return mergeState;
	}

	/**
	 * Marks the current command stack position as saved without writing the resource.
	 */
	public void markSaveLocation() {
		getCommandStack().markSaveLocation();
	    setDirty(false);
	}

}
