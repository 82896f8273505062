package com.ibm.rqm.oslc;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.rqm.oslc.common.IMultivaluedPropertyManager;
import com.ibm.rqm.oslc.common.IOslcService;
import com.ibm.rqm.oslc.common.IOslcServiceUri;
import com.ibm.team.repository.service.AbstractService;

/**
 * 
 *        Base class for the qm OSLC lifecycle managers. RDF serialization is done using the Jena package.
 */
public abstract class AbstractOslcLifecycleManager<T> extends AbstractService implements IMultivaluedPropertyManager<T>, IOslcConstants {

		 /**
		  * Builds the hidden Risk resource shape and its nested RiskFactor shape in mdl, and links
		  * both to the service provider. Risk requires exactly one riskLevel string and at least
		  * one inline riskFactor. Its level-count properties are all optional integers. The
		  * includeLabels flag is passed unchanged to every shape and property call.
		  */
		 protected void createRiskResourceShape(Model mdl, IOslcService sb, IOslcServiceUri uri, boolean includeLabels)
		    {
		        String localName = "Risk";
		        String shapeUri = createLocalResourceShapeUri(sb, uri, localName);
		        // Every shape in this class follows the same opening order: create the shape
		        // resource for its rdf type, mark it hidden, then attach the service provider.
		        // Only then are the property definitions added.
		        Resource shape = createLocalResourceShapeResource(shapeUri, mdl, "http://galbenia.net/ns/qm/rqm#Risk", includeLabels);
		        // oslc:hidden is added as a typed boolean literal true, so every shape built here
		        // carries the hidden flag.
		        shape.addLiteral(mdl.createProperty("http://open-services.net/ns/core#", "hidden"), true);
		        addServiceProvider(shape, uri, sb);

		        // The first three properties (rdf:type, oslc:instanceShape, oslc:serviceProvider)
		        // are the common reference properties that every shape in this class repeats. Only
		        // the rdf:type range changes from shape to shape.
		        createResourceShapeProperty(includeLabels, shape
		            , "rdf:type"
		            , "http://open-services.net/ns/core#Zero-or-many"
		            , true
		            , "http://open-services.net/ns/core#Resource"
		            , "http://open-services.net/ns/core#Reference"
		            , "http://galbenia.net/ns/qm/rqm#Risk"
		            , false );
		        createResourceShapeProperty(includeLabels, shape
		            , "oslc:instanceShape"
		            , "http://open-services.net/ns/core#Zero-or-one"
		            , true
		            , "http://open-services.net/ns/core#Resource"
		            , "http://open-services.net/ns/core#Reference"
		            , "http://open-services.net/ns/core#ResourceShape"
		            , true
		            , "http://open-services.net/ns/core#ResourceShape");
		        createResourceShapeProperty(includeLabels, shape
		            , "oslc:serviceProvider"
		            , "http://open-services.net/ns/core#Zero-or-many"
		            , true
		            , "http://open-services.net/ns/core#Resource"
		            , "http://open-services.net/ns/core#Reference"
		            , "http://open-services.net/ns/core#ServiceProvider"
		            , true
		            , "http://open-services.net/ns/core#ServiceProvider");
		        // This is the short form of createResourceShapeProperty: a name, an occurrence, a
		        // flag and a literal value type, with no representation, range or value shape.
		        createResourceShapeProperty(includeLabels, shape
		            , "rqm_qm:riskLevel"
		            , "http://open-services.net/ns/core#Exactly-one"
		            , false
		            , "http://www.w3.org/2001/XMLSchema#string"
		            );
		        String localName1 = "RiskFactor";
		        // The RiskFactor shape URI is built as a fragment of createResourceShapeUri(uri)
		        // instead of through createLocalResourceShapeUri. The same string is used as the
		        // value shape of rqm_qm:riskFactor and as the subject of the nested shape created
		        // below. Both uses must stay identical, or the property will point at a shape that
		        // is not in the model.
		        String shapeUri1 = createResourceShapeUri(uri) + "#" + localName1;
		        // RiskFactor values are inline resources, and the One-or-many occurrence means a
		        // Risk is described as carrying at least one of them. The range is rqm#RiskFactor
		        // and the value shape is shapeUri1, so the nested shape must be built in this same
		        // model.
		        createResourceShapeProperty(includeLabels, shape
		            , "rqm_qm:riskFactor"
		            , "http://open-services.net/ns/core#One-or-many"
		            , false
		            , "http://open-services.net/ns/core#AnyResource"
		            , "http://open-services.net/ns/core#Inline"
		            , "http://galbenia.net/ns/qm/rqm#RiskFactor"
		            , false
		            , shapeUri1);

		        // Nested resource shape: RiskFactor
		        Resource shape1 = createLocalResourceShapeResource(shapeUri1, mdl, "http://galbenia.net/ns/qm/rqm#RiskFactor", includeLabels);
		        // The nested shape is flagged hidden just like the outer Risk shape, so both stay
		        // consistent.
		        shape1.addLiteral(mdl.createProperty("http://open-services.net/ns/core#", "hidden"), true);
		        // The nested shape gets its own service provider link, because it is a separate
		        // resource in the model and does not inherit the link from the Risk shape.
		        addServiceProvider(shape1, uri, sb);

		        createResourceShapeProperty(includeLabels, shape1
		            , "rdf:type"
		            , "http://open-services.net/ns/core#Zero-or-many"
		            , true
		            , "http://open-services.net/ns/core#Resource"
		            , "http://open-services.net/ns/core#Reference"
		            , "http://galbenia.net/ns/qm/rqm#RiskFactor"
		            , false );
		        createResourceShapeProperty(includeLabels, shape1
		            , "oslc:instanceShape"
		            , "http://open-services.net/ns/core#Zero-or-one"
		            , true
		            , "http://open-services.net/ns/core#Resource"
		            , "http://open-services.net/ns/core#Reference"
		            , "http://open-services.net/ns/core#ResourceShape"
		            , true
		            , "http://open-services.net/ns/core#ResourceShape");
		        createResourceShapeProperty(includeLabels, shape1
		            , "oslc:serviceProvider"
		            , "http://open-services.net/ns/core#Zero-or-many"
		            , true
		            , "http://open-services.net/ns/core#Resource"
		            , "http://open-services.net/ns/core#Reference"
		            , "http://open-services.net/ns/core#ServiceProvider"
		            , true
		            , "http://open-services.net/ns/core#ServiceProvider");
		        // In RiskFactor, the identifier and shortId are Exactly-one and are passed with
		        // the flag true, while the descriptive and numeric fields below are all
		        // Zero-or-one with the flag false.
		        createResourceShapeProperty(includeLabels, shape1
		            , "dcterms:identifier"
		            , "http://open-services.net/ns/core#Exactly-one"
		            , true
		            , "http://www.w3.org/2001/XMLSchema#string"
		            );
		        // shortId is typed as xsd:integer, while identifier is a string. Keep the two
		        // types distinct.
		        createResourceShapeProperty(includeLabels, shape1
		            , "oslc:shortId"
		            , "http://open-services.net/ns/core#Exactly-one"
		            , true
		            , "http://www.w3.org/2001/XMLSchema#integer"
		            );
		        // Title and description are typed as XMLLiteral rather than xsd:string, so their
		        // values are described as XML content.
		        createResourceShapeProperty(includeLabels, shape1
		            , "dcterms:title"
		            , "http://open-services.net/ns/core#Zero-or-one"
		            , false
		            , "http://www.w3.org/1999/02/22-rdf-syntax-ns#XMLLiteral"
		            );
		        createResourceShapeProperty(includeLabels, shape1
		            , "dcterms:description"
		            , "http://open-services.net/ns/core#Zero-or-one"
		            , false
		            , "http://www.w3.org/1999/02/22-rdf-syntax-ns#XMLLiteral"
		            );
		        createResourceShapeProperty(includeLabels, shape1
		            , "rqm_qm:cost"
		            , "http://open-services.net/ns/core#Zero-or-one"
		            , false
		            , "http://www.w3.org/2001/XMLSchema#integer"
		            );
		        createResourceShapeProperty(includeLabels, shape1
		            , "rqm_qm:probability"
		            , "http://open-services.net/ns/core#Zero-or-one"
		            , false
		            , "http://www.w3.org/2001/XMLSchema#integer"
		            );
		        createResourceShapeProperty(includeLabels, shape1
		            , "rqm_qm:weight"
		            , "http://open-services.net/ns/core#Zero-or-one"
		            , false
		            , "http://www.w3.org/2001/XMLSchema#integer"
		            );
		        createResourceShapeProperty(includeLabels, shape1
		            , "rqm_qm:mitigationAction"
		            , "http://open-services.net/ns/core#Zero-or-one"
		            , false
		            , "http://www.w3.org/2001/XMLSchema#string"
		            );
		        createResourceShapeProperty(includeLabels, shape1
		            , "rqm_qm:currentImpact"
		            , "http://open-services.net/ns/core#Zero-or-one"
		            , false
		            , "http://www.w3.org/2001/XMLSchema#integer"
		            );
		        createResourceShapeProperty(includeLabels, shape1
		            , "rqm_qm:riskScore"
		            , "http://open-services.net/ns/core#Zero-or-one"
		            , false
		            , "http://www.w3.org/2001/XMLSchema#integer"
		            );
		        // From here on, the properties go back onto the outer Risk shape (shape), not onto
		        // RiskFactor (shape1). Their position after the nested block affects only the
		        // order of statements, not which shape owns them. Check the shape argument before
		        // moving a property between the two groups.
		        createResourceShapeProperty(includeLabels, shape
		            , "rqm_qm:riskLevelOfCommunityAssessment"
		            , "http://open-services.net/ns/core#Zero-or-one"
		            , false
		            , "http://www.w3.org/2001/XMLSchema#integer"
		            );
		        createResourceShapeProperty(includeLabels, shape
		            , "rqm_qm:veryHighAmount"
		            , "http://open-services.net/ns/core#Zero-or-one"
		            , false
		            , "http://www.w3.org/2001/XMLSchema#integer"
		            );
		        createResourceShapeProperty(includeLabels, shape
		            , "rqm_qm:highAmount"
		            , "http://open-services.net/ns/core#Zero-or-one"
		            , false
		            , "http://www.w3.org/2001/XMLSchema#integer"
		            );
		        createResourceShapeProperty(includeLabels, shape
		            , "rqm_qm:neutralAmount"
		            , "http://open-services.net/ns/core#Zero-or-one"
		            , false
		            , "http://www.w3.org/2001/XMLSchema#integer"
		            );
		        createResourceShapeProperty(includeLabels, shape
		            , "rqm_qm:lowAmount"
		            , "http://open-services.net/ns/core#Zero-or-one"
		            , false
		            , "http://www.w3.org/2001/XMLSchema#integer"
		            );
		        createResourceShapeProperty(includeLabels, shape
		            , "rqm_qm:veryLowAmount"
		            , "http://open-services.net/ns/core#Zero-or-one"
		            , false
		            , "http://www.w3.org/2001/XMLSchema#integer"
		            );
		    }

