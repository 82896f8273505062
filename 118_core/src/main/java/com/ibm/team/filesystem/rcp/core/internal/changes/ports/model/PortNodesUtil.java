/*
 * Builds the model nodes that describe a component's port state in a workspace connection: the
 * current port, with its fetched target and source change sets, and the pending ports waiting in
 * the accept queue. For the current port, each versionable change becomes a change node that
 * carries typed change-detail nodes. Those change nodes are then grouped under parent-folder
 * nodes, keyed by parent item id or, when there is no id, by joined path. Changes with no parent
 * path hint but a depends-on id become standalone change nodes, and their child changes are
 * attached beneath them recursively. Both public entry points fetch change sets through the
 * repository's item manager with the caller's refresh flag, and they optionally trace their
 * timing.
 */
package com.ibm.team.filesystem.rcp.core.internal.changes.ports.model;

import com.ibm.team.filesystem.common.IContentChangeDetail;
import com.ibm.team.filesystem.common.IContentTypeChangeDetail;
import com.ibm.team.filesystem.common.IEncodingChangeDetail;
import com.ibm.team.filesystem.common.IExecutableBitChangeDetail;
import com.ibm.team.filesystem.common.ILineDelimiterChangeDetail;
import com.ibm.team.filesystem.common.ISymbolicLinkChangeDetail;
import com.ibm.team.filesystem.rcp.core.internal.Messages;
import com.ibm.team.filesystem.rcp.core.internal.changes.util.ModelUtil;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.IFetchResult;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.rcp.core.utils.StatusUtil;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.IChangeDetail;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IChangeSetSource;
import com.ibm.team.scm.common.IChangeSetSourcesPage;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.ICurrentPatch;
import com.ibm.team.scm.common.IMoveChangeDetail;
import com.ibm.team.scm.common.IPropertyChangeDetail;
import com.ibm.team.scm.common.IVersionableChange;
import com.ibm.team.scm.common.IVersionableHandle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.osgi.util.NLS;

/**
 * Stateless: every member is static, and calls share nothing beyond the three constants.
 */
public class PortNodesUtil {

	/**
	 * Serves as the grouping key for changes whose parent path hint is null, so all such changes
	 * without a parent id share one folder node.
	 */
	public static final String MISSING_FOLDER_LABEL = Messages.PortNodesUtil_MISSING_FOLDER_LABEL;
	
	/**
	 * Caps the single accept-queue page fetch and sizes the pending-port list up front; sources
	 * beyond this count never become nodes.
	 */
	public static final int MAX_PENDING_PORTS_TO_FETCH = 1024;

	/**
	 * Joins segments in getPathString and is also the whole result when nothing was joined.
	 */
	public static final String PATH_SEPARATOR = "/";  //$NON-NLS-1$

