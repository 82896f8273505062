/*
 * Gathers, for a plan, the contributors of its included team areas and their allocations, absences
 * and work environments over the plan's date span, fetched from the resource planning service.
 * Contributor handles are cached on first request. The three result collections are filled
 * together by one load, which whichever fetch method first finds its collection unset triggers;
 * later calls return the same collections. The date span falls back to development line dates, or
 * the current time, when the iteration has none. The resolve helper supplies the iteration, team
 * areas, project area, plan owner and service.
 */
package com.ibm.team.apt.internal.service.tools;

import com.ibm.team.apt.common.resource.IContributorAbsenceHandle;
import com.ibm.team.apt.common.resource.IContributorResourceDetails;
import com.ibm.team.apt.common.resource.IResourcePlanningService;
import com.ibm.team.apt.common.resource.IWorkResourceDetails;
import com.ibm.team.apt.internal.common.resource.ContributorWorkEnvironment;
import com.ibm.team.apt.internal.common.resource.dto.DTO_ContributorInfo;
import com.ibm.team.apt.internal.common.util.Dates;
import com.ibm.team.apt.internal.common.util.ItemHashSet;
import com.ibm.team.apt.internal.common.util.ItemSet;
import com.ibm.team.process.common.IIteration;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.internal.model.DefaultModel;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Resolves contributors allocation
 */
public class AllocationResolver {
  
    private final AbstractPlanResolveHelper fResolveHelper;
    /**
     * Built by doFetchContributors on the first fetchContributors or getContributors call; null
     * until then.
     */
    private ItemSet<IContributorHandle> fContributorHandles;
    /**
     * These three stay null until loadContributorResourceDetails runs, which sets all of them at
     * once.
     */
    private Collection<IWorkResourceDetails> fAllocations;    
    private Collection<IContributorAbsenceHandle> fAbsences;
    private Collection<ContributorWorkEnvironment> fWorkEnvironments;

    public AllocationResolver(AbstractPlanResolveHelper resolveHelper) {
        this.fResolveHelper = resolveHelper;
    }
    
    /**
     * Returns only allocations owned by an included team member area and on the plan's development
     * line; see processContributorInfo.
     */
    public Collection<IWorkResourceDetails> fetchAllocations() throws TeamRepositoryException {
        if (fAllocations == null) {
            loadContributorResourceDetails();
        }
        return fAllocations;
    }
    
    public Collection<IContributorAbsenceHandle> fetchAbsences() throws TeamRepositoryException {
        if (fAbsences == null) {
            loadContributorResourceDetails();
        }
        return fAbsences;
    }
    
    public Collection<ContributorWorkEnvironment> fetchResourceDetails() throws TeamRepositoryException {
        if (fWorkEnvironments == null) {
            loadContributorResourceDetails();
        }
        return fWorkEnvironments;
    }

    
    /**
     * Creates all three collections before fetching, so after one load every fetch method's null
     * check passes, whichever method triggered it.
     */
    private void loadContributorResourceDetails() throws TeamRepositoryException {
        this.fAllocations = new ArrayList<IWorkResourceDetails>();
        this.fAbsences = new ArrayList<IContributorAbsenceHandle>();     
        this.fWorkEnvironments = new ArrayList<ContributorWorkEnvironment>();         

        ItemSet<IContributorHandle> contributorHandles = fetchContributors();
        loadContributorResourceDetails(contributorHandles);
    }

