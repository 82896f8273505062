/*
 * Exports repository items into a tar archive and imports them back during migration. Export
 * records an end timestamp, finds the item ids of each type, builds handles and sends each handle
 * to a simple, auditable or versionable writer. Each writer first copies the item's referenced
 * contents into core/Content entries, then writes the item as XML at
 * itemTypePath/itemId/stateId.xml; component raw data is written as gzipped entries. Import turns
 * each tar entry name into a dynamic handle, handles deletions and skips, demarshals and completes
 * the item, lets the dispatcher adjust it and saves it with a status that depends on the phase and
 * on the previously imported item id. Deferred items from the migration data store are imported
 * afterwards, package by package.
 */
package com.ibm.team.repository.migration.internal.service;

import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IExtensibleItem;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.IRepositoryRoot;
import com.ibm.team.repository.common.ISimpleItem;
import com.ibm.team.repository.common.ISimpleItemHandle;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.content.util.tar.TarEntry;
import com.ibm.team.repository.common.internal.content.util.tar.TarInputStream;
import com.ibm.team.repository.common.internal.content.util.tar.TarOutputStream;
import com.ibm.team.repository.common.internal.marshal.MarshallingException;
import com.ibm.team.repository.common.internal.marshal.impl.EObjectMigrationMarshaller;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.model.Auditable;
import com.ibm.team.repository.common.model.Contributor;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.common.model.ItemHandle;
import com.ibm.team.repository.common.model.ItemType;
import com.ibm.team.repository.common.model.RepositoryFactory;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.common.model.RepositoryRoot;
import com.ibm.team.repository.common.model.RepositoryRootHandle;
import com.ibm.team.repository.common.model.SimpleItem;
import com.ibm.team.repository.common.model.UnmanagedItem;
import com.ibm.team.repository.common.transport.IDirectWritingContentService;
import com.ibm.team.repository.common.transport.TeamContent;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.migration.blackboard.IDynamicElement;
import com.ibm.team.repository.migration.blackboard.IDynamicItemHandle;
import com.ibm.team.repository.migration.blackboard.IUnknownProperties;
import com.ibm.team.repository.migration.blackboard.PropertyNotFoundException;
import com.ibm.team.repository.migration.internal.blackboard.ArbitraryProperties;
import com.ibm.team.repository.migration.internal.blackboard.BlackboardFactory;
import com.ibm.team.repository.migration.internal.events.MigrationEventDispatcher;
import com.ibm.team.repository.migration.internal.export.ExportFactory;
import com.ibm.team.repository.migration.internal.export.ExportedAuditable;
import com.ibm.team.repository.migration.internal.export.ExportedItem;
import com.ibm.team.repository.migration.internal.impl.IDataMigrationHandler;
import com.ibm.team.repository.migration.internal.nls.Messages;
import com.ibm.team.repository.migration.internal.stats.ExportStats;
import com.ibm.team.repository.migration.internal.stats.ItemTypeStat;
import com.ibm.team.repository.migration.internal.util.DataMigrationHandlerRegistry;
import com.ibm.team.repository.migration.internal.util.MigrationUtil;
import com.ibm.team.repository.migration.internal.util.MigrationXMLResourceImpl;
import com.ibm.team.repository.service.IComponentService;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.internal.dataaccess.ItemImportStatus;
import com.ibm.team.repository.service.internal.replication.util.ReplicationUtil;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.xmi.XMLResource;
import org.eclipse.emf.ecore.xmi.impl.XMLResourceImpl;

/**
 * This class provides the implementation for repository import and export during migration.
 */
public class MigrationService extends AbstractMigrationService implements IInternalMigrationService {
    
    /**
     * Message keys resolved through Messages.getServerString. The first is used when a stored
     * state extension targets a type that disallows extensions. The second is used when the number
     * of existing repository roots is not exactly one.
     */
    private static final String ITEM_NOT_EXTENSIBLE_ERROR = "MigrationService.ItemNotExtensibleError"; //$NON-NLS-1$
    private static final String MORE_THAN_ONE_REPOSITORY_ROOT_ERROR = "MigrationService.MoreThanOneRepositoryRootError"; //$NON-NLS-1$
    /**
     * Upper time bound for the export. It is set once by performPreExport and is null until then;
     * the modified-before id query and both state queries pass it to the import service.
     */
    protected Timestamp exportEndTime = null ;
    /**
     * Item id of the last item handed to a save routine. A following state with the same id is
     * saved as ITEM_ALREADY_IMPORTED instead of new, so the status logic relies on states of one
     * item arriving consecutively.
     */
    private UUID idOfLastImportedItem = null ;
    /**
     * Namespace and type name of the last imported entry, both null before the first import.
     * isImportingNewItemType compares each entry against them and updates them.
     */
    private String currentNamespaceURI = null ; 
    private String currentItemType = null ;
    /**
     * Name-to-feature cache handed to the demarshaller through the load options when
     * MIGRATION_PERFORMANCE_OPTIMIZATION is on. It is replaced by a fresh map whenever the entry
     * type changes, so one map only serves a run of entries of a single type.
     */
    private Map xmlNameToFeatureMap = null ;
    /**
     * Built lazily by getContributorMigrationHelper and reused for every later item of the run.
     */
    private ContributorMigrationHelper contributorMigrationHelper;

    
    /**
     * Creates the helper on the first call with the identity mapping service looked up at that
     * moment; every later call returns that same instance.
     */
    private ContributorMigrationHelper getContributorMigrationHelper() {
    
    	if (contributorMigrationHelper==null) {
    		contributorMigrationHelper = new ContributorMigrationHelper(getContributorIdentityMappingService());
    	}
    	return contributorMigrationHelper;
    }

	/**
	 * Full export: passes the all-components constant and always requests data, leaving the online
	 * flag and overwrite handling to exportRepositoryPartial.
	 */
	public boolean exportRepository(String exportRepositoryPath, boolean isOnline, boolean forceOverwrite)
	throws TeamRepositoryException {
        
       //all item types shall be exported
        return exportRepositoryPartial(exportRepositoryPath, EXPORT_ALL_COMPONENTS, true, isOnline, forceOverwrite);
	}

	public boolean exportRepositoryPartial(String exportPath,
			String[] packageURIsToBeExported, boolean shouldExportData, boolean isOnline, boolean forceOverwrite)
	throws TeamRepositoryException {
	    // Must be stored before delegating, because getExportType, shouldExportRawData and
	    // shouldValidateExport read this flag during the export that follows.
	    isOnlineExport = isOnline;
        return doExportRepositoryPartial(exportPath, packageURIsToBeExported,
                                                    EXPORT_ALL_ITEM_TYPES_IN_PACKAGES, shouldExportData, forceOverwrite);
	}
	
	/**
	 * The per-package item type map is not passed on; export goes through the two-argument
	 * overload, which receives only the package.
	 */
	@Override
	protected void exportItemsForPackage(OutputStream archiveOutputStream,
	        EPackage ePackage, Map<String, List<String>> itemTypesToExportInPackage) {
	    exportItemsForPackage(archiveOutputStream, ePackage);
	}

	@Override
	protected String getExportType() {
	    // Label for the export: fullOfflineExport by default, initialOnlineExport when the online
	    // flag set by exportRepositoryPartial is true.
	    String exportType = "fullOfflineExport"; //$NON-NLS-1$
	    if (isOnlineExport) {
	        exportType = "initialOnlineExport"; //$NON-NLS-1$
	    }
	    return exportType;
	}
	
	@Override
	protected boolean shouldExportRawData(boolean shouldExportDataParameter) {
	    // Online exports never include raw handler data, whatever the caller asked for; offline
	    // exports follow the parameter.
	    if (isOnlineExport) {
	        return false ;
	    }
	    return shouldExportDataParameter;
	}
	
	@Override
	protected boolean shouldValidateExport() {
	    // Comparison with database statistics runs only for offline exports.
	    return ! isOnlineExport ;
	}
	
	@Override
	protected void performPreExport(TarOutputStream tarOutputStream)
	        throws TeamRepositoryException {
        // Takes the current time once, keeps it in exportEndTime for the modified-before queries
        // and writes the same millisecond value into the archive, so the archive records the
        // cutoff the queries used.
        long value = System.currentTimeMillis();
        exportEndTime = new Timestamp(value);
        writeExportEndTimeToArchive(value, tarOutputStream);
	}
	
	@Override
	protected void doExportItemsForType(ItemType itemType, OutputStream archiveOutputStream) {
	    // A null list means the id lookup failed and was already reported; the type then exports
	    // nothing and fires no count event.
	    List itemHandles = findItemHandlesForType(itemType);
	    if (itemHandles == null) {
	        return;
	    }
	    // The predicted count is the number of ids found, before any item turns out to be missing
	    // or fails.
	    firePredictedNumItemsOfTypeEvent(itemType, itemHandles.size());
	    String itemTypePath = MigrationUtil.INSTANCE.getItemTypePath(itemType);
	    try {
	        for (final Iterator iter = itemHandles.iterator(); iter.hasNext();) {
	            ItemHandle itemHandle = (ItemHandle) iter.next();
	            try {
	                // Begin and end events bracket each item; the end event fires in finally even
	                // when writing the item throws.
	                fireBeginExportItemEvent(itemType, itemHandle.getItemId());
	                fetchAndWriteItem(itemHandle, itemTypePath, archiveOutputStream);
	            } finally {
	                fireEndExportItemEvent(itemType, itemHandle.getItemId());
	                // Content ids are deduplicated only across the states of one item. Clearing
	                // here means a content shared by two items is written again for the second
	                // item.
	                exportedContentIds.clear() ;
	            }
	        }
	    } finally {
	        itemHandles = null;
	    }          
	}

