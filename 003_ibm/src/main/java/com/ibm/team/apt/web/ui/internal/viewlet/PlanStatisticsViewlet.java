/*
 * Charts a chosen plan's items on a dashboard, grouped by a chosen group mode. The settings
 * callbacks (settingChanging, getPreferenceOptions) track the plan and group mode the user is
 * editing, and fetch the project area's group modes asynchronously. refresh and settingsChanged
 * read the applied preferences into handles and call loadData. loadData requests the plan model,
 * the plan record and the group mode description through futures. Once plan handle, group mode
 * handle, plan model and group mode are all set, Await.condition runs showReport, which builds a
 * group provider and feeds the model through a ViewModel into the ChartViewer. Every failure is
 * routed by name to onError.
 */
package com.ibm.team.apt.web.ui.internal.viewlet;

import com.ibm.jdojo.base.dojo;
import com.ibm.jdojo.dashboard.web.ui.Viewlet;
import com.ibm.jdojo.dom.HTMLElement;
import com.ibm.jdojo.dom.HTMLInputElement;
import com.ibm.jdojo.dom.Window;
import com.ibm.jdojo.dom.events.IEventHandler;
import com.ibm.jdojo.dom.events.MouseEvent;
import com.ibm.jdojo.dom.events.MouseEventType;
import com.ibm.jdojo.jazz.ui.MessageBox;
import com.ibm.jdojo.lang.DojoObject;
import com.ibm.jdojo.lang.JSError;
import com.ibm.jdojo.lang.JavaScriptException;
import com.ibm.jdojo.lang.annotations.InitializeInPrototype;
import com.ibm.jdojo.lang.reflection.Functions;
import com.ibm.jdojo.lang.reflection.Properties;
import com.ibm.jdojo.lang.reflection.Types;
import com.ibm.jdojo.lang.reflection.Undefined;
import com.ibm.jdojo.util.JSArray;
import com.ibm.jdojo.util.JSArrays;
import com.ibm.jdojo.util.JSStrings;
import com.ibm.team.apt.api.client.IPlanElement;
import com.ibm.team.apt.api.client.IPlanItem;
import com.ibm.team.apt.api.client.IPlanModel;
import com.ibm.team.apt.api.client.IPlanningAttributeIdentifier;
import com.ibm.team.apt.api.client.IResolvedPlan;
import com.ibm.team.apt.api.client.internal.IFuture;
import com.ibm.team.apt.api.client.internal.PlanningAttributeIdentifierImpl;
import com.ibm.team.apt.api.client.util.Flag;
import com.ibm.team.apt.api.common.IUIItem;
import com.ibm.team.apt.api.common.IUIItemHandle;
import com.ibm.team.apt.api.common.ItemType;
import com.ibm.team.apt.api.common.UIItemHandle;
import com.ibm.team.apt.api.common.internal.CombinedIdentifier;
import com.ibm.team.apt.api.common.planning.IConfigurationElement;
import com.ibm.team.apt.api.common.planning.IGroupModeDescription;
import com.ibm.team.apt.api.common.planning.IPlanRecord;
import com.ibm.team.apt.api.common.process.IProjectArea;
import com.ibm.team.apt.api.ui.essentials.IPlanModelContext;
import com.ibm.team.apt.api.ui.structure.IGroupProvider;
import com.ibm.team.apt.shared.client.internal.util.Future;
import com.ibm.team.apt.shared.ui.internal.quickqueries.QuickQueryDefinition;
import com.ibm.team.apt.shared.ui.internal.structure.CategoryGroupProvider2;
import com.ibm.team.apt.shared.ui.internal.structure.IterationHierarchyAttributeGroupProvider;
import com.ibm.team.apt.shared.ui.internal.structure.PrimaryTagGroupProvider;
import com.ibm.team.apt.shared.ui.internal.structure.ProcessAreaGroupProvider;
import com.ibm.team.apt.shared.ui.internal.structure.QuickQueryGroupProvider;
import com.ibm.team.apt.shared.ui.internal.structure.UIItemAttributeGroupProvider;
import com.ibm.team.apt.shared.ui.internal.viewmodes.ListViewMode;
import com.ibm.team.apt.web.client.PlanModelManager;
import com.ibm.team.apt.web.client.PlanningAdvancedProperties;
import com.ibm.team.apt.web.client.PlanningClient2;
import com.ibm.team.apt.web.client.PlanningItemStore;
import com.ibm.team.apt.web.client.internal.items.planning.ColorizeDescription;
import com.ibm.team.apt.web.client.internal.util.Location;
import com.ibm.team.apt.web.ui.internal.Await;
import com.ibm.team.rtc.foundation.web.ui.model.ViewModel;
import com.ibm.team.workitem.web.client.internal.rest.ItemNotFoundException;
import com.ibm.team.workitem.web.client.internal.rest.TeamOperationCanceledException;
import com.ibm.team.workitem.web.client.internal.rest.TeamRepositoryException;

