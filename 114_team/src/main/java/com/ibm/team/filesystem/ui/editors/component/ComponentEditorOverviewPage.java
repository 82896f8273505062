/*
 * Builds the overview form page of a component editor: one details section that shows who owns the
 * component and what its visibility (read scope) is, with controls to change both. Every edit made
 * here is written to the shared ComponentWorkingCopy, and the page redraws its owner and
 * visibility widgets from that model in a change listener. Picking a new owner opens a picker and
 * fetches the full owner item through the operation runner. For a team area it then also fetches
 * that area's project area as the parent owner. Which visibility widgets are shown depends on the
 * owner kind: a contributor owner gets a description label and a change button, and a process-area
 * owner gets a combo listing the owner and, for a team area, its parent.
 */
package com.ibm.team.filesystem.ui.editors.component;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.ui.editor.FileSystemEditorToolkit;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.internal.filesystem.ui.picker.ComponentOwnerPicker;
import com.ibm.team.internal.filesystem.ui.picker.VisibilityPicker;
import com.ibm.team.jface.StandardControlLabelProvider;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.repository.client.IItemManager;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.rcp.common.IChangeListener;
import com.ibm.team.repository.rcp.ui.internal.utils.SWTUtil;
import com.ibm.team.repository.rcp.ui.operations.IOperationRunner;
import com.ibm.team.repository.rcp.ui.operations.IStatusCollector;
import com.ibm.team.repository.rcp.ui.operations.OperationFailedException;
import com.ibm.team.repository.rcp.ui.operations.RepositoryOperation;
import com.ibm.team.repository.rcp.ui.utils.LayoutConstants2;
import com.ibm.team.scm.client.IReadScopeDescriber;
import com.ibm.team.scm.common.dto.IContributorDeferringScope;
import com.ibm.team.scm.common.dto.IProcessAreaScope;
import com.ibm.team.scm.common.dto.IReadScope;
import com.ibm.team.scm.common.dto.ITeamAreaPrivateScope;
import com.ibm.team.ui.editor.TeamFormPage;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.layout.LayoutConstants;
import org.eclipse.jface.window.Window;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.accessibility.AccessibleAdapter;
import org.eclipse.swt.accessibility.AccessibleEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ImageHyperlink;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.forms.widgets.Section;

/**
 * Form page registered under PAGE_ID. Apart from the combo option array, it keeps no model state
 * of its own: it reads owner, parent owner and read scope from the working copy each time it
 * refreshes.
 */
@SuppressWarnings("restriction")
public class ComponentEditorOverviewPage extends TeamFormPage {
    /**
     * Passed to the superclass constructor as this page's id.
     */
    public static final String PAGE_ID = "com.ibm.team.filesystem.ide.ui.ComponentEditor.ComponentOverviewPage"; //$NON-NLS-1$

    /**
     * Shared model for the editor. The listener is added in createFormContent and removed in
     * dispose, which then drops this reference.
     */
    private ComponentWorkingCopy fWorkingCopy;
    /**
     * Used to enqueue the repository fetches for the chosen owner and for a team area's project
     * area.
     */
    private IOperationRunner fRunner;

    private Section fDetailsSection;
    /**
     * Stays null until createDetailsSection runs, so updateOwner and updateEnablement check for
     * null and disposal before touching it.
     */
    private OwnerControl fOwnerControl;
    private Button fBrowseOwnerButton;

    /**
     * Holds the text description of the read scope. It is visible only while the owner is a
     * contributor.
     */
    private Label fContributorVisibilityControl;
    private Combo fProcessAreaVisibilityCombo;
    /**
     * Parallel to the combo items: entry i is the process area whose name sits at combo index i.
     * updateVisibility rebuilds both from the same array so the selection listener can map an
     * index back to an area.
     */
    private IProcessArea[] fVisibilityComboOptions;
    private Button fChangeContributorVisibilityButton;

