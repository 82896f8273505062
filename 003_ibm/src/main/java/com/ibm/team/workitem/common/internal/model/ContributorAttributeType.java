package com.ibm.team.workitem.common.internal.model;

import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.model.Contributor;
import com.ibm.team.workitem.common.IAuditableCommon;
import com.ibm.team.workitem.common.IWorkItemCommon;
import com.ibm.team.workitem.common.internal.attributeValueProviders.IValueSetProvider2;
import com.ibm.team.workitem.common.model.AttributeOperation;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.ItemProfile;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Attribute type for user list with special support for value set
 */
public class ContributorAttributeType extends SetAttributeType {
    /**
     * Value of limit that means every member of the process area is returned.
     */
    public static final int UNLIMITED_CONTRIBUTORS = -1;
    public static final int DEFAULT_CONTRIBUTORS = -2;
    public static final int DEFAULT_CONTRIBUTORS_LIMIT = 50;
    
    public ContributorAttributeType(String identifier) {
        super(identifier, IContributorHandle.class, ItemProfile.CONTRIBUTOR_DEFAULT,
                new AttributeOperation[] { AttributeOperation.EQUALS, AttributeOperation.NOT_EQUALS },
                new String[] { "currentUser" });
    }

    @Override
    public IContributor getNullValue(IAuditableCommon auditableCommon, IProgressMonitor monitor) throws TeamRepositoryException {
        return doGetNullValue(auditableCommon, monitor);
    }

    /**
     * The null contributor is resolved from a fixed item id, so every call refers to the same
     * contributor item.
     */
    private static IContributor doGetNullValue(IAuditableCommon auditableCommon, IProgressMonitor monitor)
            throws TeamRepositoryException {
        IAuditableHandle handle = auditableCommon.createAuditableHandle(IContributor.ITEM_TYPE, DefaultModel.NULL_CONTRIBUTOR_ITEM_ID, null);
        return (IContributor) auditableCommon.resolveAuditable(handle, ItemProfile.CONTRIBUTOR_DEFAULT, monitor);
    }

    @Override
    public IContributor[] getValueSet(IAuditableCommon auditableCommon, IWorkItem workItem, IAttribute attribute, IProgressMonitor monitor)
            throws TeamRepositoryException {
        // The plain value set has no size limit and includes archived contributors.
        return doGetValueSet(auditableCommon, workItem, attribute, monitor,UNLIMITED_CONTRIBUTORS,true);
    }

