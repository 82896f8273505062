/*
 * Refreshes flow nodes in a flow visualization diagram. A background repository operation asks the
 * subclass for flow entries and resolves them to workspace connections with owner names. It then
 * queues UpdateArg changes for each node's name, owner, description, counts, incoming and outgoing
 * collaborations and default and current flows, and finally calls execute. Subclasses supply the
 * entries, the filtering and naming, the node lookup and how nodes are added to or removed from
 * the diagram. The diagram must be set before createAndExecute, because getUtil and every lookup
 * read it; the static helpers group entries by repository and fetch connections and owner names in
 * batches.
 */
package com.ibm.team.internal.filesystem.ui.views.flowvis.commands;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.internal.utils.RepositoryUtils;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.internal.filesystem.ui.views.flowvis.FlowVisUtil;
import com.ibm.team.internal.filesystem.ui.views.flowvis.dialogs.MultiRepoConnectionQuery;
import com.ibm.team.internal.filesystem.ui.views.flowvis.model.Collaboration;
import com.ibm.team.internal.filesystem.ui.views.flowvis.model.FlowNode;
import com.ibm.team.internal.filesystem.ui.views.flowvis.model.FlowVisDiagram;
import com.ibm.team.internal.filesystem.ui.views.flowvis.model.FlowVisNode;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.repository.client.IItemManager;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.rcp.core.utils.StatusUtil;
import com.ibm.team.repository.rcp.ui.operations.IOperationRunner;
import com.ibm.team.repository.rcp.ui.operations.IStatusCollector;
import com.ibm.team.repository.rcp.ui.operations.OperationFailedException;
import com.ibm.team.repository.rcp.ui.operations.RepositoryOperation;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.client.IWorkspaceManager;
import com.ibm.team.scm.client.SCMPlatform;
import com.ibm.team.scm.common.IFlowEntry;
import com.ibm.team.scm.common.IFlowNodeHandle;
import com.ibm.team.scm.common.IFlowTable;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IWorkspaceSearchCriteria;
import com.ibm.team.scm.common.internal.FlowEntry;
import com.ibm.team.scm.common.internal.RemoteDescriptor;
import com.ibm.team.scm.common.internal.ScmFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

public abstract class FlowNodesCommand extends FlowVisCommand {
	/**
	 * Gives access to the util, its repository and the flow nodes already shown; stays null until
	 * setDiagram is called.
	 */
	private FlowVisDiagram diagram;
	
	/**
	 * Supplies the flow entries to refresh; it runs inside the queued operation with the first
	 * half of the progress.
	 */
	protected abstract List<? extends IFlowEntry> getHandles(IProgressMonitor monitor) throws TeamRepositoryException, OperationFailedException;

	protected abstract String getTaskName();

	public void setDiagram(FlowVisDiagram diagram) {
		this.diagram = diagram;
	}

	protected FlowVisDiagram getDiagram() {
		return diagram;
	}

	@Override
	protected void createAndExecute() {
		IOperationRunner runner = getUtil().getOperationRunner();
		final String taskName = getTaskName();
		runner.enqueue(taskName, new RepositoryOperation(getUtil().getRepository()) {
			@Override
			public void repositoryRun(IProgressMonitor monitor, IStatusCollector problems) throws TeamRepositoryException, FileSystemException, OperationFailedException {
				SubMonitor sub = SubMonitor.convert(monitor, taskName, 2);
				monitor.setTaskName(taskName);
				boolean ok = createUpdateArg(getHandles(sub.newChild(1)), sub.newChild(1));
				if (ok) {
						FlowNodesCommand.this.execute();
				} 
			}
		});
	}
	
	protected FlowVisUtil getUtil() {
		return diagram.getUtil();
	}

	protected boolean queryStreamsFirst() {
		return false;
	}

