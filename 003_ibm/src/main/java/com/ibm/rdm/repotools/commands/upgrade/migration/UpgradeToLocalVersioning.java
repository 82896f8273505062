/*
 * Migrates stored baselines and formal reviews into locally versioned configurations, giving each
 * project area one historical stream. performUpgradeToLocalVersioning drives the run: per project
 * it merges the project's baselines with its active formal reviews, sorts them by timestamp and
 * passes each to handleBaseline, which diffs its resource set against the previous one and hands
 * that delta to processDelta for version resources and change-set mappings before taking a
 * snapshot. MigrationParameters carries the previous entry's sorted URI list into the next step,
 * so entries must be handled in order. A last delta against the current head resources finishes
 * the stream, then leftover reviews are repointed and migrated baselines deleted.
 */
package com.ibm.rdm.repotools.commands.upgrade.migration;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.base.Stopwatch;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;
import com.google.common.primitives.Ints;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.Uninterruptibles;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.NodeIterator;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.vocabulary.DCTerms;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.ServiceManager;
import com.ibm.rdm.fronting.server.common.discovery.IJAFProjectArea;
import com.ibm.rdm.fronting.server.common.globalization.RRSNLS;
import com.ibm.rdm.fronting.server.common.jena.core.RRMBaselineMetadata;
import com.ibm.rdm.fronting.server.common.jena.core.RRMBaselines;
import com.ibm.rdm.fronting.server.common.jena.core.RRMModel;
import com.ibm.rdm.fronting.server.common.jena.core.RRMReviews;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.common.util.DateFormatUtil;
import com.ibm.rdm.fronting.server.common.util.RDFUtil;
import com.ibm.rdm.fronting.server.common.util.RDFWriterUtil;
import com.ibm.rdm.fronting.server.concurrent.RRSConcurrency;
import com.ibm.rdm.fronting.server.core.CoreParams;
import com.ibm.rdm.fronting.server.core.CoreServices;
import com.ibm.rdm.fronting.server.core.IServiceExchange;
import com.ibm.rdm.fronting.server.core.IServiceRequest;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.core.ParallelQuickSort;
import com.ibm.rdm.fronting.server.core.ServiceExchangeHandler;
import com.ibm.rdm.fronting.server.core.URIUtil;
import com.ibm.rdm.fronting.server.core.URIUtil.ParsedURI;
import com.ibm.rdm.fronting.server.core.URIUtil.URIDelta;
import com.ibm.rdm.fronting.server.core.query.IQueryService;
import com.ibm.rdm.fronting.server.core.query.QueryParams;
import com.ibm.rdm.fronting.server.core.serviceInfo.IRRSResourceMapping;
import com.ibm.rdm.fronting.server.core.serviceInfo.IServiceInfoRegistry;
import com.ibm.rdm.fronting.server.core.storage.StorageParams;
import com.ibm.rdm.fronting.server.core.storage.URIList;
import com.ibm.rdm.fronting.server.counter.ValueFormatter;
import com.ibm.rdm.fronting.server.exception.GoneException;
import com.ibm.rdm.fronting.server.exception.NotFoundException;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.RRCConstants.Service;
import com.ibm.rdm.fronting.server.services.comments.CommentsHelper;
import com.ibm.rdm.fronting.server.services.configurations.RepositoryVersion;
import com.ibm.rdm.fronting.server.services.documentConverter.internal.RDMStatus;
import com.ibm.rdm.fronting.server.services.process.IProjectAreaService;
import com.ibm.rdm.fronting.server.services.vvc.IConfigurationCacheService;
import com.ibm.rdm.fronting.server.services.vvc.IVVCService.VersionedService;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.repotools.internal.migration.validation.MigrationValidation;
import com.ibm.rdm.repotools.internal.migration.validation.ValidationData;
import com.ibm.rdm.repotools.nls.Messages;
import com.ibm.team.jfs.app.config.ConfigurationPropertyChangeFactory;
import com.ibm.team.jfs.app.config.ConfigurationPropertyException;
import com.ibm.team.jfs.app.config.IConfigurationPropertiesService;
import com.ibm.team.jfs.app.config.IConfigurationUpdate;
import com.ibm.team.jfs.app.http.util.DateFormatterUtil;
import com.ibm.team.jfs.indexing.service.IHttpIndexingService;
import com.ibm.team.jfs.indexing.service.internal.task.LiveIndexAgent;
import com.ibm.team.jfs.indexing.service.internal.task.Task;
import com.ibm.team.jfs.sdk.baseline.BaselineCreationDocument;
import com.ibm.team.jfs.sdk.baseline.BaselineFilter;
import com.ibm.team.jfs.sdk.baseline.BaselineRequest;
import com.ibm.team.jfs.sdk.baseline.IBaseline;
import com.ibm.team.jfs.sdk.baseline.IBaselineCollector;
import com.ibm.team.jfs.sdk.baseline.IBaselineService;
import com.ibm.team.jfs.sdk.common.JfsException;
import com.ibm.team.jfs.sdk.common.ResourceNotFoundException;
import com.ibm.team.jfs.sdk.storage.ExceptionHandler;
import com.ibm.team.jfs.sdk.storage.IResource;
import com.ibm.team.jfs.sdk.storage.IStorageService;
import com.ibm.team.jfs.sdk.storage.ResourceInfo;
import com.ibm.team.jfs.sdk.storage.StorageOptions;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.internal.common.rest.representations.admin.history.HistoryRepresentation;
import com.ibm.team.process.internal.service.history.ItemHistory;
import com.ibm.team.process.internal.service.rest.IServiceContext;
import com.ibm.team.repository.common.DuplicateUserIdException;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.mapping.IJPIMappingService;
import com.ibm.team.repository.service.vvc.ConceptFilters;
import com.ibm.team.repository.service.vvc.ILocalConfigurationManagementService;
import com.ibm.team.repository.service.vvc.MigrationVersionInfo;
import com.ibm.team.repotools.command.ILog;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.sql.Timestamp;
import java.text.CharacterIterator;
import java.text.ParseException;
import java.text.StringCharacterIterator;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jsr166y.ForkJoinPool;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.osgi.util.NLS;

/**
 * Holds per-run state: the counters, the failure flag and the lazily built module metadata cache
 * all build up as projects are processed. The mapping executor and the fork-join pool are created
 * in the constructor and shut down in the finally block of performUpgradeToLocalVersioning, so
 * parallel work is only possible during that one call.
 */
public class UpgradeToLocalVersioning extends UpgradeIndexingHelper {
    
    /**
     * Review status values. getFormalReviews asks for exactly these four, and handleBaseline
     * throws UnsupportedOperationException for a formal review whose status is none of them.
     */
    private static final String PAUSED = "Paused";
    private static final String FINALIZED = "Finalized";
    private static final String COMPLETE = "Complete";
    private static final String STARTED = "Started";

    private final IBaselineService baselineService;
    private final IServiceInfoRegistry serviceInfoRegistry;
    private final IProjectAreaService projectAreaService;
    private final IContributorService contributorService;
    private final IStorageService foundationStorageService;
    private final ILog log;
    private final Logger addTablesProgressLog;
    /**
     * Filled lazily by getBaselineMetadata and immutable afterwards. Keys are the baseline URI
     * stored in each metadata resource, which retrieveBaselines matches against the front-side URL
     * it builds for a module baseline.
     */
    private Map<String,MBLMeta> moduleBaselineMetadata;
    private ListeningExecutorService defaultExecutor;
    /**
     * Worker count for mapping batches in createMappings. A value of 1 makes several batches run
     * one after another on the calling thread instead of through defaultExecutor.
     */
    private final int threads;
    /**
     * Holds the path segment at index 2 of the storage-area URL of every versioned service.
     * filterNonVersionableURIs keeps a baseline URI only when its own segment 2 is in this set.
     */
    private final Set<String /*backside service name*/> storageURIs;
    /**
     * Used by transformToFrontsideURIS to swap the storage segment of a baseline URI for the
     * fronting segment of the same service.
     */
    private final Map<String /*backside service name */, String /*frontside service name*/> backsideToFrontsideMap;
    private final ILocalConfigurationManagementService localConfigService;
    private final IConfigurationCacheService configCacheService;
    private final ForkJoinPool forkpool;
    /**
     * Wrapped in a synchronized multimap by the constructor. Collections taken from it by get are
     * live views, and retrieveHeadRevisions edits such a view inside a bulk handler while holding
     * this field's lock.
     */
    private final Multimap<String /*project URI*/, ParsedURI /*comment URI*/> reviewComments;
    /**
     * Comment-number resources per project. They are left out of the head revision scan and handed
     * to createMappings only by the first processDelta call of a project, which then clears them.
     */
    private final Multimap<String /*project URI*/, ParsedURI /*comment URI*/> commentsNumbers;
    private final Multimap<String /*project URI*/, ParsedURI /*comment URI*/> reviewCommentsNumbers;
    private final IConfigurationPropertiesService configurationPropertiesService;
    private ValidationData validationParams;
    /**
     * Running total, in milliseconds, of the time spent validating migrated baselines across the
     * whole run.
     */
    private long validationTimer = 0;

    /**
     * One replay step. A stored baseline has baselineName set and review null, while a formal
     * review from getFormalReviews has review set and baselineName null. Sorting calls compareTo,
     * which dereferences timestamp; retrieveBaselines and getFormalReviews both set a timestamp on
     * each entry they build.
     */
    private class BLInfo implements Comparable<BLInfo> {
        String baselineName;
        String baselineTitle;
        String baselineDescription;
        String projectURI;
        Timestamp timestamp;
        /**
         * True when the stored baseline had no issued time. Such a baseline takes its time from
         * module metadata, or from the current time when no metadata is found.
         */
        boolean moduleBaseline;
        String module;
        String reviewURI;
        Model review;
        IContributorHandle creator;
        /**
         * Null for a module baseline without metadata. handleBaseline skips such entries and
         * deleteBaselines leaves them in place.
         */
        MBLMeta moduleMeta;
        /**
         * These three values come from the review's storage response, so the rewritten review can
         * be stored again under its original revision, modifier and modification time.
         */
        String reviewRevision;
        String reviewContributor;
        String reviewModified;

        @Override
        public int compareTo(BLInfo o) {
            return timestamp.compareTo(o.timestamp);
        }

        @Override
        public String toString() {
            return "BLInfo [baselineName=" + baselineName + ", baselineTitle="
                    + baselineTitle + ", baselineDescription="
                    + baselineDescription + ", projectURI=" + projectURI
                    + ", timestamp=" + timestamp + ", moduleBaseline="
                    + moduleBaseline + ", module=" + module + ", reviewURI="
                    + reviewURI + ", review=" + review + ", creator=" + creator
                    + ", moduleMeta=" + moduleMeta + "]";
        }
    }
    
    /**
     * Metadata of a module baseline read from its storage area. moduleTitle is filled in a second
     * pass from the module resource, or from the baseline description when that pass found
     * nothing.
     */
    private class MBLMeta {
        Timestamp baselineLastModified;
        String moduleTitle;
        String moduleUniqueId;
        String baselineDescription;
        String baselineTitle;
    }
    
    /**
     * Creation time and creator for one version; createMappings turns these into the time and
     * author of the mapping it records.
     */
    private class VersionMetadata {
        Timestamp created;
        IContributorHandle creator;
        public VersionMetadata(Timestamp created, IContributorHandle creator) {
            this.created = created;
            this.creator = creator;
        }
        @Override
        public String toString() {
            return "VersionMetadata [created=" + created + ", creator="
                    + creator + "]";
        }
    }
    
    /**
     * lastBaselineURIs becomes the base of the next delta. updateReview is set only for reviews;
     * it is a storage update built but not yet sent, which migrateProject runs in one bulk call
     * after all entries.
     */
    private class HandledBaselineResponse {
        public List<ParsedURI> lastBaselineURIs;
        public IServiceRequest updateReview;
    }
    
    /**
     * Pairs the earlier and later revision URI of the same concept, as found by findResourceDelta.
     */
    private class URIUpdate {
        ParsedURI from;
        ParsedURI to;
    }
    
    /**
     * Change between two sorted URI sets, split by concept: added has no earlier revision, removed
     * has no later one, and updated holds a revision pair.
     */
    private class ResourceDelta {
        List<ParsedURI> addedResources = Lists.newArrayList();
        List<ParsedURI> removedResources = Lists.newArrayList();
        List<URIUpdate> updatedResources = Lists.newArrayList();

