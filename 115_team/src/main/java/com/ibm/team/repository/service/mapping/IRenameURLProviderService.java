package com.ibm.team.repository.service.mapping;

import com.ibm.team.repository.common.transport.ITeamRestService;

/**
 * The REST service that lists the URLs taking part in a server rename (implemented by RenameURLProviderService, which handles its HTTP requests itself).
 */
public interface IRenameURLProviderService extends ITeamRestService {
}
