/*
 * Builds the ORDER BY and GROUP BY text of a generated SQL query and appends it to a shared
 * JazzStringBuilder. Ordinary order-bys become column expressions. When isUseLocale() is set and
 * the database is one of the isDB2(), isSqlServer() or isOracle() kinds, the expression is wrapped
 * in a collation form for that database. State-extension order-bys are served by pivot tables
 * instead: stateExtensionOrderByPivotTables() must run first, because it builds each pivot query,
 * records the pivot tables and maps every state-extension order-by to a generated column alias,
 * which addOrderBys later looks up. The alias map, the pivot table list, the select-list positions
 * and the name counters live on the instance and are never reset here.
 */
package com.ibm.team.repository.service.internal.query.sqlgen;

import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.internal.queryast.FeaturePath;
import com.ibm.team.repository.common.internal.queryast.OrderBy;
import com.ibm.team.repository.common.internal.queryast.OrderByStateExtensions;
import com.ibm.team.repository.common.internal.queryast.QueryDataElement;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IMappingService;
import com.ibm.team.repository.service.internal.db.util.JazzStringBuilder;
import com.ibm.team.repository.service.internal.nls.Messages;
import com.ibm.team.repository.service.internal.rdbmap.ColumnMap;
import com.ibm.team.repository.service.internal.rdbmap.TableMap;
import com.ibm.team.repository.service.internal.rdbmodel.Column;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.osgi.util.NLS;

public class GroupAndOrderByClauseGenerator extends AbstractSqlGenerator
{

    /**
     * Maps a FeaturePath to its position in the select list. addPosition fills it, and only the
     * isDB2z() branch of addDB2OrderBy reads it.
     */
    private HashMap fPositions = new HashMap();
    /**
     * Maps each OrderByStateExtensions object to the pivot column alias generated for it in
     * addPivotDefinition. It is created lazily by pivotColumnAliasMap().
     */
    private HashMap fPivotColumnAliases;
    /**
     * Pivot tables built by stateExtensionOrderByPivotTables. getCTETableFor searches them to find
     * which table declares a given alias.
     */
    private List<OrderByPivotTable> fPivotTables;
    /**
     * Counters behind nextColumnName and nextTableName. They are pre-incremented, so the first
     * alias and the first table get suffix 1. The column counter is shared by all pivot tables, so
     * aliases stay distinct across the whole instance.
     */
    private int fKeyColumnCount = 0;
    private int fPivotTableCount = 0;

    static final String UNKNOWN = "UNKNOWN";
    final static String KEY_NAME_ROOT = "KEY";
    final static String PIVOT_TABLE_NAME_ROOT = "PIVOT";
    private static String NLS_UNKNOWN_COLLATION = "GroupAndOrderByClauseGenerator.UnknownCollation"; //$NON-NLS-1$
    public static final Log logger = LogFactory
            .getLog(GroupAndOrderByClauseGenerator.class);
    /**
     * Static, so the unknown-collation warning is logged at most once for the loaded class,
     * however many generators or locales hit the fallback.
     */
    private static AtomicBoolean hasWarnedForUnknownCollation = new AtomicBoolean(false);

    public GroupAndOrderByClauseGenerator(
            IComponentMetadataProviderManagerService metadata, IMappingService mappingService, Locale aLocale)
    {
        super(metadata, mappingService);
        // Stores the locale whose language code getCollation looks up.
        locale(aLocale);
    }

