/*
 * Create-collection button that skips the wizard menu. A press searches the active workbench
 * window's new-wizard shortcuts for the collection wizard action and runs it directly. The action
 * is cached once found. If it is not found, the press does nothing and the search is repeated on
 * the next press.
 */
package com.ibm.rdm.ui.explorer.projectdashboard;

import com.ibm.rdm.repository.client.Project;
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

public class CreateCollectionFigure extends CreateArtifactFigure {

  /**
   * A null value means either no search has run yet or the last search found nothing.
   */
  private IAction newCollectionAction;

  public CreateCollectionFigure(ResourceManager resourceManager, GraphicalEditPart part, Font boldFont, boolean isEnabled, Project project) {
	  super(resourceManager, part, boldFont, isEnabled);
	}

  @Override
  protected void showNewMenu() {
    // The lookup is lazy, so the workbench window is only consulted on the first press, or again
    // after an empty result.
    if (newCollectionAction == null) {
      newCollectionAction = new NewCollectionWizardFinder(RDMSearchUIPlugin.getDefault().getWorkbench()
          .getActiveWorkbenchWindow()).getNewCollectionAction();
    }
    // When the wizard is not among the shortcuts, the press is silently ignored.
    if (newCollectionAction != null) {
      newCollectionAction.run();
    }
  }

	@Override
	protected ImageDescriptor getImageDescriptor() {
		return Icons.CREATE_COLLECTION_DASHBOARD;
	}

	@Override
	protected String getLabelText() {
		return ExplorerMessages.CreateCollectionFigure_0;
	}
	
  /**
   * Finds the new collection wizard action among the new wizard shortcuts
   */
  private static class NewCollectionWizardFinder extends BaseNewWizardMenu {
    /**
     * Builds a new-wizard menu only to reuse addShortcuts; it is never shown as a menu here.
     */
    public NewCollectionWizardFinder(IWorkbenchWindow workbenchWindow) {
      super(workbenchWindow, null);
    }

    /**
     * Returns the first ActionContributionItem whose action is a plugin contribution with the
     * collection wizard's local id. Other item kinds are skipped, and null is returned when
     * nothing matches.
     */
    IAction getNewCollectionAction() {
      // Filled by addShortcuts with the contribution items for the window's new-wizard shortcuts.
      List shortCuts = new ArrayList();
      addShortcuts(shortCuts);
      Iterator iterator = shortCuts.iterator();
      while (iterator.hasNext()) {
        Object curr = iterator.next();
        if (curr instanceof ActionContributionItem) {
          IAction action = ((ActionContributionItem) curr).getAction();
          if (action instanceof IPluginContribution) {
            if ("com.ibm.rdm.collection.ui.wizards.new".equals(((IPluginContribution) action).getLocalId())) { //$NON-NLS-1$
              return action;
            }
          }

        }
      }
      return null;
    }

  }
}
