/*
 * Base graphical diagram editor that loads a Document from an EMF resource, shows it in a viewer
 * wrapped by a ruler composite, and registers clipboard, z-order, text style, zoom, search and
 * linking actions. Input flows through setInput: listeners are stopped, doSetInput turns any
 * editor input into an EditingDomainEditorInput, setDocument finds the Document root, the resource
 * listener is moved to the new resource, and listening restarts. Two operation-history listeners
 * share the editor's undo context and viewer: one attaches the undo context to finished operations
 * on this domain, the other pauses viewer updates while operations run off the UI thread. On
 * dispose, scroll position and zoom are saved to the workspace viewer preference store before
 * teardown.
 */
package com.ibm.rdm.ba.ui.diagram.editors;

import com.ibm.rdm.ba.Trace;
import com.ibm.rdm.ba.infra.ui.commands.EditingDomainUndoContext;
import com.ibm.rdm.ba.infra.ui.editparts.DiagramEditPart;
import com.ibm.rdm.ba.infra.ui.notification.DiagramEventBroker;
import com.ibm.rdm.ba.infra.ui.parts.DiagramGraphicalViewer;
import com.ibm.rdm.ba.infra.ui.transaction.impl.TransactionalEditingDomainImpl;
import com.ibm.rdm.ba.infra.ui.transaction.util.TransactionUtil;
import com.ibm.rdm.ba.infra.ui.transaction.workspace.ResourceUndoContext;
import com.ibm.rdm.ba.infra.ui.util.Log;
import com.ibm.rdm.ba.resource.Document;
import com.ibm.rdm.ba.ui.CommonUIPlugin;
import com.ibm.rdm.ba.ui.EditingDomainEditorInput;
import com.ibm.rdm.ba.ui.Messages;
import com.ibm.rdm.ba.ui.actions.BAPrintAction;
import com.ibm.rdm.ba.ui.diagram.actions.BAStyleProvider;
import com.ibm.rdm.ba.ui.diagram.actions.CopyAction;
import com.ibm.rdm.ba.ui.diagram.actions.CutAction;
import com.ibm.rdm.ba.ui.diagram.actions.OpenPropertiesAction;
import com.ibm.rdm.ba.ui.diagram.actions.PasteAction;
import com.ibm.rdm.ba.ui.diagram.actions.SearchAction;
import com.ibm.rdm.ba.ui.diagram.actions.SearchNextAction;
import com.ibm.rdm.ba.ui.diagram.actions.SearchPreviousAction;
import com.ibm.rdm.ba.ui.diagram.edit.parts.DecoratedElementConnectionEditPart;
import com.ibm.rdm.ba.ui.diagram.edit.parts.DecoratedElementShapeEditPart;
import com.ibm.rdm.ba.ui.diagram.properties.DiagramProperties;
import com.ibm.rdm.ba.ui.diagram.providers.BaseDiagramContextMenuProvider;
import com.ibm.rdm.ba.ui.domain.RDMEditingDomainFactory;
import com.ibm.rdm.ba.ui.saveables.ResourcesSaveable;
import com.ibm.rdm.base.Element;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.linking.actions.AbstractLinksHelper;
import com.ibm.rdm.linking.actions.AbstractLinksOutgoingHelper;
import com.ibm.rdm.linking.actions.OutgoingLinksHelper;
import com.ibm.rdm.linking.base.fascade.LinkingFacade;
import com.ibm.rdm.linking.requirements.ui.IRequirementSource;
import com.ibm.rdm.repository.client.utils.URLRedirectorFactory;
import com.ibm.rdm.ui.forms.figures.Icons;
import com.ibm.rdm.ui.forms.view.PropertySheetPage;
import com.ibm.rdm.ui.gef.actions.BooleanStyleAction;
import com.ibm.rdm.ui.gef.actions.StyleProvider;
import com.ibm.rdm.ui.gef.contexts.UIContext;
import com.ibm.rdm.ui.gef.editmodel.EditModel;
import com.ibm.rdm.ui.gef.editor.IFragment;
import com.ibm.rdm.ui.gef.editor.input.EditorInputHelper;
import com.ibm.rdm.ui.gef.notification.ViewerUpdateStrategy;
import com.ibm.rdm.ui.utils.BaseEditorUtil;
import com.ibm.rdm.ui.utils.PathEditorInput;
import com.ibm.sid.ui.sketch.actions.ZOrderAction;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.core.commands.operations.IOperationHistoryListener;
import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.commands.operations.OperationHistoryEvent;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.draw2d.LightweightSystem;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.Viewport;
import org.eclipse.draw2d.parts.ScrollableThumbnail;
import org.eclipse.draw2d.parts.Thumbnail;
import org.eclipse.emf.common.ui.URIEditorInput;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.edit.domain.EditingDomain;
import org.eclipse.gef.ContextMenuProvider;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.LayerConstants;
import org.eclipse.gef.RootEditPart;
import org.eclipse.gef.editparts.ScalableFreeformRootEditPart;
import org.eclipse.gef.editparts.ZoomManager;
import org.eclipse.gef.requests.CreationFactory;
import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.gef.ui.actions.ZoomInAction;
import org.eclipse.gef.ui.actions.ZoomOutAction;
import org.eclipse.gef.ui.palette.PaletteViewer;
import org.eclipse.gef.ui.parts.ContentOutlinePage;
import org.eclipse.gef.ui.parts.GraphicalEditor;
import org.eclipse.gef.ui.parts.ScrollingGraphicalViewer;
import org.eclipse.gef.ui.parts.TreeViewer;
import org.eclipse.gef.ui.rulers.RulerComposite;
import org.eclipse.gmf.runtime.notation.Diagram;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.Saveable;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.contexts.IContextService;
import org.eclipse.ui.part.IPageSite;
import org.eclipse.ui.part.ShowInContext;
import org.eclipse.ui.views.contentoutline.IContentOutlinePage;
import org.eclipse.ui.views.properties.IPropertySheetPage;
import org.eclipse.ui.views.properties.tabbed.ITabbedPropertySheetPageContributor;

