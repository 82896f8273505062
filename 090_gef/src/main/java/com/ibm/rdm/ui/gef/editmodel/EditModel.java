/*
 * Holds one EMF resource, loaded lazily from a URI, together with its command stack, dirty and
 * editability flags, and two listener sets. EditModelListeners receive dirty, edit and merge
 * events through fireEvent, while DomainListeners are reached through a DomainNotifier attached to
 * the resource as an adapter. EditModelCommandStack calls notifyEditBegin, notifyEditEnd and
 * notifyEditComplete around each command. Completion copies the stack's dirty state, and setDirty
 * fires DIRTY only when the flag actually changes. Saving writes the resource, marks the stack's
 * save location and clears the flag, and any failure is handed to a save handler.
 */
package com.ibm.rdm.ui.gef.editmodel;

import com.ibm.rdm.base.resource.BaseResource;
import com.ibm.rdm.core.Tracing;
import com.ibm.rdm.ui.gef.Messages;
import com.ibm.rdm.ui.gef.editor.input.EditorInputHelper;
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
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.PlatformUI;

/**
 * An EditModel provides bookkeeping for model editing.
 */
public class EditModel implements IAdaptable, IResourceSaveable {

	/**
	 * 7 << 0 is 7 (bits 1, 2, 4) and 7 << 3 is 56 (bits 8, 16, 32), matching GEF's PRE_ and POST_
	 * command stack state values that EditModelCommandStack tests.
	 */
	public static final int PRE_MASK = 	 7 << 0;
	public static final int POST_MASK =  7 << 3;
	
	protected DomainNotifier domainNotifier = new DomainNotifier();
	
	/**
	 * Identity comparison: adding the same listener twice keeps one entry, and removal matches by
	 * reference.
	 */
	ListenerList listeners = new ListenerList(ListenerList.IDENTITY);

	private Resource resource;

	private CommandStack commandStack;

	private boolean isDirty = false;

	protected boolean isReadOnly;

	protected boolean isRevision;

	private ResourceSet set;

	final private URI uri;

	/**
	 * Raised and lowered by ModelManager on checkout and checkin; this class never changes it.
	 */
	int usageCount;

	// 0 = no merge, 1 = merge ongoing
	private int mergeState = 0;

	private static IResourceSaveHandler defaultSaveHandeler = new DefaultResourceSaveHandler();
	
	public EditModel(URI uri) {
		this.uri = uri;
		// Computed once from the URI; the base versions return false, so a plain EditModel is
		// editable.
		isReadOnly = calculateIsReadOnly(uri);
		isRevision = calculateIsRevision(uri);
		if (Debug.TRACE_DOCUMENTS)
			Tracing.message(">>> Document created: " + uri); //$NON-NLS-1$
	}

	public EditModel(IEditorInput input) {
		this(EditorInputHelper.getURI(input));
	}

	public void addDomainListener(DomainListener listener) {
		domainNotifier.addListener(listener);
	}
	
	public void addPropertyListener(EditModelListener listener) {
		listeners.add(listener);
	}
	
	protected ResourceSet createResourceSet() {
		return new ResourceSetImpl();
	}
	
	public void dispose() {
		// Only detaches the notifier; the resource is not unloaded from its set.
		if (resource != null)
			resource.eAdapters().remove(domainNotifier);
		if (Debug.TRACE_DOCUMENTS)
			Tracing.message("<<< Document disposed: " + getURI()); //$NON-NLS-1$
	}
	
	public void doSave(IProgressMonitor monitor, ProgressMonitorDialog dialog, IResourceSaveHandler saveHandler) {
	  try {
		// On success the stack's save location is marked, so its isDirty turns false, and then
		// DIRTY fires. Any exception leaves the flag unchanged and goes to the handler, or to the
		// shared default handler when none is given.
		getResource().save(null);
		getCommandStack().markSaveLocation();
		setDirty(false);
	  } catch ( Exception exception ) {
	    if ( saveHandler == null )
	      saveHandler = defaultSaveHandeler; 
	    saveHandler.handleSave(this, monitor, dialog, exception );
	  }
	}
	
	public void doSave(IProgressMonitor monitor, ProgressMonitorDialog dialog) {
	  doSave(monitor,dialog,null);
	}
		