	/**
	 * Wraps each workspace in a new FlowEntry whose remote descriptor carries the repository URI
	 * and id, so getTeamRepository can resolve the repository from the entry later. There is one
	 * entry per workspace in input order, and an empty list gives an empty list.
	 */
	protected List<IFlowEntry> getFlowEntries(ITeamRepository repo, List<IWorkspace> workspaces) {
		List<IFlowEntry> flowNodes = new ArrayList<IFlowEntry>();
		for (IWorkspace workspace : workspaces) {
			FlowEntry entry = ScmFactory.eINSTANCE.createFlowEntry();
			entry.setTargetWorkspace(workspace);
			RemoteDescriptor desc = ScmFactory.eINSTANCE.createRemoteDescriptor();
			desc.setRepoURI(repo.getRepositoryURI());
			desc.setRepoRoot(repo.getId());
			entry.setRemoteDescriptor(desc);
			flowNodes.add(entry);
		}
		return flowNodes;
	}

	/**
	 * A null map from filterAndGetNames means abort and yields false; otherwise every processed
	 * node, keyed by UUID, is handed to addRemoveFlowNodes after its update args are queued.
	 */
	protected boolean createUpdateArg(Collection<? extends IFlowEntry> flowNodes, IProgressMonitor monitor) throws TeamRepositoryException, OperationFailedException {
		SubMonitor sub = SubMonitor.convert(monitor, 2);
		Map<IWorkspaceConnection, String> connections = filterAndGetNames(flowNodes, sub.newChild(1));
		if (connections == null) {
			return false;
		}
		Map<UUID, FlowNode> added = initConnections(connections, sub.newChild(1));
		addRemoveFlowNodes(added);
		return true;
	}

	/**
	 * Maps each chosen connection to its owner's display name; returning null stops the command
	 * before any update args are created.
	 */
	protected abstract Map<IWorkspaceConnection, String> filterAndGetNames(Collection<? extends IFlowEntry> flowEntries, IProgressMonitor monitor) throws TeamRepositoryException;

