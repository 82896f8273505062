package com.ibm.rqm.oslc;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.ReifiedStatement;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.ibm.rqm.common.service.util.LinkIndexUtil;
import com.ibm.rqm.defects.service.internal.rest.ICmIntegrationRestService;
import com.ibm.rqm.execution.common.ITestcaseExecutionRecord;
import com.ibm.rqm.execution.common.ITestcaseExecutionRecordHandle;
import com.ibm.rqm.history.common.service.IAuditEventService;
import com.ibm.rqm.integration.common.IIntegrationServiceURI;
import com.ibm.rqm.integration.service.IIntegrationService;
import com.ibm.rqm.oslc.common.IMultivaluedPropertyManager;
import com.ibm.rqm.oslc.common.IOslcLifecycleManager;
import com.ibm.rqm.oslc.common.IOslcProperty;
import com.ibm.rqm.oslc.common.IOslcPropertyList;
import com.ibm.rqm.oslc.common.IOslcServiceUri;
import com.ibm.rqm.oslc.common.OlscMissingConfigurationRequestException;
import com.ibm.rqm.oslc.common.OslcInvalidXMLException;
import com.ibm.rqm.oslc.common.OslcLifecycleOperationException;
import com.ibm.rqm.oslc.common.OslcUnsupportedLinkTypeException;
import com.ibm.rqm.oslc.configmanagement.util.ConfigUtil;
import com.ibm.rqm.oslc.internal.util.UriUtils;
import com.ibm.rqm.oslc.service.OslcNamespacePrefixMapper;
import com.ibm.rqm.oslc.service.internal.integration.handler.util.CustomAttributeUtil;
import com.ibm.rqm.planning.common.ICustomAttribute;
import com.ibm.rqm.planning.common.model.ItemScope;
import com.ibm.rqm.planning.common.model.query.BaseCategoryQueryModel;
import com.ibm.rqm.planning.common.service.IColumnMappingService;
import com.ibm.rqm.planning.common.service.rest.ICustomAttributeRestService;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Base class for OSLC lifecycle managers. It resolves categories, rejects non-local link types
 * when PLE is enabled, validates requested properties including custom attributes, and reads and
 * deletes change request links.
 */
public abstract class AbstractOslcLifecycleManager<T> extends AbstractService implements IMultivaluedPropertyManager<T>, IOslcConstants {

	/**
	 * Carries the UUIDs to add and to remove for a multivalued property. Either array may be
	 * unset.
	 */
	protected class AddRemoveDetails {
		public String[] addUUIDs;
		public String[] removeUUIDs;
    }
	
    /**
     * Per-instance mapper used by checkProperty. Link type checks use the static getNamespaceUri
     * instead.
     */
    protected final OslcNamespacePrefixMapper prefixMapper = new OslcNamespacePrefixMapper();

