/*
 * Builds a graph of items reached from a root item while diffing a source and a target
 * configuration. Nodes are keyed by item id and also grouped by item type. Callers mark items with
 * visit and report each referrer-referent pair through addDependency, which creates nodes on first
 * sight. When the referent's type has a registered diff handler, its diff item is filed under the
 * nearest such ancestor's diff item. If no stored result exists for that type, the diff service
 * computes one first. The per-type maps, the handle list and the indented printGraph text are read
 * out afterwards.
 */
package com.ibm.rqm.common.service.internal.diff.util;

import com.ibm.rqm.common.diff.util.DiffFactory;
import com.ibm.rqm.common.rest.diff.dto.DiffConfigurationItem;
import com.ibm.rqm.common.rest.diff.dto.DiffConfigurationResult;
import com.ibm.rqm.common.rest.diff.dto.TypedDiffConfigurationItemList;
import com.ibm.rqm.common.service.IDiffRepositoryService;
import com.ibm.rqm.common.service.IDiffService;
import com.ibm.rqm.common.service.internal.rest.diff.DiffHandlerRegistryReader;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.service.vvc.model.IConfiguration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;

public class DependencyGraph {

	private IItem rootItem;

	/**
	 * One node per item id; getNode(IItemHandle) creates a node on a miss.
	 */
	private Map<UUID, Node> nodeMap;
	/**
	 * The same nodes grouped by item type, in creation order.
	 */
	private Map<IItemType, List<Node>> typeToNodesMap;
	/**
	 * Only visit and isVisited use this set, so an item can have a node without being marked
	 * visited.
	 */
	private Set<UUID> visited;
	private IDiffRepositoryService repository;
	private IDiffService diffService;
	private IConfiguration source, target;
	private boolean isCrossComponentRefactor = false;
	private boolean excludeResults = false;
	private DiffFactory diffFactory;
	private IProjectAreaHandle projectArea;
	/**
	 * The constructor overwrites this default with whatever value is passed, including null.
	 */
	private IItemHandle parentScopingItem = IDiffRepositoryService.PROJECT_SCOPE;
	
	private Logger logger;
	
	/**
	 * init must run first because addNode writes to the maps. repository, configurations and
	 * scoping item are assigned before the root node is added because the Node constructor looks
	 * up stored diff results. diffService must be non-null here since its logger is read.
	 */
	public DependencyGraph(IItem rootItem, IDiffRepositoryService repository, IDiffService diffService,
			                         IProjectAreaHandle projectArea, IItemHandle parentScopingItem, IConfiguration source, IConfiguration target,
		       		                        DiffConfigurationItem diffItem, boolean isCrossComponentRefactor, boolean excludeResults)  {
		init(rootItem);
		this.diffService = diffService;
		this.repository = repository;
		this.projectArea = projectArea;
		this.source = source;
		this.target = target;
		this.parentScopingItem = parentScopingItem;
		this.isCrossComponentRefactor = isCrossComponentRefactor;
		this.excludeResults = excludeResults;
		addNode(rootItem, diffItem);
		this.logger = diffService.getLogger();
		if (logger.isDebugEnabled() ) {
		  logger.debug(new StringBuilder("DependencyGraph Ctor for ").append(rootItem.getItemType().getName()).toString());
		}
		
	}
	private void init(IItem rootItem) {
		this.rootItem = rootItem;
		nodeMap = new HashMap<UUID, Node>();
		typeToNodesMap = new HashMap<IItemType, List<Node>>();
		visited = new HashSet<UUID>();
		diffFactory = DiffFactory.INSTANCE;
	}

	/**
	 * The child's referrer is overwritten each time it is referred to again, so the upward walk in
	 * Node.addDependency follows the most recent referrer.
	 */
	public void addDependency(IItemHandle referrer, IItemHandle referent) throws TeamRepositoryException {
		Node node = getNode(referrer);
		Node child = getNode(referent);
		child.setReferrer(referrer);
		node.addDependency(child);
		if (logger.isDebugEnabled() ) {
			logger.debug(new StringBuilder("adding dependency from ").append(referrer.getItemType().getName()).append(" ").append(referrer.getItemId().getUuidValue()).append(" TO ").append(referent.getItemType().getName()).append(" ").append(referent.getItemId().getUuidValue()).toString());
		}
	}