	private Map<UUID, FlowNode> initConnections(Map<IWorkspaceConnection, String> connections, IProgressMonitor monitor) throws OperationFailedException, TeamRepositoryException {
		// Four ticks are budgeted per connection, although the first loop uses three; the budget
		// is reset after the loop.
		SubMonitor sub = SubMonitor.convert(monitor, connections.size() * 4);
		Map<UUID, FlowNode> added = new HashMap<UUID, FlowNode>();
		// An empty map or a cancelled monitor returns an empty map, so addRemoveFlowNodes still
		// runs with nothing to add.
		if (connections.size() <= 0 || sub.isCanceled()) {
			return added;
		}
		
		// Collects every diagram node that delivers into any processed node; after the loop,
		// processed nodes are removed, so only outside sources remain for a flow refresh.
		Set<FlowNode> allIncoming = new HashSet<FlowNode>();
		for (Map.Entry<IWorkspaceConnection, String> entry : connections.entrySet()) {
			IWorkspaceConnection connection = entry.getKey();
			FlowNode flowNode = getFlowNode(connection);
			
			// Queries the util's repository for workspaces whose flow points at this workspace.
			List<IWorkspace> incomingCollaborations = getIncomingCollaborations(diagram.getUtil().getRepository(), connection.getResolvedWorkspace(), sub.newChild(1));
			Set<FlowNode> incomingFlowNodes = getIncomingFlowNodesFromDiagram(flowNode, incomingCollaborations, sub.newChild(1));
			allIncoming.addAll(incomingFlowNodes);
			// UUIDs from the query and from the diagram scan are unioned, so a source found both
			// ways counts once. For example, a query giving A and B plus diagram sources B and C
			// (from another repository) gives a count of 3.
			int incomingCount = getIncomingCount(incomingCollaborations, incomingFlowNodes);
			List<Collaboration> toRemove = new ArrayList<Collaboration>();
			Set<FlowNode> oldIncomingFlowNodes = new HashSet<FlowNode>();
			// An old incoming collaboration whose source is no longer a source is dropped, and the
			// source's OUTGOING list is updated as well, so both ends stay consistent.
			for (Collaboration collaboration : flowNode.getIncomingCollaborations()) {
				FlowNode source = collaboration.getSource();
				oldIncomingFlowNodes.add(source);
				if (!incomingFlowNodes.contains(source)) {
					toRemove.add(collaboration);
					add(new UpdateArg(source, FlowVisNode.PropertyId.OUTGOING, addRemove(collaboration, null), addRemove(null, collaboration)));
				}
			}
			Set<Collaboration> toAdd = new HashSet<Collaboration>();
			// Each new source gets a fresh Collaboration on its OUTGOING side, while the target
			// side is gathered into toAdd for a single INCOMING update below.
			for (FlowNode source : incomingFlowNodes) {
				if (!oldIncomingFlowNodes.contains(source)) {
					Collaboration collaboration = new Collaboration(source, flowNode);
					add(new UpdateArg(source, FlowVisNode.PropertyId.OUTGOING, addRemove(null, collaboration), addRemove(collaboration, null)));
					toAdd.add(collaboration);
				}
			}
			// The INCOMING update is queued only when something was added or removed.
			if (toAdd.size() > 0 || toRemove.size() > 0) {
				add(new UpdateArg(flowNode, FlowVisNode.PropertyId.INCOMING, addRemove(toRemove, toAdd), addRemove(toAdd, toRemove)));
			}
			
			add(new UpdateArg(flowNode, FlowNode.PropertyId.COMPONENT_COUNT, flowNode.computeComponentCount(sub.newChild(1))));
			add(new UpdateArg(flowNode, FlowNode.PropertyId.INCOMING_COUNT, incomingCount));
			add(new UpdateArg(flowNode, FlowNode.PropertyId.NAME, connection.getName()));
			add(new UpdateArg(flowNode, FlowNode.PropertyId.OWNER, entry.getValue()));
			add(new UpdateArg(flowNode, FlowNode.PropertyId.DESCRIPTION, connection.getDescription()));
			// One timestamp is shared by the name, owner and description dates.
			Date now = new Date();
			add(new UpdateArg(flowNode, FlowNode.PropertyId.NAME_DATE, now));
			add(new UpdateArg(flowNode, FlowNode.PropertyId.OWNER_DATE, now));
			add(new UpdateArg(flowNode, FlowNode.PropertyId.DESCRIPTION_DATE, now));
			// Keyed by node UUID, so a second connection resolving to the same node replaces the
			// first.
			added.put(flowNode.getUUID(), flowNode);
		}
		allIncoming.removeAll(added.values());
		// The remaining budget is two ticks per processed node plus one per outside source.
		sub.setWorkRemaining(added.size() * 2 + allIncoming.size());
		// need to do this in a second pass
		for (FlowNode flowNode : added.values()) {
			if (sub.isCanceled()) {
				break;
			}
			// Queues outgoing count, collaboration and flow updates from the node's flow table,
			// then the subclass hook adds its own.
			createUpdateArgs(flowNode, added, sub.newChild(1));
			if (added.values().contains(flowNode)) {
				createUpdateArgs(flowNode, sub.newChild(1));
		}
		}
		sub.setWorkRemaining(allIncoming.size());
		// Outside sources refresh their default and current flows, which may now resolve to newly
		// processed nodes.
		for (FlowNode incoming : allIncoming) {
			createFlowUpdateArgs(incoming, added, getFlowTable(incoming, sub.newChild(1)));
		}
		return added;
	}

	/**
	 * Counts distinct UUIDs across both source lists; an empty pair gives zero.
	 */
	private int getIncomingCount(List<IWorkspace> incomingCollaborations, Set<FlowNode> incomingFlowNodes) {
		Set<UUID> uuids = new HashSet<UUID>();
		for (IWorkspace workspace : incomingCollaborations) {
			uuids.add(workspace.getItemId());
		}
		for (FlowNode flowNode : incomingFlowNodes) {
			uuids.add(flowNode.getUUID());
		}
		return uuids.size();
	}

