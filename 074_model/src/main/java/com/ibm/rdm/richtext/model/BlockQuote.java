/*
 * Block container type with no members beyond those of BlockContainer.
 */
package com.ibm.rdm.richtext.model;

public interface BlockQuote extends BlockContainer {
	
}
