/*
 * A modal dialog for picking one or several repository workspaces or streams, returned as
 * AbstractPlaceWrapper objects. The getWorkspaceOrStream overloads each fill in defaults and
 * delegate, ending in the options-based overload that chooses a title and opens the dialog;
 * getWorkspacesOrStreams is the multi-select variant. The dialog hosts a
 * WorkspaceAndStreamSelectionPart, which pushes problems into the status line and can trigger OK
 * itself; the part's current items become the result and gate the OK button. Dialog bounds persist
 * in a settings section keyed by the class name.
 */
package com.ibm.team.filesystem.ui;

import com.ibm.team.filesystem.ui.framework.geometry.Units;
import com.ibm.team.filesystem.ui.wrapper.AbstractPlaceWrapper;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.rcp.ui.operations.IStatusCollector;
import com.ibm.team.repository.rcp.ui.operations.StatusCollectorAdapter;
import com.ibm.team.repository.rcp.ui.parts.impl.IPartResult;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;

import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.DialogSettings;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.viewers.IFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.SelectionStatusDialog;

public class WorkspaceAndStreamSelectionDialog extends SelectionStatusDialog {

	/**
	 * The class name is the key of the dialog-settings section that stores this dialog's bounds.
	 */
	private static final String SETTINGS = WorkspaceAndStreamSelectionDialog.class.getName();
	private final ITeamRepository fRepo;
	private WorkspaceAndStreamSelectionPart fSelectionPart;
	private WorkspaceAndStreamSelectionDialogOptions fOptions;

	/**
	 * The shortest form ignores nothing and, through the next overload, shows streams only with no
	 * target.
	 */
	public static AbstractPlaceWrapper getWorkspaceOrStream(Shell parent, ITeamRepository repo) {
		return getWorkspaceOrStream(parent, repo, Collections.<IWorkspaceHandle>emptyList());
	}

	public static AbstractPlaceWrapper getWorkspaceOrStream(Shell parent, ITeamRepository repo, List<? extends IWorkspaceHandle> toIgnore) {
		return getWorkspaceOrStream(parent, repo, null, WORKSPACES_OR_STREAMS.STREAMS, toIgnore);
	}

	/**
	 * Opens a stream selection dialog for the given target
	 */
	public static AbstractPlaceWrapper getWorkspaceOrStream(Shell parent, ITeamRepository repo, IWorkspaceConnection target, List<? extends IWorkspaceHandle> toIgnore) {
		return getWorkspaceOrStream(parent, repo, target, WORKSPACES_OR_STREAMS.STREAMS, toIgnore);
	}

	public static AbstractPlaceWrapper getWorkspaceOrStream(Shell parent, ITeamRepository repo, IWorkspaceConnection target, WORKSPACES_OR_STREAMS showWorkspaces, List<? extends IWorkspaceHandle> toIgnore) {
		return getWorkspaceOrStream(parent, repo, target, null, showWorkspaces, toIgnore);
	}

	public static AbstractPlaceWrapper getWorkspaceOrStream(Shell parent, ITeamRepository repo, IWorkspaceConnection target, List<IComponentHandle> components, WORKSPACES_OR_STREAMS showWorkspaces, List<? extends IWorkspaceHandle> toIgnore) {
		// Defaults to showing the workspace/stream radio buttons and to no exact owner name.
		return getWorkspaceOrStream(parent, repo, target, components, showWorkspaces, true, null, toIgnore);
	}

	public static AbstractPlaceWrapper getWorkspaceOrStream(Shell parent, ITeamRepository repo, IWorkspaceConnection target, List<IComponentHandle> components, WORKSPACES_OR_STREAMS showWorkspaces, String exactOwnerName, List<? extends IWorkspaceHandle> toIgnore) {
		return getWorkspaceOrStream(parent, repo, target, components, showWorkspaces, true, exactOwnerName, toIgnore);
	}

	public static AbstractPlaceWrapper getWorkspaceOrStream(Shell parent, ITeamRepository repo, IWorkspaceConnection target, List<IComponentHandle> components, WORKSPACES_OR_STREAMS showWorkspaces, boolean showWorkspacesRadio, String exactOwnerName, List<? extends IWorkspaceHandle> toIgnore) {
		return getWorkspaceOrStream(parent, repo, target, components, showWorkspaces, showWorkspacesRadio, exactOwnerName, toIgnore, true);
	}

	/**
	 * Every overload taking separate arguments ends here, which always turns off multiple
	 * selection. setToIgnore also replaces the options' filter with one built from the ignore
	 * list, or clears it when the list is null.
	 */
	public static AbstractPlaceWrapper getWorkspaceOrStream(Shell parent, ITeamRepository repo, IWorkspaceConnection target, List<IComponentHandle> components, WORKSPACES_OR_STREAMS showWorkspaces, boolean showWorkspacesRadio, String exactOwnerName, List<? extends IWorkspaceHandle> toIgnore, boolean forceRepo) {
		return WorkspaceAndStreamSelectionDialog.getWorkspaceOrStream(parent,
				repo,
				new WorkspaceAndStreamSelectionDialogOptions()
					.setTarget(target)
					.setAllowMultiSelect(false)
					.setComponents(components)
					.setShowWorkspaces(showWorkspaces)
					.setShowWorkspacesRadio(showWorkspacesRadio)
					.setExactOwnerName(exactOwnerName)
					.setToIgnore(toIgnore)
					.setForceRepo(forceRepo)
			);
	}

