/*
 * Builds each workbench window's menu bar and cool bar. makeActions first creates the stock
 * workbench actions into fields and registers them. fillMenuBar then lays out the File, Edit,
 * Navigate, Window and Help menus from those fields. fillCoolBar puts New, Save and Print on one
 * tool bar and back/forward history on another. Each menu carries group markers and separators
 * with well-known ids, so plug-ins can contribute items at fixed places.
 */
package com.ibm.rdm.ui.application;

import com.ibm.rdm.ui.RDMNewWizardMenu;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.ContributionItem;
import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.ICoolBarManager;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.action.ToolBarContributionItem;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.actions.ActionFactory.IWorkbenchAction;
import org.eclipse.ui.actions.ContributionItemFactory;
import org.eclipse.ui.actions.NewWizardDropDownAction;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;

/**
 * Action bar advisor client and workbench window ...
 */
public class ReqComposerActionBarAdvisor extends ActionBarAdvisor {

	// menu actions
	
	// file menu
	private IWorkbenchAction newWizardDropDownAction;
	private IWorkbenchAction closeAction;
	private IWorkbenchAction closeAllAction;
	private IWorkbenchAction saveAction;
	private IWorkbenchAction saveAllAction;
	private IWorkbenchAction printAction;
	private IWorkbenchAction quitAction;
	
	// edit menu
	private IWorkbenchAction undoAction;
	private IWorkbenchAction redoAction;
	private IWorkbenchAction cutAction;
	private IWorkbenchAction copyAction;
	private IWorkbenchAction pasteAction;
	private IWorkbenchAction deleteAction;
	private IWorkbenchAction selectAllAction;
	
	// navigate menu
	private IWorkbenchAction backwardHistoryAction;
	private IWorkbenchAction forwardHistoryAction;
	
	// window menu
	private IWorkbenchAction openNewWindowAction;
	private IWorkbenchAction preferencesAction;
	
	// help menu
	private IWorkbenchAction introAction;
	private IWorkbenchAction helpContents;
	private IWorkbenchAction aboutAction;
	
	// start client actions
	
	public class ReqNewWizardDropDownAction extends NewWizardDropDownAction {
		
		/**
		 * Pressing the button itself runs showDlgAction, while newWizardMenu fills the drop-down
		 * list; the id is set after the parent constructor has run.
		 */
		public ReqNewWizardDropDownAction(IWorkbenchWindow window,
				IWorkbenchAction showDlgAction, IContributionItem newWizardMenu) {
			super(window, showDlgAction, newWizardMenu);
			
			this.setId("newWizardDropDown");
		}

		/**
		 * The class is an inner one because this constructor reads the enclosing advisor's
		 * configurer to find the window for the RDMNewWizardMenu list; the NEW action opens the
		 * full wizard dialog.
		 */
		public ReqNewWizardDropDownAction(IWorkbenchWindow window) {
			 this(window, ActionFactory.NEW.create(window), new RDMNewWizardMenu(
					getActionBarConfigurer().getWindowConfigurer().getWindow(), true));
		}
	}
	
	/**
	 * The reopen list of the File menu, filled at its place there. The workbench's list adds its
	 * Clear History at the end of the menu it fills, which in the File menu is after Exit, and the
	 * menu then takes Exit for one of the list's items (and drops it with them the next time). So
	 * the list fills a menu of its own, whose items are copied to the list's place, each copy handing
	 * its selection on to the item it copies.
	 */
	static class ReopenEditorsItem extends ContributionItem {

		/**
		 * The workbench's reopen list; this item owns it and disposes it in dispose.
		 */
		private final IContributionItem list;
		/**
		 * Hidden menu the list last filled, kept so it can be disposed before the next fill and on
		 * dispose.
		 */
		private Menu filled;

		ReopenEditorsItem(IContributionItem list) {
			super(list.getId());
			this.list = list;
		}

