/*
 * Lazily builds and caches the SQL query-model fields and artifact joins for a binding-container
 * row. These cover the module item id, the bound artifact's item id and discriminator, and
 * artifact query models joined through those ids. Each accessor checks for null, locks on this and
 * checks again, so it creates its object once per instance and returns that same object
 * afterwards. The artifact accessors call the matching item-id accessor first, so asking for a
 * join also caches the field it joins on. Every field is built against table() from the
 * superclass.
 */
package com.ibm.rdm.fronting.server.rrs.views.execution.sql.qm;

import com.ibm.rdm.fronting.server.rrs.views.execution.sql.JafQueryHelper;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.gen.ISqlFieldDataType;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.gen.SqlQMField;
import com.ibm.rdm.service.artifacts.internal.dngartifacts.query.BaseDBBindingContainerQueryModel;
import com.ibm.rdm.service.artifacts.internal.dngartifacts.query.BaseDBBindingQueryModel;

public abstract class DBBindingContainerSqlQMAbs extends DBResourceSqlQM {
	
	/**
	 * Creates nothing up front; every field below stays null until its accessor first runs.
	 */
	protected DBBindingContainerSqlQMAbs() {
		//lazy create
	}

	public SqlQMField associatedModule_itemId() {
		if (associatedModule_itemId == null) {
			synchronized (this) {
				if (associatedModule_itemId == null) {
					associatedModule_itemId =
							new SqlQMField(table(),
									BaseDBBindingContainerQueryModel.DBBindingContainerQueryModel.ROOT._module()
											.itemId(),
									ISqlFieldDataType.STRING);
				}
			}
		}

		return associatedModule_itemId;
	}

	public DBArtifactSqlQM associatedModule() {
		if (associatedModule == null) {
			synchronized (this) {
				if (associatedModule == null) {
					// Passes null as the second argument, where dbBinding_associatedBoundArtifact
					// passes this model's itemId(), and true rather than false as the third.
					associatedModule =
							new DBArtifactSqlQM(associatedModule_itemId(), null, true);
				}
			}
		}

		return associatedModule;
	}

	public SqlQMField dbBinding_associatedBoundArtifact_itemId() {
		if (dbBinding_associatedBoundArtifact_itemId == null)
			synchronized (this) {
				if (dbBinding_associatedBoundArtifact_itemId == null) {
					dbBinding_associatedBoundArtifact_itemId =
							new SqlQMField(table(), BaseDBBindingQueryModel.DBBindingQueryModel.ROOT,
									BaseDBBindingQueryModel.DBBindingQueryModel.ROOT._boundArtifact().itemId(),
									ISqlFieldDataType.STRING);
				}
			}
		return dbBinding_associatedBoundArtifact_itemId;
	}

	public SqlQMField dbBinding_associatedBoundArtifact_discriminator() {
		if (dbBinding_associatedBoundArtifact_discriminator == null) {
			synchronized (this) {
				if (dbBinding_associatedBoundArtifact_discriminator == null) {
					// The column name comes from JafQueryHelper.referenceDiscriminator on the
					// bound-artifact reference and is typed INTEGER, while the item id beside it
					// is typed STRING.
					String sReference =
							JafQueryHelper.referenceDiscriminator(BaseDBBindingQueryModel.DBBindingQueryModel.ROOT._boundArtifact());
					dbBinding_associatedBoundArtifact_discriminator =
							new SqlQMField(table(), sReference, ISqlFieldDataType.INTEGER);
				}
			}
		}

		return dbBinding_associatedBoundArtifact_discriminator;
	}

	public DBArtifactSqlQM dbBinding_associatedBoundArtifact() {
		if (dbBinding_associatedBoundArtifact == null) {
			synchronized (this) {
				if (dbBinding_associatedBoundArtifact == null) {
					dbBinding_associatedBoundArtifact =
							new DBArtifactSqlQM(dbBinding_associatedBoundArtifact_itemId(), itemId(), false);
				}
			}
		}

		return dbBinding_associatedBoundArtifact;
	}

	/**
	 * Cache fields, each null until its same-named accessor first runs.
	 */
	private SqlQMField associatedModule_itemId;

	private DBArtifactSqlQM associatedModule;

	private SqlQMField dbBinding_associatedBoundArtifact_itemId;

	private SqlQMField dbBinding_associatedBoundArtifact_discriminator;

	private DBArtifactSqlQM dbBinding_associatedBoundArtifact;

}
