/*
 * Builds the complete SQL text for a query model held by the superclass, and reports the JDBC
 * types of its result columns. toSqlOn first collects common table expressions: a read-access
 * context table and pivot tables for state-extension order bys. It then registers joins for those
 * pivot tables and writes the select list, FROM, WHERE, group/order by and HAVING parts. The
 * clause generators it hands these parts to share its query, table joins and argument position
 * map. The table joins, projection set, extra paths and group/order-by generator are created on
 * first use and cached, so state built while the select list is written is seen by the later
 * clauses.
 */
package com.ibm.team.repository.service.internal.query.sqlgen;

import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.queryast.FeaturePath;
import com.ibm.team.repository.common.internal.queryast.OrderBy;
import com.ibm.team.repository.common.internal.queryast.OrderByStateExtensions;
import com.ibm.team.repository.common.internal.queryast.QueryDataElement;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IMappingService;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.repository.service.internal.db.util.JazzStringBuilder;
import com.ibm.team.repository.service.internal.rdbmap.ColumnMap;
import com.ibm.team.repository.service.internal.rdbmap.ItemTableMap;
import com.ibm.team.repository.service.internal.rdbmodel.Table;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.eclipse.emf.ecore.EClass;

public class QueryGenerator extends AbstractSqlGenerator {

    /**
     * Entries already selected, which order-by and group-by checks test against: for data queries
     * it starts as the paths of the FeaturePath select elements; item queries add their qualified
     * id columns.
     */
    private HashSet       fItemProjection;
    /**
     * Handed to TableJoins when the joins are first built in tableJoins().
     */
    private List          fExtraPaths;
    /**
     * Null unless set; it is read only when the table joins are first built.
     */
    private String                          fTableAliasPrefix; 
    /**
     * One cached instance is needed because pivot tables, recorded order-by positions and the
     * final clause all live in it across toSqlOn.
     */
    private GroupAndOrderByClauseGenerator  fGroupAndOrderByGen;
    
    public QueryGenerator(IComponentMetadataProviderManagerService cmpms, IMappingService mappingService, Locale aLocale)
    {
        super(cmpms,mappingService);
        // The locale is later given to the group/order-by generator for language-aware ordering.
        locale(aLocale);
    }
    
    public List extraPaths()
    {
        if (fExtraPaths == null)
            fExtraPaths = new ArrayList();
        return fExtraPaths;
    }
    
    public HashSet itemProjection()
    {
        // Built from the select list at first access, so it reflects the query as it is at that
        // moment.
        if (fItemProjection == null)
            fItemProjection = defaultItemProjection();
        return fItemProjection;
    }
    
    /*
     * Answer a string containing the SQL query.
     */
    public String  toSqlQuery() throws InternalRepositoryException
    {
        JazzStringBuilder b = new JazzStringBuilder();
        toSqlOn(b);
        return b.toString();
    }    
    
    /**
     * @return the list of output types that this query is going to return.
     * @throws InternalRepositoryException
     */
    public List outputTypes() throws InternalRepositoryException
    {
        // An empty select list marks an item query.
        if (query().getSelectList().isEmpty())
            return outputTypesForItemQuery();
        return outputTypesForDataQuery();
    }
     
    private void contextTableDefOn(JazzStringBuilder b) throws InternalRepositoryException
    {
        // DB2, SQL Server and H2 declare the column list here as ctx(ctx_uuid); Oracle gets only
        // the name and instead aliases the column inside the subquery. Other databases get
        // nothing.
        if (isDB2() || isSqlServer() || isH2())
            b.append("ctx").openParen().append("ctx_uuid").closeParen();
        if (isOracle())
            b.append("ctx");
    }
    
