package com.ibm.rdm.ui.richtext.commands;

import com.ibm.rdm.core.util.Pair;
import com.ibm.rdm.richtext.model.Anchor;
import com.ibm.rdm.richtext.model.BlockEntity;
import com.ibm.rdm.richtext.model.FlowContainer;
import com.ibm.rdm.richtext.model.FlowLeaf;
import com.ibm.rdm.richtext.model.FlowType;
import com.ibm.rdm.richtext.model.ModelLocation;
import com.ibm.rdm.richtext.model.RichtextFactory;
import com.ibm.rdm.richtext.model.TextRun;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.ecore.EClass;

/**
 * Applies the style to the range specified.
 */
public class ApplyStyle  extends ChangeRecordingEdit
{
	protected List<FlowLeaf> leaves;
	protected FlowLeaf begin;
	protected FlowLeaf end;
	protected int beginOffset;
	protected int endOffset;
    protected EClass style;
    protected ModelLocation startingLocation;
	
	/**
	 * Constructs a ApplyStyle based on the given range of model items.
	 * 
	 * @param leaves   a List of model items
	 * @param style    the style applied to the text 
	 * @param so       the beginning offset
	 * @param eo       the ending offset
	 */
	public ApplyStyle(List<FlowLeaf> leaves, EClass style, int so, int eo)
	{
		// The list must hold at least one leaf; begin and end are its first and last entries and
		// may be the same leaf.
		assert leaves.size() > 0;
		this.leaves = leaves;
        this.style = style;
		this.beginOffset = so;
		this.endOffset = eo;
		begin = leaves.get(0);
		end = leaves.get(leaves.size() - 1);
	}	
	
	public boolean canApply()
	{
		return true;
	}
	
    //Create a new model container of the type provided.
    private FlowContainer createStyleContainer()
    {
        return (FlowContainer)RichtextFactory.eINSTANCE.create(style);
    }

	@Override
    protected void doIt()
    {
        // A single leaf is handled here in one of three ways and returns early; the multi-leaf
        // path below is never reached for it.
        if(begin == end)
        {
            //there is only 1 model involved here... might not be a text run. Could be an image or anchor or...
            
            FlowContainer bolder = createStyleContainer();
            // Empty selection: an empty styled run is inserted at the caret so typing continues
            // inside the style, and both locations point at offset 0 of that run.
            if(beginOffset == endOffset)
            {
                //no text selected, so create a new text run, and apply the style appropriately
                TextRun run = RichtextFactory.eINSTANCE.createTextRun();
                bolder.getChildren().add(run);
                resultingLocation = new ModelLocation(run, 0);
                startingLocation = resultingLocation;

                //now just shove the bolder container in at the correct position.
                begin = (FlowLeaf)begin.split(beginOffset, begin.getParent());
                List<FlowType> siblings = begin.getParent().getChildren();
                int index = siblings.indexOf(begin);
                siblings.add(index, bolder);
                
                // A split at either end of the leaf leaves an empty half; it is dropped so no
                // empty run stays beside the styled one.
                if(siblings.get(index+1).isEmpty())
                    siblings.remove(index+1);

                // This assumes the split always leaves a sibling before the container; with index
                // 0 the lookup would go out of range.
                if(siblings.get(index-1).isEmpty())
                    siblings.remove(index-1);
            }
            else if(beginOffset == 0 && endOffset == end.size())
            {
                //we're selecting the beginning to the end of a single model, so just   body,p,[text run]  -> body,p,bolder,[text run]
                int index = begin.getParent().getChildren().indexOf(begin);
                begin.getParent().getChildren().add(index, bolder);
                bolder.getChildren().add(begin);
                startingLocation = new ModelLocation(begin, 0);
                resultingLocation = new ModelLocation(begin, begin.size());
            }
            else
            {
                //trying to select a section of text within a model... Could be in a text run, in which case we have
                //to split... Or possibly an anchor.  We have to protect against applying formats to a portion of it.
                //In this case, we can assume begin == end.  If not, ignore.  Always create a bolder around the begin model.
                String text = ((TextRun)begin).removeRange(beginOffset, endOffset - beginOffset);  //remove the range selected
                // After the removal the remaining text is split at the start offset, and the
                // container goes between the two pieces.
                begin = (FlowLeaf)begin.split(beginOffset, begin.getParent());
                List<FlowType> siblings = begin.getParent().getChildren();
                int index = siblings.indexOf(begin);
                siblings.add(index, bolder);    //body, p, bolder, text-run[beginning], text-run[ending]

                TextRun run = RichtextFactory.eINSTANCE.createTextRun();
                bolder.getChildren().add(run);
                run.setText(text);
                startingLocation = new ModelLocation(run, 0);
                resultingLocation = new ModelLocation(run, run.size());

                
                // The first half is empty when the range began at 0, and the second when it ran to
                // the end; each empty piece is dropped.
                if(siblings.get(index+1).isEmpty())
                    siblings.remove(index+1);

                if(siblings.get(index-1).isEmpty())
                    siblings.remove(index-1);
            }
            
            
            return; // done.
                   
            
        }

        //we were bolding more than 1 FlowLeaf model here.  requirement is that the first and last model objects we
        //need to partially bold is a text run. If not, that's an issue.  Also, do not go into Anchors or images.  it's forbidden!
        //shrink if need to.
        if(endOffset != end.size())
        {
            //split this bad boy, unless it's already bolded
            if(!hasStyle(end, style))
            {
                FlowLeaf newEnd = (FlowLeaf)end.split(endOffset, end.getParent());
                // When split returns the same object, end now holds the right-hand text outside
                // the range, so the preceding sibling becomes the end and replaces the last list
                // entry.
                if(end == newEnd)
                {
                    //we only have 1 large model being split into 2 pieces.  The ending model is the right hand model. Need to switch begin and end.
                    //even if it prematurely performs the split, thats ok.  what is critical here is that the small bolded section at the end
                    //isn't included in the list.
                    List<FlowType> children = end.getParent().getChildren();
                    int index = children.indexOf(newEnd) - 1;
                    end = (FlowLeaf)children.get(index);
                    leaves.remove(leaves.size()-1);
                    leaves.add(end);
                }
                // After trimming, the end leaf lies wholly in the range, so the end offset is its
                // full size.
                endOffset = end.size();
            }
        }
        // The begin leaf is split after the end leaf, so a begin that is also the list's last
        // entry has already been trimmed. The right half replaces it in the list.
        if(beginOffset != 0)
        {
            //split this bad boy, unless it's already bolded
            if(!hasStyle(begin, style))
            {
                FlowLeaf newBegin = (FlowLeaf)begin.split(beginOffset, begin.getParent());
                leaves.remove(0);
                leaves.add(0, newBegin);
                begin = newBegin;
                beginOffset = 0;
            }
        }
        
        startingLocation = new ModelLocation(begin, beginOffset);
        resultingLocation = new ModelLocation(end, endOffset);
        List<FlowLeaf> contiguousNodes = new ArrayList<FlowLeaf>();
        FlowContainer block = null;
        // Leaves run in order. Unstyled leaves that share the same block or anchor are grouped and
        // wrapped together. A styled leaf or a change of block closes the group.
        for(int i=0;i<this.leaves.size();i++)
        {
            //handle end.. but also handle beginning!
            FlowLeaf leaf = leaves.get(i);
            boolean hasStyle = hasStyle(leaf, this.style);
            
            //handle the case where we have at least one block container that we need to close, and open up a new one after...
            if(!hasStyle && block == null)
            {
                block = getNonBreakableContainer(leaf);
                contiguousNodes.add(leaf);
            }
            else if(!hasStyle && block == getNonBreakableContainer(leaf))
            {
                //same Block level container... so we can go ahead and support this operation
                contiguousNodes.add(leaf);
            }
            else
            {
                processNodes(contiguousNodes);
                contiguousNodes.clear();
                block = null;
                //figure out where we are now; already styled leaves are skipped
                if(!hasStyle)
                {
                    contiguousNodes.add(leaf);
                    block = getNonBreakableContainer(leaf);
                }
            }
        }
        // Wraps the last open group.
        processNodes(contiguousNodes);
        
    }

