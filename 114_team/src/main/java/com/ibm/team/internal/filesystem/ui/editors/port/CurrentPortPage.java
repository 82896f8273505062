/*
 * Editor form page that shows a component's current port in two collapsible sections, details and
 * output, each holding a control that renders and refreshes its own content. The constructor
 * subscribes the page to events from the ports cache, the component sync model, its update manager
 * and the user lock cache. handleEvents folds each batch of events into two refresh flags and
 * passes them to refreshPage on the display thread. Events do nothing until createFormContent has
 * stored the managed form, because handleEvents returns while fManagedForm is null. Section
 * toolbars hold a port cache refresh and a filter drop-down backed by a shared filter action
 * group, and dispose unsubscribes before it tears the widgets down.
 */
package com.ibm.team.internal.filesystem.ui.editors.port;

import com.ibm.team.filesystem.ide.ui.internal.actions.port.ProcessPendingPortsAction;
import com.ibm.team.filesystem.rcp.core.internal.changes.locks.UserLockCache;
import com.ibm.team.filesystem.rcp.core.internal.changes.ports.PortsCacheManager;
import com.ibm.team.filesystem.rcp.core.internal.changes.ports.model.CurrentPortNode;
import com.ibm.team.filesystem.rcp.core.internal.changes.ports.model.PortsNode;
import com.ibm.team.filesystem.rcp.core.internal.changes.util.ComponentSyncModel;
import com.ibm.team.filesystem.rcp.core.internal.changes.util.ModelUtil;
import com.ibm.team.internal.filesystem.ui.ImagePool;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.repository.client.util.IEvent;
import com.ibm.team.repository.client.util.IListener;
import com.ibm.team.repository.rcp.ui.operations.IOperationRunner;
import com.ibm.team.repository.rcp.ui.utils.LayoutConstants2;
import com.ibm.team.ui.editor.TeamFormPage;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuCreator;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.events.ExpansionAdapter;
import org.eclipse.ui.forms.events.ExpansionEvent;
import org.eclipse.ui.forms.widgets.ExpandableComposite;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.forms.widgets.Section;

/**
 * Form page that shows the details and the output of the current port
 * of a component.
 */
public class CurrentPortPage extends TeamFormPage implements IListener {

    /**
     * The id is handed to the superclass; openPendingPortsPage switches pages with the same kind
     * of id, given there as a literal.
     */
    public static final String PAGE_ID = "com.ibm.team.internal.filesystem.ui.editors.port.CurrentPortPage"; //$NON-NLS-1$
    public static final String PAGE_NAME = Messages.CurrentPortPage_CURRENT_PORT_PAGE_NAME; 

    /**
     * The input used for this page
     */
    private PortEditorInput fEditorInput;
    /**
     * The runner is shared by the details control, the output control and the start-porting
     * action.
     */
    private IOperationRunner fOpRunner;

    // The managed form for this page.  Created in createFormContent()
    private IManagedForm fManagedForm;
    // The form toolkit for this page.  Created in createFormContent()
    private FormToolkit fToolkit;
    // The page body for this page.  Created in createFormContent()
    private Composite fPageBody;

    /**
     * Widgets shown when there is no current port
     */
    private Composite fNoCurrentPortComposite;
    private Link fNoCurrentPortLink;
    
    /**
     * Current port composite.  Holds the details and output sections.
     */
    private Composite fCurrentPortComposite;
    private Section fCurrentPortDetailsSection;
    private CurrentPortDetailsControl fCurrentPortDetailsControl;
    private CurrentPortDetailsFilterActionGroup fCurrentPortDetailsFilterActionGroup;
    private Section fCurrentPortOutputSection;
    private CurrentPortOutputControl fCurrentPortOutputControl;

    /**
     * Listeners are registered here, before any widget exists; events that arrive before
     * createFormContent are dropped by the null check in handleEvents.
     */
    public CurrentPortPage(FormEditor editor, PortEditorInput editorInput, IOperationRunner runner) {
        super(editor, PAGE_ID, PAGE_NAME);
        fEditorInput = editorInput;
        fOpRunner = runner;
        addListeners();
    }
    
