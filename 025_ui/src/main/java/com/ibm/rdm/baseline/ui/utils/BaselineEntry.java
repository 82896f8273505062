/*
 * A query-model entry for one baseline, holding its title, description, issued timestamp and
 * context id as properties. These are filled either by a query that asks for BASELINE_PROPERTIES
 * or by code that sets them directly. The name accessors return the title, and the issued string
 * is parsed into a Date with a fixed English pattern. Two entries are equal when their resource
 * URLs are equal.
 */
package com.ibm.rdm.baseline.ui.utils;

import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.query.model.QueryNamespace;
import com.ibm.rdm.repository.client.query.model.properties.QueryProperty;
import com.ibm.rdm.repository.client.query.model.properties.ResourceProperties;
import com.ibm.rdm.repository.client.utils.DateFormatUtil;

import java.util.Date;
import java.util.Locale;

public class BaselineEntry extends Entry {

	public static final QueryProperty.StringProperty ISSUED = new QueryProperty.StringProperty("issued", QueryNamespace.DC);
	
	/**
	 * Properties a describe request fetches for a baseline; the shared array itself is returned to
	 * every caller, so changing it affects every entry.
	 */
	public static final QueryProperty[] BASELINE_PROPERTIES = new QueryProperty[] {
			ResourceProperties.TITLE,
			ResourceProperties.DESCRIPTION,
			ISSUED,
			ResourceProperties.RESOURCE_CONTEXT_ID};

	public QueryProperty[] getPropertiesForDescribe() {
		return BASELINE_PROPERTIES;
	}
	
	@Override
	public String getShortName() {
		return getProperty(ResourceProperties.TITLE);
	}
	
	public String getName() {
		return getShortName();
	}
	
	public String getDescription() {
		return getProperty(ResourceProperties.DESCRIPTION);
	}
	
	private static final String EMPTY = ""; //$NON-NLS-1$

	/**
	 * Gives the empty string instead of null when no description property is set, so callers can
	 * display or concatenate it directly.
	 */
	public String getDescriptionAsText() {
		String description = getDescription();
		if (description == null)
			return EMPTY;
		return description;
	}
	
	/**
	 * Only the resource URL is compared, so entries with different titles or dates but the same
	 * URL are equal.
	 */
	public boolean equals(Object obj) {
		if(obj instanceof BaselineEntry && ((BaselineEntry)obj).getResourceUrl().equals(getResourceUrl()))
			return true;
		
		return false;
	}
	
	public String getURI() {
		return getProperty(ResourceProperties.URL).toString();
	}
	
	/**
	 * The pattern expects strings like "Tue, 03 Jun 2008 11:05:30 GMT", with kk giving hours 1 to
	 * 24; parsing in Locale.US keeps day and month names in English whatever the default locale.
	 */
	public Date getCreatedDate() {
		return DateFormatUtil.parse("EEE, dd MMM yyyy kk:mm:ss z", getProperty(ISSUED), Locale.US); //$NON-NLS-1$
	}

	
}
