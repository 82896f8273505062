/*
 * Base class for repository service tests, with helpers to build and save contributors, log
 * contributors and change events, to drive online migration tracking, and to tell which database
 * vendor is in use. The contributor builders set the name, user id, a fixed e-mail address and the
 * public context, and register a handle for deletion; tearDown deletes each registered contributor
 * through the contributor service before running the parent's cleanup. getTestContrib and
 * getTestLogContrib create their object on the first call and reuse it afterwards. Log
 * contributors and change events are saved inside runInTransaction, through a runnable that does
 * the save.
 */
package com.ibm.team.repository.service.tests.api;

import com.ibm.team.repository.common.IChangeEvent;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IContributorIdentity;
import com.ibm.team.repository.common.IContributorRecord;
import com.ibm.team.repository.common.IContributorUserId;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ISimpleItem;
import com.ibm.team.repository.common.ISimpleItemHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.migration.IMigrationProgressService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.tests.AbstractRemoteServiceTestCase;
import com.ibm.team.repository.tests.common.ILogContributor;
import com.ibm.team.repository.tests.common.ILogContributorHandle;
import com.ibm.team.repository.tests.common.service.ILogService;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

public abstract class AbstractRepositoryServiceTest extends AbstractRemoteServiceTestCase {
	/**
	 * Created and saved on the first getTestContrib call, then reused for the rest of the
	 * instance's life.
	 */
	private IContributor fTestContrib;

	/** a way to save ourselves some pain by deleting our contribs at tear down*/
	private List<IContributorHandle> deleteTheseContribs;
	private List<ILogContributorHandle> deleteTheseLogContribs;

	/**
	 * Created and saved on the first getTestLogContrib call, then reused.
	 */
	private ILogContributor fTestLogContrib;

	public AbstractRepositoryServiceTest(String name) {
		super(name);
	}

	/**
	 * Creates a handle for the given item without a state id.
	 */
	protected IItemHandle toItemHandle(IItem testItem) {
		// A null state id makes the handle refer to the item as a whole rather than to one saved
		// state.
		return testItem.getItemType().createItemHandle(testItem.getItemId(), null	);
	}
	/**
	 * Creates a handle for the given simple item without a state id.
	 */
	protected ISimpleItemHandle toSimpleItemHandle(ISimpleItem testItem) {
		// The cast works only if this item type creates handles that implement ISimpleItemHandle.
		return (ISimpleItemHandle)testItem.getItemType().createItemHandle(testItem.getItemId(), null	);
	}

	/**
	 * Creates a state handle, which includes the state id, for the given item
	 */
	protected IItemHandle toStateHandle(IItem testItem) {
		// Passing the current state id makes the handle point to this exact state of the item.
		return testItem.getItemType().createItemHandle(testItem.getItemId(), testItem.getStateId());
	}

	protected Timestamp now() {
		return new Timestamp(System.currentTimeMillis());
	}

	protected IContributorService getContributorService() {
		return getService(IContributorService.class);
	}

	protected ILogService getLogService() {
	    return getService(ILogService.class);
	}

	/**
	 * An ItemNotFoundException is swallowed, so contributors that were never saved or are already
	 * gone do not fail cleanup; any other exception leaves the loop and skips the parent's
	 * tearDown.
	 */
	protected void tearDown() throws Exception {
		// clean up after ourselves
		if(deleteTheseContribs!=null)
			for(IContributorHandle handle:deleteTheseContribs){
				try{
				getService(IContributorService.class).deleteContributor(handle);
				} catch(ItemNotFoundException e){  }// oh well
		}
		super.tearDown();
	}

	/**
	 * Goes through getNewContrib, so the contributor is saved and also registered for deletion in
	 * tearDown.
	 */
	protected IContributor getTestContrib() throws TeamRepositoryException {
		if(fTestContrib==null) {
			fTestContrib=getNewContrib();
		}
		return fTestContrib;
	}

	protected ILogContributor getTestLogContrib() throws TeamRepositoryException {
	    if (fTestLogContrib == null) {
	        fTestLogContrib = getNewLogContrib();
	    }

	    return fTestLogContrib;
	}

