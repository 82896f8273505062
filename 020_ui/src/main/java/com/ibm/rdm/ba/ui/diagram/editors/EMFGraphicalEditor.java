/*
 * A GEF editor base for EMF models whose contents come from an EditModel checked out of the
 * subclass's ModelManager. setInput checks out the model, and setEditModel hands the model's
 * command stack to the edit domain and listens for model events. hookGraphicalViewer needs that
 * model: it attaches a ViewerUpdateStrategy to it and registers a GraphicalContext so focus and
 * selection go through the EditorContextManager. Dirty state and refreshes follow edit-model
 * events rather than command-stack events. disposeDocument reverses the listener setup and checks
 * the model back in. Highlight sets are kept per Highlight type for edit parts to query.
 */
package com.ibm.rdm.ba.ui.diagram.editors;

import com.ibm.rdm.ba.infra.ui.editparts.DiagramEditPart;
import com.ibm.rdm.base.Element;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.ui.gef.Messages;
import com.ibm.rdm.ui.gef.actions.ExtendedActions;
import com.ibm.rdm.ui.gef.actions.SaveAction;
import com.ibm.rdm.ui.gef.editmodel.EditModel;
import com.ibm.rdm.ui.gef.editmodel.EditModelEvent;
import com.ibm.rdm.ui.gef.editmodel.EditModelListener;
import com.ibm.rdm.ui.gef.editmodel.ModelManager;
import com.ibm.rdm.ui.gef.editor.CustomGraphicalKeyHandler;
import com.ibm.rdm.ui.gef.editor.IGotoFragment;
import com.ibm.rdm.ui.gef.editor.MultiViewerSelectionProvider;
import com.ibm.rdm.ui.gef.editparts.EMFEditPart;
import com.ibm.rdm.ui.gef.editparts.VisualProperty;
import com.ibm.rdm.ui.gef.figures.CustomGraphicsSource;
import com.ibm.rdm.ui.gef.highlight.Highlight;
import com.ibm.rdm.ui.gef.highlight.HighlightEntry;
import com.ibm.rdm.ui.gef.notification.ViewerUpdateStrategy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.draw2d.FigureCanvas;
import org.eclipse.gef.DefaultEditDomain;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.KeyHandler;
import org.eclipse.gef.RootEditPart;
import org.eclipse.gef.SelectionManager;
import org.eclipse.gef.dnd.TemplateTransferDropTargetListener;
import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.gef.ui.actions.DirectEditAction;
import org.eclipse.gef.ui.actions.SelectAllAction;
import org.eclipse.gef.ui.parts.GraphicalEditor;
import org.eclipse.gef.ui.properties.UndoablePropertySheetEntry;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.views.properties.IPropertySheetPage;
import org.eclipse.ui.views.properties.IPropertySourceProvider;
import org.eclipse.ui.views.properties.PropertySheetPage;

/**
 * This is an editor based on the GEF graphical diagram editing technology
 * supporting arbitrary EMF models. See also EMFEditPart.
 * 
 */
public abstract class EMFGraphicalEditor extends GraphicalEditor implements IGotoFragment
{
	/**
	 * Created in hookGraphicalViewer and kept so disposeDocument can detach it from the edit
	 * model.
	 */
	private ViewerUpdateStrategy graphicalUpdate;	

	/**
	 * Null until setInput checks out a model, and again after disposeDocument; setEditModel
	 * asserts it is null, so a model can be set only once between disposals.
	 */
	protected EditModel editmodel;
	
	/**
	 * Implementations should return a help context id.
	 */
	public abstract String getHelpContextId();
	
	/**
	 * Routes every property event of the edit model to handleEditModelChanged.
	 */
	protected EditModelListener editModelListener = new EditModelListener() {
		public void documentChanged(EditModelEvent event) {
			handleEditModelChanged(event);
		}
		
	};
	
	/**
	 * Created lazily by getSelectionProvider; it merges the selection providers of registered
	 * contexts into the single provider the site sees.
	 */
	private MultiViewerSelectionProvider selectionProvider;
	public EMFGraphicalEditor()
	{
		setEditDomain(new DefaultEditDomain(this));
	}

