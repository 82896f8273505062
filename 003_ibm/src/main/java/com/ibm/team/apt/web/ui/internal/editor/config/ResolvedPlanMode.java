/*
 * Keeps one plan mode definition together with an ordered list of configuration elements (view,
 * group and sort modes, filters, columns, colorizers, bars and attributes), and builds the runtime
 * objects for them on demand: column provider, group provider, view model transformer, comparator,
 * filters, colorizers and bar configuration. Each getter caches its result in a field. Each
 * mutator edits the element list and then calls fireChangeIfNeccessary, which clears only the
 * caches that depend on the changed element's type, marks the mode dirty and sends EVENT_CHANGED
 * to the mode's listeners; modifyMany collects several edits into one such notification.
 * ResolvedPlanModeList stores resolved modes by plan mode id and keeps the one with more plan mode
 * descriptions when ids clash, notifying its own listeners with EVENT_ADDED and EVENT_REMOVED.
 * Static helpers decide which elements are defaults, which may occur several times and which need
 * a fresh item-store entry when added.
 */
package com.ibm.team.apt.web.ui.internal.editor.config;

import com.ibm.jdojo.base.dojo;
import com.ibm.jdojo.dom.BrowserEnvironment;
import com.ibm.jdojo.lang.Console;
import com.ibm.jdojo.lang.DojoObject;
import com.ibm.jdojo.lang.IJSFunction;
import com.ibm.jdojo.lang.JavaScriptException;
import com.ibm.jdojo.lang.reflection.Types;
import com.ibm.jdojo.util.JSArray;
import com.ibm.jdojo.util.JSArrays;
import com.ibm.jdojo.util.JSMap;
import com.ibm.jdojo.util.JSNumbers;
import com.ibm.jdojo.util.NLS;
import com.ibm.team.apt.api.client.IPlanItem;
import com.ibm.team.apt.api.client.IPlanModel;
import com.ibm.team.apt.api.client.IPlanModelListener;
import com.ibm.team.apt.api.client.IPlanningAttributeIdentifier;
import com.ibm.team.apt.api.client.IResolvedPlan;
import com.ibm.team.apt.api.client.internal.PlanningAttributeIdentifierImpl;
import com.ibm.team.apt.api.common.IUIItem;
import com.ibm.team.apt.api.common.ItemType;
import com.ibm.team.apt.api.common.internal.CombinedIdentifier;
import com.ibm.team.apt.api.common.planning.Bars;
import com.ibm.team.apt.api.common.planning.IColorizeDescription;
import com.ibm.team.apt.api.common.planning.IColumnDescription;
import com.ibm.team.apt.api.common.planning.IConfigurationElement;
import com.ibm.team.apt.api.common.planning.IFilterDescription;
import com.ibm.team.apt.api.common.planning.IGroupModeDescription;
import com.ibm.team.apt.api.common.planning.IParameter;
import com.ibm.team.apt.api.common.planning.IPlanMode;
import com.ibm.team.apt.api.common.planning.IPlanModeDescription;
import com.ibm.team.apt.api.common.planning.IPlanningAttributeDescription;
import com.ibm.team.apt.api.common.planning.IProcessNature;
import com.ibm.team.apt.api.common.planning.ISharedPlanMode;
import com.ibm.team.apt.api.common.planning.ISortModeDescription;
import com.ibm.team.apt.api.common.planning.IViewModeDescription;
import com.ibm.team.apt.api.ui.essentials.IPlanModelContext;
import com.ibm.team.apt.api.ui.quickquery.IQuickQueryCondition;
import com.ibm.team.apt.api.ui.structure.IConfigurationElementFactory;
import com.ibm.team.apt.api.ui.structure.IGroupProvider;
import com.ibm.team.apt.shared.client.internal.RankingMode;
import com.ibm.team.apt.shared.ui.internal.columns.BoardColumnProvider;
import com.ibm.team.apt.shared.ui.internal.columns.PlanColumnProvider;
import com.ibm.team.apt.shared.ui.internal.filters.ArchivedGroupsFilter;
import com.ibm.team.apt.shared.ui.internal.filters.CustomQuickQueryFilter;
import com.ibm.team.apt.shared.ui.internal.filters.KanbanBoardStateAndStateGroupFilter;
import com.ibm.team.apt.shared.ui.internal.filters.NoEstimateFilter;
import com.ibm.team.apt.shared.ui.internal.filters.NonNullValueFilter;
import com.ibm.team.apt.shared.ui.internal.filters.NotChangedFilter;
import com.ibm.team.apt.shared.ui.internal.filters.OwnedByMeFilter;
import com.ibm.team.apt.shared.ui.internal.filters.OwnedByOthersFilter;
import com.ibm.team.apt.shared.ui.internal.filters.QuickQueryFilter;
import com.ibm.team.apt.shared.ui.internal.filters.ResolvedFilter;
import com.ibm.team.apt.shared.ui.internal.filters.ScrumBoardEmptyGroupsFilter;
import com.ibm.team.apt.shared.ui.internal.filters.SubIterationFilter;
import com.ibm.team.apt.shared.ui.internal.filters.SubTeamFilter;
import com.ibm.team.apt.shared.ui.internal.filters.TaskboardStateAndStateGroupFilter;
import com.ibm.team.apt.shared.ui.internal.filters.TopLevelTypeFilter;
import com.ibm.team.apt.shared.ui.internal.filters.TreeViewEmptyGroupsFilter;
import com.ibm.team.apt.shared.ui.internal.filters.WorkItemTypeFilter;
import com.ibm.team.apt.shared.ui.internal.progress.BarConfigurationPublisher;
import com.ibm.team.apt.shared.ui.internal.quickqueries.QuickQueryColorizer;
import com.ibm.team.apt.shared.ui.internal.quickqueries.QuickQueryDefinition;
import com.ibm.team.apt.shared.ui.internal.quickqueries.QuickQueryParser;
import com.ibm.team.apt.shared.ui.internal.sorting.CustomSorter;
import com.ibm.team.apt.shared.ui.internal.sorting.GenericPlanItemSorter;
import com.ibm.team.apt.shared.ui.internal.sorting.NewRankingPlanItemSorter;
import com.ibm.team.apt.shared.ui.internal.sorting.PlannedTimeSorter;
import com.ibm.team.apt.shared.ui.internal.sorting.RankingPlanItemSorter;
import com.ibm.team.apt.shared.ui.internal.sorting.TraditionalPlannedTimeSorter;
import com.ibm.team.apt.shared.ui.internal.structure.CategoryGroupProvider2;
import com.ibm.team.apt.shared.ui.internal.structure.FolderGroupProvider2;
import com.ibm.team.apt.shared.ui.internal.structure.IterationHierarchyAttributeGroupProvider;
import com.ibm.team.apt.shared.ui.internal.structure.OwnerScheduleGroupProvider;
import com.ibm.team.apt.shared.ui.internal.structure.PrimaryTagGroupProvider;
import com.ibm.team.apt.shared.ui.internal.structure.ProcessAreaGroupProvider;
import com.ibm.team.apt.shared.ui.internal.structure.SortedViewMode;
import com.ibm.team.apt.shared.ui.internal.structure.UIItemAttributeGroupProvider;
import com.ibm.team.apt.shared.ui.internal.structure.VoidGroupProvider;
import com.ibm.team.apt.shared.ui.internal.structure.WorkflowGroupProvider;
import com.ibm.team.apt.shared.ui.internal.viewmodes.BoardColumnsAndLimitsViewConfiguration;
import com.ibm.team.apt.shared.ui.internal.viewmodes.KanbanViewMode;
import com.ibm.team.apt.shared.ui.internal.viewmodes.ListViewMode;
import com.ibm.team.apt.shared.ui.internal.viewmodes.TaskboardViewMode;
import com.ibm.team.apt.shared.ui.internal.viewmodes.TreeViewMode;
import com.ibm.team.apt.web.client.PlanningAdvancedProperties;
import com.ibm.team.apt.web.client.PlanningClient2;
import com.ibm.team.apt.web.client.PlanningItemStore;
import com.ibm.team.apt.web.client.PseudoRandomUUID;
import com.ibm.team.apt.web.client.internal.dto.ConfigurationDTO;
import com.ibm.team.apt.web.client.internal.dto.ParameterDTO;
import com.ibm.team.apt.web.client.internal.dto.SharedPlanModeDTO;
import com.ibm.team.apt.web.ui.internal.common.viewer.plan.PlanColumnContext;
import com.ibm.team.apt.web.ui.internal.common.viewer.plan.RankingCell;
import com.ibm.team.apt.web.ui.internal.filter.DescopedPlanModelFilter;
import com.ibm.team.rtc.foundation.api.ui.model.IViewEntryComparator;
import com.ibm.team.rtc.foundation.api.ui.model.IViewEntryFilter;
import com.ibm.team.rtc.foundation.api.ui.model.IViewModelTransformer;
import com.ibm.team.rtc.foundation.web.ui.util.ListenerList;
import com.ibm.team.rtc.foundation.web.ui.util.StackTrace;

