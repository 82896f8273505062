package com.ibm.rqm.oslc;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rqm.datapool.common.IDatapool;
import com.ibm.rqm.execution.common.IExecutionResultGroup;
import com.ibm.rqm.execution.common.IExecutionResultState;
import com.ibm.rqm.execution.common.service.IExecutionResultStateService;
import com.ibm.rqm.integration.service.IIntegrationService;
import com.ibm.rqm.integration.service.IntegrationFrameworkConstants;
import com.ibm.rqm.keyword.common.IKeyword;
import com.ibm.rqm.oslc.common.IMultivaluedPropertyManager;
import com.ibm.rqm.oslc.common.IOslcLifecycleManager;
import com.ibm.rqm.oslc.common.IOslcProperty;
import com.ibm.rqm.oslc.common.IOslcPropertyList;
import com.ibm.rqm.oslc.common.IOslcQmService;
import com.ibm.rqm.oslc.common.IOslcService;
import com.ibm.rqm.oslc.common.IOslcServiceUri;
import com.ibm.rqm.oslc.properties.OslcProperty;
import com.ibm.rqm.oslc.properties.OslcPropertyList;
import com.ibm.rqm.oslc.service.labmanagement.PlatformCoverage;
import com.ibm.rqm.planning.common.IVersionedTestCase;
import com.ibm.rqm.planning.common.IVersionedTestPlan;
import com.ibm.rqm.planning.common.IVersionedTestSuite;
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

public abstract class AbstractOslcLifecycleManager<T> extends AbstractService implements IMultivaluedPropertyManager<T>, IOslcConstants {

	/**
	 * Returns one process resource URI per workflow state, in the order given by the workflow
	 * service, or null when there are no states. Each URI is also described in the shape's model
	 * with its type, identifier, an optional title and an optional owl:sameAs.
	 */
	protected String[] getWorkflowAllowedValue(IWorkflowService workflowService, IIntegrationService integrationService,
			IProjectAreaHandle projectArea, IWorkflowService.WorkflowType workflowType, Resource resourceShapeResource)
			throws TeamRepositoryException {
		Model model = resourceShapeResource.getModel();
		List<StateInfo> states = workflowService.getStateInfos(projectArea, workflowType.name());
		String[] allowedValues = null;
		if (null != states && states.size() > 0) {
			allowedValues = new String[states.size()];
			for (int i = 0; i < states.size(); i++) {
				StateInfo state = states.get(i);
				String allowedValueUri = integrationService.createProcessResourceURI(projectArea,
						IntegrationFrameworkConstants.ProcessResourceType.workflowstate,
						new String[] { state.getWorkflowId(), state.getId() });
				allowedValues[i] = allowedValueUri;

				Resource stateResource = model.createResource(allowedValueUri);
				stateResource.addProperty(RDF.type, model.createResource("http://galbenia.net/xmlns/prod/jazz/rqm/process/1.0/WorkflowState"));
				Property idProperty = model.createProperty("http://purl.org/dc/terms/", "identifier");
				stateResource.addLiteral(idProperty, state.getId());
				// The title is added only for a non-empty name, so a state can carry an identifier
				// with no title.
				if (null != state.getName() && !state.getName().isEmpty()) {
					Property labelProperty = model.createProperty("http://purl.org/dc/terms/", "title");
					stateResource.addLiteral(labelProperty, state.getName());
				}

				String id = state.getId();
				String sameAsValue = null;
				String externalValue = state.getExternalValue();
				// An external value is URL-encoded before use. If it is not absolute, it is
				// appended to the workflow state namespace to form the owl:sameAs target. The
				// target is also described as an RDF property through createExternalURIResource.
				if (null != externalValue && !externalValue.isEmpty()) {
					String encodedExValue;
					URI externalURI;
					try {
						encodedExValue = URLEncoder.encode(externalValue, "UTF-8");
						externalURI = URI.create(encodedExValue);
						if (externalURI.isAbsolute()) {
							sameAsValue = externalURI.toString();
						} else {
							sameAsValue = new StringBuilder("http://galbenia.net/xmlns/prod/jazz/rqm/process/1.0/WorkflowState/").append(encodedExValue).toString();
						}
						createExternalURIResource(model, sameAsValue);
					} catch (UnsupportedEncodingException e) {
						getLog().debug(new StringBuilder(externalValue).append(" can not be encoded as UTF-8").toString(), e);
					}
				} else {
					// Only these four built-in state ids get an owl:sameAs without an external
					// value. Any other id without one gets no sameAs.
					if (id.equals("com.ibm.rqm.planning.common.new") || id.equals("com.ibm.rqm.planning.common.underreview")
							|| id.equals("com.ibm.rqm.planning.common.approved") || id.equals("com.ibm.rqm.planning.common.retired")) {
						sameAsValue = new StringBuilder("http://galbenia.net/xmlns/prod/jazz/rqm/process/1.0/WorkflowState/").append(id).toString();
					}
				}
				if (null != sameAsValue && !sameAsValue.isEmpty()) {
					stateResource.addProperty(model.createProperty("http://www.w3.org/2002/07/owl#", "sameAs"),
							model.createResource(sameAsValue));
				}
			}
		}
		return allowedValues;
	}

