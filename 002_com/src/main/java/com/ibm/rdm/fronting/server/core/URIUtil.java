/*
 * Splits URI strings into five nullable components and carries them in ParsedURI, whose methods
 * mostly return modified copies; stripLastSegment alone changes the instance it is called on.
 * Query strings are parsed into order-preserving multimaps and written back as key=value pairs,
 * optionally form- or URI-encoded, while path arithmetic for relative and absolute forms goes
 * through Eclipse IPath. Blank input parses to one shared EMPTY instance. The static helpers merge
 * or diff lists of ParsedURI that callers have already sorted with compareTo, and delegate user
 * lookup and JPI/URL mapping to platform services.
 */
package com.ibm.rdm.fronting.server.core;

import com.google.common.base.CharMatcher;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.google.common.base.Splitter;
import com.google.common.base.Supplier;
import com.google.common.base.Throwables;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimaps;
import com.hp.hpl.jena.rdf.model.impl.Util;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.core.internal.InternalHttpExecutionContext;
import com.ibm.rdm.fronting.server.services.process.IProjectAreaService;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * Utility class for tasks involving URI manipulation.
 */
public final class URIUtil {

	/**
	 * Model to represent a URI
	 */
	public static class ParsedURI implements Serializable, Comparable<ParsedURI> {

		/**
		 * Public encoding choice for setParams; convert maps it onto the internal Coding, which
		 * also has a decode mode not offered here.
		 */
		public enum Encoding {
			NONE,	 // Don't encode
			FORM, // form encoding
			URI	 // URI encoding
		}

		private static final long serialVersionUID = 1L;

		/**
		 * Each component may be null; parse always sets path (possibly empty) for non-blank input,
		 * while scheme, authority, query and fragment stay null when their delimiters are absent.
		 * The fields are public and mutable, so sharing an instance shares its changes.
		 */
		public String scheme;
		public String authority;
		public String path;
		public String query;
		public String fragment;

		/**
		 * Required by collate
		 */
		@Override
		public int compareTo(ParsedURI o) {
			int comparison = 0;

			comparison += compare(comparison, scheme, o.scheme);
			comparison += compare(comparison, authority, o.authority);
			comparison += compare(comparison, path, o.path);
			comparison += compare(comparison, query, o.query);
			comparison += compare(comparison, fragment, o.fragment);

			return comparison;

		}

		// Helper: compares only while no earlier component differed
		private int compare(int comparison, String string, String other) {
			if (comparison != 0)
				return 0;
			// Null sorts before any non-null value; two non-null values use String's lexicographic
			// order.
			if (Objects.equal(string, other))
				return 0;
			else if (string == null)
				return -1;
			else if (other == null)
				return 1;
			else
				return string.compareTo(other);
		}

		/**
		 * Creates a URI for uri2 relative to this one.
		 * 
		 * @param uri2 target uri
		 * @return relativePath
		 */
		public ParsedURI createRelative(ParsedURI uri2) {
			// Only the paths are related, through IPath; scheme and authority of either URI are
			// not checked. A null uri2, or one equal to EMPTY (empty path, every other field
			// null), yields this instance itself.
			if (uri2 == null || uri2.equals(EMPTY))
				return this;
			IPath uri2p = uri2.toPath();
			IPath parent = this.toPath();
			String rel = createRelativePath(parent, uri2p);
			// A leading '/' means the target stayed absolute, which happens when this path is
			// relative and the target absolute; uri2 is then returned whole.
			if (rel.startsWith("/"))
				return uri2;
			// The result carries only path, query and fragment, so it must be resolved against a
			// base to be used; e.g. this /a/b/c and uri2 /a/x/y?q give ../x/y?q.
			ParsedURI relURI = new ParsedURI();
			relURI.path = rel;
			relURI.query = uri2.query;
			relURI.fragment = uri2.fragment;
			return relURI;
		}

