/*
 * Creates, initializes, archives, looks up and lists project areas in the process repository, and
 * works out which project a resource belongs to. createNewProject builds and saves a new area,
 * then calls initProject, which gives the creator admin roles, creates and links a default
 * configuration, adds well-known types and may schedule a template task; after that the area is
 * initialized and saved again. Lookups take the area UUID from the last URL segment and fetch the
 * complete item, and most list methods page through a query run as admin. The only shared mutable
 * state is the synchronized initing list, which marks areas while they are being initialized.
 */
package com.ibm.rdm.fronting.server.services.process.internal;

import com.google.common.base.Charsets;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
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
import com.ibm.rdm.fronting.server.common.jena.core.RRMModel;
import com.ibm.rdm.fronting.server.common.log.PerfLog;
import com.ibm.rdm.fronting.server.common.projecttemplates.ProjectTemplateApplicant;
import com.ibm.rdm.fronting.server.common.query.DescribeEntry;
import com.ibm.rdm.fronting.server.common.query.DescribeResult;
import com.ibm.rdm.fronting.server.common.query.DescribeResults;
import com.ibm.rdm.fronting.server.core.IServiceRequest;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.core.TeamServiceContextUtil;
import com.ibm.rdm.fronting.server.core.URIUtil;
import com.ibm.rdm.fronting.server.core.http.RestParams;
import com.ibm.rdm.fronting.server.core.internal.InternalHttpExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.core.nav.folder.RootFolderUtil;
import com.ibm.rdm.fronting.server.core.query.QueryParams;
import com.ibm.rdm.fronting.server.core.serviceInfo.IRRSResourceMapping;
import com.ibm.rdm.fronting.server.core.storage.IStorageService;
import com.ibm.rdm.fronting.server.core.storage.StorageParams;
import com.ibm.rdm.fronting.server.core.tasks.Task;
import com.ibm.rdm.fronting.server.core.vvc.ConfigurationParams;
import com.ibm.rdm.fronting.server.exception.ConflictException;
import com.ibm.rdm.fronting.server.exception.NotFoundException;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.ServiceBase;
import com.ibm.rdm.fronting.server.services.documentConverter.internal.RDMStatus;
import com.ibm.rdm.fronting.server.services.multifetch.internal.MultiFetchServiceInternal;
import com.ibm.rdm.fronting.server.services.process.IProjectAreaService;
import com.ibm.rdm.fronting.server.services.process.ProjectCreationResponse;
import com.ibm.rdm.fronting.server.services.projecttemplates.internal.ApplyProjectTemplateTask;
import com.ibm.rdm.fronting.server.services.query.internal.QueryServiceUtil;
import com.ibm.rdm.fronting.server.services.types.internal.WellKnownTypesCache;
import com.ibm.rdm.fronting.server.services.vvc.ICmStateService;
import com.ibm.rdm.fronting.server.services.vvc.IConfigurationCacheService;
import com.ibm.rdm.fronting.server.util.CharUtil;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.team.jfs.app.http.util.DateFormatterUtil;
import com.ibm.team.jfs.app.query.InvalidQuerySyntax;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessDefinitionHandle;
import com.ibm.team.process.common.IProcessItem;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.IRole;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.process.common.service.ProcessDataValidationException;
import com.ibm.team.process.internal.common.query.BaseProcessDefinitionQueryModel;
import com.ibm.team.process.internal.common.query.BaseProjectAreaQueryModel;
import com.ibm.team.process.internal.common.service.IProcessService;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.process.service.IServerProcess;
import com.ibm.team.repository.common.IContent;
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
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IItemServiceIterator;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.ITransactionService;
import com.ibm.team.repository.service.ItemServiceIteratorFactory;
import com.ibm.team.repository.service.internal.TeamServiceContext;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.osgi.util.NLS;

@SuppressWarnings("restriction")
public class ProjectAreaService implements IProjectAreaService
{
	/**
	 * Logs errors and debug traces; failures that are swallowed elsewhere in this class are
	 * reported here.
	 */
	private static Log logger = LogFactory.getLog(ProjectAreaService.class);
	/**
	 * Profiling logger used only for timing getProjectForResource, under its own category so it
	 * can be switched on separately.
	 */
	private static final PerfLog.ProfilingLogger vvclogger = PerfLog.getPerfLogger("com.ibm.rdm.vvcprofiling"); //$NON-NLS-N$

	/**
	 * Project contexts whose URL ends in "/" plus this suffix are reported as no project by
	 * getProjectForResource.
	 */
	private static final String PUBLIC_CONTEXT_SUFFIX = "_PUBLIC_CONTEXT";
	private static String PUBLIC_CONTEXT_URL = null;

	private final static Log perfLogger = PerfLog
	.getPerfLogger(ProjectAreaService.class);

	/**
	 * Page size for the process template query; the template query also sets a result limit of 1.
	 */
	private static final int PROCESS_PROVIDER_QUERY_PAGE_SIZE = 100;

