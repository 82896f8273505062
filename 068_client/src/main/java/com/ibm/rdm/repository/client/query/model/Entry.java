/*
 * Entry represents one repository resource returned by a query, and nearly all of its state lives
 * in a per-instance EntryFacade: each getter and setter simply forwards to that facade. Two static
 * comparators order entries by locale-sensitive collation, either by short name alone or by MIME
 * type and then short name. The short name can also be fetched on an Eclipse background Job that
 * reports it to a ShortNameListener. copy() builds a fresh instance of the same runtime class and
 * lets the facade transfer state into it, and getAdapter exposes the entry as a name or MIME
 * provider or as its project.
 */
package com.ibm.rdm.repository.client.query.model;

import com.ibm.icu.text.Collator;
import com.ibm.rdm.client.api.Project;
import com.ibm.rdm.client.api.Repository;
import com.ibm.rdm.core.util.IMimeTypeProvider;
import com.ibm.rdm.core.util.INameProvider;
import com.ibm.rdm.fronting.server.common.multifetch.MultiFetchUtil;
import com.ibm.rdm.repository.client.base.facade.EntryFacade;
import com.ibm.rdm.repository.client.base.facade.RepositoryClientFacade;
import com.ibm.rdm.repository.client.query.model.properties.IQueryProperty;

