/*
 * Builds and drives the overview tab of an editor for a team place, which is a repository
 * workspace, a stream or a snapshot, on top of a shared TeamPlaceWorkingCopy. The page lays out a
 * details section, a components table, a flows (collaborations) table, an auto-lock section for
 * streams and a links section for snapshots, and which of these exist depends on the working
 * copy's mode. User actions in buttons, menus, drag and drop and dialogs write into the working
 * copy, sometimes after background repository fetches run through the IOperationRunner and hop
 * back to the UI thread. The working copy notifies changeListener, which refreshes the affected
 * widgets, and updateEnablement recomputes every button's state from the busy flag, the mode and
 * the current selections. Widgets are created in createFormContent before the listener is
 * registered, and dispose unhooks everything and nulls fields so late callbacks find nothing to
 * touch.
 */
package com.ibm.team.filesystem.ui.views;

import com.ibm.team.filesystem.client.FileSystemCore;
import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.internal.ClientRepositoryUtil;
import com.ibm.team.filesystem.client.internal.namespace.ItemNamespace;
import com.ibm.team.filesystem.client.internal.snapshot.BaselineSetId;
import com.ibm.team.filesystem.client.internal.snapshot.NamespaceSetId;
import com.ibm.team.filesystem.client.internal.snapshot.WorkspaceId;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IComponentSyncContext;
import com.ibm.team.filesystem.ui.WORKSPACES_OR_STREAMS;
import com.ibm.team.filesystem.ui.WorkspaceAndStreamSelectionDialog;
import com.ibm.team.filesystem.ui.actions.TanActions;
import com.ibm.team.filesystem.ui.changes.actions.CompareWithSnapshotWizard;
import com.ibm.team.filesystem.ui.editor.FileSystemEditorToolkit;
import com.ibm.team.filesystem.ui.inputs.RepositoryFilesViewInput;
import com.ibm.team.filesystem.ui.queries.KnownTeamRepositoryQuery;
import com.ibm.team.filesystem.ui.wrapper.AbstractPlaceWrapper;
import com.ibm.team.filesystem.ui.wrapper.AbstractWrapper;
import com.ibm.team.filesystem.ui.wrapper.BaselineWrapper;
import com.ibm.team.filesystem.ui.wrapper.ComponentWrapper;
import com.ibm.team.filesystem.ui.wrapper.ContributorWrapper;
import com.ibm.team.filesystem.ui.wrapper.SnapshotWrapper;
import com.ibm.team.filesystem.ui.wrapper.WorkspaceComponentWrapper;
import com.ibm.team.internal.filesystem.ui.ImagePool;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.internal.filesystem.ui.adapters.WrapperUtil;
import com.ibm.team.internal.filesystem.ui.labelproviders.BaselineLabelProvider;
import com.ibm.team.internal.filesystem.ui.picker.ContributorPicker;
import com.ibm.team.internal.filesystem.ui.picker.TeamAreaPicker;
import com.ibm.team.internal.filesystem.ui.picker.VisibilityPicker;
import com.ibm.team.internal.filesystem.ui.util.WorkspaceUtil;
import com.ibm.team.internal.filesystem.ui.views.structuralchanges.ChangesViewConverter;
import com.ibm.team.internal.filesystem.ui.wizards.component.AddComponentWizard;
import com.ibm.team.internal.filesystem.ui.wizards.component.ComponentConfigurationPickerWizard;
import com.ibm.team.internal.filesystem.ui.wizards.component.ComponentConfigurationPickerWizard.ComponentConfigurationPickerResult;
import com.ibm.team.internal.filesystem.ui.wizards.component.ComponentConfigurationPickerWizard.ConfigurationPickerInput;
import com.ibm.team.internal.filesystem.ui.wizards.component.ComponentConfigurationPickerWizard.ConfigurationPickerInput.ConfigurationPickerMode;
import com.ibm.team.jface.StandardControlLabelProvider;
import com.ibm.team.jface.tooltip.TooltipSupport;
import com.ibm.team.jface.util.ConvertingSelectionProvider;
import com.ibm.team.jface.viewerutilities.ContextMenuHelper;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.repository.client.IItemManager;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.rcp.common.IChangeListener;
import com.ibm.team.repository.rcp.ui.internal.menus.ActionExtContributionItem;
import com.ibm.team.repository.rcp.ui.internal.utils.IRunnableWithSelection;
import com.ibm.team.repository.rcp.ui.internal.utils.JFaceUtils;
import com.ibm.team.repository.rcp.ui.internal.utils.SWTUtil;
import com.ibm.team.repository.rcp.ui.internal.viewers.LabelColumn;
import com.ibm.team.repository.rcp.ui.internal.viewers.SimpleComboViewer;
import com.ibm.team.repository.rcp.ui.internal.viewers.SimpleTableViewer;
import com.ibm.team.repository.rcp.ui.openactions.OpenAction;
import com.ibm.team.repository.rcp.ui.operations.IOperationRunner;
import com.ibm.team.repository.rcp.ui.operations.IStatusCollector;
import com.ibm.team.repository.rcp.ui.operations.OperationFailedException;
import com.ibm.team.repository.rcp.ui.operations.RepositoryOperation;
import com.ibm.team.repository.rcp.ui.parts.Parts;
import com.ibm.team.repository.rcp.ui.parts.impl.IPartResult;
import com.ibm.team.repository.rcp.ui.utils.LayoutConstants2;
import com.ibm.team.repository.rcp.ui.utils.UIContext;
import com.ibm.team.repository.rcp.ui.wizards.WizardDialogWithCustomButtons;
import com.ibm.team.scm.client.IReadScopeDescriber;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.client.internal.RepoFetcher;
import com.ibm.team.scm.common.IBaselineSet;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IContributorDeferringScope;
import com.ibm.team.scm.common.dto.IProcessAreaScope;
import com.ibm.team.scm.common.dto.IReadScope;
import com.ibm.team.scm.common.dto.ITeamAreaPrivateScope;
import com.ibm.team.scm.common.internal.util.ItemId;
import com.ibm.team.ui.editor.TeamFormPage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.layout.LayoutConstants;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.IFilter;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.accessibility.ACC;
import org.eclipse.swt.accessibility.AccessibleAdapter;
import org.eclipse.swt.accessibility.AccessibleEvent;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.actions.SelectionProviderAction;
import org.eclipse.ui.actions.TextActionHandler;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.events.IHyperlinkListener;
import org.eclipse.ui.forms.widgets.ExpandableComposite;
import org.eclipse.ui.forms.widgets.FormText;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ImageHyperlink;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.forms.widgets.Section;

/**
 * Form page for one TeamPlaceWorkingCopy; many fields stay null depending on the mode, so every
 * method that touches an optional widget checks it first or runs only in the matching mode.
 */
public class TeamPlaceOverviewPage extends TeamFormPage {

	/**
	 * Minimum width in pixels given to both tables and to the owner hyperlink, so they stay usable
	 * when the form is narrow.
	 */
	private final static int MIN_TABLE_WIDTH = 100;
	private final static int MIN_TABLE_HEIGHT = -1;

	/**
	 * Page identifier passed to the form editor when the page is registered in the constructor.
	 */
	public final static String PAGE_ID = "com.ibm.team.filesystem.ide.ui.TeamPlacePart.overview"; //$NON-NLS-1$

	/**
	 * Shared model of the team place being edited; set to null in dispose, which is why
	 * asynchronous callbacks test it before use.
	 */
	private TeamPlaceWorkingCopy workingCopy;
	private IOperationRunner runner;

	private SimpleComboViewer repositoryViewer;

	/**
	 * Creation and modification date fields are created only for snapshots, in createInfoSection,
	 * and stay null otherwise.
	 */
	private Text creationDateLabel;
	private Text modificationDateLabel;
	/**
	 * Shows the owner for workspaces and streams and the creator for snapshots.
	 */
	private OwnerControl ownerControl;
	/**
	 * The visibility label exists only for workspaces; streams use visibilityCombo instead, and
	 * updateVisibility picks the branch by which one is non-null.
	 */
	private Label visibilityControl;
	private Button browseVisibilityButton;
	private Button browseButton;
	private Text descriptionText;
	private SimpleTableViewer<ComponentEntry> componentsViewer;
	private ComponentsLabelProvider componentsLabelProvider;
	/**
	 * True while the components table has keyboard focus; the rename action is enabled only when
	 * this is set and a single editable component is selected.
	 */
	private boolean componentsHasFocus;
	/**
	 * Composite that shows either a plain "none" label or a decorated hyperlink for the owner,
	 * switching between them by visibility and by GridData.exclude so the hidden one takes no
	 * space.
	 */
	private class OwnerControl extends Composite {
		private Label missingLabel;
		private StandardControlLabelProvider labelProvider;
		
		public OwnerControl(FileSystemEditorToolkit toolkit, Composite parent, String id) {
			super(parent, SWT.NONE);
			GridLayoutFactory.fillDefaults()
				.applyTo(this);
			missingLabel = new Label(this, SWT.NONE);
			missingLabel.setText(Messages.TeamPlaceOverviewPage_ownerNone);
			GridDataFactory.fillDefaults()
				.align(SWT.FILL, SWT.CENTER)
				.grab(true, true)
				.applyTo(missingLabel);
			// The hyperlink id is the site id plus the id passed in, "owner" or "creator", so each
			// use gets its own identifier.
			labelProvider = toolkit.createDecoratedImageHyperlink(this, getSite(), getSite().getId() + "." + id); //$NON-NLS-1$
			GridDataFactory.fillDefaults()
				.minSize(MIN_TABLE_WIDTH, 0)
				.align(SWT.FILL, SWT.CENTER)
				.grab(true, true)
				.applyTo(labelProvider.getControl());
		}
		
		/**
		 * Updates the hyperlink to show the given owner and swaps which child is visible; a null
		 * owner shows the "none" label instead.
		 */
		public void setOwner(IAuditable owner) {
			labelProvider.setTextAware(true);
			labelProvider.setElement(owner);
			final Control labelControl = labelProvider.getControl();
			if (labelControl instanceof ImageHyperlink) {
				// The hyperlink text is read after setElement so the accessible name wraps the
				// owner's displayed name in the creator label message.
				final String ownerText = ((ImageHyperlink)labelControl).getText();
				labelProvider.getControl().getAccessible().addAccessibleListener(new AccessibleAdapter() {
					@Override
					public void getName(AccessibleEvent e) {
						e.result = NLS.bind(Messages.TeamPlaceOverviewPage_creatorAccessibleLabel, ownerText);
					}
				});
			}
			// Team area owners are shown with text awareness turned off after the element has been
			// set.
			if (owner instanceof ITeamArea) {
				labelProvider.setTextAware(false);
			}
			boolean hasOwner = owner != null;
			Control missingControl = missingLabel;
			Control ownerLabelControl = labelProvider.getControl();
			missingControl.setVisible(!hasOwner);
			ownerLabelControl.setVisible(hasOwner);
			((GridData)missingControl.getLayoutData()).exclude = hasOwner;
			((GridData)ownerLabelControl.getLayoutData()).exclude = !hasOwner;
			layout();
		}
		
