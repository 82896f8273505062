/*
 * Serves a stored query listing recent comments for the resource contexts named in the "context"
 * request parameter. computeResults may flush pending change events first. It then resolves a
 * local configuration, deriving it from a global configuration when needed, and reads up to 100
 * comment entries through primComputeRecentComments. Each entry is expanded into one ResultInfo
 * per directed-to target. An entry is dropped when its artifact no longer exists, and a valid JTS
 * project resource context is rewritten to a component project URI. generateResults then inserts a
 * modifiedSinceDuration element into the generated feed, while computeResults sets an ETag from
 * the hash of the entry list.
 */
package com.ibm.rdm.fronting.server.services.storedqueries.internal.runtime;

import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.ServiceManager;
import com.ibm.rdm.fronting.server.common.comment.Author;
import com.ibm.rdm.fronting.server.common.comment.Comment;
import com.ibm.rdm.fronting.server.common.comment.CommentEntry;
import com.ibm.rdm.fronting.server.common.recentartifact.Artifact;
import com.ibm.rdm.fronting.server.common.util.XMLUtil;
import com.ibm.rdm.fronting.server.common.vvc.ComponentProjectUris;
import com.ibm.rdm.fronting.server.core.changeevents.RRSEventDispatcher;
import com.ibm.rdm.fronting.server.core.http.RestParams;
import com.ibm.rdm.fronting.server.core.internal.InternalHttpExecutionContext;
import com.ibm.rdm.fronting.server.core.storage.IStorageService;
import com.ibm.rdm.fronting.server.core.storage.Storage06Params;
import com.ibm.rdm.fronting.server.core.storage.StorageParams;
import com.ibm.rdm.fronting.server.exception.GoneException;
import com.ibm.rdm.fronting.server.services.process.IProjectAreaService;
import com.ibm.rdm.fronting.server.services.recentfeeds.internal.RecentCommentsManager;
import com.ibm.rdm.fronting.server.services.storedqueries.internal.model.StoredQueryModel;
import com.ibm.rdm.fronting.server.services.vvc.IJAFConfigurationManagementService;
import com.ibm.rdm.fronting.server.util.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Stored query returning the recently updated comments of the given resource contexts.
 */
public class GetUpdatedCommentsQuery extends ProgrammaticStoredQueryExecutor {
    /**
     * Flattened, string-only view of one comment entry for one directed-to target; it supplies
     * both the result identifier and the result properties.
     */
    private static class ResultInfo implements Comparable<ResultInfo> {
        /**
         * Create result info from comment Atom feed entry
         * @param entry the comment Atom feed entry
         * @return the result information
         */
        public static ResultInfo[] create(final CommentEntry entry) {
            // Compute direct targets
            List<String> directedTo = entry.getContent().getComment().getDirectedTo();
            // A comment with no targets still produces exactly one result, whose directedTo stays
            // null and is later left out of the properties.
            if (directedTo == null || directedTo.isEmpty()) {
                // Arrays.asList with a single null element gives a list of size 1, so the loop
                // below runs once.
                directedTo = Arrays.asList((String) null); // one null object
            }

            // For example, a comment directed to two users yields two infos that share every field
            // except directedTo.
            ResultInfo[] infos = new ResultInfo[directedTo.size()];
            // create one info for each target the comment is directed to
            for (int i = 0; i < infos.length; i++) {
                infos[i] = new ResultInfo();
                // Only comment title, text, artifact title and module title are XML-escaped here;
                // URIs and the other fields are copied as they are.
                infos[i].commentTitle = XMLUtil.escapeStringForXML(entry.getTitle());
                Comment comment = entry.getContent().getComment();
                infos[i].isResolved = comment.getIsResolved();
                infos[i].locationId = comment.getLocationId();
                infos[i].priority = comment.getPriority();
                infos[i].rootComment = comment.getRootComment();
                infos[i].parentComment = comment.getParentComment();
                infos[i].reviewId = comment.getReviewId();
                infos[i].text = XMLUtil.escapeStringForXML(comment.getText());

                Artifact artifact = entry.getArtifact();
                infos[i].commentUrl = entry.getLink().getHref();
                infos[i].modified = entry.getUpdated();
                Author author = entry.getAuthor();
                // Without an author, contributor stays null but the property is still added later.
                if (author != null) {
                    infos[i].contributor = author.getName();
                }
                infos[i].directedTo = directedTo.get(i);
                
                // Artifact subtype information
                infos[i].artifactUrl = artifact.getResourceUri();
                infos[i].artifactTitle = XMLUtil.escapeStringForXML(artifact.getName());
                
                // Module fields stay null when the artifact has none, which makes
                // getResultProperties omit them.
                if(artifact.getModule() != null) {
                	infos[i].module = artifact.getModule();
                }
                if(artifact.getModuleName() != null) {
                	infos[i].moduleTitle = XMLUtil.escapeStringForXML(artifact.getModuleName());
                }

                infos[i].artifactIdentifier = artifact.getIdentifier();
                infos[i].artifactArtifactFormat = artifact.getFormat();
                infos[i].artifactObjectType = artifact.getObjectType();
                infos[i].artifactResourceContext = artifact.getResourceContextUri();
                infos[i].artifactWrappedReourceMimeType = artifact.getWrappedResourceMimeType();
            }
            return infos;
        }

