package com.ibm.rdm.fronting.server.core.internal;

/**
 * Functionally and implementation-wise it is identical to IAuthenticationService.
 * This exists simply to make it easy to distinguish whether or not a user's request is pre-authenticated or not.
 */
public interface IPreAuthorizedAuthenticationService extends IAuthenticationService
{

}
