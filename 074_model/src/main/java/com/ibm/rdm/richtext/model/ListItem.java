/*
 * Block container type that adds no members to BlockContainer.
 */
package com.ibm.rdm.richtext.model;

public interface ListItem extends BlockContainer {
}
