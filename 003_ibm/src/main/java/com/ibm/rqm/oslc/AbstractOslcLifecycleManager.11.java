package com.ibm.rqm.oslc;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rational.test.lm.common.model.Channel;
import com.ibm.rational.test.lm.common.model.ChannelHandle;
import com.ibm.rqm.common.IExecutionVariable;
import com.ibm.rqm.common.IExecutionVariableHandle;
import com.ibm.rqm.common.IExecutionVariableValue;
import com.ibm.rqm.common.IExecutionVariableValueHandle;
import com.ibm.rqm.execution.common.IExecutionTaskResult;
import com.ibm.rqm.execution.common.service.IExecutionResultService;
import com.ibm.rqm.execution.service.ExecutionRestServiceUtil;
import com.ibm.rqm.integration.common.IIntegrationServiceURI;
import com.ibm.rqm.integration.service.IIntegrationService;
import com.ibm.rqm.oslc.common.IMultivaluedPropertyManager;
import com.ibm.rqm.oslc.common.IOslcPropertyList;
import com.ibm.rqm.oslc.common.IOslcService;
import com.ibm.rqm.oslc.common.IOslcServiceUri;
import com.ibm.rqm.oslc.image.HttpUtils;
import com.ibm.rqm.oslc.internal.util.TimeUtils;
import com.ibm.rqm.planning.common.IArtifactExecutionVariable;
import com.ibm.rqm.planning.common.IExecutionVariableInArtifact;
import com.ibm.rqm.planning.common.IRiskEnabledItem;
import com.ibm.rqm.planning.common.IVariableValue;
import com.ibm.rqm.risk.common.ICommunityRisk;
import com.ibm.rqm.risk.common.IRisk;
import com.ibm.rqm.risk.common.IRiskAssessment;
import com.ibm.rqm.risk.common.IRiskComment;
import com.ibm.rqm.risk.common.IRiskFactor;
import com.ibm.rqm.risk.common.IRiskFactorHandle;
import com.ibm.rqm.risk.common.IRiskHandle;
import com.ibm.rqm.risk.common.ISystemRisk;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Base for OSLC lifecycle managers. It adds the shared risk, variable and channel properties to a
 * Jena resource, and every node is created in that resource's own model. Each property is written
 * only when neither the property list nor the select restricts it away, meaning each is null,
 * empty, or names the property.
 */
public abstract class AbstractOslcLifecycleManager<T> extends AbstractService implements IMultivaluedPropertyManager<T>, IOslcConstants {

