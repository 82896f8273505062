/*
 * Query model for binding rows in the dngartifacts table, adding heading, parent-binding and
 * bound-artifact fields to the container fields it inherits. An instance either stands alone, as
 * the shared baseInstance does with a null source reference, or is joined to another table through
 * fieldSourceChildReference. In the joined case, bInnerJoin chooses between an inner and a left
 * outer join. The table is limited by getItemTypeDbIds, a one-element list holding the binding
 * discriminator from JafRepTypeUtil. Accessors cache their results per instance with the same
 * check, lock and recheck pattern as the superclass, and baseInstance is guarded the same way with
 * a lock on the class.
 */
package com.ibm.rdm.fronting.server.rrs.views.execution.sql.qm;

import com.ibm.rdm.fronting.server.rrs.views.execution.sql.JafQueryHelper;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.JafRepTypeUtil;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.gen.ISqlFieldDataType;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.gen.SqlQMField;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.gen.SqlQMTable;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.gen.SqlQMTableJoined;
import com.ibm.rdm.service.artifacts.internal.dngartifacts.query.BaseDBBindingContainerQueryModel;
import com.ibm.rdm.service.artifacts.internal.dngartifacts.query.BaseDBBindingQueryModel;

import java.util.Collections;
import java.util.List;

public class DBBindingSqlQM extends DBBindingContainerSqlQMAbs {
	/**
	 * Returns one shared instance, created on first call with no source reference and bInnerJoin
	 * true; because the reference is null, constructSqlQMTable takes its plain-table branch and
	 * bInnerJoin is never read.
	 */
	public static DBBindingSqlQM baseInstance() {
		if (baseInstance == null) {
			synchronized (DBBindingSqlQM.class) {
				if (baseInstance == null) {
					baseInstance = new DBBindingSqlQM(null, true);
				}
			}
		}

		return baseInstance;
	}
	
	/**
	 * Looks the discriminator up by the "com.ibm.rdm.dngartifacts" namespace and the binding
	 * query-model root; getItemTypeDbIds wraps this value in a list.
	 */
	public static Integer getQueryDiscriminator() {
		return JafRepTypeUtil.getDiscriminator("com.ibm.rdm.dngartifacts", BaseDBBindingQueryModel.DBBindingQueryModel.ROOT);
	}

	/**
	 * A null fieldSourceChildReference makes this a plain table; otherwise the table is joined to
	 * that field.
	 */
	protected DBBindingSqlQM(SqlQMField fieldSourceChildReference,
			boolean bInnerJoin) {
		this.fieldSourceChildReference = fieldSourceChildReference;
		this.bInnerJoin = bInnerJoin;
	}

	public SqlQMField isHeading() {
		if (isHeading == null) {
			synchronized (this) {
				if (isHeading == null) {
					isHeading = new SqlQMField(table(), BaseDBBindingQueryModel.DBBindingQueryModel.ROOT,
							BaseDBBindingQueryModel.DBBindingQueryModel.ROOT.isHeading(),
							ISqlFieldDataType.INTEGER);
				}
			}
		}

		return isHeading;
	}

	public SqlQMField associatedParentBinding_itemId() {
		if (associatedParentBinding_itemId == null) {
			synchronized (this) {
				if (associatedParentBinding_itemId == null) {
					associatedParentBinding_itemId =
							new SqlQMField(table(), BaseDBBindingQueryModel.DBBindingQueryModel.ROOT,
									BaseDBBindingQueryModel.DBBindingQueryModel.ROOT._parentBinding()
											.itemId(),
									ISqlFieldDataType.STRING);
				}
			}
		}

		return associatedParentBinding_itemId;
	}

	public SqlQMField associatedParentBinding_discriminator() {
		if (associatedParentBinding_discriminator == null) {
			synchronized (this) {
				if (associatedParentBinding_discriminator == null) {
					String sReference = JafQueryHelper
							.referenceDiscriminator(BaseDBBindingQueryModel.DBBindingQueryModel.ROOT._parentBinding());

					associatedParentBinding_discriminator =
							new SqlQMField(table(), sReference,
									ISqlFieldDataType.INTEGER);
				}
			}
		}

		return associatedParentBinding_discriminator;
	}

	public DBBindingContainerSqlQM associatedParentBinding() {
		if (associatedParentBinding == null) {
			synchronized (this) {
				if (associatedParentBinding == null) {
					// Built with JafQueryHelper.fieldPath on the parent binding item id with true,
					// rather than reusing associatedParentBinding_itemId; it becomes the source
					// reference that the parent container model joins on.
					SqlQMField fieldReference =
							new SqlQMField(
									table(),
									JafQueryHelper.fieldPath(BaseDBBindingQueryModel.DBBindingQueryModel.ROOT
											._parentBinding().itemId(), true),
									ISqlFieldDataType.STRING);

					associatedParentBinding =
							new DBBindingContainerSqlQM(
									fieldReference);
				}
			}
		}

		return associatedParentBinding;
	}

	/**
	 * Keeps its own cache in a private field separate from the superclass's, so the two never
	 * share an object; the only difference is that it passes true as the last DBArtifactSqlQM
	 * argument.
	 */
	@Override
	public DBArtifactSqlQM dbBinding_associatedBoundArtifact() {
		if (dbBinding_associatedBoundArtifact == null) {
			synchronized (this) {
				if (dbBinding_associatedBoundArtifact == null) {
					dbBinding_associatedBoundArtifact =
							new DBArtifactSqlQM(dbBinding_associatedBoundArtifact_itemId(), itemId(), true);
				}
			}
		}

		return dbBinding_associatedBoundArtifact;
	}

	@Override
	protected SqlQMTable constructSqlQMTable() {
		// With a source reference, the join matches that field against the container root itemId,
		// as an inner join when bInnerJoin is true and a left outer join otherwise; both branches
		// pass getItemTypeDbIds and the same true flags.
		if (fieldSourceChildReference != null) {
			return new SqlQMTableJoined(
					(bInnerJoin ? SqlQMTableJoined.JOIN_KIND.InnerJoin
							: SqlQMTableJoined.JOIN_KIND.LeftOuterJoin),
					"dngartifacts",
					BaseDBBindingContainerQueryModel.DBBindingContainerQueryModel.ROOT,
					fieldSourceChildReference,
					BaseDBBindingContainerQueryModel.DBBindingContainerQueryModel.ROOT.itemId(),
					true, getItemTypeDbIds(),
					true); 
		} else {
			return new SqlQMTable("dngartifacts",
					BaseDBBindingContainerQueryModel.DBBindingContainerQueryModel.ROOT, true,
					getItemTypeDbIds(), true); 
		}
	}

	/**
	 * Always a one-element list, so each instance filters on exactly the value from
	 * getQueryDiscriminator; Collections.singletonList makes the list read-only.
	 */
	public List<Integer> getItemTypeDbIds() {
		return Collections
				.singletonList(getQueryDiscriminator());
	}

	private SqlQMField isHeading;

	private SqlQMField associatedParentBinding_itemId;

	private SqlQMField associatedParentBinding_discriminator;

	private DBBindingContainerSqlQM associatedParentBinding;

	private DBArtifactSqlQM dbBinding_associatedBoundArtifact;

	private static DBBindingSqlQM baseInstance;

	/**
	 * Join settings fixed at construction and read by constructSqlQMTable.
	 */
	private final SqlQMField fieldSourceChildReference;
	private final boolean bInnerJoin;

}
