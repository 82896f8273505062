package com.ibm.rqm.oslc.planning;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.rqm.oslc.AbstractProcessEnabledLifecycleManager;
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

public class TestPlanLifecycleManager extends AbstractProcessEnabledLifecycleManager {

	private void createKeyDateResourceShape(Model model, IOslcService oslcService,
			IOslcServiceUri resourceShapeUri, boolean includeMultiLanguage) {

		// Builds the shape for key dates; it is marked hidden below, so it describes key date
		// resources nested in a test plan and is not offered as a separate creation shape.
		String keyDateShapeUri = createLocalResourceShapeUri(oslcService, resourceShapeUri, "KeyDate");
		Resource keyDateShapeResource = createLocalResourceShapeResource(keyDateShapeUri, model,
					"http://galbenia.net/ns/qm/rqm#KeyDate", includeMultiLanguage);
		// The oslc:hidden literal is true on every local shape in this class; a shape without it
		// would be shown as a standalone resource type.
		keyDateShapeResource.addLiteral(model.createProperty(
				"http://open-services.net/ns/core#", "hidden"), true);
			addServiceProvider(keyDateShapeResource, resourceShapeUri, oslcService);
			createResourceShapeProperty(includeMultiLanguage, keyDateShapeResource,
					"rdf:type", "http://open-services.net/ns/core#Zero-or-many", true,
					"http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference",
					"http://galbenia.net/ns/qm/rqm#KeyDate",
					false);
			// Every local shape repeats the rdf:type, oslc:instanceShape and oslc:serviceProvider
			// properties in this order, as read-only references, so each nested resource points
			// back to its own shape and provider.
			createResourceShapeProperty(includeMultiLanguage, keyDateShapeResource,
					"oslc:instanceShape", "http://open-services.net/ns/core#Zero-or-one", true,
					"http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference",
					"http://open-services.net/ns/core#ResourceShape",
					true, "http://open-services.net/ns/core#ResourceShape");
			createResourceShapeProperty(includeMultiLanguage, keyDateShapeResource,
					"oslc:serviceProvider", "http://open-services.net/ns/core#Zero-or-many", true,
					"http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference",
					"http://open-services.net/ns/core#ServiceProvider", true,
					"http://open-services.net/ns/core#ServiceProvider");
			createResourceShapeProperty(includeMultiLanguage, keyDateShapeResource,
					"dcterms:title", "http://open-services.net/ns/core#Zero-or-one", false,
					"http://www.w3.org/1999/02/22-rdf-syntax-ns#XMLLiteral");
			createResourceShapeProperty(includeMultiLanguage, keyDateShapeResource,
					"dcterms:description", "http://open-services.net/ns/core#Zero-or-one", false,
					"http://www.w3.org/1999/02/22-rdf-syntax-ns#XMLLiteral");
			// dcterms:date is the only Exactly-one property here; title and description may be
			// absent, but a key date without a date is rejected by this shape.
			createResourceShapeProperty(includeMultiLanguage, keyDateShapeResource,
					"dcterms:date", "http://open-services.net/ns/core#Exactly-one", false,
					"http://www.w3.org/2001/XMLSchema#dateTime");
	}

