/*
 * Base for nodes that hold children in a flow of text. Text length is the sum of the children's
 * lengths, plus one newline for block entities, and is cached until invalidate marks it stale.
 * charAt, getText and mapToModel walk the children, subtracting each length from the offset until
 * it lands inside one. adaptAndAdd inserts content, wrapping inline items in paragraph blocks and
 * flattening other containers. split copies this node and recurses upward through its parents
 * until it reaches the target container.
 */
package com.ibm.rdm.richtext.model.impl;

import com.ibm.rdm.richtext.model.BlockEntity;
import com.ibm.rdm.richtext.model.FlowContainer;
import com.ibm.rdm.richtext.model.FlowLeaf;
import com.ibm.rdm.richtext.model.FlowType;
import com.ibm.rdm.richtext.model.InlineEntity;
import com.ibm.rdm.richtext.model.ListItem;
import com.ibm.rdm.richtext.model.ModelLocation;
import com.ibm.rdm.richtext.model.RichtextFactory;
import com.ibm.rdm.richtext.model.RichtextPackage;
import com.ibm.rdm.richtext.model.Table;

import java.util.List;

import org.eclipse.emf.ecore.EClass;

public abstract class FlowContainerImpl extends FlowTypeImpl implements
		FlowContainer {

	/**
	 * True when textLength must be recomputed; invalidate sets it and getTextLength clears it.
	 */
	protected boolean lengthInvalid = true;

	protected int textLength;

	protected FlowContainerImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return RichtextPackage.Literals.FLOW_CONTAINER;
	}

	@Override
	public int size() {
		return getChildren().size();
	}

	/**
	 * offset is a child index. Example: this node at parent index 3 with 5 children, split(2,
	 * upto): a new node goes to parent index 4, children 2..4 are added to it, then
	 * parent.split(4, upto) continues upward. Reaching upto just returns the child at the offset.
	 */
	@Override
	public FlowType split(int offset, FlowContainer upto) {

		assert offset != 0 && offset != size();

		if (upto == this) {
			return getChildren().get(offset);
		}
		// do a normal split here
		FlowContainer newNode = createSplitNode();
		int insertionIndex = getParent().getChildren().indexOf(this) + 1;
		int parentOffset = insertionIndex;
		// Only reachable with assertions disabled; the new node is then inserted before this one.
		if (offset == 0) {
			insertionIndex--;
		}
		getParent().getChildren().add(insertionIndex, newNode);
		// With offset equal to size, the new node stays empty.
		if (offset != 0 && offset != size()) {
			newNode.getChildren().addAll(
					getChildren().subList(offset, getChildren().size()));
		}
		return getParent().split(parentOffset, upto);
	}

	protected FlowContainer createSplitNode() {
		return (FlowContainer) RichtextFactory.eINSTANCE.create(this.eClass());
	}

	/**
	 * A Table counts as content even when its children report empty.
	 */
	@Override
	public boolean isEmpty() {
		for (FlowType child : getChildren()) {
			if (child instanceof Table)
				return false;
			if (!child.isEmpty()) {
				return false;
			}
		}
		return true;
	}

	
	/**
	 * Children this container accepts are inserted directly; leaves and inline entities get a new
	 * paragraph; any other child is treated as a container and only its children are added.
	 */
	public void adaptAndAdd(FlowType child, int index) {
		// sanity check
		if (index == -1)
			index = getChildren().size();

		if (acceptsChild(child)) {
			getChildren().add(index, child);
			return;
		}

		if ((child instanceof FlowLeaf) || (child instanceof InlineEntity)) {
			// make a paragraph
			FlowContainer block = getWrapperBlock();
			getChildren().add(index, block);
			block.adaptAndAdd(child, 0);
			return;
		}
		
		// any other case is getting the children and recursing
		adaptAndAdd(((FlowContainer)child).getChildren(), index);
	}

	protected FlowContainer getWrapperBlock() {
		return RichtextFactory.eINSTANCE.createParagraph();
	}

	/**
	 * Walks the additions backwards, inserting each at the same index, so the order is kept.
	 * Consecutive non-block items share one wrapper block: with [a, b, P, c], c gets block W1, P
	 * lands before it, then b and a fill W2, giving W2[a,b], P, W1[c].
	 */
	public void adaptAndAdd(List<FlowType> additions, int index) {
		FlowContainer block = null;
		for (int i = additions.size() - 1; i > -1; --i) {
			FlowType cont = additions.get(i);
			if (cont instanceof BlockEntity) {
				block = null;
				adaptAndAdd(cont, index);
			} else {
				if (block == null) {
					block = getWrapperBlock();
					getChildren().add(index, block);
				}
				block.adaptAndAdd(cont, 0);
			}
		}
	}

	/**
	 * Inside a list item, the item is the unit to act on, not the content node.
	 */
	public FlowContainer wrap() {
		if (getParent() instanceof ListItem) {
			return getParent();
		}
		return this;
	}

	/**
	 * Example: a paragraph with runs of length 3 and 4 caches 8, the last position being its
	 * newline.
	 */
	@Override
	public int getTextLength() {
		if (lengthInvalid) {
			lengthInvalid = false;
			textLength = 0;
			for (FlowType type : getChildren()) {
				textLength += type.getTextLength();
			}
			if (this instanceof BlockEntity) {
				// if you are a block, you get an extra newline
				textLength++; // the newline at the end of the block
			}
		}
		return textLength;
	}
	
	
	@Override
	protected void revalidate() {
		if (!lengthInvalid) {
			super.revalidate();
		}
	}

	@Override
	protected void invalidate() {
		lengthInvalid = true;
	}

	/**
	 * In a block, the last position is its newline; otherwise the index is reduced child by child,
	 * and an index past every child throws.
	 */
	@Override
	public char charAt(int index) {
		if (this instanceof BlockEntity) { 
			if( index == getTextLength()-1)
				return '\n';
		}
		for (FlowType child : getChildren()) {
			int length = child.getTextLength();
			if( length > index)
				return child.charAt(index);
			index -= length;
		}
		throw new IllegalArgumentException();
	}

	/**
	 * The range shifts into each child's coordinates, startIndex clamping at 0. With runs 3 and 4,
	 * getText(0, 8) copies both runs; endIndex ends at 1, so the block newline is appended.
	 */
	@Override
	public void getText(StringBuilder builder, int startIndex, int endIndex) {
		for (FlowType child : getChildren() ) {
			int length = child.getTextLength();
			if( length > startIndex) {
				child.getText(builder, startIndex, endIndex);
				if( endIndex < length) return;
			}
			startIndex = Math.max(0, startIndex-length);
			endIndex = endIndex -length;
		}
		if( this instanceof BlockEntity && endIndex > 0) {
			builder.append("\n"); //$NON-NLS-1$
		}
	}

	/**
	 * beginning decides boundaries: an offset equal to a child's length maps to the end of that
	 * child when false, else to the next child; offsets past all children, such as a block's
	 * newline, return null.
	 */
	public ModelLocation mapToModel(int offset, boolean beginning) {
		for (FlowType child : getChildren() ) {
			int length = child.getTextLength();
			if( length > offset) {
				return child.mapToModel(offset, beginning);
			}
			if( !beginning && length == offset)
				return child.mapToModel(offset, beginning);
			offset -= length;
		}
		return null;
	}
	
	
}
