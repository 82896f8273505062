/*
 * Yields integers from the IntegerGenerator sequence with a chosen sign: each value is made
 * non-negative, then multiplied by the current sign switch.
 */
package com.ibm.team.repository.service.tests.util.randomdata;

public class SignedIntegerGenerator extends IntegerGenerator 
{
	//----------------------------------------------------------- Instance Variables

	private int signSwitch = 1;

	
	//----------------------------------------------------------- Public Methods

	public static void example1() {
		DataGeneration i = new SignedIntegerGenerator();
		System.out.println("+++++++++++++++++++++");
		for (int loopCounter = 0; loopCounter < 20; loopCounter++) {
			System.out.println(i.next().toString());
		}
	}
	
	public void negative() {signSwitch = -1;}
	/**
	 * Overridden
	 * @return $Integer the next number of the sequence
	 */
	public Object next() {
		int next = ((Integer)super.next()).intValue();
		// The absolute value is taken first so that the sign comes only from sign(): with
		// negative() set, both 3 and -3 return -3.
		next = Math.abs(next);
		return sign() * next;
	}
	public void positive() {signSwitch = 1;}
	public int sign() {return signSwitch;}

}
