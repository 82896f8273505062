/*
 * Makes AbstractMigrationHandler instantiable for tests with an empty mapping setup, and exposes
 * its protected truncateString and truncateShortString as public methods.
 */
package com.ibm.team.repository.service.tests.migration;

import com.ibm.team.repository.migration.AbstractMigrationHandler;

class TestableAbstractMigrationHandler extends AbstractMigrationHandler {

    @Override
    protected void initializeMapping() {
        //nothing
    }

    public String exposeTruncateString(String string) {
        return truncateString(string);
    }

    public String exposeTruncateShortString(String string) {
        return truncateShortString(string);
    }

}
