/*
 * Checks that the link service's findLinks query still finds a saved link by its work-item URI
 * after a server rename maps old host URLs to new ones. Each test saves one link of type "testa"
 * that has a localhost URI reference to work item 34. Some tests then run a rename with the
 * mappings built in setUp. Each test queries by the old or the mapped URI and requires exactly
 * that link back. setUp also saves six decoy links that the query must not return, tearDown
 * deletes them, and each test deletes its own link in a finally block.
 */
package com.ibm.team.repository.service.tests.serverrename;

import com.ibm.team.jfs.app.util.jpimapping.URIPair;
import com.ibm.team.links.common.IItemReference;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.ILinkQueryPage;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.IURIReference;
import com.ibm.team.links.common.factory.IReferenceFactory;
import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.links.service.ILinkServiceLibrary;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.MappingEvent;
import com.ibm.team.repository.common.tests.Secure;
import com.ibm.team.repository.service.tests.internal.urlmapping.AbstractJPIMappingServiceTest;

import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

@Secure
public class LinkServiceServerRenameTests extends AbstractJPIMappingServiceTest {
	
	/**
	 * Old-to-new URL pairs handed to both createMappingEvent and serverRename; rebuilt in every
	 * setUp.
	 */
	List<URIPair> fURLMappings;
    /**
     * Generated fresh in every setUp, so each test's rename is recorded under its own mapping
     * event id.
     */
    UUID fMappingEventId;
    /**
     * Link type used by every test link and every findLinks query; the decoys of type "testb" are
     * excluded by this filter alone.
     */
    String fLinkType = "testa";
    /**
     * Decoy links saved by createExtraneousLinks and deleted in tearDown; stays null if setUp
     * fails before they are created.
     */
    List<ILink> fLinks;
    
    public LinkServiceServerRenameTests(String name) {
        super(name);
    }
    
    @Override
    public void setUp() throws Exception {
        super.setUp();
        fURLMappings = new ArrayList<URIPair>();
        fMappingEventId = UUID.generate();
        // We need to have a bunch of mappings for some of the tests
        fURLMappings.add(new URIPair("https://localhost:9443/jts", "https://jtshost:9443/jts"));
        fURLMappings.add(new URIPair("https://localhost:9443/jazz", "https://ccmhost:9443/jazz"));
        fURLMappings.add(new URIPair("https://localhost:9443/qm", "https://qmhost:9443/qm"));
        fURLMappings.add(new URIPair("https://localhost:9443/rm", "https://rmhost:9443/rm"));
        
        // Decoys are rebuilt for every test, so each query runs against the same six extra links
        // plus that test's own link.
        createExtraneousLinks();
    }
    
    /**
     * Fetches the ILinkService and casts the library it returns, which supplies createLink and the
     * eight-argument findLinks used throughout.
     */
    private ILinkServiceLibrary getLinkService()
    {
    	return (ILinkServiceLibrary) getService(ILinkService.class).getServiceLibrary(ILinkServiceLibrary.class);
    }
    
    @Override
    public void tearDown() throws Exception {
        super.tearDown();
        // Guards against a setUp that failed before createExtraneousLinks assigned the list.
        if( fLinks != null )
        {
	        for( ILink link : fLinks )
	        {
	        	getUnlockedRepositoryItemService().deleteItem(link);
	        }
        }
    }
        
    /**
     * Baseline with no rename: querying by the exact localhost URI the link was saved with must
     * return it.
     */
    public void testFindLinksNoServerRename() throws Exception {
        IItemHandle handle = IContributor.ITEM_TYPE.createItemHandle(UUID.generate(), null);
        IItemReference source = IReferenceFactory.INSTANCE.createReferenceToItem(handle);
        String uri = "https://localhost:9443/jazz/resource/itemName/com.ibm.team.workitem.WorkItem/34";
        IURIReference target = IReferenceFactory.INSTANCE.createReferenceFromURI(URI.create(uri));
        
        ILink link = getLinkService().createLink(fLinkType, source, target);
        link = (ILink) getUnlockedRepositoryItemService().saveItem(link);
        try
        {
	        ILinkQueryPage page = findLinks(uri);
	        verifyResults(page, link);
        }
        finally
        {
        	getUnlockedRepositoryItemService().deleteItem(link);
        }
    }
    
