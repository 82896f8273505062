package com.ibm.rdm.ui.gef.contexts;

import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.repository.client.listener.QueuedBatchResourceEvent;
import com.ibm.rdm.repository.client.listener.RenameEvent;
import com.ibm.rdm.repository.client.listener.ResourceChangeListener;
import com.ibm.rdm.repository.client.listener.ResourceChangeNotifier;
import com.ibm.rdm.repository.client.listener.ResourceEvent;
import com.ibm.rdm.ui.gef.Messages;
import com.ibm.rdm.ui.gef.base.facade.GEFFacade;
import com.ibm.rdm.ui.gef.editmodel.EditModel;
import com.ibm.rdm.ui.gef.editmodel.EditModelEvent;
import com.ibm.rdm.ui.gef.editmodel.EditModelListener;
import com.ibm.rdm.ui.gef.editmodel.ModelManager;
import com.ibm.rdm.ui.gef.editor.IRRCEditorPart;

import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.draw2d.Cursors;
import org.eclipse.emf.common.util.URI;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.EditorPart;
import org.eclipse.ui.part.WorkbenchPart;

/**
 * Base editor implementation
 * <ul>
 * <li> the root context via setRootContext() </li>
 * <li> the input via init() </li>
 * <li> the edit model via setEditModel()</li>
 * </ul>
 *  
 */
public abstract class RootContextEditor extends EditorPart implements IRRCEditorPart {

	/** if we are in a recursion problem we watch for a recursive problem using this flag */
	private boolean askingRoot;

	/** the editor model */
	private EditModel editModel;
	/**
	 * Stays null until this editor's model is renamed; from then on getTitleToolTip returns this
	 * value instead of the workbench tooltip.
	 */
	private String newTooltip;

