/*
 * Builds a quick-search strip for the workbench window: a drop-down button for choosing a
 * repository, a text field and an Advanced button in a three-column grid. Pressing Enter in the
 * field, clicking the button's main part or running the execute command all call performSearch,
 * which searches the chosen repository for the typed text or just opens the search view when the
 * text is blank. While the field has focus a key binding context and a handler for the execute
 * command are active; losing focus or disposal withdraws them.
 */
package com.ibm.rdm.ui.search.actions;

import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.utils.RepositoryList;
import com.ibm.rdm.ui.SearchView;
import com.ibm.rdm.ui.search.RDMSearchUIPlugin;
import com.ibm.rdm.ui.search.RDMUISearchMessages;
import com.ibm.rdm.ui.utils.SearchUtil;
import com.ibm.rdm.ui.widget.CustomText;

import java.net.URL;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IHandler;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuCreator;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.contexts.IContextActivation;
import org.eclipse.ui.contexts.IContextService;
import org.eclipse.ui.handlers.IHandlerActivation;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.menus.WorkbenchWindowControlContribution;
import org.eclipse.ui.swt.IFocusService;

public class SearchWorkbenchWindowControlContribution extends WorkbenchWindowControlContribution {
	
	/**
	 * The context ID and the text-control ID are the same string; one names the key binding
	 * context, the other registers the field with the focus service.
	 */
	private static final String QUICK_SEARCH_CONTEXT = "com.ibm.rdm.ui.search.quicksearch"; //$NON-NLS-1$
	private static final String QUICK_SEARCH_COMMAND_EXECUTE = "com.ibm.rdm.ui.search.quicksearch.execute"; //$NON-NLS-1$
	
	private static final String QUICKSEARCH_TEXT_CONTROL = "com.ibm.rdm.ui.search.quicksearch"; //$NON-NLS-1$
	
	private RepositorySelectionAction repoSelectionAction;
	private CustomText searchText;
	private IContextActivation fContextActivation;
	private IHandlerActivation fHandlerActivation;
	
	/**
	 * Serves both as the toolbar button and as its own menu creator, so the drop-down lists
	 * repositories as radio items and remembers the one last picked.
	 */
	private class RepositorySelectionAction extends Action implements IMenuCreator {
		@Override
		public void run() {
			performSearch();
		}
		
		SelectionAdapter selectionListener = new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				MenuItem item = (MenuItem) e.widget;
				
