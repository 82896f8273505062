/*
 * Turns a query predicate tree into SQL text appended to a JazzStringBuilder. toSqlOn starts from
 * the stored predicate, and addPredicate and addSimplePredicate pick one emitter per node type by
 * runtime class; AND/OR, NOT and grouping nodes recurse back through addPredicate. The emitters
 * share state inherited from AbstractSqlGenerator: the table joins, the set of used aliases, the
 * argument position map and the temp tables. Every feature path a predicate names is looked up in
 * tableJoins(), so those joins must be in place before toSqlOn runs. Many predicates become
 * correlated "exists (select 1 from ... x1 where ...)" subselects tied to the outer row by a join
 * step's equi-join, and Exists nodes hand off to a SubqueryGenerator.
 */
package com.ibm.team.repository.service.internal.query.sqlgen;

import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.internal.queryast.AstQuery;
import com.ibm.team.repository.common.internal.queryast.BasicComparison;
import com.ibm.team.repository.common.internal.queryast.BasicComparisonStateExtension;
import com.ibm.team.repository.common.internal.queryast.BinaryConditionalExpression;
import com.ibm.team.repository.common.internal.queryast.BinaryOp;
import com.ibm.team.repository.common.internal.queryast.Exists;
import com.ibm.team.repository.common.internal.queryast.FeaturePath;
import com.ibm.team.repository.common.internal.queryast.FilterElement;
import com.ibm.team.repository.common.internal.queryast.InList;
import com.ibm.team.repository.common.internal.queryast.InListStateExtension;
import com.ibm.team.repository.common.internal.queryast.InputArg;
import com.ibm.team.repository.common.internal.queryast.IsEmpty;
import com.ibm.team.repository.common.internal.queryast.IsMemberOf;
import com.ibm.team.repository.common.internal.queryast.IsMissing;
import com.ibm.team.repository.common.internal.queryast.IsNull;
import com.ibm.team.repository.common.internal.queryast.IsNullStateExtension;
import com.ibm.team.repository.common.internal.queryast.IsTypeOf;
import com.ibm.team.repository.common.internal.queryast.KeyExists;
import com.ibm.team.repository.common.internal.queryast.Like;
import com.ibm.team.repository.common.internal.queryast.LikeStateExtension;
import com.ibm.team.repository.common.internal.queryast.Literal;
import com.ibm.team.repository.common.internal.queryast.Not;
import com.ibm.team.repository.common.internal.queryast.Predicate;
import com.ibm.team.repository.common.internal.queryast.QueryDataElement;
import com.ibm.team.repository.common.internal.queryast.SimplePredicate;
import com.ibm.team.repository.common.internal.queryast.UnaryConditonalExpression;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.model.ItemType;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IMappingService;
import com.ibm.team.repository.service.internal.dataaccess.ItemTypesToDBIDs;
import com.ibm.team.repository.service.internal.db.util.JazzStringBuilder;
import com.ibm.team.repository.service.internal.rdbmap.ColumnMap;
import com.ibm.team.repository.service.internal.rdbmap.FeatureKind;
import com.ibm.team.repository.service.internal.rdbmap.FeatureMap;
import com.ibm.team.repository.service.internal.rdbmap.ItemTableMap;
import com.ibm.team.repository.service.internal.rdbmodel.Column;
import com.ibm.team.repository.service.internal.rdbmodel.Table;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.emf.ecore.EAttribute;

/**
 * Predicate generator used by the QueryGenerator process to add portions of predicate
 * structures to the SQL that it generates.
 */
public class PredicateGenerator extends AbstractSqlGenerator {

    /**
     * Root predicate rendered by toSqlOn. While it is null, addPredicate matches none of its type
     * tests and throws "Unknown predicate".
     */
    private Predicate fPredicate;
    /**
     * Not read for SQL here; generatorFor passes it to each SubqueryGenerator, so nested
     * subqueries keep the same parent generator.
     */
    private QueryGenerator fParentQueryGenerator;

    /**
     * Creates a generator using the given metadata provider manager and mapping service.
     */
    public PredicateGenerator(IComponentMetadataProviderManagerService cmpms, IMappingService mappingService) {
        super(cmpms, mappingService);
    }

    /*
     * @see AbstractSqlGenerator#toSqlOn(JazzStringBuilder)
     */
    @Override
    public void toSqlOn(JazzStringBuilder b) throws InternalRepositoryException {
        // The whole SQL comes from the single stored predicate; compound predicates expand
        // recursively from here.
        addPredicate(predicate(), b);
    }

    /**
     * Setter for the {@link #predicate()}.
     */
    public void predicate(Predicate p) {
        fPredicate = p;
    }

    /**
     * Getter for the predicate referenced by this object.
     */
    public Predicate predicate() {
        return fPredicate;
    }

    /**
     * Getter for the queryGenerator field.
     */
    public QueryGenerator parentQueryGenerator() {
        return fParentQueryGenerator;
    }

    /**
     * Setter for the queryGenerator field.
     */
    public void parentQueryGenerator(QueryGenerator g) {
        fParentQueryGenerator = g;
    }

    /**
     * Appends the SQL for the predicate passed in to the string builder on the end.
     */
    private void addPredicate(Predicate p, JazzStringBuilder b) throws InternalRepositoryException {
        // The first matching test wins, so the state-extension comparison is checked before
        // BasicComparison; a node that is both takes the key/value subselect path. Null or
        // unrecognised nodes raise an InternalRepositoryException.
        if (p instanceof BasicComparisonStateExtension)
            addBasicComparisonStateExtension((BasicComparisonStateExtension) p, b);
        else if (p instanceof BasicComparison)
            addBasicComparison((BasicComparison) p, b);
        else if (p instanceof BinaryConditionalExpression)
            addBinaryConditional((BinaryConditionalExpression) p, b);
        else if (p instanceof SimplePredicate)
            addSimplePredicate((SimplePredicate) p, b);
        else if (p instanceof UnaryConditonalExpression)
            addUnaryConditional((UnaryConditonalExpression) p, b);
        else
            throw new InternalRepositoryException(NLS.bind("Unknown predicate \"{0}\".", p));
    }

