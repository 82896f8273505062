/*
 * Stand-in for the document-generation engine (com.ibm.rational.rpe): the properties of an element of a document specification, in the order they were
 * added; a property added under a name already present replaces it.
 */
package com.ibm.rational.rpe.api.docspec;

import com.ibm.rational.rpe.common.data.Property;

import java.util.ArrayList;
import java.util.List;

public abstract class RPEPropertyHolder {

	private final List<Property> properties = new ArrayList<Property>();

	/**
	 * @return the property of that name, or null
	 */
	public Property getProperty(String name) {
		for (Property property : properties) {
			if (property.getName().equals(name)) {
				return property;
			}
		}
		return null;
	}

	public void addProperty(Property property) {
		for (int i = 0; i < properties.size(); i++) {
			if (properties.get(i).getName().equals(property.getName())) {
				properties.set(i, property);
				return;
			}
		}
		properties.add(property);
	}

	/**
	 * The raw text of the "name" property, or null.
	 */
	String getNameValue() {
		Property name = getProperty("name"); //$NON-NLS-1$
		return name == null || name.getValue() == null ? null : name.getValue().getRawValue();
	}
}
