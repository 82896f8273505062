/*
 * Serializes an RDF model, re-reads it against a placeholder base URL under the target service
 * path, validates it where the service has a diff and validator pair, and then creates it as a new
 * resource. The model overload does the validation and converts URIs to relative form. It then
 * delegates to the byte overload. That overload builds a POST request carrying the caller's OAuth
 * access token and owning-context header, and passes the bytes to the JFS services'
 * createResource. The new resource's address comes from the Location header, or else from
 * Content-Location with any query string removed.
 */
package com.ibm.rdm.fronting.server.rrs.importer.commands;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.RDFWriter;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.diff.IResourceDiffDescriptor;
import com.ibm.rdm.fronting.server.common.diff.IResourceDiffService;
import com.ibm.rdm.fronting.server.common.jena.core.RRMModel;
import com.ibm.rdm.fronting.server.common.util.RDFWriterUtil;
import com.ibm.rdm.fronting.server.common.validation.IResourceChangeValidator;
import com.ibm.rdm.fronting.server.common.validation.ValidationError;
import com.ibm.rdm.fronting.server.core.changeapi.ChangeSet;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.IInternalServiceProvider;
import com.ibm.rdm.fronting.server.core.internal.InternalHttpExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.request.IJFSServices;
import com.ibm.rdm.fronting.server.core.internal.request.RRSHttpCommandBase;
import com.ibm.rdm.fronting.server.core.serviceInfo.IRRSResourceMapping;
import com.ibm.rdm.fronting.server.core.serviceInfo.IServiceInfoRegistry;
import com.ibm.rdm.fronting.server.core.serviceInfo.internal.RRSResourceMapping;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.rrs.migration.TransformationTaskException;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.internal.http.HTTP;
import com.ibm.rdm.fronting.server.services.requirements.internal.RRMModelUtil;
import com.ibm.rdm.fronting.server.services.requirements.internal.validation.RequirementChangeValidator;
import com.ibm.rdm.fronting.server.services.requirements.internal.validation.RequirementDiffService;
import com.ibm.rdm.fronting.server.services.types.internal.validation.TypeChangeValidator;
import com.ibm.rdm.fronting.server.services.types.internal.validation.TypeDiffService;
import com.ibm.rdm.fronting.server.util.IConfig;
import com.ibm.team.jfs.app.oauth.OAuthAccessToken;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolVersion;
import org.apache.http.StatusLine;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;

/**
 * This class defines methods for uploading new resources to the Fronting
 * server.
 */
public abstract class TransformationTaskBase extends RRSHttpCommandBase {

	/**
	 * The request parameter key under which an OAuthAccessToken must be present; it is read from
	 * the incoming request and set again on the built request.
	 */
	private static final String ACCESS_TOKEN_PARAM_NAME = "accessToken"; //$NON-NLS-1$

	public static final String STATUS_START_MESSAGE = "Type system creation task started."; //$NON-NLS-1$
	public static final String STATUS_DONE_MESSAGE = "Type system creation task completed."; //$NON-NLS-1$

	protected IServiceInfoRegistry serviceInfoRegistry;

	protected String frontingServerUrl;

	protected String jfsStorageUrl;

	/**
	 * Caches the service info registry and the fronting-server and JFS storage URLs from the
	 * context's IConfig; the byte overload below looks these up again through the service provider
	 * rather than reading these fields.
	 */
	public TransformationTaskBase(IInternalHttpServiceExecutionContext context, IInternalDomainService domainService) {
		super(context, domainService);
		this.serviceInfoRegistry = context.getService(IServiceInfoRegistry.class);
		IConfig configService = context.getService(IConfig.class);
		this.frontingServerUrl = configService.getRDMFrontSideURL();
		this.jfsStorageUrl = configService.getJFSStorageUrl();
	}

