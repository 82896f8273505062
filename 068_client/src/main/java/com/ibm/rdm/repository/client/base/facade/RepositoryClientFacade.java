/*
 * Gives client code one lazily resolved implementation of repository operations such as fetching
 * an Entry, issuing HEAD requests and naming resources. getInstance asks the Eclipse adapter
 * manager for an adapter of this class's name and caches whatever comes back. If nothing comes
 * back, it caches DEFAULT, whose abstract methods throw. The base class's non-abstract methods
 * return null, false, empty strings or a DefaultEntryFacade, so useful behaviour comes from the
 * implementation getInstance finds.
 */
package com.ibm.rdm.repository.client.base.facade;

import com.ibm.rdm.client.api.RestResponse;
import com.ibm.rdm.repository.client.IProject;
import com.ibm.rdm.repository.client.IRepository;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.utils.IResourceQueryCriteria;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.content.IContentType;
import org.eclipse.core.runtime.content.IContentTypeMatcher;

/**
 * A facade around the Repository Client concepts and API, whose
 * implementation is supplied through an adapter.
 */
public abstract class RepositoryClientFacade {

	/**
	 * Cached singleton, null until the first getInstance call. It is never reset, so an adapter
	 * that becomes available after that call is not picked up.
	 */
	private static RepositoryClientFacade INSTANCE = null;
	
	/**
	 * Fallback cached when no adapter is found. Its four abstract methods throw a RuntimeException
	 * carrying ERROR, and it inherits the base class's null, false and empty defaults for the
	 * rest.
	 */
	private static RepositoryClientFacade DEFAULT = new RepositoryClientFacade() {
		/**
		 * A message that is used for any RuntimeException thrown when an
		 * adapter is required.
		 */
		protected static final String ERROR = "An adapter for com.ibm.rdm.repository.client.base.facade.RepositoryClientFacade is required."; //$NON-NLS-1$

		public Entry fetchProperties(URL queryLink) {
			throw new RuntimeException(ERROR);
		}

		public String getContentType(RestResponse props) {
			throw new RuntimeException(ERROR);
		}

		public int getResponseCode(RestResponse response) {
			throw new RuntimeException(ERROR);
		}

		public RestResponse performHead(String curTempFile) throws MalformedURLException, IOException {
			throw new RuntimeException(ERROR);
		}
	};

	public static RepositoryClientFacade getInstance() {
		// The adaptable passed is a fresh plain Object, so only adapter factories registered for
		// java.lang.Object can answer. loadAdapter may activate the plug-in that contributes such
		// a factory.
		if (INSTANCE == null) {
			// look for a provider via the adapter manager.
			INSTANCE = (RepositoryClientFacade) Platform.getAdapterManager()
					.loadAdapter(new Object(), RepositoryClientFacade.class.getName());
			// When no factory supplies the type, DEFAULT is cached instead, so later calls never
			// query the adapter manager again.
			if (INSTANCE == null) { 
				INSTANCE	 = DEFAULT;
			}
		}
		return INSTANCE;
	}

	public IResourceQueryCriteria newResourceQueryCriteria() {
		return null;
	}
	
	public boolean isRevision(String resourceUrl) {
		return false;
	}

	public abstract Entry fetchProperties(URL url);

	public boolean exists(String originalContentParam) throws MalformedURLException {
		return false;
	}
	
	public String getArtifactName(String artifactUrl) {
		// Returns an empty string rather than null, unlike getName, which returns null.
		return "";
	}

	public abstract RestResponse performHead(String string) throws MalformedURLException, IOException;

	public abstract int getResponseCode(RestResponse props);

	public abstract String getContentType(RestResponse response);

	public IContentType getContentTypeFromStream(URL url, IContentTypeMatcher contentTypeMatcher) throws IOException {
		return null;
	}

	public String getResourceName(String selectedResourceUrl) {
		return "";
	}

	public String getResourceFormat(String selectedResourceUrl) {
		return "";
	}

	public EntryFacade createEntryFacade(Entry entry) {
		// The base version wraps the entry in DefaultEntryFacade, whose unimplemented members
		// throw. An adapter provides a working facade by overriding this method.
		return new EntryFacade.DefaultEntryFacade(entry);
	}

	public boolean isClientApiProject(Class clazz) {
		return false;
	}

	public String getName(IRepository repo) {
		return null;
	}

	public IRepository getDefaultRepository() {
		return null;
	}

	public IProject getProject(Entry entry) {
		return null;
	}
}
