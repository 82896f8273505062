package com.ibm.rdm.repository.client.utils;

import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.repository.client.Repository;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.ListenerList;

/**
 * This class represents a list of repositories.  A Singleton instance
 * can be obtained here, or one instance per thread when multi-threaded
 * mode is enabled.
 * 
 */
public class RepositoryList {
	public static RepositoryList instance;
	private Repository defaultRepo;
	private List<Repository> newRepositories = new ArrayList<Repository>();
	private static ThreadLocal<RepositoryList> threadLocal=new ThreadLocal<RepositoryList>();
	private static boolean multiThreadedMode=false;

	private ListenerList listeners;

	private boolean notifyEnabled=true;

	/**
	 * private constructor
	 */
	private RepositoryList() {
		listeners = new ListenerList();
	}

	public static RepositoryList getInstance()
	{
		if (multiThreadedMode)
		{
			// Each thread lazily gets its own list, so repositories added on one thread are
			// invisible to others while this mode is on.
			if (threadLocal.get() == null)
			{
				threadLocal.set(new RepositoryList());
			}

			return threadLocal.get();
		}

		// The shared instance is created without locking, so two threads arriving together in
		// single-threaded mode can each build their own instance.
		if (instance == null)
		{
			instance = new RepositoryList();
		}
		return instance;
	}

	public static void enableMultiThreadedMode()
	{
		// Switching modes does not migrate contents: the shared instance and per-thread lists stay
		// separate, and getInstance returns whichever the current flag selects.
		multiThreadedMode=true;
	}

	public static void disableMultiThreadedMode()
	{
		multiThreadedMode=false;
	}
	
	
	/*
	 * Returns true if a repository with this name already exists in the list
	 */
	public boolean respositoryNameExists(String name){
		if (getRepository(name) != null){
			return true;
		}
		return false;
	}
	
	/*
	 * Returns true if a repositoy with this URL already exists in the list
	 */
	public boolean repositoryURLExists(URL url){
		synchronized (newRepositories) {
			String urlString = url.toString();
			for (Repository repo : newRepositories){
				if (repo.getUrl().toString().equals(urlString)){
					return true;
				}
			}
			return false;
		}
	}
	
	/**
	 * Add a repository to the list. If a repository exists with the same name
	 * or URL then this method does nothing and returns false otherwise it will
	 * return true. The default repository will be the first repository added to
	 * the list.
	 * 
	 * @param rep
	 */
	public boolean addRepository(Repository rep){
		return addRepository(rep, true);
	}
	
	public boolean addRepository(Repository rep, boolean notify) {
		// Duplicate checks run before the lock is taken, so two concurrent adds of the same name
		// or URL can both pass and both be inserted.
		if (respositoryNameExists(rep.getName()) || repositoryURLExists(rep.getUrl())) {
			return false;
		}
		synchronized (newRepositories) {
			newRepositories.add(rep);
			// Only the very first entry becomes default; later adds never change it, even after
			// the default was set to null explicitly while others remain.
			if (newRepositories.size() == 1) {
				this.defaultRepo = rep;
			}
		}
		
		if (notify)
		{
			notifyListeners(RepositoryListEvent.newRepositoryAddedEvent(rep));
		}
		return true;
	}

	/**
	 * Returns this default repository. If no repository is set as the default
	 * then this method will return null otherwise it will return the Repository
	 * object.
	 * 
	 * @return
	 */
	public Repository getDefaultRepository() {
		return this.defaultRepo;
	}
	
	/**
	 * Updates the name of the repository with the old name back to the new name.
	 * @param oldName
	 * @param newName
	 * @return true of update succeed or false if not.
	 */
	public boolean updateName(String oldName, String newName){
		return updateName(oldName, newName, getRepository(oldName));
	}
	
	/**
	 * Updates the name of the repository with the old name back to the new name.
	 * @param oldName
	 * @param newName
	 */
	public boolean updateName(String oldName, String newName, Repository repo){
		// Checked before the null repository test; renaming to the current name also fails because
		// that name already exists.
		if (respositoryNameExists(newName)){
			return false;   
		}
		if (repo == null){
			return false;
		}
		repo.setName(newName);
		repositoryUpdated(repo);
		return true;
	}

	public void repositoryUpdated(Repository repo) {
		notifyListeners(RepositoryListEvent.newRepositoryChangedEvent(repo));
	}

	/**
	 * Returns the name of the default repository.
	 * 
	 * @return
	 */
	public String getDefaultRepositoryName() {
		// Returns null when no default is set, for example on an empty list.
		Repository repo = this.defaultRepo;
		return repo == null ? null : repo.getName();
	}

