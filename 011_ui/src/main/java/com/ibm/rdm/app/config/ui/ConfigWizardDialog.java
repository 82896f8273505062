package com.ibm.rdm.app.config.ui;

import com.ibm.rdm.app.config.ui.util.Messages;

import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

/**
 * Default wizard dialog for Application Configuration, adds some additional 
 * button to support the validation of each wizard page.
 */
public class ConfigWizardDialog extends WizardDialog {
	private Button validate;
	private Button nextProblem;

	public ConfigWizardDialog(Shell parentShell, IWizard newWizard) {
		super(parentShell, newWizard);
	}


	protected Point getInitialSize() {
		return new Point(800,600);
	}
	
	
	protected void createButtonsForButtonBar(Composite parent) {
		// Both buttons are created only once, so a later call to this method does not add
		// duplicates; they go before the standard wizard buttons so they appear to their left.
		if (validate == null) {
			// 1025 and 1026 are the button ids for the two extra buttons; each must differ from
			// the ids the standard wizard buttons use.
			validate = createButton(parent, 1025, Messages.Validate_Button, false);
			validate.setToolTipText(Messages.Validate_Button_Tip);
			validate.addSelectionListener(validationListener);
		}
		if (nextProblem == null) {
			nextProblem = createButton(parent, 1026, Messages.NextProblem_Button, false);
			nextProblem.setToolTipText(Messages.NextProblem_Button_Tip);
			nextProblem.addSelectionListener(validationListener);
			// Hidden at first; it is shown only once some later page is reported as having
			// problems.
			nextProblem.setVisible(false);
		}
		super.createButtonsForButtonBar(parent);

	}

	public void updateButtons() {
		// The parent refreshes the standard buttons first; the extra buttons are refreshed only
		// for a ConfigWizard, since other wizards do not report validation state.
		super.updateButtons();
		if (getConfigWizard() != null) {
			validate.setVisible(getConfigWizard().canValidate());
			nextProblem.setVisible(getConfigWizard().morePagesWithProblems(getConfigWizard().getCurrentPage()));
		}
	}


	/**
	 * @return the wizard as a configuration wizard
	 */
	protected ConfigWizard getConfigWizard() {
		// Returns null for any other wizard type, so callers must check for null before using the
		// result.
		if (getWizard() != null && getWizard() instanceof ConfigWizard)
			return (ConfigWizard) getWizard();
		return null;
	}

	/**
	 * listener for the 2 buttons we added
	 */
	protected SelectionListener validationListener = new SelectionListener() {

		public void widgetDefaultSelected(SelectionEvent e) {
			// A default selection, such as pressing Enter on a focused button, is handled the same
			// way as a click.
			widgetSelected(e);
		}


		public void widgetSelected(SelectionEvent e) {
			//handle the click on the "next Problem" button
			if (e.getSource().equals(nextProblem)) {
				// Unlike the validate branch, this branch does not check for a ConfigWizard first.
				showPage(getConfigWizard().getNextPageWithProblems(getCurrentPage()));
			}
			else if (e.getSource().equals(validate) && getConfigWizard() != null) {
				//the user asked us to perform the validation of the current wizard
				IWizardPage page = getConfigWizard().performValidation();
				if (page != null) { //we found something wrong, display the page with issue
					showPage(page);
					// The "next problem" button stays visible only while problem pages remain
					// after the one just shown.
					nextProblem.setVisible(getConfigWizard().morePagesWithProblems(page));
					// The last page is treated as the summary page; the warning is set only if it
					// really is a SummaryWizardPage.
					IWizardPage summaryPage = getConfigWizard().getPages()[getConfigWizard().getPageCount() -1]; //get the last page expected to have all the pages summary
					if (summaryPage != null && summaryPage instanceof SummaryWizardPage) { //set a warning message on it
						((SummaryWizardPage) summaryPage).setValidationMessage(Messages.PossibleInvalidValuesDetected_Msg, true);
					}
				}

				else { //everything seems perfect, show the last page
					// When no page has problems, focus moves to the summary page, but only if the
					// last page is a SummaryWizardPage.
					page = getConfigWizard().getPages()[getConfigWizard().getPageCount() -1]; //get the last page expected to have all the pages summary
					if (page != null && page instanceof SummaryWizardPage) {
						showPage(page);
						((SummaryWizardPage) page).setValidationMessage(Messages.NoInvalidValuesDetected_Msg, false);
					}
				}
			}
		}
	};

}
