/*
 * Upgrades a repository whose history sits in stored baselines and formal reviews to local
 * configuration management, one project area at a time. For each project it reuses or creates a
 * component and a root stream. It then replays the project's baselines and formal reviews in
 * timestamp order: each becomes a sorted list of versioned resource URIs, which is diffed against
 * the previous list, and the difference becomes version resources, stream mappings and a
 * historical baseline. The current head resources are then diffed and mapped the same way as the
 * live state. Remaining reviews are pointed at the stream and the replayed baselines are deleted.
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
import com.ibm.rdm.fronting.server.common.jena.core.RRMBaselines;
import com.ibm.rdm.fronting.server.common.jena.core.RRMModel;
import com.ibm.rdm.fronting.server.common.jena.core.RRMReviews;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.Result;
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
import com.ibm.rdm.fronting.server.core.serviceInfo.ServiceInfo;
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
import com.ibm.rdm.fronting.server.services.vvc.IVVCService;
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
import com.ibm.team.jfs.sdk.storage.IResource;
import com.ibm.team.jfs.sdk.storage.IStorageService;
import com.ibm.team.jfs.sdk.storage.ResourceInfo;
import com.ibm.team.jfs.sdk.storage.StorageOptions;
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
import java.util.HashMap;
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
 * An instance is good for one call of performUpgradeToLocalVersioning. That call shuts down both
 * the fork-join pool and the mapping executor in its finally block, so a second run on the same
 * object would hand sort and batch tasks to terminated pools.
 */
public class UpgradeToLocalVersioning {
	/**
	 * The four review states queried for formal reviews that get a baseline snapshot.
	 * handleBaseline accepts only these and throws for any other state.
	 */
	private static final String PAUSED = "Paused"; //$NON-NLS-1$
	private static final String FINALIZED = "Finalized"; //$NON-NLS-1$
	private static final String COMPLETE = "Complete"; //$NON-NLS-1$
	private static final String STARTED = "Started"; //$NON-NLS-1$

	private final IMappingService mappingService;

	private final IBaselineService baselineService;

	private final IServiceInfoRegistry serviceInfoRegistry;

	private final IProjectAreaService projectAreaService;

	private final IContributorService contributorService;

	private final IStorageService foundationStorageService;

	private final ILog log;

	/**
	 * Lazily built cache from a baseline name to its module-baseline metadata. It stays null until
	 * getBaselineMetadata first runs, and it is never rebuilt after that.
	 */
	private Map<String, MBLMeta> moduleBaselineMetadata;

	/**
	 * One entry to replay, either a stored baseline or a formal review. Stored baselines fill
	 * baselineName and the baseline fields. Formal reviews fill reviewURI and review instead and
	 * leave baselineName null, which is how deleteBaselines tells them apart.
	 */
	private class BLInfo implements Comparable<BLInfo> {
		String baselineName;
		String baselineTitle;
		String baselineDescription;
		String projectURI;
		Timestamp timestamp;
		boolean moduleBaseline;
		String module;
		String reviewURI;
		Model review;
		IContributorHandle creator;
		MBLMeta moduleMeta;

		/**
		 * Revision, last contributor and last-modified time of the review as it was read. They are
		 * written back as overrides when the review is updated, so the stored review keeps its old
		 * revision metadata.
		 */
		String reviewRevision;
		String reviewContributor;
		String reviewModified;

		/**
		 * Orders by timestamp only, which is what ParallelQuickSort uses to interleave baselines
		 * and reviews chronologically. Every entry must have a timestamp by the time it is sorted.
		 * retrieveBaselines and getFormalReviews both ensure this.
		 */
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
	 * Bounded executor that runs mapping batches in parallel in createMappings. It is shut down at
	 * the end of the upgrade.
	 */
	private ListeningExecutorService defaultExecutor;

	/**
	 * Worker count for defaultExecutor. createMappings also reads it: a value of 1 makes multiple
	 * batches run one after another on the calling thread.
	 */
	private final int threads;

	/**
	 * The third path segment (index 2) of the storage-area URL of each versioned service.
	 * filterNonVersionableURIs keeps only baseline URIs whose segment 2 is in this set.
	 */
	private final Set<String> storageURIs;

	/**
	 * Storage name to fronting name for every registered service. transformToFrontsideURIS uses it
	 * to rewrite storage-side baseline URIs into front-side ones.
	 */
	private final Map<String, String> backsideToFrontsideMap;

	/**
	 * Root URI that rewritten front-side URIs are built on.
	 */
	private final URIUtil.ParsedURI rmURI;

	private final ILocalConfigurationManagementService localConfigService;

	private final IConfigurationCacheService configCacheService;

	/**
	 * Pool that runs ParallelQuickSort on URI and BLInfo lists before each createDelta call and
	 * before replay.
	 */
	private final ForkJoinPool forkpool;

	/**
	 * Project URL to review-comment URIs. It wraps the caller's multimap, so changes made in
	 * retrieveHeadRevisions are visible to the caller. These URIs are left out of mappings in
	 * createMappings but are added to version creation in syncVersionResources.
	 */
	private final Multimap<String, URIUtil.ParsedURI> reviewComments;

	/**
	 * Project URL to comment-number resource URIs. They are left out of the head list and mapped
	 * once per project, in the first delta processed.
	 */
	private final Multimap<String, URIUtil.ParsedURI> commentsNumbers;

	/**
	 * Project URL to review-comment-number URIs. They are only used to leave those resources out
	 * of the head list.
	 */
	private final Multimap<String, URIUtil.ParsedURI> reviewCommentsNumbers;

	private final IConfigurationPropertiesService configurationPropertiesService;

	/**
	 * Metadata of one module baseline, keyed in the cache by baseline name. moduleTitle may be
	 * filled in later by retrieveBaselines when the module itself could not be read.
	 */
	private class MBLMeta {
		Timestamp baselineLastModified;
		String moduleTitle;
		String moduleUniqueId;
		String baselineDescription;
		String baselineTitle;

	}

	/**
	 * Creation time and creator used for a version mapping. In practice both come from a
	 * resource's last-modified time and user.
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
	 * What handleBaseline hands back to migrateProject. It carries the sorted URIs that become the
	 * base of the next delta and an optional review update request to run later in bulk.
	 */
	private class HandledBaselineResponse {

		public List<URIUtil.ParsedURI> lastBaselineURIs;
		public IServiceRequest updateReview;
	}

	/**
	 * One concept whose revision changed between two lists, from the old revision URI to the new
	 * one.
	 */
	private class URIUpdate {
		URIUtil.ParsedURI from;
		URIUtil.ParsedURI to;
	}

	/**
	 * Change between two sorted URI lists, grouped by concept: new concepts, concepts that
	 * disappeared, and concepts present in both lists with a different revision.
	 */
	private class ResourceDelta {
		List<URIUtil.ParsedURI> addedResources = Lists.newArrayList();
		List<URIUtil.ParsedURI> removedResources = Lists.newArrayList();
		List<URIUpdate> updatedResources = Lists.newArrayList();

		/**
		 * Total number of changed concepts across the three lists. For example, 3 added, 2 removed
		 * and 5 updated give 10.
		 */
		public long size() {
			return addedResources.size() + updatedResources.size()
					+ removedResources.size();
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
				sb.append("\t").append(update.from).append(" -> ")
						.append(update.to).append("\n");
			}
			return sb.toString();
		}
	}

	/**
	 * Module baselines skipped because no metadata was found for them. The final progress message
	 * reports this count when it is above zero.
	 */
	private int skippedBaselinesCount = 0;

	/**
	 * 
	 * @param log
	 * @param reviewCommentsNumbers
	 *            input
	 * @param reviewComments
	 *            both input and output, mapping of projectarea to review
	 *            comment uris. may be altered during this method to reflect
	 *            updated comment uris
	 */
	public UpgradeToLocalVersioning(ILog log,
			Multimap<String, ParsedURI> commentsNumbers,
			Multimap<String, ParsedURI> reviewCommentsNumbers,
			Multimap<String, ParsedURI> reviewComments) {
		this.log = log;
		this.commentsNumbers = commentsNumbers;
		this.reviewCommentsNumbers = reviewCommentsNumbers;
		// Wrapped so that the head-retrieval callback and the later readers all go through one
		// lock. The callback's synchronized block locks this same wrapper, which makes its
		// remove-then-add step atomic.
		this.reviewComments = Multimaps.synchronizedMultimap(reviewComments);
		this.mappingService = (IMappingService) ServiceManager.getService(this,
				IMappingService.class);
		this.baselineService = (IBaselineService) ServiceManager.getService(
				this, IBaselineService.class);
		this.serviceInfoRegistry = (IServiceInfoRegistry) ServiceManager
				.getService(this, IServiceInfoRegistry.class);
		this.projectAreaService = (IProjectAreaService) ServiceManager
				.getService(this, IProjectAreaService.class);
		this.contributorService = (IContributorService) ServiceManager
				.getService(this, IContributorService.class);
		this.localConfigService = (ILocalConfigurationManagementService) ServiceManager
				.getService(this, ILocalConfigurationManagementService.class);
		this.configCacheService = (IConfigurationCacheService) ServiceManager
				.getService(this, IConfigurationCacheService.class);
		this.configurationPropertiesService = (IConfigurationPropertiesService) ServiceManager
				.getService(this, IConfigurationPropertiesService.class);
		this.foundationStorageService = (IStorageService) ServiceManager
				.getService(this, IStorageService.class);
		this.forkpool = new ForkJoinPool();
		
		// The thread count can be forced through the rmMigrationThreads environment variable. A
		// missing or non-numeric value falls back to the default.
		String ts = System.getenv("rmMigrationThreads");
		Integer t = Ints.tryParse(Strings.nullToEmpty(ts));
		// The default is the number of processors capped at 8. For example, 4 processors give 4
		// threads and 16 processors give 8.
		if (t == null) {
			threads = Math.min(8, Runtime.getRuntime().availableProcessors());
			defaultExecutor = RRSConcurrency.createLimitedExecutorService(
					"Update-Mappings-Executor", threads);
		} else {
			threads = t.intValue();
			defaultExecutor = RRSConcurrency.createLimitedExecutorService(
					"Update-Mappings-Executor", threads);
		}
		// A null monitor here only writes the message to the log.
		subTask(
				null,
				String.format(
						RRSNLS.<Messages> getNLS(Messages.class).UpgradeToLocalVersioning_0,
						threads));
		// Built once per versioned service. For example, if a service's storage-area URL has the
		// path /x/y/areaName/..., then "areaName" (segment 2) is added.
		this.storageURIs = Sets.newHashSet();
		for (VersionedService versionedService : IVVCService.VersionedService
				.values()) {
			Service service = Service.forLiteral(versionedService.name());
			storageURIs.add(URIUtil
					.parse(service.getServiceURI().getJFSStorageAreaResourceUrl()).toPath()
					.segment(2));
		}
		// If two services share a storage name, the later one in the registry's order overwrites
		// the earlier one.
		Collection<ServiceInfo> infos = serviceInfoRegistry.getServiceInfo();
		this.backsideToFrontsideMap = Maps.newHashMap();
		for (ServiceInfo info : infos) {
			backsideToFrontsideMap.put(info.getStorageName(),
					info.getFrontingName());
		}
		this.rmURI = Config.getInstance().getRmURI();
	}