    /**
     * Get the UUIDs for the category specified in the given resource.
     * 
     * @param resource
     *            OSLC resource containing a category
     * @param projectArea
     *            The project area
     * @param categoryScope
     *            The category service identifier scope which corresponds with the requested resource type.
     * @param querySvc
     *            project item query service
     * @param integrationSvc
     *            integration service used to resolve category resource URLs
     * 
     * @return List of category UUIDs or empty if there are no categories
     * @throws OslcLifecycleOperationException
     *             if the category is not defined in the project area or cannot be determined from the model
     * @throws TeamRepositoryException
     *             if the category query fails
     */
    protected List<String> getCategoryUUIDs(Resource resource, IProjectAreaHandle projectArea, String categoryScope, IQueryService querySvc, IIntegrationService integrationSvc) throws OslcLifecycleOperationException,
            TeamRepositoryException {
        Model model = resource.getModel();

        // Look for the category property, and get the values if it exists
        Property p = model.createProperty("http://galbenia.net/ns/qm/rqm#", "category");
        // With no rqm:category statements the loop never runs and the result is an empty list.
        List<Statement> statements = model.listStatements(resource, p, (RDFNode) null).toList();
        List<String> categoryUUIDs = new ArrayList<String>();

        BaseCategoryQueryModel.CategoryQueryModel queryModel = BaseCategoryQueryModel.CategoryQueryModel.ROOT;
        // Each category statement gets its own query because the predicate is extended per
        // statement with that category's handle or its title/subject pair.
        for (Statement statement : statements) {
        	List<Object> params = new ArrayList<Object>();
            IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(queryModel);
            // The three string args are filled in creation order by params 102-104, so the query
            // reads: the category's scope is categoryScope, or its scope is "Global" and its
            // global scope name is the artifact type's name. The params list must stay in the same
            // order as the newXArg calls, including those appended at 115 or 147.
            IPredicate predicate = queryModel.projectArea()._eq(query.newItemHandleArg())._and(
            						queryModel.categoryType().scope()._eq(query.newStringArg())._or(
            								queryModel.categoryType().scope()._eq(query.newStringArg())._and(
            										queryModel.categoryType().globalScope().name()._eq(query.newStringArg()))));
            
            params.add(projectArea);
            params.add(categoryScope);
            params.add("Global");
            params.add(IColumnMappingService.ArtifactType.getType(categoryScope).name());

            Resource categoryResource = null;
            try {
	            categoryResource = statement.getObject().asResource();
	            if (categoryResource.isURIResource())
	            {
	            	String categoryURI = categoryResource.getURI();
	            	URI categoryItemURI = URI.create(categoryURI);
	            	IIntegrationServiceURI categoryUri = integrationSvc.resolveHref(categoryItemURI);
	            	IItemHandle categoryHandle = integrationSvc.resolve(categoryUri);
	            	predicate = predicate._and(queryModel._eq(query.newItemHandleArg()));
	                params.add(categoryHandle);
	            }
	            else
	            {
		            String categoryType = null;
		            String categoryValue = null;
		            // can't allow more than 1, but allow caller to define more than one and pick off the first
		            Property titleProperty = model.createProperty("http://purl.org/dc/terms/", "title");            
		            StmtIterator iter = model.listStatements(categoryResource, titleProperty, (RDFNode) null);
		            if (iter.hasNext()) {
		                categoryType = iter.nextStatement().getString();
		            }
		            else
		            {
		            	throw new OslcInvalidXMLException("Category is missing a dcterms:title property");
		            }
		            
		            p = model.createProperty("http://purl.org/dc/terms/", "subject");
		            iter = model.listStatements(categoryResource, p, (RDFNode) null);
		            if (iter.hasNext()) {
		                categoryValue = iter.nextStatement().getString();
		            }
		            else
		            {
		            	throw new OslcInvalidXMLException("Category is missing a dcterms:subject property");
		            }
		            if (categoryType == null || categoryValue == null)
		            {
		            	throw new OslcInvalidXMLException("category properties must either provide a resource URL or an inline Category resource with a dcterms:title and dcterms:subject");
		            }
		            
		            predicate = predicate._and(queryModel.categoryType().name()._eq(query.newStringArg()))
		            			._and(queryModel.name()._eq(query.newStringArg()));
		            params.add(categoryType);
		            params.add(categoryValue);
		            
	            }
	            
            } 
            catch (Exception e)
            {
            	// This catch also wraps the specific title and subject exceptions thrown above, so
            	// every failure here reaches the caller with the general message and the original
            	// exception as its cause. A literal category value fails at asResource() and ends
            	// up here too.
            	throw new OslcInvalidXMLException("category properties must either provide a resource URL or an inline Category resource with a dcterms:title and dcterms:subject", e);
            }
            
            query.filter(predicate);
            query.distinct();
            IItemQueryPage page = querySvc.queryItems(query, params.toArray(new Object[params.size()]), Integer.MAX_VALUE);

            // A single unresolvable category fails the whole call, so callers never get a partial
            // list.
            if (page.getResultSize() == 0)
            {
            	throw new OslcInvalidXMLException("the referenced category does not exist in the project area");
            }

            // Only the first match is used, and results come back in no stated order. Two
            // statements that resolve to the same category add the same UUID twice, because
            // nothing removes duplicates.
            categoryUUIDs.add(page.handlesAsArray()[0].getItemId().getUuidValue());
        }

        return categoryUUIDs;
    }

