package com.ibm.rdm.client.api.util;

/**
 * The form and OAuth login helpers of the client API (credentials, form login, OAuth authorize,
 * detection of FORM or BASIC authentication); they are the ones of the repository proxy's
 * AuthenticationUtil.
 */
public class AuthenticationUtil extends com.ibm.rqm.requirement.service.rmproxy.util.AuthenticationUtil {
}
