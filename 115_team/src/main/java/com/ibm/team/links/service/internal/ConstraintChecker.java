package com.ibm.team.links.service.internal;

import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.ILinkHandle;
import com.ibm.team.links.common.registry.ILinkType;
import com.ibm.team.links.common.registry.ILinkTypeRegistry;
import com.ibm.team.links.internal.links.AuditableLink;
import com.ibm.team.links.internal.links.query.BaseAuditableLinkQueryModel.AuditableLinkQueryModel;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataRow;
import com.ibm.team.repository.common.query.ast.IUUIDInputArg;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.IDataQueryResult;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerQueryService;

/**
 * Checks that a component's services only save and delete links of the link types the component
 * may use: a link type declared with a component id belongs to that component alone; one declared
 * without is open to all.
 */
public class ConstraintChecker {

    /**
     * The component whose services this checker guards. It is compared with the owner a link type
     * declares, so a null id is refused every owned type but is still allowed the open ones.
     */
    private final String componentId;

    public ConstraintChecker(String componentId) {
        this.componentId = componentId;
    }

    /**
     * @param requireRegistered whether a link type that is not registered is refused (a link of an
     *        unregistered type may still be deleted by any component)
     * @throws PermissionDeniedException when the component may not use the link type
     */
    public void checkComponentPermission(String linkTypeId, boolean requireRegistered) throws TeamRepositoryException {
        // Null when no link type is registered under this id.
        ILinkType linkType = ILinkTypeRegistry.INSTANCE.getLinkType(linkTypeId);
        if (linkType == null) {
            if (requireRegistered) {
                throw new PermissionDeniedException(NLS.bind("The link type \"{0}\" is not registered", linkTypeId)); //$NON-NLS-1$
            }
            // The type is unregistered and registration is not required, so the call goes through;
            // no owner can be checked.
            return;
        }
        String owner = linkType.getComponentId();
        // A type with no component id is open to every component. An owned type admits only its
        // owner, compared by exact string match.
        if (owner != null && !owner.equals(componentId)) {
            throw new PermissionDeniedException(NLS.bind("The component \"{0}\" may not change links of the type \"{1}\", which belongs to \"{2}\"", //$NON-NLS-1$
                    componentId, new Object[] { linkTypeId, owner }));
        }
    }

    /**
     * Checks the link type of the stored link with the id.
     */
    public void checkComponentPermission(UUID linkId, IRepositoryItemService itemService, boolean requireRegistered)
            throws TeamRepositoryException {
        // The full state of the current link is fetched just to read its type id.
        ILink link = (ILink) itemService.fetchItem(AuditableLink.ITEM_TYPE.createItemHandle(linkId, null),
                IRepositoryItemService.COMPLETE);
        checkComponentPermission(link.getLinkTypeId(), requireRegistered);
    }

    /**
     * Checks the link types of the links; the type of a link given as a bare handle is read from
     * the repository.
     */
    public void checkComponentPermission(ILinkHandle[] links, IServerQueryService queryService, boolean requireRegistered)
            throws TeamRepositoryException {
        for (ILinkHandle handle : links) {
            String linkTypeId;
            // A full link already carries its type id, which saves a query. A bare handle, or an
            // ILink without full state, is looked up instead.
            if (handle instanceof ILink && handle.hasFullState()) {
                linkTypeId = ((ILink) handle).getLinkTypeId();
            } else {
                linkTypeId = fetchLinkTypeId(handle.getItemId(), queryService);
                if (linkTypeId == null) {
                    // no such link: nothing to delete
                    continue;
                }
            }
            checkComponentPermission(linkTypeId, requireRegistered);
        }
    }

    /**
     * Returns the link type id from the link's name column, or null when no link has this id. Only
     * the first row is read.
     */
    private static String fetchLinkTypeId(UUID linkId, IServerQueryService queryService) throws TeamRepositoryException {
        AuditableLinkQueryModel model = AuditableLinkQueryModel.ROOT;
        IDataQuery query = IDataQuery.FACTORY.newInstance(model);
        IUUIDInputArg idArg = query.newUUIDArg();
        query.filter(model.itemId()._eq(idArg));
        query.select(model.name());
        // The array fills the one UUID argument that the filter declares.
        IDataQueryResult result = queryService.queryData(query, new Object[] { linkId });
        IDataRow row = result.nextDataRow();
        return row == null ? null : row.getString(0);
    }
}