	/**
	 * A diagram node is a source if its UUID came back from the repository query. Otherwise, if
	 * the node lives in a different repository from the util's, its flow table is read and it is a
	 * source when any accept-source entry points at the target's UUID. A failed read is logged and
	 * the node is treated as not a source. Same-repository nodes absent from the query are never
	 * sources.
	 */
	private Set<FlowNode> getIncomingFlowNodesFromDiagram(FlowNode target, List<IWorkspace> incomingCollaborations, IProgressMonitor monitor) {
		List<FlowNode> flowNodes = diagram.getFlowNodes();
		SubMonitor sub = SubMonitor.convert(monitor, flowNodes.size());
		Set<UUID> incomingUUIDs = new HashSet<UUID>();
		for (IWorkspace workspace : incomingCollaborations) {
			incomingUUIDs.add(workspace.getItemId());
		}
		Set<FlowNode> incomingFlowNodes = new HashSet<FlowNode>();
		for (FlowNode flowNode : flowNodes) {
			boolean isSource = false;
			if (incomingUUIDs.contains(flowNode.getUUID())) {
				isSource = true;
			} else {
				try {
					if (!flowNode.getTeamRepository().equals(getUtil().getRepository())) {
						IFlowTable flowTable = getFlowTable(flowNode, sub.newChild(1));
						List<IFlowEntry> acceptSources = flowTable.acceptSources();
						for (IFlowEntry entry : acceptSources) {
							if (entry.getFlowNode().getItemId().equals(target.getUUID())) {
								isSource = true;
								break;
							}
						}
					}
				} catch (TeamRepositoryException e) {
					StatusUtil.log(this, e);
				}
			}
			if (isSource) {
				incomingFlowNodes.add(flowNode);
			}
		}
		return incomingFlowNodes;
	}

	protected abstract FlowNode getFlowNode(IWorkspaceConnection connection);

	protected abstract void addRemoveFlowNodes(Map<UUID, FlowNode> flowNodes);

	protected abstract void createUpdateArgs(FlowNode flowNode, IProgressMonitor monitor) throws TeamRepositoryException;

	/**
	 * Searches with a flow filter on the target workspace and the kind shown, with no result
	 * limit, then fetches full items for the handles found. One tick goes to each step.
	 */
	protected static List<IWorkspace> getIncomingCollaborations(ITeamRepository repo, IWorkspaceHandle targetWorkspaceHandle, IProgressMonitor monitor) throws OperationFailedException, TeamRepositoryException {
		SubMonitor sub = SubMonitor.convert(monitor, 2);
		IWorkspaceManager workspaceManager = SCMPlatform.getWorkspaceManager(repo);
		IWorkspaceSearchCriteria criteria = IWorkspaceSearchCriteria.FACTORY.newInstance().setFlowFilter(targetWorkspaceHandle, 2).setKind(3);
		List<IWorkspaceHandle> handles = workspaceManager.findWorkspaces(criteria, Integer.MAX_VALUE, sub.newChild(1));
		List<IWorkspace> deliverSources = repo.itemManager().fetchCompleteItems(handles, IItemManager.DEFAULT, sub.newChild(1));
		return deliverSources;
	}

	/**
	 * Groups workspace handles by the repository resolved for each entry, keeping input order
	 * within each list. An entry whose flow node is not a workspace handle is logged and skipped,
	 * but its repository key still gets a list, which may stay empty.
	 */
	public static Map<ITeamRepository, List<IWorkspaceHandle>> groupByRepository(Collection<IFlowEntry> flowEntries, ITeamRepository defaultRepo) {
		Map<ITeamRepository, List<IWorkspaceHandle>> groupByRepo = new HashMap<ITeamRepository, List<IWorkspaceHandle>>();

		for (IFlowEntry entry : flowEntries) {
			ITeamRepository repo = getTeamRepository(entry, defaultRepo);
			List<IWorkspaceHandle> list = groupByRepo.get(repo);
			if (list == null) {
				list = new ArrayList<IWorkspaceHandle>();
				groupByRepo.put(repo, list);
			}
			IFlowNodeHandle flowNodeHandle = entry.getFlowNode();
			if (flowNodeHandle instanceof IWorkspaceHandle) {
				IWorkspaceHandle workspaceHandle = (IWorkspaceHandle)flowNodeHandle;
				list.add(workspaceHandle);
			} else {
				StatusUtil.log(MultiRepoConnectionQuery.class, flowNodeHandle.toString());
			}
		}
		return groupByRepo;
	}

