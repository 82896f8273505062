/*
 * Builds the dependency-build options area of the request-build dialog and writes the user's
 * choices into the build definition that is submitted. The options cover building the whole
 * workspace or a buildable subset, changed items only, and the personal, preview and simulation
 * build choices. The constructor picks up a preselected subset from the active editor or
 * navigator. initialize() loads defaults from the definition, from the request being rebuilt and
 * from per-definition preference maps, and it fetches the user's permissions;
 * createSectionContent() then builds the widgets from that state. Selection listeners copy each
 * widget into fields, updateComboState() keeps the personal, preview and simulation boxes mutually
 * exclusive, validate() returns the first error or null, and applyProperties() writes the fields
 * as build properties and stores personal values back into the preference maps.
 */
package com.ibm.team.enterprise.internal.build.ui.dialogs;

import com.ibm.team.build.client.ITeamBuildClient;
import com.ibm.team.build.common.model.IBuildConfigurationElement;
import com.ibm.team.build.common.model.IBuildDefinition;
import com.ibm.team.build.common.model.IBuildDefinitionInstance;
import com.ibm.team.build.common.model.IBuildProperty;
import com.ibm.team.build.common.model.IBuildRequest;
import com.ibm.team.build.common.model.IBuildRequestHandle;
import com.ibm.team.build.common.model.IBuildResult;
import com.ibm.team.build.common.model.IBuildResultContribution;
import com.ibm.team.build.ui.dialogs.requestbuild.IRequestBuildSectionFactory;
import com.ibm.team.build.ui.dialogs.requestbuild.RequestBuildSection;
import com.ibm.team.build.ui.dialogs.requestbuild.RequestBuildSectionSite;
import com.ibm.team.enterprise.build.common.IBuildUtility;
import com.ibm.team.enterprise.build.ui.Activator;
import com.ibm.team.enterprise.build.ui.editors.IResourcePrefixValidator;
import com.ibm.team.enterprise.build.ui.editors.UtilFactory;
import com.ibm.team.enterprise.build.ui.subset.BuildSubsetEditorInput;
import com.ibm.team.enterprise.build.ui.subset.BuildSubsetNode;
import com.ibm.team.enterprise.build.ui.subset.BuildSubsetSelectionDialog;
import com.ibm.team.enterprise.build.ui.subset.editors.BuildableSubsetEditor;
import com.ibm.team.enterprise.buildablesubset.client.IBuildableSubsetClient;
import com.ibm.team.enterprise.buildablesubset.common.IBuildableSubset;
import com.ibm.team.enterprise.buildablesubset.common.IBuildableSubsetHandle;
import com.ibm.team.enterprise.buildablesubset.common.util.BuildableSubsetUtil;
import com.ibm.team.enterprise.internal.build.ui.nls.Messages;
import com.ibm.team.filesystem.ui.WORKSPACES_OR_STREAMS;
import com.ibm.team.filesystem.ui.WorkspaceAndStreamSelectionDialog;
import com.ibm.team.filesystem.ui.wrapper.AbstractPlaceWrapper;
import com.ibm.team.process.client.IClientProcess;
import com.ibm.team.process.client.IProcessClientService;
import com.ibm.team.process.client.IProcessItemService;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProcessConfigurationData;
import com.ibm.team.process.common.IProcessConfigurationElement;
import com.ibm.team.process.internal.client.ProcessClientService;
import com.ibm.team.process.internal.rcp.ui.TeamArtifactsNavigator;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.client.SCMPlatform;
import com.ibm.team.scm.common.IBaselineSetHandle;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IContributorDeferringScope;
import com.ibm.team.scm.common.dto.IReadScope;

import java.lang.reflect.InvocationTargetException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.progress.IProgressService;

@SuppressWarnings("restriction")
public class EnterpriseRequestBuildSection extends RequestBuildSection {
	// Option values indicating initial state, which may be changed at any time by user
	private boolean isPersonalBuild = false;
	/**
	 * Starts true and is overwritten in initialize() from the definition's buildChangesOnly
	 * property; applyProperties() writes it back as that property.
	 */
	private boolean fIsBuildChangedItems = true;
	/**
	 * Loaded from the performFullLoadMap preference map and written as the fullMinimumLoad
	 * property of personal builds.
	 */
	private boolean fIsFullMinimumLoad = false;
	/**
	 * True while the subset radio is chosen; when false, applyProperties() writes empty subset
	 * label and slug properties whatever subset is remembered.
	 */
	private boolean fIsBuildSubset = false;
	/**
	 * Preview flag from the preview check box; applyProperties() also uses it to choose the build
	 * label prefix.
	 */
	private boolean fIsPreviewBuild = false;
	/**
	 * True only when the definition's previewBuild property is true and the request is a rebuild;
	 * while it is true, applyProperties() writes nothing.
	 */
	private boolean fIsPreviewRebuild = false;
	/**
	 * Written only for IBMi dependency builds, as the AppendLoadObjLibraries property.
	 */
	private boolean fShouldAppendLoadObjLibs = true;
	/**
	 * Label and slug of the chosen subset. Whenever no slug is stored, one is derived from the
	 * label and a build definition UUID through BuildableSubsetUtil.getSlug.
	 */
	private String fSubsetResultLabel = null;
	private String fSubsetResultSlug = null;
	/**
	 * Snapshot of the build result being rebuilt, set by doValidateBuildSnapShot(); a null value
	 * makes validateBuildSnapShot() record a snapshot error.
	 */
	private IBaselineSetHandle buildSnapshotHandle = null;
	/**
	 * Both permission flags are fetched from the server in initialize() and default to denied.
	 * Until they are known, the changes-only box stays disabled for team builds and the simulation
	 * box is not created.
	 */
	private boolean hasPermission2RequestFullBuild = false;
	private boolean hasPermission2RequestSimulationBuild = false;
	/**
	 * The definition's own buildChangesOnly value, kept so the personal-build listener can restore
	 * it when a non-personal request lacks the full-build permission.
	 */
	private boolean isBuildChangedItems_original = true;

	/**
	 * The constructor sets at most one of these two: a full subset from an open subset editor, or
	 * a handle from the selected navigator node. Either one forces subset mode.
	 */
	private IBuildableSubset fInitialSubset = null;
	private IBuildableSubsetHandle fInitialSubsetHandle = null;

	/**
	 * Remembered text of the load directory and prefix fields; these values survive a rebuild of
	 * the widgets, and setPersonalBuildProperties() persists them per definition.
	 */
	private String fLoadDirectory;
	private String fPersonalDatasetPrefix;
	/**
	 * Error texts computed by the validate helpers; null means that check passed.
	 */
	private String snapShotValidationMessage;
	private String subsetValidationMessage;


	/**
	 * Orders strings by length only, shortest first, so "ab" sorts before "abc". Strings of equal
	 * length compare as equal, so a stable sort keeps them in their given order.
	 */
	private class MessageComparator implements Comparator<String> {

		@Override
		public int compare(String o1, String o2) {
            if (o1.length() < o2.length()) {
                return -1;
            }
            if (o1.length() > o2.length()) {
                return +1;
            }
            return 0;
		}

	}

	/**
	 * Factory hook: the dialog asks it for one new section for each request-build site.
	 */
	public static class Factory implements IRequestBuildSectionFactory {
		@Override
		public RequestBuildSection createRequestBuildSection(RequestBuildSectionSite site) {
			return new EnterpriseRequestBuildSection(site);
		}
	}

	// Preference key for storing personal build workspaces
	// It will be appended with the build definition id
	public static final String PREFERENCE_WORKSPACE_PREFIX = "personalBuildWorkspace";

	private Composite fEnterpriseBuildOptionsComposite;
	private ScrolledComposite fScrolledComposite;

	private Group fPersonalBuildComposite;
	private Composite fArtifactLocationComposite;
	private Composite labelComposite;

	private Composite fPersonalBuildCheckboxComposite;
	private Composite fPreviewBuildCheckboxComposite;

	protected Button fPersonalBuildButton;
	protected Button fPreviewBuildButton;
	private Label fPersonalBuildLabel;
	private Label fPreviewBuildLabel;

	protected Text fPersonalBuildWorkspaceText;
	protected Button fBrowseWorkspaceButton;
	private IWorkspace fPersonalBuildWorkspace;
	private Label rebuildTypeDescription;
	private Text fPersonalDataSetPrefixText;
	private Text fUSSDirectoryText;

	private Button fBuildAllButton;
	private Button fBuildSubsetButton;
	private Text fPersonalSubsetText;
	private Button browseSubsetButton;
	private Button fBuildChangesOnlyButton;
	private Button fLoadChangedImpactedButton;
	private Button fAppendLoadObjLibs;
	private Label fRepositoryWorkspaceLabel;
	private Label fLoadDirectoryLabel;
	private Label fDataSetPrefixLabel;

	// controls for editing the base library list
	private IBMiPersonalBuildReferencedLibrariesControl fReferencedLibrariesControl;
	private String fBaseLiblProperty;
	private Label fReferencedLibraries;

	// Simulation build composite and widgets
	private Composite fSimulationBuildCheckboxComposite;
	private Button fSimulationBuildButton;
	private boolean fIsSimulationBuild;
	private Label fSimulationBuildLabel;

	// Simulation build binary check composite and widgets
	private Button fSimulationBuildBinaryCheckButton;
	private Label fSimulationBuildBinaryCheckLabel;
	private boolean fIsSimulationBuildBinaryCheck;
	private Composite fSimulationBuildBinaryCheckboxComposite;

	
	// Key for build subset map preference
	private static final String PERSONAL_BUILD_SUBSET_LABEL_KEY = "team.enterprise.build.ui.buildSubsetMap";
	/**
	 * Preference keys of the per-definition maps that remember the personal build's subset label
	 * and slug; both use the same encoded '<uuid> <value>' layout as the other maps.
	 */
	private static final String PERSONAL_BUILD_SUBSET_SLUG_KEY = "team.enterprise.build.ui.buildSubsetSlugMap";

	/**
	 * Inspects the active workbench part once, at construction, to preselect a subset. An open
	 * subset editor supplies the full subset, and a navigator whose first selected element is a
	 * subset node supplies its handle. Any other part, or no active page, leaves both null.
	 */
	public EnterpriseRequestBuildSection(RequestBuildSectionSite site) {
		super(site);
		// getActiveWorkbenchWindow() is dereferenced directly, so construction expects an active
		// workbench window.
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		IWorkbenchPart part = page != null ? page.getActivePart() : null;
		if (part != null) {
			if (part instanceof BuildableSubsetEditor) {
				BuildableSubsetEditor editor = (BuildableSubsetEditor) part;
				// The cast expects a subset editor to carry a BuildSubsetEditorInput.
				BuildSubsetEditorInput editorInput = (BuildSubsetEditorInput) editor.getEditorInput();
				fInitialSubset = editorInput.getSubset();
			} else if (part instanceof TeamArtifactsNavigator) {
				TeamArtifactsNavigator navigator = (TeamArtifactsNavigator) part;
				ISelection selection = navigator.getOriginalSelection();
				if (selection instanceof TreeSelection) {
					Object selectionObject = ((TreeSelection) selection).getFirstElement();
					if (selectionObject instanceof BuildSubsetNode) {
						fInitialSubsetHandle = ((BuildSubsetNode) selectionObject).getBuildableSubset();
					}
				}
			}
		}
	}