    /**
     * Used to check the requested property list and the statements of the request model for any link type
     * properties if PLE is enabled for a project area, and throw an OslcUnsupportedLinkTypeException if there
     * are any that are not local link types.
     * 
     * @param isPLEEnabledOnProjectArea
     *            whether PLE is enabled for the project area
     * @param propertyList
     *            the requested property list
     * @param stmtIter
     *            the statements of the request model
     * @param uri
     *            the uri of the requested resource
     * @throws OslcUnsupportedLinkTypeException
     * @throws OlscMissingConfigurationRequestException
     * @throws OslcLifecycleOperationException
     *             if a nested property list does not support nesting
     */
    public void checkForUnsupportedLinkTypeIfPLEEnabled(boolean isPLEEnabledOnProjectArea, IOslcPropertyList propertyList,
            StmtIterator stmtIter, IOslcServiceUri uri) throws OslcUnsupportedLinkTypeException, OslcLifecycleOperationException,
            OlscMissingConfigurationRequestException {

        if (isPLEEnabledOnProjectArea) {
            if (propertyList != null && !propertyList.isEmpty()) {
                for (IOslcProperty property : propertyList)
                {
                    String prefixedName = property.getPrefixedName();
                    if (!property.isWildcard()) {
                        // A non-wildcard name must have the form "prefix:local". With no colon,
                        // colonIndex is -1 and the substring on the next line throws.
                        int colonIndex = prefixedName.indexOf(':');
                        String propertyName = prefixedName.substring(colonIndex + 1);
                        String namespaceUri = OslcNamespacePrefixMapper.getNamespaceUri(prefixedName.substring(0, colonIndex));
                        // String.valueOf turns an unmapped prefix into the text "null". For
                        // example, "zz:foo" with zz unmapped becomes "nullfoo" instead of causing
                        // a NullPointerException.
                        StringBuilder strBuilder = new StringBuilder(String.valueOf(namespaceUri));
                        strBuilder.append(propertyName);
                        String fullPropertyName = strBuilder.toString();
                        checkForLinkTypePropertyIfPLEEnabled(uri, fullPropertyName);
                    }
                    
                    IOslcPropertyList nestedPropertyList = property.getNestedProperties();
                    if (nestedPropertyList != null) {
                        IOslcLifecycleManager<?> oslcLifecycleManager = getPropertyLifecycleManager(prefixedName);
                        if (oslcLifecycleManager != null) {
                            oslcLifecycleManager.checkForUnsupportedLinkTypeIfPLEEnabled(isPLEEnabledOnProjectArea,
                                nestedPropertyList, stmtIter, uri);
                        } else {
                            throw new OslcLifecycleOperationException(Messages.getClientString("LifecycleManagerInvalidProperty",
                                new Object[] { property }));
                        }
                    }
                }
            }

            // The same iterator is passed to nested managers above, and it can be read only once.
            // Whichever call drains it first checks every statement, and later loops find nothing
            // left. Only predicates are checked, never objects.
            while (stmtIter.hasNext()) {
                Statement stmt = stmtIter.nextStatement();
            	Property property = stmt.getPredicate();
            	checkForUnsupportedLinkTypeInRequestModelIfPLEEnabled(isPLEEnabledOnProjectArea, property, uri);
            }
        }
    }

    protected void checkForUnsupportedLinkTypeInRequestModelIfPLEEnabled(boolean isPLEEnabledOnProjectArea, Property property, 
			IOslcServiceUri uri) throws OslcUnsupportedLinkTypeException,
			OlscMissingConfigurationRequestException {
		
    	if (isPLEEnabledOnProjectArea) {

	    	String fullPropertyName = new StringBuilder(String.valueOf(property.getNameSpace())).append(property.getLocalName()).toString();
	    	checkForLinkTypePropertyIfPLEEnabled(uri, fullPropertyName);
    	}
	}

