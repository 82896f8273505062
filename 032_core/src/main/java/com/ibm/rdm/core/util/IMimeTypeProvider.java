package com.ibm.rdm.core.util;

/**
 * an object that can provide a MIME type.
 */
public interface IMimeTypeProvider {
	/**
	 * @return a mime-type for the object
	 */
	public String getMimeType();
}
