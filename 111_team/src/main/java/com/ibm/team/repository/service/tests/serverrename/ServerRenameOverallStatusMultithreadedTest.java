/*
 * Tests the server rename overall-status poller by running one or more poller threads against
 * mapping events stored in the repository, while a background thread keeps reading mapping data
 * with uncommitted reads. Each test method builds a SimultaneousThreadTestCase from a thread
 * count, an event count, a starting rename status, an expected processing state and a polling
 * delay, then calls execute. execute creates the events, starts the reader thread and the pollers,
 * waits on a latch sized to the thread count, stops the reader, then checks each poller's state
 * and that every stored event is COMPLETED. setUp registers a friend at a fixed root services URL,
 * and tearDown removes every friend recorded in friendsToRemove.
 */
package com.ibm.team.repository.service.tests.serverrename;

import com.ibm.team.jfs.app.friendsconfig.FriendsConfig;
import com.ibm.team.jfs.app.friendsconfig.IFriend;
import com.ibm.team.jfs.app.friendsconfig.internal.FriendFactory;
import com.ibm.team.jfs.app.util.jpimapping.URIPair;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.AppRenameStatus;
import com.ibm.team.repository.common.model.MappingEvent;
import com.ibm.team.repository.common.tests.TestRunMode;
import com.ibm.team.repository.common.tests.utils.TestMode;
import com.ibm.team.repository.service.IServerDescriptionService;
import com.ibm.team.repository.service.internal.IInternalFriendsService;
import com.ibm.team.repository.service.internal.IInternalPrimitiveTransactionService;
import com.ibm.team.repository.service.mapping.internal.IInternalMappingEventService;
import com.ibm.team.repository.service.mapping.internal.ServerRenameOverallStatusPoller;
import com.ibm.team.repository.service.mapping.internal.ServerRenameOverallStatusPoller.PROCESSING_STATE;
import com.ibm.team.repository.service.mapping.internal.ServerRenameOverallStatusRestService;
import com.ibm.team.repository.service.tests.internal.urlmapping.AbstractJPIMappingServiceTest;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.eclipse.osgi.util.NLS;

public class ServerRenameOverallStatusMultithreadedTest extends AbstractJPIMappingServiceTest {

	/**
	 * Milliseconds handed to latch.await, so 300000 is five minutes. execute goes on to its
	 * assertions once await returns, whether the count reached zero or the time ran out.
	 */
	private static final int LATCH_TIMEOUT = 300000;
	/**
	 * Shared by setUp's lookup and createFriend, so the friend that setUp finds and removes is the
	 * one bound to the same URL the tests register.
	 */
	private static final String FRIEND_ROOT_SERVICES_URL = "https://some.url.com:9444/jazz/rootservices";

	protected static enum MAPPING_RC {
		MAPPING_RC_OK, MAPPING_RC_TRE, MAPPING_RC_EX;
	};

	private IInternalFriendsService internalFriendsService = null;
	/**
	 * Friends recorded here are removed in tearDown; newFriend records each friend it creates.
	 */
	private List<IFriend> friendsToRemove = new ArrayList<IFriend>();
	/**
	 * One logger, registered under the rest service class, is used by every TestPoller and by
	 * FilterSimulationThread for their BEGIN/END traces.
	 */
	private static final Logger LOGGER = Logger.getLogger(ServerRenameOverallStatusRestService.class);

    static {
        // Sets DEBUG only when no level is set on this logger, so the thread traces show without
        // overriding a level configured elsewhere.
        if ( LOGGER.getLevel() == null )
            LOGGER.setLevel(Level.DEBUG);
    }

