package com.ibm.team.repository.servlet.internal;

import com.ibm.team.repository.common.transport.ITeamService;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.repository.service.vvc.model.IConfiguration;

/**
 * A team service context described for the log: the service, method, user, contributor, the
 * repository URLs and the configuration of the request. The description is made only when the
 * text is asked for, so debug logging costs nothing while it is off.
 */
public final class ServiceContextStringAdaptor {

    private final TeamServiceContext context;

    private ServiceContextStringAdaptor(TeamServiceContext context) {
        this.context = context;
    }

    /**
     * Each call makes a new adaptor; the text is built only in toString.
     */
    public static ServiceContextStringAdaptor getInstance(TeamServiceContext context) {
        return new ServiceContextStringAdaptor(context);
    }

    @Override
    public String toString() {
        if (context == null) {
            // Logging a request that has no context still gives readable text.
            return "<no context>"; //$NON-NLS-1$
        }
        StringBuilder text = new StringBuilder();
        ITeamService service = context.getTeamService();
        // Missing values print as "null", since StringBuilder appends "null" for a null String.
        line(text, "service", service == null ? null : service.getServiceClass().getName()); //$NON-NLS-1$
        line(text, "method", context.getMethod()); //$NON-NLS-1$
        line(text, "user", context.getUserid()); //$NON-NLS-1$
        line(text, "contributor", context.getContributorUUID() == null ? null : context.getContributorUUID().getUuidValue()); //$NON-NLS-1$
        line(text, "repository URL", context.getRepositoryURL()); //$NON-NLS-1$
        line(text, "request repository URL", context.getRequestRepositoryURL()); //$NON-NLS-1$
        line(text, "local server URL", context.getLocalServerURL()); //$NON-NLS-1$
        line(text, "query", context.getServletUriQueryString()); //$NON-NLS-1$
        line(text, "configuration context", context.getRequestedConfigurationContextUri()); //$NON-NLS-1$
        IConfiguration configuration = context.getConfiguration();
        line(text, "configuration", configuration == null ? null : configuration.getItemId().getUuidValue()); //$NON-NLS-1$
        return text.toString();
    }

    private static void line(StringBuilder text, String name, String value) {
        // Lines are tab-indented and separated by newlines, with none at the end. Example:
        // "\tservice: Svc\n\tmethod: getX".
        if (text.length() > 0) {
            text.append('\n');
        }
        text.append('\t').append(name).append(": ").append(value); //$NON-NLS-1$
    }
}
