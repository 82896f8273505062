package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.transport.ITeamRestService;

/**
 * The REST service that signs the user out (implemented by LogoutRestService, which handles its HTTP requests itself); reached at /service/com.ibm.team.repository.service.internal.ILogoutRestService.
 */
public interface ILogoutRestService extends ITeamRestService {
}