		public void fill(Menu menu, int index) {
			// fill runs again each time the menu is rebuilt, because isDynamic returns true, so
			// the previous hidden menu and its items are freed first.
			if (filled != null) {
				filled.dispose();
			}
			filled = new Menu(menu);
			// Filling from index 0 of the hidden menu puts the list's Clear History entry last
			// there, not after Exit in the File menu.
			list.fill(filled, 0);
			for (final MenuItem from : filled.getItems()) {
				// index++ places the copies one after another at the list's place: with the list
				// at index 12 and three items, the copies land at 12, 13 and 14, and later items
				// such as Exit move down. Only the separator and push bits of the style are kept.
				MenuItem item = new MenuItem(menu, from.getStyle() & (SWT.SEPARATOR | SWT.PUSH), index++);
				item.setText(from.getText());
				item.setEnabled(from.getEnabled());
				// The copy has no action of its own; selecting it fires the same selection event
				// on the hidden item, so the list's own handling runs.
				item.addListener(SWT.Selection, event -> from.notifyListeners(SWT.Selection, event));
			}
		}

		public boolean isDynamic() {
			// Makes the menu manager call fill anew whenever the File menu is updated, which keeps
			// the list current.
			return true;
		}

		public void dispose() {
			if (filled != null) {
				filled.dispose();
			}
			// The wrapped list is disposed here as well, since this item owns it.
			list.dispose();
		}
	}

	// end client actions

	public ReqComposerActionBarAdvisor(IActionBarConfigurer configurer) {
		super(configurer);
	}

	/**
	 * The undo, clipboard and delete/select-all groups each end with a marker ("undo.ext",
	 * "cut.ext") where plug-ins can insert next to them; MB_ADDITIONS and EDIT_END close the menu.
	 */
	protected IMenuManager createEditMenu() {
		IMenuManager menu = new MenuManager(RDMApplicationMessages.RDMApplication_Menu_Edit_label,
			RDMWorkbenchAdvisor.EDIT_MENU_ID);
		menu.add(new GroupMarker(IWorkbenchActionConstants.EDIT_START));
		menu.add(undoAction);
		menu.add(redoAction);
		menu.add(new GroupMarker("undo.ext"));
		menu.add(new Separator());
		menu.add(cutAction);
		menu.add(copyAction);
		menu.add(pasteAction);
		menu.add(new GroupMarker("cut.ext"));
		menu.add(new Separator());
		menu.add(deleteAction);
		menu.add(selectAllAction);
		
		menu.add(new Separator());
		menu.add(new Separator(IWorkbenchActionConstants.MB_ADDITIONS));
		menu.add(new GroupMarker(IWorkbenchActionConstants.EDIT_END));
		return menu;
	}
	
	protected IMenuManager createFileMenu() {
		IMenuManager menu = new MenuManager(RDMApplicationMessages.RDMApplication_Menu_File_label, "file");
		menu.add(new GroupMarker(IWorkbenchActionConstants.FILE_START));
		
		// The New submenu takes the id of the workbench NEW action and lists the RDM wizards, with
		// MB_ADDITIONS after them for contributed entries.
		IMenuManager newMenu = new MenuManager(RDMApplicationMessages.RDMApplication_Action_New_label, ActionFactory.NEW.getId());
		newMenu.add(new RDMNewWizardMenu(getActionBarConfigurer().getWindowConfigurer().getWindow(), true));
		newMenu
				.add(new Separator(IWorkbenchActionConstants.MB_ADDITIONS));
		menu.add(newMenu);
		menu.add(new GroupMarker("new.ext"));
		
		menu.add(new Separator());
		menu.add(closeAction);
		menu.add(closeAllAction);
		menu.add(new GroupMarker("close.ext"));
		menu.add(new Separator());
		menu.add(saveAction);
		menu.add(saveAllAction);
		menu.add(new GroupMarker("save.ext"));
		menu.add(new Separator());
		menu.add(new GroupMarker(IWorkbenchActionConstants.MB_ADDITIONS));
		menu.add(new Separator());
		menu.add(printAction);
		menu.add(new GroupMarker("print.ext"));
		menu.add(new GroupMarker(IWorkbenchActionConstants.MB_ADDITIONS));
		
		// Wrapped so the reopen list is filled at this place, ahead of the MRU marker and Exit.
		menu.add(new ReopenEditorsItem(ContributionItemFactory.REOPEN_EDITORS.create(getActionBarConfigurer().getWindowConfigurer().getWindow())));
		menu.add(new GroupMarker(IWorkbenchActionConstants.MRU));
		menu.add(new Separator());
		
		ActionContributionItem quitItem = new ActionContributionItem(quitAction);
		// On the "carbon" SWT platform, the Exit item stays in the menu but is hidden.
		quitItem.setVisible(!"carbon".equals(SWT.getPlatform()));
		menu.add(quitItem);
		menu.add(new GroupMarker(IWorkbenchActionConstants.FILE_END));
		return menu;
	}
	
