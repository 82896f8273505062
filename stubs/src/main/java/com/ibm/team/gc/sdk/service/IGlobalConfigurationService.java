/*
 * Stand-in for com.ibm.team.gc.sdk.service.IGlobalConfigurationService of the Global Configuration
 * SDK (outside code that no part holds): the team server's view of the global configuration
 * application, which says which configuration of each application component a global
 * configuration selects. Members are the ones the project calls.
 */
package com.ibm.team.gc.sdk.service;

import com.ibm.team.jfs.app.http.JfsHttpException;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.util.List;

public interface IGlobalConfigurationService {

    /**
     * @return the URI of the configuration of the component the global configuration selects, or
     *         null when it selects none
     */
    String getConfigurationForComponent(String globalConfigurationUri, String componentUri) throws JfsHttpException, TeamRepositoryException;

    /**
     * @param findAll whether all configurations of each component are wanted rather than the first
     * @return the URIs of the configurations of the components the global configuration selects
     */
    List<String> getConfigurationsForComponents(String globalConfigurationUri, List<String> componentUris, boolean findAll) throws JfsHttpException, TeamRepositoryException;

    /**
     * @return whether the URL denotes a global configuration
     */
    boolean isGlobalConfigurationURL(String url) throws JfsHttpException, TeamRepositoryException;
}
