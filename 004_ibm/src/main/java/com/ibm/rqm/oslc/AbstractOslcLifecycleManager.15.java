package com.ibm.rqm.oslc;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rqm.common.service.util.CommonUtils;
import com.ibm.rqm.execution.common.IExecutionResultState;
import com.ibm.rqm.execution.common.service.IExecutionResultStateService;
import com.ibm.rqm.integration.service.IIntegrationService;
import com.ibm.rqm.integration.service.IntegrationFrameworkConstants;
import com.ibm.rqm.oslc.common.IMultivaluedPropertyManager;
import com.ibm.rqm.oslc.common.IOslcProperty;
import com.ibm.rqm.oslc.common.IOslcPropertyList;
import com.ibm.rqm.oslc.common.IOslcService;
import com.ibm.rqm.oslc.common.IOslcServiceUri;
import com.ibm.rqm.oslc.properties.OslcProperty;
import com.ibm.rqm.oslc.properties.OslcPropertyList;
import com.ibm.rqm.oslc.service.labmanagement.PlatformCoverage;
import com.ibm.rqm.planning.common.service.IWorkflowService;
import com.ibm.rqm.planning.common.service.rest.IArtifactPriorityConfigRestService;
import com.ibm.rqm.planning.common.web.rest.dto.ArtifactPriorityDTO;
import com.ibm.rqm.planning.common.web.workflow.dto.StateInfo;
import com.ibm.rqm.template.common.service.ITemplateRestService;
import com.ibm.rqm.template.common.web.rest.dto.TemplateDTO;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.service.AbstractService;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class AbstractOslcLifecycleManager<T> extends AbstractService
	implements IMultivaluedPropertyManager<T>, IOslcConstants{

	/**
	 * Returns the process-resource URI of the workflow's initial state, or null when the workflow
	 * has no initial state.
	 */
	protected String getWorkflowDefaultValue(IWorkflowService workflowService, IIntegrationService integrationService, 
			IProjectAreaHandle projectArea, IWorkflowService.WorkflowType workflowType ) throws TeamRepositoryException{
		StateInfo initState = workflowService.getInitialStateInfo(projectArea,workflowType.name());
		if(initState!=null){
			return integrationService.createProcessResourceURI(projectArea, IntegrationFrameworkConstants.ProcessResourceType.workflowstate,
					new String[]{initState.getWorkflowId(), initState.getId()});
		}else{
			return null;
		}
	}
	
	/**
	 * Returns workflow-state URIs in the order the service lists them. As a side effect, each
	 * state is described in the resource shape's model with rdf:type, dcterms:identifier, an
	 * optional title and an optional owl:sameAs. Returns null, not an empty array, when there are
	 * no states.
	 */
	protected String[] getWorkflowAllowedValue(IWorkflowService workflowService, IIntegrationService integrationService, 
			IProjectAreaHandle projectArea, IWorkflowService.WorkflowType workflowType, Resource resourceShapeResource) throws TeamRepositoryException{
		Model model = resourceShapeResource.getModel();

		List<StateInfo> states = workflowService.getStateInfos(projectArea,workflowType.name());
		String[] allowedValues = null;

		if(states != null && states.size() > 0){
			allowedValues = new String[states.size()];

			for(int i=0;i<states.size();i++){
				StateInfo state = states.get(i);
				String allowedValueUri = integrationService.createProcessResourceURI(projectArea,
						IntegrationFrameworkConstants.ProcessResourceType.workflowstate,	new String[]{state.getWorkflowId(), state.getId()});
				allowedValues[i] = allowedValueUri;

				Resource stateResource = model.createResource(allowedValueUri);

				//Resource Type part...
				stateResource.addProperty(RDF.type, model
						.createResource("http://galbenia.net/xmlns/prod/jazz/rqm/process/1.0/WorkflowState"));

				//Identifier part
				Property idProperty = model.createProperty("http://purl.org/dc/terms/", "identifier");
				stateResource.addLiteral(idProperty, state.getId());

				// Label part (optional)
				if(state.getName() != null && ! state.getName().isEmpty()){
					Property labelProperty = model.createProperty("http://purl.org/dc/terms/", "title");
					stateResource.addLiteral(labelProperty, state.getName());
				}

				String id = state.getId();
				String sameAsValue = null;
				String externalValue = state.getExternalValue();
				// The external value is URL-encoded before parsing. Because URLEncoder also
				// encodes ':' and '/', a full URI is no longer absolute after encoding, so in
				// practice most values end up under the WorkflowState namespace. An encoding
				// failure only logs, and the state gets no owl:sameAs.
				if (externalValue != null && !externalValue.isEmpty()){
					try {
						externalValue = URLEncoder.encode(externalValue,"UTF-8");
						URI externalURI = URI.create(externalValue);
						if(externalURI.isAbsolute()){
							sameAsValue = externalURI.toString();
						}else{
							sameAsValue = "http://galbenia.net/xmlns/prod/jazz/rqm/process/1.0/WorkflowState/"+externalValue;
						}
						
						//Create external uri value property resource..
						createExternalURIResource(model, sameAsValue);
					} catch (UnsupportedEncodingException e) {
						getLog().debug(externalValue+" can not be encoded as UTF-8",e);
					}
				}else{
					// Without an external value, only these four built-in state ids are mapped to
					// the standard namespace. Any other id gets no owl:sameAs.
					if( id.equals("com.ibm.rqm.planning.common.new") ||
							id.equals("com.ibm.rqm.planning.common.underreview") ||
							id.equals("com.ibm.rqm.planning.common.approved") ||
							id.equals("com.ibm.rqm.planning.common.retired") ){
						sameAsValue = "http://galbenia.net/xmlns/prod/jazz/rqm/process/1.0/WorkflowState/"+id;
					}					
				}

				if(sameAsValue != null && !sameAsValue.isEmpty()){
					stateResource.addProperty(model.createProperty("http://www.w3.org/2002/07/owl#", "sameAs"),
							model.createResource(sameAsValue));					
				}
			}
		}
		return allowedValues;
	}

	/**
	 * Returns the URI of the first priority flagged as default, or null if none is flagged. The
	 * array from the service is iterated without a null check.
	 */
	protected String getPriorityDefaultValue(IArtifactPriorityConfigRestService priorityConfigService, 
			IIntegrationService integrationSvc, IProjectAreaHandle projectArea ) throws TeamRepositoryException{
		IArtifactPriorityConfigRestService.ParamsGetConfig param = new IArtifactPriorityConfigRestService.ParamsGetConfig();
		param.projectArea=projectArea.getItemId().getUuidValue();

		ArtifactPriorityDTO[] priorities = priorityConfigService.getArtifactPriorities(param);
		for(ArtifactPriorityDTO priority : priorities){
			if(priority.isDefaultPriority()){
				return integrationSvc.createProcessResourceURI(projectArea, 
						IntegrationFrameworkConstants.ProcessResourceType.priority, new String[]{priority.getId()});
			}
		}

		return null;
	}

	/**
	 * Follows the same rules as getWorkflowAllowedValues, but for artifact priorities. The result
	 * is null when no priorities are configured.
	 */
	protected String[] getPriorityAllowedValues(IArtifactPriorityConfigRestService priorityConfigService, 
			IIntegrationService integrationSvc, IProjectAreaHandle projectArea, Resource resourceShapeResource) 
					throws TeamRepositoryException{
		IArtifactPriorityConfigRestService.ParamsGetConfig param = new IArtifactPriorityConfigRestService.ParamsGetConfig();
		param.projectArea=projectArea.getItemId().getUuidValue();

		ArtifactPriorityDTO[] priorities = priorityConfigService.getArtifactPriorities(param);	

		Model model = resourceShapeResource.getModel();
		String[] allowedValues = null;

		if(priorities != null && priorities.length > 0){
			allowedValues = new String[priorities.length];

			for(int i=0;i<priorities.length;i++){
				ArtifactPriorityDTO priority = priorities[i];
				String priorityUri = integrationSvc.createProcessResourceURI(projectArea,
						IntegrationFrameworkConstants.ProcessResourceType.priority, new String[]{priority.getId()});
				allowedValues[i] = priorityUri;

				Resource priorityResource = model.createResource(priorityUri);

				//Resource Type part...
				priorityResource.addProperty(RDF.type, model.createResource("http://galbenia.net/xmlns/prod/jazz/rqm/process/1.0/Priority"));

				//Identifier part
				Property idProperty = model.createProperty("http://purl.org/dc/terms/", "identifier");
				priorityResource.addLiteral(idProperty, priority.getId());

				// Label part (optional)
				if(priority.getName()!= null && ! priority.getName().isEmpty()){
					Property labelProperty = model.createProperty("http://purl.org/dc/terms/", "title");
					priorityResource.addLiteral(labelProperty, priority.getName());
				}

				String id = priority.getId();
				String sameAsValue = null;
				String externalValue = priority.getExternalValue();
				// This mirrors the workflow-state handling. The encoded external value takes
				// precedence, and the four built-in priority literals are the fallback.
				if (externalValue != null && !externalValue.isEmpty()){
					try {
						externalValue = URLEncoder.encode(externalValue,"UTF-8");
						URI externalURI = URI.create(externalValue);
						if(externalURI.isAbsolute()){
							sameAsValue = externalURI.toString();
						}else{
							sameAsValue = "http://galbenia.net/xmlns/prod/jazz/rqm/process/1.0/Priority/"+externalValue;
						}
						
						//Create external uri value property resource..
						createExternalURIResource(model, sameAsValue);

					} catch (UnsupportedEncodingException e) {
						getLog().debug(externalValue+" can not be encoded as UTF-8",e);
					}
				}else{
					if(id.equals("literal.priority.101") ||
							id.equals("literal.priority.110") ||
							id.equals("literal.priority.120") ||
							id.equals("literal.priority.130")	){
						sameAsValue = "http://galbenia.net/xmlns/prod/jazz/rqm/process/1.0/Priority/"+id;
					}		
				}

				if(sameAsValue != null && !sameAsValue.isEmpty()){
					priorityResource.addProperty(model.createProperty("http://www.w3.org/2002/07/owl#", "sameAs"),
							model.createResource(sameAsValue));					
				}
			}
		}
		return allowedValues;
	}
	
	/**
	 * Adds rdf:Property metadata for an external URI, split at the first separator in
	 * EXTERNAL_URI_VALUE_SPLIT_SIGNS that yields a usable tail. The break stops after the first
	 * match, so the order of the signs decides which split wins. If no sign matches, nothing is
	 * added.
	 */
	private void createExternalURIResource(Model model, String externalURI){
		
		//Create external uri value property resource..
		for(String sign : EXTERNAL_URI_VALUE_SPLIT_SIGNS){
			String[] values = splitExternalURI(externalURI, sign);
			if(values == null)
				continue;
			
			Resource resource = model.createResource(externalURI);
			resource.addProperty(RDF.type, 
					model.createResource("http://www.w3.org/1999/02/22-rdf-syntax-ns#Property"));
			resource.addProperty(model.createProperty("http://www.w3.org/2000/01/rdf-schema#", "label"), values[0]);
			resource.addProperty(model.createProperty("http://www.w3.org/2000/01/rdf-schema#", "isDefinedBy"), 
					model.createResource(values[1]));
			resource.addProperty(model.createProperty("http://www.w3.org/2000/01/rdf-schema#", "comment"), 
					"Resource "+values[0]+" with external URI.");
			
			break;
		}
		
	}
	
	/**
	 * Adds owl:sameAs only when externalURI has non-blank content.
	 */
	private void createSameAsPropertyURIResource(Resource resourceShapeResource, Resource customAttributeResource, String externalURI){
		Model model = resourceShapeResource.getModel();
		
		if(externalURI != null && externalURI.trim().length() > 0){
			customAttributeResource.addProperty(model.createProperty("http://www.w3.org/2002/07/owl#", "sameAs"), 
					model.createResource(externalURI));
		}
		
	}
	
	private String[] splitExternalURI(String externalURI, String sign){
		String[] values = new String[2];
		
		if(externalURI == null)
			return null;
		
		int index = externalURI.lastIndexOf(sign);
		if(index != -1 && index != externalURI.length()-1){
			try {
				values[0] = URLDecoder.decode(externalURI.substring(index+1),"UTF-8");
				values[1] = externalURI.substring(0, index+1);
				URI uri = URI.create(values[1]);
				// A relative prefix cannot serve as rdfs:isDefinedBy, so the whole URI is used in
				// its place.
				if(!uri.isAbsolute())
					values[1] = externalURI;
				return values;
			} catch (UnsupportedEncodingException e) {
				getLog().debug(externalURI.substring(index+1)+" can not be decoded as UTF-8",e);
			}		
		}
		
		return null;
	}

	/**
	 * Maps result-state id to name, leaving out states whose scope is 1. A lookup failure is
	 * logged and yields an empty map rather than an exception.
	 */
	protected Map<String, String> getStatusAllowedValues(IExecutionResultStateService resultStateService,IProjectAreaHandle projectArea) {
		IExecutionResultState[] executionResultStates = null;
		try {
			executionResultStates = resultStateService.findAllExecutionResultStates(projectArea);
		} catch (TeamRepositoryException e1) {
			getLog().error("Unable to get execution result states", e1);
		}
		Map<String, String> resultStates = new HashMap<String, String>();
		if (executionResultStates != null) {
			for (IExecutionResultState state : executionResultStates) {
				if (state.getScope() != 1) {
					resultStates.put(state.getId(), state.getName());
				}
			}
		}

		return resultStates;
	}

	/**
	 * Iteration order follows the HashMap, so the order of the array is not stable across runs.
	 */
	protected String[] getStatusAllowedValuesArray(Map<String, String> allowedValues) {
		
		Set<String> allowedValuesSet = allowedValues.keySet();
		
		return allowedValuesSet.toArray(new String[allowedValuesSet.size()]);
	}

	protected String[] getVerdictAllowedValues(String[] allowedStatus) {
		String[] allowedVerdict = new String[allowedStatus.length];
		
		for (int i = 0; i < allowedStatus.length; i++) {
			allowedVerdict[i] = "http://galbenia.net/ns/qm/rqm#" + allowedStatus[i];
		}
		
		return allowedVerdict;
	}

	/**
	 * The LDX property list exposes only dcterms:identifier.
	 */
	public IOslcPropertyList getLdxPropertyList() {
		OslcPropertyList oslcPropertyList = new OslcPropertyList();
		IOslcProperty plist[] = {
				new OslcProperty("dcterms:identifier")
		};
		oslcPropertyList.addAll(Arrays.asList(plist));
		return oslcPropertyList;
	}
	
	/**
	 * The template is always looked up for the test-case editor, whatever itemType is passed. A
	 * null template from the service would throw here.
	 */
	protected String getDefaultTemplateId(IProjectAreaHandle projectArea, IItemType itemType) throws TeamRepositoryException {
			ITemplateRestService templateRestService = (ITemplateRestService)getService(ITemplateRestService.class);
			ITemplateRestService.GetDefaultParms parms = new ITemplateRestService.GetDefaultParms();
			parms.editorId = "com.ibm.rqm.planning.editor.testcase";
			parms.processAreaUUID = projectArea.getItemId().getUuidValue();
			TemplateDTO template = templateRestService.getDefaultTemplate(parms);;
			return template.getItemId();
	}
	
	/**
	 * Normalizes a JSON value into a list. An array gives its elements, a single object gives a
	 * one-element list, and null or any other type gives an immutable empty list. Array elements
	 * that are not JSONObjects throw ClassCastException.
	 */
	@SuppressWarnings("unchecked")
	protected List<JSONObject> parseJSONObjects(Object obj){
		List<JSONObject> result = Collections.emptyList();
		if(obj != null){
			List<JSONObject> array = null;
			if(obj instanceof JSONArray){
				array = new ArrayList<JSONObject>(((JSONArray)obj).size());
				for(Iterator<?> iterator = ((JSONArray)obj).iterator();iterator.hasNext();){
					array.add((JSONObject)iterator.next());
				}
				return array;
			}else if(obj instanceof JSONObject){
				array = new ArrayList<JSONObject>(1);
				array.add((JSONObject)obj);
				return array;
			}
		}
		return result;
	}
	
	/**
	 * Builds a PlatformCoverage node with its shape, service provider, project area, title, and
	 * one link per attribute value, then attaches it to resource. The link to the parent is added
	 * last, after the node is fully populated.
	 */
	protected void addCoverageToResource(Resource resource, IOslcServiceUri uri, String coverageUri, PlatformCoverage coverage, 
			IProcessServerService processService, IOslcService oslcService) throws TeamRepositoryException{
		Model model = resource.getModel();
		Resource coverageResource = model.createResource(coverageUri);
		coverageResource.addProperty(RDF.type, model.createResource("http://galbenia.net/ns/qm/rqm#PlatformCoverage"));
		
		String coverageShapeUri = createLocalResourceShapeUri(oslcService, uri, "PlatformCoverage");
		coverageResource.addProperty(model.
				createProperty("http://open-services.net/ns/core#","instanceShape"),
				model.createResource(coverageShapeUri));
		
		addServiceProvider(coverageResource, uri, oslcService);
		
		addProjectAreaToResource(uri, coverageResource, processService);
		
		coverageResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "title"), coverage.getName());
		
		for(String value : coverage.getDatabases()){
			createCoverageAttrsResource(coverageResource, uri, value, CoverageAttribute.DATABASE, processService);
		}
		
		for(String value : coverage.getOperatingSystems()){
			createCoverageAttrsResource(coverageResource, uri, value, CoverageAttribute.OPERATING_SYSTEM, processService);
		}
		
		for(String value : coverage.getAppServers()){
			createCoverageAttrsResource(coverageResource, uri, value, CoverageAttribute.APPLICATION_SERVER, processService);
		}
		
		for(String value : coverage.getBrowsers()){
			createCoverageAttrsResource(coverageResource, uri, value, CoverageAttribute.BROWSERS, processService);
		}
		
		for(String value : coverage.getAdapters()){
			createCoverageAttrsResource(coverageResource, uri, value, CoverageAttribute.TEST_ADAPTER, processService);
		}
		
		for(String value : coverage.getCpus()){
			createCoverageAttrsResource(coverageResource, uri, value, CoverageAttribute.CPU, processService);
		}
		
		for(String value : coverage.getAgents()){
			createCoverageAttrsResource(coverageResource, uri, value, CoverageAttribute.MANAGEMENT_AGENGT, processService);
		}
		
		// Custom types use the type name both as the namespace segment and as the property name.
		// The names are normalized later in generateName.
		for(String type : coverage.getCustomTypes()){
			for(String value : coverage.getValuesFromCustomType(type)){
				createCoverageAttrsResource(coverageResource, uri, value, type, type,processService);
			}
		}
		
		resource.addProperty(model.createProperty("http://galbenia.net/ns/qm/rqm#","platformCoverage"),
				coverageResource);
	}
	
	private void createCoverageAttrsResource(Resource resource, IOslcServiceUri uri, 
			String value, CoverageAttribute attribute, IProcessServerService processService) throws TeamRepositoryException{
		createCoverageAttrsResource(resource, uri, value, attribute.getType(), attribute.getPropertyName(), processService);
	}
	
	/**
	 * Null values are skipped. The type is capitalized to form the URI segment and the property
	 * name is lower-cased first. For example, type "os" and value "Linux 64" give
	 * ".../labmanagement#Os/Linux+64".
	 */
	private void createCoverageAttrsResource(Resource resource, IOslcServiceUri uri, 
			String value, String type, String propertyName, IProcessServerService processService) throws TeamRepositoryException{
		if(value == null){
			return;
		}
		
		Model model = resource.getModel();
		Resource coverageResource;
		try {
			//get refactored name string
			type = this.generateName(type, true);
			
			String typeUri = "http://galbenia.net/ns/qm/rqm/labmanagement#" + URLEncoder.encode(type, "UTF-8");
			String housingUri = typeUri + "/" + URLEncoder.encode(value, "UTF-8");
			coverageResource = model.createResource(housingUri);

			propertyName = this.generateName(propertyName, false);
			Property property = model.createProperty("http://galbenia.net/ns/qm/rqm/labmanagement#", propertyName);
			resource.addProperty(property, coverageResource);
			
		} catch (UnsupportedEncodingException e) {
			// Encoding errors are rethrown as repository exceptions so callers see a single
			// checked type.
			throw new TeamRepositoryException(e);
		}
		
	}
	
	/**
	 * Trims the name, truncates it to 100 characters, and strips invalid element-name characters.
	 * It then forces the case of the first character. A name that becomes empty is returned as "".
	 * A null name throws.
	 */
	protected String generateName(String name, boolean isFirstUpperCase) {
		name = name.trim();
		// The length is capped before character replacement, so the result can be shorter than 100
		// characters.
		if (name.length() > 100) {
			name = name.substring(0, 100);
		}

		String elementName = null;

		if (CommonUtils.isElementNameValid(name)) {
			elementName = name;
		} else {
			elementName = CommonUtils.replaceInvalidElementNameChars(name, "");
		}

		if(elementName.length() > 0){
			StringBuilder builder = new StringBuilder();
			char firstChar = elementName.charAt(0);
			if(isFirstUpperCase && Character.isLowerCase(firstChar)){
				builder.append(Character.toUpperCase(firstChar)).append(elementName.substring(1));
				elementName = builder.toString();
			}else if (!isFirstUpperCase && Character.isUpperCase(firstChar)){			
				builder.append(Character.toLowerCase(firstChar)).append(elementName.substring(1));
				elementName = builder.toString();
			}
		}

		return elementName;
	}
}
