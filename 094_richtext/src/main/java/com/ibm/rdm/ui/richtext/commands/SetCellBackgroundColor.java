/*
 * Edit that swaps a table cell's background color with a stored one.
 */
package com.ibm.rdm.ui.richtext.commands;

import com.ibm.rdm.richtext.model.RGBColor;
import com.ibm.rdm.richtext.model.TableData;

public class SetCellBackgroundColor extends MiniEdit {

	private TableData tableData;
	private RGBColor rgb;
	
	public SetCellBackgroundColor(TableData tableData, RGBColor rgb){
		this.tableData = tableData;
		this.rgb = rgb;
	}
	
	@Override
	public void apply() {
		RGBColor tmpRGB  = tableData.getBackgroundColor();
		tableData.setBackgroundColor(rgb);	
		// Keeping the old color makes apply a swap, so rollback's second swap restores it: red set
		// over blue stores blue, then rollback puts blue back.
		rgb = tmpRGB;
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
