/*
 * Shows a resizable dialog where the user picks permissions for one or more components of a
 * stream: a component-owner flag plus role assignments on each process area of a project area.
 * createDialogArea builds the controls with a placeholder tree and queues a background repository
 * job, which resolves the project area and builds the Node hierarchy. The job then posts
 * initViewers to the UI thread, which installs the real tree providers, applies any preselection
 * and enables OK and Clear. Checking roles writes them into the selected Node, okPressed copies
 * the owner flag and the tree's roles into the Permissions result, and pickPermissions wraps the
 * whole sequence, returning null on cancel.
 */
package com.ibm.team.filesystem.ide.ui.process;

import com.ibm.team.filesystem.ide.ui.internal.util.TableUtil;
import com.ibm.team.filesystem.ide.ui.process.ComponentPermissionsDefinitionBlock.PersistedPermissions;
import com.ibm.team.filesystem.ide.ui.process.PermissionsPickerModel.Node;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.jface.labelProviders.ElementRemovedNotifierImpl;
import com.ibm.team.jface.labelProviders.StandardLabelProvider;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessItem;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.IRole;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.internal.ide.ui.editors.form.AbstractProcessAspect;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.rcp.ui.operations.IStatusCollector;
import com.ibm.team.repository.rcp.ui.operations.JobRunner;
import com.ibm.team.repository.rcp.ui.operations.OperationFailedException;
import com.ibm.team.repository.rcp.ui.operations.RepositoryOperation;
import com.ibm.team.scm.common.IWorkspace;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.layout.LayoutConstants;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.DecoratingLabelProvider;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.IDecorationContext;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelDecorator;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.jface.window.Window;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

public class PermissionsPicker extends TitleAreaDialog {
    /** component permissions */
    public static class Permissions {
        public boolean componentOwner = false;
        /**
         * The three maps are keyed by the process area's item id and are only filled together
         * through setRolesAndPath, so a key present in one is present in all.
         */
        public HashMap<UUID, IProcessArea> uuid2processAreas;
        public HashMap<UUID, Collection<IRole>> uuid2roles;
        public HashMap<UUID, ProcessAreaPath> uuid2path;

        public Permissions() {
            this.uuid2processAreas = new HashMap<UUID, IProcessArea>();
            this.uuid2roles = new HashMap<UUID, Collection<IRole>>();
            this.uuid2path = new HashMap<UUID, ProcessAreaPath>();
        }

        /**
         * A second call for the same area replaces all three entries, so an area appears at most
         * once however often it is recorded.
         */
        public void setRolesAndPath(IProcessArea processArea, Collection<IRole> roles, ProcessAreaPath path) {
            this.uuid2processAreas.put(processArea.getItemId(), processArea);
            this.uuid2roles.put(processArea.getItemId(), roles);
            this.uuid2path.put(processArea.getItemId(), path);
        }

        /**
         * Returns null for an area that was never recorded through setRolesAndPath.
         */
        public Collection<IRole> getRoles(IProcessArea processArea) {
            return this.uuid2roles.get(processArea.getItemId());
        }

        /**
         * This is the map's live values view, so it reflects areas added after the call.
         */
        public Collection<IProcessArea> getProcessAreas() {
            return this.uuid2processAreas.values();
        }

        public ProcessAreaPath getProcessAreaPath(IProcessArea processArea) {
            return this.uuid2path.get(processArea.getItemId());
        }
    }

    /**
     * Opens the picker and returns the selected permissions, or null if the dialog was not confirmed.
     */
    public static Permissions pickPermissions(Shell parentShell, ITeamRepository repo, AbstractProcessAspect aspect, IProcessItem processItem,
        IWorkspace stream, List<String> componentNames, Collection<PersistedPermissions> initialPermissionsFromUI) {
        // The preselection must be stored before open(), because initViewers reads it only once
        // the background load has finished.
        PermissionsPicker picker = new PermissionsPicker(parentShell, repo, aspect, processItem, stream, componentNames);
        if (initialPermissionsFromUI != null) {
            picker.setInitialSelection(initialPermissionsFromUI);
        }
        // The result is read only on OK; cancel or closing the dialog returns null.
        if (picker.open() == Window.OK) {
            return picker.getSelectedPermissions();
        }
        return null;
    }

