/*
 * Sorts plan element entries in a view by the comparator of one configured attribute, in a chosen
 * direction, and uses the ID attribute's comparator to break ties. Instances come from the two
 * factory methods. inputChanged looks up both comparators from a new plan model and clears them
 * for any other input. compare applies them only on a forced re-sort.
 */
package com.ibm.team.apt.shared.ui.internal.sorting;

import com.ibm.jdojo.lang.reflection.Undefined;
import com.ibm.team.apt.api.client.IAttributeValueComparator;
import com.ibm.team.apt.api.client.IPlanElement;
import com.ibm.team.apt.api.client.IPlanItem;
import com.ibm.team.apt.api.client.IPlanModel;
import com.ibm.team.apt.api.client.IPlanningAttribute;
import com.ibm.team.apt.api.client.IPlanningAttributeDependent;
import com.ibm.team.apt.api.client.IPlanningAttributeIdentifier;
import com.ibm.team.apt.api.client.internal.PlanningAttributeIdentifierImpl;
import com.ibm.team.apt.api.common.planning.IConfigurationElement;
import com.ibm.team.apt.shared.ui.sorting.AbstractPlanElementSorter;
import com.ibm.team.apt.shared.ui.sorting.ViewEntryPlanElementAdapterFactory;
import com.ibm.team.rtc.foundation.api.ui.model.IViewEntry;
import com.ibm.team.rtc.foundation.api.ui.model.IViewModel;
import com.ibm.team.rtc.foundation.api.ui.model.IViewModelReader;

public class GenericPlanItemSorter extends AbstractPlanElementSorter implements IPlanningAttributeDependent {

	private IPlanningAttributeIdentifier fAttributeId;
	/**
	 * Multiplies the attribute comparison: 1 keeps its order and -1 reverses it.
	 */
	private int fDirection;
	private IAttributeValueComparator fValueComparator;
	private IAttributeValueComparator fDefaultComparator;
	
	private GenericPlanItemSorter(IPlanningAttributeIdentifier attributeId, int direction) {
		fAttributeId= attributeId;

		fDirection = direction;
	}

	public static GenericPlanItemSorter createFromConfiguration(IConfigurationElement config) {
		int direction = -1;
		// The result is 1 unless the sortorder parameter matches "descending", in which case it
		// stays -1.
		if (config.getParameter("sortorder") != "descending")
			direction = 1;
		
		return new GenericPlanItemSorter(new PlanningAttributeIdentifierImpl(config.getParameter("attribute")), direction);
	}
	
	/**
	 * Creates a generic plan item sorter for the given attribute (id) that defaults to do
	 * a descending sort order.
	 */
	public static GenericPlanItemSorter createFromAttributeId(String attributeId) {
		return new GenericPlanItemSorter(new PlanningAttributeIdentifierImpl(attributeId), -1);
	}
	
	@Override
	public void inputChanged(IViewModel model, Object newInput) {
		super.inputChanged(model, newInput);
		
		if (newInput instanceof IPlanModel) {
			IPlanModel planModel = (IPlanModel) newInput;
			// This may be null when the model lacks the attribute; compare then orders by ID
			// alone.
			fValueComparator= findComparator(planModel, fAttributeId);
			fDefaultComparator= findComparator(planModel, IPlanItem.ID);
		} else {
			fValueComparator= null;
			fDefaultComparator= null;
		}
	}

	@Override
	public boolean isComparatorProperty(String property) {
		// TODO use a set of property names which might need a re-sort
		if (fAttributeId.getId() == property) {
			return true;
		}
		
		return false;
	}
	
	@Override
	public int compare(IViewEntry<?> e1, IViewEntry<?> e2, IViewModelReader readAccessor, boolean forceResort) {
		ViewEntryPlanElementAdapterFactory.IViewEntryPlanElementAdapter adapter= getPlanElementAdapter(e1, e2);
		if (forceResort && adapter != null) {
			IPlanElement o1= adapter.getPlanElement(e1);
			IPlanElement o2= adapter.getPlanElement(e2);
			int result= 0;
			if (fValueComparator != null) {
				// Direction applies only here, not to the ID tie-break: with direction -1 a
				// comparator result of 2 becomes -2, and a result of 0 falls through to ID in its
				// own order.
				result= fDirection * fValueComparator.compareTo(o1, o2);
			}
			if (result == 0 && fDefaultComparator != null) {
				result= fDefaultComparator.compareTo(o1, o2);
			}
			return result;
		}
		// Without a forced re-sort or a shared adapter, no order is given.
		return Undefined.INT();
	}

	public IPlanningAttributeIdentifier[] getDependentAttributes() {
		// Only the configured attribute is reported as a dependency, even though ID is also
		// consulted.
		return new IPlanningAttributeIdentifier[] { fAttributeId };
	}
	
	private IAttributeValueComparator findComparator(IPlanModel planModel, IPlanningAttributeIdentifier attributeId) {
		IPlanningAttribute<Object> attribute= planModel.findAttribute(attributeId);
		// Returns null when the model has no such attribute.
		return attribute != null ? (IAttributeValueComparator) attribute.getAdapter(IAttributeValueComparator.class) : null;
	}
}
