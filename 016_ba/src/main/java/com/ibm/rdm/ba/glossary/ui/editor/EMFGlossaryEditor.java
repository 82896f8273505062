/*
 * Opens a glossary held in a repository, shows its terms in a graphical viewer with no palette,
 * and supplies glossary-specific actions. setInput reads the resource inside a repository
 * connection dialog, loads it if needed, resets undo and edit domain state, and subscribes to
 * repository change events. createGraphicalViewer then builds the terms viewer and calls
 * loadTerms, which asks GlossaryClient for the term URLs of the glossary and sets them as viewer
 * contents. Repository events later refresh either one term edit part or the whole glossary
 * content part, and selection changes swap the command stack's undo context. All instances share
 * the static EDITING_DOMAIN.
 */
package com.ibm.rdm.ba.glossary.ui.editor;

import com.ibm.rdm.ba.glossary.Glossary;
import com.ibm.rdm.ba.glossary.client.api.GlossaryClient;
import com.ibm.rdm.ba.glossary.providers.EMFTermContextMenuProvider;
import com.ibm.rdm.ba.glossary.ui.EditableTermSaveable;
import com.ibm.rdm.ba.glossary.ui.GlossaryUIFormPlugin;
import com.ibm.rdm.ba.glossary.ui.Messages;
import com.ibm.rdm.ba.glossary.ui.actions.AToZAction;
import com.ibm.rdm.ba.glossary.ui.actions.DeprecatedAction;
import com.ibm.rdm.ba.glossary.ui.actions.DraftAction;
import com.ibm.rdm.ba.glossary.ui.actions.EditTermAction;
import com.ibm.rdm.ba.glossary.ui.actions.FindTermAction;
import com.ibm.rdm.ba.glossary.ui.actions.HighlightAllAction;
import com.ibm.rdm.ba.glossary.ui.actions.LookInAllAction;
import com.ibm.rdm.ba.glossary.ui.actions.PublishedAction;
import com.ibm.rdm.ba.glossary.ui.actions.RemoveTermEntryAction;
import com.ibm.rdm.ba.glossary.ui.actions.SearchAction;
import com.ibm.rdm.ba.glossary.ui.actions.SearchNextAction;
import com.ibm.rdm.ba.glossary.ui.actions.SearchPreviousAction;
import com.ibm.rdm.ba.glossary.ui.actions.ShowDefinition;
import com.ibm.rdm.ba.glossary.ui.actions.ShowDetails;
import com.ibm.rdm.ba.glossary.ui.actions.ShowStatus;
import com.ibm.rdm.ba.glossary.ui.actions.TermEditWrapupAction;
import com.ibm.rdm.ba.glossary.ui.actions.ZtoAAction;
import com.ibm.rdm.ba.glossary.ui.factories.GlossaryHeaderPartFactory;
import com.ibm.rdm.ba.glossary.ui.figures.GlossaryTermsHeaderBarFigure;
import com.ibm.rdm.ba.glossary.ui.linking.ui.GlossaryOutgoingLinksHelper;
import com.ibm.rdm.ba.glossary.ui.parts.GlossaryTermEditPart;
import com.ibm.rdm.ba.glossary.ui.parts.GlossaryTermsContentEditPart;
import com.ibm.rdm.ba.glossary.ui.viewers.EMFTermsViewer;
import com.ibm.rdm.ba.infra.ui.transaction.impl.TransactionalEditingDomainImpl;
import com.ibm.rdm.ba.infra.ui.transaction.workspace.ResourceUndoContext;
import com.ibm.rdm.ba.ui.CommonUIPlugin;
import com.ibm.rdm.ba.ui.diagram.editors.BAGraphicalEditor;
import com.ibm.rdm.ba.ui.diagram.editors.OperationHistoryCommandStack;
import com.ibm.rdm.ba.ui.diagram.editors.contexts.ElementHeaderContext;
import com.ibm.rdm.ba.ui.domain.RDMEditingDomainFactory;
import com.ibm.rdm.ba.ui.saveables.ResourcesSaveable;
import com.ibm.rdm.base.Element;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.linking.actions.AbstractLinksHelper;
import com.ibm.rdm.linking.actions.AbstractLinksOutgoingHelper;
import com.ibm.rdm.linking.actions.AddLinkAction;
import com.ibm.rdm.linking.requirements.ui.IRequirementSource;
import com.ibm.rdm.linking.requirements.ui.actions.ManageRequirementsAction;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.listener.ResourceChangeListener;
import com.ibm.rdm.repository.client.listener.ResourceChangeNotifier;
import com.ibm.rdm.repository.client.listener.ResourceEvent;
import com.ibm.rdm.repository.client.query.model.FetchProperties;
import com.ibm.rdm.repository.client.utils.DefaultFetchPropertiesHelper;
import com.ibm.rdm.repository.client.utils.IFetchPropertiesHelper;
import com.ibm.rdm.repository.client.utils.IQueryAppender;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;
import com.ibm.rdm.repository.client.utils.RepositoryList;
import com.ibm.rdm.repository.client.utils.URLRedirectorFactory;
import com.ibm.rdm.ui.gef.editor.CustomGraphicalKeyHandler;
import com.ibm.rdm.ui.gef.editor.IFragment;
import com.ibm.rdm.ui.gef.editor.input.EditorInputHelper;
import com.ibm.rdm.ui.gef.figures.CustomGraphicsSource;
import com.ibm.rdm.ui.gef.utils.EditorUtils;
import com.ibm.rdm.ui.gef.utils.RepositoryConnectionFailedDialog;
import com.ibm.rdm.ui.gef.utils.RepositoryConnectionRunner;
import com.ibm.rdm.ui.header.customizations.IHeaderCustomization;
import com.ibm.rdm.ui.utils.EditorUtil;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.ObjectUndoContext;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.draw2d.FigureCanvas;
import org.eclipse.draw2d.IFigure;
import org.eclipse.emf.common.ui.URIEditorInput;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartFactory;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;
import org.eclipse.gef.palette.PaletteRoot;
import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.gef.ui.actions.SelectAllAction;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.Saveable;
import org.eclipse.ui.actions.ActionFactory;

