package com.ibm.rdm.fronting.server.rrs.links.internal;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.rdm.fronting.server.common.diff.IResourceDiffDescriptor;
import com.ibm.rdm.fronting.server.common.diff.IResourceDiffService;
import com.ibm.rdm.fronting.server.common.history.ChangeEntry;
import com.ibm.rdm.fronting.server.common.history.IChangeLogGenerator;
import com.ibm.rdm.fronting.server.common.jena.core.RRS30;
import com.ibm.rdm.fronting.server.common.util.RdfXmlConv;
import com.ibm.rdm.fronting.server.common.validation.IResourceChangeValidator;
import com.ibm.rdm.fronting.server.common.validation.ValidationError;
import com.ibm.rdm.fronting.server.core.changeapi.ChangeSet;
import com.ibm.rdm.fronting.server.core.changeevents.ChangeEventDispatcher;
import com.ibm.rdm.fronting.server.core.changeevents.links.LinkCreated;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.IResourceValidator;
import com.ibm.rdm.fronting.server.core.internal.IValidatorRegistry;
import com.ibm.rdm.fronting.server.core.internal.InternalHttpExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.core.internal.request.IBatchableCommand;
import com.ibm.rdm.fronting.server.core.internal.request.IRRSServiceCommand;
import com.ibm.rdm.fronting.server.core.internal.request.RRSPostRequest;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.rrs.links.LinkService20Messages;
import com.ibm.rdm.fronting.server.rrs.links.internal.change.LinkDiffService;
import com.ibm.rdm.fronting.server.rrs.links.validation.LinkCreationValidator;
import com.ibm.rdm.fronting.server.services.history.ChangeLogGeneratorCommand;
import com.ibm.rdm.fronting.server.services.process.internal.ProjectContext;
import com.ibm.rdm.fronting.server.util.PubUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.List;

import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;

/**
 * Handles link creation: rewrites the posted RDF/XML against a placeholder URL, forwards the
 * request to JFS, and when the response is 201 fires a LinkCreated event and logs an ADDED change
 * entry.
 */
