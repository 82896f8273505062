/*
 * Bridges repository test artifacts and OSLC RDF, serving as the shared base that concrete
 * lifecycle managers extend. On writes, the request's Jena model is compared with a model built
 * from the item's current links or references. Model.difference then yields what to add and what
 * to remove, which is applied through the link, category and custom-attribute services. On reads,
 * the add*ToResource helpers append properties to the response resource only when the request's
 * property list and select both allow them, and the shape builders describe those same properties
 * as OSLC resource shapes. activate must run before makeContentReader, because it sets the
 * transformer factory and stylesheet that the reader needs; deactivate clears them.
 */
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
import com.ibm.rqm.oslc.common.IMultivaluedPropertyManager;
import com.ibm.rqm.oslc.common.IOslcLifecycleManager;
import com.ibm.rqm.oslc.common.IOslcService;
import com.ibm.rqm.oslc.common.IOslcServiceUri;
import com.ibm.rqm.oslc.common.OslcInvalidXMLException;
import com.ibm.rqm.oslc.common.OslcLifecycleOperationException;
import com.ibm.rqm.oslc.internal.util.ContentReader;
import com.ibm.rqm.oslc.internal.util.RdfUtils;
import com.ibm.rqm.oslc.service.OslcNamespacePrefixMapper;
import com.ibm.rqm.oslc.xml.rdf.ObjectFactory;
import com.ibm.rqm.planning.common.ICategorizedItem;
import com.ibm.rqm.planning.common.ICategoryHandle;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.IURIReference;
import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.links.service.ILinkServiceLibrary;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IContentService;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXTransformerFactory;

import org.apache.commons.lang3.StringEscapeUtils;
import com.hp.hpl.jena.rdf.model.ReifiedStatement;
import com.ibm.rqm.common.service.util.LinkIndexUtil;
import com.ibm.rqm.execution.common.ITestcaseExecutionRecord;
import com.ibm.rqm.execution.common.ITestcaseExecutionRecordHandle;
import com.ibm.rqm.oslc.common.IOslcProperty;
import com.ibm.rqm.oslc.common.IOslcPropertyList;
import com.ibm.rqm.oslc.common.OlscMissingConfigurationRequestException;
import com.ibm.rqm.oslc.common.OslcUnsupportedLinkTypeException;
import com.ibm.rqm.oslc.configmanagement.util.ConfigUtil;
import com.ibm.rqm.oslc.internal.util.UriUtils;
import com.ibm.rqm.oslc.service.internal.integration.handler.util.CustomAttributeUtil;
import com.ibm.rqm.planning.common.ICustomAttribute;
import com.ibm.rqm.planning.common.model.ItemScope;
import com.ibm.rqm.planning.common.model.query.BaseCategoryQueryModel;
import com.ibm.rqm.planning.common.service.IColumnMappingService;
import com.ibm.rqm.planning.common.service.rest.ICustomAttributeRestService;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.hp.hpl.jena.datatypes.xsd.XSDDatatype;
import com.hp.hpl.jena.rdf.model.Literal;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rqm.planning.common.model.CustomAttributeType;
import com.ibm.team.process.service.IProcessServerService;
import java.util.Locale;
import com.ibm.rqm.common.service.util.ProcessUtil;
import com.ibm.rqm.oslc.internal.util.TimeUtils;
import com.ibm.rqm.planning.common.ICategory;
import com.ibm.rqm.planning.common.ICategoryType;
import com.ibm.rqm.planning.common.ICategoryTypeHandle;
import com.ibm.rqm.planning.common.ICategoryValueSet;
import com.ibm.rqm.planning.common.service.rest.ICategoryRestService;
import com.ibm.rqm.planning.common.service.rest.ICategoryTypeRestService;
import java.util.Arrays;
import java.util.Collections;
import com.ibm.rational.test.lm.common.util.ModeledItemTypes;
import com.ibm.rqm.common.service.ISettingsService;
import com.ibm.rqm.common.service.IStatefulItem;
import com.ibm.rqm.common.service.util.RepositoryUtils;
import com.ibm.rqm.common.service.util.TestArtifact;
import com.ibm.rqm.configmanagement.query.QueryEachNonPLEProjectPlusCurrent;
import com.ibm.rqm.configmanagement.service.IQualityManagerConfigurationService;
import com.ibm.rqm.datapool.common.IDatapool;
import com.ibm.rqm.execution.common.IExecutionElementResult;
import com.ibm.rqm.execution.common.IExecutionRequest;
import com.ibm.rqm.execution.common.IToolAdapter;
import com.ibm.rqm.execution.common.model.ExecutionResult;
import com.ibm.rqm.execution.common.model.ExecutionResultGroup;
import com.ibm.rqm.execution.common.model.TestSuiteExecutionRecord;
import com.ibm.rqm.execution.common.model.TestcaseExecutionRecord;
import com.ibm.rqm.integration.service.IntegrationFrameworkConstants;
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
import com.ibm.rqm.planning.common.service.IWorkflowService;
import com.ibm.rqm.planning.common.service.rest.IArtifactPriorityConfigRestService;
import com.ibm.rqm.planning.common.web.rest.dto.ArtifactPriorityDTO;
import com.ibm.rqm.planning.common.web.workflow.dto.StateInfo;
import com.ibm.rqm.process.repo.ProcessAreaRepository;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.service.IConfigurationAwareRepositoryItemService;
import com.ibm.rqm.integration.common.IntegrationServiceURIException;
import com.ibm.rqm.oslc.internal.util.OslcUtils;
import com.ibm.rqm.planning.common.ICustomAttributeHandle;
import com.ibm.rqm.planning.common.ICustomAttributeItem;
import com.ibm.rqm.planning.common.ICustomAttributeValue;
import com.ibm.rqm.planning.common.ICustomAttributeValueHandle;
import com.ibm.rqm.planning.common.IEnumeratedCustomAttributeItem;
import com.ibm.rqm.planning.common.model.CustomAttribute;
import com.ibm.rqm.planning.common.service.rest.RestUtils;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.json.JSONArray;
import java.sql.Timestamp;
import com.ibm.rqm.deployment.model.ESignatureRecord;
import com.ibm.rqm.planning.common.web.rest.dto.SnapshotInfo;
import com.ibm.rqm.process.common.ITestPhase;
import com.ibm.rqm.process.common.ITestPhaseDetail;
import com.ibm.rqm.process.common.ITestPhaseHandle;
import com.ibm.rqm.integration.common.IRestHandler;
import com.ibm.rqm.planning.common.IVersionedTestPlan;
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
import com.ibm.team.repository.common.json.JSONObject;
import java.util.Date;
import org.eclipse.osgi.util.NLS;
import com.ibm.rqm.execution.common.IExecutionResultGroup;
import com.ibm.rqm.execution.common.IExecutionResultState;
import com.ibm.rqm.execution.common.service.IExecutionResultStateService;
import com.ibm.rqm.oslc.common.IOslcQmService;
import com.ibm.rqm.oslc.properties.OslcProperty;
import com.ibm.rqm.oslc.properties.OslcPropertyList;
import com.ibm.rqm.oslc.service.labmanagement.PlatformCoverage;
import com.ibm.rqm.planning.common.IVersionedTestCase;
import com.ibm.rqm.planning.common.IVersionedTestSuite;
import com.ibm.rqm.template.common.service.ITemplateRestService;
import com.ibm.rqm.template.common.web.rest.dto.TemplateDTO;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Iterator;

/**
 * Base type for lifecycle managers. Subclasses supply the resource shape, the per-property nested
 * managers and the OSLC service through the three abstract hooks, and they override the get, add
 * and replace property operations when they support them. Many helpers read the resource type
 * through getResourceType, which comes from the implemented interfaces, to pick scopes, shape
 * titles and template URIs.
 */
public abstract class AbstractOslcLifecycleManager<T> extends AbstractService implements IMultivaluedPropertyManager<T>, IOslcConstants {

	/**
	 * Result of a reconciliation. It holds the UUIDs to add and the UUIDs to remove so that a
	 * caller can apply both in one update. Instances are created only by the getAddRemoveDetails
	 * and category helpers below, and both arrays are always filled, possibly with zero length.
	 */
	protected class AddRemoveDetails {
		/**
		 * UUIDs present in the requested state but not in the current state. In the Resource-based
		 * variant an entry can stay null when the RDF object was a blank node without a URI.
		 */
		public String[] addUUIDs;
		/**
		 * UUIDs present in the current state but absent from the request. These are the items the
		 * caller should detach.
		 */
		public String[] removeUUIDs;
	}

	/**
	 * JAXB object factories for the RDF, oslc_qm and dcterms vocabularies. Subclasses use them
	 * when building JAXB property values. Each instance gets its own set because the fields are
	 * final per manager.
	 */
	protected final ObjectFactory rdfObjectFactory = new ObjectFactory();
	protected final com.ibm.rqm.oslc.xml.oslc_qm.ObjectFactory qmObjectFactory = new com.ibm.rqm.oslc.xml.oslc_qm.ObjectFactory();
	protected final com.ibm.rqm.oslc.xml.dcterms.ObjectFactory dcObjectFactory = new com.ibm.rqm.oslc.xml.dcterms.ObjectFactory();
	/**
	 * Maps namespace URIs to their preferred prefixes. checkProperty and
	 * getIntegrationResourceAddRemoveDetails use it to turn a property back into a "prefix:name"
	 * string that can be matched against supported-property names.
	 */
	protected final OslcNamespacePrefixMapper prefixMapper = new OslcNamespacePrefixMapper();

	/**
	 * Builds the shape model for a shape URI. The public getResourceShape passes prefScheme true,
	 * and getCreationShape passes false.
	 */
	protected abstract Model getResourceShape(IOslcServiceUri uri, boolean prefScheme);
		
	/**
	 * Returns the manager that understands the nested properties of the named property.
	 * validatePropertyList and the link-type check recurse into it, and a null result makes them
	 * throw rather than skip the nested list.
	 */
	protected abstract IOslcLifecycleManager<?> getPropertyLifecycleManager(String propertyName);
		
	/**
	 * The OSLC service used to build resource, shape and service-provider URIs for this manager's
	 * resources.
	 */
	protected abstract IOslcService getOslcService();



	/**
	 * Builds the XSLT machinery once per service activation, so that content readers made later
	 * can reuse the compiled stylesheet instead of parsing it per request.
	 */
	@Override
	protected void activate() {
		super.activate();
		// The factory must be assigned first, because makeTemplates compiles the stylesheet
		// through the transformerFactory field. Swapping these two lines would fail with a
		// NullPointerException.
		transformerFactory = makeTransformerFactory();
		absolutifyUrlsXsl = makeTemplates(
				"handler/absolutify-urls.xsl",
				AbstractGetHandler.class.getClassLoader()		
		);
	}

	@Override
	protected void deactivate() {
		// Both fields are released before the superclass shuts down. makeContentReader after
		// deactivation would therefore hand null XSLT objects to the reader.
		transformerFactory = null;
		absolutifyUrlsXsl = null;
		super.deactivate();
	}
	
	/**
	 * Looked up on every call rather than cached, so a reader always gets the service currently
	 * bound to this component.
	 */
	private IMappingContentService getMappingContentService() {
		return (IMappingContentService) getService(IMappingContentService.class);
	}

	private IContentService getContentService() {
		return (IContentService) getService(IContentService.class);
	}

	/**
	 * Set in activate and nulled in deactivate. It is shared by makeTemplates and every
	 * ContentReader this manager creates.
	 */
	private SAXTransformerFactory transformerFactory;

	/**
	 * Compiled form of handler/absolutify-urls.xsl, loaded through the class loader of
	 * AbstractGetHandler. Templates objects are reusable across threads, so one instance serves
	 * every reader.
	 */
	private Templates absolutifyUrlsXsl;

	/**
	 * The two-argument JAXP factory method with a null class loader resolves the named
	 * implementation through the context class loader. If that class cannot be found, a
	 * TransformerFactoryConfigurationError is raised during activation.
	 */
	private SAXTransformerFactory makeTransformerFactory() {
		// force use of Xalan
		return (SAXTransformerFactory) TransformerFactory.newInstance(
			"org.apache.xalan.processor.TransformerFactoryImpl", null
		);
	}

	/**
	 * Loads the stylesheet from the classpath and compiles it. A configuration error is rethrown
	 * unchecked, so a broken stylesheet stops activation instead of surfacing later per request.
	 */
	private Templates makeTemplates(String path, ClassLoader classloader) {
		try {
			Source stylesheet = Sources.fromClasspath(path, classloader);
			return transformerFactory.newTemplates(stylesheet);
		} catch (TransformerConfigurationException e) {
			throw new RuntimeException(e);
		}
	}


	/**
	 * Combines the public repository URL, the mapping and content services, and the activated XSLT
	 * objects into a reader. It is valid only between activate and deactivate.
	 */
	protected ContentReader makeContentReader() {
		return ContentReader.make(
				getPublicRepositoryURL(),
				getMappingContentService(),
				getContentService(),
				transformerFactory,
				absolutifyUrlsXsl
		);
	}
	
	
	/**
	 * By default addToProperty and replaceProperty do nothing and getProperty
	 * throws OslcLifecycleOperationException - these methods may be overridden
	 * by subclasses to provide appropriate implementations of these capabilities.
	 */
	@Override
	public void addToProperty(IOslcServiceUri uri, Object jaxbObject) throws OslcLifecycleOperationException, TeamRepositoryException {
	}

	/**
	 * Default for managers with no single-property read. Callers see the exception instead of a
	 * null value.
	 */
	@Override
	public Object getProperty(IOslcServiceUri uri) throws OslcLifecycleOperationException, TeamRepositoryException {		
		throw new OslcLifecycleOperationException("lifecycle manager does not support getProperty operation");
	}

	/**
	 * No-op default, matching addToProperty. A replace sent to a manager that does not override it
	 * succeeds silently without changing anything.
	 */
	@Override
	public void replaceProperty(IOslcServiceUri uri, Object jaxbObject) throws OslcLifecycleOperationException, TeamRepositoryException {		
	}

	
	
	/**
	 * Convenience overload for an existing artifact without a link listener. Current links are
	 * looked up and stale ones are deleted.
	 */
	protected void reconcileLinks(String linkTypeId, IItemHandle itemHandle, Resource resource, Property property, IProjectAreaHandle paHandle) throws TeamRepositoryException {
		reconcileLinks(linkTypeId, itemHandle, resource, property, paHandle, false, null);
	}

	/**
	 * Convenience overload that lets a caller mark a newly created artifact, so the lookup and
	 * deletion of existing links are skipped and no listener is notified.
	 */
	protected void reconcileLinks(String linkTypeId, IItemHandle itemHandle, Resource resource, Property property, IProjectAreaHandle paHandle, boolean isNewArtifact) throws TeamRepositoryException {
		reconcileLinks(linkTypeId, itemHandle, resource, property, paHandle, isNewArtifact, null);
	}
	
	/**
	 * This method reads the requested updates to the link set from the new artifact description
	 * and makes the appropriate adjustments to the current set of saved links. 
	 */
	protected void reconcileLinks(String linkTypeId, IItemHandle itemHandle, Resource resource, Property property, IProjectAreaHandle paHandle, boolean isNewArtifact, ILinkListener linkListener) throws TeamRepositoryException {
		// Link creation and deletion go through the link service library, while every cleared link
		// is also recorded as an audit event against the item.
		ILinkService linkService = (ILinkService) getService(ILinkService.class);
		ILinkServiceLibrary linkServiceLibrary = (ILinkServiceLibrary) linkService.getServiceLibrary(ILinkServiceLibrary.class);
		IAuditEventService auditSvc = (IAuditEventService) getService(IAuditEventService.class);

		// The request model already holds the desired (resource, property, target) triples. The
		// existing links are rebuilt as the same kind of triples in a separate empty model, so
		// that two difference calls can yield the deletions and the creations.
		Model newLinksModel = resource.getModel();
		Model existingLinksModel = RdfUtils.getDefaultModel();
		
		/*
		 * Get back URIs for all existing links and save them in a map for use below
		 */
		Map<URI,List<ILink>> existingLinksMap = new HashMap<URI,List<ILink>>();
		
		// existing links are only looked up for artifacts that are not new
		if (!isNewArtifact) {

			// Outgoing links of this type from the item. Several links may point at one target, so
			// each target maps to a list and every one of them is deleted together.
			final List<ILink> existingLinks = Util.findLinksFrom(linkTypeId, itemHandle, linkServiceLibrary);
			for (ILink link : existingLinks) {
				IReference targetRef = link.getTargetRef();
				// The target URI string serves both as the RDF object and, through URI.create, as
				// the map key. The lookup at the deletion step uses the same conversion, so the
				// key matches.
				String targetURIStr = targetRef.createURI().toString();
				URI targetURI = URI.create(targetURIStr);
				Resource newResource = existingLinksModel.createResource(targetURIStr);
				// The statement uses the request's own subject and property. Because the triples
				// are shaped the same way, difference compares them directly. For example,
				// existing targets {A, B} and requested {B, C} produce a deletion of A and a
				// creation of C.
				existingLinksModel.add(resource, property, newResource);
				List<ILink> links = existingLinksMap.get(targetURI);
				if (links == null) {
					links = new ArrayList<ILink>();
					existingLinksMap.put(targetURI, links);
				}
				links.add(link);
			}
			
			/*
			 * The next thing we need to do is to delete all of the links that exist in the old list
			 * of links but not the new list
			 */
			Model deleteLinksModel = existingLinksModel.difference(newLinksModel);
			// Lists only statements of this subject and property, so unrelated triples that the
			// difference also carries, such as other properties of the artifact, are ignored.
			StmtIterator stmtIter = deleteLinksModel.listStatements(resource, property, (RDFNode) null);
			while (stmtIter.hasNext()) {
				Statement stmt = stmtIter.next();
				URI targetURI = URI.create(stmt.getResource().getURI());
					// Deletes every stored link to the removed target, audits each deletion and
					// then tells the optional listener. Listener calls happen after the link is
					// gone.
					for (ILink existingLink : existingLinksMap.get(targetURI)) {
						linkServiceLibrary.deleteLink(existingLink);
						String eventS = Messages.getServerString("LifecycleManagerClearedLink", new Object[] { linkTypeId, targetURI.toString() });
						auditSvc.createEvent(itemHandle, eventS);
						if (linkListener != null) linkListener.handleLinkDeleted(linkTypeId, itemHandle, targetURI, paHandle);
					}
				}
		}
		
		/*
		 * Now do the same thing to figure out which links need to be created for the new list
		 */
		Model createLinksModel = newLinksModel.difference(existingLinksModel);
		// Triples in the request but not in the existing model become new links. For a new
		// artifact the existing model is empty, so every requested target is created.
		StmtIterator stmtIter = createLinksModel.listStatements(resource, property, (RDFNode) null);
		// Labels come from a dcterms:title on a reification of the link statement. addLinkLabel
		// writes labels in this form.
		Property titleProperty = createLinksModel.createProperty("http://purl.org/dc/terms/", "title"); //$NON-NLS-1$ //$NON-NLS-2$
		
		while (stmtIter.hasNext()) {
			Statement stmt = stmtIter.next();
			String targetURIStr = stmt.getResource().getURI();
			URI targetURI = URI.create(stmt.getResource().getURI());
			
			String label = targetURIStr;
			
			// Without a reified title, or with a blank one, the label stays the raw target URI
			// string.
			Resource reified = createLinksModel.getAnyReifiedStatement(stmt);
			if (reified != null) {
				Statement linkDescription = reified.getProperty(titleProperty);
				if (linkDescription != null) {
					String descAsString = linkDescription.getString();
					if (descAsString != null && descAsString.trim().length() > 0) {
						// The title is HTML-escaped and then shortened by Util.trimToSmallString.
						// For example, "A & B" is stored as "A &amp; B". This is the reverse of
						// the unescaping done in addLinkLabel.
						label = StringEscapeUtils.escapeHtml4(descAsString);
						label = Util.trimToSmallString(label);
					}
				}
			}
			
			// The null argument is passed where no source-side value is given. Util.createLink
			// handles the audit through the service it receives.
			Util.createLink(linkTypeId, itemHandle, null, targetURI, label, linkService, auditSvc);
			if (linkListener != null) linkListener.handleLinkCreated(linkTypeId, itemHandle, targetURI, paHandle);
		}		
	}

	/**
	 * Variant for change-request links kept by the CM integration service. The links point from
	 * the change request to the item, so the existing set comes from incoming links, and changes
	 * go through that REST service instead of the link library.
	 */
	protected void reconcileCmIntegrationLinks(String linkTypeId, IItemHandle itemHandle, Resource resource, Property property, IProjectAreaHandle paHandle, boolean isNewArtifact) throws TeamRepositoryException {
		ILinkService linkService = (ILinkService) getService(ILinkService.class);
		ILinkServiceLibrary linkServiceLibrary = (ILinkServiceLibrary) linkService.getServiceLibrary(ILinkServiceLibrary.class);
		ICmIntegrationRestService cmIntegrationService = (ICmIntegrationRestService) getService (ICmIntegrationRestService.class);

		Model newLinksModel = resource.getModel();
		Model existingLinksModel = RdfUtils.getDefaultModel();
		
		/*
		 * Get back URIs for all existing links and save them in a model for use below
		 */
		// existing links are only looked up for artifacts that are not new
		if (!isNewArtifact) {

			// Incoming links are read and their source reference is treated as the change-request
			// target. References that are not URI references, or that have a null URI, are left
			// out and so are never deleted here.
			final List<ILink> existingLinks = Util.findLinksTo(linkTypeId, itemHandle, linkServiceLibrary);
			for (ILink link : existingLinks) {
				IReference targetRef = link.getSourceRef();
				if (targetRef.isURIReference()) {
					URI targetURI = ((IURIReference) targetRef).getURI();
					if (targetURI != null) {
						Resource newResource = existingLinksModel.createResource(targetURI.toString());
						existingLinksModel.add(resource, property, newResource);
					}
				}
			}
			
			/*
			 * Make list of all links to be deleted the same way we create links model 
			 */
			List<String> deleteLinks = new ArrayList<>();
			// Removed targets are gathered into one list, so a single batch call deletes them all.
			// The batch call also writes the audit events.
			Model deleteLinksModel = existingLinksModel.difference(newLinksModel);
			StmtIterator stmtIter = deleteLinksModel.listStatements(resource, property, (RDFNode) null);
			while (stmtIter.hasNext()) {
				Statement stmt = stmtIter.next();
				deleteLinks.add(stmt.getResource().getURI());
			}
			
			// property.getLocalName() is passed only for log text. An empty array makes
			// deleteCmIntegrationCRLinks return without calling the service.
			String[] wiRefs = new String[deleteLinks.size()];
			wiRefs = deleteLinks.toArray(wiRefs);
			deleteCmIntegrationCRLinks(itemHandle, linkTypeId, property.getLocalName(), wiRefs);
		}	
		/*
		 * We add all new links in the same way we handled first part of this method
		 */
		Model createLinksModel = newLinksModel.difference(existingLinksModel);
		StmtIterator stmtIter = createLinksModel.listStatements(resource, property, (RDFNode) null);
		// The same reified dcterms:title lookup as in reconcileLinks, except that the escaped
		// label is not trimmed here before posting.
		Property titleProperty = createLinksModel.createProperty("http://purl.org/dc/terms/", "title"); //$NON-NLS-1$ //$NON-NLS-2$
		
		while (stmtIter.hasNext()) {
			Statement stmt = stmtIter.next();
			String targetURIStr = stmt.getResource().getURI();
			
			String label = targetURIStr;
			
			Resource reified = createLinksModel.getAnyReifiedStatement(stmt);
			if (reified != null) {
				Statement linkDescription = reified.getProperty(titleProperty);
				if (linkDescription != null) {
					String descAsString = linkDescription.getString();
					if (descAsString != null && descAsString.trim().length() > 0) {
						label = StringEscapeUtils.escapeHtml4(descAsString);
					}
				}
			}
			// Each new change-request link is posted individually with the item's UUID, the target
			// URI, the label as summary and the link type.
			ICmIntegrationRestService.ParamsPostNewLink postNewLink = new ICmIntegrationRestService.ParamsPostNewLink();
			postNewLink.cmUri = targetURIStr;
			postNewLink.itemId = itemHandle.getItemId().getUuidValue();
			postNewLink.summary = label;
			postNewLink.linkType = linkTypeId;
			cmIntegrationService.postNewLink(postNewLink);
		}		
	}
	
	/**
	 * This method deletes all links, should only be used in the case where all links are to be
	 * deleted
	 */
	protected void deleteLinks(String linkTypeId, IItemHandle itemHandle, String propertyName) throws TeamRepositoryException {
		// Unconditionally removes every outgoing link of this type, one at a time, with one audit
		// event per link. No listener is notified.
		ILinkService linkService = (ILinkService) getService(ILinkService.class);
		ILinkServiceLibrary linkServiceLibrary = (ILinkServiceLibrary) linkService.getServiceLibrary(ILinkServiceLibrary.class);
		IAuditEventService auditSvc = (IAuditEventService) getService(IAuditEventService.class);

		final List<ILink> existingLinks = Util.findLinksFrom(linkTypeId, itemHandle, linkServiceLibrary);
		for (ILink link : existingLinks) {
			IReference targetRef = link.getTargetRef();
			String targetURIStr = targetRef.createURI().toString();
			linkServiceLibrary.deleteLink(link);
			String eventS = Messages.getServerString("LifecycleManagerClearedLink", new Object[] { linkTypeId, targetURIStr }); 
			auditSvc.createEvent(itemHandle, eventS);
		}
	}
	
	/**
	 * Given desired contents of resource object, determine the category changes required to the
	 * resource in order to bring it into the desired state.
	 */
	protected AddRemoveDetails getCategoryAddRemoveDetails(ICategorizedItem catItem, Resource resource, IProjectAreaHandle projectArea, String categoryScope, IQueryService querySvc, IIntegrationService integrationSvc) throws OslcLifecycleOperationException, TeamRepositoryException {
		// Reduces the item's current categories and the requested ones to UUID lists and lets the
		// list-based getAddRemoveDetails compute the difference.
		List<ICategoryHandle> currCatHandles = catItem.getCollections();
		List<String> currCatUuids = new ArrayList<String>();
		for (ICategoryHandle currCatHandle : currCatHandles) {
			currCatUuids.add(currCatHandle.getItemId().getUuidValue());
		}
		List<String> categoryUuids = getCategoryUUIDs(resource, projectArea, categoryScope, querySvc, integrationSvc);
		return getAddRemoveDetails(categoryUuids, currCatUuids);
	}
	
		
	/**
	 * Resolves each URI-valued object of the given property through the integration service and
	 * compares the resulting UUIDs with the current handles.
	 */
	protected AddRemoveDetails getIntegrationResourceAddRemoveDetails(List<? extends IItemHandle> handles, Resource resource, String propertyNsUri, String propertyName, boolean allowMany, IIntegrationService integrationSvc) throws TeamRepositoryException {
		List<String> currentUuids = new ArrayList<String>();
		for (IItemHandle handle : handles) currentUuids.add(handle.getItemId().getUuidValue());
		
		Model model = resource.getModel();
		Property p = model.createProperty(propertyNsUri, propertyName);
		List<Statement> statements = model.listStatements(resource, p, (RDFNode) null).toList();
		
		// The prefix only feeds the error text. The prefix mapper is tried first and the model is
		// the fallback, so the message reads, for example, "rqm_qm:testCase properties must...".
		String prefix = prefixMapper.getPreferredPrefix(propertyNsUri, propertyNsUri, true);
		if (prefix == null) prefix = model.getNsPrefixURI(propertyNsUri);
		String prefixedName = prefix + ':' + propertyName;
		
		// With allowMany false, a second statement for the property is rejected before any
		// resolution is attempted.
		if (!allowMany && statements.size() > 1) throw new OslcInvalidXMLException("Only one instance of property allowed: " + prefixedName);
		
		List<String> addedUuids = new ArrayList<String>();
		
		// URIs that resolve to a null handle are skipped without error. Blank nodes, literals and
		// URIs that fail to resolve all end up as OslcInvalidXMLException, because the catch also
		// wraps the exception thrown in the else branch.
		for (Statement statement : statements) {
			IItemHandle itemHandle = null;
			try {
				Resource itemResource = statement.getObject().asResource();
				if (itemResource.isURIResource()) {
					IIntegrationServiceURI uri = integrationSvc.resolveHref(new URI(itemResource.getURI()));
					itemHandle = integrationSvc.resolve(uri);
					if (itemHandle != null) addedUuids.add(itemHandle.getItemId().getUuidValue());
				}
				else {
					throw new OslcInvalidXMLException(prefixedName + " properties must provide a resource with integration service URL.");
				}
			}
			catch (Exception e) {
				throw new OslcInvalidXMLException(prefixedName + " properties must provide a resource with integration service URL.", e);
			}
		}
		
		return getAddRemoveDetails(addedUuids, currentUuids);
	}
	
	
	/**
	 * Order-preserving set difference in both directions. For example, new [a, b] and old [b, c]
	 * give add [a] and remove [c]. A value repeated in one list and missing from the other is
	 * reported once per repetition.
	 */
	protected AddRemoveDetails getAddRemoveDetails(List<String> newList, List<String> oldList) {
		AddRemoveDetails details = new AddRemoveDetails();
		// The HashSets give constant-time membership tests, while iterating the original lists
		// keeps the caller's order in the output arrays.
		Set<String> newSet = new HashSet<String>(newList);
		Set<String> oldSet = new HashSet<String>(oldList);
		
		List<String> removeList = new ArrayList<String>();
		List<String> addList = new ArrayList<String>();
		
		for (String oldE : oldList) {
			if (!newSet.contains(oldE)) {
				removeList.add(oldE);
			}
		}
		for (String newE : newList) {
			if (!oldSet.contains(newE)) {
				addList.add(newE);
			}
		}
		
		details.addUUIDs = (String[]) addList.toArray(new String[addList.size()]);
		details.removeUUIDs = (String[]) removeList.toArray(new String[removeList.size()]);
		
		return details;
	}
	
	
	/**
	 * Given desired contents of resource object, determine the actual changes required to the
	 * resource in order to bring it into the desired state.
	 */
	protected AddRemoveDetails getAddRemoveDetails(Resource resource, Property property, List<? extends IItemHandle> currentHandles, IProjectAreaHandle paHandle) throws TeamRepositoryException {
		// Builds the "current" side as RDF triples whose objects are OSLC resource URIs of the
		// handles, then diffs that against the request model.
		IOslcService oslcSvc = getOslcService();
		AddRemoveDetails details = new AddRemoveDetails();
		Model newUUIDsModel = resource.getModel();
		Model existingUUIDsModel = RdfUtils.getDefaultModel();
				
		// Each current handle becomes a statement (resource, property, OSLC resource URI). The
		// request must therefore name targets by exactly the URI string createResourceUri
		// produces, or the same item is counted as both removed and added.
		for (IItemHandle handle : currentHandles) {
			IOslcServiceUri existingReferenceUri = oslcSvc.createResourceUri(paHandle, handle.getItemType(), handle.getItemId());
			Resource referencedResource = existingUUIDsModel.createResource(existingReferenceUri.toString());
			existingUUIDsModel.add(resource, property, referencedResource);
		}
		
		// Statements only in the request are additions. Each object URI is parsed back into an
		// OSLC URI, and its item id becomes the UUID.
		Model addUUIDsModel = newUUIDsModel.difference(existingUUIDsModel);
		List<Statement> addUUIDStmts = addUUIDsModel.listStatements(resource, property, (RDFNode) null).toList();
		details.addUUIDs = new String[addUUIDStmts.size()];
		for (int i = 0; i < addUUIDStmts.size(); i++) {
			Statement stmt = addUUIDStmts.get(i);
			String resourceUriStr = stmt.getResource().getURI();
			// A blank-node object has no URI, so that array slot is left null rather than
			// rejected.
			if (resourceUriStr != null) {
				IOslcServiceUri resourceUri = oslcSvc.createUri(resourceUriStr);
				// Only resource URIs are accepted. For example, a factory or query URI in the
				// request raises OslcInvalidXMLException naming the URI.
				if (resourceUri.getRequestType() != IOslcServiceUri.RequestType.RESOURCE) { //invalid link type
					throw new OslcInvalidXMLException("invalid link" + resourceUri);
				} else {
					details.addUUIDs[i] = resourceUri.getItemId().getUuidValue();
				}
			}
			
		}
		
		// Statements only in the current model are removals, parsed the same way as the additions.
		Model removeUUIDsModel = existingUUIDsModel.difference(newUUIDsModel);
		List<Statement> removeUUIDsStmts = removeUUIDsModel.listStatements(resource, property, (RDFNode) null).toList();
		details.removeUUIDs = new String[removeUUIDsStmts.size()];
		for (int i = 0; i < removeUUIDsStmts.size(); i++) {
			Statement stmt = removeUUIDsStmts.get(i);
			String resourceUriStr = stmt.getResource().getURI();
			if (resourceUriStr != null) {
				IOslcServiceUri resourceUri = oslcSvc.createUri(resourceUriStr);
				if (resourceUri.getRequestType() != IOslcServiceUri.RequestType.RESOURCE) { //invalid link type
					throw new OslcInvalidXMLException("invalid link" + resourceUri);
				} else {
					details.removeUUIDs[i] = resourceUri.getItemId().getUuidValue();
				}
			}
		}
		
		return details;
	}
	
	
	
	
	/**
	 * Resolves a contributor from a statement object. A URI object is looked up by contributor
	 * URI. A blank node is followed through foaf:Person and then foaf:account, whose string is
	 * taken as a user id. The result is null when neither path yields a match.
	 */
	protected IContributorHandle getContributor(Statement statment) throws TeamRepositoryException {
		IContributorService contribSvc = (IContributorService) getService(IContributorService.class);
		IContributorHandle contributor = null;
		RDFNode rdfNode = statment.getObject();
		
		// Only URI resources take the direct lookup. A literal object would fail at asResource in
		// the else branch.
		if (rdfNode.isURIResource()) {
			String contributorUri = rdfNode.asResource().getURI();
			contributor = contribSvc.getContributorForURI(contributorUri);
		}
		else {
			Model model = statment.getModel();
			Resource resource = rdfNode.asResource();
			Property personProperty = model.createProperty("http://xmlns.com/foaf/0.1/", "Person");
			// Only the first foaf:Person and the first foaf:account statement are used; any
			// additional ones are ignored.
			StmtIterator personIter = model.listStatements(resource, personProperty, (RDFNode) null);
			if (personIter.hasNext()) {
				Resource personResource = personIter.next().getResource();
				Property accountProperty = model.createProperty("http://xmlns.com/foaf/0.1/", "account");
				StmtIterator accountIter = model.listStatements(personResource, accountProperty, (RDFNode) null);
				if (accountIter.hasNext()) {
					Statement accountStatement = accountIter.next();
					String userId = accountStatement.getString();
					contributor = contribSvc.fetchContributorByUserId(userId);
				}
			}
		}
		
		return contributor;
	}
	
	
	/**
	 * Adds a reference to the contributor's URI under the given property. A null contributor adds
	 * nothing, so callers can pass optional owners directly.
	 */
	protected void addContributorToResource(Resource resource, Model model, Property property, IContributorHandle contributor) throws TeamRepositoryException {
		if (contributor != null) {
			IContributorService contribSvc = (IContributorService) getService(IContributorService.class);
			String contributorUri = contribSvc.getURIForContributor(contributor);
			Resource contributorResource = model.createResource(contributorUri);
			resource.addProperty(property, contributorResource);
		}
	}

