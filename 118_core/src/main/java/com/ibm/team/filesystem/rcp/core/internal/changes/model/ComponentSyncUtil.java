/*
 * Static helpers over the component sync model. They map selected elements (resources, activities,
 * change summaries, folders, conflicts, local changes) to their component or workspace sync
 * contexts, and they decide whether deliver, accept, check-in and similar actions are enabled.
 * They also find shareables and paths in registered sandboxes, and collect, filter or count
 * activities and change sets. Most lookups climb from an element to its activity, activity source
 * and model through getContext(Object), and the enablement checks build on getContexts and the
 * typed filter(Collection, Class[]). There are no fields: several methods read the shared model
 * from FileSystemResourcesPlugin, and the twin checks read the show_all_flow_targets preference.
 */
package com.ibm.team.filesystem.rcp.core.internal.changes.model;

import com.ibm.team.filesystem.client.FileSystemCore;
import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.ILocalChange;
import com.ibm.team.filesystem.client.IRelativeLocation;
import com.ibm.team.filesystem.client.ISandbox;
import com.ibm.team.filesystem.client.IShare;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.ISharingDescriptor;
import com.ibm.team.filesystem.client.ISharingManager;
import com.ibm.team.filesystem.client.ResourceType;
import com.ibm.team.filesystem.client.internal.TempHelper;
import com.ibm.team.filesystem.client.internal.utils.RepositoryUtils;
import com.ibm.team.filesystem.common.IChangeSummary;
import com.ibm.team.filesystem.common.IFileItemHandle;
import com.ibm.team.filesystem.common.ISymbolicLinkHandle;
import com.ibm.team.filesystem.rcp.core.internal.FileSystemResourcesPlugin;
import com.ibm.team.filesystem.rcp.core.internal.changes.ComponentSyncInfo;
import com.ibm.team.filesystem.rcp.core.internal.changes.util.ComponentSyncModel;
import com.ibm.team.filesystem.rcp.core.internal.changes.util.LocalFolderNode;
import com.ibm.team.foundation.common.util.Adapters;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.rcp.core.utils.StatusUtil;
import com.ibm.team.scm.client.IBaselineConnection;
import com.ibm.team.scm.client.IConnection;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.IChange;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IContextHandle;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IChangeHistorySyncReport;
import com.ibm.team.scm.common.dto.INameItemPair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

public class ComponentSyncUtil {

	/**
	 * Finds the remote activities of the component sync contexts of the given
	 * resources. An activity is associated with a resource if one of its
	 * changes affects the resource's item or has that item among the ancestors
	 * in its path hint.
	 *
	 * @param resources
	 * @param isIncoming
	 *            whether incoming or outgoing activities are collected
	 * @param monitor
	 *            progress monitor
	 * @return array where array[0] = all activities of the contexts of the
	 *         resources, array[1] = activities associated with the resources,
	 *         array[2] = conflicted or unresolved activities and, for outgoing
	 *         only, array[3] = contexts with local changes.
	 */
	public static Collection[] getRemoteActivities(Collection resources, boolean isIncoming, IProgressMonitor monitor) {
		// All four results are hash sets, so an activity reached through several resources or
		// contexts appears once in each, and the index layout described above depends on the order
		// in which these sets are put into the returned array.
		Collection /* <IRemoteActivity> */ allActivities = new HashSet /* <IRemoteActivity> */();
		Collection /* <IRemoteActivity> */ associatedActivities = new HashSet /* <IRemoteActivity> */();
		Collection /* <IRemoteActivity> */ conflictedActivities = new HashSet /* <IRemoteActivity> */();
		Collection /* <IComponentSyncContext> */ contextsWithLocalChanges = new HashSet /* <IComponentSyncContext> */();

		List /* <IVersionableHandle> */ selectedItems = new ArrayList /* <IVersionableHandle> */();
		Set /* <IComponentSyncContext> */ contexts = new HashSet /* <IComponentSyncContext> */();

		for (Iterator iResources = resources.iterator(); iResources.hasNext();) {
			Object next = iResources.next();
			// Each element is first adapted straight to IShareable; failing that, it is adapted to
			// an Eclipse IResource whose own IShareable adapter is used, so both kinds of
			// selection are accepted. Elements that adapt to neither are silently ignored.
			IShareable shareable = (IShareable) Adapters.getAdapter(next, IShareable.class);
			if (shareable == null) {
				IResource resource = (IResource) Adapters.getAdapter(next, IResource.class);
				if (resource != null) {
					shareable = (IShareable) resource.getAdapter(IShareable.class);
				}
			}
			if (shareable != null) {
				IVersionableHandle handle;
				// A FileSystemException while resolving the versionable drops only this element:
				// its item is not added, its context is not collected, and the loop goes on with
				// the next resource.
				try {
					handle = shareable.getVersionable(monitor);
					if (handle != null) {
						selectedItems.add(handle);
						// The item is kept even when no context is found for it, so it can still
						// be matched against activities of contexts found through other resources.
						IComponentSyncContext context = getContext(shareable);
						if (context != null) {
							contexts.add(context);
						}
					}
				} catch (FileSystemException e) {
				}
			}
		}

		// Contexts sit in a set, so two resources in the same component and workspace cause that
		// context's activities to be gathered only once.
		for (Iterator iContexts = contexts.iterator(); iContexts.hasNext();) {
			IComponentSyncContext context = (IComponentSyncContext) iContexts.next();
			Collection /* <IRemoteActivity> */ activities = new HashSet /* <IRemoteActivity> */();

			// In both directions the activities held in baseline groups are merged with the loose
			// activities of the source. Only the outgoing branch records the context in array[3],
			// and only when it has at least one local change.
			if (isIncoming) {
				// add in all incoming activities for a particular model
				activities.addAll(context.getIncomingActivitySource().getActivities());
				List baselines = context.getIncomingActivitySource().getBaselines();
				Collection /* <IRemoteActivity> */ activitiesInBaseline = getActivitiesInBaseline(baselines);
				if (!activitiesInBaseline.isEmpty()) {
					activities.addAll(activitiesInBaseline);
				}
			} else {
				// add outgoing activities as well
				activities.addAll(context.getOutgoingActivitySource().getActivities());
				List baselines = context.getOutgoingActivitySource().getBaselines();
				Collection /* <IRemoteActivity> */ activitiesInBaseline = getActivitiesInBaseline(baselines);
				if (!activitiesInBaseline.isEmpty()) {
					activities.addAll(activitiesInBaseline);
				}

				// add in whether there are local changes

				if (!context.getLocalChangeSource().getLocalChanges().isEmpty()) {
					contextsWithLocalChanges.add(context);
				}
			}

			allActivities.addAll(activities);

			// Add in conflictedActivities
			for (Iterator iActivities = activities.iterator(); iActivities.hasNext();) {
				IRemoteActivity activity = (IRemoteActivity) iActivities.next();
				if (context.hasConflict(activity) || context.isUnresolved(activity)) {
					conflictedActivities.add(activity);
				}
			}
		}

		// Find which activities are associated with the resources
		for (Iterator iActivities = allActivities.iterator(); iActivities.hasNext();) {
			IRemoteActivity activity = (IRemoteActivity) iActivities.next();
			List changes = activity.getChanges();
			boolean found = false;

			for (Iterator iChanges = changes.iterator(); iChanges.hasNext();) {
				IRemoteChangeSummary summary = (IRemoteChangeSummary) iChanges.next();
				IChangeSummary changeSummary = summary.getChangeSummary();
				for (Iterator /* <IVersionableHandle> */ iterator = selectedItems.iterator(); iterator.hasNext();) {
					IVersionableHandle handle = (IVersionableHandle) iterator.next();

					// If active item id is same, bingo
					if (handle.sameItemId(changeSummary.item())) {
						associatedActivities.add(activity);
						found = true;
						break;
					}

					// Return all activities which are associated with the
					// resource via the path hint
					// This checks if the resource is the target item (eg it a
					// parent of another item) for the activity
					List /* INameItemPair */ affectedParents = changeSummary.getAncestorPathHint();
					for (Iterator iterator2 = affectedParents.iterator(); iterator2.hasNext();) {
						INameItemPair itemPair = (INameItemPair) iterator2.next();
						if (itemPair.getItem().sameItemId(handle)) {
							associatedActivities.add(activity);
							found = true;
							break;
						}
					}
				}
				// Once one change of the activity has matched, its remaining changes are skipped,
				// because the activity is already in the set.
				if (found) {
					break;
				}
			}
		}

		// Callers index into this array, so the incoming result has three entries and the outgoing
		// result has four.
		if (isIncoming) {
			return new Collection[] { allActivities, associatedActivities, conflictedActivities };
		} else {
			return new Collection[] { allActivities, associatedActivities, conflictedActivities, contextsWithLocalChanges };
		}
	}

	/**
	 * Flattens the activities of every IBaselineGroup in the list into one set; an empty list
	 * gives an empty set.
	 */
	private static Collection /* <IRemoteActivity> */ getActivitiesInBaseline(List baselines) {
		Collection /* <IRemoteActivity> */ activities = new HashSet /* <IRemoteActivity> */();
		for (Iterator iterator2 = baselines.iterator(); iterator2.hasNext();) {
			IBaselineGroup baseline = (IBaselineGroup) iterator2.next();
			List activitiesInBaseline = baseline.getActivities();
			if (!activitiesInBaseline.isEmpty()) {
				activities.addAll(activitiesInBaseline);
			}
		}
		return activities;
	}

	/**
	 * Returns null when the resource has no IShareable adapter; otherwise delegates to
	 * getContext(IShareable).
	 */
	public static IComponentSyncContext getContext(IResource resource) {
		IShareable shareable = (IShareable) resource.getAdapter(IShareable.class);
		if (shareable == null) {
			return null;
		}
		return getContext(shareable);
	}

	/**
	 * The share's sharing descriptor supplies a component and a connection handle. The first
	 * context in the plugin's model that is local, has the same component item id, and has an
	 * outgoing connection resolving to that handle is returned. A null shareable, a missing share
	 * or no match gives null.
	 */
	public static IComponentSyncContext getContext(IShareable shareable) {
		if (shareable == null) {
			return null;
		}

		IShare share;
		try {
			// A FileSystemException from getShare is not declared by this method; it is handed to
			// TempHelper.throwEx and the result is thrown.
			share = shareable.getShare(TempHelper.MONITOR);
		} catch (FileSystemException e) {
			throw TempHelper.throwEx(e);
		}
		if (share == null) {
			return null;
		}

		ISharingDescriptor sharingDescriptor = share.getSharingDescriptor();
		IComponentHandle component = sharingDescriptor.getComponent();
		IContextHandle workspace = sharingDescriptor.getConnectionHandle();

		IComponentSyncModel model = FileSystemResourcesPlugin.getComponentSyncModel();
		IComponentSyncContext[] contexts = model.getComponentSyncContexts();

		IComponentSyncContext context = null;
		for (int i = 0; i < contexts.length; i++) {
			// Only local contexts are considered here, unlike getContext(IComponentSyncModel,
			// ILocalChange) further down, which can match any context.
			if (contexts[i].isLocal() && contexts[i].getComponent().sameItemId(component)) {
				IConnection connection = contexts[i].getOutgoingConnection();
				// The outgoing connection may be a workspace connection or a baseline connection;
				// for any other kind, resolved stays null.
				IContextHandle resolved = null;
				if (connection instanceof IWorkspaceConnection) {
					resolved = ((IWorkspaceConnection) connection).getResolvedWorkspace();
				}
				if (connection instanceof IBaselineConnection) {
					resolved = ((IBaselineConnection) connection).getResolvedBaseline();
				}
				if (workspace.sameItemId(resolved)) {
					context = contexts[i];
					break;
				}
			}
		}

		return context;
	}

