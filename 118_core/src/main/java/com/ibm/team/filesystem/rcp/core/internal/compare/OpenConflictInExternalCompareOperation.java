/*
 * Opens one conflict item in an external three-way compare tool by filling in the hooks of
 * AbstractOpenInExternalCompareOperation. The common ancestor state and the proposed contributor
 * state come from the conflict's item conflict report and are fetched from the local team
 * repository. No file1 state is supplied. Before handing control to the superclass, execute runs
 * up to three checks: a disconnected component, a conflict with neither a proposed nor a selected
 * contributor state, and a local shareable whose remote is a different item. Each check asks the
 * dilemma handler, whose numeric answer decides whether to continue, return, cancel or throw.
 */
package com.ibm.team.filesystem.rcp.core.internal.compare;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.internal.ClientFileStateFactory;
import com.ibm.team.filesystem.common.changemodel.FileState;
import com.ibm.team.filesystem.rcp.core.internal.Messages;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.ComponentSyncUtil;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IComponentSyncContext;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IConflictItem;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.client.SCMPlatform;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.dto.IItemConflictReport;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.osgi.util.NLS;

public class OpenConflictInExternalCompareOperation extends AbstractOpenInExternalCompareOperation {

	/**
	 * Set in the constructor and read by every hook. A null argument throws before the instance
	 * can be used, so code here never checks it for null.
	 */
	private IConflictItem conflict;

	public OpenConflictInExternalCompareOperation(String pathToEclipse, IConflictItem bTreeResourceProxy, OpenInExternalCompareDilemmaHandler handler) {
		// Same as the four-argument constructor with wait set to false.
		this(pathToEclipse, bTreeResourceProxy, handler, false);
	}

	public OpenConflictInExternalCompareOperation(String pathToEclipse, IConflictItem bTreeResourceProxy, OpenInExternalCompareDilemmaHandler handler, boolean wait) {
		super(pathToEclipse, handler, wait);
		this.conflict = bTreeResourceProxy;
		// The field is assigned before this check, but the exception stops construction, so no
		// instance with a null conflict is ever returned.
		if (bTreeResourceProxy == null)
			throw new IllegalArgumentException();
	}

	protected String getName() {
		return conflict.getName(false);
	}
	
	@Override
	protected FileState getAncestorState(IProgressMonitor monitor) throws TeamRepositoryException {
		return getFileState(false, monitor);
	}

	@Override
	protected FileState getFile2State(IProgressMonitor monitor) throws TeamRepositoryException, FileSystemException {
		return getFileState(true, monitor);
	}

	/**
	 * When file2 is true this reads the proposed contributor state, and when it is false it reads
	 * the common ancestor state. If the chosen handle is null, nothing is fetched and a null
	 * versionable is passed to the factory together with the item type.
	 */
	private FileState getFileState(boolean file2, IProgressMonitor monitor) throws TeamRepositoryException {
		IItemConflictReport conflictReport = conflict.getItemConflictReport();
		// The repository comes from the model of the outgoing activity source. The same model is
		// the sync context that execute checks for disconnection.
		ITeamRepository repo = conflict.getOutgoingActivitySource().getModel().localTeamRepository();
		IVersionableHandle versionableHandle = file2 ? conflictReport.getProposedContributorState() : conflictReport.getCommonAncestorState();
		IVersionable versionable = null;
		if (versionableHandle != null) {
			versionable = SCMPlatform.getWorkspaceManager(repo).versionableManager().fetchCompleteState(versionableHandle, monitor);
		}
		return ClientFileStateFactory.create(repo, conflictReport.item().getItemType(), versionable);
	}

	@Override
	protected String getFile2Label(FileState remoteFileState, IProgressMonitor monitor) throws FileSystemException {
		String contributorName = super.getFile2Label(remoteFileState, monitor);
		return NLS.bind(Messages.OpenConflictInExternalCompareOperation_10, contributorName, conflict.getOutgoingActivitySource().getName());
	}

	@Override
	protected String getAncestorLabel(FileState ancestorFileState, IProgressMonitor monitor) throws FileSystemException {
		String lastPart = null;
		// A deleted ancestor is labelled with the conflict's name through message _13, and the
		// superclass label is not consulted. Any other ancestor wraps the superclass label in
		// message _12.
		if (ancestorFileState.isDeleted()) {
			lastPart = getName();
		} else {
			lastPart = super.getAncestorLabel(ancestorFileState, monitor);
		}
		return ancestorFileState.isDeleted() ? NLS.bind(Messages.OpenConflictInExternalCompareOperation_13, lastPart) : NLS.bind(Messages.OpenConflictInExternalCompareOperation_12, lastPart);
	}