    /**
     * Get the UUIDs for the category specified in the given resource.
     * 
     * @param resource
     *            OSLC resource containing a category
     * @param projectArea
     *            The project area
     * @param categoryScope
     *            The category service identifier scope which corresponds with the requested resource type.
     * @param querySvc
     *            project item query service
     * @param integrationSvc
     *            integration service used to resolve category resource URLs
     * 
     * @return List of category UUIDs or empty if there are no categories
     * @throws OslcLifecycleOperationException
     *             if the category is not defined in the project area or cannot be determined from the model
     * @throws TeamRepositoryException
     *             if the category query fails
     */
    protected List<String> getCategoryUUIDs(Resource resource, IProjectAreaHandle projectArea, String categoryScope, IQueryService querySvc, IIntegrationService integrationSvc) throws OslcLifecycleOperationException,
            TeamRepositoryException {
        // The rqm_qm:category statements of the resource are each turned into a repository query.
        // Every statement must match an existing category, or the whole call fails.
        Model model = resource.getModel();

        // Look for the category property, and get the values if it exists
        Property p = model.createProperty("http://galbenia.net/ns/qm/rqm#", "category");
        // All statements are read up front with toList, so the loop can create properties and list
        // other statements of the model while it runs.
        List<Statement> statements = model.listStatements(resource, p, (RDFNode) null).toList();
        List<String> categoryUUIDs = new ArrayList<String>();

        BaseCategoryQueryModel.CategoryQueryModel queryModel = BaseCategoryQueryModel.CategoryQueryModel.ROOT;
        for (Statement statement : statements) {
        	List<Object> params = new ArrayList<Object>();
            IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(queryModel);
            // The predicate matches categories in the project area whose category type has the
            // requested scope, or whose type is globally scoped to this artifact type. The four
            // parameters fill the four arguments in order: project area, scope, "Global", and the
            // artifact type's name.
            IPredicate predicate = queryModel.projectArea()._eq(query.newItemHandleArg())._and(
            						queryModel.categoryType().scope()._eq(query.newStringArg())._or(
            								queryModel.categoryType().scope()._eq(query.newStringArg())._and(
            										queryModel.categoryType().globalScope().name()._eq(query.newStringArg()))));
            
            params.add(projectArea);
            params.add(categoryScope);
            params.add("Global");
            // The artifact type name is derived from the scope string through the column-mapping
            // enum. This is the name the global-scope branch compares against.
            params.add(IColumnMappingService.ArtifactType.getType(categoryScope).name());

            Resource categoryResource = null;
            try {
	            categoryResource = statement.getObject().asResource();
	            // A URI object is resolved to a handle through the integration service, and the
	            // query is narrowed to that exact category item.
	            if (categoryResource.isURIResource())
	            {
	            	String categoryURI = categoryResource.getURI();
	            	URI categoryItemURI = URI.create(categoryURI);
	            	IIntegrationServiceURI categoryUri = integrationSvc.resolveHref(categoryItemURI);
	            	IItemHandle categoryHandle = integrationSvc.resolve(categoryUri);
	            	// The predicate and parameter list grow together. Each new argument
	            	// placeholder pairs with the next element added to params, so the order of
	            	// these calls must stay aligned.
	            	predicate = predicate._and(queryModel._eq(query.newItemHandleArg()));
	                params.add(categoryHandle);
	            }
	            else
	            {
		            // An inline category is identified by its type name (dcterms:title) and its
		            // value name (dcterms:subject). Only the first statement of each is used.
		            String categoryType = null;
		            String categoryValue = null;
		            // can't allow more than 1, but allow caller to define more than one and pick off the first
		            Property titleProperty = model.createProperty("http://purl.org/dc/terms/", "title");            
		            StmtIterator iter = model.listStatements(categoryResource, titleProperty, (RDFNode) null);
		            if (iter.hasNext()) {
		                categoryType = iter.nextStatement().getString();
		            }
		            else
		            {
		            	throw new OslcInvalidXMLException("Category is missing a dcterms:title property");
		            }
		            
		            p = model.createProperty("http://purl.org/dc/terms/", "subject");
		            iter = model.listStatements(categoryResource, p, (RDFNode) null);
		            if (iter.hasNext()) {
		                categoryValue = iter.nextStatement().getString();
		            }
		            else
		            {
		            	throw new OslcInvalidXMLException("Category is missing a dcterms:subject property");
		            }
		            // Both values come from getString on a present statement, so this guard
		            // reports the same message as the catch below if either is still null.
		            if (categoryType == null || categoryValue == null)
		            {
		            	throw new OslcInvalidXMLException("category properties must either provide a resource URL or an inline Category resource with a dcterms:title and dcterms:subject");
		            }
		            
		            // Adds the type-name and value-name filters. For example, title "Priority" and
		            // subject "High" match the category named High under the type named Priority.
		            predicate = predicate._and(queryModel.categoryType().name()._eq(query.newStringArg()))
		            			._and(queryModel.name()._eq(query.newStringArg()));
		            params.add(categoryType);
		            params.add(categoryValue);
		            
	            }
	            
            } 
            catch (Exception e)
            {
            	// Every failure in resolution or inline parsing, including the specific
            	// missing-title and missing-subject errors above, is rewrapped with this general
            	// message and keeps the original as its cause.
            	throw new OslcInvalidXMLException("category properties must either provide a resource URL or an inline Category resource with a dcterms:title and dcterms:subject", e);
            }
            
            query.filter(predicate);
            query.distinct();
            // The query runs without a result limit. Only the first handle is used, so duplicates
            // matching the same name do not cause an error.
            IItemQueryPage page = querySvc.queryItems(query, params.toArray(new Object[params.size()]), Integer.MAX_VALUE);

            // A reference that matches nothing in the project area fails the request instead of
            // being dropped.
            if (page.getResultSize() == 0)
            {
            	throw new OslcInvalidXMLException("the referenced category does not exist in the project area");
            }

            categoryUUIDs.add(page.handlesAsArray()[0].getItemId().getUuidValue());
        }

        return categoryUUIDs;
    }

    /**
     * Used to check the requested property list and the statements of the request model for any link type
     * properties if PLE is enabled for a project area, and throw an OslcUnsupportedLinkTypeException if there
     * are any that are not local link types.
     * 
     * @param isPLEEnabledOnProjectArea
     *            whether PLE is enabled for the project area
     * @param propertyList
     *            the requested property list
     * @param stmtIter
     *            the statements of the request model
     * @param uri
     *            the uri of the requested resource
     * @throws OslcUnsupportedLinkTypeException
     * @throws OlscMissingConfigurationRequestException
     * @throws OslcLifecycleOperationException
     *             if a nested property list does not support nesting
     */
    public void checkForUnsupportedLinkTypeIfPLEEnabled(boolean isPLEEnabledOnProjectArea, IOslcPropertyList propertyList,
            StmtIterator stmtIter, IOslcServiceUri uri) throws OslcUnsupportedLinkTypeException, OslcLifecycleOperationException,
            OlscMissingConfigurationRequestException {

        // Has no effect when PLE is disabled. Otherwise it checks the requested property names
        // first and then every predicate in the request model.
        if (isPLEEnabledOnProjectArea) {
            if (propertyList != null && !propertyList.isEmpty()) {
                for (IOslcProperty property : propertyList)
                {
                    String prefixedName = property.getPrefixedName();
                    if (!property.isWildcard()) {
                        // Splits "prefix:name" at the first colon and rebuilds the full property
                        // URI. For example, "p:x" becomes the namespace of p followed by "x".
                        // String.valueOf turns an unknown prefix into the text "null" instead of
                        // throwing.
                        int colonIndex = prefixedName.indexOf(':');
                        String propertyName = prefixedName.substring(colonIndex + 1);
                        String namespaceUri = OslcNamespacePrefixMapper.getNamespaceUri(prefixedName.substring(0, colonIndex));
                        StringBuilder strBuilder = new StringBuilder(String.valueOf(namespaceUri));
                        strBuilder.append(propertyName);
                        String fullPropertyName = strBuilder.toString();
                        checkForLinkTypePropertyIfPLEEnabled(uri, fullPropertyName);
                    }
                    
                    // Nested property lists are checked by the manager of the owning property. The
                    // same statement iterator is passed down, so statements a nested call consumes
                    // are not seen again by the loop below.
                    IOslcPropertyList nestedPropertyList = property.getNestedProperties();
                    if (nestedPropertyList != null) {
                        IOslcLifecycleManager<?> oslcLifecycleManager = getPropertyLifecycleManager(prefixedName);
                        if (oslcLifecycleManager != null) {
                            oslcLifecycleManager.checkForUnsupportedLinkTypeIfPLEEnabled(isPLEEnabledOnProjectArea,
                                nestedPropertyList, stmtIter, uri);
                        } else {
                            throw new OslcLifecycleOperationException(Messages.getClientString("LifecycleManagerInvalidProperty",
                                new Object[] { property }));
                        }
                    }
                }
            }

            // Each predicate in the request body is checked too, so a link property can be
            // rejected even when it is not named in the property list.
            while (stmtIter.hasNext()) {
                Statement stmt = stmtIter.nextStatement();
            	Property property = stmt.getPredicate();
            	checkForUnsupportedLinkTypeInRequestModelIfPLEEnabled(isPLEEnabledOnProjectArea, property, uri);
            }
        }
    }

    /**
     * Builds namespace plus local name and delegates. Only the PLE flag gates the check.
     */
    protected void checkForUnsupportedLinkTypeInRequestModelIfPLEEnabled(boolean isPLEEnabledOnProjectArea, Property property, 
			IOslcServiceUri uri) throws OslcUnsupportedLinkTypeException,
			OlscMissingConfigurationRequestException {
		
    	if (isPLEEnabledOnProjectArea) {

	    	String fullPropertyName = new StringBuilder(String.valueOf(property.getNameSpace())).append(property.getLocalName()).toString();
	    	checkForLinkTypePropertyIfPLEEnabled(uri, fullPropertyName);
    	}
	}

    protected void checkForLinkTypePropertyIfPLEEnabled(IOslcServiceUri uri, String fullPropertyName) throws OslcUnsupportedLinkTypeException,
    OlscMissingConfigurationRequestException {
		
    	// Throws only for a property recognized as a link type that is not a local link type.
    	// Ordinary data properties and local link types pass.
    	if (LinkIndexUtil.isValidLinkType(fullPropertyName) && !LinkIndexUtil.isLocalLinkType(fullPropertyName)) {

			throw new OslcUnsupportedLinkTypeException(
				Messages.getClientString("LifecycleManagerPropertyUnsupported", new Object[] { fullPropertyName }),
				fullPropertyName);
		}
	}

    /**
     * Validates a property list. Logs a message for each invalid property.
     * 
     * @param uri
     *            the uri of the element to which the <code>propertyList</code> applies
     * @param propertyList
     *            the property list to be validated
     * @param model
     *            the model used to determine the custom attribute namespace prefix
     * @throws OslcLifecycleOperationException
     *             if a nested property list does not support nesting
     */
    public void validatePropertyList(IOslcServiceUri uri, IOslcPropertyList propertyList, Model model) throws OslcLifecycleOperationException {
        // A null list means nothing was requested, so there is nothing to validate.
        if (propertyList == null) {
            return;
        }

        // Custom attributes count as valid properties even though isSupportedProperty does not
        // know them, so their prefixed names are collected first.
        Set<String> customAttrPropsSet = getCustomAttrPropsSet(uri, model);

        for (IOslcProperty property : propertyList)
        {
            String propertyName = property.getPrefixedName();
            // Unknown names are logged at info level but not rejected. Wildcards are never logged.
            if (!property.isWildcard() && !isSupportedProperty(propertyName) && !customAttrPropsSet.contains(propertyName))
            {
            	this.getLog().info(Messages.getClientString("LifecycleManagerInvalidProperty", new Object[] { property }));
            }

            // Nested lists are validated recursively by the owning property's manager. A missing
            // manager is an error, unlike an unknown top-level name.
            IOslcPropertyList nestedPropertyList = property.getNestedProperties();
            if (nestedPropertyList != null) {
                IOslcLifecycleManager<?> oslcLifecycleManager = getPropertyLifecycleManager(propertyName);
                if (oslcLifecycleManager != null) {
                    oslcLifecycleManager.validatePropertyList(uri, nestedPropertyList, model);
                } else {
                    throw new OslcLifecycleOperationException(Messages.getClientString("LifecycleManagerInvalidProperty",
                        new Object[] { property }));
                }
            }
        }
    }

    /**
     * Default of null. Subclasses return a list when they need a fixed renderer property set.
     */
    public String[] getPropertiesForOslcRenderer() {
        return null;
    }

    /**
     * Default of null, meaning no partial list. Subclasses may override it.
     */
    public IOslcPropertyList getPartialPropertyList() {
        return null;
    }

    /**
     * Returns the prefixed property names of the custom attributes defined for the item scope of this
     * resource type in the project area of the given uri.
     * 
     * @param uri
     *            the uri of the resource
     * @param model
     *            the model used to determine the custom attribute namespace prefix
     * @return the set of prefixed custom attribute property names, empty if there are none
     * @throws OslcLifecycleOperationException
     *             if the custom attributes cannot be retrieved
     */
    protected Set<String> getCustomAttrPropsSet(IOslcServiceUri uri, Model model) throws OslcLifecycleOperationException {
        // Returns an empty set when this resource type has no item scope, so types without custom
        // attributes skip the REST call.
        Set<String> propsSet = new HashSet<String>();
        
        ItemScope scope = getItemScope();
        if(scope == null) return propsSet;
        
        ICustomAttributeRestService.ParamsGetCustomAttributes getParams = new ICustomAttributeRestService.ParamsGetCustomAttributes();
        IProjectAreaHandle projectAreaHandle = uri.getProjectAreaHandle();
        getParams.processAreaUUID = projectAreaHandle.getItemId();
        getParams.scope = scope.getName();
        getParams.includeArchived = false;
        ICustomAttributeRestService attrRestSvc = (ICustomAttributeRestService) getService(ICustomAttributeRestService.class);
        try {
            // Only non-archived attributes of this scope in the URI's project area are included,
            // because includeArchived is false.
            ICustomAttribute[] attributes = attrRestSvc.getCustomAttributes(getParams);
            if (attributes.length > 0) {
                //for the name space we get that from the resource shape
                String customAttributeNSPrefix = getResourceShapeNSPrefix(uri, model);
                for (ICustomAttribute attribute : attributes) {
                    // Attribute names are turned into valid OSLC identifiers before the prefix is
                    // added, so entries read "prefix:identifier". addCustomAttributeToResource and
                    // getCustomAttributeJSON strip the same prefix.
                    String attributeAsIdentifier = CustomAttributeUtil.generateValidOSLCIdentifier(attribute.getName());
                    propsSet.add(customAttributeNSPrefix + ":" + attributeAsIdentifier);
                }
            }
        } catch (TeamRepositoryException e) {
            // Repository failures are reported with the item type name and the project area UUID,
            // and the original is kept as the cause.
            String msg = Messages.getClientString("LifecycleManagerCustomAttributesGetError", new Object[] { uri.getItemType().getName(), projectAreaHandle.getItemId().getUuidValue()});
            throw new OslcLifecycleOperationException(msg, e);
        }

        return propsSet;
    }

    /**
     * For any OSLC Plan Item return the corresponding Plan Item Scope of that
     * Item.
     * <p>
     * If the resource type of this manager has no corresponding scope
     * <code>null</code> is returned.
     * @return the item scope, or <code>null</code>
     */
    protected ItemScope getItemScope() {
      
      // Maps the local resource name of this manager's resource type to a custom-attribute scope.
      // Any name not listed returns null.
      String resourceName = UriUtils.getResourceName(this.getResourceType());
      
      if("TestPlan".equals(resourceName))
      {
          return ItemScope.TEST_PLAN_LITERAL;
      }
      else if("TestCase".equals(resourceName))
      {
          return ItemScope.TEST_CASE_LITERAL;
      }
      else if("TestScript".equals(resourceName))
      {
          return ItemScope.TEST_SCRIPT_LITERAL;
      }
      else if("TestScriptStep".equals(resourceName) || "TestScriptStepResult".equals(resourceName))
      {
          // Manual script steps and their results share one scope.
          return ItemScope.MANUAL_STEP_LITERAL;
      }
      else if("TestSuite".equals(resourceName))
      {
          return ItemScope.TEST_SUITE_LITERAL;
      }
      else if("TestExecutionRecord".equals(resourceName) ||
    		  "AutomationPlan".equals(resourceName))
      {
          // Execution records and automation plans share one scope, and the next branches pair
          // results with automation results.
          return ItemScope.TESTCASE_EXECUTIONRECORD_LITERAL;
      }
      else if("TestSuiteExecutionRecord".equals(resourceName))
      {
          return ItemScope.TESTSUITE_EXECUTIONRECORD_LITERAL;
      }
      else if("TestResult".equals(resourceName) || 
    		  "AutomationResult".equals(resourceName))
      {
          return ItemScope.TESTCASE_RESULT_LITERAL;
      }
      else if("TestSuiteResult".equals(resourceName))
      {
          return ItemScope.TESTSUITE_RESULT_LITERAL;
      }
      
      return null;
    }
    
    /**
     * Returns the test case execution record identified by the given uri.
     * Records that are in the state of being archived but still waiting cleanup will not be returned.
     * 
     * @param uri
     *            the uri of the test case execution record
     * @return the test case execution record
     * @throws TeamRepositoryException 
     */
    protected ITestcaseExecutionRecord getTestExecutionRecord(IOslcServiceUri uri) 
    		throws TeamRepositoryException
    {
    	// Builds a handle from the URI's item id and optional state id, and then reads either the
    	// current item or that historical state.
    	IRepositoryItemService repositoryItemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
        ITestcaseExecutionRecordHandle terHandle = (ITestcaseExecutionRecordHandle) ITestcaseExecutionRecord.ITEM_TYPE
    			.createItemHandle(uri.getItemId(), uri.getStateId());
        ITestcaseExecutionRecord ter = null;
        try {
	    	// With no state id the current version is fetched. With a state id, that exact saved
	    	// state is fetched instead.
	    	if (uri.getStateId() == null)
	    	{
	    	ter = (ITestcaseExecutionRecord) repositoryItemService.fetchItem(terHandle, IRepositoryItemService.COMPLETE);
	    	}
	    	else
	    	{
		    ter = (ITestcaseExecutionRecord) repositoryItemService.fetchState(terHandle, IRepositoryItemService.COMPLETE);
	    	}
        } catch (ClassCastException cce) {
        	throw new TeamRepositoryException(cce);
        }

    	// Archived records count as missing unless they were cloned for a snapshot, so snapshot
    	// copies remain readable.
    	if (ter == null || (ter.isArchived() && !ter.isClonedForSnapshot()))
    	{
    		throw new ItemNotFoundException("TestExecutionRecord not found with id " + uri.getItemId());
    	}
    	return ter;
    }


    /**
     * Determine if the recieved property is supported or not
     * 
     * @param m
     *            The model that the Property belongs to
     * @param p
     *            The Property
     * @param customAttrPropsSet
     *            The prefixed names of the custom attribute properties
     * @return True if the Property is supported, otherwise False.
     */
    protected boolean checkProperty(Model m, Property p, Set<String> customAttrPropsSet) {
        // Rebuilds "prefix:name" for the property, with the prefix mapper tried first and the
        // model's own prefix as fallback. For example, a dcterms title becomes "dcterms:title".
        String namespace = p.getNameSpace();
        String name = p.getLocalName();
        String prefix = prefixMapper.getPreferredPrefix(namespace, namespace, true);
        if (prefix == null) {
            prefix = m.getNsURIPrefix(namespace);
        }

        StringBuilder fullPropName = new StringBuilder();
        fullPropName.append(prefix);
        fullPropName.append(":");
        fullPropName.append(name);
        // Properties in the RDF syntax namespace, such as rdf:type, are always accepted. Anything
        // else must be supported or a known custom attribute, or it is logged and rejected.
        if (!"http://www.w3.org/1999/02/22-rdf-syntax-ns#".equals(namespace)
                && !isSupportedProperty(fullPropName.toString())
                && !customAttrPropsSet.contains(fullPropName.toString())) {
            getLog().info(Messages.getClientString("LifecycleManagerInvalidProperty", new Object[] { fullPropName.toString() }));
            return false;
        }
        return true;
    }
    
    /**
     * Adds a label to a statement
     * 
     * @param linkStatement
     *            the statement that identifies the link
     * @param label
     *            the label to associate with the statement
     * @param model
     *            the model to which the link statement belongs
     */
    protected void addLinkLabel(Statement linkStatement, String label, Model model)
    {
        // A null or all-whitespace label adds nothing, so no empty reification is created.
        if(label != null && label.trim().length() >= 1)
        {
            Property titleProperty = model.createProperty("http://purl.org/dc/terms/", "title");
            // The title is attached to a reification of the link statement, not to the link
            // target. reconcileLinks reads it back from there.
            ReifiedStatement reifiedStatement = linkStatement.createReifiedStatement();
            // HTML entities are decoded before storing, so "A &amp; B" is stored as "A & B".
            reifiedStatement.addProperty(titleProperty, StringEscapeUtils.unescapeHtml4(label));
        }
    }
    
    
    /**
	* Returns the change request link URIs of the given link property of the resource.
	* 
	* @param uri
	* 	the uri of the resource
	* @param linkProperty
	*     The change request link property name.
	* 
	* @return The change request URI String array
	* 
	* @throws OslcLifecycleOperationException
	*             Signals that an error has occurred while reading the resource.
	* @throws TeamRepositoryException
	*             Signals that an error has occurred while reading the resource.
    */
	protected String[] getCRLinks(IOslcServiceUri uri, String linkProperty)
			throws OslcLifecycleOperationException, TeamRepositoryException {
		
		// The resource is read through this manager's own read operation, without reifications.
		// Its model is then searched for oslc_qm statements of the given local name.
		Resource resource = (Resource)read(uri, false);
		Model model = resource.getModel();
		Property p = model.createProperty("http://open-services.net/ns/qm#", linkProperty); 

		// Collect the URIs of all the change request links of the resource
		List<Statement> crStatements = model.listStatements(resource, p, (RDFNode) null).toList();
		String[] wiRefs = new String[crStatements.size()];

		// One URI is returned per statement, in list order. A blank-node object yields a null
		// entry.
		if (crStatements.size() > 0) {
			for (int i=0; i < crStatements.size(); i++)
			{
				Statement stmt = crStatements.get(i);
				Resource linkObject = stmt.getResource();
				String url = linkObject.getURI(); // Get the URL of the linked change request
				wiRefs[i] = url;		
			}
		}
		return wiRefs;
	}

	/**
	* Deletes the CM Integration change request links of the given item and records an audit event for each.
	* 
	* @param itemHandle
	*            the item handle of the item whose links are to be deleted
	* @param linkType
	*            the link type of the links to delete
	* @param linkProperty
	*            the link property name, used in log messages
	* @param wiRefs
	*            the change request URIs of the links to delete
	* 
	* @throws OslcLifecycleOperationException
	*             Signals that an error has occurred while deleting the links.
	* @throws TeamRepositoryException
	*             Signals that an error has occurred while getting the services.
	*/
	protected void deleteCmIntegrationCRLinks(IItemHandle itemHandle, String linkType, String linkProperty, String[] wiRefs)
			throws OslcLifecycleOperationException, TeamRepositoryException 
	{

		// An empty array returns at once, without fetching services or contacting the integration.
		if (wiRefs.length > 0) {
			
			ICmIntegrationRestService cmIntSvc = (ICmIntegrationRestService) getService(ICmIntegrationRestService.class);
			IAuditEventService  auditSvc = (IAuditEventService)getService(IAuditEventService.class);
			
			String itemUUID = itemHandle.getItemId().getUuidValue();
			ICmIntegrationRestService.ParamsPostDeleteLink deleteParms = new ICmIntegrationRestService.ParamsPostDeleteLink();
			deleteParms.itemIdOrURI = itemUUID;
			deleteParms.linkType = linkType;
			deleteParms.defectURIArray = wiRefs;
			
			try{
				// All URIs go to the integration in one call. Audit events are written only after
				// that call returns.
				cmIntSvc.postDeleteLink(deleteParms);
				
				for (String uri : wiRefs )
				{
					// Audit Log the Clear of records
				    String eventS =  Messages.getServerString("LifecycleManagerClearedLink", new Object[]{linkType, uri});		
					auditSvc.createEvent(itemHandle, eventS);
				}
			} 
			catch (Exception e){
				// On any failure the item type, its UUID and every URI are logged at debug level
				// before the failure is rethrown, wrapped, to the caller.
				getLog().debug("failed to delete "+linkProperty+" change request link");
				getLog().debug(itemHandle.getItemType().getName() + " UUID: " + itemUUID);
				for (String wiRef : wiRefs){
					
					getLog().debug(linkProperty + " URI: " + wiRef);
				}
				throw new OslcLifecycleOperationException(e);
			}
		}
	    return;
	}
    /**
     * Public entry for the full resource shape. It passes prefScheme true.
     */
    public Model getResourceShape(IOslcServiceUri resourceShapeUri) {
        return getResourceShape(resourceShapeUri, true);
    }

    /**
     * Public entry for a creation shape. It passes prefScheme false to the same builder.
     */
    public Model getCreationShape(IOslcServiceUri creationShapeUri) {
        return getResourceShape(creationShapeUri, false);
    }

    /**
     * The shape URI for a component resource, built from the public repository URL.
     */
    protected String createComponentResourceShapeUri() {
        return ConfigUtil.getInstanceShapePath(getPublicRepositoryURL(), "com.ibm.team.vvc.Component");
    }

    /**
     * Shape URI for an item type in a project area, as built by the OSLC service.
     */
    protected String createResourceShapeUri(IProjectAreaHandle projectAreaHandle, IItemType itemType) {
        return getOslcService().createResourceShapeUri(projectAreaHandle, itemType);
    }

    protected String createResourceShapeUri(IOslcServiceUri uri) {
        return createResourceShapeUri(uri.getProjectAreaHandle(), uri.getItemType());
    }

