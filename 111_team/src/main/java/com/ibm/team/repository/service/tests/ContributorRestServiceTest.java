/*
 * Exercises the contributor REST service: lookups by user id and by name, creating contributors,
 * rejecting a reused user id or a name containing HTML, and updating a contributor by posting
 * again with its user id. Each test builds its names, user ids and email addresses with
 * uniqueName. The empty-result lookup depends on that value not matching any stored contributor.
 * Every test uses the service fetched in setUp, which is asserted non-null before any test method
 * runs.
 */
package com.ibm.team.repository.service.tests;

import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.InvalidContributorNameException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.internal.IContributorRestService;
import com.ibm.team.repository.common.internal.IContributorRestService.ParmsGetContributors;
import com.ibm.team.repository.common.internal.IContributorRestService.ParmsPostContributor;

public class ContributorRestServiceTest extends AbstractRemoteServiceTestCase {
    /**
     * Set by setUp before every test method, so the tests call it without their own null checks.
     */
    private IContributorRestService contribRestService = null;
    public ContributorRestServiceTest() {
        super();
    }
    public ContributorRestServiceTest(String name) {
        super(name);
    }
    protected void setUp() throws Exception {
        super.setUp();
        contribRestService =   getService(IContributorRestService.class);
        assertNotNull("Cannot continue without a Contributor REST service", contribRestService);
    }
    
    public void testGetContributors() throws Exception {
                
        // A lookup by a fresh user id that no contributor has must give an empty array rather than
        // null.
        ParmsGetContributors parmsBogus = new ParmsGetContributors();
        parmsBogus.userId = uniqueName("John Doe");
        IContributor[] contribs = contribRestService.getContributors(parmsBogus);
        assertNotNull("getContributors should never return a null array", contribs);
        assertEquals("getContributors on a random name should return a zero-length array", 0, contribs.length);
        
        ParmsPostContributor parmsPost = new ParmsPostContributor();
        parmsPost.name = uniqueName("ContribName");
        parmsPost.userId = uniqueName("ContribUserId");
        parmsPost.emailAddress = uniqueName("") +"@mail-us.example";
        parmsPost.newContributor = true;
        IContributor contrib = contribRestService.postContributor(parmsPost);
        
        ParmsGetContributors parmsGet = new ParmsGetContributors();
        // The user id comes from the returned contributor, so the lookup searches by what the
        // service stored rather than by the parameter.
        parmsGet.userId = contrib.getUserId();
        
        contribs = contribRestService.getContributors(parmsGet);
        // User ids are unique, so an exact match on one yields exactly one contributor.
        assertEquals("didn't find contributor by user id", 1, contribs.length);
       
        //Same name
        ParmsPostContributor parmsPost2 = new ParmsPostContributor();
        // Reusing the first contributor's name gives two contributors with one name but different
        // user ids, and the name lookup below must return both.
        parmsPost2.name = parmsPost.name; //Same name
        parmsPost2.userId = uniqueName("ContribUserId2");
        parmsPost2.emailAddress = uniqueName("") +"@mail-us.example";
        parmsPost.emailAddress = uniqueName("") +"@mail-us.example";
        parmsPost2.newContributor = true;
        IContributor contrib2 = contribRestService.postContributor(parmsPost2);
        
        parmsGet = new ParmsGetContributors();
        parmsGet.name = contrib2.getName();
        contribs = contribRestService.getContributors(parmsGet);
        assertEquals("found wrong number of contributors by name", 2, contribs.length);
    }
    
    public void testCreateContributor() throws Exception {
        
        ParmsPostContributor parms = new ParmsPostContributor();
        parms.name = uniqueName("ContribName");
        parms.userId = uniqueName("ContribUserId");
        parms.emailAddress = uniqueName("") +"@mail-us.example";
        parms.newContributor = true;
        
        IContributor contrib = contribRestService.postContributor(parms);
        
        // Each stored field is compared with its parameter to show that postContributor keeps
        // name, user id and email unchanged.
        assertNotNull("postContributor must return a non-null array", contrib);
        assertTrue("new contributor's name not the same as parameter", contrib.getName().equals(parms.name));
        assertTrue("new contributor's userId not the same as parameter", contrib.getUserId().equals(parms.userId));
        assertTrue("new contributor's emailAddress not the same as parameter", contrib.getEmailAddress().equals(parms.emailAddress));
        
        // A second creation that reuses the user id, with newContributor still true, must be
        // rejected; reaching fail means the service accepted the duplicate, and the empty catch is
        // the passing path.
        ParmsPostContributor parms2 = new ParmsPostContributor();
        parms2.userId = parms.userId;
        parms2.name = uniqueName("ContribName2");
        parms2.emailAddress = uniqueName("ContribEmailAddress2");
        parms2.newContributor = true;

        try {
            contribRestService.postContributor(parms2);
            fail("cannot create contributor with non-unique user id");
        }catch (TeamRepositoryException e) {            
        }
    }
    
    /**
     * Test creating a contributor with an invalid name
     */
    public void testCreateContributor_WithHTML() throws Exception {
        ParmsPostContributor parms = new ParmsPostContributor();
        // An HTML button with an onclick handler is appended to the name. Only
        // InvalidContributorNameException passes; any other TeamRepositoryException propagates and
        // errors the test.
        parms.name = uniqueName("ContribName") + " <button type=\"button\" onclick=\"alert(999)\">Click</button>";
        parms.userId = uniqueName("ContribUserId");
        parms.emailAddress = uniqueName("") +"@mail-us.example";
        parms.newContributor = true;
        
        try {
            contribRestService.postContributor(parms);
            fail("Expected test to fail.  Contributor name contains invalid characters");
        }catch (InvalidContributorNameException e) {            
        }
    }
    
    /**
     * Tests that fields of the contributor are getting updated respectively
     */
    public void testUpdateContributor() throws Exception {
        IContributorRestService.ParmsPostContributor origParms = new IContributorRestService.ParmsPostContributor();
        origParms.name = uniqueName("ContribName");
        origParms.userId = uniqueName("ContribUserId");
        origParms.emailAddress = uniqueName("") +"@mail-us.example";
        origParms.newContributor = true;
        
        IContributor origContrib = contribRestService.postContributor(origParms);
        
        // newContributor is left unset and the user id matches the first contributor, and the
        // assertions below expect this post to modify that contributor rather than add another.
        IContributorRestService.ParmsPostContributor updatedParms = new IContributorRestService.ParmsPostContributor();
        updatedParms.name = uniqueName("NewContribName");
        updatedParms.userId = origParms.userId;
        updatedParms.emailAddress = uniqueName("") +"@mail-ch.example";
        
        IContributor updatedContrib = contribRestService.postContributor(updatedParms);
        
        // The item id must stay the same while the state id must change, which tells an update of
        // one item apart from the creation of a second.
        assertEquals("Item ID of updated contributor was different from original contributor", 
                origContrib.getItemId().getUuidValue(), updatedContrib.getItemId().getUuidValue());
        assertFalse("State ID did not change after update", 
                updatedContrib.getStateId().equals(origContrib.getStateId()));
        assertFalse("contributor's name was not updated", 
                origContrib.getName().equals(updatedContrib.getName()));
        assertFalse("contributor's email address was not updated", 
                origContrib.getEmailAddress().equals(updatedContrib.getEmailAddress()));
        assertEquals("contributor's user id should not have been updated", 
                origContrib.getUserId(), 
                updatedContrib.getUserId());
    }
}
