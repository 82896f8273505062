/*
 * Translates a query-AST predicate tree into SQL text appended to a string builder, forming the
 * condition part of a larger generated query. toSqlOn starts from the predicate stored by
 * predicate(p), and addPredicate dispatches on its runtime type, descending through AND/OR, NOT
 * and grouping nodes down to leaf predicates. Leaf handlers emit plain comparisons, IS NULL, LIKE
 * and IN tests against columns. Collection, membership, type, missing-item and map-style key/value
 * features instead become correlated "exists (select 1 from ... x1 where ...)" subqueries. Join
 * steps, aliases, column lookup, argument binding and database-dialect checks come from inherited
 * generator state, and Exists predicates are handed to a SubqueryGenerator that shares this
 * generator's parent and argument position map.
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
import com.ibm.team.repository.service.internal.query.crud.util.UnderConstruction;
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
 * Configured through predicate(p) and parentQueryGenerator(g) before toSqlOn is called; it relies
 * on the inherited join and alias state describing the enclosing query, since every handler
 * resolves paths through tableJoins().
 */
public class PredicateGenerator extends AbstractSqlGenerator {
	
	/**
	 * Both services go to the superclass, and generatorFor hands the same two on to every
	 * SubqueryGenerator it builds.
	 */
	public PredicateGenerator (IComponentMetadataProviderManagerService cmpms, IMappingService mappingService) {
		super(cmpms, mappingService);
	}

	@Override
	public void toSqlOn(JazzStringBuilder b) throws InternalRepositoryException {
		addPredicate(predicate(), b);
	}
	
	public void predicate(Predicate p) {
		fPredicate = p;
	}
	
	public Predicate predicate() {
		return fPredicate;
	}

	/**
	 * The returned value is passed to each SubqueryGenerator built for an Exists predicate, so
	 * nested subqueries point at the same outer generator.
	 */
	public QueryGenerator parentQueryGenerator() {
		return fParentQueryGenerator;
	}

	public void parentQueryGenerator(QueryGenerator g) {
		fParentQueryGenerator = g;
	}

	/**
	 * Dispatches on the runtime type and recurses for composite nodes.
	 * BasicComparisonStateExtension is tested before BasicComparison so that an object matching
	 * both gets the map key/value form. Anything unmatched, null included, throws.
	 */
	private void addPredicate(Predicate p, JazzStringBuilder b) throws InternalRepositoryException {
		if (p instanceof BasicComparisonStateExtension) {
			addBasicComparisonStateExtension((BasicComparisonStateExtension) p, b);
		} else if (p instanceof BasicComparison) {
			addBasicComparison((BasicComparison) p, b);
		} else if (p instanceof BinaryConditionalExpression) {
			addBinaryConditional((BinaryConditionalExpression) p, b);
		} else if (p instanceof SimplePredicate) {
			addSimplePredicate((SimplePredicate) p, b);
		} else if (p instanceof UnaryConditonalExpression) {
			addUnaryConditional((UnaryConditonalExpression) p, b);
		} else {
			throw new InternalRepositoryException(NLS.bind("Unknown predicate \"{0}\".", //$NON-NLS-1$
					p));
		}
	}

	/**
	 * Same dispatch for leaf predicates. The three state-extension types are checked ahead of
	 * InList, IsNull and Like for the same reason, so reordering these tests can change the
	 * emitted SQL.
	 */
	private void addSimplePredicate(SimplePredicate p, JazzStringBuilder b) throws InternalRepositoryException {
		if (p instanceof InListStateExtension) {
			addInListStateExtension((InListStateExtension) p, b);
		} else if (p instanceof IsNullStateExtension) {
			addIsNullStateExtension((IsNullStateExtension) p, b);
		} else if (p instanceof LikeStateExtension) {
			addLikeStateExtension((LikeStateExtension) p, b);
		} else if (p instanceof KeyExists) {
			addKeyExists((KeyExists) p, b);
		} else if (p instanceof InList) {
			addInList((InList) p, b);
		} else if (p instanceof IsEmpty) {
			addIsEmpty((IsEmpty) p, b);
		} else if (p instanceof IsMemberOf) {
			addIsMemberOf((IsMemberOf) p, b);
		} else if (p instanceof IsNull) {
			addIsNull((IsNull) p, b);
		} else if (p instanceof IsTypeOf) {
			addIsOfType((IsTypeOf) p, b);
		} else if (p instanceof Like) {
			addLike((Like) p, b);
		} else if (p instanceof IsMissing) {
			addIsMissing((IsMissing) p, b);
		}  else if (p instanceof Exists) {
			addExists((Exists) p, b);
		} else {
			throw new InternalRepositoryException(NLS.bind("Unknown predicate \"{0}\".", //$NON-NLS-1$
					p));
		}
	}

