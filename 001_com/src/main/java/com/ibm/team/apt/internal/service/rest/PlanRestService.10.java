package com.ibm.team.apt.internal.service.rest;

import com.ibm.icu.text.Collator;
import com.ibm.team.apt.common.resource.IResourcePlanningService;
import com.ibm.team.apt.common.resource.IWorkResourceDetails;
import com.ibm.team.apt.common.resource.IWorkResourceDetailsHandle;
import com.ibm.team.apt.internal.common.plantype.IProcessNature;
import com.ibm.team.apt.internal.common.plantype.IProperty;
import com.ibm.team.apt.internal.common.rcp.IPlanningItemStore;
import com.ibm.team.apt.internal.common.resource.dto.DTO_ContributorInfo;
import com.ibm.team.apt.internal.common.wiki.IWikiPageAttachmentService;
import com.ibm.team.apt.internal.service.APTServicePlugin;
import com.ibm.team.apt.internal.service.AbstractPlanService;
import com.ibm.team.apt.internal.service.rest.helper.AllocationDTOParser;
import com.ibm.team.apt.internal.service.rest.serialize.WebUISerializer;
import com.ibm.team.apt.internal.service.tools.AllocationResolver;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.advice.IItemsResponse;
import com.ibm.team.process.common.service.ProcessDataValidationException;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.workitem.common.internal.wiki.transformer.IItemReferenceDetector;
import com.ibm.team.workitem.common.internal.wiki.transformer.IReferenceTransformer;
import com.ibm.team.workitem.common.model.ICategory;
import com.ibm.team.workitem.service.IAuditableServer;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlanRestService extends AbstractPlanService implements IPlanRestService {
	
	/**
	 * Builds handles from assignment UUID strings and resolves them through the item store. Each
	 * id must parse as a UUID or UUID.valueOf fails.
	 */
	private IWorkResourceDetailsHandle[] getRemovedAllocationHandles(String[] deletedAssignmentsIds, IPlanningItemStore itemStore) throws TeamRepositoryException {
		List<IWorkResourceDetailsHandle> removedAllocationHandles = new ArrayList<IWorkResourceDetailsHandle>(deletedAssignmentsIds.length);
		for (int i= 0; i< deletedAssignmentsIds.length; i++ ) {
			UUID deletedAssignmentsId = UUID.valueOf(deletedAssignmentsIds[i]);
			IWorkResourceDetailsHandle allocationHandle = (IWorkResourceDetailsHandle) getAuditableServer().createAuditableHandle(IWorkResourceDetails.ITEM_TYPE, deletedAssignmentsId, null);
			removedAllocationHandles.add(allocationHandle);
		}
		// The result array is sized by what the store returns, which can differ from the number of
		// ids passed in.
		List<? extends IItem> deletedAllocations =  itemStore.fetchCompleteItems(removedAllocationHandles, null);
		IWorkResourceDetailsHandle[] result = new IWorkResourceDetailsHandle[deletedAllocations.size()];
		for(int i=0; i < deletedAllocations.size(); i++){
			IWorkResourceDetailsHandle deletedAllocation = (IWorkResourceDetailsHandle)deletedAllocations.get(i);
			if (deletedAllocation instanceof IWorkResourceDetailsHandle) {
				result[i] = (IWorkResourceDetailsHandle) deletedAllocation;
			}
		}
		return result;
	}

	/**
	 * Adds or removes one contributor as a member of the plan owner, saves it, and returns the
	 * saved process area.
	 */
	private IProcessArea modifyProcessArea(IProcessArea planOwner, IContributorHandle contributorHandle, boolean addAsMember, IPlanningItemStore itemStore) throws ProcessDataValidationException, TeamRepositoryException {
		IContributor contributor = (IContributor) itemStore.fetchCompleteItem(contributorHandle, null);
		// The owner is fetched again before a working copy is made, so the edit starts from the
		// stored state and not from a possibly older instance passed in.
		planOwner = (IProcessArea) itemStore.fetchCompleteItem(planOwner.getItemHandle(), null);
		IProcessArea processItem = (IProcessArea) planOwner.getWorkingCopy();
		if (addAsMember) {
			processItem.addMember(contributor);
		} else {
			processItem.removeMember(contributor);
		}
		final IItemsResponse response = getProcessServer().saveProcessItem(processItem);

		// The cached owner is invalidated after the save so later fetches through this store do
		// not return the pre-save copy.
		itemStore.invalidate(planOwner);
		// If the save response holds no process area with the same item id, the refetched pre-save
		// owner is returned instead.
		IProcessArea savedOwner = planOwner;

		for (int i = 0; i < response.getClientItems().length; i++) {
			IItem savedItem = response.getClientItems()[i];
			if (savedItem instanceof IProcessArea && savedItem.sameItemId(planOwner.getItemHandle())) {
				savedOwner = (IProcessArea) savedItem;
			}
		}
		return savedOwner;
	}

	/**
	 * Deletes each listed contributor's allocations for this plan owner and removes them as
	 * members, one contributor at a time. A null or empty id array returns planOwner unchanged.
	 * Entries for those contributors are removed from parsedAllocationsMap.
	 */
	private IProcessArea removeContributors(String[] deletedContributorsIds, IProcessArea planOwner, Map<String, List<AllocationDTOParser>> parsedAllocationsMap, final AllocationResolver allocationResolver, IPlanningItemStore itemStore) throws ProcessDataValidationException, TeamRepositoryException {
		if (deletedContributorsIds == null || deletedContributorsIds.length == 0) {
			return planOwner;
		} 
					
		final IResourcePlanningService resourcePlanningService = (IResourcePlanningService) getService(IResourcePlanningService.class);
		for (int i= 0; i< deletedContributorsIds.length; i++ ) {
			if(parsedAllocationsMap.containsKey(deletedContributorsIds[i])){
				// Removing the contributor's entry keeps their parsed allocations from being
				// applied after they leave the plan.
				parsedAllocationsMap.remove(deletedContributorsIds[i]);
			}
			List<String> assignmentsToDelete = new ArrayList<String>();
			
			// Allocations are fetched again for each removed contributor, so deletions made for an
			// earlier contributor are not seen as stale here.
			Collection<IWorkResourceDetails> workDetails = allocationResolver.fetchAllocations();
			for (IWorkResourceDetails detail : workDetails) {
				// Only allocations of this contributor owned by the current plan owner and
				// carrying a state id are deleted; allocations held by other process areas are
				// left alone.
				if(detail.getContributor().getItemId().getUuidValue().equals(deletedContributorsIds[i]) && detail.getOwner().getItemId().equals(planOwner.getItemId()) && detail.getStateId() != null){	
					assignmentsToDelete.add(detail.getItemId().getUuidValue());
				}
			}
			String[] deleteAssignments = new String[assignmentsToDelete.size()];
			deleteAssignments = assignmentsToDelete.toArray(deleteAssignments);
			if (deleteAssignments.length > 0 ) {
				deleteAllocations(deleteAssignments,  resourcePlanningService, itemStore);
			}
			// The returned process area replaces planOwner, so the next iteration and the caller
			// work with the state saved by the last membership change.
			planOwner = removeFromPlan(planOwner, deletedContributorsIds[i], itemStore);
		}	
		return planOwner;
	}

	private IProcessArea removeFromPlan(IProcessArea planOwner, String contributorId, IPlanningItemStore itemStore) throws ProcessDataValidationException, TeamRepositoryException {
		IContributorHandle contributorHandle = getContributorHandle(contributorId);
		return modifyProcessArea(planOwner, contributorHandle, false, itemStore);
	}

	/**
	 * Parses each assignment string and groups the parsers by contributor id. A null or empty
	 * array yields an empty map.
	 */
	private Map<String, List<AllocationDTOParser>> groupAllocationByContributor(String[] assignments) {
		Map<String, List<AllocationDTOParser>> parsedAllocationsMap = new HashMap<String, List<AllocationDTOParser>>();

		if (assignments == null || assignments.length == 0) {
			return parsedAllocationsMap;
		}
		
		for (int i = 0; i < assignments.length; i++) {
			final AllocationDTOParser allocationParser = new AllocationDTOParser(assignments[i]);
			allocationParser.parse();
			// Allocations are grouped by contributor id. If that id is null the list is still
			// filled but never stored, so such allocations are dropped from the result.
			List<AllocationDTOParser> allocationForContrib = parsedAllocationsMap.get(allocationParser.getContributorId());
			if (allocationForContrib == null) {
				allocationForContrib = new ArrayList<AllocationDTOParser>();
				final String key = allocationParser.getContributorId();
				if (key != null) {
					parsedAllocationsMap.put(key, allocationForContrib);
				}
			}
			allocationForContrib.add(allocationParser);
		}
		return parsedAllocationsMap;
	}

	private IContributorHandle getContributorHandle(String contributorId) {
		IAuditableServer auditableServer = (IAuditableServer) getService(IAuditableServer.class);
		return (IContributorHandle) auditableServer.createAuditableHandle(IContributor.ITEM_TYPE, UUID.valueOf(contributorId), null);
	}
	
	private DTO_ContributorInfo getContributorInfo(IContributorHandle contributor) throws TeamRepositoryException {
		DTO_ContributorInfo[] contributorInfos = ((IResourcePlanningService) getService(IResourcePlanningService.class)).fetchContributorInfo(new IContributorHandle[] {contributor}, null,
				null, true);
		// A single handle is passed, so only the first result is read.
		return contributorInfos[0];
	}
	
	/**
	 * Caches contributor info per id in contribInfoMap, so each contributor is fetched at most
	 * once for a given map.
	 */
	private DTO_ContributorInfo getContributorInfo2(String contributorId, Map<String, DTO_ContributorInfo> contribInfoMap) throws TeamRepositoryException {
		DTO_ContributorInfo contributorInfo = contribInfoMap.get(contributorId);
		if (contributorInfo == null) {
			contributorInfo = getContributorInfo(getContributorHandle(contributorId));
			contribInfoMap.put(contributorId, contributorInfo);
		}
		
		return contributorInfo;	
	
	}
	
	private final class CategoryComparator implements Comparator<ICategory> {
		private final WebUISerializer fSerializer;

		private CategoryComparator(WebUISerializer serializer) {
			fSerializer = serializer;
		}

		/**
		 * Categories sort shallower first; categories at equal depth sort by server label with the
		 * default-locale collator. For example, depth 1 sorts before depth 2 whatever the labels
		 * are.
		 */
		public int compare(ICategory o1, ICategory o2) {
			if (o1.getDepth() != o2.getDepth())
				if(o1.getDepth() > o2.getDepth()){
					return 1;
				} else {
					return -1;
				}
		
			try {
				String labelLeft = fSerializer.getContext().getServerLabelProvider().getText(o1);
				String labelRight = fSerializer.getContext().getServerLabelProvider().getText(o2);
				
				return Collator.getInstance().compare(labelLeft, labelRight);
	
			} catch (TeamRepositoryException e) {
				// Comparator cannot throw checked exceptions, so label lookup failures are
				// rethrown unchecked and abort the sort.
				throw new RuntimeException(e);
			}
		}
	}

	private final class ContributorComparator implements Comparator<IContributor> {
		public int compare(IContributor left, IContributor right) {
			// Contributors are ordered by name with the default-locale collator rather than by
			// plain string order.
			return Collator.getInstance().compare(left.getName(), right.getName());
		}
	}

	/**
	 * A default process nature whose single property sets the process type to 'agile'.
	 */
	private static class DefaultProcessNature implements IProcessNature {

		private final IProperty[] fProperties = new IProperty[] { new DefaultProperty("processType", "agile") }; //$NON-NLS-1$ //$NON-NLS-2$

		public String getId() {
			return "com.ibm.team.apt.processNature"; //$NON-NLS-1$
		}

		public String isDeprecated() {
			return "false"; //$NON-NLS-1$
		}

		public String getName() {
			return Messages.getServerString("PlanRestService.DefaultProcessNature.name"); //$NON-NLS-1$
		}

		public String getDescription() {
			return null;
		}

		public IProperty[] getProperties() {
			return fProperties;
		}

		public String getDisplayName() {
			return getName();
		}

	}

	/**
	 * An attribute on a process nature
	 * 
	 * @see DefaultProcessNature
	 */
	private static class DefaultProperty implements IProperty {

		private final String fKey;
		private final String fValue;

		public DefaultProperty(final String key, final String value) {
			fKey = key;
			fValue = value;
		}

		public String getKey() {
			return fKey;
		}

		/**
		 * Properties are fixed at construction, so both setters reject changes.
		 */
		public String setKey(final String key) {
			throw new UnsupportedOperationException();
		}

		public String getValue() {
			return fValue;
		}

		public String setValue(final String value) {
			throw new UnsupportedOperationException();
		}

	}

	private final class ItemComparator implements Comparator<IItem> {
		private final WebUISerializer fSerializer;

		private ItemComparator(WebUISerializer serializer) {
			fSerializer = serializer;
		}

		/**
		 * Items are ordered by server label with the default-locale collator. A failed label
		 * lookup aborts the sort with an unchecked exception.
		 */
		public int compare(IItem left, IItem right) {
			try {
				String labelLeft = fSerializer.getContext().getServerLabelProvider().getText(left);
				String labelRight = fSerializer.getContext().getServerLabelProvider().getText(right);
				
				return Collator.getInstance().compare(labelLeft, labelRight);
			} catch (TeamRepositoryException e) {
				throw new RuntimeException(e);
			}
		}
	}
	
	private class WebUILinkTransformer implements IReferenceTransformer {
		public void transform(IItemReferenceDetector.Reference reference) {
			if (reference == null)
				return;
			
			final Location location = reference.getLocation();
			if (location == null)
				return;
			
			try {
				// Only links to wiki page attachments are rewritten, to a path and query without
				// scheme or host. For example, a URI with path /p and query a=1 becomes /p?a=1.
				if (IWikiPageAttachmentService.class.getName().equals(location.getServiceName())) {
					URI uri = location.toAbsoluteUri();
					reference.setUri(new URI(uri.getPath() + "?" + uri.getQuery())); //$NON-NLS-1$
				}
			} catch (URISyntaxException e) {
				// A link that cannot be rebuilt is logged and left unchanged, so one bad reference
				// does not stop the transform.
				APTServicePlugin.getDefault().log(NLS.bind(Messages.getServerString("PlanRestService.FailedToTranslateItemLink"), e)); //$NON-NLS-1$
			}
		}

	}
}
