/*
 * Filters artifacts by membership in one collection, whose item id is parsed from a possibly
 * decorated slug. Both query styles test whether the artifact's item id, taken from the path item
 * before the given item id attribute, is among that collection's artifacts. Negating the whole
 * test turns it into a not-a-member filter.
 */
package com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.operation;

import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.DataQueryBuilder;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.field.attribute.QAttribute_itemId;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.utils.InvalidQueryStructureException;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.gen.SqlPredicate;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.gen.SqlQueryBuilder;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.gen.SqlSubSelectFromOneToMany;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.qm.DBArtifactSqlQM;
import com.ibm.rdm.fronting.server.services.uri.UriDecorator;
import com.ibm.rdm.rql.expr.op.Op;
import com.ibm.rdm.service.artifacts.internal.dngartifacts.query.BaseDBArtifactQueryModel;
import com.ibm.rdm.service.artifacts.internal.dngartifacts.query.BaseDBCollectionQueryModel;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.ast.IPredicate;

public class FilterOperation_CollectionMember
	extends AbsFilterOperation
{
	public FilterOperation_CollectionMember(
			Op op,
			String sFilterObject,
			QAttribute_itemId qAttribute_itemId,
			String nsCollectionItemId )
	{
		super( op.isNot(), sFilterObject );
		
		this.qAttribute_itemId = qAttribute_itemId;
		// Decoration is stripped before parsing, so the stored UUID is the bare collection item id
		// that both filter builders use.
		this.itemId = UUID.valueOf( UriDecorator.removeDecorationFromSlug( nsCollectionItemId ) );
	}


	@Override
	public IPredicate buildFilter(DataQueryBuilder dataQueryBuilder)
			throws InvalidQueryStructureException
	{
		final IPredicate filterCollection =
				BaseDBCollectionQueryModel.DBCollectionQueryModel.ROOT.itemId()._eq(
						dataQueryBuilder.newUuidArg( itemId ) );
				
		final BaseDBArtifactQueryModel.DBArtifactQueryModel artifactQueryModel =
			qAttribute_itemId.getArtifactQMFromPreviousPathItem( dataQueryBuilder.modelProvider() );
		
		// Builds an exists subquery over collections that joins each collection's artifact item
		// ids to this artifact's item id and keeps only the collection whose item id matches.
		final IPredicate filter =
				artifactQueryModel._exists(
						BaseDBCollectionQueryModel.DBCollectionQueryModel.ROOT,
						BaseDBCollectionQueryModel.DBCollectionQueryModel.ROOT.artifacts().itemId(),
						artifactQueryModel.itemId(),
						filterCollection );

 		return negateIfNecessary( filter );
	}

	@Override
	public SqlPredicate sql_buildFilter(SqlQueryBuilder sqlQueryBuilder)
			throws InvalidQueryStructureException
	{
		final DBArtifactSqlQM qmSource = DBArtifactSqlQM.baseInstance();

		// sub-select of the artifacts that are members of the collection
		final String sInQuery = SqlSubSelectFromOneToMany.generateSql(
				sqlQueryBuilder, 
				qmSource,
				qmSource.collectionArtifacts().table(),
				qmSource.collectionArtifacts().getSourceChildReference(),
				itemId	);
		
		// The item id field is resolved through the attribute's own model-provider path and tested
		// with IN against the member sub-select; negation wraps the whole IN test.
		SqlPredicate predicate =
				qAttribute_itemId.sql_field(sqlQueryBuilder.modelProvider())
						.in(
							sInQuery
						);

		return negateIfNecessary( predicate );
	}

	@Override
	public int getApplicability()
	{
		// Reports the same applicability as the item id attribute it filters on.
		return qAttribute_itemId.getFieldApplicability();
	}

	
	private final QAttribute_itemId qAttribute_itemId;
	private final UUID itemId;
}
