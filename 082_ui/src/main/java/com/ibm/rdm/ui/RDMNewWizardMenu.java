/*
 * Builds the New-wizard menu from the base class's shortcut items, sorting action items by label
 * and optionally pinning the new-project wizard at the top. addItems takes the action entries out
 * of the shortcut list and holds back the project entry. It sorts the rest, puts the held entry
 * first with a separator after it, and appends any shortcuts that are not actions.
 */
package com.ibm.rdm.ui;

import com.ibm.rdm.ui.wizards.NewProjectWizard;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.Separator;
import org.eclipse.ui.IPluginContribution;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.actions.BaseNewWizardMenu;

public class RDMNewWizardMenu extends BaseNewWizardMenu {

	/**
	 * Set only through the two-argument constructor. When false, the new-project shortcut is
	 * dropped from the menu altogether.
	 */
	boolean showNewProject = true;
	
	public RDMNewWizardMenu(IWorkbenchWindow window) {
		super(window, null);
	}
	
	public RDMNewWizardMenu(IWorkbenchWindow window, boolean showNewProject){
		this(window);
		this.showNewProject = showNewProject;
	}
	
	@Override
	protected void addItems(List list) {
		ArrayList shortCuts = new ArrayList();
		addShortcuts(shortCuts);
		
		Object newProjectAction = null;
		Iterator iterator = shortCuts.iterator();
		while (iterator.hasNext()) {
			Object curr = iterator.next();
			if (curr instanceof ActionContributionItem){
				iterator.remove();
				boolean isProjectAction = isProjectAction(((ActionContributionItem)curr).getAction());
				if (!isProjectAction){					
					list.add(curr);
				} else {
					if (showNewProject){
						newProjectAction = curr;
					}
				}
			}
		}
		
		// The comparator casts every element, so the list must hold only ActionContributionItem
		// instances at this point. For example, [Beta, Alpha] with the project item held back ends
		// as [Project, separator, Alpha, Beta].
		Collections.sort(list, new Comparator(){

			public int compare(Object o1, Object o2) {
				ActionContributionItem item1 = (ActionContributionItem)o1;
				ActionContributionItem item2 = (ActionContributionItem)o2;
				
				return item1.getAction().getText().compareTo(item2.getAction().getText());
			}});
		
		if (newProjectAction != null){
			list.add(0, new Separator());
			list.add(0, newProjectAction);
		}
		
		if (!shortCuts.isEmpty()){
			list.addAll(shortCuts);
		}
	}

	private boolean isProjectAction(IAction action) {
		if (action instanceof IPluginContribution){
			return NewProjectWizard.ID.equals(((IPluginContribution)action).getLocalId());
		}
		
		return false;	
	}


}
