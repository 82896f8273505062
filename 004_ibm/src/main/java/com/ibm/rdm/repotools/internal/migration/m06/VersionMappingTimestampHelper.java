/*
 * Works out when a migrated item's historical state is mapped into a change set configuration, and
 * returns the original, nudged and mapping times together. The public overloads reduce a
 * ConfigInfo or a UUID pair to string ids and delegate to one private method. That method nudges
 * the modified time through the star-star change set utilities, then asks the change set adjuster
 * whether that time fits. If it does not, it tries the parent stream creation time from the DAO.
 * When neither time is accepted, or the lookup fails, the mapping time is null.
 */
package com.ibm.rdm.repotools.internal.migration.m06;

import com.ibm.rdm.logging.IDNLog;
import com.ibm.rdm.repotools.internal.migration.m06.exceptions.Migration06Exception;
import com.ibm.rdm.repotools.internal.migration.m06.handlers.artifacts.IStarStarChangeSetUtils;
import com.ibm.rdm.repotools.internal.migration.m06.model.ConfigInfo;
import com.ibm.rdm.repotools.internal.migration.m06.model.IMigrationDAO;
import com.ibm.rdm.service.provider.IModelItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;

import java.sql.Timestamp;

/**
 * Helper to determine the time at which an item's historical state is mapped into a 
 * change set configuration.
 */
public class VersionMappingTimestampHelper {

	private final IDNLog log;
	private final IStarStarChangeSetUtils starStarCSUtils;
	private final IChangeSetCreationTimeAdjuster changeSetTimestampAdjuster;
	private final IMigrationDAO dao;

	public VersionMappingTimestampHelper(final IDNLog log, final IMigrationDAO dao, final IStarStarChangeSetUtils starStarCSUtils, final IChangeSetCreationTimeAdjuster changeSetTimestampAdjuster) {
		this.log = log;
		this.dao = dao;
		this.starStarCSUtils = starStarCSUtils;
		this.changeSetTimestampAdjuster = changeSetTimestampAdjuster;
	}

	public static class Timestamps {
		public final Timestamp original;
		public final Timestamp nudged;
		public final Timestamp mapping;
		public Timestamps(Timestamp modified, Timestamp nudgedModifiedOn,
				Timestamp mappingTime) {
			this.original = modified;
			this.nudged = nudgedModifiedOn;
			this.mapping = mappingTime;
		}
		@Override
		public String toString() {
			if ( this.mapping != null )
				return String.format( "ts: %s (orig=%s, nudged=%s)", this.mapping, this.original, this.nudged );
			else
				return String.format( "ts: <none> (orig=%s, nudged=%s)", this.original, this.nudged );
		}
	}
	/**
	 * @param migrated the migrated item handle.
	 * @param configInfo supplies the configuration and change set ids 
	 * @param modified the date / time
	 * @return the original, nudged and mapping timestamps
	 * @throws Migration06Exception
	 */
	public Timestamps getMappingTime( final IModelItemHandle migrated, final ConfigInfo configInfo , final Timestamp modified )
			throws Migration06Exception {
		
		// Unpacks the configuration and change set ids from configInfo, so a null configInfo fails
		// here with a NullPointerException.
		return getMappingTime( migrated, configInfo.configurationId, configInfo.changeSetId, modified );
	}

	/**
	 * @param migrated the migrated item handle.
	 * @param configId the configuration id
	 * @param changeSetId the change set id
	 * @param created the date / time
	 * @return the original, nudged and mapping timestamps
	 * @throws Migration06Exception
	 */
	public Timestamps getMappingTime(
			final IModelItemHandle migrated,
			UUID configId,
			UUID changeSetId,
			final Timestamp created ) throws Migration06Exception {	
		// Converts both UUIDs to their string values so that every overload shares the
		// string-based method.
		return getMappingTime(migrated, configId.getUuidValue(), changeSetId.getUuidValue(), created);		
	}

	private Timestamps getMappingTime (
			final IModelItemHandle migrated,
			final String configId,
			final String changesetId,
			final Timestamp modified ) throws Migration06Exception {	

		// The nudged time is computed once and carried in every returned Timestamps, including the
		// fallback and failure results. The change set id is parsed back into a UUID for this
		// call.
		final Timestamp nudgedModifiedOn = 
				starStarCSUtils.getAdjustedTimestamp( 
							UUID.valueOf( changesetId ), 
							modified );
		// When the adjuster returns true for the nudged time, that time is used as both the nudged
		// and the mapping time, and no DAO lookup is made.
		if ( changeSetTimestampAdjuster.adjustIfNecessary( changesetId, nudgedModifiedOn ) ) {
			final Timestamps ts = new Timestamps(modified, nudgedModifiedOn, nudgedModifiedOn);
			log.debug( () -> String.format( "getMappingTime: config %s, changeset %s; accommodated at %s for item %s, state %s", 
								configId, changesetId, ts,
								migrated.getItemId().getUuidValue(), migrated.getStateId().getUuidValue() ) );
			return ts;
		}
		else {
			final Timestamp mappingTime ;
			try {
				// As a fallback, the parent stream's creation time is offered to the adjuster as a
				// forward-dated mapping time.
				final Timestamp forwardDated = dao.getParentStreamCreationTime(changesetId);
				if ( changeSetTimestampAdjuster.adjustIfNecessary( changesetId, forwardDated ) ) {				
					final Timestamps forward = new Timestamps(modified, nudgedModifiedOn, forwardDated);
					log.debug( () -> String.format( "getMappingTime: config %s, changeset %s; forward-dated to %s for item %s, state %s", 
										configId, changesetId, forward,
										migrated.getItemId().getUuidValue(), migrated.getStateId().getUuidValue() ) );					
					mappingTime = forwardDated;
				}					
				else {
					log.debug( () -> 
							"getMappingTime: Unable to find suitable mapping time for state, since it is too early (" +
									nudgedModifiedOn + ") to be mapped into the change set configuration, and it cannot be forward-dated. " +
									migrated.getItemId() );					
					mappingTime = null;
				}			

			} catch ( TeamRepositoryException tre ) {
				// A failed lookup is logged and not rethrown, so the caller gets a null mapping
				// time, just as when no time is accepted.
				log.error("Unable to determine creation time of changeset parent stream" + changesetId, tre);
				return new Timestamps(modified, nudgedModifiedOn, null);
			}
			return new Timestamps(modified, nudgedModifiedOn, mappingTime);
		}
	}

}
