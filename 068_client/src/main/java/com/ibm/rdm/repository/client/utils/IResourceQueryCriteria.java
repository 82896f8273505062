/*
 * Declares a single setter that takes a list of MIME type strings.
 */
package com.ibm.rdm.repository.client.utils;

import java.util.List;

public interface IResourceQueryCriteria {
	
	public void setMimeTypes( List<String >values);
}
