/*
 * Loads, resolves, queries, saves and deletes system definition items held in the repository, for
 * callers on the server. Fetched definitions can be "completed": handles they reference
 * (contributors, project areas, packaging items and details, FMID items, data sets, functions) are
 * swapped for full items, at the states recorded in the definition when history is being rebuilt.
 * Most fetch, query and save paths first pass handles through the mapping service, which can
 * overwrite a handle's item id in place with a mapped one. Queries by type, project area and usage
 * come from the first registered helper that builds one. Saves run in a transaction, go through
 * every helper's validation, and are executed as a process operation on the project area, as are
 * deletes. Service references are only set between activate and deactivate, so the public methods
 * need an active service.
 */
package com.ibm.team.enterprise.internal.systemdefinition.service;

import com.ibm.team.build.internal.service.QueryHelper;
import com.ibm.team.enterprise.common.EnterpriseLog;
import com.ibm.team.enterprise.internal.systemdefinition.service.nls.Messages;
import com.ibm.team.enterprise.services.common.utils.Utils;
import com.ibm.team.enterprise.systemdefinition.common.EnterpriseProcessConstantsResolver;
import com.ibm.team.enterprise.systemdefinition.common.IGetStringCommand;
import com.ibm.team.enterprise.systemdefinition.common.ISystemDefinitionModelService;
import com.ibm.team.enterprise.systemdefinition.common.dto.ChangeLogDTO;
import com.ibm.team.enterprise.systemdefinition.common.internal.model.DataSetDefinitionHandle;
import com.ibm.team.enterprise.systemdefinition.common.internal.model.FmidItemDefinition;
import com.ibm.team.enterprise.systemdefinition.common.internal.model.FmidItemDefinitionHandle;
import com.ibm.team.enterprise.systemdefinition.common.internal.model.FunctionDefinition;
import com.ibm.team.enterprise.systemdefinition.common.internal.model.LanguageDefinition;
import com.ibm.team.enterprise.systemdefinition.common.internal.model.PackagingDetailDefinition;
import com.ibm.team.enterprise.systemdefinition.common.internal.model.PackagingDetailDefinitionHandle;
import com.ibm.team.enterprise.systemdefinition.common.internal.model.PackagingItemDefinition;
import com.ibm.team.enterprise.systemdefinition.common.internal.model.PackagingItemDefinitionHandle;
import com.ibm.team.enterprise.systemdefinition.common.internal.model.ResourceDefinition;
import com.ibm.team.enterprise.systemdefinition.common.internal.model.SearchPath;
import com.ibm.team.enterprise.systemdefinition.common.internal.model.Translator;
import com.ibm.team.enterprise.systemdefinition.common.internal.model.VersionDefinition;
import com.ibm.team.enterprise.systemdefinition.common.internal.model.ZosLanguageDefinition;
import com.ibm.team.enterprise.systemdefinition.common.internal.model.ZosTranslator;
import com.ibm.team.enterprise.systemdefinition.common.mapping.ISystemDefinitionMappingService;
import com.ibm.team.enterprise.systemdefinition.common.model.IDataSetDefinition;
import com.ibm.team.enterprise.systemdefinition.common.model.IFunctionDefinition;
import com.ibm.team.enterprise.systemdefinition.common.model.ILanguageDefinition;
import com.ibm.team.enterprise.systemdefinition.common.model.IPackagingItemDefinition;
import com.ibm.team.enterprise.systemdefinition.common.model.IResourceDefinition;
import com.ibm.team.enterprise.systemdefinition.common.model.ISearchPath;
import com.ibm.team.enterprise.systemdefinition.common.model.ISystemDefinition;
import com.ibm.team.enterprise.systemdefinition.common.model.ISystemDefinitionHandle;
import com.ibm.team.enterprise.systemdefinition.common.model.ITranslator;
import com.ibm.team.enterprise.systemdefinition.common.model.IVersionDefinition;
import com.ibm.team.enterprise.systemdefinition.common.model.IZosLanguageDefinition;
import com.ibm.team.enterprise.systemdefinition.common.model.IZosTranslator;
import com.ibm.team.enterprise.systemdefinition.common.model.query.BaseLanguageDefinitionQueryModel;
import com.ibm.team.enterprise.systemdefinition.common.model.query.BaseZosLanguageDefinitionQueryModel;
import com.ibm.team.enterprise.systemdefinition.common.util.ChangeLogUtil;
import com.ibm.team.enterprise.systemdefinition.common.util.SystemDefinitionUtil;
import com.ibm.team.enterprise.systemdefinition.service.helper.ISystemDefinitionServiceHelper;
import com.ibm.team.enterprise.systemdefinition.service.helper.SystemDefinitionServiceHelperRegistry;
import com.ibm.team.foundation.common.internal.util.Dates;
import com.ibm.team.process.common.IBehaviorConfiguration;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.advice.AdvisableOperation;
import com.ibm.team.process.common.advice.IOperationReport;
import com.ibm.team.process.common.advice.ProjectOperation;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.process.service.IServerProcess;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.querypath.StringField;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.model.ItemHandle;
import com.ibm.team.repository.common.model.impl.ItemHandleImpl;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.ast.IBooleanField;
import com.ibm.team.repository.common.query.ast.IDynamicItemQueryModel;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.query.ast.IStringField;
import com.ibm.team.repository.common.query.ast.IUUIDField;
import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.ITransactionService;
import com.ibm.team.rtc.common.service.util.RepositoryItemUtil;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.osgi.util.NLS;

/**
 * Subclassing AbstractService gives this class getService, boolean configuration properties and
 * the requesting-client version checks used by the mapping logic.
 */
public class SystemDefinitionModelService extends AbstractService implements ISystemDefinitionModelService {

    /**
     * Public and static, so one logger is shared by every instance of this service and may be used
     * by other classes.
     */
    public static EnterpriseLog logger = new EnterpriseLog(SystemDefinitionModelService.class);

    /**
     * The registry is static and therefore shared by all instances. It is started in activate and
     * stopped in deactivate, and query building and validation both iterate its helpers in the
     * order it returns them.
     */
    private static final SystemDefinitionServiceHelperRegistry fHelperRegistry = new SystemDefinitionServiceHelperRegistry();

    /**
     * Both references are assigned in activate and reset to null in deactivate; completion code
     * reads them directly, so calling it while the service is inactive fails.
     */
    private IRepositoryItemService fItemService;
    private ISystemDefinitionMappingService fSysDefsMappingService;

    /**
     * The order matters: type-unknown and name lookups try these types one after another and
     * return the first hit. A name that exists both as a language definition and as a translator
     * therefore resolves to the language definition.
     */
    private static final IItemType[] DEFS_QUERY_TYPES = { ILanguageDefinition.ITEM_TYPE, ITranslator.ITEM_TYPE,
            IResourceDefinition.ITEM_TYPE, ISearchPath.ITEM_TYPE, IFunctionDefinition.ITEM_TYPE,
            IVersionDefinition.ITEM_TYPE };

    @Override
    protected void activate() {
        super.activate();

        // The helper registry is started before the service references are looked up, so helpers
        // are available as soon as activation returns.
        fHelperRegistry.start();

        fItemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
        fSysDefsMappingService = (ISystemDefinitionMappingService) getService(ISystemDefinitionMappingService.class);

    }

    @Override
    protected void deactivate() {
        super.deactivate();

        // Stopping the shared registry here also affects any other live instance of this class,
        // because the field is static.
        fHelperRegistry.stop();

        fItemService = null;
        fSysDefsMappingService = null;

    }

    /**
     * References are resolved to their current items, not to the states recorded in the
     * definition.
     */
    private void completeDefinition(ISystemDefinition definition) throws TeamRepositoryException {
        completeDefinition(definition, false);
    }