        /**
         * Negates the comparison of the modified strings so that larger values sort first; a null
         * modified on either side throws NullPointerException.
         */
        public int compareTo(ResultInfo other) {
            return this.modified.compareTo(other.modified) * -1;
        }

        /**
         * Builds the properties in a fixed order. Only directedTo, wrappedResourceMimeType, module
         * and moduleTitle are skipped when null; every other property is added even if its value
         * is null.
         */
        public List<ResultProperty> getResultProperties() {
            List<ResultProperty> props = new ArrayList<ResultProperty>();
            props.add(PrimitiveResultProperty.create("modified", modified));
            props.add(UriResultProperty.create("contributor", contributor));
            if (directedTo != null)
                props.add(UriResultProperty.create("directedTo", directedTo));
            
            // Artifact subtype information
            props.add(UriResultProperty.create("resourceUri", artifactUrl));
            props.add(PrimitiveResultProperty.create("title", artifactTitle)); 
            props.add(PrimitiveResultProperty.create("identifier", artifactIdentifier)); 
            props.add(UriResultProperty.create("ArtifactFormat", artifactArtifactFormat)); 
            props.add(UriResultProperty.create("ofType", artifactObjectType));
            props.add(UriResultProperty.create("resourceContext", artifactResourceContext));
            if (artifactWrappedReourceMimeType != null)
                props.add(PrimitiveResultProperty.create("wrappedResourceMimeType", artifactWrappedReourceMimeType));
            
            props.add(PrimitiveResultProperty.create("commentTitle", commentTitle)); 
            props.add(PrimitiveResultProperty.create("isResolved", isResolved)); 
            props.add(PrimitiveResultProperty.create("locationId", locationId)); 
            props.add(PrimitiveResultProperty.create("priority", priority)); 
            props.add(PrimitiveResultProperty.create("rootComment", rootComment)); 
            props.add(PrimitiveResultProperty.create("parentComment", parentComment)); 
            props.add(PrimitiveResultProperty.create("reviewId", reviewId)); 
            props.add(PrimitiveResultProperty.create("text", text)); 
            if (module != null) {
                props.add(UriResultProperty.create("module", module));
            }
            if (moduleTitle != null)
                props.add(PrimitiveResultProperty.create("moduleTitle", moduleTitle)); 

            return props;
        }

        /**
         * commentUrl becomes the result identifier; it is not emitted as a property.
         */
        String commentUrl;// URL
        String modified;// Updated
        String contributor;// Contributor
        String directedTo;// For each directedTo
        String artifactUrl;
        String artifactTitle;
        String artifactIdentifier;
        String artifactArtifactFormat;
        String artifactObjectType;
        String artifactResourceContext;
        String artifactWrappedReourceMimeType;
        String commentTitle;
        String isResolved;
        String locationId;
        String priority;
        String reviewId;
        String text;
        String rootComment;
        String parentComment;
        String module;
        String moduleTitle;
    }

    /** Logger for this class */
    private static Log logger = LogFactory.getLog(GetUpdatedCommentsQuery.class);

