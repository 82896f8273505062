/*
 * Auditable component item joined with its handle type. Id, name and description can be set here,
 * while project area and archived state are only readable.
 */
package com.ibm.team.repository.service.vvc.model;

import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.IAuditable;

import com.ibm.team.repository.common.UUID;
public interface IComponent extends IAuditable, IComponentHandle {

    String getId();

    String getName();

    UUID getProjectAreaId();

    void setId(String value);

    void setName(String value);

    void setDescription(String value);

    /**
     * Registered as "Component" in the "com.ibm.team.vvc" namespace.
     */
    IItemType ITEM_TYPE = IItemType.IRegistry.INSTANCE.getItemType("Component", "com.ibm.team.vvc"); //$NON-NLS-1$ //$NON-NLS-2$

    boolean isArchived();
}
