package com.ibm.team.repository.service.internal.counters.rest;

/**
 * The REST service that shows the internal counters (path <code>internalCounters</code>).
 */
public interface ICountersRestService {
}
