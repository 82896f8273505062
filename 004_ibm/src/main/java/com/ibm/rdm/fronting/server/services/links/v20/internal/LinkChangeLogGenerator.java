/*
 * Records a link change in the history as a change log that holds one LINK change entry. The
 * constructor only stores the link's endpoints, type, user, time and change type, and
 * createChangeLog builds the log from them together with the project context, configuration and
 * component inherited from BaseChangeLogGenerator. Relative endpoint and link-type URIs are
 * resolved against the link service URL before they are listed as artifacts.
 */
package com.ibm.rdm.fronting.server.services.links.v20.internal;

import com.ibm.rdm.fronting.server.common.history.ChangeEntry;
import com.ibm.rdm.fronting.server.common.history.ChangeLog;
import com.ibm.rdm.fronting.server.common.jena.core.RRMHistory;
import com.ibm.rdm.fronting.server.common.util.RelativeUriUtil;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.rrs.modules.internal.history.ModuleChangeLogUtil;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.history.BaseChangeLogGenerator;
import com.ibm.rdm.fronting.server.services.history.ChangeLogUtil;
import com.ibm.rdm.fronting.server.util.RelativeUriHelper;

import java.util.UUID;

@SuppressWarnings("restriction")
public class LinkChangeLogGenerator extends BaseChangeLogGenerator {

	/**
	 * Copied onto the single change entry by createChangeEntry; never reassigned after
	 * construction.
	 */
	private final ChangeEntry.ChangeType changeType;
	private String sourceLocation;
	private String modified;
	private String user;
	private final String locationTo;
	/**
	 * Overwritten inside createChangeLog with its resolved absolute form, so calling
	 * createChangeLog a second time resolves an already absolute value.
	 */
	private String linkType;
	private final String locationFrom;

	public LinkChangeLogGenerator(IServiceResponse frontingServerResponse,		
			String sourceLocation, String modified, String user,
			String locationFrom, String locationTo, String linkType, ChangeEntry.ChangeType changeType
			) {
		
		this.sourceLocation = sourceLocation;
		this.modified = modified;
		this.user = user;
		this.locationFrom = locationFrom;
		this.locationTo = locationTo;
		this.linkType = linkType;
		this.changeType = changeType;
	}

	@Override
	public ChangeLog createChangeLog() throws Exception {
		ChangeLog changeLog = new ChangeLog();
		
		if (getChangeLogUri() != null)
			changeLog.setResourceURL(getChangeLogUri());
		
		// Link changes have no earlier revision, so the entry's previous source URI is always
		// null.
		final String previousRevisionUri = null;	
		changeLog.setContributor(user);
		changeLog.setModified(modified);
		
		ChangeLogUtil.setAuditID(changeLog);
			
		changeLog.setOwningContext(projectContext);
		changeLog.setOriginatedFrom(ChangeLog.OriginatedFrom.Client);
		setChangeLogChangeset(changeLog);

		String source = locationFrom;
		if (source != null) {
			// Relative link endpoints become absolute against the link service URL; an endpoint
			// under the resources service URL also sets the log's module from that artifact.
			source = RelativeUriUtil.resolveRelativeUri(RelativeUriHelper.getLinkUrl(), source);
			changeLog.addArtifact(source);
			if (source.startsWith(RRCConstants.Service.Resources.getFrontingUrl())) {
				ModuleChangeLogUtil.setModuleUrlFromArtifact(source, configuration, changeLog);
			}
		}

		String dest = locationTo;
		if (dest != null) {
			dest = RelativeUriUtil.resolveRelativeUri(RelativeUriHelper.getLinkUrl(), dest);
			changeLog.addArtifact(dest);
			if (dest.startsWith(RRCConstants.Service.Resources.getFrontingUrl())) {
				ModuleChangeLogUtil.setModuleUrlFromArtifact(dest, configuration, changeLog);
			}
		}
		// The resource whose links changed is listed as an artifact as well, after the two
		// endpoints.
		changeLog.addArtifact(sourceLocation);
		ChangeEntry changeEntry = createChangeEntry(sourceLocation, previousRevisionUri);
		if (linkType != null)
		{
			linkType = RelativeUriUtil.resolveRelativeUri(RelativeUriHelper.getLinkUrl(), linkType);
			changeLog.addArtifact(dest);
		}
		
		// The subject and object below keep the raw constructor values, not the resolved URIs
		// added as artifacts above.
		changeEntry.setChangeSubjectResource(linkType);
		changeEntry.setRdfObject(locationTo);
		changeEntry.setRdfSubject(locationFrom);
		
		changeLog.getChangeEntries().add(changeEntry);
		addRevisionComponentId(changeLog, this.currentComponentId);
		
		return changeLog;
	}	
	
	/**
	 * Builds a LINK entry with a random "urn:uuid:" identifier, so each call yields a distinct
	 * entry even for identical input.
	 */
	private ChangeEntry createChangeEntry(String location, String previousRevisionUri) {

		ChangeEntry changeEntry = new ChangeEntry();

		String id = UUID.randomUUID().toString();
		changeEntry.setIdentifier("urn:uuid:" + id);

		changeEntry.setChangeEvent(RRMHistory.CHANGE_EVENT.LINK);
		changeEntry.setChangeType(changeType);
		changeEntry.setSourceUri(location);
		changeEntry.setPreviousSourceUri(previousRevisionUri);
		
		return changeEntry;
	}
}
