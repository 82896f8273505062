/*
 * Applies a project template archive to an empty project as a server task. It validates the target
 * first, then reads the archive bytes again for each phase: workflows, well-known type mappings,
 * types, attribute definitions, link settings, tags, reserved artifact URIs, views, stub contents,
 * module bindings and artifact templates. A shared manifestToStubMapping carries each archive
 * resource ID to its new repository URL. Every later phase rewrites references through that
 * mapping, so the phases must run in the order applyProjectTemplate uses. Bulk creates go on a
 * deque that a background batch drains, and collected errors and warnings become the task's final
 * status.
 */
package com.ibm.rdm.fronting.server.services.projecttemplates.internal;

import com.google.common.base.Charsets;
import com.google.common.base.Supplier;
import com.google.common.base.Throwables;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Queues;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.Uninterruptibles;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFReader;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.vocabulary.DCTerms;
import com.hp.hpl.jena.vocabulary.OWL;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.cache.member.projecttemplates.IProjectTemplateUserService;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.ServiceManager;
import com.ibm.rdm.fronting.server.common.folder.ContainedResources;
import com.ibm.rdm.fronting.server.common.folder.Folder;
import com.ibm.rdm.fronting.server.common.folder.FolderUtil;
import com.ibm.rdm.fronting.server.common.folder.Parent;
import com.ibm.rdm.fronting.server.common.globalization.RRSNLS;
import com.ibm.rdm.fronting.server.common.history.Neighbors;
import com.ibm.rdm.fronting.server.common.jena.core.JFSFoundationVocabulary;
import com.ibm.rdm.fronting.server.common.jena.core.OslcConfig;
import com.ibm.rdm.fronting.server.common.jena.core.RRMLinkPreferences;
import com.ibm.rdm.fronting.server.common.jena.core.RRMModel;
import com.ibm.rdm.fronting.server.common.jena.core.RRMModules;
import com.ibm.rdm.fronting.server.common.jena.core.RRMProjectTemplates;
import com.ibm.rdm.fronting.server.common.jena.core.RRMRequirements;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.jena.core.RRMWrapperResource;
import com.ibm.rdm.fronting.server.common.modules.Binding;
import com.ibm.rdm.fronting.server.common.modules.Module;
import com.ibm.rdm.fronting.server.common.modules.parsing.BindingParser;
import com.ibm.rdm.fronting.server.common.projecttemplates.ProjectTemplate;
import com.ibm.rdm.fronting.server.common.tag.Scope;
import com.ibm.rdm.fronting.server.common.types.AttributeDefinition;
import com.ibm.rdm.fronting.server.common.types.BaseType;
import com.ibm.rdm.fronting.server.common.types.ObjectType;
import com.ibm.rdm.fronting.server.common.util.RDFWriterUtil;
import com.ibm.rdm.fronting.server.common.util.RelativeUriUtil;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.common.vvc.ComponentProjectUris;
import com.ibm.rdm.fronting.server.core.CoreParams;
import com.ibm.rdm.fronting.server.core.CoreServices;
import com.ibm.rdm.fronting.server.core.IServiceExchange;
import com.ibm.rdm.fronting.server.core.IServiceRequest;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.core.ServiceExchangeHandler;
import com.ibm.rdm.fronting.server.core.artifacts.ArtifactParams;
import com.ibm.rdm.fronting.server.core.artifacts.IArtifactService;
import com.ibm.rdm.fronting.server.core.http.IRestClient;
import com.ibm.rdm.fronting.server.core.http.RestParams;
import com.ibm.rdm.fronting.server.core.indexing.IIndexingHelper;
import com.ibm.rdm.fronting.server.core.internal.FakeContext;
import com.ibm.rdm.fronting.server.core.internal.IDoNothingInterface;
import com.ibm.rdm.fronting.server.core.internal.IInternalExecutionService;
import com.ibm.rdm.fronting.server.core.internal.InternalHttpExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.RRSRestServiceBase;
import com.ibm.rdm.fronting.server.core.linkPreferences.internal.LinkPreferencesQueryUtil;
import com.ibm.rdm.fronting.server.core.nav.Bookmark;
import com.ibm.rdm.fronting.server.core.nav.folder.FolderParams;
import com.ibm.rdm.fronting.server.core.nav.folder.IFolderHelper;
import com.ibm.rdm.fronting.server.core.nav.folder.IFolderService;
import com.ibm.rdm.fronting.server.core.serviceInfo.IServiceInfoRegistry;
import com.ibm.rdm.fronting.server.core.storage.IStorageService;
import com.ibm.rdm.fronting.server.core.storage.StorageParams;
import com.ibm.rdm.fronting.server.core.tasks.Task;
import com.ibm.rdm.fronting.server.core.tasks.TaskManager;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.internal.xhtmlstream.DataTransformParams;
import com.ibm.rdm.fronting.server.internal.xhtmlstream.DataTransformResult;
import com.ibm.rdm.fronting.server.internal.xhtmlstream.IDataTransformService;
import com.ibm.rdm.fronting.server.rrs.modules.internal.binding.impl.BindingChangeEventRaiser;
import com.ibm.rdm.fronting.server.rrs.modules.internal.storage.IModuleStorage;
import com.ibm.rdm.fronting.server.rrs.modules.internal.storage.impl.ModuleResourceUris;
import com.ibm.rdm.fronting.server.rrs.modules.internal.storage.impl.ModuleStorage;
import com.ibm.rdm.fronting.server.rrs.modules.internal.storage.impl.structure.ModuleStructureSerialiser;
import com.ibm.rdm.fronting.server.services.LegacyPermissions;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.RRCConstants.Service;
import com.ibm.rdm.fronting.server.services.configurations.RepositoryVersion;
import com.ibm.rdm.fronting.server.services.documentConverter.internal.RDMStatus;
import com.ibm.rdm.fronting.server.services.history.neighbors.INeighborsService;
import com.ibm.rdm.fronting.server.services.process.IProjectAreaService;
import com.ibm.rdm.fronting.server.services.process.internal.ProjectContext;
import com.ibm.rdm.fronting.server.services.process.internal.WellKnownTypeUtil;
import com.ibm.rdm.fronting.server.services.projecttemplates.internal.ProjectTemplateArchiveUtil.ArchiveResourceType;
import com.ibm.rdm.fronting.server.services.projecttemplates.internal.linkfixup.AllURIResourceFixer;
import com.ibm.rdm.fronting.server.services.projecttemplates.internal.linkfixup.ArtifactResourceFixer;
import com.ibm.rdm.fronting.server.services.projecttemplates.internal.linkfixup.ArtifactTemplateResourceFixer;
import com.ibm.rdm.fronting.server.services.projecttemplates.internal.linkfixup.AttributeDefinitionFixer;
import com.ibm.rdm.fronting.server.services.projecttemplates.internal.linkfixup.LinkConstraintsResourceFixer;
import com.ibm.rdm.fronting.server.services.projecttemplates.internal.linkfixup.LinkPreferencesResourceFixer;
import com.ibm.rdm.fronting.server.services.projecttemplates.internal.linkfixup.LinkResourceFixer;
import com.ibm.rdm.fronting.server.services.projecttemplates.internal.linkfixup.NoOpResourceFixer;
import com.ibm.rdm.fronting.server.services.projecttemplates.internal.linkfixup.ObjectTypeResourceFixer;
import com.ibm.rdm.fronting.server.services.projecttemplates.internal.linkfixup.ResourceFixer;
import com.ibm.rdm.fronting.server.services.projecttemplates.internal.linkfixup.TypeFixer;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystemProvider;
import com.ibm.rdm.fronting.server.services.types.ITypeService;
import com.ibm.rdm.fronting.server.services.types.TypeParams;
import com.ibm.rdm.fronting.server.services.uid.IReserveURIService;
import com.ibm.rdm.fronting.server.services.uid.UIDService;
import com.ibm.rdm.fronting.server.services.vvc.IConfigurationCacheService;
import com.ibm.rdm.fronting.server.services.vvc.IMappingService;
import com.ibm.rdm.fronting.server.services.vvc.IRMComponentService;
import com.ibm.rdm.fronting.server.services.vvc.MappingParameters;
import com.ibm.rdm.fronting.server.services.workflow.IWorkflowConfigService;
import com.ibm.rdm.fronting.server.services.workflow.dto.WorkflowsDTO;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.RelativeUriHelper;
import com.ibm.team.repository.service.ITransactionService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.osgi.util.NLS;

/**
 * Represents the Apply Project Template Task, including any statistics, templateErrors, changed descriptors etc
 *
 */
@SuppressWarnings("restriction")
public class ApplyProjectTemplateTask extends Task {

	/**
	 * Passed to CoreServices.batch by startBulkPump for both the stub and the binding batches.
	 */
	private static final int BATCH_SIZE = -1; // all elements
	static final Log logger = LogFactory.getLog(ApplyProjectTemplateTask.class);

    public static final String STATUS_OK = "OK"; //$NON-NLS-1$
    public static final String STATUS_ERROR = "ERROR"; //$NON-NLS-1$
    public static final String STATUS_FATAL_ERROR = "FATAL_ERROR"; //$NON-NLS-1$
    public static final String STATUS_WARNING = "WARNING"; //$NON-NLS-1$

    /**
     * Starts as the project context given to the constructor. preValidate replaces it with the
     * project area read from the request model, and every later phase works against that value.
     */
    private String projectUrl;
    /**
     * Component looked up from the configuration in the constructor and passed to createStubs to
     * find the root folder. The local of the same name in preValidate does not change this field.
     */
    private String componentUrl;
    private final String templateUrl;
    /**
     * Member URL set through setMemberToRemove. removeMemberFromProject deletes its role
     * assignments and then the member, and memberRemoved keeps that to a single run although the
     * method is called from two places.
     */
    private String memberToRemove = null;
    private boolean memberRemoved = false;

    /**
     * Loaded at the start of applyProjectTemplate and null before that. updateStubs checks it
     * before reading the template's hasTags flag.
     */
    private ProjectTemplate projectTemplate = null;
    /**
     * Any entry here makes publishFinishedStatus report an ERROR status, and the list is attached
     * to the status as the errors property. The batch handler also appends to it from the pump
     * thread.
     */
    private final List<String> templateErrors = Lists.newArrayList();
	/**
	 * Passed by reference to the resource fixers, which can append to it. Warnings without errors
	 * give an INFO status.
	 */
	private final List<String> templateWarnings = Lists.newArrayList();
    /**
     * Service used by updateContentLinks to rewrite links inside XHTML content while resources are
     * posted or stored.
     */
    private final IDataTransformService dataTransform;

    // resources in the archive that still need to be updated after their stubs were created
    Map<String, String> resourcesToBeUpdated = Maps.newConcurrentMap();

    /**
     * Archive module ID to the Module built for it. updateStubs fills it and importBindings looks
     * up each binding's module here, so bindings can only be imported after updateStubs has run.
     */
    Map<String, Module> modulesByManifestUrl = Maps.newHashMap();

    /**
     * Repository URL of a created module back to its archive ID. importBindings fills it while
     * reading the archive and uses it afterwards to find the Module for each binding read back
     * from the server.
     */
    Map<String, String> modulesNewToOldUrls = Maps.newHashMap();

    /**
     * Reserved repository URLs of child bindings queued for creation. After the batch finishes,
     * importBindings reads each one back and raises its creation event.
     */
    List<String> bindingList = Collections.synchronizedList(new ArrayList<String>());

    /**
     * Archive artifact URL to a new UID. recurseStructureUpdateIdsGetRequests only recreates a
     * child binding whose bound artifact has an entry here.
     */
    Map<String, UIDService.UID> manifestToNewIdMap = Maps.newConcurrentMap();

    /**
     * Context built in the constructor from the project context, configuration and component. The
     * import phases put the mapping change set, its description and the skip-cache flag on its
     * rest params and request headers, and clear them again afterwards.
     */
    final FakeContext context;
    /**
     * Returned by execute. It starts as OK and publishFinishedStatus replaces it when errors or
     * warnings were collected.
     */
    RDMStatus outcomeStatus = RDMStatus.OK;

    /**
     * Filled by updateMappingForWellKnownResources for sameAs URIs it could not resolve.
     * importResources2 then imports those entries as ordinary types in the matching import step.
     */
    Map<String, String> typesWithUserDefinedSameAsToResolve = new HashMap<String, String>(); // Keys are the resourceIds, Values are the sameAs URIs

    /**
     * Request model. preValidate reads the target project from the property of its resource with
     * the empty URI.
     */
    private final Model model;

    /**
     * The component is resolved from the configuration through the configuration cache service and
     * set on the params before the fake context is built, so the context carries project,
     * configuration and component together.
     */
    public ApplyProjectTemplateTask(Model model, String projectTemplateUrl, String projectContext, String configuration) {
            super(null);
			this.model=model;
            this.templateUrl = projectTemplateUrl;
            this.projectUrl = projectContext;
            CoreParams params = new CoreParams().setProjectContext(projectContext).setConfigurationUri(configuration);

        	IConfigurationCacheService vvc = (IConfigurationCacheService) Activator.getInstance().getService(IConfigurationCacheService.class);
        	this.componentUrl = vvc.getComponent(configuration);

            params.setComponent(componentUrl);

            this.context = FakeContext.fakeContext(params, null);
            this.dataTransform =  (IDataTransformService) Activator.getInstance().getService(IDataTransformService.class);
    }

    @Override
    public String getName() {
        return "Apply project template"; //$NON-NLS-1$
    }

    public FakeContext getContext() {
        return context;
    }

    /**
     * Execute the task and return the task status Use the constructor or task
     * properties to pass information forward.
     *
     * @see com.ibm.rdm.fronting.server.core.tasks.Task#execute(org.eclipse.core.runtime.IProgressMonitor)
     *
     * @param monitor
     */
    @Override
	protected RDMStatus execute(IProgressMonitor monitor) throws Exception {
        // preValidate runs first because it replaces projectUrl with the project from the request
        // model and rejects an invalid or non-empty target. Both checks throw, so a failure ends
        // the task before anything is written.
        preValidate();
        validate();

        // applyProjectTemplate turns most failures into entries of templateErrors instead of
        // throwing. The finally still removes the temporary member when it does throw.
        try {
            applyProjectTemplate(this.projectUrl, this.templateUrl, monitor);
        } finally {
            removeMemberFromProject();
        }

        // Either OK or the ERROR/INFO status built by publishFinishedStatus.
        return outcomeStatus;
    }

    /**
     * Percent-encodes only the last path segment of the member URL, so a value ending in /u 1 is
     * sent as .../u+1 with the rest of the path untouched. Both deletes send If-Match *, and each
     * RRSException becomes a warning, so the member delete still runs when the role assignment
     * delete fails.
     */
    private void removeMemberFromProject() throws Exception, RRSException {
        if (memberToRemove != null && !memberRemoved) {
            // Set before the requests are made, so a later call from execute's finally does
            // nothing even when the deletes failed.
            memberRemoved = true;

            String encodedUser = memberToRemove.substring(0, memberToRemove.lastIndexOf("/") + 1);
            encodedUser += URLEncoder.encode(memberToRemove.substring(memberToRemove.lastIndexOf("/") + 1), "UTF-8");

            try {
                RestParams params = context.getRestParams().init(new RestParams());
                params.setIfMatches("*");
               // Role assignments are deleted before the member itself, and each delete has its
               // own try block.
               IRestClient.DELETE.create(params.setURI(encodedUser + "/role-assignments")).execute();//$NON-NLS-1$
            }
            catch (RRSException e) {
                int resp = e.getErrorCode();
                String msg = NLS.bind(RRSNLS.getNLS(ServerMessages.class).ProjectTemplatePostRequest_Could_not_remove_member_role_assign_, Integer.valueOf(resp));
                logger.warn(msg);
                templateWarnings.add(msg);
            }


            try {
                RestParams params = context.getRestParams().init(new RestParams());
                params.setIfMatches("*");
                IRestClient.DELETE.create(params.setURI(encodedUser)).execute();//$NON-NLS-1$
            } catch(RRSException e) {
                int resp = e.getErrorCode();
                String msg = NLS.bind(RRSNLS.getNLS(ServerMessages.class).ProjectTemplatePostRequest_Could_not_remove_member_role_assign_, Integer.valueOf(resp));
                logger.warn(msg);
                templateWarnings.add(msg);
            }
        }
    }

	/**
	 * Any required validation, may be a part of the calling service
	 */
	@Override
	protected void validate() throws Exception {
        // Checks the caller's permission for the project templates service using the context's
        // rest params and an empty body. It runs after preValidate in execute.
        LegacyPermissions.checkPermissions(Service.ProjectTemplates, getContext().getRestParams(), new byte[0]);
	}

    public void preValidate() {
        // Waits for indexing only when currentTransactionType() returns 1. In every other case the
        // wait is skipped, and the debug message records it as running in a transaction.
        ITransactionService tranService = ServiceManager.getService(this, ITransactionService.class);
        if (1 == tranService.currentTransactionType()) {
            if(logger.isDebugEnabled()) {
                String msg = String.format("preValidate() invoked waitForIndexing() for project <%s>.", projectUrl);  //$NON-NLS-1$
                logger.debug(msg);
            }
            IIndexingHelper indexingHelper = (IIndexingHelper) Activator.getInstance().getService(IIndexingHelper.class);
            indexingHelper.waitForIndexing();
        } else {
            if(logger.isDebugEnabled()) {
                String msg = String.format("preValidate() is running in a transaction and skipped waitForIndexing() for project <%s>.", projectUrl);  //$NON-NLS-1$
                logger.debug(msg);
            }
        }

        // This first security check uses the project context passed to the constructor. The check
        // is repeated below once the project from the request model is known to be valid.
        ProjectTemplateUtil.getInstance().checkSecurityForApplyTemplate(this.projectUrl);

        //project area must be specified
        Resource resource = model.getResource("");

        // Cleared so that a request model without a project property leads to the missing-project
        // error below instead of silently reusing the constructor's value.
        this.projectUrl = null;
        // Local variable that shadows the field. It holds the component taken from a component
        // project URI and is only used for the component validation below.
        String componentUrl = null;
        boolean checkComponent = false;



        if (resource != null) {
            Statement statement = resource.getProperty(RRMProjectTemplates.projectProperty);

            if (statement != null) {
                this.projectUrl = statement.getObject().toString();
                // A component project URI is split into its project area, which becomes
                // projectUrl, and its component resource, which must then pass the component
                // checks.
                if (ComponentProjectUris.isComponentProjectUri(projectUrl)) {
                    checkComponent = true;
                    String compProjUrl = projectUrl;
                    this.projectUrl = ComponentProjectUris.jtsProjectAreaFromComponentProjectUri(compProjUrl);
                    componentUrl = ComponentProjectUris.componentResourceUriFromComponentProjectUri(compProjUrl);
                }
            }
        }

        // Each check below may overwrite errorMessage, so when several fail, the component checks,
        // which come last, decide the message that is thrown.
        String errorMessage = null;

        if (this.projectUrl == null) {
            errorMessage = RRSNLS.getNLS(ServerMessages.class).ProjectTemplatePostRequest_2;
        } else {
            boolean validProject = ((IProjectAreaService) Activator.getInstance().getService(IProjectAreaService.class)).isValidProject(this.projectUrl);

            if (!validProject) {
                errorMessage = NLS.bind(RRSNLS.getNLS(ServerMessages.class).ProjectTemplatePostRequest_Must_specify_valid_Project_could_n_, this.projectUrl);
            } else {
                ProjectTemplateUtil.getInstance().checkSecurityForApplyTemplate(this.projectUrl);
                // check if empty - return error if not!
                // Get the root folder for the project
                Folder root = ((IFolderHelper) Activator.getInstance().getService(IFolderHelper.class)).getRootFolder(this.projectUrl, getContext().getConfiguration());

                // A missing root folder gives the same message as a non-empty one.
                if (root == null) {
                	errorMessage = RRSNLS.getNLS(ServerMessages.class).ProjectTemplatePostRequest_8;
                } else {

                    // Get contained resources as a preauthorized user,
                    // as the client may not have permissions to see the contents of the root folder.
                    FolderParams containedResourcesParams = new FolderParams();
                    containedResourcesParams.setPreauthorizedUser();
                    containedResourcesParams.setProjectContext(this.projectUrl);
                    containedResourcesParams.setConfigurationUri(getContext().getConfiguration());
                    containedResourcesParams.setConceptUri(root.getUri());

                    IServiceResponse containedResponse = IFolderService.RETRIEVE_CONTAINED_RESOURCES.execute(containedResourcesParams);

                    ContainedResources cr = (ContainedResources) containedResponse.getAdapter(ContainedResources.class);
                    // Any folder or resource under the root rejects the request, so a template can
                    // only be applied to a project with an empty root folder.
                    if (cr.getContainedFolder().size() > 0 || cr.getContainedResources().size() > 0) {
                       errorMessage = RRSNLS.getNLS(ServerMessages.class).ProjectTemplatePostRequest_8;
                    }
                }
            }
        }

        // Runs only for component project URIs. A component that could not be derived, or one the
        // component service does not accept, replaces any earlier message.
        if (checkComponent) {
            if (componentUrl == null) {
                errorMessage = RRSNLS.getNLS(ServerMessages.class).ProjectTemplatePostRequest_3;
            } else {
                boolean validComponent = ((IRMComponentService) Activator.getInstance().getService(IRMComponentService.class)).isValidComponent(componentUrl);

                if (!validComponent) {
                    errorMessage = NLS.bind(RRSNLS.getNLS(ServerMessages.class).ProjectTemplatePostRequest_Must_specify_valid_component_could_n_, componentUrl);
                }
            }
        }

        if (errorMessage != null) {
        	// Thrown as a bad request before any import has written to the project.
        	throw RRSException.newBadRequestException(errorMessage);
        }

        // Later requests built from the shared context carry the validated project as their owning
        // context.
        context.getRequest().setHeader("net.galbenia.jfs.owning-context", this.projectUrl); //$NON-NLS-1$

        StorageParams params = new StorageParams();
        params.setURI(this.templateUrl);
        // Checks the template URL with the storage service as the last validation step, before any
        // import starts.
        IStorageService.CHECK.create(params).execute();
    }

