/*
 * Block-level flow node whose alignment can be set, unset and tested.
 */
package com.ibm.rdm.richtext.model;

public interface BlockEntity extends FlowType, Stylable
{
	AlignmentEnum getAlignment();

	void setAlignment(AlignmentEnum alignment);
	
	void unsetAlignment();

	boolean isSetAlignment();
}
