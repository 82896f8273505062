package com.ibm.rdm.ba.process.ui.diagram.actions;

import com.ibm.rdm.ba.process.ui.diagram.part.Messages;

import java.util.Iterator;

import org.eclipse.draw2d.PositionConstants;
import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.gef.ui.actions.GEFActionConstants;
import org.eclipse.gef.ui.actions.MatchHeightAction;
import org.eclipse.gef.ui.actions.MatchWidthAction;
import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.gef.ui.actions.UpdateAction;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuCreator;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Dropdown action used when elements have been selected in a Process diagram.  Displays a drop down menu of alignment options.
 */
public class ProcessAlignmentGroupAction extends SelectionAction implements IMenuCreator {
    // null entries mark separators in the menu
    private static final Object ACTION_IDS[] = { GEFActionConstants.ALIGN_LEFT, GEFActionConstants.ALIGN_CENTER, 
    		GEFActionConstants.ALIGN_RIGHT, null, GEFActionConstants.ALIGN_TOP, GEFActionConstants.ALIGN_MIDDLE,
    		GEFActionConstants.ALIGN_BOTTOM, null, GEFActionConstants.MATCH_WIDTH, GEFActionConstants.MATCH_HEIGHT,
    		null, ProcessActionConstants.PROCESS_DIST_HORIZONTALLY, ProcessActionConstants.PROCESS_DIST_VERTICALLY };


    
    /**
     * The registry passed to the constructor is never used; the grouped actions live only in this
     * private registry.
     */
    private ActionRegistry registry = new ActionRegistry();

    /**
     * Creates a new ProcessAlignmentGroupAction.
     * 
     * @param part the owning WorkbenchPart
     */
    public ProcessAlignmentGroupAction(IWorkbenchPart part, ActionRegistry registry) {
        super(part);

        // setup our action registry
        initActionRegistry(part);

        // The action is its own menu creator, so the drop-down menu is built from the registry by
        // getMenu.
        setMenuCreator(this);
        setId(ProcessActionConstants.PROCESS_ALIGNMENT_GROUP);
        setText(Messages.AlignGroup_title);
        setToolTipText(Messages.AlignGroup_tooltip);
        // The center-alignment action must already be registered at this point, or getAction
        // returns null and this line fails.
        setImageDescriptor(getActionRegistry().getAction(
        		ProcessAlignmentAction.ID_PROCESS_ALIGN_CENTER).getImageDescriptor());
        setDisabledImageDescriptor(getActionRegistry().getAction(ProcessAlignmentAction.ID_PROCESS_ALIGN_CENTER)
                .getDisabledImageDescriptor());
    }

    /**
     * Returns true if any registered action listed in ACTION_IDS is enabled.
     */
    protected boolean calculateEnabled() {
    	// Null separator entries find no action and are skipped, so the group is enabled only when
    	// at least one real child is.
    	for (Object actionId: ACTION_IDS) {
    		IAction action = registry.getAction(actionId);
    		if (action != null && action.isEnabled()) {
    			return true;
    		}
    	}
        return false;
    }

    /**
     * Returns the registry holding the grouped actions.
     * 
     * @return the action registry
     */
    private ActionRegistry getActionRegistry() {
        return registry;
    }

    /*
     * Initialize the actionRegistry.
     * 
     * @param part the WorkbenchPart
     */
    private void initActionRegistry(IWorkbenchPart part) {
        IAction action;

        // Action ids are derived from their alignment or distribution type and must match the
        // entries in ACTION_IDS to show up in the menu.
        action = new ProcessAlignmentAction(part, PositionConstants.LEFT);
        getActionRegistry().registerAction(action);

        action = new ProcessAlignmentAction(part, PositionConstants.CENTER);
        getActionRegistry().registerAction(action);

        action = new ProcessAlignmentAction(part, PositionConstants.RIGHT);
        getActionRegistry().registerAction(action);

        action = new ProcessAlignmentAction(part, PositionConstants.TOP);
        getActionRegistry().registerAction(action);

        action = new ProcessAlignmentAction(part, PositionConstants.MIDDLE);
        getActionRegistry().registerAction(action);

        action = new ProcessAlignmentAction(part, PositionConstants.BOTTOM);
        getActionRegistry().registerAction(action);
        
        action = new ProcessDistributionAction(part, PositionConstants.HORIZONTAL);
        getActionRegistry().registerAction(action);
        
        action = new ProcessDistributionAction(part, PositionConstants.VERTICAL);
        getActionRegistry().registerAction(action);

        action = new MatchWidthAction(part);
        getActionRegistry().registerAction(action);

        action = new MatchHeightAction(part);
        getActionRegistry().registerAction(action);
    }

