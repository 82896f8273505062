package com.ibm.rdm.ui.utils;

import com.ibm.rdm.client.api.RestResponse;
import com.ibm.rdm.client.api.Token;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.RepositoryClient;
import com.ibm.rdm.repository.client.cache.CachingRRCRestClient;
import com.ibm.rdm.repository.client.query.Entry;
import com.ibm.rdm.repository.client.query.NavigationProperties;
import com.ibm.rdm.repository.client.query.model.FetchProperties;
import com.ibm.rdm.repository.client.query.model.properties.ResourceProperties;
import com.ibm.rdm.repository.client.utils.ProjectUtil;
import com.ibm.rdm.repository.client.utils.RepositoryList;
import com.ibm.rdm.tag.Tag;
import com.ibm.rdm.ui.Icons;
import com.ibm.rdm.ui.RDMUIMessages;
import com.ibm.rdm.ui.SearchView;
import com.ibm.rdm.ui.gef.editor.input.EditorInputHelper;
import com.ibm.rdm.ui.gef.utils.RepositoryConnectionRunner;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Comparator;
import java.util.Iterator;

import org.eclipse.emf.common.util.URI;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

/**
 * Static helpers for the workbench search: icon lookup, resource and project tests, direct opening
 * of a resource by id, and showing the search view.
 */
public class SearchUtil {

	public static String atomEntryMimeType = "application/atom+xml";

	public static String atomEntryContentType = "application/atom+xml;type=entry";

	/**
	 * Atom entries whose term marks a folder or tag get that icon; anything else, or a term with
	 * no match, falls back to the mime type and file name lookup.
	 */
	public static ImageDescriptor lookupImageDescriptor(Entry searchEntry) {

		ImageDescriptor result = null;

		String fileName = searchEntry.getShortName();
		String mimeType = searchEntry.getMimeType();

		if (atomEntryContentType.equals(mimeType)) {

			String summary = searchEntry.getProperty(NavigationProperties.TERM);
			if (summary != null) {
				if (Tag.Term.FOLDER.getValue().equals(summary)) {
					result = Icons.FOLDER_ICON;
				} else if (Tag.Term.TAG.getValue().equals(summary)) {
					result = com.ibm.rdm.ui.tag.Icons.TAG_ICON;
				}
			}
		}

		if (null == result) {
			result = DocumentUtil.lookupImageDescriptor(mimeType, fileName);
		}

		return result;
	}

	public static boolean isResource(URL url) {
		try {
			// A HEAD request decides the answer; an atom feed type means a collection rather than
			// a single resource.
			Token token = RepositoryClient.INSTANCE.head(url);

			// if there is a token with a contentType that is a non-atom+xml resource and is not a project return that this is a resource
			if ((null != token && !atomEntryMimeType.equals(token.getMimeType()) && !isProject(url))) {
				return true;
			}
			
			// if not explicitly this is a resource return that it is not
			return false;
		} catch (IOException e1) {
			// if the head fails but it is not a project it is probably a resource 
			return (!isProject(url));
		} 
	}

	public static boolean isResource(URI uri) {
		try {
			// A URI that does not form a valid URL is never a resource.
			return isResource(new URL(uri.toString()));
		} catch (MalformedURLException e) {
			return false;
		}
	}

	public static boolean isProject(URI uri) {
		try {
			return isProject(new URL(uri.toString()));
		} catch(MalformedURLException e) {
			return false;
		}
	}
	