		/**
		 * Resolve relative to absolute
		 * @param target
		 */
		public ParsedURI resolve(ParsedURI target) {
			// Null or EMPTY targets resolve to this instance. A target with a scheme or a path
			// starting with '/' is returned unchanged without inheriting this authority; without a
			// scheme, target.path must be non-null.
			if (target == null || target.equals(EMPTY))
				return this;
			if (target.scheme != null || target.path.startsWith("/")) {
				return target; // It's already absolute
			}
			
			// A fragment-only reference such as #sec: everything but the fragment is copied from
			// this URI.
			if (target.fragment != null && target.scheme == null && target.authority == null && target.path.length() == 0 && target.query == null) {
				ParsedURI abs = new ParsedURI();
				abs.scheme = scheme;
				abs.authority = authority;
				abs.path = path;
				abs.query = query;
				abs.fragment = target.fragment; // just change fragment
				return abs;
				
			}
			// The query always comes from the target, so the base query is dropped even when the
			// target has none.
			ParsedURI abs = new ParsedURI();
			abs.scheme = scheme;
			abs.query = target.query;
			abs.fragment = target.fragment;
			if (target.authority != null) { // Not a path, make absolute directly
				abs.authority = target.authority;
				abs.path = target.path;
			} else {
				abs.authority = authority; // Authority from base
				if (target.path.startsWith("/")) { // Path is absolute (still not a relative path)
					abs.path = target.path;
				} else {
					// When the base path does not end with '/', its last segment names a file and
					// is removed before appending. Example: base /a/b/c with target d/e gives
					// /a/b/d/e; base /a/b/ with target d gives /a/b/d.
					IPath p = new Path(path);
					if (!path.endsWith("/")) // the base URI is relative to parent
						p = p.removeLastSegments(1);
					p = p.append(target.path);
					abs.path = p.toString();
				}

			}
			return abs;

		}

		/**
		 * Gets the last path segment
		 */
		public String toLastSegment() {
			// Returns the text after the last '/', the whole path when it has none, and an empty
			// string when the path ends with '/'; e.g. /a/b gives b.
			String pathS = path;

			if (pathS != null) {
				int o = pathS.lastIndexOf("/");

				return pathS.substring(o + 1);
			}
			return null;
		}

		/**
		 * Changes and returns this same instance, keeping the trailing '/': /a/b becomes /a/ and a
		 * path without '/' becomes empty. Returns null, leaving the instance as is, when path is
		 * null.
		 */
		public ParsedURI stripLastSegment() {
			String pathS = path;

			if (pathS != null) {
				int o = pathS.lastIndexOf("/");

				path = pathS.substring(0, o + 1);
				return this;
			}
			return null;
		}

		/**
		 * Gets the path after the first '/'
		 */
		public String toContextRoot() {
			// Drops everything up to and including the first '/': /ctx/x gives ctx/x, and a path
			// without '/' is returned whole.
			String pathS = path;

			if (pathS != null) {
				int o = pathS.indexOf("/");

				return pathS.substring(o + 1);
			}
			return null;
		}

		public String toServer() {
			StringBuilder newString = new StringBuilder();
			if (this.scheme != null)
				newString.append(this.scheme).append(':');
			if (this.authority != null)
				newString.append("//").append(this.authority);
			return newString.toString();
		}

		public IPath toPath() {
			return new Path(this.path);
		}

		public URI toURI() {
			// The multi-argument URI constructor quotes characters illegal in each component, so
			// unencoded values such as spaces are accepted; a syntax error is rethrown unchecked.
			try {
				return new URI(scheme, authority, path, query, fragment);
			} catch (URISyntaxException e) {
				throw new RuntimeException(e);
			}
		}

		public URI toURI2() {
			try {
				// Concatenates the raw components and passes them to the single-argument
				// constructor, which quotes nothing, so every component must already be legal URI
				// text or a RuntimeException wrapping URISyntaxException is thrown.
				StringBuilder builder = new StringBuilder();

				if (scheme != null) {
					builder.append(scheme);
					builder.append(":");
				}

				if (authority != null) {
					builder.append("//");
					builder.append(authority);
				}

				if (path != null) {
					builder.append(path);
				}

				if (query != null) {
					builder.append("?");
					builder.append(query);
				}

				if (fragment != null) {
					builder.append("#");
					builder.append(fragment);
				}
				return new URI(builder.toString());
			} catch (URISyntaxException e) {
				throw new RuntimeException(e);
			}
		}

		/**
		 * Return the base URI, i.e. this URI without query and fragment
		 */
		public ParsedURI getBaseUri() {
			// Two copies are made; the original keeps its query and fragment.
			return stripQuery().stripFragment();
		}

		public ListMultimap<String, String> getAllParams() {
			// Keys keep their case; keys and values are URL-decoded.
			return getAllParams(query, false, true);
		}

