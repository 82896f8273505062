/*
 * Converts an artifact's formal review (a quality approval made of approval groups, their
 * approvers and comments) between the repository and RDF, in both directions. On the way out,
 * addFormalReviewToResource adds a formalReview resource with its descriptor and approval
 * resources to a Jena model. On the way in, enhanceProcess reads the formalReview tree into JAXB
 * Approvals, and createArtifactApprovals turns those into JSON create, update, archive and remove
 * commands plus new comments, sent in one batch call to the approval REST service. The DOM parsers
 * and serializers set up in activate() are shared instance state: filter swaps on xhtmlSerializer
 * are done while holding its monitor, and rich-text parsing uses a per-thread parser. activate()
 * must run before any rich text is serialized.
 */
package com.ibm.rqm.oslc;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rational.test.lm.logging.ITracer;
import com.ibm.rational.test.lm.logging.RlmTracer;
import com.ibm.rqm.common.IQualityApproval;
import com.ibm.rqm.common.service.util.RepositoryUtils;
import com.ibm.rqm.common.service.util.XMLCleaner;
import com.ibm.rqm.common.xml.XMLParsers;
import com.ibm.rqm.integration.service.JaxbUtils;
import com.ibm.rqm.integration.service.Util;
import com.ibm.rqm.integration.service.internal.IntegrationService;
import com.ibm.rqm.oslc.common.IOslcPropertyList;
import com.ibm.rqm.oslc.common.IOslcService;
import com.ibm.rqm.oslc.common.IOslcServiceUri;
import com.ibm.rqm.oslc.common.OslcInvalidXMLException;
import com.ibm.rqm.oslc.internal.util.RdfUtils;
import com.ibm.rqm.oslc.internal.util.TimeUtils;
import com.ibm.rqm.process.common.service.IApprovalService;
import com.ibm.rqm.process.common.service.rest.IApprovalRestService;
import com.ibm.rqm.requirement.service.integration.ApprovalCommentsXHTMLSerializerFilter;
import com.ibm.rqm.string.StringUtils;
import com.ibm.rqm.xml.bind.ApprovalComment;
import com.ibm.rqm.xml.bind.Approvals;
import com.ibm.rqm.xml.bind.Creator;
import com.ibm.rqm.xml.bind.Richtext;
import com.ibm.team.foundation.common.text.XMLString;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerDescriptionService;
import com.ibm.team.workitem.common.internal.model.Approval;
import com.ibm.team.workitem.common.internal.model.ApprovalDescriptor;
import com.ibm.team.workitem.common.internal.model.DefaultModel;
import com.ibm.team.workitem.common.model.IApproval;
import com.ibm.team.workitem.common.model.IApprovalDescriptor;
import com.ibm.team.workitem.common.model.IApprovals;
import com.ibm.team.workitem.common.model.IComment;
import com.ibm.team.workitem.common.model.IComments;
import com.ibm.team.workitem.common.model.WorkItemApprovals;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.logging.Log;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSOutput;
import org.w3c.dom.ls.LSSerializer;
import org.w3c.dom.ls.LSSerializerFilter;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Abstract base for version-resource lifecycle managers that also expose and accept formal
 * reviews; subclasses can change the item type name and package URI sent to the approval service
 * by overriding the two getters below.
 */
@SuppressWarnings("restriction")
public abstract class AbstractProcessEnabledLifecycleManager extends AbstractVersionResourceLifecycleManager {

    /*
     * initialize the logger.
     */
    protected ITracer logger = RlmTracer.getTracer("com.ibm.rqm.oslc.service"); //$NON-NLS-1$
    /**
     * Created in activate(); only its DOM implementation is kept, as lsimpl, which creates the
     * LSOutput targets used when elements are serialized in getRichText.
     */
    protected DocumentBuilder documentBuilder;
    /**
     * Load-and-save view of documentBuilder's DOM implementation; getRichText uses it to make
     * output objects whose character stream collects the serialized text.
     */
    protected DOMImplementationLS lsimpl;
    /**
     * Shared serializer for XHTML rich text. It is configured once in activate() and is also the
     * monitor that guards every read and temporary swap of its filter, so concurrent
     * serializations cannot see each other's filter.
     */
    protected LSSerializer xhtmlSerializer;
    /**
     * Load-and-save view of a second, separate document builder; it creates xhtmlSerializer and
     * the one-off serializer used for unsupported nodes.
     */
    protected DOMImplementationLS xhtmlLS;

    /**
     * Sent as artifactItemTypeName in every batch request; by default the local name of the item
     * type carried by the service URI.
     */
    protected String getApprovalArtifactItemTypeName(IOslcServiceUri uri) {
        return uri.getItemType().getName();
    }
    
    /**
     * Sent as artifactPackageUri in every batch request; by default the namespace URI of the item
     * type carried by the service URI.
     */
    protected String getApprovalArtifactPackageUri(IOslcServiceUri uri) {
        return uri.getItemType().getNamespaceURI();
    }
    
    @Override
    @SuppressWarnings("all")
    protected void activate() {
        super.activate();
        try {
            this.documentBuilder = XMLParsers.createDocumentBuilder();
            DOMImplementation domImpl = this.documentBuilder.getDOMImplementation();
            // The cast assumes the parser's DOM implementation offers the Load and Save 3.0
            // feature, which is needed to create serializers and outputs.
            this.lsimpl = (DOMImplementationLS) domImpl.getFeature("LS", "3.0"); //$NON-NLS-1$ //$NON-NLS-2$
            
            DocumentBuilder amDocumentBuilder = XMLParsers.createDocumentBuilder();
            domImpl = amDocumentBuilder.getDOMImplementation();
            this.xhtmlLS = (DOMImplementationLS) domImpl.getFeature("LS", "3.0"); //$NON-NLS-1$ //$NON-NLS-2$
            this.xhtmlSerializer = this.xhtmlLS.createLSSerializer();
            // With namespace fixup and the XML declaration turned off, each element is written as
            // a bare fragment with no prolog, so the pieces can be joined directly into one
            // comment string.
            this.xhtmlSerializer.getDomConfig().setParameter("namespaces", false); //$NON-NLS-1$
            this.xhtmlSerializer.getDomConfig().setParameter("xml-declaration", false); //$NON-NLS-1$
            
        } catch (Exception e) {
            getLog().error(Messages.getClientString("LifecycleManagerInitialDOMFailed"), e); //$NON-NLS-1$
        }
    }
    