    /**
     * Applies the template archive to the project: imports types, link settings, tags,
     * artifacts, views and artifact templates, then validates the result.
     *
     * @param projectUrl
     * @param templateUrl
     * @param monitor
     */
    public void applyProjectTemplate(String projectUrl, String templateUrl, IProgressMonitor monitor) {
        // The applyProjectTemplate method has its own local context variable, but it is the same
        // object returned by getContext.
        InternalHttpExecutionContext context = getContext();
        // The amounts passed to monitor.worked below add up to this total:
        // 5+5+5+5+5+5+15+5+30+10+10 = 100.
        monitor.beginTask(RRSNLS.getNLS(ServerMessages.class).ProjectTemplateApplying, 100);
        JarInputStream archiveFile = null;
        // This stores the translation from the old URL in the archive to the
        // new URL created in the repository
        Map<String, String> manifestToStubMapping = new HashMap<String, String>();


		//Keep the user cached while the template is being applied.
        IProjectTemplateUserService projectTemplateUserCache = (IProjectTemplateUserService) Activator.getInstance().getService(IProjectTemplateUserService.class);
        // The current user is cached for this project for the whole run and removed in the
        // finally. If the lookup throws, user stays null, and nothing is cached or removed.
        String user = null;
        try {
            user = ((IProjectAreaService) Activator.getInstance().getService(IProjectAreaService.class)).getCurrentUser();
            if (user != null) {
                projectTemplateUserCache.addUserToCache(projectUrl, user);
            }
        } catch (Exception e2) {
            LogFactory.getLog(getClass()).error(e2);
            user = null;
        }

        try {
        	// Lets log some interesting information at the start of the overall project template application
        	this.projectTemplate = ProjectTemplateUtil.getInstance().doGetProjectTemplatePojo(templateUrl);
        	String name = "";  //$NON-NLS-1$
        	if (projectTemplate != null) name = this.projectTemplate.getTitle();
        	String performanceMessage = this.buildPerformanceTrackingLogMessage("Project Template application.  Project: ", projectUrl, "; template: ", name, " (",templateUrl,")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
        	// This entry is keyed by the class's simple name and closed in the finally, so it
        	// times the whole application.
        	this.createPerformanceTrackingLogEntry(Stage.OTHER,performanceMessage, ApplyProjectTemplateTask.class.getSimpleName(), null);

        	// check to see if the template contains folders
        	// default value is to return true
        	Model model = this.projectTemplate.getResourceModel();
        	Resource resource = model.getResource(templateUrl);
        	// Each flag defaults to true. getProperty returns null for a missing property, so
        	// getBoolean throws and leaves that flag and all later ones at true. For example, if
        	// hasModuleTemplates is absent, hasFolders is read but hasModuleTemplates and
        	// hasTemplates both stay true.
        	boolean hasFolders = true;
        	boolean hasModuleTemplates = true;
        	boolean hasTemplates = true;
        	try {
        		// try to load the properties from the projectTemplate model
        		hasFolders = resource.getProperty(RRMProjectTemplates.hasFolders).getBoolean();
        		hasModuleTemplates = resource.getProperty(RRMProjectTemplates.hasModuleTemplates).getBoolean();
        		hasTemplates = resource.getProperty(RRMProjectTemplates.hasTemplates).getBoolean();
        	} catch (Exception e) {
        		// the property may not be in the template, in which case the default value of true is used
        	}

        	// get as a byte array so we can read it multiple times
            byte[] templateArchiveAsBytes = ProjectTemplateUtil.getInstance().getTemplateArchiveAsBytes(templateUrl, projectTemplate, context);
            // Each phase opens its own JarInputStream over these bytes. This stream is only used
            // for the manifest and is closed in the finally.
            ByteArrayInputStream bis = new ByteArrayInputStream(templateArchiveAsBytes);
            archiveFile = ProjectTemplateArchiveUtil.getInstance().getJarInputStream(bis);

            Manifest manifest = archiveFile.getManifest();

            // check to make sure we actually have a manifest.mf
            if(manifest==null)
            {
            	// Without a manifest the run ends with an error status and nothing imported. The
            	// finally still runs.
            	this.templateErrors.add(RRSNLS.getNLS(ServerMessages.class).ProjectTemplatePostRequest_Project_template_archive_does_not_c_);
            	publishFinishedStatus();
                return;
            }

            // Records the manifest's version in the archive utility before any entry is read.
            ProjectTemplateArchiveUtil.getInstance().setManifestVersion(manifest);

            Map<String, Attributes> entryMap = manifest.getEntries();

            IProjectTypeSystemProvider typeSystemProvider = (IProjectTypeSystemProvider)Activator.getInstance().getService(IProjectTypeSystemProvider.class);
            // Type system read before any type is imported. It resolves well-known types for the
            // mapping below and is handed to createStubs.
            IProjectTypeSystem projectTypesystem = typeSystemProvider.getProjectTypesystem(projectUrl, context.getConfiguration());

            monitor.worked(5);
            monitor.subTask(RRSNLS.getNLS(ServerMessages.class).ProjectTemplatePostRequest_Importing_attribute_type_);

            // -----------------
            // import workflow definitions and map well-known types
            // ----------------
            importWorkflowDefinitions(templateArchiveAsBytes);
            // Workflows are imported first. Well-known types are mapped next, before any type
            // import, so the type fixers find them in manifestToStubMapping and unresolved ones
            // are queued for import. Step timings share the tracking ID STRING_ZERO, so each
            // step's entry must be removed before the next step creates one.
            createPerformanceTrackingLogEntry(Stage.OTHER,"Importing Well Known Types",ApplyProjectTemplateTask.STRING_ZERO,null); //$NON-NLS-1$
            updateMappingForWellKnownResources(projectUrl, manifestToStubMapping, templateArchiveAsBytes, context, projectTypesystem, ArchiveResourceType.ATTRIBUTE_TYPE_WELL_KNOWN, ArchiveResourceType.ATTRIBUTE_DEFINITION_WELL_KNOWN, ArchiveResourceType.LINK_TYPE_WELL_KNOWN);
            removePerformanceTrackingLogEntry(ApplyProjectTemplateTask.STRING_ZERO);

            // ----------------
            // import object types
            // ----------------

            // get type from type service
            IProjectTypeSystemProvider typeSystemProvider2 = (IProjectTypeSystemProvider)Activator.getInstance().getService(IProjectTypeSystemProvider.class);
            createPerformanceTrackingLogEntry(Stage.OTHER,"Import Attribute types",ApplyProjectTemplateTask.STRING_ZERO,null); //$NON-NLS-1$
            // Attribute types go first because the attribute definitions imported next refer to
            // them through the mapping. Imports skip type cache invalidation, so the type systems
            // are invalidated after each step.
            importResources(Service.Types, projectUrl, manifestToStubMapping, templateArchiveAsBytes, new TypeFixer(), ArchiveResourceType.ATTRIBUTE_TYPE, null, RRSNLS.getNLS(ServerMessages.class).ProjectTemplatePostRequest_Importing_attribute_types_from_template);
            typeSystemProvider2.invalidateTypeSystems(context.getConfiguration());
            removePerformanceTrackingLogEntry(ApplyProjectTemplateTask.STRING_ZERO);

            // ----------------
            // import attribute definitions
            // ----------------
            monitor.worked(5);
            monitor.subTask(RRSNLS.getNLS(ServerMessages.class).ProjectTemplatePostRequest_Importing_attribute_definitions_and_);
            // Enum types are computed from the attribute types just mapped. The resulting list of
            // archive IDs is passed to the fixers of the attribute definition, artifact, link and
            // artifact template steps.
            List<String> enumTypes = determineEnumTypes(manifestToStubMapping, context);
            createPerformanceTrackingLogEntry(Stage.OTHER,"Import Attribute Definitions",ApplyProjectTemplateTask.STRING_ZERO,null); //$NON-NLS-1$
            importResources(Service.Types, projectUrl, manifestToStubMapping, templateArchiveAsBytes, new AttributeDefinitionFixer(projectUrl, context.getConfiguration(), templateWarnings, enumTypes), ArchiveResourceType.ATTRIBUTE_DEFINITION, null, RRSNLS.getNLS(ServerMessages.class).ProjectTemplatePostRequest_Importing_attribute_definitions_from_template);
            IIndexingHelper indexingHelper = (IIndexingHelper) Activator.getInstance().getService(IIndexingHelper.class);
            // Indexing and type system caches are settled between the type steps because the
            // imports themselves skip cache invalidation.
            indexingHelper.waitForIndexing();
            typeSystemProvider2.invalidateTypeSystems(context.getConfiguration());
            removePerformanceTrackingLogEntry(ApplyProjectTemplateTask.STRING_ZERO);


            // ----------------
            // import requirement types
            // ----------------
            createPerformanceTrackingLogEntry(Stage.OTHER,"Import Requirement Types",ApplyProjectTemplateTask.STRING_ZERO,null); //$NON-NLS-1$
            // Requirement types and link types are both rewritten by ObjectTypeResourceFixer, each
            // with a fresh instance.
            importResources(Service.Types, projectUrl, manifestToStubMapping, templateArchiveAsBytes, new ObjectTypeResourceFixer(projectUrl, context.getConfiguration(), templateWarnings), ArchiveResourceType.REQUIREMENT_TYPE, null, RRSNLS.getNLS(ServerMessages.class).ProjectTemplatePostRequest_Importing_requirement_types_from_template);
            indexingHelper.waitForIndexing();
            typeSystemProvider2.invalidateTypeSystems(context.getConfiguration());
            removePerformanceTrackingLogEntry(ApplyProjectTemplateTask.STRING_ZERO);

            // ----------------
            // import link types
            // ----------------
            createPerformanceTrackingLogEntry(Stage.OTHER,"Import Link Types",ApplyProjectTemplateTask.STRING_ZERO,null); //$NON-NLS-1$
            importResources(Service.Types, projectUrl, manifestToStubMapping, templateArchiveAsBytes, new ObjectTypeResourceFixer(projectUrl, context.getConfiguration(), templateWarnings), ArchiveResourceType.LINK_TYPE, null, RRSNLS.getNLS(ServerMessages.class).ProjectTemplatePostRequest_Importing_link_types_from_template);
            removePerformanceTrackingLogEntry(ApplyProjectTemplateTask.STRING_ZERO);

            // ----------------
            // import link constraint & preferences
            // ----------------
            indexingHelper.waitForIndexing();
            typeSystemProvider2.invalidateTypeSystems(context.getConfiguration());
            monitor.worked(5);
            monitor.subTask(RRSNLS.getNLS(ServerMessages.class).ProjectTemplatePostRequest_Importing_link_preferences_);
            createPerformanceTrackingLogEntry(Stage.OTHER,"Import Link Preferences",ApplyProjectTemplateTask.STRING_ZERO,null); //$NON-NLS-1$
            // Link preferences are PUT onto the project's existing preferences resource for each
            // artifact type. Link constraints go through the POST path with the project as
            // resourceContext.
            importResources(Service.LinkPreferences, projectUrl, manifestToStubMapping, templateArchiveAsBytes, new LinkPreferencesResourceFixer(projectUrl, context.getConfiguration(), context, templateWarnings), ArchiveResourceType.LINK_PREFERENCES, null, RRSNLS.getNLS(ServerMessages.class).ProjectTemplatePostRequest_Importing_link_preferences_from_template);
            importResources(Service.LinkConstraints, projectUrl, manifestToStubMapping, templateArchiveAsBytes, new LinkConstraintsResourceFixer(projectUrl, context.getConfiguration(), context, templateWarnings), ArchiveResourceType.LINK_CONSTRAINTS, null, RRSNLS.getNLS(ServerMessages.class).ProjectTemplatePostRequest_Importing_link_preferences_from_template);
            removePerformanceTrackingLogEntry(ApplyProjectTemplateTask.STRING_ZERO);

            // ----------------
            // import tags
            // ----------------
            createPerformanceTrackingLogEntry(Stage.OTHER,"Import tags",ApplyProjectTemplateTask.STRING_ZERO,null); //$NON-NLS-1$
            monitor.worked(5);
            monitor.subTask(RRSNLS.getNLS(ServerMessages.class).ProjectTemplatePostRequest_Importing_tag_);
            // Tags are posted as read, because NoOpResourceFixer is their fixer.
            importResources(Service.Tags, projectUrl, manifestToStubMapping, templateArchiveAsBytes, new NoOpResourceFixer(), ArchiveResourceType.TAG, null, RRSNLS.getNLS(ServerMessages.class).ProjectTemplatePostRequest_Importing_tags_from_template);
            removePerformanceTrackingLogEntry(ApplyProjectTemplateTask.STRING_ZERO);

            // ----------------
            // import artifacts and modules
            // ----------------
            monitor.worked(5);

            monitor.worked(5);
            monitor.subTask(RRSNLS.getNLS(ServerMessages.class).ProjectTemplatePostRequest_Creating_artifact_);
            createPerformanceTrackingLogEntry(Stage.OTHER,"Creating Stubs",ApplyProjectTemplateTask.STRING_ZERO,null); //$NON-NLS-1$
            // Reserves repository URIs for requirements, modules, folders, links, bindings,
            // comments and wrapped resources and records them in manifestToStubMapping. Nothing is
            // written to those URIs until updateStubs.
            createStubs(entryMap, manifestToStubMapping, componentUrl, templateArchiveAsBytes, context, projectTypesystem, enumTypes);
            removePerformanceTrackingLogEntry(ApplyProjectTemplateTask.STRING_ZERO);
            monitor.worked(15);
            monitor.subTask(RRSNLS.getNLS(ServerMessages.class).ProjectTemplatePostRequest_Creating_view_);
            createPerformanceTrackingLogEntry(Stage.OTHER,"Importing Views",ApplyProjectTemplateTask.STRING_ZERO,null); //$NON-NLS-1$
            // Views are imported after the stubs are reserved, so manifestToStubMapping already
            // holds the new artifact URLs when the view fixer rewrites references.
            importResources(Service.Views, projectUrl, manifestToStubMapping, templateArchiveAsBytes, new AllURIResourceFixer(projectUrl, context.getConfiguration(), templateWarnings), ArchiveResourceType.VIEW, null, RRSNLS.getNLS(ServerMessages.class).ProjectTemplatePostRequest_Importing_views_from_template);
            removePerformanceTrackingLogEntry(ApplyProjectTemplateTask.STRING_ZERO);
            monitor.worked(5);
            monitor.subTask(RRSNLS.getNLS(ServerMessages.class).ProjectTemplatePostRequest_Updating_artifacts_and_fixing_up_li_);

            String rootFolderURI = null;
            // When the template has no folders, the project's root folder is looked up so
            // bookmarks whose parent cannot be mapped can be placed there. Otherwise rootFolderURI
            // stays null and such bookmarks keep their parent.
            if (!hasFolders) {
                try {
            	   Folder root = ((IFolderHelper) Activator.getInstance().getService(IFolderHelper.class)).getRootFolder(projectUrl, getContext().getConfiguration());
                    rootFolderURI = root == null ? null : root.getUri();
                } catch (Exception e) {
                    throw RRSException.newBadRequestException(RRSNLS.getNLS(ServerMessages.class).FolderServiceInternal_0);
                }
            }

            // Every mapping recorded so far, types included, becomes an entry still to be updated.
            // updateStubs and the batch handler remove entries as resources are written, and
            // validateTemplateApplication reports what is left.
            resourcesToBeUpdated.putAll(manifestToStubMapping);

            // ----------------
            // update artifacts and modules
            // ----------------
            createPerformanceTrackingLogEntry(Stage.OTHER,"Update Stubs",ApplyProjectTemplateTask.STRING_ZERO,null); //$NON-NLS-1$
            // updateStubs must finish before importBindings, because each binding needs the Module
            // that updateStubs records. The failure counts of the two calls are added.
            int failureCount = this.updateStubs(templateUrl, manifestToStubMapping, enumTypes, projectUrl, rootFolderURI, templateArchiveAsBytes, context);
            int bfailure = this.importBindings(templateUrl, manifestToStubMapping, enumTypes, projectUrl, rootFolderURI, templateArchiveAsBytes, context);
            failureCount = failureCount+bfailure;
            removePerformanceTrackingLogEntry(ApplyProjectTemplateTask.STRING_ZERO);
            monitor.worked(30);
            monitor.subTask(RRSNLS.getNLS(ServerMessages.class).CreatingLinks);
            monitor.worked(10);
            monitor.subTask(RRSNLS.getNLS(ServerMessages.class).ProjectTemplatePostRequest_Creating_artifact_template_);
            // import artifact templates after resources
            if (hasModuleTemplates || hasTemplates) {
            	// Only import if the module templates are included in the archive
                createPerformanceTrackingLogEntry(Stage.OTHER,"Import Artifact Templates",ApplyProjectTemplateTask.STRING_ZERO,null); //$NON-NLS-1$
            	// Artifact templates are imported after all other resources are mapped. The two
            	// flags decide whether module templates and other templates are kept.
            	importResources(Service.Templates, projectUrl, manifestToStubMapping, templateArchiveAsBytes, new ArtifactTemplateResourceFixer(projectUrl, context.getConfiguration(), context, templateWarnings, enumTypes), ArchiveResourceType.TEMPLATE, null, hasTemplates, hasModuleTemplates, RRSNLS.getNLS(ServerMessages.class).ProjectTemplatePostRequest_Importing_artfifact_templates_from_template);
            	removePerformanceTrackingLogEntry(ApplyProjectTemplateTask.STRING_ZERO);
            }
            createPerformanceTrackingLogEntry(Stage.OTHER,"Removing Member From Project",ApplyProjectTemplateTask.STRING_ZERO,null); //$NON-NLS-1$
            // The temporary member is removed here once content is in. The call in execute's
            // finally then does nothing because memberRemoved is already set.
            removeMemberFromProject();
            removePerformanceTrackingLogEntry(ApplyProjectTemplateTask.STRING_ZERO);

            monitor.worked(10);
            monitor.subTask(RRSNLS.getNLS(ServerMessages.class).ProjectTemplatePostRequest_Waiting_for_artifacts_to_complete_i_);
            createPerformanceTrackingLogEntry(Stage.OTHER,"Waiting For Indexing to Complete",ApplyProjectTemplateTask.STRING_ZERO,null); //$NON-NLS-1$
            // Final wait so that everything created above is indexed before validation and the
            // finished status.
            indexingHelper.waitForIndexing();
            removePerformanceTrackingLogEntry(ApplyProjectTemplateTask.STRING_ZERO);

            //validate
            createPerformanceTrackingLogEntry(Stage.OTHER,"Performing Validation",ApplyProjectTemplateTask.STRING_ZERO,null); //$NON-NLS-1$
            // A positive failureCount is only logged. Unfilled resource stubs become template
            // errors.
            validateTemplateApplication(failureCount);
            removePerformanceTrackingLogEntry(ApplyProjectTemplateTask.STRING_ZERO);

            publishFinishedStatus();
        } catch (Exception e) {
            // An exception from any phase skips all remaining phases. It is logged, recorded as a
            // template error, and the status is still published.
            logger.error(RRSNLS.getNLS(ServerMessages.class).ProjectTemplatePostRequest_10 + ": " + e.getLocalizedMessage(),e);  //$NON-NLS-1$
            templateErrors.add(RRSNLS.getNLS(ServerMessages.class).ProjectTemplatePostRequest_10 + ": " +e.getLocalizedMessage()); //$NON-NLS-1$

          	publishFinishedStatus();
        } finally {
            // Only the manifest stream is closed here; each phase closes its own stream.
            if (archiveFile != null) {
                try {
                    archiveFile.close();
                } catch (IOException e) {
                    logger.error("Error", e);
                }
            }

            //After completion of template application, remove the user from cache
            if (user != null) {
                // Uses the same projectUrl and user that were cached above.
                projectTemplateUserCache.removeUserFromCache(projectUrl, user);
            }
            this.removePerformanceTrackingLogEntry(ApplyProjectTemplateTask.class.getSimpleName());
            // Per-type stub timings are logged here, and only when performance monitoring is on.
            this.printDetailedStubMetrics();
        }
    }

    /**
     * Errors take precedence over warnings: any error gives ERROR, only warnings give INFO, and
     * neither keeps the current outcomeStatus. Both lists are attached in every case, so a caller
     * can read them even on success.
     */
    private void publishFinishedStatus() {
            String msg = RRSNLS.getNLS(ServerMessages.class).Completed;
            if (!templateErrors.isEmpty()) {
            	msg=RRSNLS.getNLS(ServerMessages.class).ProjectTemplatePostRequest_Completed_with_error_;
            	outcomeStatus = new RDMStatus(IStatus.ERROR, 500, msg, null, ""); //$NON-NLS-1$
            } else if(!templateWarnings.isEmpty()) {
            	msg=RRSNLS.getNLS(ServerMessages.class).ProjectTemplatePostRequest_Completed_with_warning_;
                outcomeStatus = new RDMStatus(IStatus.INFO, 500, msg, null, ""); //$NON-NLS-1$
            }
            outcomeStatus.setProperty("errors", templateErrors); //$NON-NLS-1$
            outcomeStatus.setProperty("warnings", templateWarnings); //$NON-NLS-1$
    }

    /**
     * A positive failureCount is only logged. Each remaining mapping whose value contains
     * /resources/ is reported, because no completed create or synchronous post removed it.
     * Remaining entries with other values, such as types, folders or links, are not reported here.
     */
    private void validateTemplateApplication(int failureCount) {
        if (failureCount > 0) {
            LogFactory.getLog(getClass()).error("All resources could not be properly updated"); //$NON-NLS-1$
        }

        for (String key : resourcesToBeUpdated.keySet()) {
            String val = resourcesToBeUpdated.get(key);

            if (val != null) {
                if (val.contains("/resources/")) { //$NON-NLS-1$
                    String msg=key+": "+val+" was not updated; stub resource created only."; //$NON-NLS-1$ //$NON-NLS-2$
                    LogFactory.getLog(getClass()).error(msg);
                    templateErrors.add(NLS.bind(RRSNLS.getNLS(ServerMessages.class).ProjectTemplatePostRequest_0_was_not_updated_stub_resource_, val));
                }
            } else {
                LogFactory.getLog(getClass()).error("No value for key " + key + " during project template valiation"); //$NON-NLS-1$ //$NON-NLS-2$
            }
        }
    }


    /**
     * Returns the archive IDs, not the new URLs, of mapped types whose retrieved definition has
     * enum entries. Each mapping is fetched from the type service with the context's component,
     * configuration and mapping change set. An entry whose retrieval or parsing throws is logged
     * and left out of the list.
     */
    private List<String> determineEnumTypes(Map<String, String> manifestToStubMapping, InternalHttpExecutionContext context) {
        List<String> enumTypes = new ArrayList<String>();
        IServiceInfoRegistry serviceInfoRegistry = (IServiceInfoRegistry) Activator.getInstance().getService(IServiceInfoRegistry.class);
        for (String oldUrl : manifestToStubMapping.keySet()) {
            if (oldUrl.equals("REQ_TYPE_STUB")) {
                // artificial value added for created value - don't need to fix up resources in it
                continue;
            }
            String newUrl = manifestToStubMapping.get(oldUrl);
            try {
                serviceInfoRegistry.getResourceMapping(newUrl);
                TypeParams params = new TypeParams();
                params.setComponent(context.getComponentUri());
                params.setConfigurationUri(context.getConfiguration());
                params.setMappingChangeSet(context.getRestParams().getMappingChangeSet());
                params.setConceptUri(newUrl);
                IServiceRequest retrieve = ITypeService.RETRIEVE.create(params);
                Model typeModel = retrieve.execute().getAdapter(Model.class);
                Resource attributeType = typeModel.getResource(newUrl);
                StmtIterator enumStmt = attributeType.listProperties(RRMType.enumEntries);
                // A type counts as an enum when at least one enumEntries statement exists. toList
                // consumes the iterator, which is not used again.
                if (enumStmt != null && !enumStmt.toList().isEmpty()) {
                    enumTypes.add(oldUrl);
                }

            } catch (Exception e) {
				logger.error("Error", e);
            }


        }

        return enumTypes;
    }

    /**
     * Scans the archive for entries of the given types and maps each one with an owl:sameAs to the
     * project's own resource for that well-known URI. The type system is tried first, then
     * WellKnownTypeUtil. Entries without sameAs stay unmapped, and unresolved sameAs URIs go to
     * typesWithUserDefinedSameAsToResolve. A failing entry adds an error and the scan continues.
     */
    private void updateMappingForWellKnownResources(String projectUrl, Map<String, String> manifestToStubMapping, byte[] templateArchiveBytes, InternalHttpExecutionContext context,
            IProjectTypeSystem projectTypeSystem, ArchiveResourceType... targetType) throws IOException {

        JarInputStream jarInputStream = null;

        try {
            List<ArchiveResourceType> typeList = Arrays.asList(targetType);

            if(logger.isDebugEnabled()) {
                String msg = String.format("updateMappingForWellKnownResources() is starting for <%s> types in project <%s>", Integer.valueOf(typeList.size()), projectUrl); //$NON-NLS-1$
                logger.debug(msg);
            }

            jarInputStream = ProjectTemplateArchiveUtil.getInstance().getJarInputStream(new ByteArrayInputStream(templateArchiveBytes));
            String resourceId = null;
            JarEntry jarEntry = jarInputStream.getNextJarEntry();
            while (jarEntry != null) {
                try {
                    Attributes attributes = jarEntry.getAttributes();
                    // Entries without per-entry manifest attributes are skipped.
                    if (attributes == null) {
                        jarEntry = jarInputStream.getNextJarEntry();
                        continue;
                    }

                    ArchiveResourceType resourceType;
                    try {
                        // Resource-Type must be an exact constant name for valueOf. Unknown values
                        // are logged at debug and skipped instead of failing the scan.
                        resourceType = ArchiveResourceType.valueOf(attributes.getValue("Resource-Type")); //$NON-NLS-1$
                    } catch (IllegalArgumentException e) {
                        LogFactory.getLog(getClass()).debug("Unexpected template resource type " + attributes.getValue("Resource-Type")); //$NON-NLS-1$ //$NON-NLS-2$
                        jarEntry = jarInputStream.getNextJarEntry();
                        continue;
                    }

                    resourceId = attributes.getValue("Resource-Id"); //$NON-NLS-1$

                    if(typeList.contains(resourceType)) {

                        long[] contentLength = new long[1];
                        byte[] content = ProjectTemplateArchiveUtil.getInstance().getBytesForJarEntry(jarInputStream, jarEntry, contentLength);

                        Model model = RRMModel.initialiseRRMModel();
                        // The entry is parsed with its Resource-Id as base URI, so the resource
                        // can be looked up by that ID and relative references resolve against it.
                        model.read(new ByteArrayInputStream(content), resourceId);
                        Resource resource = model.getResource(resourceId);

                        //update resourceId with mapping to sameas resource if possible
                        Statement sameAsStatement = resource.getProperty(OWL.sameAs);
                        if(sameAsStatement != null) {
                            String sameAs = sameAsStatement.getObject().asNode().getURI();
                            if(logger.isDebugEnabled()) {
                                String msg = String.format("updateMappingForWellKnownResources() about to update sameAs <%s> in project <%s>", sameAs, projectUrl); //$NON-NLS-1$
                                logger.debug(msg);
                            }
                            String resourceUrl = null;

                            // The type system's lookup by well-known URI wins. WellKnownTypeUtil
                            // is only asked when the type system has no such resource.
                            BaseType typeSystemResourceByWellKnownUri = projectTypeSystem.getTypeSystemResourceByWellKnownUri(sameAs);
                            if(typeSystemResourceByWellKnownUri == null) {
                                resourceUrl = WellKnownTypeUtil.INSTANCE.getWellKnownAbsoluteUrl(projectUrl, context.getConfiguration(), sameAs);
                            } else {
                                resourceUrl = typeSystemResourceByWellKnownUri.getUrl();
                            }

                            if(resourceUrl != null) {
                                // set the sameAs
                                manifestToStubMapping.put(resourceId, resourceUrl);
                                if(logger.isDebugEnabled()) {
                                    String msg = String.format("updateMappingForWellKnownResources() adding sameAs <%s> for resourceId <%s> and resourceUrl <%s> in project <%s>", sameAs, resourceId, resourceUrl, projectUrl); //$NON-NLS-1$
                                    logger.debug(msg);
                                }
                            } else {
                                if (logger.isDebugEnabled()) {
                                    logger.debug("Cannot find well known resource uri for: " + sameAs + " // template resource uri is:" + resourceId); //$NON-NLS-1$//$NON-NLS-2$
                                }
                                // Recorded so that importResources2 imports this entry during the
                                // step whose target type matches.
                                typesWithUserDefinedSameAsToResolve.put(resourceId, sameAs);
                            }
                        }
                    }
                } catch (Exception e) {
                    // The failure is recorded per entry, so the next entry is still processed.
                    e.printStackTrace();
                    String msg = NLS.bind(RRSNLS.getNLS(ServerMessages.class).ProjectTemplatePostRequest_Import_Well_Known_Resource_Failed, resourceId);
                    LogFactory.getLog(getClass()).error(msg,e);
                    templateErrors.add(msg);
                }

                jarEntry = jarInputStream.getNextJarEntry();
            }
        } catch (Exception e) {
            logger.error("Error", e);
        } finally {
            if (jarInputStream != null) jarInputStream.close();
        }
    }

    /*
     * For common case target type is specified and extract all resources, but there are cases like Module Templates
     */
    private Map<String, String> importResources(Service service, String projectUrl, Map<String, String> manifestToStubMapping, byte[] templateArchiveBytes, ResourceFixer modelFixer, ArchiveResourceType targetType, Map<String, String> contentTypesMap, String vvcChangeSetDescription) throws IOException {
        // Passes true for both template flags, so the TEMPLATE filtering in importResources2 keeps
        // every entry.
        return importResources(service, projectUrl, manifestToStubMapping, templateArchiveBytes, modelFixer, targetType, contentTypesMap, true, true, vvcChangeSetDescription);
    }

    /**
     * Wraps one import step in its own mapping change set. The set is created, put on the params,
     * the context's rest params and the request headers, and committed after importResources2
     * returns. Only an IOException rolls it back, and importResources2 catches other failures
     * itself, so a step with failed entries still commits. The finally clears the change set and
     * restores type cache invalidation.
     */
    private Map<String, String> importResources(Service service, String projectUrl, Map<String, String> manifestToStubMapping, byte[] templateArchiveBytes, ResourceFixer modelFixer, ArchiveResourceType targetType, Map<String, String> contentTypesMap, boolean hasTemplates, boolean hasModuleTemplates, String vvcChangeSetDescription) throws IOException {
    	MappingParameters p = (MappingParameters)getContext().getRestParams().init(new MappingParameters());
        IMappingService mappingService = (IMappingService) Activator.getInstance().getService(IMappingService.class);
        String vvcChangeSet = mappingService.createMappingChangeSet(p);

        p.setMappingChangeSet(vvcChangeSet);
        p.setMappingChangeSetDescription(vvcChangeSetDescription);

        getContext().getRestParams().setMappingChangeSet(vvcChangeSet);
        getContext().getRestParams().setMappingChangeSetDescription(vvcChangeSetDescription);

        // skip type cache invalidation while importing; the type systems are invalidated by the caller afterwards
        getContext().getRestParams().setSkipTypeCacheInvalidation(true);

        // The skip flag and the change set are also sent as request headers, because
        // internallyPost copies the change set headers from the request into the headers of
        // internal creates.
        getContext().getRequest().setHeader("skipTypeCacheInvalidation", Boolean.toString(true)); //$NON-NLS-1$

        getContext().getRequest().setHeader("vvc.mapping.changeset", vvcChangeSet); //$NON-NLS-1$

        getContext().getRequest().setHeader("vvc.mapping.changeset.description", vvcChangeSetDescription); //$NON-NLS-1$

        try {
            Map<String, String> importResults = importResources2(service, projectUrl, manifestToStubMapping, templateArchiveBytes, modelFixer, targetType, contentTypesMap, hasTemplates, hasModuleTemplates);

            // Commit happens only after every entry of the step has been posted.
            mappingService.commit(p);

            return importResults;
        } catch (IOException e) {
            mappingService.rollbackMappings(p);
            throw e;
        } finally {
            p.setMappingChangeSet(null);
            p.setMappingChangeSetDescription(null);

            getContext().getRestParams().setMappingChangeSet(null);
            getContext().getRestParams().setMappingChangeSetDescription(null);

            getContext().getRestParams().setSkipTypeCacheInvalidation(false);
            getContext().getRequest().removeHeaders("skipTypeCacheInvalidation"); //$NON-NLS-1$
            getContext().getRequest().removeHeaders("vvc.mapping.changeset"); //$NON-NLS-1$
            getContext().getRequest().removeHeaders("vvc.mapping.changeset.description"); //$NON-NLS-1$
        }
    }

    /**
     * Imports the entries whose Resource-Type equals targetType, plus those with an unresolved
     * sameAs for a type whose string form contains targetType's. Each model loses its actionId, is
     * rewritten by the fixer, and is posted, or PUT for link preferences. The returned location is
     * mapped to the archive ID. A failing entry adds an error and the loop continues; an archive
     * read failure ends the step with one error.
     */
    private Map<String, String> importResources2(Service service, String projectUrl, Map<String, String> manifestToStubMapping, byte[] templateArchiveBytes, ResourceFixer modelFixer, ArchiveResourceType targetType, Map<String, String> contentTypesMap, boolean hasTemplates, boolean hasModuleTemplates) throws IOException {
        JarInputStream jarInputStream = null;
        String resourceId = null;

        Map<String, String> dataMap = new HashMap<String, String>();;
        try {
            jarInputStream = ProjectTemplateArchiveUtil.getInstance().getJarInputStream(new ByteArrayInputStream(templateArchiveBytes));
            JarEntry jarEntry = jarInputStream.getNextJarEntry();
            String sameAsUriValue = null;
            while (jarEntry != null) {
                try {
                    Attributes attributes = jarEntry.getAttributes();
                    if (attributes == null) {
                        jarEntry = jarInputStream.getNextJarEntry();
                        continue;
                    }

                    ArchiveResourceType resourceType;
                    try {
                        resourceType = ArchiveResourceType.valueOf(attributes.getValue("Resource-Type")); //$NON-NLS-1$
                    } catch (IllegalArgumentException e) {
                        LogFactory.getLog(getClass()).debug("Unexpected template resource type " + attributes.getValue("Resource-Type")); //$NON-NLS-1$ //$NON-NLS-2$
                        jarEntry = jarInputStream.getNextJarEntry();
                        continue;
                    }

                    resourceId = attributes.getValue("Resource-Id"); //$NON-NLS-1$

                    sameAsUriValue = null;
                    // Matching is by substring. If the string forms are the constant names,
                    // importing ATTRIBUTE_TYPE also picks up an ATTRIBUTE_TYPE_WELL_KNOWN entry
                    // whose sameAs could not be resolved.
                    if(resourceType.toString().contains(targetType.toString())){
                        //check if there is a key with same as resource ids for this kind of resources(mostly attributes/objecttypes/links only can have sameAs i.e Well-Known types)
                        sameAsUriValue = typesWithUserDefinedSameAsToResolve.get(resourceId);
                    }

                    if(targetType.equals(resourceType) || sameAsUriValue != null) {
                        long[] contentLength = new long[1];
                        byte[] content = ProjectTemplateArchiveUtil.getInstance().getBytesForJarEntry(jarInputStream, jarEntry, contentLength);

                        Model model = RRMModel.initialiseRRMModel();
                        model.read(new ByteArrayInputStream(content), resourceId);
                        // Action IDs are stripped before the fixer runs, so they are never sent
                        // with the new resource.
                        removeActionId(model, resourceId);

                        Resource objectType = model.getResource(resourceId);
                        // Artifact templates are split by their ArtifactFormat. A value ending in
                        // #Module is a module template and is skipped when hasModuleTemplates is
                        // false; any other value is skipped when hasTemplates is false. A template
                        // without ArtifactFormat is always imported.
                        if(targetType == ArchiveResourceType.TEMPLATE){
                        	 Statement stm = objectType.getProperty(model.getProperty(RRMType.TypesNS + "ArtifactFormat")); //$NON-NLS-1$
                        	 if(stm != null){
                        		 String rmType = stm.getObject().toString();
                        		 if(rmType.endsWith("#Module")){ //$NON-NLS-1$
									if(!hasModuleTemplates){
										jarEntry = jarInputStream.getNextJarEntry();
										continue;
									}
                        		 }else{
                        			 if(!hasTemplates){
                        				 jarEntry = jarInputStream.getNextJarEntry();
                        				 continue;
                        			 }
                        		 }
                        	 }
                        }


                        // The fixer rewrites the model's references through manifestToStubMapping,
                        // so everything a resource refers to must have been mapped by an earlier
                        // step.
                        Model fixedModel = modelFixer.fixResource(resourceId, model, objectType, manifestToStubMapping);

                        try {
                            String location = null;

                            if (service == Service.LinkPreferences) {
                                location = internallyPutLinkPreferencesModel(fixedModel, projectUrl, HttpContentTypes.RdfXml.getMimeType(), service, getContext(), resourceId);
                            } else {
                                location = internallyPostModel(fixedModel, projectUrl, HttpContentTypes.RdfXml.getMimeType(), service, getContext(), resourceId);
                            }

                            // A null location leaves the archive ID unmapped, so later steps
                            // cannot rewrite references to it.
                            if (location != null) {
                                manifestToStubMapping.put(resourceId, location);
                            }
                        } catch (RRSException e) {
                        	// A rejected create is logged here but not added to templateErrors.
                        	logger.error("Error", e); //$NON-NLS-1$
                        }
                    }

                } catch (Exception e) {
                	logger.error(NLS.bind(RRSNLS.getNLS(ServerMessages.class).ProjectTemplatePostRequest_Importing_Resource_Failed, resourceId),e);
                	templateErrors.add(NLS.bind(RRSNLS.getNLS(ServerMessages.class).ProjectTemplatePostRequest_Importing_Resource_Failed, resourceId));
                }

                jarEntry = jarInputStream.getNextJarEntry();
            }

        } catch (Exception e) {
        	logger.error(NLS.bind(RRSNLS.getNLS(ServerMessages.class).ProjectTemplatePostRequest_Importing_Resources_Failed, resourceId),e);
        	templateErrors.add(NLS.bind(RRSNLS.getNLS(ServerMessages.class).ProjectTemplatePostRequest_Importing_Resources_Failed, resourceId));
        } finally {
            if (jarInputStream != null) jarInputStream.close();
        }

        return dataMap;
    }

    /**
     * Removes every actionId statement of the resource in place.
     */
    private void removeActionId(Model model, String resourceId) {
        Resource currentResource = model.getResource(resourceId);
        currentResource.removeAll(RRMType.actionId);

    }

    /**
     * First pass groups archive IDs by type: each binding expands into all its descendant binding
     * URLs, and ROOT_FOLDER maps directly to the component's root folder. Second pass reserves, in
     * one call per type, as many URIs as the group has IDs, under the folder, link, comment,
     * wrapped-resource or resource path. Nothing is created here. A failing entry adds an error
     * and makes the result false.
     */
    private boolean createStubs(Map<String, Attributes> manifestEntries, Map<String, String> manifestToStubMapping,
            String componentUrl, byte[] templateArchiveBytes, InternalHttpExecutionContext context,
            IProjectTypeSystem projectTypesystem, List<String> enumTypes) throws Exception {

        boolean success = true;

        String rootFolder;
        try {
           // Fails as a bad request when the component's root folder cannot be read, including
           // when getRootFolder returns null.
           rootFolder = ((IFolderHelper) Activator.getInstance().getService(IFolderHelper.class)).getRootFolder(componentUrl, getContext().getConfiguration()).getUri();
        } catch (Exception e) {
            throw RRSException.newBadRequestException(RRSNLS.getNLS(ServerMessages.class).FolderServiceInternal_0);
        }

        String templateFrontingBase = null;
        // collect the resources per type first, their URIs are then reserved in bulk
        Map<ArchiveResourceType, ArrayList<String>> resourcesToCreate = new HashMap<ArchiveResourceType, ArrayList<String>>();

        JarInputStream jarInputStream = ProjectTemplateArchiveUtil.getInstance().getJarInputStream(new ByteArrayInputStream(templateArchiveBytes));
        JarEntry jarEntry = jarInputStream.getNextJarEntry();
        String resourceId = null;
        while (jarEntry != null) {

            Attributes attributes = jarEntry.getAttributes();

            if (attributes != null) {
                try {
                    ArchiveResourceType resourceType;
                    try {
                        resourceType = ArchiveResourceType.valueOf(attributes.getValue("Resource-Type")); //$NON-NLS-1$
                    } catch (IllegalArgumentException e) {
                        LogFactory.getLog(getClass()).debug("Unexpected template resource type " + attributes.getValue("Resource-Type")); //$NON-NLS-1$ //$NON-NLS-2$
                        jarEntry = jarInputStream.getNextJarEntry();
                        continue;
                    }

                    resourceId = attributes.getValue("Resource-Id"); //$NON-NLS-1$

                    String message = this.buildPerformanceTrackingLogMessage( ApplyProjectTemplateTask.STRING_CREATE_STUBS_1, resourceId, ApplyProjectTemplateTask.STRING_CREATE_STUBS_2, resourceType.toString());
                    this.createPerformanceTrackingLogEntry(Stage.CREATING_STUBS, message, resourceId,resourceType);

                    boolean isRequirement = ArchiveResourceType.REQUIREMENT.equals(resourceType);
                    boolean isModule = ArchiveResourceType.MODULE.equals(resourceType);
                    boolean isFolder = ArchiveResourceType.FOLDER.equals(resourceType);
                    boolean isLink = ArchiveResourceType.LINK.equals(resourceType);
                    boolean isBinding = ArchiveResourceType.BINDING.equals(resourceType);
                    boolean isComment = ArchiveResourceType.COMMENT.equals(resourceType);
                    boolean isWrappedResource = ArchiveResourceType.WRAPPED_RESOURCE.equals(resourceType);
                    String resourceUrl;

                    if (isRequirement || isModule || isFolder || isLink || isBinding || isComment || isWrappedResource) {
                        resourceUrl = resourceId;

                        long[] contentLength = new long[1];
                        InputStream inputStream = ProjectTemplateArchiveUtil.getInstance().getInputStreamForJarEntry(jarInputStream, jarEntry, contentLength);

                        if (isBinding || isComment) {
                            if (isBinding) {
	                              // The binding document is parsed with its archive ID as its URL.
	                              Binding structure = (Binding) new BindingParser().parse(resourceUrl, inputStream);

	                              if (!resourcesToCreate.containsKey(resourceType))
	                                  resourcesToCreate.put(resourceType, new ArrayList<String>());
	                              // Only the descendants of the parsed binding get reserved URIs.
	                              // The top binding is mapped to its module's root in
	                              // importBindings.
	                              List<String> bindingUrls = recurseStructureToGetBindingUrls(structure);
	                              resourcesToCreate.get(resourceType).addAll(bindingUrls);

                            } else {
                        		if (!resourcesToCreate.containsKey(resourceType))
                                    resourcesToCreate.put(resourceType, new ArrayList<String>());
                                resourcesToCreate.get(resourceType).add(resourceId);
                            }
                        } else {
                            if (!resourcesToCreate.containsKey(resourceType))
                                resourcesToCreate.put(resourceType, new ArrayList<String>());
                            resourcesToCreate.get(resourceType).add(resourceId);
                            if (templateFrontingBase == null)
                                templateFrontingBase = resourceUrl.split(RRCConstants.Service.Resources.getFrontingName())[0];
                        }

                    } else if (ArchiveResourceType.ROOT_FOLDER.equals(resourceType)) {
                        // No URI is reserved for the root folder; it maps straight to the existing
                        // one.
                        manifestToStubMapping.put(resourceId, rootFolder);
                    }
                } catch (Exception e) {
                    removePerformanceTrackingLogEntry(resourceId);

                    LogFactory.getLog(getClass()).error(NLS.bind(RRSNLS.getNLS(ServerMessages.class).ProjectTemplatePostRequest_Create_Stub_Failed, resourceId), e);
                    this.templateErrors.add(NLS.bind(RRSNLS.getNLS(ServerMessages.class).ProjectTemplatePostRequest_Create_Stub_Failed, resourceId));
                    success = false;
                }
            }

            // Closes the timing entry opened for this entry, if one was opened.
            removePerformanceTrackingLogEntry(resourceId);
            jarEntry = jarInputStream.getNextJarEntry();
        }

        // Create stubs
        for (ArchiveResourceType type : resourcesToCreate.keySet()) {
            ArrayList<String> thisSet = resourcesToCreate.get(type);
            int numOfResourcesToCreate = thisSet.size();
            if (numOfResourcesToCreate > 0) {
                List<String> reserveURIs;
                IReserveURIService reserveUriService = (IReserveURIService) Activator.getInstance().getService(IReserveURIService.class);
                if (type.equals(ArchiveResourceType.FOLDER)) {
                    reserveURIs = reserveUriService.reserveURIs(numOfResourcesToCreate,
                                    Config.getInstance().getRDMFrontSideURL() + "/" +
                                    RRCConstants.Service.Folders.getFrontingName());
                    if (reserveURIs.size() != numOfResourcesToCreate)
                        LogFactory.getLog(getClass()).error("Could not retrieve all " + numOfResourcesToCreate + " URIs");
                } else if (type.equals(ArchiveResourceType.LINK)) {
                    reserveURIs = reserveUriService.reserveURIs(numOfResourcesToCreate,
                                    Config.getInstance().getRDMFrontSideURL() + "/" +
                                    RRCConstants.Service.Links.getFrontingName());
                    if (reserveURIs.size() != numOfResourcesToCreate)
                        LogFactory.getLog(getClass()).error("Could not retrieve all " + numOfResourcesToCreate + " URIs");
                } else if (type.equals(ArchiveResourceType.COMMENT)) {
                    reserveURIs = reserveUriService.reserveURIs(numOfResourcesToCreate,
                                    Config.getInstance().getRDMFrontSideURL() + "/" +
                                    RRCConstants.Service.Comments.getFrontingName());
                    if (reserveURIs.size() != numOfResourcesToCreate)
                        LogFactory.getLog(getClass()).error("Could not retrieve all " + numOfResourcesToCreate + " URIs");
                } else if (type.equals(ArchiveResourceType.WRAPPED_RESOURCE)) {
                    reserveURIs = reserveUriService.reserveURIs(numOfResourcesToCreate,
                                    Config.getInstance().getRDMFrontSideURL() + "/" +
                                    RRCConstants.Service.WrappedResources.getFrontingName());
                    if (reserveURIs.size() != numOfResourcesToCreate)
                        LogFactory.getLog(getClass()).error("Could not retrieve all " + numOfResourcesToCreate + " URIs");
                } else {
                    reserveURIs = reserveUriService.reserveURIs(numOfResourcesToCreate,
                                    Config.getInstance().getRDMFrontSideURL() + "/" +
                                    RRCConstants.Service.Resources.getFrontingName());
                    if (reserveURIs.size() != numOfResourcesToCreate)
                        LogFactory.getLog(getClass()).error("Could not retrieve all " + numOfResourcesToCreate + " URIs");
                }

                // IDs and URIs are paired by position. For a group [a, b] that reserves [u1, u2],
                // a maps to u1 and b maps to u2.
                for (int i = 0; i < numOfResourcesToCreate; i++) {
                    String resourceURI = reserveURIs.get(i);
                    String resourcesToCreateID = thisSet.get(i);
                    manifestToStubMapping.put(resourcesToCreateID,
                            resourceURI);
                }

            }
        }

        return success;
    }

    /**
     * Returns the text after the last '/': a value ending in /resources/abc gives abc, a value
     * ending in '/' gives an empty string, and null or a value without '/' gives null. Used as the
     * Name of creates.
     */
    public static String getSlugFromURI(String reservedUri) {
        String slug = null;
        if (reservedUri != null) {
            int index = reservedUri.lastIndexOf('/');
            if (index != -1)
                slug = reservedUri.substring(index + 1);
        }
        return slug;
    }

    /**
     * Starts one background batch on the task manager's default executor. The batch sends requests
     * from creates until the supplier returns null and reports each result to the handler. The
     * caller continues only once the runnable has started. batchDone is counted down in a finally,
     * so a caller that waits on it after setting cancel is released even when the batch throws.
     */
    private ListenableFuture<?> startBulkPump(final AtomicBoolean cancel, final AtomicInteger failureCount, final BlockingDeque<IServiceRequest> creates, final Map<String,String> resourcesToBeUpdated, final CountDownLatch batchDone) {
        final CountDownLatch ensureStarted = new CountDownLatch(1);
        ListenableFuture<?> bulkThread = TaskManager.getTaskManager().getDefaultExecutor().submit(new Runnable() {

            @Override
            public void run() {
                try {
                    ensureStarted.countDown();
                    Supplier<IServiceRequest> supplier = createSupplier(cancel, creates);
                    ServiceExchangeHandler handler = createHandler(failureCount, resourcesToBeUpdated);
                    // A CoreParams with BATCH_SIZE is used here rather than the task's context.
                    CoreServices.batch(new CoreParams().setBatchSize( BATCH_SIZE ), supplier, handler);
                } finally {
                    batchDone.countDown();
                }
            }
        });
        // Waiting for the runnable to start means the batch is already pulling before the caller
        // queues work. The wait ignores interrupts.
        Uninterruptibles.awaitUninterruptibly(ensureStarted);
        return bulkThread;
    }

    /**
     * Builds the batch handler, which runs on the pump thread. A fault removes the entry keyed by
     * the request URI, counts a failure and records the response text as an error. A completion
     * removes one entry whose value equals the created resource's server path, which marks that
     * stub as filled. The main thread also changes resourcesToBeUpdated at the same time.
     */
    private ServiceExchangeHandler createHandler(final AtomicInteger failureCount, final Map<String,String> resourcesToBeUpdated) {
        ServiceExchangeHandler handler = new ServiceExchangeHandler(context){
            @Override
            public void handleFaultResponse(IServiceExchange exchange, int statusCode) {
                IServiceResponse response = exchange.getResponse();

                String location=exchange.getParams().getURI();
                logger.error("failure to create stub for resource "+location); //$NON-NLS-1$

                resourcesToBeUpdated.remove(location);
                failureCount.incrementAndGet();

                if (response != null) {
                    String msg = response.getHttpResponse().getMessageText();
                    ApplyProjectTemplateTask.this.templateErrors.add( msg );
                }

                ApplyProjectTemplateTask.logger.error("[1] Exception creating resource "+location, exchange.getException()); //$NON-NLS-1$
            }

            @Override
            public void handleCompletionResponse(IServiceExchange exchange) {
                IServiceResponse response = exchange.getResponse();
                String serverURI = null;
                if (response!= null) {
                    serverURI = response.getServerPathURI();
                }
                String location=exchange.getParams().getURI();
                logger.debug("Created resource location: "+serverURI+" from "+location); //$NON-NLS-1$ //$NON-NLS-2$
                if (serverURI != null) {
                    // Removing through the values view drops the first mapping whose new URL
                    // equals the created resource's server path.
                    resourcesToBeUpdated.values().remove(serverURI);
                }
            }
        };
        return handler;
    }

    /**
     * Supplies requests to the batch. Before cancel it polls in 100 ms slices and never returns
     * null, so the batch waits for more work. Once cancel is set it returns whatever poll gives,
     * so queued requests still drain and the first null ends the batch. An interrupt during a poll
     * is ignored and polling continues.
     */
    private Supplier<IServiceRequest> createSupplier(final AtomicBoolean canceled, final BlockingDeque<IServiceRequest> isrs) {

        Supplier<IServiceRequest> supplier = new Supplier<IServiceRequest>() {
            @Override
            public IServiceRequest get() {
                if( canceled.get() ) return isrs.poll();

                while(!canceled.get()){

                    try {
                        IServiceRequest req = isrs.poll( 100, TimeUnit.MILLISECONDS );
                        if( req == null ) continue ;
                        return req;
                    } catch (InterruptedException ignore) {}

                }

                return isrs.poll();
            }
        };
        return supplier;
    }

    /**
     * Recreates module structure for each archive binding after updateStubs has created the
     * modules. Child binding creates and one structure update per module are queued for a
     * background batch. Once the batch ends, every created binding is read back in one bulk call
     * and a creation event is raised for its module. Returns the number of failed entries and
     * failed requests.
     */
    private int importBindings(String templateUrl, Map<String, String> manifestToStubMapping, List<String> enumTypes, String projectUrl, String rootFolderUrl, byte[] templateArchiveBytes, final InternalHttpExecutionContext context) {

        final AtomicInteger failureCount = new AtomicInteger();
        JarInputStream jarInputStream = null;
        String resourceId = null;

        MappingParameters p = (MappingParameters)getContext().getRestParams().init(new MappingParameters());
        String vvcChangeSetDescription = RRSNLS.getNLS(ServerMessages.class).ProjectTemplatePostRequest_Importing_module_information_from_template;

        // This step sets only a change set description on the params and headers; it creates no
        // new mapping change set of its own.
        p.setMappingChangeSetDescription(vvcChangeSetDescription);
        getContext().getRestParams().setMappingChangeSetDescription(vvcChangeSetDescription);
        getContext().getRequest().setHeader("vvc.mapping.changeset.description", //$NON-NLS-1$
                                        vvcChangeSetDescription);

        try {

            jarInputStream = ProjectTemplateArchiveUtil.getInstance().getJarInputStream(new ByteArrayInputStream(templateArchiveBytes));
            JarEntry jarEntry = jarInputStream.getNextJarEntry();

            // requests queued here are sent by the bulk pump while the archive is read
            final BlockingDeque<IServiceRequest> creates = Queues.newLinkedBlockingDeque();
            CountDownLatch batchDone = new CountDownLatch(1);
            final AtomicBoolean cancel = new AtomicBoolean();
            // The pump is started before the archive is read, so creates are sent while later
            // entries are still being parsed.
            startBulkPump(cancel, failureCount, creates, resourcesToBeUpdated, batchDone);

            ModuleStructureSerialiser structureSerialiser = new ModuleStructureSerialiser();

            while (jarEntry != null) {

                Attributes attributes = jarEntry.getAttributes();

                if (attributes != null) {
                    try {
                        ArchiveResourceType resourceType;
                        try {
                            resourceType = ArchiveResourceType.valueOf(attributes.getValue("Resource-Type")); //$NON-NLS-1$
                        } catch (IllegalArgumentException e) {
                            LogFactory.getLog(getClass()).debug("Unexpected template resource type " + attributes.getValue("Resource-Type")); //$NON-NLS-1$ //$NON-NLS-2$
                            jarEntry = jarInputStream.getNextJarEntry();
                            continue;
                        }

                        resourceId = attributes.getValue("Resource-Id"); //$NON-NLS-1$

                        String performanceLogString = this.buildPerformanceTrackingLogMessage(ApplyProjectTemplateTask.STRING_UPDATE_STUBS_1, resourceId, ApplyProjectTemplateTask.STRING_UPDATE_STUBS_2, resourceType.toString());
                        this.createPerformanceTrackingLogEntry(Stage.OTHER, performanceLogString, resourceId,resourceType);

                        // verify type
                        boolean isBinding = ArchiveResourceType.BINDING.equals(resourceType);
                        if (isBinding) {
                            long[] contentLength = new long[1];
                            String resourceUrl = resourceId;
                            InputStream inputStream = ProjectTemplateArchiveUtil.getInstance().getInputStreamForJarEntry(jarInputStream, jarEntry, contentLength);

                            Binding structure = (Binding) new BindingParser().parse(resourceUrl, inputStream);

                            //Replace module id in binding with new module id
                            String originalModuleUrl = structure.getModule();
                            // The binding's module must already be in modulesByManifestUrl.
                            // Otherwise newModule is null and the entry fails with an exception
                            // that is counted as a failure.
                            Module newModule=modulesByManifestUrl.get(originalModuleUrl);
                            final String newModuleRootUrl = newModule.getRoot().getUrl();
                            //Resolve binding url with new module root url
                            structure.setUrl(newModuleRootUrl);

                            //Map the binding to the new module root
                            manifestToStubMapping.put(resourceId,newModuleRootUrl);

                            //Fill modulesNewToOldUrls
                            final String createdModuleUrl = manifestToStubMapping.get(structure.getModule());
                            // The created module URL comes from manifestToStubMapping, keyed by
                            // the module ID named in the binding.
                            modulesNewToOldUrls.put(createdModuleUrl,originalModuleUrl);

                             // The top binding is saved into the structure without attribute
                             // values or a bound identifier.
                             structure.getAttrValList().clear();
                             structure.setBoundIdentifier(null);
                             List<IServiceRequest> recurseStructureUpdateIdsGetRequests = recurseStructureUpdateIdsGetRequests(structure, manifestToStubMapping, createdModuleUrl);
                             // Child binding creates are queued before the structure update of
                             // their module.
                             creates.addAll(recurseStructureUpdateIdsGetRequests);

                             IServiceRequest create = createUpdateModuleBlobRequest(newModule, structure, structureSerialiser);
                             creates.add(create);
                        }
                    } catch (Exception e) {
                        removePerformanceTrackingLogEntry(resourceId);

                        LogFactory.getLog(getClass()).error(NLS.bind(RRSNLS.getNLS(ServerMessages.class).ProjectTemplatePostRequest_Update_Stub_Failed, resourceId), e);
                        failureCount.incrementAndGet();
                    }
                }

                removePerformanceTrackingLogEntry(resourceId);
                jarEntry = jarInputStream.getNextJarEntry();
            }

            // Setting cancel lets the supplier drain the rest of the queue and end the batch. The
            // wait makes sure every create has finished before the bindings are read back.
            cancel.set(true);
            Uninterruptibles.awaitUninterruptibly(batchDone);
            List<IServiceRequest> batchCmd = Lists.newArrayList();
            // Reads back every binding URL queued for creation. Preauthorization is carried over
            // from the context.
            for(String bindURL : bindingList){
            	ArtifactParams params = (ArtifactParams)context.getRestParams().init(new ArtifactParams());
                if(context.isPreAuth()){
                	params.setPreauthorizedUser();
                }
                params.setURI(bindURL);

                IServiceRequest read = IArtifactService.READ.create(params);
                batchCmd.add(read);
            }

            // One bulk call reads all bindings; each exchange is handled independently below.
            List<IServiceExchange> exchanges = CoreServices.bulk(context.getStorageParams(), batchCmd);
            for (int i = 0; i < exchanges.size(); i++) {
                IServiceExchange x = exchanges.get(i);
                IServiceResponse response = x.getResponse();
                Model bindingModel = response.getAdapter(Model.class);
                final String bindingURL = response.getServerPathURI();
                Binding binding = Binding.fromModel(bindingModel,bindingURL);

                // Only bindings whose module was created in this run, and whose Module is known,
                // get a creation event.
                final String oldModuleUrl = modulesNewToOldUrls.get(binding.getModule());
                if(oldModuleUrl!=null){
                	Module newModule = modulesByManifestUrl.get(oldModuleUrl);
                    if(newModule!=null){
                    	// A fake context with a null stream receives a copy of the read response,
                    	// and the event raiser builds its event from that context.
                    	RestParams rp = context.getRestParams().setStream(null);
                    	InternalHttpExecutionContext c = FakeContext.fakeContext(rp);
                    	RRSRestServiceBase.passthru(response, c.getResponse());
                      BindingChangeEventRaiser raiser = new BindingChangeEventRaiser(c,ModuleStorage.create(context));
                      raiser.raiseCreatedEvent(newModule, binding, response.getServerPathURI(), rp.getProjectContext());
                    }
                }
            }
        } catch (Exception e) {
            LogFactory.getLog(getClass()).error(NLS.bind(RRSNLS.getNLS(ServerMessages.class).ProjectTemplatePostRequest_Update_Stubs_Failed, resourceId), e);
            failureCount.incrementAndGet();
        } finally {
            if (jarInputStream != null) {
                try {
                    jarInputStream.close();
                } catch (IOException e) {
                    logger.error("Error", e); //$NON-NLS-1$
                }
            }
            // The description is cleared whether or not the import failed.
            p.setMappingChangeSetDescription(null);
            getContext().getRestParams().setMappingChangeSetDescription(null);
            getContext().getRequest().removeHeaders("vvc.mapping.changeset.description"); //$NON-NLS-1$
        }

        return failureCount.get();
    }

    // iterate through all child bindings adding requests to create to the batch
    private List<IServiceRequest> recurseStructureUpdateIdsGetRequests(Binding parentBinding, Map<String, String> manifestToStubMapping, String moduleUrl) {

        List<IServiceRequest> creates = Lists.newArrayList();

        if (parentBinding.getChildren() != null){
            for (Iterator<Binding> iterator = parentBinding.getChildren().iterator(); iterator.hasNext();) {
                Binding childBinding = iterator.next();

                // remap the bindings artifact urls
                String stubBoundArtifactUrl = childBinding.getBoundArtifact();
                String oldBindingUrl = childBinding.getUrl();

                // The child's reserved URL from createStubs; it becomes both the binding's URL and
                // the base passed to fixResourcesModel.
                final String repoUrl = manifestToStubMapping.get(oldBindingUrl);


                childBinding.setBoundArtifact(manifestToStubMapping.get(stubBoundArtifactUrl));

                UIDService.UID id = manifestToNewIdMap.get(stubBoundArtifactUrl);
                if (id != null) {
                    childBinding.setBoundIdentifier(id.getId());
                    childBinding.setModule(moduleUrl);
                    //Resolve binding url with new module root url
                    childBinding.setUrl(repoUrl);
                    childBinding.setNodeType(RRMRequirements.artifactType.getURI());

                    childBinding.setParentBinding(manifestToStubMapping.get(childBinding.getParentBinding()));

                    InputStream stream = null;
                    try {
                        // If serialisation throws, the error is logged and the create is still
                        // built with a null stream.
                        stream = fixResourcesModel(childBinding.getModel(Binding.BindingModelView.PhysicalModuleBinding), repoUrl, repoUrl, manifestToStubMapping, false);
                    } catch (Exception e) {
                      logger.error("Error", e);
                    }
                    String nameSlug = getSlugFromURI(repoUrl);

                    StorageParams params = context.getStorageParams().as(StorageParams.class).setStream(stream).setContentType(HttpContentTypes.RdfXml.getMimeType());
                    params.setName(nameSlug);
                    // oldLocation passes the binding's archive URL along with the create.
                    params.internalSetParameter( "net.galbenia.jfs.owning-context", new ProjectContext(projectUrl).getOwningContextUrl() ); //$NON-NLS-1$
                    params.internalSetParameter("oldLocation", oldBindingUrl);
                    params.setProjectContext(projectUrl);
                    // The create targets the storage resources collection and uses the reserved
                    // URL's last segment as its Name.
                    params.setURI( Config.getInstance().getJFSStorageUrl() + RRCConstants.Service.Resources.getStorageName());
                    params.setConfigurationUri(getContext().getConfiguration());

                    creates.add(IStorageService.CREATE.create(params));
                    // Recorded so the binding can be read back once the batch has finished.
                    bindingList.add(repoUrl);

                    creates.addAll(recurseStructureUpdateIdsGetRequests(childBinding, manifestToStubMapping, moduleUrl));
                } else {
                    LogFactory.getLog(getClass()).debug(NLS.bind(RRSNLS.getNLS(ServerMessages.class).ProjectTemplatePostRequest_Resource_Not_Found_In_Template,stubBoundArtifactUrl));
                    resourcesToBeUpdated.remove(oldBindingUrl);
                    recurseStructureUpdateIdsGetRequests(childBinding, manifestToStubMapping, moduleUrl);
                }
            }

            return creates;
        } else {
            return creates;
        }
    }

    /**
     * Recursively walks a parent binding and gets all child binding urls, returning the result in List<String>
     */
    private List<String> recurseStructureToGetBindingUrls(Binding parentBinding) {

        // Pre-order: a child's URL comes before its descendants' URLs. For a root with child A,
        // which has child A1, followed by child B, the list is [A, A1, B].
        List<String> bindingUrls = Lists.newArrayList();

        if (parentBinding.getChildren() != null){
            for (Iterator<Binding> iterator = parentBinding.getChildren().iterator(); iterator.hasNext();) {
                Binding childBinding = iterator.next();

                String oldBindingUrl = childBinding.getUrl();
                bindingUrls.add(oldBindingUrl);

                bindingUrls.addAll(recurseStructureToGetBindingUrls(childBinding));
            }

            return bindingUrls;
        } else {
            return bindingUrls;
        }
    }

    /**
     * Fetches the module's current structure synchronously, replaces its root with the remapped
     * binding tree and returns an UPDATE without executing it. The request carries the retrieved
     * ETag as If-Match, so it only succeeds if the structure is unchanged when the batch sends it.
     */
    private IServiceRequest createUpdateModuleBlobRequest(Module newModule,
            Binding structure, ModuleStructureSerialiser structureSerialiser) throws Exception {
          StorageParams structureParams = context.getStorageParams().as(StorageParams.class);
          String structureUrl = ModuleResourceUris.getStructureConceptFromModuleUrl(newModule.getUrl());
          structureParams.setURI(structureUrl);
          IServiceResponse response = IStorageService.RETRIEVE.create(structureParams).execute();
          Module moduleObject = structureSerialiser.deserialise(response);
          moduleObject.setRoot(structure);
          byte[] structureBytes = ModuleStructureSerialiser.serialise(moduleObject);
          InputStream stream = new ByteArrayInputStream(structureBytes);
          structureParams.internalSetParameter( "net.galbenia.jfs.owning-context", new ProjectContext(projectUrl).getOwningContextUrl() ); //$NON-NLS-1$
          structureParams.setProjectContext(projectUrl);
          structureParams.setStream(stream);
          structureParams.setContentType(response.getContentType());
          structureParams.setIfMatches(response.getEtag());
          structureParams.setConfigurationUri(getContext().getConfiguration());
          return IStorageService.UPDATE.create(structureParams);
    }

    /**
     * Fills the stubs reserved by createStubs within one mapping change set. Requirements, wrapped
     * artifacts, folders, links, comments, wrapped resources and bookmarks are queued for the
     * background batch. Modules are posted synchronously, and enum attribute types and requirement
     * types are PUT. After the queue drains the change set is committed, then held-back folders
     * are updated. Returns the number of failed entries and requests.
     */
    private int updateStubs(String templateUrl, Map<String, String> manifestToStubMapping, List<String> enumTypes, String projectUrl, String rootFolderUrl, byte[] templateArchiveBytes, InternalHttpExecutionContext context)
    {
        final AtomicInteger failureCount = new AtomicInteger();
        JarInputStream jarInputStream = null;
        String resourceId = null;

        // requests queued here are sent by the bulk pump while the archive is read
        BlockingDeque<IServiceRequest> bulkActions = Queues.newLinkedBlockingDeque();
        CountDownLatch batchDone = new CountDownLatch(1);
        final AtomicBoolean cancel = new AtomicBoolean();
        // The pump is started before the archive is read, so creates are sent while later entries
        // are still being parsed.
        startBulkPump(cancel, failureCount, bulkActions, resourcesToBeUpdated, batchDone);


        // Caches the attribute definitions per object type across all artifacts, so each type is
        // looked up in the type system once.
        HashMap<String, HashMap<String, Object>> attributeMap = new HashMap<String, HashMap<String, Object>>();
        IModuleStorage moduleStorage = ModuleStorage.create(context);

        //create mapping change set and pass it through header/rest params
        IMappingService mappingService = (IMappingService)Activator.getInstance().getService(IMappingService.class);
        MappingParameters mappingParams = createMappingChangeset(mappingService);

        List<TemplateResourceInfo> folderArchiveInfo = Lists.newArrayList();

        // Running comment count per commented resource URI, used to number comments.
        Map<String, Integer> commentCounts = new HashMap<String, Integer>();

        try {
            jarInputStream = ProjectTemplateArchiveUtil.getInstance().getJarInputStream(new ByteArrayInputStream(templateArchiveBytes));
            JarEntry jarEntry = jarInputStream.getNextJarEntry();
            AllURIResourceFixer allUriFixer = new AllURIResourceFixer(projectUrl, context.getConfiguration(), templateWarnings);
            LinkResourceFixer linkFixer = new LinkResourceFixer(projectUrl, context.getConfiguration(), templateWarnings, enumTypes);
            List<Neighbors> neighbors = new ArrayList<Neighbors>();
            while (jarEntry != null) {

                Attributes attributes = jarEntry.getAttributes();
                if (attributes != null) {
                    try {
                        ArchiveResourceType resourceType;
                        try {
                            resourceType = ArchiveResourceType.valueOf(attributes.getValue("Resource-Type")); //$NON-NLS-1$
                        } catch (IllegalArgumentException e) {
                            LogFactory.getLog(getClass()).debug("Unexpected template resource type " + attributes.getValue("Resource-Type")); //$NON-NLS-1$ //$NON-NLS-2$
                            jarEntry = jarInputStream.getNextJarEntry();
                            continue;
                        }

                        resourceId = attributes.getValue("Resource-Id"); //$NON-NLS-1$

                        String performanceLogString = this.buildPerformanceTrackingLogMessage(ApplyProjectTemplateTask.STRING_UPDATE_STUBS_1, resourceId, ApplyProjectTemplateTask.STRING_UPDATE_STUBS_2, resourceType.toString());
                        this.createPerformanceTrackingLogEntry(Stage.UPDATING_STUBS, performanceLogString, resourceId,resourceType);

                        String repoUrl = manifestToStubMapping.get(resourceId);
                        boolean isRequirement = ArchiveResourceType.REQUIREMENT.equals(resourceType);
                        boolean isModule = ArchiveResourceType.MODULE.equals(resourceType);
                        boolean isFolder = ArchiveResourceType.FOLDER.equals(resourceType);
                        boolean isLink = ArchiveResourceType.LINK.equals(resourceType);
                        boolean isComment = ArchiveResourceType.COMMENT.equals(resourceType);
                        boolean isRequirementType = ArchiveResourceType.REQUIREMENT_TYPE.equals(resourceType);
                        boolean isWrappedResource = ArchiveResourceType.WRAPPED_RESOURCE.equals(resourceType);
                        // Entries whose ID has no mapping skip this branch. Tag associations are
                        // only handled in the else branch, when their ID has no mapping.
                        if(repoUrl != null){
                            if (isRequirement || isModule || isFolder || isLink) {
                                String resourceInTemplateUrl = resourceId;

                                long[] contentLength = new long[1];
                                InputStream inputStream = ProjectTemplateArchiveUtil.getInstance().getInputStreamForJarEntry(jarInputStream, jarEntry, contentLength);

                                Model model = RRMRequirements.initialiseRRMModel();
                                RDFReader reader = model.getReader();

                                // Lax error mode lets the RDF reader carry on past problems in
                                // archived content instead of failing the whole entry.
                                reader.setProperty("error-mode", "lax");//$NON-NLS-1$ //$NON-NLS-2$
                                reader.read(model, inputStream, resourceId);
                                Resource requirmentModelResource = model.getResource(resourceId);
                                boolean isWrapper = false;
                                // A resource with a wrappedResourceURI property is rewritten with
                                // fixWrapperResource; all others use fixResource.
                                if (requirmentModelResource.hasProperty(RRMWrapperResource.wrappedResourceURI)) {
                                	isWrapper = true;
                                	model = new ArtifactResourceFixer(projectUrl, context.getConfiguration(), templateWarnings, enumTypes, repoUrl, true).fixWrapperResource(resourceInTemplateUrl, model, requirmentModelResource, manifestToStubMapping);
                                } else {
                                	model = new ArtifactResourceFixer(projectUrl, context.getConfiguration(), templateWarnings, enumTypes, repoUrl, true).fixResource(resourceInTemplateUrl, model, requirmentModelResource, manifestToStubMapping);
                                }

                                // Drops attribute values that do not belong to the artifact's
                                // types, and the associated views, before the content is stored.
                                ensureArtifactAttributesAreValid(context, context.getConfiguration(), model, requirmentModelResource, attributeMap);

                                String location = null;
                                if(isWrapper){

                                	// Wrapped artifacts are created at their reserved URL without
                                	// permission checks, changelog or format validation.
                                	// Non-initial workflow states and explicit wrapper creation
                                	// are allowed.
                                	ArtifactParams params = context.getStorageParams().as(ArtifactParams.class)
                					    .setPlaceholder(repoUrl)
                					    .setContentType(HttpContentTypes.RdfXml.getMimeType());


                                	params.setName(getSlugFromURI(repoUrl));
                                	params.internalSetParameter( "net.galbenia.jfs.owning-context", new ProjectContext(projectUrl).getOwningContextUrl() ); //$NON-NLS-1$
                                	params.internalSetParameter("oldLocation", resourceInTemplateUrl);
                					params.setProjectContext(projectUrl);
                					params.setSendEvents(Config.getInstance().isTemplateChangeEventsEnabled());
                					params.setSkipPermissionsCheck(true);
                					params.setWriteChangelog(false);
                					params.setArtifactFormatValidationEnabled(false);
                					params.setAllowNonInitialWorfklowState(true);
                					params.setConfigurationUri(getContext().getConfiguration());
                					params.setExplicitWrapperCreationAllowed(true);

                                    InputStream stream = fixResourcesModel(model, repoUrl, resourceInTemplateUrl, manifestToStubMapping, true);
                                    params.setStream(stream);
        					        params.setURI(Config.getInstance().getJFSStorageUrl() + RRCConstants.Service.Resources.getStorageName());
        							bulkActions.add(IArtifactService.CREATE.create(params));
        							location = null;
                                }else if(isRequirement || isFolder || isLink) {
                                    if(isLink){
                                        // Links use LinkResourceFixer; requirements and folders
                                        // use the generic all-URI fixer.
                                        model = linkFixer.fixResource(resourceId, model, model.getResource(resourceId), manifestToStubMapping);
                                    } else {
                                        model = allUriFixer.fixResource(resourceId, model, model.getResource(resourceId), manifestToStubMapping);
                                    }
                                    String nameSlug = getSlugFromURI(repoUrl);
                                    if (isRequirement) {

                                            // Requirements are created through the artifact
                                            // service at their reserved placeholder, with the same
                                            // relaxed checks as wrapped artifacts.
                                            ArtifactParams params = context.getStorageParams().as(ArtifactParams.class)
                                            .setPlaceholder(repoUrl)
                                            .setContentType(HttpContentTypes.RdfXml.getMimeType());


                                            params.setName(nameSlug);
                                            params.internalSetParameter( "net.galbenia.jfs.owning-context", new ProjectContext(projectUrl).getOwningContextUrl() ); //$NON-NLS-1$
                                            params.internalSetParameter("oldLocation", resourceInTemplateUrl);
                                            params.setProjectContext(projectUrl);
                                            params.setSendEvents(Config.getInstance().isTemplateChangeEventsEnabled());
                                            params.setSkipPermissionsCheck(true);
                                            params.setWriteChangelog(false);
                                            params.setArtifactFormatValidationEnabled(false);
                                            params.setAllowNonInitialWorfklowState(true);
                                            params.setConfigurationUri(getContext().getConfiguration());

                                            // The passed true also rewrites links inside the
                                            // requirement's rich content.
                                            InputStream stream = fixResourcesModel(model, repoUrl, resourceInTemplateUrl, manifestToStubMapping, true);
                                            params.setStream(stream);
                                            params.setURI(Config.getInstance().getJFSStorageUrl() + RRCConstants.Service.Resources.getStorageName());
                                            bulkActions.add(IArtifactService.CREATE.create(params));
                                    } else {
                                        // store content fixing up links
                                        InputStream stream = fixResourcesModel(model, repoUrl, resourceInTemplateUrl, manifestToStubMapping, false);
                                        StorageParams params = context.getStorageParams().as(StorageParams.class).setStream(stream);
                                        params.setContentType(HttpContentTypes.RdfXml.getMimeType());
                                        if (isFolder)
                                            params.setURI(Config.getInstance().getJFSStorageUrl()+RRCConstants.Service.Folders.getStorageName());
                                        else if (isLink){
                                            params.setURI(Config.getInstance().getJFSStorageUrl()+RRCConstants.Service.Links.getStorageName());
                                        }
                                        params.setName(nameSlug);
                                        params.internalSetParameter("net.galbenia.jfs.owning-context", new ProjectContext(projectUrl).getOwningContextUrl() ); //$NON-NLS-1$
                                        params.internalSetParameter("oldLocation", resourceInTemplateUrl);
                                        params.setProjectContext(projectUrl);
                                        params.setConfigurationUri(getContext().getConfiguration());

                                        bulkActions.add(IStorageService.CREATE.create(params));

                                        if (isLink) {
                                            String linkUri = repoUrl;
                                            // stash links away to insert neighbors into temp index
                                            Resource linkResource = model.getResource(resourceInTemplateUrl);
                                            // A link gives its subject a neighbor entry pointing
                                            // at the link, and also its object when the object is
                                            // under the resources fronting URL. A link missing
                                            // either end gets no entries.
                                            String locationFrom = getResourceProperty(linkResource, RDF.subject);
                                            String locationTo = getResourceProperty(linkResource, RDF.object);
                                            if (locationFrom != null && locationTo != null){
                                                Neighbors fromNeighbors = new Neighbors(locationFrom, Arrays.asList(linkUri));
                                                neighbors.add(fromNeighbors);

                                                // only link targets that are resources get a neighbor entry
                                                if (locationTo.startsWith(RRCConstants.Service.Resources.getServiceURI().getFrontingServiceUrl())) {
                                                    Neighbors toNeighbors = new Neighbors(locationTo, Arrays.asList(linkUri));
                                                    neighbors.add(toNeighbors);
                                                }
                                            }
                                        }
                                    }

                                    // Queued creates report their outcome later through the batch
                                    // handler, so location stays null here.
                                    location = null;
                                } else {
                                    // Modules are posted synchronously because the returned
                                    // location is needed to build the Module that importBindings
                                    // uses.
                                    location = internallyPostResourcesModel(model, projectUrl, repoUrl, resourceInTemplateUrl, HttpContentTypes.RdfXml.getMimeType(), Service.Resources, context, manifestToStubMapping);
                                    // Depending on RepositoryVersion, the Module is built here
                                    // from the posted model or read back from module storage
                                    // below.
                                    if(isModule && RepositoryVersion.is06Aware()) {
                                        Module module = Module.fromModel(model, location);
                                        modulesByManifestUrl.put(resourceId, module);
                                    }
                                }

                                // A synchronous post that returned a location counts as updated
                                // and is removed from resourcesToBeUpdated here.
                                if(location != null){
                                    resourcesToBeUpdated.remove(resourceInTemplateUrl);
                                    if(isModule && !RepositoryVersion.is06Aware()){
                                        Module m = moduleStorage.getModule(repoUrl, false, false, false);
                                        modulesByManifestUrl.put(resourceId, m);
                                    }
                                }
                            }
                            else if (isWrappedResource) {

							// create wrapped resource
							long[] contentLength = new long[1];
							byte[] content = ProjectTemplateArchiveUtil.getInstance().getBytesForJarEntry(jarInputStream, jarEntry, contentLength);

							// The archive may give a Content-Type per entry; without one the
							// content is stored as RDF/XML.
							String contentType = attributes.getValue("Content-Type"); //$NON-NLS-1$
							if (contentType == null) {
								contentType = HttpContentTypes.RdfXml.getMimeType();
							}

	                		StorageParams params = context.getStorageParams().as(StorageParams.class);
			                params.setContentType(contentType);
			                params.setName(getSlugFromURI(repoUrl));
		                    params.internalSetParameter( "net.galbenia.jfs.owning-context", new ProjectContext(projectUrl).getOwningContextUrl() ); //$NON-NLS-1$
		                    params.internalSetParameter("oldLocation", resourceId);
			                params.setProjectContext(projectUrl);
			                params.setStream(StreamUtil.toStream(content));
			                params.setConfigurationUri(getContext().getConfiguration());
	                        params.setURI(Config.getInstance().getJFSStorageUrl()+RRCConstants.Service.WrappedResources.getStorageName());
	                        bulkActions.add(IStorageService.CREATE.create(params));

                            }
                            else if (ArchiveResourceType.FOLDER.equals(resourceType)) {
                                InputStream jarEntryIS = ProjectTemplateArchiveUtil.getInstance().getInputStreamForJarEntry(jarInputStream, jarEntry, new long[1]);
                                folderArchiveInfo.add(new TemplateResourceInfo(attributes, jarEntryIS));
                            }
                            else if (isComment) {
                                long[] contentLength = new long[1];
                                byte[] commentBytes = ProjectTemplateArchiveUtil.getInstance().getBytesForJarEntry(jarInputStream, jarEntry, contentLength);
                                // Comments on the same resource are numbered in archive order, so
                                // the first gets 1 and the second gets 2. The counter is keyed by
                                // the text of resourceUri, and comments without one all share the
                                // empty-string counter.
                                String commentString = new String(commentBytes, CharSet.Utf8.getJavaCanonicalForm());
                                String commentedResourceUri = getCommentResourceUri(commentString);
                                int commentIndex = 1;
                                if (commentCounts.containsKey(commentedResourceUri)) {
                                    commentIndex = commentCounts.get(commentedResourceUri).intValue() + 1;
                                }
                                commentCounts.put(commentedResourceUri, commentIndex);

                                // A comment that already has a commentNumber keeps it, but it
                                // still advances the counter.
                                commentString = injectCommentNumber(commentIndex, commentString);

                                // Swaps every mapped URL in the comment text for its new
                                // repository URL before the bytes are stored.
                                commentBytes = swapUrlsInString(commentString, repoUrl,
                                        resourceId, manifestToStubMapping).getBytes(CharSet.Utf8.getJavaCanonicalForm());

                                InputStream commentStream = new ByteArrayInputStream(commentBytes);


                                StorageParams params = context.getStorageParams().as(StorageParams.class)
                							.setContentType(HttpContentTypes.Comment.getMimeType());
                                params.setName(getSlugFromURI(repoUrl));
                                params.internalSetParameter( "net.galbenia.jfs.owning-context", new ProjectContext(projectUrl).getOwningContextUrl() ); //$NON-NLS-1$
                                params.internalSetParameter("oldLocation", resourceId);
                                params.setProjectContext(projectUrl);
                                params.setStream(commentStream);
                                params.setConfigurationUri(getContext().getConfiguration());

                                params.setURI(Config.getInstance().getJFSStorageUrl()+RRCConstants.Service.Comments.getStorageName());

                                bulkActions.add(IStorageService.CREATE.create(params));
                            }
                            else if(ArchiveResourceType.ATTRIBUTE_TYPE.equals(resourceType)) {
                                long[] contentLength = new long[1];
                                InputStream inputStream = ProjectTemplateArchiveUtil.getInstance().getInputStreamForJarEntry(jarInputStream, jarEntry, contentLength);

                                Model typeModel = RRMModel.initialiseRRMModel();
                                typeModel.read(inputStream, resourceId);
                                Resource attributeType = typeModel.getResource(resourceId);
                                StmtIterator enumStmt = attributeType.listProperties(RRMType.enumEntries);
                                // Attribute types with enum entries are PUT again to their
                                // repository URL. Other attribute types are left as imported
                                // earlier.
                                if (enumStmt != null && !enumStmt.toList().isEmpty()) {
                                  ByteArrayOutputStream newModelContent = new ByteArrayOutputStream();
                                  typeModel.write(newModelContent, "RDF/XML-ABBREV", resourceId);
                                  internallyPutModel(typeModel, projectUrl, repoUrl, resourceId, HttpContentTypes.RdfXml.getMimeType(), Service.Types, context, false, null, true);
                                }
                            }
                            else if(isRequirementType) {
                                long[] contentLength = new long[1];
                                InputStream inputStream = ProjectTemplateArchiveUtil.getInstance().getInputStreamForJarEntry(jarInputStream, jarEntry, contentLength);

                                Model typeModel = RRMModel.initialiseRRMModel();
                                typeModel.read(inputStream, resourceId);
                                removeActionId(typeModel, resourceId);
                                ByteArrayOutputStream newModelContent = new ByteArrayOutputStream();
                                typeModel.write(newModelContent, "RDF/XML-ABBREV", resourceId);
                                Resource resource = typeModel.getResource(resourceId);
                                // The requirement type is fixed after its actionId is removed,
                                // then PUT to its repository URL.
                                new ObjectTypeResourceFixer(projectUrl, context.getConfiguration(), templateWarnings).fixResource(repoUrl, typeModel, resource, manifestToStubMapping);

                                internallyPutModel(typeModel, projectUrl, repoUrl, resourceId, HttpContentTypes.RdfXml.getMimeType(), Service.Types, context, false, null, true);
                            }
                        } else if ( ArchiveResourceType.TAG_ASSOCIATIONS.equals(resourceType)) {
                            String bookmarkUrl = resourceId;
                            long[] contentLength = new long[1];
                            InputStream inputStream = ProjectTemplateArchiveUtil.getInstance().getInputStreamForJarEntry(jarInputStream, jarEntry, contentLength);
                            Bookmark bookmark = new Bookmark(bookmarkUrl, inputStream);
                            // The bookmarked resource is resolved against the bookmark's own
                            // archive URL and mapped. With no mapping the bookmark is dropped.
                            String newAbout = determineManifestMapping(manifestToStubMapping, bookmark.getResourceUrl(), bookmarkUrl, RelativeUriHelper.getBookmarkUrl(), true);
                            // discard bookmark if requirement can't be found
                            if (newAbout == null) {
                                jarEntry = jarInputStream.getNextJarEntry();
                                continue;
                            }

                            bookmark.setResourceUrl(newAbout);

                            // Private bookmarks are not recreated.
                            if(bookmark.getScope() == Scope.PRIVATE){
                                jarEntry = jarInputStream.getNextJarEntry();
                                continue;
                            }

                            // A parent folder that cannot be mapped falls back to the root folder,
                            // and only when the template has no folders.
                            String newParent = determineManifestMapping(manifestToStubMapping, bookmark.getParentFolder(), bookmarkUrl, RelativeUriHelper.getBookmarkUrl(), true);
                            if (newParent != null) {
                                bookmark.setParentFolder(newParent);
                            } else if (rootFolderUrl != null) {
                                // parent not found, add to root
                                rootFolderUrl = RelativeUriUtil.getRelativeUri(rootFolderUrl, RelativeUriHelper.getBookmarkUrl());
                                bookmark.setParentFolder(rootFolderUrl);
                            }

                            List<String> tagUrls = new ArrayList<String>(bookmark.getTagUrls());
                            for (String tag : tagUrls) {
                                String newTag = determineManifestMapping(manifestToStubMapping, tag, bookmarkUrl, RelativeUriHelper.getBookmarkUrl(), true);
                                if (newTag != null) {
                                    bookmark.removeTagUrls(tag);
                                    bookmark.addTagUrls(newTag);
                                } else {
                                    // A tag that cannot be mapped only produces a warning when the
                                    // template says it contained tags. If that flag cannot be
                                    // read, hasTags stays true and the warning is still added.
                                    boolean hasTags = true;
                                    if (projectTemplate != null) {
                                        try {
                                            Model model = projectTemplate.getResourceModel();
                                            Resource resource = model.getResource(templateUrl);
                                            hasTags = resource.getProperty(RRMProjectTemplates.hasTags).getBoolean();
                                        } catch (Exception e) {
                                        	logger.error("Error", e); //$NON-NLS-1$
                                        }
                                    }

                                    if (hasTags) {
                                        String msg = NLS.bind(RRSNLS.getNLS(ServerMessages.class).ProjectTemplatePostRequest_Tag_reference_0_in_original_bookm_, new Object[] { tag, bookmarkUrl });
                                        LogFactory.getLog(getClass()).warn(msg);
                                        templateWarnings.add(msg);
                                    }
                                }
                            }

                            // The bookmark's new URL reuses the last segment of the mapped
                            // resource URL. A bookmark on a resource ending in abc becomes
                            // .../<bookmarks fronting name>/abc.
                            String newId = getSlugFromURI(bookmark.getResourceUrl());
                            String newUri = new StringBuilder().append(Config.getInstance().getRDMFrontSideURL()).append("/")
                            								   .append(RRCConstants.Service.Bookmarks.getFrontingName()).append("/")
                            								   .append(newId).toString();
                            bookmark.setUrl(newUri);

                            StorageParams bookmarkParams = context.getStorageParams();
                            bookmarkParams.setContentType(HttpContentTypes.RdfXml.getMimeType());
                            bookmarkParams.setProjectContext(projectUrl);
                            bookmarkParams.setModel(bookmark.getBookmarkModel(context.getRestParams().getComponent()));
                            bookmarkParams.setName(newId);

                            bookmarkParams.setURI(Config.getInstance().getJFSStorageUrl() + RRCConstants.Service.Bookmarks.getStorageName());
                            bookmarkParams.internalSetParameter( "net.galbenia.jfs.owning-context", new ProjectContext(projectUrl).getOwningContextUrl() ); //$NON-NLS-1$
                            bookmarkParams.setConfigurationUri(getContext().getConfiguration());
                            bulkActions.add(IStorageService.CREATE.create(bookmarkParams));

                            // The bookmark is registered as a neighbor of the absolute artifact
                            // URL, resolved from the relative newAbout.
                            String artifactUri = RelativeUriUtil.resolveRelativeUri(RelativeUriHelper.getRequirementUrl(), newAbout);

                            Neighbors neighbor = new Neighbors(artifactUri, Arrays.asList(newUri));
                            neighbors.add(neighbor);
                        }

                        // Neighbors gathered for this entry are sent right away and the list is
                        // cleared, so each one is added once.
                        if(neighbors.size() > 0){
                            // pump list of neighbors into temp store
                            INeighborsService neighborService = (INeighborsService) ServiceManager.getService(this, INeighborsService.class);
                            CoreParams neighborParams = context.getStorageParams().init(new CoreParams());
                            neighborService.addNeighbors(neighborParams, neighbors.toArray( new Neighbors[0] ));
                            // reset the neighbors list
                            neighbors.clear();
                         }
                    } catch (Exception e) {
                        removePerformanceTrackingLogEntry(resourceId);

                        LogFactory.getLog(getClass()).error(NLS.bind(RRSNLS.getNLS(ServerMessages.class).ProjectTemplatePostRequest_Update_Stub_Failed, resourceId), e);
                        failureCount.incrementAndGet();
                    }
                }

                removePerformanceTrackingLogEntry(resourceId);
                jarEntry = jarInputStream.getNextJarEntry();
            }

            // The change set is committed only after the batch has sent every queued create. An
            // exception before this point skips the commit.
            cancel.set(true);
            Uninterruptibles.awaitUninterruptibly(batchDone);

            //Commit the mapping creation
            mappingService.commit(mappingParams);
        } catch (Exception e) {
            LogFactory.getLog(getClass()).error(NLS.bind(RRSNLS.getNLS(ServerMessages.class).ProjectTemplatePostRequest_Update_Stubs_Failed, resourceId), e);
            failureCount.incrementAndGet();
        } finally {
            if (jarInputStream != null)
                try {
                    jarInputStream.close();
                } catch (IOException e) {
                    logger.error("Error", e); //$NON-NLS-1$
                }
        }

        //remove the attributes
        mappingParams.setMappingChangeSet(null);
        // Clearing happens after the finally and before the folder updates, so those updates run
        // without the change set.
        mappingParams.setMappingChangeSetDescription(null);
        getContext().getRestParams().setMappingChangeSet(null);
        getContext().getRestParams().setMappingChangeSetDescription(null);
        getContext().getRequest().removeHeaders("vvc.mapping.changeset"); //$NON-NLS-1$
        getContext().getRequest().removeHeaders("vvc.mapping.changeset.description"); //$NON-NLS-1$

        // Folders are updated last, one synchronous update each, with parent and process area
        // remapped. A process area that cannot be mapped becomes the project URL relative to the
        // folder service URL.
        for (TemplateResourceInfo resourceInfo : folderArchiveInfo) {
            String folderResourceId = resourceInfo.attributes.getValue("Resource-Id"); //$NON-NLS-1$
            try {

                String performanceLogString = this.buildPerformanceTrackingLogMessage(ApplyProjectTemplateTask.STRING_UPDATE_STUBS_1, folderResourceId, ApplyProjectTemplateTask.STRING_UPDATE_STUBS_2, ArchiveResourceType.FOLDER.toString());
                this.createPerformanceTrackingLogEntry(Stage.UPDATING_STUBS, performanceLogString, folderResourceId,ArchiveResourceType.FOLDER);

                String repoUrl = manifestToStubMapping.get(folderResourceId);
                Folder deserializeFolder = FolderUtil.deserializeFolder(resourceInfo.jarEntryIS, repoUrl);
                Parent parent = deserializeFolder.getParent();
                    // Relative parents resolve against the folder's own archive id.
                    String newReferenceRepoUrl = determineManifestMapping(manifestToStubMapping, parent.getResource(), folderResourceId, RelativeUriHelper.getFolderUrl(), true);
                    if (newReferenceRepoUrl != null) {
                        parent.setUri(newReferenceRepoUrl);
                    }

                    // process area
                    String processArea = deserializeFolder.getProcessArea();
                    String newRepo = null;
                    if (processArea != null) {
                        newRepo = determineManifestMapping(manifestToStubMapping, processArea, folderResourceId, RelativeUriHelper.getFolderUrl(), true);
                    }
                    if (newRepo != null) {
                        deserializeFolder.setProcessArea(newRepo);
                    } else {
                        String projectUrlRel = RelativeUriUtil.getRelativeUri(projectUrl, RelativeUriHelper.getFolderUrl());
                        deserializeFolder.setProcessArea(projectUrlRel);
                    }

                    // update the folder stub
                    String componentUri = context.getRequest().getFirstHeader("X-Component").getValue(); //$NON-NLS-1$
                    FolderParams updateParams = new FolderParams();
                    updateParams.setConceptUri(repoUrl);
                    updateParams.setFolder(deserializeFolder);
                    updateParams.setProjectContext(projectUrl);
                    updateParams.setConfigurationUri(context.getConfiguration());
                    updateParams.setComponent(componentUri);

                    // The component comes from the request's X-Component header. Without that
                    // header this folder fails with a counted exception.
                    IFolderService.UPDATE.execute(updateParams);

            } catch (Exception e) {
                LogFactory.getLog(getClass()).error(NLS.bind(RRSNLS.getNLS(ServerMessages.class).ProjectTemplatePostRequest_Update_Stubs_Failed, resourceId), e);
                failureCount.incrementAndGet();
            }
            finally {
                // The timing entry is closed whether the update succeeded or not.
                this.removePerformanceTrackingLogEntry(folderResourceId);
            }
        }

        return failureCount.get();
    }

    /**
     * Returns the URI of the object of the first statement with the property, or null when there
     * is no such statement.
     */
    private String getResourceProperty(Resource resource, Property property) {
        String value = null;
        Statement statement = resource.getProperty(property);
        if (statement != null)
            value = statement.getResource().getURI();
        return value;
    }

    /**
     * Creates the change set that updateStubs works in. It is put, with its description, on the
     * returned params, the context's rest params and the request headers; updateStubs commits it
     * and clears them.
     */
    private MappingParameters createMappingChangeset(IMappingService mappingService) {
        MappingParameters p = (MappingParameters)getContext().getRestParams().init(new MappingParameters());
        String vvcChangeSet = mappingService.createMappingChangeSet(p);
        logger.debug("Created new mapping changeset " + vvcChangeSet); //$NON-NLS-1$

        p.setMappingChangeSet(vvcChangeSet);
        p.setMappingChangeSetDescription(RRSNLS.getNLS(ServerMessages.class).ProjectTemplatePostRequest_Updating_artifacts_and_fixing_up_li_);

        getContext().getRestParams().setMappingChangeSet(vvcChangeSet);
        getContext().getRestParams().setMappingChangeSetDescription(RRSNLS.getNLS(ServerMessages.class).ProjectTemplatePostRequest_Updating_artifacts_and_fixing_up_li_);
        getContext().getRequest().setHeader("vvc.mapping.changeset", vvcChangeSet); //$NON-NLS-1$
        getContext().getRequest().setHeader("vvc.mapping.changeset.description", RRSNLS.getNLS(ServerMessages.class).ProjectTemplatePostRequest_Updating_artifacts_and_fixing_up_li_); //$NON-NLS-1$
        return p;
    }

    /**
     * Removes from an artifact model every attribute value whose definition is neither on one of
     * the artifact's types nor well-known, plus values with no definition and any associated
     * views. When the title is server-generated, the archived title is replaced by an empty one,
     * because a title attribute must exist. Types are cached in attributeMap across calls.
     */
    private void ensureArtifactAttributesAreValid(IDoNothingInterface context, String configuration, Model reqModel, Resource requirmentModelResource, HashMap<String, HashMap<String, Object>>attributeMap) throws RRSException, IOException, Exception {
    	IProjectTypeSystemProvider typeSystemProvider = (IProjectTypeSystemProvider)Activator.getInstance().getService(IProjectTypeSystemProvider.class);
        IProjectTypeSystem projectTypeSystem=typeSystemProvider.getProjectTypesystem(projectUrl,configuration);
        StmtIterator requirementsTypes = requirmentModelResource.listProperties(RRMRequirements.ofType);
    	List<Statement> statementsToRemove = new ArrayList<Statement>();
        while (requirementsTypes.hasNext()) {
        	Statement s = requirementsTypes.nextStatement();
        	String typeUrl=s.getObject().toString();
        	// get the attributes off the type from the attributeMap, this mean we can look them up once and reuse them
            HashMap<String, Object> attributes = attributeMap.get(typeUrl);
            // The first lookup for a type fills attributeMap; later artifacts of the same type
            // reuse the entry.
            if(attributes==null){
            	attributes = getAttributesForObjectType(context, attributeMap, typeUrl, projectTypeSystem);
            }

        	StmtIterator attributeStatements = requirmentModelResource.listProperties(RRMRequirements.hasAttrVal);
            while(attributeStatements.hasNext()){
            	Statement attrValStmt = attributeStatements.nextStatement();
                String attrDefURL = null;
                // check attribute definition
                if (attrValStmt.getResource().hasProperty(RRMRequirements.hasAttrDef)) {
                    Statement attrDefProperty = attrValStmt.getProperty(RRMRequirements.hasAttrDef);
                    attrDefURL=attrDefProperty.getObject().toString();
                    Object attrObj = attributes.get(attrDefURL);
                    // The attribute is not on this type, so it is kept only if the type system
                    // knows it as a well-known attribute.
                    if (attrObj == null) {
                        // attribute is not on the type; keep it only if it is a well-known attribute
                        AttributeDefinition attributeDefinition = null;
                        RRMType.WellKnownAttributeDefinition wellKnownAttributeDefinition = null;
						try {
							attributeDefinition = projectTypeSystem.getAttributeDefinition(attrDefURL);
                            wellKnownAttributeDefinition = projectTypeSystem.getWellKnownAttributeDefinition(attributeDefinition);
						} catch (Exception e1) {
							logger.error("Error", e1); //$NON-NLS-1$
						}
						boolean isWellKnownAttributeDefinition = (wellKnownAttributeDefinition != null);
						if(!isWellKnownAttributeDefinition){
							statementsToRemove.add(attrDefProperty);
							statementsToRemove.add(attrValStmt);
							if(attrValStmt.getResource().hasProperty(RDF.value)){
								Statement rdfValue = attrValStmt.getProperty(RDF.value);
								if(rdfValue!=null)
								    statementsToRemove.add(rdfValue);
							}
					       }
                    }
                } else {
                    // attribute values without an attribute definition are dropped
                    if(attrValStmt.getObject().isResource() && attrValStmt.getResource().hasProperty(RDF.value)){
                        Statement rdfValue = attrValStmt.getProperty(RDF.value);
                        if(rdfValue!=null)
                            statementsToRemove.add(rdfValue);
                    }
                    statementsToRemove.add(attrValStmt);
                }
            }
        }

        // associated views are not carried over from the template
        if (requirmentModelResource.hasProperty(RRMModules.associatedPublicViews)) {
        	statementsToRemove.add(requirmentModelResource.getProperty(RRMModules.associatedPublicViews));
        }

        if (requirmentModelResource.hasProperty(RRMModules.associatedPrivateViews)) {
        	statementsToRemove.add(requirmentModelResource.getProperty(RRMModules.associatedPrivateViews));
        }

        // Removals are applied after iteration so the model is not changed while its statement
        // iterators are open.
        for (Statement stmt : statementsToRemove) {
            reqModel.remove(stmt);
        }

        // A server generated title is read-only: strip the archived value and leave an empty one
        if (requirmentModelResource.hasProperty(RRMRequirements.hasServerGeneratedTitle)) {
        	Statement property = requirmentModelResource.getProperty(RRMRequirements.hasServerGeneratedTitle);
        	boolean hasServerGeneratedTitle = property.getLiteral().getBoolean();
        	if (hasServerGeneratedTitle) {
                // grab the Title wk attr definition from the projectTypeSystem
                String titleURI = projectTypeSystem.getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.Title).getUrl();

        		statementsToRemove = new ArrayList<Statement>();
        		StmtIterator attributeStatements = requirmentModelResource.listProperties(RRMRequirements.hasAttrVal);
                while(attributeStatements.hasNext()){
                    Statement attrValStmt = attributeStatements.nextStatement();
                    if (attrValStmt.getResource().hasProperty(RRMRequirements.hasAttrDef)) {
                        Statement attrDefProperty = attrValStmt.getProperty(RRMRequirements.hasAttrDef);
                        String attrDefURL = attrDefProperty.getObject().toString();
                        if (attrDefURL.equalsIgnoreCase(titleURI)) {
                            if(attrValStmt.getResource().hasProperty(RDF.value)){
                        		Statement rdfValue = attrValStmt.getProperty(RDF.value);
                        		if(rdfValue!=null)
                        			statementsToRemove.add(rdfValue);
                        	}
                        	statementsToRemove.add(attrDefProperty);
                        	statementsToRemove.add(attrValStmt);
                        	// Only the first title value found is removed.
                        	break;
                        }
                    }
                }

                for (Statement stmt : statementsToRemove) {
                    reqModel.remove(stmt);
                }

	        	// having a title attribute is mandatory, so add an empty title value
	            Resource hasAttrDefResource = requirmentModelResource.getModel().createResource();
	            requirmentModelResource.addProperty(RRMRequirements.hasAttrVal, hasAttrDefResource);
	            hasAttrDefResource.addProperty(RRMRequirements.hasAttrDef, requirmentModelResource.getModel().createResource(titleURI));
	            hasAttrDefResource.addProperty(RDF.value, "");
        	}
        }

    }