/**
 * Represents a single plan mode with resolved configuration elements.
 */
public class ResolvedPlanMode extends DojoObject implements IConfigurationElementFactory {

    /**
     * Elements whose id equals this, DEFAULT_GROUPMODE or DEFAULT_SORTMODE are dropped by the
     * constructor through isDefaultConfigurationElement. The view mode is dropped only while the
     * new board configuration is off. getViewModelTransformer also builds a list view for this id.
     */
    public static final String DEFAULT_VIEWMODE = "com.ibm.team.apt.internal.viewmode.backlog";
    public static final String TREE_VIEWMODE = "com.ibm.team.apt.internal.viewmode.tree";
    /**
     * getGroupProvider maps this id to grouping by the plan item owner attribute.
     */
    public static final String OWNER_GROUPMODE = "com.ibm.team.apt.groupmode.owner";
    public static final String DEFAULT_GROUPMODE = "com.ibm.team.apt.groupmode.none";
    public static final String DEFAULT_SORTMODE = "com.ibm.team.apt.sortmode.creation";
    
    /**
     * Listener that is notified when views are added, removed, or modified
     */
    public static interface IResolvedPlanModeListener extends IJSFunction
    {
        /**
         * Called when a change occurs to a plan mode
         * 
         * @param eventType The type of change (e.g. EVENT_ADDED, EVENT_CHANGED)
         * @param resolved The affected plan mode
         */
        void onChanged(int eventType, ResolvedPlanMode resolved);
    }

    /**
     * Holds the simple and the resolved plan views.
     */
    public static class PlanViewList extends DojoObject {
        
        private final IUIItem[] fSimplePlanViews;
        private final ResolvedPlanModeList fResolvedPlanViews;

        /**
         * Stores both arguments by reference; the getters return the same objects.
         */
        public PlanViewList(IUIItem[] simplePlanViews, ResolvedPlanModeList resolvedPlanViews) {
            fSimplePlanViews = simplePlanViews;
            fResolvedPlanViews = resolvedPlanViews;
        }

        public IUIItem[] getSimplePlanViews() {
            return fSimplePlanViews;
        }
        
        public ResolvedPlanModeList getResolvedPlanViews() {
            return fResolvedPlanViews;
        }
    }
    
    /**
     * A list of plan modes that can be added to and removed from
     */
    public static class ResolvedPlanModeList extends DojoObject {

        /**
         * Orders two modes by how many IPlanModeDescription elements each holds. For example,
         * existing 0 against new 1 gives -1, so addPlanMode replaces the existing mode. Equal
         * counts give 0, so the mode added first keeps its slot.
         */
        private final JSArrays.IComparator<ResolvedPlanMode> fComparator = new JSArrays.IComparator<ResolvedPlanMode>() {
            public int compare(ResolvedPlanMode l, ResolvedPlanMode r) {
                int left = l.getConfigurationElements(IPlanModeDescription.class).length;
                int right = r.getConfigurationElements(IPlanModeDescription.class).length;
                return left == right ? 0 : left < right ? -1 : 1;
            }
        };

        /**
         * Notified with EVENT_ADDED or EVENT_REMOVED when the map changes, through fireListeners.
         */
        private final ListenerList<IResolvedPlanModeListener> fListeners = new ListenerList<IResolvedPlanModeListener>();
        /**
         * Keyed by getPlanMode().getId(), so at most one resolved mode exists per id.
         */
        private final JSMap<ResolvedPlanMode> fPlanModes = new JSMap<ResolvedPlanMode>();
        /**
         * May name an id that is not in the map; getDefaultPlanMode then falls back and overwrites
         * it.
         */
        private String fDefaultPlanModeId;

        /**
         * Every mode goes through addPlanMode, so duplicate ids are resolved by the comparator.
         * The listener list is still empty here, so the add events reach nobody.
         */
        public ResolvedPlanModeList(ResolvedPlanMode[] planModes, String defaultPlanModeId) {
            for (ResolvedPlanMode planMode : planModes) {
                addPlanMode(planMode);
            }
            fDefaultPlanModeId = defaultPlanModeId;
        }

        public void addPlanMode(ResolvedPlanMode planMode) {
            String key = planMode.getPlanMode().getId();
            ResolvedPlanMode existingPlanMode = fPlanModes.get(key);
            // A new id is always added; an existing id is replaced only when the stored mode has
            // strictly fewer plan mode descriptions than the new one.
            boolean add = existingPlanMode == null || (fComparator.compare(existingPlanMode, planMode) < 0);
            if (add) {
                fPlanModes.put(key, planMode);
                // Links the winner to the mode it displaced (null for a fresh id);
                // isOriginalPlanMode reads this link.
                planMode.fOriginalPlanMode = existingPlanMode;
                fireListeners(EVENT_ADDED, planMode);
            } else {
                // The losing mode is not stored and no event is fired; only a console line records
                // the decision.
                Console.info(NLS.bind("SKIPPING PLAN MODE ${0} BECAUSE ${1} WON", planMode.getPlanMode().getLabel(), existingPlanMode.getPlanMode().getLabel()));
            }
        }

        /**
         * Lookup is by id only, so whatever mode is stored under that id is removed, and the event
         * carries the argument. An unknown id fires nothing.
         */
        public void removePlanMode(ResolvedPlanMode old) {
            String key = old.getPlanMode().getId();
            if (fPlanModes.contains(key)) {
                fPlanModes.remove(key);
                fireListeners(EVENT_REMOVED, old);
            }
        }

        /**
         * Unlike addPlanMode, no comparator check is made: the new mode is stored unconditionally.
         * Listeners see REMOVED for the old mode before ADDED for the new one.
         */
        public void replacePlanMode(ResolvedPlanMode oldPlanMode, ResolvedPlanMode newPlanMode) {
            assert oldPlanMode.getPlanMode().getId() == newPlanMode.getPlanMode().getId();
            fPlanModes.put(newPlanMode.getPlanMode().getId(), newPlanMode);
            newPlanMode.fOriginalPlanMode = oldPlanMode;
            fireListeners(EVENT_REMOVED, oldPlanMode);
            fireListeners(EVENT_ADDED, newPlanMode);
        }

        /**
         * When the stored id is unknown, the first mode in map key order becomes the default and
         * its id is remembered. This needs at least one mode in the map.
         */
        public ResolvedPlanMode getDefaultPlanMode() {
            ResolvedPlanMode result = getPlanMode(fDefaultPlanModeId);
            if (result == null) {
                result = getPlanModes()[0];
                fDefaultPlanModeId = result.getPlanMode().getId();
            }
            return result;
        }

        public ResolvedPlanMode getPlanMode(String id) {
            return fPlanModes.contains(id) ? fPlanModes.get(id) : null;
        }

        /**
         * Linear scan over all entries; returns the first mode whose item id matches, or null.
         */
        public ResolvedPlanMode getPlanModeByItemId(String itemId) {
            for (String key : fPlanModes.keys()) {
                ResolvedPlanMode planMode = fPlanModes.get(key);
                if (planMode.getPlanMode().getItemId() == itemId) {
                    return planMode;
                }
            }
            return null;
        }

        /**
         * Builds a fresh array on each call in map key order, so callers may change it without
         * touching the map.
         */
        public ResolvedPlanMode[] getPlanModes() {
            ResolvedPlanMode[] result = new ResolvedPlanMode[]{};
            for (String key : fPlanModes.keys()) {
                JSArrays.push(result, fPlanModes.get(key));
            }
            return result;
        }

        public ListenerList<IResolvedPlanModeListener> getListeners() {
            return fListeners;
        }

        /**
         * Each listener runs in its own try block, so a JavaScriptException from one is printed
         * and the remaining listeners are still called.
         */
        protected void fireListeners(int type, ResolvedPlanMode planMode) {
            IResolvedPlanModeListener[] listeners = fListeners.getListeners();
            for (int i = 0; i < listeners.length; i++) {
                try {
                    ((IResolvedPlanModeListener)listeners[i]).onChanged(type, planMode);
                } catch (JavaScriptException e) {
                    StackTrace.from(e).print();
                }
            }
        }
    }
        
    /**
     * Event Type ADDED
     */
    public final static int EVENT_ADDED = 1 << 0;
    
    /**
     * Event Type REMOVED
     */
    public final static int EVENT_REMOVED = 1 << 1;
    
    /**
     * Event Type CHANGED
     */
    public final static int EVENT_CHANGED = 1 << 2;
        
    /**
     * Per-mode listeners; fireChange sends EVENT_CHANGED to them after the label or the elements
     * change.
     */
    private final ListenerList<IResolvedPlanModeListener> fListenerList = new ListenerList<IResolvedPlanModeListener>();
        
