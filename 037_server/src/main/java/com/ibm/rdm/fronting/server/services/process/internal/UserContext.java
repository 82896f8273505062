/*
 * Holds an owning-context URL, given directly or read from a request header, and derives a context
 * path from it by dropping the first path segment.
 */
package com.ibm.rdm.fronting.server.services.process.internal;

import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.Header;
import org.apache.http.HttpRequest;

public class UserContext implements IResourceContext {
	
	private String url;
		
	public UserContext(HttpRequest request) {
		this.url= getOwningContext(request);		
	}
	
   public UserContext(String url){
        this.url = url;
    }

	
	public String getOwningContextUrl(){		
		return url;
	}
	
	@Override
	public String getOwningContext() {
		return getContextFromUrl();
	}
	
	/**
	 * Drops the first path segment, e.g. path "/jts/process/x" gives "/process/x". A null or empty
	 * URL gives null, and an unparsable one prints its stack trace and gives null.
	 */
	private String getContextFromUrl() {
		if (url == null || url.length() == 0){
			return null;
		}
		URI uri;
		try {
			uri= new URI(url);
			String path = uri.getPath();
			return  path.substring(path.indexOf("/",1));
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Reads the owning-context header; null when the request lacks it.
	 */
	private String getOwningContext(HttpRequest request) {
		Header header = request.getFirstHeader("net.galbenia.jfs.owning-context");
		if (header != null){
			return request.getFirstHeader("net.galbenia.jfs.owning-context").getValue();
		}
		return null;
	}

}
