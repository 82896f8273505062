/*
 * Calls RepositoryProjectMoveSourceHandler directly to pin down three decisions: which items get
 * an item-id mapping, which count as tied to a set of project areas, and which change events
 * preCopyItemToTarget lets through. Helpers build in-memory change events with a given context id,
 * the category "testCategory" and an author handle. Project-area handles come from the item type
 * registry. When that registry has no ProjectArea type in the process namespace, the project-area
 * parts of two tests return early and only the public-context checks run. Each test creates its
 * own handler, so no state passes between tests.
 */
package com.ibm.team.repository.projectmove.tests;

import com.ibm.team.projectmove.internal.handler.impl.RepositoryProjectMoveSourceHandler;
import com.ibm.team.repository.common.IChangeEvent;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.ChangeEvent;
import com.ibm.team.repository.common.model.Contributor;
import com.ibm.team.repository.service.tests.AbstractRemoteServiceTestCase;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

public class RepositoryProjectMoveSourceHandlerTests extends AbstractRemoteServiceTestCase
{

    public RepositoryProjectMoveSourceHandlerTests()
    {
    }

    public RepositoryProjectMoveSourceHandlerTests(String name)
    {
        super(name);
    }
    
    public void testShouldAddItemIdMapping() throws Exception
    {
        RepositoryProjectMoveSourceHandler sourceHandler = createRepoProjectMoveSourceHandler();
        
        // The item id is set through the model class Contributor, since the handler needs an item
        // with an id to decide on.
        IContributor contributor = (IContributor) IContributor.ITEM_TYPE.createItem();
        ((Contributor) contributor).setItemId(UUID.generate());
        
        // A contributor must not get an item-id mapping from this handler; the null and true
        // arguments are held fixed across both calls so only the item kind varies.
        boolean shouldAddMapping = sourceHandler.shouldAddItemIdMapping(contributor, null, true, null);
        assertTrue("Contributor mapping should not be added", !shouldAddMapping);
        
        // The event is authored by the contributor above and uses the public context id.
        IChangeEvent event = createPublicChangeEventInSourceRepo((IContributorHandle) contributor.getItemHandle());
        // Unlike the contributor, a public change event must be reported as needing a mapping.
        shouldAddMapping = sourceHandler.shouldAddItemIdMapping(event, null, true, null);
        assertTrue("Change event mapping should be added", shouldAddMapping);
    }
    
    public void testIsItemAssociatedWithProjectAreas() throws Exception
    {
        RepositoryProjectMoveSourceHandler sourceHandler = createRepoProjectMoveSourceHandler();
        
        IContributor contributor = (IContributor) IContributor.ITEM_TYPE.createItem();
        ((Contributor) contributor).setItemId(UUID.generate());
        
        // With a null project-area list, an item that has no project-area context still counts as
        // associated.
        boolean isAssociatedWithProjectAreas = sourceHandler.isItemAssociatedWithProjectAreas(contributor, null);
        assertTrue("Public items must be associated with project areas", isAssociatedWithProjectAreas);
        
        // This handle is reused as the author of every event below.
        IContributorHandle handle = (IContributorHandle) IContributor.ITEM_TYPE.createItemHandle(UUID.generate(), null);
        IChangeEvent event = createPublicChangeEventInSourceRepo(handle);
        // A change event in the public context is treated the same way as the contributor.
        isAssociatedWithProjectAreas = sourceHandler.isItemAssociatedWithProjectAreas(event, null);
        assertTrue("Public items must be associated with project areas", isAssociatedWithProjectAreas);
        
        IItemType projectAreaItemType = getProjectAreaItemType();
        // Without a registered ProjectArea type no project-area handles can be built, so the
        // remaining checks are skipped rather than failed.
        if (projectAreaItemType == null)
        {
            return;
        }
        
        // create project areas to move from a source repository
        List<String> projectAreasToMoveString = new ArrayList<String>(3);
        projectAreasToMoveString.add(UUID.generate().getUuidValue());
        projectAreasToMoveString.add(UUID.generate().getUuidValue());
        projectAreasToMoveString.add(UUID.generate().getUuidValue());
        // Three distinct project-area handles; the UUIDs are kept as strings because the helper
        // parses them back.
        List<IItemHandle> projectAreasToMove = getProjectAreasToMove(projectAreaItemType, projectAreasToMoveString);
        
        // create other project areas in a source repository
        List<String> otherProjectAreaStrings = new ArrayList<String>(2);
        otherProjectAreaStrings.add(UUID.generate().getUuidValue());
        otherProjectAreaStrings.add(UUID.generate().getUuidValue());
        // Two further project areas that share no id with the three above, used as a negative
        // control.
        List<IItemHandle> otherProjectAreas = getProjectAreasToMove(projectAreaItemType, otherProjectAreaStrings);
        
        
        List<IChangeEvent> eventsCreated = new ArrayList<IChangeEvent>(3);
        // create change events for the above project areas 
        for (IItemHandle projectAreaToMove : projectAreasToMove)
        {
            // create a change event in a context of a project area
            event = createChangeEventInSourceRepo(projectAreaToMove.getItemId(), handle);
            eventsCreated.add(event);
            
            // the change event is associated with the project area
            isAssociatedWithProjectAreas = sourceHandler.isItemAssociatedWithProjectAreas(event, projectAreasToMove);
            assertTrue("Change event must be associated with the project area", isAssociatedWithProjectAreas);      
        }
        
        for (IChangeEvent event2 : eventsCreated)
        {
            // the change events are associated with the project areas
            isAssociatedWithProjectAreas = sourceHandler.isItemAssociatedWithProjectAreas(event2, projectAreasToMove);
            assertTrue("Change event must be associated with the project area", isAssociatedWithProjectAreas);    
            
            // the change event are not associated with the other project areas
            isAssociatedWithProjectAreas = sourceHandler.isItemAssociatedWithProjectAreas(event2, otherProjectAreas);
            assertTrue("Change event must not be associated with other project area", !isAssociatedWithProjectAreas);
        }
    }
    
