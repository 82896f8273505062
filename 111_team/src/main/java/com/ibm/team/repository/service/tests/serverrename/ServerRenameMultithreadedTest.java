/*
 * Runs the internal server rename service's mapping-event processing from several threads, either
 * all at once or one after another, and checks that every run succeeds. Each test method picks a
 * thread count and an event count and hands them to a ThreadTestCase subclass. Its execute method
 * builds random mapping events and marks a rename as in progress. It then has the subclass launch
 * ServerRenameThreads, which all share one event list and one latch, and waits on the latch.
 * Finally it asserts that every thread reported OK, clears the progress flags, and checks that the
 * last processed event id is the id of the last event created.
 */
package com.ibm.team.repository.service.tests.serverrename;

import com.ibm.team.jfs.app.util.jpimapping.URIPair;
import com.ibm.team.jfs.app.util.urlmapping.IURLMappingEvent;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.MappingEvent;
import com.ibm.team.repository.common.tests.Secure;
import com.ibm.team.repository.common.tests.TestRunMode;
import com.ibm.team.repository.common.tests.utils.TestMode;
import com.ibm.team.repository.service.IServerModeService;
import com.ibm.team.repository.service.mapping.internal.IInternalGlobalServerRenameProgressService;
import com.ibm.team.repository.service.mapping.internal.IInternalJPIMappingService;
import com.ibm.team.repository.service.mapping.internal.IInternalServerRenameProgressService;
import com.ibm.team.repository.service.mapping.internal.IInternalServerRenameService;
import com.ibm.team.repository.service.tests.internal.urlmapping.AbstractJPIMappingServiceTest;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@Secure
public class ServerRenameMultithreadedTest extends AbstractJPIMappingServiceTest
{
    /**
     * Outcome of one ServerRenameThread: UNINITIALIZED until run reaches a branch, OK once
     * processMappingEvents returns, TRE for a TeamRepositoryException and EX for an
     * InterruptedException.
     */
    protected enum MAPPING_RC {
        MAPPING_RC_UNINITIALIZED,
        MAPPING_RC_OK, 
        MAPPING_RC_TRE,
        MAPPING_RC_EX
    }
    
    /**
     * Passed to latch.await as milliseconds; if it elapses, await returns and any unfinished
     * thread still reports UNINITIALIZED, so the OK assertion fails.
     */
    private static int LATCH_TIMEOUT = 300000; // 5min

    public ServerRenameMultithreadedTest(String name)
    {
        super(name);
    }

    @Override
    protected void setUp() throws Exception
    {
        super.setUp();
    }

    @Override
    protected void tearDown() throws Exception
    {
        super.tearDown();
    }

    @TestRunMode(mode = TestMode.JTS)
    public void testProcessMappingEvent_SimultaneousSingleThreadSingleEvent() throws Exception
    {
        int threadCount = 1;
        int mappingEventCount = 1;
        ThreadTestCase testCase = new SimultaneousThreadTestCase(threadCount, mappingEventCount);
        testCase.execute();
    }

    @TestRunMode(mode = TestMode.JTS)
    public void testProcessMappingEvent_SimultaneousMultipleThreadsSingleEvent() throws Exception
    {
        // Ten threads each submit the same single event, so the service sees that event ten times
        // at once.
        int threadCount = 10;
        int mappingEventCount = 1;
        ThreadTestCase testCase = new SimultaneousThreadTestCase(threadCount, mappingEventCount);
        testCase.execute();
    }

    @TestRunMode(mode = TestMode.JTS)
    public void testProcessMappingEvent_SimultaneousMultipleThreadsMultipleEvents() throws Exception
    {
        int threadCount = 10;
        int mappingEventCount = 5;
        ThreadTestCase testCase = new SimultaneousThreadTestCase(threadCount, mappingEventCount);
        testCase.execute();
    }
    
    @TestRunMode(mode = TestMode.JTS)
    public void testProcessMappingEvent_SequentialSingleThreadSingleEvent() throws Exception
    {
        int threadCount = 1;
        int mappingEventCount = 1;
        ThreadTestCase testCase = new SequentialThreadTestCase(threadCount, mappingEventCount);
        testCase.execute();
    }