    /**
     * Appends the SQL for the simple predicate passed in to the string builder on the end.
     */
    private void addSimplePredicate(SimplePredicate p, JazzStringBuilder b) throws InternalRepositoryException {
        // Again the first match wins. The four state-extension forms come first, so a node that
        // matches both a state extension and its plain form gets the key/value rendering.
        if (p instanceof InListStateExtension)
            addInListStateExtension((InListStateExtension) p, b);
        else if (p instanceof IsNullStateExtension)
            addIsNullStateExtension((IsNullStateExtension) p, b);
        else if (p instanceof LikeStateExtension)
            addLikeStateExtension((LikeStateExtension) p, b);
        else if (p instanceof KeyExists)
            addKeyExists((KeyExists) p, b);
        else if (p instanceof InList)
            addInList((InList) p, b);
        else if (p instanceof IsEmpty)
            addIsEmpty((IsEmpty) p, b);
        else if (p instanceof IsMemberOf)
            addIsMemberOf((IsMemberOf) p, b);
        else if (p instanceof IsNull)
            addIsNull((IsNull) p, b);
        else if (p instanceof IsTypeOf)
            addIsOfType((IsTypeOf) p, b);
        else if (p instanceof Like)
            addLike((Like) p, b);
        else if (p instanceof IsMissing)
            addIsMissing((IsMissing) p, b);
        else if (p instanceof Exists)
            addExists((Exists) p, b);
        else
            throw new InternalRepositoryException(NLS.bind("Unknown predicate \"{0}\".", p));
    }

    /**
     * Appends the SQL related to the IsEmpty predicate passed in to the string builder on the end.
     */
    private void addIsEmpty(IsEmpty p, JazzStringBuilder b) throws InternalRepositoryException {
        // A non-negated IsEmpty renders as "not exists (...)" over the collection's target rows,
        // and a negated one as a bare "exists (...)".
        if (!p.isNot()) {
            b.space().append("not");
        }
        // The join step for the collection path supplies the correlation. The subselect lists the
        // path's target join table as x1 and, for a step that goes through a join table, adds the
        // step's own table as x2.
        IJoinStep s = tableJoins().joinStepFor(p.getFeature().getPath());
        b.append(" exists (").append("select ").append(1).append(" from ").append(
            toQualifiedName(tableJoins().targetJoinTable(p.getFeature().getPath()))).space().append("x1");
        if (s instanceof JoinStepWithJoinTable)
            b.commaSpace().append(toQualifiedName(s.table())).space().append("x2");
        b.append(" where ");
        ((JoinStep) s).equiJoinForSubselectOn(b);
        b.closeParen();
    }

    /**
     * Renders a correlated exists test against the repository's ITEM_TYPES table, aliased x1:
     * x1.ITEM_UUID must equal the item-id column of the feature's terminal type, qualified with
     * the alias from getTableAlias. "not" is prepended when the predicate is not negated.
     */
    private void addIsMissing(IsMissing p, JazzStringBuilder b) throws InternalRepositoryException {
        if (!p.isNot()) {
            b.space().append("not");
        }
        Path aPath = toPath(p.getFeature().getPath());
        // A feature with no path, or a helper path, cannot be tested. It becomes the constant "(1
        // <> 1)", which the non-negated form turns into "not (1 <> 1)".
        if (!p.getFeature().hasPath() || (aPath.isHelper())) {
            // We always fail
            b.space().append("(1 <> 1)");
        } else {
            // Check if the item id has a match in the item types table.
            Table itemTypesTable = getRepoTable("ITEM_TYPES");
            // The item-id feature map of the path's terminal type gives the column compared with
            // ITEM_UUID.
            FeatureMap map = aPath.getPathTerminalMap().getFeatureMap(RepositoryPackage.eINSTANCE.getItemHandle_ItemId());
            // The alias depends on the feature kind of the path's terminal map; see getTableAlias.
            String tableAlias = getTableAlias(p.getFeature());
            b.append(" exists (").append("select ").append(1).append(" from ").append(
                    itemTypesTable.getQualifiedName()).space().append("x1").append(" where ").append(
                    toQualifiedName("x1", "ITEM_UUID"))
                    .append(" = ").append(
                        toQualifiedName(tableAlias, map.getFirstAttributeColumn().getDbName()))
                    .closeParen();
        }
    }

    /**
     * Picks the join-step alias that qualifies a feature's column. Kinds 1 and 3 use the alias of
     * the step before the path's own step, kinds 2, 4 and 5 use the step's own alias, and any
     * other kind throws.
     */
    private String getTableAlias(FeaturePath featurePath) throws InternalRepositoryException {
        Path aPath = toPath(featurePath.getPath());
        IJoinStep s = tableJoins().joinStepFor(featurePath.getPath());
        FeatureKind featureKind = aPath.getPathTerminalMap().getKind();
        switch (featureKind.getValue()) {
        case 1:
        case 3:
            return s.previous().alias();

        case 2:
        case 4:
        case 5:
            return s.alias();
        }
        // Reached only for kind values outside the five handled cases.
        throw new InternalRepositoryException(MessageFormat.format("Unsupported feature kind \"{0}\"", featureKind));
    }

    /**
     * Appends the SQL related to the Exists predicate passed in to the string builder on the end.
     */
    private void addExists(Exists p, JazzStringBuilder b) throws InternalRepositoryException {
        // Unlike IsEmpty and IsMissing, "not" is added only when the Exists node is negated.
        if (p.isNot()) {
            b.space().append("not");
        }

        b.append(" exists (");
        SubqueryGenerator g;
        // The side rooted at the outer query's root item type (compared by reference) becomes the
        // parent correlation variable. The other side becomes the subquery's correlation target;
        // when the left side is not rooted there, the sides are swapped.
        if (p.joinLHS().getPathRootItemType() == query().getRootItemType())
            g = generatorFor(p, p.joinLHS(), p.joinRHS());
        else
            g = generatorFor(p, p.joinRHS(), p.joinLHS());
        // The subquery writes its complete select between the parentheses opened and closed here.
        g.toSqlOn(b);
        b.closeParen();
    }