		/**
		 * Only the hyperlink is enabled or disabled; the state is changed only when it differs
		 * from the current one.
		 */
		@Override
		public void setEnabled(boolean enabled) {
			if(enabled!=labelProvider.getControl().getEnabled())
				labelProvider.getControl().setEnabled(enabled);
		}
	}

	/**
	 * Shared by both tables' selection providers so any selection change reruns updateEnablement;
	 * removed from both in dispose.
	 */
	private ISelectionChangedListener updateEnablementListener = new ISelectionChangedListener() {
		public void selectionChanged(SelectionChangedEvent event) {
			updateEnablement();
		}
	};

	private Button newComponentButton;
	private Button replaceComponentButton;
	private Button loadOnSaveButton;
	private Button addComponentButton;
	private Button removeComponentsButton;
	private Action renameComponentAction;
	private Button showComponentInRepositoryFilesViewButton;
	private SimpleTableViewer<CollaborationEntry> collaborationsViewer;
	private Button addCollaborationButton;
	private Button removeCollaborationButton;
	private Button setDefaultCollaborationButton;
	private Button setCurrentCollaborationButton;
	private Button editCollaborationButton;
	private CollaborationsLabelProvider collaborationsLabelProvider;
	private OpenCollaborationAction openCollaborationAction;
	private Text autoLockText;

	/**
	 * Listens to the working copy and refreshes just the widget tied to the changed property,
	 * after first recomputing enablement for every change.
	 */
	private IChangeListener changeListener = new IChangeListener() {
		public void changed(Object source, Object property) {
			updateEnablement();
			// When the busy state ends, component labels and, for snapshots, the creator and dates
			// are refreshed, since a finished operation may have changed them.
			if (property == "busy") { //$NON-NLS-1$
				if (!workingCopy.isBusy()) {
					updateComponentLabels();
					if (workingCopy.isSnapshot()) {
						updateSnapshotDetails();
					}
				}
			} else if (property == TeamPlaceWorkingCopy.PROPERTY.OWNER) {
				updateOwner();
			} else if (property == TeamPlaceWorkingCopy.PROPERTY.SNAPSHOT_CREATOR) {
				updateSnapshotDetails();
			} else if (property == TeamPlaceWorkingCopy.PROPERTY.DESCRIPTION) {
				updateDescription();
			} else if (property == TeamPlaceWorkingCopy.PROPERTY.AUTO_LOCK_PATTERNS) {
				updateAutoLockPatterns();
			} else if (property == TeamPlaceWorkingCopy.PROPERTY.VISIBILITY) {
				updateVisibility();
			}
		}
	};
	private LabelColumn collaborationsLabelColumn;
	private Comparator collaborationsComparator;
	private LabelColumn componentsLabelColumn;
	private Comparator componentsComparator;
	private ISelectionChangedListener selectionChangedListener;
	private TextActionHandler textActionHandler;
	private IRunnableWithSelection collaborationsDoubleClickHandler;

	/**
	 * Context menu action that opens each selected non-deleted flow target in its own team place
	 * editor.
	 */
	private class OpenCollaborationAction extends SelectionProviderAction {
		public OpenCollaborationAction() {
			super(collaborationsViewer.getSelectionProvider(), Messages.TeamPlaceOverviewPage_flowsOpen);
		}

		@Override
		public void run() {
			IStructuredSelection sel = getStructuredSelection();
			// Deleted entries in a multi-selection are skipped rather than stopping the loop.
			for (Iterator i = sel.iterator(); i.hasNext();) {
				CollaborationEntry entry = (CollaborationEntry)i.next();
				if (!entry.isDeleted()) {
					TeamPlacePart2.open(getSite().getPage(), TeamPlaceEditorInput.newForEdit(entry.getCollaboration()));
				}
			}
		}

		/**
		 * Enablement looks only at the first selected element, so a selection whose first entry is
		 * deleted disables the action even if later ones are not.
		 */
		public void selectionChanged(IStructuredSelection selection) {
			boolean enabled = false;
			Object obj = selection.getFirstElement();
			if (obj != null && obj instanceof CollaborationEntry) {
				CollaborationEntry entry = (CollaborationEntry)obj;
				if (!entry.isDeleted()) {
					enabled = true;
				}
			}
			setEnabled(enabled);
		}
	}

	private Combo visibilityCombo;
	private IProcessArea[] visibilityOptions;

	/**
	 * Keeps the working copy and runner for later; no widgets exist until createFormContent runs.
	 */
	public TeamPlaceOverviewPage(FormEditor editor, TeamPlaceWorkingCopy workingCopy, IOperationRunner runner) {
		super(editor, PAGE_ID, Messages.TeamPlaceOverviewPage_pageTitle);
		this.workingCopy = workingCopy;
		this.runner = runner;
	}

	private IOperationRunner getOperationRunner() {
		return runner;
	}

	/**
	 * Maps table entries to the wrapper objects that contributed menu actions expect: a workspace
	 * component wrapper when there is a workspace connection and a component, otherwise the
	 * entry's source baseline. If any entry has neither, the whole selection becomes empty, so no
	 * action runs on a partial set; elements that are not ComponentEntry are dropped.
	 */
	private IStructuredSelection convertComponentSelectionForContextMenus(IStructuredSelection viewerSelection) {
		List<AbstractWrapper> wrappers = new ArrayList<AbstractWrapper>();
		for (Iterator i = viewerSelection.iterator(); i.hasNext();) {
			Object next = i.next();
			if (next instanceof ComponentEntry) {
				ComponentEntry entry = (ComponentEntry)next;
				AbstractWrapper wrapper;
				if (workingCopy.getWorkspaceConnection() != null && entry.getComponent() != null) {
					wrapper = WorkspaceComponentWrapper.newWrapper(workingCopy.getWorkspaceConnection(), entry.getComponent().getComponent());
				} else {
					if (entry.getSourceBaseline() != null) {
						wrapper = entry.getSourceBaseline();
					} else {
						return StructuredSelection.EMPTY;
					}
				}
				wrappers.add(wrapper);
			}
		}
		return new StructuredSelection(wrappers);
	}