    /**
     * Works in place on the given item: it is unprotected, its references are replaced according
     * to its type, and it is protected again at the end. The function check uses isExactType,
     * while the language, resource, search path and translator branches use isTypeOf; the nested
     * zOS checks only run when that outer isTypeOf test admits the zOS subtype. With fetchState
     * true, packaging items and FMID items are loaded at the state ids stored in the definition's
     * state maps. Only function, language and version definitions are marked fully resolved.
     */
    private void completeDefinition(ISystemDefinition definition, boolean fetchState) throws TeamRepositoryException {

        // The setters below would be rejected on a protected item, so protection is lifted first
        // and restored by the protect call at the end.
        ItemUtil.unprotect((ItemHandle) definition);

        IItemType type = definition.getItemType();

        if (SystemDefinitionUtil.isExactType(type, IFunctionDefinition.ITEM_TYPE)) {
            // The definition is a function definition
            FunctionDefinition function = (FunctionDefinition) definition;

            // Resolve the modifiedBy contributor
            if (function.getModifiedBy() != null) {
                function.setModifiedBy((IContributor) fItemService.fetchItem(function.getModifiedBy(),
                        IRepositoryItemService.COMPLETE));
            }

            // Resolve the projectArea
            if (function.getProjectArea() != null) {
                function.setProjectArea((IProjectArea) fItemService.fetchItem(function.getProjectArea(),
                        IRepositoryItemService.COMPLETE));
            }

            function.setFullyResolved(true);
        } else if (SystemDefinitionUtil.isTypeOf(type, ILanguageDefinition.ITEM_TYPE)) {
            // The definition is a language definition
            LanguageDefinition language = (LanguageDefinition) definition;

            // Resolve the modifiedBy contributor
            if (language.getModifiedBy() != null) {
                language.setModifiedBy((IContributor) fItemService.fetchItem(language.getModifiedBy(),
                        IRepositoryItemService.COMPLETE));
            }

            // Resolve the projectArea
            if (language.getProjectArea() != null) {
                language.setProjectArea((IProjectArea) fItemService.fetchItem(language.getProjectArea(),
                        IRepositoryItemService.COMPLETE));
            }

            if (SystemDefinitionUtil.isExactType(type, IZosLanguageDefinition.ITEM_TYPE)) {
                // The definition is a zOs language definition
                ZosLanguageDefinition zosLanguage = (ZosLanguageDefinition) language;

                // Resolve the smpePackaging
                if (zosLanguage.hasSmpePackaging()) {
                    // The packaging item's recorded state id is only used when fetchState is true;
                    // otherwise the current packaging item is loaded.
                    zosLanguage.setSmpePackaging(completePackagingItem(
                            (PackagingItemDefinitionHandle) zosLanguage.getSmpePackaging(),
                            zosLanguage.getSmpePackagingState(), fetchState));
                    // completePackagingItem flags the packaging item when one of its details could
                    // not be loaded and was dropped, and that flag is carried up to the language
                    // so the caller knows the definition has to be saved.
                    if (((PackagingItemDefinition) zosLanguage.getSmpePackaging()).isSaveRequired()) {
                        zosLanguage.setSaveRequired(true);
                    }
                }
            }

            language.setFullyResolved(true);
        } else if (SystemDefinitionUtil.isTypeOf(type, IResourceDefinition.ITEM_TYPE)) {
            // The definition is a resource definition
            ResourceDefinition resDef = (ResourceDefinition) definition;

            // Resolve the modifiedBy contributor
            if (resDef.getModifiedBy() != null) {
                resDef.setModifiedBy((IContributor) fItemService.fetchItem(resDef.getModifiedBy(),
                        IRepositoryItemService.COMPLETE));
            }

            // Resolve the projectArea
            if (resDef.getProjectArea() != null) {
                resDef.setProjectArea((IProjectArea) fItemService.fetchItem(resDef.getProjectArea(),
                        IRepositoryItemService.COMPLETE));
            }
        } else if (SystemDefinitionUtil.isTypeOf(type, ISearchPath.ITEM_TYPE)) {
            // The definition is a search path
            SearchPath spath = (SearchPath) definition;

            // Resolve the modifiedBy contributor
            if (spath.getModifiedBy() != null) {
                spath.setModifiedBy((IContributor) fItemService.fetchItem(spath.getModifiedBy(),
                        IRepositoryItemService.COMPLETE));
            }

            // Resolve the projectArea
            if (spath.getProjectArea() != null) {
                spath.setProjectArea((IProjectArea) fItemService.fetchItem(spath.getProjectArea(),
                        IRepositoryItemService.COMPLETE));
            }
        } else if (SystemDefinitionUtil.isTypeOf(type, ITranslator.ITEM_TYPE)) {
            // The definition is a translator
            Translator translator = (Translator) definition;

            // Resolve the modifiedBy contributor
            if (translator.getModifiedBy() != null) {
                translator.setModifiedBy((IContributor) fItemService.fetchItem(translator.getModifiedBy(),
                        IRepositoryItemService.COMPLETE));
            }

            // Resolve the projectArea
            if (translator.getProjectArea() != null) {
                translator.setProjectArea((IProjectArea) fItemService.fetchItem(translator.getProjectArea(),
                        IRepositoryItemService.COMPLETE));
            }

            if (SystemDefinitionUtil.isExactType(type, IZosTranslator.ITEM_TYPE)) {
                // The definition is a Z/OS translator
                ZosTranslator ztranslator = (ZosTranslator) definition;

                // Resolve the dataSetDefinition
                if (ztranslator.getDataSetDefinition() != null) {
                    // Going through fetchDefinition means the data set handle is mapped before it
                    // is fetched, unlike the direct item-service fetches elsewhere in this method.
                    ztranslator.setDataSetDefinition((IDataSetDefinition) fetchDefinition(
                            ztranslator.getDataSetDefinition(), null));
                }
            }
        } else if (SystemDefinitionUtil.isExactType(type, IVersionDefinition.ITEM_TYPE)) {
            // the definition is a version definition
            VersionDefinition version = (VersionDefinition) definition;

            // Resolve the modifiedBy contributor
            if (version.getModifiedBy() != null) {
                version.setModifiedBy((IContributor) fItemService.fetchItem(version.getModifiedBy(),
                        IRepositoryItemService.COMPLETE));
            }

            // Resolve the projectArea
            if (version.getProjectArea() != null) {
                version.setProjectArea((IProjectArea) fItemService.fetchItem(version.getProjectArea(),
                        IRepositoryItemService.COMPLETE));
            }

            // Resolve the baseFunction
            if (version.getBaseFunction() != null) {
                // The base and default functions are fetched with mapping and all properties, but
                // are not completed themselves, so their own references stay as handles.
                version.setBaseFunction((IFunctionDefinition) fetchDefinition(version.getBaseFunction(), null));
            }

            // Resolve the defaultFunction
            if (version.getDefaultFunction() != null) {
                version.setDefaultFunction((IFunctionDefinition) fetchDefinition(version.getDefaultFunction(), null));
            }

            // Resolve the levelCreatedBy contributor
            if (version.getLevelCreatedBy() != null) {
                version.setLevelCreatedBy((IContributor) fItemService.fetchItem(version.getLevelCreatedBy(),
                        IRepositoryItemService.COMPLETE));
            }

            // Resolve the fmidItemDefinitions
            if (version.getFmidItemDefinitions() != null && !version.getFmidItemDefinitions().isEmpty()) {
                // This variable aliases the live feature list, not a copy. After the clear and
                // addAll below it holds the completed FMID items, so the base FMID loop further
                // down compares against and assigns the completed items.
                List<FmidItemDefinitionHandle> fmidItemHandles = version.getFmidItemDefinitions();
                List<FmidItemDefinition> fmidItems = new ArrayList<FmidItemDefinition>(fmidItemHandles.size());
                for (FmidItemDefinitionHandle fmidItemHandle : fmidItemHandles) {
                    // The state map is keyed by the item id's string form. A missing key gives a
                    // null state id, which makes completeFmid fall back to the current item or the
                    // handle's own state.
                    UUID fmidItemStateId = (UUID) version.getFmidItemStates().get(fmidItemHandle.getItemId().getUuidValue());
                    FmidItemDefinition fmidItem = completeFmid(fmidItemHandle, fmidItemStateId, fetchState);
                    if (fmidItem != null) {
                        fmidItems.add(fmidItem);
                    } else {
                        // An FMID item that could not be completed is left out of the rebuilt
                        // list, and the version is flagged so the shortened list gets saved.
                        version.setSaveRequired(true);
                    }
                }
                // Rebuilding the list keeps the original order of the FMID items that were
                // completed.
                version.getFmidItemDefinitions().clear();
                version.getFmidItemDefinitions().addAll(fmidItems);

                // point baseFmid to the appropriate fetched fmid
                for (FmidItemDefinitionHandle fmidItemHandle : fmidItemHandles) {
                    // Because fmidItemHandles now holds the completed items, a match replaces the
                    // base FMID reference with the full item that carries the same item id.
                    if (version.getBaseFmid() != null && version.getBaseFmid().sameItemId(fmidItemHandle)) {
                        version.setBaseFmid(fmidItemHandle);
                    }
                }
            }

            version.setFullyResolved(true);
        }

        definition.protect();
    }

