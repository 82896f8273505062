package com.ibm.rdm.ui.richtext.commands;

import com.ibm.rdm.richtext.model.FlowContainer;
import com.ibm.rdm.richtext.model.FlowLeaf;
import com.ibm.rdm.richtext.model.FlowType;
import com.ibm.rdm.richtext.model.RichtextPackage;

import java.util.List;

public class NewLineMiniEdit extends SplitNodes {
    
    public NewLineMiniEdit(FlowType stopNode, int offset, FlowContainer stopAt) {
        super(stopNode, offset, stopAt);
    }
    
    @Override
    protected void doIt() {
        super.doIt();
        
        // Remove anchors left empty by the split:
        // 1. the new block is empty => remove the anchor around its first leaf node
        // 2. otherwise => remove an empty anchor at the end of the preceding block
        if (result.isEmpty()) {
            // A new empty block would otherwise start inside a split link with no text.
            RemoveAnchor.findAndRemoveAnchor(result.getFollowingLeafNode(true, true));
        }
        else {
            // case #2
            List<FlowType> blockSiblings = result.getParent().getChildren();
            // index is -1 when the new block is the first child, so nothing is checked.
            int index = blockSiblings.indexOf(result) - 1;
            
            if (index >= 0) {
                // this is the preceding sibling hierarchy leaf
                FlowLeaf prevLeaf = blockSiblings.get(index).getPrecedingLeafNode(true, true);
                FlowContainer anchor = RemoveStyle.getStyleContainer(prevLeaf, RichtextPackage.Literals.ANCHOR);
                if (null != anchor) {
                    if (anchor.isEmpty()) {
                        RemoveAnchor.removeAnchor(anchor);
                    }
                }
            }
        }
    }
}
