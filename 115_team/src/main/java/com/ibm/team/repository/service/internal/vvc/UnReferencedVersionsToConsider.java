package com.ibm.team.repository.service.internal.vvc;

import java.sql.Timestamp;

import org.eclipse.emf.ecore.impl.EObjectImpl;

import com.ibm.team.repository.service.internal.vvc.vvcmodel.ChangeSet;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.Configuration;
import com.ibm.team.repository.service.vvc.model.IChangeSetHandle;

/**
 * The input of the background tasks that follow an update of a configuration (change events,
 * unreferenced versions): the configuration, the time span of the versions the update replaced
 * (from the oldest replaced version to the update) and the change set the update was made in, if any.
 * It is handed to the tasks as a model object.
 */
public class UnReferencedVersionsToConsider extends EObjectImpl {

    /**
     * Start of the span: the time of the oldest version the update replaced.
     */
    public final Timestamp oldestTime;

    /**
     * End of the span: the time of the update.
     */
    public final Timestamp creationTime;

    public final Configuration configuration;

    public final IChangeSetHandle changeSetHandle;

    public final String changeSetId;

    public UnReferencedVersionsToConsider(Timestamp oldestTime, Timestamp creationTime, Configuration configuration) {
        // Used when the update was not made in a change set. Handle and id are then both null.
        this(oldestTime, creationTime, configuration, null, null);
    }

    public UnReferencedVersionsToConsider(Timestamp oldestTime, Timestamp creationTime, Configuration configuration, ChangeSet changeSet) {
        // changeSet must not be null, since both handle and id are taken from it. The cast
        // requires its item handle to be an IChangeSetHandle.
        this(oldestTime, creationTime, configuration, (IChangeSetHandle) changeSet.getItemHandle(), changeSet.getId());
    }

    public UnReferencedVersionsToConsider(Timestamp oldestTime, Timestamp creationTime, Configuration configuration,
            IChangeSetHandle changeSetHandle, String changeSetId) {
        this.oldestTime = oldestTime;
        this.creationTime = creationTime;
        this.configuration = configuration;
        this.changeSetHandle = changeSetHandle;
        this.changeSetId = changeSetId;
    }
}
