package com.ibm.rqm.planning.service.internal.rest;
import com.ibm.rqm.common.service.IDiffService;
import com.ibm.rqm.common.service.IMappingContentService;
import com.ibm.rqm.common.service.rest.BasePagedSearchRestService;
import com.ibm.rqm.common.service.rest.IOptionRestService;
import com.ibm.rqm.common.service.rest.diff.MergingTransactionParameterWrapper;
import com.ibm.rqm.common.service.util.ContributorDTOManager;
import com.ibm.rqm.common.service.util.IRQMLinkIndexService;
import com.ibm.rqm.common.service.util.LinkIndexUtil;
import com.ibm.rqm.configuration.IQualityManagerConfigurationExecutionService;
import com.ibm.rqm.deployment.model.ESignatureRecord;
import com.ibm.rqm.history.common.service.ITrsEventService;
import com.ibm.rqm.keyword.common.IKeyword;
import com.ibm.rqm.planning.common.IArtifactAttribute;
import com.ibm.rqm.planning.common.ICustomAttribute;
import com.ibm.rqm.planning.common.ICustomAttributeHandle;
import com.ibm.rqm.planning.common.ICustomAttributeItem;
import com.ibm.rqm.planning.common.IExecutionElement2;
import com.ibm.rqm.planning.common.IExecutionElement2Handle;
import com.ibm.rqm.planning.common.IManualExecutionScript;
import com.ibm.rqm.planning.common.ISection;
import com.ibm.rqm.planning.common.IVersionedExecutionScript;
import com.ibm.rqm.planning.common.service.IExecutionElement2Service;
import com.ibm.rqm.planning.common.service.IExecutionScriptService;
import com.ibm.rqm.planning.common.service.IManualExecutionScriptService;
import com.ibm.rqm.planning.common.service.IWorkflowService;
import com.ibm.rqm.planning.common.service.rest.ICustomAttributeRestService;
import com.ibm.rqm.planning.common.service.rest.ICustomAttributeValueRestService;
import com.ibm.rqm.planning.common.service.rest.MergeResultStepWithScriptData;
import com.ibm.rqm.planning.common.service.rest.ScriptStepStepResult;
import com.ibm.rqm.planning.common.web.rest.dto.ESignatureRecordDTO;
import com.ibm.rqm.planning.common.web.rest.dto.RestFactory;
import com.ibm.rqm.planning.common.web.workflow.dto.StateInfo;
import com.ibm.rqm.planning.service.internal.utils.AutoLockUtil;
import com.ibm.rqm.planning.service.internal.utils.ProcessWorkflowUtil;
import com.ibm.rqm.process.repo.ProcessAreaRepository;
import com.ibm.rqm.process.repo.ProjectAreaRepository;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.IURIReference;
import com.ibm.team.links.common.service.ILinkIndexService;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IConfigurationAwareItemHandle;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.IConfigurationAwareRepositoryItemService;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.repository.service.vvc.model.IConfiguration;
import com.ibm.team.repository.service.vvc.model.IConfigurationHandle;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;

public abstract class TestArtifactRestCommon extends BasePagedSearchRestService {

    public interface ReferenceMapper<R> {
        public R map(IItemHandle handle) throws TeamRepositoryException;
    }

    protected Log log;

    /**
     * Builds one DTO per signature record, ordered newest signing time first. A signer is fetched
     * only when set, and the signed time is stored as epoch milliseconds in a string.
     */
    protected List<ESignatureRecordDTO> getESignatureRecordsDTOs(List<ESignatureRecord> records) throws TeamRepositoryException {
        ArrayList<ESignatureRecordDTO> eSignRecordDTOs = new ArrayList<ESignatureRecordDTO>(records.size());
        for (ESignatureRecord record : records) {
            ESignatureRecordDTO dto = RestFactory.eINSTANCE.createESignatureRecordDTO();
            dto.setOperation(record.getAction());
            if(record.getSigner() != null){
                IContributor contributor = (IContributor)getItemService().fetchItem(record.getSigner(), null);
                dto.setSigner(ContributorDTOManager.getInstance().getContributorDTO(contributor));
            }            
            if(record.getSigned() != null){
                dto.setSigned(Long.toString(record.getSigned().getTime()));
            }
            dto.setComment(record.getComment());
            dto.setReason(record.getReason());

            // keeps the newest records first
            sortedAdding(eSignRecordDTOs, dto);
        }
        return eSignRecordDTOs;
    }

