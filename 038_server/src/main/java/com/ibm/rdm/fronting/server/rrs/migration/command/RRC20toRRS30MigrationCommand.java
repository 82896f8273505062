/*
 * Drives a migration of repository data from the RRC 2.0 storage layout to the RRS 3.0 layout
 * through the phase methods preMigration, doMigration, postMigration and concludeMigration, with
 * executionException as the failure path. Each storage area is read through an
 * IDataMigrationManager iterator. Its callback wraps every revision in an RrcMigrationResource and
 * submits a RevisionExecutionTask to the MigrationExecutor. The task transforms the revision
 * through RRC20toRRS30MigrationDelegate and hands the outcome to the shared
 * IDeltaOperationExecutor. Calls to setStorageAreaBarrier separate the phases, so later steps run
 * after earlier ones: folders before project configuration, links before other areas, binary
 * resources before wrappers, and wrappers before reviews and bookmarks. The nested accessors hold
 * state shared by the delegate and the command, and terminal errors from any thread are queued and
 * rethrown by failOnTerminalError at fixed checkpoints.
 */
package com.ibm.rdm.fronting.server.rrs.migration.command;

import com.hp.hpl.jena.datatypes.RDFDatatype;
import com.hp.hpl.jena.datatypes.xsd.XSDDatatype;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.RDFWriter;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.shared.PrefixMapping;
import com.hp.hpl.jena.vocabulary.DC;
import com.hp.hpl.jena.vocabulary.DCTerms;
import com.hp.hpl.jena.vocabulary.RDF;
import com.hp.hpl.jena.vocabulary.XSD;
import com.ibm.icu.text.DateFormat;
import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.icu.util.TimeZone;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.bootstrap.RRSAppInitializer;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.discovery.JFSProjectAreaResource;
import com.ibm.rdm.fronting.server.common.jena.core.RRMModel;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType.ArtifactFormats;
import com.ibm.rdm.fronting.server.common.query.DescribeEntry;
import com.ibm.rdm.fronting.server.common.types.AttributeDefinition;
import com.ibm.rdm.fronting.server.common.types.AttributeType;
import com.ibm.rdm.fronting.server.common.types.ListItem;
import com.ibm.rdm.fronting.server.common.types.ObjectType;
import com.ibm.rdm.fronting.server.common.util.DateFormatUtil;
import com.ibm.rdm.fronting.server.common.util.RDFWriterUtil;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.config.namespace.NamespaceUtil;
import com.ibm.rdm.fronting.server.core.dashboards.DashboardStatusParser;
import com.ibm.rdm.fronting.server.core.dashboards.IDashboardMigrationHelper;
import com.ibm.rdm.fronting.server.core.importapi.ImportAPIHeader;
import com.ibm.rdm.fronting.server.core.indexing.IndexerStatusParser;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.IPreAuthorizedHttpClientWrapperService;
import com.ibm.rdm.fronting.server.core.internal.InternalHttpExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.core.internal.request.JFSServices;
import com.ibm.rdm.fronting.server.core.migration.IMigrationStateManager;
import com.ibm.rdm.fronting.server.core.migration.IMigrationStateManager.MigrationEvent;
import com.ibm.rdm.fronting.server.core.repository.IRepositoryAccessManager;
import com.ibm.rdm.fronting.server.core.serviceInfo.IRRSResourceMapping;
import com.ibm.rdm.fronting.server.core.serviceInfo.IServiceInfoRegistry;
import com.ibm.rdm.fronting.server.core.serviceInfo.ServiceInfo;
import com.ibm.rdm.fronting.server.exception.UnexpectedResponseException;
import com.ibm.rdm.fronting.server.rrs.migration.DashboardMigration;
import com.ibm.rdm.fronting.server.rrs.migration.Messages;
import com.ibm.rdm.fronting.server.rrs.migration.MigrationExecutor;
import com.ibm.rdm.fronting.server.rrs.migration.MigrationProgress;
import com.ibm.rdm.fronting.server.rrs.migration.MigrationProgressRecord;
import com.ibm.rdm.fronting.server.rrs.migration.ResourceDelta;
import com.ibm.rdm.fronting.server.rrs.migration.SoftMigrationException;
import com.ibm.rdm.fronting.server.rrs.migration.TerminalMigrationException;
import com.ibm.rdm.fronting.server.rrs.migration.command.IDeltaOperationExecutor.BinaryMoveOperation;
import com.ibm.rdm.fronting.server.rrs.migration.command.IDeltaOperationExecutor.IDeltaOperation;
import com.ibm.rdm.fronting.server.rrs.migration.command.IDeltaOperationExecutor.IModelMaker;
import com.ibm.rdm.fronting.server.rrs.migration.command.IDeltaOperationExecutor.IMoveOperation;
import com.ibm.rdm.fronting.server.rrs.migration.command.IDeltaOperationExecutor.ModelCreateOperation;
import com.ibm.rdm.fronting.server.rrs.migration.command.IDeltaOperationExecutor.ModelMoveOperation;
import com.ibm.rdm.fronting.server.rrs.migration.delegate.RRC20toRRS30MigrationDelegate;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.configurations.IConfigurationsServiceHelper;
import com.ibm.rdm.fronting.server.services.process.internal.WellKnownTypeUtil;
import com.ibm.rdm.fronting.server.services.query.internal.QueryServiceUtil;
import com.ibm.rdm.fronting.server.services.requirements.internal.RRMModelUtil;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.IConfig;
import com.ibm.rdm.fronting.server.util.IProjectAreaService;
import com.ibm.rdm.fronting.server.util.ServiceDocumentUtil;
import com.ibm.team.jfs.app.http.util.DateUtil;
import com.ibm.team.jfs.app.http.util.HttpConstants;
import com.ibm.team.jfs.app.migration.DataMigrationException;
import com.ibm.team.jfs.app.migration.IDataMigrationManager;
import com.ibm.team.jfs.app.migration.IDataMigrationManager.IIteratorToken;
import com.ibm.team.jfs.app.migration.IDataMigrationTransformer;
import com.ibm.team.jfs.app.migration.IDataMigrationTransformer.RevisionInfo;
import com.ibm.team.jfs.app.migration.IDataMigrationTransformer2;
import com.ibm.team.jfs.app.oauth.OAuthAccessToken;
import com.ibm.team.jfs.app.oauth.OAuthConsumerProperties;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.PushbackInputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolVersion;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;
import org.apache.http.message.HeaderGroup;
import org.eclipse.osgi.util.NLS;

/**
 * Command to perform a regular migration, from RRC 2.0 to RRC3.0
 */
