/*
 * Builds one shared, ordered list of action factories when the class loads: five built-in ones
 * (remove, open, open embedded, open external, copy as link) followed by the factories contributed
 * for the collection editor. createActions turns the factories a filter accepts into actions,
 * registers them and records their ids. The two menu builders later look each factory's id up in
 * that registry and append the enabled actions to the factory's group. The open-with builder takes
 * only the "group.openwith" factories, and the context-menu builder takes every other group, so
 * together they split the registered actions between the two menus.
 */
package com.ibm.rdm.collection.ui.util;

import com.ibm.rdm.collection.ui.actions.RemoveArtifactAction;
import com.ibm.rdm.ui.actions.ActionFactory;
import com.ibm.rdm.ui.actions.CopyAsLinkAction;
import com.ibm.rdm.ui.search.actions.OpenArtifactAction;
import com.ibm.rdm.ui.search.actions.OpenEmbeddedAction;
import com.ibm.rdm.ui.search.actions.OpenExternalAction;
import com.ibm.rdm.ui.utils.ActionUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.gef.ui.actions.GEFActionConstants;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.ui.IWorkbenchPart;

public class CollectionActionUtil {

	/**
	 * Decides, factory by factory, whether createActions builds that factory's action; the default
	 * filter accepts every factory.
	 */
	public interface ActionFilter {
		boolean accept(ActionFactory factory);
	}
	
	/**
	 * Shared by all callers and filled once in the static block; its order sets both the
	 * registration order and the order of items appended within each menu group.
	 */
	private static List<ActionFactory> ACTION_FACTORIES = new ArrayList<ActionFactory>();
	private static ActionFilter DEFAULT_ACTION_FILTER;
	static {
		// The remove factory takes the workbench's standard delete id and sits in the edit group.
		ACTION_FACTORIES
				.add(new ActionFactory() {
					public String getID() {
						return org.eclipse.ui.actions.ActionFactory.DELETE
								.getId();
					}

					public IAction createAction(IWorkbenchPart part,
							ISelectionProvider provider) {
						return new RemoveArtifactAction(part, provider);
					}

					public String getGroup() {
						return GEFActionConstants.GROUP_EDIT;
					}
				});

		ACTION_FACTORIES.add(new ActionFactory() {
			public String getID() {
				return "rdm.ui.projectdashborad.open";
			}

			public IAction createAction(IWorkbenchPart part,
					ISelectionProvider provider) {
				return new OpenArtifactAction(part, provider);
			}

			public String getGroup() {
				return "group.open";
			}
		});
		ACTION_FACTORIES.add(new ActionFactory() {
			public String getID() {
				return "rdm.ui.projectdashborad.openEmbedded";
			}

			public IAction createAction(IWorkbenchPart part,
					ISelectionProvider provider) {
				return new OpenEmbeddedAction(part, provider);
			}

			public String getGroup() {
				return "group.openwith";
			}
		});
		ACTION_FACTORIES.add(new ActionFactory() {
			public String getID() {
				return "rdm.ui.projectdashborad.openExternal";
			}

			public IAction createAction(IWorkbenchPart part,
					ISelectionProvider provider) {
				return new OpenExternalAction(part, provider);
			}

			public String getGroup() {
				return "group.openwith";
			}
		});
		ACTION_FACTORIES.add(new ActionFactory() {
			public String getID() {
				return "rdm.explorer.copy.link";
			}

			public IAction createAction(IWorkbenchPart part,
					ISelectionProvider provider) {
				return new CopyAsLinkAction(part, provider);
			}

			public String getGroup() {
				return GEFActionConstants.GROUP_COPY;
			}
		});

		// add the context menu action factories contributed for the collection editor
		List<ActionFactory> factories = ActionUtil
				.getContextMenuActionFactories("com.ibm.rdm.collection.ui.editor.CollectionEditor");
		// Contributed factories go after the built-in ones, so their items follow them within a
		// shared group; they are read only once, during class initialization.
		for (int i = 0; i < factories.size(); i++) {
			ACTION_FACTORIES.add(factories.get(i));
		}
		// Accepting every factory makes the four-argument createActions build one action per list
		// entry.
		DEFAULT_ACTION_FILTER = new ActionFilter() {
			public boolean accept(ActionFactory factory) {
				return true;
			}
		};
	}

	public static void createActions(IWorkbenchPart part,
			ISelectionProvider provider, ActionRegistry registry, List<String> selectionActions) {
		createActions(part, provider, registry, selectionActions, DEFAULT_ACTION_FILTER);
	}
	
	/**
	 * For each accepted factory, creates the action, registers it and adds its id to
	 * selectionActions; a second call with the same list adds each id again.
	 */
	public static void createActions(IWorkbenchPart part,
			ISelectionProvider provider, ActionRegistry registry, List<String> selectionActions, ActionFilter filter) {
		for (ActionFactory actionFactory : ACTION_FACTORIES) {
			if (filter.accept(actionFactory)) {
				IAction action = actionFactory
						.createAction(part, provider);
				registry.registerAction(action);
				// The id recorded here comes from the action, but the menu builders look actions
				// up by the factory's getID, so the two must match for the item to show.
				selectionActions.add(action.getId());
			}
		}
	}

	/**
	 * Builds the openWith menu from the enabled actions in the given registry. Returns <code>true</code>
	 * if an item is appended to the menu.
	 * 
	 * @param menu
	 * @param actionRegistry
	 * @return whether an item has been appended to the menu
	 */
 	public static boolean buildOpenWithMenu(IMenuManager menu,
			ActionRegistry actionRegistry) {
		boolean itemsAdded = false;
		
		for (ActionFactory actionFactory : ACTION_FACTORIES) {
			IAction action = actionRegistry.getAction(actionFactory.getID());
			// An action is skipped when it was never registered, for example because a filter
			// rejected it, or when it is disabled at the moment the menu is built.
			if (action != null && action.isEnabled() && actionFactory.getGroup().equals("group.openwith")) {
				// JFace's appendToGroup throws IllegalArgumentException if the menu has no group
				// with this name, so the caller's menu must already contain it.
				menu.appendToGroup(actionFactory.getGroup(), action);
				itemsAdded = true;
			}
		}
 		return itemsAdded;
	}

 	 /**
	 * Builds the context menu from the enabled actions in the given registry.
	 * 
	 * @param menu
	 * @param actionRegistry
	 */
 	public static void buildContextMenu(IMenuManager menu,
			ActionRegistry actionRegistry) {
		for (ActionFactory actionFactory : ACTION_FACTORIES) {
			IAction action = actionRegistry.getAction(actionFactory.getID());
			// This is the complement of the open-with test: edit, open, copy and contributed
			// groups all land in the context menu.
			if (action != null && action.isEnabled() && !actionFactory.getGroup().equals("group.openwith")) {
				menu.appendToGroup(actionFactory.getGroup(), action);
			}
		}
	}
}
