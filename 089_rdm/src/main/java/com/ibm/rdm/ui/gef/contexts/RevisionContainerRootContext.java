package com.ibm.rdm.ui.gef.contexts;

import com.ibm.rdm.ui.gef.editmodel.EditModel;
import com.ibm.rdm.ui.gef.operations.IResourceSaveHandler;
import com.ibm.rdm.ui.gef.operations.ResourceMergeHandler;

import org.eclipse.gef.DefaultEditDomain;
import org.eclipse.gef.EditDomain;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorPart;

/**
 * Extends RootContext for editors that can show a revision of the edited
 * resource next to the resource itself, with a merge header above both, so
 * that the changes in the revision can be resolved.
 */
public abstract class RevisionContainerRootContext extends RootContext {

	private GraphicalViewerContext mergeHeaderContext;
	protected GraphicalViewerContext revisionContentContext;
	protected GraphicalViewerContext revisionHeaderContext;
	private Composite revisionComposite;
	private SashForm sashFormComposite;
	protected EditModel revisionModel;
	private IResourceSaveHandler mergeHandler = new ResourceMergeHandler();	
	
	public RevisionContainerRootContext(IEditorPart editor) {
		super(editor);
	}
	
	/**
	 * Saving is done through a merge handler.
	 */
	@Override
	protected IResourceSaveHandler getSaveHandler() {		
		// Always the same ResourceMergeHandler, which MergeHeaderContext is given too, so saving
		// from the editor and from the merge header goes through one handler.
		return mergeHandler ;
	}

	@Override
	public final Control createPartControl(final Composite parent) {
		Composite contentComposite = createRootComposite(parent);
		// A null root composite means no merge layout, and the content is built straight into the
		// parent.
		contentComposite = contentComposite != null ? contentComposite : parent;
		 return doCreatePartControl(contentComposite);
	}

	/**
	 * Clients should implement this method to return a control to be presented
	 * in this editor.
	 * 
	 * @param parent
	 *            the parent composite
	 * @return the control implementation
	 */
	protected abstract Control doCreatePartControl(Composite parent);

	/**
	 * Clients can override this method to create a merge control (e.g
	 * sashform) and a control to host edit parts. The merge control should
	 * include a baseline header and a revision header to allow for resolution
	 * of the changes found in the revision. The host control, that shows the
	 * actual graph content, should be returned as a composite control. If there
	 * is no need for a merge editor type user interface then clients can choose
	 * to return null and just work with the provided parent.
	 * 
	 * @param parent
	 *            the parent composite that the implementation should use to
	 *            layout the controls
	 */
	protected Composite createRootComposite(Composite parent) {
		parent.setLayout(new FormLayout());
		sashFormComposite = new SashForm(parent, SWT.HORIZONTAL);
		// A sash width of 0 hides the divider while no revision is shown; revealRevision sets it
		// to 5.
		sashFormComposite.setSashWidth(0);
		FormData data = new FormData();
		data.left = new FormAttachment(0, 0);
		data.right = new FormAttachment(100, 0);
		data.top = new FormAttachment(0, 0);
		data.bottom = new FormAttachment(100, 0);
		sashFormComposite.setLayoutData(data);

		revisionComposite = new Composite(sashFormComposite, SWT.NONE);
		GridLayout gl = new GridLayout(1, false);
		gl.verticalSpacing = 0;
		gl.marginWidth = 0;
		gl.marginHeight = 0;
		revisionComposite.setLayout(gl);
		// Hidden until revealRevision, so only the content composite is seen at first.
		revisionComposite.setVisible(false);
			
		Composite contentComposite = new Composite(sashFormComposite, SWT.NONE);
		gl = new GridLayout(1, false);
		gl.verticalSpacing = 0;
		gl.marginWidth = 0;
		gl.marginHeight = 0;
		contentComposite.setLayout(gl);
		return contentComposite;
	}

	/**
	 * Clients should implement this method in order to create the contexts that
	 * should appear in the editor responsible for showing entries of a
	 * different resource to the reference resource. These usually include a
	 * header and content context.
	 * 
	 * @param revision
	 */
	protected abstract void createRevisionContexts(EditModel revision);

	private void doCreateRevisionContexts(EditModel resource) {
		// The merge header takes the main input, not the revision; subclasses then create the
		// revision header and content contexts.
		add(mergeHeaderContext = new MergeHeaderContext(getSaveHandler()));
		mergeHeaderContext.init(getInput());
		createRevisionContexts(resource);
	}

	/**
	 * Creates the controls of the revision header and content contexts, if
	 * present. Clients can override this method to create other controls.
	 * 
	 * @param composite
	 */
	protected void createRevisionControls(Composite composite) {
		if (revisionHeaderContext != null) {
			Control headerControl = revisionHeaderContext
					.createPartControl(composite);
			GridData gd = new GridData(GridData.FILL_HORIZONTAL);
			headerControl.setLayoutData(gd);
		}
            
		if (revisionContentContext != null) {
			Control revisionControl = revisionContentContext
					.createPartControl(composite);
			GridData gd = new GridData(GridData.FILL_BOTH);
			revisionControl.setLayoutData(gd);
		}
	}

