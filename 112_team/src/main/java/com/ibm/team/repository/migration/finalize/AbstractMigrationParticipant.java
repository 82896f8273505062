/*
 * Gives migration participants a default run: the four-argument migrate ignores the admin id and
 * password, calls the single-URL migrate (which returns 3 unless overridden), then writes that
 * status and progress 100 to the report.
 */
package com.ibm.team.repository.migration.finalize;

import com.ibm.team.repository.service.AbstractService;

public abstract class AbstractMigrationParticipant extends AbstractService implements IMigrationParticipant {
    private String name;
    
    public String getName() {
        return name;
    }

    public void migrate(String targetServerURL,
            String targetAdminUserId,
            String targetAdminPassword, IMigrationReport report) throws Exception {
        int status = migrate(targetServerURL);
        report.setStatus(status);
        report.setProgress(100d);
    }

    public int migrate(String targetServerURL) throws Exception {
        return 3;
    }

    public void setName(String name) {
        this.name = name;
    }
}