public class LinkPostRequest extends RRSPostRequest implements
		IBatchableCommand {

	/** Constant for Empty URL string */
	private static final String EMPTY_URL = "";

	/** Constant for url placeholder string; used to create resource url prior to JFS creating resource and returning 
	 * the actual resource url */
	private static final String URL_PLACEHOLDER_PATH_FRAGMENT = "/placeholder"; //$NON-NLS-1$

	protected LinkPostRequest(IInternalHttpServiceExecutionContext context,
			IInternalDomainService domainService) {
		super(context, domainService);

		((InternalHttpExecutionContext) context).bufferRequest();
	}

	/**
	 * Flow: rewrite body, extract endpoints, forward, then dispatch event and log on 201. The
	 * event is dispatched only after JFS has created the link.
	 */
	protected void execute() throws Exception {
		BasicHttpEntityEnclosingRequest request = (BasicHttpEntityEnclosingRequest) ((IInternalHttpServiceExecutionContext) context)
				.getRequest();

		String locationFrom = ""; //$NON-NLS-1$
		String locationTo = ""; //$NON-NLS-1$
		String linkType = ""; //$NON-NLS-1$

		try {
				// JFS has not assigned the link URL yet, so the model is serialized relative to a
				// placeholder under the fronting resource URL.
				String placeholderUrl = RequestUtils.getResourceMapping(
						httpContext).getRRSFrontingResourceUrl()
						+ URL_PLACEHOLDER_PATH_FRAGMENT;
				
				Model createdLinkModel = (Model) httpContext.getObject( IInternalHttpServiceExecutionContext.JENA_MODEL);
				// A model already parsed and stored in the context is reused. Otherwise the body
				// is parsed once and stored under JENA_MODEL for later steps.
				if( createdLinkModel == null ) {
					InputStream contentStream = request.getEntity().getContent();
					createdLinkModel = RdfXmlConv.getInstance(placeholderUrl, EMPTY_URL)
							.toModel(contentStream);
					context.putObject( IInternalHttpServiceExecutionContext.JENA_MODEL, createdLinkModel );					
				}

				String content = RdfXmlConv.getInstance(placeholderUrl,
						EMPTY_URL).fromModel(createdLinkModel);

				// The JFS content bytes and the HTTP entity are both replaced with the same
				// serialization, so validation and forwarding see identical content.
				jfsServices.setRequestContentBytes(content.getBytes());
				request.setEntity(new ByteArrayEntity(content.getBytes()));

				// Takes the first subject rdf:resource=" text in the serialized content, cuts it at the next
				// '>', and keeps what lies between the first and last double quote. For a line
				// like subject rdf:resource="X"/ this gives X. If there is no such text, indexOf
				// returns -1, substring throws, and the generic catch turns that into a bad
				// request.
				String locationLine = content.substring(content.indexOf(
						"subject rdf:resource=\"", 0)); //$NON-NLS-1$
				locationLine = locationLine.substring(0, locationLine
						.indexOf(">")); //$NON-NLS-1$
				locationFrom = locationLine.substring(locationLine
						.indexOf("\"") + 1, locationLine.lastIndexOf("\"")); //$NON-NLS-1$ //$NON-NLS-2$

				// Same scan for the link target. Each search starts at 0 and matches the first
				// occurrence anywhere in the text, so the order of elements in the serialized
				// model decides which match is found.
				locationLine = content.substring(content.indexOf("object rdf:resource=\"", 0)); //$NON-NLS-1$
				locationLine = locationLine.substring(0, locationLine
						.indexOf(">")); //$NON-NLS-1$
				locationTo = locationLine.substring(locationLine.indexOf("\"") + 1, locationLine.lastIndexOf("\"")); //$NON-NLS-1$ //$NON-NLS-2$

				// The predicate's URI becomes the link type recorded in the change log.
				locationLine = content.substring(content
						.indexOf("predicate rdf:resource=\"", 0)); //$NON-NLS-1$
				locationLine = locationLine.substring(0, locationLine.indexOf(">")); //$NON-NLS-1$
				linkType = locationLine.substring(locationLine
						.indexOf("\"") + 1, locationLine.lastIndexOf("\"")); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (IllegalStateException e1) {
			e1.printStackTrace();
		} catch (IOException e) {
		} catch (Exception e) {
			e.printStackTrace();
			throw RRSException
					.newBadRequestException(LinkService20Messages.Invalid_Rdf_Xml);
		}
		// Create timestamp
		String timeStamp = ""; //$NON-NLS-1$
		try {
			timeStamp = PubUtils.getInstance().getCurrentTimestamp();
		} catch (ParseException e) {
		}

		ProjectContext projectContext = new ProjectContext(frontingServerRequest);
		String projectUrl = projectContext.getOwningContextUrl();
		
		super.execute();

		// Only 201 Created counts as success. Any other status skips the event and change log.
		if (frontingServerResponse.getStatusLine().getStatusCode() == 201) {
			LinkCreated linkCreatedEvent = new LinkCreated(locationFrom, locationTo, projectUrl, timeStamp);
			ChangeEventDispatcher.processAsyncEvent(linkCreatedEvent);
			
			ChangeSet changeSet = null;
			IChangeLogGenerator changeLogGenerator = new LinkChangeLogGenerator(
					(IInternalHttpServiceExecutionContext) context,
					frontingServerResponse, locationFrom, locationTo, linkType,
					ChangeEntry.ChangeType.ADDED);
			ChangeLogGeneratorCommand.create(
					(IInternalHttpServiceExecutionContext) context, new LinksService20Internal(),
					changeLogGenerator, changeSet).call();
		}
	}

	public static IRRSServiceCommand create(
			IInternalHttpServiceExecutionContext context,
			IInternalDomainService domainService) {
		return new LinkPostRequest(context, domainService);
	}

	@Override
	protected void validate() throws Exception {

		super.validate();

		String requestURI = RequestUtils.getRequestURI(frontingServerRequest);
		// The body is parsed against the request URI, and the link is looked up as that resource.
		Model createdLinkModel = RRS30.createModel();
		try {
			createdLinkModel.read(new ByteArrayInputStream(jfsServices
					.getRequestContentBytes()), requestURI, null);
		} catch (Exception e) {
			throw RRSException
					.newBadRequestException(LinkService20Messages.Invalid_Rdf_Xml);
		}

		// Validate individual link properties
		IValidatorRegistry validatorRegistry = context
				.getService(IValidatorRegistry.class);
		IResourceValidator linkResourceValidator = validatorRegistry
				.getResourceValidator(RRS30.linkClass);
		Resource linkResource = createdLinkModel.getResource(requestURI);
		List<ValidationError> errors = linkResourceValidator.validateResource(
				linkResource, httpContext);

		// Validate relationship between properties
		IResourceDiffService linkDiffService = new LinkDiffService();
		IResourceDiffDescriptor updateDiffs = linkDiffService
				.getCreationDescriptor(createdLinkModel);

		IResourceChangeValidator validator = new LinkCreationValidator();
		List<ValidationError> changeErrors = validator
				.validateChanges(updateDiffs);
		// Property-level errors and creation-rule errors are merged into one list. Each message is
		// newline-terminated in the forbidden response.
		errors.addAll(changeErrors);

		if (errors.size() > 0) {
			StringBuilder errorMsgBuilder = new StringBuilder();
			for (ValidationError validationError : errors) {
				errorMsgBuilder.append(String.format("%s\n", validationError.getMessage()));
			}
			throw RRSException.newMethodForbiddenException(errorMsgBuilder
					.toString());
		}
	}

	@Override
	public IInternalHttpServiceExecutionContext getContext() {
		return httpContext;
	}

	@Override
	public List<IBatchableCommand> getSubCommands() {
		// This command has no sub-commands. Batch hooks below are no-ops, and preExecute always
		// allows execution.
		return null;
	}

	@Override
	public void postExecute() throws Exception, IOException,
			UnsupportedEncodingException {
	}


	@Override
	public boolean preExecute() throws Exception, UnsupportedEncodingException {
		return true;
	}

	@Override
	public void validateBatch() throws Exception {
		return;
	}

}
