package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.service.IChangeEventService;

/**
 * The change event service as the repository itself uses it.
 */
public interface IInternalChangeEventService extends IChangeEventService {
}
