/*
 * Static helpers behind the history views: they turn a shared local resource into a file wrapper
 * and a history input, open the file system and history views, build labels for states and change
 * sets, pick adapted objects out of tree selections, and compare a shareable with its state before
 * the workspace's active change sets. Repository work runs on a progress monitor inside an
 * operation or a queued user operation. Dialogs, views and editors are posted back to the display
 * thread. The class keeps no state of its own, so the methods can be called in any order.
 */
package com.ibm.team.internal.filesystem.ui.views.history;

import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.ISharingDescriptor;
import com.ibm.team.filesystem.client.internal.FileSystemStatusUtil;
import com.ibm.team.filesystem.client.internal.TempHelper;
import com.ibm.team.filesystem.client.internal.namespace.IItemContext;
import com.ibm.team.filesystem.client.internal.namespace.ItemLocator;
import com.ibm.team.filesystem.client.internal.namespace.ItemNamespace;
import com.ibm.team.filesystem.client.internal.namespace.WorkspaceNamespace;
import com.ibm.team.filesystem.client.internal.queries.IQuery;
import com.ibm.team.filesystem.client.internal.queries.QueryCache;
import com.ibm.team.filesystem.client.internal.queries.QueryPool;
import com.ibm.team.filesystem.client.internal.utils.RepositoryUtils;
import com.ibm.team.filesystem.client.operations.IFileSystemOperation;
import com.ibm.team.filesystem.client.util.ConnectionUtil;
import com.ibm.team.filesystem.common.changemodel.FileState;
import com.ibm.team.filesystem.common.internal.util.ChangeSetUtil;
import com.ibm.team.filesystem.ide.ui.internal.compare.DelegatingSaveableCompareEditorInput;
import com.ibm.team.filesystem.rcp.core.internal.CoreShareablesUtil;
import com.ibm.team.filesystem.rcp.core.internal.compare.OpenShareableInExternalCompareOperation;
import com.ibm.team.filesystem.rcp.ui.internal.compare.FileStateComputer;
import com.ibm.team.filesystem.ui.UiPlugin;
import com.ibm.team.filesystem.ui.changes.actions.OpenInCompareAction;
import com.ibm.team.filesystem.ui.changes.actions.OpenInExternalCompareAction;
import com.ibm.team.filesystem.ui.inputs.RepositoryFilesViewInput;
import com.ibm.team.filesystem.ui.wrapper.FileItemWrapper;
import com.ibm.team.filesystem.ui.wrapper.WorkspaceComponentWrapper;
import com.ibm.team.foundation.common.util.Adapters;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.internal.filesystem.ui.util.WarnOpenInExternalCompare;
import com.ibm.team.internal.filesystem.ui.views.history.inputs.AbstractHistoryViewInput;
import com.ibm.team.internal.filesystem.ui.views.history.inputs.AbstractVersionableHistoryViewInput;
import com.ibm.team.internal.filesystem.ui.views.history.inputs.BaselinesInWorkspaceHistoryViewInput;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.rcp.common.IRemoteFunction;
import com.ibm.team.repository.rcp.ui.internal.utils.SWTUtil;
import com.ibm.team.repository.rcp.ui.operations.IStatusCollector;
import com.ibm.team.repository.rcp.ui.operations.OperationManager;
import com.ibm.team.repository.rcp.ui.operations.RepositoryOperation;
import com.ibm.team.repository.rcp.ui.parts.Parts;
import com.ibm.team.repository.rcp.ui.utils.UIContext;
import com.ibm.team.scm.client.IConnection;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.client.internal.RepoFetcher;
import com.ibm.team.scm.common.IChange;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.changenodes.IChangeNode.NodeType;
import com.ibm.team.scm.common.internal.util.ItemId;
import com.ibm.team.scm.common.internal.util.StateId;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IFilter;
import org.eclipse.jface.viewers.ITreeSelection;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.team.ui.TeamUI;
import org.eclipse.team.ui.history.IHistoryPage;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;

public class HistoryViewUtil {