    /**
     * The definition this mode was built from; its label is hidden by fLabel once setLabel was
     * called.
     */
    private final IPlanMode fPlanMode;

    /**
     * Starts as planMode.isNew() and is set to true by setLabel and by any element change that
     * reaches fireChangeIfNeccessary.
     */
    private boolean fDirty;
    private String fLabel;

    /**
     * Ordered element list. Order matters: getConfigurationElement returns the first match, and
     * columns are built in list order.
     */
    private final JSArray<Object> fConfigurationElements = new JSArray<Object>();
    /**
     * Cached runtime objects. A null value means the next getter rebuilds it;
     * fireChangeIfNeccessary sets them back to null by element type.
     */
    private PlanColumnProvider fColumnProvider;
    private IViewModelTransformer fViewModelTransformer;
    private IGroupProvider fGroupProvider;
    private IViewEntryComparator fViewEntryComparator;
    private IViewEntryFilter[] fViewEntryFilters;
    private IViewEntryFilter[] fBoardConfigurationFilters;
    private QuickQueryColorizer[] fViewEntryColorizers;
    private BarConfigurationPublisher fBarConfiguration;
    /**
     * Attribute id used instead of the target attribute when the iteration group mode is built.
     */
    private String fCustomAttribute;
    /**
     * Labels of configured features the getters could not map to an implementation; collected by
     * getMissingFeatures.
     */
    private String fMissingTransformer;
    private String fMissingGroupMode;
    private String fMissingSorter;
    private JSArray<String> fMissingFilter;
    /**
     * Set by ResolvedPlanModeList when this mode displaced another with the same id.
     */
    private ResolvedPlanMode fOriginalPlanMode;
    
    /**
     * Callback for modifyMany; its changes are reported as one event.
     */
    public interface IPlanModeUpdater extends IJSFunction {
        void update(ResolvedPlanMode planMode);
    }
    
    /**
     * Creates a resolved plan mode for a plan mode definition.
     * 
     * @param planMode the plan mode definition
     * @param elements the configuration elements; default elements are skipped
     */
    public ResolvedPlanMode(IPlanMode planMode, Object[] elements) {
        fPlanMode = planMode;
        // A new, unsaved definition counts as dirty from the start.
        fDirty = planMode.isNew();
        
        for (Object element : elements) {
            // Default view, group and sort modes and Bars.None are left out. As a result, a
            // missing element of those kinds means "use the default" to the getters below.
            if (!isDefaultConfigurationElement(element)) {
                fConfigurationElements.push(element);
            }
        }
    }

    /**
     * Copies this plan mode.
     * 
     * @return ResolvedPlanMode for the copied plan mode
     */
    public ResolvedPlanMode copy() {
        // The copy gets its own element list holding the same element objects, filtered again
        // through the constructor.
        ResolvedPlanMode result = new ResolvedPlanMode(fPlanMode, fConfigurationElements.toArray());
        setViewModelTransformer(fViewModelTransformer);
        result.fColumnProvider = fColumnProvider;
        result.fGroupProvider = fGroupProvider;
        result.fViewEntryComparator = fViewEntryComparator;
        // The filter array is sliced so that later changes to one mode's filter cache do not show
        // up in the other. The column provider, group provider and comparator are shared by
        // reference.
        result.fViewEntryFilters = fViewEntryFilters != null ? JSArrays.<IViewEntryFilter>slice(fViewEntryFilters, 0) : null;
        return result;
    }
    
    /**
     * @return true if any if the plan mode attributes have changed since the plan mode has been saved
     *      the last time.
     */
    public boolean isDirty() {
        return fDirty;
    }

    /**
     * @return the underlying plan mode
     */
    public IPlanMode getPlanMode() {
        return fPlanMode;
    }
    
    /**
     * @return if the view mode is FLAT (e.g. generate the flat view)
     */
    public boolean isFlatViewMode() {
        // Flat means no view mode at all (including a dropped default one), or a list or sorted
        // view mode, compared by implementation name.
        boolean isFlatMode = false;
        IViewModeDescription viewMode = getConfigurationElement(IViewModeDescription.class);
        if (viewMode != null) {
            boolean listViewMode   = viewMode.getImplementationName().equals(ListViewMode.class.getName());
            boolean sortedViewMode = viewMode.getImplementationName().equals(SortedViewMode.class.getName());
            if (listViewMode || sortedViewMode) {
                isFlatMode = true;
            }
        } else {
            // without a view mode the view is flat
            isFlatMode = true;
        }
        return isFlatMode;
    }
    
    /**
     * True only for the Kanban and Taskboard implementation names; a missing view mode gives
     * false.
     */
    public boolean isBoard()
    {
    	IViewModeDescription viewMode = getConfigurationElement(IViewModeDescription.class);
    	if(viewMode != null && 
    	    (
    	      viewMode.getImplementationName().equals("com.ibm.team.apt.shared.ui.internal.viewmodes.KanbanViewMode")
        	  || viewMode.getImplementationName().equals("com.ibm.team.apt.shared.ui.internal.structure.TaskboardViewMode")    	     
    		)
    	)
    		return true;
    	
    	return false;
    }
    
    /**
     * First view mode element, or null when only the default applies.
     */
    public IConfigurationElement getViewMode() {
        return (IConfigurationElement) getConfigurationElement(IViewModeDescription.class);
    }
    
    public IConfigurationElement getGroupMode() {
        return (IConfigurationElement) getConfigurationElement(IGroupModeDescription.class);
    }

    /**
     * Keeps every element that Types.isInstance accepts for the type, in list order; returns an
     * empty array when none match.
     */
    public <T> T[] getConfigurationElements(Class<T> type) {
        JSArray<T> result = new JSArray<T>();
        for (Object element : fConfigurationElements.toArray()) {
            if (Types.isInstance(element, type)) {
                result.push((T) element);
            }
        }
        return (T[]) result.toArray();
    }

    /**
     * Returns the first element of the type in list order, or null.
     */
    public <T> T getConfigurationElement(Class<T> type) {
        for (Object element : fConfigurationElements.toArray()) {
            if (Types.isInstance( element, type)) {
                return (T)element;
            }
        }
        return null;
    }
    
    /**
     * Sliced, so callers get a copy of the list and cannot reorder the mode's own elements.
     */
    public Object[] getAllConfigurationElements() {
        return fConfigurationElements.slice(0).toArray();
    }
    
    /**
     * Uses the identity rules of indexOf, so a different object for the same configuration item
     * also counts as present.
     */
    public boolean isInConfigurationElements(Object element) {
        if (indexOf(fConfigurationElements, element) != -1) {
            return true;
        } 
        return false;
    }
    
    /**
     * A candidate is compared against an existing element of the same runtime class. If a
     * non-default one exists, the candidate passes only when its kind allows several entries and
     * it is not already in the list. With no such existing element, every candidate passes.
     */
    public IConfigurationElement[] getAvailableConfigurationElements(Object[] elements) {
        IConfigurationElement[] result = JSArrays.create();
        for (Object element : elements) {
            boolean canUse = true;
            Class<?> type = element.getClass();
            Object configurationElement = getConfigurationElement(type);
            if (configurationElement != null && !isDefaultConfigurationElement(configurationElement)) {
                canUse &= isMultipleAllowed(element) || configurationElement == null; 
                canUse &= indexOf(fConfigurationElements, element) == -1;
            }
            if (canUse) {
                JSArrays.push(result, element);
            }
        }
        return result;
    }
   
    /**
     * @return true if the element can be added to the plan mode multiple times
     */
    public static boolean isMultipleAllowed(Object element) {
        // Accepts either an element or the interface class itself, so callers can ask about a kind
        // before they have an instance.
        if (Types.isInstance(element,IFilterDescription.class)||(element==IFilterDescription.class)) {
            return true;
        }
        
        if (Types.isInstance(element,IColumnDescription.class)||(element==IColumnDescription.class)) {
            return true;
        }
        
        if (Types.isInstance(element,IColorizeDescription.class)||(element==IColorizeDescription.class)) {
            return true;
        }
        
        if (Types.isInstance(element,IPlanningAttributeDescription.class)||(element==IPlanningAttributeDescription.class)) {
            return true;
        }
        
        // View, group and sort modes and Bars fall through to here, so only one of each is kept
        // per mode.
        return false;
    }
    