    /**
     * Picks the source of the FMID item, then resolves its references in place. With fetchState
     * and a state id, that exact state is fetched. In every other case the handle itself is used
     * when it already holds full state, otherwise the current item is fetched. For example
     * fetchState false with a handle-only reference fetches the current item. Fetch failures
     * propagate to the caller. The item's protection is remembered and restored so the caller sees
     * the same protection it passed in.
     */
    private FmidItemDefinition completeFmid(FmidItemDefinitionHandle fmidItemHandle, UUID stateId, boolean fetchState)
            throws TeamRepositoryException {
        FmidItemDefinition fmidItem = null;

        if (fetchState) {
            if (stateId == null) {
                if (fmidItemHandle.hasFullState()) {
                    // The handle object is reused as the item, so the reference resolution below
                    // changes the same object the version holds.
                    fmidItem = (FmidItemDefinition) fmidItemHandle;
                } else {
                    fmidItem = (FmidItemDefinition) fItemService.fetchItem(fmidItemHandle,
                            IRepositoryItemService.COMPLETE);
                }
            } else {
                // A handle built from the item id plus the recorded state id addresses that
                // historical state rather than the current one.
                fmidItem = (FmidItemDefinition) fItemService.fetchState(
                        (FmidItemDefinitionHandle) FmidItemDefinition.ITEM_TYPE.createItemHandle(
                                fmidItemHandle.getItemId(), stateId), IRepositoryItemService.COMPLETE);
            }
        } else {
            if (fmidItemHandle.hasFullState()) {
                fmidItem = (FmidItemDefinition) fmidItemHandle;
            } else {
                fmidItem = (FmidItemDefinition) fItemService.fetchItem(fmidItemHandle, IRepositoryItemService.COMPLETE);
            }
        }

        if (fmidItem != null) {
            boolean protectItem = false;
            if (ItemUtil.isProtected(fmidItem)) {
                ItemUtil.unprotect(fmidItem);
                protectItem = true;
            }

            // Resolve the modifiedBy contributor
            if (fmidItem.getModifiedBy() != null) {
                fmidItem.setModifiedBy((IContributor) fItemService.fetchItem(fmidItem.getModifiedBy(),
                        IRepositoryItemService.COMPLETE));
            }

            // Resolve the projectArea
            if (fmidItem.getProjectArea() != null) {
                fmidItem.setProjectArea((IProjectArea) fItemService.fetchItem(fmidItem.getProjectArea(),
                        IRepositoryItemService.COMPLETE));
            }

            // Resolve the function
            if (fmidItem.getFunction() != null) {
                // The function and data set references are fetched straight from the item service,
                // without passing through the mapping service.
                fmidItem.setFunction((IFunctionDefinition) fItemService.fetchItem(fmidItem.getFunction(),
                    IRepositoryItemService.COMPLETE));
            }

            // Resolve the jclinDistlib
            if (fmidItem.getJclinDistlib() != null) {
                fmidItem.setJclinDistlib((IDataSetDefinition) fItemService.fetchItem(fmidItem.getJclinDistlib(),
                    IRepositoryItemService.COMPLETE));
            }

            // Resolve the jclinLocation
            if (fmidItem.getJclinLocation() != null) {
                fmidItem.setJclinLocation((IDataSetDefinition) fItemService.fetchItem(fmidItem.getJclinLocation(),
                    IRepositoryItemService.COMPLETE));
            }

            // Resolve the mcscpyrtLocation
            if (fmidItem.getMcscpyrtLocation() != null) {
                fmidItem.setMcscpyrtLocation((IDataSetDefinition) fItemService.fetchItem(fmidItem.getMcscpyrtLocation(),
                    IRepositoryItemService.COMPLETE));
            }

            // Resolve the relfiles
            if (fmidItem.getRelfiles() != null && !fmidItem.getRelfiles().isEmpty()) {
                // The toArray into a DataSetDefinitionHandle array requires every relfile entry to
                // be of that type. Fetched items are written back by index, so this relies on the
                // returned array lining up with the handle array.
                IItem[] items = Utils.getItemsFromRepository(
                        fItemService,
                        (IItemHandle[]) fmidItem.getRelfiles().toArray(
                                new DataSetDefinitionHandle[0]), IRepositoryItemService.COMPLETE);
                for (int i = 0; i < items.length; i++) {
                    IResourceDefinition resourceDefinition = (IResourceDefinition) items[i];
                    fmidItem.getRelfiles().set(i, resourceDefinition);
                }
            }

            // Set only after every reference above has been replaced, and before protection is
            // restored.
            fmidItem.setFullyResolved(true);

            if (protectItem) {
                fmidItem.protect();
            }
        }

        return fmidItem;
    }

    /**
     * Follows the same fetch rules as completeFmid, but a failure during the initial fetch is
     * logged and the method returns null, so the packaging item drops that detail instead of
     * failing. Exceptions thrown while resolving the detail's own references are still passed to
     * the caller.
     */
    private PackagingDetailDefinition completePackagingDetail(
            PackagingDetailDefinitionHandle packagingDetailHandle,
            UUID stateId,
            boolean fetchState) throws TeamRepositoryException {
        PackagingDetailDefinition packagingDetail = null;


        try {
            if (fetchState) {
                if (stateId == null) {
                    if (packagingDetailHandle.hasFullState()) {
                        packagingDetail = (PackagingDetailDefinition) packagingDetailHandle;
                    } else {
                        packagingDetail = (PackagingDetailDefinition) fItemService.fetchItem(packagingDetailHandle,
                                IRepositoryItemService.COMPLETE);
                    }
                } else {
                    packagingDetail = (PackagingDetailDefinition) fItemService.fetchState(
                            (PackagingDetailDefinitionHandle) PackagingDetailDefinition.ITEM_TYPE.createItemHandle(
                                    packagingDetailHandle.getItemId(), stateId), IRepositoryItemService.COMPLETE);
                }
            } else {
                if (packagingDetailHandle.hasFullState()) {
                    packagingDetail = (PackagingDetailDefinition) packagingDetailHandle;
                } else {
                    packagingDetail = (PackagingDetailDefinition) fItemService.fetchItem(packagingDetailHandle,
                            IRepositoryItemService.COMPLETE);
                }
            }
        } catch (TeamRepositoryException e) {
            // The exception is swallowed here; packagingDetail stays null and the caller treats
            // the detail as missing.
            logger.error(e);
        }

        if (packagingDetail != null) {
            boolean protectItem = false;
            // Protection is lifted only when present and restored afterwards, so a detail that
            // came in unprotected is returned unprotected.
            if (ItemUtil.isProtected(packagingDetail)) {
                ItemUtil.unprotect(packagingDetail);
                protectItem = true;
            }

            // Resolve the modifiedBy contributor
            if (packagingDetail.getModifiedBy() != null) {
                packagingDetail.setModifiedBy((IContributor) fItemService.fetchItem(packagingDetail.getModifiedBy(),
                        IRepositoryItemService.COMPLETE));
            }

            // Resolve the projectArea
            if (packagingDetail.getProjectArea() != null) {
                packagingDetail.setProjectArea((IProjectArea) fItemService.fetchItem(packagingDetail.getProjectArea(),
                        IRepositoryItemService.COMPLETE));
            }

            // Resolve the distlib
            if (packagingDetail.getDistlib() != null) {
                packagingDetail.setDistlib((IDataSetDefinition) fItemService.fetchItem(packagingDetail.getDistlib(),
                        IRepositoryItemService.COMPLETE));
            }

            // Resolve the fmidoverride
            if (packagingDetail.getFmidoverride() != null) {
                packagingDetail.setFmidoverride((IFunctionDefinition) fItemService.fetchItem(
                        packagingDetail.getFmidoverride(), IRepositoryItemService.COMPLETE));
            }

            // Resolve the location
            if (packagingDetail.getLocation() != null) {
                packagingDetail.setLocation((IDataSetDefinition) fItemService.fetchItem(packagingDetail.getLocation(),
                        IRepositoryItemService.COMPLETE));
            }

            // Resolve the syslib
            if (packagingDetail.getSyslib() != null) {
                packagingDetail.setSyslib((IDataSetDefinition) fItemService.fetchItem(packagingDetail.getSyslib(),
                        IRepositoryItemService.COMPLETE));
            }

            if (protectItem) {
                packagingDetail.protect();
            }
        }

        return packagingDetail;
    }

