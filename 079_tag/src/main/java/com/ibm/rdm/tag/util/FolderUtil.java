package com.ibm.rdm.tag.util;

import com.ibm.rdm.client.api.FolderServiceClient;
import com.ibm.rdm.client.api.IRequirementsRepository;
import com.ibm.rdm.client.api.Repository;
import com.ibm.rdm.client.api.RestMethodObject;
import com.ibm.rdm.client.api.query.QueryServiceClient;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.core.util.RDMConstants;
import com.ibm.rdm.fronting.server.common.folder.ContainedResource;
import com.ibm.rdm.fronting.server.common.folder.ContainedResources;
import com.ibm.rdm.fronting.server.common.folder.Folder;
import com.ibm.rdm.fronting.server.common.folder.Folders;
import com.ibm.rdm.fronting.server.common.folder.Parent;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.common.util.RelativeUriUtil;
import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.cache.DefaultCache;
import com.ibm.rdm.repository.client.listener.ResourceChangeNotifier;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.query.model.FetchProperties;
import com.ibm.rdm.repository.client.query.model.Query;
import com.ibm.rdm.repository.client.query.model.Results;
import com.ibm.rdm.repository.client.query.model.parameters.QueryParameter;
import com.ibm.rdm.repository.client.query.model.parameters.ResourceParameters;
import com.ibm.rdm.repository.client.query.model.properties.QueryProperty;
import com.ibm.rdm.repository.client.query.model.properties.ResourceProperties;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;
import com.ibm.rdm.repository.client.utils.ProjectUtil;
import com.ibm.rdm.repository.client.utils.RepositoryList;
import com.ibm.rdm.repository.client.utils.RepositoryUtil;
import com.ibm.rdm.tag.FolderTag;
import com.ibm.rdm.tag.RDMTagPlugin;
import com.ibm.rdm.tag.ex.ExtendedFolderTag;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A static utility class that will provide access to folder tagging information.
 * This utility depends on two other utilities: the ProjectUtil and RepositoryUtil
 */
public class FolderUtil
{
	static public final String FOLDER_CONTENT_TYPE = "application/x-com.ibm.rdm.folders+xml"; //$NON-NLS-1$
	
	// key == folder url (like http://host/rm/folders/folderuuid)
	// value == folder obj
	private static class FolderTreeEntry{
		String eTag;
		Map<String, FolderTag> folderTree;
		public FolderTreeEntry(String eTag, Map<String, FolderTag> folderTree) {
			this.eTag = eTag;
			this.folderTree = folderTree;
		}
	}
	
    private static final int MISSING_FOLDER_CACHE_SIZE = 128;

	private static DefaultCache<String, FolderTag> rootFolderCache = new DefaultCache<String, FolderTag>(
        MISSING_FOLDER_CACHE_SIZE);
	
	/**
	 * Contains entries mapping folder URI to its containing project URI.
	 */
	private static DefaultCache<String, String> rootFolderURLtoProjectURL = new DefaultCache<String, String>(
	        MISSING_FOLDER_CACHE_SIZE);

	
	// key == project url (like http://host/rm/jfs/1/projectareas/projectarea-uuid) or baseline url
	// value == eTag and map of folder url -> folder tag
	private static DefaultCache<String, FolderTreeEntry> folderTreeCache = new DefaultCache<String, FolderTreeEntry>(MISSING_FOLDER_CACHE_SIZE);
	