    /**
     * Sets up a nested generator. Its query comes from the Exists node with the node's filter, it
     * is correlated from corrParentVar in the outer query to corrVarTarget in the inner one, and
     * it has the same parent generator and argument position map as this generator. The
     * correlation target's path goes into extraPaths next to the filter's paths.
     */
    private SubqueryGenerator generatorFor(Exists p, FeaturePath corrParentVar, FeaturePath corrVarTarget) {
        SubqueryGenerator g = new SubqueryGenerator(cmpms, mappingService, locale());
        AstQuery q = p.createQuery();
        q.filter(p.filter());
        // propagate "isQueryAgainstAllStreams" to sub query generators
        q.setQueryAgainstAllStreams(query().getQueryAgainstAllStreams());
        // The parent correlation is set before the correlation target and before query(q) is
        // assigned, which is the order the nested generator receives them.
        g.parentCorrelation(corrParentVar);
        g.correlation(corrVarTarget);
        g.parentQueryGenerator(parentQueryGenerator());
        g.extraPaths().add(corrVarTarget.getPath());
        g.argPositionMap(argPositionMap());
        g.query(q);
        return g;
    }

    /**
     * Appends the SQL related to the IsMemberOf predicate passed in to the string builder on the end.
     */
    private void addIsMemberOf(IsMemberOf p, JazzStringBuilder b) throws InternalRepositoryException {
        // Two shapes are possible. A collection stored through a join table is tested against that
        // join table with the step's membership equi-join. Otherwise the subselect runs over the
        // step's target table, correlated with the outer row and then compared on the collection
        // column.
        if (p.isNot()) {
            b.space().append("not");
        }
        b.append(" exists (").append("select ").append(1).append(" from ");

        // The join step for the collection path decides both the table listed as x1 and how it is
        // correlated with the outer row.
        IJoinStep s = tableJoins().joinStepFor(p.getCollectionPath().getPath());
        if (s instanceof JoinStepWithJoinTable) {
            JoinStepWithJoinTable sj = (JoinStepWithJoinTable) s;
            b.append(toQualifiedName(sj.joinTable())).space().append("x1").append(" where ");
            // The element SQL from isMemberOfSingleValueColumn is passed in so the join-table step
            // can compare it with its element column.
            sj.equiJoinForSubselectInIsMemberOn(b, isMemberOfSingleValueColumn(p));
        } else {
            b.append(toQualifiedName(((JoinStep) s).targetTable())).space().append("x1").append(" where ");
            ((JoinStep) s).equiJoinForSubselectOn(b);
            b.append(" and ");
            String collectionPath = p.getCollectionPath().getPath();
            Column collectionCol = getColumn(collectionPath);
            // The relation holds only the collection column; equiJoinOn gets the element SQL and
            // the alias x1 to build the comparison.
            JoinRelation rel = new JoinRelation(collectionCol, (Column) null);
            rel.equiJoinOn(b, "x1", isMemberOfSingleValueColumn(p));
        }
        b.closeParen();
    }

    /**
     * Builds the SQL for the single value whose membership in the collection is tested.
     */
    private List<String> isMemberOfSingleValueColumn(IsMemberOf p) throws InternalRepositoryException {
        // Returns a one-element list holding the SQL for the tested element. A feature path
        // becomes alias.column, with the alias chosen by getTableAlias and recorded in
        // aliasesUsed(). Any other element, such as a literal or input argument, is rendered by
        // addQueryDataElement.
        JazzStringBuilder b = new JazzStringBuilder(20);
        List<String> element = new ArrayList<String>();
        if (p.getElementPath() instanceof FeaturePath) {
            FeaturePath fp = (FeaturePath) p.getElementPath();
            String a = getTableAlias(fp);
            aliasesUsed().add(a);
            Column column = getColumn(fp.getPath());
            b.append(toQualifiedName(a, column.getDbName()));
        } else {
            addQueryDataElement(p.getElementPath(), b);
        }
        element.add(b.toString());
        return element;
    }

    /**
     * Appends the SQL related to the IsNull predicate passed in to the string builder on the end.
     */
    private void addIsNull(IsNull p, JazzStringBuilder b) throws InternalRepositoryException {
        // Inlined reference fields are tested through their own column.
        if (isInLinedRef(p.getFeature().getPath())) {
            addInLinedRefFieldColumn(p.getFeature(), b);
        } else {
            // The non-inlined case goes through the generic element renderer; the trailing true is
            // that renderer's own option.
            addQueryDataElement(p.getFeature(), b, true);
        }
        // Produces a postfix test such as "<column> is not null " (note the trailing space), so
        // the operand must already be in the builder.
        b.append(" is");
        if (p.isNot()) {
            b.space().append("not");
        }
        b.append(" null").space();
    }