    /**
     * Works out start and end timestamps, asks the service for the contributor info of every
     * handle in one call, and folds each returned info into the cached collections.
     */
    private void loadContributorResourceDetails(ItemSet<IContributorHandle> contributorHandles) throws TeamRepositoryException {
        IIteration interval = fResolveHelper.fetchIteration();
        Timestamp startDate = Dates.toTimestamp(interval.getStartDate());
        Timestamp endDate = Dates.toTimestamp(interval.getEndDate());

        // If iteration dates aren't set we need to define a time span for which to report work details.
        // Use development line dates if they are set, otherwise use "now"
        if (startDate==null) {
            if (fResolveHelper.fetchDevelopmentLine().getStartDate() != null) {
                startDate = Dates.toTimestamp(fResolveHelper.fetchDevelopmentLine().getStartDate());
            } else {
                // Example: an iteration without dates under a development line without a start
                // date uses the time of this call as the start.
                startDate = new Timestamp(System.currentTimeMillis());
            }
        } 
        // An end date is never taken from the current time; when neither iteration nor development
        // line supplies a usable one, endDate stays null and is passed on as null. A development
        // line ending on or before the start is ignored, since before is strict.
        if (endDate==null && fResolveHelper.fetchDevelopmentLine().getEndDate() != null) {
        	Timestamp devLineEndDate = new Timestamp(fResolveHelper.fetchDevelopmentLine().getEndDate().getTime());
        	if(startDate.before(devLineEndDate)) {
        		endDate = devLineEndDate; //Use only if the end date is later than the start date
        	}
        }
        
        IProjectAreaHandle projectArea = this.fResolveHelper.getProjectArea();
        IProcessAreaHandle planOwner = this.fResolveHelper.getProcessArea();
        IResourcePlanningService resourceService = (IResourcePlanningService)this.fResolveHelper.getService(IResourcePlanningService.class);
        DTO_ContributorInfo[] infos = resourceService.fetchContributorInfo3(contributorHandles.toArray(new IContributorHandle[contributorHandles.size()]),
                startDate, endDate, projectArea, planOwner, true);
        
        for(DTO_ContributorInfo info : infos) {
            processContributorInfo(info, startDate, endDate);
        }

    }

    /**
     * Keeps an allocation only when its owner is one of the included team member areas and its
     * development line has the same item id as the plan iteration's; e.g. an allocation owned by
     * an excluded team, or on another timeline, is dropped. Absences are added without filtering,
     * and one work environment is added per info.
     */
    private void processContributorInfo(DTO_ContributorInfo info, Timestamp startDate, Timestamp endDate) throws TeamRepositoryException {
        ItemSet<IProcessAreaHandle> areas = this.fResolveHelper.fetchIncludedTeamMemberAreaHandles();
        IItemHandle planTimeLine = this.fResolveHelper.fetchIteration().getDevelopmentLine();
        List<IWorkResourceDetails> details = info.getWorkDetails();
        for (IWorkResourceDetails allocation : details) {
            if (areas.contains(allocation.getOwner()) && allocation.getDevelopmentLine().sameItemId(planTimeLine)) {
                this.fAllocations.add(allocation);
            }
        }
        this.fAbsences.addAll(info.getAbsences());
        IContributorResourceDetails contributorDetails = info.getContributorDetails();
        ContributorWorkEnvironment workEnvironment = new ContributorWorkEnvironment(info.getContributor());
        // Prefers the work location from the contributor's own resource details; the work days
        // come from that same location, so location and days always match.
        if (contributorDetails!=null) {
            workEnvironment.setWorkLocationDefinition(contributorDetails.getWorkLocation());
            workEnvironment.setWorkDayDefintions(contributorDetails.getWorkLocation().getWorkDays());
        } else {
            // Without contributor details, get at the work environment details from the info
            workEnvironment.setWorkLocationDefinition(info.getWorkLocation());
            workEnvironment.setWorkDayDefintions(info.getWorkLocation().getWorkDays());
        }
        this.fWorkEnvironments.add(workEnvironment);
    }

    /**
     * Returns the cached contributor set as a collection, fetching it first if needed.
     */
    public Collection<IContributorHandle> getContributors() throws TeamRepositoryException {
        return fetchContributors().toCollection();
    }
    
    public ItemSet<IContributorHandle> fetchContributors() throws TeamRepositoryException {
    	if (this.fContributorHandles==null) {
    		doFetchContributors();
    	}
        return this.fContributorHandles;
    }

    /**
     * Members come from each included team member area, added after the unassigned handle.
     */
    private void doFetchContributors() throws TeamRepositoryException {
        this.fContributorHandles = new ItemHashSet<IContributorHandle>();
        // add unassigned member so all allocations on unassigned work still show up
        IContributorHandle unassigned = (IContributorHandle) IContributor.ITEM_TYPE.createItemHandle(DefaultModel.NULL_CONTRIBUTOR_ITEM_ID, null);
        this.fContributorHandles.add(unassigned);
        List<IProcessArea> planProcessAreas = this.fResolveHelper.fetchIncludedTeamMemberAreas();
        for (IProcessArea processArea : planProcessAreas) {
            IContributorHandle[] processMembers = processArea.getMembers();
            this.fContributorHandles.addAll(Arrays.asList(processMembers));
        }
    }

}
