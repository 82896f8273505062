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
import com.ibm.rqm.oslc.internal.util.RdfUtils;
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class AbstractOslcLifecycleManager<T> extends AbstractService implements
		IMultivaluedPropertyManager<T>, IOslcConstants {

	
	/**
	 * Adds the item's risk, with its calculated risk factors and community assessment comments, as
	 * rqm:risk on the resource when the request asks for it.
	 */
	protected void addRiskToResource(IRiskEnabledItem item,	IOslcServiceUri uri, Resource resource,
				IRepositoryItemService itemService, IOslcService oslcService, IProcessServerService processService) throws TeamRepositoryException {

		IOslcPropertyList propertyList = uri.getPropertyList();
		IOslcPropertyList select = uri.getSelect();
	
		// Skip when a non-empty property list or select names other properties but not
		// rqm_qm:risk; a null or empty list means every property is wanted.
		if ( (propertyList != null && !propertyList.isEmpty() && !propertyList.hasProperty("rqm_qm:risk"))
				|| (select != null && !select.isEmpty() && !select.hasProperty("rqm_qm:risk"))) {
			return;
		}
		
		// base resource shape URI; the comment type is a fragment of it
		String resourceShapeUri = createResourceShapeUri(uri);
		
		// get the risk/factor items
		IRiskHandle riskHandle =  item.getRisk();
		if (riskHandle != null) {
		  // The handle is re-created with the item's risk state id so the risk is read at the
		  // state the item refers to, not the latest state.
		  riskHandle = (IRiskHandle) IRisk.ITEM_TYPE.createItemHandle(riskHandle.getItemId(), item.getRiskStateId());
		}

		if (riskHandle != null) {
			// Add additional information to the resource's Model using the Jena API.
			Model model = resource.getModel();
			
			String riskUri = createLocalResourceUri(uri, riskHandle.getItemType().getName(), riskHandle.getItemId().getUuidValue());

			Resource riskResource = model.createResource(riskUri);
			
			riskResource.addProperty(RDF.type, model.createResource("http://galbenia.net/ns/qm/rqm#Risk"));
			
			String riskShapeUri = createLocalResourceShapeUri(oslcService, uri, "Risk"); 
			riskResource.addProperty(model.createProperty("http://open-services.net/ns/core#", "instanceShape"),
								model.createResource(riskShapeUri));
			addServiceProvider(riskResource, uri, oslcService);
			addProjectAreaToResource(uri, riskResource, processService);

			riskResource.addProperty(model.createProperty("http://purl.org/dc/terms/", "title"), "Risk");
			
			// load the calculated risk and any risk factors from risk factor assessments
			IRisk risk = (IRisk) getItemFromRepository(riskHandle);
			if (risk != null) {
				ISystemRisk systemRisk = risk.getCalculatedRisk();
				ICommunityRisk communityRisk = risk.getCommunityRisk();
				
				if (systemRisk != null) {
					riskResource.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#", "riskLevel"), Integer.valueOf(systemRisk.getRiskLevel()));
					List<IRiskAssessment> assessments = systemRisk.getAssessments();
					if (assessments != null && !assessments.isEmpty()) {
						// add the risk factors (contained in the assessments)
						String riskFactorShapeUri = createLocalResourceShapeUri(oslcService, uri, "RiskFactor"); 
						for (IRiskAssessment assessment : assessments) {
							IRiskFactorHandle riskFactorHandle = assessment.getRiskFactor();
							IRiskFactor riskFactor = (IRiskFactor) getSubItemFromRepository(riskFactorHandle);
							// Assessments whose risk factor can no longer be loaded are left out
							// rather than failing the whole response.
							if (riskFactor == null) {
							  continue;	
							}
							
							// Risk factor URIs are nested under the risk URI, not the request URI,
							// so each factor is scoped to its risk.
							String riskFactorUri = createLocalResourceUri(riskUri, riskFactorHandle.getItemType().getName(), riskFactorHandle.getItemId().getUuidValue());
							Resource riskFactorResource = model.createResource(riskFactorUri);
							riskFactorResource.addProperty(RDF.type, model.createResource("http://galbenia.net/ns/qm/rqm#RiskFactor"));
							riskFactorResource.addProperty(model.createProperty("http://open-services.net/ns/core#", "instanceShape"),
													model.createResource(riskFactorShapeUri));
							addServiceProvider(riskFactorResource, uri, oslcService);
							addProjectAreaToResource(uri, riskFactorResource, processService);

							// The identifier comes from the assessment's internal id, not the risk
							// factor's, so two assessments of one factor get distinct identifiers
							// but share one factor URI.
							riskFactorResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "identifier"), assessment.getInternalId().getUuidValue());
							riskFactorResource.addLiteral(model.createProperty("http://open-services.net/ns/core#", "shortId"), Integer.valueOf(riskFactor.getId()));
							if (riskFactor.getName() != null && !riskFactor.getName().isEmpty()) {
								riskFactorResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "title"), riskFactor.getName());
							}
							if (riskFactor.getDescription() != null && !riskFactor.getDescription().isEmpty()) {
								riskFactorResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "description"), riskFactor.getDescription());
							}
							// Values of zero or below are written as 0, so negative assessment
							// numbers never reach the output; the same clamp applies to
							// probability, weight, impact and score below.
							riskFactorResource.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#", "cost"), (assessment.getCost() > 0 ? Integer.valueOf(assessment.getCost()).intValue() : 0));
							riskFactorResource.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#", "probability"), (assessment.getLikelihood() > 0 ? Integer.valueOf(assessment.getLikelihood()).intValue() : 0));
							riskFactorResource.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#", "weight"), (assessment.getWeight() > 0 ? Integer.valueOf(assessment.getWeight()).intValue() : 0));
							if (assessment.getMitigationAction() != null && !assessment.getMitigationAction().isEmpty()) {
								riskFactorResource.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#", "mitigationAction"), assessment.getMitigationAction());
							}
							riskFactorResource.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#", "currentImpact"), (assessment.getCurrentImpact() > 0 ? Integer.valueOf(assessment.getCurrentImpact()).intValue() : 0));
							riskFactorResource.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#", "riskScore"), (assessment.getRiskScore() > 0 ? Integer.valueOf(assessment.getRiskScore()).intValue() : 0));
							
							riskResource.addProperty(model.createProperty("http://galbenia.net/ns/qm/rqm#", "riskFactor"), riskFactorResource);
						}
					}
				}
			
				if (communityRisk != null) {
					riskResource.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#", "riskLevelOfCommunityAssessment"), Integer.valueOf(communityRisk.getRiskLevel()));
					riskResource.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#", "veryHighAmount"), Integer.valueOf(communityRisk.getVeryHighAmount()));
					riskResource.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#", "highAmount"), Integer.valueOf(communityRisk.getHighAmount()));
					riskResource.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#", "neutralAmount"), Integer.valueOf(communityRisk.getNeutralAmount()));
					riskResource.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#", "lowAmount"), Integer.valueOf(communityRisk.getLowAmount()));
					riskResource.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#", "veryLowAmount"), Integer.valueOf(communityRisk.getVeryLowAmount()));

					// add comments on the community risk
					List<IRiskComment> comments = communityRisk.getComments();
					if (comments != null && comments.size() > 0) {
						// The comment type is the Comment fragment of the base resource shape URI,
						// e.g. shape#Comment, unlike the other types, which use a fixed rqm
						// namespace type.
						String commentRangeUri = resourceShapeUri + "#" + "Comment";
						String commentShapeUri = createLocalResourceShapeUri(oslcService, uri, "Comment");
						int iComment = 0;
						for (int i = 0; i < communityRisk.getComments().size(); i++) {
							IRiskComment comment = (IRiskComment) communityRisk.getComments().get(i);
							// Comment URIs are built from a 1-based running counter under the risk
							// URI, so the first comment ends in 1; they depend on list order and
							// are not stable if comments are added or removed.
							String commentUri = createLocalResourceUri(riskUri, "Comment", String.valueOf(++iComment));
							Resource commentResource = model.createResource(commentUri.toString());
							commentResource.addProperty(RDF.type, model.createResource(commentRangeUri));
							commentResource.addProperty(model.createProperty("http://open-services.net/ns/core#", "instanceShape"), model.createResource(commentShapeUri));
							addServiceProvider(commentResource, uri, oslcService);
							addProjectAreaToResource(uri, commentResource, processService);
							addContributorToResource(commentResource, model, model.createProperty("http://purl.org/dc/terms/", "creator"), comment.getCreator());
							commentResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "identifier"), comment.getInternalId().getUuidValue());
							commentResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "created"), RdfUtils.createXsdDateTimeLiteral(comment.getCreationDate()));
							commentResource.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#", "comment"), comment.getContent());
						
							riskResource.addProperty(model.createProperty("http://galbenia.net/ns/qm/rqm#", "riskComment"), commentResource);
						}
					}
				}
				
				// The risk is linked to the parent only when the risk item loaded; otherwise the
				// risk node built above stays in the model unlinked.
				resource.addProperty(model.createProperty("http://galbenia.net/ns/qm/rqm#", "risk"), riskResource);			
			}
		}
	}
	
	

	/**
	 * Adds artifact variables and non-archived project variables of the item as rqm:variable
	 * nodes, subject to the same property-selection rule as risk.
	 */
	protected void addVariableToResource(IExecutionVariableInArtifact item,	IOslcServiceUri uri, Resource resource,
			IIntegrationService integrationService, IRepositoryItemService itemService, IOslcService oslcService, IProcessServerService processService) throws TeamRepositoryException {
		IOslcPropertyList propertyList = uri.getPropertyList();
		IOslcPropertyList select = uri.getSelect();
	
		if ( (propertyList != null && !propertyList.isEmpty() && !propertyList.hasProperty("rqm_qm:variable"))
				|| (select != null && !select.isEmpty() && !select.hasProperty("rqm_qm:variable"))) {
			return;
		}
		
		// Add additional information to the resource's Model using the Jena API.
		Model model = resource.getModel();
		
		// add artifact variables
		Map<String, IVariableValue> variableMap = item.getVariableMap();
		Map<String, String[]> emptyMap = Collections.emptyMap();
				
		String varShapeUri = createLocalResourceShapeUri(oslcService, uri, "Variable");
		
		if (variableMap != null && variableMap.size() > 0) {
			Set<String> variables = variableMap.keySet();
			for (String variable : variables) {
				// Blank or whitespace-only names are skipped, since they would give an empty URI
				// segment.
				if (variable.trim().length() > 0) {
					String value = ((IVariableValue) variableMap.get(variable)).getValue();
					// A missing value is written as an empty string so every variable carries an
					// rqm:value literal.
					if (value == null) {
					value = "";
					}
					// The name is URL-encoded as UTF-8 because it becomes a path segment of the
					// variable URI.
					String variableUri = createLocalResourceUri(uri, "Variable", HttpUtils.urlEncode(variable, "UTF-8"));
					Resource variableResource = model.createResource(variableUri);
					variableResource.addProperty(RDF.type, model.createResource("http://galbenia.net/ns/qm/rqm#Variable"));
					variableResource.addProperty(model.createProperty("http://open-services.net/ns/core#", "instanceShape"),
												model.createResource(varShapeUri));
					addServiceProvider(variableResource, uri, oslcService);
					addProjectAreaToResource(uri, variableResource, processService);
					variableResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "title"), variable);
					variableResource.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#", "value"), value);	
					variableResource.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#", "variableType"), "ArtifactVariable");		

					resource.addProperty(model.createProperty("http://galbenia.net/ns/qm/rqm#", "variable"), variableResource);			
				}
    		}
		}
		
		// add project variables
		List<IArtifactExecutionVariable> variableList = item.getExecutionVariables();
		if (variableList != null && variableList.size() > 0) {
			for (Iterator iterator = variableList.iterator(); iterator.hasNext();) {
				IArtifactExecutionVariable aevH = (IArtifactExecutionVariable) iterator.next();
				IExecutionVariableHandle evH = aevH.getExecutionVariable();
				IExecutionVariable ev = (IExecutionVariable) getSubItemFromRepository(evH);
				// Archived project variables, and ones that cannot be loaded, are not exposed.
				if (ev != null && !ev.isArchived()) {
					IExecutionVariableValueHandle evvH = aevH.getExecutionVariableValue();
					if (evvH != null) {
						IExecutionVariableValue evv = (IExecutionVariableValue) getItemFromRepository(evvH);
						if (evv != null) {
	  						// Project variables are addressed by the value item's UUID URI, so two
	  						// artifacts using the same value share one variable resource.
	  						IIntegrationServiceURI variableValueUri = integrationService.createUuidURI(uri.getProjectAreaHandle(), IExecutionVariableValue.ITEM_TYPE.getName(), evv.getItemId(), emptyMap);
							Resource variableResource = model.createResource(variableValueUri.toString());
							variableResource.addProperty(RDF.type, model.createResource("http://galbenia.net/ns/qm/rqm#Variable"));
							variableResource.addProperty(model.createProperty("http://open-services.net/ns/core#", "instanceShape"),
														model.createResource(varShapeUri));
							addServiceProvider(variableResource, uri, oslcService);
							addProjectAreaToResource(uri, variableResource, processService);
							variableResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "title"), ev.getName());
							variableResource.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#", "variableType"), "ProjectVariable");		
							variableResource.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#", "value"), evv.getName());
			
							resource.addProperty(model.createProperty("http://galbenia.net/ns/qm/rqm#", "variable"), variableResource);		    				
						}
					}
				}				
			}
		}
		
	}

	/**
	 * Adds variables taken from an execution result; all are typed ArtifactVariable and, unlike
	 * the artifact case, blank names are not filtered out.
	 */
	protected void addVariableToResource(IExecutionTaskResult result,	IOslcServiceUri uri, Resource resource,
			IIntegrationService integrationService, IRepositoryItemService itemService, IOslcService oslcService, IProcessServerService processService) throws TeamRepositoryException {
		IOslcPropertyList propertyList = uri.getPropertyList();
		IOslcPropertyList select = uri.getSelect();
	
		if ( (propertyList != null && !propertyList.isEmpty() && !propertyList.hasProperty("rqm_qm:variable"))
				|| (select != null && !select.isEmpty() && !select.hasProperty("rqm_qm:variable"))) {
			return;
		}
		
		// Add additional information to the resource's Model using the Jena API.
		Model model = resource.getModel();
		
		IExecutionResultService resultService = (IExecutionResultService)getService(IExecutionResultService.class);
		Map<String, IVariableValue> variableMap = ExecutionRestServiceUtil.getExecutionVariablesFromResult(result, itemService, resultService);

		if (variableMap != null && variableMap.size() > 0) {
			Set<String> variables = variableMap.keySet();
			String varShapeUri = createLocalResourceShapeUri(oslcService, uri, "Variable");
			for (String variable : variables) {
				String value = ((IVariableValue) variableMap.get(variable)).getValue();
				if (value == null) {
					value = "";
				}
				String variableUri = createLocalResourceUri(uri, "Variable", HttpUtils.urlEncode(variable, "UTF-8"));
				Resource variableResource = model.createResource(variableUri);
				variableResource.addProperty(RDF.type, model.createResource("http://galbenia.net/ns/qm/rqm#Variable"));
				variableResource.addProperty(model.createProperty("http://open-services.net/ns/core#", "instanceShape"),
											model.createResource(varShapeUri));
				addServiceProvider(variableResource, uri, oslcService);
				addProjectAreaToResource(uri, variableResource, processService);
				variableResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "title"), variable);
				variableResource.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#", "value"), value);	
				variableResource.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#", "variableType"), "ArtifactVariable");		

				resource.addProperty(model.createProperty("http://galbenia.net/ns/qm/rqm#", "variable"), variableResource);			
    		}
		}
		
	}
	
	
	/**
	 * Links each loadable channel of the result by an external-id URI; channels only get a link,
	 * no further properties are added here.
	 */
	protected void addChannelToResource(IExecutionTaskResult item,	IOslcServiceUri uri, Resource resource,
			IRepositoryItemService itemService, IIntegrationService integrationService) throws TeamRepositoryException {
		
		IOslcPropertyList propertyList = uri.getPropertyList();
		IOslcPropertyList select = uri.getSelect();
	
		if ( (propertyList != null && !propertyList.isEmpty() && !propertyList.hasProperty("rqm_qm:channel"))
				|| (select != null && !select.isEmpty() && !select.hasProperty("rqm_qm:channel"))) {
			return;
		}
		
		// get the channels of the result
		List<ChannelHandle> channels = item.getChannels();
		if (channels != null && channels.size() > 0) {
			Map<String, String[]> emptyMap = Collections.emptyMap();
			
			// Add additional information to the resource's Model using the Jena API.
			Model model = resource.getModel();
			
			for (ChannelHandle channelHandle : channels) {
				Channel channel = (Channel) getSubItemFromRepository(channelHandle);
				if (channel != null) {
					IIntegrationServiceURI channelUri = integrationService.createExternalIdURI(uri.getProjectAreaHandle(), "channel", channel.getExternalId(), emptyMap);
					Resource channelResource = model.createResource(channelUri.toString());
					resource.addProperty(model.createProperty("http://galbenia.net/ns/qm/rqm#", "channel"), channelResource);			
				}
			}
		}		
	}
}
