package com.ibm.team.repository.service.tests.util.randomdata;

import java.io.IOException;
import java.io.InputStream;

/**
 * <p>An input stream that returns random bytes.</p>
 *
 */
public class RandomByteInputStream extends InputStream {
	
	/**
	 * Integer division makes BLANKWEIGHT / 100 equal 0 for any value below 100, so the die then
	 * has 255 sides.
	 */
	public static int BLANKWEIGHT = 80; // 80% pro size to blanks

	private long fLength;
	private DataGeneration fGenerator;
	private long fReads = 0;
	private boolean fCharGenFlag = true;
	private boolean fRunsOfBlanks = false;

	/**
	 * Creates a <code>RandomByteInputStream</code> to feed arbitrary
	 * bytes.
	 * 
	 * @param length the number of bytes to feed before stream is exausted.
	 */
	public RandomByteInputStream( long length ) {
		super();
		setLength(length);
		// next method will ilicit default generators
	}
	private DataGeneration generator() {
		if (fGenerator == null) {
			fGenerator = defaultGenerator();
		}
		return fGenerator;
	}
	private boolean hasRunsOfBlanks() {
		return fRunsOfBlanks;
	}
	public void setForRunsOfBlanks() {
		fRunsOfBlanks = true;
	}
	/**
	 * Character mode uses a RandomChar, weighted toward blanks when runs of blanks were requested;
	 * integer mode uses a zero-based die.
	 */
	private DataGeneration defaultGenerator() {
		com.ibm.team.repository.service.tests.util.randomdata.MultiSidedDie d;
		if (isCharGen()) {
			RandomChar rc = new RandomChar();
			if (hasRunsOfBlanks()) {
				rc.blankWeight(80);
			}
			return rc;
		}
		// With BLANKWEIGHT 80 this is 255 + 255 * 0, a die giving 0 to 254.
		d = new MultiSidedDie(255 + (255 * (BLANKWEIGHT / 100)));
		d.setToZeroBased();
		return d;
	}
	/**
	 * Creates a <code>RandomByteInputStream</code> to generate the
	 * specified number of bytes using reandom selection of the
	 * specified characters from the specified alphabet.
	 * 
	 * @param anAlphabet the characters that this stream
	 * should use to generate random values.
	 * @param length the number of bytes to feed before stream is exausted.
	 */
	public RandomByteInputStream( char[] anAlphabet, long length ) {
		// Setting the alphabet installs the generator now, so defaultGenerator() is never used for
		// this stream.
		super();
		setAlphabet(anAlphabet);
		setLength(length);
	}
	private boolean isCharGen() {
		return fCharGenFlag;
	}
	/**
	 * Must be called before the first read(), since the generator is created once and kept.
	 */
	public void setToIngtegerGeneration() {
		fCharGenFlag = false;
	}
	private void setLength(long length) {
		fLength = length;
	}
	private void setAlphabet(char[] anAlphabet) {
		fGenerator = new RandomChar(anAlphabet);
	}
	/* (non-Javadoc)
	 * @see java.io.InputStream#read()
	 */
	public int read() throws IOException {
		// this can both be created automatically (default alphabet)
		// and can be configured with setAlphabet(), so call next
		// lazy initalization of generator takes place in this...
		if (fReads < fLength) {
			fReads++;
			if (isCharGen()) {
				// In character mode the generator must return Character; after
				// setToIngtegerGeneration() it must return Integer.
				return ((Character)generator().next()).charValue();
			}
			return ((Integer)generator().next()).intValue();
		}
		return -1;
	}
}