    /**
     * Only update commands refer to elements that already exist. Those missing from the current
     * configuration are copied in from the merge source before the commands are applied, without
     * copying their references.
     */
    private void acceptScriptElementsIfNeeded(IItemHandle referrer, ScriptElementCommand[] commands,
            IProjectAreaHandle projectArea, MergingTransactionParameterWrapper mergingParams) throws TeamRepositoryException {
        List<IItemHandle> handles = new ArrayList<IItemHandle>(commands.length);

        for (ScriptElementCommand command : commands) {
            if (command.isUpdateCommand()) {
                IExecutionElement2Handle handle = (IExecutionElement2Handle) IExecutionElement2.ITEM_TYPE.createItemHandle(command.itemId, null);
                handles.add(handle);
            }
        }

        handles = getHandlesNotInCurrentConfig(handles, getItemService());
        // Skips the copy, and the fetch of the source configuration, when nothing is missing.
        if (!handles.isEmpty()) {
            acceptItems(referrer, handles, projectArea, mergingParams, getItemService(), getService(IDiffService.class), false);
        }
    }

    protected List<IExecutionElement2> processScriptElementCommand(String elementsJsonString,
            boolean isWebUI,
            IVersionedExecutionScript vScript,
            IManualExecutionScript script,
            IProjectAreaHandle projArea,
            List<String> auditEvents,
            MergingTransactionParameterWrapper mergingParams,
            MergeResultStepWithScriptData resultMergeData) throws TeamRepositoryException {

        // Fetched before any command runs. If the script has keywords and uses any, the request is
        // rejected below, but only after the commands have been applied.
        IKeyword[] keywords = getService(IExecutionScriptService.class).findAllKeywordsAssociatedWithScript(false, projArea, vScript);

        // Step 2: Load the elements from JSON and apply them to the versioned script.
        IRepositoryItemService rSvc = getService(IRepositoryItemService.class);

        // Collects the required, non-archived custom attributes of the manual test script section.
        // Attributes without a custom attribute handle are skipped.
        List<ICustomAttribute> em = new ArrayList<ICustomAttribute>();
        List<ISection> sections = script.getManualScriptSections();
        //Get the required, not archived cust attrs of the manual test script section and pass them to createMultiple2()
        for (ISection section : sections) {
            if (section.getId().equals("com.ibm.rqm.planning.editor.section.testScript.manual")) {
                List<IArtifactAttribute> attributes = section.getArtifactAttributes();
                for (IArtifactAttribute attribute : attributes) {
                    ICustomAttributeHandle handle = attribute.getCustomAttribute();
                    if (handle != null) {
                        ICustomAttribute customAttr = ((ICustomAttribute) rSvc.fetchItem(handle, null));
                        if (customAttr.isRequired() && !customAttr.isArchived()) {
                            em.add(customAttr);
                        }
                    }
                }
            }
        }

        ScriptElementCommand[] commands = ScriptElementCommand.createMultiple2(getService(IManualExecutionScriptService.class),
                getService(IExecutionElement2Service.class),
                projArea,
                elementsJsonString,
                em,
                getService(IContentService.class),
                getService(IMappingContentService.class),
                rSvc,
                getService(ICustomAttributeValueRestService.class),
                getService(IOptionRestService.class),
                getService(ICustomAttributeRestService.class),
                getService(ITrsEventService.class));

        // Must run before modify2 so that the elements the update commands touch exist in the
        // current configuration.
        acceptScriptElementsIfNeeded(vScript, commands, projArea, mergingParams);

        // Step 3: apply the commands and order the elements.
        List<IExecutionElement2> scriptElement2s = new ArrayList<IExecutionElement2>();
        if (isWebUI) {
            // WebUI: sort the elements by the new index of each command.
            Map<UUID, Integer> indexMap = new HashMap<UUID, Integer>();

            // Commands are applied in array order. The resulting list is then reordered by each
            // command's newIndex, keyed by item id.
            for (ScriptElementCommand command : commands) {
                scriptElement2s.add(command.modify2(vScript, auditEvents));
                indexMap.put(command.itemId, command.newIndex);
                // Records the pairing of step and step result only when the command carries a
                // result id and the caller asked for merge data.
                if ((command.stepResultItemId != null) && (resultMergeData != null)) {
                    ScriptStepStepResult data = new ScriptStepStepResult(command.itemId, command.stepResultItemId);
                    resultMergeData.getScriptStepStepResultList().add(data);
                }
            }
            if (keywords != null && keywords.length > 0 && script.getUsedKeywords().size() > 0) {
                throw new TeamRepositoryException(
                        com.ibm.rqm.keyword.service.rest.internal.Messages.getClientString("KeywordRestService.2",
                                new Object[] { script.getName() }));
            }
            Collections.sort(scriptElement2s, new ScriptElementCommand.ElementComparator2(indexMap));
            return scriptElement2s;
        } else {
            // Other clients: keep the order of the commands.

            for (ScriptElementCommand command : commands) {
                scriptElement2s.add(command.modify2(vScript, auditEvents));
            }
            if (keywords != null && keywords.length > 0 && script.getUsedKeywords().size() > 0) {
                throw new TeamRepositoryException(
                        com.ibm.rqm.keyword.service.rest.internal.Messages.getClientString("KeywordRestService.2",
                                new Object[] { script.getName() }));
            }
            // Only this branch adds the general audit message. The web UI branch relies on
            // whatever modify2 adds.
            if (auditEvents != null) {
                auditEvents.add(Messages.getServerString("Planning_ManualExecutionScriptRestService_Audit_9"));
            }
            return scriptElement2s;
        }
    }

