/*
 * Models a derived table that counts resolved comments for an outer artifact and binding.
 * constructSqlQMTable hands the caller's artifact and binding item id fields, a column alias and
 * the comment discriminator to SqlQMTableJoinedToCalculateCommentCount in resolved mode.
 * commentCount() then exposes the computed count as an integer field on table(). Instances depend
 * on the outer fields given at construction, so each query builds its own.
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
 * SQL Query Model representation of pseudo join to the database structure and following select using correlation  
 * to find the comment count of resolved comments for a given artifact/binding.
 */
public class ResolvedCommentCountPseudoSqlQM extends DBSqlQM {

	/**
	 * Column alias that links the count computed by the joined table to the field handed out by
	 * commentCount(); changing one without the other breaks the match.
	 */
	private static final String VALUE_RESOLVEDCOMMENTCOUNT = "VALUE_RESOLVEDCOMMENTCOUNT";
	
	private final SqlQMField fieldArtifactItemId;
	private final SqlQMField fieldBindingItemId;

	public ResolvedCommentCountPseudoSqlQM(SqlQMField fieldArtifactItemId, SqlQMField fieldBindingItemId) {
		this.fieldArtifactItemId = fieldArtifactItemId;
		this.fieldBindingItemId = fieldBindingItemId;
	}
	
	// Lazily created field methods, one per field
    private SqlQMField resolvedCommentCount = null;
	/**
	 * Built lazily once per instance while holding this object's lock; the field reads the aliased
	 * column of this model's own table().
	 */
	public SqlQMField commentCount() {
		if (resolvedCommentCount == null) {
			synchronized (this) {
				if (resolvedCommentCount == null) {
					this.resolvedCommentCount = new SqlQMFieldSpecial(this.table(), VALUE_RESOLVEDCOMMENTCOUNT, ISqlFieldDataType.INTEGER);
				}
			}
		}
		return resolvedCommentCount;
	}	

	@Override
	protected SqlQMTable constructSqlQMTable() {
		// MODE_Resolved restricts counting to resolved comments; otherwise the arguments follow
		// the same shape as the recent and unresolved variants.
		return new SqlQMTableJoinedToCalculateCommentCount(fieldArtifactItemId, fieldBindingItemId, VALUE_RESOLVEDCOMMENTCOUNT, SqlQMTableJoinedToCalculateCommentCount.MODE.MODE_Resolved, getItemTypeDbIds());
	}
	
	@Override
	protected List<Integer> getItemTypeDbIds() {
		// Fresh single-element list per call containing the discriminator of the comment query
		// model root.
		List<Integer> listDiscriminators = new ArrayList<Integer>();
		listDiscriminators.add(JafRepTypeUtil.getDiscriminator("com.ibm.rdm.dngcomments", BaseDBCommentQueryModel.DBCommentQueryModel.ROOT));
		return listDiscriminators;
	}
	
}
