/*
 * Static helpers for the SCM UI that wrap workspaces, snapshots and baselines as UI wrapper
 * objects, fetch the repository items behind handles, and query component sync contexts for
 * outgoing, local or conflicting changes. The fetching helpers resolve handles through the
 * repository's item manager and skip null results before wrapping. The change checks all read the
 * contexts that FileSystemResourcesPlugin's component sync model keeps for a workspace connection
 * and component. Other helpers build name validators and confirmation dialogs, and turn wildcard
 * text into regular expressions or query patterns.
 */
package com.ibm.team.internal.filesystem.ui.util;

import com.ibm.team.filesystem.client.internal.namespace.ItemNamespace;
import com.ibm.team.filesystem.rcp.core.internal.FileSystemResourcesPlugin;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.ComponentSyncUtil;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IComponentSyncContext;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IRemoteActivity;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IWorkspaceSyncContext;
import com.ibm.team.filesystem.ui.changes.actions.DialogUtil;
import com.ibm.team.filesystem.ui.wrapper.AbstractPlaceWrapper;
import com.ibm.team.filesystem.ui.wrapper.AbstractWrapper;
import com.ibm.team.filesystem.ui.wrapper.BaselineWrapper;
import com.ibm.team.filesystem.ui.wrapper.ContributorPlaceComponentWrapper;
import com.ibm.team.filesystem.ui.wrapper.SnapshotComponentWrapper;
import com.ibm.team.filesystem.ui.wrapper.SnapshotWrapper;
import com.ibm.team.filesystem.ui.wrapper.WorkspaceComponentWrapper;
import com.ibm.team.foundation.common.util.Adapters;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IFetchResult;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.validation.IItemValidator;
import com.ibm.team.scm.client.IConfiguration;
import com.ibm.team.scm.client.IConnection;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.client.IWorkspaceManager;
import com.ibm.team.scm.client.SCMPlatform;
import com.ibm.team.scm.common.IBaseline;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IBaselineSet;
import com.ibm.team.scm.common.IBaselineSetHandle;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IBaselineSetSearchCriteria;
import com.ibm.team.scm.common.internal.util.NewCollection;
import com.ibm.team.scm.common.internal.util.QueryUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Shell;

public class WorkspaceUtil {
	
	/**
	 * Public limit of 32 * 1024 = 32768 for workspace descriptions.
	 */
	public static final int WORKSPACE_DESCRIPTION_LIMIT = 32 * 1024;
	
	/**
	 * Holds only static members, so it is never instantiated.
	 */
	private WorkspaceUtil() {}
	
	/**
	 * Nulls are removed before the empty check, so a collection holding only nulls also yields the
	 * shared immutable empty list. Otherwise each remaining workspace is wrapped in iteration
	 * order.
	 */
	public static List<AbstractPlaceWrapper> itemsToWrappers(ITeamRepository repo, Collection<IWorkspace> workspaces) {
		workspaces = removeNulls(workspaces);
		if (workspaces.isEmpty()) {
			return Collections.emptyList();
		}
		List<AbstractPlaceWrapper> result = new ArrayList<AbstractPlaceWrapper>(workspaces.size());
		for (IWorkspace workspace : workspaces) {
			result.add(AbstractPlaceWrapper.newWrapper(workspace));
		}
		return result;
	}

	/**
	 * Returns the same collection object when it holds no null, so callers must not assume a copy.
	 * Otherwise it builds a new list, for example [a, null, b] becomes [a, b].
	 */
	private static <T> Collection<T> removeNulls(Collection<T> items) {
		if (! items.contains(null)) {
			return items;
		}
		List<T> result = new ArrayList<T>(items.size());
		for (T item : items) {
			if (item != null) {
				result.add(item);
			}
		}
		return result;
	}

	public static AbstractPlaceWrapper toWrapper(IWorkspaceConnection connection) {
		return AbstractPlaceWrapper.newWrapper(connection.getResolvedWorkspace());
	}
	
