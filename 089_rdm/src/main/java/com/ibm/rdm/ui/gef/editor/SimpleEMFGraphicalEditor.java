/*
 * Provides an abstract GEF graphical editor whose document is an EMF-backed edit model checked out
 * from a model manager that a subclass supplies. setInput checks out the model and hands its
 * command stack to the edit domain. hookGraphicalViewer then attaches a viewer update strategy and
 * a property listener to the model, and disposeDocument detaches both and checks the model back
 * in. Edit-model events either redraw the whole diagram or update the dirty state and the
 * undo/redo actions. Highlight entry sets are kept in a map and applied by refreshing edit parts.
 * Subclasses supply the contents, selection manager, viewer actions, update strategy setup and
 * model manager.
 */
package com.ibm.rdm.ui.gef.editor;

import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.ui.gef.Messages;
import com.ibm.rdm.ui.gef.editmodel.EditModel;
import com.ibm.rdm.ui.gef.editmodel.EditModelEvent;
import com.ibm.rdm.ui.gef.editmodel.EditModelListener;
import com.ibm.rdm.ui.gef.editmodel.ModelManager;
import com.ibm.rdm.ui.gef.editparts.EMFEditPart;
import com.ibm.rdm.ui.gef.editparts.VisualProperty;
import com.ibm.rdm.ui.gef.figures.CustomGraphicsSource;
import com.ibm.rdm.ui.gef.highlight.Highlight;
import com.ibm.rdm.ui.gef.highlight.HighlightEntry;
import com.ibm.rdm.ui.gef.notification.ViewerUpdateStrategy;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.draw2d.FigureCanvas;
import org.eclipse.gef.DefaultEditDomain;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.KeyHandler;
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
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.views.properties.IPropertySheetPage;
import org.eclipse.ui.views.properties.IPropertySourceProvider;
import org.eclipse.ui.views.properties.PropertySheetPage;

/**
 * An abstract editor using GEF to use as a basis for a model specific editor. The model for the editor
 * is derived from EMF.
 */
public abstract class SimpleEMFGraphicalEditor extends GraphicalEditor implements IGotoFragment  {

	/**
	 * This is the model for the GEF editor
	 */
	private EditModel editmodel;
	
	/**
	 * Created lazily by getSelectionProvider and installed as the site's selection provider in
	 * init; dispose disposes it and clears the field, so a later getSelectionProvider call would
	 * build a fresh one.
	 */
	private MultiViewerSelectionProvider selectionProvider;
	
	/**
	 * Built lazily by getKeyHandler, and only once a graphical viewer exists.
	 */
	protected KeyHandler handler;
	
	/**
	 * Created lazily by getEditorContextManager from the site and the shared selection provider.
	 */
	private EditorContextManager editorContextManager;
	
	/**
	 * Created in hookGraphicalViewer for the current viewer; until then it is null, so
	 * getUpdateStrategy returns null before the viewer is hooked.
	 */
	private ViewerUpdateStrategy graphicalUpdate;

	/**
	 * Map of highlights to the entries they highlight.
	 */
	protected Map<Highlight, Set<HighlightEntry>> highlightMap =  new HashMap<Highlight, Set<HighlightEntry>>();
	

	/**
	 * Drop listener for template transfers.
	 */
	protected static class DropListener extends TemplateTransferDropTargetListener {
		
		public DropListener(EditPartViewer viewer) {
			super(viewer);
			// Drop enablement then follows whether the target edit part yields an executable
			// command for the template being dropped.
			setEnablementDeterminedByCommand(true);
		}
	}
	
	public SimpleEMFGraphicalEditor() {
		// The edit domain exists from construction, but setEditModel later replaces its command
		// stack with the edit model's own stack.
		setEditDomain(new DefaultEditDomain(this));
	}
	
	/**
	 * Does nothing; the dirty flag is fired from handleEditModelChanged instead.
	 */
	public void commandStackChanged(EventObject event) {
	}