    /**
     * @see org.eclipse.jface.action.IMenuCreator#getMenu(Control)
     */
    public Menu getMenu(Control parent) {
        return fillMenu(new Menu(parent));
    }

    /**
     * @see org.eclipse.jface.action.IMenuCreator#getMenu(Menu)
     */
    public Menu getMenu(Menu parent) {
        return fillMenu(new Menu(parent));
    }

    /*
     * Fills the menu with alignment items in the following order:
     * 
     * <pre>
     *          Left
     *          Center
     *          Right
     * -------------------
     *          Top
     *          Middle
     *          Bottom
     * -------------------
     * Match Width
     * Match Height        
     * -------------------
     * Distribute Horizontally
     * Distribute Vertically
     * </pre>
     * 
     * @param menu The menu
     * @return The menu
     */
    private Menu fillMenu(Menu menu) {
        IAction action;
        boolean needSeparator = false;
        
        for (Object actionId: ACTION_IDS) {
        	if (actionId == null) {
        		// A separator is only added before the next action that exists, so no leading,
        		// trailing or doubled separators can appear.
        		needSeparator = true;
        		continue;
        	}
        	action = registry.getAction(actionId);
        	if (action != null) {
        		if (needSeparator) {
        			addMenu(menu, new Separator());
        			needSeparator = false;
        		}
        		addMenu(menu, action);
        	}
        }
        
        return menu;
    }

    private void addMenu(Menu menu, Separator separator) {
        separator.fill(menu, -1);
    }

    /**
     * Adds action to the menu in the next position.
     * 
     * @param menu The menu
     * @param action The action to add
     */
    private void addMenu(Menu menu, IAction action) {
        ActionContributionItem item = new ActionContributionItem(action);
        item.fill(menu, -1);
    }

    /**
     * Overrides SelectionAction to show the drop down menu below the tool item on every click.
     */
    public void runWithEvent(Event event) {
        // Only tool item clicks open the menu; a click from a menu item does nothing here.
        if ((Object) event.widget instanceof ToolItem) {
            ToolItem ti = (ToolItem) (Object) event.widget;
            IMenuCreator mc = getMenuCreator();

            if (mc != null) {
                Menu m = mc.getMenu(ti.getParent());

                if (m != null) {
                    Rectangle b = ti.getBounds();
                    // The menu opens at the tool item's bottom-left corner, converted to display
                    // coordinates.
                    Point p = ti.getParent().toDisplay(new Point(b.x, b.y + b.height));
                    m.setLocation(p.x, p.y);
                    m.setVisible(true);
                }
            }
        }
    }

    /**
     * Updates the ActionRegistry.
     */
    public void update() {
        final Iterator it = getActionRegistry().getActions();

        while (it.hasNext()) {
            final IAction action = (IAction) it.next();

            if (action instanceof UpdateAction) {
                ((UpdateAction) action).update();
            }
        }

        // Children are updated first, because calculateEnabled in this class reads their enabled
        // state.
        super.update();
    }

    /*
     * Passes the provider on to the registered selection actions.
     */
    public void setSelectionProvider(ISelectionProvider provider) {
        {
            final Iterator it = getActionRegistry().getActions();

            while (it.hasNext()) {
                final IAction action = (IAction) it.next();

                if (action instanceof SelectionAction) {
                    ((SelectionAction) action).setSelectionProvider(provider);
                }
            }
        }

        super.setSelectionProvider(provider);
    }

    /**
     * Also disposes any actions in the registry.
     * 
     * @see org.eclipse.gef.ui.actions.SelectionAction#dispose()
     */
    public void dispose() {
        super.dispose();
        setWorkbenchPart(null);
        // Passing null also clears the provider on each child selection action before the registry
        // disposes them.
        setSelectionProvider(null);
        registry.dispose();
    }
}
