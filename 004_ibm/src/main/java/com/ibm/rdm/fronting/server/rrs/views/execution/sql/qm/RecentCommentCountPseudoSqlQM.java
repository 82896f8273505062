/*
 * Models a derived table that counts recent comments for an outer artifact and binding. The two
 * item id fields passed to the constructor go into SqlQMTableJoinedToCalculateCommentCount in
 * recent mode, along with the column alias and the comment type discriminator. commentCount() then
 * exposes that computed column as an integer field on table(). Each instance is tied to the pair
 * of outer fields it was built with, so it cannot be shared across queries like a singleton.
 */
package com.ibm.rdm.fronting.server.rrs.views.execution.sql.qm;

import com.ibm.rdm.fronting.server.rrs.views.execution.sql.JafRepTypeUtil;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.gen.ISqlFieldDataType;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.gen.SqlQMField;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.gen.SqlQMFieldSpecial;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.gen.SqlQMTable;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.gen.SqlQMTableJoinedToCalculateCommentCount;
import com.ibm.rdm.service.datamodel.generated.comments.internal.dngcomments.query.BaseDBCommentQueryModel;

import java.util.ArrayList;
import java.util.List;

/**
 * SQL Query Model representation of a pseudo join of the database structure and following select using correlation  
 * to find the recent comment count for a given artifact/binding.
 */
public class RecentCommentCountPseudoSqlQM extends DBSqlQM {

	/**
	 * Alias used both for the computed column inside the joined table and for the field returned
	 * by commentCount(), so the two must stay identical.
	 */
	private static final String VALUE_RECENTCOMMENTCOUNT = "VALUE_RECENTCOMMENTCOUNT";
	
	private final SqlQMField fieldArtifactItemId;
	private final SqlQMField fieldBindingItemId;

	public RecentCommentCountPseudoSqlQM(SqlQMField fieldArtifactItemId, SqlQMField fieldBindingItemId) {
		this.fieldArtifactItemId = fieldArtifactItemId;
		this.fieldBindingItemId = fieldBindingItemId;
	}
	
	// Lazily created field methods, one per field
    private SqlQMField recentCommentCount = null;
	/**
	 * Created once per instance under this object's lock and bound to table(), so the field refers
	 * to the same joined table that produces the count.
	 */
	public SqlQMField commentCount() {
		if (recentCommentCount == null) {
			synchronized (this) {
				if (recentCommentCount == null) {
					this.recentCommentCount = new SqlQMFieldSpecial(this.table(), VALUE_RECENTCOMMENTCOUNT, ISqlFieldDataType.INTEGER);
				}
			}
		}
		return recentCommentCount;
	}	

	@Override
	protected SqlQMTable constructSqlQMTable() {
		// MODE_Recent is the only thing, apart from the alias, that distinguishes this table from
		// the resolved and unresolved comment count tables.
		return new SqlQMTableJoinedToCalculateCommentCount(fieldArtifactItemId, fieldBindingItemId, VALUE_RECENTCOMMENTCOUNT, SqlQMTableJoinedToCalculateCommentCount.MODE.MODE_Recent, getItemTypeDbIds());
	}
	
	@Override
	protected List<Integer> getItemTypeDbIds() {
		// A new mutable list each call, holding one discriminator: the comment query model root.
		List<Integer> listDiscriminators = new ArrayList<Integer>();
		listDiscriminators.add(JafRepTypeUtil.getDiscriminator("com.ibm.rdm.dngcomments", BaseDBCommentQueryModel.DBCommentQueryModel.ROOT));
		return listDiscriminators;
	}
	
}