    protected void checkForLinkTypePropertyIfPLEEnabled(IOslcServiceUri uri, String fullPropertyName) throws OslcUnsupportedLinkTypeException,
    OlscMissingConfigurationRequestException {
		
    	// Only a recognised link type that is not local is rejected. Any other property passes.
    	if (LinkIndexUtil.isValidLinkType(fullPropertyName) && !LinkIndexUtil.isLocalLinkType(fullPropertyName)) {

			throw new OslcUnsupportedLinkTypeException(
				Messages.getClientString("LifecycleManagerPropertyUnsupported", new Object[] { fullPropertyName }),
				fullPropertyName);
		}
	}

    /**
     * Validates a property list. Logs a message for each invalid property.
     * 
     * @param uri
     *            the uri of the element to which the <code>propertyList</code> applies
     * @param propertyList
     *            the property list to be validated
     * @param model
     *            the model used to determine the custom attribute namespace prefix
     * @throws OslcLifecycleOperationException
     *             if a nested property list does not support nesting
     */
    public void validatePropertyList(IOslcServiceUri uri, IOslcPropertyList propertyList, Model model) throws OslcLifecycleOperationException {
        if (propertyList == null) {
            return;
        }

        // Fetched once per level. Nested managers fetch their own set for their own item scope.
        Set<String> customAttrPropsSet = getCustomAttrPropsSet(uri, model);

        for (IOslcProperty property : propertyList)
        {
            String propertyName = property.getPrefixedName();
            // Unsupported properties are only logged and never rejected. Wildcards and custom
            // attribute names count as supported.
            if (!property.isWildcard() && !isSupportedProperty(propertyName) && !customAttrPropsSet.contains(propertyName))
            {
            	this.getLog().info(Messages.getClientString("LifecycleManagerInvalidProperty", new Object[] { property }));
            }

            IOslcPropertyList nestedPropertyList = property.getNestedProperties();
            if (nestedPropertyList != null) {
                IOslcLifecycleManager<?> oslcLifecycleManager = getPropertyLifecycleManager(propertyName);
                if (oslcLifecycleManager != null) {
                    oslcLifecycleManager.validatePropertyList(uri, nestedPropertyList, model);
                } else {
                    // A nested list needs a lifecycle manager for its parent property. Without one
                    // the request fails, because the nested names cannot be judged.
                    throw new OslcLifecycleOperationException(Messages.getClientString("LifecycleManagerInvalidProperty",
                        new Object[] { property }));
                }
            }
        }
    }

    public String[] getPropertiesForOslcRenderer() {
        // Returns null by default, so callers must handle null.
        return null;
    }

    public IOslcPropertyList getPartialPropertyList() {
        return null;
    }

    /**
     * Returns the prefixed property names of the custom attributes defined for the item scope of this
     * resource type in the project area of the given uri.
     * 
     * @param uri
     *            the uri of the resource
     * @param model
     *            the model used to determine the custom attribute namespace prefix
     * @return the set of prefixed custom attribute property names, empty if there are none
     * @throws OslcLifecycleOperationException
     *             if the custom attributes cannot be retrieved
     */
    protected Set<String> getCustomAttrPropsSet(IOslcServiceUri uri, Model model) throws OslcLifecycleOperationException {
        Set<String> propsSet = new HashSet<String>();
        
        ItemScope scope = getItemScope();
        // Resource types without an item scope have no custom attributes, so only
        // isSupportedProperty decides for them.
        if(scope == null) return propsSet;
        
        ICustomAttributeRestService.ParamsGetCustomAttributes getParams = new ICustomAttributeRestService.ParamsGetCustomAttributes();
        IProjectAreaHandle projectAreaHandle = uri.getProjectAreaHandle();
        getParams.processAreaUUID = projectAreaHandle.getItemId();
        getParams.scope = scope.getName();
        // Archived attributes are left out, so a property naming one is treated as unsupported.
        getParams.includeArchived = false;
        ICustomAttributeRestService attrRestSvc = (ICustomAttributeRestService) getService(ICustomAttributeRestService.class);
        try {
            ICustomAttribute[] attributes = attrRestSvc.getCustomAttributes(getParams);
            if (attributes.length > 0) {
                //for the name space we get that from the resource shape
                String customAttributeNSPrefix = getResourceShapeNSPrefix(uri, model);
                for (ICustomAttribute attribute : attributes) {
                    String attributeAsIdentifier = CustomAttributeUtil.generateValidOSLCIdentifier(attribute.getName());
                    // Stored as "prefix:identifier", the same form getPrefixedName() returns, so
                    // set lookups on prefixed names match.
                    propsSet.add(customAttributeNSPrefix + ":" + attributeAsIdentifier);
                }
            }
        } catch (TeamRepositoryException e) {
            String msg = Messages.getClientString("LifecycleManagerCustomAttributesGetError", new Object[] { uri.getItemType().getName(), projectAreaHandle.getItemId().getUuidValue()});
            throw new OslcLifecycleOperationException(msg, e);
        }

        return propsSet;
    }

