/*
 * Static helpers over primitive and Object arrays and Vectors: element-wise equality, fill, sum,
 * average, and conversions between arrays and Vectors. The static toArray, toIntegerArray and
 * toVector forms create a throwaway instance and call the matching instance method, which does the
 * copying.
 */
package com.ibm.team.repository.service.tests.util.randomdata;

import java.util.Enumeration;
import java.util.Vector;

public class ArrayExtension {
	
	/**
	 * Two references to the same array, including both null, are equal at once. Otherwise the
	 * lengths must match and each pair must not differ under !=, so a NaN element makes the arrays
	 * unequal unless they are the same array.
	 */
	public static boolean arrayEq( double[] anArrayOne, double[] anArrayTwo ) {
	
		if ( anArrayOne == anArrayTwo ) {
			return true;
		}
		
		if ( anArrayOne.length != anArrayTwo.length ) {
			return false;
		}
	
		for ( int i = 0; i < anArrayOne.length; i++ ) {
			if ( anArrayOne[i] != anArrayTwo[i] ) {			
				return false;
			}
		}
		
		return true;
	
	}
	public static boolean arrayEq( float[] anArrayOne, float[] anArrayTwo ) {
	
		if ( anArrayOne == anArrayTwo ) {
			return true;
		}
		
		if ( anArrayOne.length != anArrayTwo.length ) {
			return false;
		}
	
		for ( int i = 0; i < anArrayOne.length; i++ ) {
			if ( anArrayOne[i] != anArrayTwo[i] ) {			
				return false;
			}
		}
		
		return true;
	
	}
	public static boolean arrayEq( int[] anArrayOne, int[] anArrayTwo ) {
	
		if ( anArrayOne == anArrayTwo ) {
			return true;
		}
		
		if ( anArrayOne.length != anArrayTwo.length ) {
			return false;
		}
	
		for ( int i = 0; i < anArrayOne.length; i++ ) {
			if ( anArrayOne[i] != anArrayTwo[i] ) {			
				return false;
			}
		}
		
		return true;
	
	}
	public static boolean arrayEq( long[] anArrayOne, long[] anArrayTwo ) {
	
		if ( anArrayOne == anArrayTwo ) {
			return true;
		}
		
		if ( anArrayOne.length != anArrayTwo.length ) {
			return false;
		}
	
		for ( int i = 0; i < anArrayOne.length; i++ ) {
			if ( anArrayOne[i] != anArrayTwo[i] ) {			
				return false;
			}
		}
		
		return true;
	
	}
	/**
	 * Elements are compared with ==, so two distinct objects that are equal under equals() still
	 * make the arrays unequal.
	 */
	public static boolean arrayEq( Object[] anArrayOne, Object[] anArrayTwo ) {
	
		if ( anArrayOne == anArrayTwo ) {
			return true;
		}
		
		if ( anArrayOne.length != anArrayTwo.length ) {
			return false;
		}
	
		for ( int i = 0; i < anArrayOne.length; i++ ) {
			if ( anArrayOne[i] != anArrayTwo[i] ) {			
				return false;
			}
		}
		
		return true;
	
	}
	public static boolean arrayEq( boolean[] anArrayOne, boolean[] anArrayTwo ) {
	
		if ( anArrayOne == anArrayTwo ) {
			return true;
		}
		
		if ( anArrayOne.length != anArrayTwo.length ) {
			return false;
		}
	
		for ( int i = 0; i < anArrayOne.length; i++ ) {
			if ( anArrayOne[i] != anArrayTwo[i] ) {			
				return false;
			}
		}
		
		return true;
	
	}
	public Vector arrayToVector( Object anArray[] ) {

		int max = anArray.length;
		// Sizing the Vector to the array length avoids regrowth while elements are appended in
		// index order.
		Vector aVector = new Vector( max );

		for ( int i = 0; i < max; i++ ) {
			aVector.addElement( anArray[i] );
		}

		return aVector;

	}
	public static double avg(double[] anArray) {
	
		// An empty array gives 0.0 / 0, which is NaN.
		return sum(anArray) / anArray.length;
	
	}
	public static float avg(float[] anArray) {
	
		return sum(anArray) / anArray.length;
	
	}
	/**
	 * The int sum is widened to float before dividing, so {1, 2} averages to 1.5, and an empty
	 * array gives NaN.
	 */
	public static float avg(int[] anArray) {
	
		return (float) sum(anArray) / anArray.length;
	
	}
	public static void initArray( double[] anArray, double aDouble) {
	
		for( int i = 0; i < anArray.length; i++ ) {
		
			(anArray)[i] = aDouble;
	
		}
	
	}
	public static void initArray( float[] anArray, float aFloat) {
	
		for( int i = 0; i < anArray.length; i++ ) {
		
			(anArray)[i] = aFloat;
	
		}
	
	}
	public static void initArray( int[] anArray, int anInt) {
	
		for( int i = 0; i < anArray.length; i++ ) {
		
			(anArray)[i] = anInt;
	
		}
	
	}
	/**
	 * Every slot receives the same reference, so all elements share one object.
	 */
	public static void initArray( Object[] anArray, Object anObject) {
	
		for( int i = 0; i < anArray.length; i++ ) {
		
			(anArray)[i] = anObject;
	
		}
	
	}
	public static double sum(double[] anArray) {

		double aSum = 0;
		for( int i = 0; i < anArray.length; i++ ) aSum += anArray[i];

		return aSum;

	}
	public static float sum(float[] anArray) {

		float aSum = 0;
		for( int i = 0; i < anArray.length; i++ ) aSum += anArray[i];

		return aSum;

	}
	public static int sum(int[] anArray) {

		int aSum = 0;
		// The int total wraps on overflow, as Java int arithmetic does.
		for( int i = 0; i < anArray.length; i++ ) aSum += anArray[i];

		return aSum;

	}
	public static Object[] toArray(Vector aVector) {
	
		return new ArrayExtension().vectorToArray(aVector);
	
	}
	public static int[] toIntegerArray(Vector aVector) {
	
		return new ArrayExtension().vectorToIntegerArray(aVector);
	
	}
	public static Vector toVector(Object anArray[][]) {

		return new ArrayExtension().twoDimArrayToVector(anArray);

	}
	public static Vector toVector(Object anArray[]) {

		return new ArrayExtension().arrayToVector(anArray);

	}
	public Vector twoDimArrayToVector(Object anArray[][]) {

		int max = anArray.length;
		Vector aVector = new Vector( max );
	
		for ( int i = 0; i < max; i++ ) {
			// Each row becomes its own inner Vector, so the result is a Vector of Vectors with one
			// entry per row.
			aVector.addElement( arrayToVector( anArray[i] ) );
		}
	
		return aVector;
	
	}
	public Object[] vectorToArray( Vector aVector ) {

		Enumeration e = aVector.elements();
		Object[] anArray = new Object[aVector.size()];

		// Starting at -1 and pre-incrementing stores the first element at index 0 and the last at
		// size()-1.
		int i=-1;
		while ( e.hasMoreElements() ) {
			anArray[ ++i ] = e.nextElement();
		}

		return anArray;

	}
	public int[] vectorToIntegerArray(Vector aVector) {
	
		Enumeration e = aVector.elements();
		int[] anArray = new int[aVector.size()];
	
		int i=-1;
		while(e.hasMoreElements()) {
			// Each element must be an Integer. Any other type throws ClassCastException, and a
			// null element throws NullPointerException on unboxing.
			anArray[ ++i ] = ((Integer)e.nextElement()).intValue();
		}
	
		return anArray;
	
	}
}
