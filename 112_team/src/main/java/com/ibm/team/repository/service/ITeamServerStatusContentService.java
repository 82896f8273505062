/*
 * Declares a content service interface with the AllowDirectContentFetch annotation, plus the key
 * names for server status fields: available services, server and marshalling versions, current
 * user id, uptime and proxy services.
 */
package com.ibm.team.repository.service;

import com.ibm.team.repository.common.AllowDirectContentFetch;
import com.ibm.team.repository.common.transport.ITeamContentService;

@AllowDirectContentFetch
public interface ITeamServerStatusContentService extends ITeamContentService {
    
    public static final String SERVICES_AVAILABLE = "servicesAvailable"; //$NON-NLS-1$
    public static final String SERVER_VERSION = "serverVersion"; //$NON-NLS-1$
    public static final String MARSHALLING_VERSION = "marshallingVersion"; //$NON-NLS-1$
    public static final String CURRENT_USERID = "currentUserid"; //$NON-NLS-1$
    public static final String UPTIME = "uptime"; //$NON-NLS-1$
    public static final String PROXY_SERVICES = "proxyServices"; //$NON-NLS-1$

}
