/*
 * Produces random longs from a lazily created VapRandom; next boxes the value and nextLong returns
 * it as a primitive.
 */
package com.ibm.team.repository.service.tests.util.randomdata;

public class LongGenerator extends AbstractDataGenerator {

	public LongGenerator() {
		super();
	}
	public DataGeneration defaultGenerator() {
		return new VapRandom();
	}
	public Object next() {
			
		return ((VapRandom)getGenerator()).nextLong();
		
	}
	public long nextLong() {
			
		return ((VapRandom)getGenerator()).nextLong();
		
	}
}
