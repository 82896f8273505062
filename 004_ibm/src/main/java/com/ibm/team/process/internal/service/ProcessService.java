package com.ibm.team.process.internal.service;
import com.ibm.team.process.common.IDevelopmentLine;
import com.ibm.team.process.common.IDevelopmentLineHandle;
import com.ibm.team.process.common.IIteration;
import com.ibm.team.process.common.IIterationType;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAttachment;
import com.ibm.team.process.common.IProcessAttachmentHandle;
import com.ibm.team.process.common.IProcessContainer;
import com.ibm.team.process.common.IProcessContainerHandle;
import com.ibm.team.process.common.IProcessItem;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.IProjectLink;
import com.ibm.team.process.common.IProjectLinkHandle;
import com.ibm.team.process.common.IReadAccessList;
import com.ibm.team.process.common.IReadAccessListHandle;
import com.ibm.team.process.common.service.ProcessDataValidationException;
import com.ibm.team.process.internal.common.service.IProcessService;
import com.ibm.team.process.internal.common.util.ProcessModelCache;
import com.ibm.team.process.internal.service.rest.IServiceContext;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.common.IFetchResult;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IDistributedOperationService;
import com.ibm.team.repository.service.IRepositoryItemService;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import org.eclipse.osgi.util.NLS;
import com.ibm.team.process.common.IIterationHandle;
import com.ibm.team.process.common.IIterationTypeHandle;
import com.ibm.team.process.common.IProcessDefinition;
import com.ibm.team.process.common.ProcessCommon;
import com.ibm.team.process.common.advice.IItemsResponse;
import com.ibm.team.process.internal.common.ItemHandleAwareHashSet;
import com.ibm.team.process.internal.common.util.ProcessDefinitionUtil;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IItemServiceIterator;
import com.ibm.team.repository.service.ItemServiceIteratorFactory;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import org.eclipse.emf.ecore.util.EcoreUtil;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.common.advice.AdvisableOperation;
import com.ibm.team.process.common.advice.IOperationReport;
import com.ibm.team.process.common.advice.ProcessRunnable;
import com.ibm.team.process.common.advice.TeamOperationCanceledException;
import com.ibm.team.process.internal.common.ProjectArea;
import com.ibm.team.process.internal.common.enterprise.IProcessProvider;
import com.ibm.team.process.internal.service.util.ApplicationVisibilityUtil;
import com.ibm.team.process.service.listener.ProjectAreaChange;
import com.ibm.team.process.service.listener.ProjectAreaChangeEObject;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.jts.auth.IApplicationContextService;
import java.util.Collection;
import java.util.Collections;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.ecore.EObject;
import com.ibm.team.process.common.IProcessItemHandle;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.process.common.ITeamAreaHierarchy;
import com.ibm.team.process.common.advice.IProcessReport;
import com.ibm.team.process.common.advice.IReportInfo;
import com.ibm.team.process.internal.common.IProcessProviderCacheItem;
import com.ibm.team.process.internal.common.Iteration;
import com.ibm.team.process.internal.common.ProcessDefinition;
import com.ibm.team.process.internal.common.advice.AdvicePackage;
import com.ibm.team.process.internal.common.advice.OperationReport;
import com.ibm.team.process.internal.common.advice.ProcessReport;
import com.ibm.team.process.internal.common.advice.ReportInfo;
import com.ibm.team.process.internal.common.advice.runtime.OperationAdviceManager;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.ILicenseService;
import com.ibm.team.repository.common.LicenseNotGrantedException;
import com.ibm.team.repository.common.service.IContextManagerService;
import com.ibm.team.repository.common.service.IPermissionService;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.repository.service.internal.permission.read.IInternalContextManagerService;
import java.sql.Timestamp;
import org.eclipse.core.runtime.IStatus;
import com.ibm.team.process.common.IAccessGroup;
import com.ibm.team.process.common.IProcessDefinitionHandle;
import com.ibm.team.process.internal.common.ProcessArea;
import com.ibm.team.process.internal.common.ProcessProviderCacheItem;
import com.ibm.team.process.internal.common.ProjectLink;
import com.ibm.team.process.internal.common.query.BaseProjectAreaQueryModel;
import com.ibm.team.process.internal.service.enterprise.RegisterRemoteProcessConsumerTask;
import com.ibm.team.process.internal.service.merge.ProcessSpecificationMerger;
import com.ibm.team.repository.common.IReconcileReport;
import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.repository.common.model.Auditable;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.service.IQueryService;
import java.util.Map;
import com.ibm.team.process.internal.service.enterprise.RemoteEnterpriseProcessUpdater;
import com.ibm.team.process.internal.service.util.ProcessMergeLogUtil;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.LineDelimiter;
import com.ibm.team.repository.common.model.ReconcileKind;
import com.ibm.team.repository.common.model.ReconcileReport;
import com.ibm.team.repository.common.model.RepositoryFactory;
import com.ibm.team.repository.common.utils.HashCode;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import com.ibm.team.jfs.app.distributed.SerializeableSerializer;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IRole;
import com.ibm.team.process.internal.common.ProcessPackage;
import com.ibm.team.process.internal.common.TeamDataRecord;
import com.ibm.team.repository.common.IChangeEvent;
import com.ibm.team.repository.common.RetryableDatabaseException;
import com.ibm.team.repository.common.service.IChangeEventService;
import com.ibm.team.repository.service.ISecurityOptionsService;
import com.ibm.team.repository.service.ITransactionService;
import com.ibm.team.repository.service.NameValidationUtil;
import com.ibm.team.process.common.IItemChangeReport;
import com.ibm.team.process.internal.common.IProcessProviderCacheItemHandle;
import com.ibm.team.process.internal.common.query.BaseProcessDefinitionQueryModel;
import com.ibm.team.process.internal.common.service.IProcessDefinitionDeleteParticipantService;
import com.ibm.team.process.service.IServerProcess;
import com.ibm.team.repository.common.query.ast.IItemHandleInputArg;
import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import java.net.URI;
import java.util.StringTokenizer;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.ISafeRunnable;
import org.eclipse.core.runtime.SafeRunner;
import com.ibm.team.process.common.advice.IObjectsResponse;
import com.ibm.team.process.common.advice.IOperationConfigurationInfo;
import com.ibm.team.process.internal.common.CurrentIterationInfo;
import com.ibm.team.process.internal.common.DevelopmentLine;
import com.ibm.team.process.internal.common.InvitationUtils;
import com.ibm.team.process.internal.common.IterationType;
import com.ibm.team.process.internal.common.TeamArea;
import com.ibm.team.process.internal.common.query.BaseProcessAttachmentQueryModel;
import com.ibm.team.process.internal.common.service.IProcessExtensionData;
import com.ibm.team.jfs.app.discovery.utils.RootServicesUtil;
import com.ibm.team.jfs.app.friendsconfig.FriendsConfig;
import com.ibm.team.jfs.app.friendsconfig.IFriend;
import com.ibm.team.process.internal.common.advice.ConfigurationElement;
import com.ibm.team.process.internal.common.query.BaseProcessAreaQueryModel;
import com.ibm.team.process.internal.common.query.BaseTeamAreaQueryModel;
import com.ibm.team.process.internal.common.rest.representations.security.OperationActionsRepresentation;
import com.ibm.team.process.internal.common.rest.representations.security.OperationCategoriesRepresentation;
import com.ibm.team.process.internal.common.rest.representations.security.OperationDeclarationRepresentation;
import com.ibm.team.process.internal.common.rest.representations.security.OperationDeclarationsRepresentation;
import com.ibm.team.process.internal.service.util.PublicProcessAreaURIHelper;
import com.ibm.team.repository.common.transport.ITeamServiceContext;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.internal.registry.ClientLocalizingExtensionRegistry;
import com.ibm.team.repository.service.oauth.IAuthenticatingClientService;
import com.ibm.team.repository.service.oauth.IClientResponse;
import java.util.Arrays;
import java.util.Locale;
import javax.servlet.http.HttpServletRequest;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Status;
import com.ibm.team.process.internal.common.ProcessChangeEventCheck;
import com.ibm.team.process.internal.common.ProcessChangeEventCheckHandle;
import com.ibm.team.process.internal.common.query.BaseProcessChangeEventCheckQueryModel;
import com.ibm.team.process.internal.common.service.MailServiceNotConfiguredException;
import com.ibm.team.process.internal.service.configdata.TeamInvitationPredefinedVariablesUtil;
import com.ibm.team.repository.common.IChangeEventHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.model.query.BaseChangeEventQueryModel;
import com.ibm.team.repository.service.IMailerService;
import javax.mail.MessagingException;
import com.ibm.team.process.internal.common.advice.OperationAreaInfo;
import com.ibm.team.process.internal.common.advice.OperationConfigurationInfo;
import com.ibm.team.process.internal.service.updater.ProjectAreaUpdateServiceContext;
import com.ibm.team.process.internal.service.updater.registry.IProjectAreaUpdaterDescriptor;
import com.ibm.team.process.internal.service.updater.registry.ProjectAreaUpdaterRegistry;
import com.ibm.team.process.service.IProcessDefinitionCreator;
import com.ibm.team.process.service.updater.AbstractProjectAreaUpdater;
import com.ibm.team.process.service.updater.IProjectAreaUpdateServiceContext;
import com.ibm.team.repository.common.ILicenseAdminService;
import com.ibm.team.repository.common.IServerLicenseType;
import com.ibm.team.repository.common.model.query.BaseContributorQueryModel;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.service.IDataQueryResult;
import com.ibm.team.repository.service.MailSender;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import org.eclipse.core.runtime.NullProgressMonitor;
import com.ibm.team.jfs.app.http.JfsHttpException;
import com.ibm.team.process.internal.common.model.settings.ProcessConfigurationElement;
import com.ibm.team.process.internal.common.model.specification.ConfigurationDataElement;
import com.ibm.team.process.internal.common.rest.representations.admin.ProjectAreaNotificationRepresentation;
import com.ibm.team.process.internal.service.admin.resources.TeamAreaResource;
import com.ibm.team.repository.common.json.JSONObject;
import java.util.Comparator;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import com.ibm.team.process.service.ITeamInvitationGenerator;
import com.ibm.team.repository.common.query.IDataQueryPage;
import com.ibm.team.repository.service.ITimeService;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.Platform;
import com.ibm.team.process.internal.common.ItemHandleAwareHashMap;
import com.ibm.team.process.internal.common.query.BaseIterationQueryModel;
import com.ibm.team.process.internal.service.admin.resources.IterationResource;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.model.PLEEnablementState;
import com.ibm.team.repository.service.internal.vvc.IInternalConfigurationManagementService;
import org.eclipse.core.runtime.IExtension;

/**
 * Service for process items: project and team areas, process definitions, development lines and
 * server processes. Every delete here records the deleted item in the caller's change report.
 */
/**
 * Validates saved process items by checking each reference in both directions: the child must
 * point to its owner, and the owner must list the child.
 */
public class ProcessService extends AbstractService implements IProcessService, IProcessServerService, IServiceContext, IProcessInternalServerService, IProjectAreaExtendedChangeService {

	private final static String ID_SAVE_TEMPLATE_OPERATION = "com.ibm.team.process.server.saveProcessTemplate"; //$NON-NLS-1$

	private static final String PROJECTAREA_INIT_SERVICE = "projectAreaInitService";

	public static final List fgProcessChangeEventCategories;

	private static final int EVENT_QUERY_PAGE_SIZE = 100;
	private static final int TEAM_AREAS_QUERY_PAGE_SIZE = 100;
	private static final int PROCESS_PROVIDER_QUERY_PAGE_SIZE = 100;
	private static final int NUMBER_OF_RETRIES = 5;
	
	private ProcessModelCache fModelCache;

	/**
	 * A distributed value, shared between the cluster peers, that holds the recently changed project areas.
	 */
	/**
	 * Entries have the form "projectUUID|stateUUID|millis", with the project first so readers can
	 * split on the first "|" and cleaners on the last.
	 */
	private IDistributedOperationService.IDistributedValue<ArrayList<String>> fGlobalCacheForRecentlyChangedProjects;
	/**
	 * Keyed by project UUID; the value is "stateUUID|millis", the same shape that
	 * getRecentlyChangedProjectAreas compares after the project id.
	 */
	private IDistributedOperationService.IDistributedValue<HashMap<String, String>> fGlobalCacheForRecentlyChangedProjectsExtended;

	private static final String SEPARATOR_VERTICAL_LINE = "|"; //$NON-NLS-1$
	private static final int MAX_TIMES_TRY_TO_UPDATE_GLOBAL_CACHE = 5;
	private static final int INTERVAL_TRY_TO_UPDATE_GLOBAL_CACHE = 500;
	private static final String TEAM_INVITATION_CONFIGURATION_DATA_ID = "com.ibm.team.process.service.configurationData.teamInvitation"; //$NON-NLS-1$
	private static final String[] PROJECTAREAPROPERTY;

	static {
		fgProcessChangeEventCategories = new ArrayList();
		fgProcessChangeEventCategories.add("com.ibm.team.process.service.processCustomizationChanged"); //$NON-NLS-1$
		fgProcessChangeEventCategories.add("com.ibm.team.process.service.processSpecificationChanged"); //$NON-NLS-1$
		fgProcessChangeEventCategories.add("com.ibm.team.process.service.currentIterationChanged"); //$NON-NLS-1$
		fgProcessChangeEventCategories.add("com.ibm.team.process.service.projectAreaCreated"); //$NON-NLS-1$
		fgProcessChangeEventCategories.add("com.ibm.team.process.service.projectAreaDeleted"); //$NON-NLS-1$
		fgProcessChangeEventCategories.add("com.ibm.team.process.service.teamAreaCreated"); //$NON-NLS-1$
		fgProcessChangeEventCategories.add("com.ibm.team.process.service.teamAreaDeleted"); //$NON-NLS-1$
		fgProcessChangeEventCategories.add("com.ibm.team.process.service.membershipChanged"); //$NON-NLS-1$
		fgProcessChangeEventCategories.add("com.ibm.team.process.service.accessControlChanged"); //$NON-NLS-1$
		fgProcessChangeEventCategories.add("com.ibm.team.process.service.accessControlListChanged"); //$NON-NLS-1$
		fgProcessChangeEventCategories.add("com.ibm.team.process.service.serviceProviderChanged"); //$NON-NLS-1$
		fgProcessChangeEventCategories.add("com.ibm.team.process.service.commonPropertiesChanged"); //$NON-NLS-1$
		fgProcessChangeEventCategories.add("com.ibm.team.process.service.processAreaArchivedChanged"); //$NON-NLS-1$
		PROJECTAREAPROPERTY = new String[] { "projectArea" }; //$NON-NLS-1$
	}

	/**
	 * Containers have all their listed attachments checked, and lone attachments are checked
	 * against their container. Other item types pass through.
	 */
	protected void validateAttachments(IProcessItem[] savedItems) throws TeamRepositoryException {
		// validate all attachments first
		for (int i = 0; i < savedItems.length; i++) {
			IProcessItem item = savedItems[i];
			if (item instanceof IProcessContainer) {
				validateContainerAttachments ((IProcessContainer) item);
			} else if (item instanceof IProcessAttachment) {
				validateAttachment ((IProcessAttachment) item);
			}
		}
	}


	/**
	 * Project areas have all their links checked, and lone links are checked against their area.
	 */
	private void validateProjectLinks(IProcessItem[] savedItems) throws TeamRepositoryException {
		// validate all project links
		for (int i = 0; i < savedItems.length; i++) {
			IProcessItem item = savedItems[i];
			if (item instanceof IProjectArea) {
				validateProjectLinks ((IProjectArea) item);
			} else if (item instanceof IProjectLink) {
				validateProjectLink ((IProjectLink) item);
			}
		}
	}
	
	/**
	 * Keeps the area-to-read-access-list link consistent in both directions. A project area
	 * without a list is accepted.
	 */
	protected void validateReadAccessLists(IProcessItem[] savedItems) throws TeamRepositoryException {
		IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);

		for (int i = 0; i < savedItems.length; i++) {
			IProcessItem item = savedItems[i];
			if (item instanceof IProjectArea) {
				// validate that the read access list (if given) belongs to this project area
				IReadAccessListHandle listHandle = ((IProjectArea) item).getReadAccessList();
				if (listHandle != null) {
					IReadAccessList accessList = null;
					try {
						// A list that cannot be found or read turns into a validation error naming
						// the area, not an access error.
						accessList = (IReadAccessList) itemService.fetchItem(listHandle, IRepositoryItemService.COMPLETE);
					} catch (ItemNotFoundException e) {
						throw new ProcessDataValidationException(
								NLS.bind(Messages.getClientString("ProcessService.183"), item.getName())); //$NON-NLS-1$
					} catch (PermissionDeniedException e) {
						throw new ProcessDataValidationException(
								NLS.bind(Messages.getClientString("ProcessService.184"), item.getName())); //$NON-NLS-1$
					}
					// The list must belong to this area. A list owned by another area is rejected
					// even when it can be fetched.
					if (!item.sameItemId(accessList.getProjectArea())) {
						throw new ProcessDataValidationException(
								NLS.bind(Messages.getClientString("ProcessService.185"), item.getName())); //$NON-NLS-1$
					}
				}
			} else if (item instanceof IReadAccessList) {
				// validate that the project area linked to the read access list points back to this read access list
				IProjectArea projectArea;
				try {
					projectArea = (IProjectArea) itemService.fetchItem(((IReadAccessList) item).getProjectArea(), IRepositoryItemService.COMPLETE);
				} catch (ItemNotFoundException e) {
					throw new ProcessDataValidationException(Messages.getClientString("ProcessService.186")); //$NON-NLS-1$
				} catch (PermissionDeniedException e) {
					throw new ProcessDataValidationException(Messages.getClientString("ProcessService.187")); //$NON-NLS-1$
				}
	
				// Reverse check: the owning area must name this list as its read access list. A
				// list whose area points elsewhere is rejected.
				if (!item.sameItemId(projectArea.getReadAccessList())) {
					throw new ProcessDataValidationException(
							NLS.bind(Messages.getClientString("ProcessService.188"), projectArea.getName())); //$NON-NLS-1$
				}
			}
		}
	}


	/**
	 * Checks one attachment from its own side. It must have a container, the container must be
	 * readable, and the container must list it.
	 */
	private void validateAttachment(IProcessAttachment attachment) throws TeamRepositoryException {		
		IRepositoryItemService service = (IRepositoryItemService) getService(IRepositoryItemService.class);
		IProcessContainerHandle containerHandle = attachment.getProcessContainer();
		if (containerHandle == null) {
			throw new ProcessDataValidationException(
					NLS.bind(Messages.getClientString("ProcessService.0"), attachment.getPath())); //$NON-NLS-1$
		}

		IProcessContainer container = null;		
		// Not-found becomes a validation error, but a denied read is rethrown as
		// PermissionDeniedException. Callers can then tell bad data apart from missing rights.
		try {
			container = (IProcessContainer) service.fetchItem(containerHandle, IRepositoryItemService.COMPLETE);
		} catch (ItemNotFoundException e) {
			throw new ProcessDataValidationException(
					NLS.bind(Messages.getClientString("ProcessService.133"), attachment.getPath())); //$NON-NLS-1$
		} catch (PermissionDeniedException e) {
			// that should not happen at this stage
			throw new PermissionDeniedException(
					NLS.bind(Messages.getClientString("ProcessService.134"), attachment.getPath())); //$NON-NLS-1$
		}
		IProcessAttachmentHandle[] attachmentHandles = container.getAttachments();
		
		// The container must list this attachment. An attachment that points to a container which
		// does not list it is rejected.
		if (! containsHandle(attachmentHandles, attachment)) {
			throw new ProcessDataValidationException(
					NLS.bind(Messages.getClientString("ProcessService.1"), attachment.getPath(), container.getName())); //$NON-NLS-1$
		}
	}
	
	/**
	 * Checks every attachment a container lists. An empty list passes with nothing fetched.
	 */
	private void validateContainerAttachments(IProcessContainer container) throws TeamRepositoryException {		
		// Collects paths to reject duplicates within one container. Two attachments both at
		// "a.xml" fail on the second add, while the same path in different containers is accepted.
		Set paths = new HashSet();
		IProcessAttachmentHandle[] attachmentHandles = container.getAttachments();
		
		IRepositoryItemService service = (IRepositoryItemService) getService(IRepositoryItemService.class);
		// The permission-aware fetch sorts handles into retrieved, not found and denied instead of
		// throwing on the first failure. Not-found is tested first, so a batch with both kinds of
		// failure reports the validation error.
		IFetchResult fetchResult = service.fetchItemsPermissionAware(attachmentHandles, 
				IRepositoryItemService.COMPLETE);
		
		if (fetchResult.getNotFoundItems().size() > 0) {
			throw new ProcessDataValidationException(
					NLS.bind(Messages.getClientString("ProcessService.2"), container.getName())); //$NON-NLS-1$
		}
		
		if (fetchResult.getPermissionDeniedItems().size() > 0) {
			// that should not happen at this point.
			if (container instanceof IProcessArea) {
				throw new PermissionDeniedException(NLS.bind(Messages.getClientString("ProcessService.135"), //$NON-NLS-1$
						container.getName()));
			}
			throw new PermissionDeniedException(NLS.bind(Messages.getClientString("ProcessService.136"), //$NON-NLS-1$
					container.getName()));
		}
		
		List retrievedItems = fetchResult.getRetrievedItems();
	
		for (Iterator it = retrievedItems.iterator(); it.hasNext();) {
			IProcessAttachment attachment = (IProcessAttachment) it.next();				
			IProcessContainerHandle attachmentContainer = attachment.getProcessContainer();
			// Each listed attachment must name this container as its own. An attachment taken from
			// another container's list fails here.
			if (!container.sameItemId(attachmentContainer)) {
				throw new ProcessDataValidationException(
						NLS.bind(Messages.getClientString("ProcessService.3"), container.getName())); //$NON-NLS-1$
			}
			String path = attachment.getPath();
			if (!paths.add(path)) {
				throw new ProcessDataValidationException(
						NLS.bind(Messages.getClientString("ProcessService.4"), path, container.getName())); //$NON-NLS-1$
			}
		}
	}
	
	/**
	 * Every link the area lists must exist, be readable and point back to this area.
	 */
	private void validateProjectLinks(IProjectArea projectArea) throws TeamRepositoryException {		
		IProjectLinkHandle[] projectLinks = projectArea.getProjectLinks();
		
		IRepositoryItemService service = (IRepositoryItemService) getService(IRepositoryItemService.class);
		IFetchResult fetchResult = service.fetchItemsPermissionAware(projectLinks, 
				IRepositoryItemService.COMPLETE);
		
		if (fetchResult.getNotFoundItems().size() > 0) {
			throw new ProcessDataValidationException(
					NLS.bind(Messages.getClientString("ProcessService.194"), projectArea.getName())); //$NON-NLS-1$
		}
		
		if (fetchResult.getPermissionDeniedItems().size() > 0) {
			// that should not happen at this point.
			throw new PermissionDeniedException(NLS.bind(Messages.getClientString("ProcessService.195"), //$NON-NLS-1$
					projectArea.getName()));
		}
		
		List retrievedItems = fetchResult.getRetrievedItems();
	
		for (Iterator it = retrievedItems.iterator(); it.hasNext();) {
			IProjectLink link = (IProjectLink) it.next();				
			IProjectAreaHandle linkProjectArea = link.getProjectArea();
			if (! projectArea.sameItemId(linkProjectArea)) {
				throw new ProcessDataValidationException(
						NLS.bind(Messages.getClientString("ProcessService.196"), projectArea.getName())); //$NON-NLS-1$
			}
		}
	}	
	
	/**
	 * A link must name a project area, and that area must list the link among its project links.
	 */
	private void validateProjectLink(IProjectLink link) throws TeamRepositoryException {		
		IRepositoryItemService service = (IRepositoryItemService) getService(IRepositoryItemService.class);
		IProjectAreaHandle projectAreaHandle = link.getProjectArea();

		if (projectAreaHandle == null) {
			throw new ProcessDataValidationException(
					NLS.bind(Messages.getClientString("ProcessService.197"), link.getLabel())); //$NON-NLS-1$
		}

		IProjectArea projectArea = null;
		try {
			projectArea = (IProjectArea) service.fetchItem(projectAreaHandle, IRepositoryItemService.COMPLETE);
		} catch (ItemNotFoundException e) {
			throw new ProcessDataValidationException(
					NLS.bind(Messages.getClientString("ProcessService.198"), link.getLabel())); //$NON-NLS-1$
		} catch (PermissionDeniedException e) {
			// that should not happen at this stage
			throw new PermissionDeniedException(
					NLS.bind(Messages.getClientString("ProcessService.199"), link.getLabel())); //$NON-NLS-1$
		}
		IProjectLinkHandle[] projectLinks = projectArea.getProjectLinks();
		
		// A link that points to an area that does not list it is rejected.
		if (! containsHandle(projectLinks, link)) {
			throw new ProcessDataValidationException(
					NLS.bind(Messages.getClientString("ProcessService.200"), link.getLabel(), projectArea.getName())); //$NON-NLS-1$
		}
	}	
	
	/*
	 * To avoid stale handles in process area
	 */
	private void validateIterationStructure(IProcessItem[] savedItems, List previousItems) throws TeamRepositoryException {
		
		for (int i = 0; i < savedItems.length; i++) {
			IProcessItem item = savedItems[i];
			if (item instanceof IProjectArea) {
				validateProjectAreaDevelopmentLines((IProjectArea) item, previousItems);
				validateProjectAreaIterationTypes((IProjectArea) item);
			} else if (item instanceof IDevelopmentLine) {
				validateDevelopmentLine((IDevelopmentLine) item, previousItems);
			} else if (item instanceof IIteration) {
				validateIteration((IIteration) item, previousItems);
			} else if (item instanceof IIterationType) {
				validateIterationType((IIterationType) item);
			}
		}
	}

	/**
	 * Iteration types must exist, be readable, belong to this area and, when the area is archived,
	 * be archived too.
	 */
	private void validateProjectAreaIterationTypes(IProjectArea area) throws TeamRepositoryException {
		/*
		 * Project archive section should always be validated regardless of global archive / unarchive actions.
		 */
		boolean archivedArea = area.isArchived();
		
		IRepositoryItemService repository = (IRepositoryItemService) getService(IRepositoryItemService.class);
		IFetchResult fetchResult = repository.fetchItemsPermissionAware(area.getIterationTypes(), IRepositoryItemService.COMPLETE);
		
		if (fetchResult.getNotFoundItems().size() > 0) {
			throw new ProcessDataValidationException(
					NLS.bind(Messages.getClientString("ProcessService.110"), area.getName())); //$NON-NLS-1$
		}
		
		if (fetchResult.getPermissionDeniedItems().size() > 0) {
			throw new PermissionDeniedException(NLS.bind(Messages.getClientString("ProcessService.137"), area.getName()));  //$NON-NLS-1$
		}
		
		List iterationTypes = fetchResult.getRetrievedItems();
		
		for (Iterator it = iterationTypes.iterator(); it.hasNext();) {
			IIterationType iterationType = (IIterationType) it.next();
			if (!area.sameItemId(iterationType.getProjectArea())) {
				throw new ProcessDataValidationException(
						NLS.bind(Messages.getClientString("ProcessService.116"), area.getName(), iterationType.getId())); //$NON-NLS-1$
			}
			// As with development lines, archiving the area requires every iteration type to be
			// archived. The reverse is not required.
			if (archivedArea && !iterationType.isArchived()) {
				throw new ProcessDataValidationException(
						NLS.bind(Messages.getClientString("ProcessService.118"), area.getName(), iterationType.getId())); //$NON-NLS-1$
			}
		}
	}
	
	/**
	 * Development lines must exist, be readable and belong to this area. None may be dropped while
	 * still pointing here, and the project line must be one of them.
	 */
	private void validateProjectAreaDevelopmentLines(IProjectArea area, List previousItems) throws TeamRepositoryException {
		
		IDevelopmentLineHandle[] devLineHandles = area.getDevelopmentLines(); 

		/*
		 * Verify that all development lines exist and belong to this project area. 
		 */
		IRepositoryItemService repository = (IRepositoryItemService) getService(IRepositoryItemService.class);
		IFetchResult fetchResult = repository.fetchItemsPermissionAware(devLineHandles, IRepositoryItemService.COMPLETE);
		
		if (fetchResult.getNotFoundItems().size() > 0) {
			throw new ProcessDataValidationException(
					NLS.bind(Messages.getClientString("ProcessService.5"), area.getName())); //$NON-NLS-1$
		}
		
		if (fetchResult.getPermissionDeniedItems().size() > 0) {
			throw new PermissionDeniedException(NLS.bind(Messages.getClientString("ProcessService.138"), area.getName()));  //$NON-NLS-1$
		}
		
		List developmentLines = fetchResult.getRetrievedItems();

		/**
		 * Verify that no development lines have been removed
		 */
		IProjectArea previousArea = (IProjectArea) findItem(area, previousItems);
		if (previousArea != null) {
			IDevelopmentLineHandle[] previousLines = previousArea.getDevelopmentLines();
			// An area that previously had no lines cannot have removed any.
			if (previousLines.length > 0) {
				final IDevelopmentLine[] devLinesArray = (IDevelopmentLine[]) developmentLines.toArray(new IDevelopmentLine[developmentLines.size()]);
				// collect the removed lines for detailed verification
				List removedLines = new ArrayList();
				for (int i = 0; i < previousLines.length; i++) {
					IDevelopmentLineHandle previousLine = previousLines[i];
					// Previous lines that are missing from the current fetch count as removed. A
					// not-found handle would already have thrown, so the fetched lines match the
					// current handles.
					if (!containsHandle(devLinesArray, previousLine)) {
						removedLines.add(previousLine);
					}
				}
				// a removed line must no longer refer to this project area
				for (Iterator it = removedLines.iterator(); it.hasNext();) {
					IDevelopmentLineHandle removedHandle = (IDevelopmentLineHandle) it.next();
					// This plain fetch is not permission-aware, so a removed line that is gone or
					// unreadable fails with the repository's own exception rather than a
					// validation error.
					IDevelopmentLine removedLine = (IDevelopmentLine) repository.fetchItem(removedHandle, 
							IRepositoryItemService.COMPLETE);
					// A line dropped from the area's list must no longer point to this area.
					// Otherwise it would refer to an area that does not list it.
					if (area.sameItemId(removedLine.getProjectArea())) {
						throw new ProcessDataValidationException(
								NLS.bind(Messages.getClientString("ProcessService.49"), //$NON-NLS-1$
										removedLine.getLabel(), area.getName()));
					}
				}
			}
		}
		
		// check that all developments lines belong to this project area and are archived
		// if the project area is archived
		for (Iterator it = developmentLines.iterator(); it.hasNext();) {
			IDevelopmentLine line = (IDevelopmentLine) it.next();
			if (!area.sameItemId(line.getProjectArea())) {
				throw new ProcessDataValidationException(
						NLS.bind(Messages.getClientString("ProcessService.6"), //$NON-NLS-1$
								area.getName(), line.getLabel()));
			}
			// An archived area requires every line to be archived. An unarchived area puts no rule
			// on the archive state of its lines.
			if (area.isArchived() && !line.isArchived()) {
				throw new ProcessDataValidationException(
						NLS.bind(Messages.getClientString("ProcessService.7"), //$NON-NLS-1$
								area.getName(), line.getLabel()));
			}
		}

		/*
		 * Check that the project development line is one of the area's development lines
		 */
		IDevelopmentLineHandle projectDevLine = area.getProjectDevelopmentLine();
		// A null project development line is allowed. A non-null one must be one of the area's own
		// lines.
		if (projectDevLine != null) {
			boolean found = false;
			for (int i = 0; i < devLineHandles.length; i++) {
				// This compares against the handle array rather than the fetched lines. Both hold
				// the same set here, because missing items already threw.
				if (projectDevLine.sameItemId(devLineHandles[i])) {
					found = true;
					break;
				}
			}
			if (!found) {
				throw new ProcessDataValidationException(
						NLS.bind(Messages.getClientString("ProcessService.191"), area.getName())); //$NON-NLS-1$
			}
		}
	}

	private void validateDevelopmentLine(IDevelopmentLine newItem, List itemsToBeSaved) throws TeamRepositoryException {
		IRepositoryItemService itemService = (IRepositoryItemService)getService(IRepositoryItemService.class);
		IProjectArea projectArea = null;
		try {
			projectArea = (IProjectArea)itemService.fetchItem(newItem.getProjectArea(), IRepositoryItemService.COMPLETE);
		} catch (ItemNotFoundException e) {
			throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.139"), newItem.getLabel())); //$NON-NLS-1$
		} catch (PermissionDeniedException e) {
			throw new PermissionDeniedException(NLS.bind(Messages.getClientString("ProcessService.140"), newItem.getLabel())); //$NON-NLS-1$
		}
		IDevelopmentLineHandle[] areaDevelopmentLines = projectArea.getDevelopmentLines();
		// The line must already be listed by its project area before its peers are fetched.
		if (!containsHandle(areaDevelopmentLines, newItem)) {
			throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.9"), newItem.getLabel(), projectArea.getName()));//$NON-NLS-1$
		}
		// Any missing or unreadable peer aborts the save, since id uniqueness cannot be checked on
		// a partial set.
		IFetchResult result = itemService.fetchItemsPermissionAware(areaDevelopmentLines, null);
		if (result.getNotFoundItems().size() > 0)
				throw new ProcessDataValidationException(Messages.getClientString("ProcessService.128")); //$NON-NLS-1$
		if (result.getPermissionDeniedItems().size() > 0)
				throw new PermissionDeniedException(NLS.bind(Messages.getClientString("ProcessService.141"), projectArea.getName()));    //$NON-NLS-1$
		//Ids must be unique
		Set uniqueIds = new HashSet();
		List existingItems = result.getRetrievedItems();
		for (Iterator i = existingItems.iterator(); i.hasNext(); ) {
			IDevelopmentLine item = (IDevelopmentLine)i.next();
			// Ids are checked across every development line the project area lists, as stored. The
			// first repeated id is reported; for example, ids "a", "b", "a" fail at the third
			// entry.
			if (!uniqueIds.add(item.getId())) {
				throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.8"), item.getId())); //$NON-NLS-1$
			}
		}
		boolean isArchived = newItem.isArchived();
		IIterationHandle[] iterationHandles = newItem.getIterations();
		List iterations = fetchIterations(iterationHandles, Messages.getClientString("ProcessService.10"), Messages.getClientString("ProcessService.142"), newItem.getLabel(), projectArea.getName());	     //$NON-NLS-1$ //$NON-NLS-2$
		// For each item being saved, find the previous version, if any
		IDevelopmentLine oldItem = (IDevelopmentLine)findItem(newItem, itemsToBeSaved);
		// When no previous version is found among the items being saved, the removal checks are
		// skipped.
		if (oldItem != null) {
			IIterationHandle[] oldRootIterations= oldItem.getIterations();
			if (oldRootIterations.length > 0) {
				IIteration[] iterationsArray = (IIteration[]) iterations.toArray(new IIteration[iterations.size()]);
				List removedIterations = new ArrayList();
				// This collects the old root handles that are absent from the new list. For
				// example, old roots [A, B, C] and new roots [A, C] give removed = [B].
				for (int i = 0; i < oldRootIterations.length; i++) {
					IIterationHandle handle = oldRootIterations[i];
					if (!containsHandle(iterationsArray, handle)) {
						removedIterations.add(handle);
					}
				}
				for (Iterator i = removedIterations.iterator(); i.hasNext(); ) {
					IIterationHandle removedIterationHandle = (IIterationHandle)i.next();
					IIteration removedIteration = (IIteration)itemService.fetchItem(removedIterationHandle, IRepositoryItemService.COMPLETE);
					// Can't remove a root iteration that still points to this
					// development line as there could be work items using it
					if (removedIteration.getParent() == null &&
							newItem.sameItemId(removedIteration.getDevelopmentLine()))
					{
						throw new ProcessDataValidationException(
								NLS.bind(Messages.getClientString("ProcessService.47"), //$NON-NLS-1$
										removedIteration.getLabel(), newItem.getLabel()));
					}
				}
			}
		}
		// Every root iteration must point back to this line and have no parent. An archived line
		// may list only archived iterations, so a line cannot be archived while any root stays
		// active.
		for (Iterator i = iterations.iterator(); i.hasNext();) {
			IIteration iteration =  (IIteration) i.next();
			if (!iteration.getDevelopmentLine().sameItemId(newItem))
				throw new ProcessDataValidationException(
						NLS.bind(Messages.getClientString("ProcessService.11"), newItem.getLabel(), iteration.getLabel()));     //$NON-NLS-1$
			if (iteration.getParent() != null)
						throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.12"),     //$NON-NLS-1$
						newItem.getLabel(), iteration.getLabel()));
			if (isArchived && !iteration.isArchived()) {
				throw new ProcessDataValidationException(        
						NLS.bind(Messages.getClientString("ProcessService.13"), newItem.getLabel(), iteration.getLabel())); //$NON-NLS-1$
			}
		}
		validateCurrentIteration(newItem, itemService);
	}
	
	/**
	 * A null current iteration is always accepted. A non-null one must exist, be readable, point
	 * back to this line and pass the root check below.
	 */
	private void validateCurrentIteration(IDevelopmentLine newItem, IRepositoryItemService itemService) throws TeamRepositoryException {
		//Current iteration must be null or be one of the iterations of the development line
		IIterationHandle currentIterationHandle = newItem.getCurrentIteration();
		if (currentIterationHandle != null) {
			IIteration iteration = null;
			try {
				// A null profile is enough because only the development line link is read from the
				// fetched iteration.
				iteration = (IIteration)itemService.fetchItem(currentIterationHandle, null);
			} catch (ItemNotFoundException e) {
				throw new ProcessDataValidationException(
						NLS.bind(Messages.getClientString("ProcessService.143"), newItem.getName())); //$NON-NLS-1$
			} catch (PermissionDeniedException e) {
				throw new PermissionDeniedException(
						NLS.bind(Messages.getClientString("ProcessService.144"), newItem.getName())); //$NON-NLS-1$
			}
			IDevelopmentLineHandle devLine = iteration.getDevelopmentLine();
			if (devLine == null || !devLine.sameItemId(newItem)) {
				throw new ProcessDataValidationException(Messages.getClientString("ProcessService.14")); //$NON-NLS-1$
			}
			// Only the first entry returned is compared, and only against this line's root
			// iterations. An empty result also fails.
			IIteration[] currentIteration = getCurrentIterations(newItem);
			IIterationHandle[] iterations = newItem.getIterations();
			if (currentIteration.length == 0 || !containsHandle(iterations, currentIteration[0]))
				throw new ProcessDataValidationException(
						NLS.bind(Messages.getClientString("ProcessService.232"), iteration.getLabel(), newItem.getLabel())); //$NON-NLS-1$
		}
	}

	/**
	 * The project area fetch maps only a missing item to a validation error. A
	 * PermissionDeniedException from that fetch reaches the caller as is.
	 */
	private void validateIterationType(IIterationType newItem) throws TeamRepositoryException {
		IRepositoryItemService itemService = (IRepositoryItemService)getService(IRepositoryItemService.class);
		IProjectArea projectArea = null;
		try {
			projectArea = (IProjectArea)itemService.fetchItem(newItem.getProjectArea(), IRepositoryItemService.COMPLETE);
		} catch (ItemNotFoundException e) {
			throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.120"), newItem.getId())); //$NON-NLS-1$
		}
		IIterationTypeHandle[] types = projectArea.getIterationTypes();
		if (!containsHandle(types, newItem)) {
			throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.119"), newItem.getId(), projectArea.getName()));//$NON-NLS-1$
		}
		IFetchResult result = itemService.fetchItemsPermissionAware(types, IRepositoryItemService.COMPLETE);
		if (result.getNotFoundItems().size() > 0)
				throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.145"), projectArea.getName())); //$NON-NLS-1$
		if (result.getPermissionDeniedItems().size() > 0)
				throw new PermissionDeniedException(NLS.bind(Messages.getClientString("ProcessService.146"), projectArea.getName()));    //$NON-NLS-1$
		//Ids must be unique
		HashSet uniqueIds = new HashSet();
		List existingItems = result.getRetrievedItems();
		for (Iterator i = existingItems.iterator(); i.hasNext(); ) {
			IIterationType item = (IIterationType)i.next();
			String id = item.getId();
			// Iteration type ids must be unique within the project area. The project area name and
			// the repeated id are reported.
			if (!uniqueIds.add(id))
				throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.111"), projectArea.getName(), id)); //$NON-NLS-1$
		}
	}

	private void validateIteration(IIteration newItem, List itemsToBeSaved) throws TeamRepositoryException {
		IRepositoryItemService itemService = (IRepositoryItemService)getService(IRepositoryItemService.class);
		IDevelopmentLine developmentLine = null;
		try {
			developmentLine = (IDevelopmentLine)itemService.fetchItem(newItem.getDevelopmentLine(), IRepositoryItemService.COMPLETE);
		} catch (ItemNotFoundException e) {
			throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.147"), newItem.getLabel())); //$NON-NLS-1$
		} catch (PermissionDeniedException e) {
			throw new PermissionDeniedException(NLS.bind(Messages.getClientString("ProcessService.148"), newItem.getLabel())); //$NON-NLS-1$
		}
		//The iteration must be listed by its parent or by its development line
		List peers = null;
		IIterationHandle parentHandle = newItem.getParent();
		if (parentHandle != null) {
			IIteration parent = null;
			try {
				parent = (IIteration)itemService.fetchItem(parentHandle, IRepositoryItemService.COMPLETE);
			} catch (ItemNotFoundException e) {
				throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.149"), newItem.getLabel())); //$NON-NLS-1$
			} catch (PermissionDeniedException e) {
				throw new PermissionDeniedException(NLS.bind(Messages.getClientString("ProcessService.150"), newItem.getLabel())); //$NON-NLS-1$
			}
			IIterationHandle[] iterations = parent.getChildren();
			if (!containsHandle(iterations, newItem)) {
				throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.17"), //$NON-NLS-1$
						newItem.getLabel(), parent.getLabel()));
			}
			IFetchResult result = itemService.fetchItemsPermissionAware(iterations, null);
			if (result.getNotFoundItems().size() > 0)
				throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.151"), parent.getLabel())); //$NON-NLS-1$
			if (result.getPermissionDeniedItems().size() > 0)
				throw new PermissionDeniedException(NLS.bind(Messages.getClientString("ProcessService.152"), developmentLine.getLabel()));    //$NON-NLS-1$
			peers = result.getRetrievedItems();
		}
		else {
			IIterationHandle[] iterations = developmentLine.getIterations();
			if (!containsHandle(iterations, newItem)) {
				throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.19"), //$NON-NLS-1$
						newItem.getLabel(), developmentLine.getLabel()));
			}
			peers = fetchIterations(iterations, Messages.getClientString("ProcessService.153"), Messages.getClientString("ProcessService.154"), developmentLine.getLabel(), developmentLine.getLabel());	//$NON-NLS-1$ //$NON-NLS-2$
		}
		//Ids must be unique
		Set uniqueIds = new HashSet();
		for (Iterator i = peers.iterator(); i.hasNext(); ) {
			IIteration item = (IIteration)i.next();
			if (!uniqueIds.add(item.getId())) {
				throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.16"), item.getId())); //$NON-NLS-1$
			}
		}
		IIterationHandle[] childHandles = newItem.getChildren();
		// For each item being saved, find the previous version, if any
		IIteration oldItem = (IIteration)findItem(newItem, itemsToBeSaved);
		if (oldItem != null) {
			// Check if iteration being saved is missing any of the original children
			IIterationHandle[] originalIterations = oldItem.getChildren();
			if (originalIterations.length > 0) {
				List removedChildren = new ArrayList();
				// This collects the old children missing from the new child list. For example, old
				// children [X, Y] and new children [Y] give removed = [X].
				for (int i = 0; i < originalIterations.length; i++) {
					IIterationHandle originalIteration = originalIterations[i];
					if (!containsHandle(childHandles, originalIteration)) {
						removedChildren.add(originalIteration);
					}
				}
				for (Iterator i = removedChildren.iterator(); i.hasNext(); ) {
					IIterationHandle removedIterationHandle = (IIterationHandle)i.next();
					IIteration removedIteration = (IIteration)itemService.fetchItem(removedIterationHandle, IRepositoryItemService.COMPLETE);
					
					// Can't remove a child from a parent if the child's parent is
					// still set to the parent as there could be work items
					// that are using this child
					if (newItem.sameItemId(removedIteration.getParent())) {
						throw new ProcessDataValidationException(
								NLS.bind(Messages.getClientString("ProcessService.48"), //$NON-NLS-1$
										removedIteration.getLabel(), newItem.getLabel()));
					}
				}
			}
		}
		if (childHandles.length > 0) {
			boolean isArchived = newItem.isArchived();
			IFetchResult result = itemService.fetchItemsPermissionAware(childHandles, IRepositoryItemService.COMPLETE);
			if (result.getNotFoundItems().size() > 0)
					throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.20"), newItem.getLabel())); //$NON-NLS-1$
			if (result.getPermissionDeniedItems().size() > 0)
				throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.155"), developmentLine.getLabel()));    //$NON-NLS-1$
			List children = result.getRetrievedItems();
			for (Iterator i = children.iterator(); i.hasNext();) {
				IIteration iteration = (IIteration) i.next();
				IIterationHandle parent = iteration.getParent();
				// Each listed child must name this iteration as its parent. A null parent fails as
				// well.
				if (parent == null || !parent.sameItemId(newItem))
					throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.21"),newItem.getLabel(), iteration.getName()));//$NON-NLS-1$
				// An archived iteration may list only archived children.
				if (isArchived && !iteration.isArchived()) {
					throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.22"), newItem.getLabel(), iteration.getLabel())); //$NON-NLS-1$
				}
			}
		}
		IIterationTypeHandle iterationTypeHandle = newItem.getIterationType();
		if (iterationTypeHandle != null) {
			IRepositoryItemService iterationTypeService = (IRepositoryItemService)getService(IRepositoryItemService.class);
			try {
				// The fetched type is discarded. The call only proves that the type exists and is
				// readable.
				iterationTypeService.fetchItem(iterationTypeHandle, IRepositoryItemService.COMPLETE);
			} catch (ItemNotFoundException e) {
				throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.112"), newItem.getLabel())); //$NON-NLS-1$
			} catch (PermissionDeniedException e) {
				throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.156"), developmentLine.getLabel()));    //$NON-NLS-1$
			}
		}

		// The stored development line's current iteration is checked again, because saving an
		// iteration can change whether that current iteration is still valid.
		validateCurrentIteration(developmentLine, itemService);
	}

	protected void validateItemHierarchies(IProcessItem[] savedItems)
			throws TeamRepositoryException {

		// Build a list of all affected project areas.
		ItemHandleAwareHashSet projectAreasToValidate = new ItemHandleAwareHashSet();
		for (int i = 0; i < savedItems.length; i++) {
			IProcessItem item = savedItems[i];
			// Only process areas contribute a project area. Other saved items are ignored, and an
			// input with no process areas validates nothing.
			if (item instanceof IProcessArea) {
				IProcessArea processArea = (IProcessArea) item;
				IProjectAreaHandle projectArea = processArea.getProjectArea();
				projectAreasToValidate.add(projectArea);
			}
		}

		// Fetch the complete project areas and validate them.
		IRepositoryItemService repositoryItemService = (IRepositoryItemService)this.getService(IRepositoryItemService.class);
		IItemServiceIterator it = ItemServiceIteratorFactory.INSTANCE.createFetchItemsIterator(repositoryItemService, (IItemHandle []) projectAreasToValidate.toArray(new IItemHandle[projectAreasToValidate.size()]), IRepositoryItemService.COMPLETE);
		while (it.hasNext()) {
			IProjectArea projectArea = (IProjectArea)it.next();
			if (projectArea == null) {
				try {
					// Fetch it again which will throw the appropriate exception
					repositoryItemService.fetchItem(projectArea, IRepositoryItemService.COMPLETE);
				} catch (ItemNotFoundException e) {
					throw new ProcessDataValidationException(Messages.getClientString("ProcessService.157")); //$NON-NLS-1$
				} catch (PermissionDeniedException e) {
					throw new PermissionDeniedException(Messages.getClientString("ProcessService.158")); //$NON-NLS-1$
				}
			}
			validateHierarchy(projectArea);
		}
	}

	/**
	 * Handles are compared by item id only, not by state. A null handle is never contained.
	 */
	private boolean containsHandle(IItemHandle[] handles, IItemHandle handle) {
		if (handle != null) {
			for (int i = 0; i < handles.length; i++) {
				IItemHandle h = handles[i];
				if (handle.sameItemId(h))
					return true;
			}
		}
		return false;
	}
	
	public IItemsResponse saveProcessItem(IProcessItem newItem) throws ProcessDataValidationException, TeamRepositoryException {
		return saveProcessItems(new IProcessItem[]{newItem});
	}
	
	public IItemsResponse saveProcessItems(IProcessItem[] newItems) throws ProcessDataValidationException, TeamRepositoryException {
		// The default save uses neither override nor import mode.
		return saveProcessItemsWithOverride(newItems, false, false);
	}

	public IItemsResponse saveProcessItemWithOverride(IProcessItem newItem, boolean forceOverride) throws ProcessDataValidationException, TeamRepositoryException {
		return saveProcessItemsWithOverride(new IProcessItem[] { newItem },forceOverride, false);
	}

	public IItemsResponse saveProcessItemsWithOverride(IProcessItem[] newItems, boolean forceOverride) throws ProcessDataValidationException, TeamRepositoryException {
		return saveProcessItemsWithOverride(newItems, forceOverride, false);
	}

	public IItemsResponse saveProcessDefinitionImport(IProcessItem[] newItems) throws ProcessDataValidationException, TeamRepositoryException {
		// This is the only entry point here that passes true as the third flag.
		return saveProcessItemsWithOverride(newItems, false, true);
	}

	public IContent exportProcessDefinitionWithParticipants(String processDefinitionId) throws TeamRepositoryException {
		try {
			IRepositoryItemService repositoryItemService = (IRepositoryItemService)this.getService(IRepositoryItemService.class);
			// The id string must parse as a UUID, and the definition is fetched complete before
			// export.
			IProcessDefinition def = (IProcessDefinition) repositoryItemService.fetchItem(IProcessDefinition.ITEM_TYPE.createItemHandle(UUID.valueOf(processDefinitionId), null), IRepositoryItemService.COMPLETE);
			ProcessDefinitionExportHelper helper = new ProcessDefinitionExportHelper(this);
			File archive = helper.exportProcessDefinitionToArchive(def);
			try {
				return helper.createBinaryContentFromFile(archive);
			}
			finally {
				archive.delete();
			}
		}
		catch (IOException e) {
			// I/O failures surface as a TeamRepositoryException that wraps the cause.
			throw new TeamRepositoryException(e);
		}
	}

	public IItemsResponse saveProcessDefinitionImportWithParticipants(IContent zipFileContent, String processDefinitionId, String processDefinitionName, boolean overWriteParticipantRoles, String owningApplicationId) throws TeamRepositoryException {
		IContentService contentService = (IContentService)this.getService(IContentService.class);

		// Handle the binary data
		File definitionFile = new File(contentService.getTemporaryDirectoryPath(), "com.ibm.team.process.upload-" + EcoreUtil.generateUUID() + ".zip"); //$NON-NLS-1$ //$NON-NLS-2$
		// This is a fallback removal at JVM exit if the finally block below is never reached.
		definitionFile.deleteOnExit();
		try {
			// Content is written only when this call created the file.
			if (definitionFile.createNewFile()) {
				FileOutputStream oStream = new FileOutputStream(definitionFile);
				contentService.retrieveContent(zipFileContent, oStream);
			}
		} catch (FileNotFoundException e) {
			throw new TeamRepositoryException(e);
		} catch (IOException e) {
			throw new TeamRepositoryException(e);
		}

		// Unzip the file
		File unzipLocation = new File(contentService.getTemporaryDirectoryPath(), "com.ibm.team.process.upload-" + EcoreUtil.generateUUID()); //$NON-NLS-1$
		unzipLocation.mkdir();
		try {

			File archiveBaseDirectory = ProcessDefinitionUtil.unzip(definitionFile, unzipLocation, null, null);
			// A null base directory is treated as a failed upload before any import work starts.
			if (archiveBaseDirectory == null) {
				throw new TeamRepositoryException(Messages.getClientString("ProcessService.46")); //$NON-NLS-1$
			}

			ProcessDefinitionImportHelper helper = new ProcessDefinitionImportHelper(this);;
			IProcessDefinition imported = helper.saveProcessDefinitionImportWithParticipants(archiveBaseDirectory, processDefinitionId, processDefinitionName, overWriteParticipantRoles, owningApplicationId);

			// The response carries only the imported process definition.
			IItemsResponse response = ProcessCommon.createItemsResponse();
			response.setClientItems(new IItem[]{imported});
			return response;
		} catch (IOException e) {
			throw new TeamRepositoryException(e);
		} finally {
			if (unzipLocation.exists()) {
				ProcessDefinitionUtil.delete(unzipLocation);
			}
			if (definitionFile.exists()) {
				ProcessDefinitionUtil.delete(definitionFile);
			}
		}
	}

    private List fetchPreviousItems(IItem[] items) throws TeamRepositoryException 
    {
        // Arrays of up to 2048 items go to a single fetch. Larger ones are split into 2048-item
        // batches whose results are concatenated in batch order.
        if (items.length > 2048) {
            List list = new ArrayList();

            // the amount of items to process at a single time, so we don't overload the system, example: 10000 items with this set to 
            // 2048 should result in 5 iterations
            int batchLength = 2048;

            // total number of items to fetch
            int remaining = items.length;

            int start = 0;
            IItem[] batchOfItems = null;
            while (remaining > 0) {

                // the amount of items to fetch in this iteration.  For example, with 10000 items and a batch size of 2048
                // the fetch should only fetch 2048 items per iteration.  The last iteration would only fetch 
                // 1808 items (10000 - 8192 = 1808)
                int size = Math.min(remaining, 2048);
                batchOfItems = new IItem[size];
                System.arraycopy(items, start, batchOfItems, 0, batchOfItems.length);

                // fetch the batch of items 
                list.addAll(fetchPreviousItemsBatch(batchOfItems));

                // increase the start, so the next iteration fetches the correct items
                start = start + batchLength;

                // update the remaining by taking the smallest value from the batch size and the length of the total items left to fetch
                remaining = Math.min(items.length - start, 2048);
            }
            return list;
        } else {
            return fetchPreviousItemsBatch(items);
        }
    }

    private List fetchPreviousItemsBatch(IItem[] items) throws TeamRepositoryException {
        IRepositoryItemService itemService= (IRepositoryItemService)getService(IRepositoryItemService.class);
        IFetchResult fetchResult= itemService.fetchItemsPermissionAware(items, IRepositoryItemService.COMPLETE);
        List permissionDeniedItems= fetchResult.getPermissionDeniedItems();
        // One denied item gets a message naming its kind, and two or more get a single generic
        // message. Either way nothing is returned, so callers never receive a partial list.
        if (permissionDeniedItems.size() == 1) {
            Object item= permissionDeniedItems.get(0);
            String message;
            if (item instanceof IProjectArea) {
                message= Messages.getClientString("ProcessService.173");
            } else if (item instanceof ITeamArea) {
                message= Messages.getClientString("ProcessService.174");
            } else if (item instanceof IDevelopmentLine) {
                message= Messages.getClientString("ProcessService.175");
            } else if (item instanceof IIteration) {
                message= Messages.getClientString("ProcessService.176");
            } else if (item instanceof IIterationType) {
                message= Messages.getClientString("ProcessService.177");
            } else if (item instanceof IProcessDefinition) {
                message= Messages.getClientString("ProcessService.178");
            } else if (item instanceof IProcessAttachment) {
                message= Messages.getClientString("ProcessService.179");
            } else {
                message= Messages.getClientString("ProcessService.180");
            }
            
            throw new PermissionDeniedException(message);
        } else if (permissionDeniedItems.size() > 0) {
            throw new PermissionDeniedException(Messages.getClientString("ProcessService.181"));
        } 
        
        return fetchResult.getRetrievedItems();
    }
    
    private IItemsResponse saveProcessItemsWithOverride(final IProcessItem[] newItems, final boolean forceOverride, final boolean ignoreLicenseValidation) throws ProcessDataValidationException, TeamRepositoryException {
        // The whole save, its validations and the listener notifications all run in the one
        // runnable handed to runInTransaction.
        IItemsResponse response = (IItemsResponse) runInTransaction(false, new ITransactionRunnable() {
            public Object run() throws TeamRepositoryException {
                return doSaveProcessItemsWithOverride(newItems, forceOverride, ignoreLicenseValidation);
            }
        });
        return response;
    }

    public IServiceContext getServiceContext() {
        return this;
    }

    protected Object doSaveProcessItemsWithOverride(final IProcessItem[] newItems, boolean forceOverride, final boolean ignoreLicenseValidation) throws TeamRepositoryException, ProcessDataValidationException, TeamOperationCanceledException {
        
        // This check runs before any key, validation or save step, so a request that mixes in
        // other item kinds fails before any item is touched.
        if (ignoreLicenseValidation) {
            for (int i = 0; i < newItems.length; i++) {
                IProcessItem processItem = newItems[i];
                if (!(processItem instanceof IProcessDefinition) && !(processItem instanceof IProcessAttachment)) {
                    throw new TeamRepositoryException("Illegal argument: Process definition import method may only be called for process definitions and attachments.");
                }
            }
        }
        setApplicationKey(newItems);
        for (int i = 0; i < newItems.length; i++) {
            // Do as much validation as possible before fetching the previous version of each process item.
            validatePreSave(newItems[i]);
        }
        setItemContexts(newItems);
        // The previous states must be fetched before anything is saved. Every later diff,
        // validation and notification compares the saved items against this list.
        final List previousItems= fetchPreviousItems(newItems);

        // create the process item modifications (saveOperations)
        final List operations= new ArrayList();
        final List definitionsAndNewProjectAreas= new ArrayList();
        IRepositoryItemService itemService= (IRepositoryItemService) getService(IRepositoryItemService.class);
        ProcessItemSaveUtil.computeSaveOperations(newItems, previousItems, operations, definitionsAndNewProjectAreas, itemService, this);
        
        // Declared final because the anonymous runnable below appends to it.
        final List savedList= new ArrayList();
        IOperationReport report= null;

        // save process definitions and new project areas directly
        Iterator iterator= definitionsAndNewProjectAreas.iterator();
        while (iterator.hasNext()) {
            IProcessItem item= (IProcessItem) iterator.next();
            item= doSaveProcessItem(item, ignoreLicenseValidation);
            savedList.add(item);
        }
        // run the computed save operations
        if(operations.size() == 1) {
            AdvisableOperation operation= (AdvisableOperation) operations.get(0);
            IItemsResponse response= executeProcessItemSaveOperation(operation, forceOverride);
            IItem[] saved= response.getClientItems();
            for (int i= 0; i < saved.length; i++) {
                savedList.add(saved[i]);
            }
            report= response.getOperationReport();
        } else if (operations.size() > 0) {
            ProcessRunnable runnable= new ProcessRunnable() {
                public IOperationReport run(IProgressMonitor monitor) throws TeamRepositoryException {
                    Iterator iterator = operations.iterator();
                    while (iterator.hasNext()) {
                        AdvisableOperation operation = (AdvisableOperation) iterator.next();
                        IItemsResponse response = executeProcessItemSaveOperation(operation, forceOverride);
                        IItem[] saved = response.getClientItems();
                        for (int i = 0; i < saved.length; i++) {
                            savedList.add(saved[i]);
                        }
                    }
                    return null;
                }
            };
            report = execute(runnable, Messages.getClientString("ProcessService.23"));
        }

        // Return saved items in the same order they appeared in the request
        IProcessItem[] savedItems = reorderItems(savedList, newItems);

        // Validate the hierarchies, the iteration structure, the attachments,
        // the project links and the read access lists.
        updateIterationsUsingIterationTypes(savedItems, previousItems);
        validateItemHierarchies(savedItems);
        validateIterationStructure(savedItems, previousItems);
        validateAttachments(savedItems);
        validateProjectLinks(savedItems);
        validateReadAccessLists(savedItems);
        generateIterationStructureNotifications(savedItems);
        validateProcessItemApplicationKey(savedItems);
        
        updateProjectAreaVisiblity(savedItems, previousItems);        
        updateUserContexts(savedItems, previousItems);
        updateRemoteProcessConsumers(savedItems, previousItems);
        getChangedProjectAreasAndNotifyChangeListeners(savedItems, previousItems);

        // Return an ItemsResponse and the saved items.
        IItemsResponse response= ProcessCommon.createItemsResponse();
        response.setOperationReport(report);
        response.setClientItems(savedItems);
        return response;
    }


    private void validateProcessItemApplicationKey(IProcessItem[] savedItems) throws TeamRepositoryException {
        // Only project areas and process definitions are checked here; other item kinds pass
        // through.
        for (int i = 0; i < savedItems.length; i++) {
           IProcessItem item =savedItems[i];
           if(item instanceof IProjectArea){
              IProjectArea projectArea = (IProjectArea) item;
              String applicationKey = projectArea.getOwningApplicationKey();
              // In JTS mode the key must belong to an application registered with the context
              // service.
              if (ApplicationVisibilityUtil.isJTSModeEnabled(this)) {
                 IApplicationContextService contextService = (IApplicationContextService)getService(IApplicationContextService.class);
                 if(!contextService.isRegisteredApplication(applicationKey))
                   throw new ProcessDataValidationException(NLS.bind("Invalid application ID ''{0}'' for project area ''{1}''. No such application is registered.", applicationKey, projectArea.getName()));
              } else {
                // Outside JTS mode the only accepted key is the literal sentinel ID. A null key
                // also fails, because equals is called on the constant.
                if(!"JTS-Sentinel-Id".equals(applicationKey))
                    throw new ProcessDataValidationException(NLS.bind("Invalid application ID ''{0}'' for project area ''{1}''. Must be the sentinel ID.", applicationKey, projectArea.getName()));
              }
           }else if(item instanceof IProcessDefinition){
               IProcessDefinition processDef = (IProcessDefinition) item;
               String applicationKey = processDef.getOwningApplicationKey();
               if (ApplicationVisibilityUtil.isJTSModeEnabled(this)) {
                 IApplicationContextService contextService = (IApplicationContextService)getService(IApplicationContextService.class);
                 if(!contextService.isRegisteredApplication(applicationKey))
                   throw new ProcessDataValidationException(NLS.bind("Invalid application ID ''{0}'' for process template with process ID ''{1}''. No such application is registered.", applicationKey, processDef.getProcessId()));
               } else {
                 if(!"JTS-Sentinel-Id".equals(applicationKey))
                   throw new ProcessDataValidationException(NLS.bind("Invalid application ID ''{0}'' for process template with process ID ''{1}''. Must be the sentinel ID.", applicationKey, processDef.getProcessId()));
               }    
           }
         }
      }
    private void getChangedProjectAreasAndNotifyChangeListeners(IProcessItem[] savedItems,
			List previousItems) throws TeamRepositoryException {
		// Each helper returns null rather than an empty set when nothing qualifies, and the notify
		// methods treat null as nothing to do.
		ItemHandleAwareHashSet changedProjectAreas = getChangedProjectAreas(savedItems, previousItems);
		notifyProjectAreaChangeListeners(changedProjectAreas);
		// Every saved iteration is reported, whether or not any of its attributes changed.
		ItemHandleAwareHashSet iterations = getChangedIterations(savedItems, previousItems);
		notifyIterationChangeListeners(iterations);
		ItemHandleAwareHashSet changedProjectAreasExtended = getChangedProjectAreasExtended(savedItems, previousItems);
		notifyProjectAreaExtendedChangeListeners(changedProjectAreasExtended);
	}
    
	private ItemHandleAwareHashSet getChangedProjectAreas(IProcessItem[] savedItems, List previousItems)
			throws TeamRepositoryException {
		ItemHandleAwareHashSet changedProjectAreas = new ItemHandleAwareHashSet();
		for (IProcessItem processItem : savedItems) {
			if (processItem instanceof IProjectArea) {
				// This uses the short check, which stops at the first changed attribute. The
				// extended set uses the full comparison, so it also catches archive, description
				// and name changes.
				if (isChangeOfInterestToListeners((IProcessProvider) processItem, previousItems)) {
					changedProjectAreas.add(processItem);
				}
			}
		}
		return changedProjectAreas.size() > 0 ? changedProjectAreas : null;
	}
	
	private ItemHandleAwareHashSet getChangedProjectAreasExtended(IProcessItem[] savedItems, List previousItems)
			throws TeamRepositoryException {
		ItemHandleAwareHashSet changedProjectAreas = new ItemHandleAwareHashSet();
		for (IProcessItem processItem : savedItems) {
			if (processItem instanceof IProjectArea) {
				List<String> changedAttrs = getChangedAttributesInternal((IProcessProvider) processItem, previousItems, false);
				if(!changedAttrs.isEmpty()) {
					changedProjectAreas.add(processItem);
				}
			}
		}
		return changedProjectAreas.size() > 0 ? changedProjectAreas : null;
	}
	
	private ItemHandleAwareHashSet getChangedIterations(IProcessItem[] savedItems, List previousItems) throws TeamRepositoryException {
		ItemHandleAwareHashSet changedIterations = new ItemHandleAwareHashSet();
		for (IProcessItem processItem : savedItems) {
			if (processItem instanceof IIteration) {
				changedIterations.add(processItem);
			}
		}
		return changedIterations.size() > 0 ? changedIterations : null;
	}

	public void notifyProjectAreaChangeListeners(Collection changedProjectAreas) {
		if (changedProjectAreas != null) {
			// The cast requires every element to be an EObject; otherwise toArray throws
			// ArrayStoreException.
			EObject[] taskParameters = (EObject[])changedProjectAreas.toArray(new EObject[changedProjectAreas.size()]);
			ProjectAreaChangeListenerTask.notifyProjectAreaChangeListenerTask(getTransactionService(), taskParameters);
			// The cache task is deferred until the outermost transaction completes rather than run
			// inside this save.
			getTransactionService().executeTaskAfterCurrentOutermostTransaction("com.ibm.team.process", "UpdateRecentlyChangedProjectAreasGlobalCacheTask", taskParameters);
		}
	}
	
	public void notifyProjectAreaExtendedChangeListeners( Collection<IProcessItem> changedProjectAreas )
	{
		if( changedProjectAreas == null || changedProjectAreas.isEmpty() ) return;
		
		IRepositoryItemService itemService = (IRepositoryItemService)getService(IRepositoryItemService.class);
		IProjectAreaExtendedChangeService changeService = (IProjectAreaExtendedChangeService)getService(IProjectAreaExtendedChangeService.class);

		List<EObject> changes = new ArrayList<>();

		for (IProcessItem changedProjectArea : changedProjectAreas) {
			// A project area whose change object cannot be built is logged and skipped, and the
			// rest are still notified. The task is scheduled even if every one of them failed.
			try {
				changes.add(new ProjectAreaChangeEObject(new ProjectAreaChange((IProjectAreaHandle)changedProjectArea, itemService, changeService)));
			} catch( TeamRepositoryException e ) {
				getLog().warn("Could not create change object:", e);
			}
		}
		EObject[] taskParameters = changes.toArray(new EObject[changes.size()]);
		ProjectAreaExtendedChangeListenerTask.notifyProjectAreaExtendedChangeListenerTask(getTransactionService(), taskParameters);
		getTransactionService().executeTaskAfterCurrentOutermostTransaction("com.ibm.team.process", "UpdateRecentlyChangedProjectAreasGlobalCacheExtendedTask", taskParameters);
	}
	
	public void notifyIterationChangeListeners(Collection changedIterations) 
	{
		if (changedIterations != null) {
			EObject[] taskParameters = (EObject[])changedIterations.toArray(new EObject[changedIterations.size()]);
			IterationChangeListenerTask.notifyIterationChangeListenerTask(getTransactionService(), taskParameters);
		}
	}

	public boolean isChangeOfInterestToListeners(IProcessProvider projectOrCache, List previousItems) throws TeamRepositoryException {
		 List<String> changedAttrs = getChangedAttributesInternal(projectOrCache, previousItems, true);
		 return !changedAttrs.isEmpty();
	}

	public List<String> getChangedAttributes(IProcessProvider projectOrCache, List previousItems) throws TeamRepositoryException {
		return getChangedAttributesInternal(projectOrCache, previousItems, false);
	}

	private List<String> getChangedAttributesInternal(IProcessProvider projectOrCache, List previousItems, boolean simpleCheck)
			throws TeamRepositoryException {
		IProcessProvider previous = null;
		// With a previous list, the old state is looked up there. Without one, it is fetched
		// through the predecessor state handle, and a missing handle leaves previous null.
		if(previousItems != null){
			previous = (IProcessProvider) findItem(projectOrCache, previousItems);
		}else{
			IAuditableHandle previousStateHandle = projectOrCache.getPredecessorState();
			if(previousStateHandle != null){
				IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
				previous = (IProcessProvider) itemService.fetchState(previousStateHandle, IRepositoryItemService.COMPLETE);
			}
		}
		
		List<String> changedAttrs = new ArrayList<String>();
		
		// A null previous state ends the comparison with the single itemCreated entry, in both
		// check modes.
		if (previous == null) {
			// This project area was just created.
			changedAttrs.add("itemCreated");
			return changedAttrs;
		}
		
		// Check for compiled process configuration
		IContent projectAreaContent = (IContent) projectOrCache.getProcessData().get("com.ibm.team.internal.process.40.compiled.xml");
		IContent previousProjectAreaContent = (IContent) previous.getProcessData().get("com.ibm.team.internal.process.40.compiled.xml");
		// The compiled configuration counts as changed when it appears, disappears or has a
		// different content ID. The content itself is not compared.
		if ((projectAreaContent != null && previousProjectAreaContent == null) || 
				(projectAreaContent == null && previousProjectAreaContent != null) || 
				(projectAreaContent != null && previousProjectAreaContent != null && !projectAreaContent.getContentId().equals(previousProjectAreaContent.getContentId()))) { 
			changedAttrs.add("projectAreaSpec");
			// With simpleCheck every check returns as soon as it finds a change, so the list then
			// holds exactly one name.
			if (simpleCheck)
				return changedAttrs;
		}
		
		
		// Providers that are not ProjectArea instances return an immutable empty list here, in
		// either mode.
		if (!(projectOrCache instanceof ProjectArea))
			return Collections.EMPTY_LIST;
		
		ProjectArea projectArea = (ProjectArea) projectOrCache;
		ProjectArea previousProjectArea = (ProjectArea) previous;
		
		// Check whether the project area's own process provider flag changed
		if (projectArea.isInternalIsProcessProvider() != previousProjectArea.isInternalIsProcessProvider()) {
			changedAttrs.add("isInternalIsProcessProvider");
			if (simpleCheck)
				return changedAttrs;
		}
			
		// Check for changes in the process providers
		if(!isSameItem(projectArea.getProcessProvider(), previousProjectArea.getProcessProvider())) {
			changedAttrs.add("processProvider");
			if (simpleCheck)
				return changedAttrs;
		}	
		if(!isSameItem(projectArea.getRemoteProcessProvider(), previousProjectArea.getRemoteProcessProvider())) {
			changedAttrs.add("remoteProcessProvider");
			if (simpleCheck)
				return changedAttrs;
		}
		// Check for changes in the development lines
		if(!isSameItem(projectArea.getProjectDevelopmentLine(), previousProjectArea.getProjectDevelopmentLine())) {
			changedAttrs.add("developmentLines");
			if (simpleCheck)
				return changedAttrs;
		}
		if (!ProcessItemComparisonUtil.isSameTeamAreaHierarchy(projectArea, previousProjectArea)) {
			changedAttrs.add("teamAreaHierarchy");
			if (simpleCheck)
				return changedAttrs;
		}
		
		// Check for initialization
		if (!previousProjectArea.isInitialized() && projectArea.isInitialized()) {
			changedAttrs.add("initialized");
			if (simpleCheck)
				return changedAttrs;
		}
		
		if (isIterationChanged(projectArea, previousProjectArea) ) {
			changedAttrs.add("iterationTypes");
			if (simpleCheck)
				return changedAttrs;
		}
		
		if (isProjectAssociationChanged(projectArea, previousProjectArea) ) {
			changedAttrs.add("projectLinks");
		}		
		
		// projectLinks is the last attribute the short check looks at, and the short check returns
		// here whether or not it found one.
		if (simpleCheck)
			return changedAttrs;

		// The remaining attributes are only reported by the full check.
		
		// Check if archived
		if (previousProjectArea.isArchived() != projectArea.isArchived()) {
			changedAttrs.add("archived");
		}
		
		// Check for description changes
		IContent details = projectArea.getDescDetails();
		IContent previousDetails = previousProjectArea.getDescDetails();
		// Details that were added or removed count as changed. When both exist, only their raw
		// hash codes are compared.
		if (details == null && previousDetails != null) {
			changedAttrs.add("descriptionDetails");
		} else if (details != null && previousDetails == null) {
			changedAttrs.add("descriptionDetails");
		} else if (details != null && previousDetails != null) {
			if (!areObjectsEqual(details.getRawHashCode(), previousDetails.getRawHashCode())) {
				changedAttrs.add("descriptionDetails");
			}
		}
		if (!areObjectsEqual(projectArea.getDescSummary(), previousProjectArea.getDescSummary())) {
			changedAttrs.add("descriptionSummary");
		}
		
		// Check if the name changed
		if(!areObjectsEqual(projectArea.getName(),  previousProjectArea.getName())){
			changedAttrs.add("name");
		}
		
		return changedAttrs;
	}

	private boolean isProjectAssociationChanged(ProjectArea newProjectArea, ProjectArea previousProjectArea) throws TeamRepositoryException {
		IProjectLinkHandle[] newProjectLinks = newProjectArea.getProjectLinks();
		IProjectLinkHandle[] previousProjectLinks = previousProjectArea.getProjectLinks();
		// Links are compared without regard to order: equal lengths, with every new link matching
		// some previous link by isSameItem, means unchanged. A null array and an empty one count
		// as different.
		if (newProjectLinks != null && previousProjectLinks != null) {
			if (newProjectLinks.length != previousProjectLinks.length) {
				return true;
			} else {
				for (IProjectLinkHandle newProjectLink : newProjectLinks) {
					boolean isFound = false;
					for (IProjectLinkHandle previousProjectLink : previousProjectLinks) {
						if (isSameItem(newProjectLink, previousProjectLink)) {
							isFound = true;
							break;
						}
					}
					if (!isFound)
						return true;
				}
				return false;
			}
		} else if (newProjectLinks != previousProjectLinks) { // one of them is null, and the other is not
			return true;
		} else {
			return false;
		}
	}

	private boolean isIterationChanged(final ProjectArea newProjectArea, final ProjectArea previousProjectArea) throws TeamRepositoryException {
		// This runs as admin so that fetching lines and iterations is not limited by what the
		// calling user may read. Otherwise a hidden iteration could make the area look unchanged.
		return (Boolean)TeamServiceContext.runAsAdmin(new ITransactionRunnable<Boolean>() {
			public Boolean run() throws TeamRepositoryException {
				Timestamp previousModifiedTime = previousProjectArea.getModified();

				IDevelopmentLineHandle[] newTimelineHandles = newProjectArea.getDevelopmentLines();
				IRepositoryItemService itemService = getPeerService(IRepositoryItemService.class);
				IItem[] newTimelines = itemService.fetchItems(newTimelineHandles, IRepositoryItemService.COMPLETE);
				for (int j = 0; j < newTimelines.length; j++) {
					IDevelopmentLine newTimeline = (IDevelopmentLine) newTimelines[j];

					// check whether any iteration was modified after the previous modified time,
					// walking the iteration hierarchy
					if (isIterationHierarchyChangedRecursively(newTimeline.getIterations(), previousModifiedTime)) {
						return true;
					}
				}

				return false;
			}
		});
	}

	private boolean isIterationHierarchyChangedRecursively(IIterationHandle[] iterationHandles, Timestamp previousModifiedTimestamp) throws TeamRepositoryException {
		if ((iterationHandles == null) || (iterationHandles.length == 0)) {
			return false;
		}
		IRepositoryItemService itemService = getPeerService(IRepositoryItemService.class);

		// The array is sized to the handle count and filled in iterator order, so each slot lines
		// up with its handle, and the loop below reads every slot.
		IItemServiceIterator areaIterator = ItemServiceIteratorFactory.INSTANCE.createFetchItemsIterator(itemService, iterationHandles,
				IRepositoryItemService.COMPLETE);
		IItem[] iterations = new IItem[iterationHandles.length];
		int i = 0;
		while (areaIterator.hasNext()) {
			iterations[i] = areaIterator.next();
			i++;
		}
		for (int j = 0; j < iterations.length; j++) {
			Iteration iteration = (Iteration) iterations[j];
			// The comparison is strict, so an iteration stamped exactly at the previous modified
			// time counts as unchanged. Only the time value is compared; the nanos field of the
			// Timestamp is not.
			if (iteration.getModified().getTime() > previousModifiedTimestamp.getTime()) {
				return true;
			} else if (isIterationHierarchyChangedRecursively(iteration.getChildren(), previousModifiedTimestamp)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns true if both references are null or if the references refer to the same item.
	 * 
	 * @param item1
	 * @param item2
	 * @return true if both references are null or if the references refer to the same item.
	 */
	private boolean isSameItem(IItemHandle item1, IItemHandle item2) {
		return (item1 == item2 || (item1 != null && item1.sameItemId(item2)));
	}

	/**
	 * Returns true if the two objects are equal or both null.
	 * 
	 * @param first
	 * @param second
	 * 
	 * @return true if the two objects are equal or both null.
	 */
	private boolean areObjectsEqual(Object first, Object second) {
		if (first == null) {
			if (second == null) {
				return true;
			} else {
				return false;
			}
		} else {
			return (second == null) ? false : first.equals(second);
		}
	}

	/**
	 * Sets the owning application key in all given process items.
	 * 
	 * @param newItems
	 * 
	 * @throws TeamRepositoryException
	 */
	private void setApplicationKey(IProcessItem[] newItems) throws TeamRepositoryException {
		// Only project areas and process definitions receive the placeholder key; other item types
		// are left as they are. When JTS mode is enabled, this method sets nothing.
		if (!ApplicationVisibilityUtil.isJTSModeEnabled(this)) {
			// set a placeholder owning application key when JTS mode is not enabled
			for (int i = 0; i < newItems.length; i++) {
				IProcessItem item = newItems[i];
				if (item instanceof ProjectArea) {
					((ProjectArea) item).setOwningApplicationKey("JTS-Sentinel-Id"); //$NON-NLS-1$
				} else if (item instanceof ProcessDefinition) {
					((ProcessDefinition) item).setOwningApplicationKey("JTS-Sentinel-Id"); //$NON-NLS-1$
				}
			}
			return;
		}
	}

	/**
	 * Updates the administrators and user contexts for the given project area.
	 * 
	 * @param projectArea The project area.
	 * 
	 * @throws TeamRepositoryException if the attempt to add the user to the context fails.
	 */
	private void updateAdministratorsAndUserContexts(IProjectArea projectArea) throws TeamRepositoryException {
		IContributorHandle creator = getAuthenticatedContributor();
		IInternalContextManagerService contextManagerService = (IInternalContextManagerService) getService(IInternalContextManagerService.class);

		// Add the authenticated contributor to the administrators list and to the user context
		projectArea.addAdministrator(creator);
		contextManagerService.addUserToContext(creator, projectArea.getItemId());
	}

	/**
	 * Updates the visibility of the saved project areas that are new or whose visibility has changed.
	 * 
	 * @param currentProcessItems The saved process items.
	 * @param oldPas The previous states of the items.
	 * 
	 * @throws TeamRepositoryException
	 */
	protected void updateProjectAreaVisiblity(IProcessItem[] currentProcessItems, List/* <ProjectArea> */oldPas) throws TeamRepositoryException {
		for (int i = 0; i < currentProcessItems.length; i++) {
			IProcessItem item = currentProcessItems[i];

			if (item instanceof IProjectArea) {
				IProjectArea savedItem = (IProjectArea) item;

				IProjectArea previousItem = (IProjectArea) findItem(savedItem, oldPas);

				// A project area with no previous state always goes through setPublic, so creating
				// one always checks JazzProjectAdmins. Existing areas are touched only when the
				// public flag actually changed.
				if (previousItem == null || ((ProjectArea) savedItem).isInternalPublic() != ((ProjectArea) previousItem).isInternalPublic()) {
					setPublic(savedItem, previousItem, ((ProjectArea) savedItem).isInternalPublic());
				}
			}
		}
	}

	/**
	 * Sets the context ID of a list of items.
	 * 
	 * @param newItems
	 * 
	 * @throws TeamRepositoryException
	 */
	protected void setItemContexts(IProcessItem[] newItems) throws TeamRepositoryException {
		for (int i = 0; i < newItems.length; i++) {
			IProcessItem newItem = newItems[i];

			// Get the context
			UUID context = computeContext(newItem, newItems);

			// Make sure we get a valid context
			if (context == null) {
				// Item types not listed in computeContext have no context, and they stop the whole
				// loop. Items handled earlier in the array have already had their context set.
				throw new TeamRepositoryException(NLS.bind(Messages.getClientString("ProcessService.129"), newItem.getName())); //$NON-NLS-1$
			}

			newItem.setContextId(context);
		}
	}

	/**
	 * Computes the context based on the item:<br>
	 * 
	 * <pre>
	 *  IProcessDefinition   Context_Public
	 *  IProjectArea         self
	 *  ITeamArea            this.projectArea.itemId
	 *  IDevelopmentLine     this.projectArea.itemId
	 *  IIteration           line(this).projectArea.itemId
	 *  IIterationType       this.projectArea.itemId
	 *  IProcessAttachment   container(this) context
	 *  IReadAccessList      this.projectArea.itemId
	 *  IProjectLink         this.projectArea.itemId
	 *  IProcessProviderCacheItem self
	 * </pre>
	 * 
	 * @param newItem An item.
	 * @param newItems The items being saved.
	 * 
	 * @return The context ID.
	 * 
	 * @throws TeamRepositoryException
	 */
	private UUID computeContext(IProcessItem newItem, IProcessItem[] newItems) throws TeamRepositoryException {
		UUID context = null;

		if (newItem instanceof IProcessDefinition) {
			context = IContext.PUBLIC;
		} else if (newItem instanceof IProjectArea) {
			context = newItem.getItemId();
		} else if (newItem instanceof ITeamArea) {
			context = ((ITeamArea) newItem).getProjectArea().getItemId();
		} else if (newItem instanceof IDevelopmentLine) {
			context = ((IDevelopmentLine) newItem).getProjectArea().getItemId();
		} else if (newItem instanceof IIteration) {
			IIteration iteration = (IIteration) newItem;

			IDevelopmentLineHandle lineHandle = iteration.getDevelopmentLine();
			// A line from the same batch is used before falling back to the repository, where a
			// new line would not exist yet.
			IDevelopmentLine line = (IDevelopmentLine) findItem(lineHandle, newItems);
			if (line == null) {
				try {
					line = (IDevelopmentLine) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(lineHandle,
							IRepositoryItemService.COMPLETE);
				} catch (PermissionDeniedException e) {
					// The denial is rethrown with the iteration's label, so the message names the
					// item being saved rather than the hidden line.
					throw new PermissionDeniedException(NLS.bind(Messages.getClientString("ProcessService.171"), iteration.getLabel()));
				}
			}

			// Recursing on the line yields the line's project area id.
			context = computeContext(line, newItems);
		} else if (newItem instanceof IIterationType) {
			context = ((IIterationType) newItem).getProjectArea().getItemId();
		} else if (newItem instanceof IProcessAttachment) {
			IProcessAttachment attachment = (IProcessAttachment) newItem;

			IProcessContainerHandle containerHandle = attachment.getProcessContainer();
			IProcessContainer container = (IProcessContainer) findItem(containerHandle, newItems);
			if (container == null) {
				try {
					container = (IProcessContainer) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(containerHandle,
							IRepositoryItemService.COMPLETE);
				} catch (PermissionDeniedException e) {
					// Throw an exception that contains the path as an argument.
					throw new PermissionDeniedException(NLS.bind(Messages.getClientString("ProcessService.172"), attachment.getPath()));
				}
			}

			// The container is resolved like any other item, so an attachment of a team area gets
			// that team area's project area id. An attachment of a project area gets the project
			// area's own id.
			context = computeContext(container, newItems);
		} else if (newItem instanceof IReadAccessList) {
			context = ((IReadAccessList) newItem).getProjectArea().getItemId();
		} else if (newItem instanceof IProjectLink) {
			context = ((IProjectLink) newItem).getProjectArea().getItemId();
		} else if (newItem instanceof IProcessProviderCacheItem) {
			context = newItem.getItemId();
		}

		return context;
	}

	/**
	 * Changes the visibility of the project area. Callers that are not administrators of the previous project area state, or any caller when there is no
	 * previous state, need the JazzProjectAdmins permission.
	 * 
	 * @param projectArea The project area to change to or from public.
	 * @param previousArea The previous state of the project area, or null.
	 * @param isPublic value of true to mark public.
	 * @throws TeamRepositoryException
	 */
	private void setPublic(IProjectAreaHandle projectArea, IProjectArea previousArea, boolean isPublic) throws TeamRepositoryException {
		// Administrators of the existing project area may change its visibility;
		// everyone else must hold the JazzProjectAdmins permission.
		if (previousArea == null || !isProcessAreaAdministrator(previousArea)) {
			IPermissionService permissions = (IPermissionService) getService(IPermissionService.class);
			permissions.assertPermissionWithMessage("JazzProjectAdmins", Messages.getClientString("ProcessService.131")); //$NON-NLS-1$ //$NON-NLS-2$
		}

		IInternalContextManagerService contextService = (IInternalContextManagerService) getService(IInternalContextManagerService.class);

		contextService.setPublic(projectArea.getItemId(), isPublic);
	}

	/**
	 * Convenience method calls through to the context updater to update the user contexts.
	 * 
	 * @param savedItems List of the items that were saved.
	 * @param previousItems The previous states of the items.
	 * 
	 * @throws TeamRepositoryException
	 */
	public void updateUserContexts(final IItem[] savedItems, final List previousItems) throws TeamRepositoryException {
		// The context update runs as admin, so it is not limited by the caller's read permissions
		// on the affected items.
		TeamServiceContext.runAsAdmin(new ITransactionRunnable() {
			public Object run() throws TeamRepositoryException {
				getContextUpdater().updateUserContexts(savedItems, previousItems);
				return null;
			}
		});
	}

	/**
	 * Creates a context updater to hand to the internal interface for operations on process item contexts.
	 * 
	 * @return An instance of the context updater.
	 */
	public ProcessAreaContextUpdater getContextUpdater() {
		IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
		IContextManagerService contextService = (IContextManagerService) getService(IContextManagerService.class);
		IInternalContextManagerService internalContextService = (IInternalContextManagerService) getService(IInternalContextManagerService.class);

		// A new updater is built on every call, wired to this service and its peer services.
		return new ProcessAreaContextUpdater(this, itemService, contextService, internalContextService);
	}

	/**
	 * Finds an item based on the handle in the IProcessItem[].
	 * 
	 * @param handle An item handle.
	 * @param fullItems An item array.
	 * 
	 * @return The item, if found.
	 */
	private IProcessItem findItem(IProcessItemHandle handle, IProcessItem[] fullItems) {
		for (int i = 0; i < fullItems.length; i++) {
			IProcessItem processItem = fullItems[i];
			// The first item with the same id wins, so duplicates later in the array are never
			// returned.
			if (handle.sameItemId(processItem)) {
				return processItem;
			}
		}
		return null;
	}

	/**
	 * Looks for the process item handle in the list. If we find a match, return it. If not, return null.
	 */
	public IItem findItem(IItemHandle handle, List fullItems) {
		if (fullItems != null) {
			for (Iterator it = fullItems.iterator(); it.hasNext();) {
				IItem processItem = (IItem) it.next();
				// A null list is treated as empty and gives null.
				if (handle.sameItemId(processItem)) {
					return processItem;
				}
			}
		}
		return null;
	}

	/**
	 * Will batch the fetch if more than 2048 handles are given.
	 * 
	 * @param handles An array of item handles.
	 * 
	 * @param properties the properties to fetch
	 * 
	 * @return An array of items that match the handles.
	 * 
	 * @throws TeamRepositoryException
	 */
	private IItem[] fetchItems(IRepositoryItemService itemService, IItemHandle[] handles, String[] properties) throws TeamRepositoryException {
		// Up to 2048 handles are fetched in one call. For 3000 handles, the iterator fetches them
		// and fills a result array of length 3000 in handle order.
		if (handles.length <= 2048) {
			return itemService.fetchItems(handles, properties);
		}

		IItem[] items = new IItem[handles.length];
		IItemServiceIterator iterator = ItemServiceIteratorFactory.INSTANCE.createFetchItemsIterator(itemService, handles, properties);
		int i = 0;
		while (iterator.hasNext()) {
			items[i] = iterator.next();
			i++;
		}
		return items;
	}

	/**
	 * Place the items in savedItems to be in the same order as requestedItems that appears in the returned array. If there are any items in the savedItems list
	 * that are not in the requestedItems list, they are appended to the end of the array.
	 * 
	 * @param savedItems A list of resources.
	 * @param requestedItems The client sent resources.
	 * 
	 * @return An array of the items in savedItems in the new order.
	 */
	private IProcessItem[] reorderItems(List savedItems, IProcessItem[] requestedItems) {
		// The length is the larger of the two sizes. For example, with 3 requested and 5 saved,
		// slots 0 to 2 follow the request order and slots 3 and 4 are filled below. With 5
		// requested and 3 saved, every slot holds a saved state or the requested item itself.
		IProcessItem[] ordered = new IProcessItem[Math.max(savedItems.size(), requestedItems.length)];

		// Use the saved state of each requested item, if there is one
		for (int i = 0; i < requestedItems.length; i++) {
			IProcessItem requested = requestedItems[i];

			// A requested item with no saved counterpart keeps its client state in the result.
			IProcessItem matching = requested;
			for (Iterator it = savedItems.iterator(); it.hasNext();) {
				IProcessItem saved = (IProcessItem) it.next();
				if (requested.sameItemId(saved)) {
					matching = saved;
					break;
				}
			}
			ordered[i] = matching;
		}

		// Now add the extra items if any
		if (savedItems.size() > requestedItems.length) {
			// Extra slots are filled by position in savedItems, so slot 3 gets savedItems.get(3)
			// whatever item that is.
			for (int i = requestedItems.length; i < savedItems.size(); i++) {
				ordered[i] = (IProcessItem) savedItems.get(i);
			}
			return ordered;
		}

		// No extras, just return ordered
		return ordered;
	}

	/**
	 * Execute the operation passed in, and return an <code>IItemsResponse</code> instance that contains the report and client items, or throw a
	 * <code>TeamOperationCanceledException</code> if the operation was not run successfully.
	 * 
	 * @param saveOperation An instance of <code>IProcessItemSaveOperation</code>
	 * @param forceOverride An override flag
	 * @return an <code>IItemsResponse</code> implementation
	 * @throws TeamRepositoryException if something goes wrong with the service
	 * @throws ProcessDataValidationException if something is wrong with the data passed
	 * @throws TeamOperationCanceledException If an exception occurs while running the operation and the operation is not overriden.
	 */
	protected IItemsResponse executeProcessItemSaveOperation(AdvisableOperation saveOperation, boolean forceOverride) throws TeamRepositoryException,
			ProcessDataValidationException, TeamOperationCanceledException {
		IItemsResponse response = ProcessCommon.createItemsResponse();
		IProcessItem[] saved = null;
		IProcessArea processArea = saveOperation.getProcessArea();
		OperationReport report = null;
		try {
			report = (OperationReport) getServerProcess(processArea).adviseAndExecute(saveOperation);
			// set the report
			response.setOperationReport(report);
			if (saveOperation instanceof IProcessItemSaveOperation) {
				saved = ((IProcessItemSaveOperation) saveOperation).getSavedItems();
			} else {
				// Operations that do not save process items give an empty array, never null.
				saved = new IProcessItem[0];
			}
		} catch (TeamOperationCanceledException e) {
			// try to override the process
			saved = overrideProcess(saveOperation, response, forceOverride, (OperationReport) e.getReport());
			if (saved == null) {
				throw e;
			}
		} catch (PermissionDeniedException e) {
			// use the report attached to the permission exception, if any
			OperationReport pde = null;
			// The denial may carry no report, or data of another type. In that case only
			// forceOverride can let the save through.
			Object reportData = e.getProcessReportData();
			if (reportData instanceof OperationReport) {
				pde = (OperationReport) reportData;
			}
			//set saved if we overwrite permission exception
			saved = overrideProcess(saveOperation, response, forceOverride, pde);
			if (saved == null) {
				throw e;
			}
		} catch (IllegalArgumentException e) {
			// try to override the process
			saved = overrideProcess(saveOperation, response, forceOverride, null);
			if (saved == null) {
				throw e;
			}
		}
		//set the client items
		response.setClientItems(saved);
		return response;
	}

	/**
	 * Try to override a save operation. It shouldn't be allowed to override a validation failure
	 * 
	 * @param operation The operation
	 * @param response The response object
	 * @param forceOverride super administrator overide flag
	 * @param errorReport The report of the failed attempt, or null
	 * @throws ProcessDataValidationException
	 * @throws TeamRepositoryException
	 * @throws TeamOperationCanceledException
	 */
	private IProcessItem[] overrideProcess(AdvisableOperation operation, IItemsResponse response, boolean forceOverride, OperationReport errorReport)
			throws ProcessDataValidationException, TeamRepositoryException, TeamOperationCanceledException {
		try {
			// A caller who is not an administrator of the area or any parent must hold
			// JazzProjectAdmins. If the assertion fails, its PermissionDeniedException is caught
			// at the end and turns into null.
			if (!isProcessAreaAdministrator(operation.getProcessArea())) {
				// We know we can't do the override, just reassert the current
				// (invalid) permission.
				IPermissionService permissions = (IPermissionService) getService(IPermissionService.class);
				permissions.assertPermission("JazzProjectAdmins");
			}

			// Allow overrode only
			//     1. Allow overrode with super admin activities.
			//     2. Allow overrode with only permission errors.
			boolean allowOverride = false;
			if (forceOverride) {
				allowOverride = true;
			} else {
				if (errorReport != null) {
					IReportInfo[] infos = errorReport.getInfos();
					// Without a forced override, only a report holding exactly one finding, and
					// that finding a permission denial, may be overridden. Two findings, or one of
					// another kind, return null and the caller rethrows.
					allowOverride = (infos.length == 1 && infos[0].getIdentifier().equals("com.ibm.team.process.internal.permissionDenied"));
				}
			}

			if (!allowOverride) {
				return null;
			}

			// Errors are lowered before the override notice is added, so the notice's WARNING is
			// not touched by reduceSeverity. The overall severity is then set to WARNING
			// explicitly.
			if (errorReport != null) {
				// reduce the severity of any of the errors to warnings
				reduceSeverity(errorReport);
				// add an info to the report as well as the change the severity to warning
				ReportInfo overrideInfo = AdvicePackage.eINSTANCE.getAdviceFactory().createReportInfo();
				overrideInfo.setDescription(Messages.getClientString("ProcessService.25")); //$NON-NLS-1$
				overrideInfo.setSummary(Messages.getClientString("ProcessService.26")); //$NON-NLS-1$
				overrideInfo.setSeverity(IStatus.WARNING);
				overrideInfo.setIdentifier("com.ibm.team.process.service.administrativeOverride"); //$NON-NLS-1$
				errorReport.addInfos(new IReportInfo[] { overrideInfo });
				errorReport.setSeverity(IStatus.WARNING);

				// set the report to the response
				response.setOperationReport(errorReport);
			}

			// Even though administrative overrides are allowed, certain operations require a license in order to function.
			try {
				((ILicenseService) getService(ILicenseService.class)).assertLicenseAndAssign(operation.getOperationIdentifier());
			} catch (LicenseNotGrantedException ex) {
				OperationAdviceManager operationAdviceManager = (OperationAdviceManager) ProcessServicePlugin.getDefault().getOperationAdviceManager();
				throw (operationAdviceManager.convertToTeamOperationCanceledException(ex, errorReport));
			}

			// run the operation if necessary (errors as warnings case)
			if (errorReport == null || !errorReport.wasRun()) {
				operation.run(null, null);
			}

			// return the saved items if any
			if (operation instanceof IProcessItemSaveOperation) {
				return ((IProcessItemSaveOperation) operation).getSavedItems();
			}

			return new IProcessItem[0];
		} catch (PermissionDeniedException e) {
			return null;
		}
	}

	/**
	 * Checks if the current user is an administrator of the process area, of its project area or of one of its parent team areas.
	 * 
	 * @param processArea
	 * @return true if the current user is an administrator of the process area, its project area or one of its parent team areas.
	 * @throws TeamRepositoryException
	 */
	private boolean isProcessAreaAdministrator(IProcessArea processArea) throws TeamRepositoryException {
		// Start with the project area of the process area; if the user is an
		// administrator there, the answer is true.
		// If not, get the ITeamAreaHierarchy and walk it until there are no more ITeamAreas or the user is an administrator
		IProjectAreaHandle projectAreaHandle = processArea.getProjectArea();
		IRepositoryItemService service = (IRepositoryItemService) getService(IRepositoryItemService.class);
		// get the hierarchy and the administrators
		IProjectArea projectArea = (IProjectArea) service.fetchItem(projectAreaHandle, new String[] {
				ProcessCommon.getPropertyName(IProjectArea.class, "teamAreaHierarchy"), //$NON-NLS-1$
				ProcessCommon.getPropertyName(IProjectArea.class, "administrators") }); //$NON-NLS-1$
		// check the Project Area administrators
		if (internalIsAdministrator(projectArea)) {
			return true;
		}
		// the process area is the project area itself, so there is no hierarchy to check
		if (processArea.sameItemId(projectArea)) {
			return false;
		}
		// process the team area hierarchy
		ITeamAreaHierarchy hierarchy = projectArea.getTeamAreaHierarchy();
		// fetch the team area full item since we are going to walk up the parent tree
		ITeamArea previous = (ITeamArea) service.fetchItem(processArea, IRepositoryItemService.COMPLETE);
		return isProcessAreaAdministrator(previous, hierarchy);
	}

	/**
	 * Checks if the current user is an administrator of the team area or one of its parents. This is the recursive call.
	 * 
	 * @param teamArea
	 * @param hierarchy
	 * @return true if the current user is an administrator of the team area or one of its parents.
	 * @throws TeamRepositoryException
	 */
	private boolean isProcessAreaAdministrator(ITeamArea teamArea, ITeamAreaHierarchy hierarchy) throws TeamRepositoryException {
		// check if we are the administator of the current process area
		if (internalIsAdministrator(teamArea)) {
			return true;
		}
		// check the hierarchy for the parent
		ITeamAreaHandle parentHandle = hierarchy.getParent(teamArea);
		if (parentHandle != null) {
			// fetch only the administrators of the parent
			IRepositoryItemService service = (IRepositoryItemService) getService(IRepositoryItemService.class);
			ITeamArea parent = (ITeamArea) service.fetchItem(parentHandle, new String[] { ProcessCommon.getPropertyName(ITeamArea.class, "administrators") }); //$NON-NLS-1$
			return isProcessAreaAdministrator(parent, hierarchy);
		}
		return false;
	}

	/**
	 * checker the current caller is the adminstrator of the process area
	 * 
	 * @param processArea a process area
	 * @return true if the current caller is the adminstrator of the process area
	 */
	private boolean internalIsAdministrator(IProcessArea processArea) {
		// get the current caller
		IContributorHandle callerHandel = getAuthenticatedContributor();
		// get the administrators of the processArea
		IContributorHandle[] handles = processArea.getAdministrators();
		// for each on the administrators
		if (handles != null) {
			for (int i = 0; i < handles.length; i++) {
				IContributorHandle handle = handles[i];
				if (handle.sameItemId(callerHandel)) {
					return true;
				}
			}
			return false;
		}
		return false;
	}

	/**
	 * Recursively reduce any errors findings to warnings
	 */
	private void reduceSeverity(ProcessReport report) {
		IReportInfo[] infos = report.getInfos();
		for (int i = 0; i < infos.length; i++) {
			ReportInfo info = (ReportInfo) infos[i];
			// Only ERROR findings are lowered. Warnings and infos keep their severity.
			if (info.getSeverity() == IStatus.ERROR) {
				info.setSeverity(IStatus.WARNING);
			}
		}
		IProcessReport[] nested = report.getNestedReports();
		for (int i = 0; i < nested.length; i++) {
			reduceSeverity((ProcessReport) nested[i]);
		}

		// Severity is recomputed after the nested reports were lowered, so this report reflects
		// its children's new severities.
		report.recomputeSeverity();
	}

	/**
	 * Saves the process item in an enclosing transaction and generates notifications for the change.
	 * 
	 * @param newItem The item to save.
	 * @param ignoreLicenseValidation If true the license validation will be skipped.
	 * @return The item that was saved.
	 * @throws ProcessDataValidationException
	 * @throws TeamRepositoryException
	 */
	protected IProcessItem doSaveProcessItem(final IProcessItem newItem, final boolean ignoreLicenseValidation) throws ProcessDataValidationException,
			TeamRepositoryException {
		// Index 0 holds the previous state and index 1 holds the saved state. Notifications are
		// generated only after runInTransaction has returned.
		IProcessItem[] itemStates = transactionalSaveProcessItem(newItem, ignoreLicenseValidation);
		generateNotifications(itemStates[0], itemStates[1]);
		return itemStates[1];
	}

	/**
	 * Saves a process item in an enclosing transaction.
	 * 
	 * @param newItem The item.
	 * @return The previous and the saved state of the item.
	 * @throws TeamRepositoryException
	 */
	private IProcessItem[] transactionalSaveProcessItem(final IProcessItem newItem, final boolean ignoreLicenseValidation) throws TeamRepositoryException {
		return (IProcessItem[]) runInTransaction(false, new ITransactionRunnable() {
			public Object run() throws TeamRepositoryException {
				return doTransactionalSaveProcessItem(newItem, ignoreLicenseValidation);
			}
		});
	}

	/**
	 * Saves one process item and returns a two-element array: the state before the save, or null
	 * when none could be fetched, and the saved state. When the save goes stale, the item is
	 * reconciled with the stored state and saved once more.
	 */
	protected Object doTransactionalSaveProcessItem(IProcessItem newItem, boolean ignoreLicenseValidation)
			throws ProcessDataValidationException, TeamRepositoryException, LicenseNotGrantedException, PermissionDeniedException,
			StaleDataException {
		IProcessItem previousItem = null;
		// Any fetch failure leaves previousItem null, so an item that cannot be read is handled
		// like a new one. For a project area, that means the creation path below.
		try{
			previousItem = (IProcessItem) getService(IRepositoryItemService.class).fetchItem(newItem.getItemHandle(), computeProperties(newItem));
		}catch(TeamRepositoryException e){
			// ignore
		}
		IProcessItem oldState = previousItem;
		IProcessItem newState = newItem;
		
		
		Object savedItem;
		try{
			// Pre-save validation runs on the item as the caller sent it, before the computed
			// fields are filled in.
			validatePreSave(newState);
			setComputedFields(newItem);
			// Item type 1 is a project area; a new project area is being saved
			if (1 == newItem.getProcessItemType() && previousItem == null) {
				
				// The permission check comes before the license call, so a license is assigned
				// only to callers who may create project areas.
				getService(IPermissionService.class).assertPermissionWithMessage("JazzProjectAdmins", Messages.getClientString("ProcessService.28")); //$NON-NLS-1$
				
				getService(ILicenseService.class).assertLicenseAndAssign("com.ibm.team.process.server.saveProjectArea"); //$NON-NLS-1$
				
				updateAdministratorsAndUserContexts((IProjectArea)newItem);
				
				updateProjectAreaVisiblity(new IProcessItem[] { newItem }, new ArrayList<>());
				
				addContextURLMapping((IProjectArea)newItem);
	
				// This must run before initializeProcess so that the new project area already
				// refers to a saved read access list.
				createImpliedItems((IProjectArea)newItem);
				
				savedItem = initializeProcess((IProjectArea)newItem);
			} else {	
				if (newItem instanceof IProcessArea && previousItem instanceof IProcessArea) {
					
					IProcessArea previousArea = (IProcessArea) previousItem;
					IProcessArea newArea = (IProcessArea) newItem;
					if (previousArea instanceof IProjectArea && newArea instanceof IProjectArea) {
						ProjectArea newProjectArea = (ProjectArea)newArea;
						ProjectArea previousProjectArea = (ProjectArea)previousArea;
						// Changing the initialized flag needs JazzProjectAdmins, even for
						// administrators of the area.
						if (newProjectArea.isInitialized() != previousProjectArea.isInitialized()) {
							getService(IPermissionService.class).assertPermissionWithMessage("JazzProjectAdmins", Messages.getClientString("ProcessService.29")); //$NON-NLS-1$
						}
						IReadAccessListHandle previousAccess = previousProjectArea.getReadAccessList();
						IReadAccessListHandle newAccess = newProjectArea.getReadAccessList();
						// Three cases count as a change: null to non-null, non-null to null, or a
						// different item id. Only administrators of the previous state are exempt,
						// so a save cannot grant its own exemption.
						if (((previousAccess == null && newAccess !=null) || (newAccess == null && previousAccess !=null) || (newAccess != null && !newAccess.sameItemId(previousAccess))) && !isProcessAreaAdministrator(previousProjectArea)) {
							getService(IPermissionService.class).assertPermissionWithMessage("JazzProjectAdmins", Messages.getClientString("ProcessService.189")); //$NON-NLS-1$
						}			
					}
	
					// Checked against the previous administrators, so users added in this same
					// save cannot authorize the change.
					if (!equalAdministrators(previousArea, newArea) && !isProcessAreaAdministrator(previousArea)) {
						// Can't change administrators.
						// For now verify that the administrators are the same.
						getService(IPermissionService.class).assertPermissionWithMessage("JazzProjectAdmins", Messages.getClientString("ProcessService.30")); //$NON-NLS-1$	
					}
				}
				
				if (newItem instanceof IProcessDefinition) {
					// previousItem is passed as is, and it is null when the definition is new.
					assertCanSaveProcessDefinition((IProcessDefinition) previousItem);
				} else if (newItem instanceof IProcessAttachment && ((IProcessAttachment)newItem).getProcessContainer() instanceof IProcessDefinitionHandle) {
					IProcessDefinitionHandle definition = (IProcessDefinitionHandle) ((IProcessAttachment)newItem).getProcessContainer();
					assertCanSaveProcessDefinition(definition);				
				} else if (newItem instanceof IReadAccessList && previousItem instanceof IReadAccessList) {
					if (!equalReadAccessLists((IReadAccessList) previousItem, (IReadAccessList) newItem)) {
						IProjectArea projectArea = (IProjectArea) getService(IRepositoryItemService.class).fetchItem(((IReadAccessList) newItem).getProjectArea(), IRepositoryItemService.COMPLETE);
						if (!isProcessAreaAdministrator(projectArea)) {
							getService(IPermissionService.class).assertPermissionWithMessage("JazzProjectAdmins", Messages.getClientString("ProcessService.189")); //$NON-NLS-1$							
						}
					}
				}
				savedItem = saveItem(newState);
			}
			validatePostSave(oldState, (IProcessItem) savedItem, ignoreLicenseValidation);
			
		}catch(StaleDataException x){
	
			// If the report cannot be reconciled, it is attached to the exception and rethrown.
			// Otherwise the merged result is validated and saved, and post-save validation runs
			// again against the original old state.
			IReconcileReport report = computeReconcileReport(newState);
				
			StaleDataReconciler reconciler = new StaleDataReconciler();
			if(!reconciler.reconcile(report)){
				x.setData(report);
				throw x;
			}else{
                IProcessItem merged = (IProcessItem) report.getMergeResult();
                validatePreSave(merged);
                savedItem = (IProcessItem) getService(IRepositoryItemService.class).saveItem(merged);
                validatePostSave(oldState, (IProcessItem) savedItem, ignoreLicenseValidation);
			}
			
			
		}
		//If a process container is being saved, check for and delete any attachments to the process container no longer in the process container's links list
		if(savedItem instanceof IProcessContainer && previousItem instanceof IProcessContainer){

			deleteRemovedAttachments((IProcessContainer) savedItem, (IProcessContainer) previousItem);
			
			if (savedItem instanceof IProjectArea) {
				deleteRemovedLinks((IProjectArea) savedItem, (IProjectArea)previousItem);
							
				// If no longer referenced by another project area, remove the unneeded provider cache
				ProcessProviderCacheItem deletedCache = getRemoteEnterpriseProcessUpdater().deleteUnreferencedProviderCache((IProjectArea) previousItem);
				if (deletedCache != null) {
					// If a provider cache is deleted a trigger will change because the consumer will no longer be linked to that provider.
					// Register a task to automatically run at the end of the transaction.
					EObject[] taskParameters = new EObject[] {(EObject) deletedCache, new RegisterRemoteProcessConsumerTask.TaskParameter(true)};
					// This runs after the outermost transaction, so the task only sees the state
					// once it is committed. The extra parameter set to true marks the cache as
					// deleted, unlike the registration in setProcessAreaComputedFields.
					getTransactionService().executeTaskAfterCurrentOutermostTransaction("com.ibm.team.process", "RegisterRemoteProcessConsumerTask", taskParameters); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
		}
		if(savedItem instanceof ProjectArea && previousItem instanceof ProjectArea) {
			if(((ProjectArea)savedItem).isProcessProvider()) {
				ProjectArea savedProjectArea = (ProjectArea)savedItem;
				ProjectArea previousProjectArea = (ProjectArea)previousItem;
				IContent specification = (IContent)savedProjectArea.getProcessData().get("com.ibm.team.internal.process.40.compiled.xml"); //$NON-NLS-1$
				IContent previousSpecification = (IContent)previousProjectArea.getProcessData().get("com.ibm.team.internal.process.40.compiled.xml"); //$NON-NLS-1$
				//When a process provider is saved with a new process specification, update any local consumer deltas to merge into the new process provider
				if(previousSpecification != null && specification != null && !specification.getContentId().equals(previousSpecification.getContentId())){
					updateBackwardCompatibilityForLocalProcessConsumers(savedProjectArea, specification);
				}
			}
		}
		
		return new IProcessItem[]{oldState, (IProcessItem) savedItem};
	
	}
	
	private IProcessItem saveItem(IProcessItem newState) throws TeamRepositoryException {
		return (IProcessItem)getService(IRepositoryItemService.class).saveItem(newState);
	}
	
	//Register a mapping to map from the URL to the id of the project area
	public void addContextURLMapping(IProjectArea projectArea) throws TeamRepositoryException {
		String contextURL = computeURL(projectArea);
		getService(IInternalContextManagerService.class).addContextURLMapping(contextURL, projectArea.getItemId());	
	}
	/**
	 * For example: /process/project-areas/<i>item-id</i>
	 */
	private String computeURL(IProjectArea projectArea) {
		// Example: an item id whose UUID value is X gives "/process/project-areas/X".
		StringBuffer buffer = new StringBuffer();
		buffer.append("/process/project-areas/"); //$NON-NLS-1$
		buffer.append(projectArea.getItemId().getUuidValue());
		return buffer.toString();
	}

	protected void createImpliedItems(IProjectArea projectArea)
			throws TeamRepositoryException {
		// Only when the area has no read access list. The new list uses the project area's item id
		// as its context id and is saved on its own.
		if (projectArea.getReadAccessList() == null) {
			IReadAccessList accessList = (IReadAccessList) IReadAccessList.ITEM_TYPE.createItem();
			accessList.setProjectArea(projectArea);
			accessList.setContextId(projectArea.getItemId());
			((ProjectArea) projectArea).setReadAccessList(accessList);
			getService(IRepositoryItemService.class).saveItem(accessList);
		}
		
	}

	/**
	 * Compares contributors by item id, ignoring order. Duplicates must match in count: [A,B] vs
	 * [B,A] is true, but [A] vs [A,A] and [A,A] vs [A] are both false. Each new entry is set to
	 * null once it is matched, so it can pair with only one previous entry, and any entry left
	 * non-null is an extra contributor.
	 */
	protected boolean equalReadAccessLists(IReadAccessList previousAccess,
			IReadAccessList newAccess) throws TeamRepositoryException {
		IContributorHandle[] previousContributors = previousAccess.getContributors();
		IContributorHandle[] newContributors = newAccess.getContributors();
		for (int i = 0; i < previousContributors.length; i++) {
			IContributorHandle previousContributor = previousContributors[i];
			boolean found = false;
			for (int j = 0; j < newContributors.length; j++) {
				if (previousContributor.sameItemId(newContributors[j])) {
					found = true;
					newContributors[j] = null;
					break;
				}
			}
			if (!found) {
				return false;
			}
		}
		for (int i = 0; i < newContributors.length; i++) {
			if (newContributors[i] != null) {
				return false;
			}
		}
		return true;
	}
	
		
	private void setComputedFields(IProcessItem item) throws TeamRepositoryException {
		// Enterprise validation of a project area runs before any computed field is written.
		validatePreSetComputedFields(item);
		
		if (item instanceof IProcessArea) {
			setProcessAreaComputedFields((ProcessArea) item);
		} else if (item instanceof IProjectLink) {
			setProjectLinkComputedFields((ProjectLink) item);
		} else if (item instanceof IProcessDefinition) {
			setProcessDefinitionComputedFields((IProcessDefinition) item);
		}
			
	}	

	private void validatePreSetComputedFields(IProcessItem item) throws TeamRepositoryException {
		if (item instanceof IProjectArea) {
			getRemoteEnterpriseProcessUpdater().validatePreSetComputedFields((IProjectArea)item);
		}
	}
	
	private void setProcessAreaComputedFields(
			ProcessArea processArea) throws TeamRepositoryException {
		if (processArea instanceof IProjectArea) {
			ProjectArea projectArea = (ProjectArea) processArea;
			String name = projectArea.getName();
			String owningApplicationKey = projectArea.getOwningApplicationKey();

			String uniqueName = ApplicationVisibilityUtil.composeUniqueProjectName(
					name, owningApplicationKey);
			projectArea.setUniqueName(uniqueName);
			// A project area records itself as its own project area.
			projectArea.setProjectArea(projectArea);

			// If this is a remote proxy to a project or team area attached as a consumer to another server we
			// will need to register a remote process provider cache. That cache will be stored in the local project area as an EMF attribute.
			// Calculate that value here so the stored value is updated.
			ProcessProviderCacheItem newCache = getRemoteEnterpriseProcessUpdater().computeRemoteProcessProvider(projectArea);
			if (newCache != null) {
				// There is a new provider cache.  Register a task to automatically run at the end of the transaction.
				EObject[] taskParameters = new EObject[] {(EObject) newCache};
				// Registering a provider cache is deferred until the outermost transaction ends.
				getTransactionService().executeTaskAfterCurrentOutermostTransaction("com.ibm.team.process", "RegisterRemoteProcessConsumerTask", taskParameters); //$NON-NLS-1$ //$NON-NLS-2$
			}
			// If required, set the computed field for backward compatibility
			updateBackwardCompatibilityProcess(projectArea);

		} else if (processArea instanceof ITeamArea) {
			// For a team area, the unique name is its item UUID.
			processArea.setUniqueName(((ProcessArea) processArea).getItemId().getUuidValue());
		}
		// The MEMBERS context id is generated only once. Later saves keep the existing value.
		if (processArea.getContextId(IAccessGroup.ReadAccessContextType.MEMBERS) == null) {
			processArea.setContextId(IAccessGroup.ReadAccessContextType.MEMBERS, UUID.generate());
		}
	}	
	
	/**
	 * Keeps the 3.0.x and 4.0 process data of a process container in step.
	 * This translation will create the process data that is missing so that the other version has access to it.
	 *
	 * 3.0.x Process Data key: "com.ibm.team.internal.process.compiled.xml"
	 * 4.0 Process Data key: "com.ibm.team.internal.process.40.compiled.xml"
	 * 
	 * For clients other than 3.0.x, the 3.0.x process data is copied from the 4.0 process data (merged with the
	 * provider for project areas). For 3.0.x clients, the slot that was changed since the previous state is the source;
	 * if both slots were changed an exception is thrown. Nothing is updated if neither the source process data
	 * nor the process providers changed since the previous state.
	 */
	protected void updateBackwardCompatibilityProcess(IProcessContainer processContainer) throws TeamRepositoryException {
			
		Map data = processContainer.getProcessData();
		UUID previousProvider = null;
		UUID previousRemoteProvider = null;
		UUID currentProvider = null;
		UUID currentRemoteProvider = null;
		// A null working copy predecessor means the container is being created, so there is no
		// previous state to compare with.
		UUID workingCopyPredecessor = ((Auditable) processContainer).getWorkingCopyPredecessor();
		IProcessContainer previousProcessContainer = null;

		if (processContainer instanceof ProjectArea) {
			ProjectArea projectArea = (ProjectArea)processContainer;
			currentProvider = getProviderId(projectArea.getProcessProvider());
			currentRemoteProvider = getProviderId(projectArea.getRemoteProcessProvider());
		}

		if (workingCopyPredecessor != null) {
			IProcessContainerHandle handle;
			if (processContainer instanceof IProcessDefinition) {
				handle = (IProcessContainerHandle) IProcessDefinition.ITEM_TYPE.createItemHandle(processContainer.getItemId(), workingCopyPredecessor);
			} else {
				// Any container that is not a process definition is fetched with a project area
				// handle.
				handle = (IProcessContainerHandle) IProjectArea.ITEM_TYPE.createItemHandle(processContainer.getItemId(), workingCopyPredecessor);
			}
			
			previousProcessContainer = (IProcessContainer) getService(IRepositoryItemService.class).fetchState(handle, IRepositoryItemService.COMPLETE);
		}
		
		boolean copyFrom40To301;
		// Are we copying from 40 to 301 or 301 to 40? The choice depends on the client version
		// though with some subtlety because process data is persisted in multiple attributes
		if (!is3xClient()) {
			// If the client is not a 3.0.x client the data is already in the 4.0 attribute
			copyFrom40To301 = true;
		} else {
			// The client is a 3.0.x client so the data may be in either attribute
			IContent specification301 = (IContent)data.get("com.ibm.team.internal.process.compiled.xml"); //$NON-NLS-1$
			IContent specification40 = (IContent)data.get("com.ibm.team.internal.process.40.compiled.xml"); //$NON-NLS-1$
				
			if (workingCopyPredecessor == null) {
				// This is a creation so just take whatever is set
				copyFrom40To301 = specification301 == null;
			} else {
				// Did the client modify the 301 specification value?
				boolean slot301changed = processSpecificationChangedSincePrevious(specification301, "com.ibm.team.internal.process.compiled.xml", previousProcessContainer); //$NON-NLS-1$
										
				// Did the client modify the 40 specification value?
				boolean slot40changed = processSpecificationChangedSincePrevious(specification40, "com.ibm.team.internal.process.40.compiled.xml", previousProcessContainer); //$NON-NLS-1$
				
				if (slot301changed && slot40changed) {
					throw new TeamRepositoryException("Inconsistent update to process specification from 3.0.x client.");  //$NON-NLS-1$
				}
				
				// If neither slot changed, the direction falls back to copying from 4.0 to 3.0.x.
				copyFrom40To301 = !slot301changed;
			}
		}

		String sourceSlot;
		String targetSlot;
		if (copyFrom40To301) {
			sourceSlot = "com.ibm.team.internal.process.40.compiled.xml"; //$NON-NLS-1$
			targetSlot = "com.ibm.team.internal.process.compiled.xml"; //$NON-NLS-1$
		} else {
			sourceSlot = "com.ibm.team.internal.process.compiled.xml"; //$NON-NLS-1$
			targetSlot = "com.ibm.team.internal.process.40.compiled.xml"; //$NON-NLS-1$
		}
		
		IContent specification = (IContent)data.get(sourceSlot);
		
		// With no previous state, the specification counts as changed, so creation always writes
		// the target slot.
		boolean specificationChanged = true;
		if (previousProcessContainer != null) {
			// Did the client modify the source slot process specification value?
			specificationChanged = processSpecificationChangedSincePrevious(specification, sourceSlot, previousProcessContainer);
			if (previousProcessContainer instanceof ProjectArea) {
				ProjectArea previousProjectArea = (ProjectArea)previousProcessContainer;
				previousProvider = getProviderId(previousProjectArea.getProcessProvider());
				previousRemoteProvider = getProviderId(previousProjectArea.getRemoteProcessProvider());
			}
		}
		// A change of provider forces the update even when the specification itself is unchanged.
		// Example: provider P to Q, or P to none, both count. No provider before and none now does
		// not.
		if (previousProvider == null && currentProvider != null || previousProvider != null && !previousProvider.equals(currentProvider)) {
			specificationChanged = true;
		}
		if (previousRemoteProvider == null && currentRemoteProvider != null) {
			specificationChanged = true;
		} else if (previousRemoteProvider != null && !previousRemoteProvider.equals(currentRemoteProvider)){
			specificationChanged = true;
		}
		if (!specificationChanged) {
			// Neither the source specification nor the providers changed, so there is nothing to update
			return;
		}
		
		String mergedProcess = null;
		// Merging with the provider is done only when copying into the 3.0.x slot of a project
		// area. A null merge result falls back to a plain copy of the source.
		if (copyFrom40To301 && processContainer instanceof ProjectArea) {
			// If there is a provider and the provider has a 3.0.x process, then we need to merge the current 40 process with the provider 3.0.x process.
			
			ProcessSpecificationMerger merger = new ProcessSpecificationMerger(this); 
			mergedProcess = merger.mergeConsumerWithProvider(processContainer);
		}
		
		IContent previousTarget = (IContent)data.get(targetSlot);
		
		// Reuse the content ID of the previous target content.
		UUID previousId = (previousTarget == null) ? null : previousTarget.getContentId();

		// Set the attribute content to the target
		if (mergedProcess != null) {
			data.put(targetSlot, createContentFromString(mergedProcess, previousId));
		} else if (specification != null) {
			data.put(targetSlot, copyContent(specification, previousId));			
		} else {
			// When the source slot is empty, the target is removed rather than left out of step.
			data.remove(targetSlot);
		}
		if (processContainer instanceof ProjectArea) {
			// Now that we are done, compute the delta status for consumers
			ProjectArea projectArea = (ProjectArea)processContainer;
			// The delta flag is true only for a consumer that has both a local provider and a
			// source specification.
			projectArea.setIsLocalConsumerWithDelta(projectArea.getProcessProvider() != null && specification != null ? hasConfigDataDelta(specification, this) : false);
		}		
	}

	private boolean processSpecificationChangedSincePrevious(
	        IContent specification, String sourceSlot, IProcessContainer previousProcessContainer) {
		boolean specificationChanged;
		IContent previousSource = (IContent) previousProcessContainer.getProcessData().get(sourceSlot);
		// Content is compared by content id only. Both absent counts as unchanged, and one absent
		// counts as changed.
		if (previousSource == null && specification == null) {
			specificationChanged = false;
		} else if (previousSource == null || specification == null) {
			specificationChanged  = true;
		} else {
			specificationChanged = !specification.getContentId().equals(previousSource.getContentId());
		}
		return specificationChanged;
	}	
	/**
	 * When a process provider is updated, merge its new specification into the local project areas consuming it
	 * with a delta, removing those deltas.
	 */
	private void updateBackwardCompatibilityForLocalProcessConsumers(final IProcessContainer processProvider, final IContent providerSpecification) throws TeamRepositoryException {
		// Runs as admin, so the consumers are queried and saved without checking the calling
		// user's permissions.
		TeamServiceContext.runAsAdmin(new ITransactionRunnable() {
			@Override
			public Object run() throws TeamRepositoryException {
				// Find all local consumers of the process area that have a delta
				BaseProjectAreaQueryModel.ProjectAreaQueryModel model = BaseProjectAreaQueryModel.ProjectAreaQueryModel.ROOT;

				IItemQuery query = IItemQuery.FACTORY.newInstance(model);								
				IPredicate containsDelta = model.booleanExtensions()._keyExists("com.ibm.team.process.internal.deltaconsumer"); //$NON-NLS-1$
				IPredicate providerMatch = model.projectArea().internalProcessProvider().itemId()._eq(query.newUUIDArg());
				query.filter(containsDelta._and(providerMatch));
				
				IQueryService queryService = getService(IQueryService.class);
				// Consumers are matched by the delta key and the provider's item id, and read in
				// pages of 512. All handles are collected before any save.
				IItemQueryPage queryPage = queryService.queryItems(query, new Object[]{processProvider.getItemId()}, 512);
				ArrayList<IProjectAreaHandle> affectedProjectAreaHandles = new ArrayList<IProjectAreaHandle>();
				affectedProjectAreaHandles.addAll(queryPage.getItemHandles());
				while (queryPage.hasNext()) {
					queryPage = (IItemQueryPage) ((IQueryService) getService(IQueryService.class)).fetchPage(queryPage.getToken(),
							queryPage.getNextStartPosition(), 512);
					affectedProjectAreaHandles.addAll(queryPage.getItemHandles());
				}

				// Merge each local consumer with the provider to remove its delta
				List<IProjectArea> updatedAreas = new ArrayList<IProjectArea>();
				for (IItemHandle handle : affectedProjectAreaHandles) {
					IProjectArea mergedProjectArea = mergeProcessToRemoveDeltas(providerSpecification, handle);
					// Areas for which the merge returns null are left unsaved.
					if (mergedProjectArea != null) {
						updatedAreas.add(mergedProjectArea);
					}
				}
				for (IProjectArea area : updatedAreas) {
					boolean succeeded = false;
					// Up to 5 retries on stale data, so 6 attempts in all. Each retry merges again
					// from the newly fetched area. Any other failure, or a sixth stale save, is
					// wrapped with the area name.
					int remainingRetries = 5;
					while (!succeeded) {
						try {
							getService(IRepositoryItemService.class).saveItem(area);
							succeeded = true;
						} catch (TeamRepositoryException exception) {
							if (exception instanceof StaleDataException && remainingRetries > 0) {
								remainingRetries--;
								// Fetch the new area and remerge
								area = mergeProcessToRemoveDeltas(providerSpecification, area);
							} else {
								throw new TeamRepositoryException(NLS.bind(com.ibm.team.process.internal.service.enterprise.Messages.getServerString("RemoteEnterpriseProcessUpdater.16"), //$NON-NLS-1$
										area.getName(),	exception.getLocalizedMessage()),	exception);
							}
						}
					}
				}
    	    	return null;
			}
		});
	}
    private static final String PROCESS_MERGE_TAG = "Apply configuration-data-delta when updating process specification for pre 4.0 clients"; //$NON-NLS-1$

    /**
     * Returns a modified working copy of the consumer project area only when its specification
     * holds a configuration-data-delta and the merge yields a result. Otherwise it returns null
     * and nothing is stored.
     */
    private IProjectArea mergeProcessToRemoveDeltas(IContent providerSpecification, IItemHandle consumerHandle) throws TeamRepositoryException
    {
        final IProjectArea processConsumer = (IProjectArea) getService(IRepositoryItemService.class).fetchItem(consumerHandle,
                IRepositoryItemService.COMPLETE);
        IProjectArea workingCopy = (IProjectArea)processConsumer.getWorkingCopy();
        Map consumerProcessData = workingCopy.getProcessData();
        if(consumerProcessData != null)
        {
            IContent consumerSpecification = (IContent)consumerProcessData.get("com.ibm.team.internal.process.40.compiled.xml"); //$NON-NLS-1$
            if (consumerSpecification != null)
            {
                //We have a consumer specification.  Look for a config-data-delta tag
                if (hasConfigDataDelta(consumerSpecification,this))
                {
                    //Found a configuration data delta, merge the specifications
                    ProcessSpecificationMerger merger = new ProcessSpecificationMerger(this);
                    ProcessMergeLogUtil processLog = new ProcessMergeLogUtil(getServiceContext(),
                            PROCESS_MERGE_TAG);
                    // The merge runs between enter and leave, so its log output is grouped under
                    // PROCESS_MERGE_TAG.
                    processLog.enterRequest();
                    String result = merger.mergeConfigurationData(providerSpecification, consumerSpecification);
                    processLog.leaveRequest();
                    // The consumer content id is passed on as the predecessor of the newly stored
                    // merged content.
                    UUID previousId = consumerSpecification.getContentId();

                    if (result != null)
                    {
                        //Store the merged specification in the working copy
                        consumerProcessData.put("com.ibm.team.internal.process.compiled.xml", createContentFromString(result, previousId)); //$NON-NLS-1$
                        return workingCopy;
                    }
                }
            }
        }
        return null;
    }

    private UUID getProviderId(IItemHandle processProvider)
    {
        // A null provider yields a null id rather than an exception.
        if (processProvider == null)
        {
            return null;
        }
        return processProvider.getItemId();
    }

    public boolean is3xClient()
    {
        // The version is read for the foundation configuration of the requesting client.
        String linkVersion = getRequestingConfigurationVersionFor("com.ibm.team.jazz.foundation"); //$NON-NLS-1$
        if(linkVersion != null && linkVersion.length() > 0)
        {
            // Only the first character is checked, so "3.0.1" counts as 3.x while "4.0", null and
            // "" do not.
            if (linkVersion.charAt(0) == '3')
            {
                return true;
            }
        }
        return false;
    }


    public static boolean hasConfigDataDelta(IContent specification, IServiceContext context) throws TeamRepositoryException
    {
        return hasConfigDataDelta(specification, (IContentService)context.getPeerService(IContentService.class));
    }

    public static boolean hasConfigDataDelta(IContent specification, IContentService contentService) throws TeamRepositoryException
    {
        // The tag is encoded in the specification's own charset so its bytes line up with the
        // stored content. If that charset name is unknown, the platform default encoding is used
        // instead.
        byte[] tag;
        try
        {
            tag = "configuration-data-delta".getBytes(specification.getCharacterEncoding()); //$NON-NLS-1$
        }
        catch (UnsupportedEncodingException e)
        {
            tag = "configuration-data-delta".getBytes(); //$NON-NLS-1$
        }
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        // The whole specification is buffered in memory before scanning, so the cost grows with
        // the content size.
        contentService.retrieveContent(specification, outStream);
        byte [] bytes = outStream.toByteArray();
        try
        {
            outStream.close();
        }
        catch (IOException e)
        {
            //do nothing
        }

        //Now, iterate byte-by-byte looking for the tag.
        int matchLength = 0;
        // The scan matches the tag only as one contiguous run of raw bytes. Any mismatching byte
        // resets the count to zero, and the loop moves on to the next byte. Empty content returns
        // false without touching the tag array.
        for (int i=0; i<bytes.length; i++)
        {
            if (bytes[i] == tag[matchLength])
            {
                //Increment the match length
                matchLength++;

                //Check and see if we've matched the whole tag
                if (matchLength == tag.length)
                {
                    return true;
                }
            }
            else
            {
                //Reset the match counter
                matchLength = 0;
            }
        }

        return false;
    }

    private IContent createContentFromString(String content, UUID previousId) throws TeamRepositoryException
    {
        try
        {
            byte[] bytes = content.getBytes("UTF-8"); //$NON-NLS-1$
            ByteArrayInputStream iStream = new ByteArrayInputStream(bytes);
            IContentService contentService = (IContentService)getService(IContentService.class);

            HashCode hashCode = HashCode.createHashCode(iStream);
            // Computing the hash reads the stream to its end. Reset rewinds it to the first byte
            // so storeContent3 receives the full content. Without it, zero bytes would be stored
            // against a non-empty length.
            iStream.reset();
            // The length is the UTF-8 byte count, not the character count. For example, "é" is one
            // char but two bytes.
            return contentService.storeContent3("text/xml", //$NON-NLS-1$
                    "UTF-8", //$NON-NLS-1$
                    LineDelimiter.LINE_DELIMITER_NONE,
                    iStream,
                    bytes.length,
                    previousId,
                    hashCode);
        }
        catch(IOException e)
        {
            throw new TeamRepositoryException(e);
        }
    }

    private IContent copyContent(IContent processContent, UUID previousId) throws TeamRepositoryException
    {
        return ProcessItemSaveUtil.copyContent(processContent, (IContentService)getService(IContentService.class), null);
    }

    private void setProcessDefinitionComputedFields(IProcessDefinition definition) throws TeamRepositoryException
    {
        String processId = definition.getProcessId();
        String kind = definition.getOwningApplicationKey();
        // The unique id combines the process id with the owning application key. It is set before
        // the backward compatibility update runs.
        definition.setUniqueProcessId(ApplicationVisibilityUtil.composeUniqueProcessId(processId, kind) );
        updateBackwardCompatibilityProcess(definition);
    }

    private void setProjectLinkComputedFields(ProjectLink projectLink)
    {
        projectLink.setUniqueId(projectLink.getProjectArea().getItemId().getUuidValue() +
                                projectLink.getLinkType() +
                                projectLink.getTargetUrl() +
                                projectLink.getTargetServicesUrl());
    }

    /**
     * A null handle means a new definition is being saved, and only the denial message differs.
     * Permission is checked before the license, so a caller without permission fails before any
     * license is assigned.
     */
    private void assertCanSaveProcessDefinition(IProcessDefinitionHandle handle) throws LicenseNotGrantedException, PermissionDeniedException
    {
        String message;
        if (handle == null)
        {
            /*
             * no previous process definition, so a new process definition
             * is being saved
             */
            message = Messages.getClientString("ProcessService.31"); //$NON-NLS-1$
        }
        else
            message = Messages.getClientString("ProcessService.32"); //$NON-NLS-1$

        /* check permission */
        ((IPermissionService) getService(IPermissionService.class)).assertPermissionWithMessage("JazzProjectAdmins", message); //$NON-NLS-1$
        /* check product license */
        ((ILicenseService)getService(ILicenseService.class)).assertLicenseAndAssign("com.ibm.team.process.server.saveProcessTemplate"); //$NON-NLS-1$
    }

    /**
     * The comparison ignores order: the arrays must be the same length, and every previous
     * administrator id must appear among the new ones. It scans nested loops, so the cost is the
     * product of the two lengths.
     */
    private boolean equalAdministrators(IProcessArea prevArea, IProcessArea newArea)
    {
        IContributorHandle[] prevAdmins = prevArea.getAdministrators();
        IContributorHandle[] newAdmins = newArea.getAdministrators();
        if (prevAdmins.length != newAdmins.length)
            return false;
        for (int i = 0; i < prevAdmins.length; i++)
        {
            IContributorHandle prevAdmin = prevAdmins[i];
            boolean match = false;
            for (int j = 0; j < newAdmins.length; j++)
            {
                IContributorHandle newAdmin = newAdmins[j];
                if (newAdmin.sameItemId(prevAdmin))
                {
                    match = true;
                    break;
                }
            }
            if (!match)
                return false;
        }
        return true;
    }

    /**
     * Attachments are matched by item id. Any previous attachment absent from the updated
     * container is deleted, and new ones are left alone.
     */
    protected void deleteRemovedAttachments(IProcessContainer updatedContainer, IProcessContainer previousContainer) throws TeamRepositoryException
    {
        IProcessAttachmentHandle[] previousAttachments = previousContainer.getAttachments();
        IProcessAttachmentHandle[] newAttachments = updatedContainer.getAttachments();
        for (int i = 0; i < previousAttachments.length; i++)
        {
            IProcessAttachmentHandle prevAttachment = previousAttachments[i];
            boolean found = false;
            for (int j = 0; j < newAttachments.length; j++)
            {
                IProcessAttachmentHandle newAttachment = newAttachments[j];
                if (newAttachment.sameItemId(prevAttachment))
                {
                    found = true;
                    break;
                }
            }
            if (!found)
            {
                // The attachment is fetched before deletion because its full state is needed
                // afterwards to build the push arguments.
                IProcessAttachment prevAttachmentObject = (IProcessAttachment) getService(IRepositoryItemService.class).fetchItem(
                        prevAttachment,
                        IRepositoryItemService.COMPLETE);
                getService(IRepositoryItemService.class).deleteItem(prevAttachment);
                List<RemoteEnterpriseProcessUpdater.ProcessPushArgs> argsList = getRemoteEnterpriseProcessUpdater().getProcessPushArgs(prevAttachmentObject);
                for (RemoteEnterpriseProcessUpdater.ProcessPushArgs processPushArgs : argsList)
                {
                    // Remote provider updates are queued to run after the outermost transaction
                    // rather than inline, one task per push argument.
                    getTransactionService().executeTaskAfterCurrentOutermostTransaction("com.ibm.team.process", "RemoteProcessProviderChangeTask", processPushArgs.toTaskParameters()); //$NON-NLS-1$ //$NON-NLS-2$
                }
            }
        }
    }

    /**
     * Links are matched by item id, as for attachments. Only links dropped from the updated area
     * are deleted.
     */
    protected void deleteRemovedLinks(IProjectArea updatedProjectArea, IProjectArea previousProjectArea) throws TeamRepositoryException
    {
        IProjectLinkHandle[] previousLinks = previousProjectArea.getProjectLinks();
        IProjectLinkHandle[] newLinks = updatedProjectArea.getProjectLinks();
        for (int i = 0; i < previousLinks.length; i++)
        {
            IProjectLinkHandle prevLink = previousLinks[i];
            boolean found = false;
            for (int j = 0; j < newLinks.length; j++)
            {
                IProjectLinkHandle newLink = newLinks[j];
                if (newLink.sameItemId(prevLink))
                {
                    found = true;
                    break;
                }
            }
            if (!found)
            {
                getService(IRepositoryItemService.class).deleteItem(prevLink);
            }
        }
    }

    /**
     * The report is a conflicting update. Its base is the state the outgoing working copy was made
     * from, incoming is the current stored state, and the merge result starts as a working copy of
     * incoming.
     */
    private IReconcileReport computeReconcileReport(IProcessItem outgoing) throws TeamRepositoryException {
        ReconcileReport report = RepositoryFactory.eINSTANCE.createReconcileReport();
        IAuditableHandle stateHandle =  (IAuditableHandle) outgoing.getItemType().createItemHandle(outgoing.getItemId(), ((Auditable)outgoing).getWorkingCopyPredecessor());
        report.setBase(getService(IRepositoryItemService.class).fetchState(stateHandle, IRepositoryItemService.COMPLETE));
        report.setOutgoing(outgoing);
        IAuditable incoming = (IAuditable) getService(IRepositoryItemService.class).fetchItem(outgoing.getItemHandle(), IRepositoryItemService.COMPLETE);
        report.setIncoming(incoming);
        report.setMergeResult((IAuditable)incoming.getWorkingCopy());
        report.setInternalKind(ReconcileKind.CONFLICTING_UPDATE_LITERAL);
        return report;
    }

    private void validatePreSave(IProcessItem newProcessItem) throws ProcessDataValidationException, TeamRepositoryException
    {
        // Each type code is paired with the interface it is cast to. Codes not listed, such as 4,
        // pass with no pre-save checks.
        switch (newProcessItem.getProcessItemType())
        {
            case 1:
                validateProjectAreaPreSave((IProjectArea)newProcessItem);
                break;

            case 2:
                validateTeamAreaPreSave((ITeamArea)newProcessItem);
                break;

            case 3:
                validateProcessDefinitionPreSave((IProcessDefinition)newProcessItem);
                break;

            case 5:
                validateDevelopmentLinePreSave((IDevelopmentLine)newProcessItem);
                break;

            case 6:
                validateIterationePreSave((IIteration)newProcessItem);
                break;

            case 7:
                validateIterationTypePreSave((IIterationType)newProcessItem);
                break;

            case 8:
                validateAttachmentPreSave((IProcessAttachment)newProcessItem);
                break;

            case 9:
                validateReadAccessListPresave((IReadAccessList)newProcessItem);
                break;

            case 10:
                validateProjectLinkPreSave((IProjectLink)newProcessItem);
                break;

            default:
                break;
        }
    }

    private void validateReadAccessListPresave(IReadAccessList readAccessList) throws ProcessDataValidationException
    {
        IProjectAreaHandle projectAreaHandle = readAccessList.getProjectArea();
        if (projectAreaHandle == null)
            throw new ProcessDataValidationException(Messages.getClientString("ProcessService.182")); //$NON-NLS-1$
    }

    private void validateProjectLinkPreSave(IProjectLink projectLink) throws TeamRepositoryException
    {
        IProjectAreaHandle projectAreaHandle = projectLink.getProjectArea();
        if (projectAreaHandle == null)
            throw new ProcessDataValidationException(Messages.getClientString("ProcessService.201")); //$NON-NLS-1$

        String label = projectLink.getLabel();
        // Blank means null, empty, or only whitespace after trim.
        if (label == null || label.trim().length() == 0)
            throw new ProcessDataValidationException(Messages.getClientString("ProcessService.202")); //$NON-NLS-1$

        String linkType = projectLink.getLinkType();
        if (linkType == null || linkType.trim().length() == 0)
            throw new ProcessDataValidationException(Messages.getClientString("ProcessService.203")); //$NON-NLS-1$

        String targetUrl = projectLink.getTargetUrl();
        if (targetUrl == null || targetUrl.trim().length() == 0)
            throw new ProcessDataValidationException(Messages.getClientString("ProcessService.204")); //$NON-NLS-1$

        String targetServicesUrl = projectLink.getTargetServicesUrl();
        if (targetServicesUrl == null || targetServicesUrl.trim().length() == 0)
            throw new ProcessDataValidationException(Messages.getClientString("ProcessService.15")); //$NON-NLS-1$

        // Link identity is the project area, type, target URL and services URL together. A match
        // is rejected only when it is a different item, so an existing link may be resaved
        // unchanged.
        IProjectLink existingLink = findProjectLink(projectLink.getProjectArea(), linkType, targetUrl, targetServicesUrl);
        if (existingLink != null && !existingLink.sameItemId(projectLink))
            throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.18"), new String[] { label })); //$NON-NLS-1$

    }

    private void validateAttachmentPreSave(IProcessAttachment attachment) throws ProcessDataValidationException, TeamRepositoryException
    {
        String path = attachment.getPath();
        // Unlike the ids checked elsewhere, the path is not trimmed, so a whitespace-only path
        // passes.
        if (path == null || path.length() == 0)
            throw new ProcessDataValidationException(Messages.getClientString("ProcessService.33")); //$NON-NLS-1$
        IContent content = attachment.getContent();
        if (content == null)
            throw new ProcessDataValidationException(Messages.getClientString("ProcessService.34")); //$NON-NLS-1$

        IProcessContainerHandle processContainerHandle = attachment.getProcessContainer();
        if (processContainerHandle == null)
            throw new ProcessDataValidationException(Messages.getClientString("ProcessService.35")); //$NON-NLS-1$

    }

    private void validateIterationTypePreSave(IIterationType iterationType) throws ProcessDataValidationException
    {
        String id = iterationType.getId();
        if (id == null || id.length() == 0)
            throw new ProcessDataValidationException(Messages.getClientString("ProcessService.36")); //$NON-NLS-1$
        IProjectAreaHandle projectAreaHandle = iterationType.getProjectArea();
        if (projectAreaHandle == null)
            throw new ProcessDataValidationException(Messages.getClientString("ProcessService.115")); //$NON-NLS-1$
    }

    /**
     * Validates a single item without saving it. The item serves as both previous and new state,
     * and license checks are skipped.
     */
    public void validateProcessItem(IProcessItem newItem) throws ProcessDataValidationException, TeamRepositoryException
    {
        validatePreSave(newItem);
        validatePostSave(newItem, newItem,true);
        if (newItem instanceof IProcessArea)
        {
            IProjectArea pa;
            if (newItem instanceof IProjectArea)
            {
                pa = (IProjectArea)newItem;
            }
            else
            {
                // For a non-project process area, the owning project area is fetched so the
                // hierarchy check runs on the whole tree.
                IProcessArea processArea = (IProcessArea)newItem;
                pa = (IProjectArea)getService(IRepositoryItemService.class).fetchItem(processArea.getProjectArea(), IRepositoryItemService.COMPLETE);
            }
            validateHierarchy(pa);
        }
        // Set-level validators are reused by wrapping the item in a one-element array, with no
        // items marked for removal.
        IProcessItem[] listArg = new IProcessItem[] { newItem };
        validateIterationStructure(listArg, Collections.EMPTY_LIST);
        validateAttachments(listArg);
        validateProjectLinks(listArg);
        validateReadAccessLists(listArg);
    }

    /**
     * Only project areas, team areas and process definitions have post-save checks. The flag is
     * used only for process definitions.
     */
    private void validatePostSave(IProcessItem previousItem, IProcessItem newItem, boolean ignoreLicenseValidation) throws ProcessDataValidationException,
            TeamRepositoryException
    {
        switch (newItem.getProcessItemType())
        {
            case 1:
                validateProjectAreaPostSave((IProjectArea)previousItem, (IProjectArea)newItem);
                break;

            case 2:
                validateTeamAreaPostSave((ITeamArea)previousItem, (ITeamArea)newItem);
                break;

            case 3:
                validateProcessDefinitionPostSave((IProcessDefinition)previousItem, (IProcessDefinition)newItem,ignoreLicenseValidation);
                break;

            default:
                break;
        }
    }

    private void validateDevelopmentLinePreSave(IDevelopmentLine newLine) throws ProcessDataValidationException
    {
        IProjectAreaHandle projectAreaHandle = newLine.getProjectArea();
        if(projectAreaHandle == null)
            throw new ProcessDataValidationException(Messages.getClientString("ProcessService.37")); //$NON-NLS-1$

        String id = newLine.getId();
        if(id == null || id.trim().length() == 0)
            throw new ProcessDataValidationException(Messages.getClientString("ProcessService.38")); //$NON-NLS-1$

        // A start date without an end date is allowed, but an end date requires a start date.
        // Equal start and end dates pass because after() is strict.
        Date endDate = newLine.getEndDate();
        if(endDate != null)
        {
            Date startDate = newLine.getStartDate();
            if(startDate == null)
                throw new ProcessDataValidationException(Messages.getClientString("ProcessService.192")); //$NON-NLS-1$

            if(startDate.after(endDate))
                throw new ProcessDataValidationException(Messages.getClientString("ProcessService.193")); //$NON-NLS-1$
        }
    }

    private void validateIterationePreSave(IIteration newIteration) throws ProcessDataValidationException
    {
        IDevelopmentLineHandle developmentLineHandle = newIteration.getDevelopmentLine();

        if(developmentLineHandle == null)
            throw new ProcessDataValidationException(Messages.getClientString("ProcessService.39")); //$NON-NLS-1$

        String id = newIteration.getId();
        if(id == null || id.trim().length() == 0)
            throw new ProcessDataValidationException(Messages.getClientString("ProcessService.40")); //$NON-NLS-1$

        Date endDate = newIteration.getEndDate();
        // The same date rules apply here as for development lines.
        if(endDate != null)
        {
            Date startDate = newIteration.getStartDate();
            if(startDate == null)
                throw new ProcessDataValidationException(Messages.getClientString("ProcessService.41")); //$NON-NLS-1$

            if(startDate.after(endDate))
                throw new ProcessDataValidationException(Messages.getClientString("ProcessService.42")); //$NON-NLS-1$
        }
    }

    private IProjectArea initializeProcess(IProjectArea projectarea) throws TeamRepositoryException {
        IProcessDefinitionHandle processHandle = projectarea.getProcessDefinition();
        IRepositoryItemService itemService = getService(IRepositoryItemService.class);
        IProcessDefinition definition = null;
        if(processHandle != null)
        {
            definition = (IProcessDefinition)itemService.fetchItem(processHandle, computeProperties(processHandle));
        }
        // With no fetched definition and neither a local nor a remote process provider, the area
        // is saved as is. Otherwise the initializer runs, even if the definition is null.
        if(definition == null && ((ProjectArea)projectarea).getProcessProvider() == null && ((ProjectArea)projectarea).getRemoteProcessProvider() == null)
            return (IProjectArea)itemService.saveItem(projectarea);
        else
        {
            IContentService contentService = (IContentService)getService(IContentService.class);
            IContributor authenticatedContributor = (IContributor)itemService.fetchItem(getAuthenticatedContributor(), IRepositoryItemService.COMPLETE);
            ILicenseService licenseService = (ILicenseService)getService(ILicenseService.class);
            IQueryService queryService = (IQueryService)getService(IQueryService.class);
            // The initializer gets the authenticated contributor fully fetched and the shared
            // model cache.
            IProcessDataInitializer initializer = new DefaultProcessDataInitializer(new ServerProcessContext(this, itemService,contentService, licenseService, authenticatedContributor, getModelCache(),queryService,this));
            return initializer.initializeProcessData(projectarea, definition);
        }

    }

    private ProcessModelCache getModelCache()
    {
        return fModelCache;
    }

	@Override
	protected void activate() {
		super.activate();
		// Default model cache size is 100. A processModelCacheSize configuration property, when
		// set, overrides it.
		int size = 100;
		Integer value = getIntegerConfigProperty("processModelCacheSize"); //$NON-NLS-1$
		if (value != null) {
			size = value;
		}
		fModelCache = new ProcessModelCache(size);

		ClassLoader classloader = this.getClass().getClassLoader();
		try {
			fGlobalCacheForRecentlyChangedProjects = ((IDistributedOperationService) getService(IDistributedOperationService.class)).getValueHolder(ProcessService.class.getName() + ".globalprojectstate", new SerializeableSerializer(classloader)); //$NON-NLS-1$
			// compareAndSet seeds the shared list only while it is still null, so a peer that
			// activates later keeps the entries already recorded by the others.
			fGlobalCacheForRecentlyChangedProjects.compareAndSet(null, new ArrayList<String>());

			fGlobalCacheForRecentlyChangedProjectsExtended = ((IDistributedOperationService) getService(IDistributedOperationService.class)).getValueHolder(ProcessService.class.getName() + ".globalprojectstateextended", new SerializeableSerializer(classloader)); //$NON-NLS-1$
			// Same rule for the extended map: an existing value is left as it is.
			fGlobalCacheForRecentlyChangedProjectsExtended.compareAndSet(null, new HashMap<String, String>());
		} catch (TeamRepositoryException e) {
			// Without these shared values the service cannot work, so activation fails rather than
			// continuing with null holders.
			throw new RuntimeException(e);
		}
	}

	@Override
	protected void deactivate() {
		super.deactivate();
		fModelCache = null;
	}

	private void generateNotifications(IProcessItem oldState, IProcessItem currentState) throws TeamRepositoryException {
		// Type 1 gets the compiled-specification, access-control-mode and service-provider checks,
		// then falls through into case 2, so it also gets every check case 2 makes. Breaking
		// before case 2 would silently drop the membership, creation, customization,
		// common-property and archive events for type 1 items.
		switch (currentState.getProcessItemType()) {
			case 1:
				{
				IProcessArea oldTeamArea = (IProcessArea)oldState;
				IProcessArea currentTeamArea = (IProcessArea)currentState;
				generateTeamDataNotifications(oldTeamArea, currentTeamArea, "com.ibm.team.internal.process.40.compiled.xml", "com.ibm.team.process.service.processSpecificationChanged", Messages.getServerString("ProcessService.108")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$						
				generateAccessControlModeNotifications(oldTeamArea, currentTeamArea);
				generateServiceProviderNotifications(oldTeamArea, currentTeamArea);
			}
			// falls through to the notifications of case 2
			case 2:
				{
				IProcessArea oldTeamArea = (IProcessArea)oldState;
				IProcessArea currentTeamArea = (IProcessArea)currentState;
				generateTeamDataNotifications(oldTeamArea, currentTeamArea, "com.ibm.team.internal.process.settings.xml", "com.ibm.team.process.service.processCustomizationChanged", Messages.getServerString("ProcessService.93")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$						
				
				generateAddedNotifications(oldTeamArea, currentTeamArea);				
				generateMembershipNofifications(oldTeamArea, currentTeamArea);
				generateCommonPropertiesChangedNotification(oldTeamArea, currentTeamArea);
				generateArchivedChangedNotification(oldTeamArea, currentTeamArea);
				break;
			}
			case 9:
				generateAccessControlListNotifications((IReadAccessList)currentState);
				break;
			default:
				{
				break;
				}
		}
	}

	private void generateMembershipNofifications(IProcessArea oldTeamArea,
			IProcessArea currentTeamArea) {
		boolean changed = false;
		// A new area counts as a membership change only when it is created with at least one
		// member.
		if (oldTeamArea == null) {
			// the area was added
			changed = (currentTeamArea.getMembers().length > 0);
		} else {
			// check if membership changed
			changed = ProcessItemSaveUtil.membersModified(oldTeamArea, currentTeamArea);
		}
		
		if (changed) {
			generateProcessChangeEvent(currentTeamArea, currentTeamArea, "com.ibm.team.process.service.membershipChanged", NLS.bind(Messages.getProcessAreaString("ProcessService.27", currentTeamArea, (IRepositoryItemService) getService(IRepositoryItemService.class)), currentTeamArea.getName())); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		return;		
	}

	protected void generateIterationStructureNotifications(IProcessItem[] queryResults) throws TeamRepositoryException {
		IAuditableHandle previous;
		IRepositoryItemService itemService = (IRepositoryItemService)getService(IRepositoryItemService.class);
		for(int tt = 0; tt < queryResults.length; tt++) {			
			IProcessItem current0 = queryResults[tt];
			// Only development lines are checked. A line with no predecessor state is new and
			// raises no current-iteration event.
			if (current0 instanceof IDevelopmentLine) {
				IDevelopmentLine line = (IDevelopmentLine)current0;
				itemService.fetchAllStates(line);
				previous = line.getPredecessorState();
				if (previous != null) {
					IDevelopmentLine olddevelopmentline = (IDevelopmentLine) itemService.fetchState(previous, IRepositoryItemService.COMPLETE);
					generateCurrentIterationNotifications(olddevelopmentline, line);
				}
			}			
		}
	}

	private void generateCurrentIterationNotifications(IDevelopmentLine olddevelopmentline, IDevelopmentLine newdevelopmentline) throws TeamRepositoryException {
		// No comparison is possible without both states, so nothing is reported.
		if (olddevelopmentline == null || newdevelopmentline == null) return;
		IIterationHandle oldIteration = olddevelopmentline.getCurrentIteration();
		IIterationHandle newIteration = newdevelopmentline.getCurrentIteration();
		// True when the current iteration was set, cleared, or replaced by a different item.
		if ((oldIteration == null && newIteration != null) || (oldIteration != null && newIteration == null) || (oldIteration != null && newIteration != null && !oldIteration.sameItemId(newIteration))) {
			IProjectAreaHandle projectArea = newdevelopmentline.getProjectArea();
			String message = null;
			// A cleared iteration has no label to show, so the message uses the development line's
			// label instead.
			if (newIteration != null) {
				IIteration iteration = (IIteration) ((IRepositoryItemService)getService(IRepositoryItemService.class)).fetchItem(newIteration, IRepositoryItemService.COMPLETE);
				message = NLS.bind(Messages.getProcessAreaString("ProcessService.94", projectArea, (IRepositoryItemService) getService(IRepositoryItemService.class)), iteration.getLabel()); //$NON-NLS-1$ //$NON-NLS-2$				
			} else {
				message = NLS.bind(Messages.getProcessAreaString("ProcessService.95", projectArea, (IRepositoryItemService) getService(IRepositoryItemService.class)), newdevelopmentline.getLabel()); //$NON-NLS-1$ //$NON-NLS-2$				
			}
			generateProcessChangeEvent(newdevelopmentline, projectArea, "com.ibm.team.process.service.currentIterationChanged", message); //$NON-NLS-1$ //$NON-NLS-2$				
		}
	}

	private void generateAddedNotifications(IProcessArea oldValue,
			IProcessArea currentTeamArea) throws TeamRepositoryException {
		// project or team was created
		if (oldValue == null && currentTeamArea != null) {
			// A project area is its own event context, while a team area's event is filed under
			// its owning project area, which is fetched in full.
			IProcessArea areaToPass = currentTeamArea;
			String category = "com.ibm.team.process.service.projectAreaCreated"; //$NON-NLS-1$
			String description = Messages.getProcessAreaString("ProcessService.96", areaToPass, (IRepositoryItemService) getService(IRepositoryItemService.class)); //$NON-NLS-1$
			if (currentTeamArea instanceof ITeamArea) {
				category = "com.ibm.team.process.service.teamAreaCreated"; //$NON-NLS-1$
				description = Messages.getProcessAreaString("ProcessService.97", areaToPass, (IRepositoryItemService) getService(IRepositoryItemService.class)); //$NON-NLS-1$
				areaToPass = (IProcessArea) ((IRepositoryItemService)getService(IRepositoryItemService.class)).fetchItem(currentTeamArea.getProjectArea(), IRepositoryItemService.COMPLETE);
			}
			generateProcessChangeEvent(currentTeamArea, areaToPass, category, NLS.bind(description, currentTeamArea.getName()));
		}
	}

	private void generateDeletedNotification(IProcessArea previousTeamArea) throws TeamRepositoryException {
		// Same context rule as for creation: a deleted team area's event is filed under its
		// project area.
		IProcessArea areaToPass = previousTeamArea;
		String category = "com.ibm.team.process.service.projectAreaDeleted"; //$NON-NLS-1$
		String description = Messages.getProcessAreaString("ProcessService.99", areaToPass, (IRepositoryItemService) getService(IRepositoryItemService.class)); //$NON-NLS-1$
		if (previousTeamArea instanceof ITeamArea) {
			category = "com.ibm.team.process.service.teamAreaDeleted"; //$NON-NLS-1$
			description = Messages.getProcessAreaString("ProcessService.100", areaToPass, (IRepositoryItemService) getService(IRepositoryItemService.class)); //$NON-NLS-1$
			areaToPass = (IProcessArea) ((IRepositoryItemService)getService(IRepositoryItemService.class)).fetchItem(previousTeamArea.getProjectArea(), IRepositoryItemService.COMPLETE);
		}
		generateProcessChangeEvent(previousTeamArea, areaToPass, category, NLS.bind(description, previousTeamArea.getName()));
	}	

	private void generateTeamDataNotifications(IProcessArea oldTeamArea, IProcessArea currentTeamArea, String teamDataKey, String notificationCategory, String notificationPrefix) throws TeamRepositoryException {
		// A null old area means a newly created item. That is reported by
		// generateAddedNotifications, not as a team-data change, so no event is raised here.
		if (oldTeamArea == null || currentTeamArea == null) return;
    
		boolean equalsContent = equalTeamData(oldTeamArea, currentTeamArea, teamDataKey);
		if (!equalsContent) {
			generateProcessChangeEvent(currentTeamArea, currentTeamArea, notificationCategory, NLS.bind(Messages.getProcessAreaString("ProcessService.102", currentTeamArea, (IRepositoryItemService) getService(IRepositoryItemService.class)), new String[]{notificationPrefix, currentTeamArea.getName()})); //$NON-NLS-1$ //$NON-NLS-2$
		}		   
	}
	
	private void generateAccessControlListNotifications(IReadAccessList accessControlList) throws TeamRepositoryException {
		if (accessControlList == null) {
			return;
		}
		IProjectAreaHandle projectArea = accessControlList.getProjectArea();
		IProjectArea area = (IProjectArea) ((IRepositoryItemService)getService(IRepositoryItemService.class)).fetchItem(projectArea, IRepositoryItemService.COMPLETE);
		generateProcessChangeEvent(accessControlList, area, "com.ibm.team.process.service.accessControlListChanged", NLS.bind(Messages.getProcessAreaString("ProcessService.211", area, (IRepositoryItemService) getService(IRepositoryItemService.class)), area.getName())); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private void generateAccessControlModeNotifications(IProcessArea oldValue,
			IProcessArea newValue) {
		
		// Both states must be ProjectArea instances, so a creation (old state null) never raises
		// an access-control event. Each XOR is true when that one visibility flag flipped.
		if (oldValue instanceof ProjectArea && newValue instanceof ProjectArea){
			if ((((ProjectArea) oldValue).isInternalPublic() ^ ((ProjectArea) newValue).isInternalPublic())
					|| (((ProjectArea) oldValue).isInternalVisibleToMembers() ^ ((ProjectArea) newValue).isInternalVisibleToMembers())
					|| (((ProjectArea) oldValue).isInternalVisibleToAccessList() ^ ((ProjectArea) newValue).isInternalVisibleToAccessList())){
				generateProcessChangeEvent(newValue, newValue, "com.ibm.team.process.service.accessControlChanged", NLS.bind(Messages.getProcessAreaString("ProcessService.210", newValue, (IRepositoryItemService) getService(IRepositoryItemService.class)), newValue.getName())); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
	}

	private void generateServiceProviderNotifications(IProcessArea oldValue,
			IProcessArea newValue) {
		// Only project areas carry service-provider links. An old state that is not a project area
		// raises no event.
		if (newValue instanceof IProjectArea) {
			boolean changed = false;
			// A new project area counts as changed only if it starts with at least one project
			// link.
			if (oldValue == null) {
				// a project area added
				changed = (((IProjectArea)newValue).getProjectLinks().length > 0);
			} else if (oldValue instanceof IProjectArea){
				// check if service providers changed
				changed = ProcessItemSaveUtil.serviceProvidersModified((IProjectArea)oldValue, (IProjectArea)newValue);
			}
			
			if (changed) {
				generateProcessChangeEvent(newValue, newValue, "com.ibm.team.process.service.serviceProviderChanged", NLS.bind(Messages.getProcessAreaString("ProcessService.212", newValue, (IRepositoryItemService) getService(IRepositoryItemService.class)), newValue.getName())); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
	}
	
	private void generateCommonPropertiesChangedNotification(IProcessArea oldValue, IProcessArea newValue) {	
		if (ProcessItemSaveUtil.commonPropertiesModified(oldValue, newValue)) {
				generateProcessChangeEvent(newValue, newValue, "com.ibm.team.process.service.commonPropertiesChanged", NLS.bind(Messages.getProcessAreaString("ProcessService.213", newValue, (IRepositoryItemService) getService(IRepositoryItemService.class)), newValue.getName())); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
	
	private void generateArchivedChangedNotification(IProcessArea oldValue, IProcessArea newValue) {
		if (ProcessItemSaveUtil.archivedModified(oldValue, newValue)) {
			generateProcessChangeEvent(newValue, newValue, "com.ibm.team.process.service.processAreaArchivedChanged", NLS.bind(Messages.getProcessAreaString("ProcessService.214", newValue, (IRepositoryItemService) getService(IRepositoryItemService.class)), newValue.getName())); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * The event takes its context id from the attached item, and the same message is used as both
	 * title and description.
	 */
	private void generateProcessChangeEvent(IItem itemToAttach, IProcessAreaHandle processArea, String category, String message) {
		IChangeEventService changeEventService = (IChangeEventService) getService(IChangeEventService.class);
		IChangeEvent notification = IChangeEvent.FACTORY.newInstance(itemToAttach);
		IContributorHandle me = getAuthenticatedContributor();
		notification.setAuthor(me);
		notification.setCategory(category);
		notification.setTitle(message);
		notification.setDescription(message);
		notification.setProcessArea(processArea);
		notification.setContextId(itemToAttach.getContextId());
		Exception lastRux = null;		
	    // Saving is tried at most 5 times, and only a RetryableDatabaseException leads to another
	    // try. Any other TeamRepositoryException stops at once, and in both cases the failure is
	    // only logged, never thrown, so a lost notification never fails the caller.
	    for (int i = 0; i < 5; i++) {
			try {
				changeEventService.save(notification);
				return;
			} catch (RetryableDatabaseException rux) {
				// retry
					lastRux = rux;
					continue;
			} catch (TeamRepositoryException rux) {
				// no retry
					lastRux = rux;
					break;
			}
		}
		// lastRux is set only when every attempt failed, because a successful save returns before
		// this point.
		if (lastRux != null) {
			getLog().error(Messages.getServerString("ProcessService.103"), lastRux); //$NON-NLS-1$
		}
	}

	private ITransactionService getTransactionService() {
		return (ITransactionService) getService(ITransactionService.class);
	}

	private boolean equalTeamData(IProcessArea oldTeamArea, IProcessArea currentTeamArea, String key) {
		// Content presence is compared first: both missing counts as equal, and a record added or
		// removed counts as a change. When both exist, a different content id counts as a change.
		IContent oldContent = (IContent) oldTeamArea.getProcessData().get(key);
		IContent newContent = (IContent) currentTeamArea.getProcessData().get(key);
		if (oldContent == null) {
			if (newContent == null) {
				return true;
			} else {
				// newContent was created since the old area did not have any record
				return false;
			}
		} else if (newContent == null) {
			// newContent was deleted since the old area had a record
			return false;
		} else {
			// compare Id's since that should detect changes
			return oldContent.getContentId().equals(newContent.getContentId());
		}
	}
	
	/**
	 * Null, the empty string and the model's default literal all count as unset. For example, a
	 * value equal to the default is rejected just like an empty one.
	 */
	private boolean isEmptyOrDefaultString(String stringValue, String defaultValue) {
		if (stringValue == null || stringValue.equals("")) { //$NON-NLS-1$
			return true;
		}
		if (stringValue.equals(defaultValue)) {
			return true;
		}
		return false;
	}

	private void validateProcessDefinitionPreSave(IProcessDefinition newDefinition) throws ProcessDataValidationException, TeamRepositoryException {
		String uniqueProcessId = newDefinition.getProcessId();
		// A whitespace-only id is rejected, but the 250-character limit applies to the untrimmed
		// string.
		if (uniqueProcessId == null || uniqueProcessId.trim().length() == 0) {
			throw new ProcessDataValidationException(Messages.getClientString("ProcessService.56")); //$NON-NLS-1$
		}
		if (uniqueProcessId.length() > 250) {
			throw new ProcessDataValidationException(Messages.getClientString("ProcessService.239")); //$NON-NLS-1$
		}
		// The description object is read without a null check, and only its summary is
		// length-limited.
		String description = newDefinition.getDescription().getSummary();
		if (description != null && description.length() > 250) {
			throw new ProcessDataValidationException(Messages.getClientString("ProcessService.240")); //$NON-NLS-1$
		}
		String name = newDefinition.getName();
		if (name == null || name.trim().length() == 0) {
			throw new ProcessDataValidationException(Messages.getClientString("ProcessService.242")); //$NON-NLS-1$
		}
		if (name.length() > 250) {
			throw new ProcessDataValidationException(Messages.getClientString("ProcessService.241")); //$NON-NLS-1$
		}
		String owningApplicationKey = newDefinition.getOwningApplicationKey();
		if (isEmptyOrDefaultString(owningApplicationKey, ProcessPackage.eINSTANCE.getProcessDefinition_OwningApplicationKey().getDefaultValueLiteral())) {
			throw new ProcessDataValidationException(NLS.bind("Invalid application ID ''{0}'' for process template with process ID ''{1}''", owningApplicationKey, uniqueProcessId)); //$NON-NLS-1$
		}
		// need to check that the composed uniqueProcessId is unique
		String composedUniqueProcessId = ApplicationVisibilityUtil.composeUniqueProcessId(uniqueProcessId, owningApplicationKey);
		// Uniqueness is checked on the id composed with the owning application key, so the same
		// process id can exist under different applications.
		IProcessDefinition foundDefinition = findProcessDefinitionByUniqueProcessId(composedUniqueProcessId, null);
		// Finding the same item again is fine: that is a re-save of this definition, not a
		// duplicate.
		if (foundDefinition != null) {
			if (!foundDefinition.sameItemId(newDefinition)) {
				throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.109"), uniqueProcessId)); //$NON-NLS-1$
			}
		}
	}

	private void validateProcessDefinitionPostSave(IProcessDefinition oldValue, IProcessDefinition newValue, boolean checkClientVisiblity) throws ProcessDataValidationException, TeamRepositoryException {
		DelegatingProcessDataValidator validator = getProcessDataValidator();
		// Validator failures reported as IllegalArgumentException are rethrown as
		// ProcessDataValidationException, so callers see one exception type.
		try {
			validator.validateProcessDefinition(oldValue, newValue, checkClientVisiblity);
		} catch (IllegalArgumentException rux) {
			throw new ProcessDataValidationException(rux);
		}
	}
	
	private void validateTeamAreaPreSave(ITeamArea newTeamArea) throws ProcessDataValidationException, TeamRepositoryException {
		validateProcessAreaPreSave(newTeamArea);
		
		IProjectAreaHandle projectAreaHandle = newTeamArea.getProjectArea();
		if (projectAreaHandle == null) {
			throw new ProcessDataValidationException(Messages.getClientString("ProcessService.132"));			 //$NON-NLS-1$
		}
	}

	private void validateProjectAreaPreSave(final IProjectArea newProjectArea) throws ProcessDataValidationException, TeamRepositoryException {
		// Generic process-area checks come first, so name and team-data errors are reported before
		// the application key, uniqueness, enterprise and client checks.
		validateProcessAreaPreSave(newProjectArea);
		
		String owningApplicationKey = newProjectArea.getOwningApplicationKey();
		if (isEmptyOrDefaultString(owningApplicationKey, ProcessPackage.eINSTANCE.getProjectArea_OwningApplicationKey().getDefaultValueLiteral())) {
			throw new ProcessDataValidationException(NLS.bind("Invalid application ID ''{0}'' for project area ''{1}''", owningApplicationKey, newProjectArea.getName())); //$NON-NLS-1$
		}
		// The name uniqueness check runs as administrator, so it is not limited by the caller's
		// own read permissions.
		ITransactionRunnable runAsAdmin = new ITransactionRunnable() {			
			@Override
			public Object run() throws TeamRepositoryException {
				// validate uniqueness of project area name
				validateUniqueProjectAreaName(newProjectArea);				
				return null;
			}
		};
		TeamServiceContext.runAsAdmin(runAsAdmin);

		validateEnterpriseProcessPreSave(newProjectArea);

		validateClientCompatibility(newProjectArea);
	}
	
	private void validateProcessAreaPreSave(IProcessArea newProcessArea) throws ProcessDataValidationException, TeamRepositoryException {
		String projectAreaName = newProcessArea.getName();
		if (projectAreaName == null || projectAreaName.trim().length() == 0) {
			throw new ProcessDataValidationException(Messages.getClientString("ProcessService.59")); //$NON-NLS-1$
		}
		ISecurityOptionsService securityOptionsService = (ISecurityOptionsService)getService(ISecurityOptionsService.class);
		// The name-format check applies only while the security option is enforced. An empty name
		// is always rejected.
		if (securityOptionsService.isProjectAreaNameSecurityEnforced() && !NameValidationUtil.isValidName(projectAreaName)) {
			throw new ProcessDataValidationException(Messages.getClientString("ProcessService.238")); //$NON-NLS-1$
		}
		
		validateTeamDataEmpty(newProcessArea);
	}

	private void validateTeamDataEmpty(IProcessArea newProcessArea) throws ProcessDataValidationException {
		// The precondition is that the area is a ProcessArea implementation. Any other
		// IProcessArea fails this cast.
		ProcessArea processArea = (ProcessArea)newProcessArea;
		List records = processArea.getTeamDataRecords();
		// The first bad record aborts the save. A record must carry a real value2 and must leave
		// the replaced value field empty.
		for (Iterator iterator = records.iterator(); iterator.hasNext();) {
			TeamDataRecord record = (TeamDataRecord) iterator.next(); 
			String value = record.getValue2();
			if (isEmptyOrDefaultString(value, ProcessPackage.eINSTANCE.getTeamDataRecord_Value2().getDefaultValueLiteral())) {
				throw new ProcessDataValidationException(Messages.getClientString("ProcessService.222")); //$NON-NLS-1$
			}
			value = record.getValue();
			if (value != null && value.length() != 0) {
				throw new ProcessDataValidationException("Illegal attempt to modify TeamDataRecord 'value' field. This field has been replaced with 'value2'"); //$NON-NLS-1$
			}
		}
	}
	
	private void validateProjectAreaPostSave(IProjectArea oldValue, IProjectArea newValue) throws ProcessDataValidationException, TeamRepositoryException {
		try {
			// Once a project area has been initialized it may not go back to uninitialized. A new
			// area with no previous state is exempt.
			if (oldValue != null && oldValue.isInitialized()) {
				// there was some value before
				if (!newValue.isInitialized()) {
					// new value is being set to NOT_INITIALIZED
					throw new ProcessDataValidationException(Messages.getClientString("ProcessService.62")); //$NON-NLS-1$
				}
			}
			// Every saved project area must reference a read access list.
			if (newValue.getReadAccessList() == null) {
				throw new ProcessDataValidationException(Messages.getClientString("ProcessService.190")); //$NON-NLS-1$
			}
			
			DelegatingProcessDataValidator validator = getProcessDataValidator();
			// Roles come from the server process of the new state and are shared by both validator
			// calls. The remote enterprise check runs last.
			IRole[] roles = getServerProcess(newValue).getRoles(newValue);
			validator.validateProcessData(oldValue, newValue, roles);
			validator.validateProcessCustomization(oldValue, newValue, roles);
			getRemoteEnterpriseProcessUpdater().validatePostSave(oldValue, newValue);
		} catch (IllegalArgumentException rux) {
			throw new ProcessDataValidationException(rux);
		}
	}
    /**
     * Validates that the team area stays in its project area and that its process customization
     * is valid for the roles of the team area.
     * 
     * @param oldItem
     *            The old item. may be null if this is a new item
     * @param newItem
     *            The team area
     * @throws ProcessDataValidationException
     *             the validation failed, and the message text indicates the reason.
     */
    private void validateTeamAreaPostSave(ITeamArea oldItem, ITeamArea newItem)
            throws ProcessDataValidationException, TeamRepositoryException {
        try {
            // For a new team area oldItem is null, so the move check only applies to updates.
            if (oldItem != null
                    && !oldItem.getProjectArea().sameItemId(newItem
                            .getProjectArea())) {
                // prevent a change to the project area
                throw new ProcessDataValidationException(
                        Messages.getClientString(Messages.getClientString("ProcessService.130")));
            }
            // validate the customization against the roles of the team area
            DelegatingProcessDataValidator validator = getProcessDataValidator();
            // Roles are taken from the process of the new item, so the customization is checked
            // against the roles the saved team area will have.
            IRole[] roles = getServerProcess(newItem).getRoles(newItem);
            validator.validateProcessCustomization(oldItem, newItem, roles);
        } catch (IllegalArgumentException e) {
            throw new ProcessDataValidationException(e);
        }
    }

    /**
     * This method validates the team area hierarchy in a project area. This includes checking that
     * the team areas are all accessible (ie, there's no data integrity problem with a dangling team
     * area reference), that no team area below an archived area is unarchived, and that peer team
     * areas do not share a name.
     * 
     * @throws TeamRepositoryException
     */
    private void validateHierarchy(IProjectArea projectArea) throws TeamRepositoryException {
        ITeamAreaHierarchy hierarchy = projectArea.getTeamAreaHierarchy();
        validatePeers(hierarchy, hierarchy.getRoots(), projectArea.isArchived());
    }

    /*
     * Helper method for validateHierarchy()
     */
    private void validatePeers(ITeamAreaHierarchy th, Set /* <ITeamAreaHandle> */peerHandles,
            boolean parentIsArchived)
            throws TeamRepositoryException {
        IItemServiceIterator peerIterator = ItemServiceIteratorFactory.INSTANCE
                .createFetchItemsIterator(
                        (IRepositoryItemService)getService(IRepositoryItemService.class),
                        (IItemHandle[])peerHandles.toArray(new IItemHandle[peerHandles.size()]),
                        IRepositoryItemService.COMPLETE);
        // Names only need to be unique among siblings. The set is rebuilt for each level, so the
        // same name may appear under different parents. Comparison is exact String equality.
        Set /* <String> */peerNames = new HashSet();
        while (peerIterator.hasNext()) {
            ITeamArea peer = (ITeamArea)peerIterator.next();
            // A null entry means a handle in the hierarchy refers to a team area that could not be
            // fetched, which is a dangling reference.
            if (peer == null) {
                throw new ProcessDataValidationException(
                        Messages.getClientString("ProcessService.121")); //$NON-NLS-1$
            }
            // The archived flag is inherited downwards. Each peer's own flag is passed to its
            // children, so an archived area under an unarchived parent is allowed, but nothing
            // below an archived area may be unarchived. The roots are checked against the project
            // area's flag.
            if (parentIsArchived && !peer.isArchived()) {
                throw new ProcessDataValidationException(NLS.bind(
                        Messages.getClientString("ProcessService.63"), peer.getName())); //$NON-NLS-1$
            }
            if (!peerNames.add(peer.getName())) {
                throw new ProcessDataValidationException(NLS.bind(
                        Messages.getClientString("ProcessService.64"), peer.getName())); //$NON-NLS-1$
            }
            validatePeers(th, th.getChildren(peer), peer.isArchived());
        }
    }

    private void validateUniqueProjectAreaName(IProjectArea projectArea)
            throws TeamRepositoryException {
        BaseProjectAreaQueryModel.ProjectAreaQueryModel paqm = BaseProjectAreaQueryModel.ProjectAreaQueryModel.ROOT;
        IItemQuery query = (IItemQuery)IItemQuery.FACTORY.newInstance(paqm);
        query.filter(paqm.name()._eq(query.newStringArg()));
        // Integer.MAX_VALUE as the page size returns every project area with this name in one
        // page, so no match is missed by paging.
        IItemQueryPage page = ((IQueryService)getService(IQueryService.class)).queryItems(
                query, new Object[] {
                    projectArea.getName()
                }, Integer.MAX_VALUE);
        List itemHandles = page.getItemHandles();
        for (Iterator iter = itemHandles.iterator(); iter.hasNext();) {
            IProjectAreaHandle areaHandle = (IProjectAreaHandle)iter.next();
            IProjectArea candidate = (IProjectArea)((IRepositoryItemService)getService(IRepositoryItemService.class))
                    .fetchItem(areaHandle, IRepositoryItemService.COMPLETE);
            // another project area of the same application already has this name
            if (candidate.getOwningApplicationKey().equals(projectArea.getOwningApplicationKey())
                    && !areaHandle.getItemId().equals(projectArea.getItemId())) {
                throw new ProcessDataValidationException(NLS.bind(
                        Messages.getClientString("ProcessService.65"), projectArea.getName()));
            }
        }
    }

    /*
     * A project area that stops being a process provider must not still be used by other project
     * areas. This check is made pre-save, against the previously saved state.
     */
    private void validateEnterpriseProcessPreSave(final IProjectArea newProjectArea)
            throws TeamRepositoryException {
        // Only a save that leaves the area as a non-provider is checked. The check matters only
        // when the previous state was a provider.
        if (!((ProjectArea)newProjectArea).isProcessProvider()) {
            IProjectArea previousProjectArea = null;
            try {
                previousProjectArea = (IProjectArea)
                        ((IRepositoryItemService)getService(IRepositoryItemService.class))
                                .fetchItem(newProjectArea, IRepositoryItemService.COMPLETE);
            } catch (ItemNotFoundException e) {
            } catch (PermissionDeniedException e) {
                return;
            }
            if (previousProjectArea != null &&
                    ((ProjectArea)previousProjectArea).isProcessProvider()) {
                // check the project areas using this one that the caller can see
                IProjectArea[] consumers = findProjectAreasUsingProcessProvider(previousProjectArea);
                // First pass uses the caller's own permissions, so the area named in the message
                // is one the caller can see.
                if (consumers.length > 0) {
                    throw new ProcessDataValidationException(
                            NLS.bind(
                                    Messages.getClientString("ProcessService.223"), consumers[0].getName())); //$NON-NLS-1$
                }
                // verify that there isn't a project area using it that the caller can not see
                final IProjectArea finalPreviousArea = previousProjectArea;
                // Second pass as administrator, so project areas the caller cannot read are also
                // found. Its message takes no name, so the name of an area the caller cannot see
                // is never reported.
                consumers = (IProjectArea[])TeamServiceContext.runAsAdmin(new ITransactionRunnable<IProjectArea[]>() {
                    public IProjectArea[] run() throws TeamRepositoryException {
                        return findProjectAreasUsingProcessProvider(finalPreviousArea);
                    }
                });
                if (consumers.length > 0) {
                    throw new ProcessDataValidationException(Messages.getClientString("ProcessService.224")); //$NON-NLS-1$
                }
            }
        }
    }

    /*
     * A client running on release 3.x may not change the process configuration of an existing
     * project area, nor edit a project area that uses a remote process provider.
     */
    protected void validateClientCompatibility(IProjectArea item)
            throws TeamRepositoryException {
        // Only 3.x clients are restricted. Every other client returns here with no checks.
        if (!is3xClient()) {
            // it's not 3.x, so it's fine: no action required
            return;
        }
        UUID workingCopyPredecessor = ((Auditable)item).getWorkingCopyPredecessor();
        // With no working copy predecessor the item is being created, and creation is always
        // allowed.
        if (workingCopyPredecessor == null) {
            return; // creation always OK
        }
        // fetch the state the edit started from
        IProjectAreaHandle handle =
                (IProjectAreaHandle)IProjectArea.ITEM_TYPE.createItemHandle(
                        item.getItemId(), workingCopyPredecessor);
        ProjectArea original =
                (ProjectArea)((IRepositoryItemService)getService(IRepositoryItemService.class))
                        .fetchState(handle, IRepositoryItemService.COMPLETE);
        // An edit from a 3.x client fails whenever the original uses a remote process provider,
        // whatever was changed.
        if (original.getRemoteProcessProvider() != null) {
            throw new ProcessDataValidationException(
                    Messages.getClientString("ProcessService.45")); //$NON-NLS-1$
        }
        Map originalConfigData = original.getProcessData();
        if (originalConfigData == null) {
            return; // It was a local project with no configuration data
        }
        IContent originalContent =
                (IContent)originalConfigData.get("com.ibm.team.internal.process.40.compiled.xml"); //$NON-NLS-1$
        // It was saved with a process configuration. We can only allow this change if the 3.x
        // client is not changing anything about the process configuration.
        if (originalContent != null && hasConfigDataDelta(originalContent, this)) {
            throw new ProcessDataValidationException(
                    Messages.getClientString("ProcessService.24")); //$NON-NLS-1$
        }
    }

    /**
     * A new validator is built on each call, over the current model cache.
     */
    private DelegatingProcessDataValidator getProcessDataValidator() throws TeamRepositoryException {
        return new DelegatingProcessDataValidator(new DynamicServerProcessContext(this,
                getModelCache()));
    }

    public IItemChangeReport deleteProcessItem(final IProcessItemHandle processItemHandle,
            final boolean recursively) throws TeamRepositoryException {
        return doDeleteItemLocally(processItemHandle, recursively);
    }

    /**
     * Same path as deleteProcessItem, including the retry loop and permission checks.
     */
    public IItemChangeReport deleteProcessItemLocally(final IProcessItemHandle processItemHandle,
            final boolean recursively) throws TeamRepositoryException {
        return doDeleteItemLocally(processItemHandle, recursively);
    }

    private IItemChangeReport doDeleteItemLocally(final IProcessItemHandle processItemHandle,
            final boolean recursively) throws TeamRepositoryException {
        RuntimeException e = null;
        // Each attempt runs in its own new transaction, and only RetryableDatabaseException and
        // StaleDataException cause another try. After the fifth failure the last of these is
        // rethrown. Any other exception ends the loop at once, so e is never null when it reaches
        // the throw.
        for (int i = 0; i < 5; i++) {
            try {
                IItemChangeReport changeReport = (IItemChangeReport)runInTransaction(false,
                        new ITransactionRunnable() {
                            public Object run() throws TeamRepositoryException {
                                return doDeleteProcessItem(processItemHandle, recursively);
                            }
                        });
                return changeReport;
            } catch (RetryableDatabaseException x) {
                e = x;
            } catch (StaleDataException x) {
                e = x;
            }
        }
        throw e;
    }

    protected Object doDeleteProcessItem(IProcessItemHandle processItemHandle, boolean recursively)
            throws TeamRepositoryException, PermissionDeniedException {
        IItemChangeReport changeReport = ProcessCommon.createItemChangeReport();
        IProcessItem processItem = (IProcessItem)
                ((IRepositoryItemService)getService(IRepositoryItemService.class))
                        .fetchItem(
                                processItemHandle,
                                IRepositoryItemService.COMPLETE);
        // Each branch casts to the interface its delete method expects, so the stored process item
        // type must match the item's real type or a ClassCastException follows. Types not listed
        // fall to default, which deletes nothing and returns an empty report.
        switch (processItem.getProcessItemType()) {
        case 1:
            ((IPermissionService)getService(IPermissionService.class))
                    .assertPermissionWithMessage("JazzAdmins", Messages.getClientString("ProcessService.66")); //$NON-NLS-1$
            deleteProjectArea((IProjectArea)processItem, recursively, changeReport);
            break;
        case 2:
            ((IPermissionService)getService(IPermissionService.class))
                    .assertPermissionWithMessage("JazzAdmins", Messages.getClientString("ProcessService.67")); //$NON-NLS-1$
            deleteTeamArea((ITeamArea)processItem, recursively, changeReport);
            break;
        case 3:
            ((IPermissionService)getService(IPermissionService.class))
                    .assertPermissionWithMessage("JazzProjectAdmins", Messages.getClientString("ProcessService.68")); //$NON-NLS-1$
            deleteProcessDefinition((IProcessDefinition)processItem, recursively, changeReport);
            break;
        case 4:
            ((IRepositoryItemService)getService(IRepositoryItemService.class))
                    .deleteItem(processItemHandle);
            changeReport.addDeleted(processItem);
            break;
        case 5:
            ((IPermissionService)getService(IPermissionService.class))
                    .assertPermissionWithMessage("JazzAdmins", Messages.getClientString("ProcessService.69")); //$NON-NLS-1$
            deleteDevelopmentLine((IDevelopmentLine)processItem, recursively, changeReport);
            break;
        case 6:
            ((IPermissionService)getService(IPermissionService.class))
                    .assertPermissionWithMessage("JazzAdmins", Messages.getClientString("ProcessService.70")); //$NON-NLS-1$
            deleteIteration((IIteration)processItem, recursively, changeReport);
            break;
        case 8:
            ((IPermissionService)getService(IPermissionService.class))
                    .assertPermissionWithMessage("JazzAdmins", Messages.getClientString("ProcessService.71")); //$NON-NLS-1$
            deleteAttachment((IProcessAttachment)processItem, recursively, changeReport);
            break;
        case 10:
            ((IPermissionService)getService(IPermissionService.class))
                    .assertPermissionWithMessage("JazzAdmins", Messages.getClientString("ProcessService.205")); //$NON-NLS-1$
            deleteProjectLink((IProjectLink)processItem, recursively, changeReport);
            break;
        default:
            break;
        }
        return changeReport;
    }

    private void deleteAttachment(IProcessAttachment item, boolean recursively,
            IItemChangeReport changeReport) throws TeamRepositoryException {
        IProcessContainerHandle containerHandle = item.getProcessContainer();
        IRepositoryItemService service = (IRepositoryItemService)getService(IRepositoryItemService.class);
        if (containerHandle != null) {
            // The attachment is first removed from its container and the container saved, so the
            // container never lists a deleted attachment. An attachment with no container is
            // simply deleted.
            IProcessContainer container = (IProcessContainer)service.fetchItem(containerHandle,
                    IRepositoryItemService.COMPLETE);
            container = (IProcessContainer)container.getWorkingCopy();
            container.removeAttachment(item);
            changeReport.addUpdated(service.saveItem(container));
        }
        changeReport.addDeleted(item);
        service.deleteItem(item);

        /*
         * Schedule a remote process provider change task for each push derived from the deleted
         * attachment, to run after the outermost transaction.
         */
        List<RemoteEnterpriseProcessUpdater.ProcessPushArgs> argsList = getRemoteEnterpriseProcessUpdater().getProcessPushArgs(item);
        for (RemoteEnterpriseProcessUpdater.ProcessPushArgs args : argsList) {
            getTransactionService().executeTaskAfterCurrentOutermostTransaction(
                    "com.ibm.team.process", //$NON-NLS-1$
                    "RemoteProcessProviderChangeTask", //$NON-NLS-1$
                    args.toTaskParameters());
        }
    }

	private void deleteProjectLink(IProjectLink item, boolean recursively,
			IItemChangeReport changeReport) throws TeamRepositoryException {
		IProjectAreaHandle projectHandle = item.getProjectArea();
		IRepositoryItemService service = (IRepositoryItemService)getService(IRepositoryItemService.class);
		// Same ordering as attachments: unlink from the project area first, then delete the link.
		if (projectHandle != null) {
			IProjectArea projectArea = (IProjectArea)service.fetchItem(projectHandle,
					IRepositoryItemService.COMPLETE);
			projectArea = (IProjectArea)projectArea.getWorkingCopy();
			projectArea.removeProjectLink(item);
			changeReport.addUpdated(service.saveItem(projectArea));
		}
		changeReport.addDeleted(item);
		service.deleteItem(item);
	}

	private void deleteDevelopmentLine(IDevelopmentLine item, boolean recursively,
            IItemChangeReport changeReport) throws TeamRepositoryException {
        IRepositoryItemService service = (IRepositoryItemService)getService(IRepositoryItemService.class);
        // The children of a development line can only be iterations
        IIterationHandle[] iterHandles = item.getIterations();
        if (iterHandles.length > 0) {
            if (recursively) {
                // Each top-level iteration is added before its descendants. All of them are
                // gathered before any delete, so a permission failure part way through deletes
                // nothing.
                ArrayList allChildren = new ArrayList();
                for (int i = 0; i < iterHandles.length; i++) {
                    IIteration child =
                            (IIteration)service.fetchItem(iterHandles[i], IRepositoryItemService.COMPLETE);
                    allChildren.add(child);
                    addAllChildren(child, allChildren, service);
                }
                for (Iterator iter = allChildren.iterator(); iter.hasNext();) {
                    IIteration childIteration = (IIteration)iter.next();
                    changeReport.addDeleted(childIteration);
                    service.deleteItem(childIteration);
                }
            } else {
                // Without recursion, a line that still has iterations cannot be deleted.
                throw new TeamRepositoryException(Messages.getClientString("ProcessService.72")); //$NON-NLS-1$
            }
        }
        // Remove the line from the project
        IProjectArea area = (IProjectArea)service.fetchItem(
                item.getProjectArea(), IRepositoryItemService.COMPLETE);
        IDevelopmentLineHandle[] currents = area.getDevelopmentLines();
        if (currents.length > 0) {
            // This is guarded by length > 0 because a capacity of -1 would make ArrayList throw.
            // With 3 lines the capacity is 2, which assumes the item is in the list. The area is
            // saved even if it is not.
            List<IDevelopmentLineHandle> remaining = new ArrayList<IDevelopmentLineHandle>(currents.length - 1);
            for (int i = 0; i < currents.length; i++) {
                IDevelopmentLineHandle currentHandle = currents[i];
                if (!item.sameItemId(currentHandle)) {
                    remaining.add(currentHandle);
                }
            }
            // Change the getDevelopmentLines and (if relevant) getProjectDevelopmentLine()
            area = (IProjectArea)area.getWorkingCopy();
            area.setDevelopmentLines(remaining.toArray(new IDevelopmentLineHandle[remaining.size()]));
            // If the deleted line was the project development line, that reference is cleared as
            // well, so the area never points to a deleted line.
            if (item.sameItemId(area.getProjectDevelopmentLine())) {
                area.setProjectDevelopmentLine(null);
            }
            changeReport.addUpdated(service.saveItem(area));
        }
        // The line itself is deleted only after the project area no longer lists it.
        changeReport.addDeleted(item);
        service.deleteItem(item);
    }

    private void deleteIteration(IIteration item, boolean recursively,
            IItemChangeReport changeReport) throws TeamRepositoryException {
        IRepositoryItemService service = (IRepositoryItemService)getService(IRepositoryItemService.class);
        // The children of an iteration can only be iterations
        IIterationHandle[] childHandles = item.getChildren();
        if (childHandles.length > 0) {
            if (recursively) {
                ArrayList allChildren = new ArrayList();
                // Collects only the descendants. The iteration itself is deleted at the end, after
                // it has been unlinked from its parent.
                addAllChildren(item, allChildren, service);
                for (Iterator iter = allChildren.iterator(); iter.hasNext();) {
                    IIteration childIteration = (IIteration)iter.next();
                    changeReport.addDeleted(childIteration);
                    service.deleteItem(childIteration);
                }
            } else {
                throw new TeamRepositoryException(Messages.getClientString("ProcessService.73")); //$NON-NLS-1$
            }
        }
        // Regardless, we need to remove the iteration from the parent
        IIterationHandle parentHandle = item.getParent();
        if (parentHandle != null) {
            IIteration parent = (IIteration)service.fetchItem(parentHandle,
                    IRepositoryItemService.COMPLETE);
            IIterationHandle[] currents = parent.getChildren();
            if (currents.length > 0) {
                // As with development lines, the length > 0 guard keeps the capacity from becoming
                // -1.
                List<IIterationHandle> remaining = new ArrayList<IIterationHandle>(currents.length - 1);
                for (int i = 0; i < currents.length; i++) {
                    IIterationHandle currentHandle = currents[i];
                    if (!item.sameItemId(currentHandle)) {
                        remaining.add(currentHandle);
                    }
                }
                parent = (IIteration)parent.getWorkingCopy();
                parent.setChildren(remaining.toArray(new IIterationHandle[remaining.size()]));
                changeReport.addUpdated(service.saveItem(parent));
            }
        } else {
            IDevelopmentLine line = (IDevelopmentLine)service.fetchItem(
                    item.getDevelopmentLine(), IRepositoryItemService.COMPLETE);
            IIterationHandle[] currents = line.getIterations();
            if (currents.length > 0) {
                List<IIterationHandle> remaining = new ArrayList<IIterationHandle>(currents.length - 1);
                for (int i = 0; i < currents.length; i++) {
                    IIterationHandle currentHandle = currents[i];
                    if (!item.sameItemId(currentHandle)) {
                        remaining.add(currentHandle);
                    }
                }
                line = (IDevelopmentLine)line.getWorkingCopy();
                line.setIterations(remaining.toArray(new IIterationHandle[remaining.size()]));
                changeReport.addUpdated(service.saveItem(line));
            }
        }
        changeReport.addDeleted(item);
        service.deleteItem(item);
    }

    private void addAllChildren(IIteration iteration, List collector, IRepositoryItemService service)
            throws TeamRepositoryException {
        IFetchResult fetchResult = service.fetchItemsPermissionAware(
                iteration.getChildren(), IRepositoryItemService.COMPLETE);
        // Reading stops as soon as any child cannot be read. Collection finishes before any item
        // is deleted, so this throw leaves the whole subtree in place.
        if (fetchResult.getPermissionDeniedItems().size() > 0) {
            // some child iterations cannot be read, so they cannot be deleted
            throw new PermissionDeniedException(NLS.bind(
                    Messages.getClientString("ProcessService.163"), iteration)); //$NON-NLS-1$
        }
        // Depth-first and parent before children, so the collector holds every descendant of the
        // given iteration but not the iteration itself.
        List children = fetchResult.getRetrievedItems();
        for (Iterator iterator = children.iterator(); iterator.hasNext();) {
            IIteration child = (IIteration)iterator.next();
            collector.add(child);
            addAllChildren(child, collector, service);
        }
    }

    /**
     * Deletes the items a project area contains, then the project area itself. Each kind of
     * contained item throws when there are some and deleteContributedItems is false. With the flag
     * false, any team areas, development lines, attachments or iteration types abort the call
     * before anything is deleted.
     */
    private void deleteProjectArea(IProjectArea projectArea, boolean deleteContributedItems, IItemChangeReport changeReport)
            throws TeamRepositoryException {
        IRepositoryItemService repositoryItemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
        
        // We need to delete all items transitively related by containment
        
        // Team areas
        ITeamAreaHierarchy defaultHierarchy = projectArea.getTeamAreaHierarchy();
        List teamAreas = defaultHierarchy.getTeamAreas();
        if (!teamAreas.isEmpty()) {
            if (!deleteContributedItems) {
                throw new TeamRepositoryException(Messages.getClientString("ProcessService.74")); //$NON-NLS-1$
            }
            IItemHandle[] arrayOfTeamAreas = (IItemHandle[]) teamAreas.toArray(new IItemHandle[teamAreas.size()]);
            IItemServiceIterator childrenIterator = ItemServiceIteratorFactory.INSTANCE.createFetchItemsIterator((IRepositoryItemService) getService(IRepositoryItemService.class), arrayOfTeamAreas, IRepositoryItemService.COMPLETE);
            while (childrenIterator.hasNext()) {
                IItem processAreaItem = childrenIterator.next();
                // Null entries from the fetch iterator are skipped rather than cast.
                if (processAreaItem != null) {
                    // Team areas go straight to deleteProcessArea. The hierarchy is not edited
                    // here, since the project area that holds it is deleted at the end.
                    deleteProcessArea((IProcessArea)processAreaItem, changeReport);
                }
            }
        }
        
        // Development lines
        IDevelopmentLineHandle[] developmentLines = projectArea.getDevelopmentLines();
        if (developmentLines.length > 0) {
            if (!deleteContributedItems) {
            	throw new TeamRepositoryException(Messages.getClientString("ProcessService.75")); //$NON-NLS-1$
            }
            
            for (int i=0; i<developmentLines.length; i++)
            {
            	// Each development line is fetched in full before being handed on for deletion.
            	IDevelopmentLine developmentLine = (IDevelopmentLine)repositoryItemService.fetchItem(developmentLines[i], IRepositoryItemService.COMPLETE);
            	deleteDevelopmentLine(developmentLine, deleteContributedItems, changeReport);
            }
        }
        
        // Attachments
        IProcessAttachmentHandle[] attachments = projectArea.getAttachments();
        if (attachments.length > 0) {
            if (!deleteContributedItems) {
            	throw new TeamRepositoryException(Messages.getClientString("ProcessService.76")); //$NON-NLS-1$
            }
            
            for (int i=0; i<attachments.length; i++)
            	repositoryItemService.deleteItem(attachments[i]);
        }
        
        // Iteration types
        IIterationTypeHandle[] iterationTypes = projectArea.getIterationTypes();
        if (iterationTypes.length > 0) {
            if (!deleteContributedItems) {
            	throw new TeamRepositoryException(Messages.getClientString("ProcessService.117")); //$NON-NLS-1$
            }
            
            for (int i=0; i<iterationTypes.length; i++)
            	repositoryItemService.deleteItem(iterationTypes[i]);
        }

        // ReadAccessList
        IReadAccessListHandle readAccessList = projectArea.getReadAccessList();
        if (readAccessList != null)
            repositoryItemService.deleteItem(readAccessList);

        // Remove context mapping
        String contextURL = computeURL(projectArea);
        IInternalContextManagerService internalContextManagerService = (IInternalContextManagerService)getService(IInternalContextManagerService.class);
        internalContextManagerService.removeContextURLMapping(contextURL);
        
        // Project links
        IProjectLinkHandle[] projectLinks = projectArea.getProjectLinks();
        if (projectLinks.length > 0) {
            if (!deleteContributedItems) {
            	throw new TeamRepositoryException(Messages.getClientString("ProcessService.206")); //$NON-NLS-1$
            }
            
            for (int i=0; i<projectLinks.length; i++)
            	repositoryItemService.deleteItem(projectLinks[i]);
        }

        //Remove cached remote processes
        IProcessProviderCacheItemHandle cacheItemHandle= ((ProjectArea)projectArea).getRemoteProcessProvider();
        if (cacheItemHandle != null){
        	try{
        		// The cache item may be shared, so it carries a reference count. A writable
        		// working copy is decremented, then deleted once nothing references it, or saved
        		// with the lower count otherwise. A cache item that no longer exists is not an
        		// error.
        		ProcessProviderCacheItem cacheItem = (ProcessProviderCacheItem) repositoryItemService.fetchItem(cacheItemHandle, IRepositoryItemService.COMPLETE).getWorkingCopy();
        		cacheItem.decrementReferenceCount();
        		if (cacheItem.isNotReferenced()){
        			repositoryItemService.deleteItem(cacheItem);
        		}else{
        			repositoryItemService.saveItem(cacheItem);
        		}
        	}catch (ItemNotFoundException exc){
        	}
        }
        
        // Delete ProjectArea ProcessArea
        deleteProcessArea(projectArea, changeReport);
    }
    
    /**
     * Deletes a team area and edits one working copy of its project area's hierarchy. Every
     * recursive removal lands in that same copy, which is saved once at the end.
     */
    private void deleteTeamArea(ITeamArea teamArea, boolean deleteContributedItems, IItemChangeReport changeReport) throws TeamRepositoryException {
        IRepositoryItemService repositoryService = (IRepositoryItemService) getService(IRepositoryItemService.class);
        
        // Attachments
        IProcessAttachmentHandle[] attachments = teamArea.getAttachments();
        if (attachments.length > 0) {
            if (!deleteContributedItems) {
            	throw new TeamRepositoryException(Messages.getClientString("ProcessService.77")); //$NON-NLS-1$
            }
            
            for (int i=0; i<attachments.length; i++)
            	repositoryService.deleteItem(attachments[i]);
        }
        
        // Adjust the team area hierarchy
        IProjectArea editedProjectArea = (IProjectArea) repositoryService.fetchItem(teamArea.getProjectArea(), IRepositoryItemService.COMPLETE);
        IProjectArea projectArea = (IProjectArea) editedProjectArea.getWorkingCopy();
        ITeamAreaHierarchy hierarchy = projectArea.getTeamAreaHierarchy();
        ITeamAreaHandle parent = hierarchy.getParent(teamArea);
        deleteTeamArea(teamArea, deleteContributedItems, parent, hierarchy, projectArea, changeReport);
        // The updated project area is reported as well as the deleted team areas.
        changeReport.addUpdated(repositoryService.saveItem(projectArea));    
    }

    /**
     * Without deleteContributedItems, or when there are no children, the children survive and move
     * up a level. Otherwise the whole subtree is deleted, deepest first.
     */
    private void deleteTeamArea(ITeamArea teamArea, boolean deleteContributedItems, ITeamAreaHandle parent,
            ITeamAreaHierarchy hierarchy, IProjectArea projectArea, IItemChangeReport changeReport) throws TeamRepositoryException {
        
        Set childMembers = hierarchy.getChildren((ITeamAreaHandle)teamArea.getItemHandle());
        if (!deleteContributedItems || childMembers.isEmpty()) {
            
            deleteTeamArea(teamArea, parent, childMembers, hierarchy, projectArea, changeReport);
            
        } else {
            
            // Recursively delete children from bottom of tree up
            IItemHandle[] childHandles = (IItemHandle[]) childMembers.toArray(new IItemHandle[childMembers.size()]);
            IItemServiceIterator childrenIterator = ItemServiceIteratorFactory.INSTANCE.createFetchItemsIterator((IRepositoryItemService) getService(IRepositoryItemService.class), childHandles, IRepositoryItemService.COMPLETE);
            while (childrenIterator.hasNext()) {
                IItem teamAreaItem = childrenIterator.next();
                if (teamAreaItem != null)
                    deleteTeamArea((ITeamArea)teamAreaItem, deleteContributedItems, (ITeamAreaHandle)teamArea.getItemHandle(), hierarchy, projectArea, changeReport);
            }
            
            // Now we can delete the Team Area we have been called on
            deleteTeamArea(teamArea, parent, null, hierarchy, projectArea, changeReport);
        }
    }
    
    /**
     * Moves the children of the deleted area to its parent, or to the roots when it has no parent.
     * Then it removes the area from the hierarchy and deletes the item.
     */
    private void deleteTeamArea(ITeamArea teamArea, ITeamAreaHandle parent, Set childMembers, ITeamAreaHierarchy hierarchy, IProjectArea projectArea,
            IItemChangeReport changeReport) throws TeamRepositoryException {
        if (childMembers != null && !childMembers.isEmpty()) {
            for (Iterator iterator = childMembers.iterator(); iterator.hasNext();) {
                ITeamAreaHandle child = (ITeamAreaHandle) iterator.next();
                if (parent != null)
                    hierarchy.reparent(parent, (ITeamAreaHandle)child);
                else
                    hierarchy.promoteToRoot((ITeamAreaHandle)child);
            }
        }
        hierarchy.remove((ITeamAreaHandle)teamArea.getItemHandle());
        deleteProcessArea(teamArea, changeReport);
    }

    /**
     * Common final step for any process area: delete the item, report it and send the deleted
     * notification.
     */
    private void deleteProcessArea(IProcessArea processArea, IItemChangeReport changeReport) throws TeamRepositoryException {
        IRepositoryItemService repositoryItemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
        repositoryItemService.deleteItem(processArea.getItemHandle());
        changeReport.addDeleted(processArea);
        generateDeletedNotification(processArea);
    }
    
    /**
     * Refuses to delete a definition still used by any project area, and names the first such area
     * in the error. Attachments need deleteContributed. Delete participants run only after the
     * definition is already deleted.
     */
    private void deleteProcessDefinition(final IProcessDefinition definition, boolean deleteContributed,
    		IItemChangeReport changeReport) throws TeamRepositoryException {
    	
        // Only allow delete if not in use by a project area
        BaseProjectAreaQueryModel.ProjectAreaQueryModel model = BaseProjectAreaQueryModel.ProjectAreaQueryModel.ROOT;
        IItemQuery query = IItemQuery.FACTORY.newInstance(model);
        IItemHandleInputArg processArg = query.newItemHandleArg();
        query.filter(model.processDefinition()._eq(processArg));

        IQueryService queryService = (IQueryService) getService(IQueryService.class);    
        // A page size of 1 is enough, because any single match blocks the delete.
        IItemQueryPage page = queryService.queryItems(query, new Object[]{definition}, 1);
        IRepositoryItemService rsi = (IRepositoryItemService) getService(IRepositoryItemService.class);
        if (page.getResultSize() > 0) {
            IProjectArea projectArea = (IProjectArea) rsi.fetchItem((IProjectAreaHandle) page.getItemHandles().get(0), IRepositoryItemService.COMPLETE);
            throw new TeamRepositoryException(NLS.bind(Messages.getClientString("ProcessService.78"), projectArea.getName())); //$NON-NLS-1$
        }
        
        
        // Delete Attachments
        IProcessAttachmentHandle[] attachments = definition.getAttachments();
        if (attachments.length > 0) {
        	if (!deleteContributed) {
        		throw new TeamRepositoryException(Messages.getClientString("ProcessService.79")); //$NON-NLS-1$
        	}
        	
        	for (int i=0; i<attachments.length; i++) {
        		rsi.deleteItem(attachments[i]);
        	}
        
        }
        
        // Delete ProcessDefintition
        rsi.deleteItem(definition);
        changeReport.addDeleted(definition);
        
        // Notify any registered delete participants
        try {
			// Captured as final so the anonymous runnable can use it.
			final String definitionId = definition.getItemId().getUuidValue();
			// A one-element array lets the anonymous handler hand a failure back out of the loop.
			final TeamRepositoryException[] tre = new TeamRepositoryException[1];
			IProcessDefinitionDeleteParticipantService[] array = new ProcessDefinitionDeleteParticipantRegistry().getDeleteParticipants();
			// SafeRunner lets every participant run even after an earlier one has failed.
			for (final IProcessDefinitionDeleteParticipantService participant : array) {
				SafeRunner.run(new ISafeRunnable() {
					
					public void run() throws Exception {
						participant.deleteParticipant(definitionId);
					}
					
					public void handleException(Throwable exception) {
						// Only the first failure is kept. Anything that is not a
						// TeamRepositoryException is wrapped in one.
						if (tre[0] == null) {
							if (!(exception instanceof TeamRepositoryException)) {
								tre[0] = new TeamRepositoryException(exception);
							}
							else {
								tre[0] = (TeamRepositoryException) exception;
							}
						}
					}
				});
			}
			// The first participant failure is rethrown only after all participants have run. The
			// definition stays deleted either way.
			if (tre[0] != null) {
				throw tre[0];
			}
		} catch (CoreException e) {
			throw new TeamRepositoryException(e);
		} catch (TeamServiceRegistryException e) {
			throw new TeamRepositoryException(e);
		}
    }
    
    public IProcessDefinition findProcessDefinition(String processId, String owningApplicationKey, String[] properties) throws TeamRepositoryException {
    	// The lookup is by the unique id built from the process id and the owning application key,
    	// not by the plain process id.
    	String uniqueProcessId = ApplicationVisibilityUtil.constructUniqueProcessId(processId, owningApplicationKey, this);
        return findProcessDefinitionByUniqueProcessId(uniqueProcessId, properties);
    }

    public IProcessDefinition findProcessDefinitionByUniqueProcessId(String uniqueProcessId, String[] properties) throws TeamRepositoryException {

        // Query for the process definition with the given unique id
        BaseProcessDefinitionQueryModel.ProcessDefinitionQueryModel model = BaseProcessDefinitionQueryModel.ProcessDefinitionQueryModel.ROOT;
        IItemQuery query = IItemQuery.FACTORY.newInstance(model);
        query.filter(model.uniqueProcessId()._eq(query.newStringArg()));        

        IQueryService queryService = (IQueryService) getService(IQueryService.class);
        // A page size of 2 detects duplicates. Only exactly one match is returned; zero or several
        // return null.
        IItemQueryPage page = queryService.queryItems(query, new Object[]{uniqueProcessId}, 2);
        if (page.getResultSize() == 1)
            return (IProcessDefinition) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem((IItemHandle)page.getItemHandles().get(0), properties);
        
        return null;
    }

    /**
     * Builds a server process for the project area that owns the given area. A null handle throws
     * IllegalArgumentException.
     */
    public IServerProcess getServerProcessByProcessHandle(IProcessAreaHandle processAreaHandle) throws TeamRepositoryException {
        if (processAreaHandle == null)
            throw new IllegalArgumentException("Item Handle must not be null"); //$NON-NLS-1$
        
        //getting the project area handle
        IProjectAreaHandle projectAreaHandle = null;
        if (processAreaHandle instanceof IProjectAreaHandle){
        	projectAreaHandle = (IProjectAreaHandle)processAreaHandle;
        }else{
        	//trying to find the project area handle without having to do a fetch
        	IProcessArea processArea = null;
        	// A handle with full state may already carry its project area, which avoids a
        	// repository fetch.
        	if (processAreaHandle.hasFullState()){
        		processArea = (IProcessArea)processAreaHandle;
                projectAreaHandle = processArea.getProjectArea();
        	}
        	
        	if (projectAreaHandle == null){
        		IRepositoryItemService repositoryService = (IRepositoryItemService) getService(IRepositoryItemService.class);
        		// The fallback fetch asks only for PROJECTAREAPROPERTY, not the full item.
        		processArea = (IProcessArea)repositoryService.fetchItem(processAreaHandle, PROJECTAREAPROPERTY);
        		projectAreaHandle = processArea.getProjectArea();
        	}
        }
        
        return new ServerProcess(projectAreaHandle, new DynamicServerProcessContext(this, getModelCache()));
    }
    
    public IServerProcess getServerProcess(IProcessArea processArea) throws TeamRepositoryException {
        if (processArea == null)
            throw new IllegalArgumentException("Item Handle must not be null"); //$NON-NLS-1$
        
        //getting the project area handle
        IProjectAreaHandle projectAreaHandle = null;
        if (processArea instanceof IProjectArea){
        	// A project area is its own project area handle.
        	projectAreaHandle = (IProjectArea)processArea;
        }else{
        	projectAreaHandle = processArea.getProjectArea();
        	
        	// An area without its project area loaded is refetched with just PROJECTAREAPROPERTY.
        	if (projectAreaHandle == null){
        		IRepositoryItemService repositoryService = (IRepositoryItemService) getService(IRepositoryItemService.class);
        		processArea = (IProcessArea)repositoryService.fetchItem( processArea, PROJECTAREAPROPERTY);
        		projectAreaHandle = processArea.getProjectArea();
        	}
        }
        
        return new ServerProcess(projectAreaHandle, new DynamicServerProcessContext(this, getModelCache()));
    }
    
    /**
     * For a team area, returns the development line its project area's hierarchy assigns to it.
     * For a project area, returns the project development line. Any other type, or no line, gives
     * null.
     */
    public IDevelopmentLine getDevelopmentLine(IProcessArea processArea) throws TeamRepositoryException {

      	IDevelopmentLineHandle handle = null;
    	if (processArea instanceof ITeamArea) {
    		// if we get called on a TeamArea, we fetch its ProjectArea.
    		ITeamArea teamArea = (ITeamArea) processArea;
            IProjectAreaHandle projectAreaHandle = teamArea.getProjectArea();
    		// if we don't have a projectAreaHandle stored in the TeamArea, we fetch it explicitly
            if (projectAreaHandle == null) {
        		IRepositoryItemService repositoryService = (IRepositoryItemService) getService(IRepositoryItemService.class);
        		teamArea = (ITeamArea) repositoryService.fetchItem( processArea, PROJECTAREAPROPERTY);
        		projectAreaHandle = teamArea.getProjectArea();
            }
    		IRepositoryItemService repositoryService = (IRepositoryItemService) getService(IRepositoryItemService.class);
			IProjectArea projectArea = (IProjectArea)repositoryService.fetchItem(projectAreaHandle, IRepositoryItemService.COMPLETE);
			ITeamAreaHierarchy th = projectArea.getTeamAreaHierarchy();
    		handle = th.getDevelopmentLine(teamArea);
    	} else if (processArea instanceof IProjectArea) {
    		// if we get called on a ProjectArea, we return its project development line.
    		IProjectArea projectArea = (IProjectArea)processArea;
    		handle = projectArea.getProjectDevelopmentLine();
    	}
      	if (handle == null)
    		return null;

      	IRepositoryItemService repositoryService = (IRepositoryItemService) getService(IRepositoryItemService.class);
      	return (IDevelopmentLine)repositoryService.fetchItem(handle, IRepositoryItemService.COMPLETE);
    }
    
    /**
     * Like the item overload, but also accepts bare handles. Each full-item check comes before its
     * handle check, so an item already in memory is used without refetching it. Any other type
     * gives null.
     */
    public IDevelopmentLine getDevelopmentLine(IProcessAreaHandle processAreaHandle) throws TeamRepositoryException {

      	IDevelopmentLineHandle handle = null;
    	if (processAreaHandle instanceof ITeamArea) {
    		// if we get called on a TeamArea, we fetch its ProjectArea.
    		ITeamArea teamArea = (ITeamArea) processAreaHandle;
            IProjectAreaHandle projectAreaHandle = teamArea.getProjectArea();
    		// if we don't have a projectAreaHandle stored in the TeamArea, we fetch it explicitly
            if (projectAreaHandle == null) {
        		IRepositoryItemService repositoryService = (IRepositoryItemService) getService(IRepositoryItemService.class);
        		teamArea = (ITeamArea) repositoryService.fetchItem( processAreaHandle, PROJECTAREAPROPERTY);
        		projectAreaHandle = teamArea.getProjectArea();
            }
    		IRepositoryItemService repositoryService = (IRepositoryItemService) getService(IRepositoryItemService.class);
			IProjectArea projectArea = (IProjectArea)repositoryService.fetchItem(projectAreaHandle, IRepositoryItemService.COMPLETE);
			ITeamAreaHierarchy th = projectArea.getTeamAreaHierarchy();
    		handle = th.getDevelopmentLine(teamArea);
    	} else if (processAreaHandle instanceof ITeamAreaHandle) {
            // A bare team area handle is fetched with just PROJECTAREAPROPERTY, which is enough to
            // reach its project area.
            ITeamArea teamArea = (ITeamArea) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(processAreaHandle,PROJECTAREAPROPERTY);
            IRepositoryItemService repositoryService = (IRepositoryItemService) getService(IRepositoryItemService.class);
            IProjectArea projectArea = (IProjectArea)repositoryService.fetchItem(teamArea.getProjectArea(), IRepositoryItemService.COMPLETE);
            ITeamAreaHierarchy th = projectArea.getTeamAreaHierarchy();
            handle = th.getDevelopmentLine(teamArea);
    	} else if (processAreaHandle instanceof IProjectArea) {
    		// if we get called on a ProjectArea, we return its project development line.
    		IProjectArea projectArea = (IProjectArea)processAreaHandle;
    		handle = projectArea.getProjectDevelopmentLine();
    	} else if (processAreaHandle instanceof IProjectAreaHandle) {
            IProjectArea projectArea = (IProjectArea) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(processAreaHandle,IRepositoryItemService.COMPLETE);
            handle = projectArea.getProjectDevelopmentLine();
        }
      	if (handle == null)
    		return null;

      	IRepositoryItemService repositoryService = (IRepositoryItemService) getService(IRepositoryItemService.class);
      	return (IDevelopmentLine)repositoryService.fetchItem(handle, IRepositoryItemService.COMPLETE);
    }

	/**
	 * The first path segment is a project area name, and any further segments walk down the team
	 * area tree from its roots. For example, "/Proj%20A/Team1" reads project area "Proj A", then
	 * team area "Team1". An empty path, or an unknown project area, gives null.
	 */
	public IProcessArea findProcessArea(String areaURI, String[] properties) throws TeamRepositoryException {
		try {
			// Colons are escaped before parsing, so "My:Proj/T" is not read as a URI with scheme
			// "My". getPath decodes "%3a" back to ":". Other characters URI.create rejects, such
			// as spaces, end up as a TeamRepositoryException.
			areaURI = areaURI.replace(":", "%3a"); //$NON-NLS-1$ //$NON-NLS-2$
			URI uri = URI.create(areaURI);
		    StringTokenizer paths = new StringTokenizer(uri.getPath(), "/"); //$NON-NLS-1$
		    if (!paths.hasMoreTokens()) return null;

		    String projectAreaName = paths.nextToken();
		    boolean fetchingTeamArea = paths.hasMoreTokens();
		    // A team area lookup needs the project area's hierarchy, so the caller's properties
		    // are replaced by COMPLETE.
		    if (fetchingTeamArea) properties = IRepositoryItemService.COMPLETE;
		    
		    IProjectArea projectArea = this.getProjectAreaByName(projectAreaName, properties);
	    	if (projectArea == null) return null;
	    	if (!fetchingTeamArea) return projectArea;
	    	
	    	ITeamAreaHierarchy teamAreaHierarchy = projectArea.getTeamAreaHierarchy();
	        return getTeamArea(teamAreaHierarchy, teamAreaHierarchy.getRoots(), paths, properties);
		}
		catch (IllegalArgumentException x) {
			throw new TeamRepositoryException(x);
		}
	}
	
	/**
	 * Returns the first project area whose name matches exactly, or null for a null name or no
	 * match.
	 */
	private IProjectArea getProjectAreaByName(String projectAreaName, String[] properties) throws TeamRepositoryException {		
		if (projectAreaName != null) {
			BaseProjectAreaQueryModel.ProjectAreaQueryModel model = BaseProjectAreaQueryModel.ProjectAreaQueryModel.ROOT;
			IItemQuery query = IItemQuery.FACTORY.newInstance(model);
			query.filter(model.name()._eq(query.newStringArg()));
			IQueryService queryService = (IQueryService) getService(IQueryService.class);
			IItemQueryPage page = queryService.queryItems(query, new Object[] {projectAreaName}, 1);
			List itemHandles = page.getItemHandles();
			if (itemHandles.size() > 0) 
				return (IProjectArea) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem((IItemHandle)itemHandles.get(0), properties);
		}
		return null;
	}
    /**
     * Walks one path token per hierarchy level, searching only the areas of the current level, so
     * a name matches only at its own depth. The tokenizer is consumed as it goes and must hold at
     * least one more token, or nextToken throws. Any missing segment returns null.
     */
    private ITeamArea getTeamArea(ITeamAreaHierarchy teamAreaHierarchy, Set areas, StringTokenizer path, String[] properties) throws
                                                                                                                              TeamRepositoryException {
        String areaName = path.nextToken();
        ITeamArea area = findTeamArea(areas, areaName, properties);
        if (area != null) {
            if (!path.hasMoreElements()) {
                return area;
            }
            Set myChildren = teamAreaHierarchy.getChildren(area);
            return getTeamArea(teamAreaHierarchy, myChildren, path, properties);
        }
        return null;
    }

    /**
     * Finds a team area with a particular name in a collection.
     * @param areas Collection of team areas (ITeamArea or ITeamAreaHandle objects)
     * @param areaName Team area name
     * @param properties Properties to fetch
     * @return The team area, or null if none was found.
     */
    private ITeamArea findTeamArea(Set areas,
            String areaName,
            String[] properties) throws TeamRepositoryException {
        // Bulk fetch the team areas.
        IRepositoryItemService service = (IRepositoryItemService) getService(IRepositoryItemService.class);
        // Every element of areas must be assignable to ITeamAreaHandle, or the typed toArray
        // throws ArrayStoreException. An empty set fetches nothing and yields null.
        ITeamAreaHandle[] areaHandles = new ITeamAreaHandle[areas.size()];
        areas.toArray(areaHandles);
        IItemServiceIterator iterator = ItemServiceIteratorFactory.INSTANCE.createFetchItemsIterator(service, areaHandles, properties);
        while (iterator.hasNext()) {
            ITeamArea area = (ITeamArea) iterator.next();
            // Check for a null area (handles situations where an area handle is invalid)
            if (area != null && areaName.equals(area.getName())) {
                return area;
            }
        }
        return null;
    }

    /**
     * Always requests the complete property set, whatever handle is given.
     */
    private String[] computeProperties(IItemHandle itemHandle) {
        return IRepositoryItemService.COMPLETE;
    }

    /**
     * Always requests the complete property set, whatever item is given.
     */
    private String[] computeProperties(IItem item) {
        return IRepositoryItemService.COMPLETE;
    }

    public IItemsResponse initializeProjectArea(IProjectArea proposedProjectArea, IOperationConfigurationInfo initConfig) throws TeamRepositoryException {
        IRepositoryItemService service = (IRepositoryItemService) getService(IRepositoryItemService.class);
        IItemHandle handle = proposedProjectArea.getItemHandle();
        IProjectArea savedProjectArea = (IProjectArea) service.fetchItem(handle, IRepositoryItemService.COMPLETE);
        // The state check uses the stored copy. The proposed project area only supplies its
        // handle. The exception carries the stored copy so the caller can see the current state.
        if (savedProjectArea.isInitialized()) {
            StaleDataException exception = new StaleDataException(Messages.getClientString("ProcessService.80")); //$NON-NLS-1$
            exception.setData(savedProjectArea);
            throw exception;
        }

        // validate the initialization source
        IServerProcess processDescriptor = getServerProcess(savedProjectArea);
        // Without an initialization config, the source is not validated and the initializer runs
        // directly.
        if (initConfig != null) {
            processDescriptor.validateInitializationSource(initConfig);
        }

        // Build the operation and execute it against the process descriptor
        InitializeProjectAreaOperation initOper = new InitializeProjectAreaOperation(savedProjectArea, this);
        IOperationReport report = processDescriptor.executeInitializer(initOper);

        // Get the updated project area
        notifyFrontingAppEventService(savedProjectArea);
        // Refetch after the initializer and the notification so that the response carries the
        // project area as the initializer left it, not the pre-initialization copy.
        savedProjectArea = (IProjectArea) service.fetchItem(savedProjectArea, IRepositoryItemService.COMPLETE);
        IItemsResponse resp = ProcessCommon.createItemsResponse();
        resp.setOperationReport(report);
        resp.setClientItems(new IItem[] {savedProjectArea});

        return resp;
    }

    public IItemsResponse acceptTeamInvitation(ITeamArea proposedTeamArea) throws TeamRepositoryException {
        IRepositoryItemService service = (IRepositoryItemService) getService(IRepositoryItemService.class);
        // The operation runs on the stored team area. Only the handle of the proposed team area is
        // used.
        ITeamArea savedTeamArea = (ITeamArea) service.fetchItem(proposedTeamArea.getItemHandle(), IRepositoryItemService.COMPLETE);
        IServerProcess processDescriptor = getServerProcess(savedTeamArea);
        AcceptTeamInvitationOperation operation = new AcceptTeamInvitationOperation(savedTeamArea);
        IOperationReport report = processDescriptor.adviseAndExecute(operation);
        IItemsResponse resp = ProcessCommon.createItemsResponse();
        resp.setOperationReport(report);
        return resp;
    }

    public IObjectsResponse generateTeamInvitation(String subject, String comments, String cc, IContributorHandle[] recipients, IProcessAreaHandle procAreaHandle) throws TeamRepositoryException {
        // Same as generateTeamInvitation2 without forcing the connection details into the
        // invitation.
        return this.generateTeamInvitation2(subject, comments, cc, recipients, procAreaHandle, false);
    }

    public IObjectsResponse generateTeamInvitation2(String subject, String comments, String cc, IContributorHandle[] recipients, IProcessAreaHandle procAreaHandle, boolean alwaysIncludeEclipseConnection) throws TeamRepositoryException {
        IRepositoryItemService service = (IRepositoryItemService) getService(IRepositoryItemService.class);
        // Fetching the process area checks the read permission for it.
        IProcessArea processArea = null;
        // Any read denial is rethrown with a client message in place of the original exception.
        try {
            processArea = (IProcessArea) service.fetchItem(procAreaHandle, IRepositoryItemService.COMPLETE);
        } catch (PermissionDeniedException e) {
            throw new PermissionDeniedException(Messages.getClientString("ProcessService.164")); //$NON-NLS-1$
        }
        IObjectsResponse resp = ProcessCommon.createObjectsResponse();

        GenerateTeamInvitationOperation operation = new GenerateTeamInvitationOperation(processArea, subject, comments, cc, recipients, this, alwaysIncludeEclipseConnection);
        IItemsResponse itemResponse = executeProcessItemSaveOperation(operation, false);
        IOperationReport report = itemResponse.getOperationReport();
        resp.setOperationReport(report);
        return resp;
    }

    protected String createInvitationBody(IContributor newTeamMember, IProcessArea processArea, boolean alwaysIncludeEclipseConnection) throws TeamRepositoryException {
        // Returns an empty body unless the caller forces the connection details or the server has
        // them enabled.
        if (!alwaysIncludeEclipseConnection && !isEclipseClientConnectionEnabled()) {
            return "";
        }
        IRepositoryItemService service = (IRepositoryItemService) getService(IRepositoryItemService.class);
        IProjectArea projectArea = (IProjectArea) service.fetchItem(processArea.getProjectArea(), IRepositoryItemService.COMPLETE);
        List teamAreaList = null;
        // Only a team area gets an ancestor list. A project area passes null.
        if (processArea instanceof ITeamArea) {
            ITeamArea teamArea = (ITeamArea) processArea;
            teamAreaList = createTeamAreaList(teamArea, projectArea);
        }
        return InvitationUtils.generateInvitationContent(newTeamMember, teamAreaList, projectArea, getTeamRepositoryURL());
    }

    /**
     * Lists the given team area first, then each ancestor up to a root. For C under B under A,
     * this gives [C, B, A]. Each ancestor is fetched complete.
     */
    private List createTeamAreaList(ITeamArea teamArea, IProjectArea projectArea) throws TeamRepositoryException {
        List teamAreaList = new ArrayList();
        teamAreaList.add(teamArea);
        IRepositoryItemService service = (IRepositoryItemService) getService(IRepositoryItemService.class);
        ITeamAreaHandle teamAreaParentHandle = projectArea.getTeamAreaHierarchy().getParent(teamArea);
        while (teamAreaParentHandle != null) {
            teamArea = (ITeamArea) service.fetchItem(teamAreaParentHandle, IRepositoryItemService.COMPLETE);
            teamAreaList.add(teamArea);
            teamAreaParentHandle = projectArea.getTeamAreaHierarchy().getParent(teamArea);
        }
        return teamAreaList;
    }

    public IObjectsResponse archiveProcessItem(final IProcessItem processItem) throws TeamRepositoryException {
        // All working copies for the whole subtree are collected and saved inside this single
        // transaction.
        Object response = runInTransaction(false, new ITransactionRunnable() {
            public Object run() throws TeamRepositoryException {
                return doArchiveProcessItem(processItem);
            }
        });
        return (IObjectsResponse) response;
    }

    protected Object doArchiveProcessItem(IProcessItem processItem) throws TeamRepositoryException, ProcessDataValidationException {
        // Working copies are gathered into one set and saved together. A process item of any other
        // type adds nothing, so an empty array is saved.
        ItemHandleAwareHashSet itemsToSave = new ItemHandleAwareHashSet();
        if (processItem instanceof IProcessArea) {
            updateProcessAreaIsArchived(true, (IProcessArea) processItem, itemsToSave);
        } else if (processItem instanceof IDevelopmentLine) {
            updateDevelopmentLineIsArchived(true, (IDevelopmentLine) processItem, itemsToSave);
        } else if (processItem instanceof IIteration) {
            updateIterationIsArchived(true, (IIteration) processItem, itemsToSave);
        } else if (processItem instanceof IIterationType) {
            updateIterationTypeIsArchived(true, (IIterationTypeHandle) processItem, itemsToSave);
        }
        IItemsResponse saveResponse = saveProcessItems((IProcessItem[]) itemsToSave.toArray(new IProcessItem[itemsToSave.size()]));
        IItemChangeReport itemChangeReport = ProcessCommon.createItemChangeReport();
        itemChangeReport.addUpdated(saveResponse.getClientItems());
        IObjectsResponse resp = ProcessCommon.createObjectsResponse();
        resp.setClientObjects(new Object[] { itemChangeReport });
        resp.setOperationReport(saveResponse.getOperationReport());
        return resp;
    }

    /**
     * The line is refetched, then each of its iterations and their descendants are archived
     * through updateIterationIsArchived.
     */
    private void updateDevelopmentLineIsArchived(boolean isArchived, IDevelopmentLineHandle handle, ItemHandleAwareHashSet itemsToSave) throws TeamRepositoryException {
        IRepositoryItemService service = (IRepositoryItemService) getService(IRepositoryItemService.class);
        IDevelopmentLine line = (IDevelopmentLine) service.fetchItem(handle, IRepositoryItemService.COMPLETE);
        DevelopmentLine devLine = (DevelopmentLine) line.getWorkingCopy();
        devLine.setArchived(isArchived);
        itemsToSave.add(devLine);

        IFetchResult fetchResult = ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItemsPermissionAware(devLine.getIterations(), IRepositoryItemService.COMPLETE);
        // Missing iterations are checked before denied ones, so when both occur,
        // StaleDataException is thrown.
        if (fetchResult.getNotFoundItems().size() > 0) {
            throw new StaleDataException(Messages.getClientString("ProcessService.81")); //$NON-NLS-1$
        } else if (fetchResult.getPermissionDeniedItems().size() > 0) {
            throw new PermissionDeniedException(NLS.bind(Messages.getClientString("ProcessService.165"), devLine.getLabel())); //$NON-NLS-1$
        }
        List children = fetchResult.getRetrievedItems();
        for (Iterator iter = children.iterator(); iter.hasNext();) {
            IIteration child = (IIteration) iter.next();
            updateIterationIsArchived(isArchived, child, itemsToSave);
        }
    }

    private void updateIterationIsArchived(boolean isArchived, IIteration iter, ItemHandleAwareHashSet itemsToSave) throws TeamRepositoryException {
        // The working copy comes from the item as passed, without a refetch. Its children are
        // fetched fresh below.
        Iteration iteration = (Iteration) iter.getWorkingCopy();
        iteration.setArchived(isArchived);
        itemsToSave.add(iteration);
        IIterationTypeHandle iterationTypeHandle = iteration.getIterationType();
        // Archiving leaves the iteration type untouched; only unarchiving (isArchived false) also
        // unarchives the type the iteration uses.
        if (iterationTypeHandle != null && !isArchived) {
            updateIterationTypeIsArchived(isArchived, iterationTypeHandle, itemsToSave);
        }
        IFetchResult fetchResult = ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItemsPermissionAware(iteration.getChildren(), IRepositoryItemService.COMPLETE);
        // Any child that cannot be found or read stops the whole archive with an exception, so
        // nothing is saved.
        if (fetchResult.getNotFoundItems().size() > 0) {
            throw new StaleDataException(Messages.getClientString("ProcessService.82")); //$NON-NLS-1$
        } else if (fetchResult.getPermissionDeniedItems().size() > 0) {
            throw new PermissionDeniedException(NLS.bind(Messages.getClientString("ProcessService.166"), iteration.getLabel())); //$NON-NLS-1$
        }
        List children = fetchResult.getRetrievedItems();
        for (Iterator iterator = children.iterator(); iterator.hasNext();) {
            IIteration child = (IIteration) iterator.next();
            updateIterationIsArchived(isArchived, child, itemsToSave);
        }
    }

    /**
     * The area's own working copy comes from the item as passed. A project area cascades to its
     * development lines, its iteration types and every team area. A team area cascades only to its
     * own subtree.
     */
    private void updateProcessAreaIsArchived(boolean isArchived, IProcessArea area, ItemHandleAwareHashSet itemsToSave) throws TeamRepositoryException {
        ITeamAreaHierarchy hierarchy;
        Set children;
        if (area instanceof IProjectArea) {
            ProjectArea project = (ProjectArea) area.getWorkingCopy();
            project.setArchived(isArchived);
            itemsToSave.add(project);
            // Recursively update all dev lines and it's children.
            IDevelopmentLineHandle[] dls = project.getDevelopmentLines();
            for (int i = 0; i < dls.length; i++) {
                updateDevelopmentLineIsArchived(isArchived, dls[i], itemsToSave);
            }
            // now update iteration types
            IIterationTypeHandle[] its = project.getIterationTypes();
            for (int i = 0; i < its.length; i++) {
                updateIterationTypeIsArchived(isArchived, its[i], itemsToSave);
            }
            hierarchy = project.getTeamAreaHierarchy();
            children = hierarchy.getRoots();
        } else {
            TeamArea team = (TeamArea) area.getWorkingCopy();
            team.setArchived(isArchived);
            itemsToSave.add(team);
            // The team area's hierarchy lives on its project area, so the project is fetched to
            // find the children.
            IProjectArea project = (IProjectArea) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(team.getProjectArea(), IRepositoryItemService.COMPLETE);
            hierarchy = project.getTeamAreaHierarchy();
            children = hierarchy.getChildren(team);
        }
        updateTeamAreasIsArchived(isArchived, children, hierarchy, itemsToSave);
    }

    /**
     * The type is always refetched, so a stale handle or a stale item leads to the same stored
     * state.
     */
    private void updateIterationTypeIsArchived(boolean isArchived, IIterationTypeHandle handle, ItemHandleAwareHashSet itemsToSave) throws TeamRepositoryException {
        IRepositoryItemService service = (IRepositoryItemService) getService(IRepositoryItemService.class);
        IIterationType type = (IIterationType) service.fetchItem(handle, IRepositoryItemService.COMPLETE);
        IterationType mutableType = (IterationType) type.getWorkingCopy();
        mutableType.setArchived(isArchived);
        itemsToSave.add(mutableType);
    }

    /**
     * Depth-first over the hierarchy. Each handle is fetched complete, marked and added, and then
     * its children follow.
     */
    private void updateTeamAreasIsArchived(boolean isArchived, Set childTeamAreaHandles, ITeamAreaHierarchy hierarchy, ItemHandleAwareHashSet itemsToSave) throws TeamRepositoryException {
        Iterator iter = childTeamAreaHandles.iterator();
        while (iter.hasNext()) {
            IItem item = ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem((IItemHandle) iter.next(), IRepositoryItemService.COMPLETE);
            TeamArea teamArea = (TeamArea) item.getWorkingCopy();
            teamArea.setArchived(isArchived);
            itemsToSave.add(teamArea);
            updateTeamAreasIsArchived(isArchived, hierarchy.getChildren(teamArea), hierarchy, itemsToSave);
        }
    }

    public IIteration[] getCurrentIterations(IDevelopmentLineHandle lineHandle) throws TeamRepositoryException {
        List result = new ArrayList(3);
        // A null line handle, or a line without a current iteration, gives an empty array rather
        // than an exception.
        if (lineHandle != null) {
            IRepositoryItemService service = (IRepositoryItemService) getService(IRepositoryItemService.class);
            IDevelopmentLine developmentLine = (IDevelopmentLine) service.fetchItem(lineHandle, IRepositoryItemService.COMPLETE);
            IIterationHandle iterationHandle = developmentLine.getCurrentIteration();
            if (iterationHandle != null) {
                IIteration iteration = (IIteration) service.fetchItem(iterationHandle, IRepositoryItemService.COMPLETE);
                while (iteration != null) {
                    // Prepending gives root-first order. For a current iteration S1 under R1 under
                    // top T, the result is [T, R1, S1].
                    result.add(0, iteration);
                    IIterationHandle parentHandle = iteration.getParent();
                    iteration = parentHandle == null ? null : (IIteration) service.fetchItem(parentHandle, IRepositoryItemService.COMPLETE);
                }
            }
        }
        return (IIteration[]) result.toArray(new IIteration[result.size()]);
    }

    /**
     * Unlike getCurrentIterations, a null line handle is not guarded here. An iteration that fails
     * to fetch raises an exception naming the line id.
     */
    public CurrentIterationInfo[] getCurrentIterationsInfo(IDevelopmentLineHandle developmentLineHandle) throws TeamRepositoryException {
        IRepositoryItemService service = (IRepositoryItemService) getService(IRepositoryItemService.class);
        IDevelopmentLine developmentLine = (IDevelopmentLine) service.fetchItem(developmentLineHandle, IRepositoryItemService.COMPLETE);
        List result = new ArrayList();

        IIteration lastFound = null;

        // The update step reads lastFound after the body has run, and the body throws if lastFound
        // is null, so the parent lookup never runs on null.
        for (IIterationHandle iterationHandle = developmentLine.getCurrentIteration(); iterationHandle != null; iterationHandle = lastFound.getParent()) {
            lastFound = (IIteration) service.fetchItem(iterationHandle, IRepositoryItemService.COMPLETE);
            if (lastFound == null) {
                throw new TeamRepositoryException(NLS.bind(Messages.getClientString("ProcessService.83"), developmentLine.getId())); //$NON-NLS-1$
            }
            CurrentIterationInfo cii = ProcessPackage.eINSTANCE.getProcessFactory().createCurrentIterationInfo();
            cii.setIteration(lastFound);
            // Inserting at index 0 orders the result from the root iteration down to the current
            // one.
            result.add(0, cii);
            IIterationTypeHandle typeHandle = lastFound.getIterationType();
            if (typeHandle != null) {
                IIterationType type = (IIterationType) service.fetchItem(typeHandle, IRepositoryItemService.COMPLETE);
                // If the iteration type cannot be fetched, the info keeps only the iteration and
                // no type.
                if (type != null) {
                    cii.setIterationType(type);
                }
            }
        }

        return (CurrentIterationInfo[]) result.toArray(new CurrentIterationInfo[result.size()]);
    }

    public IProcessAttachment getProcessAttachment(IProcessContainerHandle containerHandle, String path) throws TeamRepositoryException {
        BaseProcessAttachmentQueryModel.ProcessAttachmentQueryModel paMod = BaseProcessAttachmentQueryModel.ProcessAttachmentQueryModel.ROOT;
        IItemQuery auditQuery = (IItemQuery) IItemQuery.FACTORY.newInstance(paMod);
        IPredicate itemEquals = paMod.internalOwningItem().itemId()._eq(auditQuery.newUUIDArg());
        IPredicate pathEquals = paMod.path()._eq(auditQuery.newStringArg());
        auditQuery.filter(itemEquals._and(pathEquals));
        // The argument order must match the order in which the UUID and string arguments were
        // created on the query. The page size of 1 keeps only the first match.
        IItemQueryPage queryPage = ((IQueryService) getService(IQueryService.class)).queryItems(auditQuery, new Object[] {
                containerHandle.getItemId(), path },
                1);
        // Returns null when no attachment matches both the owning container and the path.
        if (queryPage.getResultSize() > 0) {
            IRepositoryItemService service = (IRepositoryItemService) getService(IRepositoryItemService.class);
            List items = queryPage.getItemHandles();
            return (IProcessAttachment) service.fetchItem((IItemHandle) items.get(0), IRepositoryItemService.COMPLETE);
        }
        return null;
    }

    public IProcessExtensionData getProcessExtensions(String fappKey, String procAreaUUID) throws TeamRepositoryException {
        IProcessExtensionData result = AdvicePackage.eINSTANCE.getAdviceFactory().createProcessExtensionData();
        result.setConfigurationElements("configurationPoints", getConfigurationElements("configurationPoints")); //$NON-NLS-1$ //$NON-NLS-2$
        result.setConfigurationElements("operationParticipants", getConfigurationElements("operationParticipants")); //$NON-NLS-1$ //$NON-NLS-2$
        result.setConfigurationElements("operationAdvisors", getConfigurationElements("operationAdvisors")); //$NON-NLS-1$ //$NON-NLS-2$
        result.setConfigurationElements("eventHandlers", getConfigurationElements("eventHandlers")); //$NON-NLS-1$ //$NON-NLS-2$
        // fappKey and procAreaUUID are used only here. The operation configurations found this way
        // are appended to the configurationPoints list set above.
        List operationConfigurations = getOperationConfigurationElementsFromFrontApps(fappKey, procAreaUUID);
        result.getConfigurationElements("configurationPoints").addAll(operationConfigurations); //$NON-NLS-1$
        return result;
    }

    private List/*<ConfigurationElement>*/ getConfigurationElements(String extensionPointId) throws TeamRepositoryException {
        List dtoConfigurationElements = new ArrayList();
        // Only extensions contributed to this extension point under the
        // "com.ibm.team.process.service" namespace are returned.
        IConfigurationElement[] configurationElements = ClientLocalizingExtensionRegistry.getDefault().getConfigurationElementsFor("com.ibm.team.process.service", extensionPointId); //$NON-NLS-1$
        for (int i = 0; i < configurationElements.length; i++) {
            dtoConfigurationElements.add(createConfigurationElementDTO(configurationElements[i]));
        }
        return dtoConfigurationElements;
    }
    
    private List/*<ConfigurationElement>*/ getOperationConfigurationElementsFromFrontApps(String owningApplicationKey, String projectUUID) throws TeamRepositoryException {
    	List rtnValue = new ArrayList();
    	List<IFriend> friends = null;
    	
    	// Populate the current application key
		owningApplicationKey = ApplicationVisibilityUtil.populateApplicationKey(owningApplicationKey, this);
    	
    	FriendsConfig friendsConfig = FriendsConfig.getFriendsConfig();
    	if (friendsConfig != null) {
    		friends = friendsConfig.getFriends(true);
    	}
    	
    	// A missing friends configuration and an empty friend list both give an empty result
    	// rather than an error.
    	if (friends == null || friends.size() <= 0) {
    		return rtnValue;
    	}
    	
    	for (int i = 0; i < friends.size(); i++) {
        	IFriend friend = friends.get(i);
    		// Only internal friends whose id equals the owning application key are queried. Every
    		// other friend is skipped even if it publishes the same services.
    		if (friend.isInternal() && owningApplicationKey.equals(friend.getId())) {
    			String projectAreaUrl = null;
    			// Without a project UUID no context parameter is added, and the friend is asked
    			// for its declarations with no project scope.
    			if (projectUUID != null) {
    				IProjectAreaHandle projectAreaHandle = (IProjectAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(projectUUID), null);
	        		projectAreaUrl = PublicProcessAreaURIHelper.makeProjectAreasURI(projectAreaHandle, this);
    			}
    			RootServicesUtil friendRootServicesUtil = RootServicesUtil.instance(friend.getRootServicesLocation().toString());
    			
    			String operationDeclarationsServiceUrl = 
    				friendRootServicesUtil.getService("http://galbenia.net/xmlns/prod/jazz/frontingapp/process/1.0/", "processOperationDeclarations"); //$NON-NLS-1$ //$NON-NLS-2$
    			// A blank or missing service entry in the friend's root services means nothing is
    			// fetched for that service. Categories are still looked up independently.
    			if (null != operationDeclarationsServiceUrl && operationDeclarationsServiceUrl.trim().length() > 0) {
    				if (projectAreaUrl != null) {
    	    			int questionMarkIndex = operationDeclarationsServiceUrl.indexOf("?"); //$NON-NLS-1$
    	    			if (questionMarkIndex >= 0) {
    	    				operationDeclarationsServiceUrl = operationDeclarationsServiceUrl.replace("?", "?context=" + projectAreaUrl + "&");     //$NON-NLS-1$ //$NON-NLS-2$
    	    			} else {
    		    			int fragmentIndex = operationDeclarationsServiceUrl.indexOf("#"); //$NON-NLS-1$
    		    			if (fragmentIndex >= 0) {
    		    				operationDeclarationsServiceUrl = operationDeclarationsServiceUrl.replace("#", "?context=" + projectAreaUrl + "#");     //$NON-NLS-1$ //$NON-NLS-2$
    		    			} else {
    		    				// With no query and no fragment, the context is simply appended as
    		    				// the only parameter.
    		    				operationDeclarationsServiceUrl += "?context=" + projectAreaUrl; //$NON-NLS-1$
    		    			}
    	    			}
    				}
    				// The friend id becomes the namespace of every element built from its reply.
    				rtnValue.addAll(getOperationDeclarationsConfigurationElementsFromFrontApp(friend.getId(), operationDeclarationsServiceUrl));
    			}
                                
    			String operationCategoriesServiceUrl = 
    				friendRootServicesUtil.getService("http://galbenia.net/xmlns/prod/jazz/frontingapp/process/1.0/", "processOperationCategories"); //$NON-NLS-1$ //$NON-NLS-2$
    			if (null != operationCategoriesServiceUrl && operationCategoriesServiceUrl.trim().length() > 0) {
    				rtnValue.addAll(getOperationCategoriesConfigurationElementsFromFrontApp(friend.getId(), operationCategoriesServiceUrl));
    			}
    		}
    	}
    	
    	return rtnValue;
    }
    

    /**
     * Fetches the friend's operation declarations and turns each one into a configuration element.
     * A non-200 status gives an empty list. Any exception is logged and swallowed, and elements
     * added before the failure are still returned.
     */
    private List/*<ConfigurationElement>*/ getOperationDeclarationsConfigurationElementsFromFrontApp(String friendId, String operationDeclarationsServiceUrl) {
    	List rtnValue = new ArrayList();
    	try {
    		IAuthenticatingClientService clientService = getService(IAuthenticatingClientService.class);
    		
    		HttpGet request = new HttpGet(operationDeclarationsServiceUrl);
    		
    		// The caller's language is forwarded so the friend can localize names and
    		// descriptions.
    		String language = getAcceptLanguage();
    		if (language != null && language.trim().length() > 0) {
    			request.addHeader("Accept-Language", language); //$NON-NLS-1$
    		}
    		
    		URI uri = request.getURI();
    		// The target host is taken from the URL itself. A URL without a port yields -1, which
    		// HttpHost treats as the scheme's default port.
    		HttpHost host = new HttpHost(uri.getHost(), uri.getPort(), uri.getScheme()); 
    		IClientResponse clientResponse = clientService.sendWithResponse(host, request, true);
    		try {
    			HttpResponse response = clientResponse.getResponse();
    			int status = response.getStatusLine().getStatusCode();
    			if (status == 200) {
    				OperationDeclarationsRepresentation operationsRep = new OperationDeclarationsRepresentation();
    				// The body is always decoded as UTF-8, whatever charset the response declares.
    				operationsRep.fromXml(EntityUtils.toString(response.getEntity(), "UTF-8")); //$NON-NLS-1$
    				if (null != operationsRep.operationDeclarations && operationsRep.operationDeclarations.length > 0) {
	    				for (OperationDeclarationRepresentation operationDeclarationRep : operationsRep.operationDeclarations) {
	    					rtnValue.add(createOperationConfigurationElementDTO(friendId, operationDeclarationRep));
	    				}
    				}
    			}
    		}
    		finally {
    			// Closed in finally so the response is released on every path, including non-200
    			// replies and parse failures.
    			clientResponse.close();
    		}
    	} catch (Exception e) {
			ProcessServicePlugin.getDefault().getLog().log(new Status(IStatus.ERROR, "com.ibm.team.process.service", NLS.bind(Messages.getServerString("ProcessService.207"), operationDeclarationsServiceUrl), e)); //$NON-NLS-1$ //$NON-NLS-2$
    	}
    	
    	return rtnValue;
    }
    
    /**
     * Same flow as the declarations fetch, for operation categories. Failures are logged, and the
     * elements collected so far are returned.
     */
    private List/*<ConfigurationElement>*/ getOperationCategoriesConfigurationElementsFromFrontApp(String friendId, String operationCategoriesServiceUrl) {
    	List rtnValue = new ArrayList();
    	try {
    		IAuthenticatingClientService clientService = getService(IAuthenticatingClientService.class);
    		
    		HttpGet request = new HttpGet(operationCategoriesServiceUrl);
    		
    		String language = getAcceptLanguage();
    		if (language != null && language.trim().length() > 0) {
    			request.addHeader("Accept-Language", language); //$NON-NLS-1$
    		}
    		
    		URI uri = request.getURI();
    		HttpHost host = new HttpHost(uri.getHost(), uri.getPort(), uri.getScheme()); 
    		IClientResponse clientResponse = clientService.sendWithResponse(host, request, true);
    		try {
    			HttpResponse response = clientResponse.getResponse();
    			int status = response.getStatusLine().getStatusCode();
    			if (status == 200) {
    				OperationCategoriesRepresentation categoriesRep = new OperationCategoriesRepresentation();
    				categoriesRep.fromXml(EntityUtils.toString(response.getEntity(), "UTF-8")); //$NON-NLS-1$
    				if (null != categoriesRep.categories && categoriesRep.categories.length > 0) {
	    				for (OperationCategoriesRepresentation.CategoryRepresentation categoryRep : categoriesRep.categories) {
	    					rtnValue.add(createCategoryConfigurationElementDTO(friendId, categoryRep));
	    				}
    				}
    			}
    		}
    		finally {
    			clientResponse.close();
    		}
    	} catch (Exception e) {
			ProcessServicePlugin.getDefault().getLog().log(new Status(IStatus.ERROR, "com.ibm.team.process.service", NLS.bind(Messages.getServerString("ProcessService.208"), operationCategoriesServiceUrl), e)); //$NON-NLS-1$ //$NON-NLS-2$
    	}
    	
    	return rtnValue;
    }

	/**
	 * The Accept-Language of the current incoming request, or the server's default locale string
	 * when there is no service context, no servlet request or no header.
	 */
	private String getAcceptLanguage() {
		String language;
		TeamServiceContext current = TeamServiceContext.getCurrent();
		if (current == null)
			return Locale.getDefault().toString();
		
		// The servlet request is only reachable through the ITeamServiceContext view of the
		// current context.
		HttpServletRequest request = ((ITeamServiceContext)current).getHttpServletRequest(); 
		if (request == null)
			return Locale.getDefault().toString();
		language = request.getHeader("Accept-Language"); //$NON-NLS-1$
		if (language == null)
			return Locale.getDefault().toString();

		// CR and LF are removed because this value is copied into an outgoing header, where a line
		// break would end the header early.
		return language.replaceAll("[\n\r]", ""); //$NON-NLS-1$ //$NON-NLS-2$
	}
    
    private ConfigurationElement createDescriptionConfigurationElementDTO(String nameSpace, String value) {
    	ConfigurationElement dtoElement = AdvicePackage.eINSTANCE.getAdviceFactory().createConfigurationElement();
    	dtoElement.setName("description"); //$NON-NLS-1$
    	dtoElement.setInternalNamespaceIdentifier(nameSpace);
    	dtoElement.setValue(value);
    	return dtoElement;
    }
    
    /**
     * Nested actions are converted recursively, so the element tree is as deep as the action tree
     * in the representation.
     */
    private ConfigurationElement createActionConfigurationElementDTO(String nameSpace, OperationActionsRepresentation.ActionRepresentation actionRep) {
    	ConfigurationElement dtoElement = AdvicePackage.eINSTANCE.getAdviceFactory().createConfigurationElement();
    	dtoElement.setName("action"); //$NON-NLS-1$
    	dtoElement.setInternalNamespaceIdentifier(nameSpace);
        Map/*<String,String>*/ attributeMap = dtoElement.getAttributes();
        attributeMap.put("id", actionRep.id); //$NON-NLS-1$
        // Actions keep their name under "label", while categories and operations use "name".
        attributeMap.put("label", actionRep.name); //$NON-NLS-1$
        List/*<ConfigurationElement>*/ internalChildren = dtoElement.getInternalChildren();
        if (actionRep.description != null) {
            internalChildren.add(createDescriptionConfigurationElementDTO(nameSpace, actionRep.description));
        }
        if (actionRep.actions != null && actionRep.actions.actions != null) {
            for (OperationActionsRepresentation.ActionRepresentation subAction : actionRep.actions.actions) {
                internalChildren.add(createActionConfigurationElementDTO(nameSpace, subAction));
            }
        }
    	
    	return dtoElement;
    }
    
    private ConfigurationElement createCategoryConfigurationElementDTO(String nameSpace, OperationCategoriesRepresentation.CategoryRepresentation categoryRep) {
    	ConfigurationElement dtoElement = AdvicePackage.eINSTANCE.getAdviceFactory().createConfigurationElement();
    	dtoElement.setName("category"); //$NON-NLS-1$
    	dtoElement.setInternalNamespaceIdentifier(nameSpace);
        Map/*<String,String>*/ attributeMap = dtoElement.getAttributes();
        attributeMap.put("id", categoryRep.id); //$NON-NLS-1$
        attributeMap.put("name", categoryRep.name); //$NON-NLS-1$
        if (categoryRep.description != null) {
            List/*<ConfigurationElement>*/ internalChildren = dtoElement.getInternalChildren();
            internalChildren.add(createDescriptionConfigurationElementDTO(nameSpace, categoryRep.description));
        }
    	
    	return dtoElement;
    }
    
    private ConfigurationElement createOperationConfigurationElementDTO(String nameSpace, OperationDeclarationRepresentation operationDeclarationRep) {
    	ConfigurationElement dtoElement = AdvicePackage.eINSTANCE.getAdviceFactory().createConfigurationElement();
    	// Only the exact type "project" gives a projectOperation. Any other value, including null,
    	// gives a plain operation.
    	if ("project".equals(operationDeclarationRep.type)) { //$NON-NLS-1$
    		dtoElement.setName("projectOperation"); //$NON-NLS-1$
    	} else {
    		dtoElement.setName("operation"); //$NON-NLS-1$
    	}
    	dtoElement.setInternalNamespaceIdentifier(nameSpace);
        Map/*<String,String>*/ attributeMap = dtoElement.getAttributes();
        attributeMap.put("id", operationDeclarationRep.id); //$NON-NLS-1$
        attributeMap.put("name", operationDeclarationRep.name); //$NON-NLS-1$
        attributeMap.put("id", operationDeclarationRep.id); //$NON-NLS-1$
        attributeMap.put("categoryId", operationDeclarationRep.categoryId); //$NON-NLS-1$
        // Concatenating with "" stores the flags as the strings "true" or "false", because the
        // attribute map holds strings.
        attributeMap.put("allowsBehaviorSpecification", operationDeclarationRep.allowsBehaviorSpecification + ""); //$NON-NLS-1$ //$NON-NLS-2$
        attributeMap.put("allowsPermissionSpecification", operationDeclarationRep.allowsPermissionSpecification + ""); //$NON-NLS-1$ //$NON-NLS-2$
        List/*<ConfigurationElement>*/ internalChildren = dtoElement.getInternalChildren();
        if (operationDeclarationRep.description != null) {
            internalChildren.add(createDescriptionConfigurationElementDTO(nameSpace, operationDeclarationRep.description));
        }
        if (operationDeclarationRep.actions != null && operationDeclarationRep.actions.actions != null) {
            for (OperationActionsRepresentation.ActionRepresentation actionRep : operationDeclarationRep.actions.actions) {
                internalChildren.add(createActionConfigurationElementDTO(nameSpace, actionRep));
            }
        }
    	
    	return dtoElement;
    }
    
    /**
     * Deep copy of an extension registry element into the transferable DTO form: name, namespace,
     * value, all attributes, and children recursively.
     */
    private ConfigurationElement createConfigurationElementDTO(IConfigurationElement element) {
        ConfigurationElement dtoElement = AdvicePackage.eINSTANCE.getAdviceFactory().createConfigurationElement();
        dtoElement.setName(element.getName());
        dtoElement.setInternalNamespaceIdentifier(element.getNamespaceIdentifier());
        dtoElement.setValue(element.getValue());
        
        String[] attributeNames = element.getAttributeNames();
        Map/*<String,String>*/ attributeMap = dtoElement.getAttributes();
        for (int i = 0; i < attributeNames.length; i++) {
            attributeMap.put(attributeNames[i], element.getAttribute(attributeNames[i]));
        }
        IConfigurationElement[] children = element.getChildren();
        List/*<ConfigurationElement>*/ internalChildren = dtoElement.getInternalChildren();
        for (int i = 0; i < children.length; i++) {
            internalChildren.add(createConfigurationElementDTO(children[i]));
        }
        return dtoElement;
    }
    
    /**
     * The parent may be a project area or a team area. For a team area, its project area is
     * fetched as well, because the team hierarchy lives on the project area.
     */
    public ITeamArea[] findTeamAreaHierarchies(IContributor user, IProcessAreaHandle parent, String[] properties)
            throws TeamRepositoryException {

        IProcessArea processArea = (IProcessArea) getService(
                IRepositoryItemService.class).fetchItem(parent, computeProperties(parent));
        
        IProjectArea projectArea;
        if(processArea instanceof ITeamArea) {
        	IProjectAreaHandle projectAreaHandle = ((ITeamArea)processArea).getProjectArea();
        	projectArea = (IProjectArea) getService(IRepositoryItemService.class).fetchItem(projectAreaHandle, computeProperties(projectAreaHandle));
        } else {
        	projectArea = (IProjectArea) processArea;
        }
        
        ITeamAreaHierarchy teamAreaHierarchy = projectArea.getTeamAreaHierarchy();

        Set children;
        if (processArea instanceof ITeamArea) {
            children = teamAreaHierarchy.getChildren((ITeamArea)processArea);
        } else {
            // With a project area as parent, the top-level team areas are the candidates.
            children = teamAreaHierarchy.getRoots();
        }
        
        List filteredChildren = new ArrayList(children.size());
        
        Iterator childrenTeamAreas = children.iterator();
        while(childrenTeamAreas.hasNext()) {
        	ITeamAreaHandle child = (ITeamAreaHandle)childrenTeamAreas.next();
        	ITeamArea childTeamArea = (ITeamArea) getService(IRepositoryItemService.class).fetchItem(child, computeProperties(child));
        	// Only direct children are returned. Each child is fetched in full and kept only where
        	// hasMemberInHierarchy accepts it for this user within the hierarchy.
        	if(hasMemberInHierarchy(user, childTeamArea, teamAreaHierarchy)) {
        		filteredChildren.add(childTeamArea);
        	}
        }        
        return (ITeamArea[]) filteredChildren.toArray(new ITeamArea[filteredChildren.size()]);
    }

	public ITeamArea[] findTeamAreas(IContributor user, IProjectAreaHandle projectAreaHandle, String[] properties) throws TeamRepositoryException {
	    return findTeamAreas(user.getItemId(), projectAreaHandle, properties);
	}
	
	/**
	 * Team areas that list the contributor among their members, optionally limited to one project
	 * area. A null handle searches all project areas.
	 */
	private ITeamArea[] findTeamAreas(UUID contributorItemId, IProjectAreaHandle projectAreaHandle, String[] properties) throws TeamRepositoryException {
        BaseTeamAreaQueryModel.TeamAreaQueryModel model= BaseTeamAreaQueryModel.TeamAreaQueryModel.ROOT;
        IItemQuery query= IItemQuery.FACTORY.newInstance(model);
        IPredicate isMember = model.contributors().itemId()._eq(query.newUUIDArg());

        Object[] args = null;
        if (projectAreaHandle == null) {
        	// Arguments are bound in the order the query arguments were created. The contributor
        	// UUID argument was created first, so it comes first, followed by the project area
        	// handle.
        	args = new Object[] {contributorItemId};
    		query.filter(isMember);
        } else {
        	args = new Object[] {contributorItemId, projectAreaHandle};
        	query.filter(model.projectArea()._eq(query.newItemHandleArg())._and(isMember));
        }
		// Results are made distinct so each team area appears once in the result.
		query.distinct();
        
        IItemQueryResult result = getService(IServerQueryService.class).queryItems(query, args);
        
        IItemHandle[] handles = result.toHandleArray();
        IItem[] items = fetchItems(getService(IRepositoryItemService.class), handles, properties);
        // Copies into an ITeamArea[] so callers get the declared array type rather than IItem[].
        return (ITeamArea[]) Arrays.asList(items).toArray(new ITeamArea[items.length]);
	}
	
	/**
	 * Process areas of any kind where the user is a member, optionally limited to one project
	 * area. The query is read in pages of 100, and every item is fetched complete.
	 */
	public IProcessArea[] findProcessAreas(IContributor user, IProjectAreaHandle projectAreaHandle, String[] properties) throws TeamRepositoryException {
		BaseProcessAreaQueryModel.ProcessAreaQueryModel model=BaseProcessAreaQueryModel.ProcessAreaQueryModel.ROOT;
        IItemQuery query= IItemQuery.FACTORY.newInstance(model);
        IPredicate isMember = model.contributors().itemId()._eq(query.newUUIDArg());
        
        Object[] args = null;
        if (projectAreaHandle == null) {
    		// The argument order follows the creation order of the query arguments, as in
    		// findTeamAreas.
    		query.filter(isMember);
        	args = new Object[] {user.getItemId()};
        } else {
	        args = new Object[] {user.getItemId(), projectAreaHandle};
        	query.filter(model.projectArea()._eq(query.newItemHandleArg())._and(isMember));
        }
        query.distinct();
        
        IQueryService queryService = (IQueryService) getService(IQueryService.class);
	    
	    // Pull the first page of items
        IItemQueryPage page = queryService.queryItems(query, args, 100);
        List userProcessAreas = new ArrayList();
	    IRepositoryItemService service = getService(IRepositoryItemService.class);
	    // With no results no fetch is made, and an empty array is returned.
	    if(page.getResultSize()>0){
		    List handles = page.getItemHandles();
		    IItemServiceIterator areaIterator = ItemServiceIteratorFactory.INSTANCE.createFetchItemsIterator(service,(IItemHandle[]) handles.toArray(new IItemHandle[handles.size()]),IRepositoryItemService.COMPLETE);
		    while(areaIterator.hasNext()){
		        userProcessAreas.add(areaIterator.next());
		    }
		    
		    // Pull subsequent pages
	        while(page.hasNext()){
	            // Get the next page of items contained in the query
	            page=(IItemQueryPage)queryService.fetchPage(page.getToken(),page.getNextStartPosition(),100);
	            // Each later page is requested with the previous page's token and next start
	            // position, so pages must be read in sequence.
	            handles=page.getItemHandles();
	            areaIterator=ItemServiceIteratorFactory.INSTANCE.createFetchItemsIterator(service,(IItemHandle[]) handles.toArray(new IItemHandle[handles.size()]),IRepositoryItemService.COMPLETE);
	            while(areaIterator.hasNext()){
	                userProcessAreas.add(areaIterator.next());
	            }
	        }
	    }
        return (IProcessArea[]) userProcessAreas.toArray(new IProcessArea[userProcessAreas.size()]);
	}

    // Checks the team area and, recursively, all of its child team areas for the user.
    private boolean hasMemberInHierarchy(IContributor user, ITeamArea teamArea, ITeamAreaHierarchy teamAreaHierarchy) throws TeamRepositoryException{
    	if(teamArea.hasMember(user)){
    		return true;
    	}
        // Children are fetched one at a time and the search stops at the first team area that has
        // the user.
        for (Iterator ch= teamAreaHierarchy.getChildren(teamArea).iterator(); ch.hasNext();) {
        	ITeamAreaHandle child = (ITeamAreaHandle)ch.next();
        	ITeamArea childTeamArea = (ITeamArea) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(child,computeProperties(child));
        	if(hasMemberInHierarchy(user, childTeamArea, teamAreaHierarchy)){
        		return true;
        	}
        	
        }
    	return false;
    }
    
	public void processChangeEvents() {

		try {
			// The check and the query are read before the transaction. Failures are only logged,
			// so the next call retries from the stored time.
			final ProcessChangeEventCheck eventCheck=  getEventCheck();
			final IItemQueryResult result =queryNewChangeEvents(eventCheck);
			runInTransaction(false,new ITransactionRunnable(){
				public Object run() throws TeamRepositoryException {
					doProcessChangeEvents(result, eventCheck);
					return null;
				}
			});

		} catch (TeamRepositoryException e) {
			getLog().error(
					Messages.getServerString("ProcessService.106"), e); //$NON-NLS-1$
		}
	}
	public IItemQueryResult queryNewChangeEvents(ProcessChangeEventCheck eventCheck) throws TeamRepositoryException{
		Timestamp lastTime = eventCheck.getNextCheckTime();

		BaseChangeEventQueryModel.ChangeEventQueryModel model = BaseChangeEventQueryModel.ChangeEventQueryModel.ROOT;
		IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
		// Strictly greater than, so the event whose modified time equals the stored check time is
		// not handled a second time. Ascending order matches the way the check time advances.
		IPredicate modifiedSinceLastCheck = model.modified()._gt(query.newDateTimeArg());
		String[] processEventCategories = getProcessEventCategories();
		IPredicate inProcessCategory = model.eventCategory()._in(processEventCategories);
		query.filter(modifiedSinceLastCheck._and(inProcessCategory)).orderByAsc(model.modified());
		
		IServerQueryService queryService =(IServerQueryService) getService(IServerQueryService.class);

		return queryService.uncommittedQueryItems(query, new Object[] { lastTime });
	}	
	
	private String[] getProcessEventCategories(){
		// A set, so an id declared by several configuration points is queried once. Elements
		// without an id are skipped.
		Set<String> eventCategories = new HashSet<String>();

		IConfigurationElement[] configPoints = ClientLocalizingExtensionRegistry.getDefault().getConfigurationElementsFor("com.ibm.team.process.service", "configurationPoints");
		for(int i=0;i<configPoints.length;++i){
			IConfigurationElement configPoint = configPoints[i];
			String name = configPoint.getName();
			if("event".equals(name) || "projectEvent".equals(name)){ //$NON-NLS-1$ //$NON-NLS-2$
				String id = configPoint.getAttribute("id"); //$NON-NLS-1$
				if(id != null){
					eventCategories.add(id);
				}
			}
		}
		return eventCategories.toArray(new String[eventCategories.size()]);
	}
	
	/**
	 * This operation should be called within a transaction.
	 */
	public void doProcessChangeEvents(IItemQueryResult result,ProcessChangeEventCheck eventCheck) throws TeamRepositoryException {
		
		// The check time only moves forward, to the latest modified time among the processed
		// events. Events that are gone by fetch time do not advance it.
		long lastModified = eventCheck.getNextCheckTime().getTime();

		IRepositoryItemService itemService =(IRepositoryItemService) getService(IRepositoryItemService.class);

		for (; result.hasNext();) {
			IItemHandle eventHandle = (IItemHandle) result.nextHandle();
			if (eventHandle instanceof IChangeEventHandle) {
				
				try {
					IChangeEvent event = (IChangeEvent) itemService.fetchItem(eventHandle, IRepositoryItemService.COMPLETE);
					
					// Any failure other than ItemNotFoundException leaves this method before the
					// check time is saved, so the same events are queried again on the next pass.
					doProcessChangeEvent(event,itemService);
					
					long modified = event.modified().getTime();
					if (modified>lastModified) {
						lastModified = event.modified().getTime();
					}
				} catch (ItemNotFoundException e) {
					// ignore, because the event may have been deleted already
				}

			}
		}
		// Captured before the working copy is changed, so a stale save can compare it with the
		// stored time.
		Timestamp previousCheckTime = eventCheck.getNextCheckTime();
		Timestamp newTime = new Timestamp(lastModified);
		eventCheck = (ProcessChangeEventCheck) eventCheck.getWorkingCopy();
		
		eventCheck.setNextCheckTime(newTime);
		
		saveProcessChangeEventCheck(eventCheck, previousCheckTime, itemService);
	}

	public void saveProcessChangeEventCheck(ProcessChangeEventCheck eventCheck, Timestamp previousCheckTime,
			IRepositoryItemService itemService) throws TeamRepositoryException {
		try {
			itemService.saveItem(eventCheck);
		} catch(StaleDataException exception){
			ProcessChangeEventCheck retrievedCheck = (ProcessChangeEventCheck) itemService.fetchItem(eventCheck, IRepositoryItemService.COMPLETE);
			// A stale save whose stored check time is still the one this pass started from means
			// only the item state changed. The check is then recreated with the new time instead
			// of failing. A different stored time means another writer already advanced it, and
			// its value wins.
			if (!previousCheckTime.equals(retrievedCheck.getNextCheckTime())) {
				// the stored check time has already been changed by another writer
				throw exception;
			} else {
				// the stored check time is unchanged, so recreate the check with the new time
				resetEventCheck(eventCheck, itemService);
			}
		}
	}

	private void resetEventCheck(ProcessChangeEventCheck eventCheck, IRepositoryItemService itemService)
			throws TeamRepositoryException {
		Timestamp nextCheckTime = eventCheck.getNextCheckTime();
		// The old check is deleted before a new one is created, so getEventCheck, which reads only
		// the first result, finds the new one.
		itemService.deleteItem(eventCheck);
		createProcessChangeEventCheck(nextCheckTime, itemService);
	}
	
	private void doProcessChangeEvent(final IChangeEvent event, final IRepositoryItemService repoSvs)
			throws TeamRepositoryException {
		final IAuditableHandle areaHandle = event.getProcessArea();

		// Events whose area is not a process area handle, including null, are skipped.
		if (areaHandle instanceof IProcessAreaHandle) {
			try {
			// Each event is handled in its own transaction. A process area that no longer exists
			// skips only that event.
			runInTransaction(false,new ITransactionRunnable(){
				public Object run() throws TeamRepositoryException {
					IProcessArea processArea = (IProcessArea)repoSvs.fetchItem(areaHandle, IRepositoryItemService.COMPLETE);
					IServerProcess serverProcess = getServerProcess(processArea);
					serverProcess.handleChangeEvent(event, processArea);
					return null;
				}
			});
			} catch(ItemNotFoundException e){
				// ignore
			}
		}	
	}

	public ProcessChangeEventCheck getEventCheck() throws TeamRepositoryException {
		ProcessChangeEventCheck eventCheck = null;

		IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(BaseProcessChangeEventCheckQueryModel.ProcessChangeEventCheckQueryModel.ROOT);
		// Only the first result is used, so a single check item is expected.
		IItemQueryPage page = ((IQueryService)getService(IQueryService.class)).queryItems(query,IQueryService.EMPTY_PARAMETERS, 1);
		IRepositoryItemService service = (IRepositoryItemService)getService(IRepositoryItemService.class);
		
		if (page.getResultSize() > 0) {
			eventCheck = (ProcessChangeEventCheck) service.fetchItem((ProcessChangeEventCheckHandle)page.getItemHandles().get(0), IRepositoryItemService.COMPLETE);
			eventCheck.setContextId(IContext.PUBLIC);
		} else {
			// With no check stored yet, time zero makes every existing event in the process
			// categories due on the first pass.
			eventCheck = createProcessChangeEventCheck(new Timestamp(0), service);
		}
		return eventCheck;
	}

	/**
	 * Creates ProcessChangeEventCheck with defined nextCheckTime
	 */	
	private ProcessChangeEventCheck createProcessChangeEventCheck(
			Timestamp nextCheckTime, IRepositoryItemService service)
			throws TeamRepositoryException {
		
		String version = "com.ibm.team.process"; //$NON-NLS-1$ 
		IItemType itemType = IItemType.IRegistry.INSTANCE.getItemType(ProcessPackage.eINSTANCE.getProcessChangeEventCheck().getName(), version);
		ProcessChangeEventCheck eventCheck  = (ProcessChangeEventCheck)itemType.createItem();
		eventCheck.setNextCheckTime(nextCheckTime);
		eventCheck.setContextId(IContext.PUBLIC);
		eventCheck = (ProcessChangeEventCheck) service.saveItem(eventCheck);
		return eventCheck;
	}
	
	/**
	 * Moves the next check time of the change event queue to the current
	 * time, so that change events modified before now are not processed.
	 * Does nothing unless the system property
	 * com.ibm.team.process.allowResetChangeEventQueue is true.
	 * 
	 * @throws TeamRepositoryException
	 */
	public void resetChangeEventQueue() throws TeamRepositoryException {
		// The property is compared case-insensitively. When it is missing or not true, the method
		// returns silently and no permission check is done.
		String allowResetChangeEventQueue = System.getProperty("com.ibm.team.process.allowResetChangeEventQueue", Boolean.FALSE.toString());
		if(!allowResetChangeEventQueue.equalsIgnoreCase(Boolean.TRUE.toString())){
			return;
		}
		((IPermissionService)getService(IPermissionService.class)).assertPermission("JazzAdmins"); //$NON-NLS-1$
		ProcessChangeEventCheck eventCheck = getEventCheck();
		// The new time is one millisecond before now; since the query takes only events modified
		// strictly after the check time, events stamped from now on are still processed and
		// everything older is skipped.
		Timestamp newTime = new Timestamp(new Date().getTime()-1);
		eventCheck = (ProcessChangeEventCheck) eventCheck.getWorkingCopy();
		eventCheck.setNextCheckTime(newTime);
		((IRepositoryItemService)getService(IRepositoryItemService.class)).saveItem(eventCheck);
	}
	
	public IAuditable[] fetchPredecessorStates(IAuditable state, int numPredecessors, String[] properties) throws TeamRepositoryException {
		IRepositoryItemService itemService =(IRepositoryItemService) getService(IRepositoryItemService.class);
		List predecessors = new ArrayList();
		// The starting state itself is not included. The result is shorter when the chain ends
		// first, and empty when numPredecessors is zero or less.
		while(predecessors.size() < numPredecessors) {
			IAuditableHandle predecessorHandle = state.getPredecessorState();
			if (predecessorHandle == null) {
				break;
			}
			state = itemService.fetchState(predecessorHandle, properties);
			predecessors.add(state);
		}
		return (IAuditable[]) predecessors.toArray(new IAuditable[predecessors.size()]);
	}
	
	public IProcessContainer[] fetchContentPredecessorStates(IProcessContainer state, int numPredecessors, String contentKey, String[] properties) throws TeamRepositoryException {
		IRepositoryItemService itemService =(IRepositoryItemService) getService(IRepositoryItemService.class);
		IProcessContainer predecessor = null;
		List predecessors = new ArrayList();

		// fetch state's content uuid
		String stateContentUuid = getContentUuid(state, contentKey);
		// Set while walking a run of predecessors that only have content under the older compiled
		// key, so the state's older-key uuid is looked up only once, at the start of that run.
		boolean previousWas301Key = false;		// special case for 40 content keys
		try {
			while(predecessors.size() < numPredecessors) {
				IAuditableHandle predecessorHandle = state.getPredecessorState();
				// The end of the chain is reached, so the oldest state reached is added as the
				// start of its run. The returned count can reach numPredecessors but never exceed
				// it.
				if (predecessorHandle == null) {
					// include the 1st ever definition
					predecessors.add(state);
					break;
				}
				// fetch the predecessor state
				predecessor = (IProcessContainer) itemService.fetchState(predecessorHandle, properties);
				// fetch predecessor's content uuid
				String contentUuid = getContentUuid(predecessor, contentKey);
	
				// handle a hole in the content predecessor chain when the
				// predecessor only has content under the older compiled key
				if (contentUuid == null && contentKey.equals("com.ibm.team.internal.process.40.compiled.xml")) { //$NON-NLS-1$
					// get the content stored under the older key
					contentUuid = getContentUuid(predecessor, "com.ibm.team.internal.process.compiled.xml"); //$NON-NLS-1$
					// if it's the first time in a run of older contents, save the uuid
					if (!previousWas301Key)
						stateContentUuid = getContentUuid(state, "com.ibm.team.internal.process.compiled.xml"); //$NON-NLS-1$
					previousWas301Key = true;
				} else {
					previousWas301Key = false;
				}
				// A state is added when the next older state has different content, so each entry
				// is the oldest state of a run with the same content. For example, with contents
				// A, A, B from newest to oldest, the second A state is added. A null uuid on both
				// sides counts as unchanged.
				if ((stateContentUuid != null && contentUuid == null)
						|| (contentUuid != null && ! contentUuid.equals(stateContentUuid))) {
					// detected a different content uuid
					// add the current state to the list and save the new contentUuid
					predecessors.add(state);
					stateContentUuid = contentUuid;
				}
				state = predecessor;
			}
		} catch (ItemNotFoundException e) {
			// if the content references a non-existent entity then just break
			// out without adding current state to the collection
		}
		return (IProcessContainer[]) predecessors.toArray(new IProcessContainer[predecessors.size()]);
	}
	private String getContentUuid(IProcessContainer area, String contentKey) {
		// Null when the key is null or the container has no content under it.
		if(contentKey!=null) {
			IContent content = (IContent)area.getProcessData().get(contentKey);
			if(content!=null) {
				return content.getContentId().getUuidValue();
			}
		}
		return null;
	}
	
	/**
	 * Runs the operation with advice but outside any transaction; executeInTransaction wraps the
	 * same call.
	 */
	public IOperationReport execute(ProcessRunnable runnable, String name) throws TeamRepositoryException {
		OperationAdviceManager manager= (OperationAdviceManager) ProcessServicePlugin.getDefault().getOperationAdviceManager();		
		return manager.execute(runnable, name, null);
	}
	
	public IOperationReport executeInTransaction(final ProcessRunnable runnable, final String name) throws TeamRepositoryException {
	    return (IOperationReport)runInTransaction(false, new ITransactionRunnable() {
	        public Object run() throws TeamRepositoryException {
	    		OperationAdviceManager manager= (OperationAdviceManager) ProcessServicePlugin.getDefault().getOperationAdviceManager();		
	    		return manager.execute(runnable, name, null);
	        	
	        }});
	}
	
	public Object runInTransaction(boolean readOnly, ITransactionRunnable runnable) throws TeamRepositoryException {
		return ((ITransactionService) getService(ITransactionService.class)).runInTransaction(readOnly, runnable);
	}
	
	/**
	 * Defaults to a read-write transaction.
	 */
	public Object runInTransaction(ITransactionRunnable runnable) throws TeamRepositoryException {
		return runInTransaction(false, runnable);
	}
	
	/**
	 * Result order is the project area, its iteration types, then each development line followed
	 * by its iterations depth first. A single item that cannot be read fails the whole call.
	 */
	public IProcessItem[] fetchCompleteIterationStructure(IProjectAreaHandle projectAreaHandle, String[] projectAreaProperties, String[] developmentLineProperties, String[] iterationProperties) throws TeamRepositoryException {
		IRepositoryItemService itemService =(IRepositoryItemService) getService(IRepositoryItemService.class);
		List iterationStructure = new ArrayList();
		
		// project area
		IProjectArea projectArea = (IProjectArea)itemService.fetchItem(projectAreaHandle, IRepositoryItemService.COMPLETE);
		iterationStructure.add(projectArea);

		// iteration types
		IIterationTypeHandle[] iterationTypeHandles = projectArea.getIterationTypes();
		if(iterationTypeHandles != null && iterationTypeHandles.length > 0)	{
			IFetchResult fetchResult = itemService.fetchItemsPermissionAware(iterationTypeHandles, IRepositoryItemService.COMPLETE);
			if(fetchResult.getPermissionDeniedItems().size() > 0){
				throw new PermissionDeniedException(NLS.bind(Messages.getClientString("ProcessService.167"), projectArea.getName())); //$NON-NLS-1$
			}
			List iterationTypes = fetchResult.getRetrievedItems();
			for(Iterator iterator = iterationTypes.iterator(); iterator.hasNext(); ) {
				IIterationType iterationType = (IIterationType)iterator.next();
				iterationStructure.add(iterationType);
			}
		}

		// development lines
		IDevelopmentLineHandle[] developmentLineHandles = projectArea.getDevelopmentLines();
		if(developmentLineHandles != null && developmentLineHandles.length > 0){
			IFetchResult fetchResult = itemService.fetchItemsPermissionAware(developmentLineHandles, IRepositoryItemService.COMPLETE);
			if(fetchResult.getPermissionDeniedItems().size() > 0){
				throw new PermissionDeniedException(NLS.bind(Messages.getClientString("ProcessService.168"), projectArea.getName())); //$NON-NLS-1$
			}
			List developmentLines = fetchResult.getRetrievedItems();
			for(Iterator iterator = developmentLines.iterator(); iterator.hasNext(); )
			{
				IDevelopmentLine developmentLine = (IDevelopmentLine)iterator.next();
				iterationStructure.add(developmentLine);
				
				// iterations
				IIterationHandle[] iterationHandles = developmentLine.getIterations();
				fetchAllIterations(iterationHandles, iterationStructure, itemService);
			}
		}
		return (IProcessItem[]) iterationStructure.toArray(new IProcessItem[iterationStructure.size()]);
	}
	private void fetchAllIterations(IIterationHandle[] iterationHandles, List<IProcessItem> iterationStructure, IRepositoryItemService itemService) throws TeamRepositoryException {
		// Null or empty handle arrays end the recursion.
		if(iterationHandles == null || iterationHandles.length == 0) {
			return;
		}
		IFetchResult fetchResult = itemService.fetchItemsPermissionAware(iterationHandles, IRepositoryItemService.COMPLETE);
		if(fetchResult.getPermissionDeniedItems().size() > 0){
			throw new PermissionDeniedException(Messages.getClientString("ProcessService.169")); //$NON-NLS-1$
		}
		List iterations = fetchResult.getRetrievedItems();
		for(Iterator i = iterations.iterator(); i.hasNext(); )
		{
			IIteration iteration = (IIteration)i.next();
			iterationStructure.add(iteration);
			// Children are added right after their parent, giving a pre-order listing.
			fetchAllIterations(iteration.getChildren(), iterationStructure, itemService);
		}
	}
	
    protected void sendTeamInvitation(String subject, String text, String cc, IProcessArea processArea, IContributorHandle[] recipientHandles, boolean isAlwaysInlcudeEclipseConnection) throws TeamRepositoryException {
        IMailerService service = (IMailerService) getService(IMailerService.class);
        if (service != null) {
            if (service.isMailEnabled()) {
                // If any recipient cannot be read, the call fails before any mail is sent.
                IFetchResult fetchResult = ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItemsPermissionAware(recipientHandles,
                        IRepositoryItemService.COMPLETE);
                if(fetchResult.getPermissionDeniedItems().size() > 0){
                    throw new PermissionDeniedException(Messages.getClientString("ProcessService.170")); //$NON-NLS-1$
                }
                List recipients = fetchResult.getRetrievedItems();

                List<IContributor> failedUsers= new ArrayList<IContributor>();
                MessagingException exception = null;

                for (Iterator iter = recipients.iterator(); iter.hasNext();) {
                    IContributor recipient = (IContributor) iter.next();

                    String newSubject = subject;
                    String newText = text;
                    // Variables are replaced per recipient only when there are several recipients;
                    // a single recipient gets the subject and text as passed in.
                    if(recipients.size()>1){ // replace predefined variables for each recipient of the team invitation
                    	newSubject = TeamInvitationPredefinedVariablesUtil.replaceVariableKeysWithValues(subject,null,null,null,recipient);
                    	newText = TeamInvitationPredefinedVariablesUtil.replaceVariableKeysWithValues(text,null,null,null,recipient);
                    }

                    StringBuffer content = new StringBuffer(newText);
                    content.append("\n"); //$NON-NLS-1$
                    content.append(createInvitationBody(recipient, processArea, isAlwaysInlcudeEclipseConnection));
                    try {
                        service.sendMailToContributor(service.getDefaultSender(), recipient, newSubject, content.toString(), cc);
                    } catch (MessagingException e) {
                        String message = e.getMessage();
                        // Sending goes on after a failure. The first failure is logged with its
                        // stack trace; later ones are logged by message only, and only when it
                        // differs from the first.
                        if (exception == null) {
                            getLog().error(message, e);
                            exception = e;
                        }
                        else {
                            if (message != null && !message.equals(exception.getMessage())) {
                                getLog().error(message);
                            }
                        }
                        failedUsers.add(recipient);
                    }
                }

                // After every recipient has been tried, one exception lists all failed names and
                // carries the first failure as its cause.
                if (exception != null) {
                    String userList= failedUsers.get(0).getName();
                    for (int i= 1; i < failedUsers.size(); i++) {
                        userList= NLS.bind(Messages.getClientString("ProcessService.221"), new String[] { userList, failedUsers.get(i).getName() }); //$NON-NLS-1$
                    }
                    throw new TeamRepositoryException(NLS.bind(Messages.getClientString("ProcessService.220"), userList), exception); //$NON-NLS-1$
                }
            } else {
                // A missing mailer service and disabled mail are reported the same way.
                throw new MailServiceNotConfiguredException(Messages.getClientString("ProcessService.87")); //$NON-NLS-1$
            }
        } else{
            throw new MailServiceNotConfiguredException(Messages.getClientString("ProcessService.87")); //$NON-NLS-1$
        }
    }
	
    // This maps the public URL to the base repository URL. For example, ".../jazz/secure/" becomes
    // ".../jazz". Every occurrence of each segment is replaced, and only one trailing slash is
    // removed.
    public String getTeamRepositoryURL() {
        String repositoryURL = getPublicRepositoryURL();
        
        // First try replacing the ".../jazz/secure" segment
        repositoryURL = repositoryURL.replace("/jazz/secure", "/jazz");
        
        // Next try replacing the ".../jazz/team" segment
        repositoryURL = repositoryURL.replace("/jazz/team", "/jazz");
        
        // remove a trailing slash
        if (repositoryURL.endsWith("/")) {
            repositoryURL = repositoryURL.substring(0, repositoryURL.length() - 1);
        }
        
        return repositoryURL;
    }
    
    public IItemsResponse createProcessDefinitionFromProjectArea(IProjectAreaHandle projectAreaHandle, String newDefinitionName, String newProcessId, String summary) throws TeamRepositoryException {
        IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
        IContentService contentService = (IContentService) getService(IContentService.class);
        return ProcessDefinitionFromProjectAreaCreator.createFrom(projectAreaHandle, newDefinitionName, newProcessId, summary, itemService, contentService, this);
    }
    
    // Administrators are resolved as follows: the area's own list, then the nearest ancestor team
    // area that has administrators, then the project area's list. A project area returns only its
    // own list, which may be empty.
    public IContributor[] findAdministratorsFor(IProcessAreaHandle areaHandle) throws TeamRepositoryException {
        IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
        
        IProcessArea area = (IProcessArea) itemService.fetchItem(areaHandle, IRepositoryItemService.COMPLETE);
        IProjectAreaHandle projectAreaHandle = area.getProjectArea();
        final IProjectArea projectArea;
        // When the area is itself the project area, this reuses it instead of fetching the same
        // item again.
        if (area.sameItemId(projectAreaHandle)) {
            projectArea = (IProjectArea) area;
        } else {
            projectArea = (IProjectArea) itemService.fetchItem(projectAreaHandle, IRepositoryItemService.COMPLETE);
        }
        
        IContributorHandle[] adminHandles    = area.getAdministrators();
        
        if (area instanceof ITeamArea) {
            ITeamAreaHierarchy hierarchy = projectArea.getTeamAreaHierarchy();
            ITeamAreaHandle parentHandle = hierarchy.getParent((ITeamAreaHandle) area);
            // If there are no administrators for this Team Area, then go up to the parent to get
            // the administrators for that.
            while (adminHandles.length == 0 && parentHandle != null) {
                area = (IProcessArea) itemService.fetchItem(parentHandle, IRepositoryItemService.COMPLETE);
                adminHandles = area.getAdministrators();
                parentHandle = hierarchy.getParent((ITeamAreaHandle) area);
            }
            // If there are still no administrators, find the project admins
            if (adminHandles.length == 0) {
                adminHandles        = projectArea.getAdministrators();
            }
        }
        IContributorHandle[] finalAdminHandles = adminHandles;

        // The lambda-free anonymous class needs the effectively final copy made above.
        List admins = (List) TeamServiceContext.runAsAdmin(new ITransactionRunnable<List>() {
            public List run() throws TeamRepositoryException {
                List result = new ArrayList();
                // The fetch runs as administrator. Handles whose items are not retrieved are
                // dropped, so the result can be shorter than the handle list.
                IFetchResult fetchResult = itemService.fetchItemsPermissionAware(finalAdminHandles, IRepositoryItemService.COMPLETE);
                List items = fetchResult.getRetrievedItems();
                Iterator iterator = items.iterator();
                while (iterator.hasNext()) {
                    IItem item = (IItem) iterator.next();
                    result.add(item);
                }
                return result;
            }
        });
        
        return (IContributor[]) admins.toArray(new IContributor[admins.size()]);
    }
    
    // A link matches only when its type, target URL and services URL are all equal. A missing
    // project area or link counts as no match.
    @SuppressWarnings("unused")
	private IProjectLink findProjectLink(IProjectAreaHandle projectAreaHandle, String linkType, String targetUrl, String targetServicesUrl) throws TeamRepositoryException
    {
        IProjectArea projectArea;
        try {
            projectArea = (IProjectArea)((IRepositoryItemService)getService(IRepositoryItemService.class)).fetchItem(projectAreaHandle, IRepositoryItemService.COMPLETE);
        }
        catch (ItemNotFoundException e) {
            // a missing project area does not have a link anyways
            return null;
        }
        IProjectLinkHandle[] linkHandles = projectArea.getProjectLinks();
        
        // if the project area has no project links, then it cannot have one with that type anyways
        if(    (linkHandles != null)
            && (linkHandles.length > 0))
        {
            
            // check all the links to see if they match
            for (IProjectLinkHandle linkHandle : linkHandles)
            {
                try {
                    IProjectLink link = (IProjectLink)((IRepositoryItemService)getService(IRepositoryItemService.class)).fetchItem(linkHandle, IRepositoryItemService.COMPLETE);
                    
                    if (    (link.getLinkType().equals(linkType))
                        &&  (link.getTargetUrl().equals(targetUrl))
                        &&  (link.getTargetServicesUrl().equals(targetServicesUrl)))
                    {
                        return link;
                    }
                } catch (ItemNotFoundException e) {
                    // treat this like it is not matched since there is no link anyways
                }
                
            }
            
        }
        
        return null;
    
    }
    
    public IProcessDefinition[] deployPredefinedProcessDefinitions(String owningApplicationKey, String[] processIds) throws ProcessDataValidationException, TeamRepositoryException 
    {
    	// The save check runs before any creator is loaded, so a failure here means no creator is
    	// instantiated or run.
    	assertCanSaveProcessDefinition(null);
    	List<IProcessDefinition> definitions = new ArrayList<IProcessDefinition>();

    	final Collection<IProcessDefinitionCreator> creators = loadProcessDefinitionCreators(processIds);
        
        if (creators.size() == 0) {
        	return new IProcessDefinition[0];
        }

        // The pool gets one thread per creator so every creator runs at the same time. The empty
        // check above is required because a fixed pool of zero threads throws
        // IllegalArgumentException.
        ExecutorService executorService = Executors.newFixedThreadPool(creators.size());
        List<Future<IProcessDefinition>> tasks = new ArrayList<Future<IProcessDefinition>>();
        try {
        	for (final IProcessDefinitionCreator creator: creators)
        	{
        		Callable<IProcessDefinition> task = new Callable<IProcessDefinition>() {
        			IProcessDefinition processDefinition;
        			// This field initializer runs on the calling thread when the Callable is
        			// built, so it captures the caller's service context before the task is handed
        			// to a worker thread.
        			TeamServiceContext teamServiceContext = TeamServiceContext.duplicateContextForBackground();
        			final IProcessDefinitionCreator.ICreationContext context = new IProcessDefinitionCreator.ICreationContext() {
        				public IProcessServerService getProcessService() {
        					return ProcessService.this;
        				}
        				public IContentService getContentService() {
        					return (IContentService) ProcessService.this.getService(IContentService.class);
        				}
        			};

        			public IProcessDefinition call() throws Exception {
        				// Worker threads do not carry the caller's context, so it has to be
        				// installed before the creator runs.
        				TeamServiceContext.setCurrent(teamServiceContext);
        				processDefinition = creator.create(owningApplicationKey, context);
        				return processDefinition;
        			}
        		};
        		tasks.add(executorService.submit(task));
        	}

        	// Results are collected in submission order, and a null result is skipped. The first
        	// failure stops collection. Tasks that are already running still finish after
        	// shutdown, because shutdown does not cancel them.
        	for (Future<IProcessDefinition> definition : tasks) {
        		try {
        			IProcessDefinition processDefinition = definition.get();
        			if (processDefinition != null) {
        				definitions.add(processDefinition);
        			}
        		} catch (InterruptedException | ExecutionException e) {
                    // A TeamRepositoryException thrown by a creator is rethrown as is, so callers
                    // see its original type. Any other cause is wrapped.
                    if(e.getCause() instanceof TeamRepositoryException) {
                        throw (TeamRepositoryException)e.getCause();
                    }
                    else {
                        throw new TeamRepositoryException(e);
                    }
        		}
        	}
        }
        finally {
        	executorService.shutdown();
        }

        return definitions.toArray(new IProcessDefinition[definitions.size()]);
    }

	// A null or empty id array selects every registered creator. Unknown ids are skipped without
	// notice. A creator that fails to instantiate is logged and left out. Duplicate ids yield
	// duplicate creators.
	private Collection<IProcessDefinitionCreator> loadProcessDefinitionCreators(String[] processIds) {

	    final ProcessDefinitionCreatorRegistry creatorRegistry = new ProcessDefinitionCreatorRegistry("com.ibm.team.process.service", "processDefinitionCreators");
		
		// Create process definition creators for all the process definitions that match the list of process ids provided. If no
		// list provided, create processes for all creators.
		if (processIds != null && processIds.length > 0) {
			List<IProcessDefinitionCreator> creators = new ArrayList<IProcessDefinitionCreator>();
			for (int i = 0; i < processIds.length; i++) {
				IConfigurationElement extension = creatorRegistry.getCreatorExtension(processIds[i]);
				if (extension != null) {
					try {
						IProcessDefinitionCreator creator = creatorRegistry.createDefinitionCreator(extension);
						creators.add(creator);
					} catch (CoreException e) {
						ProcessServicePlugin.getDefault().getLog().log(new Status(IStatus.ERROR, "com.ibm.team.process.service", Messages.getClientString("ProcessService.91"), e)); //$NON-NLS-1$
					}
				}
			}
			return creators;
		}
	    else {
	    	return creatorRegistry.createAllCreators();
	    }
	}
	
	public void checkServerLicenseExpiration() {
		final ILicenseAdminService service = (ILicenseAdminService) getService(ILicenseAdminService.class);
		final IServerLicenseType serverLicenseType;
		try {
			serverLicenseType = service.getServerLicenseType();
		} catch (TeamRepositoryException e) {
        	 // If the license type cannot be read, the error is only logged and no mail is sent.
        	 ProcessServicePlugin.getDefault().getLog().log(new Status(IStatus.ERROR, "com.ibm.team.process.service", Messages.getServerString("ProcessService.123"), e)); //$NON-NLS-1$
        	 // don't email about this
        	 return;
		}
		final Date expirationDate = serverLicenseType.getExpirationTime();
		final Date currentTime = new Date();
		// Warnings are sent only when an expiration date exists and has not yet passed. An expired
		// or unlimited license sends nothing.
		if (expirationDate != null && !expirationDate.before(currentTime))
		{
			int daysLeft;
			long timeDifference = expirationDate.getTime() - currentTime.getTime();
			// This is int arithmetic: 86,400,000 ms fits in an int, and the value widens to long
			// on assignment.
			long oneDay = 1000 * 60 * 60 * 24;
			// The count rounds up, so any part of a day counts as a whole day. For example, 36
			// hours left gives ceil(1.5) = 2 days.
			daysLeft = (int) Math.ceil((double) timeDifference / (double) oneDay);
			if (daysLeft <= 15)
			{
				BaseProjectAreaQueryModel.ProjectAreaQueryModel rootModel = BaseProjectAreaQueryModel.ProjectAreaQueryModel.ROOT;
				IDataQuery query = (IDataQuery) IDataQuery.FACTORY.newInstance(rootModel);
				// Recipients are the distinct email addresses of the administrators of every
				// project area.
				final BaseContributorQueryModel.ManyContributorQueryModel administrators = BaseProjectAreaQueryModel.ProjectAreaQueryModel.ROOT.internalAdmins();
				query = (IDataQuery) query.select(administrators.emailAddress()).distinct();
				// Addresses must come back unredacted to be usable as mail recipients.
				query.setRedactionRule(IDataQuery.RedactionRule.NO_REDACT);
				IDataQueryResult dataQueryResult = null;
				String emailText = null;
				try
				{
					IServerQueryService queryService = (IServerQueryService) getService(IServerQueryService.class);
					dataQueryResult = queryService.queryData(query, IQueryService.EMPTY_PARAMETERS);
					
					// Exactly one day left uses a separate message that takes no day count.
					if( daysLeft == 1)
						emailText = NLS.bind(Messages.getServerString("ProcessService.124"), getPublicRepositoryURL()); //$NON-NLS-1$
					else
						emailText = NLS.bind(Messages.getServerString("ProcessService.125"), getPublicRepositoryURL(), daysLeft); //$NON-NLS-1$
					
					// With no administrator addresses, nothing is mailed or logged.
					if (dataQueryResult.hasNext())
					{
						final String subject = Messages.getServerString("ProcessService.126"); //$NON-NLS-1$
						final IMailerService mailService = (IMailerService) getService(IMailerService.class);
						// When mail is unavailable or disabled, the warning text is written to the
						// log instead.
						if (mailService != null && mailService.isMailEnabled()) {
							MailSender sender = mailService.getDefaultSender();
							while (dataQueryResult.hasNext())
							{
								final String emailAddress = dataQueryResult.nextDataRow().getString(0);
								try
								{
									// A failed send is logged, and the remaining addresses are
									// still tried.
									mailService.sendMail(sender, emailAddress, subject, emailText, null);
								} catch (MessagingException e) {
									getLog().error(e.getMessage(), e);
								}
							}
						} else {
							ProcessServicePlugin.getDefault().getLog().log(new Status(IStatus.WARNING, "com.ibm.team.process.service", emailText, null));
						}
					}
				} catch (TeamRepositoryException e) {
		        	 ProcessServicePlugin.getDefault().getLog().log(new Status(IStatus.ERROR, "com.ibm.team.process.service", Messages.getServerString("ProcessService.127"), e)); //$NON-NLS-1$
				} finally {
					// The query result is closed on every path. A failure while closing is ignored
					// so it cannot replace an earlier exception.
					if (dataQueryResult != null) {try { dataQueryResult.close();} catch (TeamRepositoryException e) {} }
				}
			}
		}
	}
	
    public void validateConfigurationInfo(IOperationConfigurationInfo configurationInfo) throws TeamRepositoryException {
    	OperationConfigurationInfo info = (OperationConfigurationInfo)configurationInfo;
    	
		// Fetch the process area or team area to get the source location
    	OperationAreaInfo primaryAreaInfo = info.getPrimaryAreaInfo();
    	// Without a primary area, nothing is validated.
    	if(primaryAreaInfo != null){
	    	// Fetch the Project Area or Team Area
	    	UUID areaItemUuid = UUID.valueOf(primaryAreaInfo.getAreaItemUuid());
	    	IProcessAreaHandle areaHandle;
	    	// The handle's item type follows the flag, so it must match the stored item for the
	    	// fetch to find it.
	    	if (primaryAreaInfo.isAreaIsTeamArea()){
	    		areaHandle = (IProcessAreaHandle)ITeamArea.ITEM_TYPE.createItemHandle(areaItemUuid, null);
	    	} else {
	    		areaHandle = (IProcessAreaHandle)IProjectArea.ITEM_TYPE.createItemHandle(areaItemUuid, null);
	    	}

	    	IProcessArea processArea = (IProcessArea) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(areaHandle, IRepositoryItemService.COMPLETE);

	    	IServerProcess sourceServerProcess = getServerProcess(processArea);
	    	sourceServerProcess.validateSource(info);
    	}
    }
    
    // This is an unchecked cast: the returned service is assumed to be of the requested type.
    public <T> T getPeerService(Class<T> clazz) {
    	return (T)getService(clazz);
    }
    
    public Set<String> getTemplateIDsForProjectAreaUpdate() throws TeamRepositoryException {
		return ProjectAreaUpdaterRegistry.INSTANCE.getUpdatableTemplateIds();
    }
    
    public IProjectArea[] getUpdateableProjectAreas(IProjectAreaHandle [] projectAreaHandles) throws TeamRepositoryException {
    	ArrayList<IProjectArea> areas = new ArrayList<IProjectArea>();
    	IRepositoryItemService itemService = getPeerService(IRepositoryItemService.class);
    	IItem[] fetchedAreaItems = itemService.fetchItems( projectAreaHandles, IRepositoryItemService.COMPLETE);
    	for( IItem projectArea : fetchedAreaItems) {
    		// Null entries returned by the fetch are skipped, so the result may be shorter than
    		// the input.
    		if (( projectArea != null ) && doIsProjectAreaUpdateable(itemService, (IProjectArea)projectArea)) {
    			areas.add((IProjectArea)projectArea);
    		}
    	}
    	return areas.toArray(new IProjectArea[areas.size()]);
    }

    public Boolean isProjectAreaUpdateable(IProjectAreaHandle projectAreaHandle) throws TeamRepositoryException {
    	IRepositoryItemService itemService = getPeerService(IRepositoryItemService.class);
    	IProjectArea projectArea = (IProjectArea) itemService.fetchItem(projectAreaHandle, IRepositoryItemService.COMPLETE);
    	if (projectArea != null) {
    		return doIsProjectAreaUpdateable(itemService, projectArea);
    	 } 
		return Boolean.FALSE;
    }

    private Boolean doIsProjectAreaUpdateable(IRepositoryItemService itemService, IProjectArea projectArea) throws TeamRepositoryException {
    	IProcessDefinitionHandle processDefinitionHandle = projectArea.getProcessDefinition();
		// A project area without a process definition is never updateable.
		if(processDefinitionHandle == null) {
			return Boolean.FALSE;
		}
		IProcessDefinition processDefinition = (IProcessDefinition) itemService.fetchItem(processDefinitionHandle, IRepositoryItemService.COMPLETE);
		Set<String> updateIds = getTemplateIDsForProjectAreaUpdate();
		for (String id : updateIds) {
			// This is a substring match, not equality, so any process id containing an updatable
			// template id qualifies.
			if((processDefinition != null) && processDefinition.getProcessId().contains(id)) {
				return Boolean.TRUE;
			}
		}
		return Boolean.FALSE;
    }

    // Descriptors are sorted before project areas are grouped under them. Each updater receives a
    // newly built service context for the authenticated contributor.
    public IProjectArea[] updateProjectAreas(IProjectAreaHandle[] areaHandles) throws TeamRepositoryException {

    	IRepositoryItemService itemService = getPeerService(IRepositoryItemService.class);
    	IProjectArea[] areasToUpdate = getProjectAreas(areaHandles, itemService);
		List<IProjectAreaUpdaterDescriptor> descriptors = ProjectAreaUpdaterRegistry.INSTANCE.getDescriptors();
		sortDescriptors(descriptors);
    	Map<IProjectAreaUpdaterDescriptor, List<IProjectArea>> updaterToProjectAreasMap = sortProjectAreasByUpdateDescriptor(areasToUpdate, descriptors);
    	Iterator<IProjectAreaUpdaterDescriptor> updaterIterator = updaterToProjectAreasMap.keySet().iterator();
    	ArrayList<IProjectArea> updatedAreas = new ArrayList<IProjectArea>();

		while (updaterIterator.hasNext()){
			IProjectAreaUpdaterDescriptor updaterDescriptor = updaterIterator.next();
			AbstractProjectAreaUpdater updater = null;
			try {
				updater = updaterDescriptor.getUpdater();
			} catch (CoreException exception){
				getLog().error(Messages.getServerString(Messages.getServerString("ProcessService.CORE_EXCEPTION_ERROR")), exception);
			}
			// An updater that cannot be loaded is logged, and its project areas are left out of
			// the returned list.
			if( updater != null ) {
				List<IProjectArea> projectAreas = updaterToProjectAreasMap.get(updaterDescriptor);
				if(projectAreas != null && projectAreas.size() > 0 ){
					updater.setServiceContext(getProjectAreaUpdateServiceContext());
					updater.update(projectAreas, new NullProgressMonitor());
				}
				updatedAreas.addAll(projectAreas);
			}
		}

		// The updated areas are fetched again so callers get the state saved by the updaters
		// rather than the stale copies.
		return getProjectAreas(updatedAreas.toArray(new IProjectArea[updatedAreas.size()]), itemService);
    }

	// Items that are missing, or that are not project areas, are dropped from the result.
	private IProjectArea[] getProjectAreas(IProjectAreaHandle[] areaHandles, IRepositoryItemService itemService) throws TeamRepositoryException {
		ArrayList<IProjectArea> areas = new ArrayList<IProjectArea>();
		IItem[] items = itemService.fetchItems(areaHandles, IRepositoryItemService.COMPLETE);
		for (IItem item : items) {
			if (item != null & item instanceof IProjectArea) {
				areas.add((IProjectArea) item);
			}
		}
		return areas.toArray(new IProjectArea[areas.size()]);
	}

	private IProjectAreaUpdateServiceContext getProjectAreaUpdateServiceContext() throws TeamRepositoryException {
		IRepositoryItemService itemService = (IRepositoryItemService)getService(IRepositoryItemService.class);
		IContentService contentService = (IContentService)getService(IContentService.class);
		// The context is built around the complete contributor record of the caller who is
		// currently authenticated.
		IContributor contributor = (IContributor) itemService.fetchItem(getAuthenticatedContributor(), IRepositoryItemService.COMPLETE);
		ILicenseService licenseService = (ILicenseService)getService(ILicenseService.class);
		IQueryService queryService = (IQueryService)getService(IQueryService.class);
		return new ProjectAreaUpdateServiceContext(itemService, this, licenseService, contentService, contributor, queryService);
	}
	
	protected Map<IProjectAreaUpdaterDescriptor, List<IProjectArea>> sortProjectAreasByUpdateDescriptor(
			IProjectArea[] areasToUpdate,
			List<IProjectAreaUpdaterDescriptor> descriptors)
			throws TeamRepositoryException {
		// Copied into an ArrayList because the list from Arrays.asList is fixed size, and the
		// remove calls below would throw UnsupportedOperationException on it.
		List<IProjectArea> areasToUpdateList = new ArrayList<IProjectArea>(Arrays.asList(areasToUpdate));
		IRepositoryItemService itemService = (IRepositoryItemService)this.getService((IRepositoryItemService.class));
		String[] templateProperties = new String[]{ "processId" };
		Map<IProjectAreaUpdaterDescriptor, List<IProjectArea>> updaterToProjectAreasMap = new HashMap<IProjectAreaUpdaterDescriptor, List<IProjectArea>>();
		for (IProjectAreaUpdaterDescriptor projectAreaUpdaterDescriptor : descriptors) {
			List<IProjectArea> projectAreasForDescriptor = new ArrayList<IProjectArea>();
			String updaterTemplateId = projectAreaUpdaterDescriptor.getTemplateId();
			for (IProjectArea projectArea : areasToUpdateList) {
				IProcessDefinitionHandle definitionHandle = projectArea.getProcessDefinition();
				if(definitionHandle != null){
					// Fetches only the processId property. The same definition is fetched again
					// for every descriptor still being checked.
					IProcessDefinition definition = (IProcessDefinition)itemService.fetchItem(definitionHandle, templateProperties);
					// This is a substring match, not equality, so an area can match several
					// descriptors, and descriptor order decides which one gets it.
					if (definition.getProcessId().contains(updaterTemplateId))
						projectAreasForDescriptor.add(projectArea);
				}
			}
			// Every descriptor gets an entry, even with an empty list. Areas that no descriptor
			// matched, or that have no process definition, appear in no list.
			updaterToProjectAreasMap.put(projectAreaUpdaterDescriptor, projectAreasForDescriptor);
			for (IProjectArea projectArea : projectAreasForDescriptor) {
				// Removing matched areas means each area goes to the first descriptor in list
				// order whose template id it contains, and is never handed to a later one.
				areasToUpdateList.remove(projectArea);
			}
		}
		return updaterToProjectAreasMap;
	}
	
	protected void sortDescriptors(List<IProjectAreaUpdaterDescriptor> descriptors) {
		// Sorts in place in descending template id order, which puts an id before any id that is
		// its prefix. For example, "x.y.z" sorts before "x.y", so under the first-match rule the
		// longer id claims an area whose process id contains both.
		Collections.sort(descriptors, new Comparator<IProjectAreaUpdaterDescriptor>(){

			public int compare(IProjectAreaUpdaterDescriptor o1,
					IProjectAreaUpdaterDescriptor o2) {
				String templateId1 = o1.getTemplateId();
				String templateId2 = o2.getTemplateId();
				int ascendingCompareResult = templateId1.compareTo(templateId2);						
				if (ascendingCompareResult < 0) return 1;
				if (ascendingCompareResult > 0) return -1;
				return 0;
			}
		
		});
	}

	/**
	 * Returns every project area whose process provider is the given area, fetched complete. The
	 * result is an empty array, never null, when none match.
	 */
	public IProjectArea[] findProjectAreasUsingProcessProvider(IProjectAreaHandle processProviderHandle) throws TeamRepositoryException {
		BaseProjectAreaQueryModel.ProjectAreaQueryModel model = BaseProjectAreaQueryModel.ProjectAreaQueryModel.ROOT;
		IItemQuery itemQuery = IItemQuery.FACTORY.newInstance(model);
		itemQuery.filter(model.projectArea().internalProcessProvider().itemId()._eq(itemQuery.newUUIDArg()));
		IQueryService queryService = this.getPeerService(IQueryService.class);
		// Results are fetched 100 handles at a time. Later pages are read with the query token and
		// the next start position.
		int pageSize = 100;
		IItemQueryPage queryPage = queryService.queryItems(itemQuery, new Object[] { processProviderHandle.getItemId() }, pageSize);
		List projectAreas = new ArrayList();
		if (queryPage.getResultSize() > 0) {
			IRepositoryItemService service = this.getPeerService(IRepositoryItemService.class);
			List handles = queryPage.getItemHandles();
			IItemServiceIterator areaIterator = ItemServiceIteratorFactory.INSTANCE.createFetchItemsIterator(service, (IItemHandle[]) handles
					.toArray(new IItemHandle[handles.size()]), IRepositoryItemService.COMPLETE);
			while (areaIterator.hasNext()) {
				projectAreas.add(areaIterator.next());
			}
			while (queryPage.hasNext()) {
				queryPage = (IItemQueryPage) ((IQueryService) getService(IQueryService.class)).fetchPage(queryPage.getToken(), queryPage.getNextStartPosition(), pageSize);
				handles = queryPage.getItemHandles();
				areaIterator = ItemServiceIteratorFactory.INSTANCE.createFetchItemsIterator(service, (IItemHandle[]) handles
						.toArray(new IItemHandle[handles.size()]), IRepositoryItemService.COMPLETE);
				while (areaIterator.hasNext()) {
					projectAreas.add(areaIterator.next());
				}
			}
		}
		// The array cast relies on every fetched item being a project area, which the query model
		// ensures.
		return (IProjectArea[]) projectAreas.toArray(new IProjectArea[projectAreas.size()]);
	}
	
	public IProjectArea[] getAllProcessProviders() throws TeamRepositoryException {
		BaseProjectAreaQueryModel.ProjectAreaQueryModel model = BaseProjectAreaQueryModel.ProjectAreaQueryModel.ROOT;
		IItemQuery itemQuery = IItemQuery.FACTORY.newInstance(model);
		// Only unarchived areas that are process providers are returned.
		itemQuery.filter(model.projectArea().archived()._eq(false)._and(model.projectArea().internalIsProcessProvider()._eq(true)));
		IQueryService queryService = this.getPeerService(IQueryService.class);
		int pageSize = 100;
		IItemQueryPage queryPage = queryService.queryItems(itemQuery, IQueryService.EMPTY_PARAMETERS, pageSize);
		List projectAreas = new ArrayList();
		if (queryPage.getResultSize() > 0) {
			IRepositoryItemService service = this.getPeerService(IRepositoryItemService.class);
			List handles = queryPage.getItemHandles();
			IItemServiceIterator areaIterator = ItemServiceIteratorFactory.INSTANCE.createFetchItemsIterator(service, (IItemHandle[]) handles
					.toArray(new IItemHandle[handles.size()]), IRepositoryItemService.COMPLETE);
			while (areaIterator.hasNext()) {
				projectAreas.add(areaIterator.next());
			}
			while (queryPage.hasNext()) {
				queryPage = (IItemQueryPage) ((IQueryService) getService(IQueryService.class)).fetchPage(queryPage.getToken(), queryPage.getNextStartPosition(), pageSize);
				handles = queryPage.getItemHandles();
				areaIterator = ItemServiceIteratorFactory.INSTANCE.createFetchItemsIterator(service, (IItemHandle[]) handles
						.toArray(new IItemHandle[handles.size()]), IRepositoryItemService.COMPLETE);
				while (areaIterator.hasNext()) {
					projectAreas.add(areaIterator.next());
				}
			}
		}
		return (IProjectArea[]) projectAreas.toArray(new IProjectArea[projectAreas.size()]);
	}
	
	/**
	 * A project area handle is turned into a URI without a fetch. Any other handle is fetched and
	 * cast to a team area, and its URI is built under its project area.
	 */
	public String getURIForProcessArea(IProcessAreaHandle processArea) throws TeamRepositoryException{
		if(processArea == null)
			throw new IllegalArgumentException("processArea must not be null");
		if(processArea instanceof IProjectAreaHandle){
			return PublicProcessAreaURIHelper.makeProjectAreasURI(((IProjectAreaHandle) processArea), this);
		}
		ITeamArea teamArea = (ITeamArea) ((IRepositoryItemService)getService(IRepositoryItemService.class)).fetchItem(processArea, IRepositoryItemService.COMPLETE);
		return PublicProcessAreaURIHelper.makeTeamAreasURI(teamArea.getProjectArea(), teamArea, this);
	}
	
	public String getFixedURIForProcessArea(IProcessAreaHandle processArea) throws TeamRepositoryException{
		if(processArea == null)
			throw new IllegalArgumentException("processArea must not be null");
		if(processArea instanceof IProjectAreaHandle){
			return PublicProcessAreaURIHelper.makeProjectAreasURI(((IProjectAreaHandle) processArea), this);
		}
		ITeamArea teamArea = (ITeamArea) ((IRepositoryItemService)getService(IRepositoryItemService.class)).fetchItem(processArea, IRepositoryItemService.COMPLETE);
		// Unlike getURIForProcessArea, a team area gets its short resource URL here.
		return TeamAreaResource.getShortResourceURLForTeamAreaHandle(teamArea, this);
	}
	
	/**
	 * Posts an RDF/XML notification about a saved project area to each internal friend whose id
	 * equals the area's owning application key. This only happens when that key is set and
	 * registered as an application.
	 */
	private void notifyFrontingAppEventService(IProjectArea savedProjectArea) throws TeamRepositoryException{
		String owningApplicationKey = savedProjectArea.getOwningApplicationKey();
		IApplicationContextService appContextService =  (IApplicationContextService) getService(IApplicationContextService.class);
		if (owningApplicationKey != null && appContextService.isRegisteredApplication(owningApplicationKey)) {
			List<IFriend> friends = null;
			FriendsConfig friendsConfig = FriendsConfig.getFriendsConfig();
			if(friendsConfig != null) {
				friends = friendsConfig.getFriends(true);
			}
			if(friends != null && friends.size() > 0) {
				for (int i = 0; i < friends.size(); i++) {
					IFriend friend = friends.get(i);
					if(friend.isInternal()) {
						if (owningApplicationKey.equals(friend.getId())) {
							try {
								RootServicesUtil friendRootServicesUtil = RootServicesUtil.instance(friend.getRootServicesLocation().toString());
								String projectAreaInitServiceURL = friendRootServicesUtil.getService("http://galbenia.net/xmlns/prod/jazz/process/1.0/", "projectAreaInitService");
								
								
								ProjectAreaNotificationRepresentation projectAreaNotificationRep = getProjectAreaNotificationRep(savedProjectArea);
								if(projectAreaInitServiceURL != null && projectAreaNotificationRep != null){
									
									IAuthenticatingClientService clientService = (IAuthenticatingClientService) getService(IAuthenticatingClientService.class);
									
									HttpPost request = new HttpPost(projectAreaInitServiceURL);
									URI uri = request.getURI();
									StringEntity entity = new StringEntity(projectAreaNotificationRep.toXmlString(), "UTF-8");
									request.setEntity(entity);
									request.addHeader("Content-Type", "application/rdf+xml");
									
									// If the URL has no explicit port, getPort is -1, which
									// HttpHost takes as the scheme's default port.
									HttpHost host = new HttpHost(uri.getHost(), uri.getPort(), uri.getScheme());
									IClientResponse clientResponse = clientService.sendWithResponse(host, request, true);
									clientResponse.close();
									// After a successful post, go on to any further internal
									// friend with the same id. The response status is not checked
									// before closing.
									continue;
								}
								// Reached when the friend has no init service URL or no
								// notification can be built. This ends the whole method, so
								// friends later in the list are not notified.
								return;
							} catch (TeamRepositoryException e) {
								// Service lookup, HTTP and I/O failures are all rethrown as one
								// message that carries the project area's UUID.
								throw new TeamRepositoryException(NLS.bind(Messages.getClientString("ProcessService.215"), savedProjectArea.getItemId().getUuidValue()) ,e);
							} catch (JfsHttpException e) {
								throw new TeamRepositoryException(NLS.bind(Messages.getClientString("ProcessService.215"), savedProjectArea.getItemId().getUuidValue()) ,e);
							} catch (IOException e) {
								throw new TeamRepositoryException(NLS.bind(Messages.getClientString("ProcessService.215"), savedProjectArea.getItemId().getUuidValue()) ,e);
							} 
						}
					}
				}
			}
		}
	}
	
	private ProjectAreaNotificationRepresentation getProjectAreaNotificationRep(IProjectArea projectArea) throws TeamRepositoryException{
		ProjectAreaNotificationRepresentation projectAreaNotificationRep = new ProjectAreaNotificationRepresentation();
		// A null area yields null, and the caller then skips the post.
		if(projectArea == null) return null;
		if(projectArea.getProcessDefinition() != null){
			projectAreaNotificationRep.processTemplateID = projectArea.getProcessDefinition().getItemId().getUuidValue();
		}else{
			// An area without its own definition takes its process from a provider, so the
			// provider is fetched and described in a nested element instead.
			IProjectAreaHandle providerHandle = ((ProjectArea)projectArea).getProcessProvider();
			IRepositoryItemService repoItemService = ((IRepositoryItemService) getService(IRepositoryItemService.class));
			
			IProjectArea provider = (IProjectArea)repoItemService.fetchItem(providerHandle, IRepositoryItemService.COMPLETE).getWorkingCopy();
			
			projectAreaNotificationRep.processProvider = getProcessProviderRep(provider);
		}		
		
		projectAreaNotificationRep.url = getURIForProcessArea((IProcessAreaHandle)projectArea.getItemHandle());
		
		return projectAreaNotificationRep;
	}
	
	private ProjectAreaNotificationRepresentation.ProcessProvider getProcessProviderRep(IProjectArea projectArea) throws TeamRepositoryException{
		ProjectAreaNotificationRepresentation.ProcessProvider processProvider = new ProjectAreaNotificationRepresentation.ProcessProvider();
		if(projectArea == null) return null;
		if(projectArea.getProcessDefinition() != null){
			// Here the template ID is the provider area's own UUID, while the project area
			// notification uses its process definition's UUID.
			processProvider.processTemplateID = projectArea.getItemId().getUuidValue();
		}		
		
		processProvider.url = getURIForProcessArea((IProcessAreaHandle)projectArea.getItemHandle());
		
		return processProvider;
	}
	
	public String generateEmailSubjectAndBody(String processAreaId, String repositoryUrl) throws TeamRepositoryException {
		// Passes no invitees, so no single contributor is resolved for the variables.
		return generateEmailSubjectAndBodyWithInvitees(processAreaId, repositoryUrl, null);
	}

	public String generateEmailSubjectAndBodyWithInvitees(String processAreaId, String repositoryUrl, String[] invitees) throws TeamRepositoryException {
	    IProjectArea projectArea = null;
	    IProcessArea processArea = null;
	    boolean copySelf = true;

	    try {	    	
	    	IProjectAreaHandle projectAreaHandle = (IProjectAreaHandle)IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(processAreaId), null);
	    	
	    	// The id may name a project area or a team area. It is tried as a project area first,
	    	// and either a type mismatch (ClassCastException) or a missing item makes it retry as
	    	// a team area.
	    	processArea = (IProjectArea)((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(projectAreaHandle, IRepositoryItemService.COMPLETE);
	    	projectArea = (IProjectArea)processArea;
	    	
	    } catch(java.lang.ClassCastException e) {
	    	ITeamAreaHandle teamAreaHandle = (ITeamAreaHandle)ITeamArea.ITEM_TYPE.createItemHandle(UUID.valueOf(processAreaId), null);
	    		
	    	processArea = (ITeamArea)((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(teamAreaHandle, IRepositoryItemService.COMPLETE);
	    	// For a team area, the invitation settings still come from its owning project area, so
	    	// that area is fetched as well.
	    	projectArea = (IProjectArea)((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(processArea.getProjectArea(), IRepositoryItemService.COMPLETE);    		
	    }  catch(ItemNotFoundException e) {
	    			    	
	    	ITeamAreaHandle teamAreaHandle = (ITeamAreaHandle)ITeamArea.ITEM_TYPE.createItemHandle(UUID.valueOf(processAreaId), null);
	    	
	    	processArea = (ITeamArea)((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(teamAreaHandle, IRepositoryItemService.COMPLETE);
	    	projectArea = (IProjectArea)((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(processArea.getProjectArea(), IRepositoryItemService.COMPLETE);    		
	    	
	    }
	    // get the team invitation settings of the project area
	    ConfigurationDataElement configurationData = (ConfigurationDataElement)(Object)getServerProcess(projectArea).getProjectConfigurationData("com.ibm.team.process.service.configurationData.teamInvitation");

	    if(configurationData != null){
		    // with exactly one invitee, resolve the contributor so the variables can refer to that user
		    IContributor singleUser = null;
			if (invitees != null && invitees.length == 1) {
				IContributorHandle contributorHandler = (IContributorHandle)IContributor.ITEM_TYPE.createItemHandle(UUID.valueOf(invitees[0]), null);
				singleUser = (IContributor)((IRepositoryItemService) this.getService(IRepositoryItemService.class)).fetchItem(contributorHandler, IRepositoryItemService.COMPLETE);
			}			
		    	
				String emailSubject = null;
				String emailBody = null;
				
				// get the data element children from the settings
		    	List children = configurationData.getChildElements();
		    	JSONObject jsonOject = new JSONObject();
		    				    			    	
		    	Iterator iter = children.iterator();
		    	// If an element name appears more than once, the last one wins.
		    	while(iter.hasNext()){
		    		ProcessConfigurationElement element = (ProcessConfigurationElement) iter.next();
		    		if(element.getName().equals("emailSubject")){
		    			// replace the predefined variables with their values
		    			emailSubject = TeamInvitationPredefinedVariablesUtil.replaceVariableKeysWithValues(element.getAttribute("value"), repositoryUrl, projectArea, processArea, singleUser); //$NON-NLS-1$
		    		}else if(element.getName().equals("emailBody")){
		    			// replace the predefined variables with their values
		    			emailBody = TeamInvitationPredefinedVariablesUtil.replaceVariableKeysWithValues(element.getAttribute("value"), repositoryUrl, projectArea, processArea, singleUser); //$NON-NLS-1$
		    		}else if(element.getName().equals("copySelf")){
		    			// Defaults to true when there is no copySelf element. parseBoolean gives
		    			// false for a null value or any text other than "true" in any case.
		    			copySelf = Boolean.parseBoolean(element.getAttribute("value")); //$NON-NLS-1$		    			
		    		}
		    	}    	
		    	
		    	// Whitespace-only text counts as missing, so it is replaced by the default text
		    	// and flagged.
		    	if(emailSubject != null && emailSubject.trim().length() > 0){
		    		// valid setting
		    		jsonOject.put("emailSubject", emailSubject);
		    	}else{
		    		// invalid setting, return a default subject with an invalid flag
		    		jsonOject.put("emailSubject", Messages.getClientString("ProcessService.216"));
		    		jsonOject.put("invalidEmailSubject", true);
		    	}
		    	
		    	if(emailBody != null && emailBody.trim().length() > 0){
		    		// valid setting
		    		jsonOject.put("emailBody", emailBody);
		    	}else{
		    		// invalid setting, return a default body with an invalid flag
		    		jsonOject.put("emailBody", Messages.getClientString("ProcessService.217"));
		    		jsonOject.put("invalidEmailBody", true);
		    	}
		    		    	
		    	// The JSON always has emailSubject, emailBody, copySelf and
		    	// includeEclipseConnection. The invalid flags are present only when true.
		    	jsonOject.put("copySelf", copySelf);
		    	
		    	jsonOject.put("includeEclipseConnection", this.isEclipseClientConnectionEnabled());
		    	
		    	return jsonOject.toString();
	    }else{
	    	// no team invitation settings, fall back to the generated invitation
	    	return this.getTeamInvitationFromGenerator(processArea, true);
	    }
	
	}

	/**
	 * Returns invitation settings as a JSON string. A contributed generator wins; otherwise the
	 * built-in subject and body are used.
	 */
	public String getTeamInvitationFromGenerator(IProcessArea processArea,
			boolean isReplaceVariables) throws TeamRepositoryException {
		ITeamInvitationGenerator generator = loadTeamInvitationGenerator();
		if (generator != null) {
			String emailBody = generator.generateEmailBody(processArea, getTeamRepositoryURL());
			String emailSubject = generator.generateEmailSubject(processArea, getTeamRepositoryURL());

			JSONObject object = new JSONObject();

			// A blank or missing subject falls back to the default text, and the "invalid" flag
			// tells the client the generator gave nothing usable.
			if (emailSubject == null || emailSubject.trim().length() <= 0) {
				// If the generator doesn't define what email message to send, use default one instead.
				object.put("emailSubject", Messages.getClientString("ProcessService.216"));
				object.put("invalidEmailSubject", true);
			} else {
				object.put("emailSubject", emailSubject);
			}

			if (emailBody == null || emailBody.trim().length() <= 0) {
				// If the generator doesn't define what email message to send, use default one instead.
				object.put("emailBody", Messages.getClientString("ProcessService.217"));
				object.put("invalidEmailBody", true);
			} else {
				object.put("emailBody", emailBody);
			}

			object.put("copySelf", true);

			boolean enableEclipseClientConnection = isEclipseClientConnectionEnabled();
			object.put("includeEclipseConnection", enableEclipseClientConnection);

			return object.toString();

		}

		// The dashboard URL needs the project area, so a team area's owning project area is
		// fetched in full.
		IProjectArea projectArea = null;
		if (processArea instanceof IProjectArea) {
			projectArea = (IProjectArea) processArea;
		} else {
			IRepositoryItemService itemService = (IRepositoryItemService)getService(IRepositoryItemService.class);
			projectArea = (IProjectArea)itemService.fetchItem(processArea.getProjectArea(), IRepositoryItemService.COMPLETE);
		}

		// Default implementation.
		JSONObject object = new JSONObject();
		// When variables are not replaced, the placeholder text from
		// TeamInvitationPredefinedVariablesUtil goes into the message instead of the real name.
		String teamAreaNameSubstitution = isReplaceVariables ? processArea.getName()
		        : TeamInvitationPredefinedVariablesUtil.getVariableSubstitutedString("teamAreaName"); //$NON-NLS-1$

		String projectAreaDashboardUrlSubstitution = isReplaceVariables ? PublicProcessAreaURIHelper.constructProjectAreaDashboardURI(getTeamRepositoryURL(),
				projectArea) : TeamInvitationPredefinedVariablesUtil
				.getVariableSubstitutedString("projectAreaDashboardUrl"); //$NON-NLS-1$

		object.put("emailSubject", NLS
				.bind(
						Messages
								.getClientString("ProcessService.230"), teamAreaNameSubstitution)); //$NON-NLS-1$
		object.put("emailBody", NLS
				.bind(
						Messages
								.getClientString("ProcessService.231"), teamAreaNameSubstitution, projectAreaDashboardUrlSubstitution)); //$NON-NLS-1$

		object.put("copySelf", true);

		boolean enableEclipseClientConnection = isEclipseClientConnectionEnabled();
		object.put("includeEclipseConnection", enableEclipseClientConnection);

		return object.toString();
	}

	/**
	 * Returns null when there is no contribution, when the element is not named "generator", or
	 * when the class cannot be created; the caller then uses the default invitation.
	 */
	private ITeamInvitationGenerator loadTeamInvitationGenerator()
			throws TeamRepositoryException {
		ITeamInvitationGenerator generator = null;

		IExtensionPoint extensionPoint = Platform.getExtensionRegistry()
				.getExtensionPoint("com.ibm.team.process.service", //$NON-NLS-1$
						"teamInvitationGenerator"); //$NON-NLS-1$
		IConfigurationElement[] configurationElements = extensionPoint
				.getConfigurationElements();

		if (configurationElements != null && configurationElements.length > 0) {
			// Only one generator may be contributed; two or more fail the request instead of
			// picking one.
			if (configurationElements.length > 1) {
				throw new TeamRepositoryException(NLS
						.bind(
								Messages
										.getClientString("ProcessService.218"), //$NON-NLS-1$
								Integer.valueOf(configurationElements.length)));
			}

			for (int i = 0; i < configurationElements.length; i++) {
				IConfigurationElement configurationElement = configurationElements[i];
				if ("generator".equals(configurationElement.getName())) { //$NON-NLS-1$
					try {
						generator = (ITeamInvitationGenerator) configurationElement
								.createExecutableExtension("class");//$NON-NLS-1$
					} catch (CoreException e) {
						// A failed instantiation is logged, not thrown, so the invitation still
						// falls back to the default.
						ProcessServicePlugin
								.getDefault()
								.getLog()
								.log(
										new Status(
												Status.ERROR,
												"com.ibm.team.process.service",//$NON-NLS-1$
												Messages
														.getClientString("ProcessService.218"), //$NON-NLS-1$
												e));
					}
				}
			}
		} else {
			return null;
		}

		return generator;
	}

	/**
	 * Enabled when the property is unset. When it is set, only "true" in any letter case enables
	 * it; any other value disables it.
	 */
	public Boolean isOslcCoreEnabled() {
		String flag = System.getProperty("com.ibm.team.process.oslc.core.enabled"); //$NON-NLS-1$
		if (flag != null) {
			return Boolean.valueOf(flag);
		} else {
			return Boolean.TRUE;
		}
	}

    public boolean isMailerServiceEnabled()
    {
        IMailerService mailerService = (IMailerService) getService(IMailerService.class);
        if (mailerService != null && mailerService.isMailEnabled())
        {
            return true;
        }
        return false;
    }

	public ITeamArea enableTeamAreaReadAccessContext(ITeamAreaHandle teamAreaHandle, String client) throws TeamRepositoryException {
		IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
		ProcessAreaContextUpdater contextUpdater = new ProcessAreaContextUpdater(this, itemService);
		return contextUpdater.enableTeamAreaContext(teamAreaHandle, client);
	}

	public ITeamArea disableTeamAreaReadAccessContext(ITeamAreaHandle teamAreaHandle, String client) throws TeamRepositoryException {
		IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
		ProcessAreaContextUpdater contextUpdater = new ProcessAreaContextUpdater(this, itemService);
		return contextUpdater.disableTeamAreaContext(teamAreaHandle, client);
	}

	public boolean isTeamAreaReadAccessContextEnabled(ITeamAreaHandle teamAreaHandle, String client) throws TeamRepositoryException {
		IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
		TeamArea teamArea = (TeamArea) itemService.fetchItem(teamAreaHandle, IRepositoryItemService.COMPLETE);
		// Both must hold: the team area has a sub-hierarchy read context and this client is
		// registered on it.
		if (teamArea.getContextId(IAccessGroup.ReadAccessContextType.SUB_HIERARCHY) != null && teamArea.hasReadAccessContextClient(client)) {
			return true;
		}
		return false;
	}

	@Override
	public IObjectsResponse unarchiveProcessItem(final IProcessItem processItem) throws TeamRepositoryException {
		return (IObjectsResponse)runInTransaction(false, new ITransactionRunnable() {
			@Override
			public Object run() throws TeamRepositoryException {
				return doUnarchiveProcessItem(processItem);
			}
		});
	}


	/**
	 * Each update helper adds the items it changes to itemsToSave. A process item of any other
	 * type leads to saving an empty array.
	 */
	protected Object doUnarchiveProcessItem(IProcessItem processItem) throws TeamRepositoryException,
			ProcessDataValidationException {
		ItemHandleAwareHashSet itemsToSave = new ItemHandleAwareHashSet();
		if(processItem instanceof IProcessArea) {
			updateProcessAreaIsArchived(false, (IProcessArea) processItem, itemsToSave);
		} else if(processItem instanceof IDevelopmentLine) {
			updateDevelopmentLineIsArchived(false, (IDevelopmentLine) processItem, itemsToSave);
		} else if(processItem instanceof IIteration) {
			updateIterationIsArchived(false, (IIteration) processItem, itemsToSave);
		} else if(processItem instanceof IIterationType){
			// The iteration type is passed as its handle.
			updateIterationTypeIsArchived(false, (IIterationTypeHandle) processItem, itemsToSave);
		}

		IItemsResponse saveResponse = saveProcessItems((IProcessItem[]) itemsToSave.toArray(new IProcessItem[itemsToSave.size()]));
		IItemChangeReport changeReport = ProcessCommon.createItemChangeReport();
		changeReport.addUpdated(saveResponse.getClientItems());
		IObjectsResponse response = ProcessCommon.createObjectsResponse();
		response.setClientObjects(new Object[] { changeReport });
		response.setOperationReport(saveResponse.getOperationReport());

		return response;
	}

	public IContributor[] fetchMembersSortedByUserName(IProcessArea processArea,
			int maximumMembers) throws TeamRepositoryException {
		// Allowed range is 0 to 512; 512 is also the page size below, so one page holds every row.
		if (maximumMembers > 512) {
			//Paging not supported
			throw new IllegalArgumentException(NLS
					.bind("maximumMembers cannot be greater than {0}",
							Integer.valueOf(512)));
		}

		if (maximumMembers < 0) {
			throw new IllegalArgumentException("maximumMembers cannot be less than 0");
		}

		BaseProcessAreaQueryModel.ProcessAreaQueryModel model = BaseProcessAreaQueryModel.ProcessAreaQueryModel.ROOT;
		IDataQuery query = (IDataQuery) IDataQuery.FACTORY.newInstance(model);
		query.filter(model.itemId()._eq(query.newUUIDArg()));
		query.select(model.contributors().itemId());
		// Rows come back ordered by contributor name under the locale's collation; column 0 is the
		// contributor item id.
		query.orderByAscUsingLocale(model.contributors().name());
		query.setResultLimit(maximumMembers);

		IQueryService queryService = (IQueryService) getService(IQueryService.class);
		IDataQueryPage dataQueryPage = queryService.queryData(query, new Object[] {processArea.getItemId()}, 512);

		int size = dataQueryPage.getSize();

		ArrayList uuids = new ArrayList();
		for (int i = 0; i < size; i++) {
			String uuid = dataQueryPage.getRow(i).getString(0);
			uuids.add(IContributor.ITEM_TYPE.createItemHandle(UUID.valueOf(uuid), null));
		}

		IRepositoryItemService itemService = (IRepositoryItemService)getService(IRepositoryItemService.class);

		IItemHandle[] items = itemService.fetchItems((IItemHandle[]) uuids.toArray(new IItemHandle[uuids.size()]), IRepositoryItemService.COMPLETE);
		IContributor[] returnValue = new IContributor[items.length];
		// arraycopy checks each element against the IContributor[] type, so any fetched item of
		// another type would throw ArrayStoreException.
		System.arraycopy(items, 0, returnValue, 0, items.length);
		return returnValue;
	}

	private RemoteEnterpriseProcessUpdater getRemoteEnterpriseProcessUpdater() {
		return new RemoteEnterpriseProcessUpdater(getServiceContext());
	}

	private void updateRemoteProcessConsumers(IProcessItem[] savedItems, List<IProcessItem> previousItems) throws TeamRepositoryException {
		List<RemoteEnterpriseProcessUpdater.ProcessPushArgs> argsList = getRemoteEnterpriseProcessUpdater().
				getProcessPushArgs(savedItems, previousItems);
		for (RemoteEnterpriseProcessUpdater.ProcessPushArgs args: argsList) {
			// Each push runs only after the outermost transaction ends, so remote consumers are
			// not told about changes inside an open transaction.
			getTransactionService().executeTaskAfterCurrentOutermostTransaction("com.ibm.team.process", //$NON-NLS-1$
					"RemoteProcessProviderChangeTask", args.toTaskParameters()); //$NON-NLS-1$
		}
	}

	@Override
	public void updateRecentlyChangedProjectAreasGlobalCache(
			IProjectArea[] changedProjectAreas) throws TeamRepositoryException {
		// Up to five calls with a 500 ms pause between them, repeated only while the inner update
		// returns false.
		int retryCount = 0;
		while (retryCount < MAX_TIMES_TRY_TO_UPDATE_GLOBAL_CACHE) {
			if (doUpdateRecentlyChangedProjectAreasInGlobalCache(changedProjectAreas)) {
				return;
			}
			else {
				retryCount++;
			}
			try{
				Thread.sleep(INTERVAL_TRY_TO_UPDATE_GLOBAL_CACHE);
			}catch (Exception e) {
				// just ignore
			}
		}
	}

	@Override
	public void updateRecentlyChangedProjectAreasGlobalCacheExtended(
			IProjectArea[] changedProjectAreas) throws TeamRepositoryException
	{
		int retryCount = 0;
		while (retryCount < MAX_TIMES_TRY_TO_UPDATE_GLOBAL_CACHE) {
			if (doUpdateRecentlyChangedProjectAreasInGlobalCacheExtended(changedProjectAreas)) {
				return;
			}
			else {
				retryCount++;
			}
			try{
				Thread.sleep(INTERVAL_TRY_TO_UPDATE_GLOBAL_CACHE);
			}catch (Exception e) {
				// just ignore
			}
		}
	}

	private boolean doUpdateRecentlyChangedProjectAreasInGlobalCache(
			IProjectArea[] changedProjectAreas) throws TeamRepositoryException {
		// Null or empty input leaves the cache untouched and counts as success.
		if (changedProjectAreas == null || changedProjectAreas.length == 0) {
			return true;
		}

		int retryCount = 0;
		ArrayList<String> oldProjectStateList = null;
		ArrayList<String> newProjectStateList = null;
		// Each pass re-reads the shared list and rebuilds it from scratch, so a retried
		// compareAndSet never works from a stale snapshot. There are at most five compareAndSet
		// attempts.
		do {
			oldProjectStateList = fGlobalCacheForRecentlyChangedProjects.get();
			newProjectStateList = new ArrayList<String>();

			// One timestamp per pass, so every project in a batch gets the same modified time.
			long currentTime = ((ITimeService) getService(ITimeService.class))
					.getCurrentTimeMillis();
			HashSet<String> existingProjects = new HashSet<String>();
			for (int i = 0; i < changedProjectAreas.length; i++) {
				IProjectArea projectArea = changedProjectAreas[i];
				String projectUUID = projectArea.getItemId().getUuidValue();
				// A missing state id is written as the literal text "null", so the entry still has
				// three fields.
				String stateUUID = projectArea.getStateId() == null ? "null"
						: projectArea.getStateId().getUuidValue();
				String value = projectUUID + "|" + stateUUID + "|"
						+ currentTime;
				existingProjects.add(projectUUID);
				newProjectStateList.add(value);
			}

			// Old entries are kept only for projects not in this batch, so each project keeps one
			// entry. If the input itself holds the same project twice, both new entries are added.
			if (oldProjectStateList != null) {
				for (int i = 0; i < oldProjectStateList.size(); i++) {
					String value = oldProjectStateList.get(i);
					// The project id is everything before the first "|", e.g. "a1|s9|5000" gives
					// "a1".
					String projectUUID = value.substring(0,
							value.indexOf("|"));
					if (!existingProjects.contains(projectUUID)) {
						newProjectStateList.add(value);
					}
				}
			}

		} while (retryCount++ < 5
				&& !fGlobalCacheForRecentlyChangedProjects.compareAndSet(
						oldProjectStateList, newProjectStateList));

		return true;
	}

	private boolean doUpdateRecentlyChangedProjectAreasInGlobalCacheExtended(
			IProjectArea[] changedProjectAreas) throws TeamRepositoryException
	{
		if (changedProjectAreas == null || changedProjectAreas.length == 0) {
			return true;
		}

		int retryCount = 0;
		HashMap<String, String> oldCacheState = null;
		HashMap<String, String> newCacheState = null;
		do {
			oldCacheState = fGlobalCacheForRecentlyChangedProjectsExtended.get();
			// The map is copied, never changed in place, so compareAndSet still compares against
			// the value read above.
			newCacheState = oldCacheState == null ? new HashMap<String, String>() : new HashMap<String, String>(oldCacheState);

			long currentTime = ((ITimeService) getService(ITimeService.class)).getCurrentTimeMillis();

			for (int i = 0; i < changedProjectAreas.length; i++) {
				IProjectArea projectArea = changedProjectAreas[i];
				String projectUUID = projectArea.getItemId().getUuidValue();
				String stateUUID = projectArea.getStateId() == null ? "null"
						: projectArea.getStateId().getUuidValue();
				String value = stateUUID + "|" + currentTime;
				newCacheState.put(projectUUID, value);
			}
		} while (retryCount++ < 5
				&& !fGlobalCacheForRecentlyChangedProjectsExtended.compareAndSet(oldCacheState, newCacheState));

		return true;
	}

	/**
	 * The caller's map is read and updated. It must be non-null and writable whenever the cache is
	 * not empty, and after the call it holds the cached state, so a repeat call reports only newer
	 * changes.
	 */
	@Override
	public IProjectAreaHandle[] getRecentlyChangedProjectAreas(Map<String, String> localProjectAreaStateMap)
	throws TeamRepositoryException
	{
		ArrayList<String> projectStateList = fGlobalCacheForRecentlyChangedProjects.get();
		if (projectStateList == null || projectStateList.size() == 0) {
			return new IProjectAreaHandle[0];
		}

		ArrayList<IProjectAreaHandle> changedProjecAreas = new ArrayList<IProjectAreaHandle>();
		for (int i = 0; i < projectStateList.size(); i++) {
			String value = projectStateList.get(i);
			String projectItemId = value.substring(0, value.indexOf("|"));
			// Compared value is state plus time, e.g. "s9|5000"; a new timestamp with the same
			// state still counts as a change.
			String projectStateIdWithModifiedTime = value.substring(value.indexOf("|") + 1);
			String locallProjectStateIdWithModifiedTime = localProjectAreaStateMap.get(projectItemId);

			if (locallProjectStateIdWithModifiedTime == null ||
					!projectStateIdWithModifiedTime.equals(locallProjectStateIdWithModifiedTime)) {
				changedProjecAreas.add((IProjectAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(projectItemId), null));
				localProjectAreaStateMap.put(projectItemId, projectStateIdWithModifiedTime);
			}
		}

		return changedProjecAreas.toArray(new IProjectAreaHandle[0]);
	}

	@Override
	public IProjectAreaHandle[] getRecentlyChangedProjectAreasExtended(Map<String, String> localProjectAreaStateMap)
	throws TeamRepositoryException
	{
		// Same contract as getRecentlyChangedProjectAreas, but reading the map-based cache whose
		// values already lack the project id.
		HashMap<String, String> cache = fGlobalCacheForRecentlyChangedProjectsExtended.get();
		if (cache == null || cache.size() == 0) {
			return new IProjectAreaHandle[0];
		}
		ArrayList<IProjectAreaHandle> changedProjectAreas = new ArrayList<IProjectAreaHandle>();
		Iterator<Map.Entry<String, String>> i = cache.entrySet().iterator();
		while (i.hasNext()) {
			Map.Entry<String, String> e = i.next();
			String projectItemId = e.getKey();
			String projectStateIdWithModifiedTime = e.getValue();
			String locallProjectStateIdWithModifiedTime = localProjectAreaStateMap
					.get(projectItemId);

			if (locallProjectStateIdWithModifiedTime == null
					|| !projectStateIdWithModifiedTime
							.equals(locallProjectStateIdWithModifiedTime))
			{
				changedProjectAreas.add((IProjectAreaHandle) IProjectArea.ITEM_TYPE
						.createItemHandle(UUID.valueOf(projectItemId), null));
				localProjectAreaStateMap.put(projectItemId, projectStateIdWithModifiedTime);
			}
		}
		return changedProjectAreas.toArray(new IProjectAreaHandle[0]);
	}

	/**
	 * Retries only when compareAndSet in the inner method fails, at most five times and 500 ms
	 * apart.
	 */
	@Override
	public void cleanRecentlyChangedProjectAreasGlobalCache(long maxTimeMillis) throws TeamRepositoryException {
		int retryCount = 0;
		while (retryCount < MAX_TIMES_TRY_TO_UPDATE_GLOBAL_CACHE) {
			if (doCleanRecentlyChangedProjectAreasGlobalCache(maxTimeMillis)) {
				return;
			}
			else {
				retryCount++;
			}
			try{
				Thread.sleep(INTERVAL_TRY_TO_UPDATE_GLOBAL_CACHE);
			}catch (Exception e) {
				// just ignore
			}
		}
	}

	private boolean doCleanRecentlyChangedProjectAreasGlobalCache(long maxTimeMillis) throws TeamRepositoryException {
		ArrayList<String> oldProjectStateList = fGlobalCacheForRecentlyChangedProjects.get();
		// Nothing cached means nothing to clean.
		if (oldProjectStateList == null || oldProjectStateList.size() == 0) {
			return true;
		}

		// The list is copied so entries can be removed without changing the list other nodes may
		// still compare against.
		ArrayList<String> newProjectStateList = new ArrayList<String>(
				oldProjectStateList);
		Iterator<String> iter = newProjectStateList.iterator();
		long currentTime = ((ITimeService) getService(ITimeService.class))
				.getCurrentTimeMillis();
		boolean isNeedToUpdateGlobalCache = false;
		while (iter.hasNext()) {
			String value = iter.next();
			// The time is the text after the last "|". With current time 10000, an entry at 4000
			// and maxTimeMillis 5000, the age is 6000, so the entry is dropped.
			long modifiedTime = Long.parseLong(value.substring(value
					.lastIndexOf("|") + 1));
			if (currentTime - modifiedTime > maxTimeMillis) {
				isNeedToUpdateGlobalCache = true;
				iter.remove();
			}
		}

		// The shared value is written only when something was removed; a failed compareAndSet
		// returns false so the caller retries.
		if (isNeedToUpdateGlobalCache) {
			return fGlobalCacheForRecentlyChangedProjects.compareAndSet(oldProjectStateList, newProjectStateList);
		}
		else {
			return true;
		}
	}

	@Override
	public void cleanRecentlyChangedProjectAreasGlobalCacheExtended(long maxTimeMillis)
	throws TeamRepositoryException
	{
		// Same retry scheme as cleanRecentlyChangedProjectAreasGlobalCache: up to five tries, 500
		// ms apart, only while the inner call returns false.
		int retryCount = 0;
		while (retryCount < MAX_TIMES_TRY_TO_UPDATE_GLOBAL_CACHE) {
			if (doCleanRecentlyChangedProjectAreasGlobalCacheExtended(maxTimeMillis)) {
				return;
			}
			else {
				retryCount++;
			}
			try{
				Thread.sleep(INTERVAL_TRY_TO_UPDATE_GLOBAL_CACHE);
			}catch (Exception e) {
				// just ignore
			}
		}
	}

    /*
     *  Removes entries older than the given age; values end with "|<modified time in ms>"
     */
	private boolean doCleanRecentlyChangedProjectAreasGlobalCacheExtended(long expected_maxTime_ms)
			throws TeamRepositoryException {
		HashMap<String, String> oldExtendedCache = fGlobalCacheForRecentlyChangedProjectsExtended.get();
		// A missing or empty cache counts as already clean.
		if (oldExtendedCache == null || oldExtendedCache.isEmpty())
			return true;

		// Removes from a copy so the snapshot read above stays unchanged, because compareAndSet
		// compares against that exact snapshot.
		HashMap<String, String> mapWhichIncreasingly = new HashMap<String, String>(oldExtendedCache);
		Iterator<Map.Entry<String, String>> entries = mapWhichIncreasingly.entrySet().iterator();

		long currentTimeMillis = ((ITimeService) this.getService(ITimeService.class)).getCurrentTimeMillis();

		boolean needToDoCAS = false;
		while (entries.hasNext()) {
			Map.Entry<String, String> entry = (Map.Entry<String, String>) entries.next();
			// Takes the text after the last "|" as the modified time. A value with no "|" gives
			// lastIndexOf -1, so the whole value is parsed. Text that is not a number throws
			// NumberFormatException and stops the cleanup.
			long value_added_ms = Long
					.parseLong(entry.getValue().substring(entry.getValue().lastIndexOf("|") + 1));
			// Removes only entries strictly older than the limit; an entry exactly at the limit
			// stays. For example, with current time 12000, added time 5000 and limit 6000, the age
			// is 7000, so the entry is removed.
			if (currentTimeMillis - value_added_ms > expected_maxTime_ms) {
				needToDoCAS = true;
				entries.remove();
			}
		}
		// Writes only when something was removed. If nothing expired, the result is true with no
		// shared write.
		if (needToDoCAS) {
			    // Returns false when another writer changed the shared value after the get; the
			    // removals are then lost and the caller must retry to clean.
			    return fGlobalCacheForRecentlyChangedProjectsExtended.compareAndSet(oldExtendedCache,
				    mapWhichIncreasingly);
		} else {
			    return true;
		}

	}

	public void removeAllDataFromRecentlyChangedProjectAreasGlobalCache()
			throws TeamRepositoryException {
		ArrayList<String> resultForCaches = fGlobalCacheForRecentlyChangedProjects.get();
		// The compareAndSet result is ignored. If the value changed after the get, the list is
		// left as it is and no error is raised.
		fGlobalCacheForRecentlyChangedProjects.compareAndSet(resultForCaches,
					new ArrayList<String>());

		HashMap<String, String> resultForExtendedCaches = fGlobalCacheForRecentlyChangedProjectsExtended.get();
		// Same as above for the extended map. The two caches are cleared independently, not as one
		// step.
		fGlobalCacheForRecentlyChangedProjectsExtended.compareAndSet(resultForExtendedCaches,
				new HashMap<String, String>());
	}

    @Override
    public String getTitleForRemoteServer(String repositoryURL) {
        // Stays null when there is no friends configuration or no friend matches the given URL.
        String title = null;
        FriendsConfig friendsConfig = FriendsConfig.getFriendsConfig();
        if (friendsConfig != null) {
            IFriend friend = friendsConfig.getFriendMatchForOauthDomain(repositoryURL);
            if (friend != null) {
                title = friend.getTitle();
            }
        }
        return title;
    }

    @Override
    public byte[] getTemplatizationData(IProcessDefinitionHandle processDefinitionHandle, String participantId) throws TeamRepositoryException {

        String attachmentPath = ProcessTemplatizationParticipantUtil.createProcessAttachmentPath(participantId);
        IProcessAttachment processAttachment = getProcessAttachment(processDefinitionHandle, attachmentPath);
        // Returns null when the definition has no attachment for this participant, or the
        // attachment has no content.
        if (processAttachment != null) {
            IContent content = processAttachment.getContent();
            if (content != null) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                IContentService contentService = (IContentService) this.getService(IContentService.class);
                // Reads the whole content into memory before returning it.
                contentService.retrieveContent(content, bos);
                return bos.toByteArray();
            }
        }
        return null;
    }

    public void set30Specification(IContent spec30Content, IProjectArea processArea, boolean make30On1ActiveSpec) throws TeamRepositoryException {
        IContent specContent = null;
        // With the flag set, the stored value goes through copyContent instead of the given
        // content being stored directly.
        if (make30On1ActiveSpec) {
            specContent = copyContent(spec30Content, null);
        } else {
            specContent = spec30Content;
        }
        Map processData = processArea.getProcessData();
        // Replaces any compiled process value already stored under this key in the area's process
        // data.
        processData.put("com.ibm.team.internal.process.compiled.xml", specContent); //$NON-NLS-1$
    }

    @Override
    public boolean isAccessGroupEnabled() throws TeamRepositoryException {

        boolean result = false;

        // JTS mode always disables this. Otherwise it is enabled when any extension contributes to
        // the point.
        if (!ApplicationVisibilityUtil.isJTSModeEnabled(this)) {
            IExtensionPoint point = Platform.getExtensionRegistry().getExtensionPoint("com.ibm.team.process.service", "enableAccessGroup"); //$NON-NLS-1$ //$NON-NLS-2$

            IExtension[] extensions = point != null ? point.getExtensions() : null;
            if (extensions != null && extensions.length > 0) {
                result = true;
            }
        }

        return result;

    }

    @Override
    public boolean isWebUIOperationBehaviorConfigurationEnabled() throws TeamRepositoryException {
        boolean result = false;
        // Same rule as isAccessGroupEnabled, using its own extension point.
        if (!ApplicationVisibilityUtil.isJTSModeEnabled(this)) {
            IExtensionPoint point = Platform.getExtensionRegistry().getExtensionPoint("com.ibm.team.process.service", "enableWebUIOperationBehaviorConfiguration"); //$NON-NLS-1$ //$NON-NLS-2$

            IExtension[] extensions = point != null ? point.getExtensions() : null;
            if (extensions != null && extensions.length > 0) {
                result = true;
            }
        }
        return result;
    }

    @Override
    public IContributorHandle[] getContributorsWithRole(IContributorHandle[] contributorHandles, IProcessAreaHandle containerHandle, String[] roleIds)
            throws TeamRepositoryException {
        IServerProcess serverProcess = (IServerProcess) getServerProcessByProcessHandle(containerHandle);
        return serverProcess.getContributorsWithRole(contributorHandles, containerHandle, roleIds);
    }

    @Override
    public boolean useThinClientProcess() {
        // Always true; callers always get the thin client process.
        return true;
    }

    @Override
    public boolean isEclipseClientConnectionEnabled() throws TeamRepositoryException {
        boolean result = false;

        // Same rule as isAccessGroupEnabled, using its own extension point.
        if (!ApplicationVisibilityUtil.isJTSModeEnabled(this)) {
            IExtensionPoint point = Platform.getExtensionRegistry().getExtensionPoint("com.ibm.team.process.service", "enableEclipseClientConnection"); //$NON-NLS-1$ //$NON-NLS-2$

            IExtension[] extensions = point != null ? point.getExtensions() : null;
            if (extensions != null && extensions.length > 0) {
                result = true;
            }
        }
        return result;
    }

    @Override
    public IIterationType[] getInheritedIterationTypes(IProjectAreaHandle projectAreaHandle) throws TeamRepositoryException {
        IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
        IProjectArea projectArea = null;
        // A handle with a state id fetches that exact state; otherwise the current state is
        // fetched.
        if (projectAreaHandle.hasStateId()) {
            projectArea = (IProjectArea) itemService.fetchState(projectAreaHandle, IRepositoryItemService.COMPLETE);
        } else {
            projectArea = (IProjectArea) itemService.fetchItem(projectAreaHandle, IRepositoryItemService.COMPLETE);
        }
        // The local process provider takes precedence; the remote one is used only when there is
        // no local one.
        IItemHandle processHandle = ((ProjectArea) projectArea).getProcessProvider();
        if (processHandle == null) {
            processHandle = ((ProjectArea) projectArea).getRemoteProcessProvider();
        }
        IProcessProvider process = null;
        if (processHandle != null) {
            process = (IProcessProvider) itemService.fetchItem(processHandle, IRepositoryItemService.COMPLETE);
        }
        // With no provider at all, the result is an empty array, not null.
        if (process != null) {
            IIterationTypeHandle[] handles = process.getIterationTypes();
            IItem[] iterationTypeItems = itemService.fetchItems(handles, IRepositoryItemService.COMPLETE);
            // Copies into a typed array. An item that is not an IIterationType would throw
            // ArrayStoreException.
            return Arrays.asList(iterationTypeItems).toArray(new IIterationType[iterationTypeItems.length]);
        }
        return new IIterationType[0];
    }

    private void updateIterationsUsingIterationTypes(IProcessItem[] processItems, List previousVersions) throws TeamRepositoryException {
        // prescan list to set up item map
        ItemHandleAwareHashMap itemHandleMap = new ItemHandleAwareHashMap(processItems.length);
        for (int i = 0; i < processItems.length; i++) {
            if (processItems[i] instanceof IIteration) {
                itemHandleMap.put(processItems[i], i);
            }
        }

        // find project areas whose inheritance sources changed and clear invalid iteration types
        for (IProcessItem processItem : processItems) {
            if (processItem instanceof IProjectArea) {
                // if inheritance sources changed
                ProjectArea saved = (ProjectArea) processItem;
                ProjectArea previous = (ProjectArea) findItem(saved, previousVersions);
                // Acts only on project areas that have a previous version and whose process
                // provider or remote process provider changed. Newly created areas are skipped.
                if (previous != null && (!isSameItem(saved.getProcessProvider(), previous.getProcessProvider()) || !isSameItem(saved.getRemoteProcessProvider(), previous.getRemoteProcessProvider()))) {
                    IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
                    IItem[] itemizedIterationTypes = itemService.fetchItems(saved.getIterationTypes(), IRepositoryItemService.COMPLETE);
                    IIterationType[] iterationTypes = getInheritedIterationTypes(saved);
                    // Parameter layout: [0] is the project area, then the area's own iteration
                    // types, then the inherited ones. For example, 2 own and 3 inherited give 6
                    // parameters and 5 type arguments.
                    Object[] queryParameters = new Object[1 + itemizedIterationTypes.length + iterationTypes.length];
                    queryParameters[0] = saved;
                    System.arraycopy(itemizedIterationTypes, 0, queryParameters, 1, itemizedIterationTypes.length);
                    System.arraycopy(iterationTypes, 0, queryParameters, itemizedIterationTypes.length + 1, iterationTypes.length);
                    // query iterations in project with iteration types not among the current ones
                    BaseIterationQueryModel.IterationQueryModel model = BaseIterationQueryModel.IterationQueryModel.ROOT;

                    IItemQuery query = IItemQuery.FACTORY.newInstance(model);
                    IItemHandleInputArg argSaved = query.newItemHandleArg();

                    // Creates one handle argument per type parameter, in the same order, so each
                    // binds to queryParameters[i + 1].
                    IItemHandleInputArg[] argIterationTypes = new IItemHandleInputArg[queryParameters.length - 1]; // don't include project area argument
                    for (int i = 0; i < argIterationTypes.length; i++) {
                        argIterationTypes[i] = query.newItemHandleArg();
                    }
                    IPredicate inSaved = model.internalDevelopmentLine()
                            .internalProjectArea()._eq(argSaved);
                    // An _in over zero arguments cannot be built, so with no known types every
                    // typed iteration in the area counts as invalid.
                    if (argIterationTypes.length > 0) {
                        query.filter(inSaved._and(model.iterationType()._in(argIterationTypes)._not()));
                    } else {
                    // no iteration types available, so every iteration that has a type is matched
                        query.filter(inSaved._and(model.iterationType()._isNull()._not()));
                    }
                    query.distinct();
                    // Reads results in pages of 512 and follows the page token until no page is
                    // left, collecting every matching handle.
                    IItemQueryPage results = ((IQueryService) getService(IQueryService.class)).queryItems(query, queryParameters, 512);
                    ArrayList<IIterationHandle> iterationHandles = new ArrayList<IIterationHandle>();
                    iterationHandles.addAll(results.getItemHandles());
                    while (results.hasNext()) {
                        results = (IItemQueryPage) ((IQueryService) getService(IQueryService.class)).fetchPage(results.getToken(), results.getNextStartPosition(), 512);
                        iterationHandles.addAll(results.getItemHandles());
                    }
                    if (iterationHandles.size() > 0) {
                        IItemServiceIterator iter = ItemServiceIteratorFactory.INSTANCE.createFetchItemsIterator(itemService, iterationHandles.toArray(new IIterationHandle[iterationHandles.size()]),
                                IRepositoryItemService.COMPLETE);
                        IItem[] items = new IItem[iterationHandles.size()];
                        int i = 0;
                        while (iter.hasNext()) {
                            items[i] = iter.next();
                            i++;
                        }
                        for (IItem item : items) {
                            // clear iterations with invalid type
                            IIteration iteration = (IIteration) item.getWorkingCopy();
                            // Clears the type and saves the iteration at once, one save per
                            // iteration.
                            iteration.setIterationType(null);
                            iteration = (IIteration) itemService.saveItem(iteration);
                            // Puts the saved state back into the caller's array at the position
                            // found in the prescan. Only iterations that were part of this save
                            // are replaced.
                            if (itemHandleMap.containsKey(iteration)) {
                                processItems[(Integer) itemHandleMap.get(iteration)] = iteration;
                            }
                        }
                    }
                }
            }
        }
    }

    public IProcessItemHandle getProcessItemHandleForResourceURL(String processItemResourceURL, IItemType type) throws TeamRepositoryException {
        if (processItemResourceURL == null) {
            throw new IllegalArgumentException(Messages.getClientString("ProcessService.233")); //$NON-NLS-1$
        }
        if (type == null) {
            throw new IllegalArgumentException(Messages.getClientString("ProcessService.234")); //$NON-NLS-1$
        } else if (type == IIteration.ITEM_TYPE) {
            return IterationResource.getIterationHandleForResourceURL(processItemResourceURL, this);
        } else {
            throw new IllegalArgumentException(NLS.bind(Messages.getClientString("ProcessService.235"), type.getName(), processItemResourceURL)); //$NON-NLS-1$
        }
    }

    public String getResourceURLForProcessItemHandle(IProcessItemHandle processItemHandle) throws TeamRepositoryException {

        if (processItemHandle == null) {
            throw new IllegalArgumentException(Messages.getClientString("ProcessService.236")); //$NON-NLS-1$
        } else if (processItemHandle instanceof IIterationHandle) {
            return IterationResource.getResourceURLForIterationHandle((IIterationHandle) processItemHandle, this);
        } else {
            throw new IllegalArgumentException(NLS.bind(Messages.getClientString("ProcessService.237"), processItemHandle.getItemType().getName())); //$NON-NLS-1$
        }
    }

    public String getFixedResourceURLForProcessItemHandle(IProcessItemHandle processItemHandle) throws TeamRepositoryException {
        if (processItemHandle == null) {
            throw new IllegalArgumentException(Messages.getClientString("ProcessService.236")); //$NON-NLS-1$
        } else if (processItemHandle instanceof IIterationHandle) {
            return IterationResource.getShortResourceURLForIterationHandle((IIterationHandle) processItemHandle, this);
        } else {
            throw new IllegalArgumentException(NLS.bind(Messages.getClientString("ProcessService.237"), processItemHandle.getItemType().getName())); //$NON-NLS-1$
        }
    }

    @Override
    public String getContributorToTeamAreaNames(String[] contributorItemIds) throws TeamRepositoryException {
        // Null or empty input gives an empty string, not an empty JSON array.
        if (contributorItemIds != null && contributorItemIds.length > 0) {

            JSONArray contributorToTeamAreasJsonArray = new JSONArray();
            for (String contributorItemId : contributorItemIds) {

                ITeamArea[] teamAreas = findTeamAreas(UUID.valueOf(contributorItemId), null, new String[] { "name" }); //$NON-NLS-1$

                // Contributors with no team areas are left out of the result instead of appearing
                // with an empty list.
                if (teamAreas != null && teamAreas.length > 0) {
                    JSONArray teamAreaNamesJsonArray = new JSONArray();
                    for (ITeamArea teamArea : teamAreas) {
                        JSONObject teamAreaNameJson = new JSONObject();
                        teamAreaNameJson.put("name", teamArea.getName()); //$NON-NLS-1$

                        teamAreaNamesJsonArray.add(teamAreaNameJson);
                    }

                    JSONObject contributorToTeamAreaNamesJson = new JSONObject();

                    // Each element is an object with a single key, the contributor id, mapped to
                    // an array of {"name": ...} objects.
                    contributorToTeamAreaNamesJson.put(contributorItemId, teamAreaNamesJsonArray);
                    contributorToTeamAreasJsonArray.add(contributorToTeamAreaNamesJson);
                }
            }
            return contributorToTeamAreasJsonArray.toString();
        } else {
            return ""; //$NON-NLS-1$
        }
    }

    public boolean isConfigurationManagementEnabledForProject(IProjectAreaHandle projectAreaHandle) throws TeamRepositoryException {
        return ((IInternalConfigurationManagementService) getService(IInternalConfigurationManagementService.class)).isConfigurationManagementEnabledForProjectArea(projectAreaHandle);
    }

    public PLEEnablementState getPLEEnablementStateForProjectArea(IProjectAreaHandle projectAreaHandle) throws TeamRepositoryException {
        return ((IInternalConfigurationManagementService) getService(IInternalConfigurationManagementService.class)).getPLEEnablementStateForProjectArea(projectAreaHandle);
    }

    public String getAccUriForProject(String pid) {
    	// The project id is used directly as the access context id.
    	return getAccUriForAccessContext(pid);
    }

    /**
     * Generates the ACC access group URI for a given access context handle
     */
    public String getAccUriForAccessContext(String ACItemId) {
    	// The id follows "acclist#" after the public repository URL, for example an id "X" gives
    	// the public URL followed by "acclist#X".
    	return getPublicRepositoryURL() +
    			"acclist#" + //$NON-NLS-1$
    			ACItemId;
    }

    public void importTemplateLicenseCheck() throws TeamRepositoryException {
        assertCanDoImportTemplate();
    }

    private void assertCanDoImportTemplate() throws LicenseNotGrantedException, PermissionDeniedException {
        ILicenseService licenseService = (ILicenseService) getService(ILicenseService.class);
        // Throws when the license cannot be granted or assigned, which blocks the template import.
        licenseService.assertLicenseAndAssign("com.ibm.team.process.server.saveProcessTemplate"); //$NON-NLS-1$
    }

    @SuppressWarnings("unchecked")
    private List fetchIterations(IIterationHandle[] handles, String i18KeyNotFound, String i18KeyNotAuthorized, String keyNotFound, String keyNotauthorized) throws TeamRepositoryException {
        List iterations = null;
        // fetch in batches of at most 2048 handles
        if (handles.length > 2048) {
            iterations = new ArrayList();
            int offset = 0;
            int fetchItemSize = 2048;
            int remainHandles = handles.length;
            IIterationHandle[] tempItems = null;
            while (remainHandles > 0) {
                fetchItemSize = Math.min(2048, remainHandles);
                tempItems = new IIterationHandle[fetchItemSize];
                System.arraycopy(handles, offset, tempItems, 0, tempItems.length);
                // A failing batch throws, and the items from earlier batches are discarded.
                iterations.addAll(fetchIterationsBatch(tempItems, i18KeyNotFound, i18KeyNotAuthorized, keyNotFound, keyNotauthorized));
                offset += fetchItemSize;
                remainHandles = handles.length - offset;
                fetchItemSize = Math.min(2048, remainHandles);
            }
        } else {
            iterations = fetchIterationsBatch(handles, i18KeyNotFound, i18KeyNotAuthorized, keyNotFound, keyNotauthorized);
        }
        return iterations;
    }

    private List fetchIterationsBatch(IIterationHandle[] handles, String i18KeyNotFound, String i18KeyNotAuthorized, String keyNotFound, String keyNotauthorized) throws TeamRepositoryException {
        IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
        IFetchResult result = itemService.fetchItemsPermissionAware(handles, null);
        // Checks not-found items before permission-denied items, so a batch with both reports not
        // found.
        if (result.getNotFoundItems().size() > 0) {
            throw new ProcessDataValidationException(NLS.bind(i18KeyNotFound, keyNotFound));
        } else if (result.getPermissionDeniedItems().size() > 0) {
            throw new PermissionDeniedException(NLS.bind(i18KeyNotAuthorized, keyNotauthorized));
        }
        // Reached only when every handle was retrieved.
        return result.getRetrievedItems();
    }

}
