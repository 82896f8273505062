/*
 * Inline mixed-content container that adds nothing to InlineMixedContainer.
 */
package com.ibm.rdm.richtext.model;

public interface Italics extends InlineMixedContainer {
}
