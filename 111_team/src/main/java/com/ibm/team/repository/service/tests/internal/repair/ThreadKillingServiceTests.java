/*
 * Tests that a thread-killing service stops a running service call. Each test starts a worker
 * thread that calls a long-running REST service with a 10000 ms sleep, under a copy of the test's
 * service context, and waits until the executing-service monitor lists that thread. It then posts
 * a kill request by thread id or by service id and checks the monitor again after 500 ms. If the
 * thread is still listed, alive and not interrupted, a second check 10 seconds later picks the
 * failure message.
 */
package com.ibm.team.repository.service.tests.internal.repair;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.tests.Secure;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.repository.service.internal.diagnostics.ExecutingServiceMonitor;
import com.ibm.team.repository.service.internal.diagnostics.RootServiceData;
import com.ibm.team.repository.service.internal.repair.IThreadKillingService;
import com.ibm.team.repository.service.tests.AbstractRemoteServiceTestCase;
import com.ibm.team.repository.service.tests.ILongRunningRestService;

public class ThreadKillingServiceTests extends AbstractRemoteServiceTestCase {

    public ThreadKillingServiceTests(String name) {
        super(name);
    }

    @Secure(userid="TestJazzAdmin1")
    public void testKillThreadByThreadId() throws InterruptedException, TeamRepositoryException {
        Thread t = startLongRunningServiceThread();

        IThreadKillingService.ByThreadIdArg args = new IThreadKillingService.ByThreadIdArg();
        // Thread.getId is the same id that findRootServiceDataForThread compares against the
        // monitor's entries.
        args.threadId = t.getId();
        getService(IThreadKillingService.class).postKillThreadByThreadId(args);
        Thread.sleep(500);

        RootServiceData rootServiceData = findRootServiceDataForThread(t);
        // The kill counts as done when the monitor no longer lists the thread, or the listed
        // thread has died or has its interrupted flag set.
        if (rootServiceData != null &&
            rootServiceData.getThread().isAlive() &&
            !rootServiceData.getThread().isInterrupted()){
            failTestButCheckForLongerWait(t);
        }

        // Waits for the worker's run method to return so the thread is not left running past the
        // test.
        t.join();
    }

    /**
     * Polls until the thread shows up among the executing services, failing after 30 seconds
     * @param t
     */
    private void waitForThreadToStart(Thread t){
        long start = System.currentTimeMillis();
        // Spins without sleeping, re-reading the monitor on every pass until the thread appears or
        // 30 seconds pass.
        while(true){
            RootServiceData rootServiceData = findRootServiceDataForThread(t);
            if (rootServiceData != null){
                return;
            }
            if (System.currentTimeMillis() - start >= 30000){
                fail("The thread failed to start in less than 30 seconds");
                return;
            }
        }
    }

    private RootServiceData findRootServiceDataForThread(Thread t){
        // Matches by thread id against a snapshot of the monitor and returns the first match, or
        // null if none.
        RootServiceData[] currentlyExecutionServices = ExecutingServiceMonitor.getCurrentlyExecutionServices();
        for(RootServiceData rootService: currentlyExecutionServices){
            if (t.getId() == rootService.getThread().getId()){
                return rootService;
            }
        }
        return null;
    }

    private Thread startLongRunningServiceThread(){
        // The context is copied on the test thread and installed in the worker, whose previous
        // context is restored in the finally block.
        final TeamServiceContext context = TeamServiceContext.duplicateContext();
        final ILongRunningRestService longRunningRestService = getService(ILongRunningRestService.class);
        Thread t = new Thread(new Runnable(){

            @Override
            public void run() {
                TeamServiceContext saved = TeamServiceContext.setCurrent(context);
                try{
                    ILongRunningRestService.TestParams parms = new ILongRunningRestService.TestParams();
                    // The 10000 ms sleep keeps the call running long enough for the kill request
                    // to find it.
                    parms.sleepValue = 10000;
                    longRunningRestService.getLongRunningResult(parms);
                }
                catch(InterruptedException e){
                    // thread gets killed - ignore it
                }
                finally{
                    TeamServiceContext.setCurrent(saved);
                }
            }
        });
        t.start();
        // Waiting here means callers can look up the thread's service data at once;
        // testKillThreadByServiceId reads its service id without a null check.
        waitForThreadToStart(t);
        return t;
    }

    @Secure(userid="TestJazzAdmin1")
    public void testKillThreadByServiceId() throws TeamRepositoryException, InterruptedException {
        Thread t = startLongRunningServiceThread();
        RootServiceData rootServiceData = findRootServiceDataForThread(t);

        IThreadKillingService.ByServiceIdArg args = new IThreadKillingService.ByServiceIdArg();
        args.serviceId = rootServiceData.getServiceID();
        getService(IThreadKillingService.class).postKillThreadByServiceId(args);
        Thread.sleep(500);

        rootServiceData = findRootServiceDataForThread(t);
        if (rootServiceData != null &&
            rootServiceData.getThread().isAlive() &&
            !rootServiceData.getThread().isInterrupted() ){

            // the thread did not stop immediately!
            // check if it eventually stops; if not then we fail, otherwise fail but tell us that we could have passed if we waited longer
            failTestButCheckForLongerWait(t);
        }

        t.join();
    }

    private void failTestButCheckForLongerWait(Thread t) throws InterruptedException{
        // 10000 ms is one more full length of the service's requested sleep.
        Thread.sleep(10000);
        RootServiceData rootServiceData = findRootServiceDataForThread(t);
        if (rootServiceData != null &&
            rootServiceData.getThread().isAlive() &&
            !rootServiceData.getThread().isInterrupted() ){
            fail("The test failed because the service thread did not die after 0.5 seconds." +
                "  After waiting 10 more seconds, it still did not die.");
        }
        else{
            // Both branches fail; this message only reports that the thread did stop during the
            // longer wait.
            fail("The test failed because the service thread did not die after 0.5 seconds." +
                 "  However, it did eventually die.  Consider making the timeout longer.");
        }
    }
}
