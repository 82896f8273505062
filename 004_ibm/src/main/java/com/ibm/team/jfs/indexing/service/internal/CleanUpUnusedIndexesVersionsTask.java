/*
 * Scheduled cleanup of unused index versions. It first asks configuration management for incorrect
 * unreferenced versions and aborts if there are any or if the check fails. Next it asks the HTTP
 * indexing service to clean versions, polls once a second until that service reports all change
 * events handled up to the start time, and then calls the full-text service by reflection. The
 * delay before the next run is cached from getScheduledExecution and reset at the start of each
 * run. stopExecuting cancels both the check and the polling.
 */
package com.ibm.team.jfs.indexing.service.internal;

import com.ibm.team.jfs.indexing.service.IHttpIndexingService;
import com.ibm.team.jfs.indexing.service.internal.nls.Messages;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.transport.internal.registry.OsgiServicesManager;
import com.ibm.team.repository.common.util.JazzLog;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.migration.AwareOfApplicationMigrationMode;
import com.ibm.team.repository.service.IInterruptibleAsynchronousTask;
import com.ibm.team.repository.service.vvc.sdk.internal.IInternalConfigurationManagementService;

import java.lang.reflect.Method;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

@AwareOfApplicationMigrationMode
public class CleanUpUnusedIndexesVersionsTask extends AbstractCompactCleanupScheduledTask implements IInterruptibleAsynchronousTask {

  /**
   * A static lock shared by every instance guards each instance's own fixedDelay.
   */
  private static Object FIXED_DELAY_LOCK = new Object();
  private long fixedDelay = -1; // computed the first time it is requested

  /**
   * Gives the superclass's delay, bypassing the cached value.
   */
  protected long getDefaultFixedDelay() {
    return super.getFixedDelay();
  }

  /**
   * -1 means not computed: the first call after construction or after runTask starts calls
   * getScheduledExecution and caches its result.
   */
  @Override
  public long getFixedDelay() {
    synchronized (FIXED_DELAY_LOCK) {
      if (fixedDelay != -1) {
        return fixedDelay;
      }
      fixedDelay = getScheduledExecution();
      return fixedDelay;
    }
  }

  private boolean isCancelled = false;
  private static final long THIRTY_SECONDS = TimeUnit.SECONDS.toMillis(30); // How fast we want to kill the task when the shutdown begins

  private static JazzLog LOGGER = JazzLog.getLog(CleanUpUnusedIndexesVersionsTask.class);

  // Progress monitor used to check if the task has been canceled
  private IProgressMonitor monitor = new NullProgressMonitor();

  private boolean isTaskRunning = false;

  public static final String TASK_ID = "CleanUpUnusedIndexesVersionsTask"; //$NON-NLS-1$

  public String getTaskId() {
    return TASK_ID;
  }

  /**
   * Clearing the cache here makes the next getFixedDelay recompute the schedule.
   */
  protected void runTask() throws TeamRepositoryException {
    synchronized (FIXED_DELAY_LOCK) {
      this.fixedDelay = -1;
    }
    // A run that starts while another is in progress logs and returns; every exit path below
    // clears the flag again.
    if (isTaskRunning) {
      LOGGER.info(Messages.getServerString("CleanUpUnusedIndexesVersionsTask.TaskAlreadyRunning"));//$NON-NLS-1$
      return;
    }
    isTaskRunning = true;
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("The CleanUpUnusedIndexesVersionsTask is about to start checking existing versions"); //$NON-NLS-1$
    }
    try {
      IInternalConfigurationManagementService configurationService = getService(IInternalConfigurationManagementService.class);
      // Passing the shared monitor lets stopExecuting cancel this check, which surfaces as the
      // CancellationException caught below.
      Set<UUID> uuids = configurationService.getIncorrectUnreferencedVersions(monitor);
      // A non-empty set aborts the whole cleanup; null or empty lets it proceed.
      if (uuids != null && !uuids.isEmpty()) {
        LOGGER.error(NLS.bind(Messages.getServerString("CleanUpUnusedIndexesVersionsTask.UnreferenceVersionsAreInCorrect"), uuids.size())); //$NON-NLS-1$
        isTaskRunning = false;
        return;
      }
    } catch (CancellationException | TeamRepositoryException e) {
      LOGGER.error(NLS.bind(Messages.getServerString("CleanUpUnusedIndexesVersionsTask.FailedToCheckUnreferencedVersions"), e)); //$NON-NLS-1$
      isTaskRunning = false;
      return;
    }
    
    try {
      getService(IHttpIndexingService.class).cleanUpUnusedVersions(2);
      getService(IHttpIndexingService.class).cleanUpUnusedVersions(1);
      // Taken after both cleanup requests, so polling waits for events up to the point they were
      // issued.
      long cleanUpStartTime = System.currentTimeMillis();
      // Ends when processing catches up or a stop is requested; an interrupt is logged and the
      // loop keeps polling.
      while (!getService(IHttpIndexingService.class).hasProcessedAllChangeEventsUpUntil(3, cleanUpStartTime, true)) {
        try {
          if (isCancelled) {
            break;
          }
          Thread.sleep(1000);
        } catch (InterruptedException e) {
          getLog().error(e);
        }
      }

      try {
        // getDeclaredMethod searches only the runtime class itself, so the method must be declared
        // there; any exception from lookup or invocation is rethrown wrapped in a
        // TeamRepositoryException.
        Object ftsService = OsgiServicesManager.INSTANCE.getService("com.ibm.team.fulltext.common.service.IFullTextService"); //$NON-NLS-1$
        Method cleanUpUnusedVersions = ftsService.getClass().getDeclaredMethod("cleanUpUnusedVersions"); //$NON-NLS-1$
        cleanUpUnusedVersions.invoke(ftsService);
      } catch (Exception e) {
        throw new TeamRepositoryException(e);
      }
    } finally {
      // Clears the flag even when the reflective step throws, so later runs are not blocked.
      isTaskRunning = false;
    }
  }

  /**
   * The flag stops the polling loop and the monitor cancels the versions check.
   */
  public void stopExecuting() {
    isCancelled = true;
    monitor.setCanceled(true);
  }

  /**
   * Returns 30,000 milliseconds, cast to int.
   */
  public int shouldKillAfter() {
    return (int) THIRTY_SECONDS;
  }

}