    /**
     * @param element IViewModeDescription, IGroupModeDescription, ISortModeDescription, ...
     * @return true if the element is the default view/group/sort mode.
     */
    public static boolean isDefaultConfigurationElement(Object element) {
        if (element instanceof IConfigurationElement) {
            String id = ((IConfigurationElement) element).getId();
            // While the new board configuration is on, the backlog view mode is kept as a real
            // element instead of being treated as a default.
            if (!BoardColumnsAndLimitsViewConfiguration.isNewBoardConfiguration2() && (DEFAULT_VIEWMODE == id)) {
                return true;
            } 
            if (DEFAULT_GROUPMODE == id) {  
                return true;
            }
            if (DEFAULT_SORTMODE == id) {  
                return true;
            }
        }
        // Among Bars values only Bars.None counts as a default.
        if (element instanceof Bars) {
            if (element==Bars.None) return true;
            return false;
        }
        return false;
    }
    
    /**
     * @return true if a new instance has to be created when the element is added to a plan mode.
     */
    public static boolean isInstanceBased(Object element) {
        // Quick query filters and the tree, taskboard, Kanban and sorted view modes are instance
        // based; replaceConfigurationElement passes them through newInstance.
        if ((Types.isInstance(element,IFilterDescription.class) && ((IFilterDescription)element).getImplementationName()=="com.ibm.team.apt.shared.ui.internal.filter.QuickQueryFilter")
            ||(Types.isInstance(element,IViewModeDescription.class) && ((IViewModeDescription)element).getImplementationName()=="com.ibm.team.apt.shared.ui.internal.structure.TreeViewMode")
            ||(Types.isInstance(element,IViewModeDescription.class) && ((IViewModeDescription)element).getImplementationName()=="com.ibm.team.apt.shared.ui.internal.structure.TaskboardViewMode")
            ||(Types.isInstance(element,IViewModeDescription.class) && ((IViewModeDescription)element).getImplementationName()=="com.ibm.team.apt.shared.ui.internal.viewmodes.KanbanViewMode")
            ||(Types.isInstance(element,IViewModeDescription.class) && ((IViewModeDescription)element).getImplementationName()=="com.ibm.team.apt.shared.ui.internal.structure.SortedViewMode")) {
            return true;
        }
        return false;
    }
    
    /**
     * @param element
     * @return a new instance for instance based elements, otherwise the given element
     */
    public <T extends IConfigurationElement> T newElement(T element) {
        // Delegates to newInstance; the result is either a fresh item or the argument itself.
        return newInstance(element);
    }
    
    /**
     * Used to create 'instance based' configuration elements.
     */
    public static <T> T newInstance(T element) {
        // Quick query filter: a new filter item is created in the item store, and a generated UUID
        // serves as both id and label. No parameters are set.
        if (Types.isInstance(element,IFilterDescription.class) && ((IFilterDescription)element).getImplementationName()=="com.ibm.team.apt.shared.ui.internal.filter.QuickQueryFilter") {
            PlanningItemStore itemStore = PlanningClient2.getInstance().getItemStore();
            IFilterDescription result = (IFilterDescription) itemStore.newItem(ItemType.FilterDesc);
            ConfigurationDTO data = new ConfigurationDTO();
            data.id = PseudoRandomUUID.generate().getUuidValue();
            data.label = data.id;
            data.implementation = "com.ibm.team.apt.shared.ui.internal.filter.QuickQueryFilter";
            // The item returned by updateItem is what callers receive, not the bare item from
            // newItem.
            return (T) itemStore.updateItem(result, data);
        } else if (Types.isInstance(element, IViewModeDescription.class)
                && ((IViewModeDescription) element).getImplementationName() == "com.ibm.team.apt.shared.ui.internal.structure.TreeViewMode") {
            PlanningItemStore itemStore = PlanningClient2.getInstance().getItemStore();
            IViewModeDescription result = (IViewModeDescription) itemStore.newItem(ItemType.ViewModeDesc);
            ConfigurationDTO data = new ConfigurationDTO();
            data.id = PseudoRandomUUID.generate().getUuidValue();
            data.label = data.id;
            data.implementation = "com.ibm.team.apt.shared.ui.internal.structure.TreeViewMode";
            // A new tree view mode starts with one parameter, attribute set to the parent
            // attribute id.
            data.parameters = new ParameterDTO[] { new ParameterDTO() };
            data.parameters[0].key = "attribute";
            data.parameters[0].value = IPlanItem.PARENT.getId();
            return (T) itemStore.updateItem(result, data);
        } else if (Types.isInstance(element, IViewModeDescription.class)
                && (((IViewModeDescription) element).getImplementationName() == "com.ibm.team.apt.shared.ui.internal.viewmodes.KanbanViewMode"
                    || ((IViewModeDescription)element).getImplementationName() == "com.ibm.team.apt.shared.ui.internal.structure.TaskboardViewMode")) {
            // Kanban and taskboard view modes get a new item whose parameters are copied key by
            // key from the source. When the source has no parameters, data.parameters stays unset.
            PlanningItemStore itemStore = PlanningClient2.getInstance().getItemStore();
            IViewModeDescription viewMode = (IViewModeDescription) element;
            IViewModeDescription result = (IViewModeDescription) itemStore.newItem(ItemType.ViewModeDesc);
            ConfigurationDTO data = new ConfigurationDTO();
            data.id = PseudoRandomUUID.generate().getUuidValue();
            data.label = data.id;
            data.implementation = viewMode.getImplementationName();
            IParameter[] parameters = viewMode.getParameters();
            if (parameters != null) {
	            data.parameters = new ParameterDTO[]{};
	            // Copy the existing parameters to the new object.
	            for (IParameter parameter : parameters) {
	                ParameterDTO dto = new ParameterDTO();
	                dto.key = parameter.getKey();
	                dto.value = parameter.getValue();
	                JSArrays.push(data.parameters, dto);
	            }
            }
            return (T) itemStore.updateItem(result, data);
        }
        // Every other element is returned unchanged, so the same object ends up shared between
        // modes.
        return element;
    }
    
    /**
     * Adds a configuration element to this plan mode.
     * 
     * @param element the IViewModeDescription, IGroupModeDescription, ISortModeDescription, ...
     */
    public void addConfigurationElement(Object element) {
        // Only kinds that may occur several times belong here; single kinds go through
        // setConfigurationElement or replaceConfigurationElement.
        assert isMultipleAllowed(element);
        int idx = indexOf(fConfigurationElements, element);
        // An element already present (by indexOf rules) is ignored without an event.
        if (idx == -1) {
            fConfigurationElements.push(element);
            fireChangeIfNeccessary(element);
        }
    }
    
    /**
     * Removes a configuration element from this plan mode.
     * 
     * @param element the IViewModeDescription, IGroupModeDescription, ISortModeDescription, ...
     */
    public void removeConfigurationElement(Object element) {
        // Removing an element that is not in the list does nothing and fires nothing.
        int idx = indexOf(fConfigurationElements, element);
        if (idx != -1) {
            fConfigurationElements.splice(idx, 1);
            fireChangeIfNeccessary(element);
        }
    }

    /**
     * Swaps a configuration element with the previous or next element of the same class.
     * 
     * @param element the IViewModeDescription, IGroupModeDescription, ISortModeDescription, ...
     * @param before true to swap with the previous element, false to swap with the next one
     */
    public void moveConfigurationElement(Object element, boolean before) {
        // The partner is the nearest element of the same runtime class in the chosen direction,
        // skipping other kinds. Example: [colA, filter, colB], moving colB before gives [colB,
        // filter, colA]. At either end no partner is found and nothing changes.
        Object relative = null;
        int idx = indexOf(fConfigurationElements, element);
        if (before) {
            for (int i = idx - 1; relative == null && i >= 0; --i) {
                Object candidate = fConfigurationElements.get(i);
                if (candidate.getClass() == element.getClass()) {
                    relative = candidate;
                }
            }
        } else {
            for (int i = idx + 1; relative == null && i < fConfigurationElements.length; ++i) {
                Object candidate = fConfigurationElements.get(i);
                if (candidate.getClass() == element.getClass()) {
                    relative = candidate;
                }
            }
        }
        if (relative != null) {
            int idx2 = indexOf(fConfigurationElements, relative);
            fConfigurationElements.set(idx2, element);
            fConfigurationElements.set(idx, relative);
            fireChangeIfNeccessary(element);
        }
    }
    
    /**
     * Changes the configuration element of the given type. An existing element of the same class is
     * replaced in place, otherwise the element is appended.
     * 
     * @param element the IViewModeDescription, IGroupModeDescription, ISortModeDescription, ...
     */
    public boolean setConfigurationElement(Object element) {
        // The existing element is found by the argument's runtime class, not by interface. Passing
        // the element that is already set returns false and fires nothing.
        assert element != null;
        Object existingElement = getConfigurationElement(element.getClass());
        if (existingElement == element) {
            return false;
        } else {
            int idx = -1;
            if (existingElement != null) {
                idx = indexOf(fConfigurationElements, existingElement);
                // The replacement takes the old element's position, so column and filter order
                // around it is kept.
                fConfigurationElements.splice(idx, 1, element);
            } else {
                fConfigurationElements.push(element);
            }
            fireChangeIfNeccessary(element);
            return true;
        }
    }

