package com.ibm.rdm.ui.richtext.commands;

import com.ibm.rdm.richtext.model.BlockEntity;
import com.ibm.rdm.richtext.model.FlowContainer;
import com.ibm.rdm.richtext.model.FlowLeaf;
import com.ibm.rdm.richtext.model.FlowType;
import com.ibm.rdm.richtext.model.ModelLocation;
import com.ibm.rdm.richtext.model.RichtextFactory;
import com.ibm.rdm.richtext.model.RichtextPackage;
import com.ibm.rdm.richtext.model.Span;
import com.ibm.rdm.richtext.model.TextRun;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.ecore.EStructuralFeature;

/**
 * Applies an effect to the leaf nodes
 */
public class ApplySpanStyle extends ApplyStyle {

	protected EStructuralFeature feature;
	protected Object value;

	public ApplySpanStyle(List<FlowLeaf> nodes, int startOffset,
			int endOffset, EStructuralFeature feature, Object value) {
		super(nodes, RichtextPackage.Literals.SPAN, startOffset, endOffset);
		this.feature = feature;
		this.value = value;
	}
	
	/**
	 * removes the given feature from the node if it is a span and/or has no remaining
	 * style features children are lifted out of their span.
	 * @param node
	 */
	private void cleanupStyle(FlowType node) {
		// do children first so unwrap a style as we come back up
		if (node instanceof FlowContainer) {
			List<FlowType> children = ((FlowContainer)node).getChildren();
			// Children are walked from last to first because unwrapping a span puts its children
			// into the list in its place, which shifts later indexes.
			for (int i = children.size()-1; i > -1; i--) {
				cleanupStyle(children.get(i));
			}
		}			
		if (node instanceof Span) {
			Span span = (Span)node;
			span.eUnset(feature);
			if (!span.hasStyleSet()) {
				// remove the span since there is no style info left
				List<FlowType> siblings = span.getParent().getChildren();
				int index = siblings.indexOf(span);
				// The span's children are inserted after it before the span is removed, so the
				// index stays correct.
				siblings.addAll(index+1, span.getChildren());
				siblings.remove(index);
			}			
		}
	}


	private Span createStyleContainer() {
		Span span = RichtextFactory.eINSTANCE.createSpan();
		span.eSet(feature, value);
		return span;
	}
	
	/**
	 * spans cannot take style settings unlike blocks so do changes at the block
	 * level
	 */
	protected Notifier getChangeTarget() {
		FlowContainer container = (FlowContainer)super.getChangeTarget();
		// This climbs until it reaches a BlockEntity and assumes one exists among the ancestors.
		while ( !(container instanceof BlockEntity)) {
			container = container.getContainingBlock();
		}
		return container;
	}