	/**
	 * An owner that is a contributor or a process area is returned as is. Any other owner,
	 * including null, falls back to the logged-in contributor's handle, and Assert.isNotNull
	 * throws if nobody is logged in.
	 */
	public static IAuditableHandle getComponentOwner(IWorkspaceConnection wc) {
		if (wc.getOwner() instanceof IContributorHandle || wc.getOwner() instanceof IProcessAreaHandle) {
			return wc.getOwner();
		}
		IContributor contrib = wc.teamRepository().loggedInContributor();
		Assert.isNotNull(contrib);
		return (IContributorHandle) contrib.getItemHandle();
	}

	/**
	 * A connection counts as deleted once the repository's workspace manager no longer lists it
	 * among its known connections.
	 */
	public static boolean isDeleted(IWorkspaceConnection connection) {
		IWorkspaceManager mgr = SCMPlatform.getWorkspaceManager(connection.teamRepository());
		return ! mgr.knownWorkspaceConnections().contains(connection);
	}

	/**
	 * Place wrappers and baseline wrappers may use the monitor to obtain their connection, while a
	 * component wrapper returns the connection it already holds. Any other wrapper type gives
	 * null.
	 */
	public static IConnection getConnection(AbstractWrapper wrapper, IProgressMonitor monitor) throws TeamRepositoryException {
		if (wrapper instanceof AbstractPlaceWrapper) {
			return ((AbstractPlaceWrapper)wrapper).getWorkspaceConnection(monitor);
		} else if (wrapper instanceof BaselineWrapper) {
			return ((BaselineWrapper)wrapper).getBaselineConnection(monitor);
		} else if (wrapper instanceof WorkspaceComponentWrapper) {
			return ((WorkspaceComponentWrapper)wrapper).getWorkspaceConnection();
		}
		return null;
	}

	/**
	 * Only baseline and workspace component wrappers carry a namespace; all other wrappers give
	 * null.
	 */
	public static ItemNamespace getNamespace(AbstractWrapper wrapper) {
		if (wrapper instanceof BaselineWrapper) {
			return ((BaselineWrapper)wrapper).getNamespace();
		} else if (wrapper instanceof WorkspaceComponentWrapper) {
			return ((WorkspaceComponentWrapper)wrapper).getNamespace();
		}
		return null;
	}

	/**
	 * Same dispatch as getNamespace, so callers must handle null for other wrapper types.
	 */
	public static IComponent getComponent(AbstractWrapper wrapper) {
		if (wrapper instanceof BaselineWrapper) {
			return ((BaselineWrapper)wrapper).getComponent();
		} else if (wrapper instanceof WorkspaceComponentWrapper) {
			return ((WorkspaceComponentWrapper)wrapper).getComponent();
		}
		return null;
	}

	/**
	 * Every component handle of the workspace is fetched in one call, and null entries in the
	 * fetched list are skipped, so the result can be shorter than the handle list.
	 */
	public static List<WorkspaceComponentWrapper> getComponentWrappers(IWorkspaceConnection connection, IProgressMonitor monitor) throws TeamRepositoryException {
		@SuppressWarnings("unchecked")
		List<IComponentHandle> handles = connection.getComponents();
		@SuppressWarnings("unchecked")
		Collection<IComponent> components = connection.teamRepository().itemManager().fetchCompleteItems(handles, 0, monitor);
		List<WorkspaceComponentWrapper> result = NewCollection.arrayList(components.size());
		for (IComponent component : components) {
			if (component != null) {
				result.add(WorkspaceComponentWrapper.newWrapper(connection, component));
			}
		}
		return result;
	}
	
	/**
	 * Progress is split 50/50 between searching snapshots owned by the connection's workspace
	 * (capped at max) and fetching them. Null fetch results are dropped before wrapping.
	 */
	public static List<SnapshotWrapper> getBaselineSetWrappers(IWorkspaceConnection connection, int max, IProgressMonitor monitor) throws TeamRepositoryException {
		SubMonitor progress = SubMonitor.convert(monitor, Messages.WorkspaceUtil_1, 100);
		IWorkspaceManager workspaceManager = SCMPlatform.getWorkspaceManager(connection.teamRepository());
		List<IBaselineSetHandle> handles = workspaceManager.findBaselineSets(IBaselineSetSearchCriteria.FACTORY.newInstance().setOwnerWorkspaceOptional(connection.getResolvedWorkspace()), max, progress.newChild(50));
		List<IBaselineSet> items = connection.teamRepository().itemManager().fetchCompleteItems(handles, 1, progress.newChild(50));
		List<SnapshotWrapper> result = new ArrayList<SnapshotWrapper>(items.size());
		for (IBaselineSet bset : items) {
			if (bset != null) {
				result.add(new SnapshotWrapper(connection, bset));
			}
		}
		return result;
	}

