/*
 * Builds a form for creating a new requirement: project, folder, tags, name, a one-choice table of
 * requirement types and an optional embed checkbox, followed by a status line. The constructor
 * cleans the default name, stores its inputs and builds every control, wiring listeners last so
 * they can reach all the choosers. Edits in the name field, project chooser or folder chooser
 * re-check whether the form is complete. createNewResource then sets up the registered
 * new-requirement wizard with the form's values and runs its finish step without showing it. The
 * created URI, the chosen type namespace and the embed choice are then read back through getters.
 */
package com.ibm.rdm.linking.requirements.ui;

import com.ibm.rdm.client.api.AttributeGroup;
import com.ibm.rdm.emf.attribute.query.AttributeGroupStyleQueryManager;
import com.ibm.rdm.emf.document.AttributeUtil;
import com.ibm.rdm.linking.ui.Messages;
import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.query.Entry;
import com.ibm.rdm.repository.client.query.StyleEntry;
import com.ibm.rdm.repository.client.query.model.properties.QueryProperty;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;
import com.ibm.rdm.repository.client.utils.ResourceUtil;
import com.ibm.rdm.tag.FolderTag;
import com.ibm.rdm.ui.RDMUIMessages;
import com.ibm.rdm.ui.RDMUIPlugin;
import com.ibm.rdm.ui.utils.DocumentUtil;
import com.ibm.rdm.ui.widget.FolderChooser;
import com.ibm.rdm.ui.widget.Panel;
import com.ibm.rdm.ui.widget.ProjectChooser;
import com.ibm.rdm.ui.widget.TagChooser;
import com.ibm.rdm.ui.wizards.NewDocumentWizard;

import java.net.URL;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.common.util.URI;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.wizards.IWizardDescriptor;
import org.eclipse.ui.wizards.IWizardRegistry;

public class NewRequirementPanel extends Panel {
	/**
	 * Set after each successful creation and shared by every instance of this panel, so later code
	 * can reuse the last folder and project.
	 */
	public static FolderTag lastFolderUsed;
	public static URL lastProjectURLUsed;
	
	private Button embedButton;
	private ProjectChooser projectChooser;
    private FolderChooser folderChooser;
    private TagChooser tagChooser;
    private URI linkTargetURI;
    private IWizardDescriptor wizardDescriptor;
    private Repository repository;
    private FolderTag folder;
    private Project project;
    private Text resourceNameText;
    private String resourceName;
    private String defaultName;
    private boolean allowEmbeddedLinks;
    private Table resultsTable;
    private String reqTypeNamespace;

    /**
     * Only valid characters are kept from defaultName. If nothing usable is left, the standard
     * new-requirement label is used instead.
     */
    public NewRequirementPanel(Composite parent, int style, String defaultName,
            Repository repository, FolderTag folder, Project project,
            boolean allowEmbeddedLinks) {
        super(parent, style);

        if (!ResourceUtil.isValidResourceName(defaultName)) {
            // filter the contents of the invalid chars
            for (String invalChar : ResourceUtil.INVALID_CHARS) {
                // Each invalid character is escaped with a backslash so that replaceAll matches it
                // literally rather than as regex syntax. For example, a name made only of invalid
                // characters becomes empty and falls through to the fallback label below.
                defaultName = defaultName.replaceAll("\\" + invalChar,
                        "");
            }
        }

        this.defaultName = defaultName;
        if (this.defaultName == null || this.defaultName.trim().length() == 0) {
            this.defaultName = Messages.NewRequirementPanel_NewReq;
        }

        this.repository = repository;
        this.folder = folder;
        this.project = project;
        this.allowEmbeddedLinks = allowEmbeddedLinks;
        createControl();
    }