public class PlanStatisticsViewlet extends Viewlet {

	/**
	 * Gives QuickQueryDefinition access to the viewlet's plan model. It reads the outer field on
	 * each call, so it sees a model that was replaced after this context was created.
	 */
	private static class PlanModelContext extends DojoObject implements IPlanModelContext {
		
		private final PlanStatisticsViewlet fOuter;

		private PlanModelContext(PlanStatisticsViewlet outer) {
			super();
			this.fOuter = outer;
		}

		public IPlanModel getPlanModel() {
			return this.fOuter.fPlanModel;
		}
		
	}
	
	/**
	 * Built during field initialization with this viewlet as its outer reference; only
	 * createQuickQueryGroupProvider uses it.
	 */
	private IPlanModelContext fPlanModelContext = new PlanModelContext(this);
	
	/* Instance Configuration
	 *****************************************************************/
	private IUIItemHandle<IProjectArea> fProjectArea;
	
	
	/* Setting and Preferences
	 *****************************************************************/
	private PlanningItemStore fItemStore;
	private IUIItemHandle<IPlanRecord> fPlanHandle;
	/**
	 * The plan picked in the open settings dialog but not yet applied; getPlanHandleInSettings
	 * prefers it over fPlanHandle.
	 */
	private IUIItemHandle<IPlanRecord> fPlanHandleInSettings;
	private IPlanModel fPlanModel;
	private PlanModelManager fPlanModelManager;
	/**
	 * Added in loadData after the first model arrives, and removed in destroy and settingsChanged,
	 * both times keyed by fPlanHandle. It must be removed under the same handle it was added with.
	 */
	private PlanModelManager.IPlanModelRefreshListener fOnRefreshedPlanModel;
	
	/**
	 * Deserialized ColorizeDescription entries; they are read only when the quick query group mode
	 * builds its provider.
	 */
	private JSArray<Object> fColorFilters; 

	private ViewModel fViewModel;
	private ChartViewer fViewer;
	/**
	 * Cached group mode options for the settings dialog; set to null when the scope or plan
	 * changes, so the next getPreferenceOptions call fetches them again.
	 */
	private Viewlet.PreferenceOptions fGroupModeOptions;
	/**
	 * True while the group mode collection request is in flight, so repeated getPreferenceOptions
	 * calls return null instead of sending another request.
	 */
	private boolean fResolvingGroupModes = false;
	private IUIItemHandle<IGroupModeDescription> fGroupModeHandle;
	private IGroupModeDescription fGroupMode;
	private IUIItemHandle<IGroupModeDescription> fGroupModeHandleInSettings;
	
	
	/* UI connections
	 *****************************************************************/
	private HTMLElement ftMessageArea;
	private HTMLElement ftContentArea;
	private HTMLElement ftLoading;
	private PlanChooserWidget fPlanChooserWidget = new PlanChooserWidget();
	private ColorFiltersSettingsWidget fColorFiltersChooserWidget = new ColorFiltersSettingsWidget();
	/**
	 * Set when the plan or group mode is missing or the plan cannot be found; while set,
	 * getPreferenceOptions offers only a "Select a Plan" placeholder.
	 */
	private boolean fViewletIsMisconfigured = false;
	
	/**
	 * Template path resolved relative to the com.ibm.team.apt.web.ui module.
	 */
	@InitializeInPrototype public String templatePath = dojo.moduleUrl("com.ibm.team.apt.web.ui", "internal/viewlet/templates/PlanStatisticsViewlet.html" );
	
	public PlanStatisticsViewlet(Viewlet.ViewletParameters args) {
		super(args);
		// The item store and plan model manager come from the shared PlanningClient2 instance.
		fItemStore = PlanningClient2.getInstance().getItemStore();
		fPlanModelManager = PlanningClient2.getInstance().getPlanModelManager();
		
		// fProjectArea stays null without a scope item; getPreferenceOptions calls
		// fProjectArea.getItemId(), so a scope must be set before group modes are requested.
		if (getScopeItem() != null) {
			fProjectArea = this.getProjectHandle(getScopeItem().itemId);
		}
		
		// Returning true keeps the listener registered. On each model refresh it stores the new
		// model, sets the secondary title to the plan label and redraws the report.
		fOnRefreshedPlanModel = new PlanModelManager.IPlanModelRefreshListener() {
			public boolean onPlanModel(IPlanModel oldPlanModel, IPlanModel newPlanModel) {
				(PlanStatisticsViewlet.this).fPlanModel = newPlanModel;
				(PlanStatisticsViewlet.this).getSite().setSecondaryTitle(newPlanModel.getAdapter(IResolvedPlan.class).getPlanRecord().getLabel());
				(PlanStatisticsViewlet.this).showReport();
				// Listener should stay in place
				return true;
			}
		};
	}
	
