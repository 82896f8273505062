package com.ibm.rqm.oslc;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.ibm.rqm.common.service.IMappingContentService;
import com.ibm.rqm.common.xml.transform.Sources;
import com.ibm.rqm.defects.service.internal.rest.ICmIntegrationRestService;
import com.ibm.rqm.history.common.service.IAuditEventService;
import com.ibm.rqm.integration.common.IIntegrationServiceURI;
import com.ibm.rqm.integration.handler.AbstractGetHandler;
import com.ibm.rqm.integration.service.IIntegrationService;
import com.ibm.rqm.integration.service.Util;
import com.ibm.rqm.integration.service.utils.ContentReader;
import com.ibm.rqm.oslc.common.IMultivaluedPropertyManager;
import com.ibm.rqm.oslc.common.IOslcLifecycleManager;
import com.ibm.rqm.oslc.common.IOslcService;
import com.ibm.rqm.oslc.common.IOslcServiceUri;
import com.ibm.rqm.oslc.common.OslcInvalidXMLException;
import com.ibm.rqm.oslc.common.OslcLifecycleOperationException;
import com.ibm.rqm.oslc.internal.util.RdfUtils;
import com.ibm.rqm.oslc.service.OslcNamespacePrefixMapper;
import com.ibm.rqm.oslc.xml.rdf.ObjectFactory;
import com.ibm.rqm.planning.common.ICategorizedItem;
import com.ibm.rqm.planning.common.ICategory;
import com.ibm.rqm.planning.common.ICategoryHandle;
import com.ibm.rqm.planning.common.service.rest.ICategoryTypeRestService;
import com.ibm.rqm.string.StringUtils;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.IURIReference;
import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.links.service.ILinkServiceLibrary;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IRepositoryItemService;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXTransformerFactory;

import org.apache.commons.lang3.StringEscapeUtils;
import com.ibm.rqm.common.service.util.LinkIndexUtil;
import com.ibm.rqm.oslc.common.IOslcProperty;
import com.ibm.rqm.oslc.common.IOslcPropertyList;
import com.ibm.rqm.oslc.common.OlscMissingConfigurationRequestException;
import com.ibm.rqm.oslc.common.OslcUnsupportedLinkTypeException;
import com.ibm.rqm.planning.common.ICategoryType;
import com.ibm.rqm.planning.common.model.query.BaseCategoryQueryModel;
import com.ibm.rqm.planning.common.service.IColumnMappingService;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.service.IContributorService;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import com.hp.hpl.jena.rdf.model.ReifiedStatement;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rqm.execution.common.ITestcaseExecutionRecord;
import com.ibm.rqm.execution.common.ITestcaseExecutionRecordHandle;
import com.ibm.rqm.oslc.configmanagement.util.ConfigUtil;
import com.ibm.rqm.oslc.internal.util.UriUtils;
import com.ibm.rqm.oslc.service.internal.integration.handler.util.CustomAttributeUtil;
import com.ibm.rqm.planning.common.ICustomAttribute;
import com.ibm.rqm.planning.common.ItemArchivedDeletedException;
import com.ibm.rqm.planning.common.model.ItemScope;
import com.ibm.rqm.planning.common.service.rest.ICustomAttributeRestService;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.ItemNotFoundException;
import java.util.Locale;
import com.hp.hpl.jena.datatypes.xsd.XSDDatatype;
import com.hp.hpl.jena.rdf.model.Literal;
import com.ibm.rqm.planning.common.model.CustomAttributeType;
import com.ibm.rqm.planning.common.IVersionedTestPlan;
import com.ibm.team.workitem.common.model.IApprovalState;
import com.ibm.team.workitem.common.model.IApprovalType;
import com.ibm.team.workitem.common.model.WorkItemApprovals;
import com.ibm.rqm.common.service.util.ProcessUtil;
import com.ibm.rqm.planning.common.ICategoryTypeHandle;
import com.ibm.rqm.planning.common.ICategoryValueSet;
import com.ibm.rqm.planning.common.service.rest.ICategoryRestService;
import com.ibm.team.repository.common.UUID;
import java.util.Collections;
import com.ibm.rational.test.lm.common.util.ModeledItemTypes;
import com.ibm.rqm.buildintegration.common.IBuildDefinition;
import com.ibm.rqm.buildintegration.common.IBuildRecord;
import com.ibm.rqm.common.service.util.RepositoryUtils;
import com.ibm.rqm.datapool.common.IDatapool;
import com.ibm.rqm.execution.common.IExecutionElementResult;
import com.ibm.rqm.execution.common.IExecutionRequest;
import com.ibm.rqm.execution.common.IToolAdapter;
import com.ibm.rqm.execution.common.model.ExecutionResult;
import com.ibm.rqm.execution.common.model.ExecutionResultGroup;
import com.ibm.rqm.execution.common.model.TestSuiteExecutionRecord;
import com.ibm.rqm.execution.common.model.TestcaseExecutionRecord;
import com.ibm.rqm.integration.common.IntegrationServiceURIException;
import com.ibm.rqm.keyword.common.IKeyword;
import com.ibm.rqm.oslc.common.OslcServiceUriException;
import com.ibm.rqm.planning.common.IAttachment;
import com.ibm.rqm.planning.common.IExecutionElement2;
import com.ibm.rqm.planning.common.IVersionableItem;
import com.ibm.rqm.planning.common.IVersionableItemHandle;
import com.ibm.rqm.planning.common.model.TestCase;
import com.ibm.rqm.planning.common.model.TestPlan;
import com.ibm.rqm.planning.common.model.TestSuite;
import com.ibm.rqm.planning.common.model.VersionedExecutionScript;
import com.ibm.rqm.planning.common.model.VersionedTestCase;
import com.ibm.rqm.planning.common.model.VersionedTestPlan;
import com.ibm.rqm.planning.common.model.VersionedTestSuite;
import com.ibm.rqm.process.repo.ProcessAreaRepository;
import com.ibm.team.repository.common.PermissionDeniedException;
import java.util.Arrays;
import com.ibm.rqm.common.service.ISettingsService;
import com.ibm.rqm.common.service.IStatefulItem;
import com.ibm.rqm.common.service.util.TestArtifact;
import com.ibm.rqm.configmanagement.query.QueryEachNonPLEProjectPlusCurrent;
import com.ibm.rqm.configmanagement.service.IQualityManagerConfigurationService;
import com.ibm.rqm.integration.service.IntegrationFrameworkConstants;
import com.ibm.rqm.planning.common.service.IWorkflowService;
import com.ibm.rqm.planning.common.service.rest.IArtifactPriorityConfigRestService;
import com.ibm.rqm.planning.common.web.rest.dto.ArtifactPriorityDTO;
import com.ibm.rqm.planning.common.web.workflow.dto.StateInfo;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.repository.service.IConfigurationAwareRepositoryItemService;
import com.ibm.rqm.common.service.util.JSONUtil;
import com.ibm.rqm.deployment.model.ESignatureRecord;
import com.ibm.rqm.oslc.internal.util.OslcUtils;
import com.ibm.rqm.planning.common.ICustomAttributeHandle;
import com.ibm.rqm.planning.common.ICustomAttributeItem;
import com.ibm.rqm.planning.common.ICustomAttributeValue;
import com.ibm.rqm.planning.common.ICustomAttributeValueHandle;
import com.ibm.rqm.planning.common.IEnumeratedCustomAttributeItem;
import com.ibm.rqm.planning.common.IRichTextCustomAttributeItem;
import com.ibm.rqm.planning.common.IRichTextCustomAttributeValue;
import com.ibm.rqm.planning.common.model.CustomAttribute;
import com.ibm.rqm.planning.common.service.rest.RestUtils;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;
import java.sql.Timestamp;
import com.ibm.rqm.oslc.internal.util.TimeUtils;
import com.ibm.rqm.planning.common.web.rest.dto.SnapshotInfo;
import com.ibm.rqm.process.common.ITestPhase;
import com.ibm.rqm.process.common.ITestPhaseDetail;
import com.ibm.rqm.process.common.ITestPhaseHandle;
import com.ibm.rqm.integration.common.IRestHandler;
import com.ibm.rqm.risk.common.IRisk;
import com.ibm.rqm.risk.common.IRiskFactor;
import com.ibm.rqm.risk.common.service.IRiskFactorService;
import com.ibm.rqm.risk.common.service.IRiskService;
import com.ibm.rqm.risk.common.service.rest.IRiskRestService;
import com.ibm.rqm.rqmprocess.common.model.query.BaseTestPhaseQueryModel;
import com.ibm.team.process.common.IIteration;
import com.ibm.team.process.common.IProcessItemHandle;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.workitem.common.internal.model.DefaultModel;
import com.ibm.rational.test.lm.common.model.Channel;
import com.ibm.rational.test.lm.common.model.ChannelHandle;
import com.ibm.rqm.common.IExecutionVariable;
import com.ibm.rqm.common.IExecutionVariableHandle;
import com.ibm.rqm.common.IExecutionVariableValue;
import com.ibm.rqm.common.IExecutionVariableValueHandle;
import com.ibm.rqm.execution.common.IExecutionTaskResult;
import com.ibm.rqm.execution.common.service.IExecutionResultService;
import com.ibm.rqm.execution.service.ExecutionRestServiceUtil;
import com.ibm.rqm.oslc.image.HttpUtils;
import com.ibm.rqm.planning.common.IArtifactExecutionVariable;
import com.ibm.rqm.planning.common.IExecutionVariableInArtifact;
import com.ibm.rqm.planning.common.IRiskEnabledItem;
import com.ibm.rqm.planning.common.IVariableValue;
import com.ibm.rqm.risk.common.ICommunityRisk;
import com.ibm.rqm.risk.common.IRiskAssessment;
import com.ibm.rqm.risk.common.IRiskComment;
import com.ibm.rqm.risk.common.IRiskFactorHandle;
import com.ibm.rqm.risk.common.IRiskHandle;
import com.ibm.rqm.risk.common.ISystemRisk;
import com.ibm.rqm.common.service.rest.IExecutionVariableRestService;
import com.ibm.rqm.common.service.rest.IExecutionVariableValueRestService;
import com.ibm.rqm.planning.common.IAttachmentHandle;
import com.ibm.rqm.planning.common.IVariableMapItem;
import com.ibm.rqm.planning.common.model.Attachment;
import com.ibm.rqm.planning.service.integration.jaxb.JaxbUtils;
import com.ibm.rqm.template.common.ITemplateHandle;
import com.ibm.rqm.template.common.model.Template;
import com.ibm.team.process.common.IProcessItem;
import com.ibm.team.process.common.service.ProcessDataValidationException;
import com.ibm.team.process.internal.common.service.IProcessService;
import java.util.Date;
import org.eclipse.osgi.util.NLS;
import com.ibm.rqm.common.service.util.CommonUtils;
import com.ibm.rqm.execution.common.IExecutionResultState;
import com.ibm.rqm.execution.common.service.IExecutionResultStateService;
import com.ibm.rqm.oslc.properties.OslcProperty;
import com.ibm.rqm.oslc.properties.OslcPropertyList;
import com.ibm.rqm.oslc.service.labmanagement.PlatformCoverage;
import com.ibm.rqm.template.common.service.ITemplateRestService;
import com.ibm.rqm.template.common.web.rest.dto.TemplateDTO;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import com.ibm.rqm.execution.common.IExecutionResult;
import com.ibm.rqm.execution.common.IExecutionResultGroup;
import com.ibm.rqm.oslc.common.IOslcQmService;
import com.ibm.rqm.planning.common.IVersionedTestCase;
import com.ibm.rqm.planning.common.IVersionedTestSuite;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IItem;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;

public abstract class AbstractOslcLifecycleManager<T> extends AbstractService implements IMultivaluedPropertyManager<T>, IOslcConstants {
    
	/**
	 * Result of comparing requested against current UUIDs; the flag marks whether anything is
	 * added or removed.
	 */
	protected class AddRemoveDetails {
        public String[] addUUIDs;
        public String[] removeUUIDs;
        public boolean isAddedOrRemoved;
    }
	
	protected final ObjectFactory rdfObjectFactory = new ObjectFactory();
    protected final com.ibm.rqm.oslc.xml.oslc_qm.ObjectFactory qmObjectFactory = new com.ibm.rqm.oslc.xml.oslc_qm.ObjectFactory();
    protected final com.ibm.rqm.oslc.xml.dcterms.ObjectFactory dcObjectFactory = new com.ibm.rqm.oslc.xml.dcterms.ObjectFactory();
	protected final OslcNamespacePrefixMapper prefixMapper = new OslcNamespacePrefixMapper();

    private SAXTransformerFactory transformerFactory;
    private Templates absolutifyUrlsXsl;
    
    protected abstract Model getResourceShape(IOslcServiceUri uri, boolean useProxy);
    protected abstract IOslcLifecycleManager<?> getPropertyLifecycleManager(String propertyName);
    protected abstract IOslcService getOslcService();
    
    protected void activate() {
        super.activate();
        // The factory must exist before the stylesheet is compiled on the next line.
        transformerFactory = makeTransformerFactory();
        // A stylesheet that fails to compile surfaces as a RuntimeException and stops activation.
        absolutifyUrlsXsl = makeTemplates("handler/absolutify-urls.xsl", AbstractGetHandler.class.getClassLoader());
    }

    protected void deactivate() {
        transformerFactory = null;
        absolutifyUrlsXsl = null;
        super.deactivate();
    }
    
    private IMappingContentService getMappingContentService() {
        return (IMappingContentService) getService(IMappingContentService.class);
    }

    
    private IContentService getContentService() {
        return (IContentService) getService(IContentService.class);
    }


    private SAXTransformerFactory makeTransformerFactory() {
        // A fixed Xalan implementation is requested instead of the platform default, so Xalan must
        // be on the classpath.
        return (SAXTransformerFactory) TransformerFactory.newInstance(
                        "org.apache.xalan.processor.TransformerFactoryImpl", null);
    }

