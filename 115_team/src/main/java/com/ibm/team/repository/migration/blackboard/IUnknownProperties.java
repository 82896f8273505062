package com.ibm.team.repository.migration.blackboard;

/**
 * The properties of an item state that its type no longer has, kept during migration.
 */
public interface IUnknownProperties extends IDynamicElement {
}
