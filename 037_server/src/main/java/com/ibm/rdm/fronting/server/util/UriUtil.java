package com.ibm.rdm.fronting.server.util;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Utility methods to manipulate URIs and strings */
public class UriUtil {
  public static final String HTTP_PROTOCOL = "http";
  public static final String HTTPS_PROTOCOL = "https";

  /** Return the directory part of a string URI */
  public static String dirname(String uri) {
    String dirname = "";
    char[] chars = uri.toCharArray();
    for (int i = chars.length - 1; i >= 0; i--) {
      char c = chars[i];
      // Scans from the end, so the last '#' or '/' wins; the result keeps that separator, e.g.
      // "a/b#c" gives "a/b#". With neither character present the result is "".
      if ((c == '#') || (c == '/')) {
        dirname = uri.substring(0, i + 1);
        break;
      }
    }
    return dirname;
  }

  /** Return the base name part of a string URI */
  public static String basename(String uri) {
    String basename = "";
    char[] chars = uri.toCharArray();
    for (int i = chars.length - 1; i >= 0; i--) {
      char c = chars[i];
      // Same scan as dirname, so dirname + basename rebuilds the input whenever a separator
      // exists; with none, the basename is "" and not the whole string.
      if ((c == '#') || (c == '/')) {
        basename = uri.substring(i + 1, uri.length());
        break;
      }
    }
    return basename;
  }

  /** Remove the query part from a string URI */
  public static String stripQuery(String uri) {
    if (uri == null) return null;
    int queryIndex = uri.indexOf('?');
    return (queryIndex == -1) ? uri : uri.substring(0, queryIndex);
  }

  /**
   * Return a parameter map from a string URI.
   * 
   * @param url a string URI
   * @return the parameters as a map where keys are the parameter names and values are arrays of
   *         values from the query elements. Names and values are URL decoded.
   */
  public static Map<String, String[]> toParamMap(String url) {
    try {
      Map<String, List<String>> params = new HashMap<String, List<String>>();
      // Only the text between the first and second '?' is read as the query; anything after a
      // second '?' is dropped.
      String[] urlParts = url.split("\\?");
      if (urlParts.length > 1) {
        String query = urlParts[1];
        for (String param : query.split("&")) {
          // A value holding a raw '=' is cut at it, e.g. "a=b=c" yields value "b". "a" and "a="
          // both yield "".
          String pair[] = param.split("=");
          String key = URLDecoder.decode(pair[0], "UTF-8");
          String value = "";
          if (pair.length > 1) {
            value = URLDecoder.decode(pair[1], "UTF-8");
          }
          // Repeated names collect every value in order of appearance, so "x=1&x=2" maps x to
          // ["1", "2"].
          List<String> values = params.get(key);
          if (values == null) {
            values = new ArrayList<String>();
            params.put(key, values);
          }
          values.add(value);
        }
      }
      Map<String, String[]> paramArray = new HashMap<String, String[]>(params.size());
      for (Map.Entry<String,List<String>> e : params.entrySet()) {
        String name = e.getKey();
        String[] values = e.getValue().toArray(new String[e.getValue().size()]);
        paramArray.put(name, values);
      }
      return paramArray;
    }
    catch (Exception e) {
      throw new RuntimeException("Error getting parameters:\n" + url + "\n" + e, e);
    }
  }

  /**
   * Append a path segment to a URL. If query parameters are present, they are left unchanged.
   * 
   * @param url the base URL
   * @param segment the segment to append
   * @return the full URL
   */
  public static String appendSegmentToUrl(String url, String segment) {
    // Null input is returned unchanged instead of throwing, so callers can chain appends without
    // checks.
    if (url == null || segment == null) return url;
    StringBuilder buffer = new StringBuilder();
    int index = url.indexOf('?');
    int length;
    String query;
    if (index < 0) {
      // No query parameters: append everything
      buffer.append(url);
      length = url.length();
      query = null;
    }
    else {
      // Query parameters present: keep them and the '?' aside
      buffer.append(url, 0, index);
      length = index;
      query = url.substring(index);
    }
    // Make sure the segment is preceded by '/'
    if (length == 0 || buffer.charAt(length - 1) != '/') {
      buffer.append('/');
    }
    buffer.append(segment);
    // If there were query parameters, append them again
    if (query != null) {
      buffer.append(query);
    }
    return buffer.toString();
  }

  /**
   * Append a query parameter to a URL.
   * 
   * @param url the base URL
   * @param paramName name of the parameter to append
   * @param paramValue value of the parameter to append
   * @param encode true to encode the paramValue, false if it is already encoded
   * @return the parameterized URL
   */
  public static String appendParamToUrl(String url, String paramName, String paramValue, boolean encode) {
    // Any null argument returns the URL untouched, so a missing value silently skips the
    // parameter.
    if (url == null || paramName == null || paramValue == null) return url;
    try {
      // With encode false the value is appended verbatim, so the caller must supply it already
      // encoded.
      if (encode) paramValue = URLEncoder.encode(paramValue, "UTF-8");
      StringBuilder buffer = new StringBuilder(url);
      // Uses the last '?' so the separator follows the final query. A URL ending in '?' gets no
      // '&', e.g. "u?" becomes "u?n=v"; "u?a=1" becomes "u?a=1&n=v".
      int index = url.lastIndexOf('?');
      if (index < 0) buffer.append('?');
      else if (index != url.length() - 1) buffer.append('&');
      buffer.append(paramName).append('=').append(paramValue);
      return buffer.toString();
    }
    catch (UnsupportedEncodingException e) {
      throw new IllegalArgumentException(e);
    }
  }
  
  /**
   * Equivalent version of a URI in the sense of comparing URIs, where
   * a URI that specifies a default port number is equivalent to an un-specified port.
   * For example, the following URI values are equivalent: http://host/path/, http://host:80/path/
   * 
   * @param uri an string URI
   * @return a standardized URI or null if invalid URI
   */
  public static String getStandarizedUri(String uri) {
  	URI newUri = null;
  	try {
  		URI originalUri = new URI(uri);
  		// get the scheme in lowercase
  		String scheme = originalUri.getScheme();
  		if (scheme == null) return null;
  		scheme = scheme.toLowerCase(Locale.ROOT);
  		// use the scheme to define the port
  		int port = originalUri.getPort();
  		int newPort;
  		
  		if (port == -1) {
  			if (scheme.equals(HTTP_PROTOCOL)) {
  				newPort = 80;
  			} else if (scheme.equals(HTTPS_PROTOCOL)) {
  				newPort = 443;
  			} else {
  				newPort = port;
  			}
			} else {
				newPort = port;
			}
  		
  		// recreate uri with the explicit port
  		newUri = new URI(originalUri.getScheme(),
  										 null,
  										 originalUri.getHost(),
  										 newPort,
  										 originalUri.getPath(),
  										 originalUri.getQuery(),
  										 originalUri.getFragment());
  		
  	} catch (URISyntaxException e) {
  		return null;
  	}
  	
  	return newUri.toString();
  	
  }

}