/**
 * Graphical editor whose model is the first object of a single EMF resource, which must be a
 * Glossary for the part name, the saveables and the term query to work.
 */
public class EMFGlossaryEditor extends BAGraphicalEditor {

	/**
	 * Starts false and is only read and written through isSortZtoA and setSortZtoA.
	 */
	private boolean sortZtoA = false;
	
	/**
	 * Assigned only by setInput, and only after the resource has loaded; it stays null if reading
	 * or loading fails.
	 */
	private Resource resource;

	/**
	 * Built lazily by the first getSaveables call and never rebuilt afterwards.
	 */
	private Saveable[] saveables;

	/**
	 * Null until createGraphicalViewer runs, so getTermsViewer, loadTerms and the change listener
	 * rely on that call having happened.
	 */
	private EMFTermsViewer termsViewer;
	
	/**
	 * Added to the ResourceChangeNotifier at the end of a successful setInput and removed in
	 * dispose.
	 */
	protected ResourceChangeListener resourceChangeListener = new RepositoryChangeListener();

	/**
	 * This field and the next two are only stored by the set*Adapter methods and handed back by
	 * the matching create*Adapter methods.
	 */
	private IFragment fragment;

	private AbstractLinksHelper linksHelper;

	protected IRequirementSource requirementSource;

	/**
	 * Set together with uri in setInput; getResourceSet only builds a redirecting resource set
	 * when both are non-null.
	 */
	private URLRedirectorFactory urlRedirectorFactory;

	private URI uri;

	/**
	 * The one editing domain of the glossary and term editors; the term edit models, commands and
	 * helpers load and change terms in it too.
	 */
	public static final TransactionalEditingDomainImpl EDITING_DOMAIN = new RDMEditingDomainFactory().createEditingDomain();
	
	public EMFGlossaryEditor() {
		super();
	}
	
	public void setAbstractLinksHelperAdapter(AbstractLinksHelper helper) {
		linksHelper = helper;
	}
	
	public void setIFragmentAdapter(IFragment fragment) {
		this.fragment = fragment;
	}
	
	public void setIRequirementSourceAdapter(
			IRequirementSource requirementSource) {
		this.requirementSource = requirementSource;
	}

