/*
 * Produces random integers from a lazily created VapRandom: next returns a boxed Integer and
 * nextInt a primitive int. Both casts require any generator installed with setGenerator to be a
 * VapRandom.
 */
package com.ibm.team.repository.service.tests.util.randomdata;

public class IntegerGenerator extends AbstractDataGenerator {

	public IntegerGenerator() {
		super();
	}
	public DataGeneration defaultGenerator() {
		return new VapRandom();
	}
	public static void example1() {

		IntegerGenerator aDG = new IntegerGenerator();

		System.out.println("+++++++++++++++++++++");
		for (int i = 0; i < 100; i++)
			System.out.println(aDG.next().toString());

	}
	public Object next() {
			
			return ((VapRandom)getGenerator()).nextInteger();
		
	}
	public int nextInt() {
					
		return ((VapRandom)getGenerator()).nextInt();
				
	}
}
