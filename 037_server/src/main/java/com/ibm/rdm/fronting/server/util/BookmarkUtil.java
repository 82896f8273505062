/*
 * Creates, reads, updates and deletes bookmarks, which are RDF/XML records held in a JFS storage
 * service that point at a resource and carry its scope, parent folder and tag URLs. A public
 * bookmark is stored under the resource's last path segment, so its storage URL is computed
 * directly. A private bookmark is found by querying for the current user's private bookmark about
 * the resource. The tag, untag and move entry points load the existing bookmark and PUT it back
 * changed, or POST a new one when none exists. After a successful write they update the folder's
 * contained resources and each tag's tagged resources, and public changes are recorded through
 * ChangeLogGeneratorCommand.
 */
package com.ibm.rdm.fronting.server.util;

import com.ibm.rdm.fronting.server.common.history.ChangeEntry;
import com.ibm.rdm.fronting.server.common.history.IChangeLogGenerator;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.tag.Scope;
import com.ibm.rdm.fronting.server.common.util.RelativeUriUtil;
import com.ibm.rdm.fronting.server.core.changeapi.ChangeSet;
import com.ibm.rdm.fronting.server.core.internal.IHttpClientWrapperService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.exception.UnexpectedResponseException;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.folders.IFolderHelper;
import com.ibm.rdm.fronting.server.services.folders.internal.FolderChangeLogGenerator;
import com.ibm.rdm.fronting.server.services.folders.internal.FolderServiceInternal;
import com.ibm.rdm.fronting.server.services.folders.internal.TagChangeLogGenerator;
import com.ibm.rdm.fronting.server.services.history.ChangeLogGeneratorCommand;
import com.ibm.rdm.fronting.server.services.process.internal.ProjectContext;
import com.ibm.rdm.fronting.server.services.query.internal.QueryServiceUtil;
import com.ibm.rdm.fronting.server.services.tags.internal.TagServiceInternal;
import com.ibm.team.jfs.app.oauth.OAuthAccessToken;
import com.ibm.team.jfs.app.oauth.OAuthConsumerProperties;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.http.HttpResponse;

/**
 * Holds only static helpers and one constant. Every storage call gets its HTTP client and project
 * services from the execution context passed in.
 */
public class BookmarkUtil {
    
    /**
     * Sent as the content type of both the POST in createBookmark and the PUT in updateBookmark.
     */
    public static final String BOOKMARK_CONTENT_TYPE = "application/rdf+xml";
    
    public static int createBookmark(String resourceUrl, IInternalHttpServiceExecutionContext context, String parentFolder, Scope scope, ProjectContext projectContext, String...tags) throws Exception {
        // Same as the overload below, with no extra request headers.
        return createBookmark(resourceUrl, context, parentFolder, scope, projectContext, null, tags);
    }
    
    public static int createBookmark(String resourceUrl, IInternalHttpServiceExecutionContext context, String parentFolder, Scope scope, ProjectContext projectContext, Map<String, String> customHeaders, String...tags) throws Exception {
		// Wraps the loose arguments in a Bookmark so that createBookmark(Bookmark, ...) does the
		// storage work and the follow-up steps.
		Bookmark bookmark = new Bookmark(resourceUrl, parentFolder, scope, tags);
		return createBookmark(bookmark, context, projectContext, customHeaders);
    }