    /**
     * Stores the type's attribute definition URLs as keys of a map that is put into attributeMap
     * before the lookup. A type missing from the type system is therefore cached as an empty map,
     * and every attribute on artifacts of that type counts as not on the type. Only the keys are
     * read.
     */
    private HashMap<String, Object> getAttributesForObjectType(IDoNothingInterface context, HashMap<String, HashMap<String, Object>> attributeMap, String typeUrl, IProjectTypeSystem projectTypeSystem) throws Exception {
        HashMap<String, Object> attributes = new HashMap<String, Object>();
        attributeMap.put(typeUrl, attributes);

        ObjectType type = projectTypeSystem.getObjectType(typeUrl);
        if(type != null) {
            List<String> hasAttributes = type.getHasAttributes();
            for (String attributeURL : hasAttributes) {
                Object existingAttribute = attributes.get(attributeURL);
                if(existingAttribute == null)
                    attributes.put(attributeURL, new Object());
            }

            return attributes;
        }

        return attributes;
    }



    /**
     * Strips server-side system properties, serializes the model, empties the rdf:about of the
     * original resource, and posts the text through internallyPost with no slug, so the service
     * chooses the name.
     */
    private String internallyPostModel(Model model,String projectUrl, String contentType, Service service, InternalHttpExecutionContext context, String originalUri) throws UnsupportedEncodingException, Exception {
    	removeSystemProperties(model);
        String rdfXML = RDFWriterUtil.serializeModelToString(RRMProjectTemplates.getWriter(model), model, "");

        // empty the about of the posted resource
        if (originalUri != null) {
            // An rdf:about of "" refers to the document itself, so the server assigns the URL of
            // the posted resource.
            rdfXML = rdfXML.replaceAll("rdf:about=\"" + originalUri + "\"", "rdf:about=\"\"");
        }

        // The emptyAboutUrlWorkaround URL text is deleted wherever it occurs in the serialized
        // XML.
        rdfXML = rdfXML.replace("http://emptyAboutUrlWorkaround", "");


        return internallyPost(rdfXML, projectUrl, contentType, service, context, null);
    }