    /**
     * For any OSLC Plan Item return the corresponding Plan Item Scope of that
     * Item.
     * <p>
     * If the resource type of this manager has no corresponding scope
     * <code>null</code> is returned.
     * @return the item scope, or <code>null</code>
     */
    protected ItemScope getItemScope() {
      
      // Returns null for any resource name not listed below, which means the type has no custom
      // attributes.
      String resourceName = UriUtils.getResourceName(this.getResourceType());
      
      if("TestPlan".equals(resourceName))
      {
          return ItemScope.TEST_PLAN_LITERAL;
      }
      else if("TestCase".equals(resourceName))
      {
          return ItemScope.TEST_CASE_LITERAL;
      }
      else if("TestScript".equals(resourceName))
      {
          return ItemScope.TEST_SCRIPT_LITERAL;
      }
      else if("TestScriptStep".equals(resourceName) || "TestScriptStepResult".equals(resourceName))
      {
          // Script steps and step results share the manual step scope, so they share custom
          // attributes.
          return ItemScope.MANUAL_STEP_LITERAL;
      }
      else if("TestSuite".equals(resourceName))
      {
          return ItemScope.TEST_SUITE_LITERAL;
      }
      else if("TestExecutionRecord".equals(resourceName) ||
    		  "AutomationPlan".equals(resourceName))
      {
          // Execution records and automation plans share one scope, and so do test results and
          // automation results at 390.
          return ItemScope.TESTCASE_EXECUTIONRECORD_LITERAL;
      }
      else if("TestSuiteExecutionRecord".equals(resourceName))
      {
          return ItemScope.TESTSUITE_EXECUTIONRECORD_LITERAL;
      }
      else if("TestResult".equals(resourceName) || 
    		  "AutomationResult".equals(resourceName))
      {
          return ItemScope.TESTCASE_RESULT_LITERAL;
      }
      else if("TestSuiteResult".equals(resourceName))
      {
          return ItemScope.TESTSUITE_RESULT_LITERAL;
      }
      
      return null;
    }
    
    /**
     * Returns the test case execution record identified by the given uri.
     * Records that are in the state of being archived but still waiting cleanup will not be returned.
     * 
     * @param uri
     *            the uri of the test case execution record
     * @return the test case execution record
     * @throws TeamRepositoryException 
     */
    protected ITestcaseExecutionRecord getTestExecutionRecord(IOslcServiceUri uri) 
    		throws TeamRepositoryException
    {
    	IRepositoryItemService repositoryItemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
        ITestcaseExecutionRecordHandle terHandle = (ITestcaseExecutionRecordHandle) ITestcaseExecutionRecord.ITEM_TYPE
    			.createItemHandle(uri.getItemId(), uri.getStateId());
        ITestcaseExecutionRecord ter = null;
        try {
	    	// With no state id the current item is fetched; otherwise the specific state named in
	    	// the uri is fetched.
	    	if (uri.getStateId() == null)
	    	{
	    	ter = (ITestcaseExecutionRecord) repositoryItemService.fetchItem(terHandle, IRepositoryItemService.COMPLETE);
	    	}
	    	else
	    	{
		    ter = (ITestcaseExecutionRecord) repositoryItemService.fetchState(terHandle, IRepositoryItemService.COMPLETE);
	    	}
        } catch (ClassCastException cce) {
        	throw new TeamRepositoryException(cce);
        }

    	// An archived record counts as missing unless it is a snapshot clone. The caller then gets
    	// ItemNotFoundException and never the archived item.
    	if (ter == null || (ter.isArchived() && !ter.isClonedForSnapshot()))
    	{
    		throw new ItemNotFoundException("TestExecutionRecord not found with id " + uri.getItemId());
    	}
    	return ter;
    }