	// --------------------------------------------------- component sync context
	// operations

	public static IComponentSyncContext[] getComponentSyncContexts(IWorkspaceSyncContext context, boolean excludeDisconnected, boolean excludeNoChanges) {
		// With both flags false, the context's own array is returned as is; otherwise a new array
		// holds only the contexts that isExcluded keeps, in their original order.
		IComponentSyncContext[] contexts = context.getComponentSyncContexts();
		if (!excludeDisconnected && !excludeNoChanges) return contexts;

		List result = new ArrayList();
		for (int i = 0; i < contexts.length; i++) {
			if (isExcluded(contexts[i], excludeDisconnected, excludeNoChanges)) {
				continue;
			}
			result.add(contexts[i]);
		}
		return (IComponentSyncContext[]) result.toArray(new IComponentSyncContext[result.size()]);
	}

	/**
	 * The disconnected test comes first, so with both flags set a disconnected context is excluded
	 * without asking about its changes.
	 */
	public static boolean isExcluded(IComponentSyncContext context, boolean excludeDisconnected, boolean excludeNoChanges) {
		if (excludeDisconnected && isDisconnected(context)) {
			// skip disconnected components
			return true;
		}
		if (excludeNoChanges && !context.hasChanges()) {
			// skip no changed components
			return true;
		}
		return false;
	}

	/**
	 * A context counts as disconnected when it has no outgoing team place or no resolved
	 * workspace, or when the model's local synchronization manager reports that this workspace and
	 * component are not shared.
	 */
	public static boolean isDisconnected(IComponentSyncContext context) {
		IComponentSyncModel model = context.getComponentSyncModel();
		IWorkspaceHandle workspace = (context.getOutgoingTeamPlace() != null) ? context.getOutgoingTeamPlace().getResolvedWorkspace() : null;
		if (workspace == null) {
			return true;
		}
		return !model.getLocalSynchronizationManager().isShared(workspace, context.getComponent());
	}

	// -------------------------------------------------- component sync context
	// enablements
	//

	public static boolean enableDeliverHierarchy(Collection selection) {
		// Hierarchy children are computed with the flag true, and the selection is added back, so
		// enableDeliver sees both the chosen contexts and their children.
		Collection /* <IComponentSyncContext> */ allChildren = WorkspaceUpdateUtil.getComponentHierarchyChildren(selection, true, null, null);
		allChildren.addAll(selection);
		return enableDeliver(allChildren);
	}

	public static boolean enableDeliver(Collection selection) {
		// Checks run in a fixed order and the first decisive one wins: twins under the preference,
		// a logged-out remote repository, a context of type 3 or 4, all contexts of type 1, any
		// outgoing conflict item, and last the shape of the selection.
		Set /* <IComponentSyncContext> */ contexts = getContexts(selection);

		// when "Show All Flow Targets" is set to true, deliver from a
		// component sync context with twins is not allowed
		// When "Show All Flow Targets" is set to true, a component sync context
		// is duplicated for each outgoing/incoming avail place pair, defined for
		// the component sync context of particular component and owner
		// when "Show All Flow Targets" is set to false this behavior is
		// disabled
		// and, hence, the deliver action shouldn't depend on "Show All Flow
		// Targets" preference
		if (FileSystemResourcesPlugin.getDefault().getPluginPreferences().getBoolean("show_all_flow_targets")) {
			if (hasComponentContextTwins(contexts)) return false;
		}

		boolean allTypePrivate = true;
		for (Iterator iterator = contexts.iterator(); iterator.hasNext();) {
			IComponentSyncContext context = (IComponentSyncContext) iterator.next();
			// A context whose remote repository is not logged in disables deliver at once, even if
			// a later context would have enabled it.
			if (context.remoteTeamRepository() != null && !RepositoryUtils.isRepositoryLoggedIn(context.remoteTeamRepository())) {
				return false;
			}

			// Types 3 and 4 enable deliver immediately, before the conflict and selection checks
			// below can run.
			if (context.getType() == 3 || context.getType() == 4) {
				// Add not handle in workspace level
				return true;
			} else if (context.getType() != 1) {
				allTypePrivate = false;
			}

		}

		// This branch is also reached for an empty selection: with no contexts the flag stays true
		// and deliver is disabled.
		if (allTypePrivate) {
			return false;
		}

		for (Iterator iterator = contexts.iterator(); iterator.hasNext();) {
			IComponentSyncContext context = (IComponentSyncContext) iterator.next();
			if (!context.getOutgoingActivitySource().getConflictItems().isEmpty()) {
				return false;
			}
		}

		// filter places each element in the first slot that accepts it, so result[1] collects
		// everything that does not turn into outgoing activities. Deliver is enabled only when at
		// least one outgoing activity was found and nothing else was selected. The same test is
		// then repeated with outgoing baseline groups.
		Set[] result = filter(selection, new Class[] { IOutgoingRemoteActivity.class, Object.class });
		if (!result[0].isEmpty() && result[1].isEmpty()) {
			return true;
		}

		result = filter(selection, new Class[] { IOutgoingBaselineGroup.class, Object.class });
		if (!result[0].isEmpty() && result[1].isEmpty()) {
			return true;
		}

		return false;
	}

	public static boolean enableCheckinAndDeliver(Collection selection) {
		// A selected local change is replaced by the unresolved item that holds it, so getContexts
		// reaches the context through the unresolved folder. When no item holds it, null is added,
		// and getContext(Object) yields no context for it.
		List/* <Object> */convertedSelection = new ArrayList/* <Object> */();
		for (Iterator iSelection = selection.iterator(); iSelection.hasNext();) {
			Object object = iSelection.next();
			if (object instanceof ILocalChange){
				convertedSelection.add(findUnresolvedItem((ILocalChange)object));
			} else {
				convertedSelection.add(object);
			}
		}
		
		// logic here to determine which ones of the selected objects
		// are enabled/disabled, based on what types of objects are selected
		Set/* <IComponentSyncContext> */contexts = getContexts(convertedSelection);
		boolean allTypePrivate = true;
		boolean hasDistributedContexts = false;
		// Every context must pass the stream test: a missing incoming team place, or one that is
		// not a stream, disables the action at once. The type and repository flags are judged
		// after the loop.
		for (Iterator iterator = contexts.iterator(); iterator.hasNext();) {
			IComponentSyncContext context = (IComponentSyncContext)iterator.next();

			if (context.getType() != 1) {
				allTypePrivate = false;
			}
			
			ComponentSyncInfo componentSyncInfo = context.getComponentSyncInfo();
			try {
				// The local workspace's repository is compared by equals with the remote
				// connection's repository, and a mismatch marks the selection as spanning
				// repositories. A TeamRepositoryException leaves the flag unchanged.
				if(!componentSyncInfo.getLocal().teamRepository().equals(componentSyncInfo.getRemote().getTeamRepository())){
					hasDistributedContexts = true;
				}
			} catch (TeamRepositoryException e) {
				// ignore, no connection possible
			}

			// the incoming place must be a stream
			if(context.getIncomingTeamPlace() == null || !context.getIncomingTeamPlace().isStream()){
				return false;
			}
		}
		// As with deliver, an empty selection leaves allTypePrivate true and returns false.
		if(allTypePrivate || hasDistributedContexts){
			return false;
		}

		return true;
	}