	/**
	 * Page size for every project area list query; later pages are fetched with the same size
	 * until the query has no next page.
	 */
	protected final static int QUERY_PAGE_SIZE = 100;
	/**
	 * Access setting that leaves all three visibility flags cleared, so the area is visible to
	 * none of members, access list or public.
	 */
	public static final String VISIBILITY_ADMINS_ONLY = "ADMINS_ONLY"; //$NON-NLS-N$
	public static final String VISIBILITY_PROJECT_HIERARCHY = "PROJECT_HIERARCHY"; //$NON-NLS-N$
	public static final String VISIBILITY_PUBLIC = "PUBLIC"; //$NON-NLS-N$
	/**
	 * Determines whether the current user is registered in the project template user cache for the given url,
	 * i.e. whether the operation runs as part of a project template operation.
	 * @param context
	 * @param targetStorageResourceUrl the url to look up in the project template user cache
	 */
	public boolean isOperationInContextOfProjectTemplateOperation(InternalHttpExecutionContext context, String targetStorageResourceUrl)
	{
		// Stays false unless the cache lookup succeeds and finds the user.
		boolean inContextOfProjectTemplate = false;
		try
		{
			// getCurrentUser throws when there is no user id; the catch below turns that into a
			// false result.
			String currentUser = getCurrentUser();
			if(currentUser != null)
			{
				IProjectTemplateUserService userService = (IProjectTemplateUserService)Activator.getInstance().getService(IProjectTemplateUserService.class);
				inContextOfProjectTemplate = userService.isUserInCache(targetStorageResourceUrl, currentUser);
			}
		}
		catch(Exception e)
		{
			// Failures are logged only at debug level and the method answers false, so a failing
			// lookup is treated as not being in a template operation.
			logger.debug(NLS.bind(((ServerMessages) RRSNLS.getNLS(ServerMessages.class)).ProjectArea_CreationInProjectTemplateContext_Error, e));
		}
		return inContextOfProjectTemplate;
	}

	public boolean isValidProject(String projectContextUrl) {
		// False unless the area can be fetched and is not archived; a missing or unparsable area
		// counts as invalid.
		boolean validProject = false;
		try {
			IJAFProjectArea projectArea = getProjectArea(projectContextUrl);
			if (projectArea != null)
				validProject = !projectArea.isArchived();
		} catch (Exception e) {
			// Any lookup failure, such as a last URL segment that is not a UUID, is logged and
			// leads to false instead of an exception.
			logger.error(NLS.bind(((ServerMessages) RRSNLS.getNLS(ServerMessages.class)).ProjectArea_IsValid, projectContextUrl),
					e);
		}
		return validProject;
	}

	private IProcessDefinitionHandle getProcessTemplate(String processTemplateId,
			String owningApplicationKey) throws TeamRepositoryException {
		// Looks up a process definition by its process id and owning application key, and returns
		// null when none matches.
		IQueryService queryService = ServiceManager.getService(this,
				IQueryService.class);
		BaseProcessDefinitionQueryModel.ProcessDefinitionQueryModel queryModel = BaseProcessDefinitionQueryModel.ProcessDefinitionQueryModel.ROOT;
		IItemQuery query = IItemQuery.FACTORY.newInstance(queryModel);
		// Both predicates take string arguments that are filled, in order, from the parameter
		// array passed to queryItems below.
		IPredicate processIdPredicate = queryModel.processId()._eq(
				query.newStringArg());
		IPredicate owningApplicationKeyPredicate = queryModel
				.owningApplicationKey()._eq(query.newStringArg());
		query.filter(processIdPredicate._and(owningApplicationKeyPredicate));
		query.setResultLimit(1);
		IItemQueryPage page = queryService.queryItems(query, new Object[] {
				processTemplateId, owningApplicationKey }, PROCESS_PROVIDER_QUERY_PAGE_SIZE);

		// Only the first handle is used; with a result limit of 1 there is at most one.
		if (page.getResultSize() > 0)
			return (IProcessDefinitionHandle) page.getItemHandles().get(0);
		return null;
	}

	private boolean isValidAccessSetting(String accessSetting) {

		// A null setting counts as valid because setAccessSetting then leaves visibility
		// unchanged.
		if (accessSetting == null)
			return true;

		if (accessSetting.equals(VISIBILITY_ADMINS_ONLY))
			return true;

		if (accessSetting.equals(VISIBILITY_PROJECT_HIERARCHY))
			return true;

		if (accessSetting.equals(VISIBILITY_PUBLIC))
			return true;

		// Anything other than null or the three visibility constants is rejected; the comparison
		// is exact and case sensitive.
		return false;
	}

	private void setDescriptionContent(IProjectArea projectArea,
			String description) throws TeamRepositoryException {
		try {
			// Stores the description as a separate UTF-8 text content and links it as the
			// description details.
			byte[] descBytes = description.getBytes("UTF-8"); //$NON-NLS-N$
			ByteArrayInputStream descStream = new ByteArrayInputStream(descBytes);

			// Hashing reads the whole stream, so it must be reset to the start before the same
			// stream is handed to storeContent3, or the stored content would be empty.
			HashCode contentHashCode = HashCode.createHashCode(descStream);
			descStream.reset();
			IContent content = ServiceManager.getService(this,IContentService.class).storeContent3("text/plain", "UTF-8",
					LineDelimiter.LINE_DELIMITER_NONE, descStream,
					descBytes.length, null, contentHashCode);
			projectArea.getDescription().setDetails(content);
		} catch (UnsupportedEncodingException exception) {
			// Both checked failures are wrapped so callers only need to handle
			// TeamRepositoryException.
			throw new TeamRepositoryException(exception);
		} catch (IOException exception) {
			throw new TeamRepositoryException(exception);
		}
	}

