/*
 * Exercises the global server rename progress service by saving mapping events with chosen rename
 * statuses, calling resetApplicationRenameProgress, and asserting the in-progress and validation
 * flags it then reports. Each scenario checks that both flags are clear before it starts. In a
 * finally block it switches the rename off and checks the flags again, so the next test starts
 * from the same idle state. Expectations depend on server mode: on the JTS, NOT_STARTED or
 * IN_PROGRESS events mean a rename in progress, and READ_ONLY events add validation mode, while
 * other servers report neither. Events are built in memory with random URL pairs and only
 * persisted through saveMappingEvent.
 */
package com.ibm.team.repository.service.tests.serverrename;

import com.ibm.team.jfs.app.util.jpimapping.URIPair;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.AppRenameStatus;
import com.ibm.team.repository.common.model.MappingEvent;
import com.ibm.team.repository.common.model.RepositoryFactory;
import com.ibm.team.repository.common.model.URLChangeEvent;
import com.ibm.team.repository.common.tests.Secure;
import com.ibm.team.repository.service.IServerModeService;
import com.ibm.team.repository.service.mapping.IGlobalServerRenameProgressService;
import com.ibm.team.repository.service.tests.internal.urlmapping.AbstractJPIMappingServiceTest;

import java.util.ArrayList;
import java.util.List;

/**
 * Tests GlobalServerRenameProgressService mode interactions and rename detection state machine
 */
@Secure
public class GlobalServerRenameProgressServiceTests extends AbstractJPIMappingServiceTest {

    public GlobalServerRenameProgressServiceTests(String name) {
        super(name);
    }

    /**
     * Checks the rule that validation mode can only be switched while a rename is in progress:
     * after a reset, setValidationMode must throw TeamRepositoryException whether asked to turn
     * validation on or off.
     */
    public void testGlobalRenameStatus_ModeInteraction() throws Exception {
        assertFalse("Global rename must not be in progress", isInProgress());
        assertFalse("Global Rename must not be in validation mode", isInValidation());
        try {
            // The two attempts below only prove the rule if the reset leaves no rename in progress
            // at this point.
            getInternalGlobalServerRenameProgressService().resetApplicationRenameProgress();
            try {
                getInternalGlobalServerRenameProgressService().setValidationMode(true);
                fail("Cannot set validation mode if not in a rename");
            } catch (TeamRepositoryException e) {
                //ignore, this is correct behavior
            }
            // Turning validation off is refused as well, not only turning it on, so the guard does
            // not depend on the requested value.
            try {
                getInternalGlobalServerRenameProgressService().setValidationMode(false);
                fail("Cannot set validation mode if not in a rename");
            } catch (TeamRepositoryException e) {
                //ignore, this is correct behavior
            }
        } finally {
            // Runs even after a failed assertion or an unexpected exception, clearing the rename
            // flag and then checking both flags so later tests are not affected.
            getInternalGlobalServerRenameProgressService().setApplicationRenameProgress(false);
            assertFalse("Global rename must not be in progress", isInProgress());
            assertFalse("Global Rename must not be in validation mode", isInValidation());
        }
    }

    /**
     * A reset on its own must leave both flags false on any server, which is why no server-mode
     * branch is needed here.
     */
    public void testGlobalRenameStatus_NoEvents() throws Exception {
        assertFalse("Global rename must not be in progress", isInProgress());
        assertFalse("Global Rename must not be in validation mode", isInValidation());
        try {
            getInternalGlobalServerRenameProgressService().resetApplicationRenameProgress();
            assertFalse("Global rename must not be in progress", isInProgress());
            assertFalse("Global Rename must not be in validation mode", isInValidation());
        } finally {
            getInternalGlobalServerRenameProgressService().setApplicationRenameProgress(false);
            assertFalse("Global rename must not be in progress", isInProgress());
            assertFalse("Global Rename must not be in validation mode", isInValidation());
        }
    }

    /**
     * A single NOT_STARTED event carrying two random URL pairs is enough for the JTS to report a
     * rename in progress.
     */
    public void testGlobalRenameStatus_NotStarted_OneEvent() throws Exception {
        List<MappingEvent> mappingEvents = new ArrayList<MappingEvent>();
        mappingEvents.add(getUnsavedMappingEvent(2, AppRenameStatus.NOT_STARTED_LITERAL));
        doTestNotStarted(mappingEvents);
    }

