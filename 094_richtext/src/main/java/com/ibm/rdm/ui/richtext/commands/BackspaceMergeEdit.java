package com.ibm.rdm.ui.richtext.commands;

import com.ibm.rdm.gef.text.TextLocation;
import com.ibm.rdm.richtext.model.BlockQuote;
import com.ibm.rdm.richtext.model.Body;
import com.ibm.rdm.richtext.model.FlowContainer;
import com.ibm.rdm.richtext.model.FlowType;
import com.ibm.rdm.richtext.model.ListEntity;
import com.ibm.rdm.richtext.model.OrderedList;
import com.ibm.rdm.richtext.model.Paragraph;
import com.ibm.rdm.richtext.model.TableData;
import com.ibm.rdm.richtext.model.UnorderedList;

import java.util.ArrayList;

/**
 * When handling caret location, merging lists and merging 2 paragraphs will not be handled the same way
 *
 */
public class BackspaceMergeEdit extends MergeBlocks {
	
	// used when isListMerged is true
	private FlowContainer leftList = null;                    // closer list
	private FlowContainer rightList = null;                   // further list
	private FlowContainer rightParent = null;                 // further list's parent
	private TextLocation caretLocation = null;                
    private boolean isListMerged = false;                       // should we do list merge
    private boolean isAtLeft = false;                           // caret is at the start of a non-empty paragraph between two lists
    private int rightIndex;                                   // log down the index when removing list from second
    
    public BackspaceMergeEdit(FlowContainer left, FlowContainer middle,
            TextLocation location) {
        // Works out once, before any change, which merge kind apply and rollback will use.
        super(left, middle);
        caretLocation = location;

        setIsListMerged();
    }
    
    public void apply()
    {
        if(isListMerged)
        {
            // Lists merge by moving every item of the right list into the left one and then
            // removing the right list. The moved items are kept so rollback can return them in
            // order.
            super.initResultingLocation();
            
            mergedChildren = new ArrayList<FlowType>();
            while(!rightList.getChildren().isEmpty())
            {
                FlowType child = rightList.getChildren().get(0);
                mergedChildren.add(child);
                rightList.getChildren().remove(child);
                leftList.getChildren().add(child);
            }
            
            rightParent = rightList.getContainingBlock();
            // The index is saved before removal so rollback can put the list back at the same
            // place.
            rightIndex = rightParent.getChildren().indexOf(rightList);
            rightParent.getChildren().remove(rightList);
            
            return;
        }

        // The caret is at the start of a non-empty paragraph: its children are added to first, and
        // rightIndex records where they begin.
        if(isAtLeft) {
            super.initResultingLocation();
            
            rightIndex = first.getChildren().size();
            
            first.getChildren().addAll(second.getChildren());
        } else {
            super.apply();
        }
    }

    private void setIsListMerged()
    {
        FlowContainer left = first;
        FlowContainer middle = second;
        // Only a paragraph between two lists can trigger list handling.
        if(!(middle instanceof Paragraph))
            return;

        if(!middle.isEmpty() && !isAtLeft())
           return;

        if(!middle.isEmpty() && !(isAtLeft()))
                return;

        // Finds the block that directly holds the paragraph; the lists must be its siblings.
        while(middle != null) {
            middle = middle.getContainingBlock();
            if(middle instanceof BlockQuote || middle instanceof Body || middle instanceof TableData) {
                break;
            }
        }


        while(left != null) {
            left = left.getContainingBlock();
            if(left instanceof ListEntity) {
                leftList = left;
                break;
            }
        }

        int middleIndex = middle.getChildren().indexOf(second);
        // The paragraph must sit between leftList and another list. A paragraph that is the last
        // child has no list after it.
        if(middleIndex > 0
                && middleIndex + 1 < middle.getChildren().size()
                && middle.getChildren().get(middleIndex - 1) == leftList
                && middle.getChildren().get(middleIndex + 1) instanceof ListEntity) {
            rightList = (FlowContainer) middle.getChildren().get(middleIndex+1);
        }

        // only lists of the same kind are merged
        if(!(leftList != rightList && leftList instanceof OrderedList && rightList instanceof OrderedList
                || leftList instanceof UnorderedList && rightList instanceof UnorderedList))
            return;

        // A non-empty paragraph with the caret at its start merges with the list before it instead
        // of merging both lists.
        if(isAtLeft() && !second.isEmpty()) {
            isAtLeft = true;
            return;
        }

        isListMerged = true;
        return;
    }

    /**
     * True only when the caret is at offset 0 of the first leaf reached by following first
     * children down from the paragraph.
     */
    private boolean isAtLeft() {
        FlowType now = second;

        while(now instanceof FlowContainer) {
            now = ((FlowContainer) now).getChildren().get(0);
            if(now != caretLocation.part.getModel())
                continue;

            if(caretLocation.offset == 0)
                return true;

            break;
        }
        return false;
    }


    /**
     * Undo the effects of the edit, reversing any work that may have been
     * done previously (which should be the entire effect).
     */
    public void rollback()
    {
        if(isListMerged) {
            while(!mergedChildren.isEmpty())
            {
                FlowType child = mergedChildren.get(0);
                leftList.getChildren().remove(child);
                rightList.getChildren().add(child);
                mergedChildren.remove(0);
            }
            
            rightParent.getChildren().add(rightIndex, rightList);
           return;
        }
        if(isAtLeft) {
            // Undo for the caret-at-start case; it moves the children after rightIndex back to
            // second.
            while(first.getChildren().size() > rightIndex)
            {
                FlowType child = first.getChildren().get(rightIndex);
                first.getChildren().remove(child);
                second.getChildren().add(child);
            }
            return;
        }

        super.rollback();
    }
}
