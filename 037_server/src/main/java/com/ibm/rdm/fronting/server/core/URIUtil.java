/*
 * Splits URI strings into scheme, authority, path, query and fragment with one regular expression,
 * then rebuilds or combines those parts. parse fills a ParsedURI whose methods copy or reassemble
 * the parts; combineURI resolves a reference against a base URI, and addURIComponentsToPath wraps
 * a bare path with another URI's parts. The only shared state is the compiled pattern and the
 * single ERROR instance.
 */
package com.ibm.rdm.fronting.server.core;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

public class URIUtil {

	public static class ParsedURI {
		public String scheme, authority, path, query, fragment;
		
		public String toServer() {
			String ret = "";
			if (scheme != null)
				ret = ret + scheme + "://";
			if (authority != null)
				ret = ret + authority;
			return ret;
		}
		
		/**
		 * parse always sets path, possibly to "", because the path group matches the empty string.
		 */
		public IPath toPath() {
			return new Path(path);
		}
		
		public URI toURI() {
			try {
				// The checked URISyntaxException is rethrown unchecked so callers need not declare
				// it.
				return new URI(scheme, authority, path, query, fragment);
			} catch (URISyntaxException e) {
				throw new RuntimeException(e);
			}
		}

		/**
		 * Unlike toURI, this joins the raw parts with no escaping.
		 */
		public String toString() {
			String ret = "";
			if (scheme != null)
				ret = ret + scheme + "://";
			if (authority != null)
				ret = ret + authority;
			if (path != null)
				ret = ret + path;
			if (query != null)
				ret = ret + "?" + query;
			if (fragment != null)
				ret = ret + "#" + fragment;
			return ret;
		}

		public ParsedURI stripQuery() {
			ParsedURI newURI = new ParsedURI();
			newURI.scheme = scheme;
			newURI.authority = authority;
			newURI.path = path;
			newURI.fragment = fragment;
			return newURI;
		}

		public ParsedURI stripFragment() {
			ParsedURI newURI = new ParsedURI();
			newURI.scheme = scheme;
			newURI.authority = authority;
			newURI.path = path;
			newURI.query = query;
			return newURI;
		}

		/**
		 * Path.append joins with one separator, e.g. "/a/b" plus "op" gives "/a/b/op".
		 */
		public ParsedURI appendPath(String opId) {
			ParsedURI newURI = new ParsedURI();
			newURI.scheme = scheme;
			newURI.authority = authority;
			IPath p = new Path(path);
			p = p.append(opId);
			newURI.path = p.toString();
			newURI.fragment = fragment;
			newURI.query = query;
			return newURI;
		}
		
	}

	/**
	 * A resolvee with its own scheme is returned unchanged; otherwise the result keeps the base
	 * scheme.
	 */
	public static String combineURI(String base, String resolvee) {
        ParsedURI sbase = parse(base);
        ParsedURI sresolvee = parse(resolvee);
        if (sresolvee.scheme != null)
        	return resolvee;
        String ret = "";
        if (sbase.scheme != null)
        	ret += sbase.scheme + "://";
    	if (sresolvee.authority != null && sresolvee.authority.length() > 0) {
    		// inherits base scheme
    		ret += sresolvee.authority;
    		ret += sresolvee.path;
    	} else {
        	if (sbase.authority != null)
        		ret += sbase.authority;
    		// An absolute or empty resolvee path replaces the base path.
    		if (sresolvee.path != null && (sresolvee.path.startsWith("/") || sresolvee.path.length() == 0)) {
    			ret += sresolvee.path;
    		} else {
    	        String resolveePathString = (sresolvee.path == null) ? "" : sresolvee.path;
    	        IPath resolveePath = new Path(resolveePathString);
    	        String basePathString = (sbase.path == null) ? "" : sbase.path;
				IPath basePath = new Path(basePathString);
    			basePath = basePath.removeLastSegments(1);
    			basePath = basePath.append(resolveePath);
    			ret += basePath.toString();
    		}
        }
		// Query and fragment come only from the resolvee, never from the base.
		if (sresolvee.query != null)
			ret += ("?" + sresolvee.query);
		if (sresolvee.fragment != null)
			ret += ("#" + sresolvee.fragment);
        return ret;
	}

	/**
	 * Groups 2, 4, 5, 7 and 9 hold scheme, authority, path, query and fragment; every part is
	 * optional, so any string matches from its start.
	 */
	private static Pattern PARSER = Pattern.compile("^(([^:/?#]+):)?(//([^/?#]*))?([^?#]*)(\\?([^#]*))?(#(.*))?");

	/**
	 * Must follow PARSER, since parse runs during static setup; parsing "" leaves every part null
	 * except path "".
	 */
	private static ParsedURI ERROR = parse("");
	
	public static ParsedURI parse(String uri) {
		String massaged = uri;
		if (massaged == null) {
			massaged = "";
		}
		
		char [] chars = massaged.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			// Any angle bracket returns the one shared ERROR instance instead of a fresh parse.
			if (chars[i] == '<' || chars[i] == '>')
				return ERROR;
		}
		Matcher matcher = PARSER.matcher(massaged);
		ParsedURI pUri = new ParsedURI();
		// The leading ^ lets only the first find succeed, and groupCount is always nine, so the
		// fields come from that one match.
		while(matcher.find()) {
			int groups = matcher.groupCount();
			if (groups > 1) {
				pUri.scheme = matcher.group(2);
				pUri.authority = matcher.group(4);
				pUri.path = matcher.group(5);
				pUri.query = matcher.group(7);
				pUri.fragment = matcher.group(9);
			}
		}
		
		return pUri;
	}
	/**
	 * Expecting RRM1/RRC600 etc in the path
	 * This copies scheme, autority, query, fragment to path
	 * 
	 * @param path RRM1/RR600 etc
	 * @param uri http://host.example:8090/ccm/contextRoot/RRM1/RRC600/InternalId1234?fragment
	 * @return the path prefixed with the scheme and authority and followed by the query and fragment of uri
	 */
	public static String addURIComponentsToPath(String path, String uri)
	{
		String result = path; //RRM1/RRC600/InternalId1234
        ParsedURI parsed = parse(uri);
        if(parsed != null)
        {
        	if(parsed.scheme!=null && parsed.authority!=null)
        	{
        		result = parsed.scheme + "://" + parsed.authority + result;
        	}
        	else
        	{
        		if (parsed.scheme != null)
        			result = parsed.scheme + "://" + result;
        		else if (parsed.authority != null)
        			result = parsed.authority + result;
        	}
        		
        	if (parsed.query != null)
        		result += "?" + parsed.query;
        	if (parsed.fragment != null)
        		result += "#" + parsed.fragment;
        }
        
        return result;
	}

}
