/*
 * Action handler for a clickable name figure. Each click opens the baseline entry given at
 * construction through BaselineUtil.openBaseline.
 */
package com.ibm.rdm.baseline.ui.editor;

import com.ibm.rdm.baseline.ui.utils.BaselineEntry;
import com.ibm.rdm.baseline.ui.utils.BaselineUtil;
import com.ibm.rdm.ui.search.figures.ResourceNameFigure;

public class OpenBaselineActionHandler implements ResourceNameFigure.ActionHandler {

	private BaselineEntry baseline;
	
	public OpenBaselineActionHandler (BaselineEntry baseline){
		this.baseline = baseline;
	}
	
	public void handleAction () {
		BaselineUtil.openBaseline(baseline);
	}
}
