package com.ibm.rqm.oslc.planning;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.rqm.oslc.AbstractProcessEnabledLifecycleManager;
import com.ibm.rqm.oslc.ILinkListener;
import com.ibm.rqm.oslc.common.IOslcLifecycleManager;
import com.ibm.rqm.oslc.common.IOslcProperty;
import com.ibm.rqm.oslc.common.IOslcPropertyList;
import com.ibm.rqm.oslc.common.IOslcQmService;
import com.ibm.rqm.oslc.common.IOslcService;
import com.ibm.rqm.oslc.common.IOslcServiceUri;
import com.ibm.rqm.oslc.properties.OslcProperty;
import com.ibm.rqm.oslc.properties.OslcPropertyList;
import com.ibm.rqm.planning.common.IVersionedTestCase;
import com.ibm.rqm.planning.common.IVersionedTestSuite;
import java.util.Arrays;

/**
 * Lifecycle manager for test plans: builds the resource shapes for the inline key date and
 * objective types, and lists which OSLC properties a test plan exposes, renders and delegates to
 * other managers.
 */
public class TestPlanLifecycleManager extends AbstractProcessEnabledLifecycleManager implements ILinkListener{

	/**
	 * Builds the shape for a key date embedded in a test plan; the shape is hidden and carries a
	 * mandatory dateTime, while title and description are optional.
	 */
	private void createKeyDateResourceShape(Model model, IOslcService oslcService, IOslcServiceUri resourceShapeUri, boolean includeMultiLanguage)
	{
		final String keyDateShapeUri = createLocalResourceShapeUri(oslcService, resourceShapeUri, "KeyDate"); //$NON-NLS-1$
		final Resource keyDateShapeResource = createLocalResourceShapeResource(keyDateShapeUri, model, "http://galbenia.net/ns/qm/rqm#KeyDate", includeMultiLanguage); //$NON-NLS-1$
		// Hidden shapes are still published but flagged so clients do not offer them as standalone
		// creatable types.
		keyDateShapeResource.addLiteral(model.createProperty("http://open-services.net/ns/core#", "hidden"), true); //$NON-NLS-1$	 //$NON-NLS-2$
		addServiceProvider(keyDateShapeResource, resourceShapeUri, oslcService);
		
		createResourceShapeProperty(includeMultiLanguage, keyDateShapeResource, "rdf:type", "http://open-services.net/ns/core#Zero-or-many", true, "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference",  "http://galbenia.net/ns/qm/rqm#KeyDate", false); //$NON-NLS-1$ //$NON-NLS-2$
		createResourceShapeProperty(includeMultiLanguage, keyDateShapeResource, "oslc:instanceShape", "http://open-services.net/ns/core#Zero-or-one", true, "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference", "http://open-services.net/ns/core#ResourceShape", true, "http://open-services.net/ns/core#ResourceShape"); //$NON-NLS-1$ //$NON-NLS-2$
		createResourceShapeProperty(includeMultiLanguage, keyDateShapeResource, "oslc:serviceProvider", "http://open-services.net/ns/core#Zero-or-many", true, "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference", "http://open-services.net/ns/core#ServiceProvider", true, "http://open-services.net/ns/core#ServiceProvider"); //$NON-NLS-1$ //$NON-NLS-2$
		createResourceShapeProperty(includeMultiLanguage, keyDateShapeResource, "dcterms:title", "http://open-services.net/ns/core#Zero-or-one", false, "http://www.w3.org/1999/02/22-rdf-syntax-ns#XMLLiteral"); //$NON-NLS-1$ //$NON-NLS-2$
		createResourceShapeProperty(includeMultiLanguage, keyDateShapeResource, "dcterms:description", "http://open-services.net/ns/core#Zero-or-one", false, "http://www.w3.org/1999/02/22-rdf-syntax-ns#XMLLiteral"); //$NON-NLS-1$ //$NON-NLS-2$
		// The date is the only Exactly-one property here, so a key date without a date does not
		// conform to the shape.
		createResourceShapeProperty(includeMultiLanguage, keyDateShapeResource, "dcterms:date", "http://open-services.net/ns/core#Exactly-one", false, "http://www.w3.org/2001/XMLSchema#dateTime"); //$NON-NLS-1$ //$NON-NLS-2$
	}
	
