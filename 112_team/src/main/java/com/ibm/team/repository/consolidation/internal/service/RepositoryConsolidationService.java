/*
 * Imports items from a tar export archive into the local repository, merging them with items that
 * already exist. consolidate prepares services, the content locator and the marshaller, then
 * consolidateData walks the entries: bookkeeping and content entries are skipped, raw-data entries
 * go to importRawData, and every other entry is gunzipped and demarshalled. New items pass the
 * dispatcher's duplicate and preSave checks and are queued, while existing ones are resolved
 * against the repository copy and queued for fixup. Only after the whole archive is read are the
 * queued new items imported, then the resolved ones saved as new states.
 */
package com.ibm.team.repository.consolidation.internal.service;

import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.content.util.tar.TarEntry;
import com.ibm.team.repository.common.internal.content.util.tar.TarEntryInputStream;
import com.ibm.team.repository.common.internal.content.util.tar.TarInputStream;
import com.ibm.team.repository.common.internal.marshal.Marshaller;
import com.ibm.team.repository.common.internal.marshal.MarshallingException;
import com.ibm.team.repository.common.internal.marshal.impl.EObjectMigrationMarshaller;
import com.ibm.team.repository.common.model.Auditable;
import com.ibm.team.repository.common.model.Contributor;
import com.ibm.team.repository.common.model.ContributorRecord;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.common.model.SimpleItem;
import com.ibm.team.repository.common.model.UnmanagedItem;
import com.ibm.team.repository.common.transport.HttpUtil;
import com.ibm.team.repository.consolidation.internal.service.events.ConsolidationEventDispatcher;
import com.ibm.team.repository.migration.blackboard.IDynamicItemHandle;
import com.ibm.team.repository.migration.internal.export.ExportedAuditable;
import com.ibm.team.repository.migration.internal.export.ExportedItem;
import com.ibm.team.repository.migration.internal.impl.TarFileContentLocator;
import com.ibm.team.repository.migration.internal.util.ContentUtil;
import com.ibm.team.repository.migration.internal.util.MigrationContentManager;
import com.ibm.team.repository.migration.internal.util.MigrationUtil;
import com.ibm.team.repository.migration.internal.util.MigrationXMLResourceImpl;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IComponentService;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ITimeService;
import com.ibm.team.repository.service.internal.IInternalContentService;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.IRdbRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryImportService;
import com.ibm.team.repository.service.internal.IRepositoryRunnable;
import com.ibm.team.repository.service.internal.RepositoryInitalizerContext2;
import com.ibm.team.repository.service.internal.dataaccess.ItemImportStatus;
import com.ibm.team.repository.service.internal.permission.read.IInternalContextManagerService;
import com.ibm.team.repository.service.internal.util.EMFPackageUtil;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.xmi.impl.XMLResourceImpl;

public class RepositoryConsolidationService extends AbstractService implements IRepositoryConsolidationService {
    
    /**
     * Pairs an archive item returned by the dispatcher's resolve step with the repository copy it
     * collided with; fixupItem later writes the former as a new state of the latter.
     */
    private static class ResolvedItemStruct {
        
        public IItem itemToSave;
        public IItem itemInRepository;
        
        public ResolvedItemStruct(IItem itemToSave, IItem itemInRepository) {
            this.itemToSave = itemToSave;
            this.itemInRepository = itemInRepository;
        }
    }
    
    /**
     * A new item queued for import after the archive is read, with its current flag, which selects
     * importAuditableCurrent or importPreviousCurrent.
     */
    private static class ItemToSaveStruct {
        
        public IItem itemToSave;
        public boolean current;
        
        public ItemToSaveStruct(IItem itemToSave, boolean current) {
            this.itemToSave = itemToSave;
            this.current = current;
        }
    }

    // declarations of older data export strings 
    protected static final String OLD_ARCHIVE_FILE_SEPARATOR = "\\"; //$NON-NLS-1$
    protected static final String OLD_CONTENTS_DIR_PATH = "core\\Content"; //$NON-NLS-1$

