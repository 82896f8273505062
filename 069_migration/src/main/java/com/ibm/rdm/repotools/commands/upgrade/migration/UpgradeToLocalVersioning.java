/*
 * Turns each project area's history into a local configuration-management component with one
 * stream, and rebuilds that history one dated point at a time. Stored baselines and formal reviews
 * in Started, Paused, Complete or Finalized state are merged per project and sorted by timestamp.
 * Each point's resource list is diffed against the previous point's list. The diff becomes version
 * resources and one or more change sets of mappings on the stream, followed by a historical
 * baseline of the stream. A last diff against the live head revisions brings the stream up to
 * current data. After that, the remaining informal and draft reviews are pointed at the stream and
 * the migrated baselines are deleted. The ForkJoin pool and the limited executor are shut down at
 * the end of performUpgradeToLocalVersioning, so an instance serves one run. The review-comment
 * multimap is rewritten in place while head revisions are read.
 */
package com.ibm.rdm.repotools.commands.upgrade.migration;

import static com.google.common.collect.Iterables.size;
import static com.google.common.util.concurrent.Futures.getUnchecked;
import static com.google.common.util.concurrent.Uninterruptibles.awaitUninterruptibly;
import static com.ibm.rdm.fronting.server.common.jena.core.RRMBaselineMetadata.jfsBaseline;
import static com.ibm.rdm.fronting.server.common.jena.core.RRMBaselines.baseline;
import static com.ibm.rdm.fronting.server.common.jena.core.RRMBaselines.module;
import static com.ibm.rdm.fronting.server.common.jena.core.RRMModel.identifier;
import static com.ibm.rdm.fronting.server.common.jena.core.RRMModel.title;
import static com.ibm.rdm.fronting.server.common.jena.core.RRMReviews.artifact;
import static com.ibm.rdm.fronting.server.common.jena.core.RRMReviews.artifactId;
import static com.ibm.rdm.fronting.server.common.jena.core.RRMReviews.configuration;
import static com.ibm.rdm.fronting.server.common.jena.core.RRMReviews.reviewBaseline;
import static com.ibm.rdm.fronting.server.common.jena.core.RRMReviews.reviewClass;
import static com.ibm.rdm.fronting.server.common.jena.core.RRMReviews.reviewStatus;
import static com.ibm.rdm.fronting.server.common.jena.core.RRMReviews.reviewTimestamp;
import static com.ibm.rdm.fronting.server.common.util.RDFUtil.clearValue;
import static com.ibm.rdm.fronting.server.common.util.RDFUtil.getFirstResource;
import static com.ibm.rdm.fronting.server.common.util.RDFUtil.getMainResource;
import static com.ibm.rdm.fronting.server.common.util.RDFUtil.getValue;
import static com.ibm.rdm.fronting.server.common.util.RDFUtil.getValues;
import static com.ibm.rdm.fronting.server.common.util.RDFUtil.setValue;
import static com.ibm.rdm.fronting.server.core.URIUtil.parse;
import static com.ibm.team.jfs.app.http.util.DateFormatterUtil.formatTimeXSD;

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
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.vocabulary.DCTerms;
import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.ServiceManager;
import com.ibm.rdm.fronting.server.common.discovery.IJAFProjectArea;
import com.ibm.rdm.fronting.server.common.globalization.RRSNLS;
import com.ibm.rdm.fronting.server.common.jena.core.RRMBaselineMetadata;
import com.ibm.rdm.fronting.server.common.jena.core.RRMReviews;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.Result;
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
import com.ibm.rdm.fronting.server.core.query.IQueryService;
import com.ibm.rdm.fronting.server.core.query.QueryParams;
import com.ibm.rdm.fronting.server.core.serviceInfo.IRRSResourceMapping;
import com.ibm.rdm.fronting.server.core.serviceInfo.IServiceInfoRegistry;
import com.ibm.rdm.fronting.server.core.serviceInfo.ServiceInfo;
import com.ibm.rdm.fronting.server.core.storage.IStorageService;
import com.ibm.rdm.fronting.server.core.storage.StorageParams;
import com.ibm.rdm.fronting.server.core.storage.URIList;
import com.ibm.rdm.fronting.server.counter.ValueFormatter;
import com.ibm.rdm.fronting.server.exception.GoneException;
import com.ibm.rdm.fronting.server.exception.InternalServerErrorException;
import com.ibm.rdm.fronting.server.exception.NotFoundException;
import com.ibm.rdm.fronting.server.services.RRCConstants.Service;
import com.ibm.rdm.fronting.server.services.configurations.RepositoryVersion;
import com.ibm.rdm.fronting.server.services.documentConverter.internal.RDMStatus;
import com.ibm.rdm.fronting.server.services.process.IProjectAreaService;
import com.ibm.rdm.fronting.server.services.process.internal.ProjectAreaService;
import com.ibm.rdm.fronting.server.services.vvc.IConfigurationCacheService;
import com.ibm.rdm.fronting.server.services.vvc.IMappingService;
import com.ibm.rdm.fronting.server.services.vvc.IVVCService.VersionedService;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.repotools.nls.Messages;
import com.ibm.team.jfs.app.config.ConfigurationPropertyChangeFactory;
import com.ibm.team.jfs.app.config.ConfigurationPropertyException;
import com.ibm.team.jfs.app.config.IConfigurationPropertiesService;
import com.ibm.team.jfs.app.config.IConfigurationUpdate;
import com.ibm.team.jfs.app.http.util.DateFormatterUtil;
import com.ibm.team.jfs.sdk.baseline.BaselineCreationDocument;
import com.ibm.team.jfs.sdk.baseline.BaselineFilter;
import com.ibm.team.jfs.sdk.baseline.BaselineRequest;
import com.ibm.team.jfs.sdk.baseline.IBaseline;
import com.ibm.team.jfs.sdk.baseline.IBaselineCollector;
import com.ibm.team.jfs.sdk.baseline.IBaselineService;
import com.ibm.team.jfs.sdk.common.JfsException;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.internal.common.rest.representations.admin.history.HistoryRepresentation;
import com.ibm.team.process.internal.service.history.ItemHistory;
import com.ibm.team.process.internal.service.rest.IServiceContext;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.vvc.ConceptFilters;
import com.ibm.team.repository.service.vvc.ILocalConfigurationManagementService;
import com.ibm.team.repository.service.vvc.MigrationVersionInfo;
import com.ibm.team.repotools.command.ILog;

import java.io.InputStream;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jsr166y.ForkJoinPool;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.osgi.util.NLS;

/**
 * Converts all baselines to changesets in local configurations
 */
public class UpgradeToLocalVersioning {


	/**
	 * Review status literals. Formal reviews in these four states are turned into dated snapshots,
	 * and handleBaseline accepts only these states when it re-points a review at its snapshot.
	 */
	private static final String PAUSED = "Paused";
	private static final String FINALIZED = "Finalized";
	private static final String COMPLETE = "Complete";
	private static final String STARTED = "Started";

	private final IMappingService mappingService;
	private final IBaselineService baselineService;

	private final IServiceInfoRegistry serviceInfoRegistry;
	private final IProjectAreaService projectAreaService;
	private final IContributorService contributorService;
	private final ILog log;
	/**
	 * Lazily filled by getBaselineMetadata and then reused. Keys are the baseline values read from
	 * module baseline metadata resources; values carry the module title, unique id, title,
	 * description and last-modified time.
	 */
	private Map<String, MBLMeta> moduleBaselineMetadata;
	/**
	 * Sized to threads. createMappings uses it only when there is more than one batch of mappings
	 * and threads is not 1. It is shut down in the finally block of
	 * performUpgradeToLocalVersioning.
	 */
	private ListeningExecutorService defaultExecutor;
	/**
	 * Thread count taken from the rmMigrationThreads environment variable, or derived in the
	 * constructor when that variable is absent or not an integer.
	 */
	private final int threads;
	/**
	 * The third path segment (index 2) of each versioned service's storage-area URL.
	 * filterNonVersionableURIs keeps a baseline URI only when its own segment 2 is in this set.
	 */
	private final Set<String> storageURIs;
	/**
	 * Maps a storage name to its fronting name. transformToFrontsideURIS uses it to rewrite a
	 * storage path segment into the matching fronting segment.
	 */
	private final Map<String, String> backsideToFrontsideMap;
	private final URIUtil.ParsedURI rmURI;
	private final ILocalConfigurationManagementService localConfigService;
	private final IConfigurationCacheService configCacheService;
	/**
	 * Used only to run ParallelQuickSort on URI and BLInfo lists before they are diffed or
	 * replayed.
	 */
	private final ForkJoinPool forkpool;
	/**
	 * Review comment URIs keyed by project URL, wrapped synchronized in the constructor.
	 * retrieveHeadRevisions replaces entries with their revisioned head URI. createMappings leaves
	 * these URIs out of mappings, while syncVersionResources adds them to the versions it creates.
	 */
	private final Multimap<String, URIUtil.ParsedURI> reviewComments;
	/**
	 * Comment-number URIs keyed by project URL. They are kept out of the head revision list and
	 * are instead mapped once per project by the first processDelta call.
	 */
	private final Multimap<String, URIUtil.ParsedURI> commentsNumbers;
	/**
	 * Review comment-number URIs keyed by project URL; retrieveHeadRevisions only uses them to
	 * exclude URIs from the head revision list.
	 */
	private final Multimap<String, URIUtil.ParsedURI> reviewCommentsNumbers;
	private final IConfigurationPropertiesService configurationPropertiesService;

	/*
	 * Prints the mappings added to each change set when enabled.
	 */
	private static final boolean DEBUG = false;

	/**
	 * One point in time to replay. For a stored baseline, baselineName is set. For a formal
	 * review, baselineName stays null and review holds the review model. deleteBaselines relies on
	 * that difference.
	 */
	private class BLInfo implements Comparable<BLInfo>{
		String baselineName;
		String baselineTitle;
		String baselineDescription;

		String projectURI;
		Timestamp timestamp;
		/**
		 * True when the stored baseline had no issued time; such baselines get their timestamp
		 * from module baseline metadata and are captured as a point in time instead of from stored
		 * content.
		 */
		boolean moduleBaseline;
		/**
		 * The module value read from the baseline content's baseline resource; it is only set for
		 * module baselines.
		 */
		String module;

		String reviewURI;
		Model review;
		IContributorHandle creator;
		MBLMeta moduleMeta;
		/**
		 * The review's revision, last contributor and last-modified time are passed as overrides
		 * when the review is rewritten, so the rewrite keeps its original storage metadata.
		 */
		String reviewRevision;
		String reviewContributor;
		String reviewModified;
		public BLInfo(){

		}
		@Override
		public int compareTo(BLInfo o) {
			// Orders points by timestamp alone, so two points with equal timestamps compare as 0.
			// Both timestamps must be non-null, which retrieveBaselines and getFormalReviews
			// ensure by filling them before sorting.
			return timestamp.compareTo(o.timestamp);
		}
		@Override
		public String toString() {
			return new StringBuilder("BLInfo [baselineName=").append(baselineName).append(", baselineTitle=").append(baselineTitle).append(", baselineDescription=").append(baselineDescription).append(", projectURI=").append(projectURI).append(", timestamp=").append(timestamp).append(", moduleBaseline=").append(moduleBaseline).append(", module=").append(module).append(", reviewURI=").append(reviewURI).append(", review=").append(review).append(", creator=").append(creator).append(", moduleMeta=").append(moduleMeta).append("]").toString();
		}

	}

