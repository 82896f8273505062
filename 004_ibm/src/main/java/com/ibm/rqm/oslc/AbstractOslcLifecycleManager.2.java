package com.ibm.rqm.oslc;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.ibm.rqm.common.service.util.LinkIndexUtil;
import com.ibm.rqm.integration.common.IIntegrationServiceURI;
import com.ibm.rqm.integration.service.IIntegrationService;
import com.ibm.rqm.oslc.common.IMultivaluedPropertyManager;
import com.ibm.rqm.oslc.common.IOslcLifecycleManager;
import com.ibm.rqm.oslc.common.IOslcProperty;
import com.ibm.rqm.oslc.common.IOslcPropertyList;
import com.ibm.rqm.oslc.common.IOslcService;
import com.ibm.rqm.oslc.common.IOslcServiceUri;
import com.ibm.rqm.oslc.common.OlscMissingConfigurationRequestException;
import com.ibm.rqm.oslc.common.OslcInvalidXMLException;
import com.ibm.rqm.oslc.common.OslcLifecycleOperationException;
import com.ibm.rqm.oslc.common.OslcUnsupportedLinkTypeException;
import com.ibm.rqm.oslc.internal.util.RdfUtils;
import com.ibm.rqm.oslc.service.OslcNamespacePrefixMapper;
import com.ibm.rqm.planning.common.ICategoryType;
import com.ibm.rqm.planning.common.model.query.BaseCategoryQueryModel;
import com.ibm.rqm.planning.common.service.IColumnMappingService;
import com.ibm.rqm.planning.common.service.rest.ICategoryTypeRestService;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.AbstractService;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Base for OSLC lifecycle managers of T. It supplies add/remove diffing of link lists, contributor
 * read/write, category lookup and the PLE link-type checks that subclasses share.
 */
public abstract class AbstractOslcLifecycleManager<T> extends AbstractService implements IMultivaluedPropertyManager<T>, IOslcConstants
{

  /**
   * Result of a list diff. Both arrays are always set, possibly empty, and isAddedOrRemoved is
   * true only when the two inputs differ as sets.
   */
  protected class AddRemoveDetails
  {
    public String[] addUUIDs;
    public String[] removeUUIDs;
    public boolean isAddedOrRemoved;
  }

  /**
   * Diffs two UUID lists. Duplicates are tested through sets but are not collapsed in the output,
   * so a value repeated in oldList is removed twice. With appendExisting, every new entry goes
   * into addUUIDs, yet isAddedOrRemoved still reflects only real changes. For example, new [a,b]
   * and old [b,c] give add [a] (or [a,b] when appending), remove [c] and true.
   */
  protected AddRemoveDetails getAddRemoveDetails(List<String> newList, List<String> oldList, boolean appendExisting)
  {
    AddRemoveDetails details = new AddRemoveDetails();
    
    // The set copies make each membership test constant time while the loops still walk the lists
    // in their original order.
    Set<String> newSet = new HashSet<String>(newList);
    Set<String> oldSet = new HashSet<String>(oldList);

    List<String> removeList = new ArrayList<String>();
    List<String> addList = new ArrayList<String>();
    // determine what to remove
    for (String oldE : oldList)
    {
      if (!newSet.contains(oldE))
      {
        removeList.add(oldE);
        details.isAddedOrRemoved = true;
      }
    }
    
    // add the new entries; when appending, the already existing ones are added as well
    for(String newE: newList)
    {
      // When appending, entries that already exist are re-added too, so the caller can send the
      // full list rather than only the difference.
      if (!oldSet.contains(newE) || appendExisting){
    	  addList.add(newE);
      }
      // Kept apart from the add test so that appendExisting cannot mark an unchanged list as
      // changed.
      if (!oldSet.contains(newE))
      {
          details.isAddedOrRemoved = true;
      }
    }
    
    details.addUUIDs = addList.toArray(new String[addList.size()]);
    details.removeUUIDs = removeList.toArray(new String[removeList.size()]);
    return details;
  }
  
