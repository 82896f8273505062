/*
 * Forwards a POST of a project template descriptor, with a two-tier access check. The constructor
 * reads the request body early so that validate can deserialize it and the inherited post can
 * still send it. validate first tries the template security check. If that throws, it checks
 * permissions on the project area. If that also fails, it finishes the status of the template's
 * project through ProjectTemplateStatusManager before rethrowing.
 */
package com.ibm.rdm.fronting.server.services.projecttemplates.internal;

import com.ibm.rdm.fronting.server.common.projecttemplates.ProjectTemplate;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.InternalDomainServiceBase;
import com.ibm.rdm.fronting.server.core.internal.request.IRRSServiceCommand;
import com.ibm.rdm.fronting.server.core.internal.request.RRSPostRequest;
import com.ibm.rdm.fronting.server.util.RelativeUriHelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public class ProjectTemplateDescriptorPostRequest extends RRSPostRequest {

	protected ProjectTemplateDescriptorPostRequest(
			IInternalHttpServiceExecutionContext context,
			IInternalDomainService domainService) {
		super(context, domainService);
		//Cache the request content bytes 
		try {
			// Reading the body here lets it be read more than once later, by validate and by the
			// inherited post.
			jfsServices.getRequestContentBytes();
		} catch (IOException e) {
			// The error is only printed and construction goes on.
			e.printStackTrace();
		}
	}

	/* (non-Javadoc)
	 * @see com.ibm.rdm.fronting.server.core.internal.request.RRSPostRequest#execute()
	 */
	@Override
	protected void execute() throws Exception {
		// This header is removed from the outgoing request before the inherited post forwards it.
		httpContext.getRequest().removeHeaders("net.galbenia.jfs.owning-context"); //$NON-NLS-1$
		super.execute();
	}

	@Override
	protected void validate() throws Exception{
		// Passing either the template security check or the project-area permission check is
		// enough.
		try {
			// check for the authentication and authorization
			ProjectTemplateUtil.getInstance().checkSecurity((IInternalHttpServiceExecutionContext) context);

		} catch (Exception e) {
			try { 
				// check for the permission on the project area
				((InternalDomainServiceBase)domainService).checkPermissions(
						(IInternalHttpServiceExecutionContext) context,
						getProjectContext(), null);
			} catch (Exception e1) {
				//clean up the status of the template's project
				try {
					// The descriptor is rebuilt from the cached body so that its project URL can
					// be read; the resource URL is set to the templates URL before deserializing.
					ProjectTemplate template = new ProjectTemplate();
					template.setResourceURL(RelativeUriHelper.getProjectTemplateUrl());
					template.deserialize(new ByteArrayInputStream(jfsServices.getRequestContentBytes()));
					String projectUrl = template.getProjectUrl();
					// A descriptor with no project URL has no status to finish.
					if (projectUrl != null)
						ProjectTemplateStatusManager.getInstance().finish(template.getProjectUrl());
				} catch (Exception e2) {
					//swallow
					e2.printStackTrace();
				}

				// The caller sees the permission failure, not the first security failure.
				throw e1;
			}
		}
	}
	
	public static ProjectTemplateDescriptorPostRequest create_2(
			IInternalHttpServiceExecutionContext context,
			IInternalDomainService domainService) {
		return new ProjectTemplateDescriptorPostRequest(context,
				domainService);
	}

	public static IRRSServiceCommand create(IInternalHttpServiceExecutionContext context,
			IInternalDomainService domainService) {
		// create_2 returns the concrete type; create exposes it as the command interface.
		return create_2(context, domainService);
	}
}
