/*
 * Mixed-content container that also has block alignment; it adds no members.
 */
package com.ibm.rdm.richtext.model;

public interface BlockMixedContainer extends MixedContainer, BlockEntity {
	
}