	/** observes changes in the editor model */
	EditModelListener modelListener = new EditModelListener() {

		// the revision document opened from a revision container,
		// checked in again when the revision is closed
		protected EditModel revisionDocument;
		/**
		 * Reacts to dirty state changes and to revisions being opened or closed
		 */
		public void documentChanged(EditModelEvent event) {

			// Every type 1 event refires the dirty property, but the part name is reset to the
			// model name only when the model reports it is no longer dirty.
			if (event.type == 1) {
				firePropertyChange(PROP_DIRTY);
				if (!isDirty()) { 
					setPartName(getModelName());
				}
		
			} else if (event.type == 32) {
				// Type 32 events are ignored unless the root context is a
				// RevisionContainerRootContext.
				if (!(getRootContext() instanceof RevisionContainerRootContext))
					return;
				final RevisionContainerRootContext rootContext = (RevisionContainerRootContext)getRootContext();
				
				ProgressMonitorDialog progress = new ProgressMonitorDialog(getEditorSite().getShell());
				try {
					// With fork false the runnable runs on the UI thread, which lets it set the
					// shell cursor. With cancelable false the user cannot abort the checkout.
					progress.run(false,false, new IRunnableWithProgress() {
						
						public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
							// show busy cursor on editor site
							getEditorSite().getShell().setCursor(Cursors.WAIT);
							try {
								// find the latest revision of the root that is in our composite and 
								// open it for editing
								revisionDocument = getModelManager().checkoutEditModel(
										URI.createURI(GEFFacade.getInstance().getLatestRevisionUrl(editModel)));
								// show that revision
								rootContext.revealRevision(revisionDocument);
							} catch (MalformedURLException e) {
								// The cursor reset after the try block is skipped on this path, so
								// it is reset here before the exception is wrapped.
								getEditorSite().getShell().setCursor(null);
								throw new InvocationTargetException(e);
							}
							getEditorSite().getShell().setCursor(null);
						}
					});
				} catch (Exception ex) {
					// Any failure, including a failed checkout, is logged and shown with the
					// save-failed messages.
					RDMPlatform.log("com.ibm.rdm.ui.gef.base", Messages.EditModel_Save_Failed, ex, IStatus.ERROR);
					MessageDialog.openError(
							PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
							Messages.EditModel_Save_Failed_Title,
							NLS.bind(Messages.EditModel_Resource_Could_Not_Save, ex.getLocalizedMessage()));
				}
			} else if (event.type == 64) {
				if (!(getRootContext() instanceof RevisionContainerRootContext))
					return;
				
				final RevisionContainerRootContext rootContext = (RevisionContainerRootContext)getRootContext();
				// The revision view is closed before the revision document from the last type 32
				// event is checked in.
				rootContext.closeRevision();
				getModelManager().checkinEditModel(revisionDocument);
			}
		}
		
	};
	
	ResourceChangeListener renameListener = new ResourceChangeListener() {
		
		public void repositoryChanged(QueuedBatchResourceEvent event) {
			// not needed
		}

		@SuppressWarnings("deprecation")
		public void repositoryChanged(ResourceEvent event) {
			// Only renames of the resource this editor holds count, matched by an exact comparison
			// of the URI strings.
			if( event instanceof RenameEvent && getEditModel().getURI().toString().equals(event.url.toString())){
				RenameEvent e = (RenameEvent)event;
				String oldName = getPartName();
				setPartName(e.getName());
				try {
					// The old name is quoted so regex characters in names are taken literally, and
					// only its first occurrence is replaced. Any exception leaves the part name
					// updated but the tooltip unchanged.
					newTooltip = getTitleToolTip().replaceFirst(Pattern.quote(oldName), Matcher.quoteReplacement(e.getName()));
					setTitleToolTip(newTooltip);
				} catch(Exception ex) {
					//ignore
				}
			}
		}
		
		public boolean canProcessQueuedEvents() {
			return false;
		}
	};

	protected ResourceManager resourceManager = new LocalResourceManager(JFaceResources.getResources());
	private RootContext rootContext;

	@Override
	public String getTitleToolTip() {
		if(newTooltip != null){ 
			return newTooltip;
		} else { 
			return super.getTitleToolTip();
		}
	}
	
	/**
	 * Delegates to the root context.
	 * 
	 * @see IEditorPart#createPartControl(org.eclipse.swt.widgets.Composite)
	 */
	public void createPartControl(Composite parent) {
		getRootContext().createPartControl(parent);
	}
	
	/** Disposes the root context and releases the edit model. */
	public void dispose() {
		// The edit model is released even if disposing the root context throws.
		try {
			rootContext.dispose();
		} finally {
			releaseEditModel();
		}
		
		resourceManager.dispose();
		ResourceChangeNotifier.getInstance().removeListener(renameListener);
		super.dispose();

		// This is cleared last. Any later doSave, setFocus or getAdapter call dereferences it and
		// throws NullPointerException.
		rootContext = null;
	}

	/**
	 * Delegates saving to the root context.
	 * 
	 * @see IEditorPart#doSave(IProgressMonitor)
	 */
	public void doSave(IProgressMonitor monitor) {
		rootContext.doSave(monitor);
	}

	/**
	 * Not allowed, throws {@link RuntimeException}.
	 * @see IEditorPart#doSaveAs()
	 * @see #isSaveAsAllowed()
	 */
	public void doSaveAs() {
		throw new RuntimeException("doSaveAs must be overridden");
	}

	/**
	 * Delegates to the root context.
	 * @see IEditorPart#getAdapter(java.lang.Class)
	 */ 
	@SuppressWarnings("unchecked")
	public Object getAdapter(Class type) {
		// If the root context's adapter lookup calls back into this method, the inner call uses
		// the EditorPart default instead of recursing.
		if (askingRoot) {
			// avoid recursion if we are messing up the root context later
			return super.getAdapter(type);
		}
		askingRoot = true;
		try {
			return rootContext.findAdapter(type);
		} finally {
			askingRoot = false;
		}
	}

	/**
	 * Gives access to the edit model.
	 * The model is bound to the editor after {@link #init(IEditorSite, IEditorInput)}
	 * @see #setEditModel(EditModel)
	 */
	protected EditModel getEditModel() {
		return editModel;
	}

	/**
	 * @return a model manager for the editable resources wrapped in the editor
	 */
	protected abstract ModelManager getModelManager();

	/**
	 * Gives access to the root context
	 */
	protected RootContext getRootContext() {
		return rootContext;
	}

	/**
	 * Binds the page to the new editor site and input
	 * and opens the model.
	 * The new input is opened as the new model
	 * @see #setEditModel(EditModel)
	 * @see #setInput(IEditorInput)
	 */
	public void init(IEditorSite site, IEditorInput input) throws PartInitException {
		// setRootContext must have run before this, because setEditModel calls rootContext.init.
		// The rename listener is added only after the checkout succeeds.
		setSite(site);
		setInput(input);
		setPartName(input.getName());
		setEditModel(getModelManager().checkoutEditModel(input));
		
		ResourceChangeNotifier.getInstance().addListener(renameListener);	
	}

	/** Delegates to model for dirty state. */
	public boolean isDirty() {
		// Without a model, either before init or after release, the editor is reported as not
		// dirty.
		return (getEditModel() == null) ? false : getEditModel().isDirty();
	}

	/**
	 * Always returns false, not allowed.
	 * @see #doSaveAs()
	 */
	public boolean isSaveAsAllowed() {
		return false;
	}

	/**
	 * Ends the edit model.
	 * Removes the model change observer.
	 * @see #modelListener
	 */
	protected void releaseEditModel() {
		if (editModel != null) {
			getModelManager().checkinEditModel(editModel);
			editModel.removePropertyListener(modelListener);
			// The field is nulled so a second release, for example from dispose, does nothing.
			editModel = null;
		}
	}

	/**
	 * Installs a new edit model to paint and edit
	 * Swapping the model is currently not allowed
	 */
	protected void setEditModel(EditModel document) {
		// Only one model per editor. Release the current model before installing another, or the
		// assertion fails.
		Assert.isTrue(editModel == null, "Swapping the editor's document not anticipated");
		editModel = document;
		editModel.addPropertyListener(modelListener);
		// The tooltip defaults to the model URI until a rename replaces it.
		setTitleToolTip(document.getURI().toString());
		
		rootContext.init(getEditModel());
	}

	/**
	 * @see IEditorPart#setFocus()
	 */
	public void setFocus() {
		rootContext.setFocus();
	}
	
	protected void setRootContext(RootContext rootContext) {
		this.rootContext = rootContext;
	}

	protected String getModelName() {
		return getEditModel().getName();
	}	
	
	/**
	 * Marks the current state of the edit model as the save location.
	 * @see IRRCEditorPart#setDirty(boolean)
	 */
	public void setDirty(boolean dirtyState) {
		getEditModel().markSaveLocation();
	}
}
