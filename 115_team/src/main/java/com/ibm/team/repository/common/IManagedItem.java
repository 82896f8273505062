package com.ibm.team.repository.common;

/**
 * A state of an item whose states the repository manages.
 */
public interface IManagedItem extends IItem, IManagedItemHandle {
}