    /**
     * @param itemType
     * @return
     */
    private List findItemHandlesForType(ItemType itemType) {
        UUID[] itemIds = (UUID[]) null ;
        // A full offline phase takes every id of the type. Any other phase takes only ids modified
        // before exportEndTime, so performPreExport must have run first.
        if (getPhase().isFullOfflineImport()) {
            itemIds = findItemIdsForType(itemType);
        }
        else {
            itemIds = findItemIdsModifiedBeforeForType(itemType);
        }
        if (itemIds == null) {
            return null ;
        }
        // Handles are created through the type's own package factory so each has the concrete
        // handle class of the type. Only the item id is set; no state id.
        EPackage itemTypePackage = ReplicationUtil.INSTANCE.getItemTypePackage(itemType);
        EClass instanceClass = ReplicationUtil.INSTANCE.getItemHandleInstanceClass(itemTypePackage, itemType);
        List allItemHandles = new ArrayList(itemIds.length);
        for (UUID itemId : itemIds) {
            ItemHandle itemHandle = (ItemHandle) itemTypePackage.getEFactoryInstance().create(instanceClass);
            itemHandle.setItemId(itemId);
            allItemHandles.add(itemHandle);
        }
        return allItemHandles;
    }
    
    /**
     * @param itemType
     * @return
     */
    private UUID[] findItemIdsForType(ItemType itemType) {
        UUID[] itemIds;
        try {
            // Any exception is reported as a handle retrieval error and turned into null, which
            // findItemHandlesForType passes on so the type is skipped.
            itemIds = repositoryImportService.findItemIdsForType(itemType);
        } catch (Exception exception) {
            fireRetrieveItemHandlesError(itemType, exception);
            return null ;
        }
        return itemIds;
    }
    
    /**
     * @param itemType
     * @return
     */
    private UUID[] findItemIdsModifiedBeforeForType(ItemType itemType) {
        UUID[] itemIds;
        try {
            // Same as findItemIdsForType but limited to items modified before exportEndTime;
            // failures also become null after the error event.
            itemIds = repositoryImportService.findItemIdsModifiedBeforeForType(itemType, exportEndTime);
        } catch (Exception exception) {
            fireRetrieveItemHandlesError(itemType, exception);
            return null;
        }
        return itemIds;
    }

    /**
     * Main driver routine to fetch the item (based on the type of the item) and write it out
     * 
     * @param itemHandle - the itemHandle for the item to export
     * @param itemTypePath - the item type path that the item should be exported to
     * @param archiveOutputStream - the tar stream that the item should be written to
     */
    private void fetchAndWriteItem(IItemHandle itemHandle,
            String itemTypePath, OutputStream archiveOutputStream)  {
        try {
            // Dispatch on handle kind: simple items have one state, auditables a history of
            // states, and unmanaged items are written as versionables. A handle of none of these
            // kinds writes nothing.
            if (itemHandle.isSimple()) {
                fetchAndWriteSimpleItem(itemHandle, itemTypePath, archiveOutputStream);
            } else if (itemHandle.isAuditable()) {
                fetchAndWriteAuditable(itemHandle, itemTypePath, archiveOutputStream);
            } else if (itemHandle.isUnmanaged()) {
                fetchAndWriteVersionable(itemHandle, itemTypePath, archiveOutputStream);
            }
        } catch (Exception exception) {
        	// Any exception is reported for this item id only, so doExportItemsForType goes on
        	// with the next handle.
        	fireRetrieveItemError(itemHandle.getItemId(), exception);
        }
    }
    
    /**
     * Method fetches the SimpleItem using the passed-in itemHandle,
     * and writes the simpleItem out to the archiveOutputStream in the format described below:
     * itemTypePath
     *    |
     *    -- itemId
     *          |
     *          -- stateId.xml
     * 
     * @param itemHandle - itemHandle to retrieve
     * @param itemTypePath - directory to write the simple item to
     * @param archiveOutputStream - stream that the simpleItem is written out to
     * @throws TeamRepositoryException - on error
     */
	protected void fetchAndWriteSimpleItem(IItemHandle itemHandle, String itemTypePath,
			OutputStream archiveOutputStream) throws TeamRepositoryException {
        ISimpleItem simpleItem = null;
        ExportedItem exportedItem =  null ;
        try {
            // The begin event is keyed by the item id, since a simple item is written as a single
            // state.
            fireBeginExportItemStateEvent(itemHandle.getItemType(), itemHandle.getItemId());
            simpleItem = repositoryImportService.fetchSimpleItem((ISimpleItemHandle) itemHandle);
            if (simpleItem == null) {
                // A null fetch and ItemNotFoundException both lead to the same item-not-found
                // event, and nothing is written for the item.
                MigrationEventDispatcher.INSTANCE.fireItemNotFound(itemHandle.getItemId().getUuidValue(), itemTypePath);
                return;
            }
            // Contents are written before the item's XML, so in the archive the content entries
            // come before the item entry that refers to them.
            addContentsInItemToArchive((EObject)simpleItem, archiveOutputStream, itemHandle.getItemType());
            exportedItem = createSimpleItem(simpleItem);
            if (exportedItem != null) {
                // The fetched item itself is passed as the handle, so its state id names the entry
                // itemTypePath/itemId/stateId.xml.
                writeSimpleItemInTar(simpleItem, exportedItem, itemTypePath, archiveOutputStream);
                fireEndExportItemStateEvent(itemHandle.getItemType(), itemHandle.getItemId());
            }
        }
        catch (ItemNotFoundException e) {
            MigrationEventDispatcher.INSTANCE.fireItemNotFound(itemHandle.getItemId().getUuidValue(), itemTypePath);
            return;
        }
        finally {
            simpleItem = null;
            // Detaching the item from the wrapper in finally releases the reference even when
            // writing fails.
            if (exportedItem != null) {
            	exportedItem.setItem(null);
            	exportedItem = null ;
            }
        }
        
    }
    /**
     * @param contents
     * @param outputStream
     * @param itemType 
     */
    private void retrieveContents(List contents, final TarOutputStream outputStream, IItemType itemType) throws TeamRepositoryException {
        
        // A null or empty list writes nothing.
        if ((contents == null) || (contents.size() == 0))
            return;
        
        for (int i = 0; i < contents.size(); i++) {
            final IContent content = (IContent) contents.get(i);
            try {
            	
            	UUID contentId = content.getContentId();
            	
            	// Check to see if we have added this content id to the archive already.
            	if (shouldExportContent(contentId))
            	{
            	   // The entry name is core/Content/<uuid>.bin. shouldExportContent has already
            	   // skipped contents with a null id and contents written earlier for this item.
            	   final String contentFileName = constructContentFileName(contentId) ;
                   //import/export team content 
                   if (contentId == null) {
                       throw new TeamRepositoryException(
                               Messages.getServerString("ContentUtil.InvalidContentId")); //$NON-NLS-1$
                   }
                   final String uuidstr = contentId.getUuidValue() ;
                   // Application-managed and internal types are read through
                   // internalContentService, all others through the content service. Both stream
                   // the bytes straight into a new tar entry through the receiver callback, so the
                   // content is not buffered here.
                   boolean isApplicationManaged = itemType.isApplicationManaged() || itemType.isInternal();
                   if (isApplicationManaged) {
                       internalContentService.getWithReceiverApplicationManaged(uuidstr, 
                               new IDirectWritingContentService.ITeamContentReceiver() {
                                    public void receiveContent(TeamContent tc)
                                        throws IOException, InternalRepositoryException {
                                        addArchiveEntry(outputStream, contentFileName, tc.getInputStream());
                                    }
                           });
                   } else {
                       ((IContentService)contentService).getWithReceiver(uuidstr, 
                               new IDirectWritingContentService.ITeamContentReceiver() {
                                    public void receiveContent(TeamContent tc)
                                        throws IOException, InternalRepositoryException {
                                        addArchiveEntry(outputStream, contentFileName, tc.getInputStream());
                                    }
                           });    
                   }
                   // Recorded only after the content arrived without an exception, so a failed
                   // content is tried again if another state of the same item refers to it.
                   exportedContentIds.add(contentId) ;
            	}
            }
            catch (IOException ioException) {
                // An IOException counts as an archive write failure and any other exception as a
                // retrieval failure. In both cases the loop moves on to the next content.
                MigrationEventDispatcher.INSTANCE.fireSaveItemIntoArchiveError(content.getContentId().getUuidValue(), ioException);
            }
            catch (Exception exception) {
            	MigrationEventDispatcher.INSTANCE.fireRetrieveContentError(content.getContentId().getUuidValue(), exception);
            }
        }
    }
    /**
     * @param contentId
     * @return
     */
    private boolean shouldExportContent(UUID contentId) {
        // True only for a non-null id not yet written for the current item; doExportItemsForType
        // clears the set after each item.
        if (contentId != null  && !exportedContentIds.contains(contentId)) 
            return true ;
        return false ;
    }
    /**
     * @param contentId
     * @return
     */
    private String constructContentFileName(UUID contentId) {
        // Example: a content whose uuid value is U becomes core/Content/U.bin.
        StringBuffer contentFileName = new StringBuffer(100);
        contentFileName.append("core/Content") ; //$NON-NLS-1$
        contentFileName.append("/") ; //$NON-NLS-1$
        contentFileName.append(contentId.getUuidValue()) ;
        contentFileName.append(".") ; //$NON-NLS-1$
        contentFileName.append("bin") ; //$NON-NLS-1$
        return contentFileName.toString();
    }

    /**
     * Method to create the exported simpleItem
     * @param simpleItem
     * @return exportedItem
     */
    protected ExportedItem createSimpleItem(ISimpleItem simpleItem)  {
        // Simple items use the plain wrapper, which has no current flag; isCurrent treats such
        // wrappers as current on import.
        ExportedItem exportedItem = ExportFactory.eINSTANCE.createExportedItem();
        exportedItem.setItem((EObject)simpleItem);
        return exportedItem;
    }