	/**
	 * True as soon as one context is local, is not disconnected according to isDisconnected, and
	 * has at least one local change; a model with no contexts gives false.
	 */
	public static boolean enableCheckin(IComponentSyncModel model) {
		IComponentSyncContext[] contexts = model.getComponentSyncContexts();
		for (int i = 0; i < contexts.length; i++) {
			if (contexts[i].isLocal() && !isDisconnected(contexts[i])
					&& contexts[i].getLocalChangeSource().size() > 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * This variant works over the whole model. After the twins check, it returns true as soon as
	 * one context has type 5 or 6, or has any incoming activity or baseline group. Disconnected
	 * contexts are skipped when asked.
	 */
	public static boolean enableAccept(IComponentSyncModel model, boolean excludeDisconnected) {
		IComponentSyncContext[] contexts = model.getComponentSyncContexts();

		// when "Show All Flow Targets" is set to true, accept to a
		// component sync context with twins is not allowed
		// When "Show All Flow Targets" is set to true, a component sync context
		// is duplicated for each outgoing/incoming avail place pair, defined for
		// the component sync context of particular component and owner
		// When "Show All Flow Targets" is set to false this behavior is disabled
		// and, hence, the accept action for a component sync context with twins
		// shouldn't depend on "Show All Flow Targets" preference
		if (FileSystemResourcesPlugin.getDefault().getPluginPreferences().getBoolean("show_all_flow_targets")) {
			if (hasComponentContextTwins(Arrays.asList(contexts), excludeDisconnected)) return false;
		}

		for (int i = 0; i < contexts.length; i++) {
			if (excludeDisconnected && isDisconnected(contexts[i])) {
				// skip disconnected components
				continue;
			}

			if (contexts[i].getType() == 5
					|| contexts[i].getType() == 6) {
				return true;
			}

			IIncomingActivitySource source = contexts[i].getIncomingActivitySource();
			if (!source.getActivities().isEmpty() || !source.getBaselines().isEmpty()) {
				// check if there are pending inbound updates
				return true;
			}
		}
		return false;
	}

	/**
	 * This variant also works over the whole model, but unlike accept it does not stop at the
	 * first positive context. result records whether any context has something to deliver. Any
	 * logged-out remote repository, or a conflicted or unresolved outgoing source in any later
	 * context, still returns false.
	 */
	public static boolean enableDeliver(IComponentSyncModel model, boolean excludeDisconnected) {
		IComponentSyncContext[] contexts = model.getComponentSyncContexts();

		// when "Show All Flow Targets" is set to true, deliver from a
		// component sync context with twins is not allowed
		// When "Show All Flow Targets" is set to true, a component sync context
		// is duplicated for each outgoing/incoming avail place pair, defined for
		// the component sync context of particular component and owner
		// when "Show All Flow Targets" is set to false this behavior is
		// disabled
		// and, hence, the deliver action shouldn't depend on "Show All Flow
		// Targets" preference
		if (FileSystemResourcesPlugin.getDefault().getPluginPreferences().getBoolean("show_all_flow_targets")) {
			if (hasComponentContextTwins(Arrays.asList(contexts), excludeDisconnected)) return false;
		}

		boolean result = false;
		for (int i = 0; i < contexts.length; i++) {
			IComponentSyncContext context = contexts[i];
			// The login test runs before the type-1 skip, so a logged-out repository on a type-1
			// context also disables deliver.
			if (context.remoteTeamRepository() != null
					&& !RepositoryUtils.isRepositoryLoggedIn(context.remoteTeamRepository())) {
				return false;
			}

			if (context.getType() == 1) {
				// Private not handle in workspace level
				continue;
			}

			if (excludeDisconnected && isDisconnected(context)) {
				// skip disconnected components
				continue;
			}

			if (context.getType() == 3 || context.getType() == 4) {
				// Add not handle in workspace level
				result = true;
			}

			IOutgoingActivitySource source = context.getOutgoingActivitySource();
			if (!source.getActivities().isEmpty() || !source.getBaselines().isEmpty()) {
				// check if there are pending outbound updates
				result = true;
			}

			// Conflict status is checked for every context that reached this point, including
			// those that set result above, which is why the loop keeps going after a positive.
			if (context.hasConflict(source) || context.isUnresolved(source)) {
				return false;
			}
		}
		return result;
	}

	/**
	 * @param component
	 *            may be the owner
	 * @param local
	 *            is local
	 * @param availible
	 *            are the contexts available to get the update from the owner
	 */
	public static Collection<IComponentSyncContext> getLoadedContexts(IComponentHandle component, boolean local, boolean availible) {
		// Scans every context in the plugin's model for the component, skipping those whose
		// workspace sync context has a stream as its local resolved workspace. With local set,
		// only local contexts pass; with availible set, only those whose workspace shares the
		// component in the local synchronization manager pass.
		List/* <IComponentSyncContext> */ result = new ArrayList/* <IComponentSyncContext> */();
		ComponentSyncModel model = (ComponentSyncModel) FileSystemResourcesPlugin.getComponentSyncModel();
		
		IComponentSyncContext[] contexts = model.getComponentSyncContexts();
		for (int i = 0; i < contexts.length; i++) {
			IComponentSyncContext context = contexts[i];
			if(context.getWorkspaceSyncContext().getLocal().getResolvedWorkspace().isStream()){
				continue;
			}
			IComponent c = context.getComponent();
			if (component.sameItemId(c)) {
				if (local && !context.isLocal()) {
					continue;
				}
				if (availible) {
					boolean isShared = model.getLocalSynchronizationManager().isShared(context.getWorkspaceSyncContext().getLocal().getResolvedWorkspace(), c);
					if (!isShared) {
						continue;
					}
				}
				result.add(context);
			}
		}
		return result;
	}
	public static Collection<IComponentSyncContext> getBestContextsForAccept(IComponentHandle component){
		// Local contexts whose workspace shares the component are preferred. When there are none,
		// the result falls back to all local contexts for the component, which may also be empty.
		Collection /* <IComponentSyncContext> */ result = getLoadedContexts(component, true, true);
		if (result.isEmpty()) {
			result = getLoadedContexts(component, true, false);
		}
		return result;
	}

	public static boolean enableAcceptHierarchy(Collection selection) {
		// Hierarchy children are computed with the flag false here, against true for deliver, and
		// the selection is added back before the check.
		Collection /* <IComponentSyncContext> */ allChildren = WorkspaceUpdateUtil.getComponentHierarchyChildren(selection, false, null, null);
		allChildren.addAll(selection);
		return enableAccept(allChildren);
	}

	public static boolean enableAccept(Collection /* of Objects */ selection) {
		// Accept stops at the first decisive test. Twins under the preference or a logged-out
		// remote repository disable it, while type 5 or 6 or a replaced component enables it.
		// Otherwise the selection must expand to at least one incoming baseline group or incoming
		// activity.
		Set /* <IComponentSyncContext> */ contexts = getContexts(selection);

		// when "Show All Flow Targets" is set to true, deliver to a
		// component sync context with twins is not allowed
		// When "Show All Flow Targets" is set to true, a component sync context
		// is duplicated for each outgoing/incoming avail place pair, defined for
		// the component sync context of particular component and owner
		// when "Show All Flow Targets" is set to false this behavior is
		// disabled
		// and, hence, the accept action shouldn't depend on "Show All Flow
		// Targets" preference
		if (FileSystemResourcesPlugin.getDefault().getPluginPreferences().getBoolean("show_all_flow_targets")) {
			if (hasComponentContextTwins(contexts)) return false;
		}

		for (Iterator iterator = contexts.iterator(); iterator.hasNext();) {
			IComponentSyncContext context = (IComponentSyncContext) iterator.next();
			if (context.remoteTeamRepository() != null
					&& !RepositoryUtils.isRepositoryLoggedIn(context.remoteTeamRepository())) {
				return false;
			}

			if (context.getType() == 5
					|| context.getType() == 6) {
				return true;
			}

			if (isReplaced(context)) {
				return true;
			}

		}

		// No Object slot is passed here, so other selected elements are dropped rather than
		// counted; only whether anything converts matters.
		Set[] result = filter(selection, new Class[] { IIncomingBaselineGroup.class });
		if (!result[0].isEmpty()) {
			return true;
		}

		result = filter(selection, new Class[] { IIncomingRemoteActivity.class });
		if (!result[0].isEmpty()) {
			return true;
		}

		return false;
	}

	// --------------------------------------------------- enablement helpers

	public static boolean allLoggedIn(Collection componentSyncContexts) {
		// This and the two checks below return true for an empty collection, since the loop never
		// meets a failing element.
		for (Iterator iter = componentSyncContexts.iterator(); iter.hasNext();) {
			IComponentSyncContext component = (IComponentSyncContext) iter.next();
			if (!component.getLoggedIn()) {
				return false;
			}
		}
		return true;
	}

	public static boolean allLocal(Collection<IComponentSyncContext> contexts) {
		for (Iterator iterator = contexts.iterator(); iterator.hasNext();) {
			IComponentSyncContext context = (IComponentSyncContext) iterator.next();
			if (!context.isLocal()) return false;
		}
		return true;
	}

	public static boolean allType(Collection<IComponentSyncContext> contexts, int type) {
		for (Iterator iterator = contexts.iterator(); iterator.hasNext();) {
			IComponentSyncContext context = (IComponentSyncContext) iterator.next();
			if (context.getType() != type) return false;
		}
		return true;
	}

	/**
	 * Returns the first outgoing activity of the context whose change set has the same item id, or
	 * null; activities inside baseline groups are not searched.
	 */
	public static IOutgoingRemoteActivity find(IComponentSyncContext context, IChangeSetHandle changeSet) {
		for (Iterator iActivities = context.getOutgoingActivitySource().getActivities().iterator(); iActivities.hasNext();) {
			IRemoteActivity activity = (IRemoteActivity) iActivities.next();
			if (activity.getChangeSetHandle().sameItemId(changeSet)) {
				return (IOutgoingRemoteActivity) activity;
			}
		}
		return null;
	}

	// operations

	public static IShareable findShareable(IRemoteChangeSummary change, IProgressMonitor monitor) throws FileSystemException, TeamRepositoryException {
		// Follows the change through its activity, activity source and model, then looks the item
		// up under that context's resolved outgoing workspace and component.
		IRemoteActivity activity = change.getActivity();
		IComponentSyncContext context = activity.getActivitySource().getModel();
		IComponentHandle component = context.getComponent();
		return findShareable(context.getOutgoingTeamPlace().getResolvedWorkspace(), component, change, monitor);
	}

	private static IShareable findShareable(IWorkspaceHandle ws, IComponentHandle component, IRemoteChangeSummary change, IProgressMonitor monitor) throws FileSystemException {
		IVersionableHandle item = change.getItem();
		return findShareable(ws, component, item, monitor);
	}

	/**
	 * Prefers a shareable that adapts to a workspace resource.
	 */
	public static IShareable findShareable(IContextHandle workspace, IComponentHandle component, IVersionableHandle item, IProgressMonitor monitor) throws FileSystemException {
		// Example: when two sandboxes both hold the item and only the second adapts to IResource,
		// the second is returned; when neither adapts, the first one found is returned.
		List<IShareable> result = findShareables(workspace, component, item, monitor);
		if (result.isEmpty()) return null;
		if (result.size() == 1) return result.get(0);
		for (IShareable shareable : result) {
			if (shareable.getAdapter(IResource.class) != null) return shareable;
		}
		return result.get(0);
	}

	public static List<IShareable> findShareables(IContextHandle workspace, IComponentHandle component, IVersionableHandle item, IProgressMonitor monitor) throws FileSystemException {
		// Each registered sandbox is asked in turn and every non-null answer is kept, so the list
		// follows the iteration order of the sandbox collection.
		ISharingManager sharingManager = FileSystemCore.getSharingManager();
		Collection<ISandbox> sandboxes = sharingManager.getRegisteredSandboxes();
		List<IShareable> result = new ArrayList<IShareable>(2);
		for (ISandbox sandbox : sandboxes) {
			IShareable shareable = sandbox.findShareable(workspace, component, item, monitor);
			if (shareable != null) {
				result.add(shareable);
			}
		}
		return result;
	}

	/**
	 * @param conflict
	 * @param includeEvilTwin
	 * @param monitor
	 * @return the shareable or null if one can not be found w/in 50% of the
	 *         allotted work on the default sandbox
	 */
	public static IShareable findShareable(IConflictItem conflict, boolean includeEvilTwin, IProgressMonitor monitor) {
		// The 100 work units are split evenly: 50 for the direct lookup and 50 for the evil twin
		// search. The search runs only when includeEvilTwin is set and the direct lookup found
		// nothing. A FileSystemException is logged against the conflict and null is returned, and
		// done is called on the monitor passed in.
		SubMonitor progress = SubMonitor.convert(monitor, 100);
		try {
			IComponentSyncContext context = conflict.getOutgoingActivitySource().getModel();
			IShareable shareable = findShareable(context.getOutgoingTeamPlace().getResolvedWorkspace(), context.getComponent(), conflict.getItem(), progress.newChild(50));
			if (shareable != null) return shareable;
			if (!includeEvilTwin) return null;
			return internalFindEvilTwin(conflict, progress.newChild(50));
		} catch (FileSystemException e) {
			StatusUtil.log(conflict, e);
			return null;
		} finally {
			monitor.done();
		}
	}

	/**
	 * @param conflict
	 * @param monitor
	 * @return the evil twin or null if one can not be found in any registered
	 *         sandbox
	 */
	private static IShareable internalFindEvilTwin(IConflictItem conflict, IProgressMonitor monitor) throws FileSystemException {
		// Looks for another item at the conflict's path. In each sandbox, the logical change's
		// ancestor path hint is turned into a path relative to the shares, and the first shareable
		// found there that exists is returned.
		IComponentSyncContext context = conflict.getOutgoingActivitySource().getModel();
		IComponentHandle component = context.getComponent();
		IWorkspaceHandle workspace = context.getOutgoingTeamPlace().getResolvedWorkspace();
		SubMonitor progress = SubMonitor.convert(monitor, 100);

		ISharingManager sharingManager = FileSystemCore.getSharingManager();
		Collection<ISandbox> sandboxes = sharingManager.getRegisteredSandboxes();
		// Each sandbox gets ten units, nine for resolving the path and one for the existence test;
		// with three sandboxes the monitor expects 30.
		progress.setWorkRemaining(sandboxes.size() * 10);
		for (ISandbox sandbox : sandboxes) {
			// getPathRelativeToShares takes a list of path hints and returns a list; only one hint
			// is passed, so element 0 holds the result for this conflict.
			IRelativeLocation fullName = sandbox.getPathRelativeToShares(workspace, component, Collections.singletonList(conflict.getLogicalChange().getAncestorPathHint()), progress
						.newChild(9)).get(0);
			if (fullName != null) {
				IShareable shareable = sandbox.findShareable(fullName, ResourceType.getResourceType(conflict.getItem()));
				if (shareable.exists(progress.newChild(1))) return shareable;
			}
		}
		return null;
	}

	/**
	 * @param conflict
	 * @param monitor
	 * @return the evil twin or null if the item itself is found or no evil
	 *         twin can be found
	 */
	public static IShareable findEvilTwin(IConflictItem conflict, IProgressMonitor monitor) {
		// Uses the same 50/50 split as findShareable(IConflictItem, ...) with the opposite intent:
		// if the conflict's own item is found there is no twin, and null is returned without
		// searching.
		try {
			SubMonitor progress = SubMonitor.convert(monitor, 100);
			IComponentSyncContext context = conflict.getOutgoingActivitySource().getModel();
			IShareable shareable = findShareable(context.getOutgoingTeamPlace().getResolvedWorkspace(), context.getComponent(), conflict.getItem(), progress.newChild(50));
			if (shareable != null) return null;
			return internalFindEvilTwin(conflict, progress.newChild(50));
		} catch (FileSystemException e) {
			StatusUtil.log(conflict, e);
			return null;
		} finally {
			monitor.done();
		}
	}

	/**
	 * @param contextHandle
	 * @param component
	 * @param item
	 * @param monitor
	 * @return the path in the first sandbox found that is in the given
	 *         context/component or null if the given item can not be found in
	 *         any sandbox
	 */
	public static IRelativeLocation findRelativePath(IContextHandle contextHandle, IComponentHandle component, List<INameItemPair> item, IProgressMonitor monitor) throws FileSystemException {
		// One work unit per sandbox; the first non-null relative path is returned, so later
		// sandboxes are not consulted once one answers.
		ISharingManager sm = FileSystemCore.getSharingManager();
		Collection<ISandbox> sandboxes = sm.getRegisteredSandboxes();
		SubMonitor progress = SubMonitor.convert(monitor, sandboxes.size());
		for (ISandbox sandbox : sandboxes) {
			IRelativeLocation relativePath = sandbox.getPathRelativeToShares(contextHandle, component, Collections.singletonList(item), progress.newChild(1)).get(0);
			if (relativePath != null) {
				return relativePath;
			}
		}
		return null;
	}

	public static boolean isRemoteContentAccessible(ILocalChange change) {
		// The content must be a file or symbolic link
		IShareable shareable = change.getShareable();
		if (shareable == null) return false;
		try {
			ResourceType type = shareable.getResourceType(TempHelper.MONITOR);
			if (type == null) return false;
			if (type != ResourceType.FILE && type != ResourceType.SYMBOLIC_LINK) return false;

			// The change target must be a file or a symbolic link item
			IVersionableHandle target = change.getTarget();
			if (!(target instanceof IFileItemHandle) && !(target instanceof ISymbolicLinkHandle)) return false;
		} catch (FileSystemException e) {
			// A FileSystemException is rethrown through TempHelper.throwEx rather than answered
			// with false.
			throw TempHelper.throwEx(e);
		}

		// There must be a valid share
		IShare share;
		try {
			share = shareable.getShare(TempHelper.MONITOR);
		} catch (FileSystemException e) {
			throw TempHelper.throwEx(e);
		}
		if (share == null) return false;
		ISharingDescriptor descriptor = share.getSharingDescriptor();
		if (descriptor == null) return false;
		ITeamRepository repo = RepositoryUtils.getTeamRepositoryById(descriptor.getRepositoryId());
		if (repo == null) return false;
		return true;
	}

	// filters

	public static List filterComponentContextTwins(Collection selection) {
		// Keeps the first component sync context for each pair of resolved outgoing workspace and
		// component, joining both UUID strings into one key; later contexts with the same pair are
		// dropped. Contexts without an outgoing team place are dropped too, while all other
		// elements pass through in order.
		List result = new ArrayList();
		HashSet filter = new HashSet();

		for (Iterator it = selection.iterator(); it.hasNext();) {
			Object elt = it.next();
			if (elt instanceof IComponentSyncContext) {
				IComponentSyncContext context = (IComponentSyncContext) elt;
				IWorkspaceConnection wc = context.getOutgoingTeamPlace();
				if (wc != null) {
					String key = new StringBuilder(wc.getResolvedWorkspace().getItemId().getUuidValue()).append(context.getComponent().getItemId().getUuidValue()).toString();
					if (filter.contains(key)) continue;
					filter.add(key);
					result.add(elt);
				}
				continue;
			}
			result.add(elt);
		}

		return result;
	}

	public static boolean hasComponentContextTwins(Collection /* <IComponentSyncContext> */selection, boolean excludeDisconnected) {
		// The map is keyed by component item id and keeps the latest context seen for it. Example:
		// contexts A and B for component X, sharing the same outgoing connection object but with
		// incoming connections that are not equal, count as twins, and true is returned as soon as
		// B is reached.
		Map<UUID, IComponentSyncContext> syncContexts = new HashMap<UUID, IComponentSyncContext>();
		for (Iterator it = selection.iterator(); it.hasNext();) {
			Object elt = it.next();
			if (!(elt instanceof IComponentSyncContext)) {
				continue;
			}

			IComponentSyncContext incoming = (IComponentSyncContext) elt;
			if (excludeDisconnected && isDisconnected(incoming)) continue;
			IComponentSyncContext existing = syncContexts.get(incoming.getComponent().getItemId());
			boolean match = existing != null;
			// Outgoing connections are compared by identity, incoming connections by equals.
			if (match && incoming.getOutgoingConnection() == existing.getOutgoingConnection()
					&& !incoming.getIncomingConnection().equals(existing.getIncomingConnection())) {
				return true;
			}
			syncContexts.put(incoming.getComponent().getItemId(), incoming);
		}
		return false;
	}

	public static boolean hasComponentContextTwins(Collection /* <IComponentSyncContext> */selection) {
		// Runs the same check with disconnected contexts included.
		return hasComponentContextTwins(selection, false /* excludeDisconnected */);
	}

	/**
	 * For an element that is a workspace sync context containing the context, the context itself
	 * is added; otherwise elements whose component context is the identical object are kept. An
	 * empty selection returns the shared immutable empty set from Collections.
	 */
	public static Set filter(Collection /* <Object> */selection, IComponentSyncContext context) {
		if (selection.isEmpty()) {
			return Collections.EMPTY_SET;
		}
		Set result = new HashSet();
		for (Iterator iter = selection.iterator(); iter.hasNext();) {
			Object element = iter.next();
			if (hasContext(element, context)) {
				result.add(context);
				continue;
			}
			if (getContext(element) == context) {
				result.add(element);
			}
		}
		return result;
	}

	/**
	 * Identity test over the workspace context's component contexts; any element that is not a
	 * workspace sync context gives false.
	 */
	static boolean hasContext(Object element, IComponentSyncContext context) {
		if (element instanceof IWorkspaceSyncContext) {
			IComponentSyncContext[] contexts = ((IWorkspaceSyncContext) element).getComponentSyncContexts();
			for (int i = 0; i < contexts.length; i++) {
				if (contexts[i] == context) {
					return true;
				}
			}
			return false;
		}
		return false;
	}

	/**
	 * Keeps elements whose component context belongs to the given workspace sync context, compared
	 * by identity. IWorkspaceSyncContext is not among the types getContext(Object) handles, so
	 * such elements give null there and are dropped.
	 */
	public static Set filter(Collection /* <Object> */selection, IWorkspaceSyncContext context) {
		if (selection.isEmpty()) {
			return Collections.EMPTY_SET;
		}
		Set result = new HashSet();
		for (Iterator iter = selection.iterator(); iter.hasNext();) {
			Object element = iter.next();
			IComponentSyncContext c = getContext(element);
			if (c != null && c.getWorkspaceSyncContext() == context) {
				result.add(element);
			}
		}
		return result;
	}

	/**
	 * Converts the selection into one set per requested type. Each element is tried against the
	 * types in order and lands in the first slot that can take it, either as itself or expanded,
	 * for example a context into its outgoing activities. Passing Object.class last catches the
	 * rest, which is how callers detect elements that did not convert; with no Object slot, such
	 * elements are dropped.
	 */
	public static Set[] filter(Collection selection, Class[] types) {
		Set result[] = new Set[types.length];

		// initialize
		for (int i = 0; i < result.length; i++) {
			result[i] = new HashSet();
		}

		for (Iterator iSelection = selection.iterator(); iSelection.hasNext();) {
			Object element = iSelection.next();
			for (int i = 0; i < types.length; i++) {
				if (types[i] == IWorkspaceSyncContext.class && element instanceof IWorkspaceSyncContext) {
					result[i].add(element);
					break;
				}
				// When IWorkspaceSyncContext itself is requested, the workspace context is kept as
				// is. Otherwise its component contexts are filtered against this type plus Object,
				// and only if every one converts are the results added to this slot; if not, the
				// next type is tried.
				if (element instanceof IWorkspaceSyncContext) {
					IWorkspaceSyncContext workspaceContext = (IWorkspaceSyncContext) element;
					IComponentSyncContext[] contexts = workspaceContext.getComponentSyncContexts();
					Set[] tmp = filter(Arrays.asList(contexts), new Class[] { types[i], Object.class });
					if (tmp[1].isEmpty()) {
						// convert all of them
						result[i].addAll(tmp[0]);
						break;
					}
				}

				// When component contexts are requested, an activity source contributes its model.
				if (types[i] == IComponentSyncContext.class) {
					if (element instanceof IComponentSyncContext) {
						result[i].add(element);
						break;
					}
					if (element instanceof IActivitySource) {
						result[i].add(((IActivitySource) element).getModel());
						break;
					}
				}

				if (types[i] == IOutgoingActivitySource.class) {
					if (element instanceof IOutgoingActivitySource) {
						result[i].add(element);
						break;
					}
					if (element instanceof IComponentSyncContext) {
						IComponentSyncContext context = (IComponentSyncContext) element;
						result[i].add(context.getOutgoingActivitySource());
						break;
					}
				}

				if (types[i] == IIncomingActivitySource.class) {
					if (element instanceof IIncomingActivitySource) {
						result[i].add(element);
						break;
					}
					if (element instanceof IComponentSyncContext) {
						IComponentSyncContext context = (IComponentSyncContext) element;
						result[i].add(context.getIncomingActivitySource());
						break;
					}
				}

				if (types[i] == IActivitySource.class) {
					if (element instanceof IActivitySource) {
						result[i].add(element);
						break;
					}
					if (element instanceof IComponentSyncContext) {
						IComponentSyncContext context = (IComponentSyncContext) element;
						result[i].addAll(context.getActivitySources());
						break;
					}
				}

				if (types[i] == IOutgoingRemoteActivity.class) {
					if (element instanceof IOutgoingRemoteActivity) {
						result[i].add(element);
						break;
					}

					// The activity source branches go through getActivities(IActivitySource), so
					// activities inside baseline groups are included. The component context branch
					// takes the outgoing source's activities list directly.
					if (element instanceof IOutgoingActivitySource) {
						IActivitySource source = (IActivitySource) element;
						result[i].addAll(getActivities(source));
						break;
					}

					if (element instanceof IComponentSyncContext) {
						IComponentSyncContext context = (IComponentSyncContext) element;
						result[i].addAll(context.getOutgoingActivitySource().getActivities());
						break;
					}
				}

				if (types[i] == IIncomingRemoteActivity.class) {
					if (element instanceof IIncomingRemoteActivity) {
						result[i].add(element);
						break;
					}

					if (element instanceof IIncomingActivitySource) {
						IActivitySource source = (IActivitySource) element;
						result[i].addAll(getActivities(source));
						break;
					}

					if (element instanceof IComponentSyncContext) {
						IComponentSyncContext context = (IComponentSyncContext) element;
						result[i].addAll(context.getIncomingActivitySource().getActivities());
						break;
					}

				}

				// Suspended activities come straight from the suspended source's activity list.
				if (types[i] == ISuspendedRemoteActivity.class) {
					if (element instanceof ISuspendedRemoteActivity) {
						result[i].add(element);
						break;
					}

					if (element instanceof ISuspendedActivitySource) {
						ISuspendedActivitySource source = (ISuspendedActivitySource) element;
						result[i].addAll(source.getActivities());
						break;
					}

					if (element instanceof IComponentSyncContext) {
						IComponentSyncContext context = (IComponentSyncContext) element;
						result[i].addAll(context.getSuspendedActivitySource().getActivities());
						break;
					}
				}

				if (types[i] == IRemoteActivity.class) {
					if (element instanceof IRemoteActivity) {
						result[i].add(element);
						break;
					}

					if (element instanceof IActivitySource) {
						IActivitySource source = (IActivitySource) element;
						result[i].addAll(getActivities(source));
						break;
					}
				}

				// Change summaries are reached from an activity, from one of its folders (only
				// that folder's changes), or from a whole source. For a source, every activity,
				// including those in baseline groups, contributes all its changes.
				if (types[i] == IOutgoingRemoteChangeSummary.class) {
					if (element instanceof IOutgoingRemoteChangeSummary) {
						result[i].add(element);
						break;
					}
					if (element instanceof IOutgoingRemoteActivity) {
						IOutgoingRemoteActivity activity = (IOutgoingRemoteActivity) element;
						result[i].addAll(activity.getChanges());
						break;
					}
					if (element instanceof IOutgoingActivityFolder) {
						IOutgoingActivityFolder folder = (IOutgoingActivityFolder) element;
						result[i].addAll(folder.getActivity().getChanges(folder));
						break;
					}
					if (element instanceof IOutgoingActivitySource) {
						IOutgoingActivitySource source = (IOutgoingActivitySource) element;
						Collection activities = getActivities(source);
						for (Iterator iActivities = activities.iterator(); iActivities.hasNext();) {
							IRemoteActivity activity = (IRemoteActivity) iActivities.next();
							result[i].addAll(activity.getChanges());
						}
						break;
					}
				}

				if (types[i] == IIncomingRemoteChangeSummary.class) {
					if (element instanceof IIncomingRemoteChangeSummary) {
						result[i].add(element);
						break;
					}
					if (element instanceof IIncomingRemoteActivity) {
						IIncomingRemoteActivity activity = (IIncomingRemoteActivity) element;
						result[i].addAll(activity.getChanges());
						break;
					}
					if (element instanceof IIncomingActivityFolder) {
						IIncomingActivityFolder folder = (IIncomingActivityFolder) element;
						result[i].addAll(folder.getActivity().getChanges(folder));
						break;
					}
					if (element instanceof IIncomingActivitySource) {
						IIncomingActivitySource source = (IIncomingActivitySource) element;
						Collection/* <IRemoteActivity> */activities = getActivities(source);
						for (Iterator iActivities = activities.iterator(); iActivities.hasNext();) {
							IRemoteActivity activity = (IRemoteActivity) iActivities.next();
							result[i].addAll(activity.getChanges());
						}
						break;
					}

				}

				if (types[i] == ISuspendedRemoteChangeSummary.class) {
					if (element instanceof ISuspendedRemoteChangeSummary) {
						result[i].add(element);
						break;
					}
					if (element instanceof ISuspendedRemoteActivity) {
						ISuspendedRemoteActivity activity = (ISuspendedRemoteActivity) element;
						result[i].addAll(activity.getChanges());
						break;
					}
					if (element instanceof ISuspendedActivityFolder) {
						ISuspendedActivityFolder folder = (ISuspendedActivityFolder) element;
						result[i].addAll(folder.getActivity().getChanges(folder));
						break;
					}
					if (element instanceof ISuspendedActivitySource) {
						ISuspendedActivitySource source = (ISuspendedActivitySource) element;
						List activities = source.getActivities();
						for (Iterator iActivities = activities.iterator(); iActivities.hasNext();) {
							IRemoteActivity activity = (IRemoteActivity) iActivities.next();
							result[i].addAll(activity.getChanges());
						}
						break;
					}

				}

				if (types[i] == IRemoteChangeSummary.class) {
					if (element instanceof IRemoteChangeSummary) {
						result[i].add(element);
						break;
					}
					if (element instanceof IRemoteActivity) {
						IRemoteActivity activity = (IRemoteActivity) element;
						result[i].addAll(activity.getChanges());
						break;
					}
					if (element instanceof IActivityFolder) {
						IActivityFolder folder = (IActivityFolder) element;
						result[i].addAll(folder.getActivity().getChanges(folder));
						break;
					}
					if (element instanceof IActivitySource) {
						IActivitySource source = (IActivitySource) element;
						Collection/* <IRemoteActivity> */activities = getActivities(source);
						for (Iterator iActivities = activities.iterator(); iActivities.hasNext();) {
							IRemoteActivity activity = (IRemoteActivity) iActivities.next();
							result[i].addAll(activity.getChanges());
						}
						break;
					}
				}

				// Work items are gathered like change summaries: from an activity directly, or
				// from every activity of a source including baseline group activities.
				if (types[i] == IFileSystemWorkItem.class) {
					if (element instanceof IFileSystemWorkItem) {
						result[i].add(element);
						break;
					}
					if (element instanceof IRemoteActivity) {
						IRemoteActivity activity = (IRemoteActivity) element;
						result[i].addAll(activity.getWorkItems());
						break;
					}
					if (element instanceof IActivitySource) {
						IActivitySource source = (IActivitySource) element;
						Collection/* <IRemoteActivity> */activities = getActivities(source);
						for (Iterator iActivities = activities.iterator(); iActivities.hasNext();) {
							IRemoteActivity activity = (IRemoteActivity) iActivities.next();
							result[i].addAll(activity.getWorkItems());
						}
						break;
					}
				}

				if (types[i] == ISourceChangeSet.class) {
					if (element instanceof ISourceChangeSet) {
						result[i].add(element);
						break;
					}
					// Both the source change set and the original source change set of each
					// activity are added, so one activity can contribute two entries.
					if (element instanceof IRemoteActivity) {
						result[i].add(((IRemoteActivity) element).getSourceChangeSet());
						result[i].add(((IRemoteActivity) element).getOriginalSourceChangeSet());
						break;
					}
					if (element instanceof IActivitySource) {
						IActivitySource source = (IActivitySource) element;
						Collection/* <IRemoteActivity> */activities = getActivities(source);
						for (Iterator iActivities = activities.iterator(); iActivities.hasNext();) {
							IRemoteActivity activity = (IRemoteActivity) iActivities.next();
							result[i].add(activity.getSourceChangeSet());
							result[i].add(activity.getOriginalSourceChangeSet());
						}
						break;
					}
				}

				// Local changes come from a local folder (its changes only), from a local change
				// source, from an unresolved item, or from every item of an unresolved folder. An
				// unresolved source contributes all local changes of its model's local change
				// source.
				if (types[i] == ILocalChange.class) {
					if (element instanceof ILocalChange) {
						result[i].add(element);
						break;
					}
					if (element instanceof ILocalFolder) {
						ILocalFolder folder = (ILocalFolder) element;
						result[i].addAll(folder.getLocalChangeSource().getLocalChanges(folder));
						break;
					}
					if (element instanceof ILocalChangeSource) {
						ILocalChangeSource source = (ILocalChangeSource) element;
						result[i].addAll(source.getLocalChanges());
						break;
					}
					if (element instanceof IUnresolvedItem) {
						IUnresolvedItem item = (IUnresolvedItem) element;
						result[i].addAll(item.getLocalChanges());
						break;
					}
					if (element instanceof IUnresolvedFolder) {
						IUnresolvedFolder folder = (IUnresolvedFolder) element;
						for (Iterator iItems = folder.getItems().iterator(); iItems.hasNext();) {
							IUnresolvedItem item = (IUnresolvedItem) iItems.next();
							result[i].addAll(item.getLocalChanges());
						}
						break;
					}
					if (element instanceof IUnresolvedSource) {
						IUnresolvedSource source = (IUnresolvedSource) element;
						result[i].addAll(source.getModel().getLocalChangeSource().getLocalChanges());
						break;
					}
				}

				// Conflict items come from an unresolved source's model's outgoing activity
				// source, or from each item of an unresolved folder.
				if (types[i] == IConflictItem.class) {
					if (element instanceof IConflictItem) {
						result[i].add(element);
						break;
					}
					if (element instanceof IUnresolvedSource) {
						IUnresolvedSource source = (IUnresolvedSource) element;
						result[i].addAll(source.getModel().getOutgoingActivitySource().getConflictItems());
					}
					if (element instanceof IUnresolvedFolder) {
						IUnresolvedFolder folder = (IUnresolvedFolder) element;
						for (Iterator iItems = folder.getItems().iterator(); iItems.hasNext();) {
							IUnresolvedItem item = (IUnresolvedItem) iItems.next();
							result[i].addAll(item.getConflictItems());
						}
					}
				}

				if (types[i] == IIncomingBaselineGroup.class) {
					if (element instanceof IIncomingBaselineGroup) {
						result[i].add(element);
						break;
					}
					if (element instanceof IIncomingActivitySource) {
						IActivitySource source = (IActivitySource) element;
						result[i].addAll(source.getBaselines());
						break;
					}
					if (element instanceof IComponentSyncContext) {
						IComponentSyncContext context = (IComponentSyncContext) element;
						result[i].addAll(context.getIncomingActivitySource().getBaselines());
						break;
					}
				}

				if (types[i] == IOutgoingBaselineGroup.class) {
					if (element instanceof IOutgoingBaselineGroup) {
						result[i].add(element);
						break;
					}
					if (element instanceof IOutgoingActivitySource) {
						IActivitySource source = (IActivitySource) element;
						result[i].addAll(source.getBaselines());
						break;
					}
					if (element instanceof IComponentSyncContext) {
						IComponentSyncContext context = (IComponentSyncContext) element;
						result[i].addAll(context.getOutgoingActivitySource().getBaselines());
						break;
					}
				}

				// When the generic IBaselineGroup type is requested, a component context adds both
				// its incoming and its outgoing baseline groups.
				if (types[i] == IBaselineGroup.class) {
					if (element instanceof IBaselineGroup) {
						result[i].add(element);
						break;
					}
					if (element instanceof IActivitySource) {
						IActivitySource source = (IActivitySource) element;
						result[i].addAll(source.getBaselines());
						break;
					}
					if (element instanceof IComponentSyncContext) {
						IComponentSyncContext context = (IComponentSyncContext) element;
						result[i].addAll(context.getIncomingActivitySource().getBaselines());
						result[i].addAll(context.getOutgoingActivitySource().getBaselines());
						break;
					}
				}

				// Unresolved items are reached from a folder, from every folder of an unresolved
				// source, or from every folder of a context's unresolved source.
				if (types[i] == IUnresolvedItem.class) {
					if (element instanceof IUnresolvedItem) {
						result[i].add(element);
						break;
					}
					if (element instanceof IUnresolvedFolder) {
						IUnresolvedFolder folder = (IUnresolvedFolder) element;
						result[i].addAll(folder.getItems());
						break;
					}
					if (element instanceof IUnresolvedSource) {
						IUnresolvedSource source = (IUnresolvedSource) element;
						for (Iterator iFolders = source.getFolders().iterator(); iFolders.hasNext();) {
							IUnresolvedFolder folder = (IUnresolvedFolder) iFolders.next();
							result[i].addAll(folder.getItems());
						}
						break;
					}
					if (element instanceof IComponentSyncContext) {
						IComponentSyncContext context = (IComponentSyncContext) element;
						for (Iterator iFolders = context.getUnresolvedSource().getFolders().iterator(); iFolders.hasNext();) {
							IUnresolvedFolder folder = (IUnresolvedFolder) iFolders.next();
							result[i].addAll(folder.getItems());
						}
						break;
					}
				}

				// Object.class accepts any element unchanged; placed last, it receives whatever
				// the earlier types did not take.
				if (types[i] == Object.class) {
					result[i].add(element);
					break;
				}

			}
		}
		return result;
	}

	/**
	 * Elements with no repository are skipped, and the set removes duplicates.
	 */
	public static Set<ITeamRepository> getTeamRepositories(Collection selection) {
		Set<ITeamRepository> result = new HashSet<ITeamRepository>();
		for (Iterator iSelection = selection.iterator(); iSelection.hasNext();) {
			Object element = iSelection.next();
			ITeamRepository repo = getTeamRepository(element);
			if (repo != null) {
				result.add(repo);
			}
		}
		return result;
	}

	/**
	 * Item handles answer with their origin when that origin is an ITeamRepository. Local changes
	 * use the local repository of their context in the plugin's model, and anything else goes
	 * through its workspace sync context.
	 */
	public static ITeamRepository getTeamRepository(Object element) {
		if (element instanceof IItemHandle) {
			Object origin = ((IItemHandle) element).getOrigin();
			return origin instanceof ITeamRepository ? (ITeamRepository) origin : null;
		}
		if (element instanceof ILocalChange) {
			IComponentSyncContext context = getContext(FileSystemResourcesPlugin.getComponentSyncModel(), (ILocalChange) element);
			return context != null ? context.localTeamRepository() : null;
		}
		IWorkspaceSyncContext wsc = getWorkspaceContext(element);
		return wsc != null ? wsc.teamRepository() : null;
	}

	/**
	 * Elements without a workspace sync context are skipped, and duplicates collapse in the set.
	 */
	public static Set<IWorkspaceSyncContext> getWorkspaceContexts(Collection selection) {
		Set /* <IWorkspaceSyncContext> */result = new HashSet /* <IWorkspaceSyncContext> */();

		for (Iterator iSelection = selection.iterator(); iSelection.hasNext();) {
			Object element = iSelection.next();
			IWorkspaceSyncContext context = getWorkspaceContext(element);
			if (context != null) {
				result.add(context);
			}
		}

		return result;
	}

	/**
	 * A workspace sync context returns itself; any other element goes through its component sync
	 * context.
	 */
	public static IWorkspaceSyncContext getWorkspaceContext(Object element) {
		if (element instanceof IWorkspaceSyncContext) {
			return (IWorkspaceSyncContext) element;
		}
		IComponentSyncContext context = getContext(element);
		return context != null ? context.getWorkspaceSyncContext() : null;
	}

	/**
	 * A workspace sync context contributes all of its component contexts, any other element at
	 * most one context via getContext(Object), and the set removes duplicates.
	 */
	public static Set<IComponentSyncContext> getContexts(Collection selection) {
		Set /* <IComponentSyncContext> */result = new HashSet /* <IComponentSyncContext> */();

		for (Iterator iSelection = selection.iterator(); iSelection.hasNext();) {
			Object element = iSelection.next();

			if (element instanceof IWorkspaceSyncContext) {
				IComponentSyncContext[] contexts = ((IWorkspaceSyncContext) element).getComponentSyncContexts();
				result.addAll(Arrays.asList(contexts));
				continue;
			}

			IComponentSyncContext context = getContext(element);
			if (context != null) {
				result.add(context);
			}
		}

		return result;
	}

	/**
	 * Walks an element up its parent links, usually element to activity to activity source to
	 * model. The first instanceof test that matches decides, so an object implementing several of
	 * these interfaces is resolved by the earliest one. Null and unknown elements give null.
	 */
	public static IComponentSyncContext getContext(Object element) {
		if (element instanceof IComponentSyncContext) {
			return (IComponentSyncContext) element;
		}

		if (element instanceof IActivitySource) {
			return ((IActivitySource) element).getModel();
		}

		if (element instanceof IUnresolvedSource) {
			return ((IUnresolvedSource) element).getModel();
		}

		if (element instanceof ILocalChangeSource) {
			return ((ILocalChangeSource) element).getModel();
		}

		if (element instanceof IRemoteActivity) {
			return ((IRemoteActivity) element).getActivitySource().getModel();
		}

		if (element instanceof IRemoteChangeSummary) {
			return ((IRemoteChangeSummary) element).getActivity().getActivitySource().getModel();
		}

		if (element instanceof IFileSystemWorkItem) {
			return ((IFileSystemWorkItem) element).getActivity().getActivitySource().getModel();
		}

		if (element instanceof ISourceChangeSet) {
			return ((ISourceChangeSet) element).getRemoteActivity().getActivitySource().getModel();
		}

		if (element instanceof IActivityFolder) {
			return ((IActivityFolder) element).getActivity().getActivitySource().getModel();
		}

		if (element instanceof IConflictItem) {
			return ((IConflictItem) element).getOutgoingActivitySource().getModel();
		}

		if (element instanceof IUnresolvedFolder) {
			return ((IUnresolvedFolder) element).getUnresolvedSource().getModel();
		}

		if (element instanceof IUnresolvedItem) {
			return ((IUnresolvedItem) element).getFolder().getUnresolvedSource().getModel();
		}

		if (element instanceof IBaselineGroup) {
			return ((IBaselineGroup) element).getActivitySource().getModel();
		}

		return null;
	}

	// struct specific

	public static Collection<IUnresolvedItem> getConflictedItems(IUnresolvedFolder folder) {
		// An item counts as conflicted when it has at least one conflict item or at least one
		// patch.
		List result = new ArrayList();
		for (Iterator iterator = folder.getItems().iterator(); iterator.hasNext();) {
			IUnresolvedItem item = (IUnresolvedItem) iterator.next();
			if (!item.getConflictItems().isEmpty() || !item.getPatches().isEmpty()) {
				result.add(item);
			}
		}
		return result;
	}

	/**
	 * A folder is kept when getConflictedItems finds any item in it; isConflicted below is true
	 * when at least one such folder exists.
	 */
	public static Collection<IUnresolvedFolder> getConflictedFolders(IUnresolvedSource source) {
		List result = new ArrayList();
		for (Iterator iterator = source.getFolders().iterator(); iterator.hasNext();) {
			IUnresolvedFolder folder = (IUnresolvedFolder) iterator.next();
			if (!getConflictedItems(folder).isEmpty()) {
				result.add(folder);
			}
		}
		return result;
	}

	public static boolean isConflicted(IUnresolvedSource source) {
		return !getConflictedFolders(source).isEmpty();
	}

	public static boolean hasMergeStates(IChange change) {
		// A null change counts as having no merge states.
		if (change != null && !change.mergeStates().isEmpty()) {
			return true;
		}
		return false;
	}

	/**
	 * Counts the changes in the activity's full change set that carry merge states and concern an
	 * item shown in this folder. Example: the folder shows items A and B, and the change set has
	 * merged changes for A and C; the result is 1. Item ids are kept in a set, so repeated
	 * summaries for one item do not add extra ids.
	 */
	public static int countItemsMerged(IActivityFolder folder) {
		int count = 0;
		IRemoteActivity activity = folder.getActivity();
		Set<UUID> items = new HashSet<UUID>();
		for (Iterator iter = activity.getChanges(folder).iterator(); iter.hasNext();) {
			IRemoteChangeSummary c = (IRemoteChangeSummary) iter.next();
			items.add(c.getItem().getItemId());
		}
		for (Iterator iter = activity.getChangeSet().changes().iterator(); iter.hasNext();) {
			IChange c = (IChange) iter.next();
			if (items.contains(c.item().getItemId()) && hasMergeStates(c)) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Counts the changes with merge states in the activity's change set; when getChangeSet returns
	 * null, the count is 0.
	 */
	public static int countItemsMerged(IRemoteActivity activity) {
		int count = 0;
		IChangeSet changeSet = activity.getChangeSet();
		if (changeSet != null) {
			for (Iterator iChanges = changeSet.changes().iterator(); iChanges.hasNext();) {
				IChange change = (IChange) iChanges.next();
				if (hasMergeStates(change)) {
					count++;
				}
			}
			return count;
		}
		return count;
	}

	/**
	 * Sums the per-activity counts; an activity that appears twice in the collection is counted
	 * twice.
	 */
	public static int countItemsMerged(Collection<IRemoteActivity> activities) {
		int count = 0;
		for (Iterator iActivities = activities.iterator(); iActivities.hasNext();) {
			IRemoteActivity activity = (IRemoteActivity) iActivities.next();
			count += countItemsMerged(activity);
		}
		return count;
	}

	// --------------------------------------------------- comparators, matchers

	public static boolean isCompatibleRepository(Object[] selection, ITeamRepository repository) {
		// Item handles use their origin, and other elements the local repository of their context.
		// Elements with no origin are skipped. Any origin that is not the very same repository
		// object returns false, and an empty selection is compatible.
		for (int i = 0; i < selection.length; i++) {

			Object element = selection[i];
			Object origin = null;
			if (element instanceof IItemHandle) {
				origin = ((IItemHandle) element).getOrigin();
			} else {
				IComponentSyncContext context = getContext(element);
				origin = context != null ? context.localTeamRepository() : null;
			}
			if (origin == null) {
				continue;
			}
			if (origin != repository) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Returns the elements not found under any root. An element is reachable when it, or an
	 * ancestor reached through its activity, activity source and model, is the same object as a
	 * root. Example: a change summary is reachable when its activity's model is a root. Elements
	 * of other types than the four tested are never reachable and are always returned.
	 */
	public static Collection unreachables(Collection roots, Collection elements) {

		Set set = new HashSet();

		for (Iterator iElements = elements.iterator(); iElements.hasNext();) {

			Object element = iElements.next();

			boolean reachable = false;

			for (Iterator iRoots = roots.iterator(); iRoots.hasNext();) {
				Object root = iRoots.next();
				if (element instanceof IRemoteChangeSummary) {
					IRemoteChangeSummary change = (IRemoteChangeSummary) element;
					if (change == root
							|| change.getActivity() == root
							|| change.getActivity().getActivitySource() == root
							|| change.getActivity().getActivitySource().getModel() == root) {
						reachable = true;
						break;
					}
				}
				if (element instanceof IFileSystemWorkItem) {
					IFileSystemWorkItem workItem = (IFileSystemWorkItem) element;
					if (workItem == root
							|| workItem.getActivity() == root
							|| workItem.getActivity().getActivitySource() == root
							|| workItem.getActivity().getActivitySource().getModel() == root) {
						reachable = true;
						break;
					}
				}
				if (element instanceof IRemoteActivity) {
					IRemoteActivity activity = (IRemoteActivity) element;
					if (activity == root || activity.getActivitySource() == root
							|| activity.getActivitySource().getModel() == root) {
						reachable = true;
						break;
					}
				}

				if (element instanceof IActivitySource) {
					IActivitySource source = (IActivitySource) element;
					if (source == root || source.getModel() == root) {
						reachable = true;
						break;
					}
				}

			}

			if (!reachable) {
				set.add(element);
			}

		}
		return set;
	}

	/**
	 * Returns the first folder of the change's activity that contains the change, or null.
	 */
	public static IActivityFolder findFolder(IRemoteChangeSummary change) {
		IRemoteActivity activity = change.getActivity();
		List folders = activity.getFolders();
		for (Iterator iFolders = folders.iterator(); iFolders.hasNext();) {
			IActivityFolder folder = (IActivityFolder) iFolders.next();
			if (folder.contains(change)) {
				return folder;
			}
		}
		return null;
	}

	public static ILocalFolder findLocalFolder(ILocalChange localChange) {
		// The context is looked up in the plugin's model, and its local change folders are cast to
		// LocalFolderNode to test containment.
		IComponentSyncContext context = getContext(FileSystemResourcesPlugin.getComponentSyncModel(), localChange);
		if (context == null) return null;
		ILocalChangeSource source = context.getLocalChangeSource();
		for (Iterator iFolders = source.getFolders().iterator(); iFolders.hasNext();) {
			LocalFolderNode folder = (LocalFolderNode) iFolders.next();
			if (folder.contains(localChange)) {
				return folder;
			}
		}
		return null;
	}

	public static IUnresolvedItem findUnresolvedItem(ILocalChange localChange) {
		// Searches every folder of the context's unresolved source and returns the first item
		// whose local changes include this one, or null.
		IComponentSyncContext context = getContext(FileSystemResourcesPlugin.getComponentSyncModel(), localChange);
		if (context == null) return null;
		for (Iterator iFolders = context.getUnresolvedSource().getFolders().iterator(); iFolders.hasNext();) {
			IUnresolvedFolder folder = (IUnresolvedFolder) iFolders.next();
			for (Iterator iItems = folder.getItems().iterator(); iItems.hasNext();) {
				IUnresolvedItem item = (IUnresolvedItem) iItems.next();
				if (item.getLocalChanges().contains(localChange)) {
					return item;
				}
			}
		}
		return null;
	}
	public static IUnresolvedItem findUnresolvedItem(IConflictItem conflictItem) {
		// Does the same search by conflict item, starting from the model of the conflict's
		// outgoing activity source.
		for (Iterator iFolders = conflictItem.getOutgoingActivitySource().getModel().getUnresolvedSource().getFolders().iterator(); iFolders.hasNext();) {
			IUnresolvedFolder folder = (IUnresolvedFolder) iFolders.next();
			for (Iterator iItems = folder.getItems().iterator(); iItems.hasNext();) {
				IUnresolvedItem item = (IUnresolvedItem) iItems.next();
				if (item.getConflictItems().contains(conflictItem)) {
					return item;
				}
			}
		}
		return null;
	}

	/**
	 * Builds a new list, so callers may modify it; each activity is kept when its own context
	 * reports it active.
	 */
	public static List getActiveActivities(List /* <IRemoteActivity> */activities) {
		List result = new ArrayList();
		for (Iterator iActivities = activities.iterator(); iActivities.hasNext();) {
			IRemoteActivity activity = (IRemoteActivity) iActivities.next();
			if (activity.getActivitySource().getModel().isActive(activity)) {
				result.add(activity);
			}
		}
		return result;
	}

	/**
	 * Keeps the source's baseline groups whose resolved state equals the flag.
	 */
	public static Collection<IBaselineGroup> getBaselineGroups(IActivitySource source, boolean isResolved) {
		List result = new ArrayList();
		for (Iterator iterator = source.getBaselines().iterator(); iterator.hasNext();) {
			IBaselineGroup bg = (IBaselineGroup) iterator.next();
			if (bg.isResolved() == isResolved) {
				result.add(bg);
			}
		}
		return result;
	}

	/**
	 * With no baseline groups, whatever source.getActivities() returns is passed back without
	 * building a new list; otherwise a new list holds the loose activities followed by each
	 * group's activities.
	 */
	public static Collection<IRemoteActivity> getActivities(IActivitySource source) {
		List baselines = source.getBaselines();
		if (baselines.isEmpty()) return source.getActivities();
		List activities = new ArrayList();
		activities.addAll(source.getActivities());
		for (Iterator iterator = baselines.iterator(); iterator.hasNext();) {
			IBaselineGroup bg = (IBaselineGroup) iterator.next();
			activities.addAll(bg.getActivities());
		}
		return activities;
	}

	/**
	 * Applies the auto check-in mode to the local change source of every context in the model.
	 */
	public static void setAutoSave(IComponentSyncModel model, boolean enable) {
		final IComponentSyncContext[] contexts = model.getComponentSyncContexts();
		for (int i = 0; i < contexts.length; i++) {
			contexts[i].getLocalChangeSource().setAutoCheckinMode(enable);
		}
	}

	public static void setAutoComplete(IComponentSyncModel model, boolean enable) {
		final IComponentSyncContext[] contexts = model.getComponentSyncContexts();
		for (int i = 0; i < contexts.length; i++) {
			// Auto-complete is switched on only for type-1 contexts; all others get false even
			// when enable is true.
			contexts[i].getLocalChangeSource().setAutoComplete(enable && contexts[i].getType() == 1);
		}
	}

	public static List getCheckInActivities(IComponentSyncModel model, Collection localChanges) {
		// Applies only when every element is a local change of one component; the context of the
		// first change then supplies its active outgoing activities. Empty input, mixed components
		// or a missing context give the immutable empty list.
		if (!localChanges.isEmpty() && sameComponent(localChanges)) {
			ILocalChange localChange = (ILocalChange) localChanges.iterator().next();
			IComponentSyncContext context = getContext(model, localChange);
			return context != null ? getActiveActivities(context.getOutgoingActivitySource().getActivities()) : Collections.EMPTY_LIST;
		}
		return Collections.EMPTY_LIST;
	}

	public static List getMoveToActivities(IComponentSyncContext context, Collection changes) {
		// The active list is newly built, so removing the activities that already own the given
		// changes does not alter the source. The cast requires every change to be an outgoing
		// change summary.
		List activeActivities = getActiveActivities(context.getOutgoingActivitySource().getActivities());
		for (Iterator iChanges = changes.iterator(); iChanges.hasNext();) {
			IOutgoingRemoteChangeSummary summary = (IOutgoingRemoteChangeSummary) iChanges.next();
			activeActivities.remove(summary.getActivity());
		}
		return activeActivities;
	}

	public static IComponentSyncContext getContext(IComponentSyncModel model, ILocalChange localChange) {

		// Unlike getContext(IShareable), any context can match, local or not. The first one with
		// the change's component whose outgoing workspace or baseline connection resolves to the
		// change's connection is returned.
		IComponentSyncContext[] contexts = model.getComponentSyncContexts();

		for (int i = 0; i < contexts.length; i++) {
			if (localChange.getComponent().sameItemId(contexts[i].getComponent())) {
				IContextHandle resolved = null;
				IConnection connection = contexts[i].getOutgoingConnection();
				if (connection instanceof IWorkspaceConnection) {
					resolved = ((IWorkspaceConnection) connection).getResolvedWorkspace();
				}
				if (connection instanceof IBaselineConnection) {
					resolved = ((IBaselineConnection) connection).getResolvedBaseline();
				}
				if (localChange.getConnection().sameItemId(resolved)) {
					return contexts[i];
				}
			}

		}

		return null;
	}

	/**
	 * Each change's component is compared with the previous one, so all must match the first. An
	 * empty collection gives true, and any element that is not a local change gives false.
	 */
	public static boolean sameComponent(Collection localChanges) {
		IComponentHandle current = null;
		for (Iterator iLocalChanges = localChanges.iterator(); iLocalChanges.hasNext();) {
			Object element = iLocalChanges.next();
			if (!(element instanceof ILocalChange)) {
				return false;
			}
			ILocalChange localChange = (ILocalChange) element;
			IComponentHandle previous = current;
			current = localChange.getComponent();
			if (previous == null) {
				// initial condition
				continue;
			}
			if (!previous.sameItemId(current)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Every element must be a local change of the given component; an empty collection gives true.
	 */
	public static boolean sameComponent(Collection localChanges, IComponentHandle component) {
		for (Iterator iLocalChanges = localChanges.iterator(); iLocalChanges.hasNext();) {
			Object element = iLocalChanges.next();
			if (!(element instanceof ILocalChange)) {
				return false;
			}
			ILocalChange localChange = (ILocalChange) element;
			IComponentHandle previous = component;
			IComponentHandle current = localChange.getComponent();
			if (!previous.sameItemId(current)) {
				return false;
			}
		}
		return true;
	}

	public static Collection getComponentHandles(Collection changeSets) {
		// Keyed by component item id, so change sets of one component yield a single handle, the
		// last one put.
		Map components = new HashMap();
		for (Iterator iChangeSets = changeSets.iterator(); iChangeSets.hasNext();) {
			IChangeSet changeSet = (IChangeSet) iChangeSets.next();
			IComponentHandle handle = changeSet.getComponent();
			components.put(handle.getItemId(), handle);
		}
		return components.values();
	}

	public static List<IChangeSetHandle> getChangeSetHandles(Collection activities) {
		// Activities give their change set handle and source change sets give theirs; other
		// elements are skipped.
		List result = new ArrayList(activities.size());
		for (Iterator iter = activities.iterator(); iter.hasNext();) {
			Object next = iter.next();
			if (next instanceof IRemoteActivity) {
				IRemoteActivity elt = (IRemoteActivity) next;
				result.add(elt.getChangeSetHandle());
			} else if (next instanceof ISourceChangeSet) {
				ISourceChangeSet elt = (ISourceChangeSet) next;
				result.add(elt.getChangeSet());
			}
		}
		return result;
	}

	public static Map<ITeamRepository, List<IChangeSetHandle>> getChangeSetHandles2(Collection activities) {
		// Groups change set handles by the repository that getTeamRepository2 finds; activities
		// whose repository cannot be found are left out.
		Map/* <ITeamRepository,List<IChangeSetHandle>> */map = new HashMap/* <ITeamRepository,List<IChangeSetHandle>> */();
		for (Iterator iter = activities.iterator(); iter.hasNext();) {
			IRemoteActivity elt = (IRemoteActivity) iter.next();
			ITeamRepository repo = getTeamRepository2(elt);
			if (repo != null) {
				List list = (List) map.get(repo);
				if (list == null) {
					list = new ArrayList();
					map.put(repo, list);
				}
				list.add(elt.getChangeSetHandle());
			}
		}
		return map;
	}

	public static List<IAuditableHandle> getWorkItemHandles(Collection workItems) {
		// The cast requires every element to be an IFileSystemWorkItem.
		List result = new ArrayList(workItems.size());
		for (Iterator iter = workItems.iterator(); iter.hasNext();) {
			IFileSystemWorkItem elt = (IFileSystemWorkItem) iter.next();
			result.add(elt.getWorkItemHandle());
		}
		return result;
	}

	public static List<IRemoteActivity> getOutgoingActivitiesFor(List changeSets, IWorkspaceConnection source) {
		return getOutgoingActivitiesFor(FileSystemResourcesPlugin.getComponentSyncModel(), changeSets, source);
	}
	public static List<IRemoteActivity> getOutgoingActivitiesFor(IComponentSyncModel model, List changeSets, IWorkspaceConnection source) {
		// Returns the immutable empty list when the model has no sync context for the connection.
		// Otherwise each component context's outgoing activities, including those in outgoing
		// baseline groups, are compared by item id with the wanted change sets. An activity is
		// added once for each matching entry in changeSets.
		IWorkspaceSyncContext workspaceContext = model.getWorkspaceSyncContext(source);
		if (workspaceContext == null) return Collections.EMPTY_LIST;
		List/* <IRemoteActivity> */activities = new ArrayList /* <IRemoteActivity> */();
		IComponentSyncContext[] contexts = workspaceContext.getComponentSyncContexts();
		for (int i = 0; i < contexts.length; i++) {
			IComponentSyncContext context = contexts[i];
			List/* <IRemoteActivity> */outgoingActivities = new ArrayList/* <IRemoteActivity> */();
			outgoingActivities.addAll(context.getOutgoingActivitySource().getActivities());
			for (Iterator iterator2 = context.getOutgoingActivitySource().getBaselines().iterator(); iterator2.hasNext();) {
				IBaselineGroup bg = (IBaselineGroup) iterator2.next();
				outgoingActivities.addAll(bg.getActivities());
			}
			for (Iterator iActivities = outgoingActivities.iterator(); iActivities.hasNext();) {
				IRemoteActivity activity = (IRemoteActivity) iActivities.next();
				IChangeSetHandle handle = activity.getChangeSetHandle();
				for (Iterator iChangeSets = changeSets.iterator(); iChangeSets.hasNext();) {
					IChangeSetHandle changeSet = (IChangeSetHandle) iChangeSets.next();
					if (changeSet.sameItemId(handle)) {
						activities.add(activity);
					}
				}
			}
		}
		return activities;
	}

	public static List<IRemoteActivity> getOutgoingActivitiesWithinOneWorkspace(IComponentSyncModel model, List changeSets) {
		// Searches the workspace sync contexts in order and returns the first one whose matched
		// activities number exactly as many as the given change sets. Example: for three change
		// sets, a workspace holding two of them is passed over and one holding all three is
		// returned. If none matches, an empty list is returned.
		IWorkspaceSyncContext[] wsContexts = model.getWorkspaceSyncContexts();
		for (IWorkspaceSyncContext workspaceContext : wsContexts) {
			List/* <IRemoteActivity> */activities = new ArrayList /* <IRemoteActivity> */();
			IComponentSyncContext[] contexts = workspaceContext.getComponentSyncContexts();
			for (int i = 0; i < contexts.length; i++) {
				IComponentSyncContext context = contexts[i];
				List/* <IRemoteActivity> */outgoingActivities = new ArrayList/* <IRemoteActivity> */();
				outgoingActivities.addAll(context.getOutgoingActivitySource().getActivities());
				for (Iterator iterator2 = context.getOutgoingActivitySource().getBaselines().iterator(); iterator2.hasNext();) {
					IBaselineGroup bg = (IBaselineGroup) iterator2.next();
					outgoingActivities.addAll(bg.getActivities());
				}
				for (Iterator iActivities = outgoingActivities.iterator(); iActivities.hasNext();) {
					IRemoteActivity activity = (IRemoteActivity) iActivities.next();
					IChangeSetHandle handle = activity.getChangeSetHandle();
					for (Iterator iChangeSets = changeSets.iterator(); iChangeSets.hasNext();) {
						IChangeSetHandle changeSet = (IChangeSetHandle) iChangeSets.next();
						if (changeSet.sameItemId(handle)) {
							activities.add(activity);
						}
					}
				}
			}
			if (activities.size() == changeSets.size()) {
				return activities;
			}
		}
		return Collections.emptyList();
	}

	/**
	 * Searches every context's outgoing, incoming and suspended activities and its outgoing and
	 * incoming baseline groups. An activity matches by its own change set or by its source or
	 * original source change set, and the break keeps it to one add per listed activity.
	 */
	public static List<IRemoteActivity> getAllRelatedActivitiesFor(IComponentSyncModel model, List<IChangeSetHandle> changeSets) {
		List<IRemoteActivity> activities = new ArrayList<IRemoteActivity>();
		IComponentSyncContext[] contexts = model.getComponentSyncContexts();
		for (int i = 0; i < contexts.length; i++) {
			IComponentSyncContext context = contexts[i];
			List<IRemoteActivity> outgoingActivities = new ArrayList<IRemoteActivity>();
			outgoingActivities.addAll(context.getOutgoingActivitySource().getActivities());
			outgoingActivities.addAll(context.getIncomingActivitySource().getActivities());
			outgoingActivities.addAll(context.getSuspendedActivitySource().getActivities());
			for (IBaselineGroup bg : (List<IBaselineGroup>) context.getOutgoingActivitySource().getBaselines()) {
				outgoingActivities.addAll(bg.getActivities());
			}
			for (IBaselineGroup bg : (List<IBaselineGroup>) context.getIncomingActivitySource().getBaselines()) {
				outgoingActivities.addAll(bg.getActivities());
			}
			for (IRemoteActivity activity : outgoingActivities) {
				IChangeSetHandle handle = activity.getChangeSetHandle();
				ISourceChangeSet sourceChangeSet = activity.getSourceChangeSet();
				ISourceChangeSet originalSourceChangeSet = activity.getOriginalSourceChangeSet();
				for (IChangeSetHandle changeSet : changeSets) {
					if (changeSet.sameItemId(handle)) {
						activities.add(activity);
						break;
					}
					if (sourceChangeSet != null && changeSet.sameItemId(sourceChangeSet.getChangeSet())) {
						activities.add(activity);
						break;
					}
					if (originalSourceChangeSet != null && changeSet.sameItemId(originalSourceChangeSet.getChangeSet())) {
						activities.add(activity);
						break;
					}
				}
			}
		}
		return activities;
	}

	public static boolean isLocalChangesOverride(IComponentSyncContext context, Collection<? extends IRemoteActivity> activities) {
		ILocalChangeSource localSource = context.getLocalChangeSource();
		// A missing or empty local change source returns false early. Any local change to a folder
		// that is not of type 2 returns true before the remote activities are examined.
		if (localSource == null || localSource.size() == 0) return false;
		List<ILocalChange> localChanges = localSource.getLocalChanges();
		for (ILocalChange localChange : localChanges) {
			if (localChange.getTarget() instanceof IFolderHandle && !localChange.isType(2)) {
				return true;
			}
		}
		for (IRemoteActivity activity : activities) {
			for (Iterator iChanges = activity.getChanges().iterator(); iChanges.hasNext();) {
				IRemoteChangeSummary change = (IRemoteChangeSummary) iChanges.next();
				IChangeSummary changeSummary = change.getChangeSummary();
				// Each remote change is then checked: a folder change that is not of change type
				// 1, or one that match pairs with a local change, returns true.
				if (changeSummary.item() instanceof IFolderHandle && !changeSummary.isChangeType(1)) {
					return true;
				}
				if (match(change, localChanges)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns the first baseline group of the activity's own source that lists the activity, or
	 * null for a loose activity.
	 */
	public static IBaselineGroup getBaselineGroup(IRemoteActivity activity) {
		for (Iterator iterator = activity.getActivitySource().getBaselines().iterator(); iterator.hasNext();) {
			IBaselineGroup bg = (IBaselineGroup) iterator.next();
			if (bg.getActivities().contains(activity)) {
				return bg;
			}
		}
		return null;
	}

	public static boolean contains(IUnresolvedItem item, Object element) {
		// Tests membership in the item's local changes, conflict items or patches, using each
		// list's contains.
		if (item.getLocalChanges().contains(element) || item.getConflictItems().contains(element) || item.getPatches().contains(element)) return true;
		return false;
	}

	/**
	 * A remote change matches a local change when both concern the same item id. For local changes
	 * not of type 4, it also matches when the local resulting path, as a string, equals the remote
	 * after-path.
	 */
	public static boolean match(IRemoteChangeSummary change, Collection/* <ILocalChange> */localChanges) {
		for (Iterator iLocalChanges = localChanges.iterator(); iLocalChanges.hasNext();) {
			ILocalChange localChange = (ILocalChange) iLocalChanges.next();
			IChangeSummary changeSummary = change.getChangeSummary();
			if (changeSummary.item().sameItemId(localChange.getTarget())) return true;
			if (!localChange.isType(4) && localChange.getResultingPath().toString().equals(change.getAfterPath())) return true;
		}
		return false;
	}

	/**
	 * Joins the segments, each with a leading slash. Example: {"a","b","c"} gives "/a/b/c", or
	 * "/a/b" with ignoreLast. An empty array gives an empty string either way, since a length of
	 * -1 skips the loop.
	 */
	public static String toString(String[] path, boolean ignoreLast) {
		StringBuffer buffer = new StringBuffer();
		int length = path.length;
		if (ignoreLast) {
			length--;
		}
		for (int i = 0; i < length; i++) {
			buffer.append('/').append(path[i]);
		}
		return buffer.toString();
	}

	public static boolean isReplaced(IComponentSyncContext context) {
		// Only type-2 contexts can be replaced. The component must appear, by item id, among the
		// sync report's replaced components, and a null report means not replaced.
		if (context.getType() != 2) return false;
		IChangeHistorySyncReport report = context.getChangeHistorySyncReport();
		if (report != null) {
			IComponent component = context.getComponent();
			for (Iterator iterator = report.getReplacedComponents().iterator(); iterator.hasNext();) {
				IComponentHandle replaced = (IComponentHandle) iterator.next();
				if (component.sameItemId(replaced)) {
					return true;
				}
			}
		}
		return false;
	}

	public static ITeamRepository getTeamRepository2(Object element) {
		// Incoming-side elements (source, activity, folder, baseline group, change summary, work
		// item) answer with the incoming connection's repository; everything else uses the
		// context's local repository. Elements without a context, or a TeamRepositoryException,
		// give null.
		try {
			IComponentSyncContext context = getContext(element);
			if (context == null) return null;
			if (element instanceof IIncomingActivitySource) return context.getIncomingConnection().getTeamRepository();
			if (element instanceof IIncomingRemoteActivity) return context.getIncomingConnection().getTeamRepository();
			if (element instanceof IIncomingActivityFolder) return context.getIncomingConnection().getTeamRepository();
			if (element instanceof IIncomingBaselineGroup) return context.getIncomingConnection().getTeamRepository();
			if (element instanceof IIncomingRemoteChangeSummary) return context.getIncomingConnection().getTeamRepository();
			if (element instanceof IIncomingWorkItem) return context.getIncomingConnection().getTeamRepository();
			return context.localTeamRepository();
		} catch (TeamRepositoryException e) {
			return null;
		}
	}

	public static List<IActivityFolder> getAccessibleFolders(IRemoteActivity activity) {
		// Works on a copy of the folder list; a folder is removed as soon as any of its changes
		// has change type 32.
		List<IActivityFolder> folders = new ArrayList<IActivityFolder>(activity.getFolders());
		for (Iterator<IActivityFolder> iterator = folders.iterator(); iterator.hasNext();) {
			IActivityFolder folder = iterator.next();
			List<IRemoteChangeSummary> changes = activity.getChanges(folder);
			for (IRemoteChangeSummary change : changes) {
				IChangeSummary changeSummary = change.getChangeSummary();
				if (changeSummary.isChangeType(32)) {
					iterator.remove();
					break;
				}
			}
		}
		return folders;
	}

	public static IContextHandle getDefaultChangeSummaryContext(ITeamRepository repo, List<IComponentHandle> components) {
		// Only contexts for the given components on the given repository count. Local contexts are
		// tested on their outgoing place and remote ones on their incoming place. The first stream
		// found is returned at once; failing that, the first non-stream workspace seen is
		// returned, otherwise null.
		Set<UUID> interestingComponents = new HashSet<UUID>(components.size());
		for (IComponentHandle component : components) {
			interestingComponents.add(component.getItemId());
		}
		IContextHandle workspace = null;
		IComponentSyncModel model = FileSystemResourcesPlugin.getComponentSyncModel();
		IComponentSyncContext[] contexts = model.getComponentSyncContexts();
		for (int i = 0; i < contexts.length; i++) {
			IComponentSyncContext csc = contexts[i];
			IComponent component = csc.getComponent();
			if (component == null || !interestingComponents.contains(component.getItemId())) {
				continue;
			}
			IWorkspaceConnection wcSource = contexts[i].getOutgoingTeamPlace();
			if (wcSource != null && contexts[i].isLocal() && repo.getId().equals(wcSource.teamRepository().getId())) {
				if (wcSource.isStream()) {
					return (IContextHandle) wcSource.getResolvedWorkspace().getItemHandle();
				} else if (workspace == null) {
					workspace = (IContextHandle) wcSource.getResolvedWorkspace().getItemHandle();
				}
			}
			IWorkspaceConnection wcTarget = contexts[i].getIncomingTeamPlace();
			if (wcTarget != null && contexts[i].isRemote() && repo.getId().equals(wcTarget.teamRepository().getId())) {
				if (wcTarget.isStream()) {
					return (IContextHandle) wcTarget.getResolvedWorkspace().getItemHandle();
				} else if (workspace == null) {
					workspace = (IContextHandle) wcTarget.getResolvedWorkspace().getItemHandle();
				}
			}
		}
		return workspace;
	}

}