    /**
     * Uses the same fetch rules as completeFmid, with fetch failures passed to the caller. After
     * resolving its direct references, each packaging detail is completed with the state id
     * recorded for it, using the same fetchState flag.
     */
    private PackagingItemDefinition completePackagingItem(PackagingItemDefinitionHandle packagingItemHandle,
            UUID stateId, boolean fetchState) throws TeamRepositoryException {
        PackagingItemDefinition packagingItem = null;


        if (fetchState) {
            if (stateId == null) {
                if (packagingItemHandle.hasFullState()) {
                    packagingItem = (PackagingItemDefinition) packagingItemHandle;
                } else {
                    packagingItem = (PackagingItemDefinition) fItemService.fetchItem(packagingItemHandle,
                            IRepositoryItemService.COMPLETE);
                }
            } else {
                packagingItem = (PackagingItemDefinition) fItemService.fetchState(
                        (PackagingItemDefinitionHandle) PackagingItemDefinition.ITEM_TYPE.createItemHandle(
                                packagingItemHandle.getItemId(), stateId), IRepositoryItemService.COMPLETE);
            }
        } else {
            if (packagingItemHandle.hasFullState()) {
                packagingItem = (PackagingItemDefinition) packagingItemHandle;
            } else {
                packagingItem = (PackagingItemDefinition) fItemService.fetchItem(packagingItemHandle,
                        IRepositoryItemService.COMPLETE);
            }
        }

        if (packagingItem != null) {
            boolean protectItem = false;
            if (ItemUtil.isProtected(packagingItem)) {
                ItemUtil.unprotect(packagingItem);
                protectItem = true;
            }

            // Resolve the modifiedBy contributor
            if (packagingItem.getModifiedBy() != null) {
                packagingItem.setModifiedBy((IContributor) fItemService.fetchItem(packagingItem.getModifiedBy(),
                        IRepositoryItemService.COMPLETE));
            }

            // Resolve the projectArea
            if (packagingItem.getProjectArea() != null) {
                packagingItem.setProjectArea((IProjectArea) fItemService.fetchItem(packagingItem.getProjectArea(),
                        IRepositoryItemService.COMPLETE));
            }

            // Resolve the fmid
            if (packagingItem.getFmid() != null) {
                packagingItem.setFmid((IFunctionDefinition) fItemService.fetchItem(packagingItem.getFmid(),
                        IRepositoryItemService.COMPLETE));
            }

            // Resolve the packagingDetails
            if (packagingItem.getPackagingDetails() != null) {
                // Aliases the live feature list; after the clear and addAll below it contains the
                // completed details in their original order, minus any detail that could not be
                // loaded.
                List<PackagingDetailDefinitionHandle> packagingDetailHandles = packagingItem.getPackagingDetails();
                List<PackagingDetailDefinition> packagingDetails = new ArrayList<PackagingDetailDefinition>(
                        packagingDetailHandles.size());
                for (PackagingDetailDefinitionHandle packagingDetailHandle : packagingDetailHandles) {
                    // Keyed by the detail's item id string; without an entry the state id is null
                    // and the detail is loaded at its current state.
                    UUID packagingDetailStateId = (UUID) packagingItem.getPackagingDetailStates().get(
                            packagingDetailHandle.getItemId().getUuidValue());
                    PackagingDetailDefinition packagingDetail = completePackagingDetail(packagingDetailHandle,
                            packagingDetailStateId, fetchState);
                    if (packagingDetail != null) {
                        packagingDetails.add(packagingDetail);
                    } else {
                        // The flag is read by completeDefinition and copied onto the owning zOS
                        // language definition.
                        packagingItem.setSaveRequired(true);
                    }
                }
                packagingItem.getPackagingDetails().clear();
                packagingItem.getPackagingDetails().addAll(packagingDetails);
            }

            if (protectItem) {
                packagingItem.protect();
            }
        }

        return packagingItem;
    }


    @Override
    public ChangeLogDTO[] computeHistory(ISystemDefinitionHandle handle) throws TeamRepositoryException {
        // A null from id starts at the oldest state, and the creation entry is kept.
        return computePartialHistory(handle, null, true);
    }

