/*
 * Wires the font and color style actions into an ActionService and onto toolbars.
 * contributeActions creates only the bold, italic and underline toggles. They share the
 * StyleProvider adapted from the service's context. The two toolbar methods look up actions by id
 * in an ActionRegistry, so the ids they use must already be registered there. ACTION_IDs lists all
 * eight style ids declared in StyleActionIds.
 */
package com.ibm.rdm.ui.gef.actions;

import static com.ibm.rdm.ui.gef.actions.StyleActionIds.*;

import com.ibm.rdm.ui.forms.figures.Icons;
import com.ibm.rdm.ui.gef.contexts.ActionService;

import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.ui.IWorkbenchPage;

public class StyleActionFactory {
		
	public static final String[] ACTION_IDs = new String[] {
		STYLE_BACKGROUND,
		STYLE_LINE_COLOR,
		STYLE_BOLD,
		STYLE_FONT_BRUSH,	
		STYLE_FONT_NAME,
		STYLE_FONT_SIZE,
		STYLE_ITALIC,
		STYLE_UNDERLINE
	};

	/**
	 * Style Actions
	 * 
	 * @param actionService
	 */
	public static void contributeActions(ActionService actionService) {
		
		// context provider for StyleProvider
		//
		StyleProvider styleProvider = 
			actionService.getContext().findAdapter(StyleProvider.class);
			
		// create actions
		//
		BooleanStyleAction bold = new BooleanStyleAction(STYLE_BOLD, styleProvider);
		// Each toggle receives its icon here. Its id is also the key the toolbar methods later
		// pass to the registry.
		bold.setImageDescriptor(Icons.FONT_BOLD);
		
		BooleanStyleAction italic = new BooleanStyleAction(STYLE_ITALIC, styleProvider);
		italic.setImageDescriptor(Icons.FONT_ITALIC);
		
		BooleanStyleAction underline = new BooleanStyleAction(STYLE_UNDERLINE, styleProvider);
		underline.setImageDescriptor(Icons.FONT_UNDERLINE);
		
		// register actions
		//
		actionService.registerAction(bold, 7, true);
		actionService.registerAction(italic, 7, true);
		actionService.registerAction(underline, 7, true);
	}

	/**
	 * Font style items
	 * @param toolBarManager
	 * @param registry
	 * @param page
	 */
	public static final void contributeStyleItems(IToolBarManager toolBarManager, ActionRegistry registry, IWorkbenchPage page) {
		
		// Items appear in the order added: font name combo, separator, font height combo,
		// separator, then the bold, italic and underline toggles.
		toolBarManager.add(new FontNameContributionItem(page));		
		toolBarManager.add(new Separator());
		
		toolBarManager.add(new FontHeightContributionItem(page));		
		toolBarManager.add(new Separator());
		toolBarManager.add(registry.getAction(STYLE_BOLD));
		toolBarManager.add(registry.getAction(STYLE_ITALIC));
		toolBarManager.add(registry.getAction(STYLE_UNDERLINE));
	}
	
	/**
	 * Color items
	 * @param toolBarManager
	 * @param registry
	 */
	public static void contributeColorActions(IToolBarManager toolBarManager, ActionRegistry registry) {		

		toolBarManager.add(registry.getAction(STYLE_BACKGROUND));
		IAction lineColor = registry.getAction(STYLE_LINE_COLOR);
		// The line color action is optional and is left out when the registry has none under that
		// id. The background and font brush actions are added without a check.
		if( lineColor != null)
			toolBarManager.add(lineColor);
		toolBarManager.add(registry.getAction(STYLE_FONT_BRUSH));
	}
}
