package com.ibm.rdm.repository.client;

import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.query.model.properties.QueryProperty;
import com.ibm.rdm.repository.client.utils.IFetchPropertiesHelper;

import java.net.URL;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A resource of a repository, known by its URL.
 */
public interface Resource extends IResource {

	/**
	 * Told of the entry read by {@link Resource#scheduleFetch}.
	 */
	interface ResourceFetchListener2 {
		/**
		 * Called from the background fetch rather than on the caller's thread. It is not called
		 * when the properties cannot be read.
		 */
		void resourceFetchFinished(Entry result);
	}

	/**
	 * The resource is identified by this URL. Its name, project and type may be unknown until a
	 * fetch has read them.
	 */
	URL getURL();

	/**
	 * May be unknown until fetchProperties2 or scheduleFetch has read it.
	 */
	String getName();

	String getProjectName();

	String getMimeType();

	Repository getRepository();

	/**
	 * Reads the resource's properties from its repository; the name, project and type answer
	 * with the values read.
	 */
	Entry fetchProperties2(IProgressMonitor monitor, QueryProperty... properties);

	/**
	 * Reads the resource's properties through the helper (the repository's own fetch when null);
	 * the name, project and type answer with the values read.
	 */
	Entry fetchProperties2(IProgressMonitor monitor, IFetchPropertiesHelper helper, QueryProperty... properties);

	/**
	 * Reads the resource's properties in the background, through the helper (the repository's own
	 * fetch when null), and tells the listener of the entry read; nothing when it cannot be read.
	 */
	void scheduleFetch(ResourceFetchListener2 listener, IFetchPropertiesHelper helper, QueryProperty... properties);
}
