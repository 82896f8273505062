/*
 * Defines the navigation query properties and how their raw string values are parsed and compared.
 * Two URI property kinds turn a value into a single URI or a one-element URI list. A title
 * property sorts by short name with a locale collator, and a count property sorts numerically. The
 * static constants hold one instance per property id.
 */
package com.ibm.rdm.repository.client.query;

import com.ibm.icu.text.Collator;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

public class NavigationProperties {

	// A property whose value is parsed into a list of URIs
	public static class URIListProperty extends QueryProperty<List<URI>> {
		public URIListProperty(String id) {
			super(id);
		}

		/**
		 * Always 0, so sorting by this property leaves entries in their existing relative order.
		 */
		int compare(Entry e1, Entry e2) {
			return 0;
		}
		List<URI> parseValue(ResultSet results, String value) {
			List<URI> values = new ArrayList<URI>();
			// A malformed value is dropped and gives an empty list rather than an error; a valid
			// one gives a list of exactly one URI.
			try {
				URI uriValue = new URI(value);
				values.add(uriValue);
			} catch (URISyntaxException e) {
			}
			return values;
		}
	};

	// A property whose value is parsed into a single URI
	public static class URIProperty extends QueryProperty<URI> {
		URIProperty(String id) {
			super(id);
		}

		int compare(Entry e1, Entry e2) {
			return 0;
		}
		URI parseValue(ResultSet results, String value) {
			try {
				return new URI(value);
			} catch (URISyntaxException e) {
				// A malformed value parses to null instead of failing the query.
				return null;
			}
		}
	};
	
	public final static URIProperty ABOUT = new URIProperty("about");
	public final static URIListProperty TAG = new URIListProperty("tag");
	public final static URIProperty PARENT = new URIProperty("parent");
	public final static URIProperty URI = new URIProperty("uri");
	public final static QueryProperty<String> SUMMARY= QueryProperty.newStringProperty("navigation-summary");
	public final static QueryProperty<String> COUNT= new CountProperty("navigation-count");
	public final static QueryProperty<String> TITLE= newTitleProperty();
	public final static QueryProperty<String> TERM = QueryProperty.newStringProperty("navigation-term");
	public final static QueryProperty<String> SCOPE = QueryProperty.newStringProperty("navigation-scope");

	public static TitleProperty newTitleProperty(){
		return new TitleProperty();
	}
	
	static class TitleProperty extends QueryProperty.StringProperty {
		TitleProperty() {
			super("title");
		}
		/**
		 * Not virtual, so Query.constructQueryURL includes "title" in the requested properties
		 * list.
		 */
		boolean isVirtual() {
			return false;
		}
		int compare(Entry e1, Entry e2) {
			String prop1 = e1.getShortName();
			String prop2 = e2.getShortName();

			if (prop1 == prop2)
				return 0;

			// null sorts early
			if (prop1 == null)
				return -1;
			if (prop2 == null)
				return 1;

			// Orders by the default locale's collation rules instead of raw char codes.
			return Collator.getInstance().compare(prop1, prop2);
		}

	}

	
	
	// The navigation-count is held as a string and compared numerically.
	public static class CountProperty extends QueryProperty.StringProperty {
		CountProperty(String id) {
			super(id);
		}
		/**
		 * Numeric comparison fixes the string order: "9" against "10" compares as 9 < 10, where a
		 * string compare would put "10" first. Both values must be decimal long strings, or
		 * Long.valueOf throws NumberFormatException.
		 */
		int compare(Entry e1, Entry e2) {
			String e1Value = e1.getProperty(this);
			String e2Value = e2.getProperty(this);
			// If either value is missing, fall back to the string comparison
			if (e1Value==null||e2Value==null){
				return super.compare(e1,e2);
			}
			
			Long e1Long = Long.valueOf(e1Value);
			Long e2Long = Long.valueOf(e2Value);
			return e1Long.compareTo(e2Long);
		}
	}
}