    /**
     * Replaces a configuration element with another one at the position of the old element.
     * 
     * @param element the IViewModeDescription, IGroupModeDescription, ISortModeDescription, ...
     * @param replacement element the IViewModeDescription, IGroupModeDescription, ISortModeDescription, ...
     */
    public void replaceConfigurationElement(Object oldElement, Object newElement) {
        // The old element's position becomes the insert position for the new one.
        int idx = indexOf(fConfigurationElements, oldElement);
        if (idx != -1) {
            fConfigurationElements.splice(idx, 1);
        }
        if (newElement != null) {
            // A fresh instance is made only when switching from a non-instance-based element to an
            // instance-based one; otherwise newElement is inserted as passed.
            if (!isInstanceBased(oldElement) && isInstanceBased(newElement)) {
                newElement = newInstance(newElement);
            }
            // For single kinds, any other element of the new element's class is removed, so only
            // one of that kind remains.
            if (!isMultipleAllowed(newElement)) {
                Object existingElement = getConfigurationElement(newElement.getClass());
                if (existingElement != null) {
                    int idx2 = indexOf(fConfigurationElements, existingElement);
                    // removing an element before the insert position shifts it back by one
                    if (idx2 < idx) {
                        idx--;
                    }
                    fConfigurationElements.splice(idx2, 1);
                }
            }
            // Example: [A, X, old, B] with X of the new element's class. Removing old leaves idx
            // 2; X sits at 1, so idx becomes 1. Removing X gives [A, B], and the insert gives [A,
            // new, B].
            fConfigurationElements.splice(idx, 0, newElement);
            // Both elements are reported, so caches for the old and the new kind are cleared.
            fireChangeIfNeccessary(oldElement, newElement);
        } else {
            fireChangeIfNeccessary(oldElement);
        }
    } 
    
    /**
     * Columns are matched by the id that CombinedIdentifier.newFrom(1) derives from their
     * attribute's item id; before chooses whether to insert ahead of or behind the target column.
     * Returns false when either column is missing or both are the same.
     */
    public boolean moveColumn(String columnId, String beforeColumnId, boolean before) {
        int from = -1;
        int to = -1;
        Object[] elements = fConfigurationElements.toArray(); 
        Object movingElement = null;
        for (int i = 0; i < elements.length; i++) {
            Object element = elements[i];
            if (Types.isInstance(element, IColumnDescription.class)) {
                IColumnDescription columnDescription = (IColumnDescription) element;
                CombinedIdentifier identifier = new CombinedIdentifier(columnDescription.getAttribute().getItemId());
                String id = identifier.newFrom(1);
                if (id == columnId) {
                    from = indexOf(fConfigurationElements, element);
                    movingElement = element;
                } else if (id == beforeColumnId) {
                    to = indexOf(fConfigurationElements, element);
                }
            }
        }
        
        if (from != -1 && to != -1 && from != to) {
            if (!before) {
                // Inserting after the target means inserting before the slot that follows it.
                to++;
            }
            fConfigurationElements.splice(from, 1);
            // Removing the moving column first shifts later positions left by one. Example: [c0,
            // c1, c2, c3], moving c0 before c2: from 0, to 2, remove gives [c1, c2, c3], insert at
            // 1 gives [c1, c0, c2, c3]. Moving c3 after c1: to becomes 2, insert at 2 gives [c0,
            // c1, c3, c2].
            fConfigurationElements.splice(to - (from < to ? 1 : 0), 0, movingElement);
            fireChangeIfNeccessary(movingElement);
            return true;
        }
        return false;
    }
    
    /**
     * Updates the label of the underlying plan mode
     * 
     * @param name the new label
     */
    public void setLabel(String name) {
        // Only a different value marks the mode dirty and notifies. The label does not feed any
        // cache, so the caches are kept.
        if (fLabel != name) {
            fLabel = name;
            fDirty = true;
            fireChange();
        }
    }

    /**
     * @return the plan mode label
     */
    public String getLabel() {
        // Falls back to the definition's label until setLabel has been called.
        return fLabel != null ? fLabel : fPlanMode.getLabel();
    }
    
    /**
     * @return true if this plan mode did not replace another plan mode with the same id
     */
    public boolean isOriginalPlanMode() {
        // Only ResolvedPlanModeList sets the link, so a mode never added to a list counts as
        // original.
        if (fOriginalPlanMode == null)  {
            return true;
        }
        return false;
    }
    
    /**
     * Configuration elements match when IdentityDelegate.INSTANCE gives them equal identifiers, so
     * distinct objects for the same item are found; non-configuration entries are skipped in that
     * search. Other column descriptions use isEqualTo, and anything else uses plain array
     * identity.
     */
    private static int indexOf(JSArray<Object> array, Object element) {
        if (element instanceof IConfigurationElement) {
            String identifier = IdentityDelegate.INSTANCE.getIdentifier(element);
            for (int i = 0; i < array.length; ++i) {
                if (array.<Object>get(i) instanceof IConfigurationElement) {
                    String otherIdentifier = IdentityDelegate.INSTANCE.getIdentifier(array.<Object>get(i));
                    if (identifier == otherIdentifier) {
                        return i;
                    }    
                }
            }
            return -1;
        } else if (element instanceof IColumnDescription) {
            for (int i = 0; i < array.length; ++i) {
                if (((IColumnDescription)element).isEqualTo(array.<Object>get(i))) {
                    return i;
                }    
            }
        }
        return array.indexOf(element);
    }
    
    /**
     * Modifies the configuration of this plan definition Added/Removing/Setting items inside
     * the runnable will bulk the request into one event triggering.
     * 
     * @param runnable the function that will be invoked with 'this'
     */
    public void modifyMany(IPlanModeUpdater runnable) {
        // Nesting is not allowed: startDeferEvents asserts that no batch is open. If update
        // throws, endDeferEvents is skipped and the queue stays open, so later changes are only
        // queued.
        startDeferEvents();
            runnable.update(this);
        endDeferEvents();
    }

    private JSArray<Object> fDeferredUpdates;
    
    private void startDeferEvents() {
        assert fDeferredUpdates == null;
        fDeferredUpdates = new JSArray<Object>();
    }
    
    private void endDeferEvents() {
        assert fDeferredUpdates != null;
        // The queue is copied and cleared before firing, so the call below does the real cache
        // clearing instead of queuing the elements again.
        JSArray<Object> events = new JSArray<Object>(fDeferredUpdates);
        fDeferredUpdates = null;
        // A batch with no changes fires no event.
        if (events.length != 0) {
            fireChangeIfNeccessary(events.shift(), events.toArray());
        }
    }
    
    /**
     * During a batch, elements are only recorded and replayed later by endDeferEvents.
     */
    private void fireChangeIfNeccessary(Object first, Object ... rest) {
        if (fDeferredUpdates != null) {
            fDeferredUpdates.push(first);
            fDeferredUpdates.pushArray(rest);
            return;
        }
        boolean needsUpdate = false;
        // Adds first to rest so that one loop covers every reported element.
        JSArrays.push(rest, first);
        for (Object element : rest) {
            // The transformer is built from the group provider, so both are dropped together.
            if (Types.isInstance(element,IGroupModeDescription.class)) {
                fGroupProvider= null;
                fMissingGroupMode = null;
                setViewModelTransformer(null);
                fMissingTransformer = null;
                needsUpdate = true;
            } 
            // Attribute, column and view mode changes reset the column provider and the
            // transformer; the view mode also selects which column provider type is created.
            if (Types.isInstance(element,IPlanningAttributeDescription.class) || Types.isInstance(element, IColumnDescription.class) || Types.isInstance(element, IViewModeDescription.class)) {
                fColumnProvider = null;
                setViewModelTransformer(null);
                fMissingTransformer = null;
                needsUpdate = true;
            } 
            if (Types.isInstance(element,ISortModeDescription.class)) {
                fViewEntryComparator = null;
                fMissingSorter = null;
                needsUpdate = true;
            }
            if (Types.isInstance(element,IFilterDescription.class)) {
                fViewEntryFilters = null;
                fMissingFilter = null;
                fBoardConfigurationFilters = null;
                needsUpdate = true;
            }
            if (Types.isInstance(element,IColorizeDescription.class)) {
                fViewEntryColorizers = null;
                needsUpdate = true;
            } 
            if (Types.isInstance(element,Bars.class)) {
                fBarConfiguration = null;
                needsUpdate = true;
            }
            // Any configuration element also resets the board filters, which depend on the view
            // mode and this mode's state, and marks the mode dirty.
            if (Types.isInstance(element, IConfigurationElement.class)) {
            	fBoardConfigurationFilters = null;
            	needsUpdate = true;
            }
        }
        // One EVENT_CHANGED per call, however many elements were reported.
        if (needsUpdate) {
            fDirty = true;
            this.fireChange();
        }
    }

