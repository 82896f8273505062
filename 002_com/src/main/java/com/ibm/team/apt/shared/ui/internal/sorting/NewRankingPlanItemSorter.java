/*
 * Orders plan-view entries by a rank value read from each plan element, and breaks ties between
 * equal ranks with a secondary comparator that can be swapped. The constructor reads configuration
 * parameters that choose the rank attribute, an optional colour tag for unranked items and the
 * secondary selection. SecondarySorterProvider turns that selection into dependent attributes and,
 * on each input change, into a concrete comparator that SecondarySorter forwards to. canMove and
 * canCreate put ranking info into a response, built from the target entry and the drop location.
 * move then reassigns ranks through NewRankCalculator and passes any parent response on to either
 * the custom sorter or the superclass.
 */
package com.ibm.team.apt.shared.ui.internal.sorting;

import com.ibm.jdojo.lang.DojoObject;
import com.ibm.jdojo.util.JSArray;
import com.ibm.jdojo.util.JSArrays;
import com.ibm.jdojo.util.JSNumbers;
import com.ibm.team.apt.api.client.IPlanElement;
import com.ibm.team.apt.api.client.IPlanItem;
import com.ibm.team.apt.api.client.IPlanModel;
import com.ibm.team.apt.api.client.IPlanningAttribute;
import com.ibm.team.apt.api.client.IPlanningAttributeDependent;
import com.ibm.team.apt.api.client.IPlanningAttributeIdentifier;
import com.ibm.team.apt.api.client.internal.PlanningAttributeIdentifierImpl;
import com.ibm.team.apt.api.common.Severity;
import com.ibm.team.apt.api.common.planning.IConfigurationElement;
import com.ibm.team.apt.api.ui.essentials.tags.ColorizeTag;
import com.ibm.team.apt.api.ui.essentials.tags.CustomMarkerTag;
import com.ibm.team.apt.api.ui.structure.IGroupElement;
import com.ibm.team.apt.shared.client.internal.model.attributes.NewRankingAttribute;
import com.ibm.team.apt.shared.ui.internal.sorting.NewRankCalculator.CreateRankingInfo;
import com.ibm.team.apt.shared.ui.internal.sorting.NewRankCalculator.MoveRankingInfo;
import com.ibm.team.apt.shared.ui.internal.utils.CreateResponse;
import com.ibm.team.apt.shared.ui.internal.utils.EntryTagger;
import com.ibm.team.apt.shared.ui.internal.utils.MoveResponse;
import com.ibm.team.apt.shared.ui.internal.utils.NeighborPlanElementIterator;
import com.ibm.team.apt.shared.ui.sorting.AbstractPlanElementSorter;
import com.ibm.team.apt.shared.ui.sorting.ViewEntryPlanElementAdapterFactory;
import com.ibm.team.rtc.foundation.api.ui.essentials.ICreateHandler;
import com.ibm.team.rtc.foundation.api.ui.essentials.IModificationPolicy.Location;
import com.ibm.team.rtc.foundation.api.ui.essentials.IMoveHandler;
import com.ibm.team.rtc.foundation.api.ui.model.IViewEntry;
import com.ibm.team.rtc.foundation.api.ui.model.IViewEntryComparator;
import com.ibm.team.rtc.foundation.api.ui.model.IViewEntryTag;
import com.ibm.team.rtc.foundation.api.ui.model.IViewModel;
import com.ibm.team.rtc.foundation.api.ui.model.IViewModelNavigator;
import com.ibm.team.rtc.foundation.api.ui.model.IViewModelReader;
import com.ibm.team.rtc.foundation.api.ui.model.IViewModelUpdater;

import java.util.List;

/**
 * Sorts items via ranking, this class itself only handles the attached ranking value. If two items have attached the
 * same ranking value their order is decided by the secondary sorter which can either be a sorter for a configured
 * attribute (e.g. sorting by priority) or the user defined custom sort order.
 */
