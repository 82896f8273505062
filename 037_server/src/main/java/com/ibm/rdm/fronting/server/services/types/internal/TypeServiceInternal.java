package com.ibm.rdm.fronting.server.services.types.internal;

import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.InternalDomainServiceBase;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.core.internal.request.IRRSServiceCommand;
import com.ibm.rdm.fronting.server.core.internal.request.RRSCommandComposite;
import com.ibm.rdm.fronting.server.core.internal.request.RRSHeadRequest;
import com.ibm.rdm.fronting.server.core.internal.request.RRSHttpCommandBase;
import com.ibm.rdm.fronting.server.core.internal.request.RRSServiceCompositeCommandBuilder;
import com.ibm.rdm.fronting.server.core.request.async.ICommandRunnerService;
import com.ibm.rdm.fronting.server.core.request.normaliser.rdfxml.RdfXmlUriRequestNormaliserCommand;
import com.ibm.rdm.fronting.server.core.request.normaliser.rdfxml.RdfXmlUriResponseNormaliserCommand;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystemProvider;
import com.ibm.rdm.fronting.server.services.types.command.MatchingPropertyAppenderCommand;
import com.ibm.rdm.fronting.server.services.types.command.TypeCacheInvalidationCommand;
import com.ibm.rdm.fronting.server.services.types.command.TypeCacheRemovalCommand;
import com.ibm.rdm.fronting.server.services.types.command.TypeChangeEventCommand;
import com.ibm.rdm.fronting.server.services.types.command.TypeDeleteRequest;
import com.ibm.rdm.fronting.server.services.types.command.TypeGetRequest;
import com.ibm.rdm.fronting.server.services.types.command.TypeModelValidationCommand;
import com.ibm.rdm.fronting.server.services.types.command.TypePostRequest;
import com.ibm.rdm.fronting.server.services.types.command.TypePutRequest;
import com.ibm.team.jfs.app.http.util.DateUtil;
import com.ibm.team.jfs.app.http.util.HttpConstants;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.osgi.util.NLS;

/**
 * Domain service for the Types service. GET and HEAD on the types feed URL are answered directly
 * from the project type system; every other request runs through the composite command pipeline
 * built by TypeServiceCommandBuilder.
 */
public class TypeServiceInternal extends InternalDomainServiceBase {

	
	/**
	 * One builder is shared by all requests. It keeps no per-request state, because each call to
	 * makeCommand creates a fresh command list.
	 */
	private final TypeServiceCommandBuilder typeCommandRunner = new TypeServiceCommandBuilder();
	
	@Override
	protected RRCConstants.Service getServiceInfo(String requestURI) {
		return RRCConstants.Service.Types;
	}

	@Override
	public boolean requiresLicenseCheck() {
		return true;
	}
	
	@Override
	public void doHeadInternal(IInternalHttpServiceExecutionContext context)
			throws Exception {
		
		
		IRRSServiceCommand headRequest = null;
		
		String requestUriString = RequestUtils.getRequestURI(context.getRequest());
		//Project Types Feed - need to return with Content-Type: application/rdf+xml
		if (isProjectTypesFeedUrl(requestUriString))
		{
			// This copy is final so the anonymous command below can capture it.
			final String myRequestUriString = requestUriString;
			headRequest = new RRSHttpCommandBase(context, this) {

				@Override
				protected void validate() throws Exception {					
				}

				@Override
				protected void execute() throws Exception {
					// A missing resourceContext query parameter makes this throw a
					// method-forbidden RRSException, so HEAD fails the same way GET does.
					IProjectTypeSystem typeSystem = getProjectTypeSystemByExaminingFeedsUrl(httpContext, myRequestUriString);					
					ProjectTypesFeed feed = typeSystem.getTypesFeed(httpContext);
					//Same as doGetInternal - but not actually doing the Get.
					httpContext.getResponse().addHeader("Content-Type", HttpContentTypes.RdfXml.getMimeType());
					httpContext.getResponse().addHeader("ETag", feed.getEtag());
					String lastModifiedHeaderValue = DateUtil.formatTimeRFC822(feed.getLastModified());
					httpContext.getResponse().addHeader("Last-Modified", lastModifiedHeaderValue);
				}
			};			
		}
		else
		{
			//OSLC Resource Query or direct fetch of resource - return default type (application/x-oslc-rs+xml)
			headRequest = RRSHeadRequest.create(context, this);			
		}
							
		ICommandRunnerService commandRunner = context.getService(ICommandRunnerService.class);
		commandRunner.runCommand(headRequest);
		

	}
	
