/*
 * Builds and checks a project-move scenario from the repository's side. Before the move,
 * createSourceData saves contributors, change events and auditable links in the source repository,
 * and createTargetData saves two contributors whose user ids also exist in the source. After the
 * move, validateSourceData requires that the moved project areas have no change events left in the
 * source. validateTargetData checks which contributor record, change events and links arrived in
 * the target. Every service is looked up through getService on each use, and the user-id constants
 * are the shared key between the setup and validation steps.
 */
package com.ibm.team.repository.service.tests.projectmove;

import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.factory.IReferenceFactory;
import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.links.internal.links.AuditableLink;
import com.ibm.team.repository.common.IChangeEvent;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorDetails;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.LineDelimiter;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.ChangeEvent;
import com.ibm.team.repository.common.model.query.BaseChangeEventQueryModel;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.service.IChangeEventService;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.common.utils.HashCode;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.tests.projectmove.AbstractProjectMoveTest;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.osgi.util.NLS;

/**
 * Hooks into the base test's setup and validation callbacks, each of which receives the project
 * areas being moved and the ones that stay behind.
 */
public class RepositoryProjectMoveTests extends AbstractProjectMoveTest {

    /**
     * User ids that exist only in the source, so they are candidates for creation in the target;
     * the two admin ids also get details that carry a photo.
     */
    public static final String PROJECT_MOVE_JAZZ_USER_1 = "ProjectMoveJazzUser1"; //$NON-NLS-1$
    public static final String PROJECT_MOVE_JAZZ_USER_2  = "ProjectMoveJazzUser2"; //$NON-NLS-1$
    public static final String PROJECT_MOVE_JAZZ_ADMIN_1  = "ProjectMoveJazzAdmin1"; //$NON-NLS-1$
    public static final String PROJECT_MOVE_JAZZ_ADMIN_2 = "ProjectMoveJazzAdmin2"; //$NON-NLS-1$

    /**
     * User ids that are created in both the source and the target, so the move has to decide which
     * record survives.
     */
    public static final String PROJECT_MOVE_COLLISION_USER_1 = "ProjectMoveCollisionUser1"; //$NON-NLS-1$
    public static final String PROJECT_MOVE_COLLISION_USER_2 = "ProjectMoveCollisionUser2"; //$NON-NLS-1$

    /**
     * Display names given to collision user 2 in each repository; validateContributor tells from
     * the name which copy ended up in the target.
     */
    private static final String PROJECT_MOVE_COLLISION_USER_2_NAME_SOURCE = "ProjectMoveCollisionUser2Source"; //$NON-NLS-1$

    private static final String PROJECT_MOVE_COLLISION_USER_2_NAME_TARGET = "ProjectMoveCollisionUser2Target"; //$NON-NLS-1$

    /**
     * Category stamped on every change event created here; queryChangeEvents filters on it so that
     * events from other sources are never counted.
     */
    private static final String CHANGE_EVENT_CATEGORY_SOURCE_REPO = "SourceRepo"; //$NON-NLS-1$

    /**
     * Link names double as link types: findAuditableLinksByNames later looks links up by these
     * exact strings, so each must stay unique within this test.
     */
    private static final String PROJECT_MOVE_USER_USER_URI_LINK_TYPE = "com.ibm.team.projectmove.test.useruser.uri.linktype"; //$NON-NLS-1$

    private static final String PROJECT_MOVE_USER_ADMIN_URI_LINK_TYPE = "com.ibm.team.projectmove.test.userAdmin.uri.linktype"; //$NON-NLS-1$

    private static final String PROJECT_MOVE_COLLISION_USER_URI_LINK_TYPE = "com.ibm.team.projectmove.test.collisionuser.uri.linktype"; //$NON-NLS-1$

    /**
     * Names of the change-event links; the words in each name say whether each endpoint is an item
     * handle or a URI, and whether it sits in a moved or a staying project area.
     */
    private static final String PROJECT_MOVE_HANDLE_HANDLE_CHANGE_EVENT_LINK_TYPE = "com.ibm.team.projectmove.test.handle.changeevent.linktype"; //$NON-NLS-1$

    private static final String PROJECT_MOVE_HANDLE_URI_CHANGE_EVENT_LINK_TYPE  = "com.ibm.team.projectmove.test.handle.uri.changeevent.linktype"; //$NON-NLS-1$

    private static final String PROJECT_MOVE_URI_HANDLE_CHANGE_EVENT_LINK_TYPE = "com.ibm.team.projectmove.test.uri.handle.changeevent.linktype"; //$NON-NLS-1$

