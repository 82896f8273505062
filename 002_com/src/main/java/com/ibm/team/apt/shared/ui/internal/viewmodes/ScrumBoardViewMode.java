/*
 * Lays out plan items as a scrum board, placing each item under its group path, then under a
 * state-group column, and optionally under a per-state container. The constructor builds the board
 * configuration, the comparator and a node creator, and inputChanged moves that comparator onto
 * each new view model. Refreshing the header sets up the columns. Refreshing content first
 * preloads empty state containers for new boards, then lets the superclass add elements, and each
 * element's path is built in modifyElement. Items whose state group matches no column fall into a
 * special unknown-states group, which the nested sorter orders after ordinary entries.
 */
package com.ibm.team.apt.shared.ui.internal.viewmodes;

import com.ibm.jdojo.lang.DojoObject;
import com.ibm.jdojo.lang.reflection.Undefined;
import com.ibm.jdojo.util.IMappable;
import com.ibm.jdojo.util.JSArrays;
import com.ibm.jdojo.util.JSMap;
import com.ibm.team.apt.api.client.IPlanElement;
import com.ibm.team.apt.api.client.IPlanItem;
import com.ibm.team.apt.api.client.IPlanModel;
import com.ibm.team.apt.api.client.IPlanningAttributeIdentifier;
import com.ibm.team.apt.api.client.internal.IPlanningClient;
import com.ibm.team.apt.api.common.IUIItem;
import com.ibm.team.apt.api.common.planning.IConfigurationElement;
import com.ibm.team.apt.api.common.process.IProjectArea;
import com.ibm.team.apt.api.common.workitem.IWorkflowAction;
import com.ibm.team.apt.api.common.workitem.IWorkflowResolution;
import com.ibm.team.apt.api.common.workitem.IWorkflowState;
import com.ibm.team.apt.api.common.workitem.IWorkflowStateGroup;
import com.ibm.team.apt.api.ui.essentials.tags.StickyNoteTag;
import com.ibm.team.apt.api.ui.structure.GroupElementIdentifier;
import com.ibm.team.apt.api.ui.structure.IConfigurationElementFactory;
import com.ibm.team.apt.api.ui.structure.IGroupElement;
import com.ibm.team.apt.api.ui.structure.IGroupProvider;
import com.ibm.team.apt.api.ui.structure.IScrumBoardItemContainer;
import com.ibm.team.apt.shared.client.internal.model.attributes.IWorkflowInfosAttribute;
import com.ibm.team.apt.shared.ui.internal.columns.BoardColumnDescriptorFactory;
import com.ibm.team.apt.shared.ui.internal.columns.BoardColumnDescriptorFactory.StateColumnDescriptor;
import com.ibm.team.apt.shared.ui.internal.columns.BoardColumnDescriptorFactory.StateGroupColumnDescriptor;
import com.ibm.team.apt.shared.ui.internal.columns.BoardColumnProvider;
import com.ibm.team.apt.shared.ui.internal.columns.BoardColumnsAndLimitsContainerFactory;
import com.ibm.team.apt.shared.ui.internal.structure.WorkflowGroupProvider;
import com.ibm.team.rtc.foundation.api.ui.essentials.IMoveHandler;
import com.ibm.team.rtc.foundation.api.ui.model.IEntryColumn;
import com.ibm.team.rtc.foundation.api.ui.model.IViewEntry;
import com.ibm.team.rtc.foundation.api.ui.model.IViewEntryComparator;
import com.ibm.team.rtc.foundation.api.ui.model.IViewEntryTag;
import com.ibm.team.rtc.foundation.api.ui.model.IViewModel;
import com.ibm.team.rtc.foundation.api.ui.model.IViewModelReadFunction;
import com.ibm.team.rtc.foundation.api.ui.model.IViewModelReader;
import com.ibm.team.rtc.foundation.api.ui.model.IViewModelUpdater;
import com.ibm.team.rtc.foundation.api.ui.tags.PrimaryLocationTag;

import java.util.ArrayList;
import java.util.List;

