package com.ibm.team.repository.service.internal.diagnostics;

import com.ibm.team.repository.service.internal.counters.ICounterContentService;

/**
 * The diagnostics page showing the database lock status (implemented by DBLockContentService).
 */
public interface IDBLockContentService extends ICounterContentService {
}
