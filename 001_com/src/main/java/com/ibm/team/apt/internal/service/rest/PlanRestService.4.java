package com.ibm.team.apt.internal.service.rest;

import com.ibm.team.apt.api.common.IUIItem;
import com.ibm.team.apt.api.common.IUIItemHandle;
import com.ibm.team.apt.api.common.ItemType;
import com.ibm.team.apt.api.common.UIItemHandle;
import com.ibm.team.apt.api.common.internal.CombinedIdentifier;
import com.ibm.team.apt.common.IIterationPlanRecord;
import com.ibm.team.apt.common.IIterationPlanRecordHandle;
import com.ibm.team.apt.internal.common.IStore;
import com.ibm.team.apt.internal.common.PlanConfigurationStore;
import com.ibm.team.apt.internal.common.items.ItemUtil;
import com.ibm.team.apt.internal.common.nucleus.IterationPlanRecordHandle;
import com.ibm.team.apt.internal.common.plantype.IConfigurationElement;
import com.ibm.team.apt.internal.common.plantype.IPlanModeDescription;
import com.ibm.team.apt.internal.common.plantype.ISharedPlanMode;
import com.ibm.team.apt.internal.common.rcp.IIterationPlanService;
import com.ibm.team.apt.internal.common.rcp.IPlanningItemStore;
import com.ibm.team.apt.internal.common.rest.dto.AttachedPageDTO;
import com.ibm.team.apt.internal.common.rest.dto.IterationPlanDTO;
import com.ibm.team.apt.internal.common.rest.dto.SharedPlanModeDTO;
import com.ibm.team.apt.internal.common.rest.items.dto.ResultDTO;
import com.ibm.team.apt.internal.common.wiki.IWikiPage;
import com.ibm.team.apt.internal.common.wiki.IWikiPageHandle;
import com.ibm.team.apt.internal.common.wiki.IWikiService;
import com.ibm.team.apt.internal.common.wiki.WikiCommon;
import com.ibm.team.apt.internal.service.APTServicePlugin;
import com.ibm.team.apt.internal.service.AbstractPlanService;
import com.ibm.team.apt.internal.service.rest.serialize.WebUISerializationContext;
import com.ibm.team.apt.internal.service.rest.serialize.WebUISerializer;
import com.ibm.team.links.common.internal.registry.LinkTypeRegistry;
import com.ibm.team.process.common.IIterationHandle;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.rtc.internal.common.service.IWebServiceGuardService;
import java.util.ArrayList;
import java.util.Collection;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * REST service for APT APIs.
 */
public class PlanRestService extends AbstractPlanService implements IPlanRestService {

    private static final Log fgLogger = LogFactory.getLog(PlanRestService.class);
    private static int[] $SWITCH_TABLE$com$ibm$team$apt$api$common$ItemType;

    public Collection<?> getAllOfType(WebUISerializationContext cx, IProjectAreaHandle projectArea,
            ItemType itemType) throws TeamRepositoryException {
        Collection<Object> result = new ArrayList<Object>();
        // Each case value is a position in the ItemType switch table, not an ordinal. Unlisted
        // types fall through to default and return an empty collection.
        switch ($SWITCH_TABLE$com$ibm$team$apt$api$common$ItemType()[itemType.ordinal()]) {
        case 6:
        case 7:
        case 9:
        case 12:
        case 13:
        case 14:
        case 15:
        case 24:
            // All these types are configuration elements. They are looked up in the project area's
            // process store by the configuration class that ItemUtil maps the type to.
            IPlanningItemStore.IPlanningProcessStore process = cx.getItemStore().getProcessStore(projectArea, null);
            Class<? extends IConfigurationElement> configurationType = ItemUtil.getConfigurationType(itemType);
            result.addAll(getPlanningCommon().findConfigurationElements2(configurationType, process, null));
            break;
        case 4:
            result.addAll(LinkTypeRegistry.INSTANCE.allEntries());
            break;
        case 27:
            result.addAll(getWorkItemServer().findWorkItemTypes(projectArea, null));
            break;
        case 33:
            result.addAll(getWorkItemServer().getWorkflowManager().getStateGroups(projectArea, null).getAll());
            break;
        default:
            break;
        }
        return result;
    }