    Display display;
    Group componentOwnerGroup;
    Button componentOwnerButton;
    Group roleAssigmentsGroup;
    CheckboxTableViewer roleViewer;
    Group teamAreaGroup;
    TreeViewer teamAreaViewer;

    /**
     * Volatile because the background load job writes it and the UI thread reads it afterwards.
     */
    volatile Node processHierarchy; // our root node for the process areas tree, it represents the model driving the UI
    final JobRunner jobRunner = new JobRunner(false);
    ITeamRepository repo;
    /**
     * our aspect, the actual scope is determined by the process item.
     */
    AbstractProcessAspect aspect;

    /**
     * remember the process item we were called for. This item controls what process areas we actually show in the UI: for a ITeamArea its project
     * area is fetched, a IProjectArea is used directly.
     */
    IProcessItem processItem;
    /**
     * The project area which scopes all the entities in the UI
     */
    IProjectArea projectArea;

    StandardLabelProvider slp;

    /**
     * Filled only in okPressed; until then it holds an empty Permissions with componentOwner
     * false.
     */
    Permissions result = new Permissions();
    /**
     * Null until setInitialSelection is called; initViewers replaces a null value with an empty
     * PersistedPermissions.
     */
    ComponentPermissionsDefinitionBlock.PersistedPermissions initialSelection;
    /**
     * Set true at the end of initViewers, once the tree holds the loaded hierarchy.
     */
    volatile boolean initialized = false;
    /** the stream our UI refers to */
    IWorkspace stream;
    /** names of selected components, for info message in UI only */
    List<String> componentNames;

    public PermissionsPicker(Shell parentShell, ITeamRepository repo, AbstractProcessAspect aspect, IProcessItem processItem, IWorkspace stream,
        List<String> componentNames) {
        super(parentShell);
        // The display is kept so the background job can post initViewers back to the UI thread.
        this.display = parentShell.getDisplay();
        this.repo = repo;
        this.aspect = aspect;
        this.processItem = processItem;
        this.stream = stream;
        this.componentNames = componentNames;
        setShellStyle(getShellStyle() | SWT.RESIZE);
    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText(Messages.PermissionsPicker_0);
    }