	public static AbstractPlaceWrapper getWorkspaceOrStream(Shell parent, ITeamRepository repo, WorkspaceAndStreamSelectionDialogOptions options) {
		WorkspaceAndStreamSelectionDialog dialog = new WorkspaceAndStreamSelectionDialog(parent, repo, options);
		// Radio hidden with STREAMS gives the stream title, radio hidden with WORKSPACES gives the
		// workspace title, and any other case gives the combined title; for example, STREAMS with
		// the radio shown gets the combined title.
		if (!options.isShowWorkspacesRadio() && options.getShowWorkspaces() == WORKSPACES_OR_STREAMS.STREAMS) {
			dialog.setTitle(Messages.WorkspaceAndStreamSelectionDialog_SelectStreamDialogTitle);
		} else if (!options.isShowWorkspacesRadio() && options.getShowWorkspaces() == WORKSPACES_OR_STREAMS.WORKSPACES) {
			dialog.setTitle(Messages.WorkspaceAndStreamSelectionDialog_SelectRepositoryWorkspaceDialogTitle);
		} else {
			dialog.setTitle(Messages.WorkspaceAndStreamSelectionDialog_SelectStreamOrWorkspaceDialogTitle);
		}
		if (dialog.open() == Dialog.OK) {
			// Only the first selected item is returned, and Cancel yields null.
			return (AbstractPlaceWrapper) dialog.getFirstResult();
		}
		return null;
	}

	public static AbstractPlaceWrapper[] getWorkspacesOrStreams(Shell parent, ITeamRepository repo, IFilter filter) {
		// A null repository fails here with an exception from Assert.isLegal.
		Assert.isLegal(repo != null);
		// Both kinds are listed, radio buttons are shown and multiple selection is allowed; no
		// ignore list is set, so the given filter is kept as is.
		WorkspaceAndStreamSelectionDialog dialog =
			new WorkspaceAndStreamSelectionDialog(parent, repo,
					new WorkspaceAndStreamSelectionDialogOptions()
						.setAllowMultiSelect(true)
						.setShowWorkspaces(WORKSPACES_OR_STREAMS.BOTH)
						.setShowWorkspacesRadio(true)
						.setFilter(filter)
						.setForceRepo(true));
		dialog.setTitle(Messages.WorkspaceAndStreamSelectionDialog_SelectStreamsDialogTitle);
		if (dialog.open() == Dialog.OK) {
			return (AbstractPlaceWrapper[]) dialog.getResult();
		}
		// Cancel yields null rather than an empty array.
		return null;
	}

	private WorkspaceAndStreamSelectionDialog(Shell parent, ITeamRepository repo, WorkspaceAndStreamSelectionDialogOptions options) {
		super(parent);
		fRepo = repo;
		// A null options object falls back to defaults: single selection, streams only, radio
		// shown and forceRepo on.
		if (options == null)
			fOptions = new WorkspaceAndStreamSelectionDialogOptions();
		else
			fOptions = options;
		// Adds resizing to the inherited shell style.
		setShellStyle(getShellStyle() | SWT.RESIZE);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite)super.createDialogArea(parent);
		GridLayout layout = (GridLayout)composite.getLayout();
		// The selection part's controls are created inside this composite, whose grid layout is
		// switched to two columns.
		layout.numColumns = 2;
		setStatusLineAboveButtons(true);
		// Problems reported by the part go to updateStatus, which updates the status line and,
		// through updateButtonsEnableState, the OK button.
		IStatusCollector statusCollector = new StatusCollectorAdapter() {
			@Override
			public void reportProblem(IStatus status) {
				WorkspaceAndStreamSelectionDialog.this.updateStatus(status);
			}
		};
		// When the part delivers a result, the dialog behaves as if OK was pressed; the array
		// passed in is not used, because computeResult reads the part's items again.
		IPartResult<AbstractPlaceWrapper[]> partResult = new IPartResult<AbstractPlaceWrapper[]>() {
			public void setResult(AbstractPlaceWrapper[] result) {
				WorkspaceAndStreamSelectionDialog.this.okPressed();
			}
		};
		fSelectionPart = new WorkspaceAndStreamSelectionPart(composite, fRepo, fOptions, statusCollector, partResult);
		applyDialogFont(composite);

		PlatformUI.getWorkbench().getHelpSystem().setHelp(parent,
				"com.ibm.team.filesystem.ide.ui.dialog_selectworkspaceorstream"); //$NON-NLS-1$
		return composite;
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		// A minimum of 225×150 dialog units is converted to pixels, so the limit scales with the
		// dialog font.
		shell.setMinimumSize(Units.getDLUToPixels().multiply(new Point(225, 150)));
	}

	@Override
	protected void computeResult() {
		// Called by SelectionStatusDialog on OK; the part's current items become the selection
		// result.
		setSelectionResult(fSelectionPart.getItems());
	}

	@Override
	protected void updateButtonsEnableState(IStatus status) {
		// OK stays disabled whenever the part has no items, whatever the status; otherwise the
		// inherited status-based rule decides.
		if (fSelectionPart.getItems().length == 0) {
			this.getOkButton().setEnabled(false);
		} else {
			super.updateButtonsEnableState(status);
		}
	}

	@Override
	protected IDialogSettings getDialogBoundsSettings() {
		IDialogSettings settings = UiPlugin.getDefault().getDialogSettings();
		IDialogSettings section = settings.getSection(SETTINGS);
		// The section is created and registered on first use, so bounds saved on close are
		// restored the next time the dialog opens.
		if (section == null) {
			section = new DialogSettings(SETTINGS);
			settings.addSection(section);
		}
		return section;
	}

}
