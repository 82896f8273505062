package com.ibm.team.process.internal.service;
import com.ibm.team.process.common.IDevelopmentLine;
import com.ibm.team.process.common.IDevelopmentLineHandle;
import com.ibm.team.process.common.IIteration;
import com.ibm.team.process.common.IIterationType;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAttachment;
import com.ibm.team.process.common.IProcessAttachmentHandle;
import com.ibm.team.process.common.IProcessContainer;
import com.ibm.team.process.common.IProcessContainerHandle;
import com.ibm.team.process.common.IProcessDefinition;
import com.ibm.team.process.common.IProcessDefinitionHandle;
import com.ibm.team.process.common.IProcessItem;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.IProjectLink;
import com.ibm.team.process.common.IProjectLinkHandle;
import com.ibm.team.process.common.IReadAccessList;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.common.service.ProcessDataValidationException;
import com.ibm.team.process.internal.common.ProjectArea;
import com.ibm.team.process.internal.common.ProjectLink;
import com.ibm.team.process.internal.common.service.IProcessService;
import com.ibm.team.process.internal.common.util.ProcessModelCache;
import com.ibm.team.process.internal.service.enterprise.RemoteEnterpriseProcessUpdater;
import com.ibm.team.process.internal.service.merge.ProcessSpecificationMerger;
import com.ibm.team.process.internal.service.rest.IServiceContext;
import com.ibm.team.process.internal.service.util.ApplicationVisibilityUtil;
import com.ibm.team.process.internal.service.util.ProcessMergeLogUtil;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ILicenseService;
import com.ibm.team.repository.common.IReconcileReport;
import com.ibm.team.repository.common.LicenseNotGrantedException;
import com.ibm.team.repository.common.LineDelimiter;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Auditable;
import com.ibm.team.repository.common.model.ReconcileKind;
import com.ibm.team.repository.common.model.ReconcileReport;
import com.ibm.team.repository.common.model.RepositoryFactory;
import com.ibm.team.repository.common.service.IPermissionService;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.common.utils.HashCode;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IRepositoryItemService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import org.eclipse.osgi.util.NLS;

