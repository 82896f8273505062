/*
 * Supplies only the localized label for a results menu entry; no behavior is defined here.
 */
package com.ibm.rdm.review.ui.actions;

import com.ibm.rdm.review.ui.Messages;

import org.eclipse.jface.action.Action;

public class SetAdvancedResultsAction extends Action {

	public SetAdvancedResultsAction(){
		setText(Messages.SetAdvancedResultsAction_Set_Status_of_Specific_Artifacts);	
	}
}
