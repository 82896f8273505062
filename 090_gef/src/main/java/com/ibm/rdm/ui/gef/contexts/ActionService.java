/*
 * Owns the actions of one UI context and routes its global ones up the context tree to the
 * editor's action bars. A lookup that misses in this service's registry falls through to the
 * nearest ancestor's service. On enable, the service merges its own global ids with the map a
 * child passed up and hands the result to its parent through override. The root service has no
 * parent, so it installs the merged map on the editor's ContextActionBarContributor. Each override
 * first restores the previous child map, then stores the new one and repeats the merge upward;
 * disable sends null to withdraw.
 */
package com.ibm.rdm.ui.gef.contexts;

import com.ibm.rdm.core.Tracing;
import com.ibm.rdm.ui.gef.internal.Debug;

import java.util.Collection;
import java.util.HashSet;

import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.jface.action.IAction;
import org.eclipse.ui.IEditorActionBarContributor;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IWorkbenchPartSite;

public abstract class ActionService extends UIService {
	/**
	 * Bit tested by registerAction; other bits in typeFlags are ignored.
	 */
	public static final int GLOBAL_ACTION = 1;
	private static final int UNTYPED = 0;
	
	private ActionRegistry actionRegistry;

	/**
	 * Ids this service offers as global handlers; as a set, registering an id twice changes
	 * nothing.
	 */
	private Collection<String> globalActionIds;

	/**
	 * Map most recently handed up by a child through override; null when no child has overridden
	 * or after a child withdrew.
	 */
	private UpdateActionMap childOverrides;
	
	public ActionService() {
		// Inheriting lookup: the parent's findAction goes through the parent's own registry, so a
		// missing id is searched in each ancestor in turn until one has it or the root returns
		// null; keys must be Strings for the cast below.
		actionRegistry = new ActionRegistry() {
			@Override
			public IAction getAction(Object key) {
				IAction a = super.getAction(key);
				if (a == null && shouldInheritParentActions()) {
					UIContext parent = getContext().getParent();
					if (parent != null) {
						ActionService ps = (ActionService)parent.findService(ActionService.class);
						if (ps != null) {
							a = ps.findAction((String)key);
						}
					}
				}
				return a;
			}
		};
		globalActionIds = new HashSet<String>();
	}

	/* (non-Javadoc)
	 * @see com.ibm.rdm.ui.gef.contexts.UIService#disable()
	 */
	protected void disable() {
		// Passing null makes the parent restore this layer's earlier overrides and reinstall only
		// its own merged globals.
		ActionService parent = getParentService();
		if (parent != null) {
			parent.override(null);
		}
	}

	public void dispose() {
		actionRegistry.dispose();
	}

	protected void enable() {
		UpdateActionMap actions = getMergedGlobalActions();
		handleMergedGlobalActions(actions);
	}

	public IAction findAction(String id) {
		return getActionRegistry().getAction(id);
	}

	public ActionRegistry getActionRegistry() {
		return actionRegistry;
	}

	Collection<String> getGlobalActionIds() {
		return globalActionIds;
	}

	UpdateActionMap getMergedGlobalActions() {
		// Own global ids are applied after the child overrides, and update keeps an id that is
		// already installed, so for the same id the child's entry wins over this service's lookup.
		UpdateActionMap actions = childOverrides == null ? new UpdateActionMap() : new UpdateActionMap(childOverrides);
		for (String id : globalActionIds) {
			// Goes through the inheriting registry, so an id with no local action may resolve to
			// an ancestor's action, or to null.
			IAction action = getActionRegistry().getAction(id);
			actions.update(id, action);
		}
		return actions;
	}

	private ActionService getParentService() {
		UIContext parent = getContext().getParent();
		if (parent != null) {
			return (ActionService)parent.findService(ActionService.class);
		}
		return null;
	}

