/*
 * Shows the pending ports of one workspace and component, both taken from the editor input, on a
 * form editor page, and keeps that view current from the shared ports cache. The constructor
 * subscribes the page to cache update events. createFormContent builds one expandable section
 * around a PendingPortsControl, with a toolbar refresh button that asks the cache manager to
 * reload this component. Update events reach handleEvents, which moves onto the UI thread to
 * refresh the control and recompute the collapsed section title. dispose unsubscribes and disposes
 * the control.
 */
package com.ibm.team.internal.filesystem.ui.editors.port;

import com.ibm.team.filesystem.rcp.core.internal.changes.ports.PortsCacheManager;
import com.ibm.team.filesystem.rcp.core.internal.changes.ports.PortsCacheManager.ComponentUpdateRequest;
import com.ibm.team.filesystem.rcp.core.internal.changes.util.ModelUtil;
import com.ibm.team.internal.filesystem.ui.ImagePool;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.repository.client.util.IEvent;
import com.ibm.team.repository.client.util.IListener;
import com.ibm.team.repository.rcp.ui.operations.IOperationRunner;
import com.ibm.team.repository.rcp.ui.utils.LayoutConstants2;
import com.ibm.team.ui.editor.TeamFormPage;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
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
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.events.ExpansionAdapter;
import org.eclipse.ui.forms.events.ExpansionEvent;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.forms.widgets.Section;

public class PendingPortsPage extends TeamFormPage implements IListener {

	public static final String PAGE_ID = "com.ibm.team.internal.filesystem.ui.editors.port.PendingPortsPage"; //$NON-NLS-1$
	public static final String PAGE_NAME = Messages.PendingPortsPage_PENDING_PORTS_PAGE_NAME;

	private PortEditorInput fEditorInput;
	private IOperationRunner fOpRunner;
	private IManagedForm fManagedForm;
	private FormToolkit fToolkit;
	private Section fPendingPortsSection;
	private PendingPortsControl fPendingPortsControl;

	public PendingPortsPage(FormEditor editor, PortEditorInput editorInput, IOperationRunner runner) {
		super(editor, PAGE_ID, PAGE_NAME);
		fEditorInput = editorInput;
		fOpRunner = runner;
		// Subscribes before any form exists; handleEvents drops events until createFormContent has
		// stored the managed form.
		addListeners();
	}

	private void addListeners() {
		PortsCacheManager.getInstance().addGenericListener("PORTS_CACHE_UPDATED", this); //$NON-NLS-1$
	}

	/**
	 * Only whether the batch holds at least one cache update matters. The loop stops at the first
	 * match, so a batch of several updates still queues a single refresh.
	 */
	public void handleEvents(@SuppressWarnings("rawtypes") List events) {
		if (fManagedForm == null) return;

		boolean portsUpdated = false;

		for (@SuppressWarnings("rawtypes")
		Iterator iterator = events.iterator(); iterator.hasNext();) {
			Object object = iterator.next();
			if (object instanceof IEvent) {
				IEvent event = (IEvent) object;
				// The type is compared by reference with the same literal that was used to
				// register the listener.
				if (event.getEventType() == "PORTS_CACHE_UPDATED") { //$NON-NLS-1$
					portsUpdated = true;
					break;
				}
			}
		}

		if (portsUpdated) {
			final ScrolledForm form = fManagedForm.getForm();
			// These checks cover a page or display that was closed between the event firing and
			// this call, where asyncExec cannot be used.
			if (form != null && !form.isDisposed()) {
				Display display = form.getDisplay();
				if (display != null && !display.isDisposed()) {
					// Widgets may only be touched on the UI thread, so the refresh and title
					// update are queued there rather than run on the caller's thread.
					display.asyncExec(new Runnable() {
						public void run() {
							if (fPendingPortsControl != null) {
								fPendingPortsControl.requestRefresh();
								updatePortsSectionCollapsedText();
							}
						}
					});
				}
			}
		}
	}

	private IOperationRunner getOperationRunner() {
		return fOpRunner;
	}

