/*
 * Create-requirement button that skips the wizard menu. A press looks for the requirement wizard
 * action among the active workbench window's new-wizard shortcuts and runs it. The action is
 * cached after it is first found. A missing wizard makes the press a no-op, and the lookup is
 * retried on the next press.
 */
package com.ibm.rdm.ui.explorer.projectdashboard;

import com.ibm.rdm.ui.explorer.ExplorerMessages;
import com.ibm.rdm.ui.explorer.icons.Icons;
import com.ibm.rdm.ui.search.RDMSearchUIPlugin;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.graphics.Font;
import org.eclipse.ui.IPluginContribution;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.actions.BaseNewWizardMenu;

public class CreateRequirementFigure extends CreateArtifactFigure {

	/**
	 * Cached wizard action; null until a lookup succeeds.
	 */
	IAction newRequirementsAction;
	
  public CreateRequirementFigure(ResourceManager resourceManager, GraphicalEditPart part, Font boldFont, boolean isEnabled) {
	  super(resourceManager, part, boldFont, isEnabled);
	}

	@Override
  protected void showNewMenu() {

    // new requirements dialog
    if (newRequirementsAction == null) {
      // The lookup is lazy and repeats on each press while it keeps returning null.
      newRequirementsAction = new NewRequirementWizardFinder(RDMSearchUIPlugin.getDefault().getWorkbench()
          .getActiveWorkbenchWindow()).getNewRequirementAction();
    }
    // Nothing runs when the requirement wizard is not among the shortcuts.
    if (newRequirementsAction != null) {
    	newRequirementsAction.run();
    }
  }

	@Override
	protected ImageDescriptor getImageDescriptor() {
		return Icons.CREATE_REQUIREMENT_DASHBOARD;
	}

	@Override
	protected String getLabelText() {
		return ExplorerMessages.CreateRequirementFigure_0;
	}
	
  /**
   * Finds the new requirement wizard action among the new wizard shortcuts
   */
  private static class NewRequirementWizardFinder extends BaseNewWizardMenu {
    /**
     * Extends BaseNewWizardMenu only to reach addShortcuts; the instance is never displayed.
     */
    public NewRequirementWizardFinder(IWorkbenchWindow workbenchWindow) {
      super(workbenchWindow, null);
    }

    /**
     * Scans the shortcut items in order and returns the first action contributed with the
     * requirement wizard's local id. Non-action items are skipped, and null is returned when no
     * item matches.
     */
    IAction getNewRequirementAction() {
      // addShortcuts fills this list with one contribution item per new-wizard shortcut of the
      // window.
      List shortCuts = new ArrayList();
      addShortcuts(shortCuts);
      Iterator iterator = shortCuts.iterator();
      while (iterator.hasNext()) {
        Object curr = iterator.next();
        if (curr instanceof ActionContributionItem) {
          IAction action = ((ActionContributionItem) curr).getAction();
          if (action instanceof IPluginContribution) {
            if ("com.ibm.rdm.requirement.wizards.new".equals(((IPluginContribution) action).getLocalId())) { //$NON-NLS-1$
              return action;
            }
          }

        }
      }
      return null;
    }

  }

}