	@Override
	public void doGetInternal(IInternalHttpServiceExecutionContext context)
			throws Exception {
		
		String requestUriString = RequestUtils.getRequestURI(context.getRequest());		
		
		if (isProjectTypesFeedUrl(requestUriString))
		{
			IProjectTypeSystem typeSystem = getProjectTypeSystemByExaminingFeedsUrl(context, requestUriString);					
			//Get the Project Types Feed and return it
			ProjectTypesFeed feed = typeSystem.getTypesFeed(context);
			
			// On a conditional request that matches, the status is 304 with no body, Content-Type
			// or ETag. Last-Modified is still added below on both branches.
			if (feed.isNotModifed()){
				context.getResponse().setStatusCode(304);
			} else {
				byte [] feedBytes = feed.getFeedBytes();
                setResponseEntity(context.getResponse(),new ByteArrayInputStream(feedBytes));
                // Content-Length is taken from the byte array, not the stream, so it matches
                // exactly the bytes written.
                context.getResponse().setHeader("Content-Length", "" + feedBytes.length);
				context.getResponse().addHeader("Content-Type", HttpContentTypes.RdfXml.getMimeType());
				context.getResponse().addHeader("ETag", feed.getEtag());
			}
			String lastModifiedHeaderValue = DateUtil.formatTimeRFC822(feed.getLastModified());
			context.getResponse().addHeader("Last-Modified", lastModifiedHeaderValue);					
			
			return;
		}
		else
		{
			//OSLC Resource Query or direct fetch of resource - continue with normal processing
			TypeGetRequest typeGetRequest = new TypeGetRequest(context, this);
			RRSCommandComposite rrsCommandComposite = typeCommandRunner.makeCommand(context, this, typeGetRequest);
			runCompositeCommandSynchronously(context, rrsCommandComposite);
		}
	}

	@Override
	public void doPostInternal(IInternalHttpServiceExecutionContext context)
			throws Exception {
		TypePostRequest typePostRequest = new TypePostRequest(context, this);
		RRSCommandComposite rrsCommandComposite = typeCommandRunner.makeCommand(context, this, typePostRequest);
		runCompositeCommandSynchronously(context, rrsCommandComposite);
	}

	@Override
	public void doPutInternal(IInternalHttpServiceExecutionContext context)
			throws Exception {
		TypePutRequest typePutRequest = new TypePutRequest(context, this);
		RRSCommandComposite rrsCommandComposite = typeCommandRunner.makeCommand(context, this, typePutRequest);
		runCompositeCommandSynchronously(context, rrsCommandComposite);
	}

	@Override
	public void doDeleteInternal(IInternalHttpServiceExecutionContext context)
			throws Exception {
		TypeDeleteRequest typeDeleteRequest = new TypeDeleteRequest(context, this);
		RRSCommandComposite rrsCommandComposite = typeCommandRunner.makeCommand(context, this, typeDeleteRequest);
		runCompositeCommandSynchronously(context, rrsCommandComposite);		
	}
	
	private boolean isProjectTypesFeedUrl(String requestUriString)
	{
		// Query parameters are stripped before the suffix test. For example,
		// ".../types?resourceContext=x" becomes ".../types". It is then compared with the service
		// name, so only the bare feed path counts as the feed, and deeper resource paths do not.
		String requestUriNoParams = requestUriString.split("\\?")[0];
		return requestUriNoParams.endsWith(getServiceInfo(requestUriString).getName());
	}
    
    private IProjectTypeSystem getProjectTypeSystemByExaminingFeedsUrl(IInternalHttpServiceExecutionContext context, String requestUriString) 
    	throws RRSException   
    {

		IProjectTypeSystemProvider typeSystemProvider = context
		.getService(IProjectTypeSystemProvider.class);
        Map<String, String> queryParams = RequestUtils.buildQueryParamsMap(requestUriString);
        
        // The project is identified only by the resourceContext query parameter. The error
        // message, however, names the owning-context parameter.
        String projectContext = queryParams.get("resourceContext");
        if (projectContext == null)
        {
        	throw RRSException.newMethodForbiddenException(NLS.bind(ServerMessages.Types_Context_Parameter_Required_For_Types_Feed, "net.galbenia.jfs.owning-context"));
        }
		return typeSystemProvider.getProjectTypesystem(projectContext);
    }
    

	/**
	 * Builds the fixed command sequence used for every non-feed request. The steps pass data
	 * through context objects, so their order matters: VALIDATED_MODEL is read by the request
	 * normaliser, STORED_MODEL by the response normaliser, and ABSOLUTIZED_RDF_XML and HTT_STATUS
	 * by the response writer. Reordering the commands would leave later steps reading missing
	 * values.
	 */
	public static class TypeServiceCommandBuilder implements RRSServiceCompositeCommandBuilder {
		