    /**
     * POSTs the serialized bookmark to the storage bookmark collection, then registers the
     * resource in the parent folder, then writes a change-log entry for public bookmarks. It
     * returns the storage status, which is 201 on success. Any other status throws
     * UnexpectedResponseException before the folder or change-log steps run. If postResource
     * returns null, the result stays 500, but the folder and change-log steps still run.
     */
    public static int createBookmark(Bookmark bookmark, IInternalHttpServiceExecutionContext context, ProjectContext projectContext, Map<String, String> customHeaders) throws Exception {		
        
        // Only public bookmarks send a slug, the resource's last path segment, so that
        // getBookmarkStorageLocation(resourceUrl) can later rebuild the URL. For example, resource
        // "x/y/abc" gives slug "abc". Private bookmarks send none and are located later by query.
        String slug = null;
        if(bookmark.getScope() == Scope.PUBLIC)
            slug = getSlug(bookmark.getResourceUrl());
        
    	String content = bookmark.serialize();
        IHttpClientWrapperService httpClient = context.getService(IHttpClientWrapperService.class);
        // Default result, which is kept when the storage call yields no response.
        int rc = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
        
        
        IProjectAreaService projectAreaService = context.getService(IProjectAreaService.class);
        // The project context is put on the outgoing request before the POST, so the storage call
        // is made in that project's context.
        projectAreaService.updateRequestWithResourceContext(context, projectContext);
        
        // The target is the storage base URL followed by the bookmarks namespace, and the slug
        // decides the last segment of the new bookmark's URL.
        HttpResponse jfsResponse = httpClient.postResource(Config.getInstance().getJFSStorageUrl() + RRCConstants.Service.Bookmarks.getNamespace(), 
                                                           content, 
                                                           BOOKMARK_CONTENT_TYPE, 
                                                           slug, 
                                                           context.getRequest(),
                                                           customHeaders);
        try {
            if (jfsResponse != null) {
                if (jfsResponse.getStatusLine().getStatusCode() != HttpServletResponse.SC_CREATED) {
                   throw new UnexpectedResponseException(jfsResponse);
                }
                // Copies the storage response headers onto the servlet response for the current
                // request URI, so the caller sees what storage returned for the new bookmark.
                HttpClientUtil.setResponseHeaders(context.getResponse(), jfsResponse, context.getRequest().getRequestLine().getUri());
                rc = jfsResponse.getStatusLine().getStatusCode();
            }
        } finally {
            // Runs in finally so the storage response is released even when the status check
            // throws.
            httpClient.finalizeResponse(jfsResponse);
        }
        
        if (bookmark.parentFolder != null) {
            // The resource URL is stored relative to the bookmark base. It is resolved to an
            // absolute URL and then made relative to the folder base, because the folder's
            // contained-resources list is keyed relative to folders.
            String resourceFull = RelativeUriUtil.resolveRelativeUri(RelativeUriHelper.getBookmarkUrl(), bookmark.getResourceUrl());
            String resourceRel = RelativeUriUtil.getRelativeUri(resourceFull, RelativeUriHelper.getFolderUrl());
            context.getService(IContainedResourcesService.class).addToContainedResources(bookmark.parentFolder, new String[]{resourceRel}, null, context, projectContext, customHeaders);
        }
        
        // Only public bookmarks are written to the change log. A tag generator is chosen when tags
        // exist, otherwise a folder generator when there is a parent. Otherwise the generator
        // passed to the command stays null, and the change set is always null here.
        if(bookmark.getScope() == Scope.PUBLIC) {	
            ChangeSet changeSet = null;
        	IChangeLogGenerator changeLogGenerator = null;
            if(bookmark.getTagUrls() != null && !bookmark.getTagUrls().isEmpty())
                changeLogGenerator = new TagChangeLogGenerator(context, jfsResponse, bookmark, ChangeEntry.ChangeType.ADDED, bookmark.getTagUrls());
            else if (bookmark.parentFolder != null) {
                // ADDED has no previous parent to report, unlike updateParent, which passes the
                // old folder for MODIFIED.
                changeLogGenerator = new FolderChangeLogGenerator(context, jfsResponse, bookmark, ChangeEntry.ChangeType.ADDED, /*parent folder in RRC*/null);
            }
            ChangeLogGeneratorCommand changeLogGeneratorCommand = ChangeLogGeneratorCommand.create(context, new FolderServiceInternal(), changeLogGenerator, changeSet);
            changeLogGeneratorCommand.call();
        }
        
        return rc;
    }

