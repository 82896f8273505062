package com.ibm.team.repository.common.internal;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.model.ServerDescription;

/**
 * The repository's remote interface (the calls a client or another server makes to the
 * repository).
 */
public interface IRepositoryRemoteService {

    /**
     * Describes the server: its version, components and the model packages it holds.
     */
    ServerDescription describe() throws TeamRepositoryException;

    /**
     * The serialized (Ecore XMI) form of each of the model packages with the given namespace URIs,
     * in the same order.
     */
    String[] fetchDynamicPackages(String[] nsURIs) throws TeamRepositoryException;
}