	/**
	 * Always passes RDF/XML as the content type and null as the federated id, so the fedId
	 * argument is not used; returns the created resource's address.
	 */
	protected String writeRdfModel(	ChangeSet changeSet, Model model, RRCConstants.Service service, String fedId, Map<String, String> setHeaders)
			throws RRSException {
		String id;
		id = writeRMResource(changeSet, model, HttpContentTypes.RdfXml.getMimeType(), null, service, setHeaders);
		return id;
	}

	/**
	 * Returns the new resource's address, or null when convertModelURIsToRelative throws
	 * UnsupportedEncodingException; throws a bad-request RRSException when validation reports any
	 * error.
	 */
	protected String writeRMResource(ChangeSet changeSet, Model model, String contentType, String fedId, RRCConstants.Service service, Map<String, String> headersForClientId) throws RRSException {
		RDFWriter writer = model.getWriter("RDF/XML-ABBREV");
		String serializedModel = RDFWriterUtil.serializeModelToString(writer, model, "RDF/XML-ABBREV");
		IResourceDiffService diffService = null;
		IResourceChangeValidator changeValidator = null;
		// Re-read the model relative to a placeholder URL under the service path
		String serviceBaseURL = this.httpContext.getService(IConfig.class).getRDMFrontSideURL() + "/" + service.getName() + "/" + "placeholder";
		// The serialized text is parsed with a base such as frontURL/resources/placeholder, so
		// relative URIs in it resolve under that service path before validation.
		model = RRMModel.initialiseRRMModel().read(new StringReader(serializedModel), serviceBaseURL, null);
		// Links takes its diff service and validator from the context, while Resources and Types
		// build new ones; Folders and Bookmarks set neither, so they skip validation.
		switch (service) {
		case Links:
			diffService = this.context.getService(IResourceDiffService.class);
			changeValidator = this.context.getService(IResourceChangeValidator.class);
			break;
		case Folders:
			break;
		case Bookmarks:
			break;
		case Resources:
			diffService =new RequirementDiffService(); 
			// The anonymous subclass answers false from isSystemProperty for every attribute
			// definition URL.
			changeValidator = new RequirementChangeValidator(this.httpContext){
				protected boolean isSystemProperty(String attrDefURL) throws Exception {
					return false;
				}
			};
			break;
		case Types:
			diffService = new TypeDiffService();
			changeValidator = new TypeChangeValidator(this.httpContext);
			break;
		}
		// Validation runs only when both are set, using the descriptor from getCreationDescriptor
		// for the re-read model.
		if (diffService != null && changeValidator != null) {
			IResourceDiffDescriptor updateDiffs = diffService.getCreationDescriptor(model);
			List<ValidationError> errors = changeValidator.validateChanges(updateDiffs);
			if (errors.size() > 0) {
				// All error messages are joined with no separator into a single exception message.
				StringBuilder errorMsgBuilder = new StringBuilder ();
				for (ValidationError validationError : errors) {
					errorMsgBuilder.append(validationError.getMessage());
				}
				throw RRSException.newBadRequestException(errorMsgBuilder.toString());
			}
		}
		try {

			// Both arguments are the same placeholder base used for reading, so URIs under it are
			// written back in relative form before posting.
			byte [] bytes =  RRMModelUtil.convertModelURIsToRelative(serviceBaseURL, serviceBaseURL, model);

			return this.writeRMResource(changeSet, bytes, contentType, fedId, service, headersForClientId);

		} catch (UnsupportedEncodingException e) {
		}
		return null;
	}