public class RRC20toRRS30MigrationCommand extends BaseMigrationCommand
		implements MigrationExecutor.MigrationExecutorErrorCallback {

	/**
	 * Migration unit for one revision. It adds to MigrationResource the RevisionInfo from the
	 * iterator, the delta operations to run for the revision, a timestamp for each processing
	 * phase used to compute durations, and the exception a worker recorded for it.
	 */
	public static class RrcMigrationResource extends MigrationResource {
		
		/**
		 * Phases of a revision's processing, each recorded once by recordEvent.
		 * RevisionExecutionTask records the transformation pair around performTransformation, and
		 * doDelta or handleArchivedResource records the delta pair around
		 * processTransformedOutcome.
		 */
		public static enum MigrationResourceEvent {
			PRE_TRANSFORMATION,
			POST_TRANSFORMATION,
			PRE_DELTA_OPERATION,
			POST_DELTA_OPERATION,
		}
		
		/**
		 * Operations run by the delta executor after transformation, such as the
		 * BinaryMoveOperation or ModelMoveOperation that doBinaryMove and doWrapperResourceMove
		 * add before setting the MOVE action. Emptied by clearData.
		 */
		private final List<IDeltaOperation> deltaOperations = new ArrayList<IDeltaOperationExecutor.IDeltaOperation>();
		
		/**
		 * Iterator metadata for the revision: owning project, current and archived flags, dates,
		 * creator and contributor. It is null for the service documents built in
		 * processGlobalServiceDoc and processProjectServiceDoc, and after clearData.
		 */
		private RevisionInfo revisionInfo;
		
		/**
		 * Wall-clock time in milliseconds at which each phase was recorded. A phase missing from
		 * the map was never reached, and the duration getters then return -1.
		 */
		private final Map<MigrationResourceEvent, Long> eventLog = new HashMap<MigrationResourceEvent, Long>();
		
		public RrcMigrationResource(RRCConstants.Service rrcService,
				String resourceUri, String resourceHistoryUri,
				String revision, InputStream resourceStream,
				Map<String, DescribeEntry> describedMap, RevisionInfo revisionInfo) {
			super(rrcService, resourceUri, resourceHistoryUri, revision, resourceStream, describedMap);
			this.revisionInfo = revisionInfo;
		}
		

		public RevisionInfo getRevisionInfo() {
			return revisionInfo;
		}
		
		/**
		 * Stamps the current time for an event. Recording the same event a second time on the same
		 * object throws IllegalStateException, so each phase of a resource is timed once.
		 */
		public void recordEvent(MigrationResourceEvent resourceEvent) {
			if (eventLog.get(resourceEvent) != null) {
				throw new IllegalStateException();
			}
			if (resourceEvent.ordinal() > 0 && eventLog.get(IMigrationStateManager.MigrationEvent.values()[resourceEvent.ordinal()-1]) != null) {
				throw new IllegalStateException();
			}
			eventLog.put(resourceEvent, System.currentTimeMillis());
		}
		
		public void addDeltaOperation(IDeltaOperation deltaOperation) {
			deltaOperations.add(deltaOperation);
		}
		
		public Iterator<IDeltaOperation> deltaIterator() {
			return deltaOperations.iterator();
		}
	
		/**
		 * Also drops the queued delta operations and the revision metadata. After this call
		 * getDeltaModel adds no owning-context facts, and getResourceContext returns only what the
		 * base class holds.
		 */
		@Override
		public void clearData() {
			super.clearData();
			deltaOperations.clear();
			revisionInfo = null;
		}
		
		/**
		 * Adds the owning context and the current and archived flags, as plain string literals, to
		 * the history-URI resource of the base delta model. Nothing is added when the base model
		 * has no statements, so a resource without changes does not gain a history entry made of
		 * metadata alone. Nothing is added when revisionInfo is null either.
		 */
		@Override
		public Model getDeltaModel() {
			Model deltaModel = super.getDeltaModel();
			// hook in some extra metadata if available
			if (deltaModel.listStatements().hasNext()) {
				if (revisionInfo != null) {
					Resource resource = deltaModel.getResource(resourceHistoryUri);

					// owner context
					resource.addProperty(
							ResourceDelta.owningContext, 
							deltaModel.createLiteral(revisionInfo.owningContext));
					resource.addProperty(
							ResourceDelta.isCurrent, 
							deltaModel.createLiteral(Boolean.toString(revisionInfo.isCurrent)));
					resource.addProperty(
							ResourceDelta.isArchived, 
							deltaModel.createLiteral(Boolean.toString(revisionInfo.isArchived)));
				}
			}
			return deltaModel;
		}
		
		
		/**
		 * Milliseconds between PRE_TRANSFORMATION and POST_TRANSFORMATION, or -1 when either stamp
		 * is missing. For example, stamps at 1000 and 1250 give 250.
		 */
		public long getTransformationDuration() {
			if (eventLog.get(MigrationResourceEvent.PRE_TRANSFORMATION) != null && eventLog.get(MigrationResourceEvent.POST_TRANSFORMATION) != null) {
				return eventLog.get(MigrationResourceEvent.POST_TRANSFORMATION).longValue() - eventLog.get(MigrationResourceEvent.PRE_TRANSFORMATION).longValue();
			}
			return -1l;
		}

		/**
		 * Same calculation for the delta phase. It is -1 for a revision that never reached a delta
		 * step, such as an archived revision dropped by handleArchivedResource because its
		 * resource id matched the revision being held.
		 */
		public long getDeltaOperationDuration() {
			if (eventLog.get(MigrationResourceEvent.PRE_DELTA_OPERATION) != null && eventLog.get(MigrationResourceEvent.POST_DELTA_OPERATION) != null) {
				return eventLog.get(MigrationResourceEvent.POST_DELTA_OPERATION).longValue() - eventLog.get(MigrationResourceEvent.PRE_DELTA_OPERATION).longValue();
			}
			return -1l;
		}
		
		/**
		 * Written and read from different threads, hence volatile. Holds the failure recorded for
		 * this resource, if any.
		 */
		private volatile Exception exception;
		public void setException(Exception e) {
			exception = e;
		}
		
		public Exception getException() {
			return exception;
		}


		/**
		 * Falls back to the owning context from the revision metadata when the base class has no
		 * context for the resource.
		 */
		@Override
		public String getResourceContext() {
			String context = super.getResourceContext();
			if (context == null && revisionInfo != null) {
				context = revisionInfo.owningContext;
			}
			return context;
		}

	};

	private static final Log log = LogFactory
			.getLog(RRC20toRRS30MigrationCommand.class);
	
	/**
	 * The four rrc.migration.disable.* system properties are read once in the constructor. A value
	 * that Boolean.parseBoolean reads as true switches the feature off; an unset property or any
	 * other text leaves it on.
	 */
	private static final String DISABLE_DASHBOARD_MIGRATION_SYETEM_PROPERTY_NAME = "rrc.migration.disable.dashboard.migration";
	
	private static final String DISABLE_FEED_PROCESSING_PROPERTY_NAME = "rrc.migration.disable.feed.processing";
	
	private static final String DISABLE_STRICT_MODE_PROPERTY_NAME = "rrc.migration.disable.strict.mode";

	private static final String DISABLE_FINAL_FULL_REINDEX_PROPERTY_NAME = "rrc.migration.disable.final.full.reindex";
	
	/**
	 * Prefix of the synthetic attribute-group ids under which doMigration registers the
	 * per-project fallback types: one key per artifact format name, plus one for the Term object
	 * type.
	 */
	public static String FALLBACK_OBJECT_TYPE = "http://FALLBACK_OBJECT_TYPE/#";
	public static String TERM_OBJECT_TYPE = "TermObjectType";
	public static final String ATTR_TERM_STATUS = "TermStatus";

	/**
	 * Storage area read by doAttributeGroupsMigration. Its revisions are migrated under the Types
	 * service.
	 */
	private static final String ATTRIBUTE_GROUPS_STORAGE_AREA_NAME = "com.ibm.rdm.attributeGroups";

	/**
	 * storage area for wrapper resources
	 */
	public final static String WRAPPER_RESOURCES_STORAGE_AREA_NAME = "com.ibm.rdm.wrapper-resources";
	
	/**
	 * storage area for saved filters
	 */
	public final static String SAVED_FILTER_STORAGE_AREA_NAME = "com.ibm.rdm.resources";
	
	/**
	 * Push-back capacity in bytes of the stream handed to processProjectResourcesStream for the
	 * global service document.
	 */
	protected final static int STREAM_BUFFER_SIZE = 64;
	
	public final static String PARAMETER_URL = "url";
	
	public static final String UTF_8 = "UTF-8";
	
	/**
	 * Migrations that are deferred until wrappers migrated
	 */
	private static final Set<String> MIGRATIONS_TO_FOLLOW_WRAPPER_MIGRATION = new HashSet<String>(Arrays.asList(
			new String[] {
					RRCConstants.Service.Reviews.getNamespace(),
					RRCConstants.Service.Bookmarks.getNamespace()
	}));
		
	/**
	 * Migrations that must be completed before the other storage areas
	 */
	private static final Set<RRCConstants.Service> PRE_MIGRATED_STORAGE_AREAS = new LinkedHashSet<RRCConstants.Service>(Arrays.asList(
			new RRCConstants.Service[] {
					RRCConstants.Service.Links,
					RRCConstants.Service.LinkTypes
	}));
	
	private final RepositoryConfigurationService repositoryConfigurationService;

	private final IDataMigrationManager dataMigrationManager;

	private final OAuthAccessToken oAuthAccessToken;

	private final IConfig config;

	private final IProjectAreaService projectAreaService;

	/**
	 * Type system per project-area URL, filled at the end of doProjectConfiguration. In the
	 * iterators that call isArchived, a non-public project that has no entry here is treated as
	 * archived, and its revisions are not transformed.
	 */
	private final Map<String, IProjectTypeSystem> projectAreaTypeSystems = new HashMap<String, IProjectTypeSystem>();

	private final RRC20toRRS30MigrationDelegate migrationDelegate;

	/**
	 * One iterator per storage area, created in initialiseStorageAreaIterators and submitted as
	 * StorageAreaTasks in doMigration. An area with no token here is never run through this map.
	 */
	private final Map<RRCConstants.Service, IIteratorToken> serviceIteratorTokens = new HashMap<RRCConstants.Service, IIteratorToken>();

	/**
	 * Project areas of the server. preMigration narrows the list to projects whose id matched a
	 * migrated folder, and later steps iterate only over this filtered list.
	 */
	private List<JFSProjectAreaResource> projectAreaResources = null;
	
	private final IRepositoryAccessManager repositoryAccessManager;

	private final AttributeGroupMappingAccessor attributeGroupMappingAccessor;

	private final RemovedResourcesMappingAccessor removeResourcesMappingAccessor;
	
	private final BookmarksPendingDeleteAccessor bookmarksPendingDeleteAccessor;

	private final BinaryResourceMimeTypeAccessor binaryResourceMimeTypeAccessor;
	
	private final MigrationProgressRecord migrationProgressRecord;
	private final IDashboardMigrationHelper dashboardMigrationHelper;



	private final IDeltaOperationExecutor deltaOperationExecutor;

	private final JFSServices userJfsServices;

	private final Resource dashboardResource;

	private boolean performDashboardMigration = true;

	private boolean processFeeds = true;

	private final MigrationFinalizer migrationFinalizer;
	
	private final IConfigurationsServiceHelper configurationsServiceHelper;


	/**
	 * At most one archived revision held back per service. handleArchivedResource deletes the held
	 * revision when a revision with a different resource id arrives, and postMigration deletes
	 * whatever is still held.
	 */
	private final Map<RRCConstants.Service, AtomicReference<RrcMigrationResource>> migrationResourcesForDeletion = new ConcurrentHashMap<RRCConstants.Service, AtomicReference<RrcMigrationResource>>();
	private final MigrationExecutor migrationExecutor;
		
	/**
	 * RFC 822 creation date of each project's root folder, keyed by the bare project id. Used as
	 * the created and modified import header values whenever types are created for that project.
	 */
	private final Map<String /* JFS project area Id (ie no URL) */, String /*created*/> projectAreaToCreatedDateStr = new HashMap<String, String>();

	/**
	 * Terminal failures collected from any thread through terminalError. They are rethrown one at
	 * a time by failOnTerminalError.
	 */
	private final List<TerminalMigrationException> terminalExceptions = Collections.synchronizedList(new ArrayList<TerminalMigrationException>());

	private final OAuthConsumerProperties oauthConsumerProperties;

	/**
	 * When true, processError tells the storage-area iterators to rethrow data-migration errors;
	 * when false they skip the failing item.
	 */
	private boolean strictMode = true;	
	
	/**
	 * When false, postMigration skips the repository-wide reindex and only logs a warning.
	 */
	private boolean finalFullReindex = true;
	
	/**
	 * Constructor for migration command
	 */
	public RRC20toRRS30MigrationCommand(IConfig.ReleaseInfo sourceReleaseInfo,
			IConfig.ReleaseInfo targetReleaseInfo,
			IInternalHttpServiceExecutionContext context,
			IInternalDomainService domainService) {
		super(context, domainService);

		
		IMigrationStateManager migrationStateManager = httpContext.getService(IMigrationStateManager.class);
		
		config = httpContext.getService(IConfig.class);
		String jfsServerUrl = config.getJFSServiceFor("jd:discovery"); //$NON-NLS-1$
		oauthConsumerProperties = config.getOAuthConsumerProperties();
		dataMigrationManager = IDataMigrationManager.FACTORY
				.createMigrationManager(jfsServerUrl, oauthConsumerProperties);

		oAuthAccessToken = RequestUtils
				.getAccessTokenFromRequest(frontingServerRequest);

		projectAreaService = httpContext
				.getService(IProjectAreaService.class);
		
		repositoryAccessManager = httpContext.getService(IRepositoryAccessManager.class);
		
		repositoryConfigurationService = new RepositoryConfigurationService();

		String jfsServerBaseUri = config.getJFSServerURL();
		String rrsFrontingServerUri = config.getRDMFrontSideURL();

		dashboardMigrationHelper = httpContext.getService(IDashboardMigrationHelper.class);
		// Must exist before any status is published, because publishStatus builds its model from
		// this record. Progress 1 is published immediately afterwards.
		migrationProgressRecord = new MigrationProgressRecord(this, migrationStateManager, indexingHelper);
		{
			progress = 1;
			publishStatus("", progress, migrationProgressRecord.makeModel()); //$NON-NLS-1$
		}
		// One executor shared by the attribute-group accessor, the fallback-type helpers and every
		// revision task, so all creates, updates, moves and deletes go through the same component.
		deltaOperationExecutor = new DeltaOperationExecutor(config,
				dataMigrationManager, oAuthAccessToken, 
				httpContext.getService(IServiceInfoRegistry.class),
				migrationProgressRecord);
		attributeGroupMappingAccessor = new AttributeGroupMappingAccessor(
				httpContext, deltaOperationExecutor);

		removeResourcesMappingAccessor = new RemovedResourcesMappingAccessor();
		
		binaryResourceMimeTypeAccessor = new BinaryResourceMimeTypeAccessor();

		bookmarksPendingDeleteAccessor = new BookmarksPendingDeleteAccessor();
		
		// Collects the outcome of the dashboard phase: failed dashboards and error text.
		// doMigration hands it to the progress record as dashboard-migration.rdf.
		Model dashboardModel = DashboardMigration.initialiseModel();
		dashboardResource = dashboardModel.createResource();
		
		
		// Example: starting the server with rrc.migration.disable.dashboard.migration=true sets
		// performDashboardMigration to false. Leaving the property unset keeps the default true.
		String disableDashBoardMigrationProperty = System
				.getProperty(DISABLE_DASHBOARD_MIGRATION_SYETEM_PROPERTY_NAME);

		if (disableDashBoardMigrationProperty != null) {
			try {
				performDashboardMigration = !Boolean
						.parseBoolean(disableDashBoardMigrationProperty);
			} catch (Exception e) {
				log.warn(NLS.bind(Messages.RRC20toRRS30MigrationCommand_0,
						new String[] { disableDashBoardMigrationProperty }));
			}
		}
		
		String disableFeedProcessingProperty = System
				.getProperty(DISABLE_FEED_PROCESSING_PROPERTY_NAME);

		if (disableFeedProcessingProperty != null) {
			try {
				processFeeds = !Boolean.parseBoolean(disableFeedProcessingProperty);
			} catch (Exception e) {
				log.warn(NLS.bind(Messages.RRC20toRRS30MigrationCommand_0,
						new String[] { disableFeedProcessingProperty }));
			}
		}
		
		
		String disableStrictModeProperty = System
				.getProperty(DISABLE_STRICT_MODE_PROPERTY_NAME);

		if (disableStrictModeProperty != null) {
			try {
				strictMode = !Boolean.parseBoolean(disableStrictModeProperty);
			} catch (Exception e) {
				log.warn(NLS.bind(Messages.RRC20toRRS30MigrationCommand_0,
						new String[] { disableStrictModeProperty }));
			}
		}
		
		String disableFinalFullReindexProperty = System
				.getProperty(DISABLE_FINAL_FULL_REINDEX_PROPERTY_NAME);

		if (disableFinalFullReindexProperty != null) {
			try {
				finalFullReindex = !Boolean.parseBoolean(disableFinalFullReindexProperty);
			} catch (Exception e) {
				log.warn(NLS.bind(Messages.RRC20toRRS30MigrationCommand_0,
						new String[] { disableFinalFullReindexProperty }));
			}
		}
		
		// processFeeds is passed to the delegate here, so the feed property has to be read before
		// this point.
		RRC20toRRS30MigrationDelegate.TransformationConfiguration configuration = new RRC20toRRS30MigrationDelegate.TransformationConfiguration();
		migrationDelegate = new RRC20toRRS30MigrationDelegate(httpContext,
				null, jfsServerBaseUri,
				null, rrsFrontingServerUri, attributeGroupMappingAccessor,
				binaryResourceMimeTypeAccessor, bookmarksPendingDeleteAccessor, processFeeds, configuration);

		/*
		 * Remove the import headers from the requests to JFS
		 */
		for( ImportAPIHeader herader : ImportAPIHeader.values()) {
			((JFSServices) jfsServices).getRequest().removeHeaders(herader.getHeaderName());
			// Every import header is first stripped from both requests, so after the additions
			// below each request carries exactly one value per header.
			context.getRequest().removeHeaders(herader.getHeaderName());
		}

		/*
		 * Add the import headers for migration
		 */
		try {
			// The created and modified headers get the adjusted current time, creator and
			// contributor get the current user, and current is set to true. The same five headers
			// go on the command request and on the user JFS services request, and exitImportMode
			// removes them again. If the user cannot be resolved, construction stops with a
			// RuntimeException.
			final String dcDateStr = getAdjustedCurrentDataTimeString();
			final String currentUserUrl = context.getService(IProjectAreaService.class).getCurrentUser(context);
			context.getRequest().addHeader(new BasicHeader(ImportAPIHeader.X_JAZZ_CREATED.getHeaderName(), dcDateStr));
			context.getRequest().addHeader(new BasicHeader(ImportAPIHeader.X_JAZZ_MODIFIED.getHeaderName(), dcDateStr));
			context.getRequest().addHeader(new BasicHeader(ImportAPIHeader.X_JAZZ_CREATOR.getHeaderName(), currentUserUrl));
			context.getRequest().addHeader(new BasicHeader(ImportAPIHeader.X_JAZZ_CONTRIBUTOR.getHeaderName(), currentUserUrl));
			context.getRequest().addHeader(new BasicHeader(ImportAPIHeader.X_JAZZ_CURRENT.getHeaderName(), "true")); // $NON-NLS-1$

			userJfsServices = (JFSServices) httpContext.getJFSServices(domainService);
			userJfsServices.getRequest().addHeader(new BasicHeader(ImportAPIHeader.X_JAZZ_CREATED.getHeaderName(), dcDateStr));
			userJfsServices.getRequest().addHeader(new BasicHeader(ImportAPIHeader.X_JAZZ_MODIFIED.getHeaderName(), dcDateStr));
			userJfsServices.getRequest().addHeader(new BasicHeader(ImportAPIHeader.X_JAZZ_CREATOR.getHeaderName(), currentUserUrl));
			userJfsServices.getRequest().addHeader(new BasicHeader(ImportAPIHeader.X_JAZZ_CONTRIBUTOR.getHeaderName(), currentUserUrl));
			userJfsServices.getRequest().addHeader(new BasicHeader(ImportAPIHeader.X_JAZZ_CURRENT.getHeaderName(), "true")); // $NON-NLS-1$
		}
		catch( Exception ex ) {
			throw new RuntimeException("Could not determine current user", ex);
		}
		
		// Registered as a JVM shutdown hook so the progress record is told to terminate even if
		// the process stops mid-migration. postMigration unregisters the hook and runs the
		// finalizer itself.
		migrationFinalizer = new MigrationFinalizer(migrationProgressRecord);
		Runtime.getRuntime().addShutdownHook(migrationFinalizer);

		configurationsServiceHelper = httpContext.getService(IConfigurationsServiceHelper.class);
				
		// Receives this command as its error callback, which is why it is created after all other
		// state is ready.
		migrationExecutor = new MigrationExecutor(this, migrationProgressRecord);
	}

	/**
	 * Prepare for migration.
	 * 
	 * @throws Exception
	 */
	public void initialiseMigration() throws Exception {
		{
			// Only publishes progress 5; no migration state is prepared here.
			progress = 5;

			publishStatus("Initialising migration .... ", progress);//$NON-NLS-1$
		}
	}

	/**
	 * Conduct pre-migration steps, ie. removal of migrated system resources,
	 * repository configuration, folder migration and project configuration.
	 * 
	 * @throws Exception
	 */
	@Override
	public void preMigration() throws Exception {
		{
			// The steps run in a fixed order. Obsolete system areas are deleted, keeping the
			// link-type titles. The repository is configured. Folders are migrated to find out
			// which project areas have RM content, and the folder index is rebuilt. Only then are
			// project types created, because doProjectConfiguration describes each project's root
			// folder.
			progress = 15;

			publishStatus("Preparing migration .... ", progress);//$NON-NLS-1$
		}

		// remove resources for saved RRC2.0 system resources that have
		// been migrated
		removeMigratedSystemResources();
		// prepare the repository based on RRC3.0 configuration
		doRepositoryConfiguration();
		// retrieve project areas
		projectAreaResources = projectAreaService.getProjectAreas(httpContext);
		
		// A thread-safe list, because ids are removed from it inside the folder iterator callback
		// while the filtering below reads it later.
		List<String> nonRmProjectAreas = new CopyOnWriteArrayList<String>();
		
		/*
		 * make sure folders are processed so that we can determine non-rm project areas
		 * and make same available
		 */
		try {
			// A folder failure is queued as terminal instead of thrown, so the exit notification
			// in finally still runs. Queued failures surface at failOnTerminalError at the end of
			// this method.
			migrationProgressRecord.notifyEnterStorageArea(RRCConstants.Service.Folders.getNamespace());
			doFolderMigration(nonRmProjectAreas);
		} catch (Exception e) {
			terminalError(new TerminalMigrationException(e));
		}
		finally {
			migrationProgressRecord
					.notifyExitStorageArea(RRCConstants.Service.Folders
							.getNamespace());
		}

		// The barrier separates the folder pass from the filtering below, which relies on
		// nonRmProjectAreas having received every removal.
		migrationExecutor.setStorageAreaBarrier();
		
		// now remove any non-rm project areas, this may be due to an error or
		// just not RM
		Iterator<JFSProjectAreaResource> it = projectAreaResources.iterator();
		while (it.hasNext()) {
			JFSProjectAreaResource projectAreaResource = it
					.next();
			String uri = projectAreaResource.getUrl();
			// The project id is the last path segment of the project URL; a URL ending in /_abc
			// gives _abc. This is the same form doFolderMigration removes from the list.
			String projectAreaId = uri.substring(uri.lastIndexOf('/') + 1);
			if (nonRmProjectAreas.contains(projectAreaId)) {
				it.remove();
			}
		}

		/*
		 * rebuild index for folders as that is required for repository
		 * configuration
		 */
		try {
			// The migration header is present only while the folder index is rebuilt and is
			// removed in finally, so later requests on the shared user request do not carry it.
			userJfsServices.getRequest().addHeader(
					new BasicHeader(
							ImportAPIHeader.X_JAZZ_MIGRATION.getHeaderName(),
							"True")); //$NON-NLS-1$

			IServiceInfoRegistry reg = context
					.getService(IServiceInfoRegistry.class);
			ServiceInfo storage = reg
					.getServiceInfo(RRCConstants.Service.Folders.name());
			String resourceUrl = storage.buildStorageAreaMapping()
					.getJFSStorageAreaResourceUrl();
			/*
			 * try and eliminate indexing delay
			 */
			try {
				/*
				 * Must set this and remove it afterwards to avoid state
				 * problems when further updates occur.
				 */
				httpContext.getRequest().addHeader(
						new BasicHeader(
								"If-Modified-Since", //$NON-NLS-1$
								new SimpleDateFormat(
										"EEE, dd MMM yyyy HH:mm:ss z").format(new Date()))); //$NON-NLS-1$
				// The If-Modified-Since header with the current time exists only for this probe
				// and is removed in finally. The probe retries while the query answers 412 and is
				// followed by a fixed 10 second pause. An unexpected status ends the probe but
				// does not stop the rebuild.
				eliminateIndexingLatency(0, resourceUrl);

				Thread.sleep(10000);
			} catch (UnexpectedResponseException e) {
				// safe to be ignored
				;
			} finally {
				httpContext.getRequest().removeHeaders("If-Modified-Since"); //$NON-NLS-1$
			}

			// Rebuilds the folder storage-area index and blocks until the indexer reports
			// completion.
			indexingHelper.rebuildIndexForStorageArea(resourceUrl,
					httpContext);
			indexingHelper.waitForIndexing(httpContext,
					new IndexerStatusParser(oauthConsumerProperties));
		} finally {
			userJfsServices.getRequest().removeHeaders(
					ImportAPIHeader.X_JAZZ_MIGRATION.getHeaderName());
		}
		
		// The folder index is rebuilt and awaited a second time, this time without the latency
		// probe, with the migration header again set only for the duration.
		try {
			userJfsServices.getRequest().addHeader(
					new BasicHeader(
							ImportAPIHeader.X_JAZZ_MIGRATION.getHeaderName(),
							"True")); //$NON-NLS-1$

			IServiceInfoRegistry reg = context
					.getService(IServiceInfoRegistry.class);
			ServiceInfo storage = reg
					.getServiceInfo(RRCConstants.Service.Folders.name());
			String resourceUrl = storage.buildStorageAreaMapping()
					.getJFSStorageAreaResourceUrl();
		
			indexingHelper.rebuildIndexForStorageArea(resourceUrl,
					httpContext);
			indexingHelper.waitForIndexing(httpContext,
					new IndexerStatusParser(oauthConsumerProperties));
		} finally {
			userJfsServices.getRequest().removeHeaders(
					ImportAPIHeader.X_JAZZ_MIGRATION.getHeaderName());
		}

		// process the project areas
		doProjectConfiguration();

		// Throws the first queued terminal error from folder migration or project configuration,
		// so such a failure stops the command before doMigration.
		failOnTerminalError();
	}

	/**
	 * Runs a query on the storage area. A 412 waits one second and recurses with count+1, a 200
	 * returns, and any other status throws UnexpectedResponseException. Once count passes 1000 it
	 * returns without querying, so it stops after 1001 queries and about 1000 seconds of waiting,
	 * adding one stack frame per retry.
	 */
	private void eliminateIndexingLatency(int count, String resourceUri)
			throws Exception {
		if (count > 1000) {
			return;
		}

		QueryServiceUtil.QueryResponse response = QueryServiceUtil.performQuery(null, null,
				null, null, resourceUri, httpContext, null, false);

		if (412 == response.statusCode) {
			Thread.sleep(1000);
			eliminateIndexingLatency(count + 1, resourceUri);
		} else if (200 == response.statusCode) {
			return;
		} else {
			throw new UnexpectedResponseException(response.response);
		}
	}

	/**
	 * Copies iterator metadata into describe entries that the delegate reads later. created and
	 * modified become xsd:dateTime literals. format is the content type without parameters, so
	 * application/rdf+xml;charset=UTF-8 becomes application/rdf+xml. isArchived and isCurrent
	 * become true/false strings. creator and contributor become URIs in the DC terms namespace.
	 */
	private void buildDescribedMap(RevisionInfo revisionInfo, MigrationResource migrationResource) {
		
		migrationResource.addDescribeEntry(DescribeEntry.BINDING_TYPE.LITERAL,
				DCTerms.NS, DCTerms.created.getLocalName(), revisionInfo.created,
				XSDDatatype.XSDdateTime.getURI());
		migrationResource.addDescribeEntry(DescribeEntry.BINDING_TYPE.LITERAL,
				DCTerms.NS, DCTerms.modified.getLocalName(), revisionInfo.modified,
				XSDDatatype.XSDdateTime.getURI());
		migrationResource.addDescribeEntry(DescribeEntry.BINDING_TYPE.LITERAL,
				null, "format", revisionInfo.contentType.split(";")[0], //$NON-NLS-1$ //$NON-NLS-2$
				null);
		migrationResource.addDescribeEntry(DescribeEntry.BINDING_TYPE.LITERAL,
				null, "isArchived", String.valueOf(revisionInfo.isArchived), //$NON-NLS-1$
				null);
		migrationResource.addDescribeEntry(DescribeEntry.BINDING_TYPE.LITERAL,
				null, "isCurrent", String.valueOf(revisionInfo.isCurrent), //$NON-NLS-1$
				null);

		migrationResource.addDescribeEntry(DescribeEntry.BINDING_TYPE.URI,
				DCTerms.NS, DC.creator.getLocalName(), revisionInfo.creator, null);
		migrationResource.addDescribeEntry(DescribeEntry.BINDING_TYPE.URI,
				DCTerms.NS, DC.contributor.getLocalName(), revisionInfo.contributor, null);

	}

	/**
	 * Creates, but does not run, an iterator for each JFS-backed service except the excluded ones.
	 * Some excluded areas are deleted in removeMigratedSystemResources, Folders is migrated in
	 * preMigration, and ProjectResources is handled through the service documents. doMigration
	 * later submits the tokens.
	 */
	private void initialiseStorageAreaIterators() throws Exception {

		/**
		 * This is the core logic of the command
		 */
		IServiceInfoRegistry reg = context
				.getService(IServiceInfoRegistry.class);

		for (ServiceInfo serviceInfo : reg.listRegisteredServiceInfos()) {

			if (serviceInfo.isBackedByJfsStorage()) {

				final RRCConstants.Service rrcService = RRCConstants.Service
						.forLiteral(serviceInfo.getServiceName());

				// process only forward to RRC30 services
				if (rrcService != null
						&& rrcService != RRCConstants.Service.Indexes
						&& rrcService != RRCConstants.Service.ContentTypeHandlers
						&& rrcService != RRCConstants.Service.Images
						&& rrcService != RRCConstants.Service.LinkTypes
						&& rrcService != RRCConstants.Service.Types
						&& rrcService != RRCConstants.Service.TaskTracker
						&& rrcService != RRCConstants.Service.UID
						&& rrcService != RRCConstants.Service.CommentsFeed
						&& rrcService != RRCConstants.Service.Folders
						&& rrcService != RRCConstants.Service.ProjectResources) {

					String msg = new StringBuilder(
							"Creating iterator for ").append(rrcService.getDisplayName()).append(" storage area").toString(); //$NON-NLS-1$ //$NON-NLS-2$

					publishStatus(msg, progress);
					log.info(msg);

					/*
					 * get iterator for service
					 */
					IIteratorToken iteratorToken = dataMigrationManager
							.startMigration(new IDataMigrationTransformer2() {

								// Decides how the iterator reacts to a data-migration error: THROW
								// in strict mode, IGNORE when strict mode is disabled by the
								// system property.
								public ErrorResponse processError(
										DataMigrationException ex1) {
									return strictMode ? ErrorResponse.THROW : ErrorResponse.IGNORE;
								}

								@Override
								public void process(HttpResponse response,
										RevisionInfo revisionInfo)
										throws Exception {
									

									// The service is taken from the storage area named in the
									// revision, not from the loop variable of the enclosing
									// method.
									RRCConstants.Service rrcService = RRCConstants.Service.forNameSpace(revisionInfo.storageAreaName);

									final RrcMigrationResource migrationResource = new RrcMigrationResource(
											rrcService, revisionInfo.resourceUrl,
											revisionInfo.revisionUrl,
											revisionInfo.revisionId,
											response.getEntity().getContent(),
											null, revisionInfo);
									
									// Revisions of archived projects are never transformed.
									// handleArchivedResource holds or deletes them, and returning
									// here skips the task.
									if( isArchived(revisionInfo.owningContext) ) {
										if( handleArchivedResource(rrcService, migrationResource) ) {
											return;
										}
									}
									
									migrationExecutor
											.submit(new RevisionExecutionTask(
													migrationResource,
													response.getEntity()
															.getContentLength()) {

												@Override
												protected void performTransformation()
														throws Exception {

													// Runs on the executor after doTransformation. It
													// reads a fresh stream over the buffered bytes and
													// the type system that doTransformation has just set
													// on the resource.
													migrationDelegate
															.handleStream(
																	new ByteArrayInputStream(
																			migrationResource
																					.asBytes()),
																	migrationResource,
																	migrationResource
																			.getProjectTypeSystem());
												}
												
												
											});

								}
							}, rrcService.getNamespace(), null, oAuthAccessToken);

					serviceIteratorTokens.put(rrcService, iteratorToken);
				}
			}
		}
		// Total area count for progress reporting: one per iterator token plus seven areas that
		// are not in the map (dashboards, two for attribute groups, wrapped resources and saved
		// filters, pre-migrated folders, types and attributes). With 10 tokens the count is 17.
		migrationProgressRecord.notifyStorageAreaCount(serviceIteratorTokens.keySet().size() + 1 /*dashboards */  + 2 /*attribute groups*/ + 2 /*wrapped resources & saved filters*/ + 1/*folders pre-migrated*/ + 1 /*types/attributes*/);
		publishStatus("Successfully created storage area iterators.", //$NON-NLS-1$
				progress);
	}

	/**
	 * Keeps at most one archived revision per service and deletes it once a different resource id
	 * arrives. For ids A, A, B: the first A is held, the second A is dropped, and B deletes the
	 * held A and is held in its place. A null resource, as passed by postMigration, deletes
	 * whatever is held and leaves the entry in the map, or returns false when nothing is held. A
	 * non-null resource always yields true, so callers never transform it.
	 */
	private boolean handleArchivedResource(RRCConstants.Service rrcService,
			RrcMigrationResource migrationResource) {

		/*
		 * If we have detected an archived resource on a page we can now delete
		 * our archived resources held in reserved
		 */
		if( migrationResourcesForDeletion.get(rrcService) != null ) {
			RrcMigrationResource migrationResourceForDeletion = migrationResourcesForDeletion
					.get(rrcService).get();
			
			/*
			 * check if we have detected another archived resource
			 */
			if( migrationResource == null || !migrationResourceForDeletion.resourceId.equals( migrationResource.resourceId ) ) {
				/*
				 * no, delete it right away
				 */
				try {
					// The delete runs on the calling iterator thread, with both delta timestamps
					// stamped; POST is stamped even when the delete throws.
					migrationResourceForDeletion.setAction(MigrationResource.Action.DELETE);
		
					migrationResourceForDeletion.recordEvent(RrcMigrationResource.MigrationResourceEvent.PRE_DELTA_OPERATION);
					deltaOperationExecutor
							.processTransformedOutcome(migrationResourceForDeletion);
				} finally {
					migrationResourceForDeletion.recordEvent(RrcMigrationResource.MigrationResourceEvent.POST_DELTA_OPERATION);
				}
			}
		}
		else if( migrationResource == null ) {
			return false;
		}
		
		/*
		 * note this one for later processing
		 */
		if( migrationResource != null && migrationResourcesForDeletion
				.get(rrcService) != null && !( migrationResourcesForDeletion
				.get(rrcService).get().resourceId.equals( migrationResource.resourceId )) ) {

			// A new resource id replaces the held revision; the revision that was just deleted is
			// no longer referenced.
			migrationResourcesForDeletion.put(rrcService,
					new AtomicReference<RrcMigrationResource>(migrationResource));
		}
		else if( migrationResourcesForDeletion.get(rrcService) == null ) {

			// First archived revision seen for this service.
			migrationResourcesForDeletion.put(rrcService,
					new AtomicReference<RrcMigrationResource>(migrationResource));
		}

		return true;
	}

	/**
	 * Runs before repository configuration. deleteStorageAreaContents queues a data-migration
	 * failure of one area as terminal, so the remaining areas are still attempted.
	 */
	private void removeMigratedSystemResources() throws Exception {
		
		/**
		 * these services are deleted but we need to preserve the dc:title so that
		 * any dependencies can be dealt with at the appropriate point
		 */
		
		/*
		 * indexes aren't used in RRS 3.0
		 */
		deleteStorageAreaContents(RRCConstants.Service.Indexes, false);

		/*
		 * these are not migrated and definitions are provided in RRM
		 */
		deleteStorageAreaContents(
				RRCConstants.Service.ContentTypeHandlers, false);

		/*
		 * We have no use cases for querying image files so preserving them
		 * through migration is not required.
		 */
		deleteStorageAreaContents(RRCConstants.Service.Images, false);

		/*
		 * We need to preserve link types as we need to migrate data.
		 */
		deleteStorageAreaContents(RRCConstants.Service.LinkTypes, true);
		
		
		publishStatus(
				"Successfully removed obsolete migrated system resources.", //$NON-NLS-1$
				progress);
	}

	/**
	 * Remove resources that are no longer of use.
	 * 
	 * @param rrcService
	 * @throws Exception
	 */
	private void deleteStorageAreaContents(final RRCConstants.Service rrcService, final boolean mapDeletions)
			throws Exception {

		// For each current revision, when mapping is on, the RDF is parsed with the revision URL
		// as base, and the first resource carrying dc:title supplies the title stored under that
		// revision URL. The resource is then deleted. A 410 counts as already deleted, and any
		// status other than 200 or 410 throws UnexpectedResponseException.
		try {
			dataMigrationManager.runMigration(new IDataMigrationTransformer() {

				@Override
				public void process(HttpResponse response,
						RevisionInfo revisionInfo) throws Exception {
					
					RRCConstants.Service rrcService = RRCConstants.Service.forNameSpace(revisionInfo.storageAreaName);
						
					if( mapDeletions && revisionInfo.isCurrent) {
						Model model = ModelFactory.createDefaultModel();
						PrefixMapping rdfPrefixMapping = model.setNsPrefix(XmlNamespaces.Rdf.getPrefix(), XmlNamespaces.Rdf.getURL());
						PrefixMapping rdfsPrefixMapping = model.setNsPrefix(XmlNamespaces.Rdfs.getPrefix(), XmlNamespaces.Rdfs.getURL());
						PrefixMapping dctPrefixMapping = model.setNsPrefix(XmlNamespaces.DcTerms.getPrefix(), DCTerms.getURI());
						PrefixMapping rrmPrefixMapping = model.setNsPrefix(XmlNamespaces.RRMBase.getPrefix(), XmlNamespaces.RRMBase.getURL());
						model.setNsPrefixes(rdfPrefixMapping);
						model.setNsPrefixes(rdfsPrefixMapping);
						model.setNsPrefixes(dctPrefixMapping);
						model.setNsPrefixes(rrmPrefixMapping);
						model.read(response.getEntity().getContent(), revisionInfo.revisionUrl );
						// If a current revision has no dc:title anywhere, next() throws
						// NoSuchElementException and the area's migration fails.
						Resource resource = model.listResourcesWithProperty(DCTerms.title).next();
						String title = resource.getProperty(DCTerms.title)
								.getObject().asLiteral().getString();
						removeResourcesMappingAccessor.addUriToDcTitleMapping(rrcService, revisionInfo.revisionUrl, title);
					}

					// Only current revisions trigger the delete, so each resource is deleted once
					// however many revisions the iterator visits.
					if( revisionInfo.isCurrent) {
						HttpResponse httpResponse = dataMigrationManager
								.deleteResource(revisionInfo.resourceUrl,
										new HeaderGroup(), oAuthAccessToken);
	
						if (410 == httpResponse
								.getStatusLine().getStatusCode()) {
							log.info("Failed to delete storage area resource - already deleted"); //$NON-NLS-1$
						} else if (200 != httpResponse
								.getStatusLine().getStatusCode()) {
							throw new UnexpectedResponseException(httpResponse);
						} else {
							log.info(new StringBuilder("Delete migrated system data: ").append(revisionInfo.resourceUrl
									.substring(revisionInfo.resourceUrl.lastIndexOf('/') + 1)).toString());
						}
					}
				}
			}, rrcService.getNamespace(), null, oAuthAccessToken);
		} catch (DataMigrationException ex) {
			terminalError(new TerminalMigrationException(ex));
		}
	}

	/**
	 * Configure the repository
	 * 
	 * @throws Exception
	 */
	private void doRepositoryConfiguration() throws Exception {

		// A license assignment failure is thrown directly as terminal, unlike most steps, which
		// queue their errors. Then namespaces are registered without overwriting existing storage
		// areas, the setup resources are recreated after their previous copies are deleted, and
		// the initial publish configuration is seeded.
		try {
			repositoryConfigurationService.assignLicenseToFunctionalUser();
		} catch (Exception e) {
			throw new TerminalMigrationException(e);
		}

		publishStatus("Configuring repository.", progress); //$NON-NLS-1$

		boolean overWriteStorageAreas = false;

		boolean deletePreviousResources = true;

		NamespaceUtil.run(httpContext, overWriteStorageAreas);

		repositoryConfigurationService.createResourcesFromDirectory("setup", //$NON-NLS-1$
				httpContext, deletePreviousResources, null);

		PublishConfigurationService publishConfigurationConfig = new PublishConfigurationService(
				domainService);
		// seed with initial data
		publishConfigurationConfig.publishInit(httpContext);

		publishStatus("Successfully configured repository.", progress); //$NON-NLS-1$
	}

	/**
	 * Project URLs that isArchived always treats as archived, whatever their name or type system.
	 */
	private Set<String> archivedProjects = new HashSet<String>();
	
	/**
	 * Is the project archived? A project counts as archived unless it is
	 * public or its type system has been loaded.
	 */
	private boolean isArchived(String projectAreaUri) {
		// Evaluated as (not forced and (public or has a type system)) ? false : true. A URL
		// containing PUBLIC is therefore not archived even without a type system, and a null URL
		// that is not in the forced set throws NullPointerException at contains.
		IProjectTypeSystem typeSystem = projectAreaTypeSystems.get(projectAreaUri);
		return !archivedProjects.contains(projectAreaUri) && (projectAreaUri.contains("PUBLIC") || typeSystem != null) ? false : true; //$NON-NLS-1$
	}
	
	/**
	 * Configure the project areas
	 * 
	 * @throws Exception
	 */
	private void doProjectConfiguration() throws Exception {

		// Makes three passes over the project areas, with a Types index rebuild and wait after the
		// first two. The passes create the well-known types for each project, update the
		// well-known references, and load each project's type system. The first two passes swap
		// the created and modified import headers for the root folder's creation date and restore
		// the original header objects in finally. Any failure is queued as terminal, and the
		// migration header is always removed.
		try {
			userJfsServices.getRequest().addHeader(
					new BasicHeader(
							ImportAPIHeader.X_JAZZ_MIGRATION.getHeaderName(),
							"True")); //$NON-NLS-1$

			IServiceInfoRegistry reg = context
					.getService(IServiceInfoRegistry.class);
			ServiceInfo storage = reg
					.getServiceInfo(RRCConstants.Service.Types.name());

			// Captured once before the loops. Each iteration removes these exact header objects
			// and adds them back, so the original values survive any number of projects.
			Header[] oldHeaderModified = httpContext.getRequest()
					.getHeaders(ImportAPIHeader.X_JAZZ_MODIFIED.getHeaderName());
			Header[] oldHeaderCreated = httpContext.getRequest()
					.getHeaders(ImportAPIHeader.X_JAZZ_CREATED.getHeaderName());

			DateFormat dfJTS = new SimpleDateFormat(
					"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"); //$NON-NLS-1$
			dfJTS.setTimeZone(com.ibm.icu.util.TimeZone.getTimeZone("UTC")); //$NON-NLS-1$
			DateFormat dfJTSOld = new SimpleDateFormat(
					"yyyy-MM-dd'T'HH:mm:ss'Z'"); //$NON-NLS-1$
			dfJTSOld.setTimeZone(com.ibm.icu.util.TimeZone.getTimeZone("UTC")); //$NON-NLS-1$

			for (JFSProjectAreaResource projectAreaResource : projectAreaResources) {

				/*
				 * the creation date of the project root folder is used for the
				 * well-known types of the project
				 */
				String rootFolderUrl = new StringBuilder(String.valueOf(config.getRDMFrontSideURL())).append("/") //$NON-NLS-1$
						.append(RRCConstants.Service.Folders.getName()).append("/") //$NON-NLS-1$
						.append(projectAreaResource.getId()).toString();
				// The folder URL reuses the project id, so its describe data gives the creation
				// time of the project's root folder.
				Map<String, String> describeMap = QueryServiceUtil.describe(rootFolderUrl, httpContext);
				Date jtsDate;
				// A value in the yyyy-MM-ddTHH:mm:ss.SSSZ form parses with the first format; one
				// without the .SSS part only parses with the fallback. Both are read as UTC and
				// reformatted as RFC 822 for the headers.
				try {
					jtsDate = dfJTS.parse(describeMap.get("created")); //$NON-NLS-1$
				} catch (ParseException e) {
					jtsDate = dfJTSOld.parse(describeMap.get("created")); //$NON-NLS-1$
				}
				String dcCreatedStr = DateUtil.formatTimeRFC822(jtsDate);
				projectAreaToCreatedDateStr.put(projectAreaResource.getId(), dcCreatedStr);

				BasicHeader createdHeader = new BasicHeader(ImportAPIHeader.X_JAZZ_CREATED.getHeaderName(), dcCreatedStr);
				BasicHeader modifiedHeader = new BasicHeader(ImportAPIHeader.X_JAZZ_MODIFIED.getHeaderName(), dcCreatedStr);
				try {
					for (Header header : oldHeaderCreated) {
						httpContext.getRequest().removeHeader(header);
					}
					for (Header header : oldHeaderModified) {
						httpContext.getRequest().removeHeader(header);
					}
					httpContext.getRequest().addHeader(createdHeader);
					httpContext.getRequest().addHeader(modifiedHeader);

					// Runs while the project's date headers are in place, so the resources created
					// from setup/projects carry that date.
					addWellKnownTypes(httpContext, projectAreaResource.getUrl());
				} finally {
					// restore the previous import headers
					httpContext.getRequest().removeHeader(createdHeader);
					httpContext.getRequest().removeHeader(modifiedHeader);
					for (Header header : oldHeaderCreated) {
						httpContext.getRequest().addHeader(header);
					}
					for (Header header : oldHeaderModified) {
						httpContext.getRequest().addHeader(header);
					}
				}
			}

			// The Types index is rebuilt and awaited before the reference-update pass reads the
			// types created above.
			indexingHelper.rebuildIndexForStorageArea(storage
					.buildStorageAreaMapping().getJFSStorageAreaResourceUrl(),
					httpContext);
			indexingHelper.waitForIndexing(httpContext,
					new IndexerStatusParser(oauthConsumerProperties));

			for (JFSProjectAreaResource projectAreaResource : projectAreaResources) {
				String dcCreatedStr = projectAreaToCreatedDateStr.get(projectAreaResource.getId());

				BasicHeader createdHeader = new BasicHeader(ImportAPIHeader.X_JAZZ_CREATED.getHeaderName(), dcCreatedStr);
				BasicHeader modifiedHeader = new BasicHeader(ImportAPIHeader.X_JAZZ_MODIFIED.getHeaderName(), dcCreatedStr);
				try {
					for (Header header : oldHeaderCreated) {
						httpContext.getRequest().removeHeader(header);
					}
					for (Header header : oldHeaderModified) {
						httpContext.getRequest().removeHeader(header);
					}
					httpContext.getRequest().addHeader(createdHeader);
					httpContext.getRequest().addHeader(modifiedHeader);

					// Second pass with the same header swap, using the dates stored in
					// projectAreaToCreatedDateStr during the first pass.
					WellKnownTypeUtil.INSTANCE.updateWellKnownReferences(httpContext, projectAreaResource.getUrl());
				} finally {
					// restore the previous import headers
					httpContext.getRequest().removeHeader(createdHeader);
					httpContext.getRequest().removeHeader(modifiedHeader);
					for (Header header : oldHeaderCreated) {
						httpContext.getRequest().addHeader(header);
					}
					for (Header header : oldHeaderModified) {
						httpContext.getRequest().addHeader(header);
					}
				}
			}

			indexingHelper.rebuildIndexForStorageArea(storage
					.buildStorageAreaMapping().getJFSStorageAreaResourceUrl(),
					httpContext);
			indexingHelper.waitForIndexing(httpContext,
					new IndexerStatusParser(oauthConsumerProperties));
			
			// Type systems are loaded only after both index rebuilds. From here on, isArchived no
			// longer counts these projects as archived unless they are in the forced set.
			for (JFSProjectAreaResource projectAreaResource : projectAreaResources) {
				String uri = projectAreaResource.getUrl();
				IProjectTypeSystem projectTypeSystem = getProjectTypeSystem(uri);
				projectAreaTypeSystems.put(uri, projectTypeSystem);
			}

			publishStatus("Successfully configured project areas.", progress); //$NON-NLS-1$
		} catch (Exception e) {
			terminalError(new TerminalMigrationException(e));
		} finally {
			userJfsServices.getRequest().removeHeaders(
					ImportAPIHeader.X_JAZZ_MIGRATION.getHeaderName());
		}
	}

	/**
	 * Does nothing for a null or invalid project. The owning-context header is replaced rather
	 * than appended, so the setup resources are created in this project; the header stays on the
	 * request until the next call replaces it. The false flag means existing resources are not
	 * deleted first.
	 */
	private void addWellKnownTypes(
			IInternalHttpServiceExecutionContext httpContext, String context)
			throws Exception {
		if (context != null) {
			IProjectAreaService projectAreaService = httpContext
					.getService(IProjectAreaService.class);

			if (projectAreaService.isValidProject(httpContext, context)) {
				httpContext.getRequest().removeHeaders("net.galbenia.jfs.owning-context"); //$NON-NLS-1$
				httpContext.getRequest().addHeader(
						"net.galbenia.jfs.owning-context", context); //$NON-NLS-1$
				repositoryConfigurationService.createResourcesFromDirectory(
						"setup/projects", httpContext, false, null);
			}
		}
	}

	/**
	 * Conduct migration. 1) initialise iterators for storage areas, 2) perform
	 * dashboard migration (non-storage area), 3) pre-process attribute groups,
	 * 4) includes wrapped resources regardless of type.
	 */
	@Override
	public void doMigration() throws Exception {

		// Service documents are transformed first, with the migration header set. A failure is
		// queued as terminal, and the header is removed before the iterators are created.
		try {
			userJfsServices.getRequest().addHeader(
					new BasicHeader(
							ImportAPIHeader.X_JAZZ_MIGRATION.getHeaderName(),
							"True")); //$NON-NLS-1$

			/*
			 * The project service docs are processed before the dashboards.
			 */
			doTransformProjectServiceDocs();
		} catch (Exception ex) {
			terminalError(new TerminalMigrationException(ex));
		} finally {
			userJfsServices.getRequest().removeHeaders(
					ImportAPIHeader.X_JAZZ_MIGRATION.getHeaderName());
		}
		/**
		 * This is a critical step, we need to set up all of the storage
		 * iterators to give us the ability to run the migrations.
		 */
		initialiseStorageAreaIterators();

		// INITIALISED is sent only once every iterator exists.
		migrationProgressRecord.notifyEvent(httpContext, MigrationEvent.INITIALISED);
		
		/**
		 * Handle Dashboards
		 */
		if (performDashboardMigration) {
			// Dashboard problems are soft: they are recorded and the command continues.
			// DASHBOARDS_MIGRATED is sent whether the phase succeeded, failed or was disabled.
			try {
				doDashboardMigration();
			} catch (SoftMigrationException ex) {
				softError(ex);
			}
			finally {
				migrationProgressRecord
					.notifyResource(dashboardResource, "dashboard-migration.rdf"); //$NON-NLS-1$
				migrationProgressRecord.notifyEvent(httpContext, MigrationEvent.DASHBOARDS_MIGRATED);
			}
		}
		else {
			migrationProgressRecord.notifyEvent(httpContext, MigrationEvent.DASHBOARDS_MIGRATED);
		}

		/**
		 * Handle Attribute Groups
		 */
		try {
			// Attribute groups are submitted as a storage-area task. The barrier in finally keeps
			// that task ahead of the fallback types and of the storage areas submitted below.
			userJfsServices.getRequest().addHeader(
					new BasicHeader(
							ImportAPIHeader.X_JAZZ_MIGRATION.getHeaderName(),
							"True")); //$NON-NLS-1$

			doAttributeGroupsMigration();
		} catch (Exception e) {
			terminalError(new TerminalMigrationException(e));
		} finally {
			migrationExecutor.setStorageAreaBarrier();
			
			userJfsServices.getRequest().removeHeaders(
					ImportAPIHeader.X_JAZZ_MIGRATION.getHeaderName());
		}

		/**
		 * Create types for non attribute group resources
		 */
		try {
			userJfsServices.getRequest().addHeader(
					new BasicHeader(
							ImportAPIHeader.X_JAZZ_MIGRATION.getHeaderName(),
							"True")); //$NON-NLS-1$

			// One default object type per project is shared by every artifact format not excluded
			// below. Term, Collection and WrapperResource get their own types, and Document,
			// Glossary and Module get no fallback mapping here. Each key is FALLBACK_OBJECT_TYPE
			// followed by the format name.
			for (JFSProjectAreaResource projectAreaResource : projectAreaResources) {
				String uri = projectAreaResource.getUrl();
				IProjectTypeSystem projectTypeSystem = getProjectTypeSystem(uri);
				// The created date comes from the project root folder recorded by
				// doProjectConfiguration.
				String objectTypeResource = makeDefaultArtifactObjectType(projectTypeSystem, projectAreaToCreatedDateStr.get(projectAreaResource.getId()));

				for (RRMType.ArtifactFormats type : RRMType.ArtifactFormats
						.values()) {

					if (RRMType.ArtifactFormats.Term != type
							&& RRMType.ArtifactFormats.Collection != type
							&& RRMType.ArtifactFormats.Document != type
							&& RRMType.ArtifactFormats.Glossary != type
							&& RRMType.ArtifactFormats.Module != type
							&& RRMType.ArtifactFormats.WrapperResource != type) {
						attributeGroupMappingAccessor.addTypeMapping(uri,
								FALLBACK_OBJECT_TYPE + type.getName(),
								objectTypeResource, type.getName());
					}
				}

				attributeGroupMappingAccessor.addTypeMapping(uri,
						FALLBACK_OBJECT_TYPE + TERM_OBJECT_TYPE,
						makeTermObjectType(projectTypeSystem, projectAreaToCreatedDateStr.get(projectAreaResource.getId())), TERM_OBJECT_TYPE);

				attributeGroupMappingAccessor.addTypeMapping(uri,
						FALLBACK_OBJECT_TYPE
								+ RRMType.ArtifactFormats.Collection.getName(),
						makeCollectionObjectType(projectTypeSystem, projectAreaToCreatedDateStr.get(projectAreaResource.getId())),
						RRMType.ArtifactFormats.Collection.getName());

				attributeGroupMappingAccessor.addTypeMapping(uri,
						FALLBACK_OBJECT_TYPE
								+ RRMType.ArtifactFormats.WrapperResource
										.getName(),
						makeWrapperResourceObjectType(projectTypeSystem, projectAreaToCreatedDateStr.get(projectAreaResource.getId())),
						RRMType.ArtifactFormats.WrapperResource.getName());
			}
			publishStatus("Successfully created fall-back types.", progress); //$NON-NLS-1$
		} catch (Exception e) {
			terminalError(new TerminalMigrationException(e));
		} finally {
			userJfsServices.getRequest().removeHeaders(
					ImportAPIHeader.X_JAZZ_MIGRATION.getHeaderName());
		}

		// process the pre-migrated storage areas first

		for (RRCConstants.Service rrcService : PRE_MIGRATED_STORAGE_AREAS) {
			// Links runs first in its own barrier phase. LinkTypes has no token because
			// initialiseStorageAreaIterators excludes it, so it is skipped here.
			IIteratorToken iteratorToken = serviceIteratorTokens
					.get(rrcService);
			if (iteratorToken == null) {
				continue;
			}
			RRC20toRRS30MigrationCommand.StorageAreaTask task = new RRC20toRRS30MigrationCommand.StorageAreaTask(
					rrcService, iteratorToken);
			migrationExecutor.submitStorageAreaTask(task);
		}
		
		// All link data is migrated before any other storage area is submitted.
		migrationExecutor.setStorageAreaBarrier();

		Map<String /* rrcService namespace */, IIteratorToken> migrationsDeferredUntilWrappersMigrated = new HashMap<String, IIteratorToken>();
		
		/**
		 * Process each team core storage area.
		 */
		IServiceInfoRegistry reg = context
				.getService(IServiceInfoRegistry.class);
		// The remaining areas are submitted together. Reviews and bookmarks are held back by
		// namespace until the wrapper resources have been moved.
		for (ServiceInfo serviceInfo : reg.listRegisteredServiceInfos()) {

			if (serviceInfo.isBackedByJfsStorage()) {

				RRCConstants.Service rrcService = RRCConstants.Service
						.forLiteral(serviceInfo.getServiceName());

				if (rrcService == null) {
					continue;
				}
				
				if (PRE_MIGRATED_STORAGE_AREAS.contains(rrcService)) {
					continue;
				}
				
				/*
				 * this will have already been obtained if this storage area was
				 * a team one
				 */
				IIteratorToken iteratorToken = serviceIteratorTokens
						.get(rrcService);

				// Services without a token were excluded in initialiseStorageAreaIterators and are
				// skipped.
				if (iteratorToken == null) {
					continue;
				}

				if (MIGRATIONS_TO_FOLLOW_WRAPPER_MIGRATION.contains(rrcService
						.getNamespace())) {
					migrationsDeferredUntilWrappersMigrated.put(rrcService.getNamespace(), iteratorToken);
				} else {
					RRC20toRRS30MigrationCommand.StorageAreaTask task = new RRC20toRRS30MigrationCommand.StorageAreaTask(
							rrcService, iteratorToken);
					migrationExecutor.submitStorageAreaTask(task);
				}
			}
		}

		// The order from here is: deferred deletes, binary move out of the resources area, wrapper
		// and saved-filter migration, wrapper move into the resources area, the deferred reviews
		// and bookmarks, and a final round of deferred deletes.
		migrationExecutor.setStorageAreaBarrier();

		// affect any deferred deletes
		deltaOperationExecutor.affectDeferredDeletes();

		/*
		 * Move binary resources to the wrapped resources namespace
		 */
		affectBinaryResourceMove();
		
		
		/**
		 * Includes resources regardless of type unlike team core. Therefore no
		 * need to use platform namespace mapping.
		 */
		try {
			migrationProgressRecord
					.notifyEnterStorageArea(RRC20toRRS30MigrationCommand.WRAPPER_RESOURCES_STORAGE_AREA_NAME);

			// Wrapper resources and saved filters are submitted one after the other and share the
			// barrier below.
			doWrapperResourcesMigration();
		} catch (Exception e) {
			terminalError(new TerminalMigrationException(e));
		} finally {
			migrationProgressRecord
					.notifyExitStorageArea(RRC20toRRS30MigrationCommand.WRAPPER_RESOURCES_STORAGE_AREA_NAME);
		}
			
		try {
			migrationProgressRecord
					.notifyEnterStorageArea(RRC20toRRS30MigrationCommand.SAVED_FILTER_STORAGE_AREA_NAME);

			doSavedFilterMigration();
		} catch (Exception e) {
			terminalError(new TerminalMigrationException(e));
		}
		finally {
			migrationProgressRecord
					.notifyExitStorageArea(RRC20toRRS30MigrationCommand.SAVED_FILTER_STORAGE_AREA_NAME);
		}
		
		migrationExecutor.setStorageAreaBarrier();

		/*
		 * Move wrapper resources to the resources namespace
		 */
		affectWrapperResourceMove();

		// Switches the bookmark delete list from collecting ids to answering queries, before the
		// bookmarks task that reads it is submitted.
		if( migrationsDeferredUntilWrappersMigrated.containsKey(RRCConstants.Service.Bookmarks.getNamespace()) ) {
			bookmarksPendingDeleteAccessor.unSynchronize();
		}
		
		/*
		 * Now migrate the storage areas (reviews, bookmarks) that were
		 * deferred until the wrappers were migrated.
		 */
		Iterator<String> iter = migrationsDeferredUntilWrappersMigrated
				.keySet().iterator();
		// Deferred areas are submitted in the iteration order of the HashMap, so reviews and
		// bookmarks have no fixed order relative to each other.
		while (iter.hasNext()) {
			String rrc2ServiceNS = iter.next();
			RRCConstants.Service rrcService = RRCConstants.Service
					.forNameSpace(rrc2ServiceNS);
			IIteratorToken iteratorToken = migrationsDeferredUntilWrappersMigrated
					.get(rrc2ServiceNS);
			RRC20toRRS30MigrationCommand.StorageAreaTask task = new RRC20toRRS30MigrationCommand.StorageAreaTask(
					rrcService, iteratorToken);
			migrationExecutor.submitStorageAreaTask(task);
		}
		
		migrationExecutor.setStorageAreaBarrier();

		// affect any deferred deletes
		deltaOperationExecutor.affectDeferredDeletes();
		
	}

	/**
	 * Processes every pending move collected so far, ordered by dcterms:modified from oldest to
	 * newest, so revisions are recreated in the target area in time order. The finally clears the
	 * shared pending set and moved ids even on failure, because the wrapper-resources pass refills
	 * the same set for affectWrapperResourceMove.
	 */
	public void affectBinaryResourceMove() throws Exception {
		
		List<BinaryResourceMimeTypeAccessor.MigrationResourcePendingMove> sortedPendingMoves = new ArrayList<BinaryResourceMimeTypeAccessor.MigrationResourcePendingMove>();
		try {
		
			sortedPendingMoves.addAll(binaryResourceMimeTypeAccessor.migrationResourcesPendingMove);
			
			Collections.sort(sortedPendingMoves, new Comparator<BinaryResourceMimeTypeAccessor.MigrationResourcePendingMove>() {
	
				@Override
				public int compare(BinaryResourceMimeTypeAccessor.MigrationResourcePendingMove o1,
						BinaryResourceMimeTypeAccessor.MigrationResourcePendingMove o2) {
					// The dates must include milliseconds. They come from the copy of the describe
					// entries taken when the move was queued.
					Date modified1 = DateFormatUtil.parse(
							"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", o1.describedMap.get(DCTerms.modified.getLocalName()).getValue());
					Date modified2 = DateFormatUtil.parse(
							"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", o2.describedMap.get(DCTerms.modified.getLocalName()).getValue());
					
					return modified1.compareTo(modified2);
				}
				
			});

			doBinaryMove(sortedPendingMoves);
			
		}
		finally {
			binaryResourceMimeTypeAccessor.migrationResourcesPendingMove.clear();
			binaryResourceMimeTypeAccessor.movedIds.clear();
			sortedPendingMoves.clear();
		}
	}

	/**
	 * Makes two passes over the sorted list. The first deletes each source resource once: for
	 * revisions r1 and r2 of resource X, only r1 triggers a delete. The action is reset to NONE
	 * afterwards, and each delta model is reset so nothing from the earlier transformation is
	 * written. The second pass recreates every revision, in list order, in the wrapped-resources
	 * area from its temporary file.
	 */
	public void doBinaryMove(List<BinaryResourceMimeTypeAccessor.MigrationResourcePendingMove> sortedPendingMoves) throws Exception {
		
		List<String> processedIds = new ArrayList<String>();
		Iterator<BinaryResourceMimeTypeAccessor.MigrationResourcePendingMove> iter = sortedPendingMoves.iterator();
		while (iter.hasNext()) {
			final BinaryResourceMimeTypeAccessor.MigrationResourcePendingMove pendingMove = iter.next();
			
			/*
			 * We need to make sure we have released any resource held by the previous pass and don't want to
			 * persist this delta model.
			 */
			pendingMove.migrationResource.resetDeltaModel();

			if (!processedIds.contains(pendingMove.migrationResource.resourceId)) {
				try {
					pendingMove.migrationResource.setAction(MigrationResource.Action.DELETE);
					deltaOperationExecutor
							.processTransformedOutcome(pendingMove.migrationResource);
				} finally {
					pendingMove.migrationResource.setAction(MigrationResource.Action.NONE);
					processedIds.add(pendingMove.migrationResource.resourceId);
				}
			}
			
		}
				
		Iterator<BinaryResourceMimeTypeAccessor.MigrationResourcePendingMove> iter2 = sortedPendingMoves.iterator();
		while (iter2.hasNext()) {
			final BinaryResourceMimeTypeAccessor.MigrationResourcePendingMove pendingMove = iter2.next();
										
			// Target URIs are made by renaming the storage area in the path from
			// com.ibm.rdm.resources to com.ibm.rdm.wrapped-resources.
			String resourceUri = pendingMove.migrationResource.resourceUri.replace("com.ibm.rdm.resources", "com.ibm.rdm.wrapped-resources"); //$NON-NLS-1$ //$NON-NLS-2$
			String resourceHistoryUri = pendingMove.migrationResource.resourceHistoryUri.replace("com.ibm.rdm.resources", "com.ibm.rdm.wrapped-resources"); //$NON-NLS-1$ //$NON-NLS-2$
			
			
			RrcMigrationResource migrationResource = 
				new RrcMigrationResource(RRCConstants.Service.Resources,
						resourceUri, resourceHistoryUri, pendingMove.migrationResource.revision, null, pendingMove.describedMap, pendingMove.revisionInfo);
			
			
			// Reads the file written by writeToDataDir: <temp dir>/<resource id>/<revision>.tmp.
			String fileDataDirPath = binaryResourceMimeTypeAccessor.tempDirForMove.getAbsoluteFile() + File.separator + pendingMove.migrationResource.resourceId;
			File resourceTmpFile = new File(fileDataDirPath + File.separator + pendingMove.migrationResource.revision +  ".tmp"); //$NON-NLS-1$

			InputStream inputStream = new FileInputStream(resourceTmpFile);

			// The length recorded when the move was queued, which is the size of the resource
			// bytes at that time. It becomes the entity length of the upload.
			String contentLengthString = pendingMove.describedMap.get("Content-Length").getValue(); //$NON-NLS-1$
			long contentLength = Long.parseLong(contentLengthString);
			IMoveOperation moveOperation = new BinaryMoveOperation(RRCConstants.Service.Resources,
					new InputStreamEntity(inputStream, contentLength), binaryResourceMimeTypeAccessor,
					RRCConstants.Service.Resources.getNamespace(), RRCConstants.Service.WrappedResources.getNamespace()) {
				
				// After the base bookkeeping, records the new revision both under the old revision
				// id and under the resource id, and adds moved, movedTo and movedFrom facts to the
				// history model. The new revision URL is the new resource URL plus ?revision= and
				// the new revision id.
				@Override
				public void resourceMoved(MigrationResource migrationResource,
						String newResourceUri, String newRevisionId) {
					
					super.resourceMoved(migrationResource, newResourceUri,
							newRevisionId);
					
					// update the revision info
					RevisionInfo revisionInfo = pendingMove.revisionInfo;
					
					String newRevisionUrl = newResourceUri + "?revision=" + newRevisionId;
					RevisionInfo newRevisionInfo = new RevisionInfo(
						revisionInfo.storageAreaName, newResourceUri, newRevisionUrl, newRevisionId, revisionInfo.contentType,
						revisionInfo.creator, revisionInfo.created, revisionInfo.contributor, revisionInfo.modified, 
						revisionInfo.owningContext, revisionInfo.isArchived, revisionInfo.isCurrent, revisionInfo.totalResources, revisionInfo.currentResource);
					
					binaryResourceMimeTypeAccessor.addMovedBinaryRevision(revisionInfo, newRevisionInfo);
					binaryResourceMimeTypeAccessor.addMovedBinaryResource(migrationResource.resourceId, newRevisionInfo);
					
					// additional history model info
					migrationResource.addThisDelta(ResourceDelta.resourceMoved);
					migrationResource.addThisDelta(ResourceDelta.movedTo, newRevisionUrl);
					migrationResource.addThisDelta(ResourceDelta.movedFrom,  migrationResource.resourceHistoryUri);

				}
			}; 
			
			// The stream is closed and the temporary file deleted whether or not the move
			// succeeds, so a revision cannot be moved again from disk afterwards.
			try {
				migrationResource.addDeltaOperation(moveOperation);
			
				migrationResource.setAction(MigrationResource.Action.MOVE);
				deltaOperationExecutor.processTransformedOutcome(migrationResource);
			}
			finally {
				try {
					inputStream.close();
				}
				finally {
					resourceTmpFile.delete();
				}
			}
		}

	}
	
	/**
	 * Same as affectBinaryResourceMove, applied to the pending set refilled during
	 * wrapper-resources migration: sorted oldest first, moved, then cleared.
	 */
	public void affectWrapperResourceMove() throws Exception {
		
		List<BinaryResourceMimeTypeAccessor.MigrationResourcePendingMove> sortedPendingMoves = new ArrayList<BinaryResourceMimeTypeAccessor.MigrationResourcePendingMove>();
		try {
		
			sortedPendingMoves.addAll(binaryResourceMimeTypeAccessor.migrationResourcesPendingMove);
			
			Collections.sort(sortedPendingMoves, new Comparator<BinaryResourceMimeTypeAccessor.MigrationResourcePendingMove>() {
	
				@Override
				public int compare(BinaryResourceMimeTypeAccessor.MigrationResourcePendingMove o1,
						BinaryResourceMimeTypeAccessor.MigrationResourcePendingMove o2) {
					Date modified1 = DateFormatUtil.parse(
							"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", o1.describedMap.get(DCTerms.modified.getLocalName()).getValue());
					Date modified2 = DateFormatUtil.parse(
							"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", o2.describedMap.get(DCTerms.modified.getLocalName()).getValue());
					
					return modified1.compareTo(modified2);
				}
				
			});
	
			doWrapperResourceMove(sortedPendingMoves);
			
		}
		finally {
			binaryResourceMimeTypeAccessor.migrationResourcesPendingMove.clear();
			binaryResourceMimeTypeAccessor.movedIds.clear();
			sortedPendingMoves.clear();
		}
	}

	/**
	 * Same two-pass scheme as doBinaryMove, but the target is the resources area and the content
	 * is RDF. Each temporary file is parsed into an RRM model whose base is the fronting URL of
	 * the target resource, and the model is then moved by a ModelMoveOperation.
	 */
	public void doWrapperResourceMove(List<BinaryResourceMimeTypeAccessor.MigrationResourcePendingMove> sortedPendingMoves) throws Exception {
		
		List<String> processedIds = new ArrayList<String>();
		Iterator<BinaryResourceMimeTypeAccessor.MigrationResourcePendingMove> iter = sortedPendingMoves.iterator();
		while (iter.hasNext()) {
			final BinaryResourceMimeTypeAccessor.MigrationResourcePendingMove pendingMove = iter.next();
			
			/*
			 * We need to make sure we have released any resource held by the previous pass and don't want to
			 * persist this delta model.
			 */
			pendingMove.migrationResource.resetDeltaModel();

			if (!processedIds.contains(pendingMove.migrationResource.resourceId)) {
				try {
					pendingMove.migrationResource.setAction(MigrationResource.Action.DELETE);
					deltaOperationExecutor
							.processTransformedOutcome(pendingMove.migrationResource);
				} finally {
					pendingMove.migrationResource.setAction(MigrationResource.Action.NONE);
					processedIds.add(pendingMove.migrationResource.resourceId);
				}
			}
			
		}
				
		Iterator<BinaryResourceMimeTypeAccessor.MigrationResourcePendingMove> iter2 = sortedPendingMoves.iterator();
		while (iter2.hasNext()) {
			final BinaryResourceMimeTypeAccessor.MigrationResourcePendingMove pendingMove = iter2.next();
										
			// Replacing wrapper-resources with resources turns the wrapper URL into its
			// destination.
			String resourceUri = pendingMove.migrationResource.resourceUri.replace("wrapper-resources", "resources"); //$NON-NLS-1$ //$NON-NLS-2$
			String resourceHistoryUri = pendingMove.migrationResource.resourceHistoryUri.replace("wrapper-resources", "resources"); //$NON-NLS-1$ //$NON-NLS-2$
			
			
			final RrcMigrationResource rrcMigrationResource = 
				new RrcMigrationResource(RRCConstants.Service.Resources,
						resourceUri, resourceHistoryUri, pendingMove.migrationResource.revision, null, pendingMove.describedMap, pendingMove.revisionInfo);
			
			
			String fileDataDirPath = binaryResourceMimeTypeAccessor.tempDirForMove.getAbsoluteFile() + File.separator + pendingMove.migrationResource.resourceId;
			File resourceTmpFile = new File(fileDataDirPath + File.separator + pendingMove.migrationResource.revision +  ".tmp"); //$NON-NLS-1$

			InputStream inputStream = new FileInputStream(resourceTmpFile);

			final Model model = RRMModel.initialiseRRMModel();

			IServiceInfoRegistry reg = context
					.getService(IServiceInfoRegistry.class);
			
			// The mapping is looked up with the renamed URI, so relative references in the stored
			// RDF resolve against the destination.
			IRRSResourceMapping mapping = reg.getResourceMapping(rrcMigrationResource.resourceUri);

			model.read(inputStream, mapping.getRRSFrontingResourceUrl());

			// The model is parsed once above, and this maker returns that same instance.
			IModelMaker modelMaker = new IModelMaker() {
				
				@Override
				public Model makeModel() {
					return model;
				}
			};
			
			IMoveOperation moveOperation = new ModelMoveOperation(null,
					modelMaker, binaryResourceMimeTypeAccessor,
					WRAPPER_RESOURCES_STORAGE_AREA_NAME, RRCConstants.Service.Resources.getNamespace() ) {
				
				// Builds the new revision URL by swapping the storage-area namespace and the
				// revision parameter. It then links the binary revision matched by resource id and
				// date, if any, to the moved wrapper, so getWrapperInfoForBinaryUrl can resolve
				// it. addMessage is false, so no validation message is added when no binary
				// matches.
				@Override
				public void resourceMoved(MigrationResource migrationResource,
						String newId, String newRevisionId) {
					
					super.resourceMoved(migrationResource, newId,
							newRevisionId);
					
					// update the revision info
					RevisionInfo revisionInfo = pendingMove.revisionInfo;
					
					// Example: with source namespace S and target namespace T, .../S/x?revision=r1
					// becomes .../T/x?revision=<new id>.
					String newResourceUrl = revisionInfo.resourceUrl.replace(sourceStorageNamespace, targetStorageNamespace);
					String newRevisionUrl = revisionInfo.revisionUrl.replace(sourceStorageNamespace, targetStorageNamespace);
					newRevisionUrl = newRevisionUrl.replace("?revision=" + revisionInfo.revisionId, "?revision=" + newRevisionId); //$NON-NLS-1$ //$NON-NLS-2$
					
				
					RevisionInfo newRevisionInfo = new RevisionInfo(
						revisionInfo.storageAreaName, newResourceUrl, newRevisionUrl, newRevisionId, revisionInfo.contentType,
						revisionInfo.creator, revisionInfo.created, revisionInfo.contributor, revisionInfo.modified, 
						revisionInfo.owningContext, revisionInfo.isArchived, revisionInfo.isCurrent, revisionInfo.totalResources, revisionInfo.currentResource);
					
					RevisionInfo binaryRevisionInfo =binaryResourceMimeTypeAccessor.getMatchingBinaryRevisionInfo(rrcMigrationResource, false);
					
					if (binaryRevisionInfo != null) {
						binaryResourceMimeTypeAccessor.addBinaryToWrapperMapping(binaryRevisionInfo, newRevisionInfo);
					}
					
					// additional history model info
					migrationResource.addThisDelta(ResourceDelta.resourceMoved);
					migrationResource.addThisDelta(ResourceDelta.movedTo, newRevisionUrl);
					migrationResource.addThisDelta(ResourceDelta.movedFrom,  migrationResource.resourceHistoryUri);

				}
			}; 
			
			try {
				rrcMigrationResource.addDeltaOperation(moveOperation);
			
				rrcMigrationResource.setAction(MigrationResource.Action.MOVE);
				deltaOperationExecutor.processTransformedOutcome(rrcMigrationResource);
			}
			finally {
				try {
					inputStream.close();
				}
				finally {
					resourceTmpFile.delete();
				}
			}
		}

	}
	
	/**
	 * Brackets one iterator run with enter and exit notifications. The exit is sent even when
	 * runMigration throws, so the progress record never sees an area that was entered but not
	 * left.
	 */
	private void migrateIteratorToken(String namespace,
			IIteratorToken iteratorToken) throws DataMigrationException {

		try {
			migrationProgressRecord.notifyEnterStorageArea(namespace);

			dataMigrationManager.runMigration(iteratorToken);

		} finally {
			migrationProgressRecord.notifyExitStorageArea(namespace);
		}
	}

	/**
	 * Doing the dashboard migration should mean every portlet in the system has
	 * been migrated, may include the migration failing for an
	 * indicated dashboard or two; this will be reported as a soft error.
	 * 
	 * @throws Exception
	 */
	private void doDashboardMigration() throws Exception {

		// Starts the server-side dashboard migration and polls until it reports completion. On
		// every poll it pushes the status and completed count into the progress record, and the
		// total once it is non-zero. Afterwards the duration and errors are recorded, and each
		// error text becomes a failedDashboard literal on dashboardResource. An exception stores
		// its stack trace as errorMessage and is rethrown as a soft Dashboards error;
		// completeMigration runs in every case.
		DashboardStatusParser.DashboardMigrationStatus status = null;

		Model model = DashboardMigration.initialiseModel();
		
		try {
			dashboardMigrationHelper.startDashboardMigration(httpContext);
	
			do {
				status = dashboardMigrationHelper
						.pollDashboardMigrationStatus(httpContext);
	
				if (status.getTotalDashboards() != 0) {
					migrationProgressRecord.notifyDashboardStatus(
							MigrationProgress.dashboardTotal,
							status.getTotalDashboards());
				}
				migrationProgressRecord.notifyDashboardStatus(
						MigrationProgress.dashboardStatus,
						status.getStatus());
				
				migrationProgressRecord.notifyDashboardStatus(
						MigrationProgress.dashboardCompleted,
						status.getCompletedDashboards());
				
				if( !status.migrationComplete() ) {
					publishStatusInternal("");
				}
	
			} while (!status.migrationComplete());
	
			migrationProgressRecord.notifyDashboardStatus(
					MigrationProgress.dashboardDuration,
					status.getMigrationDuration());
			migrationProgressRecord.notifyDashboardStatus(
					MigrationProgress.dashboardErrors,
					status.getErrorsString());
			publishStatusInternal("");

			for (String error : status.getErrors()) {
				dashboardResource.addProperty(DashboardMigration.failedDashboard, 
						model.createLiteral(error, true));
			}
		} catch (Exception ex) {
			
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			ex.printStackTrace(pw);
			dashboardResource.addProperty(DashboardMigration.errorMessage, 
					model.createLiteral(sw.toString(), true));
			throw new SoftMigrationException(ex, SoftMigrationException.ErrorCategory.Dashboards);
			
		} finally {
			dashboardMigrationHelper.completeMigration();
		}
	}

	/**
	 * Transform the global service document and the service documents of the
	 * active project areas.
	 * 
	 * @throws Exception
	 */
	private void doTransformProjectServiceDocs() throws Exception {

		// The service map is obtained through a system context built on a synthetic POST request
		// and 200 response, not the user request. Only project URLs still present in
		// projectAreaResources are processed, so projects outside the filtered list keep their
		// service documents unchanged.
		log.info("Processing the global service document");

		// global service document
		processGlobalServiceDoc();

		HttpResponse response = new BasicHttpResponse(new BasicStatusLine(
				new ProtocolVersion("https", 1, 1), 200, "OK")); //$NON-NLS-1$ //$NON-NLS-2$
		HttpRequest request = new BasicHttpRequest(
				HttpConstants.HttpMethod.POST.toString(), Config.getInstance().getJFSServerURL());

		IInternalHttpServiceExecutionContext systemContext = new InternalHttpExecutionContext(
				Activator.getInstance(), request, response, true);

		Map<String, String> serviceDocumentMap = ServiceDocumentUtil.getServiceMap(systemContext);
		
		log.info("Done processing the service document and will process the individual project service documents");
		Iterator<String> JazzProjResources = serviceDocumentMap.keySet()
				.iterator();
		while (JazzProjResources.hasNext()) {
			String projUrl = JazzProjResources.next();

			boolean bProjFoundInProjAreaResources = false;
			for( JFSProjectAreaResource projectAreaResource : projectAreaResources ) {
				String projectAreaUri = projectAreaResource.getUrl();
				if (projUrl.equals(projectAreaUri)) {
					bProjFoundInProjAreaResources = true;
					break;
				}
			}

			if (bProjFoundInProjAreaResources == false) {
				log
						.info("Skipping the processing of Project service document as the project is not active and could have been archived");
				log.info(new StringBuilder("Project area is").append(projUrl).toString());
				continue;
			}

			String projResUrl = serviceDocumentMap.get(projUrl);
			processProjectServiceDoc(projUrl, projResUrl);

		}
	}

	/**
	 * Process the Global service document.
	 * 
	 * @throws Exception
	 */
	private void processGlobalServiceDoc() throws Exception {
		// Fetches the global document from the ProjectResources storage area under the system
		// context. The stream is taken only on a 200 reply; otherwise the resource is built with a
		// null stream. Describe entries come from the reply's Last-Modified, Content-Type
		// (parameters dropped) and X-Last-Modified-User headers, and the document is always marked
		// current and not archived.
		String projResUrl = new StringBuilder(String.valueOf(Config.getInstance().getJFSStorageUrl())).append(RRCConstants.Service.ProjectResources.getNamespace()).append("/service-document").toString();
		
		HttpResponse response = new BasicHttpResponse(new BasicStatusLine(new ProtocolVersion("https", 1, 1), 200, "OK")); //$NON-NLS-1$ //$NON-NLS-2$
		HttpRequest request = new BasicHttpRequest(HttpConstants.HttpMethod.POST.toString(), Config.getInstance().getJFSServerURL());
		IInternalHttpServiceExecutionContext systemContext = new InternalHttpExecutionContext(Activator.getInstance(), request, response, true);
		
		IPreAuthorizedHttpClientWrapperService httpClient = systemContext
				.getService(IPreAuthorizedHttpClientWrapperService.class);
		HttpResponse jfsResponse = httpClient.getResource(projResUrl,
				systemContext.getRequest());
		InputStream global_sd_stream = null;
		if (jfsResponse != null) {
			int responseStatusCode = jfsResponse.getStatusLine().getStatusCode();
			if (responseStatusCode == 200) {
				try {
					global_sd_stream = jfsResponse.getEntity().getContent();
				} finally {
					httpClient.finalizeResponse(jfsResponse);
				}
			}
		}

		MigrationResource migrationResource = new RrcMigrationResource(null, projResUrl,
				projResUrl, null, global_sd_stream, null, null);
		
		migrationResource.setAction(MigrationResource.Action.UPDATE);

		migrationResource.addDescribeEntry(DescribeEntry.BINDING_TYPE.LITERAL,
				DCTerms.NS, DCTerms.modified.getLocalName(), jfsResponse.getFirstHeader("Last-Modified").getValue(), //$NON-NLS-1$
				XSDDatatype.XSDdateTime.getURI());
		migrationResource.addDescribeEntry(DescribeEntry.BINDING_TYPE.LITERAL,
				null, "format", jfsResponse.getFirstHeader("Content-Type").getValue().split(";")[0], //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				null);
		migrationResource.addDescribeEntry(DescribeEntry.BINDING_TYPE.LITERAL,
				null, "isArchived", "false", //$NON-NLS-1$
				null);
		migrationResource.addDescribeEntry(DescribeEntry.BINDING_TYPE.LITERAL,
				null, "isCurrent", "true", //$NON-NLS-1$
				null);				
		migrationResource.addDescribeEntry(DescribeEntry.BINDING_TYPE.URI,
				DCTerms.NS, DC.contributor.getLocalName(), jfsResponse.getFirstHeader("X-Last-Modified-User").getValue(), null); //$NON-NLS-1$

		// The buffered bytes are wrapped in a push-back stream with a 64-byte buffer for
		// processProjectResourcesStream.
		PushbackInputStream stream = new PushbackInputStream(new ByteArrayInputStream(migrationResource.asBytes())
				, STREAM_BUFFER_SIZE);
	
		migrationDelegate.processProjectResourcesStream(stream, migrationResource );
		
		// A delegate that recorded changes must have kept the action at UPDATE. Any other
		// combination is rejected before the delta executor is called.
		if (migrationResource.getAction() != MigrationResource.Action.UPDATE && (migrationResource
				.getChanges().size() > 0)) {
			throw new IllegalStateException(
					"Changes recorded but no flag set to update."); //$NON-NLS-1$
		}

		deltaOperationExecutor.processTransformedOutcome(migrationResource);
	}

	/**
	 * Process a project service document.
	 * 
	 * @param projUrl
	 * @param projResUrl
	 * @throws Exception
	 */
	private void processProjectServiceDoc(String projUrl, String projResUrl)
			throws Exception {

		// A project without a service-document URL is skipped. The document stored in
		// ProjectResources under the last segment of projResUrl is replaced outright by the UTF-8
		// text returned from deletRRC20ObsoleteEntries, without passing through the delegate.
		if (projResUrl == null) {
			return;
		}
		String name = projResUrl.substring(projResUrl.lastIndexOf("/") + 1); //$NON-NLS-1$
		String projResResUrl = new StringBuilder(String.valueOf(Config.getInstance().getJFSStorageUrl())).append(RRCConstants.Service.ProjectResources.getNamespace()).append("/").append(name).toString();
		
		HttpResponse dummyResponse = new BasicHttpResponse(new BasicStatusLine(new ProtocolVersion("https", 1, 1), 200, "OK")); //$NON-NLS-1$ //$NON-NLS-2$
		HttpRequest dummyRequest = new BasicHttpRequest(HttpConstants.HttpMethod.POST.toString(), Config.getInstance().getJFSServerURL());
		IInternalHttpServiceExecutionContext systemContext = new InternalHttpExecutionContext(Activator.getInstance(), dummyRequest, dummyResponse, true);
			
		String strProjSd = ServiceDocumentUtil.deletRRC20ObsoleteEntries(
				projUrl, projResUrl, systemContext);

		final MigrationResource migrationResource = new RrcMigrationResource(null, projResResUrl,
				projResResUrl, null, new ByteArrayInputStream(strProjSd.getBytes(UTF_8)), null, null);
		
        
		IProjectTypeSystem projectTypeSystem = projectAreaTypeSystems.get(projUrl);
		migrationResource.setProjectTypeSystem(projectTypeSystem);
		
		// These describe entries take their values from the headers of the response object that
		// was handed to the system context above.
		migrationResource.addDescribeEntry(DescribeEntry.BINDING_TYPE.LITERAL,
				DCTerms.NS, DCTerms.modified.getLocalName(), dummyResponse.getFirstHeader("Last-Modified").getValue(), //$NON-NLS-1$
				XSDDatatype.XSDdateTime.getURI());
		migrationResource.addDescribeEntry(DescribeEntry.BINDING_TYPE.LITERAL,
				null, "format", dummyResponse.getFirstHeader("Content-Type").getValue().split(";")[0], //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				null);
		migrationResource.addDescribeEntry(DescribeEntry.BINDING_TYPE.LITERAL,
				null, "isArchived", "false", //$NON-NLS-1$
				null);
		migrationResource.addDescribeEntry(DescribeEntry.BINDING_TYPE.LITERAL,
				null, "isCurrent", "true", //$NON-NLS-1$
				null);				
		migrationResource.addDescribeEntry(DescribeEntry.BINDING_TYPE.URI,
				DCTerms.NS, DC.contributor.getLocalName(), dummyResponse.getFirstHeader("X-Last-Modified-User").getValue(), null); //$NON-NLS-1$

		byte[] bytes = strProjSd.getBytes(UTF_8);
		migrationResource.setReplacementObject(new ByteArrayInputStream(
				bytes), bytes.length);
						
		migrationResource.setAction(MigrationResource.Action.UPDATE);
		deltaOperationExecutor.processTransformedOutcome(migrationResource);
	}

	/**
	 * Handle migration of attributes groups
	 * 
	 * @throws Exception
	 */
	private void doAttributeGroupsMigration() throws Exception {

		// Reads the attribute-groups area under the Types service. Revisions of archived projects
		// go to handleArchivedResource. Otherwise only current revisions of projects with a loaded
		// type system are transformed, and all other revisions are skipped with no delta.
		IIteratorToken iteratorToken = dataMigrationManager.startMigration(
				new IDataMigrationTransformer() {

					@Override
					public void process(HttpResponse response,
							RevisionInfo revisionInfo) throws Exception {
						
						final RrcMigrationResource migrationResource = new RrcMigrationResource(null, revisionInfo.resourceUrl,
								revisionInfo.revisionUrl, revisionInfo.revisionId, response.getEntity()
										.getContent(), null, revisionInfo);
						
						if( isArchived(revisionInfo.owningContext) ) {
							if( handleArchivedResource(RRCConstants.Service.Types, migrationResource) ) {
								return;
							}
						}
						
						IProjectTypeSystem typeSystem = projectAreaTypeSystems.get(revisionInfo.owningContext);
						
						/**
						 * only current revisions of projects with a type
						 * system are processed
						 */
						if ( revisionInfo.isCurrent && (typeSystem != null) ) { 

							buildDescribedMap(revisionInfo, migrationResource);
							migrationResource.setProjectTypeSystem(typeSystem);

							migrationExecutor
									.submit(new RevisionExecutionTask(
											migrationResource,
											response.getEntity().getContentLength() ) {

										@Override
										protected void performTransformation()
												throws Exception {

											// process the resource
											migrationDelegate
													.processAttributeGroupStream(
															new ByteArrayInputStream(
																	migrationResource
																			.asBytes()),
															migrationResource);
										}
									});
						
						}
					}
				}, ATTRIBUTE_GROUPS_STORAGE_AREA_NAME, null, oAuthAccessToken);

		StorageAreaTask task = new StorageAreaTask(RRCConstants.Service.Types,
				iteratorToken);
		migrationExecutor.submitStorageAreaTask(task);
		
	}

	/**
	 * Every revision of the wrapper-resources area outside archived projects is transformed,
	 * non-current ones included, under the WrappedResources service.
	 */
	private void doWrapperResourcesMigration() throws Exception {

		IIteratorToken iteratorToken = dataMigrationManager.startMigration(
				new IDataMigrationTransformer() {

					@Override
					public void process(HttpResponse response,
							RevisionInfo revisionInfo) throws Exception {

						final RrcMigrationResource migrationResource = new RrcMigrationResource(
								RRCConstants.Service.WrappedResources,
								revisionInfo.resourceUrl,
								revisionInfo.revisionUrl, revisionInfo.revisionId,
								response.getEntity().getContent(), null, revisionInfo);
						
						if( isArchived(revisionInfo.owningContext) ) {
							if( handleArchivedResource(RRCConstants.Service.WrappedResources, migrationResource) ) {
								return;
							}
						}
						
						migrationExecutor
								.submit(new RevisionExecutionTask(
										migrationResource,
										response.getEntity().getContentLength() ) {

									@Override
									protected void performTransformation()
											throws Exception {

										// process the resource
										migrationDelegate
												.processWrapperResourceStream(
														new ByteArrayInputStream(
																migrationResource
																		.asBytes()),
														migrationResource);

									}
								});

					}
				}, WRAPPER_RESOURCES_STORAGE_AREA_NAME, null, oAuthAccessToken);

		StorageAreaTask task = new StorageAreaTask(
				RRCConstants.Service.WrappedResources, iteratorToken);
		migrationExecutor.submitStorageAreaTask(task);
	}
	
	/**
	 * Starts with every project id marked as non-RM. Each folder revision clears the id equal to
	 * the last segment of its resource URL, so a project keeps its mark only if no folder URL
	 * ending in its id is iterated. For example, a project URL ending in /_abc is cleared by a
	 * folder URL ending in /_abc. The type-system lookup here runs before doProjectConfiguration
	 * fills the map.
	 */
	private void doFolderMigration(final List<String> nonRmProjectAreas ) throws Exception {
		
		for (JFSProjectAreaResource projectAreaResource : projectAreaResources) {
			String uri = projectAreaResource.getUrl();
			String projectAreaId = uri.substring(uri.lastIndexOf('/') + 1);
			nonRmProjectAreas.add(projectAreaId);
		}

		IIteratorToken iteratorToken = dataMigrationManager.startMigration(
				new IDataMigrationTransformer() {

					@Override
					public void process(HttpResponse response,
							RevisionInfo revisionInfo) throws Exception {

						final RrcMigrationResource migrationResource = new RrcMigrationResource(
								RRCConstants.Service.Folders,
								revisionInfo.resourceUrl,
								revisionInfo.revisionUrl, revisionInfo.revisionId,
								response.getEntity().getContent(), null, revisionInfo);
						
						final IProjectTypeSystem projectTypeSystem = projectAreaTypeSystems.get(revisionInfo.owningContext);
						String uri = revisionInfo.resourceUrl.substring(revisionInfo.resourceUrl.lastIndexOf('/') + 1);
						nonRmProjectAreas.remove(uri);
						
						buildDescribedMap(revisionInfo, migrationResource);
						migrationResource.setProjectTypeSystem(projectTypeSystem);
	
						migrationExecutor
								.submit(new RevisionExecutionTask(
										migrationResource,
										response.getEntity().getContentLength() ) {

									@Override
									protected void performTransformation()
											throws Exception {

										// process the resource
										migrationDelegate
												.handleStream(
														new ByteArrayInputStream(
																migrationResource
																		.asBytes()),
														migrationResource, projectTypeSystem);

									}
								});

					}
				}, RRCConstants.Service.Folders.getNamespace(), null, oAuthAccessToken);

		StorageAreaTask task = new StorageAreaTask(
				RRCConstants.Service.Folders, iteratorToken);
		migrationExecutor.submitStorageAreaTask(task);
	}
	
	/**
	 * Saved filters are read from the general resources storage area and migrated as the Views
	 * service through handleSavedFilter. Revisions of archived projects go to
	 * handleArchivedResource as in the other areas.
	 */
	private void doSavedFilterMigration() throws Exception {
		
		IIteratorToken iteratorToken = dataMigrationManager.startMigration(
				new IDataMigrationTransformer() {

					@Override
					public void process(HttpResponse response,
							RevisionInfo revisionInfo) throws Exception {
						
						final RrcMigrationResource migrationResource = new RrcMigrationResource(
								RRCConstants.Service.Views,
								revisionInfo.resourceUrl, revisionInfo.revisionUrl, revisionInfo.revisionId, response
										.getEntity().getContent(), null, revisionInfo);
						
						if( isArchived(revisionInfo.owningContext) ) {
							if( handleArchivedResource(RRCConstants.Service.Views, migrationResource) ) {
								return;
							}
						}
						
						final IProjectTypeSystem projectTypeSystem = projectAreaTypeSystems.get(revisionInfo.owningContext);
						
						buildDescribedMap(revisionInfo, migrationResource);
						migrationResource.setProjectTypeSystem(projectTypeSystem);
						migrationExecutor
								.submit(new RevisionExecutionTask(
										migrationResource,
										response.getEntity().getContentLength()) {

									@Override
									protected void performTransformation()
											throws Exception {

										// process the resource
										migrationDelegate
												.handleSavedFilter(
														new ByteArrayInputStream(
																migrationResource
																		.asBytes()),
														migrationResource, projectTypeSystem);
									}
								});
					}
					
					
				}, SAVED_FILTER_STORAGE_AREA_NAME, null, oAuthAccessToken);

		StorageAreaTask task = new StorageAreaTask(
				RRCConstants.Service.Views, iteratorToken);
		migrationExecutor.submitStorageAreaTask(task);
	}

	/**
	 * Shuts the executor down, deletes the held archived revisions of every service (ignoring
	 * errors), rethrows the first queued terminal error, reindexes unless that is disabled, waits
	 * for verification and finalizes. The finally sets progress 100, stores the source repository
	 * base URI and sends MANUAL_VERIFICATION even when finalizing throws.
	 */
	public void postMigration() throws Exception {
		
		progress = 90;
		
		try {
			migrationExecutor.shutdown();
		}
		catch(Exception ex) {
			log.error("unexpected exception", ex);
		}
		
		/*
 		 * delete redundant archived resources
 		 */
		for( RRCConstants.Service service : RRCConstants.Service.values() ) {
			try {
				// A null resource only deletes the revision still held for this service.
				handleArchivedResource( service, null ); 
			}
			catch(Exception e) {
				/*
				 * can ignore
				 */
			}
		}
		
		failOnTerminalError();

		/**
		 * full reindex, unless disabled
		 */
		{
			migrationProgressRecord.notifyEvent(httpContext, MigrationEvent.INDEXING);
			
			if( !finalFullReindex ) {
				log.warn(NLS.bind(Messages.RRC20toRRS30MigrationCommand_1, new String[0]));
			}
			else {
				publishStatus("Re-indexing .... ", progress);//$NON-NLS-1$
				indexingHelper.rebuildIndexForRepository(httpContext);
				migrationProgressRecord.trackIndexing(httpContext);
			}
		}

		migrationProgressRecord.notifyEvent(httpContext, MigrationEvent.AUTOMATED_VERIFICATION);

		publishStatus("Performing automated verification .... ", progress);
		doAutomatedVerification();

		try {
			// conclude the migration
			if( Runtime.getRuntime().removeShutdownHook(migrationFinalizer) ) {
				migrationFinalizer.finalizeMigration();
			}
		}
		finally {
			progress = 100;

			/*
			 * save the source repository URL
			 */
			String sourceRepositoryUrl = migrationDelegate.getUrlFixer().getSourceRepositoryBaseUri();
			configurationsServiceHelper.setSourceRepositoryBaseUri(httpContext, domainService, sourceRepositoryUrl);
			
			migrationProgressRecord.notifyEvent(httpContext, MigrationEvent.MANUAL_VERIFICATION);

			publishStatus("Migration complete.", progress);//$NON-NLS-1$
		}
	}
	
	/**
	 * Can be called from any thread. The error is only queued and surfaces at the next
	 * failOnTerminalError.
	 */
	public void terminalError(TerminalMigrationException ex) {
		terminalExceptions.add(ex);
	}
	
	/**
	 * Throws and removes the oldest queued error. Locking the synchronized list makes the size
	 * check and the removal one step, and any other queued errors remain for a later call.
	 */
	public void failOnTerminalError() {
		synchronized (terminalExceptions) {
			if( terminalExceptions.size() > 0 ) {
				throw terminalExceptions.remove(0);
			}
		}
	}
	
	/**
	 * Soft errors are recorded in the progress record and never stop the migration.
	 */
	public void softError(SoftMigrationException ex) {
		migrationProgressRecord.notifyError(ex);
	}
	
	public void recordTransformError(MigrationResource migrationResource) {
		migrationProgressRecord.notifyTransformError(migrationResource);
	}


	/**
	 * Same as softError above, with the failing resource recorded alongside the error.
	 */
	public void softError(SoftMigrationException ex, MigrationResource resource) {
		migrationProgressRecord.notifyError(resource, ex);
	}


	/**
	 * Conduct automated verification of the migration.
	 * 
	 * @throws Exception
	 */
	private void doAutomatedVerification() throws Exception {

		// for the moment only wait a few seconds
		Thread.sleep(5000);
	}

	/**
	 * Recalculate the repository state
	 */
	@Override
	public void concludeMigration() throws Exception {
		
        // Any failure of the recalculation is rethrown unchecked.
        try {
			repositoryAccessManager.recalculateRepositoryState();	
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	@Override
	protected void validate() throws Exception {

	}
	
	/**
	 * Command has failed in some catastrophic fashion.
	 */
	public void executionException(java.lang.Exception ex) throws Exception {
		// Failure path: sends FAIL, removes the import headers and publishes 100 so anything
		// waiting on the status stops waiting. It then shuts the executor down, logging a shutdown
		// error rather than rethrowing it.
		log.error("unexpected", ex);

		migrationProgressRecord.notifyEvent(httpContext, MigrationEvent.FAIL);
		
		exitImportMode();

		/* 
		 * update status in case anyone is waiting for it
		 */
		publishStatus("Migration complete.", 100);//$NON-NLS-1$
		
		try {
			migrationExecutor.shutdown();
		}
		catch(Exception e) {
			log.error("unexpected exception", e);
		}
	}
	
	/**
	 * Removes the five import headers from both the command request and the user JFS request. The
	 * migration header is managed by its own try/finally blocks and is not touched here.
	 */
	private void exitImportMode() {
		
		/*
		 * remove the headers
		 */
		httpContext.getRequest().removeHeaders(ImportAPIHeader.X_JAZZ_CREATED.getHeaderName());
		httpContext.getRequest().removeHeaders(ImportAPIHeader.X_JAZZ_MODIFIED.getHeaderName());
		httpContext.getRequest().removeHeaders(ImportAPIHeader.X_JAZZ_CREATOR.getHeaderName());
		httpContext.getRequest().removeHeaders(ImportAPIHeader.X_JAZZ_CONTRIBUTOR.getHeaderName());
		httpContext.getRequest().removeHeaders(ImportAPIHeader.X_JAZZ_CURRENT.getHeaderName());
		userJfsServices.getRequest().removeHeaders(ImportAPIHeader.X_JAZZ_CREATED.getHeaderName());
		userJfsServices.getRequest().removeHeaders(ImportAPIHeader.X_JAZZ_MODIFIED.getHeaderName());
		userJfsServices.getRequest().removeHeaders(ImportAPIHeader.X_JAZZ_CREATOR.getHeaderName());
		userJfsServices.getRequest().removeHeaders(ImportAPIHeader.X_JAZZ_CONTRIBUTOR.getHeaderName());
		userJfsServices.getRequest().removeHeaders(ImportAPIHeader.X_JAZZ_CURRENT.getHeaderName());
	}
	

	/**
	 * Keeps the titles of resources deleted from system storage areas, keyed by service and
	 * revision URL, so they can be looked up after the resources are gone. Only link-type titles
	 * are queried.
	 */
	public static class RemovedResourcesMappingAccessor {

		private final Map<RRCConstants.Service, Map<String /* resourceUri */, String /* dc:title */>> uriToDcTitle = new ConcurrentHashMap<RRCConstants.Service, Map<String,String>>();
		
		/**
		 * Creates the map for a service on first use.
		 */
		public void addUriToDcTitleMapping(RRCConstants.Service service, String resourceUri, String dcTitle ) {
			
			if( uriToDcTitle.get(service) == null ) {
				uriToDcTitle.put(service, new HashMap<String, String>());
			}
			uriToDcTitle.get(service).put(resourceUri, dcTitle);
		}
		
		/**
		 * Null when no link type was mapped or the URL is unknown. The URL must be in the
		 * revision-URL form that deleteStorageAreaContents stores.
		 */
		public String getTitleForLinkTypeUri( String uri ) {
			return uriToDcTitle.get(RRCConstants.Service.LinkTypes) != null 
					? uriToDcTitle.get(RRCConstants.Service.LinkTypes).get(uri)
					: null;
		}

	}

	/**
	 * Here we map items in the attribute groups storage-area to corresponding
	 * resources in the team core storage areas. By accessing this, we can give
	 * the correct policy for an object type, attribute, attribute range etc.
	 * Additionally, migration can dynamically add rrm:ObjectTypes etc to types
	 * as required to construct the full context from the source mapped against
	 * the two artifact atom types RRM uses.
	 * 
	 * The migration exercise may be multi-threaded, the nature of the code
	 * suggests that only attribute groups should affect updates to containers
	 * such as entitlement and proxy resources.
	 */
	public static class AttributeGroupMappingAccessor {

		private final IInternalHttpServiceExecutionContext httpContext;

		private final IDeltaOperationExecutor deltaOperationExecutor;

		/**
		 * map of types and attribute groups against resources
		 */
		private final Map<AttributeGroup, Resource> attributeGroupToResourceMapping = new ConcurrentHashMap<AttributeGroup, Resource>();

		/**
		 * Attribute definitions keyed by the group#key string and project. Each value carries the
		 * range, mandatory and default-value statements built in addAttributeMapping.
		 */
		private final Map<Attribute, Resource> attributeToResourceMapping = new ConcurrentHashMap<Attribute, Resource>();

		/**
		 * map where we store the merged object type for reuse.
		 */
		private final Map<String, Resource> mergedObjectTypeMapping = new ConcurrentHashMap<String, Resource>();

		/**
		 * map of attribute-types (typically enumerations) to their values
		 */
		private final Map<String, List<ListItem>> attributeTypeToEnumValues = new ConcurrentHashMap<String, List<ListItem>>();

		/**
		 * purely for generating titles of migrated attribute groups related
		 * entities
		 */
		private final Map<AttributeGroup, String> attributeGroupToTitleMapping = new ConcurrentHashMap<AttributeGroup, String>(); /*titles*/

		/**
		 * map of rrc2.0 types to associate with appropriate rdm objects
		 */
		private final Map<String /* RRC2 type */, Resource /* rrc3 type */> rrc2TypeToResourceMapping = new ConcurrentHashMap<String, Resource>();

		/**
		 * Scratch model that owns every resource created by the mapping methods.
		 */
		private final Model model = ModelFactory.createDefaultModel();

		/**
		 * earliest JTS created date of an attribute group: used as the created
		 * date of types made on demand
		 */
		private volatile String earliestAttributeAddedDate = null;

		public AttributeGroupMappingAccessor(
				IInternalHttpServiceExecutionContext httpContext,
				IDeltaOperationExecutor deltaOperationExecutor) {

			this.httpContext = httpContext;
			this.deltaOperationExecutor = deltaOperationExecutor;
		}

		/**
		 * The key is the project URL followed directly by the MIME type, and a null project URL
		 * becomes the text null. findRRC2TypeResource builds the same key.
		 */
		public void addRRC2TypeResource(String projectUrl,
				HttpContentTypes httpContentType, String resourceUri) {
			synchronized (rrc2TypeToResourceMapping) {
				rrc2TypeToResourceMapping.put(new StringBuilder(String.valueOf(projectUrl)).append(httpContentType.getMimeType()).toString(),
						model.createResource(resourceUri));
			}
		}

		public Resource findRRC2TypeResource(String projectUrl,
				HttpContentTypes httpContentType) {
			
			synchronized( rrc2TypeToResourceMapping ) {
				return rrc2TypeToResourceMapping.get(new StringBuilder(String.valueOf(projectUrl)).append(httpContentType.getMimeType()).toString());
			}
		}
		
		public Resource getTermTypeResource(IProjectTypeSystem context, String[] ids ) {
			return primGetTypeResource(context, ids, GetTypeResourceHelper.TERM);
		}
		
		public Resource getTypeResource(IProjectTypeSystem context, String[] ids ) {
			return primGetTypeResource(context, ids, GetTypeResourceHelper.DEFAULT);
		}

		/**
		 * Tells mergeAttributeGroups, for each position of a group in the id array, whether to
		 * drop that group's defaultFormat. DEFAULT drops it from every group. TERM keeps it for
		 * the first group (index 0) only, so a merged term type inherits the first group's default
		 * format.
		 */
		public interface GetTypeResourceHelper {
			
			static final GetTypeResourceHelper DEFAULT = new GetTypeResourceHelper() {
				
				@Override
				public boolean discardDefaultFormat(int index) {
					return true;
				}
			};
			
			static final GetTypeResourceHelper TERM = new GetTypeResourceHelper() {
				
				@Override
				public boolean discardDefaultFormat(int index) {
					switch( index ) {
					
					case 0: // well known
						return false;
					}
					return true;
				}
			};
			
			boolean discardDefaultFormat(int index);
		}
		
		/**
		 * Find an attribute group by project and real title.
		 */
		public AttributeGroup findAttributeGroup(String projectUrl, String realTitle ) {
			
			// Linear scan over all mapped groups. It returns the first group whose title and
			// project both match, in map iteration order, or null when none does.
			for( AttributeGroup attributeGroup : attributeGroupToTitleMapping.keySet() ) {
				String title = attributeGroupToTitleMapping.get(attributeGroup);
				if( realTitle.equals(title) ) {
					if( projectUrl.equals(attributeGroup.projectUrl)) {
						return attributeGroup;
					}
				}
			}
			return null;
		}

		/**
		 * A single id is a direct lookup that may return null. Several ids are merged into a new
		 * type created on demand.
		 */
		public Resource primGetTypeResource(IProjectTypeSystem context, String[] ids,
				GetTypeResourceHelper helper ) {
			Resource rrmTypeResource;
			if (ids.length == 1) {
				AttributeGroup attributeGroup = new AttributeGroup(ids[0], context.getProjectUrl());
				rrmTypeResource = attributeGroupToResourceMapping
						.get(attributeGroup);
			} else {
				rrmTypeResource = mergeAttributeGroups(ids,
						context, helper);
			}
			return rrmTypeResource;
		}

		/**
		 * Collects every attribute of a group in a project by key prefix. For group G the keys
		 * G#k1 and G#k2 match, while GX#k1 does not, because the prefix includes the #.
		 */
		public List<Resource> getAttributeResources(final String attributeGroupId,
			String projectUrl) {
			List<Resource> list = new ArrayList<Resource>();
			String match = new StringBuilder(String.valueOf(attributeGroupId)).append('#').toString();
			for( Attribute key : attributeToResourceMapping.keySet()) {
				if( key.attributeKey.startsWith(match) ) {
					if (key.projectUrl != null && key.projectUrl.equals(projectUrl)){
						list.add(attributeToResourceMapping.get(key));
					}
				}
			}
			return list;
		}

		public Resource getAttributeResource(IProjectTypeSystem context,
				String attributeId) {
			return attributeToResourceMapping.get(new Attribute(attributeId, context.getProjectUrl()));
		}
		
		/**
		 * Data types for the well-known attribute types whose values can be checked lexically. An
		 * IdentityHashMap is enough because each enum constant is a single instance.
		 */
		private static Map<RRMType.WellKnownAttributeType, RDFDatatype> RDFDATATYPES = new IdentityHashMap<RRMType.WellKnownAttributeType, RDFDatatype>();
		
		static
		{
			RDFDATATYPES.put(RRMType.WellKnownAttributeType.String, XSDDatatype.XSDstring);
			RDFDATATYPES.put(RRMType.WellKnownAttributeType.Date, XSDDatatype.XSDdate);
			RDFDATATYPES.put(RRMType.WellKnownAttributeType.Integer,  XSDDatatype.XSDint);
			RDFDATATYPES.put(RRMType.WellKnownAttributeType.Float, XSDDatatype.XSDfloat);
			RDFDATATYPES.put(RRMType.WellKnownAttributeType.Boolean, XSDDatatype.XSDboolean);
		}

		/**
		 * Looks up the definition by attribute id and the resource's project; the id must be the
		 * group#key form built by addAttributeMapping. An unknown attribute gives null. A known
		 * one is converted, with a warning logged when the value is not in the enumeration or has
		 * the wrong type.
		 */
		public com.ibm.rdm.fronting.server.common.requirements.Attribute createAttributeValue(
				MigrationResource migrationResource, String attributeId,
				String value) throws Exception {

			IProjectTypeSystem context = migrationResource.getProjectTypeSystem();
			Resource attributeResource = attributeToResourceMapping.get(new Attribute(attributeId, context.getProjectUrl()));
			if( attributeResource != null ) {
				return primCreateAttributeValue(migrationResource, attributeResource, value, new PrimCreateAttributeValueHelper(){

					@Override
					public void enumValueNotFound() {
						/*
						 * provide warning
						 */
						log.warn(new StringBuilder("Could not find an enumeration value for ").append(value).append(" for attributeId ").append(attributeId).toString());
					}

					@Override
					public void attributeValueIncorrectType() {
						/*
						 * warn if there is a value that is not the
						 * correct type
						 */
						log.warn(new StringBuilder("Incorrect type for value ").append(value).append(" for attributeId ").append(attributeId).toString());
					}

					@Override
					public boolean validateEnumeratedValues() {
						return true;
					}
					
				});
				
			}
		
			return null;
		}

		/**
		 * Same conversion for an already resolved definition, with no lookup and no warnings.
		 */
		public com.ibm.rdm.fronting.server.common.requirements.Attribute createAttributeValue(MigrationResource migrationResource,
				Resource migratedAttributeResource, String value) throws Exception {
			
			return primCreateAttributeValue(migrationResource, migratedAttributeResource, value, PrimCreateAttributeValueHelper.DEFAULT);
			
		}
		
		/**
		 * Hooks for primCreateAttributeValue: what to do when an enumeration value or a typed
		 * value does not fit, and whether enumeration membership is checked at all.
		 */
		protected interface PrimCreateAttributeValueHelper {
			
			static final PrimCreateAttributeValueHelper DEFAULT = new PrimCreateAttributeValueHelper() {
				
				@Override
				public void enumValueNotFound() {
					/*
					 * do nothing
					 */
				}

				@Override
				public void attributeValueIncorrectType() {
					/*
					 * do nothing
					 */
				}

				@Override
				public boolean validateEnumeratedValues() {
					return true;
				}
				
			};
			
			void enumValueNotFound();
			void attributeValueIncorrectType();
			boolean validateEnumeratedValues();
		}
		
		/**
		 * Returns null when the definition has no range. If the range is one of the project's
		 * well-known attribute types, the value is kept as a typed literal, and an invalid lexical
		 * form such as 12a for Integer is reported and stored as xsd:string. Any other range is
		 * treated as an enumeration: with validation on, the value must match a list item id, and
		 * it becomes the resource URI range#value, for example R#Draft.
		 */
		protected com.ibm.rdm.fronting.server.common.requirements.Attribute primCreateAttributeValue(
				MigrationResource migrationResource, Resource migratedAttributeResource, String value, PrimCreateAttributeValueHelper helper) throws Exception {

			String objectValue = null;
			com.ibm.rdm.fronting.server.common.requirements.Attribute.Type attributeType = null;
			RDFDatatype dateType = null;
			IProjectTypeSystem context = migrationResource.getProjectTypeSystem();
			
			// RRM type
			if (migratedAttributeResource.hasProperty(RRMType.range)) {
				Resource rangeResource = migratedAttributeResource.getProperty(
						RRMType.range).getResource();
				String rangeResourceUri = rangeResource.getURI();

				// check if attribute type is well-known
				RRMType.WellKnownAttributeType wellKnownAttributeType = null;
				for( RRMType.WellKnownAttributeType type : RRMType.WellKnownAttributeType.values() ) {
					if (rangeResourceUri.equals( context.getWellKnownAttributeType(type, httpContext).getURI())) {
						wellKnownAttributeType = type;
						break;
					}
				}

				if( wellKnownAttributeType == null ) {
					
					// we have an enum
					List<ListItem> attributeValueRange = attributeTypeToEnumValues.get(rangeResourceUri);
	
					if (helper.validateEnumeratedValues() && !contains(attributeValueRange, value)) {
						helper.enumValueNotFound();
						return null;
					}
					attributeType = com.ibm.rdm.fronting.server.common.requirements.Attribute.Type.RESOURCE;
					// populate the value URI; <enum uri>#<value>
					objectValue = new StringBuilder(String.valueOf(rangeResourceUri)).append('#').append(value).toString();
				}
				else {

					objectValue = value;

					dateType = RDFDATATYPES.get(wellKnownAttributeType);
					if( !dateType.isValid(value)) {
						helper.attributeValueIncorrectType(); 
						/* use a string type */
						dateType = XSDDatatype.XSDstring;
					}
					attributeType = dateType == null ? com.ibm.rdm.fronting.server.common.requirements.Attribute.Type.LITERAL : com.ibm.rdm.fronting.server.common.requirements.Attribute.Type.NONE;
				}
					
			} else {
				return null;
			}

			return new com.ibm.rdm.fronting.server.common.requirements.Attribute(
					migratedAttributeResource.getURI(), objectValue, dateType,
					attributeType);

		}

		/**
		 * Matches on the list item id, not on its title or value.
		 */
		private boolean contains(List<ListItem> list, String value) {
			for (ListItem listItem : list) {
				if (listItem.getId().equals(value)) {
					return true;
				}
			}
			return false;
		}

		/**
		 * Cache key that does not depend on the order of the ids: the ids are sorted and
		 * concatenated, then the project URL is appended, so [b, a] in project P gives abP.
		 */
		private String normalize(String[] ids, IProjectTypeSystem context) {
			List<String> list = new ArrayList<String>(Arrays.asList(ids));
			Collections.sort(list);
			StringBuffer b = new StringBuffer();
			for (String id : list) {
				b.append(id);
			}
			b.append(context.getProjectUrl());
			return b.toString();
		}
		
		/**
		 * Merge the object types of several attribute groups into one type,
		 * which is created on demand and cached for reuse.
		 */
		public Resource mergeAttributeGroups(String[] attributeIds,
				IProjectTypeSystem context, GetTypeResourceHelper helper) {

			// Cached per id set and project; a hit returns the earlier type without contacting the
			// server.
			String key = normalize(attributeIds, context);

			Resource mergedResource = mergedObjectTypeMapping.get(key);
			if (mergedResource != null) {
				return mergedResource;
			}

			Resource rrmTypeResource;
			Model mergedModel = RRMModel.initialiseRRMModel();
			StringBuffer sb = new StringBuffer();
			
			for (int i = 0; i < attributeIds.length; ++i) {
				String id = attributeIds[i];

				// A group without a mapping makes the whole merge return null, and nothing is
				// cached.
				Resource resource = attributeGroupToResourceMapping
						.get(new AttributeGroup(id, context.getProjectUrl()));
				if (resource == null) {
					return null;
				}

				try {
					/**
					 * Retry a few times, clearing the cached entry, until the
					 * type resource can be read with its title.
					 */
					int times = 3;
					Resource r = null;
					Model requestedModel = null;
					// Up to three reads. When the type has no resource with a title, its cache
					// entry is evicted and the read is repeated after three seconds; after three
					// misses the merge returns null.
					while (r == null && times != 0) {
						Resource requested = context.getTypeResource(resource.getURI(), httpContext);
						requestedModel = requested.getModel();
						ResIterator it = requestedModel.listResourcesWithProperty(DCTerms.title);
						if( it.hasNext() ) {
							r = it.next();
						}
						else {
							--times;
							context.removeCacheEntryFor(resource.getURI());
							Thread.sleep(3000);
						}
					}
					if( r != null ) {
						// Puts the Dublin Core metadata, and defaultFormat when the helper says
						// so, into a removal list, and leaves every other statement in the group
						// model. Titles are joined with +, so groups titled Risk and Cost give
						// Risk+Cost. They follow the order of attributeIds, not the sorted key
						// order.
						StmtIterator it = r.listProperties();
						List<Statement> list = new ArrayList<Statement>();
						while( it.hasNext() ) {
							Statement stmt = it.next();
							if( !(DCTerms.title.equals(stmt.getPredicate()) ||
									DCTerms.description.equals(stmt.getPredicate()) ||
									DCTerms.identifier.equals(stmt.getPredicate()) ||
									DCTerms.created.equals(stmt.getPredicate()) ||
									DCTerms.creator.equals(stmt.getPredicate()) ||
									DCTerms.modified.equals(stmt.getPredicate()) ||
									DCTerms.contributor.equals(stmt.getPredicate()) ||
									(helper.discardDefaultFormat(i) && RRMType.defaultFormat.equals(stmt.getPredicate()))
									 
									) 
							) {
								continue;
							}
							else if(DCTerms.title.equals(stmt.getPredicate())) {
								if( sb.length() != 0 ) {
									sb.append('+');
								}
								sb.append(stmt.getLiteral().getValue().toString());
							}
							list.add(stmt);
						}
						requestedModel.remove(list);
						RRMModelUtil.convertModelURIsToRelative(r.getURI(), "", requestedModel);
						mergedModel = mergedModel.union(requestedModel);
					}
					else { 
						return null;
					}
				} catch (Exception e) {
					throw new RuntimeException(e);
				}

			}

			// The first rdf:type subject of the union receives the joined title.
			Resource mergedObjectTypeResource = mergedModel
					.listResourcesWithProperty(RDF.type).next();
			mergedObjectTypeResource.addProperty(RRMType.title, sb.toString());
			
			try {

				/**
				 * make sure the rdm prefix is where we need it
				 */
				PrefixMapping mapping = mergedModel
						.setNsPrefix(XmlNamespaces.RRS30.getPrefix(),
								XmlNamespaces.RRS30.getURL())
						.setNsPrefix(XmlNamespaces.DcTerms.getPrefix(),
								XmlNamespaces.DcTerms.getURL())
						.setNsPrefix(XmlNamespaces.Dc.getPrefix(),
								XmlNamespaces.Dc.getURL());
				mergedModel.setNsPrefixes(mapping);

				final Model postmodel = mergedModel;

				/**
				 * merged object type RRC3.0 resource
				 */
				IModelMaker modelMaker = new IModelMaker() {

					@Override
					public Model makeModel() {
						return postmodel;
					}

				};

				// The new type's creation date is the earliest attribute-group creation seen by
				// notifyMigrateAttributeGroup, or the current X-Jazz created header if none has
				// been seen.
				String created = earliestAttributeAddedDate == null ? httpContext.getRequest().getFirstHeader(ImportAPIHeader.X_JAZZ_CREATED.getHeaderName()).getValue() : earliestAttributeAddedDate;
				
				String rrmResourceUrl = createTypeOnDemand(modelMaker, context, httpContext, deltaOperationExecutor, created);
				
				rrmTypeResource = mergedModel.createResource(rrmResourceUrl);
				
				/*
				 * cache the merged result for reuse
				 */
				mergedObjectTypeMapping.put(key, rrmTypeResource);
	
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			
			return rrmTypeResource;
		}

		/**
		 * Locking the accessor updates the title and the resource of a group together.
		 */
		public void addTypeMapping(String projectUrl, String attributeGroupId,
				String classResourceId, String title) {

			synchronized (this) {

				AttributeGroup attributeGroup = new AttributeGroup(attributeGroupId, projectUrl);
				attributeGroupToTitleMapping.put(attributeGroup, title);
				attributeGroupToResourceMapping.put(attributeGroup,
						model.createResource(classResourceId));
			}
		}

		/**
		 * Map key made of a group id and a project URL. Equality also requires the same enclosing
		 * accessor, and the private constructor keeps creation inside the accessor.
		 */
		public class AttributeGroup {
			private final String attributeGroupUri;
			private final String projectUrl;
			
			private AttributeGroup(String attributeGroupUri, String projectUrl) {
				this.attributeGroupUri = attributeGroupUri;
				this.projectUrl = projectUrl;
			}
			
			@Override
			public int hashCode() {
				final int prime = 31;
				int result = 1;
				result = prime * result + getOuterType().hashCode();
				result = prime
						* result
						+ ((attributeGroupUri == null) ? 0 : attributeGroupUri
								.hashCode());
				result = prime * result + ((projectUrl == null) ? 0 : projectUrl.hashCode());
				return result;
			}
			
			@Override
			public boolean equals(Object obj) {
				if (this == obj)
					return true;
				if (obj == null)
					return false;
				if (!(obj instanceof AttributeGroup))
					return false;
				AttributeGroup other = (AttributeGroup) obj;
				if (!getOuterType().equals(other.getOuterType()))
					return false;
				if (attributeGroupUri == null) {
					if (other.attributeGroupUri != null)
						return false;
				} else if (!attributeGroupUri.equals(other.attributeGroupUri))
					return false;
				if (projectUrl == null) {
					if (other.projectUrl != null)
						return false;
				} else if (!projectUrl.equals(other.projectUrl))
					return false;
				return true;
			}
			
			private AttributeGroupMappingAccessor getOuterType() {
				return AttributeGroupMappingAccessor.this;
			}
			
			public String getAttributeGroupUrl() {
				return attributeGroupUri;
			}

		}
		
		/**
		 * Map an RRC attribute of an attribute group to its RRM attribute
		 * definition, with range, mandatory flag and optional default value.
		 */
		public void addAttributeMapping(
				String projectUrl,
				String attributeGroupUri, 
				String attributeKey, // guid
				String rrmAttributeResourceId, String rangeType,
				boolean mandatory, AttributeDefinition.DefaultValue defaultValue
				) {
			// The definition resource is created in the shared model and stored under group#key
			// and project. For example, group "" and key TermStatus give the key #TermStatus.
			synchronized (this) {
				
				Resource attributeResource = model.createResource(rrmAttributeResourceId);
				attributeResource.addProperty(RRMType.range, model.createResource(rangeType));
				attributeResource.addProperty(RRMType.mandatory, model
						.createLiteral(Boolean.toString(mandatory)));
				
				/**
				 * the default value is kept as a literal
				 */
				if (defaultValue != null) {
					
					attributeResource.addProperty(RRMType.defaultValue, 
						model.createLiteral(defaultValue.value)
					);
										
				}
				
				attributeToResourceMapping.put(new Attribute(createAttributeKey(attributeGroupUri, attributeKey),
						projectUrl), attributeResource);
			}
		}
		
		
		//key is attibutegroupnamespace#guid
		private String createAttributeKey(String attributeGroupNamespace,
				String guid) {
			return new StringBuilder(String.valueOf(attributeGroupNamespace)).append("#").append(guid).toString();
		}
		
		/**
		 * Same key scheme as AttributeGroup, built on the combined group#key string.
		 */
		public class Attribute {
			private final String attributeKey;
			private final String projectUrl;
			private Attribute(String attributeKey, String projectUrl) {
				this.attributeKey = attributeKey;
				this.projectUrl = projectUrl;
			}
			
			@Override
			public int hashCode() {
				final int prime = 31;
				int result = 1;
				result = prime * result + getOuterType().hashCode();
				result = prime * result
						+ ((attributeKey == null) ? 0 : attributeKey.hashCode());
				result = prime * result + ((projectUrl == null) ? 0 : projectUrl.hashCode());
				return result;
			}
			
			@Override
			public boolean equals(Object obj) {
				if (this == obj)
					return true;
				if (obj == null)
					return false;
				if (!(obj instanceof Attribute))
					return false;
				Attribute other = (Attribute) obj;
				if (!getOuterType().equals(other.getOuterType()))
					return false;
				if (attributeKey == null) {
					if (other.attributeKey != null)
						return false;
				} else if (!attributeKey.equals(other.attributeKey))
					return false;
				if (projectUrl == null) {
					if (other.projectUrl != null)
						return false;
				} else if (!projectUrl.equals(other.projectUrl))
					return false;
				return true;
			}

			private AttributeGroupMappingAccessor getOuterType() {
				return AttributeGroupMappingAccessor.this;
			}

		}
		
		/**
		 * A later call for the same attribute type replaces the stored list.
		 */
		public void addAttributeValueRange(String attributeType,
				List<ListItem> attributeValueRange) {
			attributeTypeToEnumValues.put(attributeType, attributeValueRange);
		}

		/**
		 * Keeps the earliest RFC 822 creation date seen so far. A date that fails to parse is
		 * ignored, and the stored value stays.
		 */
		public void notifyMigrateAttributeGroup(RevisionInfo revisionInfo) {
			try {
			if( earliestAttributeAddedDate == null || 
					DateFormatUtil.parse("EEE, dd MMM yyyy HH:mm:ss z", revisionInfo.created).before(
							DateFormatUtil.parse("EEE, dd MMM yyyy HH:mm:ss z", earliestAttributeAddedDate))) {
				earliestAttributeAddedDate = revisionInfo.created;
			}
			}
			catch(Exception e) {
				// ignore
			}
		}

		/**
		 * Fallback type for an RRC2 artifact type, with the given title and default format and no
		 * extra attributes. It is created at the earliest attribute-group date, or at the import
		 * header date when none has been seen.
		 */
		public String makeRRC2ATypeObjectType(
				IProjectTypeSystem context,
				HttpContentTypes httpContentType, final String name, final ArtifactFormats artifactFormats) throws Exception {
			String created = earliestAttributeAddedDate == null ? httpContext.getRequest().getFirstHeader(ImportAPIHeader.X_JAZZ_CREATED.getHeaderName()).getValue() : earliestAttributeAddedDate;
			return doMakeFallbackObjectType(context, new DoMakeFallbackObjectTypeHelper() {
				
				@Override
				public void addAdditionalAttributes(ObjectType objectType) {
					// no op
					;
				}
				
				@Override
				public String getObjectTypeTitle() {
					return name;
				}

				@Override
				public ArtifactFormats getObjectTypeArtifactFormatsForDefault() {
					// use the RRC2A type that maps on to RRM
					return artifactFormats;
				}
			},  created, httpContext, deltaOperationExecutor);
		}
	}

	/**
	 * Two-phase list of bookmark ids to delete. Ids are added while other areas migrate, then
	 * unSynchronize switches it to read-only use by the deferred bookmarks area. Adding after the
	 * switch, or querying before it, throws IllegalStateException.
	 */
	public static class BookmarksPendingDeleteAccessor {

		private List<String> bookmarksPendingDelete = Collections.synchronizedList(new ArrayList<String>());
		private volatile boolean unSynchronised = false;

		public void addBookmarkToDelete(MigrationResource migrationResource) {
			if( unSynchronised ) {
				/**
				 * bookmarks can only be added before unSynchronize
				 */
				throw new IllegalStateException();
			}
			
			bookmarksPendingDelete.add(migrationResource.resourceId);
		}

		/**
		 * Copies the ids into a plain list, since no add can succeed once the flag is set. The
		 * method is synchronized so concurrent callers do not each make a copy at the same time.
		 */
		public synchronized void unSynchronize() {
			unSynchronised = true;
			List<String> old = bookmarksPendingDelete;
			List<String> neu = new ArrayList<String>();
			neu.addAll(old); 
			bookmarksPendingDelete = neu; 
		}
		
		public boolean isDeleteBookmark(MigrationResource migrationResource) {
			if (unSynchronised) {
				return bookmarksPendingDelete.contains(migrationResource.resourceId);   
			}
			throw new IllegalStateException();
		}
	}

	/**
	 * Tracks binary resources moved from the resources area into wrapped-resources, and wrappers
	 * moved back. It holds the pending moves with their bytes parked in temporary files, the
	 * history of moved revisions per resource, and the link from each moved binary revision to the
	 * wrapper revision matched to it.
	 */
	public static class BinaryResourceMimeTypeAccessor {

		/**
		 * Revision info with its modified time parsed once for sorting. The text must include
		 * milliseconds.
		 */
		static class RevisionInfoWrapper {
			
			final RevisionInfo info;
			final Date modifiedDate;

			public RevisionInfoWrapper(RevisionInfo info) {
				this.info = info;
				this.modifiedDate = DateFormatUtil.parse("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", info.modified);
			}
		}
		
		/**
		 * Snapshot of a resource queued for moving. The describe entries are copied at
		 * construction, so entries added to the resource later are not seen. The resource must be
		 * an RrcMigrationResource, or the cast throws ClassCastException.
		 */
		static class MigrationResourcePendingMove {
			final MigrationResource migrationResource;
			final Map<String,DescribeEntry> describedMap = new HashMap<String, DescribeEntry>();
			final RevisionInfo revisionInfo;

			public MigrationResourcePendingMove(MigrationResource migrationResource) {
				
				this.migrationResource = migrationResource;
				this.describedMap.putAll(migrationResource.describedMap);
				this.revisionInfo = ((RrcMigrationResource)migrationResource).revisionInfo;
			}
		}
		
		/**
		 * ids of the resources currently being moved
		 */
		private final Set<String> movedIds = Collections.synchronizedSet(new HashSet<String>()); 		

		/**
		 * Moved revisions per original resource id, in insertion order. Read by
		 * getMatchingBinaryRevisionInfo.
		 */
		private final Map<String /* id */, Set<RevisionInfoWrapper>> idToMovedBinaryRevisionHistory = new ConcurrentHashMap<String, Set<RevisionInfoWrapper>>();

		/**
		 * Maps an old binary revision id to its moved revision. This is the first lookup in
		 * getWrapperInfoForBinaryUrl.
		 */
		private final Map<String /* revision id */, RevisionInfo> binaryRevisionIdToMovedBinaryRevisionInfo = new ConcurrentHashMap<String, RevisionInfo>();

		private final Map<String /* original id */, RevisionInfo> binaryResourceIdToMovedBinaryResourceIdInfo = new ConcurrentHashMap<String, RevisionInfo>();

		/**
		 * Maps a moved binary revision to the moved wrapper revision. The keys are the same
		 * RevisionInfo objects that getMatchingBinaryRevisionInfo returns, so the second lookup in
		 * getWrapperInfoForBinaryUrl finds them.
		 */
		private final Map<RevisionInfo /* original binary resource revision*/, RevisionInfo /*wrapper revision ref*/> binaryRevisionInfoToWrapperRevisionInfo = new ConcurrentHashMap<RevisionInfo, RevisionInfo>();
		
		/*
		 * cache for these to get resources from local temp. storage
		 * once all updates are processed
		 */
		private final Set<MigrationResourcePendingMove> migrationResourcesPendingMove = Collections.synchronizedSet(new HashSet<MigrationResourcePendingMove>());
		/*
		 * Temp dir for migrating
		 */
		protected File tempDirForMove;

		
		/**
		 * Each accessor creates its own timestamped temporary directory. Construction throws
		 * RuntimeException if the directory cannot be made.
		 */
		public BinaryResourceMimeTypeAccessor() {
			
			makeTemporaryDirectoryForMove();
		}

		/**
		 * Keys the history by the last segment of the old resource URL, so .../x123 gives x123,
		 * and indexes the moved revision under the old revision id.
		 */
		public void addMovedBinaryRevision(RevisionInfo old, RevisionInfo moved) {
			
			// key on binary resource
			
			String resourceId = old.resourceUrl.substring(old.resourceUrl.lastIndexOf('/') + 1);
			
			Set<RevisionInfoWrapper> revisionSet = idToMovedBinaryRevisionHistory.get(resourceId);
			if (revisionSet == null) {
				revisionSet = new LinkedHashSet<RevisionInfoWrapper>();
				idToMovedBinaryRevisionHistory.put(resourceId, revisionSet);
			}
	
			RevisionInfoWrapper revisionInfoWrapper = new RevisionInfoWrapper(moved);
			revisionSet.add(revisionInfoWrapper);
			
			binaryRevisionIdToMovedBinaryRevisionInfo.put(old.revisionId, moved);			
		}

		public void addMovedBinaryResource(String resourceId, RevisionInfo revisionInfo) {
			binaryResourceIdToMovedBinaryResourceIdInfo.put(resourceId, revisionInfo);
		}

		public RevisionInfo getMovedBinaryResource(String resourceId) {
			return binaryResourceIdToMovedBinaryResourceIdInfo.get(resourceId);
		}
		
		public boolean hasBeenMoved(String id) {
			return movedIds.contains(id);
		}

		public void resourceMoved(String id) {
			movedIds.add(id);
		}

		public void moveComplete(String id) {
			movedIds.remove(id);
		}
		
		/**
		 * Serializes the model as abbreviated RDF/XML, with an XML declaration, bad URIs allowed
		 * and relativeURIs empty, then queues that text like any other pending move. The
		 * Content-Length entry comes from the resource's current bytes, not from the serialized
		 * text.
		 */
		public void addMigrationResourcePendingMove(MigrationResource migrationResource, Model model) {
			
			migrationResource.addDescribeEntry(DescribeEntry.BINDING_TYPE.LITERAL,
					DCTerms.NS, "Content-Length", //$NON-NLS-1$
					new StringBuilder().append(migrationResource.bytes.length).toString(),
					XSDDatatype.XSDstring.getURI());

			
			RDFWriter rdfWriter = model.getWriter("RDF/XML-ABBREV"); //$NON-NLS-1$
			rdfWriter.setProperty("showXmlDeclaration",true); //$NON-NLS-1$
			rdfWriter.setProperty("allowBadURIs", "true"); //$NON-NLS-1$ //$NON-NLS-2$
			rdfWriter.setProperty("relativeURIs", ""); //$NON-NLS-1$ //$NON-NLS-2$
			String modelStr = RDFWriterUtil.serializeModelToString(
				rdfWriter, model, migrationResource.resourceUri);
			try {
				addMigrationResourcePendingMove(migrationResource, new ByteArrayInputStream(modelStr.getBytes(CharSet.Utf8.getJavaCanonicalForm())));
			} catch (UnsupportedEncodingException e) {
				// not possible
			}
		}
		
		/**
		 * Writes the stream to disk rather than keeping it resident on the
		 * server, and associates it with the migration resource so that it can
		 * be retrieved after sorting.
		 * @param migrationResource
		 */
		public void addMigrationResourcePendingMove(MigrationResource migrationResource, InputStream inStream) {

			// The Content-Length entry must be added before the pending move is built, because the
			// constructor copies describedMap and doBinaryMove reads the length from that copy.
			migrationResource.addDescribeEntry(DescribeEntry.BINDING_TYPE.LITERAL,
					DCTerms.NS, "Content-Length", //$NON-NLS-1$
					new StringBuilder().append(migrationResource.bytes.length).toString(),
					XSDDatatype.XSDstring.getURI());

			
			MigrationResourcePendingMove pendingMove = new MigrationResourcePendingMove(migrationResource);
			migrationResourcesPendingMove.add(pendingMove);
				
			try {
				writeToDataDir(migrationResource, StreamUtil.toBytes(inStream), ".tmp"); //$NON-NLS-1$
			} catch (IOException e) {
				throw new RuntimeException(e);
			}

			// NOTE: The supplied migrationResource should only be used to retrieve resource properties. The bytes are never persisted out or written
			// to disk.
			migrationResource.bytes = null;
		}

	
		/**
		 * Create directory for the migration data under the application data directory. If it already exists, fine!
		 */
		public void makeTemporaryDirectoryForMove() {


			// The path is <app config dir>/<context name>/migration/<milliseconds>-move. The
			// context directory must already exist, because mkdir creates only one level. If a
			// directory with the same name already exists, mkdir returns false and this throws.
			File dataDir = new File(RRSAppInitializer.getAppStaticContextInfo().getAppConfigDir().getAbsoluteFile() + File.separator + RRSAppInitializer.getAppStaticContextInfo().getContextName());
			File dataSubDir = new File(dataDir.getAbsolutePath()+File.separator + "migration"); //$NON-NLS-1$
			
			if (!dataSubDir.exists()) {
				boolean result = dataSubDir.mkdir();
				if (!result) {
					throw new RuntimeException(new StringBuilder("Failed to create directory ").append(dataSubDir.getAbsolutePath()).toString()); //$NON-NLS-1$
				}
			}

			/*
			 * each migration run has a unique set of files
			 */
			String migrationId = Long.toString(System.currentTimeMillis());

			tempDirForMove = new File(dataSubDir.getAbsolutePath()+File.separator + migrationId + "-move"); //$NON-NLS-1$
			boolean result = tempDirForMove.mkdir();
			if( !result ) {
				throw new RuntimeException("failed to create migration data dir"); //$NON-NLS-1$
			}
		}
		
		/**
		 * Write the migration data to the migration data directory. 
		 */
		private final void writeToDataDir(MigrationResource resource, byte[] data, String suffix) {

			// Creates the per-resource directory when it is missing. Write failures are swallowed,
			// so a missing file only shows up when doBinaryMove or doWrapperResourceMove opens it.
			String fileDataDirPath = tempDirForMove.getAbsoluteFile() + File.separator + resource.resourceId;
			
			File fileDataDir = new File(fileDataDirPath);
			
			if (!fileDataDir.exists()) {
				fileDataDir.mkdir();
			}

			String resourceFilePath = new StringBuilder(fileDataDirPath).append(File.separator).append(resource.revision).append(suffix == null ? "" : suffix).toString(); //$NON-NLS-1$

			File resourceFile = new File(resourceFilePath);
							
			try {
				FileOutputStream fos = new FileOutputStream(resourceFile);
				fos.write(data);
				fos.close();
			} catch (Exception e) {
				// nonfatal
			}
		}

		
		/*
		 * True if a moved binary revision history exists for the resource.
		 */
		public boolean isCorrespondingBinaryRevisionInfo(MigrationResource migrationResource) {
			
			// True once any binary revision with this resource id has been moved.
			if (idToMovedBinaryRevisionHistory.get(migrationResource.resourceId) != null) {
				return true;				
			}

			return false;
		}

		/**
		 * Picks the moved binary revision for a wrapper revision by date: the first binary
		 * modified at or after the wrapper within a 10 second allowance, otherwise the last one
		 * before it. Example with wrapper time 12:00:00 and a list holding 11:59:50, 12:00:05 and
		 * 12:00:30: 11:59:50 becomes the candidate, then 12:00:05 is taken and ends the walk. If
		 * the first entry is already beyond the allowance, the last entry is used and, with
		 * addMessage, a latest-version delta and a validation message are added.
		 */
		public RevisionInfo getMatchingBinaryRevisionInfo(MigrationResource migrationResource, boolean addMessage) {
			
			if (!isCorrespondingBinaryRevisionInfo(migrationResource)) {
				return null;
			}
			
			Set<RevisionInfoWrapper> revisionSet = idToMovedBinaryRevisionHistory.get(migrationResource.resourceId);
			List<RevisionInfoWrapper> sortedList = new ArrayList<RevisionInfoWrapper>();
			sortedList.addAll(revisionSet);

			Collections.sort(sortedList, new Comparator<RevisionInfoWrapper>() {
				@Override
				public int compare(RevisionInfoWrapper o1,
						RevisionInfoWrapper o2) {
					return o1.modifiedDate.getTime() > o2.modifiedDate
							.getTime() ? 1 : 0;
				}
			});
			
			RevisionInfo rrcRevisionInfo = ((RrcMigrationResource)migrationResource).revisionInfo;
			
			Date rrcTargetDate = DateFormatUtil.parse(
					"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", rrcRevisionInfo.modified);
			
			/*
			 * add a buffer to deal with slight value discrepancies
			 */
			Date rrcTargetDatePlus = new Date(rrcTargetDate.getTime() + 10000);
			RevisionInfo binaryRevisionInfo = null;

			for( RevisionInfoWrapper wrapped : sortedList ) {
				if( rrcTargetDatePlus.before( wrapped.modifiedDate ) ) {
					break;
				}
				binaryRevisionInfo = wrapped.info;
				if( !rrcTargetDate.after( wrapped.modifiedDate) ) {
					break;
				}
			}

			if (binaryRevisionInfo == null) {
				binaryRevisionInfo = sortedList.size() == 0 ? null : sortedList.get(sortedList.size() - 1).info;

				if (addMessage) {
					// add message to the resource, we can find it in the model rather than having to hold a collection

					migrationResource.addThisDelta(ResourceDelta.resourceLatestBinaryVersionUsed, binaryRevisionInfo.resourceUrl);

					StringBuilder sb = new StringBuilder();
					sb.append(new StringBuilder("Could not find a binary revision for this wrapper. Using the latest:  ").append(binaryRevisionInfo.revisionUrl).toString());
					sb.append("\n");

					// doDelta turns this message into a soft Validation error after the delta has
					// been written.
					migrationResource.setValidationErrorMessage(sb.toString());
				}
				
			}
			
			return binaryRevisionInfo;

		}
		
		/*
		 * If we are left with non-binary resources within wrapped-resources, they are wrappers
		 */
		public void addBinaryToWrapperMapping(RevisionInfo binaryRevisionInfo, RevisionInfo wrapperRevision) {
			binaryRevisionInfoToWrapperRevisionInfo.put(binaryRevisionInfo, wrapperRevision);
		}

		
		/**
		 * Takes the text after ?revision=, so x?revision=r5 gives r5, maps that old binary
		 * revision to its moved revision and then to the wrapper. Returns null when the binary was
		 * never moved or no wrapper was linked to it.
		 */
		public RevisionInfo getWrapperInfoForBinaryUrl(String binaryUrl) {
		
			String revisionId = binaryUrl.substring(binaryUrl.indexOf("?revision=") + "?revision=".length());
			RevisionInfo binaryInfo = binaryRevisionIdToMovedBinaryRevisionInfo.get(revisionId);
			if (binaryInfo == null) {
				return null;
			}
			return binaryRevisionInfoToWrapperRevisionInfo.get(binaryInfo);
			
		}

	}
	
	/**
	 * Republishes the status with the current progress value.
	 */
	public void publishStatusInternal(String status) {

		publishStatus(status, progress); 
	}

	/**
	 * Builds a fresh progress model on every call. A publishing failure is logged and never
	 * reaches the caller.
	 */
	@Override
	protected void publishStatus(final String message, final int progress) {
		Model model = migrationProgressRecord.makeModel();
		try {
			migrationProgressRecord.publishStatus(message, progress, model);
		} catch (Exception e) {
			log.error("", e); //$NON-NLS-1$
		}
	}

	/**
	 * Variation points for doMakeFallbackObjectType: the title, the default artifact format (null
	 * means none) and any extra attributes.
	 */
	interface DoMakeFallbackObjectTypeHelper {
		
		String getObjectTypeTitle();
		
		ArtifactFormats getObjectTypeArtifactFormatsForDefault();
		
		void addAdditionalAttributes(ObjectType objectType) throws Exception;
	}
	
	/**
	 * Default type shared by the plain artifact formats of a project, with Text as its default
	 * format.
	 */
	private String makeDefaultArtifactObjectType(final IProjectTypeSystem typeSystem, String created) throws Exception {
		return doMakeFallbackObjectType(typeSystem, new DoMakeFallbackObjectTypeHelper() {
			
			@Override
			public String getObjectTypeTitle() {
				return Messages.RRC20toRRS30MigrationCommand_DefaultObjectTypeTitle;
			}

			@Override
			public ArtifactFormats getObjectTypeArtifactFormatsForDefault() {
				return ArtifactFormats.Text;
			}

			@Override
			public void addAdditionalAttributes(ObjectType objectType) {
				// no op
				;
			}
		},  created, httpContext, deltaOperationExecutor);
	}
	
	private String makeCollectionObjectType(IProjectTypeSystem typeSystem, String created) throws Exception {
		return doMakeFallbackObjectType(typeSystem, new DoMakeFallbackObjectTypeHelper() {
			
			@Override
			public String getObjectTypeTitle() {
				return Messages.RRC20toRRS30MigrationCommand_DefaultCollectionTypeTitle;
			}

			@Override
			public ArtifactFormats getObjectTypeArtifactFormatsForDefault() {
				return RRMType.ArtifactFormats.Collection;
			}

			@Override
			public void addAdditionalAttributes(ObjectType objectType) {
				/*
				 * no op
				 */
				;
			}
		},  created, httpContext, deltaOperationExecutor);
	}

	private String makeWrapperResourceObjectType(IProjectTypeSystem typeSystem, String created) throws Exception {
		return doMakeFallbackObjectType(typeSystem, new DoMakeFallbackObjectTypeHelper() {
			
			@Override
			public String getObjectTypeTitle() {
				return Messages.RRC20toRRS30MigrationCommand_DefaultWrapperResourceTypeTitle;
			}

			@Override
			public ArtifactFormats getObjectTypeArtifactFormatsForDefault() {
				return RRMType.ArtifactFormats.WrapperResource;
			}

			@Override
			public void addAdditionalAttributes(ObjectType objectType) {
				/*
				 * no op
				 */
				;
			}
		},  created, httpContext, deltaOperationExecutor);
	}
	
	/**
	 * Glossary-term type with the alternate-spelling attribute and a TermStatus attribute. The
	 * TermStatusType enumeration has the items Draft, Published and Deprecated with values 0, 1
	 * and 2, and the attribute defaults to <enum type URL>#Draft. The attribute is also registered
	 * under group "" and key TermStatus, so a later lookup of #TermStatus in this project finds
	 * it.
	 */
	private String makeTermObjectType(final IProjectTypeSystem typeSystem, final String created) throws Exception {
		return doMakeFallbackObjectType(typeSystem, new DoMakeFallbackObjectTypeHelper() {
			
			@Override
			public String getObjectTypeTitle() {
				return Messages.RRC20toRRS30MigrationCommand_TermObjectTypeLabel;
			}

			@Override
			public ArtifactFormats getObjectTypeArtifactFormatsForDefault() {
				return RRMType.ArtifactFormats.Text;
			}

			@Override
			public void addAdditionalAttributes(ObjectType objectType) throws Exception {
				objectType.setGlossaryTerm(true);
				objectType.addHasAttributes(new String[] { typeSystem
						.getWellKnownAttributeDefinition(
								RRMType.WellKnownAttributeDefinition.AlternateSpelling,
								httpContext).getURI() });
				
				String term = makeAttributeType("TermStatusType", new String [] { "Draft", "Published", "Deprecated" }, typeSystem, httpContext, deltaOperationExecutor, created );
				String name = new StringBuilder().append(term).append("#Draft").toString();
				String title = makeAttribute("TermStatus", term, name, typeSystem, httpContext, deltaOperationExecutor, created );
				
				// make the attribute available to the mapping
				attributeGroupMappingAccessor.addAttributeMapping(
						typeSystem.getProjectUrl(),
						"", //$NON-NLS-1$
						ATTR_TERM_STATUS, 
						title, 
						term, false, null);
			
				objectType.addHasAttributes(new String[] {title});
				
			}
		},  created, httpContext, deltaOperationExecutor);
	}
	
	/**
	 * Builds an ObjectType with empty URL, description and identifier. It adds nine system
	 * attributes, each referenced by the last path segment of the project's well-known definition,
	 * then the helper's attributes and default format, and hides the type from the creation menu.
	 * The type is then created through the delta executor, and its fronting URL is returned.
	 */
	private static String doMakeFallbackObjectType(
			final IProjectTypeSystem typeSystem,
			DoMakeFallbackObjectTypeHelper helper,
			String created,
			IInternalHttpServiceExecutionContext httpContext,
			IDeltaOperationExecutor deltaOperationExecutor) throws Exception {


		final ObjectType objectType = new ObjectType();

		String creatorUri = typeSystem.getWellKnownAttributeDefinition(
				RRMType.WellKnownAttributeDefinition.Creator, httpContext)
				.getURI();
		String createdOnUri = typeSystem.getWellKnownAttributeDefinition(
				RRMType.WellKnownAttributeDefinition.CreatedOn, httpContext)
				.getURI();
		String contributorUri = typeSystem.getWellKnownAttributeDefinition(
				RRMType.WellKnownAttributeDefinition.Contributor, httpContext)
				.getURI();
		String modifiedOnUri = typeSystem.getWellKnownAttributeDefinition(
				RRMType.WellKnownAttributeDefinition.ModifiedOn, httpContext)
				.getURI();
		String identifierUri = typeSystem
				.getWellKnownAttributeDefinition(
						RRMType.WellKnownAttributeDefinition.Identifier,
						httpContext).getURI();
		String primaryTextUri = typeSystem.getWellKnownAttributeDefinition(
				RRMType.WellKnownAttributeDefinition.PrimaryText, httpContext)
				.getURI();
		String titleUri = typeSystem.getWellKnownAttributeDefinition(
				RRMType.WellKnownAttributeDefinition.Title, httpContext).getURI();
		String descriptionUri = typeSystem.getWellKnownAttributeDefinition(
				RRMType.WellKnownAttributeDefinition.Description, httpContext)
				.getURI();
		String artifactFormatUri = typeSystem.getWellKnownAttributeDefinition(
				RRMType.WellKnownAttributeDefinition.ArtifactFormat,
				httpContext).getURI();

		objectType.setTitle(helper.getObjectTypeTitle());
		objectType.setUrl(""); //$NON-NLS-1$
		objectType.setDescription(""); //$NON-NLS-1$
		objectType.setIdentifier(""); //$NON-NLS-1$

		//hardcoded system attributes
		objectType.addHasSystemAttributes(new String[] { creatorUri.substring(creatorUri.lastIndexOf('/') + 1)});
		objectType.addHasSystemAttributes(new String[] { createdOnUri.substring(createdOnUri.lastIndexOf('/') + 1)});
		objectType.addHasSystemAttributes(new String[] { contributorUri.substring(contributorUri.lastIndexOf('/') + 1)});
		objectType.addHasSystemAttributes(new String[] { modifiedOnUri.substring(modifiedOnUri.lastIndexOf('/') + 1)});
		objectType.addHasSystemAttributes(new String[] { identifierUri.substring(identifierUri.lastIndexOf('/') + 1)});
		objectType.addHasSystemAttributes(new String[] { titleUri.substring(titleUri.lastIndexOf('/') + 1)});
		objectType.addHasSystemAttributes(new String[] { descriptionUri.substring(descriptionUri.lastIndexOf('/') + 1)});
		objectType.addHasSystemAttributes(new String[] { artifactFormatUri.substring(artifactFormatUri.lastIndexOf('/') + 1)});
		objectType.addHasSystemAttributes(new String[] { primaryTextUri.substring(primaryTextUri.lastIndexOf('/') + 1)});
	
		helper.addAdditionalAttributes(objectType);
		
		ArtifactFormats artifactFormat = helper.getObjectTypeArtifactFormatsForDefault();
		if (artifactFormat != null) {
			String wellKnownArtifactFormat = typeSystem
					.getWellKnownArtifactFormat(artifactFormat, httpContext).getURI();
			String artifactFormatId = wellKnownArtifactFormat.substring(wellKnownArtifactFormat.lastIndexOf('/') + 1);
			// default format
			objectType.setDefaultFormat(artifactFormatId);
		}
		objectType.setInCreationMenu("false"); //$NON-NLS-1$
			
		/**
		 * fallback object type RRC3.0 resource
		 */
		IModelMaker modelMaker = new IModelMaker() {

			@Override
			public Model makeModel() {
				return objectType.getModel();
			}
		};

		return createTypeOnDemand(modelMaker, typeSystem, httpContext, deltaOperationExecutor, created);
	}

	/**
	 * Optional, single-valued attribute definition with the given range and default, created as a
	 * type resource; returns its URL.
	 */
	private static String makeAttribute(String title, String type, String defaultValue,
			IProjectTypeSystem typeSystem, IInternalHttpServiceExecutionContext context,
			IDeltaOperationExecutor deltaOperationExecutor, String created ) throws Exception {

	
		final AttributeDefinition attributeDefinition = new AttributeDefinition();
		attributeDefinition.setTitle(title);
		attributeDefinition.setMandatory(false);
		attributeDefinition.setMultiValued(false);
		
		if( defaultValue != null ) {
			attributeDefinition.setDefaultValue(defaultValue);
		}
		attributeDefinition.setRange(type);
		IModelMaker modelMaker = new IModelMaker() {
			@Override
			public Model makeModel() {
				return attributeDefinition.getModel();
			}
		};
		
		return createTypeOnDemand(modelMaker, typeSystem, context, deltaOperationExecutor, created);

	}
	
	/**
	 * Enumeration type with xsd:int values. Item n uses the string as both id and title and n as
	 * its value, so Draft and Published get 0 and 1.
	 */
	private static String makeAttributeType(String title, String[] valueRange, IProjectTypeSystem typeSystem,
			IInternalHttpServiceExecutionContext httpContext, IDeltaOperationExecutor deltaOperationExecutor,
			String created) throws Exception {

		final AttributeType attributeType = new AttributeType();
		attributeType.setTitle(title);
		attributeType.setValueType(XSD.xint);

		// enums
		int count = 0;
		for (String stringValue : valueRange ) {
			ListItem item = makeListItem(stringValue, count++);
			attributeType.addListItems(new ListItem[] { item });
		}

		IModelMaker modelMaker = new IModelMaker() {
			@Override
			public Model makeModel() {
				return attributeType.getModel();
			}
		};
		
		return createTypeOnDemand(modelMaker, typeSystem, httpContext, deltaOperationExecutor, created);

	}

	private static ListItem makeListItem(String title,
			int x)
			throws Exception {
		
		ListItem item = new ListItem();
		item.setTitle(title);
		item.setId(title);
		item.setValue(new StringBuilder().append(x).toString());
		return item;
	}


	/**
	 * Runs a create in the Types area and returns the fronting URL reported through
	 * resourceCreated, or an empty string if that callback is never invoked. The operation takes
	 * its created date from the created argument and its creator from the X-Jazz creator header.
	 * The placeholder resource carries the current created header as a URI describe entry.
	 */
	private static String createTypeOnDemand(
			IModelMaker modelMaker,
			IProjectTypeSystem typeSystem, 
			final IInternalHttpServiceExecutionContext httpContext, 
			IDeltaOperationExecutor deltaOperationExecutor, 
			final String created) throws Exception {

		final StringBuilder b = new StringBuilder();

		/**
		 * Create the type resource in RRC3.0
		 */
		ModelCreateOperation attributeTypeDeltaOperation = new ModelCreateOperation(
				RRCConstants.Service.Types, modelMaker) {

			// Captures the new URL into b, which is what createTypeOnDemand returns.
			@Override
			public void resourceCreated(IRRSResourceMapping resourceMapping) {
				b.append(resourceMapping.getRRSFrontingResourceUrl());
			}

			@Override
			public String getCreated() {
				return created;
			}

			@Override
			public String getCreatorUri() {
				return httpContext.getRequest().getFirstHeader(ImportAPIHeader.X_JAZZ_CREATOR.getHeaderName()).getValue();
			}
			
		
		};

		/*
		 * Note: resource will not be valid as built on demand. This is ok as
		 * we are not using a predicate to determine anything. But for
		 * completeness, we make some approximations for URLs etc.
		 */
		MigrationResource resource = new MigrationResource(
				RRCConstants.Service.Types, "", "", "", null, //$NON-NLS-1$ //$NON-NLS-2$	//$NON-NLS-3$
				null);
		resource.setProjectTypeSystem(typeSystem);
		// force created from the import header
		resource.addDescribeEntry(DescribeEntry.BINDING_TYPE.URI,
				DCTerms.NS, DCTerms.created.getLocalName(), httpContext.getRequest().getFirstHeader(ImportAPIHeader.X_JAZZ_CREATED.getHeaderName()).getValue(),
				XSDDatatype.XSDanyURI.getURI());

		deltaOperationExecutor.executeCreateOperation(attributeTypeDeltaOperation,
				resource);

		return b.toString();

	}

	/**
	 * Used both as the shutdown hook and as the direct finalizer: tells the progress record that
	 * the migration has ended. A failure is logged rather than thrown.
	 */
	private static class MigrationFinalizer extends Thread {

		private final MigrationProgressRecord migrationProgressRecord;
		
		private MigrationFinalizer(MigrationProgressRecord migrationProgressRecord) {
			this.migrationProgressRecord = migrationProgressRecord;
		}
		
		@Override
		public void run() {
			finalizeMigration();
		}
		
		public void finalizeMigration() {
			try {
				migrationProgressRecord.notifyTerminate();
			} catch (Exception e) {
				log.error("Failed to conclude migration upon.", e); //$NON-NLS-1$
			}
		}
	}

	/**
	 * Unit of work for one revision. doTransformation prepares the describe data and the type
	 * system when the task runs, and calls the subclass's transformation between the two timing
	 * events; doDelta then applies the outcome.
	 */
	private abstract class RevisionExecutionTask implements MigrationExecutor.ExecutionTask {

		private final long contentLength;
		private final RrcMigrationResource migrationResource;

		private RevisionExecutionTask(RrcMigrationResource migrationResource,
				long contentLength) {
			this.migrationResource = migrationResource;
			this.contentLength = contentLength;
		}

		@Override
		public boolean doTransformation() throws Exception {

			// The type system is read when the task runs, not when it was submitted. Revisions of
			// projects absent from the map get null.
			IProjectTypeSystem typeSystem = projectAreaTypeSystems.get(migrationResource.revisionInfo.owningContext);
			buildDescribedMap(migrationResource.revisionInfo, migrationResource);
			migrationResource.setProjectTypeSystem(typeSystem);
			migrationResource.addDescribeEntry(DescribeEntry.BINDING_TYPE.LITERAL,
					null, "contentLength", String.valueOf(contentLength), //$NON-NLS-1$
					null);
			
			publishStatusInternal(new StringBuilder("Processing resource revision: ").append(migrationResource.revisionInfo.revisionUrl).toString());
			
			migrationResource.recordEvent(RrcMigrationResource.MigrationResourceEvent.PRE_TRANSFORMATION);
			performTransformation();
			migrationResource.recordEvent(RrcMigrationResource.MigrationResourceEvent.POST_TRANSFORMATION);

			return true;
		}

		protected abstract void performTransformation() throws Exception;

		@Override
		public void doDelta() {

			// Changes combined with any action other than UPDATE or MOVE are rejected before the
			// delta executor is called.
			if (migrationResource.getAction() != MigrationResource.Action.UPDATE
					&& migrationResource.getAction() != MigrationResource.Action.MOVE
					&& (migrationResource.getChanges()).size() > 0) {
				throw new IllegalStateException(
						"Changes recorded but no flag set to update."); //$NON-NLS-1$
			}
			
			try {
				migrationResource.recordEvent(RRC20toRRS30MigrationCommand.RrcMigrationResource.MigrationResourceEvent.PRE_DELTA_OPERATION);
				deltaOperationExecutor.processTransformedOutcome(migrationResource);
			}
			finally {
				migrationResource
					.recordEvent(RRC20toRRS30MigrationCommand.RrcMigrationResource.MigrationResourceEvent.POST_DELTA_OPERATION);
			}
			
			// A validation message set during the delta becomes a soft Validation error. The delta
			// has already been written by then.
			if( migrationResource.getValidationErrorMessage() != null ) {
				Throwable validationException = new Throwable(migrationResource.getValidationErrorMessage());
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				validationException.printStackTrace(pw);
				throw new SoftMigrationException(validationException, SoftMigrationException.ErrorCategory.Validation);
			}
				
		}

		@Override
		public MigrationResource getMigrationResource() {
			return migrationResource;
		}
		
		public String toString() {
			return new StringBuilder("[resource: ").append(migrationResource.resourceId).append("]").toString();
		}

	};

	/**
	 * Runs one storage-area iterator on the executor. A DataMigrationException becomes an
	 * unchecked TerminalMigrationException, since the area cannot continue.
	 */
	private class StorageAreaTask implements MigrationExecutor.StorageAreaExecutionTask {

		private final RRCConstants.Service rrcService;
		private final IIteratorToken iteratorToken;

		public StorageAreaTask(RRCConstants.Service rrcService,
				IIteratorToken iteratorToken) {
			this.rrcService = rrcService;
			this.iteratorToken = iteratorToken;
		}

		@Override
		public void doStorageArea() {
			try {
				migrateIteratorToken(rrcService.getNamespace(), iteratorToken);
			} catch (DataMigrationException e) {
				// terminal as cannot continue
				throw new TerminalMigrationException(e);
			}
		}

		public String toString() {
			return new StringBuilder("[storage area: ").append(rrcService.getNamespace()).append("]").toString();
		}

	};

}