	/**
	 * The output is inverted relative to the flag. An unnegated isEmpty emits "not exists",
	 * meaning no rows exist for the collection, and a negated one emits a bare "exists".
	 */
	private void addIsEmpty(IsEmpty p, JazzStringBuilder b) throws InternalRepositoryException {
		/*
		 * select 1
		 * from REP.ITEM__ELEMENT x1
		 * where x1.ITEM_ID = <id value>
		 * 
		 * For example - f1 is empty  =>
		 * 
		 * not exists (select 1 from REP.I4 x1 where ...)
		 */

		if (! p.isNot()) b.space().append("not"); //$NON-NLS-1$
		
		// The join step for the collection path supplies the subquery's correlation back to the
		// outer row. If it goes through a join table, it also supplies a second FROM entry.
		IJoinStep s = tableJoins().joinStepFor(p.getFeature().getPath());
		b.append(" exists (") //$NON-NLS-1$
		 .append("select ") //$NON-NLS-1$
		 .append(1) 
		 .append(" from ") //$NON-NLS-1$
		 .append(toQualifiedName(tableJoins().targetJoinTable(p.getFeature().getPath())))  
		 .space()
		 .append("x1") //$NON-NLS-1$
		 ;
		// When the step uses a join table, that table is added as x2 beside the target table x1.
		// equiJoinForSubselectOn then writes the where condition linking them to the outer query.
		if (s instanceof JoinStepWithJoinTable) {
			b.commaSpace().append(toQualifiedName(s.table()))
			 .space()
			 .append("x2"); //$NON-NLS-1$
		}
		 b.append(" where ") //$NON-NLS-1$
		 ;
		((JoinStep) s).equiJoinForSubselectOn(b);
		// Closes the "exists (" opened above.
		b.closeParen();
	}

	/**
	 * An unnegated isMissing yields "not exists" against ITEM_TYPES, so a reference counts as
	 * missing when no ITEM_TYPES row has its item id as ITEM_UUID.
	 */
	private void addIsMissing(IsMissing p, JazzStringBuilder b) throws InternalRepositoryException {
		if (! p.isNot()) b.space().append("not"); //$NON-NLS-1$
		
		Path aPath = toPath(p.getFeature().getPath());
		// Without a path, or for a helper path, a constant false "(1 <> 1)" follows the optional
		// "not". An unnegated isMissing thus becomes "not (1 <> 1)", true for every row, and a
		// negated one stays false.
		if (!p.getFeature().hasPath() || aPath.isHelper()) {
			b.space().append("(1 <> 1)"); //$NON-NLS-1$
			return;
		} else {
			Table itemTypesTable = getRepoTable("ITEM_TYPES"); //$NON-NLS-1$
			// The item id column of the path terminal's table map is the value compared with
			// x1.ITEM_UUID. It is qualified with the alias chosen by getTableAlias.
			FeatureMap map = aPath.getPathTerminalMap().getFeatureMap(RepositoryPackage.eINSTANCE.getItemHandle_ItemId());
			String tableAlias = getTableAlias(p.getFeature());
			String constraintColumn = toQualifiedName("x1", "ITEM_UUID"); //$NON-NLS-1$ //$NON-NLS-2$
			b.append(" exists (") //$NON-NLS-1$
			.append("select ") //$NON-NLS-1$
			.append(1) 
			.append(" from ") //$NON-NLS-1$
			.append(itemTypesTable.getQualifiedName())  
			.space()
			.append("x1") //$NON-NLS-1$
			.append(" where ") //$NON-NLS-1$
			.append(constraintColumn)
			.append(" = ")
			.append(toQualifiedName(tableAlias, map.getFirstAttributeColumn().getDbName()))
			.closeParen();
		}
		
	}
	
	/**
	 * Picks which join step's alias owns the column at the end of the path. Feature kinds with
	 * values 1 and 3 take the previous step's alias, values 2, 4 and 5 take the step's own alias,
	 * and any other value throws.
	 */
	private String getTableAlias(FeaturePath featurePath) throws InternalRepositoryException {
		Path aPath = toPath(featurePath.getPath());
		IJoinStep s = tableJoins().joinStepFor(featurePath.getPath());
		FeatureKind featureKind = aPath.getPathTerminalMap().getKind();
		String tableAlias;
        switch (featureKind.getValue()) {
            case 1:
            case 3:
            	tableAlias = s.previous().alias();
            	break;
            case 2:
            case 4:
            case 5:
            	tableAlias = s.alias();
            	break;
            default:
                throw new InternalRepositoryException(MessageFormat.format("Unsupported feature kind \"{0}\"", featureKind));
        }
		return tableAlias;
	}

	/**
	 * Emits "[not] exists (<subquery>)", where the subquery body comes from a SubqueryGenerator.
	 */
	private void addExists(Exists p, JazzStringBuilder b) throws InternalRepositoryException {
		if (p.isNot()) b.space().append("not"); //$NON-NLS-1$
		b.append(" exists ("); //$NON-NLS-1$
		SubqueryGenerator g;
		// The side whose path root type is the same object as the outer query's root item type
		// becomes the parent correlation, and the other side is correlated inside the subquery.
		// For example, if joinRHS is rooted in the outer type, the two arguments are swapped.
		if (p.joinLHS().getPathRootItemType() == query().getRootItemType()) {
			g = generatorFor(p, p.joinLHS(), p.joinRHS());
		} else {
			g = generatorFor(p, p.joinRHS(), p.joinLHS());
		}
		g.toSqlOn(b);
		b.closeParen();
	}

	/**
	 * Builds a configured generator. The predicate's own query receives the Exists filter,
	 * correlations are set for both sides, and the parent generator and argument position map are
	 * passed over from this generator.
	 */
	private SubqueryGenerator generatorFor(Exists p, FeaturePath corrParentVar, FeaturePath corrVarTarget) throws InternalRepositoryException {
		SubqueryGenerator g = new SubqueryGenerator(cmpms, mappingService, locale());
		AstQuery q = (AstQuery) p.createQuery();
		q.filter(p.filter());

		g.parentCorrelation(corrParentVar);
		g.correlation(corrVarTarget);
		g.parentQueryGenerator(parentQueryGenerator());
		
		/* Force the table for this join to be part of the query. */
		g.extraPaths().add(corrVarTarget.getPath());
		g.argPositionMap(argPositionMap());
		// The query is set last, after the correlations, extra path and argument map are in place.
		g.query(q);
		return g;
	}

