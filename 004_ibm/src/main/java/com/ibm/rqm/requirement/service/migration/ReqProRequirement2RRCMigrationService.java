/*
 * Migrates a ReqPro project's requirement traceability in QM onto RM artifacts. For each ReqPro
 * requirement with a GUID, it asks RM's GUID map for the matching RM URL and records that URL as a
 * CALM requirement in the QM project area. It then moves test-plan and test-case links onto RM
 * collections and requirements, and adds back links in RM. A distributed map keyed by project
 * marks migrations in progress. A static map exposes percentage progress. RM artifacts created
 * along the way are recorded by a listener so a failed run can delete them.
 */
package com.ibm.rqm.requirement.service.migration;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.SimpleSelector;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.ibm.rational.test.lm.logging.ILogger;
import com.ibm.rational.test.lm.logging.RlmLogger;
import com.ibm.rqm.common.service.IInternalOslcService;
import com.ibm.rqm.common.xml.XMLParsers;
import com.ibm.rqm.configmanagement.service.IQualityManagerConfigurationService;
import com.ibm.rqm.planning.common.ISection;
import com.ibm.rqm.planning.common.ITestCase;
import com.ibm.rqm.planning.common.ITestCaseHandle;
import com.ibm.rqm.planning.common.ITestPlan;
import com.ibm.rqm.planning.common.ITestPlanHandle;
import com.ibm.rqm.planning.common.IVersionableItemHandle;
import com.ibm.rqm.planning.common.IVersionedTestCase;
import com.ibm.rqm.planning.common.IVersionedTestCaseHandle;
import com.ibm.rqm.planning.common.IVersionedTestPlan;
import com.ibm.rqm.planning.common.IVersionedTestPlanHandle;
import com.ibm.rqm.planning.common.editor.EditorExtensionRegistry;
import com.ibm.rqm.planning.common.service.ITestCaseService;
import com.ibm.rqm.planning.common.service.ITestPlanService;
import com.ibm.rqm.planning.service.utils.RDFReaderUtils;
import com.ibm.rqm.requirement.common.ICalmRequirement;
import com.ibm.rqm.requirement.common.ICalmRequirementHandle;
import com.ibm.rqm.requirement.common.IReqProAssembly;
import com.ibm.rqm.requirement.common.IReqProAssemblyHandle;
import com.ibm.rqm.requirement.common.IReqProPackageHandle;
import com.ibm.rqm.requirement.common.IReqProProject;
import com.ibm.rqm.requirement.common.IReqProProjectHandle;
import com.ibm.rqm.requirement.common.IReqProRequirement;
import com.ibm.rqm.requirement.common.IReqProRequirementHandle;
import com.ibm.rqm.requirement.common.IReqProViewHandle;
import com.ibm.rqm.requirement.common.model.StatusTraceType;
import com.ibm.rqm.requirement.common.model.query.BaseCalmRequirementQueryModel;
import com.ibm.rqm.requirement.common.service.IReqProAssemblyService;
import com.ibm.rqm.requirement.common.service.IReqProPackageService;
import com.ibm.rqm.requirement.common.service.IReqProRequirementService;
import com.ibm.rqm.requirement.common.service.IReqProViewService;
import com.ibm.rqm.requirement.common.service.IRequirementService;
import com.ibm.rqm.requirement.common.service.rest.IReqProProjectRestService;
import com.ibm.rqm.requirement.service.rmproxy.IQmItem;
import com.ibm.rqm.requirement.service.rmproxy.RmProxyUtils;
import com.ibm.rqm.requirement.service.rmproxy.util.ClientAPIMessages;
import com.ibm.rqm.requirement.service.rmproxy.util.ClientFactory;
import com.ibm.rqm.requirement.service.rmproxy.util.HttpContentTypes;
import com.ibm.rqm.requirement.service.rmproxy.util.RRCConstants;
import com.ibm.rqm.requirement.service.rmproxy.util.RRCRestClient;
import com.ibm.rqm.requirement.service.rmproxy.util.RRMCollection;
import com.ibm.rqm.requirement.service.rmproxy.util.RRMModel;
import com.ibm.rqm.requirement.service.rmproxy.util.RequirementsRepository;
import com.ibm.rqm.requirement.service.rmproxy.util.RestResponse;
import com.ibm.rqm.requirement.service.rmproxy.util.XmlNamespaces;
import com.ibm.team.jfs.app.distributed.SerializeableSerializer;
import com.ibm.team.links.common.IItemReference;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.factory.ILinkFactory;
import com.ibm.team.links.common.factory.IReferenceFactory;
import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.IProjectLink;
import com.ibm.team.process.common.IProjectLinkHandle;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.marshal.MarshallingException;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.query.ast.IInListValueSource;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.query.ast.IString;
import com.ibm.team.repository.common.query.ast.IStringField;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IDistributedOperationService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.ITransactionService;
import com.ibm.team.repository.service.vvc.model.IConfiguration;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;
import javax.xml.xpath.XPathVariableResolver;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Service entry points are registReqProProj2Migration and isMigrationInProgress for the mutex,
 * migrateRequirements for the work, hasCorrespondingRRCproject for a pre-check against RM, and
 * getRequirementMigrationProgress for polling. All RM traffic goes through RRCRestClient instances
 * built per call, while QM items are read and written through the repository, OSLC and link
 * services obtained with getService.
 */
