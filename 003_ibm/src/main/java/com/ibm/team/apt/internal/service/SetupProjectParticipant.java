/*
 * Creates iteration plans described in its process configuration when the operation it
 * participates in runs on the server. run fetches the operation's project area and hands the
 * children of each "plans" element to processPlans. processPlans checks each "plan" element's
 * name, owner path and iteration path, then builds a plan record with a configuration store and an
 * empty overview wiki page and saves both through the plan service. Owner paths are resolved by
 * walking the team-area hierarchy by name, and a plan that fails a check is skipped with a warning
 * while the rest continue. The collector and item service fields are set by run and read by the
 * helpers, so run must be called first.
 */
package com.ibm.team.apt.internal.service;

import com.ibm.icu.util.StringTokenizer;
import com.ibm.team.apt.common.IIterationPlanRecord;
import com.ibm.team.apt.internal.common.IStore;
import com.ibm.team.apt.internal.common.PlanConfigurationStore;
import com.ibm.team.apt.internal.common.rcp.IIterationPlanService;
import com.ibm.team.apt.internal.common.wiki.IWikiPage;
import com.ibm.team.process.common.IIteration;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessConfigurationElement;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.process.common.ITeamAreaHierarchy;
import com.ibm.team.process.common.advice.AdvisableOperation;
import com.ibm.team.process.common.advice.IReportInfo;
import com.ibm.team.process.common.advice.runtime.IOperationParticipant;
import com.ibm.team.process.common.advice.runtime.IParticipantInfoCollector;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.workitem.common.internal.util.IterationsHelper;
import com.ibm.team.workitem.service.IAuditableServer;
import com.ibm.team.workitem.service.IWorkItemServer;

import java.util.Collections;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

public class SetupProjectParticipant extends AbstractService implements IOperationParticipant {

	private static final String ELEMENT_PLANS = "plans"; //$NON-NLS-1$
	private static final String ELEMENT_PLAN = "plan"; //$NON-NLS-1$
	private static final String ATTR_NAME = "name"; //$NON-NLS-1$
	private static final String ATTR_TYPE_ID = "typeId"; //$NON-NLS-1$
	private static final String ATTR_OWNER_PATH = "ownerPath"; //$NON-NLS-1$
	private static final String ATTR_ITERATION_PATH = "iterationPath"; //$NON-NLS-1$
	/**
	 * Parsed with Boolean.parseBoolean, so a missing value or anything other than "true" (ignoring
	 * case) means false.
	 */
	private static final String ATTR_ALWAYS_LOAD_EXECUTION_ITEMS = "alwaysLoadExecutionItems"; //$NON-NLS-1$
	
	/**
	 * Overwritten on each run call; createWarning and resolveProcessArea read these fields.
	 */
	private IParticipantInfoCollector fCollector;
	private IRepositoryItemService fItemService;
	
	@Override
	public void run(AdvisableOperation operation,
			IProcessConfigurationElement participantConfig,
			IParticipantInfoCollector collector, IProgressMonitor monitor)
			throws TeamRepositoryException {
		this.fCollector = collector;
		this.fItemService = getService(IRepositoryItemService.class);
		
		// The cast assumes the operation's process area is a project area.
		IProjectArea projectArea = (IProjectArea) fItemService.fetchItem(operation.getProcessArea(), IRepositoryItemService.COMPLETE);
		
		IProcessConfigurationElement[] children = participantConfig.getChildren();
		// Every "plans" element is processed in order; children with other names are ignored.
		for (IProcessConfigurationElement child : children) {
			if (ELEMENT_PLANS.equals(child.getName())) {
				processPlans(child.getChildren(), projectArea, collector);
			}
		}
	}

