/*
 * Migrates the versioned states of one artifact concept, together with its partner concepts
 * (bookmark, module structure, module system resource and wrapped resource), into migrated model
 * items. transformWithTransformRecorder sorts each incoming state, fetches the partner concept
 * infos on the first usable state, and sends it to transformArtifact or transformModule. Those
 * methods walk partners-table rows, build items through the transform cache, set parent folders
 * from bookmark states, copy system properties, and chain predecessors through versionToItem and
 * runningArtifactPredecessor. Per-instance caches hold parsed RDF models, folder handles, module
 * system resource properties and rewritten structure content. All but the last structure of a
 * module are rewritten on a shared static pool. Rows are skipped for states that have not yet
 * passed through transform, so the order of transform calls affects the result.
 */
package com.ibm.rdm.repotools.internal.migration.m06.handlers.artifacts;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.UncheckedExecutionException;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.shared.PropertyNotFoundException;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.jena.core.RRMModules;
import com.ibm.rdm.fronting.server.common.jena.core.RRMRequirements;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType.ArtifactFormats;
import com.ibm.rdm.fronting.server.common.jena.core.RRMWrapperResource;
import com.ibm.rdm.fronting.server.common.modules.Module;
import com.ibm.rdm.fronting.server.common.util.ArtifactModel;
import com.ibm.rdm.fronting.server.common.util.ArtifactRdfXmlRepair;
import com.ibm.rdm.fronting.server.common.util.RDFWriterUtil;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.concurrent.JazzContext;
import com.ibm.rdm.fronting.server.concurrent.RMContext;
import com.ibm.rdm.fronting.server.core.nav.Bookmark;
import com.ibm.rdm.fronting.server.rrs.modules.internal.storage.impl.ModuleResourceUris;
import com.ibm.rdm.fronting.server.rrs.modules.internal.storage.impl.structure.ModuleStructureSerialiser;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.requirements.ArtifactFormatFinder;
import com.ibm.rdm.fronting.server.services.uri.IModelItemHandleToUriConverter;
import com.ibm.rdm.fronting.server.services.uri.IUriToModelItemHandleConverter;
import com.ibm.rdm.fronting.server.services.users.IContributorFinder;
import com.ibm.rdm.fronting.server.util.Jaf06Util;
import com.ibm.rdm.logging.DNLogFactory;
import com.ibm.rdm.logging.IDNLog;
import com.ibm.rdm.repotools.internal.migration.m06.BookmarkStateFilter;
import com.ibm.rdm.repotools.internal.migration.m06.IConsumerPerformanceRecorder;
import com.ibm.rdm.repotools.internal.migration.m06.IConsumerPerformanceRecorder.ExecutionResult;
import com.ibm.rdm.repotools.internal.migration.m06.IConsumerPerformanceRecorder.ITransformRecorder;
import com.ibm.rdm.repotools.internal.migration.m06.IConsumerPerformanceRecorder.TransformRecorderSetter;
import com.ibm.rdm.repotools.internal.migration.m06.exceptions.Migration06Exception;
import com.ibm.rdm.repotools.internal.migration.m06.handlers.ContentConverter;
import com.ibm.rdm.repotools.internal.migration.m06.handlers.ContentTypeUtil;
import com.ibm.rdm.repotools.internal.migration.m06.handlers.OriginalComponentHelper;
import com.ibm.rdm.repotools.internal.migration.m06.handlers.PredecessorHelper;
import com.ibm.rdm.repotools.internal.migration.m06.handlers.artifacts.SystemPropertiesParser.Properties;
import com.ibm.rdm.repotools.internal.migration.m06.handlers.artifacts.partners.PartnersTable;
import com.ibm.rdm.repotools.internal.migration.m06.handlers.artifacts.partners.PartnersTable.Row;
import com.ibm.rdm.repotools.internal.migration.m06.handlers.artifacts.partners.PartnersTableBuilder;
import com.ibm.rdm.repotools.internal.migration.m06.handlers.types.IFolderUuidHelper;
import com.ibm.rdm.repotools.internal.migration.m06.model.ConceptInfo;
import com.ibm.rdm.repotools.internal.migration.m06.model.IMigrationHandler.Action;
import com.ibm.rdm.repotools.internal.migration.m06.model.StateInfo;
import com.ibm.rdm.repotools.internal.migration.m06.model.TransformInput;
import com.ibm.rdm.repotools.internal.migration.m06.model.TransformInput.ChangeSetMapping;
import com.ibm.rdm.repotools.internal.migration.m06.model.TransformedItem;
import com.ibm.rdm.repotools.internal.migration.m06.model.VersionInfo;
import com.ibm.rdm.repotools.internal.migration.m06.reporting.Migration06PerfMetrics;
import com.ibm.rdm.repotools.internal.migration.m06.reporting.Migration06Status.DataClass;
import com.ibm.rdm.repotools.internal.migration.m06.reporting.migrationissues.IErrorContext;
import com.ibm.rdm.repotools.internal.migration.m06.reporting.migrationissues.IssueMessageId;
import com.ibm.rdm.repotools.internal.migration.m06.reporting.migrationissues.IssueSeverity;
import com.ibm.rdm.repotools.internal.migration.m06.reporting.migrationissues.Kind;
import com.ibm.rdm.repotools.internal.migration.m06.reporting.migrationissues.MigrationIssueUtils;
import com.ibm.rdm.service.artifacts.model.IArtifact;
import com.ibm.rdm.service.artifacts.model.IModule;
import com.ibm.rdm.service.artifacts.model.impl.ItemStateIdHelper;
import com.ibm.rdm.service.content.IContentConverter;
import com.ibm.rdm.service.core.provider.IFolderFactory;
import com.ibm.rdm.service.core.provider.IModelItemTypeFinder;
import com.ibm.rdm.service.datamodel.content.HashedContent;
import com.ibm.rdm.service.folders.model.IFolderHandle;
import com.ibm.rdm.service.provider.IConfigurationItem;
import com.ibm.rdm.service.provider.IModelItem;
import com.ibm.team.jfs.resource.internal.impl.ResourceImpl;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Auditable;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

import org.apache.commons.lang3.tuple.Pair;

/**
 * An instance is bound to the single artifact concept given to its constructor. Its mutable fields
 * (partner concepts, partners table, processed rows, predecessor chain, root binding) carry over
 * from one transform call to the next for that concept. The structure executor and the thread
 * counters are static and shared by all instances.
 */
public class ArtifactConceptMigrationHandler implements IConsumerPerformanceRecorder.IMigrationHandlerWithTransformRecorder<TransformInput, List<TransformedItem>>, ICachePrefillParticipant {

    private static final IDNLog logger = DNLogFactory.getLog(ArtifactConceptMigrationHandler.class);

    /**
     * Does the actual conversion of a state's RDF model into a configuration item in
     * loadArtifactWithoutParentFolder, and supplies the referenced resource ids for cache prefill.
     */
    private final IArtifactMigrator<IArtifact> migrator;

    /**
     * Turns a state into its content stream paired with a content type. Models, module structures,
     * bookmarks, wrapped resources and repair input are all read through it.
     */
    private final ContentConverter contentConverter;

    /**
     * The concept under migration. Its URI selects the artifact or module cell in each partners
     * row, its states are scanned for a lost ofType, and its version predecessor map drives
     * predecessor lookup.
     */
    private final ConceptInfo artifactConcept;

    private final IFolderFactory folderFactory;

    /**
     * Handed to PartnersTableBuilder and to the BookmarkStateFilter built in the constructor.
     */
    private final PartnerFinder.IVersionFinder versionFinder;

    /**
     * Resolves a partner concept URI to its ConceptInfo, or to absent when no such concept can be
     * found.
     */
    private final IConceptInfoFetcher conceptInfoFetcher;

    /**
     * Maps a bookmark's parent folder URI to a folder UUID, and finds the root folder of a
     * component for the fallback parent.
     */
    private final IFolderUuidHelper folderUuidHelper;

    private final SystemPropertiesParser systemPropsParser;

    /**
     * Reads the artifact format from a resource. A result identical to
     * ArtifactFormatFinder.FORMAT_INFO_UNKNOWN makes repairModel try to rebuild the model.
     */
    private final ArtifactFormatFinder formatFinder;

    /**
     * Applied to the fetched bookmark concept before it joins the partners. hasBookmarkChanged
     * serves as its test for change.
     */
    private final BookmarkStateFilter bookmarkStateFilter;

    /**
     * Fronting base URL used when deserialising module structure binaries.
     */
    private final String baseUrl;

    // concepts needed in placeholder transform to
    // generate ModuleArtifact
    private Optional<ConceptInfo> bookmarkConcept = Optional.absent();
    /**
     * Module system resource concept. It is set only while fetching partners for a module. Its
     * states supply the created and modified properties of migrated modules, and it may stay
     * absent without blocking the module.
     */
    private Optional<ConceptInfo> msrConcept = Optional.absent();
    /**
     * Module structure concept. For a module it is always present after a successful fetch,
     * because getModuleStructureForModule throws otherwise. Structure states of any other concept
     * are ignored.
     */
    private Optional<ConceptInfo> structureConcept = Optional.absent();
    /**
     * Set only for wrapper resources. When present, every artifact row must carry a state of this
     * concept, and that state's content is passed to the migrator.
     */
    private Optional<ConceptInfo> wrappedResourceConcept = Optional.absent();

    /**
     * Built only when at least one partner concept joined the artifact concept. When absent,
     * transformArtifact migrates the state alone and transformModule emits nothing.
     */
    private Optional<PartnersTable> partnersTable = Optional.absent();
    /**
     * Rows already emitted. They are removed from later lookups so that a row reached again
     * through another state of its partners is not transformed a second time.
     */
    private final Set<Row> processedPartnerRows = Sets.newHashSet();
    /**
     * Maps the version triple of each emitted row to its item. The first row of a later call finds
     * its predecessor here.
     */
    private final Map<VersionToItemKey, IModelItem> versionToItem = new HashMap<>();
    /**
     * Set once partner concepts were fetched without a missing dependency. While it stays false,
     * each later state retries the fetch.
     */
    private boolean additionalConceptsFetched = false;
    /**
     * The item emitted last. It becomes the predecessor of the next row unless a version lookup
     * finds a better one.
     */
    private IModelItem runningArtifactPredecessor = null;

    /**
     * Value key made of three optional version URIs: artifact, bookmark and structure. Absent
     * means that concept had no state or no version in the row. Artifact rows store an absent
     * structure version, so their keys never equal a module row's key for the same versions.
     */
    private static class VersionToItemKey {

        private Optional<String> artifactVersion;
        private Optional<String> bookmarkVersion;
        private Optional<String> structureVersion;

        public VersionToItemKey(Optional<String> artifactVersion, Optional<String> bookmarkVersion, Optional<String> structureVersion) {
            this.artifactVersion = artifactVersion;
            this.bookmarkVersion = bookmarkVersion;
            this.structureVersion = structureVersion;
        }

        @Override
        public boolean equals(Object that) {
            if (this == that) {
                return true;
            }
            if (that == null || this.getClass() != that.getClass()) {
                return false;
            }
            VersionToItemKey thatKey = (VersionToItemKey) that;
            // Guava Optional compares contents, so two absent versions are equal and a present one
            // never equals an absent one.
            if (thatKey.artifactVersion.equals(this.artifactVersion) && thatKey.bookmarkVersion.equals(this.bookmarkVersion) && thatKey.structureVersion.equals(this.structureVersion)) {
                return true;
            }
            return false;
        }

        @Override
        public int hashCode() {
            // Hashes the same three Optionals that equals compares, which keeps HashMap lookups in
            // versionToItem consistent.
            return Objects.hash(artifactVersion, bookmarkVersion, structureVersion);
        }

        @Override
        public String toString() {
            return String.format("VersionToItemKey for %s bookmarkVersion %s structureVersion %s",
                    artifactVersion.or("<none>"), bookmarkVersion.or("<none>"), structureVersion.or("<none>"));
        }
    }

    /**
     * Metadata recorded for each state the first time it reaches transform. predecessor comes from
     * the TransformInput. artifactFormat is filled in after format detection. moduleIsSplit is set
     * only for module states.
     */
    private static class StateMeta {