	protected IMenuManager createHelpMenu() {
		IMenuManager menu = new MenuManager(RDMApplicationMessages.RDMApplication_Menu_Help_label, "help");
		menu.add(new GroupMarker(IWorkbenchActionConstants.HELP_START));
		menu.add(helpContents);
		menu.add(new GroupMarker(IWorkbenchActionConstants.MB_ADDITIONS));
		
		menu.add(new Separator());
		menu.add(aboutAction);
		menu.add(new GroupMarker(IWorkbenchActionConstants.HELP_END));
		return menu;
	}

	protected IMenuManager createNavigateMenu() {
		// Gets the id "edit" and the EDIT_START/EDIT_END markers, so contributions aimed at menu
		// id "edit" land here; the Edit menu itself uses RDMWorkbenchAdvisor.EDIT_MENU_ID.
		IMenuManager menu = new MenuManager(RDMApplicationMessages.RDMApplication_Menu_Navigate_label, "edit");
		menu.add(new GroupMarker(IWorkbenchActionConstants.EDIT_START));
		menu.add(backwardHistoryAction);
		menu.add(forwardHistoryAction);
		menu.add(new Separator(IWorkbenchActionConstants.MB_ADDITIONS));

		menu.add(new GroupMarker(IWorkbenchActionConstants.EDIT_END));
		return menu;
	}
	
	
	protected IMenuManager createWindowMenu() {
		IMenuManager menu = new MenuManager(RDMApplicationMessages.RDMApplication_Menu_Window_label, "window");
		menu.add(openNewWindowAction);
		menu.add(new GroupMarker(IWorkbenchActionConstants.MB_ADDITIONS));
		
		menu.add(new Separator());
		menu.add(preferencesAction);
		menu.add(new GroupMarker(IWorkbenchActionConstants.MB_ADDITIONS));
		
		// Lists the open workbench windows at the bottom of the Window menu.
		menu.add(ContributionItemFactory.OPEN_WINDOWS.create(getActionBarConfigurer().getWindowConfigurer().getWindow()));
		
		return menu;
	}
	
	
	protected void fillCoolBar(ICoolBarManager coolBar) {		
		// Flat tool bar with text drawn to the right of images; the history tool bar below is
		// built the same way.
		IToolBarManager fileToolBar = new ToolBarManager(SWT.FLAT | SWT.RIGHT);

		fileToolBar.add(new Separator(IWorkbenchActionConstants.NEW_GROUP));
		fileToolBar.add(newWizardDropDownAction);
		fileToolBar.add(new GroupMarker(IWorkbenchActionConstants.NEW_EXT));
		fileToolBar.add(new GroupMarker(IWorkbenchActionConstants.SAVE_GROUP));
		fileToolBar.add(saveAction);
		fileToolBar.add(new GroupMarker(IWorkbenchActionConstants.SAVE_EXT));
		fileToolBar.add(new GroupMarker(IWorkbenchActionConstants.MB_ADDITIONS));
		fileToolBar.add(printAction);
		fileToolBar.add(new GroupMarker(IWorkbenchActionConstants.PRINT_EXT));
		fileToolBar.add(new Separator(IWorkbenchActionConstants.MB_ADDITIONS));

		// The TOOLBAR_FILE id lets contributions target this bar; the MB_ADDITIONS marker between
		// the two bars takes contributed tool bars.
		coolBar.add(new ToolBarContributionItem(fileToolBar,
				IWorkbenchActionConstants.TOOLBAR_FILE));
		coolBar.add(new GroupMarker(IWorkbenchActionConstants.MB_ADDITIONS));
		IToolBarManager navToolBar = new ToolBarManager(SWT.FLAT | SWT.RIGHT);
		navToolBar.add(new Separator("history.group"));
		navToolBar.add(backwardHistoryAction);
		navToolBar.add(forwardHistoryAction);
		coolBar.add(new ToolBarContributionItem(navToolBar,
				IWorkbenchActionConstants.TOOLBAR_NAVIGATE));
	}
	
