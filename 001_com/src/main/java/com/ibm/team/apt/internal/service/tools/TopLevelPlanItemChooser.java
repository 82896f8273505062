/*
 * Decides which plan items a plan shows at top level by building a parent graph over the plan's
 * work items. fetchInitiallyIncludedPlanItems first loads every plan item row into a map of nodes
 * keyed by item UUID string. It then queries parent links among all of them in chunks, recording a
 * parent on each node, or marking the node as a nested top-level item when its parent is not a
 * loaded plan item or would form a cycle. Top-level nodes are then included and their subtrees
 * walked, so that an item whose group differs from its parent's is included together with its not
 * yet included ancestors. Nodes still not included are reported separately, and PerfMeter begin
 * and end calls bracket each phase.
 */
package com.ibm.team.apt.internal.service.tools;

import com.ibm.team.apt.internal.common.rest.items.dto.ResultDTO;
import com.ibm.team.apt.internal.service.rest.PerfMeter;
import com.ibm.team.apt.internal.service.tools.AbstractPlanResolveHelper.PlanItemInfo;
import com.ibm.team.apt.internal.service.tools.GroupIdProviderFactory.IGroupIdProvider;
import com.ibm.team.apt.internal.service.utils.ReferenceUtils;
import com.ibm.team.links.common.IItemReference;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.ILinkQueryPage;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.factory.IReferenceFactory;
import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.links.service.ILinkServiceLibrary;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.workitem.common.model.IWorkItemHandle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class TopLevelPlanItemChooser {

    /**
     * Zero-length array passed to toArray only for its type; toArray then allocates an array of
     * the list's size.
     */
    private static final IReference[] EMPTY = new IReference[0];
    
    /**
     * Supplies the link service and the row iterator over the plan's work items.
     */
    private AbstractPlanResolveHelper fPlanResolveHelper;
    private final PerfMeter fPerfMeter;
    
    
    public TopLevelPlanItemChooser(AbstractPlanResolveHelper planResolveHelper, PerfMeter perfMeter) {
        fPlanResolveHelper = planResolveHelper;
        fPerfMeter = perfMeter;
    }
    
    /**
     * Appends to the caller's topLevelItems and notIncludedItems and returns a new list of nested
     * top-level items; the result count is set to the number of distinct plan items loaded. The
     * link pass must run before the loop, since it records the parents and nested flags the loop
     * reads.
     */
    public Collection<PlanItemInfo> fetchInitiallyIncludedPlanItems(ResultDTO result, Collection<PlanItemInfo> topLevelItems, Collection<PlanItemInfo> notIncludedItems, IGroupIdProvider groupIdProvider, LinkInfoAttribute linkInfo) throws TeamRepositoryException {
        fPerfMeter.begin();
        
        HashMap<String,PlanItemInfoNode> allPlanItemInfoNodes = fetchAllPlanItemsNodes(groupIdProvider);
        result.setCount(allPlanItemInfoNodes.size());

        Collection<PlanItemInfo> nestedTopLevelItems = new ArrayList<AbstractPlanResolveHelper.PlanItemInfo>();        
        // With no plan items, no links are queried and both output collections are left untouched.
        if (!allPlanItemInfoNodes.isEmpty()) {
            retriveParentLinkInformation(allPlanItemInfoNodes, linkInfo);
            
            for (PlanItemInfoNode node: allPlanItemInfoNodes.values()) {
                if (node.isNestedTopLevelItem()) {
                    nestedTopLevelItems.add(node.planItemInfo());
                }
                if (node.isTopLevelItem()) {
                    topLevelItems.add(node.planItemInfo());
                    // Marking the node included before walking its subtree makes includeParents
                    // stop when it reaches this node.
                    node.setIncluded();
                    fPerfMeter.begin("handleMismatchingGroup[]");
                    handleMismatchingGroup(topLevelItems, null, node);
                    fPerfMeter.end();
                }
            }
            
            // Runs only after every top-level subtree has been walked, because those walks can
            // include further nodes.
            for (PlanItemInfoNode node: allPlanItemInfoNodes.values()) {
                if (!node.isIncluded()) {
                    notIncludedItems.add(node.planItemInfo());
                }
            }
        }

        fPerfMeter.end();
        return nestedTopLevelItems;
    }

    /**
     * Finds links of the single type given by linkInfo among all loaded nodes and hands each
     * page's links to updateNodesWithLinks.
     */
    private void retriveParentLinkInformation(HashMap<String,PlanItemInfoNode> allPlanItemInfoNodes, LinkInfoAttribute linkInfo) throws TeamRepositoryException {
        fPerfMeter.begin();

        ILinkService linkService = (ILinkService) fPlanResolveHelper.getService(ILinkService.class);
        ILinkServiceLibrary linkService2 = (ILinkServiceLibrary) linkService.getServiceLibrary(ILinkServiceLibrary.class);
        IReferenceFactory rfFactory = IReferenceFactory.INSTANCE;
        List<IReference> wholeList = new ArrayList<IReference>(allPlanItemInfoNodes.size());
        for (PlanItemInfoNode n: allPlanItemInfoNodes.values()) {
            IItemReference rf = rfFactory.createReferenceToItem(n.planItemInfo().handle);
            wholeList.add(rf);
        }
        String[] linkType = new String[] { linkInfo.getLinkType() };
        // allRefs keeps the full set of references to serve as targets, while wholeList is
        // consumed chunk by chunk to supply the sources.
        IReference[] allRefs = wholeList.toArray(EMPTY);
        do {
            // Links are queried in chunks of at most 2048 references; a list of 5000 references
            // splits into three chunks of 2048, 2048 and 904.
            int len = Math.min(wholeList.size(), 2048);
            // subList is a view of wholeList, so clearing it below removes these references from
            // wholeList and ends the loop after the last chunk.
            List<IReference> subList = wholeList.subList(0, len);
            IReference[] sources = subList.toArray(EMPTY);
            // Each source chunk is queried against every target chunk, so links crossing chunks
            // are found as well.
            for (int start = 0; start < allRefs.length; start += 2048) {
                // With 5000 references there are three source chunks, each queried against three
                // target chunks, so findLinks runs nine times.
                IReference[] targets = Arrays.copyOfRange(allRefs, start, Math.min(allRefs.length, start + 2048));
                fPerfMeter.begin("ILinkServiceLibrary.findLinks(s)");
                ILinkQueryPage p1 = linkService2.findLinks(linkType, false, sources, null, true, targets, null, true );
                fPerfMeter.end();
                updateNodesWithLinks(allPlanItemInfoNodes, p1.getAllLinksFromHereOn().iterator(), linkInfo);
            }
            
            subList.clear(); // removes the processed chunk from the whole list
        } while (!wholeList.isEmpty());

        fPerfMeter.end();
    }
    
    /**
     * A PlanItemInfoNodeSelector built from the group id provider turns each row into a node; null
     * rows are skipped, and a later row with the same item UUID replaces the earlier one.
     */
    private HashMap<String, PlanItemInfoNode> fetchAllPlanItemsNodes(IGroupIdProvider groupIdProvider) throws TeamRepositoryException {
        fPerfMeter.begin();
        DataRowIterator<PlanItemInfoNode> dataIter =  fPlanResolveHelper.createWorkItemInfoIterator(new PlanItemInfoNodeSelector(groupIdProvider));

        HashMap<String,PlanItemInfoNode> nodes = new HashMap<String, PlanItemInfoNode>();
        try {
            while (dataIter.hasNext()) {
                PlanItemInfoNode next = dataIter.next();
                if (next != null) {
                    nodes.put(next.planItemInfo().handle.getItemId().getUuidValue(), next);
                }
            }
        } finally {
            // Closed in finally so the iterator is released even when reading a row throws.
            dataIter.close();
        }

        fPerfMeter.end();
        return nodes;
    }

    /**
     * Depth first, children before the node itself. Example: a parent in group A has a child in
     * group B that is not yet included, so includeParents adds the child and its missing
     * ancestors. The root call passes a null parent, so the root is never compared with a parent.
     */
    private void handleMismatchingGroup(Collection<PlanItemInfo> topLevelItems, PlanItemInfoNode parentNode, PlanItemInfoNode processedNode) {
        List<PlanItemInfoNode> children = processedNode.getChildren();
        for (PlanItemInfoNode child: children) {
            handleMismatchingGroup(topLevelItems, processedNode, child);
        }

        if (!processedNode.isIncluded()) {
            if (parentNode != null && !parentNode.groupId().equals(processedNode.groupId())) {
                includeParents(topLevelItems, processedNode);
            }
        }
    }

    /**
     * Ancestors are added before the node, and recursion goes only into parents not yet included,
     * so an ancestor shared by two paths is added once and topLevelItems lists ancestors ahead of
     * their descendants.
     */
    private void includeParents(Collection<PlanItemInfo> topLevelItems, PlanItemInfoNode node) {
        List<PlanItemInfoNode>  parents = node.getParents();
        for (PlanItemInfoNode p : parents) {
            if (!p.isIncluded()) {
                includeParents(topLevelItems, p);
            }
        }
        topLevelItems.add(node.planItemInfo());
        node.setIncluded();
    }



    private void updateNodesWithLinks(HashMap<String,PlanItemInfoNode> uidToPlanItemInfoNodeMap, Iterator<ILink> linkIterator, LinkInfoAttribute linkInfo) {
        fPerfMeter.begin();
        boolean useTargetEndpoint = linkInfo.usesTargetEndpoint();
        while (linkIterator.hasNext()) {
            ILink link = linkIterator.next();

            // When linkInfo uses the target endpoint the roles swap: the link's target end is
            // treated as the child (sourceNode) and its source end as the parent.
            IReference targetRef = useTargetEndpoint ? link.getSourceRef(): link.getTargetRef();
            IReference sourceRef = useTargetEndpoint ? link.getTargetRef() : link.getSourceRef();

            IWorkItemHandle targetWorkItemHandle = ReferenceUtils.resolveReferenceToWorkItemHandle(targetRef, linkInfo.getContext());
            IWorkItemHandle sourceWorkItemHandle = ReferenceUtils.resolveReferenceToWorkItemHandle(sourceRef, linkInfo.getContext());
            // Links whose ends do not both resolve to work item handles are ignored, as are links
            // whose child end is not a loaded plan item.
            if (sourceWorkItemHandle != null && targetWorkItemHandle != null) {
                PlanItemInfoNode targetNode = uidToPlanItemInfoNodeMap.get(targetWorkItemHandle.getItemId().getUuidValue());
                PlanItemInfoNode sourceNode = uidToPlanItemInfoNodeMap.get(sourceWorkItemHandle.getItemId().getUuidValue());
                if (sourceNode != null) {
                    // treat this as top level item if one of the conditions are met
                    //  1) there is no parent
                    //  2) the parent is no PlanItem
                    //  3) there is a circular dependency - in this case we can only handle one direction
                    if (targetNode != null && noCircularDependency(sourceNode.planItemInfo().handle.getItemId(), targetNode)) {
                        // Within this class addParent is called only after the cycle check passes,
                        // so the parent graph stays acyclic and the recursive walks over it end.
                        sourceNode.addParent(targetNode);
                    } else {
                        sourceNode.setNestedTopLevelItem();
                    }
                }
            }
        }
        fPerfMeter.end();
    }

    /**
     * Checks before adding a parent relation that it will not cause a circular dependency.
     * 
     * @param sourceId
     * @param targetNode
     * @return <code>false</code> if the source is reached through the target or its parents
     */
    boolean noCircularDependency(UUID sourceId, PlanItemInfoNode targetNode) {
        // Example: B already has parent A, and a new link would make B the parent of A. The call
        // gets sourceId A and targetNode B; B is not A, but B's parent A matches, so false is
        // returned and A is marked as a nested top-level item instead.
        if (sourceId.equals(targetNode.planItemInfo().handle.getItemId())) {
            return false;
        }
        for (Iterator iterator = targetNode.getParents().iterator(); iterator.hasNext();) {
            PlanItemInfoNode target = (PlanItemInfoNode) iterator.next();
            // Every parent of each node is followed.
            if (!noCircularDependency(sourceId, target)) {
                return false;
            }
        }
        // Reached only when neither the target nor any ancestor reached through its parents is the
        // source.
        return true;
    }

}
