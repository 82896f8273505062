/*
 * Orders plan item entries in a view by custom sort indices stored per group in the CUSTOM_SORT
 * attribute, and uses the ID attribute's comparator to break ties. inputChanged has to run before
 * compare: it sets up the CUSTOM_SORT attribute from the store identifier and looks up the ID
 * comparator. compare answers only on a forced re-sort of entries that have a plan element
 * adapter. After a successful move, doMove walks the whole content tree in visit order, renumbers
 * every plan item in each group it sits in, and writes all the indices back in one call.
 */
package com.ibm.team.apt.shared.ui.internal.sorting;

import com.ibm.jdojo.lang.ScopeVariable;
import com.ibm.jdojo.lang.reflection.Undefined;
import com.ibm.jdojo.util.JSArray;
import com.ibm.jdojo.util.JSMap;
import com.ibm.team.apt.api.client.IAttributeValueComparator;
import com.ibm.team.apt.api.client.IPlanElement;
import com.ibm.team.apt.api.client.IPlanItem;
import com.ibm.team.apt.api.client.IPlanModel;
import com.ibm.team.apt.api.client.IPlanningAttribute;
import com.ibm.team.apt.api.client.IPlanningAttributeDependent;
import com.ibm.team.apt.api.client.IPlanningAttributeIdentifier;
import com.ibm.team.apt.api.common.planning.IConfigurationElement;
import com.ibm.team.apt.api.ui.structure.IGroupElement;
import com.ibm.team.apt.shared.client.internal.model.attributes.CustomSortAttribute;
import com.ibm.team.apt.shared.ui.sorting.AbstractPlanElementSorter;
import com.ibm.team.apt.shared.ui.sorting.ViewEntryPlanElementAdapterFactory;
import com.ibm.team.rtc.foundation.api.ui.essentials.IModificationPolicy;
import com.ibm.team.rtc.foundation.api.ui.model.IViewEntry;
import com.ibm.team.rtc.foundation.api.ui.model.IViewEntryVisitor;
import com.ibm.team.rtc.foundation.api.ui.model.IViewModel;
import com.ibm.team.rtc.foundation.api.ui.model.IViewModelNavigator;
import com.ibm.team.rtc.foundation.api.ui.model.IViewModelReadFunction;
import com.ibm.team.rtc.foundation.api.ui.model.IViewModelReader;
import com.ibm.team.rtc.foundation.api.ui.model.IViewModelUpdater;

public class CustomSorter extends AbstractPlanElementSorter implements IPlanningAttributeDependent {
	
	/**
	 * Sign applied to the custom sort comparison, where 1 keeps the helper's order and -1 reverses
	 * it; it does not affect the ID tie-break.
	 */
	private int fDirection;
	private IAttributeValueComparator fDefaultComparator;
	/**
	 * Passed to the CUSTOM_SORT attribute each time a new plan model becomes the input.
	 */
	private final String fStoreIdentifier;

    /**
     * The group used for custom sorting when an entry has no parent group.
     */
    private static final String DEFAULT_GROUP = "_YpOR48YpEd2DQP0MvE2Tkw"; //$NON-NLS-1$

	public CustomSorter(IConfigurationElement config, String storeIdentifier) {
		fStoreIdentifier= storeIdentifier;
		
		// Starts at -1 and becomes 1 when the sortorder parameter does not match "descending".
		fDirection = -1;
		if (config.getParameter("sortorder") != "descending")
			fDirection = 1;
	}

	public IPlanningAttributeIdentifier[] getDependentAttributes() {
		// ID is listed because its comparator breaks ties in compare.
		return new IPlanningAttributeIdentifier[] { IPlanItem.CUSTOM_SORT, IPlanItem.ID };
	}
	
	@Override
	public void inputChanged(IViewModel model, Object newInput) {
		super.inputChanged(model, newInput);
		
		if (newInput instanceof IPlanModel) {
			IPlanModel planModel = (IPlanModel) newInput;
			IPlanningAttribute<?> findAttribute = planModel.findAttribute(IPlanItem.CUSTOM_SORT);
			// The plan model's CUSTOM_SORT attribute must be a CustomSortAttribute; any other type
			// makes this cast throw ClassCastException.
			CustomSortAttribute folderSortAttribute = (CustomSortAttribute) findAttribute;
			folderSortAttribute.initializeFromStoreIdentifier(fStoreIdentifier, planModel);
			
			fDefaultComparator= findComparator(planModel, IPlanItem.ID);
		} else {
			// A non-plan input clears the tie-breaker, so compare does not keep using a comparator
			// from an earlier model.
			fDefaultComparator= null;
		}
	}

	@Override
	public boolean isComparatorProperty(String property) {
		// TODO use a set of property names which might need a re-sort
		if (IPlanItem.CUSTOM_SORT.getId() == property) {
			// Only a change to the custom sort property asks the view for a re-sort.
			return true;
		}
		
		return false;
	}
	
	/**
	 * Returns the identifier of the nearest enclosing group entry, or null for an entry outside
	 * any group; callers then use DEFAULT_GROUP.
	 */
	private String getGroupId(IViewModelNavigator navigator, IViewEntry<?> element) {
	    IViewEntry<IGroupElement> group = navigator.parentEntryOfType(element, IGroupElement.class);
	    return group == null ? null : group.getElement().getIdentifier();
	}