    /**
     * Appends the constant rows holding the current user's identities, in the form the database expects.
     * @param b the JazzStringBuilder 
     */
    private void readAccessConstantValuesConstructionOn(JazzStringBuilder b) throws InternalRepositoryException
    {
        // Each identity becomes a single-quoted SQL string literal, so the identities are written
        // into the text rather than bound as parameters.
        UUID[] userIdentities = TeamServiceContext.getCurrent().getContributorIdentities();
        String[] identityConstants = new String[userIdentities.length];
        for (int i =0; i< userIdentities.length; i++)
            identityConstants[i] = String.format("'%s'", userIdentities[i].getUuidValue());
       
        // DB2 UDB and H2 take a VALUES row list such as values ('a'), ('b'); the last row is
        // written after the loop so no trailing comma appears, which requires at least one
        // identity.
        if (isDB2UDB() || isH2()) {
            b.append(" values ");
            for (int i =0; i< identityConstants.length -1; i++) {
                String identityConstant = identityConstants[i];
                b.parens(identityConstant).comma();
            }
            b.parens(identityConstants[identityConstants.length -1]);
            return;
        }
        // DB2 for z/OS and IBM i select each literal from the one-row dummy table and join the
        // selects with union, with no union after the last.
        if (isDB2z() || isDB2i()) {
            for (int i =0; i< identityConstants.length; i++) {
                String identityConstant = identityConstants[i];
                b.openParen().append("select ").append(identityConstant).append(" from ").append(" sysibm.sysdummy1 ").closeParen();
                if (i < identityConstants.length-1) 
                    b.append(" union ");
            }
            return;
        }
        // Oracle uses the same pattern against its one-row dual table.
        if (isOracle()) {
            for (int i =0; i< identityConstants.length; i++){
                String identityConstant = identityConstants[i];
                b.openParen().append("select ").append(identityConstant).append(" from ").append(" dual ").closeParen();
                if (i < identityConstants.length-1) 
                    b.append(" union ");
            }
            return;
        }
        // SQL Server can select a literal with no FROM.
        if (isSqlServer()) {
            for (int i =0; i< identityConstants.length; i++){
                String identityConstant = identityConstants[i];
                b.openParen().append("select ").append(identityConstant).closeParen();
                if (i < identityConstants.length-1) 
                    b.append(" union ");
            }
            return;
        }   
    }
           
    /**
     * Returns null when no context table is needed; otherwise text such as ctx(ctx_uuid) as
     * (select <context col> from <members table> where <member col> in ('<public>', '<id1>', ...)
     * union <identity rows>). The result holds every context that the public identity or any user
     * identity belongs to, plus the user identities themselves.
     */
    private String readAccessControlTempTableOn() throws InternalRepositoryException
    {
        if (!hasReadAccessControlTempTable())
            return null;
        
        Table contextMemberTable = getRepoTable("CONTEXT_MEMBERS");
        String contextUuidCol = contextMemberTable.getColumnName("CONTEXT_UUID");
        String memberUuidCol = contextMemberTable.getColumnName("MEMBER_UUID");
        UUID[] userIdentities = TeamServiceContext.getCurrent().getContributorIdentities();   
        
        JazzStringBuilder b = new JazzStringBuilder();
        contextTableDefOn(b);
        b.append(" as ").openParen().append("select ").append(contextUuidCol);
        // Oracle's table definition has no column list, so the column is named here.
        if (isOracle()) b.append(" as ").append("ctx_uuid");
        b.append(" from ").append(contextMemberTable.getQualifiedName()).append(" where ").append(memberUuidCol).append(" in").openParen().
                singleQuote(IContext.PUBLIC.getUuidValue());
        for (UUID id : userIdentities) {
            b.commaSpace().singleQuote(id.getUuidValue());
        }
        // Closes the IN list and unions in the identity rows.
        b.closeParen().space().append(" union ");
        readAccessConstantValuesConstructionOn(b);
        // Closes the parenthesis opened after "as".
        b.closeParen();
        return b.toString();
    }

    /**
     * A new generator is built on each call, wired to the same joins, read-access flag, supplied
     * context info, argument position map and query as this generator.
     */
    protected FromClauseGenerator fromClause() throws InternalRepositoryException
    {
        FromClauseGenerator f = new FromClauseGenerator(cmpms, mappingService);
        f.tableJoins(tableJoins());
        f.readAccessControl(readAccessControl());
        f.userSuppliedContextInfo(userSuppliedContextInfo());
        f.argPositionMap(argPositionMap());
        f.query(query());
        
        return f;
    } 
    
