/*
 * Serves as a base for migration tasks that create resources in RM storage and return where each
 * was stored. The model overload of writeRMResource serializes an RDF model as RDF/XML-ABBREV,
 * reads it back against a URL of the target service, and validates it as a new resource for Types,
 * Resources and Links. It then hands the UTF-8 bytes to the byte overload. That overload takes the
 * OAuth token from the current request, builds a POST request and a temporary execution context,
 * and creates the resource through the JFS services. Failures surface as
 * TransformationTaskException. A name-to-location map is kept for callers to record created
 * resources.
 */
package com.ibm.rdm.fronting.server.rrs.migration;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.RDFWriter;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.diff.IResourceDiffDescriptor;
import com.ibm.rdm.fronting.server.common.diff.IResourceDiffService;
import com.ibm.rdm.fronting.server.common.jena.core.RRMModel;
import com.ibm.rdm.fronting.server.common.util.RDFWriterUtil;
import com.ibm.rdm.fronting.server.common.validation.IResourceChangeValidator;
import com.ibm.rdm.fronting.server.common.validation.ValidationError;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.IInternalServiceProvider;
import com.ibm.rdm.fronting.server.core.internal.InternalHttpExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.request.IJFSServices;
import com.ibm.rdm.fronting.server.core.serviceInfo.IRRSResourceMapping;
import com.ibm.rdm.fronting.server.core.serviceInfo.IServiceInfoRegistry;
import com.ibm.rdm.fronting.server.core.serviceInfo.internal.RRSResourceMapping;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.internal.http.HTTP;
import com.ibm.rdm.fronting.server.services.requirements.internal.validation.RequirementChangeValidator;
import com.ibm.rdm.fronting.server.services.requirements.internal.validation.RequirementDiffService;
import com.ibm.rdm.fronting.server.services.types.internal.validation.TypeChangeValidator;
import com.ibm.rdm.fronting.server.services.types.internal.validation.TypeDiffService;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.IConfig;
import com.ibm.team.jfs.app.oauth.OAuthAccessToken;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolVersion;
import org.apache.http.StatusLine;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;
import org.eclipse.osgi.util.NLS;

public class BaseRRMMigrationTask extends BaseTransformationTask 
{
    private static Log logger = LogFactory.getLog(BaseRRMMigrationTask.class);
	/**
	 * Execution context of the running migration request; it supplies the access token, services
	 * and JFS access for every write.
	 */
	protected final IInternalHttpServiceExecutionContext context;
	private static final String ACCESS_TOKEN_PARAM_NAME = "accessToken"; 
	protected static final String RESOURCES_RELATIVE_STORAGE = "../" + RRCConstants.Service.Resources.getName() + "/";
	protected static final String REQUIREMENTS_RELATIVE_STORAGE = "../" + RRCConstants.Service.Resources.getName() + "/";
	protected static final String TYPES_RELATIVE_STORAGE = "../" + RRCConstants.Service.Types.getName() + "/";
	/** Maps resource names to the locations the resources were created at. */ 
	private final Map<String, String> nameToLocationMap = new HashMap<String, String>();
	
	public BaseRRMMigrationTask(IInternalHttpServiceExecutionContext context, Writer statusWriter) {
		super(statusWriter);
		this.context = context;
	}
	
	/**
	 * Writes out a model to RM using rrm services.
	 * @param model - The RDF model to write to RM.
	 * @param slug - The title that the requirement in RM will have. 
	 * @return location - The location that the requirement was written to.  
	 */
	protected String writeRMResource(Model model, String contentType, String slug, RRCConstants.Service service, Map<String, String> headers){
		RDFWriter writer = model.getWriter("RDF/XML-ABBREV");
		String modelAsString = RDFWriterUtil.serializeModelToString(writer, model, "RDF/XML-ABBREV");
		
		IResourceDiffService diffService = null;
		IResourceChangeValidator validator = null;
		
		//Base URL for reading the model back as a resource of the given service
		String frontingServerURL = Config.getInstance().getRDMFrontSideURL() + "/" + service.getName() + "/" + "EMPTY_REQUIREMENT_PLACEHOLDER";
		// Re-reading the serialized text with a base URL of the form front-side URL, service name
		// and placeholder resolves relative URIs as if the model were a resource of that service,
		// so the diff and validation below see the URIs they would see on a real resource.
		model = RRMModel.initialiseRRMModel().read(new StringReader(modelAsString), frontingServerURL, null);

		IResourceDiffDescriptor descriptor;
		//Validate resource creation
		switch (service) {
			// Types and Resources use fixed diff and validator classes; Links takes both from the
			// context; any other service leaves both null.
			case Types:
				diffService = new TypeDiffService();
				validator = new TypeChangeValidator(context);
				break;
			case Resources:
				diffService = new RequirementDiffService();
				validator = new RequirementChangeValidator(context);
				break;
			case Links:
				diffService = context.getService(IResourceDiffService.class);
				validator = context.getService(IResourceChangeValidator.class);
				break;
		}
		
		// Validation runs only when both a diff service and a validator are set, so services
		// outside the three cases above are written without validation.
		if (diffService != null && validator != null) {
			descriptor = diffService.getCreationDescriptor(model);
			List<ValidationError> result = validator.validateChanges(descriptor);
			// Error messages are concatenated with no separator into one bad-request exception,
			// wrapped in a TransformationTaskException naming the service's display name.
			if (result.size() > 0) {
				StringBuilder errorMsgBuilder = new StringBuilder();
				for(ValidationError e : result){
					errorMsgBuilder.append(e.getMessage());
				}
				throw new TransformationTaskException(NLS.bind(Messages.BaseRRMMigrationTask_0, new String[]{service.getDisplayName()}), RRSException.newBadRequestException(errorMsgBuilder.toString()));
			}
		}
		
		byte[] xmlBytes;
		try {
			// These are the bytes of the same string that was validated, so the stored content
			// matches what passed validation.
			xmlBytes = modelAsString.getBytes(CharSet.Utf8.toString());
		} catch (UnsupportedEncodingException e) {
			//Should never get this
			throw new RuntimeException(Messages.BaseRRMMigrationTask_1, e);
		}

		String location = writeRMResource(xmlBytes, contentType, slug, service, headers);
		logger.info("Written resource to: " + location);
		return location;
	}
	
