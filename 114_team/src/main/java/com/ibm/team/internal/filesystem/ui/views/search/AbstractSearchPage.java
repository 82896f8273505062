/*
 * Shows search results in a table inside a control site, with the query and its label supplied by
 * an AbstractSearchInput and the menu ID and columns supplied by subclasses. The constructor
 * builds the table, context menu, open and focus wiring, and a hidden refresh popup, and then
 * hands the input to setInput. setInput shows the input's query in the table and watches the
 * query's lazy-update dirty flag. While that flag is true, updateBlinker marks the blinker dirty
 * and shows the popup, whose link calls doUpdate to confirm the pending update. The search name is
 * computed in a queued operation and posted back to the UI thread as the content description.
 */
package com.ibm.team.internal.filesystem.ui.views.search;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.ui.actions.TanActions;
import com.ibm.team.foundation.common.util.Adapters;
import com.ibm.team.internal.filesystem.ui.ImagePool;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.internal.filesystem.ui.util.MenuUtil;
import com.ibm.team.jface.viewerutilities.ContextMenuHelper;
import com.ibm.team.process.rcp.ui.teamnavigator.IMenuOperationTarget;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.rcp.ui.internal.RepositoryUiPlugin;
import com.ibm.team.repository.rcp.ui.internal.query.DirtyBlinker;
import com.ibm.team.repository.rcp.ui.internal.query.ILazyUpdatable;
import com.ibm.team.repository.rcp.ui.internal.query.PopupLayout;
import com.ibm.team.repository.rcp.ui.internal.viewers.ContextMenuHandler;
import com.ibm.team.repository.rcp.ui.internal.viewers.IRefreshable;
import com.ibm.team.repository.rcp.ui.internal.viewers.ISetWithListeners;
import com.ibm.team.repository.rcp.ui.internal.viewers.SimpleTableViewer;
import com.ibm.team.repository.rcp.ui.openactions.OpenAction;
import com.ibm.team.repository.rcp.ui.operations.IStatusCollector;
import com.ibm.team.repository.rcp.ui.operations.OperationFailedException;
import com.ibm.team.repository.rcp.ui.operations.RepositoryOperation;
import com.ibm.team.repository.rcp.ui.parts.AbstractPart;
import com.ibm.team.repository.rcp.ui.parts.IContextMenuHandler;
import com.ibm.team.repository.rcp.ui.parts.IControlSite;
import com.ibm.team.repository.rcp.ui.parts.IGlobalActionHandler;
import com.ibm.team.repository.rcp.ui.parts.INameable;
import com.ibm.team.repository.rcp.ui.parts.IPartSiteServices;
import com.ibm.team.repository.rcp.ui.parts.IReusablePart;
import com.ibm.team.repository.rcp.ui.parts.WidgetToolkit;
import com.ibm.team.repository.rcp.ui.utils.WidgetFactoryContext;

import org.eclipse.core.databinding.observable.ChangeEvent;
import org.eclipse.core.databinding.observable.IChangeListener;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.layout.LayoutConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Link;
import org.eclipse.ui.swt.IFocusService;
import org.osgi.service.prefs.Preferences;

public abstract class AbstractSearchPage<T> extends AbstractPart implements IReusablePart, IRefreshable {
	
	/**
	 * Its input is the query set from the latest setInput, which refresh later adapts to
	 * IRefreshable.
	 */
	private SimpleTableViewer<T> viewer;
	
	private DirtyBlinker blinker;
	private ILazyUpdatable lazyModel;
	private IFocusService focusService;
	/**
	 * Registered on the dirty flag of whichever model lazyModel holds, and moved between models
	 * only by setLazyModel.
	 */
	private IChangeListener dirtyListener= new IChangeListener() {
		public void handleChange(ChangeEvent event) {
			updateBlinker();
		}
	};
	/**
	 * Sits under the same parent as the table and is visible only while updateBlinker sees a dirty
	 * model.
	 */
	private Composite refreshPopup;
	
