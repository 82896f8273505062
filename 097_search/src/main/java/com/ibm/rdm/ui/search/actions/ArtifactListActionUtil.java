package com.ibm.rdm.ui.search.actions;

import com.ibm.rdm.ui.actions.ActionFactory;
import com.ibm.rdm.ui.actions.CopyAsLinkAction;
import com.ibm.rdm.ui.actions.CopyAsWebLinkAction;
import com.ibm.rdm.ui.actions.EmailArtifactAction;
import com.ibm.rdm.ui.utils.ActionUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.gef.ui.actions.GEFActionConstants;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Registers the actions of an artifact list (search results, dashboards, explorer) and fills its
 * context and "Open With" menus from one ordered list of action factories.
 */
public class ArtifactListActionUtil {

	/**
	 * Decides which of the list's actions a part registers.
	 */
	public interface ActionFilter {
		boolean accept(ActionFactory factory);
	}

	/**
	 * The editor whose contributed context menu actions the artifact lists also offer.
	 */
	private static final String PROJECT_EDITOR_ID = "com.ibm.rdm.ui.explorer.ProjectEditor"; //$NON-NLS-1$

	/**
	 * Entries of GROUP_OPEN_WITH go only into the "Open With" menu; entries of every other group
	 * go only into the context menu.
	 */
	private static final String GROUP_OPEN = "group.open"; //$NON-NLS-1$
	private static final String GROUP_OPEN_WITH = "group.openwith"; //$NON-NLS-1$

	/**
	 * The order of this list is the order in which actions are registered and appear within each
	 * menu group. It is shared by every part, and contributed factories are appended at its end.
	 */
	private static List<ActionFactory> ACTION_FACTORIES = new ArrayList<ActionFactory>();
	/**
	 * Accepts every factory.
	 */
	private static final ActionFilter DEFAULT_ACTION_FILTER = new ActionFilter() {
		public boolean accept(ActionFactory factory) {
			return true;
		}
	};

	/**
	 * getID() must equal the id of the action the factory creates. The menus look actions up in
	 * the registry by getID(), while createActions registers them under action.getId().
	 */
	private static abstract class Factory implements ActionFactory {
		private final String id;
		private final String group;

		Factory(String id, String group) {
			this.id = id;
			this.group = group;
		}

		public String getID() {
			return id;
		}

		public String getGroup() {
			return group;
		}
	}

	static {
		ACTION_FACTORIES.add(new Factory(OpenArtifactAction.ID, GROUP_OPEN) {
			public IAction createAction(IWorkbenchPart part, ISelectionProvider provider) {
				return new OpenArtifactAction(part, provider);
			}
		});
		ACTION_FACTORIES.add(new Factory(OpenEmbeddedAction.ID, GROUP_OPEN_WITH) {
			public IAction createAction(IWorkbenchPart part, ISelectionProvider provider) {
				return new OpenEmbeddedAction(part, provider);
			}
		});
		ACTION_FACTORIES.add(new Factory(OpenExternalAction.ID, GROUP_OPEN_WITH) {
			public IAction createAction(IWorkbenchPart part, ISelectionProvider provider) {
				return new OpenExternalAction(part, provider);
			}
		});
		ACTION_FACTORIES.add(new Factory(CopyAsLinkAction.ID, GEFActionConstants.GROUP_COPY) {
			public IAction createAction(IWorkbenchPart part, ISelectionProvider provider) {
				return new CopyAsLinkAction(part, provider);
			}
		});
		ACTION_FACTORIES.add(new Factory(CopyAsWebLinkAction.ID, GEFActionConstants.GROUP_COPY) {
			public IAction createAction(IWorkbenchPart part, ISelectionProvider provider) {
				return new CopyAsWebLinkAction(part, provider);
			}
		});
		ACTION_FACTORIES.add(new Factory(EmailArtifactAction.ID, GEFActionConstants.GROUP_COPY) {
			public IAction createAction(IWorkbenchPart part, ISelectionProvider provider) {
				return new EmailArtifactAction(part, provider);
			}
		});
		// Delete is registered under the workbench's own Delete id, not an id of its own.
		ACTION_FACTORIES.add(new Factory(org.eclipse.ui.actions.ActionFactory.DELETE.getId(), GEFActionConstants.GROUP_EDIT) {
			public IAction createAction(IWorkbenchPart part, ISelectionProvider provider) {
				return new DeleteEntryAction(part, provider);
			}
		});
		ACTION_FACTORIES.add(new Factory(RenameArtifactAction.ID, GEFActionConstants.GROUP_EDIT) {
			public IAction createAction(IWorkbenchPart part, ISelectionProvider provider) {
				return new RenameArtifactAction(part, provider);
			}
		});
		ACTION_FACTORIES.add(new Factory(MoveEntryAction.ID, GEFActionConstants.GROUP_EDIT) {
			public IAction createAction(IWorkbenchPart part, ISelectionProvider provider) {
				return new MoveEntryAction(part, provider);
			}
		});
		ACTION_FACTORIES.add(new Factory(ManageAction.ID, GEFActionConstants.GROUP_EDIT) {
			public IAction createAction(IWorkbenchPart part, ISelectionProvider provider) {
				return new ManageAction(part, provider);
			}
		});
		ACTION_FACTORIES.add(new Factory(DownloadAction.ID, GEFActionConstants.GROUP_SAVE) {
			public IAction createAction(IWorkbenchPart part, ISelectionProvider provider) {
				return new DownloadAction(part, provider);
			}
		});
		ACTION_FACTORIES.add(new Factory(CreateTemplateAction.ID, GEFActionConstants.GROUP_SAVE) {
			public IAction createAction(IWorkbenchPart part, ISelectionProvider provider) {
				return new CreateTemplateAction(part, provider);
			}
		});
	}

