/*
 * Returns the element at a fixed one-based position of a settable array on every call, without
 * advancing.
 */
package com.ibm.team.repository.service.tests.util.randomdata;

public class DuplicateGenerator implements DataGeneration {
	
	private Object[] targetArray;
	private int posVar;

	public DuplicateGenerator(int anInt) {

		super();

		position(anInt);
		targetArray = new Object[0];

	}
	public Object[] array() {
		return targetArray;
	}
	public void array(Object[] anArray) {
		targetArray = anArray;
	}
	public Object next() {
	
		// Position 0, or any position beyond the array length, yields null, so with the initial
		// empty array any positive position gives null.
		if ( position() == 0 ) return null;
		if ( position() > array().length ) return null;
	
		return array()[position() - 1];
	
	}
	public int position() {
		return posVar;
	}
	public void position(int anInt) {
		posVar = anInt;
	}
}
