package com.ibm.rdm.ui.gef.contexts;

import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.query.model.FetchProperties;
import com.ibm.rdm.repository.client.utils.RepositoryList;
import com.ibm.rdm.ui.gef.Messages;
import com.ibm.rdm.ui.gef.actions.StyleProvider;
import com.ibm.rdm.ui.gef.editmodel.EditModel;
import com.ibm.rdm.ui.gef.operations.IResourceSaveHandler;
import com.ibm.rdm.ui.gef.utils.EditorUtils;
import com.ibm.rdm.ui.gef.utils.RepositoryConnectionFailedDialog;
import com.ibm.rdm.ui.gef.utils.RepositoryConnectionRunner;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.gef.DefaultEditDomain;
import org.eclipse.gef.EditDomain;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IWorkbenchPartSite;

/**
 * Extends ControlContext to add support for a command stack and edit domain.
 * This is typically a root context for an editor. Thus, this is the starting
 * point of the context tree for this editor.
 * 
 * Clients may implement to provide a root context for their own editors.
 * 
 *
 */
public abstract class RootContext extends ControlContext<EditModel> {
	
	private EditDomain editDomain;
	private IEditorPart editor;

	public RootContext(IEditorPart editor) {
		this.editor = editor;
	}

    /**
     * Clients should override to implement the actions available in this 
     * context 
     * @param service
     */
    protected void buildActions(ActionService service) {
        RootActionFactory.contributeActions(service);
    }

    
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.rdm.ui.gef.contexts.ControlContext#dispose()
	 */
	public void dispose() {
		if(editDomain != null)
			editDomain.setActiveTool(null); // ensure active tool is removed.
		super.dispose();
	}

	/**
	 * Clients can override to provide a save handler
	 * 
	 * @return
	 */
	protected IResourceSaveHandler getSaveHandler() {
		return null;
	}
	
	/**
	 * Saves the input edit model, showing progress in a dialog.
	 * 
	 * @param monitor
	 *            the progress monitor to report progress to
	 */
	public void doSave(IProgressMonitor monitor) {
		IWorkbenchPartSite site = findAdapter(IWorkbenchPartSite.class);
		ProgressMonitorDialog dialog = new ProgressMonitorDialog(site.getShell());
		getInput().doSave(monitor,dialog,getSaveHandler());
	}
	
	public <T> T findAdapter(Class<T> adapter){
		T result = super.findAdapter(adapter);
		if(result == null)
			result = editor.getAdapter(adapter);
		return result;
	}
	
	protected CommandStack getCommandStack() {
		return editDomain.getCommandStack();
	}
	
	public String getContextId() {
		return null;
	}
	
	protected IEditorPart getEditor(){
		return editor;
	}
	
	public void init(EditModel model) {
		initChildContexts(model);
		// Child contexts are set up before these adapters are registered, so they cannot look them
		// up while initChildContexts runs.
		putAdapter(RootContext.class, this);
		putAdapter(EditModel.class, model);
		Resource res = getResource(model);
		// A failed read returns null and stops init here: no edit domain, services or actions are
		// made, and the editor is already set to close.
		if(res == null)
			return;
		putAdapter(Resource.class,res);
		editDomain = initEditDomain(model);
		IWorkbenchPartSite site = editor.getSite();
		putAdapter(IWorkbenchPartSite.class, site);
		
		RootSelectionService selectionService = new RootSelectionService();
		site.setSelectionProvider(selectionService);
		installService(SelectionService.class, selectionService );
		putAdapter(IEditorSite.class, editor.getEditorSite());
		
		StyleService styleService = new RootStyleService();
		installService(StyleService.class, styleService );
		putAdapter(StyleProvider.class, styleService);
	
        ActionService actionService = new UpdatingActionService();
        installService(ActionService.class, actionService);
        buildActions(actionService);
        // super.init comes last, after the services and adapters it may look up are in place.
        super.init(model);
	}

    /**
	 * @return the root context editor domain.
	 */
	protected EditDomain initEditDomain(EditModel model) {
		EditDomain domain = new DefaultEditDomain(editor); 
		putAdapter(EditDomain.class, domain);
		CommandStack cs = model.getCommandStack();
		domain.setCommandStack(cs);
		putAdapter(CommandStack.class, cs);
		return domain;
	}
	
	protected void initChildContexts(EditModel model) {
		//template method for implementing init for each child. Called before the init of this context
	}
	
	/**
	 *  @return the artifact resource of this root context model.
	 */
	private Resource getResource(EditModel resourceModel) {
		// An array lets the anonymous runnable record a failure that this method reads once the
		// run is done.
		final boolean[] failed = {false};
		final EditModel input = resourceModel;
		Resource resource = RepositoryConnectionRunner.execute(Messages.RootContext_Reading_Artifact,new RepositoryConnectionRunner.RepositoryRunnable.Stub<Resource>(){
			public void handleException(Exception re) {
				failed[0] = true;
			}
			public Resource run() throws Exception {
				Resource resource = input.getResource();
				if (resource != null) {
					// FORCE_REFRESH fetches the properties from the repository again rather than
					// using a cached copy.
					FetchProperties.fetch(getRepository().getJFSRepository(),resource.getURI().toString(),FetchProperties.CachingPolicy.FORCE_REFRESH);
				}
				return resource;
			}
			public RepositoryConnectionFailedDialog.OptionalAction[] getOptionalActions() {
				return new RepositoryConnectionFailedDialog.OptionalAction[] {RepositoryConnectionFailedDialog.createCloseAllEditorsAction(RootContext.this.getEditor())};
			}
			protected Repository doGetRepository() {
				return RepositoryList.getInstance().findRepositoryForResource(input.getURI().toString());
			}
		});
		if (failed[0]) {
			EditorUtils.closeEditorAfterItsOpened(getEditor());
			return null;
		}
		return resource;
	}
}