	void handleMergedGlobalActions(UpdateActionMap actions) {
		// Each ancestor adds its own global ids in its override before passing the map on, so the
		// root receives the combination of every layer on the active chain.
		ActionService parent = getParentService();
		if (parent != null) {
			parent.override(actions);
		}
		else {
			if (Debug.TRACE_UICONTEXTS) {
				Tracing.push((String) null, "setting global action handlers:"); //$NON-NLS-1$
                Tracing.message(actions.toString());
                Tracing.pop((String) null);
            }

			// Only the root installs handlers; nothing is installed unless its context adapts to
			// an editor site whose contributor is a ContextActionBarContributor.
			setGlobalActionHandlers(actions);
		}
	}

	public void init(UIContext<?> context) {
		super.init(context);
	}
	
	private void override(UpdateActionMap overrides) {
        if (this.childOverrides != null) {
            // first remove my old overrides.
            // only restore needed for this layer - not merged
            RestoreActionMap restore = new RestoreActionMap(childOverrides);
            if (Debug.TRACE_UICONTEXTS) {
                Tracing.push((String) null, "removing global actions:"); //$NON-NLS-1$
                Tracing.message(restore.toString());
                Tracing.pop((String) null);
            }

            setGlobalActionHandlers(restore);
        }
		// Stored before the merge so getMergedGlobalActions sees the new child map; with null,
		// only this service's own ids go upward.
		this.childOverrides = overrides;

        if (Debug.TRACE_UICONTEXTS) {
            Tracing.push((String) null, "setting override actions for " + this + " to "); //$NON-NLS-1$ //$NON-NLS-2$
            Tracing.message(childOverrides == null ? "null" : childOverrides.toString()); //$NON-NLS-1$
            Tracing.pop((String) null);
        }

		handleMergedGlobalActions(getMergedGlobalActions());
	}
	
	public void registerAction(IAction action) {
		registerAction(action, UNTYPED, false);
	}
	
	public void registerAction(IAction action, int typeFlags) {
		registerAction(action, typeFlags, false);
	}
	
	public void registerAction(IAction action, int typeFlags, boolean registerWithKeyBindings) {
		actionRegistry.registerAction(action);
		String id = action.getId();
		// Example: typeFlags 3 (binary 11) includes bit 1 and marks the id global, while typeFlags
		// 2 does not.
		if ((typeFlags & GLOBAL_ACTION) == GLOBAL_ACTION) {
			registerGlobalActionId(id);
		}
		if (registerWithKeyBindings) {
			// Key binding registration needs the context to adapt to a workbench part site;
			// otherwise the request is dropped without notice.
			IWorkbenchPartSite site = getContext().findAdapter(IWorkbenchPartSite.class);
			if (site != null) {
				site.getKeyBindingService().registerAction(action);
			}
		}
	}

	protected void registerGlobalActionId(String id) {
		globalActionIds.add(id);
	}
	
	void setGlobalActionHandlers(ActionMap actions) {
		// No-op unless an editor site with a ContextActionBarContributor is reachable from this
		// context.
		IEditorSite site = getContext().findAdapter(IEditorSite.class);
		if (site != null) {
			IEditorActionBarContributor c = site.getActionBarContributor();
			if (c instanceof ContextActionBarContributor) {
				((ContextActionBarContributor) c).setGlobalActionHandlers(actions);
			}
		}
	}
	
	protected boolean shouldInheritParentActions() {
		return true;
	}
	
	public void unregisterAction(String id) {
		IAction action = actionRegistry.getAction(id);
		actionRegistry.removeAction(action);
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.rdm.ui.gef.contexts.UIService#update()
	 */
	protected void update() {
        if (Debug.TRACE_UICONTEXTS) {
            Tracing.message("ActionService update()"); //$NON-NLS-1$
        }
		// Refreshes the editor's action bars so enablement changes made by services appear.
		updateActionBars();
	}
	
	protected void updateActionBars() {
		IEditorSite site = getContext().findAdapter(IEditorSite.class);
		if (site != null) {
			IEditorActionBarContributor c = site.getActionBarContributor();
			if (c instanceof ContextActionBarContributor) {
				((ContextActionBarContributor) c).updateActionBars();
			}
		}		
	}
}
