/*
 * Builds the ordered list of SQL join steps a query needs, keyed by dotted attribute paths that
 * start with the root item type's EClass name. Construction creates the root step (with its
 * discriminators and, when configurations apply, a forced join to its version table), then walks
 * every query path and extra path one step at a time, registering a join step per path and
 * appending each new table to the join list. When JPI mappings exist, a second pass joins URL
 * attributes to the URI query table, and a final pass lets each included leaf step decide its
 * inclusion from all paths mapped to it. Afterwards callers turn path strings into aliases, join
 * steps, primary key columns or pivot CTE aliases, and may append pivot joins with addCTEJoin;
 * both alias counters keep advancing across all of these calls.
 */
package com.ibm.team.repository.service.internal.query.sqlgen;

import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.internal.queryast.AstQuery;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.model.ItemType;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.common.model.Type;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.SimpleServerDescription;
import com.ibm.team.repository.service.internal.IMappingService;
import com.ibm.team.repository.service.internal.db.util.JazzStringBuilder;
import com.ibm.team.repository.service.internal.property.RepositoryServiceProperties;
import com.ibm.team.repository.service.internal.rdbmap.AbstractORMap;
import com.ibm.team.repository.service.internal.rdbmap.ColumnMap;
import com.ibm.team.repository.service.internal.rdbmap.FeatureKind;
import com.ibm.team.repository.service.internal.rdbmap.FeatureMap;
import com.ibm.team.repository.service.internal.rdbmap.ItemTableMap;
import com.ibm.team.repository.service.internal.rdbmap.MultivaluedFeatureMap;
import com.ibm.team.repository.service.internal.rdbmap.SingleValuedFeatureMap;
import com.ibm.team.repository.service.internal.rdbmap.TableMap;
import com.ibm.team.repository.service.internal.rdbmodel.Column;
import com.ibm.team.repository.service.internal.rdbmodel.Table;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;

public class TableJoins implements ISqlGenerator {

    /**
     * Step name appended to a path to key a join to the version table, e.g. a root named Foo gets
     * "Foo.version".
     */
    private static final String VERSION_PATH = "version"; //$NON-NLS-1$

    private final IMappingService mappingService;
    private final boolean hasJPIMappings;
    /**
     * Starts at 1 and grows by one per table, so with the default prefix the root is "t1", the
     * next table "t2", and so on.
     */
    private int tableNo = 1;
    /**
     * Separate counter for link-table aliases ("j1", "j2", ...), advanced only by many-valued item
     * reference joins.
     */
    private int joinTableNo = 1;
    /**
     * Join order matters: index 0 is always the root step, which rootTableExpression and hasJoins
     * rely on.
     */
    private final List<IJoinStep> joins = new ArrayList<IJoinStep>();
    private final AstQuery query;
    /**
     * Several paths can map to the same step (attributes stored in their owner's table reuse the
     * owner's step), so one step may appear under many keys here.
     */
    private final Map<String, IJoinStep> pathsToAliases = new HashMap<String, IJoinStep>();
    private final String aliasPrefix;
    private final boolean useUrlHashes;

    public TableJoins(IMappingService mappingService, boolean hasJPIMappings, AstQuery astQuery, List extraPaths, String anAlias, boolean useUrlHashes
            ) throws InternalRepositoryException {
        this.mappingService = mappingService;
        this.hasJPIMappings = hasJPIMappings;
        this.query = astQuery;
        this.useUrlHashes = useUrlHashes;
        // With no prefix given, table aliases use "t"; link tables always use "j", so the two
        // alias series never collide.
        if (anAlias == null) {
            aliasPrefix = "t"; //$NON-NLS-1$                    
        } else {
            aliasPrefix = anAlias;
        }

        // Runs last because alias generation reads aliasPrefix and the counters set above.
        initialize(astQuery, extraPaths);
    }

