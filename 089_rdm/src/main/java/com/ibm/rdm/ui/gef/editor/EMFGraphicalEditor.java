/*
 * Runs a GEF editor with a flyout palette over an edit model. The edit model is checked out from a
 * subclass-supplied model manager when the input is set, and checked back in on dispose. setInput
 * checks out the model and adopts its command stack. hookGraphicalViewer then attaches an update
 * strategy and a property listener, so model events refresh the diagram or report dirty state
 * through handleEditModelChanged. A lazily built context manager registers the graphical and
 * palette viewers, feeds their selections into one shared multi-viewer selection provider and
 * decides which control takes focus. Highlights are stored per key and shown by refreshing edit
 * parts' appearance.
 */
package com.ibm.rdm.ui.gef.editor;

import com.ibm.rdm.base.Element;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.ui.gef.Messages;
import com.ibm.rdm.ui.gef.actions.ExtendedActions;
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
import com.ibm.rdm.ui.gef.palette.PaletteContext;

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
import org.eclipse.core.runtime.IStatus;
import org.eclipse.draw2d.FigureCanvas;
import org.eclipse.gef.DefaultEditDomain;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.KeyHandler;
import org.eclipse.gef.SelectionManager;
import org.eclipse.gef.dnd.TemplateTransferDragSourceListener;
import org.eclipse.gef.dnd.TemplateTransferDropTargetListener;
import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.gef.ui.actions.DirectEditAction;
import org.eclipse.gef.ui.actions.SelectAllAction;
import org.eclipse.gef.ui.palette.PaletteViewer;
import org.eclipse.gef.ui.palette.PaletteViewerPreferences;
import org.eclipse.gef.ui.palette.PaletteViewerProvider;
import org.eclipse.gef.ui.parts.GraphicalEditorWithFlyoutPalette;
import org.eclipse.gef.ui.properties.UndoablePropertySheetEntry;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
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

