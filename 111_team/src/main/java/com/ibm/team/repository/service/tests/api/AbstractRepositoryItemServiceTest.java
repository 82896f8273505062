/*
 * Base for repository item service tests that create test structs, auditable structs and books and
 * then remove them. setUp obtains the repository item service once and creates fresh tracking
 * lists; each create helper records its object in the matching list, and tearDown deletes every
 * recorded object through the test struct or library service and clears the lists. The library
 * service, the test struct service and the second test contributor are fetched on first use and
 * then cached in fields for the life of the test instance.
 */
package com.ibm.team.repository.service.tests.api;

import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.internal.tests.ReadAccessAuditableStruct;
import com.ibm.team.repository.internal.tests.ReadAccessTestStruct;
import com.ibm.team.repository.internal.tests.readaccess.Book;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.tests.common.service.ILibraryService;
import com.ibm.team.repository.tests.common.service.IReadAccessTestStructService;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractRepositoryItemServiceTest extends AbstractRepositoryServiceTest{

	/**
	 * Once set, it is kept for the life of the instance, because setUp only fetches it while it is
	 * null.
	 */
	protected IRepositoryItemService repo;
	private IContributor fTestContrib2;
	private IReadAccessTestStructService ratsService;
	/**
	 * These three lists are recreated in setUp, so each test starts with nothing scheduled for
	 * deletion.
	 */
	private List<ReadAccessTestStruct> delTestStructs;
	private List<ReadAccessAuditableStruct> delAuditableStructs;
	private List<Book> delBookStruct;
	private ILibraryService libraryService;

	public AbstractRepositoryItemServiceTest(String name) {
		super(name);
	}

	protected ILibraryService getLibraryService(){
		if(libraryService==null)
			libraryService = getService(ILibraryService.class);
		return libraryService;
	}

	protected IReadAccessTestStructService getReadAccessTestStructService(){
		if(ratsService == null){
			ratsService = getService(IReadAccessTestStructService.class);
		}
		return ratsService;
	}

	@Override
	protected void setUp() throws Exception {
		// The parent's setup runs first so that service lookups are available before the
		// repository item service is fetched.
		super.setUp();
		if(repo == null) repo = getRepoItemService();
		// Make sure we got it
		assertNotNull("Cannot continue without an IRepositoryItemService",repo);

		delTestStructs = new ArrayList<ReadAccessTestStruct>();
		delAuditableStructs = new ArrayList<ReadAccessAuditableStruct>();
		delBookStruct = new ArrayList<Book>();
	}


	@Override
	protected void tearDown() throws Exception {
		// The parent's cleanup, which deletes registered contributors, runs before these objects
		// are deleted.
		super.tearDown();
		for(ReadAccessTestStruct deleteMe:delTestStructs)
			getReadAccessTestStructService().deleteTestStruct(deleteMe);
		// Clearing the lists keeps a later tearDown from deleting the same objects again.
		delTestStructs.clear();

		for(ReadAccessAuditableStruct deleteMe:delAuditableStructs)
			getReadAccessTestStructService().deleteAuditablStruct(deleteMe);
		delAuditableStructs.clear();

		for(Book deleteMe:delBookStruct)
			getLibraryService().delete(deleteMe);
		delBookStruct.clear();
	}

	// Helpers
	protected void verifyCompleteContributor(IContributor newContrib, IContributor fetched){
		assertNotNull ("contributor should have been returned", fetched);
		assertEquals ("Incorrect contributor name returned", newContrib.getName(), fetched.getName());
		assertEquals ("Incorrect contributor e-mail returned", newContrib.getEmailAddress(), fetched.getEmailAddress());
	}

	/**
	 * Despite the name, this is the currently authenticated contributor, fetched complete on the
	 * first call and reused afterwards.
	 */
	protected IContributor getTestContrib2() throws TeamRepositoryException {
		if(fTestContrib2==null){
			IContributorHandle h = getTestHostService().getAuthenticatedContributor();
			@SuppressWarnings("deprecation")
			IContributor c = (IContributor)getRepoItemService().fetchItem(h, IRepositoryItemService.COMPLETE);
			fTestContrib2 = c;
		}
		return fTestContrib2;
	}

	protected IItemHandle createTestStruct(String data, UUID context) throws TeamRepositoryException {
        // The service creates the struct, and the code edits the working copy returned by
        // getWorkingCopy.
        ReadAccessTestStruct st =
                (ReadAccessTestStruct)getReadAccessTestStructService()
                        .createTestStruct(data)
                        .getWorkingCopy();
		st.setContextId(context);
		// The working copy is recorded before the save, so it is what tearDown later passes to
		// deleteTestStruct.
		delTestStructs.add(st);
		// Returns the handle produced by the save, not the working copy.
		return getReadAccessTestStructService().saveTestStruct(st);
	}

	protected IAuditableHandle createAuditableTestStruct(String data, UUID context) throws TeamRepositoryException {
        ReadAccessAuditableStruct st =
                (ReadAccessAuditableStruct)getReadAccessTestStructService()
                        .createAuditableStruct(data)
                        .getWorkingCopy();
		st.setContextId(context);
		// Recorded before saving, like the plain test struct, and later deleted through
		// deleteAuditablStruct.
		delAuditableStructs.add(st);
		return getReadAccessTestStructService().saveAuditableStruct(st);
	}
	protected Book createBook(String title, String author, UUID context) throws TeamRepositoryException{
		// The library service creates the book, and the returned book is recorded for deletion in
		// tearDown.
		Book b = getLibraryService().createBook(title, author, context);
		delBookStruct.add(b);
		return b;
	}


}
