/*
 * Produces random Integers in the closed range min..max. It rolls a zero-based MultiSidedDie with
 * max - min + 1 sides and shifts each roll by min. The die is built, and size set, on the first
 * next() and then cached, so a later change to min or max needs resetGenerator to take effect. The
 * single-argument constructor leaves min at 0.
 */
package com.ibm.team.repository.service.tests.util.randomdata;

public class BoundedIntegerGenerator extends IntegerGenerator {

	private int max;
	private int min;
	public BoundedIntegerGenerator(int aMax) {
		super();

		// yes, we need it to start at 0
		max(aMax);
	}
	public BoundedIntegerGenerator(int aMin, int aMax) {
		super();

		min(aMin);
		max(aMax);
	}
	/*
	 * If the return value is to start at -nn
	 * then using a vapRandom(0, nn) and add
	 * -nn * -1
	 *   or
	 * only -1 * nn
	 *
	 */
	private Integer adjust(Object anInteger) {

		// the range was 0
		if (range() == 0)
			return min();

		// The sign steps leave dist equal to min in every case, so the result is roll + min. For
		// min -4 and max -3 the die gives 0 or 1, and the output is -4 or -3.
		int dist = -min();
		dist = Math.abs(dist);
		if (min() < 0)
			dist *= -1;
		return ((Integer)anInteger) + dist;
	}
	public DataGeneration defaultGenerator() {

		// For min 1 and max 5 the range is 4, so size is 5 and the zero-based die rolls 0..4,
		// which the shift turns into 1..5.
		size(java.lang.Math.abs(range()) + 1);

		// A zero range keeps the default six-sided die, whose rolls adjust() then replaces
		// with min.
		if (size() == 0 || size() == 1)
			return new com.ibm.team.repository.service.tests.util.randomdata.MultiSidedDie();
		else {
		MultiSidedDie aDie = new com.ibm.team.repository.service.tests.util.randomdata.MultiSidedDie(size());
		aDie.setToZeroBased();
		return aDie;
		}

	}
	public static void example1() {

		BoundedIntegerGenerator aDG = new BoundedIntegerGenerator(3);
		aDG.startAtZero();

		System.out.println("+++++++++++++++++++++");
		for (int i = 0; i < 20; i++)
			System.out.println(aDG.next().toString());

	}
	public static void example2() {

		BoundedIntegerGenerator aDG = new BoundedIntegerGenerator(-1,1);

		System.out.println("+++++++++++++++++++++");
		for (int i = 0; i < 20; i++)
			System.out.println(aDG.next().toString());

	}
	public static void example3() {

		BoundedIntegerGenerator aDG = new BoundedIntegerGenerator(-4,-3);

		System.out.println("+++++++++++++++++++++");
		for (int i = 0; i < 20; i++)
			System.out.println(aDG.next().toString());

	}
	public static void example4() {

		BoundedIntegerGenerator aDG = new BoundedIntegerGenerator(1,5);

		System.out.println("+++++++++++++++++++++");
		for (int i = 0; i < 20; i++)
			System.out.println(aDG.next().toString());

	}
	public static void example6() {

		BoundedIntegerGenerator aDG = new BoundedIntegerGenerator(0,5);

		System.out.println("+++++++++++++++++++++");
		for (int i = 0; i < 20; i++)
			System.out.println(aDG.next().toString());

	}
	public static void example7() {

		BoundedIntegerGenerator aDG = new BoundedIntegerGenerator(4,40);

		System.out.println("+++++++++++++++++++++");
		for (int i = 0; i < 1000; i++){
			int j = (Integer)aDG.next();
			// Prints only values below 3 or above 40, so with bounds 4..40 nothing should be
			// printed.
			if (j < 3 || j > 40)
				System.out.println(j);
		}
	
	}
	public static void example8() {

		BoundedIntegerGenerator aDG = new BoundedIntegerGenerator(0,9999999);

		System.out.println("+++++++++++++++++++++");
		for (int i = 0; i < 100; i++)
			System.out.println(aDG.next().toString());

	}
	public boolean isPositiveRange() {

		return (range() > 0);

	}
	
	public int max() {
		return max;
	}
	public void max(int anInt) {
		max = anInt;
	}
	public int min() {
		return min;
	}
	public void min(int anInt) {
		min = anInt;
	}
	public Object next() {
		return adjust(getGenerator().next());
	}
	public int range() {
		return max() - min();
	}
	/**
	 * The cast requires the generator to be a MultiSidedDie, which holds unless setGenerator
	 * installed something else.
	 */
	public void startAtZero() {

		((MultiSidedDie)getGenerator()).setToZeroBased();
	
	}
}