	/**
	 * Splits the monitor evenly between fetching the remote handle and the share. Returns null
	 * when the resource has no remote version or its repository can't be resolved. Otherwise the
	 * wrapper pairs the remote state with the local OS path and the namespace named by the
	 * descriptor's connection and component.
	 */
	public static FileItemWrapper getFileItemWrapper(IShareable shareable, IProgressMonitor monitor)
			throws TeamRepositoryException {
		SubMonitor progress = SubMonitor.convert(monitor, 100);
		// A null handle means the resource has no remote counterpart, so there is nothing to wrap.
		IVersionableHandle versionable = shareable.getRemote(progress.newChild(50));
		if (versionable == null)
			return null;
		final ISharingDescriptor descr = shareable.getShare(progress.newChild(50)).getSharingDescriptor();
		ITeamRepository repository;
		// A failed repository lookup yields null rather than an exception, unlike failures from
		// getRemote or getShare, which propagate to the caller.
		try {
			repository = RepositoryUtils.getTeamRepository(descr);
		} catch (TeamRepositoryException e1) {
			return null;
		}

		// The state id is built from the remote handle, so the wrapper points at the repository
		// version, not at local edits.
		StateId state = new StateId(versionable);
		return new FileItemWrapper(state, shareable.getFullPath().toOSString(), CoreShareablesUtil.getNamespace(repository, descr.getConnectionHandle(), descr.getComponent()));
	}

	/**
	 * Null in gives null out, and so does a resource that getFileItemWrapper can't wrap. Checked
	 * repository failures go through TempHelper.throwEx and its result is thrown, so this method
	 * declares no checked exception.
	 */
	public static AbstractVersionableHistoryViewInput getInputFor(IShareable shareable) {
		if (shareable == null)
			return null;

		try {
			// TempHelper.MONITOR stands in for a monitor because this method takes none from its
			// caller.
			FileItemWrapper fiw = getFileItemWrapper(shareable,TempHelper.MONITOR);
			if (fiw == null)
				return null;
			return AbstractVersionableHistoryViewInput.newVersionableHistoryViewInput(fiw);
		} catch (TeamRepositoryException e) {
			throw TempHelper.throwEx(e);
		}
	}

	/**
	 * Opens the same view as the overload below, with a RepositoryFilesViewInput built from the
	 * context's namespace.
	 */
	public static void showFileSystem(IWorkbenchPage page, IItemContext context) {
		Parts.openView(page, new RepositoryFilesViewInput(context.getNamespace()),
				"com.ibm.team.filesystem.history.FileSystemView");
	}

	/**
	 * Differs from the overload above only in taking the namespace from a workspace component
	 * wrapper.
	 */
	public static void showFileSystem(IWorkbenchPage page, WorkspaceComponentWrapper component) {
		Parts.openView(page, new RepositoryFilesViewInput(component.getNamespace()),
				"com.ibm.team.filesystem.history.FileSystemView");
	}

	/**
	 * The view is opened only through loggedInDo for the timeline's repository, so it is shown in
	 * that repository's logged-in context.
	 */
	public static void showHistory(final UIContext ctx, final AbstractHistoryViewInput timeline) {
		final Runnable openHistoryViewRunnable = new Runnable() {
			
			@Override
			public void run() {
				// Skips everything once the workbench has stopped, because the history view can't
				// be reached then.
				if(PlatformUI.isWorkbenchRunning()) {
					IHistoryPage page = TeamUI.getHistoryView().showHistoryFor(timeline);
					// The selection filter is applied only when the input supplies one and the
					// shown page adapts to HistoryView; otherwise the history opens with no
					// selection set.
					IFilter selection = timeline.getSelectionTester();
					if (selection != null) {
						HistoryView theView = Adapters.getAdapter(page, HistoryView.class);
						if (theView != null) {
							theView.setSelection(selection);
						}
					}
				}
			}
		};
		com.ibm.team.internal.filesystem.ui.util.RepositoryUtils.loggedInDo(ctx, timeline.getRepository(),
				openHistoryViewRunnable);
	}