        public StateInfo predecessor;
        public ArtifactFormats artifactFormat = null;
        public boolean moduleIsSplit = false;

        public StateMeta(StateInfo predecessor) {
            this.predecessor = predecessor;
        }

        /**
         * Builds a one-line description for the debug dump of stateMeta, spelling out null format
         * and null predecessor.
         */
        public String dump() {
            StringBuilder info = new StringBuilder();
            info.append((artifactFormat == null) ? "artifactFormat == null" : new StringBuilder("artifactFormat: ").append(artifactFormat.getName()).toString());
            info.append(new StringBuilder(", moduleIsSplit: ").append(moduleIsSplit).toString());
            info.append((predecessor == null) ? ", predcessor == null" : new StringBuilder(", predecessor: ").append(predecessor).toString());
            return info.toString();
        }
    }

    /**
     * Filled by transform only. Rows whose artifact or module state has no entry are skipped,
     * loadArtifactWithoutParentFolder ignores such states, and
     * addMissingOfTypeTripleToWrapperResource reads the format from here.
     */
    private final Map<StateInfo, StateMeta> stateMeta = Maps.newHashMap();

    /**
     * Folder handles are cached per bookmark state, up to 10000 entries. An absent result is
     * cached as Optional.absent, so a bookmark without a parent folder is not parsed again.
     */
    private static final int FOLDER_CACHE_SIZE = 10000;

    private final LoadingCache<StateInfo, Optional<IFolderHandle>> folderHandleCache = CacheBuilder.newBuilder()
            .maximumSize(FOLDER_CACHE_SIZE)
            .build(new CacheLoader<StateInfo, Optional<IFolderHandle>>() {

                @Override
                public Optional<IFolderHandle> load(StateInfo state) throws Migration06Exception {
                    return loadFolderHandle(state);
                }
            });

    /**
     * Parsed models are cached per state, up to 100 entries. transform overwrites an entry with
     * the repaired model, so later reads of that state see the repaired version.
     */
    private static final int MODEL_CACHE_SIZE = 100;

    /**
     * Cache of the parsed RDF models of states, since the same model is read several times.
     */
    private final LoadingCache<StateInfo, ArtifactModel> modelCache = CacheBuilder.newBuilder()
            .maximumSize(MODEL_CACHE_SIZE)
            .build(new CacheLoader<StateInfo, ArtifactModel>() {

                @Override
                public ArtifactModel load(StateInfo state) throws Exception {
                    return deserializeModel(state);
                }
            });

    /**
     * Transform results are cached per pair of state and optional wrapped state, up to 10000
     * entries. Ignore results are cached as well, so a state that yields nothing is not migrated
     * again while its entry lives. Save results are copied on each hit.
     */
    private static final int TRANSFORM_CACHE_SIZE = 10000;

    /** A cache to maintain a record of artifacts migrated so we don't migrate the same one twice */
    private final LoadingCache<Pair<StateInfo, Optional<StateInfo>>, Pair<Action, IModelItem>> transformCache =
        CacheBuilder.newBuilder().maximumSize(TRANSFORM_CACHE_SIZE).build(
            new CacheLoader<Pair<StateInfo, Optional<StateInfo>>, Pair<Action, IModelItem>>() {

                @Override
                public Pair<Action, IModelItem> load(Pair<StateInfo, Optional<StateInfo>> input) throws Exception {
                    return loadArtifactWithoutParentFolder(input.getLeft(), input.getRight());
                }
            });

    /**
     * Cache of the updated module structure content per structure state.
     */
    private static final int STRUCTURE_CACHE_SIZE = 10000;
    /**
     * Loaded from structure executor threads as well as from the calling thread. Guava
     * LoadingCache lets concurrent gets for one key wait on a single load.
     */
    private final LoadingCache<StateInfo, HashedContent> structureCache = CacheBuilder.newBuilder()
            .maximumSize(STRUCTURE_CACHE_SIZE)
            .build(new CacheLoader<StateInfo, HashedContent>() {

                @Override
                public HashedContent load(StateInfo state) throws Exception {
                    return loadStructureContent(state);
                }
            });

    /**
     * The last ofType statement seen on a wrapper state. It is added to later wrapper states that
     * lack one.
     */
    private Optional<Statement> lastKnownWrapperResourceType = Optional.absent();

    private final IUriToModelItemHandleConverter uriToHandle;

    private final IModelItemHandleToUriConverter handleToUri;

    private final IModelItemTypeFinder typeFinder;

    /**
     * URI of the module's root binding. transformModule finds it at most once, and it is passed
     * both to the structure updater and to the migrator.
     */
    private Optional<String> rootBinding = Optional.absent();

    /** We should try to find the root binding only once. */
    private boolean findRootBindingFailed = false;

    /**
     * Turns a slug into a full fronting resource URL. ModuleStructureUpdater uses it.
     */
    private final Function<String, String> slugToResourceId =
        slug -> {
            return RRCConstants.Service.Resources.getFrontingUrl(slug);
        };

    /**
     * Cache of the system properties read from module system resources.
     */
    private static final int MSR_CACHE_SIZE = 10000;
    /**
     * The loader throws IllegalStateException when the model holds no module system resource
     * statement. Guava wraps that in UncheckedExecutionException, which getSystemPropertiesFromMsr
     * turns into CorruptMSRException.
     */
    private final LoadingCache<StateInfo, Properties> msrCache = CacheBuilder.newBuilder()
            .maximumSize(MSR_CACHE_SIZE)
            .build(new CacheLoader<StateInfo, Properties>() {

                @Override
                public Properties load(StateInfo msrState) throws Exception {
                    // A failure to read the model is a checked Migration06Exception. It reaches
                    // getSystemPropertiesFromMsr wrapped in ExecutionException.
                    Model msrModel = getModel(msrState).getModel();
                    Resource module = getModuleFromModuleSystemResource(msrModel);
                    if (module != null) {
                        IErrorContext errorContext = MigrationIssueUtils.createErrorContext(msrState, Kind.ARTIFACT_TYPE);
                        return systemPropsParser.getProperties(module, errorContext);
                    } else {
                        throw new IllegalStateException("StateInfo is not a module system resource");
                    }
                }
            });

    /**
     * Counters per name prefix, used to number the executor threads.
     */
    static final ConcurrentMap<String, AtomicLong> threadNumbers = new ConcurrentHashMap<>();

    /**
     * Numbers threads per name prefix across all instances. The first call for "ms-" returns 1,
     * the next 2, and so on.
     */
    private static long getThreadNumber(String name) {
        AtomicLong l = threadNumbers.computeIfAbsent(name, n -> new AtomicLong());
        return l.incrementAndGet();
    }

    /**
     * A fixed pool whose queue holds at most 1000 waiting tasks. When the queue is full,
     * CallerRunsPolicy runs the task on the submitting thread, which slows submission instead of
     * rejecting. With core and maximum sizes equal, the zero keep-alive has no effect.
     */
    public static ExecutorService newBoundedFixedThreadPool(int nThreads, ThreadFactory threadFactory) {
        RejectedExecutionHandler rejectedExecutionHandler = new ThreadPoolExecutor.CallerRunsPolicy();
        return new ThreadPoolExecutor(nThreads, nThreads,
            0L, TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<Runnable>(1000),
            threadFactory,
            rejectedExecutionHandler);
    }

    /**
     * Pool in which module structures are updated concurrently.
     */
    private static final int MODULE_STRUCTURE_POOL_SIZE = Runtime.getRuntime().availableProcessors() + 1;
    /**
     * Sized to the processor count plus one, e.g. 9 threads on 8 processors, with threads named
     * ms-1, ms-2 and so on. Being static, it is shared by every handler instance.
     */
    static final ExecutorService structureExecutor =
        newBoundedFixedThreadPool(MODULE_STRUCTURE_POOL_SIZE, new ThreadFactory() {

            @Override
            public Thread newThread(Runnable r) {
                Thread t = Executors.defaultThreadFactory().newThread(r);
                t.setName(new StringBuilder("ms-").append(getThreadNumber("ms-")).toString());
                return t;
            }
        });

    private final Migration06PerfMetrics metrics;

    /** Folder used as parent when no root folder of the component can be found */
    public static final UUID WELL_KNOWN_UUID_OF_FALLBACK_FOLDER = UUID.valueOf("_6iNesNVPEeme2Y5ZaG90FQ");

    /**
     * The BookmarkStateFilter gets hasBookmarkChanged as its change test. The base URL is read
     * once here from the fronting URL.
     */
    public ArtifactConceptMigrationHandler(Migration06PerfMetrics migrationMetrics, IUriToModelItemHandleConverter uriToHandle,
            IModelItemHandleToUriConverter handleToUri, IModelItemTypeFinder typeFinder, IFolderFactory folderFactory,
            PartnerFinder.IVersionFinder versionFinder, ConceptInfo artifactConcept, IConceptInfoFetcher conceptInfoFetcher, IArtifactMigrator<IArtifact> migrator,
            IArtifactMigrationHandlerDAO artifactMigrationHandlerDAO, ContentConverter contentConverter, IContributorFinder contributorFinder,
            IFolderUuidHelper folderUuidHelper, SystemPropertiesParser systemPropsParser, ArtifactFormatFinder formatFinder) {
        this.metrics = migrationMetrics;
        this.folderFactory = folderFactory;
        this.versionFinder = versionFinder;
        this.artifactConcept = artifactConcept;
        this.conceptInfoFetcher = conceptInfoFetcher;
        this.migrator = migrator;
        this.contentConverter = contentConverter;
        this.folderUuidHelper = folderUuidHelper;
        this.baseUrl = RRCConstants.Service.Resources.getFrontingUrl();
        this.systemPropsParser = systemPropsParser;
        this.uriToHandle = uriToHandle;
        this.handleToUri = handleToUri;
        this.formatFinder = formatFinder;
        this.typeFinder = typeFinder;
        this.bookmarkStateFilter = new BookmarkStateFilter(versionFinder, (predecessorState, state) -> {
            return hasBookmarkChanged(predecessorState, state);
        });
    }

    /**
     * Unwraps the loader's ExecutionException so that callers see the cause inside a
     * Migration06Exception.
     */
    private ArtifactModel getModel(StateInfo state) throws Migration06Exception {
        try {
            return modelCache.get(state);
        } catch (ExecutionException e) {
            throw new Migration06Exception(e.getCause());
        }
    }

    /**
     * Any read or parse failure becomes absent. logError false keeps the cache prefill path quiet,
     * while the transform paths log a warning.
     */
    private Optional<ArtifactModel> getModelWithoutException(StateInfo state, boolean logError) {
        try {
            return Optional.of(getModel(state));
        } catch (Exception e) {
            if (logError) {
                logger.warnWithExceptionInDebugModeOnly(
                        new StringBuilder("Failed to read content for state: ").append(state).toString(), e);
            }
            return Optional.absent();
        }
    }

    /**
     * Parses the state's RDF/XML with the concept URI as base. ArtifactRdfXmlRepair may return a
     * model marked invalid, which carries the invalid primary text.
     */
    private ArtifactModel deserializeModel(StateInfo in) throws Exception {
        InputStream is = this.contentConverter.convertContent(in).getLeft();
        String conceptUri = in.getConcept();
        return ArtifactRdfXmlRepair.deserializeModel(is, conceptUri);
    }

    /**
     * Runs the same path as the recorder variant, with no recorder supplied.
     */
    @Override
    public Pair<Action, List<TransformedItem>> transform(TransformInput transformInput) throws Migration06Exception {
        return transformWithTransformRecorder(transformInput, null);
    }

