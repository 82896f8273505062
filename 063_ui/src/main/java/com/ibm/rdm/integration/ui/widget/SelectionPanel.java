/*
 * Shows a list of strings as a checkable table beside Select all and Deselect all buttons, and
 * reports which rows are checked. setItems fills the table with every row checked. Each change to
 * the rows, whether through setItems, a click in the table or either button, goes through
 * checkComplete, which fires the inherited notifyListeners so an owner can re-read isComplete or
 * getCheckedValues.
 */
package com.ibm.rdm.integration.ui.widget;

import com.ibm.rdm.integration.ui.Messages;
import com.ibm.rdm.ui.widget.Panel;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

public class SelectionPanel extends Panel {

	private Table table;
	private Button selectButton;
	private Button deselectButton;

	public SelectionPanel(Composite parent) {
		super(parent, SWT.NONE);
		createControl();
	}

	/**
	 * Replaces all rows. An empty list leaves the table empty, so isComplete becomes false.
	 */
	public void setItems(List<String> entries) {
		table.removeAll();

		for (String entry : entries) {
			TableItem item = new TableItem(table, SWT.NONE);
			item.setText(entry);
			item.setChecked(true);
		}
		checkComplete();
	}

	/**
	 * Returns row indices, not texts, in ascending order; e.g. rows a, b, c with b unchecked give
	 * [0, 2].
	 */
	public List<Integer> getCheckedValues() {
		List<Integer> selectedValues = new ArrayList<Integer>();

		for (int i = 0; i < table.getItemCount(); i++) {
			TableItem item = table.getItem(i);
			if (item.getChecked())
				selectedValues.add(new Integer(i));
		}

		return selectedValues;
	}

	/**
	 * These are the highlighted rows, which are independent of the check boxes.
	 */
	public int[] getSelectionValues() {
		return table.getSelectionIndices();

	}

	public void createControl() {

		setLayout(new GridLayout(2, false));
		setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));

		table = new Table(this, SWT.MULTI | SWT.CHECK | SWT.V_SCROLL | SWT.BORDER);
		table.setLayoutData(new GridData(GridData.FILL_BOTH));

		// SWT also sends Selection when a check box is toggled, so check changes reach the
		// listeners here.
		table.addListener(SWT.Selection, new Listener() {

			public void handleEvent(Event event) {
				checkComplete();
			}
		});

		Composite buttonGroup = new Composite(this, SWT.NONE);
		buttonGroup.setLayout(new GridLayout());
		buttonGroup.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_FILL));

		// One listener serves both buttons: it checks every row for Select all and, since checked
		// starts false, unchecks every row for anything else.
		Listener listener = new Listener() {
			public void handleEvent(Event event) {
				boolean checked = false;
				if (event.widget == selectButton)
					checked = true;
				else if (event.widget == deselectButton)
					checked = false;
				TableItem[] items = table.getItems();
				for (TableItem item : items)
					item.setChecked(checked);
				checkComplete();
			}
		};

		selectButton = new Button(buttonGroup, SWT.PUSH);
		selectButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		selectButton.setText(Messages.Select_all);
		selectButton.addListener(SWT.Selection, listener);

		deselectButton = new Button(buttonGroup, SWT.PUSH);
		deselectButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		deselectButton.setText(Messages.Deselect_all);
		deselectButton.addListener(SWT.Selection, listener);
	}

	protected void checkComplete() {
		notifyListeners();
	}

	/**
	 * True as soon as one row is checked; an empty table gives false.
	 */
	public boolean isComplete() {
		for (int i = 0; i < table.getItemCount(); i++) {
			TableItem item = table.getItem(i);
			if (item.getChecked())
				return true;
		}
		return false;
	}

}