	public ServerRenameOverallStatusMultithreadedTest(final String name) {
		super(name);
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();
		internalFriendsService = getService(IInternalFriendsService.class);

		// remove the friend if it exists for the FRIEND_ROOT_SERVICES_URL
		FriendsConfig config = internalFriendsService.getFriendsConfig();
		// A friend left at this URL by an earlier run is removed first, so the test starts with
		// only the friend created below.
		IFriend friend = config.getFriendMatchForRootServicesLocation(URI.create(FRIEND_ROOT_SERVICES_URL));
		if (friend != null) {
			removeFriend(friend);
		}

		// add friend so it gets cleaned up after test execution
		final String title = UUID.generate().getUuidValue();
		friend = newFriend(title);
		friendsToRemove.add(friend);
	}

	@Override
	protected void tearDown() throws Exception {
		// Friends go before super.tearDown runs, while internalFriendsService is still usable.
		for (IFriend friend : friendsToRemove) {
			removeFriend(friend);
		}
		super.tearDown();
	}

	@TestRunMode(mode = TestMode.JTS)
	public void testProcessMappingEvent_NoMappingEvents() throws Exception {
		int threadCount = 1;
		// With zero events the poller is expected to report NOTHING_TO_PROCESS. The final check
		// then finds an empty list, so its per-event loop asserts nothing.
		int mappingEventCount = 0;
		AppRenameStatus startingStatus = AppRenameStatus.NOT_STARTED_LITERAL;
		PROCESSING_STATE expectedRc = PROCESSING_STATE.NOTHING_TO_PROCESS;
		long pollingSleepDelay = 50;

		ThreadTestCase testCase = new SimultaneousThreadTestCase(threadCount, mappingEventCount, startingStatus,
				expectedRc, pollingSleepDelay);
		testCase.execute();
	}

	@TestRunMode(mode = TestMode.JTS)
	public void testProcessMappingEvent_AllCompletedEvents() throws Exception {
		int threadCount = 1;
		int mappingEventCount = 1;
		// The single event is saved as COMPLETED before polling, so the poller should find nothing
		// to process and the event stays COMPLETED for the final check.
		AppRenameStatus startingStatus = AppRenameStatus.COMPLETED_LITERAL;
		PROCESSING_STATE expectedRc = PROCESSING_STATE.NOTHING_TO_PROCESS;
		long pollingSleepDelay = 50;

		ThreadTestCase testCase = new SimultaneousThreadTestCase(threadCount, mappingEventCount, startingStatus,
				expectedRc, pollingSleepDelay);
		testCase.execute();
	}

	@TestRunMode(mode = TestMode.JTS)
	public void _testProcessMappingEvent_NoRegisteredApps() throws Exception {
		// get rid of friends
		IFriend friend = friendsToRemove.get(0);
		// Removing the setUp friend and clearing the list leaves no registered friends and keeps
		// tearDown from removing it a second time. One NOT_STARTED event is still expected to
		// reach SUCCESS_PROCESSING.
		removeFriend(friend);
		friendsToRemove.clear();

		int threadCount = 1;
		int mappingEventCount = 1;
		AppRenameStatus startingStatus = AppRenameStatus.NOT_STARTED_LITERAL;
		PROCESSING_STATE expectedRc = PROCESSING_STATE.SUCCESS_PROCESSING;
		long pollingSleepDelay = 50;

		ThreadTestCase testCase = new SimultaneousThreadTestCase(threadCount, mappingEventCount, startingStatus,
				expectedRc, pollingSleepDelay);
		testCase.execute();

	}

	@TestRunMode(mode = TestMode.JTS)
	public void _testProcessMappingEvent_SimultaneousSingleThreadSingleEvent() throws Exception {
		int threadCount = 1;
		int mappingEventCount = 1;
		AppRenameStatus startingStatus = AppRenameStatus.NOT_STARTED_LITERAL;
		PROCESSING_STATE expectedRc = PROCESSING_STATE.SUCCESS_PROCESSING;
		long pollingSleepDelay = 50;

		ThreadTestCase testCase = new SimultaneousThreadTestCase(threadCount, mappingEventCount, startingStatus,
				expectedRc, pollingSleepDelay);
		testCase.execute();
	}

