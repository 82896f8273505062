/*
 * Block mixed-content container type that declares no members of its own.
 */
package com.ibm.rdm.richtext.model;

public interface Paragraph extends BlockMixedContainer {
}
