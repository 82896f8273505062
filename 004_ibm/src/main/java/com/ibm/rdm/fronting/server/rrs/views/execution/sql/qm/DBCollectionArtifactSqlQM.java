/*
 * Query model for collection artifacts in the dngartifacts table, always reached through an inner
 * join on a source reference field and a helper name given at construction. It exposes the member
 * artifact item id, named by the sub-path from the collection's artifacts list to their itemId,
 * and a discriminator column. Both fields are cached per instance after first use. The join is
 * limited to a one-element list holding the collection discriminator.
 */
package com.ibm.rdm.fronting.server.rrs.views.execution.sql.qm;

import com.ibm.rdm.fronting.server.rrs.views.execution.sql.JafQueryHelper;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.JafRepTypeUtil;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.gen.ISqlFieldDataType;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.gen.SqlQMField;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.gen.SqlQMTable;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.gen.SqlQMTableJoined;
import com.ibm.rdm.service.artifacts.internal.dngartifacts.query.BaseDBCollectionQueryModel;

import java.util.Collections;
import java.util.List;

/**
 * Both arguments are stored unchanged and read later only by constructSqlQMTable and
 * getSourceChildReference.
 */
public class DBCollectionArtifactSqlQM extends DBSqlQM {
	protected DBCollectionArtifactSqlQM(
			SqlQMField fieldSourceChildReference,
			String sHelperName) {
		this.fieldSourceChildReference = fieldSourceChildReference;
		this.sHelperName = sHelperName;
	}

	public SqlQMField getSourceChildReference() {
		return fieldSourceChildReference;
	}
	
	public SqlQMField itemId() {
		if (itemId == null) {
			synchronized (this) {
				if (itemId == null) {
					String sName =
							JafQueryHelper.fieldSubPath(
									BaseDBCollectionQueryModel.DBCollectionQueryModel.ROOT.artifacts(),
									BaseDBCollectionQueryModel.DBCollectionQueryModel.ROOT.artifacts()
											.itemId());

					itemId =
							new SqlQMField(table(), sName,
									ISqlFieldDataType.STRING);
				}
			}
		}

		return itemId;
	}

	public SqlQMField discriminator() {
		if (discriminator == null) {
			synchronized (this) {
				if (discriminator == null) {
					discriminator =
							new SqlQMField(table(), "JZ_DISCRIMINATOR",
									ISqlFieldDataType.INTEGER);
				}
			}
		}

		return discriminator;
	}

	@Override
	protected SqlQMTable constructSqlQMTable() {
		// Unlike DBBindingSqlQM, this has no plain-table branch, so fieldSourceChildReference is
		// passed to the join as given.
		return new SqlQMTableJoined(SqlQMTableJoined.JOIN_KIND.InnerJoin,
				"dngartifacts",
				BaseDBCollectionQueryModel.DBCollectionQueryModel.ROOT,
				sHelperName,
				fieldSourceChildReference,
				getItemTypeDbIds()); 
	}

	/**
	 * Looks the discriminator up again on each call, since nothing caches the list.
	 */
	public List<Integer> getItemTypeDbIds() {
		return Collections
				.singletonList(JafRepTypeUtil.getDiscriminator("com.ibm.rdm.dngartifacts", BaseDBCollectionQueryModel.DBCollectionQueryModel.ROOT));
	}

	private SqlQMField itemId;

	private SqlQMField discriminator;

	private final SqlQMField fieldSourceChildReference;
	private final String sHelperName;

}
