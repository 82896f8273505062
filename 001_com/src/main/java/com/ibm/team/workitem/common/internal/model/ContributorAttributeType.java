package com.ibm.team.workitem.common.internal.model;

import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAreaHandle;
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
 * Contributor attribute type.
 */
public class ContributorAttributeType extends SetAttributeType {
    
    /**
     * Value for the maximum number of contributors of a team area to be returned. 
     * No limit means that all contributors available will be returned in the value set.
     */
	public static final int UNLIMITED_CONTRIBUTORS = -1;
	/**
	 * Value for the maximum number of contributors of a team area to be returned. Default value of 50 will be used.
	 */
	public static final int DEFAULT_CONTRIBUTORS = -2;
	/**
	 * Default maximum number of contributors to be returned for a team area
	 */
	public static final int DEFAULT_CONTRIBUTORS_LIMIT = 50;
    /**
     * Singleton instance of the null contributor
     */
    private static IContributor NULL_CONTRIBUTOR = null;

    /**
     * Constructs a new contributor attribute type
     * 
     * @param identifier
     */
    public ContributorAttributeType(String identifier) {
        // Only equality and inequality are offered as operations, and "currentUser" is passed as
        // an extra value.
        super(identifier, IContributorHandle.class, ItemProfile.CONTRIBUTOR_DEFAULT, new AttributeOperation[] {
            AttributeOperation.EQUALS, AttributeOperation.NOT_EQUALS }, new String[] { "currentUser" });
    }

    @Override
    public IContributor getNullValue(IAuditableCommon auditable, IProgressMonitor monitor) throws TeamRepositoryException {
        return getNullContributor(auditable, monitor);
    }

    /**
     * Gets the null contributor
     * 
     * @return null contributor
     * @throws TeamRepositoryException
     */
    private static IContributor getNullContributor(IAuditableCommon auditable, IProgressMonitor monitor) throws TeamRepositoryException {
        // Lazy cache shared by all instances; unsynchronized, so concurrent first calls may each
        // resolve and assign it. The first resolved value is then kept for the life of the class,
        // whatever repository later callers use.
        if (NULL_CONTRIBUTOR == null) {
            NULL_CONTRIBUTOR = doGetNullValue(auditable, monitor);
        }
        return NULL_CONTRIBUTOR;
    }

    /**
     * Actually resolves the null contributor from the server
     * 
     * @return null contributor
     * @throws TeamRepositoryException
     */
    private static IContributor doGetNullValue(IAuditableCommon auditable, IProgressMonitor monitor) throws TeamRepositoryException {
        IAuditableHandle handle = auditable.createAuditableHandle(IContributor.ITEM_TYPE, DefaultModel.NULL_CONTRIBUTOR_ITEM_ID, null);
        return (IContributor) auditable.resolveAuditable(handle, ItemProfile.CONTRIBUTOR_DEFAULT, monitor);
    }

    /*
     * (Non-Javadoc)
     * 
     * @see com.ibm.team.workitem.common.internal.model.SetAttributeType#getValueSet(com.ibm.team.workitem.common.IAuditableCommon,
     *      com.ibm.team.workitem.common.model.IWorkItem, com.ibm.team.workitem.common.model.IAttribute,
     *      org.eclipse.core.runtime.IProgressMonitor)
     */
    @Override
    public IContributor[] getValueSet(IAuditableCommon auditable, IWorkItem context, IAttribute instance, IProgressMonitor monitor) throws TeamRepositoryException {
        return doGetValueSet(auditable, context, instance, monitor, UNLIMITED_CONTRIBUTORS, true);
    }

