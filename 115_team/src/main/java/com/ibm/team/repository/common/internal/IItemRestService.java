package com.ibm.team.repository.common.internal;

import com.ibm.team.repository.common.transport.ITeamRestService;

/**
 * The REST service of repository items (resources under .../resource/itemOid, itemName, ...): it handles its HTTP
 * requests itself.
 */
public interface IItemRestService extends ITeamRestService {
}