    protected static final String EXPORT_TYPE = "jazz.exportType"; //$NON-NLS-1$
    protected static final String EXPORT_END_TIME = "jazz.exportEndTime"; //$NON-NLS-1$
    protected static final String UTF8_ENCODING = HttpUtil.CharsetEncoding.UTF8.toString();
    
    // declarations of newer data export strings contents
    protected static final String ARCHIVE_FILE_SEPARATOR = "/"; //$NON-NLS-1$
    protected static final String REPOSITORY_METADATA_FILE_NAME = "repository.xml"; //$NON-NLS-1$
    protected static final String CONTENTS_DIR_PATH = "core/Content"; //$NON-NLS-1$
    protected static final String CONTENT_FILE_EXTENSION = "bin"; //$NON-NLS-1$
    protected static final String DELETED_SUFFIX = "deleted"; //$NON-NLS-1$
    protected static final String XML_SUFFIX = "xml"; //$NON-NLS-1$
    protected static final String DOT = "."; //$NON-NLS-1$
    protected static final String RAW_DATA = "jazz.rawData"; //$NON-NLS-1$

    /**
     * Used to read the items data
     */
    protected Marshaller marshaller;

    /**
     * For exposing item-specific methods on IRepositoryItem objects
     */
    private IRepositoryItemService itemService;

    /**
     * Service that helps with importing items into the repository
     */
    private IRepositoryImportService repositoryImportService;

    /**
     * Used to import content streams into the repository
     */
    private IContentService contentService;

    /**
     * Used to import content streams into the repository
     */
    private IInternalContentService internalContentService;

    /**
     * Contains content-specific helper methods
     */
    private ContentUtil contentUtil;

    /**
     * Lazily built cache of item ids to skip; see getIdsOfItemsCreatedDuringDBInitialization.
     */
    private Collection<String> itemIdsCreatedDuringDBInit = null;

    private ConsolidationHandlerDispatcher consolidationHandlerDispatcher;

    /**
     * Namespace URI and type name of the last demarshalled entry; together they decide when
     * getExportedItem starts a fresh xmlNameToFeatureMap.
     */
    private String currentNamespaceURI = null;

    private String currentItemType = null;

    /**
     * This map is used for storing the feature names that can be used to identify
     * the corresponding EMF feature after demarshalling. These are the features ending
     * with the Predecessors, or a list references (like the Assignment, CategoryMembership handles).
     */
    private Map xmlNameToFeatureMap = null;
    
    /**
     * True if no content is being collected for consolidation 
     */
    protected boolean contentCollected = true;

