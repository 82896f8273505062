package com.ibm.rdm.repository.client.authentication;

/**
 * The credential and login helpers of the repository client; they are the ones of the client
 * API's AuthenticationUtil.
 */
public class AuthenticationUtil extends com.ibm.rdm.client.api.util.AuthenticationUtil {
}
