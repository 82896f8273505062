package com.ibm.team.apt.shared.ui.internal.sorting;

import com.ibm.jdojo.util.JSArray;
import com.ibm.jdojo.util.JSNumbers;
import com.ibm.jdojo.util.TypedJSSet;
import com.ibm.team.apt.api.client.IPlanElement;
import com.ibm.team.apt.api.client.IPlanItem;
import com.ibm.team.apt.api.client.IPlanModel;
import com.ibm.team.apt.api.client.IPlanModelDeltaBuilder;
import com.ibm.team.apt.api.client.IPlanModificationRunnable;
import com.ibm.team.apt.api.client.IPlanningAttributeDependent;
import com.ibm.team.apt.api.client.IPlanningAttributeIdentifier;
import com.ibm.team.apt.api.client.internal.PlanningAttributeIdentifierImpl;
import com.ibm.team.apt.api.common.Severity;
import com.ibm.team.apt.api.common.planning.IConfigurationElement;
import com.ibm.team.apt.api.ui.essentials.tags.ColorizeTag;
import com.ibm.team.apt.api.ui.essentials.tags.CustomMarkerTag;
import com.ibm.team.apt.api.ui.structure.IGroupElement;
import com.ibm.team.apt.shared.client.internal.model.attributes.RankingAttribute;
import com.ibm.team.apt.shared.ui.internal.utils.CreateResponse;
import com.ibm.team.apt.shared.ui.internal.utils.EntryTagger;
import com.ibm.team.apt.shared.ui.internal.utils.MoveResponse;
import com.ibm.team.apt.shared.ui.internal.utils.NeighborPlanElementIterator;
import com.ibm.team.apt.shared.ui.sorting.AbstractPlanElementSorter;
import com.ibm.team.apt.shared.ui.sorting.ViewEntryPlanElementAdapterFactory;
import com.ibm.team.rtc.foundation.api.ui.essentials.ICreateHandler;
import com.ibm.team.rtc.foundation.api.ui.essentials.IModificationPolicy;
import com.ibm.team.rtc.foundation.api.ui.essentials.IMoveHandler;
import com.ibm.team.rtc.foundation.api.ui.model.IViewEntry;
import com.ibm.team.rtc.foundation.api.ui.model.IViewEntryTag;
import com.ibm.team.rtc.foundation.api.ui.model.IViewModel;
import com.ibm.team.rtc.foundation.api.ui.model.IViewModelNavigator;
import com.ibm.team.rtc.foundation.api.ui.model.IViewModelReader;
import com.ibm.team.rtc.foundation.api.ui.model.IViewModelUpdater;

import java.util.ArrayList;
import java.util.List;

/**
 * A sorter that orders items by the ranking attribute.
 */
public class RankingPlanItemSorter extends AbstractPlanElementSorter implements IPlanningAttributeDependent, IMoveHandler, ICreateHandler {

	private IPlanningAttributeIdentifier fAttributeId = null;
	private RankingAttribute fAttributeImpl = null;
	private final EntryTagger fEntryTagger;

	public RankingPlanItemSorter(IConfigurationElement options) {
		fAttributeId =  new PlanningAttributeIdentifierImpl(options.getParameter("attribute")); //$NON-NLS-1$

		JSArray<IViewEntryTag<?>> notRankedTags= new JSArray<IViewEntryTag<?>>();
		JSArray<IViewEntryTag<?>> notRankableTags= new JSArray<IViewEntryTag<?>>();
        notRankedTags.push(new CustomMarkerTag(this,Severity.INFO, "This plan item is not yet ranked"));
		// The parameter is lower-cased before the test, so "TRUE" or "True" also turns colorizing
		// on; a missing parameter counts as "false".
		boolean colorize= "true"==String.valueOf(getParameter(options, "colorize", "false")).toLowerCase(); //$NON-NLS-1$ //$NON-NLS-2$
		if(colorize) {
        	int priority= JSNumbers.parseInt(getParameter(options, "priority", "-1")); //$NON-NLS-1$ //$NON-NLS-2$
        	String color= getParameter(options, "color", "#FFE4C4"); //$NON-NLS-1$ //$NON-NLS-2$
        	// A colorize tag is added only when the priority parses to a number and the color has
        	// the form "#" plus six characters, e.g. "#FFE4C4".
        	if(!JSNumbers.isNaN(priority) && color.length()==7 && color.charAt(0)=='#') {
        		notRankedTags.push(new ColorizeTag(this,"This plan item is not yet ranked", color, priority));
        	}
		}

		notRankableTags.push(new CustomMarkerTag(this,Severity.WARNING,"This plan item is missing the ranking attribute"));

		fEntryTagger= new RankingEntryTagger(this, notRankedTags, notRankableTags);
	}
	private String getParameter(IConfigurationElement options, String param, String defaultValue) {
		String result= options.getParameter(param);
		return (result!=null)?result:defaultValue;
	}