	/**
	 * Returns a repository based on the given name.
	 * 
	 * @param repository
	 * @return
	 */
	public Repository getRepository(String repository) {
		synchronized (newRepositories) {
			for (Repository repo : newRepositories) {
				if (repo.getName().equals(repository)) {
					return repo;
				}
			}
			return null;
		}
	}

	public Repository getRepository(URL url) {
		synchronized (newRepositories) {
			for (Repository repo : newRepositories) {
				if (repo.getUrl().toString().equals(url.toString())) {
					return repo;
				}
			}
			return null;
		}
	}

	/**
	 * Returns an arrays of repository names.
	 * 
	 * @return
	 */
	public String[] getRepositoryNames() {
		List<String> repositoryNames = new ArrayList<String>();
		// Iterates without holding the list lock, unlike the other readers, so a concurrent add or
		// remove can fail this loop.
		for (Repository repo : newRepositories){
			repositoryNames.add(repo.getName());
		}
		return repositoryNames.toArray(new String[repositoryNames.size()]);
	}
	
	/**
	 * Searches for a repository with the same repositoryUri. If one exists in this 
	 * repository list then it is returned, otherwise null is returned.
	 * 
	 * @param repositoryUri
	 * @return
	 */
	public Repository findRepository(String repositoryUri) {
	    // check whether the input is a within the URI rules.
	    try {
            // Input that is not a valid URI returns null without searching; a valid one must equal
            // a repository URL's string exactly, case included.
            new URI(repositoryUri);
        } catch (URISyntaxException e) {
            return null;
        }
		synchronized (newRepositories) {
			for (Repository repo : newRepositories) {
				if (repositoryUri.equals(repo.getUrl().toString())){
					return repo;
				}
			}
			return null;
		}
	}

	public Repository findRepositoryForResource(URL resourceURL) {
		
		if (resourceURL == null) {
			return null;
		}
		
		String resourceString = resourceURL.toString();
		return findRepositoryForResource(resourceString);
		
	}
	
	/**
	 * Returns the repository that the resourceURL belongs to or null if no repository
	 * was found in the list.
	 * @param resourceURL
	 * @return
	 */
	public Repository findRepositoryForResource(String resourceURL) {
		
		if (resourceURL == null) {
			return null;
		}
		
		//Make sure all URLs end in "/" otherwise things like 
		//https://foo.example/changemanagement/resources/abc.com.123V2
		//http://bar.example/changemanagement/resources/abc.com.456
		//will be seen as the same since the first string is a sub-string of the second string.
		//This can lead to really strange errors that are very hard to debug so make
		//sure the URL ends in "/"
		if (!resourceURL.endsWith("/")) {
			resourceURL = resourceURL + "/";
		}
		// The input is lowercased in full, path included, so the prefix test below is
		// case-insensitive across the whole string, not only the scheme and host.
		resourceURL = resourceURL.toLowerCase();
		//end of double-slash logic
		
		synchronized (newRepositories) {
			for (Repository repo : newRepositories) {
				// Only protocol and host are compared, so every resource on a repository's host
				// matches that repository, whatever its path or port, and the first such
				// repository in insertion order wins.
				String url = repo.getUrl().getProtocol() + "://" + repo.getUrl().getHost();
				//Make sure everything is lowercase.  URL's, particular the http://
				//protion is not case sensitive.  The http:// conforms to RFC 2396
				//and RFC 2396 says "the scheme component is not case sensitive (although
				// schemes are normally expressed in lower case)" 
				url = url.toLowerCase();
				if (resourceURL.startsWith(url)){
					return repo;
				}
			}
		}
		
		// Falls back to matching by JFS repository host only after no repository's own host
		// matched; the input passed on is already slash-terminated and lowercased.
		return findRepositoryForJFSResourceUrl(resourceURL);
	}