	protected void fireEvent(final EditModelEvent event) {
		Object[] list = listeners.getListeners();
		for (int i = 0; i < list.length; ++i) {
			final Object listener = list[i];
			// Each listener runs in its own SafeRunnable over a snapshot array, so one throwing
			// listener does not stop the rest.
			SafeRunnable.run(new SafeRunnable() {
				public void run() throws Exception {
					((EditModelListener) listener).documentChanged(event);
				}
			});
		}
	}
	
	public Object getAdapter(Class adapter) {
		return null;
	}

	public String getName() {			
		// getResource loads on demand; a non-null root element name wins, otherwise the decoded
		// last URI segment is used, e.g. "My%20Doc.xml" becomes "My Doc.xml".
		if(getResource() instanceof BaseResource) {
			String name = ((BaseResource)getResource()).getRootElement().getName();
			if(name != null) return name;
		}
		return URI.decode(getURI().lastSegment());
	}
	
	public CommandStack getCommandStack() {
		// Created once on first request through the overridable createCommandStack.
		if (commandStack == null)
			commandStack = createCommandStack();
		return commandStack;
	}
	
	public Resource getResource() {
		if (resource == null) {
			// Loads with loadOnDemand true; the notifier is attached once, on the call that first
			// loads the resource.
			resource = getResourceSet().getResource(uri, true);
      if ( resource != null ) {
		resource.eAdapters().add(domainNotifier);
      }
		}
		return resource;
	}
	protected ResourceSet getResourceSet() {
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
	
	public boolean isEditable() {
		return !isReadOnly && !isRevision;
	}
	
	public boolean isReadOnly() {
		return isReadOnly;
	}

	public boolean isRevision() {
		return isRevision;
	}

	public void removeDomainListener(DomainListener listener) {
		domainNotifier.removeListener(listener);
	}
	
	public void removePropertyListener(EditModelListener listener) {
		listeners.remove(listener);
	}

	protected void setDirty(boolean dirty) {
		// No event fires when the value does not change.
		if (isDirty == dirty)
			return;
		isDirty = dirty;
		fireEvent(new EditModelEvent(this, EditModelEvent.DIRTY));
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


	public void notifyEditNotAllowed() {
		Shell parent = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
		MessageDialog.openError(parent, Messages.EditModel_Unmodifiable_Artifact,
				getEditNotAllowedReason());
	}
	protected String getEditNotAllowedReason() {
		// A revision gets the revision message even if it is also read-only; every other case gets
		// the permissions message.
		if (isRevision())
			return Messages.EditModel_Revision_No_Modify;
		return Messages.EditModel_Improper_Permissions;
	}
	protected void notifyEditBegin() {
		// EDIT_BEGIN reaches property listeners before domain listeners start their batch.
		fireEvent(new EditModelEvent(this, EditModelEvent.EDIT_BEGIN));
		Object[] list = domainNotifier.listeners.getListeners();
		for (int i = 0; i < list.length; ++i)
			((DomainListener) list[i]).beginBatchProcessing();
	}
	
	protected void notifyEditComplete() {
		fireEvent(new EditModelEvent(this, EditModelEvent.EDIT_COMPLETE));
		// Reads the stack's dirty state after each command, so a frozen EditModelCommandStack
		// reports its preserved value here.
		setDirty(getCommandStack().isDirty());
	}
	protected void notifyEditEnd() {
		// Domain listeners end their batch before EDIT_END fires; the stack then runs its own
		// listeners and calls notifyEditComplete last.
		Object[] list = domainNotifier.listeners.getListeners();
		for (int i = 0; i < list.length; ++i)
			((DomainListener) list[i]).endBatchProcessing();
		fireEvent(new EditModelEvent(this, EditModelEvent.EDIT_END));
	}
		
	public void notifyMergeBegin() {
		// Only a state change fires an event, so two begin calls in a row give one MERGE_BEGIN.
		if (getMergeState() != 1) {
			setMergeState(1);
			fireEvent(new EditModelEvent(this, EditModelEvent.MERGE_BEGIN));				
		}
	}
	
	public void notifyMergeEnd() {
		if (getMergeState() != 0) {
			setMergeState(0);
			fireEvent(new EditModelEvent(this, EditModelEvent.MERGE_END));				
		}
	}
	
	private synchronized void setMergeState(int mergeState) {
		this.mergeState = mergeState;
	}
	
	public int getMergeState() {
		return mergeState;
	}
	
	public void markSaveLocation() {
		// Clears dirty state for callers that saved without going through doSave.
		getCommandStack().markSaveLocation();
		setDirty(false);
	}
}
