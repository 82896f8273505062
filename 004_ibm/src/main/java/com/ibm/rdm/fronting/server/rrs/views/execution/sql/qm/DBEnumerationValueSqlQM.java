/*
 * Query model for enumerated attribute values stored on artifacts in dngartifacts, joined to a
 * source table through a reference field and a helper name. It exposes two STRING fields, the
 * attribute definition item id and the value, both named by sub-paths under enumAttrValue and
 * cached per instance. Besides the left outer join that serves as its own table, it builds an
 * EXISTS predicate over that table. It also builds two alternative joined tables for ordering, one
 * by enum value and one by contributor record. Those builders call the field accessors, so the
 * fields exist before the tables that use them.
 */
package com.ibm.rdm.fronting.server.rrs.views.execution.sql.qm;

import com.ibm.rdm.fronting.server.rrs.views.execution.sql.JafQueryHelper;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.gen.ISqlFieldDataType;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.gen.SqlPredicate;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.gen.SqlPredicate_Exists;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.gen.SqlQMField;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.gen.SqlQMTable;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.gen.SqlQMTableJoined;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.gen.SqlQMTableJoinedToOrderByContributorRecord;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.gen.SqlQMTableJoinedToOrderByEnumValue;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.gen.SqlQueryParamList;
import com.ibm.rdm.service.artifacts.internal.dngartifacts.query.BaseDBArtifactQueryModel;

import java.util.List;

public class DBEnumerationValueSqlQM extends DBSqlQM {
	/**
	 * fieldSourcePrimaryId is read only by newExistsPredicate; the other two arguments feed every
	 * table this model builds.
	 */
	protected DBEnumerationValueSqlQM(SqlQMField fieldSourcePrimaryId,
			SqlQMField fieldSourceChildReference,
			String sHelperName) {
		this.fieldSourcePrimaryId = fieldSourcePrimaryId;
		this.fieldSourceChildReference = fieldSourceChildReference;
		this.sHelperName = sHelperName;
	}

	public SqlQMField attributeDefinition_itemId() {
		if (attributeDefinition_itemId == null) {
			synchronized (this) {
				if (attributeDefinition_itemId == null) {
					String sName =
							JafQueryHelper.fieldSubPath(BaseDBArtifactQueryModel.DBArtifactQueryModel.ROOT
									.enumAttrValue(), BaseDBArtifactQueryModel.DBArtifactQueryModel.ROOT
									.enumAttrValue().attributeDefinition().itemId());

					attributeDefinition_itemId =
							new SqlQMField(table(), sName,
									ISqlFieldDataType.STRING);
				}
			}
		}

		return attributeDefinition_itemId;
	}

	public SqlQMField value() {
		if (value == null) {
			synchronized (this) {
				if (value == null) {
					String sName =
							JafQueryHelper.fieldSubPath(BaseDBArtifactQueryModel.DBArtifactQueryModel.ROOT.enumAttrValue(),
									BaseDBArtifactQueryModel.DBArtifactQueryModel.ROOT.enumAttrValue().value());

					value =
							new SqlQMField(table(), sName,
									ISqlFieldDataType.STRING);
				}
			}
		}

		return value;
	}

	/**
	 * Builds a fresh predicate on each call from the primary id, the child reference, this model's
	 * table() and true, wrapping whatever sub-predicates are given, including none.
	 */
	public SqlPredicate newExistsPredicate(SqlPredicate... arrSubPredicates) {
		return new SqlPredicate_Exists(fieldSourcePrimaryId,
				fieldSourceChildReference, table(), true, arrSubPredicates);
	}

	/**
	 * Returns a new table on each call without caching it. It uses the same dngartifacts root,
	 * helper name and source reference as constructSqlQMTable, plus both field accessors and the
	 * caller's attribute definition and type parameter lists.
	 */
	public SqlQMTable newSqlQMTableJoinedToOrder(
			SqlQueryParamList listAttrDefParams,
			SqlQueryParamList listAttrTypeParams,
			String sAggregatedFieldName) {
		return new SqlQMTableJoinedToOrderByEnumValue(
				"dngartifacts", BaseDBArtifactQueryModel.DBArtifactQueryModel.ROOT,
				sHelperName, fieldSourceChildReference,
				attributeDefinition_itemId(),
				value(),
				listAttrDefParams,
				listAttrTypeParams,
				sAggregatedFieldName);
	}

	/**
	 * Like newSqlQMTableJoinedToOrder, but takes only attribute definition parameters and passes
	 * only attributeDefinition_itemId(), not value().
	 */
	public SqlQMTable newSqlQMTableJoinedToOrderContributer(
			SqlQueryParamList listAttrDefParams, String sAggregatedFieldName) {
		return new SqlQMTableJoinedToOrderByContributorRecord(
				"dngartifacts", BaseDBArtifactQueryModel.DBArtifactQueryModel.ROOT,
				sHelperName, fieldSourceChildReference,
				attributeDefinition_itemId(), listAttrDefParams, sAggregatedFieldName);
	}

	@Override
	protected SqlQMTable constructSqlQMTable() {
		return new SqlQMTableJoined(SqlQMTableJoined.JOIN_KIND.LeftOuterJoin,
				"dngartifacts",
				BaseDBArtifactQueryModel.DBArtifactQueryModel.ROOT, sHelperName,
				fieldSourceChildReference, getItemTypeDbIds());
	}
	
	/**
	 * Returns null, which constructSqlQMTable passes on as the type id list.
	 */
	public List<Integer> getItemTypeDbIds() {
		return null;
	}

	private SqlQMField attributeDefinition_itemId;

	private SqlQMField value;

	/**
	 * Set once by the constructor and never reassigned.
	 */
	private final SqlQMField fieldSourcePrimaryId;
	private final SqlQMField fieldSourceChildReference;
	private final String sHelperName;

}