    @Override
    protected Control createContents(Composite parent) {
        Control result = super.createContents(parent);

        setTitle(Messages.PermissionsPicker_1);
        // One name gives the singular message with that name; any other count, including zero,
        // gives the count form, e.g. 3 components bind 3, so get(0) never runs on an empty list.
        String message =
            this.componentNames.size() == 1 ? NLS.bind(Messages.PermissionsPicker_2, this.componentNames.get(0), this.stream.getName()) : NLS
                .bind(Messages.PermissionsPicker_14, Integer.valueOf(this.componentNames.size()), this.stream.getName());
        setMessage(message);

        return result;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite result = (Composite) super.createDialogArea(parent);

        /* the composite that scopes all the controls */
        Composite clientPane = new Composite(result, SWT.NONE);
        GridDataFactory.fillDefaults().grab(true, true).applyTo(clientPane);
        {
            this.componentOwnerGroup = new Group(clientPane, SWT.NONE);
            this.componentOwnerGroup.setText(Messages.PermissionsPicker_3);
            GridDataFactory.fillDefaults().grab(true, false).applyTo(this.componentOwnerGroup);
            {
                Label label = new Label(this.componentOwnerGroup, SWT.NONE);
                label.setText(Messages.PermissionsPicker_8);
                GridDataFactory.fillDefaults().applyTo(label);
                this.componentOwnerButton = new Button(this.componentOwnerGroup, SWT.CHECK);
                this.componentOwnerButton.setText(Messages.PermissionsPicker_3);
                GridDataFactory.fillDefaults().applyTo(this.componentOwnerButton);
            }

            this.roleAssigmentsGroup = new Group(clientPane, SWT.NONE);
            this.roleAssigmentsGroup.setText(Messages.PermissionsPicker_4);
            GridDataFactory.fillDefaults().grab(true, true).applyTo(this.roleAssigmentsGroup);
            {
                Label label = new Label(this.roleAssigmentsGroup, SWT.NONE);
                label.setText(Messages.PermissionsPicker_9);
                GridDataFactory.fillDefaults().span(1, 2).applyTo(label);

                Label roleLabel = new Label(this.roleAssigmentsGroup, SWT.NONE);
                roleLabel.setText(Messages.PermissionsPicker_12);
                GridDataFactory.fillDefaults().applyTo(roleLabel);

                this.teamAreaViewer = new TreeViewer(this.roleAssigmentsGroup, SWT.BORDER);
                // The tree shows a single pending text until the background job delivers the
                // hierarchy.
                initPendingNode(this.teamAreaViewer);

                // A width of -1 leaves the default width; the height hint is 40 dialog units
                // converted to pixels.
                GridDataFactory.fillDefaults().hint(-1, convertVerticalDLUsToPixels(40)).grab(true, true).applyTo(this.teamAreaViewer.getTree());

                roleLabel = new Label(this.roleAssigmentsGroup, SWT.NONE);
                roleLabel.setText(Messages.PermissionsPicker_11);
                GridDataFactory.fillDefaults().applyTo(roleLabel);
                this.roleViewer = CheckboxTableViewer.newCheckList(this.roleAssigmentsGroup, SWT.BORDER);
                this.roleViewer.setContentProvider(new ArrayContentProvider());
                LabelProvider rlp = new LabelProvider() {
                    @Override
                    public String getText(Object element) {
                        IRole role = (IRole) element;
                        return ProcessAreaUtil.getRoleLabel(role);
                    }
                };
                this.roleViewer.setSorter(new ViewerSorter());
                this.roleViewer.setLabelProvider(rlp);
                // The role table shows the roles of the area selected in the tree, so each check
                // change is stored on that node.
                this.roleViewer.addCheckStateListener(new ICheckStateListener() {
                    @Override
                    public void checkStateChanged(CheckStateChangedEvent event) {
                        // the checked roles belong to the currently selected area,
                        // set the new current roles into the node
                        IStructuredSelection selection = (IStructuredSelection) PermissionsPicker.this.teamAreaViewer.getSelection();
                        Node selectedProcessArea = (Node) selection.getFirstElement();
                        // All checked roles are read again and a new list replaces selectedRoles,
                        // so unchecking is handled the same way as checking.
                        Object[] checked = PermissionsPicker.this.roleViewer.getCheckedElements();
                        List<IRole> newRoles = new ArrayList<IRole>();
                        for (Object element : checked) {
                            IRole role = (IRole) element;
                            newRoles.add(role);
                        }
                        selectedProcessArea.selectedRoles = newRoles;
                        // Refreshing the node redraws its label, whose decoration lists the
                        // selected roles.
                        PermissionsPicker.this.teamAreaViewer.refresh(selectedProcessArea);
                    }
                });

                GridDataFactory.fillDefaults().hint(-1, convertVerticalDLUsToPixels(40)).grab(true, true).grab(true, true).applyTo(this.roleViewer.getTable());

            }
        }

        applyDialogFont(result);

        // Layouts are applied after all children exist; each composite gets a single-column grid
        // with the standard margins.
        GridLayoutFactory.fillDefaults().margins(LayoutConstants.getMargins()).applyTo(clientPane);
        GridLayoutFactory.fillDefaults().margins(LayoutConstants.getMargins()).applyTo(this.componentOwnerGroup);
        GridLayoutFactory.fillDefaults().margins(LayoutConstants.getMargins()).applyTo(this.roleAssigmentsGroup);
        /* load the data for the process areas tree from the server */
        this.jobRunner.enqueue(Messages.PermissionsPicker_7, new RepositoryOperation(this.repo) {
            @Override
            public void repositoryRun(IProgressMonitor monitor, IStatusCollector problems) throws TeamRepositoryException, OperationFailedException {
                SubMonitor progress = SubMonitor.convert(monitor, 100);
                // A team area needs its project area fetched from the server; a project area is
                // used directly; any other item type leaves projectArea unset.
                if (PermissionsPicker.this.processItem instanceof ITeamArea) {
                    ITeamArea teamArea = (ITeamArea) PermissionsPicker.this.processItem;
                    IProjectAreaHandle projectAreaHandle = teamArea.getProjectArea();
                    PermissionsPicker.this.projectArea =
                        (IProjectArea) PermissionsPicker.this.repo.itemManager().fetchCompleteItem(projectAreaHandle, 1, progress.newChild(10));
                } else if (PermissionsPicker.this.processItem instanceof IProjectArea) {
                    PermissionsPicker.this.projectArea = (IProjectArea) PermissionsPicker.this.processItem;
                }
                // Resetting to 100 gives the hierarchy step the whole remaining work, whether or
                // not the fetch branch ran.
                progress.setWorkRemaining(100);
                PermissionsPicker.this.processHierarchy = PermissionsPickerModel.getProcessHierarchy(PermissionsPicker.this.aspect, PermissionsPicker.this.projectArea, progress.newChild(100));
                // Viewers may only be touched on the UI thread, so initViewers is posted there
                // asynchronously.
                PermissionsPicker.this.display.asyncExec(new Runnable() {
                    @Override
                    public void run() {
                        // The dialog can be closed before the job ends; the disposed check keeps
                        // initViewers from touching dead widgets.
                        if (!PermissionsPicker.this.teamAreaViewer.getTree().isDisposed()) {
                            initViewers();
                        }
                    }
                });
            }
        });

        return result;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // Clear gets the first client id and, like OK, stays disabled until initViewers runs,
        // because its handler walks processHierarchy.
        createButton(parent, IDialogConstants.CLIENT_ID + 0, Messages.PermissionsPicker_6, false);
        Button clearButton = getButton(IDialogConstants.CLIENT_ID + 0);
        clearButton.addListener(SWT.Selection, new Listener() {
            @Override
            public void handleEvent(Event event) {
                // Clear resets the owner box, every node's selected roles and the visible checks,
                // then refreshes both viewers so labels and boxes match.
                PermissionsPicker.this.componentOwnerButton.setSelection(false);
                PermissionsPickerModel.clearSelectedRoles(PermissionsPicker.this.processHierarchy);
                PermissionsPicker.this.roleViewer.setAllChecked(false);
                PermissionsPicker.this.teamAreaViewer.refresh();
                PermissionsPicker.this.roleViewer.refresh();
            }
        });
        clearButton.setEnabled(false);
        super.createButtonsForButtonBar(parent);

        Button okButton = getButton(IDialogConstants.OK_ID);
        // OK stays disabled until the hierarchy is loaded, because okPressed reads
        // processHierarchy.
        okButton.setEnabled(false);
    }