    private Templates makeTemplates(String path, ClassLoader classloader) {
        try {
            Source stylesheet = Sources.fromClasspath(path, classloader);
            return transformerFactory.newTemplates(stylesheet);
        } catch (TransformerConfigurationException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Valid only between activate and deactivate, since the factory and stylesheet are null
     * outside that span.
     */
    protected ContentReader makeContentReader() {
        return ContentReader.make(getPublicRepositoryURL(), getMappingContentService(), getContentService(),
                transformerFactory, absolutifyUrlsXsl);
    }

    public void addToProperty(IOslcServiceUri uri, Object object) throws OslcLifecycleOperationException, TeamRepositoryException {
    	// do nothing
    }
    
    public Object getProperty(IOslcServiceUri uri)
            throws OslcLifecycleOperationException, TeamRepositoryException {
        throw new OslcLifecycleOperationException("lifecycle manager does not support getProperty operation");
    }

    public void replaceProperty(IOslcServiceUri uri, Object object) throws OslcLifecycleOperationException, TeamRepositoryException {
    	// do nothing
    }
    
	/**
	 * Treats the artifact as existing and uses no listener or configuration URI.
	 */
	protected void reconcileLinks(String linkTypeId, IItemHandle itemHandle, Resource resource, Property property, IProjectAreaHandle paHandle) throws TeamRepositoryException {
		reconcileLinks(linkTypeId, itemHandle, resource, property, paHandle, false, null);
	}
	
	protected void reconcileLinks(String linkTypeId, IItemHandle itemHandle, Resource resource, Property property, IProjectAreaHandle paHandle, 
				boolean isNewArtifact) throws TeamRepositoryException {
		reconcileLinks(linkTypeId, itemHandle, resource, property, paHandle, isNewArtifact, null);
	}
	
	protected void reconcileLinks(String linkTypeId, IItemHandle itemHandle, Resource resource, Property property, IProjectAreaHandle paHandle, 
				boolean isNewArtifact, ILinkListener linkListener) throws TeamRepositoryException {
		reconcileLinks(linkTypeId, itemHandle, resource, property, paHandle, isNewArtifact, linkListener, null);
	}

	/**
	 * Makes the stored outgoing links of the given type match the targets of the property on the
	 * resource: removes stale links first, then creates missing ones, reporting each change to the
	 * audit log, the listener and the subclass hooks. The listener and the configuration URI may
	 * be null.
	 */
	protected void reconcileLinks(String linkTypeId, IItemHandle itemHandle, Resource resource, Property property, IProjectAreaHandle paHandle, 
				boolean isNewArtifact, ILinkListener linkListener, String gcConfigUri) throws TeamRepositoryException {
            
		ILinkService linkService = (ILinkService) getService(ILinkService.class);
		ILinkServiceLibrary linkServiceLibrary = (ILinkServiceLibrary) linkService.getServiceLibrary(ILinkServiceLibrary.class);
		IAuditEventService auditSvc = (IAuditEventService) getService(IAuditEventService.class);
		IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
		
		// Delete links that are not supposed to be there
		Model newLinksModel = resource.getModel();
		Model existingLinksModel = RdfUtils.getDefaultModel();
		
		Map<URI, List<ILink>> existingLinksMap = new HashMap<>();
		
		if (!isNewArtifact) { // Existing links only exist if not new artifact
			for (ILink link : Util.findLinksFrom(rSvc, linkTypeId, itemHandle, linkServiceLibrary)) {
				
				String targetURIStr = link.getTargetRef().createURI().toString();
				URI targetURI = URI.create(targetURIStr);
				
				Resource newResource = existingLinksModel.createResource(targetURIStr);
				// The existing links are rebuilt as statements with the same subject and property
				// as the submitted ones, so that the model difference matches on target URI alone.
				existingLinksModel.add(resource, property, newResource);
				
				List<ILink> existingLinks = existingLinksMap.get(targetURI);
				if (existingLinks == null) {
					existingLinks = new ArrayList<>();
					existingLinksMap.put(targetURI, existingLinks);
				}
				
				existingLinks.add(link);
			}
			
			// Links to remove are those present on the server but absent from the submitted
			// resource; comparing whole models means a URI spelled differently in the request
			// counts as a removal plus an addition.
			Model deleteLinksModel = existingLinksModel.difference(newLinksModel);
			StmtIterator stmtIter = deleteLinksModel.listStatements(resource, property, ((RDFNode) null));
			
			List<String> removedLinks = new ArrayList<>();
			while (stmtIter.hasNext()) {
				Statement stmt = (Statement) stmtIter.next();
				
				URI targetURI = URI.create(stmt.getResource().getURI());
				if (canDeleteRemoteLink(linkTypeId, itemHandle, targetURI)) {
					
					// A target URI reaching here always has a list: the delete model is existing
					// minus new, so each statement came from a link recorded in the loop above,
					// and every link sharing that URI is deleted together.
					for (ILink existingLink : existingLinksMap.get(targetURI)) {
						linkServiceLibrary.deleteLink(existingLink);
					
						String eventS = Messages.getServerString("LifecycleManagerClearedLink", new Object[]{linkTypeId, targetURI.toString()});
						auditSvc.createEvent(itemHandle, eventS);
						
						if (linkListener != null) {
							linkListener.handleLinkDeleted(linkTypeId, itemHandle, targetURI, paHandle, gcConfigUri);
						}
						
						// A URI is added once per deleted link, so it appears more than once in
						// the notification when several links shared that target.
						removedLinks.add(targetURI.toString());	
					}
				}
			}
			// Subclasses are notified only when at least one link was removed, and only after all
			// deletions and audit events are done.
			if (removedLinks.size() > 0) {
				notifyOnLinksRemoved(linkTypeId, itemHandle, removedLinks, paHandle);
			}
		}
    	
    	// Create new links that needs to be added
    	Model createLinksModel = newLinksModel.difference(existingLinksModel);
		StmtIterator stmtIter = createLinksModel.listStatements(resource, property, ((RDFNode) null));
		Property titleProperty = createLinksModel.createProperty("http://purl.org/dc/terms/", "title");
		
		List<String> addedLinks = new ArrayList<>();
		while (stmtIter.hasNext()) {
			Statement stmt = (Statement) stmtIter.next();
			
			String targetURIStr = stmt.getResource().getURI();
			URI targetURI = URI.create(stmt.getResource().getURI());
			String label = targetURIStr;
			
			// A title attached to the reified link statement becomes the link label; without it,
			// or when it is blank, the label stays the target URI.
			Resource reified = createLinksModel.getAnyReifiedStatement(stmt);
			if (reified != null) {
				Statement linkDescription = reified.getProperty(titleProperty);
				if (linkDescription != null) {
					String descAsString = linkDescription.getString();
					if (descAsString != null && descAsString.trim().length() > 0) {
						// The title is unescaped and then trimmed to the small-string limit before
						// use as the label.
						label = Util.unescapeHTML(descAsString);
						label = Util.trimToSmallString(label);
					}
				}
			}
			
			Util.createLink(linkTypeId, itemHandle, null, targetURI, label,
					linkService, auditSvc);
			
			if (linkListener != null) {
				linkListener.handleLinkCreated(linkTypeId, itemHandle, targetURI, paHandle, gcConfigUri);
			}
			
			addedLinks.add(targetURI.toString());
		};
		
		if (addedLinks.size() > 0) {
			notifyOnLinksAdded(linkTypeId, itemHandle, addedLinks, paHandle);
		}
	}
	
	/**
	 * Check if remote link can be deleted
	 * @param linkTypeId
	 * @param sourceItem
	 * @param targetURI
	 * @throws TeamRepositoryException
	 */
	protected boolean canDeleteRemoteLink(String linkTypeId, IItemHandle sourceItem, URI targetURI) throws TeamRepositoryException {
		return true;
	}

	/**
	 * Allow sub classes to implement notify on links added handler
	 * @param linkTypeId
	 * @param itemHandle
	 * @param targetLinks
	 * @param paHandle
	 * @throws TeamRepositoryException
	 */
	protected void notifyOnLinksAdded(String linkTypeId, IItemHandle itemHandle, List<String> targetLinks, IProjectAreaHandle paHandle) throws TeamRepositoryException {
		
	}

	/**
	 * Allow sub classes to implement notify on links removed handler
	 * @param linkTypeId
	 * @param itemHandle
	 * @param targetLinks
	 * @param paHandle
	 * @throws TeamRepositoryException
	 */
	protected void notifyOnLinksRemoved(String linkTypeId, IItemHandle itemHandle, List<String> targetLinks, IProjectAreaHandle paHandle) throws TeamRepositoryException {
		
	}
	
	/**
	 * Same add/remove reconciliation as reconcileLinks, but deletions and creations go through the
	 * CM integration service, and the removed targets are deleted as one batch before any new link
	 * is posted.
	 */
	protected void reconcileCmIntegrationLinks(IOslcServiceUri oslcServiceUri, String linkTypeId, IItemHandle itemHandle, Resource resource, Property property, IProjectAreaHandle paHandle,
			boolean isNewArtifact) throws TeamRepositoryException {
            
		ILinkService linkService = (ILinkService) getService(ILinkService.class);
		ILinkServiceLibrary linkServiceLibrary = (ILinkServiceLibrary) linkService.getServiceLibrary(ILinkServiceLibrary.class);
		ICmIntegrationRestService cmIntegrationService = (ICmIntegrationRestService) getService(ICmIntegrationRestService.class);
		
		// Delete links that are not supposed to be there
		Model newLinksModel = resource.getModel();
		Model existingLinksModel = RdfUtils.getDefaultModel();
		
		if (!isNewArtifact) { // Existing links only exist if not new artifact
			// Unlike the plain link reconciliation, these links are looked up by their target,
			// with the change request as the link source.
			for (ILink defectLink : Util.findLinksTo(linkTypeId, itemHandle, linkServiceLibrary)) {
				IReference defectReference = defectLink.getSourceRef();
				// Only URI references with a non-null URI are compared; other sources are never
				// deleted or recreated here.
				if (defectReference.isURIReference()) {
					URI defectUri = ((IURIReference)defectReference).getURI();
					if (defectUri != null) {
						Resource newResource = existingLinksModel.createResource(defectUri.toString());
						existingLinksModel.add(resource, property, newResource);
					}
				}
			}
			
			List<String> deleteLinks = new ArrayList<String>();
	    	Model deleteLinksModel = existingLinksModel.difference(newLinksModel);
			StmtIterator stmtIter = deleteLinksModel.listStatements(resource, property, ((RDFNode) null));
			while (stmtIter.hasNext()) {
				Statement stmt = (Statement) stmtIter.next();		
				deleteLinks.add(stmt.getResource().getURI());
			}
			
			// The array may be empty; deletion and the subclass hook are still called in that
			// case.
			String[] wiRefs = new String[deleteLinks.size()];
			wiRefs = deleteLinks.toArray(wiRefs);
			
			deleteCmIntegrationCRLinks(itemHandle, linkTypeId, property.getLocalName(), wiRefs);
			handleArtifactSpecificCmIntegrationLinksDeletion(linkTypeId, itemHandle, wiRefs, property, paHandle);
		}
    	
    	// Create new links 
    	Model createLinksModel = newLinksModel.difference(existingLinksModel);
		StmtIterator stmtIter = createLinksModel.listStatements(resource, property, ((RDFNode) null));
		Property titleProperty = createLinksModel.createProperty("http://purl.org/dc/terms/", "title");
		while (stmtIter.hasNext()) {
			Statement stmt = (Statement) stmtIter.next();
			String targetURIStr = stmt.getResource().getURI();
			String label = targetURIStr;
			Resource reified = createLinksModel.getAnyReifiedStatement(stmt);
			if (reified != null) {
				Statement linkDescription = reified.getProperty(titleProperty);
				if (linkDescription != null) {
					String descAsString = linkDescription.getString();
					if (descAsString != null && descAsString.trim().length() > 0) {
						// Here the title is HTML-escaped rather than unescaped, and is not
						// trimmed, before it is sent as the summary.
						label = StringEscapeUtils.escapeHtml4(descAsString);
					}
				}
			}
			
			ICmIntegrationRestService.ParamsPostNewLink postNewLink = new ICmIntegrationRestService.ParamsPostNewLink();
			postNewLink.cmUri = targetURIStr;
			postNewLink.itemId = itemHandle.getItemId().getUuidValue();
			postNewLink.summary = label;
			postNewLink.linkType = linkTypeId;
			
			String globalConfigurationContextUri = oslcServiceUri.getGlobalConfigurationContextUri();
			// The configuration value is sent only when a global configuration context is set on
			// the request.
			if (StringUtils.isSet(globalConfigurationContextUri)) {
				postNewLink.gcConfigValue = globalConfigurationContextUri;
			}
			
			postNewLink.projectAreaItemId = paHandle.getItemId().getUuidValue();
			cmIntegrationService.postNewLink(postNewLink);
			
			handleArtifactSpecificCmIntegrationLinksAddition(oslcServiceUri, linkTypeId, itemHandle, targetURIStr, label, paHandle);
		};
	}
	
	protected void handleArtifactSpecificCmIntegrationLinksAddition(IOslcServiceUri oslcServiceUri, String linkTypeId, IItemHandle itemHandle, 
			String targetUri, String label, IProjectAreaHandle paHandle) throws TeamRepositoryException {
		// implemented by extending classes
	}

	protected void handleArtifactSpecificCmIntegrationLinksDeletion(String linkTypeId, IItemHandle itemHandle, String[] wiRefs, 
			Property property, IProjectAreaHandle paHandle) throws TeamRepositoryException {
		// implemented by extending classes
	}
	/**
	 * Delete all links with specified type id from the item
	 * @param linkTypeId
	 * @param itemHandle
	 * @param propertyName
	 * @throws TeamRepositoryException
	 */
	protected void deleteLinks(String linkTypeId, IItemHandle itemHandle, String propertyName) throws TeamRepositoryException {
		
		ILinkService linkService = (ILinkService) getService(ILinkService.class);
		ILinkServiceLibrary linkServiceLibrary = (ILinkServiceLibrary) linkService.getServiceLibrary(ILinkServiceLibrary.class);
		IAuditEventService auditSvc = (IAuditEventService) getService(IAuditEventService.class);
		IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
		
		for (ILink link : Util.findLinksFrom(rSvc, linkTypeId, itemHandle, linkServiceLibrary)) {
		
			String targetURIStr = link.getTargetRef().createURI().toString();
			
			linkServiceLibrary.deleteLink(link);
			
			String eventS = Messages.getServerString("LifecycleManagerClearedLink", new Object[]{linkTypeId, targetURIStr});
			auditSvc.createEvent(itemHandle, eventS);
		}
		
	}

	protected void deleteQualityTaskLinks(String linkTypeId, IItemHandle testArtifactItemHandle) throws TeamRepositoryException {
		deleteQualityTaskLinks(linkTypeId, testArtifactItemHandle, null);
	}

	/**
	 * With a null URI every incoming link of the type is removed; otherwise only links whose
	 * source equals that URI.
	 */
	protected void deleteQualityTaskLinks(String linkTypeId, IItemHandle testArtifactItemHandle, URI qualityTaskUri) throws TeamRepositoryException {
		
		ILinkService linkService = (ILinkService) getService(ILinkService.class);
		ILinkServiceLibrary linkServiceLibrary = (ILinkServiceLibrary) linkService.getServiceLibrary(ILinkServiceLibrary.class);
		IAuditEventService auditEventService = (IAuditEventService) getService(IAuditEventService.class);
		
		for (ILink link : Util.findLinksTo(linkTypeId, testArtifactItemHandle, linkServiceLibrary)) {
			
			URI sourceUri = link.getSourceRef().createURI();
			if (qualityTaskUri == null || sourceUri.equals(qualityTaskUri)) {
				linkServiceLibrary.deleteLink(link);
				auditEventService.createEvent(testArtifactItemHandle, com.ibm.rqm.planning.service.internal.rest.Messages.getClientString("History_WorkItemRemoved", new Object[] {sourceUri.toString()}));
			}
		}
	}
    
        /*
         * Used for getting lists of categories already set on an item and new ones to be set that can be used to
         * determine which category associations to add and remove to achieve the new state
         */
        protected AddRemoveDetails getCategoryAddRemoveDetails(ICategorizedItem catItem, Resource resource, IProjectAreaHandle projectArea, String categoryScope, IQueryService querySvc, IIntegrationService integrationSvc, ICategoryTypeRestService categoryTypeRestService) throws OslcLifecycleOperationException, TeamRepositoryException {
            List<ICategoryHandle> currCatHandles = catItem.getCollections();
            List<String> currCatUuids = new ArrayList<String>();
            
            IRepositoryItemService repositoryItemService = (IRepositoryItemService) this.getService(IRepositoryItemService.class);
            for(ICategoryHandle currCatHandle : currCatHandles) {
                // Each category is fetched in full so archived ones can be left out of the current
                // set; archived associations are therefore never reported for removal.
                ICategory category = (ICategory) repositoryItemService.fetchItem(currCatHandle, IRepositoryItemService.COMPLETE);
                if(!category.isArchived()) {
                    currCatUuids.add(currCatHandle.getItemId().getUuidValue());
                }
            }
            
            /*
             * Compute the list of category UUID's
             */
            List<String> categoryUuids = getCategoryUUIDs(resource, projectArea, categoryScope, querySvc, integrationSvc, categoryTypeRestService);
            
            // The requested UUIDs are compared with the current, non-archived ones.
            AddRemoveDetails details = getAddRemoveDetails(categoryUuids, currCatUuids, true);
            
            return details;
        }
        
        /**
         * Compares the items currently held with those referenced by the property on the resource;
         * each value must be a URI that resolves through the integration service.
         */
        protected AddRemoveDetails getIntegrationResourceAddRemoveDetails(List<? extends IItemHandle> handles, Resource resource, String propertyNsUri, String propertyName, boolean allowMany, IIntegrationService integrationSvc) throws TeamRepositoryException {
            List<String> currentUuids = new ArrayList<String>();
            for(IItemHandle handle : handles) {
                currentUuids.add(handle.getItemId().getUuidValue());
            }
            
            Model model = resource.getModel();
            Property p = model.createProperty(propertyNsUri, propertyName);
            List<Statement> statements = model.listStatements(resource, p, ((RDFNode)null)).toList();
            
            // Falls back to the prefix declared in the model when the mapper has none; if both are
            // missing the message reads "null:" before the name.
            String prefix = prefixMapper.getPreferredPrefix(propertyNsUri, propertyNsUri, true);
            if ( null == prefix ) {
                    prefix = model.getNsURIPrefix(propertyNsUri);
            }
            
            String prefixedName = prefix + ":" + propertyName;
            
            // A single-valued property given more than once is rejected before any URI is
            // resolved.
            if(!allowMany && (statements.size() > 1)) {
                throw new OslcInvalidXMLException("Only one instance of property allowed: " + prefixedName);
            }
            
            List<String> addedUuids = new ArrayList<String>();

            for (Statement statement : statements) {
                IItemHandle itemHandle = null;

                try {

                    Resource itemResource = statement.getObject().asResource();

                    if (itemResource.isURIResource()) {
                        IIntegrationServiceURI uri = integrationSvc.resolveHref(new URI(itemResource.getURI()));
                        itemHandle = integrationSvc.resolve(uri);
                        // URIs that do not resolve to an item are skipped silently, so they can
                        // neither add nor keep an association.
                        if(itemHandle != null) {
                            addedUuids.add(itemHandle.getItemId().getUuidValue());
                        }
                    } else {
                        throw new OslcInvalidXMLException(prefixedName + " properties must provide a resource with integration service URL.");    
                    }
                }
                catch (Exception e) {
                    throw new OslcInvalidXMLException(prefixedName + " properties must provide a resource with integration service URL.", e);
                }
            }
            
            return getAddRemoveDetails(addedUuids, currentUuids, false);
        }

  /**
   * Diffs two UUID lists. Duplicates are tested through sets but are not collapsed in the output,
   * so a value repeated in oldList is removed twice. With appendExisting, every new entry goes
   * into addUUIDs, yet isAddedOrRemoved still reflects only real changes. For example, new [a,b]
   * and old [b,c] give add [a] (or [a,b] when appending), remove [c] and true.
   */
  protected AddRemoveDetails getAddRemoveDetails(List<String> newList, List<String> oldList, boolean appendExisting)
  {
    AddRemoveDetails details = new AddRemoveDetails();
    
    // The set copies make each membership test constant time while the loops still walk the lists
    // in their original order.
    Set<String> newSet = new HashSet<String>(newList);
    Set<String> oldSet = new HashSet<String>(oldList);

    List<String> removeList = new ArrayList<String>();
    List<String> addList = new ArrayList<String>();
    // determine what to remove
    for (String oldE : oldList)
    {
      if (!newSet.contains(oldE))
      {
        removeList.add(oldE);
        details.isAddedOrRemoved = true;
      }
    }
    
    // add the new entries; when appending, the already existing ones are added as well
    for(String newE: newList)
    {
      // When appending, entries that already exist are re-added too, so the caller can send the
      // full list rather than only the difference.
      if (!oldSet.contains(newE) || appendExisting){
    	  addList.add(newE);
      }
      // Kept apart from the add test so that appendExisting cannot mark an unchanged list as
      // changed.
      if (!oldSet.contains(newE))
      {
          details.isAddedOrRemoved = true;
      }
    }
    
    details.addUUIDs = addList.toArray(new String[addList.size()]);
    details.removeUUIDs = removeList.toArray(new String[removeList.size()]);
    return details;
  }
  
  /**
   * Given a model with an existing set of links and a property belonging to the
   * base model, computes the UUIDs of the links to add (those in the resource
   * model but not among the current handles) and the UUIDs of the links to
   * remove (those among the current handles but not in the resource model).
   */
  protected AddRemoveDetails getAddRemoveDetails(Resource resource, Property property,
      List<? extends IItemHandle> currentHandles, IProjectAreaHandle paHandle) throws TeamRepositoryException {

	  IOslcService oslcSvc = getOslcService();

	  AddRemoveDetails details = new AddRemoveDetails();

	  // Build an "existing" model which matches the input structure.
	  Model newUUIDsModel = resource.getModel();
	  // The existing links are rebuilt as triples on the same subject and predicate, so that the
	  // model difference compares like with like.
	  Model existingUUIDsModel = RdfUtils.getDefaultModel();
	  for (IItemHandle handle : currentHandles) {
		  IOslcServiceUri existingReferenceUri = oslcSvc.createResourceUri(paHandle, handle.getItemType(), handle.getItemId());
		  Resource referencedResource = existingUUIDsModel.createResource(existingReferenceUri.toString());
		  existingUUIDsModel.add(resource, property, referencedResource);
	  }

	  // Find all your subject, property, anything pairs that are in the updated resource model, but not in the "existing uuids" model
	  Model addUUIDsModel = newUUIDsModel.difference(existingUUIDsModel);
	  // Get the object as pass that into OslcService.createUri and then get the UUID and put it on the list
	  List<Statement> addUUIDStmts = addUUIDsModel.listStatements(resource, property, (RDFNode)null).toList();
	  // A blank-node object has no URI, so its slot is left null. Callers may therefore see null
	  // entries in addUUIDs and removeUUIDs.
	  details.addUUIDs = new String[addUUIDStmts.size()];
	  for (int i = 0; i < addUUIDStmts.size(); i++) {
		  Statement stmt = addUUIDStmts.get(i);
		  String resourceUriStr = stmt.getResource().getURI();
		  if (resourceUriStr != null) {
			  IOslcServiceUri resourceUri = oslcSvc.createUri(resourceUriStr);
			  // Only URIs that point at a single resource can become a link. Service or query URIs
			  // are rejected as malformed input.
			  if (resourceUri.getRequestType() != IOslcServiceUri.RequestType.RESOURCE) {
				  throw new OslcInvalidXMLException("invalid link" + resourceUri);
			  }
			  details.addUUIDs[i] = resourceUri.getItemId().getUuidValue();
		  }
	  }

	  // Find all your s, p, anything pairs that are in the "existing" model, but not in the "update" model
	  Model removeUUIDsModel = existingUUIDsModel.difference(newUUIDsModel);
	  // Get the object as pass that into OslcService.createUri and then get the UUID and put it on the list
	  List<Statement> removeUUIDsStmts = removeUUIDsModel.listStatements(resource, property, (RDFNode)null).toList();
	  details.removeUUIDs = new String[removeUUIDsStmts.size()];
	  for (int i = 0; i < removeUUIDsStmts.size(); i++) {
		  Statement stmt = removeUUIDsStmts.get(i);
		  String resourceUriStr = stmt.getResource().getURI();
		  if (resourceUriStr != null) {
			  IOslcServiceUri resourceUri = oslcSvc.createUri(resourceUriStr);
			  if (resourceUri.getRequestType() != IOslcServiceUri.RequestType.RESOURCE) {
				  throw new OslcInvalidXMLException("invalid link" + resourceUri);
			  }
			  details.removeUUIDs[i] = resourceUri.getItemId().getUuidValue();
		  }
	  }

	  return details;
  }

  
  /**
   * Resolves a contributor from the statement object, either as a contributor URI or as an inline
   * foaf description. Returns null when the inline form lacks a foaf:Person or foaf:account, or
   * when the lookup finds nothing.
   */
  protected IContributorHandle getContributor(Statement statment) throws TeamRepositoryException
  {
    IContributorService contribSvc = (IContributorService) getService(IContributorService.class);
    IContributorHandle contributor = null;
    RDFNode rdfNode = statment.getObject();
    if(rdfNode.isURIResource())
    {
      String contributorUri = rdfNode.asResource().getURI();
      contributor = contribSvc.getContributorForURI(contributorUri);
    }
    else
    {
      // inline definition of the contributor
      Model model = statment.getModel();
      Resource resource = rdfNode.asResource();
      Property personProperty = model.createProperty("http://xmlns.com/foaf/0.1/", "Person");
      StmtIterator personIter = model.listStatements(resource, personProperty, (RDFNode)null);
      // Only the first Person and the first account are used, and any further ones are ignored.
      if(personIter.hasNext())
      {
        Resource personResource = personIter.next().getResource();
        Property accountProperty = model.createProperty("http://xmlns.com/foaf/0.1/", "account");
        StmtIterator accountIter = model.listStatements(personResource, accountProperty, (RDFNode)null);
        if(accountIter.hasNext())
        {
          Statement accountStatement = accountIter.next();
          String userId = accountStatement.getString();
          contributor = contribSvc.fetchContributorByUserId(userId);
        }
      }
    }
    
    return contributor;
  }
  
  @SuppressWarnings("deprecation")
  protected void addContributorToResource(Resource resource, Model model, Property property, IContributorHandle contributor)
    throws TeamRepositoryException 
  {
    // A null contributor adds nothing, so optional contributor fields are skipped silently.
    if (contributor != null)
    {
      IContributorService contribSvc = (IContributorService) getService(IContributorService.class);
      String contributorUri = contribSvc.getURIForContributor(contributor);
      Resource contributorResource = model.createResource(contributorUri);
      resource.addProperty(property, contributorResource);
    }
  }
  
  
  /**
   * Collects category UUIDs from the per-type rqm:categoryX properties, then merges in those from
   * the legacy singular rqm:category property without adding duplicates. Any failure while
   * resolving a category is rethrown as OslcInvalidXMLException.
   */
  protected List<String> getCategoryUUIDs(Resource resource, IProjectAreaHandle projectArea,
      String categoryScope, IQueryService querySvc, IIntegrationService integrationSvc, ICategoryTypeRestService categoryTypeRestService) throws OslcLifecycleOperationException, TeamRepositoryException
  {
    List<String> categoryUUIDs = new ArrayList<String>();
    
    //get list of supported categories for this scope
    ICategoryTypeRestService.ParamsGetCategoryTypes categoryTypeGetParams = new ICategoryTypeRestService.ParamsGetCategoryTypes();
    categoryTypeGetParams.processAreaUUID = projectArea.getItemId().getUuidValue();
    categoryTypeGetParams.itemType = categoryScope;
    ICategoryType[] categoryTypes = categoryTypeRestService.getCategoryTypes(categoryTypeGetParams);
    for(ICategoryType type: categoryTypes)
    {
      // each category type is read from its own dynamic categoryX property
      Model model = resource.getModel();
      // The property name embeds the category type's UUID, so only types returned for this scope
      // and project area are read.
      Property p = model.createProperty("http://galbenia.net/ns/qm/rqm#", "category" + type.getItemId().getUuidValue());
      List<Statement> statements = model.listStatements(resource, p, (RDFNode)null).toList();
      Resource categoryResource = null;
      for(Statement statement: statements)
      {
    	  try
    	  {
    	        categoryResource = statement.getObject().asResource();
	          if(categoryResource.isURIResource()) 
	          {
	            URI uri = URI.create(categoryResource.getURI());
	            IIntegrationServiceURI categoryUri = integrationSvc.resolveHref(uri);
	            IItemHandle categoryHandle = integrationSvc.resolve(categoryUri);
	            categoryUUIDs.add(categoryHandle.getItemId().getUuidValue());
	          }
	          else
	          {
	            //inline category case
	            // support a minimal definition of a Category here
	            //<dcterms:title> and <dcterms:subject>
	            Property titleProperty = model.createProperty("http://purl.org/dc/terms/", "title");
	            StmtIterator iter = model.listStatements(categoryResource, titleProperty, (RDFNode)null);
	            if(!iter.hasNext())
	            {
	              throw new OslcInvalidXMLException("Category is missing a dcterms:title property");
	            }
	            // For an inline category, dcterms:title holds the category type name and
	            // dcterms:subject holds the category value.
	            String categoryType = iter.next().getString();
	            
	            Property subjectProperty = model.createProperty("http://purl.org/dc/terms/", "subject");
	            iter = model.listStatements(categoryResource, subjectProperty, (RDFNode)null);
	            if(!iter.hasNext())
	            {
	              throw new OslcInvalidXMLException("Category is missing a dcterms:subject property");
	            }
	
	            String categoryValue = iter.next().getString();
	            //search for the category based on the type and value
	            if(categoryType == null || categoryValue == null)
	            {
	              throw new OslcInvalidXMLException("category properties must either provide a resource URL or an inline Category resource with a dcterms:title and dcterms:subject");
	            }
	            //lookup category based on the value
	            BaseCategoryQueryModel.CategoryQueryModel queryModel = BaseCategoryQueryModel.CategoryQueryModel.ROOT;
	            IItemQuery query = (IItemQuery)IItemQuery.FACTORY.newInstance(queryModel);
	            // The category type must either have this exact scope, or be the global type whose
	            // scope name equals the artifact type name. Arguments bind in order: project area,
	            // scope, "Global", artifact type name, then the type and value added below.
	            IPredicate predicate = queryModel.projectArea()._eq(query.newItemHandleArg())._and(queryModel.categoryType().scope()._eq(query.newStringArg())._or(queryModel.categoryType().scope()._eq(query.newStringArg())._and(queryModel.categoryType().globalScope().name()._eq(query.newStringArg()))));
	            List<Object> params = new ArrayList<Object>();
	            params.add(projectArea);
	            params.add(categoryScope);
	            //global scope name
	            params.add("Global");
	            params.add(IColumnMappingService.ArtifactType.getType(categoryScope).name());
	            predicate = predicate._and(queryModel.categoryType().name()._eq(query.newStringArg()))._and(queryModel.name()._eq(query.newStringArg()));
	            params.add(categoryType);
	            params.add(categoryValue);
	            query.filter(predicate);
	            query.distinct();
	      
	            // If several categories match, the first handle is taken.
	            IItemQueryPage page = querySvc.queryItems(query, params.toArray(new Object[params.size()]), Integer.MAX_VALUE);
	            if (page.getResultSize() == 0)
	            {
	              throw new OslcInvalidXMLException("the referenced category does not exist in the project area");
	            }
	            categoryUUIDs.add(page.handlesAsArray()[0].getItemId().getUuidValue());
	          }
	        }
	        catch (Exception e)
	        {
	          // This also wraps the OslcInvalidXMLExceptions thrown above, so the caller sees the
	          // generic message with the specific one kept as the cause.
	          throw new OslcInvalidXMLException("category properties must either provide a resource URL or an inline Category resource with a dcterms:title and dcterms:subject", e);
	        }
      }
    }
    
    //legacy compatibility
    List<String> legacyCategoryUUIDs = getCategoryUUIDsLegacy(resource, projectArea, categoryScope, querySvc, integrationSvc);
    // getCategoryUUIDsLegacy never returns null, so this branch always runs. Both returns give the
    // same list.
    if (legacyCategoryUUIDs != null)
    {
      for (String legacyCategoryUUID : legacyCategoryUUIDs)
      {
        if (!categoryUUIDs.contains(legacyCategoryUUID))
        categoryUUIDs.add(legacyCategoryUUID);
      }
      return categoryUUIDs;
    }
    //end legacy
    
    return categoryUUIDs;
  }
  
  //compatibility code to support the category (singular property) model
  private List<String> getCategoryUUIDsLegacy(Resource resource, IProjectAreaHandle projectArea,
      String categoryScope, IQueryService querySvc, IIntegrationService integrationSvc) throws OslcLifecycleOperationException, TeamRepositoryException
  {
    Model model = resource.getModel();
    Property p = model.createProperty("http://galbenia.net/ns/qm/rqm#", "category");
    List<Statement> statements = model.listStatements(resource, p, (RDFNode)null).toList();
    
    List<String> categoryUUIDs = new ArrayList<String>();
    
    BaseCategoryQueryModel.CategoryQueryModel queryModel = BaseCategoryQueryModel.CategoryQueryModel.ROOT;
    
    for(Statement statement: statements)
    {
      List<Object> params = new ArrayList<Object>();

      IItemQuery query = (IItemQuery)IItemQuery.FACTORY.newInstance(queryModel);
      // The same scope predicate as in getCategoryUUIDs, with parameters in the same order. It is
      // built fresh for each statement because each one appends its own terms.
      IPredicate predicate = queryModel.projectArea()._eq(query.newItemHandleArg())._and(queryModel.categoryType().scope()._eq(query.newStringArg())._or(queryModel.categoryType().scope()._eq(query.newStringArg())._and(queryModel.categoryType().globalScope().name()._eq(query.newStringArg()))));
      params.add(projectArea);
      params.add(categoryScope);
      //global scope name
      params.add("Global");
      params.add(IColumnMappingService.ArtifactType.getType(categoryScope).name());
      
      Resource categoryResource = null;
      try
      {
        categoryResource = statement.getObject().asResource();
        if(categoryResource.isURIResource()) 
        {
          URI uri = URI.create(categoryResource.getURI());
          IIntegrationServiceURI categoryUri = integrationSvc.resolveHref(uri);
          IItemHandle categoryHandle = integrationSvc.resolve(categoryUri);

          // For a URI reference, the query checks that the resolved category lies within this
          // project area and scope, instead of accepting it outright.
          predicate = predicate._and(queryModel._eq(query.newItemHandleArg()));
          params.add(categoryHandle);
        }
        else
        {
          //inline category case
          // support a minimal definition of a Category here
          //<dcterms:title> and <dcterms:subject>
          Property titleProperty = model.createProperty("http://purl.org/dc/terms/", "title");
          StmtIterator iter = model.listStatements(categoryResource, titleProperty, (RDFNode)null);
          if(!iter.hasNext())
          {
            throw new OslcInvalidXMLException("Category is missing a dcterms:title property");
          }
          String categoryType = iter.next().getString();
          
          Property subjectProperty = model.createProperty("http://purl.org/dc/terms/", "subject");
          iter = model.listStatements(categoryResource, subjectProperty, (RDFNode)null);
          if(!iter.hasNext())
          {
            throw new OslcInvalidXMLException("Category is missing a dcterms:subject property");
          }

          String categoryValue = iter.next().getString();
          //search for the category based on the type and value
          if(categoryType == null || categoryValue == null)
          {
            throw new OslcInvalidXMLException("category properties must either provide a resource URL or an inline Category resource with a dcterms:title and dcterms:subject");
          }
          //lookup category based on the value
          predicate = predicate._and(queryModel.categoryType().name()._eq(query.newStringArg()))._and(queryModel.name()._eq(query.newStringArg()));
          params.add(categoryType);
          params.add(categoryValue);
        }
      }
      catch (Exception e)
      {
        throw new OslcInvalidXMLException("category properties must either provide a resource URL or an inline Category resource with a dcterms:title and dcterms:subject", e);
      }
      query.filter(predicate);
      query.distinct();
      
      IItemQueryPage page = querySvc.queryItems(query, params.toArray(new Object[params.size()]), Integer.MAX_VALUE);
      if (page.getResultSize() == 0)
      {
        throw new OslcInvalidXMLException("the referenced category does not exist in the project area");
      }
      categoryUUIDs.add(page.handlesAsArray()[0].getItemId().getUuidValue());
    }
    
    return categoryUUIDs;
  }
  
	/**
	 * Does nothing when PLE is off. Otherwise it joins namespace and local name to form the full
	 * property URI that LinkIndexUtil checks.
	 */
	protected void checkForUnsupportedLinkTypeInRequestModelIfPLEEnabled(boolean isPLEEnabledForProjectArea, Property property,
			IOslcServiceUri uri) throws OslcUnsupportedLinkTypeException, OlscMissingConfigurationRequestException {
		if (isPLEEnabledForProjectArea) {
			String fullPropertyName = property.getNameSpace() + property.getLocalName();
			checkForLinkTypePropertyIfPLEEnabled(uri, fullPropertyName);
		}
	}
	
	protected void checkForLinkTypePropertyIfPLEEnabled(IOslcServiceUri uri, String fullPropertyName) throws OslcUnsupportedLinkTypeException, OlscMissingConfigurationRequestException {

        //only local link types are supported
        if (LinkIndexUtil.isValidLinkType(fullPropertyName) && !LinkIndexUtil.isLocalLinkType(fullPropertyName)) {
            throw new OslcUnsupportedLinkTypeException(Messages.getClientString("LifecycleManagerPropertyUnsupported", new Object[]{fullPropertyName}), fullPropertyName);
        }
	}
	
	/**
	 * Checks if the request contains properties that cannot be mapped to link types correctly
	 * @param uri
	 * @param propertyList
	 * @param stmtIter the top level statement to be added
	 * @throws OslcUnsupportedLinkTypeException
	 * @throws OslcLifecycleOperationException 
	 */
	public void checkForUnsupportedLinkTypeIfPLEEnabled
		(boolean isPLEEnabledOnProjectArea, IOslcPropertyList propertyList, StmtIterator stmtIter, IOslcServiceUri uri) throws OslcUnsupportedLinkTypeException, OslcLifecycleOperationException, OlscMissingConfigurationRequestException
	{

		// With PLE off, nothing is checked, and stmtIter is not consumed.
		if (isPLEEnabledOnProjectArea)
		{

			if(null != propertyList && !propertyList.isEmpty()){

				//check if any of the properties in the propertyList is a unsupported LinkType of PLE is enabled
				for (IOslcProperty property : propertyList)
				{
					String prefixedName = property.getPrefixedName();
					if (!property.isWildcard()){
						//eg: oslc_config:<Property Name>
						int colonIndex = prefixedName.indexOf(':');
						// If there is no colon, colonIndex is -1, so the whole name is used as the
						// local part and the prefix is empty.
						String propertyName = prefixedName.substring(colonIndex + 1);
						String namespaceUri = OslcNamespacePrefixMapper.getNamespaceUri(prefixedName.substring(0, colonIndex));
	
						String fullPropertyName = namespaceUri + propertyName;
						checkForLinkTypePropertyIfPLEEnabled(uri, fullPropertyName);
					}
					
					IOslcPropertyList nestedPropertyList = property.getNestedProperties();
					if (null != nestedPropertyList)
					{
						// Nested property lists are checked by the manager that owns that
						// property. A nested list on a property without a manager is an error.
						IOslcLifecycleManager<?> oslcLifecycleManager = this.getPropertyLifecycleManager(prefixedName);
						if (oslcLifecycleManager != null)
						{
							oslcLifecycleManager.checkForUnsupportedLinkTypeIfPLEEnabled(isPLEEnabledOnProjectArea, nestedPropertyList, stmtIter, uri);
						}
						else
						{
							throw new OslcLifecycleOperationException( Messages.getClientString("LifecycleManagerInvalidProperty", new Object[]{property}));
						}
					}
				}
			}
			
			// This consumes stmtIter, so the caller cannot reuse it afterwards.
			while (stmtIter.hasNext())
      {
				Statement stmt = stmtIter.next();
        Property property = stmt.getPredicate(); 
	
        checkForUnsupportedLinkTypeInRequestModelIfPLEEnabled(isPLEEnabledOnProjectArea, property, uri);
	   }
		}
	}
	
	/**
	 * Unknown properties are only logged, not rejected. Only a nested list on a property without a
	 * manager throws an error. A null list passes.
	 */
	public void validatePropertyList(IOslcServiceUri uri, IOslcPropertyList propertyList, Model model) throws OslcLifecycleOperationException {
		if (null == propertyList) {
			return;
		}
		
		Set<String> customAttrPropsSet = getCustomAttrPropsSet(uri, model);

		for (IOslcProperty property : propertyList) {
			String propertyName = property.getPrefixedName();
			// Custom attribute names are accepted as well as the properties the subclass supports.
			// Wildcards are never checked.
			if (!property.isWildcard() && !isSupportedProperty(propertyName) && !customAttrPropsSet.contains(propertyName)) {
				getLog().info(Messages.getClientString("LifecycleManagerInvalidProperty", new Object[]{property}));
			}
			IOslcPropertyList nestedPropertyList = property.getNestedProperties();
			if (null != nestedPropertyList) {
				IOslcLifecycleManager<?> oslcLifecycleManager = this.getPropertyLifecycleManager(propertyName);
				if (oslcLifecycleManager != null) {
					oslcLifecycleManager.validatePropertyList(uri, nestedPropertyList, model);
				} else {
					throw new OslcLifecycleOperationException( Messages.getClientString("LifecycleManagerInvalidProperty", new Object[]{property}));
				}
			}
		}
	}

	/**
	 * Default is null. Subclasses override this to give their renderer properties.
	 */
	public String[] getPropertiesForOslcRenderer() {
		return null;
	}

	public IOslcPropertyList getPartialPropertyList() {
		return null;
	}

	// Builds the set of prefixed property names for the project area's non-archived custom
	// attributes in this resource's scope, each formed from the shape's namespace prefix and the
	// attribute UUID. The set is empty when the resource type has no scope or no attributes exist.
	protected Set<String> getCustomAttrPropsSet(IOslcServiceUri uri, Model model) throws OslcLifecycleOperationException {
		Set<String> propsSet = new HashSet<String>();
		ItemScope scope = getItemScope();
		if (scope != null) {
			ICustomAttributeRestService.ParamsGetCustomAttributes getParams = new ICustomAttributeRestService.ParamsGetCustomAttributes();
			IProjectAreaHandle projectAreaHandle = uri.getProjectAreaHandle();
			getParams.processAreaUUID = projectAreaHandle.getItemId();
			getParams.scope = scope.getName();
			getParams.includeArchived = false;
			ICustomAttributeRestService attrRestSvc = (ICustomAttributeRestService) getService(ICustomAttributeRestService.class);
			try {
				ICustomAttribute[] attributes = attrRestSvc.getCustomAttributes(getParams);
				// The namespace prefix is only looked up when there is at least one attribute to
				// name.
				if (attributes.length > 0) {
					String customAttributeNSPrefix = getResourceShapeNSPrefix(uri, model);
					for (ICustomAttribute attribute : attributes) {
						propsSet.add(CustomAttributeUtil.getCustomAttributePropertyIdentifier(customAttributeNSPrefix, attribute.getItemId().getUuidValue()));
					}
				} else {
					return propsSet;
				}
			} catch (TeamRepositoryException e) {
				// The message includes the item type name and project area UUID so the failing
				// lookup can be identified from the error alone.
				String msg = Messages.getClientString("LifecycleManagerCustomAttributesGetError", new Object[]{uri.getItemType().getName(), projectAreaHandle.getItemId().getUuidValue()});
				throw new OslcLifecycleOperationException(msg, e);
			}
		}
		return propsSet;
	}

	protected ItemScope getItemScope() {
		String resourceName = UriUtils.getResourceName(getResourceType());
		if ("TestPlan".equals(resourceName)) {
			return ItemScope.TEST_PLAN_LITERAL;
		} else if ("TestCase".equals(resourceName)) {
			return ItemScope.TEST_CASE_LITERAL;
		} else if ("TestScript".equals(resourceName)) {
			return ItemScope.TEST_SCRIPT_LITERAL;
		} else if ("TestScriptStep".equals(resourceName) || "TestScriptStepResult".equals(resourceName)) {
			// TestScriptStepResult shares the MANUAL_STEP scope with TestScriptStep
			return ItemScope.MANUAL_STEP_LITERAL;
		} else if ("TestSuite".equals(resourceName)) {
			return ItemScope.TEST_SUITE_LITERAL;
		} else if ("TestExecutionRecord".equals(resourceName) || "AutomationPlan".equals(resourceName)) {
			return ItemScope.TESTCASE_EXECUTIONRECORD_LITERAL;
		} else if ("TestSuiteExecutionRecord".equals(resourceName)) {
			return ItemScope.TESTSUITE_EXECUTIONRECORD_LITERAL;
		} else if ("TestResult".equals(resourceName) || "AutomationResult".equals(resourceName)) {
			return ItemScope.TESTCASE_RESULT_LITERAL;
		} else if ("TestSuiteResult".equals(resourceName)) {
			return ItemScope.TESTSUITE_RESULT_LITERAL;
		}

		// Any other resource name has no custom attribute scope; callers such as
		// getCustomAttrPropsSet then return an empty set.
		return null;
	}

	protected ITestcaseExecutionRecord getTestExecutionRecord(IOslcServiceUri uri) throws TeamRepositoryException {
		IRepositoryItemService repositoryItemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
		ITestcaseExecutionRecordHandle terHandle = (ITestcaseExecutionRecordHandle) ITestcaseExecutionRecord.ITEM_TYPE.createItemHandle(uri.getItemId(), uri.getStateId());
		ITestcaseExecutionRecord ter = null;
		try {
			// Without a state id the current item is fetched; with one, that specific historical
			// state is fetched instead.
			if (uri.getStateId() == null) {
				ter = (ITestcaseExecutionRecord) repositoryItemService.fetchItem(terHandle, IRepositoryItemService.COMPLETE);
			} else {
				ter = (ITestcaseExecutionRecord) repositoryItemService.fetchState(terHandle, IRepositoryItemService.COMPLETE);
			}
		} catch (ClassCastException cce) {
			throw new TeamRepositoryException(cce);
		}
		// A missing record is reported as not found rather than returned as null, so callers never
		// have to null-check the result.
		if (ter == null) {
			throw new ItemNotFoundException("TestExecutionRecord not found with id " + uri.getItemId());
		}
		// Archived records are refused unless they were cloned for a snapshot, so snapshot copies
		// stay readable even though they carry the archived flag.
		if (ter.isArchived() && !ter.isClonedForSnapshot()) {
			throw new ItemArchivedDeletedException("TestExecutionRecord is archived and cannot be retrieved from this request type.");
		}
		return ter;
	}

	protected boolean checkProperty(Model m, Property p, Set<String> customAttrPropsSet) {
		String namespace = p.getNameSpace();
		String name = p.getLocalName();
		// The mapper's preferred prefix wins over the model's own prefix, so a property is checked
		// under the mapper's prefix even when the incoming document declared a different one. If
		// neither source knows the namespace, the name is built with the text "null" as its prefix
		// and will not match a supported property.
		String prefix = prefixMapper.getPreferredPrefix(namespace, namespace, true);
		if (prefix == null)
			prefix = m.getNsURIPrefix(namespace);
		StringBuilder fullPropName = new StringBuilder();
		fullPropName.append(prefix);
		fullPropName.append(":");
		fullPropName.append(name);

		// Properties in the RDF namespace (such as rdf:type) are always accepted; any other
		// property must be either a supported prefixed name or one of the custom attribute
		// identifiers, otherwise it is logged and rejected.
		if (!"http://www.w3.org/1999/02/22-rdf-syntax-ns#".equals(namespace) && !isSupportedProperty(fullPropName.toString()) && !customAttrPropsSet.contains(fullPropName.toString())) {
			getLog().info(Messages.getClientString("LifecycleManagerInvalidProperty", new Object[]{fullPropName.toString()}));
			return false;
		}
		return true;
	}

	protected void addLinkLabel(Statement linkStatement, String label, Model model) {
		// Blank or whitespace-only labels add nothing. A non-blank label is HTML-unescaped and
		// attached as dcterms:title on a reified copy of the link statement, so the title
		// describes the link rather than the linked resource.
		if (label != null && label.trim().length() >= 1) {
			Property titleProperty = model.createProperty("http://purl.org/dc/terms/", "title");
			ReifiedStatement reifiedStatement = linkStatement.createReifiedStatement();
			reifiedStatement.addProperty(titleProperty, model.createTypedLiteral(StringEscapeUtils.unescapeHtml4(label)));
		}
	}

	// Reads the resource and returns the URIs of every object of the named qm property on it, in
	// the model's listing order; the array is empty when there are none.
	@SuppressWarnings("unchecked")
	protected String[] getCRLinks(IOslcServiceUri uri, String linkProperty) throws OslcLifecycleOperationException, TeamRepositoryException {
		Resource resource = (Resource) read(uri, false);
		Model model = resource.getModel();
		Property p = model.createProperty("http://open-services.net/ns/qm#", linkProperty);
		List<Statement> crStatements = model.listStatements(resource, p, (RDFNode) null).toList();
		String[] wiRefs = new String[crStatements.size()];
		if (crStatements.size() > 0) {
			for (int i = 0; i < crStatements.size(); i++) {
				Statement stmt = crStatements.get(i);
				// getResource assumes each object is a resource; a literal value here would fail
				// instead of being skipped.
				wiRefs[i] = stmt.getResource().getURI();
			}
		}
		return wiRefs;
	}

	// Removes the given change request links through the CM integration service, then records one
	// audit event per removed URI. An empty array does nothing and makes no service calls.
	protected void deleteCmIntegrationCRLinks(IItemHandle itemHandle, String linkType, String linkProperty, String[] wiRefs) throws OslcLifecycleOperationException, TeamRepositoryException {
		if (wiRefs.length > 0) {
			ICmIntegrationRestService cmIntSvc = (ICmIntegrationRestService) getService(ICmIntegrationRestService.class);
			IAuditEventService auditSvc = (IAuditEventService) getService(IAuditEventService.class);
			String itemUUID = itemHandle.getItemId().getUuidValue();
			ICmIntegrationRestService.ParamsPostDeleteLink deleteParms = new ICmIntegrationRestService.ParamsPostDeleteLink();
			deleteParms.itemIdOrURI = itemUUID;
			deleteParms.linkType = linkType;
			deleteParms.defectURIArray = wiRefs;
			try {
				// All links are deleted in one call before any audit event is written, so a failed
				// delete leaves no audit entries behind. A failure while writing audit events
				// after a successful delete is also reported as a lifecycle failure.
				cmIntSvc.postDeleteLink(deleteParms);
				for (String uri : wiRefs) {
					String eventS = Messages.getServerString("LifecycleManagerClearedLink", new Object[]{linkType, uri});
					auditSvc.createEvent(itemHandle, eventS);
				}
			} catch (Exception e) {
				getLog().debug("failed to delete " + linkProperty + " change request link");
				getLog().debug(itemHandle.getItemType().getName() + " UUID: " + itemUUID);
				for (String wiRef : wiRefs) {
					getLog().debug(linkProperty + " URI: " + wiRef);
				}

				throw new OslcLifecycleOperationException(e);
			}
		}
	}

	// A resource shape includes titles and descriptions for all locales; a creation shape omits
	// them.
	public Model getResourceShape(IOslcServiceUri resourceShapeUri) {
		return getResourceShape(resourceShapeUri, true);
	}

	public Model getCreationShape(IOslcServiceUri creationShapeUri) {
		return getResourceShape(creationShapeUri, false);
	}

	protected String createComponentResourceShapeUri() {
		return ConfigUtil.getInstanceShapePath(getPublicRepositoryURL(), "com.ibm.team.vvc.Component");
	}

	protected String createResourceShapeUri(IProjectAreaHandle projectAreaHandle, IItemType itemType) {
		return getOslcService().createResourceShapeUri(projectAreaHandle, itemType);
	}

	protected String createResourceShapeUri(IOslcServiceUri uri) {
		return createResourceShapeUri(uri.getProjectAreaHandle(), uri.getItemType());
	}

	protected String createCustomAttributeResourceShapeUri(IProjectAreaHandle projectAreaHandle, IItemType itemType, String attributeId) {
		// The attribute shape URI is the item type's shape URI with the attribute id as fragment.
		// For example, shape ".../shape/testcase" and attribute "a1" give ".../shape/testcase#a1".
		return new StringBuilder(String.valueOf(createResourceShapeUri(projectAreaHandle, itemType))).append("#").append(attributeId).toString();
	}

	// Builds the top-level shape resource in a fresh default model. The unlocalized title and
	// description are added first, followed by one language-tagged literal per locale when
	// requested. Locale entries marked as missing are skipped.
	protected Resource createResourceShapeResource(IOslcServiceUri resourceShapeRequestUri, boolean includeMultiLanguage) {
		IProcessServerService processService = (IProcessServerService) getService(IProcessServerService.class);
		Model model = RdfUtils.getDefaultModel();
		Resource resourceShapeResource = model.createResource(resourceShapeRequestUri.toString());

		resourceShapeResource.addProperty(RDF.type, model.createResource("http://open-services.net/ns/core#ResourceShape"));
		String resourceType = getResourceType();
		if (resourceType != null) {
			resourceShapeResource.addProperty(model.createProperty("http://open-services.net/ns/core#", "describes"), model.createResource(resourceType));
		}

		// When the resource type is null, no describes triple is written, but the title and
		// description lookups still run with the null type's resource name.
		String title = Messages.getClientString("ResourceShape", UriUtils.getResourceName(resourceType), null, "title");
		if (!Messages.isMissingResourceValue(title)) {
			resourceShapeResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "title"), title);
		}

		if (includeMultiLanguage) {
			HashMap<Locale, String> localizedTitles = Messages.getStringForAllLocales("ResourceShape", UriUtils.getResourceName(resourceType), null, null, "title", new Object[0]);
			for (Locale locale : localizedTitles.keySet()) {
				String localedTitle = localizedTitles.get(locale);
				if (!Messages.isMissingResourceValue(localedTitle)) {
					resourceShapeResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "title"), model.createLiteral(localedTitle, locale.toLanguageTag()));
				}
			}
		}

		String description = Messages.getClientString("ResourceShape", UriUtils.getResourceName(resourceType), null, null, "description");
		if (!Messages.isMissingResourceValue(description)) {
			resourceShapeResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "description"), description);
		}
		if (includeMultiLanguage) {
			HashMap<Locale, String> localizedDescriptions = Messages.getStringForAllLocales("ResourceShape", UriUtils.getResourceName(resourceType), null, null, "description", new Object[0]);
			for (Locale locale : localizedDescriptions.keySet()) {
				String localedDescription = localizedDescriptions.get(locale);
				if (!Messages.isMissingResourceValue(localedDescription)) {
					resourceShapeResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "description"), model.createLiteral(localedDescription, locale.toLanguageTag()));
				}
			}
		}

		// The service provider link is optional; if it cannot be derived, the shape is still
		// returned without it.
		try {
			resourceShapeResource.addProperty(model.createProperty("http://open-services.net/ns/core#", "serviceProvider"), model.createResource(getOslcService().getServiceProviderUri(resourceShapeRequestUri).toString()));
		} catch (Exception e) {
			// Soft Error don't write service provider if we cannot derive it.
		}

		// The access context is also optional. A failure here only appears in the debug log and
		// never stops the shape from being built.
		try {
			addProjectAccessContextToResource(resourceShapeRequestUri, resourceShapeResource, processService);
		} catch (Exception e) {
			if (getLog().isDebugEnabled()) {
				getLog().debug("Failed to  add acc:accessContext " + e.getMessage(), e);
			}
		}

		return resourceShapeResource;
	}

	// Like createResourceShapeResource, but adds to a caller-supplied model and leaves out the
	// service provider and access context.
	protected Resource createLocalResourceShapeResource(String resourceShapeRequestUri, Model model, String resourceType, boolean includeMultiLanguage) {
		Resource localResourceShapeResource = model.createResource(resourceShapeRequestUri);
		localResourceShapeResource.addProperty(RDF.type, model.createResource("http://open-services.net/ns/core#ResourceShape"));
		if (resourceType != null) {
			localResourceShapeResource.addProperty(model.createProperty("http://open-services.net/ns/core#", "describes"), model.createResource(resourceType));
		}

		String resourceName = UriUtils.getResourceName(resourceType);
		String title = Messages.getClientString("ResourceShape", resourceName, null, "title");
		if (!Messages.isMissingResourceValue(title)) {
			localResourceShapeResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "title"), title);
		}
		if (includeMultiLanguage) {
			HashMap<Locale, String> localizedTitles = Messages.getStringForAllLocales("ResourceShape", resourceName, null, null, "title", new Object[0]);
			for (Locale locale : localizedTitles.keySet()) {
				String localedTitle = localizedTitles.get(locale);
				if (!Messages.isMissingResourceValue(localedTitle)) {
					localResourceShapeResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "title"), model.createLiteral(localedTitle, locale.toLanguageTag()));
				}
			}
		}

		// The description lookup uses the four-argument form, while createResourceShapeResource
		// uses the five-argument form with an extra null.
		String description = Messages.getClientString("ResourceShape", UriUtils.getResourceName(resourceType), null, "description");
		if (!Messages.isMissingResourceValue(description)) {
			localResourceShapeResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "description"), description);
		}
		if (includeMultiLanguage) {
			HashMap<Locale, String> localizedDescriptions = Messages.getStringForAllLocales("ResourceShape", UriUtils.getResourceName(resourceType), null, null, "description", new Object[0]);
			for (Locale locale : localizedDescriptions.keySet()) {
				String localedDescription = localizedDescriptions.get(locale);
				if (!Messages.isMissingResourceValue(localedDescription)) {
					localResourceShapeResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "description"), model.createLiteral(localedDescription, locale.toLanguageTag()));
				}
			}
		}

		return localResourceShapeResource;
	}

	// This chain of overloads fills the omitted arguments with defaults (null representation,
	// range, value shape, default value, allowed values and names; not hidden) and delegates to
	// the fullest form.
	protected void createResourceShapeProperty(boolean includeMultiLanguage, Resource resourceShapeResource, String prefixedName, String occursUri, boolean isReadOnly, String valueTypeUri) {
		// Default representation to null
		this.createResourceShapeProperty(includeMultiLanguage, resourceShapeResource, prefixedName, occursUri, isReadOnly, valueTypeUri, (String) null);
	}

	protected void createResourceShapeProperty(boolean includeMultiLanguage, Resource resourceShapeResource, String prefixedName, String occursUri, boolean isReadOnly, String valueTypeUri, String representationUri) {
		// Default range to null
		this.createResourceShapeProperty(includeMultiLanguage, resourceShapeResource, prefixedName, occursUri, isReadOnly, valueTypeUri, representationUri, (String) null);
	}

	protected void createResourceShapeProperty(boolean includeMultiLanguage, Resource resourceShapeResource, String prefixedName, String occursUri, boolean isReadOnly, String valueTypeUri, String representationUri,
			String rangeUri) {
		// Default as visible
		this.createResourceShapeProperty(includeMultiLanguage, resourceShapeResource, prefixedName, occursUri, isReadOnly, valueTypeUri, representationUri, rangeUri, false);
	}

	protected void createResourceShapeProperty(boolean includeMultiLanguage, Resource resourceShapeResource, String prefixedName, String occursUri, boolean isReadOnly, String valueTypeUri, String representationUri,
			String rangeUri, boolean isHidden) {
		// Default value shape to null
		this.createResourceShapeProperty(includeMultiLanguage, resourceShapeResource, prefixedName, occursUri, isReadOnly, valueTypeUri, representationUri, rangeUri, isHidden, (String) null);
	}

	protected void createResourceShapeProperty(boolean includeMultiLanguage, Resource resourceShapeResource, String prefixedName, String occursUri, boolean isReadOnly, String valueTypeUri, String representationUri,
			String rangeUri, boolean isHidden, String valueShapeUri) {
		this.createResourceShapeProperty(includeMultiLanguage, resourceShapeResource, prefixedName, occursUri, isReadOnly, valueTypeUri, representationUri, rangeUri, isHidden, valueShapeUri, (String) null);
	}

	protected void createResourceShapeProperty(boolean includeMultiLanguage, Resource resourceShapeResource, String prefixedName, String occursUri, boolean isReadOnly, String valueTypeUri, String representationUri,
			String rangeUri, boolean isHidden, String valueShapeUri, String localResourceName) {
		this.createResourceShapeProperty(includeMultiLanguage, resourceShapeResource, prefixedName, occursUri, isReadOnly, valueTypeUri, representationUri, rangeUri, isHidden, valueShapeUri, (Object) null, (Object[]) null,
				localResourceName);
	}

	protected void createResourceShapeProperty(boolean includeMultiLanguage, Resource resourceShapeResource, String prefixedName, String occursUri, boolean isReadOnly, String valueTypeUri, String representationUri,
			String rangeUri, boolean isHidden, String valueShapeUri, String localResourceName, String resourceName) {
		this.createResourceShapeProperty(includeMultiLanguage, resourceShapeResource, prefixedName, occursUri, isReadOnly, valueTypeUri, representationUri, rangeUri, isHidden, valueShapeUri, (Object) null, (Object[]) null,
				localResourceName, resourceName, (String) null);
	}

	protected void createResourceShapeProperty(boolean includeMultiLanguage, Resource resourceShapeResource, String prefixedName, String occursUri, boolean isReadOnly, String valueTypeUri, String representationUri,
			String rangeUri, boolean isHidden, String valueShapeUri, Object defaultValue, Object[] allowedValues) {
		this.createResourceShapeProperty(includeMultiLanguage, resourceShapeResource, prefixedName, occursUri, isReadOnly, valueTypeUri, representationUri, rangeUri, isHidden, valueShapeUri, defaultValue, allowedValues,
				(String) null);
	}

	// In this overload the predefined title comes right after prefixedName but is passed last to
	// the full form, with the local and resource names left null.
	protected void createResourceShapeProperty(boolean includeMultiLanguage, Resource resourceShapeResource, String prefixedName, String predefinedTitle, String occursUri, boolean isReadOnly, String valueTypeUri,
			String representationUri, String rangeUri, boolean isHidden, String valueShapeUri, Object defaultValue, Object[] allowedValues) {
		this.createResourceShapeProperty(includeMultiLanguage, resourceShapeResource, prefixedName, occursUri, isReadOnly, valueTypeUri, representationUri, rangeUri, isHidden, valueShapeUri, defaultValue, allowedValues,
				(String) null, (String) null, predefinedTitle);
	}

	/**
	 * Convenience overload that passes a null resource name and title, so the resource name is
	 * derived and the title comes from messages.
	 */
	protected void createResourceShapeProperty(boolean includeMultiLanguage, Resource resourceShapeResource, String prefixedName,
			String occursUri, boolean isReadOnly, String valueTypeUri, String representationUri, String rangeUri,
			boolean isHidden, String valueShapeUri, Object defaultValue, Object[] allowedValues, String localResourceName) { 

		createResourceShapeProperty(includeMultiLanguage, resourceShapeResource,
                                    prefixedName, occursUri, isReadOnly, valueTypeUri,
                                    representationUri, rangeUri, isHidden, valueShapeUri,
                                    defaultValue, allowedValues, localResourceName, null, null);
	}

	/**
	 * Passes no inverse property definition.
	 */
	protected void createResourceShapeProperty(boolean includeMultiLanguage, Resource resourceShapeResource, String prefixedName,
			String occursUri, boolean isReadOnly, String valueTypeUri, String representationUri, String rangeUri,
			boolean isHidden, String valueShapeUri, Object defaultValue, Object[] allowedValues,
			String localResourceName, String resourceName,
			String predefinedTitle) { 

		createResourceShapeProperty(includeMultiLanguage, resourceShapeResource,
                                 prefixedName, occursUri, isReadOnly, valueTypeUri,
                                 representationUri, rangeUri, isHidden, valueShapeUri,
                                 defaultValue, allowedValues, localResourceName, resourceName,
                                 predefinedTitle, null);
	}

	/**
	 * Adds one oslc:Property node for prefixedName to the given shape, filling in title,
	 * description and inverse label from the ResourceShape messages.
	 */
	protected void createResourceShapeProperty(boolean includeMultiLanguage, Resource resourceShapeResource, String prefixedName,
			String occursUri, boolean isReadOnly, String valueTypeUri, String representationUri, String rangeUri,
			boolean isHidden, String valueShapeUri, Object defaultValue, Object[] allowedValues,
			String localResourceName, String resourceName, String predefinedTitle,
			String inversePropertyDefinitionUri) {

		// When no resource name is given, it is derived from this manager's resource type. The
		// derived name is then used in every message key below.
		if (StringUtils.isNotSet(resourceName)) {
			resourceName = UriUtils.getResourceName(this.getResourceType());
		}

		Model model = resourceShapeResource.getModel();

		// Each property description is a blank node hung off the shape through oslc:property.
		// Calling this twice for the same name adds two separate property nodes.
		Resource property = model.createResource();
		property.addProperty(RDF.type, model.createResource("http://open-services.net/ns/core#Property"));
		resourceShapeResource.addProperty(model.createProperty("http://open-services.net/ns/core#", "property"), property);

		// The prefixed name must contain a colon. For "dcterms:title" the prefix is "dcterms" and
		// propertyName is "title". Without a colon, separator is -1, so propertyName becomes the
		// whole string and substring(0, -1) throws StringIndexOutOfBoundsException.
		int separator = prefixedName.indexOf(':');

		String propertyName = prefixedName.substring(separator + 1);
		// The definition URI is the namespace registered for the prefix followed by the local
		// name. For example, dcterms plus "title" gives the dcterms namespace URI ending in
		// "title".
		property.addProperty(model.createProperty("http://open-services.net/ns/core#", "propertyDefinition"), 
			
											model.createResource(OslcNamespacePrefixMapper.getNamespaceUri(prefixedName.substring(0, separator)) +
																 propertyName));
		property.addLiteral(model.createProperty("http://open-services.net/ns/core#", "name"), propertyName);

		// Titles are looked up from most specific to least specific: resource plus local resource
		// name, then resource only, then the generic entry. A predefined title skips the first
		// lookup but is still dropped if it reads as a missing resource value.
		String title = predefinedTitle;
		if (StringUtils.isNotSet(title)) {
			title = Messages.getClientString("ResourceShape", resourceName, localResourceName, propertyName, "title");
		}
		if (Messages.isMissingResourceValue(title)) {
			title = Messages.getClientString("ResourceShape", resourceName, propertyName, "title");
		}
		if (Messages.isMissingResourceValue(title)) {
			title = Messages.getClientString("ResourceShape", null, propertyName, "title");
		}
		// A title is written only if some lookup found it, so a property may have no dcterms:title
		// at all.
		if (!Messages.isMissingResourceValue(title)) {
			property.addLiteral(model.createProperty("http://purl.org/dc/terms/", "title"), title);
		}
		if (includeMultiLanguage) {
			
			// The localized titles use only the most specific key. So a property whose title came
			// from a fallback key gets no localized copies.
			HashMap<Locale, String> titleMap = Messages.getStringForAllLocales("ResourceShape",
									resourceName, localResourceName, propertyName, "title");
			
			// Each localized title is added as a language-tagged literal next to the untagged
			// default above.
			for (Locale locale : titleMap.keySet()) {
				String titleLocale = titleMap.get(locale);
				if (!Messages.isMissingResourceValue(titleLocale)) {
					property.addLiteral(model.createProperty("http://purl.org/dc/terms/", "title"),
							model.createLiteral(titleLocale, locale.toLanguageTag()));
				}			
			}
		}

		String description = Messages.getClientString("ResourceShape", resourceName, localResourceName, propertyName, "description");
		if (Messages.isMissingResourceValue(description)) {
			description = Messages.getClientString("ResourceShape", resourceName, propertyName, "description");
		}
		if (Messages.isMissingResourceValue(description)) {
			description = Messages.getClientString("ResourceShape", null, propertyName, "description");
		}
		// This runs after the fallback lookups and replaces whatever description they found. So
		// "category2" always gets the shared Category description, while plain "category" keeps
		// its own.
		if (propertyName.startsWith("category") && !propertyName.equals("category")) {
			description = Messages.getClientString("ResourceShape", null, "Category", "description");
		}
		if (!Messages.isMissingResourceValue(description)) {
			property.addLiteral(model.createProperty("http://purl.org/dc/terms/", "description"), description);
		}
		if (includeMultiLanguage) {
			
			HashMap<Locale, String> descriptionMap = Messages.getStringForAllLocales("ResourceShape",
										resourceName, localResourceName, propertyName, "description");
				
			
			for (Locale locale : descriptionMap.keySet()) {
				String descriptionLocale = descriptionMap.get(locale);
				if (!Messages.isMissingResourceValue(descriptionLocale)) {
					property.addLiteral(model.createProperty("http://purl.org/dc/terms/", "description"),
							model.createLiteral(descriptionLocale, locale.toLanguageTag()));
				}			
			}
		}
		// occursUri and valueTypeUri are always written. The representation, range and value shape
		// are written only when non-null.
		property.addProperty(model.createProperty("http://open-services.net/ns/core#", "occurs"), model.createResource(occursUri));
		property.addLiteral(model.createProperty("http://open-services.net/ns/core#", "readOnly"), isReadOnly);
		property.addProperty(model.createProperty("http://open-services.net/ns/core#", "valueType"),model.createResource(valueTypeUri));
		if (representationUri != null)
			property.addProperty(
					model.createProperty("http://open-services.net/ns/core#", "representation"),
					model.createResource(representationUri));
		if (rangeUri != null)
			property.addProperty(model.createProperty("http://open-services.net/ns/core#", "range"),model.createResource(rangeUri));
		property.addLiteral(model.createProperty("http://open-services.net/ns/core#", "hidden"), isHidden);

		if (valueShapeUri != null) {
			property.addProperty(model.createProperty("http://open-services.net/ns/core#", "valueShape"),
					model.createResource(valueShapeUri));
		}

		// Properties built here are never marked as member properties.
		property.addLiteral(model.createProperty("http://open-services.net/ns/core#", "isMemberProperty"), false);

		// add the default value
		if (defaultValue != null) {
			URI uri = null;
			try {
				if (defaultValue instanceof IIntegrationServiceURI)
					uri = ((IIntegrationServiceURI) defaultValue).toURI();
				else if (defaultValue instanceof URI)
					uri = (URI) defaultValue;
				else
					uri = new URI(defaultValue.toString());
			} catch (Exception e) {
				getLog().debug("Error converting default value '" + defaultValue + "' to a URI.", e);
			}

			if (uri != null && uri.getHost() != null)
				property.addProperty(model.createProperty("http://open-services.net/ns/core#", "defaultValue"), model.createResource(defaultValue
						.toString()));
			else
				property.addProperty(model.createProperty("http://open-services.net/ns/core#", "defaultValue"), model
						.createTypedLiteral(defaultValue.toString()));
		}

		// add allowed values
		if (allowedValues != null && allowedValues.length > 0) {
			for (Object allowedValue : allowedValues) {
				URI uri = null;

				try {
					if (allowedValue instanceof IIntegrationServiceURI)
						uri = ((IIntegrationServiceURI) allowedValue).toURI();
					else if (allowedValue instanceof URI)
						uri = (URI) allowedValue;
					else
						uri = new URI(allowedValue.toString());
				} catch (Exception e) {
					getLog().debug("Error converting allowed value '" + allowedValue + "' to a URI.", e);
				}
				// Each allowed value gets the same rule as the default value: a URI with a host
				// becomes a resource, and anything else becomes a typed literal. One value failing
				// to convert does not stop the rest.
				if (uri != null && uri.getHost() != null)
					property.addProperty(model.createProperty("http://open-services.net/ns/core#", "allowedValue"), model.createResource(allowedValue
							.toString()));
				else
					property.addProperty(model.createProperty("http://open-services.net/ns/core#", "allowedValue"), model
							.createTypedLiteral(allowedValue.toString()));

			}
		}

		// add the inverse property definition and label
		if (StringUtils.isSet(inversePropertyDefinitionUri)) {
			// The inverse label below is looked up even when no inverse definition URI is given.
			// If a message exists, the label is written on its own.
			property.addProperty(model.createProperty("http://galbenia.net/ns/jrs#", "inversePropertyDefinition"), model.createResource(inversePropertyDefinitionUri));
		}

		// The inverse property label follows the same three-step fallback as the title.
		String inverseDefLabel = Messages.getClientString("ResourceShape", resourceName, localResourceName,
				propertyName, "inversePropertyLabel");
		if (Messages.isMissingResourceValue(inverseDefLabel)) {
			inverseDefLabel = Messages.getClientString("ResourceShape", resourceName, propertyName, "inversePropertyLabel");
		}
		if (Messages.isMissingResourceValue(inverseDefLabel)) {
			inverseDefLabel = Messages.getClientString("ResourceShape", null, propertyName, "inversePropertyLabel");
		}
		if (!Messages.isMissingResourceValue(inverseDefLabel)) {
			property.addLiteral(model.createProperty("http://galbenia.net/ns/jrs#", "inversePropertyLabel"), inverseDefLabel);
		}
		
		if (includeMultiLanguage) {
			HashMap<Locale, String> inverseDefLabelMap = Messages.getStringForAllLocales("ResourceShape", resourceName,
															localResourceName, propertyName, "inversePropertyLabel");

			for (Locale locale : inverseDefLabelMap.keySet()) {
				String inverseDefLabelLocale = inverseDefLabelMap.get(locale);
				if (!Messages.isMissingResourceValue(inverseDefLabelLocale)) {
					property.addLiteral(model.createProperty("http://galbenia.net/ns/jrs#", "inversePropertyLabel"),
									model.createLiteral(inverseDefLabelLocale, locale.toLanguageTag()));
				}
			}
		}
	}

	/**
	 * Builds custom attribute properties that are writable.
	 */
	protected void createCustomAttributesResourceShapeProperties(boolean includeMultiLanguage, IOslcServiceUri resourceUri, 
					Resource resourceShapeResource, ICustomAttributeRestService attributeService) {
		createCustomAttributesResourceShapeProperties(includeMultiLanguage, resourceUri, resourceShapeResource, attributeService, false);		
	}


	/**
	 * Adds one oslc:Property per non-archived custom attribute of this manager's item scope in the
	 * project area of resourceUri.
	 */
	protected void createCustomAttributesResourceShapeProperties(boolean includeMultiLanguage, IOslcServiceUri resourceUri, 
			Resource resourceShapeResource, ICustomAttributeRestService attributeService, boolean readOnly) {
		ItemScope itemScope = getItemScope();
		// Without an item scope, no custom attribute properties are added to the shape.
		if (itemScope == null) {
			return;
		}
		ICustomAttributeRestService.ParamsGetCustomAttributes params = new ICustomAttributeRestService.ParamsGetCustomAttributes();
		
		IProjectAreaHandle projectAreaHandle = resourceUri.getProjectAreaHandle();
		IItemType itemType = resourceUri.getItemType();

		// Archived attributes are excluded, so they never appear in the shape.
		params.processAreaUUID = projectAreaHandle.getItemId();
		params.scope = itemScope.getName();
		params.includeArchived = false;

		String _resourceName = UriUtils.getResourceName(this.getResourceType());
		Model model = resourceShapeResource.getModel();

		try {
			ICustomAttribute[] attributes = attributeService.getCustomAttributes(params);
			// The namespace prefix is registered only when at least one custom attribute exists.
			// An empty list leaves the model unchanged.
			if (attributes.length > 0) 
			{
				// set the default namespace prefix for the resource shape representing the custom attributes
				String defaultPrefix = getDefaultResourceShapePrefix(resourceUri);
				model.setNsPrefix(defaultPrefix, getResourceShapeNameSpace(resourceUri));
				for (ICustomAttribute attribute : attributes) {
					String attributeName = attribute.getName();
					String attributeUuid = attribute.getItemId().getUuidValue();
					String attributeDescription = attribute.getDescription();
					String attributeExternalURI = attribute.getExternalURI();
					CustomAttributeType attributeType = attribute.getType();
					String customAttributeDefinition = CustomAttributeUtil
							.getCustomAttributeShapeIdentifier(attributeUuid);
					String customAttributeUri = createCustomAttributeResourceShapeUri(projectAreaHandle, itemType, customAttributeDefinition);

					Resource customAttributeResource = model.createResource(customAttributeUri);					
					
					if(attributeExternalURI != null && attributeExternalURI.trim().length() > 0)
					{
						//If an external URI was provided for this attribute, add it as an alternate URI.
						createSameAsPropertyURIResource(resourceShapeResource, customAttributeResource, attributeExternalURI);
					}
					
					//Add one more alias built from the identifier derived from the attribute name.
					String qualifiedClassName = CustomAttributeUtil.generateValidOSLCIdentifier(attributeName);
					// Every attribute also gets an alias built from its name, so it is reachable
					// under both the UUID-based URI and the name-based one. The external URI
					// above, when present, is a third alias.
					String legacyAttributeUri = createCustomAttributeResourceShapeUri(projectAreaHandle, itemType,
							qualifiedClassName);

					createSameAsPropertyURIResource(resourceShapeResource, customAttributeResource, legacyAttributeUri);					
								
					Resource propertyShape = model.createResource();

					propertyShape.addProperty(RDF.type, model.createResource("http://open-services.net/ns/core#Property"));
					resourceShapeResource.addProperty(model.createProperty("http://open-services.net/ns/core#", "property"), propertyShape);

					propertyShape.addProperty(model.createProperty("http://open-services.net/ns/core#", "propertyDefinition"), customAttributeResource);
					propertyShape.addLiteral(model.createProperty("http://open-services.net/ns/core#", "name"), attributeName);
					// The attribute name serves as both the oslc:name and the title, with no
					// localization.
					propertyShape.addLiteral(model.createProperty("http://purl.org/dc/terms/", "title"), attributeName);
					if (attributeDescription != null && attributeDescription.trim().length() > 0)
						propertyShape.addLiteral(model.createProperty("http://purl.org/dc/terms/", "description"), attributeDescription);
					else
					{
						// Unlike the lookups above, this tries the generic entry first and the
						// resource-specific entry second. The localized lookup below uses yet
						// another key.
						String description = Messages.getClientString("ResourceShape", null, "customAttribute", "description");
						if (Messages.isMissingResourceValue(description)) {
							description = Messages.getClientString("ResourceShape", _resourceName, "customAttribute", "description");
						}
						if (!Messages.isMissingResourceValue(description)) {
							propertyShape.addLiteral(model.createProperty("http://purl.org/dc/terms/", "description"), description);
						}
						if (includeMultiLanguage) {
							HashMap<Locale, String> descriptionMap = Messages.getStringForAllLocales("ResourceShape",
																"CustomAttribute", null, null, "description");

							for (Locale locale : descriptionMap.keySet()) {
								String descriptionLocale = descriptionMap.get(locale);
								if (!Messages.isMissingResourceValue(descriptionLocale)) {
									propertyShape.addLiteral(model.createProperty("http://purl.org/dc/terms/", "description"),
													model.createLiteral(descriptionLocale, locale.toLanguageTag()));
								}
							}
						}
					}
					// A required attribute must occur exactly once. An optional one may occur zero
					// or one time.
					propertyShape.addProperty(model.createProperty("http://open-services.net/ns/core#", "occurs"),
							attribute.isRequired() ? model.createResource("http://open-services.net/ns/core#Exactly-one") : model
									.createResource("http://open-services.net/ns/core#Zero-or-one"));
					// All custom attribute properties share the single readOnly flag passed in.
					propertyShape.addLiteral(model.createProperty("http://open-services.net/ns/core#", "readOnly"), readOnly);
					propertyShape.addProperty(model.createProperty("http://open-services.net/ns/core#", "valueType"), model.createResource(getCustomAttributeTypeUri(attributeType)));
					// maximum value size depends on the attribute type
					if (attributeType.getValue() == 5) {
						Literal intLiteral = model.createTypedLiteral(32000, XSDDatatype.XSDinteger);
						propertyShape.addLiteral(model.createProperty("http://open-services.net/ns/core#", "maxSize"), intLiteral);
					}

					else if (attributeType.getValue() == 1) {
						Literal intLiteral = model.createTypedLiteral(1000, XSDDatatype.XSDinteger);
						propertyShape.addLiteral(model.createProperty("http://open-services.net/ns/core#", "maxSize"), intLiteral);
					}

					else if (attributeType.getValue() == 0) {
						Literal intLiteral = model.createTypedLiteral(250, XSDDatatype.XSDinteger);
						propertyShape.addLiteral(model.createProperty("http://open-services.net/ns/core#", "maxSize"), intLiteral);
					}
					propertyShape.addLiteral(model.createProperty("http://open-services.net/ns/core#", "hidden"), false);
					propertyShape.addLiteral(model.createProperty("http://open-services.net/ns/core#", "isMemberProperty"), false);
				}
			}
		} catch (TeamRepositoryException e) {
			// A lookup failure is logged and swallowed. Anything already added to the model stays,
			// and the caller sees no exception.
			getLog().error(
					Messages.getClientString("LifecycleManagerCustomAttributesGetError", new Object[] { itemType.getName(),
							projectAreaHandle.getItemId().getUuidValue() }), e);
		}
	}
	
	/**
	 * Maps a custom attribute type code to the XSD or RDF value type URI written into the shape.
	 * Any code not listed here, including unknown ones, maps to xsd:string.
	 */
	private String getCustomAttributeTypeUri(CustomAttributeType attributeType) {
		
		int enumValue = attributeType.getValue();
		
		switch(enumValue) {
		
		case 3:
			return "http://www.w3.org/2001/XMLSchema#dateTime";	
			
		case 2:
			return "http://www.w3.org/2001/XMLSchema#integer";	
		
		// Codes 6 and 7 share the same value type.
		case 6:
		case 7:
			return "http://www.w3.org/1999/02/22-rdf-syntax-ns#XMLLiteral";
		}

		return "http://www.w3.org/2001/XMLSchema#string";
	}

	/**
	 * Builds a hidden, locally scoped E-Signature shape in the given model. It is not linked from
	 * the calling shape here; any property that points to it is set up elsewhere.
	 */
	protected void createESignatureResourceShape(
			Model model,
			IOslcService oslcService,
			IOslcServiceUri resourceShapeUri,
			boolean includeMultiLanguage) {

		String signatureShapeUri =
				createLocalResourceShapeUri(oslcService, resourceShapeUri, "E-Signature"); //$NON-NLS-1$

		Resource esigShapeResource = createLocalResourceShapeResource(
				signatureShapeUri,
				model,
				"http://galbenia.net/ns/qm/rqm#E-Signature",
				includeMultiLanguage);
		// oslc:hidden marks the shape as a nested helper shape rather than one offered directly to
		// clients; every local shape in this class is marked the same way.
		esigShapeResource.addLiteral(model.createProperty("http://open-services.net/ns/core#", "hidden"), true);
		addServiceProvider(esigShapeResource, resourceShapeUri, oslcService);

		createResourceShapeProperty(
				includeMultiLanguage,
				esigShapeResource,
				"rdf:type",
				"http://open-services.net/ns/core#Zero-or-many",
				true,
				"http://open-services.net/ns/core#Resource",
				"http://open-services.net/ns/core#Reference",
				"http://galbenia.net/ns/qm/rqm#E-Signature",
				false);

		createResourceShapeProperty(
				includeMultiLanguage,
				esigShapeResource,
				"oslc:instanceShape",
				"http://open-services.net/ns/core#Zero-or-one",
				true,
				"http://open-services.net/ns/core#Resource",
				"http://open-services.net/ns/core#Reference",
				"http://open-services.net/ns/core#ResourceShape",
				true,
				"http://open-services.net/ns/core#ResourceShape");

		createResourceShapeProperty(
				includeMultiLanguage,
				esigShapeResource,
				"oslc:serviceProvider",
				"http://open-services.net/ns/core#Zero-or-many",
				true,
				"http://open-services.net/ns/core#Resource",
				"http://open-services.net/ns/core#Reference",
				"http://open-services.net/ns/core#ServiceProvider",
				true,
				"http://open-services.net/ns/core#ServiceProvider");

		createResourceShapeProperty(
				includeMultiLanguage,
				esigShapeResource,
				"dcterms:creator",
				"http://open-services.net/ns/core#Exactly-one",
				true,
				"http://open-services.net/ns/core#AnyResource",
				"http://open-services.net/ns/core#Either",
				"http://xmlns.com/foaf/0.1/Person",
				false,
				"http://xmlns.com/foaf/0.1/Person");

		createResourceShapeProperty(
				includeMultiLanguage,
				esigShapeResource,
				"dcterms:created",
				"http://open-services.net/ns/core#Exactly-one",
				true,
				"http://www.w3.org/2001/XMLSchema#dateTime");

		createResourceShapeProperty(
				includeMultiLanguage,
				esigShapeResource,
				"rqm_qm:action",
				"http://open-services.net/ns/core#Zero-or-one",
				false,
				"http://www.w3.org/2001/XMLSchema#string");

		createResourceShapeProperty(
				includeMultiLanguage,
				esigShapeResource,
				"rqm_qm:reason",
				"http://open-services.net/ns/core#Zero-or-one",
				false,
				"http://www.w3.org/2001/XMLSchema#string");

		createResourceShapeProperty(
				includeMultiLanguage,
				esigShapeResource,
				"rqm_qm:comment",
				"http://open-services.net/ns/core#Zero-or-one",
				false,
				"http://www.w3.org/2001/XMLSchema#string");
	}

	/**
	 * Adds rqm_qm:formalReview to the given shape and then builds three nested hidden shapes:
	 * QualityApproval, its ApprovalDescriptor and that descriptor's Approval. Each link property
	 * is declared with the local shape URI before the shape it names is created, so the URI must
	 * be computed first.
	 */
	protected void createFormalReviewResourceShape(
			Model model,
			Resource resourceShapeResource,
			IOslcService oslcService,
			IOslcServiceUri resourceShapeUri,
			boolean includeMultiLanguage) {

		String reviewShapeUri =
				createLocalResourceShapeUri(oslcService, resourceShapeUri, "QualityApproval"); //$NON-NLS-1$

		// Inline representation means review values are embedded in the owning resource rather
		// than referenced by URI; the same holds for approvalDescriptor and approval further down.
		createResourceShapeProperty(
				includeMultiLanguage,
				resourceShapeResource,
				"rqm_qm:formalReview",
				"http://open-services.net/ns/core#Zero-or-many",
				false,
				"http://open-services.net/ns/core#AnyResource",
				"http://open-services.net/ns/core#Inline",
				"http://galbenia.net/ns/qm/rqm#QualityApproval",
				false,
				reviewShapeUri);

		Resource formalReviewShapeResource = createLocalResourceShapeResource(
				reviewShapeUri,
				model,
				"http://galbenia.net/ns/qm/rqm#QualityApproval",
				includeMultiLanguage);
		formalReviewShapeResource.addLiteral(model.createProperty("http://open-services.net/ns/core#", "hidden"), true);
		addServiceProvider(formalReviewShapeResource, resourceShapeUri, oslcService);

		createResourceShapeProperty(
				includeMultiLanguage,
				formalReviewShapeResource,
				"rdf:type",
				"http://open-services.net/ns/core#Zero-or-many",
				true,
				"http://open-services.net/ns/core#Resource",
				"http://open-services.net/ns/core#Reference",
				"http://galbenia.net/ns/qm/rqm#QualityApproval",
				false);

		createResourceShapeProperty(
				includeMultiLanguage,
				formalReviewShapeResource,
				"oslc:instanceShape",
				"http://open-services.net/ns/core#Zero-or-one",
				true,
				"http://open-services.net/ns/core#Resource",
				"http://open-services.net/ns/core#Reference",
				"http://open-services.net/ns/core#ResourceShape",
				true,
				"http://open-services.net/ns/core#ResourceShape");

		createResourceShapeProperty(
				includeMultiLanguage,
				formalReviewShapeResource,
				"oslc:serviceProvider",
				"http://open-services.net/ns/core#Zero-or-many",
				true,
				"http://open-services.net/ns/core#Resource",
				"http://open-services.net/ns/core#Reference",
				"http://open-services.net/ns/core#ServiceProvider",
				true,
				"http://open-services.net/ns/core#ServiceProvider");

		createResourceShapeProperty(
				includeMultiLanguage,
				formalReviewShapeResource,
				"dcterms:title",
				"http://open-services.net/ns/core#Exactly-one",
				false,
				"http://www.w3.org/1999/02/22-rdf-syntax-ns#XMLLiteral");

		createResourceShapeProperty(
				includeMultiLanguage,
				formalReviewShapeResource,
				"rqm_qm:generalComment",
				"http://open-services.net/ns/core#Exactly-one",
				false,
				"http://www.w3.org/1999/02/22-rdf-syntax-ns#XMLLiteral");

		// The descriptor shape URI is derived from the same service and resource shape URI as the
		// review shape, differing only by the "ApprovalDescriptor" name.
		String descriptorShapeUri =
				createLocalResourceShapeUri(oslcService, resourceShapeUri, "ApprovalDescriptor"); //$NON-NLS-1$

		createResourceShapeProperty(
				includeMultiLanguage,
				formalReviewShapeResource,
				"rqm_qm:approvalDescriptor",
				"http://open-services.net/ns/core#Zero-or-many",
				false,
				"http://open-services.net/ns/core#AnyResource",
				"http://open-services.net/ns/core#Inline",
				"http://galbenia.net/ns/qm/rqm#ApprovalDescriptor",
				false,
				descriptorShapeUri);

		Resource approvalDescriptorShapeResource = createLocalResourceShapeResource(
				descriptorShapeUri,
				model,
				"http://galbenia.net/ns/qm/rqm#ApprovalDescriptor",
				includeMultiLanguage);
		approvalDescriptorShapeResource.addLiteral(model.createProperty("http://open-services.net/ns/core#", "hidden"), true);
		addServiceProvider(approvalDescriptorShapeResource, resourceShapeUri, oslcService);

		createResourceShapeProperty(
				includeMultiLanguage,
				approvalDescriptorShapeResource,
				"rdf:type",
				"http://open-services.net/ns/core#Zero-or-many",
				true,
				"http://open-services.net/ns/core#Resource",
				"http://open-services.net/ns/core#Reference",
				"http://galbenia.net/ns/qm/rqm#ApprovalDescriptor",
				false);

		createResourceShapeProperty(
				includeMultiLanguage,
				approvalDescriptorShapeResource,
				"oslc:instanceShape",
				"http://open-services.net/ns/core#Zero-or-one",
				true,
				"http://open-services.net/ns/core#Resource",
				"http://open-services.net/ns/core#Reference",
				"http://open-services.net/ns/core#ResourceShape",
				true,
				"http://open-services.net/ns/core#ResourceShape");

		createResourceShapeProperty(
				includeMultiLanguage,
				approvalDescriptorShapeResource,
				"oslc:serviceProvider",
				"http://open-services.net/ns/core#Zero-or-many",
				true,
				"http://open-services.net/ns/core#Resource",
				"http://open-services.net/ns/core#Reference",
				"http://open-services.net/ns/core#ServiceProvider",
				true,
				"http://open-services.net/ns/core#ServiceProvider");

		createResourceShapeProperty(
				includeMultiLanguage,
				approvalDescriptorShapeResource,
				"oslc:shortId",
				"http://open-services.net/ns/core#Exactly-one",
				true,
				"http://www.w3.org/2001/XMLSchema#integer");

		// The allowed values are built from the formal review shape's model, so the type resources
		// live in the same model as the shapes; the range is left null because the allowed values
		// define the accepted set.
		createResourceShapeProperty(
				includeMultiLanguage,
				approvalDescriptorShapeResource,
				"rqm_qm:approvalDescriptorType",
				"http://open-services.net/ns/core#Exactly-one",
				true,
				"http://open-services.net/ns/core#Resource",
				"http://open-services.net/ns/core#Reference",
				(String) null,
				false,
				(String) null,
				null,
				createApprovalDescriptorTypeAllowedValues(oslcService, formalReviewShapeResource, resourceShapeUri, includeMultiLanguage));

		createResourceShapeProperty(
				includeMultiLanguage,
				approvalDescriptorShapeResource,
				"dcterms:title",
				"http://open-services.net/ns/core#Exactly-one",
				false,
				"http://www.w3.org/1999/02/22-rdf-syntax-ns#XMLLiteral");

		createResourceShapeProperty(
				includeMultiLanguage,
				approvalDescriptorShapeResource,
				"rqm_qm:dueDate",
				"http://open-services.net/ns/core#Zero-or-one",
				false,
				"http://www.w3.org/2001/XMLSchema#dateTime");

		createResourceShapeProperty(
				includeMultiLanguage,
				approvalDescriptorShapeResource,
				"rqm_qm:cumulativeStateChangeDate",
				"http://open-services.net/ns/core#Zero-or-one",
				false,
				"http://www.w3.org/2001/XMLSchema#dateTime");

		// cumulativeState and approvalStatus below share one allowed-value set built from the work
		// item approval states, so both accept exactly the same URIs.
		createResourceShapeProperty(
				includeMultiLanguage,
				approvalDescriptorShapeResource,
				"rqm_qm:cumulativeState",
				"http://open-services.net/ns/core#Zero-or-one",
				false,
				"http://open-services.net/ns/core#Resource",
				"http://open-services.net/ns/core#Reference",
				(String) null,
				false,
				(String) null,
				null,
				createApprovalStateAllowedValues(oslcService, formalReviewShapeResource, resourceShapeUri, includeMultiLanguage));

		createResourceShapeProperty(
				includeMultiLanguage,
				approvalDescriptorShapeResource,
				"rqm_qm:approvalComment",
				"http://open-services.net/ns/core#Exactly-one",
				false,
				"http://www.w3.org/1999/02/22-rdf-syntax-ns#XMLLiteral");

		String approvalShapeUri =
				createLocalResourceShapeUri(oslcService, resourceShapeUri, "Approval"); //$NON-NLS-1$

		createResourceShapeProperty(
				includeMultiLanguage,
				approvalDescriptorShapeResource,
				"rqm_qm:approval",
				"http://open-services.net/ns/core#Zero-or-many",
				false,
				"http://open-services.net/ns/core#AnyResource",
				"http://open-services.net/ns/core#Inline",
				"http://galbenia.net/ns/qm/rqm#Approval",
				false,
				approvalShapeUri);

		Resource approvalShapeResource = createLocalResourceShapeResource(
				approvalShapeUri,
				model,
				"http://galbenia.net/ns/qm/rqm#Approval",
				includeMultiLanguage);
		approvalShapeResource.addLiteral(model.createProperty("http://open-services.net/ns/core#", "hidden"), true);
		addServiceProvider(approvalShapeResource, resourceShapeUri, oslcService);

		createResourceShapeProperty(
				includeMultiLanguage,
				approvalShapeResource,
				"rdf:type",
				"http://open-services.net/ns/core#Zero-or-many",
				true,
				"http://open-services.net/ns/core#Resource",
				"http://open-services.net/ns/core#Reference",
				"http://galbenia.net/ns/qm/rqm#Approval",
				false);

		createResourceShapeProperty(
				includeMultiLanguage,
				approvalShapeResource,
				"oslc:instanceShape",
				"http://open-services.net/ns/core#Zero-or-one",
				true,
				"http://open-services.net/ns/core#Resource",
				"http://open-services.net/ns/core#Reference",
				"http://open-services.net/ns/core#ResourceShape",
				true,
				"http://open-services.net/ns/core#ResourceShape");

		createResourceShapeProperty(
				includeMultiLanguage,
				approvalShapeResource,
				"oslc:serviceProvider",
				"http://open-services.net/ns/core#Zero-or-many",
				true,
				"http://open-services.net/ns/core#Resource",
				"http://open-services.net/ns/core#Reference",
				"http://open-services.net/ns/core#ServiceProvider",
				true,
				"http://open-services.net/ns/core#ServiceProvider");

		createResourceShapeProperty(
				includeMultiLanguage,
				approvalShapeResource,
				"dcterms:title",
				"http://open-services.net/ns/core#Exactly-one",
				false,
				"http://www.w3.org/1999/02/22-rdf-syntax-ns#XMLLiteral");

		createResourceShapeProperty(
				includeMultiLanguage,
				approvalShapeResource,
				"rqm_qm:approvalStatus",
				"http://open-services.net/ns/core#Exactly-one",
				false,
				"http://open-services.net/ns/core#Resource",
				"http://open-services.net/ns/core#Reference",
				(String) null,
				false,
				(String) null,
				null,
				createApprovalStateAllowedValues(oslcService, formalReviewShapeResource, resourceShapeUri, includeMultiLanguage));

		createResourceShapeProperty(
				includeMultiLanguage,
				approvalShapeResource,
				"rqm_qm:stateChangeDate",
				"http://open-services.net/ns/core#Zero-or-one",
				false,
				"http://www.w3.org/2001/XMLSchema#dateTime");
	}

	/**
	 * Returns one URI per approval type from WorkItemApprovals.getTypes(), in that list's order,
	 * and adds a resource for each to the model of the given shape resource as a side effect. An
	 * empty type list gives an empty array and adds nothing.
	 */
	private String[] createApprovalDescriptorTypeAllowedValues(
			IOslcService oslcService,
			Resource approvalDescriptorShapeResource,
			IOslcServiceUri resourceShapeUri,
			boolean includeMultiLanguage) {

		Model model = approvalDescriptorShapeResource.getModel();
		List<String> approvalDescriptorTypeUris = new ArrayList<>();

		List<IApprovalType> approvalTypes = WorkItemApprovals.getTypes();

		String shapeUri = resourceShapeUri.getConceptResourceURI();

		for (IApprovalType approvalType : approvalTypes) {

			// Each allowed value is the concept resource URI of this shape plus "#" and the
			// approval type identifier, e.g. a shape URI ending "/shape/foo" and identifier
			// "review" give ".../shape/foo#review". String.valueOf turns a null concept URI into
			// the text "null" rather than throwing.
			StringBuilder approvalDescriptorTypeUriBuilder = new StringBuilder(String.valueOf(shapeUri))
				.append("#") //$NON-NLS-1$
				.append(approvalType.getIdentifier());
			String approvalDescriptorTypeUri = approvalDescriptorTypeUriBuilder.toString();
			approvalDescriptorTypeUris.add(approvalDescriptorTypeUri);

			Resource approvalTypeResource = model.createResource(approvalDescriptorTypeUri);

			// Localized titles are added only when multi-language output is requested; otherwise
			// the type resource carries no dcterms:title at all, unlike approval states, which
			// always get an English title.
			if (includeMultiLanguage) {
				HashMap<Locale, String> localizedTitles = Messages.getStringForAllLocales(
						"ResourceShape", "approvalDescriptorType", null, approvalType.getIdentifier(), null); //$NON-NLS-1$ //$NON-NLS-2$
				for (Locale locale : localizedTitles.keySet()) {
					String localedTitle = localizedTitles.get(locale);
					// Locales whose bundle has no entry for this identifier are skipped, so a type
					// may end up with titles in only some languages or none.
					if (!Messages.isMissingResourceValue(localedTitle)) {
						approvalTypeResource.addLiteral(
								model.createProperty("http://purl.org/dc/terms/", "title"),
								model.createLiteral(localedTitle, locale.toLanguageTag()));
					}
				}
			}

			// Declare the value the same as the matching value in the test plan resource shape
			StringBuilder testPlanApprovalDescriptorTypeUriBuilder = new StringBuilder(String.valueOf(
					oslcService.createResourceShapeUri(
							resourceShapeUri.getProjectAreaHandle(),
							IVersionedTestPlan.ITEM_TYPE)))
					.append("#") //$NON-NLS-1$
				.	append(approvalType.getIdentifier());
			String testPlanApprovalDescriptorTypeUri = testPlanApprovalDescriptorTypeUriBuilder.toString();

			Property sameAsProperty =  model.createProperty("http://www.w3.org/2002/07/owl#", "sameAs"); //$NON-NLS-1$
			Resource testPlanApprovalDescriptorTypeResource = model.createResource(testPlanApprovalDescriptorTypeUri);
			approvalTypeResource.addProperty(sameAsProperty, testPlanApprovalDescriptorTypeResource);
		}

		return approvalDescriptorTypeUris.toArray(new String[approvalDescriptorTypeUris.size()]);
	}

	/**
	 * Returns one URI per approval state, in the order of WorkItemApprovals.getStates(), and adds
	 * each state resource to the model of the given shape as a side effect. The
	 * includeMultiLanguage flag is accepted but the title is always English only.
	 */
	private String[] createApprovalStateAllowedValues(
			IOslcService oslcService,
			Resource resourceShape,
			IOslcServiceUri resourceShapeUri,
			boolean includeMultiLanguage) {

		List<String> approvalStateUris = new ArrayList<String>();
		List<IApprovalState> approvalStates = WorkItemApprovals.getStates();
		Model model = resourceShape.getModel();

		String shapeUri = resourceShapeUri.getConceptResourceURI();

		for (IApprovalState state : approvalStates) {
			StringBuilder stateUriBuilder = new StringBuilder(String.valueOf(shapeUri))
				.append("#") //$NON-NLS-1$
				.append(state.getIdentifier());
			String approvalStateUri = stateUriBuilder.toString();
			approvalStateUris.add(approvalStateUri);

			// The state resource gets its English dcterms:title on every call; since this method
			// is called once for cumulativeState and once for approvalStatus, the same URIs are
			// built twice and the same statements are added again to the same model.
			Resource stateResource = model.createResource(approvalStateUri);
			stateResource.addLiteral(
					model.createProperty("http://purl.org/dc/terms/", "title"),
					model.createLiteral(
							Messages.getStringForLocale(Messages.ENGLISH_LOCALE,
									"ResourceShape", "approvalStatus", null, state.getIdentifier(), null), //$NON-NLS-1$ //$NON-NLS-2$
							Messages.ENGLISH_LOCALE.toLanguageTag()));

			// Declare the value the same as the matching value in the test plan resource shape
			StringBuilder testPlanApprovalStateUrlBuilder = new StringBuilder(String.valueOf(
					oslcService.createResourceShapeUri(
							resourceShapeUri.getProjectAreaHandle(),
							IVersionedTestPlan.ITEM_TYPE)))
					.append("#") //$NON-NLS-1$
				.	append(state.getIdentifier());
			String testPlanApprovalStateUrl = testPlanApprovalStateUrlBuilder.toString();

			Property sameAsProperty =  model.createProperty("http://www.w3.org/2002/07/owl#", "sameAs"); //$NON-NLS-1$
			Resource testPlanApprovalStateResource = model.createResource(testPlanApprovalStateUrl);
			stateResource.addProperty(sameAsProperty, testPlanApprovalStateResource);
		}
		return approvalStateUris.toArray(new String[approvalStateUris.size()]);
	}

	/**
	 * Builds a hidden RichTextSection shape. Unlike the review shapes, its identifier, title,
	 * description and content are all declared read-only.
	 */
	protected void createRichTextSectionResourceShape(
			Model model,
			IOslcService oslcService,
			IOslcServiceUri resourceShapeUri,
			boolean includeMultiLanguage) {

		String sectionShapeUri =
				createLocalResourceShapeUri(oslcService, resourceShapeUri, "RichTextSection"); //$NON-NLS-1$

		Resource richTextSectionShapeResource = createLocalResourceShapeResource(
				sectionShapeUri,
				model,
				"http://galbenia.net/ns/qm/rqm#RichTextSection",
				includeMultiLanguage);
		richTextSectionShapeResource.addLiteral(model.createProperty("http://open-services.net/ns/core#", "hidden"), true);
		addServiceProvider(richTextSectionShapeResource, resourceShapeUri, oslcService);

		createResourceShapeProperty(
				includeMultiLanguage,
				richTextSectionShapeResource,
				"rdf:type",
				"http://open-services.net/ns/core#Zero-or-many",
				true,
				"http://open-services.net/ns/core#Resource",
				"http://open-services.net/ns/core#Reference",
				"http://galbenia.net/ns/qm/rqm#RichTextSection",
				false);

		createResourceShapeProperty(
				includeMultiLanguage,
				richTextSectionShapeResource,
				"oslc:instanceShape",
				"http://open-services.net/ns/core#Zero-or-one",
				true,
				"http://open-services.net/ns/core#Resource",
				"http://open-services.net/ns/core#Reference",
				"http://open-services.net/ns/core#ResourceShape",
				true,
				"http://open-services.net/ns/core#ResourceShape");

		createResourceShapeProperty(
				includeMultiLanguage,
				richTextSectionShapeResource,
				"oslc:serviceProvider",
				"http://open-services.net/ns/core#Zero-or-many",
				true,
				"http://open-services.net/ns/core#Resource",
				"http://open-services.net/ns/core#Reference",
				"http://open-services.net/ns/core#ServiceProvider",
				true,
				"http://open-services.net/ns/core#ServiceProvider");

		createResourceShapeProperty(
				includeMultiLanguage,
				richTextSectionShapeResource,
				"dcterms:identifier",
				"http://open-services.net/ns/core#Exactly-one",
				true,
				"http://www.w3.org/2001/XMLSchema#string");

		createResourceShapeProperty(
				includeMultiLanguage,
				richTextSectionShapeResource,
				"dcterms:title",
				"http://open-services.net/ns/core#Exactly-one",
				true,
				"http://www.w3.org/1999/02/22-rdf-syntax-ns#XMLLiteral");

		createResourceShapeProperty(
				includeMultiLanguage,
				richTextSectionShapeResource,
				"dcterms:description",
				"http://open-services.net/ns/core#Zero-or-one",
				true,
				"http://www.w3.org/1999/02/22-rdf-syntax-ns#XMLLiteral");

		// The trailing "RichTextSection" argument is passed only for this property among all calls
		// here; its effect depends on the overload of createResourceShapeProperty that takes it.
		createResourceShapeProperty(
				includeMultiLanguage,
				richTextSectionShapeResource,
				"rqm_qm:content",
				"http://open-services.net/ns/core#Zero-or-one",
				true,
				"http://www.w3.org/1999/02/22-rdf-syntax-ns#XMLLiteral",
				null,
				null,
				false,
				null,
				"RichTextSection"); //$NON-NLS-1$
	}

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

	/**
	 * Adds one per-type category property (rqm_qm:category<typeUUID>) for each category type of
	 * the item type. It then adds the shared CategoryResource shape and a legacy rqm_qm:category
	 * property whose allowed values span all types. A TeamRepositoryException is logged as a
	 * warning, and the shape is left with whatever was already added.
	 */
	public void createCategoryShapeProperty(Resource resourceShapeResource,
	        IOslcServiceUri resourceShapeUri, IItemType itemType,
	        ICategoryTypeRestService categoryTypeRestService,
	        ICategoryRestService categoryRestService,
	        IIntegrationService integrationService,
	        IRepositoryItemService itemService, IOslcService oslcService,
	        IProcessServerService processService)
	{
		try {
			ICategoryTypeRestService.ParamsGetCategoryTypes categoryTypeGetParams = new ICategoryTypeRestService.ParamsGetCategoryTypes();
			categoryTypeGetParams.processAreaUUID = resourceShapeUri
			        .getProjectAreaHandle().getItemId().getUuidValue();
			categoryTypeGetParams.itemType = itemType.getName();
			ICategoryType[] categoryTypes = categoryTypeRestService
			        .getCategoryTypes(categoryTypeGetParams);

			Map<UUID, List<ICategory>> orderedCategoriesbyType = new HashMap<UUID, List<ICategory>>();

			// When the REST service returns null, no category properties are added at all, not
			// even the legacy union property.
			if (categoryTypes != null) {
				for (ICategoryType categoryType : categoryTypes) {
					ICategoryRestService.ParamsGetCategories categoryGetparams = new ICategoryRestService.ParamsGetCategories();
					categoryGetparams.processAreaUUID = resourceShapeUri
					        .getProjectAreaHandle().getItemId().getUuidValue();
					categoryGetparams.typeItemId = categoryType.getItemId()
					        .getUuidValue();

					List<ICategory> categories = Arrays
					        .asList(categoryRestService
					                .getCategories(categoryGetparams));
					String propertyName = "rqm_qm:category"
					        + categoryType.getItemId().getUuidValue();

					List<String> allowedValues = getCategoryAllowedValues(
					        resourceShapeResource.getModel(), resourceShapeUri,
					        itemType, categories, integrationService,
					        oslcService);
					// Categories are recorded per type in the REST order, so the legacy
					// allowed-values computation can reuse them without fetching them again.
					orderedCategoriesbyType.put(categoryType.getItemId(),
					        categories);

					// Add an owl:sameAs statement to the resource shape
					String externalURI = categoryType.getExternalURI();
					// An owl:sameAs link is only emitted when the category type maps to an
					// external URI.
					if (StringUtils.isSet(externalURI)) {
						Model model = resourceShapeResource.getModel();
						Resource categoryResource = model
						        .createResource("http://galbenia.net/ns/qm/rqm#category"
						                + categoryType.getItemId()
						                        .getUuidValue());
						createSameAsPropertyURIResource(resourceShapeResource,
						        categoryResource, externalURI);
					}

					// Add the category type property shape to the associated
					// workitem
					// resource shape
					createResourceShapeProperty(true, resourceShapeResource,
					        propertyName, Messages.getServerString(
					                "LifecycleManagerCategory",
					                new Object[] { categoryType.getName() }),
					        "http://open-services.net/ns/core#Zero-or-many", false,
					        "http://open-services.net/ns/core#AnyResource",
					        "http://open-services.net/ns/core#Inline",
					        "http://galbenia.net/ns/qm/rqm#CategoryResource",
					        false, createLocalResourceShapeUri(oslcService,
					                resourceShapeUri,
					                "CategoryResource"),
					        null,
					        allowedValues.toArray(new String[allowedValues
					                .size()]));
				}

				// Create the QM category type as a named resource shape.
				createCategoryResourceShape(resourceShapeResource.getModel(),
				        oslcService, resourceShapeUri, true);

				// Create the QM category as a property shape associated to the
				// workitem
				// resource shape as a union of RQM category types
				createResourceShapeProperty(true, resourceShapeResource,
				        "rqm_qm:category", "http://open-services.net/ns/core#Zero-or-many", false,
				        "http://open-services.net/ns/core#AnyResource",
				        "http://open-services.net/ns/core#Inline",
				        "http://galbenia.net/ns/qm/rqm#Category", false,
				        createLocalResourceShapeUri(oslcService, resourceShapeUri,
				                "Category"), null,
				        getCategoryLegacyAllowedValues(
				                resourceShapeResource.getModel(), resourceShapeUri,
				                itemType, categoryRestService, categoryTypes,
				                orderedCategoriesbyType, integrationService,
				                itemService, oslcService, processService));
			}
		} catch (TeamRepositoryException e) {
			getLog().warn(Messages.getClientString(
			        "LifecycleManagerCategoryNotFound", new Object[] {
			                itemType.getName(),
			                resourceShapeUri
			                        .getProjectAreaHandle().getItemId()
			                        .getUuidValue() }), e);
		}
	}

	/**
	 * Builds one value resource per category and returns their URIs with a trailing '#', in input
	 * order. A category whose URI cannot be built is logged and left out, so the result may be
	 * shorter than the input.
	 */
	protected List<String> getCategoryAllowedValues(Model model,
	        IOslcServiceUri resourceUri, IItemType itemType,
	        List<ICategory> categories, IIntegrationService integrationService,
	        IOslcService oslcService)
	{
		ArrayList<String> categoryAllowedValues = new ArrayList<String>();
		for (ICategory category : categories) {
			try {
				Map<String, String[]> emptyMap = Collections.emptyMap();
				String categoryUri = integrationService.createUuidURI(
				        category.getProjectArea(), "category",
				        category.getItemId(), emptyMap).toString()
				        + "#";

				createCategoryValueShapeResource(categoryUri, category, model,
				        resourceUri);
				categoryAllowedValues.add(categoryUri);
			} catch (IntegrationServiceURIException e) {
				// Skip this category and log a warning
				getLog().warn(Messages.getClientString(
				        "LifecycleManagerCategoryUriError ",
				        new Object[] {
				                ":" + category.getName() + " UUID:"
				                        + category.getItemId().getUuidValue(),
				        resourceUri
				        .getProjectAreaHandle().getItemId()
				                        .getUuidValue() }), e);
			}
		}
		return categoryAllowedValues;
	}

	/**
	 * Describes one allowed category value: its rdf:type, instance shape, dcterms identifier and
	 * title, and owl:sameAs when an external URI is set. The value's identifier is its own URI.
	 */
	private Resource createCategoryValueShapeResource(String categoryUri,
	        ICategory category, Model model, IOslcServiceUri resourceUri)
	{
		String categoryShapeUri = createResourceShapeUri(resourceUri) + "#"
		        + "CategoryResource";

		Property identifierProperty = model.createProperty("http://purl.org/dc/terms/",
		        "identifier");
		Property titleProperty = model.createProperty("http://purl.org/dc/terms/",
		        "title");

		Resource valueResource = model.createResource(categoryUri);
		valueResource.addProperty(RDF.type,
		        model.createResource("http://galbenia.net/ns/qm/rqm#Category"));

		Property instanceShapeProperty = model.createProperty("http://open-services.net/ns/core#",
		        "instanceShape");

		valueResource.addProperty(instanceShapeProperty,
		        model.createResource(categoryShapeUri));

		valueResource.addLiteral(identifierProperty, categoryUri);
		valueResource.addLiteral(titleProperty, category.getName());

		if (category.getExternalURI() != null
		        && category.getExternalURI().length() > 0) {
			valueResource.addProperty(
			        model.createProperty("http://www.w3.org/2002/07/owl#", "sameAs"),
			        model.createResource(category.getExternalURI()));
			createExternalURIResource(model, category.getExternalURI());
		}

		return valueResource;
	}

	protected String getResourceTitle(String localName) {
		StringBuilder buffer = new StringBuilder();
		StringBuilder word = new StringBuilder();
		// Word scanning starts just after the first '#', or at index 0 when there is none, because
		// indexOf returns -1. For example, "rqm#testPlanId" scans "testPlanId".
		int pos = localName.indexOf('#') + 1;
		int length = localName.length();
		for (int i = pos; i < length; i++) {
			char ch = localName.charAt(i);
			// A word ends at an uppercase letter that is not the first scanned character, or at
			// the last character. Because of this, "testPlanId" is split as "test", "Plan", "I"
			// plus a final 'd'.
			if ((Character.isUpperCase(ch) && i > pos) || (i + 1 == length)) {
				if (buffer.length() > 0) {
					buffer.append(' ');
				}
				// The test uses word.length() + 1 because the current character still counts
				// toward the word's size when it is the last one. A word of three or more letters
				// is capitalized and a shorter one is lowercased. For example, "testPlanId"
				// becomes "Test Plan ID".
				if (word.length() + 1 > 3) {
					// More than 2 characters, so capitalize the first letter
					buffer.append((char) (Character.toUpperCase(word
					        .charAt(0))));
				} else if (word.toString().equals("I") && ch == 'd'
				        && i + 1 == length)
				{
					// This is the ID acronym
					buffer.append(word.charAt(0));
					ch = Character.toUpperCase(ch);
				} else {
					// Lowercase the first letter
					buffer.append((char) (Character.toLowerCase(word.charAt(0))));
				}

				// word.charAt(0) and substring(1) need a non-empty word. That only fails when the
				// last character is also the first scanned one, as with "x" or "rqm#x", which
				// throws StringIndexOutOfBoundsException.
				buffer.append(word.substring(1));
				if (i + 1 == length) {
					// The final character is appended directly and never starts a new word. That
					// is why single trailing capitals stay attached to the word before them.
					buffer.append(ch);
				} else {
					// Start a new word with this character
					word = new StringBuilder();
					word.append(ch);
				}
			} else {
				word.append(ch);
			}
		}
		return buffer.toString();
	}

	/**
	 * The handle overload uses the item UUID as the id. The int overload uses the decimal number.
	 */
	protected URI createReportableResourceUrl(IOslcServiceUri oslcUri,
	        IItemHandle handle)
	{
		return createReportableResourceUrl(oslcUri, handle.getItemId()
		        .getUuidValue());
	}

	protected URI createReportableResourceUrl(IOslcServiceUri oslcUri, int id) {
		return createReportableResourceUrl(oslcUri, String.valueOf(id));
	}

	/**
	 * Builds <public repo URL>service/<IIntegrationService name>/resources/<projectAreaUUID>/<type
	 * segment><id>. Most segments end in a urn prefix. Execution element results, datapools and
	 * configurations do not, so for those the id follows the slash directly.
	 */
	protected URI createReportableResourceUrl(IOslcServiceUri oslcUri,
	        String id)
	{
		StringBuilder sb = new StringBuilder();
		sb.append(getPublicRepositoryURL());
		sb.append("service/");
		sb.append(IIntegrationService.class.getCanonicalName());
		sb.append("/resources/");
		sb.append(oslcUri.getProjectAreaHandle().getItemId().getUuidValue());
		if (VersionedTestPlan.ITEM_TYPE.equals(oslcUri.getItemType())
		        || TestPlan.ITEM_TYPE.equals(oslcUri.getItemType()))
		{
			sb.append("/testplan/urn:com.ibm.rqm:testplan:");
		} else if (VersionedTestCase.ITEM_TYPE
		        .equals(oslcUri.getItemType())
		        || TestCase.ITEM_TYPE.equals(oslcUri.getItemType()))
		{
			sb.append("/testcase/urn:com.ibm.rqm:testcase:");
		} else if (VersionedExecutionScript.ITEM_TYPE
		        .equals(oslcUri.getItemType()))
		{
			sb.append("/executionscript/urn:com.ibm.rqm:executionscript:");
		} else if (TestcaseExecutionRecord.ITEM_TYPE.equals(oslcUri
		        .getItemType()))
		{
			sb.append("/executionworkitem/urn:com.ibm.rqm:executionworkitem:");
		} else if (TestSuiteExecutionRecord.ITEM_TYPE.equals(oslcUri
		        .getItemType()))
		{
			sb.append("/suiteexecutionrecord/urn:com.ibm.rqm:suiteexecutionrecord:");
		} else if (ExecutionResultGroup.ITEM_TYPE.equals(oslcUri
		        .getItemType()))
		{
			sb.append("/testsuitelog/urn:com.ibm.rqm:testsuitelog:");
		} else if (IExecutionRequest.ITEM_TYPE.equals(oslcUri
		        .getItemType()))
		{
			sb.append("/tasks/urn:com.ibm.rqm:tasks:");
		} else if (ExecutionResult.ITEM_TYPE.equals(oslcUri
		        .getItemType()))
		{
			sb.append("/executionresult/urn:com.ibm.rqm:executionresult:");
		} else if (IToolAdapter.ITEM_TYPE.equals(oslcUri
		        .getItemType()))
		{
			sb.append("/adapter/urn:com.ibm.rqm:adapter:");
		} else if (ModeledItemTypes.LAB_RESOURCE_ITEM_TYPE.equals(oslcUri
		        .getItemType()))
		{
			sb.append("/labresource/urn:com.ibm.rqm:labresource:");
		} else if (IAttachment.ITEM_TYPE.equals(oslcUri
		        .getItemType()))
		{
			sb.append("/attachment/urn:com.ibm.rqm:attachment:");
		} else if (VersionedTestSuite.ITEM_TYPE.equals(oslcUri
		        .getItemType())
		        || TestSuite.ITEM_TYPE.equals(oslcUri.getItemType()))
		{
			sb.append("/testsuite/urn:com.ibm.rqm:testsuite:");
		} else if (IKeyword.ITEM_TYPE.equals(oslcUri
		        .getItemType()))
		{
			sb.append("/keyword/urn:com.ibm.rqm:keyword:");
		} else if (IExecutionElement2.ITEM_TYPE.equals(oslcUri
		        .getItemType()))
		{
			sb.append("/executionscriptstep/urn:com.ibm.rqm:executionscriptstep:");
		} else if (IBuildDefinition.ITEM_TYPE.equals(oslcUri.getItemType())) {
			sb.append("/builddefinition/urn:com.ibm.rqm:builddefinition:");
		} else if (IBuildRecord.ITEM_TYPE.equals(oslcUri.getItemType())) {
			sb.append("/buildrecord/urn:com.ibm.rqm:buildrecord:");
		} else if (IExecutionElementResult.ITEM_TYPE.equals(oslcUri.getItemType())) {
			sb.append("/executionelementresult/");
		} else if (IDatapool.ITEM_TYPE.equals(oslcUri.getItemType())) {
			sb.append("/datapool/");
		} else if (ModeledItemTypes.ASSET_CONFIG_ITEM_TYPE.equals(oslcUri.getItemType())) {
			sb.append("/configuration/");
		} else {
			getLog().warn(
			        Messages.getClientString(
			                "LifecycleManagerUnrecognizedItemType",
			                new Object[] { oslcUri.getItemType() }));
		}
		sb.append(id);

		Map<String, String[]> paramMap = oslcUri.getRenderParams();
		// The configuration context is passed on only when exactly one value is present. Zero or
		// several values are dropped, and the value is appended without URL encoding.
		if (paramMap != null && paramMap.containsKey("oslc_config.context")) {
			String[] configurations = paramMap.get("oslc_config.context");
			if (configurations != null && configurations.length == 1) {
				sb.append("?" + "oslc_config.context" + "="
				        + configurations[0]);
			}
		}

		// URI.create throws IllegalArgumentException if the assembled text, including a
		// configuration value, is not a valid URI.
		return URI.create(sb.toString());
	}

	/**
	 * Determine the service provider that owns the given uri and add it to
	 * the resource
	 * 
	 * @param resource
	 * @param uri
	 * @param oslcService
	 */
	protected void addServiceProvider(Resource resource, IOslcServiceUri uri,
	        IOslcService oslcService)
	{
		Model model = resource.getModel();
		Property serviceProviderProperty = model.createProperty("http://open-services.net/ns/core#",
		        "serviceProvider");

		try {
			IOslcServiceUri spUri = oslcService.getServiceProviderUri(uri);
			Resource providerResource = model.createResource(spUri.toString());
			resource.addProperty(serviceProviderProperty, providerResource);
		} catch (Exception e) {
			// No service provider for this uri
		}
	}

	/**
	 * acp:accessControl is added unless a non-empty property list or select omits it. Both filters
	 * must allow it.
	 */
	protected void addAccessControl(Resource resource, IOslcServiceUri uri,
	        IOslcService oslcService) throws OslcServiceUriException
	{
		IOslcPropertyList propertyList = uri.getPropertyList();
		IOslcPropertyList select = uri.getSelect();
		if ((propertyList == null || propertyList.isEmpty() || propertyList
		        .hasProperty("acp:accessControl"))
		        && (select == null || select.isEmpty() || select
		                .hasProperty("acp:accessControl")))
		{
			addAccessControl(resource, uri.getProjectAreaHandle(), oslcService);
		}
	}

	protected void addAccessControl(
	        Resource resource,
	        IProjectAreaHandle projectAreaHandle,
	        IOslcService oslcService) throws OslcServiceUriException
	{
		IOslcServiceUri accessControlUri = oslcService
		        .createAccessControlUri(projectAreaHandle);

		Model model = resource.getModel();
		Resource acResource = model.createResource(accessControlUri.toString());
		Property accessControlProperty = model.createProperty(
		        "http://galbenia.net/ns/acp#", "accessControl");
		resource.addProperty(accessControlProperty, acResource);
	}

	/**
	 * Writes each non-archived category of a non-archived type twice. The first form is a per-type
	 * property pointing at "<uri>#". The second is a legacy rqm:category pointing at the plain URI
	 * and marked oslc:hidden false. Categories are grouped by type first, so each type is fetched
	 * only once. Handles that resolve to null are skipped.
	 */
	protected void addCategoriesToResource (List<ICategoryHandle> categoryHandles,
	                                        Resource resource,
	                                        IRepositoryItemService itemSvc,
	                                        IIntegrationService integrationSvc)
	                                                throws TeamRepositoryException
	{
	    Map<String, String[]> parameters = Collections.emptyMap();
	
	    Map<UUID, List<ICategory>> orderedCategoriesbyType = new HashMap<UUID, List<ICategory>>();
	    for (ICategoryHandle handle : categoryHandles){
	        ICategory category;
	        // Handles that already carry full state are used as they are, which avoids a
	        // repository fetch.
	        if (handle.hasFullState()) {
	            category = (ICategory) handle;
	        }
	        else {
	            category = (ICategory) getSubItemFromRepository(handle);
	        }

	        if (category != null) {
	            UUID typeItemId = category.getCategoryType().getItemId();
	            if (orderedCategoriesbyType.get(typeItemId) == null) { 
	                List<ICategory> categories = new ArrayList<ICategory>();
	                categories.add(category);
	                orderedCategoriesbyType.put(typeItemId, categories);
	            }
	            else {
	                orderedCategoriesbyType.get(typeItemId).add(category);
	            }
	        }
	    }
	    Set<UUID> categoryTypeItemIdSet =  orderedCategoriesbyType.keySet();
	    // The output order across types follows HashMap iteration order, not the input order.
	    // Within a type, the input order is kept.
	    for (UUID categoryTypeItemId : categoryTypeItemIdSet) {
	        ICategoryTypeHandle categoryTypeHandle = (ICategoryTypeHandle) ICategoryType.ITEM_TYPE
	                        .createItemHandle(categoryTypeItemId, null);
	        ICategoryType categoryType = (ICategoryType)getSubItemFromRepository(categoryTypeHandle);
	        if (categoryType != null && !categoryType.isArchived()) {
	            for (ICategory category : orderedCategoriesbyType.get(categoryTypeItemId)) {
	                if (!category.isArchived()) {
	                    String categoryUri = integrationSvc
	                                    .createUuidURI(
	                                                   category.getProjectArea(),
	                                                   "category",
	                                                   category.getItemId(),
	                                                   parameters)
	                                    .toString();
	                    Model model = resource.getModel();
	                    Resource categoryResource = model
	                                    .createResource(categoryUri + "#");
	
	                    Property categoryProperty = model
	                                    .createProperty("http://galbenia.net/ns/qm/rqm#",
	                                                    "category"
	                                                                    + categoryTypeItemId
	                                                                                    .getUuidValue());
	                    resource.addProperty(categoryProperty,
	                        categoryResource);
	
	                    // Add this again for legacy compatibility
	                    Resource legacyCategoryResource = model
	                                    .createResource(categoryUri);
	                    Property legacyCategoryProperty = model.createProperty(
	                        "http://galbenia.net/ns/qm/rqm#", "category");
	                    Property hidden = model.createProperty("http://open-services.net/ns/core#",
	                                    "hidden");
	                    legacyCategoryResource.addLiteral(hidden, false);
	                    resource.addProperty(legacyCategoryProperty,
	                        legacyCategoryResource);
	                }
	            }
	        }
	    }
	}

	/**
	 * Returns null when the handle is null, or when the item cannot be read because of denied
	 * permission or because it was not found. Other repository errors propagate.
	 */
	protected IProjectAreaHandle getProjectArea(IVersionableItemHandle handle, IRepositoryItemService itemService) throws TeamRepositoryException {
	
	    IProjectAreaHandle projectAreaHandle = null;
	    if (handle != null) {
	        try {
	            IVersionableItem item = (IVersionableItem) RepositoryUtils.fetchItem(itemService, handle, IRepositoryItemService.COMPLETE);
	            projectAreaHandle = ProcessAreaRepository.make(itemService).readProjectAreaProperty(item.getProcessArea());
	        } 
	        catch (PermissionDeniedException e) {
	            // ignore
	        } 
	        catch (ItemNotFoundException e) {
	            // ignore
	        }
	    }
	    return projectAreaHandle;
	}
	   
	protected void addWorkflowStateProperty(String workflowPropertyFullName, String workflowPropertyNS, String workflowPropertyName, 
			String state, Resource resource, IOslcServiceUri uri, IWorkflowService.WorkflowType workflowType, IIntegrationService integrationSvc, 
			IWorkflowService workflowService, IProcessServerService processService) 
		throws TeamRepositoryException {
		// A null state or resource adds nothing and makes no service calls.
		if (state != null && resource != null) {
			IOslcPropertyList propertyList = uri.getPropertyList();
			IOslcPropertyList select = uri.getSelect();
			Model model = resource.getModel();
			// A property is written only if neither the property list nor the select list excludes
			// it. A null or empty list counts as "include everything", so both filters must allow
			// the name.
			if ((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty(workflowPropertyFullName)) &&
				(select == null || select.isEmpty() || select.hasProperty(workflowPropertyFullName))) {
				StateInfo stateInfo = workflowService.getStateInfo(uri.getProjectAreaHandle(), workflowType.name(), state);
				// A state the workflow configuration does not know gives no statement rather than
				// a dangling URI.
				if (stateInfo != null) {
					String resourceURI = integrationSvc.createProcessResourceURI(uri.getProjectAreaHandle(), 
						IntegrationFrameworkConstants.ProcessResourceType.workflowstate, new String[] { stateInfo.getWorkflowId(), stateInfo.getId() });  
					Resource stateResource = model.createResource(resourceURI);
					Property hasWorkflowStateProp = model.createProperty(workflowPropertyNS, workflowPropertyName);
					resource.addProperty(hasWorkflowStateProp, stateResource);
				}
			}  
		}
	}
	
	/**
	 * Writes the rqm_process:hasWorkflowState property. The filter name and the namespace/local
	 * name passed on must describe the same property, or the filter test and the written triple
	 * will disagree.
	 */
	protected void addHasWorkflowStateProperty(String state, Resource resource, IOslcServiceUri uri, IWorkflowService.WorkflowType workflowType, 
		IIntegrationService integrationSvc, IWorkflowService workflowService, IProcessServerService processService) 
		throws TeamRepositoryException {
		addWorkflowStateProperty("rqm_process:hasWorkflowState", "http://galbenia.net/xmlns/prod/jazz/rqm/process/1.0/", "hasWorkflowState", 
			state, resource, uri, workflowType, integrationSvc, workflowService, processService);
	}
	
	
	/**
	 * Takes the state from the item. A null item or resource adds nothing.
	 */
	protected void addHasWorkflowStateProperty(IStatefulItem item, Resource resource, IOslcServiceUri uri, IWorkflowService.WorkflowType workflowType, 
		IIntegrationService integrationSvc, IWorkflowService workflowService, IProcessServerService processService) throws TeamRepositoryException {
		if (item != null && resource != null) {
			addHasWorkflowStateProperty(item.getState(), resource, uri, workflowType, integrationSvc, workflowService, processService);
		}
	}
	
	protected void addHasPriorityProperty(String priorityId, Resource resource, IOslcServiceUri uri, IIntegrationService integrationSvc, 
		IArtifactPriorityConfigRestService priorityConfigRestSvc, IProcessServerService processService) throws TeamRepositoryException {
		// A null or blank priority id adds nothing. Whitespace alone counts as blank.
		if (priorityId != null && priorityId.trim().length() > 0) {
			Model model = resource.getModel();
			IOslcPropertyList propertyList = uri.getPropertyList();
			IOslcPropertyList select = uri.getSelect();
			if ((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("rqm_process:hasPriority")) &&
				(select == null || select.isEmpty() || select.hasProperty("rqm_process:hasPriority"))) {
				IArtifactPriorityConfigRestService.ParamsGetConfig params = new IArtifactPriorityConfigRestService.ParamsGetConfig();
				params.projectArea = uri.getProjectAreaHandle().getItemId().getUuidValue();
				params.id = priorityId;
				// Asks for null on an unknown id instead of an exception, so the default-priority
				// fallback below can run.
				params.isNullReturnSupported = true;
				ArtifactPriorityDTO priority = priorityConfigRestSvc.getArtifactPriority(params);
				// An unknown priority id is replaced by the project's default priority, with a
				// warning. If there is no default either, no hasPriority statement is written.
				if (priority == null) {
					priority = priorityConfigRestSvc.getDefaultPriority(params);
					getLog().warn(Messages.getClientString("LifecycleManagerReassignInvalidPriorityId", new Object[] { priorityId, priority == null ? null : priority.getId() })); //$NON-NLS-1$
				}
				if (priority != null) {
					String resourceURI = integrationSvc.createProcessResourceURI(uri.getProjectAreaHandle(), 
						IntegrationFrameworkConstants.ProcessResourceType.priority, new String[] { priority.getId() });  
					Resource priorityResource = model.createResource(resourceURI);
					Property hasPriorityStateProp = model.createProperty("http://galbenia.net/xmlns/prod/jazz/rqm/process/1.0/", "hasPriority");
					resource.addProperty(hasPriorityStateProp, priorityResource);
				}
			}
		}
	}
	
	
	/**
	 * Reads the copy origin from the item itself. The item must be non-null, because it is
	 * dereferenced before any check.
	 */
	protected void addCopiedFromAndCopiedRootProperties(IVersionableItem item, Resource resource, IOslcServiceUri uri, boolean includeReifications,
		IItemType itemType, IRepositoryItemService itemService, IOslcService oslcService) 
		throws TeamRepositoryException {
		addCopiedFromAndCopiedRootProperties(item, item.getCopiedRoot(), item.getCopiedFrom(), resource, uri, includeReifications, 
				itemType, itemService, oslcService);
	}
	
	/**
	 * Adds rqm_qm:copiedFrom and rqm_qm:copiedRoot as links, or as inlined resources when nested
	 * properties are requested. A null resource adds nothing.
	 */
	protected void addCopiedFromAndCopiedRootProperties(IItemHandle parent, IItemHandle copiedRoot, IItemHandle copiedFrom, Resource resource, IOslcServiceUri uri, boolean includeReifications,
		IItemType itemType, IRepositoryItemService itemService, IOslcService oslcService) throws TeamRepositoryException {
		IOslcPropertyList propertyList = uri.getPropertyList();
		IOslcPropertyList select = uri.getSelect();
		if (resource != null) {
			Model model = resource.getModel();
			IOslcLifecycleManager lifecycleManager = oslcService.getLifecycleManager(itemType);
			// Lookups go through the current project plus each non-PLE project, so copy sources in
			// other project areas can be found. A handle that is not found adds no statement.
			QueryEachNonPLEProjectPlusCurrent eachNonPLEProject = new QueryEachNonPLEProjectPlusCurrent(
				(IQueryService) getService(IQueryService.class), 
				(IRepositoryItemService) getService(IRepositoryItemService.class), 
				(IConfigurationAwareRepositoryItemService)getService(IConfigurationAwareRepositoryItemService.class), 
				(ISettingsService) getService(ISettingsService.class),
				(IQualityManagerConfigurationService) getService(IQualityManagerConfigurationService.class), 
				uri.getProjectAreaHandle());
			
			if ((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:copiedFrom")) && 
				(select == null || select.isEmpty() || select.hasProperty("rqm_qm:copiedFrom")) )	{
				// A null copiedFrom handle is passed straight to findItem. What happens then
				// depends on that query.
				TestArtifact artifactCopiedFrom = eachNonPLEProject.findItem(copiedFrom);
				if (artifactCopiedFrom != null) {
					try {
						IProjectAreaHandle sourceProjectArea = artifactCopiedFrom.getProjectArea();
						if (sourceProjectArea != null) {
							IOslcProperty copiedFromProperty = (propertyList == null) ? null : propertyList.getProperty("rqm_qm:copiedFrom");
							IOslcPropertyList nestedProperties = (copiedFromProperty == null) ? null : copiedFromProperty.getNestedProperties();
							IOslcProperty copiedFromSelect = (select == null) ? null : select.getProperty("rqm_qm:copiedFrom");
							IOslcPropertyList nestedSelects = (copiedFromSelect == null) ? null : copiedFromSelect.getNestedProperties();
							
							Property copiedFromProp = model.createProperty("http://galbenia.net/ns/qm/rqm#", "copiedFrom");
							IOslcServiceUri copiedFromUri = oslcService.createResourceUri(sourceProjectArea, 
								itemType, artifactCopiedFrom.resolveAsVersionableElseItem().getItemId());
							Resource copiedFromResource = null;
							// With no nested property list or select, only a bare URI reference is
							// added. Otherwise the source is read through the lifecycle manager
							// with the nested filters, and its whole model is merged into this
							// model, so the nested statements come out with it.
							if (nestedProperties == null && nestedSelects == null ) {
								copiedFromResource = model.createResource(copiedFromUri.toString());
							} else {
								copiedFromUri.setPropertyList(nestedProperties);
								copiedFromUri.setSelect(nestedSelects);
								copiedFromResource = (Resource) lifecycleManager.read(copiedFromUri, includeReifications);
								// Merging the source model is required: addProperty only links the
								// resource node, not its statements.
								model.add(copiedFromResource.getModel());
							}
							resource.addProperty(copiedFromProp, copiedFromResource);
						}
					} catch (PermissionDeniedException e) {
						getLog().warn("Permission denied for copied root artifact: "+copiedFrom+" referenced by artifact: "+parent, e);
					}
					// If access to the artifact referenced by copiedFrom is denied,
					// only log a warning and add no copiedFrom statement
				}
			}
			
			if ((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:copiedRoot")) && 
				(select == null || select.isEmpty() || select.hasProperty("rqm_qm:copiedRoot")) )	{
				TestArtifact artifactCopiedRoot = eachNonPLEProject.findItem(copiedRoot);
				if (artifactCopiedRoot != null) {
					try {
						IProjectAreaHandle sourceProjectArea = artifactCopiedRoot.getProjectArea();
						if (sourceProjectArea != null) {
							IOslcProperty copiedRootProperty = (propertyList == null) ? null : propertyList.getProperty("rqm_qm:copiedRoot");
							IOslcPropertyList nestedProperties = (copiedRootProperty == null) ? null : copiedRootProperty.getNestedProperties();
							IOslcProperty copiedRootSelect = (select == null) ? null : select.getProperty("rqm_qm:copiedRoot");
							IOslcPropertyList nestedSelects = (copiedRootSelect == null) ? null : copiedRootSelect.getNestedProperties();
							Property copiedRootProp = model.createProperty("http://galbenia.net/ns/qm/rqm#", "copiedRoot");
							IOslcServiceUri copiedRootUri = oslcService.createResourceUri(sourceProjectArea, 
								itemType, artifactCopiedRoot.resolveAsVersionableElseItem().getItemId());
							Resource copiedRootResource = null;
							if (nestedProperties == null && nestedSelects == null ) {
								copiedRootResource = model.createResource(copiedRootUri.toString());
							} else {
								copiedRootUri.setPropertyList(nestedProperties);
								copiedRootUri.setSelect(nestedSelects);
								copiedRootResource = (Resource) lifecycleManager.read(copiedRootUri, includeReifications);
								model.add(copiedRootResource.getModel());
							}
							resource.addProperty(copiedRootProp, copiedRootResource);
						}
					} catch (PermissionDeniedException e) {
						// The message says "copied root" for both properties. Only the variable
						// that is logged differs.
						getLog().warn("Permission denied for copied root artifact: "+copiedRoot+" referenced by artifact: "+parent, e);
					}
					// If access to the artifact referenced by copiedRoot is denied,
					// only log a warning and add no copiedRoot statement
				}
			}
		}
	}
	
	/**
	 * Returns the state id from a single hasWorkflowState value, or null if the property is absent
	 * or the state is unknown in the project's workflow configuration.
	 */
	protected String getWorkflowStateId(IOslcServiceUri uri, Model model, Resource resource, IWorkflowService.WorkflowType workflowType, IWorkflowService workflowService) 
		throws TeamRepositoryException {
		String stateId = null; 
		Property p = model.createProperty("http://galbenia.net/xmlns/prod/jazz/rqm/process/1.0/", "hasWorkflowState");
		List<Statement> hasWorkflowStateStmts = model.listStatements(resource, p, (RDFNode) null).toList();
		if (hasWorkflowStateStmts.size() > 0) {
			if (hasWorkflowStateStmts.size() > 1) {
				// More than one value is rejected before any parsing.
				throw new OslcInvalidXMLException("Only one instance of property allowed: hasWorkflowState");
			}
			Statement hasWorkflowStateStmt = hasWorkflowStateStmts.get(0);
			try {
				Resource workflowStateResource = hasWorkflowStateStmt.getObject().asResource();
				if (workflowStateResource.isURIResource()) {
					String stateUri = workflowStateResource.getURI();
					// For a URI value, the id is the last path segment. For example,
					// ".../workflowstate/wf1/s.draft" gives "s.draft". A URI ending in "/" gives
					// an empty id.
					int index = stateUri.lastIndexOf("/");
					if (index > -1) {
						stateId = stateUri.substring(index+1);
					} 
				} else {
					// A blank-node value must carry dcterms:identifier. Only the first identifier
					// is used.
					Property idProperty = model.createProperty("http://purl.org/dc/terms/", "identifier");
					StmtIterator iter = model.listStatements(workflowStateResource, idProperty, (RDFNode) null);
					if (!iter.hasNext()) {
						throw new OslcInvalidXMLException("rqm_process:WorkflowState is missing a dcterms:identifier property");
					}
					stateId = iter.next().getString();
				}
				// An id that is well formed but unknown becomes null instead of an error, so
				// callers cannot tell "absent" from "unknown".
				if (stateId != null && !workflowService.isValidState(uri.getProjectAreaHandle(), workflowType.name(), stateId)) {
					// valid format, but state does not exist in configuration
					stateId = null;
				}
			} catch (Exception e) {
				throw new OslcInvalidXMLException("rqm_process:hasWorkflowState properties must either provide a resource URL or an inline " +
					"rqm_process:WorkflowState resource with a dcterms:identifier.", e);
			}
		} 
		return stateId;
	}
	
	/**
	 * Same parsing as getWorkflowStateId for hasPriority, but the id is not checked against the
	 * priority configuration here.
	 */
	protected String getPriorityId(IOslcServiceUri uri, Model model, Resource resource, IArtifactPriorityConfigRestService priorityConfigRestSvc) 
		throws TeamRepositoryException {
		String priorityId = null; 
		Property p = model.createProperty("http://galbenia.net/xmlns/prod/jazz/rqm/process/1.0/", "hasPriority");
		List<Statement> hasPriorityStmts = model.listStatements(resource, p, (RDFNode) null).toList();
		if (hasPriorityStmts.size() > 0) {
			if (hasPriorityStmts.size() > 1) {
				throw new OslcInvalidXMLException("Only one instance of property allowed: hasPriority");
			}
			Statement hasPriorityStmt = hasPriorityStmts.get(0);
			try {
				Resource priorityResource = hasPriorityStmt.getObject().asResource();
				if (priorityResource.isURIResource()) {
					String priorityUri = priorityResource.getURI();
					int index = priorityUri.lastIndexOf("/");
					if (index > -1) {
						priorityId = priorityUri.substring(index+1);
					} 
				} else {
					Property idProperty = model.createProperty("http://purl.org/dc/terms/", "identifier");
					StmtIterator iter = model.listStatements(priorityResource, idProperty, (RDFNode) null);
					if (!iter.hasNext()) {
						throw new OslcInvalidXMLException("rqm_process:Priority is missing a dcterms:identifier property");
					}
					priorityId = iter.next().getString();
				}
			} catch (Exception e) {
				throw new OslcInvalidXMLException("rqm_process:hasPriority properties must either provide a resource URL or an inline " +
					"rqm_process:Priority resource with a dcterms:identifier.", e);
			}
		} 
		return priorityId;
	}
	
	/**
	 * Resolves a team area from the last path segment of the URL, which must be a UUID. Any
	 * failure, including a parse error, a missing item or a team area in another project area, is
	 * logged and gives null. Nothing is thrown.
	 */
	protected ITeamAreaHandle getTeamArea(String url, IProjectAreaHandle expectedProjectArea, IRepositoryItemService itemSvc) {
		if (url == null) {
			return null;
		}
		try {
			// get the team area UUID from the url
			int index = url.lastIndexOf("/") + 1;
			String uuid = url.substring(index, url.length());
			ITeamAreaHandle handle = (ITeamAreaHandle)ITeamArea.ITEM_TYPE.createItemHandle(UUID.valueOf(uuid), null);
			ITeamArea teamArea = (ITeamArea)RepositoryUtils.fetchItem(itemSvc, handle, IRepositoryItemService.COMPLETE);
			// A team area from another project area is refused, and the exception is caught just
			// below and turned into a warning and null.
			if (!teamArea.getProjectArea().getItemId().equals(expectedProjectArea.getItemId())) {
				throw new IntegrationServiceURIException("Team area does not belong to the expected project area ("+
					expectedProjectArea.getItemId().getUuidValue()+").");
			}
			return teamArea;
		} catch (Exception e) {
			getLog().warn(Messages.getClientString("LifecycleManagerInvalidTeamAreaURL", new Object[] { url }), e);
		}
		return null;
	}
	
	/**
	 * Returns the team area named by the single process:teamArea value, or null. A blank-node or
	 * literal value is ignored without a warning. A value that does not resolve is logged and
	 * gives null.
	 */
	protected ITeamAreaHandle getTeamArea(IOslcServiceUri uri, Resource resource, Model model, IRepositoryItemService itemService) 
		throws TeamRepositoryException {
		Property p = model.createProperty("http://galbenia.net/ns/process#", "teamArea");
		List<Statement> teamAreaStatement = model.listStatements(resource, p, (RDFNode) null).toList();
		if (teamAreaStatement.size() > 0) {
			if (teamAreaStatement.size() > 1) {
				// Several teamArea values are a format error, not a choice of the first one.
				throw new OslcInvalidXMLException("Only one instance of property allowed: teamArea");
			}
			Statement stmt = teamAreaStatement.get(0);
			RDFNode teamAreaObject = stmt.getObject();
			if (teamAreaObject.isURIResource()) {
				String teamAreaUriStr = teamAreaObject.asResource().getURI();
				// parse team area uuid and find team area handle if valid
				ITeamAreaHandle teamAreaHandle = getTeamArea(teamAreaUriStr, uri.getProjectAreaHandle(), itemService);
				if (teamAreaHandle != null) {
					return teamAreaHandle;
				} else {
					// some exception in resolving the team area from the URI
					// just issue a warning then
					getLog().warn(Messages.getClientString("LifecycleManagerTeamAreaNotFound", new Object[] { teamAreaUriStr, resource.getURI() }));
				}
			}
		}
		return null;
	}
	
	protected void addProjectAreaToResource(IOslcServiceUri uri, Resource resource, IProcessServerService processService) throws TeamRepositoryException {	
		IOslcPropertyList propertyList = uri.getPropertyList();
		IOslcPropertyList select = uri.getSelect();
		// The project area always comes from the request URI, not from the item.
		if ((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("process:projectArea")) &&
			(select == null || select.isEmpty() || select.hasProperty("process:projectArea")) )	{
			Model model = resource.getModel(); 
			Property property = model.createProperty("http://galbenia.net/ns/process#", "projectArea");
			IProjectAreaHandle projectAreaHandle = uri.getProjectAreaHandle();
			String projectAreaUri = processService.getURIForProcessArea(projectAreaHandle);
			Resource projectAreaResource =  model.createResource(projectAreaUri);
			resource.addProperty(property, projectAreaResource);
		}
	}
	
	protected void addComponentToResource(IOslcServiceUri uri, Resource resource, IItemHandle itemHandle) throws TeamRepositoryException {
		IOslcPropertyList propertyList = uri.getPropertyList();
		IOslcPropertyList select = uri.getSelect();
		if ((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("oslc_config:component")) &&
			(select == null || select.isEmpty() || select.hasProperty("oslc_config:component")) )	{
			// A null component URI means no component is known for the item, so no
			// oslc_config:component statement is written.
			String componentUri = getOslcService().getComponentUri(itemHandle);
			if (componentUri != null) {
				// configuration management capability
				Model model = resource.getModel();
				resource.addProperty(
					model.createProperty("http://open-services.net/ns/config#", "component"), 
					model.createResource(componentUri)
				);
			}
		}
	}
	
	protected void addTeamAreaToResource(IOslcServiceUri uri, IProcessAreaHandle teamAreaHandle, Resource resource, IProcessServerService processService) 
		throws TeamRepositoryException {	
		IOslcPropertyList propertyList = uri.getPropertyList();
		IOslcPropertyList select = uri.getSelect();
		// Only real team areas are written. A null handle, or a process area of another type such
		// as a project area, is skipped.
		if ((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("process:teamArea")) &&
			(select == null || select.isEmpty() || select.hasProperty("process:teamArea")) && 
			(teamAreaHandle != null) && teamAreaHandle.getItemType().equals(ITeamArea.ITEM_TYPE)) {
			// Uses the fixed process-area URI here, whereas the project area uses
			// getURIForProcessArea.
			String teamAreaUri = processService.getFixedURIForProcessArea(teamAreaHandle);
			Model model = resource.getModel();
			Resource teamAreaResource =  model.createResource(teamAreaUri);
			Property property = model.createProperty("http://galbenia.net/ns/process#", "teamArea");
			resource.addProperty(property, teamAreaResource);
		}
	}

	/**
	 * Adds the ACC context to the given RDF resource using the specified process
	 * service.
	 * 
	 * @param uri
	 *            A URI instance of type <code>IOslcServiceUri</code>. Cannot be
	 *            <code>null</code>
	 * @param resource
	 *            An RDF resource.
	 * @param processService
	 *            The service to use
	 * @throws TeamRepositoryException
	 *             If an error occurs.
	 */
	protected void addProjectAccessContextToResource(IOslcServiceUri uri,
			Resource resource, IProcessServerService processService)
			throws TeamRepositoryException {
		IOslcPropertyList propertyList = uri.getPropertyList();
		IOslcPropertyList select = uri.getSelect();

		// The access context is added only if no property list and no select is given, or if each
		// one names the corresponding property. An empty list counts the same as no list.
		if ((propertyList == null || propertyList.isEmpty() || propertyList
				.hasProperty("acc:accessContext"))
				&& (select == null || select.isEmpty() || select
						.hasProperty("process:teamArea"))) {
			IProjectAreaHandle projectAreaHandle = uri.getProjectAreaHandle();
			addProjectAccessContextToResource(projectAreaHandle, resource,
					processService);
		}
	}

	/**
	 * Adds the ACC context of the given project area to the RDF resource.
	 * 
	 * @param projectArea
	 *            The project area.
	 * @param resource
	 *            An RDF resource.
	 * @param processService
	 *            The service to use
	 * @throws TeamRepositoryException
	 *             If an error occurs.
	 */
	protected void addProjectAccessContextToResource(
			IProjectAreaHandle projectArea, Resource resource,
			IProcessServerService processService)
			throws TeamRepositoryException {
		// The access context URI comes from the process service, keyed by the project area's UUID
		// string.
		String accUri = processService.getAccUriForProject(projectArea
				.getItemId().getUuidValue());

		Model model = resource.getModel();
		Resource accResource = model.createResource(accUri);
		Property p = model.createProperty(
				"http://open-services.net/ns/core/acc#", "accessContext");
		// The context is added as a resource reference under the OSLC acc:accessContext property.
		// A second call adds a second statement unless the model already holds an identical one.
		resource.addProperty(p, accResource);
	}

	/**
	 * Adds the custom attributes of the given item to the RDF resource.
	 * 
	 * @param item
	 *            A {@link ICustomAttributeItem}. Cannot be <code>null</code>.
	 * @param uri
	 *            A URI instance of type <code>IOslcServiceUri</code>. Cannot be
	 *            <code>null</code>
	 * @param resource
	 *            An RDF resource.
	 * @param itemService
	 *            The item service.
	 * @throws TeamRepositoryException
	 *             If an error occurs.
	 */
	protected void addCustomAttributeToResource(ICustomAttributeItem item,
			IOslcServiceUri uri, 
			Resource resource,
			IRepositoryItemService itemService) throws TeamRepositoryException {

		IOslcPropertyList propertyList = uri.getPropertyList();
		IOslcPropertyList select = uri.getSelect();

		Model model = resource.getModel();
		String customAttributeNSPrefix = getResourceShapeNSPrefix(uri, model);
		String customAttributeNS = getResourceShapeNameSpace(uri);
		boolean hasCustomAttribute = false;

		for (ICustomAttributeHandle attributeH : item.getCustomAttributes()) {
			String customAttributeUUIDValue = attributeH.getItemId().getUuidValue();
			String customAttributeFullIdentifier = CustomAttributeUtil
					.getCustomAttributePropertyIdentifier(
							customAttributeNSPrefix, customAttributeUUIDValue);
			String customAttributePropertyNameIdentifier = CustomAttributeUtil
					.getCustomAttributeShapeIdentifier(customAttributeUUIDValue);
			// Filter out the custom attributes by what is requested
			if ((propertyList != null && !propertyList.isEmpty() && !propertyList
					.hasProperty(customAttributeFullIdentifier))
					|| (select != null && !select.isEmpty() && !select
							.hasProperty(customAttributeFullIdentifier))) {
				continue;
			}

			// Archived attributes are never written to the resource.
			CustomAttribute attribute = (CustomAttribute)this.getSubItemFromRepository(attributeH);
			if((attribute != null) && attribute.isArchived()){
			    continue;
			}
			
			int type = attribute.getType().getValue();
			Object value = item.getValue(attribute);

			Property attributeProp = model.createProperty(customAttributeNS,
					customAttributePropertyNameIdentifier);
			// The literal form depends on the attribute's type value. Types 1 and 5 become plain
			// string literals, 2 an xsd:integer, 3 an xsd:dateTime taken from a Timestamp, and 7
			// an XMLLiteral anchor. Any other type becomes a plain literal of value.toString().
			if (type == 1 || type == 5) {
				Literal attributeLiteral = model.createLiteral(value.toString());
				resource.addLiteral(attributeProp, attributeLiteral);
			} else if (type == 2) {
				Literal attributeLiteral = model.createTypedLiteral(value,
						XSDDatatype.XSDinteger);
				resource.addLiteral(attributeProp, attributeLiteral);
			} else if (type == 3) {
				resource.addLiteral(attributeProp,
						RdfUtils.createXsdDateTimeLiteral((Timestamp) value));
			} else if (type == 7) {
				/**
					 * The value is stored as a JSON object
					 * 
					 * e.g. {"label":"externalLinkTest","url":"http://www.google.com","thumbnail":"","description":""}
					 */
				value = this.getMappingContentService().rewriteContent(value.toString(), null, true);

				// Get the JSON object and retrieve the label and URL parameters
				JSONObject valueObj = JSONUtil
						.toJSONObject(value.toString());

				// If the stored value does not parse to a JSON object, no literal is added.
				// hasCustomAttribute is still set to true.
				if (valueObj != null) {
					String label = (String) valueObj.get("label");
					String url = (String) valueObj.get("url");
					
					// Create an anchor HTML tag with the following format for the value
					// <a href="url" title="label" target="_blank">label</a>
					String linkValue = new StringBuilder("<a href=\"").append(escapeXml(url))
							.append("\" title=\"").append(escapeXml(label)).append("\" target=\"_blank\">")
						.append(escapeXml(label)).append("</a>").toString();
					
					Literal attributeLiteral = model.createTypedLiteral(linkValue,
							"http://www.w3.org/1999/02/22-rdf-syntax-ns#XMLLiteral");
					resource.addLiteral(attributeProp, attributeLiteral);
				}
			} else {
				resource.addLiteral(attributeProp, value.toString());
			}
			hasCustomAttribute = true;
		}

		// Get any enumerated custom attribute values
		if (item instanceof IEnumeratedCustomAttributeItem) {
			IEnumeratedCustomAttributeItem enumItem = (IEnumeratedCustomAttributeItem) item;
			List<ICustomAttributeValueHandle> valueHandles = enumItem.getEnumeratedCustomAttributeValues();
			for (ICustomAttributeValueHandle valueHandle : valueHandles) {
				ICustomAttributeValue value = (ICustomAttributeValue)this.getSubItemFromRepository(valueHandle);
				if(value != null){
					CustomAttribute attribute = (CustomAttribute)this.getSubItemFromRepository(value.getCustomAttribute());
					if((attribute != null) && !attribute.isArchived()){
					    String customAttributeIdentifier = CustomAttributeUtil.getCustomAttributeShapeIdentifier(attribute.getItemId().getUuidValue()); 
						Property attributeProp = model.createProperty(customAttributeNS, customAttributeIdentifier);
					    resource.addLiteral(attributeProp, value.getName());
						hasCustomAttribute = true;
					}
				}
			}
		}

		if(item instanceof IRichTextCustomAttributeItem){
	        IRichTextCustomAttributeItem richTextItem = (IRichTextCustomAttributeItem) item;
	        List<IRichTextCustomAttributeValue> rtValues = richTextItem.getRichTextCustomAttributeValues();
	        for(IRichTextCustomAttributeValue rtValue : rtValues){
	            if(rtValue != null){
	                ICustomAttributeHandle  attributeH = rtValue.getCustomAttribute();
	                 String customAttributeUUIDValue = attributeH.getItemId().getUuidValue();
	                    String customAttributeFullIdentifier = CustomAttributeUtil
	                            .getCustomAttributePropertyIdentifier(
	                                    customAttributeNSPrefix, customAttributeUUIDValue);
	                    // Rich text values use the same request filter as the first loop.
	                    if ((propertyList != null && !propertyList.isEmpty() && !propertyList
	                            .hasProperty(customAttributeFullIdentifier))
	                            || (select != null && !select.isEmpty() && !select
	                                    .hasProperty(customAttributeFullIdentifier))) {
	                        continue;
	                    }
	                CustomAttribute attribute = (CustomAttribute)this.getSubItemFromRepository(attributeH);
	                if((attribute != null) && !attribute.isArchived()){
	                    String customAttributeIdentifier = CustomAttributeUtil.getCustomAttributeShapeIdentifier(attribute.getItemId().getUuidValue()); 
	                    Property attributeProp = model.createProperty(customAttributeNS, customAttributeIdentifier);
	                    // Add the rich text content with the XML literal datatype
	                   String richTextValue = makeContentReader().readAsString(rtValue.getValue());
	                    // Empty or null rich text content adds nothing, and does not mark the
	                    // resource as having custom attributes.
	                    if(richTextValue != null && !richTextValue.isEmpty()){
	                        Literal attributeLiteral = model.createTypedLiteral(richTextValue,
	                                "http://www.w3.org/1999/02/22-rdf-syntax-ns#XMLLiteral");
	                        resource.addLiteral(attributeProp, attributeLiteral);
	                        hasCustomAttribute = true;
	                    }
	                }
	            }
	        }
		}
		
		// The namespace prefix is registered only when at least one custom attribute was written.
		// This keeps an unused prefix out of the serialized model.
		if (hasCustomAttribute) {
			model.setNsPrefix(customAttributeNSPrefix, customAttributeNS);
		}
	}

	/**
	 * Escapes the XML special characters of the given text so that it can be
	 * placed in element content or a quoted attribute value.
	 * 
	 * @param text
	 *            The text; may be <code>null</code>.
	 * @return The escaped text, or <code>null</code> if the text is
	 *         <code>null</code>.
	 */
	private static String escapeXml(String text) {
		// A null input returns null, so the anchor built above can contain the text "null".
		if (text == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(text.length());
		for (char c : text.toCharArray()) {
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			// The apostrophe is escaped as well, so the result is usable inside single-quoted
			// attributes too.
			case '\'':
				sb.append("&apos;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * @return <code>true</code> if PLE multi # streams is enabled. Return false
	 *         if an exception is encountered.
	 */
	protected boolean isPLEEnabledInProjectArea(IOslcServiceUri uri) {
		return isPLEEnabledInProjectArea(uri.getProjectAreaHandle());
	}

	/**
	 * @return <code>true</code> if PLE multi # streams is enabled. Return false
	 *         if an exception is encountered.
	 */
	protected boolean isPLEEnabledInProjectArea(IProjectAreaHandle projAreaH) {
		// Defaults to false, which is also the result when the settings lookup throws. The error
		// is logged rather than propagated.
		boolean isPleEnabledOnProjArea = false;
		try {
			ISettingsService service = ((ISettingsService) getService(ISettingsService.class));

			isPleEnabledOnProjArea = service.isPLEMultiStreamEnabled(projAreaH);
		} catch (TeamRepositoryException e) {
			getLog().error(
					Messages.getClientString(
							"LifecycleManagerProjectPLECheckError"), e);
		}
		return isPleEnabledOnProjArea;
	}

	/**
	 * Merges the two {@link JSONArray}s. The contents of the second
	 * {@link JSONArray} will override the same element contents when a match is
	 * encountered of the first {@link JSONArray}.
	 * 
	 * @param sourceCustomAttributesJSONArray
	 *            Cannot be <code>null</code>.
	 * @param mergeCustomAttributesJSONArray
	 *            Cannot be <code>null</code>.
	 */
	protected void mergeCustomAttributesJSONArray(
			JSONArray sourceCustomAttributesJSONArray,
			JSONArray mergeCustomAttributesJSONArray) {

		removeCustomAttributesJSONArray(sourceCustomAttributesJSONArray,
				mergeCustomAttributesJSONArray);

		// The source entries whose item IDs match the merge entries are removed first. The merge
		// entries are then appended, so they replace the matching source entries and still follow
		// any remaining source entries.
		sourceCustomAttributesJSONArray.addAll(mergeCustomAttributesJSONArray);
	}

	/**
	 * Removes the {@link ICustomAttribute} contents that match an identifier
	 * from the source {@link JSONArray}. The custom attribute {@link JSONArray}
	 * is iterated through for the identifier matches on that custom attribute
	 * is removed from the source array.
	 * 
	 * @param sourceCustomAttributesJSONArray
	 *            Cannot be <code>null</code>.
	 * @param removeCustomAttributesJSONArray
	 *            Cannot be <code>null</code>.
	 */
	protected void removeCustomAttributesJSONArray(
			JSONArray sourceCustomAttributesJSONArray,
			JSONArray removeCustomAttributesJSONArray) {
		for (Object removeCustomAttributesJSONObject : removeCustomAttributesJSONArray) {
			// Entries that are not JSON objects, or that resolve to no item ID, are ignored.
			if (removeCustomAttributesJSONObject instanceof JSONObject) {
				UUID removeCustomAttributeItemId = OslcUtils
						.resolveCustomAttributeItemIdFromJSONObject((JSONObject) removeCustomAttributesJSONObject);
				if (removeCustomAttributeItemId != null) {
					// At most one source entry is removed per remove entry, because of the break
					// after the first match. Breaking right after remove() also keeps the
					// iteration from continuing over the modified array.
					for (Object sourceCustomAttributesJSONObject : sourceCustomAttributesJSONArray) {
						if (sourceCustomAttributesJSONObject instanceof JSONObject) {
							UUID sourceCustomAttributeItemId = OslcUtils
									.resolveCustomAttributeItemIdFromJSONObject((JSONObject) sourceCustomAttributesJSONObject);
							if ((sourceCustomAttributeItemId != null)
									&& removeCustomAttributeItemId
											.equals(sourceCustomAttributeItemId)) {
								sourceCustomAttributesJSONArray
										.remove(sourceCustomAttributesJSONObject);
								break;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Returns a {@link String} object representing the custom attribute
	 * contents as JSON.
	 * 
	 * @param uri
	 *            The {@link IOslcServiceUri}. Cannot be <code>null</code>.
	 * @param model
	 *            The {@link Model}. Cannot be <code>null</code>.
	 * @param resource
	 *            {@link Resource}. Cannot be <code>null</code>.
	 * @param scope
	 *            The {@link ItemScope} of the custom attributes.
	 * @param attrRestSvc
	 *            {@link ICustomAttributeRestService}. Cannot be
	 *            <code>null</code>.
	 * @param customAttrPropsSet
	 *            {@link Set} of custom attribute shape property {@link String}
	 *            values. Cannot be <code>null</code>.
	 * @return {@link String} representing custom attribute as JSON
	 * @throws TeamRepositoryException
	 *             If an error occurs.
	 */
	protected String getCustomAttributeJSON(IOslcServiceUri uri, Model model,
			Resource resource, ItemScope scope, ICustomAttributeRestService attrRestSvc, Set<String> customAttrPropsSet)
			throws TeamRepositoryException {
		JSONArray jsonArray = getCustomAttributeJSONArray(uri, model, resource, scope, attrRestSvc, customAttrPropsSet);
		// An empty array yields the empty string rather than "[]".
		return (jsonArray.size() > 0) ? jsonArray.toString() :"";
	}

	/**
	 * Returns a {@link JSONArray} type with the custom attribute contents.
	 * 
	 * @param uri
	 *            The {@link IOslcServiceUri}. Cannot be <code>null</code>.
	 * @param model
	 *            The {@link Model}. Cannot be <code>null</code>.
	 * @param resource
	 *            {@link Resource}. Cannot be <code>null</code>.
	 * @param scope
	 *            The {@link ItemScope} of the custom attributes.
	 * @param attrRestSvc
	 *            {@link ICustomAttributeRestService}. Cannot be
	 *            <code>null</code>.
	 * @param customAttrPropsSet
	 *            {@link Set} of custom attribute shape property {@link String}
	 *            values. Cannot be <code>null</code>.
	 * @return {@link JSONArray} representing the custom attributes
	 * @throws TeamRepositoryException
	 *             If an error occurs.
	 */
	@SuppressWarnings("unchecked")
	protected JSONArray getCustomAttributeJSONArray(IOslcServiceUri uri, Model model,
			Resource resource, ItemScope scope, ICustomAttributeRestService attrRestSvc, Set<String> customAttrPropsSet)
			throws TeamRepositoryException {

		JSONArray jsonArray = new JSONArray();

		String customAttributeNSPrefix = getResourceShapeNSPrefix(uri, model);

		String customAttributeNS = getResourceShapeNameSpace(uri);

		// The keys in customAttrPropsSet are expected to carry the prefix returned by
		// getResourceShapeNSPrefix followed by a colon. For a prefix "ca", prefixLength is 3, so
		// the key "ca:foo" yields the local name "foo". A key that does not start with that prefix
		// would be cut at the wrong place.
		int prefixLength = (customAttributeNSPrefix + ":").length();
		for (String attributeKey : customAttrPropsSet) {
			String customAttributeProperty = attributeKey.substring(prefixLength);
			Property p = model.createProperty(customAttributeNS, customAttributeProperty);
			List<Statement> attrStmts = model.listStatements(resource, p, (RDFNode)null).toList();

			if (attrStmts.size() > 0) {
				// A property may appear at most once on the resource. Two statements abort the
				// whole call with OslcInvalidXMLException. This throw sits before the inner try,
				// so the catch-all below never swallows it.
				if (attrStmts.size() > 1) {
					throw new OslcInvalidXMLException(
							"Only one instance of property allowed: "
									+ customAttributeProperty);
				}

				try {
					Statement stmt = attrStmts.get(0);

					Literal literal = null;
					try {
						literal = stmt.getObject().asLiteral();
					} catch (Exception e) {
						getLog().warn(Messages.getClientString(
										"LifecycleManagerCustomAttributeNotLiteral", 
										new Object[] {attributeKey, getResourceType()} ));
						// A non-literal object is logged as a warning and only this key is
						// skipped; the remaining keys are still processed.
						continue;
					}
					String dataTypeURI = literal.getDatatypeURI();
					String value = literal.getString();

					String type = null;
					if (value == null)
						value = ""; 
					// Maps the literal's XSD datatype to a custom attribute type. An XMLLiteral
					// holding an anchor element is treated as a link, and any other XMLLiteral as
					// rich text. Any other datatype, including none, falls back to a string type
					// chosen by length: more than 1000 characters gives LARGE, otherwise MEDIUM.
					if(XSDDatatype.XSDstring.getURI().equals(dataTypeURI)) {
						type = CustomAttributeType.SMALL_STRING_LITERAL.getName();
					} else if(XSDDatatype.XSDinteger.getURI().equals(dataTypeURI)
							|| XSDDatatype.XSDint.getURI().equals(dataTypeURI)) {
						type = CustomAttributeType.INTEGER_LITERAL.getName();
					} else if(XSDDatatype.XSDdateTime.getURI().equals(dataTypeURI)) {
						type = CustomAttributeType.TIMESTAMP_LITERAL.getName();
					} else if ("http://www.w3.org/1999/02/22-rdf-syntax-ns#XMLLiteral".equals(dataTypeURI)) { 
					    if(OslcUtils.isAnchorElement(value)){
					        type = CustomAttributeType.LINK_LITERAL.getName();
					    }
					    else {
					        type = CustomAttributeType.RICH_TEXT_LITERAL.getName();	
					    }
					} else if (value.length() > 1000) {
						type = CustomAttributeType.LARGE_STRING_LITERAL.getName();
					} else {
						type = CustomAttributeType.MEDIUM_STRING_LITERAL.getName();
					}

					ICustomAttribute attribute = null;

					UUID customAttributeItemId = null;
					String customAttributeName = null;
					
				  	// This check only logs at debug level; processing continues regardless.
				  	if (!RestUtils.isParameterSet(customAttributeProperty)
							|| !RestUtils.isParameterSet(type)
							|| CustomAttributeType.getByName(type) == null) {
						getLog().debug(
								"Skipping custom attribute <" + customAttributeProperty
								+ "> attributeKey not set or invalid custom attribute type ."
								);
					}

					// The identifier is derived from the property's local name and may be either
					// an item UUID or a plain attribute name.
					String customAttributeIdentifier = CustomAttributeUtil
							.getCustomAttributeIdentifierFromProperty(customAttributeProperty);
					// Determine if the property contains the item ID or the attribute name
					try {
						// If the identifier parses as a UUID, the attribute is looked up by item
						// ID. Otherwise the identifier is kept as the attribute name.
						customAttributeItemId = UUID.valueOf(customAttributeIdentifier);
					} catch (IllegalArgumentException e) {
						customAttributeName = customAttributeIdentifier;
					}
					
					ICustomAttributeRestService.ParamsGetCustomAttributes getParams = new ICustomAttributeRestService.ParamsGetCustomAttributes();
					getParams.processAreaUUID = uri.getProjectAreaHandle().getItemId(); 
					getParams.scope = scope.getName();
					// Archived attributes are fetched as well, so they can be found and skipped
					// explicitly below instead of being re-created by name.
					getParams.includeArchived = true;
					if (RestUtils.isParameterSet(customAttributeItemId)) {
						getParams.itemId = customAttributeItemId.getUuidValue();
						attribute = attrRestSvc.getCustomAttribute(getParams);
						if(attribute == null) {
							getLog().warn(Messages.getClientString(
											"LifecycleManagerCustomAttributeItemIdProcessError", 
											new Object[] {customAttributeItemId.getUuidValue()} ));
						}
					} else if (RestUtils.isParameterSet(customAttributeName)) {
						getParams.name = customAttributeName;
						attribute = attrRestSvc.getCustomAttribute(getParams);
						// An attribute that is looked up by name and not found is created with the
						// type derived from the literal above. A lookup by item ID never creates
						// an attribute.
						if (attribute == null) {
				  			ICustomAttributeRestService.ParamsPostCustomAttribute postParams = new ICustomAttributeRestService.ParamsPostCustomAttribute();
				  			postParams.processArea = uri.getProjectAreaHandle().getItemId().getUuidValue();
				  			postParams.newCustomAttribute = true;
				  			postParams.name = customAttributeName;
				  			postParams.scope = scope.getName();
				  			postParams.type = type;
				  			postParams.required = false;
				  			
				  			attribute = attrRestSvc.postCustomAttribute(postParams);
						}
					}
					if (attribute == null) {
						getLog().debug(
								"Skipping custom attribute <" + customAttributeIdentifier
								+ "> unable to find all required information."
								);
						continue;
					}
					
					if(attribute.isArchived()){
					    getLog().debug(
                                "Skipping processing of archived custom attribute <" + customAttributeIdentifier
                                + ">."
                                );
					    continue;
					}
					

					// Link values are normalized through OslcUtils.getLinkAttributeValue before
					// conversion. A failure skips only this attribute.
					if (attribute.getType() == CustomAttributeType.LINK_LITERAL) {
						try {
							value = OslcUtils.getLinkAttributeValue(value);							
						} catch (TeamRepositoryException e) {
							getLog().debug(
									"Skipping processing of custom attribute <" + customAttributeIdentifier
									+ ">."
									, e);
							continue;
						}
					}
					 
					jsonArray.add(OslcUtils.attributeToJSON(attribute, type, value));
				} catch (Exception e) {
					getLog().warn(Messages.getClientString(
									"LifecycleManagerCustomAttributeProcessError", 
									new Object[] {customAttributeProperty}), e );
				}
			}
		}
		return jsonArray;
	}

	/**
	 * Adds the E-Signature resources to the given RDF resource.
	 * 
	 * @param esigs
	 *            A {@link List} of {@link ESignatureRecord} resources; may be
	 *            <code>null</code>.
	 * @param uri
	 *            A URI instance of type <code>IOslcServiceUri</code>. Cannot be
	 *            <code>null</code>
	 * @param resource
	 *            An RDF resource.
	 * @param oslcService
	 *            The service to use.
	 * @param processService
	 *            The process service to use.
	 * @throws TeamRepositoryException
	 *             If an error occurs.
	 */
	protected void addESignatureToResource(List<ESignatureRecord> esigs,
			IOslcServiceUri uri, Resource resource, IOslcService oslcService,
			IProcessServerService processService)
			throws TeamRepositoryException {

		IOslcPropertyList propertyList = uri.getPropertyList();
		IOslcPropertyList select = uri.getSelect();

		// E-signatures are emitted only when neither a non-empty property list nor a non-empty
		// select excludes rqm_qm:eSignature. A null or empty esigs list adds nothing.
		if ((propertyList == null || propertyList.isEmpty() || propertyList
				.hasProperty("rqm_qm:eSignature"))
				&& (select == null || select.isEmpty() || select
						.hasProperty("rqm_qm:eSignature"))) {

			Model model = resource.getModel();
			if ((esigs != null) && !esigs.isEmpty()) {
				// All signature resources share one local shape URI, so it is computed once
				// outside the loop.
				String signatureShapeUri = createLocalResourceShapeUri(
						oslcService, uri, "E-Signature");

				// Walks the records from last to first, so the title counter i runs from
				// esigs.size() down to 1. With three records, the last one is titled
				// "E-Signature_3" and the first "E-Signature_1", so each title matches the
				// record's position in the list.
				for (int i = esigs.size(); i > 0; i--) {
					ESignatureRecord esig = esigs.get(i - 1);

					// Each signature's URI is built from its internal ID, so every record becomes
					// a distinct resource in the model.
					String esigUri = createLocalResourceUri(uri,
							ESignatureRecord.HELPER_TYPE
									.getName(), esig.getInternalId()
									.getUuidValue());
					Resource esigResource = model.createResource(esigUri);

					esigResource.addProperty(RDF.type, model.createResource(
							"http://galbenia.net/ns/qm/rqm#E-Signature") );
					esigResource.addProperty(model.createProperty(
							"http://open-services.net/ns/core#",
							"instanceShape"),
							model.createResource(signatureShapeUri));
					
					addServiceProvider(esigResource, uri, oslcService);
					addProjectAreaToResource(uri, esigResource, processService);

					addContributorToResource(esigResource, model,
							model.createProperty("http://purl.org/dc/terms/",
									"creator"), esig
									.getSigner());

					esigResource.addLiteral(
							model.createProperty("http://purl.org/dc/terms/",
									"created"),
							RdfUtils.createXsdDateTimeLiteral(esig.getSigned()));
					esigResource
							.addProperty(
									model.createProperty("http://purl.org/dc/terms/",
											"title"),
									"E-Signature_" + i);
					

					// Add the optional properties if they are set
					if ((esig.getAction() != null) && !esig.getAction().isEmpty()) {
						esigResource.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#",
								"action"), esig
								.getAction());
					}

					if ((esig.getReason() != null) && !esig.getReason().isEmpty()) {
						esigResource.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#",
								"reason"), esig
								.getReason());
					}

					if ((esig.getComment() != null) && !esig.getComment().isEmpty()) {
						esigResource.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#",
								"comment"), esig
								.getComment());
					}

					// Each signature is linked from the parent resource through rqm:eSignature,
					// one statement per record.
					resource.addProperty(model.createProperty("http://galbenia.net/ns/qm/rqm#",
							"eSignature"), esigResource);
				}
			}
		}
	}

    /**
     * Adds rqm_qm:isLocked only when both the property list and the select allow it. A null or
     * empty list places no limit, so the property is written when neither list is given.
     */
    protected void addIsLockedToResource(boolean isLocked, IOslcServiceUri serviceUri,
            Resource resource) {
        IOslcPropertyList propertyList = serviceUri.getPropertyList();
        IOslcPropertyList select = serviceUri.getSelect();
        // Both filters must pass. A property named in the property list but left out of a
        // non-empty select is not written.
        if (((propertyList == null || propertyList.isEmpty()) || propertyList
                .hasProperty("rqm_qm:isLocked"))
                && ((select == null || select.isEmpty()) || select
                        .hasProperty("rqm_qm:isLocked"))) {
            Model model = resource.getModel();
            Property property = model.createProperty("http://galbenia.net/ns/qm/rqm#", "isLocked");
            resource.addLiteral(property, isLocked);
        }
    }

    /**
     * Declares the nine script step counter properties on the resource shape. Each one is a
     * required single xsd:integer, so every name here needs a matching literal from
     * addScriptStepCountersToResource.
     */
    protected void createResourceShapeForScriptStepCounters(IOslcServiceUri serviceUri,
            Resource resourceShapeResource) {
        createResourceShapeProperty(true, resourceShapeResource,
                "rqm_qm:scriptStepCountAttempted", "http://open-services.net/ns/core#Exactly-one", true,
                "http://www.w3.org/2001/XMLSchema#integer", null, null, false);
        createResourceShapeProperty(true, resourceShapeResource,
                "rqm_qm:scriptStepCountBlocked", "http://open-services.net/ns/core#Exactly-one", true,
                "http://www.w3.org/2001/XMLSchema#integer", null, null, false);
        createResourceShapeProperty(true, resourceShapeResource,
                "rqm_qm:scriptStepCountDeferred", "http://open-services.net/ns/core#Exactly-one", true,
                "http://www.w3.org/2001/XMLSchema#integer", null, null, false);
        createResourceShapeProperty(true, resourceShapeResource,
                "rqm_qm:scriptStepCountSkipped", "http://open-services.net/ns/core#Exactly-one", true,
                "http://www.w3.org/2001/XMLSchema#integer", null, null, false);
        createResourceShapeProperty(true, resourceShapeResource,
                "rqm_qm:scriptStepCountFailed", "http://open-services.net/ns/core#Exactly-one", true,
                "http://www.w3.org/2001/XMLSchema#integer", null, null, false);
        createResourceShapeProperty(true, resourceShapeResource,
                "rqm_qm:scriptStepCountInconclusive", "http://open-services.net/ns/core#Exactly-one", true,
                "http://www.w3.org/2001/XMLSchema#integer", null, null, false);
        createResourceShapeProperty(true, resourceShapeResource,
                "rqm_qm:scriptStepCountPassed", "http://open-services.net/ns/core#Exactly-one", true,
                "http://www.w3.org/2001/XMLSchema#integer", null, null, false);
        createResourceShapeProperty(true, resourceShapeResource,
                "rqm_qm:scriptStepCountPermFailed", "http://open-services.net/ns/core#Exactly-one", true,
                "http://www.w3.org/2001/XMLSchema#integer", null, null, false);
        createResourceShapeProperty(true, resourceShapeResource,
                "rqm_qm:scriptStepCount", "http://open-services.net/ns/core#Exactly-one", true,
                "http://www.w3.org/2001/XMLSchema#integer", null, null, false);
    }

    /**
     * Declares only the total step count. It is for resources that report the total without the
     * per-result counters.
     */
    protected void createResourceShapeForScriptStepCount(IOslcServiceUri serviceUri,
            Resource resourceShapeResource) {
        createResourceShapeProperty(true, resourceShapeResource,
                "rqm_qm:scriptStepCount", "http://open-services.net/ns/core#Exactly-one", true,
                "http://www.w3.org/2001/XMLSchema#integer", null, null, false);
    }

    /**
     * Writes the total and then each per-result counter. Each property passes through its own
     * shouldAddPropertyToResource check, so a select can ask for any subset of them.
     */
    protected void addScriptStepCountersToResource(IOslcServiceUri serviceUri, Resource resource,
            int scriptStepCountTotal, int scriptStepCountAttempted, int scriptStepCountBlocked,
            int scriptStepCountDeferred, int scriptStepCountSkipped, int scriptStepCountFailed,
            int scriptStepCountInconclusive, int scriptStepCountPassed,
            int scriptStepCountPermFailed) throws TeamRepositoryException {
        // The total goes through the same helper as addScriptStepCountToResource, so both paths
        // write rqm_qm:scriptStepCount the same way.
        addScriptStepCountTotalToResource(serviceUri, resource, scriptStepCountTotal);
        if (shouldAddPropertyToResource(serviceUri, resource,
                "rqm_qm:scriptStepCountAttempted")) {
            Model model = resource.getModel();
            Property property = model.createProperty("http://galbenia.net/ns/qm/rqm#",
                    "scriptStepCountAttempted");
            resource.addLiteral(property, scriptStepCountAttempted);
        }
        if (shouldAddPropertyToResource(serviceUri, resource,
                "rqm_qm:scriptStepCountBlocked")) {
            Model model = resource.getModel();
            Property property = model.createProperty("http://galbenia.net/ns/qm/rqm#",
                    "scriptStepCountBlocked");
            resource.addLiteral(property, scriptStepCountBlocked);
        }
        if (shouldAddPropertyToResource(serviceUri, resource,
                "rqm_qm:scriptStepCountDeferred")) {
            Model model = resource.getModel();
            Property property = model.createProperty("http://galbenia.net/ns/qm/rqm#",
                    "scriptStepCountDeferred");
            resource.addLiteral(property, scriptStepCountDeferred);
        }
        if (shouldAddPropertyToResource(serviceUri, resource,
                "rqm_qm:scriptStepCountSkipped")) {
            Model model = resource.getModel();
            Property property = model.createProperty("http://galbenia.net/ns/qm/rqm#",
                    "scriptStepCountSkipped");
            resource.addLiteral(property, scriptStepCountSkipped);
        }
        if (shouldAddPropertyToResource(serviceUri, resource,
                "rqm_qm:scriptStepCountFailed")) {
            Model model = resource.getModel();
            Property property = model.createProperty("http://galbenia.net/ns/qm/rqm#",
                    "scriptStepCountFailed");
            resource.addLiteral(property, scriptStepCountFailed);
        }
        if (shouldAddPropertyToResource(serviceUri, resource,
                "rqm_qm:scriptStepCountInconclusive")) {
            Model model = resource.getModel();
            Property property = model.createProperty("http://galbenia.net/ns/qm/rqm#",
                    "scriptStepCountInconclusive");
            resource.addLiteral(property, scriptStepCountInconclusive);
        }
        if (shouldAddPropertyToResource(serviceUri, resource,
                "rqm_qm:scriptStepCountPassed")) {
            Model model = resource.getModel();
            Property property = model.createProperty("http://galbenia.net/ns/qm/rqm#",
                    "scriptStepCountPassed");
            resource.addLiteral(property, scriptStepCountPassed);
        }
        if (shouldAddPropertyToResource(serviceUri, resource,
                "rqm_qm:scriptStepCountPermFailed")) {
            Model model = resource.getModel();
            Property property = model.createProperty("http://galbenia.net/ns/qm/rqm#",
                    "scriptStepCountPermFailed");
            resource.addLiteral(property, scriptStepCountPermFailed);
        }
    }

    /**
     * Writes only the total step count. This is the single-count form of
     * addScriptStepCountersToResource.
     */
    protected void addScriptStepCountToResource(IOslcServiceUri serviceUri, Resource resource,
            int scriptStepCount) throws TeamRepositoryException {
        addScriptStepCountTotalToResource(serviceUri, resource, scriptStepCount);
    }

    /**
     * Shared writer for rqm_qm:scriptStepCount. The value is stored as given, so zero or a
     * negative count is written unchanged.
     */
    private void addScriptStepCountTotalToResource(IOslcServiceUri serviceUri, Resource resource,
            int scriptStepCountTotal) throws TeamRepositoryException {
        Model model = resource.getModel();
        if (shouldAddPropertyToResource(serviceUri, resource, "rqm_qm:scriptStepCount")) {
            Property property = model.createProperty("http://galbenia.net/ns/qm/rqm#",
                    "scriptStepCount");
            resource.addLiteral(property, scriptStepCountTotal);
        }
    }

    /**
     * Adds one rqm_qm:snapshot link per entry in the array. An empty array adds nothing, and a
     * null array throws when the loop starts.
     */
    protected void addSnapshotToResource(Resource resource, IOslcServiceUri serviceUri,
            URI reportableResourceUri, SnapshotInfo[] snapshotInfoArray,
            IOslcService oslcService, IProcessServerService processService)
            throws TeamRepositoryException {
        for (SnapshotInfo snapshotInfo : snapshotInfoArray) {
            Model model = resource.getModel();
            Property property = model.createProperty("http://galbenia.net/ns/qm/rqm#", "snapshot");

            // The snapshot URI is the reportable resource URI with the revision appended. For
            // example, ".../resource" with revision 3 gives ".../resource?revision=3". Two entries
            // with the same revision therefore describe the same RDF node.
            String snapshotUri = new StringBuilder(reportableResourceUri.toString())
                    .append("?revision=").append(snapshotInfo.getRevision()).toString();
            Resource snapshotResource = model.createResource(snapshotUri);
            snapshotResource.addProperty(RDF.type,
                    model.createResource("http://galbenia.net/ns/qm/rqm#Snapshot"));
            String instanceShapeUri = createLocalResourceShapeUri(oslcService, serviceUri,
                    "Snapshot");
            snapshotResource.addProperty(model.createProperty("http://open-services.net/ns/core#", "instanceShape"),
                    model.createResource(instanceShapeUri));
            // Each snapshot node carries its own service provider and project area, so it can be
            // read on its own.
            addServiceProvider(snapshotResource, serviceUri, oslcService);
            addProjectAreaToResource(serviceUri, snapshotResource, processService);
            snapshotResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "title"),
                    snapshotInfo.getName());
            snapshotResource.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#", "revision"),
                    snapshotInfo.getRevision());
            // The description is written only when it is present and not empty. A blank
            // description is never stored as an empty literal.
            if (snapshotInfo.getDescription() != null && !snapshotInfo.getDescription().isEmpty()) {
                snapshotResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "description"),
                        snapshotInfo.getDescription());
            }
            snapshotResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "modified"),
                    RdfUtils.createXsdDateTimeLiteral(snapshotInfo.getCreated()));
            model.add(snapshotResource.getModel());
            // The link from the parent is added after the snapshot node is fully populated.
            resource.addProperty(property, snapshotResource);
        }
    }

    /**
     * Writes rqm_qm:testSchedule links for the given test phases. It is gated by the property list
     * and the select in the same way as isLocked.
     */
    protected void addTestScheduleToResource(ITestPhaseHandle[] testPhaseHandles,
            IOslcServiceUri serviceUri, Resource resource,
            IIntegrationService integrationService,
            IContributorService contributorService,
            IRepositoryItemService itemService, IProcessServerService processService,
            IOslcService oslcService) throws TeamRepositoryException {
        IOslcPropertyList propertyList = serviceUri.getPropertyList();
        IOslcPropertyList select = serviceUri.getSelect();
        if (((propertyList == null || propertyList.isEmpty()) || propertyList
                .hasProperty("rqm_qm:testSchedule"))
                && ((select == null || select.isEmpty()) || select
                        .hasProperty("rqm_qm:testSchedule"))) {
            // A null or empty handle array adds nothing. A null handle, or a handle whose phase
            // cannot be loaded, is skipped without failing the rest.
            if (testPhaseHandles != null && testPhaseHandles.length > 0) {
                Model model = resource.getModel();
                Map<String, String[]> emptyMap = Collections.emptyMap();

                // All phases share one instance shape, so its URI is computed once before the
                // loop.
                String scheduleShapeUri = createLocalResourceShapeUri(oslcService, serviceUri,
                        "TestPhase");

                for (ITestPhaseHandle handle : testPhaseHandles) {
                    if (handle != null) {
                        ITestPhase phase = (ITestPhase) getSubItemFromRepository(handle);
                        if (phase != null) {
                            // The item type name is lowercased with Locale.ROOT so the URI segment
                            // does not depend on the server locale. For example, under a Turkish
                            // default locale "I" would not map to "i".
                            IIntegrationServiceURI phaseUri = integrationService
                                    .createInternalIdURI(serviceUri.getProjectAreaHandle(), handle
                                            .getItemType().getName().toLowerCase(Locale.ROOT),
                                            phase.getId(), emptyMap);
                            Resource phaseResource = model.createResource(phaseUri.toString());
                            phaseResource.addProperty(RDF.type,
                                    model.createResource("http://galbenia.net/ns/qm/rqm#TestPhase"));
                            phaseResource.addProperty(model.createProperty("http://open-services.net/ns/core#",
                                    "instanceShape"), model.createResource(scheduleShapeUri));
                            addServiceProvider(phaseResource, serviceUri, oslcService);
                            addProjectAreaToResource(serviceUri, phaseResource, processService);
                            // The identifier is the handle's item UUID, not the phase id used in
                            // the resource URI.
                            phaseResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "identifier"),
                                    handle.getItemId().getUuidValue());
                            phaseResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "modified"),
                                    RdfUtils.createXsdDateTimeLiteral(phase.modified()));
                            if (phase.getName() != null && !phase.getName().isEmpty()) {
                                phaseResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "title"),
                                        phase.getName());
                            }
                            if (phase.getDescription() != null && !phase.getDescription().isEmpty()) {
                                phaseResource.addLiteral(model.createProperty("http://purl.org/dc/terms/",
                                        "description"), phase.getDescription());
                            }
                            // Every phase links to an iteration. The shown code does not check for
                            // a missing iteration handle.
                            Resource iterationResource = model.createResource(processService
                                    .getFixedResourceURLForProcessItemHandle(phase.getIteration()));
                            phaseResource.addProperty(model.createProperty("http://galbenia.net/ns/process#", "iteration"),
                                    iterationResource);
                            // The start, end and expected dates are optional. Each one is written
                            // only when set.
                            if (phase.getStartDate() != null) {
                                phaseResource.addLiteral(
                                        model.createProperty("http://galbenia.net/ns/qm/rqm#", "startDate"),
                                        RdfUtils.createXsdDateTimeLiteral(phase.getStartDate()));
                            }
                            if (phase.getEndDate() != null) {
                                phaseResource.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#", "endDate"),
                                        RdfUtils.createXsdDateTimeLiteral(phase.getEndDate()));
                            }
                            if (phase.getExpectedStartDate() != null) {
                                phaseResource.addLiteral(
                                        model.createProperty("http://galbenia.net/ns/qm/rqm#", "expectedStartDate"),
                                        RdfUtils.createXsdDateTimeLiteral(phase
                                                .getExpectedStartDate()));
                            }
                            if (phase.getExpectedEndDate() != null) {
                                phaseResource.addLiteral(
                                        model.createProperty("http://galbenia.net/ns/qm/rqm#", "expectedEndDate"),
                                        RdfUtils.createXsdDateTimeLiteral(phase
                                                .getExpectedEndDate()));
                            }
                            phaseResource.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#", "duration"),
                                    phase.getDuration());
                            phaseResource.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#",
                                    "expectedDuration"), phase.getExpectedDuration());
                            // The expected defect count is a long narrowed to int. A value beyond
                            // the int range wraps instead of failing.
                            phaseResource.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#",
                                    "expectedDefectNumber"),
                                    new Integer(Long.valueOf(phase.getExpectedDefects()).intValue()));
                            // The expected validity rate is narrowed from long to int in the same
                            // way, with the same wrap on overflow.
                            phaseResource.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#",
                                    "expectedValidityRate"),
                                    new Integer(
                                            Long.valueOf(phase.getExpectedValidityRate()).intValue()));
                            phaseResource.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#",
                                    "expectedTotalPoints"), phase.getExpectedTotalPoints());
                            // The detail list is iterated without a null check, so a phase must
                            // return a list, even an empty one.
                            List<ITestPhaseDetail> planDetails = phase.getPhaseDetails();
                            // All plan details share one instance shape URI, computed once for
                            // each phase.
                            String planDetailShapeUri = createLocalResourceShapeUri(oslcService,
                                    serviceUri, "PlanDetail");
                            for (ITestPhaseDetail planDetail : planDetails) {
								// A null detail, or a detail without a date, is skipped because
								// the date is what forms its URI.
								if (planDetail != null) {
									Timestamp date = planDetail.getDate();
									if (date != null) {
										// The detail URI is keyed by the date in epoch
										// milliseconds under the phase URI. Two details with the
										// same timestamp resolve to one node, so their properties
										// merge onto it.
										Resource planDetailResource = model.createResource(createLocalResourceUri(phaseUri,
												"PlanDetail", String.valueOf(date.getTime())));
										planDetailResource.addProperty(RDF.type,
												model.createResource("http://galbenia.net/ns/qm/rqm#PlanDetail"));
										planDetailResource.addProperty(model.createProperty("http://open-services.net/ns/core#",
												"instanceShape"), model.createResource(planDetailShapeUri));
										addServiceProvider(planDetailResource, serviceUri, oslcService);
										addProjectAreaToResource(serviceUri, planDetailResource, processService);
										// The title is the calendar form of the date, so it can be
										// read without parsing the xsd:dateTime.
										planDetailResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "title"),
												TimeUtils.resolveCalendar(date).toString());
										planDetailResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "date"),
												RdfUtils.createXsdDateTimeLiteral(date));
										// The comment is written only when it is present and not
										// empty.
										if (planDetail.getComment() != null && !planDetail.getComment().isEmpty()) {
											planDetailResource.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#",
													"comment"), planDetail.getComment());
										}
										// Attempted and completed points are always written,
										// including zero.
										planDetailResource.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#",
												"pointsAttempted"), new Integer(planDetail.getPointsAttempted()));
										planDetailResource.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#",
												"pointsCompleted"), new Integer(planDetail.getPointsCompleted()));
										phaseResource.addProperty(model.createProperty("http://galbenia.net/ns/qm/rqm#",
												"planDetail"), planDetailResource);
									}
								}
                            }
                            // The phase is linked to the parent only after all its details have
                            // been attached.
                            resource.addProperty(model.createProperty("http://galbenia.net/ns/qm/rqm#", "testSchedule"),
                                    phaseResource);
                        }
                    }
                }
            }
        }
    }

    /**
     * Resolves each rqm:testSchedule of propertyStmtBase to a schedule UUID in the project area of
     * uri. A URI object is resolved directly. An inline resource is matched by dc:identifier or
     * title and iteration, plus optional plan, date, duration and rate fields. Any unresolvable
     * entry throws OslcInvalidXMLException.
     */
    protected List<String> getTestScheduleUUIDs(IOslcServiceUri uri,
            Resource propertyStmtBase, Model model, boolean errorIfMultiple,
            IQueryService queryService, IIntegrationService integrationService,
            IProcessServerService processService, IOslcService oslcService,
            IRepositoryItemService itemService) throws TeamRepositoryException {
        List<String> testSchedulesUUIDs = new ArrayList<String>();
        // property testSchedule
        Property p = model.createProperty("http://galbenia.net/ns/qm/rqm#", "testSchedule");
        // A null object matches any value, so this lists every testSchedule statement on the
        // subject.
        List<Statement> phaseStmts = model.listStatements(propertyStmtBase, p, (RDFNode)null).toList();

        if (phaseStmts.size() > 0) {
            // When errorIfMultiple is set, a second testSchedule statement on the same subject is
            // rejected before any query runs. Otherwise every statement is resolved and
            // contributes one UUID, in the order the model lists them.
            if (errorIfMultiple == true && phaseStmts.size() > 1) {
                throw new OslcInvalidXMLException(
                        "Only one instance of property allowed: testSchedule");
            }
            BaseTestPhaseQueryModel.TestPhaseQueryModel queryModel = BaseTestPhaseQueryModel.TestPhaseQueryModel.ROOT;

            for (Statement phaseStmt : phaseStmts) {
                List<Object> arguments = new ArrayList<Object>();
                IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(queryModel);
                // add the project area
                IPredicate pred = queryModel.projectArea()._eq(
                        query.newItemHandleArg());
                // The query binds its arguments by position. Every newXxxArg() placed in the
                // predicate must be matched by exactly one arguments.add() in the same order, so
                // the project area handle comes first here. Adding a criterion without its
                // argument, or the reverse, shifts every later binding.
                arguments.add(uri.getProjectAreaHandle());

                Resource phaseResource = null;
                try {
                    // either an ID/href or an RDF:Description
                    phaseResource = phaseStmt.getObject().asResource();

                    if (phaseResource.isURIResource()) {
                        java.net.URI link = java.net.URI.create(phaseResource.getURI());
                        // resolve the href to an integration service URI
                        IIntegrationServiceURI isUri = integrationService.resolveHref(link);
                        IItemHandle testScheduleH = integrationService.resolve(isUri);
                        // The schedule item itself is compared to the resolved handle. For a URI
                        // reference this, together with the project area, is the whole filter.
                        pred = pred._and(queryModel._eq(query.newItemHandleArg()));
                        arguments.add(testScheduleH);
                    } else {

                        // An inline resource with an identifier is looked up by item UUID instead
                        // of by name and iteration.
                        p = model.createProperty("http://purl.org/dc/terms/", "identifier");
                        StmtIterator i = model.listStatements(phaseResource, p, (RDFNode) null);
                        if (i.hasNext()) {
                            String uuid = i.next().getString();
                            pred = pred._and(queryModel.itemId()._eq(
                                    query.newUUIDArg()));
                            try {
                                arguments.add(UUID.valueOf(uuid));
                            } catch (IllegalArgumentException e) {
                                throw new OslcInvalidXMLException("invalidUUID: "+uuid, e); //$NON-NLS-1$
                            }
                        } else {
                            // no identifier, so find by other properties
                            // add the Name to the selection criteria
                            p = model.createProperty("http://purl.org/dc/terms/", "title");
                            i = model.listStatements(phaseResource, p,
                                    (RDFNode) null);
                            // When there is no title, the schedule is found only by project area
                            // plus whatever later properties exist. With none of them, any
                            // schedule in the project area can match.
                            if (i.hasNext()) {
                                String title = i.next().getString();
                                pred = pred._and(queryModel.name()._eq(
                                        query.newStringArg()));
                                arguments.add(title);
                            }
    
                            // add the iteration ref to the selection criteria
                            p = model.createProperty("http://galbenia.net/ns/process#", "iteration");
                            i = model.listStatements(phaseResource, p, (RDFNode) null);
                            if (i.hasNext()) {
                                RDFNode iterationProp = i.next().getObject();
                                // A literal or blank iteration value is only warned about, logged
                                // as NULL, and left out of the criteria.
                                if (iterationProp.isURIResource()) {
                                    String iterationURI = iterationProp.asResource().getURI();
                                    try {
                                        IProcessItemHandle iterHInRepository = (IProcessItemHandle) processService
                                                .getProcessItemHandleForResourceURL(iterationURI,
                                                        IIteration.ITEM_TYPE);
                                        if (iterHInRepository != null) {
                                            IIteration iterInRepo = (IIteration) getSubItemFromRepository(iterHInRepository);
                                            if (iterInRepo != null
                                                    && iterInRepo.getItemType()
                                                            .equals(IIteration.ITEM_TYPE)) {
                                                pred = pred._and(queryModel.iteration()
                                                        ._eq(query.newItemHandleArg()));
                                                arguments.add(iterInRepo.getItemHandle());
                                            }
                                        }
                                    } catch (Exception e) {
                                        getLog().warn(Messages.getClientString("LifecycleManagerInvalidIterationURL",
                                                new Object[] { iterationURI }), e);
                                    }
                                } else {
                                    getLog().warn(Messages.getClientString("LifecycleManagerInvalidIterationURL",
                                            new Object[] { "NULL" }));
                                }
                            }
                        }
                        // add the targetTestPlan ref to the selection criteria
                        p = model.createProperty("http://galbenia.net/ns/qm/rqm#", "targetTestPlan");
                        i = model.listStatements(phaseResource, p, (RDFNode) null);
                        if (i.hasNext()) {
                            RDFNode testPlanProp = i.next().getObject();
                            if (testPlanProp.isURIResource()) {
                                String testPlanOslcUriStr = testPlanProp.asResource().getURI();
                                IOslcServiceUri testPlanOslcUri = oslcService.createUri(testPlanOslcUriStr);
                                // The plan criterion is added only when the URI names a single
                                // versioned test plan resource with an item id. Any other URI is
                                // ignored silently rather than rejected.
                                if (testPlanOslcUri.getRequestType() == IOslcServiceUri.RequestType.RESOURCE
                                        && IVersionedTestPlan.ITEM_TYPE.equals(testPlanOslcUri.getItemType())
                                        && testPlanOslcUri.getItemId() != null) {
                                    pred = pred._and(queryModel.targetTestPlan().itemId()
                                            ._eq(query.newUUIDArg()));
                                    arguments.add(testPlanOslcUri.getItemId());
                                }
                            }
                        }
                        // add the startDate to the selection criteria
                        p = model.createProperty("http://galbenia.net/ns/qm/rqm#", "startDate");
                        i = model.listStatements(phaseResource, p, (RDFNode) null);
                        if (i.hasNext()) {
                            String prop = i.next().getString();
                            // An empty date string adds no criterion. A non-empty one is parsed,
                            // and a parse failure falls into the outer catch.
                            if (null != prop && !prop.isEmpty()) {
                                pred = pred._and(queryModel.startDate()
                                        ._eq(query.newDateTimeArg()));
                                arguments.add(TimeUtils.parseDate(prop));
                            }
                        }

                        // add the endDate to the selection criteria
                        p = model.createProperty("http://galbenia.net/ns/qm/rqm#", "endDate");
                        i = model.listStatements(phaseResource, p, (RDFNode) null);
                        if (i.hasNext()) {
                            String prop = i.next().getString();
                            if (null != prop && !prop.isEmpty()) {
                                pred = pred._and(queryModel.endDate()
                                        ._eq(query.newDateTimeArg()));
                                arguments.add(TimeUtils.parseDate(prop));
                            }
                        }

                        // add the expectedStartDate to the selection criteria
                        p = model.createProperty("http://galbenia.net/ns/qm/rqm#", "expectedStartDate");
                        i = model.listStatements(phaseResource, p, (RDFNode) null);
                        if (i.hasNext()) {
                            String prop = i.next().getString();
                            if (null != prop && !prop.isEmpty()) {
                                pred = pred._and(queryModel.expectedStartDate()
                                        ._eq(query.newDateTimeArg()));
                                arguments.add(TimeUtils.parseDate(prop));
                            }
                        }

                        // add the expectedEndDate to the selection criteria
                        p = model.createProperty("http://galbenia.net/ns/qm/rqm#", "expectedEndDate");
                        i = model.listStatements(phaseResource, p, (RDFNode) null);
                        if (i.hasNext()) {
                            String prop = i.next().getString();
                            if (null != prop && !prop.isEmpty()) {
                                pred = pred
                                        ._and(queryModel.expectedEndDate()
                                                ._eq(query.newDateTimeArg()));
                                arguments.add(TimeUtils.parseDate(prop));
                            }
                        }

                        // add the duration to the selection criteria
                        p = model.createProperty("http://galbenia.net/ns/qm/rqm#", "duration");
                        i = model.listStatements(phaseResource, p, (RDFNode) null);
                        if (i.hasNext()) {
                            // Duration, expected duration, defects and validity rate have no
                            // empty-value guard. A non-numeric literal throws and aborts the whole
                            // lookup.
                            int duration = i.next().getInt();
                            pred = pred._and(queryModel.duration()._eq(
                                    query.newIntegerArg()));
                            arguments.add(duration);
                        }

                        // add the expectedDuration to the selection criteria
                        p = model.createProperty("http://galbenia.net/ns/qm/rqm#", "expectedDuration");
                        i = model.listStatements(phaseResource, p, (RDFNode) null);
                        if (i.hasNext()) {
                            int expectedDuration = i.next().getInt();
                            pred = pred
                                    ._and(queryModel.expectedDuration()
                                            ._eq(query.newIntegerArg()));
                            arguments.add(expectedDuration);
                        }

                        // add the expectedDefects to the selection criteria
                        p = model.createProperty("http://galbenia.net/ns/qm/rqm#", "expectedDefectNumber");
                        i = model.listStatements(phaseResource, p, (RDFNode) null);
                        if (i.hasNext()) {
                            long expectedDefectNum = i.next().getLong();
                            pred = pred
                                    ._and(queryModel.expectedDefects()
                                            ._eq(query.newLongArg()));
                            arguments.add(expectedDefectNum);
                        }

                        // add the expectedValidityRate to the selection criteria
                        p = model.createProperty("http://galbenia.net/ns/qm/rqm#", "expectedValidityRate");
                        i = model.listStatements(phaseResource, p, (RDFNode) null);
                        if (i.hasNext()) {
                            int rate = i.next().getInt();
                            pred = pred
                                    ._and(queryModel.expectedValidityRate()
                                            ._eq(query.newIntegerArg()));
                            arguments.add(rate);
                        }
                    }
                } catch (Exception ex) {
                    throw new OslcInvalidXMLException(
                                    "testSchedule properties must either provide a resource URL or an inline TestSchedule resource with necessary properties", ex);
                }

                query.filter(pred);
                // Distinct keeps a schedule matched through several paths from appearing more than
                // once on the page.
                query.distinct();
                IItemQueryPage theResults = queryService.queryItems(query,
                        arguments.toArray(new Object[arguments.size()]), 512);
                // An empty result is an input error, not an empty list, so a caller never gets a
                // list shorter than the number of testSchedule statements.
                if (theResults.getResultSize() == 0) {
                    throw new OslcInvalidXMLException(
                            "the referenced TestSchedule does not exist in the project area");
                }
                testSchedulesUUIDs.add(theResults.handlesAsArray()[0].getItemId().getUuidValue());
            }
            // Both branches return the same list. When no testSchedule property exists, the result
            // is empty, never null.
            return testSchedulesUUIDs;
        } else {
            return testSchedulesUUIDs;
        }
    }

    /**
     * Returns the risk posted for the test artifact described in inputModel, or null whenever the
     * artifact, its type, its risk or its factors are missing or unusable. Callers must handle
     * null as "no risk written".
     */
    protected IRisk putRisk(IProjectAreaHandle project,
            Model inputModel, Resource testArtifactResource,
            IItemHandle resolvedItemHandle,
            IRestHandler.RestHandlerPutParams riskPutParams) throws TeamRepositoryException  {

        if (testArtifactResource == null) {
            return null;
        }

        IRiskRestService.ParamsPostRisk params = new IRiskRestService.ParamsPostRisk();
        // there are only a few artifact types can add risk to 
        // TestPlan, TestCase, TestSuite
        List<Statement> rdfTypeStatement = 
                testArtifactResource.listProperties(RDF.type).toList();
        // Exactly one rdf:type is required. Zero types or several types both skip the risk with
        // only a debug message.
        if (rdfTypeStatement != null && rdfTypeStatement.size() == 1) {
            Statement rdfTypeStmt = rdfTypeStatement.get(0);
            Resource rdfResource = rdfTypeStmt.getObject().asResource();
            String rdfTypeURI = rdfResource.getURI().toString();
            // Only test plans, test cases and test suites accept a risk. Each OSLC type URI is
            // mapped to the matching item type name expected by the risk service.
            if (rdfTypeURI.equals("http://open-services.net/ns/qm#TestPlan")) {
                params.artifactType = "com.ibm.rqm.planning.TestPlan";
            } else if (rdfTypeURI.equals("http://open-services.net/ns/qm#TestCase")) {
                params.artifactType = "com.ibm.rqm.planning.TestCase";
            } else if (rdfTypeURI.equals("http://galbenia.net/ns/qm/rqm#TestSuite")) {
                params.artifactType = "com.ibm.rqm.planning.TestSuite";
            } else {
                getLog().debug("This artifact type: " + rdfTypeURI + " does not support adding a risk "
                        + "to it, so no risk will be added to this item");
                return null; 
            }
        } else {
            getLog().debug("Unable to get this artifact type, so no risk will be added to this item");
            return null; 
        }
        
        // The weight is copied only when put parameters were given. Otherwise the service default
        // applies.
        if (null != riskPutParams) {
            params.artifactWeight = riskPutParams.artifactWeight;
        }
        // The project area UUID is used as the process area of the risk.
        params.processArea = project.getItemId().getUuidValue();
        // A null handle marks the risk as belonging to an item not yet stored. Only an existing
        // item supplies an itemId.
        if (resolvedItemHandle == null){
            params.isNewItem = true;
        } else {
            params.isNewItem = false;
            params.itemId = resolvedItemHandle.getItemId().getUuidValue();
        }
        
        IRiskFactorService factorSvc = (IRiskFactorService) getService(IRiskFactorService.class);
        IRiskRestService riskSvc = (IRiskRestService) getService(IRiskRestService.class);
        
        Resource riskResource = getRiskResource(inputModel, testArtifactResource);
        if (riskResource != null) {
            List<Resource> riskFactorResources = getRiskFactorResources(inputModel, riskResource);
            // A risk resource with no riskFactor statements posts nothing and falls through to
            // return null, the same as having no risk at all.
            if (riskFactorResources != null && riskFactorResources.size() > 0) {
                int size = riskFactorResources.size();
                IRiskService.RiskFactorValue[] values = new IRiskService.RiskFactorValue[size];
                for (int i = 0; i < size; i++) {
                    Resource riskFactor = riskFactorResources.get(i);
                    IRiskService.RiskFactorValue f = new IRiskService.RiskFactorValue();
                    // shortId
                    Integer id = RdfUtils.getPropertyIntegerValue(riskFactor, 
                            inputModel.createProperty("http://open-services.net/ns/core#", "shortId"));
                    // Without a shortId the factor is still sent, but with no riskFactorItemId
                    // set.
                    if (id != null) {
                        // find risk factor by shortId
                        IRiskFactor factorItem = factorSvc.findRiskFactorById(id);
                        // One unknown shortId stops the whole risk update. Nothing is posted and
                        // null is returned, even if the other factors are valid.
                        if (factorItem == null) {
                            getLog().warn(Messages.getClientString("LifecycleManagerRiskIdNotExisted",
                                    new Object[] { id }));
                            return null;
                        }
                        f.riskFactorItemId = factorItem.getItemId(); 
                    }
                    // probability
                    f.likelihood = RdfUtils.getPropertyIntegerValue(riskFactor, 
                            inputModel.createProperty("http://galbenia.net/ns/qm/rqm#", "probability"));
                    // cost
                    f.impact = RdfUtils.getPropertyIntegerValue(riskFactor, 
                            inputModel.createProperty("http://galbenia.net/ns/qm/rqm#", "cost"));
                    // currentImpact
                    f.currentImpact = RdfUtils.getPropertyIntegerValue(riskFactor, 
                            inputModel.createProperty("http://galbenia.net/ns/qm/rqm#", "currentImpact"));
                    // mitigationAction
                    f.mitigationAction = RdfUtils.getPropertyStringValue(riskFactor, 
                            inputModel.createProperty("http://galbenia.net/ns/qm/rqm#", "mitigationAction"));
                    // importance
                    f.importance = RdfUtils.getPropertyIntegerValue(riskFactor, 
                            inputModel.createProperty("http://galbenia.net/ns/qm/rqm#", "probability"));
                    values[i] = f;
                }
                
                // create assessmentsJSON
                params.assessmentsJSON = com.ibm.rqm.risk.service.internal.rest.Util.measurementsToJSON(values).toString();
                // get stateID
                if (resolvedItemHandle != null && resolvedItemHandle.getStateId() != null) {
                    IRisk risk = (IRisk) getSubItemFromRepository(resolvedItemHandle);
                    if (risk != null) {
                        params.stateId = risk.getStateId().getUuidValue();
                    }
                }
                
                // comment
                Resource commentResource = getRiskCommentResource(inputModel, riskResource); 
                // The comment is optional. Without exactly one riskComment, the risk is posted
                // with no comment.
                if (commentResource != null) {
                    params.comment = RdfUtils.getPropertyStringValue(commentResource, 
                            inputModel.createProperty("http://galbenia.net/ns/qm/rqm#", "comment"));
                }
                
                // A null reply from the risk service is logged and turned into a null return
                // rather than an exception.
                IRisk risk = riskSvc.postRisk(params);
                if ( risk == null ) {
                    getLog().warn(Messages.getClientString("LifecycleManagerRiskNotExisted"));
                    return null;
                } else {
                    return risk;
                }
            }
        }

        return null;
    }

    /**
     * Returns the single rqm:risk object of the resource. Zero or several risk statements give
     * null. A literal value makes asResource() throw.
     */
    private Resource getRiskResource(Model model, Resource resource) {
        Property riskProperty = 
                model.createProperty("http://galbenia.net/ns/qm/rqm#", "risk");
        List<Statement> rdfTypeStatement = 
                model.listStatements(resource, riskProperty, (RDFNode)null).toList();
        if (rdfTypeStatement != null && rdfTypeStatement.size() == 1) {
            Statement rdfTypeStmt = rdfTypeStatement.get(0);
            return rdfTypeStmt.getObject().asResource();
        }
        return null;
    }
    
    /**
     * Same rule as getRiskResource: exactly one rqm:riskComment, otherwise null.
     */
    private Resource getRiskCommentResource(Model model, Resource resource) {
        Property riskCommentProperty = 
                model.createProperty("http://galbenia.net/ns/qm/rqm#", "riskComment");
        List<Statement> rdfTypeStatement = 
                model.listStatements(resource, riskCommentProperty, (RDFNode)null).toList();
        if (rdfTypeStatement != null && rdfTypeStatement.size() == 1) {
            Statement rdfTypeStmt = rdfTypeStatement.get(0);
            return rdfTypeStmt.getObject().asResource();
        }
        return null;
    }
    
    /**
     * Returns null rather than an empty list when the resource has no riskFactor statements, so
     * callers must check for null. Each object must be a resource or asResource() throws.
     */
    private List<Resource> getRiskFactorResources(Model model, Resource resource) {
        List<Resource> riskFactors = null;
        Property riskFactorProperty = 
                model.createProperty("http://galbenia.net/ns/qm/rqm#", "riskFactor");
        List<Statement> rdfTypeStatement = 
                model.listStatements(resource, riskFactorProperty, (RDFNode)null).toList();
        if (rdfTypeStatement != null && rdfTypeStatement.size() > 0) {
            riskFactors = new ArrayList<Resource>();
            for (Statement stmt : rdfTypeStatement) {
                Resource riskFactorResource = stmt.getObject().asResource();
                riskFactors.add(riskFactorResource);
            }
            return riskFactors;
        }
        return riskFactors;
    }

    /**
     * A handle to the repository's null contributor, with no state id, used where an owner is
     * required but none was given.
     */
    protected IContributorHandle getDefaultOwner() {
        return (IContributorHandle) IContributor.ITEM_TYPE.createItemHandle(
                DefaultModel.NULL_CONTRIBUTOR_ITEM_ID, null);
    }

	
	/**
	 * Adds the item's risk, with its calculated risk factors and community assessment comments, as
	 * rqm:risk on the resource when the request asks for it.
	 */
	protected void addRiskToResource(IRiskEnabledItem item,	IOslcServiceUri uri, Resource resource,
				IRepositoryItemService itemService, IOslcService oslcService, IProcessServerService processService) throws TeamRepositoryException {

		IOslcPropertyList propertyList = uri.getPropertyList();
		IOslcPropertyList select = uri.getSelect();
	
		// Skip when a non-empty property list or select names other properties but not
		// rqm_qm:risk; a null or empty list means every property is wanted.
		if ( (propertyList != null && !propertyList.isEmpty() && !propertyList.hasProperty("rqm_qm:risk"))
				|| (select != null && !select.isEmpty() && !select.hasProperty("rqm_qm:risk"))) {
			return;
		}
		
		// base resource shape URI; the comment type is a fragment of it
		String resourceShapeUri = createResourceShapeUri(uri);
		
		// get the risk/factor items
		IRiskHandle riskHandle =  item.getRisk();
		if (riskHandle != null) {
		  // The handle is re-created with the item's risk state id so the risk is read at the
		  // state the item refers to, not the latest state.
		  riskHandle = (IRiskHandle) IRisk.ITEM_TYPE.createItemHandle(riskHandle.getItemId(), item.getRiskStateId());
		}

		if (riskHandle != null) {
			// Add additional information to the resource's Model using the Jena API.
			Model model = resource.getModel();
			
			String riskUri = createLocalResourceUri(uri, riskHandle.getItemType().getName(), riskHandle.getItemId().getUuidValue());

			Resource riskResource = model.createResource(riskUri);
			
			riskResource.addProperty(RDF.type, model.createResource("http://galbenia.net/ns/qm/rqm#Risk"));
			
			String riskShapeUri = createLocalResourceShapeUri(oslcService, uri, "Risk"); 
			riskResource.addProperty(model.createProperty("http://open-services.net/ns/core#", "instanceShape"),
								model.createResource(riskShapeUri));
			addServiceProvider(riskResource, uri, oslcService);
			addProjectAreaToResource(uri, riskResource, processService);

			riskResource.addProperty(model.createProperty("http://purl.org/dc/terms/", "title"), "Risk");
			
			// load the calculated risk and any risk factors from risk factor assessments
			IRisk risk = (IRisk) getItemFromRepository(riskHandle);
			if (risk != null) {
				ISystemRisk systemRisk = risk.getCalculatedRisk();
				ICommunityRisk communityRisk = risk.getCommunityRisk();
				
				if (systemRisk != null) {
					riskResource.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#", "riskLevel"), Integer.valueOf(systemRisk.getRiskLevel()));
					List<IRiskAssessment> assessments = systemRisk.getAssessments();
					if (assessments != null && !assessments.isEmpty()) {
						// add the risk factors (contained in the assessments)
						String riskFactorShapeUri = createLocalResourceShapeUri(oslcService, uri, "RiskFactor"); 
						for (IRiskAssessment assessment : assessments) {
							IRiskFactorHandle riskFactorHandle = assessment.getRiskFactor();
							IRiskFactor riskFactor = (IRiskFactor) getSubItemFromRepository(riskFactorHandle);
							// Assessments whose risk factor can no longer be loaded are left out
							// rather than failing the whole response.
							if (riskFactor == null) {
							  continue;	
							}
							
							// Risk factor URIs are nested under the risk URI, not the request URI,
							// so each factor is scoped to its risk.
							String riskFactorUri = createLocalResourceUri(riskUri, riskFactorHandle.getItemType().getName(), riskFactorHandle.getItemId().getUuidValue());
							Resource riskFactorResource = model.createResource(riskFactorUri);
							riskFactorResource.addProperty(RDF.type, model.createResource("http://galbenia.net/ns/qm/rqm#RiskFactor"));
							riskFactorResource.addProperty(model.createProperty("http://open-services.net/ns/core#", "instanceShape"),
													model.createResource(riskFactorShapeUri));
							addServiceProvider(riskFactorResource, uri, oslcService);
							addProjectAreaToResource(uri, riskFactorResource, processService);

							// The identifier comes from the assessment's internal id, not the risk
							// factor's, so two assessments of one factor get distinct identifiers
							// but share one factor URI.
							riskFactorResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "identifier"), assessment.getInternalId().getUuidValue());
							riskFactorResource.addLiteral(model.createProperty("http://open-services.net/ns/core#", "shortId"), Integer.valueOf(riskFactor.getId()));
							if (riskFactor.getName() != null && !riskFactor.getName().isEmpty()) {
								riskFactorResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "title"), riskFactor.getName());
							}
							if (riskFactor.getDescription() != null && !riskFactor.getDescription().isEmpty()) {
								riskFactorResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "description"), riskFactor.getDescription());
							}
							// Values of zero or below are written as 0, so negative assessment
							// numbers never reach the output; the same clamp applies to
							// probability, weight, impact and score below.
							riskFactorResource.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#", "cost"), (assessment.getCost() > 0 ? Integer.valueOf(assessment.getCost()).intValue() : 0));
							riskFactorResource.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#", "probability"), (assessment.getLikelihood() > 0 ? Integer.valueOf(assessment.getLikelihood()).intValue() : 0));
							riskFactorResource.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#", "weight"), (assessment.getWeight() > 0 ? Integer.valueOf(assessment.getWeight()).intValue() : 0));
							if (assessment.getMitigationAction() != null && !assessment.getMitigationAction().isEmpty()) {
								riskFactorResource.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#", "mitigationAction"), assessment.getMitigationAction());
							}
							riskFactorResource.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#", "currentImpact"), (assessment.getCurrentImpact() > 0 ? Integer.valueOf(assessment.getCurrentImpact()).intValue() : 0));
							riskFactorResource.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#", "riskScore"), (assessment.getRiskScore() > 0 ? Integer.valueOf(assessment.getRiskScore()).intValue() : 0));
							
							riskResource.addProperty(model.createProperty("http://galbenia.net/ns/qm/rqm#", "riskFactor"), riskFactorResource);
						}
					}
				}
			
				if (communityRisk != null) {
					riskResource.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#", "riskLevelOfCommunityAssessment"), Integer.valueOf(communityRisk.getRiskLevel()));
					riskResource.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#", "veryHighAmount"), Integer.valueOf(communityRisk.getVeryHighAmount()));
					riskResource.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#", "highAmount"), Integer.valueOf(communityRisk.getHighAmount()));
					riskResource.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#", "neutralAmount"), Integer.valueOf(communityRisk.getNeutralAmount()));
					riskResource.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#", "lowAmount"), Integer.valueOf(communityRisk.getLowAmount()));
					riskResource.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#", "veryLowAmount"), Integer.valueOf(communityRisk.getVeryLowAmount()));

					// add comments on the community risk
					List<IRiskComment> comments = communityRisk.getComments();
					if (comments != null && comments.size() > 0) {
						// The comment type is the Comment fragment of the base resource shape URI,
						// e.g. shape#Comment, unlike the other types, which use a fixed rqm
						// namespace type.
						String commentRangeUri = resourceShapeUri + "#" + "Comment";
						String commentShapeUri = createLocalResourceShapeUri(oslcService, uri, "Comment");
						int iComment = 0;
						for (int i = 0; i < communityRisk.getComments().size(); i++) {
							IRiskComment comment = (IRiskComment) communityRisk.getComments().get(i);
							// Comment URIs are built from a 1-based running counter under the risk
							// URI, so the first comment ends in 1; they depend on list order and
							// are not stable if comments are added or removed.
							String commentUri = createLocalResourceUri(riskUri, "Comment", String.valueOf(++iComment));
							Resource commentResource = model.createResource(commentUri.toString());
							commentResource.addProperty(RDF.type, model.createResource(commentRangeUri));
							commentResource.addProperty(model.createProperty("http://open-services.net/ns/core#", "instanceShape"), model.createResource(commentShapeUri));
							addServiceProvider(commentResource, uri, oslcService);
							addProjectAreaToResource(uri, commentResource, processService);
							addContributorToResource(commentResource, model, model.createProperty("http://purl.org/dc/terms/", "creator"), comment.getCreator());
							commentResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "identifier"), comment.getInternalId().getUuidValue());
							commentResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "created"), RdfUtils.createXsdDateTimeLiteral(comment.getCreationDate()));
							commentResource.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#", "comment"), comment.getContent());
						
							riskResource.addProperty(model.createProperty("http://galbenia.net/ns/qm/rqm#", "riskComment"), commentResource);
						}
					}
				}
				
				// The risk is linked to the parent only when the risk item loaded; otherwise the
				// risk node built above stays in the model unlinked.
				resource.addProperty(model.createProperty("http://galbenia.net/ns/qm/rqm#", "risk"), riskResource);			
			}
		}
	}
	
	

	/**
	 * Adds artifact variables and non-archived project variables of the item as rqm:variable
	 * nodes, subject to the same property-selection rule as risk.
	 */
	protected void addVariableToResource(IExecutionVariableInArtifact item,	IOslcServiceUri uri, Resource resource,
			IIntegrationService integrationService, IRepositoryItemService itemService, IOslcService oslcService, IProcessServerService processService) throws TeamRepositoryException {
		IOslcPropertyList propertyList = uri.getPropertyList();
		IOslcPropertyList select = uri.getSelect();
	
		if ( (propertyList != null && !propertyList.isEmpty() && !propertyList.hasProperty("rqm_qm:variable"))
				|| (select != null && !select.isEmpty() && !select.hasProperty("rqm_qm:variable"))) {
			return;
		}
		
		// Add additional information to the resource's Model using the Jena API.
		Model model = resource.getModel();
		
		// add artifact variables
		Map<String, IVariableValue> variableMap = item.getVariableMap();
		Map<String, String[]> emptyMap = Collections.emptyMap();
				
		String varShapeUri = createLocalResourceShapeUri(oslcService, uri, "Variable");
		
		if (variableMap != null && variableMap.size() > 0) {
			Set<String> variables = variableMap.keySet();
			for (String variable : variables) {
				// Blank or whitespace-only names are skipped, since they would give an empty URI
				// segment.
				if (variable.trim().length() > 0) {
					String value = ((IVariableValue) variableMap.get(variable)).getValue();
					// A missing value is written as an empty string so every variable carries an
					// rqm:value literal.
					if (value == null) {
					value = "";
					}
					// The name is URL-encoded as UTF-8 because it becomes a path segment of the
					// variable URI.
					String variableUri = createLocalResourceUri(uri, "Variable", HttpUtils.urlEncode(variable, "UTF-8"));
					Resource variableResource = model.createResource(variableUri);
					variableResource.addProperty(RDF.type, model.createResource("http://galbenia.net/ns/qm/rqm#Variable"));
					variableResource.addProperty(model.createProperty("http://open-services.net/ns/core#", "instanceShape"),
												model.createResource(varShapeUri));
					addServiceProvider(variableResource, uri, oslcService);
					addProjectAreaToResource(uri, variableResource, processService);
					variableResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "title"), variable);
					variableResource.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#", "value"), value);	
					variableResource.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#", "variableType"), "ArtifactVariable");		

					resource.addProperty(model.createProperty("http://galbenia.net/ns/qm/rqm#", "variable"), variableResource);			
				}
    		}
		}
		
		// add project variables
		List<IArtifactExecutionVariable> variableList = item.getExecutionVariables();
		if (variableList != null && variableList.size() > 0) {
			for (Iterator iterator = variableList.iterator(); iterator.hasNext();) {
				IArtifactExecutionVariable aevH = (IArtifactExecutionVariable) iterator.next();
				IExecutionVariableHandle evH = aevH.getExecutionVariable();
				IExecutionVariable ev = (IExecutionVariable) getSubItemFromRepository(evH);
				// Archived project variables, and ones that cannot be loaded, are not exposed.
				if (ev != null && !ev.isArchived()) {
					IExecutionVariableValueHandle evvH = aevH.getExecutionVariableValue();
					if (evvH != null) {
						IExecutionVariableValue evv = (IExecutionVariableValue) getItemFromRepository(evvH);
						if (evv != null) {
	  						// Project variables are addressed by the value item's UUID URI, so two
	  						// artifacts using the same value share one variable resource.
	  						IIntegrationServiceURI variableValueUri = integrationService.createUuidURI(uri.getProjectAreaHandle(), IExecutionVariableValue.ITEM_TYPE.getName(), evv.getItemId(), emptyMap);
							Resource variableResource = model.createResource(variableValueUri.toString());
							variableResource.addProperty(RDF.type, model.createResource("http://galbenia.net/ns/qm/rqm#Variable"));
							variableResource.addProperty(model.createProperty("http://open-services.net/ns/core#", "instanceShape"),
														model.createResource(varShapeUri));
							addServiceProvider(variableResource, uri, oslcService);
							addProjectAreaToResource(uri, variableResource, processService);
							variableResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "title"), ev.getName());
							variableResource.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#", "variableType"), "ProjectVariable");		
							variableResource.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#", "value"), evv.getName());
			
							resource.addProperty(model.createProperty("http://galbenia.net/ns/qm/rqm#", "variable"), variableResource);		    				
						}
					}
				}				
			}
		}
		
	}

	/**
	 * Adds variables taken from an execution result; all are typed ArtifactVariable and, unlike
	 * the artifact case, blank names are not filtered out.
	 */
	protected void addVariableToResource(IExecutionTaskResult result,	IOslcServiceUri uri, Resource resource,
			IIntegrationService integrationService, IRepositoryItemService itemService, IOslcService oslcService, IProcessServerService processService) throws TeamRepositoryException {
		IOslcPropertyList propertyList = uri.getPropertyList();
		IOslcPropertyList select = uri.getSelect();
	
		if ( (propertyList != null && !propertyList.isEmpty() && !propertyList.hasProperty("rqm_qm:variable"))
				|| (select != null && !select.isEmpty() && !select.hasProperty("rqm_qm:variable"))) {
			return;
		}
		
		// Add additional information to the resource's Model using the Jena API.
		Model model = resource.getModel();
		
		IExecutionResultService resultService = (IExecutionResultService)getService(IExecutionResultService.class);
		Map<String, IVariableValue> variableMap = ExecutionRestServiceUtil.getExecutionVariablesFromResult(result, itemService, resultService);

		if (variableMap != null && variableMap.size() > 0) {
			Set<String> variables = variableMap.keySet();
			String varShapeUri = createLocalResourceShapeUri(oslcService, uri, "Variable");
			for (String variable : variables) {
				String value = ((IVariableValue) variableMap.get(variable)).getValue();
				if (value == null) {
					value = "";
				}
				String variableUri = createLocalResourceUri(uri, "Variable", HttpUtils.urlEncode(variable, "UTF-8"));
				Resource variableResource = model.createResource(variableUri);
				variableResource.addProperty(RDF.type, model.createResource("http://galbenia.net/ns/qm/rqm#Variable"));
				variableResource.addProperty(model.createProperty("http://open-services.net/ns/core#", "instanceShape"),
											model.createResource(varShapeUri));
				addServiceProvider(variableResource, uri, oslcService);
				addProjectAreaToResource(uri, variableResource, processService);
				variableResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "title"), variable);
				variableResource.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#", "value"), value);	
				variableResource.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#", "variableType"), "ArtifactVariable");		

				resource.addProperty(model.createProperty("http://galbenia.net/ns/qm/rqm#", "variable"), variableResource);			
    		}
		}
		
	}
	
	
	/**
	 * Links each loadable channel of the result by an external-id URI; channels only get a link,
	 * no further properties are added here.
	 */
	protected void addChannelToResource(IExecutionTaskResult item,	IOslcServiceUri uri, Resource resource,
			IRepositoryItemService itemService, IIntegrationService integrationService) throws TeamRepositoryException {
		
		IOslcPropertyList propertyList = uri.getPropertyList();
		IOslcPropertyList select = uri.getSelect();
	
		if ( (propertyList != null && !propertyList.isEmpty() && !propertyList.hasProperty("rqm_qm:channel"))
				|| (select != null && !select.isEmpty() && !select.hasProperty("rqm_qm:channel"))) {
			return;
		}
		
		// get the channels of the result
		List<ChannelHandle> channels = item.getChannels();
		if (channels != null && channels.size() > 0) {
			Map<String, String[]> emptyMap = Collections.emptyMap();
			
			// Add additional information to the resource's Model using the Jena API.
			Model model = resource.getModel();
			
			for (ChannelHandle channelHandle : channels) {
				Channel channel = (Channel) getSubItemFromRepository(channelHandle);
				if (channel != null) {
					IIntegrationServiceURI channelUri = integrationService.createExternalIdURI(uri.getProjectAreaHandle(), "channel", channel.getExternalId(), emptyMap);
					Resource channelResource = model.createResource(channelUri.toString());
					resource.addProperty(model.createProperty("http://galbenia.net/ns/qm/rqm#", "channel"), channelResource);			
				}
			}
		}		
	}

	
	/**
	 * Sorts the resource's rqm_qm:variable entries into added, modified and removed project
	 * variables, plus plain name/value variables. The four JSON arrays are output and are only
	 * appended to. aevList is copied first, so it is left unchanged.
	 */
	protected void processVariableJsons (
	    IOslcServiceUri uri, Model model, Resource resoureUri,
	    List<IArtifactExecutionVariable> aevList,
	    JSONArray addedjsonArray, JSONArray modifiedjsonArray, JSONArray removedjsonArray,
	    JSONArray variablejsonArray,
	    IExecutionVariableRestService execVarRestSvc, IExecutionVariableValueRestService execVarValueRestSvc)
	    throws TeamRepositoryException {
	    // Working copy of the current artifact variables; entries that match the payload are
	    // removed, and whatever is left is reported as removed.
	    List<IArtifactExecutionVariable> existingVarList = new ArrayList<IArtifactExecutionVariable>(aevList.size());
	    existingVarList.addAll(aevList);
	    // Keyed by execution variable item id, so if the same variable appears twice, the later
	    // value id wins.
	    Map<UUID, UUID> addedAEV = new HashMap<UUID, UUID>();
	    Map<UUID, UUID> modifiedAEV = new HashMap<UUID, UUID>();
	    String projectUuid = uri.getProjectAreaHandle().getItemId().getUuidValue();
	    // values of rdf fragments
	    String name;
	    String value;
	    Property p = model.createProperty("http://galbenia.net/ns/qm/rqm#", "variable");
	    // Taken as a list so later listStatements calls on the same model do not disturb this
	    // iteration.
	    List<Statement> variableStmts = model.listStatements(resoureUri, p, (RDFNode) null).toList();
	    if (variableStmts.size() > 0) {
		Property variableTypeProp = model.createProperty("http://galbenia.net/ns/qm/rqm#", "variableType");
		for (Statement variableStmt : variableStmts) {
		  try {
		  Resource variableResource = variableStmt.getObject().asResource();
		  boolean isProjectVariable = false;
		  StmtIterator iter = model.listStatements(variableResource, variableTypeProp, (RDFNode) null);
		  // Only the first variableType statement is read; a missing type means a stand-alone
		  // variable.
		  if (iter.hasNext()) {
		    String variableType = iter.next().getString();
		    if ("ProjectVariable".equals(variableType)) {
		      isProjectVariable = true;
		    }
		  }
		  name = null;
		  value = null;
		  p = model.createProperty("http://purl.org/dc/terms/", "title");
		  iter = model.listStatements(variableResource, p, (RDFNode) null);
		  if (iter.hasNext()) {
		    name = iter.next().getString();
		  }
		  // Entries with no title or an empty title are skipped and neither added nor removed; the
		  // value is read only once a name exists.
		  if (name != null && name.length() != 0) {
		    p = model.createProperty("http://galbenia.net/ns/qm/rqm#", "value");
		    iter = model.listStatements(variableResource, p, (RDFNode) null);
		    if (iter.hasNext()) {
		      value = iter.next().getString();
		    }
		  }
		  else {
		    getLog().debug(
		        "The name of variable is " + name + ", so skip it.");
		    continue;
		  }
		  if (isProjectVariable) {
		    IExecutionVariable execVariable;
		    IExecutionVariableRestService.ParamsGetExecutionVariable getExecVarParams =
		        new IExecutionVariableRestService.ParamsGetExecutionVariable();
		    getExecVarParams.processArea = projectUuid;
		    getExecVarParams.name = name;
		    // Archived variables are not matched, so a name held only by an archived variable
		    // leads to creating a new one.
		    getExecVarParams.includeArchived = false;
		    execVariable = execVarRestSvc.getExecutionVariable(getExecVarParams);
		    if (execVariable == null) {
		      getLog().debug("Can not find existing project execution variable with the name:" + name +
		          " in the project area:" + projectUuid + ", try to create it.");
		      try {
			IExecutionVariableRestService.ParamsPostExecutionVariable postExecVarParams =
			    new IExecutionVariableRestService.ParamsPostExecutionVariable();
			postExecVarParams.processArea = projectUuid;
			postExecVarParams.name = name;
			postExecVarParams.newExecutionVariable = true;
			execVariable = execVarRestSvc.postExecutionVariable(postExecVarParams);
		      }
		      catch (Exception e) {
			getLog().debug(
			    "Failed to create project execution variable with the name:" + name +
				" in the project area:" + projectUuid + ", so skip it.", e);
		      }
		    }
		    if (execVariable != null) {
		      IExecutionVariableValue execVarValue;
		      IExecutionVariableValueRestService.ParamsGetVariableValue getExecVarValueParams =
			  new IExecutionVariableValueRestService.ParamsGetVariableValue();
		      getExecVarValueParams.processArea = projectUuid;
		      // A missing value is looked up and created as the empty string, so every project
		      // variable gets some value.
		      getExecVarValueParams.name = value != null ? value : "";
		      getExecVarValueParams.executionVariableItemId = execVariable.getItemId().getUuidValue();
		      getExecVarValueParams.includeArchived = false;
		      execVarValue = execVarValueRestSvc.getExecutionVariableValue(getExecVarValueParams);
		      if (execVarValue == null) {
			getLog().debug(
			    "Can not find existing project execution variable value with the value:" + value +
				" in the project area:" + projectUuid + ", try to create it.");
			try {
			  IExecutionVariableValueRestService.ParamsPostExecutionVariableValue postExecVarValueParams =
			      new IExecutionVariableValueRestService.ParamsPostExecutionVariableValue();
			  postExecVarValueParams.processArea = projectUuid;
			  postExecVarValueParams.name = value != null ? value : "";
			  postExecVarValueParams.executionVariableItemId = execVariable.getItemId().getUuidValue();
			  postExecVarValueParams.newExecutionVariableValue = true;
			  execVarValue = execVarValueRestSvc.postExecutionVariableValue(postExecVarValueParams);
			}
			catch (Exception e) {
			  getLog().debug(
			      "Failed to create project execution variable value with the value:" + value +
				  " in the project area:" + projectUuid, e);
			}
		      }
		      // Null when the value could not be found or created; the variable is then still
		      // recorded as added or modified, with a null value id.
		      UUID newValueItemId = execVarValue != null ? execVarValue.getItemId() : null;
		      // now that we have the execution variable and value, lets see if they are found in the
		      // existing set
		      boolean found = false;
		      int size = existingVarList.size();
		      for (int i = 0; i < size; i++) {
			IArtifactExecutionVariable aev = existingVarList.get(i);
			IExecutionVariableValueHandle oldExecValue = aev.getExecutionVariableValue();
			if (aev.getExecutionVariable().sameItemId(execVariable)) {
			  // Any null on either side counts as a change, so a variable whose value is null both
			  // before and after is still reported as modified with a null value id.
			  if ((oldExecValue == null && execVarValue != null) ||
			      (oldExecValue != null && execVarValue == null) ||
			      oldExecValue == null ||
			      execVarValue == null ||
			      !oldExecValue.sameItemId(execVarValue)) {
			    modifiedAEV.put(execVariable.getItemId(), newValueItemId);
			  }
			  // Removing the matched entry leaves existingVarList holding only the variables the
			  // payload did not mention, which are later reported as removed; the loop breaks at
			  // once, so the shifted index is never reused.
			  existingVarList.remove(i);
			  found = true;
			  break;
			}
		      }
		      if (!found) {
			// not in the existing set, so its new
			addedAEV.put(execVariable.getItemId(), newValueItemId);
		      }
		    }
		  }
		  else {
		    // this is a stand alone variable, so pass it along as a name/value JSON object
		    JSONObject jsonVariable = new JSONObject();
		    jsonVariable.put("name", name);
		    jsonVariable.put("value", value != null ? value : "");
		    variablejsonArray.add(jsonVariable);
		  }
		  }
		  catch (Exception e) {
		    // Every failure inside one rqm_qm:variable entry, including REST errors not caught
		    // below, is rethrown as an invalid-XML error, so a single bad entry aborts the whole
		    // request.
		    throw new OslcInvalidXMLException(
			"rqm_qm:variable properties must be a local resource to " + "indicate a project variable or artifact variable.",
			e);
		  }
		}
	    }
	    // Results are written only after every entry parsed; HashMap order means array order is
	    // not fixed.
	    for (UUID addedId : addedAEV.keySet()) {
		addedjsonArray.add(JaxbUtils.createJsonToProjectVariable(addedId, addedAEV.get(addedId)));
	    }
	    for (UUID modifiedId : modifiedAEV.keySet()) {
		modifiedjsonArray.add(JaxbUtils.createJsonToProjectVariable(modifiedId, modifiedAEV.get(modifiedId)));
	    }
	    // Removed entries carry no value id.
	    for (IArtifactExecutionVariable aev : existingVarList) {
		removedjsonArray.add(JaxbUtils.createJsonToProjectVariable(aev.getExecutionVariable().getItemId(), null));
	    }
	}
		
		protected boolean isExecutionVariableChanged(JSONArray variableJsonArray, Map<String, IVariableValue> variableMap) {
			
			if( variableJsonArray != null && variableMap != null) {
				
				// A differing count is a change at once; with equal counts, every map key must
				// still be found and match its value.
				if( variableJsonArray.size() != variableMap.size()) {
					return true;
				}
				
				Set<String> variables = variableMap.keySet();
				
				for(String variable:variables) {
					
					// The JSON array is searched for the variable name itself, not for a JSON
					// object holding that name, so a match depends on how the array entries are
					// stored.
					int index = variableJsonArray.indexOf(variable);
					
					if( index == -1){
						return true;
					}
		
					else if(!(variableJsonArray.get(index).equals(variableMap.get(variable).getValue()))) {
						return true;
					}
				}
				
				return false;
			}
			else if( variableJsonArray == null && variableMap != null) {
				return true;
			}
			else if( variableJsonArray != null && variableMap == null) {
				return true;
			}
		
			// both of them are null, so the returned value should not be changed.
			return false;
			
		}
	
	public boolean isSameResource(IOslcServiceUri uri1, IOslcServiceUri uri2) throws TeamRepositoryException {
	  if (uri1 == null || uri2 == null) {
	    // A null on either side is treated as the same resource, not as a mismatch.
	    return true;
	  }
	  return uri1.toString().equals(uri2.toString());
	}
		
	public IOslcServiceUri copy(IOslcServiceUri uri, String copyOptions) throws OslcLifecycleOperationException, TeamRepositoryException {
		throw new UnsupportedOperationException("The OslcLifecycleManager: " + this + " does not support the copy operation.");
	}
	
	protected Map<String, IVariableValue> getVariables(IVariableMapItem item) {
		Map<String, IVariableValue> variableMap = new HashMap<String, IVariableValue>();
		// The returned map is always a new, modifiable map, empty when the item has none, so
		// callers can change it without touching the item's map.
		if( item.getVariableMap() != null && item.getVariableMap().size() > 0) {
			// put a copy of the item's variables into the new map
			variableMap.putAll(item.getVariableMap());
		}
	
		return variableMap;
	}
	
	/**
	 * Null arguments and an empty name leave that field unchanged; the iteration is saved only
	 * when a field really changed.
	 */
	protected void updateIterationIfNecessary(IIteration iteration, String startDate, String endDate, String name)
		throws ProcessDataValidationException, TeamRepositoryException {
		IProcessService processSvc = getService(IProcessService.class);
		Date currentStartDate = iteration.getStartDate();
		Date currentEndDate = iteration.getEndDate();
		String currentName = iteration.getName();
		boolean iterationChanged = false;
		if (startDate != null) {
		  // A date string that cannot be parsed surfaces from Util.parseDate; nothing here catches
		  // it.
		  Date newStart = Util.parseDate(startDate);
		  if (!newStart.equals(currentStartDate)) {
		    iteration.setStartDate(newStart);
		    iterationChanged = true;
		  }
		}
		if (endDate != null) {
		  Date newEnd = Util.parseDate(endDate);
		  if (!newEnd.equals(currentEndDate)) {
		    iteration.setEndDate(newEnd);
		    iterationChanged = true;
		  }
		}
		if (name != null && name.length() > 0 && !name.equals(currentName)) {
		  iteration.setName(name);
		  iterationChanged = true;
		}
		if (iterationChanged) {
		  // Saved with override set to true.
		  processSvc.saveProcessItemsWithOverride(new IProcessItem[] {iteration}, true);
		}
	  }
	
	  /**
	   * Builds uri#resourceType/id1/id2. For example, with type "step" and ids "a", null, "b", the
	   * result is uri#step/a/b. A null uri gives an empty string even when ids are given.
	   */
	  protected String createLocalResourceUri(IOslcServiceUri uri, String resourceType, String... ids) {
	    StringBuilder sb = new StringBuilder();
	    if (uri != null) {
	      sb.append(uri.toString());
	      if (resourceType != null && !resourceType.isEmpty()) {
	        sb.append("#");
	        sb.append(resourceType);
	      }
	      if (ids != null && ids.length > 0) {
	        for (String id : ids) {
	          if (id != null && !id.isEmpty()) {
	            sb.append("/");
	            sb.append(id);
	          }
	        }
	      }
	    }
	    return sb.toString();
	  }
	
	  protected String createLocalResourceUri(IIntegrationServiceURI uri, String resourceType, String... ids) {
	    StringBuilder sb = new StringBuilder();
	    if (uri != null) {
	      sb.append(uri.toString());
	      if (resourceType != null && !resourceType.isEmpty()) {
	        sb.append("#");
	        sb.append(resourceType);
	      }
	      if (ids != null && ids.length > 0) {
	        for (String id : ids) {
	          if (id != null && !id.isEmpty()) {
	            sb.append("/");
	            sb.append(id);
	          }
	        }
	      }
	    }
	    return sb.toString();
	  }
	
	  /**
	   * Unlike the overloads above, the ids are appended even when localResourceUri is null,
	   * giving "/a/b".
	   */
	  protected String createLocalResourceUri(String localResourceUri, String... ids) {
	    StringBuilder sb = new StringBuilder();
	    if (localResourceUri != null) {
	      sb.append(localResourceUri);
	    }
	    if (ids != null && ids.length > 0) {
	      for (String id : ids) {
	        if (id != null && !id.isEmpty()) {
	          sb.append("/");
	          sb.append(id);
	        }
	      }
	    }
	    return sb.toString();
	  }
	
	  /**
	   * The default prefix for the namespace of the properties that resources in a specific project area for a specific type of resource.
	   */
	  private String getDefaultResourceShapePrefix(IOslcServiceUri uri) {
	    // The result is project_<project uuid>_<resource name with its first letter lower-cased>.
	    // English locale keeps the lower-casing independent of the server locale; an empty
	    // resource name would fail in substring.
	    String resourceName = UriUtils.getResourceName(getResourceType());
	    return NLS.bind(
	        "project_{0}_{1}",
	        new String[] {
	            uri.getProjectAreaHandle().getItemId().getUuidValue(),
	            resourceName.substring(0, 1).toLowerCase(Locale.ENGLISH) + resourceName.substring(1) });
	  }
	
	  /**
	   * The prefix of the namespace of the properties that resources in a specific project area for a specific type of resource.
	   */
	  protected String getResourceShapeNSPrefix(IOslcServiceUri resourceUri, Model model) throws TeamRepositoryException {
	    String namespace = getResourceShapeNameSpace(resourceUri);
	    String prefix = null;
	    if (model != null) {
	      prefix = model.getNsURIPrefix(namespace);
	    }
	    // The prefix the model declares for the shape namespace wins; the generated default is
	    // used only when there is none.
	    if (prefix == null || prefix.isEmpty()) {
	      prefix = getDefaultResourceShapePrefix(resourceUri);
	    }
	    return prefix;
	  }
	
	  protected String getResourceShapeNameSpace(IOslcServiceUri resourceUri) throws TeamRepositoryException {
	    // The trailing "#" makes this match namespaces declared in the model.
	    return getOslcService().getResourceShapeUri(resourceUri).toString() + "#";
	  }
	
	protected void addAttachmentToResource(List<IAttachmentHandle> attachmentHandles, IOslcServiceUri uri, Resource resource,
			      IIntegrationService integrationService, IRepositoryItemService itemService)
			      throws TeamRepositoryException {
			    // create a rqm:attachment integration URI for each attachment
			    IOslcPropertyList propertyList = uri.getPropertyList();
			    IOslcPropertyList select = uri.getSelect();
			    // Attachments are emitted only when neither the property list nor the select
			    // excludes rqm_qm:attachment; a null or empty list means everything is included.
			    if (propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:attachment")) {
			      if (select == null || select.isEmpty() || select.hasProperty("rqm_qm:attachment")) {
				if (attachmentHandles != null && !attachmentHandles.isEmpty()) {
				  Model model = resource.getModel();
				  Map<String, String[]> emptyMap = Collections.emptyMap();
				  for (IAttachmentHandle attachmentH : attachmentHandles) {
				    if( attachmentH != null ) {
				      Attachment attachment = (Attachment) getSubItemFromRepository(attachmentH);
				      // Missing and archived attachments are silently left out.
				      if( attachment != null && !attachment.isArchived()) {
					IIntegrationServiceURI attachmentUri = null;
					// An external id is preferred over the internal id for the attachment URI.
					if (attachment.getExternalId() != null && !attachment.getExternalId().isEmpty()) {
					  attachmentUri = integrationService.createExternalIdURI(uri.getProjectAreaHandle(),
					      "attachment", attachment.getExternalId(), emptyMap);
					}
					else {
					  attachmentUri = integrationService.createInternalIdURI(uri.getProjectAreaHandle(),
					      "attachment", attachment.getId(), emptyMap);
					}
					Resource attachmentResource = model.createResource(attachmentUri.toString());
					resource.addProperty(model.createProperty("http://galbenia.net/ns/qm/rqm#", "attachment"),
					    attachmentResource);
				      }
				    }
				  }
				}
			      }
			    }
					
		}
		
	protected void addTemplateToResource(ITemplateHandle templateHandle, IOslcServiceUri uri, Resource resource,
	      IIntegrationService integrationService, IRepositoryItemService itemService)
	      throws TeamRepositoryException {
	    // create a rqm:template integration URI for template
	    IOslcPropertyList propertyList = uri.getPropertyList();
	    IOslcPropertyList select = uri.getSelect();
	    if (propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:template")) {
	      if (select == null || select.isEmpty() || select.hasProperty("rqm_qm:template")) {
		if (templateHandle != null) {
		  Model model = resource.getModel();
		  Template template = (Template) getSubItemFromRepository(templateHandle);
		  if (template != null && !template.isArchived()) {
		    IIntegrationServiceURI templateUri;
		    Map<String, String[]> emptyMap = Collections.emptyMap();
		    // The template URI uses an external id of the form <lower-cased resource
		    // name>/<template id>.
		    templateUri = integrationService.createExternalIdURI(uri.getProjectAreaHandle(),
			"template", UriUtils.getResourceName(getResourceType()).toLowerCase(
			    Locale.ENGLISH) +
			"/" + template.getId(), emptyMap);
		    Resource templateResource = model.createResource(templateUri.toString());
		    resource.addProperty(model.createProperty("http://galbenia.net/ns/qm/rqm#", "template"), templateResource);   
		  }
		  else if (template != null) {
		    getLog().warn(Messages.getClientString("LifecycleManagerTemplateArchived", new Object[] {template.getName()}));
		  }
		}
	      }
	    }
	  }
		
	protected String getTemplateItemId(IOslcServiceUri uri, Model model, Resource resource, IIntegrationService integrationService, IRepositoryItemService itemService)
			throws TeamRepositoryException {
		String templateItemId = null;
		Property p = model.createProperty("http://galbenia.net/ns/qm/rqm#", "template");
		List<Statement> templateStatements = model.listStatements(resource, p, (RDFNode) null).toList();

		// No template statement gives null, and more than one is rejected.
		if (templateStatements.size() > 0) {
			if (templateStatements.size() > 1) {
				// only a single template is allowed
				throw new OslcInvalidXMLException("Only one instance of property allowed: " + "rqm_qm:template");
			}
			com.hp.hpl.jena.rdf.model.Statement stmt = templateStatements.get(0);
			try {

				ITemplateHandle templateHandle = null;
				URI templateUri = new URI(stmt.getResource().getURI());
				IIntegrationServiceURI templateInteUri = integrationService.resolveHref(templateUri);
				// Templates from another project area are refused with a warning and null, not an
				// error.
				if (uri.getProjectAreaHandle().getItemId().equals(templateInteUri.getProjectAreaHandle().getItemId())) {
					templateHandle = (ITemplateHandle) integrationService.resolve(templateInteUri);
					if (templateHandle != null) {
						try {
							// A fetch failure is logged and gives null; other exceptions in this
							// block, such as a bad URI or a non-resource object, become an
							// invalid-XML error.
							Template template = (Template) itemService.fetchItem(templateHandle,
									IRepositoryItemService.COMPLETE);
							if (!template.isArchived()) {
								templateItemId = templateHandle.getItemId().getUuidValue();
							} else {
							    getLog().warn(Messages.getClientString("LifecycleManagerTemplateArchived", new Object[] {template.getName()}));
							    // an archived template is ignored
							}
						} catch (TeamRepositoryException e) {
							// can not retrieve template, so ignore it
							getLog().warn(Messages.getClientString("LifecycleManagerTemplateNotFound", new Object[] {templateHandle.getItemId().getUuidValue()}));
						}
					}
				} else {
				    getLog().warn(Messages.getClientString("LifecycleManagerTemplateNotInSameProject", new Object[] {templateUri.toString(), uri.toString()}));
					return null;
				}
			} catch (Exception e) {
				throw new OslcInvalidXMLException("Template not specified as valid URI", e);
			}
		}
		return templateItemId;
	}

	/**
	 * Returns the process-resource URI of the workflow's initial state, or null when the workflow
	 * has no initial state.
	 */
	protected String getWorkflowDefaultValue(IWorkflowService workflowService, IIntegrationService integrationService, 
			IProjectAreaHandle projectArea, IWorkflowService.WorkflowType workflowType ) throws TeamRepositoryException{
		StateInfo initState = workflowService.getInitialStateInfo(projectArea,workflowType.name());
		if(initState!=null){
			return integrationService.createProcessResourceURI(projectArea, IntegrationFrameworkConstants.ProcessResourceType.workflowstate,
					new String[]{initState.getWorkflowId(), initState.getId()});
		}else{
			return null;
		}
	}
	
	/**
	 * Returns workflow-state URIs in the order the service lists them. As a side effect, each
	 * state is described in the resource shape's model with rdf:type, dcterms:identifier, an
	 * optional title and an optional owl:sameAs. Returns null, not an empty array, when there are
	 * no states.
	 */
	protected String[] getWorkflowAllowedValue(IWorkflowService workflowService, IIntegrationService integrationService, 
			IProjectAreaHandle projectArea, IWorkflowService.WorkflowType workflowType, Resource resourceShapeResource) throws TeamRepositoryException{
		Model model = resourceShapeResource.getModel();

		List<StateInfo> states = workflowService.getStateInfos(projectArea,workflowType.name());
		String[] allowedValues = null;

		if(states != null && states.size() > 0){
			allowedValues = new String[states.size()];

			for(int i=0;i<states.size();i++){
				StateInfo state = states.get(i);
				String allowedValueUri = integrationService.createProcessResourceURI(projectArea,
						IntegrationFrameworkConstants.ProcessResourceType.workflowstate,	new String[]{state.getWorkflowId(), state.getId()});
				allowedValues[i] = allowedValueUri;

				Resource stateResource = model.createResource(allowedValueUri);

				//Resource Type part...
				stateResource.addProperty(RDF.type, model
						.createResource("http://galbenia.net/xmlns/prod/jazz/rqm/process/1.0/WorkflowState"));

				//Identifier part
				Property idProperty = model.createProperty("http://purl.org/dc/terms/", "identifier");
				stateResource.addLiteral(idProperty, state.getId());

				// Label part (optional)
				if(state.getName() != null && ! state.getName().isEmpty()){
					Property labelProperty = model.createProperty("http://purl.org/dc/terms/", "title");
					stateResource.addLiteral(labelProperty, state.getName());
				}

				String id = state.getId();
				String sameAsValue = null;
				String externalValue = state.getExternalValue();
				// The external value is URL-encoded before parsing. Because URLEncoder also
				// encodes ':' and '/', a full URI is no longer absolute after encoding, so in
				// practice most values end up under the WorkflowState namespace. An encoding
				// failure only logs, and the state gets no owl:sameAs.
				if (externalValue != null && !externalValue.isEmpty()){
					try {
						externalValue = URLEncoder.encode(externalValue,"UTF-8");
						URI externalURI = URI.create(externalValue);
						if(externalURI.isAbsolute()){
							sameAsValue = externalURI.toString();
						}else{
							sameAsValue = "http://galbenia.net/xmlns/prod/jazz/rqm/process/1.0/WorkflowState/"+externalValue;
						}
						
						//Create external uri value property resource..
						createExternalURIResource(model, sameAsValue);
					} catch (UnsupportedEncodingException e) {
						getLog().debug(externalValue+" can not be encoded as UTF-8",e);
					}
				}else{
					// Without an external value, only these four built-in state ids are mapped to
					// the standard namespace. Any other id gets no owl:sameAs.
					if( id.equals("com.ibm.rqm.planning.common.new") ||
							id.equals("com.ibm.rqm.planning.common.underreview") ||
							id.equals("com.ibm.rqm.planning.common.approved") ||
							id.equals("com.ibm.rqm.planning.common.retired") ){
						sameAsValue = "http://galbenia.net/xmlns/prod/jazz/rqm/process/1.0/WorkflowState/"+id;
					}					
				}

				if(sameAsValue != null && !sameAsValue.isEmpty()){
					stateResource.addProperty(model.createProperty("http://www.w3.org/2002/07/owl#", "sameAs"),
							model.createResource(sameAsValue));					
				}
			}
		}
		return allowedValues;
	}

	/**
	 * Returns the URI of the first priority flagged as default, or null if none is flagged. The
	 * array from the service is iterated without a null check.
	 */
	protected String getPriorityDefaultValue(IArtifactPriorityConfigRestService priorityConfigService, 
			IIntegrationService integrationSvc, IProjectAreaHandle projectArea ) throws TeamRepositoryException{
		IArtifactPriorityConfigRestService.ParamsGetConfig param = new IArtifactPriorityConfigRestService.ParamsGetConfig();
		param.projectArea=projectArea.getItemId().getUuidValue();

		ArtifactPriorityDTO[] priorities = priorityConfigService.getArtifactPriorities(param);
		for(ArtifactPriorityDTO priority : priorities){
			if(priority.isDefaultPriority()){
				return integrationSvc.createProcessResourceURI(projectArea, 
						IntegrationFrameworkConstants.ProcessResourceType.priority, new String[]{priority.getId()});
			}
		}

		return null;
	}

	/**
	 * Follows the same rules as getWorkflowAllowedValues, but for artifact priorities. The result
	 * is null when no priorities are configured.
	 */
	protected String[] getPriorityAllowedValues(IArtifactPriorityConfigRestService priorityConfigService, 
			IIntegrationService integrationSvc, IProjectAreaHandle projectArea, Resource resourceShapeResource) 
					throws TeamRepositoryException{
		IArtifactPriorityConfigRestService.ParamsGetConfig param = new IArtifactPriorityConfigRestService.ParamsGetConfig();
		param.projectArea=projectArea.getItemId().getUuidValue();

		ArtifactPriorityDTO[] priorities = priorityConfigService.getArtifactPriorities(param);	

		Model model = resourceShapeResource.getModel();
		String[] allowedValues = null;

		if(priorities != null && priorities.length > 0){
			allowedValues = new String[priorities.length];

			for(int i=0;i<priorities.length;i++){
				ArtifactPriorityDTO priority = priorities[i];
				String priorityUri = integrationSvc.createProcessResourceURI(projectArea,
						IntegrationFrameworkConstants.ProcessResourceType.priority, new String[]{priority.getId()});
				allowedValues[i] = priorityUri;

				Resource priorityResource = model.createResource(priorityUri);

				//Resource Type part...
				priorityResource.addProperty(RDF.type, model.createResource("http://galbenia.net/xmlns/prod/jazz/rqm/process/1.0/Priority"));

				//Identifier part
				Property idProperty = model.createProperty("http://purl.org/dc/terms/", "identifier");
				priorityResource.addLiteral(idProperty, priority.getId());

				// Label part (optional)
				if(priority.getName()!= null && ! priority.getName().isEmpty()){
					Property labelProperty = model.createProperty("http://purl.org/dc/terms/", "title");
					priorityResource.addLiteral(labelProperty, priority.getName());
				}

				String id = priority.getId();
				String sameAsValue = null;
				String externalValue = priority.getExternalValue();
				// This mirrors the workflow-state handling. The encoded external value takes
				// precedence, and the four built-in priority literals are the fallback.
				if (externalValue != null && !externalValue.isEmpty()){
					try {
						externalValue = URLEncoder.encode(externalValue,"UTF-8");
						URI externalURI = URI.create(externalValue);
						if(externalURI.isAbsolute()){
							sameAsValue = externalURI.toString();
						}else{
							sameAsValue = "http://galbenia.net/xmlns/prod/jazz/rqm/process/1.0/Priority/"+externalValue;
						}
						
						//Create external uri value property resource..
						createExternalURIResource(model, sameAsValue);

					} catch (UnsupportedEncodingException e) {
						getLog().debug(externalValue+" can not be encoded as UTF-8",e);
					}
				}else{
					if(id.equals("literal.priority.101") ||
							id.equals("literal.priority.110") ||
							id.equals("literal.priority.120") ||
							id.equals("literal.priority.130")	){
						sameAsValue = "http://galbenia.net/xmlns/prod/jazz/rqm/process/1.0/Priority/"+id;
					}		
				}

				if(sameAsValue != null && !sameAsValue.isEmpty()){
					priorityResource.addProperty(model.createProperty("http://www.w3.org/2002/07/owl#", "sameAs"),
							model.createResource(sameAsValue));					
				}
			}
		}
		return allowedValues;
	}
	
	/**
	 * Adds rdf:Property metadata for an external URI, split at the first separator in
	 * EXTERNAL_URI_VALUE_SPLIT_SIGNS that yields a usable tail. The break stops after the first
	 * match, so the order of the signs decides which split wins. If no sign matches, nothing is
	 * added.
	 */
	private void createExternalURIResource(Model model, String externalURI){
		
		//Create external uri value property resource..
		for(String sign : EXTERNAL_URI_VALUE_SPLIT_SIGNS){
			String[] values = splitExternalURI(externalURI, sign);
			if(values == null)
				continue;
			
			Resource resource = model.createResource(externalURI);
			resource.addProperty(RDF.type, 
					model.createResource("http://www.w3.org/1999/02/22-rdf-syntax-ns#Property"));
			resource.addProperty(model.createProperty("http://www.w3.org/2000/01/rdf-schema#", "label"), values[0]);
			resource.addProperty(model.createProperty("http://www.w3.org/2000/01/rdf-schema#", "isDefinedBy"), 
					model.createResource(values[1]));
			resource.addProperty(model.createProperty("http://www.w3.org/2000/01/rdf-schema#", "comment"), 
					"Resource "+values[0]+" with external URI.");
			
			break;
		}
		
	}
	
	/**
	 * Adds owl:sameAs only when externalURI has non-blank content.
	 */
	private void createSameAsPropertyURIResource(Resource resourceShapeResource, Resource customAttributeResource, String externalURI){
		Model model = resourceShapeResource.getModel();
		
		if(externalURI != null && externalURI.trim().length() > 0){
			customAttributeResource.addProperty(model.createProperty("http://www.w3.org/2002/07/owl#", "sameAs"), 
					model.createResource(externalURI));
		}
		
	}
	
	private String[] splitExternalURI(String externalURI, String sign){
		String[] values = new String[2];
		
		if(externalURI == null)
			return null;
		
		int index = externalURI.lastIndexOf(sign);
		if(index != -1 && index != externalURI.length()-1){
			try {
				values[0] = URLDecoder.decode(externalURI.substring(index+1),"UTF-8");
				values[1] = externalURI.substring(0, index+1);
				URI uri = URI.create(values[1]);
				// A relative prefix cannot serve as rdfs:isDefinedBy, so the whole URI is used in
				// its place.
				if(!uri.isAbsolute())
					values[1] = externalURI;
				return values;
			} catch (UnsupportedEncodingException e) {
				getLog().debug(externalURI.substring(index+1)+" can not be decoded as UTF-8",e);
			}		
		}
		
		return null;
	}

	/**
	 * Maps result-state id to name, leaving out states whose scope is 1. A lookup failure is
	 * logged and yields an empty map rather than an exception.
	 */
	protected Map<String, String> getStatusAllowedValues(IExecutionResultStateService resultStateService,IProjectAreaHandle projectArea) {
		IExecutionResultState[] executionResultStates = null;
		try {
			executionResultStates = resultStateService.findAllExecutionResultStates(projectArea);
		} catch (TeamRepositoryException e1) {
			getLog().error("Unable to get execution result states", e1);
		}
		Map<String, String> resultStates = new HashMap<String, String>();
		if (executionResultStates != null) {
			for (IExecutionResultState state : executionResultStates) {
				if (state.getScope() != 1) {
					resultStates.put(state.getId(), state.getName());
				}
			}
		}

		return resultStates;
	}

	/**
	 * Iteration order follows the HashMap, so the order of the array is not stable across runs.
	 */
	protected String[] getStatusAllowedValuesArray(Map<String, String> allowedValues) {
		
		Set<String> allowedValuesSet = allowedValues.keySet();
		
		return allowedValuesSet.toArray(new String[allowedValuesSet.size()]);
	}

	protected String[] getVerdictAllowedValues(String[] allowedStatus) {
		String[] allowedVerdict = new String[allowedStatus.length];
		
		for (int i = 0; i < allowedStatus.length; i++) {
			allowedVerdict[i] = "http://galbenia.net/ns/qm/rqm#" + allowedStatus[i];
		}
		
		return allowedVerdict;
	}

	/**
	 * The LDX property list exposes only dcterms:identifier.
	 */
	public IOslcPropertyList getLdxPropertyList() {
		OslcPropertyList oslcPropertyList = new OslcPropertyList();
		IOslcProperty plist[] = {
				new OslcProperty("dcterms:identifier")
		};
		oslcPropertyList.addAll(Arrays.asList(plist));
		return oslcPropertyList;
	}
	
	/**
	 * The template is always looked up for the test-case editor, whatever itemType is passed. A
	 * null template from the service would throw here.
	 */
	protected String getDefaultTemplateId(IProjectAreaHandle projectArea, IItemType itemType) throws TeamRepositoryException {
			ITemplateRestService templateRestService = (ITemplateRestService)getService(ITemplateRestService.class);
			ITemplateRestService.GetDefaultParms parms = new ITemplateRestService.GetDefaultParms();
			parms.editorId = "com.ibm.rqm.planning.editor.testcase";
			parms.processAreaUUID = projectArea.getItemId().getUuidValue();
			TemplateDTO template = templateRestService.getDefaultTemplate(parms);;
			return template.getItemId();
	}
	
	/**
	 * Normalizes a JSON value into a list. An array gives its elements, a single object gives a
	 * one-element list, and null or any other type gives an immutable empty list. Array elements
	 * that are not JSONObjects throw ClassCastException.
	 */
	@SuppressWarnings("unchecked")
	protected List<JSONObject> parseJSONObjects(Object obj){
		List<JSONObject> result = Collections.emptyList();
		if(obj != null){
			List<JSONObject> array = null;
			if(obj instanceof JSONArray){
				array = new ArrayList<JSONObject>(((JSONArray)obj).size());
				for(Iterator<?> iterator = ((JSONArray)obj).iterator();iterator.hasNext();){
					array.add((JSONObject)iterator.next());
				}
				return array;
			}else if(obj instanceof JSONObject){
				array = new ArrayList<JSONObject>(1);
				array.add((JSONObject)obj);
				return array;
			}
		}
		return result;
	}
	
	/**
	 * Builds a PlatformCoverage node with its shape, service provider, project area, title, and
	 * one link per attribute value, then attaches it to resource. The link to the parent is added
	 * last, after the node is fully populated.
	 */
	protected void addCoverageToResource(Resource resource, IOslcServiceUri uri, String coverageUri, PlatformCoverage coverage, 
			IProcessServerService processService, IOslcService oslcService) throws TeamRepositoryException{
		Model model = resource.getModel();
		Resource coverageResource = model.createResource(coverageUri);
		coverageResource.addProperty(RDF.type, model.createResource("http://galbenia.net/ns/qm/rqm#PlatformCoverage"));
		
		String coverageShapeUri = createLocalResourceShapeUri(oslcService, uri, "PlatformCoverage");
		coverageResource.addProperty(model.
				createProperty("http://open-services.net/ns/core#","instanceShape"),
				model.createResource(coverageShapeUri));
		
		addServiceProvider(coverageResource, uri, oslcService);
		
		addProjectAreaToResource(uri, coverageResource, processService);
		
		coverageResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "title"), coverage.getName());
		
		for(String value : coverage.getDatabases()){
			createCoverageAttrsResource(coverageResource, uri, value, CoverageAttribute.DATABASE, processService);
		}
		
		for(String value : coverage.getOperatingSystems()){
			createCoverageAttrsResource(coverageResource, uri, value, CoverageAttribute.OPERATING_SYSTEM, processService);
		}
		
		for(String value : coverage.getAppServers()){
			createCoverageAttrsResource(coverageResource, uri, value, CoverageAttribute.APPLICATION_SERVER, processService);
		}
		
		for(String value : coverage.getBrowsers()){
			createCoverageAttrsResource(coverageResource, uri, value, CoverageAttribute.BROWSERS, processService);
		}
		
		for(String value : coverage.getAdapters()){
			createCoverageAttrsResource(coverageResource, uri, value, CoverageAttribute.TEST_ADAPTER, processService);
		}
		
		for(String value : coverage.getCpus()){
			createCoverageAttrsResource(coverageResource, uri, value, CoverageAttribute.CPU, processService);
		}
		
		for(String value : coverage.getAgents()){
			createCoverageAttrsResource(coverageResource, uri, value, CoverageAttribute.MANAGEMENT_AGENGT, processService);
		}
		
		// Custom types use the type name both as the namespace segment and as the property name.
		// The names are normalized later in generateName.
		for(String type : coverage.getCustomTypes()){
			for(String value : coverage.getValuesFromCustomType(type)){
				createCoverageAttrsResource(coverageResource, uri, value, type, type,processService);
			}
		}
		
		resource.addProperty(model.createProperty("http://galbenia.net/ns/qm/rqm#","platformCoverage"),
				coverageResource);
	}
	
	private void createCoverageAttrsResource(Resource resource, IOslcServiceUri uri, 
			String value, CoverageAttribute attribute, IProcessServerService processService) throws TeamRepositoryException{
		createCoverageAttrsResource(resource, uri, value, attribute.getType(), attribute.getPropertyName(), processService);
	}
	
	/**
	 * Null values are skipped. The type is capitalized to form the URI segment and the property
	 * name is lower-cased first. For example, type "os" and value "Linux 64" give
	 * ".../labmanagement#Os/Linux+64".
	 */
	private void createCoverageAttrsResource(Resource resource, IOslcServiceUri uri, 
			String value, String type, String propertyName, IProcessServerService processService) throws TeamRepositoryException{
		if(value == null){
			return;
		}
		
		Model model = resource.getModel();
		Resource coverageResource;
		try {
			//get refactored name string
			type = this.generateName(type, true);
			
			String typeUri = "http://galbenia.net/ns/qm/rqm/labmanagement#" + URLEncoder.encode(type, "UTF-8");
			String housingUri = typeUri + "/" + URLEncoder.encode(value, "UTF-8");
			coverageResource = model.createResource(housingUri);

			propertyName = this.generateName(propertyName, false);
			Property property = model.createProperty("http://galbenia.net/ns/qm/rqm/labmanagement#", propertyName);
			resource.addProperty(property, coverageResource);
			
		} catch (UnsupportedEncodingException e) {
			// Encoding errors are rethrown as repository exceptions so callers see a single
			// checked type.
			throw new TeamRepositoryException(e);
		}
		
	}
	
	/**
	 * Trims the name, truncates it to 100 characters, and strips invalid element-name characters.
	 * It then forces the case of the first character. A name that becomes empty is returned as "".
	 * A null name throws.
	 */
	protected String generateName(String name, boolean isFirstUpperCase) {
		name = name.trim();
		// The length is capped before character replacement, so the result can be shorter than 100
		// characters.
		if (name.length() > 100) {
			name = name.substring(0, 100);
		}

		String elementName = null;

		if (CommonUtils.isElementNameValid(name)) {
			elementName = name;
		} else {
			elementName = CommonUtils.replaceInvalidElementNameChars(name, "");
		}

		if(elementName.length() > 0){
			StringBuilder builder = new StringBuilder();
			char firstChar = elementName.charAt(0);
			if(isFirstUpperCase && Character.isLowerCase(firstChar)){
				builder.append(Character.toUpperCase(firstChar)).append(elementName.substring(1));
				elementName = builder.toString();
			}else if (!isFirstUpperCase && Character.isUpperCase(firstChar)){			
				builder.append(Character.toLowerCase(firstChar)).append(elementName.substring(1));
				elementName = builder.toString();
			}
		}

		return elementName;
	}

	/**
	 * Builds the URI of a local resource shape as a fragment of the resource
	 * shape URI of the item type that owns the local resource.
	 */

	protected String createLocalResourceShapeUri(IOslcService oslcService,

	IOslcServiceUri resourceShapeUri, String localResourceName) {

		// Stays null for any name not listed below, so the fragment is then appended to the shape
		// URI built for a null item type.
		IItemType masterItemType = null;

		// Each name is mapped to the item type whose resource shape contains it; a name listed
		// under two branches takes the first match.
		if (localResourceName.equals("CategoryResource")

		|| localResourceName.equals("Category")

		|| localResourceName.equals("CategoryType")

		|| localResourceName

		.equals("E-Signature")

		|| localResourceName.equals("TestPhase")

		|| localResourceName.equals("PlanDetail")

		|| localResourceName.equals("KeyDate")

		|| localResourceName.equals("QualityApproval")

		|| localResourceName

		.equals("ApprovalDescriptor")

		|| localResourceName

		.equals("Approval")

		|| localResourceName.equals("Comment")

		|| localResourceName.equals("Risk")

		|| localResourceName

		.equals("RiskFactor")

		|| localResourceName

		.equals("ObjectiveStatusGroup")

		|| localResourceName

		.equals("ObjectiveStatus")

		|| localResourceName.equals("Objective")

		|| localResourceName

		.equals("RichTextSection")

		|| localResourceName

		.equals("Snapshot")

		) {

			masterItemType = IVersionedTestPlan.ITEM_TYPE;

		}

		else if (localResourceName

		.equals("Variable")

		|| localResourceName

		.equals("TestCaseRecordSelectionCriteria")

		|| localResourceName

		.equals("RecordSelectionCriteria")

		) {

			masterItemType = IVersionedTestCase.ITEM_TYPE;

		}

		else if (localResourceName

		.equals("TestSuiteElement")) {

			masterItemType = IVersionedTestSuite.ITEM_TYPE;

		}

		else if (localResourceName

		.equals("ChannelScript")

		) {

			masterItemType = IKeyword.ITEM_TYPE;

		}

		else if (localResourceName

		.equals("TestExecutionSuiteElement")

		|| localResourceName

		.equals("TestExecutionSuiteScriptElement")

		) {

			masterItemType = IExecutionResultGroup.ITEM_TYPE;

		}

		else if (localResourceName

		.equals("TestDataVariable")) {

			masterItemType = IDatapool.ITEM_TYPE;

		}

		else if (localResourceName

		.equals("LabResourceDescription")

		|| localResourceName

		.equals("PlatformCoverage")

		) {

			masterItemType = TEST_ENVIRONMENT_ITEM_TYPE;

		}

		else if (localResourceName

		.equals("BuildRecord")) {

			masterItemType = IBuildRecord.ITEM_TYPE;

		}

		else if (localResourceName

		.equals("BuildDefinition")) {

			masterItemType = IBuildDefinition.ITEM_TYPE;

		} else if ((localResourceName

		.equals("ExecutedOnMachine"))) {

			masterItemType = IExecutionResult.ITEM_TYPE;

		} else if ((localResourceName

		.equals("TestCell"))) {

			masterItemType = IExecutionResultGroup.ITEM_TYPE;

		}

		// For example "PlanDetail" yields the test plan shape URI followed by "#PlanDetail".
		return oslcService.createResourceShapeUri(

		resourceShapeUri.getProjectAreaHandle(),

		masterItemType

		)

		+

		"#" + localResourceName;

	}

	public boolean isCreationSupport() {

		return true;

	}

	public boolean isQuerySupport() {

		return true;

	}

	/**

	 * Resolve URI of the specified resource. If the specified resource is a

	 * reference, its URI is returned. If it is a representation, this method

	 * creates it in the target repository and returns the URI of the newly

	 * created representation.

	 */

	public IOslcServiceUri resolveOslcUri(IOslcServiceUri uri,

	Resource resource, IItemType itemType) throws TeamRepositoryException {

		// Either argument being null yields no URI rather than an error.
		if ((resource == null) || (itemType == null)) {

			return null;

		}

		IOslcService oslcService = (IOslcService) this

		.getService(IOslcQmService.class);

		// A resource that already has a URI is a reference and is only wrapped, not created.
		if (resource.isURIResource()) {

			return oslcService.createUri(resource.getURI());

		}

		IOslcLifecycleManager lifecycleManager = oslcService

		.getLifecycleManager(itemType);

		IOslcServiceUri factoryUri = oslcService.createFactoryUri(uri

		.getProjectAreaHandle(), itemType);

		// A representation is created through the lifecycle manager of the given item type, in the
		// project area of the given URI.
		return lifecycleManager.create(factoryUri, resource);

	}

	/**

	 * Return false if the 'properties' or the 'select' argument of the OSLC

	 * resource URI is set and does not contain the property; otherwise return

	 * true. Both arguments are treated as whitelists.

	 */

	private boolean shouldAddPropertyToResource(IOslcServiceUri uri,

	Resource resource, String property) {

		IOslcPropertyList propertyList = uri.getPropertyList();

		IOslcPropertyList select = uri.getSelect();

		// An absent or empty list admits every property; a property must appear in each list that
		// is non-empty to be added.
		if (((propertyList != null) && (!propertyList.isEmpty()) && (!propertyList

		.hasProperty(property))) || ((select != null)

		&& (!select.isEmpty()) && (!select.hasProperty(property)))) {

			return false;

		}

		return true;

	}

	/**

	 * Fetch the specified subItem itemHandle from the repository.

	 * 

	 * If the subItem not exist anymore, return null without error (even if the

	 * data was inconsistent).

	 */

	protected IItem getSubItemFromRepository(IItemHandle subItemHandle)

	throws TeamRepositoryException {

		if (subItemHandle == null)

			return null;

		// A deleted sub item is only logged and skipped, so one dangling reference does not fail
		// the whole resource.
		try {

			return _getItemFromRepository(subItemHandle, false);

		} catch (ItemNotFoundException e) {

			this.getLog().warn(

			Messages

			.getClientString(

			"LifecycleManagerReferencedResourceDeleted",

			new Object[] {

			subItemHandle.getItemType().getName(),

			subItemHandle.getItemId().getUuidValue() }));

			return null;

		} catch (TeamRepositoryException e) {

			// Other repository failures still reach the caller; the catch order keeps
			// ItemNotFoundException out of this branch.
			throw e;

		}

	}

	/**

	 * Fetch the specified item handle from the repository.

	 * 

	 * @throws ItemArchivedDeletedException

	 *             if the item has been archived or deleted.

	 */

	protected IItem getItemFromRepository(IItemHandle itemHandle)

	throws ItemArchivedDeletedException, TeamRepositoryException {

		try {

			// The main artifact is fetched at the state named by its handle when one is set.
			IItem item = _getItemFromRepository(itemHandle, true);

			// May be state.

			if (isArchived(item) && !isClonedForSnapshot(item)) {

				throw new ItemArchivedDeletedException();

			}

			return item;

		} catch (ItemNotFoundException e) {

			// Absence is reported the same way as archiving, so callers handle one exception for
			// both.
			throw new ItemArchivedDeletedException();

		}

	}

	private boolean isArchived(IItem item) throws TeamRepositoryException {

		if (item != null) {

			try {

				Object arch = resolveStructuralFeature(item,

				"archived", Boolean.TYPE);

				// A missing "archived" value counts as archived, so an item lacking it is rejected
				// by getItemFromRepository unless it is also cloned for a snapshot.
				if (arch == null) {

					return true;

				} else {

					return ((Boolean) arch).booleanValue();

				}

			} catch (TeamRepositoryException e) {

				// A type without a boolean "archived" attribute is treated as not archived, so
				// such items are always returned.
				return false;

			}

		}

		return false;

	}

	private boolean isClonedForSnapshot(IItem item)

	throws TeamRepositoryException {

		if (item != null) {

			try {

				Object arch = resolveStructuralFeature(item,

				"isClonedForSnapshot", Boolean.TYPE);

				if (arch == null) {

					// A missing value counts as cloned for a snapshot, which lets an archived item
					// through getItemFromRepository.
					return true;

				} else {

					return ((Boolean) arch).booleanValue();

				}

			} catch (TeamRepositoryException e) {

				// A type without a boolean "isClonedForSnapshot" attribute is treated as not
				// cloned, so an archived item of that type is rejected.
				return false;

			}

		}

		return false;

	}

	private Object resolveStructuralFeature(IItem item,
			String structuralFeatureName, Class<?> structuralFeatureType)

	throws TeamRepositoryException {

		if (item != null) {

			// The item is assumed to adapt to EObject; a null adapter would fail here with a
			// NullPointerException.
			EObject pojo = (EObject) item.getAdapter(EObject.class);

			EStructuralFeature feature = pojo.eClass()

			.getEStructuralFeature(structuralFeatureName);

			// The attribute type must match exactly; a Boolean.TYPE request does not match a
			// feature whose instance class is the boxed Boolean.
			if (feature != null

			&& feature.getEType().getInstanceClass() == structuralFeatureType) {

				return pojo.eGet(feature);

			} else {

				IItemType itemType = item.getItemType();

				throw new TeamRepositoryException(new StringBuilder()

				.append("Item type '")
								.append(itemType.getNamespaceURI())
								.append(".")
								.append(itemType.getName())
								.append("' does not define an attribute '")
								.append(structuralFeatureName)
								.append("' of type '")
								.append(structuralFeatureType.getCanonicalName())
								.append("'").toString());

			}

		}

		return null;

	}

	private IItem _getItemFromRepository(IItemHandle itemHandle,

			boolean mainArtifact) throws TeamRepositoryException {

		IRepositoryItemService repositoryService = (IRepositoryItemService) this

				.getService(IRepositoryItemService.class);

		// Only the main artifact is fetched at its recorded state; sub items always come back as
		// the current item even when the handle carries a state id.
		if (mainArtifact && (itemHandle instanceof IAuditableHandle)

		&& (((IAuditableHandle) itemHandle).getStateId() != null)) {

			return repositoryService.fetchState(

					(IAuditableHandle) itemHandle,

					IRepositoryItemService.COMPLETE);

		} else {

			return repositoryService.fetchItem(itemHandle,

					IRepositoryItemService.COMPLETE);

		}

	}
}