    /**
     * Shows either a "none" label or a decorated hyperlink for the owner. Only one of the two is
     * visible and laid out at any time, switched by setOwner.
     */
    private class OwnerControl extends Composite {
        private Label fMissingLabel;
        private StandardControlLabelProvider fLabelProvider;

        public OwnerControl(FileSystemEditorToolkit toolkit, Composite parent, String id) {
            super(parent, SWT.NONE);
            GridLayoutFactory.fillDefaults().applyTo(this);

            fMissingLabel = new Label(this, SWT.NONE);
            fMissingLabel.setText(Messages.ComponentEditorOverviewPage_OwnerNone);
            GridDataFactory.fillDefaults()
                .align(SWT.FILL, SWT.CENTER)
                .grab(true, true)
                .applyTo(fMissingLabel);

            // The hyperlink id is the site id plus "." plus the given id, so a site id "S" with id
            // "owner" gives "S.owner".
            fLabelProvider = toolkit.createDecoratedImageHyperlink(
                                this,
                                getSite(),
                                getSite().getId() + "." + id); //$NON-NLS-1$

            GridDataFactory.fillDefaults()
                .minSize(100, 0)
                .align(SWT.FILL, SWT.CENTER)
                .grab(true, true)
                .applyTo(fLabelProvider.getControl());
        }

        /**
         * Sets the element on the label provider, then shows the hyperlink and hides the "none"
         * label when owner is non-null, and the reverse when it is null.
         */
        public void setOwner(IAuditable owner) {
            fLabelProvider.setTextAware(true);
            fLabelProvider.setElement(owner);
            final Control labelControl = fLabelProvider.getControl();

            // The accessible name is built from the hyperlink text read right after setElement, so
            // it carries the current owner's display text.
            if (labelControl instanceof ImageHyperlink) {
                final String ownerText = ((ImageHyperlink) labelControl).getText();
                fLabelProvider.getControl().getAccessible()
                   .addAccessibleListener(new AccessibleAdapter() {
                        public void getName(AccessibleEvent e) {
                            e.result = NLS.bind(Messages.ComponentEditorOverviewPage_OwnerAccessibleLabel, ownerText);
                        }
                    });
            }
            // Text awareness is turned on before setElement for every owner and switched off again
            // afterwards only for team areas.
            if (owner instanceof ITeamArea) {
                fLabelProvider.setTextAware(false);
            }

            boolean hasOwner = owner != null;

            Control c1 = fMissingLabel;
            Control c2 = fLabelProvider.getControl();

            // Hiding alone would still leave an empty grid cell, so the GridData exclude flags
            // below are set to match each control's visibility.
            c1.setVisible(!hasOwner);
            c2.setVisible(hasOwner);

            ((GridData) c1.getLayoutData()).exclude = hasOwner;
            ((GridData) c2.getLayoutData()).exclude = !hasOwner;

            // Re-lays out this composite so the changed exclude flags take effect.
            layout();
        }

        /**
         * Only the hyperlink's enabled state follows the page's busy state; the "none" label is
         * left untouched, and the call is skipped when the state already matches.
         */
        @Override
        public void setEnabled(boolean enabled) {
            if (enabled != fLabelProvider.getControl().getEnabled())
                fLabelProvider.getControl().setEnabled(enabled);
        }
    }

    /**
     * Refreshes enablement on every model change first, and only then redraws owner or visibility.
     * That order lets updateVisibility's per-owner enabled state of the combo stand for those two
     * properties.
     */
    private IChangeListener fChangeListener = new IChangeListener() {
        public void changed(Object source, Object property) {
            updateEnablement();
            // Properties are compared by identity against the working copy's constants.
            if (property == ComponentWorkingCopy.PROPERTY.COMPONENT_OWNER) {
                updateOwner();
            } else if (property == ComponentWorkingCopy.PROPERTY.COMPONENT_VISIBILITY) {
                updateVisibility();
            }
        }
    };