    /**
     * {@inheritDoc}
     */
    @Override
    protected Results computeResults(InternalHttpExecutionContext context, StoredQueryModel storedQuery,
    		Map<String, StoredQueryParameterObject> parameters, Map requestMap) throws Exception {

        List<Result> results = new ArrayList<Result>();

        // Only the first array element is used, split on commas, so several contexts arrive as one
        // comma-separated value.
        String[] resourceContexts = (String[]) requestMap.get("context");

        if (resourceContexts != null) {
        	//Check to see if we should flush all pending RRC events
        	Object flushEventsValue = requestMap.get("flushEvents");
        	// The mere presence of flushEvents triggers the flush; its value is ignored. The flush
        	// happens before the recent comments are read.
        	if (flushEventsValue != null ){
        		RRSEventDispatcher rrsEventDispatcher = (RRSEventDispatcher) ServiceManager.getService(this, RRSEventDispatcher.class);
        		rrsEventDispatcher.flushPendingEvents();
        	}
        	String vvcConfig = context.getConfiguration();
        	// With only a global configuration, the local one is derived from it. This expects the
        	// project and component request parameters to be present, and it sets the project
        	// context and X-Component header before the lookup.
        	if (vvcConfig == null) {
	        	//This is a global configuration, have to reset project context to get vvc configuration
	        	String gc = context.getGlobalConfiguration();
	        	if (gc != null ) {
	        		String[] jtsProjectContexts = (String[]) requestMap.get(StoredQueryModel.PROJECT.getName());
	        		String[] components = (String[]) requestMap.get(StoredQueryModel.COMPONENT.getName());
	        		context.setProjectContext(jtsProjectContexts[0]);
	        		context.getRequest().setHeader("X-Component",components[0]);
	        		vvcConfig = context.getConfigurationFromGlobalConfigurationandRequest(gc,context);
	        	}
        	}
            // At most 100 recent comment entries are requested for the given contexts and
            // configuration.
            List<CommentEntry> recentComments = primComputeRecentComments(parameters, resourceContexts[0].split(","), 100, vvcConfig);

            IJAFConfigurationManagementService vvc = (IJAFConfigurationManagementService) (Activator.getInstance().getService(IJAFConfigurationManagementService.class));
            IProjectAreaService pas = (IProjectAreaService)Activator.getInstance().getService(IProjectAreaService.class);
            // Component of the resolved configuration, used below to turn JTS project areas into
            // component project URIs.
            String componentUri = vvc.getComponent(vvcConfig);

            for (CommentEntry entry : recentComments) {
                for (ResultInfo rInfo : ResultInfo.create(entry)) {
                    //Before we add the result, we will check the artifact to see if it still exists
                    try {
                    	Storage06Params.IPrecondition precondition = null;

                    	// REST requests pass their own If-Match / If-None-Match precondition to
                    	// the existence check; otherwise a precondition with neither header is
                    	// used.
                    	if (context.getParams() instanceof RestParams){
                    		precondition = ((RestParams)context.getParams()).getPrecondition();
                    	} else {
                    		precondition = new Storage06Params.IPrecondition() {
								
								@Override
								public String getIfNoneMatch() {
									return null;
								}
								
								@Override
								public String getIfMatch() {
									return null;
								}
							};
                    	}

                    	// Comments can refer to artifacts which have been deleted, so check that the
                    	// artifact still exists; a deleted one raises a GoneException
                        StorageParams sp = Storage06Params.builder().configurationUri(Storage06Params.makeConfigSpecForUri(vvcConfig))
                                .changesetId(Storage06Params.CHECK_RETRIEVE_CHANGESET).changesetDescription(Storage06Params.CHECK_RETRIEVE_CHANGESET)
                                .precondition(precondition).uri(rInfo.artifactUrl).item(Storage06Params.CHECK_RETRIEVE_ITEM).build();
                        IStorageService.CHECK.create(sp).execute();
                        String resourceContext = rInfo.artifactResourceContext;
                    	// Only contexts that the project area service accepts as valid projects
                    	// are rewritten; any other value is kept unchanged.
                    	if(resourceContext != null && pas.isValidProject(resourceContext)){
                    		String componentProjectUri = ComponentProjectUris.componentProjectUriFromJtsProjectArea(resourceContext, componentUri);
                    		rInfo.artifactResourceContext = componentProjectUri;
                    	}
                    	
                    	// Targets of one comment share commentUrl, so several results can carry
                    	// the same identifier.
                    	results.add(Result.create(rInfo.commentUrl, rInfo.getResultProperties()));
                    } catch (GoneException ge) {
                    	// Artifact has been removed; leave it out of the feed instead of failing
                    	logger.debug("Resource was already removed - " + rInfo.artifactUrl);
                    } catch (Exception e) {
                        //Other errors are logged and the entry is skipped
                        logger.error(e.getCause());
                    }
                      
                }
            }
            //We are setting the ETag based on the hash of the recent comment entries
            context.getResponse().addHeader("ETag", "\"" + recentComments.hashCode() + "\"");
        }
        // No paging is applied; the total equals the number of results that passed the existence
        // check.
        return Results.create(results, results.size());
    }

    @Override
    protected String generateResults(InternalHttpExecutionContext context, StoredQueryModel storedQuery,
    		Map<String, StoredQueryParameterObject> parameters, boolean jsonRequested) throws Exception {
        // The superclass builds the feed first; this override only post-processes its text.
        String resultsFeed = super.generateResults(context, storedQuery, parameters, jsonRequested);
        if (resultsFeed != null) { // Now we add modified since duration
            // String.replace changes every occurrence of "</id><updated>". For example, a
            // configured duration of 30 inserts <modifiedSinceDuration>30</modifiedSinceDuration>
            // before each such updated element, and text without that sequence is unchanged.
            resultsFeed = resultsFeed.replace("</id><updated>",
                    "</id><modifiedSinceDuration>${MODIFIED_SINCE_DAYS}</modifiedSinceDuration><updated>".replace("${MODIFIED_SINCE_DAYS}",
                            Integer.toString(Config.getInstance().getRDMRecentCommentsQueryModifiedSinceDuaration())));
        }
        return resultsFeed;
    }

    /**
     * Overridable hook that delegates to the shared RecentCommentsManager instance; the parameters
     * map is not used here.
     */
    protected List<CommentEntry> primComputeRecentComments(Map<String, StoredQueryParameterObject> parameters,
            String[] resourceContexts, int maxSize, String vvcConfiguration) throws Exception {
        return RecentCommentsManager.INSTANCE.getRecentResources(resourceContexts, maxSize, vvcConfiguration);
    }
}
