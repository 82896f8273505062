/*
 * Pads or cuts strings to a set width, adding padChar() on the left by default or on the right
 * after padRight(). Input that is too long keeps only its rightmost width characters.
 */
package com.ibm.team.repository.service.tests.util.randomdata;

public class StringPadder  
{
	//----------------------------------------------------------- Instance Variables

	private char padCharValue = '0';
	/**
	 * Zero, the default, makes pad(String) return its input unchanged.
	 */
	private int widthValue;
	private boolean padRightSwitch = false;
	
	//----------------------------------------------------------- Constructors

	public StringPadder() {}
	public StringPadder(int length) {
		width(length);
	}
	public StringPadder(int length, char newPadChar) {
		width(length);
		padChar(newPadChar);
	}

	//----------------------------------------------------------- Public Methods

	private void addPaddingOn(StringBuffer buff, int length) {
		for (int loopCount = 1; loopCount <= length; loopCount++) {
			buff.append(padChar());
		}
	}
	public boolean isPadLeft() { return !padRightSwitch; }
	/**
	 * Pads the decimal form with '0' on the left, e.g. pad(42, 5) gives "00042".
	 */
	public static String pad(int aNumber, int length) {
		return new StringPadder(length).pad(Integer.valueOf(aNumber).toString());
	}
	public String pad(String str) {
		if (width() == 0) {
			return str;
		}
		int strLen = str.length();
		// A positive adjust is the number of pad characters to add; a negative one is how many
		// leading characters to drop, e.g. "123456" at width 4 gives "3456".
		int adjust = width() - strLen;

		if (adjust == 0) {
			return str;
		} else if (adjust < 1) {
			// Original String is too long for
			// the defined length.
			// In this case we truncate the String
			return str.substring(Math.abs(adjust), str.length());
		}
		StringBuffer buff = new StringBuffer();
		if (isPadLeft()) {
			addPaddingOn(buff, adjust);
			buff.append(str);
		}	else {
			buff.append(str);
			addPaddingOn(buff, adjust);
		}
		return buff.toString();
	}
	public static String pad(String str, int length) {
			return new StringPadder(length).pad(str);
	}
	public char padChar() {return padCharValue;}
	public void padChar(char newChar) {padCharValue = newChar;}
	/**
	 * Pads left or right according to isPadLeft(), like pad(String), but without the width-0
	 * shortcut: with width 0 the whole string is cut away and "" is returned.
	 */
	public String padLeft(String str) {
		int strLen = str.length();
		int padLength = width() - strLen;
		if (padLength == 0) {
			return str;
		} else if (padLength < 1) {
			// Original String is too long for
			// the defined length.
			// In this case we truncate the String
			return str.substring(Math.abs(padLength), str.length());
		}
		StringBuffer buff = new StringBuffer();
		if (isPadLeft()) {
			for (int i = 1; i <= padLength; i++) {
				buff.append(padChar());
			}
			buff.append(str);
		}	else {
			buff.append(str);
			for (int i = 1; i <= padLength; i++) {
				buff.append(padChar());
			}
		}
		return buff.toString();
	}
	public void padRight() {
		padRightSwitch = true;
	}
	public int width() {return widthValue;}
	public void width(int lengthValue) {widthValue = lengthValue;}
}