    @Override
    public Pair<Action, List<TransformedItem>> transformWithTransformRecorder(TransformInput transformInput,
            ITransformRecorder transformRecorder) throws Migration06Exception {
        // Every input must carry a change set mapping; without one, checkState throws
        // IllegalStateException before any work is done.
        Preconditions.checkState(transformInput.getChangeSetMapping().isPresent());

        ChangeSetMapping mapping = transformInput.getChangeSetMapping().get();
        StateInfo in = transformInput.getStateToTransform();
        String conceptUri = in.getConcept();

        IErrorContext errorContext = transformInput.getErrorContext();

        // States stored in a JFS storage change set are not migrated here. The state is ignored
        // and the recorder marks it skipped.
        if (in.getJfsStorageChangeSetId().isPresent()) {
            TransformRecorderSetter.setTransformResult(transformRecorder, ExecutionResult.SKIPPED);
            TransformRecorderSetter.setSubTypeName(transformRecorder, "JFS Storage ChangeSet");
            return Pair.of(Action.IGNORE_TRANSFORMED_STATE, null);
        }

        // Only the first sighting records meta, so the predecessor from the first TransformInput
        // for a state is kept.
        if (!stateMeta.containsKey(in)) {
            stateMeta.put(in, new StateMeta(transformInput.getPredecessorState()));
        }

        // Structure states are binary and are only processed once structureConcept has been
        // fetched for a module. A structure state arriving before that, or one of another concept,
        // ignores its concept.
        if (isModuleStructure(in)) {
            // If this is not the structure concept we would like then skip it
            if (structureConcept.isPresent() && conceptUri.equals(structureConcept.get().getConcept())) {
                TransformRecorderSetter.setSubTypeName(transformRecorder, "Module Structure");
                return transformModule(in, mapping);
            }

            TransformRecorderSetter.setTransformResult(transformRecorder, ExecutionResult.SKIPPED);
            TransformRecorderSetter.setSubTypeName(transformRecorder, "Structure Concept");
            return Pair.of(Action.IGNORE_CONCEPT, null);

        }
        // Only RDF/XML content is migrated. Any other content type ignores the whole concept and
        // records the type for the recorder.
        ResourceImpl originalResourceState = (ResourceImpl) in.getOriginalState();
        String contentType = ContentTypeUtil.getFixedContentType(originalResourceState.getContentType());
        if (!HttpContentTypes.RdfXml.matches(contentType)) {
            logger.debug(new StringBuilder("Ignoring artifact ").append(conceptUri).append(" whose content type is ").append(contentType).toString());
            TransformRecorderSetter.setTransformResult(transformRecorder, ExecutionResult.SKIPPED);
            TransformRecorderSetter.setSubTypeName(transformRecorder, new StringBuilder("Unkown content type: ").append(contentType).toString());
            return Pair.of(Action.IGNORE_CONCEPT, null);
        }
        TransformRecorderSetter.setMilestone(transformRecorder, "Transform - Before get RDF Model");

        // An unreadable model is reported as IGNORE_TRANSFORMED_STATE with unknown severity, and
        // only this state is dropped.
        Optional<ArtifactModel> optionalModel = this.getModelWithoutException(in, true);

        if (!optionalModel.isPresent()) {
            MigrationIssueUtils.reportError(errorContext, IssueMessageId.IGNORE_TRANSFORMED_STATE, IssueSeverity.UNKNOWN);
            return Pair.of(Action.IGNORE_TRANSFORMED_STATE, null);
        }
        ArtifactModel artifactModel = optionalModel.get();
        Model model = artifactModel.getModel();

        TransformRecorderSetter.setMilestone(transformRecorder, "Transform - After get RDF Model");

        // A state whose model holds an isSplitModuleSystemResource statement is a module system
        // resource. Its subject, the module, becomes the resource whose format is examined.
        Resource resource = getModuleFromModuleSystemResource(model);
        if (resource != null) {
            // This state is a module system resource. Unless it belongs to the MSR concept of this
            // handler's module, it is skipped here.
            logger.debug(new StringBuilder("StateInfo for concept ").append(conceptUri).append(" is a MSR for ").append(resource.getURI()).toString());
            // Unless this MSR is the msrConcept already fetched for this handler, its concept is
            // ignored. Otherwise processing continues with the module subject as the resource.
            if (!msrConcept.isPresent() || !conceptUri.equals(msrConcept.get().getConcept())) {
                TransformRecorderSetter.setTransformResult(transformRecorder, ExecutionResult.SKIPPED);
                TransformRecorderSetter.setSubTypeName(transformRecorder, "MSR concepts from the main migration queue");
                return Pair.of(Action.IGNORE_CONCEPT, null);
            } else {
                logger.warn("Unexpected: MSR for different module");
            }
        } else {
            // Jena createResource yields the resource for the concept URI within this model,
            // whether or not statements about it exist.
            resource = model.createResource(conceptUri);
        }
        // Determine the artifact format; if it is unknown, try to repair the model and
        // determine the format again.
        Pair<Boolean, ArtifactFormats> formatInfo = formatFinder.getArtifactFormatFromModel(resource);
        ArtifactFormats artifactFormat;

        // Present only when the format came back unknown and repair succeeded. The repaired model
        // replaces the cached one, keeping any invalid primary text, and the format is read again
        // from it.
        Optional<Model> repairedModel = repairModel(in, formatInfo);
        if (repairedModel.isPresent()) {
            ArtifactModel newArtifactModel;
            if (artifactModel.isInvalid()) {
                newArtifactModel = new ArtifactModel(repairedModel.get(), artifactModel.getInvalidPrimaryText().get());
            } else {
                newArtifactModel = new ArtifactModel(repairedModel.get());
            }
            this.modelCache.put(in, newArtifactModel);
            resource = repairedModel.get().createResource(conceptUri);
            formatInfo = formatFinder.getArtifactFormatFromModel(resource);
        }

        // Stored in the state's meta so that later steps, such as the ofType recovery for
        // wrappers, can read the format without parsing again.
        artifactFormat = formatInfo.getValue();
        this.stateMeta.get(in).artifactFormat = artifactFormat;

        // A wrapper with no wrappedResourceURI cannot be migrated, so only this state is ignored.
        // Checking here also keeps fetchAdditionalConceptInfos from throwing on such a state.
        if (isWrapperResourceWithoutAWrapped(resource, artifactFormat)) {
            logger.warn(new StringBuilder("Skipping wrapper resource because it doesn't have a wrapped resource. State id: ").append(in.getStateId()).toString());
            TransformRecorderSetter.setTransformResult(transformRecorder, ExecutionResult.SKIPPED);
            TransformRecorderSetter.setSubTypeName(transformRecorder, "Wrapper resource without wrapped resource");
            return Pair.of(Action.IGNORE_TRANSFORMED_STATE, null);
        }
        TransformRecorderSetter.setMilestone(transformRecorder, "Transform - Before fetch additional");

        // Partner concepts are fetched once per handler, from the first state that gets this far.
        // A missing dependency clears the bookmark, MSR and structure concepts, ignores the
        // concept, and leaves the flag false so that the next state retries.
        if (!additionalConceptsFetched) {
            try {
                fetchAdditionalConceptInfos(conceptUri, artifactFormat, resource);
            } catch (MissingDependentResourceException e) {
                // An exception is thrown if a dependent resource cannot be found.  So, don't migrate something without
                // its dependents.
                logger.warn(new StringBuilder("Skipping resource ").append(conceptUri).append(" (a ").append(formatInfo).append("), because one or more dependent resources cannot be found.").
                        toString());
                clearAdditionalConcepts();
                return Pair.of(Action.IGNORE_CONCEPT, null);
            }
            additionalConceptsFetched = true;
        }
        TransformRecorderSetter.setMilestone(transformRecorder, "Transform - After fetch additional");

        // Bookmark states are routed by the kind of their owner. When a structure is known, the
        // owner is a module; otherwise the bookmark is transformed like an artifact.
        if (bookmarkConcept.isPresent() && conceptUri.equals(bookmarkConcept.get().getConcept())) {
            if (structureConcept.isPresent()) {
                // If structureConcept is present then we're a module bookmark,
                // otherwise the bookmark is transformed as an artifact bookmark
                TransformRecorderSetter.setSubTypeName(transformRecorder, "Bookmark Module");
                return transformModule(in, mapping);
            }
            TransformRecorderSetter.setSubTypeName(transformRecorder, "Bookmark");
            return transformArtifact(in, mapping, transformRecorder, errorContext);
        }
        // Whether the module is split is noted for setSystemPropertiesOfModule, which warns when a
        // split module has no MSR.
        if (isModuleResource(artifactFormat)) {
            this.stateMeta.get(in).moduleIsSplit = isSplitModule(resource);
            TransformRecorderSetter.setSubTypeName(transformRecorder, "Module");
            return transformModule(in, mapping);
        }
        if (msrConcept.isPresent() && conceptUri.equals(msrConcept.get().getConcept())) {
            // The system properties are taken from the MSR states when the module is transformed,
            // so the MSR concept itself is skipped.
            TransformRecorderSetter.setTransformResult(transformRecorder, ExecutionResult.SKIPPED);
            TransformRecorderSetter.setSubTypeName(transformRecorder, "MSR");
            return Pair.of(Action.IGNORE_CONCEPT, null);
        }
        // Only the handler's own concept is transformed as a plain artifact. Any other concept
        // reaching this point throws below.
        if (conceptUri.equals(artifactConcept.getConcept())) {
            TransformRecorderSetter.setSubTypeName(transformRecorder, "Regular artifact");
            return transformArtifact(in, mapping, transformRecorder, errorContext);
        }
        // We've exhausted our possibilities
        throw new Migration06Exception(new StringBuilder("Unexpected concept during artifact migration conceptUri: ").append(conceptUri).toString());
    }

