/*
 * Sets up fixed test contributors and their read access for the SDK tests. testCreateTestUsers
 * creates each user through createContributor, which reuses any contributor that already has that
 * user id. It then adds users to project contexts whose UUIDs come from
 * RepositoryReadAccessTestsInitializer, marks the public project public, and creates and archives
 * two more users. The contributor service and the context manager service are both fetched in
 * setUp, but only the first is asserted non-null.
 */
package com.ibm.team.repository.service.tests;

import static com.ibm.team.repository.service.tests.readaccess.RepositoryReadAccessTestsInitializer.PERF_TEST_UUIDS;
import static com.ibm.team.repository.service.tests.readaccess.RepositoryReadAccessTestsInitializer.READ_ACCESS_TEST_PROJECT1_UUID;
import static com.ibm.team.repository.service.tests.readaccess.RepositoryReadAccessTestsInitializer.READ_ACCESS_TEST_PROJECT2_UUID;
import static com.ibm.team.repository.service.tests.readaccess.RepositoryReadAccessTestsInitializer.READ_ACCESS_TEST_PROJECT3_UUID;
import static com.ibm.team.repository.service.tests.readaccess.RepositoryReadAccessTestsInitializer.READ_ACCESS_TEST_PROJECT4_UUID;
import static com.ibm.team.repository.service.tests.readaccess.RepositoryReadAccessTestsInitializer.READ_ACCESS_TEST_PROJECT_PUB_UUID;

import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.ContributorHandle;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.common.tests.Secure;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.internal.IInternalDbContributorService;
import com.ibm.team.repository.service.internal.permission.read.IInternalContextManagerService;

/**
 * Creates the test users that are used in SDK tests.
 * The test users use the format "TestJazz" + role. The roles are Admin, ProjectAdmin, User, Guest and NoGroups.
 */
@Secure(userid="ADMIN")
public class CreateTestUsers extends AbstractRemoteServiceTestCase {

	/**
	 * Obtained as IInternalDbContributorService and cast to IContributorService, so setUp throws
	 * ClassCastException if the returned service does not implement the latter.
	 */
	private IContributorService contributorService;
	private IInternalContextManagerService internalContextManagerService;
	
	/**
	 * Item ids are assigned only when createContributor creates the user; a user that already
	 * exists keeps its stored id.
	 */
	private final static UUID TEST_JAZZ_ADMIN1_UUID = UUID.valueOf ("_zP_coJleEd-joaYjvz6g2w"); //$NON-NLS-1$
	private final static UUID TEST_JAZZ_ADMIN2_UUID = UUID.valueOf ("_zP_coZleEd-joaYjvz6g2w"); //$NON-NLS-1$
	private final static UUID TEST_JAZZ_USER1_UUID = UUID.valueOf ("_zP_copleEd-joaYjvz6g2w"); //$NON-NLS-1$
	private final static UUID TEST_JAZZ_USER2_UUID = UUID.valueOf ("_zQADsJleEd-joaYjvz6g2w"); //$NON-NLS-1$
	private final static UUID TEST_JAZZ_GUEST1_UUID = UUID.valueOf ("_zQADsZleEd-joaYjvz6g2w"); //$NON-NLS-1$
	private final static UUID TEST_JAZZ_GUEST2_UUID = UUID.valueOf ("_zQADspleEd-joaYjvz6g2w"); //$NON-NLS-1$
	private final static UUID TEST_JAZZ_PROJECT_ADMIN1_UUID = UUID.valueOf("_zQADs5leEd-joaYjvz6g2w"); //$NON-NLS-1$
	private final static UUID TEST_JAZZ_PROJECT_ADMIN2_UUID = UUID.valueOf("_zQADtJleEd-joaYjvz6g2w"); //$NON-NLS-1$
	private final static UUID TEST_JAZZ_NOGROUPS_UUID = UUID.valueOf("_zQADtZleEd-joaYjvz6g2w"); //$NON-NLS-1$
	private final static UUID TEST_JAZZ_ARCHIVED_ADMIN_UUID = UUID.valueOf("_zQADtpleEd-joaYjvz6g2w"); //$NON-NLS-1$
	private final static UUID TEST_JAZZ_ARCHIVED_USER_UUID = UUID.valueOf("_zQADt5leEd-joaYjvz6g2w"); //$NON-NLS-1$
	
    public CreateTestUsers() {
        super();
    }

    public CreateTestUsers(String name) {
        super(name);
    }
    
	protected void setUp() throws Exception {
        super.setUp();
        contributorService = (IContributorService) getService(IInternalDbContributorService.class);
        assertNotNull("Cannot continue without an Remote service", contributorService); //$NON-NLS-1$
        internalContextManagerService = getService(IInternalContextManagerService.class); 
    }
	