	/**
	 * Guarded by the lock of getActionFactories().
	 */
	private static boolean contributionsAdded;

	/**
	 * The built-in factories followed by those contributed to the project editor's context menu,
	 * which are read from the extension registry on first use.
	 */
	private static synchronized List<ActionFactory> getActionFactories() {
		if (!contributionsAdded) {
			// The flag is set before the registry is read. If reading throws, the contributions
			// are never tried again.
			contributionsAdded = true;
			ACTION_FACTORIES.addAll(ActionUtil.getContextMenuActionFactories(PROJECT_EDITOR_ID));
		}
		// This is the shared list itself. Callers iterate it outside the lock.
		return ACTION_FACTORIES;
	}

	public static void createActions(IWorkbenchPart part, ISelectionProvider provider, ActionRegistry registry,
			List<String> selectionActions) {
		// With the default filter, every action in the list is registered.
		createActions(part, provider, registry, selectionActions, DEFAULT_ACTION_FILTER);
	}

	/**
	 * Creates and registers the action of each accepted factory; the actions' ids are added to
	 * selectionActions, so the part updates them when the selection changes.
	 */
	public static void createActions(IWorkbenchPart part, ISelectionProvider provider, ActionRegistry registry,
			List<String> selectionActions, ActionFilter filter) {
		for (ActionFactory actionFactory : getActionFactories()) {
			if (filter.accept(actionFactory)) {
				// Each call creates new action instances for the given part and provider.
				IAction action = actionFactory.createAction(part, provider);
				registry.registerAction(action);
				// The ids are added in factory order.
				selectionActions.add(action.getId());
			}
		}
	}

	/**
	 * Builds the "Open With" menu from the enabled actions in the given registry.
	 * 
	 * @return whether an item has been appended to the menu
	 */
	public static boolean buildOpenWithMenu(IMenuManager menu, ActionRegistry actionRegistry) {
		boolean itemsAdded = false;
		for (ActionFactory actionFactory : getActionFactories()) {
			// A factory whose action the part filtered out has no entry in the registry, so
			// getAction returns null and the factory is skipped.
			IAction action = actionRegistry.getAction(actionFactory.getID());
			// A disabled action is left out of the menu rather than shown greyed out.
			if (action != null && action.isEnabled() && GROUP_OPEN_WITH.equals(actionFactory.getGroup())) {
				// The menu must have this group. JFace's appendToGroup throws
				// IllegalArgumentException when it does not.
				menu.appendToGroup(actionFactory.getGroup(), action);
				itemsAdded = true;
			}
		}
		// This is false when every "Open With" action is missing or disabled.
		return itemsAdded;
	}

	/**
	 * Builds the context menu from the enabled actions in the given registry; each action goes to
	 * its factory's group, which the menu must have.
	 */
	public static void buildContextMenu(IMenuManager menu, ActionRegistry actionRegistry) {
		for (ActionFactory actionFactory : getActionFactories()) {
			IAction action = actionRegistry.getAction(actionFactory.getID());
			if (action != null && action.isEnabled() && !GROUP_OPEN_WITH.equals(actionFactory.getGroup())) {
				menu.appendToGroup(actionFactory.getGroup(), action);
			}
		}
	}
}