		/**
		 * Returns all param keys (lowercase) and values (as given)
		 * @return all param keys (lowercase) and values (as given)
		 */
		public ListMultimap<String, String> getAllParamsLowerCase() {
			return getAllParams(query, true, true);
		}

		// Preserve order...
		private ListMultimap<String, String> orderPreserving() {
			// Keys come back in first-insertion order and each key's values in insertion order,
			// duplicates included, which keeps a rebuilt query close to the original.
			ListMultimap<String, String> params = Multimaps.newListMultimap(new LinkedHashMap<String, Collection<String>>(), new Supplier<List<String>>() {
				@Override
				public List<String> get() {
					return Lists.newArrayList();
				}
			});
			return params;
		}

		// Static version for create by query string
		public static Map<String, String> getAllParamsUnique(String queryString) {
			// Unlike getAllParams, each key maps to one value and order is lost. Decoding happens
			// only if the whole string contains '%', so a '+' in an unencoded query stays '+'. A
			// null or empty query yields an empty map.
			Map<String, String> map = new HashMap<String, String>();
			if (queryString == null || queryString.isEmpty())
				return map;
			
			boolean decode = queryString.contains("%");
			// String.split drops trailing empty strings, but an inner empty pair as in a=1&&b=2
			// becomes key "" with value "".
			String[] pairs = queryString.split("&");
			for (String nvp : pairs) {
				int sep = nvp.indexOf('=');
				String key = sep < 0 ? nvp : nvp.substring(0, sep);
				key = decode ? safeURLDecode(key) : key;
				// Keys are lowercased after decoding, so A=1&a=2 counts as a duplicate and raises
				// IllegalArgumentException.
				key = key.toLowerCase();
				if (map.containsKey(key))
					throw new IllegalArgumentException("Bad uri query-string (duplicates): " + queryString);
				// The value is everything after the first '=', so a=b=c gives b=c, while a and a=
				// both give "".
				String val = "";
				if (sep >= 0 && sep < nvp.length() - 1)
					val = nvp.substring(sep + 1);
				
				map.put(key, decode ? safeURLDecode(val) : val);
			}
			return map;
		}
		
		public Map<String, String> getAllParamsUnique() {
			return getAllParamsUnique(query);
		}
		
		private ListMultimap<String, String> getAllParams(String query, boolean paramToLowerCase, boolean decode) {
			// A null query yields an empty multimap; an empty query yields one entry with key ""
			// and value "", because Splitter keeps empty parts.
			if (query == null)
				return ArrayListMultimap.create();
			// e.g. param1=value1&param2=value2 
			ListMultimap<String, String> params = orderPreserving();
			Iterable<String> keys = Splitter.on('&').split(query);
			for (String paramEntry : keys) {
				// Grab the parts
				String[] paramBlock = Iterables.toArray(Splitter.on('=').split(paramEntry), String.class);
				// Now get key/value pairs, or special case param=param=a val
				for (int i = 0; i < paramBlock.length; i += 2) {
					String key = decode ? safeURLDecode(paramBlock[i]) : paramBlock[i];
					if (paramToLowerCase)
						key = key.toLowerCase();
					// With an odd part count the last part is left over; it is stored alone only
					// when it is the sole part, otherwise it was already joined into the previous
					// value below.
					if (paramBlock.length % 2 == 1 && i == paramBlock.length - 1) {
						// Only exception here would be if it's just param, in which case put empty value
						if (paramBlock.length == 1)
							params.put(key, "");
					} else {
						String value = paramBlock[i + 1];
						// Fires when exactly three parts remain, e.g. k=v=w gives k the single
						// value v=w, not split on ','. With five parts, a=1=b=2=c gives a=1 and
						// b=2=c.
						if (paramBlock.length % 2 == 1 && i + 1 == paramBlock.length - 2) {
							// Special case: the last value keeps its '=', e.g. key=value=a
							value = decode ? safeURLDecode(value) : value;
							value = value + '=' + (decode ? safeURLDecode(paramBlock[i + 2]) : paramBlock[i + 2]);
							params.put(key, value);
						} else {
							// Handle multi-values
							// Split the value on ','
							for (String v : Splitter.on(',').split(value)) {
								v = decode ? safeURLDecode(v) : v;
								params.put(key, v);
							}
						}
					}
				}
			}
			return params;
		}