	@TestRunMode(mode = TestMode.JTS)
	public void _testProcessMappingEvent_SimultaneousMultipleThreadsSingleEvent() throws Exception {
		// Five pollers compete for one event. Because SUCCESS_PROCESSING is expected, execute also
		// accepts NOTHING_TO_PROCESS from the threads that find the event already handled.
		int threadCount = 5;
		int mappingEventCount = 1;
		AppRenameStatus startingStatus = AppRenameStatus.NOT_STARTED_LITERAL;
		PROCESSING_STATE expectedRc = PROCESSING_STATE.SUCCESS_PROCESSING;
		long pollingSleepDelay = 50;

		ThreadTestCase testCase = new SimultaneousThreadTestCase(threadCount, mappingEventCount, startingStatus,
				expectedRc, pollingSleepDelay);
		testCase.execute();
	}

	@TestRunMode(mode = TestMode.JTS)
	public void _testProcessMappingEvent_SimultaneousMultipleThreadsMultipleEvents() throws Exception {
		// Twenty pollers and twenty events, so every thread overlaps the others and the reader
		// thread.
		int threadCount = 20;
		int mappingEventCount = 20;
		AppRenameStatus startingStatus = AppRenameStatus.NOT_STARTED_LITERAL;
		PROCESSING_STATE expectedRc = PROCESSING_STATE.SUCCESS_PROCESSING;
		long pollingSleepDelay = 50;

		ThreadTestCase testCase = new SimultaneousThreadTestCase(threadCount, mappingEventCount, startingStatus,
				expectedRc, pollingSleepDelay);
		testCase.execute();
	}

	@TestRunMode(mode = TestMode.JTS)
	public void _testProcessMappingEvent_SimultaneousSingleThreadSingleEvent_WithTimeout() throws Exception {
		int threadCount = 1;
		int mappingEventCount = 1;
		AppRenameStatus startingStatus = AppRenameStatus.NOT_STARTED_LITERAL;
		PROCESSING_STATE expectedRc = PROCESSING_STATE.SUCCESS_PROCESSING;
		// Each poll sleeps 60000 ms, one minute, which is still under the five-minute latch
		// timeout.
		long pollingSleepDelay = 60000;

		ThreadTestCase testCase = new SimultaneousThreadTestCase(threadCount, mappingEventCount, startingStatus,
				expectedRc, pollingSleepDelay);
		testCase.execute();

	}

	@TestRunMode(mode = TestMode.JTS)
	public void _testProcessMappingEvent_SimultaneousMultipleThreadsSingleEvent_WithTimeout() throws Exception {
		int threadCount = 5;
		int mappingEventCount = 1;
		AppRenameStatus startingStatus = AppRenameStatus.NOT_STARTED_LITERAL;
		PROCESSING_STATE expectedRc = PROCESSING_STATE.SUCCESS_PROCESSING;
		long pollingSleepDelay = 60000;

		ThreadTestCase testCase = new SimultaneousThreadTestCase(threadCount, mappingEventCount, startingStatus,
				expectedRc, pollingSleepDelay);
		testCase.execute();

	}

	@TestRunMode(mode = TestMode.JTS)
	public void _testProcessMappingEvent_SimultaneousMultipleThreadsMultipleEvents_WithTimeout() throws Exception {
		int threadCount = 5;
		int mappingEventCount = 5;
		AppRenameStatus startingStatus = AppRenameStatus.NOT_STARTED_LITERAL;
		PROCESSING_STATE expectedRc = PROCESSING_STATE.SUCCESS_PROCESSING;
		long pollingSleepDelay = 60000;

		ThreadTestCase testCase = new SimultaneousThreadTestCase(threadCount, mappingEventCount, startingStatus,
				expectedRc, pollingSleepDelay);
		testCase.execute();
	}

	private IFriend newFriend(final String title) throws Exception {
		// The friend is added through the service, and its presence is asserted by id before it is
		// recorded for cleanup.
		IFriend f = createFriend(title);
		internalFriendsService.addNewFriend(f);
		assertNotNull(internalFriendsService.getFriendsConfig().getFriendById(f.getId()));
		friendsToRemove.add(f);
		return f;
	}