	public IPlanningAttributeIdentifier[] getDependentAttributes() {
		return new IPlanningAttributeIdentifier[] { fAttributeId };
	}

	public void inputChanged(IViewModel viewModel, Object newInput) {
		// The tagger is detached first, so it never tags entries while the ranking attribute is
		// being looked up again for the new input.
		fEntryTagger.setViewModel(null);
		fAttributeImpl=null;
		super.inputChanged(viewModel, newInput);
		if (newInput != null) {
			// On null input fAttributeImpl stays null, and getRank then reads the value straight
			// from the plan element.
			fAttributeImpl= (RankingAttribute) ((IPlanModel) newInput).findAttribute(fAttributeId);
		}
		fEntryTagger.setViewModel(fViewModel);
	}

	public boolean isComparatorProperty(String property) {
		if (fAttributeId.getId()==property) {
			return true;
		}
		return false;
	}

	public int compare(IViewEntry<?> e1, IViewEntry<?> e2, IViewModelReader readAccessor, boolean forceResort) {
		ViewEntryPlanElementAdapterFactory.IViewEntryPlanElementAdapter adapter= getPlanElementAdapter(e1, e2);
		if (adapter != null) {
			IPlanElement o1= adapter.getPlanElement(e1);
			IPlanElement o2= adapter.getPlanElement(e2);
			// Rank order decides first; the plan item ID only breaks ties, so two distinct items
			// never compare equal.
			int result=getRank(o1).compareTo(getRank(o2));
			if (result==0) {
				// last resort, compare IDs
				int i1= (Integer) o1.getAttributeValue(IPlanItem.ID);
				int i2= (Integer) o2.getAttributeValue(IPlanItem.ID);
				result= i1-i2;
			}
			return result;
		}
		// Without a plan element adapter the entries keep their own index order, so a negative
		// result means e1 stays above e2.
		return e1.getOwnIndex() - e2.getOwnIndex();
	}

	private static class RankingInfo {
		JSArray<IPlanElement> toRank;
		NeighborPlanElementIterator predecessors;
		NeighborPlanElementIterator successors;
	}
	private static class MoveRankingInfo extends RankingInfo {
		IMoveResponse superResponse;
	}
	private static class CreateRankingInfo extends RankingInfo {
		ICreateResponse superResponse;
	}

	public IMoveResponse canMove(IMoveRequest request, IViewModelReader readAccessor) {
		final IModificationPolicy.Location location= request.getLocation();
		IPlanElement targetElement= (IPlanElement) request.getTarget().getElement();
		// Only Before or After a plan element is a reorder by rank; any other location falls
		// through to the super class handler.
		if (targetElement instanceof IPlanElement && (location==IModificationPolicy.Location.Before || location==IModificationPolicy.Location.After)) {
			// check if target can be ranked
			if (!getRank(targetElement).canRank()) {
				return MoveResponse.DENY;
			}
			// check if all selected items can be ranked
			JSArray<IPlanElement> toRank= null;
			// Sources that are not plan elements are skipped; a single unrankable source denies
			// the whole move.
			for(IViewEntry<?> sourceEntry : request.getSource()) {
				IPlanElement sourceElement= (IPlanElement) sourceEntry.getElement();
				if (sourceElement instanceof IPlanElement) {
					if (!getRank(sourceElement).canRank()) {
						return MoveResponse.DENY;
					}
					if (toRank==null) {
						toRank= new JSArray<IPlanElement>();
					}
					toRank.push(sourceElement);
				}
			}
			// toRank stays null when no source is a plan element, and the request is then passed
			// on to the super class.
			if (toRank!=null) {
				// if we reordering, nothing else to do except find predecessors / successors
				MoveRankingInfo responseData= new MoveRankingInfo();
				fillRankingInfo(responseData, request.getTarget(), location==IModificationPolicy.Location.After, toRank, readAccessor);
				return new MoveResponse(responseData);
			}
		}

		// check if the super class allows for this move
		IMoveResponse superResponse= super.canMove(request, readAccessor);
		if (superResponse != null) {
			MoveRankingInfo responseData= new MoveRankingInfo();
			responseData.superResponse= superResponse;
			return new MoveResponse(responseData);
		}
		return null;
	}