	/**
	 * Resolves in this order: the remote URI with the remote UUID (a lookup failure is ignored),
	 * the URI alone, the flow node handle's origin if it is a repository, and finally defaultRepo.
	 * The result is null only when all of these give nothing.
	 */
	public static ITeamRepository getTeamRepository(IFlowEntry entry, ITeamRepository defaultRepo) {
		ITeamRepository repo = null;
		if (repo == null) {
			String remoteRepositoryURI = entry.getRemoteRepositoryURI();
			UUID remoteRepositoryUUID = entry.getRemoteRepositoryIdentifier();
			if (remoteRepositoryURI != null) {
				if (remoteRepositoryUUID != null) {
					try {
						repo = RepositoryUtils.getTeamRepository(remoteRepositoryUUID, remoteRepositoryURI, 0);
					} catch (TeamRepositoryException e) {
						// ignore
					}
				} else {
					repo = RepositoryUtils.getTeamRepository(remoteRepositoryURI);
				}
			}
		}
		if (repo == null) {
			Object origin = entry.getFlowNode().getOrigin();
			if (origin instanceof ITeamRepository) {
				repo = (ITeamRepository)origin;
			}
		}
		if (repo == null) {
			repo = defaultRepo;
		}
		return repo;
	}

	/**
	 * Each repository gets one batched connection fetch. A null in the results is paired by index
	 * with the requested handle and logged as not found, and a failed fetch for one repository is
	 * logged while the others continue. Each fetch is given as many ticks as there are
	 * repositories, out of one tick per entry; for example, 6 entries in 2 repositories give each
	 * fetch 2 of 6 ticks.
	 */
	public static List<IWorkspaceConnection> getWorkspaceConnections(ITeamRepository repo, List<IFlowEntry> flowEntries, IProgressMonitor monitor) throws TeamRepositoryException {
		SubMonitor sub = SubMonitor.convert(monitor, flowEntries.size());
		List<IWorkspaceConnection> connections = new ArrayList<IWorkspaceConnection>();
		Map<ITeamRepository, List<IWorkspaceHandle>> entries = groupByRepository(flowEntries, repo);
		for (ITeamRepository repository : entries.keySet()) {
			IWorkspaceManager workspaceManager = SCMPlatform.getWorkspaceManager(repository);
			List<IWorkspaceHandle> workspaces = entries.get(repository);
			try {
				List<? extends IWorkspaceConnection> fetched = workspaceManager.getWorkspaceConnections(workspaces, sub.newChild(entries.values().size()));
				for (int i=0; i<fetched.size(); i++) {
					IWorkspaceConnection connection = fetched.get(i);
					if (connection == null) {
						ItemNotFoundException e = new ItemNotFoundException(workspaces.get(i));
						StatusUtil.log(FlowNodesCommand.class, e);
					} else {
						connections.add(connection);
					}
				}
			} catch (TeamRepositoryException e) {
				StatusUtil.log(FlowNodesCommand.class, e);
			}
		}
		return connections;
	}