	/**
	 * Adds an rqm:risk node with its calculated risk factors and community assessment. Nothing is
	 * added when the item has no risk.
	 */
	protected void addRiskToResource(IRiskEnabledItem item, IOslcServiceUri uri, Resource resource, 
			IRepositoryItemService itemService, IOslcService oslcService, IProcessServerService processService) throws TeamRepositoryException {
		IOslcPropertyList propertyList = uri.getPropertyList();
		IOslcPropertyList select = uri.getSelect();
		
		//risk property
		if ((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:risk")) &&
			(select == null || select.isEmpty() || select.hasProperty("rqm_qm:risk"))) {
			// risk meta data
			String resourceShapeUri = createResourceShapeUri(uri);
			IRiskHandle riskHandle = item.getRisk();
			if (riskHandle != null) {
				// set risk's state id
				riskHandle = (IRiskHandle) IRisk.ITEM_TYPE.createItemHandle(riskHandle.getItemId(), item.getRiskStateId());
			}
			
			if (riskHandle != null) {
				Model model = resource.getModel();
				// The risk URI is local to the request URI, keyed by item type name and UUID. Risk
				// factor URIs below are nested under this risk URI.
				String riskUri = createLocalResourceUri(uri, riskHandle.getItemType().getName(), riskHandle.getItemId().getUuidValue());
				Resource riskResource = model.createResource(riskUri);
				riskResource.addProperty(RDF.type, model.createResource("http://galbenia.net/ns/qm/rqm#Risk"));
				String riskShapeUri = createLocalResourceShapeUri(oslcService, uri, "Risk");
				 riskResource.addProperty(model.createProperty("http://open-services.net/ns/core#", "instanceShape"), model.createResource(riskShapeUri));
				 
				// service provider id,  and project area properties
				addServiceProvider(riskResource, uri, oslcService);
				addProjectAreaToResource(uri, riskResource, processService);
				riskResource.addProperty(model.createProperty("http://purl.org/dc/terms/","title"), "Risk");
				IRisk risk = null;
				if (riskHandle.getStateId() != null) {
					risk = (IRisk) itemService.fetchState(riskHandle, IRepositoryItemService.COMPLETE);
				} else {
					risk = (IRisk) itemService.fetchItem(riskHandle, IRepositoryItemService.COMPLETE);
				}
				// Calculated and community risk are independent, and either one can be missing
				// without affecting the other.
				ISystemRisk systemRisk = risk.getCalculatedRisk();
				ICommunityRisk communityRisk = risk.getCommunityRisk(); 
				if (systemRisk != null) {
					// set riskLevel property
					riskResource.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#","riskLevel"), Integer.valueOf(systemRisk.getRiskLevel()));
					// fill in RiskFactor properties
					List<IRiskAssessment> assessments = systemRisk.getAssessments();
					// The RiskFactor shape URI is looked up only when at least one assessment
					// exists.
					if (assessments != null && !assessments.isEmpty()) {
						String riskFactorShapeUri = createLocalResourceShapeUri(oslcService, uri, "RiskFactor");
						for (IRiskAssessment assessment : assessments) {
							IRiskFactorHandle riskFactorHandle = assessment.getRiskFactor();
							IRiskFactor riskFactor = (IRiskFactor) itemService.fetchItem(riskFactorHandle, null);
							String riskFactorUri = createLocalResourceUri(riskUri, riskFactorHandle.getItemType().getName(),
									riskFactorHandle.getItemId().getUuidValue());
							Resource riskFactorResource = model.createResource(riskFactorUri);
							riskFactorResource.addProperty(RDF.type, model.createResource("http://galbenia.net/ns/qm/rqm#RiskFactor"));
							riskFactorResource.addProperty(model.createProperty("http://open-services.net/ns/core#", "instanceShape"), model.createResource(riskFactorShapeUri));
							 
							// service provider id,  and project area properties
							addServiceProvider(riskFactorResource, uri, oslcService);
							addProjectAreaToResource(uri, riskFactorResource, processService);
							
							// dcterms:identifier is the assessment's internal UUID, while shortId
							// is the numeric id of the shared risk factor. The same factor can
							// appear in different assessments with different identifiers.
							riskFactorResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "identifier"), assessment.getInternalId().getUuidValue());
							riskFactorResource.addLiteral(model.createProperty("http://open-services.net/ns/core#", "shortId"), Integer.valueOf(riskFactor.getId()));
							// Title and description are omitted when they are null or empty rather
							// than written as empty literals.
							if (riskFactor.getName() != null && !riskFactor.getName().isEmpty()) {
								riskFactorResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "title"), riskFactor.getName());
							}
							if (riskFactor.getDescription() != null && !riskFactor.getDescription().isEmpty()) {
								riskFactorResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "description"), riskFactor.getDescription());
							}
							riskFactorResource.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#", "cost"),
									assessment.getCost() > 0?Integer.valueOf(assessment.getCost()):0);
							riskFactorResource.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#", "probability"),
									assessment.getLikelihood() > 0?Integer.valueOf(assessment.getLikelihood()):0);
							riskFactorResource.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#", "weight"),
									assessment.getWeight() > 0?Integer.valueOf(assessment.getWeight()):0);
							// The mitigation action is omitted when it is null or empty.
							if (assessment.getMitigationAction() != null && !assessment.getMitigationAction().isEmpty()) {
								riskFactorResource.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#", "mitigationAction"), assessment.getMitigationAction());
							}
							riskFactorResource.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#", "currentImpact"), 
									assessment.getCurrentImpact() > 0?Integer.valueOf(assessment.getCurrentImpact()):0);
							riskFactorResource.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#", "riskScore"), 
									assessment.getRiskScore() > 0?Integer.valueOf(assessment.getRiskScore()):0);
							
							riskResource.addProperty(model.createProperty("http://galbenia.net/ns/qm/rqm#", "riskFactor"), riskFactorResource);
						}
					}
				}
				if (communityRisk != null) {
					// set properties for community risk
					riskResource.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#", "riskLevelOfCommunityAssessment"), Integer.valueOf(communityRisk.getRiskLevel()));
					riskResource.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#", "veryHighAmount"), Integer.valueOf(communityRisk.getVeryHighAmount()));
					riskResource.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#", "highAmount"), Integer.valueOf(communityRisk.getHighAmount()));
					riskResource.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#", "neutralAmount"), Integer.valueOf(communityRisk.getNeutralAmount()));
					riskResource.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#", "lowAmount"), Integer.valueOf(communityRisk.getLowAmount()));
					riskResource.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#", "veryLowAmount"), Integer.valueOf(communityRisk.getVeryLowAmount()));
					// deal with community assessment comments
					if (communityRisk.getComments() != null && communityRisk.getComments().size() > 0) {
						// The comment type is derived from the request's resource shape URI plus
						// "#Comment", unlike Risk and RiskFactor, which use fixed rqm namespace
						// types.
						String commentRangeUri = resourceShapeUri + "#" + "Comment";
						String commentShapeUri = createLocalResourceShapeUri(oslcService, uri, "Comment");
						for (int i = 0; i < communityRisk.getComments().size(); i++) {
							IRiskComment comment = communityRisk.getComments().get(i);
							// Comment URIs use the comment's 1-based position in the list, not its
							// id. For example, the third comment gets the segment "3", so
							// reordering or deleting comments changes the URIs of the comments
							// after it.
							String commentUri = createLocalResourceUri(riskUri, "Comment", String.valueOf(i+1));
							Resource commentResource = model.createResource(commentUri.toString());
							commentResource.addProperty(RDF.type, model.createResource(commentRangeUri));
							commentResource.addProperty(model.createProperty("http://open-services.net/ns/core#", "instanceShape"), model.createResource(commentShapeUri));
							// service provider id,  and project area properties
							addServiceProvider(commentResource, uri, oslcService);
							addProjectAreaToResource(uri, commentResource, processService);
							addContributorToResource(commentResource, model, model.createProperty("http://purl.org/dc/terms/", "creator"),
									comment.getCreator());
							commentResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "identifier"),
									comment.getInternalId().getUuidValue());
							commentResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "created"),
									TimeUtils.resolveCalendar(comment.getCreationDate()));
							commentResource.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#", "comment"),
									comment.getContent());
							riskResource.addProperty(model.createProperty("http://galbenia.net/ns/qm/rqm#", "riskComment"), commentResource);
						}
					}
				}
				// The parent is linked to the risk only after all risk, factor and comment triples
				// have been added to the same model.
				resource.addProperty(model.createProperty("http://galbenia.net/ns/qm/rqm#", "risk"), riskResource);
			}
		}
	}
	
	/**
	 * Publishes two kinds of variables. Entries from the artifact's own variable map are typed
	 * ArtifactVariable with local URIs. Linked execution variables are typed ProjectVariable with
	 * integration service URIs.
	 */
	protected void addVariableToResource(IExecutionVariableInArtifact item, IOslcServiceUri uri, 
			Resource resource, IIntegrationService integrationService, IRepositoryItemService itemService,
			IOslcService oslcService, IProcessServerService processService) throws TeamRepositoryException {
		IOslcPropertyList propertyList = uri.getPropertyList();
		IOslcPropertyList select = uri.getSelect();
		
		//Variable property
		if ((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:variable")) &&
				(select == null || select.isEmpty() || select.hasProperty("rqm_qm:variable"))) {
			Model model = resource.getModel();
			Map<String, IVariableValue> variableMap = item.getVariableMap();
			Map<String, String[]> parameterMap = Collections.emptyMap();
			// handle variables defined in the artifact itself
			String varShapeUri = createLocalResourceShapeUri(oslcService, uri, "Variable");
			if (variableMap != null && variableMap.size() > 0) {
				Set<String> variables = variableMap.keySet();
				// add properties to identify the variable resource
				
				for (String variable : variables) {
					// Each map entry must hold a non-null IVariableValue. Only its string value
					// may be null, and then it is written as an empty string.
					String value = variableMap.get(variable).getValue();
					if (value == null) {
						value = "";
					}
					// The variable name is URL-encoded as UTF-8 so that names with spaces or
					// slashes still form a single URI segment. A name used in both the artifact
					// and the result variant maps to the same local URI.
					String variableUri = createLocalResourceUri(uri, "Variable", HttpUtils.urlEncode(variable,"UTF-8"));
					Resource variableResource = model.createResource(variableUri);
					variableResource.addProperty(RDF.type, model.createResource("http://galbenia.net/ns/qm/rqm#Variable"));
					variableResource.addProperty(model.createProperty("http://open-services.net/ns/core#", "instanceShape"), model.createResource(varShapeUri));
					// service provider id,  and project area properties
					addServiceProvider(variableResource, uri, oslcService);
					addProjectAreaToResource(uri, variableResource, processService);
					variableResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "title"), variable);
					variableResource.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#", "value"), value);
					variableResource.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#", "variableType"), "ArtifactVariable");
					resource.addProperty(model.createProperty("http://galbenia.net/ns/qm/rqm#", "variable"), variableResource);
				}
			}
			
			// project variables use an integration service URI built from the value's UUID as resource URI
			List<IArtifactExecutionVariable> variableList = item.getExecutionVariables();
			if (variableList != null && variableList.size() > 0) {
				for (IArtifactExecutionVariable aevH : variableList) {
					IExecutionVariableHandle evH = aevH.getExecutionVariable();
					IExecutionVariable ev = (IExecutionVariable) itemService.fetchItem(evH, IRepositoryItemService.COMPLETE);
					// Archived project variables are left out entirely, even if the artifact still
					// holds a value for them.
					if (ev.isArchived()) {
						// skip archived variables
						continue;
					}
					IExecutionVariableValueHandle evvH = aevH.getExecutionVariableValue();
					// A project variable with no selected value is not emitted.
					if (evvH != null) {
						IExecutionVariableValue evv = (IExecutionVariableValue) itemService.fetchItem(evvH, IRepositoryItemService.COMPLETE);
						// The resource URI is built from the value item's UUID through the
						// integration service, so two artifacts using the same value refer to one
						// resource in the model. The empty parameter map keeps query parameters
						// off the URI.
						IIntegrationServiceURI variableValueUri = integrationService.createUuidURI(uri.getProjectAreaHandle(),
								IExecutionVariableValue.ITEM_TYPE.getName(), evv.getItemId(), parameterMap);
						Resource variableResource = model.createResource(variableValueUri.toString());
						variableResource.addProperty(RDF.type, model.createResource("http://galbenia.net/ns/qm/rqm#Variable"));
						variableResource.addProperty(model.createProperty("http://open-services.net/ns/core#", "instanceShape"), model.createResource(varShapeUri));
						// service provider id,  and project area properties
						addServiceProvider(variableResource, uri, oslcService);
						addProjectAreaToResource(uri, variableResource, processService);
						variableResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "title"), ev.getName());
						variableResource.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#", "variableType"), "ProjectVariable");
						// The published value is the name of the selected value item.
						variableResource.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#", "value"), evv.getName());
						resource.addProperty(model.createProperty("http://galbenia.net/ns/qm/rqm#", "variable"), variableResource);
					}
				}
			}
		}
	}
	
	/**
	 * Variant for execution results. The variables are resolved from the result and all are typed
	 * ArtifactVariable. No ProjectVariable branch exists here.
	 */
	protected void addVariableToResource(IExecutionTaskResult result, IOslcServiceUri uri, 
			Resource resource, IIntegrationService integrationService, IRepositoryItemService itemService,
			IOslcService oslcService, IProcessServerService processService) throws TeamRepositoryException {
		IOslcPropertyList propertyList = uri.getPropertyList();
		IOslcPropertyList select = uri.getSelect();
		
		//Variable property
		if ((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:variable")) &&
				(select == null || select.isEmpty() || select.hasProperty("rqm_qm:variable"))) {
			Model model = resource.getModel();
			// This requires IExecutionResultService to be available to this service.
			IExecutionResultService resultService = getService(IExecutionResultService.class);
			Map<String, IVariableValue> variableMap = ExecutionRestServiceUtil.getExecutionVariablesFromResult(result, itemService, resultService);
			if (variableMap != null && variableMap.size() > 0) {
				Set<String> variables = variableMap.keySet();
				// add properties to identify the variable resource
				String varShapeUri = createLocalResourceShapeUri(oslcService, uri, "Variable");
				for (String variable : variables) {
					String value = variableMap.get(variable).getValue();
					if (value == null) {
						value = "";
					}
					String variableUri = createLocalResourceUri(uri, "Variable", HttpUtils.urlEncode(variable,"UTF-8"));
					Resource variableResource = model.createResource(variableUri);
					variableResource.addProperty(RDF.type, model.createResource("http://galbenia.net/ns/qm/rqm#Variable"));
					variableResource.addProperty(model.createProperty("http://open-services.net/ns/core#", "instanceShape"), model.createResource(varShapeUri));
					// service provider id,  and project area properties
					addServiceProvider(variableResource, uri, oslcService);
					addProjectAreaToResource(uri, variableResource, processService);
					variableResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "title"), variable);
					variableResource.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#", "value"), value);
					variableResource.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#", "variableType"), "ArtifactVariable");
					resource.addProperty(model.createProperty("http://galbenia.net/ns/qm/rqm#", "variable"), variableResource);
				}
			}
		}
	}
	
	/**
	 * Links each channel by an integration URI built from its external id. Only the link is added:
	 * the channel node gets no type, shape or other properties here.
	 */
	protected void addChannelToResource(IExecutionTaskResult item, IOslcServiceUri uri, 
			Resource resource, IRepositoryItemService itemService, IIntegrationService integrationService) throws TeamRepositoryException {
		IOslcPropertyList propertyList = uri.getPropertyList();
		IOslcPropertyList select = uri.getSelect();
		
		//Channel property
		if ((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:channel")) &&
				(select == null || select.isEmpty() || select.hasProperty("rqm_qm:channel"))) {
			List<ChannelHandle> channels = item.getChannels();
			if (channels != null && channels.size() > 0) {
				Map<String, String[]> parameterMap = Collections.emptyMap();
				Model model = resource.getModel();
				for (ChannelHandle channelHandle : channels) {
					Channel channel = (Channel) itemService.fetchItem(channelHandle, null);
					IIntegrationServiceURI channelUri = integrationService.createExternalIdURI(uri.getProjectAreaHandle(), "channel",
							channel.getExternalId(), parameterMap);
					Resource channelResource = model.createResource(channelUri.toString());
					resource.addProperty(model.createProperty("http://galbenia.net/ns/qm/rqm#", "channel"), channelResource);
				}
			}
		}
	}
}