    private static final String PROJECT_MOVE_HANDLE_HANDLE_SOURCE_OTHER_CHANGE_EVENT_LINK_TYPE = "com.ibm.team.projectmove.test.handle.source.otherproject.changeevent.linktype"; //$NON-NLS-1$

    private static final String PROJECT_MOVE_HANDLE_HANDLE_OTHER_SOURCE_CHANGE_EVENT_LINK_TYPE = "com.ibm.team.projectmove.test.handle.otherproject.source.changeevent.linktype"; //$NON-NLS-1$

    private static final String PROJECT_MOVE_HANDLE_HANDLE_OTHER_OTHER_PROJECT_CHANGE_EVENT_LINK_TYPE = "com.ibm.team.projectmove.test.handle.other.otherproject.changeevent.linktype"; //$NON-NLS-1$

    /**
     * Events per project area, and also the number of contributor handles gathered in
     * createChangeEventsAndLinks; validation expects exactly this many events per moved area in
     * the target.
     */
    private static final int NUMBER_OF_CHANGE_EVENTS = 5;


    /**
     * Adds no data; all source setup happens in createSourceData.
     */
    @Override
    public void createMoreSourceData(IItemHandle[] sourceProjectAreasToMove, IItemHandle[] otherSourceProjectAreas)
            throws TeamRepositoryException {
    }


    /**
     * Adds no data; target setup happens in createTargetData.
     */
    @Override
    public void createMoreTargetData(IItemHandle[] otherTargetProjectAreas) throws TeamRepositoryException {
    }


    /**
     * The order matters: contributors must be saved first, because createChangeEventsAndLinks and
     * createURIAuditableLinks fetch them by user id.
     */
    @Override
    public void createSourceData(IItemHandle[] sourceProjectAreasToMove, IItemHandle[] otherSourceProjectAreas)
            throws TeamRepositoryException {
        /* Creates the contributors (users) that participate in this test. */
        createContributorInSource();
        /* Create license assignment*/
        createLicenseAssignment();
        /* Creates Change events and links between change events related to public and protected context areas. */
        createChangeEventsAndLinks(sourceProjectAreasToMove, otherSourceProjectAreas);
        /* Creates URI based auditable link between contributors */
        createURIAuditableLinks();
    }


    /**
     * Creates six contributors in the public context; only the two admins get details, each with a
     * one-byte photo from createRandomContent.
     */
    private void createContributorInSource() throws TeamRepositoryException {
        doCreateContributor(PROJECT_MOVE_JAZZ_USER_1, PROJECT_MOVE_JAZZ_USER_1, PROJECT_MOVE_JAZZ_USER_1 + "@mail.example"); //$NON-NLS-1$
        doCreateContributor(PROJECT_MOVE_JAZZ_USER_2, PROJECT_MOVE_JAZZ_USER_2, PROJECT_MOVE_JAZZ_USER_2 + "@mail.example"); //$NON-NLS-1$
        IContributorDetails admin1Details = createRandomDetails(createRandomContent());
        IContributorDetails admin2Details = createRandomDetails(createRandomContent());
        doCreateContributor(PROJECT_MOVE_JAZZ_ADMIN_1, PROJECT_MOVE_JAZZ_ADMIN_1, PROJECT_MOVE_JAZZ_ADMIN_1 + "@mail.example", admin1Details); //$NON-NLS-1$
        doCreateContributor(PROJECT_MOVE_JAZZ_ADMIN_2, PROJECT_MOVE_JAZZ_ADMIN_2, PROJECT_MOVE_JAZZ_ADMIN_2 + "@mail.example", admin2Details); //$NON-NLS-1$
        doCreateContributor(PROJECT_MOVE_COLLISION_USER_1, PROJECT_MOVE_COLLISION_USER_1, PROJECT_MOVE_COLLISION_USER_1 + "@mail.example"); //$NON-NLS-1$
        // Uses the three-argument overload, so this collision user has no details; its source name
        // differs from the name given in createTargetData.
        doCreateContributor(PROJECT_MOVE_COLLISION_USER_2, PROJECT_MOVE_COLLISION_USER_2_NAME_SOURCE,
                            PROJECT_MOVE_COLLISION_USER_1 + "@mail.example"); //$NON-NLS-1$
    }


    /**
     * Short form with no details: passes its arguments through as name, user id and email, so
     * callers that use the same string for both still get user id equal to name.
     */
    private IContributor doCreateContributor(String userid, String name, String email) throws TeamRepositoryException {
        return doCreateContributor(name, userid, email, null);
    }


