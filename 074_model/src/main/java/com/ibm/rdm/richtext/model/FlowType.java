package com.ibm.rdm.richtext.model;

import org.eclipse.emf.ecore.EObject;

/**
 * Base of every element in the rich text tree; size counts rendered XHTML characters while
 * getTextLength counts text only.
 */
public interface FlowType extends EObject {

	/**
	 * Gets the internal unique identifier assigned to this object. Today this is
	 * normally not set.
	 *
	 * @return a unique identifier for the object, part of a rich text document.
	 */
	String getId();

	/**
	 * Sets the unique identifier for this object. Typically this does not need to
	 * be set by client code. You should only do this if you really know what
	 * you're doing.
	 *
	 * @param id a unique identifier for this object, part of a rich text document.
	 */
	void setId(String id);

	/**
	 * The owning container in the flow tree.
	 */
	FlowContainer getParent();

	/**
	 * This is the length of the object when it is rendered to XHTML text.
	 *
	 * @return the length of this object when represented as an XHHTML fragment
	 */
	int size();

	/**
	 * The nearest enclosing block-level container of this element.
	 */
	FlowContainer getContainingBlock();

	/**
	 * Returns the preceding leaf node to the receiver.
	 * @param includeEmpty whether or not to include empty nodes that have no length
	 * @param includeInvisible whether or not to include invisible content
	 * @return the adjacent preceding leaf node
	 */
	FlowLeaf getPrecedingLeafNode(boolean includeEmpty, boolean includeInvisible);

	/**
	 * Returns the following leaf node to the receiver.
	 * @param includeEmpty whether or not to include empty nodes that have no length
	 * @param includeInvisible whether or not to include invisible content
	 * @return the adjacent following leaf node
	 */
	FlowLeaf getFollowingLeafNode(boolean includeEmpty, boolean includeInvisible);

	/**
	 * Whether this element may be split when the given parent is the stopping container.
	 */
	boolean isSplittable(FlowContainer parent);

	/**
	 * Splits at offset, splitting ancestors up to stopElement, and returns the new part.
	 */
	FlowType split(int offset, FlowContainer stopElement);

	/**
	 * True when this element has no content.
	 */
	boolean isEmpty();

	/**
	 * @return the length of the text content of the node, without markup. Note
	 *         that this is different to the results of the
	 *         {@link #size()} method, since that will also return the number of
	 *         characters that would shown for markup such as br
	 */
	int getTextLength();

	/**
	 * Index is into the plain text, as counted by getTextLength, not into the size.
	 */
	char charAt(int index);

	/**
	 * Appends the text between start and end to the buffer.
	 * @param buf buffer
	 * @param start
	 * @param end
	 */
	void getText(StringBuilder buf, int start, int end);

	/**
	 * Maps an offset to a model location; force requests a location even where none would normally
	 * be chosen.
	 */
	ModelLocation mapToModel(int offset, boolean force);

	/**
	 * Translates internal model offset to an external offset that accounts
	 * for the stylization of markup which contains the node for this model
	 * element.
	 * @param offset internal absolute offset (absolute to start of the body)
	 * @return the absolute offset to use in the user interface (also body-relative)
	 */
	int translateToAbsolute(int offset);

	/**
	 * A human-readable name for this element kind.
	 */
	String getDisplayName();

	/**
	 * The body that contains this element.
	 */
	Body getBody();
}
