package com.ibm.rqm.oslc;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rational.test.lm.common.util.ModeledItemTypes;
import com.ibm.rqm.buildintegration.common.IBuildDefinition;
import com.ibm.rqm.buildintegration.common.IBuildRecord;
import com.ibm.rqm.common.service.util.RepositoryUtils;
import com.ibm.rqm.datapool.common.IDatapool;
import com.ibm.rqm.execution.common.IExecutionElementResult;
import com.ibm.rqm.execution.common.IExecutionRequest;
import com.ibm.rqm.execution.common.IToolAdapter;
import com.ibm.rqm.execution.common.model.ExecutionResult;
import com.ibm.rqm.execution.common.model.ExecutionResultGroup;
import com.ibm.rqm.execution.common.model.TestSuiteExecutionRecord;
import com.ibm.rqm.execution.common.model.TestcaseExecutionRecord;
import com.ibm.rqm.integration.common.IntegrationServiceURIException;
import com.ibm.rqm.integration.service.IIntegrationService;
import com.ibm.rqm.keyword.common.IKeyword;
import com.ibm.rqm.oslc.common.IMultivaluedPropertyManager;
import com.ibm.rqm.oslc.common.IOslcPropertyList;
import com.ibm.rqm.oslc.common.IOslcService;
import com.ibm.rqm.oslc.common.IOslcServiceUri;
import com.ibm.rqm.oslc.common.OslcServiceUriException;
import com.ibm.rqm.planning.common.IAttachment;
import com.ibm.rqm.planning.common.ICategory;
import com.ibm.rqm.planning.common.ICategoryHandle;
import com.ibm.rqm.planning.common.ICategoryType;
import com.ibm.rqm.planning.common.ICategoryTypeHandle;
import com.ibm.rqm.planning.common.IExecutionElement2;
import com.ibm.rqm.planning.common.IVersionableItem;
import com.ibm.rqm.planning.common.IVersionableItemHandle;
import com.ibm.rqm.planning.common.model.TestCase;
import com.ibm.rqm.planning.common.model.TestPlan;
import com.ibm.rqm.planning.common.model.TestSuite;
import com.ibm.rqm.planning.common.model.VersionedExecutionScript;
import com.ibm.rqm.planning.common.model.VersionedTestCase;
import com.ibm.rqm.planning.common.model.VersionedTestPlan;
import com.ibm.rqm.planning.common.model.VersionedTestSuite;
import com.ibm.rqm.planning.common.service.rest.ICategoryRestService;
import com.ibm.rqm.planning.common.service.rest.ICategoryTypeRestService;
import com.ibm.rqm.process.repo.ProcessAreaRepository;
import com.ibm.rqm.string.StringUtils;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Base for OSLC lifecycle managers. It builds Jena RDF for resource shapes, categories, service
 * providers, access control and reportable resource URLs.
 */