	/**
	 * Baselines are fetched permission-aware, then their components are fetched in the same order.
	 * Position i in the component list therefore matches baseline i, and the final loop relies on
	 * that alignment.
	 */
	public static List<SnapshotComponentWrapper> getBaselineSetComponentWrappers(IWorkspaceConnection connection, IBaselineSet bset, IProgressMonitor monitor) throws TeamRepositoryException {
		List<IBaselineHandle> baselineHandles = bset.getBaselines();
		IFetchResult fetchResult = connection.teamRepository().itemManager().fetchCompleteItemsPermissionAware(baselineHandles, 0, monitor);
		@SuppressWarnings("unchecked")
		List<IBaseline> baselines = fetchResult.getRetrievedItems();
		List<IComponentHandle> componentHandles = new ArrayList<IComponentHandle>();
		for (IBaseline baseline : baselines) {
			componentHandles.add(baseline.getComponent());
		}
		@SuppressWarnings("unchecked")
		List<IComponent> components = connection.teamRepository().itemManager().fetchCompleteItems(componentHandles, 0, monitor);
		List<SnapshotComponentWrapper> result = new ArrayList<SnapshotComponentWrapper>(baselines.size());
		int count = 0;
		for (Iterator i = baselines.iterator(); i.hasNext();) {
			IBaseline baseline = (IBaseline) i.next();
			// A pair is wrapped only when both the baseline and its component came back. For
			// baselines [b0, b1] and components [c0, null], only b0/c0 is wrapped.
			if (baseline != null && components.get(count) != null) {
				result.add(new SnapshotComponentWrapper(connection, components.get(count), baseline, bset));
			}
			// The index advances even for skipped pairs, which keeps baselines and components
			// aligned.
			count++;
		}
		return result;
	}

	/**
	 * Each element must be an AbstractWrapper, or the cast throws ClassCastException. The result
	 * keeps the input's order and size.
	 */
	public static List getItems(List wrappers) {
		List result = new ArrayList(wrappers.size());
		for (Iterator i = wrappers.iterator(); i.hasNext();) {
			AbstractWrapper wrapper = (AbstractWrapper) i.next();
			result.add(wrapper.getItem());
		}
		return result;
	}

	/**
	 * A sync context yields a new wrapper only when it is local, built from its outgoing team
	 * place and component. Other sync contexts and other objects give null.
	 */
	public static WorkspaceComponentWrapper getComponentWrapper(Object element) {
		if (element instanceof WorkspaceComponentWrapper) {
			return (WorkspaceComponentWrapper)element;
		} else if (element instanceof IComponentSyncContext) {
			IComponentSyncContext context = (IComponentSyncContext)element;
			if (context.isLocal()) {
				return WorkspaceComponentWrapper.newWrapper(context.getOutgoingTeamPlace(), context.getComponent());
			}
		}
		return null;
	}

	/**
	 * The incoming workspace is returned only for a local context whose user is logged in and
	 * whose incoming team place exists; every other case gives null.
	 */
	public static IWorkspaceHandle getAdditionWorkspaceScopes(Object element) {
		if (element instanceof IComponentSyncContext) {
			IComponentSyncContext context = (IComponentSyncContext)element;
			IWorkspaceConnection incomingTeamPlace = context.getIncomingTeamPlace();
			if (context.getLoggedIn() && context.isLocal() && incomingTeamPlace != null) {
				return incomingTeamPlace.getResolvedWorkspace();
			}
		}
		return null;
	}
	
	/**
	 * Prompts the user warning them about performing component level operations in a stream.
	 * @param shell the parent shell for the dialog
	 * @return true if the user choose to perform the operation, false otherwise
	 */
	public static boolean confirmComponentOperationOnStream(final Shell shell) {
		String title = Messages.WorkspaceUtil_2;
		String message = Messages.WorkspaceUtil_3;
		return DialogUtil.openConfirm(shell, title, message, 4, false);
	}
	
