/*
 * Feeds importNewAuditableCurrentPreserveAuditTrail a log contributor in a series of invalid
 * states, then in a valid one. setUp looks up the contributor, import and item services and stops
 * early if any is missing. Each rejected case expects an IllegalArgumentException, mostly with an
 * exact message that shows which check refused the input. Each case after the save starts from a
 * fresh working copy of the saved item, so a field cleared in one case does not carry into the
 * next.
 */
package com.ibm.team.repository.service.tests.api;

import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.internal.tests.LogContributor;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.internal.IRepositoryImportService;
import com.ibm.team.repository.tests.common.ILogContributor;

import java.sql.Timestamp;

import org.eclipse.emf.ecore.EObject;

/**
 * Tests for IRepositoryImportService
 *
 */
public class IRepositoryImportServiceTest extends AbstractRepositoryServiceTest {
	/**
	 * These fields are null until setUp assigns them from the service lookups.
	 */
	private IContributorService   contributorService        = null;
	private IRepositoryImportService repositoryImportService = null;
	private IRepositoryItemService itemServiceForRead = null;
	
	/**
	 * Default constructor
	 * 
	 * @param name  the name of the tests
	 */
	public IRepositoryImportServiceTest(String name) {
		super(name);
	}


	/**
	 * Sets up any resources needed for the tests
	 * @see junit.framework.TestCase#setUp()
	 */
	@Override
	protected void setUp() throws Exception {
		super.setUp();

		this.contributorService = getService(IContributorService.class);
		this.repositoryImportService = getService(IRepositoryImportService.class);
		itemServiceForRead = getRepoItemService();
		assertNotNull("Cannot continue without a repository import service", this.repositoryImportService);
		assertNotNull("Cannot continue without an item service", this.itemServiceForRead);
		assertNotNull("Cannot continue without a contributor service", this.contributorService);
	}

	/**
	 * Tests importNewAuditableCurrentPreserveAuditTrail.
	 */
	public void testImportAuditableCurrentPreserveAuditTrail() throws Exception {
		// Created through the item type, so it stays a new item until the log service saves it
		// below.
		ILogContributor contrib = (ILogContributor) ILogContributor.ITEM_TYPE.createItem();
		// The generated UUID suffix gives each run a distinct name, which is reused as the user
		// id.
		String name = uniqueName(new StringBuilder(
		"NewContributor").append(UUID.generate().getUuidValue()).toString());
		contrib.setName(name);
		contrib.setUserId(name);
		contrib.setEmailAddress("contributor@mail.example");
		contrib.setContextId(IContext.PUBLIC);
		assertNotNull("Contributor must not be null", contrib);

		try {
			repositoryImportService.importNewAuditableCurrentPreserveAuditTrail(null);
			fail("should not be able to import a null auditable");
		} catch (IllegalArgumentException e) {
			assertEquals("Should not be able to import a null item", e.getMessage(),
			"Auditable must not be null");
		}
		
		// Import needs an item that is already stored, so a freshly created item is refused as
		// new.
		try {
			repositoryImportService.importNewAuditableCurrentPreserveAuditTrail(contrib);
			fail("should not be able to import a new auditable");
		} catch (IllegalArgumentException e) {
			// Not yet saved - can not import it
			assertEquals("Should not be able to import a new item using auditableCurrentPreserveAuditTrail", e.getMessage(),
			"Auditable must not be a new item");
		}

		// save it with the log service
		ILogContributor savedLogContrib = (ILogContributor) getLogService().save(contrib);
		assertNotNull("Saved contributor must not be null", savedLogContrib);
				
		// A working copy of the saved item is no longer new, so the later cases get past that
		// check and reach the audit-field checks.
		ILogContributor contribWorkingCopy = (ILogContributor)savedLogContrib.getWorkingCopy();
		contribWorkingCopy.setName(uniqueName("Testing"));
		((LogContributor)contribWorkingCopy).setModifiedBy(null);
		try {
			repositoryImportService.importNewAuditableCurrentPreserveAuditTrail(contribWorkingCopy);
			fail("should not be able to import a contributor with null modified by");			
		} catch (IllegalArgumentException e) {
			// 'Modified by' must not be null - can not import it
			assertEquals(e.getMessage(), "'Modified by' must not be null");
		}
		
		// The modifier is copied back from the saved item, so the null modified time is the only
		// fault in this case.
		contribWorkingCopy = (ILogContributor)savedLogContrib.getWorkingCopy();
		contribWorkingCopy.setName(uniqueName("Testing"));
		((LogContributor)contribWorkingCopy).setModifiedBy(savedLogContrib.getModifiedBy());
		((LogContributor)contribWorkingCopy).setModified(null);
		try {
			repositoryImportService.importNewAuditableCurrentPreserveAuditTrail(contribWorkingCopy);
			fail("should not be able to import a contributor with null modified");	
		} catch (IllegalArgumentException e) {
			// Auditable last modified time must not be null - can not import it
			assertEquals(e.getMessage(), "Auditable last modified time must not be null");
		}
		
		contribWorkingCopy = (ILogContributor)savedLogContrib.getWorkingCopy();
		contribWorkingCopy.setName(uniqueName("Testing"));
		((EObject)contribWorkingCopy).eUnset(RepositoryPackage.eINSTANCE.getItem_Modified());
		try {
			repositoryImportService.importNewAuditableCurrentPreserveAuditTrail(contribWorkingCopy);
			fail("should not be able to import an incomplete item");		
		} catch (IllegalArgumentException e) {
			// Expected: the item is incomplete
		}
		
		//complete item now
				
		contribWorkingCopy = (ILogContributor)savedLogContrib.getWorkingCopy();
		// Both audit fields come from the saved item, so apart from the new name this copy matches
		// the stored state, and the import must finish without throwing.
		contribWorkingCopy.setName(uniqueName("Testing"));
		((LogContributor)contribWorkingCopy).setModifiedBy(savedLogContrib.getModifiedBy());
		((LogContributor)contribWorkingCopy).setModified((Timestamp)savedLogContrib.modified());
		
		//should be ok
		repositoryImportService.importNewAuditableCurrentPreserveAuditTrail(contribWorkingCopy);
	}

	
}