	/**
	 * Null leaves every visibility flag as it is; any other value first clears all three flags so
	 * earlier settings cannot remain.
	 */
	private void setAccessSetting(IProjectArea projectArea, String accessSetting) {
		if (accessSetting == null)
			return;

		((com.ibm.team.process.internal.common.ProjectArea) projectArea)
				.setInternalVisibleToMembers(false);
		((com.ibm.team.process.internal.common.ProjectArea) projectArea)
				.setInternalVisibleToAccessList(false);
		((com.ibm.team.process.internal.common.ProjectArea) projectArea)
				.setInternalPublic(false);

		// PROJECT_HIERARCHY sets visible-to-members and PUBLIC sets public; ADMINS_ONLY and any
		// other value leave all three flags false.
		if (accessSetting.equals(VISIBILITY_PROJECT_HIERARCHY))
			((com.ibm.team.process.internal.common.ProjectArea) projectArea)
					.setInternalVisibleToMembers(true);
		else if (accessSetting.equals(VISIBILITY_PUBLIC))
			((com.ibm.team.process.internal.common.ProjectArea) projectArea)
					.setInternalPublic(true);
	}

	/**
	 * Builds a new project area from params, saves it, runs initProject on it and then initializes
	 * and saves it again; the response carries the configuration URI, any template monitoring URI,
	 * the area and its modified time.
	 */
	public ProjectCreationResponse createNewProject(ProjectInitParams params) {
		try {
			// A null project name fails at once with a NullPointerException, which the outer catch
			// propagates unchanged.
			Preconditions.checkNotNull(params.getProjectName(),
					"Name can't be null");
			// Templates are looked up under this fixed owning key, and the new area gets the same
			// key.
			String owningApplicationKey = "JTS-Sentinel-Id";
			// When no template id is given, the template with id "RRSTemplateID" is used; a
			// template that is not found gives a bad request.
			String template = params.getProjectProcessTemplateId() == null ? "RRSTemplateID"
					: params.getProjectProcessTemplateId();
			IProcessDefinitionHandle processTemplate = getProcessTemplate(
					template, owningApplicationKey);

			if (processTemplate == null) {
				throw RRSException.newBadRequestException("Could not find template: " + template);
			}

			IProjectArea projectArea = (IProjectArea) com.ibm.team.process.common.IProjectArea.ITEM_TYPE
					.createItem();
			projectArea.setName(params.getProjectName());
			// Access is always project hierarchy here, so the check below passes every time.
			String accessSetting = VISIBILITY_PROJECT_HIERARCHY;
			if (!isValidAccessSetting(accessSetting))
				throw RRSException.newBadRequestException("Invalid access setting: " + accessSetting);
			projectArea.setProcessDefinition(processTemplate);
			projectArea.setOwningApplicationKey(owningApplicationKey);

			// The area locale is the requested locale, or the server's default locale when none is
			// given.
			String locale = params.getLocale() == null ? Locale.getDefault()
					.toString() : params.getLocale().toString();
					((com.ibm.team.process.internal.common.ProjectArea) projectArea)
					.setLocale(locale);

					// Empty or null summaries and descriptions are skipped, so nothing is stored
					// for them.
					String summary = params.getProjectSummary();
					if (summary != null && summary.length() > 0)
						projectArea.getDescription().setSummary(summary);

			String description = params.getProjectDescription();
			if (description != null && description.length() > 0)
				setDescriptionContent(projectArea, description);

			IContributorService contributorService = (IContributorService) ServiceManager
					.getService(this, IContributorService.class);

			// Each member URL must resolve to an existing contributor; the first unknown user
			// stops creation with a not found error before anything is saved.
			for (String userUrl : params.getMembers()) {
				Member member = Member.createMember(userUrl);
				IContributorHandle contributorHandle = contributorService
						.fetchContributorByUserId(member.getUserId());
				if (contributorHandle == null) {
					throw RRSException.newNotFoundException("User not found: " + member.getUserId());
				} else {
					// Members are added to a working copy, and users already present are not added
					// twice, so duplicate URLs in the list do no harm.
					projectArea = (IProjectArea) projectArea.getWorkingCopy();
					if (!projectArea.hasMember(contributorHandle))
						projectArea.addMember(contributorHandle);
				}
			}

			IProcessService processService = (IProcessService) ServiceManager
					.getService(this, IProcessService.class);

			projectArea = (IProjectArea) projectArea.getWorkingCopy();

			setAccessSetting(projectArea, accessSetting);

			IProcessServerService pss = (IProcessServerService) ServiceManager
					.getService(this, IProcessServerService.class);

			// The area URL is taken before the first save and then used as the key in initing and
			// for the final lookup.
			String processAreaUrl = pss.getURIForProcessArea(projectArea);

			// The first save persists the area so initProject can create configurations and roles
			// that refer to it; the saved client item replaces the local one.
			projectArea = (IProjectArea) processService.saveProcessItems(
					new IProcessItem[] { projectArea }).getFirstClientItem();

			projectArea = (IProjectArea) projectArea.getWorkingCopy();

			// initProject runs between the two saves, so its role assignments are on the working
			// copy that is saved again below.
			ProjectCreationResponse response = initProject(params, projectArea);
			// The area URL stays in initing only while initializeProjectArea runs; finally removes
			// it even when initialization throws.
			initing.add(processAreaUrl);
			try {
				processService.initializeProjectArea(projectArea, null);
			} finally {
				initing.remove(processAreaUrl);
			}

			projectArea = (IProjectArea) processService.saveProcessItems(
					new IProcessItem[] { projectArea }).getFirstClientItem();

			// The area is fetched again by URL so the response holds the stored state, not the
			// working copy.
			IJAFProjectArea presource = getProjectArea(processAreaUrl);
			response.setProjectArea(presource);
			response.setLastModifiedTime(DateFormatterUtil
					.formatTimeXSD(projectArea.modified()));
			return response;

		} catch (ProcessDataValidationException e) {
			// Validation failures whose message contains this code become conflict exceptions;
			// every other failure is rethrown, with checked exceptions wrapped by
			// Throwables.propagate.
			if (e.getMessage().contains("CRJAZ6036E")) {
				throw RRSException.newConflictException(e.getMessage()).initCause(e);
			} else {
				throw Throwables.propagate(e);
			}
		} catch (Exception e) {
			throw Throwables.propagate(e);
		}
	}