    /**
	 * Registers for the events that may require the current port sections to refresh:
	 * port cache updates, component refreshes, update status completion and lock changes.
	 */
    private void addListeners() {
    	// These event type strings must match, character for character, the ones removed in
    	// removeListeners and tested in handleEvents.
    	PortsCacheManager.getInstance().addGenericListener("PORTS_CACHE_UPDATED", this); //$NON-NLS-1$
    	ComponentSyncModel.getInstance().addGenericListener("refreshedUnresolvedCompleted", this); //$NON-NLS-1$
    	ComponentSyncModel.getInstance().addGenericListener("refreshedRemoteCompleted", this); //$NON-NLS-1$
    	ComponentSyncModel.getInstance().getUpdateManager().addGenericListener("Update Status Completed", this); //$NON-NLS-1$
    	UserLockCache.get().addGenericListener("lock", this); //$NON-NLS-1$
    }
    
    /**
     * Mirrors addListeners one registration for one and is called from dispose, so the shared
     * singletons stop calling back into a disposed page.
     */
    private void removeListeners() {
    	PortsCacheManager.getInstance().removeGenericListener("PORTS_CACHE_UPDATED", this); //$NON-NLS-1$
    	ComponentSyncModel.getInstance().removeGenericListener("refreshedUnresolvedCompleted", this); //$NON-NLS-1$
    	ComponentSyncModel.getInstance().removeGenericListener("refreshedRemoteCompleted", this); //$NON-NLS-1$
    	ComponentSyncModel.getInstance().getUpdateManager().removeGenericListener("Update Status Completed", this); //$NON-NLS-1$
    	UserLockCache.get().removeGenericListener("lock", this); //$NON-NLS-1$
     }
    
    /* (non-Javadoc)
	 * @see com.ibm.team.repository.client.util.IListener#handleEvents(java.util.List)
	 */
	public void handleEvents(List events) {
		// The constructor subscribes before the form exists, so events can arrive while
		// fManagedForm is still null.
		if (fManagedForm == null) {
			// The page has not yet been created
			return;
		}
		
		boolean portsUpdated = false;
		boolean pcViewRefreshedUnresolved = false;
		boolean pcViewRefreshedRemote = false;
		boolean pcViewUpdateStatusCompleted = false;
		boolean locksUpdated = false;
		// One batch may carry many events; the flags fold duplicates so a batch triggers at most
		// one refresh. For example, two lock events plus one refreshedRemoteCompleted set
		// locksUpdated and pcViewRefreshedRemote, and both controls are refreshed once.
		for (final Object obj : events) {
			if (obj instanceof IEvent) {
				IEvent e = (IEvent)obj;
				if (e.getEventType() == "PORTS_CACHE_UPDATED") { //$NON-NLS-1$
					portsUpdated = true;
				} 
				if (e.getEventType() == "refreshedUnresolvedCompleted") { //$NON-NLS-1$
					pcViewRefreshedUnresolved = true;
				} 
				if (e.getEventType() == "refreshedRemoteCompleted") { //$NON-NLS-1$
					pcViewRefreshedRemote = true;
				} 
				if (e.getEventType() == "Update Status Completed") { //$NON-NLS-1$
					pcViewUpdateStatusCompleted = true;
				} 
				if (e.getEventType() == "lock") { //$NON-NLS-1$
					locksUpdated = true;
				} 
			}
		}
		// The details control ignores remote refreshes and the output control ignores unresolved
		// refreshes. A batch holding only refreshedUnresolvedCompleted gives true here and false
		// for the output flag.
		final boolean refreshCurrentPortDetailsControl = portsUpdated || pcViewRefreshedUnresolved || pcViewUpdateStatusCompleted || locksUpdated;
		final boolean refreshCurrentPortOutputControl = portsUpdated || pcViewRefreshedRemote || pcViewUpdateStatusCompleted || locksUpdated;
		
		// Batches with none of the five event types end here without queuing any work on the
		// display.
		if ( !refreshCurrentPortDetailsControl && !refreshCurrentPortOutputControl ) {
			return;
		}
		
		// The refresh is posted with asyncExec so that widget work runs on the display's UI
		// thread, whichever thread delivered the events; the disposal checks stop a refresh from
		// being posted to a form or display that is already gone.
		ScrolledForm form = fManagedForm.getForm();
		if (form != null && !form.isDisposed()) {
			Display display = form.getDisplay();
			if (display != null && !display.isDisposed()) {
				// The runnable runs later, so refreshPage checks again whether the page body was
				// disposed in the meantime.
				display.asyncExec(new Runnable() {	
					public void run() {
						refreshPage(refreshCurrentPortDetailsControl, refreshCurrentPortOutputControl);
					}
				});
			}
		}
	}