public abstract class ScrumBoardViewMode extends TreeViewMode {
	/**
	 * computeTags tells the unknown-states group apart by reference to this instance, so
	 * modifyElement must pass this same object as the group id.
	 */
	private final SpecialGroupIdentifier UNKNOWN_STATES_GROUPID = new SpecialGroupIdentifier("_g1rrgZWPEd-pMb0BCC0_Cg"); //$NON-NLS-1$
	/**
	 * modifyElement puts items here when their state group matches no state-group column.
	 * ScrumboardElementSorter orders this kind of special group after ordinary entries.
	 */
	public final IGroupElement UNKNOWN_STATES_GROUP = new SpecialGroupElement("Items with unknown states", UNKNOWN_STATES_GROUPID); //$NON-NLS-1$

	private final IViewEntryComparator fComparator;
	protected final BoardColumnsAndLimitsViewConfiguration fConfig;
	protected final BoardColumnProvider fBoardColumnProvider;

	/**
	 * The superclass constructor runs before any field here is set, so an overridden hook it calls
	 * would see fConfig, fComparator and fBoardColumnProvider as null.
	 */
	public ScrumBoardViewMode(IPlanningClient client, IConfigurationElement configModel,
			IGroupProvider groupProvider, BoardColumnProvider boardColumnProvider,
			IConfigurationElementFactory factory) {
		super(client, configModel, groupProvider, boardColumnProvider, factory);
		fConfig = createBoardConfiguration(configModel, factory);
		fComparator = createComparator();
		fBoardColumnProvider = boardColumnProvider;
		// Every node created is a ScrumBoardNode, whose computePaths yields only the element
		// itself, so items are placed flat on the board rather than nested under parent items.
		setElementInfoCreator(new ScrumboardNodeCreator(this));
	}

	@Override
	protected boolean viewModeSupportsOutplacedChildrenOnDemand() {
		return false;
	}

	/**
	 * Subclass hook called from the constructor; an override runs before fComparator and
	 * fBoardColumnProvider are assigned.
	 */
	protected BoardColumnsAndLimitsViewConfiguration createBoardConfiguration(
			IConfigurationElement configModel, IConfigurationElementFactory factory) {
		return new BoardColumnsAndLimitsViewConfiguration(configModel, factory);
	}

	protected IViewEntryComparator createComparator() {
		return new ScrumboardElementSorter();
	}

	public BoardColumnsAndLimitsViewConfiguration getViewConfiguration() {
		return fConfig;
	}

	/**
	 * The comparator is removed from the old model before super replaces fViewModel and added to
	 * the new one afterwards. This keeps it registered only on the current model, and either step
	 * is skipped when no model is set.
	 */
	@Override
	public void inputChanged(IViewModel model, Object newInput) {
		if (fViewModel != null) {
			fViewModel.removeComparator(fComparator);
		}
		super.inputChanged(model, newInput);
		if (fViewModel != null) {
			fViewModel.addComparator(fComparator);
		}
	}

	@Override
	protected boolean isTreeHierarchy() {
		return false;
	}

	@Override
	public IPlanningAttributeIdentifier[] getDependentAttributes() {
		// The board must refresh when any workflow attribute, the item type, ranking, id or
		// inclusion changes, or when the model-level workflow infos change.
		return JSArrays.concat(super.getDependentAttributes(), IPlanItem.WORKFLOW_INFO, new IPlanningAttributeIdentifier[] {
				IPlanModel.WORKFLOW_INFOS, IPlanItem.WORKFLOW_STATE, IPlanItem.WORKFLOW_ACTION,
				IPlanItem.INCLUSION, IPlanItem.WORKFLOW_STATEGROUP, IPlanItem.ITEM_TYPE, IPlanItem.RANKING, IPlanItem.ID,
				IPlanItem.WORKFLOW_RESOLUTION });
	}

	/**
	 * configureScrumBoardColumns is given the state-group column list read from the provider after
	 * refreshScrumBoardHeader has run, so the header refresh must come first.
	 */
	protected void doRefreshHeader(IViewModelUpdater updateAccessor) {
		// set up the board header columns
		fBoardColumnProvider.refreshScrumBoardHeader(fConfig, getDescriptorFactory(), fGroupProvider,
				updateAccessor);

		// configure the state group columns
		fBoardColumnProvider.configureScrumBoardColumns(fBoardColumnProvider.getColumns().getStateGroupColumnList(), updateAccessor);
	}

	/**
	 * A fresh factory is built on each call, bound to the current fConfig.
	 */
	protected BoardColumnDescriptorFactory getDescriptorFactory() {
		return new BoardColumnDescriptorFactory(fConfig);
	}

