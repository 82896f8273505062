/*
 * Joins child-element containment with block alignment and adds no members of its own.
 */
package com.ibm.rdm.richtext.model;

public interface BlockContainer extends ElementContainer, BlockEntity	{

}
