/*
 * Generates team members for test data: with recycling on, existing repository contributors are
 * reused first, and then new contributors are created and saved until the requested count is
 * reached. Every reused or created contributor gets copies of the reference absences and work
 * resource details registered through absence and workResource. These copies are saved through the
 * repository's resource planning client. The builder-style setters must be called before
 * doGenerate runs, because it reads the count, recycle flag, collector and reference lists as they
 * stand at that point.
 */
package com.ibm.team.apt.client.datagen.build.impl;

import com.ibm.team.apt.client.datagen.build.IMemberGenerationStrategy;
import com.ibm.team.apt.common.resource.IContributorAbsence;
import com.ibm.team.apt.common.resource.IWorkResourceDetails;
import com.ibm.team.apt.internal.client.PlanningClientPlugin;
import com.ibm.team.apt.internal.client.resource.IResourcePlanningClient;
import com.ibm.team.apt.internal.common.resource.model.ContributorAbsence;
import com.ibm.team.apt.internal.common.resource.model.ResourceFactory;
import com.ibm.team.apt.internal.common.resource.model.WorkResourceDetails;
import com.ibm.team.process.common.internal.setup.builders.ProjectAreaBuilder;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;

public class MemberGenerationStrategy extends AbstractDataGenerationStrategy implements IMemberGenerationStrategy {
	
	private final IResourcePlanningClient fPlanningClient;
	/**
	 * Templates only: each contributor gets one new absence per entry, in insertion order,
	 * carrying the entry's summary and dates.
	 */
	private final List<ContributorAbsence> fReferenceAbsences;
	private final List<WorkResourceDetails> fReferenceDetails;
	/**
	 * Total number of members wanted, reused contributors included; zero or less generates none.
	 */
	private int fCount;
	/**
	 * Optional; when null, contributors are still reused or created but are handed to no
	 * collector.
	 */
	private IMemberCollector fMemberCollector;
	private boolean fRecycle;

	public MemberGenerationStrategy(StrategyParams params) {
		super(params);
		this.fPlanningClient = PlanningClientPlugin.getResourcePlanningClient(params.teamRepository);
		fReferenceAbsences = new ArrayList<>();
		fReferenceDetails = new ArrayList<>();
	}
	
	@Override
	public MemberGenerationStrategy absence(ContributorAbsence absence) {
		fReferenceAbsences.add(absence);
		return this;
	}
	
	@Override
	public MemberGenerationStrategy count(int count) {
		this.fCount = count;
		return this;
	}

	/**
	 * Takes the first min(available, requested) contributors in the order the contributor manager
	 * returns them. It returns how many were taken so the caller can continue numbering after
	 * them; e.g. 3 existing contributors and a request of 5 returns 3.
	 */
	private int doAddExistingContributors(ProjectAreaBuilder builder, int numContributors) throws TeamRepositoryException {
	    List<IContributor> contributors = getTeamRepository().contributorManager().fetchAllContributors(null);
	    
	    int contributorsToAdd = Math.min(contributors.size(), numContributors);

        // Hand the existing contributors to the collector
        for (int i = 0; i < contributorsToAdd; i++) {
            IContributor contributor = contributors.get(i);
            
            doAddToCollector(contributor);
            
            //Also create resource details and absences for this item.
            doGenerateAbsences(contributor);
            doGenerateWorkResourceDetails(contributor);
        }
        
        return contributorsToAdd;
    }

    private void doAddToCollector(IContributor contributor) {
        if(fMemberCollector != null)
            fMemberCollector.add(contributor);
    }
	
	/**
	 * Reused contributors fill the low numbers: with a count of 5 and 3 existing contributors, the
	 * new ones are numbered 4 and 5, named "User 4" and "User 5" under the default format. With 10
	 * existing, start is 6 and nothing new is created. A repository failure is printed and ends
	 * generation at that point, leaving already saved contributors in place.
	 */
	protected void doGenerate() {
	    int numAdded = 0;
		try {
	        if(fRecycle) {
	            numAdded = doAddExistingContributors(fBuilder, fCount);
	        }
			doGenerateContributors(fBuilder, numAdded+1, fCount);
		} catch (TeamRepositoryException e) {
			e.printStackTrace();
		}
	}

