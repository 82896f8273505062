/*
 * Base for edits that put one new node, made by the subclass's createInsertionObject, beside a
 * leaf in the leaf's parent. The offset picks the slot: at the end of the leaf it inserts after
 * it, at zero before it, anywhere else it splits the leaf and inserts between the halves. The
 * resulting range spans the new node from 0 to its size.
 */
package com.ibm.rdm.ui.richtext.commands;

import com.ibm.rdm.core.util.Pair;
import com.ibm.rdm.richtext.model.FlowLeaf;
import com.ibm.rdm.richtext.model.FlowType;
import com.ibm.rdm.richtext.model.ModelLocation;

import java.util.List;

import org.eclipse.emf.common.notify.Notifier;

public abstract class InsertObject extends ChangeRecordingEdit {
    protected ModelLocation startingLocation;
    protected FlowLeaf node;
    protected int offset;

    public InsertObject(FlowLeaf node, int offset) {
        this.node = node;
        this.offset = offset;
    }

    @Override
    public boolean canApply() {
        return true;
    }

    abstract protected FlowType createInsertionObject();

    @Override
    protected void doIt() {
        List<FlowType> siblings = node.getParent().getChildren();
        int index = siblings.indexOf(node);

        if (offset == node.size()) {
            // we're insertion after a node
            index++;
        }
        else if (offset == 0){
            // an insertion before a node.
        }
        else {
            // The split-off remainder follows node in the same sibling list, so index + 1 lands
            // between the two halves.
            node.split(offset, node.getParent());
            index++;
        }

        FlowType object = createInsertionObject();
        siblings.add(index, object);

        startingLocation = new ModelLocation(object, 0);
        resultingLocation = new ModelLocation(object, object.size()); 
    }

    @Override
    protected Notifier getChangeTarget() {
        return node.getParent();
    }

    @Override
    public Pair<ModelLocation, ModelLocation> getResultingRange() {
        return new Pair<ModelLocation, ModelLocation>(startingLocation, resultingLocation);
    }
}