	/**
	 * Emits "[not] exists (select 1 from <table> x1 where ...)", which looks up the element inside
	 * the collection.
	 */
	private void addIsMemberOf(IsMemberOf p, JazzStringBuilder b) throws InternalRepositoryException {
		/*
		 * select 1
		 * from REP.I4 x1
		 * where x1.F1 = <id value>
		 */
		if (p.isNot()) b.space().append("not"); //$NON-NLS-1$
		b.append(" exists (") //$NON-NLS-1$
			.append("select ") //$NON-NLS-1$
			.append(1) 
			.append(" from "); //$NON-NLS-1$
		
		IJoinStep s = tableJoins().joinStepFor(p.getCollectionPath().getPath());
		// Join-table collections are searched in the join table itself.
		// equiJoinForSubselectInIsMemberOn writes both the correlation and the element match from
		// the single-value list.
		if (s instanceof JoinStepWithJoinTable) {
			JoinStepWithJoinTable sj = (JoinStepWithJoinTable) s;
			b.append(toQualifiedName(sj.joinTable())) 
			 .space()
			 .append("x1") //$NON-NLS-1$
			 .append(" where ") //$NON-NLS-1$
			;
			sj.equiJoinForSubselectInIsMemberOn(b, isMemberOfSingleValueColumn(p));
		} else {
			// Otherwise the target table is searched and correlated by equiJoinForSubselectOn. A
			// JoinRelation with only a left column then compares x1's collection column with the
			// element expression.
			b.append(toQualifiedName(((JoinStep) s).targetTable())) 
			 .space()
			 .append("x1") //$NON-NLS-1$
			 .append(" where ") //$NON-NLS-1$
			 ;
			((JoinStep) s).equiJoinForSubselectOn(b);
			b.append(" and ") //$NON-NLS-1$
			 ;
			String collectionPath = p.getCollectionPath().getPath();
			Column collectionCol = getColumn(collectionPath);
			JoinRelation rel = new JoinRelation(collectionCol, (Column) null);
			rel.equiJoinOn(b, "x1", isMemberOfSingleValueColumn(p)); //$NON-NLS-1$
		}
		b.closeParen();
	}

	/**
	 * Renders the element side as one SQL expression in a one-entry list, the form the join
	 * helpers take. A feature path becomes "<alias>.<column>", with the alias found through
	 * getTableAlias and added to aliasesUsed(). Any other element, such as a literal or input
	 * argument, goes through addQueryDataElement.
	 */
	private List<String> isMemberOfSingleValueColumn(IsMemberOf p) throws InternalRepositoryException {
		JazzStringBuilder b = new JazzStringBuilder(20);
		List<String> element = new ArrayList<String>();
		
		if (p.getElementPath() instanceof FeaturePath) {
			FeaturePath fp = (FeaturePath) p.getElementPath();
			String alias = getTableAlias(fp);
			aliasesUsed().add(alias);
			Column column = getColumn(fp.getPath());
			b.append(toQualifiedName(alias, column.getDbName()));
		} else {
			addQueryDataElement(p.getElementPath(), b);
		}

		element.add(b.toString());
		return element;
	}

	/**
	 * Output is "<column> is [not] null " with a trailing space. Inlined references use a
	 * dedicated column writer instead of the general data-element path.
	 */
	private void addIsNull(IsNull p, JazzStringBuilder b) throws InternalRepositoryException {
		if (isInLinedRef(p.getFeature().getPath())) {
			addInLinedRefFieldColumn(p.getFeature(), b);
		} else {
			addQueryDataElement(p.getFeature(), b);
		}
		b.append(" is"); //$NON-NLS-1$
		if (p.isNot()) {
			b.space().append("not"); //$NON-NLS-1$
		}
		b.append(" null").space(); //$NON-NLS-1$
	}