        /**
         * Total of the three lists; for example 3 added, 2 updated and 1 removed give 6, which
         * createMappings reports as the delta size.
         */
        public long size() {
            return addedResources.size() + updatedResources.size() + removedResources.size();
        }
        
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("ADDED:\n");
            for (ParsedURI added : addedResources) {
                sb.append("\t").append(added).append("\n");
            }
            sb.append("REMOVED:\n");
            for (ParsedURI removed : removedResources) {
                sb.append("\t").append(removed).append("\n");
            }
            sb.append("UPDATED:\n");
            for (URIUpdate update : updatedResources) {
                sb.append("\t").append(update.from).append(" -> ").append(update.to).append("\n");
            }
            return sb.toString();
        }
    }
    
    /**
     * Copy of a review before migration, stored in ValidationData so the migrated revision can be
     * compared later. The constructor leaves currentConfig unset.
     */
    public class ReviewInfo {
        public Model reviewModel;
        public String uri;
        public String projectUri;
        public String createdUser;
        public String createdTime;
        public String modifiedUser;
        public String modifiedTime;
        public String currentConfig;
        
        public ReviewInfo(Model model, String uri, String project, String cUser, String cTime, String mUser, String mTime) {
            this.reviewModel = model;
            this.uri = uri;
            this.projectUri = project;
            this.createdUser = cUser;
            this.createdTime = cTime;
            this.modifiedUser = mUser;
            this.modifiedTime = mTime;
        }
    }
    
    
    /**
     * The module, review and project counts are logged and reset after each project.
     * skippedBaselinesCount keeps growing over the whole run and decides which completion message
     * is shown at the end.
     */
    private int skippedBaselinesCount = 0;
    private int moduleBaselinesCount = 0;
    private int reviewBaselinesCount = 0;
    private int projectBaselinesCount = 0;
    final private URIUtil.ParsedURI rmURI;
    /**
     * Set when a mapping batch fails in createMappings; read by callers through
     * upgradeToLocalVersioningFailed after the run.
     */
    private boolean upgradeToLocalVersioningFailed = false;
    
    public UpgradeToLocalVersioning(ILog log, ValidationData vparams,
            final Multimap<String /*project URI*/, ParsedURI /*comment URI*/> commentsNumbers,
            final Multimap<String /*project URI*/, ParsedURI /*comment URI*/> reviewCommentsNumbers,
            final Multimap<String /*project URI*/, ParsedURI /*comment URI*/> reviewComments ) {
        super(log);
        this.log = log;
        this.validationParams = vparams;
        this.commentsNumbers = commentsNumbers;
        this.reviewCommentsNumbers = reviewCommentsNumbers;
        // Wrapped so that a caller thread and the bulk handler in retrieveHeadRevisions can share
        // the same map safely; code that edits a view of it locks on this.reviewComments.
        this.reviewComments = Multimaps.synchronizedMultimap(reviewComments);
        this.addTablesProgressLog = Logger.getLogger(RRSNLS.getNLS(Messages.class).rmAddTables_loggerName);
        baselineService = (IBaselineService) ServiceManager.getService(this, IBaselineService.class); 
        serviceInfoRegistry = (IServiceInfoRegistry) ServiceManager.getService(this, IServiceInfoRegistry.class); 
        this.projectAreaService = (IProjectAreaService) ServiceManager.getService(this, IProjectAreaService.class);
        this.contributorService = (IContributorService) ServiceManager.getService(this, IContributorService.class);
        this.localConfigService = (ILocalConfigurationManagementService) ServiceManager.getService(this, ILocalConfigurationManagementService.class);
        this.configCacheService = (IConfigurationCacheService) ServiceManager.getService(this, IConfigurationCacheService.class);
        this.configurationPropertiesService = (IConfigurationPropertiesService) ServiceManager.getService(this, IConfigurationPropertiesService.class);
        this.foundationStorageService = (IStorageService) ServiceManager.getService(this, IStorageService.class);
        this.forkpool = new ForkJoinPool();
        // The environment variable rmMigrationThreads sets the worker count. When it is missing or
        // not an integer, tryParse gives null and the count becomes the core count capped at 8,
        // for example 4 cores give 4 and 16 cores give 8.
        String ts = System.getenv("rmMigrationThreads");
        Integer t = Ints.tryParse(Strings.nullToEmpty(ts));
        if (t == null){
            threads = Math.min(8, Runtime.getRuntime().availableProcessors());
            defaultExecutor = RRSConcurrency.createLimitedExecutorService("Update-Mappings-Executor", threads);
        } else {
            threads = t;
            defaultExecutor = RRSConcurrency.createLimitedExecutorService("Update-Mappings-Executor", threads);
        }
        
        subTask(null, String.format(RRSNLS.getNLS(Messages.class).UpgradeToLocalVersioning_0, threads));
        this.storageURIs = Sets.newHashSet();
        // Collects the storage segment of every versioned service, used later to drop baseline
        // entries from other storage areas.
        for (VersionedService versionedService : VersionedService.values()) {
            Service service = Service.forServiceName(versionedService.name());
            this.storageURIs.add(URIUtil.parse(service.getServiceURI().getJFSStorageAreaResourceUrl()).toPath().segment(2));
        }
        this.backsideToFrontsideMap = Maps.newHashMap();
        for (Service info : RRCConstants.Service.values()) {
            this.backsideToFrontsideMap.put(info.getStorageName(), info.getFrontingName());
        }
        this.rmURI = Config.getInstance().getRmURI();
    }
    
    
    public RDMStatus performUpgradeToLocalVersioning(
            IProgressMonitor monitor) {
        
        // Starts with 100 units, then setWorkRemaining later spreads the rest as one unit for
        // baseline retrieval, one per project and one spare.
        SubMonitor mon = SubMonitor.convert(monitor, RRSNLS.getNLS(Messages.class).upgrade, 100);
        
        subTask(mon, RRSNLS.getNLS(ServerMessages.class).UpgradeJob_UpgradeStarted);
        
        // A migration version of "2" after trimming means this upgrade already ran, so the method
        // returns OK without touching any data or starting work.
        if ("2".equals(Strings.nullToEmpty(RepositoryVersion.getMigrationVersion()).trim())) {
            subTask(mon, RRSNLS.getNLS(Messages.class).Migration_to_configurations_already_performed_no_work_necessary);
            return RDMStatus.OK;
        }
        
        try {
            List<IJAFProjectArea> projectAreas = getProjects();
            subTask(mon, String.format(RRSNLS.getNLS(Messages.class).Found__s_projects, projectAreas.size()));
            mon.setWorkRemaining(projectAreas.size() + 2);
            
            List<String> configurations = Lists.newArrayList();

            // Gathers every stored baseline once for the whole repository, grouped by project URI,
            // before any project is processed.
            ListMultimap<String, BLInfo> prjBaselines = retrieveBaselines();
            mon.worked(1);

            ensureIndexUpToDate(mon);
            
            // With validation on, reviews are recorded before migration changes them, so the
            // validator can compare before and after states.
            if (validationParams.doValidateVersions()) {
                findPremigratedReviewsForValidation(prjBaselines);
            }

            for (IJAFProjectArea projectArea : projectAreas) {
                SubMonitor sub = mon.newChild(1);
                sub.beginTask("", 100);
                subTask(mon, String.format(RRSNLS.getNLS(Messages.class).Processing_project__s, projectArea.getName()));
                addTablesProgressLog.info(String.format(RRSNLS.getNLS(Messages.class).Processing_project__s, projectArea.getName()));
                
                // Copied into a mutable list because the grouped multimap is immutable and the
                // formal reviews are appended next; a project with no baselines gets an empty
                // list.
                List<BLInfo> lines = Lists.newArrayList(prjBaselines.get(projectArea.getUrl()));
                
                subTask(mon, RRSNLS.getNLS(Messages.class).Querying_for_formal_reviews_that_need_CM_baselines___);
                // Only formal reviews in the four listed states become replay steps here; informal
                // reviews and draft formal reviews are handled later by migrateLeftoverReviews.
                Collection<BLInfo> formalReviews = getFormalReviews(sub.newChild(20), URIUtil.parse(projectArea.getUrl()), STARTED, PAUSED, COMPLETE, FINALIZED);
                subTask(mon, String.format(RRSNLS.getNLS(Messages.class).___found__s_formal_reviews,formalReviews.size()));
                addTablesProgressLog.info(String.format(RRSNLS.getNLS(Messages.class).___found__s_formal_reviews,formalReviews.size()));
                lines.addAll(formalReviews);
    
                subTask(mon, String.format(RRSNLS.getNLS(Messages.class).Sorting_baselines___));
                // Sorts in place by BLInfo.compareTo, so baselines and reviews are replayed in
                // timestamp order and each delta is taken against the step before it.
                forkpool.invoke(new ParallelQuickSort(lines));
                subTask(mon, String.format(RRSNLS.getNLS(Messages.class).___sorted));
                
                // Returns the URI of the project's stream, which migrateLeftoverReviews needs, so
                // the calls must stay in this order.
                String config = migrateProject(sub.newChild(70), lines, projectArea);
                configurations.add(config);
                
                subTask(mon, String.format(RRSNLS.getNLS(Messages.class).Updating_informal_reviews__and_formal_reviews_in_draft_state___));
                migrateLeftoverReviews(projectArea, config, mon);
                
                subTask(mon, String.format(RRSNLS.getNLS(Messages.class).Deleting_migrated_baselines___));
                // Baselines are deleted only after the project has been migrated; an exception
                // earlier in the project leaves them in storage.
                deleteBaselines(lines);
                subTask(mon, String.format(RRSNLS.getNLS(Messages.class).___deleted));
                // These per-project counters were already logged by migrateProject, so they start
                // again at zero for the next project.
                moduleBaselinesCount = 0;
                reviewBaselinesCount = 0;
                projectBaselinesCount = 0;
            }

            subTask(mon, RRSNLS.getNLS(Messages.class).waiting_for_indexing);
            waitForIndexing();

            if (skippedBaselinesCount>0){
                subTask(mon, NLS.bind(RRSNLS.getNLS(ServerMessages.class).UpgradeJob_UpgradeJobCompleteWithSkippedBaselines, skippedBaselinesCount));
            }else{
                subTask(mon, RRSNLS.getNLS(ServerMessages.class).UpgradeJob_UpgradeJobComplete);
            }
            mon.done();
            return RDMStatus.OK;
        } catch ( Exception e) {
            // Checked exceptions are rethrown unchecked; the finally block shuts down both pools
            // whether the run succeeded or failed.
            throw Throwables.propagate(e);
        } finally {
            if ( defaultExecutor != null ) {
                defaultExecutor.shutdown();
            }
            if ( forkpool != null) {
                forkpool.shutdown();
            }
        }
    }
    

    /**
     * Keys come from prjBaselines, so only projects with at least one stored baseline are scanned.
     * For every informal and formal review it records the model, revision location and authorship,
     * and marks the revision as not yet validated; reviews that are gone or not found are skipped
     * without a message.
     */
    private void findPremigratedReviewsForValidation(
            ListMultimap<String, BLInfo> prjBaselines) {
        Set<String> keys = prjBaselines.keySet();
        for (String projectArea : keys) {
            List<IServiceExchange> informal = getReviews(URIUtil.parse(projectArea), Optional.of(Boolean.FALSE));
            List<IServiceExchange> formal = getReviews(URIUtil.parse(projectArea), Optional.of(Boolean.TRUE));
            
            log.logInfo(String.format(RRSNLS.getNLS(Messages.class).___found__s_informal_reviews_in_project, informal.size(), projectArea));
            log.logInfo(String.format(RRSNLS.getNLS(Messages.class).___found__s_formal_reviews_in_project, formal.size(), projectArea));
            
            for (IServiceExchange ex: Iterables.concat(informal, formal) ) {
                try {
                    IServiceResponse response = ex.getResponse();
                    Model m = (Model) response.getAdapter(Model.class);
                    // The Location property holds the review's revision URI, which is used as the
                    // key of the review in the validation data.
                    String reviewRevision = response.getProperty("Location").toString();
                    ReviewInfo info = new ReviewInfo(m, reviewRevision, projectArea, response.getCreatedUser(), response.getCreatedTime(), response.getLastModifiedUser(), response.getLastModifiedTime()); 
                    validationParams.addReviewInfo(info);
                    this.validationParams.addNotValidatedReviewRevision(reviewRevision);
                } catch (GoneException | NotFoundException e) {
                }
            }
        }
        
    }
    
    /**
     * Points every informal review, and every formal review in Draft state, at the project's new
     * stream and strips revisions from its artifact references. The changed reviews are stored in
     * one bulk call with overrides, so their revision, modifier and modification time stay as they
     * were.
     */
    private void migrateLeftoverReviews(IJAFProjectArea projectArea,
            String projectConfigurationURI, SubMonitor mon) {
        
        List<IServiceExchange> informal = getReviews(URIUtil.parse(projectArea.getUrl()), Optional.of(Boolean.FALSE));
        // The cast picks the Boolean overload of Optional.of; the trailing "Draft" adds a status
        // filter, so only draft formal reviews are returned.
        List<IServiceExchange> draftFormal = getReviews(URIUtil.parse(projectArea.getUrl()), Optional.of((Boolean)Boolean.TRUE), "Draft");
        
        log.logInfo(String.format(RRSNLS.getNLS(Messages.class).___found__s_informal_reviews_in_project, informal.size(), projectConfigurationURI));
        log.logInfo(String.format(RRSNLS.getNLS(Messages.class).___found__s_formal_reviews_in_project, draftFormal.size(), projectConfigurationURI));
        
        List<IServiceRequest> updates = Lists.newArrayListWithExpectedSize(informal.size() + draftFormal.size());
        
        for ( IServiceExchange x: Iterables.concat(informal, draftFormal)) {
            Model model = null;
            IServiceResponse response = null;
            try {
                response = x.getResponse();
                model = (Model) response.getAdapter(Model.class);
            } catch (GoneException e) {
                // The request's uri parameter identifies the review in the progress message, since
                // a gone or missing review has no response to read it from.
                ParsedURI reviewParsedUri = (ParsedURI) x.getRequest().getParameters().internalGetParameter("uri");
                String reviewUri = reviewParsedUri.toString();
                subTask(mon, NLS.bind(RRSNLS.getNLS(Messages.class).Review_resource_was_deleted, reviewUri));
                continue;
            } catch (NotFoundException e) {
                ParsedURI reviewParsedUri = (ParsedURI) x.getRequest().getParameters().internalGetParameter("uri");
                String reviewUri = reviewParsedUri.toString();
                subTask(mon, NLS.bind(RRSNLS.getNLS(Messages.class).Review_resource_was_deleted, reviewUri));
                continue;
            }
            //replace draft config with the designated config
            Resource reviewr = RDFUtil.getFirstResource(model, RRMReviews.reviewClass);
            // Replaces the review's configuration value with the project stream URI, the last
            // argument being false as at the other call sites.
            RDFUtil.setValue(reviewr, RRMReviews.configuration, projectConfigurationURI, false);
            
            updateArtifactsInReview(model);
            StorageParams p = new StorageParams(); 
            p.setURI(response.getServerPathURI());
            p.setModel(model);
            p.setContentType(HttpContentTypes.RRCReview.getMimeType());
            p.setProjectContext(response.getProjectContext());
            // The overrides keep the stored review at its current revision, modification time and
            // modifier instead of recording the migration as a new edit.
            p.setRevisionOverride(URIUtil.parse(response.getURI()).getFirstParamValue("revision"));
            p.setModifiedOverride(response.getLastModifiedTime());
            p.setContributorOverride(response.getLastModifiedUser());
            p.setUseOverrideParams(true);
            updates.add(com.ibm.rdm.fronting.server.core.storage.IStorageService.UPDATE.create(p));
            
            if (this.validationParams.doValidateVersions() ) {
                String reviewRevision = response.getProperty("Location").toString();
                this.validationParams.addReviewRevision(projectConfigurationURI, reviewRevision);
            }
        }
        // Import mode is switched on as ADMIN for the length of the bulk write and removed
        // afterwards. ensureIndexingActive runs first, and the handler queues an index task for
        // each review stored without error.
        ensureIndexingActive();
        IConfigurationUpdate createUpdate = this.configurationPropertiesService.createUpdate(false);
        createUpdate.addUpdate(ConfigurationPropertyChangeFactory.createPropertyReplacement("com.ibm.team.jfs.importModeEnabled", "true")); //$NON-NLS-1$ //$NON-NLS-2$
        try {
            createUpdate.apply("ADMIN"); //$NON-NLS-1$
        } catch (ConfigurationPropertyException e) {
            throw Throwables.propagate(e);
        }
        CoreServices.bulk(new CoreParams(), updates, getErrorReportingHandler(true));
        createUpdate = this.configurationPropertiesService.createUpdate(false);
        createUpdate.addUpdate(ConfigurationPropertyChangeFactory.createPropertyRemoval("com.ibm.team.jfs.importModeEnabled")); //$NON-NLS-1$
        try {
            createUpdate.apply("ADMIN"); //$NON-NLS-1$
        } catch (ConfigurationPropertyException e) {
            throw Throwables.propagate(e);
        }
    }


    /**
     * Builds a bulk handler that logs failed exchanges with the concept URI of their request. When
     * doIndexUpdates is true, each successful exchange also queues an index create or update task
     * on both live index agents.
     */
    private ServiceExchangeHandler getErrorReportingHandler(final boolean doIndexUpdates) {
        class ErrorReporter extends ServiceExchangeHandler {
            IHttpIndexingService indexService = (IHttpIndexingService) ServiceManager.getService(this, IHttpIndexingService.class);
            IServiceInfoRegistry serviceInfo = (IServiceInfoRegistry) ServiceManager.getService(this, IServiceInfoRegistry.class);
            LiveIndexAgent tripleIndex = indexService.getLiveIndexAgent(2, null);
            LiveIndexAgent textIndex = indexService.getLiveIndexAgent(1, null);
            
            @Override
            public void handleExchange(IServiceExchange exchange) {
                if (exchange.getError()!= null) {
                    IServiceRequest request = exchange.getRequest();
                    String uri = ((CoreParams) request.getParameters()).getConceptUri();
                    LogFactory.getLog(UpgradeToLocalVersioning.class).error("Error processing " + uri, exchange.getError());
                } else if (doIndexUpdates) {
                    String uri = exchange.getResponse().getServerPathURI();
                    ParsedURI parsedUri = URIUtil.parse(uri);
                    // Strips the query and keeps the last path segment, so for example a server
                    // path ending in abc?revision=3 gives the id abc, which forms the storage key
                    // for the index task.
                    String resourceId = parsedUri.stripQuery().toLastSegment();
                    IRRSResourceMapping mapping = this.serviceInfo.getResourceMapping(uri);
                    String storageURI = "storage/" + mapping.getAssociatedServiceInfo().getStorageName() + "/" + resourceId;
                    Task thisTask = null;
                    long now = System.currentTimeMillis();
                    // Records the submit time with the inherited helper before the task is queued.
                    updateLastIndexSubmitTime(now);
                    // A storage CREATE request gets an index-create task; every other request type
                    // gets an index-update task.
                    if (exchange.getRequest().getRequestType().equals(com.ibm.rdm.fronting.server.core.storage.IStorageService.CREATE.getRequestType())) {
                        thisTask = Task.newIndexCreate(storageURI, now);
                    } else {
                        thisTask = Task.newIndexUpdate(storageURI, now);
                    }
                    this.tripleIndex.request(thisTask);
                    this.textIndex.request(thisTask);
                }
            }
        }
        
        
        return new ErrorReporter();
    }


    /**
     * Queries review URIs in one project context and retrieves them in bulk. With no states no
     * filter is added; with states Started and Paused the text is FILTER (?reviewState = "Started"
     * || ?reviewState = "Paused").
     */
    private List<IServiceExchange> getReviews(ParsedURI projectURI, Optional<Boolean> formal, final String ...states) {
        StringBuilder filterStatement = new StringBuilder();
        if (states.length > 0) {
            filterStatement.append("FILTER (");
            filterStatement.append(Joiner.on(" || ").join(Lists.transform(Arrays.asList(states), new Function<String, String>() {

                @Override
                public String apply(String input) {
                    StringBuilder b = new StringBuilder();
                    b.append("?reviewState = \"");
                    b.append(input);
                    b.append("\"");
                    return b.toString();
                }
                
            })));
            filterStatement.append(")");
        }
        // An absent formal value adds no rrm:formal pattern, so formal and informal reviews both
        // match; a present one matches the literal "true" or "false".
        String query = 
                "PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#>\n" +
                "PREFIX rrm: <http://www.ibm.com/xmlns/rrm/reviews/1.0/>\n" +
                "PREFIX dcterms: <http://purl.org/dc/terms/>\n" +
                "PREFIX jfs: <http://galbenia.net/xmlns/foundation/1.0/>\n" +
                "\n" +
                "SELECT ?uri ?reviewState ?title ?lastModifiedBy  ?creator ?resourceContext \n" +
                "\tWHERE { \n" +
                "\t\t{ \n" +
                "\t  GRAPH ?g1 {\n" +
                "\t  \t?uri rdf:type rrm:Review ;\n" +
                "\t  \tdcterms:title ?title ;\n" +
                "\t  \tdcterms:contributor ?lastModifiedBy ;\n" +
                "\t  \tdcterms:creator ?creator ;\n" +
                (formal.isPresent() ? "       rrm:formal \"" + formal.get().toString() + "\" ;\n" : "") +
                "\t  \tjfs:resourceContext ?resourceContext ;\n" +
                "\t  \trrm:reviewStatus ?reviewState .\n" +
                "\t  }\n" +
                        filterStatement.toString() +
                "\t}\n" +
                "}";
        QueryParams qp = new QueryParams().setProjectContext(projectURI.toString()).setQuery(query);
        // These parameters let the query run while the server is in migration.
        qp.internalSetParameter("useJAF", true);
        qp.setAllowedInMigration(true);
        IServiceResponse r = IQueryService.QUERY.create(qp).execute();
        
        QueryResults qr = (QueryResults) r.getAdapter(QueryResults.class);
        List<Result> results = qr.getResults();
        List<IServiceRequest> isrs = Lists.newArrayList();
        // The storage responses are read by callers; getResponse can raise GoneException or
        // NotFoundException for a review deleted since the query, and callers handle that per
        // review.
        for ( Result result  : results) {
            String reviewURI = result.getUri("uri");
            isrs.add(com.ibm.rdm.fronting.server.core.storage.IStorageService.RETRIEVE.create(new StorageParams().setURI(reviewURI)));
        }
        
        return CoreServices.bulk(new CoreParams(), isrs);
    }

    /**
     * Turns formal reviews into replay steps. Each BLInfo carries the review model, its server
     * path, its creator as the baseline creator, and the review timestamp as sort key;
     * baselineName stays null, so deleteBaselines skips it.
     */
    private Collection<BLInfo> getFormalReviews(IProgressMonitor monitor, ParsedURI projectURI, String ...states) {
        List<IServiceExchange> responses = getReviews(projectURI, Optional.of(Boolean.TRUE), states);
        
        log.logInfo(responses.size() +" formal reviews found for project " + projectURI);
        List<BLInfo> reviewinfo = Lists.newArrayList();
        for ( IServiceExchange x: responses) {
            IServiceResponse response = null;
            try {
                response = x.getResponse();
            } catch (GoneException e) {
                ParsedURI reviewParsedUri = (ParsedURI) x.getRequest().getParameters().internalGetParameter("uri");
                String reviewUri = reviewParsedUri.toString();
                subTask(monitor, NLS.bind(RRSNLS.getNLS(Messages.class).Review_resource_was_deleted, reviewUri));
                continue;
            } catch (NotFoundException e) {
                ParsedURI reviewParsedUri = (ParsedURI) x.getRequest().getParameters().internalGetParameter("uri");
                String reviewUri = reviewParsedUri.toString();
                subTask(monitor, NLS.bind(RRSNLS.getNLS(Messages.class).Review_resource_was_deleted, reviewUri));
                continue;
            }
            
            Model m = (Model) response.getAdapter(Model.class);
            Resource r = RDFUtil.getFirstResource(m, RRMReviews.reviewClass);
            BLInfo info = new BLInfo();
            info.reviewURI = response.getServerPathURI();
            try {
                // A review whose timestamp cannot be parsed stops the whole run, since a step
                // without a time cannot be sorted.
                info.timestamp = DateFormatterUtil.parseTimeXSD(RDFUtil.getValue(r, RRMReviews.reviewTimestamp));
            } catch (ParseException e) {
                throw Throwables.propagate(e);
            }
            info.review = m;
            info.creator = response.getCreatedUserHandle();
            // The revision parameter of the response URI is kept so the later update can override
            // to the same revision.
            info.reviewRevision = URIUtil.parse(response.getURI()).getFirstParamValue("revision");
            info.reviewContributor = response.getLastModifiedUser();
            info.reviewModified = response.getLastModifiedTime();
            reviewinfo.add(info);
        }
        return reviewinfo;
    }

    /**
     * Progress text always goes to the log; a null monitor only means there is no progress text to
     * update.
     */
    private void subTask(IProgressMonitor mon, String string) {
        if (mon != null) {
            mon.subTask(string);
        }
        log.logInfo(string);
    }

    /**
     * Deletes only entries with a baseline name, so reviews are skipped, and also skips module
     * baselines without metadata, matching the entries that handleBaseline did not migrate.
     */
    private void deleteBaselines(List<BLInfo> lines) throws JfsException {
        for (BLInfo info : lines) {
            if ( info.baselineName != null && !(info.moduleBaseline && info.moduleMeta == null) ) {
                baselineService.deleteBaseline(info.baselineName);
            }
        }
    }

    /**
     * Returns a two-element array: the contributor and the time of the last entry in the project
     * area's history, read with a page of up to 1000 entries. Any failure, including an empty
     * history, falls back to the ADMIN contributor and the current time.
     */
    private Object[] getCreatorAndTime(IProjectArea pa) {
        try {
            // A minimal service context: it provides only the repository URL and peer-service
            // lookup; runInTransaction and getLog return null.
            IServiceContext c = new IServiceContext() {

                @Override
                public <T> T runInTransaction(boolean readOnly,
                        ITransactionRunnable<T> block)
                        throws TeamRepositoryException {
                    return null;
                }

                @Override
                public String getTeamRepositoryURL() {
                    return Config.getInstance().getJtsURI().toString();
                }

                @SuppressWarnings("unchecked")
                @Override
                public <T> T getPeerService(Class<T> clazz) {
                    return (T) ServiceManager.getService(this,clazz);
                }

                @Override
                public Log getLog() {
                    return null;
                }
            };
                
            HistoryRepresentation historyRequest = ItemHistory.INSTANCE.historyRequest(pa, 1000, 0, new Date(System.currentTimeMillis()), false, false, c);
            // The last array entry is taken as the newest history entry; its date string is parsed
            // into the stream's creation time.
            Date modified = DateFormatterUtil.parseTimeXSD(historyRequest.historyEntries[historyRequest.historyEntries.length - 1].date);
            String userString = historyRequest.historyEntries[historyRequest.historyEntries.length - 1].userName;
            IContributorHandle contributor = contributorService.getContributorForURI(contributorService.getURIForUserId(userString));
            return new Object[]{contributor, modified};
        } catch (Exception e1) {
        }
        return new Object[]{ getAdminContributorHandle(), new Timestamp(System.currentTimeMillis())};
    }

    /**
     * Finds or creates the project's component and top-level stream, makes the stream the default
     * configuration, then replays the sorted steps and finally diffs the last snapshot against
     * current head resources. Returns the stream URI.
     */
    private String migrateProject(IProgressMonitor monitor, List<BLInfo> lines, IJAFProjectArea projectArea) throws Exception {
        SubMonitor mon = SubMonitor.convert(monitor);
        mon.beginTask("", lines.size() + 1);
        subTask(mon, "============="); //$NON-NLS-1$
        subTask(mon, NLS.bind(RRSNLS.getNLS(ServerMessages.class).UpgradeJob_ProcessingProject, projectArea.getName()));
        subTask(mon, "============="); //$NON-NLS-1$
        
        IProjectArea pa = (IProjectArea)projectArea.getAdapter(IProjectArea.class);
        
        // A null result creates a component named after the project; otherwise the first existing
        // component is taken, so a project that already has components reuses one of them.
        Collection<String> existingComponents = this.localConfigService.getAllComponents(UUID.valueOf(projectArea.getId()));
        String componentId;
        if (existingComponents == null) {
            componentId = this.localConfigService.createComponent(projectArea.getName(), projectArea.getDescription(), UUID.valueOf(projectArea.getId()));
        } else {
            componentId = existingComponents.iterator().next();
        }
        

        
        // With no top-level configuration a historical root stream is created, dated and authored
        // from the project history; otherwise the first one returned is reused.
        Collection<String> existingConfigurations = this.localConfigService.getTopLevelConfigurations(componentId);
        String configurationUri;
        if (existingConfigurations.isEmpty()) {
            Object[] creatorAndTime = getCreatorAndTime(pa);
            String configurationTitle =
                    NLS.bind(RRSNLS.getNLS(ServerMessages.class).ProjectArea_Creation_DefaultStreamName, projectArea.getName());
            configurationUri = localConfigService.createHistoricalRootStream(componentId, configurationTitle, projectArea.getDescription(), (IContributorHandle)creatorAndTime[0], (Timestamp) creatorAndTime[1]);
        } else {
            configurationUri = existingConfigurations.iterator().next();
        }
        
        IProjectAreaService projectAreaService = (IProjectAreaService) Activator.getInstance().getService(IProjectAreaService.class);
        projectAreaService.setDefaultVvcConfiguration(projectArea.getUrl(), configurationUri);
        
        subTask(mon, RRSNLS.getNLS(ServerMessages.class).UpgradeJob_RetrievingHeadRevisions);
        // Head revisions are read once per project; both every processDelta call and the final
        // live delta use this map for metadata.
        Map<ParsedURI, VersionMetadata> headConceptURIs = retrieveHeadRevisions(mon.newChild(1), projectArea);
        subTask(null, String.format(RRSNLS.getNLS(Messages.class).Gathering_comment_number_resources___));
        Collection<ParsedURI> commentNumberUris = this.commentsNumbers.get(projectArea.getUrl());
        subTask(monitor,String.format(RRSNLS.getNLS(Messages.class).___found__s_comment_number_resources, commentNumberUris.size()));
        
        MigrationParameters params = new MigrationParameters(projectArea, configurationUri, headConceptURIs, commentNumberUris);
        
        List<IServiceRequest> updateReviews = Lists.newArrayList();
        
        // lastBaselineURIs is replaced only when handleBaseline returns a response, so a skipped
        // module baseline leaves the previous set as the base of the next delta. The first step
        // diffs against an empty list, making every resource an addition.
        for (int j = 0; j < lines.size(); j++) {
            BLInfo bsinfo = lines.get(j);
            params.blinfo = bsinfo;
            HandledBaselineResponse response = handleBaseline(mon.newChild(1), params);
            if (response != null) {
                params.lastBaselineURIs = response.lastBaselineURIs;
                if (response.updateReview != null) {
                    updateReviews.add(response.updateReview);
                }
            }
            params.lastBaseline = bsinfo;
        }

        addTablesProgressLog.info(NLS.bind(RRSNLS.getNLS(Messages.class).rmAddTables_processed_review_baselines, reviewBaselinesCount));
        addTablesProgressLog.info(NLS.bind(RRSNLS.getNLS(Messages.class).rmAddTables_processed_module_baselines, moduleBaselinesCount));
        addTablesProgressLog.info(NLS.bind(RRSNLS.getNLS(Messages.class).rmAddTables_processed_project_baselines, projectBaselinesCount));
        addTablesProgressLog.info(RRSNLS.getNLS(Messages.class).rmAddTables_project_separator);

        // Clearing blinfo tells processDelta and createMappings that the remaining work is the
        // live head pass, which uses the current time and the ADMIN contributor.
        params.blinfo = null;
        // Review updates built by handleBaseline are sent together here, under import mode, so
        // each review is stored once with its snapshot configuration.
        if (!updateReviews.isEmpty()) {
            ensureIndexingActive();
            IConfigurationUpdate createUpdate = this.configurationPropertiesService.createUpdate(false);
            createUpdate.addUpdate(ConfigurationPropertyChangeFactory.createPropertyReplacement("com.ibm.team.jfs.importModeEnabled", "true")); //$NON-NLS-1$ //$NON-NLS-2$
            createUpdate.apply("ADMIN"); //$NON-NLS-1$
            subTask(mon, String.format(RRSNLS.getNLS(Messages.class).Migrating__s_review_resources, updateReviews.size()));
            CoreServices.bulk(new CoreParams(), updateReviews, getErrorReportingHandler(true));
            createUpdate = this.configurationPropertiesService.createUpdate(false);
            createUpdate.addUpdate(ConfigurationPropertyChangeFactory.createPropertyRemoval("com.ibm.team.jfs.importModeEnabled")); //$NON-NLS-1$
            createUpdate.apply("ADMIN"); //$NON-NLS-1$
        }
        subTask(mon, RRSNLS.getNLS(ServerMessages.class).UpgradeJob_ProcessingRemainingResources);
        // Head URIs are sorted like the baseline lists, since both sides of createDelta come
        // sorted.
        List<ParsedURI> concepts = Lists.newArrayList(headConceptURIs.keySet());
        
        forkpool.invoke(new ParallelQuickSort(concepts));
        
        // The final delta runs from the last migrated snapshot to current head, and processDelta
        // records it with isLive true as the stream's current state.
        URIDelta revisionDelta = URIUtil.createDelta(params.lastBaselineURIs, concepts);
        ResourceDelta resourceDelta = findResourceDelta(params.lastBaselineURIs, revisionDelta);
        processDelta(mon.newChild(1), params, resourceDelta, true);
        
        return configurationUri;
    }




    /**
     * Fetches every stored baseline, turns each into a BLInfo and groups them by project URI.
     * Module baselines have no issued time, so their time and titles come from
     * getBaselineMetadata, falling back to the current time with a warning.
     */
    private ListMultimap<String, BLInfo> retrieveBaselines() throws JfsException {
        subTask(null, RRSNLS.getNLS(Messages.class).Retrieving_baselines___);
        final List<IBaseline> baselines = Lists.newArrayList();
        // The collector fetches each baseline as its name is offered; a fetch failure is rethrown
        // unchecked and ends the search.
        baselineService.findBaselines(new BaselineFilter(), new IBaselineCollector() {
            
            @Override
            public boolean acceptBaseline(String baselineName) {
                try {
                    baselines.add(baselineService.fetchBaseline(baselineName));
                    return true;
                } catch (JfsException e) {
                    throw Throwables.propagate(e);
                }
            }
        });
        
        subTask(null, String.format(RRSNLS.getNLS(Messages.class).Found__s_baselines, baselines.size()));
        // The raw list goes to the validation data before any baseline is changed or deleted.
        validationParams.setPreMigratedBaselines(baselines);
        
        List<BLInfo> bsinfos = Lists.newArrayList(Collections2.transform(baselines, new Function<IBaseline, BLInfo>() {
            
            @Override
            public BLInfo apply(IBaseline input) {
                BLInfo i = new BLInfo();
                i.creator = input.getCreator();
                i.baselineName = input.getName();
                i.baselineTitle = input.getTitle();
                i.baselineDescription = input.getDescription();
                i.projectURI = input.getContextUri();
                i.timestamp = (Timestamp) input.getIssued();
                // Taken from the issued time before it is replaced, so module baselines are still
                // recognised after their timestamp is filled in.
                i.moduleBaseline = i.timestamp == null;
                if (i.timestamp == null) {
                    // The front-side URL of the baseline is the key used to find its metadata
                    // below.
                    String buri = Config.getInstance().getRDMFrontSideURL() + "/" + input.getUri();
                    Model baselineModel = RDFWriterUtil.deserializeModelFromUTF8Stream(input.getContent());
                    
                    // Fail if custom mappings exist and the module baseline references the JTS.
                    IJPIMappingService jpiMappingService = (IJPIMappingService) ServiceManager.getService(this,IJPIMappingService.class);
                    try {
                        if (jpiMappingService.hasMappings()) {
                            NodeIterator dcReferencesObjects = baselineModel.listObjectsOfProperty(DCTerms.references);
                            while (dcReferencesObjects.hasNext()) {
                                RDFNode dcReferencesObject = dcReferencesObjects.nextNode();
                                if (dcReferencesObject.isResource() && dcReferencesObject.asResource().getURI().contains(Config.getInstance().getJtsURI().toString())) {
                                    throw new RuntimeException(String.format(RRSNLS.getNLS(Messages.class).incorrect_reference_in_module_baseline, buri, Config.getInstance().getJtsURI().toString(), Config.getInstance().getRmURI().toString()));
                                }
                            }
                        }
                    } catch (TeamRepositoryException e) {
                        Throwables.propagate(e);
                    }
                    
                    i.module = RDFUtil.getValue(RDFUtil.getFirstResource(baselineModel, RRMBaselines.baseline), RRMBaselines.module);
                    subTask(null, String.format(RRSNLS.getNLS(Messages.class).Finding_latest_modified_time_within_module_baseline__s___, buri, i.module));
                    // A metadata hit gives the baseline's sort time and its moduleMeta; a miss
                    // leaves moduleMeta null, which later makes handleBaseline skip the entry.
                    MBLMeta meta = getBaselineMetadata().get(buri);
                    if (meta != null) {
                        i.timestamp = meta.baselineLastModified;
                        i.moduleMeta = meta;
                        if (meta.moduleTitle == null) {
                            // A module with no title from the second metadata pass shows the
                            // baseline description instead.
                            meta.moduleTitle = i.baselineDescription;
                        }
                    }
                    else {
                        subTask(null, String.format(RRSNLS.getNLS(Messages.class).Could_not_find_modified_time__WARNING__Using_current_time_as_modified_time_of_baseline__, buri));
                        i.timestamp = new Timestamp(System.currentTimeMillis());
                    }
                    subTask(null, String.format(RRSNLS.getNLS(Messages.class).Last_modified_time_is__s_for__s, i.timestamp, buri));
                }
                return i;
            }
        }));
        
        // Multimaps.index builds an immutable multimap and rejects null keys, so every baseline
        // must carry a context URI.
        ListMultimap<String,BLInfo> prjBaselines = Multimaps.index(bsinfos, new Function<BLInfo, String>() {

            @Override
            public String apply(BLInfo input) {
                return input.projectURI;
            }
        });
        return prjBaselines;
    }

    /**
     * Built on first call and cached. The first bulk pass reads every resource in the
     * module-baseline area and keys an MBLMeta by its baseline URI, skipping resources without
     * one. The second pass retrieves each referenced module and sets the module title on all
     * metadata that point at it.
     */
    protected Map<String, MBLMeta> getBaselineMetadata() {
        if (moduleBaselineMetadata == null) {
            subTask(null, RRSNLS.getNLS(Messages.class).Retrieving_baseline_metadata___);
            ImmutableMap.Builder<String,MBLMeta> builder = ImmutableMap.builder();
            ArrayListMultimap<String, MBLMeta> multimap = ArrayListMultimap.create();
            
            StorageParams params = new StorageParams();
            params.setStorageArea(Service.ModuleBaselines.getNamespace());
            URIList uris = (URIList) com.ibm.rdm.fronting.server.core.storage.IStorageService.ITERATE.create(params).execute().getAdapter(URIList.class);
            
            List<IServiceRequest> retrieves  = Lists.newArrayList();
            for ( ParsedURI u : uris) {
                StorageParams get = new StorageParams();
                get.setURI(u);
                retrieves.add(com.ibm.rdm.fronting.server.core.storage.IStorageService.RETRIEVE.create(get));
            }
            List<IServiceExchange> bulk = CoreServices.bulk(new CoreParams(), retrieves);
            retrieves = Lists.newArrayList();
            for (IServiceExchange x : bulk) {
                IServiceResponse response = x.getResponse();
                Model m = (Model) response.getAdapter(Model.class);
                if (m !=null) {
                    Resource r =  RDFUtil.getMainResource(m);
                    String baseline = RDFUtil.getValue(r, RRMBaselineMetadata.jfsBaseline);
                    String mbaseline = RDFUtil.getValue(r, RRMBaselineMetadata.module);
                    // A metadata resource without a baseline URI cannot be matched to a baseline,
                    // so it is logged and left out.
                    if (baseline == null) {
                        log.logWarning(String.format(RRSNLS.getNLS(Messages.class).error_null_baseline, r.getURI(), mbaseline));
                        continue;
                    } else {
                        log.logDebug(String.format(RRSNLS.getNLS(Messages.class).debug_build_module_baseline_metadata, r.getURI(), mbaseline, baseline));
                    }
                    MBLMeta meta = new MBLMeta(); 
                    meta.moduleUniqueId = Strings.nullToEmpty(RDFUtil.getValue(r, RRMBaselineMetadata.uniqueId));
                    meta.baselineDescription = Strings.nullToEmpty(RDFUtil.getValue(r, RRMBaselineMetadata.description));
                    meta.baselineTitle = Strings.nullToEmpty(RDFUtil.getValue(r, RRMBaselineMetadata.title));
                    // Without a last-modified time baselineLastModified stays null and becomes the
                    // sort time of the baseline.
                    if (response.getLastModifiedTimestamp() != null) {
                        meta.baselineLastModified = response.getLastModifiedTimestamp();
                    }
                    // ImmutableMap.Builder.build rejects duplicate keys, so each baseline URI may
                    // appear in only one metadata resource.
                    builder.put(baseline, meta);
                    // Grouped by module URI so the second pass can update every baseline of the
                    // same module from one module retrieval.
                    multimap.put(mbaseline, meta);
                    retrieves.add(com.ibm.rdm.fronting.server.core.storage.IStorageService.RETRIEVE.create(new StorageParams().setURI(mbaseline)));
                }
            }

            // Module titles take the form identifier followed by ": " and the title, for example
            // "12: Specs"; modules that are gone or not found keep a null title.
            bulk = CoreServices.bulk(new CoreParams(), retrieves);
            for (IServiceExchange x : bulk) {
                try {
                    IServiceResponse response = x.getResponse();
                    Model m = (Model) response.getAdapter(Model.class);
                    if (m != null) {
                        Resource r = RDFUtil.getMainResource(m);
                        Collection<MBLMeta> meta = multimap.get(response.getServerPathURI());
                        for ( MBLMeta mblMeta : meta ) {
                            mblMeta.moduleTitle = RDFUtil.getValue(r, RRMModel.identifier) + ": " + Strings.nullToEmpty(RDFUtil.getValue(r, RRMModel.title));
                        }
                    }
                } catch (GoneException e) {
                } catch (NotFoundException e) {
                }
            }
            subTask(null, RRSNLS.getNLS(Messages.class).___done);
            moduleBaselineMetadata = builder.build();
        }
        return moduleBaselineMetadata;
    }

    /**
     * Returns null when the ADMIN user id is not unique; any other repository error is rethrown
     * unchecked.
     */
    private IContributorHandle getAdminContributorHandle() {
        try {
            String uri = this.contributorService.getURIForUserId("ADMIN");
            return this.contributorService.getContributorForURI(uri);
        } catch (DuplicateUserIdException e) {
            return null;
        } catch (TeamRepositoryException e) {
            throw Throwables.propagate(e);
        }
    }

    private List<IJAFProjectArea> getProjects() throws Exception {
        return projectAreaService.getProjectAreasIncludeArchived();
    }

    /**
     * Lists every resource of each versioned storage area in the project, except comment-number
     * resources, then checks each one in bulk to collect its last-modified time and user. Review
     * comment entries in the shared multimap are swapped for the checked URI along the way.
     */
    private Map<ParsedURI, VersionMetadata> retrieveHeadRevisions(IProgressMonitor monitor, IJAFProjectArea projectArea) {
        SubMonitor sub = SubMonitor.convert(monitor, 2);
        SubMonitor child = sub.newChild(1);
        child.beginTask("", VersionedService.values().length);
        
        final Collection<ParsedURI> reviewCommentsList = this.reviewComments.get(projectArea.getUrl());
        final Collection<ParsedURI> reviewCommentNumbers = this.reviewCommentsNumbers.get(projectArea.getUrl());
        final Collection<ParsedURI> commentNumbers = this.commentsNumbers.get(projectArea.getUrl());
        
        List<ParsedURI> headConceptURIs = Lists.newArrayList();;
        for (VersionedService versionedService : VersionedService.values()) {
            Service service = Service.forServiceName(versionedService.name());
            String storageArea = service.getNamespace();
            // Services with no storage namespace have nothing to list and are skipped without a
            // progress tick.
            if (storageArea != null) {
                final StorageParams itr = new StorageParams();
                itr.setProjectContext(projectArea.getUrl());
                itr.setStorageArea(storageArea);
                subTask(child, String.format(RRSNLS.getNLS(Messages.class).Retrieving_all_active_resource_URIs_from__s, storageArea));
                URIList list = (URIList) com.ibm.rdm.fronting.server.core.storage.IStorageService.ITERATE.create(itr).execute().getAdapter(URIList.class);
                
                Iterables.addAll(headConceptURIs, Iterables.filter(list, new Predicate<ParsedURI>() {

                    @Override
                    public boolean apply(ParsedURI input) {
                        if (!reviewCommentNumbers.contains(input) && !commentNumbers.contains(input)) {
                            return true;
                        }
                        return false;
                    }
                }));
                // For one storage area the count is also written to the add-tables progress log.
                if (storageArea.equals("com.ibm.rdm.bookmarks")) {
                    this.addTablesProgressLog.info(String.format(RRSNLS.getNLS(Messages.class).Found__s_URIs, list.size()));
                }
                subTask(child, String.format(RRSNLS.getNLS(Messages.class).Found__s_URIs, list.size()));
                child.worked(1);
            }

        }
        subTask(child, String.format(RRSNLS.getNLS(Messages.class).Retrieving_revision_information_for__s_active_URIs, headConceptURIs.size()));
        List<IServiceRequest> heads = Lists.newArrayList();
        for (ParsedURI headVersion : headConceptURIs) {
            StorageParams p = new StorageParams();
            p.setURI(headVersion);
            heads.add(com.ibm.rdm.fronting.server.core.storage.IStorageService.CHECK.create(p));
        }
        final ImmutableMap.Builder<ParsedURI, VersionMetadata> builder = ImmutableMap.builder();
        
        // The handler guards its writes to the builder and to the review comment view with locks,
        // so it stays correct if the bulk call invokes it from several threads.
        CoreServices.bulk(new CoreParams(), heads, new ServiceExchangeHandler() {

            @Override
            public void handleExchange(IServiceExchange x) {
                VersionMetadata v = new VersionMetadata(x.getResponse().getLastModifiedTimestamp(), x.getResponse().getLastModifiedUserHandle());
                // The key is the response URI, not the requested one; createMappings treats a key
                // hit as a head revision and strips it to its base URI.
                ParsedURI uri = URIUtil.parse(x.getResponse().getURI());
                synchronized (builder) {
                    builder.put(uri, v);
                }
                // Replaces a review comment's server path with the response URI, keeping that
                // entry's form the same as the head map keys; the lock is the synchronized
                // multimap itself, as Guava requires for its views.
                synchronized(reviewComments) {
                    if (reviewCommentsList.remove(URIUtil.parse(x.getResponse().getServerPathURI()))) {
                        reviewCommentsList.add(uri);
                    }
                }
            }
        });
        sub.worked(1);
        return builder.build();
    }

    
    /**
     * Mutable state passed from one replay step to the next within a project: the current step,
     * the previous one, the previous sorted URI list, and comment-number URIs that processDelta
     * empties after first use.
     */
    public static class MigrationParameters {
        public BLInfo blinfo;
        public BLInfo lastBaseline;
        public List<ParsedURI> lastBaselineURIs = Lists.newArrayList();
        public IJAFProjectArea projectArea;
        public String configurationWorkspace;
        public Map<ParsedURI, VersionMetadata> headConceptURIs;
        public Collection<ParsedURI> commentNumberUris;
        
        public MigrationParameters(IJAFProjectArea projectArea,
                String configurationWorkspace, Map<ParsedURI, VersionMetadata> headConceptURIs, Collection<ParsedURI> commentNumberUris) {
            this.lastBaselineURIs = Lists.newArrayList();
            this.commentNumberUris = commentNumberUris;
            this.projectArea = projectArea;
            this.configurationWorkspace = configurationWorkspace;
            this.headConceptURIs = headConceptURIs;
        }
        
    }
    
    /**
     * Resolves the resource set of one step: a point-in-time document for reviews and module
     * baselines, or the stored content for other baselines. It diffs that set against the previous
     * step, records the delta, creates a snapshot, and either prepares a review update or archives
     * the snapshot. Returns null only for skipped module baselines.
     */
    private HandledBaselineResponse handleBaseline(IProgressMonitor monitor, MigrationParameters parameterObject) {
        SubMonitor mon = SubMonitor.convert(monitor);
        mon.beginTask("", 100);
        
        InputStream baselineContent = null;
        String time;
        if (parameterObject.blinfo.review != null) {
            String title = RDFUtil.getValue(RDFUtil.getFirstResource(parameterObject.blinfo.review, RRMReviews.reviewClass), DCTerms.title);
            time = DateFormatterUtil.formatTimeXSD(parameterObject.blinfo.timestamp);
            subTask(monitor, String.format(RRSNLS.getNLS(Messages.class).Gathering_revisions_for_review___s__at_time___s_, title, time));
        } else if (parameterObject.blinfo.moduleBaseline) {
            String baselineName = "";
            if(parameterObject.blinfo.baselineName!=null){
            	baselineName = parameterObject.blinfo.baselineName;
            }
            log.logDebug(String.format(RRSNLS.getNLS(Messages.class).debug_handle_module_baseline, baselineName));
            // A module baseline without metadata has no reliable time, so it is counted as skipped
            // and its resources are not used as a base for the next delta.
            if (parameterObject.blinfo.moduleMeta == null){
            	skippedBaselinesCount++;
            	log.logWarning(String.format(RRSNLS.getNLS(Messages.class).error_handle_module_baseline, baselineName));
                return null;
            }
            String title = getModuleBaselineTitle(parameterObject);
            time = DateFormatterUtil.formatTimeXSD(parameterObject.blinfo.moduleMeta.baselineLastModified);
            subTask(monitor, String.format(RRSNLS.getNLS(Messages.class).Gathering_revisions_for_module_baseline___s__at_time___s_, title, time));
        } else {
            time = null;
            IBaseline baseline;
            try {
                baseline = baselineService.fetchBaseline(parameterObject.blinfo.baselineName);
            } catch (JfsException e) {
                throw Throwables.propagate(e);
            }
            baselineContent = baseline.getContent();
        }
        // For reviews and module baselines a temporary baseline creation document is requested
        // with a query on the issued time and the project resource context, yielding the project's
        // resources as of that time.
        if (time!= null) {
            BaselineRequest br = new BaselineRequest("Temporary_baseline"); //$NON-NLS-1$
            br.setContextUri(parameterObject.projectArea.getUrl());
            br.setQuery(String.format("dc:issued =\"%s\" and jazz:resourceContext = <%s>", time, parameterObject.projectArea.getUrl())); //$NON-NLS-1$
            
            try {
                BaselineCreationDocument doc = baselineService.getBaselineCreationDocument(br);
                subTask(null, String.format(RRSNLS.getNLS(Messages.class).Got_point_in_time_info__parsing___));
                baselineContent = doc.getContent();
            } catch (JfsException e) {
                throw Throwables.propagate(e);
            }
        }
        BaselineReader reader = new BaselineReader(baselineContent);
        Iterable<ParsedURI> parsed = reader.parseBaselineURLS();

        if (time != null) {
            // The count is taken before filtering, so it includes URIs from unversioned storage
            // areas.
            subTask(monitor, String.format(RRSNLS.getNLS(Messages.class).Found__s_resources_at_point_in_time___s, Iterables.size(parsed), time));
        } else {
            subTask(monitor, String.format(RRSNLS.getNLS(Messages.class).Found__s_resources_in_baseline___s_, Iterables.size(parsed), parameterObject.blinfo.baselineTitle));
        }

        // Both steps return lazy views; the filtering and mapping happen when the views are copied
        // into a list on the next lines.
        parsed = filterNonVersionableURIs(parsed);
        parsed = transformToFrontsideURIS(parsed);

        subTask(monitor, String.format(RRSNLS.getNLS(Messages.class).Sorting_versionable_uris___));
        List<ParsedURI> uris = Lists.newArrayList(parsed);
        // Clears the lazy view so only the sorted list stays in use.
        parsed = null;
        forkpool.invoke(new ParallelQuickSort(uris));

        subTask(null, String.format(RRSNLS.getNLS(Messages.class)._____s_sorted, uris.size()));

        // A mismatch is only logged; the review still gets a snapshot of the resources found at
        // its time.
        if ( parameterObject.blinfo.review != null ) {
            warnIfMismatch(uris, parameterObject.blinfo.review);
        }

        subTask(monitor, String.format(RRSNLS.getNLS(Messages.class).Creating_uri_delta___));
        // Both lists are sorted here, as createDelta is given sorted input everywhere in this
        // class.
        URIDelta revisionDelta = URIUtil.createDelta(parameterObject.lastBaselineURIs, uris);
        subTask(monitor, String.format(RRSNLS.getNLS(Messages.class).___created_uri_delta));
        subTask(monitor, String.format(RRSNLS.getNLS(Messages.class).Creating_resource_delta___));
        ResourceDelta resourceDelta = findResourceDelta(parameterObject.lastBaselineURIs, revisionDelta);
        subTask(monitor, String.format(RRSNLS.getNLS(Messages.class).___created_resource_delta));
        processDelta(mon.newChild(70), parameterObject, resourceDelta, false);

        // Module baselines use the formatted module title, other baselines their own title, and
        // reviews the localized review title with an empty description; every title is then made
        // unique within the stream's component.
        String configTitle;
        String configDesc;
        if (parameterObject.blinfo.review == null) {
            if (parameterObject.blinfo.moduleMeta != null) {
                configTitle = getModuleBaselineTitle(parameterObject);
                configTitle = createUniqueBaselineName(parameterObject.configurationWorkspace,configTitle, parameterObject.blinfo);
                configDesc = parameterObject.blinfo.moduleMeta.baselineDescription;
            } else {
                configTitle = createUniqueBaselineName(parameterObject.configurationWorkspace,parameterObject.blinfo.baselineTitle, parameterObject.blinfo);
                configDesc = parameterObject.blinfo.baselineDescription;
            }
        } else {
            Resource reviewr = RDFUtil.getFirstResource(parameterObject.blinfo.review, RRMReviews.reviewClass);
            String reviewTitle = RDFUtil.getValue(reviewr, DCTerms.title);
            String baseTitle = String.format(RRSNLS.getNLS(Messages.class).review_s, reviewTitle);
            configDesc = "";
            configTitle = createUniqueBaselineName(parameterObject.configurationWorkspace,baseTitle, parameterObject.blinfo);
        }
        // The snapshot is created unarchived; for baselines it is archived below, while review
        // snapshots stay unarchived.
        String snapshot = createSnapshotConfiguration(mon.newChild(30), parameterObject.configurationWorkspace,parameterObject.blinfo, configTitle, configDesc, false);
        
        // Named baselines are paired with their snapshot for validation and validated right away
        // when possible; reviews only record their revision against the snapshot.
        if (this.validationParams.doValidateVersions() && parameterObject.blinfo.baselineName != null) {
            this.validationParams.addMigratedBaseline(snapshot, parameterObject.blinfo.baselineName);
            
            MigrationValidation mValidation = new MigrationValidation(this.validationParams);
            if(mValidation.canValidate(parameterObject.blinfo.baselineName)){
                long upgradeValidationTestingTimeStart = System.currentTimeMillis();
                mValidation.validateBaseline(parameterObject.blinfo.baselineName);
                long baselineTimed = System.currentTimeMillis() - upgradeValidationTestingTimeStart;
                validationTimer = validationTimer + baselineTimed;
                this.validationParams.addTime(baselineTimed);
                this.log.logInfo(String.format(RRSNLS.getNLS(Messages.class).migrationValidation_baselineTimed, parameterObject.blinfo.baselineTitle, Long.valueOf(baselineTimed)));
            
                // The running total is logged only when it differs from the time of this baseline,
                // that is from the second validated baseline on.
                if(baselineTimed != validationTimer)
                    this.log.logInfo(String.format(RRSNLS.getNLS(Messages.class).migrationValidation_validateTimer, Long.valueOf(validationTimer)));
            }
        
        } else if (this.validationParams.doValidateVersions() && parameterObject.blinfo.reviewURI != null) {
            String fullRevisionUri = parameterObject.blinfo.reviewURI + "?revision=" + parameterObject.blinfo.reviewRevision;
            this.validationParams.addReviewRevision(snapshot, fullRevisionUri);
        }
        HandledBaselineResponse response = new HandledBaselineResponse();
        
        // Each accepted status gets the same change: the review's configuration becomes the
        // snapshot; any other status throws and stops the run.
        if ( parameterObject.blinfo.review != null ) {
            Resource reviewr = RDFUtil.getFirstResource(parameterObject.blinfo.review, RRMReviews.reviewClass);
            Model model = reviewr.getModel();
            String state = RDFUtil.getValue(reviewr, RRMReviews.reviewStatus);
            if ( STARTED.equals(state) || COMPLETE.equals(state) ) {
                RDFUtil.setValue(reviewr,RRMReviews.configuration, snapshot, false);
            } else if ( FINALIZED.equals(state) ) {
                RDFUtil.setValue(reviewr,RRMReviews.configuration, snapshot, false);
            } else if ( PAUSED.equals(state) ) {
                RDFUtil.setValue(reviewr,RRMReviews.configuration, snapshot, false);
            } else {
                throw new UnsupportedOperationException("Unexpected review state: " + state);
            }
            // The old baseline reference is removed and artifact references lose their revisions,
            // so the review relies only on the snapshot configuration.
            RDFUtil.clearValue(reviewr,RRMReviews.reviewBaseline);
            updateArtifactsInReview(reviewr.getModel());
            StorageParams p = new StorageParams(); 
            p.setURI(parameterObject.blinfo.reviewURI);
            p.setModel(model);
            p.setContentType(HttpContentTypes.RRCReview.getMimeType());
            p.setProjectContext(parameterObject.projectArea.getUrl());
            p.setRevisionOverride(parameterObject.blinfo.reviewRevision);
            p.setModifiedOverride(parameterObject.blinfo.reviewModified);
            p.setContributorOverride(parameterObject.blinfo.reviewContributor);
            p.setUseOverrideParams(true);
            response.updateReview = com.ibm.rdm.fronting.server.core.storage.IStorageService.UPDATE.create(p);
        } else {
            // Baseline snapshots are archived; an error is rethrown unchecked by
            // Throwables.propagate.
            ILocalConfigurationManagementService config = (ILocalConfigurationManagementService) ServiceManager.getService(this, ILocalConfigurationManagementService.class);
            try {
                config.archiveConfiguration(snapshot);
            } catch (TeamRepositoryException e) {
                Throwables.propagate(e);
            }
        }
        // Stored read-only as the base for the next step's delta.
        response.lastBaselineURIs = Collections.unmodifiableList(uris);
        return response;
    }

    /**
     * Blank or null titles become the step's timestamp, or the current time, in an ISO-like
     * pattern. Titles over 240 UTF-8 bytes are cut to the longest prefix under 240 bytes; for
     * example 300 ASCII characters become the first 239. The result is then made unique in the
     * stream's component.
     */
    private String createUniqueBaselineName(String parentConfigurationURI,
            String baselineName, BLInfo blinfo) {
        if(baselineName == null || baselineName.trim().length() == 0){
            Timestamp timestamp = blinfo != null && blinfo.timestamp != null ? blinfo.timestamp : new Timestamp(System.currentTimeMillis());
            baselineName = DateFormatUtil.format("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",timestamp);
        }
        
        try {
            byte[] bytes = baselineName.getBytes(CharSet.Utf8.toString());
            
            if ( bytes.length > 240) {
                StringCharacterIterator iter = new StringCharacterIterator(baselineName);
                String shorterConfigTitle = "";
                // baselineName is assigned only after the prefix passes the size check, so the
                // break leaves the last prefix that was still under 240 bytes.
                for (char c = iter.first(); c != CharacterIterator.DONE; c = iter.next()) {
                    shorterConfigTitle+=c;
                    if (shorterConfigTitle.getBytes(CharSet.Utf8.toString()).length >= 240) {
                         break;
                    }
                    baselineName = shorterConfigTitle;
                }
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        
        return makeUniqueBaseline(baselineName, parentConfigurationURI);
    }

    /**
     * Compares the review's artifact list with the baseline URIs under the Resources service and
     * logs a warning when the review lists artifacts that the baseline lacks.
     */
    private void warnIfMismatch(List<ParsedURI> uris, Model review) {

        List<ParsedURI> artifactsList = Lists.newArrayList(parseURIs(RDFUtil.getValues(review, RRMReviews.artifact)));
        
        subTask(null, String.format(RRSNLS.getNLS(Messages.class).Sorting_review_artifacts___));
        forkpool.invoke(new ParallelQuickSort(artifactsList));
        subTask(null, String.format(RRSNLS.getNLS(Messages.class)._____s_sorted, artifactsList.size()));
        
        List<ParsedURI> justArtifacts = ImmutableList.<ParsedURI>builder().addAll(Iterables.filter(uris, new Predicate<ParsedURI>() {

            // The Resources service front-side URL is parsed once per filter and used as a string
            // prefix to select artifact URIs.
            final String resourceURI = URIUtil.parse(Service.Resources.getServiceURI().getFrontingServiceUrl()).toString();
            @Override
            public boolean apply(ParsedURI input) {
                String inputPath = input.toString();
                return inputPath.startsWith(resourceURI);
            }
        })).build();

        subTask(null, String.format(RRSNLS.getNLS(Messages.class).Creating_uri_delta___));
        // Both lists are sorted; added holds review artifacts missing from the baseline's resource
        // URIs.
        URIDelta createDelta = URIUtil.createDelta(justArtifacts, artifactsList);
        subTask(null, String.format(RRSNLS.getNLS(Messages.class).___created_uri_delta));
        
        if ( !createDelta.added.isEmpty()) {
            subTask(null, RRSNLS.getNLS(Messages.class).When_converting_list_of_artifacts_in);
        }
    }

    /**
     * Null parts become empty strings, so a module baseline with missing metadata fields still
     * gets a formatted title.
     */
    private String getModuleBaselineTitle(MigrationParameters parameterObject) {
        return String.format(RRSNLS.getNLS(Messages.class)._Module_baseline____s_____s____s, 
                Strings.nullToEmpty(parameterObject.blinfo.moduleMeta.moduleTitle),
                Strings.nullToEmpty(parameterObject.blinfo.moduleMeta.baselineTitle),
                Strings.nullToEmpty(parameterObject.blinfo.moduleMeta.moduleUniqueId));
    }

    /**
     * Reduces every artifact and artifactId value, whether a resource or a literal, to its base
     * URI, dropping the revision so the review points at concepts resolved through its
     * configuration. Statements are copied to lists first so changeObject does not change the
     * model under a live iterator.
     */
    @SuppressWarnings("unchecked")
    private void updateArtifactsInReview(Model model) {
        List<Statement> artifactIds = model.listStatements(null, RRMReviews.artifactId, (RDFNode)null).toList();
        List<Statement> artifact = model.listStatements(null, RRMReviews.artifact, (RDFNode)null).toList();
        
        for (Statement statement : Iterables.concat(artifactIds, artifact)) {
           RDFNode node = statement.getObject();
           if (node.isResource()) {
               ParsedURI uri = URIUtil.parse(node.asResource().getURI());
               Resource changed = model.createResource(uri.getBaseUri().toString());
               statement.changeObject(changed);
           } else if (node.isLiteral()) {
               ParsedURI uri = URIUtil.parse(statement.getLiteral().toString());
               statement.changeObject(uri.getBaseUri().toString());
           }
        }
        
    }

    /**
     * Records one delta in the stream: syncVersionResources creates the needed version resources
     * and returns their metadata, then createMappings writes the change sets. The live pass uses
     * the current time and the ADMIN contributor, while steps use their own time and creator.
     */
    private void processDelta(IProgressMonitor monitor, MigrationParameters params, ResourceDelta resourceDelta, boolean isLive) {
        SubMonitor mon = SubMonitor.convert(monitor);
        mon.beginTask("", 2);
        String baselineTitle;
        if (isLive ) {
            baselineTitle = RRSNLS.getNLS(Messages.class).Current_data_in_default_configuration;
        } else  if (params.blinfo.review != null) {
            Resource reviewr = RDFUtil.getFirstResource(params.blinfo.review, RRMReviews.reviewClass);
            String reviewTitle = RDFUtil.getValue(reviewr, DCTerms.title);
            baselineTitle = String.format(RRSNLS.getNLS(Messages.class)._Review___s_, reviewTitle); //$NON-NLS-1$
        } else {
            baselineTitle = params.blinfo.baselineTitle;
        }
        // The change-set title is made unique like a baseline name, so repeated titles get a
        // numbered suffix.
        baselineTitle = createUniqueBaselineName(params.configurationWorkspace, baselineTitle, params.blinfo);
        Map<String, VersionMetadata> versionToMetadata = syncVersionResources(mon.newChild(1), baselineTitle, params.headConceptURIs, params.configurationWorkspace, resourceDelta, params.projectArea.getUrl());
        Timestamp timestamp = params.blinfo == null ? new Timestamp(System.currentTimeMillis()) : params.blinfo.timestamp;
        IContributorHandle creatorHandle = isLive ? getAdminContributorHandle() : params.blinfo.creator;
        createMappings(mon.newChild(1), timestamp, params.configurationWorkspace, resourceDelta, params.headConceptURIs, params.commentNumberUris, baselineTitle, creatorHandle, versionToMetadata, isLive, params.projectArea);
        //Clear the comment numbers so they are only mapped once.
        params.commentNumberUris = Collections.emptyList();
    }

    

    /**
     * Pairs removed and added URIs by concept, meaning the path of the base URI. For example,
     * removed r1 at revision 2 and added r1 at revision 5 become one update from 2 to 5, while an
     * added r2 with no removed partner stays an addition.
     */
    private ResourceDelta findResourceDelta(List<ParsedURI> lastBaselineURIs,
            URIDelta revisionDelta) {
        
        ImmutableList.Builder<ParsedURI> addedResources = ImmutableList.builder();
        ImmutableList.Builder<URIUpdate> updatedResources = ImmutableList.builder();
        ImmutableList.Builder<ParsedURI> removedResources = ImmutableList.builder();
        
        
        // Maps.uniqueIndex rejects duplicate keys, so each side of the delta may hold at most one
        // revision per concept.
        Map<String,ParsedURI> conceptToRemoval = Maps.uniqueIndex(revisionDelta.removed, new Function<ParsedURI, String>() {
            @Override
            public String apply(ParsedURI input) {
                return input.getBaseUri().toPath().toString();
            }
        });
        
        Map<String,ParsedURI> conceptToAdds = Maps.uniqueIndex(revisionDelta.added, new Function<ParsedURI, String>() {
            @Override
            public String apply(ParsedURI input) {
                return input.getBaseUri().toPath().toString();
            }
        });
        
        // A copy keeps the source delta untouched while paired removals are dropped.
        List<ParsedURI> removeCopy = Lists.newArrayList(revisionDelta.removed);
        
        
        for ( ParsedURI uri : revisionDelta.added ) {
            String concept = uri.getBaseUri().toPath().toString();
            ParsedURI removedURI = conceptToRemoval.get(concept);
            if ( removedURI == null ) {
                addedResources.add(uri);
            } else {
                URIUpdate update = new URIUpdate();
                update.from = removedURI;
                update.to = uri;
                updatedResources.add(update);
                removeCopy.remove(removedURI);
            }
        }
        
        // Removals still in the copy had no added partner, so they count as deletions.
        for ( ParsedURI uri: removeCopy ) {
            String concept = uri.getBaseUri().toPath().toString();
            ParsedURI addedURI = conceptToAdds.get(concept);
            if ( addedURI == null ) {
                removedResources.add(uri);
            } 
        }
        
        ResourceDelta delta = new ResourceDelta();
        delta.addedResources = addedResources.build();
        delta.removedResources = removedResources.build();
        delta.updatedResources = updatedResources.build();
        
        return delta;
    }

    /**
     * Creates a historical baseline under the stream with the step's timestamp and creator, then
     * counts it by title prefix: module, review, or otherwise project baseline. Creation errors
     * are rethrown unchecked.
     */
    private String createSnapshotConfiguration(IProgressMonitor monitor, String parentConfigurationURI, BLInfo bsinfo, String configTitle, String configDescription, boolean initiallyArchived) {
        SubMonitor mon = SubMonitor.convert(monitor);
        mon.beginTask("", 1);
        String snapshotConfigurationURL = null;
        try {
            subTask(mon, String.format(RRSNLS.getNLS(Messages.class).Creating_CM_Baseline___s______s____, configTitle, configDescription));
            snapshotConfigurationURL = localConfigService.createHistoricalBaseline(parentConfigurationURI, configTitle, configDescription, bsinfo.timestamp, bsinfo.creator, initiallyArchived);
            subTask(mon, String.format(RRSNLS.getNLS(Messages.class).___created_baseline));
            if (configTitle.startsWith("(Module baseline:"))
            	moduleBaselinesCount++;
            else if (configTitle.startsWith("[Review"))
            	reviewBaselinesCount++;
            else if (!configTitle.startsWith("[Review") && !configTitle.startsWith("(Module baseline:"))
            	projectBaselinesCount++;         
        } catch (TeamRepositoryException e) {
            Throwables.propagate(e);
        }
        mon.worked(1);
        return snapshotConfigurationURL;
    }
    
    /**
     * Adds or increments a trailing number in parentheses until the title is unique in the
     * stream's component. For example "Plan" taken gives "Plan (1)"; if that is also taken,
     * pattern p reads 1 and pattern n turns the suffix into "(2)".
     */
    private String makeUniqueBaseline(String title, String parentConfigurationURI) {
        String uniqueTitle = title;
        Pattern p = Pattern.compile(".*(\\((\\d+)\\)\\s*$)"); //$NON-NLS-1$
        Pattern n = Pattern.compile("(\\(\\d+\\)\\s*$)"); //$NON-NLS-1$
        
        try {
            while(!localConfigService.isBaselineNameUnique(uniqueTitle, localConfigService.getComponent(parentConfigurationURI))){
              Matcher m = p.matcher(uniqueTitle);
              if ( m.find() ) {
                  String i = m.group(2);
                  
                  // tryParse gives null when the digits overflow an int, and then " (1)" is
                  // appended rather than incremented.
                  Integer nextInt = Ints.tryParse(i);
                  if (nextInt !=null) {
                    nextInt = nextInt+1;
                    
                    m = n.matcher(uniqueTitle);
                    StringBuffer b = new StringBuffer();
                    while (m.find()) {
                      m.appendReplacement(b, Matcher.quoteReplacement("(" + nextInt + ")"));
                    }
                    m.appendTail(b);
                    uniqueTitle = b.toString();
                  }else{
                      uniqueTitle += " (1)";
                  }
              }else{
                  uniqueTitle += " (1)";
              }
            }
            
        } catch (TeamRepositoryException e) {
           throw Throwables.propagate(e);
        }
        return uniqueTitle;
    }

    /**
     * Gathers one MigrationVersionInfo per concept: new and updated versions with their metadata,
     * removed concepts as deletions dated by their last stored revision, and comment numbers one
     * second before the step. It then writes them to the stream in batches of up to 5000 and sets
     * the failure flag if a batch fails.
     */
    private void createMappings(IProgressMonitor monitor,
            final Timestamp timestamp, final String defaultWorkspace,
            ResourceDelta delta, Map<ParsedURI, VersionMetadata> headConceptURIs, Collection<ParsedURI> commentNumberURIs, final String baselineTitle, final IContributorHandle creatorHandle, Map<String, VersionMetadata> versionToVersionMetadata, final boolean isLive, final IJAFProjectArea pArea) {

        final SubMonitor mon = SubMonitor.convert(monitor);
        mon.beginTask("", 1);

        subTask(monitor, String.format(RRSNLS.getNLS(Messages.class).resource_delta_has_s, delta.size(), pArea.getName()));

        subTask(mon,String.format(RRSNLS.getNLS(Messages.class).Creating_mappings___));
        // Updated resources count as new versions through their later revision; the transform view
        // is also reused below to collect metadata.
        List<ParsedURI> newVersions = Lists.newArrayList(delta.addedResources);
        Collection<ParsedURI> updateVersions = Collections2.transform(delta.updatedResources, new Function<URIUpdate, ParsedURI>() {
            @Override
            public ParsedURI apply(URIUpdate input) {
                return input.to;
            }
        });

        newVersions.addAll(updateVersions);

        // Review comments are excluded from mappings; the difference in size is only reported in
        // the progress text.
        int removedComments = newVersions.size();
        newVersions = Lists.newArrayList(Iterables.filter(newVersions, new Predicate<ParsedURI>() {
            Collection<ParsedURI> uris;
            {
                uris = reviewComments.get(pArea.getUrl());
            }

            @Override
            public boolean apply(ParsedURI input) {
                return !uris.contains(input);
            }
        }));
        removedComments = removedComments - newVersions.size();

        subTask(monitor, String.format(RRSNLS.getNLS(Messages.class).creating_s_mappings, Integer.valueOf(newVersions.size() + delta.removedResources.size() + commentNumberURIs.size()), Integer.valueOf(commentNumberURIs.size()), Integer.valueOf(newVersions.size()), Integer.valueOf(delta.removedResources.size()), Integer.valueOf(removedComments)));
        
        // CHECK results for updated versions and comment numbers serve as the second metadata
        // source after the map from syncVersionResources.
        Map<String, VersionMetadata> updateMetadata = getMetadata(updateVersions, commentNumberURIs);

        List<ParsedURI> removed = Lists.newArrayList(delta.removedResources);
        final Map<String, MigrationVersionInfo> versionAdditions = Maps.newConcurrentMap();
        for ( ParsedURI uri : newVersions) {
            ParsedURI headRevisionUri = null;
            // A URI that is a head map key is a head revision; it is reduced to its base URI, so
            // its front-side version below equals the concept URL.
            if ( headConceptURIs.containsKey(uri)) {
                headRevisionUri = uri;
                uri = uri.getBaseUri();
            } else {
                headRevisionUri = uri;
            }
            
            String frontSideConcept = serviceInfoRegistry.getResourceMapping(uri.getBaseUri().toString()).getRRSFrontingResourceUrl();
            String frontSideVersion;
            
            // Without a revision the version key is the concept URL; with one it is the revisioned
            // URL of path plus "**" plus revision, for example r1 at revision 4 is looked up
            // through r1**4.
            String revision = uri.getFirstParamValue("revision");
            if(revision == null) {
                frontSideVersion = frontSideConcept;
            } else {
            
                ParsedURI newURI = uri.getBaseUri().setPath(uri.toPath().toString() + "**" + revision);
                frontSideVersion = serviceInfoRegistry.getResourceMapping(newURI.toString()).getRRSFrontingResourceUrlRevisionedUrl();
            }
            // Metadata is searched first among versions created by syncVersionResources, then
            // among checked updates, then under the head revision key; a version with none of
            // these gets no mapping.
            VersionMetadata meta = versionToVersionMetadata.get(frontSideVersion);
            if ( meta == null ) {
                meta = updateMetadata.get(frontSideVersion);
            }
            
            if ( meta == null ) {
                String headRevision = headRevisionUri.getFirstParamValue("revision");
                ParsedURI newURI = uri.getBaseUri().setPath(headRevisionUri.toPath().toString() + "**" + headRevision);
                String key = serviceInfoRegistry.getResourceMapping(newURI.toString()).getRRSFrontingResourceUrlRevisionedUrl();
                meta = versionToVersionMetadata.get(key);
                if ( meta == null ) {
                    meta = updateMetadata.get(key);
                }
            }
            if (meta == null ) {
                continue;
            }
            Timestamp creationTime = meta.created;
            IContributorHandle creator = meta.creator;
            String storageVersion = serviceInfoRegistry.getResourceMapping(frontSideVersion).getJFSStorageAreaResourceUrl();
            // Entries are keyed by front-side concept, so a later entry for the same concept
            // replaces an earlier one.
            versionAdditions.put(frontSideConcept, new MigrationVersionInfo(frontSideVersion, storageVersion, creationTime, creator, false, false));

        }
        try {
            List<ResourceInfo> removedResourcesToRetrieve = Lists.newArrayList();
            final Map<String, String> resultToUrl = new HashMap<>();
            // Removed concepts fetch their last revision from storage to get the time and user of
            // the deletion mapping.
            StorageOptions options = StorageOptions.fetchLastRevision();
            for (ParsedURI uri : removed) {
                String baseUri = uri.getBaseUri().toString();
                IRRSResourceMapping mapping = serviceInfoRegistry.getResourceMapping(baseUri);
                String namespace = mapping.getJFSNamespace();
                String name = mapping.getJFSResourceName();
                removedResourcesToRetrieve.add(new ResourceInfo(namespace, name, options));
                // The namespace and name joined by "+" lead each retrieved resource back to its
                // concept URL.
                resultToUrl.put(namespace + "+" + name, baseUri);
            }

            // A missing resource only logs a warning and gets no deletion mapping; any other
            // storage error is rethrown.
            ExceptionHandler exceptionHandler = new ExceptionHandler() {
                public void handleException(JfsException e, ResourceInfo resourceInfo) throws JfsException {
                    if (e instanceof ResourceNotFoundException) {
                        UpgradeToLocalVersioning.this.log.logWarning(String.format(RRSNLS.getNLS(Messages.class).warning_removed_resource_not_found, resourceInfo.getResourceName()));
                    } else {
                        throw Throwables.propagate(e);
                    }
                }
            };
            List<IResource> retrievedResources = this.foundationStorageService.bulkRetrieveResources(removedResourcesToRetrieve, StorageOptions.handleExceptions(exceptionHandler));
            for (IResource retrievedResource : retrievedResources) {
                Date lastModifiedDate = retrievedResource.getModified();
                Timestamp lastModifiedTimestamp = new Timestamp(lastModifiedDate.getTime());
                IContributorHandle user = retrievedResource.getModifiedBy();
                String name = retrievedResource.getName();
                String namespace = retrievedResource.getStorageAreaName();
                String conceptUri = resultToUrl.get(namespace + "+" + name);
                // Deletion entries carry empty version strings and the deleted flag, and replace
                // any version entry for the same concept.
                MigrationVersionInfo versionInfo = new MigrationVersionInfo("", "", lastModifiedTimestamp, user, true,false);
                versionAdditions.put(conceptUri, versionInfo);
            }
        } catch (Exception ex) {
            Throwables.propagate(ex);
        }

        for (ParsedURI uri : commentNumberURIs){
            String frontSideConcept = serviceInfoRegistry.getResourceMapping(uri.getBaseUri().toString()).getRRSFrontingResourceUrl();
            String frontSideVersion = frontSideConcept;
            
            VersionMetadata meta = versionToVersionMetadata.get(frontSideVersion);
            if ( meta == null ) {
                meta = updateMetadata.get(frontSideVersion);
            }
            if (meta == null ) {
                continue;
            }
            // Comment numbers are dated one second before the step, for example 10:00:05.000
            // becomes 10:00:04.000, with the creator from their metadata.
            Timestamp creationTime = new Timestamp(timestamp.getTime() - 1000);
            IContributorHandle creator = meta.creator;
            
            String storageVersion = serviceInfoRegistry.getResourceMapping(frontSideVersion).getJFSStorageAreaResourceUrl();
            versionAdditions.put(frontSideConcept, new MigrationVersionInfo(frontSideVersion, storageVersion, creationTime, creator, false,false));
        }
        
        // Set a switch here for debug logging
        boolean debug = false;
        if(debug){
            String cstitle = "";
            if(isLive)
                cstitle = RRSNLS.getNLS(Messages.class).ChangeSet_for_active_resources_;
            else
                cstitle = String.format(RRSNLS.getNLS(Messages.class).ChangeSet_for__s_s, baselineTitle,"");
            System.out.println(String.format("Data for %s changeset",cstitle));
            List<java.util.Map.Entry<String, MigrationVersionInfo>> sorted = Ordering.natural().onResultOf(new Function<Map.Entry<String,MigrationVersionInfo>, String>() {

                @Override
                public String apply(java.util.Map.Entry<String, MigrationVersionInfo> input) {
                    return input.getKey();
                }
                
            }).sortedCopy(versionAdditions.entrySet());
            for (Map.Entry<String, MigrationVersionInfo> e : sorted) {
                String concept = e.getKey();
                MigrationVersionInfo i = e.getValue();
                String user;
                try {
                    user = contributorService.getURIForContributor(i.getCreator());
                } catch (TeamRepositoryException e1) {
                    user = "";
                }
                System.out.println(String.format("%s - %s (Deleted: %s, Creator %s, Time %s)", concept , i.getVersion(), i.isDeleted(), user, i.getCreationTime()));
            }
        }
        
        List<String> keys = Lists.newArrayList(versionAdditions.keySet());
        // Keys are split into batches of up to 5000; for example 12000 keys give three batches of
        // 5000, 5000 and 2000, titled with suffixes " 1/3" to " 3/3".
        List<List<String>> partitions = Lists.partition(keys, 5000);

        subTask(mon, String.format(RRSNLS.getNLS(Messages.class).Using__s_partitions___, partitions.size()));
        List<Callable<Object>> bulkUpdater = Lists.newArrayList();
        for (int i = 0; i < partitions.size(); i++) {
            final Set<String> partition = Sets.newHashSet(partitions.get(i));
            final String suffix;
            if (partitions.size() > 1) {
                suffix =  " " + (i + 1) + "/" + partitions.size();
            } else {
                suffix = "";
            }

            // Updates the stream with one batch of mappings as a historical change set using the
            // step's timestamp and creator, then reports the rate. Repository errors are rethrown,
            // which makes the batch's future fail.
            class BulkUpdateMappings implements Callable<Object> {

                @Override
                public Object call() {
                    try {
                        String cstitle = "";
                        if(isLive)
                            cstitle = String.format(RRSNLS.getNLS(Messages.class).ChangeSet_for_active_resources_, suffix);
                        else
                            cstitle = String.format(RRSNLS.getNLS(Messages.class).ChangeSet_for__s_s, baselineTitle,suffix);
                                
                        Set<String> ignored = Sets.newHashSet();
                        Set<String> internal = Sets.newHashSet();
                        ConceptFilters filters = new ConceptFilters(ignored, internal);

                            // Copies the entries of this batch out of the shared concurrent map,
                            // so batches running in parallel work on separate maps.
                            Map<String, MigrationVersionInfo> subset = Maps.newHashMap(Maps.filterKeys(versionAdditions, new Predicate<String>() {

                                @Override
                                public boolean apply(String input) {
                                    return partition.contains(input);
                                }
                            }));

                            subTask(mon, String.format(RRSNLS.getNLS(Messages.class).Updating_stream_with_a_batch_of_mappings_of_size__s___, subset.size(), cstitle));

                            subTask(mon, "Updating baseline using changeset title = " + cstitle);
                            Stopwatch t = Stopwatch.createStarted();
                            UpgradeToLocalVersioning.this.localConfigService.updateConfigurationHistorical2(defaultWorkspace, cstitle, subset, filters, timestamp, creatorHandle);
                            t.stop();
                            long ms = t.elapsed(TimeUnit.MILLISECONDS);
                            // Float rates: 5000 mappings in 2000 ms give 2500 per second and 0.4
                            // ms per mapping; a batch measured at 0 ms gives infinity instead of
                            // throwing.
                            float mps = (subset.size() / ((float)ms)) * 1000;
                            float mspm = ((float)ms) / subset.size();
                            subTask(mon, String.format(RRSNLS.getNLS(Messages.class).____updated_stream_in__s___s_mappings_per_second_or__sms_per_mapping_,ValueFormatter.formatNanos(t.elapsed(TimeUnit.NANOSECONDS)), mps, mspm));

                    } catch (TeamRepositoryException e) {
                        Throwables.propagate(e);
                    }
                    return null;
                }

            };
            bulkUpdater.add(new BulkUpdateMappings());

        }
        Stopwatch total = Stopwatch.createStarted();
        List<ListenableFuture<Object>> futures = Lists.newArrayList();
        // Several batches go to defaultExecutor when threads is not 1, and the latch waits until
        // every batch has finished; with threads 1 they run in order on the calling thread.
        if ( !bulkUpdater.isEmpty()) {
            if ( bulkUpdater.size() == 1 ) {
                //a single batch runs on the calling thread.
                futures.add(MoreExecutors.sameThreadExecutor().submit(bulkUpdater.get(0)));
            } else if ( threads != 1 ) {
                final CountDownLatch latch = new CountDownLatch(bulkUpdater.size());
                for (Callable<Object> callable : bulkUpdater) {
                    ListenableFuture<Object> f = defaultExecutor.submit(callable);
                    f.addListener(new Runnable() {

                        @Override
                        public void run() {
                            latch.countDown();
                        }

                    }, MoreExecutors.sameThreadExecutor());
                    futures.add(f);
                }
                Uninterruptibles.awaitUninterruptibly(latch);
            } else {
                // In this branch getUnchecked raises the first batch failure right away as an
                // unchecked exception.
                try {
                    for (Future<Object> done : MoreExecutors.sameThreadExecutor().invokeAll(bulkUpdater)) {
                        futures.add((ListenableFuture<Object>) done);
                    }
                } catch (InterruptedException e) {
                    Throwables.propagate(e);
                }
                if ( futures != null ) {
                    for ( ListenableFuture<Object> f : futures ) {
                        Futures.getUnchecked(f);
                    }
                }
            }
        }
        // Every future is inspected; a failed or interrupted batch is logged and marks the upgrade
        // as failed without stopping the remaining batches.
        if ( futures != null ) {
            for (ListenableFuture<Object> f : futures ) {
                try {
                    f.get();
                } catch (ExecutionException e) {
                    // Any failed batch marks the upgrade as failed.
                    this.log.logError(String.format(RRSNLS.getNLS(Messages.class).error_creating_mappings), e);
                    this.upgradeToLocalVersioningFailed = true;
                } catch (InterruptedException e ) {
                    Thread.currentThread().interrupt();
                    this.log.logError(String.format(RRSNLS.getNLS(Messages.class).error_creating_mappings), e);
                    this.upgradeToLocalVersioningFailed = true;
                }
            }
        }
        total.stop();
        // Skipped for an empty key set, which would give no useful rate.
        if (!keys.isEmpty()) {
            long ms = total.elapsed(TimeUnit.MILLISECONDS);
            float mps = (keys.size() / ((float)ms)) * 1000;
            float mspm = ((float)ms) / keys.size();
            subTask(mon, String.format(RRSNLS.getNLS(Messages.class).Total_time_for_updating_stream_with__s_mappings_is__s___s_mappings_per_second__or__sms_per_mapping_, keys.size(), ValueFormatter.formatNanos(total.elapsed(TimeUnit.NANOSECONDS)), mps, mspm));
        }
        mon.worked(1);
    }
    
    public boolean upgradeToLocalVersioningFailed() {
        return this.upgradeToLocalVersioningFailed;
    }

    /**
     * Issues one CHECK per updated version and comment number, tagging each request with a marker
     * object. Update results are keyed by their version URI in "**" form, comment numbers by
     * server path. ImmutableMap.Builder rejects duplicate keys, so the two sources must not yield
     * the same key.
     */
    private Map<String, VersionMetadata> getMetadata(Iterable<ParsedURI> updateVersions, Iterable<ParsedURI> commentNumberURIs) {
        
        
        subTask(null, String.format(RRSNLS.getNLS(Messages.class).Gathering_revision_metadata___));
        ImmutableMap.Builder<String, VersionMetadata> metadata = ImmutableMap.builder();
        List<IServiceRequest> isrs = Lists.newArrayList();
        // The markers are compared by identity below, so only these two instances tell the request
        // kinds apart.
        final Object value_UPDATE = new Object();
        final Object value_COMMENT = new Object();
        String type = "type";
        for (ParsedURI uri : updateVersions) {
            StorageParams p = new StorageParams();
            p.setURI(uri);
            p.setUserData(type, value_UPDATE);
            isrs.add(com.ibm.rdm.fronting.server.core.storage.IStorageService.CHECK.create(p));
        }
        
        for (ParsedURI uri: commentNumberURIs) {
            StorageParams p = new StorageParams();
            p.setURI(uri);
            p.setUserData(type, value_COMMENT);
            isrs.add(com.ibm.rdm.fronting.server.core.storage.IStorageService.CHECK.create(p));
        }
        
        List<IServiceExchange> exchanges = CoreServices.bulk(new CoreParams(), isrs);
        for (IServiceExchange exchange : exchanges ) {
          if (exchange.getRequest().getParameters().getUserData(type) == value_UPDATE) {
              String versionURI = getVersionUri(exchange.getResponse().getURI());
              metadata.put(versionURI, new VersionMetadata(exchange.getResponse().getLastModifiedTimestamp(), exchange.getResponse().getLastModifiedUserHandle()));
          } else {
              String versionURI = exchange.getResponse().getServerPathURI();
              metadata.put(versionURI, new VersionMetadata(exchange.getResponse().getLastModifiedTimestamp(), exchange.getResponse().getLastModifiedUserHandle()));
          }
        }
        
        subTask(null, String.format(RRSNLS.getNLS(Messages.class).done));
        return metadata.build();
    }

    /**
     * Maps a revision URI to its front-side revisioned URL and writes the revision as "**", for
     * example r1?revision=4 becomes r1**4, the key form used for version metadata.
     */
    private String getVersionUri(String revisionURI) {
        String versionURI = serviceInfoRegistry.getResourceMapping(revisionURI).getRRSFrontingResourceUrlRevisionedUrl();
        versionURI = versionURI.replace("?revision=", "**");
        return versionURI;
    }

    /**
     * Creates a version resource for each new or updated revision, and each project review
     * comment, that is not active in head. Creates are dropped for versions that already exist,
     * and head entries reuse head metadata. Returns version URI to metadata for every version it
     * handled.
     */
    private Map<String, VersionMetadata> syncVersionResources(
            IProgressMonitor monitor, String baselineTitle, Map<ParsedURI, VersionMetadata> headConceptURIs, String defaultWorkspace, ResourceDelta delta, String projectUrl) {
        
        subTask(monitor, String.format(RRSNLS.getNLS(Messages.class).Since_the_last_baseline__s____s_resources_are_new___s_resources_are_removed___s_resources_are_updated, baselineTitle, delta.addedResources.size(), delta.removedResources.size(), delta.updatedResources.size()));
        
        Set<ParsedURI> added = Sets.newHashSet(delta.addedResources);
        added.addAll(Collections2.transform(delta.updatedResources, new Function<URIUpdate, ParsedURI>() {
            
            @Override
            public ParsedURI apply(URIUpdate input) {
                return input.to;
            }
        }));
        
        // Review comments of the project are added here even though createMappings leaves them out
        // of mappings.
        added.addAll(reviewComments.get(projectUrl));
        
        int before = added.size();
        // uris active in head reuse the head metadata instead of getting new version resources
        Set<ParsedURI> headMeta = Sets.newHashSet();
     
        // The smaller of the two collections is scanned, and either way every head URI is moved
        // out of added into headMeta.
        if ( added.size() > headConceptURIs.size()) {
            Iterator<ParsedURI> i = headConceptURIs.keySet().iterator();
            while ( i.hasNext()) {
                ParsedURI u = i.next();
                if ( added.remove(u)){
                    headMeta.add(u);
                }
            }
        } else {
            Iterator<ParsedURI> i = added.iterator();
            while ( i.hasNext()) {
                ParsedURI u = i.next();
                if ( headConceptURIs.containsKey(u)){
                    i.remove();
                    headMeta.add(u);
                }
            }
        }
        
        // Counts the URIs moved to headMeta; for example 10 before and 7 left means 3 reuse head
        // metadata.
        int after = before - added.size();
        subTask(monitor, String.format(RRSNLS.getNLS(Messages.class).Not_creating__s_versions_which_are_currently_active_in_head__Creating__s_versions___, after, added.size() ));
        
        subTask(null, String.format(RRSNLS.getNLS(Messages.class).Reading_revision_data___));
        List<IServiceRequest> retrieves = Lists.newArrayList();
        for ( ParsedURI uri : added ) {
            StorageParams p = new StorageParams();
            p.setURI(uri);
            retrieves.add(com.ibm.rdm.fronting.server.core.storage.IStorageService.RETRIEVE.create(p));
        }
        
        Collection<IServiceExchange> results = CoreServices.bulk(new CoreParams(), retrieves, false);
        
        subTask(null, String.format(RRSNLS.getNLS(Messages.class).Creating_new_version_resources___));
        retrieves = null;
        List<IServiceRequest> checks = Lists.newArrayList();
        ImmutableMap.Builder<String, VersionMetadata> newVersionToMetadata = ImmutableMap.builder();
        List<IServiceRequest> updates = Lists.newArrayList();
        for ( IServiceExchange x : results ) {
            try {
                IServiceResponse response = x.getResponse();
                // Each retrieved revision also queues a CHECK of its version URI, used below to
                // tell whether that version resource already exists.
                String versionURI = getVersionUri(response.getURI());
                checks.add(com.ibm.rdm.fronting.server.core.storage.IStorageService.CHECK.create(new StorageParams().setURI(versionURI)));
                InputStream stream = (InputStream) response.getAdapter(InputStream.class);
                
                // Comment content is read fully into a string to test whether it belongs to a
                // review; review comments are skipped, and a failing test keeps the comment.
                if(versionURI.contains("comment")){
                    Scanner scanner = new Scanner(stream, "UTF-8");
                    String stringFromStream = scanner.useDelimiter("\\A").next();
                    scanner.close();
                    // skip the migration of any comments that are disguised review resources
                    try {
                        boolean isReviewComment = CommentsHelper.commentIsForReview(stringFromStream);
                        if(isReviewComment){
                            continue;
                        }
                    } catch(Exception e1){ 
                    }
                    // The first read consumed the stream, so a new stream is built from the string
                    // for the create request.
                    try {
                        stream = new ByteArrayInputStream(stringFromStream.getBytes("UTF-8"));
                    } catch (UnsupportedEncodingException e1) {
                        throw Throwables.propagate(e1);
                    }
                }
                
                IServiceInfoRegistry serviceInfo = serviceInfoRegistry;
                IRRSResourceMapping mapping = serviceInfo.getResourceMapping(response.getServerPathURI()); 
                StorageParams create = new StorageParams();
                create.setStream(stream);
                create.setCreatedOverride(response.getLastModifiedTime());
                create.setCreatorOverride(response.getLastModifiedUser());
                create.setCreatedModelOverride(response.getCreatedTime());
                create.setCreatorModelOverride(response.getCreatedUser());
                create.setModifiedOverride(response.getLastModifiedTime());
                create.setContributorOverride(response.getLastModifiedUser());
                create.setConceptUri(response.getServerPathURI());
                create.setConfigurationUri(defaultWorkspace);
                // The create goes to the service's fronting URL with the last segment of the
                // version URI as name, marked as a version of the concept in the stream and kept
                // unversioned itself.
                create.setURI(mapping.getFrontingServiceUrl());
                create.setContentType(response.getContentType());
                create.setProjectContext(response.getProjectContext());
                ParsedURI u = URIUtil.parse(versionURI);
                create.setName(u.toPath().lastSegment());
                //set this param true to allow us to set various overrides
                create.setUseOverrideParams(true);
                //set this param true to prevent us from creating a new version for the new storage resource
                create.setDontVersion(true);
                //always use star for ifmatch to allow us to overwrite existing data.
                create.setIfMatches("*");
                updates.add(com.ibm.rdm.fronting.server.core.storage.IStorageService.CREATE.create(create));
                // Metadata is recorded even when the create is dropped below, so mappings can
                // still find an existing version.
                newVersionToMetadata.put(versionURI, new VersionMetadata(response.getLastModifiedTimestamp(), response.getLastModifiedUserHandle()));
            } catch (NotFoundException notFound ) {
                log.logError(String.format(RRSNLS.getNLS(Messages.class).error_syncing_version_resources), notFound);
            } catch (GoneException gone ) {
                log.logError(String.format(RRSNLS.getNLS(Messages.class).error_syncing_version_resources), gone);
            }
            
        }

        Collection<IServiceExchange> checkResults = CoreServices.bulk(new CoreParams(), checks, false);
        
        for ( IServiceExchange x : checkResults ) {
            try {
                IServiceResponse response = x.getResponse();
                
                // A found version resource means its create would duplicate it, so create requests
                // whose URL plus name equals that path are removed.
                if ( response.getServerPathURI() != null ){
                    Iterator<IServiceRequest> iterator = updates.iterator();
                    while (iterator.hasNext()) {
                        StorageParams params = (StorageParams) iterator.next().getParameters();
                        if (response.getServerPathURI().equals(params.getParsedURI().appendPath(params.getName()).toString())) {
                            iterator.remove();
                        } 
                    }
                } 
            } catch (NotFoundException e) {
                
            }
        }
        
        // Head revisions get metadata under their version URI from the head map, without new
        // resources.
        for (ParsedURI uri : headMeta) {
            String versionURI = getVersionUri(uri.toString());
            newVersionToMetadata.put(versionURI, headConceptURIs.get(uri));
        }
        // The creates run under import mode like the review updates, and the handler queues index
        // tasks for each created resource.
        ensureIndexingActive();
        IConfigurationUpdate createUpdate = this.configurationPropertiesService.createUpdate(false);
        createUpdate.addUpdate(ConfigurationPropertyChangeFactory.createPropertyReplacement("com.ibm.team.jfs.importModeEnabled", "true")); //$NON-NLS-1$ //$NON-NLS-2$
        try {
            createUpdate.apply("ADMIN"); //$NON-NLS-1$
        } catch (ConfigurationPropertyException e) {
            throw Throwables.propagate(e);
        }
        CoreServices.bulk(new CoreParams(), updates, getErrorReportingHandler(true));
        createUpdate = this.configurationPropertiesService.createUpdate(false);
        createUpdate.addUpdate(ConfigurationPropertyChangeFactory.createPropertyRemoval("com.ibm.team.jfs.importModeEnabled")); //$NON-NLS-1$
        try {
            createUpdate.apply("ADMIN"); //$NON-NLS-1$
        } catch (ConfigurationPropertyException e) {
            throw Throwables.propagate(e);
        }
        
        subTask(null, String.format(RRSNLS.getNLS(Messages.class).___done_creating_resources));
        
        return newVersionToMetadata.build();
        
    }





   

    /**
     * Lists.transform returns a lazy view that parses on every access; warnIfMismatch copies it
     * into a list once.
     */
    private List<ParsedURI> parseURIs(List<String> values) {
        List<ParsedURI> uris = Lists.transform(values, new Function<String, ParsedURI>() {

            @Override
            public ParsedURI apply(String input) {
                return URIUtil.parse(input);
            }
        });
        return uris;
    }

    
    // keeps only backside uris from versioned storage areas, skipping names that contain "**_"
    private Iterable<ParsedURI> filterNonVersionableURIs(Iterable<ParsedURI> uris) {
        // The predicate runs each time the returned view is traversed; handleBaseline traverses it
        // once, when copying into a list.
        uris = Iterables.filter(uris, new Predicate<ParsedURI>() {

            @Override
            public boolean apply(ParsedURI input) {
                return storageURIs.contains(input.toPath().segment(2)) && !input.toLastSegment().contains("**_");
            }
        });
        return uris;
    }
    
    /**
     * Rebuilds each URI on the RM root: the storage segment at index 2 becomes the matching
     * fronting segment, the first three segments are dropped, and all query parameters are kept.
     * For example a path of a/b/S/id with revision 3, where S maps to F, becomes F/id under the RM
     * root with revision 3.
     */
    private Iterable<ParsedURI> transformToFrontsideURIS(Iterable<ParsedURI> uris) {
        uris = Iterables.transform(uris, new Function<ParsedURI, ParsedURI>() {
            @Override
            public ParsedURI apply(ParsedURI input) {
                IPath inputPath = input.toPath();
                String backside = inputPath.segment(2);
                String frontside = backsideToFrontsideMap.get(backside);
                ParsedURI uri = rmURI.appendPath(frontside).appendPath(inputPath.removeFirstSegments(3));
                uri = uri.setParams(input.getAllParams());
                return uri;
            }
        });
        return uris;
    }

}
