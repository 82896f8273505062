package com.ibm.team.repository.service.serviceability;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.internal.serviceability.ScenarioRestService.ScenarioBean;
import com.ibm.team.repository.service.internal.serviceability.ScenarioRestService.ScenarioInstanceBean;

import java.util.List;

/**
 * Serviceability scenarios: named groups of service classes whose runs can be traced (scenario
 * instances) and whose logging can be raised together.
 */
public interface IScenarioService {

    /**
     * Returns every scenario as a ScenarioRestService bean.
     */
    List<ScenarioBean> getScenarios() throws TeamRepositoryException;

    /**
     * Takes the id addScenario returned, not the scenario name.
     */
    ScenarioBean getScenario(String scenarioId) throws TeamRepositoryException;

    /**
     * Looks a scenario up by name, whereas getScenario and the update, delete and logging methods
     * take an id.
     */
    boolean doesScenarioExist(String scenarioName) throws TeamRepositoryException;

    /**
     * Adds a scenario and returns its id.
     */
    String addScenario(String scenarioName, String productName, String componentName, String description,
            List<String> classNames) throws TeamRepositoryException;

    /**
     * Updates a scenario (null class names keep the current ones) and returns its id.
     */
    String updateScenario(String scenarioId, String productName, String componentName, String description,
            List<String> classNames) throws TeamRepositoryException;

    /**
     * Deletes a scenario and returns its id.
     */
    String deleteScenario(String scenarioId) throws TeamRepositoryException;

    /**
     * Starts an instance of the named scenario.
     */
    ScenarioInstanceBean startingScenarioInstance(String scenarioName) throws TeamRepositoryException;

    /**
     * Ends a scenario instance and returns its id.
     */
    String scenarioInstanceEnded(String scenarioName, String scenarioInstanceId) throws TeamRepositoryException;

    /**
     * Switches the advanced logging of the scenario's classes on or off (on all cluster nodes)
     * and returns the scenario id.
     */
    String toggleAdvancedLoggingForScenario(String scenarioId, boolean enableAdvancedLogging) throws TeamRepositoryException;
}