	protected void createFormContent(IManagedForm managedForm) {
		fManagedForm = managedForm;
		fToolkit = managedForm.getToolkit();
		ScrolledForm form = managedForm.getForm();
		Composite body = form.getBody();
		// The body is a two-column grid; the ports section spans both columns.
		GridLayoutFactory.fillDefaults().numColumns(2)
				.extendedMargins(LayoutConstants2.getFormBodyMargins())
				.spacing(LayoutConstants2.getFormBodySpacing()).applyTo(body);

		createPortsSection(body);
	}

	public void setActive(boolean active) {
		super.setActive(active);
		if (active) {
			// fManagedForm is set only in createFormContent, so this relies on the page content
			// being created before the page is activated.
			PlatformUI.getWorkbench().getHelpSystem().setHelp(fManagedForm.getForm(), "com.ibm.team.filesystem.ide.ui.editor_gap_mergequeuepage"); //$NON-NLS-1$
		}
	}

	private void createPortsSection(Composite parent) {
		// Create section for pending ports
		int sectionStyle = Section.EXPANDED | Section.TITLE_BAR | Section.DESCRIPTION;
		fPendingPortsSection = createSection(fToolkit, parent, sectionStyle,
				Messages.PendingPortsPage_PENDING_PORTS_SECTION_TITLE);
		fPendingPortsSection.setDescription(Messages.PendingPortsPage_PENDING_PORTS_SECTION_DESCRIPTION);
		// createComposite ignores its style argument, so the 0 has no effect.
		Composite sectionBody = createComposite(fToolkit, fPendingPortsSection, 0);
		fPendingPortsSection.setClient(sectionBody);
		GridLayoutFactory.fillDefaults().numColumns(2).applyTo(sectionBody);

		fPendingPortsControl = new PendingPortsControl(fToolkit, getEditorSite(), sectionBody, fEditorInput.getWorkspace(),
				fEditorInput.getComponent(), getOperationRunner());

		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		// The preferred width is 600 pixels; FILL with grab still lets the control stretch beyond
		// it.
		gridData.widthHint = 600;
		fPendingPortsControl.getComposite().setLayoutData(gridData);

		// Expanding restores the plain title and lets the section take spare vertical space.
		// Collapsing puts the control's status text into the title and stops the vertical grab, so
		// the collapsed header does not claim leftover height.
		fPendingPortsSection.addExpansionListener(new ExpansionAdapter() {
			public void expansionStateChanging(ExpansionEvent e) {
				if (e.getState()) {
					fPendingPortsSection.setText(Messages.PendingPortsPage_PENDING_PORTS_SECTION_TITLE);
					GridDataFactory.fillDefaults().grab(true, true).span(2, 1).applyTo(fPendingPortsSection);
				} else {
					String statusLabel = fPendingPortsControl.getStatusLabelText();
					// A null or blank status such as "  " falls back to the plain title. A status
					// like "3 pending" is bound into the collapsed-title template.
					if (statusLabel == null || statusLabel.trim().length() == 0)
						fPendingPortsSection.setText(Messages.PendingPortsPage_PENDING_PORTS_SECTION_TITLE);
					else
						fPendingPortsSection.setText(NLS.bind(Messages.PendingPortsPage_PENDING_PORTS_SECTION_TITLE_COLLAPSED, statusLabel));
					GridDataFactory.fillDefaults().grab(true, false).span(2, 1).applyTo(fPendingPortsSection);
				}
			}
		});

		// The section starts expanded, so its initial layout data matches the expanded branch of
		// the listener.
		GridDataFactory.fillDefaults().grab(true, true).span(2, 1).applyTo(fPendingPortsSection);

		ToolBarManager toolbarManager = createSectionHeader(fToolkit, fPendingPortsSection);
		toolbarManager.add(new RefreshPortCacheAction());
		toolbarManager.update(true);
	}