    /**
     * Method to fetch the modified items for auditable. Retrieves each modifiedAuditable from the db and writes
     * it to the archiveOutputStream
     * 
     * @param itemHandle
     * @param itemTypePath
     * @param archiveOutputStream
     * @throws TeamRepositoryException
     */
    private void fetchAndWriteAuditable(IItemHandle itemHandle, String itemTypePath,
            OutputStream archiveOutputStream) throws TeamRepositoryException {
        // States come from fetchModifiedStatesBefore, bounded by exportEndTime. The first element
        // is treated as the current state; a null first element writes nothing.
        IItemHandle[] allAuditableStates = fetchModifiedAuditableStates(itemHandle);
        if (allAuditableStates == null || allAuditableStates.length == 0
        		|| allAuditableStates[0] == null)
            return;
        // The current state is written first with isCurrent true, and its history decision
        // controls the rest. When history is kept, states 1 to n-1 are written as non-current.
        // Otherwise only their number is reported: 5 states without history give one written state
        // and a skipped count of 4.
        boolean shouldExportItemHistory = fetchAndWriteAuditableState(allAuditableStates[0],
                                                                      itemTypePath, archiveOutputStream, true);
        if (shouldExportItemHistory) {
            for (int i = 1; i < allAuditableStates.length; i++) {
                fetchAndWriteAuditableState(allAuditableStates[i], itemTypePath, archiveOutputStream, false);
            }
        } else {
            //skipped the items under history
            IItemType itemType = allAuditableStates[0].getItemType();
            fireSkippedExportHistoricalStates(itemType, allAuditableStates.length - 1);
            
        }
        
    }

    
    /**
     * Batched variant: fetches states eight at a time with fetchItemStates and writes each one,
     * marking as current only the state whose state id matches the first handle. Example: 20
     * handles are fetched as [0,8), [8,16) and [16,20).
     */
    private void fetchAndWriteAuditable2(IItemHandle itemHandle, String itemTypePath,
            OutputStream archiveOutputStream) throws TeamRepositoryException {
        
        IItemHandle[] allAuditableStates = fetchModifiedAuditableStates(itemHandle);
        if (allAuditableStates == null)
            return ;
        if (allAuditableStates.length == 0)
            return;
        IItemHandle currentHandle = allAuditableStates[0];
        if (currentHandle == null)
            return;
        List<IItemHandle> stateHandles = Arrays.asList(allAuditableStates);
        
        for(int start=0;start<allAuditableStates.length;) {
            int beyond = start + 8;
            if( beyond > allAuditableStates.length )
                beyond = allAuditableStates.length;
            List<IItemHandle> theseHandles = stateHandles.subList(start, beyond);
            List<IItem> results = repositoryImportService.fetchItemStates(theseHandles);
            // In the first batch the state that matches the current handle is swapped to index 0
            // so it is written first; if it is already there the search stops at once.
            if (start == 0) {
                // put the current state first so that we maintain the modified property
                for(int ndx=0; ndx<results.size(); ndx++) {
                    IItem itemState = results.get(ndx);
                    if( itemState.sameStateId(currentHandle) ) {
                        if( ndx == 0 )
                            break;
                        IItem tmp = results.get(0);
                        results.set(ndx,tmp);
                        results.set(0,itemState);
                        break;
                    }
                }
            }
            for(int ndx=0;ndx<results.size();ndx++) {
                IItem itemState = results.get(ndx);
                // The current flag comes from the state id, not from the position, so it still
                // holds after the swap.
                boolean isCurrent = itemState.sameStateId(currentHandle);
                writeAuditableState(itemState, itemTypePath, archiveOutputStream, isCurrent);
            }
            start = beyond;
        }
        
    }
    /**
     * Retrieves the modified auditable states from the db from a given item space
     *  
     * @param itemHandle - itemHandle of the Auditable object to retrieve
     * @return - the array of modifiedStateHandles
     * @throws TeamRepositoryException - on failure
     */
    protected IItemHandle[] fetchModifiedAuditableStates(IItemHandle itemHandle) throws TeamRepositoryException {
        // Shared logic with versionables: both ask for the item's states modified before
        // exportEndTime, so performPreExport must have run first.
        return repositoryImportService.fetchModifiedStatesBefore(itemHandle.getItemType(), itemHandle.getItemId(), exportEndTime);
    }
    
    /**
     * Retrieves the stateObject from the db, and calls the routine to write it to the archive.
     * State is indicated by stateId.
     * 
     * @param itemStateHandle  - itemHandle to retrieve
     * @param itemTypePath - directory path to write the item to
     * @param archiveOutputStream - stream containing the archive
     * @param isCurrent  - flag indicating if this is the current state
     * @return true if the item history should be exported
     * @throws TeamRepositoryException - on failure
     */
    protected boolean fetchAndWriteAuditableState(IItemHandle itemStateHandle, String itemTypePath,
            OutputStream archiveOutputStream, boolean isCurrent) throws TeamRepositoryException {
        IItem itemState = null;
        ExportedItem exportedItem = null;
        try {
            IItemType itemType = itemStateHandle.getItemType() ;
            UUID stateId = itemStateHandle.getStateId();
            fireBeginExportItemStateEvent(itemType, stateId);
            // The state is fetched by its state id, then the dispatcher decides whether its
            // history goes into the archive.
            itemState = repositoryImportService.fetchHistoriedItemState(itemStateHandle);
            boolean shouldExportItemHistory = shouldExportItemHistory(itemState);
            //cut off item history (by setting predecessor and mergePredecessor to null)
            if (! shouldExportItemHistory) {
                // To cut off history, the predecessor links are cleared on the fetched state. The
                // item is made mutable for the two setters, and its original immutable flag is
                // restored in finally even if a setter throws.
                Auditable auditable = (Auditable) itemState ;
                boolean isImmutable = auditable.isImmutable();
                try {
                    auditable.setImmutable(false);
                    auditable.setPredecessor(null);
                    auditable.setMergePredecessor(null);
                }
                finally {
                    auditable.setImmutable(isImmutable);    
                }
            }
            
            // Contents are copied before the XML entry, and the handle's item type decides which
            // content service reads them.
            addContentsInItemToArchive((EObject)itemState, archiveOutputStream, itemStateHandle.getItemType());
            exportedItem = createAuditable(itemState, isCurrent);
            writeHistoriedItemInTar(itemStateHandle, exportedItem, itemTypePath, archiveOutputStream);
            fireEndExportItemStateEvent(itemType, stateId);
            // fetchAndWriteAuditable reads this flag only for the current state, to decide whether
            // the older states are written.
            return shouldExportItemHistory ; 
        }
        finally {
            itemState = null;
            if (exportedItem != null) {
            	exportedItem.setItem(null);	
            	exportedItem = null;
            }
        }
    }
    /**
     * @param item 
     * @return
     * @throws TeamRepositoryException 
     */
    private boolean shouldExportItemHistory(IItem item) throws TeamRepositoryException {
        String nsUri = item.getItemType().getNamespaceURI() ;
        // The decision is delegated to the dispatcher together with the item's namespace URI.
        return getDispatcher().shouldExportItemHistory(item, nsUri);
    }
    
    
    /**
     * @param object
     * @param archiveOutputStream
     * @param itemType 
     */
    protected void addContentsInItemToArchive(EObject object, OutputStream archiveOutputStream, IItemType itemType) throws TeamRepositoryException {
        if (object != null) {
            // A null object adds nothing. Otherwise every content reference ReplicationUtil finds
            // in the object is collected and written. The cast requires the stream to be a
            // TarOutputStream.
            List contents = new ArrayList<Object>();
            ReplicationUtil.INSTANCE.getContents(object, contents);
            retrieveContents(contents, (TarOutputStream)archiveOutputStream, itemType);            
        }
    }
    
    /**
     * Method that writes the auditable state in to the archive in this format: itemTypePath | -- item Id | -- stateId.xml
     * 
     * @param itemState - item state to write
     * @param itemTypePath  - directory path to write the item to
     * @param archiveOutputStream - stream containing the archive
     * @param isCurrent - flag indicating if this is the current state
     * @throws TeamRepositoryException  - on failure
     */
    protected void writeAuditableState(IItem itemState, String itemTypePath,
            OutputStream archiveOutputStream, boolean isCurrent) throws TeamRepositoryException {
        ExportedItem exportedItem = null;
        try {
            // Writes a state that is already fetched: events, contents, a wrapper with the given
            // current flag, then the XML entry. No history trimming is applied here.
            IItemType itemType = itemState.getItemType() ;
            UUID stateId = itemState.getStateId();
            fireBeginExportItemStateEvent(itemType, stateId);
            addContentsInItemToArchive((EObject)itemState, archiveOutputStream, itemState.getItemType());
            exportedItem = createAuditable(itemState, isCurrent);
            writeHistoriedItemInTar(itemState, exportedItem, itemTypePath, archiveOutputStream);
            fireEndExportItemStateEvent(itemType, stateId);
        }
        finally {
            itemState = null;
            if (exportedItem != null) {
            	exportedItem.setItem(null);	
            	exportedItem = null;
            }
        }
        
    }
    
    /**
     * @param item
     * @param isCurrent
     * @return
     */
    private ExportedItem createAuditable(IItem item, boolean isCurrent) {
        ExportedAuditable exportedAuditable = ExportFactory.eINSTANCE.createExportedAuditable();
        // Auditable wrappers carry the current flag, which import reads back through isCurrent.
        exportedAuditable.setCurrent(isCurrent);
        exportedAuditable.setItem((EObject)item);
        return exportedAuditable;
    }
    
