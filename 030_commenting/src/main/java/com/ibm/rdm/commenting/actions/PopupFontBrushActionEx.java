package com.ibm.rdm.commenting.actions;

import com.ibm.rdm.commenting.ui.CreateCommentDialog;
import com.ibm.rdm.commenting.ui.Messages;
import com.ibm.rdm.ui.gef.actions.PopupShellAction;
import com.ibm.rdm.ui.gef.actions.RootColorNode;
import com.ibm.rdm.ui.gef.actions.StyleActionIds;
import com.ibm.rdm.ui.gef.actions.StyleListener;
import com.ibm.rdm.ui.gef.actions.StyleProvider;
import com.ibm.rdm.ui.gef.actions.StyleValue;
import com.ibm.rdm.ui.gef.properties.forms.ColorGroup;
import com.ibm.rdm.ui.gef.properties.forms.ColorShell;

import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Shell;

/**
 * Popup action for selecting a font color, which works with the RT dialog.
 */
public class PopupFontBrushActionEx extends PopupShellAction implements ISelectionChangedListener, CreateCommentDialog.Refreshable {
    private ColorGroup colorGroup;

    private RootColorNode root;

    protected StyleProvider styleProvider;

    /**
     * Listeners created to listen to the style service if there is
     *             one.
     */
    protected StyleListener styleListener = new StyleListener() {
        public void handleStyleChanged(String key) {
            // A null key means every style may have changed, so this action refreshes for it as
            // well as for its own id.
            if (key == null || key.equals(getId()))
                refresh();
        }
    };
    
    /**
     * Create the action for the given style provider.
     * 
     * @param styleProvider
     */
    public PopupFontBrushActionEx(StyleProvider styleProvider) {
        super();
        // The color group id and the action id must stay equal, because style lookups and change
        // events are matched by getId().
        this.colorGroup = new ColorGroup("ibm.rdm.style.fontBrush");
        setImageDescriptor(StyleActionIds.ICON_FONT_BRUSH);
        setText(Messages.PopupFontBrushActionEx_Font);
        setId("ibm.rdm.style.fontBrush");
        root = new RootColorNode(null, null);
        root.add(colorGroup);
        // Starts disabled; setStyleProvider then calls refresh, which enables the action only if
        // the provider has a writable style.
        this.setEnabled(false);
        setStyleProvider(styleProvider);
    }

    /**
     * @return the underlying color group
     */
    public ColorGroup getColorGroup() {
        return colorGroup;
    }

    /**
     * Refresh based on the current style provider.
     * 
     * @see com.ibm.rdm.commenting.ui.CreateCommentDialog.Refreshable#refresh()
     */
    public void refresh() {
        // Disabled when there is no provider, when the provider has no style for this id, or when
        // that style is read-only.
        boolean enablement = true;
        if (styleProvider == null) {
            enablement = false;
        } else {
            StyleValue style = styleProvider.getStyle(getId());
            enablement = (style != null) && !style.isReadOnly();
        }
        setEnabled(enablement);
    }

    /**
     * Set the styleProvider.
     * 
     * @param newService
     */
    public void setStyleProvider(StyleProvider newService) {
        // if no change, do nothing.
        if (styleProvider == newService)
            return;
        // The listener is moved from the old provider to the new one so events from a replaced
        // provider no longer refresh this action.
        if (styleProvider != null) {
            styleProvider.removeStyleListener(styleListener);
        }
        styleProvider = newService;
        if (styleProvider != null) {
            styleProvider.addStyleListener(styleListener);
        }
        refresh();
        colorGroup.setStyleProvider(styleProvider);
    }

    /**
     * @param context
     * @param where
     * @return shell
     */
    protected Shell showPopup(Shell context, Point where) {
        // The recent colors are refreshed before each popup so the shell shows the latest picks.
        colorGroup.updateRecentColors();
        return ColorShell.popupAt(root, colorGroup, context, where);
    }

    /**
     * Refresh based on the selection.
     * 
     * @param event
     * @see org.eclipse.jface.viewers.ISelectionChangedListener#selectionChanged(org.eclipse.jface.viewers.SelectionChangedEvent)
     */
    public void selectionChanged(SelectionChangedEvent event) {
        refresh();
    }

}
