package com.ibm.team.apt.internal.service.tools;

import com.ibm.team.apt.internal.service.rest.PerfMeter;
import com.ibm.team.apt.internal.service.utils.ReferenceUtils;
import com.ibm.team.links.common.ILink;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.workitem.common.model.IWorkItemHandle;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Extension for TopLevelPlanItemChooser to process links between plan items
 * 
 */
public class TopLevelRelatedPlanItemChooser extends TopLevelPlanItemChooser {
    
    private boolean fUseDelayedChildrenLoading;
    
    public TopLevelRelatedPlanItemChooser(AbstractPlanResolveHelper planResolveHelper, PerfMeter perfMeter, boolean delayedChildrenLoading) {
        super(planResolveHelper, perfMeter);
        fUseDelayedChildrenLoading = delayedChildrenLoading;
    }

    /**
     * Looks in the placed nodes first, then in the additional nodes. Returns null if the item is
     * in neither map.
     */
    private PlanItemInfoNode findNode(IWorkItemHandle workItemHandle, HashMap<String, PlanItemInfoNode> uidToPlanItemInfoNodeMap, HashMap<String, PlanItemInfoNode> additionalUidToPlanItemInfoNodeMap) {
        PlanItemInfoNode node;
        String itemUID = workItemHandle.getItemId().getUuidValue();
        node = uidToPlanItemInfoNodeMap.get(itemUID);
        if(node == null) {
            node = additionalUidToPlanItemInfoNodeMap.get(itemUID);
        }
        return node;
    }

    @Override
    protected boolean shouldIncludeNodeAndItsParents(PlanItemInfoNode parentNode, PlanItemInfoNode processedNode) {
        
           /* Skip plan items added due to links and processed plan items already used, and plan items without parents */
           /* Normally we expect top parent to be the top ancestor for top level items, 
              if top parent is outside of fetched items and/or
              was added because of link to the item - we skip it */
        
        return fUseDelayedChildrenLoading?
                !processedNode.isAdditional() && !processedNode.isIncluded() && parentNode != null
                && (parentNode.groupId() == null || !parentNode.groupId().equals(processedNode.groupId()))
                :                            
                !processedNode.isAdditional() && !processedNode.isIncluded() && parentNode != null;
    }
    
    /**
     * Returns the node itself if it is placed. Otherwise it walks the parent chain up to the first
     * placed ancestor, and returns null if the chain ends or loops.
     */
    private PlanItemInfoNode findInplacedNode(PlanItemInfoNode node, HashMap<String, PlanItemInfoNode> uidToPlanItemInfoNodeMap, HashMap<String, PlanItemInfoNode> additionalUidToPlanItemInfoNodeMap) {

        PlanItemInfoNode inplacedNode = null;
        if(node != null) {
            String itemUID = node.planItemInfo().handle.getItemId().getUuidValue();
            inplacedNode = uidToPlanItemInfoNodeMap.get(itemUID);
        
            if(inplacedNode == null) {
                /* Added node has no parent in inplaced nodes.
                 * Walk additional nodes tree up to find a parent present in inplaced nodes.
                 */
                
                PlanItemInfoNode outplacedNode = additionalUidToPlanItemInfoNodeMap.get(itemUID);
                
                Set<String> seenParents = new HashSet<String>();
                
                while(inplacedNode==null && outplacedNode != null) {
                    // Always true here, because the loop condition already checks it.
                    if(outplacedNode!=null) { // inplaced node is not found, search next parent
                        PlanItemInfoNode parent = outplacedNode.getParent();
                        if(parent!=null && uidToPlanItemInfoNodeMap.get(parent.planItemInfo().handle.getItemId().getUuidValue()) != null) {
                            // direct parent is inplaced item - done.
                            inplacedNode = parent;
                        }
                        else { // parent is additional node or absent
                            outplacedNode = parent;
                        }
                        // Each parent id is recorded; meeting one a second time means a cycle, so
                        // the walk stops with no result.
                        if(parent!=null) {
                            // ensure there is no loop
                            if(!seenParents.add(parent.planItemInfo().handle.getItemId().getUuidValue())) {
                                // this item was already traversed
                                return inplacedNode; // inplacedNode is null here
                            }
                        }
                    }
                }
            }
        }
        
        return inplacedNode;
    }

