package com.ibm.team.collaboration.internal.ui.trim;

import com.ibm.team.collaboration.internal.ui.CollaborationMessages;
import com.ibm.team.collaboration.internal.ui.CollaborationUIPlugin;
import com.ibm.team.collaboration.internal.ui.action.ChangePresenceAction;
import com.ibm.team.collaboration.internal.ui.util.ChangePresenceMenuCreator;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * Provide trim controls for the "Change Presence" menu.
 */
public final class ChangePresenceControl extends Composite {

    /**
     * Create the Change Presence trim control.
     * 
     * @param parent the parent composite.
     */
    public ChangePresenceControl(Composite parent) {
        // The margins and spacing are zeroed so the toolbar fits tightly into the trim without
        // padding.
        super(parent, SWT.NONE);
        GridLayout layout = new GridLayout(1, false);
        layout.horizontalSpacing = 0;
        layout.verticalSpacing = 0;
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        setLayout(layout);
        
        //
        // Create the action manager to handle state logic and such.
        //
        final ToolBarManager toolbarManager = new ToolBarManager(SWT.FLAT);
        
        //
        // Create our custom "Change Presence" action
        //
        final ChangePresenceAction cpAction = new ChangePresenceAction(new ChangePresenceMenuCreator()  {

            // The base menu entries come first, then a separator with the group id "close", then
            // the Close item.
            @Override
            public void fillContextMenu(IMenuManager manager) {
                super.fillContextMenu(manager);
                manager.add(new Separator("close")); //$NON-NLS-1$
                
                //
                // Add the Close action to turn off the trim item.
                //
                manager.add(new Action(CollaborationMessages.ChangePresenceControl_0) {
                   // Closing only sets the preference to false; hiding the trim is left to
                   // whatever listens to that preference.
                   @Override
                public void run() {
                    // close
                    IPreferenceStore preferenceStore = CollaborationUIPlugin.getInstance().getPreferenceStore();
                    // The default is set again here so true stays the default even if this runs
                    // before the trim has set it.
                    preferenceStore.setDefault(ChangePresenceWorkbenchTrim.PREFERENCE_SHOW_PRESENCE_TRIM, true);
                    preferenceStore.setValue(ChangePresenceWorkbenchTrim.PREFERENCE_SHOW_PRESENCE_TRIM, false);
                } });
            }
        });

        //
        // Add our action.
        //
        toolbarManager.add(cpAction);
        
        //
        // Add toolbars to the top trim area.
        //
        toolbarManager.createControl(this);
        
        //
        // Clean up
        //
        addDisposeListener(new DisposeListener() {
            // The action is not owned by the widget tree, so it has to be disposed by hand when
            // this control goes away.
            public void widgetDisposed(DisposeEvent e) {
                cpAction.dispose();
            }
        });
    }
}
