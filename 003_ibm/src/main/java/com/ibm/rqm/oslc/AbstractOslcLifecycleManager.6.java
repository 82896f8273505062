package com.ibm.rqm.oslc;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rqm.common.service.util.ProcessUtil;
import com.ibm.rqm.integration.common.IIntegrationServiceURI;
import com.ibm.rqm.integration.service.IIntegrationService;
import com.ibm.rqm.oslc.common.IMultivaluedPropertyManager;
import com.ibm.rqm.oslc.common.IOslcService;
import com.ibm.rqm.oslc.common.IOslcServiceUri;
import com.ibm.rqm.oslc.internal.util.TimeUtils;
import com.ibm.rqm.planning.common.ICategory;
import com.ibm.rqm.planning.common.ICategoryHandle;
import com.ibm.rqm.planning.common.ICategoryType;
import com.ibm.rqm.planning.common.ICategoryTypeHandle;
import com.ibm.rqm.planning.common.ICategoryValueSet;
import com.ibm.rqm.planning.common.service.rest.ICategoryRestService;
import com.ibm.rqm.planning.common.service.rest.ICategoryTypeRestService;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base for OSLC lifecycle managers. It builds resource shapes and the category resources that
 * shapes list as allowed values. NLS warnings are suppressed because the code is full of literal
 * namespace URIs.
 */
