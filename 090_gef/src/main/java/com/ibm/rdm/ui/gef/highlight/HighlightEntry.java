/*
 * Pairs an id with an occurrence count. The setters assert a non-null id and a count of zero or
 * more, checked only when assertions are enabled.
 */
package com.ibm.rdm.ui.gef.highlight;

public class HighlightEntry {
	
	protected String id;
	protected int occurrences = -1;
	
	public HighlightEntry(String id, int occurrences) {
		setId(id);
		setOccurrences(occurrences);
	}
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		assert id != null;
		this.id = id;
	}
	public int getOccurrences() {
		return occurrences;
	}
	public void setOccurrences(int occurrences) {
		assert occurrences >= 0;
		this.occurrences = occurrences;
	}
}