	/**
	 * Returns the URI of the first priority marked as default, or null if none is marked.
	 */
	protected String getPriorityDefaultValue(IArtifactPriorityConfigRestService priorityConfigService,
			IIntegrationService integrationSvc, IProjectAreaHandle projectArea) throws TeamRepositoryException {
		IArtifactPriorityConfigRestService.ParamsGetConfig param = new IArtifactPriorityConfigRestService.ParamsGetConfig();
		param.projectArea = projectArea.getItemId().getUuidValue();
		ArtifactPriorityDTO[] priorities = priorityConfigService.getArtifactPriorities(param);
		for (ArtifactPriorityDTO priority : priorities) {
			if (priority.isDefaultPriority()) {
				return integrationSvc.createProcessResourceURI(projectArea, IntegrationFrameworkConstants.ProcessResourceType.priority,
						new String[] { priority.getId() });
			}
		}
		return null;
	}

	/**
	 * Returns one priority URI per configured priority, in configuration order, or null when there
	 * are none. Each URI is described in the shape's model the same way workflow states are.
	 */
	protected String[] getPriorityAllowedValues(IArtifactPriorityConfigRestService priorityConfigService,
			IIntegrationService integrationSvc, IProjectAreaHandle projectArea, Resource resourceShapeResource)
			throws TeamRepositoryException {
		IArtifactPriorityConfigRestService.ParamsGetConfig param = new IArtifactPriorityConfigRestService.ParamsGetConfig();
		param.projectArea = projectArea.getItemId().getUuidValue();
		ArtifactPriorityDTO[] priorities = priorityConfigService.getArtifactPriorities(param);
		Model model = resourceShapeResource.getModel();
		String[] allowedValues = null;
		if (null != priorities && priorities.length > 0) {
			allowedValues = new String[priorities.length];
			for (int i = 0; i < priorities.length; i++) {
				ArtifactPriorityDTO priority = priorities[i];
				String priorityUri = integrationSvc.createProcessResourceURI(projectArea, IntegrationFrameworkConstants.ProcessResourceType.priority,
						new String[] { priority.getId() });
				allowedValues[i] = priorityUri;

				Resource priorityResource = model.createResource(priorityUri);
				priorityResource.addProperty(RDF.type, model.createResource("http://galbenia.net/xmlns/prod/jazz/rqm/process/1.0/Priority"));
				Property idProperty = model.createProperty("http://purl.org/dc/terms/", "identifier");
				priorityResource.addLiteral(idProperty, priority.getId());
				if (null != priority.getName() && !priority.getName().isEmpty()) {
					Property labelProperty = model.createProperty("http://purl.org/dc/terms/", "title");
					priorityResource.addLiteral(labelProperty, priority.getName());
				}

				String id = priority.getId();
				String sameAsValue = null;
				String externalValue = priority.getExternalValue();
				if (null != externalValue && !externalValue.isEmpty()) {
					String encodedExValue;
					URI externalURI;
					try {
						encodedExValue = URLEncoder.encode(externalValue, "UTF-8");
						externalURI = URI.create(encodedExValue);
						if (externalURI.isAbsolute()) {
							sameAsValue = externalURI.toString();
						} else {
							sameAsValue = new StringBuilder("http://galbenia.net/xmlns/prod/jazz/rqm/process/1.0/Priority/").append(encodedExValue).toString();
						}
						createExternalURIResource(model, sameAsValue);
					} catch (UnsupportedEncodingException e) {
						getLog().debug(new StringBuilder(externalValue).append(" can not be encoded as UTF-8").toString(), e);
					}
				} else {
					// Only these four built-in priority ids get an owl:sameAs without an external
					// value.
					if (id.equals("literal.priority.101") || id.equals("literal.priority.110") || id.equals("literal.priority.120")
							|| id.equals("literal.priority.130")) {
						sameAsValue = new StringBuilder("http://galbenia.net/xmlns/prod/jazz/rqm/process/1.0/Priority/").append(id).toString();
					}
				}
				if (null != sameAsValue && !sameAsValue.isEmpty()) {
					priorityResource.addProperty(model.createProperty("http://www.w3.org/2002/07/owl#", "sameAs"),
							model.createResource(sameAsValue));
				}
			}
		}
		return allowedValues;
	}

