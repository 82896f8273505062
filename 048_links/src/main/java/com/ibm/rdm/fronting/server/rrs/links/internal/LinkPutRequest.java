/*
 * Validates and forwards a PUT that replaces a link. validate fetches the current link from JFS
 * and parses the new body into updatedLinkModel, or reuses a model already stored in the context
 * under JENA_MODEL. It then checks the link's properties and the diff between the old and new
 * models. execute serializes updatedLinkModel back into the outgoing body and forwards it. On a
 * 200 response it logs a MODIFIED change entry built from the link's subject, object and
 * predicate. Because updatedLinkModel is only set by validate, validate must run before execute
 * for the body to be rewritten and the endpoints to be filled in.
 */
package com.ibm.rdm.fronting.server.rrs.links.internal;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rdm.fronting.server.common.diff.IResourceDiffDescriptor;
import com.ibm.rdm.fronting.server.common.diff.IResourceDiffService;
import com.ibm.rdm.fronting.server.common.history.ChangeEntry;
import com.ibm.rdm.fronting.server.common.history.IChangeLogGenerator;
import com.ibm.rdm.fronting.server.common.jena.core.RRS30;
import com.ibm.rdm.fronting.server.common.util.RdfXmlConv;
import com.ibm.rdm.fronting.server.common.validation.IResourceChangeValidator;
import com.ibm.rdm.fronting.server.common.validation.ValidationError;
import com.ibm.rdm.fronting.server.core.changeapi.ChangeSet;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.IResourceValidator;
import com.ibm.rdm.fronting.server.core.internal.IValidatorRegistry;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.core.internal.request.IRRSServiceCommand;
import com.ibm.rdm.fronting.server.core.internal.request.RRSPutRequest;
import com.ibm.rdm.fronting.server.core.serviceInfo.IRRSResourceMapping;
import com.ibm.rdm.fronting.server.core.serviceInfo.IServiceInfoRegistry;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.exception.UnexpectedResponseException;
import com.ibm.rdm.fronting.server.rrs.links.LinkService20Messages;
import com.ibm.rdm.fronting.server.rrs.links.internal.change.LinkDiffService;
import com.ibm.rdm.fronting.server.rrs.links.validation.LinkUpdateValidator;
import com.ibm.rdm.fronting.server.services.history.ChangeLogGeneratorCommand;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;

public class LinkPutRequest extends RRSPutRequest {

	/** Constant for Empty URL string */
	private static final String EMPTY_URL = "";

	/**
	 * Shared between validate and execute. While it is null, execute forwards the body untouched
	 * and logs the change entry with empty endpoint strings.
	 */
	private Model updatedLinkModel;

	protected LinkPutRequest(IInternalHttpServiceExecutionContext context,
			IInternalDomainService domainService) {
		super(context, domainService);
	}

	public static IRRSServiceCommand create(
			IInternalHttpServiceExecutionContext context,
			IInternalDomainService domainService) {
		return new LinkPutRequest(context, domainService);
	}

	@Override
	protected void validate() throws Exception {

		super.validate();

		String requestURI = RequestUtils.getRequestURI(frontingServerRequest);
		// The current JFS copy is the left side of the diff below. A status other than 200 or 304
		// throws UnexpectedResponseException here, before the new body is parsed.
		Model originalLinkModel = getExistingResourceModelFromJfs(requestURI);

		// Reuse a model already stored in the context; otherwise parse the request content and store it there.
		Model model = (Model) httpContext.getObject(IInternalHttpServiceExecutionContext.JENA_MODEL);
		if(model != null) {
			updatedLinkModel = (Model) httpContext.getObject(IInternalHttpServiceExecutionContext.JENA_MODEL);
		} else {
			updatedLinkModel = RRS30.createModel();
			try {
				// Uses the request URI as the base, so a relative rdf:about in the body resolves
				// to requestURI and getResource(requestURI) below finds the link.
				updatedLinkModel.read(new ByteArrayInputStream(jfsServices
						.getRequestContentBytes()), requestURI, null);
				// The model is stored only after a successful parse. A parse failure leaves the
				// context unchanged and becomes a 400 Invalid_Rdf_Xml.
				context.putObject(IInternalHttpServiceExecutionContext.JENA_MODEL, updatedLinkModel);
			} catch (Exception e) {
				throw RRSException
						.newBadRequestException(LinkService20Messages.Invalid_Rdf_Xml);
			}
		}

		// Validate individual link properties
		IValidatorRegistry validatorRegistry = context
				.getService(IValidatorRegistry.class);
		IResourceValidator linkResourceValidator = validatorRegistry
				.getResourceValidator(RRS30.linkClass);
		// Jena returns a resource for this URI even if the body has no statements about it, so the
		// validator then sees a link with no properties.
		Resource linkResource = updatedLinkModel.getResource(requestURI);
		List<ValidationError> errors = linkResourceValidator.validateResource(
				linkResource, httpContext);

		// Validate relationship between properties
		IResourceDiffService linkDiffService = new LinkDiffService();
		// Compares the old and new models so that LinkUpdateValidator can judge which property
		// changes are allowed.
		IResourceDiffDescriptor updateDiffs = linkDiffService
				.getDiffDescriptor(originalLinkModel, updatedLinkModel);

		IResourceChangeValidator validator = new LinkUpdateValidator();
		List<ValidationError> changeErrors = validator
				.validateChanges(updateDiffs);
		errors.addAll(changeErrors);

		// Errors from both validators are merged, and any single error rejects the request. The
		// messages are joined with no separator.
		if (errors.size() > 0) {
			StringBuilder errorMsgBuilder = new StringBuilder();
			for (ValidationError validationError : errors) {
				errorMsgBuilder.append(validationError.getMessage());
			}
			throw RRSException.newMethodForbiddenException(errorMsgBuilder
					.toString());
		}
	}