    /**
     * Adds the artifact's quality approval to ctx as one formalReview resource holding one
     * resource per non-archived approval group, each linking its approvers and a single comment
     * literal. The contributor cache is shared by approvals and both comment passes, so a user who
     * is an approver and also a commenter is fetched once per call. State and type values are
     * written as the item type's resource shape URI plus "#" plus the identifier; the inbound side
     * recovers the identifier with getStringOrFragment.
     */
    protected void addFormalReviewToResource(IItemHandle item, IOslcServiceUri uri, Resource ctx,
            IApprovalService approvalService, IOslcService oslcService,
            IProcessServerService processService,
            IContributorService contributorService,
            IRepositoryItemService itemSvc) throws TeamRepositoryException {
        IOslcPropertyList propertyList = uri.getPropertyList();
        IOslcPropertyList select = uri.getSelect();
        final IQualityApproval qualityApproval = approvalService.findQualityApproval(item);
        Model model = ctx.getModel();
        //Cache for contributor handle -> IContributor
        Map<UUID, IContributor> contributorsCache = new HashMap<UUID, IContributor>();

        // Check formalReview optional properties 
        if (
                ((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:formalReview")) && //$NON-NLS-1$
                        (select == null || select.isEmpty() || select.hasProperty("rqm_qm:formalReview"))) && //$NON-NLS-1$
                qualityApproval != null) {
            String qualityApprovalShapeUri =
                    createLocalResourceShapeUri(oslcService, uri, "QualityApproval");//$NON-NLS-1$
            // The fragment is the literal "QualityApproval" followed directly by the uuid, so
            // concept URI "C" and uuid "U1" give "C#QualityApprovalU1"; the URI is stable across
            // requests for the same approval.
            String formalReviewUri =
                    new StringBuilder(String.valueOf(uri.getConceptResourceURI())).append("#").append("QualityApproval").append(qualityApproval.getItemId().getUuidValue()).toString(); //$NON-NLS-1$//$NON-NLS-2$
            Resource formalReviewResource = model.createResource(formalReviewUri);
            formalReviewResource.addProperty(RDF.type, model.createResource("http://galbenia.net/ns/qm/rqm#QualityApproval"));//$NON-NLS-1$
            formalReviewResource.addProperty(model.createProperty("http://open-services.net/ns/core#", "instanceShape"),//$NON-NLS-1$
                model.createResource(qualityApprovalShapeUri));
            // The same service provider and project area are attached at all three levels (formal
            // review, descriptor, approval) so each nested resource also carries them.
            addServiceProvider(formalReviewResource, uri, oslcService);
            addProjectAreaToResource(uri, formalReviewResource, processService);
            // Title and description are fixed localized texts, not data from the approval.
            formalReviewResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "title"),//$NON-NLS-1$
                    Messages.getClientString("Formal_Review_Section_Title")); //$NON-NLS-1$
            formalReviewResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "description"),//$NON-NLS-1$
                    Messages.getClientString("Formal_Review_Section_Description")); //$NON-NLS-1$
            
            // Linked before the loop so a review with no descriptors, or only archived ones, still
            // appears as an empty formalReview.
            ctx.addProperty(model.createProperty("http://galbenia.net/ns/qm/rqm#", "formalReview"),//$NON-NLS-1$
                    formalReviewResource);
            
            IApprovals approvals = qualityApproval.getApprovals();
            // Null approvals or a null descriptor list leave the formalReview resource without
            // descriptors, but the generalComment pass below still runs.
            if (approvals != null && approvals.getDescriptors() != null) {
                for (IApprovalDescriptor approvalDescriptor : approvals.getDescriptors()) {
                    // A null entry in the descriptor list is skipped instead of ending the loop.
                    if (approvalDescriptor == null) {
                        continue;
                    }
                    // archived approval groups are not exposed
                    boolean archived =
                            approvalService.isArchivedApprovalGroup(qualityApproval, approvalDescriptor);
                    if (archived) {
                        continue;
                    }
                    
                    // The cast to the internal model class gives access to getInternalId and
                    // getId; a descriptor of any other class would throw ClassCastException here.
                    final ApprovalDescriptor descriptor = (ApprovalDescriptor) approvalDescriptor;
                    // Example: concept URI "C" and internal uuid "D1" give
                    // "C#ApprovalDescriptorD1"; the internal uuid keeps descriptors of the same
                    // artifact distinct.
                    String approvalDescriptorUri =
                            new StringBuilder(String.valueOf(uri.getConceptResourceURI())).append("#")//$NON-NLS-1$
                                .append("ApprovalDescriptor")//$NON-NLS-1$
                                .append(descriptor.getInternalId().getUuidValue())
                                .toString(); 
                    String descriptorShapeUri = createLocalResourceShapeUri(oslcService, uri,
                            "ApprovalDescriptor");//$NON-NLS-1$
                    Resource approvalDescriptorResource =
                            model.createResource(approvalDescriptorUri);
                    approvalDescriptorResource.addProperty(RDF.type,
                            model.createResource("http://galbenia.net/ns/qm/rqm#ApprovalDescriptor"));//$NON-NLS-1$
                    approvalDescriptorResource.addProperty(
                        model.createProperty("http://open-services.net/ns/core#", "instanceShape"),//$NON-NLS-1$
                        model.createResource(descriptorShapeUri));
                    addServiceProvider(approvalDescriptorResource, uri, oslcService);
                    addProjectAreaToResource(uri, approvalDescriptorResource, processService);
                    // approvalGroupTitle
                    String descriptorTitle = descriptor.getName();
                    // The title literal is written only when StringUtils.isSet accepts the name,
                    // so an unset name yields no dc title rather than an empty literal.
                    if (StringUtils.isSet(descriptorTitle)) {
                        approvalDescriptorResource.addLiteral(
                            model.createProperty("http://purl.org/dc/terms/", "title"),//$NON-NLS-1$
                            descriptorTitle);
                    }
                    // approvalGroupType
                    String descriptorTypeUrl =
                            oslcService.createResourceShapeUri(uri.getProjectAreaHandle(), uri.getItemType()) +
                            "#" + descriptor.getTypeIdentifier();
                    Resource descriptorTypeResource = model.createResource(descriptorTypeUrl);
                    approvalDescriptorResource.addProperty(
                            model.createProperty("http://galbenia.net/ns/qm/rqm#", "approvalDescriptorType"),//$NON-NLS-1$
                            descriptorTypeResource);
                    // approvalGroupShortID
                    approvalDescriptorResource.addLiteral(
                        model.createProperty("http://open-services.net/ns/core#", "shortId"),//$NON-NLS-1$
                        descriptor.getId());
                    //approvalGroupDate
                    if (descriptor.getDueDate() != null) {
                        // Due date and cumulative state date are written as xsd:dateTime literals,
                        // and only when present; the inbound parser reads dueDate back with
                        // TimeUtils.parseDate.
                        approvalDescriptorResource.addLiteral(
                            model.createProperty("http://galbenia.net/ns/qm/rqm#", "dueDate"),//$NON-NLS-1$
                            RdfUtils.createXsdDateTimeLiteral(descriptor.getDueDate()));
                    }                    
                    // cumulative state change date
                    if (descriptor.getCumulativeStateDate() != null) {
                        approvalDescriptorResource.addLiteral(
                            model.createProperty("http://galbenia.net/ns/qm/rqm#", "cumulativeStateChangeDate"),//$NON-NLS-1$
                            RdfUtils.createXsdDateTimeLiteral(descriptor.getCumulativeStateDate()));
                    }
                    // cumulative state
                    String cumulativeStatus = descriptor.getCumulativeStateIdentifier();
                    // The cumulative state uses the same "shape URI#identifier" form as the type,
                    // and is left out when the identifier is not set.
                    if (StringUtils.isSet(cumulativeStatus)) {

                        String url =
                                oslcService.createResourceShapeUri(uri.getProjectAreaHandle(), uri.getItemType()) +
                                "#" + descriptor.getCumulativeStateIdentifier();
                        Resource cumulativeStateResource = model.createResource(url);
                        approvalDescriptorResource.addProperty(
                                model.createProperty("http://galbenia.net/ns/qm/rqm#", "cumulativeState"),//$NON-NLS-1$
                                cumulativeStateResource);
                    }
                    
                    formalReviewResource.addProperty(
                            model.createProperty("http://galbenia.net/ns/qm/rqm#", "approvalDescriptor"),//$NON-NLS-1$
                            approvalDescriptorResource);
                    
                    // The approvals belonging to this descriptor; a null list writes no approval
                    // links but still goes on to the comments.
                    List<IApproval> approvalHandles = approvals.getContents(approvalDescriptor);
                    String approvalShapeUri = createLocalResourceShapeUri(oslcService, uri,
                        "Approval");//$NON-NLS-1$
                    if (approvalHandles != null) {
                        for (IApproval approvalH : approvalHandles) {
                            Approval approval =(Approval) approvalH;
                            // The approval resource URI is the approver's contributor URI plus "#"
                            // plus the approval's internal uuid, e.g. "P#A1", so one user
                            // approving in two groups gets two distinct resources.
                            String contributorUri =
                                    contributorService.getURIForContributor(approval.getApprover());
                            IContributor contributor = null;
                            // Only a missing cache entry causes a repository fetch.
                            if (contributorsCache.get(approval.getApprover().getItemId()) != null) {
                                contributor = contributorsCache.get(approval.getApprover().getItemId());
                            } else {
                                contributor = (IContributor) RepositoryUtils.fetchItem(itemSvc,approval.getApprover()); 
                                contributorsCache.put(contributor.getItemId(), contributor);
                            }
                            Resource approvalResource =
                                    model.createResource(new StringBuilder(String.valueOf(contributorUri)).append("#")//$NON-NLS-1$
                                                          .append(approval.getInternalId().getUuidValue())
                                                          .toString());
                            approvalResource.addProperty(RDF.type,
                                    model.createResource("http://galbenia.net/ns/qm/rqm#Approval"));//$NON-NLS-1$ 
                            approvalResource.addProperty(model.createProperty("http://open-services.net/ns/core#", "instanceShape"),//$NON-NLS-1$
                                model.createResource(approvalShapeUri));
                            addServiceProvider(approvalResource, uri, oslcService);
                            addProjectAreaToResource(uri, approvalResource, processService);
                            Property nameProp =
                                    model.createProperty("http://purl.org/dc/terms/", "title");//$NON-NLS-1$
                            // The approval's title is the approver's display name, not the
                            // approval state.
                            approvalResource.addLiteral(nameProp,
                                    contributor.getName());
                            // Status is written as a resource "shape URI#state identifier", which
                            // getStringOrFragment turns back into the bare state identifier.
                            String url =
                                    oslcService.createResourceShapeUri(uri.getProjectAreaHandle(), uri.getItemType()) +
                                    "#" + approval.getStateIdentifier();
                            Resource stateResource = model.createResource(url);
                            approvalResource.addProperty(
                                    model.createProperty("http://galbenia.net/ns/qm/rqm#", "approvalStatus"),//$NON-NLS-1$
                                    stateResource);
                            if (approval.getStateDate() != null) {
                                Property approvalStatuschangeDate =
                                        model.createProperty("http://galbenia.net/ns/qm/rqm#","stateChangeDate"); //$NON-NLS-1$
                                approvalResource.addLiteral(approvalStatuschangeDate,
                                        RdfUtils.createXsdDateTimeLiteral(approval.getStateDate()));
                            }
                            approvalDescriptorResource.addProperty(
                                    model.createProperty("http://galbenia.net/ns/qm/rqm#", "approval"),//$NON-NLS-1$
                                    approvalResource);
                        }
                    }                    
                    // Boolean.getBoolean reads a JVM system property and is true only when it is
                    // set to "true" (any case); when true, no approvalComment literal is written
                    // for any descriptor.
                    if (!Boolean.getBoolean("com.ibm.rqm.oslc.service.approval.comments.disabled")) { //$NON-NLS-1$
                        StringBuilder comments = new StringBuilder();
                        List<IComment> commentsOnApproval =
                                approvalService.getCommentsOnApproval(qualityApproval, approvalDescriptor);
                        // All comments of the group are flattened into one string: each uses the
                        // localized header message with a 1-based number, author name, creation
                        // time and HTML body. Two comments give entries numbered "1" and "2"
                        // joined with nothing between them; with no comments an empty literal is
                        // still added.
                        for (int i = 0; i < commentsOnApproval.size(); i++) {

                            IComment comment = commentsOnApproval.get(i);
                            IContributor contributor = null;
                            if (contributorsCache.get(comment.getCreator().getItemId()) != null) {
                                contributor = contributorsCache.get(comment.getCreator().getItemId());
                            } else {
                                contributor = (IContributor) RepositoryUtils.fetchItem(itemSvc,comment.getCreator());
                                contributorsCache.put(contributor.getItemId(), contributor);
                            }
                            comments.append(Messages.getClientString(
                                    "Formal_Review_Comment_Header",
                                    new Object[] {
                                            Integer.toString(i + 1),
                                            contributor.getName(),
                                            TimeUtils.resolveCalendar(
                                                    comment.getCreationDate()).getTime(),
                                            comment.getHTMLContent() }));
                        }
                        approvalDescriptorResource.addLiteral(
                            model.createProperty("http://galbenia.net/ns/qm/rqm#", "approvalComment"),//$NON-NLS-1$
                            comments.toString());
                    }                    
                }
            }
           
            // Check generalComment optional properties
            if (!Boolean.getBoolean("com.ibm.rqm.oslc.service.approval.comments.disabled") && //$NON-NLS-1$
                    ((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:generalComment")) && //$NON-NLS-1$
                    (select == null || select.isEmpty() || select.hasProperty("rqm_qm:generalComment")))) { //$NON-NLS-1$

                StringBuilder comments = new StringBuilder();
                List<IComment> generalComments =
                        approvalService.getGeneralComments(qualityApproval);
                for (int i = 0; i < generalComments.size(); i++) {
                    IComment comment = generalComments.get(i);
                    IContributor contributor = null;
                    if (contributorsCache.get(comment.getCreator().getItemId()) != null) {
                        contributor = contributorsCache.get(comment.getCreator().getItemId());
                    } else {
                        contributor = (IContributor) RepositoryUtils.fetchItem(itemSvc,comment.getCreator());
                        contributorsCache.put(contributor.getItemId(), contributor);
                    }
                    comments.append(Messages.getClientString("Formal_Review_Comment_Header",
                        new Object[] { Integer.toString(i + 1), contributor.getName(),
                                TimeUtils.resolveCalendar(comment.getCreationDate()).getTime(),
                                comment.getHTMLContent() }));
                }
                formalReviewResource.addLiteral(
                    model.createProperty("http://galbenia.net/ns/qm/rqm#", "generalComment"),//$NON-NLS-1$
                    comments.toString());
            }
        }
    }

    /**
     * Create the approvals from the delegate's resource formalReview property. 
     * 
     * @param uri
     * @param handle the artifact to which the approvals are added.
     * @param model
     * @param resource the delegate resource.
     * @param defaultContributor the user to use if unable to determine the user.
     * @param itemSvc The service to use to get resources.
     * @param serverDescSvc The service used to get the server description.
     * @param approvalRestSvc The service used to create the approvals.
     * @param approvalSvc The service to get the approvals.
     * @param contributorSvc The service to validate the contributors.
     * @return {@code true} if a formal review was found on the resource.
     * @throws TeamRepositoryException on error.
     */
    protected boolean enhanceProcess(IOslcServiceUri uri, IItemHandle handle,
            Model model, Resource resource, IContributorHandle defaultContributor,
            IRepositoryItemService itemSvc, IServerDescriptionService serverDescSvc,
            IApprovalRestService approvalRestSvc, IApprovalService approvalSvc, IContributorService contributorSvc)
            throws TeamRepositoryException {
        // Get jaxb Approvals object
        Approvals jaxbApprovals =
                generateApprovalsJaxb(model, resource, itemSvc, serverDescSvc);
        // Null means the incoming resource has no formalReview property; then no approvals are
        // touched. A formalReview with no descriptors or comments still returns true, because the
        // Approvals object exists.
        if (jaxbApprovals != null) {
            // Create artifact approvals
            createArtifactApprovals(uri, handle, jaxbApprovals,
                    defaultContributor, approvalRestSvc, approvalSvc, contributorSvc);
                    
            return true;
        }
        return false;
    }

    /**
     * Build the Approvals JAXB from the formalReview property, or return null if there is none.
     */
    @SuppressWarnings("boxing")
    private Approvals generateApprovalsJaxb(Model model, Resource resource, IRepositoryItemService itemSvc,
            IServerDescriptionService serverDescriptionSvc)
            throws TeamRepositoryException 
    {
        // Stays null unless a formalReview statement exists, which is what lets enhanceProcess
        // tell "no review" apart from "empty review".
        Approvals jaxbApprovals = null;
        // Build approvals from formalReview
        Property formalReviewProp =
                model.createProperty("http://galbenia.net/ns/qm/rqm#", "formalReview"); //$NON-NLS-1$
        List<Statement> formalReviewStmts =
                model.listStatements(resource, formalReviewProp, (RDFNode) null)
                        .toList();
        
        if (formalReviewStmts.size() > 0){
            // More than one formalReview value is rejected before the try block, so this message
            // reaches the caller without the wrapping message below.
            if (formalReviewStmts.size() > 1) {
                throw new OslcInvalidXMLException(
                        "Only one instance of property allowed: formalReview");  
            }
            jaxbApprovals = new Approvals();
            // Everything below runs under one catch, so any failure, including an inner
            // OslcInvalidXMLException or a formalReview value that is not a resource, is rethrown
            // with the formalReview message and the original as cause.
            try {
                Resource formalReviewResource = formalReviewStmts.get(0).getObject().asResource();
            
                
                // Build list of approvalDescriptors
                Property p = model.createProperty("http://galbenia.net/ns/qm/rqm#", "approvalDescriptor"); //$NON-NLS-1$
                List<Statement> approvalDescStmts =
                        model.listStatements(formalReviewResource, p, (RDFNode) null)
                                .toList();
                // Each approvalDescriptor value becomes one JAXB descriptor, in the order the
                // model lists them.
                if (approvalDescStmts.size() > 0) {
                    Resource approvalDescResource = null;
                    for (Statement approvalDescStmt : approvalDescStmts) {
                        Approvals.ApprovalDescriptor jaxbApprovalDescriptor =
                                new Approvals.ApprovalDescriptor();
                        try {
                            approvalDescResource =
                                    approvalDescStmt.getObject().asResource();
                            // Build list of approvals
                            List<Approvals.ApprovalDescriptor.Approval> jaxbApprovalList =
                                    generateApprovalJaxbs(approvalDescResource, model, itemSvc, serverDescriptionSvc);
                            // Approvals and comments for the descriptor are read first; an empty
                            // list leaves the JAXB list untouched.
                            if (!jaxbApprovalList.isEmpty()) {
                                jaxbApprovalDescriptor.getApproval()
                                        .addAll(jaxbApprovalList);
                            }
                            // Build comments
                            List<ApprovalComment> jaxbCommentList =
                                    generateApprovalCommentJaxbs(approvalDescResource, model,
                                            "http://galbenia.net/ns/qm/rqm#", "approvalComment", itemSvc, serverDescriptionSvc); //$NON-NLS-1$
                            if (!jaxbCommentList.isEmpty()) {
                                jaxbApprovalDescriptor.getApprovalComment()
                                        .addAll(jaxbCommentList);
                            }
                          

                            // For dueDate, title, type and shortId only the first statement is
                            // read; extra values are ignored rather than rejected.
                            Property prop =
                                    model.createProperty("http://galbenia.net/ns/qm/rqm#", "dueDate"); //$NON-NLS-1$
                            StmtIterator iter =
                                    model.listStatements(approvalDescResource, prop, (RDFNode) null);
                            if (iter.hasNext()) {
                                String dateStr = iter.next().getString();
                                if (dateStr != null && !dateStr.isEmpty()) {
                                    // A date string TimeUtils.parseDate cannot turn into a
                                    // Timestamp gives null and the due date is left unset, which
                                    // on the way out becomes "remove".
                                    Timestamp dateTime = TimeUtils.parseDate(dateStr);
                                    if (dateTime != null) {
                                        jaxbApprovalDescriptor.setApprovalDate(Util.getGregorianCalendar(dateTime));
                                    }
                                }
                            }
                            prop = model
                                    .createProperty("http://purl.org/dc/terms/", "title"); //$NON-NLS-1$
                            iter = model.listStatements(approvalDescResource, prop, (RDFNode) null);
                            if (iter.hasNext()) {
                                String title = iter.next().getString();
                                if (title != null && !title.isEmpty()) {
                                    jaxbApprovalDescriptor.setName(title);
                                }
                            }
                            prop = model.createProperty("http://galbenia.net/ns/qm/rqm#", "approvalDescriptorType"); //$NON-NLS-1$
                            iter = model.listStatements(approvalDescResource, prop, (RDFNode) null);
                            if (iter.hasNext()) {
                                // Accepts either a literal or a resource; a resource like "S#T"
                                // yields "T", so the value written by addFormalReviewToResource
                                // comes back as a type identifier.
                                String type = getStringOrFragment(iter.next());
                                if (type != null && !type.isEmpty()) {
                                    jaxbApprovalDescriptor.setApprovalType(type);
                                }
                            }
                            prop = model.createProperty("http://open-services.net/ns/core#", "shortId"); //$NON-NLS-1$
                            iter = model.listStatements(approvalDescResource, prop, (RDFNode) null);
                            if (iter.hasNext()) {
                                // getInt fails on a non-integer literal; that failure is wrapped
                                // in the approvalDescriptor message and then again in the
                                // formalReview message.
                                final int id = iter.next().getInt();
                                jaxbApprovalDescriptor.setId(id);
                            }

                            // Add the approvalDescriptor to the approvals list.
                            jaxbApprovals.getApprovalDescriptor().add(jaxbApprovalDescriptor);
                        } catch (Exception e) {
                            throw new OslcInvalidXMLException(
                                "approvalDescriptor properties must be a local resource with necessary properties", e);  //$NON-NLS-1$                
                        }
                    }
                }
                // General comments hang off the formalReview resource itself and go into the
                // top-level comment list of Approvals.
                List<ApprovalComment> jaxbCommentList =
                        generateApprovalCommentJaxbs(formalReviewResource, model,
                                "http://galbenia.net/ns/qm/rqm#", "generalComment", itemSvc, serverDescriptionSvc); //$NON-NLS-1$
                if (!jaxbCommentList.isEmpty()) {
                    jaxbApprovals.getApprovalComment().addAll(jaxbCommentList);
                }
            } catch (Exception e) {
                throw new OslcInvalidXMLException("formalReview property must be a local resource with necessary properties", e);  //$NON-NLS-1$                
            }
        }
        return jaxbApprovals;
    }

    /*
     * Build a list of ApprovalJAXBs and return it
     */
    private List<Approvals.ApprovalDescriptor.Approval> generateApprovalJaxbs(Resource resource, Model model, IRepositoryItemService itemSvc,
            IServerDescriptionService serverDescriptionSvc)
            throws TeamRepositoryException 
    {
        // Builds one JAXB approval per approval value of the given descriptor resource, in model
        // order, with an owner from dc:contributor and a status from approvalStatus. Either may
        // stay unset: a missing owner later falls back to the default contributor, and a missing
        // status to the pending state.
        List<Approvals.ApprovalDescriptor.Approval> jaxbApprovalList =
                new ArrayList<Approvals.ApprovalDescriptor.Approval>();
        Property prop =
                model.createProperty("http://galbenia.net/ns/qm/rqm#", "approval"); //$NON-NLS-1$
        List<Statement> approvalStmts =
                model.listStatements(resource, prop, (RDFNode) null)
                        .toList();
        if (approvalStmts.size() > 0) {
            for (Statement approvalStmt : approvalStmts) {
                try {
                    Approvals.ApprovalDescriptor.Approval jaxbApproval =
                            new Approvals.ApprovalDescriptor.Approval();
                    // get approval resource
                    Resource approvalResource = approvalStmt.getObject().asResource();
                    // The prop variable is reused for each property lookup; the approval property
                    // itself was already used to list approvalStmts above.
                    prop = model.createProperty("http://purl.org/dc/terms/", "contributor"); //$NON-NLS-1$
                    StmtIterator iter = model.listStatements(approvalResource, prop, (RDFNode) null);
                    // Contributor
                    if (iter.hasNext()) {
                        // The owner's content is the contributor's user id and its resource is the
                        // contributor URI built by JaxbUtils; on the way back the user id is what
                        // is resolved.
                        IContributorHandle contributorH = getContributor(iter.next());
                        if (contributorH != null) {
                            IContributor contributor = (IContributor) RepositoryUtils.fetchItem(itemSvc,contributorH);
                            String userId = contributor.getUserId();
                            Approvals.ApprovalDescriptor.Approval.ApprovalOwner owner =
                                    new Approvals.ApprovalDescriptor.Approval.ApprovalOwner();
                            owner.setContent(userId);
                            owner.setResource(JaxbUtils.getContributorUri(serverDescriptionSvc, contributorH, userId).toString());
                            jaxbApproval.setApprovalOwner(owner);
                        }
                    }
                    // Approval status string
                    prop =
                            model.createProperty("http://galbenia.net/ns/qm/rqm#", //$NON-NLS-1$
                                    "approvalStatus"); //$NON-NLS-1$
                    iter = model.listStatements(approvalResource, prop, (RDFNode) null);
                    if (iter.hasNext()) {
                        String status = getStringOrFragment(iter.next());
                        // A blank status, e.g. "   ", is left unset here; getNewApproversJSONArray
                        // then substitutes the pending state.
                        if (status != null && !status.trim().isEmpty()) {
                            jaxbApproval.setApprovalStatus(status);
                        }
                    }
                    // Every approval value yields an entry, even one with neither owner nor
                    // status.
                    jaxbApprovalList.add(jaxbApproval);

                } catch (Exception e) {
                    throw new OslcInvalidXMLException(
                        "approval properties must be a local resource with necessary properties", e);  //$NON-NLS-1$                
                }
            }
            // Both returns give the same list; it is empty when the descriptor has no approval
            // values.
            return jaxbApprovalList;

        }
        return jaxbApprovalList;
    }

    /*
     * Returns the part after '#' when the object is a URI resource, otherwise the literal string.
     */
    private static String getStringOrFragment(Statement stmt) {
        // Returns the text after the last '#', e.g. "a#b#c" gives "c"; a URI without '#' makes
        // lastIndexOf return -1, so the whole URI is returned. Anything that is not a URI resource
        // is read as a string literal.
        RDFNode node = stmt.getObject();
        if (node.isURIResource()) {
            String nodeUri = node.asResource().getURI();
            return nodeUri.substring(nodeUri.lastIndexOf('#') + 1);
        }
        return stmt.getString();
    }

    /*
     * Build a list of ApprovalCommentJAXBs and return it
     */
    private List<ApprovalComment> generateApprovalCommentJaxbs(Resource resource, Model model,
            String propertyNS,
            String propertyName, IRepositoryItemService itemSvc, IServerDescriptionService serverDescSvc) 
            throws TeamRepositoryException 
    {
        // Shared by the per-group approvalComment and the formalReview generalComment, chosen by
        // propertyNS and propertyName. Each value becomes one ApprovalComment with creator
        // (dc:creator), date (dc:created) and body (dc:description), each optional.
        List<ApprovalComment> jaxbCommentList = new ArrayList<ApprovalComment>();
        Property prop =
                model.createProperty(propertyNS,propertyName); 
        List<Statement> approvalCommentStmts =
                model.listStatements(resource, prop, (RDFNode) null)
                        .toList();
        if (approvalCommentStmts.size() > 0) {
            for (Statement approvalCommentStmt : approvalCommentStmts) {
                try {
                    ApprovalComment jaxbApprovalComment = new ApprovalComment();
                    // get comment resource
                    Resource approvalCommentResource = approvalCommentStmt.getObject().asResource();
                    // Creator
                    prop = model.createProperty("http://purl.org/dc/terms/", "creator"); //$NON-NLS-1$
                    StmtIterator iter = model.listStatements(approvalCommentResource, prop, (RDFNode) null);
                    if (iter.hasNext()) {
                        // The creator is stored by user id; getContributorFromCreator resolves it
                        // again when the JSON is built.
                        IContributorHandle contributorH = getContributor(iter.next());
                        if (contributorH != null) {
                            IContributor contributor = (IContributor) RepositoryUtils.fetchItem(itemSvc,contributorH);
                            String userId = contributor.getUserId();
                            Creator creator = new Creator();
                            creator.setContent(userId);
                            creator.setResource(JaxbUtils.getContributorUri(serverDescSvc, contributorH, userId).toString());
                            jaxbApprovalComment.setCreator(creator);
                        }
                    }
                    // commentDate
                    prop = model.createProperty("http://purl.org/dc/terms/", "created"); //$NON-NLS-1$
                    iter = model.listStatements(approvalCommentResource, prop, (RDFNode) null);
                    if (iter.hasNext()) {
                        String dateStr = iter.next().getString();
                        if (dateStr != null && !dateStr.isEmpty()) {
                            // An unparseable date leaves commentDate unset; such a comment then
                            // never matches an existing comment and has no timestamp in its JSON.
                            Timestamp dateTime = TimeUtils.parseDate(dateStr);
                            if (dateTime != null) {
                                jaxbApprovalComment.setCommentDate(Util.getGregorianCalendar(dateTime));
                            }
                        }
                    }
                    // comment text
                    prop = model.createProperty("http://purl.org/dc/terms/", "description"); //$NON-NLS-1$
                    iter = model.listStatements(approvalCommentResource, prop, (RDFNode) null);
                    if (iter.hasNext()) {
                        String comment = iter.next().getString();
                        // The body is kept as a plain string inside Richtext, so getRichText
                        // returns it unchanged instead of serializing markup. A blank body leaves
                        // the comment null, which later serializes as "".
                        if (comment != null && !comment.trim().isEmpty()) {
                            Richtext text = new Richtext();
                            text.getContent().add(comment);
                            jaxbApprovalComment.setComment(text);
                        }
                    }
                    jaxbCommentList.add(jaxbApprovalComment);
                } catch (Exception e) {
                    throw new OslcInvalidXMLException(
                        "approvalComment or generaComment properties must be a local resource with necessary properties", e);  //$NON-NLS-1$                
                }
            }
            // Both returns give the same list; it is empty when no values exist.
            return jaxbCommentList;

        }
        return jaxbCommentList;

    }

    /**
     * Create an approval
     * 
     * @param uri
     * @param artifactHandle the artifact to which we are adding approval
     * @param jaxbApprovals the JAXB approval and/or comments
     * @param defaultContributor the user to use if unable to determine the user
     * @param approvalRestSvc the approval rest service to use
     * @param approvalSvc the service to get the existing approvals.
     * @param contributorSvc the contributor service to use.
     * @throws TeamRepositoryException On error.
     */
    @SuppressWarnings("boxing")
    public void createArtifactApprovals(IOslcServiceUri uri, IItemHandle artifactHandle,
            Approvals jaxbApprovals,
            IContributorHandle defaultContributor, 
            IApprovalRestService approvalRestSvc,
            IApprovalService approvalSvc,
            IContributorService contributorSvc)
                    throws TeamRepositoryException 
    {
        // Posts to the approval REST service only in the two cases below. If the artifact has no
        // quality approval or no descriptors yet, everything is sent as new, and only when the
        // input has at least one descriptor or comment. Otherwise an update batch is always sent,
        // even with null input.
        IQualityApproval workItem = (IQualityApproval) approvalSvc.findQualityApproval(artifactHandle);
        if (workItem != null) {
            // Operate on working copy for update.
            workItem = (IQualityApproval) workItem.getWorkingCopy();
        }
        IApprovalRestService.ParamsPostBatchUpdate params = new IApprovalRestService.ParamsPostBatchUpdate();
        // Marks the batch as coming from this service rather than the web UI.
        params.isWebUI = false;
        if (workItem == null || workItem.getApprovals() == null || workItem.getApprovals().getDescriptors() == null || workItem.getApprovals().getDescriptors().isEmpty()) {
            if (jaxbApprovals != null &&
                    ((jaxbApprovals.getApprovalDescriptor() != null && jaxbApprovals.getApprovalDescriptor().size() > 0) ||
                      (jaxbApprovals.getApprovalComment() != null && jaxbApprovals.getApprovalComment().size() > 0) )) 
            {
                setCreateApprovalsParams(uri, artifactHandle, jaxbApprovals, params, contributorSvc, defaultContributor);
                approvalRestSvc.postApprovalGroupDTO(params);
            }
        } else {
            // With null jaxbApprovals the update batch holds a "remove" for every existing
            // descriptor and no comments, since nothing is marked for update.
            setUpdateApprovalParams(uri, artifactHandle, workItem, jaxbApprovals, params, contributorSvc, defaultContributor);
            approvalRestSvc.postApprovalGroupDTO(params);            
        }
         
    }

    private void setApprovalParamsCommon(IOslcServiceUri uri, IApprovalRestService.ParamsPostBatchUpdate params, IItemHandle artifactHandle) {
        // Fields shared by create and update batches: the artifact uuid and the item type name and
        // package from the overridable getters.
        params.artifactItemId =  artifactHandle.getItemId().getUuidValue();
        params.artifactItemTypeName = getApprovalArtifactItemTypeName(uri);
        params.artifactPackageUri = getApprovalArtifactPackageUri(uri);
    }
    
    /**
     * Every incoming descriptor becomes a "create" command and every top-level comment is sent as
     * new, with no duplicate check since there is no existing work item.
     */
    private void setCreateApprovalsParams(IOslcServiceUri uri, IItemHandle artifactHandle, Approvals jaxbApprovals, IApprovalRestService.ParamsPostBatchUpdate params, IContributorService contributorService, IContributorHandle defaultContributorHandle) 
            throws TeamRepositoryException 
    {
        setApprovalParamsCommon(uri, params, artifactHandle);
        JSONArray createOperationJson  = getCreateOperationJSONArray(jaxbApprovals, contributorService, defaultContributorHandle);
        params.operationJson = createOperationJson.toString(false);               
        JSONArray commentsJSon = getNewCommentsJSON(contributorService, defaultContributorHandle, jaxbApprovals.getApprovalComment());
        params.comments = commentsJSon.toString(false);
    }
    
    /**
     * The comment list is left unset when jaxbApprovals is null; otherwise only top-level comments
     * not already on the work item are sent.
     */
    private void setUpdateApprovalParams(IOslcServiceUri uri, IItemHandle artifactHandle, IQualityApproval workitem, Approvals jaxbApprovals, IApprovalRestService.ParamsPostBatchUpdate params, IContributorService contributorService, IContributorHandle defaultContributorHandle) 
        throws TeamRepositoryException 
    {
        setApprovalParamsCommon(uri, params, artifactHandle);
        JSONArray operationJson = getUpdateOperationJSONArray(workitem, jaxbApprovals, contributorService, defaultContributorHandle);
        params.operationJson = operationJson.toString(false);    
        if (jaxbApprovals != null) {
            JSONArray commentsJSon = getUpdateCommentsJSONArray(contributorService, defaultContributorHandle, jaxbApprovals.getApprovalComment(),  workitem);
            params.comments = commentsJSon.toString(false);
        }
           
    }
    
    @SuppressWarnings("boxing")
    private JSONArray getUpdateOperationJSONArray(IQualityApproval workitem, Approvals jaxbApprovals, IContributorService contributorService, IContributorHandle defaultContributorHandle)
        throws TeamRepositoryException
    {
        // Builds the command list for an existing approval. Each incoming descriptor with an id is
        // an "update", unless it is flagged archived, in which case it only gets recorded. A
        // descriptor without an id is a "create". Then every existing descriptor not updated gets
        // "archive" if recorded, else "remove". Example: existing 1, 2, 3 and incoming 1, archived
        // 2 and one without id give update(1), create, archive(2), remove(3).
        workitem = (IQualityApproval) workitem.getWorkingCopy();
        JSONArray operationJson = new JSONArray();
        List<IApprovalDescriptor> wiApprovalDescriptors = workitem.getApprovals().getDescriptors();
        Set<Integer> updatingDescriptors = new TreeSet<Integer>(); // ids of Approvals in jaxbApprovals to be updated
        Set<Integer> archivingDescriptors = new TreeSet<Integer>(); // ids of Approvals in jaxbApprovals to be archived
                
        if (jaxbApprovals != null) {
            for (Approvals.ApprovalDescriptor jaxbApprovalDescriptor : jaxbApprovals.getApprovalDescriptor()) {
                JSONObject cmdObj = new JSONObject();
                if (jaxbApprovalDescriptor.getId() != null) {
                    // isArchived() returns a Boolean that may be null; null counts as not
                    // archived.
                    if (jaxbApprovalDescriptor.isArchived() != null && jaxbApprovalDescriptor.isArchived()) {
                        archivingDescriptors.add(jaxbApprovalDescriptor.getId());
                        // An archived id that does not match any existing descriptor produces no
                        // command at all.
                        continue; // do not need descriptor update since the descriptor is to be archive
                    } else {
                        // no action attribute means update it
                        updatingDescriptors.add(jaxbApprovalDescriptor.getId());
                        cmdObj.put("cmd", "update");
                    }
                } else {
                    cmdObj.put("cmd", "create");
                }
                operationJson.add(cmdObj);
                // The work item is passed so the descriptor JSON gets removedApprovers and
                // comments already on the work item are left out.
                JSONObject approvalDescriptorObj = getNewApprovalDescriptorJSONObj(contributorService, defaultContributorHandle, jaxbApprovalDescriptor, workitem);
                cmdObj.put("approvalObj", approvalDescriptorObj);
            }
        }
        
            // Remove or archive the approvals that are not being updated
        for (IApprovalDescriptor wiAD : wiApprovalDescriptors) {
            // TreeSet contains autoboxes the int id, so the match is by numeric value.
            int descriptorId = ((ApprovalDescriptor)wiAD).getId();
            if (updatingDescriptors.contains(descriptorId)) {
                 continue;
            }
            JSONObject cmdObj = new JSONObject();
            operationJson.add(cmdObj);
            if (archivingDescriptors.contains(descriptorId)) {
                cmdObj.put("cmd", "archive");    
            } else {
                cmdObj.put("cmd", "remove");
            }
            
            JSONObject approvalDescriptorObj = getRemovalApprovalDescriptorJSONObj(wiAD);
            cmdObj.put("approvalObj", approvalDescriptorObj);
        }
        return operationJson;
    }
    
    private JSONArray getUpdateCommentsJSONArray(IContributorService contributorService, IContributorHandle defaultContributorHandle, List<ApprovalComment> jaxbApprovalComments, IQualityApproval workitem) 
            throws TeamRepositoryException 
    {
        // Keeps only the top-level comments that have no match on the work item (same creator and
        // same timestamp), so re-sending a review does not duplicate its comments.
        JSONArray comments = new JSONArray();
        if (jaxbApprovalComments != null) {
            for (ApprovalComment jaxbComment : jaxbApprovalComments) {
                IComment fndComment = findExistingCommentOnWorkitem(workitem, jaxbComment, defaultContributorHandle, contributorService);
                if (fndComment == null) {                    
                    JSONObject commentObj = getCommentJSONObj(contributorService, defaultContributorHandle, jaxbComment);
                    comments.add(commentObj);
                }
            }
            return comments;
        }
        return comments;
    }
    
    private JSONArray getNewCommentsJSON(IContributorService contributorService,
        IContributorHandle defaultContributorHandle, List<ApprovalComment> jaxbApprovalComments)
        throws TeamRepositoryException 
    {
        // Without a work item no duplicate check is possible, so every comment is sent as new.
        return getNewCommentsJSON(contributorService, defaultContributorHandle, jaxbApprovalComments, null);
    }

    
    private JSONArray getNewCommentsJSON(IContributorService contributorService,
            IContributorHandle defaultContributorHandle, List<ApprovalComment> jaxbApprovalComments, IQualityApproval workitem)
            throws TeamRepositoryException 
    {
        JSONArray comments = new JSONArray();
        if (jaxbApprovalComments != null) {
            for (ApprovalComment jaxbComment : jaxbApprovalComments) {
                // A null work item skips the lookup, which gives the create path its "send all"
                // behaviour.
                IComment fndComment = workitem == null ? null : findExistingCommentOnWorkitem(workitem, jaxbComment, defaultContributorHandle, contributorService);
                if (fndComment == null) {                    
                    JSONObject commentObj = getCommentJSONObj(contributorService, defaultContributorHandle, jaxbComment);
                    comments.add(commentObj);
                }
            }
            return comments;
        }
        return comments;
    }
    
    /*
     * If comment is already present on workitem then return the same otherwise return null
     */
    private IComment findExistingCommentOnWorkitem(IQualityApproval workitem, ApprovalComment approvalComment, IContributorHandle defaultContributorHandle, IContributorService contributorService) throws TeamRepositoryException {
        // A comment counts as existing when an existing comment has the same creator item id and
        // exactly the same creation Timestamp. The incoming creator is resolved by user id,
        // falling back to the default contributor. An incoming comment without a date gives a null
        // timestamp, which equals nothing, so it is always treated as new.
        if (workitem != null) {
            IComments CommentsOnWI = workitem.getComments();
            IComment[] existingCommentsOnWI = CommentsOnWI.getContents();
            for (int i=0; i < existingCommentsOnWI.length; i++) {
                UUID wiCommenterId = existingCommentsOnWI[i].getCreator().getItemId();
                Creator creator = approvalComment.getCreator();
                IContributor commenter = getContributorFromCreator(defaultContributorHandle, contributorService, creator);
                if (wiCommenterId.equals(commenter.getItemId())) {
                    // Check comment timestamp
                    Timestamp wiCommentCreatedOn = existingCommentsOnWI[i].getCreationDate();
                    Timestamp approvalCommentTS = getApprovalCommentTimestamp(approvalComment);
                    if (wiCommentCreatedOn.equals(approvalCommentTS)) {
                        return existingCommentsOnWI[i];
                    }
                }
            }
            return null;
        }
        return null;
    }
    
    
    /**
     * A remove or archive command only needs the numeric id of the existing descriptor.
     */
    private JSONObject getRemovalApprovalDescriptorJSONObj(IApprovalDescriptor wiApprovalDescriptor) {
        JSONObject approvalDescriptorObj = new JSONObject();
        approvalDescriptorObj.put("descriptorId", ((ApprovalDescriptor)wiApprovalDescriptor).getId());
        return approvalDescriptorObj;
    }
      
    @SuppressWarnings("boxing")
    private JSONArray getCreateOperationJSONArray(Approvals jaxbApprovals, IContributorService contributorService, IContributorHandle defaultContributorHandle)
            throws TeamRepositoryException 
    {
        // Used for artifacts without descriptors, so every incoming descriptor, with or without an
        // id, is sent as "create".
        JSONArray operationJson = new JSONArray();
        for (Approvals.ApprovalDescriptor jaxbApprovalDescriptor : jaxbApprovals.getApprovalDescriptor()) {
            JSONObject cmdObj = new JSONObject();
            operationJson.add(cmdObj);
            cmdObj.put("cmd", "create");
            JSONObject approvalDescriptorObj = getNewApprovalDescriptorJSONObj(contributorService, defaultContributorHandle, jaxbApprovalDescriptor);        
            cmdObj.put("approvalObj", approvalDescriptorObj);
        }
        return operationJson;
    }

    private JSONObject getNewApprovalDescriptorJSONObj(IContributorService contributorService,
        IContributorHandle defaultContributorHandle, Approvals.ApprovalDescriptor jaxbApprovalDescriptor)
        throws TeamRepositoryException 
    {
        return getNewApprovalDescriptorJSONObj(contributorService, defaultContributorHandle, jaxbApprovalDescriptor, null);
    }
    
    @SuppressWarnings("boxing")
    private JSONObject getNewApprovalDescriptorJSONObj(IContributorService contributorService,
            IContributorHandle defaultContributorHandle, Approvals.ApprovalDescriptor jaxbApprovalDescriptor, IQualityApproval workitem)
            throws TeamRepositoryException 
    {
        // Fills one descriptor object. The id is the numeric id, or "" for a new group. A null
        // name becomes "Artifact Approval". An unknown or missing type becomes the default
        // approval type, with a warning. dueDate is epoch milliseconds or the string "remove".
        // Then come approvers, removedApprovers (update path only) and comments.
        JSONObject approvalDescriptorObj = new JSONObject();
        Integer approvalDescriptorId = jaxbApprovalDescriptor.getId();
        if (approvalDescriptorId != null) {
            approvalDescriptorObj.put("descriptorId", approvalDescriptorId.intValue());
        } else {
            // add new approvalDescriptor, set descriptorId to empty string
            approvalDescriptorObj.put("descriptorId", "");
        }
        
        String approvalDescriptorName = jaxbApprovalDescriptor.getName();
        approvalDescriptorName = approvalDescriptorName == null ? "Artifact Approval" : approvalDescriptorName; //$NON-NLS-1$
        approvalDescriptorObj.put("name", approvalDescriptorName);

        String approvalType = jaxbApprovalDescriptor.getApprovalType();
        if (approvalType == null || WorkItemApprovals.getType(approvalType)==null) {
            String defaultApprovalType = WorkItemApprovals.APPROVAL_TYPE.getIdentifier();
            getLog().warn(Messages.getClientString("LifecycleManagerInvalidApprovalType", new Object[] { approvalType, defaultApprovalType}));
            approvalType = defaultApprovalType;
        }
        approvalDescriptorObj.put("approvalType", approvalType);

        XMLGregorianCalendar calendar = jaxbApprovalDescriptor.getApprovalDate();
        if (calendar != null) {
            // Example: a calendar two seconds after the epoch gives dueDate 2000.
            Timestamp ts = new Timestamp(calendar.toGregorianCalendar().getTimeInMillis());
            approvalDescriptorObj.put("dueDate", ts.getTime());
        } else {
            approvalDescriptorObj.put("dueDate", "remove");         
        }
        // getNewApproversJSONArray appends comments carried on single approvals to this list
        // first; the descriptor's own comments follow, so approval comments come first in the
        // JSON.
        List<ApprovalComment> mergedComments = new ArrayList<ApprovalComment>();
        JSONArray approversJson = getNewApproversJSONArray(contributorService, defaultContributorHandle, jaxbApprovalDescriptor, mergedComments);
        approvalDescriptorObj.put("approvers", approversJson);
        
        // Only the update path passes a work item, so only updates name the approvers to drop.
        if (workitem != null) {
            JSONArray removedApproversJson = getRemovedApproversJSONArray(jaxbApprovalDescriptor, workitem);
            approvalDescriptorObj.put("removedApprovers", removedApproversJson);
        }
        
        if (jaxbApprovalDescriptor.getApprovalComment() != null) {
            mergedComments.addAll(jaxbApprovalDescriptor.getApprovalComment());
        }

        // With a work item, comments already present (same creator and timestamp) are left out.
        JSONArray approvalCommentsJson = getNewCommentsJSON(contributorService, defaultContributorHandle, mergedComments, workitem);
        
        approvalDescriptorObj.put("comments",  approvalCommentsJson);
        
        
        return approvalDescriptorObj;
    }
    
    @SuppressWarnings("boxing")
    private JSONArray getNewApproversJSONArray(IContributorService contributorService, IContributorHandle defaultContributorHandle, Approvals.ApprovalDescriptor jaxbApprovalDescriptor, List<ApprovalComment> mergedComments) 
             throws TeamRepositoryException 
    {
        // One entry per incoming approval: the user is the uuid of the owner resolved by user id
        // (the default contributor when it cannot be resolved), and the status is kept only if
        // WorkItemApprovals knows it, else replaced by the pending state with a warning.
        JSONArray approvers = new JSONArray();
        if (jaxbApprovalDescriptor.getApproval() != null) {
            for (Approvals.ApprovalDescriptor.Approval jaxbApproval : jaxbApprovalDescriptor.getApproval()) {
                JSONObject approverObj = new JSONObject();
                Approvals.ApprovalDescriptor.Approval.ApprovalOwner owner = jaxbApproval.getApprovalOwner();
                IContributor contributor = getContributorFromOwner(defaultContributorHandle, contributorService, owner);
                approverObj.put("user", contributor.getItemId().getUuidValue());
                String status = jaxbApproval.getApprovalStatus();
                if (status == null || WorkItemApprovals.getState(status)==null) {
                    getLog().warn(Messages.getClientString("LifecycleManagerInvalidApprovalStatus", new Object[] {status}));
                    status = WorkItemApprovals.PENDING_STATE.getIdentifier();
                }
                approverObj.put("status", status);
                String apprCommentText = jaxbApproval.getComment();
                // Non-blank text on an approval is turned into a descriptor-level comment written
                // by the owner. It has no date, so it always counts as new and carries no
                // timestamp.
                if (apprCommentText != null && apprCommentText.trim().length() > 0) {
                    ApprovalComment migratedComment = new ApprovalComment();
                    Richtext richText = new Richtext();
                    richText.getContent().add(apprCommentText);
                    migratedComment.setComment(richText);
                    Creator commenter = new Creator();
                    commenter.setResource(owner.getResource());
                    commenter.setContent(owner.getContent());
                    migratedComment.setCreator(commenter);
                    mergedComments.add(migratedComment);
                }
                approvers.add(approverObj);
            }
            return approvers;
        }
        return approvers;
    }

    private JSONArray getRemovedApproversJSONArray(Approvals.ApprovalDescriptor jaxbApprovalDescriptor, IQualityApproval workitem) 
            throws TeamRepositoryException 
    {
        // Lists the approvers of the existing descriptor with the same id whose user id is missing
        // from the incoming approvals. Example: existing approvers "u1" and "u2" on descriptor 5
        // and incoming only "u1" give one removedApprovers entry with u2's uuid. A descriptor
        // without an id removes no one.
        JSONArray removedApprovers = new JSONArray();
        List<String> approverList = new ArrayList<String>();
        // Create approver list in jaxbApprovalDescriptor
        for (Approvals.ApprovalDescriptor.Approval jaxbApproval : jaxbApprovalDescriptor.getApproval()) {
            Approvals.ApprovalDescriptor.Approval.ApprovalOwner owner = jaxbApproval.getApprovalOwner();
            // An approval with no owner adds no user id.
            if (owner != null) {
                // User ids are compared as exact strings, as given in the owner content.
                approverList.add(owner.getContent());
            }
        }
        
        // All approvals of the work item are scanned and filtered by their descriptor's id, since
        // the approval list is not grouped here.
        for (IApproval approval : workitem.getApprovals().getContents()) {
            int descriptorId = ((ApprovalDescriptor)com.ibm.rqm.common.Approvals.getDescriptor(approval)).getId();
            if (jaxbApprovalDescriptor.getId() != null &&
                jaxbApprovalDescriptor.getId().equals(descriptorId)) {
                IContributorHandle contributorHandle = approval.getApprover();
                if (contributorHandle != null) {
                    IContributor contributor = 
                        (IContributor) ((IRepositoryItemService)getService(IRepositoryItemService.class)).fetchItem(contributorHandle, IRepositoryItemService.COMPLETE);
                    if (!approverList.contains(contributor.getUserId())) {
                        JSONObject removedApproverObj = new JSONObject();
                        removedApproverObj.put("user", contributor.getItemId().getUuidValue());
                        removedApprovers.add(removedApproverObj);    
                    }
                }
            }
        }
        return removedApprovers;
    }
    
    private JSONObject getCommentJSONObj(IContributorService contributorService,
            IContributorHandle defaultContributorHandle, ApprovalComment jaxbComment)
            throws TeamRepositoryException 
    {   JSONObject commentObj = new JSONObject();
        Creator creator = jaxbComment.getCreator();
        IContributor commenter = getContributorFromCreator(defaultContributorHandle, contributorService, creator);
        commentObj.put("user", commenter.getItemId().getUuidValue());
        Richtext richcomment = jaxbComment.getComment();
        ApprovalCommentsXHTMLSerializerFilter lsApprovalCommentFilter = new ApprovalCommentsXHTMLSerializerFilter(this.logger);
        StringBuilder sbCommentStr = new StringBuilder();
        sbCommentStr.append(getRichTextString(richcomment, "UTF-8", lsApprovalCommentFilter));
        sbCommentStr.append(getUnsupportedNodesXMLStrings(lsApprovalCommentFilter, this.lsimpl));
        commentObj.put("comment", sbCommentStr.toString());
        Timestamp commentTime = getApprovalCommentTimestamp(jaxbComment);
        if (commentTime != null) {
            commentObj.put("timestamp", commentTime.getTime());
        }
        return commentObj;
    }

    /**
     * Returns "" when the filter reported nothing. Otherwise it builds an XHTML div with an h3
     * heading and one paragraph per unsupported node, holding that node's markup as text, and
     * serializes the div with the shared serializer's own filter.
     */
    private String getUnsupportedNodesXMLStrings(ApprovalCommentsXHTMLSerializerFilter lsfilter, DOMImplementationLS domImplLS) throws TeamRepositoryException {
        String unsupportedContentStr = "";
        
        List<Node> unsupportedNodes = lsfilter.getUnsupportedNodes();
        if (unsupportedNodes != null && !unsupportedNodes.isEmpty()) {
            
            //Create the root element with the XHTML namepace
            StringBuilder sbuilder = new StringBuilder();
            sbuilder.append("<div xmlns=\"");
            sbuilder.append("http://www.w3.org/1999/xhtml");
            sbuilder.append("\" style=\"color:red\">");
            sbuilder.append("</div>");
            
            // Parse the sbuilder string to return the element and NS enabled document
            try {
                String[] divStr = new String[1];
                // The single-element array receives the raw text only if parsing fails; the result
                // here is used only as a document to build the notice in.
                Document doc = this.createRichTextDocument(sbuilder.toString().getBytes("UTF-8"), "UTF-8", divStr);
                // The root div element of the parsed fragment; the heading and paragraphs are
                // appended to it.
                Node divNode = doc.getFirstChild();
                
                
                // Add Error Heading
                Element h3Elem = doc.createElement("h3");
                String errHeaderStr = "Found unsupported XHTML tags";
                h3Elem.setTextContent(errHeaderStr);
                divNode.appendChild(h3Elem);
                
                // Create a serializer for the unsupported nodes
                
                LSSerializer unsupportedNodeSerializer = xhtmlLS.createLSSerializer();
            
                // A separate serializer, set up like xhtmlSerializer, so the shared one's filter
                // and lock are not involved.
                unsupportedNodeSerializer.getDomConfig().setParameter("namespaces", false);
                unsupportedNodeSerializer.getDomConfig().setParameter("xml-declaration", false);
            
                //Serialize in xml the unsupported nodes and add as children to the Div node
                for (Node n: unsupportedNodes) {
                    String tmp = unsupportedNodeSerializer.writeToString(n);
                    XMLString xmlStr = XMLString.createFromXMLText(tmp);
                    // Create a new P node
                    Element pNode = doc.createElement("p");
                    // setTextContent stores the serialized markup as character data, so it is
                    // escaped on output and shows as visible text rather than as elements.
                    pNode.setTextContent(xmlStr.getXMLText());
                    // add as a child of div
                    divNode.appendChild(pNode);
                }
                
                Richtext rich = new Richtext();
                rich.getContent().add(divNode);
                unsupportedContentStr = this.getRichTextString(rich, "UTF-8");
               
            } catch (UnsupportedEncodingException e) {
               throw new TeamRepositoryException(e);
            } 
        }
        return unsupportedContentStr;
    }

    /**
     * Converts the comment date to a Timestamp for the duplicate check and the JSON timestamp;
     * null when the comment has no date.
     */
    private Timestamp getApprovalCommentTimestamp(ApprovalComment approvalComment) {
        XMLGregorianCalendar cal;
            cal = approvalComment.getCommentDate();
            if (cal != null) {
                return new Timestamp(cal.toGregorianCalendar().getTimeInMillis());
            }
        return null;
    }

    /**
     * Looks up the trimmed user id, so " u1 " is looked up as "u1". A blank or null id, or one the
     * service does not resolve, logs a warning naming the case and falls back to the default
     * contributor handle. The full contributor item is then fetched from the repository item
     * service.
     */
    private IContributor getContributorFromUserId(IContributorHandle defaultContributorHandle,
            IContributorService contributorService, String userId) throws TeamRepositoryException {
        IContributorHandle contributorHandle = null;
        if (userId != null  && userId.trim().length() > 0) {
            contributorHandle = contributorService.fetchContributorByUserId(userId.trim());
        }
        
        if (contributorHandle == null) {
            if (userId != null  && userId.trim().length() > 0) {
                getLog().warn(Messages.getClientString("LifecycleManagerInvalidApprovalUserID", new Object[] { userId }));
            } else {
                getLog().warn(Messages.getClientString("LifecycleManagerMissApprovalUserID"));
            }
            contributorHandle = defaultContributorHandle;
        }
        return (IContributor) ((IRepositoryItemService)getService(IRepositoryItemService.class)).fetchItem(contributorHandle, IRepositoryItemService.COMPLETE);
    }
    
    private IContributor getContributorFromCreator(IContributorHandle defaultContributorHandle, IContributorService contributorService, Creator creator)
            throws TeamRepositoryException {
        // A missing creator is passed as "", which takes the missing-user-id warning and the
        // default contributor.
        return getContributorFromUserId(defaultContributorHandle, contributorService, (creator != null) ? creator.getContent() : "");
    }
    
    private IContributor getContributorFromOwner(IContributorHandle defaultContributorHandle, IContributorService contributorService, Approvals.ApprovalDescriptor.Approval.ApprovalOwner owner)
            throws TeamRepositoryException {
        // Same fallback as for creators, applied to approval owners.
        return getContributorFromUserId(defaultContributorHandle, contributorService, (owner != null) ? owner.getContent() : "");
    }
    
    protected IContributorHandle getDefaultOwner () {
        // A contributor handle built from DefaultModel.NULL_CONTRIBUTOR_ITEM_ID with no state id,
        // offered to subclasses as a default owner.
        return (IContributorHandle) IContributor.ITEM_TYPE.createItemHandle(DefaultModel.NULL_CONTRIBUTOR_ITEM_ID, null);
    }

      
    //////////////////////////////////////////////////////////////////////////////
    //
    //  Here on streched code to translate the rich text into Strings 
    //////////////////////////////////////////////////////////////////////////////
    protected String getRichTextString(Richtext richtext, String encoding) {
        // Reads the serializer's current filter under the same lock getRichText holds while it
        // swaps filters, so it cannot pick up a filter another thread has installed only for the
        // moment.
        synchronized (this.xhtmlSerializer) {
            return getRichTextString(richtext, encoding, this.xhtmlSerializer.getFilter());
        }
    }

    protected String getRichTextString(Richtext richtext, String encoding,
            LSSerializerFilter newlsFilter) {
        // A null Richtext gives "" instead of failing.
        String strContent = "";
        if (richtext != null) {
            strContent = getRichTextString(richtext.getContent(), encoding, newlsFilter);
        }
        return strContent;
    }
    
    @SuppressWarnings("rawtypes")
    protected String getRichTextString(List<Object> contents, String encoding,
            LSSerializerFilter newlsFilter) {
        // The encoding is required because it is set on every LSOutput.
        if (encoding == null) {
            throw new NullPointerException("encoding must not be null");
        }
        StringBuilder strBuilder = new StringBuilder();
        for (Iterator j = contents.iterator(); j.hasNext();) {
            Object content = j.next();
            // Each content piece is trimmed and appended with no separator, so " a " followed by
            // "<p>b</p>" gives "a<p>b</p>".
            String strContent = getRichText(content, encoding, newlsFilter).trim();
            strBuilder.append(strContent);            
        }
        return strBuilder.toString();
    }
 
    /**
     * Strings are returned as they are; DOM elements are serialized with the shared serializer
     * under the given filter. Only these two content types are handled.
     */
    private String getRichText(Object content, String encoding, LSSerializerFilter newlsFilter) {
        if (encoding == null) {
            throw new NullPointerException("encoding must not be null");
        }
        String richText = null;
        if (content instanceof String) {
            richText = (String) content;
        } else if (content instanceof org.w3c.dom.Element) {
            // Java monitors are reentrant, so the call from getRichTextString(Richtext, String),
            // which already holds this lock, can lock it again.
            synchronized (this.xhtmlSerializer) {
            LSSerializerFilter originalFilter = this.xhtmlSerializer.getFilter();
            boolean need2ResetFilter = false;
            try {
                // The filter is swapped only when it differs, and the finally block puts the
                // original back even when writing fails, so later callers see the shared filter
                // unchanged.
                if ( originalFilter != newlsFilter) {
                    this.xhtmlSerializer.setFilter(newlsFilter);
                    need2ResetFilter = true;
                }
                LSOutput output = this.lsimpl.createLSOutput();
                output.setEncoding(encoding);
                StringWriter sw = new StringWriter();
                // Writing to a StringWriter gives the serialized text directly as a String.
                output.setCharacterStream(sw);
                this.xhtmlSerializer.write((org.w3c.dom.Element) content, output);
                richText = sw.toString();
            }
            finally {
                if(need2ResetFilter) {
                    this.xhtmlSerializer.setFilter(originalFilter);
                }
            }
            }
        }
        return richText;
    }

