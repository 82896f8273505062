package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.transport.ITeamRestService;

/**
 * The REST service of the contributors' photos (implemented by MemberPhotoService, which handles its HTTP requests itself).
 */
public interface IMemberPhotoService extends ITeamRestService {
}