    /**
     * Item id passed to the previous importItem call, so consecutive entries for the same item are
     * reported as already imported.
     */
    private UUID idOfLastImportedItem = null;

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.ibm.team.repository.consolidation.internal.service.IRepositoryConsolidationService#consolidate(java.lang.String)
     */
    public void consolidate(String importRepositoryPath) throws TeamRepositoryException {
        
        // Services must be fetched first, because the content locator setup below calls
        // internalContentService, which is null until initializeServices runs.
        this.initializeServices();

        // Set up the content locator
        TarFileContentLocator tarFileContentLocator = new TarFileContentLocator(importRepositoryPath);
        // The same tar-backed locator is given to both the migration content manager and the
        // content service, and import mode is switched on, before any entry is read.
        MigrationContentManager.INSTANCE.setContentLocator(tarFileContentLocator);
        internalContentService.setContentLocator(tarFileContentLocator);
        internalContentService.setIsInImportMode(true);
        
        TarInputStream tarInputStream = null;
        Throwable throwable = null;
        try {
            FileInputStream fileInputStream = new FileInputStream(importRepositoryPath);
            BufferedInputStream buf = new BufferedInputStream(fileInputStream, 32768);
            tarInputStream = new TarInputStream(buf);
            
            ConsolidationEventDispatcher.INSTANCE.fireBeginConsolidationEvent(importRepositoryPath);
            disableReadAccessControl();
            this.initializeImportMarshaller();
            this.consolidateData(tarInputStream);
            // consolidateData clears contentCollected on each content entry and consolidateItem
            // sets it again, so it ends false when no item entry followed the last content entry;
            // that is reported as a premature end of file and post-import processing is skipped.
            if (!this.contentCollected) {
                ConsolidationEventDispatcher.INSTANCE.firePrematureEndOfFileFoundErrorEvent(importRepositoryPath);
                throwable = new RuntimeException();
            } else {
                this.performPostImport();
            }

        } catch (FileNotFoundException e) {
            // A missing archive is reported as an event, not thrown, and the method then falls
            // through to the final consolidation error event.
            throwable = e;
            ConsolidationEventDispatcher.INSTANCE.fireCannotReadArchiveError(importRepositoryPath, e);

        } catch (TeamRepositoryException e) {
            throwable = e;
            throw e;
            
        } catch (Throwable t) {
            throwable = t;
            throw new RuntimeException(t);
        }
        // Only the missing-archive and premature-end cases get here with a throwable, because the
        // other catch blocks rethrow.
        if (throwable == null) {
            return;
        }
        ConsolidationEventDispatcher.INSTANCE.fireConsolidationError("Error consolidating repository", throwable); //$NON-NLS-1$
    }

    /**
     * Initialize services used in this service. Subclasses may want to do
     * something differently (e.g., use an escalated context) or have different
     * service dependencies. This method may be overridden to initialize
     * alternate services
     */
    protected void initializeServices() {
        // Overrides must leave itemService, repositoryImportService, internalContentService and
        // contentUtil set, since later steps use them without null checks.
        itemService = getService(IRepositoryItemService.class);
        repositoryImportService = getService(IRepositoryImportService.class);
        contentService = getService(IContentService.class);
        internalContentService = getService(IInternalContentService.class);
        this.contentUtil = new ContentUtil(contentService);
    }

    /**
     * Disable read access control so all items in the archive are imported,
     * even if they will be inaccessible.
     */
    private boolean disableReadAccessControl() {
        return getService(IInternalContextManagerService.class).overrideReadPermissionConfiguration(false);
    }

    /**
     * Initialize the marshaller used during import. Subclasses may override to
     * have a different import implementation
     */
    protected void initializeImportMarshaller() {
        marshaller = new EObjectMigrationMarshaller();
    }

