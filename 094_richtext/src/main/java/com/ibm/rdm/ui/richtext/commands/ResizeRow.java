/*
 * Sets the height of the n-th TableRow among the table's children, skipping non-row children when
 * counting. Each apply swaps the stored height with the row's current one, so rollback is simply a
 * second apply.
 */
package com.ibm.rdm.ui.richtext.commands;

import com.ibm.rdm.richtext.model.FlowType;
import com.ibm.rdm.richtext.model.Table;
import com.ibm.rdm.richtext.model.TableRow;

public class ResizeRow extends MiniEdit {

	private Table table;
	private int rowIndex;
	private String newHeight;

	public ResizeRow(Table table, int rowIndex, String newHeight) {
		this.table = table;
		this.rowIndex = rowIndex;
		this.newHeight = newHeight;
	}

	@Override
	public void apply() {
		String tmpHeight = null;
		
		int currentIndex = 0;
		for (FlowType flowType : table.getChildren()) {
			if (flowType instanceof TableRow) {
				// A rowIndex of 1 matches the second TableRow, whatever other children come before
				// it.
				if (rowIndex == currentIndex) {
					tmpHeight = ((TableRow)flowType).getHeight();
					((TableRow)flowType).setHeight(newHeight);
				}
				currentIndex++;
			}
		}
		newHeight = tmpHeight;
	}

	@Override
	public boolean canApply() {
		return true;
	}

	@Override
	public void rollback() {
		apply(); 
	}

}
