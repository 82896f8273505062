package com.ibm.rdm.ui.forms.figures;

import java.util.LinkedList;
import java.util.List;

/**
 * Implements a PriorityList which is like a stack, except you can peek any
 * position.
 * 
 * Nulls are not allowed
 */
public class PriorityList<E> {
	/**
	 * Index 0 is the top priority.
	 */
	private LinkedList<E> elements = new LinkedList<E>();

	/**
	 * Appends the element, removing any previous occurrence of it
	 */
	public boolean add(E element) {
		if(element == null) {
			throw new IllegalArgumentException("Null is not allowed");
		}
		// Removal first keeps each element at most once; remove uses equals.
		elements.remove(element);
		return elements.add(element);
	}

	/**
	 * Inserts the element at the given position, removing any previous occurrence of it
	 */
	public void add(int priority, E element) throws IndexOutOfBoundsException {
		if(element == null) {
			throw new IllegalArgumentException("Null is not allowed");
		}
		// The index applies after removal, so moving an element to a later position lands one slot
		// earlier than counted in the old list.
		elements.remove(element);
		// An index beyond size throws after the old occurrence has already been removed.
		elements.add(priority, element);
	}

	public int size() {
		return elements.size();
	}

	public boolean isEmpty() {
		return elements.isEmpty();
	}

	/**
	 * @return the top priority or null if empty
	 */
	public E getTopPriority() {
		if(isEmpty())
			return null;
		return elements.getFirst();
	}

	/**
	 * Pushes an element onto the PriorityList, bringing it to the front
	 * 
	 * @param element
	 */
	public void setTopPriority(E element) {
		// Moves an existing element to the front instead of duplicating it.
		add(0, element);
	}

	public boolean remove(E element) {
		return elements.remove(element);
	}

	/**
	 * @return a copy of the list of elements
	 */
	public List<E> getList() {
		return new LinkedList<E>(elements);
	}
}