	@Override
	protected void doIt() {
		if (begin == end) {
			// single leaf
			if (beginOffset == endOffset) {
                if (begin.isEmpty()) {
                    // existing nodes are styled empty container or shared style, reuse or create span
                    int index = begin.getParent().getChildren().indexOf(begin);
                    FlowContainer styleContainer = findExactSpan(begin);
                    if (styleContainer == null) {
                        // add new style container before empty
                        styleContainer = createStyleContainer();
                        begin.getParent().getChildren().add(index, styleContainer);
                        styleContainer.getChildren().add(begin);
                    } else {
                        // reuse the style container
                        styleContainer.eSet(feature, value);
                    }                                      
                } else {
                    // create a new style container with contents of an empty leaf 
                    // since there is no style on it.
    				TextRun run = RichtextFactory.eINSTANCE.createTextRun();
    				FlowContainer styleContainer = createStyleContainer();
    				styleContainer.getChildren().add(run);
                    
    				// reset start/end to be on empty leaf 
    				resultingLocation = new ModelLocation(run, 0);
    				startingLocation = resultingLocation;
                    
    				// Splitting at the caret leaves the text after it in begin. The styled run
    				// goes just before it and the caret moves into that run.
    				begin = (FlowLeaf)begin.split(beginOffset, begin.getParent());
    				
    				List<FlowType> siblings = begin.getParent().getChildren();
					int index = siblings.indexOf(begin);
					siblings.add(index, styleContainer);
					// remove any empty neighbors of what we just split
					if (siblings.get(index+1).isEmpty())
						siblings.remove(index+1);
					if (siblings.get(index-1).isEmpty())
						siblings.remove(index-1);
                }				
			// full range within single node set style directly
			} else if (beginOffset == 0 && endOffset == end.size() ) {	
				// no split necessary, just need to apply style	
				int index = begin.getParent().getChildren().indexOf(begin);
                FlowContainer styleContainer = findExactSpan(begin);
                if (styleContainer == null) {
					styleContainer = createStyleContainer();
                    begin.getParent().getChildren().add(index, styleContainer);
                    styleContainer.getChildren().add(begin);
                } else {
                    // reuse the style container
                    styleContainer.eSet(feature, value);
                }			
				// reset start/end to contain entire leaf
				resultingLocation = new ModelLocation(begin, begin.size());
				startingLocation = new ModelLocation(begin, 0);

			} else {
				// Special case 
				// break a single text run into three pieces
				// set style on middle piece 
				// single leaf that needs two splits
				// use existing leaf to contain middle part
				// create two more leaves

				// remove the text from existing node
				String text = ((TextRun)begin).removeRange(beginOffset, endOffset-beginOffset);				
				// split into two nodes and do not insert into parent
				begin = (FlowLeaf) begin.split(beginOffset, begin.getParent());
				// insert style container between the new begin and end
				List<FlowType> siblings = begin.getParent().getChildren();
				int index = siblings.indexOf(begin);
                FlowContainer styleContainer = createStyleContainer();
                siblings.add(index, styleContainer);
                TextRun run = RichtextFactory.eINSTANCE.createTextRun();
                styleContainer.getChildren().add(run);
                run.setText(text);
    			// fix starting/ending locations
    			resultingLocation = new ModelLocation(run, run.size());
    			startingLocation = new ModelLocation(run, 0);
				// remove any empty neighbors of what we just split
				if (siblings.get(index+1).isEmpty())
					siblings.remove(index+1);
				if (siblings.get(index-1).isEmpty())
					siblings.remove(index-1);				
			}
			return;
		}

		// multiple leaves to consider
		// split end
		if (endOffset != end.size()) {
			FlowLeaf newEnd = (FlowLeaf) end.split(endOffset, end.getParent());
			// When the split gives back the same node, the run was split at its start. The
			// effective end is then the previous sibling, which also replaces the last entry in
			// leaves.
			if (end == newEnd) {
				// 0 sized node was created
				// effective end is one node to left as well as last node in list
				List<FlowType> children = end.getParent().getChildren();
				int index = children.indexOf(newEnd) - 1;
				end = (FlowLeaf) children.get(index);
				leaves.remove(leaves.size() - 1);
				leaves.add(end);
			}
			// After the split the end leaf holds only selected text, so the selection covers all
			// of it.
			endOffset = end.size();
		}

		// split beginning
		if (beginOffset != 0) {
			// dont add in parent and get rid of the new 0 size node
			begin = (FlowLeaf) begin.split(beginOffset, begin.getParent());
			// After the split, begin is the right-hand part, which holds the selected text, so it
			// replaces the first entry in leaves and its range now starts at 0.
			leaves.remove(0);
			leaves.add(0, begin);
			beginOffset = 0;
		}
		
		// reset start/end now that they are split
		resultingLocation = new ModelLocation(end, endOffset);
		startingLocation = new ModelLocation(begin, beginOffset);

		// Form non breakable blocks containing a minimal set of contiguous 
		// nodes to process
		
		List<FlowLeaf> contiguousNodes = new ArrayList<FlowLeaf>();
		FlowContainer currentBlock = null;
		FlowContainer newBlock = null;
		
		// Leaves are grouped in order by their non-breakable container, and each group is styled
		// separately so that a span never crosses such a boundary.
		for (int i = 0; i < leaves.size(); i++) {
			FlowLeaf leaf = leaves.get(i);
			newBlock = getNonBreakableContainer(leaf);
			if (currentBlock == null) {
				currentBlock = newBlock;
				contiguousNodes.add(leaf);
			} else if (currentBlock == newBlock) {
				contiguousNodes.add(leaf);
			} else {
				// block changed, process last set of nodes
				processNodes(contiguousNodes, currentBlock);
				contiguousNodes.clear();
				contiguousNodes.add(leaf);		
				currentBlock = newBlock;
			}
		}
		// handle nodes that remain in last block
		processNodes(contiguousNodes, currentBlock);
		
	}
	
	/**
	 * Splits a node or one of its ancestors to limit when keeping something
	 * on the left.
	 * @param node must have a parent in common with block else will recurse forever
	 * @param block limit of tree to traverse upwards to
	 * @param keepOnRight return split node on right side
	 * @return nearest ancestor which was split (node maybe an ancestor)
	 */
	private FlowType efficientSplit(FlowType node, FlowContainer block, boolean keepOnRight) {
		FlowContainer parent = node.getParent();
		List<FlowType> siblings = parent.getChildren();
		int index = siblings.indexOf(node);
		if (parent != block) {
			// This splits at the nearest ancestor that has siblings on the side that is cut away.
			// When a node is already at the edge, it moves up one level instead.
			if ( (keepOnRight && index != 0) || (!keepOnRight && index != siblings.size()-1) ) {
				// split after/before current node
				return parent.split(keepOnRight ? index : index + 1, block);
			} else {
				// need to split parents and compare it to parent
				return efficientSplit(parent, block, keepOnRight);
			}
		} else {
			// reached block boundaries, split/trim is already done, 
			return keepOnRight ? siblings.get(index) : siblings.get(index + 1);
		}
	}