    /**
     * Main Method to fetch versionables from the db and write them to the archive
     * 
     * @param itemHandle - itemHandle to retrieve
     * @param itemTypePath  - directory path to write the item to
     * @param archiveOutputStream - stream containing the archive
     * @throws TeamRepositoryException - on failure
     */
    private void fetchAndWriteVersionable(IItemHandle itemHandle, String itemTypePath,
            OutputStream archiveOutputStream) throws TeamRepositoryException {
        // Every versionable state modified before exportEndTime is written. Unlike auditables
        // there is no current flag and no history cut-off.
        IItemHandle[] allVersionableStates = fetchModifiedVersionableStates(itemHandle);
        if (allVersionableStates == null || allVersionableStates.length == 0)
            return;
        
        for (IItemHandle versionableState : allVersionableStates) {
            fetchAndWriteVersionableState(versionableState, itemTypePath, archiveOutputStream);
        }        
    }

    /**
     * @param itemHandle
     * @return
     * @throws TeamRepositoryException 
     */
    protected IItemHandle[] fetchModifiedVersionableStates(IItemHandle itemHandle) throws TeamRepositoryException {
        
        return repositoryImportService.fetchModifiedStatesBefore(itemHandle.getItemType(), itemHandle.getItemId(), exportEndTime);
    }

    /**
     * @param versionableHandle
     * @param itemTypePath
     * @param archiveOutputStream
     * @throws TeamRepositoryException 
     */
    protected void fetchAndWriteVersionableState(IItemHandle versionableHandle,
            String itemTypePath, OutputStream archiveOutputStream) throws TeamRepositoryException {
        IItem historiedItemState = null;
        ExportedItem exportedItem =  null;
        try {
            // Events are keyed by state id, matching the per-state entry name.
            fireBeginExportItemStateEvent(versionableHandle.getItemType(), versionableHandle.getStateId());
            historiedItemState = repositoryImportService.fetchHistoriedItemState(versionableHandle);
            addContentsInItemToArchive((EObject)historiedItemState, archiveOutputStream, versionableHandle.getItemType());
            exportedItem = createVersionable(historiedItemState);
            writeHistoriedItemInTar(versionableHandle, exportedItem, itemTypePath, archiveOutputStream);
            fireEndExportItemStateEvent(versionableHandle.getItemType(), versionableHandle.getStateId());

        }
        finally {
            historiedItemState = null;
            if (exportedItem != null) {
            	exportedItem.setItem(null);	
            	exportedItem = null;
            }
        }
        
        
    }

    /**
     * @param versionable
     * @return
     */
    private ExportedItem createVersionable(IItem versionable) {
        // Versionables share the plain wrapper used for simple items, so on import they count as
        // current.
        ExportedItem exportedItem = ExportFactory.eINSTANCE.createExportedItem();
        exportedItem.setItem((EObject)versionable);
        return exportedItem;
    }
    /**
     * Method that writes state under history to the archive.
     * 
     * It uses the following subdirectories:
     * <itemTypePath>
     *  	|
     *     <itemId>
     *          |
     *          <stateId>.xml
     * @param itemHandle
     * @param eObject
     * @param itemTypePath
     * @param outputStream
     */
    private void writeHistoriedItemInTar(IItemHandle itemHandle, EObject eObject, String itemTypePath, OutputStream outputStream) {
    	// Historied and simple items share one layout, itemTypePath/itemId/stateId.xml.
    	String historiedItemPath = constructHistoriedItemPath(itemTypePath, itemHandle);
        writeItemInTar(eObject, historiedItemPath, outputStream);    
    }
   
    private void writeSimpleItemInTar(IItemHandle itemHandle, EObject eObject, String itemTypePath, OutputStream outputStream) {
    	String simpleItemPath = constructHistoriedItemPath(itemTypePath, itemHandle);
    	writeItemInTar(eObject, simpleItemPath, outputStream);
    }
    /**
     * It constructs the file path to store historied item
     * 
     * @param itemTypePath
     * @param itemHandle
     * @return
     */
	private String constructHistoriedItemPath(String itemTypePath,
			IItemHandle itemHandle) {
		StringBuffer itemPath = new StringBuffer(150);
    	itemPath.append(itemTypePath);
    	itemPath.append("/"); //$NON-NLS-1$
    	itemPath.append(itemHandle.getItemId().getUuidValue());
    	itemPath.append("/"); //$NON-NLS-1$
    	itemPath.append(itemHandle.getStateId().getUuidValue());
    	itemPath.append(".").append("xml"); //$NON-NLS-1$ //$NON-NLS-2$
		return itemPath.toString();
	}
 
    @Override
    protected void exportRawData(TarOutputStream tarOutputStream) {
        try {
            // Exports the raw data of each registered handler in registry order; when no handler
            // is registered, no raw entries are written.
            List<IDataMigrationHandler> dataMigrationHandlers = DataMigrationHandlerRegistry.INSTANCE.getDataMigrationHandlers();
            if (dataMigrationHandlers == null || dataMigrationHandlers.size() == 0) {
                return;
            }
            for (IDataMigrationHandler dataMigrationHandler : dataMigrationHandlers) {
                exportRawData(tarOutputStream, dataMigrationHandler);
            }
        }
        catch (Exception exception) {
            // An exception that escapes one handler's export stops the remaining handlers and is
            // reported once.
            MigrationEventDispatcher.INSTANCE.fireErrorExportingRawData(exception);
        }
        
    }
    
    /**
     * @param tarOutputStream
     * @param dataMigrationHandler
     * @throws IOException 
     */
    private void exportRawData(TarOutputStream tarOutputStream, IDataMigrationHandler dataMigrationHandler) throws IOException {
        OutputStream outputStream = null ;
        GZIPOutputStream gzipOutputStream = null ;
        String fileName = null ;
        try {
            MigrationEventDispatcher.INSTANCE.fireBeginExportingRawData(dataMigrationHandler);
            fileName = constructRawDataFileName(dataMigrationHandler) ;
            // The tar entry is opened first, and the handler then writes gzip-compressed bytes
            // directly into it.
            createArchiveEntry(tarOutputStream, fileName);
            outputStream = tarOutputStream ;
            gzipOutputStream = new NonClosingGzipOutputStream(outputStream, 8192);
            dataMigrationHandler.exportData(gzipOutputStream);
        }
        catch (Exception exception) {
            // Handler errors are reported and do not propagate. The finally block still closes the
            // gzip wrapper before closeEntry and fires the end event.
            MigrationEventDispatcher.INSTANCE.fireErrorExportingRawData(exception);
        }
        finally {
            // The gzip wrapper is closed before the entry is closed, so the compressed output is
            // finished inside this entry.
            if (gzipOutputStream != null)
                gzipOutputStream.close();
            tarOutputStream.closeEntry();
            MigrationEventDispatcher.INSTANCE.fireEndExportingRawData(dataMigrationHandler);
        }
    }
    /**
     * @param tarOutputStream
     * @param packageURIsOrComponentIdsToExport 
     */
    @Override
    protected void exportRawDataPartial(TarOutputStream tarOutputStream, String[] packageURIsOrComponentIdsToExport) {
        try {
            // Each id is looked up as a component id in the handler registry; ids without a
            // handler are ignored.
            for (String componentId : packageURIsOrComponentIdsToExport) {
                IDataMigrationHandler dataMigrationHandler = DataMigrationHandlerRegistry.INSTANCE.getDataMigrationHandler(componentId);
                // Handler errors are caught inside exportRawData; only an IOException from closing
                // escapes and ends the loop for the remaining ids.
                if (dataMigrationHandler != null) {
                    exportRawData(tarOutputStream, dataMigrationHandler);
                }
            }
        }
        catch (Exception exception) {
            MigrationEventDispatcher.INSTANCE.fireErrorExportingRawData(exception);
        }
        
    }
    /**
     * It constructs the file name for saving raw data to migration format. The file name
     * is constructed using the following naming convention:
     *
     *      jazz.rawData/<componentId>/Jazz_<RandomString>.bin
     *      
     * RandomString is for uniqueness.
     *      
     * @param dataMigrationHandler
     * @return
     */
    private String constructRawDataFileName(IDataMigrationHandler dataMigrationHandler) {
        // The entry sits in a folder named after the component id, and the file name is a fixed
        // prefix plus a random six-character name with a .bin suffix.
        String componentId = dataMigrationHandler.getComponentId();
        StringBuffer buffer = new StringBuffer(60);
        buffer.append("jazz.rawData"); //$NON-NLS-1$
        buffer.append("/"); //$NON-NLS-1$
        buffer.append(componentId);
        buffer.append("/"); //$NON-NLS-1$
        buffer.append("Jazz_"); //$NON-NLS-1$
        String fileName = generateName(6);
        buffer.append(fileName);
        buffer.append("."); //$NON-NLS-1$

        buffer.append("bin"); //$NON-NLS-1$
        return buffer.toString();
    }
    /**
     * @return
     */
    protected String generateName(int numberOfChars) {
        //there is at least one upper case character
        //there are no more than 4 digits 
        //the remaining characters are lower case
        int maxNumberOfUpperCaseChars = numberOfChars - 2;
        // For numberOfChars 6: upper-case count = nextInt(4)+1, giving 1 to 4, and digit count =
        // nextInt(5-upper)+1, giving 1 to 5-upper. Lower-case letters fill the rest, at least one.
        // Example: 2 upper-case letters and 3 digits leave 1 lower-case letter. Only numberOfChars
        // of 5 or 6 keep every count in range and inside the array; the caller passes 6.
        Random rand = new Random();
        int numberOfUpperCaseChars = rand.nextInt(maxNumberOfUpperCaseChars) + 1;
        int numberOfDigits = rand.nextInt(5 - numberOfUpperCaseChars) + 1;
        int numberOfLowerCaseChars = numberOfChars - numberOfDigits - numberOfUpperCaseChars ;
        char[] fileName = new char[numberOfChars];
        int count = 0;
        // The characters are grouped: upper-case letters first, then digits, then lower-case
        // letters, with no shuffling.
        for (int i = 0;i < numberOfUpperCaseChars;i++) {
            char c = (char) (rand.nextInt(26) + 65);
            fileName[count++] = c  ;
        }
        for (int i = 0;i < numberOfDigits;i++) {
            char c = (char) (rand.nextInt(9) + 48);
            fileName[count++] = c;
        }

        for (int i = 0;i < numberOfLowerCaseChars;i++) {
            char c = (char) (rand.nextInt(26) + 97);
            fileName[count++] = c;
        }       
        return String.valueOf(fileName) ;
        
    }
    @Override
    protected IStatus validateExportedItems() {
        // For each package and item type, compares the database counts in dbStats with the counts
        // ExportStats recorded during export. The result is OK or WARNING, never an error, and the
        // end event fires even if the comparison throws.
        MigrationEventDispatcher.INSTANCE.fireBeginExportValidationEvent();
        boolean differentItemCount = false ;
        IStatus status = new Status(IStatus.OK, "com.ibm.team.repository", ""); //$NON-NLS-1$ //$NON-NLS-2$
        try {
            for (String packageName : dbStats.keySet()) {
                //process one package at a time
                MigrationEventDispatcher.INSTANCE.fireBeginExportValidationEventForComponent(packageName);
                Map<String, ItemTypeStat> itemTypeStats = dbStats.get(packageName);
                for (String itemTypeName : itemTypeStats.keySet()) {
                    ItemTypeStat dbItemTypeStat = itemTypeStats.get(itemTypeName);
                    ItemTypeStat exportItemTypeStat = ExportStats.INSTANCE.getExportItemTypeStat(packageName, itemTypeName);
                    // A type with database stats but no export stats is only logged; it does not
                    // turn the status into a warning.
                    if (exportItemTypeStat == null) {
                        //skip from validation
                        logSkippedItemType(packageName, itemTypeName);
                        continue;                        
                    }
                    //compare stats
                    if (!dbItemTypeStat.equals(exportItemTypeStat)) {
                        //stats are different. Log it
                        differentItemCount = true;
                        // Any mismatch sets the warning, but every remaining type is still
                        // compared and logged.
                        logDifferentItemTypeStats(dbItemTypeStat, exportItemTypeStat);
                    }
                    
                }
            }
            if (differentItemCount) {
                String message = Messages.getServerString("AbstractMigrationService.AllItemsNotExportedWarn");
                status = new Status(IStatus.WARNING, "com.ibm.team.repository", message); //$NON-NLS-1$               
            }
            return status ;
        }
        finally {
            MigrationEventDispatcher.INSTANCE.fireEndExportValidationEvent();
        }

    }
    