    /**
     * @return the listener list
     */
    public ListenerList<IResolvedPlanModeListener> getListener() {
        return fListenerList;
    }

    /**
     * Fires an event
     */
    protected void fireChange() {
        // There is no try block here, so an exception in one listener stops the notification of
        // the ones after it.
        IResolvedPlanModeListener[] listeners = fListenerList.getListeners();
        for (IResolvedPlanModeListener listener : listeners) {
            listener.onChanged(EVENT_CHANGED, this);
        }
    }
    
    /**
     * Returns a list of configured features that could not be resolved.
     */
    public JSArray<String> getMissingFeatures() {
        // Messages are filled in while the getters build their objects, so this reflects only what
        // has been built so far. Order: display, group, sort, filters, columns.
        JSArray<String> result = new JSArray<String>();
        if (fMissingTransformer != null) {
            result.push(fMissingTransformer);
        }
        if (fMissingGroupMode != null) {
            result.push(fMissingGroupMode);
        }
        if (fMissingSorter != null) {
            result.push(fMissingSorter);
        }
        if (fMissingFilter != null) {
            for (String missingFilter : (String[]) fMissingFilter.toArray()) {
                result.push(missingFilter);
            }
        }
        // Missing columns are known only once the column provider exists. Each is reported only if
        // a planning attribute description has the same id, using its label and falling back to
        // the id.
        if (fColumnProvider != null) {
            final IConfigurationElement[] attributes = (IConfigurationElement[]) getConfigurationElements(IPlanningAttributeDescription.class);
            for (String missingColumn : (String[]) fColumnProvider.getMissingColumns().toArray()) {
                for (IConfigurationElement attributeDesc : attributes) {
                    if (attributeDesc.getId() == missingColumn) {
                        result.push(NLS.bind("Column: ${0}", attributeDesc.getLabel() != null ? attributeDesc.getLabel() : missingColumn)); //$NON-NLS-1$
                        break;
                    }
                }
            }
            
            return result;
        } else {
            return result;
        }
    }
    
    /**
     * Keeps the planning attribute descriptions that Master.matchesAny accepts and turns each id
     * into an attribute identifier.
     */
    public IPlanningAttributeIdentifier[] getPlanCheckAttributes() {
        IConfigurationElement[] elements = (IConfigurationElement[]) getConfigurationElements(IPlanningAttributeDescription.class);
        elements = dojo.filter(elements, new dojo.Selector<IConfigurationElement>() {
            public boolean select(IConfigurationElement element, int index,
                    IConfigurationElement[] array) {
                return Master.matchesAny(element);
            }
        });
        IPlanningAttributeIdentifier[] identifiers = dojo.map(elements, new dojo.Mapper<IConfigurationElement, IPlanningAttributeIdentifier>() {
            public IPlanningAttributeIdentifier map(IConfigurationElement element, int index,
                    IConfigurationElement[] array) {
                return new PlanningAttributeIdentifierImpl(element.getId());
            }
        });
        return identifiers;
    }
    
    /**
     * @return the column provider, created on first access
     */
    public PlanColumnProvider getColumnProvider(IPlanModelContext planModelContext) {
        // The context is used only when the provider is built; later calls return the cached
        // provider whatever context they pass.
        if (fColumnProvider == null) {
            IColumnDescription[] columns = getConfigurationElements(IColumnDescription.class);
            // Derives the attribute identifier the same way moveColumn identifies columns.
            dojo.Mapper<IColumnDescription,IPlanningAttributeIdentifier> columnToAttributeId = new dojo.Mapper<IColumnDescription,IPlanningAttributeIdentifier>() {
                @Override
                public IPlanningAttributeIdentifier map(IColumnDescription element,
                		int index, IColumnDescription[] array) {
                    CombinedIdentifier identifier = new CombinedIdentifier(element.getAttribute().getItemId());
                    return new PlanningAttributeIdentifierImpl(identifier.newFrom(1));
                }};
                // The provider type follows the current view mode; see createPlanColumnProvider.
                fColumnProvider = createPlanColumnProvider(columns, planModelContext);
                for (int i = 0; i < columns.length; i++) {
                    IColumnDescription column = columns[i];
                    String width = column.getWidth();
                    // Widths are read with parseFloat; for example, "120px" gives 120 and is
                    // applied, while "auto" gives NaN and is skipped.
                    if (width != null && !JSNumbers.isNaN(BrowserEnvironment.parseFloat(width))) {
                        IPlanningAttributeIdentifier identifier = columnToAttributeId.map(column,-1,null);
                        PlanColumnProvider.SizeData data = new PlanColumnProvider.SizeData(null, null, BrowserEnvironment.parseFloat(width));
                        fColumnProvider.setColumnSize(identifier, data);
                    }
                }
        }
        return fColumnProvider;
    }
    
    /**
     * @return the view model transformer of this plan mode
     */
    public IViewModelTransformer getViewModelTransformer(IPlanModelContext planModelContext) {
        // Building the transformer also builds the group and column providers, which may record
        // missing features.
        if (fViewModelTransformer == null) {
            final PlanningClient2 planningClient = PlanningClient2.getInstance();
            final IGroupProvider groupProvider = getGroupProvider();
            final PlanColumnProvider columnProvider = getColumnProvider(planModelContext);
            IConfigurationElement viewMode = (IConfigurationElement) getConfigurationElement(IViewModeDescription.class);
            // No view mode, or the default backlog id, gives a list view.
            if (viewMode != null && viewMode.getId() != DEFAULT_VIEWMODE) {
                if (viewMode.getImplementationName() == "com.ibm.team.apt.shared.ui.internal.structure.TaskboardViewMode") {
                    // The cast relies on createPlanColumnProvider having built a taskboard
                    // provider for the same view mode; view mode changes clear both caches
                    // together, which keeps them in step.
                    prepAndSetViewModelTransformer(new TaskboardViewMode(planningClient, viewMode, groupProvider, (TaskboardViewMode.TaskboardColumnProvider) columnProvider, this));
                } else if (viewMode.getImplementationName() == "com.ibm.team.apt.shared.ui.internal.viewmodes.KanbanViewMode") {
                    prepAndSetViewModelTransformer(new KanbanViewMode(planningClient, viewMode, groupProvider, (BoardColumnProvider) columnProvider, this));
                } else if (viewMode.getImplementationName() == "com.ibm.team.apt.shared.ui.internal.structure.TreeViewMode") {
                    prepAndSetViewModelTransformer(new TreeViewMode(planningClient, viewMode, groupProvider, columnProvider, this));
                } else if (viewMode.getImplementationName() == "com.ibm.team.apt.shared.ui.internal.structure.SortedViewMode") {
                    setViewModelTransformer(new ListViewMode(planningClient, viewMode, groupProvider, columnProvider, fetchInplacedChildrenOnDemand(planModelContext)));
                } else {
                    // An unknown implementation is reported as missing and then shown as a tree
                    // view.
                    fMissingTransformer  = NLS.bind("Display: ${0}", viewMode.getLabel()); //$NON-NLS-1$
                    prepAndSetViewModelTransformer(new TreeViewMode(planningClient, viewMode, groupProvider, columnProvider, this));

                }
            } else {
                setViewModelTransformer(new ListViewMode(planningClient, viewMode, groupProvider, columnProvider, fetchInplacedChildrenOnDemand(planModelContext)));
            }
            
        }
        return fViewModelTransformer;
    }

    /*
     * Determines from the planning properties whether 'inplaced' children are fetched on demand
     * for the plan of the given context.
     */
    private boolean fetchInplacedChildrenOnDemand(IPlanModelContext context) {
        // Without a plan model a null plan id is passed to the property lookup.
        final IPlanModel planModel = context.getPlanModel();
        final String planId = planModel != null ? planModel.getIdentifier() : null;
        return PlanningAdvancedProperties.getFetchingInplacedChildrenOnDemandPropertyWithViewCheck(planId);
    }
    
    /**
     * Only tree-based transformers get the descoped item marker, and only while the restricted
     * plan scope property is on.
     */
    private void prepAndSetViewModelTransformer(TreeViewMode treeViewMode) {
        if (PlanningAdvancedProperties.getEnableRestrictedPlanScopeProperty()) {
            treeViewMode.setOutplacedItemMarker(new DescopedPlanModelFilter());
        }
        setViewModelTransformer(treeViewMode);
    }
    