    /**
     * Builds a new contributor item in the public context and saves it; the saved copy is
     * returned, but callers here ignore it.
     */
    private IContributor doCreateContributor(String name, String userid, String email, IContributorDetails details)
            throws TeamRepositoryException {
        IContributor contributor = (IContributor)IContributor.ITEM_TYPE.createItem();
        contributor.setName(name);
        contributor.setUserId(userid);
        contributor.setEmailAddress(email);
        contributor.setContextId(IContext.PUBLIC);
        contributor.setDetails(details);
        return getContributorService().saveContributor(contributor);
    }


    /**
     * Wraps the given content as the photo of a new public details item; the item is not saved
     * here, because it is handed to doCreateContributor.
     */
    private IContributorDetails createRandomDetails(IContent photo) {
        IContributorDetails details = (IContributorDetails)IContributorDetails.ITEM_TYPE.createItem();
        details.setPhoto(photo);
        details.setContextId(IContext.PUBLIC);
        return details;
    }


    /**
     * Stores one byte of content and returns its handle, for use as a contributor photo.
     */
    private IContent createRandomContent() throws TeamRepositoryException {
        IContentService contentService = (IContentService)getService(IContentService.class);
        // The byte array is read twice, once for the hash and once for storage, so it must support
        // reset.
        ByteArrayInputStream inStream = new ByteArrayInputStream(new byte[] { 1 });
        HashCode contentHashCode;
        try {
            // Hashing consumes the stream; an IOException from it is rethrown as a
            // TeamRepositoryException so callers only deal with one kind of failure.
            contentHashCode = HashCode.createHashCode(inStream);
        } catch (IOException e) {
            throw new TeamRepositoryException(e);
        }
        // ByteArrayInputStream resets to position 0 when no mark was set, so storeContent3 reads
        // the same byte that was hashed.
        inStream.reset();
        // The length 1L must match the one byte in the stream.
        return contentService.storeContent3("application/unknown", "us-ascii", LineDelimiter.LINE_DELIMITER_NONE, inStream, 1L, null, //$NON-NLS-1$//$NON-NLS-2$
                                           contentHashCode);
    }