    /**
     * Consolidate items from an open tar input stream to the local repository.
     * 
     * @see TarInputStream
     * @param tarInputStream
     */
    protected void consolidateData(TarInputStream tarInputStream) {
        // The marshaller is created here too, so this method does not depend on consolidate having
        // set it.
        this.initializeImportMarshaller();
        // Shared by every entry; getExportedItem rewrites its feature-map option before each
        // demarshal.
        Map loadOptions = new HashMap();

        TarEntry tarEntry = null;

        try {
            // Passed to consolidateItem as the stream for the current entry's data, while
            // tarInputStream advances between entries.
            TarEntryInputStream tin = new TarEntryInputStream(tarInputStream);
            // Saves are collected rather than done per entry, so every entry is classified before
            // anything is imported.
            List<ItemToSaveStruct> itemsToSave = new ArrayList<ItemToSaveStruct>();
            List<ResolvedItemStruct> resolvedItems = new ArrayList<ResolvedItemStruct>();
            Map<IItem, IItemHandle> replacementItems = new HashMap<IItem, IItemHandle>();
            while ((tarEntry = tarInputStream.getNextEntry()) != null) {
                String tarEntryName = tarEntry.getName();
                // Names are matched with the '/' separator; a name ending in it is a directory.
                if (tarEntryName.endsWith(ARCHIVE_FILE_SEPARATOR)) {
                    continue;
                } else if (this.isMetadata(tarEntryName)) {
                    this.validationSourceAndTargetRepositoryVersions();
                    continue;
                } else if (this.isExportEndTime(tarEntryName) || this.isExportType(tarEntryName)) {
                    continue;
                } else if (this.isContent(tarEntryName)) {
                    // Content entries are not read here; the flag records that one was seen and is
                    // set again by the next item entry.
                    this.contentCollected = false;
                    continue;
                } else if (this.isRawData(tarEntryName)) {
                    this.importRawData(tarInputStream, tarEntryName);
                    continue;
                }
                consolidateItem(tin, tarEntry, loadOptions, itemsToSave, replacementItems, resolvedItems);
            }
            // New items are imported in archive order, all before any resolved existing item is
            // fixed up; isDeferred is false here, so each item is ITEM_IS_NEW unless it repeats
            // the previous item id.
            for (ItemToSaveStruct struct : itemsToSave) {
                importItem(struct.itemToSave, struct.current, false);
            }
            for (ResolvedItemStruct struct : resolvedItems) {
                fixupItem(struct.itemToSave, (Item) struct.itemInRepository);
            }
        } catch (TeamRepositoryException e) {
            // A read or import failure ends the loop and is reported as an event instead of
            // propagating, so queued items not yet imported are dropped.
            ConsolidationEventDispatcher.INSTANCE.fireCannotReadArchiveError(e.getMessage(), e);
        } catch (IOException e) {
            ConsolidationEventDispatcher.INSTANCE.fireCannotReadArchiveError(e.getMessage(), e);
        } finally {
            // Fires even after an error, so listeners always see the import end.
            ConsolidationEventDispatcher.INSTANCE.fireEndImportEvent();
        }
    }

    /**
     * Return <code>true</code> if <code>tarEntryName</code> is the name of the exported repository's metadata entry
     * <code>REPOSITORY_METADATA_FILE_NAME</code>.
     * 
     * @see com.ibm.team.repository.consolidation.internal.service.RepositoryConsolidationService#REPOSITORY_METADATA_FILE_NAME
     */
    protected boolean isMetadata(String tarEntryName) {
        // Exact match on the whole entry name, so a metadata file inside a directory does not
        // match.
        return tarEntryName.equals(REPOSITORY_METADATA_FILE_NAME);
    }

    protected boolean isExportType(String tarEntryName) {
        return tarEntryName.equals(EXPORT_TYPE);
    }

    protected boolean isExportEndTime(String tarEntryName) {
        return tarEntryName.equals(EXPORT_END_TIME);
    }

    private boolean isContent(String tarEntryName) {
        // Prefix match on the '/' layout; a name starting with the older backslash path does not
        // match and falls through to the later checks.
        return tarEntryName.startsWith(CONTENTS_DIR_PATH);
    }

    private boolean isRawData(String tarEntryName) {
        // Any entry whose name starts with this string counts as raw data.
        return tarEntryName.startsWith(RAW_DATA);
    }

    private void validationSourceAndTargetRepositoryVersions() {
    }

    /**
     * Does nothing here, so raw-data entries are in effect skipped.
     */
    protected void importRawData(TarInputStream tarInputStream, String tarEntryName) {
    }