	/**
	 * Metadata of one module baseline, gathered by getBaselineMetadata. It supplies the timestamp
	 * of a module baseline and the parts of its snapshot title.
	 */
	private class MBLMeta {
		/**
		 * Stays null when the metadata response had no last-modified timestamp; retrieveBaselines
		 * then assigns that null to the baseline's timestamp.
		 */
		Timestamp baselineLastModified;
		String moduleTitle;
		String moduleUniqueId;
		String baselineDescription;
		String baselineTitle;
	}

	/**
	 * Creation time and creator of one version, later copied into the MigrationVersionInfo of its
	 * mapping.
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
			return new StringBuilder("VersionMetadata [created=").append(created).append(", creator=").append(creator).append("]").toString();
		}

	}

	/**
	 * Result of replaying one point. lastBaselineURIs becomes the base list for the next point's
	 * diff. updateReview is a deferred review rewrite and stays null for stored baselines.
	 */
	private class HandledBaselineResponse {
		public List<ParsedURI> lastBaselineURIs;
		public IServiceRequest updateReview;

	}

	/**
	 * A concept present in both lists with a different revisioned URI: from is the old URI and to
	 * the new one.
	 */
	private class URIUpdate {
		ParsedURI from;
		ParsedURI to;
	}

	/**
	 * The diff between two points, split by concept into new, gone and changed resources.
	 */
	private class ResourceDelta {
		List<ParsedURI> addedResources = Lists.newArrayList();
		List<ParsedURI> removedResources = Lists.newArrayList();
		List<URIUpdate> updatedResources = Lists.newArrayList();

		/**
		 * Total count of entries across the three lists, used only in progress text.
		 */
		public long size() {
			return addedResources.size() + updatedResources.size() + removedResources.size();
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("ADDED:\n");
			for(ParsedURI added: addedResources){
				sb.append("\t").append(added).append("\n");
			}
			sb.append("REMOVED:\n");
			for(ParsedURI removed: removedResources){
				sb.append("\t").append(removed).append("\n");
			}
			sb.append("UPDATED:\n");
			for(URIUpdate update: updatedResources){
				sb.append("\t").append(update.from).append(" -> ").append(update.to).append("\n");
			}
			return sb.toString();
		}
	}

	/**
	 * The reviewComments wrapper is synchronized because the bulk handler in retrieveHeadRevisions
	 * rewrites its per-project collections while holding this wrapper's lock. All services are
	 * looked up before the thread count and the URI maps are built.
	 */
	public UpgradeToLocalVersioning(ILog log, final Multimap<String, ParsedURI> commentsNumbers, final Multimap<String, ParsedURI> reviewCommentsNumbers, final Multimap<String, ParsedURI> reviewComments) {
		this.log = log;
		this.commentsNumbers = commentsNumbers;
		this.reviewCommentsNumbers = reviewCommentsNumbers;
		this.reviewComments = Multimaps.synchronizedMultimap(reviewComments);
		this.mappingService = (IMappingService) ServiceManager.getService(this, IMappingService.class);
		this.baselineService = (IBaselineService) ServiceManager.getService(this, IBaselineService.class);
		this.serviceInfoRegistry = (IServiceInfoRegistry) ServiceManager.getService(this, IServiceInfoRegistry.class);
		this.projectAreaService = (IProjectAreaService) ServiceManager.getService(this, IProjectAreaService.class);
		this.contributorService = (IContributorService) ServiceManager.getService(this, IContributorService.class);
		this.localConfigService = (ILocalConfigurationManagementService) ServiceManager.getService(this, ILocalConfigurationManagementService.class);
		this.configCacheService = (IConfigurationCacheService) ServiceManager.getService(this, IConfigurationCacheService.class);
		this.configurationPropertiesService = (IConfigurationPropertiesService) ServiceManager.getService(this, IConfigurationPropertiesService.class);
		this.forkpool = new ForkJoinPool();
		// Thread count rule: with rmMigrationThreads unset or not a parseable integer, the count
		// is min(8, available processors), so 4 cores give 4 and 16 cores give 8. Otherwise the
		// parsed value is used unchanged.
		String ts = System.getenv("rmMigrationThreads");
		Integer t = Ints.tryParse(Strings.nullToEmpty(ts));
		if(t == null){
			threads = Math.min(8, Runtime.getRuntime().availableProcessors());
			defaultExecutor = RRSConcurrency.createLimitedExecutorService("Update-Mappings-Executor", threads);
		}else{
			threads = t.intValue();
			defaultExecutor = RRSConcurrency.createLimitedExecutorService("Update-Mappings-Executor", threads);

		}
		// Passing a null monitor means the thread count is only written to the log.
		subTask(null, String.format(RRSNLS.getNLS(Messages.class).UpgradeToLocalVersioning_0, threads));
		storageURIs = Sets.newHashSet();
		// Each versioned service contributes the storage segment of its storage-area URL. URIs
		// from any other storage area are later dropped from baseline content.
		for(VersionedService vs: VersionedService.values()){
			Service service = Service.forLiteral(vs.name());
			storageURIs.add(URIUtil.parse(service.getServiceURI().getJFSStorageAreaResourceUrl()).toPath().segment(2));
		}
		// If two services share a storage name, the later entry in the registry's collection
		// replaces the earlier one.
		Collection<ServiceInfo> infos = serviceInfoRegistry.getServiceInfo();
		backsideToFrontsideMap = Maps.newHashMap();
		for(ServiceInfo info: infos){
			backsideToFrontsideMap.put(info.getStorageName(), info.getFrontingName());
		}
		rmURI = Config.getInstance().getRmURI();
	}



	/**
	 * A stored migration version of "2" (surrounding whitespace trimmed, null treated as empty)
	 * means the job already ran, so it returns OK at once. Otherwise the work is set to the
	 * project count plus 2: one unit goes to retrieving baselines and one to each project. Any
	 * exception is rethrown unchecked.
	 */
	public RDMStatus performUpgradeToLocalVersioning(IProgressMonitor monitor){
		SubMonitor mon = SubMonitor.convert(monitor, RRSNLS.getNLS(Messages.class).upgrade, 100); // SM2 = 100
		subTask(mon, RRSNLS.getNLS(ServerMessages.class).UpgradeJob_UpgradeStarted);
		if("2".equals(Strings.nullToEmpty(RepositoryVersion.getMigrationVersion()).trim())){
			subTask(mon, RRSNLS.getNLS(Messages.class).Migration_to_configurations_already_performed_no_work_necessary);
			return RDMStatus.OK;
		}

		try {

			List<IJAFProjectArea> projectAreas = getProjects();
			subTask(mon, String.format(RRSNLS.getNLS(Messages.class).Found__s_projects, projectAreas.size()));

			mon.setWorkRemaining(projectAreas.size() + 2);

			List<String> configurations = Lists.newArrayList();
			// All stored baselines of every project are read in one pass and grouped by project
			// URL before any project is processed.
			ListMultimap<String, BLInfo> prjBaselines = retrieveBaselines();
			mon.worked(1);
			for(IJAFProjectArea projectArea : projectAreas) {
				SubMonitor sub = mon.newChild(1);
				// The project's 100 units are split as 20 for finding formal reviews, 70 for
				// replaying history, 5 for leftover reviews and 5 for deleting baselines.
				sub.beginTask("", 100); // SM3 = 100 (20 + 70 + 5 + 5)
				subTask(mon, String.format(RRSNLS.getNLS(Messages.class).Processing_project__s, projectArea.getName()));
				// Copied into a mutable list because the grouped view cannot be added to, and
				// formal reviews are appended next.
				List<BLInfo> lines = Lists.newArrayList(prjBaselines.get(projectArea.getUrl()));

				subTask(mon, RRSNLS.getNLS(Messages.class).Querying_for_formal_reviews_that_need_CM_baselines___);
				Collection<BLInfo> formalReviews = getFormalReviews(sub.newChild(20), parse(projectArea.getUrl()), STARTED, PAUSED, COMPLETE, FINALIZED);
				subTask(mon, String.format(RRSNLS.getNLS(Messages.class).___found__s_formal_reviews, formalReviews.size()));
				lines.addAll(formalReviews);

				subTask(mon, String.format(RRSNLS.getNLS(Messages.class).Sorting_baselines___));
				// Baselines and reviews are sorted together so that the replay in migrateProject
				// builds each point on the previous one in time order.
				forkpool.invoke(new ParallelQuickSort(lines));
				subTask(mon, String.format(RRSNLS.getNLS(Messages.class).___sorted));
				// Returns the URI of the project's stream, which the leftover reviews are then
				// pointed at.
				String config = migrateProject(sub.newChild(70), mappingService, lines, projectArea); // SM3 = 70
				configurations.add(config);

				subTask(mon, String.format(RRSNLS.getNLS(Messages.class).Updating_informal_reviews__and_formal_reviews_in_draft_state___));
				migrateLeftoverReviews(sub.newChild(5), projectArea, config); // SM3 = 5

				subTask(mon, String.format(RRSNLS.getNLS(Messages.class).Deleting_migrated_baselines___));
				// Runs only after the project's history has been replayed; review entries are
				// skipped because their baselineName is null.
				deleteBaselines(sub.newChild(5), lines);
				subTask(mon, String.format(RRSNLS.getNLS(Messages.class).___deleted));
			}

			subTask(mon, RRSNLS.getNLS(ServerMessages.class).UpgradeJob_UpgradeJobComplete);
			mon.done(); // SM2

			return RDMStatus.OK;
		}catch (Exception e) {
			// Checked exceptions are wrapped as unchecked ones; the finally block still shuts down
			// both thread pools.
			throw Throwables.propagate(e);
		}finally {
			if(defaultExecutor != null){
				defaultExecutor.shutdown();
			}
			if(forkpool != null) {
				forkpool.shutdown();
			}
		}
	}

	/**
	 * Informal reviews in any state and formal reviews in Draft state get no snapshot of their
	 * own. Their configuration is set to the project stream and their artifact references are
	 * reduced to base URIs. Each is then written back with its original revision, modified time
	 * and contributor. The bulk write runs with the import-mode property set to true, and the
	 * property is removed afterwards.
	 */
	private void migrateLeftoverReviews(SubMonitor newChild, IJAFProjectArea projectArea,
			String projectConfigurationURI) {
		// Optional.of(false) adds a formal "false" clause to the query, and no state arguments
		// mean no FILTER, so every informal review is returned.
		List<IServiceExchange> informal = getReviews(parse(projectArea.getUrl()), Optional.of(false));
		List<IServiceExchange> draftFormal = getReviews(parse(projectArea.getUrl()), Optional.of(true), "Draft");

		List<IServiceRequest> updates = Lists.newArrayListWithExpectedSize(informal.size() + draftFormal.size());
		for(IServiceExchange x: Iterables.concat(informal, draftFormal)){
			Model model = (Model) x.getResponse().getAdapter(Model.class);
			Resource reviewr = getFirstResource(model, reviewClass);
			setValue(reviewr, configuration, projectConfigurationURI, false);
			updateArtifactsInReview(model);

			StorageParams p = new StorageParams();
			p.setURI(x.getResponse().getServerPathURI());
			p.setModel(model);
			p.setContentType(HttpContentTypes.RRCReview.getMimeType());
			p.setProjectContext(x.getResponse().getProjectContext());
			p.setRevisionOverride(parse(x.getResponse().getURI()).getFirstParamValue("revision"));
			p.setModifiedOverride(x.getResponse().getLastModifiedTime());
			p.setContributorOverride(x.getResponse().getLastModifiedUser());
			updates.add(IStorageService.UPDATE.create(p));
		}
		IConfigurationUpdate createUpdate = configurationPropertiesService.createUpdate(false);
		// The configuration property is switched on before the bulk update and removed right after
		// it, in the same order migrateProject uses for formal reviews.
		createUpdate.addUpdate(ConfigurationPropertyChangeFactory.createPropertyReplacement("com.ibm.team.jfs.importModeEnabled", "true"));
		try {
			createUpdate.apply("ADMIN");
		} catch (ConfigurationPropertyException e) {
			throw Throwables.propagate(e);
		}
		// Failed writes are only logged by the error-reporting handler; they do not stop the
		// migration.
		CoreServices.bulk(new CoreParams(), updates, getErrorReportingHandler());
		createUpdate = configurationPropertiesService.createUpdate(false);
		createUpdate.addUpdate(ConfigurationPropertyChangeFactory.createPropertyRemoval("com.ibm.team.jfs.importModeEnabled"));
		try {
			createUpdate.apply("ADMIN");
		} catch (ConfigurationPropertyException e) {
			throw Throwables.propagate(e);
		}
	}