    /**
     * Besides the shared state, the WHERE generator gets this generator as its parent and the temp
     * table list.
     */
    protected WhereClauseGenerator whereClause() throws InternalRepositoryException
    {
        WhereClauseGenerator w = new WhereClauseGenerator(cmpms, mappingService);
        w.query(query());
        w.tableJoins(tableJoins());
        w.argPositionMap(argPositionMap());
        w.readAccessControl(readAccessControl());
        w.parentQueryGenerator(this);
        w.tempTables(tempTables());
        return w; 
    }
    
    protected GroupAndOrderByClauseGenerator groupAndOrderBy() throws InternalRepositoryException {
        
        if (fGroupAndOrderByGen == null)
            fGroupAndOrderByGen = defaultGroupAndOrderBy();
        
        return fGroupAndOrderByGen;
    }
    
    private GroupAndOrderByClauseGenerator defaultGroupAndOrderBy() throws InternalRepositoryException
    {
        // Built with this generator's locale so locale-aware order bys can use it.
        GroupAndOrderByClauseGenerator aClause = new GroupAndOrderByClauseGenerator(cmpms, mappingService,locale());
        aClause.query(query());
        aClause.tableJoins(tableJoins());
        aClause.readAccessControl(readAccessControl());
        return aClause;   
    }
    
    private void beginTempTableQuery(JazzStringBuilder b) throws InternalRepositoryException {
        // Only writes "with "; toSqlOn calls this only after it has at least one temp table body.
        if (isTempTableQuery())
           b.append("with ");
    }
    
    /**
     * Answer if this is query requires temp tables to be generated. Read access control and state
     * extension order by pivot tables both require this.
     * 
     * @return true if temp tables need to be generated, false otherwise
     * @throws InternalRepositoryException
     */
    private boolean isTempTableQuery() throws InternalRepositoryException {
        if (hasReadAccessControlTempTable() || hasStateExtensionOrderByTempTable())
            return true;
        return false;
    }

    private boolean hasReadAccessControlTempTable() throws InternalRepositoryException {
        // When the caller supplied context info, no context table is generated even with read
        // access control on.
        if (readAccessControl() && supportsTempTableQuery() && userSuppliedContextInfo() == null)
            return true;
        return false;
    }
    
    private boolean hasStateExtensionOrderByTempTable() throws InternalRepositoryException {
        // Pivot tables are generated only when the database supports temp table queries and at
        // least one state-extension order by exists.
        if (supportsTempTableQuery() && !query().getStateExtensionOrderBys().isEmpty())
            return true;
        return false;
    }
                   
    @Override
    public void toSqlOn(JazzStringBuilder b) throws InternalRepositoryException
    {
        // Temp table bodies are kept in order: the read-access context table first, then the pivot
        // tables.
        List<String> tempTables = new ArrayList<String>();
        String readAccessTempTable = readAccessControlTempTableOn();
        if(readAccessTempTable != null){
            tempTables.add(readAccessTempTable);
        }
        
        List<String> stateExtensionTempTables = groupAndOrderBy().stateExtensionOrderByPivotTables();
        tempTables.addAll(stateExtensionTempTables);
        
        // this must come after calling stateExtensionOrderByPivotTables,
        // which inits the list of OrderByPivotTables
        addJoinsForOrderByPivotTables();
        
        // Writes e.g. "with ctx(...) as (...), <pivot> " before the select.
        if (tempTables.size()>0) {
            beginTempTableQuery(b);
            b.commaList(tempTables.iterator());
            b.space();
        }
        b.append("select ");
        if (query().isDistinct()){
            b.append("distinct ");
        }
        
        // Clearing the used-alias record here limits what setInnerOuterJoins reads to aliases
        // recorded while the select list is written.
        resetAliasesUsed();
        createProjectionClause(b);
        // Must run after the projection and before the FROM clause, which writes the join kinds.
        setInnerOuterJoins();
        // A second reset gives the FROM and later clauses a fresh record.
        resetAliasesUsed();
        fromClause().toSqlOn(b);
        whereClause().toSqlOn(b);
        groupAndOrderBy().toSqlOn(b);
        addHavingClause(b);        
    }

