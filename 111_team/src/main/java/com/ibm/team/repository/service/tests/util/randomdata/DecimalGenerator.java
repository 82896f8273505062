/*
 * Produces random BigDecimal values. It draws an Integer from a delegate integer generator,
 * applies the sign mode, and uses percision as the BigDecimal scale, so the last percision digits
 * fall after the decimal point. scale chooses the delegate: 0 selects IntegerGenerator, and any
 * other value selects a FixedSizeIntegerGenerator of that width.
 */
package com.ibm.team.repository.service.tests.util.randomdata;

import java.math.BigDecimal;
import java.math.BigInteger;

public class DecimalGenerator extends AbstractDataGenerator {

	private int signSwitch; // 0 = both 1=positive -1=negitive
	private int scaleVar;
	private int percisionVar;


	public DecimalGenerator() {

		super();

		signSwitch = 0;
		scale(15);
		percision(2);
	}
	public DecimalGenerator(int percision) {

		super();

		signSwitch = 0;
		scale(15);
		percision(percision);
	}
	public DecimalGenerator(int scale, int percision) {

		super();

		signSwitch = 0;
		scale(scale);
		percision(percision);
	}
	public DataGeneration defaultGenerator() {

		if (scale() == 0)
			return new IntegerGenerator();
		else
			return new FixedSizeIntegerGenerator(scale());
	}
	public static void example1() {

		DecimalGenerator aDG = new DecimalGenerator();
	
		System.out.println("+++++++++++++++++++++");
		for (int i = 0; i < 100; i++)
			System.out.println(aDG.next().toString());

	}
	public static void example2() {

		DecimalGenerator aDG = new DecimalGenerator(0);
		aDG.positiveOnly();

		System.out.println("+++++++++++++++++++++");
		for (int i = 0; i < 100; i++)
			System.out.println(aDG.next().toString());

	}
	public static void example3() {

		DecimalGenerator aDG = new DecimalGenerator(7,2);
		aDG.positiveOnly();

		System.out.println("+++++++++++++++++++++");
		for (int i = 0; i < 100; i++)
			System.out.println(aDG.next().toString());

	}
	public void negativeOnly() {
		signSwitch = -1;
	}
	public Object next() {
		// For an unscaled value of 12345 and percision 2 the result is 123.45, while percision 0
		// yields a whole number.
		String aNum = setSign((Integer)super.next());
		return (new BigDecimal(new BigInteger(aNum),percision()));
	}
	protected String padLeft(String aString) {

		int aSize         = aString.length();
		// Pads with leading zeros, or drops leading characters, so the string has exactly
		// percision characters. With percision 3, "7" becomes "007" and "12345" becomes "345".
		int padSize       = percision() - aSize;

		if (padSize == 0)
			return aString;
		
		if (padSize < 1) // truncate the digits
			return aString.substring(Math.abs(padSize), aString.length());
			

		StringBuffer  aBuffer   = new StringBuffer();

		for (int i = 1; i <= padSize; i++)
			aBuffer.append ("0");

		aBuffer.append(aString);

		return aBuffer.toString();
	}
	public int percision() {

		return percisionVar;
	}
	public void percision(int anInt) {

		percisionVar = anInt;

	}
	public void positiveOnly() {
	
		signSwitch = 1;
	
	}
	public int scale() {
		return scaleVar;
	}
	public void scale(int anInt) {
		scaleVar = anInt;
	}
	public String setSign(Integer anInteger) {

		int anInt = anInteger.intValue();
	
		// signSwitch 1 forces a non-negative value, -1 forces a non-positive one, and 0 keeps the
		// sign as drawn.
		if (signSwitch == 1)
			anInt = Math.abs(anInt);
	
		if (signSwitch == -1)
			anInt = -1 * Math.abs(anInt);
	
		return Integer.valueOf(anInt).toString();
	}
	public int sign() {

		return signSwitch;

	}
}