    private void initialize(AstQuery astQuery, List extraPaths) throws InternalRepositoryException {

        // The root step is created first so it takes the first alias and sits at index 0 of the
        // join list.
        RootJoinStep r = new RootJoinStep(mappingService, rootTableMap(), nextTableAlias(), query.getRootName());
        this.joins.add(r);
        // Restricts the root table by the query's root EClass when the root table has an
        // inheritance discriminator column.
        addDiscriminators(r, rootTableMap().getInheritanceDiscriminatorColumn(), astQuery.getRootEClass());
        addRootVersionTableJoin(r);

        // Registered under its own path so that the first step of every path can find the root as
        // its previous step.
        pathsToAliases.put(r.path(), r);

        List allPaths = astQuery.allPaths();
        // Extra paths are walked exactly like query paths; a path already mapped is not joined
        // twice because addTablesFromPath checks the map first.
        allPaths.addAll(extraPaths);

        for (Iterator it = allPaths.iterator(); it.hasNext();) {
            String aPath = (String)it.next();
            // URI attribute joins are added in the next loop
            addTablesFromPath(aPath, false);
        }
        // This pass comes after all ordinary joins so each URL attribute's own step is already
        // registered to serve as the previous step of its URI join.
        if (hasJPIMappings) {
            allPaths = astQuery.allPathsForURIAttrubute();
            for (Iterator it = allPaths.iterator(); it.hasNext();) {
                String aPath = (String)it.next();
                addTablesFromPath(aPath, true);
            }
        }
        // Must follow both passes, since each leaf's inclusion decision uses every path that maps
        // to it.
        markUnnecessaryInLinedJoins();
    }

    private void markUnnecessaryInLinedJoins() throws InternalRepositoryException {

        // Only non-root leaf steps that are currently included are asked to re-evaluate their
        // inclusion.
        for (IJoinStep each: allLeafJoinSteps()) {
            if (each.isIncluded()) {
                each.markInclusion(query.getRootItemType(), pathsForJoinStep(each), query);
            }
        }
    }

    /**
     * Reverse lookup over the whole path map: collects every path whose step equals the given one,
     * e.g. "Foo.owner" and "Foo.owner.name" when both map to the owner join.
     */
    private List<String> pathsForJoinStep(IJoinStep aStep) {
        List<String> aList = new ArrayList<String>();

        for (Map.Entry<String, IJoinStep> entry: pathsToAliases.entrySet()) {
            IJoinStep eachJoin = entry.getValue();
            if (eachJoin.equals(aStep)) {
                aList.add(entry.getKey());
            }
        }

        return aList;
    }

    public List<IJoinStep> joins() {
        return this.joins;
    }

    private int getNextTableNumber() {
        // Post-increment: returns the current number, then advances, so successive calls yield 1,
        // 2, 3.
        return tableNo++;
    }

    private int getNextJoinTableNumber() {
        return joinTableNo++;
    }

    private String nextTableAlias() {
        JazzStringBuilder b = new JazzStringBuilder();
        b.append(aliasPrefix).append(getNextTableNumber());
        return b.toString();
    }

    private String nextJoinTableAlias() {
        JazzStringBuilder b = new JazzStringBuilder();
        b.append("j").append(getNextJoinTableNumber()); //$NON-NLS-1$
        return b.toString();
    }

    /**
     * Looked up anew on each call; a root item type with no table map aborts the query build with
     * an exception.
     */
    private TableMap rootTableMap() throws InternalRepositoryException {

        IItemType aType = query.getRootItemType();

        TableMap aMap = mappingService.getTableMapFor(aType);
        if (aMap == null) {
            InternalRepositoryException e =
                new InternalRepositoryException(
                        NLS.bind(
                                "Missing table map for item type named \"{0}\".", aType.getName())
                );
            throw e;
        }

        return aMap;
    }

    /**
     * Matches by qualified table name and returns the first step in join order, so when a table is
     * joined more than once the earliest alias wins; no match throws.
     */
    public String tableAlias(Table t) throws InternalRepositoryException {
        for (IJoinStep each: joins) {
            if (each.table().getQualifiedName().equals(t.getQualifiedName())) {
                return each.alias();
            }
        }
        throw new InternalRepositoryException(
                                NLS.bind("No alias for table \"{0}\"", t.getQualifiedName())
                );
    }

    /**
     * Return the alias for the "version" table
     * for the root ItemType of the query
     */
    public String rootVersionTableAlias() {
        // Passes the bare "version" step, which joinStepFor prefixes with the root name; it
        // resolves only if addRootVersionTableJoin registered that path.
        return tableAlias(VERSION_PATH);
    }

