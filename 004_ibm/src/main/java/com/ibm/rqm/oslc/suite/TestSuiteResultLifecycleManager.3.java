package com.ibm.rqm.oslc.suite;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.rqm.execution.common.IExecutionResult;
import com.ibm.rqm.execution.common.ITestSuiteExecutionRecord;
import com.ibm.rqm.execution.common.ITestcaseExecutionRecord;
import com.ibm.rqm.oslc.common.IOslcLifecycleManager;
import com.ibm.rqm.oslc.common.IOslcProperty;
import com.ibm.rqm.oslc.common.IOslcPropertyList;
import com.ibm.rqm.oslc.common.IOslcQmService;
import com.ibm.rqm.oslc.common.IOslcService;
import com.ibm.rqm.oslc.common.IOslcServiceUri;
import com.ibm.rqm.oslc.properties.OslcProperty;
import com.ibm.rqm.oslc.properties.OslcPropertyList;
import com.ibm.rqm.planning.common.IVersionedExecutionScript;
import com.ibm.rqm.planning.common.IVersionedTestCase;
import com.ibm.rqm.planning.common.IVersionedTestPlan;
import com.ibm.rqm.planning.common.IVersionedTestSuite;
import java.util.Arrays;

/**
 * Lifecycle manager for test suite results; it adds the nested shapes and decides which property
 * QNames it accepts and which properties are served by other item types' lifecycle managers.
 */
public class TestSuiteResultLifecycleManager extends TestResultAbstractLifecycleManager {
	
	/**
	 * Adds an optional inline rqm_qm:testCell property to the given shape, then builds the hidden
	 * TestCell shape it refers to. Both steps use the same local URI, so the property and the
	 * shape resource match only while that string is built once and shared.
	 */
	public void createTestCellShapeProperty(boolean includeMultiLanguage, Model model, Resource resourceShapeResource, IOslcService oslcService, IOslcServiceUri resourceShapeUri) {
			// build test cell shape property
			String testCellShapeUri = createLocalResourceShapeUri(oslcService, resourceShapeUri, "TestCell"); //$NON-NLS-1$
			// The Inline representation means the cell is written inside the result and not as a
			// link, so its shape has to exist in the same model; it is created just below.
			this.createResourceShapeProperty(includeMultiLanguage, resourceShapeResource, "rqm_qm:testCell", "http://open-services.net/ns/core#Zero-or-one", false, "http://open-services.net/ns/core#AnyResource", "http://open-services.net/ns/core#Inline", "http://galbenia.net/ns/qm/rqm#TestCell", false, testCellShapeUri); //$NON-NLS-1$ //$NON-NLS-2$
	
			// build test cell shape resource
			Resource testCellShapeResource = createLocalResourceShapeResource(testCellShapeUri, model, "http://galbenia.net/ns/qm/rqm#TestCell", includeMultiLanguage); //$NON-NLS-1$
			// TestCell is marked oslc:hidden so that it is not offered as a standalone creatable
			// resource type.
			testCellShapeResource.addLiteral(model.createProperty("http://open-services.net/ns/core#", "hidden"), true);//$NON-NLS-1$ //$NON-NLS-2$
	
			// OSLC service provider
			addServiceProvider(testCellShapeResource, resourceShapeUri, oslcService);
	
			// test cell shape properties
			this.createResourceShapeProperty(includeMultiLanguage, testCellShapeResource, "rdf:type", "http://open-services.net/ns/core#Zero-or-many", true, "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference", "http://galbenia.net/ns/qm/rqm#TestCell", false);							//$NON-NLS-1$ //$NON-NLS-2$
			this.createResourceShapeProperty(includeMultiLanguage, testCellShapeResource, "oslc:instanceShape", "http://open-services.net/ns/core#Zero-or-one", true, "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference", "http://open-services.net/ns/core#ResourceShape", true, "http://open-services.net/ns/core#ResourceShape");//$NON-NLS-1$ //$NON-NLS-2$
			this.createResourceShapeProperty(includeMultiLanguage, testCellShapeResource, "oslc:serviceProvider", "http://open-services.net/ns/core#Zero-or-many", true, "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference", "http://open-services.net/ns/core#ServiceProvider", true, "http://open-services.net/ns/core#ServiceProvider");			//$NON-NLS-1$ //$NON-NLS-2$
			// The title is Exactly-one and an XMLLiteral, unlike the plain string titles used
			// elsewhere, so values must be valid XML fragments.
			this.createResourceShapeProperty(includeMultiLanguage, testCellShapeResource, "dcterms:title", "http://open-services.net/ns/core#Exactly-one", false, "http://www.w3.org/1999/02/22-rdf-syntax-ns#XMLLiteral"); //$NON-NLS-1$ //$NON-NLS-2$
			// This call passes true for the multi-language flag no matter what
			// includeMultiLanguage says, so the project area property is always built with
			// multi-language labels.
			this.createResourceShapeProperty(true, testCellShapeResource, "process:projectArea", "http://open-services.net/ns/core#Zero-or-one", true, "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference", "http://galbenia.net/ns/process#ProjectArea", false, "http://galbenia.net/ns/process/shapes/ProjectArea"); //$NON-NLS-1$ //$NON-NLS-2$
	}
	