		public ParsedURI addParam(String key, String value) {
			// Reads the current query decoded, so the new value joins any existing values of that
			// key and a new key goes last; a new instance is returned and this one is unchanged.
			ListMultimap<String, String> params = getAllParams();
			// setParams URI-encodes every value, so a ',' is written as %2C and reparsing the query
			// does not split it into several values.
			params.put(key, value);

			return setParams(params);
		}

		private String encode(ListMultimap<String, String> allParams, Coding encoding) {
			// Writes every value as its own key=value pair joined by '&', and a null or empty
			// value as the bare key. Example: a:[1,2], b:[""] gives a=1&a=2&b, so a comma list
			// read by getAllParams comes back as repeated keys.
			StringBuilder newquery = new StringBuilder();
			int keySet = 0;
			int totalKeys = allParams.keySet().size();
			for (String key : allParams.keySet()) {
				List<String> valueList = allParams.get(key);
				for (int i = 0; i < valueList.size(); i++) {
					String value = valueList.get(i);
					newquery.append(encode(key, encoding));
					if (value != null && value.length() > 0) {
						newquery.append("=");
						newquery.append(encode(value, encoding));
					}
					// '&' goes between values of one key here and between keys below, so no
					// trailing '&' is written.
					if (i != valueList.size() - 1) {
						newquery.append("&"); // multi value
					}
				}
				keySet++;
				if (keySet != totalKeys) { // separator before the next key
					newquery.append("&");
				}

			}
			return newquery.toString();
		}

		public ParsedURI setParams(ListMultimap<String, String> allParams, Encoding encoding) {
			// An empty multimap returns this same instance with its query untouched, so the query
			// cannot be cleared this way; setQuery(null) or stripQuery do that.
			if (allParams.isEmpty())
				return this;
			String newQuery;
			if (encoding == null) {
				// With no encoding given, the new query is URI-encoded only if the current one
				// already contains '%', keeping its encoded or raw style.
				boolean encode = query != null && query.contains("%");
				newQuery = encode(allParams, encode ? Coding.URI : Coding.NONE);
			} else {
				newQuery = encode(allParams, convert(encoding));
			}

			// The other components are copied into a new instance; this one keeps its query.
			ParsedURI uri = new ParsedURI();
			uri.scheme = this.scheme;
			uri.authority = this.authority;
			uri.path = this.path;
			uri.fragment = this.fragment;
			uri.query = newQuery;

			return uri;
		}

		/**
		 * Sets the params (query string) in the uri for URI, so encoded appropriately
		 * @param allParams
		 * @return ParsedURI updated with params
		 */
		public ParsedURI setParams(ListMultimap<String, String> allParams) {
			// Values are expected decoded, as getAllParams returns them; URI encoding then writes
			// a space as %20.
			return setParams(allParams, Encoding.URI);
		}

		public ParsedURI setPath(String newpath) {
			// setPath, setQuery, stripQuery, stripFragment and both appendPath methods each copy
			// the five fields into a new instance, changing one.
			ParsedURI uri = new ParsedURI();
			uri.scheme = this.scheme;
			uri.authority = this.authority;
			uri.path = newpath;
			uri.fragment = this.fragment;
			uri.query = this.query;
			return uri;
		}

		public ParsedURI setQuery(String newQuery) {
			ParsedURI uri = new ParsedURI();
			uri.scheme = this.scheme;
			uri.authority = this.authority;
			uri.path = this.path;
			uri.fragment = this.fragment;
			uri.query = newQuery;
			return uri;
		}

		/**
		 * 
		 * @param paramName
		 * @return all param values for this param (case-insensitive), empty if missing
		 */
		public List<String> getParamValues(String paramName) {
			// Both this name and the parsed keys are lowercased with the default locale, and the
			// query is reparsed on every call. A missing parameter gives an empty list; a null
			// paramName throws NullPointerException.
			paramName = paramName.toLowerCase();
			return getAllParamsLowerCase().get(paramName);
		}

		/**
		 * 
		 * @param paramName
		 * @return first param value for this param (case-insensitive), null if missing
		 */
		public String getFirstParamValue(String paramName) {
			paramName = paramName.toLowerCase();
			// Same case-insensitive lookup; a parameter written as a=1,2 yields 1.
			return Iterables.getFirst(getAllParamsLowerCase().get(paramName), null);
		}

		public String getNameSpace() {
			// Splits the unencoded serialization at the index returned by Jena's
			// Util.splitNamespace; getNameSpace followed by getLocalName gives back toString().
			String s = this.toString();
			int i = Util.splitNamespace(s);
			return s.substring(0, i);
		}