    /**
     * Example: addStep("Foo", "owner") gives "Foo.owner".
     */
    private String addStep(String path, String step) {
        JazzStringBuilder b = new JazzStringBuilder();
        b.append(path).append(".").append(step); //$NON-NLS-1$
        return b.toString();
    }

    private void addTablesFromPath(String targetPath, boolean forURIAttribute
            ) throws InternalRepositoryException {

        // Every walk starts at the root EClass and root table map, with the path key starting as
        // the root class name.
        EClass currentClass = ItemUtil.getTypeEClass((Type) query.getRootItemType());
        AbstractORMap targetMap = mappingService.getTableMapFor(query.getRootItemType());
        AbstractORMap prevMap = targetMap;
        EStructuralFeature prevFeature = null;
        EStructuralFeature result = null;
        String path = currentClass.getName();

        for (Iterator tok = Path.parsePath(targetPath).iterator(); tok.hasNext();) {

            String nextStep = (String)tok.next();

            // The previous feature is kept so the item id check below can tell whether it follows
            // a many-valued reference.
            prevFeature = result;

            String nextStepPath = addStep(path, nextStep);

            // The step's feature is resolved on the current class after removing any cast from the
            // step text.
            result = currentClass.getEStructuralFeature(Path.pathStepName(nextStep));
            // An item id is the final step on an ItemHandle id that does not follow a many-valued
            // feature; then it is looked up in the previous step's map, where the referencing
            // column lives, rather than in the referenced item's table.
            boolean isItemId =
                (result == RepositoryPackage.eINSTANCE.getItemHandle_ItemId())
                    && !tok.hasNext()
                    && (prevFeature == null || !prevFeature.isMany());
            if ( isItemId ) {
                targetMap = prevMap;
            }

            FeatureMap f = targetMap.getFeatureMap(result);

            if (f == null) {
                throw new InternalRepositoryException(
                                            NLS.bind( "No feature map for the path \"{0}\"", targetPath)
                        );
            }

            // In the URI pass only URL attributes get a join; in the normal pass a feature join is
            // added once per path, while the version join has its own duplicate check and is tried
            // every time.
            if ( forURIAttribute ) {
                if ( ItemUtil.isURLAttribute(result) && hasJPIMappings  ) {
                    addJoinForURIAttribute(nextStepPath, f);
                }
            } else {

                if ( pathsToAliases.get(nextStepPath) == null ) { // not yet processed
                    addJoinForFeature(f, result, targetMap, prevMap, nextStep, path, nextStepPath, isItemId);
                }
                addVersionTableJoin(f, nextStepPath);
            }

            EClass aCast = Path.pathStepClassCast(nextStep);

            // Non-reference features end class navigation; references continue with their fully
            // resolved declared type unless the step carries an explicit cast.
            if (!(f.isHelperRef() || f.isItemRef()) ) {
                currentClass = null;
            } else if (aCast == null) {
                currentClass = ItemUtil.resolveReferenceTypeCompletely((EReference) f.getFeature());
            } else {
                currentClass = aCast;
            }

            prevMap = f;

            // Item references switch lookup to the target class's item table, except built-in
            // literal references without a cast, whose further steps stay in this feature's map.
            if (f.isItemRef() && !((f.getKind() == FeatureKind.ITEM_BUILTIN_LITERAL) && aCast == null) ) {
                targetMap = mappingService.getTableMapForEClass(currentClass);
            } else {
                targetMap = f;
            }

            // The path key grows by one step per token, e.g. "Foo" then "Foo.owner" then
            // "Foo.owner.name".
            path = nextStepPath;

        }

    }