	/**
	 * Connections are grouped by repository so each group's owners are fetched in one call. Owners
	 * come back in request order and are paired with connections by index, and every fetch shares
	 * the same monitor.
	 */
	public static Map<IWorkspaceConnection, String> getOwnerNames(Collection<IWorkspaceConnection> workspaces, IProgressMonitor monitor) throws TeamRepositoryException {
		HashMap<ITeamRepository, List<IWorkspaceConnection>> wsByRepo = new HashMap<ITeamRepository, List<IWorkspaceConnection>>();
		for (IWorkspaceConnection ws : workspaces) {
			List<IWorkspaceConnection> conns = wsByRepo.get(ws.teamRepository());
			if (conns == null) {
				conns = new ArrayList<IWorkspaceConnection>();
				wsByRepo.put(ws.teamRepository(), conns);
			}
			conns.add(ws);
		}
		Map<IWorkspaceConnection, String> result = new HashMap<IWorkspaceConnection, String>();
		for (ITeamRepository r : wsByRepo.keySet()) {
			List<IWorkspaceConnection> conns = wsByRepo.get(r);
			List<IAuditableHandle> ownerHandles = new ArrayList<IAuditableHandle>();
			for (IWorkspaceConnection workspace : conns) {
				ownerHandles.add(workspace.getOwner());
			}
			List<IAuditable> owners = r.itemManager().fetchCompleteItems(ownerHandles, IItemManager.DEFAULT, monitor);
			int i = 0;
			for (IWorkspaceConnection workspace : conns) {
				IAuditable owner = owners.get(i++);
				result.put(workspace, getName(owner));
			}
		}
		return result;
	}

	/**
	 * Contributors and process areas give their own names; any other owner, including null, gets a
	 * fixed message string.
	 */
	public static String getName(IAuditable owner) {
		if (owner instanceof IContributor) {
			IContributor contributor = (IContributor)owner;
			return contributor.getName();
		} else if (owner instanceof IProcessArea) {
			IProcessArea processArea = (IProcessArea)owner;
			return processArea.getName();
		} else {
			return Messages.FlowNodesCommand_0;
		}
	}

	/**
	 * The outgoing count moves from the node's current value to the number of accept-source
	 * entries in its flow table, and those entries' UUIDs decide which collaborations are kept or
	 * created.
	 */
	private void createUpdateArgs(FlowNode flowNode, Map<UUID, FlowNode> adding, IProgressMonitor monitor) throws TeamRepositoryException, OperationFailedException {
		IFlowTable flowTable = getFlowTable(flowNode, monitor);
		List<IFlowEntry> deliverTargets = flowTable.acceptSources();
		add(new UpdateArg(flowNode, FlowNode.PropertyId.OUTGOING_COUNT, flowNode.getOutgoingCount(), deliverTargets.size()));
		Set<UUID> deliverUUIDs = new HashSet<UUID>();
		for (IFlowEntry entry : deliverTargets) {
			deliverUUIDs.add(entry.getFlowNode().getItemId());
		}
		
		createCollaborationUpdateArgs(flowNode, adding, deliverUUIDs);
		createFlowUpdateArgs(flowNode, adding, flowTable);
	}


	private IFlowTable getFlowTable(FlowNode flowNode, IProgressMonitor monitor) throws TeamRepositoryException {
		IWorkspaceConnection workspaceConnection = flowNode.getWorkspaceConnection(monitor);
		return workspaceConnection.getFlowTable();
	}

