/*
 * Clamps string input to an integer range; with the default range 0 to Integer.MAX_VALUE, " -5 "
 * becomes "0".
 */
package com.ibm.rdm.ui.forms;

public class IntCorrector implements IInputCorrector<String> {

	int min;
	int max;
	
	public IntCorrector() {
		this(0, Integer.MAX_VALUE);
	}
	
	public IntCorrector(int minValue, int maxValue) {
		min = minValue;
		max = maxValue;
	}
	
	public void setMax(int maxValue) {
		max = maxValue;
	}
	
	public void setMin(int minValue) {
		min = minValue;
	}
	
	/**
	 * Whitespace is trimmed before parsing. Text that does not parse, such as "12a", yields null.
	 */
	public String correctInput(String value) {
		int val;
		try {
			val = Integer.parseInt(value.trim());
			if (val < min) {
				val = min;
			} else if (val > max) {
				val = max;
			}
			return Integer.toString(val);
		} catch (NumberFormatException e) {
			return null;
		}
	}

}