	/**
	 * Builds three nested shapes: ObjectiveStatusGroup holds ObjectiveStatus entries, and each of
	 * those holds Objective entries. Each inner shape URI is made before the property that points
	 * to it, so the reference and the shape resource share one URI.
	 */
	private void createObjectiveStatusGroupResourceShape(Model model, IOslcService oslcService,
			IOslcServiceUri resourceShapeUri, boolean includeMultiLanguage) {

		String osgrShapeUri = createLocalResourceShapeUri(oslcService, resourceShapeUri, "ObjectiveStatusGroup");
		Resource objectiveStatusGroupShapeResource = createLocalResourceShapeResource(osgrShapeUri, model,
							"http://galbenia.net/ns/qm/rqm#ObjectiveStatusGroup", includeMultiLanguage);
		objectiveStatusGroupShapeResource.addLiteral(model.createProperty(
				"http://open-services.net/ns/core#", "hidden"), true);
		addServiceProvider(objectiveStatusGroupShapeResource, resourceShapeUri, oslcService);
		createResourceShapeProperty(includeMultiLanguage, objectiveStatusGroupShapeResource,
				"rdf:type", "http://open-services.net/ns/core#Zero-or-many", true,
				"http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference",
				"http://galbenia.net/ns/qm/rqm#ObjectiveStatusGroup", false);
		createResourceShapeProperty(includeMultiLanguage, objectiveStatusGroupShapeResource,
				"oslc:instanceShape", "http://open-services.net/ns/core#Zero-or-one", true,
				"http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference",
				"http://open-services.net/ns/core#ResourceShape", true, "http://open-services.net/ns/core#ResourceShape");
		createResourceShapeProperty(includeMultiLanguage, objectiveStatusGroupShapeResource,
				"oslc:serviceProvider", "http://open-services.net/ns/core#Zero-or-many", true,
				"http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference",
				"http://open-services.net/ns/core#ServiceProvider", true, "http://open-services.net/ns/core#ServiceProvider");
		createResourceShapeProperty(includeMultiLanguage, objectiveStatusGroupShapeResource,
				"dcterms:title", "http://open-services.net/ns/core#Zero-or-one", false, "http://www.w3.org/1999/02/22-rdf-syntax-ns#XMLLiteral");
		createResourceShapeProperty(includeMultiLanguage, objectiveStatusGroupShapeResource,
				"dcterms:description", "http://open-services.net/ns/core#Zero-or-one", false, "http://www.w3.org/1999/02/22-rdf-syntax-ns#XMLLiteral");
		// This URI is used twice, as the value shape of rqm_qm:objectiveStatus and as the subject
		// of the shape built in the block below; both must stay the same string.
		String osShapeUri = createLocalResourceShapeUri(oslcService, resourceShapeUri, "ObjectiveStatus");
		// One-or-many makes a group with no objective status invalid. The Inline representation
		// means the statuses are embedded in the group rather than linked.
		createResourceShapeProperty(includeMultiLanguage, objectiveStatusGroupShapeResource,
				"rqm_qm:objectiveStatus", "http://open-services.net/ns/core#One-or-many", false, "http://open-services.net/ns/core#AnyResource", "http://open-services.net/ns/core#Inline",
				"http://galbenia.net/ns/qm/rqm#ObjectiveStatus", false, osShapeUri);
		{
			Resource objectiveStatusShapeResource = createLocalResourceShapeResource(osShapeUri, model,
					"http://galbenia.net/ns/qm/rqm#ObjectiveStatus", includeMultiLanguage);
			objectiveStatusShapeResource.addLiteral(model.createProperty(
					"http://open-services.net/ns/core#", "hidden"), true);
			addServiceProvider(objectiveStatusShapeResource, resourceShapeUri, oslcService);
			createResourceShapeProperty(includeMultiLanguage, objectiveStatusShapeResource,
					"rdf:type", "http://open-services.net/ns/core#Zero-or-many", true,
					"http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference",
					"http://galbenia.net/ns/qm/rqm#ObjectiveStatus",
					false);
			createResourceShapeProperty(includeMultiLanguage, objectiveStatusShapeResource,
					"oslc:instanceShape", "http://open-services.net/ns/core#Zero-or-one", true,
					"http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference",
					"http://open-services.net/ns/core#ResourceShape", true, "http://open-services.net/ns/core#ResourceShape");
			createResourceShapeProperty(includeMultiLanguage, objectiveStatusShapeResource,
					"oslc:serviceProvider", "http://open-services.net/ns/core#Zero-or-many", true,
					"http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference",
					"http://open-services.net/ns/core#ServiceProvider", true, "http://open-services.net/ns/core#ServiceProvider");
			// shortId, identifier, subject, orderIndex, actualValue and state are Exactly-one and
			// read-only, so clients see them but may not set them; only the comment is optional
			// and writable.
			createResourceShapeProperty(includeMultiLanguage, objectiveStatusShapeResource,
					"oslc:shortId", "http://open-services.net/ns/core#Exactly-one", true,
					"http://www.w3.org/2001/XMLSchema#integer");
			createResourceShapeProperty(includeMultiLanguage, objectiveStatusShapeResource,
					"dcterms:identifier", "http://open-services.net/ns/core#Exactly-one", true,
					"http://www.w3.org/2001/XMLSchema#string");
			createResourceShapeProperty(includeMultiLanguage, objectiveStatusShapeResource,
					"dcterms:subject", "http://open-services.net/ns/core#Exactly-one", true,
					"http://www.w3.org/2001/XMLSchema#string");
			createResourceShapeProperty(includeMultiLanguage, objectiveStatusShapeResource,
					"rqm_qm:orderIndex", "http://open-services.net/ns/core#Exactly-one", true,
					"http://www.w3.org/2001/XMLSchema#integer");
			createResourceShapeProperty(includeMultiLanguage, objectiveStatusShapeResource,
					"rqm_qm:actualValue", "http://open-services.net/ns/core#Exactly-one", true,
					"http://www.w3.org/2001/XMLSchema#string");
			createResourceShapeProperty(includeMultiLanguage, objectiveStatusShapeResource,
					"rqm_qm:state", "http://open-services.net/ns/core#Exactly-one", true,
					"http://www.w3.org/2001/XMLSchema#string");
			createResourceShapeProperty(includeMultiLanguage, objectiveStatusShapeResource,
					"rqm_qm:comment", "http://open-services.net/ns/core#Zero-or-one", false,
					"http://www.w3.org/2001/XMLSchema#string");

			// The Objective shape URI is built the same way as the status shape URI above; the
			// block below must create its shape resource under this same string.
			String objectiveShapeUri = createLocalResourceShapeUri(oslcService, resourceShapeUri, "Objective");
			// Zero-or-many, so a status with no objective still conforms, unlike the One-or-many
			// link from a group to its statuses.
			createResourceShapeProperty(includeMultiLanguage, objectiveStatusShapeResource,
					"rqm_qm:objective", "http://open-services.net/ns/core#Zero-or-many", false,
					"http://open-services.net/ns/core#AnyResource", "http://open-services.net/ns/core#Inline", "http://galbenia.net/ns/qm/rqm#Objective",
					false, objectiveShapeUri);
			{
				Resource objectiveShapeResource = createLocalResourceShapeResource(objectiveShapeUri, model,
						"http://galbenia.net/ns/qm/rqm#Objective", includeMultiLanguage);
				objectiveShapeResource.addLiteral(model.createProperty(
						"http://open-services.net/ns/core#", "hidden"), true);
				addServiceProvider(objectiveShapeResource, resourceShapeUri, oslcService);
				createResourceShapeProperty(includeMultiLanguage, objectiveShapeResource,
						"rdf:type", "http://open-services.net/ns/core#Zero-or-many", true, "http://open-services.net/ns/core#Resource",
						"http://open-services.net/ns/core#Reference", "http://galbenia.net/ns/qm/rqm#Objective", false);
				createResourceShapeProperty(includeMultiLanguage, objectiveShapeResource,
						"oslc:instanceShape", "http://open-services.net/ns/core#Zero-or-one", true, "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference",
						"http://open-services.net/ns/core#ResourceShape", true, "http://open-services.net/ns/core#ResourceShape");
				createResourceShapeProperty(includeMultiLanguage, objectiveShapeResource,
						"oslc:serviceProvider", "http://open-services.net/ns/core#Zero-or-many", true, "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference",
						"http://open-services.net/ns/core#ServiceProvider", true, "http://open-services.net/ns/core#ServiceProvider");
				createResourceShapeProperty(includeMultiLanguage, objectiveShapeResource,
						"dcterms:identifier", "http://open-services.net/ns/core#Exactly-one", true, "http://www.w3.org/2001/XMLSchema#string");
				createResourceShapeProperty(includeMultiLanguage, objectiveShapeResource,
						"dcterms:title", "http://open-services.net/ns/core#Zero-or-one", false, "http://www.w3.org/1999/02/22-rdf-syntax-ns#XMLLiteral");
				createResourceShapeProperty(includeMultiLanguage, objectiveShapeResource,
						"dcterms:description", "http://open-services.net/ns/core#Zero-or-one", false, "http://www.w3.org/1999/02/22-rdf-syntax-ns#XMLLiteral");
				// Operator and target value are the writable required fields of an objective;
				// modified, creator and evaluator are read-only.
				createResourceShapeProperty(includeMultiLanguage, objectiveShapeResource,
						"rqm_qm:operator", "http://open-services.net/ns/core#Exactly-one", false, "http://www.w3.org/2001/XMLSchema#string");
				createResourceShapeProperty(includeMultiLanguage, objectiveShapeResource,
						"rqm_qm:targetValue", "http://open-services.net/ns/core#Exactly-one", false, "http://www.w3.org/2001/XMLSchema#string");
				createResourceShapeProperty(includeMultiLanguage, objectiveShapeResource,
						"dcterms:modified", "http://open-services.net/ns/core#Exactly-one", true, "http://www.w3.org/2001/XMLSchema#dateTime");
				// Creator uses the Either representation, so it may come as a link or inline, and
				// its range is a foaf:Person.
				createResourceShapeProperty(includeMultiLanguage, objectiveShapeResource,
						"dcterms:creator", "http://open-services.net/ns/core#Zero-or-one", true, "http://open-services.net/ns/core#AnyResource", "http://open-services.net/ns/core#Either",
						"http://xmlns.com/foaf/0.1/Person", false, "http://xmlns.com/foaf/0.1/Person");
				createResourceShapeProperty(includeMultiLanguage, objectiveShapeResource,
						"rqm_qm:evaluator", "http://open-services.net/ns/core#Zero-or-one", true, "http://www.w3.org/2001/XMLSchema#string");
			}
		}
	}
	/**
	 * Returns the fixed set of properties used for a partial representation of a test plan. A new
	 * array and list are built on each call, so callers may change the result without affecting
	 * later calls.
	 */
	public IOslcPropertyList getPartialPropertyList() {
		OslcPropertyList oslcPropertyList = new OslcPropertyList();
		IOslcProperty[] plist = { 
				new OslcProperty("dcterms:contributor"),
				new OslcProperty("dcterms:modified"),
				new OslcProperty("dcterms:creator"),
				new OslcProperty("dcterms:description"),
				new OslcProperty("dcterms:identifier"),
				new OslcProperty("dcterms:title"),
				new OslcProperty("oslc_qm:usesTestCase"),
				new OslcProperty("rqm_qm:category"),
				new OslcProperty("dcterms:created"),
				new OslcProperty("calm:testsDevelopmentPlan"),
				new OslcProperty("oslc_qm:relatedChangeRequest"),
				new OslcProperty("oslc_qm:validatesRequirementCollection"),
				new OslcProperty("oslc:shortId"),
				new OslcProperty("dcterms:relation"),
				new OslcProperty("oslc:instanceShape"),
				new OslcProperty("oslc:serviceProvider"),
                new OslcProperty("acp:accessControl")};
		oslcPropertyList.addAll(Arrays.asList(plist));
		return oslcPropertyList;
	}

