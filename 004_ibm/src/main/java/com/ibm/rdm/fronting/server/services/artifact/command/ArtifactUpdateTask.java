/*
 * Applies one set of attribute, type, tag, process-area and parent-folder changes to many
 * artifacts in batches. execute splits the URIs into bunches. For each bunch, executeBunch reads
 * every artifact in one bulk call, rewrites each RDF model through updateModelWithAttributePairs,
 * checks permissions, and sends one bulk of ETag-guarded update requests. Tag and parent-folder
 * changes are collected into shared sets while the models are rewritten and applied afterwards
 * through the tag and folder services. Progress is kept in percentage and every outcome in an
 * ArtifactUpdateReport, which getReport serializes.
 */
package com.ibm.rdm.fronting.server.services.artifact.command;

import com.google.common.collect.Lists;
import com.hp.hpl.jena.datatypes.xsd.XSDDatatype;
import com.hp.hpl.jena.rdf.model.Literal;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.globalization.RRSNLS;
import com.ibm.rdm.fronting.server.common.jena.core.RRMModules;
import com.ibm.rdm.fronting.server.common.jena.core.RRMNavigation;
import com.ibm.rdm.fronting.server.common.jena.core.RRMOperation;
import com.ibm.rdm.fronting.server.common.jena.core.RRMRequirements;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType.WellKnownAttributeDefinition;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType.WellKnownAttributeType;
import com.ibm.rdm.fronting.server.common.modules.Binding;
import com.ibm.rdm.fronting.server.common.modules.Module;
import com.ibm.rdm.fronting.server.common.requirements.Artifact;
import com.ibm.rdm.fronting.server.common.requirements.Attribute;
import com.ibm.rdm.fronting.server.common.tag.TagUtil;
import com.ibm.rdm.fronting.server.common.tag.TaggedResource;
import com.ibm.rdm.fronting.server.common.tag.TaggedResources;
import com.ibm.rdm.fronting.server.common.types.AttributeDefinition;
import com.ibm.rdm.fronting.server.common.types.AttributeType;
import com.ibm.rdm.fronting.server.common.types.ObjectType;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.core.CoreServices;
import com.ibm.rdm.fronting.server.core.IServiceExchange;
import com.ibm.rdm.fronting.server.core.IServiceRequest;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.core.artifacts.ArtifactParams;
import com.ibm.rdm.fronting.server.core.artifacts.IArtifactService;
import com.ibm.rdm.fronting.server.core.http.RestParams;
import com.ibm.rdm.fronting.server.core.internal.FakeContext;
import com.ibm.rdm.fronting.server.core.internal.InternalHttpExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.request.RRSHttpCommandBase;
import com.ibm.rdm.fronting.server.core.nav.folder.FolderParams;
import com.ibm.rdm.fronting.server.core.nav.folder.IFolderService;
import com.ibm.rdm.fronting.server.exception.ForbiddenException;
import com.ibm.rdm.fronting.server.exception.GoneException;
import com.ibm.rdm.fronting.server.exception.PermissionsForbiddenException;
import com.ibm.rdm.fronting.server.exception.PreconditionFailedException;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.RRCConstants.Service;
import com.ibm.rdm.fronting.server.services.artifact.command.nls.ArtifactUpdateMessages;
import com.ibm.rdm.fronting.server.services.artifact.internal.ArtifactUpdateReport;
import com.ibm.rdm.fronting.server.services.process.permissions.ArtifactUpdatePermissionsHandler;
import com.ibm.rdm.fronting.server.services.process.permissions.PermissionsUtil;
import com.ibm.rdm.fronting.server.services.requirements.internal.RequirementCommandHelper;
import com.ibm.rdm.fronting.server.services.tags.ITagService;
import com.ibm.rdm.fronting.server.services.tags.TagParams;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystemProvider;
import com.ibm.rdm.fronting.server.services.vvc.VersionRequestUtils;
import com.ibm.team.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ArtifactUpdateTask extends RRSHttpCommandBase
{

	/**
	 * Keys of the attribute map are attribute definition URIs, or the tag, type, process-area or
	 * parent property URIs; single-valued keys use only the first entry of their value list. The
	 * type system stays null until generateUpdateServiceRequest first loads it.
	 */
	protected ArtifactUpdateTask(RestParams params, List<String> resourceURIs, Map<String, List<String>> attrPairsMap)
	{
		super(params);
		this.resourcesUrl = resourceURIs;
		this.attributePairsMap = attrPairsMap;
		success = false;
		report = new ArtifactUpdateReport();
		percentage = 0;
		resourceEtagsMap = new HashMap<String, String>();
		tagResources = new HashSet<String>();
		tags = new HashSet<String>();
		parentFolderResources = new HashSet<String>();
		parentFolder = null;
	}

	/**
	 * Becomes true only when execute finishes every bunch without an exception leaving it.
	 */
	private boolean success;
	private List<String> resourcesUrl;
	private Map<String, List<String>> attributePairsMap;
	private ArtifactUpdateReport report;
	/**
	 * Reloaded for each artifact in generateUpdateServiceRequest; all the attribute helpers and
	 * createJSONObjectFromArtifact read it, so they can only run after that load.
	 */
	private IProjectTypeSystem typeSystem;
	private int percentage;
	/**
	 * Maps each concept URI to the ETag of its read in the current bunch; it is sent as If-Match
	 * on the update, so a change made in between makes that update fail with
	 * PreconditionFailedException.
	 */
	private Map<String, String> resourceEtagsMap;
	/**
	 * URLs of artifacts in the current bunch that receive tags; cleared at the start of each
	 * bunch.
	 */
	private Set<String> tagResources;
	/**
	 * Union of all requested tag values; executeBunch does not clear it, so it accumulates across
	 * bunches.
	 */
	private Set<String> tags;
	/**
	 * Only the first parent value seen is kept, so every moved resource goes into that one folder.
	 */
	private String parentFolder;
	/**
	 * URLs of artifacts in the current bunch to be placed in parentFolder; cleared at the start of
	 * each bunch.
	 */
	private Set<String> parentFolderResources;
	private static final String UPDATING_ARTIFACTS = "Updating Artifacts"; //$NON-NLS-1$

	@Override
	public Service getServiceInfo()
	{
		return RRCConstants.Service.ArtifactUpdate;
	}

	@Override
	protected void validate() throws Exception
	{

	}

	@Override
	protected void execute() throws Exception
	{
		// Bunch size depends only on the total number of URIs and is never zero, so the stepping
		// loop below always advances.
		int bunchQty = calculateBunchNumber();

		ArtifactUpdateMessages msgs = RRSNLS.getNLS(ArtifactUpdateMessages.class);

		// Each bunch is a subList view of resourcesUrl, so that list must not be structurally
		// modified while execute runs. With 1200 URIs the size is 1000, giving bunches of indices
		// 0 to 999 and 1000 to 1199.
		List<List<String>> bunches = new ArrayList<List<String>>();
		for (int i = 0; i < resourcesUrl.size(); i += bunchQty)
		{
			bunches.add(resourcesUrl.subList(i, Math.min(i + bunchQty, resourcesUrl.size())));
		}

		// 5% is published before any bunch runs. After bunch n of N the value is n/N*100+5,
		// clamped to 10..100. With 4 bunches: 30, 55, 80, then 105 clamped to 100. With 50 bunches
		// the first gives 2+5=7, which is raised to 10.
		percentage = 5;
		publishStatus(UPDATING_ARTIFACTS, msgs.ArtifactUpdateStatus_Started_title, percentage);
		// Doubles keep the division from truncating to zero as integer division would.
		double bunchNoFloat = 1.0;
		double bunchSizeFloat = bunches.size();
		for (List<String> bunch : bunches)
		{
			executeBunch(bunch);
			// Inner bunch loop: calculate a percentage between 5 and 100%
			percentage = (int) (bunchNoFloat / bunchSizeFloat * 100) + 5;
			// Fit the percentage returned between 10 and 100 (just to mark a difference with pre-bunch process
			// previous)
			if (percentage < 10)
				percentage = 10;
			else if (percentage > 100)
				percentage = 100;
			// Status is published after every bunch, so a caller polling getPercentage sees the
			// same value.
			publishStatus(UPDATING_ARTIFACTS, msgs.ArtifactUpdateStatus_Started_title, percentage);
			bunchNoFloat++;
		}

		success = true;
	}

	/**
	 * Size thresholds: up to 1000 gives 250, up to 10000 gives 1000, up to 100000 gives 2000,
	 * above that 5000. For example, 1000 gives 250, 1001 gives 1000 and 50000 gives 2000. An empty
	 * list still gets 250, and execute then builds no bunches.
	 */
	private int calculateBunchNumber()
	{
		int size = resourcesUrl.size();
		int bunchNumber = 0;
		// The first branch also covers zero, so every size maps to a positive number.
		if (size <= 1000)
			bunchNumber = 250;
		else if (size > 1000 && size <= 10000)
			bunchNumber = 1000;
		else if (size > 10000 && size <= 100000)
			bunchNumber = 2000;
		else if (size > 100000)
			bunchNumber = 5000;

		return bunchNumber;
	}

	/**
	 * Runs two bulk phases, reads then updates, and afterwards applies the tag and folder changes
	 * gathered while the update requests were built.
	 */
	private void executeBunch(List<String> resourcesInBunch)
	{

		// Per-bunch state must be empty here, or the tag and folder steps would reapply resources
		// from earlier bunches.
		tagResources.clear();
		parentFolderResources.clear();
		resourceEtagsMap.clear();

		RestParams restParams = getRestParams();
		// URIs that fail the version lookup are reported here and get no read request, so readBulk
		// may hold fewer exchanges than the bunch has URIs.
		List<IServiceRequest> serviceRequests = generateReadServiceRequests(resourcesInBunch, restParams);
		Collection<IServiceExchange> readBulk = CoreServices.bulk(restParams, serviceRequests, false);

		String etag = null;
		String resourceUri = null;
		serviceRequests = new ArrayList<IServiceRequest>();
		// Context passed to RequirementCommandHelper when stripping deleted user properties from
		// each read model.
		InternalHttpExecutionContext fakeContext = FakeContext.fakeContext((RestParams) restParams.init(new RestParams()));

		for (IServiceExchange serviceExchange : readBulk)
		{
			// Reset on every pass so an early failure is not reported against the previous
			// artifact's URI.
			resourceUri = null;
			try
			{
				// The read request's own parameters give back the concept URI set in
				// generateReadServiceRequests, even when the request itself went to a version URI.
				RestParams restParamsAux = serviceExchange.getRequest().getParameters().as(RestParams.class);
				restParamsAux.setMappingChangeSet(restParams.getMappingChangeSet());
				restParamsAux.setMappingChangeSetDescription(restParams.getMappingChangeSetDescription());
				// Get the resource uri from the parameters (it's the same in the response, but not formatted in version
				// format
				resourceUri = restParamsAux.getConceptUri();
				// getResponse can throw for a failed read; the catch below then prefers the
				// exchange's own error message.
				IServiceResponse response = serviceExchange.getResponse();
				// The ETag is stored before the model is touched so the update below can send it
				// as If-Match.
				etag = serviceExchange.getResponse().getEtag();
				Model model = (Model) response.getAdapter(Model.class);
				Resource res = model.getResource(resourceUri);
				resourceEtagsMap.put(resourceUri, etag);

				// Deleted user properties are removed from the read model before it is edited and
				// sent back.
				RequirementCommandHelper.removeDeletedUserPropertiesInOrderToUpdate(fakeContext, model, resourceUri);

				// Fresh parameters per artifact, so no concept URI leaks from one artifact to the
				// next.
				RestParams updateParams = (RestParams) restParams.init(new RestParams());
				updateParams.setConceptUri(resourceUri);

				// A null request means nothing was modified or permission was refused; such
				// artifacts are left out of the update bulk.
				IServiceRequest serviceRequest = generateUpdateServiceRequest(res, updateParams);
				if (serviceRequest != null)
				{
					serviceRequests.add(serviceRequest);
				}

			}
			catch (Exception e)
			{
				// resourceUri may still be null here if the failure happened before it was read
				// from the parameters.
				if (serviceExchange != null && serviceExchange.getError() != null)
				{
					report.addError(resourceUri, serviceExchange.getError().getMessage());
				}
				else
					report.addError(resourceUri, e.getMessage());
			}
		}

		// When nothing needs an update the second bulk call is skipped, but tags and folders are
		// still processed below.
		if (serviceRequests != null && !serviceRequests.isEmpty())
		{
			Collection<IServiceExchange> updateBulk = CoreServices.bulk(restParams, serviceRequests, false);

			for (IServiceExchange serviceExchange : updateBulk)
			{
				// The URI comes from the request's concept parameter because the update was
				// addressed by concept URI.
				resourceUri = (String) serviceExchange.getRequest().getParameters()
						.internalGetParameter("vvc.concept.uri"); //$NON-NLS-1$
				try
				{
					// A failed update surfaces as an exception from getResponse, which the catches
					// below sort into warnings, non-updated entries or errors.
					IServiceResponse response = serviceExchange.getResponse();
					if (response != null)
					{
						report.addUpdatedArtifact(resourceUri);
					}
				}
				catch (PreconditionFailedException e)
				{
					// The If-Match ETag no longer matched, so the stored model is fetched again to
					// build the warning JSON; unlike the forbidden case, the artifact is not added
					// to the non-updated list.
					Model model = PermissionsUtil.getFromModel(resourceUri, restParams.getConfigurationUri());
					Resource resource = model.getResource(resourceUri);
					Artifact artifact = getArtifactFromResource(resource);
					addWarning("usedByAnotherUser", createJSONObjectFromArtifact(artifact));
				}
				catch (ForbiddenException ex)
				{
					Model model = PermissionsUtil.getFromModel(resourceUri, restParams.getConfigurationUri());
					Resource resource = model.getResource(resourceUri);
					Artifact artifact = getArtifactFromResource(resource);
					// A PermissionsForbiddenException cause means the user lacks rights; any other
					// ForbiddenException is reported as a locked artifact.
					if (ex.getCause() != null && ex.getCause() instanceof PermissionsForbiddenException)
					{
						addWarning("lackPermissions", createJSONObjectFromArtifact(artifact));
					}
					else
						addWarning("lockedArtifact", createJSONObjectFromArtifact(artifact));
					report.addNonUpdatedArtifacts(resourceUri);
				}
				catch (Exception e)
				{
					// Any other failure uses the exchange's error message.
					report.addError(resourceUri, serviceExchange.getError().getMessage());
				}
			}
		}
		// Update the tags and parent folders
		updateTags(restParams);
		// Tags run before folder moves, and both run whatever the updates' outcome.
		updateParentFolder(restParams);
	}

	public boolean isSuccess()
	{
		return success;
	}

	public void setSuccess(boolean success)
	{
		this.success = success;
	}

	/**
	 * Builds one read request per URI that has a storage version. URIs without one, and deleted
	 * (gone) resources, are recorded as not updated; forbidden ones are recorded as errors.
	 */
	private List<IServiceRequest> generateReadServiceRequests(List<String> resourcesInBunch, RestParams restParams)
	{
		List<IServiceRequest> serviceRequestsList = new ArrayList<IServiceRequest>();
		VersionRequestUtils versionRequestUtils = new VersionRequestUtils();

		// A copy of the task parameters is used only for the version lookups.
		RestParams restParamsTemp = (RestParams) restParams.init(new RestParams());
		ArtifactParams params = null;

		for (String resource : resourcesInBunch)
		{
			params = new ArtifactParams();
			params.setConfigurationUri(restParams.getConfigurationUri());
			params.setProjectContext(restParams.getProjectContext());
			params.setComponent(restParams.getComponent());

			// The resources provided by the rdf client might not be in concept format (might be version things)
			// For that we schedule tasks to read all the artifacts to update
			try
			{
				// If the resource is not a versionable one, check if there is a corresponding version uri
				if (versionRequestUtils.isStorageResourceVersionPresent(restParamsTemp, resource))
				{
					// A URI given in version form resolves to a version URI, which is then read
					// instead.
					String versionUri = versionRequestUtils.getVersionUri(restParamsTemp, resource);
					// If no version uri was found, the provided resource is already in concept format
					if (versionUri == null)
					{
						// With no version URI the given URI serves as both request URI and concept
						// URI.
						params.setURI(resource);
						params.setConceptUri(resource);
					}
					// If a version uri was found, it replaces the user concept uri provided to call the service
					else
					{
						// The request reads the version, but the concept URI stays the given URI
						// so executeBunch finds the resource in the model under that URI.
						params.setURI(versionUri);
						params.setConceptUri(resource);
					}
					// One read request per URI; the bulk call in executeBunch runs them together.
					IServiceRequest serviceRequest = IArtifactService.READ.create(params);
					serviceRequestsList.add(serviceRequest);
				}
				else
					report.addNonUpdatedArtifacts(resource);
			}
			catch (ForbiddenException e)
			{
				// Forbidden lookups are errors, while gone resources only count as not updated.
				report.addError(resource, e.getMessage());
			}
			catch (GoneException e)
			{
				// The resource is deleted, so it cannot be updated
				report.addNonUpdatedArtifacts(resource);
			}
		}
		return serviceRequestsList;
	}

	/**
	 * Decides whether the artifact is a module, edits a copy of its model, checks update
	 * permission against the stored state, and returns an ETag-guarded update request, or null
	 * when nothing changed or permission is refused.
	 */
	private IServiceRequest generateUpdateServiceRequest(Resource resource, RestParams restParams)
	{
		// The type system is loaded for the artifact's project and configuration and kept in the
		// field for the helpers called below.
		IProjectTypeSystemProvider projectTypeProvider = (IProjectTypeSystemProvider) Activator.getInstance().getService(
				IProjectTypeSystemProvider.class);
		typeSystem = projectTypeProvider.getProjectTypesystem(restParams.getProjectContext(), restParams.getConfigurationUri());
		IServiceRequest serviceRequest = null;
		boolean isModule = false;

		// Kept for lookups after the model has been replaced by the edited one.
		String resourceUri = resource.getURI();
		// Get the resource type attribute and look if it is a module or not. Then create one model or another with the
		// properties that
		// can be updated
		StmtIterator attrValIt = resource.listProperties(RRMRequirements.hasAttrVal);
		// Scans the attribute values for the ArtifactFormat definition; its value may be a literal
		// or a resource, and a value ending in #Module marks a module.
		while (attrValIt.hasNext())
		{
			Resource attrVal = attrValIt.next().getResource();
			String attrDef = attrVal.getProperty(RRMRequirements.hasAttrDef).getResource().getURI();

			// Only the first ArtifactFormat value that can be read decides the kind; the break
			// below ends the scan.
			if (attrDef.equals(typeSystem.getWellKnownAttributeDefinition(WellKnownAttributeDefinition.ArtifactFormat).getUrl()))
			{
				Statement rdfValue = attrVal.getProperty(RDF.value);
				String attrValue = null;
				try
				{
					if (rdfValue != null)
					{
						RDFNode valueObject = rdfValue.getObject();
						if (valueObject.isLiteral())
						{
							Literal rdfValueLiteral = valueObject.asLiteral();
							attrValue = rdfValueLiteral.getString();
						}
						else
						{
							Resource rdfValueResource = valueObject.asResource();
							attrValue = rdfValueResource.getURI();
						}
					}
					// A missing value leaves isModule false, so the artifact is treated as a plain
					// artifact or binding.
					isModule = (attrValue != null && attrValue.endsWith("#Module"));
				}
				catch (Throwable e)
				{
					// Any failure reading this value moves on to the next attribute value instead
					// of failing the artifact.
					continue;
				}
				// Stops after the first ArtifactFormat value that was read without error.
				break;
			}
		}

		// Is a binding or an artifact. Create the model with the updated properties
		Resource fromResource = null;
		Resource toResource = null;
		Model model = null;
		// Modules are rebuilt as Module; anything else goes through getArtifactFromResource, which
		// returns a Binding when the resource has a bound artifact.
		if (isModule)
		{
			Module updatedArtifact = updateModelWithAttributePairs(Module.class, resource, restParams);
			if (updatedArtifact != null)
			{
				// fromResource is the stored state and toResource the edited model; the permission
				// check compares the two.
				fromResource = PermissionsUtil.getFromModel(resourceUri, restParams.getConfigurationUri()).getResource(resourceUri);
				toResource = updatedArtifact.getModel().getResource(resourceUri);
				model = updatedArtifact.getModel();
			}
		}
		else
		{
			Artifact updatedArtifact = updateModelWithAttributePairs(Artifact.class, resource, restParams);
			if (updatedArtifact != null)
			{
				fromResource = PermissionsUtil.getFromModel(resourceUri, restParams.getConfigurationUri()).getResource(resourceUri);
				toResource = updatedArtifact.getModel().getResource(resourceUri);
				model = updatedArtifact.getModel();
			}
		}

		// model is set only when updateModelWithAttributePairs reported a change.
		if (model != null)
		{
			try
			{
				// Permission is checked before the request is built, so a refused artifact never
				// reaches the update bulk.
				checkPermissionsForUpdating(restParams, toResource, fromResource);
			}
			catch (ForbiddenException e)
			{
				Artifact artifact = getArtifactFromResource(resource);

				addWarning("lackPermissions", createJSONObjectFromArtifact(artifact));
				report.addNonUpdatedArtifacts(resourceUri);
				// Returns null so executeBunch adds no update request for this artifact.
				return serviceRequest;

			}

			ArtifactParams params = new ArtifactParams();
			params.setConfigurationUri(restParams.getConfigurationUri());
			params.setProjectContext(restParams.getProjectContext());
			params.setComponent(restParams.getComponent());

			params.setMappingChangeSet(restParams.getMappingChangeSet());
			params.setMappingChangeSetDescription(restParams.getMappingChangeSetDescription());
			params.setIgnoreConceptFromMappingContext(true);

			params.setModel(model);
			params.setContentType(HttpContentTypes.RdfXml.getMimeType());
			// Uses the ETag captured when this artifact was read in the same bunch.
			params.setIfMatches(resourceEtagsMap.get(resourceUri));
			params.setURI(resourceUri);
			params.setConceptUri(resourceUri);

			// Addressed by concept URI, which executeBunch reads back from the parameters to
			// report the result.
			serviceRequest = IArtifactService.UPDATE.create(params);
		}
		return serviceRequest;
	}

	/**
	 * Applies each requested key to the artifact and returns it only when an attribute, type or
	 * process area changed. Tag and parent requests only fill the shared sets and do not count as
	 * changes, so an artifact with only those gets no update request.
	 */
	private <T extends Artifact> T updateModelWithAttributePairs(Class<T> type, Resource resource, RestParams restParams)
	{
		T artifact = null;
		// Modules are rebuilt from the whole model; others may come back as a Binding.
		boolean isModule = type.equals(Module.class);
		if (isModule)
			artifact = type.cast(getModuleFromResource(resource));
		else
			artifact = type.cast(getArtifactFromResource(resource));

		// Get the type of the artifact
		String artifactTypeUri = artifact.getOfTypeList().get(0);
		// Only attributes allowed by the first listed type are applied; the artifact must have at
		// least one type.
		Set<String> artifactAttributes = typeSystem.getObjectTypeAttributes(Arrays.asList(artifactTypeUri));
		// Stays false for skipped or rejected values, which keeps unchanged artifacts out of the
		// update bulk.
		boolean modified = false;

		// For each property to be updated, check if the artifact has that property defined and then add the property to
		// the model
		Set<String> attrPairs = attributePairsMap.keySet();
		// Each key is handled independently, so one rejected value does not stop the others.
		for (String pair : attrPairs)
		{
			List<String> attrValues = attributePairsMap.get(pair);

			// If the artifacts types have the attribute, then update it. Otherwise don't add it as attribute
			if (artifactAttributes.contains(pair))
			{
				// Null means the artifact does not yet carry this attribute.
				Attribute attr = artifact.getAttributeIfExists(pair);
				// Multivalued attributes are replaced wholesale. An empty value list with an
				// existing attribute still removes all its values and counts as a change.
				if (isMultivaluedAttribute(pair))
				{
					// Remove the multivalued property and add the new values to the artifact list of attributes
					if (attr != null)
					{
						// Old values are removed first so the new list replaces them instead of
						// adding to them.
						artifact.removeAllAttributes(pair);
						modified = true;
					}
					// Each new value is added as a resource-typed attribute.
					for (String value : attrValues)
					{
						// TODO: change hardcoded resource type
						attr = new Attribute(pair, value, Attribute.Type.RESOURCE);
						artifact.addAttrVal(attr);
						modified = true;
					}
				}
				else
				{
					// If the property is already defined, then replace the old value for the new one
					// Else add the new property
					if (attr != null)
					{
						// Single-valued: only the first value is used, and a null first value
						// removes the attribute.
						String value = attrValues.get(0);
						if (value != null)
						{
							// Resource-valued attributes get a new resource attribute instead of a
							// changed literal.
							if (isResourceAttribute(pair))
							{
								attr = new Attribute(pair, value, Attribute.Type.RESOURCE);
							}
							else
							{
								// Literal values are checked against the attribute's XSD type
								// before they are set.
								if (isValidValue(pair, value))
									attr.setAttrValue(value);
								else
								{
									// A rejected value gives a warning keyed by the attribute URI,
									// and continue skips both the set and the change mark.
									addWarning(pair, createJSONObjectFromArtifact(artifact));
									continue;
								}
							}
							// Stores the new or changed attribute on the artifact.
							artifact.setAttrVal(attr);
						}
						else
							artifact.removeAttribute(pair);
						// Reached after a set or a removal, so either counts as a change.
						modified = true;
					}
					else
					{
						// For an attribute the artifact lacks, a null first value adds nothing and
						// changes nothing.
						String value = attrValues.get(0);
						if (value != null)
						{
							// Enumeration values are stored as resources; others become typed
							// literals when getXsdDatatype knows the type, and untyped literals
							// otherwise.
							if (isEnumerationAttribute(pair))
								attr = new Attribute(pair, value, Attribute.Type.RESOURCE);
							else
							{
								// A null value type makes getXsdDatatype look up the type from the
								// attribute definition.
								XSDDatatype dataType = getXsdDatatype(pair, null);
								if (dataType != null)
									attr = new Attribute(pair, value, dataType);
								else
									attr = new Attribute(pair, value);
							}
							artifact.addAttrVal(attr);
							modified = true;
						}
					}
				}
			}
			else
			{
				// Tag is not an attribute but we need to add it to the model. The parent also
				if (pair.equals(RRMNavigation.tag.getURI()))
				{
					// Tags are recorded only when at least one value is given; updateTags applies
					// them after the update bulk.
					if (attrValues != null && !attrValues.isEmpty())
					{
						tagResources.add(artifact.getUrl());
						tags.addAll(attrValues);
					}
				}
				else if (pair.equals(RRMType.ofType.getURI()))
				{
					// The type list is replaced by the single first value.
					artifact.getOfTypeList().clear();
					artifact.addOfType(attrValues.get(0));
					// For a binding the heading flag follows the new type; an unknown type leaves
					// the flag unchanged.
					if (artifact instanceof Binding)
					{
						ObjectType objectType = (ObjectType) typeSystem.getType(attrValues.get(0));
						if (objectType != null)
						{
							if (objectType.isModuleHeading())
							{
								((Binding) artifact).setHeading(true);
							}
							else
								((Binding) artifact).setHeading(false);
						}
					}
					modified = true;
				}
				else if (pair.equals(RRMOperation.processArea.getURI()))
				{
					artifact.setProcessArea(attrValues.get(0));
					modified = true;
				}
				else if (pair.equals(RRMNavigation.parent.getURI()))
				{
					// The first parent value seen is kept for the whole task.
					if (parentFolder == null)
						parentFolder = attrValues.get(0);
					// The move is done later in updateParentFolder, not through the model update.
					parentFolderResources.add(artifact.getUrl());
				}
				// Property that is not a tag, not an attribute and not otherwise handled.
				// We warn the user
				else
					addWarning(pair, createJSONObjectFromArtifact(artifact));
			}
		}

		// System attributes are stripped whether or not anything changed, so they are never part
		// of the sent model.
		removeSystemPropertiesInOrderToUpdate(artifact);
		// Null tells generateUpdateServiceRequest that no update request is needed.
		return modified ? artifact : null;
	}

	/**
	 * Maps a well-known value type to its XSD datatype. A null valueType is first looked up
	 * through the attribute definition's range; types outside the switch give null.
	 */
	private XSDDatatype getXsdDatatype(String typeUri, String valueType)
	{
		// isValidValue passes the value type it already has, skipping this lookup.
		if (valueType == null)
		{
			AttributeDefinition attrDef = typeSystem.getAttributeDefinition(typeUri);
			AttributeType attrType = typeSystem.getAttributeType(attrDef.getRange());
			valueType = attrType.getValueType();
		}

		XSDDatatype dataType = null;
		// A value type that is not well known gives null, and callers fall back to an untyped
		// literal or treat the value as invalid.
		WellKnownAttributeType wellKnownAttrType = WellKnownAttributeType.findWellKnownAttributeType(valueType);
		if (wellKnownAttrType != null)
		{
			// Integer maps to xsd:int, Float to xsd:float, and so on, one case per well-known
			// type.
			switch (wellKnownAttrType)
			{
			case Integer:
				dataType = XSDDatatype.XSDint;
				break;
			case Float:
				dataType = XSDDatatype.XSDfloat;
				break;
			case String:
				dataType = XSDDatatype.XSDstring;
				break;
			case Date:
				dataType = XSDDatatype.XSDdate;
				break;
			case Time:
				dataType = XSDDatatype.XSDtime;
				break;
			case DateTime:
				dataType = XSDDatatype.XSDdateTime;
				break;
			case Boolean:
				dataType = XSDDatatype.XSDboolean;
				break;
			case Duration:
				dataType = XSDDatatype.XSDduration;
				break;
			}
		}

		return dataType;
	}

	/**
	 * Reads the multivalued flag from the attribute definition.
	 */
	private boolean isMultivaluedAttribute(String typeUri)
	{
		AttributeDefinition attributeDefinition = typeSystem.getAttributeDefinition(typeUri);
		return attributeDefinition.isMultiValued();
	}

	/**
	 * Follows definition, then range, then value type, and asks the well-known type whether it is
	 * a resource.
	 */
	private boolean isResourceAttribute(String typeUri)
	{
		AttributeDefinition attrDef = typeSystem.getAttributeDefinition(typeUri);
		AttributeType attributeType = typeSystem.getAttributeType(attrDef.getRange());

		String valueType = attributeType.getValueType();
		WellKnownAttributeType wellKnownAttrType = WellKnownAttributeType.findWellKnownAttributeType(valueType);
		// Resolves the well-known type from the range's value type.
		return wellKnownAttrType.isResource();
	}

	/**
	 * True when the attribute's range type is an enumeration.
	 */
	private boolean isEnumerationAttribute(String typeUri)
	{
		AttributeDefinition attrDef = typeSystem.getAttributeDefinition(typeUri);
		AttributeType attributeType = typeSystem.getAttributeType(attrDef.getRange());
		return attributeType.isEnumeration();
	}

	/**
	 * Removes every system attribute the type system lists, whatever its key.
	 */
	private <T extends Artifact> void removeSystemPropertiesInOrderToUpdate(T artifact)
	{
		Map<String, String> systemProperties = typeSystem.getSystemAttributes();
		for (String projectScopedAtrrUri : systemProperties.values())
		{
			artifact.removeAttribute(projectScopedAtrrUri);
		}
	}

	// Checks if the provided value is valid for the provided type
	private boolean isValidValue(String typeUri, String value)
	{
		// Enumeration values are accepted without checks; a value type with no XSD mapping is
		// rejected.
		boolean isValid = false;

		AttributeDefinition attrDef = typeSystem.getAttributeDefinition(typeUri);
		AttributeType attrType = typeSystem.getAttributeType(attrDef.getRange());
		boolean isEnum = attrType.isEnumeration();

		// If is enum, assume the value is valid.
		if (isEnum)
		{
			// Enumeration values are not checked against the enumeration members.
			isValid = true;
			return isValid;
		}

		String valueType = attrType.getValueType();
		// Passing the known value type skips the second definition lookup inside getXsdDatatype.
		XSDDatatype xsdDataType = getXsdDatatype(typeUri, valueType);

		if (xsdDataType != null)
		{
			// It would be better to generate a schema for the RDF model given in the EP and validate the whole model
			// against it
			if (xsdDataType.equals(XSDDatatype.XSDdateTime) && (!xsdDataType.isValid(value)))
			{
				// A date-only value that fails xsd:dateTime is still accepted when it is a valid
				// xsd:date.
				isValid = XSDDatatype.XSDdate.isValid(value);
			}
			else
				isValid = xsdDataType.isValid(value);
		}
		return isValid;
	}

	/**
	 * Sends one tag request for all tagged resources of the bunch, with every collected tag.
	 * Success marks each resource as updated; any failure records the same error for each.
	 */
	private void updateTags(RestParams restParams)
	{
		// Nothing is sent unless there are both tags and resources.
		if (tags.size() > 0 && tagResources.size() > 0)
		{
			try
			{
				TaggedResources taggedResources = new TaggedResources();
				for (String res : tagResources)
				{
					TaggedResource taggedResource = new TaggedResource();
					taggedResource.setResource(res);
					taggedResources.getTaggedResource().add(taggedResource);
				}

				// The resource list is serialized and encoded as UTF-8 to form the request body
				// stream.
				byte[] contents = TagUtil.serializeTaggedResources(taggedResources).getBytes("UTF-8");
				TagParams tagParams = (TagParams) restParams.init(new TagParams());
				tagParams.setTags(new ArrayList<String>(tags));
				tagParams.setStream(StreamUtil.toStream(contents));

				// Runs synchronously, so the report entries below reflect its outcome.
				ITagService.TAG_RESOURCES.create(tagParams).execute();

				// A resource that also had an attribute update can be reported as updated twice.
				for (String resource : tagResources)
				{
					report.addUpdatedArtifact(resource);
				}
			}
			catch (Exception e)
			{
				// A single failure fails the whole tagged set.
				for (String resource : tagResources)
				{
					report.addError(resource, e.getMessage());
				}
			}
		}
	}

	/**
	 * For each resource, checks the target folder and then adds the resource to its contents, one
	 * request pair at a time, so failures stay per resource.
	 */
	private void updateParentFolder(RestParams restParams)
	{
		if (parentFolderResources != null && !parentFolderResources.isEmpty())
		{
			FolderParams folderParams = null;
			// Parameters are rebuilt per resource so folder contents from the previous pass are
			// not reused.
			for (String resourceToUpdate : parentFolderResources)
			{
				folderParams = (FolderParams) restParams.init(new FolderParams());;
				folderParams.setConceptUri(parentFolder);
				try
				{
					// The folder check runs before the content change; if it throws, the resource
					// is not moved.
					IFolderService.CHECK.create(folderParams).execute();
					folderParams.setFolderContents(Lists.newArrayList(resourceToUpdate));
					IFolderService.CREATE_CONTAINED_RESOURCES.create(folderParams).execute();
					report.addUpdatedArtifact(resourceToUpdate);
				}
				catch (Exception e)
				{
					// The error is recorded under the folder URI, not the resource URI.
					report.addError(parentFolder, e.getMessage());
				}
			}
		}
	}

	/**
	 * Serialized report of updated, non-updated, warned and failed artifacts gathered so far.
	 */
	public String getReport()
	{
		return report.getReport();
	}

	/**
	 * Last value published by execute: 0 before it starts, then 5 to 100.
	 */
	public int getPercentage()
	{
		return percentage;
	}

	/**
	 * Warnings are grouped by key, either a fixed key or the URI of the attribute or property
	 * involved.
	 */
	public void addWarning(String warningKey, JSONObject artifactObject)
	{
		report.addWarning(warningKey, artifactObject);
	}

	/**
	 * Builds the warning entry from the artifact's URL, title, first type and format; it reads the
	 * type system field, so generateUpdateServiceRequest must already have loaded it.
	 */
	@SuppressWarnings("unchecked")
	private JSONObject createJSONObjectFromArtifact(Artifact artifact)
	{
		JSONObject jsonObject = new JSONObject();

		String artifactUri = artifact.getUrl();
		jsonObject.put("resourceURI", artifactUri); //$NON-NLS-1$

		// Title and format are found through their well-known attribute definitions.
		String titleAttrDef = typeSystem.getWellKnownAttributeDefinition(WellKnownAttributeDefinition.Title).getUrl();
		String title = artifact.getAttribute(titleAttrDef).getAttrValue();
		jsonObject.put("title", title); //$NON-NLS-1$

		String artifactTypeUri = artifact.getOfTypeList().get(0);
		jsonObject.put("ofTypeURI", artifactTypeUri); //$NON-NLS-1$

		String artifactFormatAttrDef = typeSystem.getWellKnownAttributeDefinition(WellKnownAttributeDefinition.ArtifactFormat).getUrl();
		String artifactFormat = artifact.getAttribute(artifactFormatAttrDef).getAttrValue();
		jsonObject.put("artifactFormat", artifactFormat); //$NON-NLS-1$
		return jsonObject;
	}

	/**
	 * Takes the process area from the stored resource, falling back to the project context.
	 * Callers treat a ForbiddenException from this check as missing permission.
	 */
	private void checkPermissionsForUpdating(RestParams params, Resource toResource, Resource fromResource)
	{
		// The stored state, not the edited one, decides which process area's permissions apply.
		String processArea = PermissionsUtil.getProcessAreaForResource(fromResource);
		if (processArea == null)
			processArea = params.getProjectContext();
		ArtifactUpdatePermissionsHandler handler = new ArtifactUpdatePermissionsHandler(Activator.getInstance(),
				params.getProjectContext(), params.getConfigurationUri(), processArea, toResource, fromResource,
				params.getComponent());

		// Does not return a result; the check reports refusal only by throwing.
		handler.handlePermissions();
	}

	/**
	 * A resource with a bound-artifact property is read as a Binding addressed by its URI; any
	 * other is read from the whole model as an Artifact.
	 */
	private Artifact getArtifactFromResource(Resource resource)
	{
		Artifact artifact = null;
		Object o;
		// The bound-artifact property separates bindings from plain artifacts.
		if (resource.hasProperty(RRMModules.boundArtifact))
		{
			o = Binding.fromModel(resource.getModel(), resource.getURI());
		}
		else
			o = Artifact.fromModel(resource.getModel());
		return (Artifact) o;
	}

	/**
	 * Builds the module from the resource's whole model.
	 */
	private Module getModuleFromResource(Resource resource)
	{
		Module module = null;
		module = Module.fromModel(resource.getModel());
		return module;
	}
}
