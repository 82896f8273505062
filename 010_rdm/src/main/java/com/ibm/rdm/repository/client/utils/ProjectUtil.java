/*
 * Works out which project a resource URL belongs to and what content type it has, and also gathers
 * helpers for project service URLs, team paths, resource context ids and users. Project and
 * content-type answers come from a per-URL cache: getProjectName and getContentType call
 * getCacheEntry, which on a miss or a missing project name asks createCacheEntry to match a
 * project-area URL or fetch the resource's properties. primeCache fills the cache ahead of time
 * and updateCacheEntries renames projects inside it, all under the cache's own lock. Callers reach
 * the class through the instance from getInstance.
 */
package com.ibm.rdm.repository.client.utils;

import com.ibm.rdm.client.api.Project;
import com.ibm.rdm.client.api.ProjectServiceDocument;
import com.ibm.rdm.client.api.User;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.repository.client.RDMRepositoryClientPlugin;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.cache.DefaultCache;
import com.ibm.rdm.repository.client.impl.Factory;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.query.model.FetchProperties;
import com.ibm.rdm.repository.client.query.model.properties.ResourceProperties;

import java.net.URISyntaxException;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

import org.eclipse.emf.common.util.URI;

public class ProjectUtil {

	public static final String APPLICATION_ATOM_XML_TYPE_ENTRY = "application/atom+xml;type=entry";

	private DefaultCache<String, ImmutablePropertyCacheEntry> resourceURLToImmutablePropertyCache;

	private static ProjectUtil instance;

	/**
	 * Service IDs looked up in a project's service document through getProjectServiceURL; only the
	 * tag list and tag tree IDs are used in this class.
	 */
	public static final String RECENT_COMMENTS = "Recent Comments";
	public static final String RECENT_RESOURCES = "Recent Resources";
	public static final String REQ_PRO_CONNECTION = "RequisitePro Connection";
	public static final String PUBLIC_TAGLIST = "Public Tag List";
	public static final String PUBLIC_TAGTREE = "Public Tag Tree";
	public static final String PUBLIC_BOOKMARKS = "Public Bookmark List";
	public static final String TEMPLATES = "Templates";
	public static final String ATTRIBUTE_GROUPS = "Attribute Groups";
	public static final String DOORS_CONNECTION = "DOORS Connection";

	private ProjectUtil() {
		super();
		resourceURLToImmutablePropertyCache = new DefaultCache<String, ImmutablePropertyCacheEntry>(1000);
	}

	public static ProjectUtil getInstance() {
		if (instance == null) {
			instance = new ProjectUtil();
		}
		return instance;
	}

	/**
	 * Prefers the project named on the entry; when the entry has no name or the repository has no
	 * project of that name, it falls back to resolving the entry's URL.
	 */
	public com.ibm.rdm.repository.client.Project getProject(Entry entry) {
		com.ibm.rdm.repository.client.Project project = null;
		Repository repository = RepositoryList.getInstance().findRepositoryForResource(entry.getUrl());
		if (entry.getProjectName() != null) {
			project = repository.getProject(entry.getProjectName());
		}
		if (project == null) {
			project = getProject(entry.getUrl());
		}
		return project;
	}

	/**
	 * Resolves only by name: a null name gives null without looking at the URL.
	 */
	public com.ibm.rdm.repository.client.Project getProject(URL url, String projectName) {
		Repository repository = RepositoryList.getInstance().findRepositoryForResource(url);
		if (projectName != null) {
			return repository.getProject(projectName);
		}
		return null;
	}
	
	public com.ibm.rdm.repository.client.Project getProject(URL resourceURL) {
		return getProject(resourceURL.toString());
	}	

	/**
	 * Tries three ways in order: an exact match against a project area's URL, then the project
	 * name cached or fetched for the resource, and finally, when no name is known, a URL starting
	 * case-insensitively with the repository's teams URL, which is handed to the repository as a
	 * team. Any other case, including a null URL, returns null.
	 */
	public com.ibm.rdm.repository.client.Project getProject(String resourceURL) {
		if (resourceURL != null) {
			Repository repository = RepositoryList.getInstance().findRepositoryForResource(resourceURL);
			// a project area's own URL names that project
			com.ibm.rdm.client.api.Project projectArea = getProject(repository.getJFSRepository(), resourceURL);
			if (projectArea != null) {
				return repository.getProject(projectArea.getName());
			}
			String projectName = getProjectName(resourceURL);				
			if (projectName == null) {
				// a resource under the repository's teams URL is a team
				if (resourceURL.toString().toLowerCase().startsWith(repository.getTeamsUrl().toString().toLowerCase())) {
					return repository.getProject(resourceURL);
				}
			}
			else {
				return Factory.createProject(repository, projectName);
			}
		}
		return null;
	}
	