    /**
     * Walks the states from oldest to newest and diffs each one against the last state that
     * produced a change. For states A, B and C where B matches A: A is diffed against null and
     * gives the creation entry, B against A gives nothing and is skipped with A still the
     * predecessor, and C is then diffed against A. A null handle returns null, while an unknown
     * from state returns an empty array.
     */
    private ChangeLogDTO[] computePartialHistory(ISystemDefinitionHandle systemDefinitionHandle,
            UUID from, boolean includeCreation) throws TeamRepositoryException {
        if (systemDefinitionHandle == null) {
            return null;
        }
        List<ISystemDefinition> states = fetchAllStatesSorted(systemDefinitionHandle, from);
        List<ChangeLogDTO> historyLog = new ArrayList<ChangeLogDTO>(states.size());

        ISystemDefinition predecessorState = null;
        for (ISystemDefinition state : states) {

            // Resolve the referenced items of functions, levels and zOS languages against their recorded states
            if (state instanceof IFunctionDefinition) {
                // Only function, version and zOS language states are completed, with fetchState
                // true so their referenced packaging and FMID items appear as they were recorded
                // at that state.
                completeDefinition(state, true);
            } else if (state instanceof IVersionDefinition) {
                completeDefinition(state, true);
            } else if (state instanceof IZosLanguageDefinition) {
                completeDefinition(state, true);
            }

            // states without detected changes are ignored
            ChangeLogDTO dto = ChangeLogUtil.computeChanges(predecessorState, state);
            // A null or empty change set neither produces an entry nor advances the predecessor,
            // so the next state is compared with the last changed one.
            if (dto != null && !dto.getChanges().isEmpty()) {
                historyLog.add(dto);
                predecessorState = state;
            }

        }

        // When includeCreation is false the first entry is removed, which is the diff of the first
        // state against null.
        if (!includeCreation && !historyLog.isEmpty()) {
            historyLog.remove(0);
        }
        return historyLog.toArray(new ChangeLogDTO[historyLog.size()]);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void deleteDefinition(ISystemDefinitionHandle handle) throws TeamRepositoryException {

        // The single-element array gives the anonymous operation a final holder. A full item
        // passed in is deleted as given; a bare handle is first mapped and fetched in full.
        final ISystemDefinition[] sysdef = new ISystemDefinition[1];
        IProjectArea projectArea = null;
        if (handle instanceof ISystemDefinition) {
            sysdef[0] = (ISystemDefinition) handle;
        } else {
            sysdef[0] = fetchDefinition(handle, null);
        }
        // The project area reference may already be a full item or only a handle; the process
        // lookup needs the full project area.
        if (sysdef[0].getProjectArea() instanceof IProjectArea) {
            projectArea = (IProjectArea) sysdef[0].getProjectArea();
        } else {
            IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
            projectArea = (IProjectArea) itemService.fetchItem(sysdef[0].getProjectArea(),
                    IRepositoryItemService.COMPLETE);
        }
        IProcessServerService processService = (IProcessServerService) getService(IProcessServerService.class);
        IServerProcess serverProcess = (IServerProcess) processService.getServerProcess(projectArea);
        EnterpriseProcessConstantsResolver resolver = EnterpriseProcessConstantsResolver.getProcessResolver();
        // The operation id comes from the item type and the DELETE action, and the matching
        // actions are handed to the process through getActions.
        String operationId = resolver.getOpeartionId(sysdef[0].getItemType(),
                EnterpriseProcessConstantsResolver.ProcessAction.DELETE);
        final String[] actions = resolver.getOperationActions(operationId,
                EnterpriseProcessConstantsResolver.ProcessAction.DELETE);
        AdvisableOperation op = new ProjectOperation(operationId, null, projectArea) {

            @Override
            public IOperationReport run(IBehaviorConfiguration configuration, IProgressMonitor monitor)
                    throws TeamRepositoryException {
                IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
                // The item is removed only inside run, which adviseAndExecute invokes under the
                // project area's process.
                itemService.deleteItemInTxn(sysdef[0]);
                return null;
            }

            public String[] getActions() throws TeamRepositoryException {
                return actions;
            }
        };
        serverProcess.adviseAndExecute(op);
    }

    /**
     * Fetches all states of a given definition.
     *
     * @param systemDefinitionHandle
     * @param from
     *        - if specified, then states before that one are omitted from the result
     * @return A list of system definition states sorted from the oldest to the most recent.
     * @throws TeamRepositoryException
     */
    private List<ISystemDefinition> fetchAllStatesSorted(ISystemDefinitionHandle systemDefinitionHandle, UUID from)
            throws TeamRepositoryException {
        // A null handle yields an immutable empty list.
        if (systemDefinitionHandle == null) {
            return Collections.emptyList();
        }
        IRepositoryItemService service = (IRepositoryItemService) getService(IRepositoryItemService.class);
        // Every stored state of the item is listed and loaded with all properties; states that
        // come back null are dropped before sorting.
        IAuditableHandle[] statesHandles = service.fetchAllStates(systemDefinitionHandle);

        IItem[] states = RepositoryItemUtil.fetchStates(statesHandles, IRepositoryItemService.COMPLETE, service);

        @SuppressWarnings("unchecked")
        List<ISystemDefinition> result = SystemDefinitionUtil.removeNulls(Arrays.asList(states));

        Collections.sort(result, new Comparator<ISystemDefinition>() {
            @Override
            public int compare(ISystemDefinition o1, ISystemDefinition o2) {
                // Ordering is by modified date alone, so states with equal dates keep no defined
                // relative order beyond what the sort preserves.
                return Dates.compareTo(o1.modified(), o2.modified());
            }
        });

        if (from == null) {
            return result;
        }

        int i = 0;
        // Linear scan for the state whose id equals from; the matching state itself is kept as the
        // first element of the returned sublist.
        while (i < result.size() && !from.equals(result.get(i).getStateId())) {
            i++;
        }

        // An id that matches none of the states returns an empty list instead of the full history.
        if (i >= result.size()) {
            // no entry in the output...
            return Collections.emptyList();
        } else {
            // note that we include the from value
            return result.subList(i, result.size());
        }
    }

    /**
     * Returns null for a null handle. The handle is mapped first, which can overwrite the caller's
     * handle's item id in place. A null or empty property list fetches all properties.
     */
    @Override
    public ISystemDefinition fetchDefinition(ISystemDefinitionHandle handle, String[] propertiesToFetch)
            throws TeamRepositoryException {
        if (handle == null) {
            return null;
        }
        handle = getMappedDefinition(handle);
        if (propertiesToFetch == null || propertiesToFetch.length == 0) {
            IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
            return (ISystemDefinition) itemService.fetchItem(handle, IRepositoryItemService.COMPLETE);
        } else {
            IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
            return (ISystemDefinition) itemService.fetchItem(handle, propertiesToFetch);
        }
    }

    @Override
    public ISystemDefinition fetchDefinitionComplete(ISystemDefinitionHandle handle) throws TeamRepositoryException {
        if (handle == null) {
            return null;
        }
        // fetchDefinition maps the handle before loading, and completion then resolves references
        // at their current states.
        ISystemDefinition definition = fetchDefinition(handle, null);
        if (definition != null) {
            completeDefinition(definition);
        }

        return definition;
    }

    /**
     * Nulls are dropped and every handle is mapped before fetching, so indices in the result match
     * the handle list without nulls, not the input. For example [a, null, b] yields an array of
     * length 2 with a at 0 and b at 1. A fetched item that is not a system definition leaves its
     * slot null.
     */
    public ISystemDefinition[] fetchDefinitions(ISystemDefinitionHandle[] handles, String[] propertiesToFetch)
            throws TeamRepositoryException {

        ISystemDefinitionHandle[] realHandles = getAccurateHandles(handles);

        ISystemDefinition[] result = new ISystemDefinition[realHandles.length];

        // Null or empty properties fall back to all properties.
        String[] properties = ((propertiesToFetch == null || propertiesToFetch.length == 0) ? IRepositoryItemService.COMPLETE
                : propertiesToFetch);

        IItem[] items = Utils.getItemsFromRepository(
                (IRepositoryItemService) getService(IRepositoryItemService.class), realHandles, properties);

        for (int i = 0; i < items.length; i++) {
            if ((items[i] != null) && (items[i] instanceof ISystemDefinition)) {
                result[i] = (ISystemDefinition) items[i];
            }
        }

        return result;
    }

    // FIXME: avoid completing if possible
    public ISystemDefinition[] fetchDefinitionsComplete(ISystemDefinitionHandle[] handles)
            throws TeamRepositoryException {
        // Unlike fetchDefinitions, positions are preserved: a null handle stays null at its index.
        // Each handle is fetched and completed on its own.
        ISystemDefinition[] result = new ISystemDefinition[handles.length];

        for (int i = 0; i < handles.length; i++) {
            if (handles[i] == null) {
                result[i] = null;
            } else {
                result[i] = fetchDefinitionComplete(handles[i]);
            }
        }

        return result;
    }

    /**
     * Both ids arrive as strings. A null or malformed item id, or a malformed state id, is logged
     * and gives null; an empty state id is treated as absent. When a type is given the item is
     * fetched directly; if that yields nothing, a search over every known type runs, with no
     * project area restriction and archived items included.
     */
    @Override
    public ISystemDefinition findSystemDefinition(String itemId, String stateId, IItemType type)
            throws TeamRepositoryException {

        ISystemDefinition result = null;

        if (itemId == null) {
            String errorMsg = "Find system definition error - an itemId string must be specified";
            logger.error(errorMsg);
            return null;
        }

        // calculate itemId
        UUID itemIduid = null;

        try {
            itemIduid = UUID.valueOf(itemId);
        } catch (IllegalArgumentException ex) {
            String errorMsg = "The received item Id is not a valid one";
            logger.error(errorMsg);
            return null;
        }

        if (itemIduid == null) {
            return null;
        }

        // calculate stateId (optional)
        UUID stateIduid = null;

        try {
            if (stateId != null && !stateId.isEmpty()) {
                stateIduid = UUID.valueOf(stateId);
            }
        } catch (IllegalArgumentException ex) {
            logger.error(ex);
            // result is still null at this point, so a bad state id returns null.
            return result;
        }

        // if type is given create a handle for fetch
        if (type != null) {
            // The state id may be null here, in which case the handle addresses the current state.
            ISystemDefinitionHandle realHandle = (ISystemDefinitionHandle) type.createItemHandle(itemIduid, stateIduid);
            result = fetchDefinition(realHandle, null);
        }



        // If we fail to find the system definition try a search over all types
        if (result == null) {
            // This fallback also finds items through their migrated item and state ids.
            result = findSystemDefinitionsTypeUnknown(itemIduid, stateIduid, null, true);
        }

        return result;

    }

    /**
     * A null or empty name is logged and gives null. With no type, each type in DEFS_QUERY_TYPES
     * is tried in order and the first match is returned completed. Only the first handle a query
     * returns is used, so duplicate names resolve to whichever the query lists first.
     */
    public ISystemDefinition findSystemDefinitionByName(String name, IItemType type) throws TeamRepositoryException {
        if (name == null || name.isEmpty()) {
            String errorMsg = "An attempt was made to query for system definitions by name with no name specified";
            logger.log(errorMsg);
            return null;
        }

        ISystemDefinitionHandle handle = null;

        if (type == null) {
            for (IItemType itemType : DEFS_QUERY_TYPES) {
                handle = queryByName(name, itemType);
                if (handle != null) {
                    return fetchDefinitionComplete(handle);
                }
            }
            return null;
        } else {
            handle = queryByName(name, type);
            if (handle != null) {
                return fetchDefinitionComplete(handle);
            } else {
                return null;
            }
        }
    }

    @Override
    public ISystemDefinition findSystemDefinitionComplete(String itemId, String stateId, IItemType type)
            throws TeamRepositoryException {

        // A definition found by the fallback search is already completed, so completion runs a
        // second time on it here.
        ISystemDefinition result = findSystemDefinition(itemId, stateId, type);

        if (result != null) {
            completeDefinition(result);
        }

        return result;
    }

    /**
     * For each known type in order, types outside the system definition namespace and models
     * without an itemId field are skipped. The filter is (itemId and, when given and supported,
     * stateId) or (migratedItemId and, when given, migratedStateId), further restricted by project
     * area and the archived flag. The first handle found is returned. Arguments are added in the
     * same order as the predicate's placeholders are created.
     */
    public ISystemDefinitionHandle findSystemDefinitionHandleTypeUnknown(UUID itemId, UUID stateId,
            IProjectAreaHandle projectAreaHandle, boolean includeArchived) throws TeamRepositoryException {

        if (itemId == null) {
            return null;
        }

        ISystemDefinitionHandle handle;
        IPredicate uuidPredicate;
        IPredicate addParmsPredicate;

        for (IItemType type : DEFS_QUERY_TYPES) {

            if (!isValidTypeToQuery(type)) {
                continue;
            }

            uuidPredicate = null;
            addParmsPredicate = null;

            // It may be a mapped system definition in which case it should be resolved to a mapped id
            handle = getMappedDefinitionFromUuid(itemId, type);
            if (handle != null) {
                itemId = handle.getItemId();
            }

            IDynamicItemQueryModel queryModel = type.getQueryModel();

            if (queryModel != null) {
                IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(queryModel);
                if (query != null) {
                    // Holds both field and reference names, so a reference such as projectArea can
                    // be checked the same way as a plain field.
                    Set<String> queryAbleIds = getQueryableInModel(queryModel);

                    // itemId field model
                    if (queryAbleIds.contains("itemId")) {
                        uuidPredicate = ((IUUIDField) queryModel.getField("itemId"))._eq(query.newUUIDArg());
                    } else {
                        continue;
                    }

                    // parameter array for query
                    List parameters = new ArrayList();

                    parameters.add(itemId);

                    // state model
                    if (stateId != null) {
                        // The state is optional, but if it is non-null it should match
                        if (queryAbleIds.contains("stateId")) {
                            // If the model has no stateId field, the given state id is ignored for
                            // this type and any state matches.
                            uuidPredicate = uuidPredicate._and(((IUUIDField) queryModel.getField("stateId"))
                                    ._eq(query.newUUIDArg()));
                            parameters.add(stateId);
                        }
                    }

                    // migratedItem model
                    if (queryAbleIds.contains("migratedItemId")) {
                        // migratedStateId is read without a membership check, so every model with
                        // migratedItemId is expected to have it too. With a state id present the
                        // arguments so far are [itemId UUID, stateId UUID, itemId string, stateId
                        // string].
                        if (stateId != null) {
                            uuidPredicate = uuidPredicate._or(((IStringField) queryModel.getField("migratedItemId"))
                                    ._eq(query.newStringArg())._and(
                                            ((IStringField) queryModel.getField("migratedStateId"))
                                                    ._eq(query.newStringArg())));

                            // The migrated fields are string fields, so the ids are passed as
                            // their string values rather than as UUIDs.
                            parameters.add(itemId.getUuidValue());
                            parameters.add(stateId.getUuidValue());

                        } else {
                            uuidPredicate = uuidPredicate._or(((IStringField) queryModel.getField("migratedItemId"))
                                    ._eq(query.newStringArg()));
                            parameters.add(itemId.getUuidValue());
                        }
                    }

                    // project area model
                    if (projectAreaHandle != null && queryAbleIds.contains("projectArea")) {
                        addParmsPredicate = ((IUUIDField) queryModel.getReference("projectArea").getField("itemId"))
                                ._eq(query.newUUIDArg());
                        // Appended last so it lines up with the project area placeholder, which is
                        // created after the id placeholders.
                        parameters.add(projectAreaHandle.getItemId());
                    }

                    // archived model
                    if (!includeArchived) {
                        if (queryAbleIds.contains("archived")) {
                            // Combined with the project area condition if there is one; models
                            // without an archived field are not filtered on it.
                            addParmsPredicate = addParmsPredicate == null ? ((IBooleanField) queryModel
                                    .getField("archived"))._isFalse() : addParmsPredicate
                                            ._and(((IBooleanField) queryModel.getField("archived"))._isFalse());
                        }
                    }



                    // The extra conditions are ANDed onto the whole id disjunction, so they
                    // restrict both direct and migrated matches.
                    IPredicate filter = (addParmsPredicate == null ? uuidPredicate : uuidPredicate
                            ._and(addParmsPredicate));

                    query.filter(filter);

                    IServerQueryService queryService = (IServerQueryService) getService(IServerQueryService.class);
                    IItemQueryResult queryResult = queryService.queryItems(query, parameters.toArray());
                    IItemHandle[] resultHandles = queryResult.toHandleArray();

                    if (resultHandles != null && resultHandles.length > 0) {
                        return (ISystemDefinitionHandle) resultHandles[0];
                    }
                }
            }

        }

        return null;

    }


    /**
     * The helpers are asked in registry order and the first non-null query wins. The parms list is
     * shared across these calls, and whatever it holds afterwards is used as the query arguments.
     * Registry failures are rethrown as repository exceptions, no query gives an empty array, and
     * every returned handle is mapped.
     */
    public ISystemDefinitionHandle[] findSystemDefinitionHandles(IItemType type, IProjectAreaHandle projectAreaHandle,
            int usageType, boolean includeArchived) throws TeamRepositoryException {

        IItemQuery itemQuery = null;
        List parms = new ArrayList();

        try {
            final List<ISystemDefinitionServiceHelper> helpers = fHelperRegistry.getHelpers();
            for (ISystemDefinitionServiceHelper helper : helpers) {
                itemQuery = helper.getQuery(type, projectAreaHandle, usageType, includeArchived, parms);
                if (itemQuery != null) {
                    break;
                }
            }
        } catch (TeamServiceRegistryException e) {
            throw new TeamRepositoryException(e);
        }

        if (itemQuery != null) {
            IServerQueryService queryService = (IServerQueryService) getService(IServerQueryService.class);
            IItemQueryResult queryResult = queryService.queryItems(itemQuery, parms.toArray());
            IItemHandle[] itemHandles = queryResult.toHandleArray();

            ISystemDefinitionHandle[] sysDefHandles = new ISystemDefinitionHandle[itemHandles.length];
            for (int i = 0; i < sysDefHandles.length; i++) {
                ISystemDefinitionHandle sysDefHandle = (ISystemDefinitionHandle) itemHandles[i];
                sysDefHandles[i] = getMappedDefinition(sysDefHandle);
            }
            return sysDefHandles;
        } else {
            return new ISystemDefinitionHandle[0];
        }
    }

    @Override
    public ISystemDefinition[] findSystemDefinitions(IItemType type, IProjectAreaHandle projectAreaHandle, int usageType,
            boolean includeArchived, String[] propertiesToFetch) throws TeamRepositoryException {

        // Query selection and argument handling follow the same rules as
        // findSystemDefinitionHandles.
        IItemQuery itemQuery = null;
        List parms = new ArrayList();

        try {
            final List<ISystemDefinitionServiceHelper> helpers = fHelperRegistry.getHelpers();
            for (ISystemDefinitionServiceHelper helper : helpers) {
                itemQuery = helper.getQuery(type, projectAreaHandle, usageType, includeArchived, parms);
                if (itemQuery != null) {
                    break;
                }
            }
        } catch (TeamServiceRegistryException e) {
            throw new TeamRepositoryException(e);
        }

        // A null or empty property list is replaced with all properties before the query helper
        // fetches the items.
        if (propertiesToFetch == null || propertiesToFetch.length == 0) {
            propertiesToFetch = IRepositoryItemService.COMPLETE;
        }

        if (itemQuery != null) {

            QueryHelper helper = new QueryHelper((IServerQueryService) getService(IServerQueryService.class),
                    (IRepositoryItemService) getService(IRepositoryItemService.class));
            IItem[] items = helper.queryItems(itemQuery, parms.toArray(), propertiesToFetch);

            ISystemDefinition[] sysDefs = new ISystemDefinition[items.length];

            for (int i = 0; i < items.length; i++) {
                ISystemDefinition sysDef = (ISystemDefinition) items[i];
                // Mapping an already fetched item changes its item id in place, so the returned
                // object can carry a different id from the stored item it was loaded from.
                sysDefs[i] = (ISystemDefinition) getMappedDefinition(sysDef);
            }
            return sysDefs;
        } else {
            return new ISystemDefinition[0];
        }
    }

    // FIXME: avoid completing if possible
    public ISystemDefinition[] findSystemDefinitionsComplete(IItemType type, IProjectAreaHandle projectAreaHandle,
            int usageType, boolean includeArchived) throws TeamRepositoryException {

        // Fetched with all properties, then each definition is completed in place at current
        // states.
        ISystemDefinition[] defs = findSystemDefinitions(type, projectAreaHandle, usageType, includeArchived, null);

        for (ISystemDefinition def : defs) {
            completeDefinition(def);
        }

        return defs;
    }

    public ISystemDefinition findSystemDefinitionsTypeUnknown(UUID itemId, UUID stateId,
            IProjectAreaHandle projectAreaHandle, boolean includeArchived) throws TeamRepositoryException {


        // Returns the completed definition of the first handle found, or null when no type
        // matches.
        final ISystemDefinitionHandle handle = findSystemDefinitionHandleTypeUnknown(itemId, stateId, projectAreaHandle,
                includeArchived);

        if (handle != null) {
            return fetchDefinitionsComplete(new ISystemDefinitionHandle[] { handle })[0];
        } else {
            return null;
        }
    }

    @Override
    public ILanguageDefinition getDefaultLanguageDefinition(String filePath) throws TeamRepositoryException {
        // Returns the definition without completing its references.
        return getDefaultLanguageDefinition(filePath, false);
    }

    /**
     * Drops null entries, keeps the order of the rest, and maps each remaining handle in place.
     */
    private ISystemDefinitionHandle[] getAccurateHandles(ISystemDefinitionHandle[] handles) {
        List<ISystemDefinitionHandle> result = new ArrayList<ISystemDefinitionHandle>();

        for (ISystemDefinitionHandle handle : handles) {
            if (handle != null) {
                ISystemDefinitionHandle mappedHandle = getMappedDefinition(handle);
                result.add(mappedHandle);
            }
        }
        return result.toArray(new ISystemDefinitionHandle[result.size()]);
    }

    public ILanguageDefinition getDefaultLanguageDefinitionComplete(String filePath) throws TeamRepositoryException {
        // The returned definition has its references completed.
        return getDefaultLanguageDefinition(filePath, true);
    }

    /**
     * The normalized extension is matched against the lower-cased default patterns of non-archived
     * language definitions. For "src/prog.CBL" the extension is "cbl". No match gives null, and a
     * single match is fetched, completed if requested, and returned only if it is a language
     * definition. Several matches raise an exception that names every matching definition and the
     * extension.
     */
    private ILanguageDefinition getDefaultLanguageDefinition(String filePath, boolean fullyResolve)
            throws TeamRepositoryException {

        // 1. extract the extension - using the last '.' delimiter
        // 2. Query on patterns fields - the extension should be the
        // only one

        String ext = getNormalizedFileExtension(filePath);

        if (ext == null || ext.isEmpty()) {
            return null;
        }

        BaseLanguageDefinitionQueryModel.LanguageDefinitionQueryModel model = BaseLanguageDefinitionQueryModel.LanguageDefinitionQueryModel.ROOT;
        IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);

        // Both sides are compared in lower case: the pattern value through _lower and the
        // extension through getNormalizedFileExtension.
        IPredicate filter = model.archived()._isFalse()._and(model.defaultPatterns().value()._lower()._eq(ext));

        query.filter(filter);

        IServerQueryService queryService = ((IServerQueryService) getService(IServerQueryService.class));
        IItemQueryResult queryResult = queryService.queryItems(query, new Object[0]);
        IItemHandle[] handles = queryResult.toHandleArray();

        if (handles.length == 0) {
            return null;
        }

        if (handles.length == 1) {

            ISystemDefinition def;
            if (!fullyResolve) {
                def = fetchDefinition((ISystemDefinitionHandle) handles[0], null);
            } else {
                def = fetchDefinitionComplete((ISystemDefinitionHandle) handles[0]);
            }
            if (def != null && (def instanceof ILanguageDefinition)) {
                return (ILanguageDefinition) def;
            } else {
                return null;
            }
        }

        // multiple results - we should issue an error

        IItem[] items = Utils.getItemsFromRepository(
                (IRepositoryItemService) getService(IRepositoryItemService.class), handles, null);

        StringBuilder buffer = new StringBuilder();
        for (IItem item : items) {
            if (buffer.length() != 0) {
                buffer.append(',');
            }
            buffer.append(((ISystemDefinition) item).getName());
        }

        throw new TeamRepositoryException(NLS.bind(
                Messages.SystemDefinitionService_MULTIPLE_DEFAULT_LANGUAGE_DEFINITION, buffer.toString(), ext));
    }

