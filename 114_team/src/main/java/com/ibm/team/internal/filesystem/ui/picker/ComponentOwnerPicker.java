/*
 * Tree dialog that shows the repository's owner tree and returns one owner: a project area, team
 * area or contributor. The validator rejects any other element, and a checkbox enabled only for
 * team areas records whether access should be private to that team. After the dialog closes,
 * getOwner returns the first result and getReadScope maps its type and the checkbox into an
 * IReadScope.
 */
package com.ibm.team.internal.filesystem.ui.picker;

import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.internal.filesystem.ui.actions.components.OwnerTreeContentProvider;
import com.ibm.team.internal.filesystem.ui.util.RepositoryUtils;
import com.ibm.team.jface.labelProviders.ElementRemovedNotifierImpl;
import com.ibm.team.jface.labelProviders.StandardLabelProvider;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.scm.common.dto.IReadScope;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ITreeSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.ElementTreeSelectionDialog;
import org.eclipse.ui.dialogs.ISelectionStatusValidator;

/**
 *
 * Shows a dialog that displays only the Process Areas and Contributors from
 * the selected team repository.
 *
 */
public class ComponentOwnerPicker extends ElementTreeSelectionDialog {

    private final ITeamRepository fRepo;
    private final String fDescription;
    /**
     * Set by the checkbox listener; it keeps its value if the user later selects a non-team
     * element, but getReadScope reads it only for team areas.
     */
    private boolean fIsPrivateToTeamArea;

    public ComponentOwnerPicker(Shell shell, ITeamRepository repo, String description) {
        super(shell, new StandardLabelProvider(new ElementRemovedNotifierImpl()), new OwnerTreeContentProvider());

        // Adds resizing to the inherited shell style.
        setShellStyle(getShellStyle() | SWT.RESIZE);

        fRepo = repo;
        fDescription = description;
        // The repository becomes the tree root handed to OwnerTreeContentProvider.
        setInput(fRepo);
    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText(Messages.ComponentOwnerPicker_DefaultTitle);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        setTitle(Messages.ComponentOwnerPicker_DefaultTitle);
        // A null description falls back to the default message.
        if (fDescription != null) {
            setMessage(fDescription);
        } else {
            setMessage(Messages.ComponentOwnerPicker_DefaultDescription);
        }

        Composite composite = (Composite) super.createDialogArea(parent);

        // The checkbox starts enabled; the post-selection listener then enables it only while the
        // first selected element is a team area.
        final Button isPrivateToTeamAreaButton = new Button(composite, SWT.CHECK);
        getTreeViewer().addPostSelectionChangedListener(new ISelectionChangedListener() {
            @Override
            public void selectionChanged(SelectionChangedEvent event) {
                ITreeSelection selection = (ITreeSelection) event.getSelection();
                isPrivateToTeamAreaButton.setEnabled(selection.getFirstElement() instanceof ITeamAreaHandle);
            }
        });
        isPrivateToTeamAreaButton.setText(Messages.ComponentOwnerPicker_TeamPrivateLabel);
        isPrivateToTeamAreaButton.setLayoutData(new GridData(SWT.LEFT, SWT.BOTTOM, true, false, 1, 1));
        isPrivateToTeamAreaButton.addListener(SWT.Selection, new Listener() {
            @Override
            public void handleEvent(Event event) {
                fIsPrivateToTeamArea = isPrivateToTeamAreaButton.getSelection();
            }
        });

        // Shown when the tree has no elements, naming the repository.
        setEmptyListMessage(NLS.bind(Messages.ComponentOwnerPicker_NoProjectAreasMsg, RepositoryUtils.getLabel(fRepo)));

        // super.createDialogArea has already called createTreeViewer, which forced single
        // selection, so this repeats the same setting.
        setAllowMultiple(false);

        setValidator(new ISelectionStatusValidator() {
            @Override
            public IStatus validate(Object[] selection) {
                // An error status with an empty message disables OK while nothing is selected,
                // without showing error text.
                if (selection.length < 1) {
                    return new Status(IStatus.ERROR, "com.ibm.team.filesystem.ide.ui", ""); //$NON-NLS-1$ //$NON-NLS-2$
                }

                Object owner = selection[0];
                // Only the first element is checked, which covers the whole selection because
                // multiple selection is off.
                if (!(owner instanceof IProjectAreaHandle) && !(owner instanceof ITeamAreaHandle) && !(owner instanceof IContributorHandle)) {
                    return new Status(IStatus.ERROR, "com.ibm.team.filesystem.ide.ui", Messages.ComponentOwnerPicker_InvalidSelectionTypeErrorMsg); //$NON-NLS-1$
                }

                return new Status(IStatus.OK, "com.ibm.team.filesystem.ide.ui", ""); //$NON-NLS-1$ //$NON-NLS-2$
            }
        });
        setHelpAvailable(false);

        return composite;
    }

    public boolean isPrivateToTeamArea() {
        return fIsPrivateToTeamArea;
    }

    public IAuditable getOwner() {
        Object obj = getFirstResult();
        // Returns null when the dialog was cancelled or the result is not an IAuditable.
        if (obj != null && obj instanceof IAuditable) {
            return (IAuditable) obj;
        }
        return null;
    }

    /**
     * Examples: a team area with the checkbox on gives the team-private scope and without it the
     * process-area scope; a project area gives the process-area scope; a contributor gives the
     * private scope; no owner gives null.
     */
    public IReadScope getReadScope() {
        Object readScope = null;

        IAuditable newOwner = getOwner();

        if (newOwner != null) {
            if (newOwner instanceof ITeamAreaHandle) {
                if (fIsPrivateToTeamArea) {
                    readScope = IReadScope.FACTORY.createTeamAreaPrivateScope();
                } else {
                    readScope = IReadScope.FACTORY.createProcessAreaScope();
                }
            }
            if (newOwner instanceof IProjectAreaHandle) {
                readScope = IReadScope.FACTORY.createProcessAreaScope();
            }
            if (newOwner instanceof IContributorHandle) {
                readScope = IReadScope.FACTORY.createPrivateScope();
            }
        }

        return (IReadScope) readScope;
    }

    @Override
    protected TreeViewer createTreeViewer(Composite parent) {
        // Set before the viewer is built because the tree's single or multiple selection style is
        // chosen when it is created.
        setAllowMultiple(false);
        return super.createTreeViewer(parent);
    }

}