	private void addIsOfType(IsTypeOf p, JazzStringBuilder b) throws InternalRepositoryException {
		// then the feature path is for 'this'
		if (p.getFeature().getPath().length() == 0){
			IItemType rootType = p.getFeature().getPathRootItemType();
			ItemTableMap itemMap = mappingService.getTableMapFor(rootType);
			ColumnMap discrimCol = itemMap.getInheritanceDiscriminatorColumn();
			
			if (discrimCol != null) {
				b.append(toQualifiedName(tableJoins().tableAlias(""), discrimCol.getDbName())); //$NON-NLS-1$
			} else {
				b.append(ItemTypesToDBIDs.INSTANCE.getDBID(rootType));
			}
			if (p.isNot()) {
				b.append(" <> "); //$NON-NLS-1$
			} else {
				b.append(" = "); //$NON-NLS-1$
			}
			
			addIsOfTypeItemType(p, b);
			return;
		}
		
		Path aPath = toPath(p.getFeature().getPath());
		// For a single reference, the reference discriminator column holds the target's type id.
		// With no such column, the declared reference type's id is written as a constant, and the
		// predicate becomes a comparison of two ids.
		if (aPath.isSingle()) { 			// then the feature path is for a single reference
			FeatureMap featureMap = aPath.getPathTerminalMap();
			ColumnMap discrimCol = aPath.getPathTerminalMap().getReferenceDiscriminatorColumn();
			
			if (discrimCol == null) {
				b.append(ItemTypesToDBIDs.INSTANCE.getDBID(featureMap.getEReferenceType()));
			} else {
				b.append(toQualifiedName(tableJoins().tableAlias(discrimCol.getColumn().getTable()), discrimCol.getDbName()));
			}
			if (p.isNot()) {
				b.append(" <> "); //$NON-NLS-1$
			} else {
				b.append(" = "); //$NON-NLS-1$
			}
			
			addIsOfTypeItemType(p, b);
			return;
		} else { 							// then the feature path is for a collection of references
			/*
			 * select 1
			 * from REP.I14 x1
			 * where x1.I14_ID = <id value>
			 * and x1.F1IType = <type id value>
			 */
			if (p.isNot()) b.space().append("not"); //$NON-NLS-1$
			b.append(" exists (") //$NON-NLS-1$
				.append("select ") //$NON-NLS-1$
				.append(1)
				.append(" from "); //$NON-NLS-1$
			
			IJoinStep s = tableJoins().joinStepFor(p.getFeature().getPath());
			// The subquery reads the join table when the step has one, otherwise the step's table.
			// It then compares x1's discriminator, or the constant reference type id, with the
			// requested type, and the negation goes in front of exists.
			if (s instanceof JoinStep) {
				JoinStep sj = (JoinStep) s;
				Table targetTable;
				if (s instanceof JoinStepWithJoinTable) {
					targetTable = ((JoinStepWithJoinTable) s).joinTable();
				} else {
					targetTable = sj.table();
				}
				b.append(toQualifiedName(targetTable)) 
				 .space()
				 .append("x1") //$NON-NLS-1$
				 .append(" where "); //$NON-NLS-1$
				if (s instanceof JoinStepWithJoinTable) {
					((JoinStepWithJoinTable) s).hiddenTableEquiJoinOn(b, "x1"); //$NON-NLS-1$
				} else {
					sj.equiJoinForSubselectOn(b);
				}
				
				b.append(" and "); //$NON-NLS-1$
				FeatureMap featureMap = aPath.getPathTerminalMap();
				ColumnMap discrimCol = aPath.getPathTerminalMap().getReferenceDiscriminatorColumn();

				if (discrimCol == null) {
					b.append(ItemTypesToDBIDs.INSTANCE.getDBID(featureMap.getEReferenceType()));
				} else {
					b.append(toQualifiedName("x1", discrimCol.getDbName()));
				}

				b.append(" = ");
				addIsOfTypeItemType(p, b);
				
				b.closeParen();
				return;
			} else {
				// Join steps that are not JoinStep instances raise UnderConstruction.
				throw new UnderConstruction();
			}
		}
	}

	/**
	 * Writes the requested type on the right side. A literal is parsed into an item type whose
	 * database id is appended, and abstract types are refused. An input argument is bound as a
	 * parameter, and any other element throws.
	 */
	private void addIsOfTypeItemType(IsTypeOf p, JazzStringBuilder b) throws InternalRepositoryException {
		int id;
		FilterElement type = p.getType();
		if (type instanceof Literal) {
			// A literal type must name a concrete (non-abstract) item type
			ItemType aType = ItemUtil.string2ItemType(((Literal) p.getType()).getStringValue());
			if (aType.isAbstract()) {
				throw new InternalRepositoryException(NLS.bind("The IItemType parameter ''{0}'' cannot be used as the argument to an _isTypeOf predicate because ''{0}'' is an abstract type", //$NON-NLS-1$
						aType.getName()));
			}
			id = ItemTypesToDBIDs.INSTANCE.getDBID(aType);
			b.append(id);
		} else if (type instanceof InputArg) {
			addInputArg((InputArg) type,  b);
		} else {
			throw new InternalRepositoryException(NLS.bind(
					"The filter element type \"{0}\" cannot be used as the type element in a IsTypeOf predicate.",  //$NON-NLS-1$
					type.getClass()));
		}
	}

	/**
	 * Resolves the database column of the root item type's "itemId" feature by building a Path and
	 * taking the column of its first column map.
	 */
	protected String itemIdColumnName() throws InternalRepositoryException {
		Path p = new Path(mappingService, "itemId", query().getRootItemType()); //$NON-NLS-1$
		List colMaps = p.getColumnMapsForPath();
		return ((ColumnMap) colMaps.get(0)).getColumn().getDbName();
	}

	/**
	 * The case-sensitive form is "<expr> [not] like <pattern> [escape ...]"; ignore-case
	 * predicates are handed to addIgnoreCaseLike.
	 */
	private void addLike(Like p, JazzStringBuilder b) throws InternalRepositoryException {
		if (p.isIgnoreCase()) {
			addIgnoreCaseLike(p, b);
			return;
		}
			
		addQueryDataElement(p.getExpression(), b);
		if (p.isNot()) {
			b.space().append("not"); //$NON-NLS-1$
		}
		b.space().append("like").space(); //$NON-NLS-1$
		addPatternAndEscape(p, b);
	}

	/**
	 * SQL Server gets its own pattern rewriting. Other databases write the pattern and the
	 * optional escape clause as given.
	 */
	private void addPatternAndEscape(Like p, JazzStringBuilder b) throws InternalRepositoryException {
		if(isSqlServer()){
			addSqlServerPatternAndEscape(p,b);		
		} else {
			addQueryDataElement(p.getPattern(), b);
			addEscape(p.getEscape(), b);
		}
	}