    /**
     * Saves four public change events, then NUMBER_OF_CHANGE_EVENTS events in each moved and each
     * staying project area, and finally links the first two events of each group in six
     * combinations.
     */
    private void createChangeEventsAndLinks(IItemHandle[] sourceProjectAreasToMove, IItemHandle[] otherSourceProjectAreas)
            throws TeamRepositoryException {
        IContributorHandle jazzUser1 = getContributorService().fetchContributorByUserId(PROJECT_MOVE_JAZZ_USER_1);
        IContributorHandle jazzUser2 = getContributorService().fetchContributorByUserId(PROJECT_MOVE_JAZZ_USER_2);
        IContributorHandle jazzAdmin1 = getContributorService().fetchContributorByUserId(PROJECT_MOVE_JAZZ_ADMIN_1);
        IContributorHandle jazzAdmin2 = getContributorService().fetchContributorByUserId(PROJECT_MOVE_JAZZ_ADMIN_2);
        IContributorHandle collisionUser1 = getContributorService().fetchContributorByUserId(PROJECT_MOVE_COLLISION_USER_1);
        // Index order matters: the moved-area loop uses all five entries and the staying-area loop
        // uses only the first three.
        List<IContributorHandle> handles = new ArrayList<IContributorHandle>(NUMBER_OF_CHANGE_EVENTS);
        handles.add(jazzUser1);
        handles.add(jazzUser2);
        handles.add(jazzAdmin1);
        handles.add(jazzAdmin2);
        handles.add(collisionUser1);
        // create change event in public repository. These are non-moveable.
        IChangeEvent event = createPublicChangeEventInSourceRepo(jazzUser1);
        // The first public event keeps the defaults; each of the following three changes one field
        // (namespace, time, title), so public events of several shapes are present when the move
        // runs.
        saveChangeEvent(event);
        event = createPublicChangeEventInSourceRepo(jazzAdmin1);
        event.setOwnerNamespace("com.ibm.team.test");
        saveChangeEvent(event);
        event = createPublicChangeEventInSourceRepo(jazzAdmin1);
        event.setTime(new Timestamp(System.currentTimeMillis()));
        saveChangeEvent(event);
        event = createPublicChangeEventInSourceRepo(jazzAdmin1);
        event.setTitle("event title");
        saveChangeEvent(event);
        // create change events that must be moved to target
        List<IChangeEvent> eventsInProjectAreasMoved = new ArrayList<IChangeEvent>(10);
        // Each moved area's context id is its item id, so its events are the ones that the later
        // context-id queries find.
        for (IItemHandle projectAreaToMove : sourceProjectAreasToMove) {
            for (int i = 0; i < NUMBER_OF_CHANGE_EVENTS; i++) {
                // Because i stays below NUMBER_OF_CHANGE_EVENTS, the modulo returns i itself, so
                // each of the five contributors authors one event per moved area.
                IContributorHandle contributorHandle = handles.get(i % NUMBER_OF_CHANGE_EVENTS);
                event = createChangeEventInSourceRepo(projectAreaToMove.getItemId(), contributorHandle);
                saveChangeEvent(event);
                eventsInProjectAreasMoved.add(event);
            }
        }
        // Events here stay in the source; they serve as link endpoints in a project area that is
        // not moved.
        List<IChangeEvent> eventsInProjectAreasNotMoved = new ArrayList<IChangeEvent>(10);
        for (IItemHandle projectAreaToMove : otherSourceProjectAreas) {
            for (int i = 0; i < NUMBER_OF_CHANGE_EVENTS; i++) {
                // The modulo 3 cycles i = 0..4 to handles 0,1,2,0,1, that is user1, user2, admin1,
                // user1, user2, so admin2 and collision user 1 author nothing here.
                IContributorHandle contributorHandle = handles.get(i % 3);
                event = createChangeEventInSourceRepo(projectAreaToMove.getItemId(), contributorHandle);
                saveChangeEvent(event);
                eventsInProjectAreasNotMoved.add(event);
            }
        }
        // create links between change events
        if (eventsInProjectAreasMoved.size() >= 2 && eventsInProjectAreasNotMoved.size() >= 2) {
            IItem sourceItem = eventsInProjectAreasMoved.get(0);
            IItem targetItem = eventsInProjectAreasMoved.get(1);
            IItem sourceItemInOtherRepo = eventsInProjectAreasNotMoved.get(0);
            IItem targetItemInOtherRepo = eventsInProjectAreasNotMoved.get(1);
            // source item handle to target item handle. link must be copied to target
            AuditableLink link = createItemHandleLink(sourceItem, targetItem, PROJECT_MOVE_HANDLE_HANDLE_CHANGE_EVENT_LINK_TYPE);
            saveLink(link);
            // source item handle to target URI. link must not be copied to target
            String repoURL = getPublicRepositoryURL();
            IReference sourceRef = createItemReference(sourceItem);
            IReference targetRef = createURIReference(targetItem, repoURL);
            link = createLink(sourceRef, targetRef, PROJECT_MOVE_HANDLE_URI_CHANGE_EVENT_LINK_TYPE);
            saveLink(link);
            // source URI reference to target item handle. link must not be copied to target
            sourceRef = createURIReference(sourceItem, repoURL);
            targetRef = createItemReference(targetItem);
            link = createLink(sourceRef, targetRef, PROJECT_MOVE_URI_HANDLE_CHANGE_EVENT_LINK_TYPE);
            saveLink(link);
            // source item handle to other project item handle. link must be copied to target
            link = createItemHandleLink(sourceItem, sourceItemInOtherRepo, PROJECT_MOVE_HANDLE_HANDLE_SOURCE_OTHER_CHANGE_EVENT_LINK_TYPE);
            saveLink(link);
            // other item handle to target item handle. link must be copied to target
            link = createItemHandleLink(sourceItemInOtherRepo, targetItem, PROJECT_MOVE_HANDLE_HANDLE_OTHER_SOURCE_CHANGE_EVENT_LINK_TYPE);
            saveLink(link);
            // other item handle to other project area change event. link must not be copied to target
            link = createItemHandleLink(sourceItemInOtherRepo, targetItemInOtherRepo,
                                        PROJECT_MOVE_HANDLE_HANDLE_OTHER_OTHER_PROJECT_CHANGE_EVENT_LINK_TYPE);
            saveLink(link);
        }
    }


    /**
     * Public-context events belong to no project area, so
     * validatePublicChangeEventsAreNotCopiedToTarget expects none of them in the target.
     */
    private IChangeEvent createPublicChangeEventInSourceRepo(IContributorHandle owner) {
        return createChangeEvent(IContext.PUBLIC, CHANGE_EVENT_CATEGORY_SOURCE_REPO, owner);
    }


    private IChangeEvent createChangeEventInSourceRepo(UUID contextId, IContributorHandle owner) {
        return createChangeEvent(contextId, CHANGE_EVENT_CATEGORY_SOURCE_REPO, owner);
    }


    /**
     * Builds an unsaved change event; the author is set through the ChangeEvent implementation
     * class, because the cast is what gives access to setAuthor here.
     */
    private IChangeEvent createChangeEvent(UUID contextId, String category, IContributorHandle owner) {
        IChangeEvent event = (IChangeEvent)IChangeEvent.ITEM_TYPE.createItem();
        ((ChangeEvent)event).setAuthor(owner);
        event.setContextId(contextId);
        event.setCategory(category);
        return event;
    }