    /**
     * Same as internallyPostModel, but also rewrites content links through the mapping. The post
     * is named after the last segment of the reserved location, so the created resource reuses
     * that segment.
     */
    private String internallyPostResourcesModel(Model model, String projectUrl, String newLocation, String oldLocation, String contentType, Service service, InternalHttpExecutionContext context, Map<String, String> manifestToStubMapping) throws UnsupportedEncodingException, Exception {
        removeSystemProperties(model);
        String rdfXML = RDFWriterUtil.serializeModelToString(RRMProjectTemplates.getWriter(model), model, "");

        // empty the about of the posted resource
        if (oldLocation != null) {
            rdfXML = rdfXML.replaceAll("rdf:about=\"" + oldLocation + "\"", "rdf:about=\"\"");
        }

        rdfXML = rdfXML.replace("http://emptyAboutUrlWorkaround", "");

        if (manifestToStubMapping != null) {
            rdfXML = updateContentLinks(newLocation, oldLocation, manifestToStubMapping, rdfXML);
        }

        String nameSlug = getSlugFromURI(newLocation);

        return internallyPost(rdfXML, projectUrl, contentType, service, context, nameSlug);
    }

    /**
     * Serializes the model and walks every rdf:about. The about equal to oldLocation is emptied
     * and each other about is replaced by its mapping. For example, rdf:about="A" with oldLocation
     * A becomes rdf:about="", and rdf:about="B" with B mapped to C becomes rdf:about="C". Content
     * links are rewritten when updateContent is true, and the result is returned as a UTF-8
     * stream.
     */
    private InputStream fixResourcesModel(Model model, String newLocation, String oldLocation, Map<String, String> manifestToStubMapping, boolean updateContent) throws UnsupportedEncodingException, Exception {
        removeSystemProperties(model);
        String rdfXML = RDFWriterUtil.serializeModelToString(RRMProjectTemplates.getWriter(model), model, "");

        // empty the about of the resource itself and map every other about to its new location
        StringBuilder newResourceString = new StringBuilder();
        int index = 0;
        int lastIndex = 0;
        int endIndex = 0;
        while (index > -1) {
            index = rdfXML.indexOf("rdf:about=\"", lastIndex);
            if (index > -1) {
                // 11 is the length of rdf:about=" so index + 11 is the first character of the
                // value.
                endIndex = rdfXML.indexOf("\"", index + 11);
                String aboutValue = rdfXML.substring(index + 11, endIndex);
                newResourceString.append(rdfXML.substring(lastIndex, index + 11));
                if (!aboutValue.equals(oldLocation)) {
                    newResourceString.append(manifestToStubMapping.get(aboutValue));
                }
                // lastIndex points at the closing quote, so the next append copies it and the rest
                // of the element.
                lastIndex = endIndex;
            }
        }
        newResourceString.append(rdfXML.substring(lastIndex));
        rdfXML = newResourceString.toString();

        rdfXML = rdfXML.replace("http://emptyAboutUrlWorkaround", "");

        if (updateContent) {
            rdfXML = updateContentLinks(newLocation, oldLocation, manifestToStubMapping, rdfXML);
        }
        return StreamUtil.stringToUTFByteStream(rdfXML);
    }