    /**
     * Throws ItemNotFoundException with the id when no element of that class matches, rather than
     * returning null.
     */
    private String resolveAndSerialize(WebUISerializer serializer, IProjectAreaHandle projectArea, Class<? extends IConfigurationElement> clazz, String id) throws TeamRepositoryException {
        WebUISerializationContext cx = serializer.getContext();
        IPlanningItemStore.IPlanningProcessStore process = cx.getItemStore().getProcessStore(projectArea, null);
        IConfigurationElement element = getPlanningCommon().findConfigurationElement2(clazz, id, process, null);
        if (element == null) {
            throw new ItemNotFoundException(id);
        }
        return serializer.configuration(element, projectArea, 2);
    }

    /**
     * The handle's item id is combined: the first part is the project area UUID and the second is
     * the plan mode id.
     */
    private String resolveAndSerializeLeanPlanView(WebUISerializer serializer, IUIItemHandle<IUIItem> handle) throws TeamRepositoryException {
        WebUISerializationContext cx = serializer.getContext();
        CombinedIdentifier combinedIdentifier = new CombinedIdentifier(handle.getItemId());
        IProjectAreaHandle projectArea = (IProjectAreaHandle) RestUtils.createItemHandle(IProjectArea.ITEM_TYPE, combinedIdentifier.first());
        String id = combinedIdentifier.second();
        IPlanningItemStore.IPlanningProcessStore process = cx.getItemStore().getProcessStore(projectArea, null);
        IPlanModeDescription element = (IPlanModeDescription) getPlanningCommon().findConfigurationElement2(IPlanModeDescription.class, id, process, null);
        if (element == null) {
            throw new ItemNotFoundException(id);
        }
        return serializer.leanPlanView(element, projectArea, 2);
    }

    public ResultDTO postDeleteItems(ItemsParams2 params) throws TeamRepositoryException {
        // Every public endpoint starts the meter, then validates the call token params._t through
        // the guard service before doing any work.
        PerfMeter perf = PerfMeter.create(params.flags, fgLogger, "postDeleteItems");//$NON-NLS-1$
        getService(IWebServiceGuardService.class).validateCall(IPlanRestService.class, params._t);
        ResultDTO result = ProxyFactory.createResultDTO(params.flags);
        IPlanningItemStore itemStore = createSessionItemStore(perf);

        // Handles are deleted one at a time in request order, with no rollback. A failure part way
        // leaves the earlier deletes in place. Unknown types are only logged.
        for (int i=0; i < params.h.length; i++) {
            IUIItemHandle<IUIItem> handle = UIItemHandle.fromHandle(params.h[i]);
            switch ($SWITCH_TABLE$com$ibm$team$apt$api$common$ItemType()[handle.getType().ordinal()]) {
            case 18:
                IWikiPageHandle wikiPageHandle = (IWikiPageHandle) RestUtils.createItemHandle(handle);
                getService(IWikiService.class).deletePage(wikiPageHandle);
                break;
            case 17:
                IIterationPlanRecordHandle planHandle = (IIterationPlanRecordHandle) RestUtils.createItemHandle(handle);
                getService(IIterationPlanService.class).delete(planHandle);
                break;
            case 8:
                // For shared plan modes, only the second part of the combined id is used as the
                // item UUID.
                CombinedIdentifier combinedIdentifier = new CombinedIdentifier(handle.getItemId());
                IItemHandle itemHandle = RestUtils.createItemHandle(ISharedPlanMode.ITEM_TYPE, combinedIdentifier.second());
                ISharedPlanMode sharedPlanMode = (ISharedPlanMode) itemStore.fetchCompleteItem(itemHandle, null).getWorkingCopy();
                deleteSharedPlanMode(sharedPlanMode, itemStore);
                break;
            default:
                Status status = new Status(IStatus.WARNING, "com.ibm.team.apt.service", NLS.bind("postDeleteItems - NO DELETE HANDLER FOR {0}", handle.getHandleValue())); //$NON-NLS-1$ //$NON-NLS-2$
                APTServicePlugin.getDefault().log(status);
                break;
            }
        }
        ResultDTO finish = ProxyFactory.finish(result);
        PerfMeter.appendResults(perf, finish);
        return finish;
    }

