/*
 * Routes HTTP requests for the requirement resources service to command objects. GET runs
 * RequirementGetRequest directly; POST, PUT and DELETE each pair the requirement command with a
 * glossary external-terms command in an RRSCommandComposite and submit it to
 * ICommandRunnerService. HEAD on the service root is answered here with a timestamp ETag. Private
 * helpers strip query strings and split paths to classify request URIs.
 */
package com.ibm.rdm.fronting.server.services.requirements.internal;

import com.ibm.rdm.fronting.server.common.util.RelativeUriUtil;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.InternalDomainServiceBase;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.core.internal.request.IRRSServiceCommand;
import com.ibm.rdm.fronting.server.core.internal.request.RRSCommandComposite;
import com.ibm.rdm.fronting.server.core.request.async.ICommandRunnerService;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.requirements.RequirementService;
import com.ibm.rdm.fronting.server.services.uid.UIDService;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.IProjectAreaService;
import com.ibm.team.jfs.app.query.InvalidQuerySyntax;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.message.BasicHeader;

public class RequirementServiceInternal extends InternalDomainServiceBase{

	public static final String X_RM_IDENTIFIER = "X-RM-identifier";
	/**
	 * Final path segment of the base that RequirementPutRequest makes model URIs relative to.
	 */
	public static final String EMPTY_REQUIREMENT_PLACEHOLDER = "placeholder";

	@Override
	protected RRCConstants.Service getServiceInfo(
			String requestURI) {
		// A null URI counts as Resources; otherwise the first path segment must equal the
		// Resources name, else null is returned.
		if (requestURI==null)
			return RRCConstants.Service.Resources;
		String serviceName = getServiceName(requestURI);
		if (RRCConstants.Service.Resources.getName().equals(serviceName)){
			return RRCConstants.Service.Resources;
		}else{
			return null;
		}

	}

	@Override
	public boolean requiresLicenseCheck() {
		return true;
	}

	@Override
	public void doGetInternal(IInternalHttpServiceExecutionContext context)
			throws Exception {

		IRRSServiceCommand getRequest = RequirementGetRequest.create(context, this);
		getRequest.call();
	}


	/**
	 * Handle HEAD requests on the service root
	 */
	@Override
	public void doHeadInternal(IInternalHttpServiceExecutionContext context)
			throws Exception {
		// The ETag is the current time in milliseconds rather than anything derived from content.
		if(isServiceRequest(context.getRequest())) {
			Header header;
			header = new BasicHeader("ETag", String.valueOf(System.currentTimeMillis()));
			context.getResponse().addHeader(header);
			context.getResponse().setStatusCode(200);
		}
		else {
			super.doHeadInternal(context);
		}
	}

	@Override
	public void doPostInternal(IInternalHttpServiceExecutionContext context)
			throws Exception {
		// The requirement command is listed before the glossary command in the composite.
		List<IRRSServiceCommand> commandsToRun = new ArrayList<IRRSServiceCommand>();
		commandsToRun.add(RequirementPostRequest.create(context,this));
		commandsToRun.add(GlossaryCreateExternalTermsOnPostCommand.create(context));

		IRRSServiceCommand postRequestComposite = new RRSCommandComposite(context, commandsToRun);

		// Put composite request on the asynchronous command queue
		ICommandRunnerService commandRunner = context.getService(ICommandRunnerService.class);
		commandRunner.runCommand(postRequestComposite);
	}

	/**
	 * This service supplies no unique ID: getUniqueID returns null and returnUniqueID returns
	 * false.
	 */
	@Override
	protected String getUniqueID(IInternalHttpServiceExecutionContext context)
			throws UIDService.UIDUpdateException {
		return null;
	}

	@Override
	protected boolean returnUniqueID(String id,
			IInternalHttpServiceExecutionContext context) {
		return false;
	}


	@Override
	public void doPutInternal(IInternalHttpServiceExecutionContext context) throws Exception {
		List<IRRSServiceCommand> commandsToRun = new ArrayList<IRRSServiceCommand>();

		// As for POST, the requirement PUT is listed first and the glossary update second.
		commandsToRun.add(RequirementPutRequest.create(context,this));
		commandsToRun.add(GlossaryReplaceExternalTermsOnPutCommand.create(context));

		IRRSServiceCommand putRequestComposite = new RRSCommandComposite(context, commandsToRun);

		// Put composite request on the asynchronous command queue
		ICommandRunnerService commandRunner = context.getService(ICommandRunnerService.class);
		commandRunner.runCommand(putRequestComposite);
	}

	@Override
	public void doDeleteInternal(IInternalHttpServiceExecutionContext context) throws Exception {

		List<IRRSServiceCommand> commandsToRun = new ArrayList<IRRSServiceCommand>();

		commandsToRun.add( RequirementDeleteRequest.create( context, this ) );

		commandsToRun.add( GlossaryRemoveExternalTermsOnDeleteCommand.create( context ) );

		IRRSServiceCommand deleteRequestComposite = new RRSCommandComposite( context, commandsToRun );

		// Put composite request on the asynchronous command queue
		ICommandRunnerService commandRunner = context.getService( ICommandRunnerService.class );
		commandRunner.runCommand( deleteRequestComposite );
	}


	/**
	 * Prefers the owning context already on the execution context; when it is null, asks
	 * IProjectAreaService using the base URI with placeholder. InvalidQuerySyntax and IOException
	 * are logged, and null is returned.
	 */
	public static String getProjectFromContextElseFromTheResource(String resourceURI,IInternalHttpServiceExecutionContext context) throws Exception
	{
		String jfsOwningContext = context.getJfsOwningContext();

		if(jfsOwningContext == null)
		{
			/*
			 * If we do not get the context as there is no basic Query parameter detailing it use the following to get the correct context
			 */
			try {

				String uri = RequestUtils.getBaseUriWithPlaceholder(context);

				IProjectAreaService projectAreaService = context.getService(IProjectAreaService.class);

				jfsOwningContext = projectAreaService.getProjectForResource(uri, context);
			} catch (InvalidQuerySyntax e) {
				RequirementService.logger.error(e);

			} catch (IOException e) {
				RequirementService.logger.error(e);
			}
		}

		return jfsOwningContext;
	}


	/**
	 * Drops any query string, makes the URI relative to the front-side URL and returns its first
	 * "/"-separated segment.
	 */
	private String getServiceName(String requestURI) {
		if (requestURI.indexOf("?")>-1)
			requestURI = requestURI.substring(0, requestURI.indexOf("?"));
		String frontSideUrl =Config.getInstance().getRDMFrontSideURL();
		String relativeUri = RelativeUriUtil.getRelativeUri(requestURI, frontSideUrl);
		String[] segments = relativeUri.split("/");
		return segments[0];
	}


	private boolean isServiceRequest(HttpRequest request) {
		String requestURI = RequestUtils.getRequestURI(request);
		// A request on the service root splits into exactly five segments

		if(requestURI.endsWith("/")) {
			requestURI=requestURI.substring(0, requestURI.length()-1);
		}
		String[] segments = requestURI.split("/");
		if(segments.length == 5) return true;
		return false;
	}

}
