package com.ibm.rdm.fronting.server.services.doors.utils;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Name translation for the DOORS services. A DOORS name is a path of segments separated by '/'
 * (e.g. "db/proj/m1.mod"); in fronting URLs each segment is URL-encoded on its own. The JFS
 * storage keeps a flat namespace, so the jazz form of a name is the whole path encoded as one URL
 * segment (the separators become %2F); jazzToDoorsHttp reverses it.
 */
public class ResourceNameUtils {

	private static final String UTF8 = "UTF-8"; //$NON-NLS-1$

	private ResourceNameUtils() {
	}

	/**
	 * The DOORS path of a fronting request URI (absolute or path only): the decoded path after the
	 * context root and the service name, e.g. "/rdm/doorsdata/a/b%20c" gives "a/b c". A path with
	 * fewer segments gives "".
	 */
	public static String getDoorsPathFromFrontingUrl(String frontingUrl) throws URISyntaxException {
		String path = new URI(frontingUrl).getPath();
		if (path == null) {
			return ""; //$NON-NLS-1$
		}
		int start = path.startsWith("/") ? 1 : 0; //$NON-NLS-1$
		// skip the context root and the service name
		for (int i = 0; i < 2; i++) {
			// "/rdm/doorsdata" has no slash after the service name, so it gives "".
			// "/rdm/doorsdata/" gives "" as well.
			int slash = path.indexOf('/', start);
			if (slash < 0) {
				return ""; //$NON-NLS-1$
			}
			start = slash + 1;
		}
		return path.substring(start);
	}

	/**
	 * The jazz (storage) name of a DOORS name: the whole name, separators included, encoded as one
	 * URL segment.
	 */
	public static String doorsHttpToJazz(String doorsName) throws UnsupportedEncodingException {
		return encode(doorsName);
	}

	/**
	 * The DOORS name of a jazz (storage) name.
	 */
	public static String jazzToDoorsHttp(String jazzName) throws UnsupportedEncodingException {
		// URLDecoder reads '+' as a space, so it is made %2B first to stay a plus. "a%2Fb%20c"
		// gives "a/b c".
		return URLDecoder.decode(jazzName.replace("+", "%2B"), UTF8); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * URL-encodes each '/'-separated segment of the name, keeping the separators.
	 */
	public static String urlEncodeSegments(String name) {
		// The limit -1 keeps trailing empty segments: "a//b/" splits into "a", "", "b", "" and
		// comes back with all its separators.
		String[] segments = name.split("/", -1); //$NON-NLS-1$
		StringBuilder encoded = new StringBuilder();
		for (int i = 0; i < segments.length; i++) {
			if (i > 0) {
				encoded.append('/');
			}
			encoded.append(encode(segments[i]));
		}
		return encoded.toString();
	}

	/**
	 * Decodes each '/'-separated segment of the name, keeping the separators.
	 */
	public static String urlDecodeSegments(String name) throws UnsupportedEncodingException {
		String[] segments = name.split("/", -1); //$NON-NLS-1$
		StringBuilder decoded = new StringBuilder();
		for (int i = 0; i < segments.length; i++) {
			if (i > 0) {
				decoded.append('/');
			}
			// '+' is kept as it is: in a path it is not an encoded space
			decoded.append(URLDecoder.decode(segments[i].replace("+", "%2B"), UTF8)); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return decoded.toString();
	}

	/**
	 * URLEncoder turns '/' into %2F, a literal '+' into %2B and a space into '+'. Only the spaces
	 * are then turned into %20: "a b+c/d" gives "a%20b%2Bc%2Fd".
	 */
	private static String encode(String s) {
		// a space is %20 in a path, not '+'
		return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20"); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
