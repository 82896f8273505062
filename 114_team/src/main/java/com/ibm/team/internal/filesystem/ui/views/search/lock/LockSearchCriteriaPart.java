/*
 * Builds the criteria form for lock searches and turns the user's choices into a
 * LockSearchCriteria. The constructor creates label and control pairs in a fixed order:
 * repository, owner, component, location, versionable and maximum results. It then lays them out
 * in a two-column grid and calls initialize with the input's repository. getResult reads each
 * control and leaves any criterion null when nothing is chosen. Configuration preferences are
 * stored in a fixed node, which both the form and the static getLockSearchMaxResults read.
 */
package com.ibm.team.internal.filesystem.ui.views.search.lock;

import com.ibm.team.filesystem.ui.wrapper.ComponentWrapper;
import com.ibm.team.filesystem.ui.wrapper.ContextWrapper;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.internal.filesystem.ui.views.search.AbstractSearchCriteriaPart;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.rcp.ui.parts.IControlSite;
import com.ibm.team.repository.rcp.ui.utils.WidgetFactoryContext;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IContextHandle;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.internal.util.ItemId;
import com.ibm.team.scm.common.internal.util.SiloedItemId;

import java.util.Collection;
import java.util.Collections;

import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class LockSearchCriteriaPart extends AbstractSearchCriteriaPart<LockSearchCriteria> {
    
    /**
     * Carries the repository the form starts with; the constructor reads it only when it calls
     * initialize.
     */
    public static class Input {
        
        private ITeamRepository repo;
        
        public Input(ITeamRepository repo) {
            this.repo = repo; 
        }
        
        public ITeamRepository getRepository() {
            return repo;
        }
    }
    
    public LockSearchCriteriaPart(IControlSite controlSite, Input input) {
        super(controlSite, input);
        WidgetFactoryContext widgetFactoryContext = controlSite.getContext();
        Composite parent = controlSite.getParent();
        
        // The order of creation matters: the grid has two columns and fills row by row, so each
        // label must come just before the control it describes.
        createRepoLabel(parent, widgetFactoryContext);
        createRepositoryCombo(parent, getConfigPrefs(), widgetFactoryContext);
        
        createOwnerLabel(parent, widgetFactoryContext, Messages.PlaceSearchCriteriaPart_ownedByComboLabel);
        createOwnerCombo(parent, widgetFactoryContext, 5);
        
        createComponentLabel(parent, widgetFactoryContext);
        createComponentCombo(parent, widgetFactoryContext);
        
        createLocationLabel(parent, widgetFactoryContext);
        createLocationCombo(parent, widgetFactoryContext, 1);
        
        widgetFactoryContext.getToolkit().createLabel(parent, Messages.LockSearchCriteriaPart_0); 

        // The versionable picker gets its own nested composite so that its controls lay out in a
        // two-column grid inside one cell of the outer grid.
        Composite vComposite = new Composite(parent, SWT.NONE);
        createVersionablePicker(vComposite, widgetFactoryContext);

        Control textControl = getVersionablePicker().getTextControl();
        
        // The text control asks for a width of 200 and grabs extra horizontal space, so it grows
        // with the form.
        GridDataFactory.defaultsFor(textControl).hint(200, SWT.DEFAULT).grab(true, false).applyTo(textControl);
        
        // The dialog font is applied before generateLayout, so the generated layout data is sized
        // for that font.
        Dialog.applyDialogFont(vComposite);
        GridLayoutFactory.fillDefaults().numColumns(2).generateLayout(vComposite);
        GridDataFactory.defaultsFor(vComposite).grab(true, false).applyTo(vComposite);

        createMaxResultLabel(parent, widgetFactoryContext);
        createMaxResultText(parent, getConfigPrefs(), widgetFactoryContext);

        Dialog.applyDialogFont(parent);
        GridLayoutFactory.fillDefaults().numColumns(2).generateLayout(parent);

        // Called last, once every combo and the picker exist, and seeded only with the input's
        // repository.
        initialize(input.getRepository(), null, null, null, null);

    }

    /**
     * The node name is fixed rather than taken from the class, so every caller of this static
     * method shares one node, including the repository combo and the max-results field.
     */
    public static IEclipsePreferences getConfigPrefs() {
        return new ConfigurationScope().getNode("com.ibm.team.filesystem.ide.ui/" + LockSearchCriteria.class.getName()); //$NON-NLS-1$
    }

    /**
     * Reads the "maxResults" preference and falls back to 100 when it is missing, is not a number
     * or is below 1; for example, "0" and "abc" both give 100, while "250" gives 250.
     */
    public static int getLockSearchMaxResults() {        
        final String string = getConfigPrefs().get("maxResults", "100"); //$NON-NLS-1$ //$NON-NLS-2$
        int maxResults = 100;
        try {
            maxResults = Integer.parseInt(string);
            if (maxResults < 1) {
                maxResults = 100;
            }
        } catch (NumberFormatException e) {

        }
        return maxResults;
    }

    @Override
    public LockSearchCriteria getResult() {
        Collection<IWorkspaceHandle> workspaceHandles = null;
        Collection<IComponentHandle> componentHandles = null;
        IContributorHandle contributorHandle = null;
        Collection<SiloedItemId<IVersionable>> versionableHandles = null;
        
        // The owner selection is cast unchecked to an ItemId of IContributor; no owner leaves
        // contributorHandle null, so the search is not limited by owner.
        ItemId<IContributor> selectedOwner = (ItemId<IContributor>) getOwnerCombo().getSelection();
        if (selectedOwner != null) {
            contributorHandle = (IContributorHandle) selectedOwner.toHandle();
        }
        
        ComponentWrapper componentWrapper = getComponentCombo().getComponent();
        if (componentWrapper != null) {
	        IComponentHandle componentHandle = (IComponentHandle)componentWrapper.getLocator().toHandle();
	        componentHandles = Collections.singleton(componentHandle);
        }
        
        ContextWrapper location = getLocationCombo().getSelectedLocation();
        // A location limits the search only when its context handle is a workspace handle; any
        // other kind of context leaves workspaceHandles null.
        if (location != null) {
	        IContextHandle contextHandle = location.getContextHandle();
	        if (contextHandle instanceof IWorkspaceHandle) {
	        	IWorkspaceHandle workspaceHandle = (IWorkspaceHandle) contextHandle;
	        	workspaceHandles = Collections.singleton(workspaceHandle);
	        }
        }

        final SiloedItemId<IVersionable> versionable = getVersionablePicker().getSelection();
        // A picker result that is null, or that reports isNull, adds no versionable limit.
        if (versionable != null && !versionable.isNull()) {
			versionableHandles = Collections.singleton(versionable);
        }

        int maxResults = 100;
        String text = getMaxResultsText().getText();
        try { 
            // Text that does not parse, such as an empty field, keeps the default of 100.
            maxResults = Integer.parseInt(text);
        } catch (NumberFormatException e) {
            // ignore bad data from UI - use default
        }
        
        return new LockSearchCriteria(getRepository(), workspaceHandles, componentHandles, contributorHandle, versionableHandles, maxResults);
    }

}
