package com.ibm.team.links.common;

import com.ibm.team.repository.common.IItemHandle;

/**
 * A link end that references a repository item.
 */
public interface IItemReference extends IReference {

	/**
	 * @return the handle of the referenced item
	 */
	IItemHandle getReferencedItem();
}