    /**
     * Three cases, chosen by the feature path. An empty path compares the root row's type; a
     * single-valued path compares the referenced target's type in the outer row; a multi-valued
     * path uses an exists subselect over the collection rows. In the first two cases negation is
     * written as "<>" and in the third as "not exists".
     */
    private void addIsOfType(IsTypeOf p, JazzStringBuilder b) throws InternalRepositoryException {
        if (p.getFeature().getPath().length() == 0) {
            // An empty path means the test applies to the query's root item itself.
            IItemType rootType = p.getFeature().getPathRootItemType();
            ItemTableMap itemMap = mappingService.getTableMapFor(rootType);
            ColumnMap discrimCol = itemMap.getInheritanceDiscriminatorColumn();
            // With a discriminator column the root row's stored type is compared, using the alias
            // that tableJoins() gives for the empty path. Without one, the root type's own DB id
            // is emitted as a constant, so "id = id" holds only when the requested type is the
            // root type.
            if (discrimCol != null) {
                // There is a discriminator column.
                b.append(toQualifiedName(tableJoins().tableAlias(""), discrimCol.getDbName()));
            } else {
                // NO discriminator column. Check against base type.
                b.append(ItemTypesToDBIDs.INSTANCE.getDBID(rootType));
            }
            if (p.isNot()) {
                b.append(" <> ");
            } else {
                b.append(" = ");
            }
            // IItemType comparison.
            addIsOfTypeItemType(p, b);
        } else {
            Path aPath = toPath(p.getFeature().getPath());
            if (aPath.isSingle()) {
                FeatureMap featureMap = aPath.getPathTerminalMap();
                // The reference discriminator column, if present, records the concrete type of the
                // referenced item. Without it the declared reference type's DB id becomes a
                // constant on the left-hand side.
                ColumnMap discrimCol = aPath.getPathTerminalMap().getReferenceDiscriminatorColumn();
                if (discrimCol == null) {
                    // No referenceDiscriminator column so just use target's item type to compare.
                    b.append(ItemTypesToDBIDs.INSTANCE.getDBID(featureMap.getEReferenceType()));
                } else {
                    // The discriminator's alias is looked up by the table that owns the column,
                    // which can differ from the path's last join step.
                    b.append(toQualifiedName(tableJoins().tableAlias(discrimCol.getColumn().getTable()), discrimCol
                        .getDbName()));
                }
                if (p.isNot()) {
                    b.append(" <> ");
                } else {
                    b.append(" = ");
                }
                // IItemType comparison.
                addIsOfTypeItemType(p, b);
            } else {
                if (p.isNot()) {
                    b.space().append("not");
                }
                b.append(" exists (").append("select ").append(1).append(" from ");

                IJoinStep s = tableJoins().joinStepFor(p.getFeature().getPath());
                // Only JoinStep instances can be turned into this subselect.
                if (s instanceof JoinStep) {
                    JoinStep sj = (JoinStep) s;
                    Table targetTable = null;
                    // A step that goes through a join table searches the join table itself and
                    // correlates through hiddenTableEquiJoinOn with alias x1. A plain step
                    // searches its own table with the usual subselect equi-join.
                    if (s instanceof JoinStepWithJoinTable) {
                        targetTable = ((JoinStepWithJoinTable) s).joinTable();
                    } else {
                        targetTable = sj.table();
                    }
                    b.append(toQualifiedName(targetTable)).space().append("x1").append(" where ");
                    if (s instanceof JoinStepWithJoinTable) {
                        ((JoinStepWithJoinTable) s).hiddenTableEquiJoinOn(b, "x1");
                    } else {
                        sj.equiJoinForSubselectOn(b);
                    }

                    b.append(" and ");
                    FeatureMap featureMap = aPath.getPathTerminalMap();
                    // Within the subselect the discriminator is read from x1, the collection row,
                    // and not from an outer alias.
                    ColumnMap discrimCol = aPath.getPathTerminalMap().getReferenceDiscriminatorColumn();
                    if (discrimCol == null) {
                        // No referenceDiscriminator column so just use target's item type to compare.
                        b.append(ItemTypesToDBIDs.INSTANCE.getDBID(featureMap.getEReferenceType()));
                    } else {
                        b.append(toQualifiedName("x1", discrimCol.getDbName()));
                    }
                    // Always "=" in this branch: negation was already written as "not exists".
                    b.append(" = ");
                    addIsOfTypeItemType(p, b);
                    b.closeParen();
                } else {
                    // Not yet implemented.
                    throw new RuntimeException("not yet implemented");
                }
            }
        }
        return;
    }

    /**
     * Emits the right-hand type of an IsTypeOf comparison. A Literal is parsed into an ItemType
     * and written as its numeric DB id, and abstract types are rejected with an exception. An
     * InputArg is bound as a parameter. Any other element type throws.
     */
    private void addIsOfTypeItemType(IsTypeOf p, JazzStringBuilder b) throws InternalRepositoryException {
        FilterElement type = p.getType();
        if (type instanceof Literal) {
            ItemType aType = ItemUtil.string2ItemType(((Literal) p.getType()).getStringValue());
            if (aType.isAbstract()) {
                throw new InternalRepositoryException(
                    NLS
                        .bind(
                            "The IItemType parameter ''{0}'' cannot be used as the argument to an _isTypeOf predicate because ''{0}'' is an abstract type",
                            aType.getName()));
            }
            int id = ItemTypesToDBIDs.INSTANCE.getDBID(aType);
            b.append(id);
        } else if (type instanceof InputArg) {
            addInputArg((InputArg) type, b);
        } else {
            throw new InternalRepositoryException(NLS.bind(
                "The filter element type \"{0}\" cannot be used as the type element in a IsTypeOf predicate.", type
                    .getClass()));
        }
    }

    /**
     * Builds a Path for "itemId" on the query's root item type and returns the DB name of the
     * first mapped column; a path with no column maps would fail at get(0).
     */
    protected String itemIdColumnName() throws InternalRepositoryException {
        Path p = new Path(mappingService, "itemId", query().getRootItemType());
        List colMaps = p.getColumnMapsForPath();
        return ((ColumnMap) colMaps.get(0)).getColumn().getDbName();
    }

    /**
     * Appends the SQL related to the Like predicate passed in to the string builder on the end.
     */
    private void addLike(Like p, JazzStringBuilder b) throws InternalRepositoryException {
        // The ignore-case form is delegated as a whole, so it skips the truncated URL column check
        // that the case-sensitive form may add.
        if (p.isIgnoreCase()) {
            addIgnoreCaseLike(p, b);
        } else {
            // When URLs are hashed, a non-negated like tests the truncated URL column first and
            // joins it with " and " before the full expression's like.
            if (!p.isNot() && checkUriTruncatedColumn(p)) {
                addCheckUriTruncatedColumn(p, b);
            }
            // The case-sensitive form renders as "<expr> [not] like <pattern> [escape <e>]", with
            // the dialect wrapping applied to the pattern by addPatternAndEscape.
            addQueryDataElement(p.getExpression(), b);
            if (p.isNot()) {
                b.space().append("not");
            }
            b.space().append("like").space();
            addPatternAndEscape(p, b);
        } // not ignore case
    } // addLike

    // Whether a like on a hashed URL feature also needs a check against the truncated URL column.
    private boolean checkUriTruncatedColumn(Like p) throws InternalRepositoryException {
        // True only when the DB provider needs URL hashes, JPI mappings exist, and the like
        // expression is a URL feature path that is hashed.
        if (!getDbProvider().needsUrlHashes()) {
            return false;
        }
        if (!hasJPIMappings()) {
            return false;
        }
        return isUrlFeaturePath(p.getExpression());
    }