    private void addJoinsForOrderByPivotTables() throws InternalRepositoryException {
        // Each pivot table becomes a CTE join so the FROM clause joins it like any other table.
        for (OrderByPivotTable pivotTable : groupAndOrderBy().pivotTables()) {
            tableJoins().addCTEJoin(pivotTable);
        }
    }
    
    private void addHavingClause(JazzStringBuilder b) throws InternalRepositoryException {
        if (query().getHaving() == null) {
            return;
        }        
        b.append(" having ");
        predicateGen(query().getHaving()).toSqlOn(b);       
    }

    /*
     *  For data queries, the joins up to the earliest alias used in the projection are turned into
     *  inner joins. If the root alias is used, the joins are left unchanged.
     */
    private void setInnerOuterJoins() throws InternalRepositoryException
    {
        // Item queries keep their joins unchanged.
        if (query().getSelectList().isEmpty())
            return;
        
        List<String> l = tableJoins().aliases();
        // min starts at the last alias index; with only the root alias there is nothing to change.
        int min = l.size() -1;
        if (min == 0)
            return;
        
        // min becomes the smallest index among used aliases; an alias missing from the list gives
        // -1, so no join is changed.
        for (Iterator it = aliasesUsed().iterator(); it.hasNext();){
            String each = (String)it.next();
            min = Math.min(min,l.indexOf(each));
            if (min == 0)
                return;
        }
            
        // Example: aliases [t0, t1, t2, t3] with the projection using t2 and t3 gives min 2, so
        // joins 0, 1 and 2 become inner joins; join positions are taken to line up with alias
        // positions.
        for (int i = 0; i < min +1; i++) 
            tableJoins().joins().get(i).setToInnerJoin();
    }
    
    /**
     * Create the column names for the 'select' clause in this query.
     * 
     * If its a distinct query, we want to include any order bys that do not
     * appear in the itemProjection.
     *
     * @param b JazzStringBuilder
     * @throws InternalRepositoryException
     */
    private void createProjectionClause(JazzStringBuilder b) throws InternalRepositoryException
    {
        // n is the count of columns written, so extra order-by columns can continue the numbering.
        int n = query().getSelectList().isEmpty()? createItemProjectionClause(b) : 
            createDataProjectionClause(b);
        addExtraOrderByColumns(n, b);      
        checkGroupByColumns();
    }

