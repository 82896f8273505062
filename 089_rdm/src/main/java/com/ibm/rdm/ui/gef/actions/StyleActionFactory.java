/*
 * Creates the bold, italic and underline toggle actions for a context, and fills toolbars with
 * font and colour items looked up by id in an action registry. contributeStyleItems and
 * contributeColorActions only read actions by id, so those ids need to be registered before they
 * run.
 */
package com.ibm.rdm.ui.gef.actions;

import com.ibm.rdm.ui.forms.figures.Icons;
import com.ibm.rdm.ui.gef.contexts.ActionService;

import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.ui.IWorkbenchPage;

public class StyleActionFactory {

	public static void contributeActions(ActionService actionService) {
		// If findAdapter yields null, the actions are still created and registered, and
		// BooleanStyleAction.update then disables them.
		StyleProvider styleProvider = actionService.getContext().findAdapter(StyleProvider.class);
		BooleanStyleAction bold = new BooleanStyleAction("ibm.rdm.style.bold", styleProvider); //$NON-NLS-1$
		bold.setImageDescriptor(Icons.FONT_BOLD);
		BooleanStyleAction italic = new BooleanStyleAction("ibm.rdm.style.italic", styleProvider); //$NON-NLS-1$
		italic.setImageDescriptor(Icons.FONT_ITALIC);
		BooleanStyleAction underline = new BooleanStyleAction("ibm.rdm.style.underline", styleProvider); //$NON-NLS-1$
		underline.setImageDescriptor(Icons.FONT_UNDERLINE);
		actionService.registerAction(bold, 7, true);
		actionService.registerAction(italic, 7, true);
		actionService.registerAction(underline, 7, true);
	}
	
	public final static void contributeStyleItems(IToolBarManager toolBarManager, ActionRegistry registry, IWorkbenchPage page) {
		toolBarManager.add(new FontNameContributionItem(page));
		toolBarManager.add(new Separator());
		toolBarManager.add(new FontHeightContributionItem(page));
		toolBarManager.add(new Separator());
		toolBarManager.add(registry.getAction("ibm.rdm.style.bold")); //$NON-NLS-1$
		toolBarManager.add(registry.getAction("ibm.rdm.style.italic")); //$NON-NLS-1$
		toolBarManager.add(registry.getAction("ibm.rdm.style.underline")); //$NON-NLS-1$
	}
	
	public static void contributeColorActions(IToolBarManager toolBarManager, ActionRegistry registry) {
		toolBarManager.add(registry.getAction("ibm.rdm.style.background")); //$NON-NLS-1$
		// Only the line colour action is treated as optional and skipped when missing; the
		// background and font brush ids are added without a check.
		IAction line = registry.getAction("ibm.rdm.style.lineColor"); //$NON-NLS-1$
		if(line != null)
			toolBarManager.add(line);
		toolBarManager.add(registry.getAction("ibm.rdm.style.fontBrush")); //$NON-NLS-1$
	}
	
}