	public void postCreate() {
		// Loading state shown here is cleared by showReport's initialization callback, by onError,
		// or by the misconfiguration paths.
		this.ftLoading.innerHTML = "Loading...";
		this.getSite().setLoading(true);
		
		ChartViewerParameters params = new ChartViewerParameters();
		params.viewlet(this);
		// The viewer is created once, with this viewlet passed as a parameter; setReportVisibility
		// later attaches or detaches its node.
		this.fViewer = new ChartViewer(params);
		this.ftContentArea.appendChild(this.fViewer.domNode);
	}
	
	public Object getPreferenceProvider(String preferenceId) {
		// Plan and color filters use custom widgets. Every other id returns null, and the group
		// mode list comes from getPreferenceOptions instead.
		if (Preferences.Plan.fqn()==preferenceId ) {
			return this.fPlanChooserWidget;
		}
		if (Preferences.ColorFilters.fqn()==preferenceId ) {
			return this.fColorFiltersChooserWidget;
		}
		return null;
	}

	
	public void refresh() {
		this.fPlanHandle = UIItemHandle.fromHandle(this.getPreference(Preferences.Plan.fqn()));
		this.fGroupModeHandle = UIItemHandle.fromHandle(this.getPreference(Preferences.GroupMode.fqn()));
		this.fColorFilters = ColorFiltersSettingsWidget.deserializeColorFilters(this.getPreference(Preferences.ColorFilters.fqn()));
		// If a handle is missing, loadData already shows a misconfiguration message; the else
		// branch below then replaces it with the "must select a plan" text. The link in either
		// message opens the settings through setMessage.
		this.loadData();
		if (this.fPlanHandle!=null && this.fGroupModeHandle!=null) {
			this.setMessageVisibility(false);
			this.setReportVisibility(true);
		} else {
			this.setMessage("You must select a plan in the widget <a href=\"#\">settings</a>.");
			this.setMessageVisibility(true);
			this.setLoadingVisibility(false);
		}
	}

	@Override
	public void destroy() {
		// Only a loaded model holds a listener. The listener is removed before the model is
		// disposed.
		if (fPlanModel != null) {
			fPlanModelManager.removeRefreshListener(fPlanHandle, fOnRefreshedPlanModel);
			fPlanModelManager.dispose(fPlanModel);
		}
		super.destroy();
	}
	
	/*=================================================================
	 *                 Preference settings and options
	 *=================================================================*/
	
	public String[] settingChanging(String settingId, ViewletSettings workingCopy) {
		// Each returned array names the preferences that depend on the changed setting. A scope
		// change clears plan and group mode, because both belong to the old project area, and
		// points fProjectArea at the new one.
		if (SETTING_SCOPE_ITEM==settingId) {
			workingCopy.preferences.put(Preferences.Plan.fqn(), Undefined.VALUE());
			workingCopy.preferences.put(Preferences.GroupMode.fqn(), Undefined.VALUE());
			this.fGroupModeOptions = null;
			
			this.fProjectArea = this.getProjectHandle(workingCopy.scopeItemId);
			return new String [] {Preferences.Plan.fqn(), Preferences.GroupMode.fqn()};
		}
		// A new plan invalidates the cached group mode options and clears the misconfiguration
		// flag, so the options are fetched again.
		if (Preferences.Plan.fqn()==settingId) {
			this.fGroupModeOptions = null;
			this.fViewletIsMisconfigured = false;
			this.fPlanHandleInSettings = UIItemHandle.fromHandle((String) workingCopy.preferences.get(Preferences.Plan.fqn()));
			return new String [] {Preferences.GroupMode.fqn()};
		} 
		if ( Preferences.GroupMode.fqn() == settingId) {
			this.fGroupModeHandleInSettings = UIItemHandle.fromHandle((String) workingCopy.preferences.get(Preferences.GroupMode.fqn()));
			this.updateColorFiltersLabel();
		}
		return new String[] {};
	}
	