	public static boolean isProject(URL url) {
		try {
			// A URL counts as a project only when it starts with its repository's teams URL,
			// compared case-insensitively; any failure along the way reads as not a project.
			Repository repo = RepositoryList.getInstance().findRepositoryForResource(url);
			// Cases:
			// a. No repo, URL can't be a project
			// b. Has repo but is not an entry that looks like a project URL
			if (repo == null || !(url.toString().toLowerCase().startsWith(repo.getTeamsUrl().toString().toLowerCase())))
				return false;
			return true;
		}
		catch(Exception e) {
			// Not a project.
			return false;
		}
	}
	/**
	 * Perform search from the workbench. An attempt is made to open a repository resource by id
	 * 
	 * @param repository
	 *            - repository to search, if null, then default repository is used
	 * @param searchString
	 *            - user request is the search term
	 */
	public static void performSearchFromWorkbench(Repository repository, String searchString) {
		
		// Blank or null input does nothing; the search view is not even opened.
		if (null == searchString || searchString.trim().length() == 0) {
			return;
		}
		searchString = searchString.trim();
		if (null == repository) {
			repository = RepositoryList.getInstance().getDefaultRepository();
		}
		
		// match numeric rrcs or full url with an rrc
		String resourceId = getResourceId(searchString);
		if (null != resourceId) {
			
			// A repository named inside a URL wins over the caller's repository, which in turn is
			// the default one when null.
			Repository matchingRepo = getMatchingRepository(searchString);
			if (null == matchingRepo) {
				matchingRepo = repository;
			}
			if (null != matchingRepo) {
				final Repository repo = matchingRepo;
				// For example resources URL ".../resources" and id "rrc42" give
				// ".../resources/rrc42".
				final String urlString = repo.getJFSRepository().getResourcesUrl().toString() + "/" + resourceId;
				
				try {
					com.ibm.rdm.repository.client.query.model.Entry matchById =
						RepositoryConnectionRunner.execute(RDMUIMessages.Loading, new RepositoryConnectionRunner.RepositoryRunnable.Stub<com.ibm.rdm.repository.client.query.model.Entry>() {
							protected Repository doGetRepository() {
								return repo;
							}
	
							// The entry is only returned when HEAD answers 200, the properties
							// fetch succeeds and its context id maps to a known project; otherwise
							// the search falls through to the text search.
							public com.ibm.rdm.repository.client.query.model.Entry run() throws Exception {
								RestResponse response = CachingRRCRestClient.INSTANCE.performHead(repo.getJFSRepository(), urlString);
								if (200 == response.getResponseCode()) {
									com.ibm.rdm.repository.client.query.model.Entry e = FetchProperties.fetch(repo.getJFSRepository(),
											urlString);
									if (e != null) {
										// it's an entry
										if (ProjectUtil.getInstance().getProjectByResourceContextId(
													repo.getJFSRepository(),
													e.getProperty(ResourceProperties.RESOURCE_CONTEXT_ID)) != null) {
											// it's an entry that belongs to a known project
											return e;
										}
									}
								}
								return null;
							}
						});
					if (null != matchById) {
						EditorInputHelper.openEditor(URI.createURI(urlString), matchById);
						return;
					}
				} catch (Exception e) {
				}
			}
		}

		// searching via the UI requires the search view to be open, so open it to get a handle to it
		SearchView searchView = showSearchView();
		if (null != searchView) {

			searchView.performSearch(repository, searchString);
		}
	}
	
	
	/**
	 * Returns null when the string has no "/rdm/resources/" part or no listed repository URL
	 * matches it.
	 */
	private static Repository getMatchingRepository(String searchString) {
		Repository matchingRepo = null;
		
		// get repository url from the string if it is a URL
		int jazzIndex = searchString.indexOf("/rdm/resources/");
		if (!(-1 == jazzIndex)) {
			String repoURLString = searchString.substring(0, jazzIndex + "/rdm/".length());
			// try to match the repository URL with that of the repositories in the repository list
			Iterator<Repository> iter = RepositoryList.getInstance().getRepositories().iterator();
			while (iter.hasNext() && null == matchingRepo) {
				Repository next = iter.next();
				String matchingRepoURLString = next.getUrl().toString();
				if (matchingRepoURLString.equals(repoURLString)) {
					matchingRepo = next;
				} else if (repoURLString.startsWith("rpc:")) {
					if (matchingRepoURLString.equals(repoURLString.replaceFirst("rpc", "http"))) {
						matchingRepo = next;
					} else if (matchingRepoURLString.equals(repoURLString.replaceFirst("rpc", "https"))) {
						matchingRepo = next;
					}
				}
			}
		}
		return matchingRepo;
	}

	/**
	 * Returns the rrc[0-9]+ resource id if the search string appears to be a direct resource identifier (i.e a url/numeric resource id)
	 * 
	 * @param searchString
	 *            - search term
	 * @return rrc id of the searchString represents one
	 */
	public static String getResourceId(String searchString) {

		// Any number of enclosing parenthesis pairs are stripped, so "((12))" gives "rrc12".
		searchString = searchString.trim();
		while (searchString.startsWith("(") && searchString.endsWith(")")) {
			searchString = searchString.substring(1, searchString.length() - 1);
		}
		if (searchString.matches(".*rrc[0-9]+$")) {
			// take off everything before the last / ending with rrc plus some ints
			return searchString.replaceAll(".*\\/", "");
		} else if (searchString.matches("[0-9]+")) {
			// looked like a number, add rrc to it
			return new StringBuilder("rrc").append(searchString).toString();
		}
		return null;
	}

	/**
	 * This method shows the search view.
	 * 
	 * @return a SearchView is available else <code>null</code>
	 */
	public static SearchView showSearchView() {
		// Returns null if the view cannot be created; the failure is logged.
		IViewPart searchViewPart = null;
		try {
			IViewReference searchViewRef = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
					.findViewReference("com.ibm.rdm.ui.search.views.SearchBrowserView");
			if (null == searchViewRef) {
				searchViewPart = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().showView("com.ibm.rdm.ui.search.views.SearchBrowserView");
			} else {
				// A minimized (fast) view is first restored so that showView opens it as a normal
				// view.
				if (searchViewRef.isFastView()) {
					PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().setPartState(searchViewRef, IWorkbenchPage.STATE_RESTORED);
				}
				searchViewPart = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().showView(searchViewRef.getId());
			}
		} catch (PartInitException e) {
			RDMPlatform.log("com.ibm.rdm.ui", e);
		}
		return (SearchView) searchViewPart;
	}

	/**
	 * Case-insensitive ordering through lower-casing; null strings are not accepted.
	 */
	public static Comparator<String> CASE_INSENSTIVE_COMPARATOR = new Comparator<String>() {
		public int compare(String o1, String o2) {
			return o1.toLowerCase().compareTo(o2.toLowerCase());
		}
	};
	
	public SearchUtil() {
	}
}