	private IFriend createFriend(final String title) {
		final String id = UUID.generate().getUuidValue();
		boolean isInternal = true;
		// A fresh UUID id, an empty list, the fixed root services URL and literal key and secret
		// values, marked internal.
		return FriendFactory.INSTANCE.createFriend(id, title, new ArrayList<>(),
				URI.create(FRIEND_ROOT_SERVICES_URL), "key", "secret", isInternal);
	}

	private void removeFriend(final IFriend friend) throws IOException, TeamRepositoryException {
		// Removal is by title, but the check is by id, so a title that matches some other friend
		// would make the assertion fail.
		internalFriendsService.removeFriend(friend.getTitle());
		assertNull(internalFriendsService.getFriendsConfig().getFriendById(friend.getId()));
	}

	/**
	 * Holds one scenario's parameters. Subclasses decide only how the poller threads are started,
	 * through runThreads. normalSleepDelay stays fixed at 50 ms and is what each poller sleeps in
	 * its post-polling and error hooks.
	 */
	abstract class ThreadTestCase {
		int threadCount;
		int mappingEventCount;
		AppRenameStatus initialMappingEventRenameStatus;
		PROCESSING_STATE expectedRc;
		long normalSleepDelay = 50;
		long pollingSleepDelay;
		IInternalMappingEventService mappingEventService;

		public ThreadTestCase(int threadCount, int mappingEventCount, AppRenameStatus mappingEventRenameStatus,
				PROCESSING_STATE expectedRc, long pollingSleepDelay) throws Exception {
			this.threadCount = threadCount;
			this.mappingEventCount = mappingEventCount;
			this.initialMappingEventRenameStatus = mappingEventRenameStatus;
			this.expectedRc = expectedRc;
			this.pollingSleepDelay = pollingSleepDelay;
			// Looked up once and used both to save starting statuses and to read the final events.
			this.mappingEventService = getInternalMappingEventService();
		}

		protected abstract ServerRenameOverallStatusPoller[] runThreads(CountDownLatch latch);

		public void execute() throws Exception {

			// Every new event starts NOT_STARTED, as asserted. It is saved again with a different
			// status only when the scenario asks for one.
			for (int i = 0; i < mappingEventCount; i++) {
				List<URIPair> urlMappings = createRandomURLMapping();
				MappingEvent mappingEvent = createMappingEvent(urlMappings, getRandomMappingEventId());
				assertEquals(AppRenameStatus.NOT_STARTED_LITERAL, mappingEvent.getAppRenameStatus());
				if (initialMappingEventRenameStatus != AppRenameStatus.NOT_STARTED_LITERAL) {
					updateMappingEventRenameStatusBeforeTest(mappingEvent);
				}
			}

			ServerRenameOverallStatusPoller[] pollingThreads;
			// The same latch, counting threadCount, is passed to every poller created in
			// runThreads.
			CountDownLatch latch = new CountDownLatch(threadCount);
			FilterSimulationThread filterThread = new FilterSimulationThread();
			try {
				// The reader thread starts before the pollers so that its uncommitted reads
				// overlap the whole polling period.
				filterThread.start();
				pollingThreads = runThreads(latch);
				latch.await(LATCH_TIMEOUT, TimeUnit.MILLISECONDS);
			} finally {
				// In finally so the reader's loop flag is cleared even if runThreads or await
				// throws. The thread leaves its loop at the next check and is not joined.
				filterThread.setPollingDone();
			}

			if (expectedRc == PROCESSING_STATE.SUCCESS_PROCESSING) {
				// with several threads, some may find nothing left to process
				for (int i = 0; i < threadCount; i++) {
					PROCESSING_STATE rc = pollingThreads[i].getProcessingState();
					if (rc != PROCESSING_STATE.SUCCESS_PROCESSING && rc != PROCESSING_STATE.NOTHING_TO_PROCESS) {
						fail("Processing state must be either success or nothing to process");
					}
				}
			} else {
				// For any other expected state, every thread must report exactly that state.
				for (int i = 0; i < threadCount; i++) {
					PROCESSING_STATE rc = pollingThreads[i].getProcessingState();
					assertEquals(expectedRc, rc);
				}
			}

			// All mappings should be completed
			List<MappingEvent> allMappingEvents = mappingEventService.getMappingEvents(null);
			// The count must equal the number created here, so the repository must hold no other
			// mapping events when the test starts.
			assertEquals(mappingEventCount, allMappingEvents.size());
			for (MappingEvent mappingEvent : allMappingEvents) {
				assertEquals(AppRenameStatus.COMPLETED_LITERAL, mappingEvent.getAppRenameStatus());
			}

		}

