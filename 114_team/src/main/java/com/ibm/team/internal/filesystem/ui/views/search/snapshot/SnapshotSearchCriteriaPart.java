/*
 * Builds the snapshot search form and turns its current state into a new SnapshotSearchCriteria.
 * The constructor creates its widgets in display order: repository, name prefix, owner location
 * and a note. It then lays them out in two columns, so each label sits beside the control created
 * after it. It calls initialize last, with the repository and owner from the input. The getResult
 * method reads the repository, the name text and the owner combo back into a new criteria object.
 */
package com.ibm.team.internal.filesystem.ui.views.search.snapshot;

import com.ibm.team.filesystem.ui.wrapper.ContextWrapper;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.internal.filesystem.ui.util.NoteComposite;
import com.ibm.team.internal.filesystem.ui.views.search.AbstractSearchCriteriaPart;
import com.ibm.team.process.rcp.ui.teamnavigator.ConnectedProjectAreaRegistry;
import com.ibm.team.repository.rcp.ui.parts.IControlSite;
import com.ibm.team.repository.rcp.ui.parts.WidgetToolkit;
import com.ibm.team.repository.rcp.ui.utils.MnemonicGenerator;
import com.ibm.team.repository.rcp.ui.utils.WidgetFactoryContext;
import com.ibm.team.scm.common.IContextHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;

import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/**
 * This is the search criteria page for snapshots.
 */
public class SnapshotSearchCriteriaPart extends AbstractSearchCriteriaPart<SnapshotSearchCriteria> {

	/**
	 * Holds the name prefix, prefilled from the input and read again in getResult.
	 */
	private Text name;

	public SnapshotSearchCriteriaPart(IControlSite site, SnapshotSearchCriteria input) {
        super(site, input);
         
        WidgetFactoryContext context = site.getContext();
        MnemonicGenerator mnemonics = new MnemonicGenerator(site.getMnemonicGenerator());
        Composite parent = site.getParent();
        WidgetToolkit toolkit = site.getToolkit();
        
        createRepoLabel(parent, context);
        // The repository combo keeps its state in the preference node built by getConfigPrefs.
        createRepositoryCombo(parent, getConfigPrefs(), context);
        
        toolkit.createLabel(parent, mnemonics.generate(Messages.SnapshotSearchCriteriaPart_nameBeginsWithFieldLabel));    
        name = toolkit.createText(parent, ""); //$NON-NLS-1$
        name.setText(input.getStartsWith());
        
        createOwnerLabel(parent, context, Messages.PlaceSearchCriteriaPart_ownedByComboLabel);  
        
        createLocationCombo(parent, context, 5, Messages.SnapshotSearchCriteriaPart_ANY_OWNER);
        

        // Note
        NoteComposite.createNoteComposite(JFaceResources.getDialogFont(), parent,
        		Messages.SnapshotSearchCriteriaPart_NOTE_TITLE,
        		Messages.SnapshotSearchCriteriaPart_NOTE_MESSAGE);
        
        Dialog.applyDialogFont(parent);
        
        // With two columns, each label and the control created after it share one row, so
        // reordering the creation calls above changes the layout.
        GridLayoutFactory.fillDefaults()
            .numColumns(2)
            .generateLayout(parent);

        // The combos are filled only after the layout is generated. Only the repository and the
        // snapshot owner come from the input, and the other arguments are null.
        initialize(input.getRepository(), null, input.getSnapshotOwner(), null, null);
	}

    /**
     * The node path ends with the runtime class name, so a subclass gets its own
     * configuration-scope node rather than sharing this one.
     */
    protected IEclipsePreferences getConfigPrefs() {
        return new ConfigurationScope().getNode(new StringBuilder("com.ibm.team.filesystem.ide.ui/") //$NON-NLS-1$
                .append(getClass().getName()).toString());
    }
    
	@Override
    public SnapshotSearchCriteria getResult() {
	    // An owner is set only when the selected location's context is a workspace handle. No
	    // selection, or any other kind of context, yields a null owner in the result.
	    ContextWrapper locationComboSelection = getLocationCombo().getSelectedLocation();
        IWorkspaceHandle owner = null;
	    if (locationComboSelection != null) {
	        IContextHandle contextHandle = locationComboSelection.getContextHandle();
            if (contextHandle instanceof IWorkspaceHandle)
	            owner = (IWorkspaceHandle) contextHandle;
	    }
		return new SnapshotSearchCriteria(getRepository(), ConnectedProjectAreaRegistry.getDefault(), name.getText(), owner);
	}

}