    @Override
    protected void okPressed() {
        this.result.componentOwner = this.componentOwnerButton.getSelection();
        // The model walks the node tree and stores roles and paths into the result before the
        // dialog closes.
        PermissionsPickerModel.setRolesAndPaths(this.processHierarchy, this.result);
        super.okPressed();
    }

    /**
     * Shows the roles of the first selected tree node with that node's selected roles checked.
     */
    void updateUIRoles() {
        IStructuredSelection selection = (IStructuredSelection) this.teamAreaViewer.getSelection();
        Node selectedProcessArea = (Node) selection.getFirstElement(); // if nothing is selected this is null

        // update checkbox state
        if (selectedProcessArea == null) {
            // With no selection the role table is emptied, so the check listener only ever fires
            // while a node is selected.
            this.roleViewer.setInput(null);
            return;
        }
        // Input is set before the checks, because checked state can only apply to items already in
        // the table.
        this.roleViewer.setInput(selectedProcessArea.roles.toArray());
        this.roleViewer.setCheckedElements(selectedProcessArea.selectedRoles.toArray());
    }

    /**
     * Installs a flat provider and a one-item input holding a pending text while the data loads.
     */
    void initPendingNode(final TreeViewer teamAreaViewer) {
        teamAreaViewer.setContentProvider(new DefaultTreeContentProvider());
        teamAreaViewer.setInput(new Object[] { Messages.PermissionsPicker_16 });
    }

