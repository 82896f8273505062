/*
 * Block mixed container that Heading1 through Heading4 each extend.
 */
package com.ibm.rdm.richtext.model;

public interface Heading extends BlockMixedContainer {
}
