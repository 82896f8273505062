/*
 * Extends ArrayList so that each overridden add, addAll, remove, removeAll, clear and set calls
 * the review's notify with the property given at construction. The notification comes after the
 * list has changed. It fires even when the call changes nothing, such as removing an absent
 * element.
 */
package com.ibm.rdm.review.model;

import java.util.ArrayList;
import java.util.Collection;

public class NotifyList<E> extends ArrayList<E> {

	private ClientSideReview notifier;
	private Object property;
	
	public NotifyList(ClientSideReview notifier, Object property){
		super();
		this.notifier = notifier;
		this.property = property;
	}

	
	public void add(int index, E element){
		super.add(index, element);
		notifier.notify(property);
	}

	public boolean add(E o){
		boolean result = super.add(o);
		notifier.notify(property);
		return result;
	}

	
	public boolean addAll(Collection c){
		boolean result = super.addAll(c);
		notifier.notify(property);
		return result;
	}

	
	public boolean addAll(int index, Collection c){
		boolean result = super.addAll(index, c);
		notifier.notify(property);
		return result;
	}

	
	/**
	 * An out-of-range index makes the super call throw before notify is reached, so no
	 * notification is sent.
	 */
	public E remove(int index){
		E o = super.remove(index);
		notifier.notify(property);
		return o;
	}

	
	public boolean remove(Object o){
		boolean result =  super.remove(o);
		notifier.notify(property);
		return result;
	}

	
	public boolean removeAll(Collection c){
		boolean result = super.removeAll(c);
		notifier.notify(property);
		return result;
	}

	
	public void clear(){
		super.clear();
		notifier.notify(property);
	}

	
	public E set(int index, E element){
		E o = super.set(index, element);
		notifier.notify(property);
		return o;
	}
}