    /**
     * Removes contributor, created, creator, format, identifier, isPartOf, modified, component and
     * resourceContext statements from every subject, so none of the template's values for them are
     * sent.
     */
    private static void removeSystemProperties(Model model2fix){
      model2fix.removeAll(null, DCTerms.contributor, null);
      model2fix.removeAll(null, DCTerms.created, null);
      model2fix.removeAll(null, DCTerms.creator, null);
      model2fix.removeAll(null, DCTerms.format, null);
      model2fix.removeAll(null, DCTerms.identifier, null);
      model2fix.removeAll(null, DCTerms.isPartOf, null);
      model2fix.removeAll(null, DCTerms.modified, null);
      model2fix.removeAll(null, OslcConfig.component, null);
      model2fix.removeAll(null,JFSFoundationVocabulary.resourceContext, null);
    }

    /**
     * Finds http and https URLs with the regular expression and replaces each match that is a key
     * of manifestToStubMapping with its value. Other text is copied unchanged. For a comment
     * containing an http URL A mapped to B, only A changes to B. A match must equal a key exactly
     * to be replaced.
     */
    private String swapUrlsInString(String resourceString,String newLocation,String oldLocation, Map<String, String> manifestToStubMapping) {
        Pattern urlPattern = Pattern.compile("\\(?\\b(http://|https://)[-A-Za-z0-9+&@#/%?=~_()|!:,.;]*[-A-Za-z0-9+&@#/%=~_()|]"); //$NON-NLS-1$
        Matcher urlMatcher = urlPattern.matcher(resourceString);
        StringBuilder newResourceString = new StringBuilder();
        int startIndex;
        int endIndex;
        String urlValue;
        String newUrl;
        int lastEnd = 0;
        while (urlMatcher.find()) {
            startIndex = urlMatcher.start();
            endIndex = urlMatcher.end();
            urlValue = resourceString.substring(startIndex, endIndex);
            newUrl = manifestToStubMapping.get(urlValue);
            if (newUrl != null) {
                newResourceString.append(resourceString.substring(lastEnd, startIndex));
                newResourceString.append(newUrl);
            } else {
                newResourceString.append(resourceString.substring(lastEnd, endIndex));
            }
            lastEnd = endIndex;
        }
        newResourceString.append(resourceString.substring(lastEnd));
        return newResourceString.toString();
    }

