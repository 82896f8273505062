/*
 * Pairs a resource string with a long count, which TagCountUtil writes and reads as one count
 * element.
 */
package com.ibm.rdm.fronting.server.common.tagCount;

public class Count {

	protected long value;
	protected String resource;
	
	public long getValue() {
		return value;
	}
	public void setValue(long value) {
		this.value = value;
	}
	public String getResource() {
		return resource;
	}
	public void setResource(String value) {
		this.resource = value;
	}
}