    /**
     * Saves the event in place; the caller keeps the same object, and later uses it as a link
     * endpoint.
     */
    private void saveChangeEvent(IChangeEvent event) throws TeamRepositoryException {
        getChangeEventService().save(event);
    }


    private void createLicenseAssignment() {
    }


    /**
     * Links three pairs of contributors using URI references on both ends; validateLinksInTarget
     * expects none of these links, and no link at any of these endpoints, in the target.
     */
    private void createURIAuditableLinks() throws TeamRepositoryException {
        IContributorHandle jazzUser1 = getContributorService().fetchContributorByUserId(PROJECT_MOVE_JAZZ_USER_1);
        IContributorHandle jazzUser2 = getContributorService().fetchContributorByUserId(PROJECT_MOVE_JAZZ_USER_2);
        // Contributors must already exist, because fetchContributorByUserId supplies the handles
        // that the URIs are built from.
        AuditableLink link = createURILink(jazzUser1, jazzUser2, PROJECT_MOVE_USER_USER_URI_LINK_TYPE);
        saveLink(link);
        IContributorHandle jazzAdmin1 = getContributorService().fetchContributorByUserId(PROJECT_MOVE_JAZZ_ADMIN_1);
        link = createURILink(jazzAdmin1, jazzUser2, PROJECT_MOVE_USER_ADMIN_URI_LINK_TYPE);
        saveLink(link);
        IContributorHandle jazzAdmin2 = getContributorService().fetchContributorByUserId(PROJECT_MOVE_JAZZ_ADMIN_2);
        IContributorHandle collisionUser1 = getContributorService().fetchContributorByUserId(PROJECT_MOVE_COLLISION_USER_1);
        link = createURILink(collisionUser1, jazzAdmin2, PROJECT_MOVE_COLLISION_USER_URI_LINK_TYPE);
        saveLink(link);
    }


    /**
     * Both endpoints reference items directly rather than by URI; these are the links that
     * validation expects to find in the target when at least one end was moved.
     */
    private AuditableLink createItemHandleLink(IItemHandle sourceHandle, IItemHandle targetHandle, String linkType) {
        IReference sourceRef = createItemReference(sourceHandle);
        IReference targetRef = createItemReference(targetHandle);
        return createLink(sourceRef, targetRef, linkType);
    }


    /**
     * The link type is stored as the link's name, which is what findAuditableLinksByNames matches
     * on.
     */
    private AuditableLink createLink(IReference sourceRef, IReference targetRef, String linkType) {
        AuditableLink link = (AuditableLink)AuditableLink.ITEM_TYPE.createItem();
        link.setName(linkType);
        link.setSourceRef(sourceRef);
        link.setTargetRef(targetRef);
        return link;
    }


    private IReference createItemReference(IItemHandle itemHandle) {
        return IReferenceFactory.INSTANCE.createReferenceToItem(itemHandle);
    }


    /**
     * Turns each handle into an absolute URI against the public repository URL, so both endpoints
     * are URI references rather than item references.
     */
    private AuditableLink createURILink(IItemHandle sourceHandle, IItemHandle targetHandle, String linkType) {
        String repoURL = getPublicRepositoryURL();
        IReference sourceRef = createURIReference(sourceHandle, repoURL);
        IReference targetRef = createURIReference(targetHandle, repoURL);
        return createLink(sourceRef, targetRef, linkType);
    }


    private void saveLink(AuditableLink link) throws TeamRepositoryException {
        getLinkService().saveAuditableLink(link);
    }


    /**
     * Runs against the target repository, so the collision user ids exist there when the move
     * starts.
     */
    @Override
    public void createTargetData(IItemHandle[] otherTargetProjectAreas) throws TeamRepositoryException {
        createContributorInTarget();
    }


    /**
     * Collision user 1 gets details with a photo in the target; collision user 2 gets a name that
     * differs from its source copy.
     */
    private void createContributorInTarget() throws TeamRepositoryException {
        IContributorDetails collisionUserDetails = createRandomDetails(createRandomContent());
        doCreateContributor(PROJECT_MOVE_COLLISION_USER_1, PROJECT_MOVE_COLLISION_USER_1, PROJECT_MOVE_COLLISION_USER_1 + "@mail.example", //$NON-NLS-1$
                            collisionUserDetails);
        // validateContributor requires this target-side name to survive the move.
        doCreateContributor(PROJECT_MOVE_COLLISION_USER_2, PROJECT_MOVE_COLLISION_USER_2_NAME_TARGET,
                            PROJECT_MOVE_COLLISION_USER_1 + "@mail.example"); //$NON-NLS-1$
    }