    /**
     * This gets the collation from the locale in terms of the database
     * syntax.
     * <p>
     * The lookup will be based on the 2 letter language code to ensure proper
     * matches.
     */
    public String getCollation() throws InternalRepositoryException {
        String aLang = locale().getLanguage();
        // An empty language, as in the root locale, skips the provider lookup and returns the
        // literal UNKNOWN.
        if (aLang.length() == 0) {
            return UNKNOWN;
        } else {
            // The lookup key is the first two letters, upper-cased; for a locale with language fr
            // the key is FR.
            String code = aLang.substring(0, 2).toUpperCase();
            try {
                String aCollation = cmpms.getDbProvider().getISO639LanguageToCollationNames().get(code);
                if (aCollation == null) {
                    // The language has no entry, so the method falls back to whatever the provider
                    // maps to the UNKNOWN key. It then warns with the display language and that
                    // fallback collation.
                    aCollation = cmpms.getDbProvider().getISO639LanguageToCollationNames().get(UNKNOWN);
                    // compareAndSet succeeds for only one caller, even when threads race, so
                    // exactly one warning is written.
                    if (hasWarnedForUnknownCollation.compareAndSet(false, true)) {
                        String message = NLS.bind(Messages
                                .getServerString(NLS_UNKNOWN_COLLATION), locale()
                                .getDisplayLanguage(), aCollation);
                        logger.warn(message);
                    }
                }
                return aCollation;
            } catch (TeamRepositoryException e) {
                // Provider failures are wrapped in InternalRepositoryException, the only exception
                // this method declares.
                throw new InternalRepositoryException(e);
            }
        }
    }

    /**
     * Appends the order-by clause first and the group-by clause second, each only when its list is
     * non-empty. Group-by elements are written as plain data elements separated by commas, with no
     * collation handling.
     */
    public void toSqlOn(JazzStringBuilder b)
            throws InternalRepositoryException
    {
        if (!query().getOrderBys().isEmpty()) {
            addOrderBys(b);
        }

        if (!query().getGroupBys().isEmpty()) {
            b.append(GROUP_BY);
            Iterator it = query().getGroupBys().iterator();
            while (it.hasNext())
            {
                QueryDataElement each = (QueryDataElement) it.next();
                addQueryDataElement(each, b);
                if (it.hasNext())
                    b.commaSpace();
            }
        }
    }

    /**
     * Each order-by contributes its expression followed by asc or desc, with a comma between
     * entries.
     */
    private void addOrderBys(JazzStringBuilder b)
            throws InternalRepositoryException
    {
        b.append(ORDER_BY);
        Iterator it = query().getOrderBys().iterator();
        while (it.hasNext())
        {
            OrderBy each = (OrderBy) it.next();
            // State-extension order-bys are written as their pivot column; all others go through
            // addOrderBy.
            if (each instanceof OrderByStateExtensions)
            {
                addOrderByStateExt(b, (OrderByStateExtensions) each);
            }
            else
            {
                addOrderBy(b, each);
            }
            if (each.isAsc())
                b.append(ASC);
            else
                b.append(DESC);
            if (it.hasNext())
                b.commaSpace();
        }
    }

    private void addOrderByStateExt(JazzStringBuilder b,
            OrderByStateExtensions anOrderBy)
            throws InternalRepositoryException
    {
        String name = getOrderByStateExt(anOrderBy);
        b.append(name);
    }

    /**
     * Resolves a state-extension order-by to a qualified name. The alias map gives the pivot
     * column name, getCTETableFor finds the pivot table that declared it, and tableJoins()
     * supplies that table's alias. If stateExtensionOrderByPivotTables has not handled this
     * order-by, the map lookup returns null.
     */
    public String getOrderByStateExt(OrderByStateExtensions anOrderBy) throws InternalRepositoryException {
        String columnName = (String) pivotColumnAliasMap().get(anOrderBy);
        String table = getCTETableFor(columnName);
        String alias = tableJoins().tableAliasForCTE(table);
        return toQualifiedName(alias, columnName);
    }

    /**
     * Searches the pivot tables linearly, in the order they were added. It returns the CTE name of
     * the first table whose columns include aColumn, or null when no table does.
     */
    private String getCTETableFor(String aColumn)
    {
        Iterator iterator = pivotTables().iterator();
        OrderByPivotTable eachTable;
        do
        {
            if (!iterator.hasNext())
                return null;
            eachTable = (OrderByPivotTable) iterator.next();
        } while (!eachTable.hasColumn(aColumn));
        return eachTable.cteTable();
    }

