package com.ibm.team.repository.common.model;

import com.ibm.team.repository.common.IUnmanagedItem;

/**
 * A representation of the model object '<em><b>UnmanagedItem</b></em>'.
 * @generated
 */
public interface UnmanagedItem extends Item, UnmanagedItemHandle, IUnmanagedItem {
} // UnmanagedItem
