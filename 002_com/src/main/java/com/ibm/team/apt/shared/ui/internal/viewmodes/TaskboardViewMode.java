/*
 * Turns the scrum board into a task board where each card sits under a container entry for its
 * top-level ancestor item, with an optional leading parent column that shows that top-level item.
 * TaskboardNode finds an element's top-level ancestor through the node cache, and
 * getTopLevelContainer wraps that ancestor in a TopLevelItemContainer. modifyElement then builds
 * entry paths of group elements, container, state group column and sub-columns.
 * TaskboardColumnProvider adds the parent column when the header is refreshed, and the move
 * handler refuses moves into or out of it. TaskboardElementSorter orders containers by the rank of
 * their top-level item, and includeInView decides which nodes appear at all.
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
import com.ibm.team.apt.api.client.IResolvedPlan;
import com.ibm.team.apt.api.client.internal.IPlanningClient;
import com.ibm.team.apt.api.common.IUIItem;
import com.ibm.team.apt.api.common.IUIItemHandle;
import com.ibm.team.apt.api.common.planning.IColumnDescription;
import com.ibm.team.apt.api.common.planning.IConfigurationElement;
import com.ibm.team.apt.api.common.planning.IPlanInclusion;
import com.ibm.team.apt.api.common.repository.IReference;
import com.ibm.team.apt.api.common.repository.IReferences;
import com.ibm.team.apt.api.common.workitem.IWorkItemType;
import com.ibm.team.apt.api.ui.essentials.IColumnContext;
import com.ibm.team.apt.api.ui.structure.GroupElementIdentifier;
import com.ibm.team.apt.api.ui.structure.IConfigurationElementFactory;
import com.ibm.team.apt.api.ui.structure.IGroupElement;
import com.ibm.team.apt.api.ui.structure.IGroupProvider;
import com.ibm.team.apt.api.ui.structure.ITaskboardItemContainer;
import com.ibm.team.apt.shared.client.internal.RankingMode;
import com.ibm.team.apt.shared.client.internal.model.attributes.NewRankingAttribute;
import com.ibm.team.apt.shared.client.internal.model.attributes.RankingAttribute;
import com.ibm.team.apt.shared.ui.internal.columns.BoardColumnDescriptorFactory;
import com.ibm.team.apt.shared.ui.internal.columns.BoardColumnProvider;
import com.ibm.team.apt.shared.ui.internal.columns.BoardColumns;
import com.ibm.team.apt.shared.ui.internal.utils.MoveResponse;
import com.ibm.team.rtc.foundation.api.ui.essentials.IMoveHandler;
import com.ibm.team.rtc.foundation.api.ui.model.ColumnTag;
import com.ibm.team.rtc.foundation.api.ui.model.IColumn;
import com.ibm.team.rtc.foundation.api.ui.model.IEntryColumn;
import com.ibm.team.rtc.foundation.api.ui.model.IEntryColumnList;
import com.ibm.team.rtc.foundation.api.ui.model.IViewEntry;
import com.ibm.team.rtc.foundation.api.ui.model.IViewEntryComparator;
import com.ibm.team.rtc.foundation.api.ui.model.IViewModelReader;
import com.ibm.team.rtc.foundation.api.ui.model.IViewModelUpdater;

public class TaskboardViewMode extends ScrumBoardViewMode {

	/**
	 * Holds the optional parent column; fTopLevelItemColumn is only assigned in
	 * refreshScrumBoardHeader, and modifyElement and the move handler test it for null to decide
	 * whether the column exists.
	 */
	public static class TaskboardColumnProvider extends BoardColumnProvider {
		
		private static final String PARENT_COLUMN_ID = "__parent_column"; //$NON-NLS-1$
		
		private IEntryColumn fTopLevelItemColumn;

		public TaskboardColumnProvider(IColumnDescription[] columns, IColumnContext columnContext) {
			super(columns, columnContext);
		}

		@Override
		public void refreshScrumBoardHeader(BoardColumnsAndLimitsViewConfiguration boardConfiguration, BoardColumnDescriptorFactory descriptorFactory,
				IGroupProvider groupProvider, IViewModelUpdater updateAccessor) {
			// The base refresh runs first so that getColumns returns the state group column list
			// that the parent column is then inserted into at the front.
			super.refreshScrumBoardHeader(boardConfiguration, descriptorFactory, groupProvider, updateAccessor);
			BoardColumns columns= getColumns();
			IEntryColumnList stateGroupColumnList= columns.getStateGroupColumnList();
			//Add a parent column
			if (((TaskboardViewConfiguration)boardConfiguration).getParentLabel() != null) {
				fTopLevelItemColumn= stateGroupColumnList.addColumnAtFront(
					PARENT_COLUMN_ID, 
					((TaskboardViewConfiguration)boardConfiguration).getParentLabel(), 
					null,
					false, //modifyable
					null, //cellContentsProvider
					updateAccessor);
				 // The width is fixed at PARENT_COLUMN_WIDTH, 11.7 em.
				 fTopLevelItemColumn.setSize(new IColumn.Size(PARENT_COLUMN_WIDTH, IColumn.Unit.em), null, 1.0f, updateAccessor);
			}
		}

		@Override
		public ColumnTag provideColumnInfo(IViewEntry<?> viewEntry, IViewModelReader readAccessor) {
			// Container entries are not given a column by the base lookup; they get a tag whose
			// values are both null.
			if ((viewEntry.getElement() instanceof TopLevelItemContainer)) {
				return new ColumnTag(null, null);
			}
			return super.provideColumnInfo(viewEntry, readAccessor);
		}
		
		public IEntryColumn getTopLevelItemColumn() {
			return fTopLevelItemColumn;
		}
	}
	
	/**
	 * Falls back to container ordering only when the base comparison returns Undefined.INT(),
	 * meaning it found no difference.
	 */
	public static class TaskboardElementSorter extends ScrumboardElementSorter {
		
		@Override
		public int compare(IViewEntry<?> e1, IViewEntry<?> e2, IViewModelReader readAccessor, boolean forceResort) {
			int result= super.compare(e1, e2, readAccessor, forceResort);
			if (result != Undefined.INT()) {
				//There was a difference compared using the IPlaningElements, return the difference
				return result;
			}
			Object o1= e1.getElement();
			Object o2= e2.getElement();
			boolean t1= o1 instanceof TopLevelItemContainer;
			boolean t2= o2 instanceof TopLevelItemContainer;
			if (t1 != t2) {
				// A container always sorts before a non-container: with t1 true and t2 false this
				// gives 0 - 1 = -1.
				return (t1 ? 0 : 1) - ( t2 ? 0 : 1);
			}
			if (t1 && t2) {
				IPlanElement p1= ((TopLevelItemContainer)o1).getTopLevelElement();
				IPlanElement p2= ((TopLevelItemContainer)o2).getTopLevelElement();
				if (p1 != null && p2 != null) {
					return compareRank(p1, p2);
				}
				// Two containers that both have a top-level element are ordered by rank; otherwise the
				// container without one (the "null" bucket) goes after the one that has one,
				// giving 1 - 0 = 1 when only p1 is null.
				return (p1 == null ? 1 : 0) - ( p2 == null ? 1 : 0);
			}
			// Reached only when neither entry is a container, so the undecided base result is
			// handed back unchanged.
			return result;
		}
		
		/**
		 * The ranking mode is read from p1's plan model only, so both elements are treated as
		 * belonging to the same plan.
		 */
		protected int compareRank(IPlanElement p1, IPlanElement p2) {
			IPlanModel planModel= p1.getPlanModel();
			if (isExplicitRanking(planModel)) {
				return getExplicitRank(p1).compareTo(getExplicitRank(p2));				
			}
			return getAttributeRank(p1).compareTo(getAttributeRank(p2));
		}

		protected boolean isExplicitRanking(IPlanModel planModel) {
			// Explicit ranking is a property of the plan record, not of the element, so it is
			// looked up through the resolved plan adapter.
			IResolvedPlan resolvedPlan= (IResolvedPlan) planModel.getAdapter(IResolvedPlan.class);
			String rankingMode= resolvedPlan.getPlanRecord().getRankingMode();
			boolean explicitRanking= RankingMode.isExplicitRanking(rankingMode);
			return explicitRanking;
		}
			
		/**
		 * A missing rank becomes UNRANKED so that compareTo is never given a null value.
		 */
		protected RankingAttribute.Value getAttributeRank(IPlanElement planElement) {
			RankingAttribute.Value rank= (RankingAttribute.Value) planElement.getAttributeValue(IPlanItem.RANKING);
			if (rank == null) {
				rank= RankingAttribute.Value.UNRANKED;
			}
			return rank;
		}

		protected NewRankingAttribute.Value getExplicitRank(IPlanElement planElement) {
			NewRankingAttribute.Value rank= (NewRankingAttribute.Value) planElement.getAttributeValue(IPlanItem.NEW_RANKING);
			if (rank == null) {
				rank= NewRankingAttribute.Value.UNRANKED;
			}
			return rank;
		}
 
	}

	/**
	 * The identifier depends only on the top-level element's identifier, so every new instance for
	 * the same item is interchangeable. All elements without a top-level ancestor share the single
	 * "null" container.
	 */
	public static class TopLevelItemContainer extends DojoObject implements ITaskboardItemContainer {
		private final String fId;
		private final IPlanElement fTopLevelElement;

		public TopLevelItemContainer(IPlanElement topLevelElement) {
			fTopLevelElement= topLevelElement;
			fId= "topLevelContainer_" + (topLevelElement != null ? topLevelElement.getIdentifier() : "null"); //$NON-NLS-1$ //$NON-NLS-2$
		}

		public String getIdentifier() {
			return fId;
		}
		
		public IPlanElement getTopLevelElement() {
			return fTopLevelElement;
		}
	}
	
	/**
	 * Supplies TaskboardNode instances, which the view mode casts to when it checks for top-level
	 * items and computes paths.
	 */
	public static class TaskboardNodeCreator extends ScrumboardNodeCreator {
		
		public TaskboardNodeCreator(TaskboardViewMode viewMode) {
			super(viewMode);
		}
		
		@Override
		protected TaskboardNode newInstance(IPlanElement planElement, JSMap<Object> attributeValues) {
			return new TaskboardNode(this, planElement, attributeValues);
		}
		
	}

	private static final double PARENT_COLUMN_WIDTH= 11.7;

	/**
	 * The same provider is passed to super; it is kept here with its own type so the parent column
	 * can be read.
	 */
	private final TaskboardColumnProvider fTaskboardColumnProvider;
	
	public TaskboardViewMode(IPlanningClient planningClient, IConfigurationElement configuration, IGroupProvider groupProvider, TaskboardColumnProvider columnProvider, IConfigurationElementFactory factory) {
		super(planningClient, configuration, groupProvider, columnProvider, factory);
		fTaskboardColumnProvider= columnProvider;
		// Replaces the base creator so that every node is a TaskboardNode, which includeInView and
		// modifyElement depend on through their casts.
		setElementInfoCreator(new TaskboardNodeCreator(this));
	}

	@Override
	protected BoardColumnsAndLimitsViewConfiguration createBoardConfiguration(IConfigurationElement configuration, IConfigurationElementFactory factory) {
		return new TaskboardViewConfiguration(configuration, factory);
	}
	
	@Override
	protected IViewEntryComparator createComparator() {
		return new TaskboardElementSorter();
	}
	
	@Override
	public TaskboardViewConfiguration getConfiguration() {
		return (TaskboardViewConfiguration) fConfig;
	}

	@Override
	protected void doRefreshContent(IViewModelUpdater updateAccessor, ElementInfo[] elementInfos) {
		// State entries are added only for new boards, and before the base refresh runs.
		if (fConfig.isNewBoard()) {
			addStateEntries(updateAccessor, elementInfos);
		}
		super.doRefreshContent(updateAccessor, elementInfos);
	}

	@Override
	protected void addStateEntries(IViewModelUpdater updateAccessor, ElementInfo[] elementInfos) {
		//Add a state entry below the top level container of each included element
		for (ElementInfo elementInfo : elementInfos) {
			if (!includeInView(elementInfo)) {
				continue;
			}
			GroupElementIdentifier groupId= fGroupProvider.getGroupId(elementInfo);

			// Elements with no group get an empty path, so their state entry sits directly under
			// the container at the root.
			Object[] path= null;
			if (groupId != null) {
				path= getGroupPath(groupId);
			} else {
				path= JSArrays.create();
			}

			JSArrays.push(path, getTopLevelContainer(elementInfo), new Object[0]);
			addStateEntry(updateAccessor, path);			
		}
	}
	
	/**
	 * A node needs a state group to be shown. A top-level item is shown only when the plan
	 * explicitly includes it. Any other node is hidden when its top-level ancestor has no state
	 * group, or when it is a filtered cross-project item. Otherwise it is shown when it is
	 * included itself or when a parent is an included top-level item.
	 */
	@Override
	protected boolean includeInView(ElementInfo elementInfo) {
		if (getStateGroup(elementInfo.getPlanElement()) == null) {
			return false;
		}
		boolean isTopLevel= ((TaskboardNode)elementInfo).isIsTopLevel();
		if (isTopLevel) {
			IPlanInclusion inclusion= (IPlanInclusion) elementInfo.getAttributeValue(IPlanItem.INCLUSION);
			if (inclusion != null && inclusion.isIncluded()) {
				return true;
			}
			return false;
		} else {
			// A node without a top-level ancestor gets a null element here and skips the ancestor
			// check.
			IPlanElement topLevelElement= getTopLevelContainer(elementInfo).getTopLevelElement();
			if (topLevelElement != null) {
				if (getStateGroup(topLevelElement) == null) {
					return false;
				}
			}
		}
		if (isCrossProjectItem(elementInfo.getPlanElement()) && isCrossProjectItemFiltered(elementInfo.getPlanElement())) {
			return false;
		}
		IPlanInclusion inclusion= (IPlanInclusion) elementInfo.getAttributeValue(IPlanItem.INCLUSION);
		if (inclusion != null && inclusion.isIncluded()) {
			return true;
		}
		if (isParentInView(elementInfo)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Resolves each endpoint of the reference attribute to a plan element in the same plan model
	 * and skips those not found. The first resolved element that is included decides the result:
	 * true only if its type is top-level. A later reference is never checked once one included
	 * element has been found.
	 */
	private boolean isParentInView(ElementInfo elementInfo) {
		//Check if any parent is included
		IReferences references= (IReferences) elementInfo.getAttributeValue(fReferenceAttribute);		
		for (IReference reference : references.getReferences()) {
			IUIItemHandle<IUIItem> childHandle= reference.getLink().getItemHandle(reference.getEndpoint());
			IPlanModel planModel= elementInfo.getPlanElement().getPlanModel();
			IPlanElement parentElement= (IPlanElement) planModel.getPlanElement(childHandle.getItemId());
			if (parentElement != null) {
				IPlanInclusion inclusion= (IPlanInclusion) parentElement.getAttributeValue(IPlanItem.INCLUSION);
				if (inclusion.isIncluded()) {
					IWorkItemType type= (IWorkItemType) parentElement.getAttributeValue(IPlanItem.ITEM_TYPE);
					//Show only top level item types 
					return type == null ? false : type.isTopLevel();
				}
			}
		}
		return false;
	}

	@Override
	protected void modifyElement(IViewModelUpdater updater, ElementInfo elementInfo, boolean remove) {
		// Without a state group column the element is handled by the base behaviour.
		IEntryColumn stateGroup= getStateGroupColumn(elementInfo);
		if (stateGroup == null) {
			super.modifyElement(updater, elementInfo, remove);
			return;
		}
		IPlanElement planElement= elementInfo.getPlanElement();
		TopLevelItemContainer container= getTopLevelContainer(elementInfo);
		boolean isTopLevel= ((TaskboardNode) elementInfo).isIsTopLevel();
		// Each group path of the element yields its own card entry, so an element in several
		// groups appears once per group.
		IGroupElement[][] elements= getGroupElementPaths(new IPlanElement[] {planElement});
		for (IGroupElement[] groupElementPath: elements) {
			//Modify regular element
			if (!isTopLevel || fTaskboardColumnProvider.fTopLevelItemColumn == null) { // Top level items go into the state columns only if there is no top level item column
				IMappable[] path = new IMappable[0];
				JSArrays.pushArray(path, groupElementPath);
				JSArrays.push(path, container, new IMappable[0]);
				JSArrays.push(path, stateGroup, new IMappable[0]);
				// Sub-column paths are appended only when the state group does not hide its
				// states; otherwise the card stays directly in the state group column.
				if (!fConfig.isStateGroupHidingStates(((BoardColumnDescriptorFactory.StateGroupColumnDescriptor)stateGroup.getColumnDescriptor()).getStateGroup()))
					JSArrays.pushArray(path, getSubColumnsPath(elementInfo));
				// The group identifier is that of the innermost, last group element; an empty
				// group path passes null.
				GroupElementIdentifier groupId = null;
				if (groupElementPath.length > 0) {
					groupId= groupElementPath[groupElementPath.length - 1].getGroupElementIdentifier();
				}
				doModifyElement(path, planElement, elementInfo.getChildrenResolveCallback(), groupId, remove, updater);
			}
			//Modify the top level entry if the column exists
			if (fTaskboardColumnProvider.fTopLevelItemColumn != null && container.getTopLevelElement() != null) {
				IMappable[] path = new IMappable[0];
				JSArrays.pushArray(path, groupElementPath);
				JSArrays.push(path, container, new IMappable[0]);
				JSArrays.push(path, fTaskboardColumnProvider.fTopLevelItemColumn, new IMappable[0]);
				GroupElementIdentifier groupId= null;
				if (groupElementPath.length > 0) {
					groupId= groupElementPath[groupElementPath.length - 1].getGroupElementIdentifier();
				}
				// The top-level entry is given no children resolve callback.
				doModifyElement(path, (IPlanElement) container.getTopLevelElement(), null, groupId, remove, updater);
			}
		}		
	}

	/**
	 * computePaths returns one path, which starts with the top-level ancestor when there is one. A
	 * top-level item T yields [T, T] and so gets its own container, while a length-one path means
	 * there is no ancestor and gives the null container.
	 */
	private TopLevelItemContainer getTopLevelContainer(ElementInfo elementInfo) {
		TopLevelItemContainer container;
		IPlanElement[][] computePaths= elementInfo.computePaths();
		IPlanElement[] topLevelPath= computePaths[0];
		IPlanElement topLevelItem= topLevelPath.length > 1 ? topLevelPath[0] : null;
		container= new TopLevelItemContainer(topLevelItem);
		return container;
	}

	@Override
	protected IMoveHandler createMoveHandler() {
		return new TaskBoardMoveHandler(this);
	}
	
	/**
	 * Finds its top-level ancestor by following the first parent through the creator's cache.
	 */
	private static class TaskboardNode extends ScrumBoardNode {

		public TaskboardNode(TaskboardNodeCreator creator, IPlanElement planElement, JSMap<Object> attributeValues) {
			super(creator, planElement, attributeValues);
		}

		@Override
		public IPlanElement[][] computePaths() {
			IPlanElement[] path = new IPlanElement[] {getPlanElement()};
			ElementInfo topLevelParent= getTopLevelParent();
			if (topLevelParent != null) {
				// The ancestor is prepended, so index 0 of the path holds the top-level element
				// and the last index holds this node's element.
				JSArrays.unshift(path, topLevelParent.getPlanElement(), new IPlanElement[0]);
			}
			return new IPlanElement[][] {path};
		}

		/**
		 * Returns this node when it is top-level itself. Otherwise it recurses through fParents[0]
		 * only, and returns null when there is no parent or the parent is not in the cache.
		 */
		private ElementInfo getTopLevelParent() {			
			if (isIsTopLevel()) {
				return this;
			}
			if (fParents.length > 0) {
				TaskboardNode elementInfo= (TaskboardNode) fCreator.fromCache((IPlanElement) fParents[0].getPlanElement());
				if (elementInfo != null) {
					return elementInfo.getTopLevelParent();
				}
			}
			return null;
		}
		
		/**
		 * A node with no item type counts as not top-level.
		 */
		public boolean isIsTopLevel() {
			IWorkItemType type= (IWorkItemType) getAttributeValue(IPlanItem.ITEM_TYPE);
			return type == null ? false : type.isTopLevel();
		}

	}

	/**
	 * Adds to the base card rules a refusal to drop cards into the parent column or to drag the
	 * parent column itself.
	 */
	private static class TaskBoardMoveHandler extends BoardCardMoveHandler {
			
		public TaskBoardMoveHandler(TaskboardViewMode viewMode) {
			super(viewMode);
		}

		@Override
		protected IMoveHandler.IMoveResponse canMoveIntoEntry(IViewEntry<?> candidateTarget) {
			// The element is compared by identity with the column instance held by the view mode's
			// provider.
			if (candidateTarget.getElement() == getTopLevelItemColumn()) {
				return MoveResponse.DENY;
			}
			return super.canMoveIntoEntry(candidateTarget);
		}

		
		@Override
		protected IMoveHandler.IMoveResponse canMoveEntry(IViewEntry<?> source) {
			if (source.getElement() == getTopLevelItemColumn()) {
				return MoveResponse.DENY;
			}
			return super.canMoveEntry(source);
		}
		
		
		/**
		 * The navigator finds the nearest container entry above the given entry. The result is
		 * null when there is none, or when that container is the shared "null" one.
		 */
		protected IPlanElement getTopLevelParent(IViewEntry<?> entry, IViewModelReader readAccessor) {
			IViewEntry<TopLevelItemContainer> containerEntry= readAccessor.getEntryNavigator(false).parentEntryOfType(entry, TopLevelItemContainer.class);
			if (containerEntry == null) {
				return null;
			}
			return containerEntry.getElement().getTopLevelElement();
		}

		private IEntryColumn getTopLevelItemColumn() {
			return ((TaskboardViewMode)fViewMode).fTaskboardColumnProvider.getTopLevelItemColumn();
		}
		
	}

}
