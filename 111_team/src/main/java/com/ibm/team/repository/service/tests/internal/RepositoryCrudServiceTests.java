/*
 * Exercises the repository component's CRUD service fetched from the registry in setUp. Each
 * public test runs a group of private checks: normal create, read, update, delete and handle
 * lookups on change events and contributors, plus cases expected to throw, such as license
 * assignments, already-saved items on create, unsaved items on update and an unknown virtual path.
 * Item-collection reads must be refused with PermissionDeniedException. Contributor tests carry a
 * TestRunMode annotation naming TestMode.JTS.
 */
package com.ibm.team.repository.service.tests.internal;

import com.ibm.team.repository.common.IChangeEvent;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.internal.util.LocationUtil;
import com.ibm.team.repository.common.model.ItemHandle;
import com.ibm.team.repository.common.model.LicenseAssignment;
import com.ibm.team.repository.common.service.IChangeEventService;
import com.ibm.team.repository.common.tests.TestRunMode;
import com.ibm.team.repository.common.tests.utils.TestMode;
import com.ibm.team.repository.internal.tests.LogEvent;
import com.ibm.team.repository.service.ICrudService;
import com.ibm.team.repository.service.internal.crud.CrudServiceRegistry;
import com.ibm.team.repository.service.internal.dto.ContributorQueryDTO;
import com.ibm.team.repository.service.tests.api.AbstractRepositoryServiceTest;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;

public class RepositoryCrudServiceTests extends AbstractRepositoryServiceTest {
	
	/** Expression which should return all items in the repository; used to test paged results of items */
	private static String JSON_GET_ALL_EXPRESSION = "{ \"or\": [ \"%\", { \"and\": [ \"%\", { \"or\": [\"%\" ] } ] } ] }";
	
	private ICrudService crudService;
	
	public RepositoryCrudServiceTests(String name) {
		super(name);
	}
	
	@Override
	protected void setUp() throws Exception {
		super.setUp();
		// Looked up after super.setUp completes; the component id selects the repository
		// component's service from the registry's shared INSTANCE.
		crudService = CrudServiceRegistry.INSTANCE.getCrudServiceByComponent("com.ibm.team.repository");
	}
	
	public void testCreateItem() throws TeamRepositoryException {
		createChangeEventTest();
		createInvalidTest();
	}
	
	@TestRunMode(mode = { TestMode.JTS })
	public void testCreateContributor() throws TeamRepositoryException {
		createContributorTest();
	}

	public void testReadItem() throws TeamRepositoryException {		
		readAuditableItemTest();
		readNonAuditableItemTest();
	}
	
	public void testReadVirtual() throws TeamRepositoryException {
		readVirtualContributorsTest();
		readInvalidPathTest();
	}
	
	public void testReadItemCol() throws TeamRepositoryException {
		readContributorColTest();
		readChangeEventColTest();
		readAllItemsColTest();
	}
	
	public void testUpdateItem() throws TeamRepositoryException {
		updateChangeEventTest();
		updateInvalidTest();
	}
	
	@TestRunMode(mode = { TestMode.JTS })
	public void testUpdateContributor() throws TeamRepositoryException {
		updateContributorTest();
	}

	public void testDeleteItem() throws TeamRepositoryException {		
		deleteChangeEventTest();
		deleteInvalidTest();
	}	
	
	@TestRunMode(mode = { TestMode.JTS })
	public void testDeleteContributor() throws TeamRepositoryException {
		deleteContributorTest();
	}
	
	public void testGetItemHandle() throws TeamRepositoryException {
		getCachedItemHandleTest();
		getNonCachedItemHandleTest();
	}
	
	/**
	 * Creating the unsaved contributor must return a handle, while the contributor from
	 * getNewContrib must be rejected with IllegalArgumentException.
	 */
	private void createContributorTest() throws TeamRepositoryException {
		IContributor contrib = getUnsavedNewContrib();
		IItemHandle result = crudService.createItem(contrib, null);
		assertNotNull(result);
		
		boolean caughtException = false;
		contrib = getNewContrib();
		try {
			crudService.createItem(contrib, null);
		} catch (IllegalArgumentException e) { caughtException = true; }
		// Using a flag instead of fail inside the try means any other exception type propagates
		// and errors the test.
		assertTrue(caughtException);
	}
	
	private void createChangeEventTest() throws TeamRepositoryException {
		IChangeEvent ce = IChangeEvent.FACTORY.newInstance(null);
		ce.setContextId(IContext.PUBLIC);
		
		IItemHandle result = crudService.createItem(ce, null);
		assertNotNull(result);
		
		boolean caughtException = false;
		ce = IChangeEvent.FACTORY.newInstance(null);
		ce.setContextId(IContext.PUBLIC);
		// After save the event is no longer new, so createItem must reject it; the returned item
		// is the one passed on.
		ce = getService(IChangeEventService.class).save(ce);
		try {
			crudService.createItem(ce, null);
		} catch (IllegalArgumentException e) { caughtException = true; }
		assertTrue(caughtException);
	}

