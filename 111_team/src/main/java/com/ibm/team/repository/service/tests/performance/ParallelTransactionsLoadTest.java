/*
 * Runs a timed, multi-threaded load against the repository services and prints throughput. setUp
 * binds the thread's service context to the admin contributor and purges leftovers. Each test then
 * saves a team, seeds 100 submitted problems and starts Actor threads that a latch releases
 * together. Each Actor loops over weighted-random actions (submit, assign or comment on problems,
 * auto-save files into a workspace, fetch recent change events), passing a per-thread Memory of
 * handles from one successful action to the next. The main thread reports every five seconds,
 * raises the shared volatile stop flag at the deadline, joins the actors, reports totals and
 * cleans up.
 */
package com.ibm.team.repository.service.tests.performance;

import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IChangeEvent;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IManagedItem;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Contributor;
import com.ibm.team.repository.common.model.ContributorRecord;
import com.ibm.team.repository.common.model.query.BaseChangeEventQueryModel;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataQueryPage;
import com.ibm.team.repository.common.query.IDataRow;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.service.IChangeEventService;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.common.transport.services.TeamServiceRegistry;
import com.ibm.team.repository.internal.tests.Fichier;
import com.ibm.team.repository.internal.tests.FichierHandle;
import com.ibm.team.repository.internal.tests.FullORMBaseline;
import com.ibm.team.repository.internal.tests.FullORMBaselineHandle;
import com.ibm.team.repository.internal.tests.FullORMBaselineMember;
import com.ibm.team.repository.internal.tests.LogAttachment;
import com.ibm.team.repository.internal.tests.LogProblem;
import com.ibm.team.repository.internal.tests.LogProblemHandle;
import com.ibm.team.repository.internal.tests.ProblemState;
import com.ibm.team.repository.internal.tests.Team;
import com.ibm.team.repository.internal.tests.TestsFactory;
import com.ibm.team.repository.internal.tests.nestedhelperlists.Level1;
import com.ibm.team.repository.internal.tests.nestedhelperlists.Level2;
import com.ibm.team.repository.internal.tests.nestedhelperlists.Level3;
import com.ibm.team.repository.internal.tests.nestedhelperlists.NestedHelperLists;
import com.ibm.team.repository.internal.tests.nestedhelperlists.NestedHelperListsHandle;
import com.ibm.team.repository.internal.tests.nestedhelperlists.NestedhelperlistsFactory;
import com.ibm.team.repository.internal.tests.query.BaseFullORMBaselineQueryModel;
import com.ibm.team.repository.internal.tests.query.BaseLogProblemQueryModel;
import com.ibm.team.repository.internal.tests.query.BaseTeamQueryModel;
import com.ibm.team.repository.internal.tests.refpatterns.RefItem;
import com.ibm.team.repository.internal.tests.refpatterns.RefItemHandle;
import com.ibm.team.repository.internal.tests.refpatterns.query.BaseRefItemQueryModel;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.IItemCleanupService;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.repository.service.internal.UncheckedRepositoryException;
import com.ibm.team.repository.service.tests.api.IUnlockedRepositoryItemService;
import com.ibm.team.repository.service.tests.utils.CallableUtils;
import com.ibm.team.repository.tests.common.IProblem;
import com.ibm.team.repository.tests.common.ITeam;
import com.ibm.team.repository.tests.common.ITeamHandle;
import com.ibm.team.repository.tests.common.service.ILogService;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CountDownLatch;

