/*
 * Stand-in for the text analyzer library (com.ibm.rcp.textanalyzer): a word the checker did not
 * find, with its place in the checked text.
 */
package com.ibm.rcp.textanalyzer.spellchecker;

public class MisspelledWord {

	private final String word;

	private final int beginIndex;

	private final int endIndex;

	public MisspelledWord(String word, int beginIndex, int endIndex) {
		this.word = word;
		this.beginIndex = beginIndex;
		this.endIndex = endIndex;
	}

	public String getWord() {
		return word;
	}

	/** Index of the first character of the word. */
	public int getBeginIndex() {
		return beginIndex;
	}

	/** Index just after the last character of the word. */
	public int getEndIndex() {
		return endIndex;
	}
}