    /**
     * Both ends are URI references to the same work item, so after the rename the mapped URI
     * matches on both sides. The result must still be one link, not two. The decoy URI-to-URI link
     * uses items 35 and 36 and stays out of the result.
     */
    public void testFindLinksTwoURIReferences() throws Exception {
        String uri = "https://localhost:9443/jazz/resource/itemName/com.ibm.team.workitem.WorkItem/34";
        IURIReference source = IReferenceFactory.INSTANCE.createReferenceFromURI(URI.create(uri));
        IURIReference target = IReferenceFactory.INSTANCE.createReferenceFromURI(URI.create(uri));
        
        ILink link = getLinkService().createLink(fLinkType, source, target);
        link = (ILink) getUnlockedRepositoryItemService().saveItem(link);
        try
        {
	        doServerRename();
	        uri = "https://ccmhost:9443/jazz/resource/itemName/com.ibm.team.workitem.WorkItem/34";
	        ILinkQueryPage page = findLinks(uri);
	        verifyResults(page, link);
        }
        finally
        {
        	getUnlockedRepositoryItemService().deleteItem(link);
        }
    }
    
    /**
     * The URI sits only on the target side, so this covers the rename being applied to target
     * references.
     */
    public void testFindLinksURIReferenceIsTarget() throws Exception {
        IItemHandle handle = IContributor.ITEM_TYPE.createItemHandle(UUID.generate(), null);
        IItemReference source = IReferenceFactory.INSTANCE.createReferenceToItem(handle);
        String uri = "https://localhost:9443/jazz/resource/itemName/com.ibm.team.workitem.WorkItem/34";
        IURIReference target = IReferenceFactory.INSTANCE.createReferenceFromURI(URI.create(uri));
        
        ILink link = getLinkService().createLink(fLinkType, source, target);
        link = (ILink) getUnlockedRepositoryItemService().saveItem(link);
        try
        {
	        doServerRename();
	        uri = "https://ccmhost:9443/jazz/resource/itemName/com.ibm.team.workitem.WorkItem/34";
	        ILinkQueryPage page = findLinks(uri);
	        verifyResults(page, link);
        }
        finally
        {
        	getUnlockedRepositoryItemService().deleteItem(link);
        }
    }
    
    /**
     * Mirror of the target case, with the URI only on the source side.
     */
    public void testFindLinksURIReferenceIsSource() throws Exception {
        String uri = "https://localhost:9443/jazz/resource/itemName/com.ibm.team.workitem.WorkItem/34";
        IURIReference source = IReferenceFactory.INSTANCE.createReferenceFromURI(URI.create(uri));
        IItemHandle handle = IContributor.ITEM_TYPE.createItemHandle(UUID.generate(), null);
        IItemReference target = IReferenceFactory.INSTANCE.createReferenceToItem(handle);
        
        ILink link = getLinkService().createLink(fLinkType, source, target);
        link = (ILink) getUnlockedRepositoryItemService().saveItem(link);
        try
        {
	        doServerRename();
	        uri = "https://ccmhost:9443/jazz/resource/itemName/com.ibm.team.workitem.WorkItem/34";
	        ILinkQueryPage page = findLinks(uri);
	        verifyResults(page, link);
        }
        finally
        {
        	getUnlockedRepositoryItemService().deleteItem(link);
        }
    }
    
