/*
 * Set in which IItemHandle members are equal when they share an item ID: add, contains and remove
 * wrap each handle in an Entry before touching the private HashSet, while other objects are stored
 * as they are. ItemIterator unwraps entries again, so iteration, toArray and retainAll hand back
 * handles, and the bulk methods loop over the single-element ones.
 */
package com.ibm.team.repository.service.internal.usergroups;

import com.ibm.team.repository.common.IItemHandle;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * This class represents a set of item handles. The set of item handles
 * will be compared by item ID.
 */
@SuppressWarnings("unchecked")
public class ItemHandleAwareHashSet implements Set {

	/**
	 * hashCode and equals both use the item ID, so two handles for the same item land in the same
	 * bucket and compare equal.
	 */
	private static class Entry {
		public IItemHandle handle;

		public Entry(IItemHandle handle) {
			this.handle = handle;
		}

		public int hashCode() {
			return handle.getItemId().hashCode();	
		}

		public boolean equals(Object obj) {
			if (obj == this) return true;
			if (! (obj instanceof Entry)) return false;
			return handle.sameItemId(((Entry)obj).handle);
		}
	}

	private static class ItemIterator implements Iterator {

		private Iterator fIterator;

		public ItemIterator(Iterator iterator) {
			fIterator = iterator;
		}

		public void remove() {
			fIterator.remove();
		}

		public boolean hasNext() {
			return fIterator.hasNext();
		}

		public Object next() {
			Object next = fIterator.next();
			if (next instanceof Entry) {
				Entry entry = (Entry) next;
				return entry.handle;
			}
			return next;
		}

	}

	private HashSet fInternalSet = new HashSet();


	public ItemHandleAwareHashSet() {
		super();
	}


	public ItemHandleAwareHashSet(Collection collection) {
		addAll(collection);
	}

	public int size() {
		return fInternalSet.size();
	}

	public void clear() {
		fInternalSet.clear();
	}

	public boolean isEmpty() {
		return fInternalSet.isEmpty();
	}

	public boolean add(Object o) {
		if (o instanceof IItemHandle) {
			// A second handle with an ID already present returns false, and the first handle stays
			// stored.
			return fInternalSet.add(new Entry((IItemHandle)o));
		}
		return fInternalSet.add(o);
	}

	public boolean contains(Object o) {
		if (o instanceof IItemHandle) {
			return fInternalSet.contains(new Entry((IItemHandle)o));	
		}
		return fInternalSet.contains(o);
	}

	public boolean remove(Object o) {
		if (o instanceof IItemHandle) {
			return fInternalSet.remove(new Entry((IItemHandle)o));	
		}
		return fInternalSet.remove(o);
	}

	public boolean addAll(Collection c) {
		boolean changed = false;
		Iterator iter = c.iterator();
		while (iter.hasNext()) {
			// add runs before ||, so every element is added even after changed becomes true.
			changed = add(iter.next()) || changed;
		}
		return changed;
	}

	public boolean containsAll(Collection c) {
		Iterator iter = c.iterator();
		while (iter.hasNext()) {
			if (!contains(iter.next()))
				return false;
		}
		return true;
	}

	public boolean removeAll(Collection c) {
		boolean changed = false;
		Iterator iter = c.iterator();
		while (iter.hasNext()) {
			changed = remove(iter.next()) || changed;	
		}
		return changed;
	}


	public boolean retainAll(Collection c) {
		boolean changed = false;
		Iterator iter = iterator();
		while (iter.hasNext()) {
			// Membership is decided by c's own contains on the unwrapped handle, so item-ID
			// matching applies only when c is itself an ItemHandleAwareHashSet.
			if (!c.contains(iter.next())) {
				iter.remove();
				changed = true;
			}
		}
		return changed;	
	}

	public Iterator iterator() {
		return new ItemIterator(fInternalSet.iterator());
	}

	public Object[] toArray() {
		return toArray(new Object[fInternalSet.size()]);
	}

	public Object[] toArray(Object[] a){
		int size = fInternalSet.size();
		Object[] array = a;
		// A short array is replaced by a new one of the same runtime component type, so the result
		// can be cast to that array type.
		if (array.length < size) {
			array = (Object[]) Array.newInstance(array.getClass().getComponentType(), size);	
		}

		int i=0;
		Iterator iter = iterator();
		while (iter.hasNext()) {
			array[i] = iter.next();
			i++;
		}

		return array;
	}
}