    @TestRunMode(mode = TestMode.JTS)
    public void testProcessMappingEvent_SequentialMultipleThreadsSingleEvent() throws Exception
    {
        int threadCount = 5;
        int mappingEventCount = 1;
        ThreadTestCase testCase = new SequentialThreadTestCase(threadCount, mappingEventCount);
        testCase.execute();
    }

    @TestRunMode(mode = TestMode.JTS)
    public void testProcessMappingEvent_SequentialMultipleThreadsMultipleEvents() throws Exception
    {
        int threadCount = 2;
        int mappingEventCount = 2;
        ThreadTestCase testCase = new SequentialThreadTestCase(threadCount, mappingEventCount);
        testCase.execute();
    }

    /**
     * Services are looked up once in the constructor and the same instances go to every thread;
     * subclasses only decide how threads are launched.
     */
    abstract class ThreadTestCase
    {
        int threadCount;
        int mappingEventCount;
        IInternalJPIMappingService jpiMappingService;
        IInternalServerRenameProgressService progressService;
        IInternalServerRenameService serverRenameService;
        IInternalGlobalServerRenameProgressService globalProgressService;
        IServerModeService serverModeService;

        public ThreadTestCase(int threadCount, int mappingEventCount) throws Exception {
            this.threadCount = threadCount;
            this.mappingEventCount = mappingEventCount;
            jpiMappingService = getInternalJPIMappingService();
            progressService = getInternalServerRenameProgressService();
            serverRenameService = getInternalServerRenameService(); 
            globalProgressService = getInternalGlobalServerRenameProgressService();

            serverModeService = (IServerModeService)getService(IServerModeService.class);
        }

        /**
         * Must return threadCount threads, indexed 0 to threadCount-1, each of which counts the
         * latch down exactly once.
         */
        protected abstract ServerRenameThread[] runThreads(List<IURLMappingEvent> urlMappingEvents, CountDownLatch latch);

        public void execute() throws Exception
        {
            // Ends up as the item id of the final event in the list; the closing assertion
            // requires the service to report this id as last processed.
            UUID lastMappingEventItemId = null;
            List<IURLMappingEvent> urlMappingEvents = new ArrayList<IURLMappingEvent>();
            for (int i = 0; i < mappingEventCount; i++)
            {
                List<URIPair> urlMappings = createRandomURLMapping();
                MappingEvent mappingEvent = createMappingEvent(urlMappings, getRandomMappingEventId());
                // Built from the mapping event's UUID, the same mapping pairs and its modified
                // time in milliseconds, so both objects describe one change.
                IURLMappingEvent urlMappingEvent = createURLMappingEvent(mappingEvent.getItemId().getUuidValue(), urlMappings, mappingEvent.getModified().getTime());
                urlMappingEvents.add(urlMappingEvent);
                lastMappingEventItemId = mappingEvent.getItemId();
            }
            
            // One count per thread; because each thread counts down in its finally block, await
            // returns as soon as all threads have finished, failed or not.
            final CountDownLatch latch = new CountDownLatch(threadCount);
            ServerRenameThread[] renameThreads = null;
            try {
                // Flags are set before any thread runs so processing happens while a rename is
                // marked in progress. The finally block clears them even when an assertion fails.
                progressService.setServerDescriptionServiceActivationState(false);
                progressService.setServerRenameInProgress(true);
                globalProgressService.setApplicationRenameProgress(true);

                renameThreads = runThreads(urlMappingEvents, latch);
                latch.await(LATCH_TIMEOUT, TimeUnit.MILLISECONDS);
                // Every thread must report OK; with ten threads, one TRE or UNINITIALIZED result
                // fails the test.
                for (int i=0; i<threadCount; i++) {
                    MAPPING_RC rc = renameThreads[i].getReturnCode();
                    assertEquals(MAPPING_RC.MAPPING_RC_OK, rc);
                }
            } finally {
                progressService.setServerDescriptionServiceActivationState(false);
                progressService.setServerRenameInProgress(false);
                globalProgressService.setApplicationRenameProgress(false);
            }
            // For ten threads and five events, each thread submits all five, yet only the fifth
            // event's id may be recorded as last processed.
            UUID lastMappingEventProcessed = jpiMappingService.getLastProcessedMappingEventId();
            assertEquals(lastMappingEventItemId, lastMappingEventProcessed);
        }
    }
    
    class SimultaneousThreadTestCase extends ThreadTestCase {
        public SimultaneousThreadTestCase(int threadCount, int mappingEventCount) throws Exception {
            super(threadCount, mappingEventCount);
        }
        
