/*
 * Static shortcuts that ask the repository client facade singleton for a resource's name or
 * format, given its URI string.
 */
package com.ibm.rdm.ba.ui.util;

import com.ibm.rdm.repository.client.base.facade.RepositoryClientFacade;

public class ResourceUtil {

	
	public static String getResourceName(String uri) {
		return RepositoryClientFacade.getInstance().getResourceName(uri);
	}
	
	public static String getResourceFormat(String uri) {
		return RepositoryClientFacade.getInstance().getResourceFormat(uri);
	}
}