	/**
	 * Returns whatever setAbstractLinksHelperAdapter stored, or null if it was never called.
	 */
	protected AbstractLinksHelper createAbstractLinksHelperAdapter() {
		return linksHelper;
	}
	
	protected IFragment createIFragmentAdapter() {
		return fragment;
	}
	
	protected IRequirementSource createIRequirementSourceAdapter() {
		return requirementSource;
	}

	/**
	 * Answers IPreferenceStore with the glossary UI plugin's store; every other type goes to the
	 * superclass.
	 */
	@SuppressWarnings("unchecked")
	public Object getAdapter(Class type) {
		if (type == IPreferenceStore.class) {
			return GlossaryUIFormPlugin.getDefault().getPreferenceStore();
		}
		return super.getAdapter(type);
	}
	
	/**
	 * getGlossaryModel is null until setInput has stored a resource, so the helper is only bound
	 * to a glossary after input is set.
	 */
	protected AbstractLinksOutgoingHelper createAbstractLinksOutgoingHelper() {
		return new GlossaryOutgoingLinksHelper(this, getGlossaryModel(), MimeTypeRegistry.GLOSSARY.getMimeType());
	}

	/**
	 * Swaps the superclass select-all and delete actions for glossary versions, drops cut, copy
	 * and paste, and registers the glossary view, sort and search actions.
	 */
	protected void createActions() {
		super.createActions();
		
		ActionRegistry registry = getActionRegistry();
		IAction action;
		// No null check here, so the superclass must already have registered select-all, and
		// likewise delete below; removeAction needs a non-null action.
		action = registry.getAction(ActionFactory.SELECT_ALL.getId());
		registry.removeAction(action);

		// Being a SelectAllAction, it carries the select-all id and takes the place of the removed
		// action under that id.
		action = new GlossarySelectAllAction(EMFGlossaryEditor.this);
		registry.registerAction(action);
		getSite().getKeyBindingService().registerAction(action);
		
		action = registry.getAction(ActionFactory.DELETE.getId());
		registry.removeAction(action);
		
		action = new RemoveTermEntryAction(EMFGlossaryEditor.this);
		registry.registerAction(action);
		// Listing the id among the selection actions makes the editor update its enablement
		// whenever the viewer selection changes.
		getSelectionActions().add(action.getId());
		getSite().getKeyBindingService().registerAction(action);
		
		action = new EditTermAction(EMFGlossaryEditor.this);
		registry.registerAction(action);
		getSelectionActions().add(action.getId());
		
		// Cut, copy and paste are removed only when present, unlike select-all and delete.
		action = registry.getAction(ActionFactory.CUT.getId());
		if ( action != null ) {
			registry.removeAction(action);
		}
		
		action = registry.getAction(ActionFactory.COPY.getId());
		if ( action != null ) {
			registry.removeAction(action);
		}
		
		action = registry.getAction(ActionFactory.PASTE.getId());
		if ( action != null ) {
			registry.removeAction(action);
		}
		
		// These actions are registered by id only, with no key binding and no selection-driven
		// update.
		action =  new AToZAction();
		registry.registerAction(action);
		
		action =  new DraftAction();
		registry.registerAction(action);
	
		action =  new PublishedAction();
		registry.registerAction(action);
		
		action =  new DeprecatedAction();
		registry.registerAction(action);
		
		action =  new ShowDetails();
		registry.registerAction(action);
		
		action =  new ShowDefinition();
		registry.registerAction(action);
		
		action =  new ShowStatus();
		registry.registerAction(action);
		
		action =  new ZtoAAction();
		registry.registerAction(action);
		
		action =  new SearchAction();
		registry.registerAction(action);
		
		action =  new SearchNextAction();
		registry.registerAction(action);
		
		action =  new SearchPreviousAction();
		registry.registerAction(action);
		
		action =  new LookInAllAction();
		registry.registerAction(action);
		
		action =  new HighlightAllAction();
		registry.registerAction(action);
		
		action =  new TermEditWrapupAction();
		registry.registerAction(action);
		
		// Binds the inherited undo action's shortcut; the action must already be registered.
		action = registry.getAction(ActionFactory.UNDO.getId());
		getSite().getKeyBindingService().registerAction(action);
		
		action =  new FindTermAction();
		registry.registerAction(action);
		getSite().getKeyBindingService().registerAction(action);
	}
	
