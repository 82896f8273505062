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
import com.ibm.rqm.oslc.internal.util.RdfUtils;
import com.ibm.rqm.planning.common.ICategory;
import com.ibm.rqm.planning.common.ICategoryHandle;
import com.ibm.rqm.planning.common.ICategoryType;
import com.ibm.rqm.planning.common.ICategoryTypeHandle;
import com.ibm.rqm.planning.common.ICategoryValueSet;
import com.ibm.rqm.planning.common.service.rest.ICategoryRestService;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractOslcLifecycleManager<T> extends AbstractService implements IMultivaluedPropertyManager<T>, IOslcConstants{
		
	/**
	 * Adds a hidden PlanDetail shape whose date is exactly one and whose comment and point counts
	 * are optional.
	 */
	private void createPlanDetailResourceShape(Model model, IOslcService oslcService, IOslcServiceUri resourceShapeUri, boolean includeMultiLanguage) {

		String planDetailShapeUri = createLocalResourceShapeUri(oslcService,resourceShapeUri, "PlanDetail");
		
		Resource planDetailShapeResource = createLocalResourceShapeResource(planDetailShapeUri, model,"http://galbenia.net/ns/qm/rqm#PlanDetail", includeMultiLanguage);
		// The shape is marked oslc:hidden so it is not offered as a creation or query type of its
		// own.
		planDetailShapeResource.addLiteral(model.createProperty("http://open-services.net/ns/core#","hidden"), true);
		addServiceProvider(planDetailShapeResource, resourceShapeUri, oslcService);

		createResourceShapeProperty(includeMultiLanguage, planDetailShapeResource, "rdf:type", "http://open-services.net/ns/core#Zero-or-many",
									true, "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference",
									"http://galbenia.net/ns/qm/rqm#PlanDetail", false);
		createResourceShapeProperty(includeMultiLanguage, planDetailShapeResource, "oslc:instanceShape", "http://open-services.net/ns/core#Zero-or-one",
									true, "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference",
									"http://open-services.net/ns/core#ResourceShape", true, "http://open-services.net/ns/core#ResourceShape");
		createResourceShapeProperty(includeMultiLanguage, planDetailShapeResource, "oslc:serviceProvider", "http://open-services.net/ns/core#Zero-or-many",
									true, "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference",
									"http://open-services.net/ns/core#ServiceProvider", true, "http://open-services.net/ns/core#ServiceProvider");
		createResourceShapeProperty(includeMultiLanguage, planDetailShapeResource, "rqm_qm:comment", "http://open-services.net/ns/core#Zero-or-one",
									false, "http://www.w3.org/2001/XMLSchema#string", null, null, false, null,"PlanDetail");
		createResourceShapeProperty(includeMultiLanguage, planDetailShapeResource, "dcterms:date", "http://open-services.net/ns/core#Exactly-one",
									false, "http://www.w3.org/2001/XMLSchema#dateTime", null, null, false, null,"PlanDetail");
		createResourceShapeProperty(includeMultiLanguage, planDetailShapeResource, "rqm_qm:pointsAttempted", "http://open-services.net/ns/core#Zero-or-one",
									false, "http://www.w3.org/2001/XMLSchema#integer", null, null, false, null,"PlanDetail");
		createResourceShapeProperty(includeMultiLanguage, planDetailShapeResource, "rqm_qm:pointsCompleted", "http://open-services.net/ns/core#Zero-or-one",
				false, "http://www.w3.org/2001/XMLSchema#integer", null, null, false, null,"PlanDetail");
	}

	/**
	 * Adds the hidden Category and CategoryType shapes; each shape gets a service provider and the
	 * common rdf:type, instanceShape and serviceProvider properties before its own fields.
	 */
	protected void createCategoryResourceShape(Model model, IOslcService oslcService, IOslcServiceUri resourceShapeUri, boolean includeMultiLanguage) {


		String categoryShapeUri = createLocalResourceShapeUri(oslcService,resourceShapeUri, "Category");
		Resource categoryShapeResource = createLocalResourceShapeResource(categoryShapeUri, model,"http://galbenia.net/ns/qm/rqm#Category", includeMultiLanguage);
		categoryShapeResource.addLiteral(model.createProperty("http://open-services.net/ns/core#","hidden"), true);
		addServiceProvider(categoryShapeResource, resourceShapeUri, oslcService);

		createResourceShapeProperty(includeMultiLanguage, categoryShapeResource, "rdf:type", "http://open-services.net/ns/core#Zero-or-many",
									true, "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference",
									"http://galbenia.net/ns/qm/rqm#Category", false);
		createResourceShapeProperty(includeMultiLanguage, categoryShapeResource, "oslc:instanceShape", "http://open-services.net/ns/core#Zero-or-one",
									true, "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference",
									"http://open-services.net/ns/core#ResourceShape", true, "http://open-services.net/ns/core#ResourceShape");
		createResourceShapeProperty(includeMultiLanguage, categoryShapeResource, "oslc:serviceProvider", "http://open-services.net/ns/core#Zero-or-many",
									true, "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference",
									"http://open-services.net/ns/core#ServiceProvider", true, "http://open-services.net/ns/core#ServiceProvider");
		createResourceShapeProperty(includeMultiLanguage, categoryShapeResource, "dcterms:title", "http://open-services.net/ns/core#Exactly-one",
									false, "http://www.w3.org/2001/XMLSchema#string",null, null, false);
		createResourceShapeProperty(includeMultiLanguage, categoryShapeResource, "dcterms:identifier", "http://open-services.net/ns/core#Exactly-one",
									false, "http://www.w3.org/2001/XMLSchema#string", null, null, false);
		createResourceShapeProperty(includeMultiLanguage, categoryShapeResource, "skos:broader", "http://open-services.net/ns/core#Zero-or-many",
									false, "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference",
									"http://galbenia.net/ns/qm/rqm#Category", false);
		createResourceShapeProperty(includeMultiLanguage, categoryShapeResource, "owl:sameAs", "http://open-services.net/ns/core#Zero-or-one",
									false, "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference",
									null, false);
		// This URI is built before the categoryType property refers to the CategoryType class, and
		// the matching shape is created right after, so both shapes land in the same model.
		String categoryTypeShapeUri = createLocalResourceShapeUri(oslcService,resourceShapeUri, "CategoryType");
		createResourceShapeProperty(includeMultiLanguage, categoryShapeResource, "rqm_qm:categoryType", "http://open-services.net/ns/core#Exactly-one",
									false, "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference",
									"http://galbenia.net/ns/qm/rqm#CategoryType",false);

		Resource categoryTypeShapeResource = createLocalResourceShapeResource(categoryTypeShapeUri, model,"http://galbenia.net/ns/qm/rqm#CategoryType", includeMultiLanguage);
		categoryTypeShapeResource.addLiteral(model.createProperty("http://open-services.net/ns/core#","hidden"), true);
		addServiceProvider(categoryTypeShapeResource, resourceShapeUri, oslcService);

		createResourceShapeProperty(includeMultiLanguage, categoryTypeShapeResource, "rdf:type", "http://open-services.net/ns/core#Zero-or-many",
									true, "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference",
									"http://galbenia.net/ns/qm/rqm#CategoryType", false);
		createResourceShapeProperty(includeMultiLanguage, categoryTypeShapeResource, "oslc:instanceShape", "http://open-services.net/ns/core#Zero-or-one",
									true, "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference",
									"http://open-services.net/ns/core#ResourceShape", true, "http://open-services.net/ns/core#ResourceShape");
		createResourceShapeProperty(includeMultiLanguage, categoryTypeShapeResource, "oslc:serviceProvider", "http://open-services.net/ns/core#Zero-or-many",
									true, "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference",
									"http://open-services.net/ns/core#ServiceProvider", true, "http://open-services.net/ns/core#ServiceProvider");
		createResourceShapeProperty(includeMultiLanguage, categoryTypeShapeResource, "dcterms:title", "http://open-services.net/ns/core#Exactly-one",
				false, "http://www.w3.org/2001/XMLSchema#string", null, null, false);
		createResourceShapeProperty(includeMultiLanguage, categoryTypeShapeResource, "dcterms:identifier", "http://open-services.net/ns/core#Exactly-one",
				false, "http://www.w3.org/2001/XMLSchema#string", null, null, false);
		// Modified, scope, isRequired and isMultiSelectable are flagged true like the service
		// properties, while title and identifier are not.
		createResourceShapeProperty(includeMultiLanguage, categoryTypeShapeResource, "dcterms:modified", "http://open-services.net/ns/core#Exactly-one",
									true, "http://www.w3.org/2001/XMLSchema#dateTime", null, null, false);
		createResourceShapeProperty(includeMultiLanguage, categoryTypeShapeResource, "rqm_qm:scope", "http://open-services.net/ns/core#Exactly-one",
				true, "http://www.w3.org/2001/XMLSchema#string", null, null, false);
		createResourceShapeProperty(includeMultiLanguage, categoryTypeShapeResource, "rqm_qm:isRequired", "http://open-services.net/ns/core#Exactly-one",
				true, "http://www.w3.org/2001/XMLSchema#boolean", null, null, false);
		createResourceShapeProperty(includeMultiLanguage, categoryTypeShapeResource, "rqm_qm:isMultiSelectable", "http://open-services.net/ns/core#Exactly-one",
				true, "http://www.w3.org/2001/XMLSchema#boolean", null, null, false);
		createResourceShapeProperty(includeMultiLanguage, categoryTypeShapeResource, "skos:broader", "http://open-services.net/ns/core#Zero-or-many",
									false, "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference",
									"http://galbenia.net/ns/qm/rqm#CategoryType", false);
		createResourceShapeProperty(includeMultiLanguage, categoryTypeShapeResource, "owl:sameAs", "http://open-services.net/ns/core#Zero-or-one",
									false, "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference",
									null, false	);
	}
	
	/**
	 * Kept for callers of the legacy form; it fills the model with category type, key and value
	 * resources and returns the URIs of the live categories.
	 */
	@Deprecated
	protected String[] getCategoryLegacyAllowedValues(Model model, IOslcServiceUri resourceShapeUri,
			IItemType itemType, ICategoryRestService categoryValueService,
			ICategoryType[] categoryTypes,
			Map<UUID, List<ICategory>> orderedCategoriesbyType,
			IIntegrationService integrationService,
			IRepositoryItemService itemService, 
			IOslcService oslcService,
			IProcessServerService processService) {
		
		// Category URIs are collected here and returned as the allowed values of the category
		// property.
		ArrayList<String> categoryAllowedValues = new ArrayList<String>();
		
		Property titleProperty = model.createProperty("http://purl.org/dc/terms/","title");
		Property identifierProperty = model.createProperty("http://purl.org/dc/terms/","identifier");
		Property modifiedProperty = model.createProperty("http://purl.org/dc/terms/","modified");
		Property scopeProperty =  model.createProperty("http://galbenia.net/ns/qm/rqm#","scope");
		Property isRequiredProperty = model.createProperty("http://galbenia.net/ns/qm/rqm#","isRequired");
		Property isMultiSelectableProperty = model.createProperty("http://galbenia.net/ns/qm/rqm#","isMultiSelectable");
		Property broaderProperty = model.createProperty("http://www.w3.org/2004/02/skos/core#","broader");
		Property typeProperty = model.createProperty("http://galbenia.net/ns/qm/rqm#","categoryType");
		Property sameAsProperty = model.createProperty("http://www.w3.org/2002/07/owl#", "sameAs");
		
		// One shared empty map is passed as the extra parameters of every URI built here.
		Map<String, String[]> emptryMap = Collections.emptyMap();
		
		try {
			Map<ICategoryHandle, List<ICategoryHandle>> categoryValueSet = new HashMap<ICategoryHandle, List<ICategoryHandle>>();
			
			// Both shape URIs are the shared resource shape URI plus a fragment, so they must
			// match the fragments that the shape methods use.
			String categoryShapeUri = createResourceShapeUri(resourceShapeUri)+"#"+"Category";
			String categoryTypeShapeUri = createResourceShapeUri(resourceShapeUri)+"#"+"CategoryType";
			
			for (ICategoryType categoryType : categoryTypes) {
				if (!categoryType.isArchived()) {			
					// The project area is resolved from the type's process area, so type URIs are
					// built per project area even when the types come from different process
					// areas.
					IProjectAreaHandle projectAreaHandle = ProcessUtil.getProjectAreaHandle((IRepositoryItemService) getService(IRepositoryItemService.class), categoryType.getProcessArea());				
					IIntegrationServiceURI categoryTypeUri = integrationService.createUuidURI(projectAreaHandle, "categoryType", categoryType.getItemId(), emptryMap);
					Resource categoryTypeResource = model.createResource(categoryTypeUri.toString());
					categoryTypeResource.addProperty(RDF.type, model.createResource("http://galbenia.net/ns/qm/rqm#CategoryType"));
					categoryTypeResource.addProperty(model.createProperty("http://open-services.net/ns/core#", "instanceShape"), model.createResource(categoryTypeShapeUri));
					categoryTypeResource.addLiteral(identifierProperty, categoryTypeUri.toString());
					categoryTypeResource.addLiteral(modifiedProperty, RdfUtils.createXsdDateTimeLiteral(categoryType.modified()));
					categoryTypeResource.addLiteral(scopeProperty, categoryType.getScope());
					categoryTypeResource.addLiteral(isRequiredProperty, categoryType.isRequired());
					categoryTypeResource.addLiteral(isMultiSelectableProperty, categoryType.isMultiSelectable());
					categoryTypeResource.addLiteral(titleProperty, categoryType.getName());
					
					// sameAs is written only for a non-null, non-empty external URI, and that URI
					// also gets its own resource in the model.
					if (categoryType.getExternalURI()!=null && categoryType.getExternalURI().length()>0){
						categoryTypeResource.addProperty(sameAsProperty, model.createResource(categoryType.getExternalURI()));
						createExternalURIResource(model, categoryType.getExternalURI());
					}

					ICategoryTypeHandle parentCategoryTypeHandle = categoryType.getDependsOn();
					
					// A type that depends on another points to its parent type through
					// skos:broader, and the parent URI is built in this type's project area.
					if (parentCategoryTypeHandle != null) {
						IIntegrationServiceURI parentCategoryTypeUri = integrationService.createUuidURI(projectAreaHandle, "categoryType", parentCategoryTypeHandle.getItemId(), emptryMap);
						categoryTypeResource.addProperty(broaderProperty, model.createResource(parentCategoryTypeUri.toString()));
					}
					
					// Whether a type has a parent decides where its categories come from, as
					// described below.
					if (parentCategoryTypeHandle == null) {
						//Top Level Category
						List<ICategory> categories = orderedCategoriesbyType.get(categoryType.getItemId());
						// Only top-level types take their categories from orderedCategoriesbyType,
						// and each maps to an empty list, so the value loop below adds nothing
						// under them; a missing entry for this type gives a null list and the loop
						// throws, which the outer catch turns into a warning and a partial result.
						for (ICategory category : categories) {
							categoryValueSet.put((ICategoryHandle) category.getItemHandle(), Collections.<ICategoryHandle>emptyList());
						}					
					} else {
						// Non Top Level Category
						ICategoryValueSet[] valueSets = categoryValueService.getCategoryValueSets(categoryType);				
						for (ICategoryValueSet valueSet : valueSets) {
							ICategoryHandle valueSetKey = valueSet.getKey();
							List<ICategoryHandle> valueSetValues = valueSet.getValues();
							
							categoryValueSet.put(valueSetKey, valueSetValues);
						}
					}
				}
			}

			// get the internal URIs for each category
			for (ICategoryHandle categoryH : categoryValueSet.keySet()) {
				// Keys are resolved one by one, and a key that is null or archived is skipped
				// along with all of its values, so values are listed only under a live parent.
				ICategory key = (ICategory) getSubItemFromRepository(categoryH);
				if (key!= null && !key.isArchived()) {
					ICategoryTypeHandle categoryTypeH = key.getCategoryType();
					ICategoryType categoryType = (ICategoryType) getSubItemFromRepository(categoryTypeH);
					// A category whose type cannot be loaded is skipped rather than failing the
					// whole list of allowed values.
					if (categoryType==null) continue; // broken category
	
					IProjectAreaHandle projectAreaHandle = ProcessUtil.getProjectAreaHandle((IRepositoryItemService) getService(IRepositoryItemService.class), categoryType.getProcessArea());				
					
					IIntegrationServiceURI categoryUri = integrationService.createUuidURI(key.getProjectArea(), "category", key.getItemId(), emptryMap);
					IIntegrationServiceURI categoryTypeUri = integrationService.createUuidURI(projectAreaHandle, "categoryType", categoryType.getItemId(), emptryMap);
		
					// Create the resources
					Resource categoryTypeResource = model.createResource(categoryTypeUri.toString());
					
					// The list gets every live key and every live value that has a loadable type,
					// in the iteration order of a HashMap, so callers must not depend on its
					// order; a value shared by several keys is added once per key.
					categoryAllowedValues.add(categoryUri.toString());
					Resource  keyResource = model.createResource(categoryUri.toString());
					keyResource.addProperty(RDF.type, model.createResource("http://galbenia.net/ns/qm/rqm#Category"));
					keyResource.addProperty(model.createProperty("http://open-services.net/ns/core#", "instanceShape"), model.createResource(categoryShapeUri));
					keyResource.addLiteral(identifierProperty, categoryUri.toString());
					// The title joins type name and category name with "=", for example a type
					// "Priority" and a category "High" give "Priority=High".
					keyResource.addLiteral(titleProperty, categoryType.getName()+"="+key.getName());
					keyResource.addProperty(typeProperty, categoryTypeResource);
					
					if (key.getExternalURI()!=null && key.getExternalURI().length()>0){
						keyResource.addProperty(sameAsProperty, model.createResource(key.getExternalURI()));
						createExternalURIResource(model, key.getExternalURI());
					}

					
					// Now find the values for this category 
					List<ICategoryHandle> values = categoryValueSet.get(categoryH);
					// A key put with an empty list still gets its own resource above; this null
					// check only covers a lookup that finds nothing.
					if (values == null) continue;
					for (ICategoryHandle valueH : values) {
						ICategory value = (ICategory) getSubItemFromRepository(valueH);
						if (value==null) continue; // broken category
						if (!value.isArchived()) {
							// The loop reuses categoryTypeH, categoryType, projectAreaHandle,
							// categoryUri and categoryTypeUri from the key; after this point they
							// describe the value, not the key.
							categoryTypeH = value.getCategoryType();
							categoryType = (ICategoryType) getSubItemFromRepository(categoryTypeH);
	
							if (categoryType != null) {
								projectAreaHandle = ProcessUtil.getProjectAreaHandle((IRepositoryItemService) getService(IRepositoryItemService.class), categoryType.getProcessArea());				
								
								categoryUri = integrationService.createUuidURI(value.getProjectArea(), "category", value.getItemId(), emptryMap);
								categoryTypeUri = integrationService.createUuidURI(projectAreaHandle, "categoryType", categoryType.getItemId(), emptryMap);
					
								// Create the resources
								categoryTypeResource = model.createResource(categoryTypeUri.toString());
								
								categoryAllowedValues.add(categoryUri.toString());
								Resource  valueResource = model.createResource(categoryUri.toString());
								valueResource.addProperty(RDF.type, model.createResource("http://galbenia.net/ns/qm/rqm#Category"));
								valueResource.addProperty(model.createProperty("http://open-services.net/ns/core#", "instanceShape"), model.createResource(categoryShapeUri));
								valueResource.addLiteral(identifierProperty, categoryUri.toString());
								valueResource.addLiteral(titleProperty, categoryType.getName()+"="+value.getName());
								valueResource.addProperty(typeProperty, categoryTypeResource);
								
								// skos:broader points each value at its key, which is how the
								// parent relation of dependent categories shows up in the model.
								valueResource.addProperty(broaderProperty, keyResource);
								
								if (value.getExternalURI()!=null && value.getExternalURI().length()>0){
									valueResource.addProperty(sameAsProperty, model.createResource(value.getExternalURI()));
									createExternalURIResource(model, value.getExternalURI());
								}

							}
						}
					} 
				} 
			}

		} catch (Exception e) {
			// Any failure stops the build at that point but keeps whatever was already added to
			// the list and the model, so the method returns a partial array rather than throwing.
			getLog().warn(Messages.getClientString("LifecycleManagerCategoryNotFound", new Object[]{itemType.getName(),resourceShapeUri.getProjectAreaHandle().getItemId().getUuidValue()}), e);
		}
		
		// The result is never null; it is empty when there are no types, every type is archived,
		// or the first step fails.
		return categoryAllowedValues.toArray(new String[categoryAllowedValues.size()]);
	}
}
