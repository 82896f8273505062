/*
 * Creates a requirement artifact and its outgoing links from a stored artifact template graph. The
 * constructor records optional title and description overrides from the request. execute fetches
 * the graph at the request's base URI, retypes the artifact template resource as a requirement
 * artifact and applies the overrides. It then posts a copy of the artifact's reachable statements
 * to the resources service. The URL returned in Location replaces the template artifact in a copy
 * of each out-link template, and those links are posted through one batch command before
 * completion reports the new artifact URL.
 */
package com.ibm.rdm.fronting.server.rrs.templates.internal;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.shared.PrefixMapping;
import com.hp.hpl.jena.util.ResourceUtils;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.jena.core.RRMRequirements;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.jena.core.RRS30;
import com.ibm.rdm.fronting.server.core.internal.IInternalExecutionService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.core.internal.request.BatchRequestCommand;
import com.ibm.rdm.fronting.server.core.internal.request.IRRSServiceCommand;
import com.ibm.rdm.fronting.server.core.internal.request.RRSHttpCommandBase;
import com.ibm.rdm.fronting.server.core.request.async.ICommandRunnerService;
import com.ibm.rdm.fronting.server.core.serviceInfo.IRRSResourceMapping;
import com.ibm.rdm.fronting.server.core.serviceInfo.IServiceInfoRegistry;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.links.IInternalLinksHelper;
import com.ibm.rdm.fronting.server.services.multiRequest.MultiRequestInfo;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;
import com.ibm.team.jfs.app.http.util.HttpConstants;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpResponse;

public class ArtifactTemplateApplicationRequest extends RRSHttpCommandBase {

	private static Log logger = LogFactory.getLog(ArtifactTemplateApplicationRequest.class);

	/**
	 * Used both as the URL the artifact and each link are renamed to and as the base URI for their
	 * RDF/XML output, so the new resource's subject is written relative to that base while URIs
	 * that do not start with it stay absolute.
	 */
	private static final String URL_PLACEHOLDER_TO_FORCE_ABSOLUTE_URLS = "http://placeholder";

	/**
	 * Used for reading the template Title from the command's request.
	 */
	private static final String CREATION_PARAM_NAME_TEMPLATE_TITLE = "title";

	/**
	 * Used for reading the template Description from the command's request.
	 */
	private static final String CREATION_PARAM_NAME_TEMPLATE_DESC = "description";

	/**
	 * Null unless the request carried a title parameter; when set, execute writes it into the
	 * artifact's Title attribute value before the artifact is copied for posting.
	 */
	private String artifactTitleOverride;

	/**
	 * Same rule as the title override, applied to the Description attribute value.
	 */
	private String artifactDescriptionOverride;

	protected ArtifactTemplateApplicationRequest(IInternalHttpServiceExecutionContext context) {
		super(context, null);

		// Check if Artifact's Title and Description were passed in the Request's parameters.
		final String templateTitleParamValue =
				RequestUtils.getFirstParameterValue(httpContext.getRequest(), CREATION_PARAM_NAME_TEMPLATE_TITLE);
		final String templateDescParamValue =
				RequestUtils.getFirstParameterValue(httpContext.getRequest(), CREATION_PARAM_NAME_TEMPLATE_DESC);

		// A field left null means the template's own value is kept.
		if (templateTitleParamValue != null) {
			artifactTitleOverride = templateTitleParamValue;
		}

		if (templateDescParamValue != null) {
			artifactDescriptionOverride = templateDescParamValue;
		}
	}

