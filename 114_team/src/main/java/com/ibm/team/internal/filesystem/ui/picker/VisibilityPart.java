/*
 * Builds a panel of three radio buttons and a project-area table that lets the user choose who may
 * read something: public, private, or limited to one project area. Each radio click and each table
 * selection change runs updateSelection, which builds a fresh read scope from the widget states
 * and then calls updateEnablement. updateEnablement reports completeness to the subclass through
 * setPartComplete and enables the table only while the protected radio is on. setInput works the
 * other way: it loads a repository's project areas and pushes a given scope onto the radios
 * through updateWidgetStates. getReadScope returns whatever scope the widgets last produced.
 */
package com.ibm.team.internal.filesystem.ui.picker;

import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.rcp.ui.teamnavigator.ConnectedProjectAreaRegistry;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.rcp.ui.internal.viewers.LabelColumn;
import com.ibm.team.repository.rcp.ui.internal.viewers.RepositoryQuery;
import com.ibm.team.repository.rcp.ui.internal.viewers.SimpleTableViewer;
import com.ibm.team.repository.rcp.ui.operations.IOperationRunner;
import com.ibm.team.repository.rcp.ui.parts.WidgetToolkit;
import com.ibm.team.repository.rcp.ui.utils.WidgetFactoryContext;
import com.ibm.team.scm.common.dto.IContributorDeferringScope;
import com.ibm.team.scm.common.dto.IProcessAreaScope;
import com.ibm.team.scm.common.dto.IPublicScope;
import com.ibm.team.scm.common.dto.IReadScope;
import com.ibm.team.scm.common.dto.ITeamAreaPrivateScope;
import com.ibm.team.scm.common.internal.dto.PrivateScope;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.layout.LayoutConstants;
import org.eclipse.jface.viewers.IFilter;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.accessibility.AccessibleAdapter;
import org.eclipse.swt.accessibility.AccessibleEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;

/**
 * Subclasses supply setPartComplete, which receives false only when a contributor-deferring scope
 * has no project area selected, and true otherwise.
 */
public abstract class VisibilityPart {

	/**
	 * inputReadScope is only the last scope passed to setInput, kept to detect a new input;
	 * selectedReadScope is the scope the widgets currently express and the one getReadScope
	 * returns.
	 */
	private IReadScope inputReadScope;
	private IReadScope selectedReadScope;
	private Button publicButton, privateButton, protectedButton;
	private SimpleTableViewer projectAreas;
	/**
	 * Static, so every instance and every ProjectAreasQuery use the same default registry to find
	 * a repository's connected project areas.
	 */
	private static ConnectedProjectAreaRegistry fgRegistry = ConnectedProjectAreaRegistry.getDefault();
	private IOperationRunner runner;
	private ITeamRepository repo;