    /**
     * Emits "<alias>.<URL_TRUN column> like <prefix> and ". The alias is that of the URI mapping
     * table join for the expression's path, and it is recorded as used. The caller then appends
     * the full like on the untruncated expression after the " and ".
     */
    private void addCheckUriTruncatedColumn(Like p, JazzStringBuilder b) throws InternalRepositoryException {
        // Get the join step. The alias and the column name come from this.

        FeaturePath path = (FeaturePath) p.getExpression();
        String mappingTablePath = tableJoins().getPathForURIMappingTableJoin(path.getPath());
        Table uriQueryTable = findURIQueryTable(mappingService);
        String urlTrunColumn = uriQueryTable.getColumnName("URL_TRUN");
        String a = getAlias(mappingTablePath);
        aliasesUsed().add(a);
        String qualifiedName = toQualifiedName(a, urlTrunColumn);

        b.append(qualifiedName);
        b.space().append("like").space();

        // The provider's truncation limit is inlined as a number inside the case expression below.
        String truncationLimit = (new Integer(getDbProvider().getQueryableStringColumnTruncationLimit())).toString();

        // build the left operand
        JazzStringBuilder tempBuilder = new JazzStringBuilder();
        // The prefix is left(pattern, n). If the pattern's first '%' sits at 1-based position p
        // and p < limit, n = p; if p >= limit or there is no '%', n = limit. Example with limit
        // 100: 'abc%' gives p = 4, so left keeps 'abc%'. A pattern with no '%' is cut to 100
        // characters.
        tempBuilder.append("left(");
        // The pattern's SQL is written four times in this expression, once for left() and three
        // times for charindex().
        addQueryDataElement(p.getPattern(), tempBuilder);
        tempBuilder.append(", case when charindex('%', ");
        addQueryDataElement(p.getPattern(), tempBuilder);
        tempBuilder.append(") >= ").append(truncationLimit).space().append(" then ").space().append(truncationLimit)
            .space();
        tempBuilder.append("when charindex('%', ");
        addQueryDataElement(p.getPattern(), tempBuilder);
        tempBuilder.append(") = 0 ").append(" then ").space().append(truncationLimit).space();
        tempBuilder.append("else charindex('%', ");
        addQueryDataElement(p.getPattern(), tempBuilder);
        tempBuilder.append(") end)");

        // push it through the add pattern and escape logic
        addPatternAndEscape(p, b, tempBuilder.toString());
        b.space().append(" and ");
    }

    /**
     * Renders the pattern into a separate builder so the dialect-specific code can embed its SQL
     * as a string.
     */
    private void addPatternAndEscape(Like p, JazzStringBuilder b) throws InternalRepositoryException {
        JazzStringBuilder tempBuilder = new JazzStringBuilder();
        addQueryDataElement(p.getPattern(), tempBuilder);
        addPatternAndEscape(p, b, tempBuilder.toString());
    }

    private void addPatternAndEscape(Like p, JazzStringBuilder b, String enclosedSql)
            throws InternalRepositoryException {
        // On SQL Server the '[' characters of the pattern are escaped as well.
        if (isSqlServer()) {
            addSqlServerPatternAndEscape(p, b, enclosedSql);
        } else {
            // Other databases get the pattern unchanged, followed by an optional escape clause.
            b.append(enclosedSql);
            addEscape(p.getEscape(), b);
        }
    }

    /**
     * Wraps the pattern as "REPLACE(<pattern>, N'[', N'<es>[') ESCAPE N'<es>'", so each '[' in the
     * pattern is preceded by the escape character and matched literally. With no escape given, es
     * is '[': 'a[b%' becomes REPLACE(..., N'[', N'[[') ESCAPE N'['. A single-quote escape is
     * doubled to keep the N'...' literals valid, and an escape that is not a Literal throws.
     */
    private void addSqlServerPatternAndEscape(Like p, JazzStringBuilder b, String enclosedSql)
            throws InternalRepositoryException {
        String es = null;
        b.append("REPLACE(");
        if (p.getEscape() != null) {
            if (p.getEscape() instanceof Literal) {
                es = ((Literal) p.getEscape()).getStringValue();
                if (es.equals("'")) {
                    es = "''";
                }
            } else {
                throw new InternalRepositoryException(
                    "An input argument as an escape char in the SQL server is not yet supported.");
            }
        } else {
            es = "[";
        }
        b.append(enclosedSql).append(", N'[', N'").append(es).append("[') ESCAPE N'").append(es).append("'");
    }

    /**
     * Nothing is appended when the like has no escape element. On Oracle the escape SQL is wrapped
     * as substr(<escape>, 2, 1), which keeps only its second character.
     */
    private void addEscape(QueryDataElement anElement, JazzStringBuilder b) throws InternalRepositoryException {
        if (anElement != null) {
            b.append(" escape ");
            if (isOracle()) {
                b.append(" substr(");
            }
            addQueryDataElement(anElement, b);
            if (isOracle()) {
                b.append(", 2, 1)");
            }
        }
    }

    /**
     * Appends the SQL related to the Like predicate passed in to the string builder on the end.
     */
    private void addIgnoreCaseLike(Like p, JazzStringBuilder b) throws InternalRepositoryException {
        // Upper-cases both operands: "upper(<expr>) [not] like upper(<pattern>) [escape <e>]". The
        // escape element is not upper-cased, and neither the SQL Server REPLACE wrapping nor the
        // truncated URL check is used here.
        addUpper(p.getExpression(), b);
        if (p.isNot()) {
            b.space().append("not");
        }
        b.space().append("like").space();
        // An input-argument pattern goes through its own path so it can receive a DB2 cast inside
        // upper().
        if (p.getPattern() instanceof InputArg) {
            addUpperForIgnoreCaseLike((InputArg) p.getPattern(), b);
        } else {
            addUpper(p.getPattern(), b);
        }

        addEscape(p.getEscape(), b);
    }

    private void addUpperForIgnoreCaseLike(InputArg arg, JazzStringBuilder b) throws InternalRepositoryException {
        // Produces "upper(<arg>)", with the argument cast on DB2 and bound as-is elsewhere.
        b.append("upper(");
        if (isDB2()) {
            // On DB2 the input argument is cast before upper() is applied.
            addString32kCastOnInputArg(arg, b);
        }
        else {
            addInputArg(arg, b);
        }
        b.closeParen();
    }