	/***
	 * Return a CurrentPortContainerNode which contains a CurrentPortNode, or none if there is no current port
	 */
	public static CurrentPortContainerNode getCurrentPortContainerNode(IWorkspaceConnection wc, IComponent component, int refreshFlag, IProgressMonitor monitor) throws TeamRepositoryException
	{
		// traceBegin only matters when tracing is on; it is passed back to logEnd at the end.
		long traceBegin = 0;
		if(ModelUtil.TRACE_PORT_CACHE_UPDATE) {
			traceBegin = ModelUtil.logBegin("PortNodesUtil#getCurrentPortContainerNode");	//$NON-NLS-1$
		}
		
		// Three units: one for the target fetch, one for the source fetch and one for building the
		// change nodes; a fetch skipped because its handle is null leaves its unit until done().
		SubMonitor progress = SubMonitor.convert(monitor, 3);
		
		CurrentPortNode currentPortNode = null;

		// A null current patch means there is no port in progress; the method still returns a
		// container, holding a null CurrentPortNode.
		ICurrentPatch currentPort = wc.getCurrentPatch(component);
		if(currentPort != null){
			ITeamRepository repo = wc.teamRepository();

			// fetch the target changeset
			IChangeSet targetChangeSet = null;
			IChangeSetHandle targetChangeSetHandle = currentPort.getTargetChangeSet();
			if (targetChangeSetHandle != null){
				IFetchResult targetChangeSetResult = repo.itemManager().fetchCompleteItemsPermissionAware(Arrays.asList(new IChangeSetHandle[]{targetChangeSetHandle}), refreshFlag , progress.newChild(1));
				// An empty retrieval leaves the target change set null instead of raising an
				// error, and the node is still built.
				targetChangeSet = (IChangeSet)(targetChangeSetResult.getRetrievedItems().size() == 0 ? null : targetChangeSetResult.getRetrievedItems().get(0));
			}
			
			// get the port source then fetch the source changeset
			IChangeSetSource portSource = currentPort.getSource();
			IChangeSet sourceChangeSet = null;
			// A source without a change set handle leaves sourceChangeSet null, and no fetch is
			// made for it.
			if (portSource.getChangeSet() != null){
				IChangeSetHandle sourceChangeSetHandle = portSource.getChangeSet();
				if (sourceChangeSetHandle != null){
					IFetchResult sourceChangeSetResult = repo.itemManager().fetchCompleteItemsPermissionAware(Arrays.asList(new IChangeSetHandle[]{sourceChangeSetHandle}), refreshFlag, progress.newChild(1));
					sourceChangeSet = (IChangeSet)(sourceChangeSetResult.getRetrievedItems().size() == 0 ? null : sourceChangeSetResult.getRetrievedItems().get(0));
				}
			}
			
			// create port changes container node
			PortChangesContainerNode portChangesNode = new PortChangesContainerNode(wc, component, getVersionableChangeParentNodes(wc, component, currentPort, progress.newChild(1)));

			// The port source is passed as it is, so CurrentPortNode may receive null target and
			// source change sets.
			currentPortNode = new CurrentPortNode(wc, component, targetChangeSet, portSource, sourceChangeSet, portChangesNode);
		}

		// Consumes any units not yet used, for example all three when there is no current patch.
		progress.done();
		
		if(ModelUtil.TRACE_PORT_CACHE_UPDATE) {
			ModelUtil.logEnd("PortNodesUtil#getCurrentPortContainerNode", traceBegin);	//$NON-NLS-1$
		}
		return new CurrentPortContainerNode(wc, component, currentPortNode);
	}

	/***
	 * Get the parent/dir nodes of the current port
	 */
	private static List<VersionableChangeParentNode> getVersionableChangeParentNodes(IWorkspaceConnection wc, IComponent component, ICurrentPatch currentPort, IProgressMonitor monitor) throws TeamRepositoryException {
		// create versionable changes nodes
		
		List<VersionableChangeNode> versionableChangeNodes = getVersionableChangeNodes(wc, component, currentPort, monitor);
		
		// create versionable changes folder nodes
		
		Map<String,VersionableChangeParentNode> pathToParentNode = new HashMap<String,VersionableChangeParentNode>();
		// Id-keyed and path-keyed folders are kept apart: a change whose parent id is known is
		// grouped by that id, otherwise by its path string, so two changes with the same path but
		// different parent ids get separate folder nodes.
		Map<UUID,VersionableChangeParentNode> uuidToParentNode = new HashMap<UUID,VersionableChangeParentNode>();
		for(VersionableChangeNode childNode:versionableChangeNodes){
			IVersionableChange versionableChange = childNode.getVersionableChange();

			String[] parentPaths = versionableChange.getParentPathHint();
			// A missing hint groups the change under MISSING_FOLDER_LABEL; otherwise the segments
			// are joined without a leading slash, e.g. {"src","main"} becomes "src/main".
			String parentPath = parentPaths == null ? MISSING_FOLDER_LABEL : getPathString(parentPaths, true);
			IVersionableHandle parentHandle = versionableChange.getParent();
			// Prefers the parent handle's item id and falls back to the depends-on id, so a change
			// reached through a dependency is grouped under the item it depends on.
			UUID parentUUID = (parentHandle != null ? parentHandle.getItemId() : versionableChange.getDependsOnId());
			
			VersionableChangeParentNode parentNode = null;
			if(parentUUID != null){
				parentNode = uuidToParentNode.get(parentUUID);
			} else {
				parentNode = pathToParentNode.get(parentPath);
			}
			if(parentNode == null) {
				// The folder node keeps the raw path segments, which may be null, and the id,
				// which is null when grouping was by path.
				parentNode = new VersionableChangeParentNode(wc, component, parentPaths, parentUUID, new ArrayList<>());
				if(parentUUID != null) {
					uuidToParentNode.put(parentUUID, parentNode);
				} else {
					pathToParentNode.put(parentPath, parentNode);
				}
			}
			
			parentNode.addChildNode(childNode);
		}
		
		// Path-keyed folders come first, then id-keyed ones; within each group the order follows
		// HashMap iteration, not any sort.
		List<VersionableChangeParentNode> allParentNodes = new ArrayList<VersionableChangeParentNode>(pathToParentNode.size() + uuidToParentNode.size());
		allParentNodes.addAll(pathToParentNode.values());
		allParentNodes.addAll(uuidToParentNode.values());
		
		return allParentNodes;
	}