    /**
     * Common method used to consolidate the item in <code>tarEntry</code> to the repository.
     * <code>archiveInputStream</code> is the stream of the tar entry being processed.
     * 
     * @param archiveInputStream
     * @param tarEntry
     * @param loadOptions
     * @param saveItems
     * @param replacementItems
     * @param resolvedItems
     */
    protected void consolidateItem(InputStream archiveInputStream, TarEntry tarEntry, Map loadOptions, List<ItemToSaveStruct> saveItems, Map<IItem,IItemHandle> replacementItems, List<ResolvedItemStruct> resolvedItems) {
        // The entry name encodes the item's identity; getDynamicItemHandle parses it with '/' as
        // separator.
        String archiveEntryName = tarEntry.getName();
        IDynamicItemHandle handle = this.getDynamicItemHandle(archiveEntryName);
        // Set before the skip check as well, so a skipped built-in item still counts as an item
        // entry after preceding content.
        this.contentCollected = true;
        // Items such as the built-in admin and guest contributors already exist in the fresh
        // repository and are never taken from the archive.
        if (isItemCreatedDuringDBInitialization(handle)) {
            return; // item was created during database initialization, so skip it
        }
        try {
            ConsolidationEventDispatcher.INSTANCE.fireBeginImportItemEvent(handle);
            // The entry data is gunzipped and then demarshalled into an ExportedItem that carries
            // the item and, for auditables, its current flag.
            InputStream dataInputStream = this.getDataFromArchiveInputStream(archiveInputStream, tarEntry);
            
            ExportedItem exportedItem = getExportedItem(dataInputStream, loadOptions, handle);
            
            // itemExists returns false for an entry with no item, so such an entry takes the
            // new-item path.
            if (itemExists(exportedItem)) {
                saveExistingItem(exportedItem, resolvedItems);
            } else {
                handleNewItem(exportedItem, saveItems, replacementItems);
            }
            
        } catch (Exception e) {
            // A failure for one entry is reported, and the loop moves on to the next entry.
            ConsolidationEventDispatcher.INSTANCE.fireImportItemError(handle, e);
        } finally{
            this.contentCollected = true;
            // Runs for every entry that reached the try block, whether it succeeded or failed;
            // built-in items return before it.
            this.getContentUtil().cleanupIfNecessary();
        }
    }

    /**
     * A duplicate reported by the dispatcher is recorded in replacementItems; if that replacement
     * can be fetched, the archive item is dropped, otherwise it still goes through preSave.
     * preSave may return a different item, or null to drop it.
     */
    private void handleNewItem(ExportedItem exportedItem, List<ItemToSaveStruct> saveItems, Map<IItem, IItemHandle> replacementItems) throws TeamRepositoryException {
        IItem itemToSave = (IItem) exportedItem.getItem();
        IItemHandle duplicateItemHandle = getDispatcher().getReplacementForDuplicateItem(itemToSave);
        if (duplicateItemHandle != null) {
            replacementItems.put(itemToSave, duplicateItemHandle);
            if (isReplacementCurrent(duplicateItemHandle)) {
                return;
            }
        }
        boolean isCurrent = isCurrent(exportedItem);
        itemToSave = getDispatcher().preSave(itemToSave, isCurrent);
        if (itemToSave != null) {
            saveItems.add(new ItemToSaveStruct(itemToSave, isCurrent));
        }
    }
	
    /**
     * @param handle
     * @return true if the item (and state, if any) of the given handle can be fetched.
     * @throws TeamRepositoryException
     */
    private boolean isReplacementCurrent(IItemHandle handle) throws TeamRepositoryException {
        // An ItemNotFoundException from fetching the item, or its state for an auditable handle
        // with a state id, makes the replacement not current; other exceptions reach
        // consolidateItem.
        try {
            
            itemService.fetchItem(handle, IRepositoryItemService.COMPLETE);
            if (handle.isAuditable() && handle.getStateId() != null)
                itemService.fetchState((IAuditableHandle)handle, IRepositoryItemService.COMPLETE);
            
        } catch (ItemNotFoundException e) {
            return false;
        }
        return true;
    }

    /**
     * The dispatcher decides the outcome: null or the repository copy keeps the repository as it
     * is, the archive item itself is queued for fixupItem, and any other returned item is not
     * queued.
     */
    private void saveExistingItem(ExportedItem exportedItem, List<ResolvedItemStruct> resolvedItems) throws TeamRepositoryException {
        IItem itemInRepository = fetchItem(exportedItem);
        IItem itemInTar = (IItem) exportedItem.getItem();
        IItem itemToSave = getDispatcher().resolve(itemInTar, itemInRepository);
        if (itemToSave == null || itemToSave.equals(itemInRepository)) {
            return;
        }
        if (itemToSave.equals(itemInTar)) {
            resolvedItems.add(new ResolvedItemStruct(itemToSave, itemInRepository));
        }
    }