    /**
     * PUTs the serialized bookmark back to storage and returns the storage response. A non-null
     * response with any status other than 200 throws UnexpectedResponseException. The response is
     * finalized before it is returned, so callers only read its status line and hand it to
     * change-log generators.
     */
    private static HttpResponse updateBookmark(Bookmark bookmark, IInternalHttpServiceExecutionContext context, Map<String, String> customHeaders) throws Exception {
    	
    	String bookmarkUrl = null;
        
        
        // A public bookmark's storage URL is rebuilt from the slug of its absolute resource URL. A
        // private bookmark is PUT back to the URL it was read from.
        if(bookmark.getScope() == Scope.PUBLIC)
            bookmarkUrl = getBookmarkUrl(RelativeUriUtil.resolveRelativeUri(RelativeUriHelper.getBookmarkUrl(), bookmark.getResourceUrl()), bookmark.getScope(), context);
        else
        	bookmarkUrl = bookmark.url;

        String content = bookmark.serialize();
        IHttpClientWrapperService httpClient = context.getService(IHttpClientWrapperService.class);
        
        // Resolve the project of the resource for the request context
        String projectUrl = null;
        // A failed project lookup is printed and ignored, which leaves projectUrl null, and the
        // ProjectContext is then built from null.
        try {
        	projectUrl = context.getService(IProjectAreaService.class).getProjectForResource(bookmark.getResourceUrl(), context);
        } catch (Exception e) {
        	e.printStackTrace();
        }
        ProjectContext projectContext = new ProjectContext(projectUrl);
        
        IProjectAreaService projectAreaService = context.getService(IProjectAreaService.class);
        projectAreaService.updateRequestWithResourceContext(context, projectContext);
        
        // Custom headers, which may be null, are forwarded on the PUT.
        HttpResponse jfsResponse = httpClient.putResource(bookmarkUrl, content, BOOKMARK_CONTENT_TYPE, context.getRequest(), customHeaders);
        try {
            if (jfsResponse != null && jfsResponse.getStatusLine().getStatusCode() != HttpServletResponse.SC_OK) {
                throw new UnexpectedResponseException(jfsResponse);
            }
            HttpClientUtil.setResponseHeaders(context.getResponse(), jfsResponse, context.getRequest().getRequestLine().getUri());
            int rc = jfsResponse.getStatusLine().getStatusCode();
        } finally {
            httpClient.finalizeResponse(jfsResponse);
        }
        return jfsResponse;
    }
    
    
    /**
     * Moves a resource's public bookmark to another folder. If no public bookmark exists, it
     * creates one directly in the target folder and returns that result. Otherwise it PUTs the new
     * parent, logs a MODIFIED entry naming the old parent, removes the resource from the old
     * folder's contained resources and adds it to the new one. It returns 200 unless a call
     * throws.
     */
    public static int updateParent(String resourceUrl, String parentFolder, IInternalHttpServiceExecutionContext context, ProjectContext projectContext) throws Exception {
        Bookmark bookmark = getPublicBookmark(resourceUrl, context);
        
        if (bookmark == null || bookmark.getResourceUrl() == null) {
        	// The resource URL given is relative to the folder base. It is turned into a URL
        	// relative to the bookmark base, which is how Bookmark stores resource and parent
        	// URLs, and the parent folder is converted the same way.
        	String resourceFull = RelativeUriUtil.resolveRelativeUri(RelativeUriHelper.getFolderUrl(), resourceUrl);
        	String resourceRel = RelativeUriUtil.getRelativeUri(resourceFull, RelativeUriHelper.getBookmarkUrl());
        	String parentFolderRel =  RelativeUriUtil.getRelativeUri(parentFolder, RelativeUriHelper.getBookmarkUrl());
        	return createBookmark(resourceRel, context, parentFolderRel, Scope.PUBLIC, projectContext);
        }
        
        // Read before setParentFolder overwrites it, because both the change-log entry and the
        // removal from the old folder need the previous value.
        String oldParent = bookmark.getParentFolder();
        
        if(bookmark != null && bookmark.getResourceUrl() != null) {

            bookmark.setParentFolder(RelativeUriUtil.getRelativeUri(parentFolder, RelativeUriHelper.getBookmarkUrl()));
                
            // No custom headers are forwarded for a move.
            HttpResponse jfsResponse = updateBookmark(bookmark, context, null);
            if(jfsResponse != null && jfsResponse.getStatusLine().getStatusCode() == HttpServletResponse.SC_OK) {
                ChangeSet changeSet = null;
                IChangeLogGenerator changeLogGenerator = null;
                // The MODIFIED entry is written only when the new parent is non-null, and
                // TagServiceInternal is not involved because only the folder changed.
                if (bookmark.parentFolder != null) {
                    changeLogGenerator = new FolderChangeLogGenerator(context, jfsResponse, bookmark, ChangeEntry.ChangeType.MODIFIED, /*parent folder in RRC*/oldParent);
                    ChangeLogGeneratorCommand changeLogGeneratorCommand = ChangeLogGeneratorCommand.create(context, new FolderServiceInternal(), changeLogGenerator, changeSet);
                    changeLogGeneratorCommand.call();
                }
                
            }
            //remove resource from old parent folder
            String resourceFull = RelativeUriUtil.resolveRelativeUri(RelativeUriHelper.getBookmarkUrl(), bookmark.getResourceUrl());
            // The same resource URL form is used for both the removal and the addition, so the
            // entry leaves one folder's list and enters the other's.
            String resourceRel = RelativeUriUtil.getRelativeUri(resourceFull, RelativeUriHelper.getFolderUrl());
            context.getService(IContainedResourcesService.class).removeFromContainedResources(oldParent, new String[]{resourceRel}, null, context, projectContext);

            //add resource to new parent folder
            context.getService(IContainedResourcesService.class).addToContainedResources(bookmark.parentFolder, new String[]{resourceRel}, null, context, projectContext);

        }

        return HttpServletResponse.SC_OK;
    }


    public static int tagResources(String resourceUrl, IInternalHttpServiceExecutionContext context, ProjectContext projectContext, String...tags) throws Exception {
        // Same as the overload below, without custom headers.
        return tagResources(resourceUrl, context, projectContext, null, tags);
    }
    
    /**
     * Splits the tags by the scope reported by QueryServiceUtil.describe, converting each tag to a
     * URL relative to the bookmark base. For example, tags A (public), B (private) and C (describe
     * returns null) give publicTags [A'] and privateTags [B'], and C is dropped. Public tags are
     * applied before private ones. The method returns 200 whenever nothing throws, whatever the
     * two helpers return.
     */
    public static int tagResources(String resourceUrl, IInternalHttpServiceExecutionContext context, ProjectContext projectContext, Map<String, String> customHeaders, String...tags) throws Exception {
        //normalize and sort out private and public tags
        List<String> privateTags = new ArrayList<String>();
        List<String> publicTags = new ArrayList<String>();
        for(String tag : tags) {
            Map<String, String> describe = QueryServiceUtil.describe(tag, context);
            if(describe != null && Scope.PUBLIC.value().equals(describe.get("scope"))) {
                publicTags.add(RelativeUriUtil.getRelativeUri(tag, RelativeUriHelper.getBookmarkUrl()));
            } else if(describe != null){           
                privateTags.add(RelativeUriUtil.getRelativeUri(tag, RelativeUriHelper.getBookmarkUrl()));
            }
        }
        // Each helper is called only with a non-empty array, so tagPublicly and tagPrivately
        // always receive at least one tag.
        if(!publicTags.isEmpty())
            tagPublicly(resourceUrl, context, projectContext, customHeaders, publicTags.toArray(new String[publicTags.size()]));
        if(!privateTags.isEmpty())
            tagPrivately(resourceUrl, context, projectContext, customHeaders, privateTags.toArray(new String[privateTags.size()]));
        return HttpServletResponse.SC_OK;
    }

           
    