	/**
	 * Deliberately empty, so command-stack events neither mark the editor dirty nor update
	 * actions; that work happens in handleEditModelChanged instead.
	 */
	public void commandStackChanged(EventObject event) {}
	/**
	 * Runs once the viewer exists, so getKeyHandler can build its handler here.
	 */
	protected void configureGraphicalViewer() {
		super.configureGraphicalViewer();
		GraphicalViewer viewer = getGraphicalViewer();
		viewer.setSelectionManager(createSelectionManager());
		
		// Stores this editor on the viewer under the string form of IWorkbenchPart.class, so code
		// holding only the viewer can find its part.
		viewer.setProperty(IWorkbenchPart.class.toString(), this);
		viewer.setKeyHandler(getKeyHandler());
		
		// The drop listener allows a drop only when the target produces an executable command.
		viewer.addDropTargetListener(new DropListener(viewer));
		
		// Assumes the viewer control is a FigureCanvas, because the custom graphics source must be
		// installed on its update manager.
		FigureCanvas canvas = (FigureCanvas)viewer.getControl();
		canvas.getLightweightSystem().getUpdateManager().setGraphicsSource(new CustomGraphicsSource(canvas));
		
		createViewerActions(viewer);

	}
	
	/**
	 * The subclass supplies the ExtendedActions, which register themselves into this editor's
	 * registry together with the selection and stack action id lists.
	 */
	protected void createViewerActions(GraphicalViewer viewer)
	{
		ExtendedActions actions = getExtendedActions(viewer);
		actions.addExtendedActionsToRegistry(getActionRegistry(), this, viewer, getSelectionActions(), getStackActions());
		
	}
    
	protected abstract void configureUpdateStrategy(ViewerUpdateStrategy update);
	
    /**
     * Shows a single label, built from the editor input's name or an empty name when there is no
     * input.
     */
    protected void createErrorContent(Composite parent) {
        Composite container = new Composite(parent, SWT.NONE);
        container.setLayout(new GridLayout());
        IEditorInput input = getEditorInput();
        String message = NLS.bind(Messages.SimpleEMFGraphicalEditor_Could_Not_Open,
                input == null ? "" : input.getName()); //$NON-NLS-1$
        Label label = new Label(container, SWT.NONE);
        label.setLayoutData(new GridData());
        label.setText(message);
    }
	
	/**
	 * After a PROP_DIRTY event, and only when the editor is no longer dirty (for example after a
	 * save), the tab title is reset to the name of the Element adapter, if one is available.
	 */
	protected void firePropertyChange(int property) 
	{
		super.firePropertyChange(property);
		if (property == PROP_DIRTY) {
			if (!isDirty()) 
			{
				Element element = (Element)getAdapter(Element.class);
				if (element != null) 
				{
					setPartName(element.getName());
				}
			}
			
		}
	}
		
	/**
	 * Replaces the select-all and save actions and registers the direct edit action.
	 */
	protected void createActions() {
		// The superclass registers the standard actions first, so the lookups below find the
		// defaults they replace.
		super.createActions();
		
		ActionRegistry registry = getActionRegistry();
		IAction action = registry.getAction(ActionFactory.SELECT_ALL.getId());
		registry.removeAction(action);
		action = new LayerSelectAllAction(this); // selects all parts except the root and diagram
		registry.registerAction(action);
        
		action = registry.getAction(ActionFactory.SAVE.getId());
		registry.removeAction(action);
		action = new SaveAction(this);
		registry.registerAction(action);
		
		action = new DirectEditAction(this);
		action.setText(Messages.EMFGraphicalEditor_Edit_Text);
		action.setActionDefinitionId(action.getId());
		registry.registerAction(action);
		// Listing the id among selection actions makes direct edit re-evaluate its enablement
		// whenever the selection changes.
		this.getSelectionActions().add(action.getId());
		// Setting the definition id equal to the action id lets the key binding service bind this
		// action to a key.
		getSite().getKeyBindingService().registerAction(action);

	}
	
	protected abstract SelectionManager createSelectionManager();
	
	protected abstract ModelManager getModelManager();

	protected abstract ExtendedActions getExtendedActions(GraphicalViewer viewer);
	
	protected KeyHandler handler = null;
	/**
	 * Lazily creates one handler, but returns null while no graphical viewer exists yet.
	 */
	protected KeyHandler getKeyHandler() {
		if (handler == null) {
			if (getGraphicalViewer() != null) {
				handler = new CustomGraphicalKeyHandler(getGraphicalViewer());
			}
		}
		return handler;
	}

	/**
	 * disposeDocument runs first, while graphicalUpdate is still set, so the update strategy can
	 * still be removed as a domain listener.
	 */
	public void dispose()
	{
		disposeDocument();	

		getSelectionProvider().dispose();
		selectionProvider = null;
		graphicalUpdate = null;
		// Replaces the highlight state with an empty map, so getHighlightEntries returns null for
		// every type afterwards.
		highlightMap = new HashMap<Highlight, Set<HighlightEntry>>();

		super.dispose();
	}

