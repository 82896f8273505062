/*
 * Batches requirement updates: updateRequirement only queues the connection, content and URL, and
 * flush sends each queued change in order through the default strategy, removing it once sent. If
 * any send throws, the leftover changes are sent once more through the default strategy, and the
 * export is switched back to that strategy even if this retry fails.
 */
package com.ibm.rdm.fronting.server.services.sync.internal;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class RqBatchedChangeHandlerStrategy implements RqChangeHandler.RqChangeHandlerStrategy {

    private RqExportToReqPro rqExportToReqPro;
    
    private static class ChangeObject {
        private RqSyncConnection connection;
        private String content;
        private String updateUrl;
        
        public static ChangeObject create(RqSyncConnection connection, String content, String updateUrl) {
            ChangeObject changeObject = new ChangeObject();
            changeObject.connection = connection;
            changeObject.content = content;
            changeObject.updateUrl = updateUrl;
            return changeObject;
        }
    }
    
    private List<ChangeObject> changes = new ArrayList<ChangeObject>();
    
    public RqBatchedChangeHandlerStrategy(RqExportToReqPro rqExportToReqPro) {
        this.rqExportToReqPro = rqExportToReqPro;
    }
    
    
    @Override
    public boolean updateRequirement(RqSyncConnection connection, String content, String updateUrl) throws RqRESTException {
        // Reports success at once, though nothing is sent until flush.
        changes.add(ChangeObject.create(connection, content, updateUrl));
        return true;
    }
    @Override
    public void flush() throws RqRESTException {
        try {
            Iterator<ChangeObject> changeObjectIter = changes.iterator();
            while (changeObjectIter.hasNext()) {
                ChangeObject next = changeObjectIter.next();
                RqChangeHandler.RqChangeHandlerStrategy.DEFAULT.updateRequirement(next.connection, next.content, next.updateUrl);
                // Removing only after a send succeeds keeps a failed change queued, so the revert
                // path retries it rather than losing it.
                changeObjectIter.remove();
            }
        }
        catch (Exception e) {
            revertToDefaultChangeHandler();
        }
    }
    
    private void revertToDefaultChangeHandler() throws RqRESTException {
        try {
            Iterator<ChangeObject> changeObjectIter = changes.iterator();
            while (changeObjectIter.hasNext()) {
                ChangeObject next = changeObjectIter.next();
                RqChangeHandler.RqChangeHandlerStrategy.DEFAULT.updateRequirement(next.connection, next.content, next.updateUrl);
                changeObjectIter.remove();
            }
        }
        finally {
            // This is in finally, so the default strategy is restored even when a retry throws;
            // that exception then leaves flush.
            rqExportToReqPro.setRqChangeHanderStrategy(DEFAULT);
        }
    }
}