import java.net.URL;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class Entry implements IAdaptable, INameProvider, IMimeTypeProvider {

	/**
	 * Maps a format predicate URI to a constant; get does an exact string match over all constants
	 * and returns null for an unknown or null URI.
	 */
	public enum FormatPredicate {

		RESOURCE("http://purl.org/dc/terms/format"), //$NON-NLS-1$
		WRAPPER("http://galbenia.net/xmlns/alm/rm/Reference/v0.1#contentType"); //$NON-NLS-1$

		private String url;

		FormatPredicate(String url) {
			this.url = url;
		}

		public static FormatPredicate get(String formatPredicate) {
			for (FormatPredicate pred : values()) {
				if (pred.url.equals(formatPredicate))
					return pred;
			}
			return null;
		}
	}

	/**
	 * Callback for the asynchronous short-name lookup; it is called on the Job's worker thread,
	 * not on the thread that requested the name.
	 */
	public interface ShortNameListener {

		void shortNameReceived(String name);
	}

	/**
	 * Returns 0 when either short name is null, so such entries compare equal to any other entry;
	 * otherwise it uses the default-locale ICU collator.
	 */
	public static Comparator<Entry> entryNameComparator = new Comparator<Entry>() {
		public int compare(Entry o1, Entry o2) {

			if (o1.getShortName() == null || o2.getShortName() == null) {
				return 0;
			}

			return Collator.getInstance()
					.compare(o1.getShortName(), o2.getShortName());

		}
	};

	/**
	 * When both MIME types are set and differ, the order follows them alone; for example
	 * "image/png" sorts before "text/plain" whatever the names are. If either MIME type is null,
	 * or both are equal, the comparison falls through to the short names with the same null rule
	 * as entryNameComparator.
	 */
	public static Comparator<Entry> entryNameMimeTypeComparator = new Comparator<Entry>() {
		public int compare(Entry o1, Entry o2) {

			int ct;
			if (o1.getMimeType() == null || o2.getMimeType() == null) {
				// do nothing, fall through
			} else if ((ct = Collator.getInstance().compare(o1.getMimeType(),
					o2.getMimeType())) != 0) {
				return ct;
			}

			if (o1.getShortName() == null || o2.getShortName() == null) {
				return 0;
			}

			return Collator.getInstance()
					.compare(o1.getShortName(), o2.getShortName());

		}
	};

	public static final String no_url_error = "internal server error: no url returned"; //$NON-NLS-1$

	/**
	 * Created during field initialization and handed this, so every Entry, including instances
	 * made reflectively by copy(), owns exactly one facade from the start.
	 */
	private EntryFacade facade = RepositoryClientFacade.getInstance().createEntryFacade(this);

	public String getURI() {
		return facade.getURI();
	}

	public String getTitle() {
		return facade.getTitle();
	}

	public void setTitle(String title) {
		facade.setTitle(title);
	}

	public <T> T getProperty(IQueryProperty<T> prop) {
		return facade.getProperty(prop);
	}

	public <T> void setProperty(IQueryProperty<T> property, T value) {
		facade.setProperty(property, value);
	}

	public <T> void setProperty(IQueryProperty<T> property, T value, boolean override) {
		facade.setProperty(property, value, override);
	}

	public URL getUrl() {
		return facade.getUrl();
	}

	public String getProjectName() {
		return facade.getProjectName();
	}

	public String getETag() {
		return facade.getETag();
	}

	public String getLastModifiedBy() {
		return facade.getLastModifiedBy();
	}

	public Date getLastModifiedDate() {
		return facade.getLastModifiedDate();
	}

	public Date getCreatedDate() {
		return facade.getCreatedDate();
	}

	public Date getModifiedDate() {
		return facade.getModifiedDate();
	}

	public String getMimeType() {
		return facade.getMimeType();
	}

	public String getAuthor() {
		return facade.getAuthor();
	}

	public String getShortName() {
		return facade.getShortName();
	}

	public String toString() {
		return facade.toString();
	}

	public Set<IQueryProperty> getProperties() {
		return facade.getProperties();
	}

	public IQueryProperty[] getPropertiesForDescribe() {
		return facade.getPropertiesForDescribe();
	}

	/**
	 * Requires a non-null URL; if getUrl() returns null, the toString call throws
	 * NullPointerException.
	 */
	public String getPath() {
		return getUrl().toString();
	}

	/**
	 * Retrieves the short name in a background job and passes it to the
	 * listener.
	 * 
	 * @param listener
	 */
	public void getShortName(ShortNameListener listener) {

		// Runs getShortName() off the caller's thread, then passes the result, possibly null,
		// straight to the listener.
		Job job = new Job("ShortName") { //$NON-NLS-1$
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				String name = getShortName();
				listener.shortNameReceived(name);
				return Status.OK_STATUS;
			}
		};
		// Delays the start by 50 ms; the listener fires only after the job actually runs.
		job.schedule(50L);
	}

	public List<String> getContentSrc() {
		return facade.getContentSrc();
	}

	public void addContentSrc(String textContent) {
		facade.addContentSrc(textContent);
	}

	public void setRepository(Repository repository) {
		facade.setRepository(repository);

	}

	public Repository getRepository() {
		return facade.getRepository();
	}

	public Project getProject() {
		return facade.getProject();
	}

	public String getResourceRevisionID() {
		return facade.getResourceRevisionID();
	}

	public String getResourceUrl() {
		return facade.getResourceUrl();
	}

	/**
	 * A URI that matches no FormatPredicate becomes null, and that null is passed on to the facade
	 * unchanged.
	 */
	public void setFormatPredicate(String formatPredicateUrl) {
		setFormatPredicate(FormatPredicate.get(formatPredicateUrl));
	}

	public void setFormatPredicate(FormatPredicate formatPredicate) {
		facade.setFormatPredicate(formatPredicate);

	}

	public FormatPredicate getFormatPredicate() {
		return facade.getFormatPredicate();
	}

	public Entry copy() {
		Entry copy = null;
		try {
			// Needs an accessible no-argument constructor on the runtime class; if reflection
			// throws either checked exception, copy stays null and the method returns null.
			copy = this.getClass().newInstance();
		} catch (InstantiationException e1) {
			// unlikely
		} catch (IllegalAccessException e1) {
			//unlikely
		}
		if (copy == null)
			return null;
		// The facade's primCopy receives the new instance, which already holds its own separate
		// facade.
		facade.primCopy(copy);
		return copy;
	}

	/**
	 * These three methods return base defaults; they are public and non-final, so subclasses can
	 * return other values.
	 */
	public MultiFetchUtil.MultiFetchSettings.CONSTRAINT_CONDITIONS getOptimizedQueryConstraintForFolders() {
		// Default 
		return MultiFetchUtil.MultiFetchSettings.CONSTRAINT_CONDITIONS.MAY;
	}

	public MultiFetchUtil.MultiFetchSettings.CONSTRAINT_CONDITIONS getOptimizedQueryConstraintForWrapperResources() {
		//Default
		return MultiFetchUtil.MultiFetchSettings.CONSTRAINT_CONDITIONS.MAY;
	}

	public MultiFetchUtil.MultiFetchSettings.MODE getOptimizedQueryMode() {
		// Default
		return MultiFetchUtil.MultiFetchSettings.MODE.BASIC;
	}

	/*
	 * Returns the part of the resource URL after the last "/rrc", without any
	 * query string.
	 */
	public String getArtifactId() {
		String url = getResourceUrl();
		if (url != null) {
			int indexOf = url.lastIndexOf("/rrc"); //$NON-NLS-1$
			if (indexOf != -1) {
				url = url.substring(indexOf
						+ "/rrc".length(), url.length()); //$NON-NLS-1$
				indexOf = url.indexOf('?');
				url = (indexOf == -1 ? url : url.substring(0, indexOf));
				return url;
			}
		}

		return null;
	}

	@SuppressWarnings("unchecked")
	public Object getAdapter(Class adapter) {

		// Adapter types are matched by class identity; the project check is delegated to the
		// facade singleton, and any other type yields null.
		if (IMimeTypeProvider.class == adapter
				|| INameProvider.class == adapter) {
			return this;
		} else if (RepositoryClientFacade.getInstance().isClientApiProject(
				adapter)) {
			return getProject();
		}

		return null;
	}

	/**
	 * Satisfies INameProvider by returning the short name, so it can be null.
	 */
	public String getName() {
		return getShortName();
	}
}
