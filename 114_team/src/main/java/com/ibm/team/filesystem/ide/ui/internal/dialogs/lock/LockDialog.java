/*
 * Dialog that wraps a LockDialogPart, with a title and message that depend on whether the input
 * asks for a lock or an unlock. The part's validation status drives the error line and the OK
 * button, both when the button bar is first made and on every later change. When OK is pressed,
 * the part's result is copied out so callers can read it after the dialog closes.
 */
package com.ibm.team.filesystem.ide.ui.internal.dialogs.lock;

import com.ibm.team.internal.filesystem.ui.Messages;

import org.eclipse.core.databinding.observable.ChangeEvent;
import org.eclipse.core.databinding.observable.IChangeListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.layout.LayoutConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class LockDialog extends TitleAreaDialog
{
	private LockDialogPart part;
	private LockDialogInput input;
	private LockDialogResult result;
	
	public LockDialog(Shell shell, LockDialogInput input)
	{
		super(shell);
		this.input = input;
	}
	
	@Override
	protected Control createDialogArea(Composite parent)
	{
		// The part is built in its own composite, which is laid out with the standard margins and
		// sized to grow, with a 300 by 225 hint.
		Composite dialogArea = (Composite)super.createDialogArea(parent);
		
		Composite composite = new Composite(dialogArea, SWT.NONE);
		
		part = new LockDialogPart(composite, input);
		
		GridLayoutFactory.fillDefaults().margins(LayoutConstants.getMargins()).generateLayout(composite);
		GridDataFactory.fillDefaults().grab(true, true).hint(300, 225).applyTo(composite);
		
		return dialogArea;
	}
	
	@Override
	protected Control createButtonBar(Composite parent)
	{
		// Button 0 is the OK button. Its state is set here from the current status because the
		// listener added in createContents only reacts to later changes.
		Control c = super.createButtonBar(parent);
		
		IStatus status = (IStatus)part.getValidationStatus().getValue();
		getButton(0).setEnabled(status.isOK());
		
		return c;
	}
	
	private String createTitle()
	{
		return input.isLock() ? Messages.LockDialog_0 : Messages.LockDialog_1;
	}
	
	@Override
	protected void configureShell(Shell newShell)
	{
		super.configureShell(newShell);
		newShell.setText(createTitle());
	}
	
	@Override
	protected void setShellStyle(int newShellStyle)
	{
		// Ignores the style it is passed and always uses a resizable, application-modal shell with
		// close, minimize and maximize.
		newShellStyle = SWT.CLOSE | SWT.TITLE | SWT.MIN | SWT.MAX | SWT.RESIZE  | SWT.APPLICATION_MODAL | getDefaultOrientation();
		super.setShellStyle(newShellStyle);
	}
	
	@Override
	protected Control createContents(Composite parent)
	{
		// The listener is added after super.createContents, which has already made the part and
		// the OK button it uses.
		Control content = super.createContents(parent);
		
		part.getValidationStatus().addChangeListener(new IChangeListener() {
			public void handleChange(ChangeEvent event)
			{
				IStatus status = (IStatus)part.getValidationStatus().getValue();
				boolean ok = status.isOK();
				
				if(ok) {
					setErrorMessage(null);
				}
				else {
					setErrorMessage(status.getMessage());
				}
				
				getButton(0).setEnabled(ok);
			}
		});
		
		return content;
	}
	
	@Override
	public void create()
	{
		// The title and message can only be set after super.create() has built the title area.
		super.create();
		setTitle(createTitle());
		setMessage(
			input.isLock() ?
			Messages.LockDialog_2 :
			Messages.LockDialog_3);
	}
	
	@Override
	protected void okPressed()
	{
		// The result is taken before super.okPressed() closes the dialog and disposes the part's
		// widgets; getResult stays null if the dialog is cancelled.
		result = part.getResult();
		super.okPressed();
	}
	
	public LockDialogResult getResult()
	{
		return result;
	}
}
