/*
 * Once the action's button is filled in, a selection listener on it looks up an EditSession from
 * the parent and reports the edit as applied. setStyleProvider passes its provider on to the
 * wrapped StyleAction.
 */
package com.ibm.rdm.ui.gef.actions;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Contributes a style action as a button and notifies the parent's
 * edit session when the button is selected.
 */
public class StyleActionContributionItem extends ActionContributionItem implements StyleContribution {
		
	public StyleActionContributionItem(IAction action) {
		super(action);
	}
	
	@Override
	public void fill(Composite parent) {
		// The child count taken before filling is the index at which super.fill adds the new
		// control, and that control is taken to be a Button.
		int controlIndex = parent.getChildren().length;
		super.fill(parent);
		Control[] children = parent.getChildren();
		Button control = (Button)children[controlIndex];
		control.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
				fireApplied();
			}
			public void widgetSelected(SelectionEvent e) {
				fireApplied();
			}
		});
	}

	protected void fireApplied() {
		// Needs a parent that is IAdaptable; with no EditSession adapter, nothing is notified.
		IAdaptable provider = (IAdaptable)getParent();
		EditSession context = provider.getAdapter(EditSession.class);
		if(context != null) {
			context.notifyApplied();
		}
	}


	@Override
	public void setStyleProvider(StyleProvider provider) {
		((StyleAction)getAction()).setStyleProvider(provider);
		
	}
}