		/**
		 * Edits a working copy, saves it, and asserts that the returned event carries the
		 * requested status.
		 */
		private void updateMappingEventRenameStatusBeforeTest(MappingEvent mappingEvent)
				throws TeamRepositoryException {
			// update status to what is needed BEFORE the test starts
			MappingEvent mappingEventWorkingCopy = (MappingEvent) mappingEvent.getWorkingCopy();
			mappingEventWorkingCopy.setAppRenameStatus(initialMappingEventRenameStatus);
			MappingEvent newMappingEvent = mappingEventService.saveMappingEvent(mappingEventWorkingCopy);
			assertEquals(initialMappingEventRenameStatus, newMappingEvent.getAppRenameStatus());
		}
	}

	/**
	 * Starts all pollers one after another without waiting between them, so they run at the same
	 * time.
	 */
	class SimultaneousThreadTestCase extends ThreadTestCase {

		public SimultaneousThreadTestCase(int threadCount, int mappingEventCount,
				AppRenameStatus initialMappingEventRenameStatus, PROCESSING_STATE expectedRc, long sleepDelay)
						throws Exception {
			super(threadCount, mappingEventCount, initialMappingEventRenameStatus, expectedRc, sleepDelay);
		}

		@Override
		protected ServerRenameOverallStatusPoller[] runThreads(CountDownLatch latch) {

			ServerRenameOverallStatusPoller[] pollingThreads = new ServerRenameOverallStatusPoller[threadCount];
			for (int i = 0; i < threadCount; i++) {
				// Each poller gets the shared latch, the scenario's two delays, and false for
				// isValidationEnabled.
				ServerRenameOverallStatusPoller pollingThread = new TestPoller(getInternalTransactionService(),
						getInternalMappingEventService(), getService(IServerDescriptionService.class),
						getService(IInternalFriendsService.class), latch, normalSleepDelay, pollingSleepDelay, false);
				pollingThreads[i] = pollingThread;
				pollingThread.start();
			}

			return pollingThreads;
		}

	}

	/**
	 * Replaces the poller's hooks with trace logging and fixed sleeps, so timing is driven by
	 * normalSleepDelay and pollingSleepDelay.
	 */
	class TestPoller extends ServerRenameOverallStatusPoller {
		private long normalSleepDelay;
		private long pollingSleepDelay;

		public TestPoller(IInternalPrimitiveTransactionService transactionService,
				IInternalMappingEventService mappingEventService, IServerDescriptionService serverDescriptionService,
				IInternalFriendsService friendsService, CountDownLatch latch, long normalSleepDelay,
				long pollingSleepDelay, boolean isValidationEnabled) {
			super(transactionService, mappingEventService, serverDescriptionService, friendsService, latch,
					isValidationEnabled);
			this.normalSleepDelay = normalSleepDelay;
			this.pollingSleepDelay = pollingSleepDelay;
		}

		@Override
		protected void performPrePollingSteps() throws TeamRepositoryException {
			long threadId = Thread.currentThread().getId();
			// Only logs, so there is no pre-polling work before poll.
			LOGGER.debug(NLS.bind("HNS Thread {0} performPrePollingSteps BEGIN", threadId));
			LOGGER.debug(NLS.bind("HNS Thread {0} performPrePollingSteps END", threadId));
		}