    /**
     * As getValueSet but with support for additional parameters
     * @param auditable {@link IAuditableCommon}
     * @param context {@link IWorkItem}
     * @param instance {@link IAttribute}
     * @param monitor {@link IProgressMonitor}
     * @param contributorLimit maximum number of contributors to return, or {@link #UNLIMITED_CONTRIBUTORS}
     * @param returnNonActiveContributors should non active contributors be returned in the value set
     * @return array of {@link IContributor}
     * @throws TeamRepositoryException
     */
    public static IContributor[] doGetValueSet(IAuditableCommon auditable, IWorkItem context, IAttribute instance, IProgressMonitor monitor, int contributorLimit, boolean returnNonActiveContributors) throws TeamRepositoryException {
        IProcessAreaHandle processAreaHandle = null;
        // Without a work item, the members come from the attribute's project area; with one, from
        // the process area that the work item belongs to.
        if (context == null) {
            if (instance != null) {
                processAreaHandle = instance.getProjectArea();
            }
        } else {
            IWorkItemCommon workItemCommon = (IWorkItemCommon) auditable.getPeer(IWorkItemCommon.class);
            processAreaHandle = workItemCommon.findProcessArea(context, monitor);
        }
        // No process area to take members from, so an empty array is returned and the null
        // contributor is not included.
        if (processAreaHandle == null) {
            return new Contributor[0];
        }
        IProcessArea processArea = (IProcessArea) auditable.resolveAuditable(processAreaHandle, ItemProfile.PROCESS_AREA_DEFAULT, monitor);
        IContributorHandle[] memberHandles = processArea.getMembers();
        boolean unlimitedContributors = (contributorLimit == UNLIMITED_CONTRIBUTORS);
        List<? extends IAuditable> membersList;
        
        // The limit is raised by one because the null contributor always occupies a slot in the
        // set. Example: contributorLimit 50 gives fetchLimit 51, so up to 50 real members plus the
        // null contributor are returned. With UNLIMITED_CONTRIBUTORS the value is 0 and is not
        // used. DEFAULT_CONTRIBUTORS is mapped to DEFAULT_CONTRIBUTORS_LIMIT, giving a fetchLimit
        // of 51.
        int fetchLimit = unlimitedContributors?0:((contributorLimit == DEFAULT_CONTRIBUTORS ? DEFAULT_CONTRIBUTORS_LIMIT : contributorLimit)+1);
        // Sized for every member plus the null contributor. Being a set, it drops duplicate
        // contributors and does not keep member order.
        Set<IContributor> contributorSet = new HashSet<IContributor>(unlimitedContributors?(memberHandles.length+1):fetchLimit); // The null contributor counts towards the set size
        // Added first so it is always part of a non-empty result and counts toward the limit.
        contributorSet.add(getNullContributor(auditable, monitor));	    
        if (unlimitedContributors) {
        	// Permission-aware resolution may leave out members the caller cannot read, so the
        	// result can be smaller than the handle count.
        	membersList = auditable.resolveAuditablesPermissionAware(Arrays.asList(memberHandles), ItemProfile.CONTRIBUTOR_DEFAULT, monitor);
			for (IAuditable member : membersList) {
				if (!returnNonActiveContributors && ((IContributor) member).isArchived()) {
					continue; // We are dropping a contributor from returned list
				}
				contributorSet.add(((IContributor) member));
			}
        } else {
        	// Resolve members in batches of fetchLimit until enough contributors have been collected
        	int startIndex = 0;
        	// Each pass resolves at most fetchLimit handles, so large teams are not resolved all
        	// at once. Archived members that are skipped or handles the caller may not read leave
        	// the set short, which lets the loop fetch further batches until the set is full or
        	// all handles are used.
        	while (contributorSet.size() < fetchLimit && startIndex < memberHandles.length) {
        		membersList = getMembersBatched(auditable, startIndex, fetchLimit, memberHandles, monitor);
    			// The size check stops partway through a batch once the limit is reached, so the
    			// result never has more than fetchLimit entries.
    			for (Iterator<? extends IAuditable> iterator = membersList.iterator(); iterator.hasNext() && contributorSet.size() < fetchLimit;) {
					IContributor member = (IContributor) iterator.next();
					if (!returnNonActiveContributors && member.isArchived()) {
	                    continue; // We are dropping a contributor from returned list
	                }
					contributorSet.add(member);
				}
                // Advances by batch size rather than by members added, so every handle is looked
                // at once even when some are dropped.
                startIndex += fetchLimit;
            }
        }
    	return contributorSet.toArray(new IContributor[contributorSet.size()]);
	}

    /**
     * 
     * Resolves the subset of member handles starting at the given index
     * 
     * @param auditable {@link IAuditableCommon}
     * @param startIndex indice into the array of handles
     * @param fetchLimit maximum number of handles to resolve
     * @param memberHandles {@link IContributorHandle}
     * @param monitor {@link IProgressMonitor}
     * @return List<? extends IAuditable>
     * @throws TeamRepositoryException
     */
	private static List<? extends IAuditable> getMembersBatched(IAuditableCommon auditable, int startIndex, int fetchLimit,
			IContributorHandle[] memberHandles, IProgressMonitor monitor)
			throws TeamRepositoryException {
		List<? extends IAuditable> membersList;
		// The end index is clamped so the last batch may be shorter than fetchLimit. Example: 120
		// handles with fetchLimit 51 give batches 0-51, 51-102 and 102-120.
		IContributorHandle[] subsetHandles = Arrays.copyOfRange(memberHandles, startIndex, Math.min(startIndex + fetchLimit, memberHandles.length));            	
	    List<IContributorHandle> subList = Arrays.asList(subsetHandles);	    
		membersList = auditable.resolveAuditablesPermissionAware(subList, ItemProfile.CONTRIBUTOR_DEFAULT, monitor);
		return membersList;
	}
	
	/**
     * Returns the value set for the given provider input as a list.
     */
    public List<Object> getValueSet(IValueSetProvider2.ValueSetProviderInput input, IProgressMonitor monitor) throws TeamRepositoryException {
		// Archived values are passed through from the provider input, and a null result becomes an
		// empty list.
		Object[] values = getValueSet(input.getAuditableCommon(), input.getWorkItem(), input.getAttribute(), input.includeArchivedValues(), monitor);
        return values != null ? Arrays.asList(values) : Collections.emptyList();
    }
}