	/**
	 * Runs the whole upgrade and returns OK. Any failure after the version check is rethrown
	 * unchecked, after the pools have been shut down.
	 */
	public RDMStatus performUpgradeToLocalVersioning(IProgressMonitor monitor) {
		SubMonitor mon = SubMonitor.convert(monitor, RRSNLS.<Messages> getNLS(Messages.class).upgrade, 100);
		subTask(mon, RRSNLS.<ServerMessages> getNLS(ServerMessages.class).UpgradeJob_UpgradeStarted);
		// A recorded migration version of "2" means this upgrade already ran. Returning early
		// keeps the baselines from being replayed twice.
		if ("2".equals(Strings.nullToEmpty(RepositoryVersion.getMigrationVersion()).trim())) {
			subTask(mon, RRSNLS.<Messages>getNLS(Messages.class).Migration_to_configurations_already_performed_no_work_necessary);
			return RDMStatus.OK;
		}
		try {
			// Get Projects
			List<IJAFProjectArea> projectAreas = getProjects();
			subTask(mon, String.format(RRSNLS.<Messages> getNLS(Messages.class).Found__s_projects, projectAreas.size()));
			// Progress is split into one unit per project plus two. One of the extra units is used
			// once all baselines have been retrieved.
			mon.setWorkRemaining(projectAreas.size() + 2);

			List<String> configurations = Lists.newArrayList();
			// Get baselines
			ListMultimap<String, BLInfo> prjBaselines = retrieveBaselines();
			mon.worked(1);

			// Each project gets 100 sub-units: 20 for finding formal reviews, 70 for the replay, 5
			// for leftover reviews and 5 for deleting baselines.
			for (IJAFProjectArea projectArea : projectAreas) {
				SubMonitor sub = mon.newChild(1);
				sub.beginTask("", 100);
				subTask(mon, String.format(
						RRSNLS.<Messages> getNLS(Messages.class).Processing_project__s, projectArea.getName()));
				List<BLInfo> lines = Lists.newArrayList();
				// Baselines whose context URI equals the project URL. Projects without baselines
				// get an empty list from the multimap.
				lines.addAll(prjBaselines.get(projectArea.getUrl()));

				subTask(mon, RRSNLS.<Messages> getNLS(Messages.class).Querying_for_formal_reviews_that_need_CM_baselines___);
				// Only formal reviews in one of the four handled states become replay entries.
				// Draft and informal reviews are left to migrateLeftoverReviews.
				Collection<BLInfo> formalReviews = getFormalReviews(sub.newChild(20),
						URIUtil.parse(projectArea.getUrl()), STARTED, PAUSED, COMPLETE, FINALIZED);
				subTask(mon, String.format(
						RRSNLS.<Messages> getNLS(Messages.class).___found__s_formal_reviews, formalReviews.size()));
				lines.addAll(formalReviews);

				subTask(mon, String.format(RRSNLS.<Messages> getNLS(Messages.class).Sorting_baselines___));
				// Sorting by timestamp must happen before migrateProject, which diffs each entry
				// against the previous one. Out-of-order entries would produce wrong deltas.
				forkpool.invoke(new ParallelQuickSort(lines));
				subTask(mon, String.format(RRSNLS.<Messages> getNLS(Messages.class).___sorted));
				// Returns the project's stream configuration URI. The leftover reviews then point
				// at it.
				String config = migrateProject(sub.newChild(70), mappingService, lines, projectArea);

				configurations.add(config);
				subTask(mon, String.format(RRSNLS.<Messages> getNLS(Messages.class).Updating_informal_reviews__and_formal_reviews_in_draft_state___));
				// Runs after migrateProject because it needs the configuration URI and expects the
				// formal reviews in handled states to have been updated already.
				migrateLeftoverReviews(sub.newChild(5), projectArea, config, mon);
				subTask(mon, String.format(RRSNLS.<Messages> getNLS(Messages.class).Deleting_migrated_baselines___));
				// Deletion comes last, after the baselines' content has been replayed into the
				// stream.
				deleteBaselines(sub.newChild(5), lines);
				subTask(mon, String.format(RRSNLS.<Messages> getNLS(Messages.class).___deleted));

			}
			
			// Skipped module baselines do not stop the upgrade. They only change which completion
			// message is shown.
			if (skippedBaselinesCount > 0) {
				subTask(mon, NLS.bind(RRSNLS.<ServerMessages> getNLS(ServerMessages.class).UpgradeJob_UpgradeJobCompleteWithSkippedBaselines, skippedBaselinesCount));
			} else {
				subTask(mon, RRSNLS.<ServerMessages> getNLS(ServerMessages.class).UpgradeJob_UpgradeJobComplete);
			}
			mon.done();
		} catch (Exception e) {
			// Checked exceptions from the steps above are rethrown unchecked, so callers only see
			// RuntimeException or Error.
			throw Throwables.propagate(e);
		} finally {
			// Shuts the pools down on success and on failure alike, which ends this instance's
			// usefulness.
			if (defaultExecutor != null) {
				defaultExecutor.shutdown();
			}
			if (forkpool != null)
				forkpool.shutdown();
		}
		return RDMStatus.OK;
	}

	/**
	 * Points informal reviews (any state) and draft formal reviews at the project's stream
	 * configuration and strips revision parameters from their artifact references. The updates are
	 * written in one bulk call with import mode turned on.
	 */
	private void migrateLeftoverReviews(SubMonitor newChild,
			IJAFProjectArea projectArea, String projectConfigurationURI, SubMonitor mon) {
		List<IServiceExchange> informal = getReviews(
				URIUtil.parse(projectArea.getUrl()), Optional.of(Boolean.FALSE));
		List<IServiceExchange> draftFormal = getReviews(
				URIUtil.parse(projectArea.getUrl()), Optional.of(Boolean.TRUE),
				"Draft");
		List<IServiceRequest> updates = Lists.newArrayListWithExpectedSize(informal.size() + draftFormal.size());
		// Informal reviews come first, then draft formal ones. The updates list follows that
		// order.
		for (IServiceExchange x : Iterables.concat(informal, draftFormal)) {
			Model model = null;
			try {
				// A review still listed by the query but already deleted in storage raises Gone or
				// NotFound. It is reported and skipped instead of failing the project.
				model = (Model) x.getResponse().getAdapter(Model.class);
			} catch (GoneException e) {
				ParsedURI reviewParsedUri = (ParsedURI) x.getRequest().getParameters().internalGetParameter("uri");
				String reviewUri = reviewParsedUri.toString();
				subTask(mon, NLS.bind(RRSNLS.<Messages> getNLS(Messages.class).Review_resource_was_deleted, reviewUri));
				continue; // ignore this review, it was deleted but not removed from the index
			} catch (NotFoundException e) {
				ParsedURI reviewParsedUri = (ParsedURI) x.getRequest().getParameters().internalGetParameter("uri");
				String reviewUri = reviewParsedUri.toString();
				subTask(mon, NLS.bind(RRSNLS.<Messages> getNLS(Messages.class).Review_resource_was_deleted, reviewUri));
				continue; // ignore this review, it was deleted but not removed from the index
			}

			Resource reviewr = RDFUtil.getFirstResource(model, RRMReviews.reviewClass);
			// The review resource is the first subject typed as a review in its model.
			RDFUtil.setValue(reviewr, RRMReviews.configuration, projectConfigurationURI, false);

			// update artifacts so that they point at the head configuration

			updateArtifactsInReview(model);

			// The revision, modified time and contributor are set to the values just read. This
			// way the stored update does not look like a new edit.
			StorageParams p = new StorageParams();
			p.setURI(x.getResponse().getServerPathURI());
			p.setModel(model);
			p.setContentType(HttpContentTypes.RRCReview.getMimeType());
			p.setProjectContext(x.getResponse().getProjectContext());
			p.setRevisionOverride(URIUtil.parse(x.getResponse().getURI()).getFirstParamValue("revision"));
			p.setModifiedOverride(x.getResponse().getLastModifiedTime());
			p.setContributorOverride(x.getResponse().getLastModifiedUser());
			updates.add(com.ibm.rdm.fronting.server.core.storage.IStorageService.UPDATE.create(p));
		}

		// Import mode is turned on only around the bulk update and is removed right after it.
		IConfigurationUpdate createUpdate = configurationPropertiesService
				.createUpdate(false);
		createUpdate.addUpdate(ConfigurationPropertyChangeFactory
				.createPropertyReplacement("com.ibm.team.jfs.importModeEnabled",
						"true"));
		try {
			createUpdate.apply("ADMIN");
		} catch (ConfigurationPropertyException e) {
			throw Throwables.propagate(e);
		}

		// Errors for single reviews are only logged by the handler, so one bad review does not
		// stop the rest.
		CoreServices.bulk(new CoreParams(), updates, getErrorReportingHandler());

		createUpdate = configurationPropertiesService
				.createUpdate(false);
		createUpdate.addUpdate(ConfigurationPropertyChangeFactory
				.createPropertyRemoval("com.ibm.team.jfs.importModeEnabled"));
		try {
			createUpdate.apply("ADMIN");
		} catch (ConfigurationPropertyException e) {
			throw Throwables.propagate(e);
		}
	}

	/**
	 * Handler that logs each failed exchange with its concept URI and lets the bulk call carry on
	 * with the other requests.
	 */
	private ServiceExchangeHandler getErrorReportingHandler() {
		class ErrorReporter extends ServiceExchangeHandler {

			@Override
			public void handleExchange(IServiceExchange exchange) {
				if (exchange.getError() != null) {
					IServiceRequest request = exchange.getRequest();
					String uri = request.getParameters().getConceptUri();
					LogFactory.getLog(UpgradeToLocalVersioning.class).error(
							"Error processing " + uri, exchange.getError());
				}
			}
		}
		return new ErrorReporter();
	}

