package com.ibm.rdm.richtext.model.util;

import org.eclipse.emf.common.util.URI;

public class RelativeUriUtil {
	
	/**
	 * @param newUri the uri to make relative
	 * @param oldUri the base uri
	 * @return newUri deresolved against oldUri if that gives a relative
	 *     path, otherwise newUri unchanged.
	 */
	public static URI deresolve(URI newUri, URI oldUri) {
		// Both URIs must be non-null. A relative newUri is returned as it is, without deresolving.
		URI result = newUri.isRelative() ? newUri : newUri.deresolve(oldUri, true, true, true);
		// If deresolving gives back an absolute or non-path result, the original absolute newUri
		// is returned.
		if (result.hasRelativePath())
			return result;
		else
			return newUri;
	}
}