	/**
	 * Output is "REPLACE(<pattern>, N'[', N'<es>[') ESCAPE N'<es>'", so every '[' in the pattern
	 * is preceded by the escape character and matched literally. For example, with no escape given
	 * es is "[", and pattern a[b% becomes a[[b% with ESCAPE N'['. Only literal escapes are
	 * accepted; an input argument throws.
	 */
	private void addSqlServerPatternAndEscape(Like p, JazzStringBuilder b) throws InternalRepositoryException{
		String es = null;
		b.append("REPLACE("); //$NON-NLS-1$

		if(p.getEscape() != null){
			if(p.getEscape() instanceof Literal){
				es = ((Literal) p.getEscape()).getStringValue();
				// a single quote escape char must be doubled inside the SQL literal
				if(es.equals("'")){ //$NON-NLS-1$
					es = "''"; //$NON-NLS-1$
				}	
			}else {
				throw new InternalRepositoryException("An input argument as an escape char in the SQL server is not yet supported."); //$NON-NLS-1$
			}
		}else{
			// for SQL Server '[' is the only character that needs handling. So if no escape char is present,
			// we use '[' as the escape char
			es = "["; //$NON-NLS-1$
		}
		addQueryDataElement(p.getPattern(), b);
		b.append(", N'[', N'").append(es).append("[') ESCAPE N'").append(es).append("'"); //$NON-NLS-1$ //$NON-NLS-2$
	}
	
	/**
	 * Nothing is written for a null escape. On Oracle the escape element is wrapped as
	 * substr(<escape>, 2, 1), which is the single character at position 2.
	 */
	private void addEscape(QueryDataElement anElement, JazzStringBuilder b) throws InternalRepositoryException {
		if (anElement != null) {
			b.append (" escape "); //$NON-NLS-1$
			if (isOracle()) {
				b.append(" substr("); //$NON-NLS-1$
			}
			addQueryDataElement(anElement, b);
			if (isOracle()) {
				b.append(", 2, 1)"); //$NON-NLS-1$
			}
		}
	}
	
	/**
	 * Both sides go through upper() so the match ignores case; the escape is appended unchanged.
	 */
	private void addIgnoreCaseLike(Like p, JazzStringBuilder b) throws InternalRepositoryException {
		addUpper(p.getExpression(), b);
		if (p.isNot()) {
			b.space().append("not"); //$NON-NLS-1$
		}
		b.space().append("like").space(); //$NON-NLS-1$
		if (p.getPattern() instanceof InputArg) {
			addUpperForIgnoreCaseLike((InputArg) p.getPattern(), b);
		} else {
			addUpper(p.getPattern(), b);
		}
		addEscape(p.getEscape(), b);
	}

	/**
	 * Wraps an input-argument pattern in upper(). On DB2 the argument is first passed through the
	 * 32k string cast helper; elsewhere it is bound directly.
	 */
	private void addUpperForIgnoreCaseLike(InputArg arg, JazzStringBuilder b) throws InternalRepositoryException {
		b.append("upper("); //$NON-NLS-1$
		if (isDB2()) {
			addString32kCastOnInputArg(arg, b);
		} else {
			addInputArg(arg, b);
		}
		b.closeParen();
	}

	/**
	 * Uses a temp-table subquery when the values come from an input value source. Otherwise it
	 * writes "<field> [not]  in(v1, v2, ...)".
	 */
	private void addInList(InList p, JazzStringBuilder b) throws InternalRepositoryException {
		if (p.getInputValueSource() != null) {
			addInListAsTempTable(p, b);
		} else {
			addQueryDataElement(p.getField(), b);
			if (p.isNot()) {
				b.space().append("not"); //$NON-NLS-1$
			}
			b.space().append(" in").openParen(); //$NON-NLS-1$
			Iterator it = p.getValues().iterator();
			while (it.hasNext()) {
				QueryDataElement each = (QueryDataElement) it.next();
				// A literal with a null string value becomes a null cast to the field's column
				// type instead of a bare null. For example, values 'a' and null give "in('a',
				// cast( null as <column type>))".
				if (each instanceof Literal && ((Literal) each).getStringValue() == null) {
					addNullCast(p.getField(), b);
				} else {
					addQueryDataElement(each, b);
				}
				if (it.hasNext()) {
					b.commaSpace();
				}
			}
			b.closeParen();
		}
	}

	/**
	 * The temp table registered for the value source is looked up in tempTables(), and its
	 * INPUT_ARG_COL is matched against the field. Negation is written in front of exists.
	 */
	private void addInListAsTempTable(InList p, JazzStringBuilder b) throws InternalRepositoryException {
		/* 
		 * select 1
		 * from <temp table> x1
		 * where x1.INPUT_ARG_COL = REP.TABLE1.F1
		 */
		if (p.isNot()) b.space().append("not"); //$NON-NLS-1$
		
		b.append(" exists (") //$NON-NLS-1$
		.append("select ") //$NON-NLS-1$
		.append(1) 
		.append(" from ") //$NON-NLS-1$
		.append(tempTables().get(p.getInputValueSource()))
		.space()
		.append("x1") //$NON-NLS-1$
		.append(" where ") //$NON-NLS-1$
		.append(toQualifiedName("x1", "INPUT_ARG_COL")) //$NON-NLS-1$
		.append(" = ") //$NON-NLS-1$
		;
		addQueryDataElement(p.getField(), b);
		b.closeParen();
	}
	