    /**
     * Only stores the model and runner; no widgets exist until createFormContent runs.
     */
    public ComponentEditorOverviewPage(FormEditor editor, ComponentWorkingCopy workingCopy, IOperationRunner runner) {
        super(editor, PAGE_ID, Messages.ComponentEditorOverviewPage_PageTitle);
        fWorkingCopy = workingCopy;
        fRunner = runner;
    }

    /**
     * Lays the body out as a two-column grid with the details section spanning both columns.
     */
    @Override
    protected void createFormContent(IManagedForm managedForm) {
        ScrolledForm form = managedForm.getForm();
        Composite body = form.getBody();
        GridLayoutFactory.fillDefaults()
            .numColumns(2)
            .extendedMargins(LayoutConstants2.getFormBodyMargins())
            .spacing(LayoutConstants2.getFormBodySpacing())
            .applyTo(body);

        Control detailsSection =
            createDetailsSection(body);
        GridDataFactory.fillDefaults()
            .grab(true, true)
            .span(2, 1)
            .applyTo(detailsSection);

        // Registered after all widgets exist, so callbacks from the model always find the controls
        // they update.
        fWorkingCopy.addListener(fChangeListener);

        // Applies the model's current busy state to the freshly created controls.
        updateEnablement();
    }

    /**
     * Builds a three-column grid. Row one holds the owner label, the owner control and a browse
     * button; row two holds the visibility label, the scope description and a change button; the
     * combo follows, spanning two columns.
     */
    private Section createDetailsSection(Composite parent) {
        FileSystemEditorToolkit toolkit = (FileSystemEditorToolkit) getManagedForm().getToolkit();
        fDetailsSection = createSection(
                                toolkit,
                                parent,
                                Section.TITLE_BAR,
                                Messages.ComponentEditorOverviewPage_DetailsSectionTitle);

        Composite detailsComposite = toolkit.createComposite(fDetailsSection);
        fDetailsSection.setClient(detailsComposite);
        GridLayoutFactory.fillDefaults()
            .numColumns(3)
            .spacing(LayoutConstants.getSpacing())
            .applyTo(detailsComposite);

        toolkit.createLabel(detailsComposite, Messages.ComponentEditorOverviewPage_OwnedByLabel);
        fOwnerControl = new OwnerControl(toolkit, detailsComposite, "owner"); //$NON-NLS-1$
        GridDataFactory.fillDefaults()
            .grab(true, false)
            .applyTo(fOwnerControl);

        fBrowseOwnerButton =
            createPushButton(
                detailsComposite,
                Messages.ComponentEditorOverviewPage_BrowseOwnerButtonText,
                new SelectionAdapter() {
                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        doBrowseOwner();
                    }
                });

        toolkit.createLabel(detailsComposite, Messages.ComponentEditorOverviewPage_VisibilityLabel);

        // Starts empty; updateVisibility fills it with the read scope description.
        fContributorVisibilityControl = toolkit.createLabel(detailsComposite, "", SWT.WRAP); //$NON-NLS-1$
        GridDataFactory.defaultsFor(fContributorVisibilityControl)
            .align(SWT.BEGINNING, SWT.CENTER)
            .hint(SWT.DEFAULT, SWT.DEFAULT)
            .applyTo(fContributorVisibilityControl);


