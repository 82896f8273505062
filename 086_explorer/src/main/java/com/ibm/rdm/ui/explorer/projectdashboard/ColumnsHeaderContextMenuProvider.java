package com.ibm.rdm.ui.explorer.projectdashboard;

import com.ibm.rdm.ui.explorer.dashboard.common.AbstractArtifactsPage;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.draw2d.Cursors;
import org.eclipse.gef.ContextMenuProvider;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Adds to the context menu for the column header 
 * a list of checkable actions to show/hidden columns
 * and an action to customize columns
 */
public class ColumnsHeaderContextMenuProvider
  extends ContextMenuProvider
{
// Constants ----------------------------------------------------
  private static final String GROUP_COLUMNS = "group.columns"; //$NON-NLS-1$
  private static final String GROUP_MORE = "group.more"; //$NON-NLS-1$

// Attributes ---------------------------------------------------
  private AbstractArtifactsPage page;

// Operations ---------------------------------------------------
  public ColumnsHeaderContextMenuProvider(EditPartViewer viewer, AbstractArtifactsPage page)
  {
    super(viewer);
    this.page = page;
  }
  
  public void buildContextMenu(IMenuManager menu)
  {
		// While the menu is built, the busy cursor is set on the active shell and then restored to
		// the arrow once the menu is done; with no active shell both steps are skipped.
		Shell shell = Display.getCurrent().getActiveShell();
		if(shell != null) {
		  shell.setCursor(Cursors.APPSTARTING);
		}
  	// While column metadata is still loading, the column toggles are left out and only the
  	// customize action is added.
  	if(!page.isLoadingMetaData()) {
  		
	  	menu.add(new Separator(GROUP_COLUMNS));

	  	List<IAction> columnActions = page.getColumnVisibilityActions();
	  	
	  	Map<String, MenuManager> subMenus = new HashMap<String,MenuManager>();
	  	
	  	String [] groupNames = null;
	  	// Grouping into submenus starts only above 20 columns; with 20 or fewer, every action goes
	  	// straight into the top menu.
	  	if(columnActions.size() > 20) {
	  		//if there are too many columns, we will divide the menu options in
	  		//groups, one group for each available attribute group
		    groupNames = page.getProjectAttributeGroupNames();
		    for(String groupName: groupNames) {
		    	MenuManager subMenu = new MenuManager(groupName);
		    	subMenus.put(groupName, subMenu);
		    }
	  	}
	  	
	  	Set<IMenuManager> createdSubMenus = new HashSet<IMenuManager>();
	  	
	  	for(IAction action: columnActions) {
	  		IMenuManager menuToAddTo = getMenuToAddTo(subMenus, action, menu);
	  		// Each submenu is added to the menu only once, on its first matching action, so a
	  		// group with no matching columns never appears.
	  		if((menu != menuToAddTo) &&
	  			!createdSubMenus.contains(menuToAddTo))
	  		{
	  			//we need to add the submenu to the menu, if we have not already done it
	  			menu.add(menuToAddTo);
	  			createdSubMenus.add(menuToAddTo);
	  		}
	  		
	  		menuToAddTo.add(action);
	  	}
  	}
  	
    menu.add(new Separator(GROUP_MORE));
    menu.appendToGroup(GROUP_MORE, page.getColumnCustomizationAction());
		if(shell != null) {
		  shell.setCursor(Cursors.ARROW);
		}  	
  }
  
  /**
   * An action belongs to a group when its text is "<group>:..." with the first colon directly
   * after the group name; for example "Priority:High" matches group "Priority" but not "Prio".
   * Unmatched actions, or an empty map, fall back to the top menu.
   */
  private static IMenuManager getMenuToAddTo(Map<String, MenuManager> subMenus, IAction action, IMenuManager fallback)
  {
  	
  	if((subMenus == null) || (subMenus.size() == 0)) {
  		return fallback;
  	}
  	
  	Iterator iterator = subMenus.keySet().iterator();
  	while(iterator.hasNext()) {
  		String groupName = (String)iterator.next();
  		if(action.getText().startsWith(groupName) && (action.getText().indexOf(':') == groupName.length())) {
  			return subMenus.get(groupName);
  		}
  	}
  	
  	return fallback;
  	
  }
  
}
