package com.ibm.rqm.oslc.execution;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.rqm.execution.common.IExecutionResultGroup;
import com.ibm.rqm.execution.common.ITestcaseExecutionRecord;
import com.ibm.rqm.execution.common.model.StepResultUpdateStatus;
import com.ibm.rqm.oslc.Messages;
import com.ibm.rqm.oslc.common.IOslcLifecycleManager;
import com.ibm.rqm.oslc.common.IOslcProperty;
import com.ibm.rqm.oslc.common.IOslcPropertyList;
import com.ibm.rqm.oslc.common.IOslcQmService;
import com.ibm.rqm.oslc.common.IOslcService;
import com.ibm.rqm.oslc.common.IOslcServiceUri;
import com.ibm.rqm.oslc.properties.OslcProperty;
import com.ibm.rqm.oslc.properties.OslcPropertyList;
import com.ibm.rqm.oslc.suite.TestResultAbstractLifecycleManager;
import com.ibm.rqm.planning.common.IVersionedExecutionScript;
import com.ibm.rqm.planning.common.IVersionedTestCase;
import com.ibm.rqm.planning.common.IVersionedTestPlan;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Test result lifecycle manager extension.
 */
public class TestResultLifecycleManager extends TestResultAbstractLifecycleManager {
    
    /**
     * Maps a link property to the lifecycle manager of the item type it points to. Returns null
     * for null, empty or unmapped names, including supported properties such as
     * rqm_qm:executedOnBuild that have no manager here.
     */
    @Override
    protected IOslcLifecycleManager<?> getPropertyLifecycleManager(String propertyName) {
        if (propertyName != null && propertyName.length() > 0) {
            IOslcService oslcservice = (IOslcService) getService(IOslcQmService.class); 
            if (propertyName.equals("oslc_qm:executesTestScript")) {
                return oslcservice.getLifecycleManager(IVersionedExecutionScript.ITEM_TYPE);
            }
            if (propertyName.equals("oslc_qm:producedByTestExecutionRecord")) {
                return oslcservice.getLifecycleManager(ITestcaseExecutionRecord.ITEM_TYPE);
            }
            if (propertyName.equals("oslc_qm:reportsOnTestCase")) {
                return oslcservice.getLifecycleManager(IVersionedTestCase.ITEM_TYPE);
            }
            if (propertyName.equals("oslc_qm:reportsOnTestPlan")) {
                return oslcservice.getLifecycleManager(IVersionedTestPlan.ITEM_TYPE);
            }
            // The rqm_qm prefixed name is matched here, while isSupportedProperty lists
            // includedInTestSuiteResult with no prefix. A caller must pass the prefixed form to
            // get a manager.
            if (propertyName.equals("rqm_qm:includedInTestSuiteResult")) {
                return oslcservice.getLifecycleManager(IExecutionResultGroup.ITEM_TYPE);
            }
        }

        return null;
    }
    
