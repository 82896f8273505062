/*
 * Inline flow node that exposes its content as a String.
 */
package com.ibm.rdm.richtext.model;

public interface FlowLeaf extends InlineEntity {
	String getText();
}