    /**
     * Appends "#attributeId" to the item type's shape URI. For example, a shape URI S and id "x"
     * give "S#x", the property definition used for that custom attribute.
     */
    protected String createCustomAttributeResourceShapeUri(IProjectAreaHandle projectAreaHandle, IItemType itemType, String attributeId) {
        return createResourceShapeUri(projectAreaHandle, itemType) + "#" + attributeId;
    }

	
	/** 
	 * Create the resource shape resource at the given URI.
	 * 
	 * @param sourceUri The URI of the shape resource.
	 * @param isIdentifier Whether to add the titles for all locales.
	 * @return The resource.
	 */
	protected Resource createResourceShapeResource(IOslcServiceUri sourceUri, boolean isIdentifier) {
								
		// Builds a fresh model holding one oslc:ResourceShape resource named by the shape URI.
		IProcessServerService processService = (IProcessServerService) getService(IProcessServerService.class);
		final Model model =  RdfUtils.getDefaultModel();
		
		final Resource resource = model.createResource(sourceUri.toString());
		resource.addProperty(RDF.type, model.createResource("http://open-services.net/ns/core#ResourceShape"));
		
		// oslc:describes is added only when the manager reports a resource type. The title and
		// description lookups use its local name.
		String resourceTypeURI = getResourceType();
		if (resourceTypeURI != null){
			resource.addProperty(model.createProperty("http://open-services.net/ns/core#", "describes"), 
					model.createResource(resourceTypeURI));
		}
		
		// A missing message key is detected by the Messages helper and leaves the title out rather
		// than writing placeholder text.
		String resourceTitle = Messages.getClientString("ResourceShape", UriUtils.getResourceName(resourceTypeURI), null, "title"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		if (!Messages.isMissingResourceValue(resourceTitle)) {
			resource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "title"),resourceTitle); //$NON-NLS-1$ 
		}
		// When isIdentifier is set, the shape also carries one language-tagged dcterms:title per
		// available translation. The localized variants are added next to the default title.
		if(isIdentifier){
			HashMap<Locale, String> translations = Messages.getStringForAllLocales("ResourceShape", UriUtils.getResourceName(resourceTypeURI), null, null, "title", new Object[0]); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			for(Locale locale : translations.keySet()){
				String value = translations.get(locale);
				if(!Messages.isMissingResourceValue(value)) {
					resource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "title"), model.createLiteral(value, locale.getLanguage())); //$NON-NLS-1$ 
				}
			}
		}
		
		String resourceDescription = Messages.getClientString("ResourceShape", UriUtils.getResourceName(resourceTypeURI), null, null, "description"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		if (!Messages.isMissingResourceValue(resourceDescription)) {
			resource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "description"),resourceDescription); //$NON-NLS-1$ 
		}
		
		// Failures to compute the service provider or the access context are swallowed, so the
		// shape is still returned without those properties.
		try{
			IOslcService oslcService = getOslcService();
			resource.addProperty(model.createProperty("http://open-services.net/ns/core#", "serviceProvider"), 
					model.createResource(oslcService.getServiceProviderUri(sourceUri).toString()));
		}catch(Exception e){
			
		}
		
		try {
		    addProjectAccessContextToResource(sourceUri, resource, processService);
		}catch(Exception e){
		}
		
		return resource;		
	}
	
	/** 
	 * Create local shape resource.
	 * 
	 * @return The resource.
	 */
	protected Resource createLocalResourceShapeResource(String modelURI, Model model, String resourceTypeURI, boolean isIdentifier) {
		
		// Same header as createResourceShapeResource, but built inside a caller-supplied model for
		// nested (local) shapes and without service provider or access context. Callers add the
		// service provider separately through addServiceProvider.
		final Resource resource = model.createResource(modelURI);
		resource.addProperty(RDF.type, model.createResource("http://open-services.net/ns/core#ResourceShape"));
		
		if (resourceTypeURI != null){
			resource.addProperty(model.createProperty("http://open-services.net/ns/core#", "describes"), 
					model.createResource(resourceTypeURI));
		}
		
		String resourceTitle = Messages.getClientString("ResourceShape", UriUtils.getResourceName(resourceTypeURI), null, "title"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		if (!Messages.isMissingResourceValue(resourceTitle)) {
			resource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "title"),resourceTitle); //$NON-NLS-1$ 
		}
		if(isIdentifier){
			HashMap<Locale, String> translations = Messages.getStringForAllLocales("ResourceShape", UriUtils.getResourceName(resourceTypeURI), null, null, "title", new Object[0]); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			for(Locale locale : translations.keySet()){
				String value = translations.get(locale);
				if(!Messages.isMissingResourceValue(value)) {
					resource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "title"), model.createLiteral(value, locale.getLanguage())); //$NON-NLS-1$ 
				}
			}
		}
		
		String resourceDescription = Messages.getClientString("ResourceShape", UriUtils.getResourceName(resourceTypeURI), null, "description"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		if (!Messages.isMissingResourceValue(resourceDescription)) {
			resource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "description"),resourceDescription); //$NON-NLS-1$ 
		}
				
		return resource;		
	}
	
	/**
	 * Overload chain. Each shorter form fills the next parameter with null, or false for hidden,
	 * until the full version below is reached.
	 */
	protected void createResourceShapeProperty(boolean isIdentifier, Resource resourceShapeResource, String propertyURI, 
			String restrictionURI, boolean readOnly, String valueTypeURI)
	{
		createResourceShapeProperty(isIdentifier, resourceShapeResource, propertyURI, restrictionURI, readOnly, valueTypeURI, null);
	}
	
	protected void createResourceShapeProperty(boolean isIdentifier, Resource resourceShapeResource, String propertyURI, 
			String restrictionURI, boolean readOnly, String valueTypeURI, String representationURI)
	{
		createResourceShapeProperty(isIdentifier, resourceShapeResource, propertyURI, restrictionURI, readOnly, valueTypeURI, representationURI, null);
	}
	
	protected void createResourceShapeProperty(boolean isIdentifier, Resource resourceShapeResource, String propertyURI, 
			String restrictionURI, boolean readOnly, String valueTypeURI, String representationURI, String rangeURI)
	{
		createResourceShapeProperty(isIdentifier, resourceShapeResource, propertyURI, restrictionURI, readOnly, valueTypeURI, representationURI, rangeURI, false);
	}
	
	protected void createResourceShapeProperty(boolean isIdentifier, Resource resourceShapeResource, String propertyURI, 
			String restrictionURI, boolean readOnly, String valueTypeURI, String representationURI, String rangeURI, boolean hidden)
	{
		createResourceShapeProperty(isIdentifier, resourceShapeResource, propertyURI, restrictionURI, readOnly, valueTypeURI, representationURI, rangeURI, hidden, null);
	}
	
	protected void createResourceShapeProperty(boolean isIdentifier, Resource resourceShapeResource, String propertyURI, 
			String restrictionURI, boolean readOnly, String valueTypeURI, String representationURI, String rangeURI, boolean hidden, String valueShapeURI)
	{
		createResourceShapeProperty(isIdentifier, resourceShapeResource, propertyURI, restrictionURI, readOnly, valueTypeURI, representationURI, rangeURI, hidden, valueShapeURI, null);
	}
	
	protected void createResourceShapeProperty(boolean isIdentifier, Resource resourceShapeResource, String propertyURI, 
			String restrictionURI, boolean readOnly, String valueTypeURI, String representationURI, String rangeURI, boolean hidden, String valueShapeURI, String localResourceType)
	{
		// This overload skips defaultValue and allowedValues by passing nulls, and takes the
		// resource name from getResourceType two overloads down.
		createResourceShapeProperty(isIdentifier, resourceShapeResource, propertyURI, restrictionURI, readOnly, valueTypeURI, representationURI, rangeURI, hidden, valueShapeURI, null, null, localResourceType);
	}
		
	protected void createResourceShapeProperty(boolean isIdentifier, Resource resourceShapeResource, String propertyURI, 
			String restrictionURI, boolean readOnly, String valueTypeURI, String representationURI, String rangeURI, boolean hidden, String valueShapeURI, 
			String localResourceType, String resourceType){
		// Lets a caller give the owning resource name for message lookup instead of this manager's
		// own type.
		createResourceShapeProperty(isIdentifier, resourceShapeResource, propertyURI, restrictionURI, readOnly, valueTypeURI, 
				representationURI, rangeURI, hidden, valueShapeURI, null, null, localResourceType, resourceType);
	}
			
	
	protected void createResourceShapeProperty(boolean isIdentifier, Resource resourceShapeResource, String propertyURI, 
			String restrictionURI, boolean readOnly, String valueTypeURI, String representationURI, String rangeURI, boolean hidden, String valueShapeURI, 
			Object defaultValue, Object[] allowedValues){
		createResourceShapeProperty(isIdentifier, resourceShapeResource, propertyURI, restrictionURI, readOnly, valueTypeURI, 
				representationURI, rangeURI, hidden, valueShapeURI, defaultValue, allowedValues, null);
	}
		
	protected void createResourceShapeProperty(boolean isIdentifier, Resource resourceShapeResource, String propertyURI, 
			String restrictionURI, boolean readOnly, String valueTypeURI, String representationURI, String rangeURI, boolean hidden, String valueShapeURI, 
			Object defaultValue, Object[] allowedValues, String localResourceType)
	{
		// Derives the resource name for message lookup from this manager's resource type, for
		// example "TestCase".
		createResourceShapeProperty(isIdentifier, resourceShapeResource, propertyURI, restrictionURI, readOnly, valueTypeURI, 
				representationURI, rangeURI, hidden, valueShapeURI, defaultValue, allowedValues, 
				localResourceType, UriUtils.getResourceName(getResourceType()));
	}
	
	
	protected void createResourceShapeProperty(boolean isIdentifier, Resource resourceShapeResource, String propertyURI, 
			String restrictionURI, boolean readOnly, String valueTypeURI, String representationURI, String rangeURI, boolean hidden, String valueShapeURI, 
			Object defaultValue, Object[] allowedValues, String localResourceType, String resourceType)
	{
		
		// Each property definition is a blank node attached to the shape through oslc:property.
		Model model = resourceShapeResource.getModel();
		Resource pdResource = model.createResource();
		pdResource.addProperty(RDF.type, model.createResource("http://open-services.net/ns/core#Property"));
		resourceShapeResource.addProperty(model.createProperty("http://open-services.net/ns/core#","property"), pdResource);
		
		// propertyURI is "prefix:name". It is split at the first colon, and the prefix is expanded
		// through the namespace mapper. For example, "dcterms:title" gives a propertyDefinition of
		// the dcterms namespace plus "title" and an oslc:name of "title".
		int index = propertyURI.indexOf(':');
		String ruri = propertyURI.substring(index+1);
		pdResource.addProperty(model.createProperty("http://open-services.net/ns/core#","propertyDefinition"), 
				model.createResource(OslcNamespacePrefixMapper.getNamespaceUri(propertyURI.substring(0,index))+ruri));
		pdResource.addLiteral(model.createProperty("http://open-services.net/ns/core#","name"), ruri);							
		
		// The title is looked up from most specific to least: resource type with local type and
		// name, then resource type with name, then name alone. The first key that exists wins.
		String propertyTitle = Messages.getClientString("ResourceShape", resourceType, localResourceType, ruri, "title"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		if(Messages.isMissingResourceValue(propertyTitle)){
			propertyTitle = Messages.getClientString("ResourceShape", resourceType , ruri, "title"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		if(Messages.isMissingResourceValue(propertyTitle)){
			propertyTitle = Messages.getClientString("ResourceShape", null , ruri, "title"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		if (!Messages.isMissingResourceValue(propertyTitle)) {
			pdResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "title"),propertyTitle); //$NON-NLS-1$ 
		}		
		
		// Translations use only the most specific key. A property known only by a general key gets
		// the default title but no localized variants.
		if(isIdentifier){
			HashMap<Locale, String> translations = Messages.getStringForAllLocales("ResourceShape", resourceType, localResourceType, ruri, "title", new Object[0]); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			
			for(Locale locale : translations.keySet()){
				String value = translations.get(locale);
				if(!Messages.isMissingResourceValue(value)) {
					pdResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "title"), model.createLiteral(value, locale.getLanguage())); //$NON-NLS-1$ 
				}
			}
		}
		
		// Descriptions use the same three-step fallback as titles.
		String propertyDescription = Messages.getClientString("ResourceShape", resourceType, localResourceType, ruri, "description"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		
		if(Messages.isMissingResourceValue(propertyDescription)){
			propertyDescription = Messages.getClientString("ResourceShape", resourceType , ruri, "description"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		if(Messages.isMissingResourceValue(propertyDescription)){
			propertyDescription = Messages.getClientString("ResourceShape", null , ruri, "description"); //$NON-NLS-1$ //$NON-NLS-2$
		}

		if (!Messages.isMissingResourceValue(propertyDescription)) {
			pdResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "description"),propertyDescription); //$NON-NLS-1$ 
		}		
		// These properties are always written: occurs, readOnly, valueType, hidden and
		// isMemberProperty. representation, range and valueShape appear only when they are not
		// null.
		pdResource.addProperty(model.createProperty("http://open-services.net/ns/core#","occurs"), model.createResource(restrictionURI));
		pdResource.addLiteral(model.createProperty("http://open-services.net/ns/core#","readOnly"), readOnly);
		pdResource.addProperty(model.createProperty("http://open-services.net/ns/core#","valueType"), model.createResource(valueTypeURI));
		if(representationURI!=null)
			pdResource.addProperty(model.createProperty("http://open-services.net/ns/core#","representation"), model.createResource(representationURI));
		if(rangeURI!=null)
			pdResource.addProperty(model.createProperty("http://open-services.net/ns/core#","range"), model.createResource(rangeURI));
		pdResource.addLiteral(model.createProperty("http://open-services.net/ns/core#","hidden"), hidden);
		
		if(valueShapeURI != null){
			pdResource.addProperty(model.createProperty("http://open-services.net/ns/core#", "valueShape"), model.createResource(valueShapeURI));
		}
			
		
		pdResource.addLiteral(model.createProperty("http://open-services.net/ns/core#","isMemberProperty"), false);
		
		// For example, a default of "High" parses as a URI without a host and so becomes a
		// literal. A full http URL becomes an RDF resource.
		if(defaultValue != null){
			
			/*
			 * the value is added as a resource only if it parses as a URI
			 * with a host, otherwise as a typed literal
			 */
			URI uri = null;
			try{
				// Integration service URIs are converted directly. Any parse failure leaves uri
				// null, which selects the literal branch.
				if(defaultValue instanceof IIntegrationServiceURI){
					uri = ((IIntegrationServiceURI)defaultValue).toURI();
				}else{
					uri = new URI(defaultValue.toString());
				}
			}catch(Exception e){
				
			}
			
			if(uri!=null&&uri.getHost()!=null){
				pdResource.addProperty(model.createProperty("http://open-services.net/ns/core#","defaultValue"), 
						model.createResource(defaultValue.toString()));
			}else{
				pdResource.addProperty(model.createProperty("http://open-services.net/ns/core#","defaultValue"), 
						model.createTypedLiteral(defaultValue.toString()));
			}
			
		}
		
		// Allowed values are classified one by one with the same rule as the default, so a list
		// may mix resources and literals.
		if(allowedValues != null && allowedValues.length > 0){
			
			for(Object allowedValue : allowedValues){
				
				URI uri = null;
				try{
					if(allowedValue instanceof IIntegrationServiceURI){
						uri = ((IIntegrationServiceURI)allowedValue).toURI();
					}else{
						uri = new URI(allowedValue.toString());
					}
				}catch(Exception e){
					
				}
				
				if(uri!=null&&uri.getHost()!=null){
					pdResource.addProperty(model.createProperty("http://open-services.net/ns/core#","allowedValue"), 
							model.createResource(allowedValue.toString()));
				}else{
					pdResource.addProperty(model.createProperty("http://open-services.net/ns/core#","allowedValue"), 
							model.createTypedLiteral(allowedValue.toString()));
				}
			}
			
		}
		
		
	}
	
	/**
	 * Create custom attribute properties.
	 */
	protected void createCustomAttributesResourceShapeProperties(IOslcServiceUri rsUri, 
			Resource rsResource, ICustomAttributeRestService svc) {
		// Writable by default. The four-argument form lets a caller mark the custom attributes
		// read-only.
		createCustomAttributesResourceShapeProperties(rsUri, rsResource, svc, false);
	}
	
	/**
	 * Create custom attribute properties.
	 */
	protected void createCustomAttributesResourceShapeProperties(IOslcServiceUri rsUri, 
			Resource rsResource, ICustomAttributeRestService svc, boolean readOnly){
		// Types without an item scope have no custom attributes, so nothing is added.
		ItemScope scope = getItemScope();
		
		if(scope==null){
			return;
		}
		
		ICustomAttributeRestService.ParamsGetCustomAttributes params = new ICustomAttributeRestService.ParamsGetCustomAttributes();
		IProjectAreaHandle pah = rsUri.getProjectAreaHandle();
		IItemType type = rsUri.getItemType();
		params.processAreaUUID = pah.getItemId();
		params.scope = scope.getName();
		params.includeArchived = false;
		// The resource name for message lookup, the fallback for a per-type description.
		String rsType = UriUtils.getResourceName(getResourceType());
		
		Model model = rsResource.getModel();
		
		try{
			ICustomAttribute[] cAttributes = svc.getCustomAttributes(params);
			if(cAttributes.length>0){
				// The prefix is registered on the shape model only when at least one attribute
				// exists, under the default project-specific prefix.
				String attrPrefix = getDefaultResourceShapePrefix(rsUri);
				model.setNsPrefix(attrPrefix, getResourceShapeNameSpace(rsUri));
				for(ICustomAttribute cAttribute : cAttributes){
					String cName = cAttribute.getName();
					String cUri =  CustomAttributeUtil.generateValidOSLCIdentifier(cName);
					String cDescription = cAttribute.getDescription();
					String externalURI = cAttribute.getExternalURI();
					CustomAttributeType cCustomAttributeType = cAttribute.getType();
					
					String rsUriStr = createCustomAttributeResourceShapeUri(pah, type, cUri);
					Resource rsURI = null;
					// An attribute with an external URI gets its property resource from
					// createSameAsPropertyURIResource, which also carries owl:sameAs. Otherwise a
					// plain resource at the attribute shape URI is used.
					if(externalURI != null && externalURI.trim().length() > 0){
						rsURI = createSameAsPropertyURIResource(rsResource, externalURI, rsUriStr);
					}else {
						rsURI = model.createResource(rsUriStr);
					}
					
					
					Resource pdResource = model.createResource();
					pdResource.addProperty(RDF.type, model.createResource("http://open-services.net/ns/core#Property"));
					
					rsResource.addProperty(model.createProperty("http://open-services.net/ns/core#","property"), pdResource);
					pdResource.addProperty(model.createProperty("http://open-services.net/ns/core#","propertyDefinition"), rsURI);
					pdResource.addLiteral(model.createProperty("http://open-services.net/ns/core#","name"), cName);							
					// The raw attribute name serves as both oslc:name and dcterms:title. Only the
					// property definition URI uses the OSLC identifier form.
					pdResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "title"),cName); //$NON-NLS-1$ 
					
					if(cDescription!=null&&cDescription.trim().length()>0){
						pdResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "description"),cDescription); //$NON-NLS-1$ 
					}else{
						// Without its own description, the attribute takes the generic key first
						// and then the type-specific key. This is the reverse of the order used
						// for ordinary property titles.
						String attributeDescription = Messages.getClientString("ResourceShape", null , "customAttribute", "description"); //$NON-NLS-1$ //$NON-NLS-2$
						
						if(Messages.isMissingResourceValue(attributeDescription)){
							attributeDescription  = Messages.getClientString("ResourceShape", rsType , "customAttribute", "description"); //$NON-NLS-1$ //$NON-NLS-2$
						}

						if(!Messages.isMissingResourceValue(attributeDescription)){
							pdResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "description"),attributeDescription); //$NON-NLS-1$ 
						}
						
					}
					
					// Required attributes are Exactly-one, and all others are Zero-or-one.
					pdResource.addProperty(model.createProperty("http://open-services.net/ns/core#","occurs"),
							cAttribute.isRequired() ? 
									model.createResource("http://open-services.net/ns/core#Exactly-one") : 
										model.createResource("http://open-services.net/ns/core#Zero-or-one") );
					pdResource.addLiteral(model.createProperty("http://open-services.net/ns/core#","readOnly"), readOnly);
					pdResource.addProperty(model.createProperty("http://open-services.net/ns/core#","valueType"), model.createResource(getCustomeAttributeTypeUri(cCustomAttributeType)));
					
					// Type value 1 gets an oslc:maxSize of 1000 and type value 0 gets 250. Other
					// types carry no maxSize.
					if(cCustomAttributeType.getValue()==1){
						Literal maxSize = model.createTypedLiteral(new Integer(1000), XSDDatatype.XSDinteger);
						pdResource.addLiteral(model.createProperty("http://open-services.net/ns/core#","maxSize"), maxSize);
					}else if(cCustomAttributeType.getValue()==0){
						Literal maxSize = model.createTypedLiteral(new Integer(250), XSDDatatype.XSDinteger);
						pdResource.addLiteral(model.createProperty("http://open-services.net/ns/core#","maxSize"), maxSize);
					}
					pdResource.addLiteral(model.createProperty("http://open-services.net/ns/core#","hidden"), false);
					pdResource.addLiteral(model.createProperty("http://open-services.net/ns/core#","isMemberProperty"), false);
				}
			}
		}catch(TeamRepositoryException e){
			// A repository failure is logged and the shape is returned without custom attributes,
			// unlike getCustomAttrPropsSet, which throws.
			getLog().error(Messages.getClientString("LifecycleManagerCustomAttributesGetError", 
					new Object[]{type.getName(), pah.getItemId().getUuidValue()}),e);
		}
	}

	/**
	 * Maps the custom attribute type value to an XSD datatype: 2 is integer, 3 is dateTime, and
	 * anything else is string.
	 */
	private String getCustomeAttributeTypeUri(CustomAttributeType cCustomAttributeType) {
		String type = "http://www.w3.org/2001/XMLSchema#string";
		int value = cCustomAttributeType.getValue();
		
		switch(value){
			case 2 :
				type = "http://www.w3.org/2001/XMLSchema#integer";
				break;
			case 3 :
				type = "http://www.w3.org/2001/XMLSchema#dateTime";
			default:
				break;
		}
		
		return type;
		
	}
    /**
     * Builds the hidden local shape for e-signatures in the caller's model.
     * addESignatureToResource points each signature's oslc:instanceShape at the same URI.
     */
    protected void createESignatureResourceShape(Model model, IOslcService mainService, IOslcServiceUri resourceShapeUri, boolean useMultiLanguage) {
        String newResourceShapeUri = createLocalResourceShapeUri(mainService, resourceShapeUri, "E-Signature");
        Resource esignatureResourceShape = createLocalResourceShapeResource(newResourceShapeUri, model, "http://galbenia.net/ns/qm/rqm#E-Signature", useMultiLanguage);
        esignatureResourceShape.addLiteral(model.createProperty("http://open-services.net/ns/core#", "hidden"), true);
        addServiceProvider(esignatureResourceShape, resourceShapeUri, mainService);
    	
    	// The positional arguments here are occurs, readOnly, valueType, representation, range and
    	// hidden. rdf:type is read-only and refers to the E-Signature type.
    	createResourceShapeProperty(useMultiLanguage, esignatureResourceShape, "rdf:type",
                "http://open-services.net/ns/core#Zero-or-many", true,
                "http://open-services.net/ns/core#Resource",
                "http://open-services.net/ns/core#Reference",
                "http://galbenia.net/ns/qm/rqm#E-Signature", false);

    	// A trailing URI is the valueShape. Instance-shape and service-provider properties point
    	// at the OSLC ResourceShape and ServiceProvider shapes and are hidden.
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
        

        // dcterms:creator accepts a person given either by reference or inline, which is why its
        // representation is Either.
        createResourceShapeProperty(useMultiLanguage, esignatureResourceShape, "dcterms:creator",
                "http://open-services.net/ns/core#Exactly-one", true,
                "http://open-services.net/ns/core#AnyResource",
                "http://open-services.net/ns/core#Either",
                "http://xmlns.com/foaf/0.1/Person", false,
                "http://xmlns.com/foaf/0.1/Person");

        // The three-value form gives a plain, visible dateTime with no representation or range.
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
     * Builds four linked local shapes: QualityApproval holds ApprovalDescriptors, which hold
     * Approvals and Comments. The Comment shape is shared by the descriptor's approvalComment and
     * the review's generalComment.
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
        
        // The child shape URI is computed before the property that references it as valueShape.
        // The child shape itself is created right after.
        String newLocalResourceShapeUri = createLocalResourceShapeUri(mainService, resourceShapeUri, "ApprovalDescriptor");
    	createResourceShapeProperty(useMultiLanguage, reviewResourceShape, "rqm_qm:approvalDescriptor",
                "http://open-services.net/ns/core#One-or-many", false,
                "http://open-services.net/ns/core#AnyResource",
                "http://open-services.net/ns/core#Inline",
                "http://galbenia.net/ns/qm/rqm#ApprovalDescriptor", false,
                newLocalResourceShapeUri);

        // A nested shape gets the same hidden flag and service provider as its parent. Each one is
        // an independent resource in the same model.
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
        

        createResourceShapeProperty(useMultiLanguage, approvalResourceShape
        		, "dcterms:contributor",
                "http://open-services.net/ns/core#Zero-or-many", false,
                "http://open-services.net/ns/core#AnyResource",
                "http://open-services.net/ns/core#Either",
                "http://xmlns.com/foaf/0.1/Person", false,
                "http://xmlns.com/foaf/0.1/Person");

        createResourceShapeProperty(useMultiLanguage, approvalResourceShape, "rqm_qm:approvalStatus",
                "http://open-services.net/ns/core#Exactly-one", false,
                "http://www.w3.org/1999/02/22-rdf-syntax-ns#XMLLiteral");

    	createResourceShapeProperty(useMultiLanguage, approvalResourceShape, "rqm_qm:stateChangeDate",
                "http://open-services.net/ns/core#Zero-or-one", false,
                "http://www.w3.org/2001/XMLSchema#dateTime");

        // The Comment shape URI is reused at the end for rqm_qm:generalComment, so both properties
        // point to one shape definition.
        String newCommentResourceShapeUri = createLocalResourceShapeUri(mainService, resourceShapeUri, "Comment");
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

        createResourceShapeProperty(useMultiLanguage, reviewResourceShape, "rqm_qm:generalComment",
                "http://open-services.net/ns/core#One-or-many", false,
                "http://open-services.net/ns/core#AnyResource",
                "http://open-services.net/ns/core#Inline",
                "http://galbenia.net/ns/qm/rqm#Comment", false,
                newCommentResourceShapeUri);

        
    }
    
    /**
     * Builds the hidden local shape for rich-text sections in the caller's model.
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

        createResourceShapeProperty(useMultiLanguage, richTextSectionShapeResource, "dcterms:title",
                "http://open-services.net/ns/core#Exactly-one", true,
                "http://www.w3.org/1999/02/22-rdf-syntax-ns#XMLLiteral");

        createResourceShapeProperty(useMultiLanguage, richTextSectionShapeResource, "dcterms:description",
                "http://open-services.net/ns/core#Zero-or-one", true,
                "http://www.w3.org/1999/02/22-rdf-syntax-ns#XMLLiteral");
        
        // The last argument, "RichTextSection", is the local resource type used for message
        // lookup, so rqm_qm:content can have a title specific to this section type.
        createResourceShapeProperty(useMultiLanguage, richTextSectionShapeResource, "rqm_qm:content",
                "http://open-services.net/ns/core#Zero-or-one", true,
                "http://www.w3.org/1999/02/22-rdf-syntax-ns#XMLLiteral",
                null, null, false, null, "RichTextSection");
        
        

    }
    
    /**
     * Builds the Risk shape and its nested RiskFactor shape, then adds the community-assessment
     * counts to the Risk shape.
     */
    protected void createRiskResourceShape(Model model, IOslcService oslcService, IOslcServiceUri resourceShapeUri, 
            boolean includeMultiLanguage)
    {
        // Risk Description Shape
        String riskShapeUri = createLocalResourceShapeUri(oslcService, resourceShapeUri, "Risk");
        Resource riskShapeResource = createLocalResourceShapeResource(riskShapeUri, model, "http://galbenia.net/ns/qm/rqm#Risk", 
                includeMultiLanguage);
        riskShapeResource.addLiteral(model.createProperty("http://open-services.net/ns/core#", "hidden"), true);
        addServiceProvider(riskShapeResource, resourceShapeUri, oslcService);
        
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
        // The RiskFactor shape URI is derived from this resource's own shape, plus "#RiskFactor",
        // rather than through createLocalResourceShapeUri.
        String riskFactoryShapeUri = createResourceShapeUri(resourceShapeUri) + "#" + "RiskFactor";
        createResourceShapeProperty(includeMultiLanguage, riskShapeResource, "rqm_qm:riskFactor", "http://open-services.net/ns/core#One-or-many", 
                false, "http://open-services.net/ns/core#AnyResource", "http://open-services.net/ns/core#Inline", "http://galbenia.net/ns/qm/rqm#RiskFactor", 
                false, riskFactoryShapeUri);
        
        
        // Risk Factor Shape
        Resource riskFactorShapeResource = createLocalResourceShapeResource(riskFactoryShapeUri,
                                                                            model,
                                                                            "http://galbenia.net/ns/qm/rqm#RiskFactor",
                                                                            includeMultiLanguage);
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
        
        // These integer counts belong to the Risk shape, not to RiskFactor, even though they are
        // declared after the factor shape.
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
     * Builds the hidden local shape for snapshots. addSnapshotToResource instances refer to it.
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
        createResourceShapeProperty(includeMultiLanguage, snapshotShapeResource, "dcterms:modified", "http://open-services.net/ns/core#Exactly-one", 
                false, "http://www.w3.org/2001/XMLSchema#dateTime");
        createResourceShapeProperty(includeMultiLanguage, snapshotShapeResource, "rqm_qm:revision", "http://open-services.net/ns/core#Exactly-one", 
                false, "http://www.w3.org/2001/XMLSchema#integer");
    }

    /**
     * Builds the hidden local shape for execution variables. addVariableToResource writes
     * instances of it.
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
        
        // The range of rdf:type here is the variable shape URI itself.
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
        // "Variable" is passed as the local resource type, so rqm_qm:value is titled specifically
        // for variables.
        createResourceShapeProperty(includeMultiLanguage, variableShapeResource, "rqm_qm:value", "http://open-services.net/ns/core#Zero-or-one", 
                false, "http://www.w3.org/2001/XMLSchema#string", null, null, false, null, "Variable");
        createResourceShapeProperty(includeMultiLanguage, variableShapeResource, "rqm_qm:variableType", "http://open-services.net/ns/core#Exactly-one", 
                false, "http://www.w3.org/2001/XMLSchema#string");
    }

    /**
     * Builds the hidden local shape for record-selection criteria, made of a column name and a
     * value. Both are required strings.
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
        createResourceShapeProperty(includeMultiLanguage, selectionCriteriaShapeResource, "rqm_qm:columnName", 
                "http://open-services.net/ns/core#Exactly-one", false, "http://www.w3.org/2001/XMLSchema#string", null, null, false, null, 
                "RecordSelectionCriteria");
        createResourceShapeProperty(includeMultiLanguage, selectionCriteriaShapeResource, "rqm_qm:value", 
                "http://open-services.net/ns/core#Exactly-one", false, "http://www.w3.org/2001/XMLSchema#string", null, null, false, null, 
                "RecordSelectionCriteria");
    }

    /**
     * Builds the TestPhase shape that test schedules use, then its nested PlanDetail shape.
     */
    protected void createTestScheduleResourceShape(Model model, IOslcService oslcService,
            IOslcServiceUri resourceShapeUri, boolean includeMultiLanguage)
    {
        // TestSchedule Resource Shape
        String testPhaseShapeUri = createLocalResourceShapeUri(oslcService, resourceShapeUri,
                                                                 "TestPhase");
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
        createResourceShapeProperty(includeMultiLanguage, testScheduleShapeResource, "dcterms:modified",
                                    "http://open-services.net/ns/core#Exactly-one", true, "http://www.w3.org/2001/XMLSchema#dateTime");
        // process:iteration is a required reference. Its valueShape is the process iteration
        // shape.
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
        String planDetailShapeUri = createLocalResourceShapeUri(oslcService, resourceShapeUri,
                                                                "PlanDetail");
        // The PlanDetail shape URI is set as valueShape, and "PlanDetail" as the local type for
        // the title lookup. The shape itself is created by the call below.
        createResourceShapeProperty(includeMultiLanguage, testScheduleShapeResource, "rqm_qm:planDetail",
                                    "http://open-services.net/ns/core#Zero-or-many", false, "http://open-services.net/ns/core#AnyResource",
                                    "http://open-services.net/ns/core#Inline", "http://galbenia.net/ns/qm/rqm#PlanDetail", false,
                                    planDetailShapeUri, "PlanDetail");
        
        createPlanDetailResourceShape(model, oslcService, resourceShapeUri, includeMultiLanguage);
    }


   /**
    * Builds the hidden PlanDetail shape: a comment, a required date, and attempted and completed
    * points.
    */
   private void createPlanDetailResourceShape(Model model, IOslcService oslcService, IOslcServiceUri resourceShapeUri, boolean includeMultiLanguage)
   {
      String resourceShapeRequestUri = createLocalResourceShapeUri(oslcService, resourceShapeUri, "PlanDetail");

      Resource shapeResource = createLocalResourceShapeResource(resourceShapeRequestUri, model, "http://galbenia.net/ns/qm/rqm#PlanDetail", includeMultiLanguage);

      Property hiddenProperty = model.createProperty("http://open-services.net/ns/core#", "hidden");
      shapeResource.addLiteral(hiddenProperty, true);

      addServiceProvider(shapeResource, resourceShapeUri, oslcService);

      // The locals are reassigned before each call, so the arguments line up with the overload
      // parameters: occurs, readOnly, valueType, representation, range.
      String name = "rdf:type";
      String minOccurs = "http://open-services.net/ns/core#Zero-or-many";
      boolean readOnly = true;
      String rangeValue = "http://open-services.net/ns/core#Resource";
      String representationVal = "http://open-services.net/ns/core#Reference";
      String valuesSet = "http://galbenia.net/ns/qm/rqm#PlanDetail";
      createResourceShapeProperty(includeMultiLanguage, shapeResource, name, minOccurs, readOnly, rangeValue, representationVal, valuesSet, false);

      name = "oslc:instanceShape";
      minOccurs = "http://open-services.net/ns/core#Zero-or-one";
      readOnly = true;
      rangeValue = "http://open-services.net/ns/core#Resource";
      representationVal = "http://open-services.net/ns/core#Reference";
      valuesSet = "http://open-services.net/ns/core#ResourceShape";
      createResourceShapeProperty(includeMultiLanguage, shapeResource, name, minOccurs, readOnly, rangeValue, representationVal, valuesSet, true, "http://open-services.net/ns/core#ResourceShape");

      name = "oslc:serviceProvider";
      minOccurs = "http://open-services.net/ns/core#Zero-or-many";
      readOnly = true;
      rangeValue = "http://open-services.net/ns/core#Resource";
      representationVal = "http://open-services.net/ns/core#Reference";
      valuesSet = "http://open-services.net/ns/core#ServiceProvider";
      createResourceShapeProperty(includeMultiLanguage, shapeResource, name, minOccurs, readOnly, rangeValue, representationVal, valuesSet, true, "http://open-services.net/ns/core#ServiceProvider");

      name = "rqm_qm:comment";
      minOccurs = "http://open-services.net/ns/core#Zero-or-one";
      readOnly = false;
      rangeValue = "http://www.w3.org/2001/XMLSchema#string";
      representationVal = null;
      valuesSet = null;
      // Passing "PlanDetail" as the local type lets these properties be titled for plan details
      // rather than for the owning resource.
      createResourceShapeProperty(includeMultiLanguage, shapeResource, name, minOccurs, readOnly, rangeValue, representationVal, valuesSet, false, null, "PlanDetail");

      name = "dcterms:date";
      minOccurs = "http://open-services.net/ns/core#Exactly-one";
      readOnly = false;
      rangeValue = "http://www.w3.org/2001/XMLSchema#dateTime";
      representationVal = null;
      valuesSet = null;
      createResourceShapeProperty(includeMultiLanguage, shapeResource, name, minOccurs, readOnly, rangeValue, representationVal, valuesSet, false, null, "PlanDetail");

      name = "rqm_qm:pointsAttempted";
      minOccurs = "http://open-services.net/ns/core#Zero-or-one";
      readOnly = false;
      rangeValue = "http://www.w3.org/2001/XMLSchema#integer";
      representationVal = null;
      valuesSet = null;
      createResourceShapeProperty(includeMultiLanguage, shapeResource, name, minOccurs, readOnly, rangeValue, representationVal, valuesSet, false, null, "PlanDetail");

      name = "rqm_qm:pointsCompleted";
      minOccurs = "http://open-services.net/ns/core#Zero-or-one";
      readOnly = false;
      rangeValue = "http://www.w3.org/2001/XMLSchema#integer";
      representationVal = null;
      valuesSet = null;
      createResourceShapeProperty(includeMultiLanguage, shapeResource, name, minOccurs, readOnly, rangeValue, representationVal, valuesSet, false, null, "PlanDetail");


   }

   /**
    * Builds two hidden local shapes in one model: Category, and the CategoryType it references.
    */
   protected void createCategoryResourceShape(Model model, IOslcService oslcService, IOslcServiceUri resourceShapeUri, boolean includeMultiLanguage)
   {
      String resourceShapeRequestUri = createLocalResourceShapeUri(oslcService, resourceShapeUri, "Category");

      Resource shapeResource = createLocalResourceShapeResource(resourceShapeRequestUri, model, "http://galbenia.net/ns/qm/rqm#Category", includeMultiLanguage);

      Property hiddenProperty = model.createProperty("http://open-services.net/ns/core#", "hidden");
      shapeResource.addLiteral(hiddenProperty, true);

      addServiceProvider(shapeResource, resourceShapeUri, oslcService);

      String name = "rdf:type";
      String minOccurs = "http://open-services.net/ns/core#Zero-or-many";
      boolean readOnly = true;
      String rangeValue = "http://open-services.net/ns/core#Resource";
      String representationVal = "http://open-services.net/ns/core#Reference";
      String valuesSet = "http://galbenia.net/ns/qm/rqm#Category";
      createResourceShapeProperty(includeMultiLanguage, shapeResource, name, minOccurs, readOnly, rangeValue, representationVal, valuesSet, false);

      name = "oslc:instanceShape";
      minOccurs = "http://open-services.net/ns/core#Zero-or-one";
      readOnly = true;
      rangeValue = "http://open-services.net/ns/core#Resource";
      representationVal = "http://open-services.net/ns/core#Reference";
      valuesSet = "http://open-services.net/ns/core#ResourceShape";
      createResourceShapeProperty(includeMultiLanguage, shapeResource, name, minOccurs, readOnly, rangeValue, representationVal, valuesSet, true, "http://open-services.net/ns/core#ResourceShape");

      name = "oslc:serviceProvider";
      minOccurs = "http://open-services.net/ns/core#Zero-or-many";
      readOnly = true;
      rangeValue = "http://open-services.net/ns/core#Resource";
      representationVal = "http://open-services.net/ns/core#Reference";
      valuesSet = "http://open-services.net/ns/core#ServiceProvider";
      createResourceShapeProperty(includeMultiLanguage, shapeResource, name, minOccurs, readOnly, rangeValue, representationVal, valuesSet, true, "http://open-services.net/ns/core#ServiceProvider");


      name = "dcterms:title";
      minOccurs = "http://open-services.net/ns/core#Exactly-one";
      readOnly = false;
      rangeValue = "http://www.w3.org/2001/XMLSchema#string";
      representationVal = null;
      valuesSet = null;
      createResourceShapeProperty(includeMultiLanguage, shapeResource, name, minOccurs, readOnly, rangeValue, representationVal, valuesSet, false);

      name = "dcterms:identifier";
      minOccurs = "http://open-services.net/ns/core#Exactly-one";
      readOnly = false;
      rangeValue = "http://www.w3.org/2001/XMLSchema#string";
      representationVal = null;
      valuesSet = null;
      createResourceShapeProperty(includeMultiLanguage, shapeResource, name, minOccurs, readOnly, rangeValue, representationVal, valuesSet, false);

      name = "skos:broader";
      minOccurs = "http://open-services.net/ns/core#Zero-or-many";
      readOnly = false;
      rangeValue = "http://open-services.net/ns/core#Resource";
      representationVal = "http://open-services.net/ns/core#Reference";
      valuesSet = "http://galbenia.net/ns/qm/rqm#Category";
      createResourceShapeProperty(includeMultiLanguage, shapeResource, name, minOccurs, readOnly, rangeValue, representationVal, valuesSet, false);

      name = "owl:sameAs";
      minOccurs = "http://open-services.net/ns/core#Zero-or-one";
      readOnly = false;
      rangeValue = "http://open-services.net/ns/core#Resource";
      representationVal = "http://open-services.net/ns/core#Reference";
      valuesSet = null;
      createResourceShapeProperty(includeMultiLanguage, shapeResource, name, minOccurs, readOnly, rangeValue, representationVal, valuesSet, false);


      // The CategoryType shape URI is computed before rqm_qm:categoryType is declared, although
      // that property does not name it as a valueShape.
      String categoryTypeShapeUri = createLocalResourceShapeUri(oslcService, resourceShapeUri, "CategoryType");

      name = "rqm_qm:categoryType";
      minOccurs = "http://open-services.net/ns/core#Exactly-one";
      readOnly = false;
      rangeValue = "http://open-services.net/ns/core#Resource";
      representationVal = "http://open-services.net/ns/core#Reference";
      valuesSet = "http://galbenia.net/ns/qm/rqm#CategoryType";
      createResourceShapeProperty(includeMultiLanguage, shapeResource, name, minOccurs, readOnly, rangeValue, representationVal, valuesSet, false);


      // shapeResource is reused for the CategoryType shape. The hidden property created earlier
      // still applies because it belongs to the same model.
      shapeResource = createLocalResourceShapeResource(categoryTypeShapeUri, model, "http://galbenia.net/ns/qm/rqm#CategoryType", includeMultiLanguage);

      shapeResource.addLiteral(hiddenProperty, true);

      addServiceProvider(shapeResource, resourceShapeUri, oslcService);

      name = "rdf:type";
      minOccurs = "http://open-services.net/ns/core#Zero-or-many";
      readOnly = true;
      rangeValue = "http://open-services.net/ns/core#Resource";
      representationVal = "http://open-services.net/ns/core#Reference";
      valuesSet = "http://galbenia.net/ns/qm/rqm#CategoryType";
      createResourceShapeProperty(includeMultiLanguage, shapeResource, name, minOccurs, readOnly, rangeValue, representationVal, valuesSet, false);

      name = "oslc:instanceShape";
      minOccurs = "http://open-services.net/ns/core#Zero-or-one";
      readOnly = true;
      rangeValue = "http://open-services.net/ns/core#Resource";
      representationVal = "http://open-services.net/ns/core#Reference";
      valuesSet = "http://open-services.net/ns/core#ResourceShape";
      createResourceShapeProperty(includeMultiLanguage, shapeResource, name, minOccurs, readOnly, rangeValue, representationVal, valuesSet, true, "http://open-services.net/ns/core#ResourceShape");

      name = "oslc:serviceProvider";
      minOccurs = "http://open-services.net/ns/core#Zero-or-many";
      readOnly = true;
      rangeValue = "http://open-services.net/ns/core#Resource";
      representationVal = "http://open-services.net/ns/core#Reference";
      valuesSet = "http://open-services.net/ns/core#ServiceProvider";
      createResourceShapeProperty(includeMultiLanguage, shapeResource, name, minOccurs, readOnly, rangeValue, representationVal, valuesSet, true, "http://open-services.net/ns/core#ServiceProvider");

      name = "dcterms:title";
      minOccurs = "http://open-services.net/ns/core#Exactly-one";
      readOnly = false;
      rangeValue = "http://www.w3.org/2001/XMLSchema#string";
      representationVal = null;
      valuesSet = null;
      createResourceShapeProperty(includeMultiLanguage, shapeResource, name, minOccurs, readOnly, rangeValue, representationVal, valuesSet, false);

      name = "dcterms:identifier";
      minOccurs = "http://open-services.net/ns/core#Exactly-one";
      readOnly = false;
      rangeValue = "http://www.w3.org/2001/XMLSchema#string";
      representationVal = null;
      valuesSet = null;
      createResourceShapeProperty(includeMultiLanguage, shapeResource, name, minOccurs, readOnly, rangeValue, representationVal, valuesSet, false);


      name = "dcterms:modified";
      minOccurs = "http://open-services.net/ns/core#Exactly-one";
      readOnly = true;
      rangeValue = "http://www.w3.org/2001/XMLSchema#dateTime";
      representationVal = null;
      valuesSet = null;
      createResourceShapeProperty(includeMultiLanguage, shapeResource, name, minOccurs, readOnly, rangeValue, representationVal, valuesSet, false);

      name = "rqm_qm:scope";
      minOccurs = "http://open-services.net/ns/core#Exactly-one";
      readOnly = true;
      rangeValue = "http://www.w3.org/2001/XMLSchema#string";
      representationVal = null;
      valuesSet = null;
      createResourceShapeProperty(includeMultiLanguage, shapeResource, name, minOccurs, readOnly, rangeValue, representationVal, valuesSet, false);

      name = "rqm_qm:isRequired";
      minOccurs = "http://open-services.net/ns/core#Exactly-one";
      readOnly = true;
      rangeValue = "http://www.w3.org/2001/XMLSchema#boolean";
      representationVal = null;
      valuesSet = null;
      createResourceShapeProperty(includeMultiLanguage, shapeResource, name, minOccurs, readOnly, rangeValue, representationVal, valuesSet, false);

      name = "rqm_qm:isMultiSelectable";
      minOccurs = "http://open-services.net/ns/core#Exactly-one";
      readOnly = true;
      rangeValue = "http://www.w3.org/2001/XMLSchema#boolean";
      representationVal = null;
      valuesSet = null;
      createResourceShapeProperty(includeMultiLanguage, shapeResource, name, minOccurs, readOnly, rangeValue, representationVal, valuesSet, false);

      name = "skos:broader";
      minOccurs = "http://open-services.net/ns/core#Zero-or-many";
      readOnly = false;
      rangeValue = "http://open-services.net/ns/core#Resource";
      representationVal = "http://open-services.net/ns/core#Reference";
      valuesSet = "http://galbenia.net/ns/qm/rqm#CategoryType";
      createResourceShapeProperty(includeMultiLanguage, shapeResource, name, minOccurs, readOnly, rangeValue, representationVal, valuesSet, false);

      name = "owl:sameAs";
      minOccurs = "http://open-services.net/ns/core#Zero-or-one";
      readOnly = false;
      rangeValue = "http://open-services.net/ns/core#Resource";
      representationVal = "http://open-services.net/ns/core#Reference";
      valuesSet = null;
      createResourceShapeProperty(includeMultiLanguage, shapeResource, name, minOccurs, readOnly, rangeValue, representationVal, valuesSet, false);

   }

   /**
    * Writes every category type and category of the project area into the shape model, and returns
    * the category URIs as the allowed values of the category property.
    */
   protected String[] getCategoryAllowedValues(Model model, IOslcServiceUri resourceShapeUri, IItemType itemType, ICategoryTypeRestService categoryTypeService,
         ICategoryRestService categoryValueService, IIntegrationService integrationService, IRepositoryItemService itemService, IOslcService oslcService, IProcessServerService processServerService)
   {
      List<String> categoryAllowedValues = new ArrayList<String>();

      Property titleProperty = model.createProperty("http://purl.org/dc/terms/", "title");
      Property identifierProperty = model.createProperty("http://purl.org/dc/terms/", "identifier");
      Property modifiedProperty = model.createProperty("http://purl.org/dc/terms/", "modified");

      Property scopeProperty = model.createProperty("http://galbenia.net/ns/qm/rqm#", "scope");
      Property isRequiredProperty = model.createProperty("http://galbenia.net/ns/qm/rqm#", "isRequired");
      Property isMultiSelectableProperty = model.createProperty("http://galbenia.net/ns/qm/rqm#", "isMultiSelectable");
      Property broaderProperty = model.createProperty("http://www.w3.org/2004/02/skos/core#", "broader");
      Property typeProperty = model.createProperty("http://galbenia.net/ns/qm/rqm#", "categoryType");
      Property samaAsProperty = model.createProperty("http://www.w3.org/2002/07/owl#", "sameAs");

      // An empty parameter map for the integration URI builders, so no query parameters are
      // appended.
      Map<String, String[]> emptryMap = Collections.emptyMap();

      try
      {
         //Get the category types
         ICategoryTypeRestService.ParamsGetCategoryTypes params = new ICategoryTypeRestService.ParamsGetCategoryTypes();
         // Category types are fetched for this item type only. Archived types are skipped below.
         params.processAreaUUID = resourceShapeUri.getProjectAreaHandle().getItemId().getUuidValue();
         params.itemType = itemType.getName();
         ICategoryType[] categoryTypes = categoryTypeService.getCategoryTypes(params);

         //Create a map of values
         Map<ICategoryHandle, List<ICategoryHandle>> categoryValueSet = new HashMap<ICategoryHandle, List<ICategoryHandle>>();


         //Instance shape URIs for categories and category types
         String categoryReservedShapeResourceUri = createResourceShapeUri(resourceShapeUri) + "#" + "Category";
         // Instance-shape URIs are tied to this resource's own shape, plus "#Category" or
         // "#CategoryType".
         String categoryTypeReservedShapeResourceUri = createResourceShapeUri(resourceShapeUri) + "#" + "CategoryType";

         Resource categoryTypeResource;

         for (ICategoryType categoryType : categoryTypes)
         {
            if (categoryType.isArchived() == false)
            {
               // Each type's project area is derived from its process area, so types inherited
               // from another area get URIs in that area.
               IProjectAreaHandle projectAreaHandle = ProcessUtil.getProjectAreaHandle((IRepositoryItemService) getService(IRepositoryItemService.class), categoryType.getProcessArea());

               // The category type resource carries rdf:type, instance shape, identifier,
               // modified, scope, flags, title, an optional sameAs and a broader link to its
               // parent.
               IIntegrationServiceURI categoryTypeUri = integrationService.createUuidURI(projectAreaHandle, "categoryType", categoryType.getItemId(), emptryMap);

               categoryTypeResource = model.createResource(categoryTypeUri.toString());
               categoryTypeResource.addProperty(RDF.type, model.createResource("http://galbenia.net/ns/qm/rqm#CategoryType"));
               categoryTypeResource.addProperty(model.createProperty("http://open-services.net/ns/core#", "instanceShape"), model.createResource(categoryTypeReservedShapeResourceUri));

               //identifier
               categoryTypeResource.addLiteral(identifierProperty, categoryTypeUri.toString());

               //modified
               categoryTypeResource.addLiteral(modifiedProperty, TimeUtils.resolveCalendar(categoryType.modified()));

               //scope
               categoryTypeResource.addLiteral(scopeProperty, categoryType.getScope());

               //required
               categoryTypeResource.addLiteral(isRequiredProperty, categoryType.isRequired());

               //multi-selectable
               categoryTypeResource.addLiteral(isMultiSelectableProperty, categoryType.isMultiSelectable());

               //name
               categoryTypeResource.addLiteral(titleProperty, categoryType.getName());

               //external URI
               if (categoryType.getExternalURI() != null && categoryType.getExternalURI().length() > 0)
               {
                  // An external URI becomes owl:sameAs. createExternalURIResource also describes
                  // that URI as an RDF property, with a label and an isDefinedBy value.
                  categoryTypeResource.addProperty(samaAsProperty, model.createResource(categoryType.getExternalURI()));

                  createExternalURIResource(model, categoryType.getExternalURI());
               }

               //If a parent exists, then create the parent Property
               ICategoryTypeHandle parentCategoryTypeHandle = categoryType.getDependsOn();
               // A type that depends on another type gets skos:broader pointing at the parent
               // type's URI.
               if (parentCategoryTypeHandle != null)
               {
                  IIntegrationServiceURI parentCategoryTypeUri = integrationService.createUuidURI(projectAreaHandle, "categoryType", parentCategoryTypeHandle.getItemId(), emptryMap);

                  categoryTypeResource.addProperty(broaderProperty, model.createResource(parentCategoryTypeUri.toString()));
               }

               //Get the primary categories that are associated with the category type
               ICategoryRestService.ParamsGetCategories categoryParams = new ICategoryRestService.ParamsGetCategories();
               categoryParams.processAreaUUID = resourceShapeUri.getProjectAreaHandle().getItemId().getUuidValue();
               categoryParams.typeItemId = categoryType.getItemId().getUuidValue();

               // A root type contributes its categories as keys with no children. A dependent type
               // contributes value sets instead, each mapping a parent category to the child
               // categories allowed under it.
               if (parentCategoryTypeHandle == null)
               {
                  //There is no parent, get the direct category values
                  List<ICategory> categories = Arrays.asList(categoryValueService.getCategories(categoryParams));
                  for (ICategory category : categories)
                  {
                     // The unchecked empty list marks a key with no child values. The second loop
                     // then adds only the key itself.
                     categoryValueSet.put((ICategoryHandle) category.getItemHandle(), Collections.EMPTY_LIST);
                  }

               }
               else
               {
                  //The category has a parent, get all values in the value set
                  ICategoryValueSet[] valuesets = categoryValueService.getCategoryValueSets(categoryType);
                  for (ICategoryValueSet valueSet : valuesets)
                  {
                     ICategoryHandle valueSetKey = valueSet.getKey();
                     List<ICategoryHandle> valueSetValues = valueSet.getValues();

                     categoryValueSet.put(valueSetKey, valueSetValues);
                  }
               }

            }
         }

         //Go through the map of category values and create the output
         IProjectAreaHandle projectAreaHandle;
         IIntegrationServiceURI categoryUri, categoryTypeUri;
         ICategory key, value;
         ICategoryType categoryType;
         ICategoryTypeHandle categoryTypeH;
         Resource keyResource;

         // Keys come from a HashMap, so the allowed values have no set order. A value listed under
         // two keys is written twice and appears twice in the returned array.
         for (ICategoryHandle categoryH : categoryValueSet.keySet())
         {
            // Each key is fetched in full, and archived keys are skipped together with all of
            // their values.
            key = (ICategory) itemService.fetchItem(categoryH, IRepositoryItemService.COMPLETE);

            if (key.isArchived() == false)
            {
               //Get the category type that this value belongs to
               categoryTypeH = key.getCategoryType();
               categoryType = (ICategoryType) itemService.fetchItem(categoryTypeH, IRepositoryItemService.COMPLETE);

               //Get the project area handle
               projectAreaHandle = ProcessUtil.getProjectAreaHandle((IRepositoryItemService) getService(IRepositoryItemService.class), categoryType.getProcessArea());
               // Category URIs use the category's own project area, while type URIs use the area
               // resolved from the type's process area.
               categoryUri = integrationService.createUuidURI(key.getProjectArea(), "category", key.getItemId(), emptryMap);
               categoryTypeUri = integrationService.createUuidURI(projectAreaHandle, "categoryType", categoryType.getItemId(), emptryMap);
               categoryTypeResource = model.createResource(categoryTypeUri.toString());

               //Create the OSLC reference
               categoryAllowedValues.add(categoryUri.toString());

               //Create the resource
               keyResource = model.createResource(categoryUri.toString());
               // Titles read "TypeName=CategoryName". For example, type Priority with category
               // High gives "Priority=High".
               keyResource.addProperty(RDF.type, model.createResource("http://galbenia.net/ns/qm/rqm#Category"));
               keyResource.addProperty(model.createProperty("http://open-services.net/ns/core#", "instanceShape"), model.createResource(categoryReservedShapeResourceUri));

               //identifier
               keyResource.addLiteral(identifierProperty, categoryUri.toString());

               //title
               keyResource.addLiteral(titleProperty, categoryType.getName() + "=" + key.getName());

               //type
               keyResource.addProperty(typeProperty, categoryTypeResource);

               //external URI
               if (key.getExternalURI() != null && key.getExternalURI().length() > 0)
               {
                  keyResource.addProperty(samaAsProperty, model.createResource(key.getExternalURI()));

                  createExternalURIResource(model, key.getExternalURI());
               }

               //Iterate through the values and create the resources
               List<ICategoryHandle> values = categoryValueSet.get(categoryH);
               // Child values of a dependent type are written with skos:broader pointing at their
               // key category. Each value is titled with its own type's name.
               if (values != null)
               {
                  for (ICategoryHandle valueH : values)
                  {
                     value = (ICategory) itemService.fetchItem(valueH, IRepositoryItemService.COMPLETE);

                     if (value.isArchived() == false)
                     {
                        //Get the category type that this value belongs to
                        categoryTypeH = value.getCategoryType();
                        categoryType = (ICategoryType) itemService.fetchItem(categoryTypeH, IRepositoryItemService.COMPLETE);

                        //Get the project area handle
                        projectAreaHandle = ProcessUtil.getProjectAreaHandle((IRepositoryItemService) getService(IRepositoryItemService.class), categoryType.getProcessArea());
                        categoryUri = integrationService.createUuidURI(value.getProjectArea(), "category", value.getItemId(), emptryMap);
                        categoryTypeUri = integrationService.createUuidURI(projectAreaHandle, "categoryType", categoryType.getItemId(), emptryMap);
                        categoryTypeResource = model.createResource(categoryTypeUri.toString());

                        //Create the OSLC reference
                        categoryAllowedValues.add(categoryUri.toString());

                        //Create the resource
                        Resource valueResource = model.createResource(categoryUri.toString());
                        valueResource.addProperty(RDF.type, model.createResource("http://galbenia.net/ns/qm/rqm#Category"));
                        valueResource.addProperty(model.createProperty("http://open-services.net/ns/core#", "instanceShape"), model.createResource(categoryReservedShapeResourceUri));

                        //identifier
                        valueResource.addLiteral(identifierProperty, categoryUri.toString());

                        //title
                        valueResource.addLiteral(titleProperty, categoryType.getName() + "=" + value.getName());

                        //type
                        valueResource.addProperty(typeProperty, categoryTypeResource);

                        //parent (key resource)
                        valueResource.addProperty(broaderProperty, keyResource);

                        //external URI
                        if (value.getExternalURI() != null && value.getExternalURI().length() > 0)
                        {
                           valueResource.addProperty(samaAsProperty, model.createResource(value.getExternalURI()));

                           createExternalURIResource(model, value.getExternalURI());
                        }



                     }

                  }


               }


            }
         }


      }
      catch (Exception e)
      {
         // Any failure stops processing and is logged as a warning. Values already collected are
         // still returned.
         getLog().warn(Messages.getClientString("LifecycleManagerCategoryNotFound", new Object[]{ itemType.getName(), resourceShapeUri.getProjectAreaHandle().getItemId().getUuidValue() }), e);
      }

      return categoryAllowedValues.toArray(new String[categoryAllowedValues.size()]);

   }

   /**
    * Turns the camel-case local name after '#' into space-separated words, and lowercases the
    * first letter of words with fewer than three letters. For example, "...#TestCase" gives "Test
    * Case" and "...#TestOfPlan" gives "Test of Plan". Without '#', the whole string is used.
    */
   protected String getResourceTitle(String resourceType)
   {
      StringBuilder resourceTitleBuffer = new StringBuilder();
      StringBuilder currentWord = new StringBuilder();
      int startIndex = resourceType.indexOf('#') + 1;
      int endIndex = resourceType.length();
      for (int index = startIndex; index < endIndex; ++index)
      {
         char character = resourceType.charAt(index);
         // A word ends at an uppercase letter other than the first, or at the last character. The
         // pending word is flushed, and the last character is appended afterwards.
         if (Character.isUpperCase(character) && index > startIndex || index + 1 == endIndex)
         {
            if (resourceTitleBuffer.length() > 0)
            {
               resourceTitleBuffer.append(' ');
            }
            // currentWord.length() + 1 > 3 means words of three or more letters keep an uppercase
            // first letter, while one- and two-letter words are lowercased.
            if (currentWord.length() + 1 > 3)
            {
               resourceTitleBuffer.append(Character.toUpperCase(currentWord.charAt(0)));
            }
            else
            {
               resourceTitleBuffer.append(Character.toLowerCase(currentWord.charAt(0)));
            }
            resourceTitleBuffer.append(currentWord.substring(1));
            if (index + 1 == endIndex)
            {
               // Write the last character
               resourceTitleBuffer.append(character);
            }
            else
            {
               currentWord = new StringBuilder();
               currentWord.append(character);
            }
         }
         else
         {
            currentWord.append(character);
         }
      }
      return resourceTitleBuffer.toString();
   }

	/**
	 * Overloads that accept a handle, numeric id or string id all meet in the string version.
	 */
	protected URI createReportableResourceUrl(IOslcServiceUri oslcUri, IItemHandle handle) {
		return createReportableResourceUrl(oslcUri, handle.getItemId().getUuidValue());
	}

	protected URI createReportableResourceUrl(IOslcServiceUri oslcUri, int id) {
		return createReportableResourceUrl(oslcUri, String.valueOf(id));
	}

	/**
	 * Builds a URL of the form public repository URL + "service/" + the integration service
	 * interface's canonical name + "/resources/" + project UUID + a type-specific segment + id,
	 * plus an optional configuration context parameter.
	 */
	protected URI createReportableResourceUrl(IOslcServiceUri oslcUri, String id) {
		StringBuilder sb = new StringBuilder();
		sb.append(this.getPublicRepositoryURL());
		sb.append("service/");
		sb.append(IIntegrationService.class.getCanonicalName());
		sb.append("/resources/");
		sb.append(oslcUri.getProjectAreaHandle().getItemId().getUuidValue());
		// Versioned and unversioned forms of plans, cases and suites map to the same segment.
		// Execution element results, datapools and configurations use plain segments without the
		// urn prefix.
		if (VersionedTestPlan.ITEM_TYPE.equals(oslcUri.getItemType())
				|| TestPlan.ITEM_TYPE.equals(oslcUri.getItemType())) {
			sb.append("/testplan/urn:com.ibm.rqm:testplan:");
		} else if (VersionedTestCase.ITEM_TYPE.equals(oslcUri.getItemType())
				|| TestCase.ITEM_TYPE.equals(oslcUri.getItemType())) {
			sb.append("/testcase/urn:com.ibm.rqm:testcase:");
		} else if (VersionedExecutionScript.ITEM_TYPE.equals(oslcUri.getItemType())) {
			sb.append("/executionscript/urn:com.ibm.rqm:executionscript:");
		} else if (TestcaseExecutionRecord.ITEM_TYPE.equals(oslcUri.getItemType())) {
			sb.append("/executionworkitem/urn:com.ibm.rqm:executionworkitem:");
		} else if (TestSuiteExecutionRecord.ITEM_TYPE.equals(oslcUri.getItemType())) {
			sb.append("/suiteexecutionrecord/urn:com.ibm.rqm:suiteexecutionrecord:");
		} else if (ExecutionResultGroup.ITEM_TYPE.equals(oslcUri.getItemType())) {
			sb.append("/testsuitelog/urn:com.ibm.rqm:testsuitelog:");
		} else if (IExecutionRequest.ITEM_TYPE.equals(oslcUri.getItemType())) {
			sb.append("/tasks/urn:com.ibm.rqm:tasks:");
		} else if (ExecutionResult.ITEM_TYPE.equals(oslcUri.getItemType())) {
			sb.append("/executionresult/urn:com.ibm.rqm:executionresult:");
		} else if (IToolAdapter.ITEM_TYPE.equals(oslcUri.getItemType())) {
			sb.append("/adapter/urn:com.ibm.rqm:adapter:");
		} else if (ModeledItemTypes.LAB_RESOURCE_ITEM_TYPE.equals(oslcUri.getItemType())) {
			sb.append("/labresource/urn:com.ibm.rqm:labresource:");
		} else if (IAttachment.ITEM_TYPE.equals(oslcUri.getItemType())) {
			sb.append("/attachment/urn:com.ibm.rqm:attachment:");
		} else if (VersionedTestSuite.ITEM_TYPE.equals(oslcUri.getItemType())
				|| TestSuite.ITEM_TYPE.equals(oslcUri.getItemType())) {
			sb.append("/testsuite/urn:com.ibm.rqm:testsuite:");
		} else if (IKeyword.ITEM_TYPE.equals(oslcUri.getItemType())) {
			sb.append("/keyword/urn:com.ibm.rqm:keyword:");
		} else if (IExecutionElement2.ITEM_TYPE.equals(oslcUri.getItemType())) {
			sb.append("/executionscriptstep/urn:com.ibm.rqm:executionscriptstep:");
		} else if (IExecutionElementResult.ITEM_TYPE.equals(oslcUri.getItemType())) {
			sb.append("/executionelementresult/");
		} else if (IDatapool.ITEM_TYPE.equals(oslcUri.getItemType())) {
			sb.append("/datapool/");
		} else if (ModeledItemTypes.ASSET_CONFIG_ITEM_TYPE.equals(oslcUri.getItemType())) {
			sb.append("/configuration/");
		} else {
			this.getLog().warn(Messages.getClientString("LifecycleManagerUnrecognizedItemType", new Object[]{oslcUri.getItemType()}));
		}
		sb.append(id);
		// The configuration context is carried over only when exactly one value was given. It is
		// appended unencoded, as given.
		Map<String, String[]> paramMap = oslcUri.getRenderParams();
		if (paramMap != null && paramMap.containsKey("oslc_config.context")) {
			// Copy over any configuration parameter
			String[] configurations = paramMap.get("oslc_config.context");
			if (configurations != null && configurations.length == 1) {
				sb.append("?oslc_config.context=" + configurations[0]);
			}
		}
		return URI.create(sb.toString());
	}

	/**
	 * Adds oslc:serviceProvider when the service can compute it. Any failure is ignored, so the
	 * resource is returned without it.
	 */
	protected void addServiceProvider(Resource resource, IOslcServiceUri uri, IOslcService oslcService) {
		Model model = resource.getModel();
		Property property = model.createProperty("http://open-services.net/ns/core#", "serviceProvider");
		try {
			IOslcServiceUri serviceProviderUri = oslcService.getServiceProviderUri(uri);
			Resource serviceProviderResource = model.createResource(serviceProviderUri.toString());
			resource.addProperty(property, serviceProviderResource);
		} catch (Exception e) {
			//  Failures are ignored quietly
		}
	}

	/**
	 * The access control link is emitted under the standard gate: both the property list and
	 * select must be null, empty, or name acp:accessControl.
	 */
	protected void addAccessControl(Resource resource, IOslcServiceUri uri, IOslcService oslcService) throws OslcServiceUriException {
		IOslcPropertyList propertyList = uri.getPropertyList();
		IOslcPropertyList select = uri.getSelect();
		//  Only add access control when it is requested, or when nothing restricts the properties
		if ((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("acp:accessControl")) &&
				(select == null || select.isEmpty() || select.hasProperty("acp:accessControl"))) {
			addAccessControl(resource, uri.getProjectAreaHandle(), oslcService);
		}
	}

	/**
	 * Links the resource to the access-control URI of the project area through acp:accessControl,
	 * without any gate.
	 */
	protected void addAccessControl(Resource resource, IProjectAreaHandle projectArea, IOslcService oslcService) throws OslcServiceUriException {
		IOslcServiceUri accessControlUri = oslcService.createAccessControlUri(projectArea);
		Model model = resource.getModel();
		Resource acResource = model.createResource(accessControlUri.toString());
		Property accessControlProperty = model.createProperty("http://galbenia.net/ns/acp#", "accessControl");
		resource.addProperty(accessControlProperty, acResource);
	}

	/**
	 * Adds one rqm_qm:category reference per live category. Archived categories, and categories
	 * whose type is archived, are skipped.
	 */
	protected void addCategoriesToResource(
			List<ICategoryHandle> categoryHandles,
			Resource resource,
			IRepositoryItemService itemSvc,
			IIntegrationService integrationSvc)
			throws TeamRepositoryException {

		Map<String, String[]> emptyMap = Collections.emptyMap();
		for (ICategoryHandle categoryHandle : categoryHandles) {
			ICategory category;
			// A handle that already carries full state is used as the item, so no extra fetch is
			// needed.
			if (categoryHandle.hasFullState())
				category = (ICategory) categoryHandle;
			else
				category = (ICategory) RepositoryUtils.fetchItem(itemSvc, categoryHandle, IRepositoryItemService.COMPLETE);
			if (category.isArchived()) {
				continue;
			}

			// The URI is built in the category's own project area, using the "category" resource
			// segment and the category UUID.
			IIntegrationServiceURI categoryUri = integrationSvc.createUuidURI(category.getProjectArea(),
					"category",
					category.getItemId(),
					emptyMap);
			ICategoryType categoryType = (ICategoryType) RepositoryUtils.fetchItem(itemSvc, category.getCategoryType(), IRepositoryItemService.COMPLETE);

			if (categoryType.isArchived()) {
				continue;
			}

			Model model = resource.getModel();
			Resource categoryResource = model.createResource(categoryUri.toString());
			Property categoryProperty = model.createProperty("http://galbenia.net/ns/qm/rqm#", "category");
			resource.addProperty(categoryProperty, categoryResource);
		}
	}

	/**
	 * Returns null for a null handle, and also when the item cannot be read or no longer exists,
	 * so callers can treat inaccessible items as having no project area.
	 */
	protected IProjectAreaHandle getProjectArea(IVersionableItemHandle versionableHandle, IRepositoryItemService itemService) throws TeamRepositoryException {
		if (versionableHandle != null) {
			try {
				IVersionableItem versionable = (IVersionableItem) RepositoryUtils.fetchItem(itemService, versionableHandle, IRepositoryItemService.COMPLETE);
				return ProcessAreaRepository.make(itemService).readProjectAreaProperty(versionable.getProcessArea());
			} catch (PermissionDeniedException e) {
				return null;
			} catch (ItemNotFoundException e) {
				return null;
			}
		}
		return null;
	}


	/**
	 * Adds a reference to the workflow state resource, but only when state and resource are not
	 * null, the gate allows the given property name, and the workflow service knows the state.
	 */
	protected void addWorkflowStateProperty(String workflowPropertyFullName, String workflowPropertyNS, String workflowPropertyName, String state, Resource resource, IOslcServiceUri uri, IWorkflowService.WorkflowType workflowType, IIntegrationService integrationSvc, IWorkflowService workflowService, IProcessServerService processService) throws TeamRepositoryException {
		if (state == null || resource == null) {
			return;
		}

		IOslcPropertyList propertyList = uri.getPropertyList();
		IOslcPropertyList select = uri.getSelect();
		Model model = resource.getModel();
		// Standard projection gate. For example, select=dcterms:title alone omits this property,
		// while an empty or absent select keeps it.
		if (
				(propertyList == null || propertyList.isEmpty() || propertyList.hasProperty(workflowPropertyFullName)) &&
						(select == null || select.isEmpty() || select.hasProperty(workflowPropertyFullName)
						)) {

			// States unknown to this project's workflow return null StateInfo and are silently
			// omitted.
			StateInfo stateInfo = workflowService.getStateInfo(uri.getProjectAreaHandle(), workflowType.name(), state);
			if (stateInfo != null) {
				String resourceURI = integrationSvc.createProcessResourceURI(
						uri.getProjectAreaHandle(),
						IntegrationFrameworkConstants.ProcessResourceType.workflowstate,
						new String[]{
								stateInfo.getWorkflowId(),
								stateInfo.getId()
						});
				Resource stateResource = model.createResource(resourceURI);
				Property hasWorkflowStateProp = model.createProperty(workflowPropertyNS, workflowPropertyName);
				resource.addProperty(hasWorkflowStateProp, stateResource);
			}
		}
	}

	/**
	 * Fixes the property to rqm_process:hasWorkflowState in the process namespace and delegates.
	 */
	protected void addHasWorkflowStateProperty(String state, Resource resource, IOslcServiceUri uri, IWorkflowService.WorkflowType workflowType, IIntegrationService integrationSvc, IWorkflowService workflowService, IProcessServerService processService) throws TeamRepositoryException {
		addWorkflowStateProperty("rqm_process:hasWorkflowState", //full name
				"http://galbenia.net/xmlns/prod/jazz/rqm/process/1.0/", "hasWorkflowState", //prop URI
				state, resource, uri, workflowType, integrationSvc, workflowService, processService);
	}

	/**
	 * Null-safe wrapper that reads the state id from a stateful item.
	 */
	protected void addHasWorkflowStateProperty(IStatefulItem item, Resource resource, IOslcServiceUri uri, IWorkflowService.WorkflowType workflowType, IIntegrationService integrationSvc, IWorkflowService workflowService, IProcessServerService processService) throws TeamRepositoryException {
		if (item == null || resource == null) {
			return;
		}
		addHasWorkflowStateProperty(item.getState(), resource, uri, workflowType, integrationSvc, workflowService, processService);
	}

	/**
	 * Adds rqm_process:hasPriority. A blank priority id adds nothing, and an unknown id falls back
	 * to the project's default priority.
	 */
	protected void addHasPriorityProperty(String priorityId, Resource resource, IOslcServiceUri uri, IIntegrationService integrationSvc, IArtifactPriorityConfigRestService priorityConfigRestSvc, IProcessServerService processService) throws TeamRepositoryException {
		if (priorityId == null || priorityId.trim().length() <= 0) {
			return;
		}

		Model model = resource.getModel();
		IOslcPropertyList propertyList = uri.getPropertyList();
		IOslcPropertyList select = uri.getSelect();

		// Only add the priority when it is requested, or when nothing restricts the properties
		if (
				(propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("rqm_process:hasPriority"))
						&&
						(select == null || select.isEmpty() || select.hasProperty("rqm_process:hasPriority"))) {

			IArtifactPriorityConfigRestService.ParamsGetConfig params = new IArtifactPriorityConfigRestService.ParamsGetConfig();
			params.projectArea = uri.getProjectAreaHandle().getItemId().getUuidValue();
			params.id = priorityId;
			params.isNullReturnSupported = true;

			// isNullReturnSupported lets the service return null for an unknown id instead of
			// failing. That null is what triggers the fallback.
			ArtifactPriorityDTO priority = priorityConfigRestSvc.getArtifactPriority(params);
			if (priority == null) {
				// Fall back to the default priority
				priority = priorityConfigRestSvc.getDefaultPriority(params);
				// The warning records both the rejected id and the default that replaced it, which
				// is null when the project has no default.
				this.getLog().warn(Messages.getClientString("LifecycleManagerReassignInvalidPriorityId", new Object[]{priorityId, priority == null ? null : priority.getId()}));
			}

			if (priority != null) {
				String resourceURI = integrationSvc.createProcessResourceURI(
						uri.getProjectAreaHandle(),
						IntegrationFrameworkConstants.ProcessResourceType.priority,
						new String[]{priority.getId()});
				Resource priorityResource = model.createResource(resourceURI);
				Property hasPriorityStateProp = model.createProperty("http://galbenia.net/xmlns/prod/jazz/rqm/process/1.0/", "hasPriority");
				resource.addProperty(hasPriorityStateProp, priorityResource);
			}
		}

	}

	/**
	 * Adds rqm_qm:copiedFrom and rqm_qm:copiedRoot, each under its own gate. Each points at the
	 * source artifact, either by reference or inline when nested properties were requested.
	 */
	protected void addCopiedFromAndCopiedRootProperties(IVersionableItem item, Resource resource, IOslcServiceUri uri, boolean includeReifications, IItemType itemType, IRepositoryItemService itemService, IOslcService oslcService) throws TeamRepositoryException {
		IOslcPropertyList propertyList = uri.getPropertyList();
		IOslcPropertyList select = uri.getSelect();

		if (resource != null) {
			Model model = resource.getModel();
			IOslcLifecycleManager lifecycleManager = oslcService.getLifecycleManager(itemType);
			
			// The query object searches the current project and the non-PLE projects, so a copy
			// source in another project area can still be found.
			QueryEachNonPLEProjectPlusCurrent eachNonPLEProject = new QueryEachNonPLEProjectPlusCurrent(
                    (IQueryService) getService(IQueryService.class), 
                    (IRepositoryItemService) getService(IRepositoryItemService.class), 
                    (IConfigurationAwareRepositoryItemService) getService(IConfigurationAwareRepositoryItemService.class), 
                    (ISettingsService) getService(ISettingsService.class), 
                    (IQualityManagerConfigurationService) getService(IQualityManagerConfigurationService.class),
                    uri.getProjectAreaHandle());

			if ((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:copiedFrom")) &&
					(select == null || select.isEmpty() || select.hasProperty("rqm_qm:copiedFrom"))) {
				// A source that cannot be found adds nothing.
				TestArtifact artifactCopiedFrom = eachNonPLEProject.findItem(item.getCopiedFrom());
				if (artifactCopiedFrom != null) {
                    try {
                        IProjectAreaHandle sourceProjectArea = artifactCopiedFrom.getProjectArea();
                        if (sourceProjectArea != null) {
                            IOslcProperty copiedFromProperty = propertyList == null ? null : propertyList.getProperty("rqm_qm:copiedFrom");
                            IOslcPropertyList nestedProperties = copiedFromProperty == null ? null : copiedFromProperty.getNestedProperties();
                            IOslcProperty copiedFromSelect = select == null ? null : select.getProperty("rqm_qm:copiedFrom");
                            IOslcPropertyList nestedSelects = copiedFromSelect == null ? null : copiedFromSelect.getNestedProperties();
                            Property copiedFromProp = model.createProperty("http://galbenia.net/ns/qm/rqm#", "copiedFrom");
                            
                            IOslcServiceUri copiedFromUri = oslcService.createResourceUri(sourceProjectArea, itemType, artifactCopiedFrom.versionableItem().getItemId());
                            Resource copiedFromResource = null;
                            // Without nested properties or selects, only a reference URI is added.
                            // Otherwise the source is read through the item type's lifecycle
                            // manager with those nested lists, and its whole model is merged into
                            // this one.
                            if (nestedProperties == null && nestedSelects == null) {
                                copiedFromResource = model.createResource(copiedFromUri.toString());
                            } else {
                            	copiedFromUri.setPropertyList(nestedProperties);
                            	copiedFromUri.setSelect(nestedSelects);
                            	// The nested read runs with the caller's reification setting.
                            	// Permission failures in this block are logged as warnings and the
                            	// property is left out.
                            	copiedFromResource = (Resource) lifecycleManager.read(copiedFromUri, includeReifications);
                            	model.add(copiedFromResource.getModel());
                            }
                            resource.addProperty(copiedFromProp, copiedFromResource);
                        }
                    } catch (PermissionDeniedException e) {
                        this.getLog().warn("Permission denied for copied root artifact: " + item.getCopiedFrom() + " referenced by artifact: " + item, e);
                    }
				}
			}
			if ((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:copiedRoot")) &&
					(select == null || select.isEmpty() || select.hasProperty("rqm_qm:copiedRoot"))) {
				TestArtifact artifactCopiedRoot = eachNonPLEProject.findItem(item.getCopiedRoot());
				if (artifactCopiedRoot != null) {
                    try {
                        IProjectAreaHandle sourceProjectArea = artifactCopiedRoot.getProjectArea();
                        if (sourceProjectArea != null) {
                            IOslcProperty copiedRootProperty = propertyList == null ? null : propertyList.getProperty("rqm_qm:copiedRoot");
                            IOslcPropertyList nestedProperties = copiedRootProperty == null ? null : copiedRootProperty.getNestedProperties();
                            IOslcProperty copiedRootSelect = select == null ? null : select.getProperty("rqm_qm:copiedRoot");
                            IOslcPropertyList nestedSelects = copiedRootSelect == null ? null : copiedRootSelect.getNestedProperties();
                            Property copiedRootProp = model.createProperty("http://galbenia.net/ns/qm/rqm#", "copiedRoot");
                            
                            IOslcServiceUri copiedRootUri = oslcService.createResourceUri(sourceProjectArea, itemType, artifactCopiedRoot.versionableItem().getItemId());
                            Resource copiedRootResource = null;
                            if (nestedProperties == null && nestedSelects == null) {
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
                        this.getLog().warn("Permission denied for copied root artifact: " + item.getCopiedRoot() + " referenced by artifact: " + item, e);
                    }
				}
			}
		}
	}

	/**
	 * Gets the workflow state id from the request's resource
	 * 
	 * @return null if there is no valid state specified in the resource - otherwise
	 *         the state id
	 * @throws TeamRepositoryException
	 */
	protected String getWorkflowStateId(IOslcServiceUri uri, Model model, Resource resource, IWorkflowService.WorkflowType workflowType, IWorkflowService workflowService) throws TeamRepositoryException {
		// Returns the requested workflow state id, or null when the property is absent or names a
		// state this project's workflow does not know.
		String stateId = null;

		Property p = model.createProperty("http://galbenia.net/xmlns/prod/jazz/rqm/process/1.0/", "hasWorkflowState");
		List<Statement> hasWorkflowStateStmts = model.listStatements(resource, p, (RDFNode) null).toList();
		if (hasWorkflowStateStmts.size() > 0) {
			// A second hasWorkflowState statement is rejected rather than one being picked.
			if (hasWorkflowStateStmts.size() > 1) {
				throw new OslcInvalidXMLException("Only one instance of property allowed: hasWorkflowState");
			}

			Statement hasWorkflowStateStmt = hasWorkflowStateStmts.get(0);

			try {
				Resource workflowStateResource = hasWorkflowStateStmt.getObject().asResource();

				if (workflowStateResource.isURIResource()) {
					// a uri was specified, getting the id from the resource uri
					// e.g.
					// oslc:resource="http://localhost:9443/qm/service/.../workflow-states/400a7632-2119-4c52-9921-e30042116e57"

					String stateUri = workflowStateResource.getURI();
					// For a URI, the id is the last path segment. For example,
					// ".../workflow-states/abc" gives "abc".
					int index = stateUri.lastIndexOf("/");
					if (index > -1) {
						stateId = stateUri.substring(index + 1);
					}
				} else {
					// resource was specified in service, getting the id from
					// the dcterms identifier

					Property idProperty = model.createProperty("http://purl.org/dc/terms/", "identifier");
					StmtIterator iter = model.listStatements(workflowStateResource, idProperty, (RDFNode) null);
					if (!iter.hasNext()) {
						throw new OslcInvalidXMLException("rqm_process:WorkflowState is missing a dcterms:identifier property");
					}
					stateId = iter.next().getString();
				}

				// make sure the returned id is a valid state
				if (stateId != null && !workflowService.isValidState(uri.getProjectAreaHandle(), workflowType.name(), stateId)) {
					// An id that the workflow service rejects is dropped to null rather than
					// reported, so the caller keeps its current state.
					stateId = null;
				}
			} catch (Exception e) {
				// Parse failures, including a blank node without dcterms:identifier, are rewrapped
				// with this message.
				throw new OslcInvalidXMLException("rqm_process:hasWorkflowState properties must either provide a resource URL or an inline rqm_process:WorkflowState resource with a dcterms:identifier.", e);
			}
		}

		return stateId;
	}

	/**
	 * Gets the priority id from the request's resource
	 * 
	 * @return the priority id or null if the resource did not have a priority
	 *         value specified
	 * @throws TeamRepositoryException
	 */
	protected String getPriorityId(IOslcServiceUri uri, Model model, Resource resource, IArtifactPriorityConfigRestService priorityConfigRestSvc) throws TeamRepositoryException {
		// Same extraction as getWorkflowStateId, but the id is not validated. The priority service
		// decides later whether it exists.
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
					// a uri was specified, getting the id from the resource uri
					// e.g.
					// rqm_process:hasPriority rdf:resource="http://localhost:9443/qm/service/.../oslc/priorities/Unassigned"

					String priorityUri = priorityResource.getURI();
					// For example, ".../priorities/Unassigned" gives "Unassigned".
					int index = priorityUri.lastIndexOf("/");
					if (index > -1) {
						priorityId = priorityUri.substring(index + 1);
					}
				} else {
					// resource was specified in service, getting the id from
					// the dcterms identifier

					Property idProperty = model.createProperty("http://purl.org/dc/terms/", "identifier");
					StmtIterator iter = model.listStatements(priorityResource, idProperty, (RDFNode) null);
					if (!iter.hasNext()) {
						throw new OslcInvalidXMLException("rqm_process:Priority is missing a dcterms:identifier property");
					}
					priorityId = iter.next().getString();
				}
			} catch (Exception e) {
				throw new OslcInvalidXMLException("rqm_process:hasPriority properties must either provide a resource URL or an inline rqm_process:Priority resource with a dcterms:identifier.", e);
			}

		}

		return priorityId;
	}

	/**
	 * Resolves a team area from the UUID after the last '/' of the URL. Any failure is logged and
	 * returns null, including a bad UUID, a missing item or a team area from another project area.
	 */
	protected ITeamAreaHandle getTeamArea(String url, IProjectAreaHandle expectedProjectArea, IRepositoryItemService itemSvc) {
		if (url == null) {
			return null;
		}

		try {
			// A URL ending in '/' gives an empty UUID string, which UUID.valueOf rejects, so the
			// result is null with a warning.
			int index = url.lastIndexOf("/") + 1;
			String uuid = url.substring(index, url.length());
			ITeamAreaHandle handle = (ITeamAreaHandle) ITeamArea.ITEM_TYPE.createItemHandle(UUID.valueOf(uuid), null);
			ITeamArea teamArea = (ITeamArea) RepositoryUtils.fetchItem(itemSvc, handle, IRepositoryItemService.COMPLETE);
			
			// The team area must belong to the expected project area. The exception thrown here is
			// caught below like the other failures.
			if (!teamArea.getProjectArea().getItemId().equals(expectedProjectArea.getItemId())) {
				throw new IntegrationServiceURIException("Team area does not belong to the expected project area (" + expectedProjectArea.getItemId().getUuidValue() + ").");
			}

			return teamArea;
		} catch (Exception e) {
			getLog().warn(Messages.getClientString("LifecycleManagerInvalidTeamAreaURL", new Object[]{url}), e);
		}

		return null;
	}

	/**
	 * Reads process:teamArea from the request. Only a URI object is considered. A blank node, or a
	 * team area that cannot be resolved, yields null, the latter with a warning.
	 */
	protected ITeamAreaHandle getTeamArea(IOslcServiceUri uri, Resource resource, Model model, IRepositoryItemService itemService) throws TeamRepositoryException {

		Property p = model.createProperty("http://galbenia.net/ns/process#", "teamArea");
		List<Statement> teamAreaStatement = model.listStatements(resource, p, (RDFNode) null).toList();

		if (teamAreaStatement.size() > 0) {
			if (teamAreaStatement.size() > 1) {
				throw new OslcInvalidXMLException("Only one instance of property allowed: teamArea");
			}

			Statement stmt = teamAreaStatement.get(0);
			RDFNode teamAreaObject = stmt.getObject();
			if (teamAreaObject.isURIResource()) {
				// a uri was specified, getting the id from the resource uri
				String teamAreaUriStr = teamAreaObject.asResource().getURI();
				ITeamAreaHandle teamAreaHandle = getTeamArea(teamAreaUriStr, uri.getProjectAreaHandle(), itemService);

				if(teamAreaHandle != null) {
					return teamAreaHandle;
				} else {
					getLog().warn(Messages.getClientString("LifecycleManagerTeamAreaNotFound", new Object[]{teamAreaUriStr, resource.getURI()}));
				}
			}
		}

		return null;
	}
	
	/**
	 * Adds process:projectArea under the standard gate, using the URI the process service reports
	 * for the URI's project area.
	 */
	protected void addProjectAreaToResource(IOslcServiceUri uri, Resource resource, IProcessServerService processService) throws TeamRepositoryException {
		IOslcPropertyList propertyList = uri.getPropertyList();
		IOslcPropertyList select = uri.getSelect();
		if ((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("process:projectArea")) &&
			(select == null || select.isEmpty() || select.hasProperty("process:projectArea"))) {
			Model model = resource.getModel();
			Property property = model.createProperty("http://galbenia.net/ns/process#", "projectArea");
			IProjectAreaHandle projectAreaHandle = uri.getProjectAreaHandle();
			String projectAreaUri = processService.getURIForProcessArea(projectAreaHandle);
			Resource projectAreaResource = model.createResource(projectAreaUri);
			resource.addProperty(property, projectAreaResource);
		}
	}
	
	/**
	 * Adds oslc_config:component under the gate, and only when the OSLC service returns a
	 * component URI for the item.
	 */
	protected void addComponentToResource(IOslcServiceUri uri, Resource resource, IItemHandle itemHandle) throws TeamRepositoryException {

		final IOslcPropertyList propertyList = uri.getPropertyList();
		final IOslcPropertyList select = uri.getSelect();
		if ((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("oslc_config:component")) &&
			(select == null || select.isEmpty() || select.hasProperty("oslc_config:component"))) {
			final String componentUri = getOslcService().getComponentUri(itemHandle);
			if (componentUri != null) {
				Model model = resource.getModel();
				final Property p = model.createProperty("http://open-services.net/ns/config#", "component");
				resource.addProperty(p, model.createResource(componentUri));
			}
		}
	}
	
	/**
	 * Adds process:teamArea under the gate, only for a handle that is a team area. A project-area
	 * handle or null adds nothing.
	 */
	protected void addTeamAreaToResource(IOslcServiceUri uri, IProcessAreaHandle teamAreaHandle, Resource resource, IProcessServerService processService) throws TeamRepositoryException {
		IOslcPropertyList propertyList = uri.getPropertyList();
		IOslcPropertyList select = uri.getSelect();
		if ((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("process:teamArea")) &&
			(select == null || select.isEmpty() || select.hasProperty("process:teamArea"))) {
			if (teamAreaHandle != null && teamAreaHandle.getItemType().equals(ITeamArea.ITEM_TYPE)) {
				String teamAreaUri = processService.getFixedURIForProcessArea(teamAreaHandle);
				Model model = resource.getModel();
				Resource teamAreaResource = model.createResource(teamAreaUri);
				Property property = model.createProperty("http://galbenia.net/ns/process#", "teamArea");
				resource.addProperty(property, teamAreaResource);
			}
		}
	}
	
	
	/**
	 * Gated form for acc:accessContext. createResourceShapeResource calls it with the shape URI.
	 */
	protected void addProjectAccessContextToResource(IOslcServiceUri uri, Resource resource, IProcessServerService processService) throws TeamRepositoryException {
		IOslcPropertyList propertyList = uri.getPropertyList();
		IOslcPropertyList select = uri.getSelect();
		if ((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("acc:accessContext")) &&
			(select == null || select.isEmpty() || select.hasProperty("acc:accessContext"))) {
			IProjectAreaHandle projectAreaHandle = uri.getProjectAreaHandle();
			addProjectAccessContextToResource(projectAreaHandle, resource, processService);
		}
	}
	
	/**
	 * Ungated form: links the resource to the access-context URI the process service builds from
	 * the project UUID.
	 */
	protected void addProjectAccessContextToResource(IProjectAreaHandle projectArea, Resource resource, IProcessServerService processService) throws TeamRepositoryException {		
		String accUri = processService.getAccUriForProject(projectArea.getItemId().getUuidValue());
		Model model = resource.getModel();
		Resource accResource = model.createResource(accUri);
		Property property = model.createProperty("http://open-services.net/ns/core/acc#", "accessContext");
		resource.addProperty(property, accResource);
	}
			
	/**
	 * Writes the item's custom attribute values, each under the gate for its prefixed name. It
	 * then writes enumerated values without a gate, and registers the namespace prefix only when
	 * something was written.
	 */
	protected void addCustomAttributeToResource(ICustomAttributeItem item, IOslcServiceUri uri, Resource resource, IRepositoryItemService itemService) throws TeamRepositoryException {
		
		IOslcPropertyList propertyList = uri.getPropertyList();
		IOslcPropertyList select = uri.getSelect();
		
		Model model = resource.getModel();
		// The prefix is the one the model already uses for the shape namespace, or the default
		// project-specific prefix.
		String customAttributeNSPrefix = getResourceShapeNSPrefix(uri, model);
		String customAttributeNS = getResourceShapeNameSpace(uri);
		
		Set<String> customAttrPropsSet = getCustomAttrPropsSet(uri, model);

		Map<String, CustomAttribute> attributesMap = new HashMap<>(customAttrPropsSet.size());
		
		// The length of "prefix:" is used to strip each key back to the identifier. For example,
		// prefix "p" with key "p:Cost" leaves "Cost".
		int prefixLength = (customAttributeNSPrefix + ":").length();
		boolean hasCustomAttribute = false;
		
		for (String attPropKey : customAttrPropsSet) {
			// Only attributes allowed by both the property list and select are written.
			if ((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty(attPropKey)) &&
				(select == null || select.isEmpty() || select.hasProperty(attPropKey))) {
				
				
				// Lookup custom attribute by name
				CustomAttribute attribute = null;
				
				// The map is keyed by OSLC identifier, so it matches the stripped key. Archived
				// attributes are never added to it.
				if (attributesMap.isEmpty()) {
					// Only fetch all custom attributes if we have one or more that match the propertyList or the select. 
					for (ICustomAttributeHandle attributeH : item.getCustomAttributes()) {
						CustomAttribute a = (CustomAttribute)itemService.fetchItem(attributeH, null);
						if (!a.isArchived()) {
							attributesMap.put(CustomAttributeUtil.generateValidOSLCIdentifier(a.getName()) , a);
						}
					}
				}
				
				String attributeNameAsId = attPropKey.substring(prefixLength);
				attribute = attributesMap.get(attributeNameAsId);
				
				if (attribute != null) {
					// Type 1 becomes a plain literal, 2 an xsd:integer, and 3 a dateTime converted
					// from the stored Timestamp. Any other type is written as its string form.
					int type = attribute.getType().getValue();
					Object value = item.getValue(attribute);
					Property attributeProp = model.createProperty(customAttributeNS, attributeNameAsId);
					// 1: small string, 2: integer, 3: timestamp
					if (type == 1) {
						Literal attributeLiteral = model.createLiteral(value.toString());
						resource.addLiteral(attributeProp, attributeLiteral);
					} else if (type == 2) {
						Literal attributeLiteral = model.createTypedLiteral(value, XSDDatatype.XSDinteger);
						resource.addLiteral(attributeProp, attributeLiteral);
					} else if (type == 3) {
						resource.addLiteral(attributeProp, TimeUtils.resolveCalendar((Timestamp)value));
					} else {
						resource.addLiteral(attributeProp, value.toString());
					}
					
					if (!hasCustomAttribute) {
						hasCustomAttribute = true;
					}
				}
			}
		}

		// Enumerated values come from value items. Each is written under its attribute's
		// identifier, skipping archived attributes, and regardless of the projection gate.
		if (item instanceof IEnumeratedCustomAttributeItem) {
			IEnumeratedCustomAttributeItem enumItem = (IEnumeratedCustomAttributeItem) item;
			List<ICustomAttributeValueHandle> valueHandles = enumItem.getEnumeratedCustomAttributeValues();

			for (ICustomAttributeValueHandle valueHandle : valueHandles) {
				ICustomAttributeValue value = (ICustomAttributeValue) itemService.fetchItem(valueHandle, IRepositoryItemService.COMPLETE);
				CustomAttribute attribute = (CustomAttribute) itemService.fetchItem(value.getCustomAttribute(), IRepositoryItemService.COMPLETE);
			
				if (!attribute.isArchived()) {
					Property attributeProp = model.createProperty(customAttributeNS, CustomAttributeUtil.generateValidOSLCIdentifier(attribute.getName()));
					resource.addLiteral(attributeProp, value.getName());
					if (!hasCustomAttribute) {
						hasCustomAttribute = true;
					}
				}
			}
		}
		
		// The prefix is registered only when needed, so responses without custom attributes carry
		// no extra namespace declaration.
		if (hasCustomAttribute) {
			model.setNsPrefix(customAttributeNSPrefix, customAttributeNS);
		}
	}
	
	/**
	 * A failing settings lookup is logged and treated as PLE disabled.
	 */
	protected boolean isPLEEnabledInProjectArea(IOslcServiceUri uri) {
		boolean isPleEnabledOnProjArea = false;
		IProjectAreaHandle projAreaH = uri.getProjectAreaHandle();
		try {
			isPleEnabledOnProjArea = getService(ISettingsService.class).isPLEMultiStreamEnabled(projAreaH);
		} catch (TeamRepositoryException e) {
			getLog().error(Messages.getClientString("LifecycleManagerProjectPLECheckError"), e);
		}

		return isPleEnabledOnProjArea;
	}
	
	/**
	 * Fine-grained configuration counts as enabled only when the project has PLE and the server
	 * setting is on.
	 */
	protected boolean isFgcEnabled(IOslcServiceUri uri) {
		boolean isFgcEnabled = false;
	
		if (isPLEEnabledInProjectArea(uri)) {
			isFgcEnabled = getService(ISettingsService.class).isQMFGCEnabled();
		}
		
		return isFgcEnabled;
	}
	
	/**
	 * Turns the request's custom attribute statements into a JSON array of attribute values.
	 * Attributes missing from the project are created as non-required attributes, and the result
	 * is null when nothing was collected.
	 */
	protected String getCustomAttributeJSON(IOslcServiceUri uri, Model model, Resource resource, ItemScope scope, ICustomAttributeRestService attrRestSvc, Set<String> customAttrPropsSet) throws TeamRepositoryException {
		JSONArray jsonArray = new JSONArray();
	
		String customAttributeNSPrefix = getResourceShapeNSPrefix(uri, model);
		String customAttributeNS = getResourceShapeNameSpace(uri);
		// The same prefix stripping as in addCustomAttributeToResource maps each known key to the
		// local name in the shape namespace.
		int prefixLength = (customAttributeNSPrefix + ":").length();
		
		for (String attributeKey : customAttrPropsSet) {
			String attributeName = attributeKey.substring(prefixLength);
			Property p = model.createProperty(customAttributeNS, attributeName);
			List<Statement> attrStmts = model.listStatements(resource, p, (RDFNode) null).toList();

			if (attrStmts.size() > 0) {
				// More than one value for an attribute fails the request.
				if (attrStmts.size() > 1) {
					throw new OslcInvalidXMLException("Only one instance of property allowed: " + attributeName);
				}

				try {
					Statement stmt = attrStmts.get(0);
					
					Literal literal = null; 
					try {
						// A non-literal object, such as a resource reference, is skipped with a
						// warning instead of failing.
						literal =  stmt.getObject().asLiteral();
					} catch (Exception e) {
						getLog().warn(Messages.getClientString("LifecycleManagerCustomAttributeNotLiteral", new Object[]{attributeKey, getResourceType()}));
						continue;
					}
					
					String dataTypeURI = literal.getDatatypeURI();
					String value = literal.getString();
					
					String type = null;
	                // The datatype picks the attribute type: xsd:string is small string,
	                // xsd:integer or xsd:int is integer, xsd:dateTime is timestamp, and any other
	                // datatype is medium string.
	                if ("http://www.w3.org/2001/XMLSchema#string".equals(dataTypeURI)) {
	                    type = CustomAttributeType.SMALL_STRING_LITERAL.getName();
	                } else if ("http://www.w3.org/2001/XMLSchema#integer".equals(dataTypeURI) || "http://www.w3.org/2001/XMLSchema#int".equals(dataTypeURI)) {
		                    type = CustomAttributeType.INTEGER_LITERAL.getName();
	                } else if ("http://www.w3.org/2001/XMLSchema#dateTime".equals(dataTypeURI)) {
	                    type = CustomAttributeType.TIMESTAMP_LITERAL.getName();
	                } else {
	                    //Assume all other unsupported literal types are medium strings
	                	type = CustomAttributeType.MEDIUM_STRING_LITERAL.getName();
	                }

					if (value == null) {
						value = "";	// may receive empty value for a custom attribute
					}
					
					try {
						// Attribute lookup and creation run only when the name and type are set
						// and the type name is valid. Otherwise the attribute is skipped with a
						// debug message.
						if (RestUtils.isParameterSet(attributeName) && RestUtils.isParameterSet(type) && CustomAttributeType.getByName(type) != null) {
							
							ICustomAttributeRestService.ParamsGetCustomAttributes getParams = new ICustomAttributeRestService.ParamsGetCustomAttributes();
							getParams.processAreaUUID = uri.getProjectAreaHandle().getItemId();
							getParams.name = attributeName;
							getParams.scope = scope.getName();
							getParams.includeArchived = true;
							// The lookup includes archived attributes, so an archived one is found
							// and skipped instead of being created again under the same name.
							ICustomAttribute attribute = attrRestSvc.getCustomAttribute(getParams);
							if (attribute != null) {
								if (attribute.isArchived()) {
									getLog().debug("Skipping processing of archived custom attribute <" + attributeName + ">.");
									continue;
								}
							} else {
								// A new attribute is created with the type inferred from the
								// literal and required false.
								ICustomAttributeRestService.ParamsPostCustomAttribute postParams = new ICustomAttributeRestService.ParamsPostCustomAttribute();
								postParams.processArea = uri.getProjectAreaHandle().getItemId().getUuidValue();
								postParams.newCustomAttribute = true;
								postParams.name = attributeName;
								postParams.scope = scope.getName();
								postParams.type = type;
								postParams.required = false;
								attribute = attrRestSvc.postCustomAttribute(postParams);
							}
							// The JSON entry carries the attribute, the inferred type and the
							// value. A null value was replaced with "" above.
							jsonArray.add(OslcUtils.attributeToJSON(attribute, type, value));
						} else {
							getLog().debug("Skipping custom attribute <" + attributeName + "> unable to find all required information.");
						}
					} catch (Exception e) {
						// Failures while looking up or creating an attribute are logged per
						// attribute, so the other attributes still go through.
						getLog().warn(Messages.getClientString("LifecycleManagerCustomAttributeProcessError", new Object[]{attributeName}), e);
					}
					
				} catch (Exception e) {
					throw new OslcInvalidXMLException("Can not resolve custom attribute whose identifier is " + attributeName, e); 
				}
			}
		}

		// Null, not an empty array, signals that no custom attributes were sent.
		return jsonArray.size() > 0 ? jsonArray.toString() : null;
	}
    
    /**
     * Writes one inline rqm_qm:E-Signature resource per record, under the gate for
     * rqm_qm:eSignature.
     */
    protected void addESignatureToResource(List<ESignatureRecord> esig, IOslcServiceUri uri, Resource resource, IOslcService oslcService,
            IProcessServerService processService) throws TeamRepositoryException {
        
        IOslcPropertyList propertyList = uri.getPropertyList();
        IOslcPropertyList select = uri.getSelect();
        if (!((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:eSignature"))
                && (select == null || select.isEmpty() || select.hasProperty("rqm_qm:eSignature")))) {
            return;
        }
        
        Model model = resource.getModel();
        
        if (esig == null || esig.isEmpty()) {
            return;
        }
        
        String signatureShapeUri = createLocalResourceShapeUri(oslcService, uri, "E-Signature");
        
        // Records are walked from last to first while the title number counts down. For three
        // records, the third is written first and titled "E-Signature_3", and the first is titled
        // "E-Signature_1".
        for (int i = esig.size(); i > 0; i--) {
            
            ESignatureRecord esigRecord = esig.get(i - 1);
            
            // Local URI of the form request URI + "#" + helper type name + "/" + record UUID, from
            // createLocalResourceUri.
            String localResourceUri = createLocalResourceUri(uri, ESignatureRecord.HELPER_TYPE.getName(), esigRecord.getInternalId().getUuidValue());
            Resource eSignature = model.createResource(localResourceUri);
            
            eSignature.addProperty(RDF.type, model.createResource("http://galbenia.net/ns/qm/rqm#E-Signature"));
            
            eSignature.addProperty(model.createProperty("http://open-services.net/ns/core#", "instanceShape"), model.createResource(signatureShapeUri));
            
            addServiceProvider(eSignature, uri, oslcService);
            addProjectAreaToResource(uri, eSignature, processService);
            
            addContributorToResource(eSignature, model, model.createProperty("http://purl.org/dc/terms/", "creator"), esigRecord.getSigner());
            eSignature.addLiteral(model.createProperty("http://purl.org/dc/terms/", "created"), TimeUtils.resolveCalendar(esigRecord.getSigned()));
            
            // action, reason and comment are added only when they are not empty.
            eSignature.addProperty(model.createProperty("http://purl.org/dc/terms/", "title"), "E-Signature_" + i);
            
            if (esigRecord.getAction() != null && !esigRecord.getAction().isEmpty()) {
                eSignature.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#", "action"), esigRecord.getAction());
            }
            
            if (esigRecord.getReason() != null && !esigRecord.getReason().isEmpty()) {
                eSignature.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#", "reason"), esigRecord.getReason());
            }
            
            if (esigRecord.getComment() != null && !esigRecord.getComment().isEmpty()) {
                eSignature.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#", "comment"), esigRecord.getComment());
            }
            
            resource.addProperty(model.createProperty("http://galbenia.net/ns/qm/rqm#", "eSignature"), eSignature);
        }
    }
    
    /**
     * Adds a boolean rqm_qm:isLocked under the standard gate.
     */
    protected void addIsLockedToResource(boolean isLocked, IOslcServiceUri uri, Resource resource) {
        
        IOslcPropertyList propertyList = uri.getPropertyList();
        IOslcPropertyList select = uri.getSelect();
        if (!((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:isLocked"))
                && (select == null || select.isEmpty() || select.hasProperty("rqm_qm:isLocked")))) {
            return;
        }
        
        Model model = resource.getModel();
        
        Property isLockedProperty = model.createProperty("http://galbenia.net/ns/qm/rqm#", "isLocked");
        resource.addLiteral(isLockedProperty, isLocked);
        
    }
    
    /**
     * Declares the eight script-step counter properties as hidden, read-only, required integers
     * with translated titles.
     */
    protected void createResourceShapeForScriptStepCounters(IOslcServiceUri uri, Resource resourceShapeResource) {
        
        createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:scriptStepCountAttempted", "http://open-services.net/ns/core#Exactly-one", true,
                "http://www.w3.org/2001/XMLSchema#integer", null, null, true);
        
        createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:scriptStepCountBlocked", "http://open-services.net/ns/core#Exactly-one", true,
                "http://www.w3.org/2001/XMLSchema#integer", null, null, true);
        
        createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:scriptStepCountDeferred", "http://open-services.net/ns/core#Exactly-one", true,
                "http://www.w3.org/2001/XMLSchema#integer", null, null, true);
        
        createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:scriptStepCountFailed", "http://open-services.net/ns/core#Exactly-one", true,
                "http://www.w3.org/2001/XMLSchema#integer", null, null, true);
        
        createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:scriptStepCountInconclusive", "http://open-services.net/ns/core#Exactly-one", true,
                "http://www.w3.org/2001/XMLSchema#integer", null, null, true);
        
        createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:scriptStepCountPassed", "http://open-services.net/ns/core#Exactly-one", true,
                "http://www.w3.org/2001/XMLSchema#integer", null, null, true);
        
        createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:scriptStepCountPermFailed", "http://open-services.net/ns/core#Exactly-one", true,
                "http://www.w3.org/2001/XMLSchema#integer", null, null, true);
        
        createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:scriptStepCount", "http://open-services.net/ns/core#Exactly-one", true,
                "http://www.w3.org/2001/XMLSchema#integer", null, null, true);
    }
    
    /**
     * Declares only the total rqm_qm:scriptStepCount property.
     */
    protected void createResourceShapeForScriptStepCount(final IOslcServiceUri uri, final Resource resourceShapeResource) {
        createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:scriptStepCount", "http://open-services.net/ns/core#Exactly-one", true,
                "http://www.w3.org/2001/XMLSchema#integer", null, null, true);
    }
    
    /**
     * Writes the total and then each counter, each checked separately against the property list
     * and select.
     */
    protected void addScriptStepCountersToResource(IOslcServiceUri uri, final Resource execution, final int total, final int countAttempted,
            final int countBlocked, final int countDeferred, final int countFailed, final int countInconclusive, final int countPassed,
            final int countPermFailed) throws TeamRepositoryException {
        
        // The total shares its gate helper with addScriptStepCountToResource, so both entry points
        // write it the same way.
        addScriptStepCountTotalToResource(uri, execution, total);
        
        if (shouldAddPropertyToResource(uri, execution, "rqm_qm:scriptStepCountAttempted")) {
            Model model = execution.getModel();
            Property scriptStepCountAttemptedProperty = model.createProperty("http://galbenia.net/ns/qm/rqm#", "scriptStepCountAttempted");
            execution.addLiteral(scriptStepCountAttemptedProperty, countAttempted);
        }
        
        if (shouldAddPropertyToResource(uri, execution, "rqm_qm:scriptStepCountBlocked")) {
            Model model = execution.getModel();
            Property scriptStepCountBlockedProperty = model.createProperty("http://galbenia.net/ns/qm/rqm#", "scriptStepCountBlocked");
            execution.addLiteral(scriptStepCountBlockedProperty, countBlocked);
        }
        
        if (shouldAddPropertyToResource(uri, execution, "rqm_qm:scriptStepCountDeferred")) {
            Model model = execution.getModel();
            Property scriptStepCountDeferredProperty = model.createProperty("http://galbenia.net/ns/qm/rqm#", "scriptStepCountDeferred");
            execution.addLiteral(scriptStepCountDeferredProperty, countDeferred);
        }
        
        if (shouldAddPropertyToResource(uri, execution, "rqm_qm:scriptStepCountFailed")) {
            Model model = execution.getModel();
            Property scriptStepCountFailedProperty = model.createProperty("http://galbenia.net/ns/qm/rqm#", "scriptStepCountFailed");
            execution.addLiteral(scriptStepCountFailedProperty, countFailed);
        }
        
        if (shouldAddPropertyToResource(uri, execution, "rqm_qm:scriptStepCountInconclusive")) {
            Model model = execution.getModel();
            Property scriptStepCountInconclusiveProperty = model.createProperty("http://galbenia.net/ns/qm/rqm#", "scriptStepCountInconclusive");
            execution.addLiteral(scriptStepCountInconclusiveProperty, countInconclusive);
        }
        
        if (shouldAddPropertyToResource(uri, execution, "rqm_qm:scriptStepCountPassed")) {
            Model model = execution.getModel();
            Property scriptStepCountPassedProperty = model.createProperty("http://galbenia.net/ns/qm/rqm#", "scriptStepCountPassed");
            execution.addLiteral(scriptStepCountPassedProperty, countPassed);
        }
        
        if (shouldAddPropertyToResource(uri, execution, "rqm_qm:scriptStepCountPermFailed")) {
            Model model = execution.getModel();
            Property scriptStepCountPermFailedProperty = model.createProperty("http://galbenia.net/ns/qm/rqm#", "scriptStepCountPermFailed");
            execution.addLiteral(scriptStepCountPermFailedProperty, countPermFailed);
        }
    }
    
    /**
     * Entry point that writes only the total.
     */
    protected void addScriptStepCountToResource(IOslcServiceUri uri, final Resource execution, final int total) throws TeamRepositoryException {
        
        addScriptStepCountTotalToResource(uri, execution, total);
    }
    
    private void addScriptStepCountTotalToResource(IOslcServiceUri uri, final Resource execution, final int total) throws TeamRepositoryException {
        
        Model model = execution.getModel();
        
        if (shouldAddPropertyToResource(uri, execution, "rqm_qm:scriptStepCount")) {
            Property scriptStepCountProperty = model.createProperty("http://galbenia.net/ns/qm/rqm#", "scriptStepCount");
            execution.addLiteral(scriptStepCountProperty, total);
        }
    }
    
    /**
     * Adds one rqm_qm:snapshot resource per entry. An empty array adds nothing.
     */
    protected void addSnapshotToResource(Resource publishInfo, IOslcServiceUri uri, URI publishedResourceUri, SnapshotInfo[] snapshotInfos,
            IOslcService oslcService, IProcessServerService processService) throws TeamRepositoryException {
        
        for (SnapshotInfo snapshotInfo : snapshotInfos) {
            
            Model model = publishInfo.getModel();
            
            Property hasSnapshotProperty = model.createProperty("http://galbenia.net/ns/qm/rqm#", "snapshot");
            
            // The snapshot URI is the published resource URI plus "?revision=" and the revision.
            // For example, revision 4 gives "...?revision=4".
            String snapshotUri = publishedResourceUri.toString() + "?revision=" + snapshotInfo.getRevision();
            
            Resource snapshotResource = model.createResource(snapshotUri);
            snapshotResource.addProperty(RDF.type, model.createResource("http://galbenia.net/ns/qm/rqm#Snapshot"));
            
            String shapeUri = createLocalResourceShapeUri(oslcService, uri, "Snapshot");
            snapshotResource.addProperty(model.createProperty("http://open-services.net/ns/core#", "instanceShape"), model.createResource(shapeUri));
            
            addServiceProvider(snapshotResource, uri, oslcService);
            addProjectAreaToResource(uri, snapshotResource, processService);
            
            snapshotResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "title"), snapshotInfo.getName());
            
            snapshotResource.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#", "revision"), snapshotInfo.getRevision());
            
            if (snapshotInfo.getDescription() != null && !snapshotInfo.getDescription().isEmpty()) {
                snapshotResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "description"), snapshotInfo.getDescription());
            }
            
            snapshotResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "modified"), TimeUtils.resolveCalendar(snapshotInfo.getCreated()));
            
            // The snapshot resource was created in the same model, so this add does not introduce
            // new statements.
            model.add(snapshotResource.getModel());
            
            publishInfo.addProperty(hasSnapshotProperty, snapshotResource);
        }
    }
    
    /**
     * Adds the given test phases, with their plan details, to the resource as test schedule entries.
     */
    protected void addTestScheduleToResource(ITestPhaseHandle[] phases, IOslcServiceUri uri, Resource planResource,
            IIntegrationService integrationService, IContributorService contributorService, IRepositoryItemService itemService,
            IProcessServerService processService, IOslcService oslcService) throws TeamRepositoryException {
        
        // Writes test phases, with their plan details, under the gate for rqm_qm:testSchedule. A
        // null or empty array writes nothing.
        IOslcPropertyList propertyList = uri.getPropertyList();
        IOslcPropertyList select = uri.getSelect();
        if (!((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:testSchedule"))
                && (select == null || select.isEmpty() || select.hasProperty("rqm_qm:testSchedule")))) {
            return;
        }
        
        if (phases == null || phases.length <= 0) {
            return;
        }
        
        Model model = planResource.getModel();
        Map<String, String[]> filter = Collections.emptyMap();
        
        String testphaseShapeUri = createLocalResourceShapeUri(oslcService, uri, "TestPhase");
        
        Resource phaseResource = null;
        
        for (ITestPhaseHandle testphaseHandle : phases) {
            // Null entries in the array are skipped.
            if (testphaseHandle == null) {
                continue;
            }
            
            ITestPhase testphase = (ITestPhase) itemService.fetchItem(testphaseHandle, IRepositoryItemService.COMPLETE);
            
            // The phase URI is built by internal id, with the handle's item type name lowercased
            // as the resource segment.
            IIntegrationServiceURI phaseUri = integrationService.createInternalIdURI(uri.getProjectAreaHandle(), testphaseHandle.getItemType().getName()
                    .toLowerCase(Locale.ROOT), testphase.getId(), filter);
            phaseResource = model.createResource(phaseUri.toString());
            
            phaseResource.addProperty(RDF.type, model.createResource("http://galbenia.net/ns/qm/rqm#TestPhase"));
            phaseResource.addProperty(model.createProperty("http://open-services.net/ns/core#", "instanceShape"), model.createResource(testphaseShapeUri));
            
            addServiceProvider(phaseResource, uri, oslcService);
            addProjectAreaToResource(uri, phaseResource, processService);
            
            phaseResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "identifier"), testphaseHandle.getItemId().getUuidValue());
            phaseResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "modified"), TimeUtils.resolveCalendar(testphase.modified()));
            
            if (testphase.getName() != null && !testphase.getName().isEmpty()) {
                phaseResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "title"), testphase.getName());
            }
            
            if (testphase.getDescription() != null && !testphase.getDescription().isEmpty()) {
                phaseResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "description"), testphase.getDescription());
            }
            
            // The iteration is written as a fixed process URL, so rqm_qm:testSchedule entries
            // point to the same iteration resource across requests.
            String iterationAsString = processService.getFixedResourceURLForProcessItemHandle(testphase.getIteration());
            Resource iterationResource = model.createResource(iterationAsString);
            phaseResource.addProperty(model.createProperty("http://galbenia.net/ns/process#", "iteration"), iterationResource);
            
            if (testphase.getStartDate() != null) {
                phaseResource.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#", "startDate"), TimeUtils.resolveCalendar(testphase.getStartDate()));
            }
            
            if (testphase.getEndDate() != null) {
                phaseResource.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#", "endDate"), TimeUtils.resolveCalendar(testphase.getEndDate()));
            }
            
            if (testphase.getExpectedStartDate() != null) {
                phaseResource.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#", "expectedStartDate"), TimeUtils.resolveCalendar(testphase.getExpectedStartDate()));
            }
            
            if (testphase.getExpectedEndDate() != null) {
                phaseResource.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#", "expectedEndDate"), TimeUtils.resolveCalendar(testphase.getExpectedEndDate()));
            }
            
            phaseResource.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#", "duration"), testphase.getDuration());
            
            phaseResource.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#", "expectedDuration"), testphase.getExpectedDuration());
            
            // Expected defects and validity rate are stored as longs and written as ints. Values
            // beyond the int range would wrap.
            phaseResource.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#", "expectedDefectNumber"), Integer.valueOf(Long.valueOf(testphase.getExpectedDefects()).intValue()));
            
            phaseResource.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#", "expectedValidityRate"), Integer.valueOf(Long.valueOf(testphase.getExpectedValidityRate()).intValue()));
            
            phaseResource.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#", "expectedTotalPoints"), testphase.getExpectedTotalPoints());
            
            List<ITestPhaseDetail> phaseDetails = testphase.getPhaseDetails();
            String planDetailShapeUri = createLocalResourceShapeUri(oslcService, uri, "PlanDetail");
            Resource testPlanDetailResource = null;
            // Null details, and details without a date, are skipped. The date is what gives each
            // plan detail its local URI.
            for (ITestPhaseDetail testPlanDetail : phaseDetails) {
                if (testPlanDetail == null) {
                    continue;
                }
                Timestamp date = testPlanDetail.getDate();
                if (date == null) {
                    continue;
                }
                
                // The plan detail URI is the phase URI + "#PlanDetail/" + the date in epoch
                // milliseconds. For example, a date of 1000 ms gives ".../PlanDetail/1000".
                String localResourceUri = createLocalResourceUri(phaseUri, "PlanDetail", String.valueOf(date.getTime()));
                testPlanDetailResource = model.createResource(localResourceUri);
                
                testPlanDetailResource.addProperty(RDF.type, model.createResource("http://galbenia.net/ns/qm/rqm#PlanDetail"));
                testPlanDetailResource
                        .addProperty(model.createProperty("http://open-services.net/ns/core#", "instanceShape"), model.createResource(planDetailShapeUri));
                
                addServiceProvider(testPlanDetailResource, uri, oslcService);
                addProjectAreaToResource(uri, testPlanDetailResource, processService);
                
                // The title is the string form of the converted calendar, and the same calendar is
                // also written as dcterms:date.
                testPlanDetailResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "title"), TimeUtils.resolveCalendar(date).toString());
                testPlanDetailResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "date"), TimeUtils.resolveCalendar(date));
                
                if (testPlanDetail.getComment() != null && !testPlanDetail.getComment().isEmpty()) {
                    testPlanDetailResource.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#", "comment"), testPlanDetail.getComment());
                }
                
                testPlanDetailResource.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#", "pointsAttempted"),
                        new Integer(testPlanDetail.getPointsAttempted()));
                testPlanDetailResource.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#", "pointsCompleted"),
                        new Integer(testPlanDetail.getPointsCompleted()));
                
                phaseResource.addProperty(model.createProperty("http://galbenia.net/ns/qm/rqm#", "planDetail"), testPlanDetailResource);
                
            }
            
            // The phase is attached to the plan only after its details have been added.
            planResource.addProperty(model.createProperty("http://galbenia.net/ns/qm/rqm#", "testSchedule"), phaseResource);
        }
    }
	

	/**
	 * Resolves each rqm_qm:testSchedule statement to one existing test phase UUID. It fails when a
	 * phase cannot be matched, and, with allowOnlyOne set, when more than one phase is referenced.
	 */
	protected List<String> getTestScheduleUUIDs(IOslcServiceUri projectAreaUri, Resource parentResource, Model model,
			boolean allowOnlyOne, IQueryService querySvc, IIntegrationService integrationSvc, IProcessServerService processService,
			IOslcService oslcService, IRepositoryItemService itemService)
			throws TeamRepositoryException {
		// Create a model query for the test phase given the values of the
		// existing RDF Statements
		List<String> phaseUUIDs = new ArrayList<String>();
		Property p = model.createProperty("http://galbenia.net/ns/qm/rqm#", "testSchedule"); //$NON-NLS-1$
		List<Statement> phaseStmts = model.listStatements(parentResource, p, (RDFNode) null).toList();
		if (phaseStmts.size() > 0) {
			// Only one test phase may be referenced when allowOnlyOne is set
			if (allowOnlyOne && phaseStmts.size() > 1) {
				throw new OslcInvalidXMLException("Only one instance of property allowed: testSchedule");
			}
			// One query is built per statement, and every query is restricted to the URI's project
			// area first.
			BaseTestPhaseQueryModel.TestPhaseQueryModel queryModel = BaseTestPhaseQueryModel.TestPhaseQueryModel.ROOT;
			for (Statement phaseStmt : phaseStmts) {
				List<Object> params = new ArrayList<Object>();
				IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(queryModel);
				IPredicate predicate = queryModel.projectArea()._eq(query.newItemHandleArg());
				params.add(projectAreaUri.getProjectAreaHandle());
				Resource phaseResource = null;
				try {
					phaseResource = phaseStmt.getObject().asResource();
					// A URI object is resolved to a handle, and the query matches that exact
					// phase.
					if (phaseResource.isURIResource()) {
						URI phaseUri = URI.create(phaseResource.getURI());
						IIntegrationServiceURI phaseIntegrationUri = integrationSvc.resolveHref(phaseUri);
						IItemHandle phaseHandle = (IItemHandle)integrationSvc.resolve(phaseIntegrationUri);
						predicate = predicate._and(queryModel._eq(query.newItemHandleArg()));
						params.add(phaseHandle);
					} else { // synthetic test phase
						// Get the testSchedule identifier and name
						Property prop = model.createProperty("http://purl.org/dc/terms/", "identifier");

						// A literal-pattern listing with a null string matches any object. It is
						// used for all the inline property reads in this branch.
						StmtIterator iter = model.listStatements(phaseResource, prop, (String) null);
						if (iter.hasNext()) {
							String phaseUUID = iter.next().getString();
							// An inline dcterms:identifier selects by item UUID. When it is
							// present, the title and iteration are not used, but the filters below
							// are still added.
							predicate = predicate._and(queryModel.itemId()._eq(query.newUUIDArg()));
							try {
								params.add(UUID.valueOf(phaseUUID));
							} catch (IllegalArgumentException e) {									
								throw new OslcInvalidXMLException("invalidUUID: "+phaseUUID, e);
							}								
						} else {
							// Without an identifier, the name and iteration narrow the match. An
							// unresolvable iteration URL only logs a warning and leaves that
							// filter out.
							prop = model.createProperty("http://purl.org/dc/terms/", "title");
							iter = model.listStatements(phaseResource, prop, (String) null);
							if (iter.hasNext()) {
								String phaseTitle = iter.next().getString();
								predicate = predicate._and(queryModel.name()._eq(query.newStringArg()));
								params.add(phaseTitle);								
							}
							// Get the process:iteration property
							prop = model.createProperty("http://galbenia.net/ns/process#", "iteration");
							iter = model.listStatements(phaseResource, prop, (String) null);
							if (iter.hasNext()) {
								RDFNode rdfNode = iter.next().getObject();
								if (rdfNode.isURIResource()) {
									String iterationUri = rdfNode.asResource().getURI();
									try {
										IProcessItemHandle iterationH = processService.getProcessItemHandleForResourceURL(iterationUri, IIteration.ITEM_TYPE);
										if (iterationH!=null){
											IIteration iteration = (IIteration) itemService.fetchItem(iterationH, IRepositoryItemService.COMPLETE);
											if (iteration != null && iteration.getItemType().equals(IIteration.ITEM_TYPE)){
												predicate = predicate._and(queryModel.iteration()._eq(query.newItemHandleArg()));
												params.add(iteration.getItemHandle());
											}							
										}							
									} catch (Exception e) {
										getLog().warn(Messages.getClientString("LifecycleManagerInvalidIterationURL", //$NON-NLS-1$
														new Object[] { iterationUri }), e);
									}																
								} else {
									getLog().warn(Messages.getClientString("LifecycleManagerInvalidIterationURL", //$NON-NLS-1$
											new Object[] { "NULL" })); //$NON-NLS-1$
								}
							}
						}
						// get targetTestPlan property family (so we filter on it as well if there is one)
						prop = model.createProperty("http://galbenia.net/ns/qm/rqm#", "targetTestPlan");
						// A target test plan filter is added only for an OSLC resource URI of a
						// versioned test plan that has an item id.
						iter = model.listStatements(phaseResource, prop, (String) null);
						if (iter.hasNext()) {
							RDFNode rdfNode = iter.next().getObject();
							if (rdfNode.isURIResource()) {
								String testPlanOslcUriStr = rdfNode.asResource().getURI();
								IOslcServiceUri testPlanOslcUri = oslcService.createUri(testPlanOslcUriStr);
								if(testPlanOslcUri.getRequestType() == IOslcServiceUri.RequestType.RESOURCE && IVersionedTestPlan.ITEM_TYPE.equals(testPlanOslcUri.getItemType()) && testPlanOslcUri.getItemId() != null){
									predicate = predicate._and(queryModel.targetTestPlan().itemId()._eq(query.newUUIDArg()));
									params.add(testPlanOslcUri.getItemId());
								}
							}
						}

						// The four date properties each add an equality filter when they hold a
						// non-empty string, parsed through TimeUtils.
						prop = model.createProperty("http://galbenia.net/ns/qm/rqm#", "startDate");
						iter = model.listStatements(phaseResource, prop, (String) null);
						if (iter.hasNext()) {
							String dateStr = iter.next().getString();
							if (dateStr != null && !dateStr.isEmpty()) {
								predicate = predicate
										._and(queryModel.startDate()._eq(query.newDateTimeArg()));
								params.add(TimeUtils.parseDate(dateStr));
							}
						}
						prop = model.createProperty("http://galbenia.net/ns/qm/rqm#", "endDate");
						iter = model.listStatements(phaseResource, prop, (String) null);
						if (iter.hasNext()) {
							String dateStr = iter.next().getString();
							if (dateStr != null && !dateStr.isEmpty()) {
								predicate = predicate
										._and(queryModel.endDate()._eq(query.newDateTimeArg()));
								params.add(TimeUtils.parseDate(dateStr));
							}
						}

						prop = model.createProperty("http://galbenia.net/ns/qm/rqm#", "expectedStartDate");
						iter = model.listStatements(phaseResource, prop, (String) null);
						if (iter.hasNext()) {
							String dateStr = iter.next().getString();
							if (dateStr != null && !dateStr.isEmpty()) {
								predicate = predicate
										._and(queryModel.expectedStartDate()._eq(query.newDateTimeArg()));
								params.add(TimeUtils.parseDate(dateStr));
							}
						}

						prop = model.createProperty("http://galbenia.net/ns/qm/rqm#", "expectedEndDate");
						iter = model.listStatements(phaseResource, prop, (String) null);
						if (iter.hasNext()) {
							String dateStr = iter.next().getString();
							if (dateStr != null && !dateStr.isEmpty()) {
								predicate = predicate
										._and(queryModel.expectedEndDate()._eq(query.newDateTimeArg()));
								params.add(TimeUtils.parseDate(dateStr));
							}
						}

						prop = model.createProperty("http://galbenia.net/ns/qm/rqm#", "duration");
						iter = model.listStatements(phaseResource, prop, (String) null);
						if (iter.hasNext()) {
							// Integer and long properties are read with getInt and getLong. A
							// malformed number fails the whole statement with the general message
							// below.
							int duration = iter.next().getInt();
							predicate = predicate
									._and(queryModel.duration()._eq(query.newIntegerArg()));
							params.add(duration);
						}

						prop = model.createProperty("http://galbenia.net/ns/qm/rqm#", "expectedDuration");
						iter = model.listStatements(phaseResource, prop, (String) null);
						if (iter.hasNext()) {
							int expectedDuration = iter.next().getInt();
							predicate = predicate
									._and(queryModel.expectedDuration()._eq(query.newIntegerArg()));
							params.add(expectedDuration);
						}

						prop = model.createProperty("http://galbenia.net/ns/qm/rqm#", "expectedDefectNumber");
						iter = model.listStatements(phaseResource, prop, (String) null);
						if (iter.hasNext()) {
							long expectedDefectNum = iter.next().getLong();
							predicate = predicate._and(queryModel.expectedDefects()
									._eq(query.newLongArg()));
							params.add(expectedDefectNum);
						}

						prop = model.createProperty("http://galbenia.net/ns/qm/rqm#", "expectedValidityRate");
						iter = model.listStatements(phaseResource, prop, (String) null);
						if (iter.hasNext()) {									
							int rate = iter.next().getInt();
							predicate = predicate._and(queryModel.expectedValidityRate()
									._eq(query.newIntegerArg()));
							params.add(rate);
						}
					} // synthetic test phase
				}
				catch (Exception e) {
					throw new OslcInvalidXMLException("testSchedule properties must either provide a resource URL or an inline TestSchedule resource with necessary properties",
							e);			
				}			
				query.filter(predicate);
				query.distinct();
				// The result page size is 512. Only the first match is used, so an ambiguous
				// inline description resolves to whichever phase the query returns first.
				IItemQueryPage page = querySvc.queryItems(query, params.toArray(new Object[params.size()]), 512);
				if (page.getResultSize() == 0) {
					throw new OslcInvalidXMLException("the referenced TestSchedule does not exist in the project area");
				}				
				// UUIDs are returned in statement order. No statements give an empty list.
				phaseUUIDs.add(page.handlesAsArray()[0].getItemId().getUuidValue());				
			}		
			return phaseUUIDs;
		} else { // statements.size() == 0
			return phaseUUIDs;
		}
	}
	/**
	 * "PUT" or update risk information to a test artifact.
	 * @param project The containing project.
	 * @param model The model containing the input data
	 * @param testArtifactResource The RDF resource for the test artifact in the model
	 * @param riskHandle The current risk handle, if it exists. If this value is null a new risk will be created. 
	 * @param riskPutParams Extra parameters to use when PUTTING/creating a new risk.
	 * @return The new risk (if one or more was created), null if no matching risk could be found.
	 * @throws TeamRepositoryException
	 */
	protected IRisk putRisk(IProjectAreaHandle project, Model model, Resource testArtifactResource, IItemHandle riskHandle, IRestHandler.RestHandlerPutParams riskPutParams) throws TeamRepositoryException{
		// Creates or updates the risk of a test plan, test case or test suite from the request's
		// rqm_qm:risk resource through the risk REST service. It returns null whenever there is
		// nothing valid to post.
		if (testArtifactResource == null){
			return null;
		}			
		IRiskRestService.ParamsPostRisk params = new IRiskRestService.ParamsPostRisk();
		List<Statement> rdfTypeStatement = testArtifactResource.listProperties(RDF.type).toList();
		// Exactly one rdf:type is required. Artifacts with no type, or with several, get no risk.
		if (rdfTypeStatement != null && rdfTypeStatement.size() == 1){
			Statement rdfTypeStmt = rdfTypeStatement.get(0);
			Resource rdfResource = rdfTypeStmt.getObject().asResource();
			String rdfTypeURI = rdfResource.getURI().toString();
			// The RDF type is mapped to the risk service's artifact type name. Any other type is
			// logged at debug and skipped.
			if (rdfTypeURI.equals("http://open-services.net/ns/qm#TestPlan")){
				params.artifactType = "com.ibm.rqm.planning.TestPlan";	
			} else if (rdfTypeURI.equals("http://open-services.net/ns/qm#TestCase")){
				params.artifactType = "com.ibm.rqm.planning.TestCase";
			} else if (rdfTypeURI.equals("http://galbenia.net/ns/qm/rqm#TestSuite")){
				params.artifactType = "com.ibm.rqm.planning.TestSuite";
			} else {
				getLog().debug("This artifact type: " + rdfTypeURI + " does not support adding a risk to it, so no risk will be added to this item");
				return null;
			}	
			if (riskPutParams != null){
				params.artifactWeight = riskPutParams.artifactWeight;
			}
			params.processArea = project.getItemId().getUuidValue();
			// A null risk handle posts a new risk. Otherwise the existing risk's UUID is sent for
			// update.
			if (riskHandle == null){
				params.isNewItem = true;
			} else {
				params.isNewItem = false;
				params.itemId = riskHandle.getItemId().getUuidValue();
			}
			IRiskFactorService factorSvc = (IRiskFactorService)getService(IRiskFactorService.class);
			IRiskRestService riskSvc = (IRiskRestService)getService(IRiskRestService.class);
			// Nothing is posted unless the artifact has exactly one rqm_qm:risk resource with at
			// least one rqm_qm:riskFactor.
			Resource riskResource = getRiskResource(model, testArtifactResource);
			if (riskResource != null){
				List<Resource> riskFactorResources = getRiskFactorResources(model, riskResource);
				if (riskFactorResources != null && riskFactorResources.size() > 0){
					IRiskService.RiskFactorValue[] values = new IRiskService.RiskFactorValue[riskFactorResources.size()];
					int size = riskFactorResources.size();
					for (int i = 0; i < size; i++){
						Resource riskFactor = riskFactorResources.get(i);
						IRiskService.RiskFactorValue f = new IRiskService.RiskFactorValue();
						// oslc:shortId selects the risk factor by numeric id. An unknown id logs a
						// warning and aborts the whole update with null. A factor without shortId
						// is posted with no factor item id.
						Integer id = RdfUtils.getPropertyIntegerValue(riskFactor, model.createProperty("http://open-services.net/ns/core#", "shortId"));
						if (id != null){
							IRiskFactor factorItem = factorSvc.findRiskFactorById(id);
							if (factorItem == null){
								getLog().warn(
										Messages.getClientString("LifecycleManagerRiskIdNotExisted", //$NON-NLS-1$
												new Object[] { id }));
								return null;
							}	
							f.riskFactorItemId = factorItem.getItemId();
						}
						// probability becomes likelihood, cost becomes impact, and currentImpact
						// and mitigationAction are copied as is. Missing values stay null from the
						// RdfUtils helpers.
						f.likelihood = RdfUtils.getPropertyIntegerValue(riskFactor, model.createProperty("http://galbenia.net/ns/qm/rqm#", "probability"));
						f.impact = RdfUtils.getPropertyIntegerValue(riskFactor, model.createProperty("http://galbenia.net/ns/qm/rqm#", "cost"));
						f.currentImpact = RdfUtils.getPropertyIntegerValue(riskFactor, model.createProperty("http://galbenia.net/ns/qm/rqm#", "currentImpact"));
						f.mitigationAction = RdfUtils.getPropertyStringValue(riskFactor, model.createProperty("http://galbenia.net/ns/qm/rqm#", "mitigationAction"));			
						f.importance = RdfUtils.getPropertyIntegerValue(riskFactor, model.createProperty("http://galbenia.net/ns/qm/rqm#", "probability"));
						values[i] = f;
					}

					// The factor values are serialized to JSON in the form the risk REST service
					// accepts.
					params.assessmentsJSON = com.ibm.rqm.risk.service.internal.rest.Util.measurementsToJSON(values).toString();
					
					// When the handle names a state, the risk is fetched and its state id sent.
					// The posted update is then tied to that version.
					if (riskHandle != null && riskHandle.getStateId() != null){
						IRepositoryItemService repositoryItemService = (IRepositoryItemService) this.getService(IRepositoryItemService.class);
						IRisk risk = (IRisk) repositoryItemService.fetchItem(riskHandle, null);
						params.stateId = risk.getStateId().getUuidValue();
					}				
					// An optional single rqm_qm:riskComment supplies the comment text.
					Resource commentResource = getRiskCommentResource(model, riskResource);
					if (commentResource != null){
						params.comment = RdfUtils.getPropertyStringValue(commentResource, model.createProperty("http://galbenia.net/ns/qm/rqm#", "comment"));
					}
					return riskSvc.postRisk(params);
				} else {
					return null;
				}
			} else {
				return null;
			}
		} else {
			getLog().debug("Unable to get this artifact type, so no risk will be added to this item");
			return null;
		}								
	}
	
	/**
	 * Returns the object of the single rqm_qm:risk statement, or null when there are none or
	 * several.
	 */
	private Resource getRiskResource(Model model, Resource artifactResource){
		Property riskProperty = model.createProperty("http://galbenia.net/ns/qm/rqm#", "risk");
		List<Statement> rdfTypeStatement = model.listStatements(artifactResource, riskProperty, (String)null).toList();		
		if (rdfTypeStatement != null && rdfTypeStatement.size() == 1){
			return rdfTypeStatement.get(0).getObject().asResource();
		} else {
			return null;
		}
	}
	
	/**
	 * Returns the object of the single rqm_qm:riskComment, or null when there are none or several.
	 */
	private Resource getRiskCommentResource(Model model, Resource riskResource){
		Property riskCommentProperty = model.createProperty("http://galbenia.net/ns/qm/rqm#", "riskComment");
		List<Statement> statements = model.listStatements(riskResource, riskCommentProperty, (String)null).toList();
		if (statements != null && statements.size() == 1){
			return statements.get(0).getObject().asResource();
		} else {
			return null;
		}		
	}
		
	/**
	 * Returns all rqm_qm:riskFactor objects, or null rather than an empty list when there are
	 * none.
	 */
	private List<Resource> getRiskFactorResources(Model model, Resource riskResource){				
		ArrayList<Resource> riskFactors = null;
		Property riskFactorProperty = model.createProperty("http://galbenia.net/ns/qm/rqm#", "riskFactor");
		List<Statement> rdfTypeStatement = model.listStatements(riskResource, riskFactorProperty, (String)null).toList();		
		if (rdfTypeStatement != null && rdfTypeStatement.size() > 0){
			riskFactors = new ArrayList<Resource>();
			for (Statement stmt : rdfTypeStatement){
				Resource riskFactorResource = stmt.getObject().asResource();
				riskFactors.add(riskFactorResource);
			}						
			return riskFactors;
		} else {
			return riskFactors;
		}
	}
	
	/**
	 * Handle for the placeholder null contributor, used when no owner is given.
	 */
	protected IContributorHandle getDefaultOwner(){
		return (IContributorHandle)IContributor.ITEM_TYPE.createItemHandle(DefaultModel.NULL_CONTRIBUTOR_ITEM_ID, null); 
	}

	/**
	 * Writes the item's risk inline under the gate for rqm_qm:risk: its level, its factors, and
	 * the community assessment counts and comments.
	 */
	protected void addRiskToResource(IRiskEnabledItem item, IOslcServiceUri uri, Resource resource, 
			IRepositoryItemService itemService, IOslcService oslcService, IProcessServerService processService) throws TeamRepositoryException {
		IOslcPropertyList propertyList = uri.getPropertyList();
		IOslcPropertyList select = uri.getSelect();
		
		//risk property
		if ((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:risk")) &&
			(select == null || select.isEmpty() || select.hasProperty("rqm_qm:risk"))) {
			// risk meta data
			String resourceShapeUri = createResourceShapeUri(uri);
			IRiskHandle riskHandle = item.getRisk();
			if (riskHandle != null) {
				// set risk's state id
				riskHandle = (IRiskHandle) IRisk.ITEM_TYPE.createItemHandle(riskHandle.getItemId(), item.getRiskStateId());
			}
			
			if (riskHandle != null) {
				Model model = resource.getModel();
				// The risk's local URI is the request URI + "#" + risk type name + "/" + risk
				// UUID. Factor and comment URIs extend it.
				String riskUri = createLocalResourceUri(uri, riskHandle.getItemType().getName(), riskHandle.getItemId().getUuidValue());
				Resource riskResource = model.createResource(riskUri);
				riskResource.addProperty(RDF.type, model.createResource("http://galbenia.net/ns/qm/rqm#Risk"));
				String riskShapeUri = createLocalResourceShapeUri(oslcService, uri, "Risk");
				 riskResource.addProperty(model.createProperty("http://open-services.net/ns/core#", "instanceShape"), model.createResource(riskShapeUri));
				 
				// service provider id,  and project area properties
				addServiceProvider(riskResource, uri, oslcService);
				addProjectAreaToResource(uri, riskResource, processService);
				riskResource.addProperty(model.createProperty("http://purl.org/dc/terms/","title"), "Risk");
				IRisk risk = null;
				// With a state id, that saved state is read. Otherwise the current risk is read.
				if (riskHandle.getStateId() != null) {
					risk = (IRisk) itemService.fetchState(riskHandle, IRepositoryItemService.COMPLETE);
				} else {
					risk = (IRisk) itemService.fetchItem(riskHandle, IRepositoryItemService.COMPLETE);
				}
				ISystemRisk systemRisk = risk.getCalculatedRisk();
				ICommunityRisk communityRisk = risk.getCommunityRisk(); 
				if (systemRisk != null) {
					// set riskLevel property
					riskResource.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#","riskLevel"), Integer.valueOf(systemRisk.getRiskLevel()));
					// fill in RiskFactor properties
					List<IRiskAssessment> assessments = systemRisk.getAssessments();
					if (assessments != null && !assessments.isEmpty()) {
						String riskFactorShapeUri = createLocalResourceShapeUri(oslcService, uri, "RiskFactor");
						// Each assessment becomes a RiskFactor resource identified by the
						// assessment's internal id, with oslc:shortId taken from the factor item.
						for (IRiskAssessment assessment : assessments) {
							IRiskFactorHandle riskFactorHandle = assessment.getRiskFactor();
							IRiskFactor riskFactor = (IRiskFactor) itemService.fetchItem(riskFactorHandle, null);
							String riskFactorUri = createLocalResourceUri(riskUri, riskFactorHandle.getItemType().getName(),
									riskFactorHandle.getItemId().getUuidValue());
							Resource riskFactorResource = model.createResource(riskFactorUri);
							riskFactorResource.addProperty(RDF.type, model.createResource("http://galbenia.net/ns/qm/rqm#RiskFactor"));
							riskFactorResource.addProperty(model.createProperty("http://open-services.net/ns/core#", "instanceShape"), model.createResource(riskFactorShapeUri));
							 
							// service provider id,  and project area properties
							addServiceProvider(riskFactorResource, uri, oslcService);
							addProjectAreaToResource(uri, riskFactorResource, processService);
							
							riskFactorResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "identifier"), assessment.getInternalId().getUuidValue());
							riskFactorResource.addLiteral(model.createProperty("http://open-services.net/ns/core#", "shortId"), Integer.valueOf(riskFactor.getId()));
							if (riskFactor.getName() != null && !riskFactor.getName().isEmpty()) {
								riskFactorResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "title"), riskFactor.getName());
							}
							if (riskFactor.getDescription() != null && !riskFactor.getDescription().isEmpty()) {
								riskFactorResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "description"), riskFactor.getDescription());
							}
							// Zero and negative values for cost, probability, weight, current
							// impact and score are written as 0.
							riskFactorResource.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#", "cost"),
									assessment.getCost() > 0?Integer.valueOf(assessment.getCost()):0);
							riskFactorResource.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#", "probability"),
									assessment.getLikelihood() > 0?Integer.valueOf(assessment.getLikelihood()):0);
							riskFactorResource.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#", "weight"),
									assessment.getWeight() > 0?Integer.valueOf(assessment.getWeight()):0);
							if (assessment.getMitigationAction() != null && !assessment.getMitigationAction().isEmpty()) {
								riskFactorResource.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#", "mitigationAction"), assessment.getMitigationAction());
							}
							riskFactorResource.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#", "currentImpact"), 
									assessment.getCurrentImpact() > 0?Integer.valueOf(assessment.getCurrentImpact()):0);
							riskFactorResource.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#", "riskScore"), 
									assessment.getRiskScore() > 0?Integer.valueOf(assessment.getRiskScore()):0);
							
							riskResource.addProperty(model.createProperty("http://galbenia.net/ns/qm/rqm#", "riskFactor"), riskFactorResource);
						}
					}
				}
				if (communityRisk != null) {
					// set properties for community risk
					riskResource.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#", "riskLevelOfCommunityAssessment"), Integer.valueOf(communityRisk.getRiskLevel()));
					riskResource.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#", "veryHighAmount"), Integer.valueOf(communityRisk.getVeryHighAmount()));
					riskResource.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#", "highAmount"), Integer.valueOf(communityRisk.getHighAmount()));
					riskResource.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#", "neutralAmount"), Integer.valueOf(communityRisk.getNeutralAmount()));
					riskResource.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#", "lowAmount"), Integer.valueOf(communityRisk.getLowAmount()));
					riskResource.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#", "veryLowAmount"), Integer.valueOf(communityRisk.getVeryLowAmount()));
					// deal with community assessment comments
					if (communityRisk.getComments() != null && communityRisk.getComments().size() > 0) {
						// Comments are typed by this resource's shape + "#Comment" and use the
						// local Comment shape as instance shape.
						String commentRangeUri = resourceShapeUri + "#" + "Comment";
						String commentShapeUri = createLocalResourceShapeUri(oslcService, uri, "Comment");
						for (int i = 0; i < communityRisk.getComments().size(); i++) {
							IRiskComment comment = communityRisk.getComments().get(i);
							// Comment URIs are numbered from 1 in list order, for example
							// ".../Comment/1".
							String commentUri = createLocalResourceUri(riskUri, "Comment", String.valueOf(i+1));
							Resource commentResource = model.createResource(commentUri.toString());
							commentResource.addProperty(RDF.type, model.createResource(commentRangeUri));
							commentResource.addProperty(model.createProperty("http://open-services.net/ns/core#", "instanceShape"), model.createResource(commentShapeUri));
							// service provider id,  and project area properties
							addServiceProvider(commentResource, uri, oslcService);
							addProjectAreaToResource(uri, commentResource, processService);
							addContributorToResource(commentResource, model, model.createProperty("http://purl.org/dc/terms/", "creator"),
									comment.getCreator());
							commentResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "identifier"),
									comment.getInternalId().getUuidValue());
							commentResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "created"),
									TimeUtils.resolveCalendar(comment.getCreationDate()));
							commentResource.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#", "comment"),
									comment.getContent());
							riskResource.addProperty(model.createProperty("http://galbenia.net/ns/qm/rqm#", "riskComment"), commentResource);
						}
					}
				}
				resource.addProperty(model.createProperty("http://galbenia.net/ns/qm/rqm#", "risk"), riskResource);
			}
		}
	}
	
	/**
	 * Writes the item's artifact variables and project variables as rqm_qm:variable resources
	 * under the gate for rqm_qm:variable.
	 */
	protected void addVariableToResource(IExecutionVariableInArtifact item, IOslcServiceUri uri, 
			Resource resource, IIntegrationService integrationService, IRepositoryItemService itemService,
			IOslcService oslcService, IProcessServerService processService) throws TeamRepositoryException {
		IOslcPropertyList propertyList = uri.getPropertyList();
		IOslcPropertyList select = uri.getSelect();
		
		//Variable property
		if ((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:variable")) &&
				(select == null || select.isEmpty() || select.hasProperty("rqm_qm:variable"))) {
			Model model = resource.getModel();
			// Artifact variables come from the item's name-to-value map. Each gets a local URI
			// from its UTF-8 URL-encoded name, so names with spaces or '/' stay within one path
			// segment.
			Map<String, IVariableValue> variableMap = item.getVariableMap();
			Map<String, String[]> parameterMap = Collections.emptyMap();
			// handle variables defined in the artifact itself
			String varShapeUri = createLocalResourceShapeUri(oslcService, uri, "Variable");
			if (variableMap != null && variableMap.size() > 0) {
				Set<String> variables = variableMap.keySet();
				// add properties to identify the variable resource
				
				for (String variable : variables) {
					String value = variableMap.get(variable).getValue();
					if (value == null) {
						value = "";
					}
					String variableUri = createLocalResourceUri(uri, "Variable", HttpUtils.urlEncode(variable,"UTF-8"));
					Resource variableResource = model.createResource(variableUri);
					variableResource.addProperty(RDF.type, model.createResource("http://galbenia.net/ns/qm/rqm#Variable"));
					variableResource.addProperty(model.createProperty("http://open-services.net/ns/core#", "instanceShape"), model.createResource(varShapeUri));
					// service provider id,  and project area properties
					addServiceProvider(variableResource, uri, oslcService);
					addProjectAreaToResource(uri, variableResource, processService);
					variableResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "title"), variable);
					variableResource.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#", "value"), value);
					variableResource.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#", "variableType"), "ArtifactVariable");
					resource.addProperty(model.createProperty("http://galbenia.net/ns/qm/rqm#", "variable"), variableResource);
				}
			}
			
			// project variables use an integration service URI built from the value's UUID as resource URI
			List<IArtifactExecutionVariable> variableList = item.getExecutionVariables();
			// Project variables point at the integration URI of their chosen value item. Archived
			// variables, and variables without a chosen value, are skipped.
			if (variableList != null && variableList.size() > 0) {
				for (IArtifactExecutionVariable aevH : variableList) {
					IExecutionVariableHandle evH = aevH.getExecutionVariable();
					IExecutionVariable ev = (IExecutionVariable) itemService.fetchItem(evH, IRepositoryItemService.COMPLETE);
					if (ev.isArchived()) {
						// skip archived variables
						continue;
					}
					IExecutionVariableValueHandle evvH = aevH.getExecutionVariableValue();
					if (evvH != null) {
						IExecutionVariableValue evv = (IExecutionVariableValue) itemService.fetchItem(evvH, IRepositoryItemService.COMPLETE);
						IIntegrationServiceURI variableValueUri = integrationService.createUuidURI(uri.getProjectAreaHandle(),
								IExecutionVariableValue.ITEM_TYPE.getName(), evv.getItemId(), parameterMap);
						Resource variableResource = model.createResource(variableValueUri.toString());
						variableResource.addProperty(RDF.type, model.createResource("http://galbenia.net/ns/qm/rqm#Variable"));
						variableResource.addProperty(model.createProperty("http://open-services.net/ns/core#", "instanceShape"), model.createResource(varShapeUri));
						// service provider id,  and project area properties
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
	
	/**
	 * Result variant: the variables are collected from the execution result and written as
	 * artifact variables.
	 */
	protected void addVariableToResource(IExecutionTaskResult result, IOslcServiceUri uri, 
			Resource resource, IIntegrationService integrationService, IRepositoryItemService itemService,
			IOslcService oslcService, IProcessServerService processService) throws TeamRepositoryException {
		IOslcPropertyList propertyList = uri.getPropertyList();
		IOslcPropertyList select = uri.getSelect();
		
		//Variable property
		if ((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:variable")) &&
				(select == null || select.isEmpty() || select.hasProperty("rqm_qm:variable"))) {
			Model model = resource.getModel();
			IExecutionResultService resultService = getService(IExecutionResultService.class);
			// The execution result service helps gather the variables recorded for the result.
			Map<String, IVariableValue> variableMap = ExecutionRestServiceUtil.getExecutionVariablesFromResult(result, itemService, resultService);
			if (variableMap != null && variableMap.size() > 0) {
				Set<String> variables = variableMap.keySet();
				// add properties to identify the variable resource
				String varShapeUri = createLocalResourceShapeUri(oslcService, uri, "Variable");
				for (String variable : variables) {
					String value = variableMap.get(variable).getValue();
					if (value == null) {
						value = "";
					}
					String variableUri = createLocalResourceUri(uri, "Variable", HttpUtils.urlEncode(variable,"UTF-8"));
					Resource variableResource = model.createResource(variableUri);
					variableResource.addProperty(RDF.type, model.createResource("http://galbenia.net/ns/qm/rqm#Variable"));
					variableResource.addProperty(model.createProperty("http://open-services.net/ns/core#", "instanceShape"), model.createResource(varShapeUri));
					// service provider id,  and project area properties
					addServiceProvider(variableResource, uri, oslcService);
					addProjectAreaToResource(uri, variableResource, processService);
					variableResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "title"), variable);
					variableResource.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#", "value"), value);
					variableResource.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#", "variableType"), "ArtifactVariable");
					resource.addProperty(model.createProperty("http://galbenia.net/ns/qm/rqm#", "variable"), variableResource);
				}
			}
		}
	}
	
	/**
	 * Adds one rqm_qm:channel reference per channel of the result, each built from the channel's
	 * external id.
	 */
	protected void addChannelToResource(IExecutionTaskResult item, IOslcServiceUri uri, 
			Resource resource, IRepositoryItemService itemService, IIntegrationService integrationService) throws TeamRepositoryException {
		IOslcPropertyList propertyList = uri.getPropertyList();
		IOslcPropertyList select = uri.getSelect();
		
		//Channel property
		if ((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:channel")) &&
				(select == null || select.isEmpty() || select.hasProperty("rqm_qm:channel"))) {
			List<ChannelHandle> channels = item.getChannels();
			if (channels != null && channels.size() > 0) {
				Map<String, String[]> parameterMap = Collections.emptyMap();
				Model model = resource.getModel();
				for (ChannelHandle channelHandle : channels) {
					Channel channel = (Channel) itemService.fetchItem(channelHandle, null);
					IIntegrationServiceURI channelUri = integrationService.createExternalIdURI(uri.getProjectAreaHandle(), "channel",
							channel.getExternalId(), parameterMap);
					Resource channelResource = model.createResource(channelUri.toString());
					resource.addProperty(model.createProperty("http://galbenia.net/ns/qm/rqm#", "channel"), channelResource);
				}
			}
		}
	}

    /**
     * Compares the request's project variables with the artifact's current ones and fills the
     * added, modified and removed JSON arrays. Artifact variables are collected into
     * variablejsonArray instead. For example, existing {X=1, Y=2} and requested {X=3, Z=5} give
     * modified X, added Z and removed Y.
     */
    protected void processVariableJsons(IOslcServiceUri uri, Model model, Resource resource, List<IArtifactExecutionVariable> aevList,
    		JSONArray addedjsonArray, JSONArray modifiedjsonArray, JSONArray removedjsonArray, JSONArray variablejsonArray,
    		IExecutionVariableRestService execVarRestSvc, IExecutionVariableValueRestService execVarValueRestSvc) throws TeamRepositoryException {
    	// A working copy of the current variables. Matched entries are removed from it, so
    	// whatever is left at the end is removed.
    	List<IArtifactExecutionVariable> existinglist = new ArrayList<IArtifactExecutionVariable>(aevList.size());
    	existinglist.addAll(aevList);
    	// Both maps link the variable UUID to its value UUID. A later statement for the same
    	// variable overwrites an earlier one.
    	Map<UUID, UUID> addedAEV = new HashMap<UUID, UUID>();	// <execution variable uuid, value uuid>
    	Map<UUID, UUID> modifiedAEV = new HashMap<UUID, UUID>();	// <execution variable uuid, value uuid>
    	String projectUuid = uri.getProjectAreaHandle().getItemId().getUuidValue();
    
        Property p = model.createProperty("http://galbenia.net/ns/qm/rqm#", "variable");
        List<Statement> variableStmts = model.listStatements(resource, p, (RDFNode)null).toList();
        if(variableStmts.size() > 0)
        {
            // Iterate through the execution variables
        	Property variableTypeProp=model.createProperty("http://galbenia.net/ns/qm/rqm#","variableType");
        	
        	for(Statement variableStmt : variableStmts)
        	{
        		try
        		{
	        		boolean isProjectVariable = false;
		        	Resource variableResource = variableStmt.getObject().asResource();
		        		        		
		        	// Only "ProjectVariable" marks a project variable. A missing type, or any
		        	// other value, is treated as an artifact variable.
		        	StmtIterator iter = model.listStatements(variableResource, variableTypeProp, (RDFNode)null); 
		        	if (iter.hasNext())
		            {
		        		String variableType=iter.next().getString();
		        		if ("ProjectVariable".equals(variableType)){
		        			isProjectVariable=true;
		        		}
		            }
		            
		            String name = null;
		            String value = null;
		            // The property variable is reused for title and value. The variable statements
		            // were already listed, so this does not change the loop.
		            p = model.createProperty("http://purl.org/dc/terms/", "title");
		            iter = model.listStatements(variableResource, p, (RDFNode)null);
		            if(iter.hasNext())
		                name = iter.next().getString();
		            // A variable without a name is skipped without failing.
		            if(name==null || name.length()==0){
		            	// Ignore when the name doesn't exist
	    				getLog().debug("The name of variable is " + name + ", so skip it.");
		            	continue;
		            }
		            
	             	p = model.createProperty("http://galbenia.net/ns/qm/rqm#","value");
	                iter = model.listStatements(variableResource, p, (RDFNode)null);
	                if(iter.hasNext())
	                    value = iter.next().getString();
	                if(isProjectVariable){
	                	// When it is to modify project executin variable and value
	                	IExecutionVariable execVariable = null;
				 		IExecutionVariableRestService.ParamsGetExecutionVariable getExecVarParams = new IExecutionVariableRestService.ParamsGetExecutionVariable();
				 		getExecVarParams.processArea = projectUuid;
				 		getExecVarParams.name = name;
			 			getExecVarParams.includeArchived = false;
				   		// A missing project variable is created. If that fails, the failure is
				   		// logged and the variable is skipped.
				   		execVariable = execVarRestSvc.getExecutionVariable(getExecVarParams);
				   		if(execVariable==null){
	    					// When cannot find existing execution variable, then create it
		    				getLog().debug("Can not find existing project execution variable with the name:" + name 
		    						+ " in the project area:" + projectUuid + ", try to create it.");
		    				try{
		    					IExecutionVariableRestService.ParamsPostExecutionVariable postExecVarParams = new IExecutionVariableRestService.ParamsPostExecutionVariable();
		    					postExecVarParams.processArea = projectUuid;
		    					postExecVarParams.name = name;
		    					postExecVarParams.newExecutionVariable = true;
		    					execVariable = execVarRestSvc.postExecutionVariable(postExecVarParams);
		    				} catch(Exception e){
				    			// When unable to create the execution variable, log the exception and ignore it
				    			getLog().debug("Failed to create project execution variable with the name:" + name 
				    					+ " in the project area:" + projectUuid + ", so skip it.", e);
			    			}
				   		}
				    	
					   	if(execVariable!=null){
			                // Get variable value
				    		IExecutionVariableValue execVarValue = null;
					 		IExecutionVariableValueRestService.ParamsGetVariableValue getExecVarValueParams = new IExecutionVariableValueRestService.ParamsGetVariableValue();
					 		getExecVarValueParams.processArea = projectUuid;
					 		getExecVarValueParams.name = (value != null) ? value : "";
					 		getExecVarValueParams.executionVariableItemId = execVariable.getItemId().getUuidValue();
					 		getExecVarValueParams.includeArchived = false;
				 			// Values are looked up by name, with null treated as "", and created
				 			// when missing. A failed creation leaves the value null.
				 			execVarValue = execVarValueRestSvc.getExecutionVariableValue(getExecVarValueParams);
				 			if(execVarValue==null){
		    					// When cannot find existing execution value, then create it
			    				getLog().debug("Can not find existing project execution variable value with the value:" + value 
			    						+ " in the project area:" + projectUuid + ", try to create it.");
			    				try{
			    					IExecutionVariableValueRestService.ParamsPostExecutionVariableValue postExecVarValueParams = new IExecutionVariableValueRestService.ParamsPostExecutionVariableValue();
			    					postExecVarValueParams.processArea = projectUuid;
			    					postExecVarValueParams.name = (value != null) ? value : "";
			    					postExecVarValueParams.executionVariableItemId = execVariable.getItemId().getUuidValue();
			    					postExecVarValueParams.newExecutionVariableValue = true;
			    					execVarValue = execVarValueRestSvc.postExecutionVariableValue(postExecVarValueParams);
			    				} catch(Exception e){
					    			// When unable to create the execution value, log the exception and ignore it
					    			getLog().debug("Failed to create project execution variable value with the value:" + value 
					    					+ " in the project area:" + projectUuid, e);
				    			}
				 			}
			 		 		
					 		// A null value UUID means the variable is sent without a value.
					 		UUID newValueItemId = (execVarValue!=null) ? execVarValue.getItemId() : null;
					 		int size = existinglist.size();
				 			boolean found = false;
			 				// Linear search of the remaining current variables. Only the first
			 				// match by variable item id is used.
			 				for(int index=0; index<size; index++ ){
				 				IArtifactExecutionVariable aev = existinglist.get(index);
				 				IExecutionVariableValueHandle oldExecValue = aev.getExecutionVariableValue();
								if(aev.getExecutionVariable().sameItemId(execVariable)){
			 					    // Taken together, the conditions mark the entry as modified
			 					    // unless both the old and new value are present and refer to
			 					    // the same item.
			 					    if(oldExecValue==null && execVarValue!=null || 
										oldExecValue!=null && execVarValue==null ||
										oldExecValue==null || execVarValue==null || !oldExecValue.sameItemId(execVarValue)){
										 modifiedAEV.put(execVariable.getItemId(), newValueItemId);
									}
								    // The index loop stops right after removing the match, so the
								    // removal does not disturb the iteration.
								    existinglist.remove(index);
								    found = true;
								    break;
								}
							}
							if(!found){
	 							addedAEV.put(execVariable.getItemId(), newValueItemId);
							}
					 	}
	                } else{
	                	// When it is to modify artifact execution variable, just append it into the list for creating them later
	                	//{"name":"name","value":"value"}
	                	JSONObject jsonVariable = new JSONObject();
	                	// Artifact variables become {"name", "value"} objects, with a missing
	                	// value written as "".
	                	jsonVariable.put("name", name);
            			jsonVariable.put("value", (value != null) ? value : "");
            			variablejsonArray.add(jsonVariable);
	                }
	            } catch(Exception e) {
	                // Any failure in a statement, including a literal where a resource is
	                // expected, fails the request with this message.
	                throw new OslcInvalidXMLException("rqm_qm:variable properties must be a local resource to indicate a project variable or artifact variable.", e);
	            }
	        }
        }
        // Project execution variables to add
        for(UUID addedId: addedAEV.keySet()){
        	// Added and modified entries are serialized from the maps. Remaining current variables
        	// are removed with a null value.
        	addedjsonArray.add(JaxbUtils.createJsonToProjectVariable(addedId, addedAEV.get(addedId)));
        }
        // Project execution variables to modify
        for(UUID modifiedId: modifiedAEV.keySet()){
        	modifiedjsonArray.add(JaxbUtils.createJsonToProjectVariable(modifiedId, modifiedAEV.get(modifiedId)));
        }
        // Project execution variables to remove
        for(IArtifactExecutionVariable aev: existinglist){
        	removedjsonArray.add(JaxbUtils.createJsonToProjectVariable(aev.getExecutionVariable().getItemId(), null));
        }
    }
    
    /**
     * This method is used to determine if two IOslcServiceUri objects represent the same resource.
     * Returns true when either of them is null.
     */
    public boolean isSameResource(IOslcServiceUri uri1, IOslcServiceUri uri2)
        throws TeamRepositoryException
    {
        // Returns true when either URI is null. Otherwise it compares full string forms, so
        // differing query parameters count as different resources.
        if(uri1==null || uri2==null)
            return true;
        return (uri1.toString().equals(uri2.toString()));
    }
    
    /**
     * Default: copying is unsupported and fails with a message naming this manager.
     */
    public IOslcServiceUri copy(IOslcServiceUri uri, String copyOptions) throws OslcLifecycleOperationException, TeamRepositoryException {
        throw new UnsupportedOperationException("The OslcLifecycleManager: " + this + " does not support the copy operation.");
    }

    /**
     * A convenience method that returns the execution variables of a
     * {@link IVariableMapItem}
     */
    protected Map<String, IVariableValue> getVariables(IVariableMapItem item) {
        // Returns a copy of the item's map, or an empty map, so callers can change the result
        // without affecting the item.
        Map<String, IVariableValue> variableMap = new HashMap<String, IVariableValue>();
        if (item.getVariableMap() != null && item.getVariableMap().size() > 0) {
            variableMap.putAll(item.getVariableMap());
        }
        return variableMap;
    }
    
    /**
     * Update the iteration and save it when the dates or the name changed
     */
    protected void updateIterationIfNecessary(IIteration iteration, String startDate, String endDate, String name) throws ProcessDataValidationException, TeamRepositoryException{
    	// Applies only changed start date, end date or name to the iteration, and saves once, with
    	// override, when anything changed.
    	IProcessService processSvc = (IProcessService)getService(IProcessService.class);

    	Date currentStartDate = iteration.getStartDate();
    	Date currentEndDate = iteration.getEndDate();
    	String currentName = iteration.getName();
    	
    	boolean iterationChanged = false;
    	// A null date leaves the current date alone. A parsed date equal to the current one is not
    	// counted as a change.
    	if(startDate!=null){
    		Date newStart = Util.parseDate(startDate); 
    		if(!newStart.equals(currentStartDate)){
    			iteration.setStartDate(newStart);
    			iterationChanged = true;
    		}
    	}
    	
    	if(endDate!=null){
    		Date newEnd = Util.parseDate(endDate);
    		if(!newEnd.equals(currentEndDate)){
    			iteration.setEndDate(newEnd);
    			iterationChanged = true;
    		}
    	}
    	
    	// A null or empty name is ignored, so a request cannot clear the iteration name.
    	if(name!=null && name.length()>0 && !name.equals(currentName)){
    		iteration.setName(name);
    		iterationChanged = true;
    	}
    	
    	if(iterationChanged){
    		processSvc.saveProcessItemsWithOverride(new IProcessItem[]{iteration}, true);
    	}
    }
    
    /**
     * This method can be used to form a new uri of the format "uriBase"#"resourceType".
     *
     * @param uri
     *            The uri that will be the basis of the generated URI.
     * @param resourceType
     *            The new resource type of the generated uri.
     * @param ids
     *            The objects whose string form will be appended to the uri.
     * @return The generated URI.
     */
    protected String createLocalResourceUri(IOslcServiceUri uri, String resourceType, String... ids)
    {
        // Returns "" for a null base. Otherwise it appends "#type" when the type is set, then
        // "/id" for each non-empty id. For example, base U, type "Variable" and id "a" give
        // "U#Variable/a".
        StringBuilder sb = new StringBuilder();
        if((null!=uri))
        {
            sb.append(uri.toString());
            if(null!=resourceType && !resourceType.isEmpty())
            {
                sb.append("#");
                sb.append(resourceType);
            }
            if(null!=ids && ids.length>0)
            {
                for(String id:ids)
                {
                    if(null!=id && !id.isEmpty())
                        sb.append("/").append(id);
                }
            }
        }
        return sb.toString();
    }
    
    /**
     * This method can be used to form a new uri of the format "uriBase"#"resourceType".
     *
     * @param uri
     *            The uri that will be the basis of the generated URI.
     * @param resourceType
     *            The new resource type of the generated uri.
     * @param ids
     *            The objects whose string form will be appended to the uri.
     * @return The generated URI.
     */
    protected String createLocalResourceUri(IIntegrationServiceURI uri, String resourceType, String... ids)
    {
        // Same construction for an integration service URI. test-phase plan details are built from
        // this form.
        StringBuilder sb = new StringBuilder();
        if((null!=uri))
        {
            sb.append(uri.toString());
            if(null!=resourceType && !resourceType.isEmpty())
            {
                sb.append("#");
                sb.append(resourceType);
            }
            if(null!=ids && ids.length>0)
            {
                for(String id:ids)
                {
                    if(null!=id && !id.isEmpty())
                        sb.append("/").append(id);
                }
            }
        }
        return sb.toString();
    }
    
    /**
     * This method can be used to form a new uri of the format "uriBase"/"id"/"id"...
     *
     * @param localResourceUri
     *            The uri that will be the basis of the generated URI.
     * @param ids
     *            The objects whose string form will be appended to the uri.
     * @return The generated URI.
     */
    protected String createLocalResourceUri(String localResourceUri, String... ids)
    {
        // Appends "/id" for each non-empty id, without a "#" part. For example, base "R" with ids
        // "x" and "" gives "R/x". A null base still yields the ids.
        StringBuilder sb = new StringBuilder();
        if((null!=localResourceUri))
        {
            sb.append(localResourceUri);
        }
        if(null!=ids && ids.length>0)
        {
            for(String id:ids)
            {
                if(null!=id && !id.isEmpty())
                    sb.append("/").append(id);
            }
        }
        return sb.toString();
    }

    /**
     * Builds "project_<project UUID>_<resource name with a lowercased first letter>". For example,
     * TestCase gives "project_<uuid>_testCase".
     */
    private String getDefaultResourceShapePrefix(IOslcServiceUri resourceUri)
    {
        String resourceName = UriUtils.getResourceName(getResourceType());
    	return NLS.bind("project_{0}_{1}",
    			new String[]{resourceUri.getProjectAreaHandle().getItemId().getUuidValue(), 
    				  		resourceName.substring(0,1).toLowerCase(Locale.ENGLISH) + resourceName.substring(1)});
    }
    
    /**
     * Get namespace prefix that is used in jena model
     */
    protected String getResourceShapeNSPrefix(IOslcServiceUri resourceUri, Model model) throws TeamRepositoryException
    {    	
    	// Uses the model's existing prefix for the shape namespace when there is one, so values
    	// match what the client sent. Otherwise it falls back to the default prefix.
    	String nameSpace = getResourceShapeNameSpace(resourceUri);
    	String prefix = null;
    	if (model != null)
    		prefix = model.getNsURIPrefix(nameSpace);
    	
    	if (prefix == null || prefix.isEmpty()){
    		//default prefix
    		prefix = getDefaultResourceShapePrefix(resourceUri);
    	}
    	
    	return prefix;
    }

    /**
     * Get namespace name
     */
    protected String getResourceShapeNameSpace(IOslcServiceUri resourceUri) throws TeamRepositoryException
    {
    	// The custom-attribute namespace is the resource shape URI followed by "#".
    	return new StringBuilder(getOslcService().getResourceShapeUri(resourceUri).toString()).append("#").toString();
    }

    protected void addAttachmentToResource(List<IAttachmentHandle> attachmentHandles,
                                           IOslcServiceUri uri,
                                           Resource resource,
                                           IIntegrationService integrationService,
                                           IRepositoryItemService itemService)
        throws TeamRepositoryException
    {
        // Adds one rqm_qm:attachment reference per live attachment under the gate. Null handles
        // and archived attachments are skipped.
        IOslcPropertyList propertyList = uri.getPropertyList();

        IOslcPropertyList select = uri.getSelect();

        if ((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:attachment")) 
                && (select == null || select.isEmpty() || select.hasProperty("rqm_qm:attachment"))
                && attachmentHandles != null && !attachmentHandles.isEmpty())
        {
            Model model = resource.getModel();
            
            Map<String, String[]> emptyMap = Collections.emptyMap();

            for(IAttachmentHandle attachmentH : attachmentHandles)
            {
                if(attachmentH != null)
                {
                    Attachment attachment = (Attachment)itemService.fetchItem(attachmentH, IRepositoryItemService.COMPLETE);

                    if(!attachment.isArchived())
                    {
                        IIntegrationServiceURI attachmentUri = null;

                        // A non-empty external id is preferred in the URI. Otherwise the numeric
                        // internal id is used.
                        if ((attachment.getExternalId() != null) && (!attachment.getExternalId().isEmpty()))
                        {
                            attachmentUri = integrationService.createExternalIdURI(uri.getProjectAreaHandle(),
                                                                                   "attachment",
                                                                                   attachment.getExternalId(),
                                                                                   emptyMap);
                        }
                        else
                        {
                            attachmentUri = integrationService.createInternalIdURI(uri.getProjectAreaHandle(),
                                                                                   "attachment",
                                                                                   attachment.getId(),
                                                                                   emptyMap);
                        }

                        Resource attachmentResource = model.createResource(attachmentUri.toString());
                        resource.addProperty(model.createProperty("http://galbenia.net/ns/qm/rqm#", "attachment"), attachmentResource);
                    }
                }
            }
        }
    }

    /**
     * Adds rqm_qm:template under the gate when the template exists and is not archived. An
     * archived template logs a warning instead.
     */
    protected void addTemplateToResource(ITemplateHandle templateHandle,
                                         IOslcServiceUri uri,
                                         Resource resource,
                                         IIntegrationService integrationService,
                                         IRepositoryItemService itemService)
        throws TeamRepositoryException
    {
        IOslcPropertyList propertyList = uri.getPropertyList();

        IOslcPropertyList select = uri.getSelect();

        if ((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:template")) 
                && (select == null || select.isEmpty() || select.hasProperty("rqm_qm:template"))
                && templateHandle != null)
        {
            Model model = resource.getModel();

            Template template = (Template)itemService.fetchItem(templateHandle, IRepositoryItemService.COMPLETE);
            if (!template.isArchived())
            {
                Map<String, String[]> emptyMap = Collections.emptyMap();
                // The template URI uses an external-id path of the lowercased resource name, "/"
                // and the template id. For example, TestCase with template 7 gives "testcase/7".
                IIntegrationServiceURI templateUri = integrationService.createExternalIdURI(uri.getProjectAreaHandle(),
                	"template", UriUtils.getResourceName(this.getResourceType()).toLowerCase(Locale.ENGLISH)
                		+ "/"+template.getId(), emptyMap);

                Resource templateResource = model.createResource(templateUri.toString());
                resource.addProperty(model.createProperty("http://galbenia.net/ns/qm/rqm#", "template"), templateResource);
            }
            else
            {
                getLog().warn(Messages.getClientString("LifecycleManagerTemplateArchived", new Object[] {template.getName()}));
            }
        }
    }

    /**
     * Returns the UUID of the rqm_qm:template in the request, or null when it is absent, archived,
     * missing, or from another project area. The last three cases log a warning.
     */
    protected String getTemplateItemId(IOslcServiceUri uri, Model model, Resource resource, IIntegrationService integrationService,
        IRepositoryItemService itemService) throws TeamRepositoryException
    {
    	String templateItemId = null;
        Property p = model.createProperty("http://galbenia.net/ns/qm/rqm#", "template");
        List<Statement> templateStatements = model.listStatements(resource, p, (RDFNode)null).toList();
        if(templateStatements.size() > 0)
        {
            if(templateStatements.size() > 1)
            {
                throw new OslcInvalidXMLException("Only one instance of property allowed: rqm_qm:template");
            }
            
            Statement stmt = templateStatements.get(0);
            try
            {
            	ITemplateHandle templateHandle = null;
            	// The object must be a URI resource. A blank node makes the URI constructor fail,
            	// and that is reported as an invalid template URI.
            	URI templateUri = new URI(stmt.getResource().getURI());
                IIntegrationServiceURI templateInteUri = integrationService.resolveHref(templateUri);
                // Templates are accepted only from the request's own project area.
                if (uri.getProjectAreaHandle().getItemId().equals(templateInteUri.getProjectAreaHandle().getItemId()))
                {
                    templateHandle = (ITemplateHandle)integrationService.resolve(templateInteUri);
                    // A template that cannot be fetched logs a warning and leaves the result null.
                    if(templateHandle!=null){
                    	try{
                    		Template template = (Template)itemService.fetchItem(templateHandle, IRepositoryItemService.COMPLETE);
                            if (!template.isArchived())
                            {
                            	templateItemId = templateHandle.getItemId().getUuidValue();
                            }
                            else
                            {
                                getLog().warn(Messages.getClientString("LifecycleManagerTemplateArchived", new Object[] {template.getName()}));
                            }
                    	} catch (TeamRepositoryException e) {
                    		// When template doesn't exist, ignore it
                    		getLog().warn(Messages.getClientString("LifecycleManagerTemplateNotFound", new Object[] {templateHandle.getItemId().getUuidValue()}));
                    	}
                    }
                }
                else
                {
                	// A template from another project area is ignored with a warning
                    getLog().warn(Messages.getClientString("LifecycleManagerTemplateNotInSameProject", new Object[] {
                    	templateUri.toString(), uri.toString()}));
                    return null;
                }
            }
            catch(Exception e)
            {
                throw new OslcInvalidXMLException("Template not specified as valid URI", e);
            }
        }
        return templateItemId;
    }

    /**
     * Returns the URI of the initial workflow state, or null when there is none.
     */
    protected String getWorkflowDefaultValue(IWorkflowService workflowService, IIntegrationService integrationService,
                                      IProjectAreaHandle projectArea, IWorkflowService.WorkflowType workflowType) throws TeamRepositoryException
    {
        // Returns the integration URI of the workflow's initial state, built from its workflow id
        // and state id.
        String result = null;

        StateInfo initState = workflowService.getInitialStateInfo(projectArea, workflowType.name());

        if (initState != null)
        {
            result = integrationService.createProcessResourceURI(projectArea, 
            		IntegrationFrameworkConstants.ProcessResourceType.workflowstate,
                                                                         new String[] {initState.getWorkflowId(),
                                                                                       initState.getId()});
        }
        
        return result;
    }

	/**
	 * Returns the URI of each workflow state and writes a WorkflowState resource for each into the
	 * shape model, with identifier, title and an optional owl:sameAs. The result is null when the
	 * workflow has no states.
	 */
	protected String[] getWorkflowAllowedValue(IWorkflowService workflowService, IIntegrationService integrationService,
			IProjectAreaHandle projectArea, IWorkflowService.WorkflowType workflowType, Resource resourceShapeResource)
			throws TeamRepositoryException {
		Model model = resourceShapeResource.getModel();
		List<StateInfo> states = workflowService.getStateInfos(projectArea, workflowType.name());
		String[] allowedValues = null;
		if (null != states && states.size() > 0) {
			allowedValues = new String[states.size()];
			for (int i = 0; i < states.size(); i++) {
				StateInfo state = states.get(i);
				String allowedValueUri = integrationService.createProcessResourceURI(projectArea,
						IntegrationFrameworkConstants.ProcessResourceType.workflowstate,
						new String[] { state.getWorkflowId(), state.getId() });
				allowedValues[i] = allowedValueUri;

				Resource stateResource = model.createResource(allowedValueUri);
				stateResource.addProperty(RDF.type, model.createResource("http://galbenia.net/xmlns/prod/jazz/rqm/process/1.0/WorkflowState"));
				Property idProperty = model.createProperty("http://purl.org/dc/terms/", "identifier");
				stateResource.addLiteral(idProperty, state.getId());
				if (null != state.getName() && !state.getName().isEmpty()) {
					Property labelProperty = model.createProperty("http://purl.org/dc/terms/", "title");
					stateResource.addLiteral(labelProperty, state.getName());
				}

				String id = state.getId();
				String sameAsValue = null;
				// A configured external value is UTF-8 URL-encoded. If it then parses as an
				// absolute URI it is used as is. Otherwise it is appended to the process
				// WorkflowState namespace base.
				String externalValue = state.getExternalValue();
				if (null != externalValue && !externalValue.isEmpty()) {
					String encodedExValue;
					URI externalURI;
					try {
						encodedExValue = URLEncoder.encode(externalValue, "UTF-8");
						externalURI = URI.create(encodedExValue);
						if (externalURI.isAbsolute()) {
							sameAsValue = externalURI.toString();
						} else {
							sameAsValue = new StringBuilder("http://galbenia.net/xmlns/prod/jazz/rqm/process/1.0/WorkflowState/").append(encodedExValue).toString();
						}
						createExternalURIResource(model, sameAsValue);
					} catch (UnsupportedEncodingException e) {
						getLog().debug(new StringBuilder(externalValue).append(" can not be encoded as UTF-8").toString(), e);
					}
				} else {
					// Without an external value, only the four built-in planning states get a
					// sameAs under that namespace base.
					if (id.equals("com.ibm.rqm.planning.common.new") || id.equals("com.ibm.rqm.planning.common.underreview")
							|| id.equals("com.ibm.rqm.planning.common.approved") || id.equals("com.ibm.rqm.planning.common.retired")) {
						sameAsValue = new StringBuilder("http://galbenia.net/xmlns/prod/jazz/rqm/process/1.0/WorkflowState/").append(id).toString();
					}
				}
				if (null != sameAsValue && !sameAsValue.isEmpty()) {
					stateResource.addProperty(model.createProperty("http://www.w3.org/2002/07/owl#", "sameAs"),
							model.createResource(sameAsValue));
				}
			}
		}
		return allowedValues;
	}

	/**
	 * Returns the integration URI of the first priority marked as default, or null when none is.
	 */
	protected String getPriorityDefaultValue(IArtifactPriorityConfigRestService priorityConfigService,
			IIntegrationService integrationSvc, IProjectAreaHandle projectArea) throws TeamRepositoryException {
		IArtifactPriorityConfigRestService.ParamsGetConfig param = new IArtifactPriorityConfigRestService.ParamsGetConfig();
		param.projectArea = projectArea.getItemId().getUuidValue();
		ArtifactPriorityDTO[] priorities = priorityConfigService.getArtifactPriorities(param);
		for (ArtifactPriorityDTO priority : priorities) {
			if (priority.isDefaultPriority()) {
				return integrationSvc.createProcessResourceURI(projectArea, IntegrationFrameworkConstants.ProcessResourceType.priority,
						new String[] { priority.getId() });
			}
		}
		return null;
	}

	/**
	 * Priority counterpart of getWorkflowAllowedValue: one Priority resource per configured
	 * priority, and the array of their URIs, or null when none exist.
	 */
	protected String[] getPriorityAllowedValues(IArtifactPriorityConfigRestService priorityConfigService,
			IIntegrationService integrationSvc, IProjectAreaHandle projectArea, Resource resourceShapeResource)
			throws TeamRepositoryException {
		IArtifactPriorityConfigRestService.ParamsGetConfig param = new IArtifactPriorityConfigRestService.ParamsGetConfig();
		param.projectArea = projectArea.getItemId().getUuidValue();
		ArtifactPriorityDTO[] priorities = priorityConfigService.getArtifactPriorities(param);
		Model model = resourceShapeResource.getModel();
		String[] allowedValues = null;
		if (null != priorities && priorities.length > 0) {
			allowedValues = new String[priorities.length];
			for (int i = 0; i < priorities.length; i++) {
				ArtifactPriorityDTO priority = priorities[i];
				String priorityUri = integrationSvc.createProcessResourceURI(projectArea, IntegrationFrameworkConstants.ProcessResourceType.priority,
						new String[] { priority.getId() });
				allowedValues[i] = priorityUri;

				Resource priorityResource = model.createResource(priorityUri);
				priorityResource.addProperty(RDF.type, model.createResource("http://galbenia.net/xmlns/prod/jazz/rqm/process/1.0/Priority"));
				Property idProperty = model.createProperty("http://purl.org/dc/terms/", "identifier");
				priorityResource.addLiteral(idProperty, priority.getId());
				if (null != priority.getName() && !priority.getName().isEmpty()) {
					Property labelProperty = model.createProperty("http://purl.org/dc/terms/", "title");
					priorityResource.addLiteral(labelProperty, priority.getName());
				}

				String id = priority.getId();
				String sameAsValue = null;
				String externalValue = priority.getExternalValue();
				if (null != externalValue && !externalValue.isEmpty()) {
					String encodedExValue;
					URI externalURI;
					try {
						encodedExValue = URLEncoder.encode(externalValue, "UTF-8");
						externalURI = URI.create(encodedExValue);
						if (externalURI.isAbsolute()) {
							sameAsValue = externalURI.toString();
						} else {
							sameAsValue = new StringBuilder("http://galbenia.net/xmlns/prod/jazz/rqm/process/1.0/Priority/").append(encodedExValue).toString();
						}
						createExternalURIResource(model, sameAsValue);
					} catch (UnsupportedEncodingException e) {
						getLog().debug(new StringBuilder(externalValue).append(" can not be encoded as UTF-8").toString(), e);
					}
				} else {
					// Without an external value, only these four built-in priority ids get a
					// sameAs under the Priority namespace base.
					if (id.equals("literal.priority.101") || id.equals("literal.priority.110") || id.equals("literal.priority.120")
							|| id.equals("literal.priority.130")) {
						sameAsValue = new StringBuilder("http://galbenia.net/xmlns/prod/jazz/rqm/process/1.0/Priority/").append(id).toString();
					}
				}
				if (null != sameAsValue && !sameAsValue.isEmpty()) {
					priorityResource.addProperty(model.createProperty("http://www.w3.org/2002/07/owl#", "sameAs"),
							model.createResource(sameAsValue));
				}
			}
		}
		return allowedValues;
	}

	// split the externalURI to label and define by and create the property resource for the external URI
	private void createExternalURIResource(Model model, String externalURI) {
		// Tries each split sign from IOslcConstants in order. The first sign that splits the URI
		// decides the label and the defining URI, and the loop stops. When no sign splits it,
		// nothing is written.
		for (String sign : EXTERNAL_URI_VALUE_SPLIT_SIGNS) {
			String[] values = splitExternalURI(externalURI, sign);
			if (null == values) {
				continue;
			}
			Resource resource = model.createResource(externalURI);
			resource.addProperty(RDF.type, model.createResource("http://www.w3.org/1999/02/22-rdf-syntax-ns#Property"));
			resource.addProperty(model.createProperty("http://www.w3.org/2000/01/rdf-schema#", "label"), values[0]);
			resource.addProperty(model.createProperty("http://www.w3.org/2000/01/rdf-schema#", "isDefinedBy"), model.createResource(values[1]));
			resource.addProperty(model.createProperty("http://www.w3.org/2000/01/rdf-schema#", "comment"),
					new StringBuilder("Resource ").append(values[0]).append(" with external URI.").toString());
			break;
		}
	}

	/**
	 * Creates the oslc:Property for a custom attribute at its shape URI, adds owl:sameAs to the
	 * external URI, and links it from the shape.
	 */
	private Resource createSameAsPropertyURIResource(Resource resourceShapeResource, String externalURI, String attributeShapeUri) {
		Model model = resourceShapeResource.getModel();

		Resource propertyResource = model.createResource(attributeShapeUri);
		propertyResource.addProperty(RDF.type, model.createResource("http://open-services.net/ns/core#Property"));

		if (null != externalURI && externalURI.trim().length() > 0) {
			propertyResource.addProperty(model.createProperty("http://www.w3.org/2002/07/owl#", "sameAs"), model.createResource(externalURI));
			// The label is the part after '#' in the attribute shape URI, and it is added only
			// when there is exactly one '#'.
			String[] values = attributeShapeUri.trim().split("#");
			if (null != values && values.length == 2) {
				propertyResource.addProperty(model.createProperty("http://www.w3.org/2000/01/rdf-schema#", "label"), values[1]);
			}
		}
		resourceShapeResource.addProperty(model.createProperty("http://open-services.net/ns/core#", "property"), propertyResource);
		return propertyResource;
	}

	/**
	 * Splits at the last occurrence of the sign. For example, "a/b#High" with "#" gives label
	 * "High" and definer "a/b#". Because "a/b#" is not absolute, the definer falls back to the
	 * whole URI. The result is null for no match or a trailing sign.
	 */
	private String[] splitExternalURI(String externalURI, String sign) {
		String[] values = new String[2];
		if (null == externalURI) {
			return null;
		}
		int index = externalURI.lastIndexOf(sign);
		if (index == -1 || index == externalURI.length() - 1) {
			return null;
		}
		try {
			// The label is URL-decoded, so "Very%20High" becomes "Very High".
			values[0] = URLDecoder.decode(externalURI.substring(index + 1), "UTF-8");
			values[1] = externalURI.substring(0, index + 1);
			URI uri = URI.create(values[1]);
			if (!uri.isAbsolute()) {
				values[1] = externalURI;
			}
			return values;
		} catch (UnsupportedEncodingException e) {
			getLog().debug(new StringBuilder(externalURI.substring(index + 1)).append(" can not be decoded as UTF-8").toString(), e);
		}
		return null;
	}

	/**
	 * Maps the id of each visible result state whose scope is not 1 to its name. A lookup failure
	 * yields an empty map.
	 */
	protected Map<String, String> getStatusAllowedValues(IExecutionResultStateService resultStateService, IProjectAreaHandle projectArea) {
		IExecutionResultState[] executionResultStates = null;
		try {
			executionResultStates = resultStateService.findAllExecutionResultStates(projectArea);
		} catch (TeamRepositoryException e) {
			// do nothing
		}
		Map<String, String> resultStates = new HashMap<String, String>();
		if (null != executionResultStates) {
			for (IExecutionResultState state : executionResultStates) {
				if (state.isVisible() && state.getScope() != 1) {
					resultStates.put(state.getId(), state.getName());
				}
			}
		}
		return resultStates;
	}

	/**
	 * Returns the state ids in HashMap key order, which is not sorted.
	 */
	protected String[] getStatusAllowedValuesArray(Map<String, String> allowedValues) {
		Set<String> allowedValuesSet = allowedValues.keySet();
		return allowedValuesSet.toArray(new String[allowedValuesSet.size()]);
	}

	/**
	 * Prefixes each status id with the rqm_qm namespace, keeping the same order and length.
	 */
	protected String[] getVerdictAllowedValues(String[] allowedStatus) {
		String[] allowedVerdict = new String[allowedStatus.length];
		for (int i = 0; i < allowedStatus.length; i++) {
			allowedVerdict[i] = new StringBuilder("http://galbenia.net/ns/qm/rqm#").append(allowedStatus[i]).toString();
		}
		return allowedVerdict;
	}

	/**
	 * A property list with only dcterms:identifier.
	 */
	public IOslcPropertyList getLdxPropertyList() {
		OslcPropertyList oslcPropertyList = new OslcPropertyList();
		IOslcProperty[] plist = new IOslcProperty[] { new OslcProperty("dcterms:identifier") };
		oslcPropertyList.addAll(Arrays.asList(plist));
		return oslcPropertyList;
	}

	/**
	 * Get the default test case template id of the project area.
	 * 
	 * @param projectArea
	 * @param itemType
	 * @return default template id
	 * @throws TeamRepositoryException
	 */
	protected String getDefaultTemplateId(IProjectAreaHandle projectArea, IItemType itemType) throws TeamRepositoryException {
		// Asks the template service for the project's default template of the test-case editor and
		// returns its item id.
		ITemplateRestService templateRestService = getService(ITemplateRestService.class);
		ITemplateRestService.GetDefaultParms parms = new ITemplateRestService.GetDefaultParms();
		parms.editorId = "com.ibm.rqm.planning.editor.testcase";
		parms.processAreaUUID = projectArea.getItemId().getUuidValue();
		TemplateDTO template = templateRestService.getDefaultTemplate(parms);
		return template.getItemId();
	}

	/**
	 * Normalizes a JSON value to a list. Null, or anything that is not an array or object, gives
	 * an immutable empty list. An array gives its elements, each cast to JSONObject, and an object
	 * gives a one-element list.
	 */
	protected List<JSONObject> parseJSONObjects(Object obj) {
		List<JSONObject> emptyList = Collections.emptyList();
		if (null == obj) {
			return emptyList;
		}
		List<JSONObject> list = null;
		if (obj instanceof JSONArray) {
			JSONArray array = (JSONArray) obj;
			list = new ArrayList<JSONObject>(array.size());
			Iterator<?> iterator = array.iterator();
			while (iterator.hasNext()) {
				list.add((JSONObject) iterator.next());
			}
			return list;
		}
		if (obj instanceof JSONObject) {
			list = new ArrayList<JSONObject>(1);
			list.add((JSONObject) obj);
			return list;
		}
		return emptyList;
	}

	/**
	 * Writes a PlatformCoverage resource at the given URI with one property per coverage value in
	 * each attribute category, and links it from the resource.
	 */
	protected void addCoverageToResource(Resource resource, IOslcServiceUri uri, String coverageUri, PlatformCoverage coverage,
			IProcessServerService processService, IOslcService oslcService) throws TeamRepositoryException {
		Model model = resource.getModel();
		Resource coverageResource = model.createResource(coverageUri);
		coverageResource.addProperty(RDF.type, model.createResource("http://galbenia.net/ns/qm/rqm#PlatformCoverage"));
		String coverageShapeUri = createLocalResourceShapeUri(oslcService, uri, "PlatformCoverage");
		coverageResource.addProperty(model.createProperty("http://open-services.net/ns/core#", "instanceShape"),
				model.createResource(coverageShapeUri));
		addServiceProvider(coverageResource, uri, oslcService);
		addProjectAreaToResource(uri, coverageResource, processService);
		coverageResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "title"), coverage.getName());

		// Each category adds one property per value. Null values are skipped by the helper.
		for (String value : coverage.getDatabases()) {
			createCoverageAttrsResource(coverageResource, uri, value, CoverageAttribute.DATABASE, processService);
		}
		for (String value : coverage.getOperatingSystems()) {
			createCoverageAttrsResource(coverageResource, uri, value, CoverageAttribute.OPERATING_SYSTEM, processService);
		}
		for (String value : coverage.getAppServers()) {
			createCoverageAttrsResource(coverageResource, uri, value, CoverageAttribute.APPLICATION_SERVER, processService);
		}
		for (String value : coverage.getBrowsers()) {
			createCoverageAttrsResource(coverageResource, uri, value, CoverageAttribute.BROWSERS, processService);
		}
		for (String value : coverage.getAdapters()) {
			createCoverageAttrsResource(coverageResource, uri, value, CoverageAttribute.TEST_ADAPTER, processService);
		}
		for (String value : coverage.getCpus()) {
			createCoverageAttrsResource(coverageResource, uri, value, CoverageAttribute.CPU, processService);
		}
		for (String value : coverage.getAgents()) {
			createCoverageAttrsResource(coverageResource, uri, value, CoverageAttribute.MANAGEMENT_AGENGT, processService);
		}
		resource.addProperty(model.createProperty("http://galbenia.net/ns/qm/rqm#", "platformCoverage"), coverageResource);
	}

	/**
	 * The attribute resource URI is the lab-management namespace + attribute type + "/" + the
	 * URL-encoded value. For example, "Windows 10" is encoded as "Windows+10".
	 */
	private void createCoverageAttrsResource(Resource resource, IOslcServiceUri uri, String value, CoverageAttribute attribute,
			IProcessServerService processService) throws TeamRepositoryException {
		if (null == value) {
			return;
		}
		try {
			Model model = resource.getModel();
			String typeUri = new StringBuilder("http://galbenia.net/ns/qm/rqm/labmanagement#").append(attribute.getType()).toString();
			String attributeUri = new StringBuilder(typeUri).append("/").append(URLEncoder.encode(value, "UTF-8")).toString();
			Resource attrResource = model.createResource(attributeUri);
			Property property = model.createProperty("http://galbenia.net/ns/qm/rqm/labmanagement#", attribute.getPropertyName());
			resource.addProperty(property, attrResource);
		} catch (UnsupportedEncodingException e) {
			throw new TeamRepositoryException(e);
		}
	}

	/**
	 * Picks the item type whose shape hosts the named local shape, and returns that type's shape
	 * URI + "#" + name. For example, "Risk" uses the versioned test plan's shape. An unknown name
	 * passes a null item type.
	 */
	protected String createLocalResourceShapeUri(IOslcService oslcService, IOslcServiceUri resourceShapeUri, String localResourceName) {
		IItemType masterItemType = null;
		// Most shared local shapes, such as categories, approvals, risks and snapshots, live on
		// the test plan shape, so every resource type refers to one definition.
		if (localResourceName.equals("Category") || localResourceName.equals("CategoryType") || localResourceName.equals("E-Signature")
				|| localResourceName.equals("TestPhase") || localResourceName.equals("PlanDetail") || localResourceName.equals("KeyDate")
				|| localResourceName.equals("QualityApproval") || localResourceName.equals("ApprovalDescriptor")
				|| localResourceName.equals("Approval") || localResourceName.equals("Comment") || localResourceName.equals("Risk")
				|| localResourceName.equals("RiskFactor") || localResourceName.equals("ObjectiveStatusGroup")
				|| localResourceName.equals("ObjectiveStatus") || localResourceName.equals("Objective")
				|| localResourceName.equals("RichTextSection") || localResourceName.equals("Snapshot")) {
			masterItemType = IVersionedTestPlan.ITEM_TYPE;
		} else if (localResourceName.equals("Variable") || localResourceName.equals("TestCaseRecordSelectionCriteria")
				|| localResourceName.equals("RecordSelectionCriteria")) {
			masterItemType = IVersionedTestCase.ITEM_TYPE;
		} else if (localResourceName.equals("TestSuiteElement")) {
			masterItemType = IVersionedTestSuite.ITEM_TYPE;
		} else if (localResourceName.equals("ChannelScript")) {
			masterItemType = IKeyword.ITEM_TYPE;
		} else if (localResourceName.equals("TestExecutionSuiteElement")) {
			masterItemType = IExecutionResultGroup.ITEM_TYPE;
		} else if (localResourceName.equals("TestExecutionSuiteScriptElement")) {
			masterItemType = IExecutionResultGroup.ITEM_TYPE;
		} else if (localResourceName.equals("TestDataVariable")) {
			masterItemType = IDatapool.ITEM_TYPE;
		} else if (localResourceName.equals("LabResourceDescription") || localResourceName.equals("PlatformCoverage")) {
			masterItemType = TEST_ENVIRONMENT_ITEM_TYPE;
		}
		return oslcService.createResourceShapeUri(resourceShapeUri.getProjectAreaHandle(), masterItemType) + "#" + localResourceName;
	}

	/**
	 * We DO support creation
	 * 
	 * @return always true
	 */
	public boolean isCreationSupport() {
		// Default: creation is supported.
		return true;
	}

	/**
	 * Always true. Subclass can override it if it does NOT support query.
	 * 
	 * @return true if it supports query; false if it does not support query.
	 */
	public boolean isQuerySupport() {
		// Default: queries are supported.
		return true;
	}

	/**
	 * Return the resolved OSLC uri of a reference resource. If the resource has a URI, it is returned as is. Otherwise the resource is
	 * created through the lifecycle manager of its item type and the URI of the created resource is returned.
	 * <p/>
	 * Subclass can overwrite this method if there is customized logic.
	 * 
	 * @param uri
	 *            OSLC service URIs
	 * @param resource
	 *            reference resource
	 * @param itemType
	 *            resource item type
	 * @return resolved OSLC uri, or null if resource or itemType is null
	 * @throws TeamRepositoryException
	 */
	public IOslcServiceUri resolveOslcUri(IOslcServiceUri uri, Resource resource, IItemType itemType) throws TeamRepositoryException {
		// Returns null for a null resource or item type.
		if (resource == null || itemType == null) {
			return null;
		}

		IOslcService oslcService = getService(IOslcQmService.class);
		/**
		 * If there is an external URI, we just return it without querying.
		 */
		if (resource.isURIResource()) {
			// A URI resource is parsed as is, without checking that it exists.
			return oslcService.createUri(resource.getURI());
		}

		// A blank-node resource is created through the factory of the item type's lifecycle
		// manager in the request's project area, and the new resource's URI is returned.
		IOslcLifecycleManager lifecycleManager = oslcService.getLifecycleManager(itemType);

		/**
		 * Otherwise create a new resource and return its resolved OSLC URI.
		 */
		IOslcServiceUri factoryUri = oslcService.createFactoryUri(uri.getProjectAreaHandle(), itemType);

		return lifecycleManager.create(factoryUri, resource);
	}

	/**
	 * Returns false only when a non-empty property list or select exists and does not name the
	 * property. This is the same gate written inline in the other add helpers.
	 */
	private boolean shouldAddPropertyToResource(IOslcServiceUri uri, Resource resource, String property) {
		IOslcPropertyList propertyList = uri.getPropertyList();
		IOslcPropertyList select = uri.getSelect();
		// When client provides propertyList parameter, we add only in the propertyList
		return !(propertyList != null && !propertyList.isEmpty() && !propertyList.hasProperty(property))
				&& !(select != null && !select.isEmpty() && !select.hasProperty(property));
	}
}
