/*
 * Validates XHTML or RDF/XML request content and writes the outcome into the response. The execute
 * method reads the request entity stream and branches on the context's validation style, the
 * request Content-Type and the return style. Subclasses supply createModel for the full RDF/XML
 * path. Validation errors become a 403 with error resources added to the model. The model then
 * goes either into the shared context under JENA_MODEL, where an earlier step may also have left
 * one to reuse, or into the response body.
 */
package com.ibm.rdm.fronting.server.rrs.content.command;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.RDFWriter;
import com.hp.hpl.jena.vocabulary.DC;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.jena.core.RRMModel;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.util.RDFWriterUtil;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.IInternalServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.request.RRSHttpCommandBase;
import com.ibm.rdm.fronting.server.core.request.xhtml.internal.RrsXhtmlProcessor;
import com.ibm.rdm.fronting.server.core.request.xhtml.internal.XhtmlLinkFilter;
import com.ibm.rdm.fronting.server.core.request.xhtml.internal.XmlValidationError;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.entity.ByteArrayEntity;

public abstract class XhtmlValidationCommand extends RRSHttpCommandBase {

	/**
	 * Base URI passed to the processor and used as the base when serializing the model. It may be
	 * null only while processLinks is false.
	 */
	private final String baseResourceUri;
	/**
	 * True makes links relative (convertLinks) or rewritten (createModel). False preserves them as
	 * written.
	 */
	private final boolean processLinks;
	
	private static Log _logger = LogFactory.getLog(XhtmlValidationCommand.class);

	
	protected XhtmlValidationCommand(IInternalHttpServiceExecutionContext context,
			IInternalDomainService domainService,
			String baseResourceUri, boolean processLinks) {
		super(context, domainService);
		this.baseResourceUri = baseResourceUri;
		this.processLinks = processLinks;
	}

	@Override
	protected void validate() throws Exception {
		// Rejects link processing without a base URI. Preserve mode accepts a null base.
		if (processLinks && baseResourceUri == null)
			throw new IllegalStateException();
	}
	
	protected String getBaseResourceUri() {
		return baseResourceUri;
	}

	protected boolean isProcessLinks() {
		return processLinks;
	}

	/**
	 * Called only for RDF/XML content when the validation style is not VALIDATION_ONLY. It
	 * receives either the request stream or a stream re-serialized from the context model.
	 */
	protected abstract Model createModel(InputStream contentStream,
			RrsXhtmlProcessor xhtmlProcessor, String baseResourceUri) throws Exception;