    /**
     * Appends the SQL related to the InList predicate passed in to the string builder on the end.
     */
    private void addInList(InList p, JazzStringBuilder b) throws InternalRepositoryException {
        // An InList that has an input value source is rendered against a temp table instead of an
        // inline value list.
        if (p.getInputValueSource() != null) {
            addInListAsTempTable(p, b);
            return;
        }

        addQueryDataElement(p.getField(), b);
        if (p.isNot()) {
            b.space().append("not");
        }
        // Inline form: "<field> [not] in(v1, v2, ...)", with values in list order and separated by
        // ", ".
        b.space().append(" in").openParen();
        Iterator it = p.getValues().iterator();
        while (it.hasNext()) {
            QueryDataElement each = (QueryDataElement) it.next();
            // A null literal becomes a null cast to the field column's DB type, so the field must
            // be a FeaturePath for this cast to work.
            if (each instanceof Literal && (((Literal) each).getStringValue() == null)) {
                addNullCast((FeaturePath) p.getField(), b);
            } else {
                addQueryDataElement(each, b);
            }
            if (it.hasNext()) {
                b.commaSpace();
            }
        }
        b.closeParen();
    }

    /**
     * Renders "[not] exists (select 1 from <temp table> x1 where x1.INPUT_ARG_COL = <field>)"; the
     * temp table name is looked up by the predicate's input value source.
     */
    private void addInListAsTempTable(InList p, JazzStringBuilder b) throws InternalRepositoryException {
        if (p.isNot()) {
            b.space().append("not");
        }
        b.append(" exists (").append("select ").append(1).append(" from ").append(
            tempTables().get(p.getInputValueSource())).space().append("x1").append(" where ").append(
            toQualifiedName("x1", "INPUT_ARG_COL")).append(" = ");
        addQueryDataElement(p.getField(), b);
        b.closeParen();
    }

    /**
     * Produces "cast( null as <DB type of the path's column>)".
     */
    private void addNullCast(FeaturePath p, JazzStringBuilder b) throws InternalRepositoryException {
        b.append("cast(").append(" null").append(" as ").append(getColumn(p.getPath()).getDbType()).closeParen();
    }

    /**
     * Appends the SQL related to the BasicComparison state extension predicate
     * passed in to the string builder on the end.
     */
    private void addBasicComparisonStateExtension(BasicComparisonStateExtension p, JazzStringBuilder b)
            throws InternalRepositoryException {
        // A state extension is treated as a key/value collection: for a path "p" the key and value
        // columns come from paths "p.key" and "p.value". The result is "exists (select 1 from
        // <step table> x1 where <correlation> and x1.<key> = <key> and x1.<value> <op> <rhs>)". No
        // negation is written for this predicate.
        FeaturePath aFeaturePath = (FeaturePath) p.getLhs();
        String aPath = aFeaturePath.getPath();
        JazzStringBuilder b1 = new JazzStringBuilder();
        b1.append(aPath).append(".key");
        String keyPath = b1.toString();
        // The builder is cleared and reused to build the value path.
        b1.setLength(0);
        b1.append(aPath).append(".value");
        String valuePath = b1.toString();

        // The step's table holds the key/value rows and becomes alias x1 in the subselect.
        JoinStep s = (JoinStep) tableJoins().joinStepFor(aFeaturePath.getPath());

        b.append(" exists (").append("select ").append(1).append(" from ")
            .append(toQualifiedName(s.table())).space().append("x1").append(" where ");
        s.equiJoinForSubselectOn(b);
        b.append(" and ").append(toQualifiedName("x1", getColumn(keyPath).getDbName())).append(" = ");
        addQueryDataElement(p.getKey(), b);
        b.append(" and ").append(toQualifiedName("x1", getColumn(valuePath).getDbName()));
        // The operator's mathematical form, such as "=" or "<", is placed between the value column
        // and the right-hand side.
        b.space().append(p.getOperator().getMathematicalOperator()).space();
        addQueryDataElement(p.getRhs(), b);

        b.closeParen();
    }

    /**
     * Same key/value subselect shape as the comparison form, but the value test is "x1.<value> is
     * [not] null". Negation therefore applies to the value, not to whether the key exists.
     */
    private void addIsNullStateExtension(IsNullStateExtension p, JazzStringBuilder b) throws InternalRepositoryException {
        String aPath = p.getFeature().getPath();

        JazzStringBuilder b1 = new JazzStringBuilder();
        b1.append(aPath).append(".key");
        String keyPath = b1.toString();
        b1.setLength(0);
        b1.append(aPath).append(".value");
        String valuePath = b1.toString();

        JoinStep s = (JoinStep) tableJoins().joinStepFor(aPath);

        b.append(" exists (").append("select ").append(1).append(" from ")
            .append(toQualifiedName(s.table())).space().append("x1").append(" where ");
        s.equiJoinForSubselectOn(b);
        b.append(" and ").append(toQualifiedName("x1", getColumn(keyPath).getDbName())).append(" = ");
        addQueryDataElement(p.getKey(), b);
        b.append(" and ").append(toQualifiedName("x1", getColumn(valuePath).getDbName()));
        b.append(" is");
        if (p.isNot()) {
            b.space().append("not");
        }
        b.append(" null").closeParen();
    }

    /**
     * Only the key column is tested: "[not] exists (select 1 from <table> x1 where <correlation>
     * and x1.<key> = <key>)". Negation sits outside the exists.
     */
    private void addKeyExists(KeyExists p, JazzStringBuilder b) throws InternalRepositoryException {
        String aPath = p.getFeature().getPath();

        JazzStringBuilder b1 = new JazzStringBuilder();
        b1.append(aPath).append(".key");
        String keyPath = b1.toString();

        JoinStep s = (JoinStep) tableJoins().joinStepFor(aPath);

        if (p.isNot()) {
            b.space().append("not");
        }
        b.append(" exists (").append("select ").append(1).append(" from ").append(
            toQualifiedName(s.table())).space().append("x1").append(" where ");
        s.equiJoinForSubselectOn(b);
        b.append(" and ").append(toQualifiedName("x1", getColumn(keyPath).getDbName())).append(" = ");
        addQueryDataElement(p.getKey(), b);
        b.closeParen();
    }

