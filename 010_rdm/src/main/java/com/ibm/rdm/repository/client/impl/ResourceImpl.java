/*
 * Holds a resource URL together with an optional name, project name and MIME type, and fills those
 * fields in from repository entries. The two fetchProperties2 variants and scheduleFetch each get
 * an entry in one of two ways: through FetchProperties.fetch, or through a given helper run
 * against the repository found for the URL. takeProperties then copies only the values that the
 * entry supplies. scheduleFetch does the same work on a background system job and notifies its
 * listener. The fields are mutable and not synchronized, so a job can update them while another
 * thread reads them.
 */
package com.ibm.rdm.repository.client.impl;

import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.Resource;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.query.model.FetchProperties;
import com.ibm.rdm.repository.client.query.model.properties.QueryProperty;
import com.ibm.rdm.repository.client.utils.IFetchPropertiesHelper;
import com.ibm.rdm.repository.client.utils.RepositoryList;

import java.net.URL;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/**
 * A resource known by its URL, with the name, project and MIME type known of it.
 */
public class ResourceImpl implements Resource {

	/**
	 * Protected so that subclasses, such as FolderImpl, can read the URL directly.
	 */
	protected URL url;
	protected String projectName;
	protected String name;
	protected String mimeType;

	public ResourceImpl(URL url) {
		this.url = url;
	}

	public ResourceImpl(URL url, String name) {
		this(url);
		this.name = name;
	}

	public ResourceImpl(URL url, String projectName, String name) {
		this(url);
		this.projectName = projectName;
		this.name = name;
	}

	public ResourceImpl(URL url, String projectName, String name, String mimeType) {
		this(url, projectName, name);
		this.mimeType = mimeType;
	}

	public URL getURL() {
		return url;
	}

	public String getName() {
		return name;
	}

	public String getProjectName() {
		return projectName;
	}

	public String getMimeType() {
		return mimeType;
	}

	/**
	 * The known repository that holds the URL, or null.
	 */
	public Repository getRepository() {
		// Looked up on every call rather than cached, so the answer can change as repositories are
		// added or removed from the list.
		return RepositoryList.getInstance().findRepositoryForResource(url);
	}

	/**
	 * Reads the resource's entry from its repository and takes its name, project and type from it;
	 * null, with nothing changed, when no known repository holds the resource.
	 */
	public Entry fetchProperties2(IProgressMonitor monitor, QueryProperty... properties) {
		// A null entry leaves all the fields unchanged.
		Entry entry = FetchProperties.fetch(this, monitor, properties);
		takeProperties(entry);
		return entry;
	}

	public Entry fetchProperties2(IProgressMonitor monitor, IFetchPropertiesHelper helper, QueryProperty... properties) {
		if (helper == null) {
			// A null helper gives exactly the default FetchProperties path.
			return fetchProperties2(monitor, properties);
		}
		Repository repository = getRepository();
		// With no known repository the helper is never called, and nothing changes.
		Entry entry = repository == null ? null : helper.fetch(repository.getJFSRepository(), url.toString());
		takeProperties(entry);
		return entry;
	}

	/**
	 * Copies only non-null values: an entry naming "Spec" with no project changes the name and
	 * keeps the old projectName.
	 */
	private void takeProperties(Entry entry) {
		if (entry != null) {
			if (entry.getName() != null) {
				name = entry.getName();
			}
			if (entry.getProjectName() != null) {
				projectName = entry.getProjectName();
			}
			if (entry.getMimeType() != null) {
				mimeType = entry.getMimeType();
			}
		}
	}

	public void scheduleFetch(final ResourceFetchListener2 listener, final IFetchPropertiesHelper helper, final QueryProperty... properties) {
		Job job = new Job("Fetch " + url) { //$NON-NLS-1$
			protected IStatus run(IProgressMonitor monitor) {
				Entry entry;
				if (helper == null) {
					// Repeats the two fetch paths of fetchProperties2 inside the job.
					entry = FetchProperties.fetch(ResourceImpl.this, monitor, properties);
				} else {
					Repository repository = getRepository();
					entry = repository == null ? null : helper.fetch(repository.getJFSRepository(), url.toString());
				}
				// The fields are updated even when the monitor was canceled; only the listener
				// call is skipped.
				takeProperties(entry);
				if (entry != null && !monitor.isCanceled()) {
					listener.resourceFetchFinished(entry);
				}
				// Returns OK whatever happened, so a failed or empty fetch shows up only as a
				// missing listener call.
				return Status.OK_STATUS;
			}
		};
		// Marked as a system job, so it is run in the background without being shown as a user
		// task.
		job.setSystem(true);
		job.schedule();
	}

	public String toString() {
		return String.valueOf(url);
	}
}
