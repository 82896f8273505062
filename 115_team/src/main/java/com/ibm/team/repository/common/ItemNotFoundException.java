package com.ibm.team.repository.common;

/**
 * Thrown when a requested item, item state or resource does not exist in the repository.
 */
public class ItemNotFoundException extends TeamRepositoryException {

    private static final long serialVersionUID = 1L;

    public ItemNotFoundException() {
        super();
    }

    public ItemNotFoundException(String message) {
        super(message);
    }

    public ItemNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }

    public ItemNotFoundException(Throwable cause) {
        super(cause);
    }

    /**
     * With a message, for the item the handle refers to; the handle is kept as the data of the exception.
     */
    public ItemNotFoundException(String message, IItemHandle item) {
        super(message);
        // The handle is kept as the data, so handlers can tell which item was missing.
        setData(item);
    }

    /**
     * For the item the handle refers to; the handle is kept as the data of the exception.
     */
    public ItemNotFoundException(IItemHandle item) {
        // A null handle gives a null message instead of failing; otherwise the message names the
        // item type and item id.
        super(item == null ? null : "Item not found: " + item.getItemType() + " " + item.getItemId()); //$NON-NLS-1$ //$NON-NLS-2$
        setData(item);
    }
}