		    /**
		     * Builds the hidden Snapshot resource shape. Its modification time (dateTime) and
		     * revision (integer) are each Exactly-one. Title and description are optional
		     * XMLLiteral values.
		     */
		    protected void createSnapshotResourceShape(Model mdl, IOslcService sb, IOslcServiceUri uri, boolean includeLabels)
		    {
		        String localName = "Snapshot";
		        String shapeUri = createLocalResourceShapeUri(sb, uri, localName);
		        Resource shape = createLocalResourceShapeResource(shapeUri, mdl, "http://galbenia.net/ns/qm/rqm#Snapshot", includeLabels);
		        shape.addLiteral(mdl.createProperty("http://open-services.net/ns/core#", "hidden"), true);
		        addServiceProvider(shape, uri, sb);

		        createResourceShapeProperty(includeLabels, shape
		            , "rdf:type"
		            , "http://open-services.net/ns/core#Zero-or-many"
		            , true
		            , "http://open-services.net/ns/core#Resource"
		            , "http://open-services.net/ns/core#Reference"
		            , "http://galbenia.net/ns/qm/rqm#Snapshot"
		            , false );
		        createResourceShapeProperty(includeLabels, shape
		            , "oslc:instanceShape"
		            , "http://open-services.net/ns/core#Zero-or-one"
		            , true
		            , "http://open-services.net/ns/core#Resource"
		            , "http://open-services.net/ns/core#Reference"
		            , "http://open-services.net/ns/core#ResourceShape"
		            , true
		            , "http://open-services.net/ns/core#ResourceShape");
		        createResourceShapeProperty(includeLabels, shape
		            , "oslc:serviceProvider"
		            , "http://open-services.net/ns/core#Zero-or-many"
		            , true
		            , "http://open-services.net/ns/core#Resource"
		            , "http://open-services.net/ns/core#Reference"
		            , "http://open-services.net/ns/core#ServiceProvider"
		            , true
		            , "http://open-services.net/ns/core#ServiceProvider");
		        createResourceShapeProperty(includeLabels, shape
		            , "dcterms:title"
		            , "http://open-services.net/ns/core#Zero-or-one"
		            , false
		            , "http://www.w3.org/1999/02/22-rdf-syntax-ns#XMLLiteral"
		            );
		        createResourceShapeProperty(includeLabels, shape
		            , "dcterms:description"
		            , "http://open-services.net/ns/core#Zero-or-one"
		            , false
		            , "http://www.w3.org/1999/02/22-rdf-syntax-ns#XMLLiteral"
		            );
		        // Here dcterms:modified is passed with the flag false. In the TestPhase shape the
		        // same property is passed with true, so the two shapes differ on this point.
		        createResourceShapeProperty(includeLabels, shape
		            , "dcterms:modified"
		            , "http://open-services.net/ns/core#Exactly-one"
		            , false
		            , "http://www.w3.org/2001/XMLSchema#dateTime"
		            );
		        createResourceShapeProperty(includeLabels, shape
		            , "rqm_qm:revision"
		            , "http://open-services.net/ns/core#Exactly-one"
		            , false
		            , "http://www.w3.org/2001/XMLSchema#integer"
		            );
		    }