	fChangeContributorVisibilityButton =
        createPushButton(
            detailsComposite,
            Messages.ComponentEditorOverviewPage_ChangeVisibilityButtonText,
            new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    doChangeContributorVisibility();
                }
            });
        GridDataFactory.defaultsFor(fChangeContributorVisibilityButton)
            .align(SWT.BEGINNING, SWT.CENTER)
            .applyTo(fChangeContributorVisibilityButton);


        // Make a combo with a specific width and span 2 columns beginning.
        fProcessAreaVisibilityCombo = new Combo(detailsComposite, SWT.DROP_DOWN | SWT.READ_ONLY);
        GridDataFactory.fillDefaults()
	        .hint(200, SWT.DEFAULT)
	        .span(2, 1)
	        .applyTo(fProcessAreaVisibilityCombo);

        // Maps the chosen combo index to a read scope and writes it to the model, which fires the
        // change listener.
        fProcessAreaVisibilityCombo.addSelectionListener(new SelectionListener() {

            public void widgetSelected(SelectionEvent e) {
                // The combo applies only while the owner is a process area; for any other owner a
                // selection changes nothing.
                if (fWorkingCopy.getComponentOwner() instanceof IProcessArea) {
                    int i = fProcessAreaVisibilityCombo.getSelectionIndex();
                    // For a team-area owner with a known parent, the options are [team area,
                    // project area], so index 0 yields a team-private scope and index 1 a
                    // process-area scope.
                    IProcessArea processArea = fVisibilityComboOptions[i];
                    IReadScope scope = null;

                    // A process-area scope is chosen for a project area and a team-private scope
                    // for a team area; for any other area the scope stays null and null is
                    // written.
                    if (processArea instanceof IProjectArea) {
                        IProcessAreaScope paScope = IReadScope.FACTORY.createProcessAreaScope();
                        scope = paScope;
                    } else if (processArea instanceof ITeamArea) {
                        scope = IReadScope.FACTORY.createTeamAreaPrivateScope();
                    }

                    fWorkingCopy.setComponentReadScope(scope);
                }
            }

            // Default selection, such as pressing Enter, is handled the same as a normal
            // selection.
            public void widgetDefaultSelected(SelectionEvent e) {
                widgetSelected(e);
            }
        });

        // The three visibility controls start hidden; updateOwner below shows the ones that fit
        // the current owner.
        fContributorVisibilityControl.setVisible(false);
        fChangeContributorVisibilityButton.setVisible(false);
        fProcessAreaVisibilityCombo.setVisible(false);

        // Fills the owner control and visibility widgets from the model before the section is
        // returned.
        updateOwner();

        return fDetailsSection;
    }

    private void doBrowseOwner() {
	    // Captured on the UI thread before enqueuing, because Display.getCurrent() returns null on
	    // a thread that has no display.
	    final Display display = Display.getCurrent();
	    final ITeamRepository repo = fWorkingCopy.getComponentWrapper().getRepository();
	    String pickerDescription = null;
	    // Without a component name, the picker receives a null description.
	    if (fWorkingCopy.getComponentName() != null) {
            pickerDescription = NLS.bind(Messages.ComponentEditorOverviewPage_OwnerPickerDialogMessage, fWorkingCopy.getComponentName());
	    }
	    ComponentOwnerPicker ownerPicker = new ComponentOwnerPicker(getSite().getShell(), repo, pickerDescription);
	    if (ownerPicker.open() == Window.OK) {
	        final IAuditableHandle owner = ownerPicker.getOwner();
	        final IReadScope readScope = ownerPicker.getReadScope();
	        // If the picker returns no owner, nothing is fetched and the model is unchanged, even
	        // when a read scope was chosen.
	        if (owner != null) {
	            getOperationRunner().enqueue(
	                                     Messages.ComponentEditorOverviewPage_FetchComponentOwnerJobName,
	                                     new RepositoryOperation() {
	                                         public void repositoryRun(IProgressMonitor monitor, IStatusCollector problems) throws TeamRepositoryException, FileSystemException, OperationFailedException {
	                                             @SuppressWarnings("unchecked")
	                                             final IAuditable ownerItem = (IAuditable) repo.itemManager().fetchCompleteItem(owner, IItemManager.DEFAULT, monitor);
	                                             // Only a successfully fetched full item is applied;
	                                             // the owner handle alone is never set on the model.
	                                             if (ownerItem != null) {
	                                                 SWTUtil.greedyExec(
	                                                         display,
	                                                         new Runnable() {
                                                                 @Override
	                                                            public void run() {
	                                                                doSetOwner(ownerItem);
	                                                                // apply the read scope chosen in the picker after the owner change
	                                                                if (readScope != null)
	                                                                {
	                                                                    fWorkingCopy.setComponentReadScope(readScope);
	                                                                }
	                                                            }
	                                                        });
	                                             }
	                                         }
	                                     });
	        }
	    }
    }

    /**
     * Writes the owner to the model. For a team area it also starts the fetch of its project area,
     * which becomes the parent owner.
     */
    private void doSetOwner(IAuditable owner) {
        fWorkingCopy.setComponentOwner(owner);
        if (owner != null && owner instanceof ITeamArea) {
            doSetParentOwner((ITeamArea) owner);
        }
    }

    /**
     * Fetches the team area's project area and writes it to the model as parent owner.
     * updateVisibility uses it as the second combo entry and to name the scope in the label.
     */
    private void doSetParentOwner(final ITeamArea owner) {
        if (owner != null) {
            // Captured before enqueuing for the same reason as in doBrowseOwner: the operation may
            // run where Display.getCurrent() has no display.
            final Display d = Display.getCurrent();
            getOperationRunner().enqueue(
                                            Messages.ComponentEditorOverviewPage_FetchProjectAreaJobName,
                                            new RepositoryOperation() {
                                                public void repositoryRun(IProgressMonitor monitor, IStatusCollector problems) throws TeamRepositoryException, FileSystemException, OperationFailedException {
                                                    ITeamRepository repo = fWorkingCopy.getComponentWrapper().getRepository();
                                                    IProjectAreaHandle projectArea = owner.getProjectArea();
                                                    @SuppressWarnings("unchecked")
                                                    final IAuditable fetchedProjectArea = (IAuditable) repo.itemManager().fetchCompleteItem(projectArea, IItemManager.DEFAULT, monitor);
                                                    SWTUtil.greedyExec(
                                                            d,
                                                            new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    // The fetched item is written as-is; the visibility
                                                                    // widgets pick it up on the next refresh.
                                                                    fWorkingCopy.setParentOwner(fetchedProjectArea);
                                                                }
                                                            });
                                                }
                                            });
        }
    }

    /**
     * A null owner leaves the owner control as it was; visibility is refreshed in either case.
     */
    private void updateOwner() {
        IAuditable owner = fWorkingCopy.getComponentOwner();
        if (owner != null && fOwnerControl != null && !fOwnerControl.isDisposed()) {
            fOwnerControl.setOwner(owner);
        }

        updateVisibility();
    }

    // contributor visibility
    private void doChangeContributorVisibility() {
        // Opens the visibility picker seeded with the current read scope and writes the chosen
        // scope back, which triggers a redraw through the change listener.
        IAuditable owner = fWorkingCopy.getComponentOwner();

        // If the owner is a process area, inform the user instead of opening the picker
        if (owner instanceof IProcessArea) {
            MessageDialog.openInformation(
                    getSite().getShell(),
                    Messages.ComponentEditorOverviewPage_OwnerIsProcessAreaWarningTitle,
                    Messages.ComponentEditorOverviewPage_OwnerIsProcessAreaWarningDescription);
            return;
        }

        // The picker starts from the current read scope; a cancelled picker leaves the model
        // unchanged.
        VisibilityPicker picker =
            new VisibilityPicker(
                    getSite(),
                    fWorkingCopy.getComponentWrapper().getRepository(),
                    fWorkingCopy.getComponentReadScope(),
                    true,
                    Messages.ComponentEditorOverviewPage_VisibilityPickerDescription);

        if (picker.open() == Window.OK) {
            fWorkingCopy.setComponentReadScope(picker.getReadScope());
        }
    }

    // visibility label, change button and process area combo
    private void updateVisibility() {
        // Shows or hides the three visibility widgets by owner kind, then refreshes the label text
        // and the combo options. Every widget access checks for null and disposal because this
        // runs from model callbacks too.
        IAuditable owner = fWorkingCopy.getComponentOwner();

        // With a null owner, the widgets keep whatever visibility they had; only the label text
        // and combo contents below are refreshed.
        if (owner != null) {
            if (owner instanceof IProjectArea) {
                // The Label is hidden and the Visibility Combo is shown
                // The user can't change this Visibility, the Combo is disabled

                if (fProcessAreaVisibilityCombo != null && !fProcessAreaVisibilityCombo.isDisposed()) {
                    // createFrom copies the existing GridData, so only the exclude flag changes
                    // and span and width hint are kept.
                    GridDataFactory.createFrom((GridData) fProcessAreaVisibilityCombo.getLayoutData())
                        .exclude(false).applyTo(fProcessAreaVisibilityCombo);
                    fProcessAreaVisibilityCombo.setVisible(true);
                    fProcessAreaVisibilityCombo.setEnabled(false);
                }

                if (fContributorVisibilityControl != null && !fContributorVisibilityControl.isDisposed()) {
                    GridDataFactory.createFrom((GridData) fContributorVisibilityControl.getLayoutData())
                        .exclude(true).applyTo(fContributorVisibilityControl);
                    fContributorVisibilityControl.setVisible(false);
                }

                if (fChangeContributorVisibilityButton != null && !fChangeContributorVisibilityButton.isDisposed()) {
                    GridDataFactory.createFrom((GridData) fChangeContributorVisibilityButton.getLayoutData())
                    .exclude(true).applyTo(fChangeContributorVisibilityButton);
                    fChangeContributorVisibilityButton.setVisible(false);
                }

            }

            // A team area gets the same layout as a project area except that the combo stays
            // enabled so the user can pick between team and project.
            if (owner instanceof ITeamArea) {
             // The Label is hidden and the Visibility Combo is Enabled
                // The user can change this Visibility, the Combo is enabled
                if (fProcessAreaVisibilityCombo != null && !fProcessAreaVisibilityCombo.isDisposed()) {
                    GridDataFactory.createFrom((GridData) fProcessAreaVisibilityCombo.getLayoutData())
                        .exclude(false).applyTo(fProcessAreaVisibilityCombo);
                    fProcessAreaVisibilityCombo.setVisible(true);
                    fProcessAreaVisibilityCombo.setEnabled(true);
                }

                if (fContributorVisibilityControl != null && !fContributorVisibilityControl.isDisposed()) {
                    GridDataFactory.createFrom((GridData) fContributorVisibilityControl.getLayoutData())
                        .exclude(true).applyTo(fContributorVisibilityControl);
                    fContributorVisibilityControl.setVisible(false);
                }

                if (fChangeContributorVisibilityButton != null && !fChangeContributorVisibilityButton.isDisposed()) {
                    GridDataFactory.createFrom((GridData) fChangeContributorVisibilityButton.getLayoutData())
                    .exclude(true).applyTo(fChangeContributorVisibilityButton);
                    fChangeContributorVisibilityButton.setVisible(false);
                }
            }

            // Contributor owners hide the combo and show the description label and its change
            // button.
            if (owner instanceof IContributor) {
                // The Visibility Combo is hidden and the Label is shown
                // The user can change this Visibility, the change Button is shown
                if (fProcessAreaVisibilityCombo != null && !fProcessAreaVisibilityCombo.isDisposed()) {
                    GridDataFactory.createFrom((GridData) fProcessAreaVisibilityCombo.getLayoutData())
                        .exclude(true).applyTo(fProcessAreaVisibilityCombo);
                    fProcessAreaVisibilityCombo.setVisible(false);
                    fProcessAreaVisibilityCombo.setEnabled(false);
                }

                if (fContributorVisibilityControl != null && !fContributorVisibilityControl.isDisposed()) {
                    GridDataFactory.createFrom((GridData) fContributorVisibilityControl.getLayoutData())
                        .exclude(false).applyTo(fContributorVisibilityControl);
                    fContributorVisibilityControl.setVisible(true);
                }

                if (fChangeContributorVisibilityButton != null && !fChangeContributorVisibilityButton.isDisposed()) {
                    GridDataFactory.createFrom((GridData) fChangeContributorVisibilityButton.getLayoutData())
                    .exclude(false).applyTo(fChangeContributorVisibilityButton);
                    fChangeContributorVisibilityButton.setVisible(true);
                }
            }
        }


        // The label text is refreshed for every owner kind, even while the label is hidden, and
        // stays unchanged when the read scope is null.
        if (fContributorVisibilityControl != null && !fContributorVisibilityControl.isDisposed()) {
            IReadScope readScope = fWorkingCopy.getComponentReadScope();
            if (readScope != null) {
                String text = IReadScopeDescriber.FACTORY.shortDescription(readScope);
                // For a deferring scope bound to a process area, the area's name is appended; for
                // example, a description "D" with an area named "P" gives "D (P)".
                if ((readScope instanceof IContributorDeferringScope)) {
                    IAuditableHandle scope = ((IContributorDeferringScope) readScope).getScope();
                    if (scope instanceof IProcessAreaHandle) {
                        // A full process area item carries its own name. A bare handle is named
                        // only when it matches the parent owner's item id; otherwise no name is
                        // added.
                        if (scope instanceof IProcessArea) {
                            text += " (" + ((IProcessArea) scope).getName() + ")"; //$NON-NLS-1$ //$NON-NLS-2$
                        } else {
                            IAuditable parentOwner = fWorkingCopy.getParentOwner();
                            if (parentOwner != null && parentOwner.sameItemId(scope)) {
                                text += " (" + ((IProcessArea) parentOwner).getName() + ")"; //$NON-NLS-1$ //$NON-NLS-2$
                            }
                        }
                    }
                }

                fContributorVisibilityControl.setText(text);
            }
        }

        // Rebuilds fVisibilityComboOptions and the combo items together so their indexes stay
        // aligned.
        if (fProcessAreaVisibilityCombo != null && !fProcessAreaVisibilityCombo.isDisposed()) {
            if (owner instanceof IProjectArea) {
                fVisibilityComboOptions = new IProcessArea[] {(IProcessArea) owner};
                setVisibilityComboInput(fVisibilityComboOptions);
                selectVisibilityComboItem((IProcessAreaHandle) owner);
            } else if (owner instanceof ITeamArea) {
                IReadScope readScope = fWorkingCopy.getComponentReadScope();
                // Until the parent project area has been fetched, the team area is the only
                // option.
                if (fWorkingCopy.getParentOwner() != null) {
                    fVisibilityComboOptions = new IProcessArea[] {(IProcessArea)owner, (IProcessArea)fWorkingCopy.getParentOwner()};
                } else {
                    fVisibilityComboOptions = new IProcessArea[] {(IProcessArea) owner};
                }
                setVisibilityComboInput(fVisibilityComboOptions);
                // A process-area scope selects the parent (index 1) and a team-private scope
                // selects the team area (index 0). Any other scope leaves no item selected after
                // setItems.
                if (readScope instanceof IProcessAreaScope) {
                    if (owner instanceof IProjectArea) {
                        selectVisibilityComboItem((IProcessAreaHandle) owner);
                    } else if (owner instanceof ITeamArea) {
                        selectVisibilityComboItem((IProcessAreaHandle) fWorkingCopy.getParentOwner());
                    }
                } else if (readScope instanceof ITeamAreaPrivateScope) {
                    selectVisibilityComboItem((IProcessAreaHandle) owner);
                }
            } else {
                // Empty Combo
                fVisibilityComboOptions = new IProcessArea[0];
                // Any owner other than a process area, including null, leaves the combo with no
                // items.
                setVisibilityComboInput(fVisibilityComboOptions);
            }

        }

        // Re-lays out the section so the changed exclude flags and texts take effect.
        if (fDetailsSection != null && !fDetailsSection.isDisposed()) {
            fDetailsSection.layout();
        }
    }

    /**
     * Fills the combo with each area's name in array order. The caller must also assign the same
     * array to fVisibilityComboOptions, which selection reads.
     */
    public void setVisibilityComboInput(IProcessArea[] input) {
        if (fProcessAreaVisibilityCombo != null && !fProcessAreaVisibilityCombo.isDisposed()) {

            String[] items = new String[input.length];
            for(int i=0; i<input.length;i++)
            {
                items[i] = input[i].getName();
            }
            fProcessAreaVisibilityCombo.setItems(items);
        }
    }

    /**
     * Selects the first option with the same item id as newSelection. With no match, the current
     * selection is left unchanged.
     */
    public void selectVisibilityComboItem(IProcessAreaHandle newSelection)
    {
        if (fProcessAreaVisibilityCombo != null && !fProcessAreaVisibilityCombo.isDisposed()) {

            for (int i=0; i<fVisibilityComboOptions.length; i++) {
                if (fVisibilityComboOptions[i].sameItemId(newSelection)) {
                    fProcessAreaVisibilityCombo.select(i);
                    return;
                }
            }
        }
    }

    /**
     * Gives focus back to the last active part if there is one, otherwise to the browse button.
     */
    public void setFocus() {
        if (getLastActivePart() != null) {
            getLastActivePart().setFocus();
        } else if (fBrowseOwnerButton != null) {
            fBrowseOwnerButton.setFocus();
        }
    }

    /**
     * Disables every editing control while the model is busy and enables them otherwise.
     */
    private void updateEnablement() {
        Control first = fOwnerControl;
        // A disposed owner control means the widgets are gone, so the method returns without
        // touching any of them.
        if (first != null && first.isDisposed()) {
            return;
        }

        // The combo is enabled here too, even for a project-area owner; updateVisibility sets it
        // again after this for owner and visibility changes.
        boolean isBusy = fWorkingCopy.isBusy();
        if (fOwnerControl != null) {
            fOwnerControl.setEnabled(!isBusy);
        }
        if (fBrowseOwnerButton != null) {
            fBrowseOwnerButton.setEnabled(!isBusy);
        }
        if (fChangeContributorVisibilityButton != null) {
            fChangeContributorVisibilityButton.setEnabled(!isBusy);
        }
        if (fProcessAreaVisibilityCombo != null) {
            fProcessAreaVisibilityCombo.setEnabled(!isBusy);
        }

    }

    /**
     * Creates a push button whose width hint is the larger of its natural width and the minimum
     * button width. For example, a natural width of 60 with a minimum of 75 gives a hint of 75.
     */
    private Button createPushButton(Composite parent, String text, SelectionListener listener) {
        FormToolkit toolkit = getManagedForm().getToolkit();
        Button button = toolkit.createButton(parent, text, SWT.PUSH);
        button.addSelectionListener(listener);
        int minX = Math.max(button.computeSize(SWT.DEFAULT, SWT.DEFAULT, true).x, LayoutConstants.getMinButtonSize().x);
        GridDataFactory.fillDefaults()
            .align(SWT.FILL, SWT.TOP)
            .hint(minX, SWT.DEFAULT)
            .applyTo(button);

        return button;
    }

    /**
     * Always adds LEFT_TEXT_CLIENT_ALIGNMENT to the requested style.
     */
    private Section createSection(FormToolkit toolkit, Composite parent, int style, String title) {
        Section section = toolkit.createSection(parent, style | Section.LEFT_TEXT_CLIENT_ALIGNMENT);
        section.setText(title);
        return section;
    }

    private IOperationRunner getOperationRunner() {
        return fRunner;
    }

    /**
     * Removes the listener before dropping the model reference, so later model changes no longer
     * reach this page.
     */
    @Override
    public void dispose() {
        fWorkingCopy.removeListener(fChangeListener);
        fWorkingCopy = null;
        fChangeListener = null;
        fOwnerControl = null;
        fRunner = null;

        initialize(null);
        super.dispose();
    }

}
