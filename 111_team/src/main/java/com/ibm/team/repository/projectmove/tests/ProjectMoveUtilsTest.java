/*
 * Checks both conversions in ProjectMoveUtils between an item handle and a repository resource
 * URL. One test builds the URL from a contributor handle and a repository base, with and without a
 * trailing slash. The other parses such a URL back into a handle and compares its item id and item
 * type. Each test generates its own UUID.
 */
package com.ibm.team.repository.projectmove.tests;

import com.ibm.team.projectmove.util.ProjectMoveUtils;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.tests.AbstractRemoteServiceTestCase;

public class ProjectMoveUtilsTest extends AbstractRemoteServiceTestCase
{
    /**
     * Leaves the test name unset; the String constructor below passes the name to the base class.
     */
    public ProjectMoveUtilsTest()
    {
    }

    public ProjectMoveUtilsTest(String name)
    {
        super(name);
    }
    
    public void testURLFromItemHandle() throws Exception
    {
        UUID itemId = UUID.generate();
        
        String sourceRepoURL = "https://sourceServer:9443/jazz";
        
        IItemHandle handle = IContributor.ITEM_TYPE.createItemHandle(itemId, null);
        String contribURL = ProjectMoveUtils.getURLFromItemHandle(handle, sourceRepoURL);
        assertNotNull(contribURL);
        
        // Expected form: repository base, then /resource/itemOid/, then the item type's
        // namespace-qualified name, then the UUID value.
        String expectedURL = new StringBuilder("https://sourceServer:9443/jazz/resource/itemOid/com.ibm.team.repository.Contributor/").append(itemId.getUuidValue()).toString();      
        assertEquals(expectedURL, contribURL);
        
        // the source repository url ends with "/"
        String sourceRepoURLWithSlash = "https://sourceServer:9443/jazz/";
        // A base URL ending in "/" must yield the same string as one without it, so no doubled
        // slash appears before "resource".
        contribURL = ProjectMoveUtils.getURLFromItemHandle(handle, sourceRepoURLWithSlash);
        assertNotNull(contribURL);
        assertEquals(expectedURL, contribURL);
    }
    
    public void testItemHandleFromURL() throws Exception
    {
        UUID itemId = UUID.generate();
        
        String url = new StringBuilder("https://sourceServer:9443/jazz/resource/itemOid/com.ibm.team.repository.Contributor/").append(itemId.getUuidValue()).toString();  
        
        // The URL carries no state id, so only the item type segment and the UUID can be
        // recovered.
        IItemHandle itemHandle = ProjectMoveUtils.getItemHandleFromURL(url);
        assertNotNull(itemHandle);
        
        String itemIdRetrievedFromURL = itemHandle.getItemId().getUuidValue();
        assertEquals(itemId.getUuidValue(), itemIdRetrievedFromURL);
        // The type segment com.ibm.team.repository.Contributor must resolve back to the
        // contributor item type.
        assertEquals(IContributor.ITEM_TYPE, itemHandle.getItemType());
    }

}
