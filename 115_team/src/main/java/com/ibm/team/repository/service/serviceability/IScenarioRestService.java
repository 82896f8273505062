/*
 * Marker interface with no methods for the scenario REST service.
 */
package com.ibm.team.repository.service.serviceability;

public interface IScenarioRestService {
}