    /**
     * Inserts the number before the last closing comment tag unless a commentNumber element is
     * already present. With number 2, <comment>x</comment> becomes
     * <comment>x<commentNumber>2</commentNumber></comment>. Content without a closing comment tag
     * throws, and updateStubs counts that entry as failed.
     */
    private String injectCommentNumber(int commentNumber, String commentContent) throws Exception {
        if (!commentContent.contains("<commentNumber>")) {
            String contentBeforeCloseCommentTag = commentContent.substring(0, commentContent.lastIndexOf("</comment>"));
            String contentFromCloseCommentTag = commentContent.substring(commentContent.lastIndexOf("</comment>"));

            StringBuilder finalContent = new StringBuilder();
            finalContent.append(contentBeforeCloseCommentTag);
            finalContent.append("<commentNumber>"); //$NON-NLS-1$
            finalContent.append(Integer.toString(commentNumber));
            finalContent.append("</commentNumber>"); //$NON-NLS-1$
            finalContent.append(contentFromCloseCommentTag);

            commentContent = finalContent.toString();
        }

        return commentContent;
    }

    /**
     * Returns the text between the first opening and closing resourceUri tags, or an empty string
     * when there is no opening tag.
     */
    private String getCommentResourceUri(String commentContent) {

        int beginIndex = commentContent.indexOf("<resourceUri>");
        String resourceUri = "";
        if (beginIndex != -1) {
            resourceUri = commentContent.substring((beginIndex + "<resourceUri>".length()), commentContent.indexOf("</resourceUri>"));
        }
        return resourceUri;
    }

