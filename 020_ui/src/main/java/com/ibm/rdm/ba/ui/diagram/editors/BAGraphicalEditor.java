/*
 * Base for editors that show an EMF element in a graphical viewer under a header, with GEF
 * commands routed through the platform operation history. setEditModel must run before the part
 * control is built, because it creates the root context that doCreatePartControl, the header and
 * the action registry all depend on. Commands run on an OperationHistoryCommandStack bound to this
 * editor's undo context, and getModelManager hands that same stack to the BAModelManager.
 * getAdapter gives out the element, resource, undo context and helpers that it creates lazily
 * through abstract factory methods. Dirty state combines the superclass check, the saveables and
 * asynchronous notifications from a resource adapter, and dispose unloads the resource and clears
 * the fields.
 */
package com.ibm.rdm.ba.ui.diagram.editors;

import com.ibm.rdm.ba.infra.ui.transaction.impl.TransactionalEditingDomainImpl;
import com.ibm.rdm.ba.ui.CommonUIPlugin;
import com.ibm.rdm.ba.ui.actions.BAExtendedActions;
import com.ibm.rdm.ba.ui.diagram.editors.contexts.EMFGraphicalEditorRootContext;
import com.ibm.rdm.ba.ui.domain.WorkbenchEditingDomainRegistry;
import com.ibm.rdm.ba.ui.util.ICommonEditorPart;
import com.ibm.rdm.base.Element;
import com.ibm.rdm.commenting.base.facade.CommentingFacade;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.linking.actions.AbstractLinksHelper;
import com.ibm.rdm.linking.actions.AbstractLinksOutgoingHelper;
import com.ibm.rdm.linking.requirements.ui.IRequirementSource;
import com.ibm.rdm.repository.client.utils.URLRedirector;
import com.ibm.rdm.ui.base.facade.UIFacade;
import com.ibm.rdm.ui.gef.actions.ExtendedActions;
import com.ibm.rdm.ui.gef.contexts.ActionService;
import com.ibm.rdm.ui.gef.contexts.ControlContext;
import com.ibm.rdm.ui.gef.contexts.RootContext;
import com.ibm.rdm.ui.gef.editmodel.EditModel;
import com.ibm.rdm.ui.gef.editmodel.ModelManager;
import com.ibm.rdm.ui.gef.editor.CommandStackSelectionManager;
import com.ibm.rdm.ui.gef.editor.IFragment;
import com.ibm.rdm.ui.gef.editor.IRRCEditorPart;
import com.ibm.rdm.ui.gef.notification.ViewerUpdateStrategy;
import com.ibm.rdm.ui.utils.BaseEditorUtil;
import com.ibm.rdm.ba.ui.diagram.editors.contexts.ElementHeaderContext;
import com.ibm.rdm.ba.ui.diagram.editors.contexts.ElementHeaderPartFactory;
import com.ibm.rdm.ui.header.customizations.IHeaderCustomization;
import com.ibm.rdm.ui.utils.ITitleImageDecorator;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.ObjectUndoContext;
import org.eclipse.core.commands.operations.OperationHistoryFactory;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.impl.AdapterImpl;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.gef.DefaultEditDomain;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.SelectionManager;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.gef.EditPartFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.ISaveablesSource;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.Saveable;

