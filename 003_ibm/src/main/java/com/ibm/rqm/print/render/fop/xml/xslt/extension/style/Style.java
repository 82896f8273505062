package com.ibm.rqm.print.render.fop.xml.xslt.extension.style;

import java.util.ArrayList;
import java.util.List;

/**
 * An inline CSS style as read by {@link StyleParser}: its name/value pairs in the order they were written.
 */
public class Style {

	/**
	 * A list rather than a map, so both the written order and any repeated names survive.
	 */
	List<Attribute> attributes = new ArrayList<Attribute>();

	/**
	 * One CSS declaration, e.g. name "background" and value "#d0e4fe".
	 */
	public static class Attribute {
		final String name;
		final String value;

		public Attribute(String name, String value) {
			this.name = name;
			this.value = value;
		}
	}
}