    /**
     * Add extra Order by columns to the projection. This is necessary if the statement is DISTINCT and the order by
     * columns are not included in the select list. 
     * 
     * For DB2 and SqlServer, if any of the extra order bys should use the locale, we need to add the pivot expression
     * back in for them to the query
     * 
     * @param selectListSize the number of columns that are already in the select list
     * @param b
     * @throws InternalRepositoryException 
     */
    private void addExtraOrderByColumns(int selectListSize, JazzStringBuilder b) throws InternalRepositoryException {
        /* Cannot order by a column that does not appear in the projection list when DISTINCT is being used. */
        if (!query().isDistinct()) {
            return;
        }
        
        if (query().getOrderBys().isEmpty()) {
            return;
        }
        
        // n tracks the 1-based position of the last select column; positions are recorded for DB2
        // language-aware expressions.
        int n = selectListSize;
        Iterator it = query().getOrderBys().iterator();
        // Item query: order-by columns are compared to the projection by qualified column name.
        if (query().getSelectList().isEmpty()) {
            while(it.hasNext()){
                OrderBy eachOrderBy = (OrderBy)it.next();
                String aCol = getQualifiedColumnNameForOrderBy(eachOrderBy);
                // Order bys on columns already selected, such as the item and state ids, are not
                // added again.
                if (itemProjection().contains(aCol))
                    continue;
                b.commaSpace();

                // Example: an item query with two projected columns and a DB2 locale-aware order
                // by gives position 3. In this branch only this case advances n.
                if (isDB2() && eachOrderBy.isUseLocale()) {
                    n++;
                    groupAndOrderBy().addLanguageAwareDB2(eachOrderBy.getField(), b);
                    groupAndOrderBy().addPosition(eachOrderBy.getField(), n);
                } else if (isSqlServer() && eachOrderBy.isUseLocale()) {
                    // SQL Server gets the language-aware expression but no recorded position.
                    groupAndOrderBy().addLanguageAwareSqlServer(eachOrderBy.getField(), b);
                } else {
                    b.append(aCol);
                }
            }
        } else {
            // Data query: order-by paths are compared to the select-list paths.
            while (it.hasNext()) {
                OrderBy eachOrderBy = (OrderBy)it.next();
                if (itemProjection().contains(eachOrderBy.getField().getPath())) {
                    // A selected path is not repeated as a plain column, but a locale-aware DB2 or
                    // SQL Server expression is still added as an extra column.
                    if (isDB2() && eachOrderBy.isUseLocale()) {
                        n++;
                        b.commaSpace();
                        groupAndOrderBy().addLanguageAwareDB2(eachOrderBy.getField(), b);
                        groupAndOrderBy().addPosition(eachOrderBy.getField(), n);
                    } else if (isSqlServer() && eachOrderBy.isUseLocale()) {
                        b.commaSpace();
                        groupAndOrderBy().addLanguageAwareSqlServer(eachOrderBy.getField(), b);
                    }

                    continue;
                }
                // Here n advances before every added column, since each one shifts later
                // positions.
                n++;
                b.commaSpace();
                if (isDB2() && eachOrderBy.isUseLocale()) {
                    groupAndOrderBy().addLanguageAwareDB2(eachOrderBy.getField(), b);
                    groupAndOrderBy().addPosition(eachOrderBy.getField(), n);
                } else if (isSqlServer() && eachOrderBy.isUseLocale()) {
                    groupAndOrderBy().addLanguageAwareSqlServer(eachOrderBy.getField(), b);
                } else {
                    // A plain order-by field is written the same way as a select element.
                    addQueryDataElement(eachOrderBy.getField(), b);
                }
            }
        }
    }

    /**
     * Return the qualified column name to add to the select projection list of this query.
     * This is used for item queries.
     */
    private String getQualifiedColumnNameForOrderBy(OrderBy orderBy) throws InternalRepositoryException {
        // State-extension order bys project the group/order-by generator's expression for them
        // instead of a table column.
        if(orderBy instanceof OrderByStateExtensions){
            OrderByStateExtensions orderByState = (OrderByStateExtensions)orderBy;
            return groupAndOrderBy().getOrderByStateExt(orderByState);
        }
        
        FeaturePath field = orderBy.getField();
        String path = field.getPath();
        // The alias of the path's table qualifies the mapped column name.
        String alias = getAlias(path);
        return toQualifiedName(alias,getColumnName(path));
    }
    
    /*
     * If there are any 'group bys' in a data query, then they must have appeared in the select list,
     * so we can just look at the path
     */
    private void checkGroupByColumns() throws InternalRepositoryException
    {        
        if ( query().getGroupBys().isEmpty())
            return;

        // Item queries have no select list to check against.
        if (query().getSelectList().isEmpty())
            return;
        
        for (Iterator it = query().getGroupBys().iterator(); it.hasNext();){
            FeaturePath eachPath = (FeaturePath)it.next();
            // For data queries the projection set holds the select-list paths, so each group-by
            // path must be one of them.
            if (!itemProjection().contains(eachPath.getPath()))
                throw new InternalRepositoryException("A data query with \"group bys\" must include them in the select list.");
        }
    }
    