    /* INVARIANT, RUNS WITH ALL DATA AFTER THE JOB COMPLETES */
    void initViewers() {
        // Clearing the input first keeps the new provider from being asked about the placeholder
        // array, which its Node casts could not handle.
        teamAreaViewer.setInput(null);

        ITreeContentProvider teamAreaContentProvider = new ITreeContentProvider() {
            @Override
            public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
            }

            @Override
            public void dispose() {
            }

            @Override
            public Object[] getElements(Object inputElement) {
                // The dialog itself is the viewer input; its only child is the hierarchy root, so
                // the root appears as a visible item.
                if (inputElement == PermissionsPicker.this) {
                    return new Object[] { PermissionsPicker.this.processHierarchy };
                }
                Node node = (Node) inputElement;
                return node.children.toArray();
            }

            @Override
            public boolean hasChildren(Object element) {
                if (element == PermissionsPicker.this) {
                    return true;
                }
                Node node = (Node) element;
                return !node.children.isEmpty();
            }

            @Override
            public Object getParent(Object element) {
                if (element == PermissionsPicker.this) {
                    return null;
                }
                Node node = (Node) element;
                return node.parent != null ? node.parent : this;
            }

            @Override
            public Object[] getChildren(Object parentElement) {
                // Children of a node are read the same way as top-level elements: the dialog
                // yields the root, a node yields its children list.
                return getElements(parentElement);
            }
        };

        this.teamAreaViewer.setContentProvider(teamAreaContentProvider);

        // The standard label provider supplies text for elements other than project areas and
        // images for every element.
        this.slp = new StandardLabelProvider(new ElementRemovedNotifierImpl());
        LabelProvider labelProvider = new LabelProvider() {
            @Override
            public String getText(Object element) {
                Node node = (Node) element;
                if (node.element instanceof IProjectArea) {
                    return ((IProjectArea) node.element).getName();
                }
                return PermissionsPicker.this.slp.getText(node.element);
            }

            @Override
            public Image getImage(Object element) {
                Node node = (Node) element;
                return PermissionsPicker.this.slp.getImage(node.element);
            }
        };
        // Adds the chosen roles to a node's label, e.g. a node with roles Dev and Lead gets the
        // labels joined with ", " bound into the message suffix.
        LabelDecorator decorator = new LabelDecorator() {
            @Override
            public String decorateText(String text, Object element) {
                Node node = (Node) element;
                Collection<IRole> selectedRoles = node.selectedRoles;
                // Nodes with null or no selected roles keep their plain label.
                if (selectedRoles == null || selectedRoles.isEmpty()) {
                    return text;
                }
                List<String> labels = new ArrayList<String>();
                for (IRole role : selectedRoles) {
                    labels.add(ProcessAreaUtil.getRoleLabel(role));
                }
                String roles = TableUtil.group(labels, ", ", true); //$NON-NLS-1$
                text =
                    text + NLS.bind(Messages.PermissionsPicker_13, roles);
                return text;
            }

            @Override
            public String decorateText(String text, Object element, IDecorationContext context) {
                return decorateText(text, element);
            }

            @Override
            public Image decorateImage(Image image, Object element) {
                // Returning null leaves the DecoratingLabelProvider showing the undecorated image.
                return null;
            }

            @Override
            public Image decorateImage(Image image, Object element, IDecorationContext context) {
                return null;
            }

            @Override
            public void removeListener(ILabelProviderListener listener) {
            }

            @Override
            public boolean prepareDecoration(Object element, String originalText, IDecorationContext context) {
                // True means decoration is done at once rather than deferred.
                return true;
            }

            @Override
            public boolean isLabelProperty(Object element, String property) {
                return false;
            }

            @Override
            public void dispose() {
            }

            @Override
            public void addListener(ILabelProviderListener listener) {
            }
        };
        this.teamAreaViewer.setLabelProvider(new DecoratingLabelProvider(labelProvider, decorator));

