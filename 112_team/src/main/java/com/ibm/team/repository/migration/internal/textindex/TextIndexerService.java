/*
 * Rebuilds the text indexes of every registered indexer that supports the requested online or
 * offline mode, in two full passes: first each indexer's preRebuildTextIndex, then each indexer's
 * rebuildTextIndex. Each step for each indexer is wrapped in begin and end notifications on
 * TextIndexerListener. A TeamRepositoryException from an indexer becomes an ERROR status that is
 * handed to the end notification, so one failing indexer does not stop the others.
 */
package com.ibm.team.repository.migration.internal.textindex;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.migration.internal.nls.Messages;
import com.ibm.team.repository.migration.textindex.ITextIndexer;
import com.ibm.team.repository.migration.textindex.ITextIndexerService;
import com.ibm.team.repository.service.AbstractService;

import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class TextIndexerService extends AbstractService implements ITextIndexerService {

    public TextIndexerService() {
    }
 
    /**
     * Returns at once when no indexer matches; otherwise every pre-rebuild step finishes before
     * any rebuild starts.
     */
    public void rebuildTextIndexes(boolean onlineReindex) throws TeamRepositoryException {
        List<ITextIndexer> textIndexers = TextIndexerRegistry.INSTANCE.getTextIndexers(onlineReindex);
        if (textIndexers == null || textIndexers.size() == 0) {
            return;
        }
        preRebuildTextIndex(textIndexers);
        doRebuildTextIndices(textIndexers);

        return;
    }
                                  
    private void preRebuildTextIndex(List<ITextIndexer> textIndexers) throws TeamRepositoryException {
        for (ITextIndexer textIndexer : textIndexers) {
            String componentName = getName(textIndexer);
            IStatus preRebuildStatus = null;
            // The end event is fired in finally, so it is also sent when an unchecked exception
            // escapes. In that case the status passed is null, and the exception leaves the loop,
            // so later indexers are not reached.
            try {
                TextIndexerListener.INSTANCE.fireBeginPreRebuildIndexEvent(componentName);
                preRebuildStatus = textIndexer.preRebuildTextIndex();
            } catch (TeamRepositoryException e) {
                preRebuildStatus = createStatus(Messages.getServerString("_NoId.TextIndexerService.ErrorRunningPreRebuildTextIndex"), e);
            } finally {
                TextIndexerListener.INSTANCE.fireEndPreRebuildIndexEvent(componentName, preRebuildStatus);
            }
        }
    }
    
    private void doRebuildTextIndices(List<ITextIndexer> textIndexers) throws TeamRepositoryException {
        for (ITextIndexer textIndexer : textIndexers) {
            String componentName = getName(textIndexer);
            IStatus rebuildStatus = null;
            try {
                TextIndexerListener.INSTANCE.fireBeginRebuildIndexEvent(componentName);
                rebuildStatus = textIndexer.rebuildTextIndex();
            } catch (TeamRepositoryException e) {
                rebuildStatus = createStatus(Messages.getServerString("_NoId.TextIndexerService.ErrorRebuildingTextIndex"), e);
            } finally {
                // Fired for every indexer, whether it succeeded or failed, with either the status
                // the indexer returned or the ERROR status built from its exception.
                TextIndexerListener.INSTANCE.fireErrorRebuildIndexEvent(componentName, rebuildStatus);
            }
        }
    }

    /**
     * Falls back to the implementation's class name when no name was set, so every event carries a
     * component name.
     */
    private String getName(ITextIndexer textIndexer) {
        String name = textIndexer.getName();
        if(name!=null) {
            return name;
        }
        return textIndexer.getClass().getName();
    }
    
    private IStatus createStatus(String message, Throwable t) {
        return new Status(IStatus.ERROR, "com.ibm.team.repository.service", message, t); //$NON-NLS-1$
    }

    /**
     * Rebuilds in offline mode.
     */
    public void rebuildTextIndex() throws TeamRepositoryException {
        rebuildTextIndexes(false);
    }
    
}