  /**
   * Given a model with an existing set of links and a property belonging to the
   * base model, computes the UUIDs of the links to add (those in the resource
   * model but not among the current handles) and the UUIDs of the links to
   * remove (those among the current handles but not in the resource model).
   */
  protected AddRemoveDetails getAddRemoveDetails(Resource resource, Property property,
      List<? extends IItemHandle> currentHandles, IProjectAreaHandle paHandle) throws TeamRepositoryException {

	  IOslcService oslcSvc = getOslcService();

	  AddRemoveDetails details = new AddRemoveDetails();

	  // Build an "existing" model which matches the input structure.
	  Model newUUIDsModel = resource.getModel();
	  // The existing links are rebuilt as triples on the same subject and predicate, so that the
	  // model difference compares like with like.
	  Model existingUUIDsModel = RdfUtils.getDefaultModel();
	  for (IItemHandle handle : currentHandles) {
		  IOslcServiceUri existingReferenceUri = oslcSvc.createResourceUri(paHandle, handle.getItemType(), handle.getItemId());
		  Resource referencedResource = existingUUIDsModel.createResource(existingReferenceUri.toString());
		  existingUUIDsModel.add(resource, property, referencedResource);
	  }

	  // Find all your subject, property, anything pairs that are in the updated resource model, but not in the "existing uuids" model
	  Model addUUIDsModel = newUUIDsModel.difference(existingUUIDsModel);
	  // Get the object as pass that into OslcService.createUri and then get the UUID and put it on the list
	  List<Statement> addUUIDStmts = addUUIDsModel.listStatements(resource, property, (RDFNode)null).toList();
	  // A blank-node object has no URI, so its slot is left null. Callers may therefore see null
	  // entries in addUUIDs and removeUUIDs.
	  details.addUUIDs = new String[addUUIDStmts.size()];
	  for (int i = 0; i < addUUIDStmts.size(); i++) {
		  Statement stmt = addUUIDStmts.get(i);
		  String resourceUriStr = stmt.getResource().getURI();
		  if (resourceUriStr != null) {
			  IOslcServiceUri resourceUri = oslcSvc.createUri(resourceUriStr);
			  // Only URIs that point at a single resource can become a link. Service or query URIs
			  // are rejected as malformed input.
			  if (resourceUri.getRequestType() != IOslcServiceUri.RequestType.RESOURCE) {
				  throw new OslcInvalidXMLException("invalid link" + resourceUri);
			  }
			  details.addUUIDs[i] = resourceUri.getItemId().getUuidValue();
		  }
	  }

	  // Find all your s, p, anything pairs that are in the "existing" model, but not in the "update" model
	  Model removeUUIDsModel = existingUUIDsModel.difference(newUUIDsModel);
	  // Get the object as pass that into OslcService.createUri and then get the UUID and put it on the list
	  List<Statement> removeUUIDsStmts = removeUUIDsModel.listStatements(resource, property, (RDFNode)null).toList();
	  details.removeUUIDs = new String[removeUUIDsStmts.size()];
	  for (int i = 0; i < removeUUIDsStmts.size(); i++) {
		  Statement stmt = removeUUIDsStmts.get(i);
		  String resourceUriStr = stmt.getResource().getURI();
		  if (resourceUriStr != null) {
			  IOslcServiceUri resourceUri = oslcSvc.createUri(resourceUriStr);
			  if (resourceUri.getRequestType() != IOslcServiceUri.RequestType.RESOURCE) {
				  throw new OslcInvalidXMLException("invalid link" + resourceUri);
			  }
			  details.removeUUIDs[i] = resourceUri.getItemId().getUuidValue();
		  }
	  }

	  return details;
  }

  
  /**
   * Resolves a contributor from the statement object, either as a contributor URI or as an inline
   * foaf description. Returns null when the inline form lacks a foaf:Person or foaf:account, or
   * when the lookup finds nothing.
   */
  protected IContributorHandle getContributor(Statement statment) throws TeamRepositoryException
  {
    IContributorService contribSvc = (IContributorService) getService(IContributorService.class);
    IContributorHandle contributor = null;
    RDFNode rdfNode = statment.getObject();
    if(rdfNode.isURIResource())
    {
      String contributorUri = rdfNode.asResource().getURI();
      contributor = contribSvc.getContributorForURI(contributorUri);
    }
    else
    {
      // inline definition of the contributor
      Model model = statment.getModel();
      Resource resource = rdfNode.asResource();
      Property personProperty = model.createProperty("http://xmlns.com/foaf/0.1/", "Person");
      StmtIterator personIter = model.listStatements(resource, personProperty, (RDFNode)null);
      // Only the first Person and the first account are used, and any further ones are ignored.
      if(personIter.hasNext())
      {
        Resource personResource = personIter.next().getResource();
        Property accountProperty = model.createProperty("http://xmlns.com/foaf/0.1/", "account");
        StmtIterator accountIter = model.listStatements(personResource, accountProperty, (RDFNode)null);
        if(accountIter.hasNext())
        {
          Statement accountStatement = accountIter.next();
          String userId = accountStatement.getString();
          contributor = contribSvc.fetchContributorByUserId(userId);
        }
      }
    }
    
    return contributor;
  }
  
