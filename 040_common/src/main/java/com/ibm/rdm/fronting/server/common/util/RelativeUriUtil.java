/*
 * Converts between absolute and relative URI strings. getRelativeUri compares the segments of
 * target and base after the scheme, keeps the shared leading segments and climbs out of the rest
 * of the base directory with ../ steps. resolveRelativeUri does the reverse with
 * java.net.URI.resolve. Both return their input unchanged when they cannot produce a result.
 */
package com.ibm.rdm.fronting.server.common.util;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.regex.Pattern;

public class RelativeUriUtil {

	public static String getRelativeUri(String url, String baseUrl) {

	    String basePath = baseUrl;
	    String targetPath = url;
	    String pathSeparator = "/";

	    String basePathMinusProtocol = null;
	    //strip off protocol
	    int basePathProtocolIndex = basePath.indexOf("//");
	    // Everything up to and including the first "//" is dropped, so the scheme itself is not
	    // compared.
	    if(basePathProtocolIndex > -1){
	    	basePathMinusProtocol = basePath.substring(basePathProtocolIndex+2);
	    }
	    else{
	    	basePathMinusProtocol = basePath;
	    }

	    String targetPathMinusProtocol = null;
	    int targetPathProtocolIndex = targetPath.indexOf("//");
	    if(targetPathProtocolIndex > -1){
	    	targetPathMinusProtocol = targetPath.substring(targetPathProtocolIndex+2);
	    }
	    else{
	    	targetPathMinusProtocol = targetPath;
	    }

	    try {

	    	// The base keeps trailing empty segments (limit -1), so "host/a/" treats its final
	    	// empty segment as the file part, while the target drops them (limit 0).
	    	String[] base = basePathMinusProtocol.split(Pattern.quote(pathSeparator), -1);
	        String[] target = targetPathMinusProtocol.split(Pattern.quote(pathSeparator), 0);

	        // First get all the common elements.
	        String common = "";
	        int commonIndex = 0;
	        for (int i = 0; i < target.length && i < base.length; i++) {
	            if (target[i].equals(base[i])) {
	                common += target[i] + pathSeparator;
	                commonIndex++;
	            }
	            else
	                break;
	        }

	        // With no shared first segment, such as different hosts, the full target is returned.
	        if (commonIndex == 0)
	            return targetPath;

	        String relative = "";
	        if (base.length != commonIndex) {
	            // The last base segment is a file, hence the -1. Example: base host/a/b/c, target
	            // host/a/x/y: two shared segments give common "host/a/" and 4-2-1=1 step up, so
	            // the result is "../x/y".
	            int numDirsUp = base.length - commonIndex - 1;
	            for (int i = 1; i <= numDirsUp; i++) {
	                relative += ".." + pathSeparator;
	            }
	        }
	        relative += targetPathMinusProtocol.substring(common.length());
	        return relative;
	    } catch (Exception e) {
	    }

	    // Reached only when an exception is thrown inside the block above.
	    return targetPath;
	}
	
	public static String resolveRelativeUri (String baseUrl, String relativeUri){
		try {
			URI uri = new URI(relativeUri);
			URI base = new URI(baseUrl);
			
			URI fullUri = base.resolve(uri);
			return fullUri.toString();
			
		} catch (URISyntaxException e) {
			// An unparseable base or relative string returns the relative string unchanged.
			e.printStackTrace();
			return relativeUri;
		}
	}
	
}
