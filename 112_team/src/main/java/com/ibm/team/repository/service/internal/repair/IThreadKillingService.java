package com.ibm.team.repository.service.internal.repair;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.transport.IParameterWrapper;
import com.ibm.team.repository.common.transport.ITeamModelledRestService;

/**
 * The administrators' REST service that stops a hanging thread of the server.
 */
public interface IThreadKillingService extends ITeamModelledRestService {

    /**
     * Parameters for {@link IThreadKillingService#postKillThreadByThreadId(ByThreadIdArg)}.
     */
    public static final class ByThreadIdArg implements IParameterWrapper {
        /**
         * The id of the Java thread.
         */
        public long threadId;
    }

    /**
     * Parameters for {@link IThreadKillingService#postKillThreadByServiceId(ByServiceIdArg)}.
     */
    public static final class ByServiceIdArg implements IParameterWrapper {
        /**
         * The id of the executing root service.
         */
        public UUID serviceId;
    }

    /**
     * Stops the thread that runs the executing root service with the id.
     */
    void postKillThreadByServiceId(ByServiceIdArg args) throws TeamRepositoryException;

    /**
     * Stops the Java thread with the id.
     */
    void postKillThreadByThreadId(ByThreadIdArg args) throws TeamRepositoryException;
}
