package com.ibm.team.repository.service.servermsg;

/**
 * The REST service of the server messages (a Juno REST resource, implemented by ServerMessageRestService).
 */
public interface IServerMessageRestService {
}
