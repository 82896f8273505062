/*
 * Turns coin flips into Integers: a flip of "H" gives 1 and anything else gives 0, with the Coin
 * created lazily on first use.
 */
package com.ibm.team.repository.service.tests.util.randomdata;

public class OneOrZero extends AbstractDataGenerator {

	public OneOrZero() {
		super();
	}
	public DataGeneration defaultGenerator() {
		return new Coin();
	}
	public static void example1() {

		OneOrZero aDG = new OneOrZero();

		System.out.println("+++++++++++++++++++++");
		for (int i = 0; i < 20; i++)
			System.out.println(aDG.next().toString());

	}
	public Object next() {

		return ((Coin)getGenerator()).next().equals("H") ? Integer.valueOf(1) : Integer.valueOf(0);

	}
}