	@Override
	protected void doRefreshContent(IViewModelUpdater updateAccessor, ElementInfo[] elements) {
		// new board? preload all states
		if (fConfig.isNewBoard()) {
			addStateEntries(updateAccessor, elements);
		}
		super.doRefreshContent(updateAccessor, elements);
	}

	/**
	 * Returns the workflow state for a given element. If an action is attached, the result state is
	 * used.
	 */
	protected IWorkflowState getState(IPlanElement element) {
		// With a pending workflow action, the action's end state is resolved through the model's
		// workflow-infos attribute and used in place of the stored state.
		IWorkflowAction action= element.getAttributeValue(IPlanItem.WORKFLOW_ACTION);
		if (action == null) {
			return element.getAttributeValue(IPlanItem.WORKFLOW_STATE);
		}

		IWorkflowInfosAttribute workflowInfosAttribute= (IWorkflowInfosAttribute)element.getPlanModel().findAttribute(IPlanModel.WORKFLOW_INFOS);
		return workflowInfosAttribute.getResolvedState(action.getEndState());
	}

	/**
	 * Returns the workflow state group for a given element.
	 */
	protected IWorkflowStateGroup getStateGroup(IPlanElement element) {
		return element.getAttributeValue(IPlanItem.WORKFLOW_STATEGROUP);
	}

	/**
	 * The project area ids of the item and of its plan model are compared, giving true when they
	 * differ. Both project areas are dereferenced, so neither may be null.
	 */
	protected boolean isCrossProjectItem(IPlanElement element) {
		IProjectArea itemProjectArea= element.getAttributeValue(IPlanItem.PROJECT_AREA);
		IProjectArea modelProjectArea= (IProjectArea) element.getPlanModel().getAttributeValue(IPlanItem.PROJECT_AREA);
		if (itemProjectArea.getItemId() != modelProjectArea.getItemId()) {
			return true;
		}
		return false;
	}

	/**
	 * Returns true, meaning filtered, when the state or state group is missing or when no column
	 * matches. Columns are matched by label, not object, so a state group from another workflow
	 * with the same label still maps to a column. For example, if group In Progress is unfiltered
	 * and does not hide states, and its state Reviewing is filtered, the result is true; if that
	 * group hides its states, the result is false.
	 */
	protected boolean isCrossProjectItemFiltered(IPlanElement element) {
		final IWorkflowStateGroup stateGroup= getStateGroup(element);
		final IWorkflowState state= getState(element);
		if (stateGroup != null && state != null) {
			return fViewModel.readModel(new IViewModelReadFunction<Boolean, RuntimeException>() {

				@Override
				public Boolean run(IViewModelReader readAccessor) throws RuntimeException {
					for (IEntryColumn stateGroupColumn : fBoardColumnProvider.getColumns().getStateGroupColumns()) {
						IWorkflowStateGroup inProjectStateGroup = ((StateGroupColumnDescriptor) stateGroupColumn.getColumnDescriptor()).getStateGroup();
						if (inProjectStateGroup.getLabel() == stateGroup.getLabel()) {
							if (fConfig.isStateGroupFiltered(inProjectStateGroup)) {
								return Boolean.TRUE;
							}
							for (IEntryColumn stateColumn : fBoardColumnProvider.getColumns().getStateColumnList(inProjectStateGroup).getColumns(readAccessor)) {
								IWorkflowState inProjectState = ((StateColumnDescriptor) stateColumn.getColumnDescriptor()).getState();
								if (inProjectState.getLabel() == state.getLabel()) {
									return !fConfig.isStateGroupHidingStates(inProjectStateGroup) &&
											fConfig.isStateFiltered(inProjectStateGroup, inProjectState);
								}
							}
						}
					}
					return Boolean.TRUE;
				}
			});
		}
		return true;
	}

	protected void addStateEntries(IViewModelUpdater updateAccessor, ElementInfo[] elements) {
		// Without any elements, no state containers are added.
		if (elements.length > 0) {
			GroupElementIdentifier[] defaultGroupIds= fGroupProvider.getDefaultGroupIds();
			// With default groups, each one gets its own set of state containers under its full
			// ancestor path. Without them, one set is added at the root under an empty path.
			if (defaultGroupIds.length > 0) {
				for (GroupElementIdentifier groupId : defaultGroupIds) {
					Object[] path= getGroupPath(groupId);
					addStateEntry(updateAccessor, path);
				}
			}
			else {
				addStateEntry(updateAccessor, JSArrays.<Object>create());
			}
		}
	}