    @Override
    public Timestamp getModifiedDateByStateId(ISystemDefinitionHandle handle) throws TeamRepositoryException {
        if (handle == null) {
            return null;
        }
        // The handle is mapped in place, and that mapped state is fetched with null for the
        // property list.
        handle = getMappedDefinition(handle);
        ISystemDefinition def = (ISystemDefinition) ((IRepositoryItemService) getService(IRepositoryItemService.class))
                .fetchState(handle, null);

        Date modified = def.modified();
        if (modified != null) {
            // The Date is converted to a SQL Timestamp with the same millisecond value; a missing
            // modified date gives null.
            return new Timestamp(modified.getTime());
        }

        return null;
    }

    /**
     * Takes the text after the last dot and lower-cases it. Traces: "a.b.COB" gives "cob";
     * "Makefile" has no dot, so the whole path becomes "makefile"; "name." ends with the dot and
     * gives null; "" gives null. filePath must not be null, because lastIndexOf is called on it
     * directly.
     */
    public static String getNormalizedFileExtension(String filePath) {
        String ext = null;

        int index = filePath.lastIndexOf("."); //$NON-NLS-1$

        if (index == -1) {
            ext = filePath;
        } else if ((index + 1) < filePath.length()) {
            ext = filePath.substring(index + 1);
        }

        if (ext != null && !ext.isEmpty()) {
            return ext.toLowerCase();
        }
        return null;
    }

