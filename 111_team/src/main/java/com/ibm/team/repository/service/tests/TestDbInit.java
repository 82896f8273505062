/*
 * Checks, running as the ADMIN user named in @Secure, that a repository has been initialised. The
 * remote repository service must be available, and its server description must report an
 * authenticated contributor, a repository root and package descriptions.
 */
package com.ibm.team.repository.service.tests;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.internal.IRepositoryRemoteService;
import com.ibm.team.repository.common.model.ServerDescription;
import com.ibm.team.repository.common.tests.Secure;

@Secure(userid="ADMIN")
public class TestDbInit extends AbstractRemoteServiceTestCase {

    private IRepositoryRemoteService remoteService;
    
    public TestDbInit() {
        super();
    }

    public TestDbInit(String name) {
        super(name);
    }

    @Override
    protected void setUp() throws Exception {
        super.setUp();
        
        remoteService = (IRepositoryRemoteService) getService(IRepositoryRemoteService.class);
        // Every test here depends on this service, so a missing one stops setUp before any test
        // body runs.
        assertNotNull("Cannot continue without an Remote service", remoteService);
    }
    
    public void testRepositoryInited() throws TeamRepositoryException{
    	ServerDescription describe = remoteService.describe();
    	assertNotNull( describe.getAuthenticatedContributor() );
    	assertNotNull( describe.getRepositoryRoot() );
    	assertNotNull( describe.getPackageDescriptions() );
    }
}