	/**
	 * Archives the project area instead of removing it; archived areas then drop out of the
	 * non-archived listings and isValidProject returns false for them.
	 */
	public void deleteProject(String projectContextUrl) {
		try {
			// The last URL segment must be the area UUID; any parse or fetch failure is rethrown
			// as an unchecked exception.
			URIUtil.ParsedURI uri = URIUtil.parse(projectContextUrl);
			IProjectAreaHandle projectAreaHandel = (IProjectAreaHandle) com.ibm.team.process.common.IProjectArea.ITEM_TYPE
					.createItemHandle(UUID.valueOf(uri.toLastSegment()), null);
			IProjectArea area = (IProjectArea) ServiceManager.getService(this,
					IRepositoryItemService.class).fetchItem(
							projectAreaHandel, IRepositoryItemService.COMPLETE);

			IProcessService processService = (IProcessService) ServiceManager
			.getService(this, IProcessService.class);
			processService.archiveProcessItem(area);

		} catch (Exception e) {
			throw Throwables.propagate(e);
		}
	}

	/**
	 * Called with a saved area; the caller remains responsible for saving the role changes made
	 * here.
	 */
	public ProjectCreationResponse initProject(ProjectInitParams params,
			IProjectArea projectArea) {
		try {
			IProcessServerService pss = (IProcessServerService) ServiceManager
					.getService(this, IProcessServerService.class);

			final String processAreaUrl = pss.getURIForProcessArea(projectArea);

			// The current user gets these two roles; a role the area's process does not define is
			// skipped quietly.
			addRoles(projectArea,Member.currentMember().getCurrentContributorHandle(), "Administrator",
					"ProjectSnapshotAdministrator");

			// Works on a copy so that setting the project context does not change the caller's
			// params.
			ProjectInitParams p = (ProjectInitParams)params.copy(new ProjectInitParams());
			p.setProjectContext(processAreaUrl);
			// Creates the default configuration and links it to the project; its URI is needed for
			// the root folder, the types and the template task.
			final String configUri = createConfigurationForProject(p);

			RootFolderUtil.INSTANCE.reconcileRequest(processAreaUrl, configUri);

			final CountDownLatch latch;
			// When the transaction type is 1, the well-known types are added inline and no latch
			// exists; otherwise a scheduled task adds them and counts the latch down when it is
			// done.
			if(1 == ServiceManager.getService(this, ITransactionService.class).currentTransactionType()){
				WellKnownTypeUtil.INSTANCE.addWellKnownTypes(processAreaUrl, configUri, false);
				WellKnownTypesCache.getInstance().onProjectAdded(processAreaUrl);
				latch = null; 
			}else{
				// The latch starts at one, so it opens only after the types task has added the
				// types and notified the cache.
				latch = new CountDownLatch(1);
				Task t = new Task() {

					@Override
					protected RDMStatus execute(IProgressMonitor monitor)
					throws Exception {
						WellKnownTypeUtil.INSTANCE.addWellKnownTypes(processAreaUrl, configUri, false);
						WellKnownTypesCache.getInstance().onProjectAdded(processAreaUrl);
						latch.countDown();
						return RDMStatus.OK;
					}

					@Override
					public String getName() {
						return "Init project types";
					}


				};
				t.schedule();
			}

			// With no template URI, the response carries only the configuration URI.
			ProjectCreationResponse response = new ProjectCreationResponse();

			if (params.getProjectTemplateUri() != null) {
				Config.getInstance().getJAFEnabled();
				// The latch, or null when the types were added inline, is handed to the template
				// task along with the new configuration URI.
				final Task task = createApplyTemplateTask(latch, processAreaUrl, configUri, params.getProjectTemplateUri());
				task.schedule();
				// The task runs on its own after scheduling; callers can follow its progress
				// through the monitoring URI.
				response.setApplyTemplateMonitoringUri(task.getMonitoringURI());
			}

			response.setConfigurationUri(configUri);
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
	 * Synchronized because several requests may create projects at once; entries are added and
	 * removed around initialization.
	 */
	private final List<String> initing = Collections
	.synchronizedList(Lists.<String>newArrayList());

	private void addRoles(IProcessArea processArea,
			IContributorHandle contributorHandle, String... roleIds)
			throws TeamRepositoryException {
		IProcessServerService processServerService = ServiceManager.getService(this, IProcessServerService.class);
		IServerProcess serverProcess = processServerService.getServerProcess(processArea);
		IRole[] availableRoles = serverProcess.getRoles(processArea);
		LinkedList<IRole> newRoles = new LinkedList<IRole>();
		// A null role id ends the call with a bad request; any role assignments found before it
		// are not applied.
		for (String roleId : roleIds) {
			if (roleId == null) {
				throw RRSException.newBadRequestException("No roleId found");
			} else {
				IRole processAreaRole = getRole(availableRoles, roleId);
				// Roles not defined in the process area are skipped.
				if (processAreaRole != null) {
					newRoles.add(processAreaRole);
				}
			}
		}
		// addRoleAssignments runs only when at least one requested role exists in the area.
		if (newRoles.size() > 0)
			processArea.addRoleAssignments(contributorHandle, newRoles
					.toArray(new IRole[newRoles.size()]));
	}

	/**
	 * Linear search by exact role id; returns null when roles is null or nothing matches.
	 */
	private static IRole getRole(IRole[] roles, String roleId) {
		if (roles != null) {
			for (IRole role : roles) {
				if (role.getId().equals(roleId))
					return role;
			}
			return null;
		} else
			return null;
	}

	/**
	 * Null input returns null; any other URL must end in a UUID segment, or the failure is
	 * rethrown unchecked.
	 */
	public IJAFProjectArea getProjectArea(String projectContextUrl) {
		if (projectContextUrl == null)
			return null;
		try {
			URIUtil.ParsedURI uri = URIUtil.parse(projectContextUrl);
			IProjectAreaHandle projectAreaHandel = (IProjectAreaHandle) com.ibm.team.process.common.IProjectArea.ITEM_TYPE
					.createItemHandle(UUID.valueOf(uri.toLastSegment()), null);

			IProjectArea area = (IProjectArea) ServiceManager.getService(this,
					IRepositoryItemService.class).fetchItem(
							projectAreaHandel, IRepositoryItemService.COMPLETE);

			return create(area);
		} catch (Exception e) {
			throw Throwables.propagate(e);
		}
	}

	public IProcessArea getProcessArea(String contextUri) {
		// Example: for "/repo/project-areas/A1" the text after the first "/" of the match is
		// "project-areas/A1", giving two segments and UUID A1;
		// "/repo/project-areas/A1/team-areas/T1" gives four segments and fetches team area T1.
		int index = contextUri.indexOf("/project-areas/");
		// The marker must not start the string, and any other segment count, or no marker, ends in
		// the runtime exception below.
		if(index > 0) {
			String relativeUrl = contextUri.substring(index+1);
			String[] segments = relativeUrl.split("/");
			if(segments.length == 2) {// /repo/project-areas/<uuid>
				String uuid = segments[1];
				IProjectAreaHandle handle = (IProjectAreaHandle)IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(uuid), null);
				return fetchItem(handle);
			} else if(segments.length == 4) {// /repo/project-areas/<proj-uuid>/team-areas/<team-uuid>
				String uuid = segments[3];
				ITeamAreaHandle handle = (ITeamAreaHandle)ITeamArea.ITEM_TYPE.createItemHandle(UUID.valueOf(uuid), null);
				return fetchItem(handle);
			}
		}
		throw new RuntimeException(NLS.bind("Invalid process area specified: {0}", contextUri));
	}

	@SuppressWarnings("unchecked")
	private <T> T fetchItem(IItemHandle handle) {
		try {
			// The unchecked cast means the caller's expected type is only checked when the result
			// is used.
			return (T)ServiceManager.getService(this, IRepositoryItemService.class).fetchItem(handle, IRepositoryItemService.COMPLETE);
		} catch (TeamRepositoryException e) {
			throw Throwables.propagate(e);
		}
	}

	/**
	 * Same result as getAllProjectAreas: non-archived areas, listed as admin.
	 */
	public List<IJAFProjectArea> getProjectAreas() {
		return getAllProjectAreas();
	}

	@Override
	public List<String> getAllProjectAreaURIs() {


		// Lists.transform returns a lazy view, so each URI is computed again every time an element
		// is read.
		List<IProjectArea> projects = getAllProjectAreasAdmin(createArchiveFilter(false));
		List<String> jfsareas = Lists.transform(projects, new Function<IProjectArea, String>() {
			public String apply(IProjectArea input) {
				try{
					IProcessServerService pss = (IProcessServerService) ServiceManager
							.getService(this, IProcessServerService.class);
					return pss.getURIForProcessArea(input.getProjectArea());
				}catch (Exception e) {
					throw Throwables.propagate(e);
				}
			}
		});
		return jfsareas;
	}

	@Override
	public List<IJAFProjectArea> getAllProjectAreas() {


		// Lists only non-archived areas, queried as admin so that areas the caller cannot see are
		// included too.
		List<IProjectArea> projects = getAllProjectAreasAdmin(createArchiveFilter(false));
		List<IJAFProjectArea> jfsareas = Lists.transform(projects, new Function<IProjectArea, IJAFProjectArea>() {
			public IJAFProjectArea apply(IProjectArea input) {
				return create(input);
			}
		});
		return jfsareas;
	}

	private List<IProjectArea> getAllProjectAreasAdmin(final IItemQuery query) {
		// Runs the paged query with admin rights; read access checks of the current user do not
		// limit the result.
		List<IProjectArea> areas = TeamServiceContextUtil.runAsAdmin(new ITransactionRunnable<List<IProjectArea>>()  {

			@Override
			public List<IProjectArea> run() throws TeamRepositoryException {
				return getAllProjectAreas(query);
			}
		});
		return areas;
	}

	private IItemQuery createArchiveFilter(boolean archived) {

		BaseProjectAreaQueryModel.ProjectAreaQueryModel model = BaseProjectAreaQueryModel.ProjectAreaQueryModel.ROOT;

		IItemQuery itemQuery = IItemQuery.FACTORY.newInstance(model);
		// Passing true adds no filter at all, so the query returns archived and non-archived areas
		// alike.
		if(!archived) {
			itemQuery.filter(model.projectArea().archived()._eq(Boolean.FALSE));
		}
		return itemQuery;
	}

	private IItemQuery createUserIdfilter(String userId) {


		BaseProjectAreaQueryModel.ProjectAreaQueryModel model = BaseProjectAreaQueryModel.ProjectAreaQueryModel.ROOT;

		IItemQuery itemQuery = IItemQuery.FACTORY.newInstance(model);
		// Matches areas where the user is among the contributors; archived areas are not filtered
		// out.
		itemQuery.filter(model.projectArea().contributors().userId()._eq(userId));
		return itemQuery;
	}

	/**
	 * Runs the query in pages of QUERY_PAGE_SIZE and fetches the complete item for every handle,
	 * in result order; no results give an empty list.
	 */
	private List<IProjectArea> getAllProjectAreas(IItemQuery query) {
		try {
			List<IProjectArea> projectAreas = Lists.newArrayList();

			IQueryService queryService = (IQueryService) ServiceManager.getService(this,IQueryService.class);
			IItemQueryPage queryPage = queryService.queryItems(query,IQueryService.EMPTY_PARAMETERS, QUERY_PAGE_SIZE);
			if (queryPage.getResultSize() > 0) {
				IRepositoryItemService service = (IRepositoryItemService) ServiceManager.getService(this,IRepositoryItemService.class);
				List handles = queryPage.getItemHandles();
				IItemServiceIterator areaIterator = ItemServiceIteratorFactory.INSTANCE
				.createFetchItemsIterator(service,(IItemHandle[]) handles.toArray(new IItemHandle[handles.size()]), IRepositoryItemService.COMPLETE);
				while (areaIterator.hasNext()) {
					projectAreas.add((IProjectArea) areaIterator.next());
				}

				// Every following page is fetched with the token and start position of the one
				// before, so all results are collected, not just the first 100.
				while (queryPage.hasNext()) {
					queryPage = (IItemQueryPage) ServiceManager.getService(this, IQueryService.class).fetchPage(queryPage.getToken(),queryPage.getNextStartPosition(), QUERY_PAGE_SIZE);
					handles = queryPage.getItemHandles();
					areaIterator = ItemServiceIteratorFactory.INSTANCE.createFetchItemsIterator(service,(IItemHandle[]) handles.toArray(new IItemHandle[handles.size()]), IRepositoryItemService.COMPLETE);
					while (areaIterator.hasNext()) {
						projectAreas.add((IProjectArea) areaIterator.next());					
					}
				}
				return projectAreas;
			} else {
				return projectAreas;
			}
		} catch (TeamRepositoryException e) {
			throw Throwables.propagate(e);
		}

	}

	public IJAFProjectArea create(IProjectArea area) {
		return new JAFBackedProjectArea(area);
	}

	public List<IJAFProjectArea> getProjectAreasIncludeArchived(
			InternalHttpExecutionContext context) throws Exception {

		// With the filter flag true no filter is applied, so archived areas are included; the
		// context argument is not read.
		List<IProjectArea> projects = getAllProjectAreasAdmin(createArchiveFilter(true));
		List<IJAFProjectArea> jfsareas = Lists.transform(projects, new Function<IProjectArea, IJAFProjectArea>() {
			public IJAFProjectArea apply(IProjectArea input) {
				return create(input);
			}
		});
		return jfsareas;
	}

	public List<IJAFProjectArea> getProjectAreasForCurrentUser()
	throws Exception {

		// Runs as admin but keeps only areas whose contributors include the current user id.
		List<IProjectArea> projects = getAllProjectAreasAdmin(createUserIdfilter(Member.currentMember().getUserId()));
		List<IJAFProjectArea> jfsareas = Lists.transform(projects, new Function<IProjectArea, IJAFProjectArea>() {
			public IJAFProjectArea apply(IProjectArea input) {
				return create(input);
			}
		});
		return jfsareas;
	}

	public List<IJAFProjectArea> getAllAccessibleProjectAreasForCurrentUser()
	throws Exception {

		// Called without runAsAdmin, so the query runs in the caller's own context rather than
		// with admin rights.
		List<IProjectArea> projects = getAllProjectAreas(createArchiveFilter(false));
		List<IJAFProjectArea> jfsareas = Lists.transform(projects, new Function<IProjectArea, IJAFProjectArea>() {
			public IJAFProjectArea apply(IProjectArea input) {
				return create(input);
			}
		});
		return jfsareas;

	}




	public String getProjectForResource(final String resourceURI, final InternalHttpExecutionContext context) throws InvalidQuerySyntax, IOException {
		return getProjectForResource(resourceURI, context.getRestParams());
	}

	/**
	 * Returns the project context for the supplied resource uri, either by checking for an existing cache entry
	 * or by looking up the resource content in the repository.
	 */
	public String getProjectForResource(final String resourceURI, RestParams params)
	{
		// Order of lookup: cache entry, then the params' project context, then either a storage
		// check followed by a describe query, or a model stored in the params as user data.
		Preconditions.checkNotNull(resourceURI, "resourceURI can't be null");

		String contextUrl = null;

		PerfLog perf = PerfLog.getInstanceWithProfiling(vvclogger, "getProjectForResource"); //$NON-NLS-N$

		// first try the cache
		IMultiFetchCacheService service = (IMultiFetchCacheService)Activator.getInstance().getService(IMultiFetchCacheService.class);
		ICacheType cacheType = MultiFetchCacheType.INSTANCE;

		IAggregateCacheEntry cacheEntry =  service.getCacheEntry(cacheType, resourceURI, params);
		InputStream inputStream = null;
		if (cacheEntry != null) {
			// The cached value is only the inner part of the resource's RDF description, so it is
			// wrapped in the RDF start and end text, with the escaped resource URI, to form a
			// document DescribeResults can parse.
			StringBuffer indices = new StringBuffer();
			indices.append(MultiFetchServiceInternal.RDF_XML_Start);

			indices.append(MultiFetchServiceInternal.RDF_DESC_XML_Start_1);
			indices.append(ServiceBase.escapeStringForXML(resourceURI)); 
			indices.append(MultiFetchServiceInternal.RDF_DESC_XML_End_1);
			indices.append((String)((Map)cacheEntry.getContents()).get(resourceURI));
			indices.append(MultiFetchServiceInternal.RDF_DESC_XML_End_2);

			indices.append(MultiFetchServiceInternal.RDF_XML_End);

			inputStream = new ByteArrayInputStream(indices.toString().getBytes(Charsets.UTF_8));
			DescribeResults parser = new DescribeResults(inputStream);

			DescribeResult describeResult = (DescribeResult)parser.getDescribeResultMap().get(resourceURI);
			if (describeResult != null)
			{
				DescribeEntry resourceContext = (DescribeEntry)describeResult.getFirstDescribeEntry("resourceContext");
				if (resourceContext != null)
				{
					contextUrl = resourceContext.getValue();
				}
			}
		}

		if (contextUrl == null) {
			// A project context already on the request is used only when the cache gave none.
			contextUrl = params.getProjectContext();
		}

		// If the project context is still null, do the query
		if (contextUrl == null)
		{
			// Without user data for this resource, the project context comes from the repository;
			// with it, the stored model is read instead.
			if (params.getUserData(resourceURI) == null)
			{
				IServiceResponse jfsResponse = null;
				try {
					IRRSResourceMapping resourceMapping = RequestUtils.getResourceMapping(Activator.getInstance(), resourceURI);

					String storageAreaUrl = resourceMapping.getJFSStorageAreaResourceUrl();

					StorageParams restParams = params.init(new StorageParams());
					restParams.setURI(storageAreaUrl);
					// A CHECK request on the resource's storage URL returns headers that can
					// include the project context.
					IServiceRequest jfsGetRequest = IStorageService.CHECK.create(restParams);
					jfsResponse = jfsGetRequest.execute();

					contextUrl = jfsResponse.getProjectContext();
				} catch (Exception e){
					// A failed check is logged at debug level only and the describe query below
					// runs next.
					logger.debug("CRRRS4122E  Error in HEAD request to determine project context. Falling back to DESCRIBE ", e); //$NON-NLS-N$
				}

				if(contextUrl == null) {
					try
					{
						// A resource the describe query cannot find leaves the context null
						// instead of raising an error.
						contextUrl = QueryServiceUtil.describe(resourceURI, params.copy(new QueryParams())).getFirstResultValue("resourceContext");
					}
					catch (NotFoundException e) {}

				}
			} else
			{
				// The user data under the resource URI is cast to a model that must hold a
				// resourceContext statement for the resource.
				Model model = (Model)params.getUserData(resourceURI);

				Resource resource = model.getResource(resourceURI);
				Statement resourceContextStmt = model.getProperty(resource, JFSFoundationVocabulary.resourceContext);
				contextUrl = resourceContextStmt.getObject().toString();
			}
		}

		// Example: a context ending in "/_PUBLIC_CONTEXT" is turned into null, so such resources
		// report no project.
		if(contextUrl != null && contextUrl.endsWith("/" + PUBLIC_CONTEXT_SUFFIX))
			contextUrl = null;

		// The timing records the resolved context and whether resolution failed.
		perf.endTiming(contextUrl, contextUrl == null);
		return contextUrl;
	}

	/**
	 * Determines whether the current user is registered in the project template user cache for the given url,
	 * i.e. whether the operation runs as part of a project template operation.
	 * @param params
	 * @param targetStorageResourceUrl the url to look up in the project template user cache
	 */
	public boolean isOperationInContextOfProjectTemplateOperation(RestParams params, String targetStorageResourceUrl)
	{
		// Same check as the other overload; params is not read, and any failure gives false.
		boolean inContextOfProjectTemplate = false;
		try
		{
			String currentUser = getCurrentUser();
			if(currentUser != null)
			{
				IProjectTemplateUserService userService = (IProjectTemplateUserService)Activator.getInstance().getService(IProjectTemplateUserService.class);
				inContextOfProjectTemplate = userService.isUserInCache(targetStorageResourceUrl, currentUser);
			}
		}
		catch(Exception e)
		{
			logger.debug(NLS.bind(((ServerMessages) RRSNLS.getNLS(ServerMessages.class)).ProjectArea_CreationInProjectTemplateContext_Error, e));
		}

		return inContextOfProjectTemplate;
	}

	/**
	 * Returns the user URL for the currently logged in user.
	 * @return String the User URL for the current logged in user
	 */
	public String getCurrentUser()
	{
		// A missing user id fails with a NullPointerException; a failure turning it into a URI is
		// rethrown unchecked.
		String userid = TeamServiceContext.getCurrent().getUserid();
		Preconditions.checkNotNull(userid, "userId must not be null");
		try
		{
			return ((IContributorService)ServiceManager.getService(this, IContributorService.class)).getURIForUserId(userid);
		}
		catch(TeamRepositoryException e)
		{
			throw Throwables.propagate(e);
		}
	}



	@Override
	public ApplyProjectTemplateTask createApplyTemplateTask(String projectUrl,String configurationTemplateUrl,
			String projectTemplateUrl) {
		// Public callers get a task with no latch.
		return createApplyTemplateTask(null, projectUrl, configurationTemplateUrl, projectTemplateUrl);
	}

	private ApplyProjectTemplateTask createApplyTemplateTask(CountDownLatch latch, String projectUrl,String configurationTemplateUrl,
			String projectTemplateUrl) {
		// The applicant model is built from the project URL and handed to the task with the
		// template and configuration URLs.
		ProjectTemplateApplicant applicant = new ProjectTemplateApplicant(projectUrl);
		return new ApplyProjectTemplateTask(applicant.getModel(), projectTemplateUrl,
				projectUrl, configurationTemplateUrl, latch);
	}

	/**
	 * Every list method queries the repository on each call, so this class holds no list state to
	 * clear.
	 */
	@Override
	public void invalidateProjectAreasCache() {
		// nothing to cache yet
	}

	@Override
	public String createConfigurationForProject(ProjectInitParams params) {
		// step 1 : create the default VVC configuration for the project
		ConfigurationParams p = new ConfigurationParams();
		// Example: a project context ending in "/project-areas/A1" gives contextId "A1", which
		// must parse as a UUID to become the parent component.
		String contextId = params.getProjectContext().substring(params.getProjectContext().lastIndexOf("/")+1);
		p.setParentComponentUUID(UUID.valueOf(contextId));
		p.setConfigurationTitle(params.getProjectName());
		p.setConfigurationDescription(""); //$NON-NLS-N$

		IConfigurationCacheService configurationService = (IConfigurationCacheService)Activator.getInstance().getService(IConfigurationCacheService.class);
		// The configuration is created through the cached configuration service, whose URI is
		// returned and also linked as the default below.
		String configurationUri = configurationService.create(p);

		// step 2: link the configuration as the project's default configuration
		setDefaultVvcConfiguration(params.getProjectContext(), configurationUri);
		return configurationUri;
	}

	
	/**
	 * Stores the link from the project to its default configuration, replacing an existing link on conflict.
	 */
	public void setDefaultVvcConfiguration(String projectContextUri, String defaultProjectConfigurationUri){

		// Builds a one-statement RDF model linking the resource being created to the default
		// configuration.
		Model model = RRMModel.initialiseRRMModel(new XmlNamespaces[] {XmlNamespaces.RRS30});

		Property DEFAULT_CONFIGURATION_SPACE = model.createProperty(XmlNamespaces.RRS30.getURL(), "defaultProjectConfiguration");  //$NON-NLS-N$

		// The empty URI stands for the document itself, so the statement is about the link
		// resource that storage creates.
		Resource res = model.createResource("");
		res.addProperty(DEFAULT_CONFIGURATION_SPACE, model.createResource(defaultProjectConfigurationUri));	

		// The project's last URL segment names the link resource, so each project has at most one
		// such link.
		String name = URIUtil.parse(projectContextUri).toLastSegment();

		ConfigurationParams p = new ConfigurationParams();
		p.setContentType(HttpContentTypes.RdfXml.getMimeType());
		p.setProjectContext(projectContextUri);
		p.setModel(model);
		p.setName(name);

		p.setURI(RRCConstants.Service.VvcDefaultProjectConfiguration.getServiceURI());

		// Create is retried until it succeeds; on a conflict the existing link of this name is
		// deleted with a preauthorized user first, so the new configuration replaces the old one.
		boolean conflict = true;
		while (conflict) {
			IServiceRequest create = IStorageService.CREATE.create(p);
			try {
				IServiceResponse response = create.execute();
				conflict = false;
				if(logger.isDebugEnabled()){
					StringBuilder msg = new StringBuilder();
					msg.append("[CREATED PROJECT <> DEFAULT CONFIG LINK] RM Config Resource: <"); 
					msg.append(response.getURI()).append(">"); 
					logger.debug(msg);
				}
			} catch (ConflictException e) {
				conflict = true;
				IStorageService.DELETE.create(new StorageParams().setPreauthorizedUser().setURI(RRCConstants.Service.VvcDefaultProjectConfiguration.getServiceURI().getRRSFrontingResourceUrl()+"/"+name)).execute();
			} catch (Exception e) {
				logger.error("[ERROR CREATING PROJECT <> DEFAULT CONFIG LINK]"+e.getMessage(), e); //$NON-NLS-N$
				// Throwables.propagate always throws, so any failure other than a conflict leaves
				// the loop with an unchecked exception after logging.
				Throwables.propagate(e);
			}
		}

	}



	/**
	 * Checks if cm is enabled for a project.
	 * @param processAreaUrl not the accurate term. It is the project area url.
	 * @return true if cm is enabled else false.
	 */
	public static boolean isCMEnabled(String processAreaUrl) {

		// Null or blank URLs are treated as not enabled without asking the service.
		if (CharUtil.isNullOrBlank(processAreaUrl)) {
			return false;
		}

		ICmStateService cmService = (ICmStateService)Activator.getInstance().getService(ICmStateService.class);
		// The state is asked for with only the project context set on fresh params.
		RestParams p = new RestParams();
		p.setProjectContext(processAreaUrl);
		return cmService.getCmState(p);
	}
}
