/*
 * Test double for the repository client facade. install writes a new instance into the facade's
 * static INSTANCE field by reflection. Each entry facade it creates keeps that entry's properties
 * in its own HashMap. The name, MIME type and last-modified getters read that map through fixed
 * ResourceProperties keys, while URL, project name, project and modifier are always null.
 * fetchProperties and HEAD return null, and the response code is 0. Call install before creating
 * the entries a test needs.
 */
package com.ibm.rdm.repository.client.base.facade;

import com.ibm.rdm.client.api.Project;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.query.model.properties.IQueryProperty;
import com.ibm.rdm.repository.client.query.model.properties.ResourceProperties;

import java.lang.reflect.Field;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * For tests: entries keep their state in the facade an adapter supplies in the running client;
 * this one keeps each entry's properties in a map and describes the given properties.
 */
public class MapRepositoryClientFacade extends RepositoryClientFacade {

	/**
	 * Returned as-is by every entry facade's getPropertiesForDescribe, so all entries share this
	 * one array; the constructor keeps the varargs array without copying it.
	 */
	private final IQueryProperty[] describe;

	private MapRepositoryClientFacade(IQueryProperty[] describe) {
		this.describe = describe;
	}

	/**
	 * Makes this facade the one entries are created with.
	 */
	public static void install(IQueryProperty... describe) throws Exception {
		// INSTANCE is written with a null target, which works only for a static field, so the
		// replacement stays for every later test in the JVM until something sets it again.
		Field instance = RepositoryClientFacade.class.getDeclaredField("INSTANCE");
		instance.setAccessible(true);
		instance.set(null, new MapRepositoryClientFacade(describe));
	}

	public EntryFacade createEntryFacade(Entry entry) {
		return new EntryFacade.AbstractEntryFacade(entry) {
			// A new map for each entry facade, so entries share no values; keys are the property
			// objects, so lookups depend on their equals and hashCode.
			private Map<IQueryProperty, Object> values = new HashMap<IQueryProperty, Object>();

			@SuppressWarnings("unchecked")
			public <T> T getProperty(IQueryProperty<T> key) {
				return (T) values.get(key);
			}

			public <T> void setProperty(IQueryProperty<T> key, T value, boolean force) {
				// Without force a value is stored only when the key is absent or maps to null, so
				// the first non-null value wins: set NAME to "a", then "b" without force, and
				// getProperty still returns "a". With force the value is always replaced.
				if (force || values.get(key) == null)
					values.put(key, value);
			}

			public URL getUrl() {
				return null;
			}

			public String getProjectName() {
				return null;
			}

			public Project getProject() {
				return null;
			}

			public String getLastModifiedBy() {
				return null;
			}

			// These three getters read the same map, so a value set under LAST_MODIFIED,
			// CONTENT_TYPE or NAME is what the getter returns; an unset key gives null.
			public Date getLastModifiedDate() {
				return getProperty(ResourceProperties.LAST_MODIFIED);
			}

			public String getMimeType() {
				return getProperty(ResourceProperties.CONTENT_TYPE);
			}

			public String getShortName() {
				return getProperty(ResourceProperties.NAME);
			}

			public IQueryProperty[] getPropertiesForDescribe() {
				return describe;
			}
		};
	}

	public Entry fetchProperties(URL url) {
		return null;
	}

	public com.ibm.rdm.client.api.RestResponse performHead(String url) {
		return null;
	}

	public int getResponseCode(com.ibm.rdm.client.api.RestResponse response) {
		return 0;
	}

	public String getContentType(com.ibm.rdm.client.api.RestResponse response) {
		return null;
	}
}