	private static List<VersionableChangeNode> getVersionableChangeNodes(IWorkspaceConnection wc, IComponent component, ICurrentPatch currentPort, IProgressMonitor monitor)
			throws TeamRepositoryException {
		List<VersionableChangeNode> versionableChangeNodes = new ArrayList<VersionableChangeNode>();
		Collection<IVersionableChange> portChanges = currentPort.getVersionableChanges();
		List<IVersionableChange> nodesMissingParent = new ArrayList<IVersionableChange>();
		
		/**
		 * First get all the nodes that have a valid parent.
		 * Then add children that don't have a parent because they are 
		 * children of a move.
		 */
		for(IVersionableChange versionableChange : portChanges){
			// A change with no path hint but a depends-on id has no folder to go in, so it is
			// either deferred to the second pass or, without the flag, left out of the result
			// entirely.
			if(versionableChange.getParentPathHint() == null && versionableChange.getDependsOnId() != null){
				// flag 0x40 marks a change included as a child of a move
				if((versionableChange.getFlags() & 0x40) != 0){
					nodesMissingParent.add(versionableChange);
				}
			} else {
				List<AbstractChangeDetailNode> changeDetails = getAbstractChangeDetailNodes(wc, component, versionableChange);
				VersionableChangeNode node = new VersionableChangeNode(wc, component, versionableChange, changeDetails);
				versionableChangeNodes.add(node);
			}
		}
		
		// The monitor covers only the second pass, one unit per deferred change.
		SubMonitor progress = SubMonitor.convert(monitor, nodesMissingParent.size());
		/**
		 * For orphaned nodes, add a node for the change itself
		 * and add its child changes as child nodes of it.
		 */
		for (IVersionableChange versionableChangeMissingParent : nodesMissingParent) {
			List<AbstractChangeDetailNode> changeDetails = getAbstractChangeDetailNodes(wc, component, versionableChangeMissingParent);
			VersionableChangeNode versionableChangeNode = new VersionableChangeNode(wc, component, versionableChangeMissingParent, changeDetails);
			versionableChangeNodes.add(versionableChangeNode);
			
			// Each deferred change's unit is spread across its direct child-change ids.
			SubMonitor loopProgress = SubMonitor.convert(progress, 1).setWorkRemaining(versionableChangeMissingParent.getChildChanges().size());
			for (UUID childUUID : versionableChangeMissingParent.getChildChanges()) {
				// Descendants become nested child nodes of this change node, not entries in the
				// returned list.
				createMissingParentNodes(wc, component, currentPort, versionableChangeNode, childUUID, loopProgress.newChild(1));
			}
		}
		return versionableChangeNodes;
	}

