/*
 * Removes inline formatting from a range given by two models and their offsets, while leaving
 * anchors in place. doIt first splits the tree at both ends so that whole leaves bound the range,
 * then collects each leaf from the first to the last and unwraps the inline containers above it up
 * to the body. The ChangeRecordingEdit base records the work under the nearest enclosing block so
 * it can be undone, and canApply refuses ranges that cover only part of an anchor.
 */
package com.ibm.rdm.ui.richtext.commands;

import com.ibm.rdm.core.util.Pair;
import com.ibm.rdm.richtext.model.Anchor;
import com.ibm.rdm.richtext.model.BlockEntity;
import com.ibm.rdm.richtext.model.Body;
import com.ibm.rdm.richtext.model.FlowContainer;
import com.ibm.rdm.richtext.model.FlowLeaf;
import com.ibm.rdm.richtext.model.FlowType;
import com.ibm.rdm.richtext.model.InlineMixedContainer;
import com.ibm.rdm.richtext.model.ModelLocation;

import java.util.LinkedList;
import java.util.List;

import org.eclipse.emf.common.notify.Notifier;

public class ClearFormatting extends ChangeRecordingEdit
{

	private FlowType beginModel;
	private FlowType endModel;
	private int beginOffset;
	private int endOffset;
    private ModelLocation startingLocation;

	public ClearFormatting(FlowType beginModel, int beginOffset, FlowType endModel, int endOffset)
	{
		this.beginModel = beginModel;
		this.beginOffset = beginOffset;
		this.endModel = endModel;
		this.endOffset = endOffset;
	}

	@Override
	public boolean canApply()
	{
		return !isPartialAnchor();
	}

    @Override
    protected void doIt()
    {
        FlowLeaf beginLeaf = splitBeginning();
        FlowLeaf endLeaf = splitEnd();
        List<FlowLeaf> models = new LinkedList<FlowLeaf>();
        models.add(beginLeaf);
        if(beginLeaf != endLeaf)
        {
			FlowLeaf following = null;
            FlowType currType = beginLeaf;
			// Walks leaf by leaf from the split start. A null next leaf ends the walk early, and
			// endLeaf is still added after the loop.
			while((following = currType.getFollowingLeafNode(false, true)) != endLeaf)
            {
				if(following == null)
					break;
				models.add(following);
                currType = following;
            }

            models.add(endLeaf);
        }

        for(FlowType type : models)
        {
            removeStyle(type);
        }

        // The result range runs from the start of the first collected leaf to the end of the last
        // leaf's text.
        startingLocation = new ModelLocation(models.get(0), 0);
        FlowLeaf leaf = models.get(models.size()-1);
        resultingLocation = new ModelLocation(leaf, leaf.getTextLength());
    }

	private FlowLeaf splitBeginning()
	{
		FlowType retType = null;
		FlowContainer container = getInlineMixedContainer(beginModel);

		// When the range starts at offset 0 on the first leaf of an inline container, the split
		// happens at the container's boundary rather than inside the leaf.
		if(container != null && beginOffset == 0 && beginModel == container.getFollowingLeafNode(true, false))
		{
			FlowType currType = beginModel;
			int index = container.getChildren().indexOf(currType);

			// Climbs while the current node is the first child, so nested styles that all start
			// here are split at the outermost one. Reaching a block entity means no split is
			// needed.
			while((index = container.getChildren().indexOf(currType)) == 0
                && !(container instanceof BlockEntity))
			{
				currType = container;
				container = container.getParent();
			}
			if(container instanceof BlockEntity)
				retType = beginModel;
			else
			{
				retType = container.split(index, container.getContainingBlock());
			}
		}
		else
		{
			retType = beginModel.split(beginOffset, beginModel.getContainingBlock());
		}
		return retType.getFollowingLeafNode(true, true);
	}

	private FlowLeaf splitEnd()
	{
		FlowLeaf retLeaf = null;
		FlowContainer container = getInlineMixedContainer(endModel);
		// Mirrors splitBeginning: a range that ends at the full length of the container's last
		// leaf climbs while the node is the last child, then splits after it at index + 1.
		if(container != null && endOffset == endModel.getTextLength() && endModel == container.getPrecedingLeafNode(true, false))
		{
			FlowType currType = endModel;
			int index = container.getChildren().indexOf(currType);

			while((index = container.getChildren().indexOf(currType)) == container.getChildren().size() - 1
                && !(container instanceof BlockEntity))
				{
				currType = container;
				container = container.getParent();
				}
			if(container instanceof BlockEntity)
				retLeaf = endModel.getPrecedingLeafNode(true, true);
			else
			{
				FlowType retType = container.split(index + 1, container.getContainingBlock());
				retLeaf = retType.getPrecedingLeafNode(false, true);
			}
		}
		else
		{
			FlowType retType = endModel.split(endOffset, endModel.getContainingBlock());
			retLeaf = retType.getPrecedingLeafNode(false, true);
		}
		return retLeaf;
	}

	private InlineMixedContainer getInlineMixedContainer(FlowType model)
	{
		if(model instanceof BlockEntity)
			return null;
		if(model instanceof InlineMixedContainer)
			return (InlineMixedContainer)model;

		return getInlineMixedContainer(model.getParent());
	}

	public Pair<ModelLocation, ModelLocation> getResultingRange()
    {
        return new Pair<ModelLocation, ModelLocation>(startingLocation, getResultingLocation());
    }
	
	private void removeStyle(FlowType type)
	{
		FlowContainer container = type.getParent();

		removeStyleFromContainer(container);
	}

	private void removeStyleFromContainer(FlowContainer container)
	{
		if(container != null && !(container instanceof Body))
		{
			// Unwrapping replaces the container with its children in place, so parent children [a,
			// S(x, y), c] become [a, x, y, c], and the walk continues upward from the parent.
			// Anchors are passed through but not unwrapped.
			if(container instanceof InlineMixedContainer && !(container instanceof Anchor))
			{
					FlowContainer parent = container.getParent();
					List<FlowType> children = parent.getChildren();
					int index = children.indexOf(container);
					children.remove(index);
					children.addAll(index, container.getChildren());
					removeStyleFromContainer(parent);
			}
			else
			{
				removeStyle(container);
			}
		}
	}

    @Override
    protected Notifier getChangeTarget()
    {
        FlowContainer common = RemoveRange.findCommonAncestor(beginModel.getContainingBlock(), endModel.getContainingBlock());
        // Climbs from the shared ancestor of both ends' blocks to a block entity, so the recording
        // covers the splits made against each containing block.
        while(!(common instanceof BlockEntity))
        {
            common = common.getContainingBlock();
        }
        return common;
    }

    private boolean isPartialAnchor()
	{
        Anchor beginAnchor = findAnchor(beginModel);
        Anchor endAnchor = findAnchor(endModel);
        // Ends that lie in different anchors, or with only one end inside an anchor, count as
        // partial. Within a single anchor, the range must start at offset 0 of its first leaf and
        // end at the full text length of its last leaf.
        boolean retVal = beginAnchor != endAnchor;
        if(!retVal && beginAnchor != null)
        {
            retVal = beginAnchor.getFollowingLeafNode(true, false) != beginModel || beginOffset != 0 || endAnchor.getPrecedingLeafNode(true, false) != endModel || endOffset != endModel.getTextLength();
        }
		return retVal;
	}

	private Anchor findAnchor(FlowType type)
	{
		while(type != null && !(type instanceof Anchor))
		{
			if(type instanceof BlockEntity)
			{
				break;
			}
			type = type.getParent();
		}

		return (type instanceof Anchor)?(Anchor)type:null;
	}

}
