/*
 * Wizard page that shows configuration parameters and their values as rows of a two-column table,
 * with a label for validation feedback below it. Rows are appended through the addToList overloads
 * and removed with clearSummary, and setValidationMessage updates the label's text and color. All
 * of these require createControl to have created the table and label first.
 */
package com.ibm.rdm.app.config.ui;

import com.ibm.rdm.app.config.ui.util.Messages;
import com.ibm.rdm.app.config.ui.util.WorkbenchUtils;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class SummaryWizardPage extends WizardPage implements IWizardPage {

	private Table summary;
	private Label validationMessage;

	/**
	 * Creates a new wizard page.
	 * 
	 * @param pageName
	 *            the name of this page
	 */
	protected SummaryWizardPage(final String pageName) {
		super(pageName);
	}

	public void createControl(final Composite parent) {
		Composite summaryComposite = new Composite(parent, SWT.NONE);
		// Three columns: filler composites on the left and right of the group that holds the
		// table.
		summaryComposite.setLayout(new GridLayout(3, false));
		summaryComposite.setLayoutData(new GridData(GridData.FILL_BOTH));

		Composite left = new Composite(summaryComposite, 4);
		left.setLayoutData(new GridData(GridData.FILL_BOTH));

		Group summaryGroup = new Group(summaryComposite, SWT.NONE);
		final GridLayout gl = new GridLayout(1, true);
		summaryGroup.setLayout(gl);
		GridData gd = new GridData(GridData.FILL_BOTH);
		summaryGroup.setLayoutData(gd);
		summaryGroup.setText(Messages.Summary_Group);

		Composite right = new Composite(summaryComposite, 4);
		right.setLayoutData(new GridData(GridData.FILL_BOTH));

		Composite mainComposite = new Composite(summaryGroup, 4);
		GridLayout gridLayout = new GridLayout(1, false);
		mainComposite.setLayout(gridLayout);
		GridData gridData = new GridData(GridData.FILL_BOTH);
		mainComposite.setLayoutData(gridData);

		summary = new Table(mainComposite, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
		summary.setLayoutData(new GridData(GridData.FILL_BOTH));
		summary.setHeaderVisible(true);

		TableColumn col1 = new TableColumn(summary, SWT.NONE);
		col1.setText(Messages.Summary_Header_Parameter);
		col1.setWidth(250);

		TableColumn col2 = new TableColumn(summary, SWT.NONE);
		col2.setText(Messages.Summary_Header_Value);
		col2.setWidth(200);

		// Starts with a prompt that setValidationMessage later replaces.
		validationMessage = new Label(mainComposite, 256);
		validationMessage.setText(Messages.UseCheckToValidate_Msg);

		setControl(summaryComposite);

	}

	/**
	 * Adds a row with text in the first column only; a null item gives an empty row.
	 */
	public synchronized void addToList(String item) {
		TableItem newItem = new TableItem(summary, SWT.NONE);
		newItem.setText(item == null ? "" : item);
		newItem.setText(0, item == null ? "" : item);
	}

	/**
	 * A null label adds an empty row in place of a label/value row and ignores the value; a null
	 * value leaves the second column empty.
	 */
	public synchronized void addToList(String label, String value) {
		if (label == null) {
			addToList("");
			return;
		}

		TableItem newItem = new TableItem(summary, SWT.NONE);
		newItem.setText(label);
		newItem.setText(0, label);
		newItem.setText(1, value == null ? "" : value);
	}

	/**
	 * Pairs labels and values by index. The lengths are compared only when assertions are enabled,
	 * and a values array shorter than labels throws ArrayIndexOutOfBoundsException.
	 */
	public synchronized void addToList(String[] labels, String[] values) {
		assert labels.length == values.length;
		for (int i = 0; i < labels.length; i++) {
			addToList(labels[i], values[i]);
		}
	}

	public synchronized void clearSummary() {
		summary.removeAll();
	}

	public boolean canValidate() {
		return true;
	}

	/**
	 * A null message shows as empty text, and the color switches between the error and default
	 * colors according to isError.
	 */
	public void setValidationMessage(String message, boolean isError) {
		validationMessage.setText(message == null ? "" : message);
		if (isError) {
			validationMessage.setForeground(WorkbenchUtils.COLOR_ERROR);
		} else {
			validationMessage.setForeground(WorkbenchUtils.COLOR_DEFAULT);
		}
	}
}