	public IPreferenceOptions getPreferenceOptions(String preferenceId, ViewletSettings currentSettings) {
		// Possible outcomes: misconfigured gives a placeholder with an empty value; no plan sets
		// the flag and returns null; cached and idle gives the cache; in flight gives null;
		// otherwise a request starts and null is returned until the callback fills
		// fGroupModeOptions.
		if (Preferences.GroupMode.fqn()==preferenceId) {
			if (this.fViewletIsMisconfigured) {
				this.fResolvingGroupModes = false;
				JSArray<Option> options = new JSArray<Viewlet.Option>();
				options.push(new Viewlet.Option("Select a Plan", ""));
				return new Viewlet.PreferenceOptions(options.toArray());
			}
			PlanStatisticsViewlet viewlet = this;
			IUIItemHandle<IPlanRecord> planHandle = UIItemHandle.<IPlanRecord>fromHandle((String) currentSettings.preferences.get(Preferences.Plan.fqn()));
			if ( planHandle == null) {
				this.fViewletIsMisconfigured = true;
				return null;
			}
			
			
			if (!this.fResolvingGroupModes && this.fGroupModeOptions != null) {
				this.updateColorFiltersLabel();
				return this.fGroupModeOptions;
			}
			if (this.fResolvingGroupModes) {
				return null;
			}
			this.fResolvingGroupModes = true;
	
			IFuture.IResultCallback<IConfigurationElement[]> callback = new IFuture.IResultCallback<IConfigurationElement[]>() {
				public void call(IConfigurationElement[] result) {
					JSArray<Option> options = new JSArray<Viewlet.Option>();
					
					// Unsupported modes are skipped. The first supported one becomes the dialog's
					// default when neither a pending nor an applied handle exists. For example,
					// [none, owner, team] gives options [owner, team] and owner as the default.
					for(IGroupModeDescription groupMode : (IGroupModeDescription[])result) {
						if (isGroupModeSupported(groupMode)) {
							String value = UIItemHandle.itemHandleFor(groupMode).getHandleValue(); 
							Option option = new Option(groupMode.getLabel(), value);
							options.push(option);
							if (PlanStatisticsViewlet.this.fGroupModeHandleInSettings==null && PlanStatisticsViewlet.this.fGroupModeHandle==null) {
								PlanStatisticsViewlet.this.fGroupModeHandleInSettings = UIItemHandle.<IGroupModeDescription>fromHandle(value);
							}
							
							// Runs once per supported mode, and each call sends its own withItem
							// request for the pending group mode.
							updateColorFiltersLabel();
						}
					}
		
					PlanStatisticsViewlet.this.fGroupModeOptions = new PreferenceOptions(options.toArray());
					// Clearing the flag after filling the cache lets the next getPreferenceOptions
					// call return the cached options.
					PlanStatisticsViewlet.this.fResolvingGroupModes = false;
					
				}
			};
			// onError is looked up by name as a function reference, so asynchronous failures reach
			// this private method.
			IFuture.IResultCallback<Object> errCallback = (IFuture.IResultCallback<Object>) Functions.getFunction(viewlet, "onError");
			IFuture<IConfigurationElement[],Object> onItems = Future.newInstance(callback,errCallback, null);
		
			IUIItemHandle[] handles = JSArrays.create();
			// The collection handle combines the project area id with the GroupModeDesc ordinal,
			// to address that area's group mode descriptions.
			JSArrays.push(handles, UIItemHandle.itemHandleFrom(ItemType.ItemCollection, CombinedIdentifier.of(new Object[]{this.fProjectArea.getItemId(),Integer.valueOf(ItemType.GroupModeDesc.ordinal())})));
			this.fItemStore.withItemCollections(handles, onItems);
		}
		
		return null;
	}
	
	
	@Override
	public Object getTitleHyperlinkURL() {
		// Until a model is loaded the default link is used; afterwards the link is the plan
		// record's item URI.
		if (this.fPlanModel==null) {
			return super.getTitleHyperlinkURL();
		}
		return Location.getItemURI(this.fPlanModel.getAdapter(IResolvedPlan.class).getPlanRecord());
	}


	/**
	 * Refresh the content of a viewlet due to a change in one of it's settings values
	 * 
	 * @param oldSettings The old settings values.
	 * @param newSettings The new settings values
	 */
	public void settingsChanged(ViewletSettings oldSettings, ViewletSettings newSettings) {
		IUIItemHandle<IPlanRecord> planHandle = UIItemHandle.<IPlanRecord>fromHandle((String) newSettings.preferences.get(Preferences.Plan.fqn()));
		// The old listener must be removed while fPlanHandle still holds the old handle, so this
		// runs before the reassignment. Setting the model to null makes loadData load a model for
		// the new plan.
		if (!areEqual(planHandle, this.fPlanHandle)) {
			if (this.fPlanModel != null ) {
				this.fPlanModelManager.removeRefreshListener(this.fPlanHandle, fOnRefreshedPlanModel);
				this.fPlanModelManager.dispose(this.fPlanModel);
				this.fPlanModel = null;
			}
		}
		this.fPlanHandle = planHandle; 
		IUIItemHandle<IGroupModeDescription> groupModeHandle = UIItemHandle.<IGroupModeDescription>fromHandle((String) newSettings.preferences.get(Preferences.GroupMode.fqn()));
		// Clearing fGroupMode makes fCondition wait for the new description before showReport
		// runs.
		if (!areEqual(groupModeHandle, this.fGroupModeHandle)) {
			this.fGroupMode = null;
		}
		this.fGroupModeHandle = groupModeHandle;
		// Unlike refresh, this reads the preferences from the new settings object rather than
		// through getPreference.
		this.fColorFilters = ColorFiltersSettingsWidget.deserializeColorFilters((String) newSettings.preferences.get(Preferences.ColorFilters.fqn()));
		this.loadData();
	}

	
	/**
	 * True for the same reference, for both null, or for equal handle values; false when only one
	 * side is null. Two handles built separately from one string compare equal through
	 * getHandleValue.
	 */
	private static boolean areEqual(IUIItemHandle<? extends IUIItem> a, IUIItemHandle<? extends IUIItem> b) {
		if (a==b) return true;
		if (a==null||b==null) return false;
		if (a.getHandleValue()==b.getHandleValue()) return true;
		return false;
	}
	