    private void logSkippedItemType(String packageName, String itemTypeName) {
        // The repository root and server version record types of the core package are left out of
        // the skipped-type event; every other skipped type fires it.
        if (packageName.equals("com.ibm.team.repository") && //$NON-NLS-1$
                (itemTypeName.equals(RepositoryPackage.eINSTANCE.getRepositoryRoot().getName())
                 || itemTypeName.equals(RepositoryPackage.eINSTANCE.getServerVersionRecord().getName())
                )) {
            //skip core type completely
            return ;
        }
        MigrationEventDispatcher.INSTANCE.fireItemTypeSkippedValidationErrorEvent(packageName, itemTypeName);
    }
 
    /**
     * @param dbItemTypeStat
     * @param exportItemTypeStat
     */
    private void logDifferentItemTypeStats(ItemTypeStat dbItemTypeStat,
                                                     ItemTypeStat exportItemTypeStat) {
        MigrationEventDispatcher.INSTANCE.fireDifferentItemTypeStatValidationErrorEvent(dbItemTypeStat, exportItemTypeStat); 
    }

    protected void validateImportedItems() {
    }

    /**
     * Imports the item contained within the archiveInputStream. Once the item has been demarshalled, path information from the
     * tar entry is used to ensure that the item is valid and to obtain the item handle. If the item should be imported
     * (taking into account its handle and if it is current) then the item is imported.
     * 
     * @param archiveInputStream
     *            the input stream to read the demarshaled item from.
     * @param tarEntry
     *            the tar entry currently being imported from tar.
     * @param preserveRootId
     *            set to true if the root id of the imported item should be preserved.
     */
    @Override
    protected void importItem(InputStream archiveInputStream, TarEntry tarEntry, Map loadOptions, Map repositoryMetadataMap,
            boolean preserveRootId, Map<String, String> importParameters) {
            
        String archiveEntryName = tarEntry.getName();
        // The entry path is parsed into namespace, type and id before any data is read, so deleted
        // and skipped entries are never demarshalled.
        IDynamicItemHandle handle = getDynamicItemHandle(archiveEntryName);
        try {
        	// check to see if item has been deleted
		if (isDeleted(archiveEntryName)) {
        	    // An entry name ending in .deleted deletes the item instead of importing it, and
        	    // the entry data is not read.
        	    handleDeletedItem(handle);
        	    return;
        	}
        	
        	// check to see if the Item has already been created during DB initialization
        	if (isItemCreatedDuringDBInitialization(handle)) {
        	    // Entries accepted by isItemCreatedDuringDBInitialization are dropped without a
        	    // skip event.
        	    return ;
        	}
        	
        	// check to see if the item should be imported or skipped
        	if (!shouldImportItem(handle, preserveRootId)) {
        	    MigrationEventDispatcher.INSTANCE.fireItemSkippedEvent(handle);
        	    return;
        	}
        }
        finally {
        	// The inherited contentCollected flag is set on every path through these checks,
        	// including the early returns.
        	contentCollected = true;
        }
        
        ExportedItem exportedItem = null;
        try {
            MigrationEventDispatcher.INSTANCE.fireBeginImportItemEvent(handle);
            if (MIGRATION_PERFORMANCE_OPTIMIZATION) {
                // The cache map is reset when the type differs from the previous entry, and it is
                // put into loadOptions on every entry, so the demarshaller keeps filling one map
                // for a run of entries of one type.
                if (isImportingNewItemType(handle)) {
                    xmlNameToFeatureMap = new HashMap(10) ;
                }
                loadOptions.put("USE_XML_NAME_TO_FEATURE_MAP", xmlNameToFeatureMap); //$NON-NLS-1$
            }
            InputStream dataInputStream = getDataFromArchiveInputStream(archiveInputStream, tarEntry);
            // A fresh resource per entry holds the parsed document, which preSave later searches
            // for properties the model does not know.
            XMLResourceImpl xmlResource  = new MigrationXMLResourceImpl();
            exportedItem = getExportedItem(dataInputStream, loadOptions, xmlResource);
            boolean isCurrent = isCurrent(exportedItem);
            IItem itemToSave = processItemToBeImported(exportedItem, xmlResource, isCurrent, preserveRootId, importParameters);
            // A null result means the entry was unknown, was an older state of a type that is now
            // simple, or has a state that already exists; each case is reported as skipped.
            if (itemToSave == null) {
                MigrationEventDispatcher.INSTANCE.fireItemSkippedEvent(handle);
                return;
            }
            importItem(itemToSave, isCurrent, handle, false, preserveRootId, importParameters);
            
            MigrationEventDispatcher.INSTANCE.fireEndImportItemEvent(handle);
        }
        catch (Exception exception) {
            // Any failure is reported for this entry only, and the import run goes on with the
            // next entry.
            MigrationEventDispatcher.INSTANCE.fireImportItemError(handle, exception);
        }
        finally {
            //delete archive entry from the memory
            exportedItem = null;
            contentCollected = true;
            // Content cleanup runs after every entry, whether it succeeded, was skipped or failed.
            getContentUtil().cleanupIfNecessary();
        }
    }
     

    /**
     * Decides what to save for one demarshalled entry, in this order. An unknown item (null
     * wrapper or item) goes to handleUnknownItem. Then defaults are filled. A non-current state of
     * a type that changed from auditable to simple is dropped, and so is a state that already
     * exists. Otherwise contributor references may be rewritten, and preSave gives the final item,
     * which may itself be null.
     */
    public IItem processItemToBeImported(ExportedItem exportedItem,
            XMLResource xmlResource, boolean isCurrent, boolean preserveRootId, Map<String,String> importParameters)
    throws TeamRepositoryException {
        if (isUnknownItem(exportedItem)) {
            handleUnknownItem(xmlResource, isCurrent);
            return null;
        }       
        
        // Defaults are filled before the checks below, so the item's unset features already have
        // values when those checks and the save read them.
        completeItem(exportedItem);
        
        boolean changedToSimpleItem = isItemTypeChangedFromAuditableToSimpleItem(exportedItem);
        if (changedToSimpleItem && !isCurrent) {
            return null;
        }

        if (itemStateExists(exportedItem)) {
            return null;
        }
        IItem itemToSave = (IItem) exportedItem.getItem();
        
        replaceContributorReferenceWithItsPrimaryIdentity(itemToSave, importParameters);
        
        itemToSave = preSave(itemToSave, isCurrent, xmlResource, preserveRootId);
        return itemToSave;

    }

	private void replaceContributorReferenceWithItsPrimaryIdentity(
			IItem itemToSave, Map<String,String> importParameters) {
		// Runs only for an application data import into existing tables: createTables must not
		// parse as true and applicationDataImport must parse as true, and a missing key parses as
		// false. The item is made mutable before the helper rewrites its contributor references.
		if( !isTablesCreated(importParameters) && isApplicationDataImport(importParameters)) {      	
            ((Item)itemToSave).setImmutable(false);
			getContributorMigrationHelper().replaceContributorReferenceWithItsPrimaryIdentity(itemToSave);
        }
	}
    