	private void createInvalidTest() throws TeamRepositoryException {
		// The service must refuse the LicenseAssignment type with IllegalArgumentException even
		// though it has a public context.
		LicenseAssignment la = (LicenseAssignment)LicenseAssignment.ITEM_TYPE.createItem();
		la.setContextId(IContext.PUBLIC);
		
		boolean caughtException = false;
		try {
			crudService.createItem(la, null);
		} catch (IllegalArgumentException e) {
			caughtException = true;
		}
		assertTrue(caughtException);
	}
	
	private void readAuditableItemTest() throws TeamRepositoryException {
		IContributor contrib = getNewContrib();
		// The handle is cast to the concrete ItemHandle so a state id can be set, making the read
		// target the contributor's current state.
		ItemHandle h = (ItemHandle) contrib.getItemHandle();
		h.setStateId(contrib.getStateId());
		IItem result = crudService.readItem(h, null);
		assertNotNull(result);
	}
	
	private void readNonAuditableItemTest() throws TeamRepositoryException {
		IChangeEvent ce = IChangeEvent.FACTORY.newInstance(null);
		ce.setContextId(IContext.PUBLIC);
		getService(IChangeEventService.class).save(ce);
		
		// The change event is read through a handle that carries no explicit state id.
		IItem result = crudService.readItem(ce.getItemHandle(), null);
		assertNotNull(result);
	}
	
	private void readVirtualContributorsTest() throws TeamRepositoryException {
		String[] contribPath = { "contributors" };
		// First page: start 0, at most 2 results, no token.
		Location loc = buildRepoContribVirtLoc(JSON_GET_ALL_EXPRESSION, contribPath , 0, 2, null);
		
		ContributorQueryDTO result = (ContributorQueryDTO)crudService.read(loc);
		assertNotNull(result);
		
		// The second page starts at index 2 with size 2, covering indices 2 and 3, so at least
		// four contributors are needed.
		assertTrue("Test depends on four or more contributors in repo", result.getTotalResults() >= 4);
		
		String token = result.getToken();
		// The token from the first result continues the same query for the next page.
		loc = buildRepoContribVirtLoc(JSON_GET_ALL_EXPRESSION, contribPath, 2, 2, token);
		result = (ContributorQueryDTO)crudService.read(loc);
		assertNotNull(result);
		
		// A fresh query with no token, starting at index 1 with up to 3 results.
		loc = buildRepoContribVirtLoc(JSON_GET_ALL_EXPRESSION, contribPath, 1, 3, null);
		result = (ContributorQueryDTO)crudService.read(loc);
		assertNotNull(result);
	}
	
	private void readInvalidPathTest() throws TeamRepositoryException {
		String repoUrl = getRepositoryURL();
		String[] invalidPath = { "invalid" };
		// A single unknown segment "invalid" must make read throw UnsupportedOperationException.
		Location loc = Location.virtualLocation(repoUrl, invalidPath);
		
		boolean caughtException = false;
		try {
			crudService.read(loc);
		} catch (UnsupportedOperationException e) {
			caughtException = true;
		}
		assertTrue(caughtException);
	}
	
	private Location buildRepoContribVirtLoc(String jsonExpression, String[] path, int startIndex, int maxResults, String token) {
		String repoUrl = getRepositoryURL();
		// Example: startIndex 2, maxResults 2 and token T give
		// "expression=<json>&startIndex=2&maxResults=2&token=T"; the JSON expression is appended
		// unencoded.
		String queryParms = new StringBuilder("expression=").append(jsonExpression)
				.append("&startIndex=").append(startIndex)
				.append("&maxResults=").append(maxResults).toString();
		if(token != null) {
			queryParms += ("&token=" + token);
		}
		return Location.virtualLocation(repoUrl, path, queryParms, null);
	}
	
	private void readContributorColTest() throws TeamRepositoryException {
		// The empty catch counts as success, and fail covers a read that returns normally; its
		// assertion error is not caught here.
		try {
			crudService.readItemCol(IContributor.ITEM_TYPE, null);
			fail("Unexpected successful read of itemCol namespace");
		} catch (PermissionDeniedException e) {		
		}
	}
	
	private void readChangeEventColTest() throws TeamRepositoryException {
		try {
			crudService.readItemCol(IChangeEvent.ITEM_TYPE, null);
			fail("Unexpected successful read of itemCol namespace");
		} catch (PermissionDeniedException e) {		
		}
	}
	
