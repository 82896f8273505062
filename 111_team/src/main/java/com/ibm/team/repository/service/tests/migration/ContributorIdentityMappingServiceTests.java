/*
 * Tests the contributor identity mapping service, which records that a secondary identity is
 * replaced by a primary one. The test checks that a null identity on either side is rejected and
 * that a secondary id maps back to its primary id, both as a UUID and as a contributor handle. It
 * also checks that an unknown id yields null and that a primary can take more than one secondary.
 */
package com.ibm.team.repository.service.tests.migration;

import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IContributorIdentity;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.ContributorIdentity;
import com.ibm.team.repository.common.tests.Secure;
import com.ibm.team.repository.migration.internal.service.IContributorIdentityMappingService;
import com.ibm.team.repository.service.tests.AbstractRemoteServiceTestCase;

@Secure
public class ContributorIdentityMappingServiceTests extends AbstractRemoteServiceTestCase {

	public ContributorIdentityMappingServiceTests() {
		super();
	}

	public ContributorIdentityMappingServiceTests(String name) {
		super(name);
	}

	public void testContributorIdentityMapping() throws Exception {
		IContributorIdentityMappingService identityMappingService = getService(IContributorIdentityMappingService.class);
		
		// create two identities
		UUID primaryIdentityId = UUID.generate();
		UUID secondaryIdentityId = UUID.generate();
		IContributorIdentity primaryIdentity = createContributorIdentity(primaryIdentityId);
		IContributorIdentity secondaryIdentity = createContributorIdentity(secondaryIdentityId);

		// fail() throws AssertionFailedError rather than IllegalArgumentException, so it escapes
		// the catch and fails the test if the service accepts the null.
		try {
			identityMappingService.addIdentityReplacement(null, secondaryIdentity);
			fail("cannot add a replacement with null primary identity");
		} catch (IllegalArgumentException e) {
			// we expect an illegal argument exception
		}

		try {
			identityMappingService.addIdentityReplacement(primaryIdentity, null);
			fail("cannot add a replacement with null primary identity");
		} catch (IllegalArgumentException e) {
			// we expect an illegal argument exception
		}
		
		// add the replacement
		identityMappingService.addIdentityReplacement(primaryIdentity, secondaryIdentity);
		
		// try to get the replacement
		UUID retrievedPrimaryIdentityId = identityMappingService.getReplacementIdentityId(secondaryIdentityId);
		// The lookup is keyed by the secondary id and must return the primary id.
		assertNotNull(retrievedPrimaryIdentityId);
		assertEquals("retrieved primary identity", primaryIdentityId, retrievedPrimaryIdentityId);
		
		// try and get a replacement that doesn't exist
		retrievedPrimaryIdentityId = identityMappingService.getReplacementIdentityId(UUID.generate());
		// A freshly generated id has no mapping, so the service must return null rather than
		// throw.
		assertNull(retrievedPrimaryIdentityId);
		
		// try getting the replacement as a contributor handle
		IContributorHandle secondaryContributorHandle = (IContributorHandle) IContributor.ITEM_TYPE.createItemHandle(
				secondaryIdentityId, null);
		// The handle is built from the secondary id with no state id, and the service must resolve
		// it to a handle whose item id is the primary id.
		IContributorHandle primaryContributorHandle = identityMappingService.getReplacementContributorHandle(secondaryContributorHandle);
		assertNotNull(primaryContributorHandle);
		assertEquals("retrieved primary identity", primaryIdentityId, primaryContributorHandle.getItemId());
		
		
		// now add another replacement for the primary id
		UUID newSecondaryIdentityId = UUID.generate();
		IContributorIdentity newSecondaryIdentity = createContributorIdentity(newSecondaryIdentityId);
		// Adds a second secondary for the same primary; only the new mapping is checked
		// afterwards.
		identityMappingService.addIdentityReplacement(primaryIdentity, newSecondaryIdentity);
		retrievedPrimaryIdentityId = identityMappingService.getReplacementIdentityId(newSecondaryIdentityId);
		assertNotNull(retrievedPrimaryIdentityId);
		assertEquals("retrieved primary identity", primaryIdentityId, retrievedPrimaryIdentityId);
		
	}


	/**
	 * Builds an identity from just the given id through the model factory.
	 */
	private IContributorIdentity createContributorIdentity(UUID identityId) {
		return ContributorIdentity.FACTORY.create(identityId);
	}

}