	/**
	 * Builds a fallback UI of one label that names the editor input in a message bound with NLS.
	 */
	protected void createErrorContent(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout());
		String message = NLS.bind(Messages.SimpleEMFGraphicalEditor_Could_Not_Open, getEditorInput().getName()); 
		Label label = new Label(composite, SWT.NONE);
		label.setLayoutData(new GridData());
		label.setText(message);       
	}

	/**
	 * Configure the graphical viewer.
	 */
	protected void configureGraphicalViewer() {
		// The superclass configures the viewer first, so the settings below override or add to its
		// defaults.
		super.configureGraphicalViewer();
		
		GraphicalViewer viewer = getGraphicalViewer();
		viewer.setSelectionManager(createSelectionManager());
		
		// Stores this editor under the string form of the IWorkbenchPart class, so code holding
		// only the viewer can look up the part.
		viewer.setProperty(IWorkbenchPart.class.toString(), this);
		viewer.setKeyHandler(getKeyHandler());

	    viewer.addDropTargetListener(new DropListener(viewer));
		
	    // Use a custom graphics source for the canvas
	    FigureCanvas canvas = ((FigureCanvas)viewer.getControl());
	    canvas.getLightweightSystem().getUpdateManager().setGraphicsSource(new CustomGraphicsSource(canvas));
		
		createViewerActions(viewer);
	}

	protected abstract void configureUpdateStrategy(ViewerUpdateStrategy update);
	
	protected abstract SelectionManager createSelectionManager();

	protected abstract void createViewerActions(GraphicalViewer viewer);

	protected void createActions() {
		super.createActions();
		ActionRegistry actionRegistry = getActionRegistry();

	
		// Select All should only select all the objects in this layer.  The action has been overriden to do so.
		IAction action = actionRegistry.getAction(ActionFactory.SELECT_ALL.getId());
		actionRegistry.removeAction(action);
		action = new LayerSelectAllAction(this);
		actionRegistry.registerAction(action);
		
		// Direct edit action
		action = new DirectEditAction(this);
		action.setText(Messages.SimpleEMFGraphicalEditor_Edit_Text);
		// Using the action id as its definition id lets the key-binding registration below bind
		// it.
		action.setActionDefinitionId(action.getId());
		actionRegistry.registerAction(action);

		// Manage selection action
		getSelectionActions().add(action.getId());
		
        getSite().getKeyBindingService().registerAction(action);
	}
	
    class LayerSelectAllAction extends SelectAllAction {
        public LayerSelectAllAction(IWorkbenchPart part) {
            super(part);
        }
        
        /**
         * Treats the first child of the viewer contents as the layer and selects only its
         * selectable children. For example, a layer with three children, one of them not
         * selectable, ends with a two-part selection. This throws if the contents have no
         * children.
         */
        public void run() {
            GraphicalViewer viewer = getGraphicalViewer();
            EditPart layer = (EditPart) viewer.getContents().getChildren().get(0);
            List toSelect = new ArrayList();
            // only add selectable parts 
            for(EditPart part : (List<EditPart>)layer.getChildren()) {
                if(part.isSelectable()) {
                    toSelect.add(part);
                }
            }
            
            viewer.setSelection(new StructuredSelection(toSelect));
        }
    }
	/**
	 * @see org.eclipse.ui.part.WorkbenchPart#dispose()
	 */
	public void dispose() {
		// The model is detached and checked in before the selection provider and the superclass
		// are torn down. getSelectionProvider creates a provider if none exists, so the dispose
		// call never receives null.
		disposeDocument();
		getSelectionProvider().dispose();
		selectionProvider = null;
		super.dispose();
	}
	
	/**
	 * Disconnect from the current document.
	 */
	protected void disposeDocument() {
		// The null check makes repeated calls a no-op; the listeners are removed before checkin so
		// the released model keeps no reference to this editor.
		if (editmodel != null) {
			editmodel.removePropertyListener(editModelListener);
			editmodel.removeDomainListener(graphicalUpdate);
			getModelManager().checkinEditModel(editmodel);
			editmodel = null;
		}
	}


	/**
	 * @see org.eclipse.ui.ISaveablePart#doSave(org.eclipse.core.runtime.IProgressMonitor)
	 */
	public void doSave(IProgressMonitor monitor) {
		try {
			// Saves with null options and then marks the save location so the command stack counts
			// as clean. Firing PROP_DIRTY makes the workbench query the dirty state again.
			getEditModel().getResource().save(null);
			getCommandStack().markSaveLocation();
			firePropertyChange(IEditorPart.PROP_DIRTY);
		} catch (IOException exception) {
			// A failed save is only logged and leaves the save location unmarked, so the editor
			// stays dirty.
			RDMPlatform.log("com.ibm.rdm.ui.gef", Messages.SimpleEMFGraphicalEditor_Save_Failed, exception.getCause(), 4); //$NON-NLS-1$
		}
		
	}

	/**
	 * @see org.eclipse.ui.part.WorkbenchPart#getAdapter(java.lang.Class)
	 */
	@SuppressWarnings("rawtypes")
	public Object getAdapter(Class type) {
		if (type == IPropertySheetPage.class) {
			// A new page is built for each request. The page and its root entry share one property
			// source provider, and the undoable entry runs property edits through the editor's
			// command stack so they can be undone.
			PropertySheetPage page = new PropertySheetPage();
			page.setPropertySourceProvider(getPropertySourceProvider());
			UndoablePropertySheetEntry anEntry = new UndoablePropertySheetEntry(
					getCommandStack());
			anEntry.setPropertySourceProvider(getPropertySourceProvider());
			page.setRootEntry(anEntry);
			return page;
		}
		return super.getAdapter(type);
	}
	

	protected abstract Object getCurrentContents();

	/**
	 * Returns null unless a subclass overrides it.
	 */
	protected IPropertySourceProvider getPropertySourceProvider() {
		return null;
	}

	protected EditModel getEditModel() {
		return editmodel;
	}
	
	protected EditorContextManager getEditorContextManager() {
		if (editorContextManager == null) {
			editorContextManager = new EditorContextManager(
					this.getSite(), getSelectionProvider());
		}
		return editorContextManager;
	}
	

	protected KeyHandler getKeyHandler() {
		// A call made before the viewer exists returns null without caching, so a later call still
		// creates the handler.
		if (handler == null && getGraphicalViewer() != null) {
			handler = new CustomGraphicalKeyHandler(getGraphicalViewer());
		}
		return handler;
	}

	/**
	 * Return the current model manager
	 */
	protected abstract ModelManager getModelManager();
	
	protected MultiViewerSelectionProvider getSelectionProvider() {
		if (selectionProvider == null) {
			selectionProvider = new MultiViewerSelectionProvider();
		}
		return selectionProvider;
	}

	protected ViewerUpdateStrategy getUpdateStrategy() {
		return graphicalUpdate;
	}

	protected void handleEditModelChanged(EditModelEvent event) {
		// Event type 2 recursively refreshes the whole diagram from the root, which must be an
		// EMFEditPart for the cast. Type 16 fires PROP_DIRTY and updates the stack actions. Every
		// other type is ignored.
		switch (event.type) {
		
		
		case 2:
			
			// refresh the whole drawing
			((EMFEditPart)getGraphicalViewer().getContents()).recursiveRefresh(null);
			
			break;
		case 16:
			firePropertyChange(IEditorPart.PROP_DIRTY);
			//  update the undo/redo actions
			updateActions(getStackActions());
			break;
		default:
			break;
		}
	}
	
	
	/**
	 * The single instance is held in a field so that disposeDocument removes exactly the listener
	 * that hookGraphicalViewer added.
	 */
	private EditModelListener editModelListener = new EditModelListener() {
		
		public void documentChanged(EditModelEvent event) {
			handleEditModelChanged(event);
		}
	};
	

	
	protected void hookGraphicalViewer() {
		graphicalUpdate = new ViewerUpdateStrategy(getGraphicalViewer());
		// Runs after setInput; the listeners are added only if its checkout succeeded, and the
		// same two are removed in disposeDocument before the model is checked back in.
		if (editmodel != null) {
			editmodel.addDomainListener(graphicalUpdate);
			editmodel.addPropertyListener(editModelListener);
		}
		// The subclass configures the strategy only after it is attached to the model.
		configureUpdateStrategy(graphicalUpdate);
		
		// Registers the viewer's control with the context manager, whose active context setFocus
		// prefers.
		GraphicalContext graphicalContext = new GraphicalContext(
				getGraphicalViewer());
		getEditorContextManager().registerContext(
				getGraphicalViewer().getControl(), graphicalContext);
	}
	
	/**
	 * @see org.eclipse.ui.part.EditorPart#init(org.eclipse.ui.IEditorSite,
	 *      org.eclipse.ui.IEditorInput)
	 */
	public void init(IEditorSite site, IEditorInput input) throws PartInitException {
		super.init(site, input);
		// Contents are set here only if a viewer already exists; otherwise
		// initializeGraphicalViewer sets them once the viewer is built.
		if (getGraphicalViewer() != null) {
			getGraphicalViewer().setContents(getCurrentContents());
		}
		getSite().setSelectionProvider(getSelectionProvider());
	}
	
	protected void initializeGraphicalViewer() {
		getGraphicalViewer().setContents(getCurrentContents());
	}
	
	public void selectAndReveal(String elementId) {
		GraphicalViewer viewer = getGraphicalViewer();
		// The element id string itself is used as the registry key; if no part is registered under
		// it, nothing happens.
		Map registry = viewer.getEditPartRegistry();
		EditPart part = (EditPart) registry.get(elementId);
		if (part != null) {
			viewer.select(part);
			viewer.reveal(part);
		}
	}
	
	public void highlightElements(Highlight highlight, Set<HighlightEntry> entries) {
		// Replaces any earlier entry set for this highlight. An EMF root refreshes recursively
		// with only the APPEARANCE property; any other root causes a full refresh of every part in
		// the visual part map.
		highlightMap.put(highlight, entries);
		EditPart ep = getGraphicalViewer().getContents();
		if (!(ep instanceof EMFEditPart))
		{
			// just refresh the whole set of parts
			Map map = getGraphicalViewer().getVisualPartMap();
			for(Object part : map.values()) {
				((EditPart)part).refresh();
			}
			return;
		}
		EMFEditPart emfep = (EMFEditPart)ep;
		emfep.recursiveRefresh(Collections.singletonList(VisualProperty.APPEARANCE));
	}
	
	public Set<HighlightEntry> getHighlightEntries(Highlight highlight) {
		// Returns null for a highlight that was never set.
		return highlightMap.get(highlight);
	}

	
	protected void setEditModel(EditModel document) {
		// A model may be set only once; disposeDocument must clear the field before another is
		// accepted. The model's name and URI become the part name and tooltip.
		Assert.isTrue(editmodel == null, "Swapping the editor's document not anticipated"); //$NON-NLS-1$
		editmodel = document;
		setPartName(document.getName());
		setTitleToolTip(document.getURI().toString());
		getEditDomain().setCommandStack(getEditModel().getCommandStack());
	}

	
	/**
	 * @see org.eclipse.ui.part.WorkbenchPart#setFocus()
	 */
	public void setFocus() {
		// Focus goes to the active context's control first, and to the graphical control only when
		// no context is active and a viewer exists.
		EditorContext activeContext = getEditorContextManager().getActiveContext();
		if (activeContext != null) {
			activeContext.getControl().setFocus();
		} else if (getGraphicalViewer() != null) {
			getGraphicalControl().setFocus();
		}
	}
	
	protected Control getGraphicalControl() {
		return getGraphicalViewer().getControl();
	}
	
	protected void setInput(IEditorInput input) {
		super.setInput(input);
		try {
			// A failed checkout is only logged, which leaves the edit model null; later calls that
			// dereference getEditModel(), such as doSave, would then throw.
			EditModel document = getModelManager().checkoutEditModel(input);
			// If a model is already held, setEditModel's assertion throws inside this try, so the
			// failure is only logged and the old model stays.
			setEditModel(document);
		}
		 catch (Exception e) {
			RDMPlatform.log("com.ibm.rdm.ui.gef", e);
		} 
	}

}
