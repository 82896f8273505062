package com.ibm.rdm.repotools.internal.migration.m06;

import com.google.common.base.Optional;
import com.ibm.rdm.repotools.internal.migration.m06.exceptions.Migration06Exception;
import com.ibm.rdm.repotools.internal.migration.m06.model.IMigrationDAO;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ChangeSet;

import java.sql.Timestamp;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Tracks change sets whose creation time was moved earlier so that mappings predating their
 * creation can still be placed in them. Entries are only added when a backdate succeeds, and later
 * calls only ever move a tracked time earlier.
 */
public class ChangeSetCreationTimeAdjuster implements IChangeSetCreationTimeAdjuster {

	private static Log log = LogFactory.getLog(ChangeSetCreationTimeAdjuster.class);

	private final IMigrationDAO dao;
	
	/**
	 * Change set ids map to the earliest mapping time we have observed
	 * for entries in the change set.
	 */
	private final ConcurrentMap<String, Timestamp> backDatedChangeSets = new ConcurrentHashMap<>();
	
	public ChangeSetCreationTimeAdjuster(IMigrationDAO dao, IChangeSetsForArchivedResources changesetsForArchivedResources) {
		this.dao = dao;
	}

	/**
	 * Returns false when the DAO reports a parent stream creation time, meaning the mapping time
	 * is too early and the change set was left as is. Repository failures are rethrown unchecked
	 * because this runs inside a compute lambda that cannot throw checked exceptions.
	 */
	private boolean backdate(String changeSetId, Timestamp mappingTime) {
		log.debug(new StringBuilder("Inspecting potential backdating of ")
				.append(changeSetId).append(" to ").append(mappingTime).toString());
		try {
			Optional<Timestamp> parentCreationTime = dao.setCreationTimeToParentStreamIfEarlyEnough(changeSetId, mappingTime);
			if (parentCreationTime.isPresent()) {
				log.debug(new StringBuilder("Mapping time ")
						.append(mappingTime).append(" is before the parent stream creation time ").append(parentCreationTime.get()).append("; change set creation has not been adjusted.")
						.toString());
				return false;
			}
			log.debug(new StringBuilder("Backdated ")
					.append(changeSetId).append(" to ").append(mappingTime).toString());
			return true;
		} catch (TeamRepositoryException te) {
			throw new RuntimeException(te); 
		}
			
			
	}
	