    public void testGlobalRenameStatus_NotStarted_TwoEvents() throws Exception {
        List<MappingEvent> mappingEvents = new ArrayList<MappingEvent>();
        mappingEvents.add(getUnsavedMappingEvent(2, AppRenameStatus.NOT_STARTED_LITERAL));
        mappingEvents.add(getUnsavedMappingEvent(2, AppRenameStatus.NOT_STARTED_LITERAL));
        doTestNotStarted(mappingEvents);
    }

    /**
     * COMPLETED events saved before the NOT_STARTED one do not change the outcome; the
     * expectations are the same as in the single-event case.
     */
    public void testGlobalRenameStatus_NotStarted_MixedEvents() throws Exception {
        List<MappingEvent> mappingEvents = new ArrayList<MappingEvent>();
        mappingEvents.add(getUnsavedMappingEvent(2, AppRenameStatus.COMPLETED_LITERAL));
        mappingEvents.add(getUnsavedMappingEvent(2, AppRenameStatus.COMPLETED_LITERAL));
        mappingEvents.add(getUnsavedMappingEvent(2, AppRenameStatus.NOT_STARTED_LITERAL));
        doTestNotStarted(mappingEvents);
    }

    /**
     * IN_PROGRESS events go through the same helper as NOT_STARTED ones, so they carry the same
     * expectations: in progress on the JTS, never in validation.
     */
    public void testGlobalRenameStatus_InProgress_OneEvent() throws Exception {
        List<MappingEvent> mappingEvents = new ArrayList<MappingEvent>();
        mappingEvents.add(getUnsavedMappingEvent(2, AppRenameStatus.IN_PROGRESS_LITERAL));
        doTestNotStarted(mappingEvents);
    }

    public void testGlobalRenameStatus_InProgress_TwoEvents() throws Exception {
        List<MappingEvent> mappingEvents = new ArrayList<MappingEvent>();
        mappingEvents.add(getUnsavedMappingEvent(2, AppRenameStatus.IN_PROGRESS_LITERAL));
        mappingEvents.add(getUnsavedMappingEvent(2, AppRenameStatus.IN_PROGRESS_LITERAL));
        doTestNotStarted(mappingEvents);
    }

    /**
     * One COMPLETED event mixed with two IN_PROGRESS events must still yield the in-progress
     * result on the JTS.
     */
    public void testGlobalRenameStatus_InProgress_MixedEvents() throws Exception {
        List<MappingEvent> mappingEvents = new ArrayList<MappingEvent>();
        mappingEvents.add(getUnsavedMappingEvent(2, AppRenameStatus.COMPLETED_LITERAL));
        mappingEvents.add(getUnsavedMappingEvent(2, AppRenameStatus.IN_PROGRESS_LITERAL));
        mappingEvents.add(getUnsavedMappingEvent(2, AppRenameStatus.IN_PROGRESS_LITERAL));
        doTestNotStarted(mappingEvents);
    }

    /**
     * Saves every given event, resets, then expects the in-progress flag to equal whether this
     * server is the JTS, and the validation flag to stay false on all servers.
     */
    private void doTestNotStarted(List<MappingEvent> mappingEvents) throws Exception {
        assertFalse("Global rename must not be in progress", isInProgress());
        assertFalse("Global Rename must not be in validation mode", isInValidation());
        try {
            for (MappingEvent mappingEvent : mappingEvents) {
                // Saving happens before the reset because the assertions after it expect the saved
                // statuses to be reflected in the flags.
                getInternalMappingEventService().saveMappingEvent(mappingEvent);
            }
            getInternalGlobalServerRenameProgressService().resetApplicationRenameProgress();
            //A rename is only reported as in progress on the JTS; elsewhere the service returns false.
            if (isThisJazzTeamServer()) {
                assertTrue("Global rename must be in progress", isInProgress());
            } else {
                assertFalse("Global rename must not be in progress", isInProgress());
            }
            assertFalse("Global Rename must not be in validation mode", isInValidation());
        } finally {
            // Only the rename flag is cleared here; validation was asserted to be off throughout,
            // so there is nothing more to undo.
            getInternalGlobalServerRenameProgressService().setApplicationRenameProgress(false);
            assertFalse("Global rename must not be in progress", isInProgress());
            assertFalse("Global Rename must not be in validation mode", isInValidation());
        }
    }