	/**
	 * Sends up to three requests in parallel. Only the group mode callback triggers showReport,
	 * and it does so through Await.condition, so the plan model may arrive before or after it.
	 */
	private void loadData() {
		if(this.fPlanHandle==null || this.fGroupModeHandle==null ){
			this.setReportVisibility(false);
			this.setMessage("There seems to be a misconfiguration on the widget <a href=\"#\">settings</a>, please check.");
			this.setMessageVisibility(true);
			this.setLoadingVisibility(false);
			this.fViewletIsMisconfigured = true;
			return;
		} 
		this.fViewletIsMisconfigured = false;
		final PlanStatisticsViewlet viewlet = this;
		// An existing model is reused, so a change of group mode alone does not reload the plan.
		if (this.fPlanModel == null ) {
			Future<IPlanModel, Object> future = 
				new Future<IPlanModel, Object>();
			future.setErrCallback((IFuture.IResultCallback<Object>) Functions.getFunction(this, "onError"));
			future.setCallback(new IFuture.IResultCallback<IPlanModel>() {
				public void call(IPlanModel planModel) {
					(PlanStatisticsViewlet.this).fPlanModel = planModel;
					(PlanStatisticsViewlet.this).fPlanModelManager.addRefreshListener(fPlanHandle, fOnRefreshedPlanModel);
					(PlanStatisticsViewlet.this).getSite().setSecondaryTitle(planModel.getAdapter(IResolvedPlan.class).getPlanRecord().getLabel());
				}
			});
			fPlanModelManager.load(this.fPlanHandle, null, future);
		}
		Future<IPlanRecord, Object> future = 
			new Future<IPlanRecord, Object>();
		future.setErrCallback((IFuture.IResultCallback<Object>) Functions.getFunction(this, "onError"));
		future.setCallback(new IFuture.IResultCallback<IPlanRecord>() {
			public void call(IPlanRecord planRecord) {
				(PlanStatisticsViewlet.this).getSite().setTitle(planRecord.getLabel(), false);
			}});
		
		// The plan record request only sets the main title to the plan's label. It passes
		// Flag.Refresh, whereas the group mode request below passes no flags.
		this.fItemStore.withItem(this.fPlanHandle, future, new Flag[] {Flag.Refresh});

		IFuture.IResultCallback<IGroupModeDescription> onRecord = new IFuture.IResultCallback<IGroupModeDescription>() {
			@Override
			public void call(IGroupModeDescription pGroupMode) {
				viewlet.fGroupMode = pGroupMode;
				// Replaces the secondary title with the group mode label, for example " Statistics
				// (Owner)".
				viewlet.getSite().setSecondaryTitle(" Statistics (" + viewlet.fGroupMode.getLabel() + ")");
				// The wait is keyed by the class name. showReport runs once fCondition holds.
				Await.condition(fCondition, Types.getName(PlanStatisticsViewlet.class), (Window.IDeferredRunnable) Functions.getFunction(viewlet,"showReport"));
			}
		};
		IFuture.IResultCallback<Object> errCallback = (IFuture.IResultCallback<Object>) Functions.getFunction(viewlet, "onError");
		IFuture<IGroupModeDescription, Object> onRecord1 = Future.newInstance(onRecord, errCallback, null); 
		this.fItemStore.withItem(this.fGroupModeHandle, onRecord1, new Flag[0]);
		
	}
	
	private IUIItemHandle<IProjectArea> getProjectHandle(String itemId) {
		return UIItemHandle.<IProjectArea>itemHandleFrom(ItemType.ProjectArea, itemId);
	}
	
	/**
	 * Hides loading and the report, then shows either a fixed message or a detailed error box in
	 * the message area.
	 */
	private void onError(Object error) {
		this.setLoadingVisibility(false);
		this.getSite().setLoading(false);
		this.setReportVisibility(false);
		this.setMessageVisibility(true);
		if (error instanceof ItemNotFoundException) {
			// Setting the flag limits the group mode options to the placeholder until the plan
			// setting changes, which clears it.
			this.fViewletIsMisconfigured = true;
			this.showMessage("The selected plan is deleted or not accessible. Select a different plan in the widget settings.", null);
		} else {		
			this.createErrorMessage(error);
		}
	}
	
	private void setMessageVisibility(boolean visible) {
		dojo.style(this.ftMessageArea, "display", visible ? "block" : "none");		
	}
	private void setLoadingVisibility(boolean visible) {
		dojo.style(this.ftLoading, "display", visible ? "block" : "none");		
	}
	
	private void setReportVisibility(boolean visible) {
		if (visible) {
			// Checks parentNode so repeated calls neither append the viewer twice nor remove a
			// node that is not attached.
			if (this.fViewer != null && this.fViewer.domNode.parentNode != this.ftContentArea) {
				this.ftContentArea.appendChild(this.fViewer.domNode);
			}
		}
		else {
			if (this.fViewer != null && this.fViewer.domNode.parentNode == this.ftContentArea) {
				this.ftContentArea.removeChild(this.fViewer.domNode);
			}
		}
	}
	