	/**
	 * This is only used for orphaned nodes
	 * This will recursively add the change of that node as child node to the parent.
	 * Changes that contain a move change detail are skipped.
	 * @param wc 
	 * @param component
	 * @param currentPort 
	 * @param parentVersionableChangeNode
	 * @param uuid
	 * @param monitor
	 */
	private static void createMissingParentNodes(IWorkspaceConnection wc, IComponent component, ICurrentPatch currentPort, VersionableChangeNode parentVersionableChangeNode, UUID uuid, IProgressMonitor monitor) {
		// An id not present in the current patch is ignored, together with everything beneath it.
		IVersionableChange versionableChange = currentPort.getVersionableChange(uuid);
		if(versionableChange != null){
			List<AbstractChangeDetailNode> changeDetails = getAbstractChangeDetailNodes(wc, component, versionableChange);
			for (AbstractChangeDetailNode changeDetail : changeDetails) {
				// A change that carries a move detail is not attached and the recursion stops
				// here, so none of its descendants are attached either.
				if(changeDetail instanceof MoveChangeDetailNode){
					return;
				}
			}
			VersionableChangeNode versionableChangeNode = new VersionableChangeNode(wc, component, versionableChange, changeDetails);
			parentVersionableChangeNode.addChildVersionableChangeNode(versionableChangeNode);

			// Recursion follows child-change ids depth first, one level per call, each child
			// getting one unit.
			SubMonitor progress = SubMonitor.convert(monitor, versionableChange.getChildChanges().size());
			for(UUID childUUID : versionableChange.getChildChanges()){
				createMissingParentNodes(wc, component, currentPort, versionableChangeNode, childUUID, progress.newChild(1));
			}
		}
	}

	/**
	 * Maps each change detail of the given versionable change to a node, keeping the detail order.
	 * Each detail is tested against the interfaces in the order below and the first match wins, so
	 * a detail that implements several interfaces gets only one node. A detail of any other type
	 * produces no node.
	 */
	private static List<AbstractChangeDetailNode> getAbstractChangeDetailNodes(IWorkspaceConnection wc, IComponent component, IVersionableChange currentPort) {
		List<AbstractChangeDetailNode> nodes = new ArrayList<AbstractChangeDetailNode>();
		for (IChangeDetail change : currentPort.getChanges()) {
			AbstractChangeDetailNode node = null;
			if(change instanceof IContentChangeDetail) {
				IContentChangeDetail contentChangeDetail = (IContentChangeDetail) change;
				node = new ContentChangeDetailNode(wc, component, contentChangeDetail);
			}else if(change instanceof IMoveChangeDetail) {
				IMoveChangeDetail moveChangeDetail = (IMoveChangeDetail) change;
				node = new MoveChangeDetailNode(wc, component, moveChangeDetail);
			} else if(change instanceof IPropertyChangeDetail) {
				IPropertyChangeDetail propertyChangeDetail = (IPropertyChangeDetail) change;
				node = new PropertyChangeDetailNode(wc, component, propertyChangeDetail);
			} else if(change instanceof ISymbolicLinkChangeDetail) {
				ISymbolicLinkChangeDetail symbolicLinkChangeDetail = (ISymbolicLinkChangeDetail) change;
				node = new SymbolicLinkChangeDetailNode(wc, component, symbolicLinkChangeDetail);
			} else if (change instanceof IExecutableBitChangeDetail) {
				IExecutableBitChangeDetail changeDetail = (IExecutableBitChangeDetail) change;
				node = new ExecutableBitChangeDetailNode(wc, component, changeDetail);
			} else if (change instanceof IContentTypeChangeDetail) {
				IContentTypeChangeDetail changeDetail = (IContentTypeChangeDetail) change;
				node = new ContentTypeChangeDetailNode(wc, component, changeDetail);
			} else if (change instanceof IEncodingChangeDetail) {
				IEncodingChangeDetail changeDetail = (IEncodingChangeDetail) change;
				node = new EncodingChangeDetailNode(wc, component, changeDetail);
			} else if (change instanceof ILineDelimiterChangeDetail) {
				ILineDelimiterChangeDetail changeDetail = (ILineDelimiterChangeDetail) change;
				node = new LineDelimiterChangeDetailNode(wc, component, changeDetail);
			} 
			if(node != null) {
				nodes.add(node);
			}
		}
		return nodes;
	}