        this.teamAreaViewer.addSelectionChangedListener(new ISelectionChangedListener() {
            @Override
            public void selectionChanged(SelectionChangedEvent event) {
                // Each selection change refills the role table from the newly selected node.
                updateUIRoles();
            }
        });
        // Setting the dialog as input makes the provider show the root node, and expandAll opens
        // every level.
        this.teamAreaViewer.setInput(this);
        this.teamAreaViewer.expandAll();
        if (this.initialSelection == null) {
            // no preselection was given
            this.initialSelection = new PersistedPermissions();
        }
        // With no preselection the empty PersistedPermissions leaves the owner box unchecked.
        this.componentOwnerButton.setSelection(this.initialSelection.componentOwner);

        // The preselection is applied before the root is selected, so the role check
        // boxes shown for the root reflect it.
        PermissionsPickerModel.applyPreselection(this.processHierarchy, this.initialSelection);

        // Selecting the root fires the selection listener, so the role table is filled for the
        // root straight away.
        this.teamAreaViewer.setSelection(new StructuredSelection(this.processHierarchy));
        this.teamAreaViewer.setSorter(new ViewerSorter());
        this.teamAreaViewer.refresh();

        // From here processHierarchy is loaded, so Clear and OK can safely use it.
        this.initialized = true;
        Button okButton = getButton(IDialogConstants.OK_ID);
        Button clearButton = getButton(IDialogConstants.CLIENT_ID + 0);
        clearButton.setEnabled(true);
        okButton.setEnabled(true);
    }

    public Permissions getSelectedPermissions() {
        return this.result;
    }

    /**
     * Merges several persisted permissions into one preselection: the owner flag is set if any
     * entry has it, and role ids are unioned per process area path, e.g. {p: r1} and {p: r2} give
     * {p: r1, r2}.
     */
    public void setInitialSelection(Collection<PersistedPermissions> initialUISelection) {
        this.initialSelection = new PersistedPermissions();
        // An empty collection leaves an empty preselection, which is still non-null.
        for (PersistedPermissions persistedPermissions : initialUISelection) {
            if (persistedPermissions.componentOwner) {
                this.initialSelection.componentOwner = true;
            }
            for (String key : persistedPermissions.processAreaPath2RoleIds.keySet()) {
                Set<String> roleIds = this.initialSelection.processAreaPath2RoleIds.get(key);
                if (roleIds == null) {
                    roleIds = new HashSet<String>();
                    this.initialSelection.processAreaPath2RoleIds.put(key, roleIds);
                }
                roleIds.addAll(persistedPermissions.processAreaPath2RoleIds.get(key));
            }
        }
    }

    /**
     * Content provider that shows the elements of the input array without children. Used as a placeholder while the data is loaded in the
     * background.
     */
    class DefaultTreeContentProvider extends ArrayContentProvider implements ITreeContentProvider {
        @Override
        public Object[] getChildren(Object element) {
            // Null children are never asked for, since hasChildren is false for every element.
            return null;
        }

        @Override
        public Object getParent(Object element) {
            return null;
        }

        @Override
        public boolean hasChildren(Object element) {
            return false;
        }
    }
    
}
