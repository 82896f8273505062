package com.ibm.team.links.service.internal.migration;

import com.ibm.team.repository.migration.AbstractMigrationHandler;

/**
 * The base of the links component's migration handlers. The links model keeps its namespace and the names of its
 * classes and features, so exported link data is read without a schema mapping.
 */
public abstract class AbstractLinkMigrationHandler extends AbstractMigrationHandler {

    /**
     * This maps nothing on purpose, so exported link data is read by the current names.
     */
    @Override
    protected void initializeMapping() {
        // nothing renamed: the exported data matches the current links model
    }
}
