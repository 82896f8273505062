/*
 * Lets a test run a license check inside a scheduled task and get the outcome back on its own
 * thread. testAsyncLicense stores the operation id in static state, schedules the task by id and
 * waits on a shared static lock. runTask, run by the scheduler, calls assertLicense and sets done,
 * which ends the wait. The result is null when the license is granted, or else the
 * LicenseNotGrantedException that was thrown.
 */
package com.ibm.team.repository.service.tests.license;

import com.ibm.team.repository.common.ILicenseService;
import com.ibm.team.repository.common.LicenseNotGrantedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.migration.AwareOfApplicationMigrationMode;
import com.ibm.team.repository.service.IAsynchronousTaskSchedulerService;
import com.ibm.team.repository.service.async.AbstractAutoScheduledTask;

@AwareOfApplicationMigrationMode
public class AsyncLicenseCheckingTask extends AbstractAutoScheduledTask {

    private static final String TASK_ID = "AsyncLicenseCheckingTask";
    private static Object lock = new Object();
    private static boolean done = false;
    private static String pendingAsyncOperation;
    private static LicenseNotGrantedException result;
    
    public static LicenseNotGrantedException testAsyncLicense(String operationId, IAsynchronousTaskSchedulerService scheduler) throws InterruptedException, TeamRepositoryException {
        if (operationId == null) {
            throw new IllegalArgumentException("The operationId must not be null");
        }
        // lock.wait() releases the monitor so runTask can enter its synchronized block while this
        // thread blocks; the loop keeps waiting through wakeups that come before done is set.
        synchronized(lock) {
            pendingAsyncOperation = operationId;
            done = false;
            result = null;
            scheduler.schedule("com.ibm.team.repository.service.tests", TASK_ID);
            
            // Block until the scheduled task has checked the license.
            while(!done) {
                lock.wait();
            }
            return result;
        }
    }
    
    @Override
    protected void runTask() throws TeamRepositoryException {
        synchronized (lock) {
            // A run with no pending operation has nothing to check and just marks itself
            // cancelled.
            if (pendingAsyncOperation == null) {
                setCancelled(true);
                return;
            }
            ILicenseService licenseService = (ILicenseService) getService(ILicenseService.class);
            try {
                licenseService.assertLicense(pendingAsyncOperation);
                result = null;
            } catch (LicenseNotGrantedException e) {
                result = e;
            } finally {
                // The finally block clears the pending id and wakes the waiter on any outcome; if
                // assertLicense throws some other exception, result keeps the null set by the
                // caller.
                this.setCancelled(true);
                pendingAsyncOperation = null;
                done = true;
                lock.notifyAll();
            }
        }
    }

    @Override
    public String getTaskId() {
        return TASK_ID;
    }
}
