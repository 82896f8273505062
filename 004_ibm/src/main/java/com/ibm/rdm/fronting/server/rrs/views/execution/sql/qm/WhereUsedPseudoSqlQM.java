/*
 * Models a derived table that computes a where-used value for an outer artifact.
 * constructSqlQMTable passes the caller's artifact item id field and a column alias to
 * SqlQMTableJoinedToCalculateWhereUsed. whereUsed() exposes that aliased column as a lazily
 * created integer field on table().
 */
package com.ibm.rdm.fronting.server.rrs.views.execution.sql.qm;

import com.ibm.rdm.fronting.server.rrs.views.execution.sql.gen.ISqlFieldDataType;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.gen.SqlQMField;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.gen.SqlQMFieldSpecial;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.gen.SqlQMTable;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.gen.SqlQMTableJoinedToCalculateWhereUsed;

import java.util.List;

public class WhereUsedPseudoSqlQM extends DBSqlQM {

	/**
	 * Alias that ties the joined table's computed column to the field returned by whereUsed().
	 */
	private static final String VALUE_WHEREUSED = "VALUE_WHEREUSED";
	
	private final SqlQMField fieldArtifactItemId;

	public WhereUsedPseudoSqlQM(SqlQMField fieldArtifactItemId) {
		this.fieldArtifactItemId = fieldArtifactItemId;
	}
	
	// Lazily created field methods, one per field
    private SqlQMField whereUsed = null;
	public SqlQMField whereUsed() {
		if (whereUsed == null) {
			synchronized (this) {
				if (whereUsed == null) {
					// Bound to this model's own table(), so it refers to the column produced by
					// the joined table built above.
					this.whereUsed = new SqlQMFieldSpecial(this.table(), VALUE_WHEREUSED, ISqlFieldDataType.INTEGER);
				}
			}
		}
		return whereUsed;
	}	

	@Override
	protected SqlQMTable constructSqlQMTable() {
		// Unlike the comment count tables, no type id list is passed here, so the result of
		// getItemTypeDbIds is not used in building this table.
		return new SqlQMTableJoinedToCalculateWhereUsed(fieldArtifactItemId, VALUE_WHEREUSED);
	}
	
	@Override
	protected List<Integer> getItemTypeDbIds() {
		// Returns null rather than an empty list, so any caller iterating the result must check
		// for null first.
		return null;
	}
	
}
