/*
 * An empty interface: it declares no methods of its own.
 */
package com.ibm.team.repository.migration;

public interface IApplicationMigrationHelperService {
}
