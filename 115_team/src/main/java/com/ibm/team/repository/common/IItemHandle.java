package com.ibm.team.repository.common;

/**
 * A reference to a repository item: its item id, the item type and, when it refers to one state
 * of the item, the state id. A handle may carry the full state of the item it refers to.
 */
public interface IItemHandle {

    /**
     * The same for every state of the item; states are told apart by the state id.
     */
    UUID getItemId();

    /**
     * The id of the state referred to, or <code>null</code> when the handle refers to the item
     * in general.
     */
    UUID getStateId();

    /**
     * Tells a state handle from a handle for the item in general, whose getStateId is null.
     */
    boolean hasStateId();

    IItemType getItemType();

    boolean isAuditable();

    boolean isSimple();

    boolean isUnmanaged();

    boolean isConfigurationAware();

    /**
     * Whether this handle carries the full state of the item it refers to.
     */
    boolean hasFullState();

    /**
     * The full state carried by this handle, or <code>null</code>.
     */
    IItem getFullState();

    boolean sameItemId(IItemHandle other);

    boolean sameStateId(IItemHandle other);
}
