/*
 * Builds history nodes for one versionable inside a change set, then marks which of their states
 * have lost file content. getChangeNodes fetches the raw change nodes and the change set, looks up
 * identifiers for all non-null states in one batch, and wraps each raw node in a ChangeNode
 * holding its index, whether it is last, the change set's active flag and its identifier.
 * getContentDeletedStatus takes such a list, fetches the full states, asks the content manager
 * about their hashes and writes the deletion details back onto the nodes. Both methods split the
 * caller's monitor into weighted child monitors.
 */
package com.ibm.team.filesystem.rcp.core.internal.changes.util;

import com.ibm.team.filesystem.client.internal.namespace.ItemNamespace;
import com.ibm.team.filesystem.common.IFileContent;
import com.ibm.team.filesystem.common.IFileItem;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.client.IVersionableManager;
import com.ibm.team.scm.client.IWorkspaceManager;
import com.ibm.team.scm.client.SCMPlatform;
import com.ibm.team.scm.client.content.IVersionedContentManager;
import com.ibm.team.scm.client.internal.RepositoryItemProvider;
import com.ibm.team.scm.common.ContentHash;
import com.ibm.team.scm.common.ContentStatusResponse;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.changenodes.ChangeSetStatesUtil;
import com.ibm.team.scm.common.changenodes.IChangeNode;
import com.ibm.team.scm.common.dto.IVersionableIdentifier;
import com.ibm.team.scm.common.providers.ItemProvider;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

public class ChangeSetNodeUtil {

	/**
	 * Passes a null namespace, so the nodes carry no ItemNamespace context.
	 */
	public static ArrayList<ChangeNode> getChangeNodes(IChangeSetHandle cs, IVersionableHandle v, ITeamRepository repo,
			IProgressMonitor monitor) throws TeamRepositoryException {
		return getChangeNodes(cs, v, repo, null, monitor);
	}

	public static ArrayList<ChangeNode> getChangeNodes(IChangeSetHandle cs, IVersionableHandle v, ITeamRepository repo,
			ItemNamespace context, IProgressMonitor monitor) throws TeamRepositoryException {
		// The 100 units go 50 to fetching the nodes, 1 to the change set and 49 to the identifier
		// lookup.
		SubMonitor progress = SubMonitor.convert(monitor, 100);
		// Go fetch the change nodes
		ItemProvider provider = new RepositoryItemProvider(repo);
		ArrayList<? extends IChangeNode> nodes = ChangeSetStatesUtil.getChangeNodes(cs, v, provider,
				progress.newChild(50));
		IChangeSet current = (IChangeSet) repo.itemManager().fetchCompleteItem(cs, 0,
				progress.newChild(1));
		// Read once from the freshly fetched change set and given to every node, so all nodes from
		// one call agree on it.
		boolean isActive = current.isActive();
		int size = nodes.size();
		ArrayList<ChangeNode> result = new ArrayList<ChangeNode>(size);
		// Convert each change node into a change node
		IWorkspaceManager workspaceManager = SCMPlatform.getWorkspaceManager(repo);

		// Only non-null states are sent, so identifiers is shorter than nodes whenever a node has
		// no state; idx below tracks the position in identifiers.
		List<IVersionableHandle> states = new ArrayList<IVersionableHandle>();
		for (int i = 0; i != size; i++) {
			IVersionableHandle state = nodes.get(i).getState();
			if (state != null) {
				states.add(state);
			}
		}
		IVersionableIdentifier[] identifiers = workspaceManager.getVersionableIdentifiers(
				states.toArray(new IVersionableHandle[states.size()]), progress.newChild(49));

		int idx = 0;
		for (int i = 0; i != size; i++) {
			IChangeNode node = nodes.get(i);
			IVersionableHandle state = node.getState();
			if (state == null) {
				if (node.getType() == IChangeNode.NodeType.UNDO) {
					// This is a delete from workspace/shadow operation
					ChangeNode cn = new ChangeNode(node, context, i, (i == size - 1), isActive, identifiers[0]);
					result.add(cn);
				} else {
					// This is a delete from repository
					ChangeNode cn = new ChangeNode(node, context, i, (i == size - 1), isActive, null);
					result.add(cn);
				}
			} else {
				// This is a regular delta in the repository
				ChangeNode cn = new ChangeNode(node, context, i, (i == size - 1), isActive, identifiers[idx]);
				result.add(cn);
				idx++;
			}
		}
		return result;
	}

