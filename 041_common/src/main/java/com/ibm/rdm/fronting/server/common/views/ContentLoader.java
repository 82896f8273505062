package com.ibm.rdm.fronting.server.common.views;

/**
 * Loads content by URI and type, returning null when it is not found.
 */
public interface ContentLoader {
	
	/** 
	 * Retrieve the specified content
	 * 
	 * @param uri the type and name of content to load
	 * @return The content if it can be located otherwise null
	 * 
	 */
	Object getContent(String uri, String type);

}