    /**
     * Does not look at otherSourceProjectAreas, so events left behind in staying areas are not
     * checked here.
     */
    @Override
    public void validateSourceData(IItemHandle[] sourceProjectAreasToMove, IItemHandle[] otherSourceProjectAreas)
            throws TeamRepositoryException {
        // validate that protected change events are moved to the target repository
        validateChangeEventsInSourceRepo(sourceProjectAreasToMove);
    }


    private void validateChangeEventsInSourceRepo(IItemHandle[] sourceProjectAreasToMove) throws TeamRepositoryException {
        // validate that all the protected change events are moved to the target repository
        validateProtectedChangeEventsInSource(sourceProjectAreasToMove);
    }


    /**
     * Checks each moved project area separately, using its item id as the context id.
     */
    private void validateProtectedChangeEventsInSource(IItemHandle[] sourceProjectAreasToMove) throws TeamRepositoryException {
        // all the protected change events within the context areas under move needs to be deleted
        for (IItemHandle projectAreaToMove : sourceProjectAreasToMove) {
            UUID contextId = projectAreaToMove.getItemId();
            validateProtectedChangeEventsInSource(contextId);
        }
    }


    /**
     * Fails if the query for this context and category still finds any event in the source.
     */
    private void validateProtectedChangeEventsInSource(UUID contextId) throws TeamRepositoryException {
        IItemQueryResult result = queryChangeEvents(contextId);
        try {
            // Counting drains the result, so it cannot be reused afterwards; the finally block
            // still closes it when the count throws.
            int size = getSize(result);
            if (size != 0) {
                String message = NLS.bind(
                                          "All the protected Change events for context {0} are not moved to the target repo", contextId); //$NON-NLS-1$
                throw new TeamRepositoryException(message);
            }
        } finally {
            result.close();
        }
    }


    /**
     * Runs after the move: contributor records are checked first, then change events, then links.
     */
    @Override
    public void validateTargetData(IItemHandle[] sourceProjectAreasToMove, IItemHandle[] otherTargetProjectAreas)
            throws TeamRepositoryException {
        // test contributor information
        validateContributor();
        // test change events
        validateChangeEvents(sourceProjectAreasToMove);
        // test links
        validateLinksInTarget();
    }


    /**
     * Collision user 2 exists in both repositories, and the target copy must win. For example, the
     * name ProjectMoveCollisionUser2Source means the source record overwrote it, and any name
     * other than the two known ones is reported as unknown.
     */
    private void validateContributor() throws TeamRepositoryException {
        IContributor collisionUser2 = getContributor(PROJECT_MOVE_COLLISION_USER_2);
        // getContributor throws rather than returning null, so getName is only reached for an
        // existing contributor.
        boolean targetName = collisionUser2.getName().equals(PROJECT_MOVE_COLLISION_USER_2_NAME_TARGET);
        if (!targetName) {
            if (collisionUser2.getName().equals(PROJECT_MOVE_COLLISION_USER_2_NAME_SOURCE)) {
                throw new TeamRepositoryException("Collision user information copied from source"); //$NON-NLS-1$
            }
            throw new TeamRepositoryException("Unknown name present in collision user record" + collisionUser2.getName()); //$NON-NLS-1$
        }
    }


    /**
     * Public events must be absent from the target, and every moved area must hold exactly
     * NUMBER_OF_CHANGE_EVENTS events.
     */
    private void validateChangeEvents(IItemHandle[] sourceProjectAreasToMove) throws TeamRepositoryException {
        // validate that public change events are not copied to target
        validatePublicChangeEventsAreNotCopiedToTarget();
        // validate that all the protected change events are moved to the target repository
        validateAllChangeEventsAreMovedToTarget(sourceProjectAreasToMove);
    }


    /**
     * Only public events with the SourceRepo category are looked for, so public events created by
     * anything else in the target do not trip this check.
     */
    private void validatePublicChangeEventsAreNotCopiedToTarget() throws TeamRepositoryException {
        IItemQueryResult result = queryChangeEvents(IContext.PUBLIC);
        try {
            // One hit is enough to fail, so the result is not counted in full.
            if (result.hasNext()) {
                throw new TeamRepositoryException(
                                                  "Public change events are moved to target repo"); //$NON-NLS-1$
            }
        } finally {
            result.close();
        }
    }