		public String getLocalName() {
			String s = this.toString();
			int i = Util.splitNamespace(s);
			return s.substring(i);
		}
		
		/**
		 * Serializes without encoding.
		 */
		@Override
		public String toString() {
			// Even without encoding the query is reparsed and rebuilt, so a=1,2 prints as a=1&a=2
			// and k= as k.
			return toString(Coding.NONE);
		}

		public String toFORMEncodedString() {
			return toString(Coding.FORM);
		}

		public String toURIEncodedString() {
			return toString(Coding.URI);
		}

		public String toDecodedString() {
			// Path and query are decoded only when they contain '%'; the fragment is passed
			// through as given.
			return toString(Coding.DECODE);
		}

		private String toString(Coding encoding) {
			// Each absent component is left out together with its delimiter.
			StringBuilder newString = new StringBuilder();
			if (this.scheme != null)
				newString.append(this.scheme).append(':');
			if (this.authority != null)
				newString.append("//").append(this.authority);
			if (this.path != null)
				newString.append(encodePath(path, encoding));
			if (this.query != null)
				newString.append('?').append(encodeQuery(query, encoding));
			if (this.fragment != null)
				newString.append('#').append(encode(this.fragment, encoding));
			return newString.toString();
		}

		private String encodeQuery(String query, Coding encoding) {
			// A query containing '%' is decoded while parsing and then re-encoded, so %20 stays
			// %20 under URI coding instead of becoming %2520. Without encoding the raw text is
			// kept.
			if (query != null && query.contains("%") && encoding != Coding.NONE)
				return encode(getAllParams(query, false, true), encoding);
			else
				return encode(getAllParams(query, false, false), encoding);
		}

		private String encodePath(final String path, final Coding encoding) {
			// Encode each segment separately; decode first if the path looks already encoded
			final boolean decode = path != null && path.contains("%") && encoding != Coding.NONE;
			Iterable<String> encoded = Iterables.transform(Splitter.on('/').split(path), new Function<String, String>() {
				@Override
				public String apply(String input) {
					if (decode)
						return encode(safeURLDecode(input), encoding);
					else
						return encode(input, encoding);
				}
			});
			return Joiner.on('/').join(encoded);
		}

		private String encode(String string, Coding encoding) {
			// FORM is plain URLEncoder output; NONE and DECODE return the text unchanged.
			if (encoding == Coding.FORM) {
				return safeURLEncode(string);
			} else if (encoding == Coding.URI) {
				String encoded = safeURLEncode(string);
				// URLEncoder encodes spaces as '+'; use %20 instead
				encoded = CharMatcher.is('+').replaceFrom(encoded, "%20");
				return encoded;
			} else
				return string;
		}

		public ParsedURI stripQuery() {
			ParsedURI uri = new ParsedURI();
			uri.scheme = this.scheme;
			uri.authority = this.authority;
			uri.path = this.path;
			uri.fragment = this.fragment;
			return uri;
		}

		public ParsedURI stripFragment() {
			ParsedURI uri = new ParsedURI();
			uri.scheme = this.scheme;
			uri.authority = this.authority;
			uri.path = this.path;
			uri.query = this.query;
			return uri;
		}

		public ParsedURI appendPath(String opId) {
			ParsedURI uri = new ParsedURI();
			uri.scheme = this.scheme;
			uri.authority = this.authority;
			// IPath.append adds the text as further segments, e.g. /a with b/c gives /a/b/c.
			IPath p = new Path(path);
			p = p.append(opId);
			uri.path = p.toString();
			uri.fragment = this.fragment;
			uri.query = this.query;
			return uri;
		}

		public ParsedURI appendPath(IPath append) {
			ParsedURI uri = new ParsedURI();
			uri.scheme = this.scheme;
			uri.authority = this.authority;
			IPath p = new Path(path);
			p = p.append(append);
			uri.path = p.toString();
			uri.fragment = this.fragment;
			uri.query = this.query;
			return uri;
		}