	// split the externalURI to label and define by and create the property resource for the external URI
	private void createExternalURIResource(Model model, String externalURI) {
		// Signs are tried in the order of EXTERNAL_URI_VALUE_SPLIT_SIGNS, and the first one that
		// splits the URI wins. The break keeps the resource to a single label and a single
		// isDefinedBy. If no sign splits it, nothing is added to the model.
		for (String sign : EXTERNAL_URI_VALUE_SPLIT_SIGNS) {
			String[] values = splitExternalURI(externalURI, sign);
			if (null == values) {
				continue;
			}
			Resource resource = model.createResource(externalURI);
			resource.addProperty(RDF.type, model.createResource("http://www.w3.org/1999/02/22-rdf-syntax-ns#Property"));
			resource.addProperty(model.createProperty("http://www.w3.org/2000/01/rdf-schema#", "label"), values[0]);
			resource.addProperty(model.createProperty("http://www.w3.org/2000/01/rdf-schema#", "isDefinedBy"), model.createResource(values[1]));
			resource.addProperty(model.createProperty("http://www.w3.org/2000/01/rdf-schema#", "comment"),
					new StringBuilder("Resource ").append(values[0]).append(" with external URI.").toString());
			break;
		}
	}

	private Resource createSameAsPropertyURIResource(Resource resourceShapeResource, String externalURI, String attributeShapeUri) {
		Model model = resourceShapeResource.getModel();

		Resource propertyResource = model.createResource(attributeShapeUri);
		propertyResource.addProperty(RDF.type, model.createResource("http://open-services.net/ns/core#Property"));

		if (null != externalURI && externalURI.trim().length() > 0) {
			propertyResource.addProperty(model.createProperty("http://www.w3.org/2002/07/owl#", "sameAs"), model.createResource(externalURI));
			// A label is added only when the shape URI has exactly one "#" with text after it. For
			// example, "s#Title" gives "Title", while "s" or "a#b#c" gives no label.
			String[] values = attributeShapeUri.trim().split("#");
			if (null != values && values.length == 2) {
				propertyResource.addProperty(model.createProperty("http://www.w3.org/2000/01/rdf-schema#", "label"), values[1]);
			}
		}
		// The property is linked to the shape even when there is no external URI. In that case it
		// only lacks sameAs and a label.
		resourceShapeResource.addProperty(model.createProperty("http://open-services.net/ns/core#", "property"), propertyResource);
		return propertyResource;
	}

	private String[] splitExternalURI(String externalURI, String sign) {
		String[] values = new String[2];
		if (null == externalURI) {
			return null;
		}
		// The split is at the last occurrence of the sign. A sign at the very end would leave an
		// empty label, so that case returns null just like a missing sign does. For example,
		// "urn:ex#High" with "#" gives the label "High" and the definer "urn:ex#".
		int index = externalURI.lastIndexOf(sign);
		if (index == -1 || index == externalURI.length() - 1) {
			return null;
		}
		try {
			// The label is URL-decoded because callers pass values that were URL-encoded when the
			// URI was built.
			values[0] = URLDecoder.decode(externalURI.substring(index + 1), "UTF-8");
			values[1] = externalURI.substring(0, index + 1);
			URI uri = URI.create(values[1]);
			// A prefix that is not an absolute URI cannot serve as isDefinedBy, so the whole
			// external URI is used in its place.
			if (!uri.isAbsolute()) {
				values[1] = externalURI;
			}
			return values;
		} catch (UnsupportedEncodingException e) {
			getLog().debug(new StringBuilder(externalURI.substring(index + 1)).append(" can not be decoded as UTF-8").toString(), e);
		}
		return null;
	}

