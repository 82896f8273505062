package com.ibm.team.repository.migration.internal.repair;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.db.createtables.AbstractCreateTablesParticipant;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.repair.RepairMarker;
import com.ibm.team.repository.service.internal.schemagen.IPersistentMappingService;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Uses internal repository service classes, hence the restriction warning suppression.
 */
@SuppressWarnings("restriction")
public class RepairMarkerCreateTablesParticipant extends AbstractCreateTablesParticipant {
    
    private static final String COMPONENT_ID = "com.ibm.team.repository.service"; //$NON-NLS-1$
    /**
     * Each tag here is marked as already repaired when tables are created, so new repositories
     * never run that repair.
     */
    private static final String[] REPAIR_TAGS = {"com.ibm.team.repository.defect41606.repaired"};     //$NON-NLS-1$

    /*
     * (non-Javadoc)
     * @see com.ibm.team.repository.db.createtables.ICreateTablesParticipant#postCreateTables()
     */
    @Override
    public IStatus postCreateTables() {
        // Stays null while every marker is written; holds the warning of the latest failure
        // otherwise.
        IStatus result = null;      // May be changed if we fail to write any of the repair markers
        for (String repairTag : REPAIR_TAGS) {
            RepairMarker repairMarker = new RepairMarker(repairTag, getInternalTransactionService(), getPersistentMappingService());
            
            try {
                // Writing the marker happens with a freshly created RepairMarker per tag; a
                // failure on one tag does not stop the rest.
                repairMarker.markRepairDone(true);
            }
            catch (TeamRepositoryException e) {
                /*
                 * Not much we can do if this fails; log it and report a warning.
                 */
                getLog().debug("Failed to create repair marker", e); //$NON-NLS-1$
                // Overwrites any earlier warning, so only the last failing tag is reported.
                result = createWarningStatus(repairTag);
            }
        }

        /*
         * If we've managed to write all of the markers then return an OK result, otherwise
         * return the warning for the last marker that failed.
         */
        return (result == null) ? createOKStatus() : result;
    }

    private IStatus createOKStatus() {
        // Empty message is sufficient because OK carries no detail.
        return new Status(IStatus.OK, COMPONENT_ID, ""); //$NON-NLS-1$
    }
    
    private IStatus createWarningStatus(String repairTag) {
        // The warning's message is the tag whose marker could not be written.
        return new Status(IStatus.WARNING, COMPONENT_ID, repairTag);
    }

    private IInternalTransactionService getInternalTransactionService() {
        return getService(IInternalTransactionService.class);
    }

    private IPersistentMappingService getPersistentMappingService() {
        return getService(IPersistentMappingService.class);
    }
}