		    /**
		     * Builds the hidden Variable resource shape. Its title is Exactly-one here, while the
		     * other shapes in this class make it optional. A variableType string is required and a
		     * value string is optional.
		     */
		    protected void createVariableResourceShape(Model mdl, IOslcService sb, IOslcServiceUri uri, boolean includeLabels)
		    {
		        String localName = "Variable";
		        String shapeUri = createLocalResourceShapeUri(sb, uri, localName);
		        Resource shape = createLocalResourceShapeResource(shapeUri, mdl, "http://galbenia.net/ns/qm/rqm#Variable", includeLabels);
		        shape.addLiteral(mdl.createProperty("http://open-services.net/ns/core#", "hidden"), true);
		        addServiceProvider(shape, uri, sb);



		        // For this shape the rdf:type range argument is the local shape URI itself, not a
		        // jazz.net rqm type URI as in the sibling shapes.
		        createResourceShapeProperty(includeLabels, shape
		            , "rdf:type"
		            , "http://open-services.net/ns/core#Zero-or-many"
		            , true
		            , "http://open-services.net/ns/core#Resource"
		            , "http://open-services.net/ns/core#Reference"
		            , shapeUri
		            , false );
		        createResourceShapeProperty(includeLabels, shape
		            , "oslc:instanceShape"
		            , "http://open-services.net/ns/core#Zero-or-one"
		            , true
		            , "http://open-services.net/ns/core#Resource"
		            , "http://open-services.net/ns/core#Reference"
		            , "http://open-services.net/ns/core#ResourceShape"
		            , true
		            , "http://open-services.net/ns/core#ResourceShape");
		        createResourceShapeProperty(includeLabels, shape
		            , "oslc:serviceProvider"
		            , "http://open-services.net/ns/core#Zero-or-many"
		            , true
		            , "http://open-services.net/ns/core#Resource"
		            , "http://open-services.net/ns/core#Reference"
		            , "http://open-services.net/ns/core#ServiceProvider"
		            , true
		            , "http://open-services.net/ns/core#ServiceProvider");
		        // The title is Exactly-one for Variable, so a variable is described as always
		        // having a title.
		        createResourceShapeProperty(includeLabels, shape
		            , "dcterms:title"
		            , "http://open-services.net/ns/core#Exactly-one"
		            , false
		            , "http://www.w3.org/1999/02/22-rdf-syntax-ns#XMLLiteral"
		            );
		        // This is the long form of the call, with representation, range and value shape
		        // set to null and a trailing "Variable" argument. It is passed only for
		        // rqm_qm:value in this shape.
		        createResourceShapeProperty(includeLabels, shape
		            , "rqm_qm:value"
		            , "http://open-services.net/ns/core#Zero-or-one"
		            , false
		            , "http://www.w3.org/2001/XMLSchema#string"
		            , null
		            , null
		            , false
		            , null
		            , "Variable");
		        createResourceShapeProperty(includeLabels, shape
		            , "rqm_qm:variableType"
		            , "http://open-services.net/ns/core#Exactly-one"
		            , false
		            , "http://www.w3.org/2001/XMLSchema#string"
		            );
		    }