	private void readAllItemsColTest() throws TeamRepositoryException {
		try {
			crudService.readItemCol(LogEvent.ITEM_TYPE, null);
			fail("Unexpected successful read of itemCol namespace");
		} catch (PermissionDeniedException e) {		
		}
	}
	
	private void updateContributorTest() throws TeamRepositoryException {
		IContributor contrib = getNewContrib();
		IItem wc = contrib.getWorkingCopy();
		// A working copy of a saved contributor must update; then an unsaved contributor passed to
		// updateItem must be rejected.
		IItem result = (IItem) crudService.updateItem(wc, null);
		assertNotNull(result.isWorkingCopy());
		
		boolean caughtException = false;
		contrib = getUnsavedNewContrib();
		try {
			crudService.updateItem(contrib, null);
		} catch (IllegalArgumentException e) {
			caughtException = true;
		}
		assertTrue(caughtException);
	}
	
	private void updateChangeEventTest() throws TeamRepositoryException {
		IChangeEvent ce = IChangeEvent.FACTORY.newInstance(null);
		ce.setContextId(IContext.PUBLIC);
		ce = getService(IChangeEventService.class).save(ce);
		
		IItem wc = ce.getWorkingCopy();
		IItem result = (IItem) crudService.updateItem(wc, null);
		assertNotNull(result.isWorkingCopy());
		
		boolean caughtException = false;
		// A new change event that was never saved must be rejected by updateItem.
		ce = IChangeEvent.FACTORY.newInstance(null);
		try {
			crudService.updateItem(ce, null);
		} catch (IllegalArgumentException e) {
			caughtException = true;
		}
		assertTrue(caughtException);
	}

	private void updateInvalidTest() throws TeamRepositoryException {
		LicenseAssignment la = (LicenseAssignment)LicenseAssignment.ITEM_TYPE.createItem();
		// The working copy of a never-saved LicenseAssignment must be rejected.
		IItem wc = la.getWorkingCopy();
		boolean caughtException = false;
		try {
			crudService.updateItem(wc, null);
		} catch (IllegalArgumentException e) {
			caughtException = true;
		}
		assertTrue(caughtException);
	}

	/**
	 * Builds the relative path "itemPath/<contributor type name>/<contributor name>", for example
	 * "itemPath/<type>/x" for a contributor named x, encodes it with LocationUtil and parses it as
	 * a URI; both checked exceptions are rethrown as TeamRepositoryException.
	 */
	private Location getRelativePathLocation(IContributor contrib) throws TeamRepositoryException {
		StringBuffer buf = new StringBuffer(128);
		buf.append("itemPath");
		buf.append("/");
		buf.append(ItemUtil.typeToName(IContributor.ITEM_TYPE));
		buf.append("/");
		buf.append(contrib.getName());
		try {
			return Location.location(new URI(LocationUtil.encode(buf.toString())));
		} catch (UnsupportedEncodingException e) {
			throw new TeamRepositoryException(e);
		} catch (URISyntaxException e) {
			throw new TeamRepositoryException(e);
		}
	}
	
	private void deleteContributorTest() throws TeamRepositoryException {
		// No assertion follows; the check passes as long as deleteItem throws nothing.
		IContributor contrib = getNewContrib();
		crudService.deleteItem(contrib, null);
	}
	
	private void deleteChangeEventTest() throws TeamRepositoryException {
		IChangeEvent ce = IChangeEvent.FACTORY.newInstance(null);
		ce.setContextId(IContext.PUBLIC);
		getService(IChangeEventService.class).save(ce);
		// The event is saved first, so the delete acts on a stored item.
		crudService.deleteItem(ce, null);
	}
	
	private void deleteInvalidTest() throws TeamRepositoryException {
		// A never-saved LicenseAssignment must be rejected by deleteItem.
		LicenseAssignment la = (LicenseAssignment)LicenseAssignment.ITEM_TYPE.createItem();
		boolean caughtException = false;
		try {
			crudService.deleteItem(la, null);
		} catch (IllegalArgumentException e) {
			caughtException = true;
		}
		assertTrue(caughtException);
	}
	
	private void getCachedItemHandleTest() throws TeamRepositoryException {
		IItemHandle handle = getTestContrib().getItemHandle();
		String repoUrl = getRepositoryURL();
		// The location is built from the handle and the repository URL, and the service must
		// resolve it back to an equal handle.
		Location loc = Location.itemLocation(handle,  repoUrl);
		IItemHandle result = crudService.getItemHandle(loc);
		assertEquals(handle, result);
	}
	
	private void getNonCachedItemHandleTest() throws TeamRepositoryException {
		IContributor contrib = getTestContrib();
		Location loc = getRelativePathLocation(contrib);
		// The name-based relative location only needs to resolve to some non-null handle.
		IItemHandle result = crudService.getItemHandle(loc);
		assertNotNull(result);
	}
}