    /**
     * True only for a wrapper format whose resource has no wrappedResourceURI value; any other
     * format gives false.
     */
    private static boolean isWrapperResourceWithoutAWrapped(Resource resource, ArtifactFormats artifactFormat) {
        if (isWrapperResource(artifactFormat)) {
            Resource wrappedResource = resource.getPropertyResourceValue(RRMWrapperResource.wrappedResourceURI);
            if (wrappedResource == null) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Fetch additional concept info (bookmark, msr, structure, etc.) for the current concept. If this fails (due to a
     * failure to find a dependent resource), throw a MissingDependentResourceException.
     *
     */
    private void fetchAdditionalConceptInfos(String conceptUri, ArtifactFormats artifactFormat, Resource mainResource)
            throws Migration06Exception {
        // partnerConcepts always starts with the artifact concept, and conceptsToPair with the
        // current concept URI. For a module with bookmark and MSR, the partners are {artifact,
        // bookmark, structure, MSR} and the pairs are {module, bookmark, structure}. A glossary
        // adds nothing, so no table is built and no warning is logged.
        LinkedHashSet<ConceptInfo> partnerConcepts = Sets.newLinkedHashSet();
        partnerConcepts.add(this.artifactConcept);
        LinkedHashSet<String> conceptsToPair = Sets.newLinkedHashSet();
        conceptsToPair.add(conceptUri);
        boolean logMissingPartners = false;
        if (isBookmarkable(artifactFormat)) {
            logMissingPartners = true;
            // The bookmark concept URI is the bookmarks service URL for the last path segment of
            // the concept URI.
            String bookmarkConceptUri = RRCConstants.Service.Bookmarks.getFrontingUrl(Jaf06Util.uriToLastSegment(conceptUri));

            bookmarkConcept = conceptInfoFetcher.fetch(bookmarkConceptUri);
            if (bookmarkConcept.isPresent()) {
                // The filter runs before the versioned check, so an unversioned bookmark is
                // dropped only after filtering.
                ConceptInfo processedConcept = bookmarkStateFilter.process(bookmarkConcept.get());
                bookmarkConcept = Optional.of(processedConcept);

                if (bookmarkConcept.get().isVersioned()) {
                    partnerConcepts.add(bookmarkConcept.get());
                    conceptsToPair.add(bookmarkConceptUri);
                } else {
                    logger.warn(new StringBuilder("Bookmark concept for artifact is not versioned: ").append(bookmarkConcept.get()).toString());
                    bookmarkConcept = Optional.absent();
                }
            } else {
                logger.warn(new StringBuilder("Failed to fetch bookmark concept for ").append(conceptUri).toString());
            }
        }
        if (isModuleResource(artifactFormat)) {
            logMissingPartners = true;
            // Set the module system resource concept info
            String moduleSystemUri = ModuleResourceUris.getSystemConceptFromModuleUrl(conceptUri);
            msrConcept = conceptInfoFetcher.fetch(moduleSystemUri);

            // Set the structure concept info.  This may cause an exception to be thrown.
            structureConcept = getModuleStructureForModule(conceptUri);
            partnerConcepts.add(structureConcept.get());
            conceptsToPair.add(structureConcept.get().getConcept());

            // The MSR is a partner but is not paired, so its states fill row cells without
            // contributing to pairing.
            if (msrConcept.isPresent()) {
                // msrConcept is not part of the conceptsToPair
                partnerConcepts.add(msrConcept.get());
            }
        } else if (isWrapperResource(artifactFormat)) {
            logMissingPartners = true;
            // A wrapper without the wrapped URI property throws a plain Migration06Exception,
            // which transform does not catch. A wrapped URI that cannot be resolved throws
            // MissingDependentResourceException, which transform turns into ignoring the concept.
            Statement stmt = mainResource.getProperty(RRMWrapperResource.wrappedResourceURI);
            if (stmt == null) {
                throw new Migration06Exception(
                        new StringBuilder("No wrapped resource URI property in the artifact model with concept URI: ").append(conceptUri).toString());
            } else {
                String wrappedResourceUri = stmt.getResource().getURI();
                this.wrappedResourceConcept = conceptInfoFetcher.fetch(wrappedResourceUri);
                if (!wrappedResourceConcept.isPresent()) {
                    throw MissingDependentResourceException.create(
                            new StringBuilder("Failed to find the wrapped resource concept info for ").append(wrappedResourceUri).append(" which is associated with wrapper resource ").
                                    append(conceptUri).toString());
                }
                partnerConcepts.add(this.wrappedResourceConcept.get());
            }
        }
        // A table is built only when some partner joined the artifact concept. For bookmarkable,
        // module or wrapper formats, its absence is logged.
        if (partnerConcepts.size() > 1) {
            // we know there are partners, so build the partners table
            partnersTable = Optional.of(PartnersTableBuilder.build(versionFinder, ImmutableSet.copyOf(partnerConcepts), ImmutableSet.copyOf(conceptsToPair)));
        } else if (logMissingPartners) {
            logger.warn(
                    String.format("There are no partnerConcepts for '%s', so a partnersTable cannot be made.",
                            conceptUri));
        }
        if (logger.isDebugEnabled()) {
            // This could conceivably be a huge message, so a test for isDebugEnabled is in order to avoid the
            // unnecessary creation of this string
            StringBuffer buf = new StringBuffer();
            if (msrConcept.isPresent()) {
                buf.append(new StringBuilder("Additional ConceptInfo for module system resource:\n").append(msrConcept.get()).toString());
            }
            if (structureConcept.isPresent()) {
                buf.append(new StringBuilder("Additional ConceptInfo for module structure:\n").append(structureConcept.get()).toString());
            }
            if (bookmarkConcept.isPresent()) {
                buf.append(new StringBuilder("Additional ConceptInfo for bookmark:\n").append(bookmarkConcept.get()).toString());
            }
            if (wrappedResourceConcept.isPresent()) {
                buf.append(new StringBuilder("Additional ConceptInfo for wrapped resource:\n").append(wrappedResourceConcept.get()).toString());
            }
            if (partnersTable.isPresent()) {
                buf.append(new StringBuilder("Module partners: ").append(partnersTable.get()).toString());
            }
            logger.debug(buf.toString());
        }

        // The metrics report whether this table is the largest recorded for the concept so far.
        // Only then is a diagnostic snapshot taken.
        if (partnersTable.isPresent()) {
            long ptSize = partnersTable.get().getRows().size();
            boolean largest = metrics.recordPartnersTableSize(artifactConcept.getConcept(), ptSize);
            if (largest) {
                // Snapshot the partners table whenever it is the largest recorded so far.
                PartnersTableDiagnostic.record(conceptUri, partnerConcepts, partnersTable.get());
            }
        }
    }

    /**
     * Finds the module structure concept info of a given module URI. If it is absent, or present but not versioned,
     * an exception is thrown.
     *
     */
    private Optional<ConceptInfo> getModuleStructureForModule(String moduleConceptUri) throws Migration06Exception {
        // The structure URI is derived from the module URI. Absent or unversioned structures both
        // throw MissingDependentResourceException, so the module is never migrated without a
        // versioned structure.
        String structureUri = ModuleResourceUris.getStructureConceptFromModuleUrl(moduleConceptUri);
        Optional<ConceptInfo> structure = conceptInfoFetcher.fetch(structureUri);
        if (!structure.isPresent()) {
            // Structures are always expected to be present, if they're not, stop now.
            String msg = new StringBuilder("Failed to find the module structure concept ").append(structureUri).append(" for ").append(moduleConceptUri).toString();
            logger.warn(msg);
            throw MissingDependentResourceException.create(msg);

        }
        if (!structure.get().isVersioned()) {
            // Structure has not been versioned, but is expected to be.  Don't proceed.
            String msg = new StringBuilder("Found the module structure concept, ").append(structureUri).append(" for ").append(moduleConceptUri).append(", but it is not versioned.").
                    toString();
            logger.warn(msg);
            throw MissingDependentResourceException.create(msg);
        }
        // Structure states without version info are only logged. They later produce a structure
        // key with an absent version.
        if (logger.isWarnEnabled()) {
            for (StateInfo state : structure.get().getStates().values()) {
                if (!state.getVersionInfo().isPresent()) {
                    logger.warn("structure is versioned but contains state without version info");
                }
            }
        }
        return structure;
    }

    /**
     * A Migration06Exception thrown by the loader is rethrown as is, and other causes are wrapped.
     * It is called both inline and from structure executor threads.
     */
    private HashedContent getStructureContent(StateInfo structureState) throws Migration06Exception {
        try {
            return structureCache.get(structureState);
        } catch (ExecutionException e) {
            if (e.getCause() instanceof Migration06Exception) {
                throw (Migration06Exception) e.getCause();
            }
            throw new Migration06Exception(e.getCause());
        }
    }

    /**
     * Reads the structure binary, deserialises it, lets ModuleStructureUpdater rewrite the node
     * ids with the resource ids, serialises it again, and stores it as hashed content in the
     * project area of the structure state. When the binary is missing, the error is logged and the
     * unchanged stream goes on to buildContentItemFromStream.
     */
    private HashedContent loadStructureContent(StateInfo structureState) throws Migration06Exception {
        // update the id's in the structure with the resource id's
        ResourceImpl originalResourceState = (ResourceImpl) structureState.getOriginalState();
        UUID contextId = originalResourceState.getContextId();

        if (logger.isDebugEnabled()) {
            logger.debug(new StringBuilder("createStructureContent for state id: ").append(structureState.getStateId()).toString());
        }

        // get the original stream
        Pair<InputStream, String> structure = getStructure(structureState);
        String contentType = structure.getRight();
        InputStream stream = structure.getLeft();

        if (stream != null) {
            // update the stream
            try {
                ModuleStructureSerialiser mss = new ModuleStructureSerialiser(this.baseUrl);
                byte[] bytes = StreamUtil.toBytes(stream);
                Module moduleStructure = mss.deserialise(bytes);

                String structureStateId = structureState.getStateId();
                logger.debug(new StringBuilder("\tUpdating module structure for state id: ").append(structureStateId).toString());

                IErrorContext errorContext = MigrationIssueUtils.createErrorContext(structureState, Kind.CONCEPT);
                // The fallback callback reports HANDLE_FALLBACK_FAILURE against this structure
                // state. The root binding found by transformModule is passed along.
                ModuleStructureUpdater updater = ModuleStructureUpdater.create(metrics, typeFinder, uriToHandle, handleToUri, slugToResourceId, moduleStructure,
                        artifactConcept.getConcept(), structureStateId, rootBinding,
                        () -> {
                            MigrationIssueUtils.reportError(errorContext, IssueMessageId.HANDLE_FALLBACK_FAILURE, IssueSeverity.ERROR);
                        });

                // Any failed node aborts the whole structure with an exception rather than storing
                // a partly rewritten structure.
                Collection<String> failures = updater.update();
                if (!failures.isEmpty()) {
                    throw new Migration06Exception("One or more corrupt nodes in module structure");
                }

                byte[] newBytes = ModuleStructureSerialiser.serialise(moduleStructure);
                stream = new ByteArrayInputStream(newBytes);

                logger.debug(new StringBuilder("\tUpdated module structure for state id: ").append(structureState.getStateId()).toString());

            } catch (IOException e) {
                logger.error(new StringBuilder("The stream was not updated for structure state ").append(structureState.getStateId()).toString(), e);
                throw new Migration06Exception(e);
            }
        } else {
            logger.error(new StringBuilder("The stream was not updated for for structure state ").append(structureState.getStateId()).
                    append(" because the module structure binary could not be found.").
                    toString());
        }

        // store the content and return hashed content
        IContentConverter contentConverter = (IContentConverter) Activator.getInstance().getService(IContentConverter.class);
        return contentConverter.buildContentItemFromStream(contextId, stream, contentType);
    }

    private Pair<InputStream, String> getStructure(StateInfo structureState) throws Migration06Exception {
        try {
            return this.contentConverter.convertContent(structureState);
        } catch (TeamRepositoryException e) {
            throw new Migration06Exception(e);
        }
    }

    /**
     * Checked loader failures, such as an unreadable model, become Migration06Exception. Unchecked
     * ones, such as a state that is not an MSR, become CorruptMSRException, which
     * setSystemPropertiesOfModule catches to fall back to the module's own properties.
     */
    private Properties getSystemPropertiesFromMsr(StateInfo msrState) throws Migration06Exception {
        try {
            return this.msrCache.get(msrState);
        } catch (ExecutionException e) {
            throw new Migration06Exception(e);
        } catch (UncheckedExecutionException e) {
            throw CorruptMSRException.create(msrState.getStorageURI());
        }
    }

    private Pair<Action, List<TransformedItem>> transformModule(StateInfo in, ChangeSetMapping mapping) throws Migration06Exception {
        // The root binding search runs at most once per handler. A failure is remembered, so later
        // module states proceed without a root binding instead of searching again.
        if (!this.rootBinding.isPresent() && !this.findRootBindingFailed) {
            RootBindingNonPlaceholderUriFinder finder = new RootBindingNonPlaceholderUriFinder(state -> getRootBindingUri(state), artifactConcept);
            rootBinding = finder.find();
            if (!this.rootBinding.isPresent()) {
                this.findRootBindingFailed = true;
                logger.warn("Unable to find a root binding state with a valid URI.");
            }
        }
        return transformModuleWithRoot(in, mapping);

    }

    /**
     * Reads the root binding URI of the module in the given state; absent if the state's model cannot be read.
     */
    private Optional<String> getRootBindingUri(StateInfo state) {
        // Uses the cached model, so the finder reading several states does not parse them twice.
        // An unreadable state gives absent rather than an exception.
        Optional<ArtifactModel> optionalModel = getModelWithoutException(state, true);
        if (!optionalModel.isPresent()) {
            return Optional.absent();
        }
        Module m = Module.fromModel(optionalModel.get().getModel());
        String rootBinding = m.getRoot().getUrl();
        return Optional.of(rootBinding);
    }

    /**
     * Emits one item per unprocessed partners row of this state and change set. For three rows,
     * the structures of rows one and two are rewritten on the pool, row three's inline, and the
     * call waits for both futures before returning.
     */
    private Pair<Action, List<TransformedItem>> transformModuleWithRoot(StateInfo in, ChangeSetMapping mapping) throws Migration06Exception {
        List<TransformedItem> transformedItems = Lists.newArrayList();

        if (partnersTable.isPresent()) {
            // Rows are looked up by the mapping's change set id and this state. The count is taken
            // before processed rows are removed.
            List<Row> rows = partnersTable.get().lookupRows(mapping.changeSetId, in);
            int totalNumberOfRows = rows.size();
            if (totalNumberOfRows == 0) {
                logger.error(new StringBuilder("Empty lookup results for module partners for stateId: ").append(in.getStateId()).append(" and changeSetId:").
                        append(mapping.changeSetId).
                        toString());
            } else {
                logger.debug(new StringBuilder("Lookup results (").append(totalNumberOfRows).append(") for module partners for stateId: ").append(in.getStateId()).
                        append(" and changeSetId:").
                        append(mapping.changeSetId).
                        toString());
            }
            rows.removeAll(processedPartnerRows);
            if (totalNumberOfRows > 0) {
                int rowNumber = 0;
                List<Pair<StateInfo, Future<HashedContent>>> structures = new ArrayList<>(totalNumberOfRows);
                for (Row r : rows) {
                    rowNumber++;
                    // Row cells are keyed by concept URI. A row without a module, structure or
                    // meta entry for its module state is skipped.
                    StateInfo moduleState = r.states.get(artifactConcept.getConcept());
                    StateInfo structureState;
                    if (structureConcept.isPresent() && structureConcept.get() != null) {
                        structureState = r.states.get(structureConcept.get().getConcept());
                    } else {
                        structureState = null;
                    }
                    StateInfo bookmarkState;
                    if (bookmarkConcept.isPresent()) {
                        bookmarkState = r.states.get(bookmarkConcept.get().getConcept());
                    } else {
                        bookmarkState = null;
                    }

                    if (moduleState == null) {
                        logger.debug(
                                new StringBuilder("Skipping the partners table row. It doesn't have a module state: ").append(r).
                                        toString());
                        continue;
                    }
                    if (structureState == null) {
                        logger.debug(
                                new StringBuilder("Skipping the partners table row. It doesn't have a structure state: ").append(r).
                                        toString());
                        continue;
                    }

                    // A module state that never passed through transform has no predecessor or
                    // format recorded, so the row cannot be migrated yet.
                    if (!stateMeta.containsKey(moduleState)) {
                        logger.debug(() -> {
                            return String.format("Skipping the partners table row %s. It doesn't have meta data for module state %s: ", r, moduleState);
                        });
                        continue;
                    }
                    Set<String> changeSetIds = Sets.newHashSet(r.changeSetIds);

                    // Construct an IModelItem for the module state.  If this state
                    // was migrated before, a copy of the cached item is used.
                    Pair<Action, IModelItem> transformed = transformArtifactWithoutParentFolder(moduleState, mapping, Optional.absent());
                    Action action = transformed.getLeft();
                    if (!action.equals(Action.SAVE_TRANSFORMED_STATE)) {
                        return Pair.of(action, null);
                    }
                    IModule module = (IModule) transformed.getRight();
                    // The item must be a working copy because parent folder, structure, properties
                    // and predecessor are set on it below.
                    if (!module.isWorkingCopy()) {
                        throw new IllegalStateException(
                                new StringBuilder("Transformed module needs to be a working copy. Module state id: ").append(module.getStateId()).toString());
                    }
                    // The folder comes from the row's bookmark state. Without a bookmark, or when
                    // the bookmark has no parent folder, the component root or the fallback folder
                    // is used.
                    Optional<IFolderHandle> folderHandle = getFolderHandle(bookmarkState);
                    if (folderHandle.isPresent()) {
                        module.setParentFolder(folderHandle.get());
                    } else {
                        setFolderToBeRoot(module, moduleState, mapping);
                    }

                    // put the structure into the module
                    // the last row's structure is processed here, all others
                    // are submitted for concurrent processing
                    if (rowNumber == totalNumberOfRows) {
                        HashedContent structureContent = getStructureContent(structureState);
                        module.setStructure(structureContent);
                    } else {
                        // The submitted task sets the structure on this row's module object once
                        // the content is ready.
                        structures.add(Pair.of(structureState, submitTo(structureExecutor, in.getConcept(), () -> {
                            HashedContent structureContent = getStructureContent(structureState);
                            module.setStructure(structureContent);
                            return structureContent;
                        })));
                    }

                    // The predecessor row is found within the same table for the mapping's
                    // configuration.
                    Optional<Row> predRow = this.partnersTable.get().findPredecessor(r, mapping.configurationId);

                    // Copy system properties from the module system resource.
                    setSystemPropertiesOfModule(predRow, r, moduleState, module);

                    // The modifier info comes from the bookmark if the row originally
                    // had only a bookmark state, otherwise from the module itself.
                    Pair<Timestamp, IContributorHandle> interimModifierInfo = calculateInterimStateModifierInfo(r, module);

                    TransformedItem transformedItem = new TransformedItem(
                            module, changeSetIds,
                            r.states.values(),
                            interimModifierInfo.getLeft(),
                            interimModifierInfo.getRight());
                    transformedItems.add(transformedItem);

                    IModelItem predecessor;

                    // Only the first row looks up a version predecessor. Later rows always chain
                    // to the module emitted just before, through runningArtifactPredecessor.
                    if (rowNumber == 1) {
                        // Link the first row to the item of the predecessor versions if
                        // one was migrated, otherwise to the running predecessor.
                        Optional<IModelItem> foundPredecessor = lookupPredecessor(module, moduleState, bookmarkState, structureState);
                        if (foundPredecessor.isPresent()) {
                            predecessor = foundPredecessor.get();
                        } else {
                            predecessor = runningArtifactPredecessor;
                        }
                    } else {
                        predecessor = runningArtifactPredecessor;
                    }

                    if (predecessor != null) {
                        ItemStateIdHelper.setPredecessor((Auditable) module, (Auditable) predecessor);
                    }

                    // Stores the module under its version triple so that a later first row whose
                    // versions derive from these can find it.
                    VersionToItemKey cacheKey = computeTransformedItemCacheStorageKey(moduleState, bookmarkState, structureState);
                    this.versionToItem.put(cacheKey, module);
                    this.runningArtifactPredecessor = module;
                }
                // Blocks until every submitted structure is set, so no module leaves this method
                // without its structure.
                waitForAllStructureUpdates(in.getConcept(), structures);
            }
            // Marks all remaining rows as processed, including those skipped for missing states.
            processedPartnerRows.addAll(rows);

        } else {
            logger.error(new StringBuilder("There is no partners table - unable to lookup module partners for stateId: ").append(in.getStateId()).append(" and changeSetId:").
                    append(mapping.changeSetId).
                    toString());
        }
        if (transformedItems.isEmpty()) {
            logger.debug("No transformed items (ignoring)");
            return Pair.of(Action.IGNORE_TRANSFORMED_STATE, null);
        }
        if (logger.isDebugEnabled()) {
            logger.debug(new StringBuilder("Transformed items: ").append(transformedItems.size()).toString());
        }
        return Pair.of(Action.SAVE_TRANSFORMED_STATE, transformedItems);
    }

    /**
     * Captures the RMContext and JazzContext of the submitting thread and makes them current in
     * the task. The worker is renamed parent-worker for the task's duration and restored in
     * finally. For example, ms-3 runs as main-ms-3. Under CallerRunsPolicy, main runs it as
     * main-main.
     */
    private <T> Future<T> submitTo(ExecutorService structureExecutor, String moduleUri, Callable<T> callable) {
        final RMContext c = RMContext.capture();
        final JazzContext jc = JazzContext.capture();
        String parentId = Thread.currentThread().getName();
        return structureExecutor.submit(() -> {
            String id = Thread.currentThread().getName();
            Thread.currentThread().setName(new StringBuilder(String.valueOf(parentId)).append("-").append(id).toString());
            try {
                c.makeCurrent();
                jc.makeCurrent();
                T o = callable.call();
                logger.debug(new StringBuilder("Updated module structure for module ").append(moduleUri).toString());
                return o;
            } finally {
                Thread.currentThread().setName(id);
            }
        });
    }

    /**
     * Each future is polled in five-minute steps until it completes. Timeouts and interruptions
     * are logged and the wait resumes. An execution failure is logged and rethrown as
     * RuntimeException, which stops waiting for the rest.
     */
    private void waitForAllStructureUpdates(String moduleUri, List<Pair<StateInfo, Future<HashedContent>>> structures) {
        int remaining = structures.size();
        if (remaining > 0) {
            logger.debug(new StringBuilder("Waiting for ").append(remaining).append(" structures of module ").append(moduleUri).toString());
            for (Pair<StateInfo, Future<HashedContent>> structure : structures) {
                boolean keepTrying = true;
                while (keepTrying) {
                    try {
                        structure.getRight().get(5, TimeUnit.MINUTES);
                        logger.debug(new StringBuilder("Structure ").append(structure.getLeft().getStateId()).append(" updated").toString());
                        keepTrying = false;
                    } catch (InterruptedException e) {
                        logger.debug("Unexpected interruption on module structure thread.  Ignoring.");
                    } catch (ExecutionException e) {
                        logger.warn(new StringBuilder("Structure update failure for ").append(structure.getLeft().getStateId()).toString(), e);
                        throw new RuntimeException(e);
                    } catch (TimeoutException e) {
                        logger.debug(new StringBuilder("Structure ").append(structure.getLeft().getStateId()).append(" still being updated... waiting.").toString());
                    }
                }
            }
            logger.debug(new StringBuilder("All structures updated for module ").append(moduleUri).toString());
        }
    }

    /**
     * Uses the root folder of the artifact's component when folderUuidHelper knows it. Otherwise
     * it uses WELL_KNOWN_UUID_OF_FALLBACK_FOLDER, so the artifact always gets some parent folder
     * handle.
     */
    private void setFolderToBeRoot(IArtifact artifact, StateInfo artifactState, ChangeSetMapping mapping) {
        UUID componentId = artifact.getComponentId();
        Optional<UUID> rootFolderId = folderUuidHelper.getRootFolderId(componentId);
        if (rootFolderId.isPresent()) {
            logger.warn(
                    new StringBuilder("No parent folder found for artifact state id:").append(artifactState.getStateId()).append(" for changeset mapping: ").append(mapping).
                            append("; using root folder ").
                            append(rootFolderId).append(" of component ").append(componentId).append(" as fallback").toString());
            artifact.setParentFolder(folderFactory.createFolderHandle(rootFolderId.get()));
        } else {
            logger.warn(new StringBuilder("No parent folder found for artifact state id:").append(artifactState.getStateId()).append(" for changeset mapping: ").append(mapping).
                    append(", and the root folder for ").
                    append(componentId).
                    append(" could be found (may not have been processed yet).  The parent folder will be set to the universal non-existent folder.").
                    toString());
            artifact.setParentFolder(this.folderFactory.createFolderHandle(WELL_KNOWN_UUID_OF_FALLBACK_FOLDER));
        }
    }

    /**
     * If the row originally had a bookmark state but no artifact state, the modified/modifiedBy come from the original
     * bookmark state; otherwise they come from the artifact.
     */
    private Pair<Timestamp, IContributorHandle> calculateInterimStateModifierInfo(Row r, IModelItem artifact) {
        // initialCells lists the concept URIs that held a state before the row was filled in. A
        // row that began with only a bookmark state takes its modified time and modifier from the
        // bookmark's original resource, e.g. a folder move with no artifact edit.
        boolean originalRowHadBookmark = bookmarkConcept.isPresent() && r.initialCells.contains(bookmarkConcept.get().getConcept());
        boolean originalRowHadArtifact = r.initialCells.contains(artifactConcept.getConcept());
        if (originalRowHadBookmark && !originalRowHadArtifact) {
            StateInfo bookmarkState = r.states.get(bookmarkConcept.get().getConcept());
            ResourceImpl origRes = (ResourceImpl) bookmarkState.getOriginalState();
            return Pair.of(origRes.getModified(), origRes.getModifiedBy());
        } else {
            return Pair.of(artifact.getModified(), artifact.getModifiedBy());
        }
    }

    /**
     * Copy system properties from a Module System Resource (MSR) to a module
     * @param currRow the partners row holding the module's MSR state to load from
     */
    private void setSystemPropertiesOfModule(
            Optional<PartnersTable.Row> predRow,
            Row currRow,
            StateInfo moduleState,
            IModule module) throws Migration06Exception {
        // Three paths. With an MSR state, the properties are copied from it. With a corrupt MSR,
        // no MSR state in the row, or no MSR concept, only the unset fields are filled from the
        // module's original state.
        if (this.msrConcept.isPresent()) {
            // If we have an MSR
            StateInfo msrState = currRow.states.get(msrConcept.get().getConcept());
            if (msrState == null) {
                // But the current partners row doesn't have a state for it
                logger.warn(String.format("Partners' row doesn't have a MSR state even though there is an MSR concept: %s Row: %s", msrConcept.get().getConcept(), currRow));
                // In this case we can't use the MSR to set properties, so set them from the
                // module's original state.
                setProperties(moduleState, module, false);
            } else {
                // MSR state is present
                try {
                    Properties props = this.getSystemPropertiesFromMsr(msrState);
                    // All four properties are required. A missing one throws Migration06Exception,
                    // which is not caught here, unlike CorruptMSRException.
                    if (!props.createdBy.isPresent()
                            || !props.createdOn.isPresent()
                            || !props.modifiedBy.isPresent()
                            || !props.modifiedOn.isPresent()) {
                        // MSR resource is not correctly migrated.
                        throw new Migration06Exception(
                                new StringBuilder("Module system resource does not contain required system properties. Expected {createdBy, createdOn, modifiedBy, modifiedOn} but found: ")
                                        .append(props).toString());
                    }
                    SystemPropertiesParser.setSystemProperties(module, props);
                } catch (CorruptMSRException e) {
                    logger.warn(e.getMessage());
                    // If the MSR state was corrupt, then set the properties from the module's original state
                    setProperties(moduleState, module, false);
                }
            }
        } else {
            // MSR concept is absent. i.e. There is no MSR for this module
            if (this.stateMeta.get(moduleState).moduleIsSplit) {
                logger.warn(
                        new StringBuilder("Module is split but there is no MSR concept. Module stateId: ")
                                .append(moduleState.getStateId()).toString());
            }
            // In this case we can't use the MSR to set properties, so set them from the
            // module's original state.
            setProperties(moduleState, module, false);
        }
    }


    /**
     * Transform an Artifact, and set its parent folder to one associated with the current state, or
     * a root alternatively.
     */
    private Pair<Action, List<TransformedItem>> transformArtifact(StateInfo in, ChangeSetMapping mapping, ITransformRecorder transformRecorder, IErrorContext errorContext)
            throws Migration06Exception {

        // Has two modes. Without a partners table, the state is migrated alone with a root folder.
        // With one, each unprocessed row is migrated, placed in its bookmark's folder, and chained
        // to its predecessor.
        TransformRecorderSetter.setMilestone(transformRecorder, "transformArtifact - Started");

        // Without a partners table, no row ties this state to a logical predecessor, so none is
        // set here.
        if (!partnersTable.isPresent()) {
            // If there is no partners table, don't attempt to produce a predecessor for it, as there is no way to know what is the logical predecessor in current
            // change sets.
            Pair<Action, IModelItem> transformed = transformArtifactWithoutParentFolder(in, mapping, Optional.<StateInfo> absent());
            TransformRecorderSetter.setMilestone(transformRecorder, "No bookmarks - After transform artifact");
            Action action = transformed.getLeft();
            IModelItem item = transformed.getRight();
            // Only a saved item is emitted, with just this change set and this state. Anything
            // else marks the state as redundant data skipped.
            if ((item != null) && (action.equals(Action.SAVE_TRANSFORMED_STATE))) {
                if (transformed.getRight() instanceof IArtifact) {
                    // only artifacts will need to have their parent folder set
                    logger.debug(
                            new StringBuilder("Setting the parent folder of an artifact that does not have any partners; stateId: ").append(in.getStateId()).append(" and changeSetId:").
                                    append(mapping.changeSetId).
                                    toString());
                    IArtifact artifact = (IArtifact) transformed.getRight();
                    setFolderToBeRoot(artifact, in, mapping);
                }
                Set<String> changeSetIds = Sets.newHashSet(mapping.changeSetId);
                List<TransformedItem> transformedItems = Lists.newArrayList(new TransformedItem(item, changeSetIds, Lists.newArrayList(in)));
                in.getStatus().setDataClass(DataClass.ARTIFACT);
                TransformRecorderSetter.setMilestone(transformRecorder, "No bookmarks - Done");
                return Pair.of(action, transformedItems);
            } else {
                in.getStatus().setDataClass(DataClass.REDUNDANT_DATA_SKIPPED);
                TransformRecorderSetter.setMilestone(transformRecorder, "No bookmarks - Skip redundant");
                return Pair.of(action, null);
            }

        }

        // An empty lookup is logged and reported as FOLDER_LOOKUP_ERROR. The loop then does
        // nothing and the state is ignored.
        List<Row> rows = partnersTable.get().lookupRows(mapping.changeSetId, in);
        if (rows.isEmpty()) {
            logger.error(new StringBuilder("Empty lookup results for artifact partners for stateId: ").append(in.getStateId()).append(" and changeSetId:").
                    append(mapping.changeSetId).
                    toString());
            MigrationIssueUtils.reportError(errorContext, IssueMessageId.FOLDER_LOOKUP_ERROR, IssueSeverity.UNKNOWN);
        }
        rows.removeAll(processedPartnerRows);
        List<TransformedItem> transformedItems = Lists.newArrayList();
        int rowNumber = 0;
        for (Row r : rows) {
            rowNumber++;
            StateInfo artifactState = r.states.get(artifactConcept.getConcept());
            StateInfo bookmarkState;
            if (bookmarkConcept.isPresent()) {
                bookmarkState = r.states.get(bookmarkConcept.get().getConcept());
            } else {
                bookmarkState = null;
            }
            if (artifactState == null) {
                // Rows without an artifact state are skipped.
                logger.debug(new StringBuilder("Skipping the partners table row. It doesn't have an artifact state: ").append(r).toString());
                TransformRecorderSetter.setMilestone(transformRecorder, "Row - No state, Skipped");
                continue;
            }
            if (!stateMeta.containsKey(artifactState)) {
                logger.debug(() -> String.format("Skipping the partners table row %s. It doesn't have meta data for artifact state %s", r, artifactState));
                TransformRecorderSetter.setMilestone(transformRecorder, "Row - No meta data, Skipped");
                continue;
            }

            Optional<StateInfo> wrappedResourceState;
            // For a wrapper, a row without a wrapped state is skipped, because the migrator needs
            // the wrapped content.
            if (wrappedResourceConcept.isPresent()) {
                StateInfo wrappedState = r.states.get(wrappedResourceConcept.get().getConcept());
                if (wrappedState == null) {
                    logger.debug(() -> String.format("Skipping the partners table row. It doesn't have wrapped state %s: ", r));
                    continue;
                } else {
                    wrappedResourceState = Optional.of(wrappedState);
                }
            } else {
                wrappedResourceState = Optional.absent();
            }

            TransformRecorderSetter.setMilestone(transformRecorder, "Row - Before transform artifact");

            Pair<Action, IModelItem> transformed = transformArtifactWithoutParentFolder(artifactState, mapping, wrappedResourceState);
            TransformRecorderSetter.setMilestone(transformRecorder, "Row - After transform artifact");
            Action action = transformed.getLeft();
            // A non-save result marks the state as artifact data and ends the call without items,
            // even if earlier rows produced some.
            if (!action.equals(Action.SAVE_TRANSFORMED_STATE)) {
                in.getStatus().setDataClass(DataClass.ARTIFACT);
                TransformRecorderSetter.setMilestone(transformRecorder, "Row - No Save, Skipped");
                return Pair.of(action, null);
            }
            IArtifact artifact = (IArtifact) transformed.getRight();
            if (!artifact.isWorkingCopy()) {
                throw new IllegalStateException(
                        new StringBuilder("Transformed artifact needs to be a working copy. Module state id: ").append(artifact.getStateId()).toString());
            }

            TransformRecorderSetter.setMilestone(transformRecorder, "Row - Before getFolderHandle");

            Optional<IFolderHandle> folderHandle = getFolderHandle(bookmarkState);

            TransformRecorderSetter.setMilestone(transformRecorder, "Row - After getFolderHandle");

            if (folderHandle.isPresent()) {
                artifact.setParentFolder(folderHandle.get());
            } else {
                setFolderToBeRoot(artifact, artifactState, mapping);
            }

            // overrideExisting is false, so only modifier, modified, context, component, created
            // and creator fields that the migrator left null are filled from the original state.
            setProperties(artifactState, artifact, false);
            Pair<Timestamp, IContributorHandle> interimModifierInfo = calculateInterimStateModifierInfo(r, artifact);

            TransformedItem transformedItem = new TransformedItem(artifact, Sets.newHashSet(r.changeSetIds), r.states.values(), interimModifierInfo.getLeft(),
                    interimModifierInfo.getRight());
            transformedItems.add(transformedItem);

            IModelItem predecessor;

            if (rowNumber == 1) {
                // Link the first row to the item of the predecessor versions if
                // one was migrated, otherwise to the running predecessor.
                Optional<IModelItem> foundPredecessor = lookupPredecessor(artifact, artifactState, bookmarkState, null);
                if (foundPredecessor.isPresent()) {
                    predecessor = foundPredecessor.get();
                } else {
                    predecessor = runningArtifactPredecessor;
                }
            } else {
                predecessor = runningArtifactPredecessor;
            }

            if (predecessor != null) {
                ItemStateIdHelper.setPredecessor((Auditable) artifact, (Auditable) predecessor);
            }
            this.versionToItem.put(computeTransformedItemCacheStorageKey(artifactState, bookmarkState, null), artifact);
            this.runningArtifactPredecessor = artifact;
            TransformRecorderSetter.setMilestone(transformRecorder, "Row - Completed");
        }
        // Rows are marked processed after the loop, including skipped ones.
        processedPartnerRows.addAll(rows);
        if (transformedItems.isEmpty()) {
            return Pair.of(Action.IGNORE_TRANSFORMED_STATE, null);
        }
        in.getStatus().setDataClass(DataClass.ARTIFACT);
        return Pair.of(Action.SAVE_TRANSFORMED_STATE, transformedItems);
    }

    /**
     * A null state or a state without version info gives an absent slot. For example, an artifact
     * state at v3 with no bookmark yields (v3, absent, absent).
     */
    private VersionToItemKey computeTransformedItemCacheStorageKey(StateInfo artifactState, StateInfo bookmarkState, StateInfo structureState) {
        Optional<String> artifactVersionUri;
        if (artifactState != null && artifactState.getVersionInfo().isPresent()) {
            artifactVersionUri = Optional.of(artifactState.getVersionInfo().get().getVersion());
        } else {
            artifactVersionUri = Optional.absent();
        }
        Optional<String> bookmarkVersionUri;
        if (bookmarkState != null && bookmarkState.getVersionInfo().isPresent()) {
            bookmarkVersionUri = Optional.of(bookmarkState.getVersionInfo().get().getVersion());
        } else {
            bookmarkVersionUri = Optional.absent();
        }
        Optional<String> structureVersionUri;
        if (structureState != null && structureState.getVersionInfo().isPresent()) {
            structureVersionUri = Optional.of(structureState.getVersionInfo().get().getVersion());
        } else {
            structureVersionUri = Optional.absent();
        }
        return new VersionToItemKey(artifactVersionUri, bookmarkVersionUri, structureVersionUri);
    }

    /**
     * Replaces each present version with its predecessor from the concept's predecessor map,
     * keeping the version when the map has none. For example, (v3, b5, absent) with v3 preceded by
     * v2 and b5 without a predecessor becomes (v2, b5, absent). A bookmark or structure version is
     * present only when that concept is, so the get calls find a value.
     */
    private Optional<VersionToItemKey> computeTransformedItemPredecessorLookupKey(VersionToItemKey storageKey) {
        Optional<String> prevArtifactVersionUri;
        if (storageKey.artifactVersion.isPresent()) {
            Map<String, String> artifactPredecessors = this.artifactConcept.getVersionPredecessors();
            prevArtifactVersionUri = Optional.fromNullable(artifactPredecessors.get(storageKey.artifactVersion.get()));
        } else {
            prevArtifactVersionUri = Optional.absent();
        }
        Optional<String> prevBookmarkVersionUri;
        if (storageKey.bookmarkVersion.isPresent()) {
            Map<String, String> bookmarkPredecessors = this.bookmarkConcept.get().getVersionPredecessors();
            prevBookmarkVersionUri = Optional.fromNullable(bookmarkPredecessors.get(storageKey.bookmarkVersion.get()));
        } else {
            prevBookmarkVersionUri = Optional.absent();
        }
        Optional<String> prevStructureVersionUri;
        if (storageKey.structureVersion.isPresent()) {
            Map<String, String> structurePredecessors = this.structureConcept.get().getVersionPredecessors();
            prevStructureVersionUri = Optional.fromNullable(structurePredecessors.get(storageKey.structureVersion.get()));
        } else {
            prevStructureVersionUri = Optional.absent();
        }
        VersionToItemKey lookupKey = new VersionToItemKey(prevArtifactVersionUri.or(storageKey.artifactVersion), prevBookmarkVersionUri.or(storageKey.bookmarkVersion),
                prevStructureVersionUri.or(storageKey.structureVersion));
        if (lookupKey.equals(storageKey)) {
            // None of the versions has a predecessor.
            return Optional.absent();
        }
        return Optional.of(lookupKey);
    }


    /**
     * Returns the item stored under the predecessor versions, or absent when no version has a
     * predecessor or nothing was stored under that key.
     */
    private Optional<IModelItem> lookupPredecessor(IModelItem item, StateInfo artifactState, StateInfo bookmarkState,
            StateInfo structureState) {
        VersionToItemKey storageKey = computeTransformedItemCacheStorageKey(artifactState, bookmarkState, structureState);
        Optional<VersionToItemKey> lookupKey = computeTransformedItemPredecessorLookupKey(storageKey);
        if (!lookupKey.isPresent()) {
            return Optional.absent();
        }
        IModelItem predecessor = this.versionToItem.get(lookupKey.get());
        logger.debug(() -> {
            return String.format("Looking for a predecessor using  key: %s found: %s ", lookupKey.get(), predecessor);
        });
        return Optional.fromNullable(predecessor);
    }

    /**
     * It seems easiest to decompose transform into 2 stages. 1. transformArtifactWithoutParentFolder which knows all
     * about the information needed from coupled states to create the desired data types like IModule, IArtifact, etc. 2.
     * A second stage that sets the parent folder. Since the parent folder is an IFolderHandle, which is just a uuid, and
     * may not exist yet, it should be independent of contexts, rows, etcetera.
     */
    private Pair<Action, IModelItem> transformArtifactWithoutParentFolder(StateInfo in, ChangeSetMapping mapping, Optional<StateInfo> wrappedResource)
            throws Migration06Exception {
        // getIfPresent tells a hit apart from a load. A hit that saved hands out a copy made by
        // ModelItemHelper, so the caller's changes to folder, properties and predecessor do not
        // touch the cached item. A loader failure is reported as ERROR_MIGRATING_STATE and
        // rethrown with its cause.
        try {
            final Pair<StateInfo, Optional<StateInfo>> key = Pair.<StateInfo, Optional<StateInfo>> of(in, wrappedResource);
            Pair<Action, IModelItem> cacheHit = transformCache.getIfPresent(key);
            Pair<Action, IModelItem> result;
            if (cacheHit == null) {
                result = transformCache.get(key);
            } else {
                // On a cache hit, hand out a copy of the cached item so the
                // cached item itself is not modified.
                Action action = cacheHit.getLeft();
                if (action.equals(Action.SAVE_TRANSFORMED_STATE)) {
                    IModelItem working = ModelItemHelper.copy(IModelItem.class, cacheHit.getRight());
                    result = Pair.of(action, working);
                } else {
                    result = cacheHit;
                }
            }
            return result;
        } catch (ExecutionException | UncheckedExecutionException e) {
            IErrorContext errorContext = MigrationIssueUtils.createErrorContext(in, Kind.UNKNOWN);
            MigrationIssueUtils.reportError(errorContext, IssueMessageId.ERROR_MIGRATING_STATE, IssueSeverity.ERROR);

            String message = String.format("Error migrating %s", in);
            throw new Migration06Exception(message, e.getCause());
        }
    }

    /**
     * Returns an empty string unless debug logging is on, so the size-dependent dump is only built
     * when it will be logged.
     */
    private String getDebugDumpStateMetaMap() {
        if (!logger.isDebugEnabled()) {
            return "";
        }
        StringBuilder b = new StringBuilder();
        b.append(
                new StringBuilder("stateMeta contains ").append(stateMeta.size()).append(" entries:").append(System.lineSeparator()).toString());
        for (Map.Entry<StateInfo, StateMeta> e : stateMeta.entrySet()) {
            StateInfo state = e.getKey();
            StateMeta metaData = e.getValue();
            b.append(new StringBuilder("state: ").append(state).append(System.lineSeparator()).toString());
            if (metaData == null) {
                b.append(
                        new StringBuilder("        Meta data is null").append(System.lineSeparator()).toString());
            } else {
                b.append(
                        new StringBuilder("        Meta data: ").append(metaData.dump()).append(System.lineSeparator()).toString());
            }
        }
        return b.toString();
    }

    /**
     * Transform the concept info defined in the given state into a RR artifact
     *
     */
    private Pair<Action, IModelItem> loadArtifactWithoutParentFolder(StateInfo in, Optional<StateInfo> wrapperResourceState) throws Migration06Exception {
        // A state with no meta entry is ignored. The predecessor recorded in its meta supplies the
        // predecessor item given to the migrator.
        if (in == null) {
            logger.warn("StateInfo is null, lookup of meta would fail; taking no further action.");
            return Pair.of(Action.IGNORE_TRANSFORMED_STATE, null);
        }
        if (!stateMeta.containsKey(in)) {
            logger.warn(
                    new StringBuilder("StateInfo does not have metadata; taking no further action; state: ").append(in).
                            append("\nStateMeta: ").
                            append(getDebugDumpStateMetaMap()).
                            toString());
            return Pair.of(Action.IGNORE_TRANSFORMED_STATE, null);
        }
        StateInfo predecessor = this.stateMeta.get(in).predecessor;
        String conceptUri = in.getConcept();
        Preconditions.checkNotNull(conceptUri);
        IErrorContext errorContext = MigrationIssueUtils.createErrorContext(conceptUri, in, Kind.CONCEPT);

        Optional<ArtifactModel> optionalModel = this.getModelWithoutException(in, true);
        if (!optionalModel.isPresent()) {
            MigrationIssueUtils.reportError(errorContext, IssueMessageId.IGNORE_TRANSFORMED_STATE,
                    IssueSeverity.UNKNOWN);
            return Pair.of(Action.IGNORE_TRANSFORMED_STATE, null);
        }

        ArtifactModel artifactModel = optionalModel.get();
        Model model = artifactModel.getModel();
        // Invalid primary text is reported as critical, but the state is still migrated from the
        // model that was read.
        if (artifactModel.isInvalid()) {
            MigrationIssueUtils.reportError(errorContext, IssueMessageId.INVALID_PRIMARY_TEXT, IssueSeverity.CRITICAL);
        }

        Optional<IArtifact> item = PredecessorHelper.getPredecessorItem(IArtifact.class, predecessor);

        // add the original resource properties
        ResourceImpl originalResourceState = (ResourceImpl) in.getOriginalState();
        UUID contextId = originalResourceState.getContextId();
        // The component id is resolved from the project area and the stored component id of the
        // original resource.
        UUID componentId = OriginalComponentHelper.getComponentId(contextId, originalResourceState.getComponentId());
        Timestamp created = originalResourceState.getCreated();
        IContributorHandle creator = originalResourceState.getCreator();
        IContributorHandle modifiedBy = originalResourceState.getModifiedBy();
        Timestamp modified = originalResourceState.getModified();

        // A wrapper resource state without an ofType gets the last known ofType of the wrapper;
        // if none can be found, it is migrated with a null ofType attribute.
        addMissingOfTypeTripleToWrapperResource(in, predecessor, model);

        Optional<Pair<InputStream, String>> wrappedResource;
        if (wrapperResourceState.isPresent()) {
            try {
                // The wrapped state's content is read as a stream with its content type and handed
                // to the migrator.
                wrappedResource = Optional.of(this.contentConverter.convertContent(wrapperResourceState.get()));
            } catch (TeamRepositoryException e) {
                throw new Migration06Exception(e);
            }
        } else {
            wrappedResource = Optional.absent();
        }

        // The migrator returns null to signal that nothing should be saved; that is turned into an
        // ignore below.
        IConfigurationItem migratedArtifact =
            this.migrator.migrate(this.rootBinding,
                item, model, conceptUri, contextId, componentId, created, creator, modified, modifiedBy, wrappedResource, errorContext);
        if (migratedArtifact != null) {
            if (logger.isDebugEnabled()) {
                logger.debug(
                        new StringBuilder("Created migrated artifact item with UUID:").append(migratedArtifact.getItemId().getUuidValue()).append(", original ").append(conceptUri).
                                toString());
            }
            return Pair.of(Action.SAVE_TRANSFORMED_STATE, migratedArtifact);
        } else {
            return Pair.of(Action.IGNORE_TRANSFORMED_STATE, null);
        }
    }

    /**
     * Only wrapper states are touched. A state with ofType updates the remembered statement. A
     * state without one gets the remembered statement, or the first one found in the concept's
     * history. If neither exists, it stays without ofType.
     */
    private void addMissingOfTypeTripleToWrapperResource(StateInfo current, StateInfo predecessor, Model currentModel) throws Migration06Exception {
        // Keep track of the last ofType assertion seen for the wrapper concept, and add it
        // to states that are missing one.
        ArtifactFormats artifactFormat = this.stateMeta.get(current).artifactFormat;
        if (!ArtifactFormats.WrapperResource.equals(artifactFormat)) {
            // It's not a wrapper.  done.
            return;
        }
        Resource resource = currentModel.createResource(current.getConcept());
        Statement ofTypeStatement = resource.getProperty(RRMRequirements.ofType);
        if (ofTypeStatement != null) {
            // It's a normal ofType
            this.lastKnownWrapperResourceType = Optional.of(ofTypeStatement);
            return;
        }
        // Missing ofType. Search the history of the concept if there is no known one yet.
        if (!lastKnownWrapperResourceType.isPresent()) {
            if (predecessor != null) {
                // If there is no known last ofType, we are not at the beginning.
                // So this is unexpected.
                logger.error(
                        new StringBuilder("There is no lastKnown type for wrapper concept ").append(current.getConcept()).append(" yet this is not the initial state.").toString());
            }
            // Reached on the first wrapper state without ofType. Later wrapper states reuse the
            // result rather than scanning the history again.
            lastKnownWrapperResourceType = getFirstOfTypeAssertion();
        }
        if (lastKnownWrapperResourceType.isPresent()) {
            // Add the known ofType from last time, or from the artifact's history.
            logger.debug(
                    new StringBuilder("Using recovered ofType assertion for URI ").append(current.getConcept()).
                            append(" : ").
                            append(lastKnownWrapperResourceType.get().getObject().toString()).
                            toString());
            // The recovered statement's subject is the same concept URI, so adding it asserts the
            // type on the current resource.
            currentModel.add(lastKnownWrapperResourceType.get());
        } else {
            logger.warn(
                    new StringBuilder("Unable to recover an ofType assertion for URI ").append(current.getConcept()).
                            toString());
        }
    }

    /**
     * Finds the first ofType assertion within the History of the current concept.
     */
    private Optional<Statement> getFirstOfTypeAssertion() throws Migration06Exception {
        // States are parsed fresh, bypassing the model cache, in the iteration order of the
        // concept's state map. The first statement found wins, and an I/O or repository failure
        // stops the search with an exception.
        for (StateInfo state : artifactConcept.getStates().values()) {
            try (InputStream is = contentConverter.convertContent(state).getLeft()) {
                Model earliestStateModel = RDFWriterUtil.deserializeModelFromUTF8(RDFWriterUtil.RDFLanguage.RDFXML, is, state.getConcept());
                Resource earliestStateResource = earliestStateModel.getResource(state.getConcept());
                Statement ofTypeStatement = earliestStateResource.getProperty(RRMRequirements.ofType);
                if (ofTypeStatement != null) {
                    logger.debug(new StringBuilder("Iterated over states of ").append(artifactConcept.getConcept()).
                            append(" and found an ofType assertion: ").
                            append(ofTypeStatement.getObject().toString()).
                            toString());
                    return Optional.of(ofTypeStatement);
                }
            } catch (TeamRepositoryException | IOException ex) {
                throw new Migration06Exception(ex);
            }
        }
        logger.debug(new StringBuilder("Iterated over all states of ").append(artifactConcept.getConcept()).
                append(" and failed to find an ofType assertion.").
                toString());
        return Optional.absent();
    }

    /**
     * @return Absent - If the state is a tag, or the bookmark parent folder is null, etc.
     */
    private Optional<IFolderHandle> loadFolderHandle(StateInfo bookmarkState) throws Migration06Exception {
        // Absent when the content is not a bookmark or has no parent folder. Otherwise the parent
        // folder URI is mapped to a UUID within the bookmark's project area, and a handle for it
        // is returned.
        try (InputStream is = this.contentConverter.convertContent(bookmarkState).getKey();) {
            Model model = RDFWriterUtil.deserializeModelFromUTF8(RDFWriterUtil.RDFLanguage.RDFXML, is, bookmarkState.getConcept());
            if (!isBookmark(model)) {
                logger.error(
                        new StringBuilder("Resource fetched with concept: ").append(bookmarkState.getConcept()).append(" and state: ").append(bookmarkState.getStateId()).
                                append(" is not a bookmark resource!").
                                toString());
                return Optional.absent();
            }


            // create folder
            Bookmark bookmark = new Bookmark(model);
            String parentFolderUri = bookmark.getParentFolder();
            if (parentFolderUri == null) {
                // this can happen if the bookmarkState was really fetched
                // from a tag
                logger.error("Bookmark parent folder is null - maybe this is a tag?");
                return Optional.absent();
            }

            ResourceImpl originalResourceState = (ResourceImpl) bookmarkState.getOriginalState();
            UUID contextId = originalResourceState.getContextId();
            UUID componentId = OriginalComponentHelper.getComponentId(contextId, originalResourceState.getComponentId());

            // The mapping uses the project area id. The component id is computed only for the
            // debug message.
            UUID folderUuid = folderUuidHelper.getFolderUuid(parentFolderUri, contextId);

            logger.debug(new StringBuilder("\tMapped parent folder URI: ").append(parentFolderUri).append(" to UUID: ").append(folderUuid).
                    append(" in projectId: ").
                    append(contextId).
                    append(" in componentId: ").
                    append(componentId).
                    toString());

            IFolderHandle folder = folderFactory.createFolderHandle(folderUuid);
            return Optional.of(folder);
        } catch (TeamRepositoryException | IOException e) {
            throw new Migration06Exception(e);
        }
    }

    /**
     * A null bookmark state yields absent without touching the cache, because Guava caches reject
     * null keys.
     */
    private Optional<IFolderHandle> getFolderHandle(StateInfo bookmarkState) throws Migration06Exception {
        if (bookmarkState == null) {
            return Optional.absent();
        }
        try {
            return this.folderHandleCache.get(bookmarkState);
        } catch (ExecutionException e) {
            throw new Migration06Exception(e.getCause());
        }
    }

    /**
     * Takes java.util.Optional to match the filter's callback. It returns false only when both
     * bookmarks resolve to folders with the same item id. A missing predecessor, an unresolved
     * folder, or a lookup failure all count as changed.
     */
    private Boolean hasBookmarkChanged(java.util.Optional<StateInfo> predBookmarkState, StateInfo bookmarkState) {
        if (!predBookmarkState.isPresent()) {
            // there is no predecessor for a bookmark state
            // so it has changed
            return true;
        }

        try {
            Optional<IFolderHandle> predFolderHandle = getFolderHandle(predBookmarkState.get());
            Optional<IFolderHandle> folderHandle = getFolderHandle(bookmarkState);

            if (predFolderHandle.isPresent() && folderHandle.isPresent()) {
                if (folderHandle.get().getItemId().equals(predFolderHandle.get().getItemId())) {
                    return false;
                }
            }
        } catch (Migration06Exception e) {
            logger.warn(
                    () -> {
                        return String.format(
                                "Failed to get a bookmark folder for state: %s.  The bookmark folder will be included, regardless of whether it has changed.",
                                bookmarkState.getStateId());
                    });
        }

        return true;
    }

    /**
     * Set the basic properties, creator, created, modifier, modified on the migrated artifact, from the original
     * state.
     *
     *
     * @param overrideExisting
     *            If true, then the existing fields will be overridden (replaced) by the original concept's fields,
     *            otherwise they will be set only on fields that are not set (their value is null)
     */
    private void setProperties(StateInfo state, IConfigurationItem migrated, boolean overrideExisting) {
        // With overrideExisting false, only null fields are filled. For example, a migrated item
        // with a modifier but no modified time gets just the original modified time. Created and
        // creator are set only on IArtifact items.
        Preconditions.checkNotNull(migrated);
        Preconditions.checkNotNull(state);

        IItem originalState = state.getOriginalState();
        ResourceImpl originalResourceState = (ResourceImpl) originalState;
        Preconditions.checkNotNull(originalResourceState,
                new StringBuilder("State ").append(state.getStateId()).toString());

        if (overrideExisting || migrated.getModifiedBy() == null) {
            migrated.setModifiedBy(originalResourceState.getModifiedBy());
        }
        if (overrideExisting || migrated.getModified() == null) {
            migrated.setModified(originalResourceState.getModified());
        }

        UUID contextId = originalResourceState.getContextId();
        if (overrideExisting || migrated.getContextId() == null) {
            migrated.setContextId(contextId);
        }
        if (overrideExisting || migrated.getComponentId() == null) {
            UUID componentId = OriginalComponentHelper.getComponentId(contextId, originalResourceState.getComponentId());
            migrated.setComponentId(componentId);
        }

        if (migrated instanceof IArtifact) {
            IArtifact artifact = (IArtifact) migrated;

            if (overrideExisting || artifact.getCreated() == null) {
                artifact.setCreated(originalResourceState.getCreated());
            }
            if (overrideExisting || artifact.getCreatedBy() == null) {
                artifact.setCreatedBy(originalResourceState.getCreator());
            }
        }
    }

    private boolean isBookmark(Model model) {
        // search for the bookmark predicate
        Property property = model.getProperty(Bookmark.aboutProperty.toString());
        try {
            Statement navAboutTriple = model.getRequiredProperty(null, property);
            if (navAboutTriple != null) {
                return true;
            }
        } catch (PropertyNotFoundException e) {
        }
        return false;
    }

    private boolean isBookmarkable(ArtifactFormats artifactFormat) {
        // A null format is not bookmarkable. Glossary, Term, Document and Composite formats never
        // get a bookmark concept; all others do.
        if (artifactFormat == null) {
            return false;
        }
        boolean isBookmarkable = true;
        // These formats do not get bookmarks.
        if (artifactFormat.equals(ArtifactFormats.Glossary)
                || artifactFormat.equals(ArtifactFormats.Term)
                || artifactFormat.equals(ArtifactFormats.Document)
                || artifactFormat.equals(ArtifactFormats.Composite)) {
            isBookmarkable = false;
        }
        return isBookmarkable;
    }

    private boolean isModuleStructure(StateInfo in) {
        // A structure is a non-RDF/XML state whose last URI segment starts with S_, e.g. a binary
        // state of concept .../S_x1. RDF/XML states are never structures.
        ResourceImpl originalResourceState = (ResourceImpl) in.getOriginalState();
        if (!HttpContentTypes.RdfXml.matches(ContentTypeUtil.getFixedContentType(originalResourceState.getContentType()))) {
            String concept = in.getConcept();
            String uuid = concept.substring(concept.lastIndexOf("/") + 1);
            if (uuid != null && uuid.startsWith("S_")) {
                return true;
            }
        }
        return false;
    }

    private boolean isModuleResource(ArtifactFormats artifactFormat) {
        // Null-tolerant comparison, because the format may be null when detection failed.
        if (artifactFormat != null && artifactFormat.equals(ArtifactFormats.Module)) {
            return true;
        }
        return false;
    }

    /**
     * Returns the subject of the first isSplitModuleSystemResource statement, which is the module
     * the MSR belongs to, or null when there is none or the model is null.
     */
    private Resource getModuleFromModuleSystemResource(Model model) {
        if (model == null) {
            return null;
        }
        StmtIterator it = model.listStatements(null, RRMModules.isSplitModuleSystemResource, (RDFNode) null);
        if (it.hasNext()) {
            Statement stmt = it.next();
            return stmt.getSubject();
        }
        return null;
    }

    private boolean isSplitModule(Resource mainResource) {
        // A module is split when its resource carries isSplitModuleArtifactResource; the flag is
        // kept only for a warning about a missing MSR.
        if ((mainResource != null) && (mainResource.getProperty(RRMModules.isSplitModuleArtifactResource) != null)) {
            return true;
        }
        return false;
    }

    private static boolean isWrapperResource(ArtifactFormats artifactFormat) {
        if (artifactFormat != null && artifactFormat.equals(ArtifactFormats.WrapperResource)) {
            return true;
        }
        return false;
    }

    @Override
    public List<ConceptInfo> getAdditionalConcepts() {
        List<ConceptInfo> additionals = Lists.newArrayList();
        if (this.bookmarkConcept.isPresent()) {
            additionals.add(this.bookmarkConcept.get());
        }
        if (this.msrConcept.isPresent()) {
            additionals.add(this.msrConcept.get());
        }
        if (structureConcept.isPresent()) {
            additionals.add(structureConcept.get());
        }
        return additionals;
    }

    private void clearAdditionalConcepts() {
        // Resets the three concepts that a failed fetch may have set. The wrapped resource concept
        // and the partners table keep their values.
        logger.debug(
                new StringBuilder("Clearing additional concepts for ").append(artifactConcept.getConcept()).toString());
        this.bookmarkConcept = Optional.absent();
        this.msrConcept = Optional.absent();
        this.structureConcept = Optional.absent();
    }

    @Override
    public boolean atLeastOneRevisionMustMigrate(String conceptUri) {
        return artifactConcept.getConcept().equals(conceptUri);
    }

    @Override
    public boolean lastRevisionMustMigrate(String conceptUri) {
        return artifactConcept.getConcept().equals(conceptUri);
    }

    private Optional<Model> repairModel(StateInfo in, Pair<Boolean, ArtifactFormats> formatInfo) {
        // The identity check matches only the finder's shared unknown constant. Any failure while
        // reading or repairing is logged at debug and gives absent, so callers keep the original
        // model.
        if (formatInfo == ArtifactFormatFinder.FORMAT_INFO_UNKNOWN) {
            try {
                InputStream bytes = contentConverter.convertContent(in).getKey();
                Model repairedModel = ArtifactRdfXmlRepair.repairRdfAbout(bytes, in.getConcept());
                return Optional.of(repairedModel);
            } catch (Exception e) {
                logger.debug(
                        new StringBuilder("Failed to get a repaired model for state: ").append(in.getStateId()).toString());
            }
        }
        return Optional.absent();
    }

    @Override
    public Optional<Collection<String>> getReferencedResourceIdsForCachePrefill(StateInfo stateInfo) throws Migration06Exception {
        if (stateInfo.getJfsStorageChangeSetId().isPresent()) {
            return Optional.absent();
        }
        if (isModuleStructure(stateInfo)) {
            return Optional.of(Arrays.asList(new String[0]));
        }
        ResourceImpl originalResourceState = (ResourceImpl) stateInfo.getOriginalState();
        String contentType = ContentTypeUtil.getFixedContentType(originalResourceState.getContentType());
        if (!HttpContentTypes.RdfXml.matches(contentType)) {
            return Optional.of(Arrays.asList(new String[0]));
        }
        Optional<ArtifactModel> optionalModel = this.getModelWithoutException(stateInfo, false);
        if (!optionalModel.isPresent()) {
            return Optional.absent();
        }
        Model model = optionalModel.get().getModel();
        String conceptUri = stateInfo.getConcept();
        Resource resource = getModuleFromModuleSystemResource(model);

        if (resource != null) {
            return Optional.of(Arrays.asList(new String[0]));
        }
        resource = model.createResource(conceptUri);

        // Determine the artifact format; if it is unknown, use the repaired model.
        Pair<Boolean, ArtifactFormats> formatInfo = formatFinder.getArtifactFormatFromModel(resource);
        Model repairedModel = repairModel(stateInfo, formatInfo).or(model);

        return Optional.of(((IArtifactMigrator<IArtifact>) migrator).getReferencedResourceIdsForCachePrefill(conceptUri, repairedModel));
    }

    @Override
    public boolean getShouldProcessMappings() {
        return true;
    }

    /**
     * Returns absent when no concept exists for the URI. Callers treat that as a missing optional
     * partner or as a missing dependency.
     */
    public interface IConceptInfoFetcher {

        Optional<ConceptInfo> fetch(String conceptUri) throws Migration06Exception;
    }

}
