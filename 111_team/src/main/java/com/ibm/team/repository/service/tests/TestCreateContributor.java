/*
 * Posts a form-encoded request, logged in as the administrator, to the contributor REST service of
 * a locally running repository, asking it to create a contributor. It prints the raw response and
 * asserts nothing about it.
 */
package com.ibm.team.repository.service.tests;

import com.ibm.team.repository.common.tests.utils.BaseRepositoryClient;
import com.ibm.team.repository.transport.client.ITeamRawRestServiceClient;

import junit.framework.TestCase;

public class TestCreateContributor extends TestCase {

    public TestCreateContributor(String name) {
        super(name);
    }
    
    public void testCreateContributor() throws Exception {
        
        BaseRepositoryClient client = new BaseRepositoryClient( "https://localhost:9443/jazz", "ADMIN", "ADMIN" );
        
        // The three %s placeholders are filled from the array in order: user id, display name,
        // then e-mail address.
        ITeamRawRestServiceClient.IRawRestClientConnection.Response r = client.post("/service/com.ibm.team.repository.common.internal.IContributorRestService/contributor", "userId=%s&name=%s&emailAddress=%s&newContributor=true", new String[]{"testuser", "TestUser13", "user@mail.example"});
        
        System.out.println(r);

    }

}