    /**
     * Adds public tags to the resource's public bookmark, then logs an ADDED tag entry and lists
     * the resource under each tag's tagged resources. When no public bookmark exists, it creates
     * one in the project's root folder that already carries the tags.
     */
    private static int tagPublicly(String resourceUrl, IInternalHttpServiceExecutionContext context, ProjectContext projectContext, Map<String, String> customHeaders, String...tags) throws Exception {

        //assume resource is a frontside link
        Bookmark bookmark = getPublicBookmark(resourceUrl, context);
        if(bookmark != null && bookmark.getResourceUrl() != null) {
        
	        if(bookmark.getResourceUrl() != null) {
	            bookmark.addTagUrls(tags);
	                
	            // The PUT forwards the caller's custom headers, unlike the move and untag paths.
	            HttpResponse jfsResponse = updateBookmark(bookmark, context, customHeaders);
	            if(jfsResponse != null && jfsResponse.getStatusLine().getStatusCode() == HttpServletResponse.SC_OK) {
	                
	                if(jfsResponse != null && jfsResponse.getStatusLine().getStatusCode() == HttpServletResponse.SC_OK) {
	                    ChangeSet changeSet = null;
	                    IChangeLogGenerator changeLogGenerator = null;
	                    changeLogGenerator = new TagChangeLogGenerator(context, jfsResponse, bookmark, ChangeEntry.ChangeType.ADDED, Arrays.asList(tags));
	                    ChangeLogGeneratorCommand changeLogGeneratorCommand = ChangeLogGeneratorCommand.create(context, new TagServiceInternal(), changeLogGenerator, changeSet);
	                    changeLogGeneratorCommand.call();
	                }
                            
	                
	                // Tagged-resource entries use the resource URL relative to the tag base, while
	                // the bookmark itself stores it relative to the bookmark base.
	                String resourceUrlRel = RelativeUriUtil.getRelativeUri(resourceUrl, RelativeUriHelper.getTagUrl()); 
	                for(String tag : tags) {
	                    TaggedResourcesUtil.addToTaggedResources(tag, new String[]{resourceUrlRel}, context, customHeaders);
	                }
	                return HttpServletResponse.SC_OK;
	            }
    	
	            return HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
	        }
	        else 
        	{
        		return HttpServletResponse.SC_OK;
        	}
        } else {
        	// if we arrived here it is a frontside link for which a bookmark does not exist yet.
        	//So we can simply create a bookmark for it with the tag as an array element.
        	String projectUrl= null;
        	// The project comes from the caller's ProjectContext when it has an owning URL.
        	// Otherwise it is looked up from the resource resolved against the bookmark base.
        	if(projectContext != null){
        		projectUrl = projectContext.getOwningContextUrl();
        	}
        	if(projectUrl == null) {
        		String absUrl = RelativeUriUtil.resolveRelativeUri(RelativeUriHelper.getBookmarkUrl(), resourceUrl);
        		projectUrl = context.getService(IProjectAreaService.class).getProjectForResource(absUrl, context);
        	}
        	 
        	// Using the root folder as parent means createBookmark also adds the resource to the
        	// root folder. Because tags are non-empty, that call logs a tag entry rather than a
        	// folder entry.
        	String rootFolder = context.getService(IFolderHelper.class).getRootFolder(projectUrl, context);
        	 String resourceUrlRel = RelativeUriUtil.getRelativeUri(resourceUrl, RelativeUriHelper.getBookmarkUrl());
        	  
        	// The tags are already relative to the bookmark base, so they go into the new Bookmark
        	// unchanged.
        	return BookmarkUtil.createBookmark(resourceUrlRel, context, rootFolder, Scope.PUBLIC, projectContext, customHeaders, tags);
        }
    }

