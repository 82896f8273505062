package com.ibm.rdm.ui.gef.contexts;

import com.ibm.rdm.ui.gef.editmodel.EditModel;
import com.ibm.rdm.ui.gef.editmodel.EditModelEvent;
import com.ibm.rdm.ui.gef.editmodel.EditModelListener;
import com.ibm.rdm.ui.gef.notification.ViewerUpdateStrategy;

import org.eclipse.gef.EditDomain;
import org.eclipse.gef.EditPartFactory;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.gef.ui.parts.ScrollingGraphicalViewer;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbenchPartSite;

/**
 * A control context that shows its input in a GEF graphical viewer.
 * <p>
 * {@link #init(Object)} creates the viewer, installs the action and selection services, builds the
 * actions and hooks the viewer: it joins the edit domain, gets the edit part factory, follows the
 * edit model and shows the input. {@link #createPartControl(Composite)} creates the viewer's
 * control and hooks it. Subclasses change any of these steps by overriding the template methods.
 * </p>
 */
public abstract class GraphicalViewerContext<TInput> extends ControlContext<TInput> {

	/** viewer property under which the viewer's context is kept */
	private static final String CONTEXT_PROPERTY = GraphicalViewerContext.class.getName();

	/**
	 * Created in init, so it is null until then; createPartControl and hookControl need init to
	 * have run.
	 */
	private GraphicalViewer graphicalViewer;

	/** the edit model this context follows, if any */
	private EditModel editModel;

	private ViewerUpdateStrategy updateStrategy;

	private MenuManager contextMenu;

	/**
	 * Kept in a field so dispose removes the very instance that hookViewer added.
	 */
	private EditModelListener editModelListener = new EditModelListener() {
		public void documentChanged(EditModelEvent event) {
			handleEditModelChanged(event);
		}
	};

	/**
	 * Finds the context that created the given viewer.
	 * 
	 * @return the viewer's context, or <code>null</code> if the viewer was not made by a context
	 */
	public static GraphicalViewerContext<?> contextFor(EditPartViewer viewer) {
		if (viewer == null)
			return null;
		// Set in init and cleared in dispose, so a disposed context's viewer gives null here.
		return (GraphicalViewerContext<?>) viewer.getProperty(CONTEXT_PROPERTY);
	}

	/**
	 * Clients override to register the actions of this context.
	 */
	protected void buildActions(ActionService service) {
	}

	/**
	 * Clients override to add the update factories that turn model changes into viewer updates.
	 */
	protected void configureUpdateStrategy(ViewerUpdateStrategy strategy) {
	}

	protected ActionService createActionService() {
		return new UpdatingActionService();
	}

	/**
	 * Clients override to provide a context menu for the viewer.
	 * 
	 * @return the menu, or <code>null</code> for none
	 */
	protected MenuManager createContextMenu(ActionRegistry registry) {
		return null;
	}

	protected GraphicalViewer createGraphicalViewer() {
		return new ScrollingGraphicalViewer();
	}

	/**
	 * Creates the viewer's control on the given parent and hooks it.
	 */
	public Control createPartControl(Composite parent) {
		Control control = graphicalViewer.createControl(parent);
		setControl(control);
		hookControl(control);
		return control;
	}

	protected SelectionService createSelectionService() {
		return new SelectionService(getGraphicalViewer());
	}

	public void dispose() {
		if (editModel != null) {
			// updateStrategy is only set together with editModel, so both listeners are removed
			// exactly when hookViewer added them.
			editModel.removeDomainListener(updateStrategy);
			editModel.removePropertyListener(editModelListener);
			editModel = null;
		}
		if (contextMenu != null) {
			contextMenu.dispose();
			contextMenu = null;
		}
		if (graphicalViewer != null) {
			// After dispose, contextFor no longer finds this context through its viewer.
			graphicalViewer.setProperty(CONTEXT_PROPERTY, null);
		}
		updateStrategy = null;
		// Called last, once this context has detached its own listeners and menu.
		super.dispose();
	}

	/**
	 * @return true when the context menu is to be registered with the workbench part site
	 */
	protected boolean doRegisterContextMenu() {
		return true;
	}

	/**
	 * Clients override to give the viewer its edit part factory.
	 * 
	 * @return the factory, or <code>null</code> to keep the viewer's own
	 */
	protected EditPartFactory getEditPartFactory() {
		return null;
	}

	public GraphicalViewer getGraphicalViewer() {
		return graphicalViewer;
	}

	/**
	 * Called for every event of the followed edit model.
	 */
	protected void handleEditModelChanged(EditModelEvent event) {
	}

	/**
	 * Hooks the newly created control: installs the context menu and registers it with the part
	 * site.
	 */
	protected void hookControl(Control control) {
		// When false, no context menu is created at all, not only left unregistered.
		if (!doRegisterContextMenu())
			return;
		ActionService actionService = getService(ActionService.class);
		// Without an action service the menu factory gets a null registry and has to cope with it.
		contextMenu = createContextMenu(actionService == null ? null : actionService.getActionRegistry());
		if (contextMenu != null) {
			graphicalViewer.setContextMenu(contextMenu);
			IWorkbenchPartSite site = findAdapter(IWorkbenchPartSite.class);
			if (site != null) {
				// Registering lets the workbench add its contributions to the menu; without a site
				// the menu still shows on the viewer.
				site.registerContextMenu(contextMenu, graphicalViewer);
			}
		}
	}

	/**
	 * Hooks the viewer: adds it to the edit domain, sets the edit part factory, follows the edit
	 * model so model changes update the viewer, and shows the input.
	 */
	protected void hookViewer() {
		EditDomain domain = findAdapter(EditDomain.class);
		if (domain != null) {
			domain.addViewer(graphicalViewer);
		}
		EditPartFactory factory = getEditPartFactory();
		if (factory != null) {
			graphicalViewer.setEditPartFactory(factory);
		}
		editModel = findAdapter(EditModel.class);
		if (editModel != null) {
			// configureUpdateStrategy runs before the strategy starts listening, so its update
			// factories are in place for the first change.
			updateStrategy = new ViewerUpdateStrategy(graphicalViewer);
			configureUpdateStrategy(updateStrategy);
			editModel.addDomainListener(updateStrategy);
			editModel.addPropertyListener(editModelListener);
		}
		// Done last, so the edit part factory, the domain and the model listeners are all set up
		// before any edit part is created.
		graphicalViewer.setContents(getInput());
	}

	/**
	 * Initializes the context with its input; the context must already be added to its parent.
	 */
	public void init(TInput input) {
		super.init(input);
		graphicalViewer = createGraphicalViewer();
		// Set before hookViewer, so edit parts created for the input can already find this context
		// through contextFor.
		graphicalViewer.setProperty(CONTEXT_PROPERTY, this);
		putAdapter(GraphicalViewer.class, graphicalViewer);

		// Services are installed and actions built before hookViewer shows the input, so new edit
		// parts find them.
		ActionService actionService = createActionService();
		installService(ActionService.class, actionService);
		putAdapter(ActionRegistry.class, actionService.getActionRegistry());
		installService(SelectionService.class, createSelectionService());
		buildActions(actionService);

		hookViewer();
	}
}
