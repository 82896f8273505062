package com.ibm.team.repository.service;

import com.ibm.team.repository.common.transport.ITeamRestService;

/**
 * The REST service that renders repository resources (items, virtual resources, content) for a web browser: it
 * forwards a request to the web UI of the resource or to the REST service of the resource kind.
 */
public interface IItemRenderService extends ITeamRestService {
}
