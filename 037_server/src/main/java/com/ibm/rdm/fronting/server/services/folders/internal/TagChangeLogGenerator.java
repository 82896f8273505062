/*
 * Builds the change-log RDF model for a tag operation on a bookmarked artifact. The log's id,
 * user, modification time and location come from the fronting-server response, and its artifacts
 * are the bookmark's resource and each tag. One TAG entry is added per tag, with the tag's
 * revision as its value, read from the Content-Location of a HEAD on the tag. Each HEAD response
 * is released before the next tag is processed.
 */
package com.ibm.rdm.fronting.server.services.folders.internal;

import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.rdm.fronting.server.common.history.ChangeEntry;
import com.ibm.rdm.fronting.server.common.history.ChangeLog;
import com.ibm.rdm.fronting.server.common.history.IChangeLogGenerator;
import com.ibm.rdm.fronting.server.common.jena.core.RRMHistory;
import com.ibm.rdm.fronting.server.common.util.RelativeUriUtil;
import com.ibm.rdm.fronting.server.core.internal.IHttpClientWrapperService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.services.history.ChangeLogUtil;
import com.ibm.rdm.fronting.server.util.Bookmark;
import com.ibm.rdm.fronting.server.util.RelativeUriHelper;

import java.util.List;
import java.util.UUID;

import javax.servlet.http.HttpServletResponse;

import org.apache.http.Header;
import org.apache.http.HttpMessage;
import org.apache.http.HttpResponse;

public class TagChangeLogGenerator implements IChangeLogGenerator {

    private final Bookmark bookmark;
    /**
     * Iterated without a null check, so callers must pass a list. An empty list gives a log with
     * no change entries.
     */
    private List<String> tags = null;
    private ChangeEntry.ChangeType changeType;
    private IInternalHttpServiceExecutionContext context;
    private HttpMessage frontingServerResponse;
    
    public TagChangeLogGenerator(IInternalHttpServiceExecutionContext context, HttpMessage frontingServerResponse
            , Bookmark bookmark, ChangeEntry.ChangeType changeType, List<String> tags) {
        super();
        this.context = context;
        this.frontingServerResponse = frontingServerResponse;
        this.bookmark = bookmark;
        this.changeType = changeType;
        this.tags = tags;
    }

    @Override
    public Model createChangeLog() throws Exception {
        Model model = null;

        ChangeLog changeLog = new ChangeLog();
        
        // Never reassigned, so every entry's previous-source URI is null.
        String previousRevisionUri = null;
        
        // This location is used as the source URI of every entry.
        String location = ChangeLogUtil.getLocationFromResponse(frontingServerResponse, context);
        ChangeLogUtil.setIdFromResponse(frontingServerResponse, changeLog);
        ChangeLogUtil.setUserFromResponse(frontingServerResponse, changeLog);
        ChangeLogUtil.setModifiedFromResponse(frontingServerResponse, changeLog);
        
        changeLog.setOriginatedFrom(ChangeLog.OriginatedFrom.Client);

        String resourceUrl = bookmark.getResourceUrl();

        // The bookmarked resource is listed as an artifact only when the bookmark has a resource
        // URL.
        if (resourceUrl != null) {
            String resourceFull = RelativeUriUtil.resolveRelativeUri(RelativeUriHelper.getRequirementUrl(), resourceUrl);
            changeLog.addArtifact(resourceFull);
        }
        
        String jfsOwningContext = context.getJfsOwningContext();
        changeLog.setOwningContext(jfsOwningContext);
        
        for (String tag : tags) {
            ChangeEntry changeEntry = createChangeEntry(location, previousRevisionUri);
            
            // Tag identifiers are resolved against the tag base URL. The resolved URL is listed as
            // an artifact, HEADed, and used as the fallback value.
            String tagFullUrl = RelativeUriUtil.resolveRelativeUri(RelativeUriHelper.getTagUrl(), tag);
            changeLog.addArtifact(tagFullUrl);
                                    
            // Defaults to the unversioned tag URL when the HEAD is not OK or gives no usable
            // Content-Location.
            String tagRevision = tagFullUrl;
            IHttpClientWrapperService httpClient = context.getService(IHttpClientWrapperService.class);
            HttpResponse headResponse = null;
            try{
                /* Get the revision of the tag by issuing a head */
                headResponse = httpClient.headResource(tagFullUrl, context.getRequest());
                
                if((headResponse != null) && (headResponse.getStatusLine().getStatusCode() == HttpServletResponse.SC_OK)){
                    Header firstHeader = headResponse.getFirstHeader("Content-Location");
                    if(firstHeader != null){
                        String value = firstHeader.getValue();
                        if (value != null && value.length() > 0) {
                            tagRevision = value;
                        }
                    }
                }
            } finally {
                // Only a response that was actually returned is released, including when the HEAD
                // throws after returning.
                if(headResponse != null){
                    httpClient.finalizeResponse(headResponse);
                }
            }
            changeEntry.setValueResource(tagRevision);
            
            changeLog.getChangeEntries().add(changeEntry);
        }
        
        model = changeLog.getModel();
     
        return model;
    }
    
    /**
     * Gives each entry a fresh random urn:uuid identifier, the TAG event, the generator's change
     * type and the shared source and previous-source URIs.
     */
    private ChangeEntry createChangeEntry(String location, String previousRevisionUri) {
        ChangeEntry changeEntry = new ChangeEntry();
        String id = UUID.randomUUID().toString();
        changeEntry.setIdentifier("urn:uuid:" + id);
        changeEntry.setChangeEvent(RRMHistory.CHANGE_EVENT.TAG);
        changeEntry.setChangeType(changeType);
        changeEntry.setSourceUri(location);
        changeEntry.setPreviousSourceUri(previousRevisionUri);
        return changeEntry;
    }


}