    private void setViewModelTransformer(IViewModelTransformer transformer) {
        // A previous transformer that listens to the plan model gets inputChanged(null, null)
        // before it is replaced; setting the same instance again skips this.
        if (fViewModelTransformer != transformer && fViewModelTransformer instanceof  IPlanModelListener) {
            ((IPlanModelListener)fViewModelTransformer).inputChanged(null, null);
        }
        fViewModelTransformer = transformer;
    }
    
    
    /**
     * Kanban and taskboard view modes get board column providers with the board flag set in
     * PlanColumnContext; everything else gets a plain provider with the flag off.
     */
    private PlanColumnProvider createPlanColumnProvider(IColumnDescription[] columns, IPlanModelContext context) {
        IConfigurationElement viewMode = (IConfigurationElement) getConfigurationElement(IViewModeDescription.class);
        if (viewMode != null) {
            if (viewMode.getImplementationName() == "com.ibm.team.apt.shared.ui.internal.structure.TaskboardViewMode") {
                return new TaskboardViewMode.TaskboardColumnProvider(columns, new PlanColumnContext(context, this, true));
            } else if (viewMode.getImplementationName() == "com.ibm.team.apt.shared.ui.internal.viewmodes.KanbanViewMode") {
                return new BoardColumnProvider(columns, new PlanColumnContext(context, this, true));
            }
        }
        return new PlanColumnProvider(columns, new PlanColumnContext(context, this, false));
    }
    

    /**
     * Sets the attribute custom attribute that will be used by the iteration hierarchy group provider
     * 
     * @param customAttribute
     */
    public void setCustomAttribute(String customAttribute) {
        // Does not clear fGroupProvider, so the value takes effect only the next time the group
        // provider is built.
        fCustomAttribute = customAttribute;
    }
    
    /**
     * @return the group provider
     */
    public IGroupProvider getGroupProvider() {
        // Ids are checked first, then implementation names, in this order; the first match wins.
        if (fGroupProvider == null) {
            IConfigurationElement groupMode = (IConfigurationElement) getConfigurationElement(IGroupModeDescription.class);
            if (groupMode != null && groupMode.getId() != DEFAULT_GROUPMODE) {
                if (groupMode.getId() == "com.ibm.team.apt.groupmode.priority") {
                    fGroupProvider = new UIItemAttributeGroupProvider(IPlanItem.PRIORITY);
                } else if (groupMode.getId() == OWNER_GROUPMODE) {
                    fGroupProvider = new UIItemAttributeGroupProvider(IPlanItem.OWNER);
                } else if (groupMode.getId() == "com.ibm.team.apt.groupmode.iteration") {
                    // Iteration grouping uses the target attribute unless a custom attribute was
                    // set.
                    IPlanningAttributeIdentifier attribute = IPlanItem.TARGET;
                    if (fCustomAttribute != null) {
                        attribute = new PlanningAttributeIdentifierImpl(fCustomAttribute);
                    }
                    fGroupProvider = new IterationHierarchyAttributeGroupProvider(IResolvedPlan.PLAN_ITERATION_HIERARCHY, attribute, IResolvedPlan.PLAN_ITERATION);
                } else if (groupMode.getId() == "com.ibm.team.apt.groupmode.team") {
                    fGroupProvider = new ProcessAreaGroupProvider();
                } else if (groupMode.getId() == "com.ibm.team.apt.groupmode.category") {
                    fGroupProvider = new CategoryGroupProvider2(IResolvedPlan.PLAN_CATEGORIES_HIERARCHY, IPlanItem.CATEGORY, null);
                } else if (groupMode.getId() == "com.ibm.team.apt.groupmode.workflow") {
                    fGroupProvider = new WorkflowGroupProvider();
                } else if (groupMode.getImplementationName() == "com.ibm.team.apt.shared.ui.internal.structure.FolderGroupProvider") {
                    fGroupProvider = new FolderGroupProvider2(this.getPlanMode().getId());
                } else if (groupMode.getImplementationName() == "com.ibm.team.apt.shared.ui.internal.structure.EnumerationGroupProvider") {
                    // Enumeration grouping reads the attribute to group on from the element's
                    // attribute parameter.
                    IPlanningAttributeIdentifier attributeId = new PlanningAttributeIdentifierImpl(groupMode.getParameter("attribute"));
                    fGroupProvider = new UIItemAttributeGroupProvider(attributeId);
                } else if (groupMode.getImplementationName() == "com.ibm.team.apt.shared.ui.internal.structure.PlannedTimeGroupProvider") {
                    fGroupProvider = new OwnerScheduleGroupProvider();
                } else if (groupMode.getId() == "com.ibm.team.apt.groupmode.tags") {
                    fGroupProvider = new PrimaryTagGroupProvider();
                } else {
                    // An unknown group mode is recorded as missing and replaced by
                    // VoidGroupProvider, so the view is shown ungrouped.
                    fMissingGroupMode = NLS.bind("Group by: ${0}", groupMode.getLabel()); //$NON-NLS-1$
                    fGroupProvider = new VoidGroupProvider();
                }
            } else {
                fGroupProvider = new VoidGroupProvider();
            }
        }
        return fGroupProvider;
    }
    
    /**
     * Returns the comparator for the configured sort mode, created on first access.
     * 
     * @param processNature
     * @param rankingMode
     * @param planModel
     * @return the comparator, or null if there is no sort mode or it is not supported
     */
    public IViewEntryComparator getViewEntryComparator(IProcessNature processNature,String rankingMode, IPlanModel planModel) {
        // The arguments are used only when the comparator is built. An unknown sorter leaves it
        // null, so each later call tries again and sets the message again.
        if (fViewEntryComparator == null) {
            IConfigurationElement sortMode = getConfigurationElement(ISortModeDescription.class);
            if (sortMode != null) {
                if (sortMode.getImplementationName() == "com.ibm.team.apt.shared.ui.internal.sortmode.PlannedTimeSorter") {
                    // Traditional process natures get the traditional planned time sorter.
                    if (processNature.isTraditional()) {
                        fViewEntryComparator = new TraditionalPlannedTimeSorter();
                    } else {
                        fViewEntryComparator = new PlannedTimeSorter();
                    }
                } else if (sortMode.getImplementationName() == "com.ibm.team.apt.shared.ui.internal.sortmode.RankingPlanItemSorter") {
                    // With explicit ranking, a new sort mode is built on the plan model's new
                    // ranking attribute, keeping the configured secondary sort or defaulting to
                    // priority. planModel must be non-null on this path.
                    if(RankingMode.isExplicitRanking(rankingMode)) {
                        ISortModeDescription newSortMode = createExplicitSortModeDescription();
                        newSortMode.setParameter("attribute",planModel.findAttribute(IPlanItem.NEW_RANKING).getId());
                        String secondarySort = sortMode.getParameter("secondary-selection");
                        if(secondarySort == null) {
                            secondarySort = IPlanItem.PRIORITY.getId();
                        }
                        newSortMode.setParameter("secondary-selection", secondarySort);
                        fViewEntryComparator = new NewRankingPlanItemSorter(newSortMode);
                    } else {
                        fViewEntryComparator = new RankingPlanItemSorter(sortMode);
                    }
                } else if (sortMode.getImplementationName() == "com.ibm.team.apt.shared.ui.internal.sorting.NewRankingPlanItemSorter") {
                    fViewEntryComparator = new NewRankingPlanItemSorter(sortMode);
                } else if (sortMode.getImplementationName() == "com.ibm.team.apt.shared.ui.internal.sortmode.GenericPlanItemSorter") {
                   fViewEntryComparator = GenericPlanItemSorter.createFromConfiguration(sortMode);
                } else if (sortMode.getImplementationName() == "com.ibm.team.apt.shared.ui.internal.sortmode.CustomPersistedSorter") {
                   fViewEntryComparator = new CustomSorter(sortMode, this.getPlanMode().getId());
                } else {
                    fMissingSorter = NLS.bind("Sort by: ${0}", sortMode.getLabel()); //$NON-NLS-1$
                }
                // RankingCell receives the configured sort mode, not the derived one, whenever a
                // build is attempted.
                RankingCell.setSortMode(sortMode);
            }
        }
        return fViewEntryComparator;
    }
    
    /**
     * Creates a sort mode item with a generated UUID as id and label; the caller sets its
     * parameters.
     */
    private ISortModeDescription createExplicitSortModeDescription() {
        PlanningItemStore itemStore = PlanningClient2.getInstance().getItemStore();
        ISortModeDescription newSortMode = (ISortModeDescription) itemStore.newItem(ItemType.SortModeDesc);
        ConfigurationDTO data = new ConfigurationDTO();
        data.id = PseudoRandomUUID.generate().getUuidValue();
        data.label = data.id;
        data.implementation = "com.ibm.team.apt.shared.ui.internal.sorting.NewRankingPlanItemSorter";
        itemStore.updateItem(newSortMode, data);
        return newSortMode;
    }
    