    /**
     * Adds private tags to the current user's private bookmark for the resource, found by query.
     * It then lists the resource under each tag's tagged resources. No change-log entry is written
     * for private tags. When the user has no private bookmark, it creates one with the tags and no
     * folder.
     */
    private static int tagPrivately(String resourceUrl, IInternalHttpServiceExecutionContext context, ProjectContext projectContext, Map<String, String> customHeaders, String...tags) throws Exception {
        String resourceFull = RelativeUriUtil.resolveRelativeUri(RelativeUriHelper.getBookmarkUrl(), resourceUrl);
        // assume resource is a frontside link
        
        String currentUser = context.getService(IProjectAreaService.class).getCurrentUser(context);
        
        // Matches bookmarks about the absolute resource URL that are private and created by the
        // current user. Both URIs pass through encodeUriReference so that a space or '>' inside
        // them does not end the <...> reference early.
        QueryResults queryResults = QueryServiceUtil.query(new StringBuilder("nav:about=<").append(encodeUriReference(resourceFull)).append("> and nav:scope=\"private\" and dc:creator=<").append(encodeUriReference(currentUser)).append(">").toString(), null, null, context, true);
        if(queryResults != null && !queryResults.getResults().isEmpty()) {
            // Only the first match is used when several bookmarks qualify.
            String bookmarkUrl = queryResults.getResults().get(0).getBindingByName("resource").getUri();
            // The query returns the bookmark's own URL, and its last segment is mapped onto the
            // storage collection to get a URL that can be fetched and PUT.
            bookmarkUrl = getBookmarkStorageLocation(bookmarkUrl);
            
            Bookmark bookmark = getBookmark(bookmarkUrl, context);
            if(bookmark.getResourceUrl() != null) {

                bookmark.addTagUrls(tags);
                    
                HttpResponse jfsResponse = updateBookmark(bookmark, context, customHeaders);
                if(jfsResponse != null && jfsResponse.getStatusLine().getStatusCode() == HttpServletResponse.SC_OK) {
                    String resourceUrlRel = RelativeUriUtil.getRelativeUri(resourceUrl, RelativeUriHelper.getTagUrl());
                    for(String tag : tags) {
                        TaggedResourcesUtil.addToTaggedResources(tag, new String[]{resourceUrlRel}, context, customHeaders);
                    }
                    return HttpServletResponse.SC_OK;
                }
                return HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
            }
            // A stored bookmark that has no resource URL is left unchanged and reported as 200.
            return HttpServletResponse.SC_OK;
        }        
		// if we arrived here it is a frontside link for which a bookmark does not exist yet.
		//So we can simply create a bookmark for it with the tag as a single array element.
		String resourceUrlRel = RelativeUriUtil.getRelativeUri(resourceUrl, RelativeUriHelper.getBookmarkUrl());
		// A null parent folder together with private scope makes createBookmark skip both the
		// contained-resources step and the change log.
		return BookmarkUtil.createBookmark(resourceUrlRel, context, null, Scope.PRIVATE, projectContext, customHeaders,
				tags);

    }


    /**
     * Mirrors tagResources for removal: tags are split by described scope, tags that cannot be
     * described are dropped, and the result is 200 whenever nothing throws. No project context or
     * custom headers are passed down.
     */
    public static int untagResources(String resourceUrl, IInternalHttpServiceExecutionContext context, String...tags) throws Exception {
        //normalize and sort out private and public tags
        List<String> privateTags = new ArrayList<String>();
        List<String> publicTags = new ArrayList<String>();
        for(String tag : tags) {
            Map<String, String> describe = QueryServiceUtil.describe(tag, context);
            if(describe != null && Scope.PUBLIC.value().equals(describe.get("scope"))) {
                publicTags.add(RelativeUriUtil.getRelativeUri(tag, RelativeUriHelper.getBookmarkUrl()));
            } else if(describe != null){           
                privateTags.add(RelativeUriUtil.getRelativeUri(tag, RelativeUriHelper.getBookmarkUrl()));
            }
        }
        if(!publicTags.isEmpty())
            untagPublicly(resourceUrl, context, publicTags.toArray(new String[publicTags.size()]));
        if(!privateTags.isEmpty())
            untagPrivately(resourceUrl, context, privateTags.toArray(new String[privateTags.size()]));
        return HttpServletResponse.SC_OK;
    }

    /**
     * Removes tags from the resource's public bookmark, logs a REMOVED tag entry and drops the
     * resource from each tag's tagged resources. When no public bookmark exists, it creates an
     * untagged public bookmark in the project's root folder.
     */
    public static int untagPublicly(String resourceUrl, IInternalHttpServiceExecutionContext context, String...tags) throws Exception {

        //resource could be resourceLink or frontside link
        Bookmark bookmark = getPublicBookmark(resourceUrl, context);
        if(bookmark != null && bookmark.getResourceUrl() != null) {
            if(bookmark.getResourceUrl() != null) {
                bookmark.removeTagUrls(tags);
                    
                HttpResponse jfsResponse = updateBookmark(bookmark, context, null);
                if(jfsResponse != null && jfsResponse.getStatusLine().getStatusCode() == HttpServletResponse.SC_OK) {
                    
                    if(jfsResponse != null && jfsResponse.getStatusLine().getStatusCode() == HttpServletResponse.SC_OK) {
                        ChangeSet changeSet = null;
                        IChangeLogGenerator changeLogGenerator = null;
                        changeLogGenerator = new TagChangeLogGenerator(context, jfsResponse, bookmark, ChangeEntry.ChangeType.REMOVED, Arrays.asList(tags));
                        ChangeLogGeneratorCommand changeLogGeneratorCommand = ChangeLogGeneratorCommand.create(context, new TagServiceInternal(), changeLogGenerator, changeSet);
                        changeLogGeneratorCommand.call();
                    }
                    
                    for(String tag : tags) {
                        // Here the resource URL is passed as given, whereas tagPublicly first
                        // makes it relative to the tag base.
                        TaggedResourcesUtil.removeFromTaggedResources(tag, new String[]{resourceUrl}, context);
                    }
                    return HttpServletResponse.SC_OK;
                }
                return HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
            }
            return HttpServletResponse.SC_OK;
        }        

		//if we arrived here it is a frontside link for which a bookmark does not exist yet.
		//So we create an untagged bookmark for it in the root folder.
		String projectUrl = context.getJfsOwningContext();
		// The project comes from the context's JFS owning context first, and from a lookup on the
		// resource only when that is null.
		if(projectUrl == null){
			projectUrl = context.getService(IProjectAreaService.class).getProjectForResource(resourceUrl, context);
		}
		ProjectContext projectContext = new ProjectContext(projectUrl);
		String resourceUrlRel = RelativeUriUtil.getRelativeUri(resourceUrl, RelativeUriHelper.getBookmarkUrl());
		String rootFolder = context.getService(IFolderHelper.class).getRootFolder(projectContext.getOwningContextUrl(), context);

		// With no tags passed, createBookmark logs a folder entry for the root folder instead of a
		// tag entry.
		return BookmarkUtil.createBookmark(resourceUrlRel, context, rootFolder, Scope.PUBLIC, projectContext);
    }