	public static IRRSServiceCommand create(IInternalHttpServiceExecutionContext context) {
		return new ArtifactTemplateApplicationRequest(context);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void execute() throws Exception {
		// The command's own base URI addresses the stored artifact template graph, which is
		// fetched with 200 as the only listed status.
		String artifactTemplateUrl = RequestUtils.getBaseUri(httpContext, false);
		ICommandRunnerService commandRunner = httpContext.getService(ICommandRunnerService.class);
		publishStatus(TemplateServiceMessages.RetrievingArtifactTemplate, 10);
		final Model artifactTemplateGroupModel =
				httpContext.getJFSServices(null).getResourceAsModel(artifactTemplateUrl, new int[] { 200 });

		publishStatus(TemplateServiceMessages.CreatingArtifactFromTemplate, 50);
		// Only the first resource typed as an artifact template is used; any further resources of
		// that type are ignored.
		ResIterator artifactResources =
				artifactTemplateGroupModel.listResourcesWithProperty(RDF.type,
						RRS30.ArtifactTemplateClass);
		final Resource artifactTemplate;
		// Retyping is done in the group model itself, so the closure copy and later lookups see
		// the requirement type; getRequiredProperty fails if rdf:type is missing, and only one
		// rdf:type statement is changed.
		if (artifactResources.hasNext()) {
			artifactTemplate = artifactResources.nextResource();
			// Change the RDF type of the Artifact template to the requirement artifact type
			artifactTemplate.getRequiredProperty(RDF.type).changeObject(RRMRequirements.artifactType);
		} else {
			final RuntimeException ex =
					new RuntimeException(
							"There was no resource with type rm:ArtifactTemplateClass in the submitted Template Graph resource.");
			throw ex;
		}

		// Set the Artifact's Title with the value provided in the request - if exists
		if (artifactTitleOverride != null) {
			// Overrides go into the group model before the closure copy below, which is what makes
			// them part of the posted artifact.
			updateAttributeValueOnArtifact(artifactTemplate,
					RRMType.WellKnownAttributeDefinition.Title,
					artifactTitleOverride);
		}

		// Set the Artifact's Description with the value provided in the request - if exists
		if (artifactDescriptionOverride != null) {
			updateAttributeValueOnArtifact(artifactTemplate,
					RRMType.WellKnownAttributeDefinition.Description,
					artifactDescriptionOverride);
		}

		// Copies every statement reachable from the artifact into a new model; resources that only
		// refer to the artifact, such as link templates, are not reachable from it and stay out.
		final Model artifactTemplateModel = ResourceUtils.reachableClosure(artifactTemplate);
		// Set the prefix mappings to ensure the correct XML namespaces are used for the Artifact's resulting XML
		// Document
		PrefixMapping rrs30PrefixMapping =
				artifactTemplateModel.setNsPrefix(XmlNamespaces.RRS30.getPrefix(), XmlNamespaces.RRS30.getURL());

		PrefixMapping dcTermsPrefixMapping =
				artifactTemplateModel.setNsPrefix(XmlNamespaces.Dc.getPrefix(), XmlNamespaces.DcTerms.getURL());

		artifactTemplateModel.setNsPrefixes(rrs30PrefixMapping);
		artifactTemplateModel.setNsPrefixes(dcTermsPrefixMapping);

		// The artifact resource has already been converted to the requirement type; now simply use that as a
		// key to find the artifact resource in the model.
		artifactResources =
				artifactTemplateModel.listResourcesWithProperty(RDF.type,
						RRMRequirements.artifactType);
		// The lookup uses the requirement type because the closure is a separate model, and the
		// first resource of that type is taken as the new artifact.
		final Resource newArtifact;
		if (artifactResources.hasNext()) {
			newArtifact = artifactResources.nextResource();
		} else {
			final RuntimeException ex =
					new RuntimeException("There was no resource with rdf:type = " + RRMRequirements.artifactType.getURI()
							+ " in the submitted Template Graph resource.");
			throw ex;
		}

		// Set the new artifact resource's URL in the artifactTemplateModel
		ResourceUtils.renameResource(newArtifact, URL_PLACEHOLDER_TO_FORCE_ABSOLUTE_URLS);

		ByteArrayOutputStream bos = new ByteArrayOutputStream();

		// Renaming just before this write makes the artifact's subject equal the base URI; the
		// Jena RDF/XML-ABBREV writer produces the nested form.
		artifactTemplateModel.write(bos, "RDF/XML-ABBREV", URL_PLACEHOLDER_TO_FORCE_ABSOLUTE_URLS);

		IServiceInfoRegistry serviceInfo = context.getService(IServiceInfoRegistry.class);
		IRRSResourceMapping resourcesServiceMapping =
				serviceInfo.getServiceMapping(RRCConstants.Service.Resources.toString());

		IInternalExecutionService internalExecutionService =
				context.getService(IInternalExecutionService.class);
		// The owning project context, when the request has one, is forwarded as a header on every
		// post this method makes, the artifact post and each link post alike.
		final Map<String, String> headers = new HashMap<String, String>();
		String projectContextUrl = httpContext.getJfsOwningContext();
		if (projectContextUrl != null) {
			headers.put("net.galbenia.jfs.owning-context", projectContextUrl);
		}
		// The post reuses the caller's access token and correlation id, targets the resources
		// service's fronting URL, and carries the serialized artifact as RDF/XML.
		IInternalHttpServiceExecutionContext commandContext =
				internalExecutionService.createCommandContextForPost(internalExecutionService.getAccessTokenFromRequest(httpContext.getRequest()),
						RRCConstants.Service.Resources,
						resourcesServiceMapping.getRRSFrontingResourceUrl(),
						new ByteArrayInputStream(bos.toByteArray()),
						HttpContentTypes.RdfXml.getMimeType(),
						headers,
						internalExecutionService.getCorrelationIdFromRequest(httpContext.getRequest()));

		HttpResponse commandResponse =
				internalExecutionService.doPost(commandContext, RRCConstants.Service.Resources);

		// The response must carry a Location header; its value is the new artifact's URL, used in
		// each link and reported on completion.
		Header locationHeader = commandResponse.getFirstHeader("Location");
		String newArtifactUrl = locationHeader.getValue();

		// We've created a resource based on the artifact template, now create the necessary links.
		publishStatus("Creating Links", 70);

		List<MultiRequestInfo> multiRequests = new ArrayList<MultiRequestInfo>();
		BatchRequestCommand batchCmd = BatchRequestCommand.create(httpContext, null);
		IInternalLinksHelper linksHelper = httpContext.getService(IInternalLinksHelper.class);

		// Removes from the group model any statements that also occur in the closure of the
		// renamed artifact, before the out-link templates are copied.
		artifactTemplateGroupModel.remove(ResourceUtils.reachableClosure(newArtifact));
		ResIterator listTemplateResources =
				artifactTemplateGroupModel.listResourcesWithProperty(RDF.type,
						RRS30.OutLinkTemplateClass);
		// Each out-link template becomes one link-creation sub-command; with no templates the
		// batch stays empty and is not run.
		while (listTemplateResources.hasNext()) {
			Resource listTemplateResource = listTemplateResources.nextResource();
			// Edits below go to this copy, so the group model keeps the template artifact's
			// statements for the reads at the subject and object checks and after removeAll.
			Model listTemplateModel = ResourceUtils.reachableClosure(listTemplateResource);

			listTemplateModel.setNsPrefixes(rrs30PrefixMapping);
			listTemplateModel.setNsPrefixes(dcTermsPrefixMapping);

			// Transform the link template to link
			Resource newLinkResource =
					listTemplateModel.listResourcesWithProperty(RDF.type,
							RRS30.OutLinkTemplateClass).nextResource();
			// nextResource is taken unchecked because the closure of an out-link template contains
			// at least the template itself with that type.
			newLinkResource.getRequiredProperty(RDF.type).changeObject(RRS30.linkClass);

			// Remove reference to the artifact template
			Statement subject = newLinkResource.getRequiredProperty(RDF.subject);
			Statement object = newLinkResource.getRequiredProperty(RDF.object);

			Property propertyToUpdate = null;
			// The subject is checked first, so when both ends are the template artifact only
			// rdf:subject is replaced; equality is by RDF node, the template artifact's original
			// URI.
			if (subject.getResource().equals(artifactTemplate)) {
				propertyToUpdate = RDF.subject;
			} else if (object.getResource().equals(artifactTemplate)) {
				propertyToUpdate = RDF.object;
			} else {
				throw new RuntimeException(
						"Could not match Link in the template graph to the Artifact in the template graph. ");
			}

			// Removes the old endpoint statement from the copy, so the statement removal two steps
			// below finds nothing further to remove for it.
			newLinkResource.removeAll(propertyToUpdate);

			// Read from listTemplateResource in the unchanged group model, because the copy no
			// longer has this property after removeAll.
			Model artifactModelToBeRemoved =
					ResourceUtils.reachableClosure(listTemplateResource.getRequiredProperty(propertyToUpdate)
							.getResource());

			// Strips the template artifact's statements that the closure copy pulled in through
			// the link, so only the link's own data is posted.
			listTemplateModel.remove(artifactModelToBeRemoved);
			listTemplateModel.remove(listTemplateResource,
					propertyToUpdate,
					listTemplateResource.getRequiredProperty(propertyToUpdate).getResource());

			// Replace it with the new artifact URL
			listTemplateModel.add(listTemplateResource,
					propertyToUpdate,
					listTemplateModel.createResource(newArtifactUrl));

			// Renaming after the add carries the new endpoint statement over to the placeholder
			// subject; renaming first would leave it on the old link URI.
			ResourceUtils.renameResource(newLinkResource, URL_PLACEHOLDER_TO_FORCE_ABSOLUTE_URLS);

			// A fresh stream per link, so each link body holds only that link's model.
			bos = new ByteArrayOutputStream();
			listTemplateModel.write(bos, "RDF/XML-ABBREV", URL_PLACEHOLDER_TO_FORCE_ABSOLUTE_URLS);

			IRRSResourceMapping linksServiceMapping =
					serviceInfo.getServiceMapping(RRCConstants.Service.Links.toString());

			MultiRequestInfo multiRequest =
					new MultiRequestInfo(linksServiceMapping.getRRSFrontingResourceUrl(), HttpConstants.HttpMethod.GET.name());

			multiRequests.add(multiRequest);

			// Create a sub-command and add it to the BatchCommand that's currently being
			// constructed
			commandContext =
					internalExecutionService.createCommandContextForPost(internalExecutionService.getAccessTokenFromRequest(httpContext.getRequest()),
							RRCConstants.Service.Links,
							linksServiceMapping.getRRSFrontingResourceUrl(),
							new ByteArrayInputStream(bos.toByteArray()),
							HttpContentTypes.RdfXml.getMimeType(),
							headers,
							internalExecutionService.getCorrelationIdFromRequest(httpContext.getRequest()));

			// The links helper wraps the post context into a link-creation command; nothing is
			// sent until the batch runs after the loop.
			batchCmd.addCommand(linksHelper.getLinkCreationCommand(commandContext));
		}

		if (batchCmd.getCommands().size() > 0) {
			commandRunner.runCommand(batchCmd);
		}

		// At this point, the artifact and all the links have been created.
		publishCompletion(TemplateServiceMessages.ArtifactCreatedFromTemplate,
				newArtifactUrl);
	}

	/**
	 * Update an Artifact's Title or Description attribute (the one maps to 'dcterms:title' or 'dcterms:description')
	 * with
	 * new values.
	 */
	private void updateAttributeValueOnArtifact(Resource artifactTemplateResource,
		RRMType.WellKnownAttributeDefinition wellKnownAttrDef,
		String newValue) throws Exception {
		// The Title or Description attribute definition resource comes from the project's type
		// system and is matched against each value's attribute definition.
		final IProjectTypeSystem typeSystem = httpContext.getProjectTypeSystem();
		final Resource wellKnowAttrDefResource =
				typeSystem.getWellKnownAttributeDefinition(wellKnownAttrDef,
						httpContext);

		final StmtIterator hasAttrValStmts =
				artifactTemplateResource.listProperties(RRMRequirements.hasAttrVal);

		// Find the attribute value with the right Title or Description attributeDefinition,
		// and update its rdf:value
		while (hasAttrValStmts.hasNext()) {
			final Statement stmt = hasAttrValStmts.nextStatement();
			// Only the first value whose definition matches is changed; if none matches, the
			// template value is kept without error, and a matched value lacking rdf:value throws.
			if (stmt.getResource().hasProperty(RRMRequirements.hasAttrDef, wellKnowAttrDefResource)) {
				stmt.getResource().getRequiredProperty(RDF.value).changeObject(newValue);
				break;
			}
		}
	}

	/**
	 * No checks are made up front; missing template data surfaces as exceptions inside execute.
	 */
	@Override
	protected void validate() throws Exception {}
}
