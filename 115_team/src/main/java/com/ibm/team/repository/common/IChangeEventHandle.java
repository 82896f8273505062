package com.ibm.team.repository.common;

/**
 * A handle for a change event.
 */
public interface IChangeEventHandle extends ISimpleItemHandle {
}