	/**
	 * Returns the change set's comment as is; the repository and monitor arguments play no part in
	 * the result.
	 */
	public static String computeComment(ITeamRepository repo, IChangeSet toDescribe,
			IProgressMonitor progress)
			throws TeamRepositoryException {

		return toDescribe.getComment();
	}

	/**
	 * Describes a state by the comment of the change set that first produced it. The pick is the
	 * change set with the earliest last-change date among those holding the state as an after
	 * state. For example, with dates at t=30, t=10 and t=20, the walk keeps t=30, then t=10, and
	 * keeps t=10 against t=20. When no change set is found, the initial-state label is returned
	 * instead.
	 */
	public static String computeDescription(ITeamRepository repo, StateId state,
			IProgressMonitor monitor)
			throws TeamRepositoryException {
		SubMonitor mon = SubMonitor.convert(monitor, 1);

		// query for the change sets containing the state, then pick the oldest
		IQuery originChangeSets = QueryPool.getChangeSetsContainingAfterState(
				repo, state);
		// The query goes through QueryCache, so repeated descriptions of the same state can reuse
		// a result.
		List changeSets = QueryCache.execute(originChangeSets, mon.newChild(1));

		// default for initial state
		IChangeSet oldest = null;

		// walk
		for (Iterator iter = changeSets.iterator(); iter.hasNext();) {
			IChangeSet next = (IChangeSet) iter.next();
			Date oldestDate = oldest == null ? null : oldest
					.getLastChangeDate();
			Date nextDate = next.getLastChangeDate();

			// An undated current pick is always replaced by the next one. An undated candidate
			// never replaces a dated pick, so dated change sets win over undated ones.
			if (oldest == null || oldestDate == null
					|| (nextDate != null && oldestDate
							.compareTo(nextDate) > 0)) {
				oldest = next;
			}
		}

		// An empty query result leaves oldest null, meaning the state came from no change set.
		if (oldest == null) {
			return Messages.HistoryViewUtil_initialStateLabel;
		}

		return computeComment(repo, oldest, mon.newChild(1));
	}

	/**
	 * Returns the one distinct match, or null when the selection yields none or several. Because
	 * findSelected collects into a set, equal adapters found on different paths count once.
	 */
	public static Object getSelected(Class type, ITreeSelection sel) {
		Collection coll = findSelected(type, sel);
		if (coll.size() != 1) {
			return null;
		}
		return coll.iterator().next();
	}

	/**
	 * Walks each path from leaf to root and adapts every segment to the type. A single path can
	 * add several objects, for example both a file node and its parent component node. The HashSet
	 * drops duplicates and gives the result no particular order.
	 */
	public static Collection findSelected(Class type, ITreeSelection sel) {
		HashSet found = new HashSet();
		TreePath[] paths = sel.getPaths();
		for (int i = 0; i < paths.length; i++) {
			TreePath next = paths[i];
			for (int seg = next.getSegmentCount() - 1; seg >= 0; seg--) {
				Object element = next.getSegment(seg);
				Object selected = Adapters.getAdapter(element, type);
				if (selected != null) {
					found.add(selected);
				}
			}
		}
		return found;
	}

