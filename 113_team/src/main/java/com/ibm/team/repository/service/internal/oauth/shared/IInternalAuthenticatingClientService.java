package com.ibm.team.repository.service.internal.oauth.shared;

/**
 * The name under which the authenticating client service is also provided to the repository's
 * own services (the service declares no members beyond those of
 * {@link com.ibm.team.repository.service.oauth.IAuthenticatingClientService}).
 */
public interface IInternalAuthenticatingClientService {
}