	private Node getNode(IItemHandle handle) {
		Node node = nodeMap.get(handle.getItemId());
		if (node == null) { 
			node = addNode(handle);
		}
		return node;
	}

	/**
	 * Unlike the handle variant, this never creates a node and returns null for an unknown id.
	 */
	private Node getNode(DiffConfigurationItem diffItem) {
		return nodeMap.get(diffItem.getItemId());
	}

	/**
	 * Without a diffItem, the Node constructor derives one from the stored diff result or a
	 * placeholder.
	 */
	private Node addNode(IItemHandle handle, DiffConfigurationItem diffItem) {
		// the logger is not yet set while the root node is added from the constructor
		if (logger != null && logger.isDebugEnabled()) {
			logger.debug(new StringBuilder("**adding Node for ").append(handle.getItemType().getName()).append(" ").append(handle.getItemId().getUuidValue()).toString());
		}
		Node node = (diffItem  != null) ? new Node(handle, diffItem) :  new Node(handle);
		nodeMap.put(handle.getItemId(), node);
		List<Node> nodes = typeToNodesMap.get(handle.getItemType());
		if (nodes == null) {
			nodes = new ArrayList<Node>();
			typeToNodesMap.put(handle.getItemType(), nodes);
		}
		nodes.add(node);
		return node;
	}
	private Node addNode(IItemHandle referrer) {
		return addNode(referrer, null);
	}

	public void visit(IItemHandle handle) {
		if (logger.isDebugEnabled() ) {
			logger.debug(new StringBuilder("adding to graph ").append(handle.getItemType().getName()).append(" ").append(handle.getItemId().getUuidValue()).toString());
		}
		visited.add(handle.getItemId());
	}

	public boolean isVisited(IItemHandle handle) {
		return visited.contains(handle.getItemId());
	}

	/**
	 * The root is skipped by reference identity; it matches because the root node was built from
	 * rootItem itself. Order follows the HashMap.
	 */
	public List<IItemHandle> getHandleList() {
		List<IItemHandle> handles = new ArrayList<IItemHandle>();
		Collection<Node> nodes = nodeMap.values();
		for (Node node : nodes) {
			if (node.getHandle() != this.rootItem) {
				handles.add(node.getHandle());
			}
		}
		return handles;
	}
	/**
	 * Each type maps to its nodes' diff items in node-creation order.
	 */
	public Map<IItemType, List<DiffConfigurationItem>> getDiffConfigurationItemsMap() {

		Map<IItemType, List<DiffConfigurationItem>> map = new HashMap<IItemType, List<DiffConfigurationItem>>();
		Set<IItemType> itemTypes = typeToNodesMap.keySet();
		for (IItemType itemType : itemTypes) {
			List<Node> nodes = typeToNodesMap.get(itemType);
			List<DiffConfigurationItem> diffItems = toDiffConfigurationItemsList(nodes);
			map.put(itemType, diffItems);
		}
		return map;
	}
	private List<DiffConfigurationItem> toDiffConfigurationItemsList(List<Node> nodeList) {
		List<DiffConfigurationItem> result = new ArrayList<DiffConfigurationItem>();
		Iterator<Node> nodeIter = nodeList.iterator();
		while(nodeIter.hasNext()) {
			Node node = nodeIter.next();
			result.add(node.getDiffConfigurationItem());
		}
		return result;
	}

	/**
	 * An id with no node leads to a NullPointerException here.
	 */
	public DiffConfigurationItem getDiffConfigurationItem(UUID itemId) {
		Node node = nodeMap.get(itemId);
		return node.getDiffConfigurationItem();
	}

	public void printGraph(StringBuilder builder) {
		Node node = getNode(rootItem);
		node.printGraph(builder, 0);
	}

	/**
	 * Holds an item handle, the diff item describing it, and the referrer that last pointed to it.
	 */
	class Node {

		private IItemHandle handle;
		private DiffConfigurationItem diffItem;
		private IItemHandle referrer;