@SuppressWarnings("nls")
public abstract class AbstractOslcLifecycleManager<T> extends AbstractService implements
      IMultivaluedPropertyManager<T>, IOslcConstants
{


   /**
    * Builds the hidden PlanDetail shape. rdf:type, instanceShape and serviceProvider are
    * read-only. dcterms:date is required exactly once, and comment and the two point counts are
    * optional.
    */
   private void createPlanDetailResourceShape(Model model, IOslcService oslcService, IOslcServiceUri resourceShapeUri, boolean includeMultiLanguage)
   {
      String resourceShapeRequestUri = createLocalResourceShapeUri(oslcService, resourceShapeUri, "PlanDetail");

      Resource shapeResource = createLocalResourceShapeResource(resourceShapeRequestUri, model, "http://galbenia.net/ns/qm/rqm#PlanDetail", includeMultiLanguage);

      // Every shape built here is marked oslc:hidden.
      Property hiddenProperty = model.createProperty("http://open-services.net/ns/core#", "hidden");
      shapeResource.addLiteral(hiddenProperty, true);

      addServiceProvider(shapeResource, resourceShapeUri, oslcService);

      String name = "rdf:type";
      String minOccurs = "http://open-services.net/ns/core#Zero-or-many";
      boolean readOnly = true;
      String rangeValue = "http://open-services.net/ns/core#Resource";
      String representationVal = "http://open-services.net/ns/core#Reference";
      String valuesSet = "http://galbenia.net/ns/qm/rqm#PlanDetail";
      createResourceShapeProperty(includeMultiLanguage, shapeResource, name, minOccurs, readOnly, rangeValue, representationVal, valuesSet, false);

      name = "oslc:instanceShape";
      minOccurs = "http://open-services.net/ns/core#Zero-or-one";
      readOnly = true;
      rangeValue = "http://open-services.net/ns/core#Resource";
      representationVal = "http://open-services.net/ns/core#Reference";
      valuesSet = "http://open-services.net/ns/core#ResourceShape";
      createResourceShapeProperty(includeMultiLanguage, shapeResource, name, minOccurs, readOnly, rangeValue, representationVal, valuesSet, true, "http://open-services.net/ns/core#ResourceShape");

      name = "oslc:serviceProvider";
      minOccurs = "http://open-services.net/ns/core#Zero-or-many";
      readOnly = true;
      rangeValue = "http://open-services.net/ns/core#Resource";
      representationVal = "http://open-services.net/ns/core#Reference";
      valuesSet = "http://open-services.net/ns/core#ServiceProvider";
      createResourceShapeProperty(includeMultiLanguage, shapeResource, name, minOccurs, readOnly, rangeValue, representationVal, valuesSet, true, "http://open-services.net/ns/core#ServiceProvider");

      name = "rqm_qm:comment";
      minOccurs = "http://open-services.net/ns/core#Zero-or-one";
      readOnly = false;
      rangeValue = "http://www.w3.org/2001/XMLSchema#string";
      representationVal = null;
      valuesSet = null;
      createResourceShapeProperty(includeMultiLanguage, shapeResource, name, minOccurs, readOnly, rangeValue, representationVal, valuesSet, false, null, "PlanDetail");

      name = "dcterms:date";
      minOccurs = "http://open-services.net/ns/core#Exactly-one";
      readOnly = false;
      rangeValue = "http://www.w3.org/2001/XMLSchema#dateTime";
      representationVal = null;
      valuesSet = null;
      createResourceShapeProperty(includeMultiLanguage, shapeResource, name, minOccurs, readOnly, rangeValue, representationVal, valuesSet, false, null, "PlanDetail");

      name = "rqm_qm:pointsAttempted";
      minOccurs = "http://open-services.net/ns/core#Zero-or-one";
      readOnly = false;
      rangeValue = "http://www.w3.org/2001/XMLSchema#integer";
      representationVal = null;
      valuesSet = null;
      createResourceShapeProperty(includeMultiLanguage, shapeResource, name, minOccurs, readOnly, rangeValue, representationVal, valuesSet, false, null, "PlanDetail");

      name = "rqm_qm:pointsCompleted";
      minOccurs = "http://open-services.net/ns/core#Zero-or-one";
      readOnly = false;
      rangeValue = "http://www.w3.org/2001/XMLSchema#integer";
      representationVal = null;
      valuesSet = null;
      createResourceShapeProperty(includeMultiLanguage, shapeResource, name, minOccurs, readOnly, rangeValue, representationVal, valuesSet, false, null, "PlanDetail");


   }

   /**
    * Builds two hidden shapes into the same model, Category first and then CategoryType. Both are
    * registered against the service provider of the same resource shape URI.
    */
   protected void createCategoryResourceShape(Model model, IOslcService oslcService, IOslcServiceUri resourceShapeUri, boolean includeMultiLanguage)
   {
      String resourceShapeRequestUri = createLocalResourceShapeUri(oslcService, resourceShapeUri, "Category");

      Resource shapeResource = createLocalResourceShapeResource(resourceShapeRequestUri, model, "http://galbenia.net/ns/qm/rqm#Category", includeMultiLanguage);

      Property hiddenProperty = model.createProperty("http://open-services.net/ns/core#", "hidden");
      shapeResource.addLiteral(hiddenProperty, true);

      addServiceProvider(shapeResource, resourceShapeUri, oslcService);

      String name = "rdf:type";
      String minOccurs = "http://open-services.net/ns/core#Zero-or-many";
      boolean readOnly = true;
      String rangeValue = "http://open-services.net/ns/core#Resource";
      String representationVal = "http://open-services.net/ns/core#Reference";
      String valuesSet = "http://galbenia.net/ns/qm/rqm#Category";
      createResourceShapeProperty(includeMultiLanguage, shapeResource, name, minOccurs, readOnly, rangeValue, representationVal, valuesSet, false);

      name = "oslc:instanceShape";
      minOccurs = "http://open-services.net/ns/core#Zero-or-one";
      readOnly = true;
      rangeValue = "http://open-services.net/ns/core#Resource";
      representationVal = "http://open-services.net/ns/core#Reference";
      valuesSet = "http://open-services.net/ns/core#ResourceShape";
      createResourceShapeProperty(includeMultiLanguage, shapeResource, name, minOccurs, readOnly, rangeValue, representationVal, valuesSet, true, "http://open-services.net/ns/core#ResourceShape");

      name = "oslc:serviceProvider";
      minOccurs = "http://open-services.net/ns/core#Zero-or-many";
      readOnly = true;
      rangeValue = "http://open-services.net/ns/core#Resource";
      representationVal = "http://open-services.net/ns/core#Reference";
      valuesSet = "http://open-services.net/ns/core#ServiceProvider";
      createResourceShapeProperty(includeMultiLanguage, shapeResource, name, minOccurs, readOnly, rangeValue, representationVal, valuesSet, true, "http://open-services.net/ns/core#ServiceProvider");


      name = "dcterms:title";
      minOccurs = "http://open-services.net/ns/core#Exactly-one";
      readOnly = false;
      rangeValue = "http://www.w3.org/2001/XMLSchema#string";
      representationVal = null;
      valuesSet = null;
      createResourceShapeProperty(includeMultiLanguage, shapeResource, name, minOccurs, readOnly, rangeValue, representationVal, valuesSet, false);

      name = "dcterms:identifier";
      minOccurs = "http://open-services.net/ns/core#Exactly-one";
      readOnly = false;
      rangeValue = "http://www.w3.org/2001/XMLSchema#string";
      representationVal = null;
      valuesSet = null;
      createResourceShapeProperty(includeMultiLanguage, shapeResource, name, minOccurs, readOnly, rangeValue, representationVal, valuesSet, false);

      // On the Category shape, broader points at another Category. The CategoryType shape
      // restricts the same property to CategoryType.
      name = "skos:broader";
      minOccurs = "http://open-services.net/ns/core#Zero-or-many";
      readOnly = false;
      rangeValue = "http://open-services.net/ns/core#Resource";
      representationVal = "http://open-services.net/ns/core#Reference";
      valuesSet = "http://galbenia.net/ns/qm/rqm#Category";
      createResourceShapeProperty(includeMultiLanguage, shapeResource, name, minOccurs, readOnly, rangeValue, representationVal, valuesSet, false);

      name = "owl:sameAs";
      minOccurs = "http://open-services.net/ns/core#Zero-or-one";
      readOnly = false;
      rangeValue = "http://open-services.net/ns/core#Resource";
      representationVal = "http://open-services.net/ns/core#Reference";
      valuesSet = null;
      createResourceShapeProperty(includeMultiLanguage, shapeResource, name, minOccurs, readOnly, rangeValue, representationVal, valuesSet, false);


      // The CategoryType shape URI is derived from the same resource shape URI as the Category
      // shape.
      String categoryTypeShapeUri = createLocalResourceShapeUri(oslcService, resourceShapeUri, "CategoryType");

      name = "rqm_qm:categoryType";
      minOccurs = "http://open-services.net/ns/core#Exactly-one";
      readOnly = false;
      rangeValue = "http://open-services.net/ns/core#Resource";
      representationVal = "http://open-services.net/ns/core#Reference";
      valuesSet = "http://galbenia.net/ns/qm/rqm#CategoryType";
      createResourceShapeProperty(includeMultiLanguage, shapeResource, name, minOccurs, readOnly, rangeValue, representationVal, valuesSet, false);


      // From here on, shapeResource is the CategoryType shape, and every property added below
      // lands on it. Moving a block across this line moves it to the other shape. hiddenProperty
      // can be reused because it was created in this same model.
      shapeResource = createLocalResourceShapeResource(categoryTypeShapeUri, model, "http://galbenia.net/ns/qm/rqm#CategoryType", includeMultiLanguage);

      shapeResource.addLiteral(hiddenProperty, true);

      addServiceProvider(shapeResource, resourceShapeUri, oslcService);

      name = "rdf:type";
      minOccurs = "http://open-services.net/ns/core#Zero-or-many";
      readOnly = true;
      rangeValue = "http://open-services.net/ns/core#Resource";
      representationVal = "http://open-services.net/ns/core#Reference";
      valuesSet = "http://galbenia.net/ns/qm/rqm#CategoryType";
      createResourceShapeProperty(includeMultiLanguage, shapeResource, name, minOccurs, readOnly, rangeValue, representationVal, valuesSet, false);

      name = "oslc:instanceShape";
      minOccurs = "http://open-services.net/ns/core#Zero-or-one";
      readOnly = true;
      rangeValue = "http://open-services.net/ns/core#Resource";
      representationVal = "http://open-services.net/ns/core#Reference";
      valuesSet = "http://open-services.net/ns/core#ResourceShape";
      createResourceShapeProperty(includeMultiLanguage, shapeResource, name, minOccurs, readOnly, rangeValue, representationVal, valuesSet, true, "http://open-services.net/ns/core#ResourceShape");

      name = "oslc:serviceProvider";
      minOccurs = "http://open-services.net/ns/core#Zero-or-many";
      readOnly = true;
      rangeValue = "http://open-services.net/ns/core#Resource";
      representationVal = "http://open-services.net/ns/core#Reference";
      valuesSet = "http://open-services.net/ns/core#ServiceProvider";
      createResourceShapeProperty(includeMultiLanguage, shapeResource, name, minOccurs, readOnly, rangeValue, representationVal, valuesSet, true, "http://open-services.net/ns/core#ServiceProvider");

      name = "dcterms:title";
      minOccurs = "http://open-services.net/ns/core#Exactly-one";
      readOnly = false;
      rangeValue = "http://www.w3.org/2001/XMLSchema#string";
      representationVal = null;
      valuesSet = null;
      createResourceShapeProperty(includeMultiLanguage, shapeResource, name, minOccurs, readOnly, rangeValue, representationVal, valuesSet, false);

      name = "dcterms:identifier";
      minOccurs = "http://open-services.net/ns/core#Exactly-one";
      readOnly = false;
      rangeValue = "http://www.w3.org/2001/XMLSchema#string";
      representationVal = null;
      valuesSet = null;
      createResourceShapeProperty(includeMultiLanguage, shapeResource, name, minOccurs, readOnly, rangeValue, representationVal, valuesSet, false);


      // Unlike the Category shape, the type shape declares read-only modified, scope, isRequired
      // and isMultiSelectable. These match the literals getCategoryAllowedValues writes on each
      // category type resource.
      name = "dcterms:modified";
      minOccurs = "http://open-services.net/ns/core#Exactly-one";
      readOnly = true;
      rangeValue = "http://www.w3.org/2001/XMLSchema#dateTime";
      representationVal = null;
      valuesSet = null;
      createResourceShapeProperty(includeMultiLanguage, shapeResource, name, minOccurs, readOnly, rangeValue, representationVal, valuesSet, false);

      name = "rqm_qm:scope";
      minOccurs = "http://open-services.net/ns/core#Exactly-one";
      readOnly = true;
      rangeValue = "http://www.w3.org/2001/XMLSchema#string";
      representationVal = null;
      valuesSet = null;
      createResourceShapeProperty(includeMultiLanguage, shapeResource, name, minOccurs, readOnly, rangeValue, representationVal, valuesSet, false);

      name = "rqm_qm:isRequired";
      minOccurs = "http://open-services.net/ns/core#Exactly-one";
      readOnly = true;
      rangeValue = "http://www.w3.org/2001/XMLSchema#boolean";
      representationVal = null;
      valuesSet = null;
      createResourceShapeProperty(includeMultiLanguage, shapeResource, name, minOccurs, readOnly, rangeValue, representationVal, valuesSet, false);

      name = "rqm_qm:isMultiSelectable";
      minOccurs = "http://open-services.net/ns/core#Exactly-one";
      readOnly = true;
      rangeValue = "http://www.w3.org/2001/XMLSchema#boolean";
      representationVal = null;
      valuesSet = null;
      createResourceShapeProperty(includeMultiLanguage, shapeResource, name, minOccurs, readOnly, rangeValue, representationVal, valuesSet, false);

      name = "skos:broader";
      minOccurs = "http://open-services.net/ns/core#Zero-or-many";
      readOnly = false;
      rangeValue = "http://open-services.net/ns/core#Resource";
      representationVal = "http://open-services.net/ns/core#Reference";
      valuesSet = "http://galbenia.net/ns/qm/rqm#CategoryType";
      createResourceShapeProperty(includeMultiLanguage, shapeResource, name, minOccurs, readOnly, rangeValue, representationVal, valuesSet, false);

      name = "owl:sameAs";
      minOccurs = "http://open-services.net/ns/core#Zero-or-one";
      readOnly = false;
      rangeValue = "http://open-services.net/ns/core#Resource";
      representationVal = "http://open-services.net/ns/core#Reference";
      valuesSet = null;
      createResourceShapeProperty(includeMultiLanguage, shapeResource, name, minOccurs, readOnly, rangeValue, representationVal, valuesSet, false);

   }

   protected String[] getCategoryAllowedValues(Model model, IOslcServiceUri resourceShapeUri, IItemType itemType, ICategoryTypeRestService categoryTypeService,
         ICategoryRestService categoryValueService, IIntegrationService integrationService, IRepositoryItemService itemService, IOslcService oslcService, IProcessServerService processServerService)
   {
      List<String> categoryAllowedValues = new ArrayList<String>();

      Property titleProperty = model.createProperty("http://purl.org/dc/terms/", "title");
      Property identifierProperty = model.createProperty("http://purl.org/dc/terms/", "identifier");
      Property modifiedProperty = model.createProperty("http://purl.org/dc/terms/", "modified");

      Property scopeProperty = model.createProperty("http://galbenia.net/ns/qm/rqm#", "scope");
      Property isRequiredProperty = model.createProperty("http://galbenia.net/ns/qm/rqm#", "isRequired");
      Property isMultiSelectableProperty = model.createProperty("http://galbenia.net/ns/qm/rqm#", "isMultiSelectable");
      Property broaderProperty = model.createProperty("http://www.w3.org/2004/02/skos/core#", "broader");
      Property typeProperty = model.createProperty("http://galbenia.net/ns/qm/rqm#", "categoryType");
      Property samaAsProperty = model.createProperty("http://www.w3.org/2002/07/owl#", "sameAs");

      // One empty immutable map is passed as the parameter map to every createUuidURI call. It
      // must not be written to.
      Map<String, String[]> emptryMap = Collections.emptyMap();

      try
      {
         //Get the category types
         ICategoryTypeRestService.ParamsGetCategoryTypes params = new ICategoryTypeRestService.ParamsGetCategoryTypes();
         // Types are queried only for the project area of the shape URI and only for the given
         // item type.
         params.processAreaUUID = resourceShapeUri.getProjectAreaHandle().getItemId().getUuidValue();
         params.itemType = itemType.getName();
         ICategoryType[] categoryTypes = categoryTypeService.getCategoryTypes(params);

         //Create a map of values
         Map<ICategoryHandle, List<ICategoryHandle>> categoryValueSet = new HashMap<ICategoryHandle, List<ICategoryHandle>>();


         //Instance shape URIs for categories and category types
         String categoryReservedShapeResourceUri = createResourceShapeUri(resourceShapeUri) + "#" + "Category";
         // Category and type resources use fragments of the reserved shape URI as their
         // oslc:instanceShape.
         String categoryTypeReservedShapeResourceUri = createResourceShapeUri(resourceShapeUri) + "#" + "CategoryType";

         Resource categoryTypeResource;

         for (ICategoryType categoryType : categoryTypes)
         {
            // Archived types are left out entirely. They get no resource, and their categories
            // never enter the map.
            if (categoryType.isArchived() == false)
            {
               // The type's process area is mapped to its project area, and the type URI is built
               // under that project area.
               IProjectAreaHandle projectAreaHandle = ProcessUtil.getProjectAreaHandle((IRepositoryItemService) getService(IRepositoryItemService.class), categoryType.getProcessArea());

               IIntegrationServiceURI categoryTypeUri = integrationService.createUuidURI(projectAreaHandle, "categoryType", categoryType.getItemId(), emptryMap);

               categoryTypeResource = model.createResource(categoryTypeUri.toString());
               categoryTypeResource.addProperty(RDF.type, model.createResource("http://galbenia.net/ns/qm/rqm#CategoryType"));
               categoryTypeResource.addProperty(model.createProperty("http://open-services.net/ns/core#", "instanceShape"), model.createResource(categoryTypeReservedShapeResourceUri));

               //identifier
               categoryTypeResource.addLiteral(identifierProperty, categoryTypeUri.toString());

               //modified
               categoryTypeResource.addLiteral(modifiedProperty, TimeUtils.resolveCalendar(categoryType.modified()));

               //scope
               categoryTypeResource.addLiteral(scopeProperty, categoryType.getScope());

               //required
               categoryTypeResource.addLiteral(isRequiredProperty, categoryType.isRequired());

               //multi-selectable
               categoryTypeResource.addLiteral(isMultiSelectableProperty, categoryType.isMultiSelectable());

               //name
               categoryTypeResource.addLiteral(titleProperty, categoryType.getName());

               //external URI
               if (categoryType.getExternalURI() != null && categoryType.getExternalURI().length() > 0)
               {
                  // Only a non-empty external URI is linked with owl:sameAs. A resource for that
                  // URI is also created in the model.
                  categoryTypeResource.addProperty(samaAsProperty, model.createResource(categoryType.getExternalURI()));

                  createExternalURIResource(model, categoryType.getExternalURI());
               }

               //If a parent exists, then create the parent Property
               ICategoryTypeHandle parentCategoryTypeHandle = categoryType.getDependsOn();
               // A type that depends on another is linked to it with skos:broader. The parent's
               // URI is built under this type's project area, not the parent's own.
               if (parentCategoryTypeHandle != null)
               {
                  IIntegrationServiceURI parentCategoryTypeUri = integrationService.createUuidURI(projectAreaHandle, "categoryType", parentCategoryTypeHandle.getItemId(), emptryMap);

                  categoryTypeResource.addProperty(broaderProperty, model.createResource(parentCategoryTypeUri.toString()));
               }

               //Get the primary categories that are associated with the category type
               ICategoryRestService.ParamsGetCategories categoryParams = new ICategoryRestService.ParamsGetCategories();
               categoryParams.processAreaUUID = resourceShapeUri.getProjectAreaHandle().getItemId().getUuidValue();
               categoryParams.typeItemId = categoryType.getItemId().getUuidValue();

               // The parent check decides what goes into the map. Root types contribute their own
               // categories as keys. Dependent types contribute value sets keyed by a category.
               if (parentCategoryTypeHandle == null)
               {
                  //There is no parent, get the direct category values
                  List<ICategory> categories = Arrays.asList(categoryValueService.getCategories(categoryParams));
                  for (ICategory category : categories)
                  {
                     // Categories of a type with no parent become keys with no dependent values.
                     // The shared empty list is immutable and is only read later.
                     categoryValueSet.put((ICategoryHandle) category.getItemHandle(), Collections.EMPTY_LIST);
                  }

               }
               else
               {
                  //The category has a parent, get all values in the value set
                  ICategoryValueSet[] valuesets = categoryValueService.getCategoryValueSets(categoryType);
                  for (ICategoryValueSet valueSet : valuesets)
                  {
                     ICategoryHandle valueSetKey = valueSet.getKey();
                     List<ICategoryHandle> valueSetValues = valueSet.getValues();

                     // For a dependent type, each value set maps a category (the key) to the
                     // categories allowed under it. If a handle is put that is already a key, its
                     // earlier list is replaced, so the category type processed last wins.
                     categoryValueSet.put(valueSetKey, valueSetValues);
                  }
               }

            }
         }

         //Go through the map of category values and create the output
         IProjectAreaHandle projectAreaHandle;
         IIntegrationServiceURI categoryUri, categoryTypeUri;
         ICategory key, value;
         ICategoryType categoryType;
         ICategoryTypeHandle categoryTypeH;
         Resource keyResource;

         // Second pass: each non-archived key is emitted, followed by each of its non-archived
         // values, which get skos:broader pointing at the key. Iterating a HashMap keySet makes
         // the order of the allowed values unpredictable.
         for (ICategoryHandle categoryH : categoryValueSet.keySet())
         {
            key = (ICategory) itemService.fetchItem(categoryH, IRepositoryItemService.COMPLETE);

            // An archived key drops its whole value list, including values that are not archived
            // themselves.
            if (key.isArchived() == false)
            {
               //Get the category type that this value belongs to
               categoryTypeH = key.getCategoryType();
               categoryType = (ICategoryType) itemService.fetchItem(categoryTypeH, IRepositoryItemService.COMPLETE);

               //Get the project area handle
               projectAreaHandle = ProcessUtil.getProjectAreaHandle((IRepositoryItemService) getService(IRepositoryItemService.class), categoryType.getProcessArea());
               categoryUri = integrationService.createUuidURI(key.getProjectArea(), "category", key.getItemId(), emptryMap);
               categoryTypeUri = integrationService.createUuidURI(projectAreaHandle, "categoryType", categoryType.getItemId(), emptryMap);
               // createResource with the same URI yields the same node as the type described in
               // the first pass, so the categoryType link joins that description. For a type
               // skipped as archived, the link is a bare reference.
               categoryTypeResource = model.createResource(categoryTypeUri.toString());

               //Create the OSLC reference
               categoryAllowedValues.add(categoryUri.toString());

               //Create the resource
               keyResource = model.createResource(categoryUri.toString());
               // Each category resource is typed, points at the Category instance shape and uses
               // its own URI as identifier. Its title is the type name, '=', and the category
               // name; for example, type "Priority" and category "High" give "Priority=High".
               keyResource.addProperty(RDF.type, model.createResource("http://galbenia.net/ns/qm/rqm#Category"));
               keyResource.addProperty(model.createProperty("http://open-services.net/ns/core#", "instanceShape"), model.createResource(categoryReservedShapeResourceUri));

               //identifier
               keyResource.addLiteral(identifierProperty, categoryUri.toString());

               //title
               keyResource.addLiteral(titleProperty, categoryType.getName() + "=" + key.getName());

               //type
               keyResource.addProperty(typeProperty, categoryTypeResource);

               //external URI
               if (key.getExternalURI() != null && key.getExternalURI().length() > 0)
               {
                  keyResource.addProperty(samaAsProperty, model.createResource(key.getExternalURI()));

                  createExternalURIResource(model, key.getExternalURI());
               }

               //Iterate through the values and create the resources
               List<ICategoryHandle> values = categoryValueSet.get(categoryH);
               // A null list is tolerated. The key is still emitted, just without children.
               if (values != null)
               {
                  for (ICategoryHandle valueH : values)
                  {
                     value = (ICategory) itemService.fetchItem(valueH, IRepositoryItemService.COMPLETE);

                     if (value.isArchived() == false)
                     {
                        //Get the category type that this value belongs to
                        categoryTypeH = value.getCategoryType();
                        categoryType = (ICategoryType) itemService.fetchItem(categoryTypeH, IRepositoryItemService.COMPLETE);

                        //Get the project area handle
                        projectAreaHandle = ProcessUtil.getProjectAreaHandle((IRepositoryItemService) getService(IRepositoryItemService.class), categoryType.getProcessArea());
                        // Allowed values are appended with no duplicate check, so a category
                        // reached both as a key and as a value is listed once for each. The model
                        // keeps only one copy of each statement, because a Jena model is a set of
                        // triples.
                        categoryUri = integrationService.createUuidURI(value.getProjectArea(), "category", value.getItemId(), emptryMap);
                        categoryTypeUri = integrationService.createUuidURI(projectAreaHandle, "categoryType", categoryType.getItemId(), emptryMap);
                        categoryTypeResource = model.createResource(categoryTypeUri.toString());

                        //Create the OSLC reference
                        categoryAllowedValues.add(categoryUri.toString());

                        //Create the resource
                        Resource valueResource = model.createResource(categoryUri.toString());
                        valueResource.addProperty(RDF.type, model.createResource("http://galbenia.net/ns/qm/rqm#Category"));
                        valueResource.addProperty(model.createProperty("http://open-services.net/ns/core#", "instanceShape"), model.createResource(categoryReservedShapeResourceUri));

                        //identifier
                        valueResource.addLiteral(identifierProperty, categoryUri.toString());

                        //title
                        valueResource.addLiteral(titleProperty, categoryType.getName() + "=" + value.getName());

                        //type
                        valueResource.addProperty(typeProperty, categoryTypeResource);

                        //parent (key resource)
                        valueResource.addProperty(broaderProperty, keyResource);

                        //external URI
                        if (value.getExternalURI() != null && value.getExternalURI().length() > 0)
                        {
                           valueResource.addProperty(samaAsProperty, model.createResource(value.getExternalURI()));

                           createExternalURIResource(model, value.getExternalURI());
                        }



                     }

                  }


               }


            }
         }


      }
      catch (Exception e)
      {
         // Any failure, including a fetch that throws, is only logged. Values gathered before the
         // failure are still returned, so the caller gets a possibly partial array but never null.
         getLog().warn(Messages.getClientString("LifecycleManagerCategoryNotFound", new Object[]{ itemType.getName(), resourceShapeUri.getProjectAreaHandle().getItemId().getUuidValue() }), e);
      }

      // The order of the result follows the HashMap iteration order of the first pass.
      return categoryAllowedValues.toArray(new String[categoryAllowedValues.size()]);

   }

   /**
    * Turns the local name of a type URI into a title with spaces, splitting at uppercase letters.
    */
   protected String getResourceTitle(String resourceType)
   {
      StringBuilder resourceTitleBuffer = new StringBuilder();
      StringBuilder currentWord = new StringBuilder();
      int startIndex = resourceType.indexOf('#') + 1;
      int endIndex = resourceType.length();
      for (int index = startIndex; index < endIndex; ++index)
      {
         char character = resourceType.charAt(index);
         // && binds tighter than ||. A word closes at an uppercase letter past the first
         // character, or always at the last character. The last character never opens a new word;
         // it is appended to the word being closed.
         if (Character.isUpperCase(character) && index > startIndex || index + 1 == endIndex)
         {
            if (resourceTitleBuffer.length() > 0)
            {
               resourceTitleBuffer.append(' ');
            }
            // The count includes the character at index. In the middle of the name, this keeps an
            // uppercase initial only for words of three or more letters. Example: "TermsOfService"
            // gives "Terms of Service".
            if (currentWord.length() + 1 > 3)
            {
               resourceTitleBuffer.append(Character.toUpperCase(currentWord.charAt(0)));
            }
            else
            {
               resourceTitleBuffer.append(Character.toLowerCase(currentWord.charAt(0)));
            }
            resourceTitleBuffer.append(currentWord.substring(1));
            if (index + 1 == endIndex)
            {
               // Write the last character
               resourceTitleBuffer.append(character);
            }
            else
            {
               currentWord = new StringBuilder();
               currentWord.append(character);
            }
         }
         else
         {
            currentWord.append(character);
         }
      }
      return resourceTitleBuffer.toString();
   }

}