    /**
     * The query keeps only non-archived zOS languages whose packaging has a non-empty folders
     * value. Each match is completed, its folders value is split on commas, and each entry is
     * trimmed and compared with the pattern ignoring case. For " SRC, copy" and pattern "COPY" the
     * second entry matches. The break adds each language at most once, and a null pattern matches
     * nothing.
     */
    public IZosLanguageDefinition[] getPackagingFolderLanguageDefinitions(String pattern) throws TeamRepositoryException {
        // 1. Query all zos languages
        // 2. Compare folders attribute to pattern and return result

        List<IZosLanguageDefinition> result = new ArrayList<IZosLanguageDefinition>();

        BaseZosLanguageDefinitionQueryModel.ZosLanguageDefinitionQueryModel model = BaseZosLanguageDefinitionQueryModel.ZosLanguageDefinitionQueryModel.ROOT;
        IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);

        IPredicate filter = model.archived()._isFalse()
                ._and(model.smpePackaging()._isNull()._not())
                ._and(model.smpePackaging().folders()._isNull()._not())
                ._and(model.smpePackaging().folders()._eq("")._not()); //$NON-NLS-1$

        query.filter(filter);

        IServerQueryService queryService = ((IServerQueryService) getService(IServerQueryService.class));
        IItemQueryResult queryResult = queryService.queryItems(query, new Object[0]);
        IItemHandle[] handles = queryResult.toHandleArray();

        for (IItemHandle handle : handles) {
            IZosLanguageDefinition zosLanguageDefinition = (IZosLanguageDefinition) fetchDefinitionComplete(
                    (ISystemDefinitionHandle) handle);
            // The cast to a packaging item only holds because completion has already replaced the
            // packaging handle with the full item.
            String[] folders = ((IPackagingItemDefinition) zosLanguageDefinition.getSmpePackaging()).getFolders()
                    .split(","); //$NON-NLS-1$
            for (String folder : folders) {
                if (folder.trim().equalsIgnoreCase(pattern)) {
                    result.add(zosLanguageDefinition);
                    break;
                }
            }
        }

