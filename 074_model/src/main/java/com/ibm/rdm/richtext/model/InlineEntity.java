/*
 * Marks flow nodes as inline; FlowLeaf and InlineMixedContainer both extend it.
 */
package com.ibm.rdm.richtext.model;

public interface InlineEntity extends FlowType {
}
