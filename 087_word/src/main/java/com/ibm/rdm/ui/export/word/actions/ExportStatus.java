/*
 * Collects the outcome of an export run and shows it in a resizable results dialog. Callers add
 * one entry per artifact with addSuccess or addFailure, then call showStatusDialog. The inner
 * dialog reads those same two lists and builds a success section, a failure section or both. It
 * also always adds a link that opens the folder of the first exported file. The failure list is
 * bound to a details label, so selecting a failed artifact shows its reason.
 */
package com.ibm.rdm.ui.export.word.actions;

import com.ibm.rdm.core.util.Pair;
import com.ibm.rdm.ui.RDMUIMessages;
import com.ibm.rdm.ui.export.word.ExportToWordMessages;
import com.ibm.rdm.ui.export.word.actions.ExportOptions.Format;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;

/**
 * Status of an export operation
 * 
 */
public class ExportStatus {

	/**
	 * Holds the path of each created file, in the order added. The dialog lists these paths, and
	 * the folder link uses the first one.
	 */
	private List<String> successes = new ArrayList<String>();
	/**
	 * Each pair holds an artifact name (left) and the reason it failed (right). Row i of the
	 * dialog's failure list is built from element i, so the list's selection index maps straight
	 * back into this list.
	 */
	private List<Pair<String, String>> failures = new ArrayList<Pair<String, String>>();
	/**
	 * Chooses the heading text of the success section; only WORD and CSV get a heading.
	 */
	private Format format;
	
	public ExportStatus(Format format) {
		this.format = format;
	}

	public void addSuccess(String successfulArtifact) {
		successes.add(successfulArtifact);
	}

	public void addFailure(String failedArtifact, String reason) {
		failures.add(new Pair<String, String>(failedArtifact, reason));
	}
	
	/**
	 * Hands the dialog the same list objects, not copies, so it shows whatever has been recorded
	 * by the time its area is built.
	 */
	public void showStatusDialog(Shell shell) {
		ExportReusultsDialog d = new ExportReusultsDialog(shell, successes, failures);
		d.open();
	}
	
	/**
	 * As a non-static inner class it reads the enclosing status's format when it picks the success
	 * heading.
	 */
	class ExportReusultsDialog extends Dialog {

		private List<String> successes;
		private List<Pair<String, String>> failures;
		private final static int MAX_HEIGHT = 300;
		private Point location;
		private Label failureLabel;

		public ExportReusultsDialog(Shell shell, List<String> successes, 
				List<Pair<String, String>> failures) {
			super(shell);
			this.successes = successes;
			this.failures = failures;
			// Adds resizing to the default dialog shell style, so the lists can be enlarged when
			// they hold many rows.
			setShellStyle(getShellStyle() | SWT.RESIZE);
			location = shell.getLocation();
		}
		
		@Override
		protected void configureShell(Shell newShell) {
			super.configureShell(newShell);
			newShell.setText(ExportToWordMessages.ExportStatus_Results);
			// Places the dialog 30 pixels right of and below the parent shell's origin, at a fixed
			// size of 400 by 300.
			newShell.setLocation(location.x+30, location.y+30);
			newShell.setSize(400, MAX_HEIGHT);
		}
		@Override
		protected Control createDialogArea(Composite parent) {
			Composite c = (Composite) super.createDialogArea(parent);
			createResultsArea(c);
			applyDialogFont(c);
			return c;
		}

