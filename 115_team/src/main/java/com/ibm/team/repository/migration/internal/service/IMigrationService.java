/*
 * Declares no methods, so implementing it adds no behavior.
 */
package com.ibm.team.repository.migration.internal.service;

public interface IMigrationService {
}