  @SuppressWarnings("deprecation")
  protected void addContributorToResource(Resource resource, Model model, Property property, IContributorHandle contributor)
    throws TeamRepositoryException 
  {
    // A null contributor adds nothing, so optional contributor fields are skipped silently.
    if (contributor != null)
    {
      IContributorService contribSvc = (IContributorService) getService(IContributorService.class);
      String contributorUri = contribSvc.getURIForContributor(contributor);
      Resource contributorResource = model.createResource(contributorUri);
      resource.addProperty(property, contributorResource);
    }
  }  
  
  /**
   * Collects category UUIDs from the per-type rqm:categoryX properties, then merges in those from
   * the legacy singular rqm:category property without adding duplicates. Any failure while
   * resolving a category is rethrown as OslcInvalidXMLException.
   */
  protected List<String> getCategoryUUIDs(Resource resource, IProjectAreaHandle projectArea,
      String categoryScope, IQueryService querySvc, IIntegrationService integrationSvc, ICategoryTypeRestService categoryTypeRestService) throws OslcLifecycleOperationException, TeamRepositoryException
  {
    List<String> categoryUUIDs = new ArrayList<String>();
    
    //get list of supported categories for this scope
    ICategoryTypeRestService.ParamsGetCategoryTypes categoryTypeGetParams = new ICategoryTypeRestService.ParamsGetCategoryTypes();
    categoryTypeGetParams.processAreaUUID = projectArea.getItemId().getUuidValue();
    categoryTypeGetParams.itemType = categoryScope;
    ICategoryType[] categoryTypes = categoryTypeRestService.getCategoryTypes(categoryTypeGetParams);
    for(ICategoryType type: categoryTypes)
    {
      // each category type is read from its own dynamic categoryX property
      Model model = resource.getModel();
      // The property name embeds the category type's UUID, so only types returned for this scope
      // and project area are read.
      Property p = model.createProperty("http://galbenia.net/ns/qm/rqm#", "category" + type.getItemId().getUuidValue());
      List<Statement> statements = model.listStatements(resource, p, (RDFNode)null).toList();
      Resource categoryResource = null;
      for(Statement statement: statements)
      {
    	  try
    	  {
    	        categoryResource = statement.getObject().asResource();
	          if(categoryResource.isURIResource()) 
	          {
	            URI uri = URI.create(categoryResource.getURI());
	            IIntegrationServiceURI categoryUri = integrationSvc.resolveHref(uri);
	            IItemHandle categoryHandle = integrationSvc.resolve(categoryUri);
	            categoryUUIDs.add(categoryHandle.getItemId().getUuidValue());
	          }
	          else
	          {
	            //inline category case
	            // support a minimal definition of a Category here
	            //<dcterms:title> and <dcterms:subject>
	            Property titleProperty = model.createProperty("http://purl.org/dc/terms/", "title");
	            StmtIterator iter = model.listStatements(categoryResource, titleProperty, (RDFNode)null);
	            if(!iter.hasNext())
	            {
	              throw new OslcInvalidXMLException("Category is missing a dcterms:title property");
	            }
	            // For an inline category, dcterms:title holds the category type name and
	            // dcterms:subject holds the category value.
	            String categoryType = iter.next().getString();
	            
	            Property subjectProperty = model.createProperty("http://purl.org/dc/terms/", "subject");
	            iter = model.listStatements(categoryResource, subjectProperty, (RDFNode)null);
	            if(!iter.hasNext())
	            {
	              throw new OslcInvalidXMLException("Category is missing a dcterms:subject property");
	            }
	
	            String categoryValue = iter.next().getString();
	            //search for the category based on the type and value
	            if(categoryType == null || categoryValue == null)
	            {
	              throw new OslcInvalidXMLException("category properties must either provide a resource URL or an inline Category resource with a dcterms:title and dcterms:subject");
	            }
	            //lookup category based on the value
	            BaseCategoryQueryModel.CategoryQueryModel queryModel = BaseCategoryQueryModel.CategoryQueryModel.ROOT;
	            IItemQuery query = (IItemQuery)IItemQuery.FACTORY.newInstance(queryModel);
	            // The category type must either have this exact scope, or be the global type whose
	            // scope name equals the artifact type name. Arguments bind in order: project area,
	            // scope, "Global", artifact type name, then the type and value added below.
	            IPredicate predicate = queryModel.projectArea()._eq(query.newItemHandleArg())._and(queryModel.categoryType().scope()._eq(query.newStringArg())._or(queryModel.categoryType().scope()._eq(query.newStringArg())._and(queryModel.categoryType().globalScope().name()._eq(query.newStringArg()))));
	            List<Object> params = new ArrayList<Object>();
	            params.add(projectArea);
	            params.add(categoryScope);
	            //global scope name
	            params.add("Global");
	            params.add(IColumnMappingService.ArtifactType.getType(categoryScope).name());
	            predicate = predicate._and(queryModel.categoryType().name()._eq(query.newStringArg()))._and(queryModel.name()._eq(query.newStringArg()));
	            params.add(categoryType);
	            params.add(categoryValue);
	            query.filter(predicate);
	            query.distinct();
	      
	            // If several categories match, the first handle is taken.
	            IItemQueryPage page = querySvc.queryItems(query, params.toArray(new Object[params.size()]), Integer.MAX_VALUE);
	            if (page.getResultSize() == 0)
	            {
	              throw new OslcInvalidXMLException("the referenced category does not exist in the project area");
	            }
	            categoryUUIDs.add(page.handlesAsArray()[0].getItemId().getUuidValue());
	          }
	        }
	        catch (Exception e)
	        {
	          // This also wraps the OslcInvalidXMLExceptions thrown above, so the caller sees the
	          // generic message with the specific one kept as the cause.
	          throw new OslcInvalidXMLException("category properties must either provide a resource URL or an inline Category resource with a dcterms:title and dcterms:subject", e);
	        }
      }
    }
    
    //legacy compatibility
    List<String> legacyCategoryUUIDs = getCategoryUUIDsLegacy(resource, projectArea, categoryScope, querySvc, integrationSvc);
    // getCategoryUUIDsLegacy never returns null, so this branch always runs. Both returns give the
    // same list.
    if (legacyCategoryUUIDs != null)
    {
      for (String legacyCategoryUUID : legacyCategoryUUIDs)
      {
        if (!categoryUUIDs.contains(legacyCategoryUUID))
        categoryUUIDs.add(legacyCategoryUUID);
      }
      return categoryUUIDs;
    }
    //end legacy
    
    return categoryUUIDs;
  }
  
