package com.ibm.team.repository.migration.internal.service;

import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.content.util.tar.TarEntry;
import com.ibm.team.repository.common.internal.content.util.tar.TarEntryInputStream;
import com.ibm.team.repository.common.internal.content.util.tar.TarInputStream;
import com.ibm.team.repository.common.internal.content.util.tar.TarOutputStream;
import com.ibm.team.repository.common.internal.marshal.MarshalFactory;
import com.ibm.team.repository.common.internal.marshal.Marshaller;
import com.ibm.team.repository.common.internal.marshal.MarshallerType;
import com.ibm.team.repository.common.internal.marshal.MarshallingException;
import com.ibm.team.repository.common.internal.marshal.impl.EObjectMigrationMarshaller;
import com.ibm.team.repository.common.model.Auditable;
import com.ibm.team.repository.common.model.Contributor;
import com.ibm.team.repository.common.model.ContributorRecord;
import com.ibm.team.repository.common.model.ItemType;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.common.transport.HttpUtil;
import com.ibm.team.repository.common.transport.ITeamContentService;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.migration.IMigrationInfoService;
import com.ibm.team.repository.migration.IMigrationPhase;
import com.ibm.team.repository.migration.blackboard.IDynamicItem;
import com.ibm.team.repository.migration.blackboard.IDynamicItemHandle;
import com.ibm.team.repository.migration.blackboard.IMigrationDataStore;
import com.ibm.team.repository.migration.internal.events.MigrationEventDispatcher;
import com.ibm.team.repository.migration.internal.export.ExportFactory;
import com.ibm.team.repository.migration.internal.export.ExportedItem;
import com.ibm.team.repository.migration.internal.export.Repository;
import com.ibm.team.repository.migration.internal.impl.IMigrationHandler;
import com.ibm.team.repository.migration.internal.impl.TarFileContentLocator;
import com.ibm.team.repository.migration.internal.nls.Messages;
import com.ibm.team.repository.migration.internal.stats.ExportStats;
import com.ibm.team.repository.migration.internal.stats.IDBTableSizeService;
import com.ibm.team.repository.migration.internal.stats.ImportStats;
import com.ibm.team.repository.migration.internal.stats.ItemTypeStat;
import com.ibm.team.repository.migration.internal.util.ContentUtil;
import com.ibm.team.repository.migration.internal.util.FileUtil;
import com.ibm.team.repository.migration.internal.util.MigrationContentManager;
import com.ibm.team.repository.migration.internal.util.MigrationUtil;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IComponentService;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.db.provider.ISchema;
import com.ibm.team.repository.service.internal.IInternalContentService;
import com.ibm.team.repository.service.internal.IItemCleanupService;
import com.ibm.team.repository.service.internal.IRepositoryImportService;
import com.ibm.team.repository.service.internal.RepositoryInitalizerContext2;
import com.ibm.team.repository.service.internal.dataaccess.FlushingMediatorService;
import com.ibm.team.repository.service.internal.permission.read.IInternalContextManagerService;
import com.ibm.team.repository.service.internal.rdb.IDatabaseMaintenanceService;
import com.ibm.team.repository.service.internal.replication.util.ReplicationUtil;
import com.ibm.team.repository.service.internal.util.EMFPackageUtil;
import com.ibm.team.repository.service.internal.verifiers.IRepositoryVerificationService;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.impl.EPackageRegistryImpl;
import org.eclipse.emf.ecore.util.ExtendedMetaData;
import org.eclipse.emf.ecore.xmi.XMLResource;
import org.eclipse.emf.mapping.ecore2xml.Ecore2XMLPackage;
import org.eclipse.emf.mapping.ecore2xml.Ecore2XMLRegistry;
import org.eclipse.emf.mapping.ecore2xml.XMLMap;
import org.eclipse.emf.mapping.ecore2xml.impl.Ecore2XMLRegistryImpl;
import org.eclipse.emf.mapping.ecore2xml.util.Ecore2XMLExtendedMetaData;


/**
 * Base for the migration services: subclasses supply the export type, the raw-data and validation
 * choices, the per-type item export and the per-entry item import, while this class runs the
 * surrounding sequence, the archive layout and the event reporting.
 */