    /**
     * Appends the SQL related to the InList state extension predicate passed in to the string builder on the end.
     */
    private void addInListStateExtension(InListStateExtension p, JazzStringBuilder b) throws InternalRepositoryException {
        // For the row with the matching key, tests "x1.<value> [not] in(...)". Unlike the plain
        // InList, null literals get no cast and no temp-table form is used.
        String aPath = ((FeaturePath) p.getField()).getPath();

        JazzStringBuilder b1 = new JazzStringBuilder();
        b1.append(aPath).append(".key");
        String keyPath = b1.toString();
        b1.setLength(0);
        b1.append(aPath).append(".value");
        String valuePath = b1.toString();

        JoinStep s = (JoinStep) tableJoins().joinStepFor(aPath);

        b.append(" exists (").append("select ").append(1).append(" from ").append(toQualifiedName(s.table())).space()
            .append("x1").append(" where ");
        s.equiJoinForSubselectOn(b);
        b.append(" and ").append(toQualifiedName("x1", getColumn(keyPath).getDbName())).append(" = ");
        addQueryDataElement(p.getKey(), b);
        b.append(" and ").append(toQualifiedName("x1", getColumn(valuePath).getDbName()));
        if (p.isNot()) {
            b.space().append("not");
        }
        b.space().append(" in").openParen();
        Iterator it = p.getValues().iterator();
        while (it.hasNext()) {
            addQueryDataElement((QueryDataElement) it.next(), b);
            if (it.hasNext()) {
                b.commaSpace();
            }
        }
        // The first close ends the value list and the second ends the exists subselect.
        b.closeParen().closeParen();
    }

    /**
     * Appends the SQL related to the Like state extension predicate passed in to the string builder on the end.
     */
    private void addLikeStateExtension(LikeStateExtension p, JazzStringBuilder b) throws InternalRepositoryException {
        // Finds the row with the matching key and applies the like to its value column inside the
        // exists subselect. The ignore-case and case-sensitive variants mirror addIgnoreCaseLike
        // and addLike.
        String aPath = ((FeaturePath) p.getExpression()).getPath();

        JazzStringBuilder b1 = new JazzStringBuilder();
        b1.append(aPath).append(".key");
        String keyPath = b1.toString();
        b1.setLength(0);
        b1.append(aPath).append(".value");
        String valuePath = b1.toString();

        JoinStep s = (JoinStep) tableJoins().joinStepFor(aPath);
        b.append(" exists (").append("select ").append(1).append(" from ").append(
            toQualifiedName(s.table())).space().append("x1").append(" where ");
        s.equiJoinForSubselectOn(b);
        b.append(" and ").append(toQualifiedName("x1", getColumn(keyPath).getDbName())).append(" = ");
        addQueryDataElement(p.getKey(), b);
        b.append(" and ");
        if (p.isIgnoreCase()) {
            addIgnoreCaseLikeStateExtension("x1", valuePath, p, b);
        } else {
            addLikeStateExtension("x1", valuePath, p, b);
        }
        b.closeParen();
    }

    /**
     * Upper-cases the value column and the pattern, writes the escape unchanged, and leaves the
     * negation on the like itself.
     */
    private void addIgnoreCaseLikeStateExtension(String alias, String valuePath, LikeStateExtension p, JazzStringBuilder b)
            throws InternalRepositoryException {
        b.append("upper(").append(toQualifiedName(alias, getColumn(valuePath).getDbName())).append(")");
        if (p.isNot()) {
            b.space().append("not");
        }
        b.space().append("like").space();
        if (p.getPattern() instanceof InputArg) {
            addUpperForIgnoreCaseLike((InputArg) p.getPattern(), b);
        } else {
            addUpper(p.getPattern(), b);
        }
        addEscape(p.getEscape(), b);
    }

    /**
     * The case-sensitive variant applies the same dialect pattern escaping as addLike but skips
     * the truncated URL column check.
     */
    private void addLikeStateExtension(String alias, String valuePath, LikeStateExtension p, JazzStringBuilder b)
            throws InternalRepositoryException {
        b.append(toQualifiedName(alias, getColumn(valuePath).getDbName()));

        if (p.isNot()) {
            b.space().append("not");
        }
        b.space().append("like").space();
        addPatternAndEscape(p, b);
    }

    /**
     * Appends the SQL related to the binary conditional passed in to the string builder on the end.
     */
    private void addBinaryConditional(BinaryConditionalExpression p, JazzStringBuilder b) throws InternalRepositoryException {
        // Flattens chains of the same operator into one parenthesised list. For example, a AND (b
        // AND c) yields the terms [a, b, c] and renders as "(a <op> b <op> c)" using op.getName().
        // With a AND (b OR c) the OR node stays a single term and renders in its own parentheses.
        // There are always at least two terms.
        BinaryOp op = p.getOperator();
        List<Predicate> terms = new ArrayList<Predicate>();
        gatherANDorORTerms(p.getLhs(), op, terms);
        gatherANDorORTerms(p.getRhs(), op, terms);
        String opName = op.getName();
        b.openParen();
        addPredicate(terms.get(0), b);
        for (int ndx = 1; ndx < terms.size(); ndx++) {
            b.space();
            b.append(opName);
            b.space();
            addPredicate(terms.get(ndx), b);
        }
        b.closeParen();
    }

    /**
     * Recursion stops at any node that is not a binary conditional or that uses a different
     * operator; operators are compared with equals.
     */
    private void gatherANDorORTerms(Predicate p, BinaryOp op, List<Predicate> terms) {
        if (!(p instanceof BinaryConditionalExpression)) {
            terms.add(p);
            return;
        }
        BinaryConditionalExpression bce = (BinaryConditionalExpression) p;
        if (bce.getOperator().equals(op)) {
            gatherANDorORTerms(bce.getLhs(), op, terms);
            gatherANDorORTerms(bce.getRhs(), op, terms);
        } else {
            terms.add(p);
        }
    }

    /**
     * Appends the SQL related to the unary conditional passed in to the string builder on the end.
     */
    private void addUnaryConditional(UnaryConditonalExpression p, JazzStringBuilder b) throws InternalRepositoryException {
        // Not renders as a "not " prefix without extra parentheses, relying on the operand's own
        // rendering. Every other unary kind is wrapped in parentheses.
        if (p instanceof Not) {
            b.append("not").space();
            addPredicate(p.getPredicate(), b);
        } else {
            b.openParen();
            addPredicate(p.getPredicate(), b);
            b.closeParen();
        }
    }