	/**
	 * The database type comes from the field path's column, so the null carries the same type as
	 * the column it is compared with.
	 */
	private void addNullCast(FeaturePath p, JazzStringBuilder b) throws InternalRepositoryException {
		b.append("cast(") //$NON-NLS-1$
		 .append(" null") //$NON-NLS-1$
		 .append(" as ") //$NON-NLS-1$
		 .append(getColumn(p.getPath()).getDbType())
		 .closeParen();
	}

	/**
	 * The feature is a key/value map held in a separate table, and the left side must be a
	 * FeaturePath. From a path such as "p", the column paths "p.key" and "p.value" are derived;
	 * the subquery matches the key and then compares the value using the operator.
	 */
	private void addBasicComparisonStateExtension(BasicComparisonStateExtension p, JazzStringBuilder b) throws InternalRepositoryException {
		/*
		 * select 1 from TABLE2 x1 where <join on fp.path>
		 *  		and x1.F1 = <fp.path>.key and x1.F2 <op> <subexpression value>
		 */
		FeaturePath aFeaturePath = (FeaturePath) p.getLhs();
		String aPath = aFeaturePath.getPath();
		JazzStringBuilder b1 = new JazzStringBuilder();
		b1.append(aPath).append(".key"); //$NON-NLS-1$
		String keyPath = b1.toString();
		// b1 is reused, and clearing it keeps the ".key" text out of the value path.
		b1.setLength(0);
		b1.append(aPath).append(".value"); //$NON-NLS-1$
		String valuePath = b1.toString();
		
		JoinStep s = (JoinStep) tableJoins().joinStepFor(aFeaturePath.getPath());
		b.append(" exists (") //$NON-NLS-1$
			.append("select ") //$NON-NLS-1$
			.append(1) 
			.append(" from ") //$NON-NLS-1$
			.append(toQualifiedName(s.table()))
			.space()
			.append("x1") //$NON-NLS-1$
			.append(" where ") //$NON-NLS-1$
			;
		// Correlates x1's rows with the outer row that owns the map.
		s.equiJoinForSubselectOn(b);
		b.append(" and ") //$NON-NLS-1$
		 .append(toQualifiedName("x1", getColumn(keyPath).getDbName())) //$NON-NLS-1$
		 .append(" = ") //$NON-NLS-1$
		 ;
		addQueryDataElement(p.getKey(), b);
		b.append(" and ") //$NON-NLS-1$
		 .append(toQualifiedName("x1", getColumn(valuePath).getDbName())) //$NON-NLS-1$
		 ;
		b.space().append(p.getOperator().getMathematicalOperator()).space();
		addQueryDataElement(p.getRhs(), b);
		b.closeParen();
	}
	
	/**
	 * Same subquery shape as the comparison extension, but the value column gets "is [not] null".
	 * Negation applies to the value test inside the subquery, not to the exists.
	 */
	private void addIsNullStateExtension(IsNullStateExtension p, JazzStringBuilder b) throws InternalRepositoryException {
		/*
		 * select 1 from TABLE2 x1 where <join on fp.path> and x1.F1 = <fp.path>.key and x1.F2 IS [NOT] NULL
		 */
		String aPath = p.getFeature().getPath();
		JazzStringBuilder b1 = new JazzStringBuilder();
		b1.append(aPath).append(".key"); //$NON-NLS-1$
		String keyPath = b1.toString();
		b1.setLength(0);
		b1.append(aPath).append(".value"); //$NON-NLS-1$
		String valuePath = b1.toString();
		
		JoinStep s = (JoinStep) tableJoins().joinStepFor(aPath);
		b.append(" exists (") //$NON-NLS-1$
			.append("select ") //$NON-NLS-1$
			.append(1) 
			.append(" from ") //$NON-NLS-1$
			.append(toQualifiedName(s.table()))
			.space()
			.append("x1") //$NON-NLS-1$
			.append(" where ") //$NON-NLS-1$
			;
		s.equiJoinForSubselectOn(b);
		b.append(" and ") //$NON-NLS-1$
		 .append(toQualifiedName("x1", getColumn(keyPath).getDbName())) //$NON-NLS-1$
		 .append(" = ") //$NON-NLS-1$
		 ;
		addQueryDataElement(p.getKey(), b);
		b.append(" and ") //$NON-NLS-1$
		 .append(toQualifiedName("x1", getColumn(valuePath).getDbName())) //$NON-NLS-1$
		 ;
		 b.append(" is"); //$NON-NLS-1$
		 if (p.isNot()) {
			b.space().append("not"); //$NON-NLS-1$
		 }
		 b.append(" null").closeParen(); //$NON-NLS-1$
	}
	
