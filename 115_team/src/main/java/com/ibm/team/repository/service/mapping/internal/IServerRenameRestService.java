package com.ibm.team.repository.service.mapping.internal;

/**
 * The REST service of the server rename (a Juno REST resource, implemented by ServerRenameRestService).
 */
public interface IServerRenameRestService {
}
