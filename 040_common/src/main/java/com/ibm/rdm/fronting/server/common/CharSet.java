/*
 * Names the UTF-8 character encoding; toString and the deprecated getMimeType both return that
 * same encoding string.
 */
package com.ibm.rdm.fronting.server.common;

public enum CharSet {
	Utf8("UTF-8");
	
	public String toString(){
		return encodingString;
	}
	
	@Deprecated
	public String getMimeType(){
		return encodingString;
	}
	
	private CharSet (final String encodingString){
		this.encodingString = encodingString;
	}
	
	private final String encodingString;
}