    /**
     * Keys the URI join by the attribute path plus ".uri" and returns early if that key exists, so
     * each URL attribute is joined to the URI query table at most once.
     */
    private void addJoinForURIAttribute(String nextStepPath, FeatureMap f) { 

        String imaginaryPath = getPathForURIMappingTableJoin(nextStepPath);
        if ( pathsToAliases.containsKey(imaginaryPath) ) {
            return; // join to the table already exists
        }
        Table uriQueryTable = AbstractSqlGenerator.findURIQueryTable(mappingService);
        String columnName;
        // With URL hashing, hashed attributes match the "JPI_SHA1" column and others the
        // "JPI_TRUN" column; without hashing the plain "JPI" column is used.
        if (useUrlHashes) {
            if (f.isURLStringAttributeToHash()) {
                columnName = "JPI_SHA1"; //$NON-NLS-1$
            } else {
                columnName = "JPI_TRUN"; //$NON-NLS-1$
            }
        } else {
            columnName = "JPI"; //$NON-NLS-1$
        }
        String jpiColumn = uriQueryTable.getColumnName(columnName);
        // The join equates the attribute's first stored column with the chosen URI table column.
        String uriAttributeColumnName = f.getFirstAttributeColumn().getDbName();

        JoinRelation relation = new JoinRelation(uriAttributeColumnName, jpiColumn);
        IJoinStep uriJoinStep =new JoinStep.Builder(mappingService,
                nextTableAlias(), imaginaryPath,
                pathsToAliases.get(nextStepPath), // previous step is the table of the path's target table
                uriQueryTable,
                relation
                ).
                setForceInclusion(true).
                buildIt();
        pathsToAliases.put(imaginaryPath, uriJoinStep);
        joins.add(uriJoinStep);
    }

    /**
     * @return whether a join step is registered for the path
     */
    public boolean hasJoinFor(String path) {
        return pathsToAliases.containsKey(path);
    }

    /**
     * Example: "Foo.link" gives "Foo.link.uri", the key the URI join is stored under.
     */
    public String getPathForURIMappingTableJoin(String urlAttributePath) {
        return urlAttributePath+".uri"; //$NON-NLS-1$
    }

    /**
     * Decides what step a newly seen path maps to: a new table join for many-valued references and
     * for single item references (unless built-in literal without cast), otherwise the owner's
     * existing step.
     */
    private void addJoinForFeature(FeatureMap f, EStructuralFeature result, AbstractORMap targetMap, AbstractORMap prevMap, String nextStep, String path,
            String nextStepPath, boolean isItemId) throws InternalRepositoryException {

        if ( result instanceof EReference ) {

            if (targetMap == null) {
                throw new InternalRepositoryException( 
                                             NLS.bind( "No feature map for the path \"{0}\"", result)
                        );
            }

            // Many-valued references always need their own join, whatever the kind.
            if (f.isMany()) {
                addNewManyJoin((MultivaluedFeatureMap) f, path, nextStepPath);
            } else {

                EClass aCast = Path.pathStepClassCast(nextStep);

                // Non-item references, and built-in literal references with no cast, are stored in
                // the owner's table, so the path simply reuses the owner's step.
                if (!f.isItemRef()
                        || (f.getKind() == FeatureKind.ITEM_BUILTIN_LITERAL)
                            && aCast == null) {
                    // Built-in EMF or embedded attribute
                    // no table to join in this case
                    pathsToAliases.put(nextStepPath, pathsToAliases.get(path));
                } else {
                    addNewSingleJoin((SingleValuedFeatureMap) f, aCast, path, nextStepPath);
                }
            }
        } else {

            // Attributes directly under the root map to the root step at index 0.
            if (path.equals(query.getRootName())) {
                pathsToAliases.put(nextStepPath, this.joins.get(0));
            } else {
                IJoinStep step = pathsToAliases.get(path);
                // For a final item id, the id is read from the referencing column in the previous
                // table, so mapping to the previous step avoids joining the referenced item's
                // table at all.
                if ( isItemId && step.previous() != null) {
                    if (prevMap == null // Item
                            || (prevMap instanceof FeatureMap // not a repeating Item Handle
                                 && ((FeatureMap)prevMap).getKind() != FeatureKind.ITEM_BUILTIN_LITERAL)) {
                        // here we have the case where we want to put the last join step in the path
                        // in which the current item id resides so we don't include an extranous join
                        step = step.previous();
                    }
                }
                pathsToAliases.put(nextStepPath, step);
            }
        }
    }

    /**
     * Builds the join from the feature's mapping, narrows it by the optional cast, registers it,
     * then adds discriminators for the referenced type.
     */
    private void addNewSingleJoin(SingleValuedFeatureMap m, EClass aCast, String path, String nextStepPath) throws InternalRepositoryException {
        JoinStep j = new JoinStep.MapBasedBuilder(
                mappingService,
                nextTableAlias(), nextStepPath,
                pathsToAliases.get(path),
                m).
                setCast(aCast).
                buildIt();

        this.joins.add(j);
        pathsToAliases.put(j.path(),j);
        addDiscriminators(j, m);
    }