	/**
	 * The null check makes repeated calls harmless. Listeners are removed before the model is
	 * checked back in, so the editor gets no events from a released model.
	 */
	protected void disposeDocument()
	{
		if (editmodel != null)
		{
			editmodel.removePropertyListener(editModelListener);
			
			editmodel.removeDomainListener(graphicalUpdate);
			getModelManager().checkinEditModel(editmodel);
			editmodel = null;
		}
	}
	
	
	/**
	 * Saves through the edit model, then fires PROP_DIRTY so the dirty flag and tab title are
	 * refreshed.
	 */
	public void doSave(IProgressMonitor monitor) 
	{
		getEditModel().doSave(monitor, null, null);
		firePropertyChange(PROP_DIRTY);
	}

	/**
	 * Each property-sheet request builds a new page. Its root entry wraps edits in commands on
	 * this editor's command stack, so property changes can be undone.
	 */
	public Object getAdapter(Class type) 
	{
        if (type == IPropertySheetPage.class) {
            PropertySheetPage page = new PropertySheetPage();
            page.setPropertySourceProvider(getPropertySourceProvider());
            UndoablePropertySheetEntry anEntry = new UndoablePropertySheetEntry(getCommandStack());
            anEntry.setPropertySourceProvider(getPropertySourceProvider());
            page.setRootEntry(anEntry);
            return page;
        }
        if (type == ExtendedActions.class) {
        		return getExtendedActions(getGraphicalViewer());
        }
        return super.getAdapter(type);
	}

	protected abstract Object getCurrentContents();
	
	/**
	 * Returns null before setInput has succeeded.
	 */
	protected EditModel getEditModel() {
		return editmodel;
	}
	

	private EditorContextManager editorContextManager;
	/**
	 * Created lazily. Its constructor uses getSite() and sets the site's selection provider, so it
	 * must not be called before the site exists.
	 */
	protected EditorContextManager getEditorContextManager() {
		if (editorContextManager == null) {
			editorContextManager = new EditorContextManager(getSite(), getSelectionProvider());
		}
		return editorContextManager;
	}

	/**
	 * Null by default; subclasses override it to feed the property sheet page built in getAdapter.
	 */
	protected IPropertySourceProvider getPropertySourceProvider()
	{
		return null;
	}
	
	protected MultiViewerSelectionProvider getSelectionProvider() {
		if (selectionProvider == null) {
			selectionProvider = new MultiViewerSelectionProvider();
		}
		return selectionProvider;
	}
	
	protected ViewerUpdateStrategy getUpdateStrategy() {
		return graphicalUpdate;
	}
	
	/**
	 * Switches on raw event type codes. Type 2 recursively refreshes the whole diagram from the
	 * root EMFEditPart. Type 16 refreshes the dirty state and the undo/redo stack actions. Other
	 * types are ignored.
	 */
	protected void handleEditModelChanged(EditModelEvent event) {
		switch (event.type) {
		case 2:
			((EMFEditPart)getGraphicalViewer().getContents()).recursiveRefresh(null);
			break;
		case 16:
			firePropertyChange(PROP_DIRTY);		
			updateActions(getStackActions());
			break;
		default:
			break;
		}
	}
	
	
	/**
	 * Requires editmodel to be set already. The update strategy is attached to the model before
	 * the subclass configures it.
	 */
	protected void hookGraphicalViewer() 
	{
		graphicalUpdate = new ViewerUpdateStrategy(getGraphicalViewer());
		editmodel.addDomainListener(graphicalUpdate);	
		configureUpdateStrategy(graphicalUpdate);

		GraphicalContext context = new GraphicalContext(getGraphicalViewer());
		getEditorContextManager().registerContext(getGraphicalViewer().getControl(), context);
		
	}

	/**
	 * If the viewer already exists, its contents are set right away; otherwise
	 * initializeGraphicalViewer sets them later. The site then gets the multi-viewer provider as
	 * its selection source.
	 */
	public void init(IEditorSite site, IEditorInput input) throws PartInitException 
	{
		super.init(site, input);
		if (getGraphicalViewer() != null)
		{
			getGraphicalViewer().setContents(getCurrentContents());
		}
		getSite().setSelectionProvider(getSelectionProvider());

	}
	
	protected void initializeGraphicalViewer() 
	{
		getGraphicalViewer().setContents(getCurrentContents());
	}
	
	/**
	 * Looks up the edit-part registry directly by the string id; when no part is registered under
	 * that key, nothing happens.
	 */
	public void selectAndReveal(String id) {
		GraphicalViewer viewer= getGraphicalViewer();
		Map registry= viewer.getEditPartRegistry();
		EditPart part = (EditPart) registry.get(id);
		if (part != null) {
			viewer.select(part);
			viewer.reveal(part);
		}

	}
	
