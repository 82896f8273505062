/*
 * Builds the right-click menu of a GEF rich text viewer from actions held in an ActionRegistry,
 * plus spelling actions created on each showing. GEF's ContextMenuProvider calls buildContextMenu
 * each time the menu is about to show. That method first declares the dictionary and open groups
 * and the standard GEF groups, then fills them with spelling proposals for the selection, table
 * add and remove submenus, clipboard actions, insert image and open. Table, insert-image and open
 * actions are skipped when not registered, and table and open actions also when disabled, so those
 * entries follow the state at the moment the menu opens.
 */
package com.ibm.rdm.ui.richtext.actions;

import com.ibm.rdm.gef.text.GraphicalTextViewer;
import com.ibm.rdm.ui.gef.contexts.GraphicalViewerContext;
import com.ibm.rdm.ui.richtext.Messages;
import com.ibm.rdm.ui.richtext.spelling.SpellingMarkerManager;
import com.ibm.rdm.ui.richtext.spelling.SpellingMistake;

import org.eclipse.gef.ContextMenuProvider;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.gef.ui.actions.GEFActionConstants;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.ui.actions.ActionFactory;

public class RichTextContextMenu extends ContextMenuProvider 
{
    /**
     * Supplies every menu action except the spelling ones; subclasses read it through getRegistry.
     */
    private ActionRegistry registry;

    private static final String GROUP_OPEN = "com.ibm.rdm.ui.richtext.open";	              //$NON-NLS-1$
    private static final String GROUP_DICTIONARY = "dict";           //$NON-NLS-1$

    /**
     * A constructor for the context menu.  This is used by the Text Editor to add a context menu with 
     * cut, copy, paste, spell check, table actions, etc.
     * 
     * @param editPartViewer
     * @param registry
     */
    public RichTextContextMenu(EditPartViewer editPartViewer, ActionRegistry registry)
    {
        super(editPartViewer);
        this.registry = registry;
    }
    
    /**
     * The viewer must be a GraphicalTextViewer. The marker manager is first sought as an adapter
     * of the viewer's context, and failing that as a viewer property keyed by
     * SpellingMarkerManager.class.toString(). If neither exists, or there is no mistake at the
     * selection range, nothing is added.
     */
    protected void addSpellCheckActions(IMenuManager menu)
    {
    	GraphicalTextViewer viewer = (GraphicalTextViewer) getViewer();

    	GraphicalViewerContext content = GraphicalViewerContext.contextFor(viewer);
    	SpellingMarkerManager spellCheckMarkerManager = null;
    	if (content != null)
    		spellCheckMarkerManager = (SpellingMarkerManager) content
    				.findAdapter(SpellingMarkerManager.class);
    	if (spellCheckMarkerManager == null)
    		spellCheckMarkerManager = (SpellingMarkerManager) viewer.getProperty(SpellingMarkerManager.class
    				.toString());
    	if(spellCheckMarkerManager != null){
    		SpellingMistake mistake = spellCheckMarkerManager.getMistakeAt(viewer.getSelectionRange());
    		if(mistake != null){
    			// add spell check action plus the list of proposals
    			int count = 0;
    			for (String proposal : mistake.getProposals()) {
    				if(count == 5) // maximum number of items
    					break;
    				FixSpellingAction action = new FixSpellingAction(mistake, proposal, viewer);
    				menu.appendToGroup(GROUP_DICTIONARY, action);
    				count++;
    			}	
    			if(count == 0){
    				IAction action = new Action(Messages.RichTextContextMenu_No_Suggestions){
    				};
    				action.setEnabled(false);
    				menu.appendToGroup(GROUP_DICTIONARY, action);
    			}
    			// Add-to-dictionary is offered for every mistake found, whether or not any
    			// proposals exist.
    			menu.appendToGroup(GROUP_DICTIONARY, new AddWordToDictionaryAction(mistake.getWord())); 
    		}
		}
    }
    
