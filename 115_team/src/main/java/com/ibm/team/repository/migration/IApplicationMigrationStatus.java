/*
 * Joins a simple item with its own status handle type and adds no methods of its own.
 */
package com.ibm.team.repository.migration;

import com.ibm.team.repository.common.ISimpleItem;
import com.ibm.team.repository.migration.internal.applicationmigration.IApplicationMigrationStatusHandle;

public interface IApplicationMigrationStatus extends ISimpleItem, IApplicationMigrationStatusHandle {
}