public abstract class AbstractOslcLifecycleManager<T> extends AbstractService implements
        IMultivaluedPropertyManager<T>, IOslcConstants {

	/**
	 * Adds one per-type category property (rqm_qm:category<typeUUID>) for each category type of
	 * the item type. It then adds the shared CategoryResource shape and a legacy rqm_qm:category
	 * property whose allowed values span all types. A TeamRepositoryException is logged as a
	 * warning, and the shape is left with whatever was already added.
	 */
	public void createCategoryShapeProperty(Resource resourceShapeResource,
	        IOslcServiceUri resourceShapeUri, IItemType itemType,
	        ICategoryTypeRestService categoryTypeRestService,
	        ICategoryRestService categoryRestService,
	        IIntegrationService integrationService,
	        IRepositoryItemService itemService, IOslcService oslcService,
	        IProcessServerService processService)
	{
		try {
			ICategoryTypeRestService.ParamsGetCategoryTypes categoryTypeGetParams = new ICategoryTypeRestService.ParamsGetCategoryTypes();
			categoryTypeGetParams.processAreaUUID = resourceShapeUri
			        .getProjectAreaHandle().getItemId().getUuidValue();
			categoryTypeGetParams.itemType = itemType.getName();
			ICategoryType[] categoryTypes = categoryTypeRestService
			        .getCategoryTypes(categoryTypeGetParams);

			Map<UUID, List<ICategory>> orderedCategoriesbyType = new HashMap<UUID, List<ICategory>>();

			// When the REST service returns null, no category properties are added at all, not
			// even the legacy union property.
			if (categoryTypes != null) {
				for (ICategoryType categoryType : categoryTypes) {
					ICategoryRestService.ParamsGetCategories categoryGetparams = new ICategoryRestService.ParamsGetCategories();
					categoryGetparams.processAreaUUID = resourceShapeUri
					        .getProjectAreaHandle().getItemId().getUuidValue();
					categoryGetparams.typeItemId = categoryType.getItemId()
					        .getUuidValue();

					List<ICategory> categories = Arrays
					        .asList(categoryRestService
					                .getCategories(categoryGetparams));
					String propertyName = "rqm_qm:category"
					        + categoryType.getItemId().getUuidValue();

					List<String> allowedValues = getCategoryAllowedValues(
					        resourceShapeResource.getModel(), resourceShapeUri,
					        itemType, categories, integrationService,
					        oslcService);
					// Categories are recorded per type in the REST order, so the legacy
					// allowed-values computation can reuse them without fetching them again.
					orderedCategoriesbyType.put(categoryType.getItemId(),
					        categories);

					// Add an owl:sameAs statement to the resource shape
					String externalURI = categoryType.getExternalURI();
					// An owl:sameAs link is only emitted when the category type maps to an
					// external URI.
					if (StringUtils.isSet(externalURI)) {
						Model model = resourceShapeResource.getModel();
						Resource categoryResource = model
						        .createResource("http://galbenia.net/ns/qm/rqm#category"
						                + categoryType.getItemId()
						                        .getUuidValue());
						createSameAsPropertyURIResource(resourceShapeResource,
						        categoryResource, externalURI);
					}

					// Add the category type property shape to the associated
					// workitem
					// resource shape
					createResourceShapeProperty(true, resourceShapeResource,
					        propertyName, Messages.getServerString(
					                "LifecycleManagerCategory",
					                new Object[] { categoryType.getName() }),
					        "http://open-services.net/ns/core#Zero-or-many", false,
					        "http://open-services.net/ns/core#AnyResource",
					        "http://open-services.net/ns/core#Inline",
					        "http://galbenia.net/ns/qm/rqm#CategoryResource",
					        false, createLocalResourceShapeUri(oslcService,
					                resourceShapeUri,
					                "CategoryResource"),
					        null,
					        allowedValues.toArray(new String[allowedValues
					                .size()]));
				}

				// Create the QM category type as a named resource shape.
				createCategoryResourceShape(resourceShapeResource.getModel(),
				        oslcService, resourceShapeUri, true);

				// Create the QM category as a property shape associated to the
				// workitem
				// resource shape as a union of RQM category types
				createResourceShapeProperty(true, resourceShapeResource,
				        "rqm_qm:category", "http://open-services.net/ns/core#Zero-or-many", false,
				        "http://open-services.net/ns/core#AnyResource",
				        "http://open-services.net/ns/core#Inline",
				        "http://galbenia.net/ns/qm/rqm#Category", false,
				        createLocalResourceShapeUri(oslcService, resourceShapeUri,
				                "Category"), null,
				        getCategoryLegacyAllowedValues(
				                resourceShapeResource.getModel(), resourceShapeUri,
				                itemType, categoryRestService, categoryTypes,
				                orderedCategoriesbyType, integrationService,
				                itemService, oslcService, processService));
			}
		} catch (TeamRepositoryException e) {
			getLog().warn(Messages.getClientString(
			        "LifecycleManagerCategoryNotFound", new Object[] {
			                itemType.getName(),
			                resourceShapeUri
			                        .getProjectAreaHandle().getItemId()
			                        .getUuidValue() }), e);
		}
	}

	/**
	 * Builds one value resource per category and returns their URIs with a trailing '#', in input
	 * order. A category whose URI cannot be built is logged and left out, so the result may be
	 * shorter than the input.
	 */
	protected List<String> getCategoryAllowedValues(Model model,
	        IOslcServiceUri resourceUri, IItemType itemType,
	        List<ICategory> categories, IIntegrationService integrationService,
	        IOslcService oslcService)
	{
		ArrayList<String> categoryAllowedValues = new ArrayList<String>();
		for (ICategory category : categories) {
			try {
				Map<String, String[]> emptyMap = Collections.emptyMap();
				String categoryUri = integrationService.createUuidURI(
				        category.getProjectArea(), "category",
				        category.getItemId(), emptyMap).toString()
				        + "#";

				createCategoryValueShapeResource(categoryUri, category, model,
				        resourceUri);
				categoryAllowedValues.add(categoryUri);
			} catch (IntegrationServiceURIException e) {
				// Skip this category and log a warning
				getLog().warn(Messages.getClientString(
				        "LifecycleManagerCategoryUriError ",
				        new Object[] {
				                ":" + category.getName() + " UUID:"
				                        + category.getItemId().getUuidValue(),
				        resourceUri
				        .getProjectAreaHandle().getItemId()
				                        .getUuidValue() }), e);
			}
		}
		return categoryAllowedValues;
	}

	/**
	 * Describes one allowed category value: its rdf:type, instance shape, dcterms identifier and
	 * title, and owl:sameAs when an external URI is set. The value's identifier is its own URI.
	 */
	private Resource createCategoryValueShapeResource(String categoryUri,
	        ICategory category, Model model, IOslcServiceUri resourceUri)
	{
		String categoryShapeUri = createResourceShapeUri(resourceUri) + "#"
		        + "CategoryResource";

		Property identifierProperty = model.createProperty("http://purl.org/dc/terms/",
		        "identifier");
		Property titleProperty = model.createProperty("http://purl.org/dc/terms/",
		        "title");

		Resource valueResource = model.createResource(categoryUri);
		valueResource.addProperty(RDF.type,
		        model.createResource("http://galbenia.net/ns/qm/rqm#Category"));

		Property instanceShapeProperty = model.createProperty("http://open-services.net/ns/core#",
		        "instanceShape");

		valueResource.addProperty(instanceShapeProperty,
		        model.createResource(categoryShapeUri));

		valueResource.addLiteral(identifierProperty, categoryUri);
		valueResource.addLiteral(titleProperty, category.getName());

		if (category.getExternalURI() != null
		        && category.getExternalURI().length() > 0) {
			valueResource.addProperty(
			        model.createProperty("http://www.w3.org/2002/07/owl#", "sameAs"),
			        model.createResource(category.getExternalURI()));
			createExternalURIResource(model, category.getExternalURI());
		}

		return valueResource;
	}

	protected String getResourceTitle(String localName) {
		StringBuilder buffer = new StringBuilder();
		StringBuilder word = new StringBuilder();
		// Word scanning starts just after the first '#', or at index 0 when there is none, because
		// indexOf returns -1. For example, "rqm#testPlanId" scans "testPlanId".
		int pos = localName.indexOf('#') + 1;
		int length = localName.length();
		for (int i = pos; i < length; i++) {
			char ch = localName.charAt(i);
			// A word ends at an uppercase letter that is not the first scanned character, or at
			// the last character. Because of this, "testPlanId" is split as "test", "Plan", "I"
			// plus a final 'd'.
			if ((Character.isUpperCase(ch) && i > pos) || (i + 1 == length)) {
				if (buffer.length() > 0) {
					buffer.append(' ');
				}
				// The test uses word.length() + 1 because the current character still counts
				// toward the word's size when it is the last one. A word of three or more letters
				// is capitalized and a shorter one is lowercased. For example, "testPlanId"
				// becomes "Test Plan ID".
				if (word.length() + 1 > 3) {
					// More than 2 characters, so capitalize the first letter
					buffer.append((char) (Character.toUpperCase(word
					        .charAt(0))));
				} else if (word.toString().equals("I") && ch == 'd'
				        && i + 1 == length)
				{
					// This is the ID acronym
					buffer.append(word.charAt(0));
					ch = Character.toUpperCase(ch);
				} else {
					// Lowercase the first letter
					buffer.append((char) (Character.toLowerCase(word.charAt(0))));
				}

				// word.charAt(0) and substring(1) need a non-empty word. That only fails when the
				// last character is also the first scanned one, as with "x" or "rqm#x", which
				// throws StringIndexOutOfBoundsException.
				buffer.append(word.substring(1));
				if (i + 1 == length) {
					// The final character is appended directly and never starts a new word. That
					// is why single trailing capitals stay attached to the word before them.
					buffer.append(ch);
				} else {
					// Start a new word with this character
					word = new StringBuilder();
					word.append(ch);
				}
			} else {
				word.append(ch);
			}
		}
		return buffer.toString();
	}

	/**
	 * The handle overload uses the item UUID as the id. The int overload uses the decimal number.
	 */
	protected URI createReportableResourceUrl(IOslcServiceUri oslcUri,
	        IItemHandle handle)
	{
		return createReportableResourceUrl(oslcUri, handle.getItemId()
		        .getUuidValue());
	}

	protected URI createReportableResourceUrl(IOslcServiceUri oslcUri, int id) {
		return createReportableResourceUrl(oslcUri, String.valueOf(id));
	}

	/**
	 * Builds <public repo URL>service/<IIntegrationService name>/resources/<projectAreaUUID>/<type
	 * segment><id>. Most segments end in a urn prefix. Execution element results, datapools and
	 * configurations do not, so for those the id follows the slash directly.
	 */
	protected URI createReportableResourceUrl(IOslcServiceUri oslcUri,
	        String id)
	{
		StringBuilder sb = new StringBuilder();
		sb.append(getPublicRepositoryURL());
		sb.append("service/");
		sb.append(IIntegrationService.class.getCanonicalName());
		sb.append("/resources/");
		sb.append(oslcUri.getProjectAreaHandle().getItemId().getUuidValue());
		if (VersionedTestPlan.ITEM_TYPE.equals(oslcUri.getItemType())
		        || TestPlan.ITEM_TYPE.equals(oslcUri.getItemType()))
		{
			sb.append("/testplan/urn:com.ibm.rqm:testplan:");
		} else if (VersionedTestCase.ITEM_TYPE
		        .equals(oslcUri.getItemType())
		        || TestCase.ITEM_TYPE.equals(oslcUri.getItemType()))
		{
			sb.append("/testcase/urn:com.ibm.rqm:testcase:");
		} else if (VersionedExecutionScript.ITEM_TYPE
		        .equals(oslcUri.getItemType()))
		{
			sb.append("/executionscript/urn:com.ibm.rqm:executionscript:");
		} else if (TestcaseExecutionRecord.ITEM_TYPE.equals(oslcUri
		        .getItemType()))
		{
			sb.append("/executionworkitem/urn:com.ibm.rqm:executionworkitem:");
		} else if (TestSuiteExecutionRecord.ITEM_TYPE.equals(oslcUri
		        .getItemType()))
		{
			sb.append("/suiteexecutionrecord/urn:com.ibm.rqm:suiteexecutionrecord:");
		} else if (ExecutionResultGroup.ITEM_TYPE.equals(oslcUri
		        .getItemType()))
		{
			sb.append("/testsuitelog/urn:com.ibm.rqm:testsuitelog:");
		} else if (IExecutionRequest.ITEM_TYPE.equals(oslcUri
		        .getItemType()))
		{
			sb.append("/tasks/urn:com.ibm.rqm:tasks:");
		} else if (ExecutionResult.ITEM_TYPE.equals(oslcUri
		        .getItemType()))
		{
			sb.append("/executionresult/urn:com.ibm.rqm:executionresult:");
		} else if (IToolAdapter.ITEM_TYPE.equals(oslcUri
		        .getItemType()))
		{
			sb.append("/adapter/urn:com.ibm.rqm:adapter:");
		} else if (ModeledItemTypes.LAB_RESOURCE_ITEM_TYPE.equals(oslcUri
		        .getItemType()))
		{
			sb.append("/labresource/urn:com.ibm.rqm:labresource:");
		} else if (IAttachment.ITEM_TYPE.equals(oslcUri
		        .getItemType()))
		{
			sb.append("/attachment/urn:com.ibm.rqm:attachment:");
		} else if (VersionedTestSuite.ITEM_TYPE.equals(oslcUri
		        .getItemType())
		        || TestSuite.ITEM_TYPE.equals(oslcUri.getItemType()))
		{
			sb.append("/testsuite/urn:com.ibm.rqm:testsuite:");
		} else if (IKeyword.ITEM_TYPE.equals(oslcUri
		        .getItemType()))
		{
			sb.append("/keyword/urn:com.ibm.rqm:keyword:");
		} else if (IExecutionElement2.ITEM_TYPE.equals(oslcUri
		        .getItemType()))
		{
			sb.append("/executionscriptstep/urn:com.ibm.rqm:executionscriptstep:");
		} else if (IBuildDefinition.ITEM_TYPE.equals(oslcUri.getItemType())) {
			sb.append("/builddefinition/urn:com.ibm.rqm:builddefinition:");
		} else if (IBuildRecord.ITEM_TYPE.equals(oslcUri.getItemType())) {
			sb.append("/buildrecord/urn:com.ibm.rqm:buildrecord:");
		} else if (IExecutionElementResult.ITEM_TYPE.equals(oslcUri.getItemType())) {
			sb.append("/executionelementresult/");
		} else if (IDatapool.ITEM_TYPE.equals(oslcUri.getItemType())) {
			sb.append("/datapool/");
		} else if (ModeledItemTypes.ASSET_CONFIG_ITEM_TYPE.equals(oslcUri.getItemType())) {
			sb.append("/configuration/");
		} else {
			getLog().warn(
			        Messages.getClientString(
			                "LifecycleManagerUnrecognizedItemType",
			                new Object[] { oslcUri.getItemType() }));
		}
		sb.append(id);

		Map<String, String[]> paramMap = oslcUri.getRenderParams();
		// The configuration context is passed on only when exactly one value is present. Zero or
		// several values are dropped, and the value is appended without URL encoding.
		if (paramMap != null && paramMap.containsKey("oslc_config.context")) {
			String[] configurations = paramMap.get("oslc_config.context");
			if (configurations != null && configurations.length == 1) {
				sb.append("?" + "oslc_config.context" + "="
				        + configurations[0]);
			}
		}

		// URI.create throws IllegalArgumentException if the assembled text, including a
		// configuration value, is not a valid URI.
		URI reportableUri = URI.create(sb.toString());
		return reportableUri;
	}

	/**
	 * Determine the service provider that owns the given uri and add it to
	 * the resource
	 * 
	 * @param resource
	 * @param uri
	 * @param oslcService
	 */
	protected void addServiceProvider(Resource resource, IOslcServiceUri uri,
	        IOslcService oslcService)
	{
		Model model = resource.getModel();
		Property serviceProviderProperty = model.createProperty("http://open-services.net/ns/core#",
		        "serviceProvider");

		try {
			IOslcServiceUri spUri = oslcService.getServiceProviderUri(uri);
			Resource providerResource = model.createResource(spUri.toString());
			resource.addProperty(serviceProviderProperty, providerResource);
		} catch (Exception e) {
			// No service provider for this uri
		}
	}

	/**
	 * acp:accessControl is added unless a non-empty property list or select omits it. Both filters
	 * must allow it.
	 */
	protected void addAccessControl(Resource resource, IOslcServiceUri uri,
	        IOslcService oslcService) throws OslcServiceUriException
	{
		IOslcPropertyList propertyList = uri.getPropertyList();
		IOslcPropertyList select = uri.getSelect();
		if ((propertyList == null || propertyList.isEmpty() || propertyList
		        .hasProperty("acp:accessControl"))
		        && (select == null || select.isEmpty() || select
		                .hasProperty("acp:accessControl")))
		{
			addAccessControl(resource, uri.getProjectAreaHandle(), oslcService);
		}
	}

	protected void addAccessControl(
	        Resource resource,
	        IProjectAreaHandle projectAreaHandle,
	        IOslcService oslcService) throws OslcServiceUriException
	{
		IOslcServiceUri accessControlUri = oslcService
		        .createAccessControlUri(projectAreaHandle);

		Model model = resource.getModel();
		Resource acResource = model.createResource(accessControlUri.toString());
		Property accessControlProperty = model.createProperty(
		        "http://galbenia.net/ns/acp#", "accessControl");
		resource.addProperty(accessControlProperty, acResource);
	}

	/**
	 * Writes each non-archived category of a non-archived type twice. The first form is a per-type
	 * property pointing at "<uri>#". The second is a legacy rqm:category pointing at the plain URI
	 * and marked oslc:hidden false. Categories are grouped by type first, so each type is fetched
	 * only once. Handles that resolve to null are skipped.
	 */
	protected void addCategoriesToResource (List<ICategoryHandle> categoryHandles,
	                                        Resource resource,
	                                        IRepositoryItemService itemSvc,
	                                        IIntegrationService integrationSvc)
	                                                throws TeamRepositoryException
	{
	    Map<String, String[]> parameters = Collections.emptyMap();
	
	    Map<UUID, List<ICategory>> orderedCategoriesbyType = new HashMap<UUID, List<ICategory>>();
	    for (ICategoryHandle handle : categoryHandles){
	        ICategory category;
	        // Handles that already carry full state are used as they are, which avoids a
	        // repository fetch.
	        if (handle.hasFullState()) {
	            category = (ICategory) handle;
	        }
	        else {
	            category = (ICategory) getSubItemFromRepository(handle);
	        }

	        if (category != null) {
	            UUID typeItemId = category.getCategoryType().getItemId();
	            if (orderedCategoriesbyType.get(typeItemId) == null) { 
	                List<ICategory> categories = new ArrayList<ICategory>();
	                categories.add(category);
	                orderedCategoriesbyType.put(typeItemId, categories);
	            }
	            else {
	                orderedCategoriesbyType.get(typeItemId).add(category);
	            }
	        }
	    }
	    Set<UUID> categoryTypeItemIdSet =  orderedCategoriesbyType.keySet();
	    // The output order across types follows HashMap iteration order, not the input order.
	    // Within a type, the input order is kept.
	    for (UUID categoryTypeItemId : categoryTypeItemIdSet) {
	        ICategoryTypeHandle categoryTypeHandle = (ICategoryTypeHandle) ICategoryType.ITEM_TYPE
	                        .createItemHandle(categoryTypeItemId, null);
	        ICategoryType categoryType = (ICategoryType)getSubItemFromRepository(categoryTypeHandle);
	        if (categoryType != null && !categoryType.isArchived()) {
	            for (ICategory category : orderedCategoriesbyType.get(categoryTypeItemId)) {
	                if (!category.isArchived()) {
	                    String categoryUri = integrationSvc
	                                    .createUuidURI(
	                                                   category.getProjectArea(),
	                                                   "category",
	                                                   category.getItemId(),
	                                                   parameters)
	                                    .toString();
	                    Model model = resource.getModel();
	                    Resource categoryResource = model
	                                    .createResource(categoryUri + "#");
	
	                    Property categoryProperty = model
	                                    .createProperty("http://galbenia.net/ns/qm/rqm#",
	                                                    "category"
	                                                                    + categoryTypeItemId
	                                                                                    .getUuidValue());
	                    resource.addProperty(categoryProperty,
	                        categoryResource);
	
	                    // Add this again for legacy compatibility
	                    Resource legacyCategoryResource = model
	                                    .createResource(categoryUri);
	                    Property legacyCategoryProperty = model.createProperty(
	                        "http://galbenia.net/ns/qm/rqm#", "category");
	                    Property hidden = model.createProperty("http://open-services.net/ns/core#",
	                                    "hidden");
	                    legacyCategoryResource.addLiteral(hidden, false);
	                    resource.addProperty(legacyCategoryProperty,
	                        legacyCategoryResource);
	                }
	            }
	        }
	    }
	}

	/**
	 * Returns null when the handle is null, or when the item cannot be read because of denied
	 * permission or because it was not found. Other repository errors propagate.
	 */
	protected IProjectAreaHandle getProjectArea(IVersionableItemHandle handle, IRepositoryItemService itemService) throws TeamRepositoryException {
	
	    IProjectAreaHandle projectAreaHandle = null;
	    if (handle != null) {
	        try {
	            IVersionableItem item = (IVersionableItem) RepositoryUtils.fetchItem(itemService, handle, IRepositoryItemService.COMPLETE);
	            projectAreaHandle = ProcessAreaRepository.make(itemService).readProjectAreaProperty(item.getProcessArea());
	        } 
	        catch (PermissionDeniedException e) {
	            // ignore
	        } 
	        catch (ItemNotFoundException e) {
	            // ignore
	        }
	    }
	    return projectAreaHandle;
	}
}