    @Override
    protected Notifier getChangeTarget()
    {
        // The recorder watches the smallest container holding both ends so it can undo every split
        // and move.
        return RemoveRange.findCommonAncestor(begin, end);
    }
    
    /**
     * Walks up to the nearest block or anchor; a style container must not cross that boundary.
     * Returns null when neither is found.
     */
    protected FlowContainer getNonBreakableContainer(FlowType element)
    {
        FlowContainer owner = element.getParent();
        while(owner != null)
        {
            if(owner instanceof BlockEntity || owner instanceof Anchor)
                break;
            
            owner = owner.getParent();
        }
        return owner;
    }

    private void processNodes(List<FlowLeaf> contiguousNodes)
    {
        if(contiguousNodes.isEmpty())
            return;
        
        FlowContainer styleContainer = createStyleContainer();
        
        // A single leaf is swapped for the container in place and then moved inside it.
        if(contiguousNodes.size() == 1)
        {
            FlowType model = contiguousNodes.get(0);
            List<FlowType> children = model.getParent().getChildren();
            int index = children.indexOf(model);
            children.remove(index);
            children.add(index, styleContainer);
            styleContainer.getChildren().add(model);
        }
        else
        {
            FlowType begin = contiguousNodes.get(0);
            FlowType end = contiguousNodes.get(contiguousNodes.size()-1);
            // The group is split at both outer edges up to the common ancestor, so the whole run
            // sits as contiguous children of that ancestor.
            FlowContainer commonAncestor = RemoveRange.findCommonAncestor(begin, end);
            FlowType splitEnd = end.split(end.size(), commonAncestor);
            FlowType splitBegin = begin.split(0, commonAncestor);
            
            List<FlowType> siblings2 = commonAncestor.getChildren();
            
            int itemIndex = siblings2.indexOf(splitBegin);
            siblings2.add(itemIndex, styleContainer);
            
            int removeIndex = itemIndex+1;
            FlowType remove = splitBegin;
            // The split pieces from splitBegin up to, but not including, splitEnd move into the
            // container. The loop stops only when it reaches splitEnd.
            while(true)
            {
                styleContainer.getChildren().add(remove);  //adding to the style container moves the node out of siblings2, so the next one slides into removeIndex
                remove = siblings2.get(removeIndex);
                if(remove == splitEnd)
                    break;
            }
        }
    }

    /**
     * Determines if the given model item has the style applied to it.
     * 
     * @param model  the model item
     * @param style  the style
     * @return <code>true</code> if the model item has the style applied;
     *         <code>false</code> otherwise 
     */
    public static boolean hasStyle(FlowType model, EClass style)
    {
        // Checks ancestors only, up to the nearest block. A style above the block is not counted,
        // and the model itself is not checked.
        FlowContainer parent = model.getParent();
        while(parent != null)
        {
            if(parent.eClass() == style)
                return true;
            else if(parent instanceof BlockEntity)
                return false;
            
            parent = parent.getParent();
        }
        
        return false;
    }

    public Pair<ModelLocation, ModelLocation> getResultingRange()
    {
        // The start comes from the first apply; later applies replay recorded changes and leave it
        // as it is.
        return new Pair<ModelLocation, ModelLocation>(startingLocation, getResultingLocation());
    }

}