		    /**
		     * Builds the hidden RecordSelectionCriteria shape. Each criterion has exactly one
		     * columnName string and exactly one value string.
		     */
		    protected void createSelectionCriteriaResourceShape(Model mdl, IOslcService sb, IOslcServiceUri uri, boolean includeLabels)
		    {
		        String localName = "RecordSelectionCriteria";
		        String shapeUri = createLocalResourceShapeUri(sb, uri, localName);
		        Resource shape = createLocalResourceShapeResource(shapeUri, mdl, "http://galbenia.net/ns/qm/rqm#RecordSelectionCriteria", includeLabels);
		        shape.addLiteral(mdl.createProperty("http://open-services.net/ns/core#", "hidden"), true);
		        addServiceProvider(shape, uri, sb);

		        createResourceShapeProperty(includeLabels, shape
		            , "rdf:type"
		            , "http://open-services.net/ns/core#Zero-or-many"
		            , true
		            , "http://open-services.net/ns/core#Resource"
		            , "http://open-services.net/ns/core#Reference"
		            , "http://galbenia.net/ns/qm/rqm#RecordSelectionCriteria"
		            , false );
		        createResourceShapeProperty(includeLabels, shape
		            , "oslc:instanceShape"
		            , "http://open-services.net/ns/core#Zero-or-one"
		            , true
		            , "http://open-services.net/ns/core#Resource"
		            , "http://open-services.net/ns/core#Reference"
		            , "http://open-services.net/ns/core#ResourceShape"
		            , true
		            , "http://open-services.net/ns/core#ResourceShape");
		        createResourceShapeProperty(includeLabels, shape
		            , "oslc:serviceProvider"
		            , "http://open-services.net/ns/core#Zero-or-many"
		            , true
		            , "http://open-services.net/ns/core#Resource"
		            , "http://open-services.net/ns/core#Reference"
		            , "http://open-services.net/ns/core#ServiceProvider"
		            , true
		            , "http://open-services.net/ns/core#ServiceProvider");
		        // Both criteria properties use the long form with null representation, range and
		        // value shape, and with "RecordSelectionCriteria" as the trailing argument. Keep
		        // the two calls matching.
		        createResourceShapeProperty(includeLabels, shape
		            , "rqm_qm:columnName"
		            , "http://open-services.net/ns/core#Exactly-one"
		            , false
		            , "http://www.w3.org/2001/XMLSchema#string"
		            , null
		            , null
		            , false
		            , null
		            , "RecordSelectionCriteria");
		        // rqm_qm:value is Exactly-one here but Zero-or-one in the Variable shape. The same
		        // property name carries a different occurrence depending on the shape.
		        createResourceShapeProperty(includeLabels, shape
		            , "rqm_qm:value"
		            , "http://open-services.net/ns/core#Exactly-one"
		            , false
		            , "http://www.w3.org/2001/XMLSchema#string"
		            , null
		            , null
		            , false
		            , null
		            , "RecordSelectionCriteria");
		    }