	@SuppressWarnings("restriction")
	protected class RepositoryChangeListener extends ResourceChangeListener.ResourceChangeListenerAdapter {
		@Override
		public void repositoryChanged(ResourceEvent event) {
			if ( event.contentType == null || event.contentType.equals(MimeTypeRegistry.TERM.getMimeType()) ||event.contentType.equals(MimeTypeRegistry.GLOSSARY.getMimeType())) {
				// A matching term edit part is refreshed on its own; otherwise the whole glossary
				// content part is refreshed, for example when a term was added and has no edit
				// part yet.
				GlossaryTermEditPart termEditPart = getTermEditPart(event.url);
				if( termEditPart != null ) {
					termEditPart.refresh();
				} else { 
					getGlossaryEditPart().refresh();
				}
			}
		}
	}
	
	/**
	 * The glossary content part is expected as the first child of the root edit part; null comes
	 * back when the viewer has no contents or that child has another type.
	 */
	private GlossaryTermsContentEditPart getGlossaryEditPart() {
		EditPart rootEP = getTermsViewer().getRootEditPart();
		if( rootEP!=null && !rootEP.getChildren().isEmpty() ) {
			Object child = rootEP.getChildren().get(0);
			if( child instanceof GlossaryTermsContentEditPart ) {
				return (GlossaryTermsContentEditPart)child;
			}
		}
		return null;
	}
	
	@SuppressWarnings("restriction")
	private GlossaryTermEditPart getTermEditPart(URL url) {
		URI uri = URI.createURI(url.toString());
		Map<?,?> registry = getTermsViewer().getEditPartRegistry();
		Object editPartObject = registry.get(uri);
		if (editPartObject != null && editPartObject instanceof GlossaryTermEditPart) {
			return (GlossaryTermEditPart) editPartObject;
		}
		
		/*
		 * The key of an edit part in the registry may differ from its model URI,
		 * so walk through the registry and re-register the matching edit part
		 * under its model.
		 */
		Iterator<?> iter = registry.keySet().iterator();
		while (iter.hasNext()) {
			Object key = iter.next();
			Object object = registry.get(key);
			if (object instanceof GlossaryTermEditPart) {
				GlossaryTermEditPart editPart = (GlossaryTermEditPart) object;
				if (editPart.getModel().equals(uri)) {
					// Moving the part to its model key makes the next lookup for this URI succeed
					// on the direct path; the method returns right after changing the map, so the
					// iterator is not used again.
					getTermsViewer().getEditPartRegistry().remove(key);
					getTermsViewer().getEditPartRegistry().put(editPart.getModel(), editPart);
					return editPart;
				}
			}
		}
		return null;
	}
	
	@SuppressWarnings("rawtypes")
	class GlossarySelectAllAction extends SelectAllAction {
		public GlossarySelectAllAction(IWorkbenchPart part) {
			super(part);
		}

		public void run() {
			GraphicalViewer viewer = EMFGlossaryEditor.this.getGraphicalViewer();
			EditPart rootEditPart = viewer.getContents();
			List<EditPart> elements = new ArrayList<EditPart>();
	
			for ( EditPart child : (List<EditPart>) rootEditPart.getChildren() )
				if ( child.isSelectable() )
					elements.add(child);
	
			viewer.setSelection(new StructuredSelection(elements));
		}
	}
	
	/**
	 * Undoes the listener registration that setInput made.
	 */
	public void dispose() {
		super.dispose();
		ResourceChangeNotifier.getInstance().removeListener(resourceChangeListener);
	}
	
	/**
	 * Installs the custom graphics source on the canvas's update manager; the viewer control must
	 * be a FigureCanvas for the cast to hold.
	 */
	protected void configureGraphicalViewer() {
	    FigureCanvas fc = (FigureCanvas) getGraphicalViewer().getControl();
	    fc.getLightweightSystem().getUpdateManager().setGraphicsSource(new CustomGraphicsSource(fc));
	}