	public com.ibm.rdm.client.api.Project getProject(com.ibm.rdm.client.api.Repository repository, URL projectURL) {
		return getProject(repository, projectURL.toString());
	}

	/**
	 * Linear scan with exact string equality, so a URL differing only in case or by a trailing
	 * slash finds nothing.
	 */
	public com.ibm.rdm.client.api.Project getProject(com.ibm.rdm.client.api.Repository repository, String projectURL) {
		for (com.ibm.rdm.client.api.Project project : repository.getProjects()) {
			if (project.getUrl().equals(projectURL)) {
				return project;
			}
		}
		return null;
	}

	public String getProjectName(URL resourceUrl) {
		return getProjectName(resourceUrl.toString());
	}

	/**
	 * Goes through the property cache, so the first call for a URL may fetch from the server; null
	 * when no repository or entry is found.
	 */
	public String getProjectName(String resourceUrl) {
		ImmutablePropertyCacheEntry entry = getCacheEntry(resourceUrl);
		if (entry != null) {
			return entry.getProjectName();
		}

		return null;
	}

	@SuppressWarnings("deprecation")
	public List<String> getProjects(Repository repository){
		return Arrays.asList(repository.getAllProjectsNames());
	}


	public static String getEncodedProjectName(String name) {
		return RepositoryUtil.encodePathUTF8(name);
	}

	public static String getTeamPath(Repository repo, String projectName) {
		URI teamsURI = URI.createURI(repo.getTeamsUrl().toExternalForm()).trimSegments(1);
		return teamsURI.appendSegment(ProjectUtil.getEncodedProjectName(projectName)).path();
	}

	public static java.net.URI getTeamPathRelativeURI(Repository repository, String projectName) {
		String teamPath = ProjectUtil.getTeamPath(repository, projectName);
		java.net.URI teamURI = null;
		// A team path that is not valid URI syntax is logged and null is returned.
		try {
			teamURI = new java.net.URI(teamPath);
		} catch (URISyntaxException e) {
			RDMPlatform.log(RDMRepositoryClientPlugin.getPluginId(), e);
		}
		return teamURI;
	}

	/**
	 * A raw method that returns null instead of attempting to compute a default value.
	 * @param resourceUrl	
	 * @return the content type according to the content-type or mime-type property of the resource, or null if no such property is set
	 */
	public String getContentType(URL resourceUrl) {
		// Unlike a plain cache read, this still triggers a lookup on a miss; the content type may
		// be null even when the entry exists.
		ImmutablePropertyCacheEntry entry = getCacheEntry(resourceUrl);
		return entry != null ? entry.getContentType() : null;
	}

	private ImmutablePropertyCacheEntry getCacheEntry(URL resourceUrl) {
		return getCacheEntry(resourceUrl.toString());
	}

	private ImmutablePropertyCacheEntry getCacheEntry(String resourceUrl) {

		// The revision part is stripped before the lookup, so revisions of one resource share a
		// single cache key.
		resourceUrl = ResourceUtil.getUriWithoutRevision(resourceUrl);
		ImmutablePropertyCacheEntry entry;
		synchronized (resourceURLToImmutablePropertyCache) {
			 entry = resourceURLToImmutablePropertyCache.get(resourceUrl.toString());
			// An entry without a project name, or a null stored for an unresolved URL, counts as a
			// miss and is rebuilt on every call. The rebuild, which may contact the server, runs
			// inside the lock, so other lookups and primeCache calls wait for it.
			if (entry == null || entry.getProjectName() == null) {
				entry = createCacheEntry(resourceUrl);
				resourceURLToImmutablePropertyCache.put(resourceUrl.toString(), entry);
			}
		}
		return entry;
	}