	private final boolean isApplicationDataImport(	 Map<String,String> migrationParameters) {
	      String isApplicationDataImportString = migrationParameters.get("applicationDataImport"); //$NON-NLS-1$
            return Boolean.parseBoolean(isApplicationDataImportString);
	}

    /**
     * @param handle
     * @return true if the item being currently imported is of a different type as the last item
     */
    private boolean isImportingNewItemType(IDynamicItemHandle handle) {
        // Example: entries of types A, A, B in one namespace return true, false, true. A namespace
        // change also counts as a new type and resets the type name as well.
        if (currentNamespaceURI == null && currentItemType == null) {
            currentNamespaceURI = handle.getNamespaceURI(); 
            currentItemType = handle.getTypeName() ;
            return true;
        }
        if (!currentNamespaceURI.equals(handle.getNamespaceURI())) {
            currentNamespaceURI = handle.getNamespaceURI(); 
            currentItemType = handle.getTypeName() ;
            return true;
        }
        if (!currentItemType.equals(handle.getTypeName())) {
            currentItemType = handle.getTypeName() ;
            return true;            
        }
        return false;
    }

    @Override
    protected IDynamicItemHandle getDynamicItemHandle(String archiveEntryName) {
        String archiveSeparator = "/" ; //$NON-NLS-1$
        // When the inherited useOldArchiveSeparator flag is set, the entry name is split on
        // backslashes instead of slashes.
        if (useOldArchiveSeparator) {
            archiveSeparator = "\\" ; //$NON-NLS-1$
        }
        return MigrationUtil.INSTANCE.parseEntryString(archiveEntryName, archiveSeparator);
    }
    /**
     * @param archiveEntryName
     * @return true if the archive entry name represents a deleted entry
     */
    private boolean isDeleted(String archiveEntryName) {
        String deletedSuffix = ".deleted" ; //$NON-NLS-1$
        return archiveEntryName.endsWith(deletedSuffix) ;
    }
    /**
     * @param handle
     */
    protected void handleDeletedItem(IDynamicItemHandle handle) {
        try {
            // Nothing is done when the item is already recorded as deleted, or when it exists
            // neither in the repository nor among deferred items. An error while checking is
            // reported and ends this deletion.
            if (itemAlreadyDeleted(handle)) {
                return ;
            }
            if (!itemExists(handle)) {
                return;
            }
        }
        catch (Exception exception) {
            MigrationEventDispatcher.INSTANCE.fireErrorRetrievingDeletionStatus(handle, exception);
            return;   
        }
        try {
            // Order: record the deletion in the blackboard, notify the dispatcher, then delete. An
            // exception in either of the first two steps skips the delete and is reported; delete
            // failures are reported inside deleteItem.
            storeDeletedItemInBlackboard(handle);
            getDispatcher().preDelete(handle);
            deleteItem(handle);
        }
        catch (Exception exception) {
            //report and continue;
            MigrationEventDispatcher.INSTANCE.fireErrorDeletingItem(handle, exception);
        }
    }
    
    private boolean itemAlreadyDeleted(IDynamicItemHandle handle) throws TeamRepositoryException {
        // A full offline import never consults the deleted-item record and always returns false.
        if (getPhase().isFullOfflineImport()) {
            return false;
        }
        return migrationDataStore.isItemDeleted(handle.getItemId());
    }

    //returns true if the item exists; otherwise returns false;
    private boolean itemExists(IDynamicItemHandle dynamicItemHandle) throws TeamRepositoryException {
        if (dynamicItemHandle == null)
            return false;
        IItemHandle itemHandle = createItemHandle(dynamicItemHandle);
        // Both items already saved and items still waiting in the deferred store count as
        // existing.
        if (repositoryImportService.itemExists(itemHandle) || internalMigrationDataStore.deferredItemExists(itemHandle)) {
            return true;
        }
        return false;
    }
    
    private void storeDeletedItemInBlackboard(IDynamicItemHandle handle)  throws TeamRepositoryException{
        internalMigrationDataStore.storeDeletedItem(handle);
    }
    
    private void deleteItem(IDynamicItemHandle handle) {
        IItemHandle itemHandle = createItemHandle(handle);
        try {
            // A failed delete is reported as an import error for the handle instead of
            // propagating.
            repositoryImportService.deleteItemInTxn(itemHandle);
        }
        catch (TeamRepositoryException e) {
            MigrationEventDispatcher.INSTANCE.fireImportItemError(handle, e);
        }
    }
    
    /**
     * @param handle
     * @return
     */
    private IItemHandle createItemHandle(IDynamicItemHandle handle) {
        // The type is resolved from the handle's type name and namespace; the new handle gets only
        // the item id, with a null state id.
        IItemType itemType = ItemUtil.itemTypeFor(handle.getTypeName(), handle.getNamespaceURI());
        return itemType.createItemHandle(handle.getItemId(), null);
    }
    /**
     * @param dataInputStream
     * @param loadOptions
     * @return
     * @throws MarshallingException 
     */
    private ExportedItem getExportedItem(InputStream dataInputStream, Map loadOptions, XMLResourceImpl xmlResource)
            throws MarshallingException {
        // The inherited marshaller must be an EObjectMigrationMarshaller. The resource passed in
        // is filled during demarshalling and used again by preSave.
        EObjectMigrationMarshaller migrationMarshaller = (EObjectMigrationMarshaller) marshaller ;
        return (ExportedItem) migrationMarshaller.demarshalInputStreamToObject(dataInputStream, loadOptions, xmlResource);
    }
    /**
     * @param exportedItem
     * @return
     */
    private boolean isUnknownItem(ExportedItem exportedItem) {
        // A null wrapper and a wrapper whose item could not be built both count as unknown.
        return ((exportedItem == null || exportedItem.getItem() == null));
    }

    /**
     * @param exportedItem 
     * @return
     */
    private boolean isItemTypeChangedFromAuditableToSimpleItem(ExportedItem exportedItem) {
        Item item = (Item) exportedItem.getItem() ;
        // Only items that are neither auditable nor unmanaged are checked; the dispatcher decides
        // from namespace and type name whether the type counts as changed from auditable to
        // simple.
        if (!(item.isAuditable() || item.isUnmanaged())) { 
            IItemType itemType = item.getItemType() ;
            return getDispatcher().isItemTypeChangedFromAuditableToSimpleItem(itemType.getNamespaceURI(), itemType.getName());
        }
        return false ;
    }
    /**
     * @param exportedItem
     * @return
     * @throws TeamRepositoryException 
     */
    private boolean itemStateExists(ExportedItem exportedItem) throws TeamRepositoryException {
        // Initial online and full offline imports skip the lookup and always import. Other phases
        // drop a state that is already saved or already deferred.
        if (getPhase().isInitialOnlineImport() || getPhase().isFullOfflineImport()) {
            return false ;
        }
        if (exportedItem == null || exportedItem.getItem() == null) {
            //should not happen
            return false ;
        }
        IItem item = ((IItem)exportedItem.getItem());
        if (repositoryImportService.itemStateExists(item) || internalMigrationDataStore.deferredItemStateExists(item)) {
            return true;
        }
        return false;
    }

    /**
     * @param exportedItem
     * @return
     */
    private boolean isCurrent(ExportedItem exportedItem) {
        if (exportedItem == null) {
            //should not come here;
            return false ;
        }
	    // Only auditable wrappers carry a current flag; every other wrapper counts as current.
	    boolean isAuditable = exportedItem instanceof ExportedAuditable ;
	    if (isAuditable) {
	        ExportedAuditable exportedAuditable = (ExportedAuditable) exportedItem ;
	        return exportedAuditable.isCurrent();
	    }
        return true ;
    }
    /**
     * @param handle
     * @param preserveRootId 
     * @return true if this item should be imported
     */
    private boolean shouldImportItem(IDynamicItemHandle handle, boolean preserveRootId) {
        if (handle == null) {
            return false ;
        }
        try {
            //allow listeners to decide if they want to import the item
            return getDispatcher().shouldImportItem(handle, preserveRootId);
        }
        catch (Exception exception) {
            MigrationEventDispatcher.INSTANCE.fireErrorInShouldImportEvent(handle, exception);
            return false;
        }
        
    }

