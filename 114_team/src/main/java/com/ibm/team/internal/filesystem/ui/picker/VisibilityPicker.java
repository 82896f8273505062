/*
 * Dialog that hosts a VisibilityPart and hands back the read scope chosen in it. createDialogArea
 * builds the part with a setPartComplete that ties the OK button and the error line to the part's
 * completeness. createButtonsForButtonBar then passes in the repository and the starting scope, so
 * the part's first report reaches an OK button that already exists. getReadScope reads the result
 * from the part.
 */
package com.ibm.team.internal.filesystem.ui.picker;

import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.rcp.ui.utils.WidgetFactoryContext;
import com.ibm.team.scm.common.dto.IReadScope;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.window.IShellProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public class VisibilityPicker extends TitleAreaDialog {

	private IReadScope readScope;
	private VisibilityPart part;
	private ITeamRepository repo;
	private final String description;
	/**
	 * Picks the component-specific texts in both the part and the error message.
	 */
	private boolean isComponent = false;

	public VisibilityPicker(IShellProvider parentShell, ITeamRepository repo, IReadScope readScope, boolean isComponent, String description) {
		super(parentShell.getShell());
		setShellStyle(getShellStyle() | SWT.RESIZE);
		this.repo = repo;
		this.readScope = readScope;
		this.description = description;
		this.isComponent = isComponent;
	}

	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(Messages.VisibilityPicker_TITLE);
	}

	protected Control createDialogArea(Composite parent) {
		// The part is placed in a nested composite with 10-pixel margins.
		Composite top = (Composite) super.createDialogArea(parent);
		Composite area = new Composite(top, SWT.NONE);
		GridLayout layout = new GridLayout(1, true);
		layout.marginWidth = 10;
		layout.marginHeight = 10;
		area.setLayout(layout);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(area);

		setTitle(Messages.VisibilityPicker_DIALOG_MESSAGE);
		setMessage(description);
		// The part calls setPartComplete while setInput runs, so the input is set only after the
		// dialog has created its buttons.
		part = new VisibilityPart(area, WidgetFactoryContext.forDialogBox(), isComponent){
			@Override
			protected void setPartComplete(boolean finished) {
				// Before the button bar exists getButton returns null, and the report is dropped.
				Button button = getButton(IDialogConstants.OK_ID);
				if (button != null) {
					// OK needs a complete part and a non-null scope; for example, a null starting
					// scope leaves getReadScope null and keeps OK disabled.
					button.setEnabled(finished && getReadScope() != null);
					if (!finished) {
						setErrorMessage(isComponent ? Messages.VisibilityPicker_COMPONENT_ERROR__NEED_TO_PICK_A_PROJECT : Messages.VisibilityPicker_ERROR_NEED_TO_PICK_A_PROJECT);
					} else {
						setErrorMessage(null);
					}
				}
			}
		};
		GridLayoutFactory.fillDefaults().applyTo(area);
		PlatformUI.getWorkbench().getHelpSystem().setHelp(parent, getHelpId());

		return area;
	}

	protected void createButtonsForButtonBar(Composite parent) {
		super.createButtonsForButtonBar(parent);
		// The initial scope is applied once the OK button exists, so a missing or incomplete
		// starting scope disables it.
		part.setInput(repo, readScope);
	}

	protected Point getInitialSize() {
		return new Point(450, 500);
	}

	/**
	 * The part is assigned in createDialogArea, so this only works once the dialog contents have
	 * been created.
	 */
	public IReadScope getReadScope() {
		return part.getReadScope();
	}
	
	/**
	 * The id is registered on the dialog's parent composite in createDialogArea; subclasses can
	 * return another id.
	 */
	protected String getHelpId() {
		return "com.ibm.team.filesystem.ide.ui.dialog_workspacereadaccesspermission"; //$NON-NLS-1$
	}
}