public abstract class AbstractMigrationService extends AbstractService implements
        IMigrationService, IInternalMigrationService, IRepositoryMigrationService {
    /**
     * Message keys passed to Messages.getServerString to build the localized text of the
     * exceptions and statuses raised below.
     */
    private static final String ERROR_VERIFYING_REPOSITORY = "AbstractMigrationService.ErrorVerifyingRepository"; //$NON-NLS-1$
    private static final String ERROR_CALCULATING_EXPORT_START_TIME = "AbstractMigrationService.ErrorCalculatingExportStartTime";//$NON-NLS-1$
    private static final String ERROR_CALCULATING_EXPORT_TYPE = "AbstractMigrationService.ErrorCalculatingExportType";//$NON-NLS-1$
    private static final String FILE_ALREADY_EXISTS = "AbstractMigrationService.FileAlreadyExists";//$NON-NLS-1$
    private static final String ERROR_INITIALIZING_REPOSITORY_SERVICES = "AbstractMigrationService.ErrorInitializingRepositoryServices"; //$NON-NLS-1$

    /**
     * Integer codes naming the three item kinds that exportItemsForPackage handles as separate
     * lists.
     */
    protected static final int SIMPLE_ITEM = 0;
    protected static final int AUDITABLE = 1;
    protected static final int VERSIONABLE = 2;
    /**
     * 30*60*1000 milliseconds, that is 1,800,000 ms or thirty minutes.
     */
    protected static final long OVERLAP_INTERVAL = 30*60*1000;
    /**
     * Entry-name separator written by this class; OLD_ARCHIVE_FILE_SEPARATOR and
     * OLD_CONTENTS_DIR_PATH are the backslash forms recognised on import when entry names use them
     * instead.
     */
    protected static final String ARCHIVE_FILE_SEPARATOR = "/";
    /**
     * Name of the tar entry holding the marshalled Repository object with package namespace URIs
     * and versions; importData matches it by exact equality.
     */
    protected static final String REPOSITORY_METADATA_FILE_NAME = "repository.xml"; //$NON-NLS-1$
    /**
     * Pseudo package added to repository.xml when the export order was changed; on import its
     * version is handed to the dispatcher through setPackageReorderVersion.
     */
    protected static final String REPOSITORY_METADATA_REORDER_NAME = "com.ibm.team.packageReorder";
    protected static final String REPOSITORY_METADATA_REORDER_VERSION = "1";
    protected static final String CONTENTS_DIR_PATH = "core/Content"; //$NON-NLS-1$
    protected static final String CONTENT_FILE_EXTENSION = "bin";  //$NON-NLS-1$
    protected static final String DELETED_SUFFIX = "deleted"; //$NON-NLS-1$
    protected static final String XML_SUFFIX = "xml"; //$NON-NLS-1$
    protected static final String DOT = "."; //$NON-NLS-1$
    /**
     * Prefix of raw-data entry names; importData routes any entry starting with it to
     * importRawData.
     */
    protected static final String RAW_DATA = "jazz.rawData"; //$NON-NLS-1$
    protected static final String OLD_ARCHIVE_FILE_SEPARATOR = "\\"; //$NON-NLS-1$
    protected static final String OLD_CONTENTS_DIR_PATH = "core\\Content"; //$NON-NLS-1$
    /**
     * Names of the entries holding the export type string and the export end time in milliseconds
     * as decimal text.
     */
    protected static final String EXPORT_TYPE = "jazz.exportType"; //$NON-NLS-1$
    protected static final String EXPORT_END_TIME = "jazz.exportEndTime"; //$NON-NLS-1$
    protected static final String UTF8_ENCODING = HttpUtil.CharsetEncoding.UTF8.toString();


    //
    // System property: when set to true, the export type read from the archive
    // is decoded with the platform default charset instead of UTF-8.
    //
    private static final String PRE_MAINTENANCE_RELEASE = "com.ibm.team.repository.usingpremaintenancerelease";


    /**
     * Services
     */
    protected IRepositoryImportService repositoryImportService = null;
    /**
     * Services looked up by initializeServices; they stay null until that runs, and both export
     * and import call it first.
     */
    protected IMigrationDataStore migrationDataStore = null;
    protected IInternalMigrationDataStore internalMigrationDataStore = null;
    protected ITeamContentService contentService = null;
    protected IInternalContentService internalContentService = null;
    protected IRepositoryVerificationService verificationService = null;
    protected IDatabaseMaintenanceService databaseMaintenanceService = null;
    /**
     * Built in initializeServices from contentService and used to stage imported content in a
     * temporary directory.
     */
    private ContentUtil contentUtil;
    /**
     * Static, so one marshaller is shared by every instance of every subclass; export and import
     * each install their own before use.
     */
    protected static Marshaller marshaller;
    /**
     * Created with capacity 200 in activate and set to null in deactivate, so it is only usable
     * between the two.
     */
    protected Set<UUID> exportedContentIds;
    /**
     * Lazily filled cache for getIdsOfItemsCreatedDuringDBInitialization; null means not yet
     * computed.
     */
    private Collection itemIdsCreatedDuringDBInit = null;
    /**
     * Set during import when entry names turn out to use the backslash separator; it switches
     * content detection, quantum-name parsing and item-handle parsing to that separator.
     */
    protected boolean useOldArchiveSeparator = false;

    /**
     * Namespace URI to a map of item-type name to database row counts, recreated for every export;
     * initializeDBPackageStat must add a package's inner map before updateDBStat stores a type's
     * numbers in it.
     */
    protected Map<String, Map<String, ItemTypeStat>> dbStats;
    /**
     * Namespace URI to exported package version, read from the archive's repository.xml during
     * import and passed to each importItem call.
     */
    protected Map<String, String> repositoryMetadataMap = null;
    /**
     * Starts true and is set false by importData when it meets an entry under the content
     * directory; false afterwards makes the import report a premature end of file and return
     * false.
     */
    protected boolean contentCollected = true;
    protected boolean isOnlineExport = false;

    /*
     * Statistics State
     */
    protected long statsRefreshTime;
    /**
     * Read once at class load from the migration.performance.optimization system property,
     * defaulting to true; when true, loadMigrationMappings adds the deferred-resolution EMF load
     * options and the import log says so.
     */
    protected static final boolean MIGRATION_PERFORMANCE_OPTIMIZATION = Boolean
            .valueOf(System.getProperty("migration.performance.optimization", Boolean.TRUE.toString()));
    /**
     * Read from the migration.updateStats property, default true; false turns off the periodic
     * database statistics refresh during import.
     */
    protected static final boolean SHOULD_UPDATE_STATS = Boolean.valueOf(System.getProperty("migration.updateStats", Boolean.TRUE.toString()));
    /**
     * Static and mutable: starts at the migration.updateStatsInterval property or 1,800,000 ms
     * (thirty minutes) and grows by INCREMENT_STAT_INTERVAL after each refresh, shared by all
     * instances.
     */
    protected static long UPDATE_STAT_INTERVAL = Long.valueOf(System.getProperty("migration.updateStatsInterval", "1800000"));//$NON-NLS-1$ //$NON-NLS-2$

    // added to the stats update interval after each stats refresh (in ms)
    protected static final long INCREMENT_STAT_INTERVAL = 600000L;

    /**
     * Creates the content-id set when the service is activated; deactivate clears it again.
     */
    @Override
    protected void activate() {
        super.activate();
        exportedContentIds = new HashSet<UUID>(200);
    }

    @Override
    protected void deactivate() {
        exportedContentIds = null;
        super.deactivate();
    }

    /**
     * Called at the start of importData so the static marshaller is a plain
     * EObjectMigrationMarshaller, which loadExportedRepositoryMetadata casts to.
     */
    protected void initializeImportMarshaller() {
        marshaller = new EObjectMigrationMarshaller();
    }

    /**
     * Resolves every collaborating service and builds contentUtil; export and import both call it
     * before touching any of these fields, and the export path turns an IllegalArgumentException
     * thrown here into a TeamRepositoryException.
     */
    public void initializeServices() {
        repositoryImportService = getService(IRepositoryImportService.class);
        migrationDataStore = getService(IMigrationDataStore.class);
        internalMigrationDataStore = getService(IInternalMigrationDataStore.class);
        contentService = getService(IContentService.class);
        internalContentService = getService(IInternalContentService.class);
        verificationService = getService(IRepositoryVerificationService.class);
        databaseMaintenanceService = getService(IDatabaseMaintenanceService.class);
        contentUtil = new ContentUtil(contentService);
    }

    /**
     * Exports the chosen packages, or all component packages when the array is null, into a new
     * tar file at exportPath and returns true only when no error was counted, validation passed
     * and nothing was thrown. An existing file without forceOverwrite, or an IOException, is
     * reported through events and yields false rather than an exception; other throwables are
     * rethrown wrapped, yet the finally block still restores the local-optimized flag, closes the
     * archive, fires the end event and lifts the read override.
     */
    protected boolean doExportRepositoryPartial(String exportPath,
            String packageURIOrComponentIdsToBeExported[],
            Map<String, List<String>> itemTypesToBeExportedInPackage,
            boolean shouldExportDataParameter, boolean forceOverwrite)
    throws TeamRepositoryException {
        try {
            initializeServices();
        } catch (IllegalArgumentException e) {
            throw new TeamRepositoryException(
                    Messages
                    .getServerString(ERROR_INITIALIZING_REPOSITORY_SERVICES));
        }

        // complete any partial item deletions before exporting
        getService(IItemCleanupService.class).completePartialItemDeletions();

        // Fresh stats for each export; ExportStats is registered as a listener so its error
        // counters feed the success test in the finally block.
        dbStats = new HashMap<String, Map<String, ItemTypeStat>>(20);
        MigrationEventDispatcher.INSTANCE.addRepositoryImportExportListener(ExportStats.INSTANCE);

        // Installs the shared marshaller with SAVE_TYPE_INFORMATION set, which writeItemInTar then
        // uses for every item.
        marshaller = new EObjectMigrationMarshaller(constructExportOptionsMap());

        // set local optimized on
        boolean isLocalOptimized = MigrationUtil.INSTANCE.checkAndSetLocalOptimized();

        // A null selection means a full export, which later chooses exportRawData over
        // exportRawDataPartial.
        boolean exportAllPackages = true;
        if (packageURIOrComponentIdsToBeExported != null) {
            exportAllPackages = false;
        }

        // Unknown URIs are dropped and the repository package is always present in a partial
        // selection; sortPackages puts dependencies first and moves dispatcher-delayed packages to
        // the end.
        List ePackageList = this.getEPackagesToExport(packageURIOrComponentIdsToBeExported);
        EPackage[] packagesToExport = this
        .sortPackages(ePackageList);

        // Initialize the handlers with model versions of export
        IComponentService componentS = getService(IComponentService.class);
        // The handlers are initialized with the current model version of each exported package,
        // keyed by nsURI; the sizing hint for 20 packages is (int)(20*.75 + 1) = 16.
        int mapSize = (int)((packagesToExport.length * .75) + 1);
        Map<String,String> allVersions = new HashMap<String,String>(mapSize);
        for (EPackage ep : packagesToExport) {
            String version = componentS.getModelVersion(ep);
            allVersions.put(ep.getNsURI(), version);
        }
        getDispatcher().initializeMigrationHandlers(allVersions);

        // exported, exceptionThrown and allItemsExported are all read in the finally block to
        // compute the result.
        boolean exported = false;
        TarOutputStream tarOutputStream = null;
        Throwable exceptionThrown = null;
        boolean allItemsExported = true;
        try {
            // The begin event fires before the existence check, so even a refused export produces
            // both begin and end events.
            MigrationEventDispatcher.INSTANCE.fireBeginExportEvent(this.getExportType());
            File dir = FileUtil.getFile(exportPath);
            // Refuses to replace an existing file unless forceOverwrite; the
            // TeamRepositoryException thrown here is caught below, reported as an export-metadata
            // error and turns into a false result.
            if (!forceOverwrite && dir.exists()) {
                String errorMsg = Messages.getServerString(FILE_ALREADY_EXISTS);
                errorMsg = NLS.bind(errorMsg, exportPath);
                throw new TeamRepositoryException(errorMsg);
            }
            // The order of writes fixes the archive layout: export type, subclass pre-export
            // entries, repository.xml, then items, then optional raw data.
            tarOutputStream = FileUtil.createNewTarFile(exportPath);
            // The read-permission override is set for the whole export and lifted in the finally
            // block.
            disableReadAccessControl();
            this.addExportType(tarOutputStream);
            performPreExport(tarOutputStream);
            exportPackageInfo(tarOutputStream);
            exportItems(tarOutputStream, packagesToExport,
                    itemTypesToBeExportedInPackage);

            // The subclass decides whether raw data goes in; a partial export hands its selection
            // to exportRawDataPartial.
            if(this.shouldExportRawData(shouldExportDataParameter)) {
                if(exportAllPackages) {
                    exportRawData(tarOutputStream);
                } else {
                    exportRawDataPartial(tarOutputStream, packageURIOrComponentIdsToBeExported);
                }
            }

            // A non-OK validation status does not abort; it fires an all-items-not-exported error
            // and makes the result false.
            if(this.shouldValidateExport()) {
                IStatus status = validateExportedItems();
                if(status.getSeverity() != IStatus.OK) {
                    MigrationEventDispatcher.INSTANCE.fireAllItemsNotExportedError(status.getMessage());
                    allItemsExported  = false;
                }
            }
        } catch (IOException ioe) {
            // I/O and repository failures are reported as events and swallowed, so the method
            // returns false instead of throwing; only other throwables propagate, wrapped.
            exceptionThrown = ioe;
            MigrationEventDispatcher.INSTANCE.fireErrorOpeningArchiveFile(ioe);
        } catch (TeamRepositoryException tre) {
            exceptionThrown = tre;
            MigrationEventDispatcher.INSTANCE.fireErrorInitializingExportMetadata(tre);
        } catch (Throwable e) {
            exceptionThrown = e;
            throw new TeamRepositoryException(e);
        } finally{
            // Restores whatever local-optimized value was in effect before
            // checkAndSetLocalOptimized.
            MigrationUtil.INSTANCE.setLocalOptimized(isLocalOptimized);
            try {
                // Close errors are ignored; the result still depends only on the counters and
                // flags below.
                if (tarOutputStream != null) {
                    tarOutputStream.close();
                }
            } catch (IOException e) {
            }

            // Get stats for returning back
            long exportItemErrorCount = ExportStats.INSTANCE
            .getExportItemErrorCount();
            long exportRawDataErrorCount = ExportStats.INSTANCE
            .getExportRawDataErrorCount();
            long exportContentErrorCOunt = ExportStats.INSTANCE
            .getExportContentErrorCOunt();
            long saveItemIntoArchiveErrorCount = ExportStats.INSTANCE
            .getSaveItemIntoArchiveErrorCount();
            long retrieveItemHandleErrorCount = ExportStats.INSTANCE
            .getRetrieveItemHandlesErrorCount();
            long retrieveItemNotFoundErrorCount = ExportStats.INSTANCE
            .getRetrieveItemNotFoundErrorCount();
            long generalExportErrorCount = ExportStats.INSTANCE
            .getGeneralExportErrorCount();
            // Success needs all seven ExportStats error counters at zero, a passing validation and
            // no caught exception; a single counted error in any one counter makes the export
            // return false even though the archive was written and closed.
            exported = (exportItemErrorCount == 0 && exportRawDataErrorCount == 0
                    && exportContentErrorCOunt == 0
                    && saveItemIntoArchiveErrorCount == 0
                    && retrieveItemHandleErrorCount == 0
                    && retrieveItemNotFoundErrorCount == 0
                    && generalExportErrorCount == 0
                    && allItemsExported && exceptionThrown == null );
            MigrationEventDispatcher.INSTANCE.fireEndExportEvent(exported);
            removeOverrideReadAccessControl();
        }

        return exported;
    }

    /**
     * Records the export type as the current migration phase and writes it
     * to the archive.
     *
     * @param tarOutputStream
     * @throws TeamRepositoryException
     */
    protected void addExportType(TarOutputStream tarOutputStream)
    throws TeamRepositoryException {

        // The same string becomes this server's migration phase and the archive's export-type
        // entry; import later reads that entry and sets the same phase on the target server.
        String exportType = getExportType();
        getInternalMigrationInfoService().setPhase(exportType);
        try {
            // Encoded as UTF-8 because readMigratePhaseData decodes with UTF-8 unless the
            // pre-maintenance-release property is set.
            addArchiveEntry(tarOutputStream, EXPORT_TYPE,
                    new ByteArrayInputStream(exportType.getBytes(UTF8_ENCODING)));
        } catch (IOException e) {
            MigrationEventDispatcher.INSTANCE.fireSaveItemIntoArchiveError(
                    EXPORT_TYPE, e);
            // A failure is both reported as a save error and thrown, and doExportRepositoryPartial
            // then reports it as an export-metadata error.
            throw new TeamRepositoryException(
                    Messages
                    .getServerString(ERROR_CALCULATING_EXPORT_TYPE), e);
        }
    }

    /**
     * Get the type of export for this repository
     */
    protected abstract String getExportType();

    /**
     *  A place for subclasses to add data at the beginning of the export
     */
    protected void performPreExport(TarOutputStream tarOutputStream) throws TeamRepositoryException {

    }

    /**
     * Return if the subclass should export raw data
     * @param shouldExportDataParameter
     */
    protected abstract boolean shouldExportRawData(boolean shouldExportDataParameter);

    /**
     * Return true if the export should be verified
     */
    protected abstract boolean shouldValidateExport();

    /**
     * Write the end time in millis.
     * @param endTime
     * @param tarOutputStream
     * @throws TeamRepositoryException
     */
    protected void writeExportEndTimeToArchive(long endTime, TarOutputStream tarOutputStream) throws TeamRepositoryException {
        // Written as decimal text with the platform default charset; importData skips this entry
        // on import.
        String exportTime = String.valueOf(endTime);
        try {
            addArchiveEntry(tarOutputStream, EXPORT_END_TIME,
                    new ByteArrayInputStream(exportTime.getBytes()));
        } catch (IOException e) {
            MigrationEventDispatcher.INSTANCE.fireSaveItemIntoArchiveError(
                    EXPORT_END_TIME, e);
            throw new TeamRepositoryException(
                    Messages
                    .getServerString(ERROR_CALCULATING_EXPORT_START_TIME), e);
        }
    }

    /**
     * Passes false to the read-permission override; removeOverrideReadAccessControl passes null
     * and runs in the finally blocks of export and import.
     */
    private boolean disableReadAccessControl() {
        return getService(IInternalContextManagerService.class).overrideReadPermissionConfiguration(false);
    }

    private void removeOverrideReadAccessControl() {
        getService(IInternalContextManagerService.class).overrideReadPermissionConfiguration(null);
    }

    /**
     * Options handed to the export marshaller's constructor; being protected, a subclass can
     * override it to add entries.
     */
    protected Map constructExportOptionsMap() {
        Map exportOptionMap = new HashMap();
        exportOptionMap.put("SAVE_TYPE_INFORMATION", //$NON-NLS-1$
                Boolean.TRUE);
        return exportOptionMap;
    }

    /**
     * With a selection, each URI is looked up through IComponentService and unknown ones are
     * skipped silently, then the repository package is appended if absent; e.g. {a, missing}
     * yields [packageA, RepositoryPackage]. Without a selection all component packages are
     * returned.
     */
    private List getEPackagesToExport(String[] packageURIsToBeExported) {
        List<EPackage> packagesToBeExported = new ArrayList<EPackage>(20);
        if (packageURIsToBeExported != null) {
            for (int i = 0; i < packageURIsToBeExported.length; i++) {
                EPackage ePackage = getService(IComponentService.class)
                .getPackage(packageURIsToBeExported[i]);
                if (ePackage != null) {
                    packagesToBeExported.add(ePackage);
                }
            }

            // Always export the Repository Package
            if (!packagesToBeExported.contains(RepositoryPackage.eINSTANCE)) {
                packagesToBeExported.add(RepositoryPackage.eINSTANCE);
            }

            return packagesToBeExported;
        }

        packagesToBeExported.addAll(getService(IComponentService.class)
                .getComponentPackages());
        return packagesToBeExported;
    }

    /**
     * Returns packages in dependency order with the dispatcher's delayed packages moved to the end
     * in the order the dispatcher lists them; e.g. sorted [R, A, B, C] with delayed [A] becomes
     * [R, B, C, A]. Any non-empty delayed list sets packagesReordered, even if none of its
     * packages is present.
     */
    protected EPackage[] sortPackages(Collection<EPackage> packagesToExport) {

        EPackage[] sortedPackages = EMFPackageUtil.INSTANCE
        .asDependencySortedArray(packagesToExport
                .toArray(new EPackage[packagesToExport.size()]), true);

        List<String> delayedPackageNsUris = getDispatcher().getAllDelayedPackages();
        if (delayedPackageNsUris.size()>0) {
            packagesReordered = true;
        }
        // Sizing for the delayed map; 3 delayed URIs give (int)(3/.75)+1 = 5.
        int delayedPackagesMapSize = (int)(delayedPackageNsUris.size()/.75F) + 1;
        Map<String, EPackage> delayedPackages = new HashMap<String, EPackage>(delayedPackagesMapSize);
        List<EPackage> resortedPackages = new ArrayList<EPackage>(delayedPackageNsUris.size());

        // First pass keeps non-delayed packages in dependency order and sets delayed ones aside by
        // nsURI.
        for(EPackage ePackage : sortedPackages) {
            String nsUri = ePackage.getNsURI();
            if(delayedPackageNsUris.contains(nsUri)) {
                delayedPackages.put(nsUri, ePackage);
                continue;
            }
            resortedPackages.add(ePackage);
        }

        // Second pass appends delayed packages in the dispatcher's order; a listed URI with no
        // matching package fires a handler-conflict error instead of failing.
        for (String uri : delayedPackageNsUris) {
            EPackage ePackage = delayedPackages.remove(uri);
            if (ePackage == null) {
                String errorMsg = "A migration handler specified that the package \"{0}\" be delayed until the end of the migration, but that package cannot be found.";
                errorMsg = NLS.bind(errorMsg, uri);
                MigrationEventDispatcher.INSTANCE.fireErrorMigrationHandlersConflict(errorMsg);
            } else {
                resortedPackages.add(ePackage);
            }
        }

        return resortedPackages.toArray(new EPackage[sortedPackages.length]);
    }

    /**
     * Set by sortPackages and exportAuditableItems when an ordering was changed; exportPackageInfo
     * reads it to add the reorder marker package to repository.xml.
     */
    private boolean packagesReordered = false;


    /**
     * Indexes only the blackboard schema of the migration data store; import calls it when tables
     * were created for this run.
     */
    protected void createIndicesForMigrationStore() throws TeamRepositoryException {
        ISchema schema = internalMigrationDataStore.getBlackboardSchema();
        databaseMaintenanceService.createIndicesForSchema(schema);
    }


    /**
     * Builds the Repository object listing every component package of this server, not just the
     * exported selection, each with its MigrationUtil version, plus the reorder marker when
     * packagesReordered is set, and writes it as repository.xml.
     */
    private void exportPackageInfo(OutputStream archiveOutputStream)
    throws TeamRepositoryException {
        Repository repository = ExportFactory.eINSTANCE.createRepository();
        Collection verticalPackages = getService(IComponentService.class)
        .getComponentPackages();
        if (verticalPackages != null && verticalPackages.size() != 0) {
            for (Iterator i = verticalPackages.iterator(); i.hasNext();) {
                EPackage ePackage = (EPackage) i.next();
                com.ibm.team.repository.migration.internal.export.Package exportedPackage = ExportFactory.eINSTANCE
                .createPackage();
                exportedPackage.setNamespaceURI(ePackage.getNsURI());
                String version = MigrationUtil.INSTANCE
                .getVersion(exportedPackage.getNamespaceURI());
                // A missing or empty version fires an error event, but the package is still listed
                // with that version.
                if (version == null || "".equals(version)) { //$NON-NLS-1$
                    MigrationEventDispatcher.INSTANCE
                    .firePackageVersionErrorEvent(exportedPackage
                            .getNamespaceURI());
                }
                exportedPackage.setVersion(version);
                repository.getPackages().add(exportedPackage);
            }
        }

        if (packagesReordered) {
            com.ibm.team.repository.migration.internal.export.Package reorderPkg = ExportFactory.eINSTANCE
            .createPackage();
            reorderPkg.setNamespaceURI(REPOSITORY_METADATA_REORDER_NAME);
            reorderPkg.setVersion(REPOSITORY_METADATA_REORDER_VERSION);
            repository.getPackages().add(reorderPkg);
        }

        // Save PackageIds and their versions to the Tar file
        this.saveRepositoryMetadata(repository, archiveOutputStream);
    }

    /**
     * Marshals the Repository into memory with a MIGRATION_LITERAL marshaller, independent of the
     * shared static one, and writes the bytes as one entry; marshalling and I/O failures are
     * reported as events and not thrown.
     */
    private void saveRepositoryMetadata(Repository repository,
            OutputStream archiveOutputStream) {

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        Marshaller marshaller = MarshalFactory.eINSTANCE
        .getMarshaller(MarshallerType.MIGRATION_LITERAL);
        try {
            marshaller.marshalObjectToOutputStream(repository,
                    byteArrayOutputStream);
            addArchiveEntry(
                    archiveOutputStream,
                    REPOSITORY_METADATA_FILE_NAME,
                    new ByteArrayInputStream(byteArrayOutputStream.toByteArray()));
        } catch (MarshallingException e) {
            MigrationEventDispatcher.INSTANCE.fireMarshallingError(e);
        } catch (IOException e) {
            MigrationEventDispatcher.INSTANCE.fireSaveItemIntoArchiveError(
                    REPOSITORY_METADATA_FILE_NAME, e);
        } finally {
            try {
                byteArrayOutputStream.close();
            } catch (IOException e) {
            }
            byteArrayOutputStream = null;
        }

    }

    /**
     * Any non-empty type map routes every package through the abstract three-argument
     * exportItemsForPackage; a null or empty map exports all types through the two-argument
     * version.
     */
    private void exportItems(
            OutputStream archiveOutputStream,
            EPackage packagesToExport[],
            Map<String, List<String>> itemTypesToExportInPackage) {

        boolean itemTypesToExportInPackageSpecified = false;
        if (itemTypesToExportInPackage != null
                && itemTypesToExportInPackage.size() != 0) {
            // Means something was specified
            itemTypesToExportInPackageSpecified = true;
        }

        for (EPackage ePackage : packagesToExport) {
            if (itemTypesToExportInPackageSpecified) {
                exportItemsForPackage(archiveOutputStream, ePackage, itemTypesToExportInPackage);
            } else {
                exportItemsForPackage(archiveOutputStream, ePackage);
            }
        }
    }

    /**
     * Splits the package's item types into simple, auditable and versionable lists and exports
     * them in that order, with the auditable types possibly reordered by the package's migration
     * handler.
     */
    protected void exportItemsForPackage(OutputStream archiveOutputStream,
            EPackage ePackage) {

        initializeDBPackageStat(ePackage);

        List<ItemType> auditableItemTypeList = new ArrayList<ItemType>();
        List<ItemType> versionableItemTypeList = new ArrayList<ItemType>();
        List<ItemType> simpleItemTypeList = new ArrayList<ItemType>();

        ReplicationUtil.INSTANCE.computeItemTypes(ePackage,
                auditableItemTypeList, versionableItemTypeList,
                simpleItemTypeList);
        this.exportItems(archiveOutputStream, simpleItemTypeList);
        this.exportAuditableItems(ePackage.getNsURI(),
                archiveOutputStream, auditableItemTypeList);
        this.exportItems(archiveOutputStream, versionableItemTypeList);

    }

    /**
     * Subclasses implement this method accordingly to their needs.
     * @param archiveOutputStream
     * @param packageToExport
     * @param itemTypesToExportInPackage
     */
    protected abstract void exportItemsForPackage(OutputStream archiveOutputStream, EPackage packageToExport, Map<String, List<String>> itemTypesToExportInPackage);

    /**
     * When the package's handler supplies an auditable export order, only the named types are
     * exported, in that order; e.g. order [B, A] over types [A, B, C] exports B then A and leaves
     * C out, and an unknown name in the order fires a handler-conflict error. Without a handler or
     * order the list is exported as computed.
     */
    private void exportAuditableItems(String nsURI, OutputStream archiveOutputStream,
            List<ItemType> auditableItemTypeList) {

        IMigrationHandler handler = getDispatcher().getMigrationHandler(nsURI);

        List<String> order = handler == null
        ? null
                : handler.getAuditableTypeExportOrder();

        if (order != null) {
            // Marks the export as reordered through the shared flag.
            packagesReordered = true;
            int mapSize = (int)((order.size() / .75F) + 1);
            Map<String,ItemType> typeMap = new HashMap<String,ItemType>(mapSize);
            for (ItemType type : auditableItemTypeList) {
                String typeName = type.getName();
                typeMap.put(typeName,type);
            }
            List<ItemType> reorderedList = new ArrayList<ItemType>(order.size());
            for (String typeName : order) {
                ItemType thisType = typeMap.get(typeName);
                if (thisType == null) {
                    String errorMsg = "A migration handler included the type \"{0}\" in a list of ordered types, but that type cannot be found.";
                    errorMsg = NLS.bind(errorMsg, typeName);
                    MigrationEventDispatcher.INSTANCE.fireErrorMigrationHandlersConflict(errorMsg);
                } else {
                    reorderedList.add(thisType);
                }
            }
            // use the reordered list
            exportItems(archiveOutputStream, reorderedList);
        } else {
            exportItems(archiveOutputStream, auditableItemTypeList);
        }
    }


    /**
     * Creates the package's inner stats map if missing so updateDBStat can store into it; calling
     * twice for one package keeps the first map.
     */
    protected void initializeDBPackageStat(EPackage ePackage) {
        Map<String, ItemTypeStat> itemTypeStats = dbStats.get(ePackage
                .getNsURI());
        if (itemTypeStats == null) {
            itemTypeStats = new HashMap<String, ItemTypeStat>(20);
            dbStats.put(ePackage.getNsURI(), itemTypeStats);
        }
    }

    /**
     * Null and empty lists export nothing.
     */
    private void exportItems(OutputStream archiveOutputStream,
            List<ItemType> itemTypes) {
        if (itemTypes != null && itemTypes.size() != 0) {
            for (ItemType itemType : itemTypes) {
                exportItemsForType(itemType, archiveOutputStream);
            }
        }
    }

    /**
     * Event helpers for subclasses: each forwards the item type name and, where given, the item's
     * UUID string or a count to the shared MigrationEventDispatcher.
     */
    protected void fireSkippedExportHistoricalStates(IItemType itemType,
            int amount) {
        MigrationEventDispatcher.INSTANCE
        .fireSkippedExportHistoricalStates(itemType.getName(),
                amount);
    }

    protected void firePredictedNumItemsOfTypeEvent(IItemType itemType,
            int numItems) {
        MigrationEventDispatcher.INSTANCE
        .firePredictedNumItemsOfTypeEvent(itemType.getName(),
                numItems);
    }

    /**
     * Export items of a given input type
     * @param itemType The input type
     * @param archiveOutputStream The output tar stream
     */
    protected void exportItemsForType(ItemType itemType,
            OutputStream archiveOutputStream) {
        // Database counts are recorded even for types that end up skipped.
        updateDBStat(itemType);

        // Skipped types fire only a skipped event; exported ones are bracketed by begin and end
        // events around the subclass export.
        if (shouldExportItemType(itemType)) {
            fireBeginExportItemTypeEvent(itemType);
            doExportItemsForType(itemType, archiveOutputStream);
            fireEndExportItemTypeEvent(itemType);
        } else {
            fireItemTypeSkippedEvent(itemType);
        }
    }

    protected void fireItemTypeSkippedEvent(IItemType itemType) {
        MigrationEventDispatcher.INSTANCE.fireItemTypeSkippedEvent(itemType);
    }

    /**
     * Reads the unique-item and item-state counts for the type and stores them under its namespace
     * and name; any exception, including a missing package map, is printed and ignored, so stats
     * never stop the export.
     */
    private void updateDBStat(IItemType itemType) {
        try {
            IDBTableSizeService dbTableService = getService(IDBTableSizeService.class);
            long numberOfItemStates = dbTableService
            .getNumberOfItemStatesForType(itemType);
            long numberOfUniqueItems = dbTableService
            .getNumberOfUniqueItemsForType(itemType);
            ItemTypeStat itemTypeStat = new ItemTypeStat();
            itemTypeStat.setItemCount(numberOfUniqueItems);
            itemTypeStat.setItemStatesCount(numberOfItemStates);
            itemTypeStat.setItemType(itemType.getName());
            Map<String, ItemTypeStat> itemTypeStats = dbStats.get(itemType
                    .getNamespaceURI());
            itemTypeStats.put(itemType.getName(), itemTypeStat);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * @param itemType The input Item Type
     * @return True if the item type should be exported, false if it should be skipped
     */
    protected boolean shouldExportItemType(IItemType itemType) {
        // Server version records are not exported
        if (isServerVersionRecord(itemType)) {
            return false;
        }

        // Contributors are not exported
        if (isContributor(itemType)) {
            return false;
        }
        return true;
    }

    private void fireBeginExportItemTypeEvent(IItemType itemType) {
        MigrationEventDispatcher.INSTANCE.fireBeginExportItemTypeEvent(
                itemType.getNamespaceURI(), itemType.getName());
    }

    private void fireEndExportItemTypeEvent(IItemType itemType) {
        MigrationEventDispatcher.INSTANCE.fireEndExportItemTypeEvent(
                itemType.getNamespaceURI(), itemType.getName());
    }

    protected void fireRetrieveItemHandlesError(IItemType itemType,
            Exception e) {
        fireRetrieveItemHandlesError(itemType.getName(), e);
    }

    protected void fireRetrieveItemHandlesError(String itemTypePath, Exception e) {
        MigrationEventDispatcher.INSTANCE.fireRetrieveItemHandlesError(
                itemTypePath, e);
    }

    protected void fireBeginExportItemEvent(IItemType itemType, UUID itemId) {
        MigrationEventDispatcher.INSTANCE.fireBeginExportItemEvent(itemType
                .getName(), itemId.getUuidValue());
    }

    protected void fireBeginExportItemStateEvent(IItemType itemType, UUID itemId) {
        MigrationEventDispatcher.INSTANCE.fireBeginExportItemStateEvent(itemType
                .getName(), itemId.getUuidValue());
    }

    protected void fireEndExportItemStateEvent(IItemType itemType, UUID itemId) {
        MigrationEventDispatcher.INSTANCE.fireEndExportItemStateEvent(itemType
                .getName(), itemId.getUuidValue());
    }

    protected void fireEndExportItemEvent(IItemType itemType, UUID itemId) {
        MigrationEventDispatcher.INSTANCE.fireEndExportItemEvent(itemType
                .getName(), itemId.getUuidValue());
    }

    protected void fireRetrieveItemError(UUID itemId, Exception e) {
        MigrationEventDispatcher.INSTANCE
        .fireRetrieveItemError(itemId.getUuidValue(), e);
    }

    /**
     * Implemented by subclasses to do the actual item export.
     * @param itemType The item type that should be exported
     * @param archiveOutputStream The Tar stream
     */
    protected abstract void doExportItemsForType(ItemType itemType, OutputStream archiveOutputStream);

    /**
     * Empty default: a subclass that wants raw data written overrides this, and
     * shouldExportRawData decides whether it is called.
     */
    protected void exportRawData(TarOutputStream tarOutputStream) {

    }

    protected void exportRawDataPartial(TarOutputStream tarOutputStream, String[] packageURIsOrComponentIdsToExport) {
        // doesn't do anything if there wasn't a subclass override
    }

    /**
     * Default validation always passes; a subclass returning a non-OK status marks the export as
     * incomplete.
     */
    protected IStatus validateExportedItems() {
        return new Status(IStatus.OK, "com.ibm.team.repository", ""); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * Writes one item as its own tar entry of unknown size: the entry is opened, a gzip stream
     * that leaves the tar stream open wraps it, and the shared marshaller writes the object.
     * Closing the gzip stream first puts the gzip trailer inside the entry before closeEntry ends
     * it; in the reverse order the trailer would land outside the entry. The stream argument must
     * be a TarOutputStream, and failures are reported as save errors for the entry name.
     */
    protected void writeItemInTar(EObject eObject, String tarEntryName,
            OutputStream tarOutputStream) {
        GZIPOutputStream gzipOutputStream = null;
        TarOutputStream tout = (TarOutputStream)tarOutputStream;
        try {
            createArchiveEntry(tout, tarEntryName);
            gzipOutputStream = new NonClosingGzipOutputStream(tout, 8192);
            marshaller.marshalObjectToOutputStream(eObject, gzipOutputStream);
        } catch (MarshallingException e) {
            MigrationEventDispatcher.INSTANCE
                    .fireSaveItemIntoArchiveError(tarEntryName, e);
        } catch (IOException e) {
            MigrationEventDispatcher.INSTANCE
                    .fireSaveItemIntoArchiveError(tarEntryName, e);
        } finally {
            try {
                closeGZipOutputStream(gzipOutputStream);
                closeTarOutputStream(tout);
            } catch (IOException ioex) {
            }
        }
    }

    /**
     * Ends only the current entry, leaving the archive stream open for further entries.
     */
    protected void closeTarOutputStream(TarOutputStream tarOutputStream)
    throws IOException {
        if (tarOutputStream != null) {
            tarOutputStream.closeEntry();
        }
    }

    protected void closeGZipOutputStream(GZIPOutputStream gzipOutputStream)
    throws IOException {
        if (gzipOutputStream != null) {
            gzipOutputStream.close();
        }
    }

    /**
     * Drops the item reference held by the exported item.
     */
    protected void disposeExportedItem(ExportedItem exportedItem) {
        exportedItem.setItem(null);
        exportedItem = null;
    }

    /**
     * Full import with defaults: verification on, compatibility off, blackboard tables treated as
     * created, and the repository root auto id preserved; the verify flag is stored under the key
     * verfiy, which is the key importRepositoryOptionalVerifyPreserve reads.
     */
    public boolean importRepository(String importRepositoryPath)
    throws TeamRepositoryException {
        Map<String, String> importParameters = new HashMap<String, String>();
        importParameters.put("fromFile", importRepositoryPath); //$NON-NLS-1$
        importParameters.put("verfiy", Boolean.TRUE.toString()); //$NON-NLS-1$
        importParameters.put("compatibility", Boolean.FALSE.toString()); //$NON-NLS-1$
        importParameters.put("createTables", Boolean.TRUE.toString()); //$NON-NLS-1$

        return importRepositoryOptionalVerify(importParameters);
    }

    /**
     * Same as the preserve variant with preserveRepositoryRootAutoID set to true.
     */
    public boolean importRepositoryOptionalVerify(Map<String, String> importParameters) throws TeamRepositoryException {
        return importRepositoryOptionalVerifyPreserve(importParameters, true);
    }

    /**
     * Imports the archive named by the fromFile parameter and returns true only when ImportStats
     * reports success, nothing was caught and verification did not return an ERROR status.
     * MigrationContentManager, the internal content service and the blackboard are all pointed at
     * a TarFileContentLocator over the same file before entries are streamed, and the content
     * service is put in import mode.
     */
    public boolean importRepositoryOptionalVerifyPreserve(Map<String, String> importParameters, boolean preserveRepositoryRootAutoID)
            throws TeamRepositoryException {

        boolean result = false;
        // set local optimized on
        boolean isLocalOptimized = MigrationUtil.INSTANCE.checkAndSetLocalOptimized();

        this.initializeServices();
        MigrationEventDispatcher.INSTANCE.
                addRepositoryImportExportListener(ImportStats.INSTANCE);
        //create the archive accessor
        String importRepositoryPath = importParameters.get("fromFile");
        boolean verify = Boolean.parseBoolean(importParameters.get("verfiy"));
        boolean tablesCreated = Boolean.parseBoolean(importParameters.get("createTables"));

        // fromFile is required; a missing path throws before any locator or stream is created.
        if (importRepositoryPath == null) {
            throw new TeamRepositoryException("Import repository path must be specified");
        }
        TarFileContentLocator tfl = new TarFileContentLocator(importRepositoryPath);

        MigrationContentManager.INSTANCE.setContentLocator(tfl);
        internalContentService.setContentLocator(tfl);
        internalContentService.setIsInImportMode(true);
        internalMigrationDataStore.setBlackboardContentLocator(tfl);

        logPerformanceTuningChanges();

        Throwable exceptionThrown = null;
        TarInputStream archiveInputStream = null;
        boolean isVerificationSuccessful = true;

        try {
            // A 32 KB buffer sits between the file and the tar reader.
            FileInputStream fileInputStream = new FileInputStream(importRepositoryPath);
            BufferedInputStream buf = new BufferedInputStream(fileInputStream, 32*1024);
            archiveInputStream = new TarInputStream(buf);

            MigrationEventDispatcher.INSTANCE
                    .fireBeginImportEvent(importRepositoryPath);

            // createTables true means the blackboard tables were created for this import, so they
            // get indices now and are dropped once the import has finished.
            if (tablesCreated) {
                createIndicesForMigrationStore();
            }

            disableReadAccessControl();
            // Starting point for the periodic statistics refresh that updateDatabaseStats performs
            // while entries are read.
            statsRefreshTime = System.currentTimeMillis();
            // Disable flushing so it is fast
            FlushingMediatorService.disableFlush();
            // The try/finally turns flushing back on even when importData throws.
            try {
                importData(archiveInputStream, importParameters, preserveRepositoryRootAutoID);
            } finally {
                FlushingMediatorService.enableFlush();
            }

            // contentCollected false means importData met a content entry; that is reported as a
            // premature end of file and a RuntimeException is recorded, not thrown, so the result
            // becomes false.
            if(!contentCollected) {
                MigrationEventDispatcher.INSTANCE.firePrematureEndOfFileFoundErrorEvent(importRepositoryPath);
                exceptionThrown = new RuntimeException();
            } else {

                // The remaining steps run only for offline phases, as set from the archive's
                // export type: deferred items, index rebuild, post-import handlers, blackboard
                // cleanup and optional verification, in that order.
                if (!isOnline()) {
                    // Disable flushing so it is fast
                    FlushingMediatorService.disableFlush();
                    try {
                        importDeferredItems(preserveRepositoryRootAutoID, importParameters);
                    } finally {
                        FlushingMediatorService.enableFlush();
                    }
                    // Indices are rebuilt after all items are in, for every schema except the
                    // blackboard.
                    createIndices();
                    performPostImport(preserveRepositoryRootAutoID);

                    if (tablesCreated) {
                        cleanupMigrationDataStore();
                    }
                    // Verification is optional
                    if( verify ) {
                        // Only ERROR severity fails the import; warnings still count as success.
                        IStatus status = verifyRepository();
                        if (status.getSeverity() == IStatus.ERROR) {
                            isVerificationSuccessful = false;
                        }
                    }
                }
            }
        } catch (FileNotFoundException e) {
            // A missing file is reported and swallowed, giving false; TeamRepositoryException is
            // rethrown as is, other runtime exceptions are wrapped in TeamRepositoryException and
            // remaining throwables in RuntimeException, with the finally block running in every
            // case.
            exceptionThrown = e;
            MigrationEventDispatcher.INSTANCE
                    .fireCannotReadArchiveError(importRepositoryPath, e);
        } catch (TeamRepositoryException e) {
            exceptionThrown = e;
            throw e;
        } catch (RuntimeException e) {
            exceptionThrown = e;
            String errorMessage = Messages
                    .getServerString("AbstractMigrationService.UnexpectedRuntimeException");
            throw new TeamRepositoryException(errorMessage, e);
        } catch (Throwable e) {
            exceptionThrown = e;
            throw new RuntimeException(e);
        } finally {
            // set local optimized off
            MigrationUtil.INSTANCE.setLocalOptimized(isLocalOptimized);

            try {
                if (archiveInputStream != null) {
                    archiveInputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            /*
             * Determine if the import was successful.
             */
            boolean isImportSuccessful = ImportStats.INSTANCE.isImportSuccessful();
            // The result is fixed in finally, so the end-migration event always fires with it,
            // even while an exception propagates.
            result = (isImportSuccessful && exceptionThrown == null && isVerificationSuccessful);
            MigrationEventDispatcher.INSTANCE
                    .fireEndMigrationEvent(result);
            removeOverrideReadAccessControl();
        }
        return result;
    }

    /**
     * Logs which performance switches are in effect, including the current stats interval.
     */
    private void logPerformanceTuningChanges() {
        if(MIGRATION_PERFORMANCE_OPTIMIZATION) {
            MigrationEventDispatcher.INSTANCE.logExtraInfo(Messages.getServerString("_NoId.AbstractMigrationService.UsingDeserializerCachingOptions")); //$NON-NLS-1$
        } else {
            MigrationEventDispatcher.INSTANCE.logExtraInfo(Messages.getServerString("_NoId.AbstractMigrationService.NotUsingMigrationPerformanceOptions")); //$NON-NLS-1$
        }

        if(SHOULD_UPDATE_STATS) {
            String logMessage = NLS.bind(Messages.getServerString("_NoId.AbstractMigrationService.UpdatingDBStats"), UPDATE_STAT_INTERVAL);
            MigrationEventDispatcher.INSTANCE.logExtraInfo(logMessage);
        } else {
            String logMessage = Messages.getServerString("_NoId.AbstractMigrationService.NotUpdatingDBStats");
            MigrationEventDispatcher.INSTANCE.logExtraInfo(logMessage);
        }
    }

    /**
     * Runs each package's pre-import handler in sorted order and stops at the first non-OK status,
     * returning false without running the later packages or the overall pre-import; importData
     * turns false into a TeamRepositoryException.
     */
    protected boolean performPreImport() {
        Collection<EPackage> allPackages = getService(IComponentService.class)
        .getComponentPackages();
        EPackage[] sortedPackages = sortPackages(allPackages);
        for (EPackage ePackage : sortedPackages) {
            IStatus preImportStatus = getDispatcher().preImport(ePackage);
            if (!preImportStatus.isOK()) {
                return false;
            }
        }

        IStatus overallPreImportStatus = getDispatcher().preImport();
        return overallPreImportStatus.isOK();
    }

    /**
     * Looks up the dispatcher through the internal migration info service on every call.
     */
    protected MigrationHandlerDispatcher getDispatcher() {
        return getInternalMigrationInfoService().getMigrationHandlerDispatcher();
    }

    /**
     * Reads the entries of the import archive and imports them.
     * @param tarInputStream The import data
     * @param importParameters Import Parameters
     * @param reuseAutoId Whether or not to reuse the auto ID for simple items, we always need to reuse for auditable items
     * @throws TeamRepositoryException Thrown if something went wrong with the import
     * in a specific way.
     */
    protected void importData(TarInputStream tarInputStream,
            Map<String, String> importParameters, boolean reuseAutoId) throws TeamRepositoryException {
        // Must come first so loadExportedRepositoryMetadata can cast the shared marshaller.
        initializeImportMarshaller();
        TarEntry tarEntry = null;
        boolean archiveSeparatorInitialized = false;
        Map loadOptions = null;
        try {
            // Metadata and item entries are read through this wrapper, while the export type and
            // raw data are read straight from the tar stream.
            TarEntryInputStream tin = new TarEntryInputStream(tarInputStream);
            while ((tarEntry = tarInputStream.getNextEntry()) != null) {
                String tarEntryName = tarEntry.getName();
                // initialize the archive separator from the entry names if not done yet
                // TODO: better to read this in from metadata vs inferring it
                archiveSeparatorInitialized = initializeArchiveSeparatorIfNecessary(tarEntryName, archiveSeparatorInitialized);
                // directory entries in the tar file are skipped
                if (tarEntryName.endsWith(ARCHIVE_FILE_SEPARATOR)) {
                    continue;
                } else {
                    // Update the stats if necessary
                    updateDatabaseStats();
                    // repository.xml sets up everything item entries need: the version map, the
                    // handlers, the EMF load options and the reorder version, after which the
                    // pre-import handlers run once. Item entries read before it get null load
                    // options and metadata.
                    if (isMetadata(tarEntryName)) {
                        // load the repository metadata and initialize the migration handlers
                        repositoryMetadataMap = loadExportedRepositoryMetadata(
                                tin, tarEntry);
                        // store the metadata map for later use
                        getInternalMigrationInfoService().setRepositoryMetadata(repositoryMetadataMap);

                        loadOptions = loadMigrationMappings(
                                repositoryMetadataMap, reuseAutoId, importParameters);

                        // Present only when the exporting server reordered packages or auditable
                        // types.
                        String reorderVersion = repositoryMetadataMap.get(REPOSITORY_METADATA_REORDER_NAME);
                        if (reorderVersion != null) {
                            getDispatcher().setPackageReorderVersion(reorderVersion);
                        }

                        boolean result = performPreImport();
                        if (!result) {
                            throw new TeamRepositoryException(Messages.getServerString("AbstractMigrationService.ErrorOccurredRunningPreImportHandlers"));
                        }
                        continue;
                    } else if(isExportEndTime(tarEntryName)) {
                        // The end-time entry is not used on import.
                        continue;
                    } else if(isExportType(tarEntryName)) {
                        readAndInitializeMigratePhase(tarInputStream, tarEntry);
                    } else if (isContent(tarEntryName)) {
                        // Content entries are not imported from the stream here; meeting one marks
                        // the import as failed through contentCollected.
                        this.contentCollected = false;
                    } else if (isRawData(tarEntryName)) {
                        importRawData(tarInputStream, tarEntryName);
                    } else {
                        // Anything else is an item entry handed to the subclass with the load
                        // options and metadata gathered so far.
                        importItem(tin, tarEntry, loadOptions,
                                this.repositoryMetadataMap, reuseAutoId, importParameters);
                    }
                }
            }

        } catch (MarshallingException e) {
            // Metadata marshalling and read errors are reported as events rather than thrown, and
            // the end-import event fires in every case.
            MigrationEventDispatcher.INSTANCE.fireImportRepositoryMetadataError(e);
        } catch (IOException e) {
            MigrationEventDispatcher.INSTANCE
                    .fireCannotReadArchiveError(e.getMessage(), e);
        } finally {
            MigrationEventDispatcher.INSTANCE.fireEndImportEvent();
        }
    }

    /*
     * Determines the archive separator from the entry names.
     */
    private boolean initializeArchiveSeparatorIfNecessary(String tarEntryName, boolean archiveInitialized) {

        // Returns whether detection is finished. A name with no separator of either kind leaves it
        // undecided, so the next entry is tried; only a name with a backslash and no forward slash
        // switches to the old separator. E.g. repository.xml returns false, core\Content\x.bin
        // sets useOldArchiveSeparator, and core/Content/x.bin keeps the default.
        if (archiveInitialized) {
            return true;
        }

        int linuxSeperator = tarEntryName.indexOf(ARCHIVE_FILE_SEPARATOR);
        int windowsSeperator = tarEntryName.indexOf(OLD_ARCHIVE_FILE_SEPARATOR);

        if(linuxSeperator == -1 && windowsSeperator == -1) {
            return false;
        } else if (linuxSeperator==-1 && windowsSeperator!=-1) {
            useOldArchiveSeparator = true;
            return true;
        }

        return true;
    }


    /**
     * Exact name matches, so an entry nested under a directory never counts as metadata, end time
     * or export type.
     */
    protected boolean isMetadata(String archiveEntryName) {
        return (archiveEntryName.equals(REPOSITORY_METADATA_FILE_NAME));
    }

    protected boolean isExportEndTime(String archiveEntryName) {
        return (archiveEntryName.equals(EXPORT_END_TIME));
    }

    protected boolean isExportType(String archiveEntryName) {
        return (archiveEntryName.equals(EXPORT_TYPE));
    }

    /**
     * Called once per non-directory entry; when the interval has passed it refreshes database
     * statistics, restarts the timer and lengthens the interval by ten minutes, so with the
     * defaults refreshes happen after more than 30, then 40, then 50 minutes.
     */
    protected void updateDatabaseStats() {
        if (shouldUpdateStats(this.statsRefreshTime)) {

            doUpdateStats();
            this.statsRefreshTime = System.currentTimeMillis();
            UPDATE_STAT_INTERVAL += INCREMENT_STAT_INTERVAL;
        }
    }

    /**
     * True only when stats updating is enabled and strictly more than UPDATE_STAT_INTERVAL ms have
     * passed; e.g. 1,860,000 ms elapsed against 1,800,000 gives true, while exactly 1,800,000
     * gives false.
     */
    private boolean shouldUpdateStats(long refreshTime) {
        if (!SHOULD_UPDATE_STATS) {
            return false;
        }
        long currentTime = System.currentTimeMillis();
        long difference = currentTime - refreshTime;
        if (difference > UPDATE_STAT_INTERVAL) {
            return true;
        }
        return false;
    }

    /**
     * Failures in the statistics update are reported and swallowed so the import continues.
     */
    private void doUpdateStats() {
        try {
            MigrationEventDispatcher.INSTANCE.fireBeginUpdateStats();
            IDatabaseMaintenanceService databaseMaintenance = getService(IDatabaseMaintenanceService.class);
            boolean updateContributorSchemaTables = shouldUpdateStatsForContributorSchema();
            databaseMaintenance.updateStats(updateContributorSchemaTables);
            MigrationEventDispatcher.INSTANCE.fireEndUpdateStats();
        } catch (Exception e) {
            MigrationEventDispatcher.INSTANCE.fireErrorUpdatingStats(e);
        }
    }

    /**
     * Should we update the stats on the contributor schema.
     * @return True we should update the stats, False otherwise
     */
    protected boolean shouldUpdateStatsForContributorSchema() {
        return true;
    }

    /**
     * Decompresses the entry, unmarshals the Repository with the shared marshaller and returns
     * namespace URI to version; a later duplicate URI overwrites an earlier one. The versions are
     * also logged.
     */
    protected Map loadExportedRepositoryMetadata(
            InputStream archiveInputStream, TarEntry archiveEntryName)
    throws MarshallingException, IOException {
        InputStream dataInputStream = getDataFromArchiveInputStream(
                archiveInputStream, archiveEntryName);
        Repository repository = (Repository) ((EObjectMigrationMarshaller) marshaller)
        .demarshalInputStreamToObject(dataInputStream);

        // Create a map of namespace URIs and exported package versions
        Map<String, String> exportedRepositoryMetadataMap = new HashMap<String, String>(28);
        for (Iterator i = repository.getPackages().iterator(); i.hasNext();) {
            com.ibm.team.repository.migration.internal.export.Package package1 = (com.ibm.team.repository.migration.internal.export.Package) i
            .next();
            exportedRepositoryMetadataMap.put(package1.getNamespaceURI(),
                    package1.getVersion());
        }

        // Log the Model versions onto the Extra logger
        MigrationEventDispatcher
        .INSTANCE
        .logExportModelVersions(exportedRepositoryMetadataMap);

        return exportedRepositoryMetadataMap;
    }

    /**
     * Initializes the dispatcher's handlers from the exported versions, getting old namespace URI
     * to current EPackage, passes on the import parameters and starts the dispatcher. It then
     * layers registries over the global EMF ones: the handlers' XMLMaps by namespace, and the
     * current packages under their old URIs, so archived data using old namespaces resolves to
     * current classes. The returned options carry this extended metadata and record unknown
     * features, and with the performance switch on they also defer IDREF resolution and
     * attachment.
     */
    protected Map loadMigrationMappings(Map exportedRepositoryMetadata, boolean reuseAutoId, Map<String, String> importParameters) {
        Map<String, EPackage> namespaceMappings = getDispatcher().initializeMigrationHandlers(exportedRepositoryMetadata);
        getDispatcher().setMigrationParameters(importParameters);
        getDispatcher().start();

        // Ecore2XMLRegistryImpl
        Ecore2XMLRegistry ecore2xmlRegistry = new Ecore2XMLRegistryImpl(
                Ecore2XMLRegistry.INSTANCE);
        Map<String, XMLMap> mappings = getDispatcher().getMapping(reuseAutoId);
        List mappingNamespaces = new ArrayList();
        if (mappings != null && mappings.size() > 0) {
            for (Iterator<String> i = mappings.keySet().iterator(); i.hasNext();) {
                String uri = i.next();
                XMLMap xmlMap = mappings.get(uri);
                ecore2xmlRegistry.put(uri, xmlMap);
                mappingNamespaces.add(uri);
            }
        }

        // EPackageRegistryImpl
        org.eclipse.emf.ecore.EPackage.Registry ePackageRegistry = new EPackageRegistryImpl(
                org.eclipse.emf.ecore.EPackage.Registry.INSTANCE);

        /*
         * Register the Ecore2XML package so that its elements are recognized.
         */

        ePackageRegistry.put(Ecore2XMLPackage.eINSTANCE.getNsURI(),
                Ecore2XMLPackage.eINSTANCE);

        /*
         * If the namespace mappings are not null, then register the packages
         * under their old namespace URIs.
         */
        if (namespaceMappings != null && namespaceMappings.size() > 0) {
            Iterator<String> namespacesIterator = namespaceMappings.keySet().iterator();
            while (namespacesIterator.hasNext()) {
                String oldNamespaceURI = namespacesIterator.next();
                EPackage ePackage = namespaceMappings.get(oldNamespaceURI);

                if (ePackage != null) {
                    ePackageRegistry.put(oldNamespaceURI, ePackage);
                }
            }

        }

        ExtendedMetaData extendedMetaData = new Ecore2XMLExtendedMetaData(
                ePackageRegistry, ecore2xmlRegistry);

        // Each mapped namespace is looked up once through the extended metadata before it is
        // handed out as a load option.
        for (Iterator nsIterator = mappingNamespaces.iterator(); nsIterator
        .hasNext();) {
            extendedMetaData.getPackage((String) nsIterator.next());
        }
        Map loadOptions = new HashMap();
        loadOptions.put("RECORD_UNKNOWN_FEATURE", //$NON-NLS-1$
                Boolean.TRUE);
        loadOptions.put(XMLResource.OPTION_EXTENDED_META_DATA, extendedMetaData);
        if(MIGRATION_PERFORMANCE_OPTIMIZATION) {
            loadOptions.put(XMLResource.OPTION_USE_DEPRECATED_METHODS, Boolean.FALSE);
            loadOptions.put(XMLResource.OPTION_DEFER_IDREF_RESOLUTION, Boolean.TRUE);
            loadOptions.put(XMLResource.OPTION_DEFER_ATTACHMENT, Boolean.TRUE);
        }

        // Called after the handlers have been initialized and started and the mappings registered.
        getDispatcher().initializeAuditableToSimpleItemMapping();

        return loadOptions;
    }

    /**
     * Sets this server's migration phase from the archive's export-type entry; a read failure is
     * reported and the phase falls back to fullOfflineExport.
     */
    private void readAndInitializeMigratePhase(InputStream archiveInputStream,
            TarEntry archiveEntryName) {
        try {
            InputStream dataInputStream = getDataFromArchiveInputStream(
                    archiveInputStream, archiveEntryName);
            String exportType = readMigratePhaseData(dataInputStream);

            getInternalMigrationInfoService().setPhase(exportType);
        } catch (IOException e) {
            MigrationEventDispatcher.INSTANCE
            .fireErrorInitializingExportMetadata(e);
            // assume it is offline
            getInternalMigrationInfoService().setPhase("fullOfflineExport");
        }
    }

    /**
     * Reads the entry in 20-byte chunks into a 200-byte array and decodes the bytes read, with
     * UTF-8 by default or with the platform charset when the pre-maintenance-release system
     * property is "true".
     */
    private String readMigratePhaseData(InputStream dataInputStream) throws IOException {
        byte[] b = new byte[20];
        byte[] exportTypeBytes = new byte[200];
        int bytesIndex=0;
        int bytesRead = 0;
        while((bytesRead = dataInputStream.read(b, 0, 20)) != -1) {
            System.arraycopy(b,0,exportTypeBytes,bytesIndex,bytesRead);
            bytesIndex += bytesRead;
        }
        // Time to convert the migrateString
        //we need to create the string with the UTF8 bytes
        //If the string is created with the default charset, it can changed the UTF8 string
        String exportType = null;
        String wasPreMaintenanceReleaseVersionUsedToExport = System.getProperty(PRE_MAINTENANCE_RELEASE, Boolean.FALSE.toString());

        if (wasPreMaintenanceReleaseVersionUsedToExport.equals(Boolean.TRUE.toString())) {
            exportType = new String(exportTypeBytes, 0, bytesIndex);
        } else {
            exportType = new String(exportTypeBytes, 0, bytesIndex, UTF8_ENCODING);
        }
        return exportType;
    }

    /**
     * Content entries are recognised by the content directory prefix in whichever separator style
     * detection chose.
     */
    private boolean isContent(String tarEntryName) {
        if(useOldArchiveSeparator) {
            return tarEntryName.startsWith(OLD_CONTENTS_DIR_PATH);
        } else {
            return tarEntryName.startsWith(CONTENTS_DIR_PATH);
        }
    }

    private boolean isRawData(String tarEntryName) {
        return tarEntryName.startsWith(RAW_DATA);
    }

    /**
     * Takes the text between the last separator and the last dot as the quantum name, e.g.
     * core/Content/abc.bin gives abc, then decompresses the entry and stores it in the content
     * temp directory; an empty name, as in core/Content/.bin, is skipped. Begin and end events
     * bracket the save even when it fails.
     */
    protected void addContentsToContentsTempDir(TarEntry archiveEntryName,
            InputStream inputStream) throws IOException {
        String entryName = archiveEntryName.getName();
        int indexOfQuantumName = entryName
        .lastIndexOf(getArchiveFileSeparator());
        String quantumName = entryName.substring(
                indexOfQuantumName + 1, entryName
                .lastIndexOf(DOT));
        if (quantumName == null || quantumName.length() == 0) {
            // entries without a content name are skipped
            return;
        }
        try {
            MigrationEventDispatcher.INSTANCE
            .fireBeginSaveContentToTempDirEvent(quantumName);
            InputStream dataInputStream = getDataFromArchiveInputStream(
                    inputStream, archiveEntryName);
            getContentUtil().addContentsInTempDir(quantumName, dataInputStream);
        } finally {
            MigrationEventDispatcher.INSTANCE
            .fireEndSaveContentToTempDirEvent(quantumName);
        }
    }

    protected ContentUtil getContentUtil() {
        return contentUtil;
    }

    /**
     * Returns the separator chosen by import detection: a forward slash unless only backslash
     * names were seen.
     */
    protected String getArchiveFileSeparator() {
        String archiveFileSeparator = ARCHIVE_FILE_SEPARATOR;
        if(useOldArchiveSeparator) {
            archiveFileSeparator = OLD_ARCHIVE_FILE_SEPARATOR;
        }
        return archiveFileSeparator;
    }


    /**
     * Subclasses implement this method accordingly to their needs.
     * @param tarInputStream
     * @param archiveEntryName
     */
    protected void importRawData(TarInputStream tarInputStream, String archiveEntryName) {

    }

    /**
     * Implemented by subclasses to import one item entry; loadOptions and metadata are null if the
     * entry came before repository.xml, and reuseAutoId is the flag passed to importData.
     */
    protected abstract void importItem(InputStream archiveInputStream,
            TarEntry archiveEntryName, Map loadOptions, Map metadata, boolean reuseAutoId, Map<String, String> importParameters);

    /**
     * Parses an entry name into an item handle using the detected separator.
     */
    protected IDynamicItemHandle getDynamicItemHandle(String archiveEntryName) {
        String archiveFileSeparator = ARCHIVE_FILE_SEPARATOR;
        if(useOldArchiveSeparator) {
            archiveFileSeparator = OLD_ARCHIVE_FILE_SEPARATOR;
        }
        return MigrationUtil.INSTANCE.parseEntryString(archiveEntryName, archiveFileSeparator);
    }

    /*
     * Perform behaviour that can't happen until the server is created.
     */
    protected abstract void importDeferredItems(boolean preserverRepositoryRootAutoID, Map<String, String> importParameters);

    /**
     * Compares the handle's item id string against the cached ids of items made during server
     * initialization.
     */
    protected boolean isItemCreatedDuringDBInitialization(
            IDynamicItemHandle handle) {
        Collection<String> itemIDsCreatedDuringDBInitialization = getIdsOfItemsCreatedDuringDBInitialization();
        String itemIDCreated = handle.getItemId().getUuidValue();
        return itemIDsCreatedDuringDBInitialization.contains(itemIDCreated);
    }

    /**
     * Returns a collection of item ids that were created during server
     * initialization. The admin and guest contributors and contributor
     * records are included as well.
     * @return Collection<String> of UUIDS
     */
    protected Collection<String> getIdsOfItemsCreatedDuringDBInitialization() {

        // Computed once: the admin and guest contributor and contributor record ids are added to
        // the collection obtained from RepositoryInitalizerContext2, which is then wrapped
        // read-only and cached for later calls.
        if (itemIdsCreatedDuringDBInit == null) {
            Collection anItemIdsCreatedDuringDBInit = RepositoryInitalizerContext2.getItemsCreated();

            anItemIdsCreatedDuringDBInit.add(Contributor.ADMIN_UUID.getUuidValue());
            anItemIdsCreatedDuringDBInit.add(Contributor.GUEST_UUID.getUuidValue());
            anItemIdsCreatedDuringDBInit.add(ContributorRecord.ADMIN_UUID.getUuidValue());
            anItemIdsCreatedDuringDBInit.add(ContributorRecord.GUEST_UUID.getUuidValue());

            itemIdsCreatedDuringDBInit = java.util.Collections.unmodifiableCollection(anItemIdsCreatedDuringDBInit);
        }
        return itemIdsCreatedDuringDBInit;
    }

    /**
     * Finds the unknown item in the loaded resource and gives it to the dispatcher along with
     * whether it was deferred.
     */
    protected void handleUnknownItem(XMLResource xmlResource, boolean deferred)
    throws TeamRepositoryException {
        IDynamicItem unknownItem = MigrationUtil.INSTANCE.findUnknownItem(
                xmlResource, deferred);
        getDispatcher().handleUnknownItem(unknownItem, deferred);
    }

    /**
     * Mirrors performPreImport: per-package post-import handlers in sorted order, then the overall
     * one, then change-event post-processing; no status is checked here.
     */
    protected void performPostImport(boolean preserveRepositoryRootAutoID) {
        Collection<EPackage> allPackages = getService(IComponentService.class)
        .getComponentPackages();
        EPackage[] sortedPackages = sortPackages(allPackages);
        for (EPackage ePackage : sortedPackages) {
            getDispatcher().postImport(ePackage, preserveRepositoryRootAutoID);
        }

        getDispatcher()
        .postImport(preserveRepositoryRootAutoID);

        postProcessChangeEvents();
    }

    /**
     * The end event fires even if post-processing throws.
     */
    protected void postProcessChangeEvents() {

        try {
            MigrationEventDispatcher.INSTANCE.fireBeginPostProcessChangeEvents();
            getDispatcher().postProcessChangeEvents();
        } finally {
            MigrationEventDispatcher.INSTANCE.fireEndPostProcessChangeEvents();
        }

    }

    /**
     * Drops the migration data store schema.
     * @throws TeamRepositoryException
     */
    private void cleanupMigrationDataStore() throws TeamRepositoryException {
        // Drops the BLACKBOARD schema, with begin and end events around it; import only calls this
        // when it created the tables.
        try {
            MigrationEventDispatcher.INSTANCE.fireBeginDeletingMigrationDataStore();
            databaseMaintenanceService.dropContributedSchema("BLACKBOARD");
        } finally {
            MigrationEventDispatcher.INSTANCE.fireEndDeletingMigrationDataStore();
        }
    }

    /**
     * Runs verification with argument 1; any exception becomes an ERROR status carrying it, which
     * makes the import fail.
     */
    private IStatus verifyRepository() {
        try {
            return verificationService.verify(1);
        } catch(Exception e) {
            return new Status(IStatus.ERROR, "com.ibm.team.repository.service", Messages.getServerString(ERROR_VERIFYING_REPOSITORY), e);
        }
    }

    /**
     * Rebuild errors are reported, not thrown, so the import goes on to the post-import handlers.
     */
    protected void createIndices() {

        MigrationEventDispatcher.INSTANCE.fireBeginRebuildIndices();
        try {
            databaseMaintenanceService
            .createAllIndicesExcept(new ISchema[] { internalMigrationDataStore
                    .getBlackboardSchema() });
        } catch (Exception e) {
            MigrationEventDispatcher.INSTANCE.fireRebuildIndexError(e);
        } finally {
            MigrationEventDispatcher.INSTANCE.fireEndRebuildIndices();
        }

    }

    /**
     * Orders all states of one auditable depth-first from the root (null predecessor), returning
     * state id strings and filling stateIdAuditableMap from id string to state. Children come out
     * in reverse of their input order: for S1 as root, S2 and S3 both after S1, and S4 after S2,
     * given in that order, the result is S1, S3, S2, S4. States whose predecessor is neither null
     * nor in the list are left out.
     */
    protected List arrangeAuditableStates(List allStatesOfAuditable,
            Map stateIdAuditableMap) {

        // Build parent to child graph
        Map descGraph = new HashMap((int)(allStatesOfAuditable.size()/.75));
        for (Iterator i = allStatesOfAuditable.iterator(); i.hasNext();) {
            Auditable auditable = (Auditable) i.next();
            UUID predecessor = auditable.getPredecessor();
            List<UUID> descendents = (List) descGraph.get(predecessor);
            if (descendents == null) {
                descendents = new LinkedList<UUID>();
                descGraph.put(predecessor, descendents);
            }
            // add(0, ...) puts each newer successor in front of the earlier ones for the same
            // predecessor.
            descendents.add(0, auditable.getStateId());

            // Store the stateIdAuditableMap
            stateIdAuditableMap.put((auditable.getStateId()).getUuidValue(),
                    auditable);
        }

        List arrangedAuditableStateIds = new ArrayList(allStatesOfAuditable.size());
        // Starting from root
        List current = (List) descGraph.get(null);
        if (current == null) {
            current = Collections.EMPTY_LIST;
        }
        // This list holds the auditable stateIds
        // that need to be added to the arrangedAuditableStateIds list
        LinkedList<UUID> todo = new LinkedList<UUID>(current);
        while (todo.size() != 0) {
            UUID id = todo.removeFirst();
            arrangedAuditableStateIds.add(id.getUuidValue());
            List desc = (List) descGraph.get(id);
            if (desc != null) {
                todo.addAll(0, desc);
            }
        }

        return arrangedAuditableStateIds;
    }

    /**
     * Wraps the archive stream in a GZIP stream to decompress the entry data.
     * @param archiveInputStream
     * @param archiveEntryName
     * @throws IOException
     */
    protected InputStream getDataFromArchiveInputStream(
            InputStream archiveInputStream, TarEntry archiveEntryName)
    throws IOException {
        // Wraps the stream in an 8 KB buffer and gzip decompression; metadata, export type and
        // content entries are all read through it.
        return new GZIPInputStream(new BufferedInputStream(archiveInputStream, 8*1024));
    }

    /**
     * Matches only the contributor type in the com.ibm.team.repository namespace; the next two
     * methods apply the same test to server version records and the repository root.
     */
    protected boolean isContributor(IItemType itemType) {
        if (itemType.getNamespaceURI().equals("com.ibm.team.repository") //$NON-NLS-1$
                && itemType.getName().equals(
                        RepositoryPackage.eINSTANCE.getContributor().getName())) {
            return true;
        }
        return false;
    }

    protected boolean isServerVersionRecord(IItemType itemType) {
        if (itemType.getNamespaceURI().equals("com.ibm.team.repository") //$NON-NLS-1$
                && itemType.getName().equals(
                        RepositoryPackage.eINSTANCE.getServerVersionRecord()
                        .getName())) {
            return true;
        }
        return false;
    }

    protected boolean isRepositoryRoot(IItemType itemType) {
        if (itemType.getNamespaceURI().equals("com.ibm.team.repository") //$NON-NLS-1$
                && itemType.getName().equals(
                        RepositoryPackage.eINSTANCE.getRepositoryRoot().getName())) {
            return true;
        }
        return false;
    }

    /**
     * Both overloads require a TarOutputStream and delegate to FileUtil.addTarEntry.
     */
    protected void addArchiveEntry(OutputStream tarOutputStream,
            String entryName, InputStream inputStream) throws IOException {
        FileUtil.addTarEntry((TarOutputStream)tarOutputStream, entryName, inputStream);
    }

    protected void addArchiveEntry(OutputStream tarOutputStream,
            String entryName) throws IOException {
        FileUtil.addTarEntry((TarOutputStream)tarOutputStream, entryName);
    }



    /*
     * Create a new entry
     */
    protected TarEntry createArchiveEntry(TarOutputStream tarOutputStream,
            String entryName) throws IOException {
        // unknown size, using size 0
        return createArchiveEntry(tarOutputStream, 0, entryName);
    }

    /*
     * create a new entry with a size
     */
    protected TarEntry createArchiveEntry(TarOutputStream tarOutputStream,
            long size, String entryName) throws IOException {
        // Create a regular file entry
        TarEntry directoryEntry = new TarEntry(entryName, 0644, 0, 0, size, System.currentTimeMillis()/1000,
                (byte) '0', "", "", "", 0, 0, 0, 0);
        // Builds a regular-file header (type '0', mode 0644, uid and gid 0, time in seconds) and
        // starts the entry without a fixed size, so data can be streamed before its length is
        // known.
        tarOutputStream.putNextEntryUnknownSize(directoryEntry);
        return directoryEntry;
    }

    /**
     * Gzip stream whose close finishes the compressed data and frees the deflater but, by default,
     * leaves the underlying stream open, so writeItemInTar can end the gzip data without closing
     * the whole tar archive.
     */
    protected static class NonClosingGzipOutputStream extends GZIPOutputStream{
        private boolean skipClose = true;
        private boolean closed = false;

        public NonClosingGzipOutputStream(OutputStream out, int size)
                throws IOException {
            super(out, size);
        }
        /**
         * Passing false makes close also close the underlying stream.
         */
        public void setSkipClose(boolean skipClose) {
            this.skipClose = skipClose;
        }

        public void close() throws IOException {
            // The closed flag makes a second close do nothing, so the deflater is ended only once.
            if (!closed) {
                finish();
                def.end();
                if (!skipClose) {
                    out.close();
                }
                closed = true;
            }
        }
    }

    /**
     * Online or not according to the phase set from the export type: during export by
     * addExportType and during import by readAndInitializeMigratePhase.
     */
    protected boolean isOnline() {
        return getPhase().isOnline();
    }

    protected IMigrationPhase getPhase() {
        return getMigrationInfoService().getPhase();
    }

    protected IInternalMigrationInfoService getInternalMigrationInfoService() {
        return getService(IInternalMigrationInfoService.class);
    }

    protected IMigrationInfoService getMigrationInfoService() {
        return getService(IMigrationInfoService.class);
    }

}