    private void addNewManyJoin(MultivaluedFeatureMap m, String path, String nextStepPath
            ) throws InternalRepositoryException {
        JoinStep j;

        // Helper references and built-in kinds join their child table directly through the owning
        // relationship; other item references go through a link table that takes a second "j"
        // alias.
        if (m.isHelperRef() || FeatureKind.ITEM_BUILTIN_LITERAL.equals(m.getKind())) {
            // a repeating helper attribute or an embedded builtin feature
            // or a repeating Item Handle
            // no linking table used
            Table table = m.getChildTableMap().getTable();
            JoinRelation relation = new JoinRelation(m.getOwningRelationship());
            IJoinStep prevJoinStep = pathsToAliases.get(path);
            j = new JoinStep.Builder(mappingService, nextTableAlias(), nextStepPath, prevJoinStep, table, relation).buildIt();
        } else {
            EClass targetClass = ItemUtil.resolveReferenceTypeCompletely((EReference)m.getFeature());
            ItemTableMap tableMap = mappingService.getTableMapForEClass(targetClass);
            j = new JoinStepWithJoinTable(
                    mappingService,
                    m,
                    tableMap,
                    pathsToAliases.get(path), // previous step
                    nextStepPath,
                    nextTableAlias(),
                    nextJoinTableAlias()
                    );
            // Only link-table joins get discriminators for the referenced item type.
            addDiscriminators(j, m);
        }
        this.joins.add(j);
        pathsToAliases.put(j.path(),j);
    }

    /**
     * When a step was marked not included, its columns are read from the previous step's table, so
     * that step's alias is returned instead.
     */
    public String tableAlias(String path) {
        IJoinStep aStep = joinStepFor(path);

        if (aStep.isIncluded()) {
            return aStep.alias();
        }

        return aStep.previous().alias();
    }

    /**
     * Pivot joins are not in the path map, so they are found by a case-insensitive CTE name match
     * over the join list; null when none matches.
     */
    public String tableAliasForCTE(String cteTableName) {

        for (IJoinStep each: this.joins) {
            if ((each instanceof PivotTableJoinStep)) {
                if (((PivotTableJoinStep)each).cteName().equalsIgnoreCase(cteTableName)) {
                    return each.alias();
                }
            }
        }

        return null;
    }

    /**
     * Returns null when the path's step is not a JoinStep.
     */
    public Table targetJoinTable(String path) {

        IJoinStep s = joinStepFor(path);

        if (s instanceof JoinStep) {
            return ((JoinStep)s).targetTable();
        }

        return null;
    }

    private void addDiscriminators(IJoinStep s, FeatureMap featureMap) throws InternalRepositoryException {

        // Abstract reference types get no discriminator.
        if (featureMap.isAbstractReferenceType()) {
            return;
        }

        EClass targetClass = ItemUtil.getItemEClass(featureMap.getEReferenceType());
        ColumnMap discrimColumn = featureMap.getReferenceDiscriminatorColumn();

        addDiscriminators(s, discrimColumn, targetClass);
    }

    private void addDiscriminators(IJoinStep s, ColumnMap discrimColumn, EClass clazz
            ) throws InternalRepositoryException {
        // Features or tables without a discriminator column add nothing, and a collection is
        // attached only when it actually holds a discriminator.
        if (discrimColumn == null) {
            return;
        }
        DiscriminatorCollection c =
                new DiscriminatorCollection(mappingService, discrimColumn, clazz, "z1"); //$NON-NLS-1$

        if (c.hasDiscriminator()) {
            s.discriminators(c);
        }
    }

    public boolean hasJoins() {
        // True as soon as any step besides the root exists.
        if (this.joins.size() > 1) {
            return true;
        }

        return false;
    }

    public RootJoinStep rootTableExpression() {
        return (RootJoinStep) this.joins.get(0);
    }

    public boolean hasDiscriminatorInWhereClause() {

        // True only when the root is the sole step and carries discriminators.
        if (!hasJoins() && rootTableExpression().discriminators() != null) {
            return true;
        }

        return false;
    }