    /**
     * Same lookup as the baseline, but through the 51-reference query, with no rename.
     */
    public void testFindLinkWithManyReferencesNoServerRename() throws Exception {
        String uri = "https://localhost:9443/jazz/resource/itemName/com.ibm.team.workitem.WorkItem/34";
        IURIReference source = IReferenceFactory.INSTANCE.createReferenceFromURI(URI.create(uri));
        IItemHandle handle = IContributor.ITEM_TYPE.createItemHandle(UUID.generate(), null);
        IItemReference target = IReferenceFactory.INSTANCE.createReferenceToItem(handle);
        
        ILink link = getLinkService().createLink(fLinkType, source, target);
        link = (ILink) getUnlockedRepositoryItemService().saveItem(link);
        try
        {
	        uri = "https://localhost:9443/jazz/resource/itemName/com.ibm.team.workitem.WorkItem/34";
	        ILinkQueryPage page = findLinksUsingManyReferences(uri);
	        verifyResults(page, link);
        }
        finally
        {
        	getUnlockedRepositoryItemService().deleteItem(link);
        }
    }
    
    /**
     * The 51-reference query after the rename, where only the first reference (the mapped ccmhost
     * URI) can match.
     */
    public void testFindLinkWithManyReferencesAfterServerRename() throws Exception {
        String uri = "https://localhost:9443/jazz/resource/itemName/com.ibm.team.workitem.WorkItem/34";
        IURIReference source = IReferenceFactory.INSTANCE.createReferenceFromURI(URI.create(uri));
        IItemHandle handle = IContributor.ITEM_TYPE.createItemHandle(UUID.generate(), null);
        IItemReference target = IReferenceFactory.INSTANCE.createReferenceToItem(handle);
        
        ILink link = getLinkService().createLink(fLinkType, source, target);
        link = (ILink) getUnlockedRepositoryItemService().saveItem(link);
        try
        {
	        doServerRename();
	        uri = "https://ccmhost:9443/jazz/resource/itemName/com.ibm.team.workitem.WorkItem/34";
	        ILinkQueryPage page = findLinksUsingManyReferences(uri);
	        verifyResults(page, link);
        }
        finally
        {
        	getUnlockedRepositoryItemService().deleteItem(link);
        }
    }
    
    /**
     * Records a mapping event for fURLMappings under fMappingEventId, then runs serverRename with
     * that event's id, the same mappings and the event's modification time. Links saved earlier
     * with localhost URIs are then expected to be found by their mapped URIs.
     */
    private void doServerRename()
        throws Exception
    {
        MappingEvent mappingEvent = createMappingEvent(fURLMappings, fMappingEventId);
        serverRename(mappingEvent.getEventId().getUuidValue(), fURLMappings, mappingEvent.getModified().getTime());
    }

    /**
     * The same one-element array is passed as both the source and the target reference set, so a
     * link matches whether the URI is at its source or its target end.
     */
    private ILinkQueryPage findLinks(String uri) throws Exception {
    	IURIReference reference = IReferenceFactory.INSTANCE.createReferenceFromURI(URI.create(uri));
    	IReference[] references = new IReference[] { reference };
        return getLinkService().findLinks(new String[] { fLinkType }, false, references, null, true, references, null, true);
    }
    
    /**
     * Builds 51 references: the given URI plus 50 variants with "_0" through "_49" appended, e.g.
     * ".../WorkItem/34_7". No saved link uses a variant, so only the first reference can match and
     * the result must still be a single link.
     */
    private ILinkQueryPage findLinksUsingManyReferences(String uri) throws Exception {
    	List<IReference> referenceList = new LinkedList<IReference>();
    	IURIReference reference = IReferenceFactory.INSTANCE.createReferenceFromURI(URI.create(uri));
        referenceList.add(reference);
    	for(int i = 0; i < 50; i++)
    	{
        	reference = IReferenceFactory.INSTANCE.createReferenceFromURI(URI.create(uri + "_" + i));
            referenceList.add(reference);
    	}
    	IReference[] references = referenceList.toArray(new IReference[referenceList.size()]);
        return getLinkService().findLinks(new String[] { fLinkType }, false, references, null, true, references, null,true);
    }

