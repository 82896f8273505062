package com.ibm.team.repository.service.internal;

/**
 * The REST service of the server mode (a Juno REST resource, implemented by ServerModeRestService).
 */
public interface IServerModeRestService {
}