		@Override
		protected boolean poll() throws TeamRepositoryException {
			long threadId = Thread.currentThread().getId();
			LOGGER.debug(NLS.bind("HNS Thread {0} poll BEGIN", threadId));
			// The whole poll is a sleep of pollingSleepDelay, followed by returning true on every
			// call.
			sleepDelay(pollingSleepDelay);
			LOGGER.debug(NLS.bind("HNS Thread {0} poll END", threadId));
			return true;
		}

		@Override
		protected void performPostPollingSteps() throws TeamRepositoryException {
			long threadId = Thread.currentThread().getId();
			// Stalling here for normalSleepDelay widens the window in which concurrent pollers and
			// the reader thread overlap.
			LOGGER.debug(NLS.bind("HNS Thread {0} performPostPollingSteps BEGIN", threadId));

			// stall the thread for a bit
			sleepDelay(normalSleepDelay);

			LOGGER.debug(NLS.bind("HNS Thread {0} performPostPollingSteps END", threadId));
		}

		@Override
		protected void handleError(Throwable e) {
			long threadId = Thread.currentThread().getId();
			LOGGER.debug(NLS.bind("HNS Thread {0} handleError BEGIN", threadId));
			// Errors are handled by waiting normalSleepDelay; the throwable itself is not
			// inspected.
			sleepDelay(normalSleepDelay);
			LOGGER.debug(NLS.bind("HNS Thread {0} handlerError END", threadId));
		}

		/**
		 * An interrupt turns into fail, which throws on the poller's own thread rather than on the
		 * thread running the test method.
		 */
		private void sleepDelay(long sleepDelay) {
			try {
				Thread.currentThread().sleep(sleepDelay);
			} catch (InterruptedException e) {
				fail("Should not get an interrupted exception");
			}
		}

		/**
		 * Does nothing extra when a poller finds nothing to process.
		 */
		@Override
		protected void handleNothingToProcess() throws TeamRepositoryException {
		}

	}

	/**
	 * Until setPollingDone is called, it repeatedly reads mapping events, the mappings etag and
	 * the last-modified value, all with uncommitted reads, pausing 5 ms between rounds.
	 */
	class FilterSimulationThread extends Thread {
		private IInternalMappingEventService mappingEventService;
		/**
		 * Volatile so that the write from setPollingDone on the test thread is seen by the loop in
		 * run.
		 */
		private volatile boolean isPolling = true;

		public FilterSimulationThread() {
			// The thread is named after its class so it can be told apart in logs and thread
			// dumps.
			super(FilterSimulationThread.class.getName());
			this.mappingEventService = getService(IInternalMappingEventService.class);
		}

		public void setPollingDone() {
			isPolling = false;
		}

		@Override
		public void run() {
			try {
				while (isPolling) {
					LOGGER.debug(
							NLS.bind("HNS Thread {0} FilterThread before polling", Thread.currentThread().getId()));
					// The three reads run back to back in each iteration, with results discarded,
					// just to keep the reads going alongside the pollers.
					mappingEventService.getMappingEventsReadUncommitted(null);
					mappingEventService.getMappingsEtagReadUncommitted();
					mappingEventService.getMappingsLastModifiedReadUncommitted();
					LOGGER.debug(
							NLS.bind("HNS Thread {0} FilterThread after polling", Thread.currentThread().getId()));
					try {
						// A 5 ms pause keeps the read loop busy without spinning.
						Thread.currentThread().sleep(5);
					} catch (InterruptedException e) {
						fail("Should not get an interrupted exception");
					}
				}
			} catch (TeamRepositoryException e) {
				// A repository exception ends the loop and the thread. It is only printed, so it
				// does not fail the test by itself.
				e.printStackTrace();
			}

		}
	}

}