    public void testMoveChangeEvents() throws Exception
    {
        RepositoryProjectMoveSourceHandler sourceHandler = createRepoProjectMoveSourceHandler();
        IContributorHandle handle = (IContributorHandle) IContributor.ITEM_TYPE.createItemHandle(UUID.generate(), null);
        IChangeEvent event = createPublicChangeEventInSourceRepo(handle);
        
        // A bare public event with only author and category set must be filtered out:
        // preCopyItemToTarget returns null.
        assertIgnoreChangeEvent(sourceHandler, event);
        
        // change event owner namespace is set and item is not associated with project area => ignore
        event = createPublicChangeEventInSourceRepo(handle);
        event.setOwnerNamespace("com.ibm.team.test");
        assertIgnoreChangeEvent(sourceHandler, event);
        
        // change event time is set and item is not associated with project area => ignore
        event = createPublicChangeEventInSourceRepo(handle);
        event.setTime(new Timestamp(System.currentTimeMillis()));
        assertIgnoreChangeEvent(sourceHandler, event);
        
        // change event title is set and item is not associated with project area => ignore
        event = createPublicChangeEventInSourceRepo(handle);
        event.setTitle("event title");
        assertIgnoreChangeEvent(sourceHandler, event);
        
        IItemType projectAreaItemType = getProjectAreaItemType();
        if (projectAreaItemType == null)
        {
            return;
        }
        
        // create project areas to move from a source repository
        List<String> projectAreasToMoveString = new ArrayList<String>(3);
        projectAreasToMoveString.add(UUID.generate().getUuidValue());
        projectAreasToMoveString.add(UUID.generate().getUuidValue());
        projectAreasToMoveString.add(UUID.generate().getUuidValue());
        List<IItemHandle> projectAreasToMove = getProjectAreasToMove(projectAreaItemType, projectAreasToMoveString);
        
        for (IItemHandle projectAreaToMove : projectAreasToMove)
        {
            // Two events per project area, so six events in total, each of which must pass through
            // to the target.
            for (int i=0; i<2; i++)
            {
                // create a change event in a context of a project area
                event = createChangeEventInSourceRepo(projectAreaToMove.getItemId(), handle);
                assertMoveChangeEvent(sourceHandler, event);
            }        
        }        
    }

    private void assertMoveChangeEvent(RepositoryProjectMoveSourceHandler sourceHandler, IChangeEvent event) throws Exception
    {
        // Only the event and the true flag are supplied; a non-null result is the signal that the
        // item will be copied.
        IItem itemToBeCopied = sourceHandler.preCopyItemToTarget(event, true, null, null, null);
        assertNotNull("Change event must be moved to the target repo", itemToBeCopied);
    }
    
    private void assertIgnoreChangeEvent(RepositoryProjectMoveSourceHandler sourceHandler, IChangeEvent event) throws Exception
    {
        // A null result is the signal that the handler drops the item.
        IItem itemToBeCopied = sourceHandler.preCopyItemToTarget(event, true, null, null, null);
        assertNull("Change event must NOT be moved to the target repo", itemToBeCopied);
    }
    
    private RepositoryProjectMoveSourceHandler createRepoProjectMoveSourceHandler()
    {
        return new RepositoryProjectMoveSourceHandler();
    }
    
    private IChangeEvent createPublicChangeEventInSourceRepo(IContributorHandle owner)
    {
        // IContext.PUBLIC is used as the context id, so the event belongs to no project area.
        return createChangeEvent(IContext.PUBLIC, "testCategory", owner);
    }
    
    private IChangeEvent createChangeEventInSourceRepo(UUID contextId, IContributorHandle owner)
    {
        return createChangeEvent(contextId, "testCategory", owner);
    }
    
    private IChangeEvent createChangeEvent(UUID contextId, String category, IContributorHandle owner)
    {
        IChangeEvent event = (IChangeEvent) IChangeEvent.ITEM_TYPE.createItem();
        ((ChangeEvent) event).setAuthor(owner);
        event.setContextId(contextId);
        event.setCategory(category);
        return event;
    }
    
    private List<IItemHandle> getProjectAreasToMove(IItemType projectAreaType, List<String> projectAreaHandles)
    {
        // Output keeps the input order, one handle per id string, each with a null state id.
        List<IItemHandle> projectAreasToMove = new ArrayList<IItemHandle>(projectAreaHandles.size());
        for (String projectAreaItemId : projectAreaHandles)
        {
            UUID itemId = UUID.valueOf(projectAreaItemId);
            IItemHandle itemHandle = projectAreaType.createItemHandle(itemId, null);
            projectAreasToMove.add(itemHandle);
        }
        return projectAreasToMove;
    }
    
    private IItemType getProjectAreaItemType()
    {
        String projectAreaClassName = "ProjectArea";
        String processNamespace = "com.ibm.team.process";
        // Returns null when no item type is registered under this name and namespace, which the
        // callers treat as a reason to stop early.
        return IItemType.IRegistry.INSTANCE.getItemType(projectAreaClassName, processNamespace);        
    }

}
