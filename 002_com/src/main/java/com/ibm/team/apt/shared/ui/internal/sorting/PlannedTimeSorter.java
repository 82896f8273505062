/*
 * Orders plan entries by their resolved flag, then by the start of a timespan attribute, then by
 * numeric ID, and turns drag-and-drop moves and creations next to a plan item into schedule
 * changes. inputChanged looks up that attribute on the current plan and keeps its
 * IScheduleModifier adapter. canMove and canCreate put their decision into a SchedulingInfo
 * subclass carried as the response data. move and onCreate unpack it and either call the modifier
 * or pass the stored base-class response back to the superclass. A nested tagger puts an info
 * marker on unresolved new items that sit outside any schedule group.
 */
package com.ibm.team.apt.shared.ui.internal.sorting;

import com.ibm.jdojo.lang.reflection.Undefined;
import com.ibm.jdojo.util.JSArray;
import com.ibm.jdojo.util.TypedJSSet;
import com.ibm.team.apt.api.client.IPlanElement;
import com.ibm.team.apt.api.client.IPlanItem;
import com.ibm.team.apt.api.client.IPlanningAttribute;
import com.ibm.team.apt.api.client.IPlanningAttributeDependent;
import com.ibm.team.apt.api.client.IPlanningAttributeIdentifier;
import com.ibm.team.apt.api.client.IScheduleModifier;
import com.ibm.team.apt.api.common.ITimespan;
import com.ibm.team.apt.api.common.Severity;
import com.ibm.team.apt.api.common.workitem.ISequenceValue;
import com.ibm.team.apt.api.ui.essentials.tags.CustomMarkerTag;
import com.ibm.team.apt.shared.ui.internal.utils.CreateResponse;
import com.ibm.team.apt.shared.ui.internal.utils.EntryTagger;
import com.ibm.team.apt.shared.ui.internal.utils.MoveResponse;
import com.ibm.team.apt.shared.ui.internal.utils.NeighborPlanElementIterator;
import com.ibm.team.apt.shared.ui.sorting.AbstractPlanElementSorter;
import com.ibm.team.apt.shared.ui.sorting.ViewEntryPlanElementAdapterFactory;
import com.ibm.team.apt.shared.ui.structure.ScheduleGroupElement;
import com.ibm.team.rtc.foundation.api.ui.essentials.ICreateHandler;
import com.ibm.team.rtc.foundation.api.ui.essentials.IModificationHandlerProvider;
import com.ibm.team.rtc.foundation.api.ui.essentials.IModificationPolicy;
import com.ibm.team.rtc.foundation.api.ui.essentials.IMoveHandler;
import com.ibm.team.rtc.foundation.api.ui.model.IViewEntry;
import com.ibm.team.rtc.foundation.api.ui.model.IViewEntryTag;
import com.ibm.team.rtc.foundation.api.ui.model.IViewModel;
import com.ibm.team.rtc.foundation.api.ui.model.IViewModelNavigator;
import com.ibm.team.rtc.foundation.api.ui.model.IViewModelReader;
import com.ibm.team.rtc.foundation.api.ui.model.IViewModelUpdater;
import com.ibm.team.rtc.foundation.api.ui.tags.PrimaryLocationTag;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PlannedTimeSorter extends AbstractPlanElementSorter  implements IPlanningAttributeDependent, IModificationHandlerProvider, IMoveHandler, ICreateHandler {

	/**
	 * Attribute whose timespan supplies the sort key and whose adapter supplies the schedule
	 * modifier; it defaults to accumulated time.
	 */
	private IPlanningAttributeIdentifier fAttributeId=  IPlanItem.ACCUMULATED_TIME;
	/**
	 * Null while no plan is set; canMove then denies moves of plan elements, and onCreate skips
	 * scheduling.
	 */
	private IScheduleModifier fScheduleModifier;
	
	/**
	 * One tagger lives as long as the sorter and is given the view model on every input change.
	 */
	private InboxTagger fEntryTagger= new InboxTagger();
	
	public PlannedTimeSorter() {
		super();
	}

	@Override
	public void inputChanged(IViewModel viewModel, Object input) {
		fEntryTagger.setViewModel(viewModel);
		super.inputChanged(viewModel, input);
		// fPlan is read only after the superclass has processed the new input, so the modifier
		// always matches the current plan.
		if (fPlan != null) {
			IPlanningAttribute<Object> scheduleAttribute = fPlan.findAttribute(fAttributeId);
			fScheduleModifier= (IScheduleModifier) scheduleAttribute.getAdapter(IScheduleModifier.class);
		} else {
			fScheduleModifier= null;
		}
	}
	
	@Override
	public IPlanningAttributeIdentifier[] getDependentAttributes() {
		// The timespan and resolved flag drive the comparison, and the sequence value and resolved
		// flag drive the inbox marker, so a change to any of them needs a re-sort.
		return new IPlanningAttributeIdentifier[]{fAttributeId, IPlanItem.SEQUENCE_VALUE, IPlanItem.RESOLVED};
	}
	
	@Override
	public boolean isComparatorProperty(String property) {
		if (fAttributeId.getId() == property) {
			return true;
		}
		return false;
	}
	
	@Override
	public int compare(IViewEntry<?> entry1, IViewEntry<?> entry2, IViewModelReader viewModel, boolean isFlatPresentation) {
		ViewEntryPlanElementAdapterFactory.IViewEntryPlanElementAdapter adapter= getPlanElementAdapter(entry1, entry2);
		if (adapter != null) {
			IPlanElement ed1= adapter.getPlanElement(entry1);
			IPlanElement ed2= adapter.getPlanElement(entry2);
			
			boolean resolved1= (Boolean) ed1.getAttributeValue(IPlanItem.RESOLVED);
			boolean resolved2= (Boolean) ed2.getAttributeValue(IPlanItem.RESOLVED);
			// Only when exactly one entry is resolved: resolved1 true and resolved2 false gives 0
			// - 1 = -1, so the resolved entry sorts first.
			if (resolved1 ^ resolved2) {
				return (resolved1 ? 0 : 1) - (resolved2 ? 0 : 1);
			}
			ITimespan startTime1= (ITimespan) ed1.getAttributeValue(fAttributeId);
			ITimespan startTime2= (ITimespan) ed2.getAttributeValue(fAttributeId);
			int comp= 0;
			if (startTime1 != null && startTime2 != null) {
				comp= startTime1.getStart().compareTo(startTime2.getStart());			
			} else {
				// Entries without a timespan sort last: a null first value against a set second
				// value gives 1 - 0 = 1. Two nulls give 0 and fall through to the ID tie-break.
				comp= ((startTime1 == null) ? 1 : 0) - ((startTime2 == null) ? 1 : 0);
			}
			// Equal starts are ordered by ID, for example IDs 5 and 12 give -7, so the order is
			// stable.
			if (comp == 0) {
				int id1= (Integer) ed1.getAttributeValue(IPlanItem.ID);
				int id2= (Integer) ed2.getAttributeValue(IPlanItem.ID);
				comp= id1 - id2;
			}
			return comp;
		}
		// Returned when no plan element adapter exists for this pair of entries.
		return Undefined.INT();
	}

	
	/**
	 * Carries the result of a can-check to the matching action through the response data object.
	 */
	private static class SchedulingInfo {
		List<IPlanElement> toSchedule;
		NeighborPlanElementIterator predecessors;
		NeighborPlanElementIterator successors;
	}

	/**
	 * canMove fills either toSchedule, target and location for a schedule move, or only
	 * superResponse for the base-class fallback, never both.
	 */
	private static class MoveSchedulingInfo extends SchedulingInfo {
		IMoveResponse superResponse;
		IPlanElement target;
		IModificationPolicy.Location location;
	}

	private static class CreateSchedulingInfo extends SchedulingInfo {
		ICreateResponse superResponse;
		IPlanElement target;
	}
	
	
	@Override
	public IMoveResponse canMove(IMoveRequest request, IViewModelReader viewModel) {
		// Only single-entry moves are accepted, which is what the assert in move relies on.
		if (request.getSource().size() != 1) {
			return MoveResponse.DENY;
		}
		IViewEntry<?> targetEntry= request.getTarget();
		if (fScheduleModifier == null) {
			return targetEntry.getElement() instanceof IPlanElement ? MoveResponse.DENY : null; // only denies planelements, default for other elements
		}
		
		IModificationPolicy.Location location= request.getLocation();
		IPlanElement target= (IPlanElement) targetEntry.getElement();
		// Only drops before or after a plan element are turned into scheduling; any other location
		// falls through to the base class.
		if (target instanceof IPlanElement && (location == IModificationPolicy.Location.Before || location == IModificationPolicy.Location.After)) {
			
			List<IPlanElement> toSchedule= null;
			for (IViewEntry<?> sourceEntry : request.getSource()) {
				IPlanElement planElement= (IPlanElement) sourceEntry.getElement();
				if (planElement instanceof IPlanElement) {
					if (toSchedule == null) {
						toSchedule= new ArrayList<IPlanElement>();
					}
					toSchedule.add(planElement);
				}
			}
			
			// Stays null when the source entry does not hold a plan element, so the request goes
			// to the base class instead.
			if (toSchedule != null) {
				MoveSchedulingInfo data= new MoveSchedulingInfo();
				data.target= target;
				data.location= location;

				data.toSchedule= toSchedule;
				return new MoveResponse(data);
			}
		}
			
		
		// The base response is wrapped so that move can tell it apart from a schedule move by its
		// non-null superResponse.
		IMoveResponse superResponse= super.canMove(request, viewModel);
		if (superResponse != null) {
			MoveSchedulingInfo data= new MoveSchedulingInfo();
			data.superResponse= superResponse;
			return new MoveResponse(data);
		}
		return null;
	}
	
	@Override
	public void move(IMoveResponse response, IViewModelUpdater updateAccessor) {
		MoveSchedulingInfo data= (MoveSchedulingInfo) response.getData();
		if (data.toSchedule != null) {
			assert data.toSchedule.size() == 1;
			// The last argument of doScheduleWithTarget is true for After and false for Before.
			if (data.location == IModificationPolicy.Location.After) {
				fScheduleModifier.doScheduleWithTarget(data.toSchedule.get(0), data.target, true);				
			} else if (data.location == IModificationPolicy.Location.Before) {
				fScheduleModifier.doScheduleWithTarget(data.toSchedule.get(0), data.target, false);				
			}
		}
			
		if (data.superResponse != null) {
			super.move(data.superResponse, updateAccessor);
		}
	}
	
	
	@Override
	public ICreateResponse canCreate(ICreateRequest request, IViewModelReader viewModel) {
		IViewEntry<?> target= request.getTarget();
		// The base class handles the request when there is no target, the target is not a plan
		// element, or it has no IPlanItem adapter.
		if (target == null || !(target.getElement() instanceof IPlanElement) || ((IPlanElement) target.getElement()).getAdapter(IPlanItem.class) == null) {
			ICreateResponse superResponse= super.canCreate(request, viewModel);
			if (superResponse != null) {
				CreateSchedulingInfo data= new CreateSchedulingInfo();
				data.superResponse= superResponse;
				return new CreateResponse(data);
			}
			return null;
		}
		CreateSchedulingInfo data= new CreateSchedulingInfo();
		data.target= (IPlanElement) target.getElement();
		// superResponse stays null here, which tells onCreate to schedule the new item relative to
		// this target.
		return new CreateResponse(data);
	}
	
	
	@Override
	public void onCreate(ICreateResponse response, Object newItem, IViewModelUpdater updateAccessor) {
		CreateSchedulingInfo data= (CreateSchedulingInfo) response.getData();
		
		if (data.superResponse != null) {
			super.onCreate(data.superResponse, newItem, updateAccessor);
		} else {
			// Only plan elements can be scheduled; any other new object is ignored.
			if (!(newItem instanceof IPlanElement)) {
				return;
			}
			IPlanElement element= (IPlanElement) newItem;
			if (fScheduleModifier != null) {
				// true schedules the new element after the target, the same flag a drop at After
				// uses in move.
				fScheduleModifier.doScheduleWithTarget(element, data.target, true);
			}
		}	
	}
	
	/**
	 * Builds neighbor iterators around an insertion point among the target's siblings. A target at
	 * index 3 with after set gives startIndex 4, so predecessors start at 3 and successors at 4.
	 * With after unset they start at 2 and 3. An index of -1 places the point at the end of the
	 * list.
	 */
	private void fillSchedulingInfo(SchedulingInfo data, IViewEntry<?> target, boolean after, List<IPlanElement> toSchedule, IViewModelReader viewModel) {
		List<IViewEntry<?>> siblings;
		int startIndex;
		if (target != null) {
			IViewModelNavigator navigator= viewModel.getEntryNavigator(false);
			siblings= navigator.siblingEntries(target);
			startIndex= navigator.index(target);
			if (startIndex == -1) {
				startIndex= siblings.size();
			}
			if (after) {
				startIndex++;
			}
			
		} else {
			siblings= new ArrayList<IViewEntry<?>>();
			startIndex= 0;
		}
		
		// Elements being scheduled are kept out of both neighbor walks, so they are never counted
		// as their own neighbors.
		TypedJSSet<IPlanElement> excludes= new TypedJSSet<IPlanElement>();
		if (toSchedule != null) {
			for (Iterator<IPlanElement> iter= toSchedule.iterator(); iter.hasNext();) {
				excludes.add(iter.next());
			}
		}
		
		data.toSchedule= toSchedule;
		data.predecessors= new NeighborPlanElementIterator(siblings, startIndex - 1, false, excludes);		
		data.successors= new NeighborPlanElementIterator(siblings, startIndex, true, excludes);	
	}
	
	
	/**
	 * Marks entries for items that are still waiting in their owner's inbox.
	 */
	private static class InboxTagger extends EntryTagger {
		/**
		 * One shared array, returned as is for every entry that qualifies.
		 */
		private JSArray<IViewEntryTag<?>> fInboxMarkerTags= new JSArray<IViewEntryTag<?>>();
		
		public InboxTagger() {
			// The marker is registered with the base tagger so that it can be managed as this
			// tagger's tag.
			fInboxMarkerTags.push(new CustomMarkerTag(this, Severity.INFO, "This item is in the owners inbox"));
			addTags(fInboxMarkerTags);
		}
		
		@Override
		protected JSArray<IViewEntryTag<?>> getTags(IViewEntry<IPlanElement> entry, IViewModelReader viewModel) {
			IPlanElement planElement= (IPlanElement) entry.getElement();
			
			Boolean resolvedValue= (Boolean) planElement.getAttributeValue(IPlanItem.RESOLVED);
			ISequenceValue sequenceValue= (ISequenceValue) planElement.getAttributeValue(IPlanItem.SEQUENCE_VALUE);
			// Qualifies only when the item is unresolved, its sequence value reports new, and the
			// entry carries the primary location tag.
			if (!resolvedValue && sequenceValue != null && sequenceValue.isNew() && entry.hasTag((IViewEntryTag) PrimaryLocationTag.INSTANCE)) {
				IViewEntry<?> groupEntry= viewModel.getEntryNavigator(false).parentEntryOfType(entry, ScheduleGroupElement.class);
				// Entries nested under a schedule group are not marked.
				if (groupEntry == null) {
					return fInboxMarkerTags;
				}
			}
			// Null means the entry gets no marker from this tagger.
			return null;
		}
	}
}