    /**
     * Combines context id and category with an AND, so only events made by this test in the given
     * context match; the caller owns the result and must close it.
     */
    private IItemQueryResult queryChangeEvents(UUID contextId) throws TeamRepositoryException {
        BaseChangeEventQueryModel.ChangeEventQueryModel model = BaseChangeEventQueryModel.ChangeEventQueryModel.ROOT;
        IPredicate contextIdFilter = model.contextId()._eq(contextId);
        IPredicate changeEventCategoryFilter = model.eventCategory()._eq(CHANGE_EVENT_CATEGORY_SOURCE_REPO);
        IItemQuery query = (IItemQuery)IItemQuery.FACTORY.newInstance(model);
        query.filter(contextIdFilter._and(changeEventCategoryFilter));
        // No query parameters are passed, because the filter values are fixed in the predicates.
        return getServerQueryService().queryItems(query, IQueryService.EMPTY_PARAMETERS);
    }


    /**
     * Each moved area is checked separately, so the failure message names the first context that
     * is short of events.
     */
    private void validateAllChangeEventsAreMovedToTarget(IItemHandle[] sourceProjectAreasToMove) throws TeamRepositoryException {
        // all protected change events within the context areas under move needs to be copied
        for (IItemHandle projectAreaToMove : sourceProjectAreasToMove) {
            UUID contextId = projectAreaToMove.getItemId();
            validateAllChangeEventsAreMovedToTarget(contextId);
        }
    }


    /**
     * Tells "nothing arrived" apart from "wrong count". For example, 0 gives the first message,
     * while 3 or 7 gives the second message with the actual count.
     */
    private void validateAllChangeEventsAreMovedToTarget(UUID contextId) throws TeamRepositoryException {
        IItemQueryResult result = queryChangeEvents(contextId);
        try {
            int size = getSize(result);
            if (size == 0) {
                String message = NLS.bind("All the Change events for context {0} are not moved to the target repo", contextId); //$NON-NLS-1$
                throw new TeamRepositoryException(message);
            } else if (size != NUMBER_OF_CHANGE_EVENTS) {
                String message = NLS.bind(
                                          "All the Change events for context {0} are not moved to the target repo. Number of change events moved = {1}", //$NON-NLS-1$
                                          contextId, size);
                throw new TeamRepositoryException(message);
            }
        } finally {
            result.close();
        }
    }


    /**
     * Counts by advancing through handles one by one; an empty result gives 0, and the result is
     * left at its end.
     */
    private int getSize(IItemQueryResult result) throws TeamRepositoryException {
        int size = 0;
        while (result.hasNext()) {
            result.nextHandle();
            size++;
        }
        return size;
    }


    /**
     * Loads the full contributor item so that fields such as the name can be read; a user id that
     * is unknown in this repository raises an error instead of returning null.
     */
    private IContributor getContributor(String userId) throws TeamRepositoryException {
        IContributorService contributorService = getContributorService();
        IContributorHandle handle = contributorService.fetchContributorByUserId(userId);
        if (handle == null) {
            String pattern = "User {0} must be present in repository"; //$NON-NLS-1$
            String message = NLS.bind(pattern, userId);
            throw new TeamRepositoryException(message);
        }
        // COMPLETE asks the item service for the whole item rather than a partial one.
        return (IContributor)getItemService().fetchItem(handle, IRepositoryItemService.COMPLETE);
    }


    /**
     * The contributor handles are fetched in the target; because these users were not created in
     * the target, the handles are whatever the target holds for these ids.
     */
    private void validateLinksInTarget() throws TeamRepositoryException {
        // validate that no URI links to the contributors exist in target
        IContributorHandle jazzUser1 = getContributorService().fetchContributorByUserId(PROJECT_MOVE_JAZZ_USER_1);
        // Builds the same public-URL reference that createURILink used in the source, and looks
        // for links at that endpoint.
        validateLinkDoesNotExists(jazzUser1);
        IContributorHandle jazzUser2 = getContributorService().fetchContributorByUserId(PROJECT_MOVE_JAZZ_USER_2);
        validateLinkDoesNotExists(jazzUser2);
        IContributorHandle jazzAdmin1 = getContributorService().fetchContributorByUserId(PROJECT_MOVE_JAZZ_ADMIN_1);
        validateLinkDoesNotExists(jazzAdmin1);
        IContributorHandle jazzAdmin2 = getContributorService().fetchContributorByUserId(PROJECT_MOVE_JAZZ_ADMIN_2);
        validateLinkDoesNotExists(jazzAdmin2);
        IContributorHandle collisionUser1 = getContributorService().fetchContributorByUserId(PROJECT_MOVE_COLLISION_USER_1);
        validateLinkDoesNotExists(collisionUser1);
        // validate that all the links between change events are available in target
        doTestLinkExists(PROJECT_MOVE_HANDLE_HANDLE_CHANGE_EVENT_LINK_TYPE);
        doTestLinkExists(PROJECT_MOVE_HANDLE_HANDLE_SOURCE_OTHER_CHANGE_EVENT_LINK_TYPE);
        doTestLinkExists(PROJECT_MOVE_HANDLE_HANDLE_OTHER_SOURCE_CHANGE_EVENT_LINK_TYPE);
        // validate that all the links between contributors are not available in target
        doTestLinkNotExists(PROJECT_MOVE_USER_USER_URI_LINK_TYPE);
        doTestLinkNotExists(PROJECT_MOVE_USER_ADMIN_URI_LINK_TYPE);
        doTestLinkNotExists(PROJECT_MOVE_COLLISION_USER_URI_LINK_TYPE);
        // validate that these links between change events are not available in target
        doTestLinkNotExists(PROJECT_MOVE_HANDLE_HANDLE_OTHER_OTHER_PROJECT_CHANGE_EVENT_LINK_TYPE);
        doTestLinkNotExists(PROJECT_MOVE_HANDLE_URI_CHANGE_EVENT_LINK_TYPE);
        doTestLinkNotExists(PROJECT_MOVE_URI_HANDLE_CHANGE_EVENT_LINK_TYPE);
    }