	@Override
	protected void execute() throws Exception {
		// Stays null for requests without an entity, and that null is what later processor calls
		// receive unless a context model replaces it.
		InputStream contentStream = null;
		if (httpContext.getRequest() instanceof HttpEntityEnclosingRequest) {
			HttpEntityEnclosingRequest httpEntityReq = (HttpEntityEnclosingRequest)httpContext.getRequest();
			HttpEntity entity = httpEntityReq.getEntity();
			contentStream = entity.getContent();	
		}
		final RrsXhtmlProcessor xhtmlProcessor = new RrsXhtmlProcessor();
		Model transformedModel = null;
		String nonRdfEntity = null;
	
		// This value is compared with equals to the RDF/XML mime type. A value carrying
		// parameters, such as the mime type followed by a charset, does not match and takes the
		// non-RDF path.
		Header requestContentTypeHeader = httpContext.getRequest().getFirstHeader("Content-Type");
		
		// For VALIDATION_ONLY, use this service parameter to determine when to run the validation w/ or w/o parsing the xhtml into a model, and that will be the return type.
		if(IInternalServiceExecutionContext.VALIDATION_STYLE.VALIDATION_ONLY == (IInternalServiceExecutionContext.VALIDATION_STYLE)context.getObject(IInternalServiceExecutionContext.VALIDATION_STYLE.class)) {

			// Validation only, RDF/XML and internal return. A model left in the context by an
			// earlier step is checked instead of the request body. Otherwise the body is validated
			// and parsed into a model in one pass.
			if(HttpContentTypes.RdfXml.getMimeType().equals(requestContentTypeHeader.getValue()) && IInternalServiceExecutionContext.RETURN_STYLE.INTERNAL_CONTEXT == (IInternalServiceExecutionContext.RETURN_STYLE)context.getObject(IInternalServiceExecutionContext.RETURN_STYLE.class)) {

				// Request for RDF/XML from internal context with validation only
				if(context.getObject(IInternalServiceExecutionContext.JENA_MODEL) != null) {
					
					// Retrieve the model from the context
					transformedModel = (Model) context.getObject(IInternalServiceExecutionContext.JENA_MODEL);
					
					// Write model to buffer
					ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
					// Abbreviated RDF/XML with relative URIs and bad URIs allowed. The processor
					// validates these bytes, not the original entity.
					RDFWriter writer = transformedModel.getWriter("RDF/XML-ABBREV");
					writer.setProperty("relativeURIs", "same-document, absolute, relative, parent, grandparent");
					writer.setProperty("allowBadURIs","true");
					writer.write(transformedModel, byteStream, "none");
					
					// Copy buffer into byte array
					byte[] bytes = byteStream.toByteArray();
					byteStream = null;
					
					// Validate the byte array
					xhtmlProcessor.validate(new ByteArrayInputStream(bytes), getBaseResourceUri());
				}
				else {
					// No model in the context, so validate and build the model from the request content
				
					transformedModel = xhtmlProcessor.validateAndBuildModel(contentStream, getBaseResourceUri());
				}
			}
			else {
				// Any other validation-only case validates the raw stream. An empty RRM model is
				// created so errors can be attached and the model serialized as the reply.
				transformedModel = RRMModel.initialiseRRMModel();
				xhtmlProcessor.validate(contentStream, getBaseResourceUri());
			}
		}
		else {
			if(HttpContentTypes.RdfXml.getMimeType().equals(requestContentTypeHeader.getValue())) {
				// A context model is re-serialized, and its bytes replace the request stream, so
				// createModel parses the model rather than the entity.
				if(context.getObject(IInternalServiceExecutionContext.JENA_MODEL) != null) {
					
					// Retrieve the model from the context
					transformedModel = (Model) context.getObject(IInternalServiceExecutionContext.JENA_MODEL);
					
					// Write model to buffer
					ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
					RDFWriter writer = transformedModel.getWriter("RDF/XML-ABBREV");
					writer.setProperty("relativeURIs", "same-document, absolute, relative, parent, grandparent");
					writer.setProperty("allowBadURIs","true");
					writer.write(transformedModel, byteStream, "none");
					
					// Copy buffer into byte array
					byte[] bytes = byteStream.toByteArray();
					byteStream = null;
					contentStream = new ByteArrayInputStream(bytes);
				}
				transformedModel = createModel(contentStream, xhtmlProcessor, getBaseResourceUri());
			}
			else {
				// Non-RDF content yields converted text validated against the schema. No model is
				// built here, so transformedModel stays null on success.
				nonRdfEntity = xhtmlProcessor.convertLinks(contentStream,
					getBaseResourceUri(), isProcessLinks() ? XhtmlLinkFilter.LinkStyle.relative : XhtmlLinkFilter.LinkStyle.preserve, RrsXhtmlProcessor.ValidationPolicy.useSchema);
			}
		}
		int statusCode = 0;
		String responseContentType = requestContentTypeHeader.getValue();
		// Each error becomes a new blank resource typed XhtmlValidationError with its message as
		// dc:description. The reply type is forced to RDF/XML, so a failed non-RDF request returns
		// the error model instead of converted text.
		if (xhtmlProcessor.hasErrors()) {
			// validation errors, update status code to 403 and set rdf/xml response body as
			// needed
			statusCode = 403;
			// Only null after the non-RDF conversion path, which builds no model.
			if (transformedModel == null)
				transformedModel = RRMModel.initialiseRRMModel();
			List<XmlValidationError> errors = xhtmlProcessor.getErrors();
			for (XmlValidationError error:errors) {
				transformedModel.add(
						transformedModel.createResource().addProperty(RDF.type, RRMType.XhtmlValidationError), 
						DC.description,
						transformedModel.createTypedLiteral(error.getMessage()));
			}
			responseContentType = HttpContentTypes.RdfXml.getMimeType();
		} else {
			statusCode = 200;				
		}		
		
		
		// In validation-only mode the model is always serialized as the body. With internal return
		// it is also stored in the context for later steps.
		if (IInternalServiceExecutionContext.VALIDATION_STYLE.VALIDATION_ONLY == (IInternalServiceExecutionContext.VALIDATION_STYLE)context.getObject(IInternalServiceExecutionContext.VALIDATION_STYLE.class)) {					
			if (IInternalServiceExecutionContext.RETURN_STYLE.INTERNAL_CONTEXT == (IInternalServiceExecutionContext.RETURN_STYLE)context.getObject(IInternalServiceExecutionContext.RETURN_STYLE.class)) {
				context.putObject(IInternalServiceExecutionContext.JENA_MODEL, transformedModel);
			}
			ByteArrayEntity httpEntity = serializeModel(transformedModel);
			httpContext.getResponse().setEntity(httpEntity);
			responseContentType = HttpContentTypes.RdfXml.getMimeType();
		}
		
		else if (HttpContentTypes.RdfXml.getMimeType().equals(responseContentType)) {
			// For an RDF/XML reply, including the error case, internal return stores the model in
			// the context and sets no entity. Otherwise the model is serialized.
			if (IInternalServiceExecutionContext.RETURN_STYLE.INTERNAL_CONTEXT == (IInternalServiceExecutionContext.RETURN_STYLE)context.getObject(IInternalServiceExecutionContext.RETURN_STYLE.class)) {
				context.putObject(IInternalServiceExecutionContext.JENA_MODEL, transformedModel);
			} else {
				ByteArrayEntity httpEntity = serializeModel(transformedModel);
				httpContext.getResponse().setEntity(httpEntity);
			}
		} 
		else {
				// Non-RDF success sends the converted text back with the request's own
				// Content-Type value.
				httpContext.getBufferedContentProvider().setResponseBody(
					nonRdfEntity, requestContentTypeHeader.getValue());
		}

		// Only a warning: a null model is expected after successful non-RDF conversion.
		if (transformedModel == null) _logger.warn (String.format ("No model created for content type %s (only for %s)", requestContentTypeHeader.getValue(), HttpContentTypes.RdfXml.getMimeType()));
		// Status and type are set last, after every branch has decided them. setHeader replaces
		// any Content-Type already on the response.
		httpContext.getResponse().setStatusCode(statusCode);
		httpContext.getResponse().setHeader("Content-Type", responseContentType);
	}
	
	/**
	 * Serializes the model as abbreviated RDF/XML relative to the base URI into a string, encodes
	 * it as UTF-8 and labels the entity with the RDF/XML type and that charset.
	 */
	private ByteArrayEntity serializeModel(Model transformedModel) throws UnsupportedEncodingException {
		ByteArrayEntity httpEntity;
		RDFWriter writer = transformedModel.getWriter("RDF/XML-ABBREV");
		writer.setProperty("relativeURIs", "same-document, absolute, relative, parent, grandparent");
		writer.setProperty("allowBadURIs","true");
		String response = RDFWriterUtil.serializeModelToString(writer, transformedModel,
				getBaseResourceUri());
		httpEntity = new ByteArrayEntity(
				response.getBytes(CharSet.Utf8.getJavaCanonicalForm()));
		httpEntity.setContentType(HttpContentTypes.RdfXml.getMimeType() + "; charset=" + CharSet.Utf8.getJavaCanonicalForm());
		return httpEntity;
	}

}
