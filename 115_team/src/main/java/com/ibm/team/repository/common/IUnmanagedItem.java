package com.ibm.team.repository.common;

/**
 * An item whose storage the owning component manages itself.
 */
public interface IUnmanagedItem extends IItem {
}