    private HashSet defaultItemProjection()
    {
        HashSet aSet = new HashSet();
        for (Iterator it = query().getSelectList().iterator(); it.hasNext();) {
            Object each = it.next();
            // Only FeaturePath elements contribute; other select elements are left out of the set.
            if (each instanceof FeaturePath)
                aSet.add(((FeaturePath)each).getPath());
        }
        return aSet;
    }

    protected int createDataProjectionClause(JazzStringBuilder b) throws InternalRepositoryException
    {
        // Elements are separated by ", " with none after the last; the count equals the select
        // list size.
        int n = 0;
        for (Iterator it = query().getSelectList().iterator(); it.hasNext();) {
            QueryDataElement each = (QueryDataElement)it.next();
            addQueryDataElement(each, b);
            n++;
            if (it.hasNext()){
                b.append(", ");
            }
        }
        return n;
    }

    
    protected List outputTypesForDataQuery () throws InternalRepositoryException
    {
        // One JDBC type per select element, in the same order createDataProjectionClause writes
        // them.
        Iterator it = query().getSelectList().iterator();
        List out = new ArrayList();
        while (it.hasNext()) {
            QueryDataElement each = (QueryDataElement)it.next();
            out.add(getJdbcType(each));
        }
        return out;
    }

    
    private List outputTypesForItemQuery() throws InternalRepositoryException
    {
        // A target path switches both the class and the table map from the root to the target.
        EClass aClass = query().getTargetPath() == null?query().getRootEClass():targetEClass();
        ItemTableMap aTableMap = query().getTargetPath() == null?rootTableMap():targetTableMap();
        List out = new ArrayList();
        out.add(getJdbcType(aClass, "stateId"));
        out.add(getJdbcType(aClass, "itemId"));
        // Inheritance hierarchies add the discriminator column's type as a third output.
        if (aTableMap.isInheritanceHierarchy())
            out.add(getJdbcType(aTableMap.getInheritanceDiscriminatorColumn().getJdbcType()));
        return out;
    }
    
    private int createItemProjectionClause(JazzStringBuilder b) throws InternalRepositoryException
    {
        int n = 0;
        // Class and alias follow the same target-or-root choice as outputTypesForItemQuery.
        ItemTableMap aTableMap = query().getTargetPath() == null?rootTableMap():targetTableMap();
        String alias = getAlias(query().getTargetPath() == null?new String():query().getTargetPath().getPath());
        String aCol = toQualifiedName(alias, resultItemIdColumnName());
        b.append(aCol);
        n++;
        // Both id columns go into the projection set so addExtraOrderByColumns skips them; the
        // discriminator column is not added.
        itemProjection().add(aCol);
        aCol = toQualifiedName(alias,resultStateIdColumnName());
        b.append(", ").append(aCol);
        n++;
        itemProjection().add(aCol);
        if (aTableMap.isInheritanceHierarchy()){
            b.append(", ").append(toQualifiedName(alias,aTableMap.getInheritanceDiscriminatorColumn().getDbName()));
            n++;
        }
        return n;
    }
    
    protected String tableAliasPrefix(){
        return fTableAliasPrefix;
    }
    
    public void tableAliasPrefix(String anAlias){
        fTableAliasPrefix = anAlias;
    }
    
    private String resultStateIdColumnName() throws InternalRepositoryException
    {
        // Maps the stateId feature of the return type and takes the database name of its first
        // mapped column.
        Path p = new Path(mappingService,"stateId",query().getReturnType());
        List colMaps = p.getColumnMapsForPath();
        return ((ColumnMap)colMaps.get(0)).getColumn().getDbName();
    }
    
    @Override
    protected TableJoins tableJoins() throws InternalRepositoryException
    {
        // Joins are built once, from the query, extra paths, alias prefix, JPI-mapping flag and
        // the provider's URL-hash need; a prefix set after this call is not seen by them.
        if (super.tableJoins() == null)
            tableJoins(new TableJoins(mappingService, hasJPIMappings(), query(), extraPaths(), tableAliasPrefix(), getDbProvider().needsUrlHashes()));  
        return super.tableJoins();
    }
}
