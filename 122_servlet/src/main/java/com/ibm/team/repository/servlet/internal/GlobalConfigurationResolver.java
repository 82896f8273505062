package com.ibm.team.repository.servlet.internal;

import com.ibm.team.gc.sdk.service.IGlobalConfigurationService;
import com.ibm.team.jfs.app.http.JfsHttpException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.vvc.model.IConfiguration;

/**
 * Finds the local configuration a request's configuration context selects for a component. The
 * context is either a local configuration itself or a global configuration; for a global one the
 * global configuration service says which configuration of the component it selects.
 */
public class GlobalConfigurationResolver {

    private final IGlobalConfigurationService globalConfigurationService;
    private final LocalConfigurationResolver localConfigurationResolver;

    public GlobalConfigurationResolver(IGlobalConfigurationService globalConfigurationService, LocalConfigurationResolver localConfigurationResolver) {
        this.globalConfigurationService = globalConfigurationService;
        this.localConfigurationResolver = localConfigurationResolver;
    }

    /**
     * @return the local configuration of the component (URI) the context (URI) selects, or null
     *         when it selects none here
     */
    public IConfiguration getLocalConfigurationForComponent(String configurationContextUri, String componentUri) throws JfsHttpException, TeamRepositoryException {
        // Without a context no configuration is selected, and the global service is not asked.
        if (configurationContextUri == null) {
            return null;
        }
        // A context that is itself a local configuration is used as it is, with no call to the
        // global service.
        IConfiguration local = localConfigurationResolver.getLocalConfiguration(configurationContextUri);
        if (local != null) {
            return local;
        }
        // The global service gives the URI of the configuration it selects. A null answer yields
        // null, since getLocalConfiguration returns null for null.
        String configurationUri = globalConfigurationService.getConfigurationForComponent(configurationContextUri, componentUri);
        return localConfigurationResolver.getLocalConfiguration(configurationUri);
    }
}