		@Override
		public int hashCode() {
			// Uses the same five fields as equals, so equal instances hash alike.
			final int prime = 31;
			int result = 1;
			result = prime * result + ((authority == null) ? 0 : authority.hashCode());
			result = prime * result + ((fragment == null) ? 0 : fragment.hashCode());
			result = prime * result + ((path == null) ? 0 : path.hashCode());
			result = prime * result + ((query == null) ? 0 : query.hashCode());
			result = prime * result + ((scheme == null) ? 0 : scheme.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			ParsedURI other = (ParsedURI) obj;
			if (authority == null) {
				if (other.authority != null)
					return false;
			} else if (!authority.equals(other.authority))
				return false;
			if (fragment == null) {
				if (other.fragment != null)
					return false;
			} else if (!fragment.equals(other.fragment))
				return false;
			if (path == null) {
				if (other.path != null)
					return false;
			} else if (!path.equals(other.path))
				return false;
			if (query == null) {
				if (other.query != null)
					return false;
			} else if (!query.equals(other.query))
				return false;
			if (scheme == null) {
				if (other.scheme != null)
					return false;
			} else if (!scheme.equals(other.scheme))
				return false;
			return true;
		}

	}

	/**
	 * DECODE is reachable only through toDecodedString; convert maps the public Encoding onto the
	 * other three.
	 */
	enum Coding {
		NONE, FORM, URI, DECODE
	}

	// Positions     12          3        4         5       6 7        8 9
	private static final Pattern PARSER = Pattern.compile("^(([^:/?#]+):)?(//([^/?#]*))?([^?#]*)(\\?([^#]*))?(#(.*))?");

	/**
	 * parse returns this one instance for blank input, so changes to its public fields would be
	 * seen by every later caller.
	 */
	private static final ParsedURI EMPTY = new ParsedURI();
	private static final ParsedURI ERROR;

	static {
		// The path must be set before parse runs; parse("") returns EMPTY itself, so ERROR is the
		// same instance.
		EMPTY.path = "";
		ERROR = parse("");
	}

	private static Coding convert(ParsedURI.Encoding encoding) {
		// A null encoding makes the switch throw NullPointerException; setParams handles null
		// before calling this.
		switch (encoding) {
			case NONE:
				return Coding.NONE;
			case FORM:
				return Coding.FORM;
			case URI:
				return Coding.URI;
			default:
				throw new RuntimeException("Can't find internal coding");
		}
	}

	/**
	 * Provide an absolute URI from a relative one...
	 * 
	 * @param baseURI		URI to combine with
	 * @param relativeURI	URI to combine
	 * @return destination prefix for concatenation
	 */
	public static String combineURI(String baseURI, String relativeURI) {
		// Check to see if relativeURI is really absolute, if it is, make base spec...
		ParsedURI base = parse(baseURI);
		// Works on strings rather than through resolve: a relative URI with a scheme is returned
		// exactly as given, otherwise the base scheme is kept and the rest rebuilt.
		ParsedURI resolvee = parse(relativeURI);

		if (resolvee.scheme != null)
			return relativeURI; // Absolute

		// The base query and fragment never appear in the result; only the relative URI's are
		// appended.
		StringBuilder newString = new StringBuilder();
		if (base.scheme != null)
			newString.append(base.scheme).append(':');
		if ((resolvee.authority != null) && (resolvee.authority.length() > 0))
			newString.append("//").append(resolvee.authority).append(resolvee.path);
		else {
			if (base.authority != null)
				newString.append("//").append(base.authority);
			if ((resolvee.path != null) && (resolvee.path.startsWith("/") || (resolvee.path.length() == 0)))
				newString.append(resolvee.path);
			else {
				String resolveePathString = resolvee.path == null ? "" : resolvee.path;
				IPath resolveePath = new Path(resolveePathString);

				String basePathString = base.path == null ? "" : base.path;
				IPath basePath = new Path(basePathString);
				basePath = basePath.removeLastSegments(1);
				basePath = basePath.append(resolveePath);

				newString.append(basePath);
			}
		}
		// preserve query/fragment
		if (resolvee.query != null)
			newString.append('?').append(resolvee.query);
		if (resolvee.fragment != null)
			newString.append('#').append(resolvee.fragment);

		return newString.toString();
	}

