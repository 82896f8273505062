/*
 * Mixed-content container that is also an inline entity; it declares no members.
 */
package com.ibm.rdm.richtext.model;

public interface InlineMixedContainer extends MixedContainer, InlineEntity {
}