    /**
     * Only exact, case-sensitive prefixed names are accepted. Null or empty input returns false.
     */
    @Override
    public boolean isSupportedProperty(String propertyName) {
        if (propertyName != null && propertyName.length() > 0) {
            if (propertyName.equals("dcterms:title")
                    || propertyName.equals("dcterms:identifier")
                    || propertyName.equals("dcterms:created")
                    || propertyName.equals("dcterms:modified")
                    || propertyName.equals("dcterms:relation")
                    || propertyName.equals("rqm_qm:category")
                    || propertyName.equals("rqm_qm:verdict")
                    || propertyName.equals("rdf:type")
                    || propertyName.equals("oslc:serviceProvider")
                    || propertyName.equals("oslc:shortId")
                    || propertyName.equals("acp:accessControl")
                    || propertyName.equals("oslc:instanceShape")
                    || propertyName.equals("oslc_qm:status")
                    || propertyName.equals("oslc_qm:affectedByChangeRequest")
                    || propertyName.equals("oslc_qm:relatedChangeRequest")
                    || propertyName.equals("oslc_qm:executesTestScript")
                    || propertyName.equals("oslc_qm:producedByTestExecutionRecord")
                    || propertyName.equals("oslc_qm:reportsOnTestCase")
                    || propertyName.equals("rqm_qm:executedOnBuild")
                    || propertyName.equals("rqm_qm:executedOnDeployment")
                    || propertyName.equals("oslc_qm:reportsOnTestPlan")
                    || propertyName.equals("dcterms:creator")
                    || propertyName.equals("dcterms:contributor")
                    || propertyName.equals("rqm_process:hasWorkflowState")
                    || propertyName.equals("rqm_qm:startTime")
                    || propertyName.equals("rqm_qm:endTime")
                    || propertyName.equals("rqm_qm:isCurrent")
                    || propertyName.equals("rqm_qm:numberOfIterations")
                    || propertyName.equals("rqm_qm:log")
                    || propertyName.equals("rqm_qm:pointsAttempted")
                    || propertyName.equals("rqm_qm:pointsBlocked")
                    || propertyName.equals("rqm_qm:pointsDeferred")
                    || propertyName.equals("rqm_qm:pointsSkipped")
                    || propertyName.equals("rqm_qm:pointsFailed")
                    || propertyName.equals("rqm_qm:pointsInconclusive")
                    || propertyName.equals("rqm_qm:pointsPassed")
                    || propertyName.equals("rqm_qm:pointsPermFailed")
                    || propertyName.equals("rqm_qm:containsStepResult")
                    || propertyName.equals("rqm_process:testcaseWorkflowState")
                    || propertyName.equals("rqm_process:testplanWorkflowState")
                    || propertyName.equals("rqm_process:testscriptWorkflowState")
                    || propertyName.equals("rqm_qm:stepResultsUpdateStatus")
                    || propertyName.equals("rqm_qm:weight")

                    || propertyName.equals("rqm_qm:testedBy")
                    || propertyName.equals("process:teamArea")
                    || propertyName.equals("process:projectArea")
                    || propertyName.equals("oslc_config:component")
                    || propertyName.equals("formalReview")
                    || propertyName.equals("channel")
                    || propertyName.equals("oslc_qm:runsOnTestEnvironment")
                    || propertyName.equals("rqm_qm:usesTestData")
                    || propertyName.equals("eSignature")
                    || propertyName.equals("rqm_auto:executedOnMachine")
                    || propertyName.equals("rqm_qm:isLocked")
                    || propertyName.equals("includedInTestSuiteResult")
                    || propertyName.equals("rqm_qm:variable")
                    || propertyName.equals("rqm_qm:attachment")
                    || propertyName.equals("acc:accessContext") 
                    || propertyName.equals("rqm_qm:scriptStepCountAttempted")
                    || propertyName.equals("rqm_qm:scriptStepCountBlocked")
                    || propertyName.equals("rqm_qm:scriptStepCountDeferred")
                    || propertyName.equals("rqm_qm:scriptStepCountSkipped")
                    || propertyName.equals("rqm_qm:scriptStepCountFailed")
                    || propertyName.equals("rqm_qm:scriptStepCountInconclusive")
                    || propertyName.equals("rqm_qm:scriptStepCountPassed")
                    || propertyName.equals("rqm_qm:scriptStepCountPermFailed")
                    || propertyName.equals("rqm_qm:scriptStepCount")
                    || propertyName.equals("rqm_qm:copiedFrom")
                    || propertyName.equals("rqm_qm:copiedRoot")
                    ) {
                
                return true;
            }
        }
        return false;
    }
    
    /**
     * The OSLC renderer is given only the identifier and the modification time.
     */
    @Override
    public String[] getPropertiesForOslcRenderer() {
        String[] properties = { "dcterms:identifier",
                "dcterms:modified" };
        return properties;
    }
    
    /**
     * A new list is built on every call, so callers may change it without affecting later calls.
     */
    @Override
    public IOslcPropertyList getPartialPropertyList() {
        OslcPropertyList oslcPropertyList = new OslcPropertyList();
        IOslcProperty[] plist =
            { new OslcProperty("dcterms:modified"),
                    new OslcProperty("dcterms:identifier"),
                    new OslcProperty("dcterms:title"),
                    new OslcProperty("oslc_qm:executesTestScript"),
                    new OslcProperty("oslc_qm:producedByTestExecutionRecord"),
                    new OslcProperty("oslc_qm:reportsOnTestCase"),
                    new OslcProperty("oslc_qm:reportsOnTestPlan"),
                    new OslcProperty("rqm_qm:executedOnBuild"),
                    new OslcProperty("rqm_qm:category"),
                    new OslcProperty("dcterms:created"),
                    new OslcProperty("oslc_qm:affectedByChangeRequest"),
                    new OslcProperty("oslc_qm:relatedChangeRequest"),
                    new OslcProperty("rqm_qm:executedOnDeployment"),
                    new OslcProperty("oslc:shortId"),
                    new OslcProperty("dcterms:relation"),
                    new OslcProperty("oslc:instanceShape"),
                    new OslcProperty("oslc:serviceProvider"),
                    new OslcProperty("acp:accessControl") };
        oslcPropertyList.addAll(Arrays.asList(plist));
        return oslcPropertyList;
    }
    