	/**
	 * Drops outgoing collaborations whose target is neither being processed nor listed in the flow
	 * table, updating the target's INCOMING and then the node's OUTGOING in one batch. Targets in
	 * adding are skipped here because their own first pass already reconciled their incoming side.
	 */
	private void createCollaborationUpdateArgs(FlowNode flowNode, Map<UUID, FlowNode> adding, Set<UUID> deliverUUIDs) throws OperationFailedException, TeamRepositoryException {
		List<Collaboration> toRemove = new ArrayList<Collaboration>();
		for (Collaboration collaboration : flowNode.getCollaborations()) {
			FlowNode target = collaboration.getTarget();
			if (!adding.containsKey(target.getUUID()) && !deliverUUIDs.contains(target.getUUID())) { // ignore new updates
				Collection<Collaboration>[] oldValue = addRemove(collaboration, null);
				Collection<Collaboration>[] newValue = addRemove(null, collaboration);
				add(new UpdateArg(target, FlowVisNode.PropertyId.INCOMING, oldValue, newValue));
				toRemove.add(collaboration);
			}
		}
		if (toRemove.size() > 0) {
			add(new UpdateArg(flowNode, FlowVisNode.PropertyId.OUTGOING, addRemove(toRemove, null), addRemove(null, toRemove)));
		}
		for (UUID uuid : deliverUUIDs) {
			boolean addingTarget = false;
			// A target missing from the diagram is looked up among the nodes being processed and
			// flagged as new; a UUID found in neither is ignored.
			FlowNode targetFlowNode = diagram.getFlowNode(uuid);
			if (targetFlowNode == null) {
				// We will need to check if its a new add
				targetFlowNode = adding.get(uuid);
				addingTarget = true;
			}
			// A collaboration is created only when the node has no existing connection to that
			// target.
			if (targetFlowNode != null && !flowNode.hasConnection(targetFlowNode)) {
				updateAddTargetCollaboration(flowNode, targetFlowNode, addingTarget);
			}
		}
		add(new UpdateArg(flowNode, FlowNode.PropertyId.COLLABORATION_DATE, new Date()));
	}

	private void createFlowUpdateArgs(FlowNode flowNode, Map<UUID, FlowNode> adding, IFlowTable flowTable) {
		Date now = new Date();
		addFlowUpdateArg(flowNode, adding, FlowNode.PropertyId.DEFAULT_FLOW, flowTable.getDefaultAcceptFlow());
		add(new UpdateArg(flowNode, FlowNode.PropertyId.DEFAULT_FLOW_DATE, now));
		addFlowUpdateArg(flowNode, adding, FlowNode.PropertyId.CURRENT_FLOW, flowTable.getCurrentAcceptFlow());
		add(new UpdateArg(flowNode, FlowNode.PropertyId.CURRENT_FLOW_DATE, now));
	}

	/**
	 * The same old and new value pair is used for the target's INCOMING and the source's OUTGOING.
	 * The incoming count is raised by one, for example from 3 to 4, only for a target already in
	 * the diagram and a source from another repository than the util's, since the workspace query
	 * in initConnections covers only the util's repository.
	 */
	protected void updateAddTargetCollaboration(FlowNode flowNode, FlowNode targetFlowNode, boolean addingTarget) throws OperationFailedException, TeamRepositoryException {
		Collaboration collaboration = new Collaboration(flowNode, targetFlowNode);
		Collection<Collaboration>[] oldValue = addRemove(null, collaboration);
		Collection<Collaboration>[] newValue = addRemove(collaboration, null);
		add(new UpdateArg(targetFlowNode, FlowVisNode.PropertyId.INCOMING, oldValue, newValue));
		add(new UpdateArg(flowNode, FlowVisNode.PropertyId.OUTGOING, oldValue, newValue));
		if (!addingTarget && !flowNode.getTeamRepository().equals(getUtil().getRepository())) {
			int incomingCount = targetFlowNode.getIncomingCount();
			add(new UpdateArg(targetFlowNode, FlowNode.PropertyId.INCOMING_COUNT, incomingCount, incomingCount + 1));
		}
	}
	
	/**
	 * A null flow entry, or a UUID found neither in the diagram nor among the processed nodes,
	 * queues the property with a null flow node.
	 */
	private void addFlowUpdateArg(FlowNode flowNode, Map<UUID, FlowNode> adding, FlowNode.PropertyId id, IFlowEntry newFlowEntry) {
		FlowNode newFlow = null;
		if (newFlowEntry != null) {
			UUID uuid = newFlowEntry.getFlowNode().getItemId();
			newFlow = diagram.getFlowNode(uuid);
			if (newFlow == null) {
				// We will need to check if its a new add
				newFlow = adding.get(uuid);
			}
		}
		add(new UpdateArg(flowNode, id, newFlow));
	}

}