	/**
	 * Localized title shown in the section header.
	 */
	@Override
	protected String getSectionName() {
		return Messages.EnterpriseRequestBuildDialog_OPTIONS;
	}


	/**
	 * Hides the section and excludes it from its parent's grid layout so it takes no space.
	 * createSectionContent() undoes this only when the definition has a dependency-build
	 * configuration element.
	 */
	@Override
	public void createContent(Composite parent) {
		super.createContent(parent);
		((GridData) getSection().getLayoutData()).exclude = true;
		getSection().setVisible(false);
	}

	/**
	 * Rebuilds the whole options area from the current fields, which is why each widget is
	 * initialized from a field rather than a constant. A rebuild request gets only a description
	 * label. A definition with no IBMi or ZOS configuration element gets a 'no options' label. Any
	 * other request gets the subset, changes-only, personal and preview controls, plus the
	 * simulation controls when permitted, inside a scrolled four-column grid.
	 */
	protected void createSectionContent(Section section) {
		List<Control> tabList = new ArrayList<Control>();
		boolean isIBMiBuild = IBuildUtility.isIBMiDependencyBuild(getSite().getBuildDefinition());
		boolean isOldDependencyBuild = IBuildUtility.isOldDependencyBuild(getSite().getBuildDefinition());
		// Disposes the previous options composite so that a repeated call does not stack a second
		// copy of every control.
		if (fEnterpriseBuildOptionsComposite != null) {
			if (!fEnterpriseBuildOptionsComposite.isDisposed()) {
				fEnterpriseBuildOptionsComposite.dispose();
			}
		}
		fScrolledComposite = new ScrolledComposite(section, SWT.V_SCROLL | SWT.H_SCROLL);
		fEnterpriseBuildOptionsComposite = new Composite(fScrolledComposite, SWT.NONE);
		fEnterpriseBuildOptionsComposite.setLayoutData(new GridData());
		// Four columns: most rows are a label, a text spanning two columns, and a button or
		// spacer.
		GridLayout layout = new GridLayout(4, false);
		layout.marginLeft = 10;
		layout.verticalSpacing = 0;
		fEnterpriseBuildOptionsComposite.setLayout(layout);
		section.setClient(fScrolledComposite);

		// Null for anything other than an IBMi or ZOS dependency build; see
		// getBuildConfigurationElement().
		IBuildConfigurationElement element = getBuildConfigurationElement();

		if (element != null) {
			((GridData) getSection().getLayoutData()).exclude = false;
			getSection().setVisible(true);

			// Rebuilds show only the description; their options come from the original requests in
			// applyRebuildProperties().
			if (getSite().isRebuild()) {
				Label rebuildDescriptionLabel = new Label(fEnterpriseBuildOptionsComposite, SWT.LEFT | SWT.WRAP);
				rebuildDescriptionLabel.setText(Messages.EnterpriseRequestReBuildDialog_SIMPLE_DESCRIPTION);
				GridDataFactory.fillDefaults().span(4, 1).grab(true, false).applyTo(rebuildDescriptionLabel);

				PlatformUI.getWorkbench().getHelpSystem().setHelp(rebuildDescriptionLabel, ".dialog_buildrequest"); //$NON-NLS-1$

			} else {
				IBuildProperty previewProperty = getSite().getBuildDefinition().getProperty("team.enterprise.build.dependency.previewBuild");
				// A missing previewBuild property counts as false.
				fIsPreviewRebuild = previewProperty == null ? false : Boolean.parseBoolean(previewProperty.getValue()) && getSite().isRebuild();
				// No customization is offered for preview rebuilds
				if (!fIsPreviewRebuild && (!isIBMiBuild || (isIBMiBuild && !getSite().isRebuild()))) {
					// The two radio buttons are exclusive, and exactly one starts selected. The
					// subset one is selected whenever subset mode was loaded or a subset was
					// preselected.
					fBuildAllButton = new Button(fEnterpriseBuildOptionsComposite, SWT.RADIO);
					fBuildAllButton.setText(Messages.EnterpriseConfigurationEditorDependency_BUTTON_BUILD_WORKSPACE);
					fBuildAllButton.addSelectionListener(getBuildButtonListener());
					
					GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
					gridData.horizontalSpan = 4;
					fBuildAllButton.setLayoutData(gridData);
					fBuildAllButton.setSelection(!fIsBuildSubset && fInitialSubset == null && fInitialSubsetHandle == null);
					tabList.add(fBuildAllButton);

					fBuildSubsetButton = new Button(fEnterpriseBuildOptionsComposite, SWT.RADIO);
					fBuildSubsetButton.setText(Messages.EnterpriseConfigurationEditorDependency_BUTTON_BUILD_SUBSET);
					fBuildSubsetButton.addSelectionListener(getBuildButtonListener());
					fBuildSubsetButton.setLayoutData(new GridData());
					fBuildSubsetButton.setSelection(fIsBuildSubset || fInitialSubset != null || fInitialSubsetHandle != null);
					tabList.add(fBuildSubsetButton);
					
					// Read-only and disabled: the subset text changes only through the browse
					// dialog or the personal-build listener.
					fPersonalSubsetText = new Text(fEnterpriseBuildOptionsComposite, SWT.READ_ONLY | SWT.BORDER);
					GridDataFactory.fillDefaults().span(2, 1).grab(true, false).indent(10, 0)
					.applyTo(fPersonalSubsetText);
					fPersonalSubsetText.setEnabled(false);
					if (fSubsetResultLabel != null){
					  	fPersonalSubsetText.setText(fSubsetResultLabel);
					}
					// A preselected subset overrides any remembered label, and its slug replaces
					// the remembered slug. For a handle, the slug is rebuilt from the handle's
					// label and the UUID of its build definition.
					if (fInitialSubset != null){
						fSubsetResultSlug = fInitialSubset.getNewSlug();
					  	fPersonalSubsetText.setText(fInitialSubset.getLabel());
					}
					if (fInitialSubsetHandle != null){
						fSubsetResultSlug = BuildableSubsetUtil.getSlug(fInitialSubsetHandle.getLabel(), fInitialSubsetHandle.getBuildDefinitionId().getUuidValue());
					  	fPersonalSubsetText.setText(fInitialSubsetHandle.getLabel());
					}
					tabList.add(fPersonalSubsetText);					
					
					browseSubsetButton = new Button(fEnterpriseBuildOptionsComposite,SWT.PUSH);
					browseSubsetButton.setText(Messages.EnterpriseBuildUI_BUTTON_BROWSE);
					browseSubsetButton.addSelectionListener(getSubsetButtonListener());
					GridDataFactory.swtDefaults().applyTo(browseSubsetButton);
					tabList.add(browseSubsetButton);
					
					// Called before the preview and personal check boxes exist, so
					// updateComboState() sets only the browse button. Its null and disposed checks
					// skip the rest, and they also cover widgets left over from a previous call.
					updateComboState();
					
					fBuildChangesOnlyButton = new Button(fEnterpriseBuildOptionsComposite, SWT.CHECK);
					fBuildChangesOnlyButton.setText(Messages.EnterpriseConfigurationEditorDependency_BUTTON_CHANGED_ITEMS_ONLY);
					fBuildChangesOnlyButton.setToolTipText(Messages.EnterpriseConfigurationEditorDependency_LABEL_BUILDCHANGED);
					
					gridData = new GridData(GridData.FILL_HORIZONTAL);
					gridData.horizontalSpan = 3;
					gridData.verticalIndent = 5;
					fBuildChangesOnlyButton.setLayoutData(gridData);
					fBuildChangesOnlyButton.addSelectionListener(getBuildChangesButtonListener());
					// Unless the request is personal, the box can be changed only with the
					// full-build permission; without it the box keeps the loaded value.
					fBuildChangesOnlyButton.setSelection(fIsBuildChangedItems);
					// a personal build may be forced by the subset configuration
					boolean isPersonalBuild = getSite().isPersonalBuild() || usePersonalBuildForSubset();
					// This isPersonalBuild is a local value: it is true when the site's flag is
					// set or when a preselected subset demands a personal build (see
					// usePersonalBuildForSubset()). It is pushed to the site's personalBuild
					// property and drives the enabled state of every personal control below.
					if (!isPersonalBuild) {
						fBuildChangesOnlyButton.setEnabled(hasPermission2RequestFullBuild);
					}
					getSite().setProperty("personalBuild", isPersonalBuild);
					// A two-column holder places the info icon directly after the check box; the
					// preview and simulation rows repeat this pattern.
					fPersonalBuildCheckboxComposite = new Composite(fEnterpriseBuildOptionsComposite, SWT.NONE);
					fPersonalBuildCheckboxComposite.setLayout(GridLayoutFactory.fillDefaults().numColumns(2).equalWidth(false).spacing(0, 0).margins(0, 0).create());
					fPersonalBuildCheckboxComposite.setLayoutData(GridDataFactory.fillDefaults().span(4, 0).indent(-1, 5).create());
					fPersonalBuildButton = new Button(fPersonalBuildCheckboxComposite, SWT.CHECK);
					fPersonalBuildButton.setText(Messages.EnterpriseRequestBuildDialog_PERSONAL_BUILD_BUTTON);
					fPersonalBuildButton.setLayoutData(new GridData());
					fPersonalBuildButton.addSelectionListener(getPersonalBuildButtonListener());
					fPersonalBuildButton.setSelection(isPersonalBuild);
					tabList.add(fPersonalBuildButton);

					fPersonalBuildLabel = new Label(fPersonalBuildCheckboxComposite, SWT.NONE);
					fPersonalBuildLabel.setImage(Activator.getImage("icons/obj16/info.gif"));
					fPersonalBuildLabel.setToolTipText(Messages.EnterpriseRequestBuildDialog_PERSONAL_BUILD_DESCRIPTION);
					
					GridDataFactory.swtDefaults().applyTo(fPersonalBuildLabel);
					// Group holding the workspace, load directory, prefix and load options; the
					// personal-build listener enables or disables all of its children together.
					fPersonalBuildComposite = new Group(fEnterpriseBuildOptionsComposite, SWT.NONE);
					GridDataFactory.fillDefaults().span(4, 1).grab(true, false).indent(-1, 5)
							.applyTo(fPersonalBuildComposite);
					GridLayoutFactory.fillDefaults().numColumns(1).applyTo(fPersonalBuildComposite);

					fArtifactLocationComposite = new Composite(fPersonalBuildComposite, SWT.NONE);
					GridDataFactory.fillDefaults().grab(true, false).applyTo(fArtifactLocationComposite);
					GridLayoutFactory.fillDefaults().numColumns(4).margins(10, 5).applyTo(fArtifactLocationComposite);

					fRepositoryWorkspaceLabel = new Label(fArtifactLocationComposite, SWT.NONE);
					fRepositoryWorkspaceLabel.setText(Messages.EnterpriseRequestBuildDialog_REPOSITORY_WORKSPACE);
					GridDataFactory.swtDefaults().grab(false, false).applyTo(fRepositoryWorkspaceLabel);
					// The label, browse button and load options follow the same local personal
					// flag as the check box.
					fRepositoryWorkspaceLabel.setEnabled(isPersonalBuild);
					tabList.add(fRepositoryWorkspaceLabel);
					fPersonalBuildWorkspaceText = new Text(fArtifactLocationComposite, SWT.READ_ONLY | SWT.BORDER);
					GridDataFactory.fillDefaults().grab(true, false).indent(10, 0).span(2, 1)
							.applyTo(fPersonalBuildWorkspaceText);
					// Enabled from the check box created just above, which was selected using the
					// same local flag.
					fPersonalBuildWorkspaceText.setEnabled(fPersonalBuildButton.getSelection());
					if (fPersonalBuildWorkspace != null) {
						fPersonalBuildWorkspaceText.setText(fPersonalBuildWorkspace.getName());
					}
					tabList.add(fPersonalBuildWorkspaceText);
					fBrowseWorkspaceButton = new Button(fArtifactLocationComposite, SWT.PUSH);
					fBrowseWorkspaceButton.setText(Messages.EnterpriseBuildUI_BUTTON_BROWSE);
					fBrowseWorkspaceButton.addSelectionListener(getBrowseWorkspaceButtonListener());
					GridDataFactory.swtDefaults().applyTo(fBrowseWorkspaceButton);
					fBrowseWorkspaceButton.setEnabled(isPersonalBuild);
					tabList.add(fBrowseWorkspaceButton);
					fLoadDirectoryLabel = new Label(fArtifactLocationComposite, SWT.NONE);
					// The trailing asterisk marks the field as required for a new request;
					// validate() rejects an empty value for personal builds.
					fLoadDirectoryLabel.setText(Messages.EnterpriseRequestBuildDialog_LABEL_LOAD + ":" + (getSite().isRebuild() ? "" : "*"));
					GridDataFactory.swtDefaults().grab(false, false).applyTo(fLoadDirectoryLabel);
					fLoadDirectoryLabel.setEnabled(!getSite().isRebuild() && isPersonalBuild);
					fUSSDirectoryText = new Text(fArtifactLocationComposite, SWT.BORDER);
					GridDataFactory.fillDefaults().grab(true, false).indent(10, 0).span(2, 1)
							.applyTo(fUSSDirectoryText);
					// isEnterpriseRebuild() returns false, so the field is enabled only for a
					// personal request that is not a rebuild.
					fUSSDirectoryText.setEnabled((!getSite().isRebuild() && isPersonalBuild) || isEnterpriseRebuild());
					if (fLoadDirectory != null) {
						fUSSDirectoryText.setText(fLoadDirectory);
					}

					// Keeps fLoadDirectory in step with the text so the value survives a rebuild
					// of the section. validate() reads the widget itself, so revalidating before
					// the assignment still sees the new text.
					fUSSDirectoryText.addModifyListener(new ModifyListener() {
						public void modifyText(ModifyEvent e) {
							updateSubmitState();
							fLoadDirectory = fUSSDirectoryText.getText();
						}
					});
					
					// The empty label fills the fourth column, so the next row starts at the left
					// edge.
					new Label(fArtifactLocationComposite, SWT.NONE);
					
					fDataSetPrefixLabel = new Label(fArtifactLocationComposite, SWT.NONE);
					fDataSetPrefixLabel.setText(Messages.EnterpriseRequestBuildDialog_LABEL_PREFIX + ":" + (getSite().isRebuild() ? "" : "*"));
					GridDataFactory.swtDefaults().grab(false, false).applyTo(fDataSetPrefixLabel);
					fDataSetPrefixLabel.setEnabled(!getSite().isRebuild() && isPersonalBuild);
					fPersonalDataSetPrefixText = new Text(fArtifactLocationComposite, SWT.BORDER);
					GridDataFactory.fillDefaults().grab(true, false).indent(10, 0).span(2, 1)
							.applyTo(fPersonalDataSetPrefixText);
					fPersonalDataSetPrefixText.setEnabled((!getSite().isRebuild() && isPersonalBuild) || isEnterpriseRebuild());
					if (fPersonalDatasetPrefix != null) {
						fPersonalDataSetPrefixText.setText(fPersonalDatasetPrefix);
					}
					// Same pattern as the load directory: revalidate, then remember the typed
					// prefix.
					fPersonalDataSetPrefixText.addModifyListener(new ModifyListener() {
						public void modifyText(ModifyEvent e) {
							String fieldText = fPersonalDataSetPrefixText.getText();
							updateSubmitState();
							fPersonalDatasetPrefix = fieldText;
						}
					});
					// Another spacer completes the prefix row.
					new Label(fArtifactLocationComposite, SWT.NONE);
					fLoadChangedImpactedButton = new Button(fArtifactLocationComposite, SWT.CHECK);
					fLoadChangedImpactedButton.setText(Messages.EnterpriseRequestBuildDialog_BUTTON_MINIMUM_LOAD);
					// Only the tooltip differs between IBMi and ZOS builds.
					if (isIBMiBuild) {
						fLoadChangedImpactedButton.setToolTipText(Messages.EnterpriseRequestBuildSection_FullMinimumLoadTooltipIBMi);
					} else {
						fLoadChangedImpactedButton.setToolTipText(Messages.EnterpriseRequestBuildSection_FullMinimumLoadTooltipZOS);
					}
					gridData = new GridData(GridData.FILL_HORIZONTAL);
					gridData.horizontalSpan = 3;
					fLoadChangedImpactedButton.setLayoutData(gridData);
					fLoadChangedImpactedButton.addSelectionListener(getMinimumLoadButtonListener());
					fLoadChangedImpactedButton.setSelection(fIsFullMinimumLoad);
					fLoadChangedImpactedButton.setEnabled(isPersonalBuild);
					
					// The append-object-libraries option exists only for IBMi builds;
					// fAppendLoadObjLibs stays null otherwise.
					if (isIBMiBuild) {
						fAppendLoadObjLibs = new Button(fArtifactLocationComposite, SWT.CHECK);
						fAppendLoadObjLibs.setText(Messages.EnterpriseRequestBuildSection_APPEND_LOAD_OBJECT_LIBRARIES);
						gridData = new GridData(GridData.FILL_HORIZONTAL);
						gridData.horizontalSpan = 3;
						gridData.verticalIndent = 5;
						fAppendLoadObjLibs.setLayoutData(gridData);
						fAppendLoadObjLibs.addSelectionListener(getAppendLoadObjLibsButtonListener());
						fAppendLoadObjLibs.setSelection(fShouldAppendLoadObjLibs);
						fAppendLoadObjLibs.setEnabled(isPersonalBuild);
					}

					// Preview builds are offered only for new requests.
					if (!getSite().isRebuild()) {
						fPreviewBuildCheckboxComposite = new Composite(fEnterpriseBuildOptionsComposite, SWT.NONE);
						fPreviewBuildCheckboxComposite.setLayout(GridLayoutFactory.fillDefaults().numColumns(2).equalWidth(false).spacing(0, 0).margins(0, 0).create());
						fPreviewBuildCheckboxComposite.setLayoutData(GridDataFactory.fillDefaults().span(4, 0).indent(-1, 5).create());
						fPreviewBuildButton = new Button(fPreviewBuildCheckboxComposite, SWT.CHECK);
						fPreviewBuildButton.setText(Messages.EnterpriseRequestBuildDialog_PREVIEW_BUILD_BUTTON);
						fPreviewBuildButton.setLayoutData(new GridData());
						fPreviewBuildButton.addSelectionListener(getPreviewBuildButtonListener());
						fPreviewBuildButton.setSelection(fIsPreviewBuild);
	
						fPreviewBuildLabel = new Label(fPreviewBuildCheckboxComposite, SWT.NONE);
						fPreviewBuildLabel.setImage(Activator.getImage("icons/obj16/info.gif"));
						fPreviewBuildLabel.setToolTipText(Messages.EnterpriseRequestBuildDialog_PREVIEW_BUILD_DESCRIPTION);
						GridDataFactory.swtDefaults().applyTo(fPreviewBuildLabel);
					}

					// The simulation box appears only for a new request, only when the user may
					// request simulation builds or is an administrator, and only for a build that
					// is not an old-style dependency build. Otherwise fSimulationBuildButton stays
					// null, which updateComboState() tolerates.
					if (!getSite().isRebuild() && hasPermission2RequestSimulationBuild && !isOldDependencyBuild) {
						fSimulationBuildCheckboxComposite = new Composite(fEnterpriseBuildOptionsComposite, SWT.NONE);
						fSimulationBuildCheckboxComposite.setLayout(GridLayoutFactory.fillDefaults().numColumns(2).equalWidth(false).spacing(0, 0).margins(0, 0).create());
						fSimulationBuildCheckboxComposite.setLayoutData(GridDataFactory.fillDefaults().span(4, 0).indent(-1, 5).create());
						fSimulationBuildButton = new Button(fSimulationBuildCheckboxComposite, SWT.CHECK);
						fSimulationBuildButton.setText(Messages.EnterpriseRequestBuildDialog_SIMULATION_BUILD_BUTTON);
						fSimulationBuildButton.setLayoutData(new GridData());
						fSimulationBuildButton.addSelectionListener(getSimulationBuildButtonListener());
						fSimulationBuildButton.setSelection(fIsSimulationBuild);
	
						fSimulationBuildLabel = new Label(fSimulationBuildCheckboxComposite, SWT.NONE);
						fSimulationBuildLabel.setImage(Activator.getImage("icons/obj16/info.gif"));
						fSimulationBuildLabel.setToolTipText(Messages.EnterpriseRequestBuildDialog_SIMULATION_BUILD_DESCRIPTION);
						GridDataFactory.swtDefaults().applyTo(fSimulationBuildLabel);
						
						// The binary-check option sits indented inside the simulation holder and
						// starts enabled only if simulation is already chosen.
						fSimulationBuildBinaryCheckboxComposite = new Composite(fSimulationBuildCheckboxComposite, SWT.NONE);
						fSimulationBuildBinaryCheckboxComposite.setLayout(GridLayoutFactory.fillDefaults().numColumns(2).equalWidth(false).spacing(0, 0).margins(0, 0).create());
						fSimulationBuildBinaryCheckboxComposite.setLayoutData(GridDataFactory.fillDefaults().span(4, 0).indent(-1, 5).create());
						fSimulationBuildBinaryCheckButton = new Button(fSimulationBuildBinaryCheckboxComposite, SWT.CHECK);
						fSimulationBuildBinaryCheckButton.setText(Messages.EnterpriseRequestBuildDialog_SIMULATION_BUILD_BINARY_CHECK_BUTTON);
						fSimulationBuildBinaryCheckButton.setLayoutData(new GridData());
						fSimulationBuildBinaryCheckButton.addSelectionListener(getSimulationBuildBinaryCheckButtonListener());
						fSimulationBuildBinaryCheckButton.setSelection(fIsSimulationBuildBinaryCheck);
						fSimulationBuildBinaryCheckButton.setEnabled(fIsSimulationBuild);
						GridDataFactory.swtDefaults().indent(15, 0).applyTo(fSimulationBuildBinaryCheckButton);
						
						fSimulationBuildBinaryCheckLabel = new Label(fSimulationBuildBinaryCheckboxComposite, SWT.NONE);
						fSimulationBuildBinaryCheckLabel.setImage(Activator.getImage("icons/obj16/info.gif"));
						fSimulationBuildBinaryCheckLabel.setToolTipText(Messages.EnterpriseRequestBuildDialog_SIMULATION_BUILD_BINARY_CHECK_DESCRIPTION);
					}
					
					if (getSite().isRebuild()) {
						fPersonalBuildComposite.setText(Messages.EnterpriseRequestBuildDialog_REBUILD_BUILD_OPTIONS);

						((GridData) fPersonalBuildCheckboxComposite.getLayoutData()).exclude = true;
						((GridData) fPersonalBuildButton.getLayoutData()).exclude = true;
						((GridData) fPersonalBuildLabel.getLayoutData()).exclude = true;

						((GridData) fRepositoryWorkspaceLabel.getLayoutData()).exclude = true;
						((GridData) fPersonalBuildWorkspaceText.getLayoutData()).exclude = true;
						((GridData) fBrowseWorkspaceButton.getLayoutData()).exclude = true;

						((GridData) fBuildAllButton.getLayoutData()).exclude = true;
						((GridData) fBuildSubsetButton.getLayoutData()).exclude = true;
						((GridData) fPersonalSubsetText.getLayoutData()).exclude = true;
						((GridData) browseSubsetButton.getLayoutData()).exclude = true;
						((GridData) fBuildChangesOnlyButton.getLayoutData()).exclude = true;
						((GridData) fLoadChangedImpactedButton.getLayoutData()).exclude = true;
					} else {
						// Clearing exclude makes the grid lay out these controls and reserve their
						// space; an excluded control stays in the widget tree but takes no space.
						fPersonalBuildComposite.setText(Messages.EnterpriseRequestBuildDialog_PERSONAL_BUILD_OPTIONS);

						((GridData) fPersonalBuildCheckboxComposite.getLayoutData()).exclude = false;
						((GridData) fPersonalBuildButton.getLayoutData()).exclude = false;
						((GridData) fPersonalBuildLabel.getLayoutData()).exclude = false;

						((GridData) fRepositoryWorkspaceLabel.getLayoutData()).exclude = false;
						((GridData) fPersonalBuildWorkspaceText.getLayoutData()).exclude = false;
						((GridData) fBrowseWorkspaceButton.getLayoutData()).exclude = false;

						((GridData) fBuildAllButton.getLayoutData()).exclude = false;
						((GridData) fBuildSubsetButton.getLayoutData()).exclude = false;
						((GridData) browseSubsetButton.getLayoutData()).exclude = false;
						((GridData) fPersonalSubsetText.getLayoutData()).exclude = false;
						((GridData) fBuildChangesOnlyButton.getLayoutData()).exclude = false;
						((GridData) fLoadChangedImpactedButton.getLayoutData()).exclude = false;
					}
				}
			}
		} else {
			// Shown when the definition is neither an IBMi nor a ZOS dependency build.
			Label noOptionsLabel = new Label(fEnterpriseBuildOptionsComposite, SWT.WRAP);
			noOptionsLabel.setText(Messages.EnterpriseRequestBuildDialog_NO_OPTIONS);
		}

		// Expanding in both directions with a minimum size equal to the content's preferred size
		// makes the scroll bars appear only when the section is smaller than its content.
		fScrolledComposite.setContent(fEnterpriseBuildOptionsComposite);
		fScrolledComposite.setExpandVertical(true);
		fScrolledComposite.setExpandHorizontal(true);
		fScrolledComposite.setMinSize(fEnterpriseBuildOptionsComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT));