    private void addOrderBy(JazzStringBuilder b, OrderBy anOrderBy)
            throws InternalRepositoryException
    {
        // Without the isUseLocale() flag, and for any database other than the three checked, the
        // bare data element is written.
        if (anOrderBy.isUseLocale())
        {
            if (isDB2())
            {
                addDB2OrderBy(anOrderBy.getField(), b);
            }
            else if (isSqlServer())
            {
                addLanguageAwareSqlServer(anOrderBy.getField(), b);
            }
            else if (isOracle())
            {
                addLanguageAwareOracle(anOrderBy.getField(), b);
            }
            else
            {
                addQueryDataElement(anOrderBy.getField(), b);
            }
        }
        else
        {
            addQueryDataElement(anOrderBy.getField(), b);
        }
    }

    private void addDB2OrderBy(FeaturePath aPath, JazzStringBuilder b)
            throws InternalRepositoryException
    {
        // On isDB2z(), a path registered with addPosition is written as its select-list ordinal
        // (for example 3) instead of a collation expression. Unregistered paths and the other DB2
        // kinds get the collation expression.
        if (isDB2z())
        {
            Integer pos = (Integer) positions().get(aPath);
            if (pos == null)
            {
                addLanguageAwareDB2(aPath, b);
            }
            else
            {
                b.append(pos);
            }
        }
        else
        {
            addLanguageAwareDB2(aPath, b);
        }
    }

    protected void addLanguageAwareSqlServer(QueryDataElement anElement,
            JazzStringBuilder b) throws InternalRepositoryException
    {
        addQueryDataElement(anElement, b);
        // Produces <element> COLLATE <collation>, where the collation comes from getCollation for
        // the generator's locale.
        b.append(COLLATE).append(getCollation());
    }

    protected void addLanguageAwareDB2(QueryDataElement anElement,
            JazzStringBuilder b) throws InternalRepositoryException
    {
        if (isDB2i())
        {
            // On DB2 for i the field is added without a collation key.
            addQueryDataElement(anElement, b);
        }
        else
        {
            // Produces collation_key(<element>, '<collation>') on isDB2z() and
            // collation_key_bit(<element>, '<collation>') otherwise. The constant opens the
            // parenthesis and CLOSE_PAREN closes it.
            if (isDB2z())
            {
                b.append(COLLATION_KEY);
            }
            else
            {
                b.append(COLLATION_KEY_BIT);
            }
            addQueryDataElement(anElement, b);
            b.commaSpace().append(getDB2CollationName()).append(CLOSE_PAREN); 
        }
    }

    private String getDB2CollationName() throws InternalRepositoryException
    {
        JazzStringBuilder b = new JazzStringBuilder();
        b.singleQuote().append(getCollation()).singleQuote();
        return b.toString();
    }

    protected void addLanguageAwareOracle(QueryDataElement anElement,
            JazzStringBuilder b) throws InternalRepositoryException
    {
        // NLSSORT(anElement, 'NLS_SORT=<collation>')
        b.append(NLSSORT_FUNC);
        addQueryDataElement(anElement, b);
        b.commaSpace().append(getOracleNLSSortName()).closeParen();
    }

    private String getOracleNLSSortName() throws InternalRepositoryException
    {
        JazzStringBuilder b = new JazzStringBuilder();
        // NLSSORT_KEY already opens the quote, so the result reads 'NLS_SORT=<collation>'.
        // addLanguageAwareOracle then closes the NLSSORT( call around it.
        b.append(NLSSORT_KEY).append(getCollation()).singleQuote();
        return b.toString();
    }

    private HashMap positions()
    {
        if (fPositions == null)
        {
            fPositions = new HashMap();
        }
        return fPositions;
    }

