/*
 * Lets the user choose whether the new project is created from a template and, if so, which one.
 * The check box enables or disables the template table, and both the check box and a table
 * selection trigger revalidation. validatePage stores the chosen template's location under
 * "project.template" in the shared options map, or removes that key when the box is unchecked.
 * Table rows are the keys of TEMPLATE_LOCATION_MAP.
 */
package com.ibm.rdm.ui.wizards;

import com.ibm.rdm.ui.RDMUIMessages;
import com.ibm.rdm.ui.projects.ProjectCreationConstants;

import java.util.Map;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

public class TemplatePage extends WizardPage {

	private Table templateTable;

	private Button checkBox;
	private Map<String, Object> options; 
	/**
	 * constructor
	 */
	public TemplatePage(Map<String,Object>options) {
		super("template");
		this.options = options;
		setTitle(RDMUIMessages.TemplatePage_project);
		setMessage(RDMUIMessages.TemplatePage_create_project);
	}

	/**
	 * Create contents of the wizard page.
	 * 
	 * @param parent
	 */
	public void createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NULL);

		GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = 0;
		container.setLayout(layout);
		container.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false));

		setControl(container);
		
		checkBox = new Button(container, SWT.CHECK);
		checkBox.setText(RDMUIMessages.TemplatePage_create);
		// The box starts checked; the applyTemplate(true) call at the end of createControl then
		// enables the table and records the default template.
		checkBox.setSelection(true);
		checkBox.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				applyTemplate(((Button)e.widget).getSelection());
			}
		});
		
		templateTable = new Table(container, SWT.BORDER);
		GridData gd = new GridData(GridData.FILL,GridData.FILL,true,true);
		templateTable.setLayoutData(gd);
		// The table stays disabled until applyTemplate runs below.
		templateTable.setEnabled(false);
		templateTable.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				setPageComplete(validatePage());
			}
		});

		populateTemplates(templateTable);
		// Runs after populateTemplates, so validation sees the default row already selected.
		applyTemplate(true);

		setControl(container);
	}


	void applyTemplate(boolean doTemplate) {
		templateTable.setEnabled(doTemplate);
		setPageComplete(validatePage());
	}


	/**
	 * Row order follows the map's key set, so row 0 is only a fallback. If the base template is
	 * present, the selection moves to it.
	 */
	void populateTemplates(Table table) {
		String[] templates = getTemplates();
		for (String template : templates) {
			TableItem item = new TableItem(table, SWT.NONE);
			item.setText(template);
		}
		
		table.select(0);

		for (int i = 0; i < table.getItems().length; i++) {
			TableItem item = table.getItem(i);
			if (item.getText().equals(ProjectCreationConstants.PROJECT_TEMPLATE_BASE)) {
				table.select(i);
				break;
			}
		}
	}


	/**
	 * While the box is checked with no row selected, the page is incomplete. Otherwise it is
	 * always complete. The stored value is the map's location for the displayed name, not the name
	 * itself.
	 */
	protected boolean validatePage() {
		if (checkBox.getSelection()) {
			TableItem[] selection = templateTable.getSelection();
			if (selection.length <= 0) {
				return false;
			}
			String template = templateTable.getSelection()[0].getText();
			options.put("project.template", ProjectCreationConstants.TEMPLATE_LOCATION_MAP.get(template)); //$NON-NLS-1$ 
		} else {
			// Removing the key means a later consumer sees no template, even if one was recorded
			// before the box was unchecked.
			options.remove("project.template");
		}
		return true;
	}

	public String[] getTemplates() {
		return ProjectCreationConstants.TEMPLATE_LOCATION_MAP.keySet().toArray(new String[0]);
	}
}
