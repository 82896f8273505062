/*
 * Base GEF editor that checks an EMF edit model out of a model manager when its input is set,
 * binds the viewer and edit domain to it, and checks it back in on dispose. setInput checks the
 * model out and installs its command stack; hookGraphicalViewer then registers a
 * ViewerUpdateStrategy and a property listener, so model events refresh the diagram, dirty state
 * and undo/redo actions. Subclasses supply the model manager, selection manager, contents,
 * extended actions and strategy setup. Highlights are stored per key and read back through
 * getHighlightEntries, and each change triggers an appearance refresh.
 */
package com.ibm.rdm.ba.ui.diagram.editors;

import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.ui.gef.Messages;
import com.ibm.rdm.ui.gef.actions.ExtendedActions;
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

public abstract class SimpleEMFGraphicalEditor extends GraphicalEditor implements
		IGotoFragment {

	/**
	 * Set once by setEditModel and cleared by disposeDocument after check-in; stays null if
	 * checkout in setInput failed.
	 */
	private EditModel editmodel;

	private EditorContextManager editorContextManager;

	/**
	 * Created lazily by getKeyHandler; protected so subclasses can supply their own.
	 */
	protected KeyHandler handler;

	private MultiViewerSelectionProvider selectionProvider;

	/**
	 * Null until hookGraphicalViewer runs; also removed from the model in disposeDocument.
	 */
	private ViewerUpdateStrategy graphicalUpdate;
	
	/**
	 * Kept as a field so that disposeDocument removes the same instance that hookGraphicalViewer
	 * registered.
	 */
	private EditModelListener editModelListener = new EditModelListener() {
		public void documentChanged(EditModelEvent event) {
			handleEditModelChanged(event);
		}
	};

	public SimpleEMFGraphicalEditor() {
		super();
		// The domain must exist before setInput, because setEditModel installs the model's command
		// stack on it.
		setEditDomain(new DefaultEditDomain(this));
	}

	public DefaultEditDomain getEditDomain() {
		return super.getEditDomain();
	}

	/**
	 * Left empty: dirty state and stack actions are updated from edit model property events in
	 * handleEditModelChanged instead.
	 */
	public void commandStackChanged(EventObject event) {
	}

	/**
	 * Reads getEditorInput, so the input must already be set; shows one label naming the input.
	 */
	protected void createErrorContent(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout());

		String error = NLS.bind(
				Messages.SimpleEMFGraphicalEditor_Could_Not_Open,
				getEditorInput().getName());

		Label label = new Label(composite, SWT.NONE);
		label.setLayoutData(new GridData());
		label.setText(error);
	}

	protected void configureGraphicalViewer() {
		super.configureGraphicalViewer();
		GraphicalViewer viewer = getGraphicalViewer();

		viewer.setSelectionManager(createSelectionManager());
		// Stores the editor under the class-name key so code holding only the viewer can reach the
		// workbench part.
		viewer.setProperty(IWorkbenchPart.class.toString(), this);

		// Called after super.configureGraphicalViewer, so the viewer exists and getKeyHandler
		// returns a handler rather than null.
		viewer.setKeyHandler(getKeyHandler());
		// -------------------------------------------------------------------//
		// drag & drop configuration
		// -------------------------------------------------------------------//
		viewer.addDropTargetListener(new DropListener(viewer));

		// Give the GraphicalViewer a CustomGraphicsSource.
		FigureCanvas canvas = (FigureCanvas) viewer.getControl();
		canvas.getLightweightSystem().getUpdateManager().setGraphicsSource(
				new CustomGraphicsSource(canvas));

		// Runs last, once selection manager, key handler and drop listener are in place.
		createViewerActions(viewer);
	}

	protected abstract void configureUpdateStrategy(ViewerUpdateStrategy strategy);

	protected void createActions() {
		super.createActions();
		ActionRegistry registry = getActionRegistry();
		// Swaps GEF's default select-all for one that selects only the selectable children of the
		// first layer.
		IAction action = registry.getAction(ActionFactory.SELECT_ALL.getId());
		registry.removeAction(action);
		action = new LayerSelectAllAction(this);
		registry.registerAction(action);

		action = new DirectEditAction(this);
		action.setText(Messages.SimpleEMFGraphicalEditor_Edit_Text);
		action.setActionDefinitionId(action.getId());
		registry.registerAction(action);
		// Listing the id among selection actions makes GEF recompute its enablement on every
		// selection change.
		getSelectionActions().add(action.getId());

		this.getSite().getKeyBindingService().registerAction(action);
	}

	protected abstract SelectionManager createSelectionManager();

	protected abstract ExtendedActions getExtendedActions(
			GraphicalViewer viewer);

	protected void createViewerActions(GraphicalViewer viewer) {
		getExtendedActions(viewer).addExtendedActionsToRegistry(
				getActionRegistry(), this, viewer, getSelectionActions(),
				getStackActions());
	}

	public void dispose() {
		disposeDocument();

		// The document goes first, so listeners are removed and the model checked in before the
		// selection provider is disposed.
		getSelectionProvider().dispose();
		selectionProvider = null;

		super.dispose();
	}

	protected void disposeDocument() {
		if (editmodel != null) {
			editmodel.removePropertyListener(editModelListener);
			editmodel.removeDomainListener(graphicalUpdate);
			// Checked in only after both listeners are removed, so the released model no longer
			// calls back into this editor.
			getModelManager().checkinEditModel(editmodel);
			editmodel = null;
		}
	}

	public void doSave(IProgressMonitor monitor) {
		getEditModel().doSave(monitor, null, null);
		// Fired after saving so the workbench re-reads the dirty state.
		firePropertyChange(IEditorPart.PROP_DIRTY);
	}

	public Object getAdapter(Class type) {
		if (type == IPropertySheetPage.class) {
			// A new page is built on each request; the provider comes from
			// getPropertySourceProvider, which returns null here unless overridden.
			PropertySheetPage page = new PropertySheetPage();
			
			page.setPropertySourceProvider(getPropertySourceProvider());
			
			// Property edits go through the editor's command stack, so they can be undone like
			// diagram edits.
			UndoablePropertySheetEntry anEntry = new UndoablePropertySheetEntry(
					getCommandStack());
			anEntry.setPropertySourceProvider(getPropertySourceProvider());
			page.setRootEntry(anEntry);

			return page;
		}

		return super.getAdapter(type);
	}

	protected abstract Object getCurrentContents();

	protected EditModel getEditModel() {
		return editmodel;
	}

	protected EditorContextManager getEditorContextManager() {
		if (editorContextManager == null) {
			// First use also creates the selection provider, so both are shared from then on.
			editorContextManager = new EditorContextManager(getSite(),
					getSelectionProvider());
		}
		return editorContextManager;
	}

	protected KeyHandler getKeyHandler() {
		// Returns null when called before the graphical viewer exists; once created the handler is
		// kept.
		if (handler == null && getGraphicalViewer() != null) {
			handler = new CustomGraphicalKeyHandler(getGraphicalViewer());
		}
		return handler;
	}

	protected abstract ModelManager getModelManager();

	public abstract String getHelpContextId();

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
		// Type 2 refreshes the whole tree from the root edit part, assuming it is an EMFEditPart;
		// type 16 re-fires the dirty flag and refreshes undo/redo actions; other types are
		// ignored.
		switch (event.type) {
		case 2:
			((EMFEditPart) getGraphicalViewer().getContents())
					.recursiveRefresh(null);
			break;
		case 16:
			firePropertyChange(IEditorPart.PROP_DIRTY);
			updateActions(getStackActions());
			break;
		default:
			break;
		}
	}

	protected void hookGraphicalViewer() {
		// Requires setInput to have checked out a model, since the strategy and listener are added
		// to editmodel directly.
		graphicalUpdate = new ViewerUpdateStrategy(getGraphicalViewer());
		editmodel.addDomainListener(graphicalUpdate);
		editmodel.addPropertyListener(editModelListener);
		// Subclass setup runs after the strategy is already registered with the model.
		configureUpdateStrategy(graphicalUpdate);

		GraphicalContext context = new GraphicalContext(getGraphicalViewer());
		// Registering the control lets setFocus and the context manager find this viewer as a
		// context.
		getEditorContextManager().registerContext(
				getGraphicalViewer().getControl(), context);
	}

	public void init(IEditorSite site, IEditorInput input)
			throws PartInitException {
		super.init(site, input);

		// In GEF the viewer is normally created later in createPartControl, where
		// initializeGraphicalViewer sets the contents instead.
		if (getGraphicalViewer() != null) {
			getGraphicalViewer().setContents(getCurrentContents());
		}
		// The site gets the multi-viewer provider, not the graphical viewer itself.
		getSite().setSelectionProvider(getSelectionProvider());
	}

	protected void initializeGraphicalViewer() {
		getGraphicalViewer().setContents(getCurrentContents());
	}

	public void selectAndReveal(String id) {
		GraphicalViewer viewer = getGraphicalViewer();
		Map registry = viewer.getEditPartRegistry();
		EditPart toFind = (EditPart) registry.get(id);
		// Unknown ids are ignored and the selection is left unchanged.
		if (toFind != null) {
			viewer.select(toFind);
			viewer.reveal(toFind);
		}
	}

	/**
	 * One entry set per highlight key; put replaces any earlier set for the same key and nothing
	 * here removes entries.
	 */
	protected Map<Highlight, Set<HighlightEntry>> highlightMap = new HashMap<Highlight, Set<HighlightEntry>>();

	public void highlightElements(Highlight h, Set<HighlightEntry> e) {
		highlightMap.put(h, e);

		EditPart contents = getGraphicalViewer().getContents();
		if (!(contents instanceof EMFEditPart)) {
			// contents are not an EMF edit part: as a last resort,
			// force every visual part to refresh
			Map map = getGraphicalViewer().getVisualPartMap();
			for (Object o : map.values()) {
				((EditPart) o).refresh();
			}
			return;
		}

		((EMFEditPart) contents).recursiveRefresh(Collections
				.singletonList(VisualProperty.APPEARANCE));
	}

	public Set<HighlightEntry> getHighlightEntries(Highlight h) {
		// Returns null for a highlight that was never set.
		return highlightMap.get(h);
	}

	protected void setEditModel(EditModel document) {
		// One model per editor lifetime; a second call fails this assertion.
		Assert.isTrue(editmodel == null,
				"Swapping the editor's document not anticipated"); //$NON-NLS-1$
		editmodel = document;
		setPartName(document.getName());
		setTitleToolTip(document.getURI().toString());
		// Undo and redo in the editor now act on the model's own command stack.
		getEditDomain().setCommandStack(getEditModel().getCommandStack());
	}

	public void setFocus() {
		EditorContext context = getEditorContextManager().getActiveContext();
		// Prefers the active context's control; falls back to the viewer's control, and does
		// nothing if neither exists.
		if (context != null)
			context.getControl().setFocus();
		else if (getGraphicalViewer() != null)
			getGraphicalControl().setFocus();
	}

	protected Control getGraphicalControl() {
		return getGraphicalViewer().getControl();
	}

	protected void setInput(IEditorInput input) {
		super.setInput(input);

		EditModel document;
		// Failures are logged, not rethrown, leaving editmodel null and the editor open without a
		// model.
		try {
			document = getModelManager().checkoutEditModel(input);
			setEditModel(document);
		} catch (Exception e) {
			RDMPlatform.log("com.ibm.rdm.ui.gef.base", e); //$NON-NLS-1$
		}
	}

	protected IPropertySourceProvider getPropertySourceProvider() {
		return null;
	}

	protected static class DropListener extends
			TemplateTransferDropTargetListener {

		public DropListener(EditPartViewer viewer) {
			super(viewer);
			// Drop feedback is enabled only when the target edit part yields an executable
			// command.
			setEnablementDeterminedByCommand(true);
		}
	}

	class LayerSelectAllAction extends SelectAllAction {

		public LayerSelectAllAction(IWorkbenchPart part) {
			super(part);
		}

		public void run() {
			GraphicalViewer viewer = getGraphicalViewer();

			// Treats the root's first child as the layer; throws if the root has no children.
			EditPart layer = (EditPart) viewer.getContents().getChildren().get(
					0);
			List toSelect = new ArrayList();

			// Only direct children of the layer are considered, not nested parts.
			for (EditPart part : (List<EditPart>) layer.getChildren()) {
				if (part.isSelectable()) {
					toSelect.add(part);
				}
			}

			viewer.setSelection(new StructuredSelection(toSelect));
		}
	}
}