    /**
     * Allows subclasses to perform any necessary operations prior to saving an item to the repository
     * 
     * @param item
     *            the item about to be imported.
     * @param isCurrent 
     * @param xmlResource
     * @param preserveRootId
     */
    protected IItem preSave(IItem item, boolean isCurrent, XMLResource xmlResource, boolean preserveRootId) throws TeamRepositoryException{
        
        IUnknownProperties unknownProperties = null;
        // Properties present in the XML but unknown to the model are collected only when a
        // resource is given. State extensions among them are moved onto the item before the
        // dispatcher's preSave, which may return a different item or null.
        if (xmlResource != null) {
            unknownProperties = MigrationUtil.INSTANCE.findUnknownProperties(item, xmlResource);
        }
        migrateStateExtensionsToStringExtensions(item, unknownProperties);
        return getDispatcher().preSave(item, isCurrent, unknownProperties, preserveRootId);
    }
    /**
     * @param item
     * @param unknownProperties
     * @throws TeamRepositoryException 
     */
    private void migrateStateExtensionsToStringExtensions(IItem item, IUnknownProperties unknownProperties) throws TeamRepositoryException {
        // Without unknown properties, or without a stateExtensions property, there is nothing to
        // move.
        if (unknownProperties == null) {
            return ;
        }
        List<IDynamicElement> dynamicElements = null ;
        try {
            // Each stateExtensions entry arrives as a dynamic element that holds a key string and
            // a value string.
            dynamicElements = unknownProperties.getDynamicReferencedHelpers("stateExtensions"); //$NON-NLS-1$
        }
        catch (PropertyNotFoundException e) {
            return ;
        }
        // Each key/value pair becomes a string extension. On a type that disallows extensions the
        // first pair throws, and the whole item fails.
        for (IDynamicElement dynamicElement : dynamicElements) {
            setStringExtensions(item, dynamicElement);
        }
        ArbitraryProperties arbitraryProperties = (ArbitraryProperties) unknownProperties ;
        if (arbitraryProperties.getProperties().size() == 1) {
            unknownProperties = null ;
        }
        
    }
    /**
     * @param item
     * @param dynamicElement
     * @throws TeamRepositoryException 
     */
    private void setStringExtensions(IItem item, IDynamicElement dynamicElement) throws TeamRepositoryException {
        String typedKey = dynamicElement.getString("key") ; //$NON-NLS-1$
        String typedValue = dynamicElement.getString("value") ; //$NON-NLS-1$
        if (item.getItemType().allowsStateExtensions()) {
            ((IExtensibleItem)item).setStringExtension(typedKey, typedValue);
        }
        else {
            String pattern = Messages.getServerString(ITEM_NOT_EXTENSIBLE_ERROR);
            String message = NLS.bind(pattern, item.getItemId().getUuidValue(), item.getItemType().getName());
            throw new TeamRepositoryException(message);
        }
        
    }
    /**
     * @param item
     * @param isCurrent
     * @param handle
     */
    protected void importItem(IItem item, boolean isCurrent, IDynamicItemHandle handle, boolean isDeferred, boolean preserveRootId, Map<String, String> migrationParameters) {
        try {
            try {
                // Incremental phases go through importModifiedItem and every other phase through
                // importInitialItem. Errors are reported against the given handle and not
                // rethrown.
                if (getPhase().isIncrement()) {
                    importModifiedItem(item, isCurrent, isDeferred);
                }
                else {
                    importInitialItem(item, isCurrent, isDeferred, preserveRootId, migrationParameters); 
                }
            } catch (Exception exception) {
                MigrationEventDispatcher.INSTANCE.fireImportItemError(handle, exception);
            }
        }
        finally {
            item = null  ; // let gc do it
        }
       
    }

    /**
     * @param item
     * @param isCurrent
     * @param isDeferred 
     * @throws TeamRepositoryException 
     */
    protected void importInitialItem(IItem item, boolean isCurrent,
            boolean isDeferred, boolean preserveRootId, Map<String, String> importParameters)
    throws TeamRepositoryException {
    	IItemType itemType = item.getItemType();
    	// When createTables is true, a repository root is not imported as it stands:
    	// deleteAndRecreateRepositoryRoot replaces the existing root, and idOfLastImportedItem is
    	// left unchanged.
    	if (itemType.equals(IRepositoryRoot.ITEM_TYPE) && isTablesCreated(importParameters)) {
    	    deleteAndRecreateRepositoryRoot(item, isCurrent, preserveRootId);
    	    return;
    	}
        ItemImportStatus itemStatus = null;
        // Example: states S1 then S2 of item X arrive one after another. S1 gets ITEM_IS_NEW, or
        // ITEM_MAY_EXIST if deferred, and S2 gets ITEM_ALREADY_IMPORTED because X was the last
        // imported id.
        if (item.getItemId().equals(idOfLastImportedItem)) {
            itemStatus = ItemImportStatus.ITEM_ALREADY_IMPORTED;
        }
        else {
            if (isDeferred) {
                itemStatus = ItemImportStatus.ITEM_MAY_EXIST;
               
            }
            else {
                itemStatus = ItemImportStatus.ITEM_IS_NEW;                
            }
        }
        // Simple items are saved without a status. Auditables split into current and previous
        // states, and unmanaged items go through importVersionable.
        if (item.isSimple()) {
            repositoryImportService.importSimpleItem((SimpleItem)item);

        }
        else if (item.isAuditable()) {
            if (isCurrent) {
                repositoryImportService.importAuditableCurrent((Auditable)item, itemStatus);
            }
            else {
            	repositoryImportService.importPreviousCurrent((Auditable)item, itemStatus);
            }
        }
        else if (item.isUnmanaged()) {
            repositoryImportService.importVersionable((UnmanagedItem)item, itemStatus);
        }
        
        // Not reached when a save throws, so after a failed first state the next state of the same
        // item is still treated as not yet imported.
        idOfLastImportedItem = item.getItemId();
    }

    /**
     * @param migrationParameters
     * @return
     */
    private boolean isTablesCreated(Map<String, String> migrationParameters) {
        // A missing key parses as false.
        String isTabledCreatedString = migrationParameters.get("createTables") ; //$NON-NLS-1$
        return Boolean.parseBoolean(isTabledCreatedString);
    }

	/**
     * @param item
     * @param isCurrent 
     * @throws TeamRepositoryException 
     */
    public void deleteAndRecreateRepositoryRoot(IItem item, boolean isCurrent, boolean preserveRootId)
            throws TeamRepositoryException {
        // Only the current root state is used; any other root state is dropped without an event.
        if (!isCurrent) {
            //we ignore non current
            return;
        }
    	// Exactly one existing root is required; zero or several roots fail with a
    	// RuntimeException before anything is deleted.
    	UUID[] repositoryRootItemIds = repositoryImportService.findItemIdsForType((ItemType) IRepositoryRoot.ITEM_TYPE);
		if (repositoryRootItemIds.length != 1) {
			String pattern = Messages.getServerString(MORE_THAN_ONE_REPOSITORY_ROOT_ERROR);
    		throw new RuntimeException(pattern);
    	}
    	RepositoryRootHandle repoRootHandle = RepositoryFactory.eINSTANCE.createRepositoryRootHandle();
    	repoRootHandle.setItemId(repositoryRootItemIds[0]);
    	// The existing root is deleted before the replacement is imported below.
    	repositoryImportService.deleteItemInTxn(repoRootHandle); 
    	RepositoryRoot root = null ;
    	// Without preserveRootId a new root with a freshly generated id is built from selected
    	// fields. With it, the imported root keeps its id but loses its predecessor links.
    	if (!preserveRootId)
    	    root = cloneRoot((RepositoryRoot)item);
    	else {
    	    root = (RepositoryRoot) item ;
    	    removeAuditablePredecessor(root) ;
    	}
    	// In both cases the root is put in the public context and imported as a new current
    	// auditable.
    	root.setContextId(IContext.PUBLIC);
    	repositoryImportService.importNewAuditableCurrent(root);
    }
    /**
     * @param auditable
     */
    private void removeAuditablePredecessor(Auditable auditable) {
        // Returns early when neither link is set; otherwise the item is made mutable and each
        // non-null link is cleared.
        boolean needsFixing = auditable.getPredecessor() != null || auditable.getMergePredecessor() != null ;
        if (! needsFixing) {
            return ;            
        }
        auditable.setImmutable(false);
        if (auditable.getPredecessor() !=  null) {
            auditable.setPredecessor(null);
        }
        if (auditable.getMergePredecessor() !=  null) {
            auditable.setMergePredecessor(null);
        }
        
    }

    /**
     * @param item
     * @return
     */
    private RepositoryRoot cloneRoot(RepositoryRoot item) {
        // Copies name, mode, license state, state id and modified time. modifiedBy is set to the
        // admin contributor handle and the item id is regenerated; no other field of the imported
        // root carries over.
        RepositoryRoot root = RepositoryFactory.eINSTANCE.createRepositoryRoot();
    	root.setName(item.getName());
    	root.setMode(item.getMode());
    	root.setLicenseState(item.getLicenseState());
    	root.setStateId(item.getStateId());
    	root.setModified(item.getModified());
    	IContributorHandle admin = (IContributorHandle) IContributor.ITEM_TYPE.createItemHandle(Contributor.ADMIN_UUID, null);
    	root.setModifiedBy(admin);
    	root.setItemId(UUID.generate());
    	return root ;
    }

    /**
     * @param item
     * @param isCurrent
     * @param isDeferred 
     * @throws TeamRepositoryException 
     */
    protected void importModifiedItem(IItem item, boolean isCurrent, boolean isDeferred) throws TeamRepositoryException {
        ItemImportStatus itemStatus = null;
        // An item id that repeats the previous one gives ITEM_ALREADY_IMPORTED; every other id
        // gives ITEM_MAY_EXIST, whether or not the item is deferred.
        if (item.getItemId().equals(idOfLastImportedItem)) {
            itemStatus = ItemImportStatus.ITEM_ALREADY_IMPORTED;
        }
        else {
                itemStatus = ItemImportStatus.ITEM_MAY_EXIST;
        }        
        // Simple items are updated rather than imported. Current auditable states go through
        // importNewAuditableCurrent, which takes no status.
        if (item.isSimple()) {
            repositoryImportService.updateSimpleItem((SimpleItem)item);
        }
        else if (item.isAuditable()) {
            if (isCurrent) {
                repositoryImportService.importNewAuditableCurrent((Auditable)item);
            }
            else {
                repositoryImportService.importPreviousCurrent((Auditable)item, itemStatus);
            }
        }
        else if (item.isUnmanaged()) {
            repositoryImportService.importVersionable((UnmanagedItem)item, itemStatus);
        }
        idOfLastImportedItem = item.getItemId();
    }