		/**
		 * The diff item comes from the repository result for the item's type, or a placeholder
		 * with -1 and an empty string.
		 */
		public Node(IItemHandle handle, IItemHandle referrer) {
			this.handle = handle;
			this.referrer = referrer;
			this.diffItem = DependencyGraph.this.getDiffConfigurationItem(handle);
		}
		public Node(IItemHandle handle) {
			this(handle, (IItemHandle) null);
		}

		/**
		 * The repository lookup in the delegated constructor still runs before the supplied
		 * diffItem replaces its result.
		 */
		public Node(IItemHandle handle, DiffConfigurationItem diffItem ) {
			this(handle, (IItemHandle) null);
			this.diffItem = diffItem;
		}		
		
		public void setReferrer(IItemHandle referrer) {
			this.referrer = referrer;
		}
		public void setDiffConfigurationItem(DiffConfigurationItem diffItem) {
			this.diffItem = diffItem;
		}
		public DiffConfigurationItem getDiffConfigurationItem() {
			return diffItem;
		}

		private IItemHandle getReferrer() {
			return referrer;
		}
		private IItemHandle getHandle() {
			return handle;
		}

		/**
		 * Referents without a diff handler are ignored, though their referrer was already set.
		 * Example: A (handled) refers to B (not handled) refers to C (handled). addDependency(A,B)
		 * returns early. addDependency(B,C) walks from B to A and files C's diff item in A's list
		 * for C's type. The walk needs every unhandled node on the chain to have a referrer.
		 */
		public void addDependency(Node referentNode) throws TeamRepositoryException {
			IItemType referentItemType = referentNode.getHandle().getItemType();
			if (!isTopLevelItemType(referentItemType) )
				return;
			// walk up the referrer chain to the nearest top level item
			IItemType itemType = handle.getItemType();
			Node node = this;
			while (!isTopLevelItemType(itemType)) {
				node = getNode(node.getReferrer());
				itemType = node.getHandle().getItemType();
			}
			TypedDiffConfigurationItemList list = node.getTypedDiffConfigurationList(referentItemType);
			DiffConfigurationItem diffItem = referentNode.getDiffConfigurationItem();
			DiffConfigurationResult result = getDiffConfigurationResult(referentItemType);
			// With no stored result the diff service computes one. The referent takes the matching
			// item from that result when it differs, and the item is recorded as indirectly merged
			// there as well as under the ancestor. If diffService is null, the else branch adds
			// the item as is.
			if (result == null && diffService != null) {
				result = diffService.diffConfigurations(referentItemType, projectArea, source, target);
				DiffConfigurationItem resultDiffItem = DependencyGraph.this.getDiffConfigurationItem(referentNode.getHandle(), result);
				if (resultDiffItem != null && diffItem != resultDiffItem) {
					referentNode.setDiffConfigurationItem(resultDiffItem);
					diffItem = resultDiffItem;
				}
				List<DiffConfigurationItem> indirectList = result.getItemsIndirectlyMerged();
				indirectList.add(diffItem);
				list.getItems().add(diffItem);
			} else {
				list.getItems().add(diffItem);
			}
		}

		/**
		 * Matches on the type name and keeps the last match. When none matches, it creates a list
		 * and appends it to this node's diff item.
		 */
		public TypedDiffConfigurationItemList getTypedDiffConfigurationList(IItemType itemType){
			List<TypedDiffConfigurationItemList> lists = diffItem.getItemsIndirectlyMerged();
			TypedDiffConfigurationItemList result = null;
			for (TypedDiffConfigurationItemList list : lists) {
				if (list.getItemType().equals(itemType.getName())) {
					result = list;
				}
			}
			if (result == null) {
				result = diffFactory.createTypedDiffConfigurationItemList();
				result.setItemType(ItemUtil.typeToName(itemType));
				lists.add(result);
			}
			return result;
		}

