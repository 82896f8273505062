package com.ibm.rdm.fronting.server.rrs.links.internal;

import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.rdm.fronting.server.common.history.ChangeEntry;
import com.ibm.rdm.fronting.server.common.history.ChangeLog;
import com.ibm.rdm.fronting.server.common.jena.core.RRMHistory;
import com.ibm.rdm.fronting.server.common.util.RelativeUriUtil;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.services.history.BaseChangeLogGenerator;
import com.ibm.rdm.fronting.server.services.history.ChangeLogUtil;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;
import com.ibm.rdm.fronting.server.util.RelativeUriHelper;

import java.util.UUID;

import org.apache.http.HttpMessage;
import org.apache.http.HttpResponse;

/**
 * Create a change log for a new link or deleted link.  Link changes are modeled as the creation and deletion of a 
 * relationship from one resource to another using that link type.
 * 
 * The sourceUri of the change entry contains the uri of the link.  
 * The subject and object of the change entry are the from resource and the to resource respectively,
 * and the change subject resource is the link type.
 */
public class LinkChangeLogGenerator extends BaseChangeLogGenerator
{
    /**
     * Builds a one-entry change log for a link add or removal. The from and to URIs go into the
     * entry's subject and object, and the link type becomes the change subject.
     */
    private final String locationFrom;
	private final String locationTo;
	private String linkType;
    private ChangeEntry.ChangeType changeType;
    private HttpMessage frontingServerResponse;
	
	public LinkChangeLogGenerator(IInternalHttpServiceExecutionContext serviceExecutionContext, HttpResponse frontingServerResponse, String locationFrom, String locationTo, String linkType, ChangeEntry.ChangeType changeType) {
        super(serviceExecutionContext);
        this.frontingServerResponse = frontingServerResponse;
        this.locationFrom = locationFrom;
        this.locationTo = locationTo;
        this.linkType = linkType;
        this.changeType = changeType;
	}
	

    /**
     * (non-Javadoc)
     * @see com.ibm.rdm.fronting.server.common.history.IChangeLogGenerator#createChangeLog()
     */
	public Model createChangeLog() throws Exception
	{
        Model changeLogModel = null;
        ChangeLog changeLog = new ChangeLog();

        String previousRevisionUri = null;
        // get the details of the affected resource from the repository response
        String location = ChangeLogUtil.getLocationFromResponse(frontingServerResponse, context);
        ChangeLogUtil.setIdFromResponse(frontingServerResponse, changeLog);
        ChangeLogUtil.setUserFromResponse(frontingServerResponse, changeLog);
        ChangeLogUtil.setModifiedFromResponse(frontingServerResponse, changeLog);
        String jfsOwningContext = context.getJfsOwningContext();  // e.g. /rm/process/project-area/_ABC
        changeLog.setOwningContext(jfsOwningContext);
       
        // other meta data
        changeLog.setOriginatedFrom(ChangeLog.OriginatedFrom.Client);

        String source = locationFrom;
		// Null ends are not recorded as artifacts, but the raw value, null or not, is still set on
		// the entry further down.
		if (locationFrom != null) {
	        // resolve it relative to the link service url
			source = RelativeUriUtil.resolveRelativeUri(RelativeUriHelper.getLinkUrl(), locationFrom);
			changeLog.addArtifact(source);
		}
		String dest = locationTo;
		if ( locationTo != null ) {
	        // resolve it relative to the link service url
			dest = RelativeUriUtil.resolveRelativeUri(RelativeUriHelper.getLinkUrl(), locationTo);
			changeLog.addArtifact(dest);
		}
        
		// The link itself is always added as an artifact, even when neither end is known.
		changeLog.addArtifact(location);
        // create a changeEntry describing the change to the link		
        ChangeEntry changeEntry = createChangeEntry(location, previousRevisionUri);

        IProjectTypeSystem typeSystem = context.getProjectTypeSystem();
        // This overwrites the field, so calling this method a second time would resolve an already
        // resolved URI.
        if ( linkType !=null ) {
	        // resolve it relative to the link service url
			linkType = RelativeUriUtil.resolveRelativeUri(RelativeUriHelper.getLinkUrl(), linkType);
			changeLog.addArtifact(linkType);
		}
        // The type URI is resolved first, so the revision lookup always gets the absolute form.
        String revisionedLinkType = getRevisionedTypeUri(typeSystem, linkType);
        changeEntry.setChangeSubjectResource(revisionedLinkType);       
        
        // The unresolved from and to values are stored here, not the resolved source and dest.
        changeEntry.setRdfObject(locationTo);
        changeEntry.setRdfSubject(locationFrom);
        
		changeLog.getChangeEntries().add(changeEntry);
    
        changeLogModel = changeLog.getModel();
        return changeLogModel;
    }
	

	private ChangeEntry createChangeEntry(String location, String previousRevisionUri) {
        ChangeEntry changeEntry = new ChangeEntry();
        // create the ChangeEntry identifier
        String id = UUID.randomUUID().toString();
        // A random UUID gives every entry a unique urn:uuid identifier, for example "urn:uuid:"
        // followed by a 36-character UUID.
        changeEntry.setIdentifier("urn:uuid:" + id);
        changeEntry.setChangeEvent(RRMHistory.CHANGE_EVENT.LINK);
        changeEntry.setChangeType(changeType);
        changeEntry.setSourceUri(location);
        // Always null from createChangeLog, since link changes carry no previous revision.
        changeEntry.setPreviousSourceUri(previousRevisionUri);
        return changeEntry;
	}
	
	

}
