package com.ibm.rdm.fronting.server.services.history;

import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.history.ChangeLog;
import com.ibm.rdm.fronting.server.common.history.IChangeLogGenerator;
import com.ibm.rdm.fronting.server.common.history.VvcRevision;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;
import com.ibm.rdm.fronting.server.util.IConfig;
import com.ibm.team.repository.common.UUID;

/**
 * 
 * Class containing methods common to all change history producing generators.
 *
 */
public abstract class BaseChangeLogGenerator implements IChangeLogGenerator {

	// projectContext - Project context (if it exists).
	// configuration - Configuration (if it exists).
	protected String projectContext;
	protected String configuration;

	protected String changeLogUri;
	protected VvcRevision currentRevision;
	protected VvcRevision previousRevision;
    protected UUID currentRevisionComponentId;
    protected UUID currentComponentId;

    /**
     * Set the Project context and the configuration for which to
     * retrieve artifact change history. Either may be null if not known.
     *
     * @param project
     * @param configuration
     */
	@Override
    public void setProjectContext(String project, String configuration)
	{
		this.projectContext = project;
		this.configuration = configuration;
	}

    /**
     * Creates the change log.
     *
     * @throws Exception
     */
    public abstract ChangeLog createChangeLog() throws Exception;

    /**
     * Returns the revisioned type uri for an attribute type uri that belongs to the type service;
     * any other uri is returned unchanged. If the lookup fails, the error is logged and the
     * original uri is returned.
     * @param projectTypeSystem
     * @param attributeTypeUri
     * @return revisioned attribute type uri
     * @throws Exception
     */
    protected String getRevisionedTypeUri(IProjectTypeSystem projectTypeSystem, String attributeTypeUri) throws Exception {
    	// A null uri skips the config lookup and is returned as null.
    	if (attributeTypeUri != null) {
    		IConfig config = (IConfig) Activator.getInstance().getService(IConfig.class);
    		// Only uris under the front side URL followed by "/" and the fronting name of the
    		// types service are resolved; all others pass through unchanged.
    		String typeService = config.getRDMFrontSideURL() + "/" + RRCConstants.Service.Types.getFrontingName();
    		if (attributeTypeUri.startsWith(typeService)) {
    			try {
    				// The parameter is reassigned only when the lookup returns, so a failed lookup
    				// leaves the original uri in place.
    				attributeTypeUri = projectTypeSystem.getRevisionedType(attributeTypeUri);
    			} catch (Exception e) {
    				// A lookup failure is logged and swallowed, so callers get the unrevisioned
    				// uri instead of an exception.
    				HistoryRestService.logger.error("Could not retrieve cached type info for: " + attributeTypeUri, e);
    			}
    		}
    	}
        return attributeTypeUri;
    }

    @Override
    public void setChangeLogUri(String changeLogUri) {
        this.changeLogUri = changeLogUri;
    }

    @Override
    public String getChangeLogUri() {
        return changeLogUri;
    }

    @Override
	public void setCurrentRevision(VvcRevision currentRevision) {
		this.currentRevision = currentRevision;
	}

    @Override
	public void setPreviousRevision(VvcRevision previousRevision) {
		this.previousRevision = previousRevision;
	}

    @Override
    public UUID getCurrentComponentId() {
        return currentComponentId;
    }

    @Override
    public void setCurrentComponentId(UUID currentComponentId) {
        this.currentComponentId = currentComponentId;
    }

    @Override
    public UUID getCurrentRevisionComponentId() {
        return currentRevisionComponentId;
    }

    @Override
    public void setCurrentRevisionComponentId(UUID currentRevisionComponentId) {
        this.currentRevisionComponentId = currentRevisionComponentId;
    }

    /**
     * Marks the ChangeLog as having a different current revision component when both
     * component ids are known and differ.
     *
     * @param changeLog
     * @param currentComponentUuid
     */
    protected void addRevisionComponentId(ChangeLog changeLog, UUID currentComponentUuid) {
        // Nothing is marked unless both ids are non-null; a missing id never flags a difference.
        if (currentComponentUuid != null) {
            if (currentRevisionComponentId != null) {
                // Equal ids leave the flag untouched, so an earlier true value set on this change
                // log is never cleared here.
                if (!currentComponentUuid.equals(currentRevisionComponentId)) {
                    changeLog.setCurrentRevisionComponentDifferent(true);
                }
            }
        }
    }

    /**
     * Copies the change set title and url from the current revision, or from the previous one when
     * there is no current revision. With neither, the change log is left unchanged.
     */
    protected void setChangeLogChangeset(ChangeLog changeLog) {
    	// The current revision takes precedence even if its change set fields are null; the
    	// previous revision is not consulted then.
    	if (currentRevision != null) {
    		changeLog.setChangesetTitle(currentRevision.getChangeSetTitle());
    		changeLog.setChangesetUri(currentRevision.getChangeSetUrl());
    	} else if (previousRevision != null) {
    		changeLog.setChangesetTitle(previousRevision.getChangeSetTitle());
    		changeLog.setChangesetUri(previousRevision.getChangeSetUrl());
    	}
    }
}
