/*
 * Presents the text of a flow node and its subtree as a CharSequence. charAt caches the model
 * found by the last lookup and that model's absolute start offset, so consecutive reads inside the
 * same model skip the tree walk. length, subSequence and toString ask the node afresh on every
 * call.
 */
package com.ibm.rdm.richtext.model.impl;

import com.ibm.rdm.richtext.model.FlowType;
import com.ibm.rdm.richtext.model.ModelLocation;

public class DocumentString implements CharSequence {
	
	private FlowType node;
	
	/**
	 * Model reached by the last lookup; null forces a new mapToModel.
	 */
	private ModelLocation lastLocation;
	// no character cached yet
	private int lastIndex = -1;
	/**
	 * Absolute offset where lastLocation.model starts.
	 */
	private int translation;
	private char lastCharacter;
	
	DocumentString(FlowType node)
	{
		this.node = node;
	}

	public char charAt(int index) {
		if( index == lastIndex)
			return lastCharacter;

		// Offsets no child covers, such as a block's trailing newline, map to null and are read as
		// '\n'.
		if( lastLocation == null) {
			lastLocation = node.mapToModel(index, true);
			if( lastLocation == null) {
				lastIndex = index;
				lastCharacter = '\n';
	 			return lastCharacter;
			}
			translation = lastLocation.model.translateToAbsolute(0);
		}

		// Converts to an offset local to the cached model; if it falls outside (translation 10,
		// model length 5, index 17 gives local 7 ≥ 5) the cache is dropped and the call repeats
		// with the absolute index, forcing a new lookup.
		index = index -translation;
		if( index < 0 || lastLocation.model.getTextLength() <= index) {
			lastLocation = null;
			return charAt(index+translation);
		}
		lastIndex = index+ translation;
		lastCharacter = lastLocation.model.charAt(index);
		return lastCharacter;
	}
	
	public FlowType getNode() {
		return node;
	}

	public int length() {
		return node.getTextLength();
	}
	
	public ModelLocation mapToModel(int offset, boolean beginning) {
		return node.mapToModel(offset, beginning);
	}

	/**
	 * Returns the StringBuilder itself rather than a String; start and end are passed straight to
	 * the node's getText.
	 */
	public CharSequence subSequence(int start, int end) {
		StringBuilder builder = new StringBuilder();
		node.getText(builder, start, end);
		return builder;
	}
	
	/**
	 * To String ignoring offsets and just returning the data
	 */
	@Override
    public String toString() {
		StringBuilder builder = new StringBuilder();
		node.getText(builder, 0, node.getTextLength());
		return builder.toString();
	}
}