public abstract class BaseDiagramEditor extends RevisionContainerEditor implements
		ITabbedPropertySheetPageContributor {

	/**
	 * Context id that getContextID returns by default; doCreatePartControl activates it, and
	 * subclasses may return another id.
	 */
	public static String DIAGRAM_CONTEXT_ID = "org.eclipse.gmf.runtime.diagram.ui.diagramContext"; //$NON-NLS-1$

	/**
	 * Built while fields initialize, from the editor's selection provider. The bold, italic and
	 * underline actions read and write styles through it, getAdapter hands it out for
	 * StyleProvider, and selectionChanged notifies it.
	 */
	private BAStyleProvider styleProvider = new BAStyleProvider(getSelectionProvider(), this);

	/**
	 * History listener used to suspend and resume diagram updates around operations.
	 */
	private IOperationHistoryListener disableUpdateHistoryListener;

	/**
	 * Field initializers run before the constructor body, so this listener exists before
	 * disableUpdateHistoryListener is set there. createHistoryListener also assigns this field
	 * itself before returning it.
	 */
	private IOperationHistoryListener historyListener = createHistoryListener();
	
	/**
	 * Creation factory whose object and object type are both null; one shared INSTANCE is kept.
	 */
	static class NullCreationFactory implements CreationFactory {

		public final static NullCreationFactory INSTANCE = new NullCreationFactory();

		public Object getNewObject() {
			return null;
		}

		public Object getObjectType() {
			return null;
		}
	}
	
	/**
	 * Outline page that shows a scrollable thumbnail of the editor's main viewer. The viewer given
	 * to the constructor goes to the superclass, but the page's control is the overview canvas.
	 */
	class DiagramOutlinePage extends ContentOutlinePage implements IAdaptable {
		private Canvas overview;
		private Thumbnail thumbnail;

		public DiagramOutlinePage(EditPartViewer viewer) {
			super(viewer);
			
		}

		public void createControl(Composite parent) {
			// The canvas must exist before initializeOverview, which paints into it through a
			// LightweightSystem.
			overview = new Canvas(parent, SWT.NONE);
			initializeOverview();
		}

		public void dispose() {
			// The thumbnail is deactivated before super.dispose so it stops following its source
			// figure, and it is nulled so a second dispose skips this step.
			if (thumbnail != null) {
				thumbnail.deactivate();
				thumbnail = null;
			}
			super.dispose();
		}

		public Object getAdapter(Class type) {
			// Returns null for every adapter type.
			return null;
		}

		public Control getControl() {
			return overview;
		}

		protected Control getEditor() {
			return BaseDiagramEditor.this.getGraphicalViewer().getControl();
		}

		public void init(IPageSite pageSite) {
			// While the outline page is active, the workbench undo, redo and delete commands go to
			// the editor's own registered actions, so they still act on the diagram. The action
			// bars and toolbar are then refreshed.
			super.init(pageSite);
			ActionRegistry registry = getActionRegistry();
			IActionBars bars = pageSite.getActionBars();
			String id = ActionFactory.UNDO.getId();
			bars.setGlobalActionHandler(id, registry.getAction(id));
			id = ActionFactory.REDO.getId();
			bars.setGlobalActionHandler(id, registry.getAction(id));
			id = ActionFactory.DELETE.getId();
			bars.setGlobalActionHandler(id, registry.getAction(id));
			bars.updateActionBars();
			bars.getToolBarManager().markDirty();
		}

		protected void initializeOverview() {
			// Precondition: the main viewer's root edit part is a ScalableFreeformRootEditPart, or
			// the cast throws ClassCastException. The thumbnail scrolls the root figure's viewport
			// and draws the scalable layers, so the miniature follows both zoom and scroll
			// position.
			LightweightSystem lws = new LightweightSystem(overview);
			RootEditPart rep = BaseDiagramEditor.this.getGraphicalViewer().getRootEditPart();
			ScalableFreeformRootEditPart root = (ScalableFreeformRootEditPart) rep;
			thumbnail = new ScrollableThumbnail((Viewport) root.getFigure());
			thumbnail.setSource(root.getLayer(LayerConstants.SCALABLE_LAYERS));
			lws.setContents(thumbnail);
		}
	}
	/**
	 * The ruler composite.
	 */
	private RulerComposite rulerComposite;
	
	/**
	 * First Document root found in the editor's resource by setDocument. It is null until an input
	 * loads and after dispose, and getResource, getDiagram and getSemantic all read it.
	 */
	private Document document;

	/**
	 * Built lazily by getSaveables. doSetInput resets it to null so the next call wraps the new
	 * resource.
	 */
	protected Saveable[] saveables;

	public BaseDiagramEditor(){
		super();
		// Built here rather than in a field initializer, after the superclass constructor has
		// finished.
		disableUpdateHistoryListener = createDisableUpdateHistoryListener();
		resourceModifiedListener = new ResourceModifiedListener();
	}
	
	public void close(final boolean save) {
		Display display = getSite().getShell().getDisplay();
		// Closing is deferred to a later turn of the UI event loop, so this can be called while
		// input is being handled (doSetInput calls it for a null input) without closing the editor
		// mid-call.
		display.asyncExec(new Runnable() {
			public void run() {
				// When the deferred task runs, nothing is closed if no graphical viewer exists at
				// that point.
				if(getGraphicalViewer() != null) {
					getSite().getPage().closeEditor(BaseDiagramEditor.this, save);	
				}				
			}
		});

		
	}
	/**
	 * Clean up the graphical viewer contents.
	 */
	protected void clearGraphicalViewerContents() {
		if (getDiagramGraphicalViewer() != null) {
			if (getDiagramGraphicalViewer().getContents() != null) {
				// The old contents are deactivated and told to remove themselves before being
				// detached, so their listeners and figures are released. releaseInput does this
				// before a replacement input is loaded.
				getDiagramGraphicalViewer().getContents().deactivate();
				getDiagramGraphicalViewer().getContents().removeNotify();
			}
			getDiagramGraphicalViewer().setContents(null);
		}
	}
	
	@Override
	protected void closeEditor(boolean save){
		try{
			// The superclass close runs first, then the workbench page closes this part with the
			// same save flag. An SWTException from either is traced and logged at error severity,
			// 4, rather than thrown.
			super.closeEditor(save);
			getSite().getPage().closeEditor(this, save);
		}catch(SWTException e){
			Trace.traceCatching(CommonUIPlugin.getPlugin(), getClass(), e.getMessage());
			Log.error(CommonUIPlugin.getPlugin(), 4, e.getMessage(), e);
		}
	}

	@Override
	protected final void configureGraphicalViewer() {
		// Final, so subclasses customize through the two-argument overload, which receives the
		// current viewer and document.
		configureGraphicalViewer(getGraphicalViewer(), getDocument());
	}

	@Override
	protected ContextMenuProvider getContextMenuProvider(EditPartViewer viewer) {
		return new BaseDiagramContextMenuProvider(viewer,getActionRegistry());
	}

	protected void createActions() {
		
		// GEF refreshes stack actions when the command stack changes and selection actions when
		// the selection changes. The copy, cut and paste actions are stack actions, the z-order
		// and properties actions are selection actions, and the three style actions are in both
		// lists so they refresh on either event.
		super.createActions();
		ActionRegistry registry = getActionRegistry();
		IAction action = new CopyAction(this);
		registry.registerAction(action);
		getStackActions().add(action.getId());

		action = new CutAction(this);
		registry.registerAction(action);
		getStackActions().add(action.getId());

		action = new PasteAction(this);
		registry.registerAction(action);
		getStackActions().add(action.getId());

		action = new ZOrderAction(this, "sid.bringForward"); //$NON-NLS-1$
		registry.registerAction(action);
		getSelectionActions().add(action.getId());

		action = new ZOrderAction(this, "sid.bringToFront"); //$NON-NLS-1$
		registry.registerAction(action);
		getSelectionActions().add(action.getId());

		action = new ZOrderAction(this, "sid.sendBackward"); //$NON-NLS-1$
		registry.registerAction(action);
		getSelectionActions().add(action.getId());

		action = new ZOrderAction(this, "sid.sendToBack"); //$NON-NLS-1$
		registry.registerAction(action);
		getSelectionActions().add(action.getId());
		
		action = new OpenPropertiesAction(this);
		registry.registerAction(action);
		getSelectionActions().add(action.getId());
		// Registered with the key binding service so its keyboard shortcut works while the editor
		// is active.
		getSite().getKeyBindingService().registerAction(action);

		// Toggle action identified by the id string. It applies the style through the shared
		// styleProvider, and is registered with the key binding service like the italic and
		// underline actions below.
		action = new BooleanStyleAction("ibm.rdm.style.bold", styleProvider); //$NON-NLS-1$
		((BooleanStyleAction)action).setImageDescriptor(Icons.FONT_BOLD);
		registry.registerAction(action);
		getStackActions().add(action.getId());
		getSelectionActions().add(action.getId());
		getSite().getKeyBindingService().registerAction(action);

		action = new BooleanStyleAction("ibm.rdm.style.italic", styleProvider); //$NON-NLS-1$
		((BooleanStyleAction)action).setImageDescriptor(Icons.FONT_ITALIC);
		registry.registerAction(action);
		getStackActions().add(action.getId());
		getSelectionActions().add(action.getId());
		getSite().getKeyBindingService().registerAction(action);

		action = new BooleanStyleAction("ibm.rdm.style.underline", styleProvider); //$NON-NLS-1$
		((BooleanStyleAction)action).setImageDescriptor(Icons.FONT_UNDERLINE);
		registry.registerAction(action);
		getStackActions().add(action.getId());
		getSelectionActions().add(action.getId());
		getSite().getKeyBindingService().registerAction(action);
		
		//Override the base print action with the ba print action
		action = new BAPrintAction(this);
		registry.registerAction(action);
	}

	/**
	 * Create a history listener that disables diagram viewer updates before
	 * operations run off the UI thread and enables them again afterwards.
	 * 
	 * @return the listener
	 */
	private IOperationHistoryListener createDisableUpdateHistoryListener() {
		return new IOperationHistoryListener(){
			public void historyNotification(
					OperationHistoryEvent event) {
					// For example, an undo started on a background thread fires ABOUT_TO_UNDO off
					// the UI thread, so updates stop; the later UNDONE re-enables them. Operations
					// started on the UI thread never disable updates, but their completion events
					// still enable them.
					if(event.getEventType() == OperationHistoryEvent.ABOUT_TO_REDO ||
							event.getEventType() == OperationHistoryEvent.ABOUT_TO_EXECUTE 
							|| event.getEventType() == OperationHistoryEvent.ABOUT_TO_UNDO) {
						
						
						//Disable diagram updates if there are operations to process off the UI thread
						DiagramGraphicalViewer viewer = getDiagramGraphicalViewer();
						// Display.getCurrent returns null when the calling thread has no display,
						// meaning it is not the UI thread.
						if (viewer != null && Display.getCurrent() == null){ //Operation is not on the UI thread
							viewer.enableUpdates(false);
						}
					}else if (event.getEventType() == OperationHistoryEvent.OPERATION_NOT_OK ||
							event.getEventType() == OperationHistoryEvent.DONE ||
							event.getEventType() == OperationHistoryEvent.UNDONE || 
							event.getEventType() == OperationHistoryEvent.REDONE){
						DiagramGraphicalViewer viewer = getDiagramGraphicalViewer();
						if(viewer != null){
							viewer.enableUpdates(true);
						}
					}
			}					
		};
	}

	protected void setRulerComposite(RulerComposite rulerComp) {
		this.rulerComposite = rulerComp;
	}
	
	protected boolean shouldAddUndoContext(IUndoableOperation operation)
	{
		// Returns true as soon as one affected resource belongs to a resource set whose editing
		// domain equals this editor's domain. It returns false when the editor has no domain, when
		// the operation reports no affected resources, or when every affected resource has no
		// resource set. For example, an operation touching one resource in another domain and one
		// in this domain yields true.
		EditingDomain domain = getEditingDomain();
		
		if ( domain != null )
		{
			@SuppressWarnings("unchecked")
			Set<Resource> affectedResources = ResourceUndoContext.getAffectedResources(operation);
			for ( Iterator nextResource = affectedResources.iterator(); nextResource.hasNext();)
			{
				Resource resource = (Resource) nextResource.next();
				ResourceSet resourceSet = resource.getResourceSet();
				// check that the resource belongs to this editor's editing domain
				if (resourceSet != null)
				{
					
					TransactionalEditingDomainImpl resourceSetEditingDomain = 
						TransactionUtil.getEditingDomain(resourceSet);
					if (domain.equals(resourceSetEditingDomain))
						return true;
				}
			}
		}
		
		return false;
		
	}
	
	/**
	 * @see org.eclipse.gef.ui.parts.GraphicalEditor#createGraphicalViewer(org.eclipse.swt.widgets.Composite)
	 */
	protected void createGraphicalViewer(Composite parent) {
		// Order matters: the ruler composite is created first because the viewer's control becomes
		// its child, and setGraphicalViewer must precede hook, configure and initialize because
		// each reads getGraphicalViewer. The ruler composite is given the viewer last, once it is
		// fully set up.
		setRulerComposite(createGraphicalControl(parent));
		ScrollingGraphicalViewer sGViewer = createDiagramGraphicalViewer();
		sGViewer.createControl(getRulerComposite());
		setGraphicalViewer(sGViewer);
		hookGraphicalViewer();
		configureGraphicalViewer();
		initializeGraphicalViewer();
		getRulerComposite().setGraphicalViewer((ScrollingGraphicalViewer) getGraphicalViewer());
	}	

	protected IOperationHistoryListener createHistoryListener() {
		// Only DONE events attach the context. Undo and redo of the same operation need no second
		// call, because the context stays on the operation once added.
		historyListener = new IOperationHistoryListener(){
			public void historyNotification(OperationHistoryEvent event) {
				if (event.getEventType() == OperationHistoryEvent.DONE){					
					//Add the context after the op is executed
					IUndoableOperation operation = event.getOperation();

					/**
					 *  we add context only if the operation modifies one or more resources
					 *  that are in the same EditingDomain as this editor.
					 *   
					 */
					if (shouldAddUndoContext(operation))
						operation.addContext(getUndoContext());
				}
			}			
		};
		return historyListener;		
	}
  
	public Object getAdapter(Class type) {
		// The outline page and property sheet page are created anew on each request, with a fresh
		// TreeViewer for the outline. The palette viewer comes from the edit domain, and the
		// preference store is the plugin's.
		if (type == PaletteViewer.class)
			return getPaletteViewer();
		if (type == IContentOutlinePage.class) {
			TreeViewer viewer = new TreeViewer();
			return new DiagramOutlinePage(viewer);
		}
		if (type == IPreferenceStore.class) {
			return CommonUIPlugin.getPlugin().getPreferenceStore();
		}
		if (type == IPropertySheetPage.class) {
			return new PropertySheetPage(new DiagramProperties(this.getEditorSite().getPart()));
		}
		if (type == StyleProvider.class) {
			return styleProvider;
		}
		
		return super.getAdapter(type);
	}

	@Override
	protected AbstractLinksOutgoingHelper createAbstractLinksOutgoingHelper(){
		// Precondition: a document is loaded, since its media type is read here.
		return new OutgoingLinksHelper(this, getDocument(), getDocument().getMediaType());
	}

	protected String getContextID() {
		return DIAGRAM_CONTEXT_ID;
	}
	
	public void doCreatePartControl(Composite parent) {
		// The context is activated only after the part control exists, so key bindings scoped to
		// the diagram context apply while this editor is active.
		super.doCreatePartControl(parent);
		IContextService contextService = getSite().getService(IContextService.class);
		if (contextService != null) {
			contextService.activateContext(getContextID());
		}
	}

	protected boolean shouldAddPalette() {
		// No palette is added to this editor.
		return false;
	}
	
	public abstract String getNewWizardId();

	public void dispose() {
		// Viewer settings are persisted first, while the diagram edit part and viewport still
		// exist. stopListening removes both history listeners and disposes the undo context before
		// the command stack and superclass are disposed, and the fields are nulled last so later
		// calls see no stale state.
		persistViewerSettings();		
		stopListening();
		
		getEditDomain().getCommandStack().dispose();
		super.dispose();
		rulerComposite.dispose();
		styleProvider = null;
		disableUpdateHistoryListener = null;
		historyListener = null;
		rulerComposite = null;
		document = null;
		saveables = null;
	}
	/**
	 * Sets the editor's input
	 * 
	 * @param newInput the new editor input
	 */
	public void doSetInput(IEditorInput newInput) {
		// A null input closes the editor asynchronously, saving when isSaveOnCloseNeeded says so.
		// PROP_INPUT is still fired below.
		if (newInput == null){
			close(isSaveOnCloseNeeded());
		}else {
			// When an earlier input exists, its viewer contents are released before the new
			// document loads.
			IEditorInput oldInput = getEditorInput();
			if (oldInput != null)
				releaseInput();
			newInput = getEditingDomainEditorInput(newInput);
			try {
				// A load failure is only logged, and the document field then keeps whatever it
				// held before, because setDocument assigns it only on success.
				setDocument((EditingDomainEditorInput)newInput);
			} catch (CoreException e) {
				RDMPlatform.log(CommonUIPlugin.getPluginId(), e);
			}
			// The edit domain is configured before super.setInput so it is ready once the new
			// input is visible to the superclass.
			configureDiagramEditDomain();
			super.setInput(newInput);
			saveables = null;
			// The resource listener is detached from the previous resource and attached to the new
			// one. getResource returns null when no document is loaded, and then nothing is
			// attached.
			if (resourceModifiedListener.getTarget() != null) {
				resourceModifiedListener.getTarget().eAdapters().remove(resourceModifiedListener);
			}
			Resource newTarget = getResource();
			if (newTarget != null) {
				newTarget.eAdapters().add(resourceModifiedListener);
			}
			// Only a replacement input refills the viewer here. The first input arrives before the
			// viewer exists, and initializeGraphicalViewer fills it when the viewer is created.
			if (oldInput != null){
				initializeContents(getDiagramGraphicalViewer());									
			}

		}
		firePropertyChange(PROP_INPUT);
	}	

	public final Diagram getDiagram(){
		// Resolves through the overload, using the currently loaded document.
		return getDiagram(getDocument());
	}
	
	/**
	 * Return the content type ID used to create the editor's resource.
	 * 
	 * @return The ID of content type.
	 */
	protected abstract String getContentTypeId();

	public final Element getElement(){
		return getSemantic();
	}
	
	public final Element getSemantic(){
		// Resolves through the overload, using the currently loaded document; getElement returns
		// the same value.
		return getSemantic(getDocument());
	}

	public Document getDocument() {
		return document;
	}

	public final DiagramEditPart getDiagramEditPart(){
		return getDiagramEditPart(getDiagramGraphicalViewer());
	}

	public DiagramGraphicalViewer getDiagramGraphicalViewer() {
		// The cast holds when createDiagramGraphicalViewer supplies a DiagramGraphicalViewer;
		// before a viewer exists this returns null.
		return (DiagramGraphicalViewer) getGraphicalViewer();
	}

	protected Control getGraphicalControl() {
		// The ruler composite wraps the viewer's own control, so it serves as the editor's
		// graphical control and root context control.
		return getRulerComposite();
	}

	protected Control getRootContextControl() {
		return getGraphicalControl();
	}
	
	private RootEditPart getRootEditPart() {
		return getRootEditPart(getGraphicalViewer());
	}

	/**
	 * Return the ruler composite.
	 * 
	 * @return The ruler composite.
	 */
	protected RulerComposite getRulerComposite() {
		return rulerComposite;
	}

	public void setInput(IEditorInput input) {
		// History listeners are removed while the input is swapped and registered again
		// afterwards, so they act on the editing domain of the new input.
		stopListening();
		doSetInput(input);
		startListening();
	}

	protected void startListening() {
		// Nothing is registered when there is no editing domain. The diagram event broker is
		// started only when none exists for this domain, so each domain has one broker.
		TransactionalEditingDomainImpl domain = getEditingDomain();
		if(domain != null){
			if(historyListener != null)
				getOperationHistory().addOperationHistoryListener(historyListener);
			if(disableUpdateHistoryListener != null)
				getOperationHistory().addOperationHistoryListener(disableUpdateHistoryListener);
			//Start listening for changes in the EditingDomain
			DiagramEventBroker eventBroker = DiagramEventBroker.getInstance( domain );
			if ( null == eventBroker ){
				DiagramEventBroker.startListening(domain);
			}
		}
	}
	
	protected void stopListening() {
		// The undo context is disposed only while the history listener is still set. After dispose
		// both listener fields are null, so a later call does nothing.
		if(historyListener != null){
			disposeUndoContext();
			getOperationHistory().removeOperationHistoryListener(historyListener);
		}
		if(disableUpdateHistoryListener != null)
			getOperationHistory().removeOperationHistoryListener(disableUpdateHistoryListener);
	}

	protected void createViewerActions(GraphicalViewer viewer) {
		// The zoom actions drive the primary viewer's ZoomManager, and the linking facade adds its
		// add-link action to the registry and selection actions. The three search actions are
		// registered against this viewer but are not put in either refresh list.
		super.createViewerActions(viewer);
		IAction action = new ZoomInAction(getZoomManager());
		getActionRegistry().registerAction(action);
		getSelectionActions().add(action.getId());
		getSite().getKeyBindingService().registerAction(action);
		action = new ZoomOutAction(getZoomManager());
		getActionRegistry().registerAction(action);
		getSelectionActions().add(action.getId());
		getSite().getKeyBindingService().registerAction(action);
		LinkingFacade.getInstance().registerAddLinkAction(this, viewer,
				getActionRegistry(), getSelectionActions());
		

		action = new SearchAction(viewer);
		getActionRegistry().registerAction(action);

		action = new SearchNextAction(viewer);
		getActionRegistry().registerAction(action);

		action = new SearchPreviousAction(viewer);
		getActionRegistry().registerAction(action);
		
	}
	
	protected Object getCurrentContents(){
		// The viewer's contents are the notation Diagram of the loaded document.
		return getDiagram();
	}
	
	public ResourceSet getResourceSet(){
		// Resource set of the editor's current editing domain, which holds the document's
		// resource.
		return getEditingDomain().getResourceSet();
	}

	@SuppressWarnings("restriction")
	protected ViewerUpdateStrategy getUpdateStrategy() {
		// No viewer update strategy is supplied.
		return null;
	}
	@Override
	protected final void hookGraphicalViewer() {
		// Final, so subclasses customize through the overload that receives the viewer.
		hookGraphicalViewer(getGraphicalViewer());
	}

	public void selectAndReveal(String elementId) {
		// Search order is shapes, then connections, then the diagram edit part itself, and only
		// the first match is selected and scrolled into view. For example, an id that belongs to a
		// connection finds no shape, so the connection list is used. If nothing matches, the
		// selection is left unchanged. Precondition: the active viewer is a
		// DiagramGraphicalViewer.
		DiagramGraphicalViewer viewer = (DiagramGraphicalViewer) getActiveGraphicalViewer();
		List parts = viewer.findEditPartsForElement(elementId, DecoratedElementShapeEditPart.class);

		if (parts.isEmpty()){
			parts = viewer.findEditPartsForElement(elementId, DecoratedElementConnectionEditPart.class);
			if (parts.isEmpty()){
				parts = viewer.findEditPartsForElement(elementId, DiagramEditPart.class);
			}
		}
		
		if (!parts.isEmpty()) {
			EditPart ed = (EditPart) parts.get(0);
			viewer.select(ed);
			viewer.reveal(ed);
		}
	}
	
	@Override
	protected AbstractLinksHelper createAbstractLinksHelperAdapter() {
		// This helper and the two below look up the diagram edit part for the semantic element's
		// id and ask the first one for an adapter. Precondition: at least one DiagramEditPart
		// exists for that id, or get(0) throws IndexOutOfBoundsException.
		return (AbstractLinksHelper) ((DiagramEditPart) getDiagramGraphicalViewer()
					.findEditPartsForElement(getElement().getId(), DiagramEditPart.class)
					.get(0)).getAdapter(AbstractLinksHelper.class);
	}

	@Override
	protected IFragment createIFragmentAdapter() {
		return (IFragment) ((DiagramEditPart) getDiagramGraphicalViewer()
				.findEditPartsForElement(getElement().getId(), DiagramEditPart.class)
				.get(0)).getAdapter(IFragment.class);
	}
	
	@Override
	protected IRequirementSource createIRequirementSourceAdapter() {
		return (IRequirementSource) ((DiagramEditPart) getDiagramGraphicalViewer()
				.findEditPartsForElement(getElement().getId(), DiagramEditPart.class)
				.get(0)).getAdapter(IRequirementSource.class);
	}

	public void selectionChanged(IWorkbenchPart part, ISelection selection) {
		super.selectionChanged(part, selection);
		// Style provider listeners are notified with a null argument on every workbench selection
		// change.
		styleProvider.fireStyleChanged(null);
	}	
	
	@Override
	protected UIContext<EditModel> getRootContext() {
		return getEMFGraphicalEditorRootContext();
	}

	public String getHelpContextId() {
		return null;
	}	
	
	@Override
	protected void initializeGraphicalViewer() {
		// The superclass sets up first, then the diagram contents are loaded, then the overload
		// receives the viewer that already holds those contents.
		super.initializeGraphicalViewer();
		initializeContents(getDiagramGraphicalViewer());
		initializeGraphicalViewer(getDiagramGraphicalViewer());
	}
	
	/**
	 * Returns the ZoomManager for the primary viewer.
	 * 
	 * @return the ZoomManager.
	 */
	protected ZoomManager getZoomManager() {
		return getZoomManager(getGraphicalViewer());
	}
	
	public ShowInContext getShowInContext() {
		// The context carries only the viewer's current selection, with a null input.
		ISelection selection = getGraphicalViewer().getSelection();
		return new ShowInContext(null, selection);
	}
	
	@Override
	protected IUndoContext createUndoContext(
			TransactionalEditingDomainImpl domain) {
		// Undo context bound to the editing domain. history listeners attach it to matching
		// operations.
		return new EditingDomainUndoContext(domain);
	}
	
	public void persistViewerSettings(){
		// Scroll offsets are stored only when a diagram edit part with a viewport exists, and zoom
		// only when a ZoomManager exists. For example, a view scrolled to 120,40 at 150% stores
		// viewport.x=120, viewport.y=40 and zoom=1.5. The store is written only if it needs
		// saving, and an IOException is traced, not thrown.
		DiagramEditPart dep = getDiagramEditPart();
		Viewport viewport = null;
		if(dep != null){
			viewport = dep.getViewport();
		}
		
		if(viewport != null){
			int x = viewport.getHorizontalRangeModel().getValue();
			int y = viewport.getVerticalRangeModel().getValue();
			getWorkspaceViewerPreferenceStore().setValue("viewport.x", x); //$NON-NLS-1$
			getWorkspaceViewerPreferenceStore().setValue("viewport.y", y); //$NON-NLS-1$
		}
		if(getZoomManager() != null){
			getWorkspaceViewerPreferenceStore().setValue("zoom", getZoomManager().getZoom()); //$NON-NLS-1$
		}
		try {
			if(getWorkspaceViewerPreferenceStore().needsSaving()){
				getWorkspaceViewerPreferenceStore().save();
			}
		} catch (IOException ioe) {
			Trace.traceCatching(CommonUIPlugin.getPlugin(), getClass(), ioe.getMessage());
		}
	}

	protected EditingDomainEditorInput getEditingDomainEditorInput(
			IEditorInput editorInput) {
				
		// The result depends on the input type. An EditingDomainEditorInput is returned as is. A
		// URIEditorInput keeps its URI and reuses this editor's domain unless it carries a
		// URLRedirectorFactory customization, which gets a fresh domain. Any other input has its
		// name parsed as a URI.
		String name = editorInput.getName();
		EditingDomainEditorInput input;
		
		if ( editorInput instanceof EditingDomainEditorInput )
			input = (EditingDomainEditorInput) editorInput;
		else if ( editorInput instanceof URIEditorInput )
		{
			input = new EditingDomainEditorInput(((URIEditorInput)editorInput).getURI(),
													   editorInput.getName(), 
													   BaseEditorUtil.getEditorCustomization(editorInput, URLRedirectorFactory.class) == null? 
														       	getEditingDomain(): 
																new RDMEditingDomainFactory().createEditingDomain());
			
			if( editorInput instanceof PathEditorInput ) {				
				PathEditorInput pathEditorInput = (PathEditorInput)editorInput;
				// Customizations are loaded before the resource set is used, so the string below
				// is parsed with them in place.
				input.loadCustomizations();
				if ( pathEditorInput.getData() instanceof String )
				{
					// The fragment is trimmed because the resource set holds resources by document
					// URI, without the fragment that names an element.
					URI uri = getURI(input).trimFragment();
					ResourceSet rSet = input.getEditingDomain().getResourceSet();
					// The false flag means this neither creates nor loads a resource, so r is null
					// when the URI is not yet in the set.
					Resource r = rSet.getResource(uri, false);
										
					// An already loaded resource is unloaded and filled again from the string. A
					// new resource is created with the editor's content type and filled from the
					// string's UTF-8 bytes.
					try 
					{
						if ( r != null)
						{
							// discard the content already loaded for this URI
							r.unload();
						}
						else
						{
							r = rSet.createResource(uri, getContentTypeId());
						}
						// preload the resource within the resource set
						ByteArrayInputStream inputStream = new ByteArrayInputStream( ((String)pathEditorInput.getData()).getBytes("UTF-8")); //$NON-NLS-1$
						// Loading uses default options. An IOException is logged, and the input is
						// still returned, so setDocument later sees the resource as it stands.
						r.load(inputStream,null);							
					} 
					catch (IOException e) 
					{
						RDMPlatform.log("com.ibm.rdm.ba.ui", e); //$NON-NLS-1$
					}
				}
			}
		}
		else
			input = new EditingDomainEditorInput(URI.createURI(name),
												 getEditingDomain());
		return input;

	}

	protected int getInitialDockPosition() {
		// The palette docks on the west side at first.
		return PositionConstants.WEST;
	}

	protected int getInitialPaletteState() {
		return 4;
	}
	
	private PaletteViewer getPaletteViewer(){
		return getEditDomain().getPaletteViewer();
	}

	public Resource getResource() {
		// Null when no document is loaded; otherwise the resource that contains the document.
		return getDocument() == null ? null : getDocument().eResource();
	} 

		
	public Saveable[] getSaveables() {
		// Created on first call as a single saveable over the editor's resource and editing
		// domain, then reused until doSetInput or dispose clears it.
		if (null == saveables) {
			saveables = new Saveable[] { new ResourcesSaveable(this, getEditingDomain(), getResource(), true, getSaveHandler()) };
		}
		return saveables;
	}

	protected void releaseInput() {
		// Releasing an input only clears the viewer contents; the document field stays until
		// setDocument replaces it.
		clearGraphicalViewerContents();
	}

	private URI getURI(IEditorInput input)
	{
		// Resolved through EditorInputHelper; callers trim the fragment themselves.
		return EditorInputHelper.getURI(input);
	}
	
	protected void setDocument(EditingDomainEditorInput input) throws CoreException {
		EditingDomain domain = input.getEditingDomain();
		Resource resource = null;
		try {
			// The resource is fetched with on-demand loading. If it still reports not loaded, it
			// is loaded explicitly, and on IOException it is unloaded before the error is
			// rethrown, so a half-read resource does not stay in the set.
			resource = domain.getResourceSet().getResource(getURI(input).trimFragment(), true);
            if (!resource.isLoaded()) {
				try {
					resource.load(null);
				} catch (IOException e) {
					resource.unload();
					throw e;
				}
			}
			// The first Document among the resource's roots wins. For example, roots [Foo,
			// Document, Document] pick the second entry and return at once.
			for (EObject rootElement : resource.getContents()) {
				if (rootElement instanceof Document) {
					document = (Document) rootElement;
					return;
				}
			}
			// A resource with no Document root is treated as a loading failure and wrapped like
			// the other errors below.
			throw new RuntimeException(Messages.BaseDocumentProvider_NoDiagramInResourceError);			
		} catch (Exception e) {
			// Every failure leaves as a CoreException. An existing CoreException is rethrown as
			// is, and anything else is wrapped in an ERROR status that uses the exception's
			// message, or a default loading-error message when that is null.
			CoreException thrownExcp = null;
			if (e instanceof CoreException) {
				thrownExcp = (CoreException) e;
			} else {
				String msg = e.getLocalizedMessage();
				thrownExcp = new CoreException(new Status(IStatus.ERROR, "com.ibm.rdm.ba.ui", 0, //$NON-NLS-1$
						msg != null ? msg : Messages.BaseDocumentProvider_DiagramLoadingError, e));
			}
			throw thrownExcp;
		}
	}

	/***
	 * Resets the edit model's save location.
	 */
	public void setDirty(boolean dirtyState)
	{
		// The argument is not read: each call marks the edit model's current state as its save
		// location.
		getEditModel().markSaveLocation();
	}

}
