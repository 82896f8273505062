/*
 * Produces Integers from the inherited VapRandom through nextNDigitInteger, passing the
 * constructor's width, which is held in size.
 */
package com.ibm.team.repository.service.tests.util.randomdata;

public class FixedSizeIntegerGenerator extends IntegerGenerator {

	public FixedSizeIntegerGenerator(int aWidth) {

		super();

		size(aWidth);
	}
	public Object next() {

		return ((VapRandom)getGenerator()).nextNDigitInteger(size());
	}
}