		private void createSuccessArea(Composite parent) {
			Composite c = createComposite(parent, 1);
			GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
			// When both sections are shown, each gets a 100-pixel height hint so they share the
			// 300-pixel window; a lone section fills the space.
			if (failures.size() > 0)
				gd.heightHint = 100;
			c.setLayoutData(gd);
			
			Label l = new Label(c, SWT.NONE);
			// For any format other than WORD or CSV, the label is left without text.
			if (format == Format.WORD)
				l.setText(NLS.bind(ExportToWordMessages.ExportStatus_Successful_Creation, successes.size()));
			else if (format == Format.CSV)
				l.setText(NLS.bind("Successfully created the following {0} CSV formatted document(s):", //$NON-NLS-1$
						successes.size()));
			org.eclipse.swt.widgets.List lst = new org.eclipse.swt.widgets.List(c, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
			gd = new GridData(SWT.FILL, SWT.FILL, true, true);
			lst.setLayoutData(gd);
			for (String success : successes) {
				lst.add(success);
			}
			
		}

		private Composite createComposite(Composite parent, int numColumns) {
			Composite composite = new Composite(parent, SWT.NONE);
			GridLayout layout = new GridLayout();
			layout.marginHeight= 0;
			layout.marginWidth= 0;
			layout.horizontalSpacing= 0;
			layout.verticalSpacing= 0;
			layout.numColumns= numColumns;
			composite.setLayout(layout);
			return composite;

		}

		protected void createFailureArea(Composite parent) {
			// Two columns, so the "Details" caption and the reason label sit side by side while
			// the heading and list span both columns.
			Composite failureComposite = createComposite(parent, 2);
			GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
			if (successes.size() > 0)
				gd.heightHint = 100;
			failureComposite.setLayoutData(gd);
			
			// Carries no text; spanning both columns, it leaves an empty row above the heading.
			Label l = new Label(failureComposite, SWT.NONE);
			gd = new GridData();
			gd.horizontalSpan = 2;
			l.setLayoutData(gd);
			
			l = new Label(failureComposite, SWT.NONE);
			l.setText(NLS.bind(ExportToWordMessages.ExportStatus_Artifacts_Not_Exported, failures.size()));
			gd = new GridData();
			gd.horizontalSpan = 2;
			l.setLayoutData(gd);
			
			// SINGLE selection keeps one reason shown at a time.
			final org.eclipse.swt.widgets.List list = new org.eclipse.swt.widgets.List(failureComposite, SWT.BORDER | SWT.SINGLE
					| SWT.V_SCROLL | SWT.H_SCROLL);
			gd = new GridData(SWT.FILL, SWT.FILL, true, true);
			gd.horizontalSpan = 2;
			list.setLayoutData(gd);

			for (Pair<String, String> failure : failures) {
				list.add(failure.left);
			}

			l = new Label(failureComposite, SWT.NONE);
			l.setText(ExportToWordMessages.ExportStatus_Details);
			
			failureLabel = new Label(failureComposite, SWT.NONE);
			failureLabel.setLayoutData(new GridData(SWT.FILL, SWT.DEFAULT, true, false));

			list.addSelectionListener(new SelectionAdapter() {

				@Override
				public void widgetSelected(SelectionEvent e) {
					// For example, selecting the third row gives index 2 and shows
					// failures.get(2).right. An index of -1 means nothing is selected, and the
					// label is cleared.
					int index = list.getSelectionIndex();
					if (index != -1) {
						final String reason = failures.get(index).right;
						updateFailureLabel(reason);
					}
					else
						updateFailureLabel(new String());
				}

			});
		}

		protected void createResultsArea(Composite parent) {
			Composite comp = new Composite(parent, SWT.NONE);
			comp.setLayout(new GridLayout());
			comp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			// A section is built only when its list is non-empty, while the folder link is always
			// added.
			if (successes.size() > 0)
				createSuccessArea(comp);
			if (failures.size() > 0)
				createFailureArea(comp);
			Link folderLink = new Link(comp, SWT.NONE);
			folderLink.setText("<A>" + RDMUIMessages.Export_Open_Folder + "</A>"); //$NON-NLS-1$ //$NON-NLS-2$
			folderLink.addSelectionListener( new SelectionAdapter() {

				@Override
				public void widgetSelected(SelectionEvent e) {
					openPressed();
				}
				
			});

		}

		private void updateFailureLabel(String label) {
			failureLabel.setText(label);
		}
		
		@Override
		protected void createButtonsForButtonBar(Composite parent) {
			createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		}		
		
		/**
		 * Opens the parent directory of the first successful file with the system's default
		 * program. Does nothing when no file was created.
		 */
		private void openPressed() {
			if ( successes.size() != 0) {
				File f = new File(successes.get(0));
				Program.launch(f.getParentFile().toString());
			}
		}
		
	}
}