    /**
     * Adds the rqm_auto:executedOnMachine property to the test result shape and builds a separate
     * local shape describing the inline machine resource. The property is declared Inline and
     * points at machineUri, so the two shapes must share that URI.
     */
    public void createExecutedOnMachineShapeProperty(boolean displayMultiLanguageTitle,
            Model localResourceShapeModel, Resource localResourceShapeResource, IOslcService oslcService,
            IOslcServiceUri serviceUri) {
        // This URI is used twice, as the target of the property on the test result shape and as
        // the subject of the local machine shape. Both must come from this single call or the
        // reference will not resolve.
        String machineUri = createLocalResourceShapeUri(oslcService, serviceUri,
                "ExecutedOnMachine");
        createResourceShapeProperty(displayMultiLanguageTitle, localResourceShapeResource,
                "rqm_auto:executedOnMachine",
                "http://open-services.net/ns/core#Zero-or-many", false,
                "http://open-services.net/ns/core#Resource",
                "http://open-services.net/ns/core#Inline", "http://galbenia.net/ns/auto/rqm#ExecutedOnMachine",
                false, machineUri);
        
        // The local machine shape goes into localResourceShapeModel, not the test result shape's
        // model, so callers must serialize that model as well for the inline shape to be visible.
        Resource machineResourceShape = createLocalResourceShapeResource(machineUri, localResourceShapeModel,
                "http://galbenia.net/ns/auto/rqm#ExecutedOnMachine", displayMultiLanguageTitle);
        addServiceProvider(machineResourceShape, serviceUri, oslcService);
        // A machine may carry several types (Zero-or-many), each a reference whose range is the
        // ExecutedOnMachine class.
        createResourceShapeProperty(displayMultiLanguageTitle, machineResourceShape,
                "rdf:type", "http://open-services.net/ns/core#Zero-or-many",
                true, "http://open-services.net/ns/core#Resource",
                "http://open-services.net/ns/core#Reference", "http://galbenia.net/ns/auto/rqm#ExecutedOnMachine",
                false);

        // At most one instance shape per machine, pointing at an OSLC ResourceShape.
        createResourceShapeProperty(displayMultiLanguageTitle, machineResourceShape,
                "oslc:instanceShape",
                "http://open-services.net/ns/core#Zero-or-one", true,
                "http://open-services.net/ns/core#Resource",
                "http://open-services.net/ns/core#Reference", "http://open-services.net/ns/core#ResourceShape", true,
                "http://open-services.net/ns/core#ResourceShape");

        createResourceShapeProperty(displayMultiLanguageTitle, machineResourceShape,
                "oslc:serviceProvider",
                "http://open-services.net/ns/core#Zero-or-many", true,
                "http://open-services.net/ns/core#Resource",
                "http://open-services.net/ns/core#Reference", "http://open-services.net/ns/core#ServiceProvider", true,
                "http://open-services.net/ns/core#ServiceProvider");

        // Exactly one title is required, typed as XMLLiteral rather than a plain string.
        createResourceShapeProperty(displayMultiLanguageTitle, machineResourceShape,
                "dcterms:title",
                "http://open-services.net/ns/core#Exactly-one", false,
                "http://www.w3.org/1999/02/22-rdf-syntax-ns#XMLLiteral");
    }

    /**
     * Create Step Result Update Status resources from the StepResultUpdateStatus values
     * 
     * @param resourceShapeResource
     *            root resourceShape
     * @param displayMultiLanguageTitle
     *            internationalized label definitions required if
     *            <code>true</code>
     * @return the URLs of all step result update status values
     */
    private String[] createStepResultUpdateStatusProperty(Resource resourceShapeResource,
            boolean displayMultiLanguageTitle) {
        
        // Enum value resources are created in the same model as the root shape, so their titles
        // are serialized alongside it.
        Model rsModel = resourceShapeResource.getModel();
        // To keep track of all enum URLs:
        List<String> allowedValue = new ArrayList<String>();
        // One resource is created per StepResultUpdateStatus value, in the order of VALUES, and
        // the returned array keeps that order.
        for (StepResultUpdateStatus stepResultUpdateStatus : StepResultUpdateStatus.VALUES) {
            String enumURL = resolveStepResultUpdateStatusUrl(stepResultUpdateStatus);
            // The URL is recorded before titles are added, so a status with no localized title is
            // still returned as an allowed value.
            allowedValue.add(enumURL);
            Resource enumResource = rsModel.createResource(enumURL);

            // When multi-language titles are off, the enum resources are created with no
            // dcterms:title at all.
            if (displayMultiLanguageTitle) {
                HashMap<Locale, String> localizedTitleMap = Messages.getStringForAllLocales(
                        "ResourceShape", "TestResult", null, stepResultUpdateStatus.getName(),
                        null);
                for (Locale locale : localizedTitleMap.keySet()) {
                    String localizedTitle = localizedTitleMap.get(locale);
                    // Locales whose bundle has no entry for this status are skipped, so no
                    // placeholder text is published as a title.
                    if (!Messages.isMissingResourceValue(localizedTitle)) {
                            // Each title is tagged with its locale's BCP 47 language tag, so one
                            // resource may carry several dcterms:title literals, one per language.
                            enumResource.addLiteral(
                                rsModel.createProperty("http://purl.org/dc/terms/", "title"),
                                    rsModel.createLiteral(localizedTitle, locale.toLanguageTag()));
                    }
                }
            }
        }
        // An empty VALUES list gives an empty array.
        return allowedValue.toArray(new String[allowedValue.size()]);
    }
    
    /**
     * Resolve enum value:
     * http://galbenia.net/ns/qm/rqm#&lt;StepResultUpdateStatusName&gt;
     * 
     * @param value
     *            the {@link StepResultUpdateStatus} to resolve
     * @return {@link StepResultUpdateStatus} as enum value
     */
    private String resolveStepResultUpdateStatusUrl(StepResultUpdateStatus value) {

        StringBuilder sb = new StringBuilder("http://galbenia.net/ns/qm/rqm#")
                .append(value.getName());

        return sb.toString();
    }
}
