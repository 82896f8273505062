package com.ibm.rdm.gef.text;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A selection in a text viewer, from begin to end in document order. A forward range has its caret
 * at the end, a backward one at the begin. Trailing tells on which side of its offset the caret is
 * drawn.
 */
public class SelectionRange {

	/**
	 * Callers pass the earlier location as begin; isForward, not the order, says which end holds
	 * the caret.
	 */
	public final TextLocation begin;

	public final TextLocation end;

	public final boolean isForward;

	public final boolean trailing;

	/**
	 * Computed on first use and then reused for this range.
	 */
	private List<TextEditPart> leafParts;

	public SelectionRange(TextLocation location) {
		// A collapsed range: caret at the location, forward, on the leading side.
		this(location, location, true, false);
	}

	public SelectionRange(TextLocation begin, TextLocation end) {
		this(begin, end, true, false);
	}

	public SelectionRange(TextLocation begin, TextLocation end, boolean isForward) {
		this(begin, end, isForward, false);
	}

	public SelectionRange(TextLocation begin, TextLocation end, boolean isForward, boolean trailing) {
		this.begin = begin;
		this.end = end;
		this.isForward = isForward;
		this.trailing = trailing;
	}

	public TextLocation getCaretLocation() {
		return isForward ? end : begin;
	}

	public boolean isEmpty() {
		return begin.equals(end);
	}

	/**
	 * The leaf parts from the begin part to the end part, both included, in document order.
	 */
	public List<TextEditPart> getLeafParts() {
		if (leafParts == null) {
			List<TextEditPart> parts = new ArrayList<TextEditPart>();
			TextEditPart part = begin.part;
			while (part != null) {
				parts.add(part);
				if (part == end.part)
					break;
				part = part.getFollowingLeafNode(false, false);
			}
			// part is null only when the walk passed the last leaf without meeting end.part.
			if (part == null) {
				// the end does not follow the begin: only the two ends are known
				parts.clear();
				parts.add(begin.part);
				if (end.part != begin.part)
					parts.add(end.part);
			}
			// Unmodifiable because the same list is handed to every caller.
			leafParts = Collections.unmodifiableList(parts);
		}
		return leafParts;
	}

	/**
	 * The same selection without the leaves it only touches: a begin at the end of its leaf moves
	 * to the start of the next leaf and an end at the start of its leaf moves to the end of the
	 * previous one. An empty range is returned as it is.
	 */
	public SelectionRange getContracted() {
		if (isEmpty())
			return this;
		TextLocation b = begin;
		TextLocation e = end;
		// Only ranges spanning parts contract. A begin at offset 5 of a 5-character leaf becomes
		// offset 0 of the next leaf.
		if (b.part != e.part && b.offset == b.part.getLength()) {
			TextEditPart next = b.part.getFollowingLeafNode(false, false);
			if (next != null)
				b = new TextLocation(next, 0);
		}
		// Checked against the possibly moved b: A@end to next leaf B@0 becomes B@0 to B@0, and
		// this step is skipped.
		if (b.part != e.part && e.offset == 0) {
			TextEditPart previous = e.part.getPrecedingLeafNode(false, false);
			if (previous != null)
				e = new TextLocation(previous, previous.getLength());
		}
		// Returns this when neither end moved, so callers can compare by reference.
		if (b == begin && e == end)
			return this;
		return new SelectionRange(b, e, isForward, trailing);
	}

	/**
	 * True when the two ends lie in different blocks.
	 */
	public boolean isCrossBlock() {
		return begin.part.getContainingBlock() != end.part.getContainingBlock();
	}

	/**
	 * The blocks that directly hold the selected leaves, in document order.
	 */
	public Set<TextEditPart> getInnermostBlocks() {
		// LinkedHashSet keeps document order and holds each block once, however many of its leaves
		// are selected.
		Set<TextEditPart> blocks = new LinkedHashSet<TextEditPart>();
		for (TextEditPart part : getLeafParts())
			blocks.add(part.getContainingBlock());
		return blocks;
	}

	/**
	 * True while both ends are parts shown in a viewer and their offsets are within their parts.
	 */
	public boolean isValid() {
		return isValid(begin) && isValid(end);
	}

	private static boolean isValid(TextLocation location) {
		// An offset equal to the length is allowed: the position after the last character.
		return location.part != null && location.part.isActive()
				&& location.part.getViewer() != null && location.offset >= 0
				&& location.offset <= location.part.getLength();
	}

	/**
	 * True when any selected leaf is read-only.
	 */
	public boolean isReadOnly() {
		for (TextEditPart part : getLeafParts()) {
			if (part.isReadOnly())
				return true;
		}
		return false;
	}

	/**
	 * True when the location lies between the begin and the end, both included.
	 */
	public boolean contains(TextLocation location) {
		// Only parts on the begin-to-end walk can hold the location; with an unreachable end only
		// the two end parts count.
		if (!getLeafParts().contains(location.part))
			return false;
		if (location.part == begin.part && location.offset < begin.offset)
			return false;
		if (location.part == end.part && location.offset > end.offset)
			return false;
		return true;
	}

	public String toString() {
		return "[" + begin + ", " + end + "]"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
}
