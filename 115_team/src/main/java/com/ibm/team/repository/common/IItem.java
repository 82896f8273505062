package com.ibm.team.repository.common;

/**
 * One state of a repository item. A state read from the repository is immutable; changes are
 * made on a working copy and saved.
 */
public interface IItem extends IItemHandle {

    /**
     * The names of the context id, modified time and item id properties, for code that names them
     * by string.
     */
    String CONTEXT_ID_PROPERTY = "contextId"; //$NON-NLS-1$

    String MODIFIED_PROPERTY = "modified"; //$NON-NLS-1$

    String ITEM_ID_PROPERTY = "itemId"; //$NON-NLS-1$

    /**
     * A handle for this item that refers to the item in general.
     */
    IItemHandle getItemHandle();

    /**
     * A handle for this item that refers to this state.
     */
    IItemHandle getStateHandle();

    UUID getContextId();

    /**
     * The context decides who may read the item; IContext holds the ids that are not areas.
     */
    void setContextId(UUID contextId);

    /**
     * The time this state was saved.
     */
    java.sql.Timestamp modified();

    boolean isWorkingCopy();

    boolean isRedactedCopy();

    boolean isNewItem();

    /**
     * Whether all properties of this state are present.
     */
    boolean isComplete();

    /**
     * A mutable copy of this state.
     */
    IItem getWorkingCopy();

    /**
     * After this the state cannot be changed; make changes on a working copy instead.
     */
    void makeImmutable();

    void protect();

    Object getAdapter(Class adapter);
}
