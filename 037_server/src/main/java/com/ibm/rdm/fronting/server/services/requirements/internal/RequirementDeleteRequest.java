/*
 * Handles an HTTP delete of a requirement by wrapping the generic delete command with extra checks
 * before it and follow-up work after it. validate runs the inherited checks first, then requires
 * the caller to hold one of the configured delete roles, then fetches the resource's RDF and
 * passes it to artifact format validation. execute captures the project URL and a timestamp before
 * the inherited delete runs. Only on a 200 response does it write a REMOVED change-log entry,
 * dispatch an asynchronous deleted event and, for the Resources service, delete the bookmark.
 * getExistingResourceModelFromJfs separately reads a mapped resource into a fresh RDF model.
 */
package com.ibm.rdm.fronting.server.services.requirements.internal;

import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.common.history.ChangeEntry;
import com.ibm.rdm.fronting.server.common.jena.core.RRMModel;
import com.ibm.rdm.fronting.server.common.jena.core.RRS30;
import com.ibm.rdm.fronting.server.core.changeevents.ChangeEventDispatcher;
import com.ibm.rdm.fronting.server.core.changeevents.requirement.ReqDeleted;
import com.ibm.rdm.fronting.server.core.internal.DefaultValidatorsService;
import com.ibm.rdm.fronting.server.core.internal.IHttpClientWrapperService;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalExecutionService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.core.internal.request.IRRSServiceCommand;
import com.ibm.rdm.fronting.server.core.internal.request.RRSDeleteRequest;
import com.ibm.rdm.fronting.server.core.serviceInfo.IRRSResourceMapping;
import com.ibm.rdm.fronting.server.core.serviceInfo.IServiceInfoRegistry;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.exception.UnexpectedResponseException;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.history.ChangeLogGeneratorCommand;
import com.ibm.rdm.fronting.server.services.requirements.RequirementService;
import com.ibm.rdm.fronting.server.services.requirements.internal.validation.RequirementValidationError;
import com.ibm.rdm.fronting.server.util.BookmarkUtil;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.IConfig;
import com.ibm.rdm.fronting.server.util.IProjectAreaService;
import com.ibm.rdm.fronting.server.util.PubUtils;
import com.ibm.team.jfs.app.xml.binding.BindingFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.message.BasicHeader;

public class RequirementDeleteRequest extends RRSDeleteRequest{

	protected RequirementDeleteRequest(
			IInternalHttpServiceExecutionContext context,
			IInternalDomainService domainService) {
		super(context, domainService);
	}
	
	/**
	 * The constructor is protected, so callers obtain instances through this factory, typed as
	 * IRRSServiceCommand.
	 */
	public static IRRSServiceCommand create(IInternalHttpServiceExecutionContext context, IInternalDomainService domainService) {
		return new RequirementDeleteRequest(context,domainService);
	}

