package com.ibm.team.repository.common.internal;

import com.ibm.team.repository.common.transport.ITeamRestService;

/**
 * The REST service of the repository's event feeds (RSS, Atom, activity streams of change events),
 * reached under the alias "events": it handles its HTTP requests itself.
 */
public interface IFeedService extends ITeamRestService {
}