	private Span findExactSpan(FlowType...flowTypes) {
	    FlowContainer parent = RemoveRange.findCommonAncestor(flowTypes[0], flowTypes[flowTypes.length-1]);
        while(parent != null && !(parent instanceof BlockEntity || parent instanceof Span)) 
	        parent = parent.getParent();
	    // A span is reused only when it holds exactly these leaves, judged by count, and nothing
	    // more.
	    if (!(parent instanceof Span) || ((Span)parent).getAllLeafNodes().size() != flowTypes.length) {
	        parent = null;
	    }
        return (Span) parent;
    }
	
    /**
	 * Applies style to group of nodes
	 * 
	 * @param contiguousNodes
	 *            nodes to consider
	 * @param block
	 *            the block containing the nodes
	 */
	private void processNodes(List<FlowLeaf> contiguousNodes, FlowContainer block) {
		// found a new block, process last set of contiguous nodes
		if (contiguousNodes.isEmpty()) {
			return;
		}

		int beginIndex = 0;
		int endIndex = -1;
		
		// Split the beginning and end of the nodes set so full style container is inserted
		// once wrapping container is found, remove old style
		FlowLeaf lastNode = contiguousNodes.get(contiguousNodes.size() - 1);
		List<FlowType> children = block.getChildren();
		// The group is split away from the rest of the block only where it does not already start
		// or end at the block's edge.
		if (RemoveStyle.getFirstLeaf(block) != contiguousNodes.get(0)) {
			// need to split at beginning
	        FlowType leftNode = efficientSplit(contiguousNodes.get(0), block, true);
	        if(leftNode != null){
				beginIndex = children.indexOf(leftNode);
	        }
		} 
		
		if (RemoveStyle.getLastLeaf(block) != lastNode) {
			// need to split at end
	        FlowType rightNode = efficientSplit(lastNode, block, false);
	        if (rightNode != null) {
				// rightNode is the first node after the split, so the range ends just before it.
				endIndex = children.indexOf(rightNode) - 1;
	        }
		}     
		
		if (endIndex == -1) {
			endIndex = children.size()-1;
		}

        // The first node after the range is kept as a marker, because cleanup changes indexes and
        // the end has to be found again from it.
        FlowType notIncluded = null;
        if (endIndex + 1 < children.size()) {
            notIncluded = children.get(endIndex + 1);
        }
        
        for (int i = endIndex; i >= beginIndex; i--) {
            cleanupStyle(children.get(i));            
        }

        // cleanup will change child indexes, recalculate index position
        if (notIncluded == null) {
            endIndex = children.size()-1;
        } else {
            endIndex = children.indexOf(notIncluded)-1;      
        }

        Span span = findExactSpan(contiguousNodes.toArray(new FlowLeaf[contiguousNodes.size()]));
        if (span != null) {
            span.eSet(feature, value);
        } else {
    		span = createStyleContainer();
    		// The span is inserted at beginIndex, which moves the range up by one, so the nodes
    		// are at beginIndex+1 to endIndex+1. They move into the span when added there.
    		children.add(beginIndex, span);
			span.getChildren().addAll((Collection) children.subList(beginIndex + 1, endIndex + 2));
        }        
		
	}

	/**
	 * Determine if two style values are the same.
	 * 
	 * @param firstValue
	 * @param secondValue
	 * @return true if the specified styles are the same
	 */
	public static boolean areStyleValuesSame(Object firstValue, Object secondValue) {
	    
		// both settings have to be somethings or nothings
		if (firstValue == secondValue) 
			return true;
		
		if (firstValue == null || secondValue == null)
		    return false;
		
		return firstValue.equals(secondValue);
		
	}
	
	private static Span findContainingSpan(FlowType node) {
	    return (Span) RemoveStyle.getStyleContainer(node, RichtextPackage.Literals.SPAN);
    }

	private static Span findSpanWithStyle(FlowType node, EStructuralFeature style) {
	    Span span = findContainingSpan(node);
	    // Nested spans are searched outward for the closest one that sets this style. Null means
	    // no ancestor span sets it.
	    while (span != null && !span.eIsSet(style)) {
	        // Find next containing span
	        span = findContainingSpan(span);
	    }
	    return span;
	}
	
	public static Object getSpanStyle(FlowType node, EStructuralFeature style) {
	    Span span = findSpanWithStyle(node, style);
	    if (span == null)
	        return null;
	    return span.eGet(style);
	}

}
