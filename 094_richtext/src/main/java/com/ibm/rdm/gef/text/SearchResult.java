package com.ibm.rdm.gef.text;

import org.eclipse.draw2d.geometry.Dimension;

/**
 * The answer to a {@link CaretRequest}, filled in by the text edit parts it passes through. The
 * proximity holds the horizontal and vertical distance of the best location found so far.
 */
public class SearchResult {

	/**
	 * Stays null when no part finds a location; callers check for that.
	 */
	public TextLocation location;

	/** True when the caret goes on the trailing side of the location. */
	public boolean trailing;

	/** Set when no later part can give a better location, which ends the search. */
	public boolean bestMatchFound;

	/**
	 * Starts at the largest distance, so any real distance found is smaller.
	 */
	public Dimension proximity = new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
}
