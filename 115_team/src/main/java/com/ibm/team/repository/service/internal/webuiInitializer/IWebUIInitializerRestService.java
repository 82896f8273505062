package com.ibm.team.repository.service.internal.webuiInitializer;

import com.ibm.team.repository.common.transport.ITeamRestService;

/**
 * The REST service the web UI calls at start: GET .../initializationData answers the data of all
 * registered web UI initializers in one JSON document.
 */
public interface IWebUIInitializerRestService extends ITeamRestService {
}