	/**
	 * Test execution suite element shape
	 */
	private void createTestExecutionSuiteElementResourceShape(Model model, IOslcService oslcService, IOslcServiceUri resourceShapeUri, boolean includeMultiLanguage) {
		// build test execution suite element shape resource
		String testExecutionSuiteElementShapeUri = createLocalResourceShapeUri(oslcService, resourceShapeUri, "TestExecutionSuiteElement");//$NON-NLS-1$
		// Each suite element shape is local to the owning result shape;
		// "TestExecutionSuiteElement" only sets the URI suffix, and the RDF type given here is
		// what clients match on.
		Resource testExecutionSuiteElementShapeResource = createLocalResourceShapeResource(testExecutionSuiteElementShapeUri, model, "http://galbenia.net/ns/qm/rqm#TestExecutionSuiteElement", includeMultiLanguage); //$NON-NLS-1$
		// Marked hidden for the same reason as the TestCell shape, since elements exist only
		// inside a suite result.
		testExecutionSuiteElementShapeResource.addLiteral(model.createProperty("http://open-services.net/ns/core#", "hidden"), true);//$NON-NLS-1$ //$NON-NLS-2$

		// OSLC service provider
		addServiceProvider(testExecutionSuiteElementShapeResource, resourceShapeUri, oslcService);

		// test execution suite shape properties
		this.createResourceShapeProperty(includeMultiLanguage, testExecutionSuiteElementShapeResource, "rdf:type", "http://open-services.net/ns/core#Zero-or-many", true, "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference", "http://galbenia.net/ns/qm/rqm#TestExecutionSuiteElement", true);									//$NON-NLS-1$ //$NON-NLS-2$
		this.createResourceShapeProperty(includeMultiLanguage, testExecutionSuiteElementShapeResource, "oslc:instanceShape", "http://open-services.net/ns/core#Zero-or-one", true, "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference", "http://open-services.net/ns/core#ResourceShape", true, "http://open-services.net/ns/core#ResourceShape");	 //$NON-NLS-1$ //$NON-NLS-2$
		this.createResourceShapeProperty(includeMultiLanguage, testExecutionSuiteElementShapeResource, "oslc:serviceProvider", "http://open-services.net/ns/core#Zero-or-many", true, "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference", "http://open-services.net/ns/core#ServiceProvider", true, "http://open-services.net/ns/core#ServiceProvider");	//$NON-NLS-1$ //$NON-NLS-2$
		// orderIndex is Exactly-one and read-only, so every element has one integer position set
		// by the server and clients cannot reorder elements through it.
		this.createResourceShapeProperty(includeMultiLanguage, testExecutionSuiteElementShapeResource, "rqm_qm:orderIndex", "http://open-services.net/ns/core#Exactly-one", true, "http://www.w3.org/2001/XMLSchema#integer"); //$NON-NLS-1$ //$NON-NLS-2$
		this.createResourceShapeProperty(includeMultiLanguage, testExecutionSuiteElementShapeResource, "rqm_qm:executedOnAdapter", "http://open-services.net/ns/core#Zero-or-one", false, "http://open-services.net/ns/core#AnyResource"); //$NON-NLS-1$ //$NON-NLS-2$
		this.createResourceShapeProperty(includeMultiLanguage, testExecutionSuiteElementShapeResource, "dcterms:contributor", "http://open-services.net/ns/core#Zero-or-one", false, "http://open-services.net/ns/core#AnyResource", "http://open-services.net/ns/core#Either", "http://xmlns.com/foaf/0.1/Person", false, "http://xmlns.com/foaf/0.1/Person"); //$NON-NLS-1$ //$NON-NLS-2$
		// The target shape is the test case execution record shape of the same project area. The
		// trailing "TestExecutionSuiteElement" argument also appears on the script element's
		// property below.
		this.createResourceShapeProperty(includeMultiLanguage, testExecutionSuiteElementShapeResource, "oslc_qm:producedByTestExecutionRecord", "http://open-services.net/ns/core#Zero-or-one", false, "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Either", "http://open-services.net/ns/qm#TestExecutionRecord", false, createResourceShapeUri(resourceShapeUri.getProjectAreaHandle(), ITestcaseExecutionRecord.ITEM_TYPE), "TestExecutionSuiteElement"); //$NON-NLS-1$ //$NON-NLS-2$
		this.createResourceShapeProperty(includeMultiLanguage, testExecutionSuiteElementShapeResource, "oslc_qm:executesTestScript", "http://open-services.net/ns/core#Zero-or-one", false, "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Either", "http://open-services.net/ns/qm#TestScript", false, createResourceShapeUri(resourceShapeUri.getProjectAreaHandle(), IVersionedExecutionScript.ITEM_TYPE), "TestExecutionSuiteElement"); //$NON-NLS-1$ //$NON-NLS-2$
		// runsTestCase and testCaseName are both Exactly-one and read-only, so an element always
		// names exactly one test case, and each of these two properties carries one value for it.
		this.createResourceShapeProperty(includeMultiLanguage, testExecutionSuiteElementShapeResource, "oslc_qm:runsTestCase", "http://open-services.net/ns/core#Exactly-one", true, "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Either", "http://open-services.net/ns/qm#TestCase", false, createResourceShapeUri(resourceShapeUri.getProjectAreaHandle(), IVersionedTestCase.ITEM_TYPE), "TestExecutionSuiteElement"); //$NON-NLS-1$ //$NON-NLS-2$
		this.createResourceShapeProperty(includeMultiLanguage, testExecutionSuiteElementShapeResource, "rqm_qm:testCaseName", "http://open-services.net/ns/core#Exactly-one", true, "http://www.w3.org/2001/XMLSchema#string"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Test execution suite script element shape
	 */
	private void createTestExecutionSuiteScriptElementResourceShape(Model model, IOslcService oslcService, IOslcServiceUri resourceShapeUri, boolean includeMultiLanguage) {
		// build test execution suite script element shape resource
		String testExecutionSuiteScriptElementShapeUri = createLocalResourceShapeUri(oslcService, resourceShapeUri, "TestExecutionSuiteScriptElement"); //$NON-NLS-1$
		// The script element shape repeats the suite element pattern but keeps only the adapter
		// and script links, with no test case, order index or contributor.
		Resource testExecutionSuiteScriptElementShapeResource = createLocalResourceShapeResource(testExecutionSuiteScriptElementShapeUri, model, "http://galbenia.net/ns/qm/rqm#TestExecutionSuiteScriptElement", includeMultiLanguage); //$NON-NLS-1$
		// Hidden like the other nested shapes so it is not listed as a top-level type.
		testExecutionSuiteScriptElementShapeResource.addLiteral(model.createProperty("http://open-services.net/ns/core#", "hidden"), true);//$NON-NLS-1$ //$NON-NLS-2$

		// OSLC service provider
		addServiceProvider(testExecutionSuiteScriptElementShapeResource, resourceShapeUri, oslcService);

		// test execution suite script element shape properties
		this.createResourceShapeProperty(includeMultiLanguage, testExecutionSuiteScriptElementShapeResource, "rdf:type", "http://open-services.net/ns/core#Zero-or-one", true, "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference", "http://galbenia.net/ns/qm/rqm#TestExecutionSuiteScriptElement", true);				//$NON-NLS-1$ //$NON-NLS-2$
		this.createResourceShapeProperty(includeMultiLanguage, testExecutionSuiteScriptElementShapeResource, "oslc:instanceShape", "http://open-services.net/ns/core#Zero-or-one", true, "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference", "http://open-services.net/ns/core#ResourceShape", true, "http://open-services.net/ns/core#ResourceShape");	 //$NON-NLS-1$ //$NON-NLS-2$
		this.createResourceShapeProperty(includeMultiLanguage, testExecutionSuiteScriptElementShapeResource, "oslc:serviceProvider", "http://open-services.net/ns/core#Zero-or-many", true, "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference", "http://open-services.net/ns/core#ServiceProvider", true, "http://open-services.net/ns/core#ServiceProvider");	//$NON-NLS-1$ //$NON-NLS-2$
		this.createResourceShapeProperty(includeMultiLanguage, testExecutionSuiteScriptElementShapeResource, "rqm_qm:executedOnAdapter", "http://open-services.net/ns/core#Zero-or-one", false, "http://open-services.net/ns/core#AnyResource"); //$NON-NLS-1$ //$NON-NLS-2$
		// It passes "TestExecutionSuiteElement" rather than the script element name, the same
		// value the suite element's script property passes.
		this.createResourceShapeProperty(includeMultiLanguage, testExecutionSuiteScriptElementShapeResource, "oslc_qm:executesTestScript", "http://open-services.net/ns/core#Zero-or-one", false, "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Either", "http://open-services.net/ns/qm#TestScript", false, createResourceShapeUri(resourceShapeUri.getProjectAreaHandle(), IVersionedExecutionScript.ITEM_TYPE), "TestExecutionSuiteElement"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * getPartialPropertyList
	 *
	 * @return IOslcPropertyList
	 */
	@Override
	public IOslcPropertyList getPartialPropertyList() {
		// A new list is built on every call, so callers may change the result without affecting
		// later calls.
		OslcPropertyList oslcPropertyList = new OslcPropertyList();
		// These four Dublin Core fields make up the partial view; dcterms:created appears here but
		// dcterms:modified does not, the reverse of the renderer list below.
		IOslcProperty[] plist = {
				new OslcProperty("dcterms:description"), //$NON-NLS-1$
				new OslcProperty("dcterms:identifier"), //$NON-NLS-1$
				new OslcProperty("dcterms:title"), //$NON-NLS-1$
				new OslcProperty("dcterms:created") //$NON-NLS-1$
		};
		oslcPropertyList.addAll(Arrays.asList(plist));
		return oslcPropertyList;
	}

	/**
	 * Returns the list of properties that will be used by the OSLC renderer to
	 * display an OSLC resource. The properties returned should be the property
	 * QNames of properties that are also supported by
	 * {@link #isSupportedProperty(String)}. Will never return null.
	 *
	 * @return [] all or a subset of properties from
	 *         {@link #isSupportedProperty(String)}
	 */
	@Override
	public String[] getPropertiesForOslcRenderer() {
		// A new array is returned each time, so callers may change it. Both names must stay
		// accepted by isSupportedProperty or the renderer will ask for properties this manager
		// rejects.
		String[] properties = {
				"dcterms:identifier", //$NON-NLS-1$
				"dcterms:modified" //$NON-NLS-1$
		};
		return properties;
	}

	/**
	 * <p>
	 * Used to determine if a property QName is supported by this lifecycle
	 * manager.
	 * </p>
	 * <p>
	 * A lifecycle manager must indicate the properties that it supports. Even
	 * if this method returns <code>true</code>, calling
	 * {@link #setProperty(String, Object)} or
	 * {@link #getProperty(String, String, String, Integer)} might throw an
	 * exception if the scenario is too complicated for the implementation to
	 * handle. For example, the lifecycle manager might return
	 * <code>true</code> for a property name "foo:bar", but throw an exception
	 * if more than one of this property is present on the instance.
	 * </p>
	 *
	 * @return returns true if the lifecycle manager supports
	 *         {@link #setProperty(String, Object)} and
	 *         {@link #getProperty(String, String, String, Integer)} for the
	 *         given property QName
	 */
	@Override
	public boolean isSupportedProperty(String property) {
		// Matching is exact and case-sensitive on the prefixed QName; the same property under
		// another prefix or as a full URI is rejected. Null and empty names are rejected before
		// any comparison.
		if((property != null) &&
				(property.length() > 0) &&
				((property.equals("dcterms:title")) || //$NON-NLS-1$
						(property.equals("dcterms:identifier")) || //$NON-NLS-1$
						(property.equals("dcterms:creator")) || //$NON-NLS-1$
						(property.equals("dcterms:contributor")) || //$NON-NLS-1$
						(property.equals("foaf:name")) || //$NON-NLS-1$
						(property.equals("foaf:mbox")) || //$NON-NLS-1$
						(property.equals("foaf:nick")) || //$NON-NLS-1$
						(property.equals("dcterms:created")) || //$NON-NLS-1$
						(property.equals("dcterms:modified")) || //$NON-NLS-1$
						(property.equals("dcterms:relation")) || //$NON-NLS-1$
						(property.equals("rqm_qm:category")) ||	//$NON-NLS-1$
						(property.equals("rdf:type")) || //$NON-NLS-1$
						(property.equals("oslc:serviceProvider")) || //$NON-NLS-1$
						(property.equals("oslc:instanceShape")) || //$NON-NLS-1$
						(property.equals("oslc:shortId")) || //$NON-NLS-1$
						(property.equals("process:projectArea")) || //$NON-NLS-1$
						(property.equals("oslc_config:component")) || //$NON-NLS-1$
						(property.equals("acp:accessControl")) || //$NON-NLS-1$
						(property.equals("rqm_qm:isCurrent")) || //$NON-NLS-1$
						(property.equals("rqm_qm:isLocked")) || //$NON-NLS-1$
						(property.equals("rqm_qm:eSignature")) || //$NON-NLS-1$
						(property.equals("rqm_qm:numberOfBlockedTestCases")) || //$NON-NLS-1$
						(property.equals("rqm_qm:numberOfDeferredTestCases")) || //$NON-NLS-1$
						(property.equals("rqm_qm:numberOfErrorTestCases")) || //$NON-NLS-1$
						(property.equals("rqm_qm:numberOfFailedTestCases")) || //$NON-NLS-1$
						(property.equals("rqm_qm:numberOfIncompleteTestCases")) || //$NON-NLS-1$
						(property.equals("rqm_qm:numberOfInconclusiveTestCases")) || //$NON-NLS-1$
						(property.equals("rqm_qm:numberOfInprogressTestCases")) || //$NON-NLS-1$
						(property.equals("rqm_qm:numberOfNotStartedTestCases")) || //$NON-NLS-1$
						(property.equals("rqm_qm:numberOfPartiallyBlockedTestCases")) || //$NON-NLS-1$
						(property.equals("rqm_qm:numberOfPassedTestCases")) || //$NON-NLS-1$
						(property.equals("rqm_qm:numberOfPausedTestCases")) || //$NON-NLS-1$
						(property.equals("rqm_qm:numberOfPermFailedTestCases")) || //$NON-NLS-1$
						(property.equals("rqm_qm:numberOfTotalTestCases")) || //$NON-NLS-1$
						(property.equals("rqm_process:testsuiteWorkflowState")) || //$NON-NLS-1$
						(property.equals("rqm_process:testplanWorkflowState")) || //$NON-NLS-1$
						(property.equals("process:teamArea")) ||	//$NON-NLS-1$
						(property.equals("oslc_qm:status")) || //$NON-NLS-1$
						(property.equals("rqm_qm:verdict")) || //$NON-NLS-1$
						(property.equals("rqm_qm:weight")) || //$NON-NLS-1$
						(property.equals("oslc_qm:runsOnTestEnvironment")) || //$NON-NLS-1$
						(property.equals("oslc_qm:reportsOnTestPlan")) || //$NON-NLS-1$
						(property.equals("rqm_qm:reportsOnTestSuite")) || //$NON-NLS-1$
						(property.equals("rqm_qm:producedByTestSuiteExecutionRecord")) || //$NON-NLS-1$
						(property.equals("rqm_process:hasWorkflowState")) || //$NON-NLS-1$
						(property.equals("rqm_qm:executedOnBuild")) || //$NON-NLS-1$
						(property.equals("rqm_qm:channel")) || //$NON-NLS-1$
						(property.equals("rqm_qm:hasTestResult")) || //$NON-NLS-1$
						(property.equals("rqm_qm:isHaltOnFailure")) || //$NON-NLS-1$
						(property.equals("rqm_qm:hasPassedVariable")) || //$NON-NLS-1$
						(property.equals("rqm_qm:pointsAttempted")) || //$NON-NLS-1$
						(property.equals("rqm_qm:pointsBlocked")) || //$NON-NLS-1$
						(property.equals("rqm_qm:pointsFailed")) || //$NON-NLS-1$
						(property.equals("rqm_qm:pointsInconclusive")) || //$NON-NLS-1$
						(property.equals("rqm_qm:pointsPassed")) || //$NON-NLS-1$
						(property.equals("rqm_qm:pointsDeferred")) || //$NON-NLS-1$
						(property.equals("rqm_qm:pointsSkipped")) || //$NON-NLS-1$
						(property.equals("rqm_qm:pointsPermFailed")) || //$NON-NLS-1$
						(property.equals("rqm_qm:isSequentialExecution")) || //$NON-NLS-1$
						(property.equals("rqm_qm:testCell")) || //$NON-NLS-1$
						(property.equals("rqm_qm:testSchedule")) || //$NON-NLS-1$
						(property.equals("rqm_qm:variable")) || //$NON-NLS-1$
						(property.equals("rqm_qm:startTime")) || //$NON-NLS-1$
						(property.equals("rqm_qm:endTime")) || //$NON-NLS-1$
						(property.equals("rqm_qm:testExecutionSuiteElement")) || //$NON-NLS-1$
						(property.equals("rqm_qm:testExecutionSuiteScriptElement")) || //$NON-NLS-1$
						(property.equals("rqm_qm:formalReview")) || //$NON-NLS-1$
						(property.equals("acc:accessContext")) || //$NON-NLS-1$
						(property.equals("rqm_qm:scriptStepCountAttempted")) || //$NON-NLS-1$
						(property.equals("rqm_qm:scriptStepCountBlocked")) || //$NON-NLS-1$
						(property.equals("rqm_qm:scriptStepCountDeferred")) || //$NON-NLS-1$
						(property.equals("rqm_qm:scriptStepCountSkipped")) || //$NON-NLS-1$
						(property.equals("rqm_qm:scriptStepCountFailed")) || //$NON-NLS-1$
						(property.equals("rqm_qm:scriptStepCountInconclusive")) || //$NON-NLS-1$
						(property.equals("rqm_qm:scriptStepCountPassed")) || //$NON-NLS-1$
						(property.equals("rqm_qm:scriptStepCountPermFailed")) || //$NON-NLS-1$
						(property.equals("rqm_qm:scriptStepCount")) //$NON-NLS-1$
						)) {
			// True only means the name is known; getPropertyLifecycleManager still returns null
			// for most of these names.
			return true;
		}
		return false;
	}

	@Override
	protected IOslcLifecycleManager<?> getPropertyLifecycleManager(String property) {
		// Null or empty names give null, which means no other lifecycle manager owns the property
		// and the caller has to handle it here.
		if((property != null) && (property.length() > 0)) {
			// The service is looked up only after the name check, so null or empty names never
			// reach the service registry.
			IOslcService oslcService = (IOslcService) getService(IOslcQmService.class);

			// Only these four properties link to items that have their own lifecycle managers: the
			// test suite, the test plan, the suite execution record and the execution result.
			// Every other supported property gives null even when isSupportedProperty accepts it.
			if(property.equals("rqm_qm:reportsOnTestSuite")) { //$NON-NLS-1$
				return oslcService.getLifecycleManager(IVersionedTestSuite.ITEM_TYPE);
			} else if(property.equals("oslc_qm:reportsOnTestPlan")) { //$NON-NLS-1$
				return oslcService.getLifecycleManager(IVersionedTestPlan.ITEM_TYPE);
			} else if(property.equals("rqm_qm:producedByTestSuiteExecutionRecord")) { //$NON-NLS-1$
				return oslcService.getLifecycleManager(ITestSuiteExecutionRecord.ITEM_TYPE);
			} else if(property.equals("rqm_qm:hasTestResult")) { //$NON-NLS-1$
				return oslcService.getLifecycleManager(IExecutionResult.ITEM_TYPE);
			}
		}
		// Null is also returned for supported properties that are not in the four branches above,
		// such as dcterms:title.
		return null;
	}
}
