package com.ibm.team.repository.consolidation.internal.service.events;

import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.migration.blackboard.IDynamicItemHandle;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Reports the progress and the errors of a consolidation. The reports go to the repository tools'
 * progress log (<code>com.ibm.team.repotools.progress</code>, the log the migration reports to):
 * the start and end as information, each item at debug level, failures as errors with their cause.
 */
public class ConsolidationEventDispatcher {

    public static final ConsolidationEventDispatcher INSTANCE = new ConsolidationEventDispatcher();

    /**
     * This is the named progress log, not a per-class logger, so consolidation reports land beside
     * the migration's.
     */
    private static final Log LOG = LogFactory.getLog("com.ibm.team.repotools.progress"); //$NON-NLS-1$

    private ConsolidationEventDispatcher() {
    }

    public void fireBeginConsolidationEvent(String archivePath) {
        LOG.info(NLS.bind("Consolidating the repository archive {0}", archivePath)); //$NON-NLS-1$
    }

    public void fireEndImportEvent() {
        LOG.info("The items of the archive are imported"); //$NON-NLS-1$
    }

    public void fireBeginImportItemEvent(IDynamicItemHandle handle) {
        // The guard skips building the description when debug is off, since this runs for every
        // item.
        if (LOG.isDebugEnabled()) {
            LOG.debug(NLS.bind("Importing {0}", describe(handle))); //$NON-NLS-1$
        }
    }

    public void fireImportItemError(IDynamicItemHandle handle, Throwable cause) {
        LOG.error(NLS.bind("The item {0} could not be imported", describe(handle)), cause); //$NON-NLS-1$
    }

    public void firePrematureEndOfFileFoundErrorEvent(String archivePath) {
        LOG.error(NLS.bind("The archive {0} ends before the item of its last content", archivePath)); //$NON-NLS-1$
    }

    public void fireCannotReadArchiveError(String archivePath, Throwable cause) {
        LOG.error(NLS.bind("The archive {0} cannot be read", archivePath), cause); //$NON-NLS-1$
    }

    public void fireConsolidationError(String message, Throwable cause) {
        // The message is logged as given, without NLS binding.
        LOG.error(message, cause);
    }

    private static String describe(IDynamicItemHandle handle) {
        // A null handle is shown as "?" so reporting never fails.
        if (handle == null) {
            return "?"; //$NON-NLS-1$
        }
        // The form is namespace#Type id, for example "ns#Item 42".
        return handle.getNamespaceURI() + '#' + handle.getTypeName() + ' ' + handle.getItemId();
    }
}