	private void setExceededGroupsMessage() {
		// Checked after the view model receives its input, when the viewer knows whether groups
		// were cut off.
		if (this.fViewer != null && this.fViewer.isExceededMaxNumberOfGroups()) {
			setMessage("Some groups are not being shown because the maximum number of groups for this chart was exceeded. Excluding empty groups, if any, will allow you to see additional non-empty groups, if any."); 
			setMessageVisibility(true);
		}
	}
	
	private void setMessage(String message) {
		// Replacing innerHTML recreates the anchors, so each call attaches click handlers only to
		// the new message's links.
		this.ftMessageArea.innerHTML = message;
		dojo.query("a", this.ftMessageArea).forEach(new dojo.Iterator<HTMLElement>() {

			public void apply(HTMLElement element, int index, HTMLElement[] array) {
				dojo.connect(element, MouseEventType.CLICK, new IEventHandler<MouseEvent>() {

					public void handle(MouseEvent event) {
						if ( event != null ) {
							// preventDefault keeps the "#" link from navigating; the click opens
							// or closes the settings instead.
							event.preventDefault();
						}
						PlanStatisticsViewlet.this.getSite().toggleSettings();
					}
				});
			}

		});
	}
	
	
	private final Await.ICondition fCondition = new Await.ICondition() {
		public boolean evaluate() {
			// All four values must be non-null before showReport can render.
			if (fPlanHandle==null || fGroupModeHandle==null || fPlanModel==null || fGroupMode==null) return false;
			return true;
		}
	};
	
	/* Report Set up
	 *****************************************************************/
	/*
	 * Show the report.
	 * The report is shown when four properties are available:
	 * <ul>
	 * 	<li>{@link #fPlanHandle Plan item handle}</li>
	 *  <li>{@link #fGroupModeHandle GroupMode item handle}</li>
	 *  <li>{@link #fPlanModel PlanModel}</li>
	 *  <li>{@link #fGroupMode Loaded GroupMode Description}</li>
	 * </ul>
	 */
	private void showReport() {
		this.setMessageVisibility(false);
		this.setReportVisibility(true);
		PlanStatisticsViewlet viewlet = this;
		
		// A null provider means the group mode cannot be charted, and the else branch reports
		// that.
		IGroupProvider groupProvider = this.getGroupProvider();
		
		boolean fetchInplacedChildrenOnDemand = PlanningAdvancedProperties.getFetchingInplacedChildrenOnDemandPropertyWithViewCheck(this.fPlanModel.getIdentifier());

		final ListViewMode viewModelTransformer = new ListViewMode(
				PlanningClient2.getInstance(), 
				null,
				groupProvider,
				null,
				fetchInplacedChildrenOnDemand);
		
		if ( groupProvider != null) {
			IFuture<Void, Object> onPlanModelInit = new Future<Void, Object>();
			onPlanModelInit.setErrCallback((IFuture.IResultCallback<Object>) Functions.getFunction(viewlet, "onError"));
			// When initialization completes, the previous view model's input is reset to null
			// before a new ViewModel is wired to the viewer, the transformer and the current plan
			// model.
			onPlanModelInit.setCallback(new IFuture.IResultCallback<Void>() {
				public void call(Void result) {
					if (PlanStatisticsViewlet.this.fViewModel != null) {
						PlanStatisticsViewlet.this.fViewModel.setInput(null);
					}
					PlanStatisticsViewlet.this.fViewModel = new ViewModel();
					PlanStatisticsViewlet.this.fViewModel.setViewer(PlanStatisticsViewlet.this.fViewer);
					PlanStatisticsViewlet.this.fViewModel.setModelTransformer(viewModelTransformer);
					PlanStatisticsViewlet.this.fViewModel.setInput(PlanStatisticsViewlet.this.fPlanModel);
					PlanStatisticsViewlet.this.setLoadingVisibility(false);
					PlanStatisticsViewlet.this.getSite().setLoading(false);
					PlanStatisticsViewlet.this.setExceededGroupsMessage();
				}
			});
		
			// The initialize call receives the model itself first, followed by all of its plan
			// elements.
			IPlanElement[] planElements = new IPlanElement[0];
			JSArrays.push(planElements, this.fPlanModel);
			JSArrays.pushArray(planElements, this.fPlanModel.getAllPlanElements());
		
			// Initialization loads the attributes the list view mode depends on, before any
			// rendering happens.
			this.fPlanModel.initialize( viewModelTransformer.getDependentAttributes(), 
				planElements, onPlanModelInit, new Flag[0]);
		} else {
			this.setReportVisibility(false);
			this.setMessage("The selected group mode cannot be charted. Select a different group mode in the widget <a href=\"#\">settings</a>.");
			this.setMessageVisibility(true);
			this.setLoadingVisibility(false);
			this.getSite().setLoading(false);
		}
		
	}
	
