package com.ibm.rdm.ui.richtext.commands;

import com.ibm.rdm.core.util.Pair;
import com.ibm.rdm.richtext.model.BlockEntity;
import com.ibm.rdm.richtext.model.FlowContainer;
import com.ibm.rdm.richtext.model.FlowLeaf;
import com.ibm.rdm.richtext.model.FlowType;
import com.ibm.rdm.richtext.model.ModelLocation;

import java.util.HashSet;
import java.util.List;

import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.ecore.EClass;

/**
 * Remove Style.
 *
 */
public class RemoveStyle extends ChangeRecordingEdit {
	protected List<FlowLeaf> leaves;
	protected FlowLeaf begin;
	protected FlowLeaf end;
	protected int beginOffset;
	protected int endOffset;
	protected EClass style;	
	private ModelLocation startingLocation;

	public RemoveStyle(List<FlowLeaf> nodes, EClass style, int so, int eo) {
		assert(nodes.size() > 0);
		leaves = nodes;
		this.style = style;
		beginOffset = so;
		endOffset = eo;
		begin = leaves.get(0);
		end = leaves.get(leaves.size() - 1);
	}
	
	public boolean canApply() {
		return true;
	}

	protected void doIt() {
		boolean useBegin = begin == end;
		
		// A collapsed range inside one leaf: the leaf is split so an empty leaf is isolated inside
		// the style container.
		if (begin == end && beginOffset == endOffset) {
			// we're removing an empty container so we need to do that differently
			FlowContainer container = getStyleContainer(begin, style);
			if (beginOffset != 0 && beginOffset != begin.size())
				end.split(beginOffset, container.getParent());
			
			FlowType node = begin.split(beginOffset, container.getParent());
			
			if (beginOffset == 0)
				begin = getLastLeaf(container);
			else 
				begin = getFirstLeaf(node);
			assert(begin != null && begin.size() == 0);
			leaves.clear();
			leaves.add(begin);
		} else {
			FlowContainer container = getStyleContainer(end, style);

			end.split(endOffset, container.getParent());
			
			// At offset zero the old end leaf falls outside the range, so the last leaf before the
			// split replaces it.
			if (endOffset == 0) {
				end = getLastLeaf(container);
				leaves.remove(leaves.size() - 1);
				leaves.add(end);
			}
			
			container = getStyleContainer(begin, style);
			FlowType node = begin.split(beginOffset, container.getParent());
			
			// The first leaf is replaced by the split-off part that starts at beginOffset.
			if (beginOffset != 0) {
				begin = getFirstLeaf(node);
				leaves.remove(0);
				leaves.add(0, begin);
			}
		}
		FlowLeaf loc = useBegin ? begin : end;
		
		startingLocation = new ModelLocation(begin,0);
		resultingLocation = new ModelLocation(loc, loc.size());
		
		// A set is used so a container shared by several leaves is unwrapped only once.
		HashSet<FlowContainer> styleContainers = new HashSet<FlowContainer>();
		for (FlowLeaf node : leaves)
			styleContainers.add(getStyleContainer(node, style));
		
		for (FlowContainer container : styleContainers) {
			List <FlowType> list = container.getParent().getChildren();

			int idx = list.indexOf(container);
			
			// Children are placed after the container before it is removed, keeping idx valid.
			list.addAll(idx + 1, container.getChildren());
			list.remove(idx);
		}
	}

	protected Notifier getChangeTarget() {
		// Changes are recorded on the common block when one block holds both ends, otherwise on
		// the whole resource.
		if (begin == end || begin.getContainingBlock() == end.getContainingBlock())
			return begin.getContainingBlock();
		else
			return begin.eResource();
	}
	
	/**
	 * TODO move to model util or the like
	 * 
	 * @param flow
	 * @return the first leaf which is a descendent of the given flow
	 */
	public static FlowLeaf getFirstLeaf(FlowType flow) {
		if (flow instanceof FlowContainer) {
			FlowContainer container = (FlowContainer)flow;
			// Throws on a container with no children.
			return getFirstLeaf(container.getChildren().get(0));
		}
		
		return (FlowLeaf)flow;
	}
	
	/**
	 * TODO move to model util or the like
	 * 
	 * @param flow
	 * @return the last leaf which is a descendent of the given flow
	 */
	public static FlowLeaf getLastLeaf(FlowType flow) {
		if (flow instanceof FlowContainer) {
			FlowContainer container = (FlowContainer)flow;
			List<FlowType> children = container.getChildren();
			return getLastLeaf(children.get(children.size() - 1));
		}
		
		return (FlowLeaf)flow;
	}
	
	/**
	 * TODO move to model util or the like
	 * 
	 * @param child
	 * @param style
	 * @return the first ancestor of the child whose class is the given style,
	 *         or null if a block is reached first
	 */
	public static FlowContainer getStyleContainer(FlowType child, EClass style) {
		FlowContainer parent = child.getParent();
		// Climbs until the style's class or a block; reaching a block gives null. A null parent
		// before either throws.
		while (parent.eClass() != style && !(parent instanceof BlockEntity)) {
			parent = parent.getParent();
		}
		if (parent instanceof BlockEntity)
			parent = null;
		return parent;
	}

	public Pair<ModelLocation, ModelLocation> getResultingRange() {
		return new Pair(startingLocation, getResultingLocation());
	}

}