	public void move(IMoveResponse response, IViewModelUpdater updateAccessor) {
		MoveRankingInfo rankingInfo = (MoveRankingInfo) response.getData();

		// perform the reordering (only for ranking results)
		if (rankingInfo.toRank!=null) {
			moveItem(rankingInfo.toRank, rankingInfo.predecessors, rankingInfo.successors);
		}

		// after the ranking is performed, ask the super class to do its thing
		if (rankingInfo.superResponse != null) {
			super.move(rankingInfo.superResponse, updateAccessor);
		}
	}

	public ICreateResponse canCreate(ICreateRequest request, IViewModelReader readAccessor) {
		final IModificationPolicy.Location location= request.getLocation();
		IPlanElement targetElement= (IPlanElement) request.getTarget().getElement();
		if (targetElement instanceof IPlanElement && (location==IModificationPolicy.Location.Before || location==IModificationPolicy.Location.After)) {
			// check if target can be ranked
			if (!getRank(targetElement).canRank()) {
				return CreateResponse.DENY;
			}
			CreateRankingInfo responseData= new CreateRankingInfo();
			fillRankingInfo(responseData, request.getTarget(), location==IModificationPolicy.Location.After, null, readAccessor);
			return new CreateResponse(responseData);
		}
		else if (targetElement instanceof IGroupElement && location==IModificationPolicy.Location.Child) {
			// check if the last child of the group can be ranked
			IViewModelNavigator n= readAccessor.getEntryNavigator(true);
			List<IViewEntry<?>> childEntries= n.childEntries(request.getTarget());
			// The new item is ranked against the last child of the group, so an empty group is
			// never denied.
			IViewEntry<?> targetEntry= childEntries.size() > 0 ? (IViewEntry<?>)childEntries.get(childEntries.size()- 1) : null;
			if (targetEntry != null) {
				Object element= targetEntry.getElement();
				if (element instanceof IPlanElement && !getRank((IPlanElement)element).canRank()) {
					return CreateResponse.DENY;
				}
			}
			CreateRankingInfo responseData= new CreateRankingInfo();
			// For Child, location is never After, so the split falls before the group entry itself
			// and not after it.
			fillRankingInfo(responseData, request.getTarget(), location==IModificationPolicy.Location.After, null, readAccessor);
			return new CreateResponse(responseData);
		}

		// check if the super class allows for this creation
		ICreateResponse superResponse= super.canCreate(request, readAccessor);
		if (superResponse != null) {
			CreateRankingInfo responseData= new CreateRankingInfo();
			// The neighbors are still collected here, because onCreate always ranks the new item
			// before handing over to the super class.
			fillRankingInfo(responseData, request.getTarget(), location==IModificationPolicy.Location.After, null, readAccessor);
			responseData.superResponse= superResponse;
			return new CreateResponse(responseData);
		}
		return null;
	}

	public void onCreate(ICreateResponse response, Object newItem, IViewModelUpdater updateAccessor) {
		CreateRankingInfo rankingInfo = (CreateRankingInfo) ((CreateResponse) response).getData();

		// perform the ranking for the lone new item
		moveItem(JSArray.create((IPlanElement)newItem), rankingInfo.predecessors, rankingInfo.successors);

		// after the ranking is performed, ask the super class to do its thing
		if (rankingInfo.superResponse != null) {
			super.onCreate(rankingInfo.superResponse, newItem, updateAccessor);
		}
	}

