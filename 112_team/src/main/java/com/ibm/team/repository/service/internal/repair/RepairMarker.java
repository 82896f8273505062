/*
 * Reads and writes one named boolean flag in the repository properties store, so a repair job can
 * record that it has finished and check that record later. Each call builds a query rewriter from
 * the current schema, then runs inside a transaction from the transaction service and opens a
 * RepoProperties view over that transaction's connection. The flag is stored as the text form of a
 * boolean under the key given to the constructor.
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

public class RepairMarker {

    /**
     * Property key that both methods read and write, used exactly as given.
     */
    private final String repairMarker;
    private final IInternalTransactionService transactionService;
    private final IPersistentMappingService persistentMappingService;

    public RepairMarker(String repairMarker, IInternalTransactionService transactionService, IPersistentMappingService persistentMappingService) {
        this.repairMarker = repairMarker;
        this.transactionService = transactionService;
        this.persistentMappingService = persistentMappingService;
    }
    
    public boolean hasRepairBeenDone() throws TeamRepositoryException {
        final RepositoryQueryRewriter rewriter= new RepositoryQueryRewriter(persistentMappingService.getSchema());
        return transactionService.runInTransaction(true, new IRepositoryRunnable<Boolean>() {
            @Override
            public Boolean run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                // The cast assumes the transaction service hands over an RDB mediator, whose
                // transaction connection RepoProperties needs.
                IRdbRepositoryDataMediator mediator= (IRdbRepositoryDataMediator) txMediator;
                RepoProperties properties= new RepoProperties(rewriter, mediator.getTxConnection());
                // A missing key reads as false. A present value goes through Boolean.parseBoolean,
                // so only the text true, in any letter case, gives true; any other text, such as
                // yes, gives false.
                if (properties.containsKey(repairMarker)) {
                    return Boolean.parseBoolean(properties.get(repairMarker));
                }
                return false;
            }
        });
    }
    
    public void markRepairDone(final boolean repairDone) throws TeamRepositoryException {
        final RepositoryQueryRewriter rewriter= new RepositoryQueryRewriter(persistentMappingService.getSchema());
        transactionService.runInTransaction(false, new IRepositoryRunnable<Object>() {
            @Override
            public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                IRdbRepositoryDataMediator mediator= (IRdbRepositoryDataMediator) txMediator;
                RepoProperties properties= new RepoProperties(rewriter, mediator.getTxConnection());
                // Stores the string true or false. So markRepairDone(false) leaves the key present
                // with the value false, which hasRepairBeenDone reads the same as a missing key.
                properties.put(repairMarker, Boolean.toString(repairDone));
                return null;
            }
        });
    }
}
