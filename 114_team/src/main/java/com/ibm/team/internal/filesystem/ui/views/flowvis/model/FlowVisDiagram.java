/*
 * Holds the state of a flow visualization diagram: a set of flow nodes, a set of notes, display
 * settings, and the repository's URI and UUID. Nodes are kept both in a set and in a UUID-keyed
 * map. The map is transient and is rebuilt on demand by lookups, so the set is what gets
 * serialized. Settings are read and written through property ids: the node and note lists change
 * through a two-element array of collections to add and to remove, and toggling a display flag
 * notifies the affected nodes or collaborations. toString renders the nodes and their
 * collaborations as Graphviz dot text.
 */
package com.ibm.team.internal.filesystem.ui.views.flowvis.model;

import com.ibm.team.internal.filesystem.ui.views.flowvis.FlowVisUtil;
import com.ibm.team.repository.common.UUID;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.ui.views.properties.IPropertySource;

/**
 * Class that depicts the file system change flows.
 * 
 */
public class FlowVisDiagram
	extends FlowVisModel
	implements IPropertySource, Serializable {

	private static final long serialVersionUID = -6481217861692933972L;
	private int animationSpeed;
	private Set<FlowNode> flowNodes;
	private Set<Note> notes;
	private int layoutDirection;
	private int router;
	private String repositoryURI;
	private String repositoryUUID;
	private boolean showDefaultLabels;
	private boolean showOnlyCurrent;
	private boolean showRepositoryWorkspaceName;
	private boolean showStreamOwner;
	/**
	 * Transient, so it is null after deserialization until setUtil is called again; the repository
	 * URI and UUID strings are not transient and do survive.
	 */
	private transient FlowVisUtil util;
	private int warnAddingFlowNodes;
	private double zoom;
	/**
	 * Transient cache from UUID to node. Deserialization leaves it null because the initializer
	 * does not run then, so every access goes through getFlowNodeMap or follows a call to it.
	 */
	private transient Map<UUID, FlowNode> flowNodeMap = new HashMap<UUID, FlowNode>();

	/**
	 * Standard constructor.
	 */
	public FlowVisDiagram(FlowVisUtil util) {
		// Sets up the empty collections and defaults first; setUtil then fills in the repository
		// fields and needs a non-null util.
		this();
		setUtil(util);
	}

	/**
	 * Constructor without a {@link FlowVisUtil}; the repository is not set.
	 */
	public FlowVisDiagram() {
		super();
		flowNodes = new HashSet<FlowNode>();
		notes = new HashSet<Note>();
		// repositoryURI and repositoryUUID stay null on this path, so getRepositoryUUID returns
		// null until setUtil runs.
		warnAddingFlowNodes = 5;
		layoutDirection = 4;
		animationSpeed = 250;
		showDefaultLabels = true;
		showOnlyCurrent = false;
		showRepositoryWorkspaceName = false;
		showStreamOwner = false;
		zoom = 1.0;
	}

	public void addFlowNode(FlowNode flowNode) {
		// Keeps the map and the set in step; a node whose UUID is already mapped replaces the
		// earlier map entry.
		getFlowNodeMap().put(flowNode.getUUID(), flowNode);
		flowNodes.add(flowNode);
	}

	public int getAnimationSpeed() {
		return animationSpeed;
	}

	/**
	 * Gets the FlowNode with the given UUID.
	 * 
	 * @param uuid the UUID of the flow node
	 * @return {@link FlowNode} or null if no mapping exists
	 */
	public FlowNode getFlowNode(UUID uuid) {
		// A map miss falls back to a linear scan of the set and caches any hit, which repopulates
		// the map lazily after deserialization; an unknown UUID costs a full scan on every call
		// and returns null.
		FlowNode flowNode = getFlowNodeMap().get(uuid);
		if (flowNode == null) {
			for (FlowNode node : flowNodes) {
				if (node.getUUID().equals(uuid)) {
					flowNode = node;
					// Using the field directly is safe here because getFlowNodeMap above has
					// already created the map.
					flowNodeMap.put(uuid, flowNode);
					break;
				}
			}
		}
		return flowNode;
	}
	
	/**
	 * Get the FlowNode mapping, creating it if needed.
	 * 
	 * @return the map from UUID to flow node
	 */
	private Map<UUID, FlowNode> getFlowNodeMap() {
		if (flowNodeMap == null) {
			flowNodeMap = new HashMap<UUID, FlowNode>();
		}
		return flowNodeMap;
	}

	public List<FlowNode> getFlowNodes() {
		// Returns a copy, so callers may iterate while the set changes, and edits to the list do
		// not reach the diagram.
		return new ArrayList<FlowNode>(flowNodes);
	}

	public List<Note> getNotes() {
		return new ArrayList<Note>(notes);
	}

	public int getLayoutDirection() {
		return layoutDirection;
	}

	public int getRouter() {
		return router;
	}

	public Date[] getRepoAccesses() {
		List<Date[]> dates = new ArrayList<Date[]>();
		// Gathers each node's access dates and lets FlowVisUtil.getDateRange combine them into one
		// result.
		for (FlowNode flowNode : getFlowNodes()) {
			dates.add(flowNode.getRepoAccesses());
		}
		return FlowVisUtil.getDateRange(dates);
	}

	public String getRepositoryURI() {
		return repositoryURI;
	}

	public UUID getRepositoryUUID() {
		// Stored as a string and parsed on each call; null when no util has supplied a repository
		// id.
		return (repositoryUUID == null ? null : UUID.valueOf(repositoryUUID));
	}

	public FlowVisUtil getUtil() {
		return util;
	}

	public int getWarnAddingFlowNodes() {
		return warnAddingFlowNodes;
	}

	public double getZoom() {
		return zoom;
	}
	
	public void setZoom(double zoom) {
		this.zoom = zoom;
	}
	
	public boolean isShowDefaultLabels() {
		return showDefaultLabels;
	}

	public boolean isShowOnlyCurrent() {
		return showOnlyCurrent;
	}

	public boolean isShowRepositoryWorkspaceName() {
		return showRepositoryWorkspaceName;
	}
	
	public boolean isShowStreamOwner() {
		return showStreamOwner;
	}

	private void removeFlowNode(FlowNode flowNode) {
		// Reached only through the FLOW_NODES property; removes from both structures so they stay
		// consistent.
		getFlowNodeMap().remove(flowNode.getUUID());
		flowNodes.remove(flowNode);
	}
	
	public void setUtil(FlowVisUtil util) {
		this.util = util;
		// Dereferences util and its repository, so neither may be null; a repository without an id
		// leaves repositoryUUID null.
		repositoryURI = util.getRepository().getRepositoryURI();
		repositoryUUID = (util.getRepository().getId() == null ? null : util.getRepository().getId().getUuidValue());
	}

	public void setWarnAddingFlowNodes(int warnAddingFlowNodes) {
		this.warnAddingFlowNodes = warnAddingFlowNodes;
		setChanged();
		notifyObservers(PropertyId.WARN_ADDING_FLOWS_NODES);
	}

	/**
	 * Converts the receiver into a Graphviz dot format diagram.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		// The repository URI is written unquoted as the graph name.
		builder.append("digraph ").append(getRepositoryURI()).append("{");
		int i = 0;
		Map<FlowNode, String> ids = new HashMap<FlowNode, String>();
		// Assigns ids n0, n1, ... in set iteration order. Both loops walk the same unmodified set,
		// so each node keeps one id. For two nodes where the first collaborates with the second,
		// the output is an edge line n0->n1; followed by one label line per node.
		for (FlowNode flowNode : flowNodes) {
			ids.put(flowNode, "n" + i++);
		}
		for (FlowNode flowNode : flowNodes) {
			String nodeId = ids.get(flowNode);
			for (Collaboration collaboration : flowNode.getCollaborations()) {
				String targetId = ids.get(collaboration.getTarget());
				builder.append("\n\t").append(nodeId).append("->").append(targetId).append(";");
			}
			builder.append("\n\t").append(nodeId).append("[label=\"")
					.append(flowNode.toString())
					.append("\"];");
		}
		builder.append("\n}");
		return builder.toString();
	}

	@Override
	public Object getPropertyValue(Object id) {
		// Ids that are not this class's PropertyId yield null; REPOSITORY has no case and also
		// yields null.
		PropertyId pid = FlowVisUtil.filter(PropertyId.class, id);
		if (pid == null) {
			return null;
		}
		switch (pid) {
		case ANIMATION_SPEED:
			return getAnimationSpeed();
		case FLOW_NODES:
			return getFlowNodes();
		case NOTES:
			return getNotes();
		case LAYOUT_DIRECTION:
			return getLayoutDirection();
		case ROUTER:
			return getRouter();
		case SHOW_DEFAULT_LABELS:
			return isShowDefaultLabels();
		case SHOW_ONLY_CURRENT:
			return isShowOnlyCurrent();
		case SHOW_REPOSITORY_WORKSPACE_NAME:
			return isShowRepositoryWorkspaceName();
		case SHOW_STREAM_OWNER:
			return isShowStreamOwner();
		case WARN_ADDING_FLOWS_NODES:
			return getWarnAddingFlowNodes();
		}
		return null;
	}
	
	@Override
	protected void setPropertyValue2(Object id, Object value) {
		PropertyId pid = FlowVisUtil.filter(PropertyId.class, id);
		if (pid == null) {
			return;
		}
		switch (pid) {
		case ANIMATION_SPEED:
			if (value instanceof Integer) {
				animationSpeed = ((Integer) value).intValue();
			}
			break;
		case FLOW_NODES:
			// Expects an array whose element 0 holds nodes to add and element 1 nodes to remove,
			// both non-null. Other element types are skipped, and any other value type is ignored.
			// Adds run before removes, so a node in both collections ends up removed.
			if (value instanceof Collection[]) {
				@SuppressWarnings("rawtypes")
				Collection[] addRemove = (Collection[]) value;
				@SuppressWarnings("rawtypes")
				Collection toAdd = (Collection) addRemove[0];
				@SuppressWarnings("rawtypes")
				Collection toRemove = (Collection) addRemove[1];
				for (Object o : toAdd) {
					if (o instanceof FlowNode) {
						FlowNode flowNode = (FlowNode) o;
						addFlowNode(flowNode);
					}
				}
				for (Object o : toRemove) {
					if (o instanceof FlowNode) {
						FlowNode flowNode = (FlowNode) o;
						removeFlowNode(flowNode);
					}
				}
			}
			break;
		case NOTES:
			// Same add-then-remove convention as FLOW_NODES, applied directly to the note set.
			if (value instanceof Collection[]) {
				@SuppressWarnings("rawtypes")
				Collection[] addRemove = (Collection[]) value;
				@SuppressWarnings("rawtypes")
				Collection toAdd = (Collection) addRemove[0];
				@SuppressWarnings("rawtypes")
				Collection toRemove = (Collection) addRemove[1];
				for (Object o : toAdd) {
					if (o instanceof Note) {
						Note note = (Note) o;
						notes.add(note);
					}
				}
				for (Object o : toRemove) {
					if (o instanceof Note) {
						Note note = (Note) o;
						notes.remove(note);
					}
				}
			}
			break;
		case LAYOUT_DIRECTION:
			if (value instanceof Integer) {
				layoutDirection = ((Integer) value).intValue();
			}
			break;
		case ROUTER:
			if (value instanceof Integer) {
				router = ((Integer) value).intValue();
			}
			break;
		case SHOW_DEFAULT_LABELS:
			if (value instanceof Boolean) {
				showDefaultLabels = ((Boolean) value).booleanValue();
				// After the flag changes, each collaboration of each node is marked changed and
				// its observers are notified with no argument.
				for (FlowNode flowNode : getFlowNodes()) {
					for (Collaboration collaboration : flowNode.getCollaborations()) {
						collaboration.setChanged();
						collaboration.notifyObservers();
					}
				}
			}
			break;
		case SHOW_ONLY_CURRENT:
			if (value instanceof Boolean) {
				showOnlyCurrent = ((Boolean) value).booleanValue();
				for (FlowNode flowNode : getFlowNodes()) {
					for (Collaboration collaboration : flowNode.getCollaborations()) {
						collaboration.setChanged();
						collaboration.notifyObservers();
					}
				}
			}
			break;
		case SHOW_REPOSITORY_WORKSPACE_NAME:
			if (value instanceof Boolean) {
				showRepositoryWorkspaceName = ((Boolean) value).booleanValue();
				// Each node's observers are notified with FlowNode's own property id rather than
				// this class's.
				for (FlowNode flowNode : getFlowNodes()) {
					flowNode.setChanged();
					flowNode.notifyObservers(FlowNode.PropertyId.SHOW_REPOSITORY_WORKSPACE_NAME);
				}
			}
			break;
		case SHOW_STREAM_OWNER:
			if (value instanceof Boolean) {
				showStreamOwner = ((Boolean) value).booleanValue();
				for (FlowNode flowNode : getFlowNodes()) {
					flowNode.setChanged();
					flowNode.notifyObservers(FlowNode.PropertyId.SHOW_STREAM_OWNER);
				}
			}
			break;
		case WARN_ADDING_FLOWS_NODES:
			if (value instanceof Integer) {
				// Assigns the value without notifying observers, unlike setWarnAddingFlowNodes.
				warnAddingFlowNodes = ((Integer) value).intValue();
			}
			break;
		}
	}

	public enum PropertyId {
		ANIMATION_SPEED,
		FLOW_NODES,
		NOTES,
		LAYOUT_DIRECTION,
		ROUTER,
		REPOSITORY,
		SHOW_DEFAULT_LABELS,
		SHOW_ONLY_CURRENT,
		SHOW_REPOSITORY_WORKSPACE_NAME,
		SHOW_STREAM_OWNER,
		WARN_ADDING_FLOWS_NODES
	}
}