	private void processPlans(IProcessConfigurationElement[] plans, IProjectArea projectArea, IParticipantInfoCollector collector) throws TeamRepositoryException {
		IIterationPlanService planService = getService(IIterationPlanService.class);
		for (IProcessConfigurationElement plan : plans) {
			if (ELEMENT_PLAN.equals(plan.getName())) {
				String name = (String) plan.getAttribute(ATTR_NAME);
				// A missing or empty name skips only this plan.
				if (name == null || name.length() == 0) {
					createWarning(Messages.getClientString("SetupProjectParticipant.NoName"), Messages.getClientString("SetupProjectParticipant.NoNameDescription")); //$NON-NLS-1$ //$NON-NLS-2$
					continue;
				}
				// The type id is not checked; even null is passed to setPlanType unchanged.
				String type = (String) plan.getAttribute(ATTR_TYPE_ID);
				
				String ownerPath = (String) plan.getAttribute(ATTR_OWNER_PATH);
				// Without an ownerPath the project area owns the plan, while an empty ownerPath
				// resolves to null and is reported as invalid.
				IProcessArea owner = projectArea;
				if (ownerPath != null) {
					owner = resolveProcessArea(projectArea, ownerPath);
					if (owner == null) {
						createWarning(Messages.getClientString("SetupProjectParticipant.OwnerNotValid"), NLS.bind(Messages.getClientString("SetupProjectParticipant.OwnerNotValidDescription"), ownerPath)); //$NON-NLS-1$ //$NON-NLS-2$
						continue;
					}
				}
				
				String iterationPath = (String) plan.getAttribute(ATTR_ITERATION_PATH);
				// Resolution of iterationPath, including when it is absent, is left to
				// IterationsHelper; a null result skips the plan with a warning.
				IIteration iteration = resolveIteration(projectArea, iterationPath);
				if (iteration == null) {
					createWarning(Messages.getClientString("SetupProjectParticipant.IterationNotValid"), NLS.bind(Messages.getClientString("SetupProjectParticipant.IterationNotValidDescription"), iterationPath)); //$NON-NLS-1$ //$NON-NLS-2$
					continue;
				}
				
				IIterationPlanRecord planRecord = (IIterationPlanRecord) IIterationPlanRecord.ITEM_TYPE.createItem();
				planRecord.setName(name);
				planRecord.setOwner(owner);
				planRecord.setIteration(iteration);
				planRecord.setPlanType(type);
				
				// The store starts from the new record's auxiliary data and receives explicit
				// ranking and the execution-item flag; its text is then stored as new content that
				// replaces the record's auxiliary data.
				IStore store = IStore.FACTORY.createStore(planRecord.getAuxiliaryData(), getAuditableServer(), new NullProgressMonitor());
				PlanConfigurationStore planConfigurationStore = new PlanConfigurationStore(store);
				planConfigurationStore.setRankingMode("explicit"); //$NON-NLS-1$
				String alwaysLoadExecutionItemsStr = (String) plan.getAttribute(ATTR_ALWAYS_LOAD_EXECUTION_ITEMS);
				boolean alwaysLoadExecutionItems = Boolean.parseBoolean(alwaysLoadExecutionItemsStr);
				planConfigurationStore.setAlwaysLoadExecutionItems(alwaysLoadExecutionItems);
				planRecord.setAuxiliaryData(getService(IContentService.class)
						.storeText("text/plain",store.toString(),null)); //$NON-NLS-1$
				
				// Each plan gets an overview wiki page with an empty name and empty content,
				// created by the authenticated contributor and owned by the new record.
				IWikiPage overviewPage = (IWikiPage)IWikiPage.ITEM_TYPE.createItem();
				overviewPage.setName("");//$NON-NLS-1$
				overviewPage.setWikiID("overview"); //$NON-NLS-1$
				overviewPage.setCreator(getAuthenticatedContributor());
				overviewPage.setOwner(planRecord);
				String xmlText="";//$NON-NLS-1$
				IContentService contentService = getService(IContentService.class);
				overviewPage.setContent(contentService.storeText("text/plain", xmlText ,null)); //$NON-NLS-1$
				
				// Record and page are saved together; a TeamRepositoryException here propagates
				// out of run, leaving earlier plans saved and later ones unprocessed.
				planService.save(projectArea, planRecord, new IWikiPage[] {overviewPage});
			}
		}
		
		
	}
	
	/**
	 * Returns the project area, a team area, or null. For example, with project "P", "/P" gives
	 * the project area, while "/P/A/B" and "A/B" both find root team area A and then its child B.
	 * "/Q/A" gives null because the first segment must match the project name.
	 */
	private IProcessArea resolveProcessArea(IProjectArea projectArea, String ownerPath) throws TeamRepositoryException {
		if (ownerPath == null || ownerPath.length() == 0) {
			return null;
		}
		
		StringTokenizer tokenizer = null;
		if (ownerPath.charAt(0) == '/') {
			tokenizer = new StringTokenizer(ownerPath.substring(1), "/"); //$NON-NLS-1$
			if (!tokenizer.hasMoreTokens()) {
				return null; // First segment must be project-area
			}
			
			String token = tokenizer.nextToken();
			if (!token.equals(projectArea.getName())) {
				return null; // Not rooted in this project-area
			}
			
			if (!tokenizer.hasMoreTokens()) {
				return projectArea; // Path names only the project-area
			}
		} else {
			tokenizer = new StringTokenizer(ownerPath, "/"); //$NON-NLS-1$
		}
		
		ITeamAreaHierarchy hierarchy = projectArea.getTeamAreaHierarchy();
		
		ITeamArea area = null;
		// Each token is matched by name against the current candidate set, starting from the root
		// team areas, and the first match wins.
		Set<ITeamAreaHandle> candidates = hierarchy.getRoots();
		while (tokenizer.hasMoreTokens()) {
			String token = tokenizer.nextToken();
			ITeamArea current = null;
			for (ITeamAreaHandle candidate : candidates) {
				ITeamArea teamArea = (ITeamArea) fItemService.fetchItem(candidate, IRepositoryItemService.COMPLETE);
				if (token.equals(teamArea.getName())) {
					current = teamArea;
					break;
				}
			}
			
			// If a token matches nothing, current is null, and on the last token this leaves area
			// null; any exception from the children lookup is swallowed into an empty candidate
			// set, so later tokens find nothing.
			if (current == null || tokenizer.hasMoreTokens()) {
				try {
					candidates = hierarchy.getChildren(current);
				} catch (Exception ex) {
					candidates = Collections.emptySet();
				}
			} else {
				// Only the last token sets area, so the result is the team area named by the full
				// path.
				area = current;
			}
		}
		
		return area;
	}
	
	
	private IIteration resolveIteration(IProjectArea projectArea, String iterationPath) throws TeamRepositoryException {
		// The lookup uses the work item server's auditable common to find the path within the
		// project area.
		return IterationsHelper.resolveIterationFromPath(projectArea, iterationPath, ((IWorkItemServer)getService(IWorkItemServer.class)).getAuditableCommon(), new NullProgressMonitor());
	}

	
	private IAuditableServer getAuditableServer(){
		return (IAuditableServer) getService(IAuditableServer.class);
	}
		
	private void createWarning (String summary, String description) {
		IReportInfo info = fCollector.createInfo(summary, description);
		// Every skipped plan is reported with this same severity value.
		info.setSeverity(2);
		fCollector.addInfo(info);
	}
}