    /**
     * Private counterpart of untagPublicly. When the user has no private bookmark, a new private
     * bookmark without tags is created.
     */
    public static int untagPrivately(String resourceUrl, IInternalHttpServiceExecutionContext context, String...tags) throws Exception {
        // assume resource is a frontside link
        
        String currentUser = context.getService(IProjectAreaService.class).getCurrentUser(context);
        // The same private-bookmark query as in tagPrivately, except that the resource URL is used
        // as passed instead of being resolved against the bookmark base.
        QueryResults queryResults = QueryServiceUtil.query(new StringBuilder("nav:about=<").append(encodeUriReference(resourceUrl)).append("> and nav:scope=\"private\" and dc:creator=<").append(encodeUriReference(currentUser)).append(">").toString(), null, null, context, true);
        if(queryResults != null && !queryResults.getResults().isEmpty()) {
            String bookmarkUrl = queryResults.getResults().get(0).getBindingByName("resource").getUri();
            bookmarkUrl = getBookmarkStorageLocation(bookmarkUrl);
            
            Bookmark bookmark = getBookmark(bookmarkUrl, context);
            if(bookmark.getResourceUrl() != null) {

                bookmark.removeTagUrls(tags);
                    
                HttpResponse jfsResponse = updateBookmark(bookmark, context, null);
                if(jfsResponse != null && jfsResponse.getStatusLine().getStatusCode() == HttpServletResponse.SC_OK) {
                    for(String tag : tags) {
                        TaggedResourcesUtil.removeFromTaggedResources(tag, new String[]{resourceUrl}, context);
                    }
                    return HttpServletResponse.SC_OK;
                }
                return HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
            }
            return HttpServletResponse.SC_OK;
        }        

		//if we arrived here it is a frontside link for which a bookmark does not exist yet.
		//So we create an untagged private bookmark for it.
		String projectUrl = context.getService(IProjectAreaService.class).getProjectForResource(resourceUrl, context);
		// The project for the new private bookmark comes only from the resource lookup. It is used
		// for the request context, since a private bookmark gets no folder.
		ProjectContext projectContext = new ProjectContext(projectUrl);
		String resourceUrlRel = RelativeUriUtil.getRelativeUri(resourceUrl, RelativeUriHelper.getBookmarkUrl());

		return BookmarkUtil.createBookmark(resourceUrlRel, context, null, Scope.PRIVATE, projectContext);
    }

    
    /**
     * Deletes the public bookmark of a resource. If the bookmark can be read, its resource URL is
     * first removed from its parent folder's and each tag's contained resources. The DELETE is
     * then sent to the computed storage URL even when no bookmark was read, and its status is
     * returned unchanged.
     */
    public static int deleteBookmark(String resourceUrl, IInternalHttpServiceExecutionContext context) throws Exception {
        String bookmarkUrl = null;
   
        bookmarkUrl = getBookmarkUrl(resourceUrl, Scope.PUBLIC, context);
        Bookmark bookmark = getPublicBookmark(resourceUrl, context);
        
        // The project is looked up from the bookmark's storage URL rather than from the resource.
        String projectUrl = context.getService(IProjectAreaService.class).getProjectForResource(bookmarkUrl, context);
        ProjectContext projectContext = new ProjectContext(projectUrl);
        
        if (bookmark != null && bookmark.getResourceUrl() != null) {
        
	        if (bookmark.getParentFolder() != null)
	        	context.getService(IContainedResourcesService.class).removeFromContainedResources(bookmark.getParentFolder(), new String[] {bookmark.getResourceUrl()}, null, context, projectContext);
	        
	        for (String tag : bookmark.getTagUrls()) {
	        	context.getService(IContainedResourcesService.class).removeFromContainedResources(tag, new String[] {bookmark.getResourceUrl()}, null, context, projectContext);
	        }
        }

        int rc = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
        IHttpClientWrapperService httpClient = context.getService(IHttpClientWrapperService.class);
        // Sent outside any try block, so the response is finalized only when reading its status
        // does not throw.
        HttpResponse jfsResponse = httpClient.deleteResource(bookmarkUrl, "*", context.getRequest());
        rc = jfsResponse.getStatusLine().getStatusCode();
        httpClient.finalizeResponse(jfsResponse);
        
        return rc;
    }
    