    /**
     * Returns the value set for an attribute of type IContributor.
     * 
     * @param auditableCommon {@link IAuditableCommon} instance
     * @param workItem         Work item for which the queried attribute belongs to
     * @param attribute        Attribute for which the value set is being returned. The
     *                         attribute handle is needed to figure out in which
     *                         project area's or team area's work item category the
     *                         user should be resolved from.
     * @param monitor          Progress monitor
     * @param limit            Limit on the number of contributors served (UNLIMITED_CONTRIBUTORS for no limit).
     * @param includeArchivedContributors Boolean indicating whether or not to include archived contributors
     * @return                 Value set for an attribute
     * @throws TeamRepositoryException
     */
    public static IContributor[] doGetValueSet(IAuditableCommon auditableCommon, IWorkItem workItem, IAttribute attribute, IProgressMonitor monitor,
            int limit, boolean includeArchivedContributors)
            throws TeamRepositoryException {
        IProcessAreaHandle area = null;
        // Without a work item, the project area of the attribute defines whose members are listed.
        // With a work item, the process area found for that work item is used instead.
        if (workItem == null) {
            IProjectAreaHandle projectArea = null;
            if (attribute != null) {
                projectArea = attribute.getProjectArea();
            }
            area = projectArea;
        } else {
            IWorkItemCommon workItemCommon = (IWorkItemCommon) auditableCommon.getPeer(IWorkItemCommon.class);
            area = workItemCommon.findProcessArea(workItem, monitor);
        }
        // When there is no work item and no attribute, or the work item has no process area, the
        // result is an empty array and does not contain the null contributor.
        if (area == null) {
            return new Contributor[0];
        }
        IProcessArea areaResolved =  (IProcessArea) auditableCommon.resolveAuditable(area, ItemProfile.PROCESS_AREA_DEFAULT,
                monitor);
        IContributorHandle[] members = areaResolved.getMembers();
        // Any value other than UNLIMITED_CONTRIBUTORS is used as a count; DEFAULT_CONTRIBUTORS
        // is mapped to DEFAULT_CONTRIBUTORS_LIMIT first.
        if (limit == DEFAULT_CONTRIBUTORS) {
            limit = DEFAULT_CONTRIBUTORS_LIMIT;
        }
        boolean unlimited = (limit == UNLIMITED_CONTRIBUTORS);
        // Construct the set with initial capacity for one extra space (null contributor)
        Set<IContributor> valueSet = new HashSet<IContributor>(unlimited ?
                members.length +1 : limit+1);
        // The null contributor is always the first entry and counts toward the limit+1 size, so a
        // limited result holds at most limit real contributors.
        valueSet.add(doGetNullValue(auditableCommon, monitor));
        List<? extends IAuditable> membersResolved;
        if (unlimited) {
            // The whole member list is resolved in one call. Items that are not readable may be
            // left out by the permission-aware resolve.
            membersResolved = auditableCommon.resolveAuditablesPermissionAware(Arrays.asList(members), ItemProfile.CONTRIBUTOR_DEFAULT, monitor);
            Iterator<? extends IAuditable> it = membersResolved.iterator();
            while(it.hasNext()) {
                IContributor item = (IContributor) it.next();
                if(includeArchivedContributors || !item.isArchived()) {
                    valueSet.add(item);
                }
            }
        } else { // limited
            int start = 0;
            // The loop stops once the set holds limit contributors plus the null contributor, or
            // when every member handle has been tried. Archived members that are skipped do not
            // count, so more batches are fetched to fill the gap.
            while ((valueSet.size() < limit+1) && (start < members.length)) {
                membersResolved = getMembersBatched(auditableCommon, start, limit+1, members, monitor);
                Iterator<? extends IAuditable> it = membersResolved.iterator();
                // Checking the size here as well keeps the result from growing past limit+1, even
                // when one batch holds more usable contributors than are still needed.
                while (it.hasNext() && valueSet.size() < limit+1) {
                    IContributor contrib = (IContributor) it.next();
                    if (includeArchivedContributors || !contrib.isArchived()) {
                        valueSet.add(contrib);
                    }
                }
                // Advance in chunks of size limit+1
                start += limit+1;
            }
        }

        return valueSet.toArray(new IContributor[valueSet.size()]);
    }

    /**
     * Resolves members in batches of size contributorLimit
     * 
     * @param auditableCommon {@link IAuditableCommon} instance
     * @param start First element in list to resolve
     * @param contributorLimit Size of batch to resolve, breaks after start+contributorLimit elements in the input list
     * @param members List of contributor handles
     * @param monitor Progress monitor
     * @return List of resolved contributor handles
     * @throws TeamRepositoryException
     */
    private static List<? extends IAuditable> getMembersBatched(IAuditableCommon auditableCommon, int start, int contributorLimit, IContributorHandle[] members,
            IProgressMonitor monitor) throws TeamRepositoryException {
        // The end index is clamped to members.length so the last batch can be shorter. For
        // example, with 120 members, start 102 and a batch size of 51, it copies indexes 102 to
        // 119.
        IContributorHandle[] subarray = Arrays.copyOfRange(members, start, Math.min(start + contributorLimit, members.length));
        List<IContributorHandle> subList = Arrays.asList(subarray);
        return auditableCommon.resolveAuditablesPermissionAware(subList, ItemProfile.CONTRIBUTOR_DEFAULT, monitor);
    }

    public List<Object> getValueSet(IValueSetProvider2.ValueSetProviderInput input, IProgressMonitor monitor) throws TeamRepositoryException {
        // The archived-values flag from the input is passed through, and a null result becomes an
        // empty list.
        Object[] valueSet = this.getValueSet(input.getAuditableCommon(), input.getWorkItem(), input.getAttribute(),
                input.includeArchivedValues(), monitor);
        return valueSet != null ? Arrays.<Object>asList(valueSet) : Collections.<Object>emptyList();
    }
}