    private List<IJoinStep> allLeafJoinSteps() {

        List<IJoinStep> aList = new ArrayList<IJoinStep>();

        // The root is skipped even when it is a leaf, so it is never re-marked.
        for (IJoinStep each: this.joins) {
            if (each.isRoot()) {
                continue;
            }

            // In the case where we are joining over a scalar attribute in an
            // item (e.g. Comment.Comment) we want to include the table joining
            // to a leaf since the primary key attribute stored there has the value of the
            // attribute.
            if (each.isLeaf()) {
                aList.add(each);
            }
        }

        return aList;
    }

    /**
     * Returns the join step corresponding to the passed in path
     */
    public IJoinStep joinStepFor(String path) {
        JazzStringBuilder b = new JazzStringBuilder();

        if (!query.getRootName().equals(path)) {
            b.append(query.getRootName());
        }

        if (path != null && !path.equals("")) { //$NON-NLS-1$
            b.append(query.getRootName().equals(path) ? "" : ".").append(path); //$NON-NLS-1$ //$NON-NLS-2$
        }

        return pathsToAliases.get(b.toString());
    }

    /**
     * Returns the primary key column for the table in which
     * an item would be found.
     */
    public Column getPKColumnFor(String path) throws InternalRepositoryException {
        Path p = new Path(mappingService, path, query.getRootItemType());

        if (! p.isPrimaryKey()) {
            return null;
        }

        IJoinStep s = joinStepFor(path);

        if (! s.isIncluded() ) {
            return (Column)((JoinStep)s).columns().get(0);
        }

        return null;
    }

    /**
     * One alias per step in join order; link-table aliases held inside a step are not listed.
     */
    public List<String> aliases() {
        List<String> l = new ArrayList<String>();
        for (Iterator<IJoinStep> it = this.joins.iterator(); it.hasNext();) {
            l.add(it.next().alias());
        }

        return l;
    }

    private Path newPath(String aPath) {
        return new Path(mappingService, aPath, query.getRootItemType());
    }

    /**
     * The pivot join hangs off the root when the path has a single step, otherwise off the step
     * for the path minus its last step; it is appended to the join list but not to the path map.
     */
    public void addCTEJoin(OrderByPivotTable cteTable) throws InternalRepositoryException {

        Path prevPath = newPath(cteTable.path()).toPreviousStepPath();

        IJoinStep prev;

        if (prevPath == null) {
            prev = rootTableExpression();
        } else {
            prev = joinStepFor(prevPath.path());
        }

        // The cast requires the pivot path to end in a multivalued feature map.
        MultivaluedFeatureMap f = (MultivaluedFeatureMap) newPath(cteTable.path()).getPathTerminalMap();

        PivotTableJoinStep cteJoin =
            new PivotTableJoinStep(mappingService, f, cteTable, prev, nextTableAlias());

        this.joins.add(cteJoin);
    }

    private String getRootPath() {
        EClass rootClass = ItemUtil.getTypeEClass((Type) query.getRootItemType());
        return rootClass.getName();
    }

    private boolean isVersionTablePopulationInProgress() {
        // Read on each call with a default of false, so an unset property never suppresses version
        // joins.
        return RepositoryServiceProperties.INSTANCE.getBooleanProperty("com.ibm.team.repository.service.internal.populatingVersionTables", //$NON-NLS-1$
                false);
    }