	/**
	 * Some group modes are not supported so we keep them out of the preference options.
	 */
	private boolean isGroupModeSupported(IGroupModeDescription groupMode) {
		// A null description is rejected as well. The none and folder modes are matched by id, the
		// planned time mode by implementation name.
		if(  
				groupMode == null ||
				groupMode.getId() == "com.ibm.team.apt.groupmode.none" ||
				groupMode.getId() == "com.ibm.team.apt.groupmode.folder" ||
				groupMode.getImplementationName() == "com.ibm.team.apt.shared.ui.internal.structure.PlannedTimeGroupProvider"
		  ) {
			return false;
		}
		return true;
	}
	
	private IGroupProvider getGroupProvider() {
		// Fixed ids map to their providers. Enumeration modes are matched by implementation name
		// and built from their "attribute" parameter. Any other mode gives null.
		IGroupProvider groupProvider = null;
		// Create the group provider
		if (this.fGroupMode.getId()=="com.ibm.team.apt.groupmode.priority") {
			groupProvider = new UIItemAttributeGroupProvider(IPlanItem.PRIORITY);
		}
		else if (this.fGroupMode.getId()=="com.ibm.team.apt.groupmode.owner") {
			groupProvider = new UIItemAttributeGroupProvider(IPlanItem.OWNER);
		}
		else if (this.fGroupMode.getId()=="com.ibm.team.apt.groupmode.iteration") {					
			groupProvider = new IterationHierarchyAttributeGroupProvider(IResolvedPlan.PLAN_ITERATION_HIERARCHY, IPlanItem.TARGET, IResolvedPlan.PLAN_ITERATION);
		}
		else if (this.fGroupMode.getId()=="com.ibm.team.apt.groupmode.team") {
			groupProvider = new ProcessAreaGroupProvider();
		}
		else if (this.fGroupMode.getId()=="com.ibm.team.apt.groupmode.category") {
			groupProvider = new CategoryGroupProvider2(IResolvedPlan.PLAN_CATEGORIES_HIERARCHY, IPlanItem.CATEGORY, IResolvedPlan.PLAN_CATEGORIES_ROOT);
		}
		else if (this.fGroupMode.getImplementationName()=="com.ibm.team.apt.shared.ui.internal.structure.EnumerationGroupProvider") {
			IPlanningAttributeIdentifier attributeId = new PlanningAttributeIdentifierImpl(fGroupMode.getParameter("attribute"));
			groupProvider = new UIItemAttributeGroupProvider(attributeId);
		} 
		else if (this.fGroupMode.getId() ==  "com.ibm.team.apt.groupmode.tags") { 
			 groupProvider = new PrimaryTagGroupProvider(); 
		}
		else if (this.fGroupMode.getId()=="com.ibm.team.apt.groupmode.quickQuery") {
			groupProvider = this.createQuickQueryGroupProvider();
		}
		return groupProvider;
	}
	
	private IGroupProvider createQuickQueryGroupProvider() {
		// Builds one QQExpression per color filter, copying color, expression, label and priority.
		// An empty filter list gives a provider with no expressions. fColorFilters must not be
		// null here.
		QuickQueryDefinition qqDefinition = new QuickQueryDefinition(this.fPlanModelContext);
		
		IGroupProvider groupProvider = null;
		
		JSArray<QuickQueryGroupProvider.QQExpression> qQueryExpressions = new JSArray<QuickQueryGroupProvider.QQExpression>();

		for (Object filter : this.fColorFilters.toArray()) {
			ColorizeDescription colorFilter = (ColorizeDescription)filter;
			QuickQueryGroupProvider.QQExpression qQueryExpression = new QuickQueryGroupProvider.QQExpression();
			qQueryExpression.color = colorFilter.getColor();
			qQueryExpression.expression = colorFilter.getExpression();
			qQueryExpression.label = colorFilter.getLabel();
			qQueryExpression.priority = colorFilter.getPriority();
			qQueryExpressions.push(qQueryExpression);
		}
		
		
		groupProvider = new QuickQueryGroupProvider(qQueryExpressions, qqDefinition);

		return groupProvider;
	}
	
