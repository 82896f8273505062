/*
 * Reads and writes rows of the SCM HISTORIC_ENTRY table, where each row records one history entry
 * for a workspace and component at a given index. The constructor resolves the physical column
 * names from the schema once and builds fixed SQL templates. The query methods extend copies of
 * those templates with filters, ordering and a per-database row limit from limitSimpleQuery. They
 * then hand the SQL to HistoricEntryHandler, which binds parameters and turns each result row into
 * a HistoricEntry by column position. save writes one entry through a row receiver, and the paging
 * methods return BatchingScmIterator instances that re-query in pages of up to 2048 rows, using
 * the last entry of each page as the key for the next. Every select read by HistoricEntryHandler
 * lists the thirteen columns in the order processNextElement reads them, so the templates and that
 * method must stay in step.
 */
package com.ibm.team.scm.service.internal.db.metadata.historic;

import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.queryast.AstQuery;
import com.ibm.team.repository.common.model.query.BaseItemQueryModel.ItemQueryModel;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.ast.IInListValueSource;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.TeamRepositoryExceptionHelper;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IMappingService;
import com.ibm.team.repository.service.internal.dataaccess.AbstractRow;
import com.ibm.team.repository.service.internal.dataaccess.BatchingRowReceiver;
import com.ibm.team.repository.service.internal.dataaccess.IErrorLogWrapper;
import com.ibm.team.repository.service.internal.dataaccess.IRowReceiver;
import com.ibm.team.repository.service.internal.db.util.InListValueTempTableManager;
import com.ibm.team.repository.service.internal.rdb.RepositoryDatabase;
import com.ibm.team.repository.service.internal.rdbmodel.Schema;
import com.ibm.team.repository.service.internal.rdbmodel.Table;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.internal.ComponentEntry;
import com.ibm.team.scm.common.internal.dto.WorkspaceComponentPair;
import com.ibm.team.scm.common.internal.dto2.WorkspaceComponentState;
import com.ibm.team.scm.common.internal.query.BaseComponentQueryModel;
import com.ibm.team.scm.service.internal.IScmDataMediator.Direction;
import com.ibm.team.scm.service.internal.LogMessageUtil;
import com.ibm.team.scm.service.internal.Messages;
import com.ibm.team.scm.service.internal.db.metadata.DBProviderUtil;
import com.ibm.team.scm.service.internal.db.metadata.ScmVerticalMetadataProvider2;
import com.ibm.team.scm.service.internal.db.metadata.StatementHandler;
import com.ibm.team.scm.service.internal.db.metadata.graph.HistoryGraphNode;
import com.ibm.team.scm.service.internal.db.metadata.graph.HistoryGraphNodeMediator;
import com.ibm.team.scm.service.internal.db.metadata.historic.HistoricEntry.OperationKind;
import com.ibm.team.scm.service.internal.db.metadata.historic.HistoricEntryQueryParms.SortKey;
import com.ibm.team.scm.service.internal.utils.HistoricEntryUtils;
import com.ibm.team.scm.service.internal.utils.Merger;
import com.ibm.team.scm.service.internal.utils.Merger.BatchingScmIterator;
import com.ibm.team.scm.service.internal.utils.Merger.ScmIterator;
import com.ibm.team.scm.service.internal.utils.Merger.ScmPagedIterator;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Instances hold cmpms plus the column names and SQL templates built in the constructor; each
 * method copies a template into a new StringBuilder before extending it, so the templates
 * themselves never change after construction.
 */
public class HistoricEntryMediator {
    /**
     * Orders entries by index, then by workspace id and component id.
     */
    public static Comparator HISTORY_ENTRY_COMPARATOR = new Comparator<HistoricEntry>() {
        // Used as the TreeSet order in fetchHistoricEntries, so two entries with equal index,
        // workspace id and component id count as one and only the first added is kept. UUID
        // strings are compared lexicographically, and only on a tie of index, so index 5 sorts
        // before index 7 whatever their ids.
        public int compare(HistoricEntry o1, HistoricEntry o2) {
            int result = Long.compare(o1.getIndex(), o2.getIndex());
            if (result == 0) {
                result = o1.getWorkspaceId().getUuidValue().compareTo(o2.getWorkspaceId().getUuidValue());
            }
            if (result == 0) {
                result = o1.getComponentId().getUuidValue().compareTo(o2.getComponentId().getUuidValue());
            }
            return result;
        }
    };
    
    // SQL dialect templates
    private final String ORACLE_NLS_SORT = "NLSSORT(%s, 'NLS_SORT = BINARY')";
    /**
     * The %s in these three row-limit templates is filled with the row count by String.format in
     * limitSimpleQuery.
     */
    private final String FETCH_FIRST_N_ROWS = " FETCH FIRST %s ROWS ONLY";
    private final String SELECT_TOP_N = "SELECT TOP %s ";
    private final String WHERE_ROWNUM = " WHERE ROWNUM <= %s ";
    
    // Used in templates
    private final String WORKSPACE_IN = "WORKSPACE_IN";
    /**
     * Placeholder words written into SELECT_BASES_FOR_BASIS_HASH; getHistoricBasisForHash replaces
     * them with one "?" per workspace id or basis hash.
     */
    private final String BASIS_HASH_IN = "BASIS_HASH_IN";
    
    // INSERT statement template 
    private final String INSERT;

    // Select parts & statement templates
    private final String BASIC_SELECT;
    /**
     * SELECT binds workspace id and then component id; SELECT_BASES, SELECT_BASES_WITH_NODE_HASH
     * and SELECT_BASIS start with those same two parameters, which the fetch and iterator methods
     * bind at positions 1 and 2.
     */
    private final String SELECT;
    private final String SELECT_BASES;
    private final String SELECT_BASES_WITH_NODE_HASH;
    private final String SELECT_BASES_FOR_BASIS_HASH;
    private final String SELECT_BASES_WITH_REMOVALS;
    private final String SELECT_BASES_WITHOUT_REMOVALS;
    private final String SELECT_BASIS;
    private final String SELECT_REMOVED_COMPONENTS;
    private final String SELECT_COMPONENTS_IN_WORKSPACE;
    private final String SELECT_LAST_OPERATIONS;
    private final String FIRST_ENTRY_QUERY;

    /**
     * Source of the schema, the database provider and the other metadata providers; the provider
     * is asked for again on each call, so provider-dependent choices such as the row-limit syntax
     * are made per call.
     */
    private final IComponentMetadataProviderManagerService cmpms;
    /**
     * Shared by all instances; HistoricEntryHandler.log writes SQL errors here.
     */
    private static final Log logger = LogFactory.getLog(HistoricEntryMediator.class); 
    
    // Columns names derived from table definition
    private final String HISTORIC_ENTRY_INDEX_ID_COL;
    /**
     * Physical column names are looked up from the HISTORIC_ENTRY table definition rather than
     * hard-coded, so the generated SQL follows whatever names the schema maps.
     */
    private final String HISTORIC_ENTRY_BASIS_COUNT_COL;
    private final String HISTORIC_ENTRY_BASIS_ID_COL;
    private final String HISTORIC_ENTRY_WORKSPACE_ID_COL;
    private final String HISTORIC_ENTRY_COMPONENT_ID_COL;
    private final String HISTORIC_ENTRY_GRAPH_NODE_ID_COL;
    private final String HISTORIC_ENTRY_DATE_ID_COL;
    private final String HISTORIC_ENTRY_OPERATION_COL;
    private final String HISTORIC_ENTRY_CONTRIBUTOR_ID_COL;
    
