/*
 * Describes each MIME type the DOORS service handles by a set of properties and derives lookup
 * tables from that one list. CONTENT_TYPES is the source; the map and the five MIME-type lists are
 * computed from it during static initialization. That runs in textual order, so the list must stay
 * above them. getContentType resolves one MIME string, and the lists let callers test membership
 * by property.
 */
package com.ibm.rdm.fronting.server.services.doors.internal;

import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.services.doors.DoorsServiceConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DoorsContentTypes {
	public enum Prop {
		BINARY, TEXT, XML, HTML, MULTIPART;
	}

	public static class DoorsContentType {
		private String mimeType;
		private Prop[] props;

		public DoorsContentType(String mimeType, Prop... props) {
			this.mimeType = mimeType;
			this.props = props;
		}

		public String getMimeType() {
			return mimeType;
		}

		/**
		 * Linear scan of the few properties; a type built with no properties answers false for
		 * every property.
		 */
		public boolean hasProperty(Prop prop) {
			for (int i = 0; i < props.length; i++) {
				if (props[i] == prop) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * The same application/rdf+xml string appears four times, for session, syslock, datalock and
	 * configuration, each with TEXT and XML.
	 */
	static final List<DoorsContentType> CONTENT_TYPES = Collections.unmodifiableList(Arrays.asList(
			new DoorsContentType(DoorsServiceConstants.DOORS_SESSION_MIMETYPE, Prop.TEXT, Prop.XML),
			new DoorsContentType(DoorsServiceConstants.DOORS_DIRECTORY_MIMETYPE, Prop.TEXT, Prop.XML),
			new DoorsContentType(DoorsServiceConstants.DOORS_SESSION_LIST_MIMETYPE, Prop.TEXT, Prop.XML),
			new DoorsContentType(DoorsServiceConstants.DOORS_SYSLOCK_MIMETYPE, Prop.TEXT, Prop.XML),
			new DoorsContentType(DoorsServiceConstants.DOORS_RESOURCE_DUPLICATE_MIMETYPE, Prop.TEXT, Prop.XML),
			new DoorsContentType(DoorsServiceConstants.DOORS_DATALOCK_MIMETYPE, Prop.TEXT, Prop.XML),
			new DoorsContentType(DoorsServiceConstants.DOORS_CONFIGURATION_MIMETYPE, Prop.TEXT, Prop.XML),
			new DoorsContentType(HttpContentTypes.TextPlain.getMimeType(), Prop.TEXT),
			new DoorsContentType(HttpContentTypes.HTML.getMimeType(), Prop.TEXT, Prop.HTML),
			new DoorsContentType(DoorsServiceConstants.DOORS_DATA_MIMETYPE, Prop.BINARY),
			new DoorsContentType(DoorsServiceConstants.DOORS_FILE_MIMETYPE, Prop.BINARY),
			new DoorsContentType("multipart/form-data", Prop.MULTIPART)));

	/**
	 * HashMap.put overwrites equal keys, so application/rdf+xml maps to the configuration entry;
	 * as every duplicate carries TEXT and XML, lookups give the same properties.
	 */
	private static final Map<String, DoorsContentType> CONTENT_TYPES_BY_MIME_TYPE = createMap(CONTENT_TYPES);

	public static final List<String> BINARY_MIME_TYPES = getMimeTypes(Prop.BINARY);
	/**
	 * Lists mirror CONTENT_TYPES entry by entry, so application/rdf+xml appears four times here
	 * and in XML_MIME_TYPES.
	 */
	public static final List<String> TEXT_MIME_TYPES = getMimeTypes(Prop.TEXT);
	public static final List<String> HTML_MIME_TYPES = getMimeTypes(Prop.HTML);
	public static final List<String> XML_MIME_TYPES = getMimeTypes(Prop.XML);

	/**
	 * Holds the plain text and HTML types, application/octet-stream, application/doors+file and
	 * multipart/form-data.
	 */
	public static final List<String> NON_XML_MIME_TYPES = getMimeTypesExcluding(Prop.XML);

	public static DoorsContentType getContentType(String mimeType) {
		// Returns null for a MIME string not in the list; the key must match exactly, so a value
		// carrying parameters such as a charset finds nothing.
		return CONTENT_TYPES_BY_MIME_TYPE.get(mimeType);
	}

	private static List<String> getMimeTypes(Prop... withProperties) {
		return getMimeTypes(false, withProperties);
	}

	private static List<String> getMimeTypesExcluding(Prop... withProperties) {
		return getMimeTypes(true, withProperties);
	}

	private static List<String> getMimeTypes(boolean excluding, Prop... withProperties) {
		List<String> mimeTypes = new ArrayList<String>();

		for (DoorsContentType contentType : CONTENT_TYPES) {
			for (Prop prop : withProperties) {
				// In exclusion mode a type having the property is skipped, in inclusion mode one
				// lacking it. Every caller passes a single property, so each type is added at most
				// once; with several properties a type would be added once for each property it
				// passes before the first failure.
				if (excluding && contentType.hasProperty(prop) || !excluding && !contentType.hasProperty(prop)) {
					break;
				}
				mimeTypes.add(contentType.getMimeType());
			}
		}

		return Collections.unmodifiableList(mimeTypes);
	}

	private static Map<String, DoorsContentType> createMap(List<DoorsContentType> contentTypes) {
		Map<String, DoorsContentType> map = new HashMap<String, DoorsContentType>();
		for (DoorsContentType contentType : contentTypes) {
			map.put(contentType.getMimeType(), contentType);
		}
		return Collections.unmodifiableMap(map);
	}
}