  //compatibility code to support the category (singular property) model
  private List<String> getCategoryUUIDsLegacy(Resource resource, IProjectAreaHandle projectArea,
      String categoryScope, IQueryService querySvc, IIntegrationService integrationSvc) throws OslcLifecycleOperationException, TeamRepositoryException
  {
    Model model = resource.getModel();
    Property p = model.createProperty("http://galbenia.net/ns/qm/rqm#", "category");
    List<Statement> statements = model.listStatements(resource, p, (RDFNode)null).toList();
    
    List<String> categoryUUIDs = new ArrayList<String>();
    
    BaseCategoryQueryModel.CategoryQueryModel queryModel = BaseCategoryQueryModel.CategoryQueryModel.ROOT;
    
    for(Statement statement: statements)
    {
      List<Object> params = new ArrayList<Object>();

      IItemQuery query = (IItemQuery)IItemQuery.FACTORY.newInstance(queryModel);
      // The same scope predicate as in getCategoryUUIDs, with parameters in the same order. It is
      // built fresh for each statement because each one appends its own terms.
      IPredicate predicate = queryModel.projectArea()._eq(query.newItemHandleArg())._and(queryModel.categoryType().scope()._eq(query.newStringArg())._or(queryModel.categoryType().scope()._eq(query.newStringArg())._and(queryModel.categoryType().globalScope().name()._eq(query.newStringArg()))));
      params.add(projectArea);
      params.add(categoryScope);
      //global scope name
      params.add("Global");
      params.add(IColumnMappingService.ArtifactType.getType(categoryScope).name());
      
      Resource categoryResource = null;
      try
      {
        categoryResource = statement.getObject().asResource();
        if(categoryResource.isURIResource()) 
        {
          URI uri = URI.create(categoryResource.getURI());
          IIntegrationServiceURI categoryUri = integrationSvc.resolveHref(uri);
          IItemHandle categoryHandle = integrationSvc.resolve(categoryUri);

          // For a URI reference, the query checks that the resolved category lies within this
          // project area and scope, instead of accepting it outright.
          predicate = predicate._and(queryModel._eq(query.newItemHandleArg()));
          params.add(categoryHandle);
        }
        else
        {
          //inline category case
          // support a minimal definition of a Category here
          //<dcterms:title> and <dcterms:subject>
          Property titleProperty = model.createProperty("http://purl.org/dc/terms/", "title");
          StmtIterator iter = model.listStatements(categoryResource, titleProperty, (RDFNode)null);
          if(!iter.hasNext())
          {
            throw new OslcInvalidXMLException("Category is missing a dcterms:title property");
          }
          String categoryType = iter.next().getString();
          
          Property subjectProperty = model.createProperty("http://purl.org/dc/terms/", "subject");
          iter = model.listStatements(categoryResource, subjectProperty, (RDFNode)null);
          if(!iter.hasNext())
          {
            throw new OslcInvalidXMLException("Category is missing a dcterms:subject property");
          }

          String categoryValue = iter.next().getString();
          //search for the category based on the type and value
          if(categoryType == null || categoryValue == null)
          {
            throw new OslcInvalidXMLException("category properties must either provide a resource URL or an inline Category resource with a dcterms:title and dcterms:subject");
          }
          //lookup category based on the value
          predicate = predicate._and(queryModel.categoryType().name()._eq(query.newStringArg()))._and(queryModel.name()._eq(query.newStringArg()));
          params.add(categoryType);
          params.add(categoryValue);
        }
      }
      catch (Exception e)
      {
        throw new OslcInvalidXMLException("category properties must either provide a resource URL or an inline Category resource with a dcterms:title and dcterms:subject", e);
      }
      query.filter(predicate);
      query.distinct();
      
      IItemQueryPage page = querySvc.queryItems(query, params.toArray(new Object[params.size()]), Integer.MAX_VALUE);
      if (page.getResultSize() == 0)
      {
        throw new OslcInvalidXMLException("the referenced category does not exist in the project area");
      }
      categoryUUIDs.add(page.handlesAsArray()[0].getItemId().getUuidValue());
    }
    
    return categoryUUIDs;
  }
  