    /**
     * Registered after all controls exist, because the project listener reaches into the folder
     * and tag choosers.
     */
    protected void addListeners() {

        // This listener is added after the one in createControl that copies the text into
        // resourceName, and SWT calls listeners in the order they were added, so resourceName is
        // already up to date when completion is checked.
        resourceNameText.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                checkCompletion();
            }
        });

        projectChooser.addModifyListener(new ModifyListener() {
                    public void modifyText(ModifyEvent e) {
                        // A new project changes which repository and project the folder chooser
                        // browses, so its folder is re-validated and the tag chooser is pointed at
                        // the same project.
                        folderChooser
                                .setRepository(projectChooser.getProject()
                                        .getRepository());
                        folderChooser.setProjectName(projectChooser
                                .getProject().getName());
                        folderChooser.validateFolder();
                        tagChooser.setProject(projectChooser.getProject());
                        checkCompletion();
                    }
                });

        folderChooser.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                // An emptied location is refilled with the select-location prompt before
                // completion is recomputed.
                if (folderChooser.getResourceValue() == null
                        || folderChooser.getResourceValue().length() <= 0) {
                    folderChooser
                            .setResourceValue(Messages.NewRequirementPanel_SelectLocation);
                }

                checkCompletion();
            }
        });
    }

    /**
     * Measures the four row labels in the dialog font and returns the widest, so every label
     * column lines up. The GC is disposed because it holds a native resource.
     */
    int getColumnWidth() {
        int max = 0;
        GC gc = new GC(this);
        gc.setFont(JFaceResources.getDialogFont());
        max = Math
                .max(max, gc.textExtent(Messages.NewRequirementPanel_Projects).x);
        max = Math
                .max(max, gc.textExtent(Messages.NewRequirementPanel_Location).x);
        max = Math.max(max, gc.textExtent(RDMUIMessages.TagChooser_tags).x);
        max = Math.max(max, gc.textExtent(Messages.NewRequirementPanel_Name).x);
        gc.dispose();

        return max;
    }

    /**
     * Lays out a three-column grid. The choosers span all three columns, and the name row uses one
     * column for its label and two for its text field.
     */
    private void createControl() {
        setLayout(new GridLayout(3, false));
        setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
        gridData.horizontalSpan = 2;

        int width = getColumnWidth();

        // A folder with no project name has its properties fetched first, so that the project can
        // be worked out from the folder below.
        if (folder != null && folder.getProjectName() == null) {
            folder.fetchProperties2(null, new QueryProperty[] {} );
        }

        // The project is resolved in this order: the one passed in, then the folder's project,
        // then the project of the current workbench selection. If none of them applies, it stays
        // null.
        if (project == null) {
            if (folder != null && folder.getProjectName() != null) {
                String projectName = folder.getProjectName();
                project = repository.getProject(projectName);
            }
        }

        if (project == null) {
            ISelection selection = PlatformUI.getWorkbench()
                    .getActiveWorkbenchWindow().getSelectionService()
                    .getSelection();
            if (selection instanceof IStructuredSelection
                    && !selection.isEmpty()) {

                project = DocumentUtil
                        .getActiveProject((IStructuredSelection) selection);
            }
        }

        projectChooser = new ProjectChooser(this, SWT.NONE, width, project);
        projectChooser.setRepository(repository);
        projectChooser.setLabelValue(Messages.NewRequirementPanel_Projects);
        gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
        gridData.horizontalSpan = 3;
        projectChooser.setLayoutData(gridData);

        folderChooser = new FolderChooser(this, SWT.NONE, width, "", false); //$NON-NLS-1$
        folderChooser.setLabelValue(Messages.NewRequirementPanel_Location);
        gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
        gridData.horizontalSpan = 3;
        folderChooser.setLayoutData(gridData);
        folderChooser.setRepository(repository);

        if (projectChooser.getProject() != null) {
            folderChooser.setProjectName(projectChooser.getProject().getName());
        }

        // With a known project but no folder, the chooser shows the root label. Otherwise the
        // given folder, which may be null, is applied directly.
        if (folder == null && projectChooser.getProject() != null) {
            folderChooser.setResourceValue(RDMUIMessages.NewDocumentWizardPage_root);
        } else {
            folderChooser.setFolder(folder);
        }

        tagChooser = new TagChooser(this, SWT.NONE, width, projectChooser
                .getProject());
        gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
        gridData.horizontalSpan = 3;
        tagChooser.setLayoutData(gridData);
        tagChooser.setRepository(repository);

        if (projectChooser.getProject() != null) {
            tagChooser.setProject(projectChooser.getProject());
        }

        // Wide single-line text box to enter names.
        Label resourceNameLabel = new Label(this, SWT.NONE);
        resourceNameLabel.setText(Messages.NewRequirementPanel_Name);
        gridData = new GridData(SWT.FILL, SWT.FILL, false, false);
        gridData.widthHint = width;
        resourceNameLabel.setLayoutData(gridData);
        resourceNameText = new Text(this, SWT.SINGLE | SWT.BORDER);
        gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
        gridData.horizontalSpan = 2;
        gridData.widthHint = 375;
        resourceNameText.setLayoutData(gridData);
        resourceNameText.setText(defaultName);
        resourceName = defaultName;
        resourceNameText.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                resourceName = resourceNameText.getText();
            }
        });

        // The types table must be built after projectChooser, because its query uses the chosen
        // project.
        Composite containerComposite = new Composite(this, SWT.NONE);
        containerComposite.setLayout(new GridLayout(1, false));
        gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
        gridData.horizontalSpan = 3;
        containerComposite.setLayoutData(gridData);

        createReqTypesTable(containerComposite);

        if (allowEmbeddedLinks) {
            embedButton = new Button(containerComposite, SWT.CHECK);
            embedButton.setText(Messages.NewRequirementPanel_EmbedReq);
        }
        statusLine = new StatusLine(this);
        gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
        gridData.horizontalSpan = 3;
        statusLine.setLayoutData(gridData);
        addListeners();
    }

    /**
     * Returns false without side effects when the form is incomplete or no wizard could be
     * created.
     */
    public boolean createNewResource() {
        if (!isComplete())
            return false;


        NewDocumentWizard wizard = getNewDocumentWizard();
        if (wizard != null) {
            wizard.init(PlatformUI.getWorkbench(), StructuredSelection.EMPTY);
            wizard.setOpenEditor(false);
            // The name is URI-decoded before it is passed to the wizard as its default.
            wizard.setDefaultResourceName(URI.decode(resourceNameText.getText()));
            wizard.setDefaultFolder(folderChooser.getFolder());
            wizard.setDefaultProject(projectChooser.getProject());
            wizard.setDefaultTags(tagChooser.getTags());

            // create() builds the wizard's pages so that performFinish can run with the defaults
            // set above, while the dialog itself is never opened.
            WizardDialog wizardDialog = new WizardDialog(getShell(), wizard);
            wizardDialog.create();
            boolean done = (wizard.performFinish());

            // Only a successful finish updates the shared last-used folder and project and records
            // the created URI for getNewURI.
            if (done) {
                lastFolderUsed = folderChooser.getFolder();
                lastProjectURLUsed = projectChooser.getProject().getURL();

                linkTargetURI = wizard.getCreatedURI();
            }
            return done;
        }
        return false;
    }

    /**
     * Appends the name to the repository's resources collection URL, adding a slash only if one is
     * missing. For example, a base ending in "resources" plus "Req1" gives ".../resources/Req1".
     * The flag passed to createURI lets EMF encode characters that are not allowed in a URI.
     */
    protected URI createTargetURI(Repository repository, String resourceName) {
        StringBuffer sb = new StringBuffer(repository
                .getResourcesCollectionUrl().toString());
        if (!sb.toString().endsWith("/"))//$NON-NLS-1$
            sb.append("/");//$NON-NLS-1$

        sb.append(resourceName);

        return URI.createURI(sb.toString(), true);
    }

    /**
     * The descriptor is looked up once and cached, but each call creates a fresh wizard instance.
     * If creation throws CoreException, the result is null.
     */
    protected NewDocumentWizard getNewDocumentWizard() {
        NewDocumentWizard wizard = null;

        if (wizardDescriptor == null) {

            IWizardRegistry registry = PlatformUI.getWorkbench()
                    .getNewWizardRegistry();
            wizardDescriptor = registry
                    .findWizard("com.ibm.rdm.requirement.wizards.new");//$NON-NLS-1$
        }

        try {
            wizard = (NewDocumentWizard) wizardDescriptor.createWizard();
        } catch (CoreException e) {
        }

        return wizard;
    }

    public URI getNewURI() {
        return linkTargetURI;
    }

    public String getResourceName() {
        return resourceName;
    }

    public String getFolderPath() {
        return folderChooser.getResourceValue();
    }
    
    /**
     * Taken from the project currently chosen in the form, not from the repository passed to the
     * constructor.
     */
    public Repository getRepository() {
    	return projectChooser.getProject().getRepository();
    }

    /**
     * Runs on the trimmed text. An empty name is invalid but leaves the status line cleared. A
     * name with invalid characters shows a warning. A valid name clears any earlier message,
     * because status stays null.
     */
    protected boolean isValidResourceName() {
        boolean valid = true;
        IStatus status = null;
        String name = resourceNameText.getText().trim();

        if (name.length() == 0) {
            valid = false;
        } else {
            if (!ResourceUtil.isValidResourceName(name)) {
                String message = Messages.NewRequirementPanel_InvalidName;
                status = new Status(IStatus.WARNING, RDMUIPlugin.getPluginId(),
                        message);
                valid = false;
            }
        }
        statusLine.setStatus(status);
        return valid;
    }

    /**
     * The location is checked first, so the name check, which updates the status line, runs only
     * when a location is present.
     */
    public boolean isComplete() {
        if (!isLocationValid()) {
            return false;
        }

        return isValidResourceName();
    }

    /**
     * embedButton exists only when embedded links are allowed, so the flag is checked before the
     * button is touched.
     */
    public boolean isEmbeddedLink() {
        return allowEmbeddedLinks ? embedButton.getSelection() : false;
    }

    protected boolean isLocationValid() {
        String location = folderChooser.getResourceValue();
        return location != null && location.length() > 0;
    }
    
    public String getReqTypeNamespace() {
    	return reqTypeNamespace;
    }


    /**
	 * Create the requirement types table
	 */
	protected void createReqTypesTable(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(1, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,true));

		Label label = new Label(composite, SWT.BEGINNING);
		GridData gd = new GridData(GridData.VERTICAL_ALIGN_CENTER);
		label.setLayoutData(gd);
		label.setText(Messages.NewRequirementPanel_AvailableReqTypes);

		this.resultsTable = new Table(composite, SWT.SINGLE |
				SWT.FULL_SELECTION | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER |
				SWT.CHECK);

		List<AttributeGroup> attributeGroups = AttributeGroupStyleQueryManager.getInstance().getByValidContentType(MimeTypeRegistry.REQUIREMENT.getMimeType(), projectChooser.getProject());
			
		// Every entry in this result set is cast to StyleEntry below, both here and in the
		// selection listener.
		List<com.ibm.rdm.repository.client.query.Entry> entries = AttributeGroupStyleQueryManager.getInstance().getStyleResultSet(attributeGroups).getEntries();
		Collections.sort(entries, com.ibm.rdm.repository.client.query.Entry.entryNameComparator);
		for (com.ibm.rdm.repository.client.query.Entry entry : entries) {
			TableItem item = new TableItem(this.resultsTable, SWT.NONE);
			StyleEntry styleEntry = (StyleEntry) entry;
			item.setText(URI.decode(styleEntry.getDisplayName()));
			Boolean isDefault = AttributeUtil.getInstance().isStyleDefaultFor(styleEntry, MimeTypeRegistry.REQUIREMENT.getMimeType());
			// If several styles are marked as default, each one is checked, and the namespace of
			// the last one in sort order is kept.
			if (isDefault) {
				item.setChecked(isDefault);
				reqTypeNamespace = styleEntry.getNamespace();
			}
			// The entry is stored on the row so the selection listener can read its namespace
			// later.
			item.setData(entry);
		}

		this.resultsTable.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
				return;
			}

			// Only checkbox toggles count. The namespace is cleared first, so unchecking a row
			// leaves no type chosen. Checking a row takes its namespace and unchecks every other
			// row, so the checkboxes behave like radio buttons.
			public void widgetSelected(SelectionEvent e) {
				if (e.detail == SWT.CHECK) {
					reqTypeNamespace = null;

					TableItem item = (TableItem) e.item;
					StyleEntry entry = (StyleEntry) item.getData();

					if (item.getChecked()) {
						reqTypeNamespace = entry.getNamespace();
						uncheckOtherItems(item);
					}
				}
			}
		});

		gd = new GridData(GridData.FILL_BOTH);
		gd.horizontalSpan = 2;
		gd.grabExcessHorizontalSpace = true;
		gd.grabExcessVerticalSpace = false;
		// The table height is fixed at 150 pixels instead of growing to fill the vertical space.
		gd.heightHint = 150;
		this.resultsTable.setLayoutData(gd);
	}

	/**
	 * Leaves the given item as the only checked row. Rows that are already unchecked are skipped.
	 */
	protected void uncheckOtherItems(TableItem item) {
		TableItem[] items = this.resultsTable.getItems();
		for (int index = 0; index < items.length; index++) {
			if (items[index] != item && items[index].getChecked())
				items[index].setChecked(false);
		}
	}

	protected Text getResourceNameText() {
		return resourceNameText;
	}
}