	private ImmutablePropertyCacheEntry createCacheEntry(String resourceUrl) {
		Repository repository = RepositoryList.getInstance().findRepositoryForResource(resourceUrl);
		if (repository == null) {
			return null;
		}
		// A URL under the project-areas URL (compared case-insensitively) that exactly matches a
		// project area is answered without a fetch; its entry carries the name and a null content
		// type.
		if (resourceUrl.toString().toLowerCase().startsWith(repository.getJFSRepository().getProjectAreasUrl().toLowerCase())) {
			Project project = getProject(repository.getJFSRepository(), resourceUrl);
			if (project != null) {
				return new ImmutablePropertyCacheEntry(project.getName(), null);
			}
		}
		// Otherwise the resource's properties are fetched, accepting stale cached data; a null
		// result makes the cache entry null.
		Entry entry = FetchProperties.fetch(repository.getJFSRepository(), resourceUrl.toString(), FetchProperties.CachingPolicy.TOLERATE_STALENESS);
		return createCacheEntry(entry);
	}

	private ImmutablePropertyCacheEntry createCacheEntry(Entry entry) {
		if (entry == null) {
			return null;
		}
		String projectName = entry.getProjectName();
		String contentType = entry.getProperty(ResourceProperties.CONTENT_TYPE);
		// Content-type wins; mime-type is read only when content-type is absent.
		if (contentType == null) {
			contentType = entry.getProperty(ResourceProperties.MIME_TYPE);
		}
		ImmutablePropertyCacheEntry cacheEntry = new ImmutablePropertyCacheEntry(
			projectName, 
			contentType
		);
		return cacheEntry;
	}
	
	/**
	 * Primes the cache with the provided entry. 
	 * Requesting a cache entry for a resource which does not exist will result in the default behavior of going 
	 * back to the server to find its content type and project.
	 * @param entry
	 */
	public void primeCache(Entry entry) {
		// Keyed by the entry's URL exactly as given, while lookups strip revisions first, so a
		// primed entry is found only when its URL already has the form getUriWithoutRevision
		// produces. A primed entry with a null project name is still replaced on its first lookup.
		synchronized(resourceURLToImmutablePropertyCache) {
			final ImmutablePropertyCacheEntry cacheEntry = createCacheEntry(entry);
			resourceURLToImmutablePropertyCache.put(entry.getUrl().toString(), cacheEntry);
		}
	}
	/**
	 * Primes the cache with the provided data. 
	 * Requesting a cache entry for a resource which does not exist will result in the default behavior of going 
	 * back to the server to find its content type and project.
	 * @param url
	 * @param projectName
	 * @param contentType
	 */
	public void primeCache(String url, String projectName, String contentType) {
		synchronized(resourceURLToImmutablePropertyCache) {
			final ImmutablePropertyCacheEntry cacheEntry = new ImmutablePropertyCacheEntry(projectName, contentType);
			resourceURLToImmutablePropertyCache.put(url, cacheEntry);
		}	
	}

	public static URL getProjectServiceURL(final com.ibm.rdm.repository.client.Project project, final String serviceID) {
		return getProjectServiceURL(project.getJFSProject(), serviceID);
	}

	/**
	 * Retrieves a service end-point from a service document.
	 */
	public static URL getProjectServiceURL(final Project project, final String serviceID) {
		final ProjectServiceDocument serviceDocument = project.getServiceDocument();
		return serviceDocument.getServiceURLFor(serviceID);
	}
	
	/**
	 * See {@link #PUBLIC_TAGLIST}
	 * @param project
	 * @return
	 */
	public URL getPublicTagListURL(com.ibm.rdm.repository.client.Project project) {
		return getProjectServiceURL(project, PUBLIC_TAGLIST);			
	}

	/**
	 * Duplicate of {@link #getPublicTagListURL}. See {@link #PUBLIC_TAGLIST}
	 * @param project
	 * @return
	 */
	public URL getTagListURL(com.ibm.rdm.repository.client.Project project) {
		return getProjectServiceURL(project, PUBLIC_TAGLIST);
	}
	
	public URL getFolderListURL(com.ibm.rdm.repository.client.Project project) {
		return getProjectServiceURL(project, "Folders");
	}	