	/**
	 * Stores the managed form, toolkit and body that every other method relies on, gives the body
	 * a two-column grid, and creates the filter group before the first refresh builds the
	 * sections.
	 */
	@Override
	protected void createFormContent(IManagedForm managedForm) {
        fManagedForm = managedForm;
        fToolkit = managedForm.getToolkit();
        fPageBody = managedForm.getForm().getBody();
        
        GridLayoutFactory.fillDefaults()
            .numColumns(2).extendedMargins(LayoutConstants2.getFormBodyMargins())
            .spacing(LayoutConstants2.getFormBodySpacing())
            .applyTo(fPageBody);
        
        fCurrentPortDetailsFilterActionGroup = new CurrentPortDetailsFilterActionGroup();
        
        // With both flags true, the first call builds the sections and requests a refresh of both
        // controls.
        refreshPage(true, true);
	}
	
	/**
	 * The help context is set each time the page becomes active; this relies on createFormContent
	 * having set fManagedForm.
	 */
	@Override
	public void setActive(boolean active) {
		super.setActive(active);
		if (active) {
			PlatformUI.getWorkbench().getHelpSystem().setHelp(fManagedForm.getForm(), "com.ibm.team.filesystem.ide.ui.editor_gap_currentmergepage"); //$NON-NLS-1$
		}
	}
	
	/**
	 * Safe to call repeatedly: the create methods do nothing while their widgets exist, so later
	 * calls only refresh the description, the controls and the collapsed titles.
	 */
	private void refreshPage(boolean refreshCurrentPortDetailsControl, boolean refreshCurrentPortOutputControl) {
		if (!fPageBody.isDisposed()) {
			boolean displayNoCurrentPortText = false;
	        // Asks the ports cache, keyed by repository, resolved workspace and component, whether
	        // a current port exists.
	        boolean hasCurrentPort = PortsCacheManager.getInstance().hasCurrentPort(fEditorInput.getWorkspace().teamRepository(), 
	                                                                                fEditorInput.getWorkspace().getResolvedWorkspace(), 
	                                                                                fEditorInput.getComponent());
	        if (displayNoCurrentPortText && !hasCurrentPort) {
                removeCurrentPortWidgets();
	       		createNoCurrentPortWidgets(fPageBody);
	       	} else {
	       		// Disposes any no-current-port widgets before the current-port widgets are built
	       		// in the same body.
	       		removeNoCurrentPortWidgets();
	       		createCurrentPortWidgets(fPageBody);
	       		// The description is recomputed on every refresh because the current port's source
	       		// change set can change between events.
	       		if (fCurrentPortDetailsSection != null) {
	                // The description depends on whether the current port has a source change set
	                fCurrentPortDetailsSection.setDescription(getCurrentPortDetailsSectionDescription());
	       		}
	       		// Each collapsed title is refreshed right after its control's refresh request, so
	       		// the status text shown in the title follows the control.
	       		if (refreshCurrentPortDetailsControl && fCurrentPortDetailsControl != null) {
	       			fCurrentPortDetailsControl.requestRefresh();
	       			updateCurrentPortDetailsSectionCollapsedText();
	       		}
	       		if (refreshCurrentPortOutputControl && fCurrentPortOutputControl != null) {
	       			fCurrentPortOutputControl.requestRefresh();
	       			updateCurrentPortOutputSectionCollapsedText();
	       		}
	       	}
		}
	}
	
	/**
	 * Each widget is disposed and its field nulled, so createNoCurrentPortWidgets can build it
	 * again later.
	 */
	private void removeNoCurrentPortWidgets() {
		if (fNoCurrentPortComposite != null) {
			fNoCurrentPortComposite.dispose();
			fNoCurrentPortComposite = null;
		}
		if (fNoCurrentPortLink != null) {
			fNoCurrentPortLink.dispose();
			fNoCurrentPortLink = null;
		}
	}
	
