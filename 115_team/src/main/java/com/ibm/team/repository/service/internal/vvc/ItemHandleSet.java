package com.ibm.team.repository.service.internal.vvc;

import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.UUID;

/**
 * A set of item handles in which two handles are the same element when they refer to the same item
 * (item id), whatever their states or types; the elements keep the order they were added in.
 */
public class ItemHandleSet<T extends IItemHandle> extends AbstractSet<T> {

    /**
     * Keyed by item id, so handles of one item in different states count once; LinkedHashMap keeps
     * the add order.
     */
    private final Map<UUID, T> handles = new LinkedHashMap<UUID, T>();

    public ItemHandleSet() {
        super();
    }

    public ItemHandleSet(Collection<? extends T> handles) {
        addAll(handles);
    }

    /**
     * Adds the handle unless a handle of the same item is in the set.
     */
    @Override
    public boolean add(T handle) {
        // The handle already present is kept; a later handle of the same item, even of a newer
        // state, is dropped.
        if (handles.containsKey(handle.getItemId())) {
            return false;
        }
        handles.put(handle.getItemId(), handle);
        return true;
    }

    @Override
    public boolean contains(Object o) {
        // Objects that are not item handles are never members, and no exception is thrown for
        // them.
        return o instanceof IItemHandle && handles.containsKey(((IItemHandle) o).getItemId());
    }

    @Override
    public boolean remove(Object o) {
        return o instanceof IItemHandle && handles.remove(((IItemHandle) o).getItemId()) != null;
    }

    /**
     * Removes and returns the element added first.
     * @throws java.util.NoSuchElementException if the set is empty
     */
    public T remove() {
        Iterator<T> it = handles.values().iterator();
        // Throws NoSuchElementException when empty; it.remove() deletes the entry from the map
        // through its values view.
        T first = it.next();
        it.remove();
        return first;
    }

    @Override
    public Iterator<T> iterator() {
        return handles.values().iterator();
    }

    @Override
    public int size() {
        return handles.size();
    }
}