import junit.framework.TestCase;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ParallelTransactionsLoadTest extends TestCase{

	/**
	 * Shared by all actor threads; AbstractAction.execute logs each failed attempt here before
	 * retrying.
	 */
	protected static Log logger = LogFactory.getLog(ParallelTransactionsLoadTest.class);

	/**
	 * Assigned once in setUp from the service registry, then used concurrently by every actor
	 * thread through the actions and query helpers.
	 */
	protected IQueryService queryService;
	protected IContentService contentService;
	protected ILogService logService;
	protected IRepositoryItemService itemService;
	protected IInternalTransactionService txnSvc;
	protected IContributorService contribSvc;
	protected IChangeEventService ceSvc;

	/**
	 * The simple class name prefixes every workspace and baseline name, so cleanup's _like queries
	 * on TEST_NAME + "%" find exactly the items this test creates.
	 */
	protected static final String TEST_NAME = ParallelTransactionsLoadTest.class.getSimpleName();
	protected static final String TEAM_NAME = "Team " + TEST_NAME;

	/**
	 * Passed to every fetch so the whole item state is loaded.
	 */
	protected static final String[] COMPLETE = IRepositoryItemService.COMPLETE;
    /**
     * Set by doTest before the actors start and only read afterwards: SubmitProblem stores team as
     * the responsible team, and change events and problem queries use teamHandle.
     */
    protected ITeam team;
	protected ITeamHandle teamHandle;

	public ParallelTransactionsLoadTest(String name) {
        super(name);
    }

    @SuppressWarnings("unchecked")
    private <T> T getServiceToTest(Class<T> serviceInterface){
        @SuppressWarnings("deprecation")
		T svc = (T) TeamServiceRegistry.INSTANCE.getService(serviceInterface);
        return svc;
    }


    @Override
    protected void setUp() throws Exception {
        super.setUp();

		queryService = getServiceToTest(IQueryService.class);
        contentService = getServiceToTest(IContentService.class);
        logService = getServiceToTest(ILogService.class);
        itemService = getServiceToTest(IUnlockedRepositoryItemService.class);
        txnSvc = getServiceToTest(IInternalTransactionService.class);
        contribSvc = getServiceToTest(IContributorService.class);
        ceSvc = getServiceToTest(IChangeEventService.class);

    	//
    	// Set contributor to ADMIN
    	//
    	TeamServiceContext tsc = TeamServiceContext.getCurrent();
        try {
        	// Do not call this from inside a service method
        	assertFalse("Not intended to be called from a service method", tsc.executingInMethod());

        	// The context is cleared first so no identity from an earlier test leaks in, then
        	// filled with the admin contributor, record and identity so that cleanup's deletes run
        	// as admin.
        	tsc.clear();
        	tsc.setRepositoryURL("local://bogus");
        	tsc.setUserid("ADMIN");
        	tsc.setContributorUUID(Contributor.ADMIN_UUID);
        	tsc.setContributorRecordUUID(ContributorRecord.ADMIN_UUID);
        	tsc.setContributorIdentities(new UUID[]{Contributor.ADMIN_UUID});
        	tsc.setMethod("ParallelTransactionsLoadTest.setUp");

        	// Removes whatever an earlier, possibly aborted, run left behind, so the queries and
        	// counts of this run start from an empty set of test items.
        	cleanup();

        } catch (Error e) {
			tsc.clear();
			throw e;
		} catch (RuntimeException e) {
			tsc.clear();
			throw e;
		} catch (Exception e) {
			tsc.clear();
			throw e;
		}
    }

	/**
	 * Deletes a list of handles in a single transaction as given list of handles
	 * is not guaranteed to contain only one item type
	 * @param handles
	 * @throws TeamRepositoryException
	 */
	private void deleteAll(List<IItemHandle> handles) throws TeamRepositoryException {
		// A zero-length array lets toArray size the result; an empty list gives an empty delete
		// array, and the null first argument means nothing is saved.
		IItemHandle[] array = handles.toArray(new IItemHandle[0]);
		logService.multiSaveDelete(null, array);
	}


	@Override
	protected void tearDown() throws Exception {
		// The finally clears the thread's context even when cleanup fails; in that case the
		// exception propagates and super.tearDown is not reached.
		try {
			cleanup();
		} finally {
			TeamServiceContext tsc = TeamServiceContext.getCurrent();
			tsc.clear();
		}
		super.tearDown();
	}

	/**
	 * Deletes the test's items in dependency order and prints one dot per step as progress.
	 */
	private void cleanup() throws TeamRepositoryException {

		System.out.print("Cleaning");

		// Change sets are found only through the members of the test's baselines, so they must be
		// selected and deleted before the baselines themselves go.
		List<IItemHandle> nhLists = selectAllNestedHelperLists();
		System.out.print(".");
		deleteAll(nhLists);
		System.out.print(".");

		List<IItemHandle> baselines = selectAllBaselines();
		System.out.print(".");
		deleteAll(baselines);
		System.out.print(".");

		List<IItemHandle> refItems = selectAllRefItems();
		System.out.print(".");
		deleteAll(refItems);
		System.out.print(".");

		// An exact name match; earlier aborted runs can leave several teams with this name, and
		// each one is emptied and deleted in the loop below.
		BaseTeamQueryModel.TeamQueryModel model = BaseTeamQueryModel.TeamQueryModel.ROOT;
		IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
	    query.filter( model.name()._eq(TEAM_NAME));
	    List<IItemHandle> teams = getAllHandles(query);
		System.out.print(".");
	    for (IItemHandle handle : teams) {
	    	ITeamHandle th = (ITeamHandle) handle;

	    	// Problems and change events refer to the team, so they are removed before the team
	    	// itself is deleted.
	    	List<IItemHandle> problems = selectAllProblems(th);
			System.out.print(".");
			deleteAll(problems);
			System.out.print(".");

	    	List<IItemHandle> events = selectAllChangeEvents(th);
			System.out.print(".");
			deleteAll(events);
			System.out.print(".");

	    	delete(th);
	    }
		System.out.print(".");

	    // Finish any deletions left pending so that dangling
	    // references from this test don't linger in the repository
		getServiceToTest(IItemCleanupService.class).completePartialItemDeletions();

		System.out.println(" done");
	}

	/**
	 * Single-item form of deleteAll, with nothing to save.
	 */
	private void delete(IItemHandle handle) throws TeamRepositoryException {
		logService.multiSaveDelete(null, new IItemHandle[] {handle});
	}



	/**
	 * Each test name encodes its actor count and duration in seconds, which are passed unchanged
	 * to doTest.
	 */
	public void testParallelLoad_8_for_30() throws Exception {
		doTest(8, 30);
	}

	public void testParallelLoad_12_for_30() throws Exception {
		doTest(12, 30);
	}

	public void testParallelLoad_16_for_30() throws Exception {
		doTest(16, 30);
	}

	public void testParallelLoad_20_for_30() throws Exception {
		doTest(20, 30);
	}

	/**
	 * Returns successful actions per second over the whole measured run; the test methods above
	 * don't use the value.
	 */
	private double doTest(int numActors, int targetDurationSecs) throws Exception {

		System.out.print("numActors = ");
		System.out.println(numActors);
		System.out.print("targetDurationSecs = ");
		System.out.println(targetDurationSecs);

		// The team must be saved before any action runs, since problems and change events take
		// team and teamHandle.
		team = (Team) ITeam.ITEM_TYPE.createItem();
		team.setName(TEAM_NAME);
		team = (ITeam) logService.save(team);
		teamHandle = (ITeamHandle) team.getItemHandle();
		// Reset so the retry loops in AbstractAction.execute and Actor.run run at all.
		stop = false;

		// Seeds 100 submitted problems on the main thread so WorkOnProblem and CommentOnProblem
		// find work from the start; each SubmitProblem copies the previous map entries forward,
		// and the resulting Memory is not used afterwards.
		Memory memory = new Memory();
		SubmitProblem setup = null;
		
		for (int i = 0; i < 100; i++) {
			setup = new SubmitProblem(null);
			memory = setup.execute(memory);
		}
		
		// A single count: every Actor blocks in run() on this latch, so no actor starts working
		// until all threads are created.
		CountDownLatch latch = new CountDownLatch(1);

		List<Thread> threads = new ArrayList<Thread>(numActors);
		List<Actor> actors = new ArrayList<Actor>(numActors);
		for (int i = 0; i < numActors; ++i) {
			Actor actor = new Actor(latch);
			actors.add(actor);
			Thread thread = CallableUtils.runInBackgroundContext(actor, "Actor #" + i);
			threads.add(thread);
		}

		// everyone set, 1,2,3 go!
		long now = now();
		long startTime = now;
		latch.countDown();

		// For example 30 seconds gives an end 30000 ms after start, with reports due at
		// start+5000, +10000 and so on.
		long targetEndTime = now + (1000 * targetDurationSecs);
		long nextReport = startTime + 5000;
		while (targetEndTime > now) {

			// update behaviour stats every 5 seconds
			if (now >= nextReport) {
				long duration = now - startTime;
				// Reports the totals so far; now is re-read because reporting takes time.
				report(actors, duration);

				nextReport += 5000;
				now = now();
			}

			// wait until the next report, or less
			// if time is about to run out
			long remainingInTest = targetEndTime - now;
			long remainingInInterval = nextReport - now;
			// Sleeps until whichever comes first, the next report or the end: at start+4200 with
			// the next report at start+5000 and the end at start+30000, it sleeps 800 ms.
			long waitFor = remainingInTest < remainingInInterval
					? remainingInTest
					: remainingInInterval;

			// Thread.sleep throws IllegalArgumentException on a negative time, and a zero wait
			// would busy-loop, so the wait is at least 1 ms.
			if (waitFor < 1) {
				waitFor = 1;
			}
			Thread.sleep(waitFor);
			now = now();
		}

		// 3... 2... 1... Hey!
		stop = true;

		// stop the actors; each one can take
		// a while to complete its action
		for (Thread thread : threads) {
			// An actor notices stop only after its current action returns, so joining can outlast
			// targetDurationSecs.
			thread.join();
		}

		now = now();
		long duration = now - startTime;
		// Taken after all joins so the counts include every action that completed after the
		// deadline.
		int successes = report(actors, duration);

		cleanup();

		// For example 600 successes over 30500 ms gives 600 / 30.5 = 19.67 actions per second.
		return (double) successes / (duration / 1000.0);

	}

	/**
	 * Volatile so that the main thread's write is seen by every actor thread; both Actor.run and
	 * the retry loop in AbstractAction.execute poll it.
	 */
	protected volatile boolean stop = false;

	protected class Actor implements Runnable {

		/**
		 * Weighted table of action factories; totalFreq is the sum of their frequencies, 115 with
		 * the weights below.
		 */
		private final IActionFactory[] factories;
		private int totalFreq;

		/**
		 * Incremented only by this actor's own thread and read by the main thread in report;
		 * volatile makes the latest values visible there.
		 */
		private volatile int successfulActions;
		private volatile int failures;

		private final CountDownLatch startLatch;

		// Relative frequencies of the randomly chosen actions
		public Actor(CountDownLatch startLatch) {
			// With a total of 115, AutoSaveFile is chosen with probability 89/115, about 77%, and
			// WorkOnProblem with 1/115.
			factories = new IActionFactory[] {
				new SubmitProblemFactory(5),
				new WorkOnProblemFactory(1),
				new CommentOnProblemFactory(5),
				new AutoSaveFileFactory(89),
				new FetchRecentEventsFactory(15)
			};

			for (IActionFactory factory : factories) {
				totalFreq += factory.getFrequency();
			}

			this.startLatch = startLatch;
		}

		@Override
		public void run() {
			// Fetched on the actor thread itself, so the thread-local yields this thread's own
			// generator.
			Random random = perThreadRandom.get();

			// Memory object is per-thread
			Memory memory = new Memory();
			
			try {
				// An interrupt while waiting only prints the trace; the actor then starts working
				// without waiting for the others.
				startLatch.await();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			while (! stop) {
				IActionFactory factory;
				// force a workspace to be created first;
				// the other actions work on it
				if (memory.getWorkspaceHandle() == null) {
					factory = new CreateWorkspaceFactory(0 /* freq = 0 */);
				}
				else {
					factory = randomFactory(random);
				}

				IAction action = factory.create();
				Memory result = action.execute(memory);
				// Counts failed attempts even when the action later succeeds on a retry.
				failures += action.getNumFailures();

				// An action that didn't succeed returned because stop was raised, so Memory stays
				// as it was and the loop ends at its next check.
				if (action.getSucceeded()) {
					++successfulActions;

					// On success, the result cannot be null,
					// and tells us what we got by the action,
					// or referred to by handle
					if (result == null) {
						throw new IllegalStateException();
					}
					memory = result;
				}
			}
		}

		/**
		 * Walks the cumulative weights: with freq 12, SubmitProblem (5) leaves 7, WorkOnProblem
		 * (1) leaves 6, CommentOnProblem (5) leaves 1, and AutoSaveFile (89) is returned because 1
		 * < 89. The throw is reached only if the frequencies no longer add up to totalFreq.
		 */
		private IActionFactory randomFactory(Random random) {
			int freq = random.nextInt(totalFreq);

			for (int ndx = 0; ndx < factories.length; ++ndx) {
				IActionFactory factory = factories[ndx];
				if (freq < factory.getFrequency()) {
					return factory;
				}

				freq = freq - factory.getFrequency();
			}

			throw new IllegalStateException();
		}
	}

	// A Memory is a Map from variable name to object handle or value
	// It is used by Actors to record things that they are doing, and
	// to exchange on state they are steering through or building
	protected class Memory extends HashMap<String, Object> {

		/**
		 * Kept outside the map, so only the copy constructor carries it over; a Memory built
		 * empty, as SubmitProblem does for its outputs, starts with no files.
		 */
		private List<FichierHandle> fileHandles;

		// Initial constructor, for Actor threads
		public Memory() {
			super();
			fileHandles = new ArrayList<FichierHandle>();
		}

		// Clone constructor, for actions to
		// have different outgoing instances
		public Memory(Memory m) {
			super(m);
			fileHandles = new ArrayList<FichierHandle>(m.fileHandles);
		}

		/**
		 * Re-fetches the item through the stored handle on every call; Memory never holds the item
		 * state itself.
		 */
		public NestedHelperLists getChangeSet () throws TeamRepositoryException {
			IItemHandle handle = getChangeSetHandle();
			IItem generic = itemService.fetchItem(handle, COMPLETE);
			return (NestedHelperLists) generic;
		}

		public NestedHelperListsHandle getChangeSetHandle() {
			final String key = "ChangeSet";
			Object o = super.get(key);
			return (NestedHelperListsHandle) o;
		}

		/**
		 * An item with full state is replaced by its own item handle before storing, so the map
		 * holds only handles even when a freshly built item is passed in, as CreateWorkspace does.
		 */
		public void setChangeSet(NestedHelperListsHandle handle) {
			final String key = "ChangeSet";
			if (handle.hasFullState()) {
				IItem item = handle.getFullState();
				handle = (NestedHelperListsHandle) item.getItemHandle();
			}
			super.put(key, handle);
		}

		public FullORMBaseline getConfiguration() throws TeamRepositoryException {
			IItemHandle handle = getConfigurationHandle();
			IItem generic = itemService.fetchItem(handle, COMPLETE);
			return (FullORMBaseline) generic;
		}

		public FullORMBaselineHandle getConfigurationHandle() {
			final String key = "Configuration";
			Object o = super.get(key);
			return (FullORMBaselineHandle) o;
		}

		public void setConfiguration(FullORMBaselineHandle handle) {
			final String key = "Configuration";
			if (handle.hasFullState()) {
				IItem item = handle.getFullState();
				handle = (FullORMBaselineHandle) item.getItemHandle();
			}
			super.put(key, handle);
		}

		public FullORMBaseline getChangeHistory() throws TeamRepositoryException {
			IItemHandle handle = getChangeHistoryHandle();
			IItem generic = itemService.fetchItem(handle, COMPLETE);
			return (FullORMBaseline) generic;
		}

		public FullORMBaselineHandle getChangeHistoryHandle() {
			final String key = "ChangeHistory";
			Object o = super.get(key);
			return (FullORMBaselineHandle) o;
		}

		public void setChangeHistory(FullORMBaselineHandle handle) {
			final String key = "ChangeHistory";
			if (handle.hasFullState()) {
				IItem item = handle.getFullState();
				handle = (FullORMBaselineHandle) item.getItemHandle();
			}
			super.put(key, handle);
		}

		public RefItem getWorkspace() throws TeamRepositoryException {
			IItemHandle handle = getWorkspaceHandle();
			IItem generic = itemService.fetchItem(handle, COMPLETE);
			return (RefItem) generic;
		}

		/**
		 * Null until a CreateWorkspace action has succeeded for this Memory; Actor.run relies on
		 * that to decide whether a workspace must be created first.
		 */
		public RefItemHandle getWorkspaceHandle() {
			final String key = "Workspace";
			Object o = super.get(key);
			return (RefItemHandle) o;
		}

		public void setWorkspace(RefItemHandle handle) {
			final String key = "Workspace";
			if (handle.hasFullState()) {
				IItem item = handle.getFullState();
				handle = (RefItemHandle) item.getItemHandle();
			}
			super.put(key, handle);
		}

		// A separate list tracks the handles of all files
		// created so far, so a random one can be picked
		// without loading anything from the repository.

		public int numFiles() {
			return fileHandles.size();
		}

		/**
		 * Requires at least one file, since nextInt throws on a bound of 0; createOrModifyFile
		 * asks for one only when numFiles() is non-zero.
		 */
		public FichierHandle randomFileHandle(Random random) {
			int size = numFiles();
			int ndx = random.nextInt(size);
			return fileHandles.get(ndx);
		}

		public void addFileHandle(FichierHandle itemHandle) {
			fileHandles.add(itemHandle);
		}
	}

	private interface IAction {
		/**
		 * Returns the Memory to carry forward on success, or null when stop was raised before any
		 * attempt succeeded.
		 */
		Memory execute(Memory memory);

		int getNumFailures();

		boolean getSucceeded();

		long getDuration();
	}

	private interface IActionFactory {
		String getName();

		int getFrequency();

		IAction create();
	}

	private abstract class AbstractActionFactory implements IActionFactory {

		protected final String name;
		protected final int frequency;

		public AbstractActionFactory(String name, int frequency) {
			this.name = name;
			this.frequency = frequency;
		}

		@Override
		public int getFrequency() {
			return frequency;
		}

		@Override
		public String getName() {
			return name;
		}
	}

	// purpose-selected handles are added to Actor thread
	// Memory instances so that each Action can switch its
	// behaviour based on what it was handed, or requested.
	// However, although Actor Memory is per-thread, Actions
	// therein share their inputs and are recipients of
	// the modifications by previous actions.
	private abstract class AbstractAction implements IAction {

		/**
		 * Taken from the thread-local of whichever thread constructs the action; actions built in
		 * Actor.run therefore share their actor's generator.
		 */
		protected final Random random;

		/**
		 * Number of failed attempts of this action, each of which led to a retry or, for the
		 * rethrown kinds, ended it.
		 */
		private int failures;
		private long startTime;
		private long endTime;
		private boolean finished;

		public AbstractAction(IActionFactory factory) {
			random = perThreadRandom.get();
			failures = 0;
			finished = false;
		}

		// each subclass overrides to fetch/save items
		// or otherwise update the repository.
		// Intervening operations do not pollute
		// Memory until the buck is passed in the form
		// of the new instance being returned
		protected abstract Memory doExecute(Memory inputs)
				throws TeamRepositoryException;

		@Override
		public int getNumFailures() {
			return failures;
		}

		@Override
		public boolean getSucceeded() {
			return finished;
		}

		/**
		 * Returns 0 until execute has finished, since endTime stays 0 or older than startTime
		 * until then.
		 */
		@Override
		public long getDuration() {
			if (endTime < startTime) {
				return 0l;
			}

			return endTime - startTime;
		}

		@Override
		public Memory execute(Memory inputs) {

			Memory result = null;
			startTime = now();

			try {
				while (! stop) {
					try {
						result = doExecute(inputs);
						finished = true;
						return result;
					}
					catch (ThreadDeath ex) {
						++failures;
						throw ex;
					}
					catch (UncheckedRepositoryException ex) {
						++failures;
						throw ex;
					}
					catch (TeamRepositoryException ex) {
						++failures;
						logger.warn("Action " + getClass().getName() + " failed; will retry", ex);
					}
					catch (Throwable ex) {
						++failures;
						logger.warn("Action " + getClass().getName() + " failed; will retry", ex);
					}
				}
				// Reached only when stop is set before a success; finished stays false, so the
				// caller keeps its old Memory.
				return null;
			}
			finally {
				endTime = now();
			}
		}

		protected String randomLengthString(int min, int max) {

			// The length lies in [min, max-1], and max must exceed min or nextInt throws;
			// characters are lower-case letters with a newline at every 64th position (indexes 63,
			// 127, ...).
			int size = min + random.nextInt(max - min);
			char[] chars = new char[size];
			for (int ndx = 0; ndx < size; ++ndx) {
				if (ndx % 64 == 63) {
					chars[ndx] = '\n';
				} else {
					chars[ndx] = (char) ('a' + random.nextInt(26));
				}
			}

			return new String(chars);
		}

		protected IContent postRandomContent(int min, int max) throws TeamRepositoryException {
			String s = randomLengthString(min, max);
			return logService.storeContentServerSide(s);
		}

		protected LogAttachment createRandomAttachment() throws TeamRepositoryException {
			// Content of 10 to 9999 characters, with the length recorded in the description.
			IContent content = postRandomContent(10, 10000);
			String name = UUID.generate() + "'s attachment";
			String description = "A log of " + content.getRawLength() + " bytes.";

			LogAttachment attachment = TestsFactory.eINSTANCE.createLogAttachment();
			attachment.setName(name);
			attachment.setDescription(description);
			attachment.setContent(content);

			return attachment;
		}

		protected LogProblem pickOneProblemInState(ProblemState state, boolean throwIfNotFound)
				throws TeamRepositoryException {
			// The query may be stale by the time each item is fetched, since other actors change
			// problem states concurrently, so each fetched problem's state is checked again before
			// it is returned.
			List<IItemHandle> problems = selectProblemsInState(state);
			Collections.shuffle(problems, random);
			for (IItemHandle itemHandle : problems) {
				LogProblem problem = (LogProblem) itemService.fetchItem(itemHandle, COMPLETE);
				if (problem.getProblemstate().equals(state)) {
					return problem;
				}
			}

			// The callers here pass false and handle the null themselves.
			if (throwIfNotFound) {
				throw new ItemNotFoundException("Found no problems in state " + state.toString());
			}
			return null;
		}

		// Items with full state are saved, bare handles are deleted,
		// all in a single call and in shuffled order
		protected IItem[] updateRepository(IItemHandle... handleToDeleteOrItemToSave) throws TeamRepositoryException {
			List<IItem> saveThese = new ArrayList<IItem>();
			List<IItemHandle> deleteThese = new ArrayList<IItemHandle>();

	    	// Each argument is routed by hasFullState: items go to the save list, plain handles to
	    	// the delete list.
	    	for (IItemHandle itemHandle : handleToDeleteOrItemToSave) {
		    	if (itemHandle.hasFullState()) {
		    		IItem generic = itemHandle.getFullState();
		    		saveThese.add(generic);
		    	}
		    	else {
		    		deleteThese.add(itemHandle);
		    	}
	    	}

			// Collections.shuffle without an argument uses its own randomness, not the actor's
			// seeded Random, so save order is not repeatable between runs.
			Collections.shuffle(saveThese);
			Collections.shuffle(deleteThese);
			IItem[] saveTheseArray = saveThese.toArray(new IItem[saveThese.size()]);
			IItemHandle[] deleteTheseArray = deleteThese.toArray(new IItemHandle[deleteThese.size()]);
	    	return logService.multiSaveDelete(saveTheseArray, deleteTheseArray);
		}

		protected IChangeEvent createChangeEvent(IItem item) {
			// The process area is set to the test team so cleanup's selectAllChangeEvents and
			// FetchRecentEvents find the event through eventProcessArea.
			IChangeEvent ce = IChangeEvent.FACTORY.newInstance(item);
			ce.setProcessArea(teamHandle);
			return ce;
		}

		protected <T extends IManagedItem> T saveItemWithChangeEvent(T item) throws TeamRepositoryException {
			IChangeEvent ce = createChangeEvent(item);
			// Results come back in shuffled order, so the saved item is found by matching its item
			// id; results[0] is only the starting value, replaced by the match.
			IItem[] results = updateRepository(item, ce);
			IItem match = results[0];
			for (IItem result : results) {
				if (result.getItemId().equals(item.getItemId())) {
					match = result;
				}
			}
			@SuppressWarnings("unchecked")
			T savedItem = (T) match;
			return savedItem;
		}

		protected void saveItemsWithChangeEvent(IItem... items) throws TeamRepositoryException {
			// Builds one array of the items plus a trailing change event; the event describes only
			// items[0], so at least one item is required.
			int limit = items.length;
			IItemHandle[] updates = new IItemHandle[limit+1];
			for (int ndx = 0; ndx < limit; ++ndx) {
				updates[ndx] = items[ndx];
			}

			IChangeEvent ce = createChangeEvent(items[0]);
			updates[limit] = ce;

			updateRepository(updates);
		}

		protected void addMember(FullORMBaseline baseline) {
			addMember(baseline, null);
		}

		protected void addMember(FullORMBaseline baseline, IAuditableHandle referTo) {
			
			// create a random bogus
			// reference if required 
			if (referTo == null) {
				// Without a target, the member points at a LogProblem handle with freshly
				// generated item and state ids that refer to no saved problem.
				referTo = (IAuditableHandle) LogProblem.ITEM_TYPE.createItemHandle(UUID.generate(), UUID.generate());
			}
			
			UUID stateId;
			// A handle without a state id gets a generated one, so every member carries a state
			// id.
			if (referTo.getStateId() == null) {
				stateId = UUID.generate();
			} else {
				stateId = referTo.getStateId(); 
			}
			
			FullORMBaselineMember member = TestsFactory.eINSTANCE.createFullORMBaselineMember();
			member.setDescription(referTo.getItemId().getUuidValue());
	    	member.setItem(referTo);
	    	member.setStateId(stateId);
	    	baseline.getMembers().add(member);
		}

		protected Fichier createOrModifyFile(Memory memory, int pctNewFile) throws TeamRepositoryException {
			boolean doCreate;
			// With no known files a new one is always created; otherwise a new one is created with
			// pctNewFile percent probability, so with 1 a draw of r = 0.5 creates and r = 37.0
			// modifies.
			if (memory.numFiles() == 0) {
				doCreate = true;
			}
			else {
				double r = random.nextDouble();
				r *= 100;
				if (r >= pctNewFile) {
					doCreate = false;
				}
				else {
					doCreate = true;
				}
			}

	        Fichier file = TestsFactory.eINSTANCE.createFichier();
	        file.initNew();

	        // Modifying takes the item id of a previously created file onto a fresh Fichier;
	        // creating records the new handle in memory before the save, so the caller must hand
	        // in the outgoing Memory copy.
	        if (!doCreate) {
	        	FichierHandle handle = memory.randomFileHandle(random);
	        	file.setItemId(handle.getItemId());
	        }
	        else {
	        	memory.addFileHandle((FichierHandle) file.getItemHandle());
	        }

	        IContent content = postRandomContent(500, 10000);
	        file.setContent(content);
	        file.setExecutable(false);
	        file.setLastModified(new Timestamp(now()));

	        return file;
		}

		/**
		 * Requires a non-empty list, since nextInt throws on a bound of 0.
		 */
		protected <T> T randomEntry(List<T> list) {
			int size = list.size();
			int index = random.nextInt(size);
			return (T) list.get(index);
		}
	}

	// A factory that creates Actions to submit problems.
	// SubmitProblem is also used directly by WorkOnProblem
	// whenever there are no problems to work on.

	protected class SubmitProblemFactory extends AbstractActionFactory {

		public SubmitProblemFactory(int frequency) {
			super("SubmitProblem", frequency);
		}

		@Override
		public IAction create() {
			return new SubmitProblem(this);
		}
	}

	protected class SubmitProblem extends AbstractAction {

		public SubmitProblem(IActionFactory factory) {
			super(factory);
		}

		// SubmitProblem saves a new problem, attaching any content
		// found in the inputs, and reports a link to it
		@Override
		protected Memory doExecute(Memory inputs) throws TeamRepositoryException {

			// Outputs start empty and receive every input entry except IContent values, which
			// become attachments of the new problem instead.
			Memory outputs = new Memory();

    		LogProblem problem = (LogProblem) IProblem.ITEM_TYPE.createItem();
    		@SuppressWarnings("unchecked")
    		Iterator<Map.Entry<String, Object>> itr = inputs.entrySet().iterator();
    		while (itr.hasNext()) {
    			Map.Entry<String, Object> entry = itr.next();
    			String key = (String) entry.getKey();
    			Object value = entry.getValue();
    			if (value instanceof IContent) {
    				IContent content = (IContent) value;
    	    		String name = UUID.generate() + "'s attachment";
    				String description = "A log of " + content.getRawLength() + " bytes.";

    				LogAttachment attachment = TestsFactory.eINSTANCE.createLogAttachment();
    				attachment.setName(name);
    				attachment.setDescription(description);
    				attachment.setContent(content);

    				problem.getAttachments().add(attachment);
    			}
    			else {
    				outputs.put(key, value);
    			}
    		}

    		problem.setArchiveLocation(randomLengthString(10, 200));
    		problem.setInitiallyReported(new Date());
    		problem.setProblemstate(ProblemState.SUBMITTED_LITERAL);
    		// Severity comes from a fresh unseeded Random, independent of the actor's sequence.
    		problem.setSeverity(new Random().nextInt());
    		problem.setTeamResponsible(team);
    		problem.setSummary(randomLengthString(10, 200));

    		LogProblem saved = saveItemWithChangeEvent(problem);
			// A random suffix lets many submissions coexist in one Memory; CommentOnProblem finds
			// them by the "Submitted" prefix. Two equal suffixes make the later entry replace the
			// earlier one.
			outputs.put("SubmittedProblem;" + random.nextInt(), saved.getItemHandle());

			return outputs;
		}

	}

	// A factory that creates an Action to work on
	// problems.

	protected class WorkOnProblemFactory extends AbstractActionFactory {

		public WorkOnProblemFactory (int frequency) {
			super("WorkOnProblem", frequency);
		}

		@Override
		public IAction create() {
			return new WorkOnProblem(this);
		}
	}

	protected class WorkOnProblem extends AbstractAction {

		public WorkOnProblem(IActionFactory factory) {
			super(factory);
		}

		// WorkOnProblem uses and reports a link to an existing problem
		@Override
		protected Memory doExecute(Memory inputs) throws TeamRepositoryException {
			// When no submitted problem exists, four problems are submitted, each with its own
			// retry loop, and the query is repeated; their handles enter inputs and so reach the
			// outputs.
			LogProblem problem = pickOneProblemInState(ProblemState.SUBMITTED_LITERAL, false);
			
			if (problem == null) {
				inputs = new SubmitProblem(null).execute(inputs);
				inputs = new SubmitProblem(null).execute(inputs);
				inputs = new SubmitProblem(null).execute(inputs);
				inputs = new SubmitProblem(null).execute(inputs);
				problem = pickOneProblemInState(ProblemState.SUBMITTED_LITERAL, false);
			}
			
			// A working copy is taken before the state is changed to ASSIGNED and saved with a
			// change event.
			problem = (LogProblem) problem.getWorkingCopy();
			problem.setProblemstate(ProblemState.ASSIGNED_LITERAL);

			LogProblem saved = saveItemWithChangeEvent(problem);

			// Built from the possibly extended inputs; WorkingOn always holds the most recently
			// assigned problem, replacing any earlier one.
			Memory outputs = new Memory(inputs);
			outputs.put("WorkingOn", saved.getItemHandle());
			
			return outputs;
		}
	}

	// A factory that creates Actions to comment on
	// existing or submitted problems.


	protected class CommentOnProblemFactory extends AbstractActionFactory {

		public CommentOnProblemFactory(int frequency) {
			super("CommentOnProblem", frequency);
		}

		@Override
		public IAction create() {
			return new CommentOnProblem(this);
		}
	}

	protected class CommentOnProblem extends AbstractAction {

		public CommentOnProblem(IActionFactory factory) {
			super(factory);
		}

		// CommentOnProblem uses but does not report any problem
		// that it comments on that _might_ be in memory (previously
		// reported by "SubmitProblem", or "WorkOnProblem");
		// the other source is the queryService directly

		@Override
		protected Memory doExecute(Memory inputs) throws TeamRepositoryException {
			// pick a problem to comment on
			LogProblemHandle handle = null;
			// Half the time the problem this actor is working on is tried first; if that is
			// absent, half the time again a random Submitted entry from memory is tried; otherwise
			// any of the team's problems is drawn from a query.
			if (random.nextBoolean()) {
				handle = (LogProblemHandle) inputs.get("WorkingOn");
				
			}
			if (handle == null && random.nextBoolean()) {

				List<LogProblemHandle> handles = new ArrayList<LogProblemHandle> ();
	    		@SuppressWarnings("unchecked")
	    		Iterator<Map.Entry<String, Object>> itr = inputs.entrySet().iterator();
	    		
	    		while (itr.hasNext()) {
	    			Map.Entry<String,Object> entry = itr.next();
	    			String key = (String) entry.getKey();
	    			if (key.startsWith("Submitted")) {
	    				handle = (LogProblemHandle) entry.getValue();
	    				handles.add(handle);
	    			}
	    		}
				if (! handles.isEmpty() ) {
					handle = handles.get(random.nextInt(handles.size()));
				}
			}

			if (handle == null) {
        		List<IItemHandle> handles = selectAllProblems();	            
        		if (! handles.isEmpty() ) {
        			 handle = (LogProblemHandle) handles.get(random.nextInt(handles.size()));
        		}
			}

    		// The chosen problem is fetched fresh and a working copy gets one new random
    		// attachment before it is saved with a change event.
    		LogProblem problem = (LogProblem) itemService.fetchItem(handle, COMPLETE);
    		problem = (LogProblem) problem.getWorkingCopy();

    		LogAttachment attachment = createRandomAttachment();
    		problem.getAttachments().add(attachment);

    		saveItemWithChangeEvent(problem);
    		// Returns the inputs unchanged, since nothing new needs remembering.
    		return inputs;
		}
	}

	// A factory that creates Actions to create
	// new Workspaces using randomly made
	// configurations

	protected class CreateWorkspaceFactory extends AbstractActionFactory {

		public CreateWorkspaceFactory(int frequency) {
			super("CreateWorkspace", frequency);
		}

		@Override
		public IAction create() {
			return new CreateWorkspace(this);
		}
	}

	protected class CreateWorkspace extends AbstractAction {

		public CreateWorkspace(IActionFactory factory) {
			super(factory);
		}

		// CreateWorkspace saves a new workspace with its change history,
		// configuration and change set, and memorizes them
		@Override
		protected Memory doExecute(Memory inputs) throws TeamRepositoryException {
			Memory outputs = new Memory(inputs);

    		// Every name shares a prefix of TEST_NAME plus a new UUID, which is how cleanup finds
    		// the workspace and both baselines.
    		String baseName = ParallelTransactionsLoadTest.TEST_NAME + " " + UUID.generate().getUuidValue();
    		String wsName = baseName + " Workspace";
    		String chName = baseName + " ChangeHistory";
    		String cfgName = baseName + " Configuration";

    		// The change set starts out empty
    		NestedHelperLists changeSet = (NestedHelperLists) NestedHelperLists.ITEM_TYPE.createItem();

    		// Configuration gets 200 to 1000 members
    		FullORMBaseline configuration = (FullORMBaseline) FullORMBaseline.ITEM_TYPE.createItem();
    		configuration.setName(cfgName);
    		int limit = 200 + random.nextInt(801);
    		// The post-decrement runs the body exactly limit times.
    		while (limit-- > 0) {
    			addMember(configuration);
    		}

    		FullORMBaseline changeHistory = (FullORMBaseline) FullORMBaseline.ITEM_TYPE.createItem();
    		changeHistory.setName(chName);
    		// The change history's only member points at the change set; this is the link
    		// selectAllNestedHelperLists follows to find change sets during cleanup.
    		addMember(changeHistory, changeSet);

    		RefItem workspace = (RefItem) RefItem.ITEM_TYPE.createItem();
    		workspace.setName(wsName);

    		// All four items and one change event for the workspace are saved in a single call, so
    		// the workspace and its parts appear together or not at all.
    		saveItemsWithChangeEvent(workspace, changeHistory, configuration, changeSet);

    		// The setters receive the locally built items and store their item handles, which the
    		// getters later use to fetch current state.
    		outputs.setWorkspace(workspace);
    		outputs.setChangeHistory(changeHistory);
    		outputs.setChangeSet(changeSet);
    		outputs.setConfiguration(configuration);

    		return outputs;
		}
	}
	
	// A factory that creates Actions that
	// auto-save files in change sets of RefItem
	// objects that serve as workspaces

	protected class AutoSaveFileFactory extends AbstractActionFactory {

		public AutoSaveFileFactory(int frequency) {
			super("AutoSaveFile", frequency);
		}

		@Override
		public IAction create() {
			return new AutoSaveFile(this);
		}
	}

	protected class AutoSaveFile extends AbstractAction {

		public AutoSaveFile(IActionFactory factory) {
			super(factory);
		}

		// AutoSaveFile creates or modifies a file and saves it
		// together with updates to the change set and configuration
		@Override
		protected Memory doExecute(Memory inputs) throws TeamRepositoryException {
			Memory outputs = new Memory(inputs);
			
			// After the first file, only 1% of auto-saves create a new file; the rest rewrite a
			// random known one. Passing outputs keeps a new file out of inputs if this attempt
			// fails.
			Fichier file = createOrModifyFile(outputs, 1);
			// The workspace, configuration and change set are fetched fresh on each attempt, so
			// the edits below start from their latest saved state.
			RefItem workspace = inputs.getWorkspace();
    		FullORMBaseline configuration = inputs.getConfiguration();
    		NestedHelperLists changeSet = inputs.getChangeSet();

    		Level3 l3 = NestedhelperlistsFactory.eINSTANCE.createLevel3();
    		l3.setName(randomLengthString(10, 50));
    		
    		Level2 l2 = NestedhelperlistsFactory.eINSTANCE.createLevel2();
    		l2.getCollection().add(l3);

    		changeSet = (NestedHelperLists) changeSet.getWorkingCopy();
    		Level1 l1;
    		// A new Level1 is added half the time, or always when the change set is still empty;
    		// otherwise the new Level2 goes under a random existing Level1.
    		if (random.nextBoolean() || changeSet.getCollection().isEmpty()) {
	    		l1 = NestedhelperlistsFactory.eINSTANCE.createLevel1();
	    		changeSet.getCollection().add(l1);
    		}
    		else {
	    		l1 = (Level1) randomEntry(changeSet.getCollection());
    		}
    		l1.getCollection().add(l2);

    		configuration = (FullORMBaseline) configuration.getWorkingCopy();
    		// The configuration always has at least 200 members from CreateWorkspace, so
    		// randomEntry has an entry to pick; that member gets a new state id.
    		FullORMBaselineMember member = (FullORMBaselineMember) randomEntry(configuration.getMembers());
    		member.setStateId(UUID.generate());

    		// The workspace is included in the same save without any field changes; no change
    		// event is written for auto-saves.
    		workspace = (RefItem) workspace.getWorkingCopy();
			updateRepository(workspace, configuration, changeSet, file);

    		return outputs;
		}
	}
	
	// A factory that creates Actions that
	// fetch recent team or user events in 
	// the repository
	protected class FetchRecentEventsFactory extends AbstractActionFactory {

		public FetchRecentEventsFactory(int frequency) {
			super("FetchRecentEvents", frequency);
		}

		@Override
		public IAction create() {
			return new FetchRecentEvents(this);
		}
	}

	protected class FetchRecentEvents extends AbstractAction {

		public FetchRecentEvents(IActionFactory factory) {
			super(factory);
		}

		@Override
		protected Memory doExecute(Memory inputs) throws TeamRepositoryException {

			// Reads the 100 newest team events, then the 100 newest in which the admin is author
			// or a contributor, fetching each batch in full through the permission-aware call.
			List<IItemHandle> handles = selectRecentChangeEvents(team);
			IItemHandle[] itemHandles = handles.toArray(new IItemHandle[0]); 
			itemService.fetchItemsPermissionAware(itemHandles, COMPLETE);
			
            // A handle with no state id, built only to bind the contributor query parameters.
            IContributorHandle ch = (IContributorHandle) IContributor.ITEM_TYPE.createItemHandle(Contributor.ADMIN_UUID, null);
            
			handles = selectRecentChangeEvents(ch);
			itemHandles = handles.toArray(new IItemHandle[0]); 
			itemService.fetchItemsPermissionAware(itemHandles, COMPLETE);
			
			return inputs;
		}
	}

	public long now() {
		return System.currentTimeMillis();
	}

	private int report(List<Actor> actors, long duration) {
		// For example 400 successes in 5000 ms across 8 actors prints 80.00 successes/sec and
		// 10.00 successes/thread/sec.
		double seconds = (double) duration / 1000.00f;

		int successes = 0;
		int failures = 0;
		for (Actor actor : actors) {
			// Reads each actor's volatile counters without locking while actors may still be
			// running, so interim totals are a snapshot.
			successes  += actor.successfulActions;
			failures +=  actor.failures;
		}

		String msg = String.format("%10.3f : %6d succeeded, %6d failed, %6.2f successes/sec, %6.2f successes/thread/sec",
				seconds, successes, failures, successes/seconds, ((double) successes / (double) actors.size()) / seconds);
    	System.out.println(msg);

    	return successes;
	}

	protected final ThreadLocal<Random> perThreadRandom = new ThreadLocal<Random>() {
		@Override
		protected Random initialValue() {
			// Seeded from the thread name's hash, so threads with equal names draw the same random
			// sequence on every run.
			int seed = Thread.currentThread().getName().hashCode();
			return new Random(seed);
		}
	};

	/**
	 * Gathers handles page by page; a limit of 0 or less means no limit. Trimming to the limit
	 * happens only while more pages remain: with a limit of 100 and a first page of 100 handles
	 * and more to come, exactly 100 are returned.
	 */
	protected List<IItemHandle> getSomeHandles(IItemQueryPage page, int limit) throws TeamRepositoryException {
		List<IItemHandle> results = new ArrayList<IItemHandle>(page.getResultSize());
		while (true) {
			results.addAll(page.getItemHandles());
			if (!page.hasNext()) {
				break;
			}
			if (limit > 0 && limit <= results.size()) {
				while (limit < results.size()) {
					results.remove(results.size()-1);
				}
				break;
			}
			// Each further page asks for Integer.MAX_VALUE rows.
			page = (IItemQueryPage) queryService.fetchPage(page.getToken(), page.getNextStartPosition(), Integer.MAX_VALUE);
		}
		return results;
	}

	protected List<IItemHandle> getAllHandles(IItemQuery query, Object... parameters) throws TeamRepositoryException {
		// Unlimited variant: first page of 512, then all remaining pages.
		IItemQueryPage page = (IItemQueryPage) queryService.queryItems(query, parameters, 512);
		return getSomeHandles(page, -1);
	}

	protected List<IItemHandle> getSomeHandles(IItemQuery query, int limit, Object... parameters) throws TeamRepositoryException {
		// The limit also sets the first page size, so a limit of 100 fetches at most 100 rows up
		// front.
		IItemQueryPage page = (IItemQueryPage) queryService.queryItems(query, parameters, limit);
		return getSomeHandles(page, limit);
	}

	protected List<IItemHandle> selectAllProblems(ITeamHandle th) throws TeamRepositoryException {
        BaseLogProblemQueryModel.LogProblemQueryModel logProblemQueryModel = BaseLogProblemQueryModel.LogProblemQueryModel.ROOT;
		IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(logProblemQueryModel);
		// The handle argument is a placeholder filled by the th parameter at query time.
		IPredicate teamPredicate = logProblemQueryModel.teamResponsible()._eq(query.newItemHandleArg());
		query.filter(teamPredicate);
		return getAllHandles(query, th);
	}

	protected List<IItemHandle> selectAllProblems() throws TeamRepositoryException {
		return selectAllProblems(teamHandle);
	}

	protected List<IItemHandle> selectProblemsInState(ProblemState state) throws TeamRepositoryException {
        BaseLogProblemQueryModel.LogProblemQueryModel logProblemQueryModel = BaseLogProblemQueryModel.LogProblemQueryModel.ROOT;
		IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(logProblemQueryModel);
		IPredicate teamPredicate = logProblemQueryModel.teamResponsible()._eq(query.newItemHandleArg());
		IPredicate statePredicate = logProblemQueryModel.problemstate()._eq(query.newEnumArg());
		query.filter(teamPredicate._and(statePredicate));
		// Parameters bind to the placeholders in order: team handle first, then the enum value of
		// the state.
		return getAllHandles(query, teamHandle, state.getValue());
	}

	private List<IItemHandle> selectAllChangeEvents(ITeamHandle th) throws TeamRepositoryException {
        BaseChangeEventQueryModel.ChangeEventQueryModel model = BaseChangeEventQueryModel.ChangeEventQueryModel.ROOT;
		IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
		IPredicate teamPredicate = model.eventProcessArea()._eq(query.newItemHandleArg());
		query.filter(teamPredicate);
		return getAllHandles(query, th);
	}

	private List<IItemHandle> selectRecentChangeEvents(ITeamHandle th) throws TeamRepositoryException {
        BaseChangeEventQueryModel.ChangeEventQueryModel model = BaseChangeEventQueryModel.ChangeEventQueryModel.ROOT;
		IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
		IPredicate teamPredicatePred = model.eventProcessArea()._eq(query.newItemHandleArg());
		query.filter(teamPredicatePred);
		// Newest events first, so the limit of 100 below keeps the most recent ones.
		query.orderByDsc(model.eventTime());
		Object[] split = {th}; 
		return getSomeHandles(query, 100, split);
	}

	private List<IItemHandle> selectRecentChangeEvents(IContributorHandle ch) throws TeamRepositoryException {
        BaseChangeEventQueryModel.ChangeEventQueryModel model = BaseChangeEventQueryModel.ChangeEventQueryModel.ROOT;
		IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
		IPredicate teamPredicatePred = 
				model.eventAuthor()._eq(query.newItemHandleArg())
					._or(
						model.eventContributors()._contains(query.newItemHandleArg()));
		query.filter(teamPredicatePred);
		query.orderByDsc(model.eventTime());
		// The handle is passed twice because the predicate has two placeholders, one for the
		// author and one for the contributors.
		Object[] split = {ch, ch}; 
		return getSomeHandles(query, 100, split);
	}

	private List<IItemHandle> selectAllRefItems() throws TeamRepositoryException {
        BaseRefItemQueryModel.RefItemQueryModel model = BaseRefItemQueryModel.RefItemQueryModel.ROOT;
		IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
		// Matches the workspace names that CreateWorkspace builds from TEST_NAME.
		IPredicate predicate = model.name()._like(TEST_NAME + "%");
		query.filter(predicate);
		return getAllHandles(query);
	}

	private List<IItemHandle> selectAllNestedHelperLists() throws TeamRepositoryException {
        BaseFullORMBaselineQueryModel.FullORMBaselineQueryModel model =
        		BaseFullORMBaselineQueryModel.FullORMBaselineQueryModel.ROOT;
		// data query selecting the ids of the baselines' nested helper list members
		IDataQuery query = (IDataQuery) IDataQuery.FACTORY.newInstance(model);
		// Selects the item ids of members that are change sets, within baselines named with the
		// test prefix; in this test only change histories hold such members.
		IPredicate memberTypePredicate = model.members().item()._isTypeOf(NestedHelperLists.ITEM_TYPE);
		IPredicate predicate = model.name()._like(TEST_NAME + "%")._and(memberTypePredicate);
		query.filter(predicate);
		query.select(model.members().item().itemId());

		@SuppressWarnings("deprecation")
		IDataQueryPage page = queryService.queryData(query, IQueryService.EMPTY_PARAMETERS, 512);
		List<IItemHandle> results = new ArrayList<IItemHandle>(page.getResultSize());
		while (true) {
			for (int rowIndex=0; rowIndex < page.getSize(); ++rowIndex) {
				IDataRow row = page.getRow(rowIndex);
				// Column 0 is the single selected item id; the handle is built with a null state
				// id, which is enough for deleting.
				UUID itemId = row.getUUID(0);
				NestedHelperListsHandle handle = (NestedHelperListsHandle) NestedHelperLists.ITEM_TYPE.createItemHandle(itemId, null);
				results.add(handle);
			}
			if (!page.hasNext()) {
				break;
			}
			page = (IDataQueryPage) queryService.fetchPage(page.getToken(), page.getNextStartPosition(), Integer.MAX_VALUE);
		}
		return results;
	}

	private List<IItemHandle> selectAllBaselines() throws TeamRepositoryException {
        BaseFullORMBaselineQueryModel.FullORMBaselineQueryModel model =
        		BaseFullORMBaselineQueryModel.FullORMBaselineQueryModel.ROOT;
		IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
		// Matches both the configuration and change history baselines, whose names begin with
		// TEST_NAME.
		IPredicate predicate = model.name()._like(TEST_NAME + "%");
		query.filter(predicate);
		return getAllHandles(query);
	}
}