	/**
	 * Unchecked so it can leave the compute lambda; adjustIfNecessary catches it and turns it into
	 * a false result.
	 */
	private static class CannotBackdateFurtherException extends RuntimeException {
		public CannotBackdateFurtherException(String msg) {
			super(msg);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.rdm.repotools.internal.migration.m06.IChangeSetCreationTimeAdjuster#adjustIfNecessary(java.lang.String, java.sql.Timestamp)
	 */
	@Override
	public boolean adjustIfNecessary(String changeSetId, Timestamp mappingTime)
	throws Migration06Exception 
	{
		
	    log.trace(new StringBuilder("adjustIfNecessary: Verifying that a mapping at ")
			.append(mappingTime).append(" can be mapped into change set: ")
			.append(changeSetId).toString());
		
		try {
            ChangeSet cs = dao.getChangeSet(changeSetId);
            Timestamp changeSetCreation = cs.getCreationTime();
            Timestamp changeSetCommitted = cs.getCommitted();
            // Only a mapping earlier than the current creation time needs adjusting; equal or
            // later times fall through and return true.
            if (mappingTime.before(changeSetCreation)) {
                log.debug(new StringBuilder("adjustIfNecessary: Mapping time ")
                        .append(mappingTime).append(" before ").append(changeSetCreation)
                        .append(", ").append(changeSetId).toString());
    
                // A change set with no commit time is not backdated, so the mapping is rejected.
                if (changeSetCommitted == null) {
                    //unfinished changeset we won't backdate
                    log.debug(String.format("adjustIfNecessary: Change set %s cannot be adjusted to accommodate mapping at %s", changeSetId, mappingTime));
                    return false;
                }
                
               //If our mapping is before the changeset creation, and the changeset is committed, we want to rewind this
               //changeset and make sure we track the earliest requested mapping time
               log.debug(String.format("adjustIfNecessary: Attempting backdate on changeset %s", changeSetId));
               // compute runs atomically per key, so concurrent callers for the same change set
               // see one earliest time. Returning null from the lambda leaves no entry, which
               // makes the method return false.
               Timestamp backDated = backDatedChangeSets.compute(changeSetId, (id, earliestSeen) -> {
                   if (earliestSeen == null) {
                       return backdate(changeSetId, mappingTime) ? mappingTime : null;
                   } 
                   
                   //We've seen this id before
                   try {
                       // Re-reads the change set because an earlier call may already have moved
                       // its creation time.
                       ChangeSet csBackdated = dao.getChangeSet(changeSetId);
                       // Checked against the re-read creation time, not the one read before
                       // compute; if the mapping is still earlier, this change set cannot take it.
                       if (mappingTime.before(csBackdated.getCreationTime())) {
                           //our mapping should've been mapped in earlier but we're too late
                           //the change set creation was already updated previously and we cannot 
                           //update it further
                           String msg = new StringBuilder("adjustIfNecessary: Mapping time ").append(mappingTime)
                                   .append(" is before changeset ").append(changeSetId).append(" creation, but changeset ")
                                   .append("has already been backdated to ").append(cs.getCreationTime()).toString();
                           
                           throw new CannotBackdateFurtherException(msg);
                       } else {
                           //We've backated the changeset creation to accomodate the earlier mapping time
                           //we might still have a more eariler proposed mapping time. If we do we need
                           //to backdate further.
                           return mappingTime.before(earliestSeen) ? mappingTime : earliestSeen;
                       }
                       
                   } catch ( TeamRepositoryException te) {
                       // On a read failure the earlier value is kept, so the change set still
                       // counts as backdated and the method returns true.
                       log.error("adjustIfNecessary: Unable to fetch change set.", te);
                   }
                   
                   //should never happen unless there is some kind of db problem, we haven't update the 
                   //change set, return what wee've seen before.  
                   return earliestSeen;
               });
               return backDated != null;
            }
            
            // Our mapping is supported by the change set as currently defined (creation before mapping time)
            log.trace(new StringBuilder("adjustIfNecessary: change set creation time ")
                    .append(changeSetCreation).append(" is before the desired mapping time ")
                    .append(mappingTime).toString());
            // if the change set has been backdated, keep tracking the earliest mapping time seen for it
            backDatedChangeSets.computeIfPresent(changeSetId, (id, v) -> mappingTime.before(v) ? mappingTime : v);
            return true;
            
		}           
		catch (CannotBackdateFurtherException e) {
	            //This mapping cannot be supported
	            log.debug(String.format("adjustIfNecessary: Changeset %s already backdated but mapping does fit.", changeSetId));
	            return false;			
		} catch (TeamRepositoryException e) {
		    log.error(new StringBuilder("adjustIfNecessary: Unable to verify mapping into change set ")
						.append(changeSetId).toString(), e);
			// Any other repository failure ends the check as a checked migration error.
			throw new Migration06Exception(e);
		}
	}



	/* (non-Javadoc)
	 * @see com.ibm.rdm.repotools.internal.migration.m06.IChangeSetCreationTimeAdjuster#adjustForwardChangeSetCreationTimes()
	 */
	@Override
	public void adjustForwardChangeSetCreationTimes() throws Migration06Exception {
		// Writes each tracked earliest mapping time as the change set's creation time; the first
		// DAO failure stops the loop, so later entries are left unwritten.
		Iterator<String> result = backDatedChangeSets.keySet().iterator();
	      
	    try {
	       for (; result.hasNext();) {
	           String changeSetId = result.next();
	           Timestamp earliestMappingTimeForChangeSet = backDatedChangeSets.get(changeSetId);
	           log.debug(new StringBuilder("The earliest mapping time for change set : ")
	              .append(changeSetId).append(" is ").append(earliestMappingTimeForChangeSet)
	              .append(" setting creation time of change set to that.").toString());
	           dao.setCreationTimeOfChangeSet(changeSetId, earliestMappingTimeForChangeSet);
	        }
	    } catch (TeamRepositoryException e) {
           log.error("Unable to update change set creation time to earliest mapping timestamp: ", e);
           throw new Migration06Exception(e);
	    }
	}


}