    /**
     * Resolves oldResourceUrl against oldBaseUrl and looks the absolute URL up in the mapping.
     * When returnRelative is true, the mapped URL is expressed relative to newBaseUrl. Returns
     * null when the resolved URL has no mapping.
     */
    String determineManifestMapping(Map<String, String> manifestToStubMapping, String oldResourceUrl, String oldBaseUrl, String newBaseUrl, boolean returnRelative) {
        oldResourceUrl = RelativeUriUtil.resolveRelativeUri(oldBaseUrl, oldResourceUrl);

        String newRepoUrl = manifestToStubMapping.get(oldResourceUrl);
        if (newRepoUrl != null && returnRelative) {
            newRepoUrl = RelativeUriUtil.getRelativeUri(newRepoUrl, newBaseUrl);
        }
        return newRepoUrl;
    }

    /**
     * Runs the XML through the data transform service with a link filter built from the two
     * locations and the mapping, using relative link style and preserved URI style. If the
     * transform throws, the error is logged and the original text is returned, so the resource is
     * still written with its archived links.
     */
    private String updateContentLinks(String newLocation, String oldLocation, Map<String, String> manifestToStubMapping, String rdfXML) {
        // update content links
        try {
            XhtmlLinkReplaceFilter filter = new XhtmlLinkReplaceFilter(newLocation,
                                                                       oldLocation,
                                                                       IDataTransformService.LinkStyle.RELATIVE,
                                                                       manifestToStubMapping);

            DataTransformParams p = new DataTransformParams();
            p.setStream(StreamUtil.stringToUTFByteStream(rdfXML));
            p.setURIStyle(IDataTransformService.URIStyle.PRESERVE);
            p.setLinkFilter(filter);
            p.setResultStyle(DataTransformParams.ResultStyle.BYTES);
            DataTransformResult transformXMLData = dataTransform.transformXMLData(p);
            String updatedRequestBodyString = new String(transformXMLData.getBytes(), Charsets.UTF_8);
            rdfXML = updatedRequestBodyString;
        } catch (Exception e) {
            LogFactory.getLog(getClass()).error(RRSNLS.getNLS(ServerMessages.class).ProjectTemplatePostRequest_Error_Updating_Content_Links,e);
        }
        return rdfXML;
    }

    /**
     * Creates a resource from serialized content and returns its location. Views and templates are
     * POSTed to their fronting URL, with import=true for templates. Resources go through the
     * artifact service in an internal command context that copies the component and change set
     * headers. Other services are POSTed to their fronting resource URL. Failures for views,
     * templates and resources only yield a null location.
     */
    private String internallyPost(String contents, String projectUrl, String contentType, Service service, InternalHttpExecutionContext context, String slug) throws UnsupportedEncodingException, Exception {
        IInternalExecutionService internalExecutionService = (IInternalExecutionService) Activator.getInstance().getService(IInternalExecutionService.class);
        String locationUrl = null;

        IServiceResponse doPost = null;
        RestParams params = context.getRestParams().init(new RestParams());

        params.setContentType(contentType);
        if (slug != null) {
            params.setName(slug);
        }
        params.setStream(StreamUtil.toStream(contents.getBytes("UTF-8"))); //$NON-NLS-1$
        params.setProjectContext(projectUrl);
        if (service == Service.Views) {
			String location = Config.getInstance().getRDMFrontSideURL() + "/" + service.getFrontingName(); //$NON-NLS-1$
			try {
				doPost = IRestClient.POST.create(params.setURI(location)).execute();
			} catch (Exception e) {
				logger.error("Error", e); //$NON-NLS-1$
			}
        } else if (service == Service.Templates) {
			String location = Config.getInstance().getRDMFrontSideURL() + "/" + service.getFrontingName(); //$NON-NLS-1$
			location += "?import=true"; //$NON-NLS-1$
			try {
				doPost = IRestClient.POST.create(params.setURI(location)).execute();
			} catch (Exception e) {
				logger.error("Error", e); //$NON-NLS-1$
			}
        } else if (service == Service.Resources) {
            Map<String, String> headers = new HashMap<String, String>();
            if (slug != null) {
                headers.put("Name", slug); //$NON-NLS-1$
            }
            headers.put("Content-Type",contentType); //$NON-NLS-1$
            // Headers for the internal command context: name, content type, owning context and a
            // private request type.
            headers.put("net.galbenia.jfs.owning-context", new ProjectContext(projectUrl).getOwningContextUrl() ); //$NON-NLS-1$
            headers.put("DoorsRP-Request-Type", "private"); //$NON-NLS-1$ //$NON-NLS-2$
            if(context.getRequest().containsHeader("X-Component")){ //$NON-NLS-1$
            	String component = context.getRequest().getFirstHeader("X-Component").getValue(); //$NON-NLS-1$
            	headers.put("X-Component", component); //$NON-NLS-1$

            }
            String configuration = context.getConfiguration();
            // The component and change set are only copied when the request carries them, and the
            // configuration is only set when one exists.
            if(configuration != null){
            	headers.put("vvc.configuration", configuration); //$NON-NLS-1$
            	Header vvcChangeSet = context.getRequest().getFirstHeader("vvc.mapping.changeset"); //$NON-NLS-1$
            	if(vvcChangeSet != null){
            		headers.put("vvc.mapping.changeset", vvcChangeSet.getValue()); //$NON-NLS-1$
            	}
            	Header vvcChangeSetDescription = context.getRequest().getFirstHeader("vvc.mapping.changeset.description"); //$NON-NLS-1$
            	if(vvcChangeSetDescription != null){
            		headers.put("vvc.mapping.changeset.description", vvcChangeSetDescription.getValue()); //$NON-NLS-1$
            	}
            }

            InternalHttpExecutionContext commandContext = internalExecutionService.createCommandContextForPost(
                Service.Resources,
                contents.getBytes("UTF-8"), //$NON-NLS-1$
                contentType, headers,
                internalExecutionService.getCorrelationIdFromRequest(context.getRequest()),
                null,
                context.getConfiguration()
            );

                ((InternalHttpExecutionContext)commandContext).setModuleEventsEnabled(Config.getInstance().isTemplateChangeEventsEnabled());
                // The artifact create uses params copied from the command context, so it carries
                // the headers built above.
                ArtifactParams aparams = commandContext.getRestParams().copy(new ArtifactParams());
                try {
					IServiceResponse createResponse = IArtifactService.CREATE.create(aparams).execute();
					locationUrl = createResponse.getURI();
                } catch( Exception e ) {
                    // unexpected response
                    String msg = "Unexpected response while creating requirement: " + e.getMessage();
                    LogFactory.getLog(getClass()).error(msg);
                    // For resources, a failed create becomes a template error; the view and
                    // template branches only log.
                    templateErrors.add(NLS.bind(RRSNLS.getNLS(ServerMessages.class).ProjectTemplatePostRequest_Unexpected_response_while_creating_, commandContext.getResponse().getStatusLine().toString()));
                }

        } else {
            String serviceURI = service.getServiceURI().getRRSFrontingResourceUrl();
            if (service == Service.LinkConstraints) {
            	// Link constraints are posted with the project as a resourceContext query
            	// parameter.
            	serviceURI = new StringBuilder().append(serviceURI).append("?resourceContext=").append(projectUrl).toString(); //$NON-NLS-1$
            }
            params.setContentType(HttpContentTypes.RdfXml.getMimeType())
            	.setStream(StreamUtil.toStream(RDFWriterUtil.getUTF8(contents)))
            	.setURI(serviceURI)
            	.setConfigurationUri(context.getConfiguration());
			doPost = IRestClient.POST.create(params).execute();
        }

        // Views, templates and other services take the location from the response's server path.
        // For resources it was already set from the create response.
        if (doPost != null) {
            locationUrl = doPost.getServerPathURI();
        }

        return locationUrl;
    }


    /**
     * Serializes the model with oldLocation as base, optionally rewrites content links, and PUTs
     * the bytes to newLocation through the internal execution service. The owning context,
     * component and change set description go in the headers. Returns the HTTP status code of the
     * PUT.
     */
    private int internallyPutModel(Model model,String projectUrl, String newLocation, String oldLocation,String contentType, Service service, InternalHttpExecutionContext context, boolean updateContentLinks, Map<String, String> manifestToStubMapping, boolean isReq) throws UnsupportedEncodingException, Exception {
        IInternalExecutionService internalExecutionService = (IInternalExecutionService) Activator.getInstance().getService(IInternalExecutionService.class);
        String correlationId = internalExecutionService.getCorrelationIdFromRequest(context.getRequest());

        String rdfXML = RDFWriterUtil.serializeModelToString(RRMProjectTemplates.getWriter(model), model, oldLocation);

        rdfXML = rdfXML.replace("http://emptyAboutUrlWorkaround", "");

        if (updateContentLinks) {
        	if (manifestToStubMapping != null) {
        		rdfXML = updateContentLinks(newLocation, oldLocation, manifestToStubMapping, rdfXML);
        	}
        }

        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", contentType); //$NON-NLS-1$
        headers.put("net.galbenia.jfs.owning-context", new ProjectContext(projectUrl).getOwningContextUrl() ); //$NON-NLS-1$
        Header componentUriHeader = context.getRequest().getFirstHeader("X-Component"); //$NON-NLS-1$
        if(componentUriHeader != null){
        		String componentUri = componentUriHeader.getValue();
        		headers.put("X-Component", componentUri); //$NON-NLS-1$
        }
        String configuration = context.getConfiguration();
        if(configuration != null){
        	// Only the change set description is forwarded here, and only when a configuration is
        	// set.
        	Header vvcChangeSetDescription = context.getRequest().getFirstHeader("vvc.mapping.changeset.description"); //$NON-NLS-1$
        	if(vvcChangeSetDescription != null){
        		headers.put("vvc.mapping.changeset.description", vvcChangeSetDescription.getValue()); //$NON-NLS-1$
        	}
        }

        HttpResponse doPut = internalExecutionService.doPut(
                        service, newLocation,
                        rdfXML.getBytes(CharSet.Utf8.toString()), HttpContentTypes.RdfXml.getMimeType(),
                        headers, correlationId, null, isReq, context.getConfiguration());

        return doPut.getStatusLine().getStatusCode();
    }