	/**
	 * Tests only that the map holds the key, by matching the key column. Negation goes in front of
	 * exists, so "not exists" means there is no entry with that key.
	 */
	private void addKeyExists(KeyExists p, JazzStringBuilder b) throws InternalRepositoryException {
		/*
		 * select 1 from TABLE2 x1 where <join on fp.path> and x1.F1 = <fp.path>.key
		 */
		String aPath = p.getFeature().getPath();
		JazzStringBuilder b1 = new JazzStringBuilder();
		b1.append(aPath).append(".key"); //$NON-NLS-1$
		String keyPath = b1.toString();
		
		JoinStep s = (JoinStep) tableJoins().joinStepFor(aPath);
		if (p.isNot()){
			b.space().append("not"); //$NON-NLS-1$
		}
		b.append(" exists (") //$NON-NLS-1$
			.append("select ") //$NON-NLS-1$
			.append(1) 
			.append(" from ") //$NON-NLS-1$
			.append(toQualifiedName(s.table()))
			.space()
			.append("x1") //$NON-NLS-1$
			.append(" where ") //$NON-NLS-1$
			;
		s.equiJoinForSubselectOn(b);
		b.append(" and ") //$NON-NLS-1$
		 .append(toQualifiedName("x1", getColumn(keyPath).getDbName())) //$NON-NLS-1$
		 .append(" = ") //$NON-NLS-1$
		 ;
		addQueryDataElement(p.getKey(), b);
		b.closeParen();
	}

	/**
	 * Negation sits inside the subquery on the value list, so a negated test still requires an
	 * entry with the key, whose value must lie outside the list. Unlike addInList, null literals
	 * are written as they are, without a cast.
	 */
	private void addInListStateExtension(InListStateExtension p, JazzStringBuilder b) throws InternalRepositoryException {
		/*
		 * select 1 from TABLE2 x1 where <join on fp.path> and x1.F1 = <fp.path>.key
		 * 			and x1.F2 [not] in ($0, $1, ...)
		 */
		String aPath = p.getField().getPath();
		JazzStringBuilder b1 = new JazzStringBuilder();
		b1.append(aPath).append(".key"); //$NON-NLS-1$
		String keyPath = b1.toString();
		b1.setLength(0);
		b1.append(aPath).append(".value"); //$NON-NLS-1$
		String valuePath = b1.toString();
		
		JoinStep s = (JoinStep) tableJoins().joinStepFor(aPath);
		b.append(" exists (") //$NON-NLS-1$
			.append("select ") //$NON-NLS-1$
			.append(1) 
			.append(" from ") //$NON-NLS-1$
			.append(toQualifiedName(s.table()))
			.space()
			.append("x1") //$NON-NLS-1$
			.append(" where ") //$NON-NLS-1$
			;
		s.equiJoinForSubselectOn(b);
		b.append(" and ") //$NON-NLS-1$
		 .append(toQualifiedName("x1", getColumn(keyPath).getDbName())) //$NON-NLS-1$
		 .append(" = ") //$NON-NLS-1$
		 ;
		addQueryDataElement(p.getKey(), b);
		b.append(" and ") //$NON-NLS-1$
		 .append(toQualifiedName("x1", getColumn(valuePath).getDbName())) //$NON-NLS-1$
		 ;
		
			if (p.isNot()) {
				b.space().append("not"); //$NON-NLS-1$
			}
			b.space().append(" in").openParen(); //$NON-NLS-1$
			Iterator it = p.getValues().iterator();
			while (it.hasNext()) {
				QueryDataElement each = (QueryDataElement) it.next();
				addQueryDataElement(each, b);
				if (it.hasNext()) {
					b.commaSpace();
				}
			}
			b.closeParen();
		b.closeParen();
	}

	/**
	 * The key is matched first; the value column then gets a case-sensitive or ignore-case like,
	 * with negation inside the subquery.
	 */
	private void addLikeStateExtension(LikeStateExtension p, JazzStringBuilder b) throws InternalRepositoryException {
		/*
		 * select 1 from TABLE2 x1 where <join on fp.path> and x1.F1 = <fp.path>.key and x1.F2 like '...'
		 * 
		 */
		String aPath = ((FeaturePath) p.getExpression()).getPath();
		JazzStringBuilder b1 = new JazzStringBuilder();
		b1.append(aPath).append(".key"); //$NON-NLS-1$
		String keyPath = b1.toString();
		b1.setLength(0);
		b1.append(aPath).append(".value"); //$NON-NLS-1$
		String valuePath = b1.toString();
		
		JoinStep s = (JoinStep) tableJoins().joinStepFor(aPath);
		b.append(" exists (") //$NON-NLS-1$
			.append("select ") //$NON-NLS-1$
			.append(1) 
			.append(" from ") //$NON-NLS-1$
			.append(toQualifiedName(s.table()))
			.space()
			.append("x1") //$NON-NLS-1$
			.append(" where ") //$NON-NLS-1$
			;
		s.equiJoinForSubselectOn(b);
		b.append(" and ") //$NON-NLS-1$
		 .append(toQualifiedName("x1", getColumn(keyPath).getDbName())) //$NON-NLS-1$
		 .append(" = ") //$NON-NLS-1$
		 ;
		addQueryDataElement(p.getKey(), b);
		b.append(" and "); //$NON-NLS-1$
		if (p.isIgnoreCase()) {
			addIgnoreCaseLikeStateExtension("x1", valuePath, p, b); //$NON-NLS-1$
		} else {
			addLikeStateExtension("x1", valuePath, p, b); //$NON-NLS-1$
		}
		
		b.closeParen();
	}
	
	/**
	 * Mirrors addIgnoreCaseLike, except that the left side is the map value column on the given
	 * alias.
	 */
	private void addIgnoreCaseLikeStateExtension(String alias, String valuePath, LikeStateExtension p, JazzStringBuilder b) throws InternalRepositoryException {
		b.append("upper(") //$NON-NLS-1$
		 .append(toQualifiedName(alias, getColumn(valuePath).getDbName())) 
		 .append(")"); //$NON-NLS-1$
		if (p.isNot()) {
			b.space().append("not"); //$NON-NLS-1$
		}
		b.space().append("like").space(); //$NON-NLS-1$
		if (p.getPattern() instanceof InputArg) {
			addUpperForIgnoreCaseLike((InputArg) p.getPattern(), b);
		} else {
			addUpper(p.getPattern(), b);
		}
		addEscape(p.getEscape(), b);
	}
	