	/**
	 * Builds three nested shapes in one pass: objective status group, which holds one or more
	 * objective statuses, each of which holds objectives; all three are hidden and registered with
	 * the same service provider.
	 */
	private void createObjectiveStatusGroupResourceShape(Model model, IOslcService oslcService, IOslcServiceUri resourceShapeUri, boolean includeMultiLanguage)
	{
		final String osgrShapeUri = createLocalResourceShapeUri(oslcService, resourceShapeUri, "ObjectiveStatusGroup"); //$NON-NLS-1$
		final Resource objectiveStatusGroupShapeResource = createLocalResourceShapeResource(osgrShapeUri, model, "http://galbenia.net/ns/qm/rqm#ObjectiveStatusGroup", includeMultiLanguage); //$NON-NLS-1$
		// Marked hidden like the key date shape, since objective status groups only appear nested
		// inside a test plan, not as top-level resources.
		objectiveStatusGroupShapeResource.addLiteral(model.createProperty("http://open-services.net/ns/core#", "hidden"), true); //$NON-NLS-1$	 //$NON-NLS-2$
		addServiceProvider(objectiveStatusGroupShapeResource, resourceShapeUri, oslcService);
		
		createResourceShapeProperty(includeMultiLanguage, objectiveStatusGroupShapeResource, "rdf:type", "http://open-services.net/ns/core#Zero-or-many", true, "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference",  "http://galbenia.net/ns/qm/rqm#ObjectiveStatusGroup", false); //$NON-NLS-1$ //$NON-NLS-2$
		createResourceShapeProperty(includeMultiLanguage, objectiveStatusGroupShapeResource, "oslc:instanceShape", "http://open-services.net/ns/core#Zero-or-one", true, "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference", "http://open-services.net/ns/core#ResourceShape", true, "http://open-services.net/ns/core#ResourceShape"); //$NON-NLS-1$ //$NON-NLS-2$
		createResourceShapeProperty(includeMultiLanguage, objectiveStatusGroupShapeResource, "oslc:serviceProvider", "http://open-services.net/ns/core#Zero-or-many", true, "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference", "http://open-services.net/ns/core#ServiceProvider", true, "http://open-services.net/ns/core#ServiceProvider"); //$NON-NLS-1$ //$NON-NLS-2$
		createResourceShapeProperty(includeMultiLanguage, objectiveStatusGroupShapeResource, "dcterms:title", "http://open-services.net/ns/core#Zero-or-one", false, "http://www.w3.org/1999/02/22-rdf-syntax-ns#XMLLiteral"); //$NON-NLS-1$ //$NON-NLS-2$
		createResourceShapeProperty(includeMultiLanguage, objectiveStatusGroupShapeResource, "dcterms:description", "http://open-services.net/ns/core#Zero-or-one", false, "http://www.w3.org/1999/02/22-rdf-syntax-ns#XMLLiteral"); //$NON-NLS-1$ //$NON-NLS-2$
		
		// objective status
		{
			final String osShapeUri = createLocalResourceShapeUri(oslcService, resourceShapeUri, "ObjectiveStatus"); //$NON-NLS-1$
			// Links the group shape to the objective status shape by URI before that shape
			// resource exists, so the URI is computed once and shared by this property and the
			// resource created below; changing the local name "ObjectiveStatus" in one place only
			// would leave the group pointing at a shape that is never built.
			createResourceShapeProperty(includeMultiLanguage, objectiveStatusGroupShapeResource, "rqm_qm:objectiveStatus", "http://open-services.net/ns/core#One-or-many", false, "http://open-services.net/ns/core#AnyResource", "http://open-services.net/ns/core#Inline", "http://galbenia.net/ns/qm/rqm#ObjectiveStatus", false, osShapeUri); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
			final Resource objectiveStatusShapeResource = 
					createLocalResourceShapeResource(osShapeUri, model, "http://galbenia.net/ns/qm/rqm#ObjectiveStatus", includeMultiLanguage); //$NON-NLS-1$
			objectiveStatusShapeResource.addLiteral(model.createProperty("http://open-services.net/ns/core#", "hidden"), true); //$NON-NLS-1$ //$NON-NLS-2$
			addServiceProvider(objectiveStatusShapeResource, resourceShapeUri, oslcService);
			
			createResourceShapeProperty(includeMultiLanguage, objectiveStatusShapeResource, "rdf:type", "http://open-services.net/ns/core#Zero-or-many", true, "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference",  "http://galbenia.net/ns/qm/rqm#ObjectiveStatus", false); //$NON-NLS-1$ //$NON-NLS-2$
			createResourceShapeProperty(includeMultiLanguage, objectiveStatusShapeResource, "oslc:instanceShape", "http://open-services.net/ns/core#Zero-or-one", true, "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference", "http://open-services.net/ns/core#ResourceShape", true, "http://open-services.net/ns/core#ResourceShape"); //$NON-NLS-1$ //$NON-NLS-2$
			createResourceShapeProperty(includeMultiLanguage, objectiveStatusShapeResource, "oslc:serviceProvider", "http://open-services.net/ns/core#Zero-or-many", true, "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference", "http://open-services.net/ns/core#ServiceProvider", true, "http://open-services.net/ns/core#ServiceProvider"); //$NON-NLS-1$ //$NON-NLS-2$
			// The numeric short id, textual identifier, subject, order index, actual value and
			// state are all required and read-only; only the comment is optional and writable.
			createResourceShapeProperty(includeMultiLanguage, objectiveStatusShapeResource, "oslc:shortId", "http://open-services.net/ns/core#Exactly-one", true, "http://www.w3.org/2001/XMLSchema#integer"); //$NON-NLS-1$ //$NON-NLS-2$
			createResourceShapeProperty(includeMultiLanguage, objectiveStatusShapeResource, "dcterms:identifier", "http://open-services.net/ns/core#Exactly-one", true, "http://www.w3.org/2001/XMLSchema#string"); //$NON-NLS-1$ //$NON-NLS-2$
			createResourceShapeProperty(includeMultiLanguage, objectiveStatusShapeResource, "dcterms:subject", "http://open-services.net/ns/core#Exactly-one", true, "http://www.w3.org/2001/XMLSchema#string"); //$NON-NLS-1$ //$NON-NLS-2$
			createResourceShapeProperty(includeMultiLanguage, objectiveStatusShapeResource, "rqm_qm:orderIndex", "http://open-services.net/ns/core#Exactly-one", true, "http://www.w3.org/2001/XMLSchema#integer"); //$NON-NLS-1$ //$NON-NLS-2$
			createResourceShapeProperty(includeMultiLanguage, objectiveStatusShapeResource, "rqm_qm:actualValue", "http://open-services.net/ns/core#Exactly-one", true, "http://www.w3.org/2001/XMLSchema#string"); //$NON-NLS-1$ //$NON-NLS-2$
			createResourceShapeProperty(includeMultiLanguage, objectiveStatusShapeResource, "rqm_qm:state", "http://open-services.net/ns/core#Exactly-one", true, "http://www.w3.org/2001/XMLSchema#string"); //$NON-NLS-1$ //$NON-NLS-2$
			createResourceShapeProperty(includeMultiLanguage, objectiveStatusShapeResource, "rqm_qm:comment", "http://open-services.net/ns/core#Zero-or-one", false, "http://www.w3.org/2001/XMLSchema#string"); //$NON-NLS-1$ //$NON-NLS-2$

			// objective
			{
				final String objectiveShapeUri = createLocalResourceShapeUri(oslcService, resourceShapeUri, "Objective"); //$NON-NLS-1$
				// Same pattern one level deeper: each objective status may hold zero or many
				// inline objectives, whose shape is created right after using the same
				// objectiveShapeUri.
				createResourceShapeProperty(includeMultiLanguage, objectiveStatusShapeResource, "rqm_qm:objective", "http://open-services.net/ns/core#Zero-or-many", false, "http://open-services.net/ns/core#AnyResource", "http://open-services.net/ns/core#Inline", "http://galbenia.net/ns/qm/rqm#Objective", false, objectiveShapeUri); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
				final Resource objectiveShapeResource = createLocalResourceShapeResource(objectiveShapeUri, model, "http://galbenia.net/ns/qm/rqm#Objective", includeMultiLanguage); //$NON-NLS-1$
				objectiveShapeResource.addLiteral(model.createProperty("http://open-services.net/ns/core#", "hidden"), true); //$NON-NLS-1$ //$NON-NLS-2$
				addServiceProvider(objectiveShapeResource, resourceShapeUri, oslcService);
				
				createResourceShapeProperty(includeMultiLanguage, objectiveShapeResource, "rdf:type", "http://open-services.net/ns/core#Zero-or-many", true, "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference",  "http://galbenia.net/ns/qm/rqm#Objective", false); //$NON-NLS-1$ //$NON-NLS-2$
				createResourceShapeProperty(includeMultiLanguage, objectiveShapeResource, "oslc:instanceShape", "http://open-services.net/ns/core#Zero-or-one", true, "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference", "http://open-services.net/ns/core#ResourceShape", true, "http://open-services.net/ns/core#ResourceShape"); //$NON-NLS-1$ //$NON-NLS-2$
				createResourceShapeProperty(includeMultiLanguage, objectiveShapeResource, "oslc:serviceProvider", "http://open-services.net/ns/core#Zero-or-many", true, "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference", "http://open-services.net/ns/core#ServiceProvider", true, "http://open-services.net/ns/core#ServiceProvider"); //$NON-NLS-1$ //$NON-NLS-2$
				createResourceShapeProperty(includeMultiLanguage, objectiveShapeResource, "dcterms:identifier", "http://open-services.net/ns/core#Exactly-one", true, "http://www.w3.org/2001/XMLSchema#string"); //$NON-NLS-1$ //$NON-NLS-2$
				createResourceShapeProperty(includeMultiLanguage, objectiveShapeResource, "dcterms:title", "http://open-services.net/ns/core#Zero-or-one", false, "http://www.w3.org/1999/02/22-rdf-syntax-ns#XMLLiteral"); //$NON-NLS-1$ //$NON-NLS-2$
				createResourceShapeProperty(includeMultiLanguage, objectiveShapeResource, "dcterms:description", "http://open-services.net/ns/core#Zero-or-one", false, "http://www.w3.org/1999/02/22-rdf-syntax-ns#XMLLiteral"); //$NON-NLS-1$ //$NON-NLS-2$
				// Operator and target value are required but writable, unlike the read-only
				// identifier, modified date, creator and evaluator below.
				createResourceShapeProperty(includeMultiLanguage, objectiveShapeResource, "rqm_qm:operator", "http://open-services.net/ns/core#Exactly-one", false, "http://www.w3.org/2001/XMLSchema#string"); //$NON-NLS-1$ //$NON-NLS-2$
				createResourceShapeProperty(includeMultiLanguage, objectiveShapeResource, "rqm_qm:targetValue", "http://open-services.net/ns/core#Exactly-one", false, "http://www.w3.org/2001/XMLSchema#string"); //$NON-NLS-1$ //$NON-NLS-2$
				createResourceShapeProperty(includeMultiLanguage, objectiveShapeResource, "dcterms:modified", "http://open-services.net/ns/core#Exactly-one", true, "http://www.w3.org/2001/XMLSchema#dateTime"); //$NON-NLS-1$ //$NON-NLS-2$
				// Either representation lets the creator appear as a reference or inline, typed as
				// a FOAF person.
				createResourceShapeProperty(includeMultiLanguage, objectiveShapeResource, "dcterms:creator", "http://open-services.net/ns/core#Zero-or-one", true, "http://open-services.net/ns/core#AnyResource", "http://open-services.net/ns/core#Either", "http://xmlns.com/foaf/0.1/Person", false, "http://xmlns.com/foaf/0.1/Person"); //$NON-NLS-1$ //$NON-NLS-2$ 
				createResourceShapeProperty(includeMultiLanguage, objectiveShapeResource, "rqm_qm:evaluator", "http://open-services.net/ns/core#Zero-or-one", true, "http://www.w3.org/2001/XMLSchema#string"); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
	}
	
    /**
     * Returns the reduced property set used for partial responses; each entry here should also be
     * accepted by isSupportedProperty, otherwise a partial request would ask for a property the
     * manager rejects.
     */
    public IOslcPropertyList getPartialPropertyList(){
    	OslcPropertyList oslcPropertyList = new OslcPropertyList();
		IOslcProperty[] plist = new IOslcProperty[]{
			new OslcProperty("dcterms:contributor"), //$NON-NLS-1$
			new OslcProperty("dcterms:modified"), //$NON-NLS-1$
			new OslcProperty("dcterms:creator"), //$NON-NLS-1$
			new OslcProperty("dcterms:description"), //$NON-NLS-1$
			new OslcProperty("dcterms:identifier"), //$NON-NLS-1$
			new OslcProperty("dcterms:title"), //$NON-NLS-1$
			new OslcProperty("oslc_qm:usesTestCase"), //$NON-NLS-1$
			new OslcProperty("rqm_qm:category"), //$NON-NLS-1$
			new OslcProperty("dcterms:created"), //$NON-NLS-1$
			new OslcProperty("calm:testsDevelopmentPlan"), //$NON-NLS-1$
			new OslcProperty("oslc_qm:relatedChangeRequest"), //$NON-NLS-1$
			new OslcProperty("oslc_qm:validatesRequirementCollection"), //$NON-NLS-1$
			new OslcProperty("oslc:shortId"), //$NON-NLS-1$
			new OslcProperty("dcterms:relation"), //$NON-NLS-1$
			new OslcProperty("oslc:instanceShape"), //$NON-NLS-1$
			new OslcProperty("oslc:serviceProvider"), //$NON-NLS-1$
			new OslcProperty("acp:accessControl") //$NON-NLS-1$
		};
		// The list is rebuilt on every call, so callers may modify the returned list without
		// affecting later results.
		oslcPropertyList.addAll(Arrays.asList(plist));
		return oslcPropertyList;
    }
	
	/**
	 * Only these three properties are handed to the OSLC renderer; a new array is returned each
	 * time.
	 */
	public String[] getPropertiesForOslcRenderer() {
		final String[] properties = new String[]{"dcterms:identifier", "dcterms:description", "dcterms:modified"}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		return properties;
	}
	
	/**
	 * Whitelist of property names a test plan accepts; matching is exact and case-sensitive, and
	 * both null and the empty string return false.
	 */
	@Override
	public boolean isSupportedProperty(String property) {
		if (property != null && property.length() > 0) {
			if (property.equals("dcterms:title") || //$NON-NLS-1$
				property.equals("dcterms:description") || //$NON-NLS-1$
				property.equals("dcterms:identifier") || //$NON-NLS-1$
				property.equals("dcterms:relation") || //$NON-NLS-1$
				property.equals("rqm_qm:category") || //$NON-NLS-1$
				property.equals("dcterms:creator") || //$NON-NLS-1$
				property.equals("dcterms:contributor") || //$NON-NLS-1$
				property.equals("foaf:name") || //$NON-NLS-1$
				property.equals("foaf:mbox") || //$NON-NLS-1$
				property.equals("foaf:nick") || //$NON-NLS-1$
				property.equals("dcterms:created") || //$NON-NLS-1$
				property.equals("dcterms:modified") || //$NON-NLS-1$
				property.equals("rdf:type") || //$NON-NLS-1$
				property.equals("oslc:serviceProvider") || //$NON-NLS-1$
				property.equals("oslc:instanceShape") || //$NON-NLS-1$
				property.equals("oslc:shortId") || //$NON-NLS-1$
				property.equals("acp:accessControl") || //$NON-NLS-1$
				property.equals("oslc_qm:validatesRequirementCollection") || //$NON-NLS-1$
				property.equals("calm:testsDevelopmentPlan") || //$NON-NLS-1$
				property.equals("oslc_qm:relatedChangeRequest") || //$NON-NLS-1$
				property.equals("oslc_qm:usesTestCase") || //$NON-NLS-1$
				property.equals("rqm_process:hasWorkflowState") || //$NON-NLS-1$
				property.equals("process:teamArea") || //$NON-NLS-1$
				property.equals("rqm_qm:formalReview") || //$NON-NLS-1$
				property.equals("rqm_qm:hasChildPlan") || //$NON-NLS-1$
				property.equals("oslc_qm:runsOnTestEnvironment") || //$NON-NLS-1$
				property.equals("rqm_qm:copiedFrom") || //$NON-NLS-1$
				property.equals("rqm_qm:copiedRoot") || //$NON-NLS-1$
				property.equals("rqm_qm:eSignature") || //$NON-NLS-1$
				property.equals("rqm_qm:planningEffort") || //$NON-NLS-1$
				property.equals("rqm_qm:executionEffort") || //$NON-NLS-1$
				property.equals("rqm_qm:keyDate") || //$NON-NLS-1$
				property.equals("rqm_qm:isLocked") || //$NON-NLS-1$
				property.equals("rqm_qm:objectiveStatusGroup") || //$NON-NLS-1$
				property.equals("richTextSection") || //$NON-NLS-1$
				property.equals("process:iteration") || //$NON-NLS-1$
				property.equals("rqm_qm:platformCoverage") || //$NON-NLS-1$
				property.equals("rqm_process:hasPriority") || //$NON-NLS-1$
				property.equals("process:projectArea") || //$NON-NLS-1$
				property.equals("oslc_config:component") || //$NON-NLS-1$
				property.equals("rqm_qm:risk") || //$NON-NLS-1$
				property.equals("rqm_qm:snapshot") || //$NON-NLS-1$
				property.equals("rqm_qm:testSchedule") || //$NON-NLS-1$
				property.equals("rqm_qm:containsTestSuite") || //$NON-NLS-1$
				property.equals("rqm_qm:attachment") || //$NON-NLS-1$
				property.equals("rqm_qm:template") || //$NON-NLS-1$
				property.equals("acc:accessContext")) { //$NON-NLS-1$
				return true;
			}
		}
		return false;
	}	
	
    /**
     * Hands nested properties to the lifecycle manager of the linked item type, so test case and
     * test suite links are expanded by their own managers; any other property, null or empty, gets
     * null.
     */
    protected IOslcLifecycleManager<?> getPropertyLifecycleManager(String property){
    	if(property != null && property.length() >0){
    		// The QM service is looked up before the property is matched, so it is fetched even
    		// when neither branch applies.
    		IOslcService oslcService = (IOslcService) getService(IOslcQmService.class);
    		if(property.equals("oslc_qm:usesTestCase")){ //$NON-NLS-1$
    			return oslcService.getLifecycleManager(IVersionedTestCase.ITEM_TYPE);
    		}else if(property.equals("rqm_qm:containsTestSuite")){ //$NON-NLS-1$
    			return oslcService.getLifecycleManager(IVersionedTestSuite.ITEM_TYPE);
    		}
    	}
		return null;
	}

}