    /**
     * A READ_ONLY status is what the validation scenarios use to expect validation mode on the
     * JTS.
     */
    public void testGlobalRenameStatus_Validation_OneEvent() throws Exception {
        List<MappingEvent> mappingEvents = new ArrayList<MappingEvent>();
        mappingEvents.add(getUnsavedMappingEvent(2, AppRenameStatus.READ_ONLY_LITERAL));
        doTestValidation(mappingEvents);
    }

    public void testGlobalRenameStatus_Validation_TwoEvents() throws Exception {
        List<MappingEvent> mappingEvents = new ArrayList<MappingEvent>();
        mappingEvents.add(getUnsavedMappingEvent(2, AppRenameStatus.READ_ONLY_LITERAL));
        mappingEvents.add(getUnsavedMappingEvent(2, AppRenameStatus.READ_ONLY_LITERAL));
        doTestValidation(mappingEvents);
    }

    /**
     * Two COMPLETED events saved before the READ_ONLY one must not prevent validation mode on the
     * JTS.
     */
    public void testGlobalRenameStatus_Validation_MixedEvents() throws Exception {
        List<MappingEvent> mappingEvents = new ArrayList<MappingEvent>();
        mappingEvents.add(getUnsavedMappingEvent(2, AppRenameStatus.COMPLETED_LITERAL));
        mappingEvents.add(getUnsavedMappingEvent(2, AppRenameStatus.COMPLETED_LITERAL));
        mappingEvents.add(getUnsavedMappingEvent(2, AppRenameStatus.READ_ONLY_LITERAL));
        doTestValidation(mappingEvents);
    }

    /**
     * Mirrors doTestNotStarted, but READ_ONLY events must turn on both flags on the JTS, and
     * cleanup has to undo validation mode as well.
     */
    private void doTestValidation(List<MappingEvent> mappingEvents) throws Exception {
        assertFalse("Global rename must not be in progress", isInProgress());
        assertFalse("Global Rename must not be in validation mode", isInValidation());
        try {
            for (MappingEvent mappingEvent : mappingEvents) {
                getInternalMappingEventService().saveMappingEvent(mappingEvent);
            }
            // Saved READ_ONLY events should make reset report a rename that is both in
            // progress and in validation, but only on the JTS.
            getInternalGlobalServerRenameProgressService().resetApplicationRenameProgress();
            //A rename is only reported as in progress on the JTS; elsewhere the service returns false.
            if (isThisJazzTeamServer()) {
                assertTrue("Global rename must be in progress", isInProgress());
                assertTrue("Global rename must be in validation", isInValidation());
            } else {
                assertFalse("Global rename must not be in progress", isInProgress());
                assertFalse("Global Rename must not be in validation mode", isInValidation());
            }
        } finally {
            // the validation mode is turned off before the rename progress is disabled.
            if (isThisJazzTeamServer()) {
                // Reversing these two calls would make setValidationMode(false) run with no rename
                // in progress, which the mode-interaction test expects to throw; both calls are
                // limited to the JTS for the same reason, since other servers report no rename.
                getInternalGlobalServerRenameProgressService().setValidationMode(false);
                getInternalGlobalServerRenameProgressService().setApplicationRenameProgress(false);
            }
            assertFalse("Global rename must not be in progress", isInProgress());
            assertFalse("Global Rename must not be in validation mode", isInValidation());
        }
    }

    //verify that the service properly handles complete/finished rename requests.
    public void testGlobalRenameStatus_Complete_OneEvent() throws Exception {
        // One COMPLETED event with two random URL pairs must leave the service idle after the
        // reset.
        List<MappingEvent> mappingEvents = new ArrayList<MappingEvent>();
        mappingEvents.add(getUnsavedMappingEvent(2, AppRenameStatus.COMPLETED_LITERAL));
        doTestComplete(mappingEvents);
    }

    public void testGlobalRenameStatus_Complete_TwoEvents() throws Exception {
        List<MappingEvent> mappingEvents = new ArrayList<MappingEvent>();
        mappingEvents.add(getUnsavedMappingEvent(2, AppRenameStatus.COMPLETED_LITERAL));
        mappingEvents.add(getUnsavedMappingEvent(2, AppRenameStatus.COMPLETED_LITERAL));
        doTestComplete(mappingEvents);
    }