	/**
	 * Writes out serialized resource content to RM using rrm services.
	 * @param xmlBytes - The resource content to write to RM.
	 * @param slug - The title that the requirement in RM will have. 
	 * @return location - The location that the requirement was written to.  
	 */
	protected String writeRMResource(byte[] xmlBytes, String contentType, String slug, RRCConstants.Service service, Map<String, String> headers){
		try
		{
			IInternalServiceProvider serviceProvider = com.ibm.rdm.fronting.server.Activator.getInstance();
			// The token must already be on the current request's parameters as an
			// OAuthAccessToken; anything else, including a missing value, stops the write.
			Object tokenObject = context.getRequest().getParams().getParameter(ACCESS_TOKEN_PARAM_NAME);
			OAuthAccessToken accessToken = null;
			if(tokenObject instanceof OAuthAccessToken)
			{
				accessToken = (OAuthAccessToken)tokenObject;
			}
			else
			{
				throw new TransformationTaskException(NLS.bind(Messages.BaseRRMMigrationTask_2, new String[]{ACCESS_TOKEN_PARAM_NAME, OAuthAccessToken.class.getName()}), new IllegalStateException());
			}
			
			String frontingServerURL = 	Config.getInstance().getRDMFrontSideURL() + "/" + service.getName() ;	
				
			InputStreamEntity content = new InputStreamEntity(
					new ByteArrayInputStream(xmlBytes), xmlBytes.length
			);
			
			// The POST request carries the caller's headers, the body and the token, and is
			// wrapped in the temporary context below. headers must not be null, or the loop fails
			// and the failure is rethrown by the catch below.
			BasicHttpEntityEnclosingRequest postRequest = new BasicHttpEntityEnclosingRequest(HTTP.Method.POST.name(), frontingServerURL);
			
			for(String key : headers.keySet()){
				postRequest.addHeader(new BasicHeader(key, headers.get(key)));
			}
			
			postRequest.setEntity(content);
			
			// A synthetic 200 response is created only to complete the execution context; it comes
			// from no network exchange.
			StatusLine statusLine = new BasicStatusLine(new ProtocolVersion("https", 1, 1), 200, "OK");
			HttpResponse response = new BasicHttpResponse(statusLine);
			postRequest.getParams().setParameter(ACCESS_TOKEN_PARAM_NAME, accessToken);
			
			// In this method the temporary context is used only to look up the service info
			// registry.
			IInternalHttpServiceExecutionContext tempContext = new InternalHttpExecutionContext(serviceProvider, postRequest, response);
			switch(service)
			{
				//Store as JFS for RRS services managed by JFS
				case Links:
				case Resources:
				case Types:
				case Folders:
				case Bookmarks:
				case WrappedResources:
					
					postRequest.addHeader(new BasicHeader("Content-Type", contentType));
					//Map the service to its JFS storage location and create the resource in JFS
					IConfig config = serviceProvider.getService(IConfig.class);
					String rdmRoot = config.getRDMFrontSideURL();
					String jfsUrl = config.getJFSStorageUrl();
					IServiceInfoRegistry sir = tempContext.getService(IServiceInfoRegistry.class);
					// The mapping is built with an empty path, the service info looked up by the
					// enum constant's name, the front-side root and the JFS storage URL, so the
					// resource is created in that service's JFS storage area.
					IRRSResourceMapping urlMapping = new RRSResourceMapping("", sir.getServiceInfo(service.name()), rdmRoot, jfsUrl);
					IJFSServices services = context.getJFSServices(null);
					HttpResponse jfsResponse = services.createResource(urlMapping,null, contentType, xmlBytes);		
					try{
						// The Location header is preferred. Without it, Content-Location is used
						// with its query string cut off, e.g. ".../res/abc?rev=2" becomes
						// ".../res/abc". If both headers are absent, the dereference fails and the
						// failure is rethrown as a TransformationTaskException.
						if(jfsResponse.getFirstHeader("Location") == null) {
							// Without a Location header, derive the location from the content-location.
							String contentLocation = jfsResponse.getFirstHeader("Content-Location").getValue();
							//Strip the query string
							return contentLocation.split("\\?")[0];

						}
						
						return jfsResponse.getFirstHeader("Location").getValue();
					} finally {
						// The JFS response is finalized in the finally block after the location
						// string has been read, whether or not reading it succeeded.
						services.finalizeResponse(jfsResponse);
					}
				
				
			}
			
			// Reached only for services missing from the case list above.
			throw new TransformationTaskException(NLS.bind(Messages.BaseRRMMigrationTask_3, new String[]{service.toString()}), new IllegalStateException());
			
		}
		catch(Exception e)
		{
			// Every exception from this block, including the TransformationTaskExceptions thrown
			// above, is rethrown as a new TransformationTaskException naming the service.
			throw new TransformationTaskException(NLS.bind(Messages.BaseRRMMigrationTask_4, new String[]{service.toString()}), e);
		}
	}
	
	/**
	 * Returns the map field itself, so entries a caller adds are seen by every later caller of
	 * this task.
	 */
	public Map<String, String> getNameToLocationMap() {
		return nameToLocationMap;
	}
}
