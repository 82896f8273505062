/*
 * Holds one hierarchy node together with the wrapper for the node's element, that wrapper's parent
 * and its child wrappers. The constructor asserts that the self wrapper's component context is the
 * node's element. `setChildren` accepts a child list only if it matches the node's own children,
 * checked by count and item id. The same checks require each child's hierarchy data, with its
 * parent, to exist already.
 */
package com.ibm.team.filesystem.ui.wrapper;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IHierarchyNode;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.Assert;

public abstract class HierarchyData <N extends IHierarchyNode, H extends IItemHandle, W extends IConfigurationWrapper> {

    private N fNode;
    private W fParent;
    private W fSelf;
    private List<W> fChildren;

    public HierarchyData(N node, W parent, W self) {
        Assert.isNotNull(node, "node cannot be null."); //$NON-NLS-1$
        Assert.isNotNull(self, "self cannot be null."); //$NON-NLS-1$
        Assert.isTrue(self.getComponentContext().sameItemId(node.getElementHandle()));
        
        this.fNode = node;
        this.fParent = parent;
        this.fSelf = self;
        // Starts empty, so `getChildren` never returns null, even before `setChildren` is called.
        this.fChildren = new ArrayList<W>();
    }
    /**
     * A null list is ignored and the previous children kept. Otherwise the list size must equal
     * the number of distinct child ids of the node, so two child nodes for the same element give a
     * set of one and a two-wrapper list fails. Each wrapper's id must be among those ids, and its
     * recorded parent must be this wrapper's context.
     */
    public void setChildren(List<W> children) {
        if (children != null){
            Set<UUID> childrenUuids = new HashSet<UUID>();
            for (IHierarchyNode childNode : fNode.getChildren()) {
                UUID childUuid = childNode.getElementHandle().getItemId();
                childrenUuids.add(childUuid);
            }
            Assert.isTrue(children.size() == childrenUuids.size());
            for (W childWrapper : children) {
                Assert.isTrue(childrenUuids.contains(childWrapper.getComponentContext().getItemId()));
                Assert.isTrue(fSelf.getComponentContext().sameItemId(childWrapper.getHierarchyData().getParent().getComponentContext()));
            }
            this.fChildren = children;
        }
    }
    
    public W getConfigurationWrapper() {
        return fSelf;
    }
    
    public W getParent() {
        return fParent;
    }

    /**
     * A node counts as a root exactly when no parent wrapper was given.
     */
    public boolean isRoot() {
        if (getParent() == null) {
            return true;
        }
        else{
            return false;
        }
    }

    /**
     * Returns the stored list itself, which is the one passed to `setChildren`.
     */
    public List<W> getChildren() {
        return fChildren;
    }
    
    public boolean isInCycle() {
        return fNode.isInCycle();
    }
    
    public boolean isBranchContainsCycles() {
        return fNode.isBranchContainsCycles();
    }
    
    public N getHierarchyNode() {
        return fNode;
    }
}