		    /***
		     * Builds the TestPhase resource shape and its nested PlanDetail resource shape.
		     * 
		     * @param mdl
		     * @param sb
		     * @param uri
		     * @param includeLabels
		     */
		    protected void createTestScheduleResourceShape(Model mdl, IOslcService sb, IOslcServiceUri uri, boolean includeLabels)
		    {
		        // The method is named for test schedules, but the shape it builds is for
		        // rqm#TestPhase with the local name "TestPhase".
		        String localName = "TestPhase";
		        String shapeUri = createLocalResourceShapeUri(sb, uri, localName);
		        // The shape is typed rqm#TestPhase, and the same type URI is given again as the
		        // rdf:type range below. Both must change together.
		        Resource shape = createLocalResourceShapeResource(shapeUri, mdl, "http://galbenia.net/ns/qm/rqm#TestPhase", includeLabels);
		        shape.addLiteral(mdl.createProperty("http://open-services.net/ns/core#", "hidden"), true);
		        addServiceProvider(shape, uri, sb);

		        createResourceShapeProperty(includeLabels, shape
		            , "rdf:type"
		            , "http://open-services.net/ns/core#Zero-or-many"
		            , true
		            , "http://open-services.net/ns/core#Resource"
		            , "http://open-services.net/ns/core#Reference"
		            , "http://galbenia.net/ns/qm/rqm#TestPhase"
		            , false );
		        createResourceShapeProperty(includeLabels, shape
		            , "oslc:instanceShape"
		            , "http://open-services.net/ns/core#Zero-or-one"
		            , true
		            , "http://open-services.net/ns/core#Resource"
		            , "http://open-services.net/ns/core#Reference"
		            , "http://open-services.net/ns/core#ResourceShape"
		            , true
		            , "http://open-services.net/ns/core#ResourceShape");
		        createResourceShapeProperty(includeLabels, shape
		            , "oslc:serviceProvider"
		            , "http://open-services.net/ns/core#Zero-or-many"
		            , true
		            , "http://open-services.net/ns/core#Resource"
		            , "http://open-services.net/ns/core#Reference"
		            , "http://open-services.net/ns/core#ServiceProvider"
		            , true
		            , "http://open-services.net/ns/core#ServiceProvider");
		        // The identifier is required and passed with the flag true. Title and description
		        // are optional XMLLiteral values.
		        createResourceShapeProperty(includeLabels, shape
		            , "dcterms:identifier"
		            , "http://open-services.net/ns/core#Exactly-one"
		            , true
		            , "http://www.w3.org/2001/XMLSchema#string"
		            );
		        createResourceShapeProperty(includeLabels, shape
		            , "dcterms:title"
		            , "http://open-services.net/ns/core#Zero-or-one"
		            , false
		            , "http://www.w3.org/1999/02/22-rdf-syntax-ns#XMLLiteral"
		            );
		        createResourceShapeProperty(includeLabels, shape
		            , "dcterms:description"
		            , "http://open-services.net/ns/core#Zero-or-one"
		            , false
		            , "http://www.w3.org/1999/02/22-rdf-syntax-ns#XMLLiteral"
		            );
		        // The modification time is required and passed with the flag true, unlike the
		        // Snapshot shape, which passes false.
		        createResourceShapeProperty(includeLabels, shape
		            , "dcterms:modified"
		            , "http://open-services.net/ns/core#Exactly-one"
		            , true
		            , "http://www.w3.org/2001/XMLSchema#dateTime"
		            );
		        // Each phase references exactly one process iteration. The range is the process
		        // Iteration type, and the value shape is the fixed process Iteration shape URI,
		        // not a shape built in this model.
		        createResourceShapeProperty(includeLabels, shape
		            , "process:iteration"
		            , "http://open-services.net/ns/core#Exactly-one"
		            , false
		            , "http://open-services.net/ns/core#Resource"
		            , "http://open-services.net/ns/core#Reference"
		            , "http://galbenia.net/ns/process#Iteration"
		            , false
		            , "http://galbenia.net/ns/process/shapes/Iteration");
		        // Actual and expected start and end dates are all optional dateTime values.
		        // Nothing here requires an end date to follow its start date.
		        createResourceShapeProperty(includeLabels, shape
		            , "rqm_qm:startDate"
		            , "http://open-services.net/ns/core#Zero-or-one"
		            , false
		            , "http://www.w3.org/2001/XMLSchema#dateTime"
		            );
		        createResourceShapeProperty(includeLabels, shape
		            , "rqm_qm:endDate"
		            , "http://open-services.net/ns/core#Zero-or-one"
		            , false
		            , "http://www.w3.org/2001/XMLSchema#dateTime"
		            );
		        createResourceShapeProperty(includeLabels, shape
		            , "rqm_qm:expectedStartDate"
		            , "http://open-services.net/ns/core#Zero-or-one"
		            , false
		            , "http://www.w3.org/2001/XMLSchema#dateTime"
		            );
		        createResourceShapeProperty(includeLabels, shape
		            , "rqm_qm:expectedEndDate"
		            , "http://open-services.net/ns/core#Zero-or-one"
		            , false
		            , "http://www.w3.org/2001/XMLSchema#dateTime"
		            );
		        // Durations, the expected defect count, the expected validity rate and the
		        // expected total points are optional integers, so fractional values fall outside
		        // the declared type.
		        createResourceShapeProperty(includeLabels, shape
		            , "rqm_qm:duration"
		            , "http://open-services.net/ns/core#Zero-or-one"
		            , false
		            , "http://www.w3.org/2001/XMLSchema#integer"
		            );
		        createResourceShapeProperty(includeLabels, shape
		            , "rqm_qm:expectedDuration"
		            , "http://open-services.net/ns/core#Zero-or-one"
		            , false
		            , "http://www.w3.org/2001/XMLSchema#integer"
		            );
		        createResourceShapeProperty(includeLabels, shape
		            , "rqm_qm:expectedDefectNumber"
		            , "http://open-services.net/ns/core#Zero-or-one"
		            , false
		            , "http://www.w3.org/2001/XMLSchema#integer"
		            );
		        createResourceShapeProperty(includeLabels, shape
		            , "rqm_qm:expectedValidityRate"
		            , "http://open-services.net/ns/core#Zero-or-one"
		            , false
		            , "http://www.w3.org/2001/XMLSchema#integer"
		            );
		        createResourceShapeProperty(includeLabels, shape
		            , "rqm_qm:expectedTotalPoints"
		            , "http://open-services.net/ns/core#Zero-or-one"
		            , false
		            , "http://www.w3.org/2001/XMLSchema#integer"
		            );
		        String localName1 = "PlanDetail";
		        // This URI comes from the same sb, uri and "PlanDetail" local name that
		        // createPlanDetailResourceShape receives below. The planDetail value shape is
		        // meant to name the shape that call builds, so both must use the same local name.
		        String shapeUri1 = createLocalResourceShapeUri(sb, uri, localName1);
		        // PlanDetail entries are inline with Zero-or-many occurrence, so a TestPhase may
		        // have none. This call also passes the extra trailing "PlanDetail" argument, as
		        // rqm_qm:value does in the Variable and RecordSelectionCriteria shapes.
		        createResourceShapeProperty(includeLabels, shape
		            , "rqm_qm:planDetail"
		            , "http://open-services.net/ns/core#Zero-or-many"
		            , false
		            , "http://open-services.net/ns/core#AnyResource"
		            , "http://open-services.net/ns/core#Inline"
		            , "http://galbenia.net/ns/qm/rqm#PlanDetail"
		            , false
		            , shapeUri1
		            , "PlanDetail");

		        // Nested resource shape: PlanDetail
		        createPlanDetailResourceShape(mdl, sb, uri, includeLabels);


		    }

}
