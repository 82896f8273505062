/*
 * Checks that link types constrained to a component can only be saved and deleted through that
 * component's service. Two test services, A and B, save and delete auditable links. For each link
 * type the test confirms A can save and delete a link, then tries the same through B, expecting B
 * to fail exactly when the type is constrained. setUp fills the library, the reference factory and
 * both services. Plain saves and saves inside a transaction are both exercised.
 */
package com.ibm.team.links.service.test;

import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.factory.IReferenceFactory;
import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.links.service.ILinkServiceLibrary;
import com.ibm.team.links.tests.common.service.IConstrainedLinkTestServiceA;
import com.ibm.team.links.tests.common.service.IConstrainedLinkTestServiceB;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.tests.AbstractRemoteServiceTestCase;

@SuppressWarnings("nls")
public class ConstrainedLinkTest extends AbstractRemoteServiceTestCase {
	/**
	 * Link type ids. The NO_COMPONENT pair names types for which no component can be determined.
	 */
	private static final String UNCONSTRAINED = "com.ibm.team.repository.tests.unconstrained";
	private static final String CONSTRAINED = "com.ibm.team.repository.tests.constrained";
	private static final String NO_COMPONENT_AND_CONSTRAINED = "no.component.AND.constrained";
	private static final String NO_COMPONENT_AND_UNCONSTRAINED = "no.component.AND.unconstrained";
	
	private IConstrainedLinkTestServiceA testSvcA;
	private IConstrainedLinkTestServiceB testSvcB;

	private ILinkServiceLibrary library;
	private IReferenceFactory refFactory;
	
	public ConstrainedLinkTest(String name) {
		super(name);
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();
		ILinkService linkSvc = super.getService(ILinkService.class);
		library = (ILinkServiceLibrary) linkSvc.getServiceLibrary(ILinkServiceLibrary.class);
		refFactory = library.referenceFactory();
		
		testSvcA = super.getService(IConstrainedLinkTestServiceA.class);
		assertNotNull(testSvcA);

		testSvcB = super.getService(IConstrainedLinkTestServiceB.class);
		assertNotNull(testSvcB);
	}

	public void testNoConstraintLinkType() throws Exception {
		innerTestSingle(UNCONSTRAINED, false);
		
		innerTestSingleInTxn(UNCONSTRAINED, false);
	}
	
	public void testNoComponentLinkType() throws Exception {
		innerTestSingle(NO_COMPONENT_AND_UNCONSTRAINED, false);
		
		innerTestSingle(NO_COMPONENT_AND_CONSTRAINED, false); // since no component can be determined, will not be considered constrained
	}
	
	public void testThisComponentLinkType() throws Exception {
		innerTestSingle(CONSTRAINED, true);
		
		innerTestSingleInTxn(CONSTRAINED, true);
	}
	
	/**
	 * Uses two fresh links of one type. link1A shows that service A can save and delete the type,
	 * and link1B goes through service B. If B succeeds, the type must be unconstrained. If B
	 * throws, the type must be constrained, and A does the save instead, so that link1B is stored
	 * for the delete step.
	 */
	private void innerTestSingle(String linkTypeId, boolean constrained) throws TeamRepositoryException {
		ILink link1A = createLink(linkTypeId);
		ILink link1B = createLink(linkTypeId);
		testSvcA.saveAuditableLink(link1A);
		testSvcA.deleteAuditableLink(link1A);
		
		try {
			testSvcB.saveAuditableLink(link1B);
			assertFalse(constrained);
		}
		catch (TeamRepositoryException e) {
			assertTrue(constrained);
			testSvcA.saveAuditableLink(link1B);
		}
		
		// The delete follows the same rule. For a constrained type, B's delete must fail and A
		// removes the link, so link1B is gone at the end in either case.
		try {
			testSvcB.deleteAuditableLink(link1B);
			assertFalse(constrained);
		}
		catch (TeamRepositoryException e) {
			assertTrue(constrained);
			testSvcA.deleteAuditableLink(link1B);
		}
	}
	
	/**
	 * Same pattern as innerTestSingle, but the first save through A and the attempt through B use
	 * saveAuditableLinkInTxn. The fallback save and all deletes use the plain calls.
	 */
	private void innerTestSingleInTxn(String linkTypeId, boolean constrained) throws TeamRepositoryException {
		ILink link1A = createLink(linkTypeId);
		ILink link1B = createLink(linkTypeId);
		testSvcA.saveAuditableLinkInTxn(link1A);
		testSvcA.deleteAuditableLink(link1A);
		
		try {
			testSvcB.saveAuditableLinkInTxn(link1B);
			assertFalse(constrained);
		}
		catch (TeamRepositoryException e) {
			assertTrue(constrained);
			testSvcA.saveAuditableLink(link1B);
		}
		
		try {
			testSvcB.deleteAuditableLink(link1B);
			assertFalse(constrained);
		}
		catch (TeamRepositoryException e) {
			assertTrue(constrained);
			testSvcA.deleteAuditableLink(link1B);
		}
	}
	
	/**
	 * Both ends reference contributor item handles built from freshly generated UUIDs, so each
	 * link has its own endpoints and does not collide with links from earlier steps.
	 */
	private ILink createLink(String linkTypeId) throws TeamRepositoryException {
		IItemHandle h = IContributor.ITEM_TYPE.createItemHandle(UUID.generate(), null);
		IReference ref1 = refFactory.createReferenceToItem(h);
		h = IContributor.ITEM_TYPE.createItemHandle(UUID.generate(), null);
		IReference ref2 = refFactory.createReferenceToItem(h);
		return library.createLink(linkTypeId, ref1, ref2);
	}
}
