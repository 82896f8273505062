/*
 * Lets the user pick public, private or scoped access with three radio buttons and turns the
 * choice into an IPermissionContextProvider that callers read after the dialog closes. Two handle
 * fields hold the candidate targets: scope keeps the contributor for Private and processAreaScope
 * keeps the process area for Scoped, both filled by the Browse buttons through setScopeSelection.
 * Each radio or browse event ends in updateSelection, which rebuilds selection from the checked
 * radio and enables OK only when that selection is non-null. createDialogArea must run before
 * updateSelection or setScopeSelection, since both touch its widgets, and createContents makes the
 * first call once the OK button exists.
 */
package com.ibm.team.internal.filesystem.ui.picker;

import com.ibm.team.jface.labelProviders.ElementRemovedNotifierImpl;
import com.ibm.team.jface.labelProviders.StandardLabelProvider;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.rcp.ui.ProcessAreaSelectionDialog;
import com.ibm.team.process.rcp.ui.TeamContributorSelectionDialog;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.scm.common.dto.IPermissionContextProvider;

import java.util.Collections;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.layout.LayoutConstants;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.accessibility.AccessibleAdapter;
import org.eclipse.swt.accessibility.AccessibleEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * Dialog for choosing the access of an item: public, private to a contributor,
 * or scoped to a process area.
 */
public class AccessControlPicker extends TitleAreaDialog {

    /**
     * The constructor's value decides which radio starts checked; a null value leaves all three
     * unchecked, so selection stays null and OK starts disabled.
     */
    public enum Access{
        PUBLIC,
        PRIVATE,
        SCOPED,
    }

    /**
     * GridData size hints for the main composite and wrap width for the indented labels; hints set
     * a preferred size, so the layout can still grow the controls.
     */
    private final static int WIDTH_HINT = 275;
    private final static int HEIGHT_HINT = 350;

    /**
     * Contributor used for Private access; setScopeSelection replaces it only with a contributor
     * handle.
     */
    private IAuditableHandle scope;
    /**
     * Target for Scoped access; it receives any non-contributor handle passed to
     * setScopeSelection, but updateSelection only uses it when it is an IProcessAreaHandle.
     */
    private IAuditableHandle processAreaScope;
    private ITeamRepository repo;
    private String description;

    private Button publicButton;
    private Button privateButton;
    private Button scopedButton;
    private Button scopedBrowseButton;
    private Label scopedText;
    private Label scopedImage;

    /**
     * Result returned by getAccessContext; null means no valid choice, which also keeps OK
     * disabled.
     */
    private IPermissionContextProvider selection;
    private boolean isFolder;
    /**
     * Becomes true for folders because createDialogArea checks the box by default; stays false
     * otherwise, since no box is shown.
     */
    private boolean applyToChildItems;
    private Access access;
    /**
     * Supplies names and icons for contributors and process areas shown in the labels.
     */
    private StandardLabelProvider labelProvider;
    /**
     * Holds the process area icon, name and Browse button; setScopeSelection lays it out again
     * after the icon and text change so they take their new sizes.
     */
    private Composite processAreaComposite;

    private Label publicLabel;

    private Label privateLabel;

    private Button privateBrowseButton;

    /**
     * The scope starts as the logged-in contributor, so choosing Private works without browsing;
     * the selection stays null until createContents, a radio button event or a scope change runs
     * updateSelection.
     */
    public AccessControlPicker(Shell parentShell, ITeamRepository repo, String description, boolean isFolder, Access access) {
        super(parentShell);
        this.repo = repo;
        this.description = description;
        this.selection = null;
        this.isFolder = isFolder;
        this.applyToChildItems = false;
        this.access = access;
        scope = repo.loggedInContributor();
        labelProvider = new StandardLabelProvider (new ElementRemovedNotifierImpl ());

    }