	/**
	 * For each state-group column whose group does not hide states, one container per state column
	 * is added under groupPath plus that column. For example, groupPath [teamA] and a Done column
	 * with states Resolved and Verified give two containers under [teamA, Done].
	 */
	protected void addStateEntry(IViewModelUpdater updateAccessor, Object[] groupPath) {
		// go through all state group columns
		for (IEntryColumn stateGroupColumn : fBoardColumnProvider.getColumns().getStateGroupColumns()) {
			IWorkflowStateGroup stateGroup = ((StateGroupColumnDescriptor) stateGroupColumn.getColumnDescriptor()).getStateGroup();
			if (!fConfig.isStateGroupHidingStates(stateGroup)) {
				Object[] stateGroupPath= new Object[0];
				JSArrays.pushArray(stateGroupPath, groupPath);
				JSArrays.push(stateGroupPath, stateGroupColumn, new Object[0]);
				// add a container entry for each state of the group
				for (IEntryColumn stateColumn : fBoardColumnProvider.getColumns().getStateColumnList(stateGroup).getColumns(updateAccessor)) {
					IWorkflowState state = ((StateColumnDescriptor) stateColumn.getColumnDescriptor()).getState();
					IScrumBoardItemContainer<IWorkflowState> container = BoardColumnsAndLimitsContainerFactory.INSTANCE.createContainer(state);
					updateAccessor.addEntry(IViewModel.Domain.Content, stateGroupPath, container);
				}
			}
		}
	}

	/**
	 * Builds a root-first path by walking the parents and unshifting each one, then appending the
	 * group itself. For example, C with parent B, whose parent is A, gives [A, B, C].
	 */
	protected Object[] getGroupPath(GroupElementIdentifier groupId) {
		Object[] path= new Object[0];
		GroupElementIdentifier groupElementIdentifier= groupId.getParent();
		while (groupElementIdentifier != null) {
			IGroupElement parent= getGroupElement(groupElementIdentifier);
			JSArrays.unshift(path, parent, new Object[0]);
			groupElementIdentifier= groupElementIdentifier.getParent();
		}
		IGroupElement groupElement= getGroupElement(groupId);
		JSArrays.push(path, groupElement, new Object[0]);
		return path;
	}

	/**
	 * The element is placed once per group path. Each path is the group elements, then the
	 * state-group column, then the state container unless the group hides states. The last group's
	 * identifier becomes groupId, which stays null when the element has no groups.
	 */
	protected void modifyElement(IViewModelUpdater updater, ElementInfo elementInfo, boolean removeBefore) {
		IPlanElement element= elementInfo.getPlanElement();
		IEntryColumn stateGroupColumn= getStateGroupColumn(elementInfo);
		if (stateGroupColumn != null) {
			for (IGroupElement[] groupElementPath : getGroupElementPaths(new IPlanElement[] { element })) {
				// first add path to the group
				IMappable[] path = new IMappable[0];
				JSArrays.pushArray(path, groupElementPath);
				JSArrays.push(path, stateGroupColumn, new IMappable[0]);
				// finally add the state columns
				if (!fConfig.isStateGroupHidingStates(((StateGroupColumnDescriptor) stateGroupColumn.getColumnDescriptor()).getStateGroup())) {
					JSArrays.pushArray(path, getSubColumnsPath(elementInfo));
				}
				GroupElementIdentifier groupId = null;
				if (groupElementPath.length > 0) {
					groupId = groupElementPath[groupElementPath.length - 1].getGroupElementIdentifier();
				}
				doModifyElement(path, element, elementInfo.getChildrenResolveCallback(), groupId, removeBefore, updater);
			}
		}
		else {
			// show item in unknown state group
			doModifyElement(new Object[] { UNKNOWN_STATES_GROUP }, element, elementInfo.getChildrenResolveCallback(), UNKNOWN_STATES_GROUPID, removeBefore, updater);
		}
	}

	/**
	 * Returns an empty path when the board has no state columns, when the item has no resolvable
	 * state, or when the configuration does not hold the item's state container. In those cases
	 * the item sits directly under the state-group column.
	 */
	protected IMappable[] getSubColumnsPath(ElementInfo elementInfo) {
		IMappable[] path = new IMappable[0];
		if (fBoardColumnProvider.getColumns().getStateColumns().length > 0) {
			IScrumBoardItemContainer<IWorkflowState> stateContainer = getStateContainer(elementInfo);
			if (stateContainer != null && fConfig.isContainerExists(stateContainer)) {
				JSArrays.push(path, stateContainer, new IMappable[0]);
			}
		}
		return path;
	}

