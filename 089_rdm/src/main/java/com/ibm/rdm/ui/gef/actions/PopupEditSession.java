/*
 * Edit session for a popup shell: the shell closes when an edit is applied, and also when it loses
 * activation.
 */
package com.ibm.rdm.ui.gef.actions;

import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class PopupEditSession extends EditSession {
	
	private final Shell shell;
	
	public PopupEditSession(final Shell shell) {
		this.shell = shell;
		shell.addShellListener(new ShellAdapter() {
			@Override
			public void shellDeactivated(ShellEvent e) {
				// The close is queued to run later, and the disposal check covers a shell that is
				// already gone by then.
				Display.getCurrent().asyncExec(new Runnable() {
					public void run() {
						if (!shell.isDisposed())
							shell.close();
					}
				});
			}
		});
	}

	@Override
	public void notifyApplied() {
		shell.close();		
	}
	
	public void notifyCancel() {
		
	}

}