	/**
	 * Mirrors the case-sensitive addLike for the map value column, including the SQL Server
	 * pattern rewriting.
	 */
	private void addLikeStateExtension(String alias, String valuePath, LikeStateExtension p, JazzStringBuilder b) throws InternalRepositoryException {
		b.append(toQualifiedName(alias, getColumn(valuePath).getDbName()));
		if (p.isNot()) {
			b.space().append("not"); //$NON-NLS-1$
		}
		b.space().append("like").space(); //$NON-NLS-1$
		addPatternAndEscape(p, b);
	}

	/**
	 * Flattens nested nodes that share the same operator into one list and joins them with the
	 * operator's name inside one pair of parentheses. For example, X AND (Y AND Z) becomes "(X AND
	 * Y AND Z)", while an OR node inside stays a single term rendered with its own parentheses.
	 * Each side contributes at least one term, so terms.get(0) always exists.
	 */
	private void addBinaryConditional(BinaryConditionalExpression p, JazzStringBuilder b) throws InternalRepositoryException {
		BinaryOp op = p.getOperator();
		List<Predicate> terms = new ArrayList<Predicate>();
		gatherANDorORTerms(p.getLhs(), op, terms);
		gatherANDorORTerms(p.getRhs(), op, terms);
		String opName = op.getOperatorName();
		b.openParen();
		addPredicate(terms.get(0), b);
		for (int ndx = 1;  ndx < terms.size();  ndx++) {
			b.space();
			b.append(opName);
			b.space();
			addPredicate(terms.get(ndx), b);
		}
		
		b.closeParen();
	}

    /* Principle of the operation: [X AND ([Y AND Z] AND W)] gives [X, Y, Z, W] where X, Y, Z and W are predicates */
	private void gatherANDorORTerms(Predicate p, BinaryOp op, List<Predicate> terms) {
		/* If Input BinaryConditionalExpression(BCE) has same operator (like p.getOperator() vs. op) then gather terms(predicates) in the list recursively.
		 * BCE may appear like:
		 * BCE1 					// BCE1's operator e.g. OR
		 *   X
		 *   BCE2					// BCE2's operator e.g. AND
		 *      Y
		 *      BCE3				// BCE3's operator e.g. AND 
		 *         Z
		 *         W
		 *   						// After all OR operations 'gatherANDorORTerms()' method returns as [X, [Y, Z, W]]
		 */
		
		if (!(p instanceof BinaryConditionalExpression)) {
			// Leaves end the recursion as single terms.
			terms.add(p);
			return;
		}

		BinaryConditionalExpression bce = (BinaryConditionalExpression) p;
		// Operators are compared with equals. A matching node is split into its two sides, left
		// before right, so the output keeps the original term order.
		if (bce.getOperator().equals(op)) {
			gatherANDorORTerms(bce.getLhs(), op, terms);
			gatherANDorORTerms(bce.getRhs(), op, terms);
		} else {
			terms.add(p);
		}
	}

	/**
	 * Not is written as "not <predicate>" with no parentheses of its own. Any other unary node
	 * just wraps the inner predicate in parentheses.
	 */
	private void addUnaryConditional(UnaryConditonalExpression p, JazzStringBuilder b)
			throws InternalRepositoryException {
		if (p instanceof Not) {
			b.append("not").space(); //$NON-NLS-1$
			addPredicate(p.getPredicate(), b);
		} else {
			b.openParen();
				addPredicate(p.getPredicate(), b);
			b.closeParen();
		}
	}

	private void addBasicComparison(BasicComparison p, JazzStringBuilder b) throws InternalRepositoryException {
		// Every comparison is parenthesized, so it composes unchanged inside AND/OR lists.
		b.openParen();
		if (p.getLhs() instanceof InputArg && p.getRhs() instanceof InputArg) {
			// both sides are arguments: cast the left one so the comparison has a known type
			addString32kCastOnInputArg((InputArg) p.getLhs(), b);
			b.space().append(p.getOperator().getMathematicalOperator()).space();
			addInputArg((InputArg) p.getRhs(), b);
		} else if (p.getLhs() instanceof FeaturePath && ((FeaturePath) p.getLhs()).getEFeature() instanceof EAttribute && p.getRhs() instanceof InputArg) {
			FeaturePath featurePath = (FeaturePath) p.getLhs();
			EAttribute attribute = (EAttribute) featurePath.getEFeature();
			addFieldColumn(featurePath, b);
			b.space().append(p.getOperator().getMathematicalOperator()).space();
			InputArg arg = ((InputArg) p.getRhs());
			addInputArg(arg, attribute.getEAttributeType(), b);
		} else {
			// All other cases render both sides through the general data-element writer.
			addQueryDataElement(p.getLhs(), b);
			b.space().append(p.getOperator().getMathematicalOperator()).space();
			addQueryDataElement(p.getRhs(), b);
		}
		b.closeParen();
	}

	/**
	 * The Predicate we are generating SQL for.
	 */
	private Predicate fPredicate;
	
	/**
	 * The QueryGenerator that contains this PredicateGenerator.
	 */
	private QueryGenerator fParentQueryGenerator;
}
