/*
 * Wraps one system definition together with the outcome of migrating it. Type, name and UUID are
 * read from the wrapped definition each time they are requested, while the migration result is
 * stored separately and can only be set from within this package.
 */
package com.ibm.team.enterprise.internal.systemdefinition.compatibility.migration;

import com.ibm.team.enterprise.systemdefinition.common.ISystemDefinition;
import com.ibm.team.enterprise.systemdefinition.compatibility.migration.IJfsDefinitionMigrationReport;

/**
 * <p><b>JfsDefinitionMigrationReport</b>
 * Internal implementation of the {@link IJfsDefinitionMigrationReport} interface.
 */
public class JfsDefinitionMigrationReport implements
		IJfsDefinitionMigrationReport {

	/**
	 * Source of the type, name and UUID getters, which read its current values on each call rather
	 * than copying them.
	 */
	private ISystemDefinition fJfsDef;
	private RESULT fMigrationResult;

	/**
	 * Constructor
	 * @param jfsDef
	 */
	public JfsDefinitionMigrationReport(ISystemDefinition jfsDef) {
		this.fJfsDef = jfsDef;
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.team.enterprise.systemdefinition.compatibility.migration.IJfsDefinitionMigrationReport#getType()
	 */
	public String getType() {
		return this.fJfsDef.getType();
	}

	/* (non-Javadoc)
	 * @see com.ibm.team.enterprise.systemdefinition.compatibility.migration.IJfsDefinitionMigrationReport#getName()
	 */
	public String getName() {
		return this.fJfsDef.getName();
	}

	/* (non-Javadoc)
	 * @see com.ibm.team.enterprise.systemdefinition.compatibility.migration.IJfsDefinitionMigrationReport#getUuid()
	 */
	public String getUuid() {
		return this.fJfsDef.getUuid();
	}

	@Override
	public RESULT getMigrationResult() {
		// Returns null until setResult has been called.
		return fMigrationResult;
	}
	
	/**
	 * Package-private, so only classes in this package can record the outcome; a later call
	 * overwrites an earlier result.
	 */
	void setResult(RESULT result) {
		this.fMigrationResult = result;
	}

}
