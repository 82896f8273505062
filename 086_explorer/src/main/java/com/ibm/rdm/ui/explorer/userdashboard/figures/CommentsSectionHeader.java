/*
 * Header for the comments section with a drop-down that switches among three views: comments for
 * me, all comments and comments by me. Each mouse press rebuilds a pop-up menu of radio items and
 * preselects the item whose label equals the current title. Choosing an item sets the header title
 * and stores the chosen state in the shared dashboard settings.
 */
package com.ibm.rdm.ui.explorer.userdashboard.figures;

import com.ibm.rdm.ui.explorer.icons.Icons;
import com.ibm.rdm.ui.explorer.userdashboard.UserDashboardSettings;
import com.ibm.rdm.ui.explorer.userdashboard.UserDashboardSettings.CommentsDisplayState;
import com.ibm.rdm.ui.explorer.userdashboard.editparts.CommentsEditPart;

import org.eclipse.draw2d.MouseEvent;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

public class CommentsSectionHeader extends SectionHeader {

    private Menu menu;
    /**
     * SWT radio items also send a selection event to the item being deselected, so only the item
     * that ends up selected is acted on.
     */
    private SelectionListener menuSelectionListener = new SelectionAdapter(){
        public void widgetSelected(SelectionEvent e) {
            MenuItem menuItem = (MenuItem) e.widget;
            if (menuItem.getSelection())
                menuItemSelected(menuItem);
        }
    };
    
    public CommentsSectionHeader(String titleString, GraphicalEditPart part, RGB rgb) {
        super(titleString, part, rgb);
    }

    protected boolean needsDropDown() {
        return true;
    }
    
    protected ImageDescriptor getDropDownImageDescriptor() {
        return Icons.DROP_DOWN_SWITCHER;
    }

    protected void showMenu() {
        // The previous menu is disposed before a new one is built, so each header keeps at most
        // one live menu.
        if (menu != null)
            menu.dispose();
        // The cast requires this header to belong to a CommentsEditPart, which supplies the label
        // text for each state.
        CommentsEditPart commentPart = (CommentsEditPart) getEditPart();
        menu = new Menu(getEditPart().getViewer().getControl());
        
        // comments for me
        MenuItem item = new MenuItem(menu, SWT.RADIO);
        item.setText(commentPart.getSectionLabel(CommentsDisplayState.COMMENTS_FOR_ME));
        item.setData(CommentsDisplayState.COMMENTS_FOR_ME);
        // Matching is by label text, so if no label equals the title, no item starts selected.
        if (getTitleString().equals(item.getText()))
            item.setSelection(true);
        item.addSelectionListener(menuSelectionListener);

        // all comments
        item = new MenuItem(menu, SWT.RADIO);
        item.setText(commentPart.getSectionLabel(CommentsDisplayState.ALL_COMMENTS));
        item.setData(CommentsDisplayState.ALL_COMMENTS);
        if (getTitleString().equals(item.getText()))
            item.setSelection(true);
        item.addSelectionListener(menuSelectionListener);

        // comments by me
        item = new MenuItem(menu, SWT.RADIO);
        item.setText(commentPart.getSectionLabel(CommentsDisplayState.COMMENTS_BY_ME));
        item.setData(CommentsDisplayState.COMMENTS_BY_ME);
        if (getTitleString().equals(item.getText()))
            item.setSelection(true);
        item.addSelectionListener(menuSelectionListener);
        
        menu.setVisible(true);
    }

    protected void menuItemSelected(MenuItem menuItem) {
        updateTitle(menuItem.getText());
        // Each item carries its state as widget data, set when the menu was built.
        CommentsDisplayState state = (CommentsDisplayState) menuItem.getData();
        UserDashboardSettings.getInstance().setCommentsDisplayState(state);
    }

    protected void doHandleMousePressed(MouseEvent event) {
        showMenu();
    }
}