	@Override
	protected void validate() throws Exception {
		// Inherited validation runs first. A failed role check then throws a validation error
		// carrying the RequirementDeleteNoPermittedRole message before any RDF is fetched.
		super.validate();
		
		boolean authorized = isUserAuthorizedToDelete();
		if (!authorized){
			throw DefaultValidatorsService.buildValidationErrorException(new RequirementValidationError(ServerMessages.RequirementDeleteNoPermittedRole));
		}
		
		//Do the following all the time...
		String requestURI = RequestUtils.getRequestURI(((IInternalHttpServiceExecutionContext)this.context).getRequest());
		//get RDF from RJF resource located at req_uri
		IHttpClientWrapperService httpClient = this.context.getService(IHttpClientWrapperService.class);
		HttpResponse jfsResponse = null;
		// The GET uses a command context built from the caller's access token and correlation id,
		// with an empty extra-header map. Only a 200 body is validated; any other status lets
		// validation pass without a format check.
		try{
			List<Header> headers = new ArrayList();
			//add Owning-Context if specified
			String jfsOwningContext = ((IInternalHttpServiceExecutionContext)this.context).getJfsOwningContext();
			if(jfsOwningContext != null && jfsOwningContext.length() > 0){
				headers.add(new BasicHeader("net.galbenia.jfs.owning-context", jfsOwningContext));
			}
			IInternalExecutionService internalExecutionService = this.context.getService(IInternalExecutionService.class);
			HashMap<String, String> additionalHeaders = new HashMap<String, String>();
			IInternalHttpServiceExecutionContext commandContext = internalExecutionService.createCommandContextForGet(
					internalExecutionService.getAccessTokenFromRequest(((IInternalHttpServiceExecutionContext)this.context).getRequest()), RRCConstants.Service.Resources, requestURI, 
					additionalHeaders, 
					internalExecutionService.getCorrelationIdFromRequest(((IInternalHttpServiceExecutionContext)this.context).getRequest()));
			
			jfsResponse = httpClient.getResource(requestURI, commandContext.getRequest(), headers);
			if(jfsResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK){

				InputStream input = jfsResponse.getEntity().getContent();
				//create a new jena Model and read the RDF into it
				Model model = RRMModel.initialiseRRMModel();
				model.read(input, requestURI, null);
				RequirementCommandHelper.handleArtifactFormatValidation((IInternalHttpServiceExecutionContext)this.context, model, requestURI);
			}
		}catch(RRSException e){
			// An RRSException from format validation is rethrown and aborts the delete, while any
			// other failure, such as a network or RDF parse error, is only logged and validation
			// counts as passed.
			throw e;
		}
		catch (Exception e) {
			RequirementService.logger.error(e);
		}finally{
			// The response is always released, and a failure while releasing is printed rather
			// than thrown so it cannot replace the earlier outcome.
			if(jfsResponse != null){
				try{
					httpClient.finalizeResponse(jfsResponse);
				}catch(Exception e){
					
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Check that the current user has a role listed in the config file as one of the permitted
	 * roles for deleting requirements.
	 */
	private boolean isUserAuthorizedToDelete(){
		// Starts false, so a missing user or project, a non-200 member lookup or an exception
		// before a match all deny the delete.
		boolean isValidUser = false;
		IConfig config = Config.getInstance();
		String permittedRolesForDelete = config.getRDMPermittedRolesForArtifactDelete(); 
		// A missing or empty setting turns the check off and lets every user delete.
		if (permittedRolesForDelete == null || permittedRolesForDelete.length() == 0){
			//no permitted roles configured: treat as ok to delete
			return true;
		}
		
		// Entries are split on commas and trimmed only when compared below, so "Admin, Author"
		// yields the roles "Admin" and "Author".
		List<String> acceptedRoles = Arrays.asList(permittedRolesForDelete.split(","));
		//get the current user
		String user = null;
		try{
			user = context.getService(IProjectAreaService.class).getCurrentUser((IInternalHttpServiceExecutionContext)context);
			if (user != null){
				//get the project id for the resource
				String requestURI = RequestUtils.getRequestURI(((IInternalHttpServiceExecutionContext)context).getRequest());
				String projectUrl = context.getService(IProjectAreaService.class).getProjectForResource(requestURI, (IInternalHttpServiceExecutionContext)context);

				if ((projectUrl != null)){
					if(!projectUrl.endsWith("/")){ //$NON-NLS-1$
						projectUrl = projectUrl + "/"; //$NON-NLS-1$
					}
					//append the members path
					String userId = user.substring(user.lastIndexOf("/") +1);
					projectUrl = projectUrl + "members/" + userId; //$NON-NLS-1$
					//get the members info
					IHttpClientWrapperService httpClient = context.getService(IHttpClientWrapperService.class);
					HttpResponse jfsResponse = httpClient.getResource(projectUrl,((IInternalHttpServiceExecutionContext)context).getRequest());
					try{
					
					if(200 == jfsResponse.getStatusLine().getStatusCode()){

						BindingFactory bindingFactory = new BindingFactory();
						DefaultValidatorsService.ProjectMemberBinding response  = (DefaultValidatorsService.ProjectMemberBinding)bindingFactory.createBinding(DefaultValidatorsService.ProjectMemberBinding.class, jfsResponse.getEntity().getContent());
						//get the current member's roles and see if any one of them is acceptable for deleting
						List<String> currentMemberRoles = response.roleUrls();
						// Each member role URL is cut to its last segment and compared
						// case-sensitively with each trimmed accepted role. For example, a role
						// URL ending in "/Author" matches the setting "Author". Both loops stop at
						// the first match.
						for (int i=0; i<acceptedRoles.size(); i++){
							String acceptedRole = acceptedRoles.get(i).trim();
							for (int j=0; j<currentMemberRoles.size(); j++){
								String currentMemberRole = currentMemberRoles.get(j);
								int lastIndexOf = currentMemberRole.lastIndexOf('/');
								currentMemberRole = currentMemberRole.substring(lastIndexOf + 1);
								if (acceptedRole.equals(currentMemberRole)){
									isValidUser = true;
									break;
								}
							}
							//exit for loop - already found a legal role
							if(isValidUser){
								break;
							}
						}

					} else {
						RequirementService.logger.error("Could not get user roles in order to delete " + requestURI + ".  Got response: " + jfsResponse.getStatusLine().getStatusCode()); //$NON-NLS-1$ //$NON-NLS-2$
						isValidUser = false;
					}
					}finally{
						// Releases the member response even when binding or role parsing throws.
						httpClient.finalizeResponse(jfsResponse);
					}
				}
			}
		}catch(Exception roleException){
			// Errors are logged, not rethrown; the method returns isValidUser as it stood, which
			// is false unless a match was already recorded.
			RequirementService.logger.error(roleException);
		}
		return isValidUser;
	}
	
	
	@Override
	protected void execute() throws Exception{

		String requestURI = RequestUtils.getRequestURI(((IInternalHttpServiceExecutionContext)this.context).getRequest());
		
		//remove request query parameters
		int paramIndex = -1;
    	
    	// The query string is removed so that the project lookup, event, service lookup and
    	// bookmark use the bare URI, e.g. ".../R1?x=1" becomes ".../R1".
    	if ((paramIndex =requestURI.indexOf('?')) != -1) {
    		// strip params from the request uri
    		requestURI = requestURI.substring(0,paramIndex);
    	}
    	
		// The project URL and timestamp are taken before the inherited delete runs and are handed
		// to the deleted event afterwards.
		String projectUrl = context.getService(IProjectAreaService.class).getProjectForResource(requestURI, 
				(IInternalHttpServiceExecutionContext)context);
		String timeStamp = PubUtils.getInstance().getCurrentTimestamp();
		super.execute();
		
		// A change-log entry is written only when the delete returned 200. The deleted event below
		// is dispatched only in that case too.
		if(200 == frontingServerResponse.getStatusLine().getStatusCode()){
			// The generator receives the delete response and the REMOVED change type, with null
			// for the remaining arguments, and the command runs synchronously.
			RequirementChangeLogGenerator requirementChangeLogGenerator = new RequirementChangeLogGenerator((IInternalHttpServiceExecutionContext)context, frontingServerResponse, null, ChangeEntry.ChangeType.REMOVED, null, null);
			ChangeLogGeneratorCommand changeLogGeneratorCommand = ChangeLogGeneratorCommand.create((IInternalHttpServiceExecutionContext)this.context, domainService, requirementChangeLogGenerator, null);
			changeLogGeneratorCommand.call();
		} else {
			// Any non-200 delete result ends here, so no event is dispatched and no bookmark is
			// removed.
			return;
		}
		//dispatch Requirement deleted event
		RRCConstants.Service service = RequirementCommandHelper.getServiceInfo(requestURI);
		ReqDeleted reqDeletedEvent = new ReqDeleted(requestURI, projectUrl, timeStamp, this.httpContext);
		// The event is queued for asynchronous processing, and execute does not wait for it before
		// removing the bookmark.
		ChangeEventDispatcher.processAsyncEvent(reqDeletedEvent);
		if (RRCConstants.Service.Resources.equals(service)){
			//remove the bookmark
			BookmarkUtil.deleteBookmark(requestURI, (IInternalHttpServiceExecutionContext)context);
		}
	}

	/**
	 * Resolves the URI through the service registry's resource mapping and accepts 200 or 304,
	 * throwing UnexpectedResponseException for any other status. A response without an entity
	 * yields an empty model, and the response is finalized on every path.
	 */
	protected Model getExistingResourceModelFromJfs(String requestURI) throws Exception,
			UnexpectedResponseException, IOException {
		
		IServiceInfoRegistry serviceInfoReg = this.httpContext.getService(IServiceInfoRegistry.class);
		IRRSResourceMapping  resourceMapping = serviceInfoReg.getResourceMapping(requestURI);

		
		HttpResponse jfsGetResponse = null;
		Model originalLinkModel = null;
		try{
			jfsGetResponse = this.jfsServices.getResource(resourceMapping);
			if (HttpStatus.SC_OK != jfsGetResponse.getStatusLine().getStatusCode() && HttpStatus.SC_NOT_MODIFIED != jfsGetResponse.getStatusLine().getStatusCode()) {
				throw new UnexpectedResponseException(jfsGetResponse);
			} else {
				originalLinkModel = RRS30.createModel(); 
				if(jfsGetResponse.getEntity() != null){
					InputStream content = jfsGetResponse.getEntity().getContent();
					originalLinkModel.read(content, requestURI, null);
				}
				
			}
		}finally{
			if(jfsGetResponse != null){
				this.jfsServices.finalizeResponse(jfsGetResponse);
			}
		}
		return originalLinkModel;
	}
}