	@Override
	public int compare(IViewEntry<?> e1, IViewEntry<?> e2, IViewModelReader readAccessor, boolean forceResort) {
		ViewEntryPlanElementAdapterFactory.IViewEntryPlanElementAdapter adapter= getPlanElementAdapter(e1, e2);
		if (forceResort && adapter != null) {
			IPlanElement o1= adapter.getPlanElement(e1);
			IPlanElement o2= adapter.getPlanElement(e2);
		    IViewModelNavigator n = readAccessor.getEntryNavigator(false);
		    String groupId1 = getGroupId(n, e1);
            String groupId2 = getGroupId(n, e2);
		    // Both entries are expected under the same group, so one group id keys the lookup on
		    // both sides.
		    assert groupId1 == groupId2;
		    if (groupId1 == null) {
                groupId1 = DEFAULT_GROUP;
		    }
			int result= compareValues(o1, o2, groupId1);
			// For example, two items with equal indices in the group fall through here and are
			// ordered by ID.
			if (result == 0 && fDefaultComparator != null) {
				result= fDefaultComparator.compareTo(o1, o2);
			}
			return result;
		}
		// Without a forced re-sort or a shared adapter, no order is given.
		return Undefined.INT();
	}

	/**
	 * Items that have a custom sort map come before items that have none, whatever fDirection is:
	 * value1 set and value2 null gives -1, and both null gives 0 so that ID decides.
	 */
	private int compareValues(IPlanElement e1, IPlanElement e2, String groupId) {
		final JSMap<Integer> value1= (JSMap<Integer>) e1.getAttributeValue(IPlanItem.CUSTOM_SORT);
		final JSMap<Integer> value2= (JSMap<Integer>) e2.getAttributeValue(IPlanItem.CUSTOM_SORT);
		if (value1 != null) {
			if (value2 != null) {
				return fDirection * CustomSortAttribute.CustomSortHelper.INSTANCE.compare(value1, value2, groupId);
			} else {
				return -1;
			}
		} else if (value2 != null) {
			return 1;
		}
		return 0;
	}

	@Override
	protected boolean doMove(final JSArray<IPlanElement> elements, IViewEntry<?> siblingEntry,
			final IModificationPolicy.Location location, IViewModelUpdater updateAccessor) {
		// Indices are rewritten only when the base move succeeded; otherwise false is returned and
		// nothing changes.
		boolean moveOK= super.doMove(elements, siblingEntry, location, updateAccessor);
		if (moveOK) {
			fViewModel.readModel(new IViewModelReadFunction<Void, RuntimeException>() {
				@Override
				public Void run(final IViewModelReader readAccessor) throws RuntimeException {
				    final IViewModelNavigator navigator = readAccessor.getEntryNavigator(false);
					// Maps each plan item UUID to a map from group id to position; ScopeVariable
					// lets the anonymous visitor change the map and the counter.
					final ScopeVariable<JSMap<JSMap<Integer>>> sortIndices= new ScopeVariable<JSMap<JSMap<Integer>>>(new JSMap<JSMap<Integer>>());
					// One counter runs across all groups from 1 in tree order, so three items
					// visited in turn get 1, 2 and 3 even when they are in different groups.
					final ScopeVariable<Integer> index= new ScopeVariable<Integer>(1);
                    readAccessor.accept(new IViewEntryVisitor() {
						public boolean visit(IViewEntry<?> entry) {
						    final Object el = entry.getElement();
							if (el instanceof IPlanElement) {
								final IPlanItem planItem = (IPlanItem) ((IPlanElement) el).getAdapter(IPlanItem.class);
								// An entry that does not adapt to IPlanItem is skipped, but the
								// traversal goes on.
								if (planItem == null) {
									return true;
								}
								// The same item can appear under several groups, so its existing
								// map is reused and each group gets its own entry.
								JSMap<Integer> elementGroupMap = sortIndices.value.get(planItem.getUuid());
								if (elementGroupMap == null) {
								    elementGroupMap = new JSMap<Integer>();
								}
								String groupId = getGroupId(navigator, entry);
					            groupId = groupId == null ? DEFAULT_GROUP : groupId;
								elementGroupMap.put(groupId, index.value);
								index.value++;
								sortIndices.value.put(planItem.getUuid(), elementGroupMap);
							}
							return true;
						}
					}, readAccessor.getRootEntry(IViewModel.Domain.Content));
					
					// Takes the plan model from the first moved element, so elements must not be
					// empty.
					IPlanModel planModel = elements.get(0).getPlanModel();
					IPlanningAttribute<?> findAttribute = planModel.findAttribute(IPlanItem.CUSTOM_SORT);
					CustomSortAttribute folderSortAttribute = (CustomSortAttribute) findAttribute;
                    folderSortAttribute.setAllValues(sortIndices.value, planModel);
					return null;
				}
			});
			return true;
		}
		return false;
	}

	/**
	 * Returns the attribute's comparator adapter, or null when the model has no such attribute.
	 */
	private IAttributeValueComparator findComparator(IPlanModel planModel, IPlanningAttributeIdentifier attributeId) {
		IPlanningAttribute<Object> attribute= planModel.findAttribute(attributeId);
		return attribute != null ? (IAttributeValueComparator) attribute.getAdapter(IAttributeValueComparator.class) : null;
	}

}