    /**
     * Inserts into a list already ordered newest first and keeps it ordered. Every entry, old and
     * new, must carry a signed time.
     */
    public static void sortedAdding(ArrayList<ESignatureRecordDTO> eSignRecordDTOs,
                        ESignatureRecordDTO newDto) {
                int pos = 0;
                // Linear scan for the first entry strictly older than the new one. For existing
                // times 300, 200, 100 and a new 250, the loop stops at position 1 and the list
                // becomes 300, 250, 200, 100.
                for(pos = 0;pos < eSignRecordDTOs.size();pos++){
                    ESignatureRecordDTO dto = eSignRecordDTOs.get(pos);
                    // Compares signing times parsed from their millisecond strings; a record with
                    // no signed time has a null string, so this parse fails for it on either side.
                    // Equal times do not break, so a new record goes after existing ones with the
                    // same time.
                    if(Long.valueOf(newDto.getSigned()) > Long.valueOf(dto.getSigned())){
                    	break;
                    }
                }
                eSignRecordDTOs.add(pos,newDto);
        }

    /**
     * Lets a locked item through only when the lock check fails and the target workflow state lies
     * in a published category while only the workflow state is being changed. Otherwise the
     * original lock exception is rethrown.
     */
    protected void assertArtifactLock(IProjectAreaHandle projectArea, IItem item,
            String workflowStateId, boolean isWorkflowStateOnlyModified)  throws TeamRepositoryException {
        IWorkflowService.WorkflowType workflowType = ProcessWorkflowUtil.getWorkflowForItemType(item.getItemType());
        try {
            AutoLockUtil.assertItemNotLocked(item,
                    getService(IRepositoryItemService.class));
        } catch (TeamRepositoryException e) {
            StateInfo stateInfo = getService(IWorkflowService.class).getStateInfo(projectArea,
                    workflowType.name(),
                    workflowStateId);
            // An unknown state never overrides the lock.
            if (stateInfo == null || !isOverrideLock(isWorkflowStateOnlyModified, stateInfo.getGroupInfo().getCategory())) {
                throw e;
            }
        }
    }