		/**
		 * Asks for a typed list for every type in the graph, so printing adds empty typed lists to
		 * each visited node's diff item.
		 */
		public void printGraph(StringBuilder builder, int indentLevel) {
			String indent = getIndent(indentLevel);
			builder.append(new StringBuilder(indent).append(handle.getItemType().getName()).append(": ").append(getName(handle)).append("\n").toString());
			Set<IItemType> itemTypes = typeToNodesMap.keySet();
			for (IItemType itemType : itemTypes) {
				TypedDiffConfigurationItemList list = getTypedDiffConfigurationList(itemType);
				List<DiffConfigurationItem> diffItems = list.getItems();
				for (DiffConfigurationItem diffItem :  diffItems) {
					Node node = getNode(diffItem);
					node.printGraph(builder, indentLevel+1);
				}
			}
		}
	}

	/**
	 * A type counts as top level when the diff handler registry returns a handler. Any exception
	 * from the lookup counts as not top level.
	 */
	private boolean isTopLevelItemType(IItemType itemType) {
		try {
			if (DiffHandlerRegistryReader.getInstance().getDiffHandler(itemType) != null) {
				return true;
			}
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * Returns null without a repository; otherwise returns the stored result for both
	 * configurations, the type and the scoping item, which may itself be null.
	 */
	public DiffConfigurationResult getDiffConfigurationResult(IItemType itemType) {
		if (repository != null) {
			return repository.getResult(source, target, itemType, this.parentScopingItem);
		}
		return null;
	}

	public DiffConfigurationItem getDiffConfigurationItem(IItemHandle handle) {
		if (repository != null) {
			DiffConfigurationResult result = getDiffConfigurationResult(handle.getItemType());
			if (result != null) {
				DiffConfigurationItem diffItem = getDiffConfigurationItem(handle, result);
				if (diffItem != null) {
					return diffItem;
				}
			}
		}
		return diffFactory.createDiffConfigurationItem(handle.getItemId(), -1, "");
	}

	/**
	 * Searches modified, then source-only, then target-only items, comparing UUID strings. It
	 * returns the first match, or null when the id appears in none of them.
	 */
	public DiffConfigurationItem getDiffConfigurationItem(IItemHandle handle, DiffConfigurationResult result) {
		String itemId = handle.getItemId().getUuidValue();
		Iterator<List<DiffConfigurationItem>> listOfListIter =  Arrays.asList((List<DiffConfigurationItem>) result.getItemsModified(),
				(List<DiffConfigurationItem>) result.getItemsOnlyInSource(), (List<DiffConfigurationItem>) result.getItemsOnlyInTarget()).iterator();
		while (listOfListIter.hasNext()) {
			List<DiffConfigurationItem> list = listOfListIter.next();
			Iterator<DiffConfigurationItem> iter = list.iterator();
			while (iter.hasNext()) {
				DiffConfigurationItem diffItem = iter.next();
				if (diffItem.getItemId().getUuidValue().equals(itemId))
					return diffItem;
			}
		}
		return null;
	}

	/**
	 * Uses the EMF "name" feature when the full state is loaded and the class has one; otherwise
	 * it falls back to the UUID string.
	 */
	private String getName(IItemHandle handle) {
		if (handle.hasFullState()) {
			IItem item = (IItem) handle.getFullState();
			EObject eItem = (EObject) item;
			EClass eClass = eItem.eClass();
			EStructuralFeature nameFeature = eClass.getEStructuralFeature("name"); //$NON-NLS-1$
			if (nameFeature == null)
				return handle.getItemId().getUuidValue();
			return (String) eItem.eGet(nameFeature);
		} else {
			return handle.getItemId().getUuidValue();
		}
	}

	/**
	 * Four spaces per level, e.g. level 2 gives eight spaces; zero or negative gives an empty
	 * string.
	 */
	private String getIndent(int howMuch) {
		StringBuilder builder = new StringBuilder();
		while (howMuch-- > 0)
			builder.append("    ");
		return builder.toString();
	}

	public IConfiguration getSource() {
		return source;
	}

	public IConfiguration getTarget() {
		return target;
	}

	/**
	 * Stored for callers; nothing in this class reads this flag or excludeResults.
	 */
	public boolean isCrossComponentRefactor() {
		return isCrossComponentRefactor;
	}

	public boolean isExcludeResults() {
		return excludeResults;
	}
}
