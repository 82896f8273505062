package com.ibm.team.repository.migration.internal.service;

import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IContributorIdentity;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.AbstractService;

import java.util.HashMap;
import java.util.Map;

/**
 * Maintains a Map of IContributorIdentities that are to be replaced by other IContributorIdentities.
 *
 * @see IContributorIdentity
 */
public class ContributorIdentityMappingService extends AbstractService implements IContributorIdentityMappingService {
	
	/**
	 * Map of replacement identities. Maps secondary identity UUID to primary identity UUID
	 */
	private Map<UUID, UUID> identityReplacements = null;
	
	/**
	 * Get a map of all identity replacements.
	 * 
	 * @return a Map of all identity replacements to be applied. Mapping secondary identity UUID to primary identity UUID
	 */
	protected Map<UUID, UUID> getAllIdentityReplacements() {
		// The map is created lazily under the lock on this. Callers that already hold that lock
		// re-enter it, since Java monitors are reentrant.
		synchronized (this) {
			if (identityReplacements == null) {
				identityReplacements = new HashMap<UUID, UUID>(50);
			}
			return identityReplacements;
		}
	}

	public void addIdentityReplacement(IContributorIdentity primaryIdentity, IContributorIdentity secondaryIdentity) {
		
		if (primaryIdentity == null) {
			throw new IllegalArgumentException("Primary identity must not be null");
		}
		if (secondaryIdentity == null) {
			throw new IllegalArgumentException("Secondary identity must not be null");
		}
		
		UUID secondaryIdentityId = secondaryIdentity.getId();
		UUID primaryIdentityId = primaryIdentity.getId();
		
		synchronized (this) {
			// Each secondary identity maps to exactly one primary, and a later call replaces the
			// earlier primary. Lookups are not chained: with A to B and B to C, A resolves to B.
			getAllIdentityReplacements().put(secondaryIdentityId, primaryIdentityId);
		}
	}
	
	public UUID getReplacementIdentityId(UUID secondaryIdentityId) {
		
		if (secondaryIdentityId == null) {
			throw new IllegalArgumentException("Secondary identity id must not be null");
		}
		
		synchronized (this) {
			return getAllIdentityReplacements().get(secondaryIdentityId);
		}
	}
	
	/**
	 * Returns null when no replacement is registered. The new handle carries only the item id,
	 * with a null state id. A null argument throws NullPointerException.
	 */
	public IContributorHandle getReplacementContributorHandle(IContributorHandle secondaryContributor) {
		
		UUID contributorIdentityId = secondaryContributor.getItemId();
		
		UUID primaryIdentityId = null;
		
		synchronized (this) {
			primaryIdentityId = getReplacementIdentityId(contributorIdentityId);
		}
		
		if (primaryIdentityId != null) {
			return (IContributorHandle) IContributor.ITEM_TYPE.createItemHandle(primaryIdentityId, null);
			
		} else {
			return null;
		}
	}
}