	@Override
	public List<IViewEntry<?>> getElementsToExpandInitially() {
		List<IViewEntry<?>> elementsToExpand= super.getElementsToExpandInitially();
		// Each state-group entry and its direct children, the state containers, are appended after
		// the superclass's list, so the board opens with its columns expanded.
		elementsToExpand.addAll(fViewModel.readModel(new IViewModelReadFunction<List<IViewEntry<?>>, RuntimeException>() {
			@Override
			public List<IViewEntry<?>> run(IViewModelReader readAccessor) throws RuntimeException {
				List<IViewEntry<?>> statesToExpand= new ArrayList<IViewEntry<?>>();
				for (IEntryColumn stateGroupColumn : fBoardColumnProvider.getColumns().getStateGroupColumns()) {
					for (IViewEntry<?> stateGroupEntry : readAccessor.getElementEntries(stateGroupColumn)) {
						statesToExpand.add(stateGroupEntry);
						for (IViewEntry<?> stateEntry : readAccessor.getChildren(stateGroupEntry)) {
							statesToExpand.add(stateEntry);
						}
					}
				}
				return statesToExpand;
			}
		}));
		return elementsToExpand;
	}

	@Override
	protected IViewEntryTag<?>[] computeTags(GroupElementIdentifier groupId, ElementInfo elementInfo) {
		// Reference comparison with the special identifier: unknown-state items get only the
		// primary-location tag, while the rest get the superclass tags plus a sticky-note tag
		// carrying the new-board flag.
		if (groupId != UNKNOWN_STATES_GROUPID) {
			IViewEntryTag<?>[] result = super.computeTags(groupId, elementInfo);
			JSArrays.push(result, new StickyNoteTag(this, getViewConfiguration().isNewBoard()), new IViewEntryTag<?>[0]);
			return result;
		}
		else {
			return new IViewEntryTag<?>[] { PrimaryLocationTag.INSTANCE };
		}
	}

	/**
	 * Matches the item's state group to a column by object identity, not by label. A null result
	 * makes modifyElement treat the item as having an unknown state.
	 */
	protected IEntryColumn getStateGroupColumn(ElementInfo elementInfo) {
		IWorkflowStateGroup stateGroup= (IWorkflowStateGroup) elementInfo.getAttributeValue(IPlanItem.WORKFLOW_STATEGROUP);
		for (IEntryColumn stateGroupColumn : fBoardColumnProvider.getColumns().getStateGroupColumns()) {
			if (((StateGroupColumnDescriptor) stateGroupColumn.getColumnDescriptor()).getStateGroup() == stateGroup) {
				return stateGroupColumn;
			}
		}
		return null;
	}

	@Override
	protected IMoveHandler createMoveHandler() {
		return new BoardCardMoveHandler(this);
	}

	/**
	 * Resolves the state as getState does, but reads from the ElementInfo and the input model. It
	 * returns null when there is no state or when the state id equals the string "null", and
	 * otherwise creates a new container for each call.
	 */
	private IScrumBoardItemContainer<IWorkflowState> getStateContainer(ElementInfo elementInfo) {
		IWorkflowAction action= (IWorkflowAction) elementInfo.getAttributeValue(IPlanItem.WORKFLOW_ACTION);
		IWorkflowState state= null;
		if (action == null) {
			state= (IWorkflowState) elementInfo.getAttributeValue(IPlanItem.WORKFLOW_STATE);
		}
		else {
			IWorkflowInfosAttribute workflowAttribute= (IWorkflowInfosAttribute) fInput.findAttribute(IPlanModel.WORKFLOW_INFOS);
			state= workflowAttribute.getResolvedState(action.getEndState());
		}
		return state != null && state.getId() != "null" ? BoardColumnsAndLimitsContainerFactory.INSTANCE.createContainer(state) : null; //$NON-NLS-1$
	}