    @Override
    protected void importDeferredItems(boolean preserveRootId, Map<String, String> migrationParameters) {
        try {
            //import simple items first, then auditables, then versionables.
            MigrationEventDispatcher.INSTANCE.fireBeginImportingDeferredItems();
            // Deferred items are imported package by package in the order sortPackages returns;
            // within a package, simple types go first, then auditables, then versionables.
            Collection<EPackage> ePackageList = getService(IComponentService.class).getComponentPackages();
            EPackage[] sortedPackages = sortPackages(ePackageList);
            for (EPackage ePackage : sortedPackages) {
                List<IItemType> auditableItemTypeList = new ArrayList<IItemType>();
                List<IItemType> versionableItemTypeList = new ArrayList<IItemType>();
                List<IItemType> simpleItemTypeList = new ArrayList<IItemType>();
                ReplicationUtil.INSTANCE.computeItemTypes(ePackage, auditableItemTypeList, versionableItemTypeList, simpleItemTypeList);
                importDeferredItemsForTypeList(simpleItemTypeList, preserveRootId, migrationParameters);
                importDeferredItemsForTypeList(auditableItemTypeList, preserveRootId, migrationParameters);
                importDeferredItemsForTypeList(versionableItemTypeList, preserveRootId, migrationParameters);                
            }     
        }
        catch (Exception exception) {
            // An exception while going through packages stops the remaining packages and is
            // reported; the end event fires in every case.
            MigrationEventDispatcher.INSTANCE.fireErrorProcessingItemTypesForDeferredImportEvent(exception);
        }
        finally {
            MigrationEventDispatcher.INSTANCE.fireEndImportingDeferredItems();
        }
        
    }
    
    private void importDeferredItemsForTypeList(List<IItemType> itemTypes, boolean preserveRootId, Map<String, String> migrationParameters) {
    	if (itemTypes == null || itemTypes.size() == 0) {
    		return ;
		}
    	// Database statistics are refreshed once for each non-empty list, before its types are
    	// imported.
    	this.updateDatabaseStats();
    	for (IItemType itemType : itemTypes) {
    		importDeferredItemsForType(itemType, preserveRootId, migrationParameters);
    	}
    	
    }
    /**
     * @param itemType
     */
    private void  importDeferredItemsForType(IItemType itemType, boolean preserveRootId, Map<String, String> migrationParameters) {
        
        //first retrieve the deferredItems for the itemType
        IItemHandle [] deferredItems = (IItemHandle[]) null ;
    	try {
	        // A failed lookup is reported and skips this type. An empty result also skips it, so
	        // no begin or end event fires for the type.
	        deferredItems = internalMigrationDataStore.fetchDeferredItemsForType(itemType);
	        if (deferredItems == null || deferredItems.length == 0) {
	            return ;
	        }
	    }
	    catch (Exception exception) {
	        MigrationEventDispatcher.INSTANCE.fireErrorProcessingDeferredItems(exception);
	        return;
	    }
        MigrationEventDispatcher.INSTANCE.fireBeginImportingDeferredItemsForItemType(itemType.getName());
        try {
	        for (IItemHandle deferredItemHandle : deferredItems) {
	            // Each deferred item handles its own errors, so one failing item does not stop the
	            // rest of the type.
	            importDeferredItemStates(deferredItemHandle, preserveRootId, migrationParameters);
	        }
        }
        finally {
        MigrationEventDispatcher.INSTANCE.fireEndImportingDeferredItemsForItemType(itemType.getName());
        }
    }
    /**
     * @param deferredItemHandle 
     */
    private void importDeferredItemStates(IItemHandle deferredItemHandle, boolean preserveRootId, Map<String, String> migrationParameters) {
        try {
            // Items recorded as deleted in the migration data store are skipped; full offline
            // imports skip this check.
            if (isDeferredItemDeleted(deferredItemHandle)) {
                //item was deleted : skip the import
                return;
            }
        }
        catch (Exception exception) {
            MigrationEventDispatcher.INSTANCE.fireErrorProcessingDeferredItems(exception);
            return;
        }
        
		IItemHandle [] deferredItemStates = (IItemHandle[]) null ;
    	try {
	        deferredItemStates = internalMigrationDataStore.fetchDeferredItemStates(deferredItemHandle);
	        if (deferredItemStates == null || deferredItemStates.length == 0) {
	            return ;
	        }
	    }
	    catch (Exception exception) {
	        MigrationEventDispatcher.INSTANCE.fireErrorProcessingDeferredItems(exception);
	        return;
	    }
	    // States are imported in the order the store returns them. A failing state is reported and
	    // the remaining states still run.
	    for (IItemHandle deferredItemState : deferredItemStates) {
            try {
	            importDeferredItemState(deferredItemState, preserveRootId, migrationParameters);
            }
            catch (Exception exception) {
                MigrationEventDispatcher.INSTANCE.fireErrorImportingDeferredItem(constructItemInfo(deferredItemState), exception);
            }
	    }
    }
    /**
     * Imports the item that corresponds to the item handle
     * 
     * @param itemHandle  - itemHandle to retrieve deferred ExportedItem from the database 
     * @throws TeamRepositoryException  - on db access error
     */
    public void importDeferredItemState(IItemHandle itemHandle, boolean preserveRootId, Map<String, String> migrationParameters)
            throws TeamRepositoryException {
        ExportedItem exportedItem = internalMigrationDataStore.fetchDeferredItemState(itemHandle);
        // isCurrent defaults to true and is read from the wrapper only for auditables; a wrapper
        // with a null item imports nothing.
        boolean isCurrent = true;
        IItem item = (IItem)exportedItem.getItem();
        if (item != null) {
            
            replaceContributorReferenceWithItsPrimaryIdentity(item, migrationParameters);
            
            if (item.isAuditable()) {
            	isCurrent = ((ExportedAuditable)exportedItem).isCurrent();
            }
            IUnknownProperties unknownProperties = internalMigrationDataStore.fetchDeferredUnknownProperties(itemHandle);
            //complete any deferred contents
            internalMigrationDataStore.readDeferredItemContents(item);
           	IItem itemToSave = getDispatcher().preDeferredSave(item, isCurrent, unknownProperties, preserveRootId);
            if (itemToSave != null) {
                // isDeferred is true here, so in an initial import a new item id is saved as
                // ITEM_MAY_EXIST rather than new.
                importItem(itemToSave, isCurrent, constructItemInfo(itemToSave), true, preserveRootId, migrationParameters);
            }
        }

    }

    /**
     * @param itemHandle
     * @return
     */
    protected boolean isDeferredItemDeleted(IItemHandle itemHandle) throws TeamRepositoryException {
        // Same rule as itemAlreadyDeleted, for handles that come from the deferred store.
        if (getPhase().isFullOfflineImport()) {
            return false;
        }
        return migrationDataStore.isItemDeleted(itemHandle.getItemId());
    }

    @Override
    protected void importRawData(TarInputStream tarInputStream, String tarEntryName) {
        try {
            // Example: the entry name a/comp/file.bin gives component id comp and file name file,
            // the part between the second slash and the last dot. The name needs a second slash
            // and a later dot; otherwise substring throws and the error is reported.
            int index = tarEntryName.indexOf("/"); //$NON-NLS-1$
            String componentIdAndFileName = tarEntryName.substring(index + 1);
            int endComponentIndex = componentIdAndFileName.indexOf("/"); //$NON-NLS-1$
            String componentId = componentIdAndFileName.substring(0, endComponentIndex);
            int extensionIndex = componentIdAndFileName.lastIndexOf("."); //$NON-NLS-1$
            String fileName = componentIdAndFileName.substring(endComponentIndex + 1, extensionIndex);
            // The entry bytes are gunzipped, matching the gzip stream that exportRawData writes,
            // and passed to the dispatcher together with the component id and file name.
            InputStream inputStream = getInputStreamForRawData(tarInputStream);
            getDispatcher().importData(componentId, fileName, inputStream);
        }
        catch (Exception exception) {
            MigrationEventDispatcher.INSTANCE.fireErrorImportingRawData(exception);
        }       
    }
    /**
     * @param tarInputStream
     * @return
     * @throws IOException 
     */
    private InputStream getInputStreamForRawData(TarInputStream tarInputStream) throws IOException {
        return new GZIPInputStream(new BufferedInputStream(tarInputStream, 8192));        
    }
    
    /**
     * @param itemHandle
     * @return
     */
    private IDynamicItemHandle constructItemInfo(IItemHandle itemHandle) {
        // Builds a dynamic handle from the type's namespace, the type name and the item id string
        // for event and error reporting; the last argument is passed as null.
        String nsURI = itemHandle.getItemType().getNamespaceURI();
        String typeName = itemHandle.getItemType().getName();
        String itemId = itemHandle.getItemId().getUuidValue();
        return BlackboardFactory.eINSTANCE.createDynamicItemHandle(nsURI, typeName, itemId, null);
    }
    /**
     * @param exportedItem
     */
    @SuppressWarnings("unchecked")
    protected void completeItem(ExportedItem exportedItem) {
        if (exportedItem == null)
            return ;
        EObject eObject = exportedItem.getItem() ;
        if (eObject == null) 
            return ;
        // Walks every feature of the item's class, including inherited ones, so features the XML
        // did not contain get explicit values before the item is checked and saved.
        List<EStructuralFeature> structuralFeatures = eObject.eClass().getEAllStructuralFeatures() ;
        for (EStructuralFeature structuralFeature : structuralFeatures) {
            setDefaultValue(eObject, structuralFeature) ;
        }
    }
    /**
     * @param eObject
     * @param feature
     */
    @SuppressWarnings("unchecked")
    private void setDefaultValue(EObject eObject, EStructuralFeature feature) {
        // Features already set are left alone. Many-valued features get an empty list, and
        // single-valued features get their model default.
        if (!eObject.eIsSet(feature)) {
            if (feature.isMany()) {
                eObject.eSet(feature, Collections.EMPTY_LIST);
            }
            else {
                eObject.eSet(feature, feature.getDefaultValue());
            }
        }
    }
	
	private IContributorIdentityMappingService getContributorIdentityMappingService() {
		// Looked up on each call; getContributorMigrationHelper calls it only once, when it builds
		// the helper.
		return getService(IContributorIdentityMappingService.class);
	}
} // MigrationService