public abstract class EMFGraphicalEditor extends GraphicalEditorWithFlyoutPalette 
    implements IGotoFragment {
    
    /**
     * Replaces the standard select-all: only the selectable children of the first child edit part
     * under the viewer's contents are selected, not every part in the viewer.
     */
    class LayerSelectAllAction extends SelectAllAction {
        public LayerSelectAllAction(IWorkbenchPart part) {
            super(part);
        }
        
        public void run() {
            GraphicalViewer viewer = getGraphicalViewer();
            // If the contents has no children, get(0) throws.
            EditPart layer = (EditPart) viewer.getContents().getChildren().get(0);
            List toSelect = new ArrayList();
            for (EditPart part : (List<EditPart>) layer.getChildren())
                if (part.isSelectable())
                    toSelect.add(part);
            // The new selection replaces any previous one; it is empty when no child is
            // selectable.
            viewer.setSelection(new StructuredSelection(toSelect));
        }
    }
    
    public EMFGraphicalEditor() {
        // The edit domain exists from construction on; setEditModel later gives it the edit
        // model's command stack.
        setEditDomain(new DefaultEditDomain(this));
    }
    	
    /**
     * Empty, so the superclass's command stack handling is dropped; here the dirty flag and stack
     * actions are updated from edit model events of type 16 instead.
     */
    public void commandStackChanged(EventObject event) {
        }
    
    protected void configureGraphicalViewer() {
        super.configureGraphicalViewer();
        GraphicalViewer viewer = getGraphicalViewer();
        viewer.setSelectionManager(createSelectionManager());
        // Makes this editor reachable from the viewer under the string form of
        // IWorkbenchPart.class.
        viewer.setProperty(IWorkbenchPart.class.toString(), this);

        // getKeyHandler builds its handler only once the graphical viewer exists, which is true at
        // this point.
        viewer.setKeyHandler(getKeyHandler());
        viewer.addDropTargetListener(new DropListener(viewer));
        
        // The cast requires the viewer's control to be a FigureCanvas.
        FigureCanvas canvas = (FigureCanvas) viewer.getControl();
        canvas.getLightweightSystem().getUpdateManager().setGraphicsSource(new CustomGraphicsSource(canvas));
        
        // Extended actions are added last, after the selection manager and key handler are in
        // place.
        createViewerActions(viewer);
    }
	
    /**
     * Subclasses may want to use a much more specialized update strategy to 
     * avoid some of the syncing that this strategy has to perform.  
     */
    protected abstract void configureUpdateStrategy(ViewerUpdateStrategy strategy);
    
    protected void createErrorContent(Composite panel) {
        Composite texts = new Composite(panel, SWT. NONE);
        texts.setLayout(new GridLayout());
        // Despite its name, fileName holds the whole localized message with the input's name bound
        // into it.
        String fileName = NLS.bind(Messages.SimpleEMFGraphicalEditor_Could_Not_Open, getEditorInput().getName());
        
        Label textLabel = new Label(texts, SWT.NONE);
        textLabel.setLayoutData(new GridData());
        textLabel.setText(fileName);
    }

    protected void firePropertyChange(int property) {
        super.firePropertyChange(property);
    
        // When the dirty flag clears, for example after doSave marks the save location, the tab
        // title is reset to the element's name, provided getAdapter yields an Element.
        if (property == IEditorPart.PROP_DIRTY && !isDirty()) {
            Element element = (Element) getAdapter(Element.class);
            if (element != null) {
                setPartName(element.getName());
            }
        }
    }
    @Override
    protected void createActions() {
        super.createActions();
        ActionRegistry registry = getActionRegistry();
        IAction action;
        
        // SelectAllAction registers under the SELECT_ALL id, so the default entry must be removed
        // before the replacement can take that id.
        action = registry.getAction(ActionFactory.SELECT_ALL.getId());
        registry.removeAction(action);
        
        action = new LayerSelectAllAction(this);
        registry.registerAction(action);
        
        action = new DirectEditAction(this);
        action.setText(Messages.EMFGraphicalEditor_Edit_Text);
        // Using its own id as the definition id lets the key binding service bind the action.
        action.setActionDefinitionId(action.getId());
        registry.registerAction(action);
        // As a selection action, its enablement is recomputed whenever the selection changes.
        getSelectionActions().add(action.getId());
        getSite().getKeyBindingService().registerAction(action);
    }
	
	protected PaletteViewerProvider createPaletteViewerProvider() {
        return new PaletteViewerProvider(getEditDomain()) {
            protected void configurePaletteViewer(PaletteViewer viewer) {
                super.configurePaletteViewer(viewer);
                // Palette entries become template transfer drag sources, which DropListener on the
                // graphical viewer accepts.
                viewer.addDragSourceListener(new TemplateTransferDragSourceListener(viewer));
                PaletteViewerPreferences prefs = getPaletteViewerPreferences();
                // Preferences are applied only when a subclass returns some; the default is null.
                if(prefs != null)
                    viewer.setPaletteViewerPreferences(prefs);
            }
            
            @Override
            protected void hookPaletteViewer(PaletteViewer viewer) {
                super.hookPaletteViewer(viewer);
                PaletteContext paletteContext = new PaletteContext(viewer);
                // The palette becomes its own context, so activating its control switches the
                // active context and the shared selection provider to the palette.
                getEditorContextManager().registerContext(viewer.getControl(),paletteContext);
            }
            
            
        };
	}
	
    /**
     * Creates the Selection Manager for the graphical viewer.   Subclasses may
     * contribute custom selection rules by returning their own implementations
     * of the manager.
     * 
     * @return the {@link SelectionManager}
     */
    protected abstract SelectionManager createSelectionManager();
	
	protected void createViewerActions(GraphicalViewer viewer) {
	    getExtendedActions(viewer).addExtendedActionsToRegistry(getActionRegistry(), this, viewer, getSelectionActions(), getStackActions());
	}
    
    protected abstract ExtendedActions getExtendedActions(GraphicalViewer viewer);
    
    public void dispose() {
        // The edit model is checked in before the selection provider and the superclass are
        // disposed.
        disposeDocument();
        getSelectionProvider().dispose();
        // Cleared so any later getSelectionProvider call builds a fresh provider instead of
        // returning the disposed one.
        selectionProvider = null;
        super.dispose();
    }
    
    protected void disposeDocument() {
        if (editmodel != null) {
            // Listeners are removed before checkin so the returned model no longer calls back into
            // this editor.
            editmodel.removePropertyListener(editModelListener);
            editmodel.removeDomainListener(graphicalUpdate);
            
            getModelManager().checkinEditModel(editmodel);
            
            // Nulling makes a second call a no-op.
            editmodel = null;
        }
    }

    /**
     * Save the document
     */
    public void doSave(IProgressMonitor monitor) {
        try {
            getEditModel().getResource().save(null);
            // Marking the save location makes the command stack report clean, so the following
            // dirty event also triggers the part-name refresh in firePropertyChange.
            getCommandStack().markSaveLocation();
            firePropertyChange(IEditorPart.PROP_DIRTY);
        } catch (IOException e) {
            RDMPlatform.log("com.ibm.rdm.ui.gef", Messages.EMFGraphicalEditor_Save_Failed, e.getCause(), IStatus.ERROR);
        }
    }
    
    /**
     * Override to support property sheet view
     */
    public Object getAdapter(Class type) {
        if (type == IPropertySheetPage.class) {
            // A new page is built on each request.
            PropertySheetPage page = new PropertySheetPage();
            page.setPropertySourceProvider(getPropertySourceProvider());
            // An undoable root entry routes property edits through the command stack, so they can
            // be undone and they mark the editor dirty.
            UndoablePropertySheetEntry anEntry = new UndoablePropertySheetEntry(getCommandStack());
            anEntry.setPropertySourceProvider(getPropertySourceProvider());
            page.setRootEntry(anEntry);
            return page;
        } else if(type == ExtendedActions.class) {
            // Each request builds a new ExtendedActions from the subclass.
            return getExtendedActions(getGraphicalViewer());
        }
        return super.getAdapter(type);
    }
    
    
    protected abstract Object getCurrentContents(); 
    
    protected EditModel getEditModel() {
        return editmodel;
    }
    
    protected EditorContextManager getEditorContextManager(){
        // Creating the manager also makes the shared provider the site's selection provider.
        if (editorContextManager == null)
            editorContextManager = new EditorContextManager(getSite(),getSelectionProvider());
        return editorContextManager;
    }
    protected KeyHandler getKeyHandler() {
        // Returns null when called before the viewer exists; a later call creates the handler.
        if (handler == null && getGraphicalViewer() != null) {
            handler = new CustomGraphicalKeyHandler(getGraphicalViewer());
        }
        return handler;
    }
    
    protected abstract ModelManager getModelManager();

  	protected PaletteViewerPreferences getPaletteViewerPreferences() {
    	return null;
    }

	/**
	 * Subclasses will have to return an appropriate IPropertySourceProvider in order for the property
	 * sheet to work properly.
	 * 
	 */
	protected IPropertySourceProvider getPropertySourceProvider() {
		return null;
	}
  	
  	protected MultiViewerSelectionProvider getSelectionProvider() {
  	    if (selectionProvider == null) 
  	        selectionProvider = new MultiViewerSelectionProvider();
  	    return selectionProvider;
  	}
  	
  	protected ViewerUpdateStrategy getUpdateStrategy() {
  	    return graphicalUpdate;
  	}
    
    protected void handleEditModelChanged(EditModelEvent event) {
        // Event type 2 refreshes the whole edit part tree from the root with a null property list;
        // type 16 re-fires the dirty property and updates stack actions; other types are ignored.
        switch (event.type) {
        case 2:
            ((EMFEditPart) getGraphicalViewer().getContents()).recursiveRefresh(null);
            break;
        case 16:
            firePropertyChange(IEditorPart.PROP_DIRTY);
            updateActions(getStackActions());
            break;
        default: 
            break;
        }
    }
    
    /**
     * The edit model listeners are added only if the checkout in setInput succeeded.
     */
    protected void hookGraphicalViewer() {
        // A new strategy is built on each call and is registered with the model only if one was
        // checked out.
        graphicalUpdate = new ViewerUpdateStrategy(getGraphicalViewer());
        if (editmodel != null) {
            editmodel.addDomainListener(graphicalUpdate);
            editmodel.addPropertyListener(editModelListener);
        }
        // Subclasses configure the strategy after it is attached, so they see it already
        // listening.
        configureUpdateStrategy(graphicalUpdate);
        GraphicalContext graphicalContext = new GraphicalContext(getGraphicalViewer());
        getEditorContextManager().registerContext(getGraphicalViewer().getControl(),graphicalContext);
    }
    
    public void init(IEditorSite site, IEditorInput input) throws PartInitException {
        // super.init sets the input, which checks out the edit model through setInput.
        super.init(site, input);
        // Usually the viewer does not exist yet at this point, and initializeGraphicalViewer sets
        // the contents later.
        if (getGraphicalViewer() != null) {
            getGraphicalViewer().setContents(getCurrentContents());
        }
        getSite().setSelectionProvider(getSelectionProvider());
    }
    
    protected void initializeGraphicalViewer() {
        // With no edit model, for example after a failed checkout, the viewer is left empty.
        if (getEditModel() == null)
            return;
        // Read-only models skip the superclass setup but still get their contents set below.
        if (getEditModel().isEditable()) //cannot edit read-only
            super.initializeGraphicalViewer();
        getGraphicalViewer().setContents(getCurrentContents());
    }
    
    public void selectAndReveal(String elementId) {
        // the edit part registry is keyed by element id
        GraphicalViewer viewer = getGraphicalViewer();
        Map registry = viewer.getEditPartRegistry();
        EditPart matching = (EditPart) registry.get(elementId);
        // Ids with no registered edit part are ignored.
        if (matching != null) {
            viewer.select(matching);
            viewer.reveal(matching);
        }
    }
    
    public void highlightElements(Highlight highlight, Set<HighlightEntry> elements){
        // Replaces any entries stored earlier for the same highlight; each highlight keeps its own
        // set.
        highlightMap.put(highlight, elements);
        
        // refresh appearance of elements
        EditPart contents = getGraphicalViewer().getContents();
        // Contents that are not EMFEditPart cannot refresh recursively, so every visual part is
        // refreshed in full.
        if(!(contents instanceof EMFEditPart)){
        	// refresh all edit parts
        	Map map = getGraphicalViewer().getVisualPartMap();
        	for (Object obj : map.values()) {
        		((EditPart) obj).refresh();
        	}
        	return;
        }
        ((EMFEditPart) contents).recursiveRefresh(Collections.singletonList(VisualProperty.APPEARANCE));
    }
    
    public Set<HighlightEntry> getHighlightEntries(Highlight highlight){
        // Returns null for a highlight that was never set.
        return highlightMap.get(highlight);
    }
    
    protected void setEditModel(EditModel document) {
        // Allows only one edit model per editor, set once.
        Assert.isTrue(editmodel == null, "Swapping the editor's document not anticipated"); //$NON-NLS-1$
        editmodel = document;
        if (document != null) {
            // Undo, redo and dirty tracking then use the edit model's command stack.
            getEditDomain().setCommandStack(getEditModel().getCommandStack());
        }
    }
    
    public void setFocus() {
        // Focus goes to the control of the most recently activated context, or else to the
        // graphical control.
        EditorContext activeContext= getEditorContextManager().getActiveContext();
        if(activeContext != null)
            activeContext.getControl().setFocus();
        else if (getGraphicalViewer() != null)
            getGraphicalControl().setFocus();
    }
    
    /**
     * Sets the input and checks out the edit model for it from the
     * model manager.
     */
    protected void setInput(IEditorInput input) {
        super.setInput(input);
        try {
            EditModel document = getModelManager().checkoutEditModel(input);
            setEditModel(document);
        } catch (Exception e) {
            // On failure the error is logged and the edit model stays null, so the editor opens
            // empty instead of failing.
            RDMPlatform.log("com.ibm.rdm.ui.gef", e);
        }
    } 
	
    protected static class DropListener extends TemplateTransferDropTargetListener {
        
        public DropListener(EditPartViewer viewer) {
            super(viewer);
            // A drop is enabled only when the command it produces can execute.
            setEnablementDeterminedByCommand(true);
        }
    }
    
	/**
	 * Null after a failed checkout and after disposeDocument.
	 */
	private EditModel editmodel;
	
	private EditModelListener editModelListener = new EditModelListener() {
        public void documentChanged(EditModelEvent event) {
            // Property events from the edit model all go through handleEditModelChanged.
            handleEditModelChanged(event);
        }
    };
    
    private EditorContextManager editorContextManager;
    
    /**
     * Null until hookGraphicalViewer runs.
     */
    private ViewerUpdateStrategy graphicalUpdate;
    
    protected KeyHandler handler;
    
    
    protected  ExtendedActions extendedActions;
    
    private MultiViewerSelectionProvider selectionProvider;
    
    /**
     * Maps each highlight to the entries it marks; read by getHighlightEntries.
     */
    protected Map<Highlight,Set<HighlightEntry>> highlightMap = new HashMap<Highlight,Set<HighlightEntry>>();
    
    /**
     *  Return the help context Id for the F1 help.
     * 
     * @return help context Id
     */
    abstract public String getHelpContextId();
    
    /**
     * Overridden only to make the edit domain public.
     */
    public DefaultEditDomain getEditDomain() {
        return super.getEditDomain();
    }
    
}