    /**
     * Skipped when multiple configurations are off, the root type is not configuration aware, or
     * version tables are being populated for an all-streams query; otherwise the version table's
     * STATE_ID is joined to the root's stateId and always included.
     */
    private void addRootVersionTableJoin(IJoinStep previousStep) throws InternalRepositoryException {

        if (!SimpleServerDescription.INSTANCE.isMultipleConfigurationsEnabled()) {
            // Repositories that are upgraded to NOT enableMultipleConfigurations will still have version tables,
            // but running queries should not reference those tables.  Instead, rely on persisted stateId in the main tables.
            return;
        }
        if (!query.isRootItemTypeConfigurationAware()) {
            return;
        }
        if (isVersionTablePopulationInProgress() &&
                query.getQueryAgainstAllStreams()) {
            return; // don't look at version tables while population in progress
        }
        Table versionTable = rootTableMap().getVersionTable();
        String versionTableColumnName = versionTable.getColumnName("STATE_ID"); //$NON-NLS-1$
        String rootColumnName = rootTableMap().getTable().getColumnName("stateId"); //$NON-NLS-1$
        JoinRelation relation = new JoinRelation(versionTableColumnName, rootColumnName);
        String path = addStep(getRootPath(), VERSION_PATH);
        String alias = nextTableAlias();
        boolean includeCommonConfiguration =query.getRootItemType().isStoreableInCommonConfiguration();
        IJoinStep rootVersionTableJoin = new JoinStep.Builder(mappingService, alias,
                                                                       path, previousStep,
                                                                       versionTable, relation)
                .setForceInclusion(true)
                .setIsVersionTableJoin(true)
                .setIncludeCommonConfiguration(includeCommonConfiguration)
                .buildIt();
        joins.add(rootVersionTableJoin);
        pathsToAliases.put(rootVersionTableJoin.path(), rootVersionTableJoin);
    }

    /**
     * create a join with the version table that corresponds to the item
     * identified by the itemRef tableMap
     * @param sourceTableAttribMap - the attribute of the source table which is an itemRef or itemId
     */
    private void addVersionTableJoin(FeatureMap sourceTableAttribMap, String attribPath) {

        if (!SimpleServerDescription.INSTANCE.isMultipleConfigurationsEnabled()) {
            // Repositories that are upgraded to NOT enableMultipleConfigurations will still have version tables,
            // but running queries should not reference those tables.  Instead, rely on persisted stateId in the main tables.
            return;
        }
        if (!sourceTableAttribMap.isItemRef()) {
            return;
        }

        EClass attribTargetClass = sourceTableAttribMap.getEReferenceType();
        if (ItemUtil.isBuiltinItem(attribTargetClass)) {
            return;
        }

        ItemType attribTargetType = ItemUtil.itemTypeFor(attribTargetClass);
        if (!attribTargetType.isConfigurationAware()) {
            return;
        }

        String pathToVersion = addStep(attribPath, VERSION_PATH);
        if (pathsToAliases.containsKey(pathToVersion)) {
            return;
        }

        if (isVersionTablePopulationInProgress() &&
                query.getQueryAgainstAllStreams()) {
            return; // don't look at version tables while population in progress
        }

        boolean rootCommonStoreable = query.getRootItemType().isStoreableInCommonConfiguration();
        // Reached only after the skips above, so a common-configuration root type fails only when
        // a configuration-aware item reference actually needs a version join.
        if (rootCommonStoreable) {
            throw new IllegalStateException("Should not query joining against types that can be stored in the common configuration"); //$NON-NLS-1$
        }

        // Drops the leading root name, e.g. "Foo.owner" becomes "owner", to match how the query
        // names its features.
        String featurePath = attribPath.substring(attribPath.indexOf('.') + 1);
        if (query.isAbsentOrOnlyInIsNullOrIsEmptyPredicate(featurePath)) {
            return;
        }

        ItemTableMap attribTargetTableMap = mappingService.getTableMapFor(attribTargetType);
        // The version join hangs off the step the attribute path maps to, joining that table's
        // stateId to the target type's version table STATE_ID.
        IJoinStep joinStepForMainJoin = pathsToAliases.get(attribPath);
        Table mainJoinTableTarget = joinStepForMainJoin.table();
        Table versionTable = attribTargetTableMap.getVersionTable();
        String versionTableColumnName = versionTable.getColumnName("STATE_ID"); //$NON-NLS-1$
        String mainJoinTableColumnName = mainJoinTableTarget.getColumnName("stateId"); //$NON-NLS-1$
        JoinRelation relation = new JoinRelation(mainJoinTableColumnName, versionTableColumnName);
        JoinStep newJoinStep = new JoinStep.Builder(mappingService, nextTableAlias(),
                                                                   pathToVersion, joinStepForMainJoin,
                                                                   versionTable, relation)
                .setForceInclusion(true) // we need this join
                .setIsVersionTableJoin(true)
                .buildIt();

        joins.add(newJoinStep);
        pathsToAliases.put(pathToVersion, newJoinStep);
    }
}