    /**
     * Determine if the recieved property is supported or not
     * 
     * @param m
     *            The model that the Property belongs to
     * @param p
     *            The Property
     * @param customAttrPropsSet
     *            The prefixed names of the custom attribute properties
     * @return True if the Property is supported, otherwise False.
     */
    protected boolean checkProperty(Model m, Property p, Set<String> customAttrPropsSet) {
        String namespace = p.getNameSpace();
        String name = p.getLocalName();
        // The mapper's preferred prefix takes precedence over the model's own prefix. If neither
        // maps the namespace, the name becomes "null:local" and is reported unsupported.
        String prefix = prefixMapper.getPreferredPrefix(namespace, namespace, true);
        if (prefix == null) {
            prefix = m.getNsURIPrefix(namespace);
        }

        StringBuilder fullPropName = new StringBuilder();
        fullPropName.append(prefix);
        fullPropName.append(":");
        fullPropName.append(name);
        // Properties in the RDF namespace, such as rdf:type, are always accepted.
        if (!"http://www.w3.org/1999/02/22-rdf-syntax-ns#".equals(namespace)
                && !isSupportedProperty(fullPropName.toString())
                && !customAttrPropsSet.contains(fullPropName.toString())) {
            getLog().info(Messages.getClientString("LifecycleManagerInvalidProperty", new Object[] { fullPropName.toString() }));
            return false;
        }
        return true;
    }
    
    /**
     * Adds a label to a statement
     * 
     * @param linkStatement
     *            the statement that identifies the link
     * @param label
     *            the label to associate with the statement
     * @param model
     *            the model to which the link statement belongs
     */
    protected void addLinkLabel(Statement linkStatement, String label, Model model)
    {
        // Null, empty or whitespace-only labels add nothing.
        if(label != null && label.trim().length() >= 1)
        {
            Property titleProperty = model.createProperty("http://purl.org/dc/terms/", "title");
            // The title is attached to the reified statement, meaning the link itself, and not to
            // the link target. Reification also adds the rdf:Statement triples to the model.
            ReifiedStatement reifiedStatement = linkStatement.createReifiedStatement();
            // HTML entities are decoded before storing, so "A &amp; B" is stored as "A & B".
            reifiedStatement.addProperty(titleProperty, StringEscapeUtils.unescapeHtml4(label));
        }
    }
    
    
    /**
	* Returns the change request link URIs of the given link property of the resource.
	* 
	* @param uri
	* 	the uri of the resource
	* @param linkProperty
	*     The change request link property name.
	* 
	* @return The change request URI String array
	* 
	* @throws OslcLifecycleOperationException
	*             Signals that an error has occurred while reading the resource.
	* @throws TeamRepositoryException
	*             Signals that an error has occurred while reading the resource.
    */
	protected String[] getCRLinks(IOslcServiceUri uri, String linkProperty)
			throws OslcLifecycleOperationException, TeamRepositoryException {
		
		Resource resource = (Resource)read(uri, false);
		Model model = resource.getModel();
		// linkProperty is a local name in the OSLC QM namespace.
		Property p = model.createProperty("http://open-services.net/ns/qm#", linkProperty); 

		// Collect the URIs of all the change request links of the resource
		List<Statement> crStatements = model.listStatements(resource, p, (RDFNode) null).toList();
		// The array has one slot per link statement and is empty when there are none.
		String[] wiRefs = new String[crStatements.size()];

		if (crStatements.size() > 0) {
			for (int i=0; i < crStatements.size(); i++)
			{
				Statement stmt = crStatements.get(i);
				// A literal object makes getResource() throw. A blank-node object has no URI and
				// leaves a null entry in the array.
				Resource linkObject = stmt.getResource();
				String url = linkObject.getURI(); // Get the URL of the linked change request
				wiRefs[i] = url;		
			}
		}
		return wiRefs;
	}