	/* Error Management
	 *****************************************************************/
	private void createErrorMessage(Object object) {
		MessageBox.Detail[] details = null;
		String message = "";
		// A JavaScriptException is unwrapped to its thrown value, so the checks below see the
		// underlying error.
		if (object instanceof JavaScriptException) {
			object = JavaScriptException.class.cast(object).getThrown();
		}
		
		if ( object instanceof TeamRepositoryException ){
			TeamRepositoryException tre = (TeamRepositoryException)object; 
			details = JSArrays.create();
			
			// A canceled operation shows its own message, with one detail line per description
			// entry.
			if ( (Object) tre instanceof TeamOperationCanceledException) {
				TeamOperationCanceledException toce = (TeamOperationCanceledException) (Object) tre;
				
				message = toce.getMessage();
				
				 for(String detail: toce.getDescription()) {
					 JSArrays.push(details, new MessageBox.Detail(detail));
				 }
			} else {
				// Fills "${0}: ${1}" with the current message, still empty here, and the
				// repository message. For example, "Timeout" becomes ": Timeout". Each stack trace
				// entry is added as a further detail.
				message = JSStrings.substitute("${0}: ${1}", new String[] {message, tre.getMessage()});
				JSArrays.push(details, new MessageBox.Detail(tre.getMessage()));
				
				if (tre.getStacktrace() != null && tre.getStacktrace().length > 0) {
					for(String stacktraceElement : tre.getStacktrace()) {
						JSArrays.push(details, new MessageBox.Detail(stacktraceElement));
					}
				}
			}
			
		} else if (object instanceof JSError){
			JSError jsError = (JSError) object;
			// The message is still empty at this point, so the summary becomes the error's string
			// form. Each line of its "stack" property becomes a detail.
			if (message == "") {
				message = jsError.toString();
			}
			
			details = JSArrays.create();
			JSArrays.push(details, new MessageBox.Detail(jsError.toString()));
			
			if (Properties.isString(jsError, "stack")) {
				String stackTrace = (String) Properties.getProperty(jsError, "stack");
				for(String element: JSStrings.split(stackTrace, "\n")) {
					JSArrays.push(details, new MessageBox.Detail(element));
				}
			}
		} else if (object != null) {
			// Other values are first treated as an array, one detail per element. If that throws,
			// a single detail holds the value's string form. A null error gives an empty summary
			// and no details.
			try {
				details = JSArrays.create();
				for(Object obj : (Object[])object) {
					JSArrays.push(details, new MessageBox.Detail(String.valueOf(obj)));
				}
			} catch (Exception e) {
				details = JSArrays.create();
				JSArrays.push(details, new MessageBox.Detail(String.valueOf(object)));
			}
		}
		
		
		
		this.showMessage(message, details);
	}
	
	private void showMessage(String message, MessageBox.Detail[] details) {
		MessageBox.ShowMessageParams params = new MessageBox.ShowMessageParams();
		params.summary = message;
		params.type = MessageBox.Type.Error;
		if (details != null) {
			params.details = details;
		}
		MessageBox messageBox = new MessageBox();
		// dojo.Position.only makes the message box the area's only child, replacing earlier
		// content.
		dojo.place(messageBox.domNode, this.ftMessageArea, dojo.Position.only);
		
		messageBox.showMessage(params);
	}
	
	public IUIItemHandle<IPlanRecord> getPlanHandleInSettings() {
		// Pending settings-dialog values take precedence over the applied ones; with nothing
		// pending, the applied handle is returned.
		return this.fPlanHandleInSettings != null ? this.fPlanHandleInSettings : this.fPlanHandle;
	}
	
	public IUIItemHandle<IGroupModeDescription> getGroupedByInSettings() {
		return this.fGroupModeHandleInSettings != null ? this.fGroupModeHandleInSettings : this.fGroupModeHandle;
	}
	
	public void setActive(boolean active) {
		// Does nothing until postCreate has created the viewer.
		if (this.fViewer != null) {
			this.fViewer.setActive(active);
		}
	}

	private void updateColorFiltersLabel() {
		// Fetches the pending or applied group mode, then updates the color filter label input if
		// it is present in the page; if the element is absent, nothing changes.
		IUIItemHandle<IGroupModeDescription> groupModeHandleInSettings =  getGroupedByInSettings();
		IFuture.IResultCallback<IGroupModeDescription> onRecord1 = new IFuture.IResultCallback<IGroupModeDescription>() {

			@Override
			public void call(IGroupModeDescription groupMode) {
				HTMLInputElement element = (HTMLInputElement) (Object) dojo.doc.getElementById(PlanStatisticsViewlet.this.fColorFiltersChooserWidget.getLabelId());
				if ( element != null ) {
					// enabled is true for every mode except quick query. Owner, for example, shows
					// "No color filters defined"; quick query shows the widget's last updated
					// label.
					boolean enabled = groupMode.getId() != "com.ibm.team.apt.groupmode.quickQuery"; 
					PlanStatisticsViewlet.this.fColorFiltersChooserWidget.setNoColorFiltersSupportForGroup(enabled);
					if ( enabled ) {
						element.value = "No color filters defined";
					} else {
						element.value = PlanStatisticsViewlet.this.fColorFiltersChooserWidget.getLastUpdatedLabel();
					}
				}
			}
		};
	
		IFuture.IResultCallback<Object> errCallback = (IFuture.IResultCallback<Object>) Functions.getFunction(this, "onError");
		IFuture<IGroupModeDescription, Object> onRecord = Future.newInstance(onRecord1, errCallback, null); 
		
		this.fItemStore.withItem(groupModeHandleInSettings, onRecord, new Flag[0]);
	}
	
}