	/**
	 * Returns whether a container for the given item exists. Only applies when grouping by
	 * workflow; otherwise returns false.
	 */
	public <T extends IUIItem> boolean isGroupedByItem(IWorkflowStateGroup stateGroup, T item) {
		// Only a WorkflowGroupProvider grouping can report a container as existing; any other
		// group provider yields false for every item.
		if (fGroupProvider instanceof WorkflowGroupProvider) {
			IScrumBoardItemContainer<T> itemContainer = BoardColumnsAndLimitsContainerFactory.INSTANCE.createContainer(item);
			return fConfig.isContainerExists(itemContainer);
		}
		else {
			return false;
		}
	}

	/**
	 * Orders special groups after ordinary entries and sorts special groups by label, ignoring
	 * case, at priority 200.
	 */
	protected static class ScrumboardElementSorter extends DojoObject implements IViewEntryComparator {
		public final static int DEFAULT_SORT_PRIORITY= 200;

		@Override
		public int getPriority() {
			return DEFAULT_SORT_PRIORITY;
		}

		@Override
		public void inputChanged(IViewModel model, Object newInput) {
			// nothing to do
		}

		@Override
		public boolean isComparatorProperty(String property) {
			return false;
		}

		@Override
		public int compare(IViewEntry<?> e1, IViewEntry<?> e2, IViewModelReader readAccessor, boolean forceResort) {
			Object o1= e1.getElement();
			Object o2= e2.getElement();
			boolean g1= o1 instanceof SpecialGroupElement;
			boolean g2= o2 instanceof SpecialGroupElement;
			if (g1 != g2) {
				// For example, a special e1 and an ordinary e2 give 1 - 0 = 1, so e1 sorts after
				// e2.
				return (g1 ? 1:0) - (g2 ? 1:0);
			}
			if (g1 && g2) {
				return ((IGroupElement) o1).getLabel().compareToIgnoreCase(((IGroupElement) o2).getLabel());
			}
			// When neither entry is a special group, Undefined.INT() is returned rather than a
			// number.
			return Undefined.INT();
		}
	}

	protected static class ScrumboardNodeCreator extends TreeViewMode.GraphNodeCreator {
		protected ScrumboardNodeCreator(ScrumBoardViewMode viewMode) {
			super(viewMode);
		}

		@Override
		protected ScrumBoardNode newInstance(IPlanElement planElement, JSMap<Object> attributeValues) {
			return new ScrumBoardNode(this, planElement, attributeValues);
		}
	}

	protected static class ScrumBoardNode extends GraphElementInfo {
		public ScrumBoardNode(ScrumboardNodeCreator creator, IPlanElement planElement, JSMap<Object> attributeValues) {
			super(creator, planElement, attributeValues);
		}

		/**
		 * The only path is the element alone, with no ancestors, which keeps board cards unnested.
		 */
		@Override
		public IPlanElement[][] computePaths() {
			IPlanElement[] path = {
					getPlanElement()
			};
			return new IPlanElement[][] { path };
		}
	}

	static class WorkflowActionData {
		IPlanElement element;
		boolean ignore;
		IWorkflowAction adoptAction;
		IWorkflowResolution resolution;
		boolean setParent;
		IPlanElement newParent;

		public WorkflowActionData(IPlanElement element, boolean ignore, IWorkflowAction adoptAction, IWorkflowResolution resolution) {
		}
	}

	/**
	 * Has no parent, so getGroupPath on it yields a one-element path holding just its group.
	 */
	public static class SpecialGroupIdentifier extends DojoObject implements GroupElementIdentifier {
		private final String fId;

		public SpecialGroupIdentifier(String id) {
			fId = id;
		}

		public String getIdentifier() {
			return fId;
		}

		@Override
		public GroupElementIdentifier getParent() {
			return null;
		}
	}

	/**
	 * A group element with a fixed label and identifier; both its adapter and its group value are
	 * always null.
	 */
	public static class SpecialGroupElement extends DojoObject implements IGroupElement {
		private final SpecialGroupIdentifier fIdentifier;
		private final String fLabel;

		public SpecialGroupElement(String label, SpecialGroupIdentifier identifier) {
			fIdentifier = identifier;
			fLabel = label;
		}

		@Override
		public String getIdentifier() {
			return fIdentifier.getIdentifier();
		}

		@Override
		public GroupElementIdentifier getGroupElementIdentifier() {
			return fIdentifier;
		}

		@Override
		public String getLabel() {
			return fLabel;
		}

		public <T> T getAdapter(Class<T> interfaceType) {
			return null;
		}

		public Object getGroupValue() {
			return null;
		}
	}
}
