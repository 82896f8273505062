package com.ibm.rdm.repository.client.listener;

import com.ibm.rdm.repository.client.query.model.properties.QueryProperty;

import java.net.URL;

/**
 * Tells that properties of a resource changed (event type EVENT_PROPERY_CHANGE), with the new
 * values, so listeners can update what they show of the resource without reading it again. The
 * values are paired with the properties by index.
 */
public class PropertyChangeEvent extends ResourceEvent {

	private final QueryProperty[] properties;
	private final Object[] values;

	public PropertyChangeEvent(URL url, String projectName, QueryProperty[] properties, Object[] values) {
		// The arrays are kept as given, not copied. Callers must make them the same length and
		// must not change them after firing the event.
		super(url, "", EVENT_PROPERY_CHANGE, projectName); //$NON-NLS-1$
		this.properties = properties;
		this.values = values;
	}

	public QueryProperty[] getProperties() {
		return properties;
	}

	public Object[] getValues() {
		return values;
	}
}
