package com.ibm.team.projectmove.internal.handler;

import com.ibm.team.repository.common.IItemHandle;

/**
 * An item state to copy to the target repository: its handle, whether it is the current state,
 * and what the handler that chose it wants to know about it again when it is copied.
 */
public class ItemHandleDTO {

    private final IItemHandle itemHandle;
    private final boolean current;
    /**
     * Not final: the handler that chose the state may replace it. The dispatcher hands it back as
     * the context argument when the item is copied.
     */
    private Object context;

    /**
     * Without a context, the handler gets null back when the item is copied.
     */
    public ItemHandleDTO(IItemHandle itemHandle, boolean isCurrent) {
        this(itemHandle, isCurrent, null);
    }

    public ItemHandleDTO(IItemHandle itemHandle, boolean isCurrent, Object context) {
        this.itemHandle = itemHandle;
        this.current = isCurrent;
        this.context = context;
    }

    public IItemHandle getItemHandle() {
        return itemHandle;
    }

    public boolean isCurrent() {
        return current;
    }

    public Object getContext() {
        return context;
    }

    public void setContext(Object context) {
        this.context = context;
    }
}
