/*
 * Stand-in for the document-generation engine (com.ibm.rational.rpe): property construction.
 */
package com.ibm.rational.rpe.common.utils;

import com.ibm.rational.rpe.common.data.Property;
import com.ibm.rational.rpe.common.data.Value;

public class PropertyUtils {

	private PropertyUtils() {
	}

	/**
	 * @return the property {@code name} holding {@code content} as a value of type {@code type}
	 */
	public static Property makeProperty(String name, String type, String content) {
		return new Property(name, new Value(type, content));
	}
}
