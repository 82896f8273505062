package com.ibm.team.repository.service.vvc;

import java.util.Collection;

import com.ibm.team.repository.service.internal.vvc.vvcmodel.Component;

/**
 * The top-level configurations (those without a parent) of a component (configuration space), or
 * of all components.
 */
public class TopLevelConfigurations {

    private final Component configurationSpace;

    private final Collection<String> configurationIds;

    /**
     * @param configurationSpace the component, or null for the configurations of all components
     * @param configurationIds the ids of the configurations
     */
    public TopLevelConfigurations(Component configurationSpace, Collection<String> configurationIds) {
        this.configurationSpace = configurationSpace;
        // The collection is kept as given, not copied, so later changes by the caller show through
        // getConfigurationIds.
        this.configurationIds = configurationIds;
    }

    public Collection<String> getConfigurationIds() {
        return configurationIds;
    }
}