	private void fillRankingInfo(RankingInfo info, IViewEntry<?> targetEntry, boolean moveAfter, JSArray<IPlanElement> toRank, IViewModelReader readAccessor) {
		int splitIndex;
		List<IViewEntry<?>> siblings;
		if (targetEntry != null) {
			IViewModelNavigator n= readAccessor.getEntryNavigator(false);
			siblings= n.siblingEntries(targetEntry);
			splitIndex= n.index(targetEntry);
			// A target that is not found among its siblings is treated as if it sat after the last
			// sibling.
			if (splitIndex == -1) {
				splitIndex= siblings.size();
			}
			if (moveAfter) {
				splitIndex++;
			}
		}
		else {
			siblings= new ArrayList<IViewEntry<?>>();
			splitIndex= 0;
		}

		// Moved items are excluded, so they are never picked as their own neighbor.
		TypedJSSet<IPlanElement> exclusionSet= new TypedJSSet<IPlanElement>();
		if (toRank!=null) {
			for(IPlanElement planElement: (IPlanElement[]) toRank.toArray()) {
				exclusionSet.add(planElement);
			}
		}
		info.toRank= toRank;
		// Predecessors are walked backwards from the slot just above the split; successors are
		// walked forwards from the split.
		info.predecessors= new NeighborPlanElementIterator(siblings, splitIndex-1, false, exclusionSet);
		info.successors= new NeighborPlanElementIterator(siblings, splitIndex, true, exclusionSet);
	}

	private void moveItem(JSArray<IPlanElement> items, final NeighborPlanElementIterator predecessorIterator, final NeighborPlanElementIterator successorIterator) {
		// - continue moving down the predecessors and successor orders, as long as the move of an item would not change the ranking value
		// - only when we find 2 items whose order results in different ranking values, ranked items can be moved in between
		JSArray<IPlanElement> toRank= new JSArray<IPlanElement>(items);
		// Only the first moved item's rank is used to decide which side to keep when the two
		// neighbors fall in different bands.
		RankingAttribute.Value currentValue= getRank(toRank.get(0));

		// Each call takes the nearest neighbor on its side and also adds it to toRank, at the
		// front or at the end.
		RankingAttribute.Value predecessorValue= findUniqueValue(predecessorIterator, null, toRank, true);
		RankingAttribute.Value successorValue= findUniqueValue(successorIterator, null, toRank, false);

		if (predecessorValue != null && successorValue != null &&
				predecessorValue.getEnumerationValue().getLiteralId() != successorValue.getEnumerationValue().getLiteralId()) {
			
			// invalidate pre-/successor because the literalIDs are not identical AND they would not produce the right rank of the original element
			if (currentValue.compareEnumerationValueTo(predecessorValue) <= 0) {
				// a) we are already equal or below the predecessor, just consider the left side
				successorValue= null;
			}
			else if (currentValue.compareEnumerationValueTo(successorValue) >= 0) {
				// b) we are already equal or above the successor, just consider the right side
				predecessorValue= null;
			}
			else {
				// c) we are in between: forget both
				predecessorValue= successorValue= null;
			}

			// A neighbor that is kept as a bound was only added to be examined, so it is dropped
			// from toRank again; it is not re-ranked.
			if (predecessorValue == null) {
				toRank.shift();
			}
			if (successorValue == null) {
				toRank.pop();
			}
		}

		if (predecessorValue != null && !predecessorValue.isSpecified()) {
			// the predecessor is unranked: all further predecessors with that same value are put on the
			// list to be (re-)ranked now, and the successor is no longer part of the ranking
			while (predecessorIterator.hasNext()) {
				IPlanElement nextItem = predecessorIterator.next();
				RankingAttribute.Value candidateValue= getRank(nextItem);
				// Every earlier predecessor with the same unranked value joins toRank, so it is
				// ranked along with the moved items.
				if (predecessorValue.compareTo(candidateValue)==0) {
					toRank.unshift(nextItem);
					continue;
				}
				// check if the first differing value belongs to the right band
				if (candidateValue.getEnumerationValue().getLiteralId() == predecessorValue.getEnumerationValue().getLiteralId()) {
					predecessorValue= candidateValue;
				}
				else {
					predecessorValue= null;
				}
				break;
			}
			// if we started at predecessors, also successors are invalid
			if (successorValue != null) {
				toRank.pop();
			}
		}
		else if (predecessorValue != null && successorValue != null && predecessorValue.compareTo(successorValue) == 0 ) {
			// iterate the predecessors and successor values, until an iteration does not produce different values
			// this can possibly expand the list of items to be reordered.
			predecessorValue= findUniqueValue(predecessorIterator, predecessorValue, toRank, true);
			successorValue= findUniqueValue(successorIterator, successorValue, toRank, false);
			if (predecessorValue != null) {
				toRank.shift();
			}
			if (successorValue != null) {
				toRank.pop();
			}
			assert predecessorValue == null || successorValue == null || predecessorValue.compareTo(successorValue) != 0;
		}
		else {
			// otherwise only the original items are ranked
			toRank= new JSArray<IPlanElement>(items);
		}

		final JSArray<IPlanElement> finalToRank= toRank;
		final RankingAttribute.Value finalPredecessorValue= predecessorValue;
		final RankingAttribute.Value finalSuccessorValue= successorValue;
		// All new ranks are set in one compound change, so the whole reorder is applied as a
		// single modification.
		fPlan.compoundChange(new IPlanModificationRunnable<Void, RuntimeException>() {
			public Void run(IPlanModelDeltaBuilder deltaBuilder) throws RuntimeException {
				assignRankRecursive(finalToRank, finalPredecessorValue, finalSuccessorValue, 0, finalToRank.length - 1);
				return null;
			}
		});
	}

