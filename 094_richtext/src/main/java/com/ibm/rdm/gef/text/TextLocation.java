/*
 * Holds an immutable caret position as a part plus an offset; two positions are equal when both
 * fields match, and the hash agrees with that.
 */
package com.ibm.rdm.gef.text;

/**
 * A caret position: an offset within a text edit part.
 */
public class TextLocation {

	public final TextEditPart part;

	public final int offset;

	public TextLocation(TextEditPart part, int offset) {
		this.part = part;
		this.offset = offset;
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof TextLocation))
			return false;
		TextLocation other = (TextLocation) obj;
		// The parts must be the same object, not merely equal ones.
		return other.part == part && other.offset == offset;
	}

	public int hashCode() {
		return (part == null ? 0 : part.hashCode()) ^ offset;
	}

	public String toString() {
		return part + "@" + offset; //$NON-NLS-1$
	}
}