	@Override
	protected IShareable getShareable(IProgressMonitor monitor) {
		return ComponentSyncUtil.findShareable(conflict, true, monitor);
	}

	@Override
	protected FileState getFile1State(IProgressMonitor monitor) throws TeamRepositoryException, FileSystemException {
		// No file1 state is supplied, and nonExistantRemoteFile1 answers 2 without consulting the
		// handler.
		return null;
	}

	@Override
	protected void execute(IProgressMonitor monitor) throws FileSystemException, TeamRepositoryException {
		OpenInExternalCompareDilemmaHandler handler = (OpenInExternalCompareDilemmaHandler) getDilemmaHandler();
		// Only 15 of the 100 units are consumed here (10 for the shareable and 5 for its remote).
		// super.execute receives the original monitor, not this SubMonitor.
		SubMonitor progress = SubMonitor.convert(monitor, 100);
		String name = getName();
		IComponentSyncContext context = conflict.getOutgoingActivitySource().getModel();
		if (ComponentSyncUtil.isDisconnected(context)) {
			int result = handler.mergeHasUnloadedComponent(context, NLS.bind(Messages.OpenConflictInExternalCompareOperation_2, context.getComponent().getName()));
			// Answers 0 and 3 both end the operation quietly, 1 cancels it, and any other value
			// throws with the same message that was shown to the handler.
			if (result == 0 || result == 3) {
				return;
			} else if (result == 1) {
				throw new OperationCanceledException();
			} else {
				throw new FileSystemException(NLS.bind(Messages.OpenConflictInExternalCompareOperation_2, context.getComponent().getName()));
			}
		}
		if (conflict.getItemConflictReport().getProposedContributorState() == null && conflict.getItemConflictReport().getSelectedContributorState() == null) {
			int result = handler.mergeIsDeleteToDeleteConflict(conflict, NLS.bind(Messages.OpenConflictInExternalCompareOperation_3, name));
			// Unlike the disconnected case, an answer of 0 continues to the next check, while 3
			// returns.
			if (result == 0) {
				// nothing to do
			} else if (result == 3) {
				return;
			} else if (result == 1) {
				throw new OperationCanceledException();
			} else {
				throw new FileSystemException(NLS.bind(Messages.OpenConflictInExternalCompareOperation_3, name));
			}
		}
		IShareable shareable = getShareable(progress.newChild(10));
		if (shareable != null) {
			IVersionableHandle remote = shareable.getRemote(progress.newChild(5));
			// The item is treated as an evil twin when the shareable has no remote, or when its
			// remote has a different item id from the conflict's item. Without a shareable, this
			// check is skipped.
			boolean isEvilTwin = remote == null || !remote.sameItemId(conflict.getItem());
			if (isEvilTwin) {
				int result = handler.mergeInvolesAnEvilTwin(conflict, Messages.OpenConflictInExternalCompareOperation_17);
				if (result == 0) {
					// nothing to do
				} else if (result == 3) {
					return;
				} else if (result == 1) {
					throw new OperationCanceledException();
				} else {
					throw new FileSystemException(Messages.OpenConflictInExternalCompareOperation_17);
				}
			}
		}
		// Reached only when every check either did not apply or was answered with 0.
		super.execute(monitor);
	}

	@Override
	protected int folderNotSupported(Object file, String type) {
		OpenInExternalCompareDilemmaHandler handler = (OpenInExternalCompareDilemmaHandler) getDilemmaHandler();
		// Routes the generic folder callback to the merge-specific handler method, passing the
		// conflict instead of the file argument.
		return handler.mergeDoesNotSupportFolders(conflict, type);
	}

	@Override
	protected int nonExistantLocalFile(Object file1, String name) {
		OpenInExternalCompareDilemmaHandler handler = (OpenInExternalCompareDilemmaHandler) getDilemmaHandler();
		// Reports a missing local file against the conflict. The file1 argument is ignored.
		return handler.mergeHasNULLShareable(conflict, name);
	}

	@Override
	protected int nonExistantRemoteFile1(FileState file1, String name) {
		return 2;
	}

	@Override
	protected int nonExistantRemoteFile2(FileState file2, String name) {
		OpenInExternalCompareDilemmaHandler handler = (OpenInExternalCompareDilemmaHandler) getDilemmaHandler();
		return handler.mergeHasNonExistantRemoteFile(file2, name);
	}

	@Override
	protected String[] getCommand(String pathToExe, String file1Path, String file1Label, String file2Path, String file2Label, String file3Path, String file3Label, String file4Path, String file4Label) {
		// Builds a three-way command with all four path and label pairs passed through in order.
		return ExternalCompareToolsUtil.get3WayCommand(pathToExe, file1Path, file1Label, file2Path, file2Label, file3Path, file3Label, file4Path, file4Label);
	}
}
