/*
 * Builds the workbench window's menu bar. makeActions creates and registers the intro, quit and
 * about actions. fillMenuBar, which runs afterwards and depends on those fields, places intro and
 * about in a single Help menu.
 */
package com.ibm.rdm.app.config.ui.intro;

import com.ibm.rdm.app.config.ui.util.Messages;

import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;

public class ApplicationActionBarAdvisor extends ActionBarAdvisor 
{
	private ActionFactory.IWorkbenchAction introAction;
	private ActionFactory.IWorkbenchAction quitAction;
	private ActionFactory.IWorkbenchAction aboutAction;
	
	public ApplicationActionBarAdvisor(IActionBarConfigurer configurer) 
	{
		super(configurer);
	}

	protected void makeActions(final IWorkbenchWindow window)
	{
		introAction = ActionFactory.INTRO.create(window);
		quitAction  = ActionFactory.QUIT.create(window);
		
		// Registering lets the advisor dispose the actions with the window and enables their key
		// bindings.
		register(introAction);
		register(quitAction);
		aboutAction = ActionFactory.ABOUT.create(window);
		register(aboutAction);
	}

	protected void fillMenuBar(IMenuManager menuBar)
	{
		// The additions group markers reserve slots where contributed menus and items can be
		// inserted.
		menuBar.add(new GroupMarker("additions"));
		MenuManager helpMenu = new MenuManager(Messages.Menu_Help, "help");
		menuBar.add(helpMenu);
		helpMenu.add(introAction);
		helpMenu.add(new GroupMarker("additions"));
		helpMenu.add(new Separator());
		helpMenu.add(aboutAction);
		// HELP_END marks the end of the Help menu for contributions placed after the standard
		// items.
		helpMenu.add(new GroupMarker(IWorkbenchActionConstants.HELP_END));	
	}
}