    /**
     * Validate that links with the given link type name exist in the target repository.
     */
    private void doTestLinkExists(String linkType) throws TeamRepositoryException {
        // Passes if at least one link with this name exists; the number of matches is not checked.
        String[] linkTypesToTest = getLinkTypesToTest(linkType);
        validateLinkExists(linkTypesToTest);
    }


    /**
     * Validate that no link with the given link type name is moved to the target.
     */
    private void doTestLinkNotExists(String linkType) throws TeamRepositoryException {
        String[] linkTypesToTest = getLinkTypesToTest(linkType);
        // Fails on any link with this name, whatever its endpoints.
        validateLinkDoesNotExists(linkTypesToTest);
    }


    /**
     * Wraps one link name in a one-element array, because the link service lookups take an array
     * of names.
     */
    private String[] getLinkTypesToTest(String linkTypeName) {
        List<String> linkTypesThatExists = new ArrayList<String>(1);
        linkTypesThatExists.add(linkTypeName);
        return linkTypesThatExists.toArray(new String[linkTypesThatExists.size()]);
    }


    /**
     * Fails if any auditable link has this contributor's URI as an endpoint; a null result counts
     * as no links.
     */
    private void validateLinkDoesNotExists(IItemHandle itemHandle) throws TeamRepositoryException {
        String repoURL = getPublicRepositoryURL();
        IReference ref = createURIReference(itemHandle, repoURL);
        Object[] objs = getLinkService().findAuditableLinksByEndpoint(ref);
        if (objs != null && objs.length != 0) {
            throw new TeamRepositoryException("Link must not moved to the target."); //$NON-NLS-1$
        }
    }


    /**
     * A null or empty result both count as missing; the found links are returned, but no caller
     * uses them here.
     */
    private Object[] validateLinkExists(String[] linkTypes) throws TeamRepositoryException {
        Object[] objs = getLinkService().findAuditableLinksByNames(linkTypes);
        if (objs == null || objs.length == 0) {
            throw new TeamRepositoryException("Link not moved to target"); //$NON-NLS-1$
        }
        return objs;
    }


    /**
     * A null result is treated like an empty one, so only a non-empty array fails.
     */
    private void validateLinkDoesNotExists(String[] linkTypesThatDoesNotExists) throws TeamRepositoryException {
        Object[] objs = getLinkService().findAuditableLinksByNames(linkTypesThatDoesNotExists);
        if (objs != null && objs.length != 0) {
            throw new TeamRepositoryException("Link must not be moved to the target."); //$NON-NLS-1$
        }
    }


    /**
     * Builds an absolute item URI against the given repository URL and wraps it as a URI
     * reference, so the link points to a location rather than to an item handle.
     */
    private IReference createURIReference(IItemHandle itemHandle, String repoURL) {
        Location loc = Location.itemLocation(itemHandle, repoURL);
        return IReferenceFactory.INSTANCE.createReferenceFromURI(loc.toAbsoluteUri());
    }


    /**
     * Looked up fresh on each call; no service is cached in a field, so the lookup always happens
     * in whichever repository the current setup or validation step runs against.
     */
    private IContributorService getContributorService() {
        return (IContributorService)getService(IContributorService.class);
    }


    private IRepositoryItemService getItemService() {
        return (IRepositoryItemService)getService(IRepositoryItemService.class);
    }


    private IServerQueryService getServerQueryService() {
        return (IServerQueryService)getService(IServerQueryService.class);
    }


    private IChangeEventService getChangeEventService() {
        return (IChangeEventService)getService(IChangeEventService.class);
    }


    private ILinkService getLinkService() {
        return (ILinkService)getService(ILinkService.class);
    }

}