        return result.toArray(new IZosLanguageDefinition[0]);
    }

    /**
     * Returns the union of field and reference names of the model; a null model gives an immutable
     * empty set.
     */
    private Set<String> getQueryableInModel(IDynamicItemQueryModel queryModel) {
        if (queryModel != null) {
            HashSet<String> identifiers = new HashSet<String>();
            identifiers.addAll(queryModel.getAllFields());
            identifiers.addAll(queryModel.getAllReferences());
            return identifiers;
        } else {
            return Collections.emptySet();
        }
    }

    /**
     * Uses the same helper-built query as the find methods but fetches no items; true means the
     * query produced at least one result.
     */
    public boolean hasSystemDefinitions(IProjectAreaHandle projectAreaHandle, IItemType type, int usageType,
            boolean includeArchived) throws TeamRepositoryException {
        IItemQuery itemQuery = null;
        List parms = new ArrayList();

        try {
            final List<ISystemDefinitionServiceHelper> helpers = fHelperRegistry.getHelpers();
            for (ISystemDefinitionServiceHelper helper : helpers) {
                itemQuery = helper.getQuery(type, projectAreaHandle, usageType, includeArchived, parms);

                if (itemQuery != null) {
                    break;
                }
            }
        } catch (TeamServiceRegistryException e) {
            throw new TeamRepositoryException(e);
        }

        if (itemQuery != null) {
            IServerQueryService queryService = (IServerQueryService) getService(IServerQueryService.class);
            IItemQueryResult queryResult = queryService.queryItems(itemQuery, parms.toArray());

            return queryResult.hasNext();
        } else {
            return false;
        }
    }

    @Override
    public boolean isSMPEEnabled() {
        // Read from this service's boolean configuration property with the given key.
        return getBooleanConfigProperty("SystemDefinitionService.smpeEnabled"); //$NON-NLS-1$
    }

    /**
     * Compares the type's namespace URI with a fixed string, so types registered under any other
     * namespace are skipped by the type-unknown search.
     */
    private boolean isValidTypeToQuery(IItemType type) {

        // Only item types owned by the system definition namespace are queried

        if (type.getNamespaceURI().equals("com.ibm.team.enterprise.systemdefinition")) { //$NON-NLS-1$
            return true;
        }

        return false;
    }

    /**
     * Runs any caller-supplied query and completes every result one handle at a time, so each
     * result must be a system definition handle or the cast fails.
     */
    public ISystemDefinition[] queryItems(IItemQuery query, Object[] parameters) throws TeamRepositoryException {
        List<ISystemDefinition> result = new ArrayList<ISystemDefinition>();

        IServerQueryService queryService = ((IServerQueryService) getService(IServerQueryService.class));
        IItemQueryResult queryResult = queryService.queryItems(query, parameters);
        IItemHandle[] handles = queryResult.toHandleArray();
        for (IItemHandle handle : handles) {
            result.add(fetchDefinitionComplete((ISystemDefinitionHandle) handle));
        }

        return result.toArray(new ISystemDefinition[0]);
    }

    /**
     * The command class is loaded by name through this class's loader and built with its
     * no-argument constructor. Because the cast sits inside the try, a class that is not an
     * IGetStringCommand is reported the same way as a missing class. Each result is completed
     * before the command turns it into one string, in query order.
     */
    public String[] queryItemsForStrings(IItemQuery query, Object[] parameters, String getStringClass)
            throws TeamRepositoryException {
        List<String> result = new ArrayList<String>();
        IGetStringCommand command = null;

        try {
            command = (IGetStringCommand) this.getClass().getClassLoader().loadClass(getStringClass).newInstance();
        } catch (Exception e) {
            throw new TeamRepositoryException(NLS.bind(Messages.SystemDefinitionService_INVALID_GETSTRINGCOMMAND,
                    getStringClass), e);
        }

        IServerQueryService queryService = ((IServerQueryService) getService(IServerQueryService.class));
        IItemQueryResult queryResult = queryService.queryItems(query, parameters);
        IItemHandle[] handles = queryResult.toHandleArray();
        for (IItemHandle handle : handles) {
            result.add(command.execute(fetchDefinitionComplete((ISystemDefinitionHandle) handle)));
        }

        return result.toArray(new String[0]);

    }

    /**
     * Matches the name field exactly through a string argument. A null type, a type without a
     * query model or a model without a name field gives null; otherwise the first handle found is
     * returned.
     */
    private ISystemDefinitionHandle queryByName(String name, IItemType type) throws TeamRepositoryException {

        ISystemDefinitionHandle handle = null;

        if (type != null) {

            IDynamicItemQueryModel queryModel = type.getQueryModel();

            if (queryModel != null) {
                IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(queryModel);
                if (query != null) {
                    Set<String> queryAbleIds = getQueryableInModel(queryModel);

                    IPredicate namePredicate = null;

                    // item name field model
                    if (queryAbleIds.contains("name")) { //$NON-NLS-1$
                        namePredicate = ((StringField) queryModel.getField("name"))._eq(query.newStringArg()); //$NON-NLS-1$
                    } else {
                        return null;
                    }

                    query.filter(namePredicate);

                    IServerQueryService queryService = (IServerQueryService) getService(IServerQueryService.class);
                    IItemQueryResult queryResult = queryService.queryItems(query, new Object[] { name });
                    IItemHandle[] resultHandles = queryResult.toHandleArray();

                    if (resultHandles != null && resultHandles.length > 0) {
                        return (ISystemDefinitionHandle) resultHandles[0];
                    }
                }
            }

        }

        // handle is never assigned above, so reaching this line always returns null.
        return handle;
    }

    @Override
    public ISystemDefinitionHandle saveDefinition(ISystemDefinition sysdef) throws TeamRepositoryException {

        // Both checks run before anything is written, so a definition without a project area is
        // rejected outright.
        if (sysdef == null) {
            throw new TeamRepositoryException("Error trying to save a null system definition"); //$NON-NLS-1$
        }

        // All system definition items should be associated with a project area.
        if (sysdef.getProjectArea() == null) {
            throw new TeamRepositoryException(
                    NLS.bind("Error trying to save {0} ({1}) system definition without an associated process area", //$NON-NLS-1$
                            sysdef.getName(), sysdef.getItemId().getUuidValue()));
        }

        // Run in transaction w/out retry
        final ITransactionService transactionService = (ITransactionService) getService(ITransactionService.class);


        // All changes below are made to the object returned by getWorkingCopy, and that object is
        // what gets validated and saved.
        ISystemDefinition sd = (ISystemDefinition) sysdef.getWorkingCopy();

        ItemUtil.unprotect((ItemHandle) sd);

        List<?> features = ((EObject) sd).eClass().getEAllStructuralFeatures();
        for (Iterator<?> i = features.iterator(); i.hasNext();) {
            EStructuralFeature feature = (EStructuralFeature) i.next();
            // Only persistent features that were never set are touched: many-valued ones get an
            // empty list and single-valued ones get null, so the stored item has explicit values
            // for them.
            if (!((EObject) sd).eIsSet(feature) && ItemUtil.isPersistent(((EObject) sd).eClass(), feature)) {
                // Persistent features left unset are explicitly reset: lists to empty, single values to null.
                if (feature.isMany()) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Setting an empty list on feature " + feature.getName() + " this item was de-marshalled from remote"); //$NON-NLS-1$
                    }
                    ((EObject) sd).eSet(feature, Collections.EMPTY_LIST);
                } else {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Setting a null reference on feature " + feature.getName() + " this item was de-marshalled from remote"); //$NON-NLS-1$
                    }
                    ((EObject) sd).eSet(feature, null);
                }
            }
        }

        // The working copy is protected again before it is handed to the helpers and the save.
        sd.protect();


        // Every helper validates the definition before the save inside the transaction, and any
        // exception from a helper aborts it. The result can be null when the save operation
        // reports no data.
        ISystemDefinitionHandle sdh = (ISystemDefinitionHandle) transactionService.runInTransaction(false,
                new ITransactionRunnable<ISystemDefinitionHandle>() {
                    public ISystemDefinitionHandle run() throws TeamRepositoryException {
                        try {
                            final List<ISystemDefinitionServiceHelper> helpers = fHelperRegistry.getHelpers();
                            for (ISystemDefinitionServiceHelper helper : helpers) {
                                helper.validate(sd);
                            }
                            return saveDefinitionInternal(sd);
                        } catch (TeamServiceRegistryException e) {
                            throw new TeamRepositoryException(e);
                        }
                    }
                });

        return sdh;
    }

    /**
     * Resolves the project area to a full item, maps the definition in place, and chooses CREATE
     * for a new item or MODIFY otherwise to pick the operation id and actions. The save runs
     * inside the process operation, which records the item id and, when present, the state id as
     * report data. The returned handle is rebuilt from that data; with no data it is null.
     */
    private ISystemDefinitionHandle saveDefinitionInternal(ISystemDefinition toSaveDefinition)
            throws TeamRepositoryException {
        // All system definition items should be associated with a project area.
        IProjectArea projectArea = null;
        if (toSaveDefinition.getProjectArea() instanceof IProjectArea) {
            projectArea = (IProjectArea) toSaveDefinition.getProjectArea();
        } else {
            IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
            projectArea = (IProjectArea) itemService.fetchItem(toSaveDefinition.getProjectArea(),
                    IRepositoryItemService.COMPLETE);
        }
        // Check for mapping
        final ISystemDefinition sysdef = (ISystemDefinition) getMappedDefinition(toSaveDefinition);

        // Get the ServerProcess
        IProcessServerService processService = (IProcessServerService) getService(IProcessServerService.class);
        IServerProcess serverProcess = (IServerProcess) processService.getServerProcess(projectArea);
        EnterpriseProcessConstantsResolver resolver = EnterpriseProcessConstantsResolver.getProcessResolver();
        EnterpriseProcessConstantsResolver.ProcessAction paction = (sysdef.isNewItem() ? EnterpriseProcessConstantsResolver.ProcessAction.CREATE
                : EnterpriseProcessConstantsResolver.ProcessAction.MODIFY);
        String operationId = resolver.getOpeartionId(sysdef.getItemType(), paction);
        final String[] actions = resolver.getOperationActions(operationId, paction);
        AdvisableOperation op = new ProjectOperation(operationId, null, projectArea) {

            public IOperationReport run(IBehaviorConfiguration configuration, IProgressMonitor monitor)
                    throws TeamRepositoryException {
                IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
                ISystemDefinitionHandle handle = (ISystemDefinitionHandle) itemService.saveItemInTxn(sysdef);
                // A saved state may come back without a state id, in which case only the item id
                // is reported.
                if (handle.getStateId() != null) {
                    this.setReportData(new String[] { handle.getItemId().getUuidValue(),
                            handle.getStateId().getUuidValue() });
                } else {
                    this.setReportData(new String[] { handle.getItemId().getUuidValue() });
                }
                return null;
            }

            public String[] getActions() throws TeamRepositoryException {
                return actions;
            }
        };
        ISystemDefinitionHandle handle = null;
        serverProcess.adviseAndExecute(op);
        String[] data = op.getReportData();
        if (data != null && data.length > 0) {
            // Two entries mean a state id was reported, for example [item id, state id], and the
            // handle targets that state; one entry gives a handle with no state.
            if (data.length == 2) {
                handle = (ISystemDefinitionHandle) sysdef.getItemType().createItemHandle(toSaveDefinition.getItemId(),
                        UUID.valueOf(data[1]));
            } else {
                handle = (ISystemDefinitionHandle) sysdef.getItemType().createItemHandle(toSaveDefinition.getItemId(),
                        null);
            }
        }
        return handle;
    }

    /**
     * The mapping key depends on the requesting client. When the request carries configuration
     * versions and its foundation version is below 6.0.4, the type is converted with
     * convertToJFSType; otherwise the type name is used, including when no version information is
     * present. A lookup failure is logged and the handle comes back unchanged.
     */
    private ISystemDefinitionHandle getMappedDefinition(ISystemDefinitionHandle defHandle) {
        if (defHandle != null) {
            String mappedUuid = null;
            try {
                if (getRequestingConfigurationVersions() != null && !isRequestingConfigurationGreaterOrEqual(
                        "com.ibm.team.jazz.foundation", new int[] { 6, 0, 4 })) { //$NON-NLS-1$
                    mappedUuid = fSysDefsMappingService.getMappedUuid(defHandle.getItemId().getUuidValue(),
                            SystemDefinitionUtil.convertToJFSType(defHandle.getItemType()));
                } else {
                    mappedUuid = fSysDefsMappingService.getMappedUuid(defHandle.getItemId().getUuidValue(),
                            defHandle.getItemType().getName());
                }
            } catch (TeamRepositoryException e) {
                String excErr = NLS.bind(
                        "Exception ocurred while checking for a mapping for system definition with UUID {0}", //$NON-NLS-1$
                        defHandle.getItemId().getUuidValue());
                logger.error(excErr, e);
            }
            // The handle's item id is overwritten only for a non-empty mapping that differs from
            // it; the same object is returned, and its state id is left as it was.
            if (mappedUuid != null && !mappedUuid.isEmpty() && !mappedUuid.equals(defHandle.getItemId().getUuidValue())) {
                // There is a mapping for this handle and it has a different UUID
                ItemUtil.unprotect((ItemHandle) defHandle);
                ItemHandleImpl impl = (ItemHandleImpl) defHandle;
                impl.setItemId(UUID.valueOf(mappedUuid));
                defHandle.protect();
            }
        }
        return defHandle;
    }

    /**
     * Builds a handle without a state and maps it twice, so the mapping is followed for at most
     * two steps: with mappings A to B and B to C, starting from A gives C. Null inputs, or a type
     * whose handle is not a system definition handle, give null.
     */
    private ISystemDefinitionHandle getMappedDefinitionFromUuid(UUID uuid, IItemType type) {
        if (uuid != null && type != null) {
            IItemHandle itemHandle = type.createItemHandle(uuid, null);
            if (itemHandle instanceof ISystemDefinitionHandle) {
                ISystemDefinitionHandle mappedHandle = getMappedDefinition((ISystemDefinitionHandle) itemHandle);
                return getMappedDefinition(mappedHandle);
            }
        }
        return null;
    }

}