public class NewRankingPlanItemSorter extends AbstractPlanElementSorter
		implements IPlanningAttributeDependent, IMoveHandler, ICreateHandler {

	/**
	 * Value of the secondary-selection parameter that picks the user-defined custom order instead
	 * of a sorter for one attribute.
	 */
	public static final String SECONDARY_USER_DEFINED_ID = "rank-secondary-user-defined"; //$NON-NLS-1$
	/**
	 * Configuration key read by SecondarySorterProvider; when it is absent, the priority attribute
	 * id is used as the selection.
	 */
	public static final String SECONDARY_SELECTION = "secondary-selection"; //$NON-NLS-1$

	/**
	 * Comparator wrapper kept for the sorter's whole lifetime; inputChanged swaps its delegate, so
	 * callers hold one reference while the actual tie-breaker changes with each input.
	 */
	private static class SecondarySorter extends DojoObject implements IViewEntryComparator {

		/**
		 * Starts as the no-op comparator, so compare calls made before any input treat every tie
		 * as equal (0) instead of reaching a null delegate.
		 */
		private IViewEntryComparator fDelegate = NoOpSorter.INSTANCE;

		@Override
		public int getPriority() {
			return fDelegate.getPriority();
		}

		@Override
		public void inputChanged(IViewModel model, Object newInput) {
			fDelegate.inputChanged(model, newInput);
		}

		@Override
		public boolean isComparatorProperty(String property) {
			return fDelegate.isComparatorProperty(property);
		}

		@Override
		public int compare(IViewEntry<?> e1, IViewEntry<?> e2, IViewModelReader readAccessor, boolean forceResort) {
			return fDelegate.compare(e1, e2, readAccessor, forceResort);
		}

		/**
		 * Called from inputChanged with the comparator that findComparator built for the new
		 * input.
		 */
		public void setComparator(IViewEntryComparator comparator) {
			fDelegate = comparator;
		}
	}

	/**
	 * Comparator that treats all entries as equal, has priority 0 and claims no property; one
	 * shared instance is used wherever no secondary order applies.
	 */
	private static class NoOpSorter extends DojoObject implements IViewEntryComparator {
		
		public static final NoOpSorter INSTANCE = new NoOpSorter();

		public int getPriority() {
			return 0;
		}

		public void inputChanged(IViewModel model, Object newInput) {
		}

		public boolean isComparatorProperty(String property) {
			return false;
		}

		public int compare(IViewEntry<?> e1, IViewEntry<?> e2, IViewModelReader readAccessor, boolean forceResort) {
			return 0;
		}
	}

	/**
	 * Maps the secondary-selection parameter to the attributes that sorting depends on, and to a
	 * comparator for a given view input.
	 */
	public static class SecondarySorterProvider extends DojoObject {

		private final static String DEFAULT_SECONDARY_SELECTION = IPlanItem.PRIORITY.getId();

		private IConfigurationElement fConfiguration;
		private IPlanningAttributeIdentifier[] fDependantAttributes;

		public SecondarySorterProvider(IConfigurationElement options) {
			this.fConfiguration = options;
			String secondarySelection = getSecondarySelection();
			// The user-defined order depends on the custom sort, id and store attributes. Any
			// other selection is taken as an attribute id; for example, the default selection
			// yields one identifier built from the priority id.
			if (SECONDARY_USER_DEFINED_ID.equals(secondarySelection)) {
				this.fDependantAttributes = new IPlanningAttributeIdentifier[] { IPlanItem.CUSTOM_SORT, IPlanItem.ID,
						IPlanItem.STORE };
			} else {
				this.fDependantAttributes = new IPlanningAttributeIdentifier[] {
						new PlanningAttributeIdentifierImpl(secondarySelection) };
			}
		}

		// Secondary selections are optional
		// (secondary-selection=rank-secondary-user-defined|attributeIdentifier)
		IViewEntryComparator findComparator(IViewModel viewModel, Object newInput) {
			// With a null input the no-op comparator is returned unchanged, and its inputChanged
			// is not called.
			IViewEntryComparator result = NoOpSorter.INSTANCE;
			if (newInput != null) {
				String secondarySelection = getSecondarySelection();
				if (SECONDARY_USER_DEFINED_ID.equals(secondarySelection)) {
					// Casts the input to IPlanModel, so the user-defined mode needs a plan model
					// as input to get the plan identifier.
					result = new CustomSorter(this.fConfiguration, ((IPlanModel) newInput).getIdentifier());
				} else {
					result = GenericPlanItemSorter.createFromAttributeId(secondarySelection);
				}
				// The new comparator is initialised with the same model and input before the
				// caller installs it.
				result.inputChanged(viewModel, newInput);
			}

			return result;
		}

		public IPlanningAttributeIdentifier[] getDependentAttributes() {
			return this.fDependantAttributes;
		}

		/**
		 * Reads the parameter on every call; isUserDefined, the constructor and findComparator all
		 * depend on this one lookup.
		 */
		public String getSecondarySelection() {
			String param = this.fConfiguration.getParameter(SECONDARY_SELECTION);
			return param == null ? DEFAULT_SECONDARY_SELECTION : param;
		}

		public boolean isUserDefined() {
			return SECONDARY_USER_DEFINED_ID.equals(getSecondarySelection());
		}
	}

	private final SecondarySorter fSecondarySorter = new SecondarySorter();
	/**
	 * Built from the same options in the constructor; it supplies the dependent attributes, the
	 * comparator, and the user-defined check used by move handling.
	 */
	private final SecondarySorterProvider fSecondarySorterProvider;

	private IPlanningAttributeIdentifier fAttributeId = null;
	private NewRankingAttribute fAttributeImpl = null;
	private final EntryTagger fEntryTagger;
	private IConfigurationElement fOptions;
	IPlanningAttribute<?> att;
	GenericPlanItemSorter sorter;

	public NewRankingPlanItemSorter(IConfigurationElement options) {
		// The rank attribute id comes from the "attribute" parameter, which has no default here.
		this.fAttributeId = new PlanningAttributeIdentifierImpl(options.getParameter("attribute")); //$NON-NLS-1$
		this.fOptions = options;
		// TODO: attributeImpl currently is always null and we rely just on getRank
		JSArray<IViewEntryTag<?>> notRankedTags = new JSArray<IViewEntryTag<?>>();
		JSArray<IViewEntryTag<?>> notRankableTags = new JSArray<IViewEntryTag<?>>();
		notRankedTags.push(new CustomMarkerTag(this, Severity.INFO, "This plan item is not yet ranked")); //$NON-NLS-1$

		// A colour tag for unranked items is added only when the colorize parameter reads as true,
		// compared in lower case.
		if ("true" == String.valueOf(getParameter(options, "colorize", "false")).toLowerCase()) { //$NON-NLS-1$ //$NON-NLS-2$ 
			// Defaults to -1 when no priority is configured.
			int priority = JSNumbers.parseInt(getParameter(options, "priority", "-1")); //$NON-NLS-1$ //$NON-NLS-2$ 
			String color = getParameter(options, "color", "#FFE4C4"); //$NON-NLS-1$ //$NON-NLS-2$ 

			// The tag is skipped when priority does not parse (NaN) or the colour is not seven
			// characters starting with '#', such as the default #FFE4C4.
			if (!JSNumbers.isNaN(priority) && color.length() == 7 && color.charAt(0) == '#') {
				notRankedTags.push(new ColorizeTag(this, "This plan item is not yet ranked", color, priority)); //$NON-NLS-1$
			}
		}

		// Created after fOptions is set, because the provider reads the secondary selection from
		// those options in its constructor.
		this.fSecondarySorterProvider = new SecondarySorterProvider(this.fOptions);
		notRankableTags
				.push(new CustomMarkerTag(this, Severity.WARNING, "This plan item is missing the ranking attribute")); //$NON-NLS-1$

		// The tagger receives both tag lists; getTags decides per entry which list applies.
		this.fEntryTagger = new RankingEntryTagger(this, notRankedTags, notRankableTags);
	}

	/**
	 * Falls back to the default only for null, so an empty string parameter is returned as it is.
	 */
	private String getParameter(IConfigurationElement options, String param, String defaultValue) {
		String result = options.getParameter(param);
		if (result != null) {
			return result;
		} else {
			return defaultValue;
		}
	}

	/**
	 * Appends the rank attribute id after the secondary attributes. For example, the default
	 * priority selection yields priority followed by the rank attribute.
	 */
	public IPlanningAttributeIdentifier[] getDependentAttributes() {
		IPlanningAttributeIdentifier[] dependentAttributes = this.fSecondarySorterProvider.getDependentAttributes();
		if (dependentAttributes.length > 0) {
			// + our rank attribute
			IPlanningAttributeIdentifier[] result = dependentAttributes;
			JSArrays.push(result, this.fAttributeId, new IPlanningAttributeIdentifier[] {});
			return result;
		} else {
			return new IPlanningAttributeIdentifier[] { this.fAttributeId };
		}
	}

	@Override
	public void inputChanged(IViewModel viewModel, Object newInput) {
		// The tagger is detached while the superclass updates the model and the secondary
		// comparator is replaced. It is then attached to the view model that the superclass stored
		// in fViewModel.
		this.fEntryTagger.setViewModel(null);
		super.inputChanged(viewModel, newInput);
		if (newInput != null) {
			// Only a non-null input replaces the delegate; a null input keeps the previous
			// comparator.
			this.fSecondarySorter.setComparator(this.fSecondarySorterProvider.findComparator(viewModel, newInput));
		}
		this.fEntryTagger.setViewModel(this.fViewModel);
	}

	/**
	 * Reports only the rank attribute id as a property that affects the order.
	 */
	@Override
	public boolean isComparatorProperty(String property) {
		// TODO: might be wrong/uneeded
		if (this.fAttributeId.getId() == property) {
			return true;
		}
		return false;
	}

	/**
	 * Compares the attached ranks in <code>e1</code> and <code>e2</code>. If the ranks are the same the order is
	 * deterimed by the secondary sorter. If no plan element adapter is found for the entries, their current order is
	 * kept.
	 * 
	 */
	public int compare(IViewEntry<?> e1, IViewEntry<?> e2, IViewModelReader readAccessor, boolean forceResort) {
		// One adapter serves both entries; a null adapter sends compare to the index fallback
		// below.
		ViewEntryPlanElementAdapterFactory.IViewEntryPlanElementAdapter adapter = getPlanElementAdapter(e1, e2);
		if (adapter != null) {
			IPlanElement p1 = adapter.getPlanElement(e1);
			IPlanElement p2 = adapter.getPlanElement(e2);
			// TODO localeSensitive compare
			int result = getRank(p1).compareTo(getRank(p2));
			// Equal ranks go to the secondary comparator, for example priority or the custom
			// order, so entries with the same rank still get a defined order.
			if (result == 0) {
				result = this.fSecondarySorter.compare(e1, e2, readAccessor, forceResort);
			}
			return result;
		}
		// fallback that the order is not changed
		return e1.getOwnIndex() - e2.getOwnIndex();
	}

	/**
	 * A drop Before or After a plan element collects the plan-element sources and fills move info
	 * relative to the target. In the user-defined mode it also attaches the parent's response, so
	 * the custom order is updated as well. Other locations rely wholly on the parent response and
	 * give null when the parent declines.
	 */
	@Override
	public IMoveResponse canMove(IMoveRequest request, IViewModelReader readAccessor) {
		IMoveResponse response = null;
		Location location = request.getLocation();
		IPlanElement targetElement = (IPlanElement) request.getTarget().getElement();

		// Allow reordering before and after plan elements
		if (targetElement instanceof IPlanElement
				&& (location == Location.Before || location == Location.After)) {
			JSArray<IPlanElement> toRank = new JSArray<IPlanElement>();

			for (IViewEntry<?> sourceEntry : request.getSource()) {
				IPlanElement sourceElement = (IPlanElement) sourceEntry.getElement();
				if (sourceElement instanceof IPlanElement) {
					toRank.push(sourceElement);
				}
			}

			MoveRankingInfo newRankingInfo = new NewRankCalculator.MoveRankingInfo();
			// With no plan-element sources, the ranking info is left unfilled and no neighbours
			// are computed.
			if (toRank.length > 0) {
				newRankingInfo.fillRankingInfo(request.getTarget(), location == Location.After, toRank, readAccessor);
			}

			// The parent's custom-order move is attached only in the user-defined mode, where the
			// secondary order is the stored custom order.
			if (this.fSecondarySorterProvider.isUserDefined()) {
				IMoveResponse superResponse = super.canMove(request, readAccessor);
				if (superResponse != null) {
					newRankingInfo.superResponse = superResponse;
				}
			}

			response = new MoveResponse(newRankingInfo);
			return response;
		} else {
			IMoveResponse superResponse = super.canMove(request, readAccessor);
			if (superResponse != null) {
				MoveRankingInfo newRankingInfo = new NewRankCalculator.MoveRankingInfo();
				newRankingInfo.superResponse = superResponse;
				response = new MoveResponse(newRankingInfo);
				// TODO we are not allowed to drop on anything else if the user defined sorter is active
			}
		}
		return response;
	}

	@Override
	public void move(IMoveResponse response, IViewModelUpdater updateAccessor) {
		// The response data must be the MoveRankingInfo that canMove built, because it is cast
		// without a check.
		MoveRankingInfo rankingInfo = (MoveRankingInfo) response.getData();
		if (rankingInfo.getToRank() != null) {
			// Ranks are reassigned first, using the collected items and their neighbour iterators;
			// the secondary order is updated after that.
			moveItem(rankingInfo.getToRank(), rankingInfo.getPredecessors(), rankingInfo.getSuccessors());
		}
		if (rankingInfo.superResponse != null) {
			// In the user-defined mode the delegate is the CustomSorter that findComparator
			// installed, and the cast below depends on that.
			if (this.fSecondarySorterProvider.isUserDefined()) {
				((CustomSorter) this.fSecondarySorter.fDelegate).move(rankingInfo.superResponse, updateAccessor);
			} else {
				super.move(rankingInfo.superResponse, updateAccessor);
			}
		}
	}

	// ICreateHandler

	public ICreateResponse canCreate(ICreateRequest request, IViewModelReader readAccessor) {

		// Before or After a plan element, creation is denied when the target cannot be ranked. As
		// a child of a group, the last child is checked instead. Other targets are wrapped only
		// when the parent allows them.
		Location location = request.getLocation();
		IPlanElement targetElement = (IPlanElement) request.getTarget().getElement();
		if (targetElement instanceof IPlanElement
				&& (location == Location.Before || location == Location.After)) {
			if (!getRank((IPlanElement) targetElement).canRank()) {
				return CreateResponse.DENY;
			}
			CreateRankingInfo newRankingInfo = new NewRankCalculator.CreateRankingInfo();
			// The after flag is true only for Location.After; ranking info is filled with no
			// items, since the new item does not exist yet.
			newRankingInfo.fillRankingInfo(request.getTarget(), location == Location.After, null, readAccessor);
			return new CreateResponse(newRankingInfo);
		} else if (targetElement instanceof IGroupElement
				&& location == Location.Child) {
			IViewModelNavigator n = readAccessor.getEntryNavigator(true);
			List<IViewEntry<?>> childEntries = n.childEntries(request.getTarget());
			// Takes the last child of the group, or null for an empty group. An empty group allows
			// creation without a rank check.
			IViewEntry<?> targetEntry = childEntries.size() > 0 ? childEntries.get(childEntries.size() - 1) : null;
			if (targetEntry != null) {
				Object element = targetEntry.getElement();
				if (element instanceof IPlanElement) {
					if (!getRank((IPlanElement) element).canRank()) {
						return CreateResponse.DENY;
					}
				}
			}
			CreateRankingInfo newRankingInfo = new NewRankCalculator.CreateRankingInfo();
			// The location here is Child, so the after flag is always false.
			newRankingInfo.fillRankingInfo(request.getTarget(), location == Location.After, null, readAccessor);
			return new CreateResponse(newRankingInfo);
		} else {
			ICreateResponse superResponse = super.canCreate(request, readAccessor);
			if (superResponse != null) {
				CreateRankingInfo newRankingInfo = new NewRankCalculator.CreateRankingInfo();
				newRankingInfo.fillRankingInfo(request.getTarget(), location == Location.After, null, readAccessor);
				// Keeps the parent's response so that onCreate can pass it on.
				newRankingInfo.superResponse = superResponse;
				return new CreateResponse(newRankingInfo);
			}
		}
		return null;
	}

	/**
	 * Only the parent's response is acted on here; the computed ranking info is not used at
	 * creation.
	 */
	public void onCreate(ICreateResponse response, Object newItem, IViewModelUpdater updateAccessor) {
		CreateRankingInfo rankingInfo = (CreateRankingInfo) ((CreateResponse) response).getData();
		if (rankingInfo.superResponse != null) {
			// TODO: use custom sort order while creating in the non multiple enabled mode (add CustomSort for new
			// element for the order - not needed with Ranking)
			super.onCreate(rankingInfo.superResponse, newItem, updateAccessor); // create the element
		}
	}

	private void moveItem(JSArray<IPlanElement> items, NeighborPlanElementIterator predecessorIterator,
			NeighborPlanElementIterator successorIterator) {

		// A calculator is taken for the current plan, and the provider is passed along for the
		// secondary selection.
		NewRankCalculator.fromPlan(this.fPlan).moveItem(items, predecessorIterator, successorIterator,
				this.fSecondarySorterProvider);
	}

	/**
	 * Reads the value through fAttributeImpl when one is set, otherwise by fAttributeId from the
	 * element. Either way, the value must be a NewRankingAttribute.Value.
	 */
	public NewRankingAttribute.Value getRank(IPlanElement planElement) {
		return this.fAttributeImpl != null ? (NewRankingAttribute.Value) this.fAttributeImpl.getValue(planElement)
				: (NewRankingAttribute.Value) planElement.getAttributeValue(this.fAttributeId);
	}

	/**
	 * Registers both tag lists with EntryTagger and chooses per entry which one applies, based on
	 * the rank value of the entry's element.
	 */
	public static class RankingEntryTagger extends EntryTagger {

		private NewRankingPlanItemSorter fSorter;

		private final JSArray<IViewEntryTag<?>> fNotRankedTags;

		private final JSArray<IViewEntryTag<?>> fNotRankableTags;

		public RankingEntryTagger(NewRankingPlanItemSorter sorter, JSArray<IViewEntryTag<?>> notRankedTags,
				JSArray<IViewEntryTag<?>> notRankableTags) {
			this.fSorter = sorter;
			this.fNotRankedTags = notRankedTags;
			this.fNotRankableTags = notRankableTags;
			// Both lists are registered up front, so the tagger knows every tag it may return.
			addTags(notRankedTags);
			addTags(notRankableTags);
		}

		public void setRankSorter(NewRankingPlanItemSorter sorter) {
			this.fSorter = sorter;
		}

		protected JSArray<IViewEntryTag<?>> getTags(IViewEntry<IPlanElement> viewEntry, IViewModelReader readAccessor) {
			IPlanElement planElement = viewEntry.getElement();
			// An element whose rank cannot be ranked gets the warning tag that marks a missing
			// ranking attribute.
			if (!this.fSorter.getRank(planElement).canRank()) {
				return this.fNotRankableTags;
			} else if (!this.fSorter.getRank(planElement).isSpecified()) {
				return null;
			}

			return null;
		}
	}
}