	private void doCreateRevisionControls(Composite composite) {
		// The merge header is placed in the sash form's parent, not in the sash form, so it can
		// span the full width above both panes.
		Control mergeHeader = mergeHeaderContext
				.createPartControl(sashFormComposite.getParent());
		FormData data = new FormData();
		data.left = new FormAttachment(0, 0);
		data.right = new FormAttachment(100, 0);
		data.top = new FormAttachment(0, 0);
		mergeHeader.setLayoutData(data);

		// put the sashform below the merge header
		data = new FormData();
		data.left = new FormAttachment(0, 0);
		data.right = new FormAttachment(100, 0);
		// Attached to the bottom of the merge header so the sash form fills only the space left
		// below it.
		data.top = new FormAttachment(mergeHeader, 0);
		data.bottom = new FormAttachment(100, 0);
		sashFormComposite.setLayoutData(data);
		createRevisionControls(revisionComposite);
	}

	/**
	 * Clients call this method in order to open a revision of this current
	 * container.
	 * 
	 * @param resource
	 */
	public void revealRevision(EditModel resource) {
		revisionModel = resource;
		// Only the first reveal builds the controls; while a revision is open, a later call just
		// swaps revisionModel, and the contexts stay bound to the first revision.
		if (mergeHeaderContext == null) {
			doCreateRevisionContexts(resource);
			doCreateRevisionControls(revisionComposite);
			sashFormComposite.setSashWidth(5);
			mergeHeaderContext.getControl().setVisible(true);
			revisionComposite.setVisible(true);
			sashFormComposite.layout();
			sashFormComposite.getParent().layout();
		}
	}

	/**
	 * Disposes and removes the revision content and header contexts.
	 */
	protected void disposeRevision() {
		if (revisionContentContext != null) {
			revisionContentContext.dispose();
			if (!revisionContentContext.getControl().isDisposed()) {
				revisionContentContext.getControl().dispose();
			}
			remove(revisionContentContext);
			revisionContentContext = null;
		}

		if (revisionHeaderContext != null) {
			revisionHeaderContext.dispose();
			if (!revisionHeaderContext.getControl().isDisposed()) {
				revisionHeaderContext.getControl().dispose();
			}
			remove(revisionHeaderContext);
			revisionHeaderContext = null;
		}

	}

	/**
	 * Clients call this method in order to close the currently opened revision.
	 */
	public void closeRevision() {
		// Run later on the UI thread, so the caller may still be inside an event from a control
		// that this code disposes.
		Display.getCurrent().asyncExec(new Runnable() {
			public void run() {
			    try
			    {
				if (mergeHeaderContext != null) {
					sashFormComposite.setSashWidth(0);
					mergeHeaderContext.getControl().setVisible(false);
					revisionComposite.setVisible(false);
					mergeHeaderContext.dispose();
					if (!mergeHeaderContext.getControl().isDisposed()) {
						mergeHeaderContext.getControl().dispose();
					}
					remove(mergeHeaderContext);
					mergeHeaderContext = null;
					disposeRevision();
					// Gives the sash form the whole parent again, as in createRootComposite, now
					// that the header it was attached to is gone.
					FormData data = new FormData();
					data.left = new FormAttachment(0, 0);
					data.right = new FormAttachment(100, 0);
					data.top = new FormAttachment(0, 0);
					data.bottom = new FormAttachment(100, 0);
					sashFormComposite.setLayoutData(data);
					sashFormComposite.layout();
					sashFormComposite.getParent().layout();
					revisionModel = null;
				}
			    }catch(SWTException ex)
			    { // ignored: widgets may already be disposed
			    }
			}
		});
	}

	/**
	 * Returns the revision's command stack while the revision is active, so
	 * that commands on the revision go to its own stack.
	 */
    public <T> T findAdapter(Class<T> adapter){
    	// Commands go to the revision's own stack only while a revision context is enabled;
    	// otherwise the root stack is used.
    	if(adapter == CommandStack.class && revisionModel != null && isRevisionActive()){
    		return (T) revisionModel.getCommandStack();
    	}else{
    	    return super.findAdapter(adapter);
    	}
    }
	
    /**
     * Checks if the revision is active.
     *  
     * @return boolean
     */
	protected boolean isRevisionActive() {
		if(revisionContentContext != null  && revisionContentContext.isEnabled())
			return true;
		if(revisionHeaderContext != null && revisionHeaderContext.isEnabled())
			return true;
		return false;
	}
	
	/**
	 * @return the root context editor domain.
	 */
	protected EditDomain initEditDomain(EditModel input) {
		CommandStack cs =  input.getCommandStack();
		putAdapter(CommandStack.class, cs);
		// The domain asks findAdapter every time, so once a revision is active, undo and redo run
		// on the revision's stack with no swap needed.
		EditDomain domain = new DefaultEditDomain(getEditor()){
			public CommandStack getCommandStack() {
	    		CommandStack stack = findAdapter(CommandStack.class);
	    		if(stack == null)
	    			return super.getCommandStack();
	    		return stack;
	    	}
	    }; 
		putAdapter(EditDomain.class, domain);
		domain.setCommandStack(cs);
		return domain;
	}

}