public class ProcessService
    extends AbstractService
    implements IProcessService, IProcessServerService, IServiceContext, IProcessInternalServerService, IProjectAreaExtendedChangeService
{
    private static final String PROCESS_MERGE_TAG = "Apply configuration-data-delta when updating process specification for pre 4.0 clients"; //$NON-NLS-1$

    private ProcessModelCache fModelCache;

    /**
     * Returns a modified working copy of the consumer project area only when its specification
     * holds a configuration-data-delta and the merge yields a result. Otherwise it returns null
     * and nothing is stored.
     */
    private IProjectArea mergeProcessToRemoveDeltas(IContent providerSpecification, IItemHandle consumerHandle) throws TeamRepositoryException
    {
        final IProjectArea processConsumer = (IProjectArea) getService(IRepositoryItemService.class).fetchItem(consumerHandle,
                IRepositoryItemService.COMPLETE);
        IProjectArea workingCopy = (IProjectArea)processConsumer.getWorkingCopy();
        Map consumerProcessData = workingCopy.getProcessData();
        if(consumerProcessData != null)
        {
            IContent consumerSpecification = (IContent)consumerProcessData.get("com.ibm.team.internal.process.40.compiled.xml"); //$NON-NLS-1$
            if (consumerSpecification != null)
            {
                //We have a consumer specification.  Look for a config-data-delta tag
                if (hasConfigDataDelta(consumerSpecification,this))
                {
                    //Found a configuration data delta, merge the specifications
                    ProcessSpecificationMerger merger = new ProcessSpecificationMerger(this);
                    ProcessMergeLogUtil processLog = new ProcessMergeLogUtil(getServiceContext(),
                            PROCESS_MERGE_TAG);
                    // The merge runs between enter and leave, so its log output is grouped under
                    // PROCESS_MERGE_TAG.
                    processLog.enterRequest();
                    String result = merger.mergeConfigurationData(providerSpecification, consumerSpecification);
                    processLog.leaveRequest();
                    // The consumer content id is passed on as the predecessor of the newly stored
                    // merged content.
                    UUID previousId = consumerSpecification.getContentId();

                    if (result != null)
                    {
                        //Store the merged specification in the working copy
                        consumerProcessData.put("com.ibm.team.internal.process.compiled.xml", createContentFromString(result, previousId)); //$NON-NLS-1$
                        return workingCopy;
                    }
                }
            }
        }
        return null;
    }

    private UUID getProviderId(IItemHandle processProvider)
    {
        // A null provider yields a null id rather than an exception.
        if (processProvider == null)
        {
            return null;
        }
        return processProvider.getItemId();
    }

    public boolean is3xClient()
    {
        // The version is read for the foundation configuration of the requesting client.
        String linkVersion = getRequestingConfigurationVersionFor("com.ibm.team.jazz.foundation"); //$NON-NLS-1$
        if(linkVersion != null && linkVersion.length() > 0)
        {
            // Only the first character is checked, so "3.0.1" counts as 3.x while "4.0", null and
            // "" do not.
            if (linkVersion.charAt(0) == '3')
            {
                return true;
            }
        }
        return false;
    }


    public static boolean hasConfigDataDelta(IContent specification, IServiceContext context) throws TeamRepositoryException
    {
        return hasConfigDataDelta(specification, (IContentService)context.getPeerService(IContentService.class));
    }

    public static boolean hasConfigDataDelta(IContent specification, IContentService contentService) throws TeamRepositoryException
    {
        // The tag is encoded in the specification's own charset so its bytes line up with the
        // stored content. If that charset name is unknown, the platform default encoding is used
        // instead.
        byte[] tag;
        try
        {
            tag = "configuration-data-delta".getBytes(specification.getCharacterEncoding()); //$NON-NLS-1$
        }
        catch (UnsupportedEncodingException e)
        {
            tag = "configuration-data-delta".getBytes(); //$NON-NLS-1$
        }
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        // The whole specification is buffered in memory before scanning, so the cost grows with
        // the content size.
        contentService.retrieveContent(specification, outStream);
        byte [] bytes = outStream.toByteArray();
        try
        {
            outStream.close();
        }
        catch (IOException e)
        {
            //do nothing
        }

        //Now, iterate byte-by-byte looking for the tag.
        int matchLength = 0;
        // The scan matches the tag only as one contiguous run of raw bytes. Any mismatching byte
        // resets the count to zero, and the loop moves on to the next byte. Empty content returns
        // false without touching the tag array.
        for (int i=0; i<bytes.length; i++)
        {
            if (bytes[i] == tag[matchLength])
            {
                //Increment the match length
                matchLength++;

                //Check and see if we've matched the whole tag
                if (matchLength == tag.length)
                {
                    return true;
                }
            }
            else
            {
                //Reset the match counter
                matchLength = 0;
            }
        }

        return false;
    }

    private IContent createContentFromString(String content, UUID previousId) throws TeamRepositoryException
    {
        try
        {
            byte[] bytes = content.getBytes("UTF-8"); //$NON-NLS-1$
            ByteArrayInputStream iStream = new ByteArrayInputStream(bytes);
            IContentService contentService = (IContentService)getService(IContentService.class);

            HashCode hashCode = HashCode.createHashCode(iStream);
            // Computing the hash reads the stream to its end. Reset rewinds it to the first byte
            // so storeContent3 receives the full content. Without it, zero bytes would be stored
            // against a non-empty length.
            iStream.reset();
            // The length is the UTF-8 byte count, not the character count. For example, "é" is one
            // char but two bytes.
            return contentService.storeContent3("text/xml", //$NON-NLS-1$
                    "UTF-8", //$NON-NLS-1$
                    LineDelimiter.LINE_DELIMITER_NONE,
                    iStream,
                    bytes.length,
                    previousId,
                    hashCode);
        }
        catch(IOException e)
        {
            throw new TeamRepositoryException(e);
        }
    }

    private IContent copyContent(IContent processContent, UUID previousId) throws TeamRepositoryException
    {
        return ProcessItemSaveUtil.copyContent(processContent, (IContentService)getService(IContentService.class), null);
    }

    private void setProcessDefinitionComputedFields(IProcessDefinition definition) throws TeamRepositoryException
    {
        String processId = definition.getProcessId();
        String kind = definition.getOwningApplicationKey();
        // The unique id combines the process id with the owning application key. It is set before
        // the backward compatibility update runs.
        definition.setUniqueProcessId(ApplicationVisibilityUtil.composeUniqueProcessId(processId, kind) );
        updateBackwardCompatibilityProcess(definition);
    }

    private void setProjectLinkComputedFields(ProjectLink projectLink)
    {
        projectLink.setUniqueId(projectLink.getProjectArea().getItemId().getUuidValue() +
                                projectLink.getLinkType() +
                                projectLink.getTargetUrl() +
                                projectLink.getTargetServicesUrl());
    }

    /**
     * A null handle means a new definition is being saved, and only the denial message differs.
     * Permission is checked before the license, so a caller without permission fails before any
     * license is assigned.
     */
    private void assertCanSaveProcessDefinition(IProcessDefinitionHandle handle) throws LicenseNotGrantedException, PermissionDeniedException
    {
        String message;
        if (handle == null)
        {
            /*
             * no previous process definition, so a new process definition
             * is being saved
             */
            message = Messages.getClientString("ProcessService.31"); //$NON-NLS-1$
        }
        else
            message = Messages.getClientString("ProcessService.32"); //$NON-NLS-1$

        /* check permission */
        ((IPermissionService) getService(IPermissionService.class)).assertPermissionWithMessage("JazzProjectAdmins", message); //$NON-NLS-1$
        /* check product license */
        ((ILicenseService)getService(ILicenseService.class)).assertLicenseAndAssign("com.ibm.team.process.server.saveProcessTemplate"); //$NON-NLS-1$
    }

    /**
     * The comparison ignores order: the arrays must be the same length, and every previous
     * administrator id must appear among the new ones. It scans nested loops, so the cost is the
     * product of the two lengths.
     */
    private boolean equalAdministrators(IProcessArea prevArea, IProcessArea newArea)
    {
        IContributorHandle[] prevAdmins = prevArea.getAdministrators();
        IContributorHandle[] newAdmins = newArea.getAdministrators();
        if (prevAdmins.length != newAdmins.length)
            return false;
        for (int i = 0; i < prevAdmins.length; i++)
        {
            IContributorHandle prevAdmin = prevAdmins[i];
            boolean match = false;
            for (int j = 0; j < newAdmins.length; j++)
            {
                IContributorHandle newAdmin = newAdmins[j];
                if (newAdmin.sameItemId(prevAdmin))
                {
                    match = true;
                    break;
                }
            }
            if (!match)
                return false;
        }
        return true;
    }

    /**
     * Attachments are matched by item id. Any previous attachment absent from the updated
     * container is deleted, and new ones are left alone.
     */
    protected void deleteRemovedAttachments(IProcessContainer updatedContainer, IProcessContainer previousContainer) throws TeamRepositoryException
    {
        IProcessAttachmentHandle[] previousAttachments = previousContainer.getAttachments();
        IProcessAttachmentHandle[] newAttachments = updatedContainer.getAttachments();
        for (int i = 0; i < previousAttachments.length; i++)
        {
            IProcessAttachmentHandle prevAttachment = previousAttachments[i];
            boolean found = false;
            for (int j = 0; j < newAttachments.length; j++)
            {
                IProcessAttachmentHandle newAttachment = newAttachments[j];
                if (newAttachment.sameItemId(prevAttachment))
                {
                    found = true;
                    break;
                }
            }
            if (!found)
            {
                // The attachment is fetched before deletion because its full state is needed
                // afterwards to build the push arguments.
                IProcessAttachment prevAttachmentObject = (IProcessAttachment) getService(IRepositoryItemService.class).fetchItem(
                        prevAttachment,
                        IRepositoryItemService.COMPLETE);
                getService(IRepositoryItemService.class).deleteItem(prevAttachment);
                List<RemoteEnterpriseProcessUpdater.ProcessPushArgs> argsList = getRemoteEnterpriseProcessUpdater().getProcessPushArgs(prevAttachmentObject);
                for (RemoteEnterpriseProcessUpdater.ProcessPushArgs processPushArgs : argsList)
                {
                    // Remote provider updates are queued to run after the outermost transaction
                    // rather than inline, one task per push argument.
                    getTransactionService().executeTaskAfterCurrentOutermostTransaction("com.ibm.team.process", "RemoteProcessProviderChangeTask", processPushArgs.toTaskParameters()); //$NON-NLS-1$ //$NON-NLS-2$
                }
            }
        }
    }

    /**
     * Links are matched by item id, as for attachments. Only links dropped from the updated area
     * are deleted.
     */
    protected void deleteRemovedLinks(IProjectArea updatedProjectArea, IProjectArea previousProjectArea) throws TeamRepositoryException
    {
        IProjectLinkHandle[] previousLinks = previousProjectArea.getProjectLinks();
        IProjectLinkHandle[] newLinks = updatedProjectArea.getProjectLinks();
        for (int i = 0; i < previousLinks.length; i++)
        {
            IProjectLinkHandle prevLink = previousLinks[i];
            boolean found = false;
            for (int j = 0; j < newLinks.length; j++)
            {
                IProjectLinkHandle newLink = newLinks[j];
                if (newLink.sameItemId(prevLink))
                {
                    found = true;
                    break;
                }
            }
            if (!found)
            {
                getService(IRepositoryItemService.class).deleteItem(prevLink);
            }
        }
    }

    /**
     * The report is a conflicting update. Its base is the state the outgoing working copy was made
     * from, incoming is the current stored state, and the merge result starts as a working copy of
     * incoming.
     */
    private IReconcileReport computeReconcileReport(IProcessItem outgoing) throws TeamRepositoryException {
        ReconcileReport report = RepositoryFactory.eINSTANCE.createReconcileReport();
        IAuditableHandle stateHandle =  (IAuditableHandle) outgoing.getItemType().createItemHandle(outgoing.getItemId(), ((Auditable)outgoing).getWorkingCopyPredecessor());
        report.setBase(getService(IRepositoryItemService.class).fetchState(stateHandle, IRepositoryItemService.COMPLETE));
        report.setOutgoing(outgoing);
        IAuditable incoming = (IAuditable) getService(IRepositoryItemService.class).fetchItem(outgoing.getItemHandle(), IRepositoryItemService.COMPLETE);
        report.setIncoming(incoming);
        report.setMergeResult((IAuditable)incoming.getWorkingCopy());
        report.setInternalKind(ReconcileKind.CONFLICTING_UPDATE_LITERAL);
        return report;
    }

    private void validatePreSave(IProcessItem newProcessItem) throws ProcessDataValidationException, TeamRepositoryException
    {
        // Each type code is paired with the interface it is cast to. Codes not listed, such as 4,
        // pass with no pre-save checks.
        switch (newProcessItem.getProcessItemType())
        {
            case 1:
                validateProjectAreaPreSave((IProjectArea)newProcessItem);
                break;

            case 2:
                validateTeamAreaPreSave((ITeamArea)newProcessItem);
                break;

            case 3:
                validateProcessDefinitionPreSave((IProcessDefinition)newProcessItem);
                break;

            case 5:
                validateDevelopmentLinePreSave((IDevelopmentLine)newProcessItem);
                break;

            case 6:
                validateIterationePreSave((IIteration)newProcessItem);
                break;

            case 7:
                validateIterationTypePreSave((IIterationType)newProcessItem);
                break;

            case 8:
                validateAttachmentPreSave((IProcessAttachment)newProcessItem);
                break;

            case 9:
                validateReadAccessListPresave((IReadAccessList)newProcessItem);
                break;

            case 10:
                validateProjectLinkPreSave((IProjectLink)newProcessItem);
                break;

            default:
                break;
        }
    }

    private void validateReadAccessListPresave(IReadAccessList readAccessList) throws ProcessDataValidationException
    {
        IProjectAreaHandle projectAreaHandle = readAccessList.getProjectArea();
        if (projectAreaHandle == null)
            throw new ProcessDataValidationException(Messages.getClientString("ProcessService.182")); //$NON-NLS-1$
    }

    private void validateProjectLinkPreSave(IProjectLink projectLink) throws TeamRepositoryException
    {
        IProjectAreaHandle projectAreaHandle = projectLink.getProjectArea();
        if (projectAreaHandle == null)
            throw new ProcessDataValidationException(Messages.getClientString("ProcessService.201")); //$NON-NLS-1$

        String label = projectLink.getLabel();
        // Blank means null, empty, or only whitespace after trim.
        if (label == null || label.trim().length() == 0)
            throw new ProcessDataValidationException(Messages.getClientString("ProcessService.202")); //$NON-NLS-1$

        String linkType = projectLink.getLinkType();
        if (linkType == null || linkType.trim().length() == 0)
            throw new ProcessDataValidationException(Messages.getClientString("ProcessService.203")); //$NON-NLS-1$

        String targetUrl = projectLink.getTargetUrl();
        if (targetUrl == null || targetUrl.trim().length() == 0)
            throw new ProcessDataValidationException(Messages.getClientString("ProcessService.204")); //$NON-NLS-1$

        String targetServicesUrl = projectLink.getTargetServicesUrl();
        if (targetServicesUrl == null || targetServicesUrl.trim().length() == 0)
            throw new ProcessDataValidationException(Messages.getClientString("ProcessService.15")); //$NON-NLS-1$

        // Link identity is the project area, type, target URL and services URL together. A match
        // is rejected only when it is a different item, so an existing link may be resaved
        // unchanged.
        IProjectLink existingLink = findProjectLink(projectLink.getProjectArea(), linkType, targetUrl, targetServicesUrl);
        if (existingLink != null && !existingLink.sameItemId(projectLink))
            throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.18"), new String[] { label })); //$NON-NLS-1$

    }

    private void validateAttachmentPreSave(IProcessAttachment attachment) throws ProcessDataValidationException, TeamRepositoryException
    {
        String path = attachment.getPath();
        // Unlike the ids checked elsewhere, the path is not trimmed, so a whitespace-only path
        // passes.
        if (path == null || path.length() == 0)
            throw new ProcessDataValidationException(Messages.getClientString("ProcessService.33")); //$NON-NLS-1$
        IContent content = attachment.getContent();
        if (content == null)
            throw new ProcessDataValidationException(Messages.getClientString("ProcessService.34")); //$NON-NLS-1$

        IProcessContainerHandle processContainerHandle = attachment.getProcessContainer();
        if (processContainerHandle == null)
            throw new ProcessDataValidationException(Messages.getClientString("ProcessService.35")); //$NON-NLS-1$

    }

    private void validateIterationTypePreSave(IIterationType iterationType) throws ProcessDataValidationException
    {
        String id = iterationType.getId();
        if (id == null || id.length() == 0)
            throw new ProcessDataValidationException(Messages.getClientString("ProcessService.36")); //$NON-NLS-1$
        IProjectAreaHandle projectAreaHandle = iterationType.getProjectArea();
        if (projectAreaHandle == null)
            throw new ProcessDataValidationException(Messages.getClientString("ProcessService.115")); //$NON-NLS-1$
    }

    /**
     * Validates a single item without saving it. The item serves as both previous and new state,
     * and license checks are skipped.
     */
    public void validateProcessItem(IProcessItem newItem) throws ProcessDataValidationException, TeamRepositoryException
    {
        validatePreSave(newItem);
        validatePostSave(newItem, newItem,true);
        if (newItem instanceof IProcessArea)
        {
            IProjectArea pa;
            if (newItem instanceof IProjectArea)
            {
                pa = (IProjectArea)newItem;
            }
            else
            {
                // For a non-project process area, the owning project area is fetched so the
                // hierarchy check runs on the whole tree.
                IProcessArea processArea = (IProcessArea)newItem;
                pa = (IProjectArea)getService(IRepositoryItemService.class).fetchItem(processArea.getProjectArea(), IRepositoryItemService.COMPLETE);
            }
            validateHierarchy(pa);
        }
        // Set-level validators are reused by wrapping the item in a one-element array, with no
        // items marked for removal.
        IProcessItem[] listArg = new IProcessItem[] { newItem };
        validateIterationStructure(listArg, Collections.EMPTY_LIST);
        validateAttachments(listArg);
        validateProjectLinks(listArg);
        validateReadAccessLists(listArg);
    }

    /**
     * Only project areas, team areas and process definitions have post-save checks. The flag is
     * used only for process definitions.
     */
    private void validatePostSave(IProcessItem previousItem, IProcessItem newItem, boolean ignoreLicenseValidation) throws ProcessDataValidationException,
            TeamRepositoryException
    {
        switch (newItem.getProcessItemType())
        {
            case 1:
                validateProjectAreaPostSave((IProjectArea)previousItem, (IProjectArea)newItem);
                break;

            case 2:
                validateTeamAreaPostSave((ITeamArea)previousItem, (ITeamArea)newItem);
                break;

            case 3:
                validateProcessDefinitionPostSave((IProcessDefinition)previousItem, (IProcessDefinition)newItem,ignoreLicenseValidation);
                break;

            default:
                break;
        }
    }

    private void validateDevelopmentLinePreSave(IDevelopmentLine newLine) throws ProcessDataValidationException
    {
        IProjectAreaHandle projectAreaHandle = newLine.getProjectArea();
        if(projectAreaHandle == null)
            throw new ProcessDataValidationException(Messages.getClientString("ProcessService.37")); //$NON-NLS-1$

        String id = newLine.getId();
        if(id == null || id.trim().length() == 0)
            throw new ProcessDataValidationException(Messages.getClientString("ProcessService.38")); //$NON-NLS-1$

        // A start date without an end date is allowed, but an end date requires a start date.
        // Equal start and end dates pass because after() is strict.
        Date endDate = newLine.getEndDate();
        if(endDate != null)
        {
            Date startDate = newLine.getStartDate();
            if(startDate == null)
                throw new ProcessDataValidationException(Messages.getClientString("ProcessService.192")); //$NON-NLS-1$

            if(startDate.after(endDate))
                throw new ProcessDataValidationException(Messages.getClientString("ProcessService.193")); //$NON-NLS-1$
        }
    }

    private void validateIterationePreSave(IIteration newIteration) throws ProcessDataValidationException
    {
        IDevelopmentLineHandle developmentLineHandle = newIteration.getDevelopmentLine();

        if(developmentLineHandle == null)
            throw new ProcessDataValidationException(Messages.getClientString("ProcessService.39")); //$NON-NLS-1$

        String id = newIteration.getId();
        if(id == null || id.trim().length() == 0)
            throw new ProcessDataValidationException(Messages.getClientString("ProcessService.40")); //$NON-NLS-1$

        Date endDate = newIteration.getEndDate();
        // The same date rules apply here as for development lines.
        if(endDate != null)
        {
            Date startDate = newIteration.getStartDate();
            if(startDate == null)
                throw new ProcessDataValidationException(Messages.getClientString("ProcessService.41")); //$NON-NLS-1$

            if(startDate.after(endDate))
                throw new ProcessDataValidationException(Messages.getClientString("ProcessService.42")); //$NON-NLS-1$
        }
    }

    private IProjectArea initializeProcess(IProjectArea projectarea) throws TeamRepositoryException {
        IProcessDefinitionHandle processHandle = projectarea.getProcessDefinition();
        IRepositoryItemService itemService = getService(IRepositoryItemService.class);
        IProcessDefinition definition = null;
        if(processHandle != null)
        {
            definition = (IProcessDefinition)itemService.fetchItem(processHandle, computeProperties(processHandle));
        }
        // With no fetched definition and neither a local nor a remote process provider, the area
        // is saved as is. Otherwise the initializer runs, even if the definition is null.
        if(definition == null && ((ProjectArea)projectarea).getProcessProvider() == null && ((ProjectArea)projectarea).getRemoteProcessProvider() == null)
            return (IProjectArea)itemService.saveItem(projectarea);
        else
        {
            IContentService contentService = (IContentService)getService(IContentService.class);
            IContributor authenticatedContributor = (IContributor)itemService.fetchItem(getAuthenticatedContributor(), IRepositoryItemService.COMPLETE);
            ILicenseService licenseService = (ILicenseService)getService(ILicenseService.class);
            IQueryService queryService = (IQueryService)getService(IQueryService.class);
            // The initializer gets the authenticated contributor fully fetched and the shared
            // model cache.
            IProcessDataInitializer initializer = new DefaultProcessDataInitializer(new ServerProcessContext(this, itemService,contentService, licenseService, authenticatedContributor, getModelCache(),queryService,this));
            return initializer.initializeProcessData(projectarea, definition);
        }

    }

    private ProcessModelCache getModelCache()
    {
        return fModelCache;
    }

}