    //get the public bookmark for the resource returns null if it does not exist
    public static Bookmark getPublicBookmark(String resourceUrl, IInternalHttpServiceExecutionContext context) throws Exception {
    	// The public URL is computed from the slug without a query, so existence is decided by the
    	// GET in getBookmark.
    	String bookmarkUrl = getBookmarkUrl(resourceUrl, Scope.PUBLIC, context);
        return getBookmark(bookmarkUrl, context);
    }
    
    public static Bookmark getPublicBookmarkInBaseline(String resourceUrl, String baselineUrl, IInternalHttpServiceExecutionContext context) throws Exception {        
    	// Resolves the bookmark revision that belongs to the baseline before reading it.
    	String bookmarkUrl = getBookmarkUrlInBaseline(resourceUrl, baselineUrl, Scope.PUBLIC, context); 
        return getBookmark(bookmarkUrl, context);
    }

    //get the private bookmark of the resource for the current user returns null if it does not exist
    public static Bookmark getPrivateBookmark(String resourceUrl, IInternalHttpServiceExecutionContext context) throws Exception {
        // The private URL requires a query, so a null URL here, meaning no match, yields a null
        // bookmark without any GET.
        String bookmarkUrl = getBookmarkUrl(resourceUrl, Scope.PRIVATE, context);
        return getBookmark(bookmarkUrl, context);
    }

    public static Bookmark getPrivateBookmarkInBaseline(String resourceUrl, String baselineUrl, IInternalHttpServiceExecutionContext context) throws Exception {       
    	// Private lookup limited to bookmarks in the given baseline.
    	String bookmarkUrl = getBookmarkUrlInBaseline(resourceUrl, baselineUrl, Scope.PRIVATE, context);
        return getBookmark(bookmarkUrl, context);
    }

    //return the bookmark or null if it does not exist
    private static Bookmark getBookmark(String bookmarkUrl, IInternalHttpServiceExecutionContext context) throws Exception {
        
        // Stays null for a null URL, for a null response, or for any status other than 200.
        Bookmark bookmark = null;
        if(bookmarkUrl != null) {
            
            IHttpClientWrapperService httpClient = context.getService(IHttpClientWrapperService.class);
            HttpResponse jfsResponse = httpClient.getResource(bookmarkUrl, context.getRequest());
            try {
                InputStream bookmarkContent = null;
                if (jfsResponse != null && jfsResponse.getStatusLine().getStatusCode() == HttpServletResponse.SC_OK) {
                    bookmarkContent = jfsResponse.getEntity().getContent();
                    // Parsing happens inside the try, before finalizeResponse in the finally block
                    // releases the response.
                    bookmark = new Bookmark(bookmarkUrl, bookmarkContent);
                }
            } finally {
                httpClient.finalizeResponse(jfsResponse);
            }
       }
        return bookmark;
    }
    
    /**
     * For public scope, returns the storage location built from the resource's slug, without
     * checking that it exists. For private scope, queries the bookmark graph for the current
     * user's private bookmark about the resource and returns its storage location, or null when
     * nothing matches.
     */
    public static String getBookmarkUrl(String resourceUrl, Scope scope, IInternalHttpServiceExecutionContext context) throws Exception {
        
        String bookmarkUrl = null;
        //current user
        if(Scope.PRIVATE == scope) {
            String currentUser = context.getService(IProjectAreaService.class).getCurrentUser(context);
            
            // Project area for this request is read from the request
            String projectUrl = context.getService(IProjectAreaService.class).getProjectForContext(context.getRequest());
            // The project named in the request takes precedence, and the resource's own project is
            // used only when the request has none.
            if (projectUrl == null) {
                // Need to retrieve project area from underlying resource
                projectUrl = context.getService(IProjectAreaService.class).getProjectForResource(resourceUrl, context);
            }
            
            Map<String, String[]> queryParamMap = new HashMap<String, String[]>();
            // The query is scoped to a project only when one was found. For example, null or ""
            // adds no "context" parameter.
            if (projectUrl != null && projectUrl.length() > 0)
            {
                queryParamMap.put("context", new String[]{projectUrl});
            }
            
            // Unlike the queries in tagPrivately and untagPrivately, this one names the
            // "RRS_graph" graph and passes the context parameter map.
            QueryResults queryResults = QueryServiceUtil.query(new StringBuilder("nav:about=<").append(encodeUriReference(resourceUrl)).append("> and nav:scope=\"private\" and dc:creator=<").append(encodeUriReference(currentUser)).append(">").toString(), new String[]{"RRS_graph"}, null, context, queryParamMap, true);   
            if(queryResults != null && !queryResults.getResults().isEmpty()) {
                bookmarkUrl = queryResults.getResults().get(0).getBindingByName("resource").getUri();
                bookmarkUrl = getBookmarkStorageLocation(bookmarkUrl);
            }
        } else {
            bookmarkUrl = getBookmarkStorageLocation(resourceUrl);
        }
        
        return bookmarkUrl;
    }