	/**
	 * Throws IllegalArgumentException unless the site adapts to IContextMenuHandler. addColumns
	 * and getMenuID run inside this constructor, so a subclass's overrides execute before that
	 * subclass's own field initializers and constructor body.
	 */
	protected AbstractSearchPage(IControlSite site, AbstractSearchInput<T> input) {
		super(site, input);
		WidgetToolkit toolkit= site.getToolkit();
		IContextMenuHandler cmh= (IContextMenuHandler) Adapters.getAdapter(site, IContextMenuHandler.class);
		if (cmh == null)
			throw new IllegalArgumentException("This view can only be hosted in a site that supports context menus"); //$NON-NLS-1$
					
		INameable nameable= site.getNameable();
		Preferences prefs= getConfigPrefs();

		PopupLayout layout= new PopupLayout();
		site.getParent().setLayout(layout);
		// Table state is kept under a "table" child of the configuration preferences for the
		// concrete class.
		viewer= new SimpleTableViewer<T>(site.getParent(), SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.LEFT | SWT.FULL_SELECTION, prefs.node("table"), new ContextMenuHandler(cmh));  //$NON-NLS-1$
		layout.setMainControl(viewer.getTable());
		
		viewer.setProgressService(site);
		
		if (cmh != null) {
			ContextMenuHelper.addNewSubmenu(viewer.getContextMenu(), false);
			cmh.registerContextMenu(getMenuID(), viewer.getContextMenu(), viewer.getSelectionProvider());
		}
		MenuUtil.setDefaultAction(viewer.getContextMenu(), getDefaultActionId());
		addColumns(site.getContext(), viewer);
		IPartSiteServices pss= (IPartSiteServices) Adapters.getAdapter(site, IPartSiteServices.class);
		// If the site does not adapt to IPartSiteServices, the table gets no double-click open, no
		// focus tracking and no TanActions.
		if (pss != null) {
			viewer.setDoubleClickHandler(new OpenAction(pss.getPage()));
			
			focusService = (IFocusService) pss.getPart().getSite().getService(IFocusService.class);
			if (focusService != null)
				focusService.addFocusTracker(viewer.getTable(), viewer.getTable().getClass().getName());

			IGlobalActionHandler gah= (IGlobalActionHandler) Adapters.getAdapter(site, IGlobalActionHandler.class);
			TanActions.addTanActions(gah, viewer.getContextMenu(), pss.getPart().getSite(), viewer.getSelectionProvider(), IMenuOperationTarget.ALL_TYPES);
			
		}
		blinker= new DirtyBlinker(nameable, ImagePool.SEARCH_VIEW);
		site.setSelectionProvider(viewer.getSelectionProvider());
		
		refreshPopup= toolkit.createComposite(site.getParent());
		toolkit.createLabel(refreshPopup, "", SWT.SEPARATOR | SWT.HORIZONTAL); //$NON-NLS-1$
		Link hyperlink= new Link(refreshPopup, 0);
		hyperlink.setText(Messages.AbstractSearchPage_0); 
		hyperlink.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			public void widgetSelected(SelectionEvent e) {
				doUpdate();
			}
		});
		GridDataFactory.fillDefaults().align(SWT.CENTER, SWT.CENTER).grab(true, true).applyTo(hyperlink);
		hyperlink.setBackground(refreshPopup.getBackground());
		// The platform's vertical spacing is used both as the popup's bottom margin and as the gap
		// between the separator and the link.
		int margin= LayoutConstants.getSpacing().y;
		GridLayoutFactory.fillDefaults().numColumns(1).extendedMargins(0, 0, 0, margin).spacing(0, margin).generateLayout(refreshPopup);
		refreshPopup.setVisible(false);
		
		// This must stay last, because setInput ends in updateBlinker, which dereferences
		// refreshPopup and blinker.
		setInput(input);
	}
	
	/**
	 * Does nothing until a query that adapts to ILazyUpdatable has been set.
	 */
	protected void doUpdate() {
		if (lazyModel != null)
			lazyModel.confirmUpdate();
	}
	
	protected void updateBlinker() {
		// Dirty only when a model exists and its flag's value equals Boolean true. The early
		// return skips the blinker call and the relayout when the popup already shows the right
		// state.
		boolean dirty= lazyModel != null && lazyModel.getDirtyFlag().getValue().equals(true);
		if (refreshPopup.getVisible() == dirty)
			return;
		blinker.setDirty(dirty);
		refreshPopup.setVisible(dirty);
		Composite popupParent= getControlSite().getParent();
		// Marking the popup as changed before layout(false) makes the parent recompute its size,
		// so showing or hiding it resizes the area around the table.
		popupParent.changed(new Control[] { refreshPopup });
		popupParent.layout(false);
	}
	
	protected String getDefaultActionId() {
		return "jazz.open"; //$NON-NLS-1$
	}
	
	protected abstract String getMenuID();

	protected abstract void addColumns(WidgetFactoryContext context, final SimpleTableViewer<T> viewer);

	protected IEclipsePreferences getConfigPrefs() {
		// Because the node path ends with the runtime class name, each concrete search page keeps
		// its own preferences.
		return (new ConfigurationScope()).getNode(RepositoryUiPlugin.PLUGIN_ID + '/' + getClass().getName());
	}
	
	public void setInput(Object newInput) {
		// Inputs of any other type are ignored and leave the current query in place.
		if (newInput instanceof AbstractSearchInput<?>) {
			@SuppressWarnings("unchecked")
			final AbstractSearchInput<T> input= (AbstractSearchInput<T>)newInput;
			ISetWithListeners<T> query= input.getQuery(getControlSite().getOperationRunner(), true);
			viewer.setInput(query);
			ILazyUpdatable lazyUpdater= (ILazyUpdatable) Adapters.getAdapter(query, ILazyUpdatable.class);
			setLazyModel(lazyUpdater);
			
			getControlSite().getNameable().setContentDescription(Messages.AbstractSearchPage_pendingContentDescription); 
			// This must run on the UI thread, because the Display captured here is later used to
			// post the computed name back from the background operation.
			final Display d= Display.getCurrent();
			getControlSite().getOperationRunner().enqueue(Messages.AbstractSearchPage_computingSearchNameJobName, new RepositoryOperation() { 
				public void repositoryRun(IProgressMonitor monitor, IStatusCollector problems) throws TeamRepositoryException, FileSystemException, OperationFailedException {
					final String contentDescription= input.getSearchName(monitor);
					d.asyncExec(new Runnable() {
						public void run() {
							getControlSite().getNameable().setContentDescription(contentDescription);
						};
					});
				}
			});
		}
	}

	/**
	 * Moves dirtyListener from the old model to the new one, then updates the blinker so the view
	 * matches the new flag immediately, or the clean state when the argument is null.
	 */
	private void setLazyModel(ILazyUpdatable lazyUpdater) {
		if (lazyModel != null)
			lazyModel.getDirtyFlag().removeChangeListener(dirtyListener);
		lazyModel= lazyUpdater;
		if (lazyModel != null)
			lazyModel.getDirtyFlag().addChangeListener(dirtyListener);
		updateBlinker();
	}
	
	protected void dispose() {
		// This comes before blinker.dispose because, with a null model, updateBlinker may still
		// call blinker.setDirty(false) to hide a visible popup.
		setLazyModel(null);
		blinker.dispose();
		if (focusService != null)
			focusService.removeFocusTracker(viewer.getTable());
		super.dispose();
	}

	public void refresh() {
		// Does nothing when the current input does not adapt to IRefreshable.
		IRefreshable refreshable= (IRefreshable) Adapters.getAdapter(viewer.getInput(), IRefreshable.class);
		if (refreshable != null)
			refreshable.refresh();
	}

	public boolean canRefresh() {
		return true;
	}
}