    protected Control createDialogArea(Composite parent) {
        Composite top = (Composite) super.createDialogArea(parent);

        Composite composite = new Composite(top, SWT.NONE);
        GridLayoutFactory.fillDefaults().margins(LayoutConstants.getMargins()).applyTo(composite);
        GridDataFactory.fillDefaults().hint(WIDTH_HINT, HEIGHT_HINT).grab(true, true).applyTo(composite);

        // Public
        publicButton = new Button(composite, SWT.RADIO);
        publicButton.setText(Messages.AccessControlPicker_publicLabel);
        setAccessibleDescription(publicButton);

        publicLabel = new Label(composite, SWT.WRAP);
        publicLabel.setText(Messages.AccessControlPicker_publicMessage);
        // Indented by 17 pixels so the text sits under its radio button; the width hint makes the
        // wrapping label break lines at WIDTH_HINT instead of widening the dialog.
        GridDataFactory.fillDefaults().indent(17, 0).grab(true, false).hint(WIDTH_HINT, -1).applyTo(publicLabel);

        // Private
        privateButton = new Button(composite, SWT.RADIO);
        privateButton.setText(Messages.AccessControlPicker_privateLabel);
        setAccessibleDescription(privateButton);
        // private composite
        Composite privateComposite = new Composite(composite, SWT.NONE);
        GridLayoutFactory.fillDefaults().numColumns(2).applyTo(privateComposite);
        GridDataFactory.fillDefaults().indent(17, 0).grab(true, false).hint(WIDTH_HINT, -1).applyTo(privateComposite);

        privateLabel = new Label(privateComposite, SWT.WRAP);
        // Names the logged-in user, matching the constructor's default scope; setScopeSelection
        // rewrites it after another contributor is browsed.
        privateLabel.setText(NLS.bind(Messages.AccessControlPicker_privateMessage, labelProvider.getText(repo.loggedInContributor())));
        GridDataFactory.fillDefaults().grab(true, false).hint(343, -1).applyTo(privateLabel);
        privateBrowseButton = new Button(privateComposite, SWT.PUSH);
        privateBrowseButton.setText(Messages.AccessControlPicker_BrowseButtonText);
        // Starts disabled; updateSelection enables each Browse button only while its own radio is
        // checked.
        privateBrowseButton.setEnabled(false);
        GridDataFactory.fillDefaults().grab(true, false).align(SWT.END, SWT.BEGINNING).applyTo(privateBrowseButton);

        // Scoped
        scopedButton = new Button(composite, SWT.RADIO);
        scopedButton.setText(Messages.AccessControlPicker_scopedLabel);
        setAccessibleDescription(scopedButton);

        Label scopedLabel = new Label(composite, SWT.WRAP);
        scopedLabel.setText(Messages.AccessControlPicker_scopedMessage);
        GridDataFactory.fillDefaults().indent(17, 0).grab(true, false).hint(WIDTH_HINT, -1).applyTo(scopedLabel);

        processAreaComposite = new Composite(composite, SWT.NONE);
        GridLayoutFactory.fillDefaults().numColumns(3).applyTo(processAreaComposite);
        GridDataFactory.fillDefaults().indent(17, 0).grab(true, true).hint(WIDTH_HINT, -1).applyTo(processAreaComposite);

        scopedImage = new Label(processAreaComposite, SWT.NONE);
        GridDataFactory.fillDefaults().align(SWT.BEGINNING, SWT.BEGINNING).applyTo(scopedImage);

        scopedText = new Label(processAreaComposite, SWT.WRAP);
        // Prompt shown until a process area is browsed; setScopeSelection replaces it with the
        // area's name.
        scopedText.setText(Messages.AccessControlPicker_selectBrowseMessage);

        scopedBrowseButton = new Button(processAreaComposite, SWT.PUSH);
        scopedBrowseButton.setText(Messages.AccessControlPicker_BrowseButtonText);
        scopedBrowseButton.setEnabled(false);
        GridDataFactory.fillDefaults().hint(343, -1).align(SWT.FILL, SWT.FILL).applyTo(scopedText);
        GridDataFactory.fillDefaults().grab(true, false).align(SWT.END, SWT.BEGINNING).applyTo(scopedBrowseButton);

        // listeners
        publicButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                updateSelection();
            }
        });

        privateButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // Keeps a contributor picked earlier through Browse, and falls back to the
                // logged-in user only when the scope holds no contributor.
                if (!(scope instanceof IContributorHandle))
                    scope = repo.loggedInContributor();
                updateSelection();
            }
        });

        privateBrowseButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // Only the first contributor in the dialog's result is used.
                TeamContributorSelectionDialog dialog = new TeamContributorSelectionDialog(getShell(), repo, Collections.EMPTY_LIST, false);
                if (dialog.open() == Dialog.OK) {
                    setScopeSelection(dialog.getContributorResult()[0]);
                }
                // Runs even on Cancel so the OK state matches the current radio; on OK,
                // setScopeSelection has already made the same call.
                updateSelection();
            }
        });

        scopedButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                updateSelection();
            }
        });

        scopedBrowseButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                ProcessAreaSelectionDialog dialog = new ProcessAreaSelectionDialog(getShell(), false);
                // Single selection, so getSelectedProcessArea yields the one chosen area.
                dialog.setAllowMultiple(false);
                dialog.setInput(repo);
                if (dialog.open() == Dialog.OK) {
                    IProcessArea selectedProcessArea = dialog.getSelectedProcessArea();
                    // A process area goes to processAreaScope and updates the icon and name shown
                    // under Scoped.
                    setScopeSelection(selectedProcessArea);
                }
                updateSelection();
            }
        });

        // Only folders get the checkbox; its listener copies the checked state into
        // applyToChildItems, which getApplyToChildren returns.
        if (isFolder) {
            Button applyToChildren = new Button(composite, SWT.CHECK);
            applyToChildren.setText(Messages.AccessControlPicker_applyToChildren);
            applyToChildren.addSelectionListener(new SelectionAdapter() {
                public void widgetSelected(SelectionEvent e) {
                    applyToChildItems = ((Button) e.getSource()).getSelection();
                }
            });
            // The field and the box are set together because setSelection fires no event, so the
            // listener would not copy this default.
            applyToChildItems = true;
            applyToChildren.setSelection(true);
            GridDataFactory.fillDefaults().grab(false, true).align(SWT.BEGINNING, SWT.END).applyTo(applyToChildren);
        }

        setTitle(Messages.AccessControlPicker_title);
        setMessage(description);

        // Setting a radio selection in code fires no selection event, so createContents runs
        // updateSelection once the OK button exists.
        publicButton.setSelection(access==Access.PUBLIC);
        privateButton.setSelection(access==Access.PRIVATE);
        scopedButton.setSelection(access==Access.SCOPED);

        PlatformUI.getWorkbench().getHelpSystem().setHelp(parent, "com.ibm.team.filesystem.ide.ui.dialog_configureversionableaccess");
        return composite;
    }

    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText(Messages.AccessControlPicker_title);
    }

    /**
     * @return the selected access context
     */
    public IPermissionContextProvider getAccessContext() {
        // Null when no valid access is chosen; for Public it comes from createClear, otherwise it
        // is built from the chosen contributor or process area.
        return selection;
    }

    /**
     * @return the applyToChildItems
     */
    public boolean getApplyToChildren() {
        return applyToChildItems;
    }


    /**
     * Routes a handle by type: a contributor replaces scope and rewrites the Private message,
     * while any other handle goes to processAreaScope and, if it is a process area, fills in the
     * Scoped icon and name. It ends with updateSelection, so a process area chosen while Scoped is
     * checked turns a null selection into a scoped provider and enables OK. Call it only after
     * createDialogArea, since it writes to widgets.
     */
    public void setScopeSelection(final IAuditableHandle scopeHandle) {
        if (scopeHandle instanceof IContributorHandle)
            scope = scopeHandle;
        else
            processAreaScope = scopeHandle;
        if (scopeHandle instanceof IProcessAreaHandle) {
            scopedImage.setImage(labelProvider.getImage(scopeHandle));
            scopedText.setText(labelProvider.getText(scopeHandle));
            processAreaComposite.layout();
        } else if (scopeHandle instanceof IContributorHandle){
            // Reads the contributor from the item manager's shared cache to get its display name.
            IContributor contributor = (IContributor) repo.itemManager().getSharedItemIfKnown(scopeHandle);
            String text = NLS.bind(Messages.AccessControlPicker_privateMessage, labelProvider.getText(contributor.getName()));
            privateLabel.setText(text);
        }
        updateSelection();
    }


    /**
     * Makes screen readers announce the button's own text as its accessible name.
     */
    private void setAccessibleDescription(final Button button) {
        button.getAccessible().addAccessibleListener(new AccessibleAdapter() {
            public void getName(AccessibleEvent e) {
                e.result = button.getText();
            }
        });
    }


    /**
     * The three radios share one composite and exclude each other, so at most one branch sets
     * selection. With Private checked and a contributor in scope, selection becomes a private
     * provider for that contributor; with Scoped checked but no process area browsed yet, it
     * becomes null and OK is disabled. When no radio is checked, selection keeps its previous
     * value.
     */
    private void updateSelection() {
        if (publicButton.getSelection()) {
            selection = IPermissionContextProvider.FACTORY.createClear();
        }
        if (privateButton.getSelection()) {
            if (scope instanceof IContributorHandle) {
                selection = IPermissionContextProvider.FACTORY.create((IContributorHandle)scope);
            } else {
                selection = null;
            }
        }

        if (scopedButton.getSelection()) {
            if (processAreaScope instanceof IProcessAreaHandle) {
                selection = IPermissionContextProvider.FACTORY.create((IProcessAreaHandle)processAreaScope);
            } else {
                selection = null;
            }
        }

        // Switching away from Private or Scoped disables that option's Browse button.
        privateBrowseButton.setEnabled(privateButton.getSelection());
        scopedBrowseButton.setEnabled(scopedButton.getSelection());

        if (selection != null) {
            setFinished(true);
        } else {
            setFinished(false);
        }
    }

    private void setFinished(boolean finished) {
        // getButton returns null before the button bar exists, which is why the first
        // updateSelection waits for createContents.
        Button button = getButton(IDialogConstants.OK_ID);
        button.setEnabled(finished);
    }

    protected Control createContents(Composite parent) {
        Control control = super.createContents(parent);
        // Runs after super has built both the dialog area and the OK button, so OK starts in the
        // state that matches the preselected radio.
        updateSelection();
        return control;
    }
}
