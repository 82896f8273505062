package com.ibm.team.repository.common.internal;

import com.ibm.team.repository.common.transport.ITeamRestService;

/**
 * The REST service of virtual resources (resources under .../resource/virtual): it handles its HTTP requests itself.
 */
public interface IVirtualRestService extends ITeamRestService {
}