	/**
	 * Only these three properties are passed to the OSLC renderer; the array is new on every call.
	 */
	public String[] getPropertiesForOslcRenderer() {
		String[] properties = { "dcterms:identifier",
				"dcterms:description", "dcterms:modified"
		};
		return properties;
	}

	/**
	 * Null and empty names are rejected before any comparison. The match is exact and
	 * case-sensitive against prefixed names, so "dcterms:Title" or a full namespace URI returns
	 * false. The list is wider than getPartialPropertyList and also takes foaf names of nested
	 * person resources and the plain "richTextSection".
	 */
	public boolean isSupportedProperty(String property) {
		if(property != null && property.length() > 0 && (
				property.equals("dcterms:title") || 
				property.equals("dcterms:description") || 
				property.equals("dcterms:identifier") || 
				property.equals("dcterms:relation") || 
				property.equals("rqm_qm:category") || 
				property.equals("dcterms:creator") || 
				property.equals("dcterms:contributor") ||
				property.equals("foaf:name") ||
				property.equals("foaf:mbox") ||
				property.equals("foaf:nick") ||
				property.equals("dcterms:created") ||
				property.equals("dcterms:modified") || 
				property.equals("rdf:type") ||
				property.equals("oslc:serviceProvider") ||
				property.equals("oslc:instanceShape") ||
				property.equals("oslc:shortId") || 
				property.equals("acp:accessControl") || 
				property.equals("oslc_qm:validatesRequirementCollection") || 
				property.equals("calm:testsDevelopmentPlan") || 
				property.equals("oslc_qm:relatedChangeRequest") ||
				property.equals("oslc_qm:usesTestCase") ||
				property.equals("rqm_process:hasWorkflowState") ||
				property.equals("process:teamArea") ||
				property.equals("rqm_qm:formalReview") ||
				property.equals("rqm_qm:hasChildPlan") ||
				property.equals("oslc_qm:runsOnTestEnvironment") ||
				property.equals("rqm_qm:copiedFrom") ||
				property.equals("rqm_qm:copiedRoot") ||
				property.equals("rqm_qm:eSignature") ||
				property.equals("rqm_qm:planningEffort") ||
				property.equals("rqm_qm:executionEffort") ||
				property.equals("rqm_qm:keyDate") ||
				property.equals("rqm_qm:isLocked") ||
				property.equals("rqm_qm:objectiveStatusGroup") ||
				property.equals("richTextSection") ||
				property.equals("process:iteration") ||
				property.equals("rqm_qm:platformCoverage") ||
				property.equals("rqm_process:hasPriority") ||				
				property.equals("process:projectArea") ||
				property.equals("oslc_config:component") || 
				property.equals("rqm_qm:risk") ||
				property.equals("rqm_qm:snapshot") ||
				property.equals("rqm_qm:testSchedule") ||
				property.equals("rqm_qm:containsTestSuite") ||
				property.equals("rqm_qm:attachment") ||
				property.equals("rqm_qm:template") ||
				property.equals("acc:accessContext")
				)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Only two link properties are handed to the lifecycle manager of their target type; every
	 * other property, and null or empty input, gives null so the caller treats it as handled here.
	 */
	protected IOslcLifecycleManager<?> getPropertyLifecycleManager(String property) {
		if (property != null && property.length() > 0) {
			// The QM service is looked up only when the name is non-empty, and cast to
			// IOslcService to reach getLifecycleManager.
			final IOslcService oslcService = (IOslcService) getService(IOslcQmService.class);
			if (property.equals("oslc_qm:usesTestCase")) {
				// Test cases and test suites are resolved through their versioned item types.
				return oslcService.getLifecycleManager(IVersionedTestCase.ITEM_TYPE);
			} else if(property.equals("rqm_qm:containsTestSuite")){
				return oslcService.getLifecycleManager(IVersionedTestSuite.ITEM_TYPE);
			}
		}
		return null;
	}
}
