/*
 * Creates, archives, looks up and lists project areas through the team repository and process
 * services, and works out which project a resource belongs to. Creation runs in a fixed sequence:
 * createNewProject builds and saves the item, initProject assigns admin roles and sets up the
 * configuration, component and default-configuration link, then the area is initialized and saved
 * again, with configuration management optionally enabled over REST. Two static caches are shared
 * by all instances: an expiring project-validity cache and a CM-state map without expiry.
 * getProjectForResource tries its sources in turn: response cache, request context, workflow type,
 * stored model or storage HEAD, then DESCRIBE.
 */
package com.ibm.rdm.fronting.server.services.process.internal;

import com.google.common.base.Charsets;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.CacheStats;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Lists;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.cache.ICacheType;
import com.ibm.rdm.fronting.server.cache.aggregate.IAggregateCacheEntry;
import com.ibm.rdm.fronting.server.cache.member.projecttemplates.IProjectTemplateUserService;
import com.ibm.rdm.fronting.server.cache.multifetch.IMultiFetchCacheService;
import com.ibm.rdm.fronting.server.cache.multifetch.MultiFetchCacheType;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.ServiceManager;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.discovery.IJAFProjectArea;
import com.ibm.rdm.fronting.server.common.globalization.RRSNLS;
import com.ibm.rdm.fronting.server.common.jena.core.JFSFoundationVocabulary;
import com.ibm.rdm.fronting.server.common.jena.core.RRMDefaultConfig;
import com.ibm.rdm.fronting.server.common.jena.core.RRMModel;
import com.ibm.rdm.fronting.server.common.log.PerfLog;
import com.ibm.rdm.fronting.server.common.query.DescribeEntry;
import com.ibm.rdm.fronting.server.common.query.DescribeResult;
import com.ibm.rdm.fronting.server.common.query.DescribeResults;
import com.ibm.rdm.fronting.server.common.util.XMLUtil;
import com.ibm.rdm.fronting.server.common.vvc.ComponentProjectUris;
import com.ibm.rdm.fronting.server.concurrent.RRSConcurrency;
import com.ibm.rdm.fronting.server.core.CoreParams;
import com.ibm.rdm.fronting.server.core.IServiceRequest;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.core.TeamServiceContextUtil;
import com.ibm.rdm.fronting.server.core.URIUtil;
import com.ibm.rdm.fronting.server.core.http.IRestClient;
import com.ibm.rdm.fronting.server.core.http.RestParams;
import com.ibm.rdm.fronting.server.core.internal.FakeContext;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.core.jpi.internal.JAFStorageService;
import com.ibm.rdm.fronting.server.core.query.QueryParams;
import com.ibm.rdm.fronting.server.core.serviceInfo.IRRSResourceMapping;
import com.ibm.rdm.fronting.server.core.storage.IStorageService;
import com.ibm.rdm.fronting.server.core.storage.StorageParams;
import com.ibm.rdm.fronting.server.core.vvc.ConfigurationParams;
import com.ibm.rdm.fronting.server.exception.ConflictException;
import com.ibm.rdm.fronting.server.exception.ForbiddenException;
import com.ibm.rdm.fronting.server.exception.GoneException;
import com.ibm.rdm.fronting.server.exception.NotFoundException;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.configurations.RepositoryVersion;
import com.ibm.rdm.fronting.server.services.process.IProjectAreaService;
import com.ibm.rdm.fronting.server.services.process.ProjectCreationResponse;
import com.ibm.rdm.fronting.server.services.query.internal.QueryServiceUtil;
import com.ibm.rdm.fronting.server.services.types.internal.WorkflowTypeCache;
import com.ibm.rdm.fronting.server.services.vvc.ComponentParams;
import com.ibm.rdm.fronting.server.services.vvc.ICmStateService;
import com.ibm.rdm.fronting.server.services.vvc.IConfigurationCacheService;
import com.ibm.rdm.fronting.server.services.vvc.IDefaultConfigurationService;
import com.ibm.rdm.fronting.server.services.vvc.IMappingService;
import com.ibm.rdm.fronting.server.services.vvc.IRMComponentService;
import com.ibm.rdm.fronting.server.services.vvc.MappingParameters;
import com.ibm.rdm.fronting.server.util.CharUtil;
import com.ibm.rdm.service.provider.IRequirementsService;
import com.ibm.team.jfs.app.http.util.DateFormatterUtil;
import com.ibm.team.json.JSONObject;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessDefinitionHandle;
import com.ibm.team.process.common.IProcessItem;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.IRole;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.process.common.service.ProcessDataValidationException;
import com.ibm.team.process.internal.common.ProjectArea;
import com.ibm.team.process.internal.common.query.BaseProcessDefinitionQueryModel;
import com.ibm.team.process.internal.common.query.BaseProjectAreaQueryModel;
import com.ibm.team.process.internal.common.service.IProcessService;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.process.service.IServerProcess;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.LineDelimiter;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.common.utils.HashCode;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IItemServiceIterator;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.ItemServiceIteratorFactory;
import com.ibm.team.repository.service.internal.TeamServiceContext;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.osgi.util.NLS;

