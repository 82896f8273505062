package com.ibm.team.repository.service.internal.rdb;

import com.ibm.team.repository.common.UUID;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;

/**
 * A set of transaction that can be {@link #add(Object) added to} or          
 * {@link #remove(Object) removed from} without having to do a copy providing  
 * improved performance for transactional style cache operations.              
 * <p>                                                                         
 * This is immutable and thread safe.         
 */
public class TransactionalCollection<E> implements Serializable {

    private static final long serialVersionUID = -3502812325455878009L;

    static class StaticCollection<E> extends TransactionalCollection<E> {

        private static final long serialVersionUID = -7462038306828917529L;
        private final Set<E> elements;

        /**
         * Holds a private copy of the elements, so later changes to the source collection are not
         * seen.
         */
        public StaticCollection(Collection elements) {
            super(null);
            this.elements = new HashSet<E>(elements);
        }

        public boolean contains(E ele) {
            synchronized (this) {
                return elements.contains(ele);
            }
        }

        @Override
        public Set<E> elements() {
            synchronized (this) {
                // Returns a fresh copy so callers may change it, as mergeValues and
                // applyModification do.
                return new HashSet<E>(elements);
            }
        }

    }

    public static <E> TransactionalCollection<E> newCollection(Collection<E> collection) {
        return new StaticCollection<E>(collection);
    }

    /**
     * Merge the new values with an existing factory.
     *
     * @param existingValue
     * @param newValues
     * @return The new value to be stored in the cache depending on the strategy
     *         of the factory.
     */
    static <V> TransactionalCollection<V> mergeValues(TransactionalCollection<V> existingValue, List<TransactionalCollection<V>> newValues) {
        if (existingValue == null) {
            if (newValues.size() == 1) {
                return TransactionalCollection.newCollection(newValues.get(0).elements());
            }
            return null; // Can't do much, we don't have a base to overlay or an update to suppy a value.
        }

        // Each chain is walked from newest to oldest and pushed, so popping replays the oldest
        // change first; for add(a) then remove(a) the result lacks a.
        Stack<TransactionalCollection<V>> modifications = new Stack<TransactionalCollection<V>>();
        for (TransactionalCollection<V> value : newValues) {
            TransactionalCollection<V> tempBase = value;
            // The walk stops at the first non-modification base, so that base's elements are never
            // reapplied; existingValue stands in for it.
            while (tempBase != null && tempBase.isModification()) {
                modifications.add(tempBase);
                tempBase = tempBase.base;
            }
        }

        Collection<V> elements = existingValue.elements();
        while (!modifications.isEmpty()) {
            TransactionalCollection<V> mod = modifications.pop();
            mod.applyModification(elements);
        }
        return new TransactionalCollection.StaticCollection<V>(elements);
    }

    private final TransactionalCollection<E> base;
    private final UUID id;

    /**
     * Every instance gets a fresh id, so equality is identity of the instance, not of its
     * contents.
     */
    private TransactionalCollection(TransactionalCollection<E> base) {
        this.base = base;
        this.id = UUID.generate();
    }

    /**
     * Add a new element to be added to the base if an update occurs
     *
     * @param ele
     * @return A {@link TransactionalCollection} that refers to this object with
     *         the element added to it if an update occurs.
     */
    public TransactionalCollection add(E ele) {
        // Returns a new layer over this one; this collection itself is never changed.
        return new AddedElement<E>(ele, this);
    }

    public TransactionalCollection remove(E ele) {
        return new RemoveElement<E>(ele, this);
    }

    public boolean contains(E ele) {
        if (base == null)
            throw new IllegalStateException("Must implement contains() or have a non-null base"); //$NON-NLS-1$

        return base.contains(ele);
    }

    /**
     * Get a collection that is the union of this structure and the base structure
     *
     * @return
     */
    public Collection<E> elements() {
        if (base == null)
            throw new IllegalStateException("Must implement elements() or have a non-null base"); //$NON-NLS-1$

        // Builds the result from the innermost static base outward, applying one change per layer.
        Collection<E> elements = base.elements();
        applyModification(elements);
        return elements;
    }

    /**
     * Only AddedElement and RemoveElement override this; calling it on a static base fails.
     */
    protected void applyModification(Collection<E> elements) {
        throw new UnsupportedOperationException("Only list modifications can make modifications"); //$NON-NLS-1$
    }

    protected boolean isModification() {
        return false;
    }

    static class AddedElement<E> extends TransactionalCollection<E> {

        private static final long serialVersionUID = 168818363758658833L;
        private final E ele;

        public AddedElement(E ele, TransactionalCollection<E> base) {
            super(base);
            if (ele == null) {
                throw new IllegalArgumentException("ele cannot be null"); //$NON-NLS-1$
            }
            this.ele = ele;
        }

        @Override
        public boolean contains(E ele) {
            // A match at this layer overrides what deeper layers say.
            if (this.ele.equals(ele)) {
                return true;
            }
            return super.contains(ele);
        }

        @Override
        public void applyModification(Collection<E> elements) {
            elements.add(ele);
        }

        @Override
        protected boolean isModification() {
            return true;
        }

    }

    static class RemoveElement<E> extends TransactionalCollection<E> {

        private static final long serialVersionUID = -6080820544466816052L;
        private final E ele;

        public RemoveElement(E ele, TransactionalCollection<E> base) {
            super(base);
            if (ele == null) {
                throw new IllegalArgumentException("ele cannot be null"); //$NON-NLS-1$
            }
            this.ele = ele;
        }

        @Override
        public boolean contains(E ele) {
            // A removal at this layer hides the element even if a deeper layer added it.
            if (this.ele.equals(ele)) {
                return false;
            }
            return super.contains(ele);
        }

        @Override
        protected boolean isModification() {
            return true;
        }

        @Override
        protected void applyModification(Collection<E> elements) {
            elements.remove(ele);
        }

    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Hash uses only the generated id, matching equals.
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        return result;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Exact class check, so an AddedElement never equals a RemoveElement or StaticCollection.
        if (getClass() != obj.getClass()) {
            return false;
        }
        TransactionalCollection other = (TransactionalCollection) obj;
        if (id == null) {
            if (other.id != null) {
                return false;
            }
        } else if (!id.equals(other.id)) {
            return false;
        }
        return true;
    }

}