        /**
         * Calls start, so all threads run concurrently with zero delay, and the latch is what
         * makes execute wait for them.
         */
        protected ServerRenameThread[] runThreads(List<IURLMappingEvent> urlMappingEvents, CountDownLatch latch) {
            ServerRenameThread[] renameThreads = new ServerRenameThread[threadCount];
            for (int i=0; i<threadCount; i++) {
                int delaysInMs = 0;
                ServerRenameThread renameThread = 
                        new ServerRenameThread(urlMappingEvents, latch, delaysInMs, serverRenameService, serverModeService);
                renameThreads[i] = renameThread;
                renameThread.start();
            }
            return renameThreads;
        }
    }
    
    class SequentialThreadTestCase extends ThreadTestCase {
        public SequentialThreadTestCase(int threadCount, int mappingEventCount) throws Exception {
            super(threadCount, mappingEventCount);
        }
        
        /**
         * Calls run directly on the calling thread, so each thread body finishes before the next
         * is created; by the time execute awaits, the latch is already at zero.
         */
        protected ServerRenameThread[] runThreads(List<IURLMappingEvent> urlMappingEvents, CountDownLatch latch) {
            ServerRenameThread[] renameThreads = new ServerRenameThread[threadCount];
            for (int i=0; i<threadCount; i++) {
                int delaysInMs = 0;
                ServerRenameThread renameThread = 
                        new ServerRenameThread(urlMappingEvents, latch, delaysInMs, serverRenameService, serverModeService);
                renameThreads[i] = renameThread;
                renameThread.run();
            }
            return renameThreads;
        }
    }
    
    class ServerRenameThread extends Thread
    {
        private List<IURLMappingEvent> urlMappingEvents;
        private CountDownLatch latch;
        private int delayInMs;
        private MAPPING_RC rc = MAPPING_RC.MAPPING_RC_UNINITIALIZED;
        private Throwable e = null;
        private IInternalServerRenameService serverRenameService;
        private IServerModeService serverModeService;

        public ServerRenameThread(List<IURLMappingEvent> urlMappingEvents, 
                CountDownLatch latch, 
                int delayInMs, 
                IInternalServerRenameService serverRenameService, 
                IServerModeService serverModeService)
        {
            this.urlMappingEvents = urlMappingEvents;
            this.latch = latch;
            this.delayInMs = delayInMs;
            this.serverRenameService = serverRenameService;
            this.serverModeService = serverModeService;
        }

        public void run()
        {
            // Stays null if reading the mode throws; the finally block then passes that null to
            // setServerModeForTesting.
            String originalServerMode = null;
            try
            {                
                originalServerMode = serverModeService.getServerModeString(); 
                // With the zero delay both subclasses pass, this sleep returns at once, and it is
                // the path that can raise InterruptedException.
                Thread.sleep(delayInMs);
                // Switches the server to the application mode only for the duration of processing;
                // the original mode string read above is restored afterward.
                serverRenameService.setServerModeForTesting("APPLICATION");               
                serverRenameService.processMappingEvents(urlMappingEvents);
                rc = MAPPING_RC.MAPPING_RC_OK;
            }
            catch (TeamRepositoryException ex)   
            {
                ex.printStackTrace();
                e = ex;
                rc = MAPPING_RC.MAPPING_RC_TRE;
            }
            catch (InterruptedException ex)
            {
                ex.printStackTrace();
                e = ex;
                rc = MAPPING_RC.MAPPING_RC_EX;
            }
            finally
            {
                // A failure while restoring the mode is swallowed so that countDown below still
                // runs; otherwise execute would block for the full timeout.
                try {
                    serverRenameService.setServerModeForTesting(originalServerMode); 
                } catch (TeamRepositoryException te) {}
                // Placed in finally so every exit path releases one count, including unchecked
                // exceptions that neither catch handles, which leave rc at UNINITIALIZED.
                latch.countDown();
            }
        }

        /**
         * Read by execute only after the latch wait, once run has recorded its outcome.
         */
        public MAPPING_RC getReturnCode()
        {
            return this.rc;
        }
        
        /**
         * Returns the caught exception. It is null after success or after an unchecked failure
         * that the catch blocks do not handle.
         */
        public Throwable getThrowable()
        {
            return this.e;
        }   
    }

}