    /**
     * A later call for the same path overwrites the earlier position.
     */
    public void addPosition(FeaturePath aPath, int positionInSelectList)
    {
        positions().put(aPath, Integer.valueOf(positionInSelectList));
    }

    private HashMap pivotColumnAliasMap()
    {
        if (fPivotColumnAliases == null)
        {
            fPivotColumnAliases = new HashMap();
        }
        return fPivotColumnAliases;
    }

    /**
     * Returns the live list, created on first use, so entries added by callers are also searched
     * by getCTETableFor.
     */
    public List<OrderByPivotTable> pivotTables()
    {
        if (fPivotTables == null)
        {
            fPivotTables = new ArrayList();
        }
        return fPivotTables;
    }

    /**
     * Finds the column holding the extension key by appending KEY_PATH to the field path (a path p
     * becomes p.key) and resolving it through getColumn.
     */
    private Column getKeyColumn(OrderByStateExtensions orderByStateExt) throws InternalRepositoryException
    {
        JazzStringBuilder b1 = new JazzStringBuilder(orderByStateExt.getField()
                .getPath());
        b1.append(KEY_PATH);
        String keyPath = b1.toString();
        return getColumn(keyPath);
    }

    /**
     * Same lookup as getKeyColumn, but with VALUE_PATH, so a path p becomes p.value.
     */
    private Column getValueColumn(OrderByStateExtensions orderByStateExt) throws InternalRepositoryException
    {
        JazzStringBuilder b1 = new JazzStringBuilder(orderByStateExt.getField()
                .getPath());
        b1.append(VALUE_PATH);
        String keyPath = b1.toString();
        return getColumn(keyPath);
    }