    /**
     * Two caches are kept: fViewEntryFilters built from filter elements, and
     * fBoardConfigurationFilters, which holds those plus a board state filter. The second one is
     * returned. The quick query definition is used only while rebuilding.
     */
    public IViewEntryFilter[] getViewEntryFilters(QuickQueryDefinition quickQueryDefinition) {
        if (fViewEntryFilters == null || fBoardConfigurationFilters == null) {
            IConfigurationElement viewMode = (IConfigurationElement) getConfigurationElement(IViewModeDescription.class);
            if (fViewEntryFilters == null) {
                fViewEntryFilters = JSArrays.<IViewEntryFilter>create();
                // Filters are matched by id first, then by implementation name; the first match
                // wins.
                for (IConfigurationElement filter : (IConfigurationElement[]) getConfigurationElements(IFilterDescription.class)) {
                    if (filter.getId() == "com.ibm.team.apt.filter.notChanged") {
                        JSArrays.push(fViewEntryFilters, new NotChangedFilter(filter));
                    } else if (filter.getId() == "com.ibm.team.apt.filter.resolved") {
                        JSArrays.push(fViewEntryFilters, new ResolvedFilter(filter));
                    } else if (filter.getId() == "com.ibm.team.apt.filter.estimated") {
                        JSArrays.push(fViewEntryFilters, new NoEstimateFilter(filter));
                    } else if (filter.getId() == "com.ibm.team.apt.filter.archivedGroups") {
                        JSArrays.push(fViewEntryFilters, new ArchivedGroupsFilter(filter));
                    } else if (filter.getId() == "com.ibm.team.apt.filter.emptyGroups") {
                        // A view mode other than tree gets the board empty-groups filter; a tree
                        // view or no view mode gets the tree variant.
                        if (viewMode != null && viewMode.getImplementationName() != "com.ibm.team.apt.shared.ui.internal.structure.TreeViewMode") {
                            JSArrays.push(fViewEntryFilters, new ScrumBoardEmptyGroupsFilter(filter));
                        } else {
                            JSArrays.push(fViewEntryFilters, new TreeViewEmptyGroupsFilter(filter));
                        }
                    } else if (filter.getId() == "com.ibm.team.apt.filter.topLevelTypes") {
                        JSArrays.push(fViewEntryFilters, new TopLevelTypeFilter(filter));
                    } else if (filter.getId() == "com.ibm.team.apt.filter.planItems") {
                        // The plan items filter uses the same filter class as the top-level types
                        // filter.
                        JSArrays.push(fViewEntryFilters, new TopLevelTypeFilter(filter));
                    } else if (filter.getId() == "com.ibm.team.apt.filter.subTeams") {
                        JSArrays.push(fViewEntryFilters, new SubTeamFilter(filter));
                    } else if (filter.getId() == "com.ibm.team.apt.filter.subIterations" || filter.getId() == "com.ibm.team.apt.filter.planned") {
                        JSArrays.push(fViewEntryFilters, new SubIterationFilter(filter));
                    } else if (filter.getId() == "com.ibm.team.apt.filter.assigned") {
                        JSArrays.push(fViewEntryFilters, new NonNullValueFilter(filter));
                    } else if (filter.getImplementationName() == "com.ibm.team.apt.shared.ui.internal.filter.QuickQueryFilter") {
                        JSArrays.push(fViewEntryFilters, new QuickQueryFilter(filter, quickQueryDefinition));
                    } else if (filter.getImplementationName() == "com.ibm.team.apt.shared.ui.internal.filter.CustomQuickQueryFilter") {
                      JSArrays.push(fViewEntryFilters, new CustomQuickQueryFilter(filter, quickQueryDefinition));
                    } else if (filter.getImplementationName() == "com.ibm.team.apt.shared.ui.internal.filter.WorkItemTypeFilter") {
                        JSArrays.push(fViewEntryFilters, new WorkItemTypeFilter(filter));
                    } else if (filter.getImplementationName() == "com.ibm.team.apt.shared.ui.internal.filter.OwnedByMeFilter") {
                        JSArrays.push(fViewEntryFilters, new OwnedByMeFilter(filter));
                    } else if (filter.getImplementationName() == "com.ibm.team.apt.shared.ui.internal.filter.OwnedByOthersFilter") {
                        JSArrays.push(fViewEntryFilters, new OwnedByOthersFilter(filter));
                    }
                    else {
                        // Created lazily; a filter change resets it to null so stale messages
                        // vanish.
                        if (fMissingFilter == null) {
                            fMissingFilter = new JSArray<String>();
                        }
                        fMissingFilter.push(NLS.bind("Filter: ${0}", filter.getLabel())); //$NON-NLS-1$
                    }
                }
            }
            // Rebuilt even when fViewEntryFilters is cached, since any configuration change clears
            // only this array. It starts as a new array holding the same filters.
            if (fBoardConfigurationFilters == null) {
                fBoardConfigurationFilters = JSArrays.<IViewEntryFilter>create();
            	JSArrays.pushArray(fBoardConfigurationFilters, fViewEntryFilters);
            	// Add a state and state group filter for the board columns.
            	String viewModeName = (viewMode == null) ? null : viewMode.getImplementationName();
            	if(viewModeName == "com.ibm.team.apt.shared.ui.internal.viewmodes.KanbanViewMode") {
            		JSArrays.push(fBoardConfigurationFilters, new KanbanBoardStateAndStateGroupFilter(viewMode, this));
            	} else if(viewModeName == "com.ibm.team.apt.shared.ui.internal.structure.TaskboardViewMode") {
            		JSArrays.push(fBoardConfigurationFilters, new TaskboardStateAndStateGroupFilter(viewMode, this));
            	}
            }
            
        }
        return fBoardConfigurationFilters;
    }
    

    public QuickQueryColorizer[] getColorizers(QuickQueryDefinition quickQueryDefinition) {
        // Only enabled rules with label, expression and color become colorizers. Expressions that
        // fail to parse are logged and skipped, and each rule gets its own parser.
        if (fViewEntryColorizers == null) {
            fViewEntryColorizers = JSArrays.<QuickQueryColorizer>create();
            for (IColorizeDescription colorizeDesc : getConfigurationElements(IColorizeDescription.class)) {
                if (colorizeDesc.isEnabled()) {
                    String label = colorizeDesc.getLabel();
                    int priority = colorizeDesc.getPriority();
                    String expression = colorizeDesc.getExpression();
                    String color = colorizeDesc.getColor();
                    if (label != null && expression != null && color != null) {
                        QuickQueryParser parser = new QuickQueryParser(quickQueryDefinition);
                        IQuickQueryCondition condition = parser.getExpression(expression);
                        if (condition != null) {
                            JSArrays.push(fViewEntryColorizers, new QuickQueryColorizer(condition, label, color, priority));
                        } else {
                            Console.log("Unable to parse expression '%s' of colorize rule '%s'", expression, label); 
                        }
                    }
                }
            }
        }
        return fViewEntryColorizers;
    }

    /**
     * @return the configuration object describing any bars to display for the view entries
     */
    public BarConfigurationPublisher getBarConfiguration() {
        // With no Bars element configured, the publisher is built for Bars.None.
        if (fBarConfiguration == null) {
            Bars bars = getConfigurationElement(Bars.class);
            fBarConfiguration = new BarConfigurationPublisher(bars != null ? bars : Bars.None);
        }
        return fBarConfiguration;
    }
    
    /**
     * Creates a new shared plan mode item with a fresh UUID id and the label "Copy of" plus this
     * mode's label. Elements are copied through copyConfigurationElements, and dirtiness follows
     * the new item's isNew.
     */
    public ResolvedPlanMode duplicate() {
        PlanningItemStore itemStore = PlanningClient2.getInstance().getItemStore();
        ISharedPlanMode planMode = (ISharedPlanMode) itemStore.newItem(ItemType.SharedPlanModeDesc);
        SharedPlanModeDTO updates = new SharedPlanModeDTO();
        updates.label =NLS.bind("Copy of ${0}", this.getLabel());        //$NON-NLS-1$
        updates.id = PseudoRandomUUID.generate().getUuidValue();
        planMode = (ISharedPlanMode) itemStore.updateItem(planMode, updates);
        return new ResolvedPlanMode(planMode, copyConfigurationElements(getAllConfigurationElements()));
    }
    
    /**
     * Each element goes through newInstance and then gets its parameters copied. For elements that
     * newInstance returns unchanged, source and target are the same object.
     */
    private Object[] copyConfigurationElements(Object[] elements) {
        JSArray<Object> array = JSArray.create(); 
        for (Object element : elements) {
            Object newInstance = newInstance(element);
            copyParameters(element,newInstance);
            array.push(newInstance);
        }
        return array.toArray();
    }
    
    /**
     * Only configuration elements carry parameters; each key and value is set on the target with
     * setParameter.
     */
    private void copyParameters(Object from, Object to) {
        if (from instanceof IConfigurationElement) {
            for(IParameter parameter : ((IConfigurationElement)from).getParameters()) {
                ((IConfigurationElement)to).setParameter(parameter.getKey(), parameter.getValue());
            }
        }
    }
}