    /**
     * The Add and Remove submenus are appended to the edit group whatever their content. An action
     * goes into a submenu only when it is registered and enabled.
     */
    protected void addTableActions(IMenuManager menu)
    {
    	IMenuManager tableMenuAdd = new MenuManager(Messages.RichTextContextMenu_Add);
    	menu.appendToGroup(GEFActionConstants.GROUP_EDIT, tableMenuAdd);
    	IAction addAction = registry.getAction(RichTextActionIds.ADD_ROW_BEFORE);
		if (addAction != null && addAction.isEnabled()) {
			tableMenuAdd.add(addAction);
		}
		addAction = registry.getAction(RichTextActionIds.ADD_ROW_AFTER);
		if (addAction != null && addAction.isEnabled()) {
			tableMenuAdd.add(addAction);
		}
		addAction = registry.getAction(RichTextActionIds.ADD_COLUMN_BEFORE);
		if (addAction != null && addAction.isEnabled()) {
			tableMenuAdd.add(addAction);
		}
		addAction = registry.getAction(RichTextActionIds.ADD_COLUMN_AFTER);
		if (addAction != null && addAction.isEnabled()) {
			tableMenuAdd.add(addAction);
		}
		
		IMenuManager tableMenuRemove = new MenuManager(Messages.RichTextContextMenu_Remove);
		menu.appendToGroup(GEFActionConstants.GROUP_EDIT, tableMenuRemove);
		IAction removeAction = registry.getAction(RichTextActionIds.REMOVE_ROW);
		if (removeAction != null && removeAction.isEnabled()) {
			tableMenuRemove.add(removeAction);
		}
		removeAction = registry.getAction(RichTextActionIds.REMOVE_COLUMN);
		if (removeAction != null && removeAction.isEnabled()) {
			tableMenuRemove.add(removeAction);
		}
		// The properties action is found by the standard PROPERTIES id. It is added with menu.add
		// rather than into a group, so it lands after all groups at the end of the menu.
		IAction tablePropsAction = registry.getAction(ActionFactory.PROPERTIES.getId());
		if (tablePropsAction != null && tablePropsAction.isEnabled()) {
			menu.add(tablePropsAction);
		}
    }
    
    /**
     * The group separators must exist before anything is appended, because appendToGroup throws
     * IllegalArgumentException for an unknown group. Adding the dictionary group first puts the
     * spelling items at the top, above the open group and the standard GEF groups.
     */
    public void buildContextMenu(IMenuManager menu) 
	{
		menu.add(new Separator(GROUP_DICTIONARY));
		menu.add(new Separator(GROUP_OPEN));

		GEFActionConstants.addStandardActionGroups(menu);

		addSpellCheckActions(menu);	
		addTableActions(menu);
		
		// Cut, copy and paste are looked up by the workbench's standard ids, so the clipboard
		// actions must be registered under those ids.
		IAction action = registry.getAction(ActionFactory.CUT.getId());
		menu.appendToGroup(GEFActionConstants.GROUP_COPY, action);

		action = registry.getAction(ActionFactory.COPY.getId());
		menu.appendToGroup(GEFActionConstants.GROUP_COPY, action);

		action = registry.getAction(ActionFactory.PASTE.getId());
		menu.appendToGroup(GEFActionConstants.GROUP_COPY, action);

		// Insert image is shown whenever it is registered, even when disabled, while open must
		// also be enabled.
		action = registry.getAction(RichTextActionIds.INSERT_IMAGE);
		if (action != null) {
			menu.appendToGroup(GEFActionConstants.GROUP_EDIT, action);
		}
		
		action = registry.getAction(RichTextActionIds.OPEN);
		if (action != null && action.isEnabled()) {
			menu.appendToGroup(GROUP_OPEN, action);
		}
	}
    
    protected ActionRegistry getRegistry()
    {
        return registry;
    }

}