    /**
     * True only for a workflow-state-only change into a state whose group category equals
     * PUBLISHED.
     */
    protected boolean isOverrideLock(boolean isWorkflowStateOnlyModified, String category) {
        if (isWorkflowStateOnlyModified && IWorkflowService.StateGroupCategory.PUBLISHED.equals(category)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Adds one mapped value per uuid to the collection, in uuid order. During a merge, either
     * removes them again or copies the missing referenced items from the source configuration.
     */
    protected <T> void addNewReferences(IItemHandle referrer, List<T> collection, String[] uuids, IItemType itemType,
            ReferenceMapper<T> mapper, MergingTransactionParameterWrapper mergingParams,
            IProjectAreaHandle projectAreaHandle, IRepositoryItemService itemService, IDiffService diffService) throws TeamRepositoryException {
        List<IItemHandle> handles = new ArrayList<IItemHandle>(uuids.length);
        // Keeps the value mapped from each handle so it can be removed again below.
        Map<IItemHandle, T> map = new HashMap<IItemHandle, T>();

        for (String uuid : uuids) {
            IItemHandle handle = getItemHandle(itemType, uuid);
            handles.add(handle);

            T t = mapper.map(handle);
            collection.add(t);

            map.put(handle, t);
        }

        // Merge handling runs only when merging from another configuration. Otherwise the new
        // references stay in the collection as added.
        if (mergingParams.mergedFromConfigItemId != null) {
            if (log.isDebugEnabled()) {
                log.debug("TestArtifactRestCommon.addNewReferences for " + referrer.getItemType().getName()
                        + ": " + referrer.getItemId());
            }

            // Computed before the copyReferences check, but only used when references are copied.
            List<IItemHandle> notInCurrentConfig = getHandlesNotInCurrentConfig(handles,
                    getItemService());

            // Without reference copying, every reference added above for these uuids is taken back
            // out of the collection, not only those missing from the current configuration.
            // Removal goes through the map, so each handle drops the value its mapper produced.
            if (!mergingParams.copyReferences) {
                for (IItemHandle handle : handles) {
                    T t = map.get(handle);
                    collection.remove(t);
                }
                return;
            }

            // Copies into the current configuration only the referenced items it does not already
            // contain.
            acceptItems(referrer, notInCurrentConfig, projectAreaHandle, mergingParams, itemService, diffService, true);
        }
    }

    protected <T> void addNewReferences(IItemHandle referrer, List<T> collection, String[] uuids, IItemType itemType,
            MergingTransactionParameterWrapper mergingParams, IProjectAreaHandle projectAreaHandle,
            IRepositoryItemService itemService, IDiffService diffService) throws TeamRepositoryException {
        // Default mapper, where the handle itself is the collection element. The cast is
        // unchecked, so T must accept an IItemHandle.
        ReferenceMapper<T> mapper = new ReferenceMapper<T>() {
            @Override
            @SuppressWarnings("unchecked")
            public T map(IItemHandle handle) throws TeamRepositoryException {
                return (T) handle;
            }
        };

        addNewReferences(referrer, collection, uuids, itemType, mapper, mergingParams, projectAreaHandle,
                itemService, diffService);
    }

    protected void addNewReferences(IItemHandle referrer, MergingTransactionParameterWrapper mergingParams,
            IProjectAreaHandle projectArea, IRepositoryItemService itemService,
            IDiffService diffService) throws TeamRepositoryException {
        acceptItems(referrer, mergingParams.getIndirectReferences(itemService), projectArea, mergingParams, itemService, diffService, true);
    }

    /**
     * Returns, in input order, the handles whose item does not exist in the repository's current
     * configuration. An empty input gives an empty list.
     */
    protected List<IItemHandle> getHandlesNotInCurrentConfig(List<IItemHandle> handles,
            IRepositoryItemService repositoryItemService) throws TeamRepositoryException {
        List<IItemHandle> notInCurrentConfig = new ArrayList<IItemHandle>(handles.size());

        for (IItemHandle handle : handles) {
            if (!repositoryItemService.itemExists(handle)) {
                notInCurrentConfig.add(handle);
            }
        }

        return notInCurrentConfig;
    }

    /**
     * Fetches the merge source configuration in full and copies the given items from it into the
     * configuration of the current service context. Needs mergingParams.mergedFromConfigItemId to
     * be set.
     */
    protected void acceptItems(IItemHandle referrer, List<IItemHandle> handles,
            IProjectAreaHandle projectAreaHandle,
            MergingTransactionParameterWrapper mergingParams,
            IRepositoryItemService itemService, IDiffService diffService,
            boolean copyReferences)
            throws TeamRepositoryException {
        IConfigurationHandle sourceHandle = (IConfigurationHandle) IConfiguration.ITEM_TYPE.createItemHandle(mergingParams.mergedFromConfigItemId, null);
        IConfiguration source = (IConfiguration) itemService.fetchItem(sourceHandle,
                IRepositoryItemService.COMPLETE);

        diffService.copyItems(referrer,
                handles,
                projectAreaHandle,
                mergingParams.getParentScopingItem(),
                source,
                TeamServiceContext.getCurrent().getConfiguration(),
                copyReferences);
    }

    /**
     * Rejects any handle that is not both auditable and configuration-aware, before fetching the
     * configuration.
     */
    protected void setPredecessorConfiguration(IItemHandle handle, UUID configItemId, IRepositoryItemService itemService,
            IConfigurationAwareRepositoryItemService configAwareItemService) throws TeamRepositoryException {
        if (handle.isAuditable() && handle.isConfigurationAware()) {
            IConfigurationHandle configHandle = (IConfigurationHandle) IConfiguration.ITEM_TYPE.createItemHandle(configItemId, null);
            IConfiguration config = (IConfiguration) itemService.fetchItem(configHandle, IRepositoryItemService.COMPLETE);
            configAwareItemService.setPredecessorConfiguration((IConfigurationAwareItemHandle) handle, config);
        } else {
            throw new IllegalArgumentException("handle must be IAuditableHandle and IConfigurationAwareItemHandle");
        }
    }

    private ProcessAreaRepository makeProcessAreaRepository() {
        return ProcessAreaRepository.make(getItemService());
    }

    private ProjectAreaRepository makeProjectAreaRepository() {
        return ProjectAreaRepository.make(getItemService());
    }

    /**
     * Get the custom attribute value for the given custom attribute item.
     */
    protected Object getCustomAttributeValue(ICustomAttributeItem artifact, ICustomAttribute attribute) throws TeamRepositoryException {
        Object value = artifact.getValue(attribute);

        // Type value 7 is checked by raw number. Only non-null values are rewritten, and they are
        // passed as their string form.
        if (value != null && attribute.getType().getValue() == 7) {
            // values of attribute type 7 have their content rewritten by the mapping content service
            value = getService(IMappingContentService.class).rewriteContent(value.toString(), null, true);
        }
        return value;
    }

    /**
     * Returns the source references of the given links. Filtering through the link index happens
     * only when multi-stream is enabled for the process area, a configuration value is given, and
     * the link type is not local.
     */
    protected List<IReference> resolveLinksInLinkIndexService(Collection<ILink> links,
            String linkType, String targetUrl, String processArea, String gcConfigValue) throws TeamRepositoryException {
        List<IReference> sourceRefs = new ArrayList<IReference>();
        // Without these conditions every link's source is returned unfiltered.
        if (!isPLEMultiStreamEnabledInProject(processArea) || gcConfigValue == null
                || LinkIndexUtil.isLocalLinkType(linkType)) {

            for (ILink link : links) {
                sourceRefs.add(link.getSourceRef());
            }

        } else {
            IRQMLinkIndexService rqmLinkIndexService = (IRQMLinkIndexService) getService(IRQMLinkIndexService.class);
            String[] targetURLs = { targetUrl };
            IQualityManagerConfigurationExecutionService qmceSvc = getService(IQualityManagerConfigurationExecutionService.class);
            // A configuration value that is not a global configuration URL yields an empty list,
            // not the unfiltered sources.
            if (qmceSvc.isGlobalConfigurationURL(gcConfigValue)) {
                ILinkIndexService.LinkQueryResults results = rqmLinkIndexService.queryForLinksToTarget(targetURLs,
                        gcConfigValue, new String[] { linkType });
                Set<String> sourceURLs = new HashSet<String>();
                for (ILinkIndexService.LinkTriple remoteLink : results.links) {
                    sourceURLs.add(remoteLink.sourceURL);
                }

                for (ILink link : links) {
                    IReference reference = link.getSourceRef();
                    // Only URI references can be matched against index source URLs, so item
                    // references are dropped in this branch.
                    if (reference.isURIReference()) {
                        IURIReference uriReference = (IURIReference) reference;
                        String uri = uriReference.getURI().toString();
                        if (sourceURLs.contains(uri)) {
                            sourceRefs.add(link.getSourceRef());
                        }
                    }
                }
            }
        }
        return sourceRefs;
    }

}