	public void testCreateTestUsers() throws TeamRepositoryException {
		
		//Create TestJazzAdmin1 with access to ReadAccessTestProject1
		IContributor contrib = createContributor("TestJazzAdmin1", TEST_JAZZ_ADMIN1_UUID); //$NON-NLS-1$
		// Each addUserToContext call adds the user to one project context. A user can be added to
		// several, as TestJazzUser1 and TestJazzUser2 are below.
		internalContextManagerService.addUserToContext(contrib, READ_ACCESS_TEST_PROJECT1_UUID);
		
		//Create TestJazzAdmin2 with access to ReadAccessTestProject2
		contrib = createContributor("TestJazzAdmin2", TEST_JAZZ_ADMIN2_UUID); //$NON-NLS-1$
		internalContextManagerService.addUserToContext(contrib, READ_ACCESS_TEST_PROJECT2_UUID);

		//Create TestJazzUser1 with access to Project1 + Perf Tests
		contrib = createContributor("TestJazzUser1", TEST_JAZZ_USER1_UUID); //$NON-NLS-1$
		internalContextManagerService.addUserToContext(contrib, READ_ACCESS_TEST_PROJECT1_UUID);
		// On top of project 1, TestJazzUser1 is added to every context listed in PERF_TEST_UUIDS.
		for (UUID context : PERF_TEST_UUIDS)
			internalContextManagerService.addUserToContext(contrib, context);

		//Create TestJazzUser2 with access to Project2, Project3, Project4
		contrib = createContributor("TestJazzUser2", TEST_JAZZ_USER2_UUID); //$NON-NLS-1$
		internalContextManagerService.addUserToContext(contrib, READ_ACCESS_TEST_PROJECT2_UUID);
		internalContextManagerService.addUserToContext(contrib, READ_ACCESS_TEST_PROJECT3_UUID);
		internalContextManagerService.addUserToContext(contrib, READ_ACCESS_TEST_PROJECT4_UUID);
		
		//Create TestJazzGuest1 with access to Project1
		contrib = createContributor("TestJazzGuest1", TEST_JAZZ_GUEST1_UUID); //$NON-NLS-1$
		internalContextManagerService.addUserToContext(contrib, READ_ACCESS_TEST_PROJECT1_UUID);

		//Create TestJazzGuest2 with access to Project2
		contrib = createContributor("TestJazzGuest2", TEST_JAZZ_GUEST2_UUID); //$NON-NLS-1$
		internalContextManagerService.addUserToContext(contrib, READ_ACCESS_TEST_PROJECT2_UUID);

		//Create TestJazzProjectAdmin1 with access to Project1
		contrib = createContributor("TestJazzProjectAdmin1", TEST_JAZZ_PROJECT_ADMIN1_UUID); //$NON-NLS-1$
		internalContextManagerService.addUserToContext(contrib, READ_ACCESS_TEST_PROJECT1_UUID);

		//Create TestJazzProjectAdmin2 with access to Project2
		contrib = createContributor("TestJazzProjectAdmin2", TEST_JAZZ_PROJECT_ADMIN2_UUID); //$NON-NLS-1$
		internalContextManagerService.addUserToContext(contrib, READ_ACCESS_TEST_PROJECT2_UUID);

		//Create TestJazzNoGroups that is not in any groups
		createContributor("TestJazzNoGroups", TEST_JAZZ_NOGROUPS_UUID); //$NON-NLS-1$
		
		//Mark project PUBLIC as public
		internalContextManagerService.setPublic(READ_ACCESS_TEST_PROJECT_PUB_UUID, true);

		// The archived users get no context access. They are created like the others and then
		// archived; when they already exist, the fetched copy is archived again.
		contrib = createContributor("TestJazzArchivedAdmin", TEST_JAZZ_ARCHIVED_ADMIN_UUID); //$NON-NLS-1$
		archiveContributor(contrib);
		contrib = createContributor("TestJazzArchivedUser", TEST_JAZZ_ARCHIVED_USER_UUID); //$NON-NLS-1$
		archiveContributor(contrib);
	}
	
    private IContributor createContributor(String name, UUID id)
        throws TeamRepositoryException
    {
    	// The user id equals the name here. If a contributor with that user id exists, its
    	// complete stored item is returned and the given id is ignored, so a second run adds no
    	// duplicate.
    	IContributorHandle handle = contributorService.fetchContributorByUserId(name);
    	if (handle != null) {
    		return (IContributor)getRepoItemService().fetchItem(handle, IRepositoryItemService.COMPLETE);
    	}
    	// A new contributor uses the name as both display name and user id, and its email is the
    	// name followed by a fixed domain.
    	IContributor contributor = (IContributor) IContributor.ITEM_TYPE.createItem();
    	contributor.setName(name);
    	contributor.setEmailAddress(name + "@does-not.exist"); //$NON-NLS-1$
    	contributor.setUserId(name);
    	((ContributorHandle)contributor).setItemId(id);
    	// Returns the stored contributor, which the caller passes on to addUserToContext or
    	// archiveContributor.
    	return contributorService.saveContributor(contributor);
    }

    private void archiveContributor(IContributor contrib)
		 throws TeamRepositoryException
	{
    	try {
    		// The archived flag is set on a working copy, and that copy is what gets saved. An
    		// IllegalArgumentException from any of these three calls is caught, so the test method
    		// goes on to the next user.
    		IContributor contrib2 = (IContributor) contrib.getWorkingCopy();
    		contrib2.setArchived(true);
    		contributorService.saveContributor(contrib2);
    	} catch (IllegalArgumentException e) {
    		// ignored; the contributor is left as it is
    	}
	}
}