	/**
	 * Get a non-saved new IContributor with the given name
	 */
	private IContributor getUnsavedNewContrib( String name) {
		// A newly created item is expected to be a working copy, and both assertions check that
		// before any field is set.
		IContributor newContrib = (IContributor) IContributor.ITEM_TYPE.createItem();
		assertNotNull(newContrib);
		assertTrue("new contributor must be a working copy", newContrib.isWorkingCopy());
		newContrib.setName(name);
		newContrib.setUserId(name);
		newContrib.setEmailAddress("contributor@mail.example");
		newContrib.setContextId(IContext.PUBLIC);
		// The handle is registered before any save, so tearDown deletes the contributor whether or
		// not a test saves it.
		addContribToDeletionList((IContributorHandle) newContrib.getItemHandle());
		return newContrib;
	}

	// Some tests may want to work with contributor records instead of working with contributors.
	private IContributorRecord getUnsavedNewContribRecord( String name) {
		// Builds a record instead of a contributor: user ids and identities are lists here, not
		// single fields.
		IContributorRecord newContrib = (IContributorRecord) IContributorRecord.ITEM_TYPE.createItem();
		assertNotNull(newContrib);
		assertTrue("new contributor must be a working copy", newContrib.isWorkingCopy());
		newContrib.setName(name);
		newContrib.getUserIds().add(IContributorUserId.FACTORY.create(name));
		newContrib.setEmailAddress("contributor@mail.example");
		newContrib.setContextId(IContext.PUBLIC);
		// For the record, there isn't a working copy concept on the UUID's.
		UUID identity = UUID.generate();
		newContrib.getIdentities().add(IContributorIdentity.FACTORY.create(identity));
		addContribToDeletionList((IContributorHandle) IContributor.ITEM_TYPE.createItemHandle(identity, null));
		return newContrib;
	}

	/**
	 * The list is created on the first call, so tearDown skips deletion entirely when nothing has
	 * been registered.
	 */
	protected void addContribToDeletionList(IContributorHandle contribHandle) {
		if( deleteTheseContribs==null)
			deleteTheseContribs = new ArrayList<IContributorHandle>();
		deleteTheseContribs.add(contribHandle);
	}

	protected IContributor getUnsavedNewContrib() throws TeamRepositoryException {
		// A fresh UUID value in the base name, passed through uniqueName, gives each call a
		// different contributor name.
		String newName = uniqueName("NewContributor"+UUID.generate().getUuidValue());
		return getUnsavedNewContrib(newName);
	}

	protected IContributorRecord getUnsavedNewContribRecord() throws TeamRepositoryException {
		String newName = uniqueName("NewContributor"+UUID.generate().getUuidValue());
		return getUnsavedNewContribRecord(newName);
	}

	protected IContributor getNewContrib() throws TeamRepositoryException {
		IContributor contrib = getUnsavedNewContrib();
		contrib.setContextId(IContext.PUBLIC);
		// Returns the contributor that the save hands back, not the working copy passed in.
		return getContributorService().saveContributor(contrib);
	}

	/**
	 * Not recommended, unless you need a specific name for some reason and know what you're
	 * doing.
	 */
	protected IContributor getNewContrib(String name) throws TeamRepositoryException {
		// Uses the given name as is, with no UUID added, so calls that repeat a name ask the
		// service to save contributors with the same name and user id.
		IContributor contrib = getUnsavedNewContrib(name);
		contrib.setContextId(IContext.PUBLIC);
		return getContributorService().saveContributor(contrib);
	}

	protected ILogContributor getNewLogContrib() throws TeamRepositoryException {
	    final String newName = uniqueName("NewContributor"+UUID.generate().getUuidValue());
	    // The item is built and saved inside one runInTransaction call, and the saved result comes
	    // back as the return value.
	    ILogContributor result = (ILogContributor) runInTransaction(false, new ITransactionRunnable() {
            @Override
            public Object run() throws TeamRepositoryException {
                ILogContributor newContrib = (ILogContributor) ILogContributor.ITEM_TYPE.createItem();
                assertNotNull(newContrib);
                assertTrue("new contributor must be a working copy", newContrib.isWorkingCopy());
                newContrib.setName(newName);
                newContrib.setUserId(newName);
                newContrib.setEmailAddress("contributor@mail.example");
                newContrib.setContextId(IContext.PUBLIC);
                return getLogService().save(newContrib);
            }



        });
	    if( deleteTheseLogContribs==null) {
            deleteTheseLogContribs = new ArrayList<ILogContributorHandle>();
        }
        // The handle is taken from the saved result and recorded only after the transaction
        // returns.
        deleteTheseLogContribs.add((ILogContributorHandle)result.getItemHandle());
	    return result;
	}