	/**
	 * Returns a handler that logs each exchange that carries an error and ignores the rest.
	 * Callers therefore continue past individual failures.
	 */
	private ServiceExchangeHandler getErrorReportingHandler() {
		class ErrorReporter extends ServiceExchangeHandler {

			@SuppressWarnings("synthetic-access")
			@Override
			public void handleExchange(IServiceExchange exchange) {
				if(exchange.getError() != null){
					LogFactory.getLog(UpgradeToLocalVersioning.class).error("Error", exchange.getError());
				}
			}
		}
		return new ErrorReporter();
	}
	/**
	 * Builds a SPARQL query for reviews in the project's context. An absent Optional omits the
	 * formal clause. Each state adds one equality test to a single FILTER, joined with ||. For
	 * example, states "Started" and "Paused" give FILTER (?reviewState = "Started" || ?reviewState
	 * = "Paused"). Each review URI in the result is then retrieved in one bulk call, and the
	 * exchanges come back unread, so a deleted review only fails when its response is read.
	 */
	private List<IServiceExchange> getReviews(ParsedURI projectURI, Optional<Boolean> formal, String...states) {
		StringBuilder filterStatement = new StringBuilder();
		if(states.length > 0){
			filterStatement.append("FILTER (");
			filterStatement.append(Joiner.on(" || ").join(Lists.transform(Arrays.asList(states), new Function<String, String>(){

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
		String query =
				new StringBuilder("PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#>\n")
		.append("PREFIX rrm: <http://www.ibm.com/xmlns/rrm/reviews/1.0/>\n")
		.append("PREFIX dcterms: <http://purl.org/dc/terms/>\n")
		.append("PREFIX jfs: <http://galbenia.net/xmlns/foundation/1.0/>\n\n")
		.append("SELECT ?uri ?reviewState ?title ?lastModifiedBy  ?creator ?resourceContext \n\tWHERE { \n")
		.append("\t\t{ \n")
		.append("\t  GRAPH ?g1 {\n")
		.append("\t  \t?uri rdf:type rrm:Review ;\n")
		.append("\t  \tdcterms:title ?title ;\n")
		.append("\t  \tdcterms:contributor ?lastModifiedBy ;\n")
		.append("\t  \tdcterms:creator ?creator ;\n")
		.append(formal.isPresent() ? new StringBuilder("       rrm:formal \"").append(formal.get().toString()).append("\" ;\n").toString() : "")
		.append("\t  \tjfs:resourceContext ?resourceContext ;\n")
		.append("\t  \trrm:reviewStatus ?reviewState .\n")
		.append("\t  }\n")
		.append(filterStatement.toString())
		.append("\t}\n")
		.append("}")
		.toString();
		QueryParams qp = new QueryParams().setProjectContext(projectURI.toString()).setQuery(query);
		// The query is marked as allowed while the repository is being migrated and is routed with
		// the useJAF parameter.
		qp.internalSetParameter("useJAF", true);
		qp.setAllowedInMigration(true);
		IServiceResponse r = IQueryService.QUERY.create(qp).execute();
		QueryResults  qr = (QueryResults) r.getAdapter(QueryResults.class);
		List<Result> results = qr.getResults();
		List<IServiceRequest> isrs = Lists.newArrayList();
		for(Result result: results){
			String reviewURI = result.getUri("uri");
			isrs.add(IStorageService.RETRIEVE.create(new StorageParams().setURI(reviewURI)));
		}
		return CoreServices.bulk(new CoreParams(), isrs);
	}

	/**
	 * Turns each formal review in the given states into a BLInfo point whose timestamp is the
	 * review's timestamp value. Reviews that answer Gone or Not Found are logged and skipped. A
	 * timestamp that fails to parse stops the whole migration. baselineName stays null, so
	 * deleteBaselines never touches these points.
	 */
	private Collection<BLInfo> getFormalReviews(IProgressMonitor monitor, ParsedURI projectURI, String... states) {
		List<IServiceExchange> responses = getReviews(projectURI, Optional.of(true), states);
		List<BLInfo> reviewinfo = Lists.newArrayList();
		for(IServiceExchange x: responses){
			IServiceResponse response;
			try {
				response = x.getResponse();
			} catch (GoneException e) {
				ParsedURI reviewParsedUri = (ParsedURI) x.getRequest().getParameters().internalGetParameter("uri");
				subTask(monitor, NLS.bind(RRSNLS.getNLS(Messages.class).Review_resource_was_deleted, reviewParsedUri.toString()));
				continue; // ignore this review, it was deleted but not removed from the index
			} catch (NotFoundException e) {
				ParsedURI reviewParsedUri = (ParsedURI) x.getRequest().getParameters().internalGetParameter("uri");
				subTask(monitor, NLS.bind(RRSNLS.getNLS(Messages.class).Review_resource_was_deleted, reviewParsedUri.toString()));
				continue; // ignore this review, it was deleted but not removed from the index
			}
			Model m = (Model) response.getAdapter(Model.class);
			Resource r = getFirstResource(m, reviewClass);
			BLInfo info = new BLInfo();
			info.reviewURI = response.getServerPathURI();
			try {
				info.timestamp = DateFormatterUtil.parseTimeXSD(getValue(r, reviewTimestamp));
			} catch (ParseException e) {
				throw Throwables.propagate(e);
			}
			info.review = m;
			info.creator = response.getCreatedUserHandle();
			// The revision, last contributor and modified time are kept so that handleBaseline can
			// rewrite the review without changing them.
			info.reviewRevision = parse(response.getURI()).getFirstParamValue("revision");
			info.reviewContributor = response.getLastModifiedUser();
			info.reviewModified = response.getLastModifiedTime();
			reviewinfo.add(info) ;

		}
		return reviewinfo;
	}



	/**
	 * A null monitor is allowed; the message is then only logged, which is how messages outside
	 * progress tracking are reported.
	 */
	private void subTask(IProgressMonitor mon, String string) {
		if(mon != null){
			mon.subTask(string);
		}
		log.logInfo(string);
	}



	/**
	 * Deletes each stored baseline that was replayed; entries without a baselineName are formal
	 * reviews and are skipped.
	 */
	private void deleteBaselines(IProgressMonitor subMonitor, List<BLInfo> lines) throws JfsException {
		for(BLInfo info: lines){
			if(info.baselineName != null){
				baselineService.deleteBaseline(info.baselineName);
			}
		}
	}



	/**
	 * Returns {contributor, time} taken from the newest of up to 1000 history entries of the
	 * project area (offset 0, up to now). The last array element is used as that entry. A minimal
	 * service context is built for the history call. Any exception, including an empty history,
	 * falls back to the ADMIN contributor and the current time.
	 */
	private Object[] getCreatorAndTime(IProjectArea pa) {
		try{
			IServiceContext c = new IServiceContext() {

				@Override
				public <T> T runInTransaction(boolean readOnly, ITransactionRunnable<T> block)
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
					return (T) ServiceManager.getService(this, clazz);
				}

				@Override
				public Log getLog() {
					return null;
				}

			};
			HistoryRepresentation historyRequest = ItemHistory.INSTANCE.historyRequest(pa, 1000, 0, new Date(System.currentTimeMillis()), false, false, c);
			Date modified = DateFormatterUtil.parseTimeXSD(historyRequest.historyEntries[historyRequest.historyEntries.length - 1].date);
			String userString = historyRequest.historyEntries[historyRequest.historyEntries.length - 1].userName;
			IContributorHandle contributor = contributorService.getContributorForURI(contributorService.getURIForUserId(userString));
			return new Object[] {contributor, modified};
		}catch(Exception e1){
			return new Object[] {getAdminContributorHandle(), new Timestamp(System.currentTimeMillis())};
		}
	}

	/**
	 * Sets up the project's component and stream, reusing the first existing one of each when
	 * present, and records the stream as the project's default configuration. Each sorted point is
	 * then replayed by handleBaseline against the previous point's URI list, starting from an
	 * empty list so the first point's resources all count as added. Review rewrites are collected
	 * and written together at the end, and a final live diff against the head revisions updates
	 * the stream.
	 */
	private String migrateProject(IProgressMonitor monitor, IMappingService mappingService, List<BLInfo> lines, IJAFProjectArea projectArea) throws Exception {
		SubMonitor mon = SubMonitor.convert(monitor);
		// One unit per point plus one for reading head revisions; the final live delta takes a
		// further child unit.
		mon.beginTask("", lines.size() + 1); // SM4 = lines.size() + 1
		subTask(mon, "=============");
		subTask(mon, NLS.bind(RRSNLS.getNLS(ServerMessages.class).UpgradeJob_ProcessingProject, projectArea.getName()));
		subTask(mon, "=============");
		IProjectArea pa = (IProjectArea) projectArea.getAdapter(IProjectArea.class);

		// Step -1 - Create component

		String componentId;
		// A null result, not an empty one, is what triggers creating the component; otherwise the
		// first component returned is used.
		Collection<String> existingComponents = localConfigService.getAllComponents(UUID.valueOf(projectArea.getId()));
		if(existingComponents == null){
			componentId = localConfigService.createComponent(projectArea.getName(), projectArea.getDescription(), UUID.valueOf(projectArea.getId()));
		}else{
			componentId = existingComponents.iterator().next();
		}

		// Step 0 - Create default configuration

		String configurationUri;
		Collection<String> existingConfigurations = localConfigService.getTopLevelConfigurations(componentId);
		// A new stream is dated and attributed from the project area's history by
		// getCreatorAndTime.
		if(existingConfigurations.isEmpty()){
			Object[] creatorAndTime = getCreatorAndTime(pa);
			configurationUri = localConfigService.createHistoricalRootStream(componentId, projectArea.getName(), projectArea.getDescription(), (IContributorHandle) creatorAndTime[0], (Timestamp) creatorAndTime[1]);
		}else{
			configurationUri = existingConfigurations.iterator().next();
		}

		((ProjectAreaService)projectAreaService).setDefaultVvcConfiguration(projectArea.getUrl(), configurationUri);

		//Get the head revisions of all resources

		subTask(mon, RRSNLS.getNLS(ServerMessages.class).UpgradeJob_RetrievingHeadRevisions);
		// Keys are revisioned head URIs and values their last-modified metadata; later steps use
		// them both as the live resource list and to avoid recreating versions that are still the
		// head.
		Map<ParsedURI, VersionMetadata> headConceptURIs = retrieveHeadRevisions(mon.newChild(1), projectArea); // SM4 = 1

		subTask(null, String.format(RRSNLS.getNLS(Messages.class).Gathering_comment_number_resources___));
		Collection<ParsedURI> commentNumberUris = commentsNumbers.get(projectArea.getUrl());
		subTask(monitor, String.format(RRSNLS.getNLS(Messages.class).___found__s_comment_number_resources, commentNumberUris.size()));

		// Carries the replay state between points; commentNumberUris is emptied after the first
		// processDelta so comment numbers are mapped only once.
		MigrationParameters params = new MigrationParameters(projectArea, configurationUri, headConceptURIs, commentNumberUris);

		List<IServiceRequest> updateReviews = Lists.newArrayList();

		for(int j = 0; j < lines.size(); j++){
			BLInfo bsinfo = lines.get(j);
			// Each iteration reads lastBaselineURIs from the previous point and stores this
			// point's URIs for the next one; lastBaseline is written but not read in this class.
			params.blinfo = bsinfo;
			HandledBaselineResponse response = handleBaseline(mon.newChild(1), params); // SM4 = 1
			params.lastBaselineURIs = response.lastBaselineURIs;
			if(response.updateReview != null){
				updateReviews.add(response.updateReview);
			}
			params.lastBaseline = bsinfo;
		}
		// Clearing blinfo makes processDelta use the current time for the live change set.
		params.blinfo = null;

		// Formal reviews are rewritten only after all snapshots exist, inside the same import-mode
		// window used for leftover reviews.
		if(!updateReviews.isEmpty()){
			// Enable import mode
			IConfigurationUpdate createUpdate = configurationPropertiesService.createUpdate(false);
			createUpdate.addUpdate(ConfigurationPropertyChangeFactory.createPropertyReplacement("com.ibm.team.jfs.importModeEnabled", "true"));
			createUpdate.apply("ADMIN");

			subTask(mon, String.format(RRSNLS.getNLS(Messages.class).Migrating__s_review_resources, updateReviews.size()));
			CoreServices.bulk(new CoreParams(), updateReviews, getErrorReportingHandler());

			// Disable import mode
			createUpdate = configurationPropertiesService.createUpdate(false);
			createUpdate.addUpdate(ConfigurationPropertyChangeFactory.createPropertyRemoval("com.ibm.team.jfs.importModeEnabled"));
			createUpdate.apply("ADMIN");
		}

		subTask(mon, RRSNLS.getNLS(ServerMessages.class).UpgradeJob_ProcessingRemainingResources);
		// The head URIs are sorted like the baseline lists before diffing, so that
		// URIUtil.createDelta gets the same order on both sides.
		List<ParsedURI> concepts = Lists.newArrayList(headConceptURIs.keySet());

		forkpool.invoke(new ParallelQuickSort(concepts));
		URIUtil.URIDelta revisionDelta = URIUtil.createDelta(params.lastBaselineURIs, concepts);
		ResourceDelta resourceDelta = findResourceDelta(params.lastBaselineURIs, revisionDelta);
		// isLive true titles the change set as current data and attributes it to the ADMIN
		// contributor.
		processDelta(mon.newChild(1), params, resourceDelta, true); // SM4 = 1

		return configurationUri;

	}

	/**
	 * Collects every stored baseline through the collector callback, fetching each one in full. A
	 * fetch failure aborts the search as an unchecked exception. Each baseline then becomes a
	 * BLInfo, and the points are grouped by project context URI.
	 */
	private ListMultimap<String, BLInfo> retrieveBaselines() throws JfsException {
		subTask(null, RRSNLS.getNLS(Messages.class).Retrieving_baselines___);
		final List<IBaseline> baselines = Lists.newArrayList();
		baselineService.findBaselines(new BaselineFilter(), new IBaselineCollector(){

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

		// Collections2.transform is a lazy view; copying it into a list runs the conversion once
		// per baseline.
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
				// No issued time marks a module baseline. Its time comes from module baseline
				// metadata keyed by the front-side URL, a slash, and the baseline URI. If no
				// metadata matches, the current time is used and a warning is logged.
				i.moduleBaseline = i.timestamp == null;
				if(i.timestamp == null){
					String buri = new StringBuilder(String.valueOf(Config.getInstance().getRDMFrontSideURL())).append("/").append(input.getUri()).toString();
					subTask(null, String.format(RRSNLS.getNLS(Messages.class).Finding_latest_modified_time_within_module_baseline__s___, buri));
					Model baselinemodel = RDFWriterUtil.deserializeModelFromUTF8Stream(input.getContent());
					i.module = getValue(getFirstResource(baselinemodel, baseline), module);
					MBLMeta meta = getBaselineMetadata().get(buri);
					if(meta != null){
						i.timestamp = meta.baselineLastModified;
						i.moduleMeta = meta;
						// When the module could not be read, its title is still null, so the
						// baseline's description is used in the snapshot title instead.
						if(meta.moduleTitle == null){
							meta.moduleTitle = i.baselineDescription;
						}
					}else{
						subTask(null, String.format(RRSNLS.getNLS(Messages.class).Could_not_find_modified_time__WARNING__Using_current_time_as_modified_time_of_baseline__));
						i.timestamp = new Timestamp(System.currentTimeMillis());
					}
					subTask(null, String.format(RRSNLS.getNLS(Messages.class).Last_modified_time_is__s_for__s, i.timestamp, buri));
				}
				return i;
			}

		}));
		// Multimaps.index builds an immutable grouping, which is why
		// performUpgradeToLocalVersioning copies each project's list before adding reviews.
		ListMultimap<String, BLInfo> prjBaselines = Multimaps.index(bsinfos, new Function<BLInfo, String>(){
			@Override
			public String apply(BLInfo input) {
				return input.projectURI;
			}
		});
		return prjBaselines;
	}

	/**
	 * Builds the cache on the first call in two bulk passes. The first pass reads every resource
	 * in the module-baselines storage area and keys its metadata by the baseline value. It also
	 * queues a read of the module each entry belongs to. The second pass sets moduleTitle on every
	 * entry of that module to "identifier: title", for example "12: Stakeholder needs". A missing
	 * identifier prints as "null", and a missing title prints as empty. Gone modules leave
	 * moduleTitle null.
	 */
	protected Map<String, MBLMeta> getBaselineMetadata() {
		if(moduleBaselineMetadata == null){
			subTask(null, RRSNLS.getNLS(Messages.class).Retrieving_baseline_metadata___);
			ImmutableMap.Builder<String, MBLMeta> builder = ImmutableMap.builder();
			Multimap<String, MBLMeta> multimap = ArrayListMultimap.<String, MBLMeta>create();
			StorageParams params = new StorageParams();
			params.setStorageArea(Service.ModuleBaselines.getNamespace());
			URIList uris = (URIList) IStorageService.ITERATE.create(params).execute().getAdapter(URIList.class);
			List<IServiceRequest> retrieves = Lists.newArrayList();
			for(ParsedURI u: uris){
				StorageParams get = new StorageParams();
				get.setURI(u);
				retrieves.add(IStorageService.RETRIEVE.create(get));
			}
			List<IServiceExchange> bulk = CoreServices.bulk(new CoreParams(), retrieves);
			retrieves = Lists.newArrayList();
			for(IServiceExchange x: bulk){
				IServiceResponse response = x.getResponse();
				Model m = (Model) response.getAdapter(Model.class);
				if(m != null){
					Resource r = getMainResource(m);
					String baseline = getValue(r, jfsBaseline);
					String mbaseline = getValue(r, RRMBaselineMetadata.module);
					MBLMeta meta = new MBLMeta();
					meta.moduleUniqueId = Strings.nullToEmpty(getValue(r, RRMBaselineMetadata.uniqueId));
					meta.baselineDescription = Strings.nullToEmpty(getValue(r, RRMBaselineMetadata.description));
					meta.baselineTitle = Strings.nullToEmpty(getValue(r, RRMBaselineMetadata.title));
					if(response.getLastModifiedTimestamp() != null){
						meta.baselineLastModified = response.getLastModifiedTimestamp();
					}
					// ImmutableMap.Builder rejects duplicate keys at build time, so each metadata
					// resource must name a distinct baseline.
					builder.put(baseline, meta);
					// Several baselines can share a module, so the module URI maps to all of their
					// entries and each gets the same title.
					multimap.put(mbaseline, meta);
					retrieves.add(IStorageService.RETRIEVE.create(new StorageParams().setURI(mbaseline)));
				}

			}

			bulk = CoreServices.bulk(new CoreParams(), retrieves);
			for(IServiceExchange x: bulk){
				try {
					IServiceResponse response = x.getResponse();
					Model m = (Model) response.getAdapter(Model.class);
					if(m != null){
						Resource r = getMainResource(m);
						Collection<MBLMeta> meta = multimap.get(response.getServerPathURI());
						for(MBLMeta mblMeta: meta){
							mblMeta.moduleTitle = new StringBuilder(String.valueOf(getValue(r, identifier))).append(": ").append(Strings.nullToEmpty(getValue(r, title))).toString();
						}
					}
				}catch (GoneException e) {
					//deleted module
				}
			}

			subTask(null, RRSNLS.getNLS(Messages.class).___done);
			moduleBaselineMetadata = builder.build();
		}
		return moduleBaselineMetadata;
	}

	/**
	 * Looks up the ADMIN user as a contributor; a lookup failure is rethrown unchecked.
	 */
	private IContributorHandle getAdminContributorHandle() {
		try {
			String uri = contributorService.getURIForUserId("ADMIN");
			return contributorService.getContributorForURI(uri);
		} catch (TeamRepositoryException e) {
			throw Throwables.propagate(e);
		}
	}

	private List<IJAFProjectArea> getProjects() throws Exception {
		return projectAreaService.getProjectAreas();
	}

	/**
	 * Lists every active resource of the project in each versioned service's storage area.
	 * Comment-number and review comment-number URIs are left out. Each remaining URI is then
	 * checked in bulk for its last-modified time and user. The result is keyed by the revisioned
	 * URI from each response. The handler also swaps each of the project's review comment concept
	 * URIs for its revisioned URI in the shared multimap.
	 */
	private Map<ParsedURI,VersionMetadata> retrieveHeadRevisions(IProgressMonitor monitor, final IJAFProjectArea projectArea) {
		// Two units: one spread over the storage areas and one for the bulk check.
		SubMonitor sub = SubMonitor.convert(monitor, 2); // SM4 = 2
		SubMonitor child = sub.newChild(1);
		child.beginTask("", VersionedService.values().length); // SM5 = VersionedService.values().length
		final Collection<ParsedURI> reviewCommentsList = reviewComments.get(projectArea.getUrl());
		final Collection<ParsedURI> reviewCommentNumbers = reviewCommentsNumbers.get(projectArea.getUrl());
		final Collection<ParsedURI> commentNumbers = commentsNumbers.get(projectArea.getUrl());
		List<ParsedURI> headConceptURIs = Lists.newArrayList();
		for(VersionedService versionedService: VersionedService.values()){
			Service service = Service.forLiteral(versionedService.name());
			String storageArea = service.getNamespace();
			StorageParams itr = new StorageParams();
			itr.setProjectContext(projectArea.getUrl());
			itr.setStorageArea(storageArea);
			subTask(child, String.format(RRSNLS.getNLS(Messages.class).Retrieving_all_active_resource_URIs_from__s, storageArea));
			URIList list = (URIList) IStorageService.ITERATE.create(itr).execute().getAdapter(URIList.class);
			Iterables.addAll(headConceptURIs, Iterables.filter(list, new Predicate<ParsedURI>(){

				@Override
				public boolean apply(ParsedURI input) {
					if(reviewCommentNumbers.contains(input) || commentNumbers.contains(input)){
						return false;
					}
					return true;
				}

			}));

			subTask(child, String.format(RRSNLS.getNLS(Messages.class).Found__s_URIs, list.size()));
			child.worked(1); // SM5 = 1
		}
		subTask(child, String.format(RRSNLS.getNLS(Messages.class).Retrieving_revision_information_for__s_active_URIs, headConceptURIs.size()));
		List<IServiceRequest> heads = Lists.newArrayList();
		for(ParsedURI headVersion: headConceptURIs){
			StorageParams p = new StorageParams();
			p.setURI(headVersion);
			heads.add(IStorageService.CHECK.create(p));
		}
		final ImmutableMap.Builder<ParsedURI, VersionMetadata> builder = ImmutableMap.builder();
		CoreServices.bulk(new CoreParams(), heads, new ServiceExchangeHandler() {

			@SuppressWarnings("synthetic-access")
			@Override
			public void handleExchange(IServiceExchange x) {
				final VersionMetadata v = new VersionMetadata(x.getResponse().getLastModifiedTimestamp(), x.getResponse().getLastModifiedUserHandle());
				final ParsedURI uri = parse(x.getResponse().getURI());
				// The builder and the review comment collection are both guarded by locks because
				// the handler writes to them from the bulk call.
				synchronized (builder) {
					builder.put(uri, v);
				}
				synchronized (UpgradeToLocalVersioning.this.reviewComments) {
					// Only URIs that were already in the collection are replaced, so the
					// collection's size stays the same.
					if(reviewCommentsList.remove(parse(x.getResponse().getServerPathURI()))){
						reviewCommentsList.add(uri);
					}
				}

			}
		});
		sub.worked(1); // SM4 = 1
		return builder.build();

	}

	/**
	 * Mutable state for one project's replay, passed to handleBaseline and processDelta and
	 * updated between points.
	 */
	public static class MigrationParameters {
		public BLInfo blinfo;
		public BLInfo lastBaseline;
		public List<ParsedURI> lastBaselineURIs = Lists.newArrayList();
		public IJAFProjectArea projectArea;
		public String configurationWorkspace;
		public Map<ParsedURI, VersionMetadata> headConceptURIs;
		/**
		 * Emptied by processDelta after its first use, so comment-number mappings go only into the
		 * first change set.
		 */
		public Collection<ParsedURI> commentNumberUris;

		public MigrationParameters(IJAFProjectArea projectArea, String configurationWorkspace, Map<ParsedURI, VersionMetadata> headConceptURIs, Collection<ParsedURI> commentNumberUris) {
			this.lastBaselineURIs = Lists.newArrayList();
			this.commentNumberUris = commentNumberUris;
			this.projectArea = projectArea;
			this.configurationWorkspace = configurationWorkspace;
			this.headConceptURIs = headConceptURIs;
		}

	}

	/**
	 * Replays one point. Reviews and module baselines are captured from a point-in-time baseline
	 * creation document, queried by issued time and project. Stored baselines use their stored
	 * content. The resource URIs are filtered to versioned storage areas, rewritten to front-side
	 * URIs, sorted, diffed against the previous point and turned into version resources and
	 * mappings. A titled historical baseline of the stream follows. A review gets the snapshot as
	 * its configuration in a deferred update. Any other point's snapshot is archived.
	 */
	private HandledBaselineResponse handleBaseline(IProgressMonitor monitor, MigrationParameters parameterObject) {

		SubMonitor mon = SubMonitor.convert(monitor);
		// 70 units for processing the delta and 30 for creating the snapshot.
		mon.beginTask("", 100); // SM5 = 100 (70 for processDelta + 30 for createSnapshotConfiguration)
		InputStream baselineContent = null;
		String time;

		if(parameterObject.blinfo.review != null){
			String title = getValue(getFirstResource(parameterObject.blinfo.review, reviewClass), DCTerms.title);
			time = formatTimeXSD(parameterObject.blinfo.timestamp);
			subTask(monitor, String.format(RRSNLS.getNLS(Messages.class).Gathering_revisions_for_review___s__at_time___s_, title, time));
		}else if(parameterObject.blinfo.moduleBaseline){
			String title = parameterObject.blinfo.moduleMeta != null ? getModuleBaselineTitle(parameterObject) : parameterObject.blinfo.baselineTitle;
			time = formatTimeXSD(parameterObject.blinfo.timestamp);
			subTask(monitor, String.format(RRSNLS.getNLS(Messages.class).Gathering_revisions_for_module_baseline___s__at_time___s_, title, time));
		}
		else{
			time = null;
			IBaseline baseline;
			try {
				baseline = baselineService.fetchBaseline(parameterObject.blinfo.baselineName);
			} catch (JfsException e) {
				throw Throwables.propagate(e);
			}
			baselineContent = baseline.getContent();
		}

		if(time != null){
			// The temporary request is only used to get a creation document for the point in time;
			// its content is then parsed the same way as a stored baseline's content.
			BaselineRequest br = new BaselineRequest("Temporary_baseline");
			br.setContextUri(parameterObject.projectArea.getUrl());
			br.setQuery(String.format("dc:issued =\"%s\" and jazz:resourceContext = <%s>", time, parameterObject.projectArea.getUrl()));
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


		if(time != null){
			subTask(monitor, String.format(RRSNLS.getNLS(Messages.class).Found__s_resources_at_point_in_time___s, size(parsed), time));
		}else{
			subTask(monitor, String.format(RRSNLS.getNLS(Messages.class).Found__s_resources_in_baseline___s_, size(parsed), parameterObject.blinfo.baselineTitle));

		}

		// Both steps are lazy views; they run once when the result is copied into the list below.
		parsed = filterNonVersionableURIs(parsed);
		parsed = transformToFrontsideURIS(parsed);

		subTask(monitor, String.format(RRSNLS.getNLS(Messages.class).Sorting_versionable_uris___));
		List<ParsedURI> uris = Lists.newArrayList(parsed);
		// Dropping the view before sorting lets its source be released while the sorted copy is
		// used.
		parsed = null;
		forkpool.invoke(new ParallelQuickSort(uris));
		subTask(null, String.format(RRSNLS.getNLS(Messages.class)._____s_sorted, uris.size()));


		if(parameterObject.blinfo.review != null){
			// Only logs a warning and never changes the review.
			warnIfMismatch(uris, parameterObject.blinfo.review);
		}

		subTask(monitor, String.format(RRSNLS.getNLS(Messages.class).Creating_uri_delta___));
		URIUtil.URIDelta revisionDelta = URIUtil.createDelta(parameterObject.lastBaselineURIs, uris);
		subTask(monitor, String.format(RRSNLS.getNLS(Messages.class).___created_uri_delta));
		subTask(monitor, String.format(RRSNLS.getNLS(Messages.class).Creating_resource_delta___));
		ResourceDelta resourceDelta = findResourceDelta(parameterObject.lastBaselineURIs, revisionDelta);
		subTask(monitor, String.format(RRSNLS.getNLS(Messages.class).___created_resource_delta));
		processDelta(mon.newChild(70), parameterObject, resourceDelta, false); // SM5 = 70

		String configTitle;
		String configDesc;
		// Module baselines get a title built from their module metadata, plain baselines keep
		// their own title, and reviews get a localized title built from the review title. Each
		// title is made unique for the project before the snapshot is created.
		if(parameterObject.blinfo.review == null){
			if(parameterObject.blinfo.moduleMeta != null){
				configTitle = getModuleBaselineTitle(parameterObject);
				configTitle = createUniqueBaselineName(parameterObject.projectArea, configTitle);
				configDesc = parameterObject.blinfo.moduleMeta.baselineDescription;
			}else{
				configTitle = createUniqueBaselineName(parameterObject.projectArea, parameterObject.blinfo.baselineTitle);
				configDesc = parameterObject.blinfo.baselineDescription;
			}
		}else{
			Resource reviewr = getFirstResource(parameterObject.blinfo.review, reviewClass);
			String reviewTitle = getValue(reviewr, DCTerms.title);
			String baseTitle = String.format(RRSNLS.getNLS(Messages.class).review_s, reviewTitle);
			configDesc = "";
			configTitle = createUniqueBaselineName(parameterObject.projectArea, baseTitle);
		}

		String snapshot = createSnapshotConfiguration(mon.newChild(30), parameterObject.configurationWorkspace, parameterObject.blinfo, configTitle, configDesc, false); // SM5 = 30
		HandledBaselineResponse response = new HandledBaselineResponse();
		if(parameterObject.blinfo.review != null){
			Resource reviewr = getFirstResource(parameterObject.blinfo.review, reviewClass);
			Model model = reviewr.getModel();
			String state = getValue(reviewr, reviewStatus);
			// All four accepted states set the snapshot as the review's configuration. Any other
			// state throws, which can only happen if a review left these states after it was
			// queried.
			if(STARTED.equals(state) || COMPLETE.equals(state)){
				setValue(reviewr, configuration, snapshot, false);
			}else if(FINALIZED.equals(state)){
				setValue(reviewr, configuration, snapshot, false);
			}else if(PAUSED.equals(state)){
				setValue(reviewr, configuration, snapshot, false);
			}else{
				throw new UnsupportedOperationException("Unexpected review state: " + state);
			}
			// The old review baseline value is removed once the configuration points at the
			// snapshot.
			clearValue(reviewr, reviewBaseline);
			updateArtifactsInReview(reviewr.getModel());
			StorageParams p = new StorageParams();
			p.setURI(parameterObject.blinfo.reviewURI);
			p.setModel(model);
			p.setContentType(HttpContentTypes.RRCReview.getMimeType());
			p.setProjectContext(parameterObject.projectArea.getUrl());
			p.setRevisionOverride(parameterObject.blinfo.reviewRevision);
			p.setModifiedOverride(parameterObject.blinfo.reviewModified);
			p.setContributorOverride(parameterObject.blinfo.reviewContributor);
			// Kept as a request so that migrateProject can send all review rewrites in one bulk
			// call inside import mode.
			response.updateReview = IStorageService.UPDATE.create(p);
		}else{
			ILocalConfigurationManagementService config = (ILocalConfigurationManagementService) ServiceManager.getService(this, ILocalConfigurationManagementService.class);
			try {
				config.archiveConfiguration(snapshot);
			} catch (TeamRepositoryException e) {
				Throwables.propagate(e);
			}
		}
		// Read-only so that the next point's diff and findResourceDelta cannot change it.
		response.lastBaselineURIs = Collections.unmodifiableList(uris);
		return response;
	}

	/**
	 * Asks the configuration cache service for a unique name. Each InternalServerErrorException
	 * halves the name's length and retries, and the eleventh failure is rethrown. A 40-character
	 * name becomes 20, 10, 5, 2 and 1 characters, and then stays empty for the remaining attempts.
	 */
	private String createUniqueBaselineName(IJAFProjectArea projectArea, String baselineName) {
		int retryCount = 0;
		do{
			try{
				return configCacheService.createUniqueBaselineName(projectArea.getUrl(), baselineName);
			}catch(InternalServerErrorException e){
				if(((++retryCount) > 10)){
					throw e;
				}
				baselineName = baselineName.substring(0, baselineName.length()/2);
			}
		}while(true);
	}

	/**
	 * Compares the review's artifact list with the point-in-time resources under the Resources
	 * fronting service. Both lists are sorted before URIUtil.createDelta, and the warning is
	 * logged when the delta has added entries. The warning message is the only effect.
	 */
	private void warnIfMismatch(List<ParsedURI> uris, Model review) {
		List<ParsedURI> artifactsList = Lists.newArrayList(parseURIs(getValues(review, artifact)));
		subTask(null, String.format(RRSNLS.getNLS(Messages.class).Sorting_review_artifacts___));
		forkpool.invoke(new ParallelQuickSort(artifactsList));
		subTask(null, String.format(RRSNLS.getNLS(Messages.class)._____s_sorted, artifactsList.size()));

		ImmutableList<ParsedURI> justArtifacts = ImmutableList.<ParsedURI>builder().addAll(Iterables.filter(uris, new Predicate<ParsedURI>(){

			// Built once per predicate instance; resources match by string prefix of this fronting
			// service URL.
			final String resourceURI = parse(Service.Resources.getServiceURI().getFrontingServiceUrl()).toString();
			@Override
			public boolean apply(ParsedURI input) {
				String inputPath = input.toString();
				return inputPath.startsWith(resourceURI);
			}

		})).build();
		subTask(null, String.format(RRSNLS.getNLS(Messages.class).Creating_uri_delta___));
		URIUtil.URIDelta createDelta = URIUtil.createDelta(justArtifacts, artifactsList);
		subTask(null, String.format(RRSNLS.getNLS(Messages.class).___created_uri_delta));
		if(!createDelta.added.isEmpty()){
			subTask(null, RRSNLS.getNLS(Messages.class).When_converting_list_of_artifacts_in);
		}
	}

	/**
	 * The module title, baseline title and module unique id are each shown as empty when null.
	 */
	private String getModuleBaselineTitle(MigrationParameters parameterObject) {
		return String.format(RRSNLS.getNLS(Messages.class)._Module_baseline____s_____s____s, Strings.nullToEmpty(parameterObject.blinfo.moduleMeta.moduleTitle), Strings.nullToEmpty(parameterObject.blinfo.moduleMeta.baselineTitle), Strings.nullToEmpty(parameterObject.blinfo.moduleMeta.moduleUniqueId));
	}

	/**
	 * Replaces the object of every artifact and artifactId statement with the base URI from
	 * ParsedURI.getBaseUri. Resources become resources and literals stay literals. Both statement
	 * lists are materialized with toList first, because changing a statement's object while
	 * iterating the model directly would disturb the iteration.
	 */
	private void updateArtifactsInReview(Model model) {
		List<Statement> artifactIds = model.listStatements(null, artifactId, (RDFNode)null).toList();
		List<Statement> artifact =  model.listStatements(null, RRMReviews.artifact, (RDFNode)null).toList();

		for(Statement statement : Iterables.concat(artifactIds, artifact)){
			RDFNode node = statement.getObject();
			if(node.isResource()){
				ParsedURI uri = parse (node.asResource().getURI());
				Resource changed = model.createResource(uri.getBaseUri().toString());
				statement.changeObject(changed);
			}else if(node.isLiteral()){
				ParsedURI uri = parse (statement.getLiteral().toString());
				statement.changeObject(uri.getBaseUri().toString());
			}
		}
	}

	/**
	 * Handles one delta in two steps. syncVersionResources creates the version resources, and
	 * createMappings records them in a change set. For a live delta the title is the current-data
	 * text, the time is now and the creator is ADMIN. For a review the title is the localized
	 * review title, and otherwise it is the baseline title.
	 */
	private void processDelta(IProgressMonitor monitor, MigrationParameters params, ResourceDelta resourceDelta, boolean isLive) {
		SubMonitor mon = SubMonitor.convert(monitor);
		mon.beginTask("", 2); // SM6 = 2
		String baselineTitle;
		if(isLive){
			baselineTitle = RRSNLS.getNLS(Messages.class).Current_data_in_default_configuration;
		}else{
			if(params.blinfo.review != null){
				Resource reviewr = getFirstResource(params.blinfo.review, reviewClass);
				String reviewTitle = getValue(reviewr, DCTerms.title);
				baselineTitle = String.format(RRSNLS.getNLS(Messages.class)._Review___s_, reviewTitle);
			}else{
				baselineTitle = params.blinfo.baselineTitle;
			}

		}
		Map<String,VersionMetadata> versionToMetadata = syncVersionResources(mon.newChild(1), baselineTitle, params.headConceptURIs, params.configurationWorkspace, resourceDelta, params.projectArea.getUrl());  // SM6 = 1
		// blinfo is null only for the final live delta in migrateProject, so isLive and a null
		// blinfo go together.
		Timestamp timestamp = params.blinfo == null ? new Timestamp(System.currentTimeMillis()) : params.blinfo.timestamp;
		IContributorHandle creatorHandle = isLive ? getAdminContributorHandle() : params.blinfo.creator;
		createMappings(mon.newChild(1), timestamp, params.configurationWorkspace, resourceDelta, params.headConceptURIs, params.commentNumberUris, baselineTitle, creatorHandle, versionToMetadata, isLive, params.projectArea); // SM6 = 1
		// After the first call, later calls for the same project get an empty list, so comment
		// numbers are never mapped twice.
		params.commentNumberUris = Collections.emptyList();
	}

	/**
	 * Pairs the raw added and removed URIs by concept, meaning the path of the base URI. For
	 * example, removed A?revision=3 with added A?revision=5 becomes one update from 3 to 5. An
	 * added B with no match stays added, and a removed C with no match stays removed.
	 * Maps.uniqueIndex throws if one list holds two URIs of the same concept.
	 */
	private ResourceDelta findResourceDelta(List<ParsedURI> lastBaselineURIs, URIUtil.URIDelta revisionDelta) {
		ImmutableList.Builder<ParsedURI> addedResources = ImmutableList.builder();
		ImmutableList.Builder<URIUpdate> updatedResources = ImmutableList.builder();
		ImmutableList.Builder<ParsedURI> removedResources = ImmutableList.builder();
		Map<String, ParsedURI> conceptToRemoval = Maps.uniqueIndex(revisionDelta.removed, new Function<ParsedURI, String>(){

			@Override
			public String apply(ParsedURI input) {
				return input.getBaseUri().toPath().toString();
			}

		});
		Map<String, ParsedURI> conceptToAdds = Maps.uniqueIndex(revisionDelta.added, new Function<ParsedURI, String>(){

			@Override
			public String apply(ParsedURI input) {
				return input.getBaseUri().toPath().toString();
			}

		});
		// Matched removals are taken out of this copy so that only unpaired removals are left to
		// classify.
		List<ParsedURI> removeCopy = Lists.newArrayList(revisionDelta.removed);
		for(ParsedURI uri: revisionDelta.added){
			String concept = uri.getBaseUri().toPath().toString();
			ParsedURI removedURI = conceptToRemoval.get(concept);
			if(removedURI == null){
				addedResources.add(uri);
			}else{
				URIUpdate update = new URIUpdate();
				update.from = removedURI;
				update.to = uri;
				updatedResources.add(update);
				removeCopy.remove(removedURI);
			}
		}
		for(ParsedURI uri: removeCopy){
			String concept = uri.getBaseUri().toPath().toString();
			ParsedURI addedURI = conceptToAdds.get(concept);
			if(addedURI == null){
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
	 * Creates a historical baseline of the stream, dated and attributed from the point being
	 * replayed, under a title made unique within the stream's component. A TeamRepositoryException
	 * leaves the result null.
	 */
	private String createSnapshotConfiguration(IProgressMonitor monitor, String parentConfigurationURI, BLInfo bsinfo, String configTitle, String configDescription, boolean initiallyArchived) {
		SubMonitor mon = SubMonitor.convert(monitor);
		mon.beginTask("", 1); // SM7 = 1
		String snapshotConfigurationURL = null;
		try{
			String uniqueTitle = makeUniqueBaseline(configTitle, parentConfigurationURI);
			subTask(mon, String.format(RRSNLS.getNLS(Messages.class).Creating_CM_Baseline___s______s____, uniqueTitle, configDescription));
			snapshotConfigurationURL = localConfigService.createHistoricalBaseline(parentConfigurationURI, uniqueTitle, configDescription, bsinfo.timestamp, bsinfo.creator, initiallyArchived);
			subTask(mon, String.format(RRSNLS.getNLS(Messages.class).___created_baseline));
		}catch (TeamRepositoryException e) {
			Throwables.propagate(e);
		}
		mon.worked(1); // SM7 = 1
		return snapshotConfigurationURL;
	}

	/**
	 * Appends or increments a trailing counter until the component accepts the title. Trace:
	 * "Plan" is taken, so "Plan (1)"; that is taken, so the trailing "(1)" is replaced and "Plan
	 * (2)" follows. A counter too large for an int fails to parse, and " (1)" is appended after it
	 * instead.
	 */
	private String makeUniqueBaseline(String title, String parentConfigurationURI) {
		String uniqueTitle = title;
		// p captures the trailing number in group 2 to read it. n matches only the trailing "(k)"
		// with optional spaces, so only that part is replaced.
		Pattern p = Pattern.compile(".*(\\((\\d+)\\)\\s*$)");
		Pattern n = Pattern.compile("(\\(\\d+\\)\\s*$)");
		try {
			while(!localConfigService.isBaselineNameUnique(uniqueTitle, localConfigService.getComponent(parentConfigurationURI))){
				Matcher m = p.matcher(uniqueTitle);
				if(m.find()){
					String i = m.group(2);
					Integer nextInt = Ints.tryParse(i);
					if(nextInt == null){
						uniqueTitle = new StringBuilder(String.valueOf(uniqueTitle)).append(" (1)").toString();
					}else{
						nextInt++;
						m = n.matcher(uniqueTitle);
						StringBuffer b = new StringBuffer();
						while (m.find()) {
							m.appendReplacement(b, Matcher.quoteReplacement(new StringBuilder("(").append(nextInt).append(")").toString()));
						}
						m.appendTail(b);
						uniqueTitle = b.toString();
					}
				}else{
					uniqueTitle = new StringBuilder(String.valueOf(uniqueTitle)).append(" (1)").toString();
				}
			}
		} catch (TeamRepositoryException e) {
			throw Throwables.propagate(e);
		}
		return uniqueTitle;
	}

	/**
	 * Builds one MigrationVersionInfo per front-side concept. Added and updated versions become
	 * live mappings, review comments excluded. Removed concepts become deleted entries with empty
	 * version strings, dated from their last revision. Comment numbers become live mappings. Since
	 * all three go into one map keyed by concept, a later entry for the same concept replaces an
	 * earlier one. The map is applied to the stream in change-set batches of at most 5000
	 * concepts.
	 */
	private void createMappings(IProgressMonitor monitor, final Timestamp timestamp, final String defaultWorkspace, ResourceDelta delta, Map<ParsedURI, VersionMetadata> headConceptURIs, final Collection<ParsedURI> commentNumberURIs, final String baselineTitle, final IContributorHandle creatorHandle, Map<String, VersionMetadata> versionToVersionMetadata, final boolean isLive, final IJAFProjectArea pArea) {
		final SubMonitor mon = SubMonitor.convert(monitor);
		mon.beginTask("", 1); // SM8 = 1
		subTask(monitor, String.format(RRSNLS.getNLS(Messages.class).resource_delta_has_s, delta.size(), pArea.getName()));
		subTask(mon, String.format(RRSNLS.getNLS(Messages.class).Creating_mappings___));

		List<ParsedURI> newVersions = Lists.newArrayList(delta.addedResources);
		Collection<ParsedURI> updateVersions = Collections2.transform(delta.updatedResources, new Function<URIUpdate, ParsedURI>(){

			@Override
			public ParsedURI apply(URIUpdate input) {
				return input.to;
			}

		});
		newVersions.addAll(updateVersions);
		// Counts the review comments dropped from the new versions, for the progress message only.
		int removedComments = newVersions.size();
		newVersions = Lists.newArrayList(Iterables.filter(newVersions, new Predicate<ParsedURI>(){
			Collection<ParsedURI> uris = reviewComments.get(pArea.getUrl());
			@Override
			public boolean apply(ParsedURI input) {
				return !uris.contains(input);
			}

		}));

		removedComments -= newVersions.size();

		subTask(monitor, String.format(RRSNLS.getNLS(Messages.class).creating_s_mappings, (newVersions.size() + delta.removedResources.size() + commentNumberURIs.size()), commentNumberURIs.size(), newVersions.size(), delta.removedResources.size(), removedComments));

		// CHECK metadata for updated versions and comment numbers, used when syncVersionResources
		// produced no entry for a version.
		Map<String, VersionMetadata> updateMetadata = getMetadata(updateVersions, commentNumberURIs);

		List<ParsedURI> removed = Lists.newArrayList(delta.removedResources);
		final Map<String, MigrationVersionInfo> versionAdditions = Maps.newConcurrentMap();

		for (ParsedURI uri : newVersions) {
			ParsedURI headRevisionUri = null;
			// Head URIs are keyed revisioned, so a head match keeps the revisioned URI for the
			// fallback lookup and continues with its base URI.
			if (headConceptURIs.containsKey(uri)) {
				headRevisionUri = uri;
				uri = uri.getBaseUri();
			} else {
				headRevisionUri = uri;
			}

			String frontSideConcept = serviceInfoRegistry.getResourceMapping(uri.getBaseUri().toString()).getRRSFrontingResourceUrl();
			String revision = uri.getFirstParamValue("revision");
			String frontSideVersion;
			if (revision == null) {
				frontSideVersion = frontSideConcept;
			} else {

				// A revision is written into the path as "**" plus the revision before asking for
				// the revisioned fronting URL, matching the keys getVersionUri produces.
				ParsedURI newURI = uri.getBaseUri().setPath(new StringBuilder(uri.toPath().toString()).append("**").append(revision).toString());
				frontSideVersion = serviceInfoRegistry.getResourceMapping(newURI.toString()).getRRSFrontingResourceUrlRevisionedUrl();
			}
			VersionMetadata meta = versionToVersionMetadata.get(frontSideVersion);
			if (meta == null) {
				meta = updateMetadata.get(frontSideVersion);
			}
			// Last fallback: the metadata key is built from the head URI's own revision.
			if (meta == null) {
				String headRevision = headRevisionUri.getFirstParamValue("revision");
				ParsedURI newURI = uri.getBaseUri().setPath(new StringBuilder(headRevisionUri.toPath().toString()).append("**").append(headRevision).toString());
				String key = serviceInfoRegistry.getResourceMapping(newURI.toString()).getRRSFrontingResourceUrlRevisionedUrl();
				meta = versionToVersionMetadata.get(key);
				if (meta == null) {
					meta = updateMetadata.get(key);
				}
			}
			Timestamp creationTime = meta.created;
			IContributorHandle creator = meta.creator;

			String storageVersion = serviceInfoRegistry.getResourceMapping(frontSideVersion).getJFSStorageAreaResourceUrl();

			// The final two flags are false for every live mapping; removed concepts below set the
			// first of them to true.
			versionAdditions.put(frontSideConcept, new MigrationVersionInfo(frontSideVersion, storageVersion, creationTime, creator, false, false));
		}

		List<IServiceRequest> retRemoved = Lists.newArrayList();
		for(ParsedURI uri: removed){
			StorageParams p = new StorageParams();
			p.setURI(uri);
			p.setFetchLastRevision(true);
			retRemoved.add(IStorageService.RETRIEVE.create(p));
		}
		CoreServices.bulk(new CoreParams(), retRemoved, new ServiceExchangeHandler(){

			@SuppressWarnings("synthetic-access")
			@Override
			public void handleExchange(IServiceExchange exchange) {
				// Each removed resource is read with its last revision, so the deleted entry
				// carries that revision's time and user.
				String frontSideConcept = serviceInfoRegistry.getResourceMapping(exchange.getResponse().getServerPathURI()).getRRSFrontingResourceUrl();
				versionAdditions.put(frontSideConcept, new MigrationVersionInfo("", "", exchange.getResponse().getLastModifiedTimestamp(), exchange.getResponse().getLastModifiedUserHandle(), true, false));
			}

		});

		// Comment numbers are mapped by concept with no revision; their metadata comes from
		// getMetadata, keyed by the server path.
		for(ParsedURI uri: commentNumberURIs){
			String frontSideConcept = serviceInfoRegistry.getResourceMapping(uri.getBaseUri().toString()).getRRSFrontingResourceUrl();
			String frontSideVersion = frontSideConcept;

			VersionMetadata meta = versionToVersionMetadata.get(frontSideVersion);
			if (meta == null) {
				meta = updateMetadata.get(frontSideVersion);
			}
			Timestamp creationTime = meta.created;
			IContributorHandle creator = meta.creator;

			String storageVersion = serviceInfoRegistry.getResourceMapping(frontSideVersion).getJFSStorageAreaResourceUrl();



			versionAdditions.put(frontSideConcept, new MigrationVersionInfo(frontSideVersion, storageVersion, creationTime, creator, false, false));
		}

		if(DEBUG){
			String cstitle = "";
			if(isLive){
				cstitle = RRSNLS.getNLS(Messages.class).ChangeSet_for_active_resources_;
			}else{
				cstitle = String.format(RRSNLS.getNLS(Messages.class).ChangeSet_for__s_s, baselineTitle, "");
			}
			System.out.println(String.format("Data for %s changeset",cstitle));
			List<Entry<String, MigrationVersionInfo>> sorted = Ordering.natural().onResultOf(new Function<Entry<String,MigrationVersionInfo>, String>(){

				@Override
				public String apply(Entry<String, MigrationVersionInfo> input) {
					return input.getKey();
				}

			}).sortedCopy(versionAdditions.entrySet());
			for(Entry<String, MigrationVersionInfo> e: sorted){
				String concept = e.getKey();
				MigrationVersionInfo i = e.getValue();
				String user;
				try {
					user = contributorService.getURIForContributor(i.getCreator());
				} catch (TeamRepositoryException e1) {
					user = "";
				}
				System.out.println(String.format("%s - %s (Deleted: %s, Creator %s, Time %s)", concept, i.getVersion(), i.isDeleted(), user, i.getCreationTime()));
			}
		}

		List<String> keys = Lists.newArrayList(versionAdditions.keySet());
		// Batch rule: 12000 concepts give three batches of 5000, 5000 and 2000, titled with
		// suffixes " 1/3", " 2/3" and " 3/3". A single batch gets no suffix.
		List<List<String>> partitions = Lists.partition(keys, 5000);
		subTask(mon, String.format(RRSNLS.getNLS(Messages.class).Using__s_partitions___, partitions.size()));
		List<Callable<Object>> bulkUpdater = Lists.newArrayList();
		// Each batch copies only its own concepts out of the shared concurrent map and applies
		// them to the stream as one titled change set with the point's time and creator. Batches
		// read the map but never write to it, so they can run in parallel.
		class BulkUpdateMappings implements Callable<Object>{
			private final Set<String> partition;
			private final String suffix;

			@SuppressWarnings("synthetic-access")
			public BulkUpdateMappings(Set<String> newHashSet, String suffix) {
				this.partition = newHashSet;
				this.suffix = suffix;
			}
			@SuppressWarnings("synthetic-access")
			@Override
			public Object call() {
				try {
					String cstitle;
					if(isLive){
						cstitle = String.format(RRSNLS.getNLS(Messages.class).ChangeSet_for_active_resources_, suffix);
					}else{
						cstitle = String.format(RRSNLS.getNLS(Messages.class).ChangeSet_for__s_s, baselineTitle, suffix);
					}
					Set<String> ignored = Sets.newHashSet();
					Set<String> internal = Sets.newHashSet();
					ConceptFilters filters = new ConceptFilters(ignored, internal);
					Map<String, MigrationVersionInfo> subset = Maps.newHashMap(Maps.filterKeys(versionAdditions, new Predicate<String>(){

						@Override
						public boolean apply(String input) {
							return partition.contains(input);
						}

					}));
					subTask(mon, String.format(RRSNLS.getNLS(Messages.class).Updating_stream_with_a_batch_of_mappings_of_size__s___, subset.size(), cstitle));
					Stopwatch t = Stopwatch.createStarted();
					localConfigService.updateConfigurationHistorical2(defaultWorkspace, cstitle, subset, filters, timestamp, creatorHandle);
					t.stop();
					long ms = t.elapsed(TimeUnit.MILLISECONDS);
					// Rates are float divisions, so 5000 mappings in 2000 ms give 2500 per second
					// and 0.4 ms per mapping. A 0 ms run gives an infinite rate instead of an
					// error.
					float mps = (subset.size() * 1f) / ((ms * 1f) / 1000);
					float mspm = (ms * 1f) / subset.size();
					subTask(mon, String.format(RRSNLS.getNLS(Messages.class).____updated_stream_in__s___s_mappings_per_second_or__sms_per_mapping_, ValueFormatter.formatNanos(t.elapsed(TimeUnit.NANOSECONDS)), mps, mspm));
				} catch (TeamRepositoryException e) {
					Throwables.propagate(e);
				}
				return null;
			}
		}

		for(int i = 0; i < partitions.size(); i++){
			Set<String> partition = Sets.newHashSet(partitions.get(i));
			final String suffix;
			if(partitions.size() > 1){
				suffix = new StringBuilder(" ").append(i + 1).append("/").append(partitions.size()).toString();
			}else{
				suffix = "";
			}
			bulkUpdater.add(new BulkUpdateMappings(partition, suffix));
		}

		Stopwatch total = Stopwatch.createStarted();
		if(!bulkUpdater.isEmpty()){
			// With threads set to 1, batches run one after another on the calling thread, and each
			// future is then read so that a failure is rethrown.
			if(bulkUpdater.size() == 1){
				// A single batch runs on the calling thread; its failure is rethrown.
				getUnchecked(MoreExecutors.sameThreadExecutor().submit(bulkUpdater.get(0)));
			}else if(threads == 1){
				List<Future<Object>> invokeAll = null;
				try {
					invokeAll = MoreExecutors.sameThreadExecutor().invokeAll(bulkUpdater);
				} catch (InterruptedException e) {
					Throwables.propagate(e);
				}
				if(invokeAll != null){
					for(Future<Object> future: invokeAll){
						getUnchecked(future);
					}
				}
			}else{
				// Batches run on the limited executor; the latch waits for all of them, then
				// their futures are read, so their failures are rethrown here.
				final CountDownLatch latch = new CountDownLatch(bulkUpdater.size());
				List<Future<Object>> futures = Lists.newArrayList();
				for(Callable<Object> callable: bulkUpdater){
					ListenableFuture<Object> f = defaultExecutor.submit(callable);
					futures.add(f);
					f.addListener(new Runnable(){

						@SuppressWarnings("synthetic-access")
						@Override
						public void run() {
							latch.countDown();
						}

					}, MoreExecutors.sameThreadExecutor());
				}
				awaitUninterruptibly(latch);
				for(Future<Object> future: futures){
					getUnchecked(future);
				}
			}
		}
		total.stop();
		// Skipped when there are no mappings, which avoids dividing by a zero count.
		if(!keys.isEmpty()){
			long ms = total.elapsed(TimeUnit.MILLISECONDS);
			float mps = (keys.size() * 1f) / ((ms * 1f) / 1000);
			float mspm = (ms * 1f) / keys.size();
			subTask(mon, String.format(RRSNLS.getNLS(Messages.class).Total_time_for_updating_stream_with__s_mappings_is__s___s_mappings_per_second__or__sms_per_mapping_, keys.size(), ValueFormatter.formatNanos(total.elapsed(TimeUnit.NANOSECONDS)), mps, mspm));
		}

		mon.worked(1); // SM8 = 1
	}

	/**
	 * Sends one bulk CHECK for updated versions and comment numbers. Each request is tagged with
	 * an identity token so the two kinds can be told apart in the results. Updated versions are
	 * keyed by their "**" version URI, and comment numbers by their server path. Both are stored
	 * as last-modified time and user. ImmutableMap.Builder throws on a key that appears twice.
	 */
	private Map<String, VersionMetadata> getMetadata(Iterable<ParsedURI> updateVersions, Iterable<ParsedURI> commentNumberURIs) {
		subTask(null, String.format(RRSNLS.getNLS(Messages.class).Gathering_revision_metadata___));
		ImmutableMap.Builder<String, VersionMetadata> metadata = ImmutableMap.builder();
		List<IServiceRequest> isrs = Lists.newArrayList();

		final Object value_UPDATE = new Object();
		final Object value_COMMENT = new Object();

		final String type = "type";

		for(ParsedURI uri: updateVersions){
			StorageParams p = new StorageParams();
			p.setURI(uri);
			p.setUserData(type, value_UPDATE);
			isrs.add(IStorageService.CHECK.create(p));
		}

		for(ParsedURI uri: commentNumberURIs){
			StorageParams p = new StorageParams();
			p.setURI(uri);
			p.setUserData(type, value_COMMENT);
			isrs.add(IStorageService.CHECK.create(p));
		}
		List<IServiceExchange> exchanges = CoreServices.bulk(new CoreParams(), isrs);
		for(IServiceExchange exchange: exchanges){
			// The check uses reference equality on purpose: each token is a fresh object that only
			// these requests carry.
			if(exchange.getRequest().getParameters().getUserData(type) == value_UPDATE){
				String versionURI = getVersionUri(exchange.getResponse().getURI());
				metadata.put(versionURI, new VersionMetadata(exchange.getResponse().getLastModifiedTimestamp(), exchange.getResponse().getLastModifiedUserHandle()));
			}else{
				String versionURI = exchange.getResponse().getServerPathURI();
				metadata.put(versionURI, new VersionMetadata(exchange.getResponse().getLastModifiedTimestamp(), exchange.getResponse().getLastModifiedUserHandle()));
			}

		}

		subTask(null, String.format(RRSNLS.getNLS(Messages.class).done));
		return metadata.build();
	}

	/**
	 * Turns a revisioned URI into the version key used across this class. The registry's
	 * revisioned fronting URL has "?revision=" replaced by "**", so ".../X?revision=4" becomes
	 * ".../X**4".
	 */
	private String getVersionUri(String revisionURI) {
		String versionURI = serviceInfoRegistry.getResourceMapping(revisionURI).getRRSFrontingResourceUrlRevisionedUrl();
		versionURI = versionURI.replace("?revision=", "**");
		return versionURI;
	}

	/**
	 * Creates version resources for the points whose content is no longer the head. These are the
	 * added URIs, the new side of each update and the project's review comments. URIs that are
	 * current head revisions are not created again and keep their head metadata. The rest are read
	 * in full, checked at their version URI, and created where that check fails. Each new version
	 * keeps the source's created, modified and user values. Returns metadata keyed by version URI
	 * for both kinds.
	 */
	private Map<String,VersionMetadata> syncVersionResources(IProgressMonitor monitor, String baselineTitle, Map<ParsedURI, VersionMetadata> headConceptURIs, String defaultWorkspace, ResourceDelta delta, String projectUrl) {

		subTask(monitor, String.format(RRSNLS.getNLS(Messages.class).Since_the_last_baseline__s____s_resources_are_new___s_resources_are_removed___s_resources_are_updated, baselineTitle, delta.addedResources.size(), delta.removedResources.size(), delta.updatedResources.size()));
		Set<ParsedURI> added = Sets.newHashSet(delta.addedResources);
		added.addAll(Collections2.transform(delta.updatedResources, new Function<URIUpdate, ParsedURI>(){

			@Override
			public ParsedURI apply(URIUpdate input) {
				return input.to;
			}

		}));
		added.addAll(reviewComments.get(projectUrl));
		int before = added.size();
		Set<ParsedURI> headMeta = Sets.newHashSet();
		// The loop runs over the smaller collection: head keys when the set is larger, otherwise
		// the set itself. Both ways move the same URIs into headMeta.
		if(added.size() > headConceptURIs.size()){
			Iterator<ParsedURI> i = headConceptURIs.keySet().iterator();
			while (i.hasNext()) {
				ParsedURI u = i.next();
				if(added.remove(u)){
					headMeta.add(u);
				}
			}

		}else{
			Iterator<ParsedURI> i = added.iterator();
			while (i.hasNext()) {
				ParsedURI u = i.next();
				if(headConceptURIs.containsKey(u)){
					i.remove();
					headMeta.add(u);
				}
			}
		}
		int after = before - added.size();
		subTask(monitor, String.format(RRSNLS.getNLS(Messages.class).Not_creating__s_versions_which_are_currently_active_in_head__Creating__s_versions___, after, added.size()));
		Collection<ParsedURI> removed = Collections.emptyList();
		subTask(null, String.format(RRSNLS.getNLS(Messages.class).Reading_revision_data___));
		List<IServiceRequest> retrieves = Lists.newArrayList();
		for(ParsedURI uri: added){
			StorageParams p = new StorageParams();
			p.setURI(uri);
			retrieves.add(IStorageService.RETRIEVE.create(p));
		}
		Collection<IServiceExchange> results = CoreServices.bulk(new CoreParams(), retrieves, false);
		subTask(null, String.format(RRSNLS.getNLS(Messages.class).Creating_new_version_resources___));
		retrieves = null;
		List<IServiceRequest> checks = Lists.newArrayList();
		ImmutableMap.Builder<String, VersionMetadata> newVersionToMetadata = ImmutableMap.builder();
		List<IServiceRequest> updates = Lists.newArrayList();
		for(IServiceExchange x: results){
			IServiceResponse response = x.getResponse();
			String versionURI = getVersionUri(response.getURI());
			checks.add(IStorageService.CHECK.create(new StorageParams().setURI(versionURI)));
			InputStream stream = (InputStream) response.getAdapter(InputStream.class);
			IServiceInfoRegistry serviceInfo = serviceInfoRegistry;
			IRRSResourceMapping mapping = serviceInfo.getResourceMapping(response.getServerPathURI());
			// Each version is created under the fronting service URL. The last path segment of its
			// version URI is its name, the concept and the stream are attached, it is not
			// versioned itself, and "*" is sent as its If-Match value.
			StorageParams create = new StorageParams();
			create.setStream(stream);
			create.setCreatedOverride(response.getCreatedTime());
			create.setCreatorOverride(response.getCreatedUser());
			create.setModifiedOverride(response.getLastModifiedTime());
			create.setContributorOverride(response.getLastModifiedUser());
			create.setConceptUri(response.getServerPathURI());
			create.setConfigurationUri(defaultWorkspace);
			create.setURI(mapping.getFrontingServiceUrl());
			create.setContentType(response.getContentType());
			create.setProjectContext(response.getProjectContext());
			ParsedURI u = URIUtil.parse(versionURI);
			create.setName(u.toPath().lastSegment());
			create.setUseOverrideParams(false);
			create.setDontVersion(true);
			create.setIfMatches("*");
			updates.add(IStorageService.CREATE.create(create));
			// The metadata entry is kept even when the CHECK below finds the version already
			// present, since mappings still need its time and creator.
			newVersionToMetadata.put(versionURI, new VersionMetadata(response.getLastModifiedTimestamp(), response.getLastModifiedUserHandle()));
		}

		Collection<IServiceExchange> checkResults = CoreServices.bulk(new CoreParams(), checks, false);
		for(IServiceExchange x: checkResults){
			try{
				IServiceResponse response = x.getResponse();
				// An existing version is recognised when its server path equals the create
				// request's URI plus name; that create is dropped so the version is not written
				// twice.
				if(response.getServerPathURI() != null){
					for(Iterator<IServiceRequest> iterator = updates.iterator(); iterator.hasNext();){
						StorageParams params = (StorageParams) iterator.next().getParameters();
						if(response.getServerPathURI().equals(params.getParsedURI().appendPath(params.getName()).toString())){
							iterator.remove();
						}
					}
				}
			}catch(NotFoundException e){
				//do nothing.  this is expected.
			}
		}

		for(ParsedURI uri: removed){
			StorageParams p = new StorageParams();
			p.setURI(uri);
			p.setDontVersion(true);
			updates.add(IStorageService.DELETE.create(p));
		}

		for(ParsedURI uri: headMeta){
			String versionURI = getVersionUri(uri.toString());
			newVersionToMetadata.put(versionURI, headConceptURIs.get(uri));
		}

		// Failures are logged by the error-reporting handler and do not stop the run.
		CoreServices.bulk(new CoreParams(), updates, getErrorReportingHandler());
		subTask(null, String.format(RRSNLS.getNLS(Messages.class).___done_creating_resources));
		return newVersionToMetadata.build();
	}

	/**
	 * Returns a lazy view that parses again on every access; warnIfMismatch copies it into a list
	 * once.
	 */
	private List<ParsedURI> parseURIs(List<String> values) {
		List<ParsedURI> uris = Lists.transform(values, new Function<String, ParsedURI>(){

			@Override
			public ParsedURI apply(String input) {
				return URIUtil.parse(input);
			}

		});
		return uris;
	}

	/**
	 * Keeps only URIs whose third path segment (index 2) is a versioned storage area; the result
	 * is a lazy view.
	 */
	private Iterable<ParsedURI> filterNonVersionableURIs(Iterable<ParsedURI> uris) {
		uris = Iterables.filter(uris, new Predicate<ParsedURI>() {

			@SuppressWarnings("synthetic-access")
			@Override
			public boolean apply(ParsedURI input) {
				return storageURIs.contains(input.toPath().segment(2));
			}
		});
		return uris;
	}

	/**
	 * Rewrites a storage URI onto the fronting side. The first three path segments are dropped,
	 * rmURI plus the fronting name for segment 2 is prepended, and all query parameters are kept.
	 * A path with segments a/b/store/x/y becomes rmURI/front/x/y, where front is the fronting name
	 * for store. The view is lazy and re-runs on each iteration.
	 */
	private Iterable<ParsedURI> transformToFrontsideURIS(Iterable<ParsedURI> uris) {
		uris = Iterables.transform(uris, new Function<ParsedURI, ParsedURI>() {

			@SuppressWarnings("synthetic-access")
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