	/**
	 * Does nothing when PLE is off. Otherwise it joins namespace and local name to form the full
	 * property URI that LinkIndexUtil checks.
	 */
	protected void checkForUnsupportedLinkTypeInRequestModelIfPLEEnabled(boolean isPLEEnabledForProjectArea, Property property,
			IOslcServiceUri uri) throws OslcUnsupportedLinkTypeException, OlscMissingConfigurationRequestException {
		if (isPLEEnabledForProjectArea) {
			String fullPropertyName = property.getNameSpace() + property.getLocalName();
			checkForLinkTypePropertyIfPLEEnabled(uri, fullPropertyName);
		}
	}
	
	protected void checkForLinkTypePropertyIfPLEEnabled(IOslcServiceUri uri, String fullPropertyName) throws OslcUnsupportedLinkTypeException, OlscMissingConfigurationRequestException {

        //only local link types are supported
        if (LinkIndexUtil.isValidLinkType(fullPropertyName) && !LinkIndexUtil.isLocalLinkType(fullPropertyName)) {
            throw new OslcUnsupportedLinkTypeException(Messages.getClientString("LifecycleManagerPropertyUnsupported", new Object[]{fullPropertyName}), fullPropertyName);
        }
	}
	
	/**
	 * Checks if the request contains properties that cannot be mapped to link types correctly
	 * @param uri
	 * @param propertyList
	 * @param stmtIter the top level statement to be added
	 * @throws OslcUnsupportedLinkTypeException
	 * @throws OslcLifecycleOperationException 
	 */
	public void checkForUnsupportedLinkTypeIfPLEEnabled
		(boolean isPLEEnabledOnProjectArea, IOslcPropertyList propertyList, StmtIterator stmtIter, IOslcServiceUri uri) throws OslcUnsupportedLinkTypeException, OslcLifecycleOperationException, OlscMissingConfigurationRequestException
	{

		// With PLE off, nothing is checked, and stmtIter is not consumed.
		if (isPLEEnabledOnProjectArea)
		{

			if(null != propertyList && !propertyList.isEmpty()){

				//check if any of the properties in the propertyList is a unsupported LinkType of PLE is enabled
				for (IOslcProperty property : propertyList)
				{
					String prefixedName = property.getPrefixedName();
					if (!property.isWildcard()){
						//eg: oslc_config:<Property Name>
						int colonIndex = prefixedName.indexOf(':');
						// If there is no colon, colonIndex is -1, so the whole name is used as the
						// local part and the prefix is empty.
						String propertyName = prefixedName.substring(colonIndex + 1);
						String namespaceUri = OslcNamespacePrefixMapper.getNamespaceUri(prefixedName.substring(0, colonIndex));
	
						String fullPropertyName = namespaceUri + propertyName;
						checkForLinkTypePropertyIfPLEEnabled(uri, fullPropertyName);
					}
					
					IOslcPropertyList nestedPropertyList = property.getNestedProperties();
					if (null != nestedPropertyList)
					{
						// Nested property lists are checked by the manager that owns that
						// property. A nested list on a property without a manager is an error.
						IOslcLifecycleManager<?> oslcLifecycleManager = this.getPropertyLifecycleManager(prefixedName);
						if (oslcLifecycleManager != null)
						{
							oslcLifecycleManager.checkForUnsupportedLinkTypeIfPLEEnabled(isPLEEnabledOnProjectArea, nestedPropertyList, stmtIter, uri);
						}
						else
						{
							throw new OslcLifecycleOperationException( Messages.getClientString("LifecycleManagerInvalidProperty", new Object[]{property}));
						}
					}
				}
			}
			
			// This consumes stmtIter, so the caller cannot reuse it afterwards.
			while (stmtIter.hasNext())
      {
				Statement stmt = stmtIter.next();
        Property property = stmt.getPredicate(); 
	
        checkForUnsupportedLinkTypeInRequestModelIfPLEEnabled(isPLEEnabledOnProjectArea, property, uri);
	   }
		}
	}
	