    /**
     * Same as getBookmarkUrl but tied to a baseline. The private lookup adds an inBaseline
     * condition to the query. The public lookup turns the resource into the bookmark's front-side
     * URL, asks for that URL's revision in the baseline, and maps the revision's slug onto the
     * storage collection.
     */
    public static String getBookmarkUrlInBaseline(String resourceUrl, String baselineUrl, Scope scope, IInternalHttpServiceExecutionContext context) throws Exception {
        String bookmarkUrl = null;
        if(Scope.PRIVATE == scope) {
            String currentUser = context.getService(IProjectAreaService.class).getCurrentUser(context);
            
            QueryResults queryResults = QueryServiceUtil.query(new StringBuilder("nav:about=<").append(encodeUriReference(resourceUrl)).append("> and nav:scope=\"private\" and inBaseline=<").append(encodeUriReference(baselineUrl)).append("> and dc:creator=<").append(encodeUriReference(currentUser)).append(">").toString(), null, null, context, true );   
            if(queryResults != null && !queryResults.getResults().isEmpty()) {
                bookmarkUrl = queryResults.getResults().get(0).getBindingByName("resource").getUri();
                bookmarkUrl = getBookmarkStorageLocation(bookmarkUrl);
            }
        } else {
            bookmarkUrl = getBookmarkFrontsideLocation(resourceUrl);
            bookmarkUrl = QueryServiceUtil.getResourceRevisionForBaseLine(bookmarkUrl, baselineUrl, context);
            bookmarkUrl = getBookmarkStorageLocation(bookmarkUrl);
        }
        return bookmarkUrl;
    }


    // percent-encodes characters that are not allowed inside a <...> URI reference of a query
    private static String encodeUriReference(String uri) {
        // Each character at or below 0x20, and each of < > " { } | \ ^ `, becomes '%' plus two
        // uppercase hex digits, and all other characters, including non-ASCII ones, are kept. For
        // example, "a b>c" becomes "a%20b%3Ec". Null input returns null.
        if (uri == null)
            return null;
        StringBuilder sb = new StringBuilder(uri.length());
        for (char c : uri.toCharArray()) {
            if (c <= 0x20 || c == '<' || c == '>' || c == '"' || c == '{' || c == '}' || c == '|' || c == '\\' || c == '^' || c == '`') {
                sb.append('%').append(String.format("%02X", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    private static String getSlug(String resourceUrl) {
        String slug = null;
        // The index is one past the last '/'. For example, "x/y/abc" gives 3 + 1 = 4 and slug
        // "abc", while a string with no '/' gives -1 + 1 = 0 and a null slug.
        int index = resourceUrl.lastIndexOf("/") + 1;
        if(index > 0)
            slug = resourceUrl.substring(index);
        return slug;
    }
    
    /**
     * Fills one-element output arrays, which must have at least one slot. token[0] is set only
     * when the request parameter "accessToken" holds an OAuthAccessToken and is otherwise left as
     * it was. consumer[0] always receives the configured OAuth consumer properties.
     */
    public static void getConsumerAndToken(IInternalHttpServiceExecutionContext context, OAuthAccessToken[] token,
            OAuthConsumerProperties[] consumer) {
        Object object = context.getRequest().getParams().getParameter("accessToken");
        if (object instanceof OAuthAccessToken) {
            token[0] = (OAuthAccessToken) object;
        }
        
        IConfig config = null;
        config = Config.getInstance();
        
        if (config == null) {
            // Fails fast when no configuration exists, instead of leaving consumer[0] unset.
            throw new IllegalStateException("Configuration Properties are not initialized");
        }
        consumer[0] = config.getOAuthConsumerProperties();
    }
    
    public static String getBookmarkStorageLocation(String frontsideUrl) {
        // Null input returns null, which lets callers pass an unresolved query result straight
        // through.
        if(frontsideUrl == null)
            return null;
        
        String slug = getSlug(frontsideUrl);
        // For example, ".../bookmarks/abc" maps to the storage base URL, then the bookmarks
        // namespace, then "/abc". This is also where createBookmark's slug places a public
        // bookmark.
        return Config.getInstance().getJFSStorageUrl() + RRCConstants.Service.Bookmarks.getNamespace() + "/" + slug;
    }

    public static String getBookmarkFrontsideLocation(String frontsideUrl) {
        
        // Builds the front-side URL (front-side base, then "/", then the bookmarks service name,
        // then "/" and the slug), which getBookmarkUrlInBaseline hands to the baseline revision
        // lookup.
        String slug = getSlug(frontsideUrl);
        return Config.getInstance().getRDMFrontSideURL() + "/" + RRCConstants.Service.Bookmarks.getName() + "/" + slug;
    }

    
}
