package com.ibm.rdm.ui.search;

import com.ibm.rdm.ui.wizards.NewProjectWizard;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.ui.IPluginContribution;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.actions.BaseNewWizardMenu;

/**
 * RDM specific New wizard menu that lists the shortcut wizards and can
 * optionally hide the New Project wizard.
 */
public class RDMNewWizardMenu extends BaseNewWizardMenu {

	boolean showNewProject  = true;
	
	/**
	 * Creates a new <code>RDMNewWizardsMenu</code> class.
	 * @param window
	 */
	public RDMNewWizardMenu(IWorkbenchWindow window) {
		super(window, null);
	}
	
	/**
	 * Creates a new <code>RDMNewWizardsMenu</code> class.
	 * @param window
	 */
	public RDMNewWizardMenu(IWorkbenchWindow window, boolean showNewProject) {
		this(window);
		this.showNewProject = showNewProject;
	}



	/**
	 * Override and add own menu structure.
	 * This consists of a structure were some other top-level command ordering is
	 * removed.
	 *
	 *
	 * @see org.eclipse.ui.actions.BaseNewWizardMenu#addItems(java.util.List)
	 */
	protected void addItems(List list) {
		// Shortcuts are collected into a scratch list so action items can be moved out first and
		// anything else appended after them.
		ArrayList shortCuts = new ArrayList();
		addShortcuts(shortCuts);
		
		// move the action contributions to the found list.
		Iterator iterator = shortCuts.iterator();
		while(iterator.hasNext()) {
			Object curr= iterator.next();
			if (curr instanceof ActionContributionItem) {
				// Removed whether or not it is kept, so a filtered New Project action is dropped
				// rather than appended with the leftovers.
				iterator.remove();
				// remove the new project action if it is not supported and we're filtering against it
				if(showNewProject ||
						!isProjectAction(((ActionContributionItem)curr).getAction())) {
				list.add(curr);
				}
			}
		}

		if (!shortCuts.isEmpty()) {
			// append the rest of the shortcuts.
			list.addAll(shortCuts);
		}
	}

	/**
	 * Only contributions that expose a local id can be recognised; any other action is never
	 * treated as the project wizard.
	 */
	private boolean isProjectAction(IAction action) {
		if(action instanceof IPluginContribution) {
			return NewProjectWizard.ID.equals(((IPluginContribution)action).getLocalId());
		}
		return false;
	}
}