	/**
	 * Order on the bar is File, Edit, Navigate, then contributed top-level menus at MB_ADDITIONS,
	 * then Window and Help.
	 */
	protected void fillMenuBar(IMenuManager menuBar) {
		menuBar.add(createFileMenu());
		menuBar.add(createEditMenu());		
		menuBar.add(createNavigateMenu());
		menuBar.add(new GroupMarker(IWorkbenchActionConstants.MB_ADDITIONS));		
		menuBar.add(createWindowMenu());
		menuBar.add(createHelpMenu());		
	}

	/**
	 * Must run before fillMenuBar and fillCoolBar, which read the action fields; until then every
	 * field is null. Each register call hands the action to the advisor, which disposes it along
	 * with itself and binds it to keys by its command id.
	 */
	protected void makeActions(IWorkbenchWindow window) {
		makeFileActions(window);
		makeEditActions(window);
		makeNavigateActions(window);
		makeWindowActions(window);
		makeHelpActions(window);		
	}
	
	protected void makeEditActions(IWorkbenchWindow window) {
		undoAction = ActionFactory.UNDO.create(window);
		register(undoAction);
		
		redoAction = ActionFactory.REDO.create(window);
		register(redoAction);
		
		cutAction = ActionFactory.CUT.create(window);
		register(cutAction);
		
		copyAction = ActionFactory.COPY.create(window);
		register(copyAction);
		
		pasteAction = ActionFactory.PASTE.create(window);
		register(pasteAction);
		
		deleteAction = ActionFactory.DELETE.create(window);
		register(deleteAction);
		
		selectAllAction = ActionFactory.SELECT_ALL.create(window);
		register(selectAllAction);
	}

	protected void makeFileActions(IWorkbenchWindow window) {
		// Made by the inner class rather than ActionFactory, so its drop-down lists the RDM
		// wizards.
		newWizardDropDownAction = new ReqNewWizardDropDownAction(window);
		register(newWizardDropDownAction);
		
		closeAction = ActionFactory.CLOSE.create(window);
		register(closeAction);
		
		closeAllAction = ActionFactory.CLOSE_ALL.create(window);
		register(closeAllAction);
		
		saveAction = ActionFactory.SAVE.create(window);
		register(saveAction);
		
		saveAllAction = ActionFactory.SAVE_ALL.create(window);
		register(saveAllAction);
		
		printAction = ActionFactory.PRINT.create(window);
		register(printAction);
		
		quitAction = ActionFactory.QUIT.create(window);
		register(quitAction);
	}
	
	protected void makeHelpActions(IWorkbenchWindow window) {
		aboutAction = ActionFactory.ABOUT.create(window);
		register(aboutAction);
		
		helpContents = ActionFactory.HELP_CONTENTS.create(window);
		register(helpContents);
	}
	
	protected void makeNavigateActions(IWorkbenchWindow window) {
		backwardHistoryAction = ActionFactory.BACKWARD_HISTORY.create(window);
		register(backwardHistoryAction);
		
		forwardHistoryAction = ActionFactory.FORWARD_HISTORY.create(window);
		register(forwardHistoryAction);
	}
	
	protected void makeWindowActions(IWorkbenchWindow window) {
		openNewWindowAction = ActionFactory.OPEN_NEW_WINDOW.create(window);
		register(openNewWindowAction);

		preferencesAction = ActionFactory.PREFERENCES.create(window);
		register(preferencesAction);
	}
}
