/*
 * Builds an RDF change-log model that records one comment change from the fronting server's HTTP
 * response. createChangeLog copies the response's id, user and modified time into a ChangeLog and
 * adds each resource URI as an artifact. It then sets the context's owning context and adds one
 * entry from createChangeEntry whose source and value are the response location.
 */
package com.ibm.rdm.fronting.server.services.comments.internal;

import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.rdm.fronting.server.common.history.ChangeEntry;
import com.ibm.rdm.fronting.server.common.history.ChangeLog;
import com.ibm.rdm.fronting.server.common.history.IChangeLogGenerator;
import com.ibm.rdm.fronting.server.common.jena.core.RRMHistory;
import com.ibm.rdm.fronting.server.common.util.RelativeUriUtil;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.services.history.ChangeLogUtil;
import com.ibm.rdm.fronting.server.util.RelativeUriHelper;

import java.util.List;
import java.util.UUID;

import org.apache.http.HttpMessage;

public class CommentChangeLogGenerator implements IChangeLogGenerator {

	private ChangeEntry.ChangeType changeType;
	private IInternalHttpServiceExecutionContext context;
	private HttpMessage frontingServerResponse;
	private final List<String> resourceUris;

	/**
	 * The list is stored as given, not copied; null is allowed and means no artifacts.
	 */
	public CommentChangeLogGenerator(IInternalHttpServiceExecutionContext context, HttpMessage frontingServerResponse,
			ChangeEntry.ChangeType changeType, List<String> resourceUris) {

		this.context = context;
		this.frontingServerResponse = frontingServerResponse;
		this.changeType = changeType;
		this.resourceUris = resourceUris;
	}

	public Model createChangeLog() throws Exception {
		Model model = null;
		ChangeLog changeLog = new ChangeLog();

		
		// Nothing reassigns this, so every entry gets a null previous source URI.
		String previousRevisionUri = null;

		// based on the comment uri
		String location = ChangeLogUtil.getLocationFromResponse(frontingServerResponse, context);

		ChangeLogUtil.setIdFromResponse(frontingServerResponse, changeLog);
		ChangeLogUtil.setUserFromResponse(frontingServerResponse, changeLog);
		ChangeLogUtil.setModifiedFromResponse(frontingServerResponse, changeLog);		

		// set the appropriate metadata attributes
		changeLog.setOriginatedFrom(ChangeLog.OriginatedFrom.Client);

		if (resourceUris != null) {
			for (String resourceUri : resourceUris) {
				// Each URI is resolved against the comment URL, so relative URIs are stored as
				// absolute artifact URLs.
				String resourceUrl = RelativeUriUtil.resolveRelativeUri(RelativeUriHelper.getCommentUrl(), resourceUri);
				changeLog.addArtifact(resourceUrl);
			}
		}
		String jfsOwningContext = context.getJfsOwningContext();
		changeLog.setOwningContext(jfsOwningContext);

		ChangeEntry changeEntry = createChangeEntry(location, previousRevisionUri);
		// The location is both the entry's source URI and its value resource.
		changeEntry.setValueResource(location);

		changeLog.getChangeEntries().add(changeEntry);

		model = changeLog.getModel();

		return model;
	}

	private ChangeEntry createChangeEntry(String location, String previousRevisionUri) {
		ChangeEntry changeEntry = new ChangeEntry();

		// A new random UUID on each call gives every entry its own urn:uuid identifier.
		String id = UUID.randomUUID().toString();
		changeEntry.setIdentifier("urn:uuid:" + id); 
		
		changeEntry.setChangeEvent(RRMHistory.CHANGE_EVENT.COMMENT);
		// The change type is passed to the constructor; the event is always COMMENT.
		changeEntry.setChangeType(changeType);

		// sourceUri should identify the resource that has changed (based on the
		// location header)
		changeEntry.setSourceUri(location);
		changeEntry.setPreviousSourceUri(previousRevisionUri);

		return changeEntry;
	}

}