		public RRSCommandComposite makeCommand(final IInternalHttpServiceExecutionContext httpContext, IInternalDomainService domainService,
				IRRSServiceCommand rrsCommand) {
			List<IRRSServiceCommand> commands = new ArrayList<IRRSServiceCommand>();
			//If the call is a POST to Types Service (not FeedsService),
			//the Request Body will include custom resources that are
			//subclasses.
			//1.) Perform a Model Validation on an incoming POST to the Types Service
			//2.) Optionally add rdfs:type properties to the incoming Model - using
			//properties within the Incoming Model that match on a resource type
			//subclass.
			//3.) Catch configuration or data errors - raise exception
			//4.) Catch exceptions on expecting validated Model
			TypeModelValidationCommand typeModelValidationCommand = new TypeModelValidationCommand(httpContext, domainService);			
			// Validation comes first so that later steps can read the validated model from the
			// context.
			commands.add(typeModelValidationCommand);
            
            //Optionally add rdfs:type properties to the incoming Model - using
			//properties within the Incoming Model that match on a resource type
			//subclass.
            MatchingPropertyAppenderCommand commandMatchingPropertyAppender = new MatchingPropertyAppenderCommand(httpContext);
            commands.add(commandMatchingPropertyAppender);

			//Run Request Command for URI relativization
			//This is assumed is the Modified Model from TypeModelValidationCommand is going to be used
			final IRRSServiceCommand rdfXmlUriRequestNormaliserCommand = new RdfXmlUriRequestNormaliserCommand(
					httpContext, domainService) {
				@Override
				protected void convert() {
					try {
						//the Http Context should have already been modified to include a Modified Model (from prior Operation - CommandCompositeBuilder)
						Model validatedModel = (Model)httpContext.getObject("VALIDATED_MODEL");
						String relativisedRdfXml = null;
						//POST Create only          
						if (validatedModel != null)
						{
							//If Model is present, convert to xml and optionally relativise.
							relativisedRdfXml = applyTargetConverter(validatedModel);
							httpContext.putObject("RELATIVIZED_RDF_XML", relativisedRdfXml);							
						}
					} catch (Exception e) {
						// Checked exceptions are wrapped because convert() cannot declare them.
						throw new RuntimeException(e);
					}
				}
			};

			commands.add(rdfXmlUriRequestNormaliserCommand);			

			//Run actual request by HTTP Verb
			commands.add(rrsCommand);
			
			TypeCacheInvalidationCommand typeCacheInvalidationCommand = new TypeCacheInvalidationCommand(httpContext,
					domainService);
			commands.add(typeCacheInvalidationCommand);
			
			TypeCacheRemovalCommand typeCacheRemovalCommand = new TypeCacheRemovalCommand(httpContext,
					domainService);
			commands.add(typeCacheRemovalCommand);
			
			//Emit Type events
			//REVISIT: is it possible to avoid this extra access of a complex model?
			TypeChangeEventCommand typeChangeEventCommand = new TypeChangeEventCommand(httpContext,
					domainService);
			commands.add(typeChangeEventCommand);
			
			
			//Run Response Command for URI Absolutization
			final IRRSServiceCommand rdfXmlUriResponseNormaliserCommand = new RdfXmlUriResponseNormaliserCommand(
					httpContext, domainService) {
				@Override
				protected void convert() {
					try {
						//the Http Context should have already been modified to include a Modified Model (from prior Operation - CommandCompositeBuilder)
						Model storedModel = (Model)httpContext.getObject("STORED_MODEL");
						//POST Create only          
						String absolutisedRdfXml = applyTargetConverter(storedModel);
						httpContext.putObject("ABSOLUTIZED_RDF_XML", absolutisedRdfXml);							
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
				}
			};
			commands.add(rdfXmlUriResponseNormaliserCommand);
			

			//Write the Response (again depending on the type of Response - HTTP Verb)

			IRRSServiceCommand responseWriterCommand = new RRSHttpCommandBase(
					httpContext, domainService) {

				@Override
				protected void validate() throws Exception {
				}

				@Override
				protected void execute() throws Exception {
					
					//Only GET responses are written here
					if (!HttpConstants.HttpMethod.GET.name().equals(httpContext.getRequest().getRequestLine().getMethod()))
						return;
					
					final int statusCodeValue = 200;
					final String mimetype = HttpContentTypes.RdfXml.getMimeType();
					
					// The key is spelled "HTT_STATUS" and must match whatever earlier command
					// stores the status. A missing value is treated as 200.
					Object httpStatus = httpContext.getObject("HTT_STATUS");
					Integer ihttpStatus = httpStatus == null? 200 : (Integer)httpStatus;
					
					switch( ihttpStatus )
					{
						case 410:
						    // Status 410 is answered with an empty body.
						    setResponse(410, new byte[]{}, HttpContentTypes.RdfXml.getMimeType());
						    break;
						   
						default:
							// Every status other than 410 is written as 200 with the absolutised
							// RDF/XML. This requires the response normaliser to have stored a
							// non-null string under ABSOLUTIZED_RDF_XML.
							String absolutisedRdfXml = (String) httpContext.getObject("ABSOLUTIZED_RDF_XML");
							setResponse( statusCodeValue, absolutisedRdfXml.getBytes(CharSet.Utf8.getJavaCanonicalForm()), mimetype );
					}					
				}

			};
			commands.add(responseWriterCommand);

			return new RRSCommandComposite(httpContext, commands);
		}	
	}
	
}
