package com.ibm.team.repository.service.internal.counters;

import com.ibm.team.repository.common.transport.ITeamRestService;

/**
 * The raw REST service that renders the server's counters as a page (implemented by
 * CounterContentService, which handles its HTTP requests itself).
 */
public interface ICounterContentService extends ITeamRestService {
}