	/**
	 * The null check on the composite makes repeated calls create the widgets only once.
	 */
	private void createNoCurrentPortWidgets(final Composite parent) {
		if (fNoCurrentPortComposite == null) {
			fNoCurrentPortComposite = createComposite(fToolkit, parent, SWT.NONE);
		    GridDataFactory.fillDefaults().grab(true, true).align(SWT.FILL, SWT.FILL).applyTo(fNoCurrentPortComposite);
		    
			GridLayoutFactory.fillDefaults().numColumns(2).applyTo(fNoCurrentPortComposite);
			
			fNoCurrentPortLink = new Link(fNoCurrentPortComposite, SWT.NONE);
			final String acceptHyperlink = Messages.CurrentPortPage_ACCEPT_HYPERLINK;
			final String pendingPortsPageHyperlink = PendingPortsPage.PAGE_NAME;
			// The message is bound with two anchor texts; the selection listener below tells the
			// links apart by comparing the clicked text with these same strings.
			fNoCurrentPortLink.setText(NLS.bind(Messages.CurrentPortPage_NO_CURRENT_PORT_MESSAGE, acceptHyperlink, pendingPortsPageHyperlink));
			fNoCurrentPortLink.addListener(SWT.Selection, new Listener() {
				public void handleEvent(Event event) {
					// For an SWT Link, event.text holds the href, or the anchor text when no href
					// is given, so the message's anchors must carry exactly these strings.
					if (acceptHyperlink.equals(event.text)) {
						doStartPorting();
					}
					if (pendingPortsPageHyperlink.equals(event.text)) {
						openPendingPortsPage();
					}
				}
			});
			GridDataFactory.fillDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).span(1, 1).applyTo(fNoCurrentPortLink);
			// Set the background of the link to match the background of its composite
			fNoCurrentPortLink.setBackground(fNoCurrentPortComposite.getBackground());
			// The parent is laid out again so that the newly added composite gets its size and
			// position.
			parent.layout();
		}
	}
	
	/**
	 * Starts processing of pending ports for this page's workspace and component, using the editor
	 * part and the shared operation runner.
	 */
	private void doStartPorting() {
		ProcessPendingPortsAction.processPendingPorts(getEditorSite().getPart(), fOpRunner, fEditorInput.getWorkspace(), fEditorInput.getComponent(), false);
	}
	
	/**
	 * The literal must equal the pending ports page's id, or setActivePage will not find that
	 * page.
	 */
	private void openPendingPortsPage() {
		getEditor().setActivePage("com.ibm.team.internal.filesystem.ui.editors.port.PendingPortsPage"); //$NON-NLS-1$
	}
	
	/**
	 * The composite is disposed first, taking its child sections with it; every field is then
	 * disposed and nulled, so the create methods rebuild everything. The filter group is nulled
	 * too, and the drop-down menu creates a new one when it next needs it.
	 */
	private void removeCurrentPortWidgets() {
		if (fCurrentPortComposite != null) {
			fCurrentPortComposite.dispose();
			fCurrentPortComposite = null;
		}
	    if (fCurrentPortDetailsSection != null) {
	        fCurrentPortDetailsSection.dispose();
	        fCurrentPortDetailsSection = null;
	    }
	    if (fCurrentPortDetailsControl != null) {
	        fCurrentPortDetailsControl.dispose();
	        fCurrentPortDetailsControl = null;
	    }
	    if (fCurrentPortDetailsFilterActionGroup != null) {
	        fCurrentPortDetailsFilterActionGroup.dispose();
	        fCurrentPortDetailsFilterActionGroup = null;
	    }
	    if (fCurrentPortOutputSection != null) {
	        fCurrentPortOutputSection.dispose();
	        fCurrentPortOutputSection = null;
	    }
	    if (fCurrentPortOutputControl != null) {
	        fCurrentPortOutputControl.dispose();
	        fCurrentPortOutputControl = null;
	    }
	}
	
	/**
	 * Builds both sections, once, inside their own two-column composite; the sections span both
	 * columns so they stack vertically.
	 */
	private void createCurrentPortWidgets(final Composite parent) {
		if (fCurrentPortComposite == null) {
			fCurrentPortComposite = createComposite(fToolkit, parent, SWT.NONE);
		    GridDataFactory.fillDefaults().grab(true, true).align(SWT.FILL, SWT.FILL).applyTo(fCurrentPortComposite);
			
		    GridLayoutFactory.fillDefaults().numColumns(2).applyTo(fCurrentPortComposite);
		    
			createCurrentPortDetailsSection(fCurrentPortComposite);
			createCurrentPortOutputSection(fCurrentPortComposite);
			parent.layout();
		}
	}
	
	/**
	 * Returns true only when the section was created by this call; returns false when it already
	 * exists.
	 */
	private boolean createCurrentPortDetailsSection(final Composite parent) {
		boolean widgetsCreated = false;
		if (fCurrentPortDetailsSection == null) {
			int sectionStyle = Section.DESCRIPTION | ExpandableComposite.TITLE_BAR | ExpandableComposite.TWISTIE | ExpandableComposite.EXPANDED;
	        fCurrentPortDetailsSection = createSection(fToolkit, parent, sectionStyle, Messages.CurrentPortPage_CURRENT_PORT_DETAILS_SECTION_TITLE);
	        // The description depends on whether the current port has a source change set
	        fCurrentPortDetailsSection.setDescription(getCurrentPortDetailsSectionDescription());
            
            // The section's client composite holds the details control.
            Composite sectionBody = createComposite(fToolkit, fCurrentPortDetailsSection, SWT.NONE);
	        fCurrentPortDetailsSection.setClient(sectionBody);
            GridLayoutFactory.fillDefaults().numColumns(2).applyTo(sectionBody);
	        
	        fCurrentPortDetailsControl = new CurrentPortDetailsControl(fToolkit, getEditorSite(), sectionBody,
                        fEditorInput.getWorkspace(), fEditorInput.getComponent(), fOpRunner );
	        GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
	        // The control gets a preferred width of 600 pixels, while FILL and grab still let it
	        // widen and grow with the section.
	        gridData.widthHint = 600;
	        fCurrentPortDetailsControl.getComposite().setLayoutData(gridData);
	        
			// expansionStateChanging reports the new state. Expanding restores the plain title and
			// lets the section take extra height; collapsing puts the control's status label in
			// the title and stops the vertical grab, so the other section gets the space.
			fCurrentPortDetailsSection.addExpansionListener(new ExpansionAdapter() {
	            @Override
				public void expansionStateChanging(ExpansionEvent e) {
					if (e.getState()) {
			            fCurrentPortDetailsSection.setText(Messages.CurrentPortPage_CURRENT_PORT_DETAILS_SECTION_TITLE);
						GridDataFactory.fillDefaults().grab(true, true).span(2, 1).applyTo(fCurrentPortDetailsSection);
					} else {
						// A null label, or one that trims to empty such as "  ", falls back to the
						// plain title.
						String statusLabel = fCurrentPortDetailsControl.getStatusLabelText();
						if( statusLabel != null && statusLabel.trim().length()!=0 ) {
				            fCurrentPortDetailsSection.setText(NLS.bind(Messages.CurrentPortPage_CURRENT_PORT_DETAILS_SECTION_TITLE_COLLAPSED, statusLabel));
						} else {
				            fCurrentPortDetailsSection.setText(Messages.CurrentPortPage_CURRENT_PORT_DETAILS_SECTION_TITLE);
						}
						GridDataFactory.fillDefaults().grab(true, false).span(2, 1).applyTo(fCurrentPortDetailsSection);
					}
				}
			});
			
			// The initial layout data matches the expanded state set in the section style.
			GridDataFactory.fillDefaults().grab(true, true).span(2, 1).applyTo(fCurrentPortDetailsSection);
			
			{
				// Header toolbar order: refresh, a separator, then the filter drop-down.
				ToolBarManager toolbarManager = createSectionHeader(fToolkit, fCurrentPortDetailsSection);
				toolbarManager.add(new RefreshPortCacheAction());
				toolbarManager.add(new Separator());
				toolbarManager.add(new FilterDropDownAction());
		        // update(true) forces the toolbar control to show the items just added.
		        toolbarManager.update(true);
			}
			
	        parent.layout();
	        widgetsCreated = true;
 		}
		return widgetsCreated;
	}
	
	/** 
	 * Get the section description based on whether the current port has a source change set
	 * @return string description
	 */
	private String getCurrentPortDetailsSectionDescription() {
        // The default description is kept when the cache has no node for this component or no
        // current port node; it is replaced only when a current port exists without a source
        // change set.
        String description = Messages.CurrentPortPage_CURRENT_PORT_DETAILS_SECTION_DESCRIPTION;

        PortsNode root = PortsCacheManager.getInstance().getPortNode(fEditorInput.getWorkspace().teamRepository(), 
					                                                fEditorInput.getWorkspace().getResolvedWorkspace(), 
					                                                fEditorInput.getComponent());
        if( root != null ) {
        	CurrentPortNode currentPortNode = root.getChildCurrentPortContainerNode().getChildCurrentPortNode();
        	if (currentPortNode != null) {
        		if (currentPortNode.getPortSourceChangeSet() == null) {
        			description = Messages.CurrentPortPage_CURRENT_PORT_DETAILS_SECTION_DESCRIPTION_NO_SOURCE_CHANGE_SET;
        		}
        	}
        }
        return description;
	}

	/**
	 * The title is changed only while the section is collapsed, because an expanded section shows
	 * the plain title set by its expansion listener; layout follows so the header fits the new
	 * text.
	 */
	private void updateCurrentPortDetailsSectionCollapsedText() {
		if (fCurrentPortDetailsSection != null && fCurrentPortDetailsControl != null) {
			if( !fCurrentPortDetailsSection.isExpanded() ) {
				String statusLabel = fCurrentPortDetailsControl.getStatusLabelText();
				if( statusLabel.trim().length()==0 ) {
					fCurrentPortDetailsSection.setText(Messages.CurrentPortPage_CURRENT_PORT_DETAILS_SECTION_TITLE);
				} else {
					fCurrentPortDetailsSection.setText(NLS.bind(Messages.CurrentPortPage_CURRENT_PORT_DETAILS_SECTION_TITLE_COLLAPSED,statusLabel));
				}
				fCurrentPortDetailsSection.layout();
			}
		}
	}

	/**
	 * Toolbar drop-down whose menu lists the filter group's actions; pressing the button itself
	 * toggles the default filter.
	 */
	private class FilterDropDownAction extends Action {
        private final String TOOLTIP = Messages.CurrentPortPage_FILTER_MENU_TOOLTIP;
        
        /**
         * Drop-down action whose menu is filled by the filter action group.
         * Running the action toggles the default filter.
         */
		public FilterDropDownAction() {
			// With null text and AS_DROP_DOWN_MENU the toolbar shows only the icon and an arrow,
			// and the menu comes from the menu creator set below.
			super(null, AS_DROP_DOWN_MENU);
			setToolTipText(TOOLTIP);
			setImageDescriptor(ImagePool.FILTER_ICON);
			
			// The menu manager is built lazily, once, and filled from the filter group; if
			// removeCurrentPortWidgets has disposed and nulled the group, a new group is created
			// here.
			setMenuCreator(new IMenuCreator() {
                private MenuManager fDropDownMenuMgr;
				
				private void createDropDownMenuMgr() {
					if (fDropDownMenuMgr == null) {
						fDropDownMenuMgr = new MenuManager();
				        if (fCurrentPortDetailsFilterActionGroup == null) {
				        	fCurrentPortDetailsFilterActionGroup = new CurrentPortDetailsFilterActionGroup();
				        }
						fCurrentPortDetailsFilterActionGroup.fillContextMenu(fDropDownMenuMgr);
					}
				}
				
				// Used for the toolbar's drop-down arrow: the menu manager creates a context menu
				// for the control.
				public Menu getMenu(Control parent) {
					createDropDownMenuMgr();
					return fDropDownMenuMgr.createContextMenu(parent);
				}
				
				// Used when the action appears inside another menu, so each contribution item is
				// copied into a new Menu.
				public Menu getMenu(Menu parent) {
					createDropDownMenuMgr();
					Menu menu = new Menu(parent);
					IContributionItem[] items = fDropDownMenuMgr.getItems();
					for (int i = 0; i < items.length; i++) {
						IContributionItem item = items[i];
						IContributionItem newItem = item;
						if (item instanceof ActionContributionItem) {
							// Create new ActionContributionItems, since an
							// ActionContributionItem can only be added to one menu
							// at a time.
							newItem = new ActionContributionItem(((ActionContributionItem) item).getAction());
						}
						// Index -1 appends the item at the end of the menu.
						newItem.fill(menu, -1);
					}
					return menu;
				}
				
				// Disposes and nulls the manager, so a later getMenu call builds and fills a new
				// one.
				public void dispose() {
					if (fDropDownMenuMgr != null) {
						fDropDownMenuMgr.dispose();
						fDropDownMenuMgr = null;
					}
				}
			});
		}

		/* (non-Javadoc)
		 * @see org.eclipse.jface.action.Action#run()
		 */
		@Override
		public void run() {
		    // Does nothing when the filter group is null, for example after
		    // removeCurrentPortWidgets and before the menu creator has rebuilt it.
		    if (fCurrentPortDetailsFilterActionGroup != null) {
		    	fCurrentPortDetailsFilterActionGroup.toggleDefaultFilterAction();
		    }
		}
	}

	/**
	 * Refresh port cache action
	 * Does not use operations/jobs - just manager requests
	 */
	private class RefreshPortCacheAction extends Action {

		/**
		 * Icon-only push button, since the text is null.
		 */
		public RefreshPortCacheAction() {
			super(null, AS_PUSH_BUTTON);

			setToolTipText(Messages.CurrentPortPage_REFRESH_ACTION_TOOLTIP);
			setImageDescriptor(ImagePool.REFRESH_ICON);
		}

		@Override
		public void run() {
			// The trace message is logged only when port cache tracing is turned on.
			if (ModelUtil.TRACE_PORT_CACHE_UPDATE) {
				ModelUtil.log("\nCurrentPortPage#RefreshPortCacheAction#run : Refresh requested"); //$NON-NLS-1$
			}
			Set<PortsCacheManager.ComponentUpdateRequest> componentToRefresh = new HashSet<PortsCacheManager.ComponentUpdateRequest>(1);
			final PortsCacheManager.ComponentUpdateRequest request = new PortsCacheManager.ComponentUpdateRequest(
					fEditorInput.getWorkspace(), fEditorInput.getComponent(), true, false);
			// Marks the request to refresh the current port items before it is submitted.
			request.refreshCurrentPortItems();
			
			componentToRefresh.add(request);

			PortsCacheManager.getInstance().requestPortCacheComponentRefresh(componentToRefresh);
		}
	};

	/**
	 * Get the Current Port Details Control
	 * @return Current Port Details Control
	 */
	public CurrentPortDetailsControl getCurrentPortDetailsControl() {
		// Returns null before the sections are created and after removeCurrentPortWidgets.
		return fCurrentPortDetailsControl;
	}

	/**
	 * Built like the details section, but with a fixed description and a header toolbar that has
	 * no actions.
	 */
	private boolean createCurrentPortOutputSection(final Composite parent) {
		boolean widgetsCreated = false;
		if (fCurrentPortOutputSection == null) {
			int sectionStyle = Section.DESCRIPTION | ExpandableComposite.TITLE_BAR | ExpandableComposite.TWISTIE | ExpandableComposite.EXPANDED;
	        fCurrentPortOutputSection = createSection(fToolkit, parent, sectionStyle, Messages.CurrentPortPage_CURRENT_PORT_OUTPUT_SECTION_TITLE);
	        fCurrentPortOutputSection.setDescription(Messages.CurrentPortPage_CURRENT_PORT_OUTPUT_SECTION_DESCRIPTION);

	        Composite sectionBody = createComposite(fToolkit, fCurrentPortOutputSection, SWT.NONE);
	        fCurrentPortOutputSection.setClient(sectionBody);
            GridLayoutFactory.fillDefaults().numColumns(2).applyTo(sectionBody);
            
            // Unlike the details control, the output control also receives the editor site's
            // action bars.
            fCurrentPortOutputControl = new CurrentPortOutputControl(fToolkit, getEditorSite(), 
                                                                getEditorSite().getActionBars(), sectionBody,
                                                                fEditorInput.getWorkspace(), fEditorInput.getComponent(), 
                                                                fOpRunner);
            GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
            gridData.widthHint = 600;
            fCurrentPortOutputControl.getComposite().setLayoutData(gridData);

	        fCurrentPortOutputSection.addExpansionListener(new ExpansionAdapter() {
	            @Override
				public void expansionStateChanging(ExpansionEvent e) {
					if (e.getState()) {
						fCurrentPortOutputSection.setText(Messages.CurrentPortPage_CURRENT_PORT_OUTPUT_SECTION_TITLE);
						GridDataFactory.fillDefaults().grab(true, true).span(2, 1).applyTo(fCurrentPortOutputSection);
					} else {
						String statusLabel = fCurrentPortOutputControl.getStatusLabelText();
						if( statusLabel != null && statusLabel.trim().length()!=0 ) {
	                		fCurrentPortOutputSection.setText(NLS.bind(Messages.CurrentPortPage_CURRENT_PORT_OUTPUT_SECTION_TITLE_COLLAPSED, statusLabel));
						} else {
							fCurrentPortOutputSection.setText(Messages.CurrentPortPage_CURRENT_PORT_OUTPUT_SECTION_TITLE);
						}
						GridDataFactory.fillDefaults().grab(true, false).span(2, 1).applyTo(fCurrentPortOutputSection);
					}
				}
			});

	        GridDataFactory.fillDefaults().grab(true, true).span(2, 1).applyTo(fCurrentPortOutputSection);

	        {
	            // The header toolbar is created even though no actions are added to it.
	            ToolBarManager toolbarManager = createSectionHeader(fToolkit, fCurrentPortOutputSection);
	            toolbarManager.update(true);
	        }

	        parent.layout();
	        widgetsCreated = true;
 		}
		return widgetsCreated;
	}
	
	/**
	 * Same rule as the details section: the title changes only while the section is collapsed, and
	 * it falls back to the plain title when the status label trims to empty.
	 */
	private void updateCurrentPortOutputSectionCollapsedText() {
		if (fCurrentPortOutputSection != null && fCurrentPortOutputControl != null) {
			if( !fCurrentPortOutputSection.isExpanded() ) {
				String statusLabel = fCurrentPortOutputControl.getStatusLabelText();
				if( statusLabel.trim().length()==0 ) {
					fCurrentPortOutputSection.setText(Messages.CurrentPortPage_CURRENT_PORT_OUTPUT_SECTION_TITLE);
				} else {
					fCurrentPortOutputSection.setText(NLS.bind(Messages.CurrentPortPage_CURRENT_PORT_OUTPUT_SECTION_TITLE_COLLAPSED,statusLabel));
				}
				fCurrentPortOutputSection.layout();
			}
		}
	}

	/**
     * Get the CurrentPort Output Control
     * @return CurrentPort Output Control
     */
	public CurrentPortOutputControl getCurrentPortOutputControl() {
		return fCurrentPortOutputControl;
	}
	
    /**
     * Returns a composite from the form toolkit, so it is styled like the rest of the form.
     */
    private Composite createComposite(FormToolkit toolkit, Composite parent, int style) {
        return toolkit.createComposite(parent);
    }

    /**
     * Creates a toolkit section with the given style bits and sets its title.
     */
    private Section createSection(FormToolkit toolkit, Composite parent, int style, String title) {
        Section section =  toolkit.createSection(parent, style);
        section.setText(title);
        return section;
    }

    /**
     * Walks up from parent to the nearest Section and puts a two-column container in its header as
     * the text client. A filler label grabs the free width so the toolbar sits at the right edge,
     * and null backgrounds let the title bar show through.
     */
    private ToolBarManager createSectionHeader(FormToolkit toolkit, Composite parent) {
        Composite section = parent;
        while(section != null && !(section instanceof Section))
            section = section.getParent();
        Section theSection = (Section)section;
        Composite textClientContainer = new Composite(theSection, SWT.NONE);
        textClientContainer.setBackground(null);
        GridLayout layout = new GridLayout();
        layout.numColumns = 2;
        layout.makeColumnsEqualWidth = false;
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        textClientContainer.setLayout(layout);
        Label filler = new Label(textClientContainer, SWT.NONE);
        filler.setBackground(null);
        filler.setForeground(theSection.getTitleBarForeground());
        filler
                .setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1,
                        1));
        ToolBarManager toolBarManager = new ToolBarManager(SWT.FLAT);
        Control toolBar = toolBarManager.createControl(textClientContainer);
        GridData gridData = new GridData(SWT.RIGHT, SWT.TOP, false, false, 1, 1);
        toolBar.setLayoutData(gridData);
        // Adapting the toolbar to the toolkit keeps it styled like the form.
        toolkit.adapt(toolBar, false, false);
        toolBar.setBackground(null);
        theSection.setTextClient(textClientContainer);  
        return toolBarManager;
    }
	
	@Override
	public void setFocus() {
	    // Focus goes to the details control, which is created together with the output control.
	    fCurrentPortDetailsControl.setInitialFocus();
	}

    /**
     * Listeners are removed first so no new event queues a refresh while the widgets are being
     * torn down; any refresh already queued still checks whether fPageBody is disposed.
     */
    @Override
	public void dispose() {
    	removeListeners();
        removeNoCurrentPortWidgets();
        removeCurrentPortWidgets();
        initialize(null);
        super.dispose();
    }
	
}