public class ReqProRequirement2RRCMigrationService extends AbstractService
		implements IReqProRequirement2RRCMigrationService {
	
	/**
	 * Lets the generic addToMap helper take its key either from an item handle or from a plain
	 * string, so one method fills every one-to-many map built during migration.
	 */
	private interface IKeyReader<T> {
		public T read();
	}

	/**
	 * Keys by the item id rather than the handle object, so two distinct handle instances for the
	 * same test case or test plan fall into one map entry.
	 */
	private static final class HandleReader implements IKeyReader<UUID> {
		private final IVersionableItemHandle m_handle;
		public HandleReader(IVersionableItemHandle handle) {
			m_handle = handle;
		}
		@Override
		public UUID read() {
			return m_handle.getItemId();
		}
	}

	/**
	 * Keys by the string exactly as given; used for RM requirement and collection URLs.
	 */
	private static final class StringReader implements IKeyReader<String> {
		private final String m_string;
		public StringReader(String string) {
			m_string = string;
		}
		@Override
		public String read() {
			return m_string;
		}
	}
	
	/**
	 * Passed as the source class when the ILogger reports that no external requirement ids were
	 * found.
	 */
	private static final Class<ReqProRequirement2RRCMigrationService> CLAZZ = ReqProRequirement2RRCMigrationService.class;
	
	private static final Log log = LogFactory.getLog(ReqProRequirement2RRCMigrationService.class);
	
	private static final char SLASH = '/';
	/**
	 * Name of the boolean extension set to true on every migrated ReqPro requirement and, in the
	 * finally block, on an archived ReqPro project.
	 */
	private static final String MIGRATED_STATE_NAME = "migrated"; //$NON-NLS-1$
	private static final String UTF8_ENCODING = "UTF-8"; //$NON-NLS-1$
	
	private static final String RM_CONTENT_PREFIX = "application/";  //$NON-NLS-1$	
	/**
	 * Resolves to "application/rdf+xml" and serves as both the Accept value for RM reads and the
	 * Content-Type for RM writes.
	 */
	private static final String RDF_XML_REQUEST_HEADER = RM_CONTENT_PREFIX + "rdf+xml"; //$NON-NLS-1$
	private static final String RM_RDF_NAMESPACE = XmlNamespaces.Rdf.getURL();
	/**
	 * Together with the RDF namespace this forms the rdf:type property that
	 * fetchAndUpdateItemViaOSLC uses to find the resource to update inside a fetched RM document.
	 */
	private static final String RM_TYPE = "type";  //$NON-NLS-1$
	/**
	 * Local name, in the OSLC RM namespace, of the back-link property that points from an RM
	 * artifact to the QM test case or test plan.
	 */
	private static final String RM_VALIDATED_BY = "validatedBy";  //$NON-NLS-1$
	private static final String RM_OSLC_NAMESPACE = XmlNamespaces.OSLC_RM_20.getURL();
	/**
	 * Header name sent with the value in RM_OSLC_VERSION on RM reads, writes and deletes.
	 */
	private static final String RM_OSLC_VERSION_HEADER = "OSLC-Core-Version"; //$NON-NLS-1$	
	private static final String RM_OSLC_REQUIREMENT_PROPERTY = "Requirement";  //$NON-NLS-1$
	private static final String RM_OSLC_COLLECTION_PROPERTY = "RequirementCollection";  //$NON-NLS-1$
	private static final String QM_OSLC_VERSION = "2.0";  //$NON-NLS-1$
	private static final String RM_OSLC_VERSION = "2.0"; //$NON-NLS-1$
	private static final String QM_OSLC_NAMESPACE = "http://open-services.net/ns/qm#"; //$NON-NLS-1$
	/**
	 * Local names in the QM OSLC namespace of the forward links written onto test cases and test
	 * plans.
	 */
	private static final String OSLC_TEST_CASE_TO_REQUIREMENT_LINK = "validatesRequirement"; //$NON-NLS-1$
	private static final String OSLC_TEST_PLAN_TO_COLLECTION_LINK = "validatesRequirementCollection"; //$NON-NLS-1$
	/**
	 * Editor section ids that the add-section helpers insert into a test plan or test case when
	 * the section is not already present.
	 */
	private static final String REQ_COLLECTION_LINKS_SECTION_ID = "com.ibm.rqm.defects.web.RmColLinks"; //$NON-NLS-1$
	private static final String REQ_LINKS_SECTION_ID = "com.ibm.rqm.defects.web.RmLinks"; //$NON-NLS-1$
	
	/**
	 * Element and attribute read from the GUID-map response: the rrcUrl attribute of the first
	 * GUIDMapEntry element is the RM URL of a requirement.
	 */
	private static final String RM_API_GUIDMAPENTRY_TAG = "GUIDMapEntry"; //$NON-NLS-1$
	private static final String RM_API_RRCURL_TAG = "rrcUrl"; //$NON-NLS-1$
	private static final String RM_API_GUID_XPATH_URI_START = "//result[binding/uri='"; //$NON-NLS-1$
	private static final String RM_API_GUID_XPATH_GUID_START = "//binding[literal='"; //$NON-NLS-1$
	private static final String RM_API_GUID_XPATH_END = "']"; //$NON-NLS-1$
	/**
	 * Appended to the server base URL (the services URL with three path segments removed) to list
	 * migrated projects.
	 */
	private static final String RM_API_FIND_MIGRATEDPRJ_URI = "/reqpromigration/migratedprojects"; //$NON-NLS-1$
	/**
	 * Combined in getCorrespondingRMLink into
	 * "<server>/reqpromigration/guidsmap?resourceContext=<project area
	 * URL>&reqproGuid=<URL-encoded GUID>".
	 */
	private static final String RM_API_GET_GUIDMAP_URI = "reqpromigration/guidsmap?resourceContext="; //$NON-NLS-1$
	private static final String RM_API_AND_REQPRO_GUID_URI = "&reqproGuid="; //$NON-NLS-1$
	
	/**
	 * Property lists for partial fetches; each names only what the following code reads, so the
	 * fetched items carry just those fields.
	 */
	private static final String[] VERSIONED_TEST_PLAN_FETCH_PROPS = new String[] {
		IVersionedTestPlan.TEST_PLAN_PROPERTY
	};
	
	private static final String[] TEST_PLAN_FETCH_PROPS = new String[] {
		ITestPlan.NAME_PROPERTY
	};
	
	/**
	 * Covers exactly what the external-id update loop reads (calm link) and writes (external id,
	 * REST-accessible flag).
	 */
	private static final String[] CALM_REQ_FETCH_PROPS = new String[] {
		ICalmRequirement.CALM_LINK_PROPERTY,
		ICalmRequirement.EXTERNAL_ID_PROPERTY,
		ICalmRequirement.REST_ACCESSIBLE_PROPERTY
	};

	/**
	 * Assigned in activate; used only for the error reported when a migration yields no external
	 * requirement ids.
	 */
	protected ILogger logger;
	
	/**
	 * Cluster-wide map whose keys mark projects under migration; the value is always true and only
	 * presence matters. Created in activate and destroyed in deactivate, so it is null before
	 * activation.
	 */
	private IDistributedOperationService.IDistributedMap<String, Boolean> g_projectAreaMutexes = null;
	/**
	 * Shared by all instances and keyed by RM project area URL; every access is synchronized on
	 * the map itself. A later run for the same URL reuses the repository created earlier,
	 * including the user id and password given then, until a failed run removes the entry.
	 */
	private static HashMap<String,RequirementsRepository> repositoryMap = new HashMap<String,RequirementsRepository>();
	/**
	 * Key is the QM project area UUID string followed by the ReqPro key; values step 0, 10, 30,
	 * 50, 60, 80, 100 as the transaction reaches each phase.
	 */
	private final static Map<String, Integer> migrationProgressMap = new ConcurrentHashMap<String, Integer>();
	/**
	 * Holds item ids already found to be snapshot test plans. Only positive answers are cached, so
	 * a non-snapshot plan is re-read on every check; contains is a linear scan.
	 */
	private static List<UUID> snapshotTPCache  = Collections.synchronizedList(new ArrayList<UUID>());
	
	@Override
	protected void activate() {
		super.activate();
		logger = RlmLogger.getLogger("com.ibm.rqm.requirement.service"); //$NON-NLS-1$
		try {
            g_projectAreaMutexes = ((IDistributedOperationService) getService(IDistributedOperationService.class)).getStringKeyedMap(new StringBuilder(
                    String.valueOf(getClass().getName())).append(".g_projectAreaMutexes").toString(), //$NON-NLS-1$
                new SerializeableSerializer(getClass().getClassLoader()));
        } catch (TeamRepositoryException e) {
            throw new RuntimeException(e);
        }
	}

	@Override
	protected void deactivate() {
		// Any throwable from destroy is captured and rethrown wrapped in a RuntimeException; when
		// that happens super.deactivate is not reached.
		if (g_projectAreaMutexes != null) {
			Throwable throwable = null;
			try {
				g_projectAreaMutexes.destroy();
			} catch (Throwable exception) {
				throwable = exception;
			}
			if (throwable != null)
				throw new RuntimeException(throwable);
		}
		super.deactivate();
	}
	
	/**
	 * A new builder per call, so each parse has its own instance and concurrent lookups share no
	 * parser state.
	 */
	private DocumentBuilder getDocBuilder()throws ParserConfigurationException{
		return XMLParsers.createDocumentBuilder(false);
	}

	/**
	 * Any non-null value under the GUID counts as in progress. isInterrupted does not clear the
	 * flag, so an interrupted caller gets the same exception on every later call.
	 */
	public boolean isMigrationInProgress(String reqProPrjGUID) throws TeamRepositoryException{
		if (Thread.currentThread().isInterrupted()) {
            throw new TeamRepositoryException(new InterruptedException());
        } 
		Boolean inProgress = g_projectAreaMutexes.get(reqProPrjGUID);
		if (inProgress != null) 
			return true;
		else 
			return false;
	}
	
	/**
	 * Returns true only when this call itself inserted the key. The earlier check is a quick exit;
	 * putIfAbsent decides the race, so if two callers pass the check together only one sees null
	 * and wins.
	 */
	public boolean registReqProProj2Migration(String reqProPrjGUID) throws TeamRepositoryException{
			if (Thread.currentThread().isInterrupted()) {
	            throw new TeamRepositoryException(new InterruptedException());
	        } 
			
			if (isMigrationInProgress(reqProPrjGUID)){
				//someone else put it for migration.
				return false;
			}
			
			if (g_projectAreaMutexes.putIfAbsent(reqProPrjGUID, true) != null) {
				//someone else put it for migration.
				return false;
			}
			
			return true;
			
	}
	

	/**
	 * This is the core migration algorithm. It finds all the ReqPro
     * requirements with a GUID in the given project, looks up the
     * corresponding requirements in RM and creates requirement collections
     * in RM for the affected test plans.
     * 
	 */
	public void migrateRequirements(final IReqProProjectHandle reqProProjectHandle,
									final IProjectAreaHandle qmProjectArea,
									final IProjectLinkHandle rmProjectLink,
									final String rmUserId,
									final String rmPassword) throws TeamRepositoryException {
		
		// Run within the primordial stream of the QM project area
		IQualityManagerConfigurationService cmSvc = getService(IQualityManagerConfigurationService.class);
		IConfiguration configuration = cmSvc.getPrimordialStream(qmProjectArea);

		// The callable only forwards its arguments and returns null, since no result is needed
		// from the inner migration.
		runWithActiveConfiguration(new Callable<Object>() {
			@Override
			public Object call() throws Exception {
				migrateRequirementsInner(reqProProjectHandle, qmProjectArea, rmProjectLink, rmUserId, rmPassword);
				return null;
			}
		}, configuration);
	}
	
	/**
	 * Runs every phase inside one transaction runnable and publishes progress after each: migrate
	 * requirements (10), strip ReqPro content from test plans (30), create or update RM
	 * collections (50), link snapshot plans (60), link test cases (80), then update external ids,
	 * link plans to new collections, wait, write RM back links and disassociate the projects
	 * (100). Phases communicate only through the local maps built below, so their order matters:
	 * later loops read what earlier loops collected.
	 */
	private void migrateRequirementsInner(final IReqProProjectHandle reqProProjectHandle,
										  final IProjectAreaHandle qmProjectArea,
										  final IProjectLinkHandle rmProjectLink,
										  final String rmUserId,
										  final String rmPassword) throws TeamRepositoryException {
		
		final UUID qmProjectId = qmProjectArea.getItemId();
		/**
		 * Create a listener that keeps track of all the resources sent to RM This
		 * listener is used for rollback purposes i.e. when something goes wrong we
		 * clean up the RM project area.
		*/		
		final IRmItemListener listener = new IRmItemListener() {
			
			// One list per RmArtifact value, filled in the instance initializer so notify and
			// getNumRequirements never find a missing entry. Lists keep duplicates and insertion
			// order.
			private final HashMap<RmArtifact, ArrayList<String>> m_allItems = new HashMap<RmArtifact, ArrayList<String>>(
					RmArtifact.values().length);
			// Stays null until setRMRepository is called; deleteItems returns at once in that
			// case, so a failure before the repository exists deletes nothing.
			RequirementsRepository listener_rmReposiotry;
			
			{
				// Create entries in the map for each type of RM artifact
				for (RmArtifact artifactType : RmArtifact.values()) {
					m_allItems.put(artifactType, new ArrayList<String>());
				}
			}

			// Sends one DELETE per recorded URL, all types mixed, with RDF Accept, the OSLC
			// version and a private request-type header. An IOException for one item is logged and
			// the loop continues, so one failed delete does not stop the others; other exceptions
			// are not caught here.
			public void deleteItems() {
				if (listener_rmReposiotry == null) {
					return;
				}
				
				Map<String, String> getRequestHeaderAttributes = new HashMap<String, String>();
				getRequestHeaderAttributes.put("Accept", RDF_XML_REQUEST_HEADER); //$NON-NLS-1$
				getRequestHeaderAttributes.put(RM_OSLC_VERSION_HEADER, RM_OSLC_VERSION);
				getRequestHeaderAttributes.put("DoorsRP-Request-Type", "private"); //$NON-NLS-1$ //$NON-NLS-2$

				RRCRestClient readClient = new RRCRestClient();

				for (ArrayList<String> itemsToDelete : m_allItems.values()) {
					for (String itemToDelete : itemsToDelete) {
						try {
							readClient.performDelete(listener_rmReposiotry, itemToDelete,
									getRequestHeaderAttributes);
						} catch (IOException e) {
							log.error(MessageFormat.format(ClientAPIMessages.Delete_Artifact_failed_1, itemToDelete,
									listener_rmReposiotry.getUrlString(),
									listener_rmReposiotry.getRmProjectAreaUrl()));
						}
					}
				}
			}

			// Counts recorded REQUIREMENT artifacts only.
			public int getNumRequirements() {
				return m_allItems.get(RmArtifact.REQUIREMENT).size();
			}

			// Appends without a duplicate check; a URL notified twice is deleted twice on
			// rollback.
			public void notify(RmArtifact artifactType, String followUpItemLocation) {
				m_allItems.get(artifactType).add(followUpItemLocation);
			}
			
			public void setRMRepository(RequirementsRepository rmReposiotry) { 
				listener_rmReposiotry = rmReposiotry;
			}

		};

		
		//Find the corresponding RM Repository for the RQM project Area.
		IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
		// COMPLETE fetch so both the target URL and the target services URL are available.
		IProjectLink projectLink = (IProjectLink) rSvc.fetchItem(rmProjectLink, IRepositoryItemService.COMPLETE);
		
		String projectLinkTargetUrl = projectLink.getTargetUrl();
		String currTargetUrl = projectLink.getTargetServicesUrl();
		//Cut off the application part and the context part of the URL to get the Jazz URL.
		for (int i = 0; i < 3; ++i) {
			// Each pass drops the last "/segment": for a services URL shaped "s/a/b/c/d" three
			// passes give "s/a/b/c", "s/a/b", then "s/a". A URL with fewer than three slashes
			// makes lastIndexOf return -1 and substring throw.
			currTargetUrl = currTargetUrl.substring(0, currTargetUrl.lastIndexOf('/'));
		}
		// Construct the parent URL for the repository. Required when creating a repository.
		String rmRepositoryUrl = currTargetUrl + SLASH;
		String rmProjectAreaUrl = projectLink.getTargetUrl();
		try {
			final RequirementsRepository rmRepository;
			// Lookup and creation happen under one lock, so concurrent migrations for the same RM
			// project area create at most one repository.
			synchronized (repositoryMap) {
				if (!repositoryMap.containsKey(rmProjectAreaUrl)){
					RequirementsRepository theRmRepository = ClientFactory.INSTANCE.createRequirementsRepository(
							rmRepositoryUrl, rmProjectAreaUrl, rmUserId, rmPassword);
					repositoryMap.put(rmProjectAreaUrl, theRmRepository);
				}
				rmRepository = repositoryMap.get(rmProjectAreaUrl);
			}
			// Gives the rollback listener the same repository the creators post to, so deletes
			// reach the server that received the artifacts.
			listener.setRMRepository(rmRepository);
			
			// Its constructor reads the collection creation factory URL and instance shape from
			// RM, so an RM problem surfaces here, before any QM item is changed.
			CollectionArtifactCreator collectionArtifactCreator = new CollectionArtifactCreator(rmRepository, projectLinkTargetUrl, listener);
			RequirementArtifactCreator requirementArtifactCreator = new RequirementArtifactCreator(rmRepository, projectLinkTargetUrl, listener);
			@SuppressWarnings("rawtypes")
			ArrayList<PrivateRmApiArtifactCreator> rmArtifactCreators = new ArrayList<PrivateRmApiArtifactCreator>(2);
			rmArtifactCreators.add(requirementArtifactCreator);
			rmArtifactCreators.add(collectionArtifactCreator);

			IQueryService qSvc = (IQueryService) getService(IQueryService.class);
			
			//For associate the links after creating RM artifacts.
			//The Link target for test Cases' to RM requirements links.
			HashMap<UUID, ArrayList<String>> qmTestCasesToRmRequirementUrls = new HashMap<UUID, ArrayList<String>>();
			
			// Separate maps for ordinary plans, which receive an RM collection, and snapshot
			// plans, which receive direct item links to the CALM requirements instead.
			HashMap<UUID, ArrayList<String>> qmTestPlansToRmRequirementUrls = new HashMap<UUID, ArrayList<String>>();
			HashMap<UUID, ArrayList<ICalmRequirement>> qmSnSTestPlansToRmRequirementUrls = new HashMap<UUID, ArrayList<ICalmRequirement>>();
			
			//For adding the back links from RM requirements to RQM Test Cases.
			HashMap<String, ArrayList<IVersionedTestCaseHandle>> rmRequirementUrlsToQmTestCases = new HashMap<String, ArrayList<IVersionedTestCaseHandle>>(); 
			//For updating the external ids of the calm requirements.
			HashMap<String, String> rmRequirementUrlsToExternalIds = new HashMap<String, String>(); 
			// Keyed by ReqPro GUID and filled only for requirements that have a source id, so the
			// assembly phase detaches only those requirements from test plans.
			HashMap<String,ICalmRequirement> guidsToCalmReqts = new HashMap<String,ICalmRequirement>();
			
			//For adding the back links from RM collections to RQM Test Plans.
			HashMap<String, ArrayList<IVersionedTestPlanHandle>> rmCollectionUrlsToQmTestPlans = new HashMap<String, ArrayList<IVersionedTestPlanHandle>>();
			
			// Holds only collections created in this run; collections found and updated are not
			// added here or to the back-link map.
			HashMap<UUID, ArrayList<String>> qmTestPlansToRmCollectionUrls = new HashMap<UUID, ArrayList<String>>();

			IReqProRequirementService reqProSvc = (IReqProRequirementService) getService(IReqProRequirementService.class);
			IReqProPackageService reqProPkgSvc = (IReqProPackageService) getService(IReqProPackageService.class);
			IReqProViewService reqProViewSvc = (IReqProViewService) getService(IReqProViewService.class);
			IReqProProjectRestService reqProPrjRestSvc = (IReqProProjectRestService) getService(IReqProProjectRestService.class);
			
			IInternalOslcService oslcService = (IInternalOslcService) getService(IInternalOslcService.class);
			IRequirementService reqSvc = (IRequirementService) getService(IRequirementService.class);
			// The returned array may contain null entries; the loop below skips them.
			final IReqProRequirementHandle[] reqHandles = reqProSvc.findRequirementWithGUIDInReqProProject(reqProProjectHandle, qmProjectArea);
			
			IReqProProject project = (IReqProProject) rSvc.fetchItem(reqProProjectHandle, IRepositoryItemService.COMPLETE);
			// getRequirementMigrationProgress rebuilds this key by concatenating its two arguments
			// in the same order, so callers must pass the QM project area UUID string and the
			// ReqPro key.
			final String key = qmProjectArea.getItemId().getUuidValue().concat(project.getReqProKey());
			
			// Set before the transaction starts, so a poll during setup reads 0 rather than a
			// stale value from an earlier run.
			migrationProgressMap.put(key, 0);
			
			ITransactionService tSvc = (ITransactionService) getService(ITransactionService.class);
			// Every QM change below happens inside this runnable. A TeamRepositoryException
			// escaping it reaches the catch that drops the cached repository and deletes recorded
			// RM artifacts.
			tSvc.runInTransaction(false, new ITransactionRunnable<Object>(){

				@Override
				public Object run() throws TeamRepositoryException {
					//Migrate the requirements
					for (IReqProRequirementHandle reqHandle : reqHandles){
						if (reqHandle == null){
							continue;
						}
						
						// Working copy so the status, extension and save calls below can modify
						// it.
						IReqProRequirement reqProReq = (IReqProRequirement) rSvc.fetchItem(reqHandle, IRepositoryItemService.COMPLETE).getWorkingCopy();
						
						
						String rmRequirementUrl = null;
						try {
							// Any failure here ends the whole migration: a repository error is
							// rethrown and an encoding error is wrapped, both reaching the
							// rollback catch.
							rmRequirementUrl = getCorrespondingRMLink(reqProReq.getExternalUID(), rmRepository, rmRepositoryUrl);
						} catch (TeamRepositoryException e2) {
							log.debug(MessageFormat.format(Messages.getClientString("CalmRequirementMigrationService.get_ReqPro_requirement_TeamRepositoryException"),
	                            new Object[] { e2.getMessage()})); //$NON-NLS-1$
							throw e2;
						} catch (UnsupportedEncodingException e1) {
							log.debug(MessageFormat.format(Messages.getClientString("CalmRequirementMigrationService.get_ReqPro_requirement_UnsupportedEncodingException"),
	                            new Object[] { e1.getMessage()})); //$NON-NLS-1$
							throw new TeamRepositoryException(e1);
						} 
						// Requirements without an RM link are skipped
						if (rmRequirementUrl == null) {
							log.warn(MessageFormat.format(
									ClientAPIMessages.ReqPro2RRC_No_RMLink_Found_For_GUID,
									reqProReq.getExternalUID()));
							continue;
						}
						
						// Looks the RM URL up among CALM requirements of the project area; an
						// absent one is created with empty name fields and NEW status, an existing
						// one is fetched and modified.
						ICalmRequirementHandle calmReqHandle = reqSvc.findCalmRequirementByURI(rmRequirementUrl, qmProjectArea);
						ICalmRequirement calmRequirement;
						if (calmReqHandle == null) {
							calmRequirement = (ICalmRequirement) reqSvc.createCalmRequirment(rmRequirementUrl, "", "", StatusTraceType.NEW_LITERAL.toString(), qmProjectArea).getWorkingCopy();     //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
						}else{
							calmRequirement = (ICalmRequirement) rSvc.fetchItem(calmReqHandle, IRepositoryItemService.COMPLETE).getWorkingCopy();
						}
						// The external id comes from the ReqPro source id. Requirements without
						// one are still saved and linked to test cases, but they get no external
						// id and are left attached to test plans in the next phase.
						String externalId = reqProReq.getSrcId();
						if (externalId != null){
							calmRequirement.setExternalId(externalId);
							rmRequirementUrlsToExternalIds.put(rmRequirementUrl, externalId);
							guidsToCalmReqts.put(reqProReq.getExternalUID(), calmRequirement);
							log.debug("Contains key? "+reqProReq.getExternalUID()+"; link is :"+calmRequirement.getCalmLink());
						}
						// Set false here and again in the later query loop, so every matched CALM
						// requirement ends up non-REST-accessible.
						calmRequirement.setRestAccessible(false);
						reqSvc.save(calmRequirement);
						

						List<IVersionedTestCaseHandle> vtcs = reqProReq.getTestCases();
						// shouldMigrate skips null, missing, archived and snapshot test cases.
						// Each accepted one is recorded in both directions so forward links and RM
						// back links stay in step.
						for (IVersionedTestCaseHandle vtc : vtcs){
							if (shouldMigrate(vtc, rSvc, qmTestCasesToRmRequirementUrls)){
								addToMap(new HandleReader(vtc), rmRequirementUrl, qmTestCasesToRmRequirementUrls);
								addToMap(new StringReader(rmRequirementUrl), vtc, rmRequirementUrlsToQmTestCases);
							}else{
								log.debug(MessageFormat.format(Messages.getClientString("CalmRequirementMigrationService.testcase_notfound"), new Object []{vtc.getItemId(), reqProReq.getItemId(), reqProReq.getName()}));
							}
						}
						// Archived and flagged as migrated even when none of its test cases
						// qualified.
						reqProReq.setStatusTrace(StatusTraceType.ARCHIVED_LITERAL);
						reqProReq.setBooleanExtension(MIGRATED_STATE_NAME, true);		
						reqSvc.save(reqProReq);

					}

					migrationProgressMap.put(key, 10);
					
					//Remove the ReqPro requirements from existing test plans.
					IReqProAssemblyService assemblySrv = (IReqProAssemblyService) getService(IReqProAssemblyService.class);
					// For each active assembly, matched ReqPro requirements are detached from its
					// test plan and remembered against that plan, and the project's packages and
					// views are removed from it.
					IReqProAssemblyHandle[] assemblyHandles = assemblySrv.findActiveAssemblyByProjectArea(qmProjectArea);
					for (IReqProAssemblyHandle assemblyHandle : assemblyHandles){
						if (assemblyHandle == null){
							continue;
						}
						
						IReqProAssembly assembly = (IReqProAssembly) rSvc.fetchItem(assemblyHandle, IRepositoryItemService.COMPLETE).getWorkingCopy();
						IVersionedTestPlanHandle vtpHandle = assembly.getTestPlan();
						List<IReqProRequirementHandle> currentRequirements = assembly.getReqProRequirements();
						List<IReqProRequirementHandle> removeRequirements = new ArrayList<IReqProRequirementHandle>();
						
						if (currentRequirements != null && currentRequirements.size() > 0){
							// Asked once per assembly, not per requirement; snapshot plans collect
							// CALM requirement objects, others collect RM URLs.
							boolean isSnapShotTP = isSnapShotTestPlan(vtpHandle, rSvc);
							for (int i = 0; i < currentRequirements.size(); ++i){
								// Plain fetch, not a working copy, since it is only read for its
								// GUID.
								IReqProRequirement req = (IReqProRequirement)  rSvc.fetchItem(currentRequirements.get(i), IRepositoryItemService.COMPLETE);
								if (req.getExternalUID() != null && guidsToCalmReqts.containsKey(req.getExternalUID())){
									removeRequirements.add((IReqProRequirementHandle)req.getItemHandle());

									if(isSnapShotTP){
										addToMap(new HandleReader(vtpHandle), guidsToCalmReqts.get(req.getExternalUID()), qmSnSTestPlansToRmRequirementUrls);
									}else{
										addToMap(new HandleReader(vtpHandle), guidsToCalmReqts.get(req.getExternalUID()).getCalmLink(), qmTestPlansToRmRequirementUrls);
									}
								}
							}
							if (removeRequirements.size() > 0){
								IReqProRequirementHandle[] removeReqHandles = removeRequirements.toArray(new IReqProRequirementHandle[removeRequirements.size()]);
								reqProSvc.removeRequirementsFromTestPlan(vtpHandle, removeReqHandles);
							}
						}
						
						//Remove the ReqPro packages from existing test plans.
						IReqProPackageHandle[] removeReqProPkgHandles = reqProPkgSvc.findPackagesForTestPlanInReqProProjects(vtpHandle, new IReqProProjectHandle[]{reqProProjectHandle});
						reqProPkgSvc.deletePackagesFromTestPlan(removeReqProPkgHandles, vtpHandle);
						
						//Remove the ReqPro views from existing test plans.
						IReqProViewHandle[] removeReqProViewHandles = reqProViewSvc.findViewsForTestPlanInReqProProjects(vtpHandle, new IReqProProjectHandle[]{reqProProjectHandle});
						reqProViewSvc.deleteViewsFromTestPlan(removeReqProViewHandles, vtpHandle);
					}
					
					// Snapshot and non-snapshot plans are now separated; the next loop handles
					// only non-snapshot plans.
					migrationProgressMap.put(key, 30);
					
					//Migrate the test plans.
					for (Map.Entry<UUID, ArrayList<String>> entry : qmTestPlansToRmRequirementUrls.entrySet()) {
						UUID testPlanItemId = entry.getKey();
						
						// Rebuilds a handle from the UUID key; only the test plan reference is
						// fetched from it.
						IVersionedTestPlanHandle versionedHandle = (IVersionedTestPlanHandle) IVersionedTestPlan.ITEM_TYPE.createItemHandle(testPlanItemId, null);
						ITestPlanHandle testPlanHandle = ((IVersionedTestPlan) rSvc.fetchItem(versionedHandle, VERSIONED_TEST_PLAN_FETCH_PROPS)).getTestPlan();

							// Reads the plan's OSLC resource to obtain its title and its existing
							// links to requirement collections.
							IInternalOslcService.IOslcId oslcId = oslcService.createId(qmProjectArea, IVersionedTestPlan.ITEM_TYPE.createItemHandle(versionedHandle.getItemId(), null));
							Resource resource = oslcService.fetch(oslcId);
							Model model = resource.getModel();
							Property linkProperty = model.createProperty(QM_OSLC_NAMESPACE, OSLC_TEST_PLAN_TO_COLLECTION_LINK);
							Property titleProperty = model.getProperty(RRCConstants.DC_TERMS_TITLE);
							Statement titleStmt = resource.getProperty(titleProperty);
							String currentCollectionName = null ;
							// Collection name is the plan title, a spaced hyphen, and the ReqPro
							// project name; a plan titled "Plan A" from project "Core" gives "Plan
							// A - Core".
							currentCollectionName = titleStmt.getString() + " - " + project.getName(); //$NON-NLS-1$
							
							int newNameLength = currentCollectionName.length();
							// A combined name longer than 255 characters is truncated, and the
							// truncated form is what is compared with existing collection titles
							// and used for a new collection.
							if(newNameLength > 255)
								currentCollectionName = currentCollectionName.substring(0,254);

							// Each linked collection is fetched from RM to read its title. The
							// first whose title equals the computed name receives the plan's
							// requirement URLs and ends the search; unreachable collections return
							// null and are passed over.
							StmtIterator stmtIt = resource.listProperties(linkProperty);
							boolean found = false;
							while (stmtIt.hasNext()) {
								Statement stmt = stmtIt.nextStatement();
								String collectionUrl = stmt.getObject().toString();
								String colName = collectionArtifactCreator.getCollectionName(collectionUrl);
								if (colName != null && colName.equals(currentCollectionName)){
									log.debug("Found an existing RM collection for Test Plan: "+colName); //$NON-NLS-1$
									collectionArtifactCreator.updateRequirementCollection(new QmCollectionItem(((ITestPlan) rSvc.fetchItem(testPlanHandle, TEST_PLAN_FETCH_PROPS)).getName(), entry.getValue()), collectionUrl);
									found = true; break;
								}
							}
							// Only a newly created collection is recorded for the forward link and
							// the RM back link, because a reused one is already linked from this
							// plan.
							if (!found){
								String rmCollectionUrl = collectionArtifactCreator.create(new QmCollectionItem(((ITestPlan) rSvc.fetchItem(testPlanHandle, TEST_PLAN_FETCH_PROPS)).getName(), entry.getValue()), currentCollectionName);
								addToMap(new HandleReader(versionedHandle), rmCollectionUrl, qmTestPlansToRmCollectionUrls);
								addToMap(new StringReader(rmCollectionUrl), versionedHandle, rmCollectionUrlsToQmTestPlans); 
							}
							
							// Failing to add the editor section is logged at debug level only and
							// does not stop the migration.
							try{
								addReqCollectionSection2TestPlan(versionedHandle, qmProjectId);
							}catch (Exception e) {
								log.debug("Failed to add Requirement Collection Section to Test Plan", e); //$NON-NLS-1$
							}
					}
					
					migrationProgressMap.put(key, 50);
					
					//Migrate Snapshot Test Plans
					for (Map.Entry<UUID, ArrayList<ICalmRequirement>> entry : qmSnSTestPlansToRmRequirementUrls.entrySet()) {
						UUID testPlanItemId = entry.getKey();
						IVersionedTestPlanHandle versionedHandle = (IVersionedTestPlanHandle) IVersionedTestPlan.ITEM_TYPE.createItemHandle(testPlanItemId, null);
						IItemReference testPlanRef = IReferenceFactory.INSTANCE.createReferenceToItem(IVersionedTestPlan.ITEM_TYPE.createItemHandle(versionedHandle.getItemId(), null), "");
						for (ICalmRequirement calmRequirement : entry.getValue()) {
							IReference target = IReferenceFactory.INSTANCE.createReferenceToItem(calmRequirement.getItemHandle(), "");
							ILink link = ILinkFactory.INSTANCE.createLink("com.ibm.rqm.requirement.linkType.testPlan", testPlanRef, target);
							ILinkService linkService = (ILinkService) getService(ILinkService.class);
							linkService.saveAuditableLink(link);
						}
					}
					
					migrationProgressMap.put(key, 60);
					
					//Coordinate the links
					for (Map.Entry<UUID, ArrayList<String>> entry : qmTestCasesToRmRequirementUrls.entrySet()) {
						IInternalOslcService.IOslcId oslcId = oslcService.createId(qmProjectArea, IVersionedTestCase.ITEM_TYPE.createItemHandle(entry.getKey(), null));
						Resource resource = oslcService.fetch(oslcId);
						Model model = resource.getModel();
						Property linkProperty = model.createProperty(QM_OSLC_NAMESPACE, OSLC_TEST_CASE_TO_REQUIREMENT_LINK);
						for (String rmRequirementUrl : entry.getValue()) {
							Resource requirementResource = model.createResource(rmRequirementUrl);
							resource.addProperty(linkProperty, requirementResource);
						}
						oslcService.update(oslcId, resource);
						
						// As with test plans, a failure to add the requirement-links section is
						// logged at debug level and otherwise ignored.
						try{
							IVersionedTestCaseHandle testCaseHandle = (IVersionedTestCaseHandle) IVersionedTestCase.ITEM_TYPE.createItemHandle(entry.getKey(), null);
							addReqLinkSection2TestCase(testCaseHandle, qmProjectId);
						}catch (Exception e) {
							log.debug("Failed to add Requirement Links Section to Test Case", e); //$NON-NLS-1$
						}
					}
					
					migrationProgressMap.put(key, 80);
					
					// find and update all relevant calm requirements with the new external IDs
			        BaseCalmRequirementQueryModel.CalmRequirementQueryModel calmRequirementModel = BaseCalmRequirementQueryModel.CalmRequirementQueryModel.ROOT;
			        IItemQuery calmRequirementQuery = IItemQuery.FACTORY.newInstance(calmRequirementModel);
			        IPredicate calmRequirementProjectPred = calmRequirementModel.projectArea()._eq(calmRequirementQuery.newItemHandleArg());
			        ArrayList<Object> calmRequirementParams = new ArrayList<Object>();
			        calmRequirementParams.add(qmProjectArea);
			        IStringField calmRequirementUrlField = calmRequirementModel.calmLink();
			        // Use the large list query when there are many URLs to match.
			        IPredicate calmRequirementUrlPred;
			        // At most 500 URLs become one string argument each; larger sets use the
			        // streaming large-list predicate. Zero URLs means no requirement had a source
			        // id, which fails the run late, after collections and links were written, so
			        // the rollback catch deletes the created RM collections.
			        int numExternalRequirementIdUrls = rmRequirementUrlsToExternalIds.size();
			        if (numExternalRequirementIdUrls <= 500) {
			          if (numExternalRequirementIdUrls <= 0) {
			            // Nothing to update: the migration fails.
			            String methodName = "migrateRequirements";
			            logger.error(CLAZZ,
			                methodName,
			                "MIGRATION_RQM_REQPRO_TO_RRC_NO_EXTERNAL_REQUIREMENT_ID",
			                new Object[] { rmRepositoryUrl});
			            String msg = MessageFormat.format(Messages.getClientString("RefactorRequirementsService.no_external_requirement_id"),  //$NON-NLS-1$
			                rmRepositoryUrl);
			            throw new TeamRepositoryException(msg);
			          }
			          // Argument placeholders and parameter values must line up in order:
			          // parameter 0 is the project area, then one URL per placeholder. With three
			          // URLs, args has length 3 and the parameters are [projectArea, u1, u2, u3].
			          IString[] args = new IString[numExternalRequirementIdUrls];

			          int argIndex = 0;
			          for (String url : rmRequirementUrlsToExternalIds.keySet()) {
			            args[argIndex++] = calmRequirementQuery.newStringArg();
			            calmRequirementParams.add(url);
			          }
			          calmRequirementUrlPred = calmRequirementUrlField._in(args);
			        } else {
			          // use the large query implementation
			          calmRequirementUrlPred = calmRequirementUrlField._inLargeList(new IInListValueSource<String>() {
			            // Iterates the same key set as the small-list branch, so both branches
			            // match the same URLs.
			            private final Iterator<String> m_iter = rmRequirementUrlsToExternalIds.keySet().iterator();

			            public String next() {
			              return m_iter.next();
			            }

			            public boolean hasNext() {
			              return m_iter.hasNext();
			            }
			          });
			        }

			        calmRequirementQuery.filter(calmRequirementProjectPred
			            ._and(calmRequirementUrlPred));
			        // distinct keeps one hit per CALM requirement even when the URL filter could
			        // match the same item twice.
			        calmRequirementQuery.distinct();
			        // Pages of 512 handles; the loop fetches and saves one page, then asks for the
			        // next by token until hasNext is false.
			        IItemQueryPage calmRequirementPage = qSvc.queryItems(calmRequirementQuery, calmRequirementParams.toArray(), 512);
			        while (true) {
			          for (IItem calmRequirementItem :
			            rSvc.fetchItems(calmRequirementPage.handlesAsArray(), CALM_REQ_FETCH_PROPS)) {
			        	  ICalmRequirement calmReq = (ICalmRequirement) calmRequirementItem.getWorkingCopy();
			        	  // The map lookup uses the stored calm link, which the query matched
			        	  // against the map keys, so each result finds its external id.
			        	  calmReq.setExternalId((String) rmRequirementUrlsToExternalIds.get(calmReq.getCalmLink()));
			        	  calmReq.setRestAccessible(false);
			        	  rSvc.saveItem(calmReq);
			          }
			          if (!calmRequirementPage.hasNext()) {
			            break;
			          }
			          calmRequirementPage = (IItemQueryPage) qSvc.fetchPage(
			              calmRequirementPage.getToken(),
			              calmRequirementPage.getNextStartPosition(), 512);
			        }
					
					//Coordinate the links of Requirement Collections and Test Plans.
					for (Map.Entry<UUID, ArrayList<String>> entry : qmTestPlansToRmCollectionUrls.entrySet()) {
						IInternalOslcService.IOslcId oslcId = oslcService.createId(qmProjectArea, IVersionedTestPlan.ITEM_TYPE.createItemHandle(entry.getKey(), null));
						Resource resource = oslcService.fetch(oslcId);
						Model model = resource.getModel();
						Property linkProperty = model.createProperty(QM_OSLC_NAMESPACE, OSLC_TEST_PLAN_TO_COLLECTION_LINK);
						for (String rmRequirementUrl : entry.getValue()) {
							Resource requirementResource = model.createResource(rmRequirementUrl);
							resource.addProperty(linkProperty, requirementResource);
						}
						oslcService.update(oslcId, resource);
					}
					
					// Sleeps before RM is read back, so the artifacts created above can be found
					// when the back links are written.
					waitForRmJfsIndexing();

					//Add the back links from RM requirements to test cases
					for (Map.Entry<String, ArrayList<IVersionedTestCaseHandle>> entry : rmRequirementUrlsToQmTestCases.entrySet()) {
						fetchAndUpdateItemViaOSLC(rmRepository, entry.getKey(), RM_OSLC_REQUIREMENT_PROPERTY, qmProjectArea, oslcService, entry.getValue(), true);
					}

					//Add the back links from RM collections to test plans
					for (Map.Entry<String, ArrayList<IVersionedTestPlanHandle>> entry : rmCollectionUrlsToQmTestPlans.entrySet()) {
						fetchAndUpdateItemViaOSLC(rmRepository, entry.getKey(), RM_OSLC_COLLECTION_PROPERTY, qmProjectArea, oslcService, entry.getValue(), true);
					}
					
					//Disassociate the ReqPro project and QM project area from each other. 
					IReqProProjectRestService.ParametersPostAssociateReqProProjectToRQMProjectArea params = new IReqProProjectRestService.ParametersPostAssociateReqProProjectToRQMProjectArea();
					params.projectItemIds = new String[] { reqProProjectHandle.getItemId().getUuidValue() };
					params.rqmProcssAreaId = qmProjectId.getUuidValue();
					params.isMigrated = true;
					reqProPrjRestSvc.postDeleteAssociatedReqProProjectToRQMProjectArea(params);
					
					// Reached only when every phase succeeded; a failed run leaves the last phase
					// percentage in the map.
					migrationProgressMap.put(key, 100);
					
					return null;
				}			
			});
		} catch (TeamRepositoryException e) {
			// Only TeamRepositoryException triggers this cleanup; the cached repository is dropped
			// so a retry builds a fresh one, and every RM artifact recorded by the listener is
			// deleted before rethrowing.
			synchronized (repositoryMap) { repositoryMap.remove(rmProjectAreaUrl); }
			listener.deleteItems();
			throw e;
		} finally{
			// Runs on success and failure alike: the project is re-read so an archived one is
			// flagged as migrated, and its entry is removed from the distributed map unless the
			// thread is interrupted, in which case the entry stays.
			IReqProProject project = (IReqProProject) rSvc.fetchItem(reqProProjectHandle, IRepositoryItemService.COMPLETE);
			if (project.isArchived()) {
				project = (IReqProProject) project.getWorkingCopy();
				project.setBooleanExtension(MIGRATED_STATE_NAME, true);
				rSvc.saveItem(project);
			}
			if (!Thread.currentThread().isInterrupted()) {
				//Removed from the map because migration ends.
				g_projectAreaMutexes.remove(project.getReqProKey());
			} 
		}
	}
	
	/**
	 * Fetches an item from the RM API, adds a number of links to it and PUTs the
	 * item back into RM.
	 * 
	 * @param rmRepository
	 *            The repository to update
	 * @param rmItemUrl
	 *            The URL of the item to change
	 * @param desiredPropertyName
	 *            The local name of the OSLC RM type of the artifact to update
	 *            (e.g. Requirement or RequirementCollection)
	 * @param qmProjectArea
	 *            The QM project where the linkSources are located
	 * @param oslcService
	 *            An OSLC service for fetching the link sources
	 * @param linkSources
	 *            The artifacts to link from. Their OSLC URIs are added as
	 *            validatedBy links to the RM item
	 * @param waitOnFetchFail
	 *            First try a single fetch of an item with no wait. (Because sometimes the item does exist). 
	 *            If the fetch fails - and if this boolean is true - then wait for RM indexing and try one more time.
	 * @throws TeamRepositoryException
	 *             If failed to fetch and update the artifacts.
	 */
	private void fetchAndUpdateItemViaOSLC(RequirementsRepository rmRepository, String rmItemUrl,
			String desiredPropertyName, IProjectAreaHandle qmProjectArea, IInternalOslcService oslcService,
			Iterable<? extends IVersionableItemHandle> linkSources , boolean waitOnFetchFail) throws TeamRepositoryException {
		// Reads the RM item as RDF. On a non-200 reply with waitOnFetchFail set, it waits and
		// calls itself once with the flag cleared, so at most two reads happen; an IOException is
		// wrapped at once with no retry.
		Map<String, String> getRequestHeaderAttributes = new HashMap<String, String>();
		getRequestHeaderAttributes.put("Accept", RDF_XML_REQUEST_HEADER); //$NON-NLS-1$

		Model oslcModel = RmProxyUtils.initialiseRRMModel();

		RRCRestClient readClient = new RRCRestClient(false);
		RestResponse restResponse;
		try {
			restResponse = readClient.performGet(rmRepository, rmItemUrl, getRequestHeaderAttributes);
		} catch (IOException e) {
			throw new TeamRepositoryException(e);
		}
		if (restResponse.getResponseCode() != 200) {
			if(waitOnFetchFail)
			{
				waitForRmJfsIndexing();
				fetchAndUpdateItemViaOSLC(rmRepository, rmItemUrl, desiredPropertyName, 
						qmProjectArea, oslcService, linkSources, false) ;
				return;
			}
			else {
			throw new TeamRepositoryException(
					MessageFormat.format(Messages.getClientString("RefactorRequirementsService.read_failed"), rmItemUrl));
			}
		}

		// The item URL is the base URI, so relative references in the RM document resolve against
		// the item itself.
		oslcModel.read(restResponse.getStream(), rmItemUrl);
		
		// Find the resource whose rdf:type is the desired OSLC RM type
		Property property = oslcModel.createProperty(RM_RDF_NAMESPACE, RM_TYPE);
		// Lists every rdf:type statement; the first whose type is in the OSLC RM namespace with
		// the wanted local name selects the resource to update, and the method returns after that
		// single PUT. When no statement matches, nothing is written and no error is raised.
		SimpleSelector selector = new SimpleSelector(null, property, (RDFNode) null);
		StmtIterator stmtIter = oslcModel.listStatements(selector);
		while (stmtIter.hasNext()) {
			Statement stmt = stmtIter.next();
			Resource targetResource = stmt.getObject().asResource();
			if ((RM_OSLC_NAMESPACE.equals(targetResource.getNameSpace()) && desiredPropertyName.equals(targetResource.getLocalName()))) {
				Resource resource = stmt.getSubject();
				// Add the links
				Property validatedByProp = oslcModel.createProperty(RM_OSLC_NAMESPACE, RM_VALIDATED_BY);
				// Each link source becomes a validatedBy property holding its QM OSLC URI, so the
				// RM item points back at every test case or test plan in the list.
				for (IAuditableHandle handle : linkSources) {
					resource.addProperty(validatedByProp,
							oslcModel.createResource(oslcService.createId(qmProjectArea, handle).toUriString()));
				}
				// PUT the updated resource back into RM
				RRCRestClient writeClient = new RRCRestClient(false);
				RestResponse response;
				try {
					StringWriter sw = new StringWriter();
					oslcModel.write(sw);
					
					// Content-Length is the UTF-8 byte count, not the character count; a body
					// holding one two-byte character among 10 ASCII ones is sent with length 12.
					byte[] contents = sw.toString().getBytes(UTF8_ENCODING);
					Map<String, String> putRequestHeaderAttributes = new HashMap<String, String>();
					putRequestHeaderAttributes.put("Content-Type", RDF_XML_REQUEST_HEADER); //$NON-NLS-1$
					putRequestHeaderAttributes.put(RM_OSLC_VERSION_HEADER, RM_OSLC_VERSION);
					putRequestHeaderAttributes.put("Content-Length", String.valueOf(contents.length)); //$NON-NLS-1$

					// Sending the ETag from the GET as If-Match makes RM refuse the PUT if the
					// item changed in between; without one the PUT goes unconditional after an
					// error log.
					if (restResponse.getResponseHeaders().get("ETag") != null) { //$NON-NLS-1$
						putRequestHeaderAttributes.put("If-Match", //$NON-NLS-1$
								restResponse.getResponseHeaders().get("ETag")); //$NON-NLS-1$
					} else {
						// No ETag: log it and put without If-Match
						log.error(MessageFormat.format(ClientAPIMessages.Get_RRC_ETag, rmItemUrl));
					}

					response = writeClient.performPut(rmRepository, rmItemUrl, new ByteArrayInputStream(contents),
							RDF_XML_REQUEST_HEADER, putRequestHeaderAttributes);
				} catch (Exception e) {
					// Chain the original exception
					throw new TeamRepositoryException(
							Messages.getClientString("RefactorRequirementsService.update_error"), rmItemUrl, //$NON-NLS-1$
							e);
				}

				int statusCode = response.getResponseCode();
				// Any reply other than 200 fails the update and, inside migrateRequirementsInner,
				// triggers rollback.
				if (statusCode != 200) {
					throw new TeamRepositoryException(
							MessageFormat.format(Messages.getClientString("RefactorRequirementsService.update_failure"), //$NON-NLS-1$
									rmItemUrl, String.valueOf(statusCode)));
				}
				return;
			}
		}
	}
	
	/**
	 * Fetches the versioned test case and its test case, and appends the requirement-links section
	 * only when no section has that id, so repeated runs add it once. The new section is appended
	 * to the test case's section list, and saving through the global configuration uses the test
	 * case state id as the version state.
	 */
	private void addReqLinkSection2TestCase(IVersionedTestCaseHandle vtcHandle, UUID qmProjectId) throws TeamRepositoryException, MarshallingException{
		IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
		IItem item = rSvc.fetchItem(vtcHandle, null);
		if (IVersionedTestCase.ITEM_TYPE == item.getItemType()){
			IVersionedTestCase vtc = (IVersionedTestCase) item.getWorkingCopy();
			ITestCaseHandle tcHandle = vtc.getTestCase();
			if (tcHandle != null){
				ITestCase tc = (ITestCase) rSvc.fetchItem(tcHandle, null).getWorkingCopy();
				List<ISection> sections = tc.getSections();
				boolean foundSection = false;
				
				for (ISection section : sections){
					String sectionId = section.getId();
					if (REQ_LINKS_SECTION_ID.equals(sectionId)){
						foundSection = true;
						break;
					}
				}
				
				if (!foundSection){
					EditorExtensionRegistry.SectionDef sectionDef = EditorExtensionRegistry.getInstance().getSectionExtensionConfiguration(REQ_LINKS_SECTION_ID);
					// Name and description come from the editor extension registry definition for
					// the section id.
					ISection newSection = (ISection) ISection.HELPER_TYPE.createHelper();
					
					newSection.setId(sectionDef.id);
					newSection.setName(sectionDef.name);
					newSection.setDescription(sectionDef.description);
					  
					sections.add(newSection);
					
					vtc.setVersionStateId(tc.getStateId());
					
					ITestCaseService srv = getService(ITestCaseService.class);
					srv.saveInGlobalConfiguration(vtc, null);
					
				}
			}
		}

	}

	
	/**
	 * Null handles and items that no longer exist are never snapshots. The item is read as an EMF
	 * object and its "snapshot" feature is used only when that feature exists and has primitive
	 * boolean type; otherwise the plan counts as non-snapshot.
	 */
	private boolean isSnapShotTestPlan(IItemHandle handle, IRepositoryItemService itemSvc)
            throws TeamRepositoryException {
		if (handle == null)
			return false;

		if (snapshotTPCache.contains(handle.getItemId()))
			return true;

		if (!itemSvc.itemExists(handle))
			return false;

		IItem item = ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(handle, null);
		EObject eobject = (EObject) item.getAdapter(EObject.class);
        EStructuralFeature snapshotFeature = eobject.eClass().getEStructuralFeature("snapshot"); //$NON-NLS-1$
		Boolean isSnapshot = Boolean.FALSE;
        if (snapshotFeature != null && Boolean.TYPE == snapshotFeature.getEType().getInstanceClass()) {
            isSnapshot = (Boolean)eobject.eGet(snapshotFeature);
        }
        
        if(isSnapshot){
			snapshotTPCache.add(handle.getItemId());
			return true;
		}
		
		return false;		
	}
	
	/**
	 * Creates the list for a key on first use and appends the value, keeping duplicates; with keys
	 * A, A, B the map ends as A to two values and B to one.
	 */
	private static <K,V> void addToMap(IKeyReader<K> keyReader, V value, HashMap<K, ArrayList<V>> map) {

		K key = keyReader.read();
		ArrayList<V> list = map.get(key);
		if (list == null) {
			list = new ArrayList<V>();
			map.put(key, list);
		}
		list.add(value);

		return;
	}
	
	/**
	 * An item already used as a key is accepted at once without re-reading it, since it passed
	 * these checks earlier in the run. Otherwise the item must exist and neither its "archived"
	 * nor its "snapshot" boolean feature may be true; a model lacking a feature treats it as
	 * false.
	 */
	private boolean shouldMigrate(IItemHandle handle, IRepositoryItemService itemSvc,
            HashMap<UUID, ArrayList<String>> handleMap) throws TeamRepositoryException {

		if (handle == null) {
			return false;
		}

		if (handleMap.containsKey(handle.getItemId())) {
			return true;
		}

		if (!itemSvc.itemExists(handle)) {
			return false;
		}
		
		IItem item = ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(handle, null);
		EObject eobject = (EObject) item.getAdapter(EObject.class);
        EStructuralFeature archivedFeature = eobject.eClass().getEStructuralFeature("archived"); //$NON-NLS-1$
        EStructuralFeature snapshotFeature = eobject.eClass().getEStructuralFeature("snapshot"); //$NON-NLS-1$
        Boolean isArchived = Boolean.FALSE;
        Boolean isSnapshot = Boolean.FALSE;
        if (archivedFeature != null && Boolean.TYPE == archivedFeature.getEType().getInstanceClass()) {
            isArchived = (Boolean)eobject.eGet(archivedFeature);
        }
        if (snapshotFeature != null && Boolean.TYPE == snapshotFeature.getEType().getInstanceClass()) {
            isSnapshot = (Boolean)eobject.eGet(snapshotFeature);
        }
		
		
		
		if (isArchived || isSnapshot) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Same pattern as the test case helper for the requirement-collection section, saved through
	 * the test plan service instead of the global configuration.
	 */
	private void addReqCollectionSection2TestPlan(IVersionedTestPlanHandle vtpHandle, UUID qmProjectId) throws TeamRepositoryException, MarshallingException{
		IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
		IItem item = rSvc.fetchItem(vtpHandle, null);
		if (IVersionedTestPlan.ITEM_TYPE == item.getItemType()){
			IVersionedTestPlan vtp = (IVersionedTestPlan) item.getWorkingCopy();
			ITestPlanHandle tpHandle = vtp.getTestPlan();
			if (tpHandle != null){
				ITestPlan tp = (ITestPlan) rSvc.fetchItem(tpHandle, null).getWorkingCopy();
				List<ISection> sections = tp.getSections();
				boolean foundSection = false;
				
				for (ISection section : sections){
					String sectionId = section.getId();
					if (REQ_COLLECTION_LINKS_SECTION_ID.equals(sectionId)){
						foundSection = true;
						break;
					}
				}
				
				if (!foundSection){
					EditorExtensionRegistry.SectionDef sectionDef = EditorExtensionRegistry.getInstance().getSectionExtensionConfiguration(REQ_COLLECTION_LINKS_SECTION_ID);
					ISection newSection = (ISection) ISection.HELPER_TYPE.createHelper();
					
					newSection.setId(sectionDef.id);
					newSection.setName(sectionDef.name);
					newSection.setDescription(sectionDef.description);
					  
					sections.add(newSection);
					
					vtp.setVersionStateId(tp.getStateId());
					
					ITestPlanService srv = (ITestPlanService) getService(ITestPlanService.class);
					srv.save(vtp);
				}
			}
		}
	}


	
	/**
	 * Abstraction for a creator of RM artifacts via the internal OSLC API
	 * 
	 * @param <T>
	 *            An implementation of {@link IQmItem}
	 */
	private static abstract class PrivateRmApiArtifactCreator<T extends IQmItem> {

		protected final RequirementsRepository m_rmRepository;
		protected final IRmItemListener m_listener;
		
		protected PrivateRmApiArtifactCreator(RequirementsRepository rmRepository, String rmProjectUrl, IRmItemListener listener) throws TeamRepositoryException {
			m_rmRepository = rmRepository;
			m_listener = listener;
		}
	}
	
	/**
	 * Creation factory URL and instance shape are looked up once per instance in the constructor
	 * and reused for every collection created.
	 */
	private static final class CollectionArtifactCreator extends PrivateRmApiArtifactCreator<QmCollectionItem> {

		private String creationFactoryURL;
		private String instanceShapeURL;
		
		public CollectionArtifactCreator(RequirementsRepository rmRepository, String rmProjectUrl, IRmItemListener listener) throws TeamRepositoryException {
			super(rmRepository, rmProjectUrl, listener);
			creationFactoryURL = rmRepository.getCreationFactoryUrl(RmArtifact.COLLECTION);
			instanceShapeURL = rmRepository.getInstanceShape(RmArtifact.COLLECTION.getFactoryType());
		}

		/**
		 * Builds the collection as RDF, POSTs it to the creation factory with the owning RM
		 * project area in a header, and expects 201. The Location of the new collection is
		 * recorded with the listener before being returned; 400 and 403 also log the posted
		 * content.
		 */
		public String create(QmCollectionItem qmCollectionItem, String collectionName) throws TeamRepositoryException{
			Model model = RRMModel.initialiseRRMModel();
			// Set up the header attributes
			Map<String, String> requestHeaderAttributes = new HashMap<String, String>();
			requestHeaderAttributes.put("net.galbenia.jfs.owning-context", //$NON-NLS-1$
					m_rmRepository.getRmProjectAreaUrl());
			requestHeaderAttributes.put("Content-Type", RDF_XML_REQUEST_HEADER); //$NON-NLS-1$
			requestHeaderAttributes.put(RM_OSLC_VERSION_HEADER, RM_OSLC_VERSION);
			updateArtifactPriorToModelCreation(qmCollectionItem, collectionName, model, requestHeaderAttributes);

			String newModelContentString = RmProxyUtils.serializeModelToString(RmProxyUtils.getWriter(model), model, "");
			String rmLocation = null;
			try {
				InputStream content = new ByteArrayInputStream(newModelContentString.getBytes(UTF8_ENCODING));
				RRCRestClient client = new RRCRestClient();

				String contentType = HttpContentTypes.TextPlain.getMimeType();
				RestResponse restResponse = client.performPost(m_rmRepository, creationFactoryURL, content,
						contentType, requestHeaderAttributes);
				int responseCode = restResponse.getResponseCode();
				if (responseCode != 201) {
					if (responseCode == 400 || responseCode == 403) {
						log.error("Failed to post Description to RM PrimaryText, the post content is: "
								+ newModelContentString);
					}
					throw new TeamRepositoryException(
							"Unable to create RM artifact, the restResponse code is: " + responseCode);
				} else {
					// Get various values from the response
					rmLocation = restResponse.getLocation().toString();

					// Notify the listener
					m_listener.notify(RmArtifact.COLLECTION, rmLocation);
				}

				return rmLocation;
			} catch (UnsupportedEncodingException e) {
				throw new TeamRepositoryException("Unable to create RM artifact.", e); //$NON-NLS-1$
			} catch (IOException e) {
				throw new TeamRepositoryException("Unable to create RM artifact.", e); //$NON-NLS-1$
			} catch (Exception e) {
				throw new TeamRepositoryException("Unable to create RM artifact: ", e); //$NON-NLS-1$
			}
		}
		

		/**
		 * The new resource gets the collection type, a title, the instance shape, and one "uses"
		 * property per requirement URL. Jena stores statements as a set, so a URL repeated in the
		 * list yields one property.
		 */
		protected void updateArtifactPriorToModelCreation(QmCollectionItem qmItem, String collectionName, Model model, Map<String, String> requestHeaderAttributes) throws TeamRepositoryException {
			Resource reqResource = model.createResource("", RRMCollection.requirementCollectionType);  //$NON-NLS-1$
			// Add the generic OSLC elements
			addPropertyToResource(reqResource, RRCConstants.DC_TERMS_TITLE, collectionName);
			// Add the InstanceShape to the collection
			reqResource.addProperty(model.getProperty(RRCConstants.OSLC_CORE_INSTANCE_SHAPE), model.createResource(instanceShapeURL));

			Property usesP = model.getProperty(RRCConstants.OPEN_SERVICES_USES);

			Iterable<String> requirementUrls = qmItem.m_requirementUrls;

			for (String requirementUrl : requirementUrls) {
				reqResource.addProperty(usesP, model.createResource(requirementUrl));
			}


		}

		/**
		 * Skips the property when the value is empty or the property URL is null, so an empty
		 * title adds nothing.
		 */
		private void addPropertyToResource(Resource reqResource, String propertyUrl, String value) {
			if (!RmProxyUtils.isEmptyString(value) && propertyUrl != null) {
				Property newProperty = reqResource.getModel().createProperty(propertyUrl);
				reqResource.addProperty(newProperty, value);
			}
		}

		
 		/**
 		 * Reads the collection, adds a "uses" property for each requirement URL to the resource
 		 * named by the collection URL, and PUTs the whole model back with the GET headers. No
 		 * If-Match is sent. A non-200 on either call throws; an IOException during the read
 		 * becomes a read failure, and one during the write is logged and wrapped.
 		 */
 		public void updateRequirementCollection(QmCollectionItem qmItem, String collectionUrl) throws TeamRepositoryException {

   			Map<String, String> getRequestHeaderAttributes = new HashMap<String, String>();
   			getRequestHeaderAttributes.put("Accept", RDF_XML_REQUEST_HEADER); //$NON-NLS-1$
   			getRequestHeaderAttributes.put(RM_OSLC_VERSION_HEADER, RM_OSLC_VERSION);
   			
   			Model model = ModelFactory.createDefaultModel();     
   			RRCRestClient readClient = new RRCRestClient();
   			try {
   				RestResponse restResponse = readClient.performGet(m_rmRepository, collectionUrl, getRequestHeaderAttributes);
   				if (restResponse.getResponseCode() != 200) {
   					throw new TeamRepositoryException(
   							MessageFormat
   									.format(Messages.getClientString("RefactorRequirementsService.read_failed"), collectionUrl));
   				}
   				
            RDFReaderUtils.read(model, restResponse.getStream(), collectionUrl);
   				Resource reqResource = model.getResource(collectionUrl);

   				Property usesP = model.getProperty( RRCConstants.OPEN_SERVICES_USES);
   				Iterable<String> requirementUrls = qmItem.m_requirementUrls;

   				for (String requirementUrl : requirementUrls) {
   					reqResource.addProperty(usesP, model.createResource(requirementUrl));
   				}

   				// Update the RM Collection through RRC API
   				RRCRestClient client = new RRCRestClient();

   				// Serialize the model to a String
   				String newModelContentString = RmProxyUtils.serializeModelToString(RmProxyUtils.getWriter(model), model, "");

   				log.debug("The updated requirement request content is /n" + newModelContentString);

      			try {
      				InputStream content = new ByteArrayInputStream(newModelContentString.getBytes(UTF8_ENCODING));
      				restResponse = client.performPut(m_rmRepository, collectionUrl, content,
      						RDF_XML_REQUEST_HEADER, getRequestHeaderAttributes);
      				int responseCode = restResponse.getResponseCode();
      				if (responseCode != 200) {
      					throw new TeamRepositoryException(MessageFormat.format(
      							Messages.getClientString("RefactorRequirementsService.update_failure"), //$NON-NLS-1$
      							collectionUrl, String.valueOf(responseCode)));
      				}
      			} catch (UnsupportedEncodingException uee) {
      				log.error(MessageFormat.format(ClientAPIMessages.Update_Artifact_Failed_1, collectionUrl), uee);
      				throw new TeamRepositoryException(MessageFormat.format(ClientAPIMessages.Update_Artifact_Failed_1, collectionUrl), uee);
      			} catch (IOException e) {
      				log.error(MessageFormat.format(ClientAPIMessages.Update_Artifact_Failed_1, collectionUrl), e);
      				throw new TeamRepositoryException(MessageFormat.format(ClientAPIMessages.Update_Artifact_Failed_1, collectionUrl), e);
      			}
   			} catch (IOException e) {
   				throw new TeamRepositoryException(
						MessageFormat.format(Messages.getClientString("RefactorRequirementsService.read_failed"), collectionUrl));
   			}
 		}
	
		/**
		 * Returns null for a null URL, a non-200 reply or any read or parse error, so a collection
		 * that cannot be read is treated as not matching. Otherwise the title property of the
		 * resource at the collection URL is returned.
		 */
		public String getCollectionName(String collectionUrl) {
			if (collectionUrl == null){
				return null;
			}
			
			Map<String, String> getRequestHeaderAttributes = new HashMap<String, String>();
			getRequestHeaderAttributes.put("Accept", RDF_XML_REQUEST_HEADER); //$NON-NLS-1$
			getRequestHeaderAttributes.put(RM_OSLC_VERSION_HEADER, RM_OSLC_VERSION);

            Model model = ModelFactory.createDefaultModel();
			RRCRestClient readClient = new RRCRestClient();
			
			//Check if the collection still exists
			try {
	            RestResponse restResponse = readClient.performGet(m_rmRepository, collectionUrl,
	                    getRequestHeaderAttributes);
	            if (restResponse.getResponseCode() != 200) {
	            	return null;
	            }
	            
	            RDFReaderUtils.read(model, restResponse.getStream(), collectionUrl);
	        }
	        catch (Exception e) {
	            return null;
	        }
			
			// Dumps the whole fetched model only when debug logging is enabled, since serializing
			// it costs a full write.
			if(log != null && log.isDebugEnabled())
				log.debug(RmProxyUtils.serializeModelToString(RmProxyUtils.getWriter(model), model, ""));
			
			Resource resource = model.getResource(collectionUrl);
			String collectionName = resource.getProperty(RRMModel.title).getString();
			
			return collectionName;
		}
	}
	
	/**
	 * Adds nothing to the base class beyond its constructor.
	 */
	private static final class RequirementArtifactCreator extends PrivateRmApiArtifactCreator<IQmItem> {

		public RequirementArtifactCreator(RequirementsRepository rmRepository, String rmProjectUrl, IRmItemListener listener) throws TeamRepositoryException {
			super(rmRepository, rmProjectUrl, listener);
		}

	}

	/**
	 * Listener for the RM artifacts created during the migration
	 */
	public interface IRmItemListener {
		/**
		 * Notifies the listener that an item has been created in RM. The
		 * migration service might later need to roll back changes made to RM
		 * through this listener
		 * 
		 * @param artifactType
		 *            The type of RM artifact created
		 * @param followUpItemLocation
		 *            The location of the RM artifact
		 */
		void notify(RmArtifact artifactType, String followUpItemLocation);

		/**
		 * Allows the client to retrieve the number of requirements impacted
		 */
		int getNumRequirements();

		/**
		 * Deletes all recorded RM artifacts; used for rollback when the
		 * migration fails
		 */
		void deleteItems();
		
		/**
		 * Must be called before deleteItems does anything; until then the listener has no
		 * repository to send deletes to.
		 */
		void setRMRepository(RequirementsRepository rmRepository);
	}

	/**
	 * Implementation of {@link IQmItem} for a collection in RQM
	 */
	private static final class QmCollectionItem implements IQmItem {
		private final String m_name;
		private final Iterable<String> m_requirementUrls;

		public QmCollectionItem(String name, Iterable<String> requirementUrls) {
			m_name = name;
			m_requirementUrls = requirementUrls;
		}

		public String getName() {
			return m_name;
		}
	}
	
	/**
	 * Sleeps 30 seconds once and returns. An InterruptedException clears the thread's interrupt
	 * flag and counts as an attempt, and the sleep starts again; after three interruptions the
	 * method returns without a full wait, so callers never see the interrupt.
	 */
	private static void waitForRmJfsIndexing()
	{
		final int maxAttempts = 3;
		int attempts = 0;
		while (attempts < maxAttempts ) {
			int ms = 30000;
			try {
				Thread.sleep(ms); 
				break;
			} catch (InterruptedException i) {
				// retry
				attempts++;
			}
		}
	}
	
	/**
	 * Builds a new uncached repository for this check and GETs the migrated-projects list. It
	 * returns true only when one XPath finds a result whose uri binding equals the RM project area
	 * URL and a second XPath, evaluated from that node, finds a binding whose literal equals the
	 * ReqPro GUID. A non-200 reply, I/O or parse problem throws; an XPath expression error is
	 * printed and yields false.
	 */
	public boolean hasCorrespondingRRCproject(final String reqProProjGUID, IProjectLinkHandle rmProjectLink, String rmUserId, String rmPassword) throws TeamRepositoryException {
		//Find the corresponding RM Repository for the RQM project Area.
		IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
		IProjectLink projectLink = (IProjectLink) rSvc.fetchItem(rmProjectLink, IRepositoryItemService.COMPLETE);
		
		final String rmProjectAreaUrl = projectLink.getTargetUrl();
		String currTargetUrl = projectLink.getTargetServicesUrl();
		//Cut off application part and the context part URL to get Jazz URL.
		for (int i = 0; i < 3; ++i) {
			currTargetUrl = currTargetUrl.substring(0, currTargetUrl.lastIndexOf('/'));
		}
		// Construct the parent URL for the repository. Required when creating a repository.
		String rmRepositoryUrl = currTargetUrl + SLASH;

		RequirementsRepository theRmRepository = ClientFactory.INSTANCE.createRequirementsRepository(
				rmRepositoryUrl, rmProjectAreaUrl, rmUserId, rmPassword);
		String serviceURL = currTargetUrl.concat(RM_API_FIND_MIGRATEDPRJ_URI);
		Map<String, String> getRequestHeaderAttributes = new HashMap<String, String>();
		getRequestHeaderAttributes.put("Accept", "application/xml"); //$NON-NLS-1$ //$NON-NLS-2$
		RRCRestClient readClient = new RRCRestClient();
		RestResponse restResponse;
		try {
			restResponse = readClient.performGet(theRmRepository, serviceURL, getRequestHeaderAttributes);
			if (restResponse.getResponseCode() != 200) {
				throw new TeamRepositoryException(
						MessageFormat.format(Messages.getClientString("RefactorRequirementsService.read_failed"), serviceURL));
			}

			InputStream input = restResponse.getStream();
			Document doc = getDocBuilder().parse(input);
			XPath xPath = XPathFactory.newInstance().newXPath();
			// Pass the values as XPath variables instead of building them into the expression
			xPath.setXPathVariableResolver(new XPathVariableResolver() {
				@Override
				public Object resolveVariable(QName variableName) {
					// Any variable name other than uri or guid resolves to null.
					if ("uri".equals(variableName.getLocalPart())) //$NON-NLS-1$
						return String.valueOf(rmProjectAreaUrl);
					if ("guid".equals(variableName.getLocalPart())) //$NON-NLS-1$
						return String.valueOf(reqProProjGUID);
					return null;
				}
			});
			try {
				Node testNode = (Node) xPath.evaluate("//result[binding/uri=$uri]", doc, XPathConstants.NODE); //$NON-NLS-1$
				if (testNode == null) 
					return false;
				Node guidNode = (Node) xPath.evaluate("//binding[literal=$guid]", //$NON-NLS-1$
						testNode, XPathConstants.NODE);
				if (guidNode == null)
					return false;
				return true;
			} catch (XPathExpressionException e) {
				e.printStackTrace();
			}
		} catch (IOException e) {
			throw new TeamRepositoryException(
					MessageFormat.format(Messages.getClientString("RefactorRequirementsService.read_failed"), serviceURL));
		} catch (SAXException e) {
			throw new TeamRepositoryException("Failed to parse the response from RM");
		} catch (ParserConfigurationException e)  {
			throw new TeamRepositoryException("Failed to parse the response from RM");
		}
		return false;
	}
	
	/**
	 * GETs the GUID map for one requirement GUID, URL-encoding the GUID in UTF-8. When the
	 * response has no GUIDMapEntry element the requirement has no RM counterpart and null is
	 * returned, which makes the caller skip it; otherwise the rrcUrl attribute of the first entry
	 * is used. A non-200 reply or unparsable XML throws.
	 */
	private String getCorrespondingRMLink(String reqproReqGuid, RequirementsRepository theRmRepository, String currTargetUrl) 
			throws TeamRepositoryException, UnsupportedEncodingException	{

		String serviceURL = currTargetUrl.concat(RM_API_GET_GUIDMAP_URI).concat(theRmRepository.getRmProjectAreaUrl().concat(RM_API_AND_REQPRO_GUID_URI).concat(URLEncoder.encode(reqproReqGuid, UTF8_ENCODING)));
		Map<String, String> getRequestHeaderAttributes = new HashMap<String, String>();
		getRequestHeaderAttributes.put("Accept", "application/xml"); //$NON-NLS-1$ //$NON-NLS-2$
		RRCRestClient readClient = new RRCRestClient();
		RestResponse restResponse;
		try {
			restResponse = readClient.performGet(theRmRepository, serviceURL, getRequestHeaderAttributes);
			if (restResponse.getResponseCode() != 200) {
				throw new TeamRepositoryException(
						MessageFormat.format(Messages.getClientString("RefactorRequirementsService.read_failed"), serviceURL));
			}

			InputStream input = restResponse.getStream();
			Document doc = getDocBuilder().parse(input);
			
			NodeList nodeList = doc.getElementsByTagName(RM_API_GUIDMAPENTRY_TAG);
			int length = nodeList.getLength();
			if (length < 1){
				return null;
			}
			
			Node node = nodeList.item(0); 
			NamedNodeMap attrs = node.getAttributes(); 
			return attrs.getNamedItem(RM_API_RRCURL_TAG).getNodeValue();
		} 
		catch (IOException e) {
			throw new TeamRepositoryException(
					MessageFormat.format(Messages.getClientString("RefactorRequirementsService.read_failed"), serviceURL));
		} catch (SAXException e) {
			throw new TeamRepositoryException("Failed to parse the response from RM");
		} catch (ParserConfigurationException e)  {
			throw new TeamRepositoryException("Failed to parse the response from RM");
		} 
	}
	
	/**
	 * Returns 0 both for a key never started and for one at the first step, so 0 alone does not
	 * show that a run exists. Nothing in this class removes entries, so a finished migration keeps
	 * reading 100.
	 */
	public int getRequirementMigrationProgress(String qmProjectAreaItemId, String reqProProjectGuid){
		String key = qmProjectAreaItemId.concat(reqProProjectGuid);
		
		return migrationProgressMap.getOrDefault(key, 0);
	}
	
}
