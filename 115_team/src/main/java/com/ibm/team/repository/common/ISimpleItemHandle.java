package com.ibm.team.repository.common;

/**
 * A handle for a simple item, of which only the current state is kept.
 */
public interface ISimpleItemHandle extends IManagedItemHandle {
}