	/**
	* Deletes the CM Integration change request links of the given item and records an audit event for each.
	* 
	* @param itemHandle
	*            the item handle of the item whose links are to be deleted
	* @param linkType
	*            the link type of the links to delete
	* @param linkProperty
	*            the link property name, used in log messages
	* @param wiRefs
	*            the change request URIs of the links to delete
	* 
	* @throws OslcLifecycleOperationException
	*             Signals that an error has occurred while deleting the links.
	* @throws TeamRepositoryException
	*             Signals that an error has occurred while getting the services.
	*/
	protected void deleteCmIntegrationCRLinks(IItemHandle itemHandle, String linkType, String linkProperty, String[] wiRefs)
			throws OslcLifecycleOperationException, TeamRepositoryException 
	{

		// wiRefs must not be null. An empty array makes no service calls and writes no audit
		// events.
		if (wiRefs.length > 0) {
			
			ICmIntegrationRestService cmIntSvc = (ICmIntegrationRestService) getService(ICmIntegrationRestService.class);
			IAuditEventService  auditSvc = (IAuditEventService)getService(IAuditEventService.class);
			
			String itemUUID = itemHandle.getItemId().getUuidValue();
			ICmIntegrationRestService.ParamsPostDeleteLink deleteParms = new ICmIntegrationRestService.ParamsPostDeleteLink();
			deleteParms.itemIdOrURI = itemUUID;
			deleteParms.linkType = linkType;
			deleteParms.defectURIArray = wiRefs;
			
			try{
				// All links are deleted in one call. Audit events are written only after it
				// succeeds.
				cmIntSvc.postDeleteLink(deleteParms);
				
				for (String uri : wiRefs )
				{
					// Audit Log the Clear of records
				    String eventS =  Messages.getServerString("LifecycleManagerClearedLink", new Object[]{linkType, uri});		
					auditSvc.createEvent(itemHandle, eventS);
				}
			} 
			catch (Exception e){
				getLog().debug("failed to delete "+linkProperty+" change request link");
				getLog().debug(itemHandle.getItemType().getName() + " UUID: " + itemUUID);
				for (String wiRef : wiRefs){
					
					getLog().debug(linkProperty + " URI: " + wiRef);
				}
				throw new OslcLifecycleOperationException(e);
			}
		}
	    return;
	}
    public Model getResourceShape(IOslcServiceUri resourceShapeUri) {
        // Resource and creation shapes differ only in this flag.
        return getResourceShape(resourceShapeUri, true);
    }

    public Model getCreationShape(IOslcServiceUri creationShapeUri) {
        return getResourceShape(creationShapeUri, false);
    }

    protected String createComponentResourceShapeUri() {
        return ConfigUtil.getInstanceShapePath(getPublicRepositoryURL(), "com.ibm.team.vvc.Component");
    }

    protected String createResourceShapeUri(IProjectAreaHandle projectAreaHandle, IItemType itemType) {
        return getOslcService().createResourceShapeUri(projectAreaHandle, itemType);
    }

    protected String createResourceShapeUri(IOslcServiceUri uri) {
        return createResourceShapeUri(uri.getProjectAreaHandle(), uri.getItemType());
    }

    protected String createCustomAttributeResourceShapeUri(IProjectAreaHandle projectAreaHandle, IItemType itemType, String attributeId) {
        // The attribute id becomes a fragment of the item type's shape URI. For example, shape URI
        // ".../shape" and id "a1" give ".../shape#a1".
        return createResourceShapeUri(projectAreaHandle, itemType) + "#" + attributeId;
    }
}