    /**
     * Resolves every column name first, since each template below concatenates them; one
     * StringBuilder is reused and cleared with setLength(0) before each template. Several
     * templates embed the ordinal of OperationKind.REMOVE_COMPONENT as a literal, which must agree
     * with the ordinal that save stores.
     */
    public HistoricEntryMediator(IComponentMetadataProviderManagerService cmpms, IMappingService mappingService) 
            throws TeamRepositoryException {
        this.cmpms = cmpms;
        
        // Determine column names
        Schema schema = cmpms.getSchema("com.ibm.team.scm");
        Table historicEntryTable = schema.getTable("HISTORIC_ENTRY");
        // The table name and the four columns read further down appear only inside the templates
        // built here, so they stay locals instead of becoming fields.
        final String HISTORIC_ENTRY_TABLE = historicEntryTable.getQualifiedName();
        HISTORIC_ENTRY_WORKSPACE_ID_COL = historicEntryTable.getColumnName("WORKSPACE_ID");
        HISTORIC_ENTRY_COMPONENT_ID_COL = historicEntryTable.getColumnName("COMPONENT_ID");
        HISTORIC_ENTRY_INDEX_ID_COL = historicEntryTable.getColumnName("HISTORY_ENTRY_INDEX");
        HISTORIC_ENTRY_GRAPH_NODE_ID_COL = historicEntryTable.getColumnName("GRAPH_NODE_ID");
        HISTORIC_ENTRY_BASIS_ID_COL = historicEntryTable.getColumnName("BASIS_ID");
        HISTORIC_ENTRY_BASIS_COUNT_COL = historicEntryTable.getColumnName("BASIS_COUNT");
        HISTORIC_ENTRY_CONTRIBUTOR_ID_COL = historicEntryTable.getColumnName("CONTRIBUTOR_ID");
        HISTORIC_ENTRY_DATE_ID_COL = historicEntryTable.getColumnName("HISTORY_ENTRY_DATE");
        HISTORIC_ENTRY_OPERATION_COL = historicEntryTable.getColumnName("OPERATION");
        final String HISTORIC_ENTRY_PARTS_COL = historicEntryTable.getColumnName("HISTORY_ENTRY_PARTS");
        final String HISTORIC_ENTRY_BASIS_HASH_COL = historicEntryTable.getColumnName("BASIS_NODE_HASH");
        final String HISTORIC_ENTRY_BASIS_RANK_COL = historicEntryTable.getColumnName("BASIS_NODE_RANK");
        final String HISTORIC_ENTRY_SOURCE_ID_COL = historicEntryTable.getColumnName("SOURCE_ID");
        
        // Set up sql templates
        StringBuilder query = new StringBuilder();
        // INSERT statement template
        query.append("INSERT INTO ").append(HISTORIC_ENTRY_TABLE).append(" (").append(HISTORIC_ENTRY_WORKSPACE_ID_COL).append(", ")
            .append(HISTORIC_ENTRY_COMPONENT_ID_COL).append(", ").append(HISTORIC_ENTRY_GRAPH_NODE_ID_COL).append(", ")
            .append(HISTORIC_ENTRY_INDEX_ID_COL).append(", ").append(HISTORIC_ENTRY_CONTRIBUTOR_ID_COL).append(", ")
            .append(HISTORIC_ENTRY_DATE_ID_COL).append(", ").append(HISTORIC_ENTRY_BASIS_ID_COL).append(", ")
            .append(HISTORIC_ENTRY_BASIS_COUNT_COL).append(", ").append(HISTORIC_ENTRY_BASIS_HASH_COL).append(", ")
            .append(HISTORIC_ENTRY_BASIS_RANK_COL).append(", ")
            .append(HISTORIC_ENTRY_OPERATION_COL).append(", ").append(HISTORIC_ENTRY_SOURCE_ID_COL).append(", ")
            .append(HISTORIC_ENTRY_PARTS_COL).append(") ").append("VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
        // Thirteen placeholders in this column order; setParameters in save binds positions 1 to
        // 13 in the same order, so adding or moving a column means changing both places.
        INSERT = query.toString();
        
        // BASIC_SELECT statement template
        query.setLength(0);
        // Column list shared by every full-entry select; positions 1 to 13 are what
        // processNextElement reads, e.g. position 3 is the graph node id and 13 the serialized
        // parts blob.
        query.append("SELECT ").append(HISTORIC_ENTRY_WORKSPACE_ID_COL).append(", ").append(HISTORIC_ENTRY_COMPONENT_ID_COL).append(", ")
            .append(HISTORIC_ENTRY_GRAPH_NODE_ID_COL).append(", ").append(HISTORIC_ENTRY_INDEX_ID_COL).append(", ")
            .append(HISTORIC_ENTRY_CONTRIBUTOR_ID_COL).append(", ").append(HISTORIC_ENTRY_DATE_ID_COL).append(", ")
            .append(HISTORIC_ENTRY_BASIS_ID_COL).append(", ").append(HISTORIC_ENTRY_BASIS_COUNT_COL).append(", ")
            .append(HISTORIC_ENTRY_BASIS_HASH_COL).append(", ").append(HISTORIC_ENTRY_BASIS_RANK_COL).append(", ")
            .append(HISTORIC_ENTRY_OPERATION_COL).append(", ")
            .append(HISTORIC_ENTRY_SOURCE_ID_COL).append(", ").append(HISTORIC_ENTRY_PARTS_COL)
            .append(" FROM ").append(HISTORIC_ENTRY_TABLE);
        BASIC_SELECT = query.toString();
        
        // SELECT statement template
        query.setLength(0);
        // Callers append further " AND ..." conditions and their own ORDER BY to these templates,
        // which is why they end inside the WHERE clause.
        query.append(BASIC_SELECT)
            .append(new StringBuilder(" WHERE ").append(HISTORIC_ENTRY_WORKSPACE_ID_COL).append(" = ?").toString())
            .append(new StringBuilder(" AND ").append(HISTORIC_ENTRY_COMPONENT_ID_COL).append(" = ?").toString());
        SELECT = query.toString();
        
        // SELECT_BASES statement template
        query.setLength(0);
        // Only rows with a basis id; fetchHistoricBasisEntry looks these up by basis count.
        query.append(BASIC_SELECT)
            .append(new StringBuilder(" WHERE ").append(HISTORIC_ENTRY_WORKSPACE_ID_COL).append(" = ?").toString())
            .append(new StringBuilder(" AND ").append(HISTORIC_ENTRY_COMPONENT_ID_COL).append(" = ?").toString())
            .append(new StringBuilder(" AND ").append(HISTORIC_ENTRY_BASIS_ID_COL).append(" IS NOT NULL").toString());
        SELECT_BASES = query.toString();
        
        // SELECT_BASES_WITH_REMOVALS statement template
        query.setLength(0);
        // The OR is parenthesized so it stays inside the workspace and component conditions;
        // REMOVE_COMPONENT rows are admitted even when their basis id is NULL.
        query.append(SELECT)
            .append(new StringBuilder(" AND (").append(HISTORIC_ENTRY_BASIS_ID_COL).append(" IS NOT NULL ").toString())
                .append(new StringBuilder(" OR ").append(HISTORIC_ENTRY_OPERATION_COL).append(" = ").append(OperationKind.REMOVE_COMPONENT.ordinal()).append(") ").toString())
                ;
        SELECT_BASES_WITH_REMOVALS = query.toString();

        // SELECT_BASES_WITHOUT_REMOVALS statement template
        query.setLength(0);
        // Same filter as SELECT_BASES; getHistoricBasisIterator appends its basis count bound and
        // ordering to either this template or the removal variant.
        query.append(SELECT)
            .append(new StringBuilder(" AND ").append(HISTORIC_ENTRY_BASIS_ID_COL).append(" IS NOT NULL ").toString());
        SELECT_BASES_WITHOUT_REMOVALS = query.toString();
        
        // SELECT_BASES_WITH_NODE_HASH statement template
        query.setLength(0);
        // Rows carrying a basis node hash; the index-based getHistoricBasisIterator adds an index
        // bound and order to this.
        query.append(BASIC_SELECT)
            .append(new StringBuilder(" WHERE ").append(HISTORIC_ENTRY_WORKSPACE_ID_COL).append(" = ?").toString())
            .append(new StringBuilder(" AND ").append(HISTORIC_ENTRY_COMPONENT_ID_COL).append(" = ?").toString())
            .append(new StringBuilder(" AND ").append(HISTORIC_ENTRY_BASIS_HASH_COL).append(" IS NOT NULL").toString());
        SELECT_BASES_WITH_NODE_HASH = query.toString();
        
        // SELECT_BASES_FOR_BASIS_HASH statement template
        query.setLength(0);
        // Unlike the other templates, the workspace condition is an IN list, so several workspaces
        // can be searched for the same component in one statement.
        query.append(BASIC_SELECT)
            .append(new StringBuilder(" WHERE ").append(HISTORIC_ENTRY_WORKSPACE_ID_COL).append(" IN (").toString()).append(WORKSPACE_IN).append(") ")
            .append(new StringBuilder(" AND ").append(HISTORIC_ENTRY_COMPONENT_ID_COL).append(" = ?").toString())
            .append(new StringBuilder(" AND ").append(HISTORIC_ENTRY_BASIS_HASH_COL).append(" IN (").toString()).append(BASIS_HASH_IN).append(") ");
        SELECT_BASES_FOR_BASIS_HASH = query.toString();
        
        // SELECT_BASIS statement template
        query.setLength(0);
        // Ordered by index ascending, and getHistoricEntryForBaseline reads only the first row,
        // which gives the lowest-index entry that names the baseline.
        query.append(BASIC_SELECT)
            .append(new StringBuilder(" WHERE ").append(HISTORIC_ENTRY_WORKSPACE_ID_COL).append(" = ?").toString())
            .append(new StringBuilder(" AND ").append(HISTORIC_ENTRY_COMPONENT_ID_COL).append(" = ?").toString())
            .append(new StringBuilder(" AND ").append(HISTORIC_ENTRY_BASIS_ID_COL).append(" = ?").toString())
            .append(new StringBuilder(" ORDER BY ").append(HISTORIC_ENTRY_INDEX_ID_COL).append(" ASC").toString());
        SELECT_BASIS = query.toString();
        
        // SELECT_REMOVED_COMPONENTS statement template
        query.setLength(0);
        // The inner query finds the highest index per component of the bound workspace; the join
        // keeps only that latest row, and the outer WHERE keeps it only if its operation is
        // REMOVE_COMPONENT. A component whose latest entry, index 9, is a removal is returned; one
        // removed at index 4 and re-added at index 9 is not.
        query.append("SELECT ").append(new StringBuilder("h.").append(HISTORIC_ENTRY_WORKSPACE_ID_COL).toString()).append(", ")
            .append(new StringBuilder("h.").append(HISTORIC_ENTRY_COMPONENT_ID_COL).toString()).append(", ")
            .append(new StringBuilder("h.").append(HISTORIC_ENTRY_GRAPH_NODE_ID_COL).toString()).append(", ")
            .append(new StringBuilder("h.").append(HISTORIC_ENTRY_INDEX_ID_COL).toString()).append(", ")
            .append(new StringBuilder("h.").append(HISTORIC_ENTRY_CONTRIBUTOR_ID_COL).toString()).append(", ")
            .append(new StringBuilder("h.").append(HISTORIC_ENTRY_DATE_ID_COL).toString()).append(", ")
            .append(new StringBuilder("h.").append(HISTORIC_ENTRY_BASIS_ID_COL).toString()).append(", ")
            .append(new StringBuilder("h.").append(HISTORIC_ENTRY_BASIS_COUNT_COL).toString()).append(", ")
            .append(new StringBuilder("h.").append(HISTORIC_ENTRY_BASIS_HASH_COL).toString()).append(", ")
            .append(new StringBuilder("h.").append(HISTORIC_ENTRY_BASIS_RANK_COL).toString()).append(", ")
            .append(new StringBuilder("h.").append(HISTORIC_ENTRY_OPERATION_COL).toString()).append(", ")
            .append(new StringBuilder("h.").append(HISTORIC_ENTRY_SOURCE_ID_COL).toString()).append(", ")
            .append(new StringBuilder("h.").append(HISTORIC_ENTRY_PARTS_COL).toString())
        .append(" FROM ").append(new StringBuilder(HISTORIC_ENTRY_TABLE + " h ").toString())
        .append(" JOIN ( SELECT ").append(HISTORIC_ENTRY_WORKSPACE_ID_COL).append(", ").append(HISTORIC_ENTRY_COMPONENT_ID_COL).append(", ")
            .append(new StringBuilder("MAX(").append(HISTORIC_ENTRY_INDEX_ID_COL).append(") AS max_index FROM ").toString()).append(HISTORIC_ENTRY_TABLE)
            .append(new StringBuilder(" WHERE ").append(HISTORIC_ENTRY_WORKSPACE_ID_COL).append(" = ?").toString())
            .append(new StringBuilder(" GROUP BY ").append(HISTORIC_ENTRY_WORKSPACE_ID_COL).append(", ").append(HISTORIC_ENTRY_COMPONENT_ID_COL).toString())
        .append(" ) i")
        .append(new StringBuilder(" ON h.").append(HISTORIC_ENTRY_INDEX_ID_COL).append("= i.max_index").toString())
            .append(new StringBuilder(" AND h.").append(HISTORIC_ENTRY_WORKSPACE_ID_COL).append(" = i.").append(HISTORIC_ENTRY_WORKSPACE_ID_COL).toString())
            .append(new StringBuilder(" AND h.").append(HISTORIC_ENTRY_COMPONENT_ID_COL).append(" = i.").append(HISTORIC_ENTRY_COMPONENT_ID_COL).toString())
        .append(new StringBuilder(" WHERE h.").append(HISTORIC_ENTRY_OPERATION_COL).append(" = ").append(OperationKind.REMOVE_COMPONENT.ordinal()).toString());
        SELECT_REMOVED_COMPONENTS = query.toString();
        
        // SELECT_COMPONENTS_IN_WORKSPACE  statement template
        query.setLength(0);
        // Same latest-row join, but the inner query only considers entries dated at or before the
        // second parameter, and the outer filter drops components whose latest such entry is a
        // removal. Binding order is workspace id, then date; getComponentsInWorkspace may append a
        // component IN list after the outer WHERE.
        query.append("SELECT ").append(new StringBuilder("h.").append(HISTORIC_ENTRY_WORKSPACE_ID_COL).toString()).append(", ")
            .append(new StringBuilder("h.").append(HISTORIC_ENTRY_COMPONENT_ID_COL).toString()).append(", ")
            .append(new StringBuilder("h.").append(HISTORIC_ENTRY_GRAPH_NODE_ID_COL).toString()).append(", ")
            .append(new StringBuilder("h.").append(HISTORIC_ENTRY_INDEX_ID_COL).toString()).append(", ")
            .append(new StringBuilder("h.").append(HISTORIC_ENTRY_CONTRIBUTOR_ID_COL).toString()).append(", ")
            .append(new StringBuilder("h.").append(HISTORIC_ENTRY_DATE_ID_COL).toString()).append(", ")
            .append(new StringBuilder("h.").append(HISTORIC_ENTRY_BASIS_ID_COL).toString()).append(", ")
            .append(new StringBuilder("h.").append(HISTORIC_ENTRY_BASIS_COUNT_COL).toString()).append(", ")
            .append(new StringBuilder("h.").append(HISTORIC_ENTRY_BASIS_HASH_COL).toString()).append(", ")
            .append(new StringBuilder("h.").append(HISTORIC_ENTRY_BASIS_RANK_COL).toString()).append(", ")
            .append(new StringBuilder("h.").append(HISTORIC_ENTRY_OPERATION_COL).toString()).append(", ")
            .append(new StringBuilder("h.").append(HISTORIC_ENTRY_SOURCE_ID_COL).toString()).append(", ")
            .append(new StringBuilder("h.").append(HISTORIC_ENTRY_PARTS_COL).toString())
        .append(" FROM ").append(new StringBuilder(HISTORIC_ENTRY_TABLE + " h ").toString())
        .append(" JOIN ( SELECT ").append(HISTORIC_ENTRY_WORKSPACE_ID_COL).append(", ").append(HISTORIC_ENTRY_COMPONENT_ID_COL).append(", ")
            .append(new StringBuilder("MAX(").append(HISTORIC_ENTRY_INDEX_ID_COL).append(") AS max_index FROM ").toString()).append(HISTORIC_ENTRY_TABLE)
            .append(new StringBuilder(" WHERE ").append(HISTORIC_ENTRY_WORKSPACE_ID_COL).append(" = ?").toString())
            .append(new StringBuilder(" AND ").append(HISTORIC_ENTRY_DATE_ID_COL).append(" <= ? ").toString()) 
            .append(new StringBuilder(" GROUP BY ").append(HISTORIC_ENTRY_WORKSPACE_ID_COL).append(", ").append(HISTORIC_ENTRY_COMPONENT_ID_COL).toString())
        .append(" ) i")
        .append(new StringBuilder(" ON h.").append(HISTORIC_ENTRY_INDEX_ID_COL).append("= i.max_index").toString())
            .append(new StringBuilder(" AND h.").append(HISTORIC_ENTRY_WORKSPACE_ID_COL).append(" = i.").append(HISTORIC_ENTRY_WORKSPACE_ID_COL).toString())
            .append(new StringBuilder(" AND h.").append(HISTORIC_ENTRY_COMPONENT_ID_COL).append(" = i.").append(HISTORIC_ENTRY_COMPONENT_ID_COL).toString())
        .append(new StringBuilder(" WHERE h.").append(HISTORIC_ENTRY_OPERATION_COL).append(" != ").append(OperationKind.REMOVE_COMPONENT.ordinal()).toString());
        SELECT_COMPONENTS_IN_WORKSPACE = query.toString();
        
        // SELECT_LAST_OPERATIONS statement template
        query.setLength(0);
        // Not a full-entry select: it reads the workspace id and operation of every entry for one
        // component, lowest index first, for fetchLastOperations.
        query.append("SELECT ").append(HISTORIC_ENTRY_WORKSPACE_ID_COL).append(", ").append(HISTORIC_ENTRY_OPERATION_COL)
            .append(" FROM ").append(HISTORIC_ENTRY_TABLE)
            .append(" WHERE ").append(HISTORIC_ENTRY_COMPONENT_ID_COL).append(" = ?")
            .append(" ORDER BY ").append(HISTORIC_ENTRY_INDEX_ID_COL).append(" ASC");
        SELECT_LAST_OPERATIONS = query.toString();

        // FIRST_ENTRY_QUERY statement template
        query.setLength(0);
        // Only index and graph node id are selected. findFirstEntryFromNode fills the %s with
        // graph node placeholders before limitSimpleQuery appends and formats its own row limit,
        // so this template must keep exactly one %s and no other percent sign.
        query.append("SELECT he.").append(HISTORIC_ENTRY_INDEX_ID_COL).append(", he.").append(HISTORIC_ENTRY_GRAPH_NODE_ID_COL)
        .append(" FROM ").append(HISTORIC_ENTRY_TABLE).append(" he ")
        .append(" WHERE he.").append(HISTORIC_ENTRY_WORKSPACE_ID_COL).append(" = ? ") 
        .append(" AND he.").append(HISTORIC_ENTRY_COMPONENT_ID_COL).append(" = ? ")
        .append(" AND he.").append(HISTORIC_ENTRY_GRAPH_NODE_ID_COL).append(" IN (%s)")
        .append(" ORDER BY he.").append(HISTORIC_ENTRY_INDEX_ID_COL).append(" DESC");
        FIRST_ENTRY_QUERY = query.toString();
    }
    
    /**
     * Inserts the entry with duplicate-key errors handled like any other execution error.
     */
    public void save(Connection conn, final HistoricEntry entry)
            throws TeamRepositoryException {
        save(conn, entry, false);
    }
    /**
     * Saves the history entry into the DB
     * @param conn
     * @param entry
     * @param allowDuplicateError indicates whether duplicate key errors are ignored instead of triggering an exception
     * @throws TeamRepositoryException
     */
    public void save(Connection conn, final HistoricEntry entry, final boolean allowDuplicateError)
            throws TeamRepositoryException {
        final IDbProvider dbProvider = cmpms.getDbProvider();

        // The row is handed to the receiver obtained for this connection together with the
        // mediator dependencies; the anonymous row supplies the SQL, binds the entry's fields and
        // decides how execution errors are handled.
        IRowReceiver receiver = IRowReceiver.Locator.getRowReceiver(conn, cmpms.getMediatorDependencies());
        receiver.receiveInsert(new AbstractRow(null) {
            // Set only by setParameters when duplicates are tolerated and the statement implements
            // IErrorLogWrapper; previousValue keeps the error-log mode found there so that it can
            // be restored.
            IErrorLogWrapper errLogWrapper;

            boolean previousValue;

            public String getSQL() {
                return INSERT;
            }

            // Same binding as a plain setLong, but a failure is reported through
            // throwSettingParameterException with the parameter name.
            protected void setLong(PreparedStatement ps, String parameterName, int parameterIndex, long v)
                    throws TeamRepositoryException {
                try {
                    ps.setLong(parameterIndex, v);
                } catch (SQLException e) {
                    throwSettingParameterException(ps, parameterName, e);
                }
            }

            // True exactly when duplicate-key errors are tolerated, so such an insert asks the
            // receiver not to batch it with other rows.
            public boolean doNotBatch() {
                return allowDuplicateError;
            }

            @Override
            public void handleExecuteException(SQLException ex, IRowReceiver reciever) throws TeamRepositoryException {
                // Without tolerance every execution error goes to the default handling. With it,
                // the saved error-log mode is restored first, then only an error that
                // DBProviderUtil recognizes as a duplicate key for the current provider is
                // swallowed; any other error still goes to the default handling.
                if (!allowDuplicateError) {
                    super.handleExecuteException(ex, reciever);
                } else {
                    if (errLogWrapper != null)
                        errLogWrapper.setErrorLogMode(previousValue);
                    if (!DBProviderUtil.isDuplicateKeyError(cmpms.getDbProvider(), ex)) {
                        super.handleExecuteException(ex, reciever);
                    }
                }
            }

            // Turns a parameter-binding failure into an exception that names the parameter and
            // carries the SQL, this row and the connection; if even the connection cannot be read,
            // a wrapped exception with the NoConnection message is thrown instead.
            private void throwSettingParameterException(PreparedStatement ps, String parameterName, SQLException e)
                    throws TeamRepositoryException {
                Connection connection;
                try {
                    connection = ps.getConnection();
                } catch (SQLException e1) {
                    throw TeamRepositoryExceptionHelper.wrapException(Messages.getString("Mediator.NoConnection"), e1);
                }
                // The result of createIRE is thrown inside this try, so when it is a
                // TeamRepositoryException the catch rewraps it as an InternalRepositoryException.
                try {
                    throw BatchingRowReceiver.createIRE(NLS.bind(Messages.getString("Mediator.CannotSetParameter"),
                            parameterName, new Object[0]), getSQL(), this, connection, e);
                } catch (TeamRepositoryException e1) {
                    throw new InternalRepositoryException(e1);
                }
            }

            // Binds positions in INSERT column order. Graph node id and basis hash pass through
            // convertInputStringData, the counterpart of the convertOutputStringData that
            // processNextElement applies when reading.
            public void setParameters(PreparedStatement ps) throws TeamRepositoryException {

                setString(ps, "workspace id", 1, entry.getWorkspaceId().getUuidValue());
                setString(ps, "component id", 2, entry.getComponentId().getUuidValue());
                setString(ps, "graph node id", 3, dbProvider.convertInputStringData(entry.getGraphNodeId()));
                setLong(ps, "index value", 4, entry.getIndex());
                setString(ps, "contributor id", 5, entry.getContributorId().getUuidValue());
                setLong(ps, "date value", 6, entry.getDate());
                // Entries without a basis store a NULL basis id, which is what the IS NOT NULL
                // filters of the basis templates rely on.
                if (entry.getBasisId() == null ) {
                    setString(ps, "basis id", 7, null);
                } else {
                    setString(ps, "basis id", 7, entry.getBasisId().getUuidValue());
                }
                setLong(ps, "basis count", 8, entry.getBasisCount());
                // Only a HistoricBasisEntry carries a basis hash and rank; other entries store a
                // NULL hash and rank 0, so SELECT_BASES_WITH_NODE_HASH never returns them.
                if (entry instanceof HistoricBasisEntry) {
                    setString(ps, "basis hash", 9, dbProvider.convertInputStringData(((HistoricBasisEntry)entry).getBasisHash()));
                    setLong(ps, "basis rank", 10, ((HistoricBasisEntry)entry).getBasisRank());
                } else {
                    setString(ps, "basis hash", 9, null);
                    setLong(ps, "basis rank", 10, 0L);
                }
                // The operation is stored as the enum ordinal, so reordering the OperationKind
                // constants would change the meaning of stored rows and of the ordinal literals in
                // the templates.
                setInt(ps, "operation", 11, entry.getOperation().ordinal());
                if (entry.getOperationSourceWorkspace() == null) {
                    setString(ps, "source id", 12, null);
                } else {
                    setString(ps, "source id", 12, entry.getOperationSourceWorkspace().getUuidValue());
                }
                // The remaining parts of the entry go into one blob, which HistoricEntryHandler
                // restores with HistoryEntryPartsSerializer.deserialize.
                byte[] contents = HistoryEntryPartsSerializer.serialize(entry);
                setBlob(ps, "entry parts", 13, contents);
                
                // Error logging is switched off only after all parameters are bound, so a
                // tolerated duplicate-key failure is not logged by the wrapper;
                // handleExecuteException restores the previous mode.
                if (allowDuplicateError && ps instanceof IErrorLogWrapper) {
                    errLogWrapper = (IErrorLogWrapper) ps;
                    previousValue = errLogWrapper.getErrorLogMode();
                    errLogWrapper.setErrorLogMode(false);
                }
            }
        });        
    }
    
    /**
     * Returns the latest entry of each component of the workspace whose latest operation is a
     * removal, through the handler's iterator.
     */
    public ScmIterator<HistoricEntry> getRemovedComponentsIterator(
            Connection connection,
            final UUID workspaceId)
            throws TeamRepositoryException {
        HistoricEntryHandler handler = new HistoricEntryHandler(SELECT_REMOVED_COMPONENTS) {
            public void setParameters(PreparedStatement statement) throws SQLException {
                statement.setString(1, workspaceId.getUuidValue());
            }
        };
        return handler.getIterator(connection);
    }
    
    /**
     * Returns, keyed by component id, each component's latest entry at or before date that is not
     * a removal, optionally limited to componentFilter; a null or empty filter means every
     * component.
     */
    public Map<UUID,HistoricEntry> getComponentsInWorkspace(
            Connection connection,
            final UUID workspaceId,
            final long date, 
            final UUID[] componentFilter)
            throws TeamRepositoryException {
        // This provider comes from the current repository database and is only used to build the
        // temp table.
        final IDbProvider dbProvider = RepositoryDatabase.getCurrentDatabase().getDbProvider();
        InListValueTempTableManager tableManager = null;
        
        StringBuilder query = new StringBuilder(SELECT_COMPONENTS_IN_WORKSPACE);
        if (componentFilter != null && componentFilter.length > 0) {
            // Fewer than 1000 ids are written as an inline IN list, e.g. three ids give " AND
            // h.<component col> IN (?, ?, ?) " bound at positions 3 to 5 after workspace and date.
            // Passing null for args means setParameters binds the ids itself.
            if (componentFilter.length < 1000) {
                query.append(" AND ").append(appendColumnAndInClause(null, 
                        new StringBuilder("h.").append(HISTORIC_ENTRY_COMPONENT_ID_COL).toString(), 
                        Arrays.asList(componentFilter).iterator()));
            } else {
                // At 1000 ids or more, the ids are loaded into a temporary table and the whole
                // template becomes a subquery joined to it, so no component placeholders are added
                // and only workspace and date are bound.
                tableManager = createTableManager(dbProvider, componentFilter, 
                        (ItemQueryModel) BaseComponentQueryModel.ComponentQueryModel.ROOT);
                tableManager.build(connection);
                // The table manager is built from a query with a single in-list filter, so the
                // first key of tables() is the source for these ids, and get(source) gives the
                // temp table to join.
                IInListValueSource source = (IInListValueSource) tableManager.tables().keySet().iterator().next();
                query = new StringBuilder();
                // The join matches the subquery's component column, exposed under its own name,
                // with the temp table's INPUT_ARG_COL.
                query.append("SELECT comp.* FROM (").append(SELECT_COMPONENTS_IN_WORKSPACE).append(") comp");
                query.append(" JOIN ").append(tableManager.get(source)).append(" t ");
                query.append(" ON comp.").append(HISTORIC_ENTRY_COMPONENT_ID_COL).append(" = t.").append("INPUT_ARG_COL");
            }
        }
        // Read in setParameters to skip binding component ids when the temp table already holds
        // them.
        final boolean useTempTable = tableManager != null;
        
        HistoricEntryHandler handler = new HistoricEntryHandler(query.toString()) {

            public void setParameters(PreparedStatement statement) throws SQLException {
                int idx = 1;
                statement.setString(idx++, workspaceId.getUuidValue());
                statement.setLong(idx++, date);
                if (componentFilter != null && !useTempTable) {
                    for (UUID uuid : componentFilter) {
                        statement.setString(idx++, uuid.getUuidValue());
                    }
                }

            }
            
            // Collects every row instead of only the first, as this handler's default
            // processResultSet would; if a component id ever repeated, the later row would replace
            // the earlier one in the map.
            public Object processResultSet(ResultSet resultSet) throws java.sql.SQLException {
                Map<UUID,HistoricEntry> results = new HashMap<UUID, HistoricEntry>();
                while(resultSet.next()) {
                    HistoricEntry next = (HistoricEntry) processNextElement(resultSet);
                    results.put(next.getComponentId(), next);
                }
                return results;
            }
        };
        // The temp table is dropped in finally, so it is removed whether the query succeeds or
        // throws; only the temp-table path creates one.
        try {
            return (Map<UUID, HistoricEntry>) handler.runWithConnection(connection);
        } finally {
            if (tableManager != null) {
                tableManager.drop(connection);
            }
        }
    }
    
    /**
     * Iterates entries of one workspace and component by basis count from startingCount inclusive:
     * ascending takes count >= start, descending count <= start. includeRemovals also admits
     * REMOVE_COMPONENT rows without a basis.
     */
    public ScmIterator<HistoricEntry> getHistoricBasisIterator(
            Connection connection,
            final UUID workspaceId, 
            final UUID componentId,
            final long startingCount,
            Direction direction, 
            boolean includeRemovals)
            throws TeamRepositoryException {
        
        StringBuilder query = includeRemovals ? new StringBuilder(SELECT_BASES_WITH_REMOVALS) : new StringBuilder(SELECT_BASES_WITHOUT_REMOVALS); 
        switch (direction) {
        case ASCENDING:
            query.append(new StringBuilder(" AND ").append(HISTORIC_ENTRY_BASIS_COUNT_COL).append(" >= ?").toString())
            .append(new StringBuilder(" ORDER BY ").append(HISTORIC_ENTRY_BASIS_COUNT_COL).append(" ASC").toString());
            break;
        case DESCENDING:
            query.append(new StringBuilder(" AND ").append(HISTORIC_ENTRY_BASIS_COUNT_COL).append(" <= ?").toString())
            .append(new StringBuilder(" ORDER BY ").append(HISTORIC_ENTRY_BASIS_COUNT_COL).append(" DESC").toString());
            break;
        }
        
        // Parameters 1 and 2 belong to the template and 3 is the basis count bound appended by the
        // switch.
        HistoricEntryHandler handler = new HistoricEntryHandler(query.toString()) {
            public void setParameters(PreparedStatement statement) throws SQLException {
                statement.setString(1, workspaceId.getUuidValue());
                statement.setString(2, componentId.getUuidValue());
                statement.setLong(3, startingCount);
            }
        };
        return handler.getIterator(connection);
    }
    
    /**
     * Pages through the entries that share the workspace, date and contributor of the entry at
     * index state.getState() for the state's workspace and component, ordered by component id and
     * then index, both descending.
     */
    public ScmIterator<HistoricEntry> getOperationEntries(
            final Connection connection,
            final WorkspaceComponentState state)
            throws TeamRepositoryException {
        // Each call to getIterator builds one page of at most 2048 rows; lastItem is used as the
        // last entry already returned, with null meaning the first page.
        return new BatchingScmIterator<HistoricEntry>() {
            private HistoricEntryHandler handler = null;
            
            @Override
            protected ScmIterator<HistoricEntry> getIterator(
                    HistoricEntry lastItem)
            throws TeamRepositoryException {
        
                // A previous page shorter than 2048 rows means the rows are exhausted, so an empty
                // iterator ends the sequence without another query; getCount is the number of rows
                // the last handler decoded.
                if (lastItem != null && handler != null &&
                    handler.getCount() < 2048) {
                    return Merger.emptyIterator();
                }

                // On the first page the anchor entry is read from the database, and an unknown
                // index gives IllegalArgumentException. Later pages take workspace, date and
                // contributor from lastItem, which carries the same values.
                HistoricEntry entry = lastItem;
                if (entry == null) {
                    entry = fetchHistoricEntry(connection, 
                            state.getWorkspace().getItemId(), 
                            state.getComponent().getItemId(), 
                            state.getState());
                    if (entry == null) {
                        throw new IllegalArgumentException();
                    }
                }
                // args follows the placeholders in order: workspace, date, contributor, and on
                // later pages component, index and component again.
                List<Object> args = new ArrayList<Object>();
                StringBuilder query = new StringBuilder(BASIC_SELECT);
                query.append(new StringBuilder(" WHERE ").append(HISTORIC_ENTRY_WORKSPACE_ID_COL).append(" = ?").toString());
                query.append(new StringBuilder(" AND ").append(HISTORIC_ENTRY_DATE_ID_COL).append(" = ?").toString());
                query.append(new StringBuilder(" AND ").append(HISTORIC_ENTRY_CONTRIBUTOR_ID_COL).append(" = ?").toString());
                args.add(entry.getWorkspaceId());
                args.add(entry.getDate());
                args.add(entry.getContributorId());
                // Keyset continuation matching the descending order: rows of the same component
                // with a lower index, or rows with a lower component id. After component C at
                // index 12, the next page starts at C index 11 and then moves on to components
                // below C.
                if (lastItem != null) {
                    query.append(new StringBuilder(" AND ((").append(HISTORIC_ENTRY_COMPONENT_ID_COL).append(" = ? AND ").append(HISTORIC_ENTRY_INDEX_ID_COL).append(" < ?)").toString());
                    query.append(new StringBuilder(" OR ").append(HISTORIC_ENTRY_COMPONENT_ID_COL).append(" < ?)").toString());
                    args.add(lastItem.getComponentId());
                    args.add(lastItem.getIndex());
                    args.add(lastItem.getComponentId());
                }
                // getOrderByColumn makes the component order binary on the database kind treated
                // as Oracle; index is numeric and never wrapped.
                query.append(new StringBuilder(" ORDER BY ").append(getOrderByColumn(SortKey.COMPONENT)).append(" DESC, ").toString());
                query.append(new StringBuilder(getOrderByColumn(SortKey.INDEX)).append(" DESC").toString());
                // The handler is kept in a field so the next call can read its row count.
                handler = getHistoricEntryHandler(query.toString(), args, 2048);
                return handler.getIterator(connection);
            }
        };
    }
    
    /**
     * Builds a handler for a query whose parameters come as a list, with the row limit applied.
     * Values are bound in list order: UUIDs as their string value, Strings through
     * convertInputStringData, OperationKinds as their ordinal, and anything else, such as Long
     * dates and indexes, via setObject.
     */
    private HistoricEntryHandler getHistoricEntryHandler(
            String query, 
            final List<Object> args,
            int maxResults) {
        final IDbProvider dbProvider = cmpms.getDbProvider();
        String sql = limitSimpleQuery(query, maxResults);
        return new HistoricEntryHandler(sql) {

            public void setParameters(PreparedStatement statement) throws SQLException {
                for (int i = 0; i < args.size(); i++) {
                    Object obj = args.get(i);
                    if (obj instanceof UUID) {
                        statement.setString(i+1, ((UUID)obj).getUuidValue());
                    } else if (obj instanceof String) {
                        statement.setString(i+1, dbProvider.convertInputStringData((String)obj));
                    } else if (obj instanceof OperationKind) {
                        statement.setInt(i+1, ((OperationKind)obj).ordinal());
                    } else {
                        statement.setObject(i+1, obj);
                    }
                }
            }
        };
    }

    /**
     * Pages through the entries of one workspace inside a time range, optionally filtered by
     * components, operation kinds and contributors. Rows are ordered by date in the requested
     * direction and then by contributor, component and index, all descending. Without workspace
     * ids it throws IllegalArgumentException.
     */
    public ScmIterator<HistoricEntry> getWorkspaceEntries(
            final Connection connection,
            final HistoricEntryQueryParms queryParms)
            throws TeamRepositoryException {
        
        final long endTime = queryParms.getEndingTime();
        final long startTime;
        // A non-positive starting time means unbounded: Long.MAX_VALUE when scanning back in time,
        // 0 when scanning forward.
        if (queryParms.isDescending()) {
            startTime = queryParms.getStartingTime() > 0 ? queryParms.getStartingTime() : Long.MAX_VALUE;
        } else {
            startTime = queryParms.getStartingTime() > 0 ? queryParms.getStartingTime() : 0;
        }
        if (!queryParms.hasWorkspaceIds()) {
            throw new IllegalArgumentException();
        }
        // When getComponents holds 1000 or more items, setComponentIds(null) is called on the
        // caller's parameter object before any page is built, which changes that object for the
        // caller too.
        if (queryParms.getComponents() != null && queryParms.getComponents().length >= 1000) {
            queryParms.setComponentIds(null);
        }
        // Pages hold at most 2048 rows; every page after the first continues from the sort key of
        // the previous page's last entry.
        return new BatchingScmIterator<HistoricEntry>() {
            // Taken from the parameters and consumed by the first page, which then includes this
            // entry itself through the <= index test; it is set to null so later pages continue
            // from lastItem.
            private HistoricEntry startingEntry = queryParms.getStartingEntry();      
            private HistoricEntryHandler handler = null;
        
            @Override
            protected ScmIterator<HistoricEntry> getIterator(
                    HistoricEntry lastItem)
            throws TeamRepositoryException {

                // Same end test as in getOperationEntries: a short previous page means nothing
                // more to fetch.
                if (lastItem != null && handler != null &&
                        handler.getCount() < 2048) {
                    return Merger.emptyIterator();
                }
                
                List<Object> args = new ArrayList<Object>();
                StringBuilder query = new StringBuilder(BASIC_SELECT);
                // workspace 
                query.append(new StringBuilder(" WHERE ").append(HISTORIC_ENTRY_WORKSPACE_ID_COL).append(" = ? ").toString());
                // getWorkpsaceId supplies the workspace only for the first page; later pages take
                // it from lastItem, which the WHERE clause keeps unchanged.
                args.add(lastItem == null ? queryParms.getWorkpsaceId() : lastItem.getWorkspaceId());
                // components
                if (queryParms.hasComponentIds()) {
                    // Each IN list adds its values to args in the same order as its placeholders,
                    // so the bind list stays aligned with the SQL text.
                    query.append(new StringBuilder(" AND ").append(appendColumnAndInClause(args, 
                            HISTORIC_ENTRY_COMPONENT_ID_COL, queryParms.getComponentIds())).toString());
                }
                // kinds
                if (queryParms.hasKinds()) {
                    query.append(new StringBuilder(" AND ").append(appendColumnAndInClause(args, 
                            HISTORIC_ENTRY_OPERATION_COL, queryParms.getOperationKinds())).toString());
                }
                // contributors
                if (queryParms.hasContributors()) {
                    query.append(new StringBuilder(" AND ").append(appendColumnAndInClause(args, 
                            HISTORIC_ENTRY_CONTRIBUTOR_ID_COL, queryParms.getContributors())).toString());
                }
                // time
                if (lastItem == null && startingEntry == null) {
                    // First page without a starting entry: a descending scan takes dates <=
                    // startTime and an ascending one dates strictly > startTime; an endTime above
                    // 0 adds the far bound, inclusive in both directions. Ascending with start 0
                    // and end 500 selects dates above 0 up to 500.
                    query.append(new StringBuilder(" AND ").append(HISTORIC_ENTRY_DATE_ID_COL).toString());
                    query.append(queryParms.isDescending() ? "<= ? " : "> ? ");
                    args.add(startTime);
                    if (endTime > 0) {
                        query.append(new StringBuilder(" AND ").append(HISTORIC_ENTRY_DATE_ID_COL).toString());
                        query.append(queryParms.isDescending() ? " >= ? " : " <= ? ");
                        args.add(endTime);
                    }
                } else {
                    // Fetching the records that follow the last (or starting) entry
                    query.append(" AND (");
                    // Continuation as a keyset over (date, contributor, component, index): same
                    // date, contributor and component with a lower index; same date and
                    // contributor with a lower component; same date with a lower contributor; or a
                    // date further along in the scan direction. Four, three, two and one
                    // parameters are bound for these terms in that order.
                    query.append(new StringBuilder("(").append(HISTORIC_ENTRY_DATE_ID_COL).append(" = ? AND ").toString())
                    .append(new StringBuilder(HISTORIC_ENTRY_CONTRIBUTOR_ID_COL).append(" = ? AND ").toString())
                    .append(new StringBuilder(HISTORIC_ENTRY_COMPONENT_ID_COL).append(" = ? AND ").toString());
                    HistoricEntry entry = lastItem;
                    // For the starting entry the index test is <= so that entry is the first row
                    // returned; for lastItem it is < so the last row of the previous page is not
                    // repeated.
                    if (startingEntry != null) {
                        query.append(new StringBuilder(HISTORIC_ENTRY_INDEX_ID_COL).append(" <= ?)").toString());
                        entry = startingEntry;
                        startingEntry = null;
                    } else {
                        query.append(new StringBuilder(HISTORIC_ENTRY_INDEX_ID_COL).append(" < ?)").toString());
                    }
                    args.add(entry.getDate());
                    args.add(entry.getContributorId());
                    args.add(entry.getComponentId());
                    args.add(entry.getIndex());
                    query.append(new StringBuilder(" OR (").append(HISTORIC_ENTRY_DATE_ID_COL).append(" = ? AND ").toString())
                    .append(new StringBuilder(HISTORIC_ENTRY_CONTRIBUTOR_ID_COL).append(" = ? AND ").toString())
                    .append(new StringBuilder(HISTORIC_ENTRY_COMPONENT_ID_COL).append(" < ? )").toString());
                    args.add(entry.getDate());
                    args.add(entry.getContributorId());
                    args.add(entry.getComponentId());
                    query.append(new StringBuilder(" OR (").append(HISTORIC_ENTRY_DATE_ID_COL).append(" = ? AND ").toString())
                    .append(new StringBuilder(HISTORIC_ENTRY_CONTRIBUTOR_ID_COL).append(" < ? )").toString());
                    args.add(entry.getDate());
                    args.add(entry.getContributorId());
                    // Only this term depends on direction, because only the date is sorted in the
                    // requested direction while contributor, component and index are always
                    // descending.
                    query.append(new StringBuilder(" OR (").append(HISTORIC_ENTRY_DATE_ID_COL)
                            .append(queryParms.isDescending() ? " < " : " > ").append(" ?) )").toString());
                    args.add(entry.getDate());
                    // The end bound is ANDed outside the OR group, so it limits every continuation
                    // branch.
                    if (endTime > 0) {
                        query.append(new StringBuilder(" AND ").append(HISTORIC_ENTRY_DATE_ID_COL).toString());
                        query.append(queryParms.isDescending() ? " >= ? " : " <= ? ");
                        args.add(endTime);
                    }
                }
                // This order must match the continuation tests above; flipping any column's
                // direction here without flipping its comparison would skip or repeat rows between
                // pages.
                query.append(new StringBuilder(" ORDER BY ").append(getOrderByColumn(SortKey.DATE)).append(" ").append(direction(queryParms.getDirection())).append(", ").toString());
                query.append(new StringBuilder(getOrderByColumn(SortKey.CONTRIBUTOR)).append(" DESC, ").toString());
                query.append(new StringBuilder(getOrderByColumn(SortKey.COMPONENT)).append(" DESC, ").toString());
                query.append(new StringBuilder(getOrderByColumn(SortKey.INDEX)).append(" DESC").toString());
                // 2048 is both the row limit of each page and the short-page threshold tested at
                // the top of getIterator.
                handler = getHistoricEntryHandler(query.toString(), args, 2048);
                return handler.getIterator(connection);            
            }};
    }
    
    
    /**
     * Every direction other than ASCENDING yields DESC.
     */
    private static String direction(Direction direction) {
        switch (direction) {
        case ASCENDING:
            return "ASC";
        default:
            return "DESC";
        }
    }
    
    /**
     * Returns "column IN (?, ?, ...) " with one placeholder per item and, when args is not null,
     * appends the items to args. Two items give "col IN (?, ?) ", and an empty iterator gives "col
     * IN () ", so the callers guard each call with a has... check or a length test.
     */
    private String appendColumnAndInClause(List<Object> args, String column, Iterator items) {
        StringBuffer buffer = new StringBuffer();
        buffer.append(column);
        buffer.append(" IN (");
        while (items.hasNext()) {
            buffer.append("?");
            Object arg = items.next();
            if (args != null)
                args.add(arg);
            if (items.hasNext())
                buffer.append(", ");
        }
        buffer.append(") ");
        return buffer.toString();
    }

    /**
     * Returns null below 1000 ids. Otherwise it builds an item query on the given model whose only
     * filter is _inLargeList over the ids and wraps it in an InListValueTempTableManager, which
     * the caller must build on a connection before use and drop afterwards.
     */
    private InListValueTempTableManager createTableManager(IDbProvider provider, UUID[] ids, ItemQueryModel model) {
        if (ids.length < 1000)
            return null;
        
        final Iterator<UUID> iterator = Arrays.asList(ids).iterator();            
        // The anonymous source hands out the ids one at a time from the array's list view.
        IPredicate _inLargeList = model.itemId()._inLargeList(
                new IInListValueSource<UUID>() {
                public UUID next() throws TeamRepositoryException { return iterator.next(); }
                public boolean hasNext() throws TeamRepositoryException { return iterator.hasNext(); }
            });
        IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
        query.filter(_inLargeList);
        return new InListValueTempTableManager((AstQuery)query, provider);
    }
    
    /**
     * One-shot query, not paged: returns at most min(parms.maxResults, 2048) entries matching the
     * workspace and component IN lists and the optional bases-only, kind, time and starting-index
     * filters, sorted by parms.getOrderedBy in the parameters' direction. At least one of
     * workspace ids or component ids is required.
     */
    public ScmIterator<HistoricEntry> getHistoricEntryIterator(
            Connection connection,
            HistoricEntryQueryParms parms)
            throws TeamRepositoryException {
        // require workspaces or components
        if (!parms.hasWorkspaceIds() && !parms.hasComponentIds()) {
            throw new IllegalArgumentException();
        }
        StringBuilder query = new StringBuilder(BASIC_SELECT);
        List<Object> args = new ArrayList<Object>();
        boolean previous = false;
        // workspaces
        if (parms.hasWorkspaceIds()) {
            previous = true;
            query.append(new StringBuilder(" WHERE ").append(appendColumnAndInClause(args, HISTORIC_ENTRY_WORKSPACE_ID_COL, parms.getWorkspaceIds())).toString());
        }
        // components
        if (parms.hasComponentIds()) {
            // Either WHERE or AND, depending on whether the workspace list was written; the later
            // filters always start with AND and rely on one of these two lists being present.
            query.append(previous ? "AND " : " WHERE ");
            query.append(appendColumnAndInClause(args, HISTORIC_ENTRY_COMPONENT_ID_COL, parms.getComponentIds()));
        }
        // bases 
        if (parms.getBasesOnly()) {
            // Later fragments start with "AND " without a leading space; the preceding IN clause
            // ends in a space, which keeps the SQL well formed.
            query.append(new StringBuilder("AND ").append(HISTORIC_ENTRY_BASIS_ID_COL).append(" IS NOT NULL ").toString());
        }
        // kinds
        if (parms.hasKinds()) {
            query.append("AND ").append(appendColumnAndInClause(args, HISTORIC_ENTRY_OPERATION_COL, parms.getOperationKinds()));
        }
        // time
        if (parms.hasStartingTime() || parms.hasEndingTime()) {
            // Ascending takes the half-open range [start, end) and descending (end, start]; a
            // missing bound becomes 0 or Long.MAX_VALUE. Descending with start 0 and end 100
            // selects dates above 100.
            if (parms.getDirection() == Direction.ASCENDING) {
                query.append(new StringBuilder("AND ").append(HISTORIC_ENTRY_DATE_ID_COL).append(" >= ? ").toString());
                query.append(new StringBuilder("AND ").append(HISTORIC_ENTRY_DATE_ID_COL).append(" < ? ").toString());
                args.add(parms.getStartingTime() > 0 ? parms.getStartingTime() : 0);
                args.add(parms.getEndingTime() > 0 ? parms.getEndingTime() : Long.MAX_VALUE);
            } else if (parms.getDirection() == Direction.DESCENDING) {
                query.append(new StringBuilder("AND ").append(HISTORIC_ENTRY_DATE_ID_COL).append(" <= ? ").toString());
                query.append(new StringBuilder("AND ").append(HISTORIC_ENTRY_DATE_ID_COL).append(" > ? ").toString());
                args.add(parms.getStartingTime() > 0 ? parms.getStartingTime() : Long.MAX_VALUE);
                args.add(parms.getEndingTime() > 0 ? parms.getEndingTime() : 0);
            } else {
                // Once a time bound is given, only the two known directions are accepted.
                throw new IllegalArgumentException();
            }
        }
        // The starting index is inclusive and compared in the scan direction.
        if (parms.hasStartingIndex()) {
            query.append(new StringBuilder("AND ").append(HISTORIC_ENTRY_INDEX_ID_COL).append(
                    parms.getDirection() == Direction.ASCENDING ? " >= ? " : " <= ? ").toString());
            args.add(parms.getStartingIndex());
        }
        query.append(" ORDER BY ");

        // Every sort key gets the same direction, and keys are joined by commas.
        Iterator<SortKey> iter = parms.getOrderedBy();
        while (iter.hasNext()) {
            query.append(getOrderByColumn(iter.next()));
            query.append(new StringBuilder(" ").append(HistoricEntryMediator.direction(parms.getDirection())).toString());
            if (iter.hasNext())
                query.append(",");
        }
        int maxResults = Math.min(parms.maxResults, 2048);
        return getHistoricEntryHandler(query.toString(), args, maxResults).getIterator(connection);
    }
    
    private String getOrderByColumn(SortKey key) {
        // do case sensitive for Oracle db
        IDbProvider provider = cmpms.getDbProvider();
        // Kind 4 is the kind this class handles as Oracle. There, string id columns are wrapped in
        // NLSSORT with BINARY so they sort by binary value; date and index are numeric and used as
        // they are. Any key without its own case, INDEX included, sorts by index.
        boolean isOracle = DBProviderUtil.getKind(provider) == 4;
        switch (key) {
        case COMPONENT:
            return isOracle ? String.format(ORACLE_NLS_SORT, HISTORIC_ENTRY_COMPONENT_ID_COL) : HISTORIC_ENTRY_COMPONENT_ID_COL;
        case CONTRIBUTOR:
            return isOracle ? String.format(ORACLE_NLS_SORT, HISTORIC_ENTRY_CONTRIBUTOR_ID_COL) : HISTORIC_ENTRY_CONTRIBUTOR_ID_COL;
        case DATE:
            return HISTORIC_ENTRY_DATE_ID_COL;
        case WORKSPACE:
            return isOracle ? String.format(ORACLE_NLS_SORT, HISTORIC_ENTRY_WORKSPACE_ID_COL) : HISTORIC_ENTRY_WORKSPACE_ID_COL;
        case INDEX:
        default:
            return HISTORIC_ENTRY_INDEX_ID_COL;
        }
    }
    
    /**
     * Returns, for the given graph node hashes, the entries with one of the given operation kinds,
     * optionally limited to the pair's workspace and component, grouped by graph node id into sets
     * ordered by HISTORY_ENTRY_COMPARATOR.
     */
    public Map<String,SortedSet<HistoricEntry>> fetchHistoricEntries(
            Connection connection,
            List<String> hashes,
            WorkspaceComponentPair pair,
            List<OperationKind> kinds)
            throws TeamRepositoryException {
            
        // build up the queries
        StringBuilder query = new StringBuilder(BASIC_SELECT);
        
        // all of the history entry have specific operations
        query.append(" WHERE ");
        // Operation ordinals are written as literal numbers rather than placeholders, so kinds
        // with ordinals 0 and 3 would give "IN (0,3)".
        query.append(HISTORIC_ENTRY_OPERATION_COL);
        query.append(" IN (");
        Iterator<OperationKind> iter = kinds.iterator();
        while(iter.hasNext()) {
            OperationKind kind = iter.next();
            query.append(kind.ordinal());
            if (iter.hasNext())
                query.append(",");
        }
        query.append(")");

        // Workspace and component ids are written as quoted literals, so the hashes are the only
        // bound values; either part of the pair may be null and is then left out.
        if (pair != null) {
            if (pair.getWorkspace() != null) {
                query.append(" AND ");
                query.append(HISTORIC_ENTRY_WORKSPACE_ID_COL);
                query.append("='");
                query.append(pair.getWorkspace().getItemId().getUuidValue());
                query.append("'");
            }   
            
            if (pair.getComponent() != null) {
                query.append(" AND ");
                query.append(HISTORIC_ENTRY_COMPONENT_ID_COL);
                query.append("='");
                query.append(pair.getComponent().getItemId().getUuidValue());
                query.append("'");
            }
        }

        // The text ends with "<graph node col> IN ", and queryByBlocks completes it with the
        // hashes, which are passed after convertInputStringData; the empty Object array means no
        // other parameters.
        query.append(" AND ");
        query.append(HISTORIC_ENTRY_GRAPH_NODE_ID_COL);
        query.append(" IN ");

        
        // now query by blocks since IN supports limited amounts
        HistoricEntryHandler handler = new HistoricEntryHandler(query.toString()) {
            /** 
             * The return is a map of graph node hash identifiers to the sorted set of historic entries
             * that have that particular graph node.
             */
            public Object processResultSet(ResultSet resultSet) throws java.sql.SQLException {
                // Entries are grouped by the graph node id as read back, so the map keys are the
                // output-converted hashes.
                Map<String,SortedSet<HistoricEntry>> results = new HashMap<String,SortedSet<HistoricEntry>>();
                while (resultSet.next()) {
                    HistoricEntry entry = (HistoricEntry) processNextElement(resultSet);
                    SortedSet<HistoricEntry> listOfHistoricEntries = results.get(entry.getGraphNodeId());
                    if (listOfHistoricEntries == null) {
                        listOfHistoricEntries = new TreeSet<HistoricEntry>(HISTORY_ENTRY_COMPARATOR);
                        results.put(entry.getGraphNodeId(), listOfHistoricEntries);
                    }
                    listOfHistoricEntries.add(entry);
                }

                return results;
            }
        };
        
        int idx = 0;
        String[] escapedHashes = new String[hashes.size()];
        IDbProvider dbProvider = cmpms.getDbProvider();
        for (String hash : hashes) {
            escapedHashes[idx++] = dbProvider.convertInputStringData(hash);
        }
        
        return (Map<String, SortedSet<HistoricEntry>>) handler.queryByBlocks(connection, new Object[0], escapedHashes);
    }
    
    /** 
     * Return a sql statement string with a row limit applied based on the
     * database kind: either "FETCH FIRST %s ROWS ONLY" is appended, the query is
     * wrapped in an outer select with "WHERE ROWNUM <= %s", or it is revised to "SELECT TOP %s".
     * Unknown database kinds get the query unchanged.
     */
    private String limitSimpleQuery(String query, int limit) {
        // The switch picks the row-limit syntax by database kind; the %s of the chosen template is
        // then filled with limit by String.format.
        final int dbKind = DBProviderUtil.getKind(cmpms.getDbProvider());
        switch(dbKind) {
        case 1:
        case 2:
        case 3:
        case 6: {
            // Appended after any ORDER BY, so the limit applies to the sorted rows.
            query = new StringBuilder(query).append(FETCH_FIRST_N_ROWS).toString();
            break;
        }
        case 4:
        {
            // For kind 4 the query is wrapped as a subquery, so ROWNUM is applied to the rows
            // after their ORDER BY.
            StringBuilder newQuery = new StringBuilder();
            newQuery.append("SELECT * FROM (");
            newQuery.append(query);
            newQuery.append(") ").append(WHERE_ROWNUM);
            query = newQuery.toString();
            break;
        }
        case 5: {
            // The leading "SELECT " (seven characters) is replaced with "SELECT TOP %s ", so
            // "SELECT a FROM t" with limit 1 becomes "SELECT TOP 1 a FROM t". A query that does
            // not start that way gets no %s and is left unchanged by the format.
            query = query.trim();
            if (query.startsWith("SELECT ")) {
                query = new StringBuilder(SELECT_TOP_N).append(query.substring(7)).toString();
            }
            break;
        }
        // Returns before formatting, so for other kinds no row limit is applied in SQL.
        default:
            return query;
        }
        // The whole query passes through String.format, so it must contain no percent sign other
        // than the limit's %s.
        query = String.format(query, limit);
        return query;
    }

    /**
     * Iterates entries with a basis node hash for one workspace and component from startingIndex
     * inclusive, ascending or descending by index, limited to at most 2048 rows or fewer if
     * maxResults is smaller.
     */
    public ScmIterator<HistoricBasisEntry> getHistoricBasisIterator(
            Connection connection,
            UUID workspaceId,
            UUID componentId,
            long startingIndex,
            Direction direction,
            int maxResults)
            throws TeamRepositoryException {    
        StringBuilder query = new StringBuilder(SELECT_BASES_WITH_NODE_HASH);
        switch (direction) {
        case ASCENDING:
            query.append(new StringBuilder(" AND ").append(HISTORIC_ENTRY_INDEX_ID_COL).append(" >= ?").toString())
            .append(new StringBuilder(" ORDER BY ").append(HISTORIC_ENTRY_INDEX_ID_COL).append(" ASC").toString());
            break;
        case DESCENDING:
            query.append(new StringBuilder(" AND ").append(HISTORIC_ENTRY_INDEX_ID_COL).append(" <= ?").toString())
            .append(new StringBuilder(" ORDER BY ").append(HISTORIC_ENTRY_INDEX_ID_COL).append(" DESC").toString());
            break;
        }
        
        // A maxResults above 2048 is clamped, so 5000 becomes 2048; values at or below it are used
        // as given.
        maxResults = maxResults > 2048 ? 2048 : maxResults;
        
        String sqlQuery = limitSimpleQuery(query.toString(), maxResults);
        
        HistoricEntryHandler handler = new HistoricEntryHandler(sqlQuery) {
            public void setParameters(PreparedStatement statement) throws SQLException {
                statement.setString(1, workspaceId.getUuidValue());
                statement.setString(2, componentId.getUuidValue());
                statement.setLong(3, startingIndex);
            }
        };
        return handler.getIterator(connection);
    }

    /**
     * Entries whose basis id is one of baselineId, dated from startingTime inclusive in the given
     * direction, ordered by date then index, up to min(maxResults, 2048) rows.
     */
    public ScmIterator<HistoricBasisEntry> getBaselineFlowIterator(
            Connection connection,
            UUID[] baselineId,
            long startingTime,
            Direction direction,
            int maxResults)
            throws TeamRepositoryException {        
        StringBuilder query = new StringBuilder(BASIC_SELECT);
        query.append(" WHERE ").append(HISTORIC_ENTRY_BASIS_ID_COL).append(" in ( ");
        // One placeholder per id, so three ids give "in ( ?, ?, ?) ".
        for (int i = 0; i < baselineId.length; i++) {
            if (i > 0) {
                query.append(", ?");                
            } else {
                query.append("?");
            }
        }
        query.append(") ");
        switch (direction) {
        case ASCENDING:
            query.append(" AND ").append(HISTORIC_ENTRY_DATE_ID_COL).append(" >= ?")
            .append(" ORDER BY ").append(HISTORIC_ENTRY_DATE_ID_COL).append(" ASC, ").append(HISTORIC_ENTRY_INDEX_ID_COL).append(" ASC");
            break;
        case DESCENDING:
            query.append(" AND ").append(HISTORIC_ENTRY_DATE_ID_COL).append(" <= ?")
            .append(" ORDER BY ").append(HISTORIC_ENTRY_DATE_ID_COL).append(" DESC,").append(HISTORIC_ENTRY_INDEX_ID_COL).append(" DESC");
            break;
        }
        
        maxResults = maxResults > 2048 ? 2048 : maxResults;
        
        String sqlQuery = limitSimpleQuery(query.toString(), maxResults);
        
        HistoricEntryHandler handler = new HistoricEntryHandler(sqlQuery) {
            // The ids bind at positions 1 to n and the time at n + 1.
            public void setParameters(PreparedStatement statement) throws SQLException {
                int idx = 1;                
                for (UUID id : baselineId) {
                    statement.setString(idx++, id.getUuidValue());                
                }
                statement.setLong(idx++, startingTime);
            }
        };
        return handler.getIterator(connection);
    }
    
    /**
     * Entries of one component in any of the given workspaces whose basis node hash is in
     * basisHashes, ordered by index in the given direction. Between 1 and 512 hashes are accepted;
     * a null, empty or larger set throws IllegalArgumentException.
     */
    public ScmIterator<HistoricBasisEntry> getHistoricBasisForHash(
            Connection connection,
            final UUID[] workspaceId,
            final UUID componentId,
            final Set<String> basisHashes,
            Direction direction,
            final long startingIndex)
            throws TeamRepositoryException {
        
        if (basisHashes == null || basisHashes.isEmpty() || basisHashes.size() > 512)
            throw new IllegalArgumentException();
        
        StringBuilder query = new StringBuilder(SELECT_BASES_FOR_BASIS_HASH);
        switch(direction) {
            case ASCENDING:
                // -1 means no index bound; any other value is an inclusive bound in the scan
                // direction.
                if (startingIndex != -1L) {
                    query.append(new StringBuilder(" AND ").append(HISTORIC_ENTRY_INDEX_ID_COL).append(" >= ?").toString());
                }
                query.append(new StringBuilder(" ORDER BY ").append(HISTORIC_ENTRY_INDEX_ID_COL).append(" ASC").toString());
                break;
            case DESCENDING:
                if (startingIndex != -1L) {
                    query.append(new StringBuilder(" AND ").append(HISTORIC_ENTRY_INDEX_ID_COL).append(" <= ?").toString());
                }
                query.append(new StringBuilder(" ORDER BY ").append(HISTORIC_ENTRY_INDEX_ID_COL).append(" DESC").toString());            
                break;
        }

        // One placeholder per workspace and per hash, so two workspaces and three hashes give "?,
        // ?" and "?, ?, ?".
        StringBuilder workspaceIn = new StringBuilder("?");
        for (int i = 1; i < workspaceId.length; ++i) {
            workspaceIn.append(", ?");
        }
        StringBuilder basisHashIn = new StringBuilder("?");
        for (int i = 1; i < basisHashes.size(); ++i) {
            basisHashIn.append(", ?");
        }

        final IDbProvider provider = cmpms.getDbProvider();
        // The placeholder words in the template are swapped for these lists by plain text
        // replacement.
        String statement = query.toString().replace(WORKSPACE_IN, workspaceIn.toString());
        statement = statement.replace(BASIS_HASH_IN, basisHashIn.toString());
        HistoricEntryHandler handler = new HistoricEntryHandler(statement) {
            // Binding order follows the SQL: the workspaces, the component, the hashes in the
            // set's iteration order, then the optional index. Inside an IN list the order of the
            // hashes does not matter, only their count.
            public void setParameters(PreparedStatement statement) throws SQLException {
                int idx = 1;                
                for (int i = 0; i < workspaceId.length; ++i) {
                    statement.setString(idx++, workspaceId[i].getUuidValue());
                }
                statement.setString(idx++, componentId.getUuidValue());
                for (String basisHash : basisHashes) {
                    statement.setString(idx++, provider.convertInputStringData(basisHash));
                }
                if (startingIndex != -1L) {
                    statement.setLong(idx++, startingIndex);
                }
            }
        };
        return (ScmIterator<HistoricBasisEntry>) handler.getIterator(connection);
    }
        
    /**
     * Looks up the entry at the given index, or the highest-index entry when index is
     * Long.MAX_VALUE; the handler yields null when no row matches.
     */
    public HistoricEntry fetchHistoricEntry(
            Connection connection,
            UUID workspaceId,
            UUID componentId,
            long index) throws TeamRepositoryException {
        return fetchEntry(connection, SELECT, HISTORIC_ENTRY_INDEX_ID_COL, workspaceId, componentId, index);
    }
        
    /**
     * Same lookup by basis count over rows that have a basis id; Long.MAX_VALUE gives the row with
     * the highest basis count.
     */
    public HistoricEntry fetchHistoricBasisEntry(
            Connection connection,
            UUID workspaceId,
            UUID componentId,
            long basisCount) throws TeamRepositoryException {
        return fetchEntry(connection, SELECT_BASES, HISTORIC_ENTRY_BASIS_COUNT_COL, workspaceId, componentId, basisCount);
    }
    
    /**
     * Shared by the two fetch methods: indexColumn is the column the value is matched against or
     * sorted on, and negative values are rejected.
     */
    private HistoricEntry fetchEntry(
            Connection connection,
            String select,
            String indexColumn,
            final UUID workspaceId,
            final UUID componentId, 
            final long index) throws TeamRepositoryException {
        
        if (index < 0L) {
            throw new IllegalArgumentException();
        }
        
        StringBuilder query = new StringBuilder(select);
        String sql = null;
        
        // Long.MAX_VALUE switches from an equality match to sorting descending and taking one row,
        // so only two parameters are bound in that case.
        if (index == Long.MAX_VALUE) {
            query.append(new StringBuilder(" ORDER BY ").append(indexColumn).append(" DESC").toString());
            sql = limitSimpleQuery(query.toString(), 1);
        } else {
            query.append(new StringBuilder(" AND ").append(indexColumn).append(" = ?").toString());
            sql = query.toString();
        }
        HistoricEntryHandler handler = new HistoricEntryHandler(sql) {
            public void setParameters(PreparedStatement statement) throws SQLException {
                // setMaxRows(1) applies in both cases, on top of the SQL limit used for the
                // latest-row form.
                statement.setMaxRows(1);
                statement.setString(1, workspaceId.getUuidValue());
                statement.setString(2, componentId.getUuidValue());
                if (index < Long.MAX_VALUE) {
                    statement.setLong(3, index);
                }
            }
        };
        return (HistoricEntry) handler.runWithConnection(connection);        
    }

    /**
     * Lowest-index entry of the workspace and component whose basis id is the baseline, given by
     * SELECT_BASIS's ascending order and the handler's first-row processResultSet.
     */
    public HistoricEntry getHistoricEntryForBaseline(
            Connection connection, 
            final UUID workspaceId,
            final UUID componentId, 
            final UUID baseline) throws TeamRepositoryException {
        HistoricEntryHandler handler = new HistoricEntryHandler(SELECT_BASIS) {
            public void setParameters(PreparedStatement statement) throws SQLException {
                statement.setString(1, workspaceId.getUuidValue());
                statement.setString(2, componentId.getUuidValue());
                statement.setString(3, baseline.getUuidValue());
            }
        };
        return (HistoricEntry) handler.runWithConnection(connection);        
    }
    
    /**
     * Maps each workspace that has entries for the component to the operation kind of its
     * highest-index entry for it.
     */
    public Map<UUID, OperationKind> fetchLastOperations(Connection connection, IComponentHandle component)
            throws TeamRepositoryException {
        StatementHandler<Map<UUID, OperationKind>> handler 
            = new StatementHandler<Map<UUID, OperationKind>>(SELECT_LAST_OPERATIONS) {
            public void setParameters(PreparedStatement statement) throws SQLException {
                statement.setString(1, component.getItemId().getUuidValue());
            }  
            public Map<UUID, OperationKind> processResultSet(ResultSet resultSet) throws SQLException {
                Map<UUID, OperationKind> results = new HashMap<UUID, OperationKind>();
                while(resultSet.next()) {
                    UUID workspaceId = UUID.valueOf(resultSet.getString(1));
                    OperationKind kind = HistoricEntry.toKind(resultSet.getInt(2));
                    // When a workspace has several rows for the component, the row read last
                    // decides the kind. The query orders rows by index ascending.
                    results.put(workspaceId, kind);
                }
                return results;
            }            
        };
        return handler.runWithConnection(connection);
    }
    
    /**
     * Walks the graph nodes the history graph mediator iterates from graphNode's hash, in batches
     * of up to 512 hashes. It returns the index and graph node hash of the highest-index entry of
     * the entry's workspace and component whose node is in the first batch with any match, or null
     * when no batch matches.
     */
    public Entry<Long, String> findFirstEntryFromNode(
            Connection connection,
            final ComponentEntry entry, 
            HistoryGraphNode graphNode)
            throws TeamRepositoryException {
        final IDbProvider provider = cmpms.getDbProvider();
        ScmVerticalMetadataProvider2 scmVerticalMetadataProvider 
                = (ScmVerticalMetadataProvider2) cmpms.getProviderForPackage("com.ibm.team.scm");
        HistoryGraphNodeMediator graphNodeMediator = scmVerticalMetadataProvider.getHistoryGraphNodeMediator();
        // Used both as the page size asked of the paged iterator and as the largest number of
        // hashes in one query.
        int pageSize = 512;
        // try-with-resources closes the paged iterator on every exit, including the early return
        // when a match is found.
        try (ScmPagedIterator<HistoryGraphNode> iterator = (ScmPagedIterator<HistoryGraphNode>) graphNodeMediator.getHistoryGraphNodeIterator(connection, graphNode.getHashIdentifier());) {
            List<String> hashes = new ArrayList<String>(pageSize);
            while (iterator.hasNext(pageSize)) {
                HistoryGraphNode node = iterator.next(pageSize);
                hashes.add(node.getHashIdentifier());
                // keep collecting hashes until the batch is full or the current page is exhausted
                if (hashes.size() < pageSize && (hashes.isEmpty() || iterator.pageHasNext(pageSize))) {
                    continue;
                }
                // The batch is queried once it holds 512 hashes or the current page has no more
                // nodes; a node was just added, so at least one placeholder is always written.
                String argList = "?";
                for (int i = 1; i < hashes.size(); i++) {
                    argList += ", ?";
                }
                // apply the hashes to the query and limit to 1
                String statement = String.format(FIRST_ENTRY_QUERY, argList);
                // FIRST_ENTRY_QUERY sorts by index descending, so limiting to one row gives the
                // highest-index match in this batch.
                statement = limitSimpleQuery(statement, 1);
                // The handler reads the same hashes list that the loop clears, so it runs before
                // hashes.clear(); it binds workspace, component, then each hash converted for
                // input.
                StatementHandler<Entry<Long, String>> handler = new StatementHandler<Entry<Long, String>>(statement) {
                    public void setParameters(PreparedStatement statement) throws SQLException {
                        int idx = 1;
                        statement.setString(idx++, entry.getWorkspace().getItemId().getUuidValue());
                        statement.setString(idx++, entry.getComponent().getItemId().getUuidValue());
                        for (String hash : hashes) {
                            statement.setString(idx++, provider.convertInputStringData(hash));
                        }                        
                    }
                    // The stored hash is converted back with convertOutputStringData before it is
                    // returned.
                    public Entry<Long, String> processResultSet(ResultSet resultSet) throws SQLException, TeamRepositoryException {
                        if (resultSet.next()) {
                            long index = resultSet.getLong(1);
                            String hash = provider.convertOutputStringData(resultSet.getString(2));
                            return new HistoricEntryUtils.MapEntry(index, hash);
                        }
                        return null;
                    }                    
                };
                Entry<Long, String> result = handler.runWithConnection(connection);
                // A batch with a match ends the walk; later batches are not queried even if they
                // hold higher indexes.
                if (result != null) {
                    return result;
                }
                // Cleared only after an empty result, so the next batch starts fresh.
                hashes.clear();
            }
        }            
        return null;
    }
    
    /**
     * Base handler for every query that yields full entries; it decodes rows by position and
     * counts them.
     */
    private class HistoricEntryHandler extends StatementHandler {
        public HistoricEntryHandler(String statement) {
            super(statement);
        }
        
        /**
         * Counts the rows decoded by processNextElement over this handler's life; the paging
         * iterators compare it with 2048 to detect the last page.
         */
        private int count = 0;
        public int getCount() {
            return count;
        }
        
        /**
         * Reads columns 1 to 13 in BASIC_SELECT order, so any select given to this handler must
         * list them in that order.
         */
        public Object processNextElement(ResultSet resultSet) throws java.sql.SQLException {
            IDbProvider provider = cmpms.getDbProvider();
            UUID workspaceId = UUID.valueOf(resultSet.getString(1));
            UUID componentId = UUID.valueOf(resultSet.getString(2));
            // Hash columns go through convertOutputStringData, the counterpart of the input
            // conversion used when writing and binding.
            String nodeHash = provider.convertOutputStringData(resultSet.getString(3));
            long index = resultSet.getLong(4);
            UUID contributorId = UUID.valueOf(resultSet.getString(5));
            long date = resultSet.getLong(6);
            String basisIdString = resultSet.getString(7);
            // A NULL basis id or source id becomes a null UUID, while a NULL basis count or rank
            // reads as 0, as ResultSet.getLong returns for NULL.
            UUID basisId = basisIdString != null ? UUID.valueOf(basisIdString) : null;
            long basisCount = resultSet.getLong(8);
            String basisNodeHash = provider.convertOutputStringData(resultSet.getString(9));
            long basisNodeRank = resultSet.getLong(10);
            OperationKind kind = HistoricEntry.toKind(resultSet.getInt(11));
            String source = resultSet.getString(12);
            UUID sourceId = source != null ? UUID.valueOf(source) : null;
            byte[] blob = resultSet.getBytes(13);
            // The entry starts with an empty parts list, and deserialize then fills in the parts
            // from the blob written by save.
            HistoricEntry result = HistoricEntry.createHistoricEntry(
                    workspaceId, componentId, nodeHash,
                    index, contributorId, date,
                    basisId, basisCount, basisNodeHash,basisNodeRank,
                    kind, Collections.EMPTY_LIST);
            result.setOperationSourceWorkspace(sourceId);
            HistoryEntryPartsSerializer.deserialize(blob, result);
            count++;
            return result;
        }
        
        /**
         * Single-result form: returns the first row's entry or null and ignores later rows; the
         * map-building handlers override it.
         */
        @Override
        public Object processResultSet(ResultSet resultSet) throws java.sql.SQLException {
            if(resultSet.next()) {
                return processNextElement(resultSet);
            }
            return null;
        }

        /**
         * The message argument is not used; the log gets LogMessageUtil's SQL error message and
         * the exception.
         */
        protected void log(String message, Exception e) throws TeamRepositoryException {
            logger.error(LogMessageUtil.getSQLEMessage(), e);
        }
    }
}
