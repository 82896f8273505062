package com.ibm.team.repository.migration.internal.textindex;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IStatus;

/**
 * Reports the progress of the text index rebuild to the log: the start and the result of each
 * indexer's preparation and rebuild, with the time taken.
 */
public class TextIndexerListener {

    public static final TextIndexerListener INSTANCE = new TextIndexerListener();

    private static final Log LOG = LogFactory.getLog(TextIndexerListener.class);

    /**
     * One start time per stage, shared by all components. Each begin event resets it for whichever
     * end event of that stage comes next.
     */
    private long startPreRebuildTime;
    private long startRebuildTime;

    private TextIndexerListener() {
    }

    public synchronized void fireBeginPreRebuildIndexEvent(String componentName) {
        startPreRebuildTime = System.currentTimeMillis();
        LOG.info("Preparing the text index rebuild of " + componentName); //$NON-NLS-1$
    }

    public synchronized void fireEndPreRebuildIndexEvent(String componentName, IStatus status) {
        logResult("Preparation of the text index rebuild of " + componentName, status, startPreRebuildTime); //$NON-NLS-1$
    }

    public synchronized void fireBeginRebuildIndexEvent(String componentName) {
        startRebuildTime = System.currentTimeMillis();
        LOG.info("Rebuilding the text index of " + componentName); //$NON-NLS-1$
    }

    /**
     * Reports the end of an indexer's rebuild: an error or warning status is logged as such, an
     * OK one as the time taken; a null status (the rebuild failed unexpectedly) as an error.
     */
    public synchronized void fireErrorRebuildIndexEvent(String componentName, IStatus status) {
        logResult("Rebuild of the text index of " + componentName, status, startRebuildTime); //$NON-NLS-1$
    }

    private void logResult(String what, IStatus status, long startTime) {
        // Time since the latest begin event of the same stage.
        long time = System.currentTimeMillis() - startTime;
        // A missing status is reported as a failure.
        if (status == null) {
            LOG.error(what + " failed after " + time + " ms"); //$NON-NLS-1$ //$NON-NLS-2$
        } else if (status.getSeverity() == IStatus.ERROR) {
            LOG.error(what + " failed after " + time + " ms: " + status.getMessage(), status.getException()); //$NON-NLS-1$ //$NON-NLS-2$
        } else if (status.getSeverity() == IStatus.WARNING) {
            LOG.warn(what + " finished with a warning after " + time + " ms: " + status.getMessage(), status.getException()); //$NON-NLS-1$ //$NON-NLS-2$
        } else {
            // Every severity other than error and warning counts as finished, including OK, INFO
            // and CANCEL.
            LOG.info(what + " finished in " + time + " ms"); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }
}