    public String getContent(ContentParams params) throws TeamRepositoryException {
        PerfMeter perf = PerfMeter.create(params.flags, fgLogger, "getContent");//$NON-NLS-1$
        getService(IWebServiceGuardService.class).validateCall(IPlanRestService.class, params._t);
        IUIItemHandle<IUIItem> handle = UIItemHandle.fromHandle(params.h);
        switch ($SWITCH_TABLE$com$ibm$team$apt$api$common$ItemType()[handle.getType().ordinal()]) {
        case 17:
            // Returns the plan's auxiliary store serialized as a string. Any other type is logged
            // and the method returns null.
            IterationPlanRecordHandle planHandle = (IterationPlanRecordHandle) RestUtils.createItemHandle(params.h);
            IStore store = IStore.FACTORY.createStore(planHandle, getAuditableServer(), null);
            return store.toString();
        default:
            Status status = new Status(IStatus.WARNING, "com.ibm.team.apt.service", NLS.bind("getContent - NO HANDLER FOR {0}", handle.getHandleValue())); //$NON-NLS-1$ //$NON-NLS-2$
            APTServicePlugin.getDefault().log(status);
            break;
        }
        PerfMeter.appendResults(perf, null);
        return null;
    }

    public ResultDTO postPutContent(PutContentParams params) throws TeamRepositoryException {
        PerfMeter perf = PerfMeter.create(params.flags, fgLogger, "postPutContent");//$NON-NLS-1$
        getService(IWebServiceGuardService.class).validateCall(IPlanRestService.class, params._t);
        IPlanningItemStore itemStore = createSessionItemStore(perf);
        ResultDTO result = ProxyFactory.createResultDTO(params.flags);
        WebUISerializer serializer = new WebUISerializer(this, itemStore);
        IUIItemHandle<IUIItem> handle = UIItemHandle.fromHandle(params.h);
        String reference = null;
        switch ($SWITCH_TABLE$com$ibm$team$apt$api$common$ItemType()[handle.getType().ordinal()]) {
        case 17:
            IterationPlanRecordHandle planHandle = (IterationPlanRecordHandle) RestUtils.createItemHandle(params.h);
            IItem planItem = itemStore.fetchCompleteItem(planHandle, null);
            // A plan edited from an older state fails here before its content is replaced.
            checkForStaleData(planItem, handle);
            IIterationPlanRecord plan = (IIterationPlanRecord)planItem.getWorkingCopy();
            // The posted text params.c replaces the plan's auxiliary data entirely, with no merge.
            plan.setAuxiliaryData(getService(IContentService.class).storeText("text/plain", params.c, null)); //$NON-NLS-1$
            plan = save(plan.getOwner(), plan, null, false, itemStore, new IWikiPage[0]).getIterationPlanRecord();
            reference = serializer.item(plan, 2);
           break;
        default:
            Status status = new Status(IStatus.WARNING, "com.ibm.team.apt.service", NLS.bind("postPutContent - NO HANDLER FOR {0}", handle.getHandleValue())); //$NON-NLS-1$ //$NON-NLS-2$
            APTServicePlugin.getDefault().log(status);
            break;
        }
        // reference is only set when the type was handled.
        if (reference != null) {
            result.getItems().add(0, reference);
        }
        result.getReferencedItems().addAll(serializer.buildDTOs());
        ResultDTO finish = ProxyFactory.finish(result);
        PerfMeter.appendResults(perf, finish);
        return finish;
    }