	public static ParsedURI parse(String uri) {
		if ((uri == null) || (uri.trim().length() == 0))
			return EMPTY;
		String massaged = uri;

		Matcher matcher = PARSER.matcher(massaged);
		ParsedURI pUri = new ParsedURI();
		// '^' matches only at the start of the input, so only the first find succeeds and the
		// fields are set once.
		while (matcher.find()) { // Parse the input String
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

	public static String addURIComponentsToPath(String path, String uri) {
		// If this URI has path information, prepend as appropriate...
		StringBuilder result = new StringBuilder(path);
		ParsedURI parsed = parse(uri);
		if (parsed != null) {
			if ((parsed.scheme != null) && (parsed.authority != null)) {
				result = new StringBuilder();
				result.append(parsed.scheme).append("://").append(parsed.authority).append(path);
			} else if (parsed.scheme != null) {
				result = new StringBuilder();
				result.append(parsed.scheme).append(':').append(path);
			} else if (parsed.authority != null) {
				result = new StringBuilder();
				result.append("//").append(parsed.authority).append(path);
			}
			if (parsed.query != null)
				result.append('?').append(parsed.query);
			if (parsed.fragment != null)
				result.append('#').append(parsed.fragment);
		}
		return result.toString();
	}

	public static ParsedURI getCreator(InternalHttpExecutionContext ctx) {
		try {
			// Parses the current user string from the project area service as a URI; any failure,
			// checked or not, is rethrown wrapped in a RuntimeException.
			IProjectAreaService paService = (IProjectAreaService) Activator.getInstance().getService(IProjectAreaService.class);
			String currentUser = paService.getCurrentUser();
			return URIUtil.parse(currentUser);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static String createRelativePath(IPath basePath, IPath targetPath) {
		// A relative base yields the target unchanged. Otherwise shared leading segments are
		// removed from both, and one "../" is written per base segment left beyond the last, plus
		// one when the base ends with '/', since its last segment is then a directory.
		if (!basePath.isAbsolute())
			return targetPath.toString();
		StringBuilder newPath = new StringBuilder();// Figure out how many path segments we have to back out...
		int matchingSegments = basePath.matchingFirstSegments(targetPath);// return number of matching segments
		IPath renamed = basePath.removeFirstSegments(matchingSegments);

		IPath targetPathDiff = targetPath.removeFirstSegments(matchingSegments).makeRelative();

		// Example: base /a/b/c and target /a/x/y share one segment, leaving b/c, so one "../" and
		// the result ../x/y; base /a/b/ also gives ../x/y. Identical paths give an empty string.
		int numberOfDoubleDots = renamed.segmentCount() - 1;
		if (basePath.hasTrailingSeparator()) // hasTrailingSeparator() to indicate folder
			numberOfDoubleDots++; // Bump up so we append an additional ../

		for (int i = 0; i < numberOfDoubleDots; i++)
			newPath.append("../");

		newPath.append(targetPathDiff);
		return newPath.toString();
	}

	/**
	 * Maps a JPI to a URL
	 * 
	 * @param jpi
	 */
	public static String jpiToUrl(String jpi) {
		try {
			// Delegates to the mapping service from the Config singleton; Throwables.propagate
			// rethrows the checked TeamRepositoryException wrapped in a RuntimeException.
			return Config.getInstance().getJPIMappingService().jpiToUrl(jpi);
		} catch (TeamRepositoryException e) {
			throw Throwables.propagate(e);
		}
	}

	public static String urlToJpi(String url) {
		// Reverse lookup through the same service, with the same exception wrapping.
		try {
			return Config.getInstance().getJPIMappingService().urlToJpi(url);
		} catch (TeamRepositoryException e) {
			throw Throwables.propagate(e);
		}
	}

	public static String safeURLEncode(String val) {
		try {
			// Form encoding: a space becomes '+', and '+' itself becomes %2B.
			return URLEncoder.encode(val, "UTF-8");
		} catch (UnsupportedEncodingException ignore) { // UTF-8 is always supported
			throw Throwables.propagate(ignore);
		}
	}

	public static String safeURLDecode(String val) {
		try {
			// Also turns '+' into a space; a '%' not followed by two hex digits makes URLDecoder
			// throw IllegalArgumentException, which reaches the parameter parsers unchanged.
			return URLDecoder.decode(val, "UTF-8");
		} catch (UnsupportedEncodingException ignore) { // UTF-8 is always supported
			throw Throwables.propagate(ignore);
		}
	}

	/**
	 * Merges two pre-sorted lists of parsed uri's into one sorted list
	 * @param list1
	 * @param list2
	 */
	public static List<ParsedURI> collate(List<ParsedURI> list1, List<ParsedURI> list2) {
		// Both lists must already be sorted by compareTo. A URI present in both is emitted once,
		// taken from list1, while duplicates within one list are all kept. Example: [a, b, c] and
		// [a, c, d] merge to [a, b, c, d] in a new mutable list.
		List<ParsedURI> all = Lists.newArrayListWithCapacity(list1.size() + list2.size());
		int j = 0, k = 0;
		while (j < list1.size() && k < list2.size()) {
			ParsedURI uri1 = list1.get(j);
			ParsedURI uri2 = list2.get(k);
			int compareTo = uri1.compareTo(uri2);
			if (compareTo == 0) {
				all.add(uri1); // k not needed because they're the same...
				j++; // adv
				k++; // adv
			} else if (compareTo < 0) {
				all.add(uri1);
				j++; // adv
			} else if (compareTo > 0) {
				all.add(uri2);
				k++;
			}
		}

		// At this point we harvest what hasn't been accessed in either list (once you hit the end, you're done)
		while (j < list1.size()) {
			// Once one list is exhausted, the rest of the other is sorted and larger, so it is
			// appended as is.
			all.add(list1.get(j++));
		}

		while (k < list2.size()) {
			all.add(list2.get(k++));
		}

		return all;
	}

	/**
	 * Creates a delta (removed, added, unchanged) lists from two pre-sorted uri lists
	 * @param list1
	 * @param list2
	 */
	public static URIDelta createDelta(List<ParsedURI> list1, List<ParsedURI> list2) {
		// list1 is the original set and list2 the final one, both sorted by compareTo. Example:
		// [a, b, c] to [a, c, d] gives unchanged [a, c], removed [b] and added [d]. The three
		// result lists are immutable.
		ImmutableList.Builder<ParsedURI> unchanged = ImmutableList.builder();
		ImmutableList.Builder<ParsedURI> removed = ImmutableList.builder();
		ImmutableList.Builder<ParsedURI> added = ImmutableList.builder();

		int j = 0, k = 0;
		while (j < list1.size() && k < list2.size()) {
			ParsedURI uri1 = list1.get(j);
			ParsedURI uri2 = list2.get(k);
			int compareTo = uri1.compareTo(uri2);
			if (compareTo == 0) {
				unchanged.add(uri1); // k not needed because they're the same...
				j++;
				k++;
			} else if (compareTo < 0) { // Eliminated, final set does not have uri in it
				removed.add(uri1);
				j++;
			} else if (compareTo > 0) { // Added, final set has URI that was not in original set
				added.add(uri2);
				k++;
			}
		}

		// At this point we harvest what hasn't been accessed in either list (once you hit the end, you're done)
		while (j < list1.size()) { // Remaining entries were removed
			removed.add(list1.get(j++));
		}

		while (k < list2.size()) { // Add
			added.add(list2.get(k++));
		}

		// The built lists replace the mutable ones the fields start with.
		URIDelta delta = new URIDelta();
		delta.unchanged = unchanged.build();
		delta.removed = removed.build();
		delta.added = added.build();
		return delta;
	}

	public static class URIDelta {
		/**
		 * createDelta replaces these with immutable lists; a delta made with new URIDelta() keeps
		 * these mutable ones.
		 */
		public List<ParsedURI> added = Lists.newArrayList();
		public List<ParsedURI> removed = Lists.newArrayList();
		public List<ParsedURI> unchanged = Lists.newArrayList();

		@Override
		public String toString() {
			return Objects.toStringHelper(this).add("added", Iterables.toString(added)).add("removed", Iterables.toString(removed)).add("unchanged", Iterables.toString(unchanged)).toString();
		}

		public List<ParsedURI> getAll() {
			// added and unchanged are disjoint and sorted when built by createDelta, so merging
			// them gives the final set, e.g. [a, c, d] for the example there.
			return collate(added, unchanged);
		}
	}

	public static void main(String[] args) {
		// Comparison tests
		List<ParsedURI> list1 = Lists.newArrayList(new ParsedURI[] { parse("http://a"), parse("http://b"), parse("http://c") });
		List<ParsedURI> list2 = Lists.newArrayList(new ParsedURI[] { parse("http://a"), parse("http://c"), parse("http://d") });

		// Sorting meets the sorted-input precondition of createDelta.
		Collections.sort(list1);
		Collections.sort(list2);

		// With list2 as the original set this gives unchanged [a, c], removed [d] and added [b].
		createDelta(list2, list1);

		System.out.println("");
	}
}
