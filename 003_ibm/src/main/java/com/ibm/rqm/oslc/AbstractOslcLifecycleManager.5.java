package com.ibm.rqm.oslc;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.rqm.oslc.common.IMultivaluedPropertyManager;
import com.ibm.rqm.oslc.common.IOslcService;
import com.ibm.rqm.oslc.common.IOslcServiceUri;
import com.ibm.team.repository.service.AbstractService;

/**
 * Shared builder of OSLC resource shapes for QM types in a Jena Model. Each create*ResourceShape
 * method makes one or more shape resources and adds them to the given model. Every shape gets the
 * same three leading properties: rdf:type, oslc:instanceShape and oslc:serviceProvider.
 */
public abstract class AbstractOslcLifecycleManager<T> extends AbstractService implements IMultivaluedPropertyManager<T>, 
                                                                                         IOslcConstants
{
    
    /**
     * Builds two shapes, Risk and Risk Factor. Risk holds one or more risk factors inline through
     * rqm_qm:riskFactor, whose value shape is the Risk Factor shape built in this same method.
     * includeMultiLanguage is passed unchanged to every helper call.
     */
    protected void createRiskResourceShape(Model model, IOslcService oslcService, IOslcServiceUri resourceShapeUri, 
            boolean includeMultiLanguage)
    {
        // Risk Description Shape
        String riskShapeUri = createLocalResourceShapeUri(oslcService, resourceShapeUri, "Risk");
        // The type URI passed here should match the range of the rdf:type property added below.
        // Both name rqm#Risk.
        Resource riskShapeResource = createLocalResourceShapeResource(riskShapeUri, model, "http://galbenia.net/ns/qm/rqm#Risk", 
                includeMultiLanguage);
        // Each shape in this class gets a boolean oslc:hidden literal of true, added directly to
        // the shape resource.
        riskShapeResource.addLiteral(model.createProperty("http://open-services.net/ns/core#", "hidden"), true);
        // The shape is linked to its service provider through the same resourceShapeUri used to
        // build its URI, so the shape and its provider link come from one input.
        addServiceProvider(riskShapeResource, resourceShapeUri, oslcService);
        
        // rdf:type, oslc:instanceShape and oslc:serviceProvider are declared with the same
        // occurrence, representation and ranges in every shape of this class. Only the rdf:type
        // range differs, naming the type the shape describes.
        createResourceShapeProperty(includeMultiLanguage, riskShapeResource, "rdf:type", "http://open-services.net/ns/core#Zero-or-many", 
                true, "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference", "http://galbenia.net/ns/qm/rqm#Risk", false);
        createResourceShapeProperty(includeMultiLanguage, riskShapeResource, "oslc:instanceShape", "http://open-services.net/ns/core#Zero-or-one", 
                true, "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference", "http://open-services.net/ns/core#ResourceShape", 
                true, "http://open-services.net/ns/core#ResourceShape");
        createResourceShapeProperty(includeMultiLanguage, riskShapeResource, "oslc:serviceProvider", 
                "http://open-services.net/ns/core#Zero-or-many", true, "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference", 
                "http://open-services.net/ns/core#ServiceProvider", true, "http://open-services.net/ns/core#ServiceProvider");
        createResourceShapeProperty(includeMultiLanguage, riskShapeResource, "rqm_qm:riskLevel", "http://open-services.net/ns/core#Exactly-one", 
                false, "http://www.w3.org/2001/XMLSchema#string");
        // Computed once because the same string is used twice: as the value shape of
        // rqm_qm:riskFactor below and as the subject of the Risk Factor shape built next. Editing
        // one use without the other leaves the property pointing at a shape that is not in the
        // model. Unlike the other shape URIs here, this one is built as
        // createResourceShapeUri(resourceShapeUri) + "#RiskFactor", not through
        // createLocalResourceShapeUri.
        String riskFactoryShapeUri = createResourceShapeUri(resourceShapeUri) + "#" + "RiskFactor";
        // The property can point at the Risk Factor shape before that shape exists because RDF
        // refers to it only by URI. The model is complete once this method returns.
        createResourceShapeProperty(includeMultiLanguage, riskShapeResource, "rqm_qm:riskFactor", "http://open-services.net/ns/core#One-or-many", 
                false, "http://open-services.net/ns/core#AnyResource", "http://open-services.net/ns/core#Inline", "http://galbenia.net/ns/qm/rqm#RiskFactor", 
                false, riskFactoryShapeUri);
        
        
        // Risk Factor Shape
        Resource riskFactorShapeResource = createLocalResourceShapeResource(riskFactoryShapeUri,
                                                                            model,
                                                                            "http://galbenia.net/ns/qm/rqm#RiskFactor",
                                                                            includeMultiLanguage);
        // The Risk Factor shape is marked hidden and linked to the same service provider as Risk,
        // as every shape in this class is.
        riskFactorShapeResource.addLiteral(model.createProperty("http://open-services.net/ns/core#", "hidden"), true);
        addServiceProvider(riskFactorShapeResource, resourceShapeUri, oslcService);
        
        createResourceShapeProperty(includeMultiLanguage, riskFactorShapeResource, "rdf:type", "http://open-services.net/ns/core#Zero-or-many", 
                true, "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference", "http://galbenia.net/ns/qm/rqm#RiskFactor", false);
        createResourceShapeProperty(includeMultiLanguage, riskFactorShapeResource, "oslc:instanceShape", "http://open-services.net/ns/core#Zero-or-one", 
                true, "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference", "http://open-services.net/ns/core#ResourceShape", 
                true, "http://open-services.net/ns/core#ResourceShape");
        createResourceShapeProperty(includeMultiLanguage, riskFactorShapeResource, "oslc:serviceProvider", 
                "http://open-services.net/ns/core#Zero-or-many", true, "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference", 
                "http://open-services.net/ns/core#ServiceProvider", true, "http://open-services.net/ns/core#ServiceProvider");
        // dcterms:identifier and oslc:shortId are both Exactly-one. An identifier is a string,
        // while shortId is an integer.
        createResourceShapeProperty(includeMultiLanguage, riskFactorShapeResource, "dcterms:identifier", 
                "http://open-services.net/ns/core#Exactly-one", true, "http://www.w3.org/2001/XMLSchema#string");
        createResourceShapeProperty(includeMultiLanguage, riskFactorShapeResource, "oslc:shortId", 
                "http://open-services.net/ns/core#Exactly-one", true, "http://www.w3.org/2001/XMLSchema#integer");
        createResourceShapeProperty(includeMultiLanguage, riskFactorShapeResource, "dcterms:title", "http://open-services.net/ns/core#Zero-or-one", 
                false, "http://www.w3.org/1999/02/22-rdf-syntax-ns#XMLLiteral");
        createResourceShapeProperty(includeMultiLanguage, riskFactorShapeResource, "dcterms:description", 
                "http://open-services.net/ns/core#Zero-or-one", false, "http://www.w3.org/1999/02/22-rdf-syntax-ns#XMLLiteral");
        createResourceShapeProperty(includeMultiLanguage, riskFactorShapeResource, "rqm_qm:cost", "http://open-services.net/ns/core#Zero-or-one", 
                false, "http://www.w3.org/2001/XMLSchema#integer");
        createResourceShapeProperty(includeMultiLanguage, riskFactorShapeResource, "rqm_qm:probability", 
                "http://open-services.net/ns/core#Zero-or-one", false, "http://www.w3.org/2001/XMLSchema#integer");
        createResourceShapeProperty(includeMultiLanguage, riskFactorShapeResource, "rqm_qm:weight", "http://open-services.net/ns/core#Zero-or-one", 
                false, "http://www.w3.org/2001/XMLSchema#integer");
        createResourceShapeProperty(includeMultiLanguage, riskFactorShapeResource, "rqm_qm:mitigationAction", 
                "http://open-services.net/ns/core#Zero-or-one", false, "http://www.w3.org/2001/XMLSchema#string");
        createResourceShapeProperty(includeMultiLanguage, riskFactorShapeResource, "rqm_qm:currentImpact", 
                "http://open-services.net/ns/core#Zero-or-one", false, "http://www.w3.org/2001/XMLSchema#integer");
        createResourceShapeProperty(includeMultiLanguage, riskFactorShapeResource, "rqm_qm:riskScore", "http://open-services.net/ns/core#Zero-or-one", 
                false, "http://www.w3.org/2001/XMLSchema#integer");
        
        // These statements still belong to the Risk shape, not the Risk Factor shape, even though
        // they come after it. A Jena Model is an unordered set of statements, so where they are
        // added in the method does not change the graph.
        createResourceShapeProperty(includeMultiLanguage, riskShapeResource, "rqm_qm:riskLevelOfCommunityAssessment", 
                "http://open-services.net/ns/core#Zero-or-one", false, "http://www.w3.org/2001/XMLSchema#integer");
        createResourceShapeProperty(includeMultiLanguage, riskShapeResource, "rqm_qm:veryHighAmount", 
                "http://open-services.net/ns/core#Zero-or-one", false, "http://www.w3.org/2001/XMLSchema#integer");
        createResourceShapeProperty(includeMultiLanguage, riskShapeResource, "rqm_qm:highAmount", "http://open-services.net/ns/core#Zero-or-one", 
                false, "http://www.w3.org/2001/XMLSchema#integer");
        createResourceShapeProperty(includeMultiLanguage, riskShapeResource, "rqm_qm:neutralAmount", 
                "http://open-services.net/ns/core#Zero-or-one", false, "http://www.w3.org/2001/XMLSchema#integer");
        createResourceShapeProperty(includeMultiLanguage, riskShapeResource, "rqm_qm:lowAmount", "http://open-services.net/ns/core#Zero-or-one", 
                false, "http://www.w3.org/2001/XMLSchema#integer");
        createResourceShapeProperty(includeMultiLanguage, riskShapeResource, "rqm_qm:veryLowAmount", 
                "http://open-services.net/ns/core#Zero-or-one", false, "http://www.w3.org/2001/XMLSchema#integer");
    }

    /**
     * Builds a single Snapshot shape. Its dcterms:modified and rqm_qm:revision properties are
     * Exactly-one, and the rest of its own properties are optional.
     */
    protected void createSnapshotResourceShape(Model model, IOslcService oslcService,
            IOslcServiceUri resourceShapeUri, boolean includeMultiLanguage)
    {
        // Snapshot Shape
        String snapshotShapeUri = createLocalResourceShapeUri(oslcService, resourceShapeUri, "Snapshot");
        Resource snapshotShapeResource = createLocalResourceShapeResource(snapshotShapeUri, model, "http://galbenia.net/ns/qm/rqm#Snapshot", 
                includeMultiLanguage);
        snapshotShapeResource.addLiteral(model.createProperty("http://open-services.net/ns/core#", "hidden"), true);
        addServiceProvider(snapshotShapeResource, resourceShapeUri, oslcService);
        
        createResourceShapeProperty(includeMultiLanguage, snapshotShapeResource, "rdf:type", "http://open-services.net/ns/core#Zero-or-many", 
                true, "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference", "http://galbenia.net/ns/qm/rqm#Snapshot", false);
        createResourceShapeProperty(includeMultiLanguage, snapshotShapeResource, "oslc:instanceShape", "http://open-services.net/ns/core#Zero-or-one", 
                true, "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference", "http://open-services.net/ns/core#ResourceShape", true, 
                "http://open-services.net/ns/core#ResourceShape");
        createResourceShapeProperty(includeMultiLanguage, snapshotShapeResource, "oslc:serviceProvider", 
                "http://open-services.net/ns/core#Zero-or-many", true, "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference", 
                "http://open-services.net/ns/core#ServiceProvider", true, "http://open-services.net/ns/core#ServiceProvider");
        createResourceShapeProperty(includeMultiLanguage, snapshotShapeResource, "dcterms:title", "http://open-services.net/ns/core#Zero-or-one", 
                false, "http://www.w3.org/1999/02/22-rdf-syntax-ns#XMLLiteral");
        createResourceShapeProperty(includeMultiLanguage, snapshotShapeResource, "dcterms:description", "http://open-services.net/ns/core#Zero-or-one", 
                false, "http://www.w3.org/1999/02/22-rdf-syntax-ns#XMLLiteral");
        // Exactly-one dateTime. This call passes false in the fourth argument, while the same
        // property in the test phase shape passes true.
        createResourceShapeProperty(includeMultiLanguage, snapshotShapeResource, "dcterms:modified", "http://open-services.net/ns/core#Exactly-one", 
                false, "http://www.w3.org/2001/XMLSchema#dateTime");
        createResourceShapeProperty(includeMultiLanguage, snapshotShapeResource, "rqm_qm:revision", "http://open-services.net/ns/core#Exactly-one", 
                false, "http://www.w3.org/2001/XMLSchema#integer");
    }

    /**
     * Builds a single Variable shape whose title and variableType are required. value is optional
     * and is the only call here that passes the trailing "Variable" argument.
     */
    protected void createVariableResourceShape(Model model, IOslcService oslcService,
            IOslcServiceUri resourceShapeUri, boolean includeMultiLanguage)
    {
        // Variable Shape
        String varShapeUri = createLocalResourceShapeUri(oslcService, resourceShapeUri, "Variable");
        Resource variableShapeResource = createLocalResourceShapeResource(varShapeUri, model, "http://galbenia.net/ns/qm/rqm#Variable", 
                includeMultiLanguage);
        variableShapeResource.addLiteral(model.createProperty("http://open-services.net/ns/core#", "hidden"), true);
        addServiceProvider(variableShapeResource, resourceShapeUri, oslcService);
        
        // The range here is varShapeUri, the local shape URI, rather than an rqm type URI as in
        // the other shapes.
        createResourceShapeProperty(includeMultiLanguage, variableShapeResource, "rdf:type", "http://open-services.net/ns/core#Zero-or-many", 
                true, "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference", varShapeUri, false);
        createResourceShapeProperty(includeMultiLanguage, variableShapeResource, "oslc:instanceShape", "http://open-services.net/ns/core#Zero-or-one", 
                true, "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference", "http://open-services.net/ns/core#ResourceShape", true, 
                "http://open-services.net/ns/core#ResourceShape");
        createResourceShapeProperty(includeMultiLanguage, variableShapeResource, "oslc:serviceProvider", 
                "http://open-services.net/ns/core#Zero-or-many", true, "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference", 
                "http://open-services.net/ns/core#ServiceProvider", true, "http://open-services.net/ns/core#ServiceProvider");
        createResourceShapeProperty(includeMultiLanguage, variableShapeResource, "dcterms:title", "http://open-services.net/ns/core#Exactly-one", 
                false, "http://www.w3.org/1999/02/22-rdf-syntax-ns#XMLLiteral");
        // This uses the long overload with no representation, range or value shape (null, null,
        // false, null). Only the trailing "Variable" argument is set.
        createResourceShapeProperty(includeMultiLanguage, variableShapeResource, "rqm_qm:value", "http://open-services.net/ns/core#Zero-or-one", 
                false, "http://www.w3.org/2001/XMLSchema#string", null, null, false, null, "Variable");
        createResourceShapeProperty(includeMultiLanguage, variableShapeResource, "rqm_qm:variableType", "http://open-services.net/ns/core#Exactly-one", 
                false, "http://www.w3.org/2001/XMLSchema#string");
    }

    /**
     * Builds a single RecordSelectionCriteria shape. Both columnName and value are Exactly-one
     * strings.
     */
    protected void createSelectionCriteriaResourceShape(Model model, IOslcService oslcService,
            IOslcServiceUri resourceShapeUri, boolean includeMultiLanguage)
    {
        // Record Selection Criteria Shape
        String criteriaShapeUri = createLocalResourceShapeUri(oslcService, resourceShapeUri, 
                "RecordSelectionCriteria");
        Resource selectionCriteriaShapeResource = createLocalResourceShapeResource(criteriaShapeUri, model, 
                "http://galbenia.net/ns/qm/rqm#RecordSelectionCriteria", includeMultiLanguage);
        selectionCriteriaShapeResource.addLiteral(model.createProperty("http://open-services.net/ns/core#", "hidden"), true);
        addServiceProvider(selectionCriteriaShapeResource, resourceShapeUri, oslcService);
        
        createResourceShapeProperty(includeMultiLanguage, selectionCriteriaShapeResource, "rdf:type", 
                "http://open-services.net/ns/core#Zero-or-many", true, "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference", 
                "http://galbenia.net/ns/qm/rqm#RecordSelectionCriteria", false);
        createResourceShapeProperty(includeMultiLanguage, selectionCriteriaShapeResource, "oslc:instanceShape", 
                "http://open-services.net/ns/core#Zero-or-one", true, "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference", 
                "http://open-services.net/ns/core#ResourceShape", true, "http://open-services.net/ns/core#ResourceShape");
        createResourceShapeProperty(includeMultiLanguage, selectionCriteriaShapeResource, "oslc:serviceProvider", 
                "http://open-services.net/ns/core#Zero-or-many", true, "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference", 
                "http://open-services.net/ns/core#ServiceProvider", true, "http://open-services.net/ns/core#ServiceProvider");
        // The long overload is used only to pass the trailing "RecordSelectionCriteria" argument.
        // Representation, range and value shape are left null.
        createResourceShapeProperty(includeMultiLanguage, selectionCriteriaShapeResource, "rqm_qm:columnName", 
                "http://open-services.net/ns/core#Exactly-one", false, "http://www.w3.org/2001/XMLSchema#string", null, null, false, null, 
                "RecordSelectionCriteria");
        createResourceShapeProperty(includeMultiLanguage, selectionCriteriaShapeResource, "rqm_qm:value", 
                "http://open-services.net/ns/core#Exactly-one", false, "http://www.w3.org/2001/XMLSchema#string", null, null, false, null, 
                "RecordSelectionCriteria");
    }

    /**
     * Builds the TestPhase shape and then, through createPlanDetailResourceShape, the PlanDetail
     * shape it embeds.
     */
    protected void createTestScheduleResourceShape(Model model, IOslcService oslcService,
            IOslcServiceUri resourceShapeUri, boolean includeMultiLanguage)
    {
        // TestSchedule Resource Shape
        String testPhaseShapeUri = createLocalResourceShapeUri(oslcService, resourceShapeUri,
                                                                 "TestPhase");
        // Despite the variable and method names, this shape is created at the local "TestPhase"
        // URI and describes rqm#TestPhase. The rdf:type range below uses the same type.
        Resource testScheduleShapeResource = createLocalResourceShapeResource(testPhaseShapeUri,
                                                                model,
                                                                "http://galbenia.net/ns/qm/rqm#TestPhase",
                                                                includeMultiLanguage);
        testScheduleShapeResource.addLiteral(model.createProperty("http://open-services.net/ns/core#", "hidden"), true);
        addServiceProvider(testScheduleShapeResource, resourceShapeUri, oslcService);
        
        createResourceShapeProperty(includeMultiLanguage, testScheduleShapeResource, "rdf:type",
                                    "http://open-services.net/ns/core#Zero-or-many", true, "http://open-services.net/ns/core#Resource",
                                    "http://open-services.net/ns/core#Reference", "http://galbenia.net/ns/qm/rqm#TestPhase", false);
        createResourceShapeProperty(includeMultiLanguage, testScheduleShapeResource, "oslc:instanceShape",
                                    "http://open-services.net/ns/core#Zero-or-one", true, "http://open-services.net/ns/core#Resource",
                                    "http://open-services.net/ns/core#Reference", "http://open-services.net/ns/core#ResourceShape", true,
                                    "http://open-services.net/ns/core#ResourceShape");
        createResourceShapeProperty(includeMultiLanguage, testScheduleShapeResource, "oslc:serviceProvider",
                                    "http://open-services.net/ns/core#Zero-or-many", true, "http://open-services.net/ns/core#Resource",
                                    "http://open-services.net/ns/core#Reference", "http://open-services.net/ns/core#ServiceProvider", true,
                                    "http://open-services.net/ns/core#ServiceProvider");
        createResourceShapeProperty(includeMultiLanguage, testScheduleShapeResource, "dcterms:identifier",
                                    "http://open-services.net/ns/core#Exactly-one", true, "http://www.w3.org/2001/XMLSchema#string");
        createResourceShapeProperty(includeMultiLanguage, testScheduleShapeResource, "dcterms:title",
                                    "http://open-services.net/ns/core#Zero-or-one", false, "http://www.w3.org/1999/02/22-rdf-syntax-ns#XMLLiteral");
        createResourceShapeProperty(includeMultiLanguage, testScheduleShapeResource, "dcterms:description",
                                    "http://open-services.net/ns/core#Zero-or-one", false, "http://www.w3.org/1999/02/22-rdf-syntax-ns#XMLLiteral");
        // Exactly-one dateTime, with true in the fourth argument, unlike the Snapshot shape's
        // dcterms:modified.
        createResourceShapeProperty(includeMultiLanguage, testScheduleShapeResource, "dcterms:modified",
                                    "http://open-services.net/ns/core#Exactly-one", true, "http://www.w3.org/2001/XMLSchema#dateTime");
        // Unlike the locally built shapes, the value shape here is an external process Iteration
        // shape URI. This method does not add that shape to the model, and the property is
        // Exactly-one.
        createResourceShapeProperty(includeMultiLanguage, testScheduleShapeResource, "process:iteration",
                                    "http://open-services.net/ns/core#Exactly-one",
                                    false, "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference",
                                    "http://galbenia.net/ns/process#Iteration", false,
                                    "http://galbenia.net/ns/process/shapes/Iteration");
        createResourceShapeProperty(includeMultiLanguage, testScheduleShapeResource, "rqm_qm:startDate",
                                    "http://open-services.net/ns/core#Zero-or-one", false, "http://www.w3.org/2001/XMLSchema#dateTime");
        createResourceShapeProperty(includeMultiLanguage, testScheduleShapeResource, "rqm_qm:endDate",
                                    "http://open-services.net/ns/core#Zero-or-one", false, "http://www.w3.org/2001/XMLSchema#dateTime");
        createResourceShapeProperty(includeMultiLanguage, testScheduleShapeResource, "rqm_qm:expectedStartDate",
                                    "http://open-services.net/ns/core#Zero-or-one", false, "http://www.w3.org/2001/XMLSchema#dateTime");
        createResourceShapeProperty(includeMultiLanguage, testScheduleShapeResource, "rqm_qm:expectedEndDate",
                                    "http://open-services.net/ns/core#Zero-or-one", false, "http://www.w3.org/2001/XMLSchema#dateTime");
        createResourceShapeProperty(includeMultiLanguage, testScheduleShapeResource, "rqm_qm:duration",
                                    "http://open-services.net/ns/core#Zero-or-one", false, "http://www.w3.org/2001/XMLSchema#integer");
        createResourceShapeProperty(includeMultiLanguage, testScheduleShapeResource, "rqm_qm:expectedDuration",
                                    "http://open-services.net/ns/core#Zero-or-one", false, "http://www.w3.org/2001/XMLSchema#integer");
        createResourceShapeProperty(includeMultiLanguage, testScheduleShapeResource, "rqm_qm:expectedDefectNumber",
                                    "http://open-services.net/ns/core#Zero-or-one", false, "http://www.w3.org/2001/XMLSchema#integer");
        createResourceShapeProperty(includeMultiLanguage, testScheduleShapeResource, "rqm_qm:expectedValidityRate",
                                    "http://open-services.net/ns/core#Zero-or-one", false, "http://www.w3.org/2001/XMLSchema#integer");
        createResourceShapeProperty(includeMultiLanguage, testScheduleShapeResource,
                                    "rqm_qm:expectedTotalPoints",
                                    "http://open-services.net/ns/core#Zero-or-one", false, "http://www.w3.org/2001/XMLSchema#integer");
        // This must resolve to the same URI that createPlanDetailResourceShape uses for its shape,
        // or rqm_qm:planDetail will point at a shape that is not in the model.
        String planDetailShapeUri = createLocalResourceShapeUri(oslcService, resourceShapeUri,
                                                                "PlanDetail");
        // Zero-or-many inline PlanDetail resources. The trailing "PlanDetail" argument is passed
        // as the other shapes pass their own names in the long overload.
        createResourceShapeProperty(includeMultiLanguage, testScheduleShapeResource, "rqm_qm:planDetail",
                                    "http://open-services.net/ns/core#Zero-or-many", false, "http://open-services.net/ns/core#AnyResource",
                                    "http://open-services.net/ns/core#Inline", "http://galbenia.net/ns/qm/rqm#PlanDetail", false,
                                    planDetailShapeUri, "PlanDetail");
        
        // The planDetail property above names the local "PlanDetail" shape URI. This call builds
        // that shape into the same model, so a caller that asks only for the test phase shape
        // still gets the inline shape it refers to. It must stay in this method if the two are to
        // appear together.
        createPlanDetailResourceShape(model, oslcService, resourceShapeUri, includeMultiLanguage);
    }

}