	/**
	 * Returns the link as JFS currently holds it, or an empty model when the response has no
	 * entity. A 304 is accepted like a 200.
	 */
	protected Model getExistingResourceModelFromJfs(String requestURI)
			throws Exception, UnexpectedResponseException, IOException {
		IServiceInfoRegistry serviceInfoReg = httpContext
				.getService(IServiceInfoRegistry.class);
		IRRSResourceMapping resourceMapping = serviceInfoReg
				.getResourceMapping(requestURI);
		HttpResponse jfsGetResponse = jfsServices.getResource(resourceMapping);
		Model originalLinkModel = null;
		try {
			if (HttpStatus.SC_OK != jfsGetResponse.getStatusLine()
					.getStatusCode()
					&& HttpStatus.SC_NOT_MODIFIED != jfsGetResponse
							.getStatusLine().getStatusCode()) {
				throw new UnexpectedResponseException(jfsGetResponse);
			}
			originalLinkModel = RRS30.createModel();
			if (jfsGetResponse.getEntity() != null) {
				InputStream content = jfsGetResponse.getEntity().getContent();
				originalLinkModel.read(content, requestURI, null);
			}
		} finally {
			// Releases the JFS response on every path, including the throw for an unexpected
			// status and a failed read.
			jfsServices.finalizeResponse(jfsGetResponse);
		}
		return originalLinkModel;
	}

	@Override
	protected void execute() throws Exception {
		// The same base URL and empty second argument as the POST handler, so the resource URIs
		// are written relative to the fronting resource URL.
		if (updatedLinkModel != null) {
			// Replace the request content with the serialized updated model.
			String baseUrl = RequestUtils.getResourceMapping(httpContext)
					.getRRSFrontingResourceUrl();
			String content = RdfXmlConv.getInstance(baseUrl, EMPTY_URL)
					.fromModel(updatedLinkModel);
			jfsServices.setRequestContentBytes(content.getBytes());
			BasicHttpEntityEnclosingRequest request = (BasicHttpEntityEnclosingRequest) ((IInternalHttpServiceExecutionContext) context)
					.getRequest();
			request.setEntity(new ByteArrayEntity(content.getBytes()));
		}

		super.execute();

		// Only 200 counts as a successful update. Any other status skips the change log entirely.
		if (frontingServerResponse.getStatusLine().getStatusCode() == 200) {
			String locationFrom = ""; //$NON-NLS-1$
			String locationTo = ""; //$NON-NLS-1$
			String linkType = ""; //$NON-NLS-1$

			try {
				if (updatedLinkModel != null) {
					String requestURI = RequestUtils
							.getRequestURI(frontingServerRequest);
					Resource linkResource = updatedLinkModel
							.getResource(requestURI);

					// Jena's getProperty returns null when the property is absent. The resulting
					// NullPointerException is caught below, so a link missing its subject, object
					// or predicate ends in a 400 with no change entry, even though JFS has already
					// answered 200.
					Statement prop = linkResource
							.getProperty(RDF.subject);
					locationFrom = prop.getResource().getURI();
					prop = linkResource.getProperty(RDF.object);
					locationTo = prop.getResource().getURI();
					prop = linkResource
							.getProperty(RDF.predicate);
					linkType = prop.getResource().getURI();
				}
				
			} catch (Exception e) {
				throw RRSException
						.newBadRequestException(LinkService20Messages.Invalid_Rdf_Xml);
			}

			// No change set is passed, so the change log command gets null for it.
			ChangeSet changeSet = null;
			IChangeLogGenerator changeLogGenerator = new LinkChangeLogGenerator(
					(IInternalHttpServiceExecutionContext) context,
					frontingServerResponse, locationFrom, locationTo, linkType, ChangeEntry.ChangeType.MODIFIED);
			ChangeLogGeneratorCommand.create(
					(IInternalHttpServiceExecutionContext) context, new LinksService20Internal(),
					changeLogGenerator, changeSet).call();
		}
	}
}
