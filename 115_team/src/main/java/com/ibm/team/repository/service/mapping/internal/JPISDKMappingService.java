package com.ibm.team.repository.service.mapping.internal;

import com.ibm.team.jfs.app.util.jpimapping.JPIMappingException;
import com.ibm.team.jfs.app.util.jpimapping.URIPair;
import com.ibm.team.jfs.app.util.jpimapping.algorithm.IPersistentUriPairOperations;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.internal.queryast.AstQuery;
import com.ibm.team.repository.common.model.query.BaseJPIMappingQueryModel.JPIMappingQueryModel;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.service.internal.IInternalPrimitiveTransactionService;
import com.ibm.team.repository.service.internal.IMappingService;
import com.ibm.team.repository.service.internal.IRdbRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryRunnable;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The JPI mappings of this server in memory (a {@link JPIMappingTable}, which holds the mapping
 * algorithm), read from the stored JPIMapping items when the service is first asked for.
 */
public final class JPISDKMappingService {

    /**
     * Null until a load succeeds; set back to null when a load fails, so the next call tries
     * again.
     */
    private static JPISDKMappingService instance;

    private final JPIMappingTable table;

    JPISDKMappingService(Map<String, String> initialMappings) {
        table = new JPIMappingTable(initialMappings);
    }

    /**
     * @return the service, with the mappings read from the stored JPIMapping items on the first
     *         call
     */
    public static synchronized JPISDKMappingService getInstance(IInternalPrimitiveTransactionService transactionService,
            final IMappingService mappingService)
            throws TeamRepositoryException {
        if (instance == null) {
            // the query that reads the stored mappings asks for the mappings itself: while they
            // load, it sees none
            instance = new JPISDKMappingService(new LinkedHashMap<String, String>());
            // Until this assignment returns, calls from the loading thread get the empty
            // placeholder, since the lock held here is reentrant.
            try {
                instance = new JPISDKMappingService(loadMappings(transactionService, mappingService));
            } catch (TeamRepositoryException | RuntimeException e) {
                // Do not keep the empty placeholder: later calls would see no mappings and never
                // load them.
                instance = null;
                throw e;
            }
        }
        return instance;
    }

    private static Map<String, String> loadMappings(IInternalPrimitiveTransactionService transactionService,
            final IMappingService mappingService) throws TeamRepositoryException {
        return transactionService.runInTransaction(true, new IRepositoryRunnable<Map<String, String>>() {
            public Map<String, String> run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                JPIMappingQueryModel model = JPIMappingQueryModel.ROOT;
                IDataQuery query = IDataQuery.FACTORY.newInstance(model);
                query.select(model.jpi());
                query.select(model.url());
                // Needs the RDB mediator; a ClassCastException here is a RuntimeException, so it
                // also resets the instance.
                IRdbRepositoryDataMediator mediator = (IRdbRepositoryDataMediator) txMediator;
                List<Object[]> rows = txMediator.queryData(mediator.getDependencies().getComponentMetadataProviderManagerService(), mappingService,
                        (AstQuery) query, new Object[0], null, null);
                // Keeps row order. A row missing its JPI or URL is skipped, and a repeated JPI
                // keeps the URL of its last row.
                Map<String, String> mappings = new LinkedHashMap<String, String>();
                for (Object[] row : rows) {
                    if (row[0] != null && row[1] != null) {
                        mappings.put((String) row[0], (String) row[1]);
                    }
                }
                return mappings;
            }
        });
    }

    /**
     * All access to the table goes through this instance's lock.
     */
    public synchronized boolean hasMappings() throws JPIMappingException {
        return table.hasMappings();
    }

    /**
     * @return the URL the URI given in its JPI form has now; the URI itself when no mapping applies
     */
    public synchronized String jpiToUrl(String jpi) throws JPIMappingException {
        return table.jpiToUrl(jpi);
    }

    /**
     * @return the JPI form of the URI given in its current form; the URI itself when no mapping
     *         applies
     */
    public synchronized String urlToJpi(String url) throws JPIMappingException {
        return table.urlToJpi(url);
    }

    /**
     * Applies the rename of the URL <code>oldUrl</code> to <code>newUrl</code>.
     */
    public synchronized IPersistentUriPairOperations add(String oldUrl, String newUrl) throws JPIMappingException {
        return table.add(oldUrl, newUrl);
    }

    /**
     * Applies the renames in order (see {@link JPIMappingTable#addMappings(List)}).
     */
    public synchronized IPersistentUriPairOperations addMappings(List<URIPair> renames) throws JPIMappingException {
        return table.addMappings(renames);
    }

    /** Forgets all mappings. */
    public synchronized void clear() throws JPIMappingException {
        table.clear();
    }

    /**
     * @return the mappings, JPI to URL
     */
    public synchronized List<URIPair> getAllInternalMappings() throws JPIMappingException {
        return table.getAllInternalMappings();
    }
}