    private void verifyResults(ILinkQueryPage page, ILink link) throws Exception {
        // Exactly one result is required, so a matching decoy or a link counted twice fails here
        // before the id check.
        assertEquals(1, page.getResultSize());
        // Takes the first link returned for fLinkType; with a result size of one it is the only
        // candidate.
        ILink fetchedLink = (ILink) page.getLinks().getLinksById(fLinkType).iterator().next();
        assertNotNull(fetchedLink);
        // Compares item ids, not object identity, because the fetched link is a separate copy
        // loaded from the repository.
        assertTrue(link.sameItemId(fetchedLink));
    }
    
    /**
     * Saves six decoys: four of type "testa" that cover item-to-URI, URI-to-item, item-to-item and
     * URI-to-URI links but use work items 35 and 36, and two of type "testb" that use item 34's
     * URI. No decoy has both type "testa" and item 34, so none may match a test's query.
     */
    private void createExtraneousLinks() throws Exception {
        IItemHandle handle = IContributor.ITEM_TYPE.createItemHandle(UUID.generate(), null);
        IItemHandle handle2 = IContributor.ITEM_TYPE.createItemHandle(UUID.generate(), null);
        String uri = "https://localhost:9443/jazz/resource/itemName/com.ibm.team.workitem.WorkItem/35";
        String uri2 = "https://localhost:9443/jazz/resource/itemName/com.ibm.team.workitem.WorkItem/36";
        fLinks = new LinkedList<ILink>();
        IReference source;
        IReference target;
        ILink link;

        // Item-To-URI link
        source = IReferenceFactory.INSTANCE.createReferenceToItem(handle);
        target = IReferenceFactory.INSTANCE.createReferenceFromURI(URI.create(uri));
        link = getLinkService().createLink(fLinkType, source, target);
        fLinks.add((ILink) getUnlockedRepositoryItemService().saveItem(link));
        
        // URI-To-Item link
        source = IReferenceFactory.INSTANCE.createReferenceFromURI(URI.create(uri));
        target = IReferenceFactory.INSTANCE.createReferenceToItem(handle);
        link = getLinkService().createLink(fLinkType, source, target);
        fLinks.add((ILink) getUnlockedRepositoryItemService().saveItem(link));
        
        // Item-To-Item link
        source = IReferenceFactory.INSTANCE.createReferenceToItem(handle);
        target = IReferenceFactory.INSTANCE.createReferenceToItem(handle2);
        link = getLinkService().createLink(fLinkType, source, target);
        fLinks.add((ILink) getUnlockedRepositoryItemService().saveItem(link));
        
        // URI-To-URI link
        source = IReferenceFactory.INSTANCE.createReferenceFromURI(URI.create(uri));
        target = IReferenceFactory.INSTANCE.createReferenceFromURI(URI.create(uri2));
        link = getLinkService().createLink(fLinkType, source, target);
        fLinks.add((ILink) getUnlockedRepositoryItemService().saveItem(link));
        
        // Item 34's URI is reused on purpose, so only the link-type filter keeps these two links
        // out of the results.
        uri = "https://localhost:9443/jazz/resource/itemName/com.ibm.team.workitem.WorkItem/34";
        String linktype2 = "testb";
        
        // URI-To-Item link but different link type
        source = IReferenceFactory.INSTANCE.createReferenceFromURI(URI.create(uri));
        target = IReferenceFactory.INSTANCE.createReferenceToItem(handle);
        link = getLinkService().createLink(linktype2, source, target);
        fLinks.add((ILink) getUnlockedRepositoryItemService().saveItem(link));
        
        // Item-To-URI link but different link type
        source = IReferenceFactory.INSTANCE.createReferenceToItem(handle);
        target = IReferenceFactory.INSTANCE.createReferenceFromURI(URI.create(uri));
        link = getLinkService().createLink(linktype2, source, target);
        fLinks.add((ILink) getUnlockedRepositoryItemService().saveItem(link));
    }
}