	/**
	 * Returns the repository that the projectAreaURL belongs to or null if no repository
	 * was found in the list. The match is made against the host of each repository's
	 * JFS repository URL.
	 * @param projectAreaURL
	 * @return
	 */
	public Repository findRepositoryForJFSResourceUrl(String projectAreaURL) {
		if (projectAreaURL == null) {
			return null;
		}
		
		//Make sure all URLs end in "/" otherwise things like 
		//https://foo.example/changemanagement/resources/abc.com.123V2
		//http://bar.example/changemanagement/resources/abc.com.456
		//will be seen as the same since the first string is a sub-string of the second string.
		//This can lead to really strange errors that are very hard to debug so make
		//sure the URL ends in "/"
		if (!projectAreaURL.endsWith("/")) {
			projectAreaURL = projectAreaURL + "/";
		}
		projectAreaURL = projectAreaURL.toLowerCase();
		//end of double-slash logic
		
		synchronized (newRepositories) {
			for (Repository repo : newRepositories) {
				String url = null;
				try {
					// A malformed JFS URL on any repository ends the whole search with null, so
					// repositories later in the list are never tried.
					url = repo.getUrl().getProtocol() + "://" + new URL(repo.getJFSRepository().getJfsRepository().getUrlString()).getHost();
				} catch (MalformedURLException e1) {
					RDMPlatform.log("com.ibm.rdm.repository.client", e1);
					return null;
				}
				//Make sure everything is lowercase.  URL's, particular the http://
				//protion is not case sensitive.  The http:// conforms to RFC 2396
				//and RFC 2396 says "the scheme component is not case sensitive (although
				// schemes are normally expressed in lower case)" 
				url = url.toLowerCase();
				if (projectAreaURL.startsWith(url)){
					return repo;
				}
			}
		}

		return null;
	}

	/**
	 * Removes a repository, notifies listeners
	 * @param repository
	 */
	public void removeRepository(String repository){
		removeRepository(repository, true);
	}

	/**
	 * Removes a repository.  Optionally notifies listeners
	 * @param repository
	 */
	public void removeRepository(String repository, boolean notify) {
		Repository repo = getRepository(repository);
		if (repo != null){
			synchronized (newRepositories) {
				newRepositories.remove(repo);
				
				if (this.defaultRepo == repo){
					// When the default is removed, the earliest remaining entry in insertion order
					// becomes the new default.
					if ( newRepositories.size() > 0 ){
						setDefaultRepository(newRepositories.get(0));
					} else {
						setDefaultRepository(null);
					}
				}
			}
			if (notify)
			{
				notifyListeners(RepositoryListEvent.newRepositoryRemovedEvent(repo));
			}
		}
	}
	
	public void setDefaultRepository(Repository repo){
		this.defaultRepo = repo;
	}
	
	/**
	 * Gets all repositories as a list of Repository objects.  The list is sorted in 
	 * alphabetical order by repository name.  Any changes to the returned list will 
	 * not affect the underlying repositories in this list.
	 * 
	 * NOTE: changing a specific repository is allowed and will change the underlying
	 * repository in this list!
	 * 
	 * @return
	 */
	public List<Repository> getRepositories() {
		String[] repoNames = getRepositoryNames();
		repoNames = sort(repoNames);
		List<Repository> repositories = new ArrayList<Repository>(repoNames.length);
		for (int i = 0 ; i < repoNames.length ; i++) {
			// Lookup by name returns the first match, so if two repositories share a name after a
			// rename race, one appears twice and the other not at all.
			repositories.add(getRepository(repoNames[i]));
		}
		return repositories;
	}

	private String[] sort(String[] list) {
		Arrays.sort(list, new Comparator<String>(){
			public int compare(String o1, String o2) {
				// Case-insensitive ordering: "alpha", "Beta", "gamma" sort in that order rather
				// than with "Beta" first.
				return o1.toLowerCase().compareTo(o2.toLowerCase());
			}});
		return list;
	}
	
	/**
	 * Enable or disable notification of listeners of RepositoryList changes
	 * @param enable
	 */
	public void enableNotification(boolean enable){
		this.notifyEnabled = enable;
	}

	/**
	 * Returns true if notification is enabled or 
	 * false if notification is disabled
	 * @return
	 */
	public boolean isNotificationEnabled(){
		return this.notifyEnabled;
	}
	/*
	 * Notify listeners of repository list changes
	 */
	private void notifyListeners(RepositoryListEvent event) {
		// When disabled, events are dropped, not queued; re-enabling does not replay them.
		if (notifyEnabled)
		{
			// Listeners are called on a snapshot, so a listener may add or remove listeners during
			// notification without affecting this round.
			Object[] listenerArray = listeners.getListeners();
			for (int i = 0; i < listenerArray.length; i++) {
				((RepositoryListListener)listenerArray[i]).repositoryListChanged(event);
			}
		}
	}

	/**
	 * Remove a RepositoryList listener
	 * @param listener
	 */
	public void removeListener(RepositoryListListener listener)
	{
		listeners.remove(listener);
	}

	/**
	 * Add RepositoryList listener
	 * @param listener
	 */
	public void addListener(RepositoryListListener listener)
	{
		listeners.add(listener);
	}

	public void clear() {
		synchronized (newRepositories) {
			// The default repository and listeners are kept, and no removal events are sent.
			newRepositories.clear();
		}
	}

}