	/**
	 * Compares the shareable adapted from the given object with its state before the active change sets of its
	 * workspace, using either the external compare tool or the compare editor.
	 */
	public static void compareWithChangeSetPredecessor(final UIContext context, final IAdaptable adaptable) {
		// Captured on the calling thread for the asyncExec calls below, so this method must be
		// called from the UI thread.
		final Display d = Display.getCurrent();
		OperationManager.runOperation(Messages.HistoryViewUtil_locatingStreamJobName,
				new RepositoryOperation() {
					@Override
					public void repositoryRun(IProgressMonitor monitor, IStatusCollector problems) throws TeamRepositoryException {
						final SubMonitor progress = SubMonitor.convert(monitor,
								Messages.HistoryViewUtil_locatingWorkspaceJobName, 100);
						// An object that doesn't adapt gives a null shareable, which is handled
						// the same way as a shareable with no remote version.
						IShareable shareable = adaptable.getAdapter(IShareable.class);
						try {
							final IVersionableHandle versionable = shareable != null ? 
								shareable.getRemote(progress.newChild(5)) : null;
							if (versionable == null) {
								// The user is asked on the UI thread whether to browse the file
								// system instead; the view opens on the shareable's namespace only
								// if they confirm.
								d.asyncExec(new Runnable() {
										@Override
										public void run() {
											// the shareable has no remote version
											IWorkbenchPage page = context.getPage();
											boolean confirmed = MessageDialog.openConfirm(context.getShell(),
													Messages.HistoryViewUtil_compareFailedDialogTitle,
													Messages.HistoryViewUtil_compareFailedDialogMessage);
											if (confirmed) {
												HistoryViewUtil.showFileSystem(page, CoreShareablesUtil.getNamespace(shareable));
											}
										}
									});
								return;
							}
							final ISharingDescriptor descr = shareable.getShare(progress.newChild(5)).getSharingDescriptor();
							final ITeamRepository repository = RepositoryUtils.getTeamRepository(descr);
							ItemNamespace namespace = 
								CoreShareablesUtil.getContributorPlace(shareable, progress.newChild(10));
							// No contributor namespace means there is nothing to compare against,
							// so the operation ends silently.
							if (namespace == null)
								return;

							IConnection nextConnection = namespace.getConnection(progress.newChild(10));
							ItemId<IComponent> component = namespace.fetchComponentId(progress.newChild(10));
							ItemId targetItem = new ItemId(versionable);
							// Only workspace connections lead to a compare. Any other connection
							// type reaches the end of the try block with no action.
							if (nextConnection instanceof IWorkspaceConnection) {
								IWorkspaceConnection wc = (IWorkspaceConnection) nextConnection;
								// take the before state from the active change sets that touch the item
								List<ItemId<IChangeSet>> activeChanges = ConnectionUtil.getActiveChangeSets(wc, component);
								Collection<IChangeSet> activeChangeSets = RepoFetcher.fetchCurrents(wc.teamRepository(),
										activeChanges, progress.newChild(10)).values();
								// The before state starts as the current remote state. Each active
								// change set that holds a change for the item overwrites it with
								// that change's last merge state, and the last match visited wins.
								// With no match, the compare is against the current remote state.
								StateId beforeState = new StateId(versionable);
								for (IChangeSet next : activeChangeSets) {
									IChange chg = ChangeSetUtil.getChangeFor(next, targetItem);
									if (chg != null) {
										beforeState = ChangeSetUtil.getLastMergeState(chg);
									}
								}
								final StateId finalBeforeState = beforeState;
								// A preference chooses between the external tool and the built-in
								// compare editor.
								boolean useExternalCompareTool = UiPlugin.getDefault().getPreferenceStore()
									.getBoolean("external_compare_default_tool_preference_key");
								if (useExternalCompareTool) {
									OpenInExternalCompareAction.ExternalCommandLinePreference externalCommandLinePreference =
										OpenInExternalCompareAction.get2WayLocalCompareCommandLine();
									String commandLine = externalCommandLinePreference.getCommandLine();
									// With no external command line configured, an error naming
									// the preference label is shown and the compare is abandoned.
									if (commandLine == null) {
										final Shell shell = context.getShell();
										SWTUtil.greedyExec(shell.getDisplay(), new Runnable() {
											@Override
											public void run() {
												MessageDialog.openError(
														shell,
														Messages.OpenInExternalCompareAction_14,
														NLS.bind(Messages.OpenInExternalCompareAction_1,
																externalCommandLinePreference.getLabel()));
											}
										});
										return;
									}
									// The wrapper points at the before state, so the right side of
									// the external compare is fetched from that version.
									FileItemWrapper wrapper = new FileItemWrapper(finalBeforeState,
											shareable.getFullPath().toOSString(), namespace);
									IRemoteFunction<FileState> remoteStateComputer =
										new FileStateComputer(repository, wrapper.getFileItem()).getRight();
									FileState remoteFileState = remoteStateComputer.compute(progress.newChild(10));
									IFileSystemOperation externalCompareOperation =
										new OpenShareableInExternalCompareOperation(commandLine, shareable,
												remoteFileState, new WarnOpenInExternalCompare(context));
									// The external compare runs on this background thread with the
									// operation's full monitor, not a child of the progress.
									externalCompareOperation.run(monitor);
								} else {
									// The editor is opened on the UI thread: the shareable is the
									// left side, and the right side is computed lazily from the
									// before state.
									d.asyncExec(new Runnable() {
										@Override
										public void run() {
											OpenInCompareAction.openCompareEditor(DelegatingSaveableCompareEditorInput
													.createInput(context.getPage(),
															shareable,
															new FileStateComputer(repository, finalBeforeState)
																	.getRight(),
															false),
													context.getPage());
										}
									});
								}
							}
						} catch (TeamRepositoryException e) {
							// Repository failures go to the status collector instead of being
							// thrown out of the operation.
							problems.reportProblem(FileSystemStatusUtil.getStatusFor(e));
						}
					}
				}, true);
	}