	/**
	 * True when the connection lists at least one active change set for the wrapper's component.
	 */
	public static boolean hasActiveChanges(ContributorPlaceComponentWrapper wrapper) {
		return ! wrapper.getWorkspaceConnection().activeChangeSets(wrapper.getComponent()).isEmpty();
	}

	/**
	 * Checks each sync context for this connection and component and stops at the first one with
	 * local changes. No contexts means false.
	 */
	public static boolean hasPendingChanges(WorkspaceComponentWrapper wrapper) {
		IComponentSyncContext[] contexts = FileSystemResourcesPlugin.getComponentSyncModel().getComponentSyncContexts(wrapper.getWorkspaceConnection(), wrapper.getComponent());
		for (IComponentSyncContext context : contexts) {
			if (hasPendingChanges(context)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Local changes here are any entries in the context's local change source.
	 */
	private static boolean hasPendingChanges(IComponentSyncContext context) {
		if (context.getLocalChangeSource().size() > 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * With excludeActive set, change sets that are still active in the outgoing workspace do not
	 * count as undelivered.
	 */
	public static boolean hasUndeliveredChanges(WorkspaceComponentWrapper wrapper, boolean excludeActive) {
		IComponentSyncContext[] contexts = FileSystemResourcesPlugin.getComponentSyncModel().getComponentSyncContexts(wrapper.getWorkspaceConnection(), wrapper.getComponent());
		for (IComponentSyncContext context : contexts) {
			if (hasUndeliveredChanges(context, excludeActive)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Any outgoing activity counts unless active ones are excluded. In that case the active change
	 * sets go into a TreeSet ordered by ItemIdComparator, so membership is decided by the
	 * comparator rather than by object equality. The method returns true at the first outgoing
	 * change set not in that set, and activities without a change set are ignored. For example,
	 * outgoing {cs1, cs2} with active {cs1} gives true, while outgoing {cs1} alone gives false.
	 */
	private static boolean hasUndeliveredChanges(IComponentSyncContext context, boolean excludeActive) {
		if (context.getOutgoingActivitySource().size() > 0) {
			if (!excludeActive) {
				return true;
			}
			Collection<IRemoteActivity> outgoing = ComponentSyncUtil.getActivities(context.getOutgoingActivitySource());
			TreeSet active = new TreeSet(ItemIdComparator.INSTANCE);
			active.addAll(context.getOutgoingTeamPlace().activeChangeSets(context.getComponent()));
			for (IRemoteActivity change : outgoing) {
				IChangeSet cs = change.getChangeSet();
				if (cs != null) {
					if (!active.contains(cs))
						return true;
				}
			}
		}
		return false;
	}

	/**
	 * True as soon as one context has changes; an empty array gives false.
	 */
	public static boolean hasChanges(IComponentSyncContext contexts[]) {
		for (IComponentSyncContext context : contexts) {
			if (hasChanges(context)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * A stream as the outgoing team place never reports changes. Otherwise any outgoing activity,
	 * active or not, or any local change makes this true.
	 */
	public static boolean hasChanges(IComponentSyncContext context) {
		if (context.getOutgoingTeamPlace().isStream()) {
			return false;
		}
		if (!hasUndeliveredChanges(context, false) && !hasPendingChanges(context)) {
			return false;
		}
		return true;
	}

	/**
	 * Linear search over the known connections that returns the first whose resolved workspace has
	 * the same item id as the handle, or null when none matches.
	 */
	public static IWorkspaceConnection getKnownConnection(ITeamRepository repo, IWorkspaceHandle workspace) {
		IWorkspaceManager wmgr = SCMPlatform.getWorkspaceManager(repo);
		List known = wmgr.knownWorkspaceConnections();
		for (Iterator i = known.iterator(); i.hasNext();) {
			IWorkspaceConnection connection = (IWorkspaceConnection) i.next();
			if (connection.getResolvedWorkspace().sameItemId(workspace)) {
				return connection;
			}
		}
		return null;
	}

	/**
	 * Adaptability to AbstractPlaceWrapper is tested first, so an element that is both adaptable
	 * and a workspace sync context takes the wrapper path. Null or any other type throws
	 * IllegalArgumentException.
	 */
	public static IWorkspace getWorkspace(Object element) {
		if (element != null && Adapters.hasAdapter(element, AbstractPlaceWrapper.class)) {
			AbstractPlaceWrapper wrapper = (AbstractPlaceWrapper) Adapters.getAdapter(element, AbstractPlaceWrapper.class);
			return wrapper.getWorkspace();
		} else if (element instanceof IWorkspaceSyncContext) {
			IWorkspaceSyncContext context = (IWorkspaceSyncContext)element;
			return context.getLocal().getResolvedWorkspace();
		}
		throw new IllegalArgumentException();
	}

	/**
	 * Follows the same dispatch and failure rule as getWorkspace, but returns the repository
	 * instead.
	 */
	public static ITeamRepository getRepository(Object element) {
		if (element != null && Adapters.hasAdapter(element, AbstractPlaceWrapper.class)) {
			AbstractPlaceWrapper wrapper = (AbstractPlaceWrapper) Adapters.getAdapter(element, AbstractPlaceWrapper.class);
			return wrapper.getRepository();
		} else if (element instanceof IWorkspaceSyncContext) {
			IWorkspaceSyncContext context = (IWorkspaceSyncContext)element;
			return context.teamRepository();
		}
		throw new IllegalArgumentException();
	}

	/**
	 * Each object is expanded into component sync contexts: itself, all of a workspace context's
	 * components, or the model's contexts for a component wrapper; other types add nothing. Both
	 * flags accumulate over every context. The message is then chosen by their combination, for
	 * example conflicts alone pick WorkspaceUtil_5. With neither flag set, no dialog opens and the
	 * result is true.
	 */
	public static boolean confirmUnresolvedAndConflictsForReplace(Shell shell, List<? extends Object> contexts) {
		boolean hasConflicts = false;
		boolean hasUncheckedInChanges = false;
		
		for (Object object : contexts) {
			// A fresh list per object keeps contexts from earlier objects from being checked
			// again.
			List<IComponentSyncContext> syncCtx = new ArrayList<IComponentSyncContext>();
			if (object instanceof IComponentSyncContext) {
				syncCtx.add((IComponentSyncContext)object);
			} else if (object instanceof IWorkspaceSyncContext) {
				IWorkspaceSyncContext context = (IWorkspaceSyncContext)object;
				syncCtx.addAll(Arrays.asList(context.getComponentSyncContexts()));
			} else if (object instanceof WorkspaceComponentWrapper) {
				WorkspaceComponentWrapper wrapper = (WorkspaceComponentWrapper)object;
				syncCtx.addAll(Arrays.asList(FileSystemResourcesPlugin.getComponentSyncModel().getComponentSyncContexts(wrapper.getWorkspaceConnection(), wrapper.getComponent())));
			}
			for (IComponentSyncContext context : syncCtx) {
				if (context.getOutgoingActivitySource().getConflictItems().size() > 0) {
					hasConflicts = true;
				}
				if (context.getLocalChangeSource().size() > 0) {
					hasUncheckedInChanges = true;
				}
			}
		}
		
		String message = null;
		if (hasConflicts && hasUncheckedInChanges) {
			message = Messages.WorkspaceUtil_4;
		} else if (hasConflicts) {
			message = Messages.WorkspaceUtil_5;
		} else if (hasUncheckedInChanges) {
			message = Messages.WorkspaceUtil_6;
		}
		if (message != null) {
			return DialogUtil.openConfirm(shell, Messages.WorkspaceUtil_7, message, 4, false);
		}
		return true;
	}

	/**
	 * Contributors and process areas give their names. Null or any other type gives the fallback
	 * message, since instanceof is false for null.
	 */
	public static String getOwnerName(IAuditable owner) {
		if (owner instanceof IContributor) {
			IContributor contributor = (IContributor) owner;
			return contributor.getName();
		} else if (owner instanceof IProcessArea) {
			IProcessArea teamArea = (IProcessArea) owner;
			return teamArea.getName();
		} else {
			return Messages.WorkspaceUtil_8;
		}
	}

	/**
	 * Under the JFace IInputValidator contract, null means valid and a non-null string means
	 * invalid. Empty text returns an empty string, so it is rejected without showing an error
	 * message. Other text is validated as a component name attribute, and the status message is
	 * returned on failure.
	 */
	public static IInputValidator getComponentNameValidator() {
		return new IInputValidator() {
			@Override
			public String isValid(String newText) {
				if (newText.equals("")) { //$NON-NLS-1$
					return ""; //$NON-NLS-1$
				}
				IStatus status = IItemValidator.INSTANCE.validateAttribute(IComponent.ITEM_TYPE, IComponent.NAME_PROPERTY, newText);
				return status.isOK() ? null : status.getMessage();
			}
		};
	}

	/**
	 * Same scheme as the component validator, but checking the workspace name attribute.
	 */
	public static IInputValidator getWorkspaceStreamNameValidator() {
		return new IInputValidator() {
			@Override
			public String isValid(String newText) {
				if (newText.equals("")) { //$NON-NLS-1$
					return ""; //$NON-NLS-1$
				}
				IStatus status = IItemValidator.INSTANCE.validateAttribute(IWorkspace.ITEM_TYPE, IWorkspace.NAME_PROPERTY, newText);
				return status.isOK() ? null : status.getMessage();
			}
		};
	}
	
	/**
	 * NLS.bind inserts workspaceName into the placeholder of the message template.
	 */
	public static String getDefaultComponentName(String workspaceName) {
		return NLS.bind(Messages.WorkspaceUtil_defaultComponentName, workspaceName);
	}

	/**
	 * A component wrapper gives its component's configuration in its workspace connection without
	 * using the monitor. A baseline wrapper first obtains its baseline connection through the
	 * monitor. Other wrappers give null.
	 */
	public static IConfiguration configuration(AbstractWrapper wrapper, IProgressMonitor monitor) throws TeamRepositoryException {
		if (wrapper instanceof WorkspaceComponentWrapper) {
			WorkspaceComponentWrapper workspace = (WorkspaceComponentWrapper) wrapper;
			return workspace.getWorkspaceConnection().configuration(workspace.getComponent());
		} else if (wrapper instanceof BaselineWrapper) {
			BaselineWrapper baseline = (BaselineWrapper) wrapper;
			return baseline.getBaselineConnection(monitor).configuration();
		}
		return null;
	}
	
	/**
	 * Turns wildcard text into a regular expression. Here '?' becomes '.', '*' becomes '.*', and
	 * only ( ) [ ] . \ are escaped, while every other character is copied unchanged. Empty text
	 * gives an empty string whatever the flags, because the loop never runs. For example, "a?b"
	 * with both flags gives ".*a.b.*".
	 */
	public static String convertToRegex(String text, boolean matchAnyAtBeginning, boolean matchAnyAtEnd) {
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			// The leading '.*' is emitted before the first character's translation, and skipped
			// when that character is '*', which already becomes '.*'.
			if (matchAnyAtBeginning && i == 0 && ch != '*') {
				buffer.append(".*"); //$NON-NLS-1$
			}
			switch (ch) {
			case '?':
				buffer.append("."); //$NON-NLS-1$
				break;
			case '*':
				buffer.append(".*"); //$NON-NLS-1$
				break;
			case '(':
				buffer.append("\\("); //$NON-NLS-1$
				break;
			case ')':
				buffer.append("\\)"); //$NON-NLS-1$
				break;
			case '[':
				buffer.append("\\["); //$NON-NLS-1$
				break;
			case ']':
				buffer.append("\\]"); //$NON-NLS-1$
				break;
			case '.':
				buffer.append("\\."); //$NON-NLS-1$
				break;
			case '\\':
				buffer.append("\\\\"); //$NON-NLS-1$
				break;
			default:
				buffer.append(ch);
				break;
			}
			// The trailing '.*' follows the last character's translation, and is skipped when that
			// character is '*'. For example, "x*" with matchAnyAtEnd gives "x.*", not "x.*.*".
			if (matchAnyAtEnd && i == text.length() - 1 && ch != '*') {
				buffer.append(".*"); //$NON-NLS-1$
			}
		}
		return buffer.toString();
	}

	/**
	 * Query syntax is left entirely to QueryUtils; the flags are passed through unchanged.
	 */
	public static String convertToQueryPattern(String text, boolean matchAnyAtBeginning, boolean matchAnyAtEnd) {
		return QueryUtils.convertToQueryPattern(text, matchAnyAtBeginning, matchAnyAtEnd);
	}
}
