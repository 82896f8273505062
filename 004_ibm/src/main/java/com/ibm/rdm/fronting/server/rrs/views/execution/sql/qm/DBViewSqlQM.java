/*
 * Builds and caches the SQL query model for stored views. One shared instance, created on first
 * call to baseInstance(), lazily builds field descriptors for the discriminator, scope, title and
 * description columns. Each field except the discriminator is bound to table(). The table comes
 * from constructSqlQMTable over "dngviews", limited by the type ids from getItemTypeDbIds.
 */
package com.ibm.rdm.fronting.server.rrs.views.execution.sql.qm;

import com.ibm.rdm.fronting.server.rrs.views.execution.sql.JafRepTypeUtil;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.gen.ISqlFieldDataType;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.gen.SqlQMField;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.gen.SqlQMFieldSpecial;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.gen.SqlQMTable;
import com.ibm.rdm.service.views.internal.dngviews.query.BaseDBViewQueryModel;

import java.util.Collections;
import java.util.List;

/**
 * SQL Query Model representation of the database structure for <code>DBView</code> 
 */
public class DBViewSqlQM extends DBTitledResourceSqlQM {

	// Singleton pattern
	private static volatile DBViewSqlQM baseInstance = null;

	/**
	 * Double-checked locking: the volatile field lets threads that skip the class lock still see
	 * the fully built instance, and the second null check under the lock keeps two racing first
	 * callers from creating two instances.
	 */
	public static DBViewSqlQM baseInstance() {
		if (baseInstance == null) {
			synchronized (DBViewSqlQM.class) {
				if (baseInstance == null) {
					baseInstance = new DBViewSqlQM();
				}
			}
		}
		return baseInstance;
	}
	
	/**
	 * Protected rather than private, so subclasses and same-package code can still create
	 * instances besides the shared one.
	 */
	protected DBViewSqlQM() {
		super();
	}

	// Lazily created field methods, one per field
    private volatile SqlQMField discriminator = null;
    /**
     * Not a column of table(): a special field whose text is the view root's integer discriminator
     * rendered with String.valueOf, the same number getItemTypeDbIds returns.
     */
    @Override
	public SqlQMField discriminator() {
		if (discriminator == null) {
			// Field accessors lock on the instance, not on the class lock used by baseInstance, so
			// building a field never contends with singleton creation.
			synchronized (DBViewSqlQM.this) {
				if (discriminator == null) {
					discriminator = 
							new SqlQMFieldSpecial(
									String.valueOf(
										JafRepTypeUtil.getDiscriminator(
												"com.ibm.rdm.dngviews",
												BaseDBViewQueryModel.DBViewQueryModel.ROOT)),
											ISqlFieldDataType.INTEGER);
				}
			}
		}
		return discriminator;
	}

    
    private volatile SqlQMField scope = null;
    public SqlQMField scope() {
		if (scope == null) {
			synchronized (DBViewSqlQM.this) {
				if (scope == null) {
					// Calling table() here means the first scope() call also triggers whatever
					// table setup the base class performs.
					scope = new SqlQMField(table(), BaseDBViewQueryModel.DBViewQueryModel.ROOT._scope(), ISqlFieldDataType.INTEGER);
				}
			}
		}
		return scope;
	} 
    
    private volatile SqlQMField title = null;
	@Override
	public SqlQMField title() {
		if (title == null) {
			synchronized (DBViewSqlQM.this) {
				if (title == null) {
					title = new SqlQMField(table(), BaseDBViewQueryModel.DBViewQueryModel.ROOT._title(), ISqlFieldDataType.STRING);
				}
			}
		}
		return title;
    }
    
    private volatile SqlQMField description = null;
	@Override
	public SqlQMField description() {
		if (description == null) {
			synchronized (DBViewSqlQM.this) {
				if (description == null) {
					description = new SqlQMField(table(), BaseDBViewQueryModel.DBViewQueryModel.ROOT.description(), ISqlFieldDataType.STRING);
				}
			}
		}
		return description;
    }

	/**
	 * Table named "dngviews" for the view query model root; its type id list comes from
	 * getItemTypeDbIds, so the table and the discriminator field agree on one value.
	 */
	@Override
	protected SqlQMTable constructSqlQMTable() {
		return new SqlQMTable("dngviews", BaseDBViewQueryModel.DBViewQueryModel.ROOT, true, getItemTypeDbIds());
	}

	/**
	 * Returns an immutable single-element list; callers cannot add further type ids to it.
	 */
	@Override
	public List<Integer> getItemTypeDbIds() {
        return Collections.singletonList(JafRepTypeUtil.getDiscriminator("com.ibm.rdm.dngviews", BaseDBViewQueryModel.DBViewQueryModel.ROOT));
	}
	
}