    /**
     * Builds one absence per reference, in the same order, and saves them for this contributor in
     * a single call; with no references the array is empty.
     */
    private void doGenerateAbsences(IContributor contributor)
            throws TeamRepositoryException {
        
        ContributorAbsence[] absences = new ContributorAbsence[fReferenceAbsences.size()];
        for(int i = 0; i < fReferenceAbsences.size(); i++) {
            ContributorAbsence reference = fReferenceAbsences.get(i);
            absences[i] = doCreateAbsenceFromReference(contributor, reference);
        }
        fPlanningClient.saveAbsences(absences, new NullProgressMonitor());
    }
	
	private ContributorAbsence doCreateAbsenceFromReference(IContributor contributor,
            ContributorAbsence reference) {
        
	    // Only the contributor, summary and start and end dates are set on the new absence; no
	    // other reference fields are carried over.
	    ContributorAbsence absence = (ContributorAbsence) IContributorAbsence.ITEM_TYPE.createItem();
	    absence.setContributor(contributor);
	    absence.setSummary(reference.getSummary());
	    absence.setStartDate(reference.getStartDate());
	    absence.setEndDate(reference.getEndDate());
        return absence;
    }

    /**
     * Both bounds are inclusive, so start 4 with numContributors 5 creates two contributors.
     */
    private void doGenerateContributors(ProjectAreaBuilder builder, int start, int numContributors)
			throws TeamRepositoryException {
		for(int i = start; i <= numContributors; i++) {
		    String name = getContributorName(i);
			doAddToCollector(doGenerateContributor(name));
		}
	}

	private IContributor doGenerateContributor(String name) throws TeamRepositoryException {
	    IContributor contributor = $.contributor(name).name(name).save();
	    
	    // Absences and work details are generated only after the contributor has been saved, so
	    // they point at a stored contributor.
	    doGenerateAbsences(contributor);        
        doGenerateWorkResourceDetails(contributor);
	    
	    return contributor;
	}

    private void doGenerateWorkResourceDetails(IContributor contributor)
            throws TeamRepositoryException {
        WorkResourceDetails[] workDetails = new WorkResourceDetails[fReferenceDetails.size()];
        for(int i = 0; i < fReferenceDetails.size(); i++) {
            WorkResourceDetails reference = fReferenceDetails.get(i);
            workDetails[i] = doCreateWorkDetailsFromReference(contributor, reference);
        }
        fPlanningClient.saveWorkDetails(workDetails, new NullProgressMonitor());
    }

    /**
     * Copies assignment, dates, owner and development line from the reference, replacing only the
     * contributor.
     */
    private WorkResourceDetails doCreateWorkDetailsFromReference(IContributor contributor, WorkResourceDetails reference) {
        WorkResourceDetails workDetails = ResourceFactory.eINSTANCE.createWorkResourceDetails();
	    workDetails.setAssignment(reference.getAssignment());
	    workDetails.setStartDate(reference.getStartDate());
	    workDetails.setEndDate(reference.getEndDate());
	    workDetails.setOwner(reference.getOwner());
	    workDetails.setDevelopmentLine(reference.getDevelopmentLine());
	    workDetails.setContributor(contributor);
        return workDetails;
    }

    /**
     * fNameFormat must accept one integer argument; with the default format, 7 becomes "User 7".
     */
    private String getContributorName(int thisContributor) {
        return String.format(fNameFormat, thisContributor);
    }

    @Override
    public MemberGenerationStrategy memberCollector(IMemberCollector collector) {
        this.fMemberCollector = collector;
        return this;
    }

    @Override
    public MemberGenerationStrategy recycle(boolean recycle) {
        this.fRecycle = recycle;
        return this;
    }
    
    @Override
    public MemberGenerationStrategy workResource(WorkResourceDetails detail) {
        fReferenceDetails.add(detail);
        return this;
    }
    
    @Override
    protected String getDefaultNameFormat() {
        return "User %d"; //$NON-NLS-1$
    }
	
}