	protected Map<Highlight, Set<HighlightEntry>> highlightMap = new HashMap<Highlight, Set<HighlightEntry>>();
	
	/**
	 * Replaces any earlier set for this type, then refreshes appearance. An EMFEditPart root
	 * refreshes recursively, limited to APPEARANCE; any other root falls back to refreshing every
	 * visual part.
	 */
	public void highlightElements(Highlight type, Set<HighlightEntry> ids) {
		highlightMap.put(type, ids);

		EditPart root = getGraphicalViewer().getContents();		
		if(root instanceof EMFEditPart){
			((EMFEditPart)root).recursiveRefresh(Collections.singletonList(VisualProperty.APPEARANCE));
		}else{
			Map visualPartMap = getGraphicalViewer().getVisualPartMap();
			Iterator it = visualPartMap.values().iterator();		
			while(it.hasNext()){
				EditPart element = (EditPart)it.next();
				element.refresh();
			}
		}
		
	}
	
	/**
	 * Returns null for a type that has never been highlighted.
	 */
	public Set<HighlightEntry> getHighlightEntries(Highlight type) {
		return highlightMap.get(type);
	}
	
	protected static class DropListener 
		extends TemplateTransferDropTargetListener
	{
		public DropListener(EditPartViewer viewer) 
		{
			super(viewer);
			// The drop is enabled only when the target edit part returns an executable command for
			// the request.
			setEnablementDeterminedByCommand(true);
		}
	}
	
	/**
	 * Helper method to set the current editor's edit model.
	 * 
	 * @param document
	 *            the document that represents the model currently being edited.
	 */
	protected void setEditModel(EditModel document) {
		// Failing this assertion shows a second model was set without disposeDocument in between.
		Assert.isTrue(this.editmodel == null,
				"Swapping the editor's document not anticipated"); //$NON-NLS-1$

		this.editmodel = document;
		if (document != null) {
			// Sharing the model's command stack makes the editor's undo and redo act on the edit
			// model's history.
			getEditDomain().setCommandStack(getEditModel().getCommandStack());
		}
		editmodel.addPropertyListener(editModelListener);
	}
	
	
	/**
	 * Focus goes to the active context's control when one exists, otherwise to the graphical
	 * viewer's control, and to nothing if neither exists.
	 */
	public void setFocus() {
		EditorContext context = getEditorContextManager().getActiveContext();
		if (context != null) {
			context.getControl().setFocus();
		} else if (getGraphicalViewer() != null) {
			Control control = getGraphicalControl();
			control.setFocus();
		}
	}
	
	protected Control getGraphicalControl() {
		return getGraphicalViewer().getControl();
	}
	
	/**
	 * Checkout failures are logged and swallowed, leaving editmodel null.
	 */
	protected void setInput(IEditorInput input)
	{
		super.setInput(input);
		try
		{
			EditModel editModel = getModelManager().checkoutEditModel(input);
			setEditModel(editModel);
		}
		catch(Exception e)
		{
			RDMPlatform.log("com.ibm.rdm.ui.gef.base", e); //$NON-NLS-1$
		}
	}
	
	/**
	 * Overridden only to make the edit domain reachable from outside the editor.
	 */
	@Override
	public DefaultEditDomain getEditDomain() {
		return super.getEditDomain();
	}
	
	class LayerSelectAllAction extends SelectAllAction {
		public LayerSelectAllAction(IWorkbenchPart part) {
			super(part);
		}
		
		/**
		 * Collects every selectable part except root and diagram parts, plus the source and target
		 * connections of graphical parts. The LinkedHashSet drops repeats and keeps order; with
		 * nodes A and B joined by connection c, the result is [A, c, B], as c is skipped when met
		 * again from B.
		 */
		public void run() {
			GraphicalViewer viewer = getGraphicalViewer();
			Set<EditPart> parts = new LinkedHashSet<EditPart>();
			for (Object value: viewer.getEditPartRegistry().values()) {
				EditPart part = (EditPart) value;
				if (!part.isSelectable() || part instanceof RootEditPart || part instanceof DiagramEditPart) {
					continue;
				}
				
				parts.add(part);
				
				if (part instanceof GraphicalEditPart) {
                    parts.addAll(((GraphicalEditPart) part).getSourceConnections());
                    parts.addAll(((GraphicalEditPart) part).getTargetConnections());
				}
			}
			viewer.setSelection(new StructuredSelection(new ArrayList<EditPart>(parts)));
		}
	}
	
}