//////////////////////////////////////////////////////////////////////////////
//
// Here on strected code to convert the string into Document  
//
//////////////////////////////////////////////////////////////////////////////

protected Document createRichTextDocument(byte[] content, String encoding, String[] richTextContentStr) throws TeamRepositoryException{
    // Parses rich text bytes into a DOM. On failure it stores the decoded text in
    // richTextContentStr[0], which must therefore have at least one slot. If
    // IntegrationService.isTidyGet() is true, it cleans that text with XMLCleaner.tidyXHTML, wraps
    // it in an XHTML div and parses again. It returns null when no parse succeeds; the array slot
    // is written only on failure.
    Log log = getLog();
    boolean debug = log.isDebugEnabled();
    Document document= null;
    // Plain XML parsing knows no "&nbsp;" entity and would fail on it. Swapping it for the numeric
    // reference keeps the common HTML space parseable.
    content = escapeNbsp(content, encoding);    
    // DocumentBuilder instances are not guaranteed thread-safe, so each thread parses with its own
    // builder.
    DocumentBuilder silentDocumentBuilder = silentDocumentBuilderThreadLocal.get();
    try {
        document = silentDocumentBuilder.parse(new ByteArrayInputStream(content));
    }
    catch(Exception e) {
        try {
            // The raw text is kept both for the debug log and as input to the cleaning pass.
            richTextContentStr[0] = new String(content, encoding);
        } catch (UnsupportedEncodingException e1) {
            throw new TeamRepositoryException(e1);
        }
        if(debug) {
            log.debug("failed to parse rich text content: " + richTextContentStr[0], e);
        }
        // Without the cleaning option the method gives up after the first failure and returns
        // null.
        if(IntegrationService.isTidyGet()) {
            try {
                if(debug) {
                    log.debug("attempting to clean rich text content using Tidy.");
                }
                StringBuilder sbuilder = new StringBuilder();
                sbuilder.append("<div xmlns=\"");
                sbuilder.append("http://www.w3.org/1999/xhtml");
                sbuilder.append("\">");
                sbuilder.append(XMLCleaner.tidyXHTML(richTextContentStr[0]));
                sbuilder.append("</div>");
                richTextContentStr[0] = sbuilder.toString();
                // The wrapped string is encoded back with the same encoding before the second
                // parse, and richTextContentStr[0] then holds the wrapped, cleaned text.
                document = silentDocumentBuilder.parse(new ByteArrayInputStream(richTextContentStr[0].getBytes(encoding)));
                if(debug) {
                    log.debug("successfully cleaned rich text content using Tidy.");
                }
            }
            catch(Exception e1) {
                // A second failure is only logged at debug level; document stays null and the
                // caller must handle that.
                if(debug) {
                    log.debug("failed to parse rich text content after using Tidy: " + richTextContentStr[0], e1);
                }
            }
        }
    }
    return document;
}

    /**
     * Decodes with the given encoding, replaces each "&nbsp;" with "&#160;" and encodes back, e.g.
     * "a&nbsp;b" becomes "a&#160;b". An encoding the platform does not support is logged and the
     * original bytes are returned unchanged.
     */
    private byte[] escapeNbsp(byte[] content, String encoding) {
        try {
            String fixup = new String(content, encoding);
            fixup = fixup.replaceAll("&nbsp;", "&#160;"); //$NON-NLS-1$ //$NON-NLS-2$
            content = fixup.getBytes(encoding);
        } catch (UnsupportedEncodingException e) {
            getLog().warn(Messages.getClientString("LifecycleManagerReplaceNBSPFailed"), e);
        }
        return content;
    }
    
    /**
     * Holds one lenient, namespace-aware parser per thread, created on the thread's first use. It
     * has external entity and DTD loading turned off where the parser supports it, and an error
     * handler that reports nothing.
     */
    private static final ThreadLocal<DocumentBuilder> silentDocumentBuilderThreadLocal = new ThreadLocal<DocumentBuilder>() {

        @Override
        protected DocumentBuilder initialValue() {
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            documentBuilderFactory.setNamespaceAware(true);
            // Rich text never needs external entities or DTDs
            documentBuilderFactory.setXIncludeAware(false);
            documentBuilderFactory.setExpandEntityReferences(false);
            for (String feature : new String[] {
                    "http://xml.org/sax/features/external-general-entities", //$NON-NLS-1$
                    "http://xml.org/sax/features/external-parameter-entities", //$NON-NLS-1$
                    "http://apache.org/xml/features/nonvalidating/load-external-dtd" }) { //$NON-NLS-1$
                try {
                    // Parsers that do not know a feature throw ParserConfigurationException; that
                    // feature is then skipped and the others are still tried.
                    documentBuilderFactory.setFeature(feature, false);
                } catch (ParserConfigurationException ignored) {
                    // feature not supported by this parser
                }
            }
            DocumentBuilder silentDocumentBuilder;
            try {
                silentDocumentBuilder = documentBuilderFactory.newDocumentBuilder();
            } catch (ParserConfigurationException e) {
                // Thrown from ThreadLocal.get(), which createRichTextDocument calls outside its
                // try block, so the failure reaches that method's caller.
                throw new RuntimeException("An error occurred while attempting to create a new document builder.", e); //$NON-NLS-1$
            }
            // Empty handler methods keep warnings and errors from being reported through the
            // default handler; failures show up only as exceptions from parse, which
            // createRichTextDocument catches.
            silentDocumentBuilder.setErrorHandler(new ErrorHandler() {
                @Override
                public void warning(SAXParseException saxParseException) throws SAXException {

                }

                @Override
                public void fatalError(SAXParseException saxParseException) {

                }

                @Override
                public void error(SAXParseException saxParseException) throws SAXException {

                }
            });
            return silentDocumentBuilder;
        }
    };
}
