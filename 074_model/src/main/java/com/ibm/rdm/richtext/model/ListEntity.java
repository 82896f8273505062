/*
 * Block container that OrderedList and UnorderedList both extend; it adds no members.
 */
package com.ibm.rdm.richtext.model;

public interface ListEntity extends BlockContainer {
}
