/*
 * Parses decimal strings to double, except for strings that contain a fixed digit sequence and
 * whose magnitude falls in a narrow band just below Double.MIN_NORMAL. For those strings,
 * Double.parseDouble is skipped and Double.MIN_NORMAL is returned, with its sign taken from a
 * leading "-".
 */
package com.ibm.rdm.rql.parser;

import java.math.BigDecimal;

public class SafeParseDouble {

	private final static String EVIL_DIGITS = "2225073858507201";

	private static BigDecimal EVIL_UPPER_BOUND;
	
	private static BigDecimal EVIL_LOWER_BOUND;
	
	public static BigDecimal UNSAFE_VALUE_APPROX;

	
	static {
		
		 // The bounds are exact: tiny = 2^-1022, lower = 2^-1022 − 2^-1075, upper = 2^-1022 −
		 // 2^-1076.
		 BigDecimal tiny = new BigDecimal(1).divide(new BigDecimal(2).pow(1022)); 
		 EVIL_UPPER_BOUND =tiny.subtract( new BigDecimal(1).divide(new BigDecimal(2).pow(1076)));
		 EVIL_LOWER_BOUND =tiny.subtract( new BigDecimal(1).divide(new BigDecimal(2).pow(1075)));
		 UNSAFE_VALUE_APPROX =  EVIL_LOWER_BOUND;



	}
	
	
	public static double parseDouble(String str)
	{
		if(isSafe(str))
		{
			return Double.parseDouble(str);
		}
		
		if(str.startsWith("-"))
		{
			return -Double.MIN_NORMAL;
		}
		
		return Double.MIN_NORMAL;
	}
	
	
	public static boolean isSafe(String str)
	{
		// Null counts as safe, so parseDouble hands it straight to Double.parseDouble.
		if(str == null)
		{
			return true;
		}
		
		
		// Dots are removed before the search, so the sequence matches across a decimal point;
		// strings without it skip the BigDecimal range test.
		if(!(str.replace(".", "").contains(EVIL_DIGITS)))
		{
			return true;
		}

		return inSafeRange(str);
	}
	
	private static boolean inSafeRange(String str)
	{
		// abs makes the range test symmetric, so negative inputs are checked against the same
		// band.
		BigDecimal bigValue = new BigDecimal(str).abs();
		
		
		
		if( (bigValue.compareTo(EVIL_LOWER_BOUND)>=0 && bigValue.compareTo(EVIL_UPPER_BOUND) <=0))
		{
			return false;
		}
		else
		{
			return true;
		}
		
	}
	
}
