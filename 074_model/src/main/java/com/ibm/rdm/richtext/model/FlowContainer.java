package com.ibm.rdm.richtext.model;

import java.util.List;

/**
 * A flow element that owns an ordered list of flow children; adaptAndAdd may reshape what is
 * inserted to keep the tree legal.
 */
public interface FlowContainer extends FlowType {
	/**
	 * Subtypes narrow this to EList; the order of the list is the document order.
	 */
	public abstract List<FlowType> getChildren();

	/**
	 * @param child
	 *            an element which will eventually become the child of this
	 *            element
	 * @return whether or not the 'child' can be legally added as a child of
	 *         this element at an arbitrary location (may not be true at a
	 *         specific location)
	 */
	public abstract boolean acceptsChild(FlowType child);

	/**
	 * Adds a single portion of document to this flow container at a specific
	 * location, but ensures the result is legal. This may involve wrapping,
	 * merging, or exploding the passed in element.
	 *
	 * @param child  portion of document to add to this flow container
	 * @param insertionPoint  location in this flow container at which to insert, zero based
	 */
	public abstract void adaptAndAdd(FlowType child, int insertionPoint);

	/**
	 * Adds a list of portions of document to this flow container at a specific
	 * location, but ensures the result is legal. This may involve wrapping,
	 * merging, or exploding the passed in elements. Note that the passed in list
	 * may end up in a different order, or have a different number of elements at
	 * the end of this operation. It is not appropriate to rely on any of these.
	 *
	 * @param children  portions of document to add to this flow container
	 * @param insertionPoint  location in this flow container at which to insert, zero based
	 */
	public abstract void adaptAndAdd(List<FlowType> children, int insertionPoint);

	/**
	 * Wraps this container in an appropriate parent container.
	 * @return the newly created parent container that wraps this container
	 */
	public abstract FlowContainer wrap();
}
