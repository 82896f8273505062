/*
 * Scans every contributor details item and repairs users whose photo content names a delta
 * predecessor that the content service reports missing. The repair saves a working copy with that
 * predecessor cleared. repairTables iterates one query result, closes it in a finally block,
 * counts repairs in repairCount, and logs the count and elapsed milliseconds at debug level. A
 * RepairMarker keyed by REPAIR_MARKER records completion, but repairTables does not check it.
 */
package com.ibm.team.repository.migration.internal.repair;

import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Content;
import com.ibm.team.repository.common.model.ContributorDetails;
import com.ibm.team.repository.common.model.ContributorDetailsHandle;
import com.ibm.team.repository.common.model.query.BaseContributorDetailsQueryModel;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.internal.IInternalContentService;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.repair.RepairMarker;
import com.ibm.team.repository.service.internal.schemagen.IPersistentMappingService;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Repairer for Defect 191577
 */
public class Defect191577Repairer {
    
    private final Log logger;
    
    /**
     * Key under which RepairMarker records whether this repair has run.
     */
    private static final String REPAIR_MARKER = "com.ibm.team.repository.defect191577.repaired"; //$NON-NLS-1$
    
    private IServerQueryService serverQueryService;
    private IRepositoryItemService itemService;
    private IInternalContentService contentService;
    private RepairMarker repairMarker;
    /**
     * The counter is never reset, so a second repairTables call on the same instance logs the
     * total across both calls.
     */
    private int repairCount = 0;
    
    /**
     * The transaction and persistent mapping services are used only to build the marker.
     */
    public Defect191577Repairer(IInternalTransactionService transactionService, IPersistentMappingService persistentMappingService, IServerQueryService serverQueryService, IRepositoryItemService itemService, IInternalContentService contentService) {
        logger = LogFactory.getLog(getClass());
        this.serverQueryService = serverQueryService;
        this.itemService = itemService;
        this.contentService = contentService;
        this.repairMarker = new RepairMarker(REPAIR_MARKER, transactionService, persistentMappingService);
    }

    public boolean hasRepairBeenDone() throws TeamRepositoryException {
        return repairMarker.hasRepairBeenDone();
    }

    public void markRepairDone(boolean repairDone) throws TeamRepositoryException {
        repairMarker.markRepairDone(repairDone);
    }

    public void repairTables() throws TeamRepositoryException {
        long startTime = System.currentTimeMillis();
        
        /**
         * - Find all users whose photo references a delta predecessor that doesn't exist anymore
         * - Remove that delta predecessor from their photo content
         */
        BaseContributorDetailsQueryModel.ContributorDetailsQueryModel model = BaseContributorDetailsQueryModel.ContributorDetailsQueryModel.ROOT;
        // No filter is set on the root model, so the query covers all contributor details items.
        IItemQuery query = IItemQuery.FACTORY.newInstance(model);
        IItemQueryResult queryResult = serverQueryService.queryItems(query, IQueryService.EMPTY_PARAMETERS);
        try {
            while(queryResult.hasNext()) {
                // Get the user
                ContributorDetailsHandle handle = (ContributorDetailsHandle) queryResult.nextHandle();
                // The item is fetched COMPLETE so that its photo content is available.
                ContributorDetails contributorDetails = (ContributorDetails) itemService.fetchItem(handle, IRepositoryItemService.COMPLETE);
                
                // If the user has a photo
                IContent iContent = contributorDetails.getPhoto();
                // Users without a photo have nothing to repair.
                if (iContent == null) {
                    continue;
                }
                // Only Content carries a delta predecessor, so other IContent kinds are skipped.
                if (iContent instanceof Content) {
                    Content content = (Content)iContent;
                    UUID deltaPredecessor = content.getDeltaPredecessor();
                    
                    // If there is a delta predecessor,
                    if (deltaPredecessor != null) {
                        // check if the delta predecessor exists
                        if (!contentService.contentExists(deltaPredecessor)) {
                            // It does not exist, so let's correct the situation
                            repairContributorDetailsItem(contributorDetails);
                        }
                    }
                }
            }
        } finally {
            // The query result is closed even if a fetch or save throws partway through the scan.
            queryResult.close();
        }
        
        long endTime = System.currentTimeMillis();
        long elapsedTime = endTime - startTime;
        // With 3 repairs over 1200 ms, this logs "Defect191577Repairer repaired 3 users in
        // 1200ms.".
        logger.debug("Defect191577Repairer repaired " + repairCount + " users in " + elapsedTime + "ms."); //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
    }
    
    /**
     * Repairs the Item by removing the broken Content reference to the delta
     * predecessor and persisting the change
     * 
     * @param contributorDetails the user details to repair
     * @throws TeamRepositoryException
     */
    private void repairContributorDetailsItem(ContributorDetails contributorDetails) throws TeamRepositoryException {
        // Make a working copy
        ContributorDetails workingCopy = (ContributorDetails)contributorDetails.getWorkingCopy();
        ((Content)workingCopy.getPhoto()).setDeltaPredecessor(null);

        // Persist our change
        itemService.saveItem(workingCopy);
        // The count rises only after saveItem returns; a failing save throws out of repairTables
        // and ends the scan.
        repairCount++;
    }
}