	protected ILogContributor saveLogContrib(final ILogContributor logContrib) throws TeamRepositoryException {
	    return (ILogContributor) runInTransaction(false, new ITransactionRunnable() {
            @Override
            public Object run() throws TeamRepositoryException {
                // Saves through IUnlockedRepositoryItemService rather than the log service, inside
                // a runInTransaction call.
                IUnlockedRepositoryItemService repoItemService = (IUnlockedRepositoryItemService) getService(IUnlockedRepositoryItemService.class);
                return repoItemService.saveItem(logContrib);
            }

        });
	}

	protected IContributor findTestUser(String userId) throws TeamRepositoryException {
		IContributorService service = getContributorService();
		// Looks up the handle by user id, then fetches the complete contributor item for it.
		IContributorHandle handle = service.fetchContributorByUserId(userId);
		@SuppressWarnings("deprecation")
		IContributor c = (IContributor)getRepoItemService().fetchItem(handle, IRepositoryItemService.COMPLETE);
		return c;
	}

	/**
	 * starts an online migration with an uniquely named application in
	 * progress
	 * @return the uniquely name application that is in the middle of a migration
	 */
	protected String startOnlineMigration() throws TeamRepositoryException {
		// The fixed base name passes through uniqueName, and the returned id is what
		// finishOnlineMigration must later be given.
		final String applicationId = uniqueName("testRepositoryItemAccessValidationService");
		startOnlineMigration(applicationId);
		return applicationId;
	}

	protected void startOnlineMigration(String applicationId) throws TeamRepositoryException {
		IMigrationProgressService migrationProgressService = getMigrationProgessService();
		// Begins tracking with null as the second argument.
		migrationProgressService.startTrackingOnlineMigrationStatus(applicationId, null);
	}

	protected void finishOnlineMigration(String applicationId) throws TeamRepositoryException {
		IMigrationProgressService migrationProgressService = getMigrationProgessService();
		// Reports completion for the same application id that was passed when tracking started.
		migrationProgressService.reportMigrationCompleted(applicationId);
	}

	protected IMigrationProgressService getMigrationProgessService() {
		return getService(IMigrationProgressService.class);
	}

	protected IChangeEvent saveChangeEvent(final IChangeEvent newChange) throws TeamRepositoryException {
	    return (IChangeEvent) runInTransaction(false, new ITransactionRunnable() {
            @Override
            public Object run() throws TeamRepositoryException {
                IUnlockedRepositoryItemService repoItemService = (IUnlockedRepositoryItemService) getService(IUnlockedRepositoryItemService.class);
                return repoItemService.saveItem(newChange);
            }

        });
	}

	protected IChangeEvent getNewChangeEvent() throws TeamRepositoryException {
	    // The change event is tied to the shared test contributor, which is created and saved here
	    // if this is the first use.
	    IChangeEvent newChange = IChangeEvent.FACTORY.newInstance((IContributor)getTestContrib());
	    // The event gets the public context before it is saved.
	    newChange.setContextId(IContext.PUBLIC);
	    return saveChangeEvent(newChange);
	}

	/**
	 * Looks up the metadata provider manager service on every call, so each vendor check fetches
	 * the provider again.
	 */
	private IDbProvider getProvider() {
	    IComponentMetadataProviderManagerService cmpms = getService(IComponentMetadataProviderManagerService.class);

		return cmpms.getDbProvider();
	}

	protected boolean isDb2z() {
	    // The provider name is compared without regard to case, so a name such as "DB2Z" also
	    // matches.
	    return "db2z".equalsIgnoreCase(getProvider().getName());
	}

	protected boolean isDb2i() {
	    return "db2i".equalsIgnoreCase(getProvider().getName());
	}

	protected boolean isOracle() {
	    return "oracle".equalsIgnoreCase(getProvider().getName());
	}

	protected boolean isSQLServer() {
	    return "sqlserver".equalsIgnoreCase(getProvider().getName());
	}

}
