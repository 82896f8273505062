/*
 * Sets the width of the n-th TableColumn among the table's children, counting only column
 * children. apply swaps the stored width with the column's current one, so rollback just calls
 * apply again to restore it.
 */
package com.ibm.rdm.ui.richtext.commands;

import com.ibm.rdm.richtext.model.FlowType;
import com.ibm.rdm.richtext.model.Table;
import com.ibm.rdm.richtext.model.TableColumn;

public class ResizeColumn extends MiniEdit {

	private Table table;
	private int columnIndex;
	private String newWidth;

	public ResizeColumn(Table table, int columnIndex, String newWidth) {
		this.table = table;
		this.columnIndex = columnIndex;
		this.newWidth = newWidth;
	}

	@Override
	public void apply() {
		String tmpWidth = null;
		
		int currentIndex = 0;
		for (FlowType flowType : table.getChildren()) {
			if (flowType instanceof TableColumn) {
				if (columnIndex == currentIndex) {
					tmpWidth = ((TableColumn)flowType).getWidth();
					((TableColumn)flowType).setWidth(newWidth);
				}
				currentIndex++;
			}
		}
		// If no column matches the index, the stored width becomes null.
		newWidth = tmpWidth;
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