	/**
	 * Builds the stream-only auto-lock section with a two-row text box bound to the working copy's
	 * auto-lock patterns.
	 */
	private Control createAutoLockSection(Composite parent) {
		FormToolkit toolkit = getManagedForm().getToolkit();	
		Section section = createSection(toolkit, parent, Section.TITLE_BAR | Section.DESCRIPTION, Messages.TeamPlaceOverviewPage_autoLockTitle);
		// The section description comes from the mode's type and is left unset when it returns
		// null.
		String autoLockDescription = workingCopy.getMode().getType().getAutLockDescription();
		if (autoLockDescription != null)
			section.setDescription(autoLockDescription);

		Composite composite= toolkit.createComposite(section, SWT.NONE);
		section.setClient(composite);
		GridLayoutFactory.fillDefaults().numColumns(1)
			.applyTo(composite);
		
		autoLockText = toolkit.createText(composite, "", SWT.V_SCROLL | SWT.MULTI | SWT.WRAP | SWT.BORDER); //$NON-NLS-1$
		// Caps the pattern text at 32 KiB, the same limit the description field gets for
		// workspaces and streams.
		autoLockText.setTextLimit(32*1024);
		autoLockText.setEnabled(true);
		int autoLockHeight = calcTextHeight(autoLockText, 2);
		GridDataFactory.fillDefaults()
			.grab(true, false)
			.hint(1, autoLockHeight)
			.span(1, 1)
			.applyTo(autoLockText);
		// Fills the box before the modify listener is added, so loading the initial value does not
		// write back to the working copy.
		updateAutoLockPatterns();
		
		autoLockText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				// The change listener is detached around the write so a resulting auto-lock change
				// event does not call updateAutoLockPatterns and reset the text while the user is
				// typing in it.
				workingCopy.removeListener(changeListener);
				workingCopy.setAutoLockPatterns(autoLockText.getText());
				workingCopy.addListener(changeListener);
			}
		});

		return section;		
	}
	
	/**
	 * Builds the flows section: a two-column grid with the table on the left spanning five rows
	 * and five push buttons stacked on the right.
	 */
	private Control createCollaborationsSection(Composite parent) {
		FormToolkit toolkit = getManagedForm().getToolkit();
		Section section = createSection(toolkit, parent, Section.TITLE_BAR | Section.DESCRIPTION, Messages.TeamPlaceOverviewPage_flowsTitle);
		section.setDescription(workingCopy.getMode().getType().getCollaborationDescription());

		Composite composite= toolkit.createComposite(section, SWT.NONE);
		section.setClient(composite);
		GridLayoutFactory.fillDefaults().numColumns(2)
			.applyTo(composite);

		Table table = toolkit.createTable(composite, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
		GridDataFactory.fillDefaults()
			.grab(true, true)
			.span(1, 5)
			.hint(1, 1)
			.minSize(MIN_TABLE_WIDTH, SWT.DEFAULT)
			.applyTo(table);
		table.setHeaderVisible(false);
		table.setLinesVisible(false);

		// Delete in the table removes the selected flows, the same as the Remove button.
		table.addKeyListener(new KeyAdapter() {
		public void keyPressed(KeyEvent e) {
			if (e.keyCode == SWT.DEL) {
				doRemoveCollaborations();
			}
		}});

		collaborationsViewer = new SimpleTableViewer(table, null, null);
		collaborationsLabelProvider = new CollaborationsLabelProvider(workingCopy);
		// Sorts flows by name without regard to case, for example "alpha" before "Beta".
		collaborationsComparator = new Comparator() {
			public int compare(Object o1, Object o2) {
				CollaborationEntry e1 = (CollaborationEntry)o1;
				CollaborationEntry e2 = (CollaborationEntry)o2;
				return e1.getName().compareToIgnoreCase(e2.getName());
			}
		};
		collaborationsLabelColumn = new LabelColumn(collaborationsViewer, "", SWT.DEFAULT, collaborationsLabelProvider) //$NON-NLS-1$
				.setComparator(collaborationsComparator);
		collaborationsViewer.getSelectionProvider().addSelectionChangedListener(updateEnablementListener);

		MenuManager menuMgr = new MenuManager();
		openCollaborationAction = new OpenCollaborationAction();
		menuMgr.add(openCollaborationAction);
		table.setMenu(menuMgr.createContextMenu(table));
		// Double click reuses the Open action so it follows the same rule of skipping deleted
		// entries.
		collaborationsDoubleClickHandler = new IRunnableWithSelection() {
			public void run(Object selectedObject, Shell targetShell) {
				openCollaborationAction.run();
			}
		};
		collaborationsViewer.setDoubleClickHandler(collaborationsDoubleClickHandler);

		addCollaborationButton = createPushButton(composite, Messages.TeamPlaceOverviewPage_flowsAdd,
			new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					doAddCollaboration();
				}
			}
		);
		removeCollaborationButton = createPushButton(composite, Messages.TeamPlaceOverviewPage_flowsRemove,
			new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					doRemoveCollaborations();
				}
			}
		);
		editCollaborationButton = createPushButton(composite, Messages.TeamPlaceOverviewPage_flowsEdit,
			new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// Edit, Set Default and Set Current act on the first selected entry;
					// updateEnablement enables them only when exactly one non-deleted flow is
					// selected.
					doEditCollaboration((CollaborationEntry)collaborationsViewer.getSelection().getFirstElement());
				}
			}
		);
		setDefaultCollaborationButton = createPushButton(composite, Messages.TeamPlaceOverviewPage_flowsSetDefault,
			new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					doSetDefaultCollaboration((CollaborationEntry)collaborationsViewer.getSelection().getFirstElement());
				}
			}
		);
		setCurrentCollaborationButton = createPushButton(composite, Messages.TeamPlaceOverviewPage_flowsSetCurrent,
			new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					doSetCurrentCollaboration((CollaborationEntry)collaborationsViewer.getSelection().getFirstElement());
				}
			}
		);
				
		return section;
	}

	/**
	 * Builds the components section: table, context menu, double click, drag and drop, and, unless
	 * the place is a snapshot, the editing buttons and rename action.
	 */
	private Control createComponentsSection(Composite parent) {
		FormToolkit toolkit = getManagedForm().getToolkit();
		Section section = createSection(toolkit, parent, Section.TITLE_BAR | Section.DESCRIPTION, Messages.TeamPlaceOverviewPage_componentsTitle);
		String componentDescription = workingCopy.getMode().getType().getComponentDescription();
		if (componentDescription != null)
			section.setDescription(componentDescription);

		// Snapshots are read-only here, so the new, add, remove, replace and rename controls below
		// are created only when this is false.
		boolean isSnapshot = workingCopy.isSnapshot();

		Composite composite= toolkit.createComposite(section, SWT.NONE);
		section.setClient(composite);
		GridLayoutFactory.fillDefaults().numColumns(2)
			.applyTo(composite);

		Table table = toolkit.createTable(composite, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
		table.addKeyListener(new KeyAdapter() {
		public void keyPressed(KeyEvent e) {
			if (e.keyCode == SWT.DEL) {
				doRemoveComponents();
			}
		}});
		// The table spans seven rows so the button column beside it can stack all its buttons and
		// the load-on-save checkbox.
		GridDataFactory.fillDefaults()
			.grab(true, true)
			.span(1, 7)
			.hint(1, 1)
			.minSize(MIN_TABLE_WIDTH, SWT.DEFAULT)
			.applyTo(table);

		componentsViewer = new SimpleTableViewer(table, null, null);
		componentsLabelProvider  = new ComponentsLabelProvider(componentsViewer, getOperationRunner(), workingCopy);
		componentsComparator = new Comparator() {
			public int compare(Object o1, Object o2) {
				return ((ComponentEntry)o1).getName().compareToIgnoreCase(((ComponentEntry)o2).getName());
			}
		};
		componentsLabelColumn = new LabelColumn(componentsViewer, "", SWT.DEFAULT, componentsLabelProvider) //$NON-NLS-1$
				.setComparator(componentsComparator);
		// Installs the selection criteria for the component the working copy asks to have
		// selected, before any input is set.
		setComponentSelection(workingCopy.getComponentToSelectHandle());
		componentsViewer.getSelectionProvider().addSelectionChangedListener(updateEnablementListener);

		MenuManager menuMgr = new MenuManager();
		ContextMenuHelper.buildStandardContextMenuGroups(menuMgr);
		ContextMenuHelper.addNewSubmenu(menuMgr, false);
		// Context menu contributions see converted wrappers instead of raw ComponentEntry objects,
		// so shared actions can work on them.
		ConvertingSelectionProvider sp = new ConvertingSelectionProvider(componentsViewer.getSelectionProvider()) {
			@Override
			protected ISelection convertFrom(ISelection viewerSelection) {
				return convertComponentSelectionForContextMenus((IStructuredSelection)viewerSelection);
			}
		};
		// Adds contributed actions to the menu, and the same converting provider is registered so
		// extensions see wrappers too.
		TanActions.addTanActions(null, menuMgr, getSite(), sp, new String[] { "jazz.open" }); //$NON-NLS-1$
		getSite().registerContextMenu(getClass().getName() + ".components", menuMgr, sp); //$NON-NLS-1$
		final Menu menu = menuMgr.createContextMenu(table);
		table.setMenu(menu);

		// Ensure that the "open" menu item is shown in the menu as the default one.
		menu.addMenuListener(new MenuAdapter() {

			// Scans the items each time the menu opens, because contributed items are created when
			// the menu is shown, and marks the first one with id "jazz.open" as the default item.
			public void menuShown(MenuEvent e) {
				MenuItem[] items = menu.getItems();
				for(int i=0; i<items.length; i++) {
					MenuItem item = items[i];
					if(item.getData() instanceof ActionExtContributionItem){
						ActionExtContributionItem tanItem = (ActionExtContributionItem)item.getData();
						if("jazz.open".equals(tanItem.getId())){ //$NON-NLS-1$
							menu.setDefaultItem(items[i]);
							return;
						}
					}	
				}
			}
		});
		
		// Double click converts the entry the same way as the context menu, but when no wrapper
		// can be made it passes the entry itself on to the open action.
		componentsViewer.setDoubleClickHandler(new OpenAction(getSite().getPage()) {
		@Override
			public void run(Object selection, Shell targetShell) {
				Object convertedSelection = selection;
				if (selection instanceof ComponentEntry) {
					ComponentEntry entry = (ComponentEntry)selection;
					if (workingCopy.getWorkspaceConnection() != null && entry.getComponent() != null) {
						convertedSelection = WorkspaceComponentWrapper.newWrapper(workingCopy.getWorkspaceConnection(), entry.getComponent().getComponent());
					} else if (entry.getSourceBaseline() != null) {
						convertedSelection = entry.getSourceBaseline();
					}
				}
				super.run(convertedSelection, targetShell);
			}
		});

		componentsViewer.addDropSupport(DND.DROP_DEFAULT | DND.DROP_LINK | DND.DROP_MOVE | DND.DROP_COPY, new Transfer[] { LocalSelectionTransfer.getTransfer() }, new DropTargetAdapter() {
		@Override
			public void dragOver(DropTargetEvent event) {
				event.detail = DND.DROP_NONE;

				if (!LocalSelectionTransfer.getTransfer().isSupportedType(event.currentDataType)) {
					return;
				}

				ISelection selection = LocalSelectionTransfer.getTransfer().getSelection();
				if (!(selection instanceof IStructuredSelection)) return;

				if ((workingCopy.isWorkspace() || workingCopy.isStream()) && workingCopy.getWorkspaceConnection() != null) {
					// Valid if every element is a component from a different workspace
					IStructuredSelection ss = (IStructuredSelection)selection;
					if (ss.size() > 0) {
						IWorkspace workspace = workingCopy.getWorkspaceConnection().getResolvedWorkspace();
						boolean allValid = true;
						for (Object element : ss.toArray()) {
							if (element instanceof WorkspaceComponentWrapper) {
								WorkspaceComponentWrapper wrapper = (WorkspaceComponentWrapper)element;
								if (workspace.sameItemId(wrapper.getWorkspace())) {
									allValid = false;
									break;
								}
							} else if (element instanceof IComponentSyncContext) {
								IComponentSyncContext componentSyncContext = (IComponentSyncContext)element;
								IWorkspaceConnection wc = componentSyncContext.getOutgoingTeamPlace();
								IComponent component = componentSyncContext.getComponent();
								// A sync context is valid only with an outgoing team place that is
								// not this workspace and a non-null component.
								if (wc == null || (wc.getResolvedWorkspace().sameItemId(workspace)) || component == null) {
									allValid = false;
									break;
								}
							} else {
								allValid = false;
								break;
							}
						}
						if (allValid) event.detail = DND.DROP_COPY;
						return;
					}
				}

			}
			
			@Override
			public void drop(DropTargetEvent event) {
				if (!LocalSelectionTransfer.getTransfer().isSupportedType(event.currentDataType)) {
					return;
				}

				ISelection selection = LocalSelectionTransfer.getTransfer().getSelection();
				if (!(selection instanceof IStructuredSelection)) return;
				IStructuredSelection ss = (IStructuredSelection)selection;
				if (ss.size() > 0) {
					Map<UUID, WorkspaceComponentWrapper> components = new HashMap<UUID, WorkspaceComponentWrapper>(ss.size());
					Map<UUID, WorkspaceComponentWrapper> componentsWithSubcomponents = new HashMap<UUID, WorkspaceComponentWrapper>(ss.size());
					for (Object element : ss.toArray()) {
						if (element instanceof WorkspaceComponentWrapper) {
							WorkspaceComponentWrapper component = (WorkspaceComponentWrapper)element;
							components.put(component.getComponent().getItemId(), component);
							// Only workspace component wrappers whose hierarchy node has children
							// count as having subcomponents; components from sync contexts are
							// never asked about.
							if (component.getHierarchyData() != null && !component.getHierarchyData().getHierarchyNode().getChildren().isEmpty()) {
								componentsWithSubcomponents.put(component.getComponent().getItemId(), component);
							}
						} else if (element instanceof IComponentSyncContext) {
							IComponentSyncContext componentSyncContext = (IComponentSyncContext)element;
							IWorkspaceConnection wc = componentSyncContext.getOutgoingTeamPlace();
							IComponent component = componentSyncContext.getComponent();
							if (wc != null && component != null) {
								components.put(component.getItemId(), WorkspaceComponentWrapper.newWrapper(wc, component));
							}
						}
					}
					if (!components.isEmpty()) {
						boolean addHierarchy = false;
						if (!componentsWithSubcomponents.isEmpty()) {
							String dialogTitle = Messages.TeamPlaceOverviewPage_addSubcomponentsDialogTitle;
							String dialogMessage;
							// One parent component gets a message naming it; several get a generic
							// message.
							if (componentsWithSubcomponents.size() == 1) {
								WorkspaceComponentWrapper wrapper = componentsWithSubcomponents.values().iterator().next();
								dialogMessage = NLS.bind(Messages.TeamPlaceOverviewPage_addSubcomponentsDialogMessageSingle, wrapper.getComponent().getName());
							} else {
								dialogMessage = Messages.TeamPlaceOverviewPage_addSubcomponentsDialogMessageMulti;
							}
							int returnCode = JFaceUtils.showMessageButtonsBlocking(
								dialogTitle,
								dialogMessage,
								new String[] {
									Messages.TeamPlaceOverviewPage_YesButtonLabel,
									Messages.TeamPlaceOverviewPage_NoButtonLabel,
									Messages.TeamPlaceOverviewPage_CancelButtonLabel
								},
								3,
								0,
								null
							);
							// Yes adds the hierarchy and No adds only the dropped components;
							// Cancel at index 2, or SWT.DEFAULT when the dialog is closed another
							// way, aborts the drop without changes.
							switch (returnCode) {
							case SWT.DEFAULT:
								return;
							case 0:
								addHierarchy = true;
								break;
							case 1:
								addHierarchy = false;
								break;
							case 2:
								return;
							}
						}
						
						// The list is copied out of the map values before being handed to the
						// working copy.
						workingCopy.addComponentsFromWorkspace(new ArrayList<WorkspaceComponentWrapper>(components.values()), addHierarchy, true, true);
						updateEnablement();
					}
				}
			}
		});

		if (!isSnapshot) {
			newComponentButton = createPushButton(composite, Messages.TeamPlaceOverviewPage_componentsNew,
				new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						doNewComponent();
					}
				}
			);
			addComponentButton = createPushButton(composite, Messages.TeamPlaceOverviewPage_componentsAdd,
				new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						doAddComponent();
					}
				}
			);
			removeComponentsButton = createPushButton(composite, Messages.TeamPlaceOverviewPage_componentsRemove,
				new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						doRemoveComponents();
					}
				}
			);
			
			// Rename is a global action handler rather than a button, so it responds to the
			// workbench rename command; it starts disabled until updateEnablement decides
			// otherwise.
			renameComponentAction = new Action() {
				@Override
				public void runWithEvent(Event event) {
					List<ComponentEntry> selection = getComponentSelection();
					if (!selection.isEmpty()) {
						doRenameComponent(selection.get(0));
					}
				}
			};
	
			renameComponentAction.setEnabled(false);
			getEditorSite().getActionBars().setGlobalActionHandler(ActionFactory.RENAME.getId(), renameComponentAction);
			
			// Tracks focus so the global rename command only applies to this table while it is
			// focused.
			table.addFocusListener(new FocusListener() {

				public void focusGained(FocusEvent e) {
					componentsHasFocus = true;
					updateEnablement();
				}

				public void focusLost(FocusEvent e) {
					componentsHasFocus = false;
					updateEnablement();
				}});
			
			replaceComponentButton = createPushButton(composite, Messages.TeamPlaceOverviewPage_componentsReplaceWith,
				new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						// Replace works on the first selected component; updateEnablement enables
						// it only for a single selection with a backing component item.
						List<ComponentEntry> selection = getComponentSelection();
						if (!selection.isEmpty()) {
							doReplaceComponent(selection.get(0));
						}
					}
				}
			);
		}

		showComponentInRepositoryFilesViewButton = createPushButton(composite, Messages.TeamPlaceOverviewPage_componentsShowInRFV,
			new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// Opens the Repository Files view on all distinct namespaces of the selection,
					// taking the repository from the first one; nothing happens when no selected
					// entry has a namespace.
					Set<ItemNamespace> namespaces = getSelectedNamespaces();
					if (!namespaces.isEmpty()) {
						NamespaceSetId snapshotId = NamespaceSetId.create(namespaces.iterator().next().getRepository(), namespaces);
						RepositoryFilesViewInput input = new RepositoryFilesViewInput(snapshotId);
						Parts.openView(getEditorSite().getPage(), input, "com.ibm.team.filesystem.history.FileSystemView"); //$NON-NLS-1$
					}
				}
			}
		);

		// Load on save is offered only for workspaces; streams and snapshots get no checkbox,
		// leaving loadOnSaveButton null.
		if (!isSnapshot && !workingCopy.isStream()) {
			loadOnSaveButton = toolkit.createButton(composite, Messages.TeamPlaceOverviewPage_componentsLoadOnSave, SWT.CHECK);
			loadOnSaveButton.addSelectionListener(new SelectionAdapter() {
			@Override
				public void widgetSelected(SelectionEvent e) {
					workingCopy.setLoadOnSave(loadOnSaveButton.getSelection());
				}});
			GridDataFactory.fillDefaults()
				.grab(true, false)
				.span(2, 1)
				.applyTo(loadOnSaveButton);
		}		

		return section;
	}

	/**
	 * Returns the set of non-null namespaces of the selected components, so duplicates collapse;
	 * an empty selection gives an immutable empty set.
	 */
	private Set<ItemNamespace> getSelectedNamespaces() {
		List<ComponentEntry> selection = getComponentSelection();
		if (!selection.isEmpty()) {
			Set<ItemNamespace> namespaces = new HashSet<ItemNamespace>();
			for (ComponentEntry entry : selection) {
				ItemNamespace namespace = entry.getNamespace();
				if (namespace != null) {
					namespaces.add(namespace);
				}
			}
			return namespaces;
		}
		return Collections.emptySet();
	}

	/**
	 * Iterates the selection in the components viewer and returns all of the components
	 * that are selected.
	 * @return the selection
	 * @see #doRemoveComponents()
	 */
	public List<ComponentEntry> getComponentSelection() {
		// Any element that is not a ComponentEntry is skipped, so the list may be shorter than the
		// selection.
		IStructuredSelection selection = (IStructuredSelection)componentsViewer.getSelection();
		List<ComponentEntry> components = new ArrayList<ComponentEntry>(selection.size());
		for (Iterator elements = selection.iterator(); elements.hasNext();) {
			Object o = elements.next();
			if (o instanceof ComponentEntry) components.add((ComponentEntry)o);
		}
		return components;
	}

	/**
	 * Sets the criteria used by the components viewer to select the given component
	 * @param componentToSelectHandle the component to be selected, or <code>null</code> to clear the criteria
	 * @see #getComponentSelection()
	 */
	private void setComponentSelection(final IComponentHandle componentToSelectHandle) {
		// The filter matches entries by component item id; entries without a component never
		// match.
		if (componentToSelectHandle == null) {
			componentsViewer.setSelectionCriteria(null);
		} else {
			componentsViewer.setSelectionCriteria(new IFilter() {
				public boolean select(Object toTest) {
					if (toTest instanceof ComponentEntry) {
						ComponentEntry entry = (ComponentEntry)toTest;
						if (entry.getComponent() != null) {
							return entry.getComponent().getComponent().sameItemId(componentToSelectHandle);
						}
					}
					return false;
				}});
		}
	}

	@Override
	protected void createFormContent(IManagedForm managedForm) {

		// The body is a two-column grid; sections spanning two columns take the full width.
		ScrolledForm form = managedForm.getForm();
		Composite body = form.getBody();
		GridLayoutFactory.fillDefaults()
			.numColumns(2)
			.extendedMargins(LayoutConstants2.getFormBodyMargins())
			.spacing(LayoutConstants2.getFormBodySpacing())
			.applyTo(body);

		Control infoSection = createInfoSection(body);
		// For a snapshot the details take one column so the links section can sit beside them;
		// otherwise they span both columns.
		int infoSpan = workingCopy.isSnapshot() ? 1 : 2;
		GridDataFactory.fillDefaults()
			.grab(true, false).span(infoSpan, 1)
			.applyTo(infoSection);

		if (workingCopy.isSnapshot()) {
			Control linksSection = createLinksSection(body);
			GridDataFactory.fillDefaults()
				.grab(true, false)
				.applyTo(linksSection);
		}
	
		Control componentsSection = createComponentsSection(body);

		GridDataFactory.fillDefaults()
			.grab(true, true).span(2, 1)
			.applyTo(componentsSection);

		// Snapshots get no flows section, leaving collaborationsViewer and its buttons null.
		if (!workingCopy.isSnapshot()) {
			Control collabSection = createCollaborationsSection(body);
			GridDataFactory.fillDefaults()
				.grab(true, false).indent(0, 0).span(2, 1)
				.applyTo(collabSection);
		}
		
		if (workingCopy.isStream()) {
			Control autoLockSection = createAutoLockSection(body);
			GridDataFactory.fillDefaults()
				.grab(true, true).span(2, 1)
				.applyTo(autoLockSection);
		}

		
		// Sets the table input after all sections exist, then selects the first element of the
		// working copy's component collection if there is one.
		componentsViewer.setInput(workingCopy.getComponents());
		Object[] components = workingCopy.getComponents().toArray();
		if (components.length > 0) {
			componentsViewer.getSelectionProvider().setSelection(new StructuredSelection(components[0]));
		}

		if (collaborationsViewer != null) {
			collaborationsViewer.setInput(workingCopy.getCollaborations());
		}
		new TooltipSupport(componentsViewer.getTable(), true, true);

		// The listener is registered only now, after every widget is built, and updateEnablement
		// then sets the initial state of all controls.
		workingCopy.addListener(changeListener);
		updateEnablement();
	}


	/**
	 * Builds the details grid of label, value and optional button per row; workspaces and streams
	 * get repository, owner and visibility rows, snapshots get creator and dates, and all modes
	 * get the description.
	 */
	private Section createInfoSection(Composite parent) {

		FileSystemEditorToolkit toolkit = (FileSystemEditorToolkit)getManagedForm().getToolkit();

		Section infoSection = createSection(toolkit, parent, Section.TITLE_BAR, Messages.TeamPlaceOverviewPage_detailsTitle);

		Composite infoComposite = toolkit.createComposite(infoSection);
		infoSection.setClient(infoComposite);
		GridLayoutFactory.fillDefaults().numColumns(3)
			.spacing(LayoutConstants.getSpacing())
			.applyTo(infoComposite);

		if (workingCopy.isWorkspace() || workingCopy.isStream()) {
			toolkit.createLabel(infoComposite, Messages.TeamPlaceOverviewPage_repositoryLabel);
			repositoryViewer = new SimpleComboViewer(infoComposite);
			repositoryViewer.sortByLabel();
			// Lists the known team repositories sorted by label; the selection listener is added
			// before the working copy's repository is selected.
			repositoryViewer.setInput(new KnownTeamRepositoryQuery());
			selectionChangedListener = new ISelectionChangedListener() {
				public void selectionChanged(SelectionChangedEvent event) {
					IStructuredSelection sel = (IStructuredSelection)event.getSelection();
					if (!sel.isEmpty()) {
						updateSelectedRepository((ITeamRepository)sel.getFirstElement());
					}
				}
			};
			repositoryViewer.getSelectionProvider().addSelectionChangedListener(selectionChangedListener);
			repositoryViewer.setSelectedElement(workingCopy.getRepository());
			GridDataFactory.fillDefaults()
				.grab(true, false)
				.span(2, 1)
				.hint(350, SWT.DEFAULT)
				.applyTo(repositoryViewer.getControl());

			toolkit.createLabel(infoComposite, Messages.TeamPlaceOverviewPage_ownerLabel);
			ownerControl = new OwnerControl(toolkit, infoComposite, "owner"); //$NON-NLS-1$
			GridDataFactory.fillDefaults()
				.grab(true, false)
				.applyTo(ownerControl);
	
			// The owner is a contributor for workspaces and a process area for streams, so the
			// Browse button chooses which picker to open.
			browseButton = createPushButton(infoComposite, Messages.TeamPlaceOverviewPage_ownerBrowse,
				new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						if (workingCopy.isWorkspace()) {
							doBrowseContributor();
						} else {
							doBrowseProcessArea();
						}
					}
				}
			);			
			
			toolkit.createLabel(infoComposite, Messages.TeamPlaceOverviewPage_VISIBILITY_LABEL);
			if(workingCopy.isWorkspace()){
				visibilityControl = toolkit.createLabel(infoComposite,"",SWT.WRAP); //$NON-NLS-1$
				GridDataFactory.defaultsFor(visibilityControl)
					.align(SWT.BEGINNING, SWT.CENTER).hint(SWT.DEFAULT, SWT.DEFAULT)
					.applyTo(visibilityControl);
				
				browseVisibilityButton = createPushButton(infoComposite, Messages.TeamPlaceOverviewPage_VISIBILITY_CHANGE_BUTTON,
						new SelectionAdapter() {
							@Override
							public void widgetSelected(SelectionEvent e) {
								if (workingCopy.isWorkspace()) {
									doBrowseVisibility();
								}
							}
						}
					);
				GridDataFactory.defaultsFor(browseVisibilityButton)
					.align(SWT.BEGINNING, SWT.CENTER)
					.applyTo(browseVisibilityButton);
				
			}
			else if(workingCopy.isStream()) {
				// Streams choose visibility from a read-only combo whose entries come from
				// visibilityOptions, filled by updateVisibility.
				visibilityCombo = new Combo(infoComposite,SWT.DROP_DOWN | SWT.READ_ONLY);
				GridDataFactory.fillDefaults().hint(200,SWT.DEFAULT).span(2,1).applyTo(visibilityCombo);
				visibilityCombo.addSelectionListener(new SelectionListener() {
					public void widgetSelected(SelectionEvent e) {
						if(workingCopy.isStream()) {
							// The selected index points into visibilityOptions, which setInput
							// used to build the combo items in the same order; a project area maps
							// to a process area scope, a team area to a team area private scope,
							// anything else to a null scope.
							int i = visibilityCombo.getSelectionIndex();
							IProcessArea processArea = visibilityOptions[i];
							IReadScope readScope = null;
							if(processArea instanceof IProjectArea) {
								IProcessAreaScope paScope = IReadScope.FACTORY.createProcessAreaScope();
								readScope = paScope;
							} else if(processArea instanceof ITeamArea) {
								ITeamAreaPrivateScope privateScope = IReadScope.FACTORY.createTeamAreaPrivateScope();
								readScope = privateScope;
							}
							workingCopy.setReadScope(readScope);
						}
					}
					public void widgetDefaultSelected(SelectionEvent e) {
						widgetSelected(e);
					}
				});
			}

			// Filled now because the working copy listener is not yet registered and would not
			// fire for the initial values.
			updateOwner();
			updateVisibility();

			
		} else {
			if (workingCopy.isSnapshot()) {
				toolkit.createLabel(infoComposite, Messages.TeamPlaceOverviewPage_creatorLabel);
				ownerControl = new OwnerControl(toolkit, infoComposite, "creator"); //$NON-NLS-1$
				GridDataFactory.defaultsFor(ownerControl)
					// no button for now
					.grab(true, false).span(2, 1)
					.applyTo(ownerControl);

				toolkit.createLabel(infoComposite, Messages.TeamPlaceOverviewPage_createdLabel);
				creationDateLabel = new Text(infoComposite, SWT.READ_ONLY);
				GridDataFactory.defaultsFor(creationDateLabel)
					.grab(true, false).span(2, 1)
					.applyTo(creationDateLabel);

				toolkit.createLabel(infoComposite, Messages.TeamPlaceOverviewPage_ModifiedOn);
				modificationDateLabel = new Text(infoComposite, SWT.READ_ONLY);
				GridDataFactory.defaultsFor(modificationDateLabel)
				.grab(true, false).span(2, 1)
				.applyTo(modificationDateLabel);
				
				updateSnapshotDetails();
			}
		}

		Label textLabel = toolkit.createLabel(infoComposite, Messages.TeamPlaceOverviewPage_descriptionLabel);
		GridDataFactory.swtDefaults()
			.align(SWT.BEGINNING, SWT.BEGINNING)
			.applyTo(textLabel);

		// The description is three text rows tall, spans the value and button columns, and is
		// limited to 32 KiB only for workspaces and streams.
		descriptionText = toolkit.createText(infoComposite, "", SWT.V_SCROLL | SWT.MULTI | SWT.WRAP | SWT.BORDER); //$NON-NLS-1$
		if (workingCopy.isWorkspace() || workingCopy.isStream()) {
			descriptionText.setTextLimit(32*1024);
		}
		int descriptionHeight = calcTextHeight(descriptionText, 3);
		GridDataFactory.fillDefaults()
			.grab(true, true)
			.hint(1, descriptionHeight)
			.span(2, 1)
			.applyTo(descriptionText);
		updateDescription();
		descriptionText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				// Detaches the change listener around the write so a description change event does
				// not call updateDescription and reset the text being typed.
				workingCopy.removeListener(changeListener);
				workingCopy.setDescription(descriptionText.getText());
				workingCopy.addListener(changeListener);
			}
		});

		return infoSection;
	}

	/**
	 * Returns the pixel height for numRows lines of the control's font plus the border and scroll
	 * bar trim; with a 15-pixel font and 3 rows the client height is 45, and computeTrim adds the
	 * trim around it.
	 */
	private int calcTextHeight(Text text, int numRows) {
		GC gc = new GC(text);
		FontMetrics fm = gc.getFontMetrics();
		// Only the font metrics are needed, so the GC is disposed right after reading them.
		gc.dispose();
		int h = fm.getHeight() * numRows;
		Rectangle r = text.computeTrim(0, 0, 250, h);
		return r.height;
	}

	/**
	 * Builds the snapshot-only links section: a FormText list of four hyperlinks with icons,
	 * dispatched by their href values.
	 */
	private Section createLinksSection(Composite parent) {
		FormToolkit toolkit = getManagedForm().getToolkit();
		Section section = createSection(toolkit, parent, ExpandableComposite.TITLE_BAR, Messages.TeamPlaceOverviewPage_linksTitle);
		Composite composite = toolkit.createComposite(section);
		section.setClient(composite);
		GridLayoutFactory.fillDefaults()
			.spacing(LayoutConstants.getSpacing())
			.applyTo(composite);

		// Images are created through a resource manager owned by the composite, so they are
		// released together with it.
		ResourceManager resourceManager = new LocalResourceManager(JFaceResources.getResources(), composite);

		FormText formText = toolkit.createFormText(composite, true);
		formText.setImage("workspace", resourceManager.createImage(ImagePool.CREATE_WORKSPACE)); //$NON-NLS-1$
		formText.setImage("stream", resourceManager.createImage(ImagePool.CREATE_STREAM)); //$NON-NLS-1$
		formText.setImage("compare", resourceManager.createImage(ImagePool.CHANGES_VIEW_ICON)); //$NON-NLS-1$

		// Each list item names its icon by the key registered above and its action by the href the
		// hyperlink listener compares against; the message text is inserted between the tags.
		String content = 
				"<form>" + //$NON-NLS-1$
				"<li style=\"image\" value=\"workspace\"><a href=\"newWorkspace\">" + Messages.TeamPlaceOverviewPage_createNewRepositoryWorkspace + "</a></li>" + //$NON-NLS-2$ //$NON-NLS-3$
				"<li style=\"image\" value=\"stream\"><a href=\"newStream\">" + Messages.TeamPlaceOverviewPage_createNewStream + "</a></li>" + //$NON-NLS-2$ //$NON-NLS-3$
				"<li style=\"image\" value=\"compare\"><a href=\"compareWithSnapshot\">" + Messages.TeamPlaceOverviewPage_compareWithSnapshot + "</a></li>" + //$NON-NLS-2$ //$NON-NLS-3$
				"<li style=\"image\" value=\"compare\"><a href=\"compareWithWorkspace\">" + Messages.TeamPlaceOverviewPage_compareWithOr + "</a></li>" + //$NON-NLS-2$ //$NON-NLS-3$
				"</form>"; //$NON-NLS-1$
		formText.setText(content, /* isHtml */ true, false);
		formText.getAccessible().addAccessibleListener(new AccessibleAdapter() {
			@Override
			public void getName(AccessibleEvent e) {
				// Only the FormText control itself gets an accessible name; child links keep their
				// own.
				if (e.childID == ACC.CHILDID_SELF) {
					e.result = Messages.TeamPlaceOverviewPage_createNewRepositoryWorkspace;
				}
			}
		});
		formText.addHyperlinkListener(new IHyperlinkListener() {
			public void linkActivated(HyperlinkEvent e) {
				Object href = e.getHref();
				if ("newWorkspace".equals(href)) { //$NON-NLS-1$
					doNewWorkspace();
				} else if ("newStream".equals(href)) { //$NON-NLS-1$
					doNewStream();
				} else if ("compareWithSnapshot".equals(href)) { //$NON-NLS-1$
					doCompareSnapshotWithSnapshot();
				} else if ("compareWithWorkspace".equals(href)) { //$NON-NLS-1$
					doCompareSnapshotWithWorkspaceOrStream();
				}
			}
			// Hovering a link shows its label on the status line, and leaving clears it.
			public void linkEntered(HyperlinkEvent e) {
				IStatusLineManager mgr = getEditor().getEditorSite().getActionBars().getStatusLineManager();
				mgr.setMessage(e.getLabel());
			}
			public void linkExited(HyperlinkEvent e) {
				IStatusLineManager mgr = getEditor().getEditorSite().getActionBars().getStatusLineManager();
				mgr.setMessage(null);
			}
		});

		return section;
	}

	private void doCompareSnapshotWithSnapshot() {
		CompareWithSnapshotWizard.open(getSite().getShell(), getSite().getPage(), workingCopy.getOriginalSnapshot());
	}

	/**
	 * Lets the user pick a workspace from the snapshot's repository and opens a comparison of the
	 * snapshot with it; cancelling the picker does nothing.
	 */
	private void doCompareSnapshotWithWorkspaceOrStream() {
		IBaselineSet snapshot = workingCopy.getOriginalSnapshot();
		ITeamRepository repo = ClientRepositoryUtil.getRepository(snapshot);
		AbstractPlaceWrapper workspace = WorkspaceAndStreamSelectionDialog.getWorkspaceOrStream(getSite().getShell(), repo, null, null, WORKSPACES_OR_STREAMS.WORKSPACES, true, null, null, false);
		if (workspace != null) {
			ChangesViewConverter.compare(
				getSite().getPage(),
				BaselineSetId.create(workingCopy.getRepository(), snapshot),
				WorkspaceId.create(workspace.getRepository(), workspace.getWorkspace()));
		}
	}

	/**
	 * Creates a push button with the listener attached and a width hint equal to the larger of its
	 * preferred width and the minimum button width; a preferred 60 pixels against a 75-pixel
	 * minimum gives 75.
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
	 * Creates a section with the given style combined with an extra style bit and sets its title.
	 */
	private Section createSection(FormToolkit toolkit, Composite parent, int style, String title) {
		Section section = toolkit.createSection(parent, style | 0x2000);
		section.setText(title);
		return section;
	}

	/**
	 * Detaches every listener added to the working copy, viewers and action bars, disposes the
	 * label columns and the open action, and nulls fields so pending background callbacks see a
	 * null working copy.
	 */
	@Override
	public void dispose() {
		workingCopy.removeListener(changeListener);
		workingCopy = null;
		changeListener = null;
		collaborationsDoubleClickHandler = null;
		// The flows viewer exists only outside snapshots, so it is checked; the components viewer
		// always exists.
		if (collaborationsViewer != null) {
			
			collaborationsViewer.setDoubleClickHandler(null);
			ISelectionProvider selectionProvider = collaborationsViewer.getSelectionProvider();
			if (selectionProvider != null) {
				selectionProvider.removeSelectionChangedListener(updateEnablementListener);
			}
		}
		ISelectionProvider selectionProvider = componentsViewer.getSelectionProvider();
		if (selectionProvider != null) {
			selectionProvider.removeSelectionChangedListener(updateEnablementListener);
		}
		updateEnablementListener = null;
		
		if (collaborationsLabelColumn != null) {
			collaborationsLabelColumn.setComparator(null);
			collaborationsLabelColumn.dispose();
			collaborationsLabelColumn = null;
		}
		collaborationsComparator = null;
		
		componentsLabelColumn.setComparator(null);
		componentsComparator = null;
		componentsLabelColumn.dispose();
		componentsLabelColumn = null;
		
		if (repositoryViewer != null) {
		    selectionProvider = repositoryViewer.getSelectionProvider();
			if (selectionProvider != null) {
				selectionProvider.removeSelectionChangedListener(selectionChangedListener);
			}
		}
		selectionChangedListener = null;

		textActionHandler.setDeleteAction(null);

		// The global rename handler is cleared only if it is still this page's action, so a
		// handler installed later by another page is kept.
		if (getEditorSite().getActionBars().getGlobalActionHandler(ActionFactory.RENAME.getId()) == renameComponentAction) {
			getEditorSite().getActionBars().setGlobalActionHandler(ActionFactory.RENAME.getId(), null);
		}
		renameComponentAction = null;

		collaborationsLabelProvider = null;
		componentsLabelProvider = null;
		if (openCollaborationAction != null) {
			openCollaborationAction.dispose();
		}
		openCollaborationAction = null;
		ownerControl = null;
		runner = null;
		
		initialize(null);
		super.dispose();
	}

	/**
	 * Lets the user pick a stream to add as a flow target, hiding streams already in the list and
	 * this place's own workspace, then selects the new entry.
	 */
	private void doAddCollaboration() {
		List<IWorkspaceHandle> toIgnore = new ArrayList<IWorkspaceHandle>();
		for (CollaborationEntry entry : workingCopy.getCollaborations().toCollection()) {
			toIgnore.add(entry.getHandle());
		}
		if (workingCopy.getWorkspaceWrapper() != null) {
			toIgnore.add(workingCopy.getWorkspaceWrapper().getWorkspace());
		}
		ITeamRepository repo = workingCopy.getRepository();
		AbstractPlaceWrapper pw = WorkspaceAndStreamSelectionDialog.getWorkspaceOrStream(getSite().getShell(), repo, null, null, WORKSPACES_OR_STREAMS.STREAMS, true, null, toIgnore, false);
		if (pw == null) return;
		CollaborationEntry entry = workingCopy.addCollaboration(pw);
		collaborationsViewer.getSelectionProvider().setSelection(new StructuredSelection(entry));
	}

	/**
	 * Opens the add component wizard; each callback method adds components from a baseline,
	 * snapshot or workspace and reruns updateEnablement, and this place's own workspace is
	 * excluded from the choices.
	 */
	private void doAddComponent() {
		AddComponentWizard.ICallback callback = new AddComponentWizard.ICallback() {
			public void addComponentFromBaseline(BaselineWrapper toAdd, boolean addWithHierarchy) {
				workingCopy.addComponentsFromBaselines(Collections.singletonList(toAdd), addWithHierarchy, true, true);
				updateEnablement();
			}
			public void addComponentsFromSnapshot(SnapshotWrapper toAdd) {
				workingCopy.addComponentsFromSnapshot(toAdd.getSnapshot(), true, true);
				updateEnablement();
			}
			public void addComponentsFromWorkspace(List<WorkspaceComponentWrapper> toAdd, boolean addWithHierarchy) {
				workingCopy.addComponentsFromWorkspace(toAdd, addWithHierarchy, true, true);
				updateEnablement();
			}
		};			
		IWorkspaceHandle toIgnore = workingCopy.getWorkspaceWrapper() == null ? null : workingCopy.getWorkspaceWrapper().getWorkspace();
		AddComponentWizard wizard = new AddComponentWizard(
				workingCopy.getRepository(),
				toIgnore,
				callback);
		WizardDialogWithCustomButtons dialog = new WizardDialogWithCustomButtons(
				getSite().getShell(),
				wizard,
				wizard.needsProgressMonitor(),
				true);
		dialog.open();
	}

	private void doBrowseProcessArea() {
		ITeamRepository repo = workingCopy.getRepository();
		IProcessArea result = TeamAreaPicker.selectProcessArea(getSite().getShell(), repo, false, true);
		if (result != null) {
			doSetOwner(result);
		}
	}
	
	/**
	 * Picks a contributor, then fetches the full contributor item on the operation runner and
	 * applies it as owner back on the UI thread.
	 */
	private void doBrowseContributor() {
		ITeamRepository repo = workingCopy.getRepository();
		try {
			// The picker throws OperationCanceledException when dismissed, which skips the fetch
			// through the catch below.
			ItemId<IContributor> contributor = ContributorPicker.pickContributor(
					UIContext.createShellContext(getSite().getShell()),
					Messages.TeamPlaceOverviewPage_selectUser,
					Messages.TeamPlaceOverviewPage_selectUserMsg,
					repo,
					Collections.emptyList());
	
			final Display display = Display.getCurrent();
			final Control browseControl = browseButton;
	
			getOperationRunner().enqueue(
				Messages.TeamPlaceOverviewPage_fetchingContributor,
				new RepositoryOperation() {
					// Progress is split into 100 units with 50 given to the fetch; the UI update
					// is run on the captured display and tied to the Browse button.
					public void repositoryRun(IProgressMonitor monitor, IStatusCollector problems) throws TeamRepositoryException {
						SubMonitor progress = SubMonitor.convert(monitor, 100);
						final IContributor theContributor = (IContributor)RepoFetcher.fetchCurrent(repo, contributor, progress.newChild(50));
						SWTUtil.greedyExec(display, browseControl, new Runnable() {
							public void run() {
								doSetOwner(theContributor);
							}
						});
					}
				});
		} catch (OperationCanceledException e) {
			// user dismissed the dialog - ignore
		}
	}
		
	/**
	 * Labels are refreshed only when the dialog ends with OK.
	 */
	private void doEditCollaboration(CollaborationEntry entry) {
		EditCollaborationDialog dialog = new EditCollaborationDialog(getSite().getShell(), workingCopy, entry, getOperationRunner());
		if (dialog.open() == Window.OK) {
			collaborationsLabelProvider.updateAll();
		}
	}

	/**
	 * Opens the visibility picker seeded with the current read scope and stores the chosen scope
	 * only on OK.
	 */
	private void doBrowseVisibility() {
		VisibilityPicker picker = new VisibilityPicker(getSite(), workingCopy.getRepository(),
				workingCopy.getReadScope(), false, Messages.TeamPlaceOverviewPage_VisibilityPickerDialogDescription);
		if(picker.open() == Window.OK) {
			workingCopy.setReadScope(picker.getReadScope());
		}
	}

	/**
	 * Asks for a name checked by the component name validator, adds a component with that name and
	 * selects it; cancelling adds nothing.
	 */
	private void doNewComponent() {
		InputDialog dialog = new InputDialog(getSite().getShell(),
				Messages.TeamPlaceOverviewPage_componentsNewTitle,
				Messages.TeamPlaceOverviewPage_componentsNewMsg,
				"", //$NON-NLS-1$
				WorkspaceUtil.getComponentNameValidator());
		if (dialog.open() != Window.OK) return;
		String name = dialog.getValue();
		ComponentEntry component = workingCopy.addComponent(name);
		componentsViewer.getSelectionProvider().setSelection(new StructuredSelection(component));
	}

	/**
	 * Opens a new workspace editor based on this snapshot, owned by the logged-in contributor and
	 * with a private read scope.
	 */
	private void doNewWorkspace() {
		IBaselineSet snapshot = workingCopy.getOriginalSnapshot();
		ITeamRepository repo = workingCopy.getRepository();
		ContributorWrapper contributor = new ContributorWrapper(repo.loggedInContributor());
		TeamPlacePart2.open(getSite().getPage(), TeamPlaceEditorInput.newWorkspace()
				.setOwner(contributor)
				.setRepository(repo)
				.setOriginalSnapshot(snapshot)
				.setReadScope(IReadScope.FACTORY.createPrivateScope()));
	}

	/**
	 * Opens a new stream editor based on this snapshot; no owner or read scope is set here.
	 */
	private void doNewStream() {
		IBaselineSet snapshot = workingCopy.getOriginalSnapshot();
		ITeamRepository repo = workingCopy.getRepository();
		TeamPlacePart2.open(getSite().getPage(), TeamPlaceEditorInput.newStream()
				.setRepository(repo)
				.setOriginalSnapshot(snapshot));
	}

	/**
	 * Removes the selected flows and then selects the row that takes the place of the lowest
	 * removed one. With five rows and rows 1 and 3 selected, newIndex starts at 5 - 2 - 1 = 2,
	 * drops to 1, and row 1 is selected afterwards; with rows 3 and 4 selected it stays 2, the
	 * last remaining row.
	 */
	private void doRemoveCollaborations() {
		List<CollaborationEntry> collaborations = getCollaborationSelection();
		if (collaborations.size() <= 0) return;
		Table table = collaborationsViewer.getTable();
		int[] selectionIndices = table.getSelectionIndices();
		if (selectionIndices.length <= 0) return;
		int newIndex = table.getItemCount() - selectionIndices.length - 1;
		// select the lowest removed index afterwards, capped to the remaining items
		for(int i=0; i<selectionIndices.length; i++) {
			if(selectionIndices[i]<newIndex)
				newIndex=selectionIndices[i];
		}
		workingCopy.removeCollaborations(collaborations);
		// Labels are refreshed before reading table items, because the remaining rows are what the
		// new selection index is taken from.
		collaborationsLabelProvider.updateAll();
		
		if (newIndex > -1 && newIndex <= table.getItemCount()) {
			Object data = table.getItem(newIndex).getData();
			StructuredSelection selection = new StructuredSelection(data);
			collaborationsViewer.getSelectionProvider().setSelection(selection);
		}		
	}

	/**
	 * Returns the raw flows selection as a list of entries.
	 */
	private List<CollaborationEntry> getCollaborationSelection() {
		return ((IStructuredSelection)collaborationsViewer.getSelection()).toList();
	}		

	/**
	 * Removes the selected components with the same rule as flow removal for choosing the row
	 * selected afterwards.
	 */
	private void doRemoveComponents() {

		List<ComponentEntry> components = getComponentSelection();
		if (components.isEmpty()) return;
		Table table = componentsViewer.getTable();
		int[] selectionIndices = table.getSelectionIndices();
		if (selectionIndices.length <= 0) return;
		int newIndex = table.getItemCount() - selectionIndices.length - 1;
		// select the lowest removed index afterwards, capped to the remaining items
		for(int i=0; i<selectionIndices.length; i++) {
			if(selectionIndices[i]<newIndex)
				newIndex=selectionIndices[i];
		}
		workingCopy.removeComponents(components);
		if (newIndex > -1 && newIndex <= table.getItemCount()) {
			Object data = table.getItem(newIndex).getData();
			StructuredSelection selection = new StructuredSelection(data);
			componentsViewer.getSelectionProvider().setSelection(selection); 
		}		
	}

	/**
	 * Opens a name dialog seeded with the current name, stores the new name in the working copy
	 * and refreshes the component labels.
	 */
	private void doRenameComponent(ComponentEntry entry) {
		InputDialog dialog = new InputDialog(getSite().getShell(),
				Messages.TeamPlaceOverviewPage_componentsRenameTitle,
				Messages.TeamPlaceOverviewPage_componentsRenameMsg,
				entry.getName(),
				WorkspaceUtil.getComponentNameValidator());
		if (dialog.open() != Window.OK) return;
		String name = dialog.getValue();
		workingCopy.setComponentName(entry, name);
		updateComponentLabels();
	}
	
	/**
	 * Opens the configuration picker to choose a replacement for a component with a backing
	 * component; the choice is turned into a wrapper in the background and applied on the UI
	 * thread.
	 */
	private void doReplaceComponent(final ComponentEntry toReplace) {
		ComponentWrapper backingComponent = toReplace.getBackingComponent();
		if (backingComponent != null) {
			IPartResult<ComponentConfigurationPickerResult> callback = new IPartResult<ComponentConfigurationPickerResult>() {
				public void setResult(final ComponentConfigurationPickerResult result) {
					// A null result means the wizard produced no choice, so nothing is queued.
					if (result == null) return;
					final Display display = Display.getCurrent();
					getOperationRunner().enqueue(
							Messages.TeamPlaceOverviewPage_replacingComponent,
							new RepositoryOperation() {
						@SuppressWarnings("synthetic-access")
						public void repositoryRun(IProgressMonitor monitor, IStatusCollector problems) throws TeamRepositoryException, FileSystemException, OperationFailedException {
							SubMonitor progress = SubMonitor.convert(monitor, 100);
							try {
								// Resolving the chosen namespace into a wrapper may contact the
								// repository, so it runs in the operation and gets 20 of the 100
								// progress units.
								final Object wrapper = WrapperUtil.createWrapperFromNamespace(result.getItemNamespace(), progress.newChild(20));
								SWTUtil.greedyExec(display, new Runnable() {
									@SuppressWarnings("synthetic-access")
									public void run() {
										// The page may have been disposed while the operation ran;
										// then the working copy is null and the result is dropped.
										if (workingCopy != null) {
											// Baselines and workspace components use different
											// replace methods; any other wrapper type is ignored.
											if (wrapper instanceof BaselineWrapper) {
												BaselineWrapper replacement = (BaselineWrapper)wrapper;
												workingCopy.replaceComponentFromBaseline(toReplace, result.isReplaceWithHierarchy(), replacement);
											} else if (wrapper instanceof WorkspaceComponentWrapper) {
												WorkspaceComponentWrapper replacement = (WorkspaceComponentWrapper)wrapper;
												workingCopy.replaceComponentFromWorkspace(toReplace, result.isReplaceWithHierarchy(), replacement);
											}
										}
									}
								});
							} finally {
								progress.done();
							}
						}
					});
				}
			};
			
			// The picker is told whether hierarchical components are enabled for the repository
			// and may also look in the current flow target when it is not deleted.
			boolean hierarchyAware = FileSystemCore.getComponentHierarchyManager().isHierarchicalComponentsEnabled(workingCopy.getRepository());
			IWorkspaceHandle sourceWorkspace = workingCopy.getWorkspaceWrapper() == null ? null : workingCopy.getWorkspaceWrapper().getWorkspace();
			CollaborationEntry collab = workingCopy.getCurrentCollaboration();
			IWorkspaceHandle additionalScope = collab != null && !collab.isDeleted() ? collab.getHandle() : null;
			ComponentConfigurationPickerWizard wizard = new ComponentConfigurationPickerWizard(
					new ConfigurationPickerInput(
							ConfigurationPickerMode.REPLACE_COMPONENT,
							hierarchyAware),
					backingComponent,
					sourceWorkspace,
					additionalScope,
					true,
					false,
					callback);
			wizard.setDescription(Messages.TeamPlaceOverviewPage_ReplaceComponentDescription);
			wizard.setWindowTitle(Messages.TeamPlaceOverviewPage_ReplaceComponentTitle);
			WizardDialogWithCustomButtons dialog = new WizardDialogWithCustomButtons(
					getSite().getShell(),
					wizard,
					wizard.needsProgressMonitor(),
					true);
			dialog.open();
		}
	}

	private void doSetDefaultCollaboration(CollaborationEntry entry) {
		workingCopy.setDefaultCollaboration(entry);
		collaborationsLabelProvider.updateAll();
	}
	
	private void doSetCurrentCollaboration(CollaborationEntry entry) {
		workingCopy.setCurrentCollaboration(entry);
		collaborationsLabelProvider.updateAll();
	}
	
	/**
	 * Stores the new owner; a team area owner also triggers an asynchronous fetch of its project
	 * area, and for streams any non-null owner resets visibility to a process area scope.
	 */
	private void doSetOwner(final IAuditable owner) {
		if (workingCopy != null) {
			workingCopy.setOwner(owner);
			if(owner!=null) {
				if(owner instanceof ITeamArea) {
					doSetParentOwner((ITeamArea)owner);
				}
				if(workingCopy.isStream()) {
					workingCopy.setReadScope(IReadScope.FACTORY.createProcessAreaScope());
				}
			}
		}
	}
	
	/**
	 * Fetches the team area's full project area on the operation runner and stores it as parent
	 * owner on the UI thread, so the stream visibility combo can offer both areas.
	 */
	private void doSetParentOwner(final ITeamArea owner) {
		final Display display = Display.getCurrent();
		getOperationRunner().enqueue(
			Messages.TeamPlaceOverviewPage_replacingComponent,
			new RepositoryOperation() {
				@SuppressWarnings("synthetic-access")
				public void repositoryRun(IProgressMonitor monitor, IStatusCollector problems) throws TeamRepositoryException, FileSystemException, OperationFailedException {
					// The working copy is checked both here and in the UI runnable, since dispose
					// may null it before or after the fetch.
					if (workingCopy != null && owner!=null) {
						final IAuditable fetchedProjectArea;
						IProjectAreaHandle projectArea = owner.getProjectArea();
						IItemManager itemManager = workingCopy.getRepository().itemManager();
						fetchedProjectArea = (IAuditable) itemManager.fetchCompleteItem(projectArea, IItemManager.DEFAULT, monitor);
						SWTUtil.greedyExec(display, new Runnable() {
						@SuppressWarnings("synthetic-access")
						public void run() {
							if (workingCopy != null) {
								workingCopy.setParentOwner(fetchedProjectArea);
							}
						}
							
						});
					}
				}
			}
		);
	}
		
	/**
	 * Shows the snapshot creator or the current owner. For a stream owned by a team area it starts
	 * the parent fetch and enables the visibility combo; a project area owner disables the combo
	 * because it offers only that one area.
	 */
	private void updateOwner() {
		if (ownerControl != null) {
			if (workingCopy.isSnapshot()) {
				ownerControl.setOwner(workingCopy.getSnapshotCreator());
			} else {
				IAuditable owner = workingCopy.getOwner();
				ownerControl.setOwner(owner);
				if(workingCopy.isStream()) {
					if (owner instanceof ITeamArea) {
						doSetParentOwner((ITeamArea)owner);
						visibilityCombo.setEnabled(true);
					} else if(owner instanceof IProjectArea) {
						visibilityCombo.setEnabled(false);
					}
					
				}
			}
		}
	}
	
	/**
	 * Workspaces show the read scope's short description, with the process area name in brackets
	 * when the scope defers to one; a null scope leaves the label unchanged.
	 */
	private void updateVisibility() {	
		if (visibilityControl != null && !visibilityControl.isDisposed()) {
			IReadScope readScope = workingCopy.getReadScope();
			if(readScope == null) return;
			String text = IReadScopeDescriber.FACTORY.shortDescription(readScope);
			if(readScope instanceof IContributorDeferringScope && ((IContributorDeferringScope)readScope).getScope() instanceof IProcessArea) {
				text = text + " (" + ((IProcessArea)((IContributorDeferringScope)readScope).getScope()).getName() + ")"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
			visibilityControl.setText(text);
			visibilityControl.getParent().layout();
		} else if (visibilityCombo != null) {
			// For streams the combo lists the owner and, when it is a team area whose project area
			// is known, that parent too. With team area T in project P the options are T then P: a
			// process area scope selects P at index 1 and a team area private scope selects T at
			// index 0.
			if(workingCopy.isStream()) { 
				IAuditable owner = workingCopy.getOwner();
				if(owner instanceof IProjectArea) {
					visibilityOptions = new IProcessArea[] {(IProcessArea)owner};
					setInput(visibilityOptions);
					select((IProcessAreaHandle) owner);
				} else if(owner instanceof ITeamArea) {
					IReadScope readScope = workingCopy.getReadScope();
					if(workingCopy.getParentOwner()!=null) {
						visibilityOptions = new IProcessArea[] {(IProcessArea)owner,(IProcessArea)workingCopy.getParentOwner()};
					} else {
						visibilityOptions = new IProcessArea[] {(IProcessArea)owner};
					}
					setInput(visibilityOptions);
					if(readScope instanceof IProcessAreaScope) {
						if(owner instanceof IProjectArea) {
							select((IProcessAreaHandle)owner);
						} else if(owner instanceof ITeamArea) {
							select((IProcessAreaHandle)workingCopy.getParentOwner());
						}
					} else if(readScope instanceof ITeamAreaPrivateScope) {
						select((IProcessAreaHandle)owner);
					}
				}
			}
		}
	}
    
    /**
     * Fills the visibility combo with each area's name in array order, so a combo index always
     * maps back to the same visibilityOptions entry.
     */
    public void setInput(IProcessArea[] input) {
		String[] items = new String[input.length];
		for(int i=0; i<input.length; i++) {
			items[i] = input[i].getName();
		}
	    visibilityCombo.setItems(items);
    }
    
    /**
     * Selects the combo row whose area has the same item id as the handle; when none matches the
     * combo selection is left as it was.
     */
    public void select(IProcessAreaHandle newSelection) {
    	for(int i=0; i<visibilityOptions.length; i++) {
			if (visibilityOptions[i].sameItemId(newSelection)) {
				visibilityCombo.select(i);
				break;
			}
    	}
    }

	/**
	 * Refreshes the creator through updateOwner and, when the date fields exist and the original
	 * snapshot is known, its creation and modification dates.
	 */
	private void updateSnapshotDetails() {
		updateOwner();
		if (creationDateLabel != null) {
			IBaselineSet snapshot = workingCopy.getOriginalSnapshot();
			if (snapshot != null) {
				creationDateLabel.setText(BaselineLabelProvider.getDate(snapshot.getCreationDate()));
				modificationDateLabel.setText(BaselineLabelProvider.getDate(snapshot.modified()));
			}
		}
	}

	private void updateDescription() {
		if (descriptionText != null) {
			descriptionText.setText(workingCopy.getDescription());
		}
	}
	
	private void updateAutoLockPatterns() {
		if (autoLockText != null) {
			autoLockText.setText(workingCopy.getAutoLockPatterns());
		}
	}
	/**
	 * Focus goes to the last active part, else to the repository combo while the place is being
	 * created, else to the Browse button.
	 */
	@Override
	public void setFocus() {
		if (getLastActivePart() != null) {
			getLastActivePart().setFocus();
		} else if (repositoryViewer != null && workingCopy.isCreation()) {
			repositoryViewer.getControl().setFocus();
		} else if (browseButton != null) {
			browseButton.setFocus();
		}
	}

	private void updateComponentLabels() {
		if (componentsLabelProvider != null) {
			componentsLabelProvider.updateAll();
		}
	}	

	/**
	 * Recomputes the enabled state of every control from the busy flag, the mode and both
	 * selections; returns early once the widgets are disposed, since listeners can still fire
	 * after that.
	 */
	private void updateEnablement() {
		Control first = repositoryViewer != null ? repositoryViewer.getControl() : ownerControl;
		if (first != null && first.isDisposed()) return;
		boolean isCreation = workingCopy.isCreation();
		boolean isBusy = workingCopy.isBusy();
		boolean isWorkspace = workingCopy.isWorkspace();
		boolean isStream = workingCopy.isStream();
		boolean isSnapshot = workingCopy.isSnapshot();
		List<ComponentEntry> selectedComponents = getComponentSelection();
		int numComponentsSelected = selectedComponents.size();
		// A single selection is needed for replace and rename, so selectedComponent is null for
		// zero or several selected entries.
		ComponentEntry selectedComponent = numComponentsSelected == 1 ? selectedComponents.get(0) : null;
		boolean areComponentsEditable = (isWorkspace || isStream);
		if (repositoryViewer != null) {
			// The repository can only be chosen while creating a new place and not during an
			// operation.
			repositoryViewer.getControl().setEnabled(isCreation && !isBusy);
		}
		if (browseButton != null) {
			browseButton.setEnabled(!isBusy);
		}
		if (browseVisibilityButton != null)	{
			browseVisibilityButton.setEnabled(!isBusy);
		}
		if (ownerControl != null) {
			ownerControl.setEnabled(!isBusy);
		}
		if (descriptionText != null) {
			descriptionText.setEnabled(!isBusy);
		}
		// Snapshots have none of the editing buttons or flow controls, which is why this block is
		// skipped for them.
		if (!isSnapshot) {
			newComponentButton.setEnabled(areComponentsEditable && !isBusy);
			addComponentButton.setEnabled(areComponentsEditable && !isBusy && workingCopy.getRepository() != null);
			replaceComponentButton.setEnabled(areComponentsEditable && !isBusy && selectedComponent != null && selectedComponent.getBackingComponentItem() != null);
			boolean enableRemove = areComponentsEditable && !isBusy && numComponentsSelected > 0;
			removeComponentsButton.setEnabled(enableRemove);
			boolean enableRename = areComponentsEditable && selectedComponent != null && selectedComponent.isEditable() && !isBusy;
			renameComponentAction.setEnabled(enableRename && componentsHasFocus);
			
			List<CollaborationEntry> selectedCollaborations = getCollaborationSelection();
			int numCollaborationsSelected = selectedCollaborations.size();
			CollaborationEntry selectedCollaboration = numCollaborationsSelected == 1 ? selectedCollaborations.get(0) : null;
			addCollaborationButton.setEnabled(!isBusy && workingCopy.getRepository() != null);
			removeCollaborationButton.setEnabled(!isBusy && numCollaborationsSelected > 0);
			// isDeleted is reached only when exactly one flow is selected, so
			// selectedCollaboration is non-null there; Set Default is disabled when that flow is
			// already the default, Set Current when it is already current.
			setDefaultCollaborationButton.setEnabled(!isBusy && numCollaborationsSelected == 1 && !selectedCollaboration.isDeleted() && workingCopy.getDefaultCollaboration() != selectedCollaboration);
			setCurrentCollaborationButton.setEnabled(!isBusy && numCollaborationsSelected == 1 && !selectedCollaboration.isDeleted() && workingCopy.getCurrentCollaboration() != selectedCollaboration);
			editCollaborationButton.setEnabled(!isBusy && numCollaborationsSelected == 1 && !selectedCollaboration.isDeleted());
			if (loadOnSaveButton != null) {
				// Load on save applies only when the working copy has components waiting to be
				// added.
				loadOnSaveButton.setEnabled(workingCopy.getComponentsToAdd().size() > 0);
			}
		}
		showComponentInRepositoryFilesViewButton.setEnabled(!isBusy && selectedComponents.size() > 0);
		
		if(isStream && autoLockText != null) {
			autoLockText.setEnabled(!isBusy);
		}
		
	}

	/**
	 * Stores the chosen repository and fixes up the owner: a workspace being created is given the
	 * logged-in contributor, and otherwise an owner from another repository, or no owner, is
	 * cleared through doSetOwner(null).
	 */
	private void updateSelectedRepository(ITeamRepository repo) {
		workingCopy.setRepository(repo);
		if (workingCopy.isCreation() && workingCopy.isWorkspace()) {
			doSetOwner(repo.loggedInContributor());
		} else if (!repo.equals(workingCopy.getOwner() == null ? null : workingCopy.getOwner().getOrigin())) {
			doSetOwner(null);
		}
	}

	/**
	 * Remembers the handler so dispose can reset its delete action, and registers the description
	 * field for the standard text editing commands.
	 */
	public void addTextControls(TextActionHandler textActionHandler) {
		this.textActionHandler = textActionHandler;
		if (descriptionText != null) {
			textActionHandler.addText(descriptionText);
		}
	}

	/**
	 * Changes which component the table should select when the editor is shown again with an input
	 * naming a component.
	 */
	public void showEditorInput(IEditorInput editorInput) {
		if (editorInput instanceof TeamPlaceEditorInput) {
			TeamPlaceEditorInput input = (TeamPlaceEditorInput)editorInput;
			if (input.getComponentToSelect() != null) {
				setComponentSelection(input.getComponentToSelect().getComponent());
			}
		}
	}
}