public abstract class BAGraphicalEditor 
	extends EMFGraphicalEditor 
	implements ISaveablesSource, ICommonEditorPart, IRRCEditorPart {

	
	/**
	 * Listens for resource modification changes and is used to update the dirty state.
	 */
	protected class ResourceModifiedListener extends AdapterImpl {
		/**
		 * Only a real change to a resource's isModified flag outside loading fires PROP_DIRTY. The
		 * event is posted with asyncExec to the site's display, so it runs on the UI thread after
		 * the current notification has finished.
		 */
		public void notifyChanged(Notification msg) { 
			// The notifier is cast to a resource, so this adapter must only ever be attached to
			// resources.
			Resource.Internal resource = (Resource.Internal)msg.getNotifier();
			if (!resource.isLoading() &&
				!msg.isTouch() && 
				msg.getFeatureID(Resource.class) == Resource.RESOURCE__IS_MODIFIED) {
				getSite().getShell().getDisplay().asyncExec(new Runnable() {
					public void run() {
						firePropertyChange(IEditorPart.PROP_DIRTY);
					}
				});
			}
		}	
	}
	/**
	 * dispose detaches this listener from its target and then clears the field.
	 */
	protected ResourceModifiedListener resourceModifiedListener = new ResourceModifiedListener();

	private IFragment fragment;
	private AbstractLinksHelper linksHelper;
	protected IRequirementSource requirementSource;
	/**
	 * Holds the images made for the decorated title, which are freed when dispose disposes this
	 * manager.
	 */
	private ResourceManager resourceManager = new LocalResourceManager(JFaceResources.getResources());
	private ControlContext commentsSection;

	private AbstractLinksOutgoingHelper outgoingLinksHelper;
	private EMFGraphicalEditorRootContext eMFGraphicalEditorRootContext;

	protected ExtendedActions extendedActions;
	
	/**
	 * getAdapter searches these contexts by exact runtime class, not by subtype.
	 */
	private List<ControlContext> customContexts = new ArrayList<ControlContext>();
	private ActionRegistry actionRegistry;

	protected Composite contentsComposite;
	
	private BAModelManager modelManager;


	/**
	 * setInput replaces this default when the editor input carries its own ITitleImageDecorator
	 * customization.
	 */
	private ITitleImageDecorator titleImageDecorator = UIFacade.getInstance().getDefaultTitleImageDecorator();

	private IUndoContext undoContext;

	@Override
	public TransactionalEditingDomainImpl getEditingDomain() {
		// The domain is looked up for the currently active workbench window on every call and is
		// not stored.
		return WorkbenchEditingDomainRegistry.INSTANCE.getEditingDomain(PlatformUI.getWorkbench().getActiveWorkbenchWindow());
	}

	@Override
	public void firePropertyChange(int property) {
		super.firePropertyChange(property);
	}

	protected void disposeUndoContext() {
		if (undoContext != null) {
			// Flushes the undo and redo history for this editor's context and disposes the
			// context, so clearing the field lets a later getUndoContext make a fresh one.
			getOperationHistory().dispose(getUndoContext(), true, true, true);
			undoContext = null;
		}
	}

	/**
	 * Replaces the edit domain's command stack with one that runs commands through the shared
	 * operation history under this editor's undo context, keyed by the resource URI. The old stack
	 * is disposed first, and getResource must be non-null at this point.
	 */
	protected void configureDiagramEditDomain() {
		DefaultEditDomain editDomain = getEditDomain();
		if (editDomain != null) {
			CommandStack stack = editDomain.getCommandStack();
			if (stack != null) {
				stack.dispose();
			}
			OperationHistoryCommandStack operationHistoryCommandStack = createOperationHistoryCommandStack(getResource().getURI());
			operationHistoryCommandStack.setOperationHistory(getOperationHistory());
			operationHistoryCommandStack.setUndoContext(getUndoContext());
			editDomain.setCommandStack(operationHistoryCommandStack);
		}
	}

	/**
	 * Hook that lets subclasses supply their own stack type for the given resource URI.
	 */
	protected OperationHistoryCommandStack createOperationHistoryCommandStack(URI uri) {
		return new OperationHistoryCommandStack(uri);
	}
	@Override
	protected void configureUpdateStrategy(ViewerUpdateStrategy strategy) {
		// viewers are intentionally not updated
	}


	/* (non-Javadoc)
	 * see org.eclipse.ui.ISaveablesSource#getActiveSaveables
	 */
	public Saveable[] getActiveSaveables() {
		return getSaveables();
	}
	
	public void commandStackChanged(EventObject event) {
		// Only the stack actions are refreshed on a stack change, for example the enablement of
		// undo and redo.
		updateActions(getStackActions());
	}

	/**
	 * Teardown order matters here. Actions are cleared, the dirty listener is detached, the root
	 * context is disposed and the viewer contents are deactivated before the resource is unloaded,
	 * so no edit part reacts to the unload. After that the undo history, images and command stack
	 * are released and the fields are nulled.
	 */
	public void dispose() {
		super.dispose();
	
		getSelectionActions().clear();
		getPropertyActions().clear();
		getStackActions().clear();
		
		if (resourceModifiedListener != null) {
			if (resourceModifiedListener.getTarget() != null)
				resourceModifiedListener.getTarget().eAdapters().remove(resourceModifiedListener);
			resourceModifiedListener = null;
		}
		if(eMFGraphicalEditorRootContext!=null){
			eMFGraphicalEditorRootContext.dispose();
			
		}

		if (getGraphicalViewer() != null) {
			getGraphicalViewer().getContents().deactivate(); // make sure the editor parts are deactivated
		}
					
		if (getResource() != null) {
			Resource r = getResource();
			// The resource is unloaded before it is removed, so its contents are released and the
			// shared set no longer holds it.
			r.unload();  						
			getResourceSet().getResources().remove(r);
		}
		disposeUndoContext();
		resourceManager.dispose();
		DefaultEditDomain editDomain = getEditDomain();
		if (editDomain != null) {
			CommandStack stack = editDomain.getCommandStack();
			if (stack != null) {
				stack.dispose();
			}
			// The disposed stack is detached so the edit domain keeps no reference to it.
			editDomain.setCommandStack(null);
		}
		fragment = null;
		linksHelper = null;
		requirementSource = null;
		resourceManager = null;
		commentsSection = null;
		outgoingLinksHelper = null;
		eMFGraphicalEditorRootContext = null;
		extendedActions = null;
		customContexts = null;
		actionRegistry = null;
		contentsComposite = null;
		modelManager = null;
		
	}

	protected int getHeaderHeightHint() {
		// -1 means no hint, so the header keeps its preferred height; subclasses can return a
		// pixel height to fix it instead.
		return -1;
	}

	private ElementHeaderContext headerContext;

	/**
	 * The context of the header shown above the editor's contents (the element's name, image,
	 * description and toolbar), or null before the part control is created.
	 */
	public ElementHeaderContext getHeaderContext() {
		return headerContext;
	}

	/**
	 * The edit part factory of the header viewer.
	 */
	protected EditPartFactory getHeaderEditPartFactory(IHeaderCustomization headerCustomization) {
		return new ElementHeaderPartFactory(headerCustomization);
	}

	/**
	 * Makes the header context as a child of the root context, showing the editor's element, with
	 * its control at the top of the parent.
	 */
	protected void createHeaderContext(Composite parent) {
		IHeaderCustomization customization = BaseEditorUtil.getEditorCustomization(getEditorInput(), IHeaderCustomization.class);
		headerContext = new ElementHeaderContext(getHeaderEditPartFactory(customization));
		// Depends on the root context created in setEditModel; if it has not been created yet,
		// this call fails on null.
		getEMFGraphicalEditorRootContext().add(headerContext);
		// the context makes its viewer when it is initialized, before its control
		headerContext.init(getElement());
		Control control = headerContext.createPartControl(parent);
		// Fills the width at the top without grabbing extra height, which leaves the vertical
		// space to the contents composite.
		GridData gd = new GridData(SWT.FILL, SWT.TOP, true, false);
		if (getHeaderHeightHint() != -1) {
			gd.heightHint = getHeaderHeightHint();
		}
		control.setLayoutData(gd);
	}

	/**
	 * Marks the edit model's current state as the save location.
	 */
	public void setDirty(boolean dirty) {
		getEditModel().markSaveLocation();
	}
	
	/**
	 * Builds a URL redirector from the input and gives it to the model. It then creates and
	 * initializes a root context, registers the redirector as an adapter of that context, and
	 * takes the part name and tooltip from the model. The cast requires a BAEditModel, as
	 * BAModelManager creates.
	 */
	protected void setEditModel(EditModel document) {
		super.setEditModel(document);		
		
		URLRedirector redirector = null;
		try {
			redirector = BaseEditorUtil.createURLRedirector(getEditorInput(), document);
		} catch (MalformedURLException e) {
			// A malformed URL is only logged. The redirector then stays null, which
			// BAEditModel.createResourceSet treats as a signal to use the shared set.
			RDMPlatform.log(CommonUIPlugin.getPluginId(), e);

		}
		((BAModelManager.BAEditModel) document).setURLRedirector(redirector);	
		
		createRootContext();
		eMFGraphicalEditorRootContext.putAdapter(URLRedirector.class, redirector);
		setPartName(document.getName());
		setTitleToolTip(document.getURI().toString());
		
	}

	protected void createRootContext() {
		// Makes a fresh root context bound to this editor and initializes it with the current edit
		// model.
		eMFGraphicalEditorRootContext = new EMFGraphicalEditorRootContext(this);
		eMFGraphicalEditorRootContext.init(getEditModel());
	}
	
	protected EMFGraphicalEditorRootContext getEMFGraphicalEditorRootContext() {
		return eMFGraphicalEditorRootContext;
	}

	public void showEditorInput(IEditorInput editorInput) {
		
	}

	

	protected SelectionManager createSelectionManager() {
		return new CommandStackSelectionManager();
	}

	protected ExtendedActions getExtendedActions(GraphicalViewer viewer) {		
		// Created once and cached; the viewer argument is not read.
		if (extendedActions == null) 
			extendedActions = new BAExtendedActions(this);
		return extendedActions;
	}

	protected ModelManager getModelManager() {
		if (modelManager == null) 
			modelManager = new BAModelManager((OperationHistoryCommandStack) getEditDomain().getCommandStack(), getResourceSet());
		return modelManager;
	}
	
	public abstract ResourceSet getResourceSet();
	public abstract Element getElement();
	protected abstract AbstractLinksOutgoingHelper createAbstractLinksOutgoingHelper();
	
	@Override
	public void doSave(IProgressMonitor monitor) {
	
	}
	protected IOperationHistory getOperationHistory() {
		return OperationHistoryFactory.getOperationHistory();
	}	
	public IUndoContext getUndoContext() {
		// Created on first use, from the editing domain when one is found and otherwise as an
		// ObjectUndoContext keyed on this editor. It stays cached until disposeUndoContext clears
		// it.
		if (undoContext == null) {
			TransactionalEditingDomainImpl domain = getEditingDomain();
			if (domain != null) {
				undoContext = createUndoContext(domain);
			}
			else {
				undoContext = new ObjectUndoContext(this);
			}			
		}
		return undoContext;
	}

	@Override
	public void init(IEditorSite site, IEditorInput input) throws PartInitException {
		super.init(site, input); 
		// After init the editor stops listening to its own command stack, so that stack no longer
		// calls commandStackChanged.
		getCommandStack().removeCommandStackListener(this);
	}

	protected abstract IUndoContext createUndoContext(TransactionalEditingDomainImpl domain);

	protected abstract AbstractLinksHelper createAbstractLinksHelperAdapter();

	protected abstract IFragment createIFragmentAdapter();
	protected abstract IRequirementSource createIRequirementSourceAdapter();


	@SuppressWarnings("deprecation")
	@Override
	public Object getAdapter(Class type) {
		if (type == Element.class) {
			return getElement();
		}		
		if (type == Resource.class) {
			return getResource();
		}
		if (type == IOperationHistory.class) {
			return getOperationHistory();
		}
		if (type == IUndoContext.class) {
			return getUndoContext();
		}
		for (Object obj : customContexts) {
			if (obj.getClass().equals(type)) {
				return obj;
			}
		}
		
		if(type ==RootContext.class){
			return getEMFGraphicalEditorRootContext();

		}
		
		// Asked for every type not matched above; commentsSection may be null here.
		Object result = CommentingFacade.getInstance().getAdapter(type, commentsSection);
		if(result != null)
			return result;
		
		if (type == AbstractLinksOutgoingHelper.class) {
			if (outgoingLinksHelper == null) 
				outgoingLinksHelper = createAbstractLinksOutgoingHelper();
			return outgoingLinksHelper;
		}
                
		if (IFragment.class == type) {
			if (fragment == null) {
				fragment = createIFragmentAdapter();
			}
			return fragment;
		}
		
		if (AbstractLinksHelper.class == type) {
			if (linksHelper == null) {
				linksHelper = createAbstractLinksHelperAdapter();
			}
			return linksHelper;
		}		
		
		if (IRequirementSource.class == type) {
			if (requirementSource == null) {
				requirementSource = createIRequirementSourceAdapter();
			}
			return requirementSource;
		}
		if (type == IWorkbenchPartSite.class) {
			return getSite();
		}		
		
		if (type == EditModel.class) {
			return getEditModel();
		}
		
		if (IFragment.class == type)
			return fragment;

		if (AbstractLinksHelper.class == type)
			return linksHelper;
		
		if (IRequirementSource.class == type)
			return requirementSource;
                
		return super.getAdapter(type);
	}

	/**
	 * Lays the parent out as one column with no margins or spacing, with the header on top and the
	 * contents composite filling the rest. The superclass control, which carries the palette, is
	 * used only when the subclass wants a palette and the model is editable; otherwise a bare
	 * viewer is made. The subclass then supplies the root context's control.
	 */
	public void doCreatePartControl(Composite parent) {
		GridLayout gl = new GridLayout(1, false);
		gl.horizontalSpacing = 0;
		gl.verticalSpacing = 0;
		gl.marginHeight = 0;
		gl.marginWidth = 0;
		gl.marginTop = 0;
		parent.setLayout(gl);
		createHeaderContext(parent);
		contentsComposite = new Composite(parent, SWT.NONE);

		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		contentsComposite.setLayoutData(gd);
		updateContentsCompositeLayout(false);
		
		if (shouldAddPalette() && getEditModel().isEditable()) {
			super.createPartControl(contentsComposite);
		} else {
			createGraphicalViewer(contentsComposite);
		}
			
		getEMFGraphicalEditorRootContext().setContextControl(getRootContextControl());
		
	}
	
	
	/**
	 * true gives a FillLayout. false, the only value passed in this class, gives a one-column grid
	 * with no margins or spacing.
	 */
	private void updateContentsCompositeLayout(boolean useFillLayout) {
		if(useFillLayout)
			contentsComposite.setLayout(new FillLayout());
		else{
			GridLayout gl = new GridLayout(1, false);
			gl.horizontalSpacing = 0;
			gl.verticalSpacing = 0;
			gl.marginHeight = 0;
			gl.marginWidth = 0;
			gl.marginTop = 0;
			contentsComposite.setLayout(gl);
		}
	}
	protected ActionRegistry getActionRegistry() {
		// Taken from the root context's ActionService when the root context exists, and otherwise
		// a standalone registry. The result is cached, so a call made before setEditModel keeps
		// the standalone registry.
		if (actionRegistry == null){
			EMFGraphicalEditorRootContext rootContext = getEMFGraphicalEditorRootContext();
			if (rootContext != null){
				actionRegistry = rootContext.getService(ActionService.class).getActionRegistry();
			}else{
				actionRegistry = new ActionRegistry();
			}
		}
		return actionRegistry;
	}
	
	/*
	 * @see IEditorPart#isDirty()
	 */
	public boolean isDirty() {
		// The editor is dirty if the superclass reports dirty or any active saveable is dirty; the
		// loop stops at the first dirty saveable.
		boolean dirty = super.isDirty();
		if (!dirty) {
			for (Saveable saveable: getActiveSaveables()) {
				if (saveable.isDirty()) {
					dirty = true;
					break;
				}
			}
		}
		return dirty;
	}

	protected abstract Control getRootContextControl();
	
	public void setFocus() {
		// Focus is passed to the root context only once it has a control.
		if (getEMFGraphicalEditorRootContext() != null && getEMFGraphicalEditorRootContext().getControl() != null){
			getEMFGraphicalEditorRootContext().setFocus();
		}
	}

	protected abstract boolean shouldAddPalette();

    public void createPartControl(Composite parent) {
        
        
        // A missing or non-existent input shows error content instead of the editor. Otherwise the
        // content goes into the composite from createRootComposite, falling back to the parent
        // when that returns null.
        if(getEditorInput() == null || !getEditorInput().exists()) {
            createErrorContent(parent);
        }
        else {
            Composite contentComposite = createRootComposite(parent);
            contentComposite = contentComposite != null ? contentComposite : parent;
            
            doCreatePartControl(contentComposite);
        }
        
        EditModel editModel = getEditModel();
        if(editModel != null)
            setTitleImage(titleImageDecorator.decorateTitleImage(getTitleImage(), editModel.isRevision(), editModel.isReadOnly(), resourceManager));
    }
    
    protected Composite createRootComposite(Composite parent) {
        return parent;
    }

    @Override
    protected void setInput(IEditorInput input) {
        super.setInput(input);
        // A decorator supplied by the input replaces the current one; without one, the current
        // decorator stays.
        ITitleImageDecorator titleImageCustomization = BaseEditorUtil.getEditorCustomization(input, ITitleImageDecorator.class);
        if(titleImageCustomization != null)
            titleImageDecorator = titleImageCustomization;
    }

}
