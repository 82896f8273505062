/*
 * Builds the criteria form for searching workspaces and streams, and turns it back into a
 * PlaceSearchCriteria. The constructor lays out the repository, name and owner fields and a
 * three-way type radio group, all seeded from the input criteria. It then wires the name field,
 * the type value and the combo callbacks to updateEnablement. updateEnablement feeds
 * searchValidation, which is registered with the part's validation status, so the form reports an
 * error while no search restriction is set. getResult reads the widgets back and substitutes a
 * null contributor id when no owner is chosen.
 */
package com.ibm.team.internal.filesystem.ui.views.search.workspace;

import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.internal.filesystem.ui.views.search.AbstractSearchCriteriaPart;
import com.ibm.team.process.rcp.ui.teamnavigator.ConnectedProjectAreaRegistry;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.rcp.common.IChangeListener;
import com.ibm.team.repository.rcp.core.utils.StatusUtil;
import com.ibm.team.repository.rcp.ui.internal.menus.RadioAction;
import com.ibm.team.repository.rcp.ui.internal.utils.ToolkitUtil;
import com.ibm.team.repository.rcp.ui.internal.viewers.WritableValue;
import com.ibm.team.repository.rcp.ui.parts.IControlSite;
import com.ibm.team.repository.rcp.ui.parts.WidgetToolkit;
import com.ibm.team.repository.rcp.ui.utils.LayoutConstants2;
import com.ibm.team.repository.rcp.ui.utils.MnemonicGenerator;
import com.ibm.team.repository.rcp.ui.utils.WidgetFactoryContext;
import com.ibm.team.scm.common.internal.util.ItemId;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Text;

public class PlaceSearchCriteriaPart extends AbstractSearchCriteriaPart<PlaceSearchCriteria> {

    private Text name;
    /**
     * Shared by all three radio actions, so choosing a button writes its type constant here, and
     * the listener added below reacts to it.
     */
    private WritableValue searchType = new WritableValue(PlaceSearchCriteria.TYPE_ANY);
    /**
     * Holds this part's own error or OK status; only updateEnablement changes its value after
     * construction.
     */
    private org.eclipse.core.databinding.observable.value.WritableValue searchValidation = new org.eclipse.core.databinding.observable.value.WritableValue(Status.OK_STATUS, IStatus.class);

    public PlaceSearchCriteriaPart(IControlSite site, PlaceSearchCriteria input) {
        super(site, input);
        WidgetFactoryContext context = site.getContext();
        
        MnemonicGenerator mnemonics = new MnemonicGenerator(site.getMnemonicGenerator());
        Composite parent = site.getParent();
        WidgetToolkit toolkit = site.getToolkit();

        createRepoLabel(parent, context);
        // Repository choices are kept under the node that getConfigPrefs returns.
        createRepositoryCombo(parent, getConfigPrefs(), context);
        
        
        toolkit.createLabel(parent, mnemonics.generate(Messages.PlaceSearchCriteriaPart_workspaceNameFieldLabel));
        name = toolkit.createText(parent, ""); //$NON-NLS-1$
        name.setText(input.getNameContains());
        
        createOwnerLabel(parent, context, Messages.PlaceSearchCriteriaPart_ownedByComboLabel);
        createOwnerCombo(parent, context, 15);

        Group searchFor = new Group(parent, SWT.NONE);
        searchFor.setText(Messages.PlaceSearchCriteriaPart_searchForGroup);
        // Set before the radio actions are built, so they are created against the input's type.
        searchType.setValue(input.getType());
        ToolkitUtil.createButton(toolkit, mnemonics, searchFor, new RadioAction(Messages.PlaceSearchCriteriaPart_workspacesRadio, PlaceSearchCriteria.TYPE_WORKSPACE, searchType));
        ToolkitUtil.createButton(toolkit, mnemonics, searchFor, new RadioAction(Messages.PlaceSearchCriteriaPart_streamsRadio, PlaceSearchCriteria.TYPE_STREAM, searchType));
        ToolkitUtil.createButton(toolkit, mnemonics, searchFor, new RadioAction(Messages.PlaceSearchCriteriaPart_allOfTheAboveRadio, PlaceSearchCriteria.TYPE_ANY, searchType));
        Dialog.applyDialogFont(searchFor);
        GridLayoutFactory.fillDefaults().extendedMargins(LayoutConstants2.getGroupMargins()).generateLayout(searchFor);
        GridDataFactory.generate(searchFor, 2, 1);
        
        // Applied after every child, including the group, exists, so the dialog font reaches all
        // of them.
        Dialog.applyDialogFont(parent);
        GridLayoutFactory.fillDefaults().numColumns(2).generateLayout(parent);
        
        initialize(input.getRepository(), null, null,  input.getOwnedBy(), null);
        
        
        
        // Links this part's status into the overall validation status, so values set by
        // updateEnablement reach it.
        getValidationStatus().addStatus(searchValidation);
        
        name.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                updateEnablement();
            }
        });
        
        searchType.addListener(new IChangeListener() {
            public void changed(Object source, Object property) {
                updateEnablement();                
            }
        });
        // Evaluates the initial input once, because the listeners fire only on later edits.
        updateEnablement();
        
    }

    /**
     * The node path ends with the runtime class name, so each subclass keeps its settings under a
     * separate configuration-scope node.
     */
    protected IEclipsePreferences getConfigPrefs() {
        ConfigurationScope scope = new ConfigurationScope();
        return scope.getNode("com.ibm.team.filesystem.ide.ui/" + getClass().getName()); //$NON-NLS-1$
    }
         
    public void ownerComboSelectionChanged() {
        updateEnablement();
    }
    
    public void repositoryComboSelectionChanged(SelectionChangedEvent e) {
        super.repositoryComboSelectionChanged(e);
        updateEnablement();
    }
    
    public void updateEnablement() {
        // Reports an error only when all three conditions hold: the type is not streams, the name
        // is exactly empty, and no owner is selected. Example: type any, name "" and no owner give
        // the error; picking Streams or typing one character clears it. A name made only of spaces
        // counts as non-empty.
        if (searchType.getValue() != PlaceSearchCriteria.TYPE_STREAM && name.getText().equals("") && getOwnerCombo().getSelection() == null)  { //$NON-NLS-1$
            searchValidation.setValue(StatusUtil.newStatus(this, IStatus.ERROR, -1163014131, Messages.ChangeSetSearchCriteriaWizardPage_pageDescription));
        } else {
            searchValidation.setValue(Status.OK_STATUS);
        }
    }

    public PlaceSearchCriteria getResult() {
        ItemId<? extends IAuditable> selectedOwner = getOwnerCombo().getSelection();
        if (selectedOwner == null) {
            // A null contributor id reaches PlaceSearchQuery as the null-owner case. That case
            // searches all owners but hides other users' private workspaces.
            selectedOwner = ItemId.getNullItem(IContributor.ITEM_TYPE);
        }
        // Uses the default project area registry rather than one held by this part.
        return new PlaceSearchCriteria(getRepository(), ConnectedProjectAreaRegistry.getDefault(), name.getText(), searchType.getValue(), selectedOwner);
        
    }
    
}