	/**
	 * See {@link #PUBLIC_TAGTREE}
	 * @param project
	 * @return
	 */
	public URL getPublicTagTreeURL(com.ibm.rdm.repository.client.Project project) {
		return getProjectServiceURL(project, PUBLIC_TAGTREE);			
	}

	/**
	 * Holds the project name and content type cached for one resource URL; either may be null, and
	 * projectName is overwritten in place by updateCacheEntries.
	 */
	class ImmutablePropertyCacheEntry {

		String projectName;
		String contentType;

		ImmutablePropertyCacheEntry(String projectName, String contentType) {
			this.projectName = projectName;
			this.contentType = contentType;
		}

		public String getProjectName() {
			return projectName;
		}

		public String getContentType() {
			return contentType;
		}

	}
	
	// Map of Maps, where the keys to the outer map are Repository URLs and the keys to the inner map are resource context ids
	private DefaultCache<String, DefaultCache<String, com.ibm.rdm.client.api.Project>> repositoryUrlsToProjectCaches = 
		new DefaultCache<String, DefaultCache<String, Project>>(16);
	
	/**
	 * Caches projects per repository URL string, then per resource context id. On a miss every
	 * project in the repository is scanned, and each whose URL ends with the id is put in the
	 * cache.
	 */
	public com.ibm.rdm.client.api.Project getProjectByResourceContextId(com.ibm.rdm.client.api.Repository repository, String resourceContextId) {
		DefaultCache<String, com.ibm.rdm.client.api.Project> projectCache = repositoryUrlsToProjectCaches.get(repository.getUrlString());
		if (projectCache == null) {
			projectCache = repositoryUrlsToProjectCaches.put(repository.getUrlString(), new DefaultCache<String, com.ibm.rdm.client.api.Project>(16));
		}
		
		com.ibm.rdm.client.api.Project targetProject = projectCache.get(resourceContextId);
		if (targetProject == null) {
			for (com.ibm.rdm.client.api.Project project : repository.getProjects()) {
				if (project.getUrl().endsWith(resourceContextId)) {
					targetProject = projectCache.put(resourceContextId, project);
				}
			}
			return targetProject;
		} else {
			return targetProject;
		}
	}
	
	public String getResourceContextId(com.ibm.rdm.client.api.Project project) {
		return getResourceContextId(project.getUrl());
	}
	
	public String getResourceContextId(String projectUrl) {
		return projectUrl.substring(projectUrl.lastIndexOf('/') + 1);
	}

	
	/**
	 * Stands for a user id not listed among the project's users.
	 */
	private static class ArchivedUser extends User {
		public ArchivedUser(String userId) {
			super(userId);
		}
	}
	
	/**
	 * Linear scan over the project's users. The id must be non-null, and an unknown id yields a
	 * new ArchivedUser rather than null.
	 */
	public User getUser(com.ibm.rdm.client.api.Project project, String userId) {
		for (User user : project.getUsers()) {
			if (userId.equals(user.getUserId())) {
				return user;
			}
		}
		
		return new ArchivedUser(userId);
	}

	/** Whether the signed-in user may run the operation in the project. */
	public boolean hasPermission(String operationId, com.ibm.rdm.client.api.Project project) {
		return project.getPermission(operationId).getIsAllowed();
	}

	/**
	 * Maps an API-level project to the client-side Project by finding the repository by name and
	 * then the project by name; null when the project is null or no repository has that name.
	 */
	public com.ibm.rdm.repository.client.Project getProject(com.ibm.rdm.client.api.Project jfsProject) {
		if (jfsProject != null) {
			Repository repository = RepositoryList.getInstance().getRepository(jfsProject.getRepository().getName());
			if (repository != null) {
				return repository.getProject(jfsProject.getName());
			}
		}
		return null;
	}
	
	/**
	 * Rewrites the project name of each cached entry carrying origName, so cached lookups follow a
	 * project rename. Entries are matched by name only, across all repositories, and their URL
	 * keys stay unchanged.
	 */
	public void updateCacheEntries(String origName, String newName){
		synchronized (resourceURLToImmutablePropertyCache) {
			for (ImmutablePropertyCacheEntry p : resourceURLToImmutablePropertyCache.values()) {
				if (p != null && p.projectName != null && p.projectName.equals(origName)) {
					p.projectName = newName;
				}
			}
		}
	}
}