	/**
	 * Any exception raised here, including a missing token or a missing owning-context header, is
	 * printed and rethrown as a TransformationTaskException whose message includes the service.
	 */
	protected String writeRMResource(ChangeSet changeSet, byte[] bytes, String contentType, String fedId, RRCConstants.Service service, Map<String, String> headersForClientId) {
		try {
			IInternalServiceProvider serviceProvider = Activator.getInstance();
			Object object = this.httpContext.getRequest().getParams().getParameter(ACCESS_TOKEN_PARAM_NAME);
			OAuthAccessToken accessToken = null;
			// instanceof is false for null, so an absent parameter also throws here.
			if (object instanceof OAuthAccessToken){
				accessToken = (OAuthAccessToken) object; 
			} else {
				throw new TransformationTaskException("The parameter named \"" + ACCESS_TOKEN_PARAM_NAME + "\" must exist of type: " + OAuthAccessToken.class.getName(), new IllegalStateException());
			}
			String httpServer = this.context.getService(IConfig.class).getRDMFrontSideURL();
			String uri = httpServer + "/" + service.getName();
			HttpEntity hec = new InputStreamEntity(new ByteArrayInputStream(bytes), bytes.length);
			BasicHttpEntityEnclosingRequest hr = new BasicHttpEntityEnclosingRequest(HTTP.Method.POST.name(), uri); //$NON-NLS-1$
			// Caller headers are added first; the fixed Content-Type, owning-context and
			// X-No-ChangeEvent headers follow.
			for (String key : headersForClientId.keySet()){
				hr.addHeader(new BasicHeader(key, headersForClientId.get(key)));
			}
			hr.addHeader(new BasicHeader("Content-Type", contentType));
			// The owning-context value is copied from the incoming request; if that header is
			// absent, getFirstHeader yields null and the NullPointerException lands in the outer
			// catch.
			hr.addHeader( new BasicHeader( "net.galbenia.jfs.owning-context", this.httpContext.getRequest().getFirstHeader("net.galbenia.jfs.owning-context").getValue()));
			hr.addHeader( new BasicHeader( "X-No-ChangeEvent", "true"));
			hr.setEntity(hec);
			// A ready-made 200 OK response, used only to build the execution context below.
			StatusLine sl = new BasicStatusLine(new ProtocolVersion("https", 1, 1), 200, "OK");
			HttpResponse resp = new BasicHttpResponse(sl);

			hr.getParams().setParameter(ACCESS_TOKEN_PARAM_NAME, accessToken); 
			// This context serves only to look up the IServiceInfoRegistry in the case below.
			IInternalHttpServiceExecutionContext context = new InternalHttpExecutionContext(serviceProvider, hr, resp);
			switch (service) {
			case Links:
			case Folders:
			case Bookmarks:
			case Resources:
			case Types:
				hr.addHeader(new BasicHeader("Content-Type", contentType));
				IInternalServiceProvider serviceProvider1 = serviceProvider;
				IConfig configService = serviceProvider1.getService(IConfig.class);
				String frontingServerUrl = configService.getRDMFrontSideURL();
				String jfsStorageUrl = configService.getJFSStorageUrl();
				IServiceInfoRegistry serviceInfoRegistry = context.getService(IServiceInfoRegistry.class);
				// The mapping has an empty first argument, and its service info is looked up by
				// the enum constant's name() rather than by getName().
				IRRSResourceMapping resourceMapping = new RRSResourceMapping("", serviceInfoRegistry.getServiceInfo(service.name()), frontingServerUrl, jfsStorageUrl); //$NON-NLS-1$
				IJFSServices services = this.httpContext.getJFSServices(this.domainService);

				// createResource gets the change set, mapping, content type and the converted
				// bytes directly.
				HttpResponse response = services.createResource(changeSet, resourceMapping, null, contentType, bytes);

				try {
					// Without a Location header, the Content-Location value is cut at the first
					// question mark, so "res/42?rev=3" becomes "res/42".
					if (response.getFirstHeader("Location") == null) {
						return response.getFirstHeader("Content-Location").getValue().split("\\?")[0];
					} else {
						return response.getFirstHeader("Location").getValue();
					}

				} finally {
					// Runs after the header value has been read, on both return paths and on
					// failure.
					services.finalizeResponse(response);
				}
			// Reached only by a Service constant other than the five listed above.
			default:
				throw new TransformationTaskException("Unkown service type : " + service, new IllegalStateException());
			}

		} catch (Exception e) {
			// The stack trace goes to standard error before the exception is wrapped.
			e.printStackTrace();
			throw new TransformationTaskException("Unexpected exception." + service, e);
		}
	}
}
