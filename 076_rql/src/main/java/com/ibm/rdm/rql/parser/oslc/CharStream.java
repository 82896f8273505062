package com.ibm.rdm.rql.parser.oslc;

import java.io.IOException;

/**
 * The characters a query lexer reads: it marks where a token begins, reads on, steps back over
 * characters it read ahead, and takes the token's text and position.
 */
public interface CharStream {

	/**
	 * Marks the start of a token and returns its first character.
	 *
	 * @throws IOException at the end of the input
	 */
	char BeginToken() throws IOException;

	/**
	 * @throws IOException at the end of the input
	 */
	char readChar() throws IOException;

	/**
	 * Steps back over the given number of characters already read.
	 */
	void backup(int amount);

	/**
	 * The text from the start of the current token up to the last character read.
	 */
	String GetImage();

	/** Line of the token start, from 1. */
	int getBeginLine();

	/** Column of the token start, from 1. */
	int getBeginColumn();
}