    /**
     * Finds the artifact type the preferences belong to, then queries for the project's existing
     * link preferences resource for that type and PUTs the serialized model there. Returns the
     * server path of the response. A model without a URI artifact type queries with a null type.
     */
    private String internallyPutLinkPreferencesModel(Model model,String projectUrl, String contentType, Service service, InternalHttpExecutionContext context, String originalUri) throws Exception {
    	String linkPreferencesArtifactType = null;

    	Statement stmt = model.getProperty(model.getResource(originalUri), RRMLinkPreferences.artifactType);
    	if (stmt != null) {
    		// Get the artifact type the link preferences are associated with so we can find them again
    		if (stmt.getObject().isURIResource()) {
    			linkPreferencesArtifactType = stmt.getObject().asResource().getURI();
    		}
    	}

        String rdfXML = RDFWriterUtil.serializeModelToString(RRMProjectTemplates.getWriter(model), model, "");
        if (originalUri != null) {
            // The pattern empties rdf:about values in the serialized text before the PUT.
            rdfXML = rdfXML.replaceAll("rdf:about=\".*\"", "rdf:about=\"\"");
        }

        rdfXML = rdfXML.replace("http://emptyAboutUrlWorkaround", "");

        // Wait for indexing to be completed
        IIndexingHelper indexingHelper = (IIndexingHelper) Activator.getInstance().getService(IIndexingHelper.class);
        // Waits for indexing before the query, so it runs against an up-to-date index.
        indexingHelper.waitForIndexing();

        StorageParams contextParams = context.getStorageParams();
        contextParams.setProjectContext(projectUrl);
        String location = LinkPreferencesQueryUtil.getInstance().getLinkPreferencesResource(contextParams, linkPreferencesArtifactType);

        RestParams params1 = context.getRestParams().init(new RestParams());

        params1.setContentType(contentType);
        params1.setStream(StreamUtil.toStream(rdfXML.getBytes("UTF-8"))); //$NON-NLS-1$
        params1.setProjectContext(context.getProjectContext());
        IServiceResponse response = IRestClient.PUT.create(params1.setURI(location)).execute();
        String locationUrl = response.getServerPathURI();

        return locationUrl;
    }


    public String getMemberToRemove() {
		return memberToRemove;
	}

	/**
	 * Must be set before execute runs for the member to be removed; while it is null
	 * removeMemberFromProject does nothing.
	 */
	public void setMemberToRemove(String memberToRemove) {
		this.memberToRemove = memberToRemove;
	}

	// Template task performance tracking in logs


	/**
	 * This class is used as a top-level container object to hold the performance information
	 * of a specific stub creation/update.
	 *
	 */
	private static class ProgressTrackingEntry {
		/**
		 * toString joins these parts without separators: key r1 and message m give
		 * ProgressTrackingEntry[KEY:r1MESSAGE:m].
		 */
		private final static String MESSAGE_PREFIX = "ProgressTrackingEntry["; //$NON-NLS-1$
		private final static String MESSAGE_KEY = "KEY:"; //$NON-NLS-1$
		private final static String MESSAGE_MSG = "MESSAGE:"; //$NON-NLS-1$
		private final static String MESSAGE_SUFFIX = "]"; //$NON-NLS-1$

		/**
		 * Taken from System.nanoTime when the entry is opened.
		 */
		public long startTime;
		/**
		 * Seconds between open and close, set by removePerformanceTrackingLogEntry. It stays 0 for
		 * an entry that is never closed.
		 */
		public double overallTime;
		public String message;
		public String key;

		/**
		 *
		 * @param stage - The stage of the task currently being tracked (see {@code ApplyProjectTemplateTask.Stage}).
		 * @param msg - The message associated with this tracking entry.
		 * @param startTime - The time the operation started.
		 * @param key - The identifier
		 * @param resourceType
		 */
		public ProgressTrackingEntry(Stage stage, String msg, long startTime, String key, ArchiveResourceType resourceType) {
			// Only the start time, message and key are stored. Stage and resource type only
			// decide, in createPerformanceTrackingLogEntry, which multimap receives the entry.
			this.startTime = startTime;
			this.message = msg;
			this.key = key;
		}

		@Override
		public String toString() {
			// The builder is sized with the shared default capacity and grows as needed.
			StringBuilder messageBuilder = new StringBuilder(ApplyProjectTemplateTask.DEFAULT_STRING_BUILDER_CAPACITY);

			messageBuilder.append(ProgressTrackingEntry.MESSAGE_PREFIX);
			messageBuilder.append(ProgressTrackingEntry.MESSAGE_KEY);
			messageBuilder.append(this.key);
			messageBuilder.append(ProgressTrackingEntry.MESSAGE_MSG);
			messageBuilder.append(this.message);
			messageBuilder.append(ProgressTrackingEntry.MESSAGE_SUFFIX);

			return messageBuilder.toString() ;
		}
	}

	/**
	 * Decides which multimap an entry is filed in. CREATING_STUBS and UPDATING_STUBS entries are
	 * summarised per resource type at the end; OTHER entries are only logged when closed.
	 */
	private enum Stage { UPDATING_STUBS, CREATING_STUBS, OTHER };

	/**
	 * Open entries by tracking ID. An entry leaves this map when closed but stays in its multimap.
	 */
	private final HashMap<String, ProgressTrackingEntry> idToProgressTrackingEntry = new HashMap<String, ApplyProjectTemplateTask.ProgressTrackingEntry>();

	/**
	 * Stub creation timings per archive resource type, summarised by printDetailedStubMetrics.
	 */
	private final Multimap<ArchiveResourceType, ProgressTrackingEntry> resourceTypeToEntryMultiMapForStubCreate = ArrayListMultimap.create();

	/**
	 * Stub update timings per archive resource type, summarised the same way.
	 */
	private final Multimap<ArchiveResourceType, ProgressTrackingEntry> resourceTypeToEntryMultiMapForStubUpdate = ArrayListMultimap.create();

	private static int DEFAULT_STRING_BUILDER_CAPACITY = 100;

	/**
	 * Tracking ID shared by all step-level timings in applyProjectTemplate, so only one step entry
	 * can be open at a time.
	 */
	private final static String STRING_ZERO = "0"; //$NON-NLS-1$

	private final static String STRING_ATTEMPTED_TO_OVERWRITE_MAP_ENTRY = "ApplyProjectTemplateTask: Warning: Attempted to overwrite an entry in the tracking map"; //$NON-NLS-1$

	private final static String STRING_INVALID_TRACKING_ID = "ApplyProjectTemplateTask: WARNING: Attempted to remove an entry from the tracking map that does not exist."; //$NON-NLS-1$

	private final static String STRING_TRACK_RESULT_1 = "ApplyProjectTemplateTask Tracking Entry: "; //$NON-NLS-1$

	private final static String STRING_TRACK_RESULT_2 = " Closed in: "; //$NON-NLS-1$

	private final static String STRING_TRACK_RESULT_3 = " second(s)."; //$NON-NLS-1$

	private final static String STRING_CREATE_STUBS_1 = "Creating Stub For manifest entry with ID: "; //$NON-NLS-1$

	private final static String STRING_CREATE_STUBS_2 = " and type: "; //$NON-NLS-1$

	private final static String STRING_UPDATE_STUBS_1 = "Updating Stub For manifest entry with ID: "; //$NON-NLS-1$

	private final static String STRING_UPDATE_STUBS_2 = " and type: "; //$NON-NLS-1$

	/**
	 * Formats with at most three decimals, so 1.23456 gives 1.235 and 2.0 gives 2.
	 */
	private final DecimalFormat twoDForm = new DecimalFormat("#.###"); //$NON-NLS-1$

	/**
	 * Shared by buildPerformanceTrackingLogMessage and logTrackingEntryCollectionDetailsForType,
	 * and emptied after each use.
	 */
	private final StringBuilder performanceMessageBuilder = new StringBuilder(ApplyProjectTemplateTask.DEFAULT_STRING_BUILDER_CAPACITY);

	/**
	 * Read once, when the task is constructed. When false, every tracking method returns at once.
	 */
	private final boolean isPerformanceMonitoringEnabled = Config.getInstance().isProjectTemplatePerfomanceMonitoringEnabled();

	/**
	 * Does nothing unless monitoring is on. An ID that is already open is not replaced: a warning
	 * is logged, and the first entry keeps its start time and stays the one that gets closed.
	 */
	private void createPerformanceTrackingLogEntry(Stage stage, String msg, String trackingID, ArchiveResourceType resourceType) {
		if (isPerformanceMonitoringEnabled) {
	  		long startTime = System.nanoTime();

	  		if (idToProgressTrackingEntry.containsKey(trackingID)) {
	  			logger.warn(STRING_ATTEMPTED_TO_OVERWRITE_MAP_ENTRY);
	  		}else {
	  			ProgressTrackingEntry entry = new ProgressTrackingEntry(stage, msg, startTime, trackingID, resourceType);
	  			this.idToProgressTrackingEntry.put(trackingID, entry);

	  			if (stage == Stage.CREATING_STUBS) {
	  				this.resourceTypeToEntryMultiMapForStubCreate.put(resourceType, entry);
	  			}
	  			else if (stage == Stage.UPDATING_STUBS) {
	  				this.resourceTypeToEntryMultiMapForStubUpdate.put(resourceType, entry);
	  			}
	  		}
		}
  	}

	/**
	 * Performs a sweep through the stage specific multi-maps for various resource types that
	 * keep a track of stub updates and logs out some of the end results for each resource type.
	 */
  	private void printDetailedStubMetrics() {
  		// Entries are summarised even when never closed, in which case their overallTime is still
  		// 0.
  		if (isPerformanceMonitoringEnabled) {
  			if (resourceTypeToEntryMultiMapForStubCreate != null) {
  				Set<ArchiveResourceType> keys = resourceTypeToEntryMultiMapForStubCreate.keySet();
  				for (ArchiveResourceType currentKey : keys) {

  					Collection<ProgressTrackingEntry> entriesOfSpecificType = resourceTypeToEntryMultiMapForStubCreate.get(currentKey);
  					this.logTrackingEntryCollectionDetailsForType(entriesOfSpecificType, Stage.CREATING_STUBS, currentKey);
  				}
  			}

  			if (resourceTypeToEntryMultiMapForStubUpdate != null) {
  				Set<ArchiveResourceType> keys = resourceTypeToEntryMultiMapForStubUpdate.keySet();
  				for (ArchiveResourceType currentKey : keys) {
  					Collection<ProgressTrackingEntry> entriesOfSpecificType = resourceTypeToEntryMultiMapForStubUpdate.get(currentKey);
  					this.logTrackingEntryCollectionDetailsForType(entriesOfSpecificType, Stage.UPDATING_STUBS, currentKey);
  				}
  			}
  		}
  	}

  	/**
  	 * Given a collection of certain resource creation/update timings for a resource type and stage of
  	 * the Apply Template task this method performs a computation of some statistics and based on the actual
  	 * logging level dumps the computed statistics into the logs of RRS.
  	 *
  	 * @param entriesOfSpecificType - Single resource type entries
  	 * @param stage - the stage of the task
  	 * @param resourceType - An ArchiveResourceType
  	 */
  	private void logTrackingEntryCollectionDetailsForType(Collection<ProgressTrackingEntry> entriesOfSpecificType, Stage stage, ArchiveResourceType resourceType) {

  		// With entries timed 1.0, 3.0 and 2.0, the result is max 3, min 1 and average 2. The first
  		// entry sets both max and min, so the else-if cannot miss a new minimum.
  		ProgressTrackingEntry entryWithMaxTime = null;
  		ProgressTrackingEntry entryWithMinTime = null;

  		double summedTimed = 0;
  		double averageTime = 0;

  		// Perform min-max analysis of all the elements and summing of all their times
  		Iterator<ProgressTrackingEntry> entryIterator = entriesOfSpecificType.iterator();

  		// An empty collection logs nothing.
  		if (entryIterator.hasNext()) {
  			// Get the first entry
  			entryWithMaxTime = entryIterator.next();

  			entryWithMinTime = entryWithMaxTime;
  			summedTimed += entryWithMaxTime.overallTime;

  			while (entryIterator.hasNext()) {
  				ProgressTrackingEntry currentEntry = entryIterator.next();
  				summedTimed += currentEntry.overallTime;

  				if (currentEntry.overallTime > entryWithMaxTime.overallTime) {
  					entryWithMaxTime = currentEntry;
  				}
  				else if (currentEntry.overallTime < entryWithMinTime.overallTime) {
  					entryWithMinTime = currentEntry;
  				}
  			}

  			// Log out only the time related information we're interested in
  			this.performanceMessageBuilder.append("\n\nSummary of Timings During the: ["); //$NON-NLS-1$
  			this.performanceMessageBuilder.append(stage.toString());
  			this.performanceMessageBuilder.append("] Stage For Resources of Type: ["); //$NON-NLS-1$
  			this.performanceMessageBuilder.append(resourceType.toString());
  			this.performanceMessageBuilder.append("]:\n\tMax Time:\t\t"); //$NON-NLS-1$
  			this.performanceMessageBuilder.append(twoDForm.format(entryWithMaxTime.overallTime));

  			// Average over every entry of the type, closed or not.
  			averageTime = summedTimed / entriesOfSpecificType.size();
  			this.performanceMessageBuilder.append("\n\tAverage Time:\t"); //$NON-NLS-1$
  			this.performanceMessageBuilder.append(twoDForm.format(averageTime));

  			this.performanceMessageBuilder.append("\n\tMin Time:\t\t"); //$NON-NLS-1$
  			this.performanceMessageBuilder.append(twoDForm.format(entryWithMinTime.overallTime));

  			logger.debug(performanceMessageBuilder.toString());

  			// Emptied so the next summary or message starts clean.
  			performanceMessageBuilder.delete(0, performanceMessageBuilder.length());
  		}
  	}

  	/**
  	 * Closes the entry for trackingID and stores its duration in seconds; a gap of 1,500,000,000
  	 * ns gives 1.5. Returns the entry, or null when monitoring is off or no entry is open for the
  	 * ID (logged at debug). The entry stays in its multimap for the final summary.
  	 */
  	private ProgressTrackingEntry removePerformanceTrackingLogEntry(String trackingID) {
  		if (isPerformanceMonitoringEnabled) {
  			long endTime = System.nanoTime();
  			ProgressTrackingEntry entry = this.idToProgressTrackingEntry.remove(trackingID);
  			if (entry == null) {
  				logger.debug(STRING_INVALID_TRACKING_ID);
  			}
  			else {
  				long operationStartTime = entry.startTime;
  				double seconds = (endTime - operationStartTime)/1000000000.0; // convert from nano-seconds to seconds

  				entry.overallTime = seconds;

  				String message = this.buildPerformanceTrackingLogMessage(STRING_TRACK_RESULT_1,entry.toString(), STRING_TRACK_RESULT_2, twoDForm.format(seconds), STRING_TRACK_RESULT_3);
  				logger.debug(message);
  			}

  			return entry;
  		} else {
  			return null;
  		}
  	}

  	/**
  	 * Since performance monitoring is expected to be turned off in most instances it is essential to build
  	 * messages inside a common method to address performance overhead issues.
  	 *
  	 * @param strings
  	 * @return the concatenated message, or an empty string if monitoring is disabled
  	 */
  	private String buildPerformanceTrackingLogMessage(String... strings) {
  		// Returns an empty string when monitoring is off, so concatenation only costs anything
  		// when it is on. Callers still pass the empty string on to the tracking methods.
  		String resultingMessage = ""; //$NON-NLS-1$
  		if (isPerformanceMonitoringEnabled && strings != null) {
  			for (String currentString : strings) {
  				this.performanceMessageBuilder.append(currentString);
  			}
  			resultingMessage = this.performanceMessageBuilder.toString();

  			this.performanceMessageBuilder.delete(0, this.performanceMessageBuilder.length());
  		}

  		return resultingMessage;
  	}

 	/**
 	 * Keeps a folder entry's manifest attributes and content stream so updateStubs can update
 	 * folders after its archive loop.
 	 */
 	private class TemplateResourceInfo {
 		final Attributes attributes;
 		final InputStream jarEntryIS;
 		public TemplateResourceInfo(Attributes attributes, InputStream jarEntryIS) {
 			this.attributes = attributes;
 			this.jarEntryIS = jarEntryIS;
 		}
 	}

    /**
    * Imports the workflow definitions found in the archive into the project
    *
    * @param templateArchiveBytes the archive
    *
    */
   private void importWorkflowDefinitions( byte[] templateArchiveBytes ) throws Exception {

       // Any failure is logged and rethrown through Throwables.propagate. Unlike most phases, a
       // workflow problem therefore ends applyProjectTemplate in its catch.
       JarInputStream jarInputStream = null;
       try {
           //Read the archive from the zip
           jarInputStream = ProjectTemplateArchiveUtil.getInstance().getJarInputStream( new ByteArrayInputStream( templateArchiveBytes ) );
           if( jarInputStream != null ) {

               JarEntry jarEntry = jarInputStream.getNextJarEntry();
               byte[] content;
               while( jarEntry != null ) {

                   //Workflow definitions are recognised by their entry name
                   if(jarEntry.getName().contains(ArchiveResourceType.WORKFLOW_DEFINITION.toString()) && !jarEntry.isDirectory()) {
                       long[] contentLength = new long[1];
                       content =
                           ProjectTemplateArchiveUtil.getInstance().getBytesForJarEntry( jarInputStream,
                                                                                         jarEntry,
                                                                                         contentLength );

                       if( content != null ) {
                           String workflowsXml = new String( content, Charsets.UTF_8 );

                           IWorkflowConfigService workflowConfigService = (IWorkflowConfigService)Activator.getInstance().getService(IWorkflowConfigService.class);

                           // Merge the template's workflows into the project's existing workflows when they differ
                           String newProjectWorkflow = workflowConfigService.getWorkflowsXML(projectUrl);
                           // Nothing is merged when the project has no workflows XML or when it
                           // equals the template's. Otherwise the template's workflows are merged
                           // into the existing ones and saved.
                           if(newProjectWorkflow != null && !newProjectWorkflow.equals(workflowsXml)) {
                               WorkflowsDTO existingWFs = workflowConfigService.getWorkflows(projectUrl);
                               WorkflowsDTO additionalWFs = workflowConfigService.makeWorkflowsFromXml(workflowsXml);
                               workflowConfigService.mergeWorkflowDTOs(existingWFs, additionalWFs);

                               // The wait runs both before and after the save, each time for one
                               // change event or the timeout.
                               waitForWorkflowDigestionViaEvent(projectUrl);

                               // The merged DTO keeps the final flag of the existing workflows.
                               String finalWorkflowsXML = workflowConfigService.convertDTOtoXML(existingWFs, existingWFs.isIsFinal());
                               workflowConfigService.saveWorkFlows(projectUrl, finalWorkflowsXML);

                               waitForWorkflowDigestionViaEvent(projectUrl);

                           }

                       }
                   }
                   jarEntry = jarInputStream.getNextJarEntry();
               }
               if( jarInputStream != null ) {
                   jarInputStream.close();
               }
           }
       } catch( Exception e ) {
           logger.error("Error", e); //$NON-NLS-1$
           Throwables.propagate(e);
       } finally {
           if( jarInputStream != null ) {
               jarInputStream.close();
           }
       }
   }

   /**
    * Blocks and waits for a workflow update to be actioned on the server
    * This blocks the current thread
    * @param projectUrl The full URL to the project
    */
   private void
           waitForWorkflowDigestionViaEvent( String projectUrl ) {
       // Uses the last path segment of the project URL as the project ID for the change event.
       String projectUUID = projectUrl.substring(projectUrl.lastIndexOf("/") + 1);
       IWorkflowConfigService workflowConfigService = (IWorkflowConfigService)Activator.getInstance().getService(IWorkflowConfigService.class);
       Semaphore toWaitFor = new Semaphore( 1 );
       try {
           logger.debug("Preparing workflow digestion semaphore");
           // The only permit is taken first, so the tryAcquire below can only succeed after the
           // workflow service releases it on a change event.
           toWaitFor.acquireUninterruptibly();
           logger.debug("Submitted workflow digestion semaphore");
           workflowConfigService.releaseSemaphoreOnChangeEvent( toWaitFor, projectUUID );
           logger.debug("Waiting for workflow digestion semaphore");
           // Blocks until the release or for at most 3,000 ms, and returns in both cases without
           // reporting which happened.
           toWaitFor.tryAcquire( 3 * 1000, TimeUnit.MILLISECONDS );
           logger.debug("Workflow digestion semaphore released as expected");
       } catch( InterruptedException e ) {
           // Reached only when the thread is interrupted while waiting; a plain timeout does not
           // log this.
           logger.error("Failed to receive a workflow updated event in an acceptable timeframe - project template application may not be entirely successful" );
       }
   }
}