	@Override
	protected int getHeaderHeightHint() {
		return 80;
	}
	
	@Override
	protected boolean shouldAddPalette() {
		return false;
	}
	
	/**
	 * Builds the terms viewer, fills it with terms, hands it to the editor, and wires selection,
	 * context and undo handling.
	 */
	protected void createGraphicalViewer(Composite parent) {
		termsViewer = new EMFTermsViewer(this);
		termsViewer.createControl(parent);

		// register a context menu
		termsViewer.setContextMenu(new EMFTermContextMenuProvider(termsViewer, getActionRegistry()));

		// add keyboard support
		termsViewer.setKeyHandler(new CustomGraphicalKeyHandler(termsViewer));
		
		// Runs before setGraphicalViewer, so the viewer already has its term list when the editor
		// takes it over.
		loadTerms();
		
		// set property required by workbench to recognize outline part
		termsViewer.setProperty(IWorkbenchPart.class.toString(), this);
		setGraphicalViewer(termsViewer);
		
		// selection synchronization with parts in workbench
		// i.e., outline view
		getSelectionProvider().addSelectionProvider(termsViewer);
		
		GlossaryContext context = new GlossaryContext(termsViewer);
		getEditorContextManager().registerContext(termsViewer.getControl(), context);
		
		createViewerActions(termsViewer);
		// While exactly one term edit part is selected and in edit mode, undo works on that term's
		// model alone; any other selection restores the editor's undo context, which is based on
		// the glossary resource.
		termsViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			
			public void selectionChanged(SelectionChangedEvent event) {
				ISelection sel = event.getSelection();
				OperationHistoryCommandStack stack = (OperationHistoryCommandStack) getEditDomain().getCommandStack();
				if (sel instanceof IStructuredSelection) {
					IStructuredSelection ssel = (IStructuredSelection) sel;
					if (ssel.size() == 1 && ssel.getFirstElement() instanceof GlossaryTermEditPart) {
						GlossaryTermEditPart part = (GlossaryTermEditPart) ssel.getFirstElement();
						if (part.isInEditMode()) {
							stack.setUndoContext(new ObjectUndoContext(part.getModel()));
							return;
						}
					}
				}
				stack.setUndoContext(getUndoContext());
			}
		});
	}
	
	
	/**
	 * Fetches the glossary's term URLs with the editor input's query appender and fetch-properties
	 * helper, or their defaults, and sets those strings as viewer contents.
	 */
	public void loadTerms() {
		try {
			IQueryAppender queryAppender = EditorUtil.getEditorCustomization(getEditorInput(), IQueryAppender.class);
			if (queryAppender == null) 
				queryAppender = IQueryAppender.DEFAULT;
			IFetchPropertiesHelper fetchPropertiesHelper = EditorUtil.getEditorCustomization(getEditorInput(), IFetchPropertiesHelper.class);
			if (fetchPropertiesHelper == null)
				fetchPropertiesHelper = DefaultFetchPropertiesHelper.INSTANCE;
			// Get the term entry references of the glossary
			Glossary glossary = getGlossaryModel();
			// Needs a loaded glossary; with none, the exception lands in the catch below and the
			// viewer keeps its earlier contents.
			List<String> urlstrs = GlossaryClient.getGlossaryTerms(glossary.eResource().getURI().toString(), queryAppender);
			
			// if the appender asks for it, merge in the results of the default query
			if (queryAppender.mergeDefaultQueryResults()) {
				// Customized results come first, then default results not already present; custom
				// [a, b] with default [b, c] gives [a, b, c].
				urlstrs = mergeResults(urlstrs, GlossaryClient.getGlossaryTerms(glossary.eResource().getURI().toString(), IQueryAppender.DEFAULT));
			}
			getTermsViewer().setContents(urlstrs);
		} catch (Exception e) {
			RDMPlatform.log(GlossaryUIFormPlugin.getDefault().getBundle()
					.getSymbolicName(), e);
		} 
	}
	
	/**
	 * Concatenates the lists in the order given, keeping the first occurrence of each string and
	 * dropping later duplicates; empty input gives an empty list.
	 */
	private List<String> mergeResults(List<String>... results) {
		// merge the results
		List<String> result = new ArrayList<String>();
		// urls already added, so duplicates are skipped
		Set<String> urls = new HashSet<String>();
		for (List<String> partialResult : results) {
			for (String value : partialResult) {
				if (!urls.contains(value)) {
					urls.add(value);
					result.add(value);
				}
				
			}
		}
		return result;
	}

	@SuppressWarnings("rawtypes")
	protected void createViewerActions(GraphicalViewer viewer) {
		super.createViewerActions(viewer);
		IAction action = new AddLinkAction(this, viewer);
		getActionRegistry().registerAction(action);
		getSelectionActions().add(action.getId());
	    getSite().getKeyBindingService().registerAction(action);

	    action = new ManageRequirementsAction(this, viewer);
		getActionRegistry().registerAction(action);
		getSelectionActions().add(action.getId());
	    getSite().getKeyBindingService().registerAction(action);
	}
	
	/**
	 * Returns null; the viewer's contents come from loadTerms instead.
	 */
	protected Object getCurrentContents() {
		return null;
	}

	public Element getElement() {
		return getGlossaryModel();
	}

	/**
	 * Null when no resource is set, when it is empty, or when its first object is not a Glossary.
	 */
	public Glossary getGlossaryModel() {
		if(resource != null){
			EList<EObject> contents = resource.getContents(); 
			if (!contents.isEmpty() && contents.get(0) instanceof Glossary) {
				return (Glossary) contents.get(0);
			} 
		}
		return null;
	}
	
	/**
	 * Every glossary editor instance returns the same static domain.
	 */
	@Override
	public TransactionalEditingDomainImpl getEditingDomain() {
		return EDITING_DOMAIN;
	}

	/**
	 * With a redirector factory and URI from setInput, each call builds a new BAWResourceSet whose
	 * redirector is made for that URI; a resource read through it therefore does not sit in the
	 * shared domain's resource set.
	 */
	public ResourceSet getResourceSet() {
		if(urlRedirectorFactory != null && uri != null) {
			try {
				RDMEditingDomainFactory.BAWResourceSet resourceSet = new RDMEditingDomainFactory.BAWResourceSet();
				resourceSet.setURLRedirector(urlRedirectorFactory.create(new URL(uri.toString())));
				return resourceSet;
			} catch (MalformedURLException e) {
				// A malformed URI is logged and the shared domain's resource set is used instead.
				RDMPlatform.log(CommonUIPlugin.getPluginId(), e);
			}
		}	
		return getEditingDomain().getResourceSet();
	}

	@SuppressWarnings("restriction")
	public Saveable[] getSaveables() {
		
		if(saveables == null)
		{
			EditableTermSaveable editableSavable = new EditableTermSaveable(EMFGlossaryEditor.this);
			saveables = new Saveable[]{new ResourcesSaveable(EMFGlossaryEditor.this, EMFGlossaryEditor.EDITING_DOMAIN, resource, true, null), editableSavable };
		}
		return saveables;
	}


	@SuppressWarnings("restriction")
	protected IUndoContext createUndoContext(TransactionalEditingDomainImpl editingDomainImpl) {
		return new ResourceUndoContext(editingDomainImpl, getResource());
	}
	
	/**
	 * Uses the inherited contents composite as the control for the root editor context.
	 */
	protected Control getRootContextControl() {
		return contentsComposite;
	}
	
	@SuppressWarnings("restriction")
	public void setInput(IEditorInput input) {
		if(input instanceof URIEditorInput) {
			urlRedirectorFactory = EditorUtil.getEditorCustomization(input, URLRedirectorFactory.class);
			uri = EditorInputHelper.getURI(input);
			Resource resource = getResourceInDialog(uri, input);
			
			// If reading or loading fails, an error is logged and the method returns before the
			// resource, listener and input are set.
			if(resource == null ) {
				RDMPlatform.log(GlossaryUIFormPlugin.getDefault().getBundle()
						.getSymbolicName(), Messages.ErrorMsg1, null, IStatus.ERROR);
				return;
			}
			else if (!resource.isLoaded()) {
				try {
					resource.load(Collections.EMPTY_MAP);
				} catch (IOException e) {
					RDMPlatform.log(GlossaryUIFormPlugin.getDefault().getBundle()
						.getSymbolicName(), Messages.ErrorMsg2, null, IStatus.ERROR);
					return;
				}
			}
			// Stored before the undo context and edit domain are reset, so a later
			// createUndoContext call, which reads getResource, sees this resource.
			this.resource = resource;
			resource.eAdapters().add(resourceModifiedListener);
			disposeUndoContext();
			setEditDomain(getEditDomain());
			configureDiagramEditDomain();
			super.setInput(input);
			ResourceChangeNotifier.getInstance().addListener(resourceChangeListener);
			// Casts the first object to Glossary, so a resource starting with another type fails
			// here.
			setPartName(((Glossary)resource.getContents().get(0)).getName());
		}
	}

	@SuppressWarnings("restriction")
	private Resource getResourceInDialog(final URI uri, final IEditorInput input) {
		// One-element array so the anonymous stub can record a failure the enclosing method checks
		// afterwards.
		final boolean[] failed = new boolean[1];
		Resource resource = RepositoryConnectionRunner.execute(
				com.ibm.rdm.ui.gef.Messages.RootContext_Reading_Artifact,
				new RepositoryConnectionRunner.RepositoryRunnable.Stub<Resource>() {

					public void handleException(Exception exception) {
						failed[0] = true;
					}

					public Resource run() throws Exception {
						// The fragment is trimmed so the whole resource is loaded; a non-null
						// result then has its repository properties fetched with a forced refresh.
						Resource r = EMFGlossaryEditor.this.getResourceSet().getResource(uri.trimFragment(), true);
						if( r != null )
							FetchProperties.fetch(getRepository().getJFSRepository(), r.getURI().toString(), FetchProperties.CachingPolicy.FORCE_REFRESH);
						return r;
					}

					// Offers the user a close-all-editors action in the connection-failure dialog.
					public RepositoryConnectionFailedDialog.OptionalAction[] getOptionalActions() {
						return new RepositoryConnectionFailedDialog.OptionalAction[] { RepositoryConnectionFailedDialog.createCloseAllEditorsAction(
								EMFGlossaryEditor.this, input) };
							
					}

					// The repository is looked up by the input URI, fragment included.
					protected Repository doGetRepository() {
						return RepositoryList.getInstance().findRepositoryForResource(uri.toString());
					}
				});
		if (failed[0]) {
			EditorUtils.closeEditorAfterItsOpened(this, input);
			return null;
		}
		return resource;
	}

	public EMFTermsViewer getTermsViewer() {
		return termsViewer;
	}

	public Resource getResource() {
		return resource;
	}

	protected PaletteRoot createPaletteRoot() {
		return null;
	}

	/**
	 * Fixed help context id for this editor.
	 */
	public String getHelpContextId() {
		return "com.ibm.rdm.ba.glossary.ui.gloss0100";
	}
	
    /**
     * Overridden only to make the inherited header context public.
     */
    public ElementHeaderContext getHeaderContext() {
        return super.getHeaderContext();
    }

    /**
     * Walks a fixed figure shape: the header contents figure, its second child, then that child's
     * first child; with fewer children or another figure type, this throws.
     */
    public GlossaryTermsHeaderBarFigure getHeaderFigure() {
		IFigure headerFigure = ((AbstractGraphicalEditPart) getHeaderContext().getGraphicalViewer().getContents()).getFigure();
		return (GlossaryTermsHeaderBarFigure) ((IFigure) headerFigure.getChildren().get(1)).getChildren().get(0);
    }
	
	@SuppressWarnings("rawtypes")
	@Override
	protected EditPartFactory getHeaderEditPartFactory(IHeaderCustomization headerCustomization) {
		// Header edit parts come from the glossary header factory, built with the given
		// customization.
		return new GlossaryHeaderPartFactory(headerCustomization);
	}

	/**
	 * Getter and setter for the Z-to-A flag; nothing in this class reads it.
	 */
	public boolean isSortZtoA() {
		return sortZtoA;
	}

	public void setSortZtoA(boolean sortZtoA) {
		this.sortZtoA = sortZtoA;
	}
	
}