		// A preselected subset opens the section so the user sees the subset choice at once.
		if (fInitialSubset != null || fInitialSubsetHandle != null) {
			getSection().setExpanded(true);
		}
	}

	/**
	 * Tells whether a preselected subset should default the request to a personal build; without a
	 * preselected subset the answer is false. Otherwise it reads the project's subsets
	 * configuration. A requestBuildType element yields the inverse of its teamBuild attribute, so
	 * teamBuild="true" gives false and a missing attribute gives true. No configuration data, no
	 * such element, or a logged repository failure all give true.
	 */
	private boolean usePersonalBuildForSubset(){
		// determine if Personal Build should be the default on this build based on build subset
		if (fInitialSubset != null || fInitialSubsetHandle != null) {
			try
			{
				// get build subset type (Team or Personal)
			    ITeamRepository repository = (ITeamRepository)getSite().getBuildDefinition().getOrigin();
				// get ProcessArea for build definition
				IProcessAreaHandle processAreaHandle = getSite().getBuildDefinition().getProcessArea();
				// The complete process area is needed to look up its client process and project
				// configuration.
				IProcessArea processArea = (IProcessArea)repository.itemManager().fetchCompleteItem(processAreaHandle, 0, null);
				IProcessClientService processService = (IProcessClientService) repository.getClientLibrary(IProcessClientService.class);
				IClientProcess clientProcess = processService.getClientProcess(processArea, null);
				IProcessConfigurationData data = clientProcess.getProjectConfigurationData("com.ibm.team.enterprise.process.configuration.build.subsets", null);
				if (data != null) {
					IProcessConfigurationElement[] elements = data.getElements();
					for (int i = 0; i < elements.length; i++){
						IProcessConfigurationElement element = elements[i];
						if ("requestBuildType".equals(element.getName())) {
							return !Boolean.parseBoolean(element.getAttribute("teamBuild"));
						}
					}
				}
				return true; 
			}
			catch(TeamRepositoryException e)
			{
				Activator.getDefault().logError(e);
			}
			return true;
		}
		return false;
	}

	protected BaseLibraryListControlListener getBaseLibraryListControlListener() {
		BaseLibraryListControlListener fBaseLiblControlListener = new BaseLibraryListControlListener() {
			@Override
			public void baseLibraryListModified() {
				fBaseLiblProperty = fReferencedLibrariesControl.getBaseLibraryListProperty();
			}
		};
		return fBaseLiblControlListener;
	}

	private boolean isEnterpriseRebuild() {
		return false;
	}

	private int computeBuildTypeDescriptionHeight(int newWidth){
		String[] messages = new String[]{
				Messages.EnterpriseRequestReBuildDialog_SIMPLE_DESCRIPTION,
				Messages.EnterpriseRequestReBuildDialog_HISTORY_DESCRIPTION,
				Messages.EnterpriseRequestReBuildDialog_BINARY_DESCRIPTION};
		Arrays.sort(messages, new MessageComparator());
		String oldText = rebuildTypeDescription.getText();
		// set message with longest text
		rebuildTypeDescription.setText(messages[messages.length-1]);
		int newHeight = rebuildTypeDescription.computeSize(newWidth, SWT.DEFAULT).y;
		// reset message to old text
		rebuildTypeDescription.setText(oldText);
		return newHeight;
	}

	/**
	 * Loads the starting state that createSectionContent() reads; for a definition that is not a
	 * dependency build, every default stays in place. The personal workspace comes from the
	 * rebuilt request or from the preference saved by the browse button. Load directory, prefix
	 * and full-load flag come from per-definition preference maps; changes-only and subset come
	 * from definition properties unless a subset was preselected. It ends with server calls for
	 * the snapshot and the two permissions.
	 */
	public void initialize(IProgressMonitor monitor) {
		IBuildDefinition buildDefinition = getSite().getBuildDefinition();
		if (!IBuildUtility.isDependencyBuild(buildDefinition)) {
			return;
		}
		// The preference maps are keyed by the definition's item UUID, while the workspace
		// preference uses the definition id.
		String buildDefUUID = getSite().getBuildDefinition().getItemId().getUuidValue();
		if (getSite().isRebuild()) {
			setPersonalBuildWorkspace(getWorkspace(getSite().getBuildRequest(), monitor));
		} else {
			setPersonalBuildWorkspace(getPersistedWorkspace(getSite().getBuildDefinition(), monitor));
		}
		
		String preferenceValue = fetchPersonalPropertyValue("team.enterprise.build.ui.loadDir", buildDefUUID);
		// An empty stored value counts as absent, so the field keeps null and shows nothing.
		if (preferenceValue != null && !preferenceValue.equalsIgnoreCase("")) {
			fLoadDirectory = preferenceValue;
		}
		preferenceValue = fetchPersonalPropertyValue("team.enterprise.build.ui.dsPrefix", buildDefUUID);
		if (preferenceValue != null && !preferenceValue.equalsIgnoreCase("")) {
			fPersonalDatasetPrefix = preferenceValue;
		}
		
		// Without this property, both the current and the original changes-only values stay true.
		IBuildProperty changesOnlyProperty = getSite().getBuildDefinition().getProperty("team.enterprise.build.ant.buildChangesOnly");
		if (changesOnlyProperty != null) {
			isBuildChangedItems_original = Boolean.parseBoolean(changesOnlyProperty.getValue());
			fIsBuildChangedItems = isBuildChangedItems_original;
		}
		
		String fullLoadValue = fetchPersonalPropertyValue("team.enterprise.build.ui.performFullLoadMap", buildDefUUID);
		// Boolean.parseBoolean accepts only "true", ignoring case, so any other stored text turns
		// full load off.
		if (fullLoadValue != null) {
			fIsFullMinimumLoad = Boolean.parseBoolean(fullLoadValue);
		}
		
		// Without a preselected subset, subset mode follows the definition's buildableSubset
		// property: a non-empty value turns it on.
		if (fInitialSubset == null && fInitialSubsetHandle == null){
			IBuildProperty buildSubsetProperty = getSite().getBuildDefinition().getProperty("team.enterprise.build.ant.buildableSubset");
			if(buildSubsetProperty != null) {
				fIsBuildSubset = buildSubsetProperty.getValue() == null || buildSubsetProperty.getValue().equalsIgnoreCase("") ? false : true;
				if (fIsBuildSubset) {
					String subsetLabel = null;
					String subsetSlug = null;
					// With the personal flag off, the label is the property value itself and no
					// slug is known; with it on, both come from the personal preference maps. An
					// empty label becomes null and leaves the remembered subset unset.
					if (!isPersonalBuild) {
						subsetLabel = buildSubsetProperty != null ? buildSubsetProperty.getValue() : null;
					}
					else {
						subsetLabel = fetchPersonalPropertyValue(PERSONAL_BUILD_SUBSET_LABEL_KEY, getSite().getBuildDefinition().getItemId().getUuidValue());
						subsetSlug = fetchPersonalPropertyValue(PERSONAL_BUILD_SUBSET_SLUG_KEY, getSite().getBuildDefinition().getItemId().getUuidValue());
					}
					if (subsetLabel != null && subsetLabel.isEmpty()) {
						subsetLabel = null;
					}
					if (subsetLabel != null) {
						fSubsetResultLabel = subsetLabel;
						// A missing slug is derived from the label and this definition's UUID.
						if (subsetSlug == null || subsetSlug.isEmpty()) {
						  	subsetSlug = BuildableSubsetUtil.getSlug(subsetLabel, getSite().getBuildDefinition().getItemId().getUuidValue());
						}
						fSubsetResultSlug = subsetSlug;
					}

				}
			}
		}
		else {
			// A preselected subset always wins: subset mode is on, the label is its label, and the
			// slug is taken from the subset or rebuilt from the handle's label and definition
			// UUID.
			fIsBuildSubset = true;
			fSubsetResultLabel = fInitialSubset != null ? fInitialSubset.getLabel() : fInitialSubsetHandle.getLabel();
			fSubsetResultSlug = fInitialSubset != null ? fInitialSubset.getNewSlug() : BuildableSubsetUtil.getSlug(fInitialSubsetHandle.getLabel(), fInitialSubsetHandle.getBuildDefinitionId().getUuidValue());
		}
		// Fetches the snapshot handle that validate() later turns into a message.
		doValidateBuildSnapShot(monitor);
		hasPermission2RequestFullBuild = hasPermission2RequestFullBuild();
		// For an administrator, the || stops at the first true value, so the per-action permission
		// is never fetched.
		hasPermission2RequestSimulationBuild = isUserJazzAdmin(monitor) || hasPermission2RequestSimulationBuild();
	}

	/**
	 * Reads the UUID saved under PREFERENCE_WORKSPACE_PREFIX plus the definition id and fetches
	 * that workspace. A missing key reads as an empty string, which getWorkspace() turns into
	 * null.
	 */
	protected IWorkspace getPersistedWorkspace(IBuildDefinition buildDefinition, IProgressMonitor monitor) {
		IPreferenceStore store = Activator.getDefault().getPreferenceStore();
		String workspaceUuid = store.getString(PREFERENCE_WORKSPACE_PREFIX + buildDefinition.getId());
		ITeamRepository teamRepository = (ITeamRepository)buildDefinition.getOrigin();
		return getWorkspace(workspaceUuid, teamRepository, monitor);
	}

	/**
	 * On a rebuild, the workspace is the one named by the workspaceUUID property of the original
	 * request's definition instance; without that property the result is null.
	 */
	protected IWorkspace getWorkspace(IBuildRequest buildRequest, IProgressMonitor monitor) {
		IWorkspace workspace = null;
		IBuildDefinitionInstance instance = buildRequest.getBuildDefinitionInstance();
		IBuildProperty property = instance.getProperty("team.enterprise.scm.workspaceUUID");
		if (property != null) {
		    ITeamRepository teamRepository = (ITeamRepository)buildRequest.getOrigin();
			String workspaceUuid = property.getValue();
			workspace = getWorkspace(workspaceUuid, teamRepository, monitor);
		}
		return workspace;
	}

	/**
	 * Returns null for a null or empty UUID and also when the fetch throws
	 * TeamRepositoryException, so callers see a missing workspace instead of an error.
	 */
	protected IWorkspace getWorkspace(String workspaceUuid, ITeamRepository teamRepository, IProgressMonitor monitor){
		try
		{
			IWorkspace workspace = null;
			if (workspaceUuid != null && workspaceUuid.length() > 0) {
				IWorkspaceHandle workspaceHandle = (IWorkspaceHandle) IWorkspace.ITEM_TYPE.createItemHandle(
						UUID.valueOf(workspaceUuid), null);
				workspace = fetchWorkspace(workspaceHandle, teamRepository, monitor);
			}
			return workspace;
		}
		catch (TeamRepositoryException e)
		{

		}
		return null;
	}

	/**
	 * Fetches the complete workspace item; being protected, it can be overridden to obtain the
	 * workspace another way.
	 */
	protected IWorkspace fetchWorkspace(IWorkspaceHandle workspaceHandle, ITeamRepository teamRepository, IProgressMonitor monitor) throws TeamRepositoryException {
		return (IWorkspace) teamRepository.itemManager().fetchCompleteItem(workspaceHandle, 0, monitor);
	}
	/**
	 * Each of these small listeners copies one check box into the field that applyProperties()
	 * later writes.
	 */
	private SelectionListener getBuildChangesButtonListener() {
		return new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				fIsBuildChangedItems = fBuildChangesOnlyButton.getSelection();
			}
		};
	}

	private SelectionListener getAppendLoadObjLibsButtonListener() {
		return new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				fShouldAppendLoadObjLibs = fAppendLoadObjLibs.getSelection();
			}
		};
	}
	
	private SelectionListener getMinimumLoadButtonListener() {
		return new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				fIsFullMinimumLoad = fLoadChangedImpactedButton.getSelection();
			}
		};
	}

	/**
	 * Turns the personal build on or off. It pushes the flag to the site, enables or disables
	 * every control in the location group, restores a remembered subset when none is shown, and
	 * then updates the exclusive boxes and applies the changes-only permission rule.
	 */
	protected SelectionListener getPersonalBuildButtonListener() {
		return new SelectionAdapter() {
			// Held as fields of the listener rather than as locals because the runnable below
			// reassigns them; they also keep their values from one click to the next.
			String subsetLabel = null;
			String subsetSlug = null;
			public void widgetSelected(SelectionEvent e) {
				isPersonalBuild = fPersonalBuildButton.getSelection();
				getSite().setProperty("personalBuild", isPersonalBuild);
				// One loop over the location group covers its labels, fields, browse button and
				// load check boxes.
				for (Control c : fArtifactLocationComposite.getChildren())
				{
					c.setEnabled(isPersonalBuild);
				}
				
				// In subset mode, the subset to restore comes from the definition's property for a
				// team build, or from the personal preference maps for a personal one.
				if (fIsBuildSubset) {
					if (!isPersonalBuild) {
						IBuildProperty subsetProperty = getSite().getBuildDefinition().getProperty("team.enterprise.build.ant.buildableSubset");
						subsetLabel = subsetProperty != null ? subsetProperty.getValue() : null;
					}
					else {
						subsetLabel = fetchPersonalPropertyValue(PERSONAL_BUILD_SUBSET_LABEL_KEY, getSite().getBuildDefinition().getItemId().getUuidValue());
						subsetSlug = fetchPersonalPropertyValue(PERSONAL_BUILD_SUBSET_SLUG_KEY, getSite().getBuildDefinition().getItemId().getUuidValue());
					}
					if (subsetLabel != null) {
						// A slug is derived when none is known, then checked against the server
						// under a busy cursor. If no subset with that slug exists, both values are
						// cleared so nothing stale is shown.
						if (subsetSlug == null || subsetSlug.isEmpty()) {
							subsetSlug = BuildableSubsetUtil.getSlug(subsetLabel, getSite().getBuildDefinition()
									.getItemId().getUuidValue());
						}
						final IProgressService ps = PlatformUI.getWorkbench().getProgressService();
						final IBuildDefinition buildDef = getSite().getBuildDefinition();
						final ITeamRepository fRepository = (ITeamRepository) buildDef.getOrigin();
						final IBuildableSubsetClient client = (IBuildableSubsetClient) fRepository
								.getClientLibrary(IBuildableSubsetClient.class);
						try {
							ps.busyCursorWhile(new IRunnableWithProgress() {
								@Override
								public void run(IProgressMonitor monitor) throws InvocationTargetException,
										InterruptedException {
									try {
										if(!client.exists(subsetSlug)){
											subsetLabel = null;
											subsetSlug = null;
										}
									} catch (TeamRepositoryException e1) {
										e1.printStackTrace();
									}
								}
							});
						} catch (Exception ex) {
							ex.printStackTrace();
						}

					}
					// The restored subset is used only when no subset label is set yet, so a
					// subset the user already chose is never replaced.
					if (subsetLabel != null && !subsetLabel.isEmpty() && (fSubsetResultLabel == null || fSubsetResultLabel.isEmpty())) {
						fSubsetResultLabel = subsetLabel;
						fSubsetResultSlug = subsetSlug;
						fPersonalSubsetText.setText(subsetLabel);
						validateSubset();
						getSite().revalidate();
					}
				}

				// Runs after the site's personalBuild property is set above.
				updateComboState();

				// A non-personal request without the full-build permission gets the changes-only
				// box disabled and reset to the definition's original value; in any other case the
				// box is enabled again if it was disabled.
				if (!isPersonalBuild && ! hasPermission2RequestFullBuild) {
					fBuildChangesOnlyButton.setEnabled(false);
					fIsBuildChangedItems = isBuildChangedItems_original;
					fBuildChangesOnlyButton.setSelection(fIsBuildChangedItems);
				} else if (!fBuildChangesOnlyButton.isEnabled()) {
					fBuildChangesOnlyButton.setEnabled(true);
				}
			}
		};
	}

	/**
	 * Opens a workspace chooser. On a choice it records the workspace, shows its name,
	 * revalidates, and saves its UUID under PREFERENCE_WORKSPACE_PREFIX plus the definition id so
	 * getPersistedWorkspace() finds it next time. A null result changes nothing.
	 */
	protected SelectionListener getBrowseWorkspaceButtonListener() {
		return new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				ITeamRepository teamRepository = (ITeamRepository) getSite().getBuildDefinition().getOrigin();
				IWorkspace workspace = openWorkspaceChooserDialog(fBrowseWorkspaceButton.getShell(), teamRepository);
				if (workspace != null) {
					setPersonalBuildWorkspace(workspace);
					fPersonalBuildWorkspaceText.setText(workspace.getName());
					updateComboState();
					getSite().revalidate();
					IPreferenceStore store = Activator.getDefault().getPreferenceStore();
					store.setValue(PREFERENCE_WORKSPACE_PREFIX +
							getSite().getBuildDefinition().getId(), workspace.getItemId().getUuidValue());
					Activator.getDefault().savePluginPreferences();
				}
			}
		};
	}

	private SelectionListener getPreviewBuildButtonListener() {
		return new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Updates the exclusive boxes because a checked preview box disables personal and
				// simulation.
				fIsPreviewBuild = fPreviewBuildButton.getSelection();
				updateComboState();
			}
		};
	}

	/**
	 * Enables the binary check together with the simulation box and shows a warning tied to the
	 * button while simulation is on. Removing the warning by the same button clears exactly that
	 * warning.
	 */
	private SelectionListener getSimulationBuildButtonListener() {
		return new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				fIsSimulationBuild = fSimulationBuildButton.getSelection();
				fSimulationBuildBinaryCheckButton.setEnabled(fIsSimulationBuild);
				updateComboState();
				if (fIsSimulationBuild) {
					getSite().addWarningMessage(fSimulationBuildButton, Messages.EnterpriseRequestBuildDialog_SIMULATION_WARNING_MESSAGE);
				} else {
					getSite().removeWarningMessage(fSimulationBuildButton);
				}
			}
		};
	}

	private SelectionListener getSimulationBuildBinaryCheckButtonListener() {
		return new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				fIsSimulationBuildBinaryCheck = fSimulationBuildBinaryCheckButton.getSelection();
			}
		};
	}
	
	/**
	 * Shared by both radio buttons; reading the subset button's state gives the right mode
	 * whichever button fired the event.
	 */
	private SelectionListener getBuildButtonListener() {
		return new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				fIsBuildSubset = fBuildSubsetButton.getSelection();
				updateComboState();
				validateSubset();
				getSite().revalidate();
			}
		};
	}
	
	/**
	 * Opens the subset chooser for this definition. On OK it stores the label and slug, writes
	 * both straight into the definition's subset properties, shows the label and revalidates. Any
	 * exception is printed.
	 */
	private SelectionListener getSubsetButtonListener(){
		return new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				if(e.getSource() == browseSubsetButton){
					try{
					Shell parentShell = browseSubsetButton.getShell();
				    ITeamRepository fRepository = (ITeamRepository)getSite().getBuildDefinition().getOrigin();
					BuildSubsetSelectionDialog dialog = new BuildSubsetSelectionDialog(parentShell, fRepository, getSite().getBuildDefinition(), true, false);
					if (dialog.open() == Dialog.OK) {
						IBuildableSubsetHandle subset = dialog.getSelectedSubset();
						fSubsetResultLabel = subset.getLabel();
						fSubsetResultSlug = BuildableSubsetUtil.getSlug(fSubsetResultLabel, subset.getBuildDefinitionId().getUuidValue());
						getSite().getBuildDefinition().setProperty("team.enterprise.build.ant.buildableSubset", fSubsetResultLabel);
						getSite().getBuildDefinition().setProperty("team.enterprise.build.ant.buildableSubsetSlug", fSubsetResultSlug);
						fPersonalSubsetText.setText(fSubsetResultLabel);
						validateSubset();
						getSite().revalidate();
					}
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
				}
			}
		};
	}

	/**
	 * Keeps the personal, preview and simulation boxes mutually exclusive: checking any one of
	 * them disables the other two. For example, with preview checked, personal and simulation are
	 * disabled, and so is the binary check. The subset browse button is enabled only when the
	 * subset radio is selected, so the radio buttons must already exist.
	 */
	private void updateComboState() {
		boolean isBuildAllSelected = fBuildAllButton.getSelection();
		boolean isPersonalBuild = getSite().isPersonalBuild();
		this.browseSubsetButton.setEnabled(!isBuildAllSelected);
		
		// Skipped until both boxes exist and while either one is disposed, as happens during
		// createSectionContent().
		if ((fPreviewBuildButton != null && fPersonalBuildButton != null) && 
			(!fPreviewBuildButton.isDisposed() && !fPersonalBuildButton.isDisposed()))
		{
			boolean isPreviewBuild = fPreviewBuildButton.getSelection();
			boolean isSimulationBuild = (fSimulationBuildButton != null && !fSimulationBuildButton.isDisposed() && fSimulationBuildButton.getSelection());
			
			fPreviewBuildButton.setEnabled(!isPersonalBuild && !isSimulationBuild);
			// Personal builds cannot be preview builds or simulation builds
			fPersonalBuildButton.setEnabled(!isPreviewBuild && !isSimulationBuild);
			
			// Simulation builds cannot be personal builds or preview builds
			boolean simulationEnabled = !isPersonalBuild && !isPreviewBuild;
			if (fSimulationBuildButton != null && !fSimulationBuildButton.isDisposed())
			{
				fSimulationBuildButton.setEnabled(simulationEnabled);
			}
			
			if (fSimulationBuildBinaryCheckButton != null && !fSimulationBuildBinaryCheckButton.isDisposed())
			{
				// The binary check widgets should be disabled if they are not applicable
				fSimulationBuildBinaryCheckButton.setEnabled(simulationEnabled && isSimulationBuild);
			}
		}
	}
	
	/**
	 * Each text change revalidates the whole dialog through the site.
	 */
	private void updateSubmitState() {
		getSite().revalidate();
	}


	/**
	 * Limits the chooser to repository workspaces and returns null when it yields no selection.
	 */
	protected IWorkspace openWorkspaceChooserDialog(Shell shell, ITeamRepository teamRepository) {
		AbstractPlaceWrapper wrapper = 	WorkspaceAndStreamSelectionDialog.getWorkspaceOrStream(shell, teamRepository, null, WORKSPACES_OR_STREAMS.WORKSPACES, null);
		if (wrapper != null) {
			return wrapper.getWorkspace();
		}
		return null;

	}


	/**
	 * Looks up one definition's value in a preference map stored as a single space-separated
	 * string of '<definition uuid> <value>' pairs. A map with an odd token count is reset to its
	 * default and yields null. On a hit, %20 is turned back into a space and %25 into a percent
	 * sign, reversing storePersonalPropertyValue(); for example, 'my%20dir' is returned as 'my
	 * dir'.
	 */
	private String fetchPersonalPropertyValue(String propertyMapPreferenceKey, String buildDefinitionUUID) {
		IPreferenceStore eeSectionStore = Activator.getDefault().getPreferenceStore();
		
		// Get the build definition to property value property string mapping
		// The new map value is space-delimited '<build definition uuid> <property value>' string
		String propertyMapString = eeSectionStore.getString(propertyMapPreferenceKey);
		HashMap<String,String> propertyMap = new HashMap<String,String>();
		
		if (propertyMapString != null && propertyMapString.length() > 0) {
			StringTokenizer mapTokenizer = new StringTokenizer(propertyMapString, " ", false); //$NON-NLS-1$
			while (mapTokenizer.hasMoreElements()) {
				// Tokenize the build defintion to property value mapping string
				String buildDefToken = mapTokenizer.nextToken();
				if (!mapTokenizer.hasMoreTokens()) {  // Bogus map string, ignore it and reset to default
					eeSectionStore.setToDefault(propertyMapPreferenceKey);
					return null;
				}
				String propertyToken = mapTokenizer.nextToken();
				propertyMap.put(buildDefToken, propertyToken);
			}
		}
		String propertyString = propertyMap.get(buildDefinitionUUID);
		// Decoding %20 before %25 matters: a stored '%2520', which encodes a literal '%20', stays
		// intact in the first step and becomes '%20' in the second, rather than turning into a
		// space.
		if (propertyString != null && propertyString.length() > 0) {
			// decode the encoded spaces and % signs
			propertyString = propertyString.replaceAll("%20", " ").replaceAll("%25", "%"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return propertyString;
	}

	/**
	 * Returns the first failing check as a message, or null when the request may be submitted; the
	 * snapshot message is refreshed first. A rebuild of a definition in simulation mode is always
	 * refused. A personal request then needs, in order: a snapshot when rebuilding, a non-empty
	 * prefix accepted by the definition's validator, a workspace, a load directory and, in subset
	 * mode, a shown subset. Any other request is checked only for its subset.
	 */
	public String validate() {
		validateBuildSnapShot();

		if (getSite().isRebuild() && Boolean.parseBoolean(getSite().getBuildDefinition().getPropertyValue("team.enterprise.build.ant.simulationMode", "false"))) {
			return Messages.EnterpriseRequestBuildDialog_SIMULATION_ERROR_MESSAGE_NO_REBUILDS;
		} else if (fPersonalBuildButton != null && !fPersonalBuildButton.isDisposed() && fPersonalBuildButton.getSelection()) {
			if (getSnapShotValidationMessage() != null && getSite().isRebuild()) {
				return getSnapShotValidationMessage();
			}
			else if (fPersonalDataSetPrefixText.getText().equalsIgnoreCase(""))
			{
				return Messages.EnterpriseRequestBuildDialog_ERROR_NORESOURCEPREFIX;
			}
			// validate the prefix
			String fieldText = fPersonalDataSetPrefixText.getText();
			IStatus status = null;
			IResourcePrefixValidator resourcePrefixValidator = UtilFactory.getInstance().getResourcePrefixValidator(getSite().getBuildDefinition());
			if (resourcePrefixValidator != null) {
				status = resourcePrefixValidator.validate(fieldText);
			}
			if (status != null && !status.isOK()) {
				return status.getMessage();
			}
			if (fPersonalBuildWorkspaceText.getText().equalsIgnoreCase(""))
			{
				return Messages.EnterpriseRequestBuildDialog_ERROR_NOWORKSPACE;
			}
			else if (fUSSDirectoryText.getText().equalsIgnoreCase(""))
			{
				return Messages.EnterpriseRequestBuildDialog_ERROR_NOLOADDIR;
			}			
			else if (fBuildSubsetButton != null && fBuildSubsetButton.getSelection()) {
				// The default combo text, an empty label, or a pending subset error all count as
				// no subset chosen.
				if (fPersonalSubsetText.getText().equalsIgnoreCase(Messages.EnterpriseRequestBuildDialog_COMBO_DEFAULT) || 
						fPersonalSubsetText.getText().equalsIgnoreCase("") || 
						getSubsetValidationMessage() != null){
					return Messages.EnterpriseConfigurationEditorDependency_ERROR_SUBSET_NONE; 
				}
			}
		} else {
			// Non-personal requests recompute the subset message here, so the result reflects the
			// current radio and text.
			validateSubset();
			return getSubsetValidationMessage();
		}
		return null;    
	}

	/**
	 * Records an error only when the subset radio is selected but no subset label is shown;
	 * otherwise clears it.
	 */
	private void validateSubset(){
		if (fBuildSubsetButton != null && fBuildSubsetButton.getSelection() && fPersonalSubsetText.getText().isEmpty()) {
			setSubsetValidationMessage(Messages.EnterpriseConfigurationEditorDependency_ERROR_SUBSET_NONE);
		}
		else {
			setSubsetValidationMessage(null);		
		}
	}
	
	private String getSnapShotValidationMessage() {
		return snapShotValidationMessage;
	}

	private void setSnapShotValidationMessage(String snapShotValidationMessage) {
		this.snapShotValidationMessage = snapShotValidationMessage;
	}

	private String getSubsetValidationMessage() {
		return subsetValidationMessage;
	}

	private void setSubsetValidationMessage(String subsetValidationMessage) {
		this.subsetValidationMessage = subsetValidationMessage;
	}

	/**
	 * Checks for an IBMi build before a ZOS one. A definition that is neither gets null, which
	 * hides the options and makes applyProperties() write nothing.
	 */
	private IBuildConfigurationElement getBuildConfigurationElement() {
		IBuildDefinition buildDef = getSite().getBuildDefinition();
		
		if (IBuildUtility.isIBMiDependencyBuild(buildDef)) {
			return buildDef.getConfigurationElement("com.ibm.team.enterprise.ibmi.build.common.IIBMiDependencyBuildConfigurationElement");
		} 
		else if(IBuildUtility.isZOSDependencyBuild(getSite().getBuildDefinition())) {
			return buildDef.getConfigurationElement("com.ibm.team.enterprise.zos.build.common.IZosDependencyBuildConfigurationElement");	
		} 
		else
		{
			// neither IBMi nor ZOS
			return null;
		}
	}

	/**
	 * Writes the dialog's choices into the definition of the request being submitted. Nothing is
	 * written without a configuration element or for a preview rebuild. Preview, changes-only and
	 * subset properties are always written, simulation properties only when simulation is on. A
	 * rebuild then copies options from the original requests, while a personal request gets its
	 * own properties.
	 */
	@Override
	public void applyProperties(IBuildDefinition buildDefinition) {
		IBuildConfigurationElement element = getBuildConfigurationElement();

		if (element != null && !fIsPreviewRebuild) {
			buildDefinition.setProperty("team.enterprise.build.dependency.previewBuild", Boolean.toString(fIsPreviewBuild));
			
			// simulationMode and its binary check are written only when true, never as false.
			if (fIsSimulationBuild) {
				buildDefinition.setProperty("team.enterprise.build.ant.simulationMode", Boolean.toString(fIsSimulationBuild));
				if (fIsSimulationBuildBinaryCheck) {
					buildDefinition.setProperty("team.enterprise.build.ant.simulationModeBinaryCheck", Boolean.toString(fIsSimulationBuildBinaryCheck));
				}
			}
			
			// A label prefix is added only when the definition has none, so an existing prefix is
			// kept. Preview plus simulation uses the combined prefix, and a trailing space
			// separates the prefix from the rest of the label.
			if (fIsPreviewBuild || fIsSimulationBuild) {
				IBuildProperty buildLabelPrefix = buildDefinition.getProperty("buildLabelPrefix");
				if (buildLabelPrefix == null) {
					String prefixLabel = null;
					if (fIsPreviewBuild && fIsSimulationBuild) {
						prefixLabel = Messages.EnterpriseRequestBuildDialog_PREVIEW_SIMULATION_BUILD_LABEL_PREFIX;
					}
					else if (fIsPreviewBuild) {
						prefixLabel = Messages.EnterpriseRequestBuildDialog_PREVIEW_BUILD_LABEL_PREFIX;
					}
					else if (fIsSimulationBuild) {
						prefixLabel = Messages.EnterpriseRequestBuildDialog_SIMULATION_BUILD_LABEL_PREFIX;
					}
					
					if (prefixLabel != null) {
						buildDefinition.setProperty("buildLabelPrefix", prefixLabel + " ");
					}
				}
			}

			if (fIsPreviewBuild) {
				// Marks the preview property written above as generically editable.
				buildDefinition.getProperty("team.enterprise.build.dependency.previewBuild").setGenericEditAllowed(true);
			}
			buildDefinition.setProperty("team.enterprise.build.ant.buildChangesOnly", Boolean.toString(fIsBuildChangedItems));
			// Outside subset mode, both subset properties are written as empty strings, clearing
			// any earlier subset.
			buildDefinition.setProperty("team.enterprise.build.ant.buildableSubset", fIsBuildSubset ? (fSubsetResultLabel == null ? "" : fSubsetResultLabel) : "");
			buildDefinition.setProperty("team.enterprise.build.ant.buildableSubsetSlug", fIsBuildSubset ? (fSubsetResultSlug == null ? "" : fSubsetResultSlug) : "");

			// Slug property is not generically editable
			buildDefinition.getProperty("team.enterprise.build.ant.buildableSubsetSlug").setGenericEditAllowed(false);

			// Rebuild is tested before personal, so a rebuild never gets personal properties here.
			if (getSite().isRebuild()) {
				applyRebuildProperties();
			} else if (getSite().isPersonalBuild()) {
				setPersonalBuildProperties(buildDefinition);
			}
		}
	}

	/**
	 * Copies the changes-only, subset and subset slug properties of every request behind the
	 * rebuilt result into the current definition, overwriting what applyProperties() just wrote.
	 * With several requests, the last one that has a property wins. A request that cannot be
	 * fetched is printed and skipped.
	 */
	protected void applyRebuildProperties() {
		IBuildResult buildResult = getSite().getBuildResult();
		ITeamRepository teamRepository = (ITeamRepository) buildResult.getOrigin();
		List<IBuildRequestHandle> buildRequestList =  buildResult.getBuildRequests();
		for (IBuildRequestHandle buildRequestHandle : buildRequestList) {
			try {
				IBuildRequest buildRequest = (IBuildRequest)teamRepository.itemManager().fetchCompleteItem(buildRequestHandle, 0, null);
				List<IBuildProperty> requestProperties = buildRequest.getBuildDefinitionInstance().getProperties();
				boolean foundSubset = false;
				boolean foundSlug = false;
				boolean foundChanges = false;
				for (IBuildProperty requestProperty : requestProperties) {
					if (requestProperty.getName().equals("team.enterprise.build.ant.buildChangesOnly")){
						getSite().getBuildDefinition().setProperty("team.enterprise.build.ant.buildChangesOnly",requestProperty.getValue());
						foundChanges = true;
					}
					if (requestProperty.getName().equals("team.enterprise.build.ant.buildableSubset")) {
						getSite().getBuildDefinition().setProperty("team.enterprise.build.ant.buildableSubset",requestProperty.getValue());
						foundSubset = true;
					}
					else if (requestProperty.getName().equals("team.enterprise.build.ant.buildableSubsetSlug")){
						getSite().getBuildDefinition().setProperty("team.enterprise.build.ant.buildableSubsetSlug",requestProperty.getValue());
						getSite().getBuildDefinition().getProperty("team.enterprise.build.ant.buildableSubsetSlug").setGenericEditAllowed(false);
						foundSlug = true;
					}
					// Stops scanning a request's properties once all three have been copied.
					if (foundSlug && foundSubset && foundChanges) {
						break;
					}
				}
			} catch (TeamRepositoryException e) {
				e.printStackTrace();
			}
		}
	}

	@SuppressWarnings("unused")
	private String generateWorkspaceFromBuildResultSnapshot() {
		try
		{
			ITeamRepository repository = (ITeamRepository) getSite().getBuildDefinition().getOrigin();
			ITeamBuildClient client = (ITeamBuildClient) repository.getClientLibrary(ITeamBuildClient.class);

			IBuildResultContribution[] contributions = client.getBuildResultContributions(getSite().getBuildResult(),
					new String[] { "buildSnapshot" }, null); //$NON-NLS-1$
			IBaselineSetHandle buildSnapshotHandle = getSnapshot(contributions);
			if (buildSnapshotHandle == null) {
				Display.getDefault().asyncExec(new Runnable() {
					@Override
					public void run() {
						MessageDialog.openError(null, Messages.RequestStateRebuildDialog_NO_SNAPSHOT_TITLE, Messages.RequestStateRebuildDialog_NO_SNAPSHOT_MSG);
					}
					
				});
				
			} else {
				String workspaceName = "rebuild " + getSite().getBuildResult().getLabel() + " - " + DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(new Date());
				String description = workspaceName;
				IWorkspaceConnection workspace = SCMPlatform.getWorkspaceManager(repository).createWorkspace(repository.loggedInContributor(),
						workspaceName, description, buildSnapshotHandle, null);
				IContributorDeferringScope scope = IReadScope.FACTORY.createContributorDeferringScope();
				// scope the workspace visibility to the project area of the build definition
				IProcessAreaHandle processAreaHandle = getSite().getBuildDefinition().getProcessArea();
				IProcessArea processArea = (IProcessArea)repository.itemManager().fetchPartialItem(processAreaHandle, 0, Arrays.asList(new String[] { "projectArea" }), null);
				scope.setScope(processArea.getProjectArea());
				workspace.setOwnerAndVisibility(repository.loggedInContributor(), scope, null);
				return workspace.getResolvedWorkspace().getItemId().getUuidValue();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Display.getDefault().asyncExec(new Runnable() {
				@Override
				public void run() {
					MessageDialog.openError(null, Messages.RequestStateRebuildDialog_WORKSPACE_ERROR_TITLE, Messages.RequestStateRebuildDialog_WORKSPACE_ERROR_MSG);
				}
				
			});
		}
		return null;
	}

	/**
	 * Fetches the snapshot contribution of the result being rebuilt. No result, or a failed fetch,
	 * leaves a null handle and records the workspace error. A successful fetch leaves the message
	 * to validateBuildSnapShot().
	 */
	private void doValidateBuildSnapShot(IProgressMonitor monitor) {
		ITeamRepository repository = (ITeamRepository) getSite().getBuildDefinition().getOrigin();
		ITeamBuildClient client = (ITeamBuildClient) repository.getClientLibrary(ITeamBuildClient.class);

		IBuildResult BuildResult = getSite().getBuildResult();
		if (BuildResult != null) {
			try{
				IBuildResultContribution[] contributions = client.getBuildResultContributions(
						BuildResult,new String[] { "buildSnapshot" }, monitor); //$NON-NLS-1$
				buildSnapshotHandle = getSnapshot(contributions);
			} catch(Exception e) {
				buildSnapshotHandle = null;
				setSnapShotValidationMessage(Messages.RequestStateRebuildDialog_WORKSPACE_ERROR_MSG);
			}
		} else{
			buildSnapshotHandle = null;
			setSnapShotValidationMessage(Messages.RequestStateRebuildDialog_WORKSPACE_ERROR_MSG);
		}
	}

	/**
	 * Turns the fetched handle into the snapshot message. A handle clears the message; a missing
	 * handle sets the no-snapshot text unless doValidateBuildSnapShot() already recorded an error.
	 */
	private void validateBuildSnapShot(){
		if (buildSnapshotHandle == null) {
			if (getSnapShotValidationMessage() == null ) {
				setSnapShotValidationMessage(Messages.RequestStateRebuildDialog_NO_SNAPSHOT_MSG);
			}
		}else{
			setSnapShotValidationMessage(null);
		}
	}

	/**
	 * Only the first contribution is used; an empty array gives null.
	 */
	private IBaselineSetHandle getSnapshot(IBuildResultContribution[] contributions) {
		if (contributions.length > 0)
			return (IBaselineSetHandle) contributions[0].getExtendedContribution();
		else
			return null;
	}

	/**
	 * Every personal property is set and then marked generically editable.
	 */
	private void setPersonalBuildProperty(IBuildDefinition buildDefinition, String key, String value) {
		buildDefinition.setProperty(key, value);
		buildDefinition.getProperty(key).setGenericEditAllowed(true);
	}

	/**
	 * Fills in the personal-build properties and remembers the user's values in the preference
	 * maps. When a personal workspace is chosen, the definition's own workspace UUID is first
	 * saved as teamWorkspaceUUID and then replaced by the personal one.
	 */
	private void setPersonalBuildProperties(IBuildDefinition buildDefinition) {		
		String buildDefUUID = getSite().getBuildDefinition().getItemId().getUuidValue();
		String workspaceUUID = fPersonalBuildWorkspace != null ? fPersonalBuildWorkspace.getItemId().getUuidValue() : null;

		if (workspaceUUID != null) {
			IBuildProperty prop = buildDefinition.getProperty("team.enterprise.scm.workspaceUUID");
			setPersonalBuildProperty(buildDefinition, "team.enterprise.scm.teamWorkspaceUUID", prop.getValue());
			setPersonalBuildProperty(buildDefinition, "team.enterprise.scm.workspaceUUID", workspaceUUID);
		}
		setPersonalBuildProperty(buildDefinition, "team.enterprise.build.ant.buildChangesOnly", Boolean.toString(fIsBuildChangedItems));
		// The full-load choice is stored both as a property and in its preference map.
		setPersonalBuildProperty(buildDefinition, "team.enterprise.build.ant.fullMinimumLoad", Boolean.toString(fIsFullMinimumLoad));
		storePersonalPropertyValue("team.enterprise.build.ui.performFullLoadMap", buildDefUUID, Boolean.toString(fIsFullMinimumLoad));
		if (IBuildUtility.isIBMiDependencyBuild(buildDefinition)) {
			setPersonalBuildProperty(buildDefinition, "com.ibm.team.enterprise.ibmi.build.AppendLoadObjLibraries", Boolean.toString(fShouldAppendLoadObjLibs));
		}
		IBuildProperty originalDatasetPrefix;
		String originalDatasetPrefixValue;
		originalDatasetPrefix = buildDefinition.getProperty("team.enterprise.scm.resourcePrefix");
		// Outside a rebuild, a non-empty original prefix is saved as the team prefix before the
		// personal prefix replaces it.
		originalDatasetPrefixValue = originalDatasetPrefix != null ? originalDatasetPrefix.getValue() : null;
		/* save requested prefix value as team prefix for later re-request of personal build with full load  */
		if (!getSite().isRebuild() && originalDatasetPrefix != null && !"".equals(originalDatasetPrefixValue)) {
			setPersonalBuildProperty(buildDefinition, "team.enterprise.scm.resourceTeamPrefix", originalDatasetPrefixValue);
		}

		// use value of data set prefix field 
		if (fPersonalDatasetPrefix != null && !fPersonalDatasetPrefix.equals("")) {
			// IBMi prefixes are upper-cased unless they contain a double quote; for example, mylib
			// becomes MYLIB while "mylib" stays as typed. The upper-cased value is also the one
			// remembered.
			if (IBuildUtility.isIBMiDependencyBuild(getSite().getBuildDefinition()) && fPersonalDatasetPrefix.indexOf('"') < 0) {
				fPersonalDatasetPrefix = fPersonalDatasetPrefix.toUpperCase();
					}
			setPersonalBuildProperty(buildDefinition, "team.enterprise.scm.resourcePrefix", fPersonalDatasetPrefix);
			storePersonalPropertyValue("team.enterprise.build.ui.dsPrefix", buildDefUUID, fPersonalDatasetPrefix);
		}

		// A null or empty load directory, like a null or empty prefix, leaves the definition's
		// value and the preference unchanged.
		if (fLoadDirectory != null && !fLoadDirectory.equals("")) {
			setPersonalBuildProperty(buildDefinition, "team.enterprise.scm.fetchDestination", fLoadDirectory);
			storePersonalPropertyValue("team.enterprise.build.ui.loadDir", buildDefUUID, fLoadDirectory);
		}

		// The subset label and slug are remembered even outside subset mode; a null value is not
		// stored.
		setPersonalBuildProperty(buildDefinition, "team.enterprise.build.ant.buildableSubset", fIsBuildSubset ? (fSubsetResultLabel == null ? "" : fSubsetResultLabel) : "");
		setPersonalBuildProperty(buildDefinition, "team.enterprise.build.ant.buildableSubsetSlug", fIsBuildSubset ? (fSubsetResultSlug == null ? "" : fSubsetResultSlug) : "");
		storePersonalPropertyValue(PERSONAL_BUILD_SUBSET_LABEL_KEY, buildDefUUID, fSubsetResultLabel);
		storePersonalPropertyValue(PERSONAL_BUILD_SUBSET_SLUG_KEY, buildDefUUID, fSubsetResultSlug);
	}

	/**
	 * Adds or replaces one definition's value in a space-separated '<uuid> <value>' preference
	 * map; a null value changes nothing. The existing map is parsed and a trailing odd token
	 * dropped. The value has % encoded as %25 and then spaces as %20, so it stays one token, and
	 * the whole map is written back. For example, 'my dir' for definition abc gives the entry 'abc
	 * my%20dir '.
	 */
	private void storePersonalPropertyValue(String propertyMapPreferenceKey, String buildDefUUID, String value) {
		IPreferenceStore eeSectionStore = Activator.getDefault().getPreferenceStore();

		if (value != null) {
			String finalValueString = new String();
			HashMap<String, String> valueMap = new HashMap<String, String>();
			if (eeSectionStore.contains(propertyMapPreferenceKey)) {
				String valueString = eeSectionStore.getString(propertyMapPreferenceKey);
				StringTokenizer mapTokenizer = new StringTokenizer(valueString, " ", false);
				while (mapTokenizer.hasMoreElements()) {
					String buildDefToken = mapTokenizer.nextToken();
					if (mapTokenizer.hasMoreElements()) {  
						String valueToken = mapTokenizer.nextToken();
						valueMap.put(buildDefToken, valueToken);
					}
				}

			}

			// encode spaces and % signs so the value stays a single token
			value = value.replace("%", "%25").replace(" ", "%20");

			valueMap.put(buildDefUUID, value);

			// Entries are rewritten in HashMap order, which is unspecified, and each entry is
			// followed by a space.
			for (String mapkey : valueMap.keySet()) {
				finalValueString = finalValueString.concat(mapkey + " " + valueMap.get(mapkey) + " ");
			}
			// putValue is used for a new key; unlike setValue, it sets the value without notifying
			// preference change listeners.
			if (eeSectionStore.contains(propertyMapPreferenceKey)) {
				eeSectionStore.setValue(propertyMapPreferenceKey, finalValueString);
			} else {
				eeSectionStore.putValue(propertyMapPreferenceKey, finalValueString);
			}
		}

	}

	/**
	 * Switching to another build definition clears the personal flag and the chosen workspace, so
	 * neither carries over to the new definition.
	 */
	public void handlePropertyChanged(String propertyName) {
		if ("buildDefinition".equals(propertyName)) {
			getSite().setProperty("personalBuild", false);
			setPersonalBuildWorkspace(null);
		}
	}

	protected synchronized void setPersonalBuildWorkspace(IWorkspace personalBuildWorkspace) {
		fPersonalBuildWorkspace = personalBuildWorkspace;
	}

	protected boolean grabVertical() {
		return true;
	}

	/**
	 * Asks the process area behind the definition whether the user may run the full-build action
	 * and returns that single answer; any failure is printed and counts as not permitted.
	 */
	@SuppressWarnings("boxing")
	private boolean hasPermission2RequestFullBuild(){
		try
		{
			ITeamRepository repository = (ITeamRepository)getSite().getBuildDefinition().getOrigin();
			IProcessAreaHandle processAreaHandle = getSite().getBuildDefinition().getProcessArea();
			IProcessArea processArea = (IProcessArea)repository.itemManager().fetchCompleteItem(processAreaHandle, 0, null);
			IProcessClientService processService = (IProcessClientService) repository.getClientLibrary(IProcessClientService.class);
			IClientProcess clientProcess = processService.getClientProcess(processArea, null);
			
	    	boolean[] actions = clientProcess.getPermittedActions(processArea,  "com.ibm.team.enterprise.build.ui.requestFullBuildOperation", new String[] {"requestFullBuildAction"}, null);
			return actions[0];
		}catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Same check as above, for the simulation-build action.
	 */
	@SuppressWarnings("boxing")
	private boolean hasPermission2RequestSimulationBuild(){
		try
		{
			ITeamRepository repository = (ITeamRepository)getSite().getBuildDefinition().getOrigin();
			IProcessAreaHandle processAreaHandle = getSite().getBuildDefinition().getProcessArea();
			IProcessArea processArea = (IProcessArea)repository.itemManager().fetchCompleteItem(processAreaHandle, 0, null);
			IProcessClientService processService = (IProcessClientService) repository.getClientLibrary(IProcessClientService.class);
			IClientProcess clientProcess = processService.getClientProcess(processArea, null);
			
	    	boolean[] actions = clientProcess.getPermittedActions(processArea,  "com.ibm.team.enterprise.build.ui.requestSimulationBuildOperation", new String[] {"requestSimulationBuildAction"}, null);
			return actions[0];
		}catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	/**
	 * Asks the repository's process service whether the user holds the "JazzAdmins" permission;
	 * any exception, including a failed cast, gives false.
	 */
	private boolean isUserJazzAdmin(IProgressMonitor monitor)
	{
		boolean result = false;
		try {
			ITeamRepository repository = (ITeamRepository) getSite().getBuildDefinition().getOrigin();
			ProcessClientService processClient = (ProcessClientService) repository.getClientLibrary(IProcessItemService.class);					
			result = processClient.assertPermission("JazzAdmins",monitor);
		}
		catch (Exception e) {
			e.printStackTrace();
			result = false;
		}
		return result;
	}
}