    /**
     * Non-auditable items are returned unchanged without saving. For an auditable, a working copy
     * gets the repository item's id as predecessor and the archive state's id, and is then written
     * over the repository item.
     */
    protected IItem fixupItem(IItem itemToSave, Item itemInRepository) throws TeamRepositoryException {
        if (itemToSave.isAuditable()) {
            Auditable auditableToSave = (Auditable)itemToSave;
            Auditable fixedItem = getWorkingCopy(auditableToSave);
            fixPredecessor(fixedItem, itemInRepository);
            fixStateId(fixedItem, itemToSave.getStateId());
            return saveFixedItem(fixedItem, itemInRepository);
        }
        return itemToSave;
    }

    private Auditable getWorkingCopy(Auditable itemToSave) {
        return (Auditable) itemToSave.getWorkingCopy();
    }
    
    private void fixPredecessor(Auditable fixedItem, IItem itemInRepository) {
        fixedItem.setPredecessor(itemInRepository.getItemId());
    }

    private void fixStateId(Auditable fixedItem, UUID stateId) {
        fixedItem.setStateId(stateId);
    }
    
    /**
     * The update runs inside a transaction; the saved item is then fetched again through the fixed
     * item and returned.
     */
    private IItem saveFixedItem(final Auditable fixedItem, final Item repoItem) throws TeamRepositoryException {
        getService(IInternalTransactionService.class).runInTransaction(false, new IRepositoryRunnable() {
            public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                doSaveFixedItem(fixedItem, (Auditable) repoItem, (IRdbRepositoryDataMediator) txMediator);
                return null;
            }
        });
        return itemService.fetchItem(fixedItem, null);
    }
    
    /**
     * Builds the stored state from a copy of fixedItem with a fresh state id, the repository
     * item's working-copy predecessor, merge predecessor and modifiedBy, and the current time;
     * these replace the predecessor and state id that fixupItem put on fixedItem. The EClass of
     * fixedItem selects the persistence service that replaces repoItem with this successor.
     */
    protected void doSaveFixedItem(Auditable fixedItem, Auditable repoItem, IRdbRepositoryDataMediator txMediator) throws TeamRepositoryException {
        Auditable successorState = (Auditable) EcoreUtil.copy((EObject) fixedItem); 
        successorState.setStateId(UUID.generate());
        successorState.setWorkingCopy(false);
        successorState.setPredecessor(repoItem.getWorkingCopyPredecessor());
        successorState.setMergePredecessor(repoItem.getWorkingCopyMergePredecessor());
        successorState.setModifiedBy(repoItem.getModifiedBy());
        Timestamp timestamp = getService(ITimeService.class).getCurrentTimestamp();
        successorState.setModified(timestamp);
        
        EObject object = (EObject) fixedItem.getAdapter(EObject.class);
        EClass clazz = object.eClass();
        txMediator.serviceFor(clazz).update(txMediator
                .getTxConnection(), repoItem, successorState);
    }
    
    /**
     * Every entry's data is read as gzip through an 8 KB buffer; data that is not gzip fails with
     * an IOException, which consolidateItem reports.
     */
    protected InputStream getDataFromArchiveInputStream(InputStream inputStream, TarEntry tarEntry) throws IOException {
        // the entry data is gzip-compressed
        return new GZIPInputStream(new BufferedInputStream(inputStream,8192));
    }
    
    private ExportedItem getExportedItem(InputStream dataInputStream, Map loadOptions, IDynamicItemHandle handle) throws MarshallingException {
        // A fresh feature map is started whenever the item type changes and is reused across
        // consecutive entries of one type: for entries of types T1, T1, T2 the map is created for
        // the first and third entries only.
        if (isImportingNewItemType(handle)) { 
            xmlNameToFeatureMap = new HashMap(10);
        }
        loadOptions.put("USE_XML_NAME_TO_FEATURE_MAP", xmlNameToFeatureMap); //$NON-NLS-1$
        XMLResourceImpl xmlResource = new MigrationXMLResourceImpl();
        // Requires initializeImportMarshaller to have set an EObjectMigrationMarshaller; any other
        // Marshaller causes a ClassCastException.
        EObjectMigrationMarshaller migrationMarshaller = (EObjectMigrationMarshaller) marshaller;
        return (ExportedItem) migrationMarshaller.demarshalInputStreamToObject(dataInputStream, loadOptions, xmlResource); 
    }

    /**
     * Compares the handle's namespace URI and type name with the previous entry's and stores the
     * new pair; returns true on the first call and whenever either value differs. Later calls
     * dereference the stored values, so they must not be null.
     */
    private boolean isImportingNewItemType(IDynamicItemHandle handle) {
        if (currentNamespaceURI == null && currentItemType == null) { // first time
            currentNamespaceURI = handle.getNamespaceURI();
            currentItemType = handle.getTypeName();
            return true;
        } else {
            if (!currentNamespaceURI.equals(handle.getNamespaceURI())) {
               currentNamespaceURI = handle.getNamespaceURI();
               currentItemType = handle.getTypeName();
               return true;
            } else {
                if (!currentItemType.equals(handle.getTypeName())) {
                    currentItemType = handle.getTypeName();
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the item handle of the item which is to be imported.
     */
    protected IDynamicItemHandle getDynamicItemHandle(String archiveEntryName) {
        String archiveSeparator = ARCHIVE_FILE_SEPARATOR;
        return MigrationUtil.INSTANCE.parseEntryString(archiveEntryName, archiveSeparator);
    }

    /**
     * Return the instance of the content util used by the migrator. A content
     * util contains helper methods for content manipulation. Override this
     * method if your migrator performs content import differently.
     */
    protected ContentUtil getContentUtil() {
        return contentUtil;
    }

    /**
     * Returns true if the given dynamic item was created during db
     * initialization.
     */
    protected boolean isItemCreatedDuringDBInitialization(IDynamicItemHandle handle) {
        Collection<String> itemsCreatedDuringDBInitialization = getIdsOfItemsCreatedDuringDBInitialization();
        // Matches the handle's item id, as a UUID string, against the cached collection.
        return itemsCreatedDuringDBInitialization.contains(handle.getItemId().getUuidValue());
    }

    /**
     * Returns the ids of the items created during db initialization, including
     * the built-in admin and guest contributors.
     */
    protected Collection<String> getIdsOfItemsCreatedDuringDBInitialization() {
        // Built on first use and reused for the life of this service; the admin and guest
        // contributor and contributor-record ids are added to the initializer's collection before
        // it is wrapped as unmodifiable.
        if (this.itemIdsCreatedDuringDBInit == null) {
        	
            Collection anItemIdsCreatedDuringDBInit = RepositoryInitalizerContext2.getItemsCreated();
            
            // add system created items
            anItemIdsCreatedDuringDBInit.add(Contributor.ADMIN_UUID.getUuidValue());
            anItemIdsCreatedDuringDBInit.add(Contributor.GUEST_UUID.getUuidValue());
            anItemIdsCreatedDuringDBInit.add(ContributorRecord.ADMIN_UUID.getUuidValue());
            anItemIdsCreatedDuringDBInit.add(ContributorRecord.GUEST_UUID.getUuidValue());
            this.itemIdsCreatedDuringDBInit = Collections.unmodifiableCollection(anItemIdsCreatedDuringDBInit);
        }
        return itemIdsCreatedDuringDBInit;
    }

    /**
     * @param exportedItem
     * @return true if the items represented by the given exported item are
     *         current ('isCurrent', not 'is latest of the versions in the
     *         exported extract').
     */
    private boolean isCurrent(ExportedItem exportedItem) {
        // Non-auditable exported items count as current, and a null exported item as not current.
        if (exportedItem == null) {
            return false;
        }
        boolean isAuditable = exportedItem instanceof ExportedAuditable;
        if (isAuditable) {
        	ExportedAuditable exportedAuditable = (ExportedAuditable) exportedItem;
        	return exportedAuditable.isCurrent();
        }
        return true; /* other items are always current */
    }
    
    /**
     * @param exportedItem
     * @return true if the given item exists in the repository.
     * @throws TeamRepositoryException
     */
    private boolean itemExists(ExportedItem exportedItem) throws TeamRepositoryException {
    	// An exported item with no item counts as absent, which sends it down the new-item path.
    	Item item = (Item) exportedItem.getItem();
        if (item == null) {
            return false;
        }
        return itemService.itemExists(item);
    }

    /**
     * @param exportedItem
     * @return the repository's copy of the given item, or null if the exported item has none
     */
    private IItem fetchItem(ExportedItem exportedItem) throws TeamRepositoryException {
        Item item = (Item) exportedItem.getItem();
        if (item == null) {
            return null;
        }
        return itemService.fetchItem(item.getItemHandle(), IRepositoryItemService.COMPLETE);
    }
    
    private ConsolidationHandlerDispatcher getDispatcher() {
        // Created on first use and shared by handleNewItem, saveExistingItem and
        // performPostImport.
        if (consolidationHandlerDispatcher == null) {
            consolidationHandlerDispatcher = new ConsolidationHandlerDispatcher();
        }
        return consolidationHandlerDispatcher;
    }
    
    protected void importItem(IItem item, boolean isCurrent, boolean isDeferred) throws TeamRepositoryException {
        ItemImportStatus itemStatus = null;
        // Example: two consecutive entries holding states of item X import as ITEM_IS_NEW and then
        // ITEM_ALREADY_IMPORTED; only the immediately preceding call is compared.
        if (item.getItemId().equals(idOfLastImportedItem)) {
            // Same item as the one imported last.
            itemStatus = ItemImportStatus.ITEM_ALREADY_IMPORTED;
        } else if (isDeferred) {
            // A deferred item may already exist.
            itemStatus = ItemImportStatus.ITEM_MAY_EXIST;
        } else {
            itemStatus = ItemImportStatus.ITEM_IS_NEW;
        }
        // Simple items ignore the computed status. An item that is none of simple, auditable or
        // unmanaged is not imported, but still becomes the last imported id.
        if (item.isSimple()) {
            repositoryImportService.importSimpleItem((SimpleItem)item);
        } else if (item.isAuditable()) {
            if (isCurrent) {
                repositoryImportService.importAuditableCurrent((Auditable)item, itemStatus);
            } else {
                repositoryImportService.importPreviousCurrent((Auditable)item, itemStatus);
            }
        } else if (item.isUnmanaged()) {
            repositoryImportService.importVersionable((UnmanagedItem)item, itemStatus);
        }
        idOfLastImportedItem = item.getItemId();
    }
    
    /**
     * Runs only after consolidate finds that no content entries were left without an item entry;
     * each component package is handed to the dispatcher in dependency-sorted order.
     */
    protected void performPostImport() throws TeamRepositoryException {
        
        Collection<EPackage> allPackages = getService(IComponentService.class).getComponentPackages();
        for (EPackage ePackage : sortPackages(allPackages)) {
            getDispatcher().postConsolidate(ePackage);
        }                    
    }

    protected EPackage[] sortPackages(Collection<EPackage> packagesToExport) {
        return EMFPackageUtil.INSTANCE.asDependencySortedArray(packagesToExport
               .toArray(new EPackage[packagesToExport.size()]),true);
    }
}
