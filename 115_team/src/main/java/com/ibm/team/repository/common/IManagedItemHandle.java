package com.ibm.team.repository.common;

/**
 * A handle for an item whose states the repository manages (auditable and simple items).
 */
public interface IManagedItemHandle extends IItemHandle {
}
