/*
 * Immutable row describing one configuration property for the properties page: its name and value,
 * whether it has an explicit entry in the stored fronting.properties, and whether the page treats
 * it as read-only.
 */
package com.ibm.rdm.fronting.server.services.properties.internal;

import com.ibm.rdm.fronting.server.util.ConfigImpl;

public class PropertiesConfigInfo {
	
	private String propertyName;
	private String propertyValue;
	private boolean isCurrentlySet;
	private boolean isReadOnly;
	
	
	public PropertiesConfigInfo(String propertyName, String propertyValue, boolean isCurrentlySet){
		this(propertyName, propertyValue, isCurrentlySet, false);
    }
	
	/**
	 * Takes both the value and the read-only flag from the FrontingProperty, so prop must not be
	 * null.
	 */
	public PropertiesConfigInfo(String propertyName, ConfigImpl.FrontingProperty prop, boolean isCurrentlySet){
		this(propertyName, prop.getValue(), isCurrentlySet, prop.isReadOnly());
    }
	
	
	public PropertiesConfigInfo(String propertyName, String propertyValue, boolean isCurrentlySet, boolean isReadOnly){
		this.propertyName = propertyName;
		this.propertyValue = propertyValue;
		this.isCurrentlySet = isCurrentlySet;
		this.isReadOnly = isReadOnly;
	}

	public String getPropertyName() {
		return propertyName;
	}

	public String getPropertyValue() {
		return propertyValue;
	}

	public boolean isCurrentlySet() {
		return isCurrentlySet;
	}

	public boolean isReadOnly() {
		return isReadOnly;
	}

}