    /**
     * Groups the state-extension order-bys by field path and builds one pivot table per path. The
     * table map comes from the first order-by of each group, and the join column is the database
     * name of that table map's first column map. When supportsTempTableQuery() holds, the pivot
     * query is returned as a CTE definition; otherwise it is stored on the table as an inlined
     * query and nothing is returned for that group. Grouping uses a HashMap, so PIVOT numbering
     * follows hash iteration order, not query order.
     */
    public List<String> stateExtensionOrderByPivotTables() throws InternalRepositoryException {
        List<String> tempTables = new ArrayList<String>();
        // With no state-extension order-bys, the method returns an empty list and leaves all pivot
        // state untouched.
        if (query().getStateExtensionOrderBys().isEmpty()) {
            return tempTables;
        }
        Iterator it = getStateExtOrderBysOrganized().entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pairs = (Map.Entry) it.next();
            List eachList = (List) pairs.getValue();
            TableMap aTableMap = getTableMapFrom((OrderByStateExtensions) eachList
                    .get(0));
            String genTableName = nextTableName();
            OrderByPivotTable aGenTable = new OrderByPivotTable(genTableName);
            aGenTable.joinColumn(aTableMap.getColumnMaps().get(0)
                    .getDbName());
            if (supportsTempTableQuery()) {
                String tempTable = addCommonTableExpression(aGenTable, aTableMap, eachList);
                tempTables.add(tempTable);
            } else {
                aGenTable.inlinedQuery(createPivotQuery(aGenTable, aTableMap, eachList));
            }
            // Registered in both branches so that getCTETableFor can resolve the aliases of this
            // table.
            pivotTables().add(aGenTable);
        }
        return tempTables;
    }

    private String addCommonTableExpression(OrderByPivotTable aGenTable, TableMap aTableMap, List eachList) throws InternalRepositoryException {
        JazzStringBuilder b = new JazzStringBuilder();
        // Yields <cteTable> as (<pivot query>).
        b.append(aGenTable.cteTable()).append(" as ").parens(createPivotQuery(aGenTable, aTableMap, eachList));
        return b.toString();
    }

    /**
     * For a group of two order-bys this builds: select <join>, max(case when <keyCol> = <key1>
     * then <valCol> else null end) as <alias1>, max(...) as <alias2> from <table> group by <join>.
     * The result has one row per join value, with each extension key in its own column.
     */
    private String createPivotQuery(OrderByPivotTable aGenTable, TableMap aTableMap, List eachList) throws InternalRepositoryException {
        JazzStringBuilder b = new JazzStringBuilder();
        b.append(SELECT).append(aGenTable.joinColumn()).commaSpace();
        addPivotDefinition(eachList, aGenTable, b);
        b.append(FROM).append(aTableMap.getTable().getQualifiedName()).append(GROUP_BY).append(aGenTable.joinColumn());
        return b.toString();
    }

    private void addPivotDefinition(List<OrderByStateExtensions> aList,
            OrderByPivotTable aGenTable, JazzStringBuilder b)
            throws InternalRepositoryException
    {
        Iterator<OrderByStateExtensions> it = aList.iterator();
        while (it.hasNext())
        {
            OrderByStateExtensions each = it.next();
            // The order-by is recorded on the table before its alias is generated.
            aGenTable.orderBys().add(each);

            /*
             * The sql fragment: max(case when <extKeyColumn> = <key> then
             * <extValueColumn> else null end) as <alias>
             */
            b.append(MAX_CASE).append(getKeyColumn(each).getDbName()).append(
                    EQUALS);
            // The key is written through addQueryDataElement, the same path used for any other
            // query data element.
            addQueryDataElement(each.getKey(), b);
            b.append(THEN).append(getValueColumn(each).getDbName()).append(
                    ELSE_NULL_END).append(AS);

            // pivot column alias.
            String anAlias = nextColumnName();
            // The alias goes into the table's column list for getCTETableFor, and into the alias
            // map, keyed by this order-by object, for getOrderByStateExt.
            aGenTable.columns().add(anAlias);
            pivotColumnAliasMap().put(each, anAlias);
            b.append(anAlias);
            if (it.hasNext()) b.commaSpace();
        }
    }

    /**
     * Table names are PIVOT, the bar() separator and a counter starting at 1. The counter is never
     * reset, so a second call to stateExtensionOrderByPivotTables continues the numbering.
     */
    private String nextTableName()
    {
        JazzStringBuilder b = new JazzStringBuilder(PIVOT_TABLE_NAME_ROOT);
        b.bar().append(nextPivotTableCount());
        return b.toString();
    }

    private String nextColumnName()
    {
        JazzStringBuilder b = new JazzStringBuilder(KEY_NAME_ROOT);
        b.bar().append(nextKeyColumnCount());
        return b.toString();
    }

    private int nextPivotTableCount()
    {
        return ++fPivotTableCount;
    }

    private int nextKeyColumnCount()
    {
        return ++fKeyColumnCount;
    }

    private TableMap getTableMapFrom(OrderByStateExtensions anOrderBy) throws InternalRepositoryException
    {
        // Walks the field path from the query's root item type through the mapping service and
        // takes the table map of the path's last step. That is the table the pivot query selects
        // from.
        String aPath = anOrderBy.getField().getPath();
        return new Path(mappingService, aPath, query().getRootItemType())
                .getPathTerminalMap().getTableMap();
    }

    /**
     * Buckets by field path string and keeps each bucket in query order. Two order-bys on the same
     * path with different keys share one bucket, and so one pivot table.
     */
    private Map getStateExtOrderBysOrganized()
    {
        Map<String, List<OrderByStateExtensions>> aMap = new HashMap<String, List<OrderByStateExtensions>>();
        for (Object o : query().getStateExtensionOrderBys())
        {
            OrderByStateExtensions each = (OrderByStateExtensions) o;
            String eachPath = each.getField().getPath();
            List aList = (List) aMap.get(eachPath);
            if (aList == null)
            {
                aList = new ArrayList();
                aMap.put(eachPath, aList);
            }
            aList.add(each);
        }
        return aMap;
    }

}
