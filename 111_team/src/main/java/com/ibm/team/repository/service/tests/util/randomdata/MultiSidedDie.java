package com.ibm.team.repository.service.tests.util.randomdata;

import java.util.Random;

/**
 * A die with a configurable number of sides.
 */
public class MultiSidedDie implements com.ibm.team.repository.service.tests.util.randomdata.DataGeneration {
	private Random randomNumber = new Random();
	private int sidesVar = 6;
	private boolean zeroBasedSwitch = false;

public MultiSidedDie() {
}
/**
 * Creates a new die with the specified number of sides
 *
 * @param anInt The number of sides that the die has.
 * This value must be >= 1
 */
public MultiSidedDie(int anInt) {

	sides(anInt);
}
/**
 * @return 0 for a zero based die, else 1
 */
private int adjustmentForZero() {

	return (isZeroBased() ? 0 : 1);

}
public static void example() {

	MultiSidedDie aDie = new MultiSidedDie();

	System.out.println("================");
	for (int i = 0; i < 1000; i++)
		System.out.println(aDie.roll());

}
public static void example(int noOfSides) {
	if ( noOfSides < 1 ) return;
	MultiSidedDie aDie = new MultiSidedDie(noOfSides);

	System.out.println("================");
	for (int i = 0; i < 1000; i++)
		System.out.println(aDie.roll());

}
public static void example2() {

	MultiSidedDie aDie = new MultiSidedDie();
	aDie.setToZeroBased();

	System.out.println("================");
	for (int i = 0; i < 1000; i++)
		System.out.println(aDie.roll());

}
/**
 * Returns the first side
 *
 * @return The value of the first side of this die
 */
public int firstSide() {

	return isZeroBased() ? 0 : 1;

}
/**
 * Indicates if the die is enumerated by the set [0,sides-1]
 *
 * @return <code>true</code> if the set of available values are 0 based; else <code>false</code>.
 */
public boolean isZeroBased() {

	return zeroBasedSwitch;

}
/**
 *  Returns the last side
 *
 * @return The value of the last side of this die
 */
public int lastSide() {

	return isZeroBased() ?  sides() - 1 : sides() ;

}
public Object next() {

	return roll();

}
/**
 * Answer the random number generator that this object uses
 * 
 * @return java.util.Random
 */
public Random randomNumber() {
	return randomNumber;
}
/**
 * Rolls the die.
 * @return int the side that came up
 */
public int roll() {

	// nextFloat() is in [0, 1); dividing by 1/sides gives an index from 0 to sides-1, then 1 is
	// added unless zero-based. With 6 sides, 0.5 gives 3, or 4 when one-based.
	return 	(int)( randomNumber.nextFloat()/sidesFactor())
			+
			adjustmentForZero();
}
/**Sets the die to be enumerated by the numerical set [0,sides-1]
*/
public void setToZeroBased() {
	zeroBasedSwitch = true;
}
/**Returns the number of sides on the die
*
* @return The number of sides that the die has.
*/
public int sides() {

	return sidesVar;

}
public void sides(int anInt) {
	sidesVar = anInt;
}
/**
 * @return double the reciprocal of the number of sides, computed once
 */
private double sidesFactor() {

	// The reciprocal is cached on first roll, so changing sides() afterwards does not change the
	// rolls.
	if (sidesFactorVar == 0) { sidesFactorVar = 1.0 / sides(); }
		return sidesFactorVar;
}
private double sidesFactorVar;
/**
 * Zero-based sides are 0 to sides-1, otherwise 1 to sides.
 */
public boolean validSide(int aSide) {

	if ( isZeroBased() ) {
		if ( aSide < 0  || aSide >= sides() ) {
			return false;
		}
	} else {
		if ( aSide <= 0 || aSide > sides() ) {
			return false;
		}
	}

	return true;

}
}
