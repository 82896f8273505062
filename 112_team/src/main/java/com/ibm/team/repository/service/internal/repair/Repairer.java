/*
 * Base type for repair jobs, giving subclasses a logger, the transaction and mapping services, and
 * a way to keep timestamps in the repository properties store between runs. A timestamp is kept as
 * the decimal text of its milliseconds since the epoch, under a key the caller chooses.
 * getTimestampMarker turns that text back into a Timestamp, and setTimestampMarker replaces or
 * clears it. Both follow the same steps as RepairMarker: build a query rewriter from the schema,
 * run a transaction, and open RepoProperties over its connection.
 */
package com.ibm.team.repository.service.internal.repair;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.IRdbRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryRunnable;
import com.ibm.team.repository.service.internal.dataaccess.RepositoryQueryRewriter;
import com.ibm.team.repository.service.internal.rdb.RepoProperties;
import com.ibm.team.repository.service.internal.schemagen.IPersistentMappingService;

import java.sql.Timestamp;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Repairer {
    
    /**
     * The logger is named after the runtime subclass, because it uses getClass() rather than
     * Repairer.class.
     */
    protected final Log logger = LogFactory.getLog(getClass());

    protected final IInternalTransactionService transactionService;
    protected final IPersistentMappingService persistentMappingService;
    
    public Repairer(IInternalTransactionService transactionService, IPersistentMappingService persistentMappingService) {
        this.transactionService = transactionService;
        this.persistentMappingService = persistentMappingService;
    }

    /**
     * Runs the whole repair. Repairers that are run as one job override this; the others (run
     * through their own methods, such as in steps) do not support it.
     */
    public void repair() throws TeamRepositoryException {
        throw new UnsupportedOperationException(getClass().getName() + " does not support repair()"); //$NON-NLS-1$
    }

    protected Timestamp getTimestampMarker(final String marker) throws TeamRepositoryException {
        final RepositoryQueryRewriter rewriter= new RepositoryQueryRewriter(persistentMappingService.getSchema());
        return transactionService.runInTransaction(false, new IRepositoryRunnable<Timestamp>() {
            @Override
            public Timestamp run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                IRdbRepositoryDataMediator mediator= (IRdbRepositoryDataMediator) txMediator;
                RepoProperties properties= new RepoProperties(rewriter, mediator.getTxConnection());
                // Returns null when the key is absent, so callers can tell a first run from a
                // stored time. A stored value that is not a whole number makes Long.parseLong
                // throw NumberFormatException.
                if (properties.containsKey(marker)) {
                    long timeInMillis= Long.parseLong(properties.get(marker));
                    return new Timestamp(timeInMillis);
                }
                return null;
            }
        });
    }
    
    protected void setTimestampMarker(final String marker, final Timestamp value) throws TeamRepositoryException {
        final RepositoryQueryRewriter rewriter= new RepositoryQueryRewriter(persistentMappingService.getSchema());
        transactionService.runInTransaction(false, new IRepositoryRunnable<Object>() {
            @Override
            public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                IRdbRepositoryDataMediator mediator= (IRdbRepositoryDataMediator) txMediator;
                RepoProperties properties= new RepoProperties(rewriter, mediator.getTxConnection());
                // The old entry is removed first, so a null value leaves the key gone and a later
                // getTimestampMarker returns null.
                if (properties.containsKey(marker)) {
                    properties.remove(marker);
                }
                if (value != null) {
                    // For example, a Timestamp 1500 ms after the epoch is stored as the text 1500.
                    // Any nanosecond part beyond whole milliseconds is not kept.
                    String stringValue= Long.toString(value.getTime());
                    properties.put(marker, stringValue);
                }
                return null;
            }
        });
    }
}
