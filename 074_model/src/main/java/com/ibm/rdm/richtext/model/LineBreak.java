/*
 * Flow leaf type with no members beyond FlowLeaf's text access.
 */
package com.ibm.rdm.richtext.model;

public interface LineBreak extends FlowLeaf {
}