    /**
     * Appends the SQL related to the basic comparison passed in to the string builder on the end.
     */
    private void addBasicComparison(BasicComparison p, JazzStringBuilder b) throws InternalRepositoryException {
        // When both sides are input arguments, the left one is cast before the comparison; see
        // addBasicComparisonTwoStringInputArgs.
        if (p.getLhs() instanceof InputArg && p.getRhs() instanceof InputArg) {
            addBasicComparisonTwoStringInputArgs(p, b);
        } else {
            // For a hashed URL feature the comparison becomes "((<alias>.<URL_SHA1><op><hash of
            // other side>) and (<regular comparison>))". The hash test runs on the URI mapping
            // table's column, and the full comparison still follows it.
            if (useHashedComparison(p)) {
                b.openParen();
                if (isUrlFeaturePath(p.getLhs())) {
                    FeaturePath lhs = (FeaturePath) p.getLhs();
                    b.openParen();
                    String path = tableJoins().getPathForURIMappingTableJoin(lhs.getPath());
                    String alias = getAlias(path);
                    aliasesUsed().add(alias);
                    b.append(alias).dot();
                    Table uriQueryTable = findURIQueryTable(mappingService);
                    String urlColumn = uriQueryTable.getColumnName("URL_SHA1");
                    // The operator is appended with no surrounding spaces, and the other operand
                    // is rendered into its own builder so the DB provider can wrap it in its hash
                    // conversion SQL.
                    b.append(urlColumn).append(p.getOperator().getMathematicalOperator());
                    JazzStringBuilder rhsBuilder = new JazzStringBuilder();
                    addQueryDataElement(p.getRhs(), rhsBuilder);
                    b.append(getDbProvider().getSqlConvertToHash(rhsBuilder.toString(), true));
                    b.closeParen();
                    b.space().append("and").space();
                }
                // Mirror of the left-side case: here the URL feature is on the right, so the left
                // operand is the one hashed.
                if (isUrlFeaturePath(p.getRhs())) {
                    FeaturePath rhs = (FeaturePath) p.getRhs();
                    b.openParen();
                    String path = tableJoins().getPathForURIMappingTableJoin(rhs.getPath());
                    String alias = getAlias(path);
                    aliasesUsed().add(alias);
                    b.append(alias).dot();
                    Table uriQueryTable = findURIQueryTable(mappingService);
                    String urlColumn = uriQueryTable.getColumnName("URL_SHA1");
                    b.append(urlColumn).append(p.getOperator().getMathematicalOperator());
                    JazzStringBuilder rhsBuilder = new JazzStringBuilder();
                    addQueryDataElement(p.getLhs(), rhsBuilder);
                    b.append(getDbProvider().getSqlConvertToHash(rhsBuilder.toString(), true));
                    b.closeParen();
                    b.space().append("and").space();
                }
                addRegularBasicComparison(p, b);
                b.closeParen();
            } else {
                addRegularBasicComparison(p, b);
            }
        }
    }

    /**
     * True only when the provider needs URL hashes, JPI mappings exist, and exactly one side is a
     * URL feature path. When both sides are URL features the plain comparison is used.
     */
    private boolean useHashedComparison(BasicComparison p) throws InternalRepositoryException {
        if (!getDbProvider().needsUrlHashes()) {
            return false;
        }

        if (!hasJPIMappings()) {
            return false;
        }

        boolean lhsIsUrlFeature = isUrlFeaturePath(p.getLhs());
        boolean rhsIsUrlFeature = isUrlFeaturePath(p.getRhs());

        if (lhsIsUrlFeature && rhsIsUrlFeature) {
            return false;
        }

        if (lhsIsUrlFeature) {
            return true;
        }
        if (rhsIsUrlFeature) {
            return true;
        }
        return false;
    }

    /**
     * True only for a FeaturePath whose EMF feature ItemUtil marks as a URL attribute to hash;
     * literals and input arguments return false.
     */
    private boolean isUrlFeaturePath(FilterElement element) {
        if (!(element instanceof FeaturePath)) {
            return false;
        }

        FeaturePath path = (FeaturePath) element;
        if (!ItemUtil.isURLAttributeToHash(path.getEFeature())) {
            return false;
        }

        return true;
    }

    /**
     * Renders "(<lhs cast> <op> <rhs>)". Only the left argument gets the 32k string cast; the
     * right one is bound as a plain input argument.
     */
    private void addBasicComparisonTwoStringInputArgs(BasicComparison p, JazzStringBuilder b)
            throws InternalRepositoryException {
        b.openParen();
        addString32kCastOnInputArg((InputArg) p.getLhs(), b);
        b.space().append(p.getOperator().getMathematicalOperator()).space();
        addInputArg((InputArg) p.getRhs(), b);
        b.closeParen();
    }

    /**
     * Appends the SQL related to the basic comparison passed in to the string builder on the end.
     */
    private void addRegularBasicComparison(BasicComparison p, JazzStringBuilder b) throws InternalRepositoryException {
        // An EAttribute feature compared with an input argument renders its column through
        // addFieldColumn, and the argument is bound using the attribute's EMF data type. Every
        // other combination is rendered generically on both sides. Either way the comparison is
        // wrapped in parentheses.
        b.openParen();
        if (p.getLhs() instanceof FeaturePath && ((FeaturePath) p.getLhs()).getEFeature() instanceof EAttribute
                && p.getRhs() instanceof InputArg) {
            FeaturePath featurePath = ((FeaturePath) p.getLhs());
            EAttribute attribute = ((EAttribute) (featurePath).getEFeature());
            {
                addFieldColumn(featurePath, b, false);
                b.space().append(p.getOperator().getMathematicalOperator()).space();
                {
                    InputArg arg = (InputArg) p.getRhs();
                    addInputArg(arg, attribute.getEAttributeType(), b);
                }
            }
        } else {
            addQueryDataElement(p.getLhs(), b);
            b.space().append(p.getOperator().getMathematicalOperator()).space();
            addQueryDataElement(p.getRhs(), b);
        }
        b.closeParen();
    }

}
