/*
 * List entity type that declares no members of its own.
 */
package com.ibm.rdm.richtext.model;

public interface UnorderedList extends ListEntity {
}
