/*
 * Scheduled task that, when a boolean config property is true, sets the pool service's idle time
 * in milliseconds to the task's unreduced delay in seconds (at least 1), logs a warning whenever
 * that setting changes, and then asks the pool to check for connections idle that long. When the
 * property is off, it sets the idle time to -1 instead. Runs are spaced by the reduced delay from
 * getFixedDelay, so checks happen more often than the idle threshold.
 */
package com.ibm.team.repository.service.internal.rdb;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.migration.AwareOfApplicationMigrationMode;
import com.ibm.team.repository.service.IScheduledTask;
import com.ibm.team.repository.service.async.AbstractAutoScheduledTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@AwareOfApplicationMigrationMode
public class ConnectionKeepAliveTask extends AbstractAutoScheduledTask implements IScheduledTask {

    private static final String TASK_ID = "ConnectionKeepAliveTask"; //$NON-NLS-1$

    /**
     * Divisor for getFixedDelay; integer division means delays under this many seconds are not
     * shortened at all.
     */
    static int REDUCE_BY_FACTOR = 10;

    private static final String KEEP_ALIVE_CHANGED = "Databaase connection keep alive service active with idle time of {0} sec."; //$NON-NLS-1$

    private static final String ENABLED_PROPERTY = "db.jdbc.enableKeepAlive"; //$NON-NLS-1$

    private static final Log LOGGER = LogFactory.getLog(ConnectionKeepAliveTask.class);

    @Override
    public String getTaskId() {
        return TASK_ID;
    }

    @Override
    protected void runTask() throws TeamRepositoryException {
        IConnectionPoolService aPoolService = getService(IConnectionPoolService.class);
        if (!isEnabled()) {
            // keep alive function in connection pool service needs to be disabled.
            aPoolService.setIdleTime(-1l);
            return;
        }

        // Uses the unreduced delay from super, not the overridden getFixedDelay; zero or negative
        // becomes 1 second.
        long idleSeconds = Math.max(1, super.getFixedDelay());
        logStateChange(idleSeconds, setIdleTime(aPoolService, idleSeconds));

        if (LOGGER.isTraceEnabled()) {
            getLog().trace("checking for idle connections, idle time(secs): " + idleSeconds); //$NON-NLS-1$
        }

        aPoolService.checkIdleConnections(idleSeconds);

    }

    /**
     * Reduce the delay by a factor to make sure we check more frequently than the idle timeout
     */
    @Override
    public long getFixedDelay() {
        long sec = super.getFixedDelay();
        if (sec <= 0l) {
            return sec;
        }
        // Example: 100 s gives 100 - 10 = 90 s; 9 s gives 9 - 0 = 9 s.
        return sec - (sec / REDUCE_BY_FACTOR);
    }

    private void logStateChange(long sec, boolean settingChanged) {
        if (settingChanged) {
            getLog().warn(NLS.bind(KEEP_ALIVE_CHANGED, (Long) sec));
        }
    }

    /**
     * Configure the pool service with the requested idle time
     * 
     * @param aPoolService
     * @param newTime
     * @return <code>true</code> if the value was changed
     */
    private boolean setIdleTime(IConnectionPoolService aPoolService, long newTime) {
        long idleMillis = newTime * 1000l;
        // Compares in milliseconds, so after a disabled run stored -1 the next enabled run counts
        // as a change and logs again.
        if (idleMillis != aPoolService.getIdleTime()) {
            aPoolService.setIdleTime(idleMillis);
            return true;
        }
        return false;
    }

    private boolean isEnabled() {
        Boolean value = getBooleanConfigProperty(ENABLED_PROPERTY);
        // A missing property counts as disabled.
        return value != null ? value.booleanValue() : false;
    }

}
