/*
 * Query model for the enumeration entries of an attribute type, read from the dngtypes table
 * through a left outer join on a source reference field and a helper name. Its id and value fields
 * are named by the sub-path from the attribute type's _enumEntries to each entry's id or value.
 * The id is typed STRING and the value INTEGER, and both are cached per instance on first call.
 */
package com.ibm.rdm.fronting.server.rrs.views.execution.sql.qm;

import com.ibm.rdm.fronting.server.rrs.views.execution.sql.JafQueryHelper;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.gen.ISqlFieldDataType;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.gen.SqlQMField;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.gen.SqlQMTable;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.gen.SqlQMTableJoined;
import com.ibm.rdm.service.types.internal.dngtypes.query.BaseDBAttributeTypeQueryModel;

import java.util.List;

public class DBEnumerationEntrySqlQM extends DBSqlQM {
	
	/**
	 * The source reference and helper name are stored here and used only when the joined table is
	 * built.
	 */
	protected DBEnumerationEntrySqlQM(
			SqlQMField fieldSourceChildReference, String sHelperName) {
		this.fieldSourceChildReference = fieldSourceChildReference;
		this.sHelperName = sHelperName;
	}

	public SqlQMField id() {
		if (id == null) {
			synchronized (this) {
				if (id == null) {
					String sName =
							JafQueryHelper.fieldSubPath(BaseDBAttributeTypeQueryModel.DBAttributeTypeQueryModel.ROOT
									._enumEntries(), BaseDBAttributeTypeQueryModel.DBAttributeTypeQueryModel.ROOT
									._enumEntries().id());

					id =
							new SqlQMField(table(), sName,
									ISqlFieldDataType.STRING);
				}
			}
		}

		return id;
	}

	public SqlQMField value() {
		if (value == null) {
			synchronized (this) {
				if (value == null) {
					String sName =
							JafQueryHelper.fieldSubPath(BaseDBAttributeTypeQueryModel.DBAttributeTypeQueryModel.ROOT
									._enumEntries(), BaseDBAttributeTypeQueryModel.DBAttributeTypeQueryModel.ROOT
									._enumEntries().value());

					value =
							new SqlQMField(table(), sName,
									ISqlFieldDataType.INTEGER);
				}
			}
		}

		return value;
	}

	@Override
	protected SqlQMTable constructSqlQMTable() {
		// Joins "dngtypes" rather than "dngartifacts", passing the null from getItemTypeDbIds as
		// the type id list.
		return new SqlQMTableJoined(SqlQMTableJoined.JOIN_KIND.LeftOuterJoin,
				"dngtypes", 
				BaseDBAttributeTypeQueryModel.DBAttributeTypeQueryModel.ROOT, sHelperName,
				fieldSourceChildReference, getItemTypeDbIds());
	}

	/**
	 * Returns null rather than a list, unlike the artifact models, which return one discriminator.
	 */
	public List<Integer> getItemTypeDbIds() {
		return null;
	}

	private SqlQMField id;

	private SqlQMField value;

	private final SqlQMField fieldSourceChildReference;
	private final String sHelperName;

}
