/*
 * Read view of a change set item, joined with its handle type. It exposes the change set's state,
 * name, dependents, merge sources, parent stream, owning configuration and whether its
 * dependencies were computed.
 */
package com.ibm.team.repository.service.vvc.model;

import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.ISimpleItem;

import com.ibm.team.repository.service.internal.vvc.vvcmodel.ChangeSetState;
import java.util.List;
public interface IChangeSet extends ISimpleItem, IChangeSetHandle {

    ChangeSetState getState();

    String getName();

    /**
     * Raw lists; this interface does not declare their element types.
     */
    List getDependents();

    List getMergedFrom();

    IConfigurationHandle getParentStream();

    boolean isDependenciesComputed();

    /**
     * Resolved from the item type registry when the interface is initialized.
     */
    IItemType ITEM_TYPE = IItemType.IRegistry.INSTANCE.getItemType("ChangeSet", "com.ibm.team.vvc"); //$NON-NLS-1$ //$NON-NLS-2$

    /**
     * The configuration that holds the change set's versions.
     */
    IConfigurationHandle getConfiguration();
}
