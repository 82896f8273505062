package com.ibm.team.repository.service.internal.query.sqlgen;

import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.queryast.AstQuery;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IMappingService;
import com.ibm.team.repository.service.internal.db.util.InListValueTempTableManager;

import java.util.Locale;

/**
 * Turns a query AST into the SQL statement the repository runs: the SQL text, the parameter
 * markers in order (query arguments and arguments the generator added), the types of the query
 * arguments and the types of the result columns.
 */
public class SqlQueryGenerator {

    private final IComponentMetadataProviderManagerService cmpms;
    private final IMappingService mappingService;
    private final AstQuery query;
    private final boolean readAccessControl;
    private final UUID[] contextIds;
    private Locale locale;
    private InListValueTempTableManager inListTempTables;

    /**
     * A generator without read access control.
     */
    public SqlQueryGenerator(IComponentMetadataProviderManagerService cmpms, IMappingService mappingService, AstQuery query) {
        // No contexts are given, and with access control off none are used to restrict the query.
        this(cmpms, mappingService, query, false, null);
    }

    /**
     * @param readAccessControl whether the query is restricted to the contexts the user may read
     * @param contextIds the contexts to restrict to, or null for the current user's
     */
    public SqlQueryGenerator(IComponentMetadataProviderManagerService cmpms, IMappingService mappingService, AstQuery query,
            boolean readAccessControl, UUID[] contextIds) {
        this.cmpms = cmpms;
        this.mappingService = mappingService;
        this.query = query;
        this.readAccessControl = readAccessControl;
        this.contextIds = contextIds;
    }

    /**
     * The locale of locale-aware ordering; without one the generator's default is used.
     */
    public void locale(Locale aLocale) {
        locale = aLocale;
    }

    /**
     * The temporary tables that hold the values of large in-lists.
     */
    public void inListTempTables(InListValueTempTableManager tempTables) {
        inListTempTables = tempTables;
    }

    public SqlQuery generate() throws TeamRepositoryException {
        // Checked here rather than in the constructors, which accept a null query.
        if (query == null) {
            throw new InternalRepositoryException("AST query cannot be null"); //$NON-NLS-1$
        }
        // Locale and temp tables are read only now, so set them before generate(); a null locale
        // means the generator's default.
        QueryGenerator generator = new QueryGenerator(cmpms, mappingService, locale);
        generator.query(query);
        generator.readAccessControl(readAccessControl);
        generator.userSuppliedContextInfo(contextIds);
        generator.tempTables(inListTempTables);

        // Each call builds a fresh generator, so calling generate() twice renders the SQL twice.
        SqlQuery result = new SqlQuery();
        result.query(generator.toSqlQuery());
        result.inputArgMap(generator.argPositionMap());
        // Types of the query's own parameters only; markers the generator added appear just in the
        // position map.
        result.parmTypes(query.getParameterTypes());
        result.outputShape(generator.outputTypes());
        result.userSuppliedContextInfo(contextIds);
        return result;
    }
}
