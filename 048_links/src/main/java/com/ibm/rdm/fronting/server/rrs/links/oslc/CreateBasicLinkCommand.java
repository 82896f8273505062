/*
 * Creates a link by building an RDF model from subject, object and predicate plus an element id
 * and label. The model is stored in the execution context under JENA_MODEL and
 * AttributeDenormilizerCommand is then run on that context. After that command returns, the model
 * is serialized and POSTed to the storage URL for the Links namespace. A 201 response is required,
 * and its status line is copied to the fronting response. The storage Location is rewritten into a
 * front-side URL ending in the stored resource's name.
 */
package com.ibm.rdm.fronting.server.rrs.links.oslc;

import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.core.internal.IHttpClientWrapperService;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.InternalHttpExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.request.IRRSServiceCommand;
import com.ibm.rdm.fronting.server.core.internal.request.RRSHttpCommandBase;
import com.ibm.rdm.fronting.server.exception.UnexpectedResponseException;
import com.ibm.rdm.fronting.server.rrs.links.internal.ILinkModelBuilder;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.requirements.internal.AttributeDenormilizerCommand;
import com.ibm.rdm.fronting.server.util.HttpClientUtil;
import com.ibm.rdm.fronting.server.util.IConfig;
import com.ibm.team.jfs.app.http.util.HttpConstants;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolVersion;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;

public class CreateBasicLinkCommand extends RRSHttpCommandBase {

	private final static ProtocolVersion PROTOCOL_VERSION =	new ProtocolVersion("http", 1, 1);
	private String subject;
	private String object;
	private String label;
	private String predicate;
	private ILinkModelBuilder modelBuilder;
	/**
	 * Fixed to the Links service, which supplies the namespace for the storage URL and the name
	 * for the public URL.
	 */
	private  RRCConstants.Service serviceInfo = RRCConstants.Service.Links;

	private final String subjectElementId;
	private final String subjectElementLabel;

	/**
	 * source becomes the subject, target the object, linkType the predicate and labelId the
	 * subject element label.
	 */
	protected CreateBasicLinkCommand(IInternalHttpServiceExecutionContext context, IInternalDomainService domainService, ILinkModelBuilder modelBuilder, 
			String source, String target, String label, String linkType, String subjectElementId, String labelId) {
		super(context, domainService );
		this.subject = source;
		this.object = target;
		this.label = label;
		this.predicate =  linkType;
		this.modelBuilder = modelBuilder;
		this.subjectElementId = subjectElementId;
		this.subjectElementLabel = labelId;
	}

	public static IRRSServiceCommand create(IInternalHttpServiceExecutionContext context, 
			IInternalDomainService domainService, ILinkModelBuilder modelBuilder,
			String source, String target, String label, String linkType, String elementId, String labelId) {
		return new CreateBasicLinkCommand( context,  domainService, modelBuilder,
				source, target, label, linkType,elementId, labelId);
	}

	@SuppressWarnings("synthetic-access")
	@Override
	protected void execute() throws Exception {

		IInternalHttpServiceExecutionContext context = this.jfsServices.getContext();
		IConfig configService = context.getService(IConfig.class);
		Model linkModel = this.modelBuilder.buildLinkModel(null, this.subject, this.object, this.predicate, null, this.subjectElementId, this.subjectElementLabel);
		// The model must be in the context before the denormalizer runs, and serialization comes
		// after it returns.
		context.putObject(InternalHttpExecutionContext.JENA_MODEL, linkModel);

		AttributeDenormilizerCommand.create(context, false).call(); 

		byte[] linkModelBytes = this.modelBuilder.getModelBytes(null, linkModel);
		// Storage URL and namespace are joined with no separator added, and String.valueOf makes a
		// null storage URL the text "null".
		String storageLocation = new StringBuilder(String.valueOf(configService.getJFSStorageUrl())).append(this.serviceInfo.getNamespace()).toString();

		BasicHttpEntityEnclosingRequest httpRequest = new BasicHttpEntityEnclosingRequest(HttpConstants.HttpMethod.POST.toString(), 
				storageLocation, PROTOCOL_VERSION);

		HttpEntity entity = new StringEntity(new String(linkModelBytes, CharSet.Utf8.toString()));
		httpRequest.setEntity(entity);
		httpRequest.addHeader(new BasicHeader("Content-Type", HttpContentTypes.RdfXml.getMimeType()));

		IHttpClientWrapperService httpClient = context.getService(IHttpClientWrapperService.class);
		HttpResponse jfsStorageResponse = null;
		try {
			jfsStorageResponse = httpClient.postResource(storageLocation,
					linkModelBytes, linkModelBytes.length, HttpContentTypes.RdfXml.getMimeType(), null, this.frontingServerRequest);
			// Any status other than 201 Created throws UnexpectedResponseException, and the
			// finally block still releases the response.
			if (201 != jfsStorageResponse.getStatusLine().getStatusCode()) {
				throw new UnexpectedResponseException(jfsStorageResponse);
			}
			this.frontingServerResponse.setStatusLine(jfsStorageResponse.getStatusLine());
			Header header = jfsStorageResponse.getFirstHeader("Location");
			if (null != header) {
				// Takes the text after the last slash, for example ".../abc123" gives "abc123".
				// With no slash, lastIndexOf returns -1, so the whole value is used.
				String name = header.getValue().substring(header.getValue().lastIndexOf("/") + 1);

				StringBuilder linkFrontingServiceUriBuilder = new StringBuilder(configService.getRDMFrontSideURL());
				// Adds a slash only when the front-side URL lacks one, so the result is
				// frontURL/serviceName/name with a single separator.
				if (!configService.getRDMFrontSideURL().endsWith ("/")){
					linkFrontingServiceUriBuilder.append("/");
				}
				linkFrontingServiceUriBuilder.append(this.serviceInfo.getName());
				linkFrontingServiceUriBuilder.append("/").append(name);

				HttpClientUtil.setResponseHeaders(this.frontingServerResponse, jfsStorageResponse, linkFrontingServiceUriBuilder.toString());
			}
		} finally {
			// If postResource throws, no response exists and there is nothing to release.
			if (null != jfsStorageResponse) {
				httpClient.finalizeResponse(jfsStorageResponse);
			}
		}
	}
	/**
	 * No checks are made before execute.
	 */
	@Override
	protected void validate() throws Exception {
	}

}
