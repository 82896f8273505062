package com.ibm.team.links.common;

/**
 * One end of a link: either a reference to a repository item ({@link IItemReference}) or a
 * reference to a URI ({@link IURIReference}).
 */
public interface IReference {

	/**
	 * Lets callers choose between the IItemReference and IURIReference cast before reading the
	 * end.
	 */
	boolean isItemReference();

	boolean isURIReference();

	/**
	 * @return what the reference refers to: the item handle of an item reference, the URI of a URI
	 *         reference; null when it refers to nothing
	 */
	Object resolve();
}
