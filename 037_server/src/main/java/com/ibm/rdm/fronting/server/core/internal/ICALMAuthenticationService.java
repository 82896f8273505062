package com.ibm.rdm.fronting.server.core.internal;

/**
 * This service exposes an interface for authenticating with the back-end server
 */
public interface ICALMAuthenticationService extends IAuthenticationService {
 }