    /**
     * For each link whose two ends both resolve to work items, links the nodes as parent and
     * child. Ends that are not found yet are collected and fetched in one batch at the end.
     */
    @Override
    protected void updateNodesWithLinks(HashMap<String, PlanItemInfoNode> uidToPlanItemInfoNodeMap, HashMap<String, PlanItemInfoNode> additionalUidToPlanItemInfoNodeMap, Iterator<ILink> linkIterator, LinkInfoAttribute linkInfo) throws TeamRepositoryException {
        
        fPerfMeter.begin("TopLevelRelatedPlanItemChooser.updateNodesWithLinks"); //$NON-NLS-1$
        
        /* Process all found links */
        
        HashSet<UUID> missingItemsUID = new HashSet<UUID>();
        
        while(linkIterator.hasNext()) {

            ILink link = linkIterator.next();
    
            IWorkItemHandle workItemHandle1 = ReferenceUtils.resolveReferenceToWorkItemHandle(link.getTargetRef(), linkInfo.getContext());
            IWorkItemHandle workItemHandle2 = ReferenceUtils.resolveReferenceToWorkItemHandle(link.getSourceRef(), linkInfo.getContext());
            
            if(workItemHandle2 != null && workItemHandle1 != null) {
                // We found two work items, involved into relationship - both from inplaced and additional items sets
                
                PlanItemInfoNode node1 = findNode(workItemHandle1, uidToPlanItemInfoNodeMap, additionalUidToPlanItemInfoNodeMap);
                PlanItemInfoNode inplacedNode1 = findInplacedNode(node1, uidToPlanItemInfoNodeMap, additionalUidToPlanItemInfoNodeMap);
                
                PlanItemInfoNode node2 = findNode(workItemHandle2, uidToPlanItemInfoNodeMap, additionalUidToPlanItemInfoNodeMap);
                PlanItemInfoNode inplacedNode2 = findInplacedNode(node2, uidToPlanItemInfoNodeMap, additionalUidToPlanItemInfoNodeMap);
                
                if(inplacedNode1 != null && inplacedNode2 != null) {
                    // both nodes present, update parent child relation from id
                	  if(inplacedNode1.planItemInfo().id < inplacedNode2.planItemInfo().id) {
                        // A node reached only through an additional ancestor has its parent
                        // direction switched before it is reattached.
                        if(node2 != inplacedNode2) {
                            node2.switchParentDirection();
                        }
                		  node2.addParent(node1);
                	  }
                    else  {
                        if(node1 != inplacedNode1) {
                            node1.switchParentDirection();
                        }
                        node1.addParent(node2);
                      }
                }
                else {
                    
                    // fetch the nodes which children cannot be found in inplaced items
                    
                    if(node1 == null) {
                        missingItemsUID.add(workItemHandle1.getItemId());
                    }
                    else if(node2 == null) {
                        missingItemsUID.add(workItemHandle2.getItemId());
                    }
                    else if(inplacedNode1 == null) {
                        node1.addParent(node2);
                    }
                    else if(inplacedNode2 == null){ 
                        node2.addParent(node1);
                    }
                }
            }
        }

        // fetch missing items detected above to build links on the next step
        
        if(!missingItemsUID.isEmpty()) {
            // Fetched nodes then go through link processing, which may connect them on the next
            // step.
            fetchAdditionalLinkedItems(uidToPlanItemInfoNodeMap, additionalUidToPlanItemInfoNodeMap, linkInfo, missingItemsUID.toArray(new UUID[missingItemsUID.size()]));
        }
        
        fPerfMeter.end();
    }
    
    private void fetchAdditionalLinkedItems(HashMap<String, PlanItemInfoNode> uidToPlanItemInfoNodeMap, HashMap<String, PlanItemInfoNode> additionalUidToPlanItemInfoNodeMap, LinkInfoAttribute linkInfo, UUID[] itemUUIDs) throws TeamRepositoryException {
        HashMap<String, PlanItemInfoNode> newNodesMap = new HashMap<String, PlanItemInfoNode>();

        // Nodes are gathered into a fresh map so that only this batch is marked additional.
        // Earlier nodes keep their flags.
        additionalUidToPlanItemInfoNodeMap.putAll(fetchAllPlanItemsNodes(newNodesMap, null, linkInfo, itemUUIDs));
        
        for(PlanItemInfoNode node : newNodesMap.values()) { // mark them as additional
            node.setAdditional();
        }
        
        processParentLinkInformation(uidToPlanItemInfoNodeMap, additionalUidToPlanItemInfoNodeMap, newNodesMap, linkInfo);
    }
}