	/**
	 * A recursive implementation that assigns the ranking value for a given list of items
	 * to be moved. This list has already been optimized, so that ranking values of neighbor items
	 * never turn up equal to the newly calculated ranking.
	 */
	private void assignRankRecursive(JSArray<IPlanElement> toRank, RankingAttribute.Value predecessorValue, RankingAttribute.Value successorValue, int lowIndex, int highIndex) {
		// The middle item is ranked first and then bounds both halves. Example: 5 items get the
		// middle at index 2, then the halves 0..1 and 3..4.
		int midIndex= (lowIndex + highIndex) >> 1;
		IPlanElement midItem= toRank.get(midIndex);
		RankingAttribute.Value currentValue= getRank(midItem);
		// This needs fAttributeImpl, which is set only once the input has been set.
		RankingAttribute.Value midValue= fAttributeImpl.calculateRank(predecessorValue, successorValue, currentValue);
		// update current item
		fAttributeImpl.setValue(midItem, midValue);
		// make the left recursion
		if (lowIndex < midIndex) {
			assignRankRecursive(toRank, predecessorValue, midValue, lowIndex, midIndex-1);
		}
		// make the right recursion
		if (midIndex < highIndex) {
			assignRankRecursive(toRank, midValue, successorValue, midIndex+1, highIndex);
		}
	}

	private RankingAttribute.Value findUniqueValue(NeighborPlanElementIterator iterator, RankingAttribute.Value initialValue, JSArray<IPlanElement> toRank, boolean addFront) {
		RankingAttribute.Value result= null;
		while (iterator.hasNext()) {
			IPlanElement nextItem = iterator.next();
			if (addFront) {
				toRank.unshift(nextItem);
			}
			else {
				toRank.push(nextItem);
			}
			RankingAttribute.Value candidateValue= getRank(nextItem);
			// With no initial value the first neighbor found is returned; otherwise the walk goes
			// on past neighbors that share its value. Null means the side ran out.
			if (initialValue == null || initialValue.compareTo(candidateValue) != 0) {
				result= candidateValue;
				break;
			}
		}
		return result;
	}

	private RankingAttribute.Value getRank(IPlanElement planElement) {
		 return (fAttributeImpl!= null)?((RankingAttribute.Value)fAttributeImpl.getValue(planElement)):((RankingAttribute.Value)planElement.getAttributeValue(fAttributeId));
	}

	private static class RankingEntryTagger extends EntryTagger {
		private final RankingPlanItemSorter fSorter;
		private final JSArray<IViewEntryTag<?>> fNotRankedTags;
		private final JSArray<IViewEntryTag<?>> fNotRankableTags;

		public RankingEntryTagger(RankingPlanItemSorter sorter, JSArray<IViewEntryTag<?>> notRankedTags, JSArray<IViewEntryTag<?>> notRankableTags) {
			fSorter= sorter;
			fNotRankedTags= notRankedTags;
			fNotRankableTags= notRankableTags;

			addTags(notRankedTags);
			addTags(notRankableTags);
		}

		protected JSArray<IViewEntryTag<?>> getTags(IViewEntry<IPlanElement> viewEntry, IViewModelReader readAccessor) {
			IPlanElement planElement= (IPlanElement) viewEntry.getElement();
			// Unrankable entries get the not-rankable tags and unranked entries the not-ranked
			// tags; all other entries get no tag.
			if(!fSorter.getRank(planElement).canRank()) {
				return fNotRankableTags;
			}
			else if (!fSorter.getRank(planElement).isSpecified()) {
				return fNotRankedTags;
			}
			return null;
		}
	}
}