	/**
	 * Unknown properties are only logged, not rejected. Only a nested list on a property without a
	 * manager throws an error. A null list passes.
	 */
	public void validatePropertyList(IOslcServiceUri uri, IOslcPropertyList propertyList, Model model) throws OslcLifecycleOperationException {
		if (null == propertyList) {
			return;
		}
		
		Set<String> customAttrPropsSet = getCustomAttrPropsSet(uri, model);

		for (IOslcProperty property : propertyList) {
			String propertyName = property.getPrefixedName();
			// Custom attribute names are accepted as well as the properties the subclass supports.
			// Wildcards are never checked.
			if (!property.isWildcard() && !isSupportedProperty(propertyName) && !customAttrPropsSet.contains(propertyName)) {
				getLog().info(Messages.getClientString("LifecycleManagerInvalidProperty", new Object[]{property}));
			}
			IOslcPropertyList nestedPropertyList = property.getNestedProperties();
			if (null != nestedPropertyList) {
				IOslcLifecycleManager<?> oslcLifecycleManager = this.getPropertyLifecycleManager(propertyName);
				if (oslcLifecycleManager != null) {
					oslcLifecycleManager.validatePropertyList(uri, nestedPropertyList, model);
				} else {
					throw new OslcLifecycleOperationException( Messages.getClientString("LifecycleManagerInvalidProperty", new Object[]{property}));
				}
			}
		}
	}

	/**
	 * Default is null. Subclasses override this to give their renderer properties.
	 */
	public String[] getPropertiesForOslcRenderer() {
		return null;
	}

	public IOslcPropertyList getPartialPropertyList() {
		return null;
	}

}