public class ProjectAreaService extends AbstractService implements
		IProjectAreaService {
	
	/**
	 * Plain commons-logging logger, used for cache resets, archive notices and warnings; the perf
	 * logger below handles timed and formatted messages.
	 */
	protected static final Log _logger = LogFactory
			.getLog(ProjectAreaService.class);
	/**
	 * Profiling logger used for the PerfLog timings in getProjectForResource and for most error
	 * and debug output; being static, it is also reachable from the static helpers such as
	 * getConfigurationTitle.
	 */
	private static PerfLog.ProfilingLogger logger = PerfLog
			.getPerfLogger(ProjectAreaService.class);

	/**
	 * getProjectForResource reports a project context whose URL ends with "/" plus this suffix as
	 * no project, returning null instead of the URL.
	 */
	private static final String PUBLIC_CONTEXT_SUFFIX = "_PUBLIC_CONTEXT";
	
	/**
	 * Page size passed to the process-template query; the query itself limits results to one, so
	 * only the first item handle is ever read.
	 */
	private final static int PROCESS_PROVIDER_QUERY_PAGE_SIZE = 100;
	/**
	 * Number of project-area handles fetched per page in getAllProjectAreas; further pages are
	 * read with fetchPage until hasNext is false.
	 */
	protected static final int QUERY_PAGE_SIZE = 100;
	/**
	 * These are the accepted visibility values, checked by isValidAccessSetting and applied by
	 * setAccessSetting; admins-only means all three visibility flags are cleared.
	 */
	public static final String VISIBILITY_ADMINS_ONLY = "ADMINS_ONLY";
	public static final String VISIBILITY_PROJECT_HIERARCHY = "PROJECT_HIERARCHY";
	public static final String VISIBILITY_PUBLIC = "PUBLIC";
	
	/**
	 * Holds the process area URLs whose initializeProjectArea call is in progress.
	 * createNewProject adds the URL right before the call and removes it in a finally block, so
	 * isInitializing turns false even if initialization throws. The synchronized wrapper makes
	 * add, remove and contains usable from several request threads.
	 */
	private final List<String> initing = Collections.synchronizedList(Lists.<String>newArrayList());
	
	/**
	 * Cache loader for projectStatusCache. A miss computes validity by calling isProjectOK on the
	 * ProjectAreaService held by this loader, which the static initializer creates as a separate
	 * instance.
	 */
	static private class ProjectStatusCacheLoader extends
			CacheLoader<String, Boolean> {

		private ProjectAreaService projectService;

		protected ProjectStatusCacheLoader(ProjectAreaService service) {
			projectService = service;
		}

		@Override
		public Boolean load(String key) {
			return projectService.isProjectOK((String) key);
		}

	}

	/**
	 * Maps a project URL to its validity flag and is shared by every instance; entries expire one
	 * minute after their last access and can be dropped early with resetStatusCache.
	 */
	private static LoadingCache<String, Boolean> projectStatusCache = null;
	/**
	 * Maps a project URL to its configuration-management flag, with no expiry. An entry is written
	 * on the first isCMEnabled lookup or by optIn, and from then on the stored value is returned
	 * without asking the CM state service again.
	 */
	private static Map<String, Boolean> projectCMCache = new ConcurrentHashMap<String, Boolean>();
	
	static {
		// Builds the status cache with access-based expiry and statistics recording, which is what
		// getCacheStats reads, and registers it with RRSConcurrency under a display name.
		projectStatusCache = CacheBuilder.newBuilder()
		.expireAfterAccess(1, TimeUnit.MINUTES).recordStats()
		.build(new ProjectStatusCacheLoader(new ProjectAreaService()));
		
		RRSConcurrency.registerLoadingCache(projectStatusCache, "Project Status Cache");
	}

	/**
	 * Drops the cached validity for one URL so the next isValidProject call reloads it.
	 * deleteProject calls this after archiving, so an archived project is not reported valid for
	 * up to a minute. The key must match the URL string used on lookup exactly.
	 */
	public static synchronized void resetStatusCache(String projectUrl) {
		projectStatusCache.invalidate(projectUrl);
		_logger.warn("Project cache reset for " + projectUrl);
	}

	/**
	 * Marks the project as CM-enabled in the static map, replacing any value cached earlier;
	 * nothing here calls the CM state service.
	 */
	public static synchronized void optIn(String projectUrl) {
		projectCMCache.put(projectUrl, true);
		_logger.warn("Project CM state enabled for " + projectUrl);
	}
	
	/**
	 * A blank or null URL is rejected without touching the cache. Otherwise the cached flag is
	 * returned, loaded through isProjectOK on a miss; if the cache itself throws, the check runs
	 * directly and its result is not cached.
	 */
	@Override
	public synchronized boolean isValidProject(String projectUrl) {
		if (CharUtil.isNullOrBlank(projectUrl))
			return false;

		try {
			return (Boolean) projectStatusCache.get(projectUrl);

		} catch (Exception e) {
			// like in Debug service, don't stop work ...
			_logger.warn("Unable to use project status cache: "
					+ e.getMessage());
			return isProjectOK(projectUrl);
		}

	}

	/**
	 * A project is valid when its area can be fetched, is not null and is not archived. A
	 * ClassCastException is swallowed silently and any other failure is logged; both leave the
	 * result false, so callers such as the cache loader get no exception from here.
	 */
	private boolean isProjectOK(String projectUrl) {
		boolean validProject = false;
		try {
			IJAFProjectArea projectArea = (IJAFProjectArea) getProjectArea(projectUrl);
			if (projectArea != null)
				validProject = !projectArea.isArchived(); // if it is archived
															// then its stale
															// cache
		} catch (ClassCastException ce) {
			// ignored; the project is treated as invalid
		} catch (Exception e) {
			logger.error(NLS.bind(
					((ServerMessages) RRSNLS.getNLS(ServerMessages.class))
							.ProjectArea_IsValid, projectUrl), e);
		}

		return validProject;
	}

	/**
	 * Looks up a process definition by process id and owning application key, bound as string
	 * arguments in that order. Returns the first matching handle, or null when nothing matches;
	 * createNewProject turns a null into a bad request.
	 */
	private IProcessDefinitionHandle getProcessTemplate(String templateId,
			String owningApplicationKey) throws TeamRepositoryException {
		IQueryService queryService = (IQueryService) ServiceManager
				.getService(this, IQueryService.class);
		BaseProcessDefinitionQueryModel.ProcessDefinitionQueryModel queryModel = BaseProcessDefinitionQueryModel.ProcessDefinitionQueryModel.ROOT;
		IItemQuery query = (IItemQuery) IItemQuery.FACTORY
				.newInstance(queryModel);
		IPredicate processIdPredicate = queryModel.processId()
				._eq(query.newStringArg());
		IPredicate owningApplicationKeyPredicate = queryModel
				.owningApplicationKey()._eq(query.newStringArg());
		query.filter(processIdPredicate._and(owningApplicationKeyPredicate));

		query.setResultLimit(1);

		IItemQueryPage page = (IItemQueryPage) queryService.queryItems(query,
				new Object[] { templateId, owningApplicationKey },
				PROCESS_PROVIDER_QUERY_PAGE_SIZE);

		IProcessDefinitionHandle result = null;
		if (page.getResultSize() > 0) {
			result = (IProcessDefinitionHandle) page.getItemHandles().get(0);
		}

		return result;
	}

	/**
	 * Null counts as valid and means visibility is left unchanged; apart from null, only the three
	 * VISIBILITY constants are accepted, compared case-sensitively.
	 */
	private static boolean isValidAccessSetting(String accessSetting) {
		if (accessSetting == null)
			return true;
		if (accessSetting.equals(VISIBILITY_ADMINS_ONLY))
			return true;
		else if (accessSetting.equals(VISIBILITY_PROJECT_HIERARCHY))
			return true;
		else if (accessSetting.equals(VISIBILITY_PUBLIC))
			return true;
		return false;
	}

	/**
	 * Stores the description as a plain-text UTF-8 content blob and attaches it as the description
	 * details. Computing the hash reads the whole stream, so reset rewinds it to position 0, where
	 * a ByteArrayInputStream's mark sits by default; without the rewind storeContent3 would
	 * receive a stream already at its end. Encoding and I/O errors are rethrown as
	 * TeamRepositoryException.
	 */
	private void setDescriptionContent(IProjectArea projectArea,
			String description) throws TeamRepositoryException {
		try {
			byte[] descBytes = description.getBytes("UTF-8");
			ByteArrayInputStream descStream = new ByteArrayInputStream(
					descBytes);
			HashCode contentHashCode = HashCode.createHashCode(descStream);
			// rewind the stream for later reading
			descStream.reset();
			IContent content = ((IContentService) ServiceManager.getService(
					this, IContentService.class)).storeContent3("text/plain",
					"UTF-8", LineDelimiter.LINE_DELIMITER_NONE, descStream,
					descBytes.length, null, contentHashCode);
			projectArea.getDescription().setDetails(content);
		} catch (UnsupportedEncodingException exception) {
			throw new TeamRepositoryException(exception);
		} catch (IOException exception) {
			throw new TeamRepositoryException(exception);
		}
	}

	/**
	 * Null leaves the item untouched. Otherwise all three internal visibility flags are cleared
	 * first and then at most one is set: PROJECT_HIERARCHY sets visible-to-members, PUBLIC sets
	 * public, and ADMINS_ONLY leaves all three false. The casts require the item to be the
	 * internal ProjectArea implementation.
	 */
	private static void setAccessSetting(IProjectArea projectArea,
			String accessSetting) {
		if (accessSetting == null)
			return;

		((ProjectArea) projectArea).setInternalVisibleToMembers(false);
		((ProjectArea) projectArea).setInternalVisibleToAccessList(false);
		((ProjectArea) projectArea).setInternalPublic(false);

		if (accessSetting.equals(VISIBILITY_PROJECT_HIERARCHY))
			((ProjectArea) projectArea).setInternalVisibleToMembers(true);
		else if (accessSetting.equals(VISIBILITY_PUBLIC))
			((ProjectArea) projectArea).setInternalPublic(true);
	}

	/**
	 * Runs the creation sequence end to end. The process area URL, taken before the first save, is
	 * the key for the initing list, the CM enable call and the final lookup. Checked exceptions
	 * are rethrown unchecked, and a validation error whose message carries one particular process
	 * error code becomes a conflict.
	 */
	public ProjectCreationResponse createNewProject(
			final ProjectInitParams params) {
		try {

			// A null project name fails fast with a NullPointerException, before any storage
			// constraint check or repository query.
			Preconditions.checkNotNull(params.getProjectName(),
					"Name can't be null");

			// catch any client errors.
			validate(params);

			// Fixed owning application key; the template query filters on it, and the new project
			// area is stamped with the same key.
			String owningApplicationKey = "JTS-Sentinel-Id";

			// Without an explicit template id the default "RRSTemplateID" template is used; the
			// lookup must find it, or a bad request naming the template is thrown.
			String template = (params.getProjectProcessTemplateId() == null) ? "RRSTemplateID"
					: params.getProjectProcessTemplateId();
			IProcessDefinitionHandle processTemplate = getProcessTemplate(
					template, owningApplicationKey);

			if (processTemplate == null) {
				throw RRSException.newBadRequestException("Could not find template: "
						+ template);
			}

			IProjectArea projectArea = (IProjectArea) IProjectArea.ITEM_TYPE
					.createItem();
			projectArea.setName(params.getProjectName());
			// Visibility is fixed to project hierarchy here, so the validity check below passes
			// and setAccessSetting later turns on visible-to-members only.
			String accessSetting = VISIBILITY_PROJECT_HIERARCHY;

			if (!isValidAccessSetting(accessSetting)) {
				throw RRSException.newBadRequestException("Invalid access setting: "
						+ accessSetting);
			}

			projectArea.setProcessDefinition(processTemplate);

			projectArea.setOwningApplicationKey(owningApplicationKey);

			// Falls back to the JVM default locale string, for example "en_US", when the params
			// carry no locale.
			String locale = (params.getLocale() == null) ? Locale.getDefault()
					.toString() : params.getLocale().toString();
			((ProjectArea) projectArea).setLocale(locale);

			// A null or empty summary or description is skipped rather than stored as an empty
			// value.
			String summary = params.getProjectSummary();
			if ((summary != null) && (summary.length() > 0)) {
				projectArea.getDescription().setSummary(summary);
			}

			String description = params.getProjectDescription();
			if ((description != null) && (description.length() > 0)) {
				setDescriptionContent(projectArea, description);
			}

			IContributorService contributorService = (IContributorService) ServiceManager
					.getService(this, IContributorService.class);

			// Each member URL is resolved to a user id and then to a contributor; an unknown user
			// aborts creation with not found before anything is saved. The hasMember check means a
			// URL listed twice does not add the same contributor twice.
			for (String userUrl : params.getMembers()) {
				Member member = Member.createMember(userUrl);
				IContributorHandle contributorHandle = contributorService.fetchContributorByUserId(member.getUserId());
				if (contributorHandle == null) {
					throw RRSException.newNotFoundException("User not found: "
							+ member.getUserId());
				}

				projectArea = (IProjectArea) projectArea.getWorkingCopy();
				if (!projectArea.hasMember(contributorHandle)) {
					projectArea.addMember(contributorHandle);
				}
			}

			IProcessService processService = (IProcessService) ServiceManager
					.getService(this, IProcessService.class);

			// The access setting goes onto a fresh working copy, and the URL is taken before the
			// first save, so one URL string serves the initing list, the CM call and
			// getProjectArea at the end.
			projectArea = (IProjectArea) projectArea.getWorkingCopy();
			setAccessSetting(projectArea, accessSetting);

			IProcessServerService pss = (IProcessServerService) ServiceManager.getService(this, IProcessServerService.class);
			String processAreaUrl = pss.getURIForProcessArea(projectArea);
			// The first save persists the basic project so initProject can assign roles and create
			// the configuration against a stored item; the returned client item replaces the local
			// copy.
			projectArea = (IProjectArea) processService
					.saveProcessItems(new IProcessItem[] { projectArea })
					.getFirstClientItem();
			final ProjectCreationResponse response = this
					.initProject(params, projectArea);
			// Refetched because initProject saves its own working copy; the working copy taken
			// below then includes the role assignments saved there.
			projectArea = fetchItem(projectArea);

			projectArea = (IProjectArea) projectArea.getWorkingCopy();
			// The URL stays in the initing list only while initializeProjectArea runs; the finally
			// removes it whether or not initialization throws.
			initing.add(processAreaUrl);
			try {
				processService.initializeProjectArea(projectArea, null);
			} finally {
				initing.remove(processAreaUrl);
			}

			// The second save stores what initialization changed on the working copy, before CM is
			// optionally enabled through the REST endpoint.
			projectArea = (IProjectArea) processService
					.saveProcessItems(new IProcessItem[] { projectArea })
					.getFirstClientItem();

			if (params.getCmEnabled()) {
				enableConfigurationManagementForProject(processAreaUrl);
			}
			
			// The response carries the wrapped project area, its URL as project context, and the
			// modification time of the last save in XSD date-time form.
			IJAFProjectArea presource = getProjectArea(processAreaUrl);
			response.setProjectArea(presource);
			response.setProjectContext(presource.getUrl());
			response.setLastModifiedTime(DateFormatterUtil.formatTimeXSD(projectArea.modified()));
			return response;
		} catch (ProcessDataValidationException e) {

			// Only this one error code maps to a conflict, with the original exception kept as its
			// cause; any other validation error is rethrown unchecked.
			if (e.getMessage().contains("CRJAZ6036E")) {
				throw RRSException.newConflictException(e.getMessage())
						.initCause(e);
			}

			throw Throwables.propagate(e);

		} catch (Exception e) {
			throw Throwables.propagate(e);
		}
	}

	/**
	 * Posts a JSON body holding the project area item id to the process configuration-management
	 * enable service under the front-side root. The id is the URL's last path segment, so
	 * ".../project-areas/_X1" sends "_X1". createNewProject does not use the returned response.
	 */
	private static IServiceResponse enableConfigurationManagementForProject(String projectAreaUrl) {
		URIUtil.ParsedURI uri = URIUtil.parse(projectAreaUrl);
		String projectAreaItemId = uri.toLastSegment();

		JSONObject jObject = new JSONObject();
		jObject.put("projectAreaItemId", projectAreaItemId);
		String rmRoot = RRCConstants.Service.getRDMFrontSideURL();
		String enableURI = rmRoot + "/service/" + "com.ibm.team.process.internal.service.configurationmanagement.IProcessConfigurationManagementRestService/enable";

		RestParams p = new RestParams();
		p.setURI(enableURI);
		p.setContentType("application/xml+json");
		p.setStream(new ByteArrayInputStream(jObject.toString().getBytes()));

		return IRestClient.POST.create(p).execute();
	}

	/**
	 * Copies the creation params into ComponentParams and lets the component service check them
	 * against storage constraints. createNewProject calls this before any repository write, so a
	 * rejection leaves nothing half created.
	 */
	private static void validate(final ProjectInitParams params) {
		ComponentParams cp = params.copy(new ComponentParams());
		IRMComponentService components = Activator.getInstance().getService(
				IRMComponentService.class);
		components.validateForStorageConstraints(cp);

	}

	/**
	 * Archives rather than deletes. The project area is fetched by the UUID in the URL's last
	 * segment and archived through the process service. Its cached validity is then cleared, so
	 * isValidProject reports it invalid at once. Any failure is rethrown unchecked.
	 */
	public void deleteProject(String projectUrl) {
		URIUtil.ParsedURI uri;
		try {
			uri = URIUtil.parse(projectUrl);

			IProjectAreaHandle projectAreaHandel = (IProjectAreaHandle) IProjectArea.ITEM_TYPE
					.createItemHandle(UUID.valueOf(uri.toLastSegment()), null);
			IProjectArea area = (IProjectArea) ((IRepositoryItemService) ServiceManager
					.getService(this, IRepositoryItemService.class))
					.fetchItem(projectAreaHandel,
							IRepositoryItemService.COMPLETE);
			IProcessService processService = (IProcessService) ServiceManager
					.getService(this, IProcessService.class);
			processService.archiveProcessItem(area);
			_logger.warn("Archived project " + projectUrl);
			resetStatusCache(projectUrl);
		} catch (Exception e) {
			throw Throwables.propagate(e);
		}
	}

	/**
	 * Second stage of creation; it needs a saved project area. Gives the current user the
	 * Administrator and ProjectSnapshotAdministrator roles and saves. It then creates the
	 * project's configuration, finds its component and links the configuration as the project
	 * default. Last, it initializes component resources, applying the optional template
	 * synchronously or not as the params ask. The response holds the monitoring URI, or null, plus
	 * the configuration URI and the component URL.
	 */
	public ProjectCreationResponse initProject(ProjectInitParams params,
			IProjectArea projectArea) {
		try {

			String processAreaUrl = ((IProcessServerService) ServiceManager
					.getService(this, IProcessServerService.class))
					.getURIForProcessArea(projectArea);

			// Add the administrators role to the current user&role assignment
			projectArea = (IProjectArea) projectArea.getWorkingCopy();
			addRoles(projectArea, Member.currentMember()
					.getCurrentContributorHandle(), new String[] {
					"Administrator", "ProjectSnapshotAdministrator" });

			IProcessService processService = (IProcessService) ServiceManager
					.getService(this, IProcessService.class);

			projectArea = (IProjectArea) processService.saveProcessItems(
					new IProcessItem[] { projectArea }).getFirstClientItem();

			// The params are copied with the project context set to this area's URL, since
			// createConfigurationForProject derives the parent component UUID from that context.
			ProjectInitParams p = ((ProjectInitParams) params
					.copy(new ProjectInitParams()))
					.setProjectContext(processAreaUrl);

			String configUri = this.createConfigurationForProject(p);

			String componentUri = Activator
					.getInstance()
					.getService(IConfigurationCacheService.class)
					.getComponent(configUri);

			// The default link is set through the service registered for IProjectAreaService, not
			// by calling this instance directly.
			IProjectAreaService pas = Activator.getInstance().getService(
					IProjectAreaService.class);
			pas.setDefaultVvcConfiguration(processAreaUrl, configUri);

			// A missing template URI is passed as Optional.absent, and an absent monitoring URI
			// ends up as null on the response through orNull.
			Optional<URIUtil.ParsedURI> monitoringUri = Activator.getInstance().getService(IRMComponentService.class)
				.initialiseComponentResources(processAreaUrl, configUri, componentUri, Optional.fromNullable(params.getProjectTemplateUri()), params.applyTemplateSynchronously());

			ProjectCreationResponse response = new ProjectCreationResponse();
			response.setApplyTemplateMonitoringUri(monitoringUri.orNull()).setConfigurationUri(configUri);
			response.setComponentUrl(componentUri);
			return response;
		} catch (Exception e) {
			throw Throwables.propagate(e);
		}
	}
	/**
	 * True only while createNewProject is inside initializeProjectArea for this exact URL string.
	 */
	public boolean isInitializing(String processAreaUrl) {
		return initing.contains(processAreaUrl);
	}
	/**
	 * Resolves each role id against the roles the server process defines for this area and assigns
	 * the matches to the contributor in one call. A null id is a bad request, and an id with no
	 * matching role is skipped silently. For example, asking for two roles when the process
	 * defines only one assigns just that one, and nothing is assigned when none match. The caller
	 * must pass a working copy and save it.
	 */
	private void addRoles(IProcessArea processArea,
			IContributorHandle contributorHandle, String... roleIds)
			throws TeamRepositoryException {

		IServerProcess terminologyProcess = ServiceManager
				.getService(this, IProcessServerService.class)
				.getServerProcess(processArea);
		IRole[] availableRoles = terminologyProcess.getRoles(processArea);

		LinkedList<IRole> newRoles = new LinkedList<IRole>();
		for (String roleId : roleIds) {
			if (roleId == null) {
				throw RRSException.newBadRequestException("No roleId found");
			}

			IRole processAreaRole = getRole(availableRoles, roleId);
			if (processAreaRole != null) {
				newRoles.add(processAreaRole);
			}
		}
		if ((newRoles.size() > 0)) {
			processArea.addRoleAssignments(contributorHandle,
					(IRole[]) newRoles.toArray(new IRole[newRoles.size()]));
		}
	}

	/**
	 * Linear search by exact id; returns the first match, or null when the array is null or
	 * nothing matches.
	 */
	private static IRole getRole(IRole[] roles, String roleId) {
		if (roles != null) {
			for (IRole role : roles) {
				if (role.getId().equals(roleId)) {
					return role;
				}
			}

			return null;
		}

		return null;
	}

	/**
	 * A null URL gives null. Otherwise the last path segment must be the project area's UUID; the
	 * item is fetched complete and wrapped in a JAFBackedProjectArea. A malformed id or a failed
	 * fetch is rethrown unchecked, which isProjectOK catches.
	 */
	@Override
	public IJAFProjectArea getProjectArea(String projectUrl) {

		if (projectUrl == null) {
			return null;
		}

		try {
			URIUtil.ParsedURI uri = URIUtil.parse(projectUrl);

			IProjectAreaHandle projectAreaHandel = (IProjectAreaHandle) IProjectArea.ITEM_TYPE
					.createItemHandle(UUID.valueOf(uri.toLastSegment()), null);
			IProjectArea area = (IProjectArea) ((IRepositoryItemService) ServiceManager
					.getService(this, IRepositoryItemService.class))
					.fetchItem(projectAreaHandel,
							IRepositoryItemService.COMPLETE);

			IJAFProjectArea result = create(area);

			return result;
		} catch (Exception e) {
			throw Throwables.propagate(e);
		}
	}
	
	/**
	 * Accepts project and team area URLs by counting the segments after "/project-areas/". For
	 * ".../project-areas/P1" the relative part is "project-areas/P1", two segments, so P1 is
	 * fetched as a project area. For ".../project-areas/P1/team-areas/T1" there are four, and T1
	 * is fetched as a team area. Any other count, or a marker that is missing or at index 0,
	 * throws a RuntimeException naming the URI.
	 */
	@Override
	public IProcessArea getProcessArea(String uri) {
		int index = uri.indexOf("/project-areas/");
		if (index > 0) {
			String relativeUrl = uri.substring(index + 1);
			
			String[] segments = relativeUrl.split("/");
			if (segments.length == 2) {
				//project area
				String uuid = segments[1];
				IProjectAreaHandle handle = (IProjectAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(uuid), null);
				return fetchItem(handle);
			}
			else if (segments.length == 4) {
				//team area
				String uuid = segments[3];
				ITeamAreaHandle handle = (ITeamAreaHandle) ITeamArea.ITEM_TYPE.createItemHandle(UUID.valueOf(uuid), null);
				return fetchItem(handle);
			}
		}
		
		throw new RuntimeException(NLS.bind("Invalid process area specified: {0}", uri));
	}
	
	/**
	 * Fetches the complete item for a handle and casts it unchecked to whatever type the caller
	 * assigns it to, so a wrong target type surfaces as a ClassCastException at the call site.
	 * Repository errors are rethrown unchecked.
	 */
	private <T> T fetchItem(IItemHandle handle) {
		try {
			return (T) ((IRepositoryItemService) ServiceManager
					.getService(this, IRepositoryItemService.class))
					.fetchItem(handle, IRepositoryItemService.COMPLETE);
		}
		catch(TeamRepositoryException e) {
			throw Throwables.propagate(e);
		}
	}

	@Override
	public List<IJAFProjectArea> getProjectAreas() {
		return getAllProjectAreas();
	}

	/**
	 * Returns the URLs of all non-archived project areas, queried as admin. Lists.transform
	 * returns a lazy view, so the URL lookup runs each time an element is read, and a failure
	 * there surfaces only when the list is read.
	 */
	public List<String> getAllProjectAreaURIs() {
		List<IProjectArea> projects = getAllProjectAreasAdmin(createArchiveFilter(false));

		List<String> jfsareas = Lists.transform(projects,
			new Function<IProjectArea, String>() {
				@Override
				public String apply(IProjectArea input) {
					try {
						IProcessServerService pss = (IProcessServerService) ServiceManager.getService(this,
								IProcessServerService.class);
						return pss.getURIForProcessArea(input.getProjectArea());
						
					} catch (Exception e) {
						throw Throwables.propagate(e);
					}
				}
			});

		return jfsareas;
	}
	
	/**
	 * Runs the same admin query of non-archived areas, exposed as a lazy view whose elements are
	 * wrapped on each access; two reads of one index give two different wrapper objects.
	 */
	@Override
	public List<IJAFProjectArea> getAllProjectAreas() {
		List<IProjectArea> projects = getAllProjectAreasAdmin(createArchiveFilter(false));

		List<IJAFProjectArea> jfsareas = Lists.transform(projects,
			new Function<IProjectArea, IJAFProjectArea>() {
				@Override
				public IJAFProjectArea apply(IProjectArea input) {
					return create(input);
				}
			});

		return jfsareas;
	}
	
	
	/**
	 * Runs the paged query inside TeamServiceContextUtil.runAsAdmin; all four admin listings in
	 * this class go through here.
	 */
	private List<IProjectArea> getAllProjectAreasAdmin(final IItemQuery query) {
		List<IProjectArea> areas = (List<IProjectArea>) TeamServiceContextUtil.runAsAdmin(new ITransactionRunnable<List<IProjectArea>>() {
			@Override
			public List<IProjectArea> run() throws TeamRepositoryException {
				return getAllProjectAreas(query);
			}
		});
		return areas;
	}

	/**
	 * With archived false, the query keeps only areas whose archived flag is false. With true, no
	 * filter is added at all, so archived and live areas come back together, not archived ones
	 * only.
	 */
	private static IItemQuery createArchiveFilter(boolean archived) {
		BaseProjectAreaQueryModel.ProjectAreaQueryModel model = BaseProjectAreaQueryModel.ProjectAreaQueryModel.ROOT;
		IItemQuery itemQuery = (IItemQuery) IItemQuery.FACTORY
				.newInstance(model);
		if (!archived) {
			itemQuery.filter(model.projectArea().archived()._eq(Boolean.FALSE));
		}
		return itemQuery;
	}

	/**
	 * Keeps project areas that have a contributor with exactly this user id; archived areas are
	 * not excluded.
	 */
	private static IItemQuery createUserIdfilter(String userId) {
		BaseProjectAreaQueryModel.ProjectAreaQueryModel model = BaseProjectAreaQueryModel.ProjectAreaQueryModel.ROOT;
		IItemQuery itemQuery = (IItemQuery) IItemQuery.FACTORY
				.newInstance(model);

		itemQuery.filter(model.projectArea().contributors().userId()._eq(userId));

		return itemQuery;
	}

	/**
	 * Reads every page of the query, 100 handles at a time, and fetches each page's items complete
	 * through an item iterator. An empty first page returns an empty list, not null.
	 */
	private List<IProjectArea> getAllProjectAreas(IItemQuery itemQuery) {
		try {
			ArrayList<IProjectArea> projectAreas = Lists.<IProjectArea>newArrayList();

			IQueryService queryService = (IQueryService) ServiceManager
					.getService(this, IQueryService.class);
			IItemQueryPage queryPage = (IItemQueryPage) queryService
					.queryItems(itemQuery, IQueryService.EMPTY_PARAMETERS,
							QUERY_PAGE_SIZE);
			if (queryPage.getResultSize() > 0) {
				IRepositoryItemService service = (IRepositoryItemService) ServiceManager
						.getService(this, IRepositoryItemService.class);

				List handles = queryPage.getItemHandles();
				IItemServiceIterator areaIterator = ItemServiceIteratorFactory.INSTANCE
						.createFetchItemsIterator(service, (IItemHandle[]) handles
								.toArray(new IItemHandle[handles.size()]),
								IRepositoryItemService.COMPLETE);

				// Collects the items of the first page; the loop below repeats the same fetch for
				// each following page, using the token and next start position of the previous
				// page.
				while (areaIterator.hasNext()) {
					projectAreas.add((IProjectArea) areaIterator.next());
				}

				while (queryPage.hasNext()) {
					queryPage = (IItemQueryPage) ((IQueryService) ServiceManager
							.getService(this, IQueryService.class)).fetchPage(
							queryPage.getToken(), queryPage
									.getNextStartPosition(), QUERY_PAGE_SIZE);

					handles = queryPage.getItemHandles();
					areaIterator = ItemServiceIteratorFactory.INSTANCE
							.createFetchItemsIterator(service,
									(IItemHandle[]) handles
											.toArray(new IItemHandle[handles
													.size()]),
									IRepositoryItemService.COMPLETE);
					while (areaIterator.hasNext()) {
						projectAreas.add((IProjectArea) areaIterator.next());
					}
				}
				
				return projectAreas;
			}
			return projectAreas;

		} catch (TeamRepositoryException e) {
			throw Throwables.propagate(e);
		}
	}

	/**
	 * Wraps the item in a new JAFBackedProjectArea on each call; nothing is cached.
	 */
	public IJAFProjectArea create(IProjectArea area) {
		return new JAFBackedProjectArea(area);
	}

	/**
	 * Lists archived and non-archived areas together, as admin, wrapped lazily as in
	 * getAllProjectAreas.
	 */
	public List<IJAFProjectArea> getProjectAreasIncludeArchived()
			throws Exception {

		List<IProjectArea> projects = getAllProjectAreasAdmin(createArchiveFilter(true));
		List<IJAFProjectArea> jfsareas = Lists.transform(projects,
				new Function<IProjectArea, IJAFProjectArea>() {
					@Override
					public IJAFProjectArea apply(IProjectArea input) {
						return create(input);
					}
				});
		return jfsareas;
	}

	/**
	 * Returns the areas where the current user is a listed contributor, archived ones included,
	 * queried as admin.
	 */
	public List<IJAFProjectArea> getProjectAreasForCurrentUser()
			throws Exception {
		List<IProjectArea> projects = getAllProjectAreasAdmin(createUserIdfilter(Member
				.currentMember().getUserId()));

		List<IJAFProjectArea> jfsareas = Lists.transform(projects,
				new Function<IProjectArea, IJAFProjectArea>() {
					@Override
					public IJAFProjectArea apply(IProjectArea input) {
						return create(input);
					}
				});

		return jfsareas;
	}

	/**
	 * The query's only filter is the archived flag, and it runs directly in the calling context
	 * rather than through runAsAdmin; elements are wrapped lazily on access.
	 */
	public List<IJAFProjectArea> getAllAccessibleProjectAreasForCurrentUser()
			throws Exception {

		// get all project areas and filter for this user
		List<IProjectArea> projects = getAllProjectAreas(createArchiveFilter(false));

		List<IJAFProjectArea> jfsareas = Lists.transform(projects,
				new Function<IProjectArea, IJAFProjectArea>() {
					@Override
					public IJAFProjectArea apply(IProjectArea input) {
						return create(input);
					}
				});

		return jfsareas;
	}

	/**
	 * Runs the same query as above, mapped lazily to process area URLs; a TeamRepositoryException
	 * from the URL lookup is rethrown unchecked when the element is read.
	 */
	public List<String> getAllAccessibleProjectAreaURIsForCurrentUser()
			throws Exception {

		// get all project areas and filter for this user
		List<IProjectArea> projects = getAllProjectAreas(createArchiveFilter(false));

		List<String> jfsareas = Lists.transform(projects,
				new Function<IProjectArea, String>() {
					@Override
					public String apply(IProjectArea input) {
						try {
							IProcessServerService pss = (IProcessServerService) ServiceManager
									.getService(this, IProcessServerService.class);
							return pss.getURIForProcessArea(input.getProjectArea());
						} catch (TeamRepositoryException e) {
							throw Throwables.propagate(e);
						}
					}
				});

		return jfsareas;
	}

	/**
	 * Finds the project context URL for a resource, or null. Sources are tried in order until one
	 * gives a value: the multi-fetch response cache, the request's context parameter, the workflow
	 * type cache, a model the storage service stored in the params, a storage HEAD, and finally a
	 * DESCRIBE. A null resource URI throws. Runtime failures are timed, logged and rethrown.
	 */
	@Override
	public String getProjectForResource(String resourceUri, RestParams params) {
		
		PerfLog perf = PerfLog.getInstanceWithProfiling(logger, "getProjectForResource");
		try {
		
			Preconditions.checkNotNull(resourceUri, "resourceURI can't be null");
			String resourceURI = resourceUri;
	
			String contextUrl = null;
			// Do not query for the project of the default global configuration or of the counts service
			if ("http://DEFAULT.GC".equals(resourceURI) || (resourceURI.startsWith(RRCConstants.Service.getRDMFrontSideURL() + "/" + "counts"))) {
				perf.endTiming(contextUrl);
				return contextUrl;
			}
			
			if (resourceURI.startsWith(RRCConstants.Service.getRDMFrontSideURL()
					+ "/" + "views?")) {
				perf.endTiming(contextUrl);
				return contextUrl;
			}
			
			// A debug-service request names the real resource in its "uri" query parameter, which
			// replaces the resource URI for the rest of the lookup; a blank parameter returns
			// null. If parsing throws, a warning is logged and the lookup goes on with the URI as
			// it stands.
			if (resourceURI.startsWith(RRCConstants.Service.getRDMFrontSideURL()
					+ "/" + RRCConstants.Service.Debug.getServiceName().toLowerCase(Locale.ROOT))) {
				try {
					URIUtil.ParsedURI pURI = URIUtil.parse(resourceURI);
					resourceURI = pURI.getFirstParamValue("uri");
					if (CharUtil.isNullOrBlank(resourceURI)) {
						perf.endTiming(contextUrl);
						return contextUrl;
					}
				} catch (Exception e) {
					_logger.warn(e.getMessage());
				}
			}
			
			IMultiFetchCacheService service = Activator
					.getInstance().getService(IMultiFetchCacheService.class);
	
			ICacheType cacheType = MultiFetchCacheType.INSTANCE;
	
			// The cached entry's contents map resource URIs to RDF/XML property fragments. A
			// minimal rdf:RDF document is built around this URI's fragment, with the escaped URI
			// as rdf:about. DescribeResults can then parse it and its resourceContext value can be
			// read.
			IAggregateCacheEntry cacheEntry = service.getCacheEntry(cacheType,
					resourceURI, params);
			
			InputStream inputStream = null;
			
			// try response cache first
			if (null != cacheEntry) {
				StringBuffer indices = new StringBuffer();
				indices.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
				indices.append("<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\">\n");
				indices.append("<rdf:Description rdf:about=\"");
				indices.append(XMLUtil.escapeStringForXML(resourceURI));
				indices.append("\">\n");
				@SuppressWarnings("unchecked")
				Map<String, String> respMap = (Map<String, String>) cacheEntry.getContents();
				indices.append((String) respMap.get(resourceURI));
				indices.append("</rdf:Description>\n");
				indices.append("</rdf:RDF>\n");
				inputStream = new ByteArrayInputStream(indices.toString().getBytes(Charsets.UTF_8));
				
				DescribeResults parser = new DescribeResults(inputStream);
				
				DescribeResult describeResult = parser.getDescribeResultMap().get(resourceURI);
				if (describeResult != null) {
					DescribeEntry resourceContext = describeResult.getFirstDescribeEntry("resourceContext");
					if (resourceContext != null) {
						contextUrl = resourceContext.getValue();
					}
				}
			}
			// if the cache is empty, use the <code>context</code> request parameter, if present
			if (contextUrl == null )
				contextUrl = params.getProjectContext();
			
			// for workflow (workflow can only be used in a project contxt), if project is still unknown use the workflow item type to get the project
			if (contextUrl == null && WorkflowTypeCache.isWorkflowUrl(resourceURI) ) {
				// A workflow type URL carries its project; a failure here is rethrown unchecked
				// rather than falling through to the storage lookup.
				try {
					contextUrl = WorkflowTypeCache.getInstance().getProjectUrlFromWorkflowTypeUrl(resourceURI);
				} catch (Exception e) {
					Throwables.propagate(e);
				}
			}

			// This is cleared only when the storage area has neither namespace nor name; in that
			// case the DESCRIBE fallback is skipped as well.
			boolean shouldAttemptToDescribe = true; // some conditions below say we shouldn't (since we'll never find the project otherwise)
			
			// if all other fixes fail, fire off a DESCRIBE and see if it can 
			if( contextUrl == null ) {				
				// may have been set by storage service - was HEAD call
				if (params.getUserData(resourceURI) == null) {
					try {
						// Maps the resource to its storage area URL and copies the request params
						// into storage params aimed there; an empty namespace and name means no
						// HEAD is sent.
						IRRSResourceMapping resourceMapping = RequestUtils.getResourceMapping(Activator.getInstance(), resourceURI);
						String storageAreaUrl = resourceMapping.getJFSStorageAreaResourceUrl();
				
						StorageParams stgParams = params.init(new StorageParams());
						stgParams.setURI(storageAreaUrl);
						
						if (JAFStorageService.NamespaceAndName.isEmpty(stgParams)) {
							shouldAttemptToDescribe = false;
						} 
						else {
							// if global configuration is supplied, use it also
							if( stgParams.getConfigurationUri() == null && stgParams.getGlobalConfigurationUri() != null && ! stgParams.getGlobalConfigurationUri().equals("http://DEFAULT.GC") ) {
								// Handle a Global Configuration Snapshot URL request.  If the global configuration was a snapshot, then 
								// we should not be trying to do a HEAD call to RRS.  The URL will not be known to RRS.  
								// Get the server base url from the resource uri if possible (The base uri should not have the
								// snapshot unique id.  We can apply the global configuration to the base url).
								String baseFromURI = resourceURI;
								// In this branch, exceptions from resolving or checking the
								// version are not caught individually. They reach the outer catch,
								// and the lookup moves on to DESCRIBE.
								URIUtil.ParsedURI requestUri = URIUtil.parse(resourceURI);
								if (requestUri != null && requestUri.getBaseUri() != null) {
									baseFromURI = requestUri.getBaseUri().toString();
								}
	
								stgParams.setURI(baseFromURI);
								// A fake request context built from the storage params resolves
								// the configuration that the global configuration selects for the
								// base URI. Any failure leaves the value null, and the resource is
								// then checked under the global configuration as it is.
								FakeContext fake  = FakeContext.fakeContext(stgParams.copy(new RestParams()));
	
								String calculatedConfiguration = null;
								try {
									calculatedConfiguration = fake.getConfigurationBasedonGlobalConfiguration(baseFromURI, stgParams.getGlobalConfigurationUri());
								}
								catch (Exception ex) {
									// ignore and use global configuration
								}
								
								// we've set the conceptUri so don't rely on the stuff in the context, just do a HEAD against the URL that should work - /conceptUri/configuration/.../_dsafds/...
								if( calculatedConfiguration != null ) {
									stgParams.setConfigurationUri(calculatedConfiguration);
									// set the current concept uri
									stgParams.setConceptUri(baseFromURI);
									// resolve the version of the concept in that configuration
									String versionUri = getVersion(stgParams);
									stgParams.setURI(versionUri);
									// Unlike the branches below, Gone, NotFound and Forbidden are
									// not caught here, so they reach the outer catch and the
									// lookup falls back to DESCRIBE.
									contextUrl = checkResourceForProjectContext(stgParams);
								}
								else {						
									try {
										// Gone, NotFound and Forbidden end the lookup with null
										// without trying DESCRIBE; other exceptions reach the
										// outer catch and do fall back to it.
										contextUrl = checkResourceForProjectContext(stgParams);
									}
									catch (GoneException e) {							
										perf.endTiming(contextUrl); // if it's gone, it should not be found
										return contextUrl;
									} catch (NotFoundException e) {
										perf.endTiming(contextUrl); // if it's not found then don't proceed any further ...
										return contextUrl;
									} catch (ForbiddenException e) {
										perf.endTiming(contextUrl); // if it's not allowed then don't proceed any further ...
										return contextUrl;
									}
								}
							}
							else {
								try {
									// This is the plain case with no global configuration to
									// resolve, and the same rule applies: the three access errors
									// return null at once.
									contextUrl = checkResourceForProjectContext(stgParams);
								}
								catch (GoneException e) {
									perf.endTiming(contextUrl); // if it's not found then don't proceed any further ...
									return contextUrl;
								} catch (NotFoundException e) {
									perf.endTiming(contextUrl); // if it's not found then don't proceed any further ...
									return contextUrl;					
								} catch (ForbiddenException e) {
									perf.endTiming(contextUrl); // if it's not allowed then don't proceed any further ....
									return contextUrl;
								}
								
							}
						}
					}
					catch (Exception e) {
						// Any other HEAD failure is logged, and the DESCRIBE below still runs,
						// provided the storage area had a namespace or a name.
						_logger.error("CRRRS4122E  Error in HEAD request to determine project context. Falling back to DESCRIBE", e);
					}
					
					if( contextUrl == null && shouldAttemptToDescribe) {
						try {
							// Handle a Global Configuration Snapshot URL request.  If the global configuration was a snapshot, then 
							// we should not be trying to do a DESCIBE against RRS.  The URL will not be known to RRS.  
							// Get the server base url from the resource uri if possible (The base uri should not have the
							// snapshot unique id.  We can apply the global configuration to the base url).
							String baseFromURI = resourceURI;
							URIUtil.ParsedURI requestUri = URIUtil.parse(resourceURI);
							if (requestUri != null && requestUri.getBaseUri() != null) {
								baseFromURI = requestUri.getBaseUri().toString();
							}
							// DESCRIBE is sent for the base URI with the request params copied
							// into query params. A component project URI in the result is mapped
							// to its project area URI by ComponentProjectUris. NotFoundException
							// is logged and leaves the result null.
							contextUrl = QueryServiceUtil.describe(baseFromURI, params.copy(new QueryParams()))
							.getFirstResultValue("resourceContext");
							
							if (contextUrl != null) {
								if (ComponentProjectUris.isComponentProjectUri(contextUrl)) {
									contextUrl = ComponentProjectUris.jtsProjectAreaFromComponentProjectUri(contextUrl);
								}
							}
							
						} catch (NotFoundException nfe) {							
						// this  means we told JENA we knew of the URI but the DESCRIBE call returned nothing
							_logger.error("QueryServiceUtil.describe", nfe);
						}
					}
				}
				else { // set by storage service
					// The storage service left a Jena model under this URI; its resourceContext
					// property gives the project, so no HEAD or DESCRIBE is needed.
					Model model = (Model)params.getUserData(resourceURI);
			 		Resource resource = model.getResource(resourceURI);
			 		Statement resourceContextStmt = model.getProperty(resource, JFSFoundationVocabulary.resourceContext);
			 		contextUrl = resourceContextStmt.getObject().toString();
				}
			}
			
			// Nothing was found, so the call is timed as an error and null is returned.
			if( contextUrl == null ) {
				perf.endTimingOnError("failed for  %s", new Object[] { resourceURI });
				return contextUrl;
			}
	
			// A public context, for example one ending in "/_PUBLIC_CONTEXT", is reported as no
			// project.
			if (contextUrl.endsWith("/" + PUBLIC_CONTEXT_SUFFIX)) {
				contextUrl = null;
			}			
	
			perf.endTiming(contextUrl);
			return contextUrl;
		}
		catch(RuntimeException e) {
			// endTiming logs and times the failure and returns the exception, which is then
			// rethrown unchanged.
			throw (RuntimeException)perf.endTiming(logger, e, "getProjectForResource(%s) failed", new Object[] { resourceUri });
		}
	}
	
	/**
	 * Chooses the lookup by repository version: service-06-aware URIs go to the requirements
	 * service, and all others to a storage CHECK request.
	 */
	private String checkResourceForProjectContext(StorageParams stgParams) throws Exception {
		if( RepositoryVersion.isService06Aware(stgParams.getURI()) ) {
			return query06ForProjectContext(stgParams.getURI());
		}
		else {
			return checkResourceInStorageForProjectContext(stgParams);
		}
	}
	
	/**
	 * Sends a storage CHECK with the prepared params and returns the project context from the
	 * response, possibly null; exceptions from the request propagate to getProjectForResource,
	 * which handles them.
	 */
	private static String checkResourceInStorageForProjectContext(StorageParams stgParams) throws Exception {
		String contextUrl = null;	
		final IServiceResponse jfsResponse = IStorageService.CHECK.create(stgParams).execute();
		contextUrl = jfsResponse.getProjectContext();
		return contextUrl;
	}

	/**
	 * Treats the URI's last segment as the artifact UUID, asks the requirements service for its
	 * project context id, and converts that id to the project area URL. Returns null when no URL
	 * is found or the repository lookup fails; only TeamRepositoryException is caught here.
	 */
	private String query06ForProjectContext(String uri) {
		String id = URIUtil.parse(uri).toLastSegment();

		try {
			IRequirementsService requirementsService = Activator.getInstance().getService(IRequirementsService.class);
			UUID contextId = requirementsService.getProjectContextIdForArtifact(UUID.valueOf(id));
			
			Optional<String> projectUri = getURIForProjectAreaFromId(contextId.getUuidValue());
			if (!projectUri.isPresent())
				return null;
			
			return projectUri.get();
		} 
		catch (TeamRepositoryException e) {
			logger.warnf("Unable to query for project context for resource %s", new Object[] { uri });
			return null;
		}
	}

	/**
	 * Returns the concept URI unchanged unless its storage area is versioned. In that case the
	 * version in the params' configuration is looked up, falling back to the concept URI when none
	 * is found. The mapping check runs as a preauthorized user, and an IllegalArgumentException
	 * becomes not found.
	 */
	public String getVersion(CoreParams params) {
		String url = params.getConceptUri();
	    try {
	    	MappingParameters mp = params.init(new MappingParameters());
	    	String conceptUri = url;
	    	mp.setConceptUri(conceptUri);
	    	mp.setPreauthorizedUser();
	    	
	    	IMappingService mapping = Activator.getInstance().getService(IMappingService.class);
	    	if (mapping.isStorageAreaVersioned(mp)) {
	    		IConfigurationCacheService configurationCacheService = Activator.getInstance().getService(IConfigurationCacheService.class);
	        	url = configurationCacheService.getVersion(mp.init(new CoreParams()));
	        	if( url == null )
	        		url = conceptUri;
	    	}
	
	    	return url;
	    }
	    catch (IllegalArgumentException e) {
	      throw RRSException.newNotFoundException();
	    }
	}
	
	/**
	 * True when the current user appears in the project template user cache for this project URL.
	 * Any failure is logged at debug level and gives false, including the null user id check
	 * inside getCurrentUser.
	 */
	public boolean isOperationInContextOfProjectTemplateOperation(RestParams params, final String projectUrl) {
		boolean inContextOfProjectTemplate = false;
		try {
			//obtain current user
			String currentUser = getCurrentUser();
			if(currentUser != null) {
				//check if one is modifying they project created using a template that has not been completed
				inContextOfProjectTemplate = Activator.getInstance().getService(IProjectTemplateUserService.class).isUserInCache(projectUrl, currentUser);
			}
		} catch (Exception e) {
			logger.debug(NLS.bind(((ServerMessages) RRSNLS.getNLS(ServerMessages.class)).ProjectArea_CreationInProjectTemplateContext_Error, e));
		}
		return inContextOfProjectTemplate;
	}
	
	/**
	 * Reads the request user id, which must not be null, and prefers the user id stored on the
	 * contributor item when one is found. It then returns the contributor URI for that id.
	 * Repository errors are rethrown unchecked.
	 */
	@Override
	public String getCurrentUser() {
		String userid = TeamServiceContext.getCurrent().getUserid();
		Preconditions.checkNotNull(userid, "userId must not be null");
		
		try {
			IContributorHandle contributorHandle = ((IContributorService) ServiceManager
					.getService(this, IContributorService.class))
					.fetchContributorByUserId(userid);
			
			if (contributorHandle != null) {
				IContributor c = (IContributor) ((IRepositoryItemService) ServiceManager.getService(Member.class, IRepositoryItemService.class))
							  				.fetchItem(contributorHandle, null);
				if (c != null && c.getUserId() != null) {
					userid = c.getUserId();
				}
			}
			
			return ((IContributorService) ServiceManager
					.getService(this, IContributorService.class))
					.getURIForUserId(userid);
			
		} catch (TeamRepositoryException e) {
			throw Throwables.propagate(e);
		}
	}
	
	/**
	 * The parent component UUID is the text after the last slash of the project context: for
	 * ".../project-areas/_P1" it is "_P1", which must parse as a UUID. Resource initialization is
	 * off here, since initProject initializes component resources in a later step, and the
	 * description is left empty.
	 */
	public String createConfigurationForProject(ProjectInitParams params) {

		ConfigurationParams p = new ConfigurationParams();
		String contextId = params.getProjectContext().substring(params.getProjectContext().lastIndexOf("/") + 1);

		p.setProjectContext(params.getProjectContext());
		p.setParentComponentUUID(UUID.valueOf(contextId));
		p.setConfigurationDescription("");
		p.setComponentTitle(params.getComponentTitle());
		p.setComponentDescription(params.getComponentDescription());

		p.setShouldInitialiseResources(false);

		p.setConfigurationTitle(getConfigurationTitle(params));
		p.setProjectName(params.getProjectName());
		p.setProjectDesc(params.getProjectDescription());
		String configurationUri = Activator.getInstance()
				.getService(IConfigurationCacheService.class).create(p);

		return configurationUri;

	}

	/**
	 * The title comes from the localized default stream name message, filled with the component
	 * title. When that title is null or empty, the project name is used instead and a warning is
	 * logged.
	 */
	private static String getConfigurationTitle(ProjectInitParams params) {
		String componentOrProjectName = null;
		componentOrProjectName = params.getComponentTitle();
		if (Strings.isNullOrEmpty(componentOrProjectName)) {
			// no component, use the project name as a basis
			componentOrProjectName = params.getProjectName();
			logger.warn("Setting the configuration title to the project name because a component does not exist in the project.");
		}
		
		return NLS
				.bind(((ServerMessages) RRSNLS.getNLS(ServerMessages.class)).ProjectArea_Creation_DefaultStreamName
						, componentOrProjectName);
	}
	
	/**
	 * Links the project to its default configuration unless a link already exists; in that case it
	 * logs and returns without replacing it. The existence check ignores a not-found error through
	 * an internal flag. The link is stored as an RDF/XML resource named after the last path
	 * segment of the configuration's component, which overwrites the name taken from the project
	 * URL.
	 */
	@Override
	public void setDefaultVvcConfiguration(final String projectUrl, String defaultProjectConfigurationUri) {
		
		// first check if one exists
		IDefaultConfigurationService defCS = Activator.getInstance().getService(IDefaultConfigurationService.class);
		RestParams restParams = new RestParams().setProjectContext(projectUrl);
		// ignore exception if not found
		restParams.internalSetParameter("ignore.exception", "true");
		String existingDefaultConfig = defCS.getDefaultProjectConfiguration(restParams);
		if( existingDefaultConfig != null ) {
			logger.warnf("Call to setDefaultVvcConfiguration with project=%s, configuration=%s but a configuration already exists for this key (%s).", new Object[] { projectUrl, defaultProjectConfigurationUri, existingDefaultConfig });
			return;
		}
		
		Model model = RRMModel.initialiseRRMModel(new XmlNamespaces[] { XmlNamespaces.RRS30 });
		// since we're not in a request we aren't a Model with a base URI - we're a RestParams instead.  Use a blank resource to avoid issues with the @baseUri being set to null internally by Jena
		Resource res = model.createResource("");
		res.addProperty(RRMDefaultConfig.defaultProjectConfiguration,
				model.createResource(defaultProjectConfigurationUri));
		
		ConfigurationParams p = new ConfigurationParams();
		String name = URIUtil.parse(projectUrl).toLastSegment();
		IConfigurationCacheService vvc = Activator.getInstance()
				.getService(IConfigurationCacheService.class);

		String componentUri = vvc.getComponent(defaultProjectConfigurationUri);		
		name = URIUtil.parse(componentUri).toLastSegment();
		p.setComponent(componentUri);
		p.setName(name);
		
		p.setName(name);
		p.setContentType(HttpContentTypes.RdfXml.getMimeType());
		p.setProjectContext(projectUrl);
		p.setModel(model);
		p.setURI(RRCConstants.Service.VvcDefaultProjectConfiguration.getServiceURI());
		
		// on a conflict the existing link is deleted and the creation retried
		while (true) {
			IServiceRequest create = IStorageService.CREATE
					.create(p);
			try {
				final IServiceResponse response = create.execute();
	
				if (logger.isDebugEnabled()) {
					StringBuilder msg = new StringBuilder();
	
					msg.append("[CREATED PROJECT <> DEFAULT CONFIG LINK]");
					msg.append(" RM Config Resource: <").append(response.getURI())
							.append(">");
					
					logger.debug(msg);
				}
	
				return;
	
			} catch (ConflictException c) {
				// On a conflict, the existing link at the default-configuration service URL plus
				// "/" plus the name is deleted as a preauthorized user, and the loop tries the
				// create again. A failing delete throws out of the method.
				IStorageService.DELETE.create(
					(new StorageParams())
						.setPreauthorizedUser()
						.setURI(RRCConstants.Service.VvcDefaultProjectConfiguration.getServiceURI().getRRSFrontingResourceUrl() + "/" + name)
				).execute();
				
			} catch (Exception e) {
				// Any other failure is logged and rethrown unchecked by Throwables.propagate,
				// which ends the loop.
				logger.error("[ERROR CREATING PROJECT <> DEFAULT CONFIG LINK]" + e.getMessage(), e);
				Throwables.propagate(e);
			}
		}
		
	}
	
	/**
	 * Returns the cached CM flag. The CM state service is asked only on the first lookup, and that
	 * answer is kept with no expiry, so later changes show only through optIn. Blank URLs give
	 * false. If the map access fails, the service is asked directly without caching. As a static
	 * synchronized method, it shares one lock with optIn, resetStatusCache and getCacheStats.
	 */
	public static synchronized boolean isCMEnabled(String projectUrl) {
		if (CharUtil.isNullOrBlank(projectUrl))
			return false;
		
		Boolean cmState = null;
		try {
			cmState = projectCMCache.get(projectUrl);
			if (cmState == null) {
				cmState = isCMON(projectUrl);
				projectCMCache.put(projectUrl, cmState);
			}
		} catch (Exception e) {
			// like in Debug service, don't stop work ...
			_logger.warn("Unable to use project CM status cache: "
					+ e.getMessage());
			cmState = isCMON(projectUrl);
		}
		return cmState;
	}
	
	/**
	 * Asks the CM state service with only the project context set.
	 */
	private static boolean isCMON(String projectUrl) {
		ICmStateService cmService = Activator.getInstance().getService(ICmStateService.class);
		RestParams p = new RestParams();
		p.setProjectContext(projectUrl);
		return cmService.getCmState(p);
	}
	
	/**
	 * Builds a handle from the id, which must parse as a UUID, fetches the project area and asks
	 * the process server for its URL. A blank URL or any exception is logged and gives absent; a
	 * null id throws.
	 */
	@Override
	public Optional<String> getURIForProjectAreaFromId(final String projectId) {
		Preconditions.checkNotNull(projectId);
		try {
			//create a project area handle from the project area id
			IProjectAreaHandle projectAreaHandle = (IProjectAreaHandle)IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(projectId), null);
			IRepositoryItemService serviceRepositoryItem = (IRepositoryItemService)ServiceManager.getService(this, IRepositoryItemService.class);
			IProcessServerService serviceProcessServer = (IProcessServerService) ServiceManager.getService(this, IProcessServerService.class);
			
			//fetch the project area item
			IProjectArea projectArea = (IProjectArea)serviceRepositoryItem.fetchItem(projectAreaHandle, null);
			
			//get the project area URI
			String uri = serviceProcessServer.getURIForProcessArea(projectArea);
			if (CharUtil.isNullOrBlank(uri))
				logger.error("Unexpected process area URI");
			else
			{
				return Optional.of(uri);
			}
		}
		catch(Exception e)
		{
			logger.error("Unable to fetch process area URI from project area: " + e);
		}
		return Optional.<String>absent();
	}

	/**
	 * Resolves the URL through getProcessArea, so both project and team area URLs work, and
	 * returns the item's UUID string. An invalid URL or a failed fetch is logged and gives absent.
	 */
	public Optional<String> getIdForProjectAreaFromURI(String projectURI) {
		Preconditions.checkNotNull(projectURI);
		try
		{
			//fetch the project area item
			IProcessArea processArea = getProcessArea(projectURI);
			
			if (processArea != null)
			{
				return Optional.of(processArea.getItemId().getUuidValue());
			}
		}
		catch(Exception e)
		{
			logger.error("Unable to fetch project ID from project area: " + e);
		}
		return Optional.<String>absent();	}

	/**
	 * Works for project or team area URLs and uses the area's item id as the project id for the
	 * access context lookup. A blank result is logged and gives absent, as does any exception.
	 */
	public Optional<String> getAccessContextForProjectAreaByURI(String projectURI) {
		Preconditions.checkNotNull(projectURI);
		try
		{
			//fetch the process area
			IProcessArea processArea = getProcessArea(projectURI);
			
			if (processArea != null) {
				String projectItemId = processArea.getItemId().getUuidValue();
				IProcessServerService serviceProcessServer = (IProcessServerService) ServiceManager.getService(this, IProcessServerService.class);
				String acc = serviceProcessServer.getAccUriForProject(projectItemId);
				if (CharUtil.isNullOrBlank(acc) == false) {
					return Optional.of(acc);
				}
				logger.errorf("Unable to obtain the access context for project %s", new Object[] { projectItemId });
			}
			
		}
		catch(Exception e) {
			logger.error("Unable to fetch access context URI from process area of project: " + e);
		}
		return Optional.<String>absent();	
	}

	/**
	 * Returns the hit, miss, load and eviction counts of the status cache, which are recorded
	 * because it was built with recordStats.
	 */
	public static synchronized CacheStats getCacheStats() {
		return projectStatusCache.stats();
		
	}
}
