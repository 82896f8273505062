/*
 * Orders view entries of plan elements by three keys in turn: resolved items before unresolved
 * ones, then the start of the accumulated time span, then the numeric item ID. compare gets the
 * plan elements through the base class's adapter and answers Undefined.INT() when no adapter is
 * found. Every move is denied. For creation, the request's target is wrapped in a
 * CreateSchedulingInfo, and the base class's create handling is used only when the target is not a
 * plan item.
 */
package com.ibm.team.apt.shared.ui.internal.sorting;

import com.ibm.jdojo.lang.reflection.Undefined;
import com.ibm.team.apt.api.client.IPlanElement;
import com.ibm.team.apt.api.client.IPlanItem;
import com.ibm.team.apt.api.client.IPlanningAttributeDependent;
import com.ibm.team.apt.api.client.IPlanningAttributeIdentifier;
import com.ibm.team.apt.api.common.ITimespan;
import com.ibm.team.apt.shared.ui.internal.utils.CreateResponse;
import com.ibm.team.apt.shared.ui.internal.utils.MoveResponse;
import com.ibm.team.apt.shared.ui.sorting.AbstractPlanElementSorter;
import com.ibm.team.apt.shared.ui.sorting.ViewEntryPlanElementAdapterFactory;
import com.ibm.team.rtc.foundation.api.ui.essentials.ICreateHandler;
import com.ibm.team.rtc.foundation.api.ui.essentials.IModificationHandlerProvider;
import com.ibm.team.rtc.foundation.api.ui.essentials.IMoveHandler;
import com.ibm.team.rtc.foundation.api.ui.model.IViewEntry;
import com.ibm.team.rtc.foundation.api.ui.model.IViewModel;
import com.ibm.team.rtc.foundation.api.ui.model.IViewModelReader;
import com.ibm.team.rtc.foundation.api.ui.model.IViewModelUpdater;

/**
 * A sorter that orders items by the start date of their accumulated time span,
 * with resolved items first. Moving items is denied.
 */
public class TraditionalPlannedTimeSorter extends AbstractPlanElementSorter implements IPlanningAttributeDependent, IModificationHandlerProvider, IMoveHandler {

	private IPlanningAttributeIdentifier fAttributeId= IPlanItem.ACCUMULATED_TIME;

	public void inputChanged(IViewModel viewModel, Object newInput) {
		super.inputChanged(viewModel, newInput);
	}

	/**
	 * RESOLVED is listed with the time attribute because compare reads both.
	 */
	public IPlanningAttributeIdentifier[] getDependentAttributes() {
		return new IPlanningAttributeIdentifier[] { fAttributeId, IPlanItem.RESOLVED };
	}

	public boolean isComparatorProperty(String property) {
		if (fAttributeId.getId()==property) {
			return true;
		}
		return false;
	}

	public int compare(IViewEntry<?> e1, IViewEntry<?> e2,
			IViewModelReader readAccessor, boolean forceResort) {
		ViewEntryPlanElementAdapterFactory.IViewEntryPlanElementAdapter adapter= getPlanElementAdapter(e1, e2);
		if (adapter != null) {
			IPlanElement o1= adapter.getPlanElement(e1);
			IPlanElement o2= adapter.getPlanElement(e2);
			boolean r1= (Boolean)o1.getAttributeValue(IPlanItem.RESOLVED);
			boolean r2= (Boolean)o2.getAttributeValue(IPlanItem.RESOLVED);
			// Only when exactly one item is resolved; a resolved r1 against an unresolved r2 gives
			// 0 - 1 = -1, so resolved items sort first.
			if (r1 ^ r2 ) {
				return (r1?0:1) - (r2?0:1);
			}
			
			ITimespan t1= (ITimespan) o1.getAttributeValue(fAttributeId);
			ITimespan t2= (ITimespan) o2.getAttributeValue(fAttributeId);
			int result= 0;
			// If only t1 is null, this gives 1 - 0 = 1, so t1 sorts after t2. If both are null,
			// the result is 0 and the ID decides.
			if (t1 != null && t2 != null) {
				result=t1.getStart().compareTo(t2.getStart());
				}
			else {
			// null timespans are put to the bottom
			result= (t1==null?1:0) - (t2== null?1:0);
			}
			if (result==0) {
				// last resort, compare IDs
				int i1= (Integer) o1.getAttributeValue(IPlanItem.ID);
				int i2= (Integer) o2.getAttributeValue(IPlanItem.ID);
				// For example, IDs 5 and 9 give -4, so the lower ID sorts first.
				result= i1-i2;
			}
			return result;
		}
		return Undefined.INT();
	}

	public IMoveResponse canMove(IMoveRequest request, IViewModelReader readAccessor) {
		return MoveResponse.DENY;
	}

	/**
	 * Left empty because canMove answers DENY for every request.
	 */
	public void move(IMoveResponse response, IViewModelUpdater updateAccessor) {
	}

	/**
	 * Holds one of two things: the plan item target, for a create accepted here, or the base
	 * class's response, for a create it delegated.
	 */
	private static class CreateSchedulingInfo {
		ICreateHandler.ICreateResponse superResponse;
		IPlanElement target;
	}

	public ICreateHandler.ICreateResponse canCreate(ICreateHandler.ICreateRequest request, IViewModelReader readAccessor) {
		IViewEntry<?> target= request.getTarget();
		// When the target adapts to IPlanItem, the create is accepted without asking the base
		// class, so superResponse stays null.
		if (target!= null && target.getElement() instanceof IPlanElement && ((IPlanElement)target.getElement()).getAdapter(IPlanItem.class) != null) {
			CreateSchedulingInfo data= new CreateSchedulingInfo();
			data.target= (IPlanElement)target.getElement();
			return new CreateResponse(data);
		}
		ICreateHandler.ICreateResponse superResponse= super.canCreate(request, readAccessor);
		if (superResponse == null) {
			return null;
		}
		CreateSchedulingInfo data= new CreateSchedulingInfo();
		data.superResponse= superResponse;
		return new CreateResponse(data);

	}

	public void onCreate(ICreateHandler.ICreateResponse response, Object newItem, IViewModelUpdater updateAccessor) {
		CreateSchedulingInfo data= (CreateSchedulingInfo)response.getData();
		// Only delegated creates have any follow-up. A create accepted against a plan item target
		// needs nothing further here.
		if (data.superResponse != null) {
			super.onCreate(data.superResponse, newItem, updateAccessor);
		}

	}

}
