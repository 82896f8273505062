package com.ibm.rqm.oslc;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.rqm.oslc.common.IMultivaluedPropertyManager;
import com.ibm.rqm.oslc.common.IOslcService;
import com.ibm.rqm.oslc.common.IOslcServiceUri;
import com.ibm.team.repository.service.AbstractService;

/*
 * Builds the OSLC resource shapes for the E-Signature, quality approval, approval descriptor,
 * approval, comment and rich text section resources, adding their properties to a Jena model.
 */
@SuppressWarnings("restriction")
public abstract class AbstractOslcLifecycleManager<T> extends AbstractService implements
IMultivaluedPropertyManager<T>, IOslcConstants
{
    /**
     * Builds the E-Signature shape. Only creator and created are required, each Exactly-one;
     * action, reason and comment are optional single strings. The shape is hidden like every shape
     * built in this class.
     */
    protected void createESignatureResourceShape(Model model, IOslcService mainService, IOslcServiceUri resourceShapeUri, boolean useMultiLanguage) {
        String newResourceShapeUri = createLocalResourceShapeUri(mainService, resourceShapeUri, "E-Signature");
        Resource esignatureResourceShape = createLocalResourceShapeResource(newResourceShapeUri, model, "http://galbenia.net/ns/qm/rqm#E-Signature", useMultiLanguage);
        // Every shape here gets oslc:hidden true as a typed boolean literal through addLiteral.
        // Keep this step on any new shape added alongside these.
        esignatureResourceShape.addLiteral(model.createProperty("http://open-services.net/ns/core#", "hidden"), true);
        // The service provider comes from the caller's resourceShapeUri and mainService, not from
        // the local URI derived just above. All nested shapes in this class are tied to the same
        // provider this way.
        addServiceProvider(esignatureResourceShape, resourceShapeUri, mainService);
    	
    	// rdf:type, instanceShape and serviceProvider are the same three common properties
    	// repeated on every shape. Only the rdf:type range changes, and it always matches the type
    	// URI given to createLocalResourceShapeResource.
    	createResourceShapeProperty(useMultiLanguage, esignatureResourceShape, "rdf:type",
                "http://open-services.net/ns/core#Zero-or-many", true,
                "http://open-services.net/ns/core#Resource",
                "http://open-services.net/ns/core#Reference",
                "http://galbenia.net/ns/qm/rqm#E-Signature", false);

    	createResourceShapeProperty(useMultiLanguage, esignatureResourceShape, "oslc:instanceShape",
                "http://open-services.net/ns/core#Zero-or-one", true,
                "http://open-services.net/ns/core#Resource",
                "http://open-services.net/ns/core#Reference",
                "http://open-services.net/ns/core#ResourceShape", true,
                "http://open-services.net/ns/core#ResourceShape");

    	createResourceShapeProperty(useMultiLanguage, esignatureResourceShape, "oslc:serviceProvider",
                "http://open-services.net/ns/core#Zero-or-many", true,
                "http://open-services.net/ns/core#Resource",
                "http://open-services.net/ns/core#Reference",
                "http://open-services.net/ns/core#ServiceProvider", true,
                "http://open-services.net/ns/core#ServiceProvider");
        

        // The creator is a foaf:Person that may be given either as a link or inline, as the Either
        // representation allows. The same Person URI is passed as both range and value shape.
        createResourceShapeProperty(useMultiLanguage, esignatureResourceShape, "dcterms:creator",
                "http://open-services.net/ns/core#Exactly-one", true,
                "http://open-services.net/ns/core#AnyResource",
                "http://open-services.net/ns/core#Either",
                "http://xmlns.com/foaf/0.1/Person", false,
                "http://xmlns.com/foaf/0.1/Person");

        createResourceShapeProperty(useMultiLanguage, esignatureResourceShape, "dcterms:created",
                "http://open-services.net/ns/core#Exactly-one", true,
                "http://www.w3.org/2001/XMLSchema#dateTime");

        createResourceShapeProperty(useMultiLanguage, esignatureResourceShape, "rqm_qm:action",
                "http://open-services.net/ns/core#Zero-or-one", false,
                "http://www.w3.org/2001/XMLSchema#string");

        createResourceShapeProperty(useMultiLanguage, esignatureResourceShape, "rqm_qm:reason",
                "http://open-services.net/ns/core#Zero-or-one", false,
                "http://www.w3.org/2001/XMLSchema#string");

        createResourceShapeProperty(useMultiLanguage, esignatureResourceShape, "rqm_qm:comment",
                "http://open-services.net/ns/core#Zero-or-one", false,
                "http://www.w3.org/2001/XMLSchema#string");

    }
    
    /**
     * Builds a tree of four shapes: QualityApproval holds ApprovalDescriptor; ApprovalDescriptor
     * holds Approval and Comment; QualityApproval also points at Comment. Each child's URI is
     * derived before the property that references it, and the child shape is built right after
     * from that same string.
     */
    protected void createFormalReviewResourceShape(Model model, IOslcService mainService, IOslcServiceUri resourceShapeUri, boolean useMultiLanguage) {
        String newResourceShapeUri = createLocalResourceShapeUri(mainService, resourceShapeUri, "QualityApproval");
        Resource reviewResourceShape = createLocalResourceShapeResource(newResourceShapeUri, model, "http://galbenia.net/ns/qm/rqm#QualityApproval", useMultiLanguage);
        reviewResourceShape.addLiteral(model.createProperty("http://open-services.net/ns/core#", "hidden"), true);
        addServiceProvider(reviewResourceShape, resourceShapeUri, mainService);
    	
    	createResourceShapeProperty(useMultiLanguage, reviewResourceShape, "rdf:type",
                "http://open-services.net/ns/core#Zero-or-many", true,
                "http://open-services.net/ns/core#Resource",
                "http://open-services.net/ns/core#Reference",
                "http://galbenia.net/ns/qm/rqm#QualityApproval", false);

    	createResourceShapeProperty(useMultiLanguage, reviewResourceShape, "oslc:instanceShape",
                "http://open-services.net/ns/core#Zero-or-one", true,
                "http://open-services.net/ns/core#Resource",
                "http://open-services.net/ns/core#Reference",
                "http://open-services.net/ns/core#ResourceShape", true,
                "http://open-services.net/ns/core#ResourceShape");

    	createResourceShapeProperty(useMultiLanguage, reviewResourceShape, "oslc:serviceProvider",
                "http://open-services.net/ns/core#Zero-or-many", true,
                "http://open-services.net/ns/core#Resource",
                "http://open-services.net/ns/core#Reference",
                "http://open-services.net/ns/core#ServiceProvider", true,
                "http://open-services.net/ns/core#ServiceProvider");
        
        // This URI string is used twice, once as the inline value shape of approvalDescriptor and
        // once to create the ApprovalDescriptor shape. Deriving it once keeps the reference and
        // the shape identical; if the two came apart, the reference would point at no shape.
        String newLocalResourceShapeUri = createLocalResourceShapeUri(mainService, resourceShapeUri, "ApprovalDescriptor");
    	// The property takes only the URI string, so it can be declared before the
    	// ApprovalDescriptor shape resource exists in the model.
    	createResourceShapeProperty(useMultiLanguage, reviewResourceShape, "rqm_qm:approvalDescriptor",
                "http://open-services.net/ns/core#One-or-many", false,
                "http://open-services.net/ns/core#AnyResource",
                "http://open-services.net/ns/core#Inline",
                "http://galbenia.net/ns/qm/rqm#ApprovalDescriptor", false,
                newLocalResourceShapeUri);

        // The type URI here must match the rdf:type range set on this shape below, and the range
        // given to the approvalDescriptor property above.
        Resource approvalDescriptorResourceShape = createLocalResourceShapeResource(newLocalResourceShapeUri, model, "http://galbenia.net/ns/qm/rqm#ApprovalDescriptor", useMultiLanguage);
        approvalDescriptorResourceShape.addLiteral(model.createProperty("http://open-services.net/ns/core#", "hidden"), true);
        addServiceProvider(approvalDescriptorResourceShape, resourceShapeUri, mainService);
    	
    	createResourceShapeProperty(useMultiLanguage, approvalDescriptorResourceShape, "rdf:type",
                "http://open-services.net/ns/core#Zero-or-many", true,
                "http://open-services.net/ns/core#Resource",
                "http://open-services.net/ns/core#Reference",
                "http://galbenia.net/ns/qm/rqm#ApprovalDescriptor", false);

    	createResourceShapeProperty(useMultiLanguage, approvalDescriptorResourceShape, "oslc:instanceShape",
                "http://open-services.net/ns/core#Zero-or-one", true,
                "http://open-services.net/ns/core#Resource",
                "http://open-services.net/ns/core#Reference",
                "http://open-services.net/ns/core#ResourceShape", true,
                "http://open-services.net/ns/core#ResourceShape");

    	createResourceShapeProperty(useMultiLanguage, approvalDescriptorResourceShape, "oslc:serviceProvider",
                "http://open-services.net/ns/core#Zero-or-many", true,
                "http://open-services.net/ns/core#Resource",
                "http://open-services.net/ns/core#Reference",
                "http://open-services.net/ns/core#ServiceProvider", true,
                "http://open-services.net/ns/core#ServiceProvider");
        

        // shortId is typed as xsd:integer, while title is an XMLLiteral. Clients reading this
        // shape should not expect the same datatype for both.
        createResourceShapeProperty(useMultiLanguage, approvalDescriptorResourceShape, "oslc:shortId",
                "http://open-services.net/ns/core#Exactly-one", true,
                "http://www.w3.org/2001/XMLSchema#integer");

        createResourceShapeProperty(useMultiLanguage, approvalDescriptorResourceShape, "rqm_qm:approvalDescriptorType",
                "http://open-services.net/ns/core#Exactly-one", true,
                "http://www.w3.org/2001/XMLSchema#string");
        
        createResourceShapeProperty(useMultiLanguage, approvalDescriptorResourceShape, "dcterms:title",
                "http://open-services.net/ns/core#Exactly-one", false,
                "http://www.w3.org/1999/02/22-rdf-syntax-ns#XMLLiteral");

    	createResourceShapeProperty(useMultiLanguage, approvalDescriptorResourceShape, "rqm_qm:dueDate",
                "http://open-services.net/ns/core#Zero-or-one", false,
                "http://www.w3.org/2001/XMLSchema#dateTime");

    	createResourceShapeProperty(useMultiLanguage, approvalDescriptorResourceShape, "rqm_qm:cumulativeStateChangeDate",
                "http://open-services.net/ns/core#Zero-or-one", false,
                "http://www.w3.org/2001/XMLSchema#dateTime");

    	createResourceShapeProperty(useMultiLanguage, approvalDescriptorResourceShape, "rqm_qm:cumulativeState",
                "http://open-services.net/ns/core#Zero-or-one", false,
                "http://www.w3.org/2001/XMLSchema#string");

        // Approval is nested under ApprovalDescriptor, not under QualityApproval. So the approval
        // property is added to approvalDescriptorResourceShape, and the Approval shape is built
        // from this same string.
        String newApprovalResourceShapeUri = createLocalResourceShapeUri(mainService, resourceShapeUri, "Approval");
    	createResourceShapeProperty(useMultiLanguage, approvalDescriptorResourceShape, "rqm_qm:approval",
                "http://open-services.net/ns/core#One-or-many", false,
                "http://open-services.net/ns/core#AnyResource",
                "http://open-services.net/ns/core#Inline",
                "http://galbenia.net/ns/qm/rqm#Approval", false,
                newApprovalResourceShapeUri);

        Resource approvalResourceShape = createLocalResourceShapeResource(newApprovalResourceShapeUri, model, "http://galbenia.net/ns/qm/rqm#Approval", useMultiLanguage);
        approvalResourceShape.addLiteral(model.createProperty("http://open-services.net/ns/core#", "hidden"), true);
        addServiceProvider(approvalResourceShape, resourceShapeUri, mainService);
        createResourceShapeProperty(useMultiLanguage, approvalResourceShape, "rdf:type",
                "http://open-services.net/ns/core#Zero-or-many", true,
                "http://open-services.net/ns/core#Resource",
                "http://open-services.net/ns/core#Reference",
                "http://galbenia.net/ns/qm/rqm#Approval", false);

    	createResourceShapeProperty(useMultiLanguage, approvalResourceShape, "oslc:instanceShape",
                "http://open-services.net/ns/core#Zero-or-one", true,
                "http://open-services.net/ns/core#Resource",
                "http://open-services.net/ns/core#Reference",
                "http://open-services.net/ns/core#ResourceShape", true,
                "http://open-services.net/ns/core#ResourceShape");

    	createResourceShapeProperty(useMultiLanguage, approvalResourceShape, "oslc:serviceProvider",
                "http://open-services.net/ns/core#Zero-or-many", true,
                "http://open-services.net/ns/core#Resource",
                "http://open-services.net/ns/core#Reference",
                "http://open-services.net/ns/core#ServiceProvider", true,
                "http://open-services.net/ns/core#ServiceProvider");
        

        // A contributor is optional and may repeat (Zero-or-many). It is the only Person-valued
        // property in this class that is not Exactly-one.
        createResourceShapeProperty(useMultiLanguage, approvalResourceShape
        		, "dcterms:contributor",
                "http://open-services.net/ns/core#Zero-or-many", false,
                "http://open-services.net/ns/core#AnyResource",
                "http://open-services.net/ns/core#Either",
                "http://xmlns.com/foaf/0.1/Person", false,
                "http://xmlns.com/foaf/0.1/Person");

        // The approval status is an XMLLiteral, not a plain string, so it may carry markup.
        createResourceShapeProperty(useMultiLanguage, approvalResourceShape, "rqm_qm:approvalStatus",
                "http://open-services.net/ns/core#Exactly-one", false,
                "http://www.w3.org/1999/02/22-rdf-syntax-ns#XMLLiteral");

    	createResourceShapeProperty(useMultiLanguage, approvalResourceShape, "rqm_qm:stateChangeDate",
                "http://open-services.net/ns/core#Zero-or-one", false,
                "http://www.w3.org/2001/XMLSchema#dateTime");

        // A single Comment shape URI is derived once and reused by two properties: approvalComment
        // on the descriptor and generalComment on QualityApproval. Only one Comment shape is
        // created, so both properties share its definition.
        String newCommentResourceShapeUri = createLocalResourceShapeUri(mainService, resourceShapeUri, "Comment");
    	// This property is added to the ApprovalDescriptor shape, even though it sits after the
    	// Approval properties in the code.
    	createResourceShapeProperty(useMultiLanguage, approvalDescriptorResourceShape, "rqm_qm:approvalComment",
                "http://open-services.net/ns/core#One-or-many", false,
                "http://open-services.net/ns/core#AnyResource",
                "http://open-services.net/ns/core#Inline",
                "http://galbenia.net/ns/qm/rqm#Comment", false,
                newCommentResourceShapeUri);

        Resource commentResourceShape = createLocalResourceShapeResource(newCommentResourceShapeUri, model, "http://galbenia.net/ns/qm/rqm#Comment", useMultiLanguage);
        commentResourceShape.addLiteral(model.createProperty("http://open-services.net/ns/core#", "hidden"), true);
        addServiceProvider(commentResourceShape, resourceShapeUri, mainService);
        createResourceShapeProperty(useMultiLanguage, commentResourceShape, "rdf:type",
                "http://open-services.net/ns/core#Zero-or-many", true,
                "http://open-services.net/ns/core#Resource",
                "http://open-services.net/ns/core#Reference",
                "http://galbenia.net/ns/qm/rqm#Comment", false);

    	createResourceShapeProperty(useMultiLanguage, commentResourceShape, "oslc:instanceShape",
                "http://open-services.net/ns/core#Zero-or-one", true,
                "http://open-services.net/ns/core#Resource",
                "http://open-services.net/ns/core#Reference",
                "http://open-services.net/ns/core#ResourceShape", true,
                "http://open-services.net/ns/core#ResourceShape");

    	createResourceShapeProperty(useMultiLanguage, commentResourceShape, "oslc:serviceProvider",
                "http://open-services.net/ns/core#Zero-or-many", true,
                "http://open-services.net/ns/core#Resource",
                "http://open-services.net/ns/core#Reference",
                "http://open-services.net/ns/core#ServiceProvider", true,
                "http://open-services.net/ns/core#ServiceProvider");
        

        createResourceShapeProperty(useMultiLanguage, commentResourceShape, "dcterms:creator",
                "http://open-services.net/ns/core#Exactly-one", true,
                "http://open-services.net/ns/core#AnyResource",
                "http://open-services.net/ns/core#Either",
                "http://xmlns.com/foaf/0.1/Person", false,
                "http://xmlns.com/foaf/0.1/Person");

    	createResourceShapeProperty(useMultiLanguage, commentResourceShape, "dcterms:created",
                "http://open-services.net/ns/core#Exactly-one", true,
                "http://www.w3.org/2001/XMLSchema#dateTime");

        createResourceShapeProperty(useMultiLanguage, commentResourceShape, "rqm_qm:comment",
                "http://open-services.net/ns/core#Exactly-one", false,
                "http://www.w3.org/1999/02/22-rdf-syntax-ns#XMLLiteral");

        // This line reuses newCommentResourceShapeUri instead of deriving it again, so it depends
        // on the Comment shape already built above. If it moves above the Comment block, that
        // variable must be derived earlier.
        createResourceShapeProperty(useMultiLanguage, reviewResourceShape, "rqm_qm:generalComment",
                "http://open-services.net/ns/core#One-or-many", false,
                "http://open-services.net/ns/core#AnyResource",
                "http://open-services.net/ns/core#Inline",
                "http://galbenia.net/ns/qm/rqm#Comment", false,
                newCommentResourceShapeUri);

        
    }
    
    /**
     * Builds a standalone RichTextSection shape. Here identifier and title are Exactly-one, while
     * description and content are Zero-or-one.
     */
    protected void createRichTextSectionResourceShape(Model model, IOslcService mainService, IOslcServiceUri resourceShapeUri, boolean useMultiLanguage) {
        String newResourceShapeUri = createLocalResourceShapeUri(mainService, resourceShapeUri, "RichTextSection");
        Resource richTextSectionShapeResource = createLocalResourceShapeResource(newResourceShapeUri, model, "http://galbenia.net/ns/qm/rqm#RichTextSection", useMultiLanguage);
        richTextSectionShapeResource.addLiteral(model.createProperty("http://open-services.net/ns/core#", "hidden"), true);
        addServiceProvider(richTextSectionShapeResource, resourceShapeUri, mainService);
    	
    	createResourceShapeProperty(useMultiLanguage, richTextSectionShapeResource, "rdf:type",
                "http://open-services.net/ns/core#Zero-or-many", true,
                "http://open-services.net/ns/core#Resource",
                "http://open-services.net/ns/core#Reference",
                "http://galbenia.net/ns/qm/rqm#RichTextSection", false);

    	createResourceShapeProperty(useMultiLanguage, richTextSectionShapeResource, "oslc:instanceShape",
                "http://open-services.net/ns/core#Zero-or-one", true,
                "http://open-services.net/ns/core#Resource",
                "http://open-services.net/ns/core#Reference",
                "http://open-services.net/ns/core#ResourceShape", true,
                "http://open-services.net/ns/core#ResourceShape");

    	createResourceShapeProperty(useMultiLanguage, richTextSectionShapeResource, "oslc:serviceProvider",
                "http://open-services.net/ns/core#Zero-or-many", true,
                "http://open-services.net/ns/core#Resource",
                "http://open-services.net/ns/core#Reference",
                "http://open-services.net/ns/core#ServiceProvider", true,
                "http://open-services.net/ns/core#ServiceProvider");
        

        createResourceShapeProperty(useMultiLanguage, richTextSectionShapeResource, "dcterms:identifier",
                "http://open-services.net/ns/core#Exactly-one", true,
                "http://www.w3.org/2001/XMLSchema#string");

        // The title is an XMLLiteral here, as in ApprovalDescriptor, unlike the string-typed
        // properties of E-Signature.
        createResourceShapeProperty(useMultiLanguage, richTextSectionShapeResource, "dcterms:title",
                "http://open-services.net/ns/core#Exactly-one", true,
                "http://www.w3.org/1999/02/22-rdf-syntax-ns#XMLLiteral");

        createResourceShapeProperty(useMultiLanguage, richTextSectionShapeResource, "dcterms:description",
                "http://open-services.net/ns/core#Zero-or-one", true,
                "http://www.w3.org/1999/02/22-rdf-syntax-ns#XMLLiteral");
        
        // This is the only call that passes null for representation, range and value shape. The
        // trailing "RichTextSection" matches the name used to derive this shape's URI above, so
        // renaming one without the other would make them disagree.
        createResourceShapeProperty(useMultiLanguage, richTextSectionShapeResource, "rqm_qm:content",
                "http://open-services.net/ns/core#Zero-or-one", true,
                "http://www.w3.org/1999/02/22-rdf-syntax-ns#XMLLiteral",
                null, null, false, null, "RichTextSection");
        
        

    }
}