	/**
	 * A lookup failure is swallowed, and it gives the same empty map as having no states. Only
	 * visible states whose scope is not 1 are kept. The map is keyed by state id, with the name as
	 * the value.
	 */
	protected Map<String, String> getStatusAllowedValues(IExecutionResultStateService resultStateService, IProjectAreaHandle projectArea) {
		IExecutionResultState[] executionResultStates = null;
		try {
			executionResultStates = resultStateService.findAllExecutionResultStates(projectArea);
		} catch (TeamRepositoryException e) {
			// do nothing
		}
		Map<String, String> resultStates = new HashMap<String, String>();
		if (null != executionResultStates) {
			for (IExecutionResultState state : executionResultStates) {
				if (state.isVisible() && state.getScope() != 1) {
					resultStates.put(state.getId(), state.getName());
				}
			}
		}
		return resultStates;
	}

	/**
	 * HashMap key order is not stable, so the order of the array is not stable either. Callers
	 * needing matching positions must reuse this one array.
	 */
	protected String[] getStatusAllowedValuesArray(Map<String, String> allowedValues) {
		Set<String> allowedValuesSet = allowedValues.keySet();
		return allowedValuesSet.toArray(new String[allowedValuesSet.size()]);
	}

	/**
	 * Each status id is prefixed with the rqm namespace, keeping the same index, so the verdict
	 * array lines up with the status array.
	 */
	protected String[] getVerdictAllowedValues(String[] allowedStatus) {
		String[] allowedVerdict = new String[allowedStatus.length];
		for (int i = 0; i < allowedStatus.length; i++) {
			allowedVerdict[i] = new StringBuilder("http://galbenia.net/ns/qm/rqm#").append(allowedStatus[i]).toString();
		}
		return allowedVerdict;
	}

	/**
	 * The LDX property list is limited to dcterms:identifier.
	 */
	public IOslcPropertyList getLdxPropertyList() {
		OslcPropertyList oslcPropertyList = new OslcPropertyList();
		IOslcProperty[] plist = new IOslcProperty[] { new OslcProperty("dcterms:identifier") };
		oslcPropertyList.addAll(Arrays.asList(plist));
		return oslcPropertyList;
	}

	/**
	 * Get the default test case template id of the project area.
	 * 
	 * @param projectArea
	 * @param itemType
	 * @return default template id
	 * @throws TeamRepositoryException
	 */
	protected String getDefaultTemplateId(IProjectAreaHandle projectArea, IItemType itemType) throws TeamRepositoryException {
		// The default is looked up through the test case editor id for this project area.
		ITemplateRestService templateRestService = getService(ITemplateRestService.class);
		ITemplateRestService.GetDefaultParms parms = new ITemplateRestService.GetDefaultParms();
		parms.editorId = "com.ibm.rqm.planning.editor.testcase";
		parms.processAreaUUID = projectArea.getItemId().getUuidValue();
		TemplateDTO template = templateRestService.getDefaultTemplate(parms);
		return template.getItemId();
	}

	/**
	 * A single JSON object is wrapped in a one-element list, and null or any other type gives an
	 * empty list. The empty list is immutable. An array element that is not a JSONObject throws
	 * ClassCastException.
	 */
	protected List<JSONObject> parseJSONObjects(Object obj) {
		List<JSONObject> emptyList = Collections.emptyList();
		if (null == obj) {
			return emptyList;
		}
		List<JSONObject> list = null;
		if (obj instanceof JSONArray) {
			JSONArray array = (JSONArray) obj;
			list = new ArrayList<JSONObject>(array.size());
			Iterator<?> iterator = array.iterator();
			while (iterator.hasNext()) {
				list.add((JSONObject) iterator.next());
			}
			return list;
		}
		if (obj instanceof JSONObject) {
			list = new ArrayList<JSONObject>(1);
			list.add((JSONObject) obj);
			return list;
		}
		return emptyList;
	}

