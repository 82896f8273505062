package com.ibm.team.repository.service.internal.diagnostic;

import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * Mails the results of the server diagnostics to the administrators
 * (diagnostics.adminEmailList).
 */
public interface IDiagnosticEmailService {

    /**
     * Mails the failed diagnostics found by the background diagnostic task.
     */
    void sendBackgroundTaskAdminEmail() throws TeamRepositoryException;

    /**
     * Mails the diagnostic results on an administrator's request.
     */
    void sendUserInitiatedAdminEmail() throws TeamRepositoryException;
}
