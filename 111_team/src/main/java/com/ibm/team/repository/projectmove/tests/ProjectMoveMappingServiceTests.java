/*
 * Exercises the remote service that records which target URL stands for a given source URL or
 * source item during a project move. setUp fetches the service before each test, and both tests
 * use only that field. One test stores a raw URL pair and checks that lookup works from the source
 * side only. The other builds URLs from contributor handles and repository URLs, then checks
 * null-argument rejection, re-adding an identical mapping, a conflicting target repository and a
 * lookup of an unknown URL.
 */
package com.ibm.team.repository.projectmove.tests;

import com.ibm.team.projectmove.service.IProjectMoveMappingService;
import com.ibm.team.projectmove.util.ProjectMoveUtils;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.tests.Secure;
import com.ibm.team.repository.service.tests.AbstractRemoteServiceTestCase;

@Secure
public class ProjectMoveMappingServiceTests extends AbstractRemoteServiceTestCase
{
    /**
     * Assigned in setUp and used by every test method; null until setUp has run.
     */
    private IProjectMoveMappingService projectMoveMappingService;

    
    public ProjectMoveMappingServiceTests(String name)
    {
        super(name);
    }

    @Override
    protected void setUp() throws Exception
    {
        super.setUp();
        // Resolved for each test only after the base class setup has completed.
        projectMoveMappingService = getService(IProjectMoveMappingService.class);
    }
    
    public void testStoreAndRetrieveURLMapping() throws Exception
    {
        try
        {
            // The first argument is the source URL; passing null must raise
            // IllegalArgumentException, and reaching fail() means the service accepted it.
            projectMoveMappingService.addURLMapping(null, UUID.generate().getUuidValue(), null);
            fail("Null source url must not be null");
        }
        catch(IllegalArgumentException e)
        {
            // expected behavior - ignore
        }
        try
        {
            // Same check for the target URL, which is the second argument.
            projectMoveMappingService.addURLMapping(UUID.generate().getUuidValue(), null, null);
            fail("Null target url must not be null");
        }
        catch(IllegalArgumentException e)
        {
            // expected behavior - ignore
        }
        
        UUID sourceItemId = UUID.generate();
        UUID targetItemId = UUID.generate();
        
        String sourceURL = new StringBuilder("https://sourceServer:9443/jazz/item/oid/").append(sourceItemId.getUuidValue()).toString();
        // The assertions only compare this string back verbatim, so its exact shape is not parsed
        // anywhere in this test.
        String targetURL = new StringBuilder("https://targetServer:9443/jazz/item/oid").append(targetItemId.getUuidValue()).toString();
        
        // add a new url mapping
        projectMoveMappingService.addURLMapping(sourceURL, targetURL, null);
        
        // retrieve the mapping - for the source url
        String targetServerURLRetrieved = projectMoveMappingService.getTargetURL(sourceURL);
        assertNotNull(targetServerURLRetrieved);
        // equals rather than assertEquals, so a mismatch reports only the message, not the two
        // values.
        assertTrue("Target server url not retrieved", targetServerURLRetrieved.equals(targetURL));
        
        // retrieve the mapping - for the target url
        targetServerURLRetrieved = projectMoveMappingService.getTargetURL(targetURL);
        // Lookup is one-directional: the target URL was stored as a value, not a key, so asking
        // for it yields null.
        assertNull(targetServerURLRetrieved);
    }
    
    public void testStoreAndRetrieveItemIdMapping() throws Exception
    {
        UUID sourceItemId = UUID.generate();
        UUID targetItemId = UUID.generate();
       
        // Both handles are contributor handles with a null state id; only their item ids differ.
        IItemHandle contrib1 = IContributor.ITEM_TYPE.createItemHandle(sourceItemId, null);
        IItemHandle contrib2 = IContributor.ITEM_TYPE.createItemHandle(targetItemId, null);
        
        String sourceRepoURL = "https://sourceServer:9443/jazz";
        String targetRepoURL = "https://targetServer:9444/jazz";
        
        try
        {
            // A null source handle, as the first argument, must be rejected before anything is
            // stored.
            projectMoveMappingService.addItemIdMapping(null, contrib2, sourceRepoURL, targetRepoURL, null);
            fail("Source handle must not be null");
        }
        catch(IllegalArgumentException e)
        {
            // expected behavior - ignore
        }
        try
        {
            // A null target handle, as the second argument, must be rejected.
            projectMoveMappingService.addItemIdMapping(contrib1, null, sourceRepoURL, targetRepoURL, null);
            fail("Target handle must not be null");
        }
        catch(IllegalArgumentException e)
        {
            // expected behavior - ignore
        }
        try
        {
            // A null source repository URL, as the third argument, must be rejected.
            projectMoveMappingService.addItemIdMapping(contrib1, contrib2, null, targetRepoURL, null);
            fail("Source repo url must not be null");
        }
        catch(IllegalArgumentException e)
        {
            // expected behavior - ignore
        }
        try
        {
            // A null target repository URL, as the fourth argument, must be rejected.
            projectMoveMappingService.addItemIdMapping(contrib1, contrib2, sourceRepoURL, null, null);
            fail("Target repo url must not be null");
        }
        catch(IllegalArgumentException e)
        {
            // expected behavior - ignore
        }
        
        String sourceURL = ProjectMoveUtils.getURLFromItemHandle(contrib1, sourceRepoURL);
        String targetURL = ProjectMoveUtils.getURLFromItemHandle(contrib2, targetRepoURL);
        
        // add a new item id mapping
        projectMoveMappingService.addItemIdMapping(contrib1, contrib2, sourceRepoURL, targetRepoURL, null);
        
        String targetServerURLRetrieved = projectMoveMappingService.getTargetURL(sourceURL);
        assertNotNull(targetServerURLRetrieved);
        assertTrue("Target server url not retrieved", targetServerURLRetrieved.equals(targetURL));
     
        // add the same item id mapping again
        projectMoveMappingService.addItemIdMapping(contrib1, contrib2, sourceRepoURL, targetRepoURL, null);
        
        targetServerURLRetrieved = projectMoveMappingService.getTargetURL(sourceURL);
        assertNotNull(targetServerURLRetrieved);
        assertTrue("Target server url not retrieved", targetServerURLRetrieved.equals(targetURL));
                
        // attempt to add a mapping for the same items and a different target repository url => an exception is thrown
        String targetPublicRepoURL2 = "https://targetServer2:9444/jazz";
        try
        {
            // Same item pair but a different target repository URL conflicts with the stored
            // mapping and must raise TeamRepositoryException rather than overwrite it.
            projectMoveMappingService.addItemIdMapping(contrib1, contrib2, sourceRepoURL, targetPublicRepoURL2, null);
            fail("Should not be able to create a new item id mapping for a different target");
        }
        catch (TeamRepositoryException e)
        {
            // expected behavior => exception
        }
        
        // A URL that was never mapped returns null instead of throwing.
        targetServerURLRetrieved = projectMoveMappingService.getTargetURL("https://sourceServer:9443/urlDoesNotExists");
        assertNull(targetServerURLRetrieved);
    }
}