	/**
	 * Changes the given nodes in place and returns the same list; nodes whose state is null are
	 * never touched.
	 */
	public static List<ChangeNode> getContentDeletedStatus(ITeamRepository repo, List<ChangeNode> changeNodes,
			IProgressMonitor monitor) throws TeamRepositoryException {

		SubMonitor progress = SubMonitor.convert(monitor, 2);

		IVersionedContentManager cm = SCMPlatform.getContentManager(repo);

		IVersionableManager vm = SCMPlatform.getWorkspaceManager(repo).versionableManager();

		List<ChangeNode> toUpdate = new ArrayList<ChangeNode>();

		// handles and toUpdate stay parallel, so entry k of each belongs to the same node and
		// status result k is applied to toUpdate.get(k).
		List<IVersionableHandle> handles = new ArrayList<IVersionableHandle>();

		for (ChangeNode node : changeNodes) {
			IVersionableHandle state = node.getState();
			if (state != null) {
				handles.add(state);
				toUpdate.add(node);
			}

		}

		List<IVersionable> fetchedVersionables = vm.fetchCompleteStates(handles, progress.newChild(1));

		List<ContentHash> hashes = new ArrayList<ContentHash>();
		int removed = 0;

		for (int i = 0; i < fetchedVersionables.size(); i++) {
			IVersionable fetchedVersionable = fetchedVersionables.get(i);

			if (fetchedVersionable instanceof IFileItem) {
				IFileItem item = (IFileItem) fetchedVersionable;

				IFileContent content = item.getContent();

				if (content != null && content.getHash() != null) {
					hashes.add(content.getHash());
				} else {

					// Entries are removed at index i less those already removed, since the loop
					// keeps counting by the fetched list.
					handles.remove(i - removed);
					toUpdate.remove(i - removed);
					removed++;
				}
			}
		}

		// The status query runs only when every fetched state is a file with a content hash; any
		// other kind of state, or a file without a hash, makes the counts differ and the nodes
		// come back without content status.
		if (fetchedVersionables.size() != hashes.size()) {
			// If the hashes dont line up just return the state
			// that we found without checking status
			return changeNodes;
		}

		ContentStatusResponse[] contentStatusResults = cm.getContentStatus(
				handles.toArray(new IVersionableHandle[handles.size()]),
				hashes.toArray(new ContentHash[hashes.size()]), progress.newChild(1));
		// Remaining work is reset to one unit per result; a deletion with no recorded contributor
		// consumes none.
		progress.setWorkRemaining(contentStatusResults.length);
		for (int i = 0; i < contentStatusResults.length; i++) {
			ChangeNode changeNode = toUpdate.get(i);

			switch (contentStatusResults[i].getContentStatus()) {
			// Any status other than DELETED counts as content present and clears deletion details
			// left by an earlier call.
			default:
				changeNode.setHasContent(true);
				changeNode.setDeletedByDate(null);
				changeNode.setDeletedBy(null);

				progress.worked(1);
				break;
			case DELETED:
				changeNode.setHasContent(false);
				changeNode.setDeletedByDate(contentStatusResults[i].getDeletedDate());

				// Cleared first so that, when there is no handle or the lookup below fails, the
				// node shows a deletion date but no deleter.
				changeNode.setDeletedBy(null);

				IContributorHandle deletedByHandle = contentStatusResults[i].getDeletedBy();
				if (deletedByHandle != null) {
					try {
						IContributor deletedBy = (IContributor) repo.itemManager().fetchCompleteItem(deletedByHandle,
								0, progress.newChild(1));
						changeNode.setDeletedBy(deletedBy);
					} catch (Exception e) {
						// Fail to find the contributor for who deleted this file
					}
				}
				break;
			}
		}
		return changeNodes;
	}

}