    /**
     * COMPLETED events alone must leave both flags false on any server, so unlike the other
     * helpers there is no server-mode branch.
     */
    private void doTestComplete(List<MappingEvent> mappingEvents) throws Exception {
        assertFalse("Global rename must not be in progress", isInProgress());
        assertFalse("Global Rename must not be in validation mode", isInValidation());
        try {
            for (MappingEvent mappingEvent : mappingEvents) {
                getInternalMappingEventService().saveMappingEvent(mappingEvent);
            }
            getInternalGlobalServerRenameProgressService().resetApplicationRenameProgress();
            assertFalse("Global rename must not be in progress", isInProgress());
            assertFalse("Global Rename must not be in validation mode", isInValidation());
        } finally {
            getInternalGlobalServerRenameProgressService().setApplicationRenameProgress(false);
            assertFalse("Global rename must not be in progress", isInProgress());
            assertFalse("Global Rename must not be in validation mode", isInValidation());
        }
    }

    /**
     * Builds an event with a freshly generated event ID and numberOfMappings random URL pairs;
     * nothing is persisted until saveMappingEvent is called.
     */
    private MappingEvent getUnsavedMappingEvent(int numberOfMappings, AppRenameStatus status) {
        UUID mappingEventId = UUID.generate();
        List<URIPair> urlMappings = getRandomURLMappings(numberOfMappings);
        return getUnsavedMappingEvent(urlMappings, mappingEventId, status);
    }

    /**
     * Minimal unchecked method for creating a few URL mappings
     *
     * @param count
     *            The number of mappings (eg: "http://example.com/oldjazzapp1/:http://example.com/jazzapp1/") to generate before returning
     *
     * @return The complete list of URL mappings
     */
    private List<URIPair> getRandomURLMappings(int count) {
        // Old and new URIs are drawn independently, so a count of 2 yields two pairs built from
        // four generated URI values, and a count of zero or less gives an empty list.
        List<URIPair> urlPairs = new ArrayList<URIPair>();
        for (int i = 0; i < count; i++) {
            String oldUrl = getRandomHostPublicUri();
            String newUrl = getRandomHostPublicUri();
            URIPair urlPair = new URIPair(oldUrl, newUrl);
            urlPairs.add(urlPair);
        }
        return urlPairs;
    }

    /**
     * In-memory-only method for generating an associated change event with a set of URL mappings.
     *
     * @param urlMappings
     *            Iterable of URIPair of old/new URI mappings
     * @param mappingEventId
     *            ID of the mapping event. The ID is left unset if null.
     * @param status
     *            The rename status of the mapping event.
     *
     * @return The new mapping event.
     */
    private MappingEvent getUnsavedMappingEvent(Iterable<URIPair> urlMappings, UUID mappingEventId, AppRenameStatus status) {
        // The event is created through its item type, placed in the public context and given the
        // requested status; the event ID is set only when one is passed.
        MappingEvent newMappingEvent = (MappingEvent) MappingEvent.ITEM_TYPE.createItem();
        newMappingEvent.setContextId(IContext.PUBLIC);
        newMappingEvent.setAppRenameStatus(status);
        if (mappingEventId != null) {
            newMappingEvent.setEventId(mappingEventId);
        }

        // Each URIPair becomes one URLChangeEvent appended to the event's URL changes in iteration
        // order, so two pairs give two changes with sourceUri as the old URL and targetUri as the
        // new one.
        for (URIPair urlPair : urlMappings) {
            URLChangeEvent newChangeEvent = RepositoryFactory.eINSTANCE.createURLChangeEvent();
            newChangeEvent.setOldURL(urlPair.sourceUri);
            newChangeEvent.setNewURL(urlPair.targetUri);
            newMappingEvent.getURLChanges().add(newChangeEvent);
        }

        return newMappingEvent;
    }

    /**
     * The in-progress flag is read through the public service interface, while validation mode
     * below is read through the internal accessor.
     */
    private boolean isInProgress() throws Exception {
        return getGlobalServerRenameProgressService().isApplicationRenameInProgress();
    }

    private boolean isInValidation() throws Exception {
        return getInternalGlobalServerRenameProgressService().isValidationMode();
    }

    /**
     * Looked up on every call rather than kept in a field.
     */
    private IGlobalServerRenameProgressService getGlobalServerRenameProgressService() {
        return getService(IGlobalServerRenameProgressService.class);
    }

    /**
     * Selects which set of expectations applies in the NOT_STARTED, IN_PROGRESS and READ_ONLY
     * scenarios, and whether validation cleanup is attempted.
     */
    private boolean isThisJazzTeamServer() throws Exception {
        return getService(IServerModeService.class).isThisJazzTeamServer();
    }
}