	/**
	 * Runs after each cache refresh. It only acts while the section is collapsed, because an
	 * expanded section already shows the plain title.
	 */
	private void updatePortsSectionCollapsedText() {
		if (fPendingPortsSection == null || fPendingPortsControl == null)
			return;
		if (!fPendingPortsSection.isExpanded()) {
			String statusLabel = fPendingPortsControl.getStatusLabelText();
			if (statusLabel.trim().length() == 0) {
				fPendingPortsSection.setText(Messages.PendingPortsPage_PENDING_PORTS_SECTION_TITLE);
			} else {
				fPendingPortsSection.setText(NLS.bind(Messages.PendingPortsPage_PENDING_PORTS_SECTION_TITLE_COLLAPSED, statusLabel));
			}
			// Re-lays out the section so the header resizes to the new title text.
			fPendingPortsSection.layout();
		}
	}

	/**
	 * A toolbar push button that shows only an icon and a tooltip, with no text.
	 */
	private class RefreshPortCacheAction extends Action {
		public RefreshPortCacheAction() {
			super(null, IAction.AS_PUSH_BUTTON);
			setToolTipText(Messages.CurrentPortPage_REFRESH_ACTION_TOOLTIP);
			setImageDescriptor(ImagePool.REFRESH_ICON);
		}

		public void run() {
			if (ModelUtil.TRACE_PORT_CACHE_UPDATE) {
				ModelUtil.log("\nPendingPortsPage#RefreshPortCacheAction#run : Refresh requested"); //$NON-NLS-1$
			}
			Set<ComponentUpdateRequest> componentToRefresh = new HashSet<ComponentUpdateRequest>(1);

			// Builds a single request for the editor's workspace and component and marks it to
			// refresh pending port items. The page then sees new data only through handleEvents,
			// when the cache fires its update event.
			ComponentUpdateRequest request = new ComponentUpdateRequest(fEditorInput.getWorkspace(),
					fEditorInput.getComponent(), false, true);
			request.refreshPendingPortItems();
			componentToRefresh.add(request);
			PortsCacheManager.getInstance().requestPortCacheComponentRefresh(componentToRefresh);
		}
	}

	public PendingPortsControl getPortsControl() {
		return fPendingPortsControl;
	}

	private Composite createComposite(FormToolkit toolkit, Composite parent, int style) {
		return toolkit.createComposite(parent);
	}

	private Section createSection(FormToolkit toolkit, Composite parent, int style, String title) {
		Section section = toolkit.createSection(parent, style);
		section.setText(title);
		return section;
	}

	/**
	 * Walks up from parent, counting parent itself, to the nearest Section, so parent must be a
	 * Section or lie inside one. The header is a two-column container: a filler label grabbing
	 * horizontal space pushes the toolbar to the right edge. The container is set as the section's
	 * text client so it sits in the title bar, and null backgrounds drop any explicit colour on
	 * the container, label and toolbar.
	 */
	public static ToolBarManager createSectionHeader(FormToolkit toolkit, Composite parent) {
		Composite current = parent;
		while (current != null) {
			if (current instanceof Section)
				break;
			current = current.getParent();
		}
		Section section = (Section) current;
		Composite textClientContainer = new Composite(section, SWT.NONE);
		textClientContainer.setBackground(null);
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		layout.makeColumnsEqualWidth = false;
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		textClientContainer.setLayout(layout);
		Label filler = new Label(textClientContainer, SWT.NONE);
		filler.setBackground(null);
		filler.setForeground(section.getTitleBarForeground());
		filler.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		ToolBarManager toolBarManager = new ToolBarManager(SWT.FLAT);
		Control toolBar = toolBarManager.createControl(textClientContainer);
		GridData gridData = new GridData(SWT.END, SWT.TOP, false, false, 1, 1);
		toolBar.setLayoutData(gridData);
		toolkit.adapt(toolBar, false, false);
		toolBar.setBackground(null);
		section.setTextClient(textClientContainer);

		return toolBarManager;
	}

	public void setFocus() {
		// Assumes createFormContent has already created the control.
		fPendingPortsControl.setInitialFocus();
	}

	public void dispose() {
		// Unsubscribing first stops later events from queuing refreshes against a control that is
		// being disposed.
		PortsCacheManager.getInstance().removeGenericListener("PORTS_CACHE_UPDATED", this); //$NON-NLS-1$
		if (fPendingPortsControl != null)
			fPendingPortsControl.dispose();
		// Detaches the page from its editor before the superclass disposes it.
		initialize(null);
		super.dispose();
	}
}