	/**
	 * isComponent only chooses which description text appears under each radio; all three radios
	 * share one parent, so SWT keeps at most one of them selected.
	 */
	public VisibilityPart(Composite parent, WidgetFactoryContext context, boolean isComponent) {
		WidgetToolkit toolkit = context.getToolkit();
		runner = context.getBackgroundOperationRunner();
		Composite area = toolkit.createComposite(parent);
		GridLayoutFactory.fillDefaults().margins(LayoutConstants.getMargins()).applyTo(area);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(area);

		publicButton = new Button(area, SWT.RADIO);
		publicButton.setText(Messages.VisibilityPart_PUBLIC_RADIO_LABEL);
		Label l = new Label(area, SWT.WRAP);
		String publicMessage = isComponent ? 
				Messages.VisibilityPart_COMPONENT_PUBLIC_MESSAGE : 
				Messages.VisibilityPart_PUBLIC_RADIO_DESCRIPTION;
		l.setText(publicMessage);
		// The accessible name joins the radio label with this description, so screen readers
		// announce the explanatory text too.
		setAccessibleDescription(publicButton, publicMessage);
		GridDataFactory.fillDefaults().indent(17, 0).grab(true, false).hint(250, -1).applyTo(l);
		publicButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// SWT also notifies the radio that loses selection, so updateSelection can run
				// twice per click; it rebuilds the scope from the current button states each time,
				// so the second run gives the same result.
				updateSelection();
			}
		});

		privateButton = new Button(area, SWT.RADIO);
		privateButton.setText(Messages.VisibilityPart_PRIVATE_RADIO_LABEL);
		GridDataFactory.swtDefaults().indent(0, 5).applyTo(privateButton);
		l = new Label(area, SWT.WRAP);
		String privateMessage = isComponent ? 
				Messages.VisibilityPart_PRIVATE_COMPONENT_MESSAGE : 
				Messages.VisibilityPart_PRIVATE_RADIO_DESCRIPTION;
		l.setText(privateMessage);
		setAccessibleDescription(privateButton, privateMessage);
		GridDataFactory.fillDefaults().indent(17, 0).grab(true, false).hint(250, -1).applyTo(l);
		privateButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				updateSelection();
			}
		});;

		protectedButton = new Button(area, SWT.RADIO);
		protectedButton.setText(Messages.VisibilityPart_PROTECTED_RADIO_LABEL);
		GridDataFactory.swtDefaults().indent(0, 5).applyTo(protectedButton);
		l = new Label(area, SWT.WRAP);
		String protectedMessage = isComponent ? 
				Messages.VisibilityPart_COMPONENT_PROTECTED_MESSAGE : 
				Messages.VisibilityPart_PROTECTED_RADIO_DESCRIPTION;
		l.setText(protectedMessage);
		setAccessibleDescription(protectedButton, protectedMessage);
		GridDataFactory.fillDefaults().indent(17, 0).grab(true, false).hint(250, -1).applyTo(l);
		protectedButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				updateSelection();
			}
		});

		Table table = new Table(area, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
		table.setHeaderVisible(false);
		projectAreas = new SimpleTableViewer(table, null, null);
		new LabelColumn(projectAreas, "", -1); //$NON-NLS-1$
		// The filter reads selectedReadScope when it is called, not when it is installed, so it
		// follows later scope changes.
		setProjectAreaSelectionFilter();
		projectAreas.getSelectionProvider().addSelectionChangedListener(
				new ISelectionChangedListener() {
					public void selectionChanged(SelectionChangedEvent event) {
						updateSelection();
					}
				});

		Table projectAreaTable = projectAreas.getTable();
		// Keeps room for three rows, e.g. an item height of 18 and a border of 1 give a minimum of
		// 55 pixels.
		int minHeight = 3 * projectAreaTable.getItemHeight() + projectAreaTable.getBorderWidth();
		GridDataFactory.fillDefaults().grab(true, true).indent(17, 0).minSize(-1, minHeight).hint(250, -1)
				.applyTo(projectAreaTable);

		org.eclipse.jface.dialogs.Dialog.applyDialogFont(area);
	}

	/**
	 * Each table element is cast to IProjectArea and matched by item id against the area held in a
	 * process-area or contributor-deferring scope; with any other scope, or none, no element
	 * matches.
	 */
	private void setProjectAreaSelectionFilter() {
		projectAreas.setSelectionCriteria(new IFilter() {
			public boolean select(Object object) {
				IProjectArea area = (IProjectArea) object;
				if (selectedReadScope instanceof IProcessAreaScope) {
					return area.sameItemId(((IProcessAreaScope) selectedReadScope).getProcessArea());
				}
				if (selectedReadScope instanceof IContributorDeferringScope) {
					return area.sameItemId(((IContributorDeferringScope) selectedReadScope).getScope());
				}
				return false;
			}
		});
	}

	private void setAccessibleDescription(final Button button, final String supplementalDescription) {
		button.getAccessible().addAccessibleListener(new AccessibleAdapter() {
			public void getName(AccessibleEvent e) {
				e.result = NLS.bind(Messages.VisibilityPart_ACCESSIBLE_BUTTON_DESCRIPTION, 
						button.getText(), supplementalDescription);
			}
		});
	}

	/**
	 * Three scope types count as protected, while public and private are tested against one type
	 * each; a null scope clears all three radios.
	 */
	private void updateWidgetStates() {
		boolean isProtected = selectedReadScope instanceof IProcessAreaScope
				|| selectedReadScope instanceof IContributorDeferringScope
				|| selectedReadScope instanceof ITeamAreaPrivateScope;
		boolean isPublic = selectedReadScope instanceof IPublicScope;
		boolean isPrivate = selectedReadScope instanceof PrivateScope;
		publicButton.setSelection(isPublic);
		privateButton.setSelection(isPrivate);
		protectedButton.setSelection(isProtected);
		// Installs the selection filter again whenever the incoming scope names a project area.
		if (isProtected) {
			setProjectAreaSelectionFilter();
		}
	}

	/**
	 * Checks run public, then protected, then fall through to private, so when no radio is
	 * selected the result is a private scope.
	 */
	private void updateSelection() {
		Object o;
		if (publicButton.getSelection()) {
			o = IReadScope.FACTORY.createPublicScope();
		} else	if (protectedButton.getSelection()) {
			// getFirstElement gives null when no row is selected; the scope then holds no project
			// area and updateEnablement reports the part as incomplete.
			IProjectAreaHandle projectArea = (IProjectAreaHandle) projectAreas.getSelection().getFirstElement();
			// Use a contributor deferring scope
			o = IReadScope.FACTORY.createContributorDeferringScope();
			IContributorDeferringScope cScope = (IContributorDeferringScope)o;
			cScope.setScope(projectArea);
			
			
		} else {
			o = IReadScope.FACTORY.createPrivateScope();
		}
		selectedReadScope = (IReadScope) o;
		updateEnablement();
	}

	/**
	 * Only the protected case can be incomplete: for example, protected chosen with an empty table
	 * selection gives finished false, while public or private always give true.
	 */
	private void updateEnablement() {
		boolean finished = !(selectedReadScope instanceof IContributorDeferringScope)
				|| !projectAreas.getSelection().isEmpty();
		setPartComplete(finished);
		projectAreas.getTable().setEnabled(protectedButton.getSelection());
	}
	
	protected abstract void setPartComplete(boolean finished);

	public IReadScope getReadScope() {
		return selectedReadScope;
	}

	/**
	 * Null arguments are ignored. Both the repository and the scope are compared by identity, so
	 * passing the same scope object again keeps the user's current choice. A new repository
	 * replaces the table's query. The widgets are refreshed only if one of the two changed.
	 */
	public void setInput(ITeamRepository newRepo, IReadScope newReadScope) {
		boolean hasInputChanged = false;
		if (newRepo != null && (repo == null || repo != newRepo)) {
			repo = newRepo;

			projectAreas.setInput(new ProjectAreasQuery(repo, runner));
			hasInputChanged = true;
		}
		if (newReadScope != null && newReadScope != inputReadScope) {
			inputReadScope = newReadScope;
			selectedReadScope = newReadScope;
			hasInputChanged = true;
		}
		

		if (hasInputChanged) {
			updateWidgetStates();
			updateEnablement();
		}
	}

	/**
	 * The listener hooks are empty, so the list is not refreshed on its own when project areas
	 * change.
	 */
	public class ProjectAreasQuery extends RepositoryQuery<IProjectArea> {
		public ProjectAreasQuery(ITeamRepository repository, IOperationRunner runner) {
			super(repository, runner);
		}

		protected void attachListeners() {
		}

		protected void detachListeners() {
		}

		protected List<IProjectArea> fetchResult(boolean needsRefresh, IProgressMonitor monitor)
				throws TeamRepositoryException {
			List<IProjectArea> areas = new ArrayList<IProjectArea>();
			// Asks the shared registry for the handles connected to this repository, then fetches
			// the full items for those handles.
			List<IProjectAreaHandle> connectedAreas = fgRegistry.getConnectedProjectAreas(getRepository());
			List<IProjectArea> projects = getRepository().itemManager().fetchCompleteItems(connectedAreas, 0, monitor);
			for (IProjectArea pa : projects) {
				// Null entries from the fetch are dropped, so the table only lists project areas
				// that were actually returned.
				if (pa != null) {
					areas.add(pa);
				}
			}
			return areas;
		}

		public String getName() {
			return "";
		}
	}
}
