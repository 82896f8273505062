/*
 * Reports the migration phase, as an IMigrationPhase, through one getter.
 */
package com.ibm.team.repository.migration;

public interface IMigrationInfoService {

    IMigrationPhase getPhase();
}