	/**
	 * The coverage node is typed, shaped and given its provider, project area and title before its
	 * attributes are added. It is linked to the parent resource last. Each attribute value becomes
	 * its own URI under the lab management namespace.
	 */
	protected void addCoverageToResource(Resource resource, IOslcServiceUri uri, String coverageUri, PlatformCoverage coverage,
			IProcessServerService processService, IOslcService oslcService) throws TeamRepositoryException {
		Model model = resource.getModel();
		Resource coverageResource = model.createResource(coverageUri);
		coverageResource.addProperty(RDF.type, model.createResource("http://galbenia.net/ns/qm/rqm#PlatformCoverage"));
		String coverageShapeUri = createLocalResourceShapeUri(oslcService, uri, "PlatformCoverage");
		coverageResource.addProperty(model.createProperty("http://open-services.net/ns/core#", "instanceShape"),
				model.createResource(coverageShapeUri));
		addServiceProvider(coverageResource, uri, oslcService);
		addProjectAreaToResource(uri, coverageResource, processService);
		coverageResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "title"), coverage.getName());

		for (String value : coverage.getDatabases()) {
			createCoverageAttrsResource(coverageResource, uri, value, CoverageAttribute.DATABASE, processService);
		}
		for (String value : coverage.getOperatingSystems()) {
			createCoverageAttrsResource(coverageResource, uri, value, CoverageAttribute.OPERATING_SYSTEM, processService);
		}
		for (String value : coverage.getAppServers()) {
			createCoverageAttrsResource(coverageResource, uri, value, CoverageAttribute.APPLICATION_SERVER, processService);
		}
		for (String value : coverage.getBrowsers()) {
			createCoverageAttrsResource(coverageResource, uri, value, CoverageAttribute.BROWSERS, processService);
		}
		for (String value : coverage.getAdapters()) {
			createCoverageAttrsResource(coverageResource, uri, value, CoverageAttribute.TEST_ADAPTER, processService);
		}
		for (String value : coverage.getCpus()) {
			createCoverageAttrsResource(coverageResource, uri, value, CoverageAttribute.CPU, processService);
		}
		for (String value : coverage.getAgents()) {
			createCoverageAttrsResource(coverageResource, uri, value, CoverageAttribute.MANAGEMENT_AGENGT, processService);
		}
		resource.addProperty(model.createProperty("http://galbenia.net/ns/qm/rqm#", "platformCoverage"), coverageResource);
	}

	private void createCoverageAttrsResource(Resource resource, IOslcServiceUri uri, String value, CoverageAttribute attribute,
			IProcessServerService processService) throws TeamRepositoryException {
		// Null attribute values are skipped rather than producing a URI that ends in "/".
		if (null == value) {
			return;
		}
		try {
			Model model = resource.getModel();
			String typeUri = new StringBuilder("http://galbenia.net/ns/qm/rqm/labmanagement#").append(attribute.getType()).toString();
			// The value is URL-encoded so that it forms a single path segment. For example,
			// "Windows 10" becomes "Windows+10".
			String attributeUri = new StringBuilder(typeUri).append("/").append(URLEncoder.encode(value, "UTF-8")).toString();
			Resource attrResource = model.createResource(attributeUri);
			Property property = model.createProperty("http://galbenia.net/ns/qm/rqm/labmanagement#", attribute.getPropertyName());
			resource.addProperty(property, attrResource);
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported, but the checked exception still has to be rethrown as the
			// service's own exception type.
			throw new TeamRepositoryException(e);
		}
	}

	/**
	 * Local resources have no shape of their own. Their shape is a fragment of the master item
	 * type's shape, for example "<test plan shape>#KeyDate". Names not listed here pass a null
	 * master item type.
	 */
	protected String createLocalResourceShapeUri(IOslcService oslcService, IOslcServiceUri resourceShapeUri, String localResourceName) {
		IItemType masterItemType = null;
		if (localResourceName.equals("Category") || localResourceName.equals("CategoryType") || localResourceName.equals("E-Signature")
				|| localResourceName.equals("TestPhase") || localResourceName.equals("PlanDetail") || localResourceName.equals("KeyDate")
				|| localResourceName.equals("QualityApproval") || localResourceName.equals("ApprovalDescriptor")
				|| localResourceName.equals("Approval") || localResourceName.equals("Comment") || localResourceName.equals("Risk")
				|| localResourceName.equals("RiskFactor") || localResourceName.equals("ObjectiveStatusGroup")
				|| localResourceName.equals("ObjectiveStatus") || localResourceName.equals("Objective")
				|| localResourceName.equals("RichTextSection") || localResourceName.equals("Snapshot")) {
			masterItemType = IVersionedTestPlan.ITEM_TYPE;
		} else if (localResourceName.equals("Variable") || localResourceName.equals("TestCaseRecordSelectionCriteria")
				|| localResourceName.equals("RecordSelectionCriteria")) {
			masterItemType = IVersionedTestCase.ITEM_TYPE;
		} else if (localResourceName.equals("TestSuiteElement")) {
			masterItemType = IVersionedTestSuite.ITEM_TYPE;
		} else if (localResourceName.equals("ChannelScript")) {
			masterItemType = IKeyword.ITEM_TYPE;
		} else if (localResourceName.equals("TestExecutionSuiteElement")) {
			masterItemType = IExecutionResultGroup.ITEM_TYPE;
		} else if (localResourceName.equals("TestExecutionSuiteScriptElement")) {
			masterItemType = IExecutionResultGroup.ITEM_TYPE;
		} else if (localResourceName.equals("TestDataVariable")) {
			masterItemType = IDatapool.ITEM_TYPE;
		} else if (localResourceName.equals("LabResourceDescription") || localResourceName.equals("PlatformCoverage")) {
			masterItemType = TEST_ENVIRONMENT_ITEM_TYPE;
		}
		return oslcService.createResourceShapeUri(resourceShapeUri.getProjectAreaHandle(), masterItemType) + "#" + localResourceName;
	}

	/**
	 * We DO support creation
	 * 
	 * @return always true
	 */
	public boolean isCreationSupport() {
		return true;
	}

	/**
	 * Always true. Subclass can override it if it does NOT support query.
	 * 
	 * @return true if it supports query; false if it does not support query.
	 */
	public boolean isQuerySupport() {
		return true;
	}

	/**
	 * Return the resolved OSLC uri of a reference resource. If the resource has a URI, it is returned as is. Otherwise the resource is
	 * created through the lifecycle manager of its item type and the URI of the created resource is returned.
	 * <p/>
	 * Subclass can overwrite this method if there is customized logic.
	 * 
	 * @param uri
	 *            OSLC service URIs
	 * @param resource
	 *            reference resource
	 * @param itemType
	 *            resource item type
	 * @return resolved OSLC uri, or null if resource or itemType is null
	 * @throws TeamRepositoryException
	 */
	public IOslcServiceUri resolveOslcUri(IOslcServiceUri uri, Resource resource, IItemType itemType) throws TeamRepositoryException {
		if (resource == null || itemType == null) {
			return null;
		}

		IOslcService oslcService = getService(IOslcQmService.class);
		/**
		 * If there is an external URI, we just return it without querying.
		 */
		if (resource.isURIResource()) {
			// A URI resource is returned as it is, without a lookup. Only blank nodes lead to
			// creation.
			return oslcService.createUri(resource.getURI());
		}

		IOslcLifecycleManager lifecycleManager = oslcService.getLifecycleManager(itemType);

		/**
		 * Otherwise create a new resource and return its resolved OSLC URI.
		 */
		IOslcServiceUri factoryUri = oslcService.createFactoryUri(uri.getProjectAreaHandle(), itemType);

		// The new resource is created through the factory of the same project area as the incoming
		// URI.
		return lifecycleManager.create(factoryUri, resource);
	}

	private boolean shouldAddPropertyToResource(IOslcServiceUri uri, Resource resource, String property) {
		IOslcPropertyList propertyList = uri.getPropertyList();
		// A property is added only if neither the property list nor the select excludes it. A null
		// or empty list places no restriction.
		IOslcPropertyList select = uri.getSelect();
		// When client provides propertyList parameter, we add only in the propertyList
		return !(propertyList != null && !propertyList.isEmpty() && !propertyList.hasProperty(property))
				&& !(select != null && !select.isEmpty() && !select.hasProperty(property));
	}

}