	/**
	 * Create a folder on the server with the name of the folder object.
	 * The folder will receive a URL after creation and that URL will be set on the folder object.
	 * @param project the project the folder should be created on.
	 * @param folder The folder to create on the server
	 */
	public static FolderTag createFolder(Project project, FolderTag folder) throws IOException{
		Folder folderPojo = new Folder();
		
		folderPojo.setTitle(folder.getName());
		
		Parent parent = new Parent();
		String parentUri = null;
		if (folder.getParent()!=null){
			parentUri = folder.getParent().getURL().toString();
		}else{
			// With no parent, the folder is created under the project's root folder; a failed
			// lookup throws IOException, and a missing root folder throws NullPointerException.
			parentUri = getRootProjectFolderWithException(project).getURL().toString();
		}
		
		// The parent is sent relative to the repository's folders URL.
		parent.setResource(RelativeUriUtil.getRelativeUri(parentUri, project.getRepository().getJFSRepository().getFoldersUrl()));
		folderPojo.setParent(parent);
		
		RestMethodObject restMethodObject = new RestMethodObject();
		restMethodObject.setResourceContext(project.getURL().toString());

		FolderServiceClient.createFolderWithException(folderPojo, getRepo(project), restMethodObject);
		// The server's Location header holds the new folder's URL; if it is absent, the folder
		// keeps its old URL and no change event is fired.
		String location = restMethodObject.getResponseHeaderAttributes().get("Location");
		if(location !=null){
			try {
				folder.setUrl(new URL(location));
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
		}
		// A local entry is recorded for the new folder with its context, folder mime type and
		// name; this also runs when location is null.
		FetchProperties.createLocal(Entry.class, project.getJFSProject().getRepository(), location, 
		        new QueryProperty[] { 
		            ResourceProperties.RESOURCE_CONTEXT_ID, 
		            ResourceProperties.CONTENT_TYPE, 
		            ResourceProperties.NAME
		        },
		        new Object[] {
		            ProjectUtil.getInstance().getResourceContextId(project.getJFSProject()),
		            MimeTypeRegistry.FOLDER.getMimeType(),
		            folder.getName()
		        });
		
		if(ResourceChangeNotifier.isNotifyEnabled() && folder.getURL()!=null){
			// Event code 2 is used for creation, 0 for update, 1 for delete and 7 for adding
			// resources.
			ResourceChangeNotifier.getInstance().notifyListeners(new FolderEvent(folder, project.getName(), 2));

		}
		return folder;
	}
	
	/**
	 * Updates a folder on the server.
	 * @param project the project the folder lives on.
	 * @param folder The folder to update on the server
	 */
	public static void updateFolder(Project project, FolderTag folder)
	{
		Folder folderPojo = new Folder();
		folderPojo.setTitle(folder.getName());
		// The folder's URL must be set; a folder that was never created on the server throws
		// NullPointerException here.
		folderPojo.setAbout(folder.getURL().toString());
	    // The parent is set only when there is one; otherwise the request carries no parent.
	    if (folder.getParent() != null) {
	        Parent parent = new Parent();
	        parent.setResource(RelativeUriUtil.getRelativeUri(folder.getParent().getURL().toString(),
	                project.getRepository().getJFSRepository().getFoldersUrl()));
	        folderPojo.setParent(parent);
	    }
		RestMethodObject restMethodObject = new RestMethodObject();
		restMethodObject.setResourceContext(project.getURL().toString());
		FolderServiceClient.updateFolder(folderPojo, getRepo(project), restMethodObject);
		if (ResourceChangeNotifier.isNotifyEnabled() && folder.getURL() != null)
		{
			ResourceChangeNotifier.getInstance().notifyListeners(
					new FolderEvent(folder, project.getName(), 0));
		}
	}

	/**
	 * Remove a folder from the server.
	 * @param project the project the folder exists on
	 * @param folder The folder to delete from the server
	 */
	public static void deleteFolder(Project project, FolderTag folder)
	{
		RestMethodObject rmo = new RestMethodObject();
		// The URL is dereferenced before the null check on the next line, so a folder without a
		// URL fails here first.
		FolderServiceClient.deleteFolder(folder.getURL().toString(), getRepo(project), rmo);
		if (ResourceChangeNotifier.isNotifyEnabled() && folder.getURL() != null)
		{
			ResourceChangeNotifier.getInstance().notifyListeners(
					new FolderEvent(folder, project.getName(), 1));
		}
	}
	
	/**
	 * @param project 
	 * @param folder the {@link FolderTag} to add the resources to 
	 * @param resourceURLs the {@link URL}s of the resources to be added.
	 * @return code for success or failure
	 */
	public static int addResourcesToFolder(Project project, FolderTag folder, URL...resourceURLs)
	{
		int retVal = -1;
		ContainedResources containedResources = new ContainedResources();
		for (URL resourceURL: resourceURLs)
		{
			ContainedResource containedResource = new ContainedResource();
			// Each resource is made relative to the folder's own URL, unlike parents, which are
			// made relative to the folders URL.
			containedResource.setResource(RelativeUriUtil.getRelativeUri(resourceURL.toString(),folder.getURL().toString()));
			containedResources.getContainedResource().add(containedResource);
		}
		
		RestMethodObject restMethodObject = new RestMethodObject();
        Map<String, String> requestHeaderAttributes = new HashMap<String, String>();
        // The owning-context header ties the added resources to the project's context.
        requestHeaderAttributes.put("net.galbenia.jfs.owning-context", project.getJFSProject().getUrl());
        restMethodObject.setRequestHeaderAttributes(requestHeaderAttributes);

		FolderServiceClient.addContainedResources(folder.getURL().toString(), containedResources, getRepo(project), restMethodObject);
		// The raw HTTP response code is returned; it stays -1 only if no call is made.
		retVal = restMethodObject.getResponseCode();
        // Listeners are notified whatever the response code, including failed requests.
        if(ResourceChangeNotifier.isNotifyEnabled()){
        	ResourceChangeNotifier.getInstance().notifyListeners(new FolderEvent(folder, project.getName(), 7, resourceURLs));
        }
		return retVal;
	}
	
	
	/**
	 * Return the list of resources that live in a folder.  The URLs are
	 * compatible with ResourceContext that they resource targets.  This
	 * will be the same context of the folder see {@link #addResourcesToFolder(Project, FolderTag, URL...)}
	 * @param folder the folder being queried
	 * @return a list of urls that point to resources.
	 */
	public static List<String> getContainedResources(Project project, FolderTag folder)
	{
		// An empty list is returned when the server sends no contained resources.
		List<String> uris = new ArrayList<String>();

		RestMethodObject restMethodObject = new RestMethodObject();
		ContainedResources containedResources = FolderServiceClient
				.getContainedResources(folder.getURL().toString(), getRepo(project), restMethodObject);
		if (containedResources != null)
		{
			List<ContainedResource> resources = containedResources.getContainedResource();
			if (resources != null)
			{
				for (ContainedResource resource : resources)
				{
					uris.add(resource.getResource());
				}
				return uris;
			}
		}

		return uris;

	}
	
	/**
	 * Get a folder object for a given URL.  If the folder is not found for this url then null will be returned
	 * @param project the project the folder exists on
	 * @param folderURL the URL of the folder in the form of <server>/<path>/<context-id>/folders/folder-uuid
	 * @return the {@link FolderTag} for the url or null if it doesn't exist.
	 */
	public static FolderTag getFolder(Project project, URL folderURL){
		try {
			return getFolderWithException(project, folderURL);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Get a folder object for a given URL.  If the folder is not found for this url then null will be returned
	 * @param project the project the folder exists on
	 * @param folderURL the URL of the folder in the form of <server>/<path>/<context-id>/folders/folder-uuid
	 * @return the {@link FolderTag} for the url or null if it doesn't exist.
	 * @throws IOException
	 */
	public static FolderTag getFolderWithException(Project project, URL folderURL) throws IOException
	{
		// A null URL gives null without any request.
		if(folderURL == null)
			return null;
		
		RestMethodObject rmo = new RestMethodObject();
		Folder folder = FolderServiceClient.getFolderWithException(folderURL.toString(), getRepo(project), rmo);
		if(folder == null){
			return null;
		}
		return migrateFolder(project, folder);
	}

	
	/**
	 * Get the {@link FolderTag} that contains a resource URL
	 * @param resourceUrl the address of the resource to get the folder tag for
	 * @return the {@link FolderTag} for the resource URL
	 */
	public static FolderTag getParentFolder(Project project, URL resourceUrl)
	{
		try {
			return getParentFolderWithException(project, resourceUrl);
		} catch (IOException e) {
			RDMPlatform.log("com.ibm.rdm.tag", e);
		}
		return null;
	}
	
    public static FolderTag getParentFolderWithException(Project project, URL resourceUrl)
        throws IOException
    {
        if(resourceUrl == null)
            return null;

        RestMethodObject rmo = new RestMethodObject();
        Folder folder = FolderServiceClient.getParentFolder(resourceUrl.toString(), getRepo(project), rmo);
        if(folder != null)
            return migrateFolder(project, folder);
        else
            return null;
    }
	
    /**
     * Returns true if the folder is a project folder.
     */
    public static boolean isProjectFolder(FolderTag folder)
    {
        if (folder == null)
            return false;
        
        // A folder is recognised as a project root only if getRootProjectFolder has already cached
        // it; before that this returns false even for a root folder.
        String urlString = folder.getURL().toString();
        // Determine by the root folder to project lookup cache.
        if (rootFolderURLtoProjectURL.get(urlString) != null)
        {
            return true;
        }
        
        return false;
                
    }
	/**
	 * Get the folder that corresponds to the root folder of this project area
	 * @param project that contains a URL
	 * @return the {@link FolderTag} for the URL of the project 
	 */
	public static FolderTag getRootProjectFolder(Project project)
	{
		// IOException is swallowed here, so a failure looks the same as a missing root folder:
		// null.
		try {
			return getRootProjectFolderWithException(project);
		} catch (IOException e) {
		}
		return null;
	}
	
	/**
     * Get the folder that corresponds to the root folder of this project area
     * @param project that contains a URL
     * @return the {@link FolderTag} for the URL of the project 
     */
    public static FolderTag getRootProjectFolderWithException(final Project project) throws IOException
    {
        return getRootProjectFolderWithException(project.getJFSProject());
    }

    /**
     * Get the folder that corresponds to the root folder of this project area
     * @param jfsProject that contains a URL
     * @return the {@link FolderTag} for the URL of the project 
     */
    public static FolderTag getRootProjectFolder(com.ibm.rdm.client.api.Project jfsProject)
    {
        try {
            return getRootProjectFolderWithException(jfsProject);
        } catch (IOException e) {
        }
        return null;
    }
	
	public static FolderTag getRootProjectFolderWithException(com.ibm.rdm.client.api.Project jfsProject) throws IOException
	{
	    String projectUrl = jfsProject.getUrl();
	    FolderTag folderTag = rootFolderCache.get(projectUrl);
	    // First check cache.
	    
	    if (folderTag == null)
	    {
    	    Repository repo = jfsProject.getRepository();
            RestMethodObject restMethodObject = new RestMethodObject();
            RepositoryUtil.getInstance().setResourceContextParameter(restMethodObject, new com.ibm.rdm.client.api.Project[] { jfsProject });
            
            // The root folder is found by querying for resources whose parent folder is the
            // project URL; exactly one result is expected.
            String queryString = "parentFolder=<" + projectUrl + ">";
            QueryResults queryResults = QueryServiceClient.query(queryString, null,
                    null, repo, restMethodObject);
            
            // Any response other than 200 becomes an IOException carrying the error string, or the
            // response text if there is no error string.
            if (200 != restMethodObject.getResponseCode())
            {
                String errorString = restMethodObject.getErrorString();
                if (errorString == null)
                    errorString = restMethodObject.getResponseText();
                throw new IOException(errorString);
            }
            
            List<Result> results = queryResults.getResults();
    
            // With zero or several results nothing is cached and null is returned, so the query is
            // repeated on the next call.
            if (results.size() == 1)
            {
                Result result = results.get(0);
                String url = result.getBindingByName("resource").getUri();
    
                // A storage-style URL is rewritten to the folders URL plus its last path segment,
                // e.g. ".../storage/com.ibm.rdm.folders/abc" becomes "<foldersUrl>/abc", so it has
                // the same form as other folder URLs.
                if (url.indexOf("/storage/com.ibm.rdm.folders/") != -1)
                {
                    // rebuild storage URLs as a URL below the repository's folders URL
                    String[] segments = url.split(RDMConstants.FORWARD_SLASH);
                    StringBuffer urlBuf = new StringBuffer(jfsProject.getRepository().getFoldersUrl());
                    urlBuf.append('/');
                    urlBuf.append(segments[segments.length - 1]);
                    url = urlBuf.toString();
                }
                try {
                    folderTag = new FolderTag(new URL(url), jfsProject.getName(), null);
                    folderTag.setName(jfsProject.getName());
                    // Both caches are filled together; isProjectFolder depends on the reverse map
                    // having this entry.
                    rootFolderCache.put(projectUrl, folderTag);
                    rootFolderURLtoProjectURL.put(url, projectUrl);
                } catch (MalformedURLException e) {
                }
            }
	    }
	    
	    return folderTag;
	}
	
	/**
	 * Return the {@link FolderTag} for the folder with the specified name within a given parent folder
	 * @param project the project the folder exists on
	 * @param parent the parent of the folder to search for.  If null then null is returned
	 * @param folderName the folderName to find
	 * @return the {@link FolderTag} whose tag information matches the parent and name or null of no {@link FolderTag}
	 * exists.
	 */
	public static FolderTag findFolder(Project project, FolderTag parent, String folderName){
		try {
			return findFolderWithException(project, parent, folderName);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Return the {@link FolderTag} for the folder with the specified name within a given parent folder
	 * @param project the project the folder exists on
	 * @param parent the parent of the folder to search for.  If null then null is returned
	 * @param folderName the folderName to find
	 * @return the {@link FolderTag} whose tag information matches the parent and name or null of no {@link FolderTag}
	 * exists.
	 * @throws IOException
	 */
	public static FolderTag findFolderWithException(Project project, FolderTag parent, String folderName) throws IOException
	{
		// A null parent always gives null, so top-level folders cannot be found this way.
		if (folderName == null || parent==null)
			return null;
		
		Map<String, ? extends FolderTag> folderCache = getFoldersWithException(project);
		String lowerCaseName = folderName.toLowerCase();
		for(FolderTag folder : folderCache.values())
		{
			// Names are compared without case, and parents by relative URI, so a folder with no
			// parent (a top-level folder) never matches.
			if (lowerCaseName.equals(folder.getName().toLowerCase()) && parent != null
					&& folder.getParent() != null
					&& parent.getRelativeUri().toString().equals(folder.getParent().getRelativeUri().toString()))
			{
				return folder;
			}
		}
		return null;
	}
	
	private static FolderTag migrateFolder(Project project, Folder folder)
	{
		FolderTag retVal = null;
		try {
			URL url = new URL(folder.getAbout());
			// A malformed about URL is printed and null is returned.
			retVal = new ExtendedFolderTag(url, project.getRepository().getJFSRepository(), folder, project.getName());
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		return retVal;
	}
	
	 public static Map<String, FolderTag> getFoldersInBaseline(com.ibm.rdm.client.api.Project project,
	            String baselineUrl)
	    {
	        try {
	            return getFoldersInBaselineWithException(project, baselineUrl);
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
	        return Collections.emptyMap();
	    }

	    public static Map<String, FolderTag> getFoldersInBaselineWithException(final
	            com.ibm.rdm.client.api.Project project, final String baselineUrl) throws IOException
	    {
	        FolderTreeEntry folderTreeEntry = folderTreeCache.get(baselineUrl);
	        // The cache is read but then discarded, so every call fetches the baseline's folders
	        // again; the entry stored below is still overwritten each time.
	        folderTreeEntry = null; // cached entry is not used
	        if (folderTreeEntry == null)
	        {
	            // A null cache key makes primGetFolders skip both the If-None-Match header and its
	            // own cache write, so the only cache entry for a baseline is the one written here,
	            // with a null eTag.
	            Map<String, FolderTag> folders = primGetFolders(null, project.getRepository(), new PrimGetFoldersHelper() {
	                public Folders getFolders(RestMethodObject restMethodObject) {
	                    return FolderServiceClient.getFoldersInBaseline(project.getUrl().toString(), baselineUrl, 
	                            project.getRepository(), restMethodObject);
	                }
	                public ExtendedFolderTag createFolderTag(URL url, String folderName) {
	                    return new ExtendedFolderTag(url, project.getName(), folderName);
	                }
	            });
	            // The map is wrapped read-only before caching because the cached instance is what
	            // callers receive.
	            folderTreeCache.put(baselineUrl,
	                    folderTreeEntry = new FolderTreeEntry(null, Collections.unmodifiableMap(folders)));
	        }

	        // After the put above, folderTreeEntry is never null, so the empty-map branch cannot
	        // be taken.
	        return folderTreeEntry == null ? Collections.<String, FolderTag> emptyMap() : folderTreeEntry.folderTree;
	    }

	    /**
	     * @param project
	     * @return	a (possibly empty) map from folder URI to folder tag.
	     */
	    public static Map<String, FolderTag> getFolders(Project project)
	    {
	        try {
	            return getFoldersWithException(project);
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
	        return Collections.emptyMap();
	    }
	    
		/**
		 * @param project
		 * @return	a (possibly empty) map from folder URI to folder tag.
		 */
	    public static Map<String, FolderTag> getFoldersWithException(final Project project) throws IOException
	    {
	        // The cache is keyed by the JFS project URL, while the request uses the project's own
	        // URL.
	        return primGetFolders(project.getJFSProject().getUrl(), project.getRepository().getJFSRepository(),
	                new PrimGetFoldersHelper()
	                {
                        public Folders getFolders(RestMethodObject restMethodObject) throws IOException 
                        {
                            return FolderServiceClient.getFoldersWithException(project.getURL().toString(),
                                    getRepo(project), restMethodObject);
                        }
                        public ExtendedFolderTag createFolderTag(URL url, String folderName)
                        {
                            return new ExtendedFolderTag(url, project.getName(), folderName);
                        }
	                });
	    }
	    
	    public static Map<String, FolderTag> getFolders(com.ibm.rdm.client.api.Project project)
	    {
	        try {
	            return getFoldersWithException(project);
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
	        return Collections.emptyMap();
	    }
	    
	    public static Map<String, FolderTag> getFoldersWithException(
	            final com.ibm.rdm.client.api.Project project) throws IOException
	    {
            return primGetFolders(project.getUrl(), project.getRepository(),
                    new PrimGetFoldersHelper()
                    {
                        public Folders getFolders(RestMethodObject restMethodObject) throws IOException 
                        {
                            return FolderServiceClient.getFoldersWithException(project.getUrl(),
                                    project.getRepository(), restMethodObject);
                        }
                        public ExtendedFolderTag createFolderTag(URL url, String folderName) {
                            return new ExtendedFolderTag(url, project.getName(), folderName);
                        }
                    });
	    }

	    private interface PrimGetFoldersHelper
        {
            Folders getFolders(RestMethodObject restMethodObject) throws IOException;
            ExtendedFolderTag createFolderTag(URL url, String name);
        }
        
		private static Map<String, FolderTag> primGetFolders(String cacheKey, Repository repository,
                PrimGetFoldersHelper helper) throws IOException
	    {
			RestMethodObject restMethodObject = new RestMethodObject();
			FolderTreeEntry cacheEntry = folderTreeCache.get(cacheKey);
			
			// An entry with a null eTag (as stored for baselines) never triggers a conditional
			// request, so the full tree is always fetched for it.
			if (cacheEntry != null && cacheEntry.eTag != null)
			{
				// Add the eTag to the request.  If the folder tree has not changed
				// from what we last saw, then there will be a 304 NOT_MODIFIED response and we can use the
				// cache we have.  If the response code is '200' then the etag we sent
				// doesn't match the latest tag -- this means the tree has changed and we need to process
				// the full result set - and then update the cache.
				Map<String, String> requestHeaderAttributes = new HashMap<String, String>();
				requestHeaderAttributes.put("If-None-Match", cacheEntry.eTag); //$NON-NLS-1$
				restMethodObject.setRequestHeaderAttributes(requestHeaderAttributes);
			}

            final int SC_NOT_MODIFIED = 304;
			Map<String, FolderTag> newFolderCache = null;
			Folders folders = helper.getFolders(restMethodObject);
			
			// A 304 is only possible when If-None-Match was sent, which only happens when
			// cacheEntry is non-null, so cacheEntry cannot be null here.
			if (SC_NOT_MODIFIED == restMethodObject.getResponseCode())
			{
				newFolderCache = cacheEntry.folderTree;
			}
			else if (folders != null)
			{
				 newFolderCache = new HashMap<String, FolderTag>();

				 Map<String, String> parentMap = new HashMap<String, String>();
				 // The first pass only builds the tags and records each one's parent URL; parents
				 // are linked in a second pass because a child may arrive before its parent in the
				 // response.
				 for (Folder folder : folders.getFolder())
				 {
					 try {
						 ExtendedFolderTag tag = helper.createFolderTag(new URL(folder.getAbout()), folder.getTitle());
						 tag.setName(folder.getTitle());
						 String newFolderKey = tag.getURL().toString();
						 // The parent's relative URI is resolved against the folders URL plus a
						 // trailing slash, so that the last segment of the folders URL is kept
						 // rather than replaced during resolution.
						 parentMap.put(newFolderKey, RelativeUriUtil.resolveRelativeUri(repository.getFoldersUrl() + '/', folder.getParent().getResource()));
						 newFolderCache.put(newFolderKey, tag);
					 } catch (MalformedURLException e) {
					     RDMPlatform.log(RDMTagPlugin.getPluginId(), e);
					 }
				 }

	             for (FolderTag folderTag : newFolderCache.values())
	             {
	            	 // A parent URL that is not in the map, such as the project root folder,
	            	 // yields a null parent, so top-level folders have no parent tag.
	            	 folderTag.setParent(newFolderCache.get(parentMap.get(folderTag.getURL().toString())));
	             }
	             
	             // The map is made read-only because the same instance is shared through the cache
	             // with every later caller.
	             newFolderCache = Collections.unmodifiableMap(newFolderCache);
                 
                 if (cacheKey != null)
                 {
                     // The ETag from this response is stored with the tree so that the next call
                     // can send it in If-None-Match and reuse the tree on a 304.
                     folderTreeCache.put(cacheKey,
                             new FolderTreeEntry(restMethodObject.getResponseHeaderAttributes().get("ETag"),
                                     newFolderCache));
                 }
                 return newFolderCache;

			}
			
            // This is reached only when the response is neither a 304 nor carries folders, and
            // then null is returned rather than an empty map.
            return newFolderCache;
	    }
	
	
	/***
	 * Get the immediate children folders of a project area root folder or another folder
	 * @param project
	 * @param parentTags
	 * @return
	 */
	public static List<FolderTag> getChildFolderTags(Project project, FolderTag... parentTags)
	{
	    try {
            return getChildFolderTagsWithException(project, parentTags);
        } catch (IOException e) {
            RDMPlatform.log("com.ibm.rdm.tag", e);
        }
        return Collections.emptyList();
	}
    public static List<FolderTag> getChildFolderTagsWithException(Project project, FolderTag... parentTags)
            throws IOException
    {
        Map<String, List<FolderTag>> folderStructure = getParentToChildFolderMapWithException(project);
		return getChildFolderTagsWithException (project, folderStructure, parentTags);
	}

    /**
     * Get a list of the immediate child folders of the given folders
     * @param project
     * @param folderStructure
     * @param parentTags
     * @return
     */

    public static List<FolderTag> getChildFolderTags(Project project,
            Map<String, List<FolderTag>> folderStructure, FolderTag... parentTags)
    {
        try {
            return getChildFolderTagsWithException(project, folderStructure, parentTags);
        } catch (IOException e) {
            RDMPlatform.log("com.ibm.rdm.tag", e);
        }
        return Collections.emptyList();
    }
    
    public static List<FolderTag> getChildFolderTagsWithException(Project project,
            Map<String, List<FolderTag>> folderStructure, FolderTag... parentTags)
            throws IOException
    {
        List<FolderTag> retVal = new ArrayList<FolderTag>();
        
        URL cacheKey = null;
        // No parents, or a single null parent, means the children of the project, which are keyed
        // by the project URL in the structure map.
        if (parentTags == null || parentTags.length == 0) {
        	cacheKey = project.getURL();
        	List<? extends FolderTag> children = folderStructure.get(cacheKey.toString());
            if (children != null)
            {
                retVal.addAll(children);
            }
        } else if (parentTags.length == 1) {
        	if (parentTags[0] == null) {
        		cacheKey = project.getURL();
            	List<? extends FolderTag> children = folderStructure.get(cacheKey.toString());
                if (children != null)
                {
                    retVal.addAll(children);
                }
        	} else {
        		cacheKey = parentTags[0].getURL();
            	List<? extends FolderTag> children = folderStructure.get(cacheKey.toString());
                if (children != null)
                {
                    retVal.addAll(children);
                }
        	}
        } else {
        	// With several parents, a null entry throws NullPointerException, unlike the
        	// single-parent case.
        	for (FolderTag parentTag : parentTags) {
        		cacheKey = parentTag.getURL();
                List<? extends FolderTag> children = folderStructure.get(cacheKey.toString());
                if (children != null)
                {
                    retVal.addAll(children);
                }
        	}
        }

        // Results are always sorted by the tag comparator, whatever order the parents were given
        // in.
        Collections.sort(retVal, TagUtil.getInstance().tagComparator);
        return retVal;
    }

    /**
     * Meant to return the folder hierarchy of a resource URL; currently always
     * returns an empty list.
     *
     * @param resourceUrl the resourceUrl from which to generate a path
     * @return an empty list
     */
    public static ArrayList<FolderTag> getFolderTagHierarchy(Project project, URL resourceUrl)
    {
        return new ArrayList<FolderTag>();
    }
    

    /**
     * Get the list of folder tags (folderStructure) that exist within a
     * Project Area This pathFolders must have the most recently MODIFIED
     * tags in the map.
     *
     * @param folders list that contains the current tags in the path
     * @param project the project the folder tags exists within
     * @param folderURI  the last folder uri that was added to the folders list
     * @param folderStructure the latest parent-child folder relationships for a project area
     * @param folderMap the latest map of FolderURI's to FolderTag objects
     * 
     * @return the list of {@link FolderTag}s composed of the path elements
     */
    public static List<FolderTag> getFolderTagHierarchy(List<FolderTag> folders, Project project,String folderURI, Map<String, List<FolderTag>> folderStructure, Map<String, ? extends FolderTag> folderMap){
    	try {
			return getFolderTagHierarchyWithException(folders, project, folderURI, folderStructure, folderMap);
		} catch (IOException e) {
		}
		return Collections.emptyList();
    }
    
	/**
	 * Get the list of folder tags (folderStructure) that exist within a Project Area
	 * This pathFolders must have the most recently MODIFIED tags in the map.
	 * 
	 * @param folders list that contains the current tags in the path
	 * @param project the project the folder tags exists within
	 * @param folderURI  the last folder uri that was added to the folders list
	 * @param folderStructure the latest parent-child folder relationships for a project area
	 * @param folderMap the latest map of FolderURI's to FolderTag objects
	 * @return the list of {@link FolderTag}s composed of the path elements
	 * @throws IOException
	 */
	public static List<FolderTag> getFolderTagHierarchyWithException(List<FolderTag> folders, Project project, String folderURI,
			Map<String, List<FolderTag>> folderStructure, Map<String, ? extends FolderTag> folderMap) throws IOException
	{
		// With no structure given, both maps are rebuilt from the server, and any folderMap passed
		// in is replaced.
		if (folderStructure == null)
		{
		    Map<String, FolderTag> tempFolderMap = getFoldersWithException(project);
			folderMap = tempFolderMap;
			folderStructure = getParentToChildFolderMap(project, tempFolderMap);
		}
		
		if (folderURI != null)
		{
			FolderTag folder = folderMap.get(folderURI);
			if (folder != null)
			{
	           	// Folders are appended from the child upward, so the list runs from the given
	           	// folder to the topmost folder that has a known parent.
	           	folders.add(folder);
	           	if (folder.getParent() != null)
	           	{
	           		// The recursion goes through the non-throwing wrapper, so an IOException
	           		// deeper down gives an empty list instead of the partial path.
	           		return getFolderTagHierarchy(folders,
		            		project, folder.getParent().getURL().toString(), folderStructure, folderMap);
	           	}
			}
		}

		return folders;
	}
	    
	/**
	 * Get the immediate children folders of a folder (parent URI)
	 * @param project
	 * @return a (possibly empty) map of parent folder URL to list children folders
	 */
	public static Map<String, List<FolderTag>> getParentToChildFolderMap(Project project)
	{
	    try {
            return getParentToChildFolderMapWithException(project);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return Collections.emptyMap();
	}
	
	/**
     * Get the immediate children folders of a folder (parent URI)
     * @param project
     * @return a (possibly empty) map of parent folder URL to list children folders
     */
	public static Map<String, List<FolderTag>> getParentToChildFolderMapWithException(Project project)
	        throws IOException
	{
	    Map<String, FolderTag> folderCache = getFoldersWithException(project);
        return getParentToChildFolderMap(project, folderCache);
	}
	
    public static Map<String, List<FolderTag>> getParentToChildFolderMap(Project project,
            Map<String, FolderTag> folderCache)
    {
        return getParentToChildFolderMap(project.getJFSProject(), folderCache);
    }
    
    public static Map<String, List<FolderTag>> getParentToChildFolderMap(com.ibm.rdm.client.api.Project project,
            Map<String, FolderTag> folderCache)
    {
        Map<String, List<FolderTag>> folderStructure = new HashMap<String, List<FolderTag>>();
        if (folderCache == null)
        {
            return folderStructure;
        }

        List<FolderTag> folderTags = new ArrayList<FolderTag>();
        folderTags.addAll(folderCache.values());
        for(FolderTag folderTag : folderTags)
        {
            String key;
            // A folder without a parent is keyed by the project URL, so top-level folders appear
            // as the project's children.
            if(folderTag.getParent() != null) {
                key = folderTag.getParent().getURL().toString();
            } else {
                // Note that getParent() for root tag not always set!
                key = project.getUrl();
            }
            List<FolderTag> children = folderStructure.get(key);
            if (children == null)
            {
                children = new ArrayList<FolderTag>();
                folderStructure.put(key, children);
            }
            children.add(folderTag);
        }
        return folderStructure;
    }
	    
    /**
     * Return a url hierarchy as a string.  The Project Area will be the first item in the string
     * @param project 
     * @param resourceUrl the resourceUrl from which to generate a path
     * @param separator the text used to separate elements in the path
     * 
     * @return the path of the url as a String composed of the {@link FolderTag}s
     */
    public static String getResourcePath(Project project, URL resourceUrl, String separator)
    {
        ArrayList<FolderTag> path = getFolderTagHierarchy(project, resourceUrl);
        
        StringBuffer label = new StringBuffer();
        label.append(project.getName());
        // The path is walked from its end because the hierarchy lists the innermost folder first.
        for ( int i = path.size() - 1; i > -1; i-- )
        {
            FolderTag folder = path.get(i);
            label.append(separator);
            label.append(folder.getName());
        }
        return label.toString();
    }
    
    public static boolean isArtifactNameUnique(Project project, FolderTag parentFolder, String name) {
    	try {
			return isArtifactNameUniqueWithException(project, parentFolder, name);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return true;
    }

    public static boolean isArtifactNameUniqueWithException(Project project, FolderTag parentFolder, String name) throws IOException {
		List<String> offenders =
			getDuplicateNamesInFolderWithException(project, Arrays.asList(name), parentFolder, false);
		if (offenders.size() == 0)
			return true;
		return false;
    }
    
    public static boolean isFolderNameUnique(Project project, FolderTag parentFolder, String name) {
		List<String> offenders =
			getDuplicateNamesInFolder(project, Arrays.asList(name), parentFolder, true);
		if (offenders.size() == 0)
			return true;
		return false;
    }
    
    public static List<String> getDuplicateNamesInFolder(Project project,
    	List<String> names, FolderTag folder, boolean folderSearch) {
    	try {
			return getDuplicateNamesInFolderWithException(project, names, folder, folderSearch);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return Collections.emptyList();
    }
    /**
     * Returns a list of the names in the given folder that are duplicated
     * @param folder
     * @param folderSearch whether we're searching for folders, or artifacts (else)
     * @return
     */
    public static List<String> getDuplicateNamesInFolderWithException(Project project,
    		List<String> names, FolderTag folder, boolean folderSearch) throws IOException
    {
        List<String> offenders = new ArrayList<String>();

        // A null folder means the project root; a failed lookup throws IOException, and a
        // missing root folder throws NullPointerException below.
        if(folder == null){
        	folder = getRootProjectFolderWithException(project);
        }
        
        Repository repo = project.getJFSProject().getRepository();

        
        Query query = new Query();
        query.setRepository(repo);
        QueryParameter nameParameter = 
        	ResourceParameters.newResourceNameParameter(names.toArray(new String[names.size()]));
        query.addCondition(nameParameter);
        QueryParameter parentFolderParameter = 
        	ResourceParameters.newParentFolderParameter(new String[] { folder.getURL().toString() });
        query.addCondition(parentFolderParameter);
        
        QueryParameter folderParam = 
        	ResourceParameters.newPartOfParameter(repo.getFoldersUrl(), !folderSearch);
        query.addCondition(folderParam);
        
        query.setResourceContext(new com.ibm.rdm.client.api.Project[] { project.getJFSProject() });
        query.addProperty(new QueryProperty[] { ResourceProperties.NAME });
        Results results = query.run();

        // Status code 4 with an IOException is rethrown; other failures fall through and are
        // treated as no duplicates.
        if(4 == results.getQueryStatus().getCode() && results.getQueryStatus().getException() instanceof IOException) {
            throw (IOException)results.getQueryStatus().getException(); 
        }
        
        if (results.getEntries().size() > 0) {
        	for (Entry entry: results.getEntries()) {
        		offenders.add(entry.getShortName());
        	}
        	return offenders;
        }
        return offenders;
    }
    
	private static IRequirementsRepository getRepo(Project project){
		return project.getRepository().getJFSRepository();
	}
	
	/**
	 * Clear any cached information for a repo
	 * @param repo the repository of the cache entries to be removed
	 */
	public static void clearCachesFor(com.ibm.rdm.repository.client.Repository repo)
	{
		clearCacheEntriesFor(rootFolderCache, repo, GetRepositoryHelper.STRING_INSTANCE);
		clearCacheEntriesFor(rootFolderURLtoProjectURL, repo, GetRepositoryHelper.STRING_INSTANCE);
		clearCacheEntriesFor(folderTreeCache, repo, GetRepositoryHelper.STRING_INSTANCE);
	}

	private interface GetRepositoryHelper<CacheKeyType>
	{
        com.ibm.rdm.repository.client.Repository getRepository(CacheKeyType key);
        
        static final GetRepositoryHelper<String> STRING_INSTANCE = new GetRepositoryHelper<String>()
        {
            public com.ibm.rdm.repository.client.Repository getRepository(String key)
            {
                return RepositoryList.getInstance().findRepositoryForResource(key);
            }
        };
	}
	
    @SuppressWarnings("unchecked")
    private static <KeyType, ValueType> void clearCacheEntriesFor(DefaultCache<KeyType, ValueType> cache,
            com.ibm.rdm.repository.client.Repository repo, GetRepositoryHelper<KeyType> getRepoHelper)
    {
        // The keys are copied to an array first so entries can be removed while iterating.
        Object[] keySet = cache.keySet().toArray(new Object[0]);
        for (Object keyObject : keySet)
        {
            KeyType key = (KeyType) keyObject;
            // Entries are matched by repository identity, not equals.
            if (getRepoHelper.getRepository(key) == repo)
            {
                cache.removeEntry(key);
            }
        }
    }

    public static String getFolderPathString(Entry entry, String separator)
    {
        // The parent folder property is used when it is present; otherwise the server is asked for
        // it.
        String parentURL = entry.getProperty(ResourceProperties.PARENT_FOLDER);
        Project project = ProjectUtil.getInstance().getProject(entry);
        if (parentURL == null)
        {
            // ask the server for the parent folder
            FolderTag parentFolder = getParentFolder(project, entry.getUrl());
            if (parentFolder != null)
            {
                parentURL = parentFolder.getURL().toString();
            }
        }
        if (parentURL != null)
        {
            Map<String, FolderTag> folders = getFolders(project);
            FolderTag parent = folders.get(parentURL);
            if (parent != null)
            {
                // The path is built from the cached tree's tag, whose parents are linked, rather
                // than from the tag the server returned.
                return getFolderPathString(project.getName(), parent, separator);
            }
        }
        return project.getName();
    }

    public static String getFolderPathString(String projectName, FolderTag parentFolder, String separator)
    {
        StringBuffer sb = new StringBuffer();
        sb.append(projectName);
        if (parentFolder != null)
        {
            List<String> folderNames = new ArrayList<String>();
            FolderTag folderTag = parentFolder;
            // The loop stops before a folder with no parent, so the topmost folder's name is left
            // out; the project name stands in for it.
            while(folderTag != null && folderTag.getParent() != null)
            {
                folderNames.add(folderTag.getName());
                folderTag = folderTag.getParent();
            }
            for (int i = folderNames.size() - 1; i >= 0; --i)
            {
                sb.append(separator);
                sb.append(folderNames.get(i));
            }
        }
        return sb.toString();
    }
}
