/*
 * Stand-in for com.ibm.juno.server.labels.BeanDescription of the maker's REST/serialization
 * framework, which can't be had: the type and properties of a bean class, shown in OPTIONS
 * pages.
 */
package com.ibm.juno.server.labels;

import java.util.ArrayList;
import java.util.List;

import com.ibm.juno.core.BeanContext;

public class BeanDescription {

	private final String type;
	private final List<BeanPropertyDescription> properties = new ArrayList<BeanPropertyDescription>();

	public BeanDescription(Class<?> c) {
		this.type = c.getName();
		for (BeanContext.BeanProperty p : BeanContext.DEFAULT.getBeanProperties(c).values())
			properties.add(new BeanPropertyDescription(p.getName(), p.getType().getTypeName()));
	}

	public String getType() {
		return type;
	}

	public List<BeanPropertyDescription> getProperties() {
		return properties;
	}

	/** One property: its name and type. */
	public static class BeanPropertyDescription {
		private final String name, type;

		BeanPropertyDescription(String name, String type) {
			this.name = name;
			this.type = type;
		}

		public String getName() {
			return name;
		}

		public String getType() {
			return type;
		}
	}
}
