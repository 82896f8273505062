/*
 * Exercises IProjectMoveHelperService.updateItem on items saved through other services, then
 * fetches them back through the repository item service to check that the update was stored. The
 * error cases pass null, a non-working copy, a null item id and an event with its category unset,
 * and each must raise IllegalArgumentException. The auditable case also calls fetchModifiedStates
 * and expects two states, one from the first save and one from the update. Services are obtained
 * with getService from the remote test base class.
 */
package com.ibm.team.repository.projectmove.tests;

import com.ibm.team.projectmove.service.IProjectMoveHelperService;
import com.ibm.team.repository.common.IChangeEvent;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.ChangeEvent;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.common.service.IChangeEventService;
import com.ibm.team.repository.common.tests.Secure;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.tests.AbstractRemoteServiceTestCase;
import com.ibm.team.repository.tests.common.ILogContributor;
import com.ibm.team.repository.tests.common.ILogContributorHandle;
import com.ibm.team.repository.tests.common.service.ILogService;

import org.eclipse.emf.ecore.EObject;

/**
 * Tests for {@link IProjectMoveHelperService}.
 * 
 */

@Secure
public class ProjectMoveHelperServiceTests extends AbstractRemoteServiceTestCase {

	public ProjectMoveHelperServiceTests() {
		super();
	}

	public ProjectMoveHelperServiceTests(String name) {
		super(name);
	}

	public void testItemExists() throws Exception {
	}

	public void testDeleteItem() throws Exception {
	}

	/**
	 * In each case, fail runs only if updateItem returns normally; an empty catch means the
	 * expected IllegalArgumentException was thrown.
	 */
	public void testUpdateItemErrorScenarios() throws Exception {
		try {
			getHelperService().updateItem(null);
			fail("should have thrown a illegal argument exception");
		} catch (IllegalArgumentException e) {
		}
		// item not a working copy
		IChangeEvent event = createChangeEvent();
		((ChangeEvent) event).setWorkingCopy(false);
		try {
			getHelperService().updateItem(event);
			fail("cannot save a non working copy");
		} catch (IllegalArgumentException e) {
		}
		// A fresh event is created so that the working-copy flag cleared above cannot be the cause
		// of the exception in the item id check.
		event = createChangeEvent();
		((ChangeEvent) event).setItemId(null);
		try {
			getHelperService().updateItem(event);
			fail("item id must not be null");
		} catch (IllegalArgumentException e) {
		}
		// eUnset clears the category feature through EMF, which leaves the event incomplete while
		// its id and working-copy state stay unchanged.
		event = createChangeEvent();
		((EObject) event).eUnset(RepositoryPackage.eINSTANCE.getChangeEvent_EventCategory());
		try {
			getHelperService().updateItem(event);
			fail("must be complete");
		} catch (IllegalArgumentException e) {
		}
	}

	public void testUpdateItem_SimpleItem() throws Exception {
		IChangeEvent changeEvent = createChangeEvent();
		IChangeEvent savedEvent = getChangeEventService().save(changeEvent);
		assertNotNull(savedEvent);
		assertEquals(changeEvent.getCategory(), savedEvent.getCategory());

		// update the category
		IChangeEvent workingCopy = (IChangeEvent) savedEvent.getWorkingCopy();
		// A handle to a randomly generated contributor id with a null state id; the later
		// assertion compares only item ids.
		IContributorHandle author = (IContributorHandle) IContributor.ITEM_TYPE.createItemHandle(UUID.generate(), null);
		workingCopy.setAuthor(author);
		workingCopy.setCategory("newCategory");
		getHelperService().updateItem(workingCopy);
		// The original changeEvent is passed as the handle, and COMPLETE requests a full fetch so
		// that the category and the author can both be compared.
		IChangeEvent fetchedEvent = (IChangeEvent) getRepoItemService().fetchItem(changeEvent, IRepositoryItemService.COMPLETE);

		// ensure save has gone through
		assertNotNull(fetchedEvent);
		assertEquals("newCategory", fetchedEvent.getCategory());
		assertEquals(author.getItemId(), fetchedEvent.getAuthor().getItemId());
	}

	public void testUpdateItem_Auditable() throws Exception {
		// The random UUID suffix gives the user id a different value on every run.
		String userId = "Test" + UUID.generate().getUuidValue();
		// The same string is used as user id, name and email address.
		ILogContributor contributor = createContributor(userId, userId, userId);
		ILogContributor savedContributor = (ILogContributor) getLogService().save(contributor);
		assertNotNull(savedContributor);
		assertEquals(contributor.getUserId(), savedContributor.getUserId());

		// update the name
		ILogContributor contribWorkingCopy = (ILogContributor) savedContributor.getWorkingCopy();
		String name = "NameChanged" + UUID.generate().getUuidValue();
		contribWorkingCopy.setName(name);
		getHelperService().updateItem(contribWorkingCopy);
		ILogContributorHandle contribHandle = (ILogContributorHandle) contributor.getItemHandle();
		ILogContributor fetchedContributor = (ILogContributor) getRepoItemService().fetchItem(contribHandle, IRepositoryItemService.COMPLETE);

		// ensure save has gone through
		assertNotNull(fetchedContributor);
		assertEquals(contribWorkingCopy.getUserId(), fetchedContributor.getUserId());
		assertEquals(name, fetchedContributor.getName());
		assertEquals(contribWorkingCopy.getEmailAddress(), fetchedContributor.getEmailAddress());

		// Expects exactly two states for the contributor, one from getLogService().save and one
		// from updateItem.
		IItemHandle[] handles = getHelperService().fetchModifiedStates(ILogContributor.ITEM_TYPE, contribHandle.getItemId());
		assertNotNull(handles);
		assertEquals(2, handles.length);
	}

	/**
	 * Sets a public context id and a category. The error-case tests change the returned event
	 * afterwards to make it invalid in one specific way.
	 */
	private IChangeEvent createChangeEvent() {
		IChangeEvent changeEvent = (IChangeEvent) IChangeEvent.ITEM_TYPE.createItem();
		changeEvent.setContextId(IContext.PUBLIC);
		changeEvent.setCategory("testCategory");
		return changeEvent;
	}

	private ILogContributor createContributor(String userId, String name, String email) {
		ILogContributor contributor = (ILogContributor) ILogContributor.ITEM_TYPE.createItem();
		contributor.setName(name);
		contributor.setUserId(userId);
		contributor.setEmailAddress(email);
		contributor.setContextId(IContext.PUBLIC);
		return contributor;
	}

	private IChangeEventService getChangeEventService() {
		return getService(IChangeEventService.class);
	}

	private IProjectMoveHelperService getHelperService() {
		return getService(IProjectMoveHelperService.class);
	}

	private ILogService getLogService() {
		return getService(ILogService.class);
	}
}