    public ResultDTO postPutItems(PutItemsParams params) throws TeamRepositoryException {
        PerfMeter perf = PerfMeter.create(params.flags, fgLogger, "postPutItems");//$NON-NLS-1$
        getService(IWebServiceGuardService.class).validateCall(IPlanRestService.class, params._t);
        ResultDTO result = ProxyFactory.createResultDTO(params.flags);
        IPlanningItemStore itemStore = createSessionItemStore(perf);
        WebUISerializer serializer = new WebUISerializer(this, itemStore);
        // Handles are processed from last to first, and each reference is inserted at index 0. The
        // items in the result therefore come back in the same order as params.h. params.json[i]
        // must line up with params.h[i].
        for (int i=(params.h.length-1); i >=0;  i--) {
            IUIItemHandle<IUIItem> handle = UIItemHandle.fromHandle(params.h[i]);
            JSONObject object = RestUtils.getObject(params.json[i]);
            String reference = null;
            switch ($SWITCH_TABLE$com$ibm$team$apt$api$common$ItemType()[handle.getType().ordinal()]) {
            case 18: {
                AttachedPageDTO wikiDto = (AttachedPageDTO) ProxyFactory.createPutItemsParamWrapper(AttachedPageDTO.class, object);
                IWikiService wikiService = getService(IWikiService.class);
                IWikiPage wikiPage;
                if (ItemUtil.isNewItem(handle)) {
                    wikiPage = (IWikiPage) IWikiPage.ITEM_TYPE.createItem();
                    IWikiPage[] peers = wikiService.findAllPagesUsingOwner(RestUtils.createItemHandle(wikiDto.getOwner()));
                    // The wiki id is made from the label, kept unique against the pages that
                    // already share this owner.
                    wikiPage.setWikiID(WikiCommon.createUniqueWikiId(wikiDto.getLabel(), peers));
                    wikiPage.setName(wikiDto.getLabel());
                    wikiPage.setOwner(RestUtils.createItemHandle(wikiDto.getOwner()));
                    wikiPage.setCreator(getAuthenticatedContributor());
                } else {
                    IItemHandle itemHandle = RestUtils.createItemHandle(handle);
                    IItem wikiItem = itemStore.fetchCompleteItem(itemHandle, null);
                    // The stale check runs on the fetched item before getWorkingCopy, which is
                    // what checkForStaleData asserts.
                    checkForStaleData(wikiItem, handle);
                    wikiPage = (IWikiPage) wikiItem.getWorkingCopy();
                }
                wikiPage.setContent(getService(IContentService.class).storeText("text/plain", wikiDto.getWikiSource(), null)); //$NON-NLS-1$
                // Invalidates the session store's cached copy of the page before saving. This
                // keeps later reads in this request from seeing the old content.
                itemStore.invalidate(wikiPage);
                wikiPage = wikiService.savePage(wikiPage);
                reference = serializer.item(wikiPage, 2);
                break;
            }
            case 17: {
                IIterationPlanRecord plan;
                IStore store;
                if (ItemUtil.isNewItem(handle)) {
                    plan = (IIterationPlanRecord) IIterationPlanRecord.ITEM_TYPE.createItem();
                    store = IStore.FACTORY.createEmptyStore();
                } else {
                    IItemHandle itemHandle = RestUtils.createItemHandle(handle);
                    IItem planItem = itemStore.fetchCompleteItem(itemHandle, null);
                    checkForStaleData(planItem, handle);
                    plan = (IIterationPlanRecord)planItem.getWorkingCopy();
                    // An existing plan keeps its stored configuration, so store settings not set
                    // below survive. A new plan starts from an empty store.
                    store = serializer.getContext().getPlanResolver(plan).fetchAuxiliaryStore();
                }
                PlanConfigurationStore planConfigurationStore = new PlanConfigurationStore(store);
                IterationPlanDTO planDto = (IterationPlanDTO) ProxyFactory.createPutItemsParamWrapper(IterationPlanDTO.class, object);
                plan.setName(planDto.getLabel());
                // Only the second part of the combined plan type identifier is stored on the plan.
                plan.setPlanType(new CombinedIdentifier(planDto.getPlanType()).second());
                plan.setOwner((IProcessAreaHandle) RestUtils.createItemHandle(planDto.getTeamArea()));
                planConfigurationStore.setDefaultPlanMode(planDto.getDefaultPlanMode());
                planConfigurationStore.setPlanDashboardUrl(planDto.getPlanDashboardUrl());
                planConfigurationStore.setRankingMode(planDto.getRankingMode());
                planConfigurationStore.setRestrictedScope(planDto.getRestrictedScope());
                planConfigurationStore.setFetchChildrenOnDemand(planDto.isFetchChildrenOnDemand());
                planConfigurationStore.setMigrated(planDto.isMigrated());
                plan.setIteration((IIterationHandle) RestUtils.createItemHandle(planDto.getIteration()));
                planConfigurationStore.setAlwaysLoadExecutionItems(planDto.isAlwaysLoadAllExecutionItems());
                // The configuration setters above only change the in-memory store. It must be
                // written out as auxiliary text after the last setter and before save, or those
                // values are not persisted.
                plan.setAuxiliaryData(getService(IContentService.class).storeText("text/plain", store.toString(), null)); //$NON-NLS-1$
                plan = save(plan.getOwner(), plan, null, false, itemStore, new IWikiPage[0]).getIterationPlanRecord();
                // A newly created plan also gets an empty "overview" wiki page owned by the saved
                // plan. It must come after save so the owner refers to the stored plan.
                if (ItemUtil.isNewItem(handle)) {
                    IWikiPage wikiPage = (IWikiPage) IWikiPage.ITEM_TYPE.createItem();
                    wikiPage.setName(""); //$NON-NLS-1$
                    wikiPage.setWikiID("overview"); //$NON-NLS-1$
                    wikiPage.setCreator(getAuthenticatedContributor());
                    wikiPage.setOwner(plan);
                    wikiPage.setContent(getService(IContentService.class).storeText("text/plain", "", null)); //$NON-NLS-1$ //$NON-NLS-2$
                    itemStore.invalidate(wikiPage);
                    getService(IWikiService.class).savePage(wikiPage);
                }
                reference = serializer.item(plan, 2);
                break;
            }
            case 7: {
                SharedPlanModeDTO dto = (SharedPlanModeDTO) ProxyFactory.createPutItemsParamWrapper(SharedPlanModeDTO.class, object);
                CombinedIdentifier combinedIdentifier = new CombinedIdentifier(dto.getItemId());
                IProjectAreaHandle projectAreaHandle = (IProjectAreaHandle) RestUtils.createItemHandle(IProjectArea.ITEM_TYPE, combinedIdentifier.first());
                // The existing plan mode is serialized into the result before savePlanMode runs,
                // so this entry holds its state as it was before the save. The saved reference is
                // then added at the front.
                result.getItems().add(resolveAndSerialize(serializer, projectAreaHandle, IPlanModeDescription.class, combinedIdentifier.second()));
                // Always passes true, so this branch is always saved as a new shared plan mode,
                // whatever the handle says.
                reference = savePlanMode(serializer, dto, true);
                break;
            }
            case 8: {
                SharedPlanModeDTO dto = (SharedPlanModeDTO) ProxyFactory.createPutItemsParamWrapper(SharedPlanModeDTO.class, object);
                reference = savePlanMode(serializer, dto, ItemUtil.isNewItem(handle));
                break;
            }
            default: {
                Status status = new Status(IStatus.WARNING, "com.ibm.team.apt.service", NLS.bind("postPutItems - NO SAVE HANDLER FOR {0}", handle.getHandleValue())); //$NON-NLS-1$ //$NON-NLS-2$
                APTServicePlugin.getDefault().log(status);
                break;
            }
            }
            // Inserting at the front undoes the reverse iteration, so result items follow request
            // order. Handles with no save handler add nothing, so the result can be shorter than
            // the request.
            if (reference != null) {
                result.getItems().add(0, reference);
            }
        }
        result.getReferencedItems().addAll(serializer.buildDTOs());
        ResultDTO finish = ProxyFactory.finish(result);
        PerfMeter.appendResults(perf, finish);
        return finish;
    }

    /**
     * Rejects an edit made against an older version of the item. The check is skipped when the
     * handle carries no state id (wildcarded) or the stored item has none (never saved). Otherwise
     * the handle's state id must equal the stored item's state id UUID, or StaleDataException is
     * thrown. Must be called on the fetched item, not its working copy.
     */
    private static void checkForStaleData(IItem item, IUIItemHandle<? extends IUIItem> handle) throws StaleDataException {
        assert (!item.isWorkingCopy());
        if (handle.getStateId() == null) {
            // wildcarded
            return;
        }
        if (item.getStateId() == null) {
            // never been saved
            return;
        }
        // The handle's state id is compared as a string with the UUID value of the item's state
        // id.
        if (!item.getStateId().getUuidValue().equals(handle.getStateId())) {
            throw new StaleDataException(handle.toString());
        }
    }

}