	/**
	 * Finds reviews of a project with a SPARQL query, optionally limited by the formal flag and by
	 * states, then retrieves each one in one bulk call. It returns the raw exchanges, so a deleted
	 * review only fails when its response is read.
	 */
	private List<IServiceExchange> getReviews(URIUtil.ParsedURI projectURI,
			Optional<Boolean> formal, final String... states) {
		StringBuilder filterStatement = new StringBuilder();
		// No states means no FILTER clause at all. For states "Started" and "Paused" the clause is
		// FILTER (?reviewState = "Started" || ?reviewState = "Paused").
		if (states.length > 0) {
			filterStatement.append("FILTER (");
			filterStatement
					.append(Joiner
							.on(" || ")
							.join(Lists.transform(Arrays.asList(states),
									new Function<String, String>() {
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

		// The rrm:formal triple is only added when formal is present. Optional.absent() matches
		// formal and informal reviews alike.
		String query = new StringBuilder(
				"PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#>\n"
						+ "PREFIX rrm: <http://www.ibm.com/xmlns/rrm/reviews/1.0/>\n"
						+ "PREFIX dcterms: <http://purl.org/dc/terms/>\n"
						+ "PREFIX jfs: <http://galbenia.net/xmlns/foundation/1.0/>\n\n"
						+ "SELECT ?uri ?reviewState ?title ?lastModifiedBy  ?creator ?resourceContext \n"
						+ "\tWHERE { \n"
						+ "\t\t{ \n"
						+ "\t  GRAPH ?g1 {\n"
						+ "\t  \t?uri rdf:type rrm:Review ;\n"
						+ "\t  \tdcterms:title ?title ;\n"
						+ "\t  \tdcterms:contributor ?lastModifiedBy ;\n"
						+ "\t  \tdcterms:creator ?creator ;\n")
				.append(formal.isPresent() ? ("       rrm:formal \""
						+ formal.get().toString() + "\" ;\n") : "")
				.append("\t  \tjfs:resourceContext ?resourceContext ;\n")
				.append("\t  \trrm:reviewStatus ?reviewState .\n").append(
						"\t  }\n").append(filterStatement.toString()).append(
						"\t}\n").append("}").toString();
		QueryParams qp = new QueryParams()
				.setProjectContext(projectURI.toString()).setQuery(query);
		// Marks the query to run through the project-area path and allows it while the repository
		// is in migration.
		qp.internalSetParameter("useJAF", true);
		qp.setAllowedInMigration(true);
		IServiceResponse r = IQueryService.QUERY.create(qp).execute();
		QueryResults qr = (QueryResults) r.getAdapter(QueryResults.class);
		List<Result> results = qr.getResults();

		List<IServiceRequest> isrs = Lists.newArrayList();
		// One RETRIEVE per result row, keyed by the uri binding.
		for (Result result : results) {
			String reviewURI = result.getUri("uri");
			isrs.add(com.ibm.rdm.fronting.server.core.storage.IStorageService.RETRIEVE.create(new StorageParams()
					.setURI(reviewURI)));
		}
		return CoreServices
				.bulk(new CoreParams(), isrs);
	}

	/**
	 * Turns formal reviews in the given states into replay entries whose timestamp is the review's
	 * own reviewTimestamp property. Reviews deleted from storage are reported and skipped.
	 */
	private Collection<BLInfo> getFormalReviews(IProgressMonitor monitor,
			URIUtil.ParsedURI projectURI, final String... states) {
		List<IServiceExchange> responses = getReviews(projectURI,
				Optional.of(Boolean.TRUE), states);

		List<BLInfo> reviewinfo = Lists.newArrayList();
		for (IServiceExchange x : responses) {
			IServiceResponse response;
			Model m;
			try {
				response = x.getResponse();
				m = (Model) response.getAdapter(Model.class);
			} catch (GoneException e) {
				ParsedURI reviewParsedUri = (ParsedURI) x.getRequest().getParameters().internalGetParameter("uri");
				subTask(monitor, NLS.bind(RRSNLS.<Messages> getNLS(Messages.class).Review_resource_was_deleted, reviewParsedUri.toString()));
				continue; // ignore this review, it was deleted but not removed from the index
			} catch (NotFoundException e) {
				ParsedURI reviewParsedUri = (ParsedURI) x.getRequest().getParameters().internalGetParameter("uri");
				subTask(monitor, NLS.bind(RRSNLS.<Messages> getNLS(Messages.class).Review_resource_was_deleted, reviewParsedUri.toString()));
				continue; // ignore this review, it was deleted but not removed from the index
			}
			Resource r = RDFUtil.getFirstResource(m, RRMReviews.reviewClass);
			// Review entries have no baselineName, so deleteBaselines never tries to delete them.
			BLInfo info = new BLInfo();
			info.reviewURI = response.getServerPathURI();
			try {
				// The timestamp must parse as XSD date-time. A malformed value aborts the upgrade
				// instead of being guessed at.
				info.timestamp = DateFormatterUtil.parseTimeXSD(RDFUtil
						.getValue(r, RRMReviews.reviewTimestamp));
			} catch (ParseException e) {
				throw Throwables.propagate(e);
			}
			info.review = m;
			info.creator = response.getCreatedUserHandle();
			info.reviewRevision = URIUtil.parse(response.getURI()).getFirstParamValue("revision");
			info.reviewContributor = response.getLastModifiedUser();
			info.reviewModified = response.getLastModifiedTime();
			reviewinfo.add(info);
		}
		return reviewinfo;
	}

	/**
	 * Reports to the monitor when there is one and always writes to the log, so runs without a
	 * monitor still leave a trace.
	 */
	private void subTask(IProgressMonitor mon, String string) {
		if (mon != null)
			mon.subTask(string);
		log.logInfo(string);
	}

	/**
	 * Deletes the stored baseline behind each replayed entry. Entries without a baselineName
	 * (reviews) are passed over, and so are module baselines without metadata, which
	 * handleBaseline skipped. Skipped baselines therefore stay in the repository.
	 */
	private void deleteBaselines(IProgressMonitor subMonitor,
			List<BLInfo> lines) throws JfsException {
		for (BLInfo info : lines) {
			// For example, a module baseline whose moduleMeta is null fails this test and is kept,
			// while a normal baseline with a name is deleted.
			if (info.baselineName != null && !(info.moduleBaseline && info.moduleMeta == null)) {
				baselineService.deleteBaseline(info.baselineName);
			}
		}
	}

	/**
	 * Finds who changed the project area last and when, for use as the root stream's creator and
	 * creation time. Returns a two-element array holding the contributor first and then the time,
	 * which the caller casts.
	 */
	private Object[] getCreatorAndTime(IProjectArea pa) {
		try {
			IServiceContext c = new IServiceContext() {

				@Override
				public <T> T runInTransaction(final boolean readOnly,
						ITransactionRunnable<T> block) throws TeamRepositoryException {
					return null;
				}

				@Override
				public String getTeamRepositoryURL() {
					return Config.getInstance().getJtsURI().toString();
				}

				@Override
				public <T> T getPeerService(Class<T> clazz) {
					return (T) ServiceManager.getService(this, clazz);
				}

				@Override
				public Log getLog() {
					return null;
				}
			};
			// Asks for up to 1000 history entries starting at offset 0 and ending now, through a
			// minimal service context.
			HistoryRepresentation historyRequest = ItemHistory.INSTANCE
					.historyRequest(pa, 1000, 0,
							new Date(System.currentTimeMillis()), false, false,
							c);
			// The last returned entry supplies both the date and the user name. An empty history
			// or any other failure falls through to the fallback below.
			Date modified = DateFormatterUtil
					.parseTimeXSD(historyRequest.historyEntries[historyRequest.historyEntries.length - 1].date);
			String userString = historyRequest.historyEntries[historyRequest.historyEntries.length - 1].userName;
			IContributorHandle contributor = contributorService
					.getContributorForURI(contributorService
							.getURIForUserId(userString));
			return new Object[] { contributor, modified };
		} catch (Exception e) {
			// Falls back to the ADMIN contributor and the current time when the history cannot be
			// read.
			return new Object[] { getAdminContributorHandle(),
					new Timestamp(System.currentTimeMillis()) };
		}
	}

	/**
	 * Sets up the project's component and stream, replays the sorted entries and then maps the
	 * live head state. Returns the stream configuration URI. State moves between the steps through
	 * a MigrationParameters object.
	 */
	private String migrateProject(IProgressMonitor monitor,
			IMappingService mappingService, List<BLInfo> lines,
			IJAFProjectArea projectArea) throws Exception {
		SubMonitor mon = SubMonitor.convert(monitor);
		// Work units: one per entry plus one for head retrieval. The live delta uses one more
		// child.
		mon.beginTask("", lines.size() + 1);
		subTask(mon, "=============");
		subTask(mon, NLS.bind(RRSNLS.<ServerMessages> getNLS(ServerMessages.class).UpgradeJob_ProcessingProject,
				projectArea.getName()));
		subTask(mon, "=============");

		IProjectArea pa = (IProjectArea) projectArea.getAdapter(IProjectArea.class);
		Collection<String> existingComponents = localConfigService
				.getAllComponents(UUID.valueOf(projectArea.getId()));

		String componentId;
		// A null result means the project has no component yet. Otherwise the first component
		// returned is reused, which makes a rerun after a partial upgrade pick up the same
		// component.
		if (existingComponents == null) {
			componentId = localConfigService.createComponent(
					projectArea.getName(), projectArea.getDescription(),
					UUID.valueOf(projectArea.getId()));
		} else {
			componentId = (String) existingComponents.iterator().next();
		}

		Collection<String> existingConfigurations = localConfigService
				.getTopLevelConfigurations(componentId);

		String configurationUri;
		// Only a new root stream gets the history-derived creator and time. An existing top-level
		// configuration is reused as it is.
		if (existingConfigurations.isEmpty()) {
			Object[] creatorAndTime = getCreatorAndTime(pa);
			configurationUri = localConfigService.createHistoricalRootStream(
					componentId, projectArea.getName(),
					projectArea.getDescription(), (IContributorHandle) creatorAndTime[0], (Timestamp) creatorAndTime[1]);
		} else {
			configurationUri = (String) existingConfigurations.iterator()
					.next();
		}
		((ProjectAreaService) projectAreaService).setDefaultVvcConfiguration(
				projectArea.getUrl(), configurationUri);
		subTask(mon, RRSNLS.<ServerMessages> getNLS(ServerMessages.class).UpgradeJob_RetrievingHeadRevisions);
		// Head map keyed by the URI each CHECK response reports, with last-modified time and user
		// as values. Comment-number resources are not in it.
		Map<URIUtil.ParsedURI, VersionMetadata> headConceptURIs = retrieveHeadRevisions(
				mon.newChild(1), projectArea);

		subTask(null, String.format(RRSNLS.<Messages> getNLS(Messages.class).Gathering_comment_number_resources___));
		// Comment-number URIs are mapped only once, in the first delta processed, because
		// processDelta empties this collection afterwards.
		Collection<ParsedURI> commentNumberUris = commentsNumbers.get(projectArea.getUrl());
		subTask(monitor, String.format(RRSNLS.<Messages> getNLS(Messages.class).___found__s_comment_number_resources,
				commentNumberUris.size()));

		MigrationParameters params = new MigrationParameters(projectArea,
				configurationUri, headConceptURIs, commentNumberUris);

		List<IServiceRequest> updateReviews = Lists.newArrayList();
		// Each entry is diffed against lastBaselineURIs from the previous handled entry. This is
		// why the list must already be in timestamp order.
		for (int j = 0; j < lines.size(); j++) {
			BLInfo bsinfo = lines.get(j);

			params.blinfo = bsinfo;

			HandledBaselineResponse response = handleBaseline(mon.newChild(1), params);
			// A null response means the entry was skipped. lastBaselineURIs then stays unchanged,
			// so the next entry is diffed against the last entry that was actually handled.
			if (response != null) {
				params.lastBaselineURIs = response.lastBaselineURIs;
				if (response.updateReview != null) {
					updateReviews.add(response.updateReview);
				}
			}
			params.lastBaseline = bsinfo;
		}

		// Cleared before the live pass. processDelta then takes the current time as the change-set
		// timestamp, and the live branch never reads the entry fields.
		params.blinfo = null;

		// Review updates are collected over the whole replay and stored together at the end, with
		// import mode turned on around the bulk call.
		if (!updateReviews.isEmpty()) {
			IConfigurationUpdate createUpdate = configurationPropertiesService.createUpdate(false);
			createUpdate.addUpdate(ConfigurationPropertyChangeFactory
					.createPropertyReplacement("com.ibm.team.jfs.importModeEnabled", "true"));
			createUpdate.apply("ADMIN");
			subTask(mon, String.format(RRSNLS.<Messages> getNLS(Messages.class).Migrating__s_review_resources, updateReviews.size()));
			CoreServices.bulk(new CoreParams(), updateReviews, getErrorReportingHandler());
			createUpdate = configurationPropertiesService.createUpdate(false);
			createUpdate.addUpdate(ConfigurationPropertyChangeFactory
					.createPropertyRemoval("com.ibm.team.jfs.importModeEnabled"));
			createUpdate.apply("ADMIN");
		}

		// handle the rest of configurations
		subTask(mon, RRSNLS.<ServerMessages> getNLS(ServerMessages.class).UpgradeJob_ProcessingRemainingResources);
		// The head URIs are sorted the same way as the baseline lists so that createDelta compares
		// like with like.
		List<ParsedURI> concepts = Lists.newArrayList(headConceptURIs.keySet());
		forkpool.invoke(new ParallelQuickSort(concepts));

		// The live delta is taken against the last handled entry's URIs. With no handled entries
		// it is taken against an empty list, so every head resource counts as added.
		URIDelta revisionDelta = URIUtil.createDelta(
				params.lastBaselineURIs, concepts);

		ResourceDelta resourceDelta = findResourceDelta(params.lastBaselineURIs, revisionDelta);

		processDelta(mon.newChild(1), params, resourceDelta, true);

		return configurationUri;
	}

	/**
	 * Collects every stored baseline, turns each into a replay entry and groups the entries by
	 * project context URI. Module baselines have no issued time and get one from the
	 * module-baseline metadata.
	 */
	private ListMultimap<String, BLInfo> retrieveBaselines() throws JfsException {
		subTask(null, RRSNLS.<Messages> getNLS(Messages.class).Retrieving_baselines___);

		final List<IBaseline> baselines = Lists.newArrayList();
		// The collector fetches each baseline in full as soon as its name is offered. A fetch
		// failure stops the search and the upgrade.
		this.baselineService.findBaselines(new BaselineFilter(),
				new IBaselineCollector() {

					@Override
					public boolean acceptBaseline(String baselineName) {
						try {
							baselines.add(baselineService
									.fetchBaseline(baselineName));
							return true;
						} catch (JfsException e) {
							throw Throwables.propagate(e);
						}
					}
				});

		subTask(null, String.format(RRSNLS.<Messages> getNLS(Messages.class).Found__s_baselines, baselines.size()));

		// Copying the transformed view into a list runs the conversion exactly once per baseline.
		// This matters because it performs storage reads and logging.
		List<BLInfo> bsinfos = Lists.newArrayList(Collections2.transform(
				baselines, new Function<IBaseline, BLInfo>() {
					@Override
					public BLInfo apply(IBaseline input) {
						BLInfo i = new BLInfo();
						i.creator = input.getCreator();
						i.baselineName = input.getName();
						i.baselineTitle = input.getTitle();
						i.baselineDescription = input.getDescription();
						i.projectURI = input.getContextUri();
						i.timestamp = (Timestamp) input.getIssued();
						// A missing issued time is what marks a module baseline.
						i.moduleBaseline = i.timestamp == null;
						if (i.timestamp == null) {
							// get modification time of module baseline
							String buri = Config.getInstance()
									.getRDMFrontSideURL() + "/" + input.getUri();
							// The module URI is read from the baseline's own RDF content.
							Model baselinemodel = RDFWriterUtil
									.deserializeModelFromUTF8Stream(input
											.getContent());
							i.module = RDFUtil
									.getValue(RDFUtil
											.getFirstResource(baselinemodel,
													RRMBaselines.baseline),
											RRMBaselines.module);
							subTask(
									null,
									String.format(
											RRSNLS.<Messages> getNLS(Messages.class).Finding_latest_modified_time_within_module_baseline__s___,
											buri, i.module));
							// Metadata is looked up by the baseline's full front-side URL, which
							// is the fronting URL plus "/" plus the baseline URI.
							MBLMeta meta = getBaselineMetadata().get(buri);
							if (meta != null) {
								i.timestamp = meta.baselineLastModified;
								i.moduleMeta = meta;
								// When the module resource could not be read, its title stays null
								// and the baseline description is used instead. The cached
								// metadata object is changed in place.
								if (meta.moduleTitle == null) {
									meta.moduleTitle = i.baselineDescription;
								}
							} else {
								subTask(
										null,
										String.format(
												RRSNLS.<Messages> getNLS(Messages.class).Could_not_find_modified_time__WARNING__Using_current_time_as_modified_time_of_baseline__,
												buri));
								// Without metadata the baseline is sorted at the current time.
								// handleBaseline will skip it later because moduleMeta stays null.
								i.timestamp = new Timestamp(System
										.currentTimeMillis());
							}
							subTask(
									null,
									String.format(
											RRSNLS.<Messages> getNLS(Messages.class).Last_modified_time_is__s_for__s,
											i.timestamp, buri));
						}
						return i;
					}
				}));

		// Grouping keeps each project's baselines in retrieval order. Sorting happens later, after
		// formal reviews are merged in.
		ListMultimap<String, BLInfo> prjBaselines = Multimaps.index(bsinfos,
				new Function<BLInfo, String>() {
					@Override
					public String apply(BLInfo input) {
						return input.projectURI;
					}
				});
		return prjBaselines;
	}

	/**
	 * Builds the module-baseline metadata cache on first use. It runs two bulk passes, first over
	 * every record in the module-baselines storage area and then over the modules those records
	 * name, to fill in module titles.
	 */
	protected Map<String, MBLMeta> getBaselineMetadata() {
		if (moduleBaselineMetadata == null) {
			subTask(null, RRSNLS.<Messages> getNLS(Messages.class).Retrieving_baseline_metadata___);
			ImmutableMap.Builder<String, MBLMeta> builder = ImmutableMap
					.builder();
			ArrayListMultimap<String, MBLMeta> multimap = ArrayListMultimap
					.create();

			// Iterates the whole storage area without a project context, so the cache covers every
			// project at once.
			StorageParams params = new StorageParams();
			params.setStorageArea(Service.ModuleBaselines.getNamespace());
			URIList uris = (URIList) com.ibm.rdm.fronting.server.core.storage.IStorageService.ITERATE.create(params)
					.execute().getAdapter(URIList.class);

			List<IServiceRequest> retrieves = Lists.newArrayList();
			for (URIUtil.ParsedURI u : uris) {
				StorageParams get = new StorageParams();
				get.setURI(u);
				retrieves.add(com.ibm.rdm.fronting.server.core.storage.IStorageService.RETRIEVE.create(get));

			}
			List<IServiceExchange> bulk = CoreServices.bulk(new CoreParams(),
					retrieves);
			retrieves = Lists.newArrayList();
			// Responses without a model are skipped quietly.
			for (IServiceExchange x : bulk) {
				IServiceResponse response = x.getResponse();
				Model m = (Model) response.getAdapter(Model.class);
				if (m != null) {
					Resource r = RDFUtil.getMainResource(m);
					String baseline = RDFUtil.getValue(r,
							RRMBaselineMetadata.jfsBaseline);
					String mbaseline = RDFUtil.getValue(r,
							RRMBaselineMetadata.module);
					// A record that names no baseline cannot be keyed, so it is logged as a
					// warning and left out. Its module is not fetched either.
					if (baseline == null) {
						log.logWarning(String.format(RRSNLS.<Messages> getNLS(
								Messages.class).error_null_baseline, r.getURI(),
								mbaseline));
						continue;
					}
					log.logDebug(String
							.format(RRSNLS.<Messages> getNLS(Messages.class).debug_build_module_baseline_metadata,
									r.getURI(), mbaseline, baseline));
					MBLMeta meta = new MBLMeta();
					meta.moduleUniqueId = Strings.nullToEmpty(RDFUtil.getValue(
							r, RRMBaselineMetadata.uniqueId));
					meta.baselineDescription = Strings.nullToEmpty(RDFUtil
							.getValue(r, RRMBaselineMetadata.description));
					meta.baselineTitle = Strings.nullToEmpty(RDFUtil.getValue(
							r, RRMBaselineMetadata.title));

					// baselineLastModified stays null when storage reports no timestamp.
					if (response.getLastModifiedTimestamp() != null) {
						meta.baselineLastModified = response.getLastModifiedTimestamp();
					}
					{
						// Keys must be unique. The immutable map's build step fails if two records
						// name the same baseline.
						builder.put(baseline, meta);
					}
					{
						// One module can have several baselines, so titles are fanned out through
						// this multimap in the second pass.
						multimap.put(mbaseline, meta);
					}
					// Each module is retrieved once per record that names it.
					retrieves.add(com.ibm.rdm.fronting.server.core.storage.IStorageService.RETRIEVE
							.create(new StorageParams().setURI(mbaseline)));
				}
			}
			bulk = CoreServices.bulk(new CoreParams(), retrieves);

			// A module that is gone leaves the matching titles null, which retrieveBaselines later
			// replaces with the baseline description.
			for (IServiceExchange x : bulk) {
				try {
					IServiceResponse response = x.getResponse();
					Model m = (Model) response.getAdapter(Model.class);
					if (m != null) {
						Resource r = RDFUtil.getMainResource(m);
						Collection<MBLMeta> meta = multimap.get(response
								.getServerPathURI());
						for (MBLMeta mblMeta : meta) {
							// The title is the module identifier, then ": ", then the module
							// title. A missing module title becomes an empty string, but a missing
							// identifier shows as "null".
							mblMeta.moduleTitle = RDFUtil.getValue(r,
									RRMModel.identifier)
									+ ": "
									+ Strings.nullToEmpty(RDFUtil.getValue(r,
											RRMModel.title));
						}
					}
				} catch (GoneException e) {
					// ok
				}
			}
			subTask(null, RRSNLS.<Messages> getNLS(Messages.class).___done);
			moduleBaselineMetadata = builder.build();
		}
		return moduleBaselineMetadata;
	}
	
	/**
	 * Resolves the ADMIN user to a contributor handle. Lookup failures are rethrown unchecked.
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
		List<IJAFProjectArea> projectAreas = this.projectAreaService
				.getProjectAreas();

		return projectAreas;
	}

	/**
	 * Lists the current resources of every versioned storage area in the project and reads their
	 * last-modified time and user. It also switches matching review-comment entries from the
	 * concept URI to the URI returned by the check.
	 */
	private Map<URIUtil.ParsedURI, VersionMetadata> retrieveHeadRevisions(
			IProgressMonitor monitor, IJAFProjectArea projectArea) {
		SubMonitor sub = SubMonitor.convert(monitor, 2);
		SubMonitor child = sub.newChild(1);
		child.beginTask("", VersionedService.values().length);
		// Live views of the shared multimaps for this project. Changes made through
		// reviewCommentsList go straight into the caller's multimap.
		final Collection<URIUtil.ParsedURI> reviewCommentsList = reviewComments.get(projectArea.getUrl());
		final Collection<URIUtil.ParsedURI> reviewCommentNumbers = reviewCommentsNumbers.get(projectArea.getUrl());
		final Collection<URIUtil.ParsedURI> commentNumbers = commentsNumbers.get(projectArea.getUrl());
		List<URIUtil.ParsedURI> headConceptURIs = Lists.newArrayList();
		for (VersionedService versionedService : IVVCService.VersionedService
				.values()) {
			Service service = Service.forLiteral(versionedService.name());
			String storageArea = service.getNamespace();
			StorageParams itr = new StorageParams();
			itr.setProjectContext(projectArea.getUrl());
			itr.setStorageArea(storageArea);
			subTask(child, String.format(RRSNLS.<Messages> getNLS(Messages.class).Retrieving_all_active_resource_URIs_from__s, storageArea));
			URIList list = (URIList) com.ibm.rdm.fronting.server.core.storage.IStorageService.ITERATE.create(itr)
					.execute().getAdapter(URIList.class);
			// Comment and review-comment number resources are dropped here. They are mapped
			// separately or not at all.
			Iterables.addAll(headConceptURIs, Iterables.filter(list, new Predicate<ParsedURI>() {
				@Override
				public boolean apply(ParsedURI input) {
					if (/* excluded review comment */reviewCommentNumbers.contains(input) || /* excluded comment */ commentNumbers.contains(input)) {
						return false;
					}
					return true;
				}
			}));
			subTask(child, String.format(RRSNLS.<Messages> getNLS(Messages.class).Found__s_URIs, list.size()));
			child.worked(1);
		}

		subTask(child, String.format(RRSNLS.<Messages> getNLS(Messages.class).Retrieving_revision_information_for__s_active_URIs, headConceptURIs.size()));
		// CHECK only reads metadata, not content, which keeps this pass light for large projects.
		List<IServiceRequest> heads = Lists.newArrayList();
		for (ParsedURI headVersion : headConceptURIs) {
			StorageParams p = new StorageParams();
			p.setURI(headVersion);
			heads.add(com.ibm.rdm.fronting.server.core.storage.IStorageService.CHECK.create(p));
		}
		{
			final ImmutableMap.Builder<URIUtil.ParsedURI, VersionMetadata> builder = ImmutableMap
					.builder();
			CoreServices.bulk(new CoreParams(), heads,
					new ServiceExchangeHandler() {

						@Override
						public void handleExchange(IServiceExchange x) {
							// Time and user come from the last modification of the head resource.
							VersionMetadata v = new VersionMetadata(x
									.getResponse().getLastModifiedTimestamp(),
									x.getResponse().getLastModifiedUserHandle());
							URIUtil.ParsedURI uri = URIUtil.parse(x.getResponse().getURI());
							// The immutable map's builder is not thread-safe, so puts are
							// serialized in case the bulk handler is called from several threads.
							synchronized (builder) {
								builder.put(uri, v);
							}
							/* Update possible review comments URIs */
							synchronized (reviewComments) {
								// Locks the same object as the synchronized wrapper. If the entry
								// under the server path is present, it is replaced by the URI
								// reported in the response.
								if (/* contained head revision URI */reviewCommentsList.remove(URIUtil.parse(x.getResponse().getServerPathURI()))) {
									/* also contains head concept URI */
									reviewCommentsList.add(uri); // update with head concept URI
								}
							}
						}
					});
			sub.worked(1);
			return builder.build();
		}

	}

	/**
	 * Mutable state for one project's replay. blinfo is the entry being handled, and
	 * lastBaselineURIs is the sorted list from the previous handled entry. commentNumberUris is
	 * emptied after the first delta.
	 */
	public static class MigrationParameters {
		public BLInfo blinfo;
		public BLInfo lastBaseline;
		public List<URIUtil.ParsedURI> lastBaselineURIs = Lists.newArrayList();
		public IJAFProjectArea projectArea;
		public String configurationWorkspace;
		public Map<URIUtil.ParsedURI, VersionMetadata> headConceptURIs;
		public Collection<ParsedURI> commentNumberUris;

		public MigrationParameters(IJAFProjectArea projectArea,
				String configurationWorkspace,
				Map<URIUtil.ParsedURI, VersionMetadata> headConceptURIs,
				Collection<ParsedURI> commentNumberUris) {
			super();
			this.lastBaselineURIs = Lists.newArrayList();
			this.commentNumberUris = commentNumberUris;
			this.projectArea = projectArea;
			this.configurationWorkspace = configurationWorkspace;
			this.headConceptURIs = headConceptURIs;
		}
	}

	/**
	 * Handles one replay entry end to end. It builds the entry's resource list, diffs it against
	 * the previous list and turns the difference into versions and mappings. It then creates a
	 * historical baseline and either prepares a review update or archives the new baseline.
	 * Returns null only for skipped module baselines.
	 */
	private HandledBaselineResponse handleBaseline(IProgressMonitor monitor,
			MigrationParameters parameterObject) {
		SubMonitor mon = SubMonitor.convert(monitor);
		mon.beginTask("", 100);
		InputStream baselineContent = null;
		String time;
		// Reviews have no stored content, so their resource list is rebuilt as of the review
		// timestamp.
		if (parameterObject.blinfo.review != null) {
			String title = RDFUtil.getValue(RDFUtil.getFirstResource(
					parameterObject.blinfo.review, RRMReviews.reviewClass),
					DCTerms.title);
			time = DateFormatterUtil.formatTimeXSD(parameterObject.blinfo.timestamp);
			subTask(monitor, String.format(RRSNLS.<Messages> getNLS(Messages.class).Gathering_revisions_for_review___s__at_time___s_,
					title, time));

		} else if (parameterObject.blinfo.moduleBaseline) {
			String baselineName = "";
			if (parameterObject.blinfo.baselineName != null) {
				baselineName  = parameterObject.blinfo.baselineName;
			}
			log.logDebug(String.format(RRSNLS.<Messages> getNLS(Messages.class).debug_handle_module_baseline, baselineName));
			// Without metadata there is no time to rebuild the content from. The entry is counted
			// and skipped, and deleteBaselines also keeps the stored baseline.
			if (parameterObject.blinfo.moduleMeta == null) {
				skippedBaselinesCount++;
				log.logWarning(String.format(RRSNLS.<Messages> getNLS(Messages.class).error_handle_module_baseline, baselineName));
				return null;
			}
			// module baselines do not track the timestamp of the baseline,
			// so we request a temporary baseline creation document for the
			// point in time and use it as the baseline contents
			String title = getModuleBaselineTitle(parameterObject);
			time = DateFormatterUtil
					.formatTimeXSD(parameterObject.blinfo.moduleMeta.baselineLastModified);
			subTask(monitor, String.format(RRSNLS.<Messages> getNLS(Messages.class).Gathering_revisions_for_module_baseline___s__at_time___s_,
					title, time));
		} else {
			// Normal baselines already contain their resource list, so no point-in-time query is
			// needed and time stays null.
			time = null;
			IBaseline baseline;
			try {
				baseline = baselineService
						.fetchBaseline(parameterObject.blinfo.baselineName);
			} catch (JfsException e) {
				throw Throwables.propagate(e);
			}
			baselineContent = baseline.getContent();
		}
		// Asks the baseline service for a creation document that is not saved. Its query matches
		// resources issued at the given time within this project.
		if (time != null) {
			BaselineRequest br = new BaselineRequest("Temporary_baseline");
			br.setContextUri(parameterObject.projectArea.getUrl());
			br.setQuery(String
					.format("dc:issued =\"%s\" and jazz:resourceContext = <%s>", //$NON-NLS-1$
							time, parameterObject.projectArea.getUrl()));
			try {
				BaselineCreationDocument doc = baselineService
						.getBaselineCreationDocument(br);
				subTask(null, String.format(RRSNLS.<Messages> getNLS(Messages.class).Got_point_in_time_info__parsing___));
				baselineContent = doc.getContent();
			} catch (JfsException e) {
				throw Throwables.propagate(e);
			}
		}
		// The list is read from either the stored baseline or the temporary creation document,
		// whichever was chosen above.
		BaselineReader reader = new BaselineReader(baselineContent);
		Iterable<ParsedURI> parsed = reader.parseBaselineURLS();
		if (time != null) {
			subTask(monitor, String.format(RRSNLS.<Messages> getNLS(Messages.class).Found__s_resources_at_point_in_time___s,
					Iterables.size(parsed), time));
		} else {
			subTask(monitor, String.format(RRSNLS.<Messages> getNLS(Messages.class).Found__s_resources_in_baseline___s_,
					Iterables.size(parsed), parameterObject.blinfo.baselineTitle));
		}

		// Both steps are lazy views. The reader is only consumed when the list below is filled,
		// after the count in the message above.
		parsed = filterNonVersionableURIs(parsed);
		parsed = transformToFrontsideURIS(parsed);

		subTask(monitor, String.format(RRSNLS.<Messages> getNLS(Messages.class).Sorting_versionable_uris___));
		// Materialized once so that the filter and the rewrite run a single time before sorting.
		List<URIUtil.ParsedURI> uris = Lists.newArrayList(parsed);
		parsed = null;
		forkpool.invoke(new ParallelQuickSort(uris));

		subTask(null, String.format(RRSNLS.<Messages> getNLS(Messages.class)._____s_sorted, uris.size()));

		// Only a check: a mismatch is reported and the replay goes on.
		if (parameterObject.blinfo.review != null) {
			warnIfMismatch(uris, parameterObject.blinfo.review);
		}

		subTask(monitor, String.format(RRSNLS.<Messages> getNLS(Messages.class).Creating_uri_delta___));
		// The diff runs on sorted lists: previous handled entry first, this entry second.
		URIUtil.URIDelta revisionDelta = URIUtil.createDelta(
				parameterObject.lastBaselineURIs, uris);
		subTask(monitor, String.format(RRSNLS.<Messages> getNLS(Messages.class).___created_uri_delta));

		subTask(monitor, String.format(RRSNLS.<Messages> getNLS(Messages.class).Creating_resource_delta___));
		ResourceDelta resourceDelta = findResourceDelta(parameterObject.lastBaselineURIs,
				revisionDelta);

		subTask(monitor, String.format(RRSNLS.<Messages> getNLS(Messages.class).___created_resource_delta));
		// Creates versions and mappings for this delta before the snapshot, so the historical
		// baseline is taken over a stream that already reflects this point in time.
		processDelta(mon.newChild(70), parameterObject, resourceDelta, false);

		String configTitle;
		String configDesc;
		// Normal baselines keep their title and description, and module baselines use the composed
		// module title. Reviews get a "review" title with an empty description. Each title is
		// first made unique for the project.
		if (parameterObject.blinfo.review == null) {
			if (parameterObject.blinfo.moduleMeta == null) {
				configTitle = createUniqueBaselineName(parameterObject.projectArea,
						parameterObject.blinfo.baselineTitle);
				configDesc = parameterObject.blinfo.baselineDescription;
			} else {
				configTitle = getModuleBaselineTitle(parameterObject);
				configTitle = createUniqueBaselineName(parameterObject.projectArea, configTitle);
				configDesc = parameterObject.blinfo.moduleMeta.baselineDescription;
			}
		} else {
			Resource reviewr = RDFUtil.getFirstResource(
					parameterObject.blinfo.review, RRMReviews.reviewClass);
			String reviewTitle = RDFUtil.getValue(reviewr, DCTerms.title);
			String baseTitle =  String.format(RRSNLS.<Messages> getNLS(Messages.class).review_s, reviewTitle);
			configDesc = "";
			configTitle = createUniqueBaselineName(parameterObject.projectArea, baseTitle);
		}

		// The snapshot records the entry's timestamp and creator as its creation data.
		String snapshot = createSnapshotConfiguration(mon.newChild(30), 
				parameterObject.configurationWorkspace,
				parameterObject.blinfo, configTitle, configDesc, false);

		HandledBaselineResponse response = new HandledBaselineResponse();

		if (parameterObject.blinfo.review != null) {
			Resource reviewr = RDFUtil.getFirstResource(
					parameterObject.blinfo.review, RRMReviews.reviewClass);
			Model model = reviewr.getModel();
			String state = RDFUtil.getValue(reviewr, RRMReviews.reviewStatus);
			// All four handled states point the review at the snapshot. Any other state stops the
			// upgrade with an exception.
			if (STARTED.equals(state) || COMPLETE.equals(state)) {
				RDFUtil.setValue(reviewr, RRMReviews.configuration, snapshot,
						false);
			} else if (FINALIZED.equals(state)) {
				RDFUtil.setValue(reviewr, RRMReviews.configuration, snapshot,
						false);
			} else if (PAUSED.equals(state)) {
				RDFUtil.setValue(reviewr, RRMReviews.configuration, snapshot,
						false);
			} else {
				throw new UnsupportedOperationException(
						"Unexpected review state: " + state);
			}
			// The old baseline reference is removed once the review points at the snapshot.
			RDFUtil.clearValue(reviewr, RRMReviews.reviewBaseline);

			updateArtifactsInReview(reviewr.getModel());

			// The update keeps the revision, time and contributor the review had when read.
			// migrateProject runs it later in bulk with import mode turned on.
			StorageParams p = new StorageParams();
			p.setURI(parameterObject.blinfo.reviewURI);
			p.setModel(model);
			p.setContentType(HttpContentTypes.RRCReview.getMimeType());
			p.setProjectContext(parameterObject.projectArea.getUrl());
			p.setRevisionOverride(parameterObject.blinfo.reviewRevision);
			p.setModifiedOverride(parameterObject.blinfo.reviewModified);
			p.setContributorOverride(parameterObject.blinfo.reviewContributor);
			response.updateReview = com.ibm.rdm.fronting.server.core.storage.IStorageService.UPDATE.create(p);
		} else {
			// Snapshots made for baselines are archived. Snapshots made for reviews stay active.
			ILocalConfigurationManagementService config = (ILocalConfigurationManagementService) ServiceManager
					.getService(this,
							ILocalConfigurationManagementService.class);
			try {
				config.archiveConfiguration(snapshot);
			} catch (TeamRepositoryException e) {
				Throwables.propagate(e);
			}
		}

		// Becomes the base of the next delta. The wrapper is read-only.
		response.lastBaselineURIs = Collections.unmodifiableList(uris);
		return response;
	}

	/**
	 * Asks the configuration cache for a project-unique name. When the server errors, it retries
	 * with the first half of the name, up to 10 retries, and then rethrows the last error.
	 */
	private String createUniqueBaselineName(IJAFProjectArea projectArea,
			String baselineName) {
		int retryCount = 0;
		// A missing title is replaced with the current time in milliseconds as a string.
		if (baselineName == null) {
			baselineName = String.valueOf(System.currentTimeMillis());
		}
		while(true) {
		try {
			return configCacheService.createUniqueBaselineName(
					projectArea.getUrl(), baselineName);
		} catch (InternalServerErrorException e) {
			retryCount++;
			if (retryCount > 10) {
				throw e;
			}
			// For example, "Quarterly plan" (14 characters) becomes "Quarterl" (8) on the first
			// retry and "Quar" (4) on the next.
			baselineName = baselineName.substring(0, baselineName.length() / 2);
		}
		}
	}

	/**
	 * Compares a review's artifact list with the resources of its rebuilt baseline. A warning is
	 * logged when createDelta, going from the baseline's resource URIs to the review's artifacts,
	 * reports additions.
	 */
	private void warnIfMismatch(List<ParsedURI> uris, Model review) {
		List<ParsedURI> artifactsList = Lists.newArrayList(parseURIs(RDFUtil
				.getValues(review, RRMReviews.artifact)));
		subTask(null, String.format(RRSNLS.<Messages> getNLS(Messages.class).Sorting_review_artifacts___));
		forkpool.invoke(new ParallelQuickSort(artifactsList));
		subTask(null, String.format(RRSNLS.<Messages> getNLS(Messages.class)._____s_sorted, artifactsList.size()));

		// Only URIs under the resources service's fronting URL count as artifacts. Other versioned
		// types in the baseline are ignored.
		List<ParsedURI> justArtifacts = ImmutableList
				.<ParsedURI> builder()
				.addAll(Iterables
						.filter(uris, new Predicate<ParsedURI>() {
							final String resourceURI = URIUtil
									.parse(Service.Resources.getServiceURI()
											.getFrontingServiceUrl()).toString();

							@Override
							public boolean apply(ParsedURI input) {
								String inputPath = input.toString();
								return inputPath.startsWith(resourceURI);
							}
						})).build();

		subTask(null, String.format(RRSNLS.<Messages> getNLS(Messages.class).Creating_uri_delta___));
		// Both inputs are sorted, as at every createDelta call in this class.
		URIDelta createDelta = URIUtil
				.createDelta(justArtifacts, artifactsList);
		subTask(null, String.format(RRSNLS.<Messages> getNLS(Messages.class).___created_uri_delta));
		if (!createDelta.added.isEmpty()) {
			subTask(null, RRSNLS.<Messages> getNLS(Messages.class).When_converting_list_of_artifacts_in);
		}
	}

	/**
	 * Fills the localized module-baseline title pattern with module title, baseline title and
	 * module unique id. Nulls become empty strings. moduleMeta must not be null.
	 */
	private String getModuleBaselineTitle(MigrationParameters parameterObject) {
		return String
				.format(
						RRSNLS.<Messages> getNLS(Messages.class)._Module_baseline____s_____s____s,
								Strings.nullToEmpty(parameterObject.blinfo.moduleMeta.moduleTitle),
								Strings.nullToEmpty(parameterObject.blinfo.moduleMeta.baselineTitle),
								Strings.nullToEmpty(parameterObject.blinfo.moduleMeta.moduleUniqueId));
	}

	/**
	 * Rewrites every artifact and artifactId value in the review model to its base URI, which
	 * drops parameters such as revision.
	 */
	private void updateArtifactsInReview(Model model) {
		// update artifacts so that they point at the head configuration
		List<Statement> artifactIds = model.listStatements(null,
				RRMReviews.artifactId, (RDFNode) null).toList();
		List<Statement> artifact = model.listStatements(null,
				RRMReviews.artifact, (RDFNode) null).toList();
		// Both statement lists were copied with toList() first, because changing a statement while
		// a Jena iterator is open over the model fails.
		for (Statement statement : Iterables.concat(artifactIds, artifact)) {
			RDFNode node = statement.getObject();
			// Resource objects are replaced with a resource for the base URI.
			if (node.isResource()) {
				URIUtil.ParsedURI uri = URIUtil.parse(node.asResource()
						.getURI());
				Resource changed = model.createResource(uri.getBaseUri()
						.toString());
				statement.changeObject(changed);
			} else if (node.isLiteral()) {
				// Literal objects are parsed as URIs and replaced with a plain string literal of
				// the base URI.
				URIUtil.ParsedURI uri = URIUtil.parse(statement.getLiteral()
						.toString());
				statement.changeObject(uri.getBaseUri().toString());
			}
		}
	}

	/**
	 * Turns one delta into version resources and stream mappings. The live pass uses the current
	 * time and ADMIN. Replay entries use their own timestamp and creator.
	 */
	private void processDelta(IProgressMonitor monitor,
			MigrationParameters params, ResourceDelta resourceDelta,
			boolean isLive) {
		SubMonitor mon = SubMonitor.convert(monitor);
		mon.beginTask("", 2);
		String baselineTitle;
		// The title labels the change sets: a fixed live title, the review title, or the baseline
		// title.
		if (isLive) {
			baselineTitle = RRSNLS.<Messages> getNLS(Messages.class).Current_data_in_default_configuration;
		} else if (params.blinfo.review != null) {
			Resource reviewr = RDFUtil.getFirstResource(
					params.blinfo.review, RRMReviews.reviewClass);
			String reviewTitle = RDFUtil.getValue(reviewr, DCTerms.title);
			baselineTitle = String.format(RRSNLS.<Messages> getNLS(Messages.class)._Review___s_, reviewTitle); //$NON-NLS-1$
		} else {
			baselineTitle = params.blinfo.baselineTitle;
		}
		// Returns version URI to metadata, which createMappings uses to date each mapping.
		Map<String, VersionMetadata> versionToMetadata = syncVersionResources(
				mon.newChild(1),
				baselineTitle,
				params.headConceptURIs,
				params.configurationWorkspace,
				resourceDelta, params.projectArea.getUrl());
		// blinfo is null only in the live pass.
		Timestamp timestamp = params.blinfo == null ? new Timestamp(
				System.currentTimeMillis()) : params.blinfo.timestamp;
		// The live pass is attributed to ADMIN because it has no single creator.
		IContributorHandle creatorHandle = isLive ? getAdminContributorHandle() : params.blinfo.creator;
		createMappings(mon.newChild(1), 
				timestamp, params.configurationWorkspace, resourceDelta, 
				params.headConceptURIs, 
				params.commentNumberUris,
				baselineTitle, creatorHandle, 
				versionToMetadata, isLive, params.projectArea);

		// Comment-number resources are mapped once per project. The first delta that runs (first
		// handled entry, or the live pass if there is none) takes them, and later deltas see an
		// empty list.
		params.commentNumberUris = Collections.emptyList();
	}

	/**
	 * Groups a URI diff by concept, where the concept is the base URI's path. A concept that is
	 * both removed and added becomes an update. Otherwise the URI is reported as added or removed.
	 */
	private ResourceDelta findResourceDelta(
			List<ParsedURI> lastBaselineURIs, URIDelta revisionDelta) {
		ImmutableList.Builder<ParsedURI> addedResources = ImmutableList
				.builder();
		ImmutableList.Builder<URIUpdate> updatedResources = ImmutableList
				.builder();
		ImmutableList.Builder<ParsedURI> removedResources = ImmutableList
				.builder();
		// Concept keys must be unique within each side. Guava's uniqueIndex throws if one side
		// holds two revisions of the same concept.
		Map<String, ParsedURI> conceptToRemoval = Maps.uniqueIndex(
				revisionDelta.removed, new Function<ParsedURI, String>() {
					@Override
					public String apply(ParsedURI input) {
						return input.getBaseUri().toPath().toString();
					}
				});
		Map<String, ParsedURI> conceptToAdds = Maps.uniqueIndex(
				revisionDelta.added, new Function<ParsedURI, String>() {
					@Override
					public String apply(ParsedURI input) {
						return input.getBaseUri().toPath().toString();
					}
				});
		List<ParsedURI> removeCopy = Lists.newArrayList(revisionDelta.removed);
		// For example, removed [A?revision=3] and added [A?revision=5, B?revision=1] give one
		// update A 3→5 and one added B, and A's removal is taken off the copy.
		for (ParsedURI uri : revisionDelta.added) {
			String concept = uri.getBaseUri().toPath().toString();
			URIUtil.ParsedURI removedURI = conceptToRemoval.get(concept);
			if (removedURI == null) {
				addedResources.add(uri);
			} else {
				URIUpdate update = new URIUpdate();
				update.from = removedURI;
				update.to = uri;
				updatedResources.add(update);
				removeCopy.remove(removedURI);
			}
		}
		// Only removals that were not matched with an add are left here, and they are reported as
		// removed.
		for (ParsedURI uri : removeCopy) {
			String concept = uri.getBaseUri().toPath().toString();
			URIUtil.ParsedURI addedURI = conceptToAdds.get(concept);
			if (addedURI == null) {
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
	 * Creates a historical baseline under the parent configuration, with a title made unique
	 * within the parent's component and the entry's timestamp and creator. Returns the new
	 * configuration URL.
	 */
	private String createSnapshotConfiguration(IProgressMonitor monitor,
			String parentConfigurationURI, BLInfo bsinfo, String configTitle,
			String configDescription, boolean initiallyArchived) {
		SubMonitor mon = SubMonitor.convert(monitor);
		mon.beginTask("", 1); //$NON-NLS-1$
		String snapshotConfigurationURL = null;
		try {
			String uniqueTitle = makeUniqueBaseline(configTitle,parentConfigurationURI);
			subTask(mon, String.format(
					RRSNLS.<Messages> getNLS(Messages.class).Creating_CM_Baseline___s______s____,
					uniqueTitle, configDescription));
			// initiallyArchived is false at its one call site. handleBaseline archives baseline
			// snapshots afterwards.
			snapshotConfigurationURL = localConfigService
					.createHistoricalBaseline(parentConfigurationURI,
							uniqueTitle, configDescription, bsinfo.timestamp,
							bsinfo.creator, initiallyArchived);
			subTask(mon, String.format(RRSNLS.<Messages> getNLS(Messages.class).___created_baseline));
		} catch (TeamRepositoryException e) {
			Throwables.propagate(e);
		}
		mon.worked(1);
		return snapshotConfigurationURL;
	}

	/**
	 * Keeps changing the title until it is unique within the parent configuration's component. A
	 * trailing "(N)" is increased by one, and otherwise " (1)" is appended. For example, "Plan"
	 * becomes "Plan (1)" and then "Plan (2)".
	 */
	private String makeUniqueBaseline(String title, String parentConfigurationURI) {
		String uniqueTitle = title;
		// p captures the number inside a trailing parenthesis. n matches the whole trailing "(N)"
		// plus any spaces after it, so those spaces are dropped when it is replaced.
		Pattern p = Pattern.compile(".*(\\((\\d+)\\)\\s*$)"); //$NON-NLS-1$
		Pattern n = Pattern.compile("(\\(\\d+\\)\\s*$)"); //$NON-NLS-1$
		try {
			while (!localConfigService.isBaselineNameUnique(uniqueTitle,  localConfigService.getComponent(parentConfigurationURI))) {
				Matcher m = p.matcher(uniqueTitle);
				if (m.find()) {
					String i = m.group(2);
					Integer nextInt = Ints.tryParse(i);
					// tryParse returns null when the digits do not fit in an int. In that case "
					// (1)" is appended instead.
					if (nextInt == null) {
						uniqueTitle += " (1)"; //$NON-NLS-N$
						continue;
					}
					nextInt = nextInt+1;
					// For example, "Plan (2) " becomes "Plan (3)".
					m = n.matcher(uniqueTitle);
					StringBuffer b = new StringBuffer();
					while (m.find()) {
						m.appendReplacement(b, Matcher.quoteReplacement("(" + nextInt+ ")"));
					}
					m.appendTail(b);
					uniqueTitle = b.toString();
				} else {
					uniqueTitle += " (1)"; //$NON-NLS-N$
				}
			}
		} catch (TeamRepositoryException e) {
			throw Throwables.propagate(e);
		}
		return uniqueTitle;
	}

	/**
	 * Builds concept-to-version records for a delta and writes them to the stream as historical
	 * change sets. The records come from added and updated versions, from removals (flagged with
	 * true, read from each resource's last revision) and from comment-number resources. They are
	 * written in batches of 5000 keys, in parallel when more than one batch and more than one
	 * thread are available.
	 */
	private void createMappings(IProgressMonitor monitor,
			Timestamp timestamp, String defaultWorkspace,
			ResourceDelta delta,
			Map<ParsedURI, VersionMetadata> headConceptURIs,
			Collection<ParsedURI> commentNumberURIs,
			String baselineTitle,
			IContributorHandle creatorHandle,
			Map<String, VersionMetadata> versionToVersionMetadata,
			boolean isLive, IJAFProjectArea pArea) {
		SubMonitor mon = SubMonitor.convert(monitor);
		mon.beginTask("", 1); //$NON-NLS-1$
		subTask(monitor, String.format(RRSNLS.<Messages> getNLS(Messages.class).resource_delta_has_s, delta.size(), pArea.getName()));
		subTask(mon, String.format(RRSNLS.<Messages> getNLS(Messages.class).Creating_mappings___));
		
		// Updates are mapped to their new revision, the same as additions.
		List<ParsedURI> newVersions = Lists.newArrayList(delta.addedResources);
		
		Collection<ParsedURI> updateVersions = Collections2.transform(
				delta.updatedResources,
				new Function<URIUpdate, ParsedURI>() {

					@Override
					public ParsedURI apply(URIUpdate input) {
						return input.to;
					}
				});
		newVersions.addAll(updateVersions);
		// The difference before and after the filter is the number of review-comment URIs left
		// out, which is only reported.
		int removedComments = newVersions.size();

		// exclude review comments
		newVersions = Lists.newArrayList(Iterables.filter(newVersions, new Predicate<ParsedURI>() {
			Collection<ParsedURI> uris = reviewComments.get(pArea.getUrl());
			@Override public boolean apply(ParsedURI input) {
				return !uris.contains(input);
			}
		}));
		removedComments = removedComments - newVersions.size();
		
		subTask(monitor, String.format(RRSNLS.<Messages> getNLS(Messages.class).creating_s_mappings, newVersions.size() + delta.removedResources.size() + commentNumberURIs.size(), commentNumberURIs.size(), newVersions.size(), delta.removedResources.size(), removedComments));
		// Reads metadata for updated versions and comment numbers. It serves as the second lookup
		// when syncVersionResources has no entry.
		Map<String, VersionMetadata> updateMetadata = getMetadata(updateVersions, commentNumberURIs);

		List<ParsedURI> removed = Lists.newArrayList(delta.removedResources);
		
		Map<String, MigrationVersionInfo> versionAdditions = Maps
				.newConcurrentMap();
		// Records are keyed by front-side concept. A later URI for the same concept overwrites an
		// earlier one.
		for (ParsedURI uri : newVersions) {
			ParsedURI headRevisionUri = null;
			// A head URI is reduced to its base URI here, so its concept maps to the concept URL
			// itself and its revision is kept in headRevisionUri.
			if (headConceptURIs.containsKey(uri)) {
				headRevisionUri = uri;
				uri = uri.getBaseUri();
			} else {
				headRevisionUri = uri;
			}
			String frontSideConcept = serviceInfoRegistry.getResourceMapping(uri.getBaseUri().toString()).getRRSFrontingResourceUrl();
			String revision = uri.getFirstParamValue("revision");
			String frontSideVersion;
			// A revisioned URI is turned into "path**revision" before the lookup, matching the
			// keys produced by getVersionUri.
			if (revision == null) {
				frontSideVersion = frontSideConcept;
			} else {
				ParsedURI newURI = uri.getBaseUri().setPath(uri.toPath().toString() + "**" + revision);
				frontSideVersion = serviceInfoRegistry.getResourceMapping(newURI.toString()).getRRSFrontingResourceUrlRevisionedUrl();
			}
			
			VersionMetadata meta = versionToVersionMetadata.get(frontSideVersion);

			if (meta == null) {
				// fall back to the metadata gathered for updated versions
				meta = updateMetadata.get(frontSideVersion);
			}
			// Last try: the head revision's "**" key, checked in both metadata maps.
			if (meta == null) {
				String headRevision = headRevisionUri.getFirstParamValue("revision");
				ParsedURI newURI = uri.getBaseUri().setPath(headRevisionUri.toPath().toString() + "**" + headRevision);
				String key = serviceInfoRegistry.getResourceMapping(newURI.toString()).getRRSFrontingResourceUrlRevisionedUrl();
				meta = versionToVersionMetadata.get(key);
				if (meta == null) {
					meta = updateMetadata.get(key);
				}
			}
			// A version with no metadata in any map gets no mapping and is left out without a
			// message.
			if (meta == null) {
				continue;
			}

			Timestamp creationTime = meta.created;
			IContributorHandle creator = meta.creator;
			String storageVersion = serviceInfoRegistry.getResourceMapping(
					frontSideVersion).getJFSStorageAreaResourceUrl();
			// Added versions pass false in both flag positions, while removals below pass true
			// first.
			versionAdditions.put(
					frontSideConcept,
					new MigrationVersionInfo(frontSideVersion, storageVersion,
							creationTime, creator, false, false));
		}
		try {
			// Removed resources get their time and user from the last revision in storage, fetched
			// in one bulk call.
			List<ResourceInfo> removedResourcesToRetrieve = Lists.newArrayList();
			Map<String,String> resultToUrl=new HashMap<>();
	        // Used per request to fetch the last revision. The bulk call itself uses the default
	        // options.
	        StorageOptions options = StorageOptions.fetchLastRevision();
	    	for (ParsedURI uri : removed) {
				String baseUri = uri.getBaseUri().toString();
				IRRSResourceMapping mapping = serviceInfoRegistry
						.getResourceMapping(baseUri);
				String namespace = mapping.getJFSNamespace();
				String name = mapping.getJFSResourceName();
    		
				removedResourcesToRetrieve.add( new ResourceInfo(namespace, name, options));
				// The key "namespace+name" links each retrieved resource back to the base URI it
				// was requested for.
				resultToUrl.put(namespace+"+"+name, baseUri);
	    	}
			// Any failure in this block is handed to Throwables.propagate.
			List<IResource> retrievedResources = foundationStorageService.bulkRetrieveResources(removedResourcesToRetrieve, StorageOptions.DEFAULT);
	    	for (IResource retrievedResource : retrievedResources) {
				Date lastModifiedDate = retrievedResource.getModified();
				Timestamp lastModifiedTimestamp = new Timestamp(lastModifiedDate.getTime());
				IContributorHandle user = retrievedResource.getModifiedBy();
				String name = retrievedResource.getName();
				String namespace = retrievedResource.getStorageAreaName();
				String conceptUri=resultToUrl.get(namespace+"+"+name);
				// Removals carry empty version and storage strings, only the time, the user and
				// the flag set to true.
				MigrationVersionInfo versionInfo = new MigrationVersionInfo(
	    				"",
	    				"",
	    				lastModifiedTimestamp,
	    				user,
	    				true,
	    				false);
	    		versionAdditions.put(conceptUri, versionInfo);
	    	}
		}
		catch(Exception ex) {
			Throwables.propagate(ex);
		}
		// Comment numbers are mapped by concept URL, with metadata from the server path keys
		// filled in by getMetadata.
		for (Iterator<ParsedURI> it = commentNumberURIs.iterator(); it.hasNext();) {
			ParsedURI uri = it.next();
			
			String frontSideConcept = serviceInfoRegistry.getResourceMapping(
					uri.getBaseUri().toString()).getRRSFrontingResourceUrl();
			String frontSideVersion = frontSideConcept;
			VersionMetadata meta = versionToVersionMetadata.get(frontSideVersion);
			if (meta == null) {
				meta = updateMetadata.get(frontSideVersion);
			}
			if (meta == null) {
				continue;
			}
			Timestamp creationTime = meta.created;
			IContributorHandle creator = meta.creator;
			String storageVersion = serviceInfoRegistry.getResourceMapping(
					frontSideVersion).getJFSStorageAreaResourceUrl();
			versionAdditions.put(
					frontSideConcept,
					new MigrationVersionInfo(frontSideVersion, storageVersion,
							creationTime, creator, false, false));
		}
		boolean debug = false;
		if (debug) {
			String cstitle="";
			if (isLive) {
				cstitle = RRSNLS.<Messages> getNLS(Messages.class).ChangeSet_for_active_resources_;
			} else {
				cstitle = String.format(RRSNLS.<Messages> getNLS(Messages.class).ChangeSet_for__s_s, baselineTitle, "");
			}
			System.out.println(String.format("Data for %s changeset", cstitle));
			List<Entry<String, MigrationVersionInfo>> sorted = Ordering
					.natural()
					.onResultOf(
							new Function<Entry<String, MigrationVersionInfo>, String>() {
								@Override
								public String apply(
										Entry<String, MigrationVersionInfo> input) {
									return input.getKey();
								}
							}).sortedCopy(versionAdditions.entrySet());
			for (Entry<String, MigrationVersionInfo> e : sorted) {
				String concept = e.getKey();
				MigrationVersionInfo i = e.getValue();
				String user;
				try {
					user = contributorService.getURIForContributor(i
							.getCreator());
				} catch (TeamRepositoryException e1) {
					user = "";
				}
				System.out.println(String.format(
						"%s - %s (Deleted: %s, Creator %s, Time %s)", concept,
						i.getVersion(), i.isDeleted(), user,
						i.getCreationTime()));
			}
		}
		// For example, 12000 keys give three batches of 5000, 5000 and 2000.
		final List<String> keys = Lists.newArrayList(versionAdditions.keySet());
		List<List<String>> partitions = (List<List<String>>) Lists.partition(keys, 5000);
		subTask(mon, String.format(RRSNLS.<Messages> getNLS(Messages.class).Using__s_partitions___, partitions.size()));
		final int listSize = partitions.size();
		
		// One batch of the stream update. It copies its slice of the shared map and writes it as
		// one historical change set titled by baseline and batch suffix.
		class BulkUpdateMappings implements Callable<Object> {
			private final Set<String> partition;
			private final String suffix;


			BulkUpdateMappings(Set<String> partition, String suffix) {
				this.partition = partition;
				this.suffix = suffix;
			}

			@Override
			public Object call() {
				try {
					String cstitle="";
					if (isLive) {
						cstitle = String.format(RRSNLS.<Messages> getNLS(Messages.class).ChangeSet_for_active_resources_, suffix);
					} else {
						cstitle = String.format(RRSNLS.<Messages> getNLS(Messages.class).ChangeSet_for__s_s, baselineTitle, suffix);
					}

					Set<String> ignored = Sets.newHashSet();
					Set<String> internal = Sets.newHashSet();
					ConceptFilters filters = new ConceptFilters(ignored, internal);

					// A filtered copy, so each task passes a plain map of just its own keys.
					Map<String, MigrationVersionInfo> subset = Maps.newHashMap(Maps.filterKeys(versionAdditions, new Predicate<String>() {
						
						@Override
						public boolean apply(String input) {
							return partition.contains(input);
						}
					}));

					subTask(
							mon,
							String.format(
									RRSNLS.<Messages> getNLS(Messages.class).Updating_stream_with_a_batch_of_mappings_of_size__s___,
									subset.size(), cstitle));
					Stopwatch t = Stopwatch.createStarted();

					// Every batch uses the same stream, timestamp and creator, and empty filter
					// sets.
					localConfigService.updateConfigurationHistorical2(
							defaultWorkspace, cstitle, subset,
							filters, timestamp, creatorHandle);
					t.stop();

					long ms = t.elapsed(TimeUnit.MILLISECONDS);
					// The rate is entries divided by milliseconds, times 1000. With float
					// division, a zero-millisecond batch shows an infinite rate instead of
					// throwing.
					float mps = ((float) subset.size()) / ms * 1000;
					float mspm = ((float) ms) / subset.size();

					subTask(
							mon,
							String.format(
									RRSNLS.<Messages> getNLS(Messages.class).____updated_stream_in__s___s_mappings_per_second_or__sms_per_mapping_,
									ValueFormatter.formatNanos(t.elapsed(TimeUnit.NANOSECONDS)), mps,
									mspm));
				} catch (TeamRepositoryException e) {
					Throwables.propagate(e);
				}
				return null;
			}

		}
		// The suffix shows batch position and count only when there is more than one batch.
		List<Callable<Object>> bulkUpdater = Lists.newArrayList();
		for (int i = 0; i < partitions.size(); i++) {
			final Set<String> partition = Sets.newHashSet(partitions.get(i));
			String suffix;
			// For example, the second of three batches gets " 2/3".
			if (listSize > 1) {
				suffix = " "+(i+1) + "/" + listSize;
			} else {
				suffix = "";
			}
			bulkUpdater.add(new BulkUpdateMappings(partition, suffix));
		}

		{
			Stopwatch total = Stopwatch.createStarted();
			if (!bulkUpdater.isEmpty()) {
				if (bulkUpdater.size() == 1) {
					// A single batch runs on the calling thread. Errors it raises are read from
					// the returned future and rethrown as unchecked.
					Futures.getUnchecked(MoreExecutors.sameThreadExecutor().submit(bulkUpdater.get(0)));
				} else {
					// With more than one thread, batches run in parallel and the latch waits for
					// all of them, failed ones included. Their errors are then rethrown here.
					if (threads != 1) {
						final CountDownLatch latch=new CountDownLatch(bulkUpdater.size());
						List<ListenableFuture<Object>> futures = Lists.newArrayList();
						for (Callable<Object> callable : bulkUpdater) {
							ListenableFuture<Object> f = defaultExecutor.submit(callable);
							futures.add(f);
							f.addListener(new Runnable() {
								@Override
								public void run() {
									latch.countDown();
								}
							}, MoreExecutors.sameThreadExecutor());
						}
						// Waits for every batch even if the thread is interrupted, so no batch is
						// still running when errors are collected.
						Uninterruptibles.awaitUninterruptibly(latch);
						// Futures are read in submission order, so the first failed batch in that
						// order is the one rethrown.
						for (ListenableFuture<Object> future : futures) {
							Futures.getUnchecked(future);
						}
					} else {
						// With one thread, the batches run one after another on the calling
						// thread.
						List<Future<Object>> invokeAll = null;
						try {
							invokeAll = MoreExecutors.sameThreadExecutor().invokeAll(bulkUpdater);
						} catch (InterruptedException e1) {
							Throwables.propagate(e1);
						}
						if (invokeAll != null) {
							for (Future<Object> future : invokeAll) {
								Futures.getUnchecked(future); // we are requesting the values so any errors will be collected
							}
						}
					}
				}
			}
			total.stop();
			// The total summary is printed only when there were mappings, which avoids dividing by
			// a zero key count.
			if (!keys.isEmpty()) {
				long ms = total.elapsed(TimeUnit.MILLISECONDS);
				float mps = ((float) keys.size()) / ms * 1000;
				float mspm = ((float) ms) / keys.size();
				subTask(
						mon,
						String.format(
								RRSNLS.<Messages> getNLS(Messages.class).Total_time_for_updating_stream_with__s_mappings_is__s___s_mappings_per_second__or__sms_per_mapping_,
								keys.size(), ValueFormatter.formatNanos(total.elapsed(TimeUnit.NANOSECONDS)), mps,
								mspm));
			}
		}
		mon.worked(1);
	}

	/**
	 * Runs a CHECK on each updated version and comment-number URI. Updates are keyed by their "**"
	 * version URI and comments by server path. Duplicate keys across both groups make the build
	 * step fail.
	 */
	private Map<String, VersionMetadata> getMetadata(
			Iterable<URIUtil.ParsedURI> updateVersions,
			Iterable<ParsedURI> commentNumberURIs) {
		subTask(null, String.format(RRSNLS.<Messages> getNLS(Messages.class).Gathering_revision_metadata___));
		ImmutableMap.Builder<String, VersionMetadata> metadata = ImmutableMap
				.builder();
		List<IServiceRequest> isrs = Lists.newArrayList();
		// Two fresh objects tag each request's kind, and they are compared by identity when the
		// responses are read.
		Object value_UPDATE = new Object();
		Object value_COMMENT = new Object();
		String type = "type";
		for (ParsedURI uri : updateVersions) {
			StorageParams p = new StorageParams();
			p.setURI(uri);
			p.setUserData(type, value_UPDATE);
			isrs.add(com.ibm.rdm.fronting.server.core.storage.IStorageService.CHECK.create(p));
		}
		for (ParsedURI uri : commentNumberURIs) {
			StorageParams p = new StorageParams();
			p.setURI(uri);
			p.setUserData(type, value_COMMENT);
			isrs.add(com.ibm.rdm.fronting.server.core.storage.IStorageService.CHECK.create(p));
		}
		List<IServiceExchange> exchanges = CoreServices.bulk(new CoreParams(),
				isrs);
		for (IServiceExchange exchange : exchanges) {
			if (exchange.getRequest().getParameters().getUserData(type) == value_UPDATE) {
				String versionURI = getVersionUri(exchange.getResponse()
						.getURI());
				metadata.put(
						versionURI,
						new VersionMetadata(exchange.getResponse()
								.getLastModifiedTimestamp(), exchange
								.getResponse().getLastModifiedUserHandle()));
			} else {
				String versionURI = exchange.getResponse()
						.getServerPathURI();
				metadata.put(
						versionURI,
						new VersionMetadata(exchange.getResponse()
								.getLastModifiedTimestamp(), exchange
								.getResponse().getLastModifiedUserHandle()));
			}
		}
		subTask(null, String.format(RRSNLS.<Messages> getNLS(Messages.class).done));
		return metadata.build();
	}

	/**
	 * Maps a revision URI to its front-side revisioned URL and replaces "?revision=" with "**".
	 * For example, "<base>?revision=5" becomes "<base>**5".
	 */
	private String getVersionUri(String revisionURI) {
		String versionURI = this.serviceInfoRegistry
				.getResourceMapping(revisionURI)
				.getRRSFrontingResourceUrlRevisionedUrl();
		versionURI = versionURI.replace("?revision=", "**"); //$NON-NLS-N$
		return versionURI;
	}

	/**
	 * Creates version resources for the delta's added and updated URIs and for the project's
	 * review comments. Resources that are currently heads are not copied and reuse the head
	 * metadata instead. Returns metadata keyed by version URI for every version it saw.
	 */
	private Map<String, VersionMetadata> syncVersionResources(IProgressMonitor monitor,
			final String baselineTitle,
			final Map<ParsedURI, VersionMetadata> headConceptURIs,
			String defaultWorkspace,
			final ResourceDelta delta,
			String projectUrl) {
		subTask(monitor, String.format(RRSNLS.<Messages> getNLS(Messages.class).Since_the_last_baseline__s____s_resources_are_new___s_resources_are_removed___s_resources_are_updated, baselineTitle, delta.addedResources.size(), delta.removedResources.size(),
				delta.updatedResources.size()));
		
		// A set, so a URI that is both an update target and a review comment is handled once.
		final Set<ParsedURI> added = Sets.newHashSet(delta.addedResources);
		added.addAll(Collections2.transform(delta.updatedResources,
				new Function<URIUpdate, ParsedURI>() {

					@Override
					public ParsedURI apply(URIUpdate input) {
						return input.to;
					}
				}));
		
		// add review comments into each mapping creation phase
		added.addAll(reviewComments.get(projectUrl));

		int before = added.size();
		// Head URIs are moved from added to headMeta. The loop runs over whichever collection is
		// smaller and uses the other for hash lookups.
		Set<ParsedURI> headMeta = Sets.newHashSet();
		/* less processing */
		if (added.size() > headConceptURIs.size()) {
			for (Iterator<ParsedURI> i = headConceptURIs.keySet().iterator(); i
					.hasNext();) {
				ParsedURI u = i.next();
				if (added.remove(u)) {
					headMeta.add(u);
				}
			}
		}
		else {
			for (Iterator<ParsedURI> i = added.iterator(); i
					.hasNext();) {
				ParsedURI u = i.next();
				if (headConceptURIs.containsKey(u)) {
					i.remove();
					headMeta.add(u);
				}
			}
		}
		
		// optimization - since there can be a lot of possibly 
		// identical resources between the current head and the last
		// baseline.  we should only create versions for those
		// resources which are different than that in head 
		
		int after = before - added.size();
		// after is the number of head URIs taken out of the list, and added now holds only
		// non-head URIs.
		subTask(monitor, String.format(RRSNLS.<Messages> getNLS(Messages.class).Not_creating__s_versions_which_are_currently_active_in_head__Creating__s_versions___, after, added.size()));
		
		Collection<ParsedURI> removed = Collections.emptyList();
		subTask(null, String.format(RRSNLS.<Messages> getNLS(Messages.class).Reading_revision_data___));
		List<IServiceRequest> retrieves = Lists.newArrayList();
		// The full content of each non-head revision is read so that it can be copied into a
		// version resource.
		for (ParsedURI uri : added) {
			StorageParams p = new StorageParams();
			p.setURI(uri);
			retrieves.add(com.ibm.rdm.fronting.server.core.storage.IStorageService.RETRIEVE.create(p));
		}
		Collection<IServiceExchange> results = CoreServices.bulk(
				new CoreParams(), retrieves, false);

		subTask(null, String.format(RRSNLS.<Messages> getNLS(Messages.class).Creating_new_version_resources___));
		{
			retrieves = null;
			List<IServiceRequest> checks = Lists.newArrayList();
			ImmutableMap.Builder<String, VersionMetadata> newVersionToMetadata = ImmutableMap
					.builder();
			List<IServiceRequest> updates = Lists.newArrayList();
			// A revision that is gone or missing is logged and left out, and the rest are still
			// created.
			for (IServiceExchange x : results) {
				try {
					IServiceResponse response = x.getResponse();
					// The "**" version URI is both the CHECK target and the source of the new
					// resource's name, which is its last path segment.
					String versionURI = getVersionUri(response.getURI());

					checks.add(com.ibm.rdm.fronting.server.core.storage.IStorageService.CHECK
							.create(new StorageParams().setURI(versionURI)));

					InputStream stream = ((InputStream) response
							.getAdapter(InputStream.class));

					IServiceInfoRegistry serviceInfo = serviceInfoRegistry;
					IRRSResourceMapping mapping = serviceInfo
							.getResourceMapping(response.getServerPathURI());
					StorageParams create = new StorageParams();
					create.setStream(stream);
					create.setCreatedOverride(response.getCreatedTime());
					create.setCreatorOverride(response.getCreatedUser());
					create.setModifiedOverride(response.getLastModifiedTime());
					create.setContributorOverride(response
							.getLastModifiedUser());
					create.setConceptUri(response.getServerPathURI());
					create.setConfigurationUri(defaultWorkspace);
					create.setURI(mapping.getFrontingServiceUrl());
					create.setContentType(response.getContentType());
					create.setProjectContext(response.getProjectContext());

					URIUtil.ParsedURI u = URIUtil.parse(versionURI);
					create.setName(u.toPath().lastSegment());

					// The override parameters are set above, but override use is switched off with
					// setUseOverrideParams(false).
					create.setUseOverrideParams(false);
					create.setDontVersion(true);
					create.setIfMatches("*");
					updates.add(com.ibm.rdm.fronting.server.core.storage.IStorageService.CREATE.create(create));
					newVersionToMetadata.put(
							versionURI,
							new VersionMetadata(response
									.getLastModifiedTimestamp(), response
									.getLastModifiedUserHandle()));
				} catch (NotFoundException notFound) {
					log.logError(
							String.format(
									RRSNLS.<Messages> getNLS(Messages.class).error_syncing_version_resources),
							notFound);
				} catch (GoneException gone) {
					log.logError(
							String.format(
									RRSNLS.<Messages> getNLS(Messages.class).error_syncing_version_resources),
							gone);
				}
			}
			// Version resources that already exist are dropped from the create list, so a rerun
			// does not create them twice. A NotFound answer means the version is still to be
			// created.
			Collection<IServiceExchange> checkResults = CoreServices.bulk(
					new CoreParams(), checks, false);
			for (IServiceExchange x : checkResults) {
				try {
					IServiceResponse response = x.getResponse();
					if (response.getServerPathURI() != null) {
						for (Iterator<IServiceRequest> iterator = updates
								.iterator(); iterator.hasNext();) {
							StorageParams params = (StorageParams) iterator
									.next().getParameters();
							// A create matches an existing version when its target URI plus name
							// equals the server path the CHECK reported.
							if (response.getServerPathURI().equals(
									params.getParsedURI()
											.appendPath(params.getName())
											.toString())) {
								iterator.remove();
							}
						}
					}
				} catch (NotFoundException e) {
					// ok
				}
			}
			for (ParsedURI uri : removed) {
				StorageParams p = new StorageParams();
				p.setURI(uri);
				p.setDontVersion(true);
				updates.add(com.ibm.rdm.fronting.server.core.storage.IStorageService.DELETE.create(p));
			}
			// Heads get their metadata from the head map under the same "**" key form.
			for (ParsedURI uri : headMeta) {
				String versionURI = getVersionUri(uri.toString());
				newVersionToMetadata.put(versionURI, headConceptURIs.get(uri));
			}
			// Create failures are only logged, and the metadata map is returned either way.
			CoreServices.bulk(new CoreParams(), updates,
					getErrorReportingHandler());
			subTask(null, String.format(RRSNLS.<Messages> getNLS(Messages.class).___done_creating_resources));
			return newVersionToMetadata.build();
		}
	}

	/**
	 * Returns a lazy view, so each access parses again. warnIfMismatch copies it once into a list
	 * before sorting.
	 */
	private List<URIUtil.ParsedURI> parseURIs(List<String> values) {
		List<ParsedURI> uris = Lists.transform(values,
				new Function<String, URIUtil.ParsedURI>() {
					@Override
					public ParsedURI apply(String input) {
						return URIUtil.parse(input);
					}
				});
		return uris;
	}

	/**
	 * Lazy filter that keeps URIs whose path segment 2 names a versioned storage area.
	 */
	private Iterable<URIUtil.ParsedURI> filterNonVersionableURIs(
			Iterable<ParsedURI> uris) {

		uris = Iterables.filter(uris, new Predicate<URIUtil.ParsedURI>() {
			@Override
			public boolean apply(ParsedURI input) {
				return storageURIs.contains(input.toPath().segment(2));
			}
		});
		return uris;
	}

	/**
	 * Lazy rewrite of storage-side URIs to front-side ones. Path segments 0 to 2 are replaced by
	 * rmURI plus the fronting name for segment 2, and the remaining path and all parameters are
	 * kept.
	 */
	private Iterable<URIUtil.ParsedURI> transformToFrontsideURIS(
			Iterable<ParsedURI> uris) {
		uris = Iterables.transform(uris,
				new Function<URIUtil.ParsedURI, URIUtil.ParsedURI>() {
					@Override
					public ParsedURI apply(ParsedURI input) {
						IPath inputPath = input.toPath();
						String backside = inputPath.segment(2);
						String frontside = backsideToFrontsideMap.get(backside);
						// For example, "/a/b/store/x/y?revision=4" becomes rmURI +
						// "/front/x/y?revision=4" when store maps to front.
						URIUtil.ParsedURI uri = rmURI.appendPath(frontside)
								.appendPath(inputPath.removeFirstSegments(3));
						uri = uri.setParams(input.getAllParams());
						return uri;
					}
				});
		return uris;
	}
}
