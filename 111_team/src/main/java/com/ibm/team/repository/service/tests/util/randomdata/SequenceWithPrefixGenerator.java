/*
 * Puts a fixed prefix in front of each padded sequence number so that the prefix and the number
 * together fill the given width.
 */
package com.ibm.team.repository.service.tests.util.randomdata;

public class SequenceWithPrefixGenerator extends SequenceNumberGenerator {
	
	private String prefixValue = "";
	
	public SequenceWithPrefixGenerator(int width, String prefixStr) {
		super();
		// The prefix must be set before width(), which subtracts its length: "ID" with width 6
		// leaves 4.
		prefix(prefixStr);
		width(width);
	}

	public Object next() { 
		return new StringBuilder(String.valueOf(prefix())).append(super.next()).toString();
	}
	
	public String prefix() { return prefixValue; }
	
	public void prefix(String newPrefix) {
		prefixValue = newPrefix;
	}
	public void width(int total) {
		int prefixWidth = prefix().length();
		int availableSpace = total - prefixWidth;
		getPadder().width(availableSpace);
	}

}
