/*
 * Defines a view over a query Entry that covers typed property access, identity and location,
 * project and repository context, timestamps and content sources. AbstractEntryFacade keeps the
 * wrapped Entry and a settable Repository, and sends the two-argument setProperty straight to the
 * Entry with force false. It gives most other members null or no-op defaults and leaves property
 * reads, URL, project and modification data abstract. DefaultEntryFacade implements each of those
 * abstract members by throwing, so on it only the inherited defaults, the two-argument setProperty
 * and the repository accessors work.
 */
package com.ibm.rdm.repository.client.base.facade;

import com.ibm.rdm.client.api.Project;
import com.ibm.rdm.client.api.Repository;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.query.model.properties.IQueryProperty;

import java.net.URL;
import java.util.Date;
import java.util.List;
import java.util.Set;

public interface EntryFacade {

	public abstract String getURI();

	public abstract String getTitle();

	public abstract void setTitle(String title);

	public abstract <T> T getProperty(IQueryProperty<T> key);

	public abstract <T> void setProperty(IQueryProperty<T> key, T value);

	public abstract <T> void setProperty(IQueryProperty<T> key, T value, boolean force);

	public abstract URL getUrl();

	public abstract String getProjectName();

	public abstract Project getProject();

	public abstract String getETag();

	public abstract String getLastModifiedBy();

	public abstract Date getLastModifiedDate();

	public abstract Date getCreatedDate();

	public abstract Date getModifiedDate();

	public abstract String getMimeType();

	public abstract String getAuthor();

	public abstract String getShortName();

	public abstract Set<IQueryProperty> getProperties();

	public abstract IQueryProperty[] getPropertiesForDescribe();

	public abstract List<String> getContentSrc();

	public abstract void addContentSrc(String textContent);

	public abstract void setRepository(Repository repository);

	public abstract Repository getRepository();

	public abstract String getResourceRevisionID();

	public abstract String getResourceUrl();

	public abstract void setFormatPredicate(Entry.FormatPredicate pred);

	public abstract Entry.FormatPredicate getFormatPredicate();

	public abstract void primCopy(Entry newFacade);

	/**
	 * Declared inside an interface, this class is implicitly public and static, so subclasses need
	 * no enclosing instance. It is abstract, so only subclasses such as DefaultEntryFacade can be
	 * created.
	 */
	public abstract class AbstractEntryFacade implements EntryFacade {

		/**
		 * The only state besides entry. It starts null and changes only through setRepository; it
		 * is never derived from the Entry.
		 */
		private Repository repository;
		/**
		 * The Entry given at construction, reachable directly by subclasses. A null entry is
		 * accepted and surfaces as a NullPointerException only when the two-argument setProperty
		 * runs.
		 */
		protected Entry entry;

		public AbstractEntryFacade(Entry entry){
			this.entry = entry;
		}

		/**
		 * Returns null by default. Callers of this and the other null-returning defaults must
		 * handle null unless a subclass overrides them.
		 */
		public String getURI() {
			return null;
		}

		public String getTitle() {
			return null;
		}

		/**
		 * No-op: the title is not stored, so getTitle still returns null afterwards unless both
		 * methods are overridden.
		 */
		public void setTitle(String title) {

		}

		public abstract <T> T getProperty(IQueryProperty<T> predicate);
		
		/**
		 * Writes to the Entry with force false and bypasses this facade's three-argument
		 * setProperty. A subclass that overrides only the three-argument form will not see these
		 * calls.
		 */
		public <T> void setProperty(IQueryProperty<T> predicate, T value) {
			entry.setProperty(predicate, value, false);
		}
		
		public abstract <T> void setProperty(IQueryProperty<T> predicate, T value, boolean force);

		public abstract URL getUrl();

		public abstract String getProjectName();

		public abstract Project getProject();

		public String getETag() {
			return null;
		}

		public abstract String getLastModifiedBy();

		public abstract Date getLastModifiedDate();

		public Date getCreatedDate() {
			return null;
		}

		public Date getModifiedDate() {
			return null;
		}

		

		public abstract String getMimeType();

		public String getAuthor() {
			return null;
		}

		public abstract String getShortName();

		public Set<IQueryProperty> getProperties() {
			return null;
		}

		public abstract IQueryProperty[] getPropertiesForDescribe();

		public List<String> getContentSrc() {
			return null;
		}

		/**
		 * No-op: added sources are dropped, and getContentSrc keeps returning null.
		 */
		public void addContentSrc(String textContent) {

		}

		public void setRepository(Repository repository) {
			this.repository = repository;

		}

		public Repository getRepository() {
			return this.repository;
		}

		public String getResourceRevisionID() {
			return null;
		}

		public String getResourceUrl() {
			return null;
		}

		/**
		 * Ignores the predicate, so getFormatPredicate returns null regardless of what was passed.
		 */
		public void setFormatPredicate(Entry.FormatPredicate pred) {

		}

		public Entry.FormatPredicate getFormatPredicate() {
			return null;
		}

		/**
		 * No-op default; nothing is copied into the given Entry.
		 */
		public void primCopy(Entry newFacade) {

		}

	}

	/**
	 * Concrete fallback returned by the base RepositoryClientFacade.createEntryFacade. Each member
	 * left abstract by AbstractEntryFacade throws a RuntimeException carrying ERROR.
	 */
	public class DefaultEntryFacade extends AbstractEntryFacade {

		protected static final String ERROR = "An subclass of com.ibm.rdm.repository.client.base.facade.EntryFacade.AbstractEntryFacade is required."; //$NON-NLS-1$

		public DefaultEntryFacade(Entry entry) {
			super(entry);
		}

		public String getLastModifiedBy() {
			throw new RuntimeException(ERROR);		
		}

		public Date getLastModifiedDate() {
			throw new RuntimeException(ERROR);		
		}
		
		public String getMimeType() {
			throw new RuntimeException(ERROR);		
		}
		
		public String getShortName() {
			throw new RuntimeException(ERROR);		
		}
		
		public IQueryProperty[] getPropertiesForDescribe() {
			throw new RuntimeException(ERROR);		
		}

		public <T> T getProperty(IQueryProperty<T> key) {
			throw new RuntimeException(ERROR);		
		}
		
		/**
		 * Throws, while the inherited two-argument setProperty still writes to the Entry, so the
		 * two overloads behave differently here.
		 */
		public <T> void setProperty(IQueryProperty<T> key, T value,
				boolean condition) {
			throw new RuntimeException(ERROR);		
		}

		public Project getProject() {
			throw new RuntimeException(ERROR);		
		}

		public String getProjectName() {
			throw new RuntimeException(ERROR);		
		}

		public URL getUrl() {
			throw new RuntimeException(ERROR);		
		}
		
	}

	

}