	/**
	 * Queues a user operation that fetches the change set's component, with the given namespace
	 * passed along as the default workspace.
	 */
	public static void findChangeSet(final UIContext context, final ItemLocator<IChangeSet> changeSetHandle,
			final ItemNamespace defaultWorkspace) {
		context.getUserOperationRunner()
				.enqueue(Messages.HistoryViewUtil_fetchingComponentJobName,
						new FetchChangeSetComponentOperation(defaultWorkspace, changeSetHandle, context));
	}

	/**
	 * Queues an operation that searches the connection's flows for the change set's component.
	 */
	static void locateChangeSetInFlows(final UIContext context, final IWorkspaceConnection connection,
			final IChangeSet changeSet) {
		context.getUserOperationRunner().enqueue(Messages.HistoryViewUtil_openingHistoryViewJobName,
			new LocateChangeSetComponentOperation(connection, changeSet, context));
	}

	/**
	 * Queues an operation that looks for the change set within the given namespace.
	 */
	static void locateChangeSet(final UIContext ctx, final ItemNamespace toSearch, final ItemId<IChangeSet> changeSet) {
		ctx.getUserOperationRunner().enqueue(Messages.HistoryViewUtil_openingHistoryViewJobName,
			new LocateChangeSetOperation(toSearch, changeSet, ctx));
	}

	public static void showBaselinesInWorkspace(UIContext context, WorkspaceComponentWrapper wrapper) {
		// The namespace is rebuilt from the wrapper's repository, workspace and component, so the
		// history covers only that component in that workspace.
		WorkspaceNamespace workspaceNamespace = WorkspaceNamespace.create(wrapper.getNamespace().getRepository(),
				new ItemId(wrapper.getWorkspace()), new ItemId(wrapper.getComponent()));
		showHistory(context, new BaselinesInWorkspaceHistoryViewInput(workspaceNamespace));
	}

	/**
	 * Any type not listed, null included, falls back to the initial-state label; for example,
	 * NodeType.RENAME gives the renamed label and NodeType.AFTER gives the modified label.
	 */
	public static String getChangeTypeText(NodeType type) {
		String text = Messages.HistoryView_stateInitial;
		if (type == NodeType.AFTER)
			text = Messages.HistoryView_stateModified;
		else if (type == NodeType.RENAME)
			text = Messages.HistoryView_stateRenamed;
		else if (type == NodeType.MOVE)
			text = Messages.HistoryView_stateMoved;
		else if (type == NodeType.MERGE)
			text = Messages.HistoryView_stateProposed;
		else if (type == NodeType.DELETE)
			text = Messages.HistoryView_stateDeleted;
		else if (type == NodeType.ADDITION)
			text = Messages.HistoryView_stateAdded;
		else if (type == NodeType.UNDO)
			text = Messages.HistoryView_stateUndo;
		return text;
	}
}