				// SWT sends selection events to the radio item being cleared as well as to the one
				// being set, so only the item now selected updates the choice.
				if (item.getSelection()) {
					Repository repo = (Repository) item.getData();
					selectedRepository = repo;
				}
			}
		};
		
		private Menu menu;
		/**
		 * Stays null until the user picks an item; the menu still marks the default repository,
		 * but performSearch passes null on while the Advanced path substitutes the default.
		 */
		private Repository selectedRepository;
		
		public Repository getSelectedRepository() {
			return selectedRepository;
		}
		
		public IMenuCreator getMenuCreator() {
			return this;
		}

		@Override
		public int getStyle() {
			return AS_DROP_DOWN_MENU;
		}

		public Menu getMenu(Control parent) {
			// Each time the drop-down opens, the previous menu is disposed and a fresh one built,
			// so the list reflects the repositories known at that moment.
			if (menu != null) {
				menu.dispose();
			}
			
			menu = new Menu(parent);
			
			fillMenu(menu);
			
			return menu;
		}

		public Menu getMenu(Menu parent) {
			if (menu != null) {
				menu.dispose();
			}
			
			menu = new Menu(parent);
			
			fillMenu(menu);
			
			return menu;
		}
		
		public void dispose() {
			if (menu != null) {
				menu.dispose();
				menu = null;
			}
		}
		
		protected void fillMenu(Menu menu) {
			List<Repository> repositories = RepositoryList.getInstance().getRepositories();
			// Sorted by name with String.compareTo, so case matters: "Zeta" sorts before "alpha".
			Collections.sort(repositories, getRepoComparator());
	
			// Items are matched by identity, so the radio mark lands only on the same Repository
			// instance as the stored or default choice.
			Repository repoToSelect = selectedRepository != null ? selectedRepository : RepositoryList.getInstance().getDefaultRepository();
			
			for (Repository repo : repositories) {
				MenuItem item = new MenuItem(menu, SWT.RADIO);
				item.setData(repo);
				item.setSelection(repoToSelect == repo);
				item.addSelectionListener(selectionListener);
				item.setText(repo.getName());
			}
		}
		
		private Comparator<Repository> getRepoComparator() {
			return new Comparator<Repository>() {
				public int compare(Repository o1, Repository o2) {
					String name1 = o1.getName();
					String name2 = o2.getName();
					return name1.compareTo(name2);
				}
			};
		}
	};
	
	/**
	 * Bound to the execute command only while the field has focus, through activateContext.
	 */
	private IHandler fExecuteHandler = new AbstractHandler() {
		public Object execute(ExecutionEvent event) throws ExecutionException {
			performSearch();
			return null;
		}
	};
	
	private ImageDescriptor getImageDescriptor() {
		ImageDescriptor imageDescriptor = null;
		// Falls back to the missing-image descriptor when the icon is absent from the bundle, so
		// the button still gets an image.
		URL url = FileLocator.find(RDMSearchUIPlugin.getDefault().getBundle(), new Path("icons/full/obj16/search-artifacts.gif"), null);  //$NON-NLS-1$
		if (url != null){
            imageDescriptor = ImageDescriptor.createFromURL(url);
        }else {
            imageDescriptor = ImageDescriptor.getMissingImageDescriptor();  
        }
		return imageDescriptor;
	}
	
	@Override
	protected Control createControl(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false));
		// Three columns, filled in creation order: the repository toolbar, the search field and
		// the Advanced toolbar.
		composite.setLayout(new GridLayout(3, false));
		((GridLayout)composite.getLayout()).marginHeight = 0;
        ((GridLayout)composite.getLayout()).marginTop = 0;
        composite.setBackground(composite.getParent().getBackground());
		
		repoSelectionAction = new RepositorySelectionAction();
		repoSelectionAction.setImageDescriptor(getImageDescriptor());	
		repoSelectionAction.setToolTipText(RDMUISearchMessages.SearchArtifactsByName);
		
		ToolBar toolBar = new ToolBar(composite, SWT.FLAT | SWT.HORIZONTAL);  
		toolBar.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false)); 
        toolBar.setBackground(toolBar.getParent().getBackground());
        
        // Add the menu item
        ActionContributionItem item = new ActionContributionItem(repoSelectionAction); 
        // Because the action's style is AS_DROP_DOWN_MENU, the tool item gets an arrow that calls
        // the action's getMenu.
        item.fill(toolBar, 0);
        toolBar.pack();
				
		searchText = new CustomText(composite, SWT.BORDER, "");

		searchText.addTraverseListener(new TraverseListener() {
			public void keyTraversed(TraverseEvent e) {
				// Only the Return traversal triggers a search; other traversal keys keep their
				// default handling.
				if (SWT.TRAVERSE_RETURN == e.detail) {
					performSearch();
				}
			}
		});
		
		searchText.addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent e) {
				// Focus drives activation, so the execute command's key binding works only while
				// the field is focused.
				activateContext(true);
			}
			@Override
			public void focusLost(FocusEvent e) {
				activateContext(false);
			}
		});

		IFocusService focusService = PlatformUI.getWorkbench().getService(IFocusService.class);
		// Registers the field under a fixed ID so the workbench can tell when this control has
		// focus.
		focusService.addFocusTracker(searchText, QUICKSEARCH_TEXT_CONTROL);
		
		
		IAction advancedAction = new Action(RDMUISearchMessages.Advanced) {
			@Override
			public void run() {
				performSetContextAndOpenAdvanced();
			}
		};

		// A second toolbar holds only the Advanced action.
		toolBar = new ToolBar(composite, SWT.FLAT | SWT.HORIZONTAL);  
		toolBar.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false)); 
        toolBar.setBackground(toolBar.getParent().getBackground());
        
        // Add the advanced search item
        item = new ActionContributionItem(advancedAction); 
        item.fill(toolBar, 0);
        toolBar.pack();


		return composite;
	}

	@Override
	public void dispose() {
		super.dispose();
		// Withdraws any context and handler still active, for example when disposed while the
		// field has focus.
		activateContext(false);
	}

	private void activateContext(boolean activate) {
		IWorkbench workbench = PlatformUI.getWorkbench();
		IHandlerService handlerService = workbench.getService(IHandlerService.class);
		IContextService contextService = workbench.getService(IContextService.class);
		if (activate) {
			// The null checks make repeated focus gains and losses harmless and keep at most one
			// activation of each kind.
			if (fContextActivation == null) {
				fContextActivation = contextService.activateContext(QUICK_SEARCH_CONTEXT, null, true);
			}
			if (fHandlerActivation == null) {
				fHandlerActivation = handlerService.activateHandler(QUICK_SEARCH_COMMAND_EXECUTE, fExecuteHandler);
			}
		} else {
			if (fContextActivation != null) {
				contextService.deactivateContext(fContextActivation);
				fContextActivation = null;
			}
			if (fHandlerActivation != null) {
				handlerService.deactivateHandler(fHandlerActivation);
				fHandlerActivation = null;
			}
		}
	}
	
	private void performSearch(){
		// Whitespace-only text counts as empty: "  " opens the search view's text entry instead of
		// searching.
		if (searchText.getText().trim().length()==0) {
			SearchView searchView=  SearchUtil.showSearchView();
			searchView.openText();
			
		}
		else
			SearchUtil.performSearchFromWorkbench(repoSelectionAction.getSelectedRepository(), searchText.getText());
	}

	private void performSetContextAndOpenAdvanced() {
		String text = searchText.getText();
		
		SearchView searchView = SearchUtil.showSearchView();
		if (searchView != null) {
			Repository repoToUse = repoSelectionAction.getSelectedRepository();
			// Unlike performSearch, a missing choice falls back to the default repository here,
			// and the typed text is passed even when blank.
			if (repoToUse == null) {
				repoToUse = RepositoryList.getInstance().getDefaultRepository();
			}
	
			searchView.performSetContextAndOpenAdvanced(repoToUse, text);
		}
	}
	
	/**
	 * Returning false means the control is created once rather than rebuilt on each toolbar
	 * update.
	 */
	public boolean isDynamic() {
		return false;
	};

}