	/***
	 * Fetches up to MAX_PENDING_PORTS_TO_FETCH entries of the accept queue
	 * and creates a pending port node for each source with a change set.
	 */
	public static PendingPortsContainerNode getPendingPortsContainerNode(IWorkspaceConnection wc, IComponent component, int refreshFlag, IProgressMonitor monitor) throws TeamRepositoryException {
		long traceBegin = 0;
		if(ModelUtil.TRACE_PORT_CACHE_UPDATE) {
			traceBegin = ModelUtil.logBegin("PortNodesUtil#getPendingPortsContainerNode");	//$NON-NLS-1$
		}
		
		// 100 units: 10 for the queue fetch and 90 shared evenly among the returned sources, with
		// one fetch each.
		SubMonitor progress = SubMonitor.convert(monitor, 100);
		
		// Always reads the first page, starting at offset 0.
		IChangeSetSourcesPage page = wc.fetchFromAcceptQueue(component, 0, MAX_PENDING_PORTS_TO_FETCH, progress.newChild(10));
		
		SubMonitor loopProgress = SubMonitor.convert(progress, 90).setWorkRemaining(page.getChangeSetSources().size());

		
		List<PendingPortNode> pendingPortNodes = new ArrayList<PendingPortNode>(MAX_PENDING_PORTS_TO_FETCH);
		for (IChangeSetSource source : page.getChangeSetSources()) {
			if(source.getChangeSet() != null){
				// fetch the source changeset
				IChangeSetHandle changeSetHandle = source.getChangeSet();
				ITeamRepository repo = wc.teamRepository();
				// One repository round trip per source; a source whose change set comes back empty
				// is skipped without logging.
				IFetchResult sourceChangeSetResult = repo.itemManager().fetchCompleteItemsPermissionAware(Arrays.asList(new IChangeSetHandle[]{changeSetHandle}), refreshFlag, loopProgress.newChild(1));
				IChangeSet changeSet = sourceChangeSetResult.getRetrievedItems().size() == 0 ? null : (IChangeSet)sourceChangeSetResult.getRetrievedItems().get(0);
				if(changeSet != null) {
					PendingPortNode pendingPortNode = new PendingPortNode(wc, component, source, changeSet);
					pendingPortNodes.add(pendingPortNode);
				}
			}else {
				// A source without a change set is logged as an IllegalStateException that names
				// its class, and it produces no node; the loop then continues with the next
				// source.
				StatusUtil.log("com.ibm.team.filesystem.client", new IllegalStateException(NLS.bind("Unknown port source type: {0}", source.getClass().getName()))); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		
		if(ModelUtil.TRACE_PORT_CACHE_UPDATE) {
			ModelUtil.logEnd("PortNodesUtil#getPendingPortsContainerNode", traceBegin);	//$NON-NLS-1$
		}
		// The whole page is passed along with the nodes, and the node list can be shorter than the
		// page's source list.
		return new PendingPortsContainerNode(wc, component, page, pendingPortNodes);
	}

	/**
	 * @param path
	 * @param ignoreFirstSeparator
	 * @return a fullyQualifiedPath string from the array of strings
	 */
	public static String getPathString(String[] path, boolean ignoreFirstSeparator) {
		StringBuffer buffer = new StringBuffer(""); //$NON-NLS-1$
		if(path != null){
			for (int i = 0; i < path.length; i++) {
				// With ignoreFirstSeparator true, {"a","b"} gives "a/b"; with false it gives
				// "/a/b". Segments are appended unescaped.
				if(!ignoreFirstSeparator || i > 0) {
					buffer.append(PATH_SEPARATOR);
				}
				buffer.append(path[i]);
			}
		}
		// A null or empty array, or a single empty segment with the separator suppressed, yields
		// "/" instead of an empty string.
		if(buffer.length() == 0){
			buffer.append(PATH_SEPARATOR);
		}
		return buffer.toString();
	}
	
}
