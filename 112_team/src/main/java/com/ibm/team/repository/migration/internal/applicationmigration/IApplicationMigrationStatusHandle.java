/*
 * Declares a handle interface that extends ISimpleItemHandle and adds no members.
 */
package com.ibm.team.repository.migration.internal.applicationmigration;

import com.ibm.team.repository.common.ISimpleItemHandle;

public interface IApplicationMigrationStatusHandle extends ISimpleItemHandle {
}
