/*
 * Abstract base for data query processors that keeps the decomposed query and SQL model providers
 * handed to the QueryProcessorAbs base, so subclasses can reach them again. Subclasses implement
 * run() to execute the query and updateViewState() to report back into the grid view state.
 * buildSecondaryQuery lets a subclass narrow the same query to a given set of item ids.
 */
package com.ibm.rdm.fronting.server.rrs.views.execution.sql.run;

import com.ibm.rdm.fronting.server.common.views.GridViewState;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.DecomposedQuery;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.utils.QueryContext;
import com.ibm.rdm.fronting.server.rrs.views.execution.sparql.GenContext;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.ISqlQueryModelProvider;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.gen.SqlQuery;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.vvc.model.IConfiguration;

import java.util.ArrayList;
import java.util.Collection;

public abstract class DataQueryProcessorAbs extends QueryProcessorAbs
{
    /**
     * Kept as well as being passed to super, because buildSecondaryQuery must hand both values
     * back to buildQuery.
     */
    private final DecomposedQuery             decomposedQuery;
    private final ArrayList<ISqlQueryModelProvider> listSqlQueryModelProviders;

    protected DataQueryProcessorAbs(DecomposedQuery decomposedQuery, ArrayList<ISqlQueryModelProvider> listSqlQueryModelProviders,
                                    boolean    bPaged, boolean bAccountForMultiRowFields,
                                    IConfiguration config,
                                    GenContext     genContext,  QueryContext     queryContext)
    {
        super(decomposedQuery, listSqlQueryModelProviders, 
			  bPaged, bAccountForMultiRowFields, config, 
			  genContext, queryContext);
        this.decomposedQuery            = decomposedQuery;
        this.listSqlQueryModelProviders = listSqlQueryModelProviders;
    }

    protected DataQueryProcessorAbs(DecomposedQuery decomposedQuery, ArrayList<ISqlQueryModelProvider> listSqlQueryModelProviders,
                                    IConfiguration config,
                                    GenContext     genContext,  QueryContext     queryContext)
    {
        // Convenience form that always turns off paging and multi-row field accounting.
        this(decomposedQuery, listSqlQueryModelProviders,
             false, false,
             config, genContext, queryContext);
    }
    /**
     * Executes the query; subclasses store whatever run() produces and later use it in
     * updateViewState().
     */
    public abstract void run();

    public abstract void updateViewState(GridViewState viewState);

    protected DecomposedQuery decomposedQuery()
    {
        return decomposedQuery;
    }

    /**
     * Rebuilds the same decomposed query with fixed flags (false, true, false), restricted to the
     * supplied item ids. Callers must handle a null return.
     */
    protected SqlQuery buildSecondaryQuery(Collection<UUID> listItemIdsToQueryFor)
    {
        return buildQuery(decomposedQuery,
						  listSqlQueryModelProviders, false, true,
						  listItemIdsToQueryFor, false);
    }
}
