/*
 * Edits per-component permission settings for one stream owned by a process item, inside a process
 * aspect editor. The nested Model keeps the stream name and a map from component name to
 * PersistedPermissions, or null where nothing is set. Model and PersistedPermissions read and
 * write that map as a memento tree: stream, components, component, permissions, roleAssignment,
 * role. createControls builds the widgets and queues a background lookup of the stream by the name
 * the model holds. Once a stream is known, a second job loads its components and rebuilds the map,
 * then refreshes the widgets on the display thread. The edit button opens PermissionsPicker and
 * writes its result into the model. validateData enables the controls and shows one error message.
 */
package com.ibm.team.filesystem.ide.ui.process;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.ide.ui.internal.util.TableUtil;
import com.ibm.team.filesystem.ui.WORKSPACES_OR_STREAMS;
import com.ibm.team.filesystem.ui.WorkspaceAndStreamSelectionDialog;
import com.ibm.team.filesystem.ui.WorkspaceAndStreamSelectionDialogOptions;
import com.ibm.team.filesystem.ui.editor.FileSystemEditorToolkit;
import com.ibm.team.filesystem.ui.wrapper.AbstractPlaceWrapper;
import com.ibm.team.foundation.common.util.IMemento;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.jface.StandardControlLabelProvider;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessItem;
import com.ibm.team.process.common.IRole;
import com.ibm.team.process.ide.ui.ProcessAspectEditor;
import com.ibm.team.process.internal.ide.ui.editors.form.AbstractProcessAspect;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.rcp.ui.internal.utils.JFaceUtils;
import com.ibm.team.repository.rcp.ui.operations.IStatusCollector;
import com.ibm.team.repository.rcp.ui.operations.JobRunner;
import com.ibm.team.repository.rcp.ui.operations.OperationFailedException;
import com.ibm.team.repository.rcp.ui.operations.RepositoryOperation;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.client.SCMPlatform;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IWorkspaceSearchCriteria;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class ComponentPermissionsDefinitionBlock {
	private static final String TAG_COMPONENTS = "components";
	private static final String TAG_PERMISSIONS = "permissions"; //$NON-NLS-1$
	private static final String TAG_COMPONENT = "component"; //$NON-NLS-1$
	private static final String ATTR_NAME = "name"; //$NON-NLS-1$
	private static final String TAG_STREAM = "stream"; //$NON-NLS-1$
	private static final String TAG_ROLEASSIGNMENT = "roleAssignment"; //$NON-NLS-1$
	private static final String TAG_ROLE = "role";//$NON-NLS-1$
	private static final String TAG_COMPONENTOWNER = "componentOwner"; //$NON-NLS-1$
	private static final String ATTR_ID = "id"; //$NON-NLS-1$
	private static final String ATTR_PROCESSAREA = "processarea";//$NON-NLS-1$

	/**
	 * Set in createControls; editPermission and the browse button use it, so they only work after
	 * createControls has run.
	 */
	ProcessAspectEditor editor;
	Model model;
	Shell shell;
	
	private Composite streamComposite;
	private StandardControlLabelProvider streamHyperlink;
	Button editPermissionsButton;
	IProcessItem processItem;
	ITeamRepository repo;
	boolean settingInput;
	/**
	 * Both the stream lookup and the component fetch are queued through this one runner.
	 */
	JobRunner jobRunner = new JobRunner(false);
	MessageBox messageBox;
	Display display;
	Composite body;
	/**
	 * Set to true when the name lookup finds no stream, and cleared by selectedStream. It disables
	 * the table and takes priority over every other error message.
	 */
	boolean noStreamsFound;
	private TableViewer permissionsTable;
	public ComponentPermissionsDefinitionBlock(IProcessItem processItem) {
		this.processItem = processItem;
		this.repo = (ITeamRepository) processItem.getOrigin();
		this.model = new Model();
	}

	
	/**
	 * Returns true only for a non-null string that holds a non-whitespace character, so both null
	 * and "  " give false.
	 */
	private static boolean isNotNull(String string) {
		if (string != null && string.trim().length() > 0)
			return true;
		else
			return false;
	}

	/**
	 * Looks up a stream owned by processItem whose exact name is the hint, using 80 of 100
	 * progress units for the search and 20 for the fetch. It asks for at most one handle and uses
	 * only the first. The result is handed back through display.asyncExec because selectedStream
	 * and validateData touch SWT widgets, which must run on the display thread.
	 */
	private void setDefaultStreamByName(final Display display, String defaultSelectionHint) {
		jobRunner.enqueue(Messages.StreamCombo_1, new RepositoryOperation(repo) {
			@Override
			public void repositoryRun(IProgressMonitor monitor,
					IStatusCollector problems) throws TeamRepositoryException,
					FileSystemException, OperationFailedException {
				SubMonitor progress = SubMonitor.convert(monitor, 100);
				IWorkspaceSearchCriteria criteria = IWorkspaceSearchCriteria.FACTORY.newInstance();
				criteria.getFilterByOwnerOptional().add(processItem);
				criteria.setExactName(defaultSelectionHint);
				criteria.setKind(1);
				List<IWorkspaceHandle> itemHandles = SCMPlatform.getWorkspaceManager(repo).findWorkspaces(criteria, 1, progress.newChild(80));
				IWorkspace stream;
				if (itemHandles.size() < 1) {
					stream = null;
				} else {
					stream = (IWorkspace) repo.itemManager().fetchCompleteItem(itemHandles.get(0), 0, progress.newChild(20));
				}
				display.asyncExec(new Runnable() {
					@Override
					public void run() {
						if (stream != null) {
							selectedStream(stream);
						} else {
							noStreamsFound = true;
							validateData();
						}
					}
				});
			}
		});
	}



	public void createControls(Composite parent, final FormToolkit toolkit, final ProcessAspectEditor editor) {
		this.editor = editor;

		this.shell = parent.getShell();
		this.display = parent.getDisplay();
		Label heading = toolkit.createLabel(parent, Messages.StreamComponentsPermissionAspectEditor_0);
		GridDataFactory.fillDefaults().grab(true, false).applyTo(heading);
		heading.setFont(getBoldFont());
		
		body = toolkit.createComposite(parent);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(body);
		GridLayoutFactory.fillDefaults().spacing(10, 8).numColumns(2).applyTo(body);

		
		this.streamComposite = toolkit.createComposite(body);
		GridDataFactory.fillDefaults().grab(true, false).span(3, 1).applyTo(this.streamComposite);
		GridLayoutFactory.fillDefaults().spacing(10, 8).numColumns(3).applyTo(streamComposite);
		
		Label streamLabel = toolkit.createLabel(streamComposite, Messages.StreamComponentsPermissionAspectEditor_1);
		GridDataFactory.fillDefaults()
		.align(SWT.LEFT, SWT.CENTER).applyTo(streamLabel);
		
		this.streamHyperlink = FileSystemEditorToolkit.createDecoratedImageHyperlink(streamComposite, toolkit, null, ""); //$NON-NLS-1$
		GridDataFactory.fillDefaults().minSize(100, 0).align(SWT.LEFT, SWT.CENTER).grab(true, true).applyTo(this.streamHyperlink.getControl());

		Button browseButton = toolkit.createButton(streamComposite, Messages.StreamComponentsPermissionAspectEditor_BrowseButtonText, SWT.FLAT);
		GridDataFactory.fillDefaults().align(SWT.FILL, SWT.TOP).grab(false, false).applyTo(browseButton);
		browseButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				WorkspaceAndStreamSelectionDialogOptions options = new WorkspaceAndStreamSelectionDialogOptions().setAllowMultiSelect(false)
				.setShowWorkspaces(WORKSPACES_OR_STREAMS.STREAMS)
				.setShowWorkspacesRadio(false)
				.setForceRepo(true)
				.setOwnerHandler(processItem);
				AbstractPlaceWrapper newStream = WorkspaceAndStreamSelectionDialog.getWorkspaceOrStream(shell, repo, options);
				// Compares item ids rather than objects. With no current stream the right side is
				// null, so any stream that is picked counts as a change.
				if (newStream != null && !newStream.getWorkspace().getItemId().equals(model.stream == null ? null : model.stream.getItemId())){
					// Asks first only if some component already has permissions. fetchComponents
					// keeps old permissions only when the stream name is unchanged, so switching
					// streams drops them. Declining returns and leaves the model untouched.
					if (model.componentNamesWithPermissions != null && model.hasPermissions()) {
						boolean force = JFaceUtils.showMessageBlocking(Messages.StreamComponentsPermissionAspectEditor_SelectStreamWarningTitle,
								Messages.StreamComponentsPermissionAspectEditor_SelectStreamWarningDescription,
								new String [] {IDialogConstants.OK_LABEL, IDialogConstants.CANCEL_LABEL},
								4);
						if (!force) {
							return;
						}
						// Marks the editor dirty here because the stored permissions are about to
						// be dropped even though no edit was made.
						editor.setDirty();
					}
					selectedStream(newStream.getWorkspace());
				}

			}});

		setDefaultStreamByName(parent.getDisplay(), model.streamName);


		this.permissionsTable = new TableViewer(body, SWT.MULTI | SWT.FULL_SELECTION | SWT.BORDER
				| SWT.H_SCROLL | SWT.V_SCROLL);
		TableColumn tc = new TableColumn(permissionsTable.getTable(), SWT.NONE);
		tc.setText(Messages.ComponentAuthorizedUsersScopeDefinitionBlock_0);
		tc = new TableColumn(permissionsTable.getTable(), SWT.NONE);
		tc.setText(Messages.ComponentAuthorizedUsersScopeDefinitionBlock_1);

		permissionsTable.getTable().setHeaderVisible(true);
		permissionsTable.getTable().setLinesVisible(true);
		TableUtil.multiLines(permissionsTable.getTable());
		// Turns the Model into one row per map entry, each a two-element array of the name and the
		// PersistedPermissions or null. The label provider, sorter and getSelectedComponentNames
		// all rely on this row shape.
		IStructuredContentProvider contentProvider = new IStructuredContentProvider() {

			@Override
			public void inputChanged(Viewer arg0, Object arg1, Object arg2) {
				// nothing to do
			}

			@Override
			public void dispose() {
			}

			@Override
			public Object[] getElements(Object element) {
				Model model = (Model) element;
				Object[] result = new Object[model.componentNamesWithPermissions.size()];
				int i = 0;
				for (Map.Entry<String, PersistedPermissions> entry : model.componentNamesWithPermissions.entrySet()) {
					result[i] = new Object[] {entry.getKey(), entry.getValue()};
					i++;
				}
				return result;
			}
		};
		this.permissionsTable.setContentProvider(contentProvider);
		this.permissionsTable.setLabelProvider(new TableLabelProvider());
		// Sorts rows by component name with String.compareTo, which is case-sensitive, so "B"
		// comes before "a".
		this.permissionsTable.setSorter(new ViewerSorter() {
			@Override
			public int compare(Viewer viewer, Object e1, Object e2)
			{
				Object[] s1 = (Object[])e1;
				Object[] s2 = (Object[])e2;
				String componentName1 = (String) s1[0];
				String componentName2 = (String) s2[0];
				return componentName1.compareTo(componentName2);
			}
		});
		GridDataFactory.fillDefaults().grab(true, true).applyTo(this.permissionsTable.getTable());

		Composite buttonComposite = toolkit.createComposite(body);
		GridDataFactory.fillDefaults().align(SWT.END, SWT.TOP).grab(false, false).applyTo(buttonComposite);
		GridLayoutFactory.fillDefaults().spacing(5, 3).applyTo(buttonComposite);

		editPermissionsButton = toolkit.createButton(buttonComposite, Messages.ComponentAuthorizedUsersScopeDefinitionBlock_2, SWT.FLAT); 
		GridDataFactory.fillDefaults().align(SWT.FILL, SWT.TOP).grab(false, false).applyTo(editPermissionsButton);
		// Refreshes the table and marks the editor dirty only when the picker returned a result.
		// validateData runs either way so the button state follows the current selection.
		editPermissionsButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (editPermission(getSelectedComponentNames())) {
					editor.setDirty();
					permissionsTable.refresh();
					TableUtil.resetColumnSizeHint(permissionsTable.getTable());
				}
				validateData();
			}
		});

		permissionsTable.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				validateData();
			}
		});

		messageBox = new MessageBox();
		Composite messageBoxControl = messageBox.createControl(parent, toolkit, editor);
		GridDataFactory.fillDefaults().grab(true, false).applyTo(messageBoxControl);
		// Must come last, because validateData reads the table, the edit button and the message
		// box, and all three must exist first.
		updateUI();
	}

	/**
	 * A null stream is ignored. The link is updated at once on the calling thread, and the
	 * components are loaded in a queued job.
	 */
	private void selectedStream(final IWorkspace stream) {
		if (stream != null) {
			this.noStreamsFound = false;
			this.streamHyperlink.setElement(AbstractPlaceWrapper.newWrapper(stream));
			this.streamComposite.layout();
			jobRunner.enqueue(Messages.StreamComponentsPermissionAspectEditor_5, new RepositoryOperation(repo) {
				@Override
				public void repositoryRun(IProgressMonitor monitor,
						IStatusCollector problems) throws TeamRepositoryException,
						OperationFailedException {
					fetchComponents(stream,
									repo, monitor);
				}
				private void fetchComponents(final IWorkspace stream,
						final ITeamRepository repo, IProgressMonitor monitor) throws TeamRepositoryException {
					SubMonitor progress = SubMonitor.convert(monitor);
					progress.setWorkRemaining(2);
					// Computed before streamName is overwritten. It compares names, not ids, so a
					// different stream with the same name keeps the old permissions. For example,
					// saved "Main" found again as "Main" keeps them, while picking "Dev" resets
					// every value to null.
					boolean sameStream = stream.getName().equals(model.streamName);
					model.stream = stream;
					model.streamName = stream.getName();
					IWorkspaceConnection wc = SCMPlatform.getWorkspaceManager(repo).getWorkspaceConnection(stream, progress.newChild(1));
					List handles = wc.getComponents();
					List<IComponent> components = repo.itemManager().fetchCompleteItems(handles, 0, progress.newChild(1));
					Set<String> componentNames = new HashSet<String>();
					// Records names that occur more than once. Components A, B, A give
					// componentNames {A, B} and duplicates {A}. A becomes one table row, and
					// validateData blocks editing it.
					model.duplicateComponentNames.clear();
					for (IComponent comp : components) {
						if (!componentNames.add(comp.getName())) {
							model.duplicateComponentNames.add(comp.getName());
						}
					}
					// Copies the map because it is cleared on the next line. Components that are
					// no longer in the stream lose their entries, and new components get null.
					Map<String, PersistedPermissions> oldPermissions = sameStream ? new HashMap<String, PersistedPermissions>(model.componentNamesWithPermissions) : Collections.EMPTY_MAP;
					model.componentNamesWithPermissions.clear();
					for (String name : componentNames) {
						model.componentNamesWithPermissions.put(name, oldPermissions.get(name));
					}
					// The model was changed on the job thread, but the widgets can only be updated
					// on the display thread.
					display.asyncExec(new Runnable() {
						@Override
						public void run() {
							updateUI();
						}
					});
				}
			});
		}
	}

	/**
	 * The table is enabled only when a stream was found and it has components. The button also
	 * needs at least one selected row and no selected duplicate name. Messages are checked in
	 * order and only the first match is shown: stream not found, no stream name, no components, a
	 * selected duplicate (the first one is named), and no permissions at all.
	 */
	private void validateData() {
		List<String> selectedDuplicateComps = new ArrayList<String>();
		for (String comp : getSelectedComponentNames()) {
			if (model.duplicateComponentNames.contains(comp)) {
				selectedDuplicateComps.add(comp);
			}
		}
		permissionsTable.getTable().setEnabled(!noStreamsFound && model.componentNamesWithPermissions.size() > 0);
		boolean buttonEnable = permissionsTable.getTable().isEnabled() && permissionsTable.getTable().getSelectionCount() > 0 && selectedDuplicateComps.isEmpty();
		editPermissionsButton.setEnabled(buttonEnable);
		messageBox.clearMessage();
		if (noStreamsFound) {
			messageBox.setErrorMessage(NLS.bind(Messages.ComponentAuthorizedUsersScopeDefinitionBlock_12, processItem.getName()));
		} else if (model.streamName == null) {
			messageBox.setErrorMessage(Messages.StreamComponentsPermissionAspectEditor_6);
		} else if (model.streamName != null && model.componentNamesWithPermissions.isEmpty()) {
			messageBox.setErrorMessage(Messages.StreamComponentsPermissionAspectEditor_7);
		} else if (!selectedDuplicateComps.isEmpty()) {
			messageBox.setErrorMessage(NLS.bind(Messages.StreamComponentsPermissionAspectEditor_9, selectedDuplicateComps.get(0)));
		} else if(!model.hasPermissions()){
			messageBox.setErrorMessage(Messages.StreamComponentsPermissionAspectEditor_8);
		}
	}

	/**
	 * Takes the component name from element 0 of each selected row array.
	 */
	private List<String> getSelectedComponentNames() {
		List<String> selected = new ArrayList<String>();
		for (Object row : ((IStructuredSelection)permissionsTable.getSelection()).toArray()) {
			selected.add((String) ((Object[])row) [0]);
		}
		return selected;
	}

	/**
	 * Returns early when the controls are gone, since callbacks queued by the jobs may arrive
	 * after the editor closed. setInput then rebuilds the rows from the current model.
	 */
	public void updateUI() {
		if (streamComposite.isDisposed()) return; 
		validateData();
		body.layout();
		permissionsTable.setInput(model);
	}


	/**
	 * Reads the process item from the aspect's working copy, not from the field. It collects the
	 * existing non-null permissions of the selected components for the picker. Each selected
	 * component then gets the same owner flag and a fresh set of process-area roles. A null picker
	 * result leaves the model unchanged and returns false.
	 */
	private boolean editPermission(List<String> componentNames) {
		
		IProcessItem processItem = editor.getAspect().getProcessContainerWorkingCopy().getUnderlyingProcessItem();
		AbstractProcessAspect aspect = (AbstractProcessAspect) editor.getAspect();
		List<PersistedPermissions> currentPermissions = new ArrayList<PersistedPermissions>();
		for (String componentName : componentNames) {
			PersistedPermissions permissions = model.componentNamesWithPermissions.get(componentName);
			if (permissions != null) {
				currentPermissions.add(permissions);
			}
		}
		PermissionsPicker.Permissions newPermissions = PermissionsPicker.pickPermissions(this.shell, this.repo, aspect, processItem, model.stream, componentNames, currentPermissions);
		
		if (newPermissions != null) {
			// got the roles, set them.
			for (String componentName : componentNames) {
				model.editPermission(componentName, newPermissions.componentOwner);
				// Clears the old areas first, so areas left out of the new choice disappear
				// instead of lingering.
				model.clearPermissionProcessAreas(componentName);
				for (IProcessArea processArea : newPermissions.getProcessAreas()) {
					ProcessAreaPath path = newPermissions.getProcessAreaPath(processArea);
					Collection<IRole> roles = newPermissions.getRoles(processArea);
					model.editPermissionProcessArea(componentName, path, roles);
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Column 0 shows the component name. Every other column shows the permission text, or a
	 * placeholder message when the value is null or its text is blank, as with an entry that has
	 * no owner flag and no areas.
	 */
	private static class TableLabelProvider extends LabelProvider implements ITableLabelProvider {

		@Override
		public String getColumnText(Object row, int columnIndex) {
			Object[] elements = (Object[]) row;
			String componentName = (String) elements[0];
			PersistedPermissions permissions = (PersistedPermissions) elements[1];
			if (columnIndex == 0) {
				return componentName;
			}

			String description = (permissions != null) ? permissions.toString() : null;
			return isNotNull(description) ? description : Messages.ComponentAuthorizedUsersScopeDefinitionBlock_7;
		}

		@Override
		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}

	}

	private Font getBoldFont() {
		return JFaceResources.getFontRegistry().getBold(
				JFaceResources.DEFAULT_FONT);
	}

	public Model getModel() {
		return model;
	}

	/**
	 * The editable state behind the block. The background job writes stream, streamName,
	 * duplicateComponentNames and the map, while the UI reads and edits them.
	 */
	public static class Model {

		public Set<String> duplicateComponentNames = new HashSet<String>();

		IWorkspace stream = null;
		String streamName = null;
		Map<String, PersistedPermissions> componentNamesWithPermissions = new HashMap<String, PersistedPermissions>();
		public Model() {
		}
		/**
		 * Resets streamName and the map, but not stream or duplicateComponentNames. Without a
		 * stream child the model is left empty, and validateData then reports that no stream name
		 * is set.
		 */
		public void readFrom(IMemento memento) {
			streamName = null;
			componentNamesWithPermissions.clear();
			IMemento streamMemento = memento.getChild(TAG_STREAM);
			if (streamMemento != null) {
				this.streamName = streamMemento.getString(ATTR_NAME);
				readComponentsWithPermissions(streamMemento);
			}
		}
		/**
		 * Always writes a stream child, even when streamName is null. It returns the result of
		 * saveComponentsWithPermissions, which is true on every path.
		 */
		public boolean saveTo(IMemento memento) {
			IMemento child = memento.createChild(TAG_STREAM);
			child.putString(ATTR_NAME, streamName);
			return saveComponentsWithPermissions(child);
		}
		/**
		 * Skips a component whose name is blank or that has no permissions child, so only complete
		 * entries reach the map.
		 */
		public void readComponentsWithPermissions(IMemento memento) {
			IMemento componentsMemento = memento.getChild(ComponentPermissionsDefinitionBlock.TAG_COMPONENTS);
			if (componentsMemento == null) return;
			for (IMemento componentMemento : componentsMemento.getChildren(TAG_COMPONENT)) {
				String componentName = componentMemento.getString(ATTR_NAME);
				IMemento permissionsMemento = componentMemento.getChild(TAG_PERMISSIONS);
				if (ComponentPermissionsDefinitionBlock.isNotNull(componentName) && permissionsMemento != null) {
					PersistedPermissions permissions = new PersistedPermissions();
					permissions.readFrom(componentMemento);
					componentNamesWithPermissions.put(componentName, permissions);
				}
			}
		}
		/**
		 * Creates the components child lazily, only for the first entry with a non-blank name and
		 * non-null permissions. Rows whose value is null are therefore not saved at all.
		 */
		public boolean saveComponentsWithPermissions(IMemento memento) {
			if (componentNamesWithPermissions == null || componentNamesWithPermissions.isEmpty()) return true;
			IMemento components = null;
			for (Map.Entry<String, PersistedPermissions> entry : componentNamesWithPermissions.entrySet()) {
				String componentName = entry.getKey();
				PersistedPermissions permissions = entry.getValue();
				if (ComponentPermissionsDefinitionBlock.isNotNull(componentName) && permissions != null) {
					if (components == null) {
						components = memento.createChild(TAG_COMPONENTS);
					}
					IMemento child = components.createChild(TAG_COMPONENT);
					child.putString(ATTR_NAME, componentName);
					permissions.saveTo(child);
				}
			}
			return true;
		}
		/**
		 * True when any value is non-null, including an empty PersistedPermissions, which the edit
		 * methods below create on first use.
		 */
		public boolean hasPermissions() {
			for (PersistedPermissions permissions : componentNamesWithPermissions.values()) {
				if (permissions != null) return true;
			}
			return false;
		}
		public void clearPermissionProcessAreas(String componentName) {
			PersistedPermissions permissions = this.componentNamesWithPermissions.get(componentName);
			if (permissions != null) {
				permissions.processAreaPath2RoleIds.clear();
			}
		}
		/**
		 * Keys the role set by path.toString(). The set is replaced, not merged, so picking {dev}
		 * after {dev, lead} stores just {dev}.
		 */
		public void editPermissionProcessArea(String componentName, ProcessAreaPath path, Collection<IRole> roles) {
			PersistedPermissions permissions = this.componentNamesWithPermissions.get(componentName);
			if (permissions == null) {
				permissions = new PersistedPermissions();
				this.componentNamesWithPermissions.put(componentName, permissions);
			}
			String pathLabel = path.toString();
			Set<String> roleIds = permissions.processAreaPath2RoleIds.get(pathLabel);
			if (roleIds == null) {
				roleIds = new HashSet<String>();
				permissions.processAreaPath2RoleIds.put(pathLabel, roleIds);
			}
			roleIds.clear();
			for (IRole role : roles) {
				roleIds.add(role.getId());
			}
		}
		/**
		 * Creates the entry on first edit, so even owner=false makes the component count for
		 * hasPermissions.
		 */
		public void editPermission(String componentName, boolean componentOwner) {
			PersistedPermissions permissions = this.componentNamesWithPermissions.get(componentName);
			if (permissions == null) {
				permissions = new PersistedPermissions();
				this.componentNamesWithPermissions.put(componentName, permissions);
			}
			permissions.componentOwner = componentOwner;
		}
	}
	/**
	 * One component's settings: role ids keyed by process-area path text, plus an owner flag.
	 */
	public static class PersistedPermissions {
		public PersistedPermissions() {}
		// map of processAreaPath to set of roleIds
		Map<String, Set<String>> processAreaPath2RoleIds = new HashMap<String, Set<String>>();
		boolean componentOwner;
		public Map<String, Set<String>> getProcessAreaPath2RoleIds() { return processAreaPath2RoleIds; }
		public void setComponentOwner(boolean componentOwner) { this.componentOwner = componentOwner; }
		public boolean getComponentOwner() { return componentOwner; }
		/**
		 * Takes the component memento and reads its permissions child, resetting both fields
		 * first. Role assignments that share a processarea value merge into one set. The owner
		 * flag is true only when a componentOwner marker child exists.
		 */
		public void readFrom(IMemento memento) {
			processAreaPath2RoleIds.clear();
			componentOwner = false;
			IMemento child = memento.getChild(TAG_PERMISSIONS);
			if (child ==  null) return;
			for (IMemento roleAssignment : child.getChildren(TAG_ROLEASSIGNMENT)) {
				String processArea = roleAssignment.getString(ATTR_PROCESSAREA);
				Set<String> roleIds = processAreaPath2RoleIds.get(processArea);
				if (roleIds == null) {
					roleIds = new HashSet<String>();
					processAreaPath2RoleIds.put(processArea, roleIds);
				}
				for (IMemento role : roleAssignment.getChildren(TAG_ROLE)) {
					String roleId = role.getString(ATTR_ID);
					roleIds.add(roleId);
				}
			}
			componentOwner = child.getChild(TAG_COMPONENTOWNER) != null;
		}
		/**
		 * Mirrors readFrom. For example, owner=true with {"/A": {dev}} writes permissions >
		 * roleAssignment(processarea="/A") > role(id="dev"), plus an empty componentOwner marker.
		 */
		public void saveTo(IMemento memento) {
			IMemento permissionsMemento = memento.createChild(TAG_PERMISSIONS);
			for (String processAreaPath : processAreaPath2RoleIds.keySet()) {
				IMemento roleAssignmentMemento = permissionsMemento.createChild(TAG_ROLEASSIGNMENT);
				roleAssignmentMemento.putString(ATTR_PROCESSAREA, processAreaPath);
				for (String roleId : processAreaPath2RoleIds.get(processAreaPath)) {
					roleAssignmentMemento.createChild(TAG_ROLE).putString(ATTR_ID, roleId);
				}
			}
			if (componentOwner) {
				permissionsMemento.createChild(TAG_COMPONENTOWNER);
			}
		}
		
		/**
		 * Builds the text shown in the table: the owner label first, then one bound message per
		 * area with its role ids, joined with a newline through TableUtil.group. With neither an
		 * owner flag nor any areas, the list passed to group is empty.
		 */
		@Override
		public String toString() {
			List<String> result = new ArrayList<String>();
			if (componentOwner) {
				result.add(Messages.ComponentAuthorizedUsersScopeDefinitionBlock_6);
			}
			if (!processAreaPath2RoleIds.isEmpty()) {
				for (String processAreaPath : processAreaPath2RoleIds.keySet()) {
					result.add(NLS.bind(Messages.ComponentAuthorizedUsersScopeDefinitionBlock_11,
							processAreaPath, TableUtil.group(processAreaPath2RoleIds.get(processAreaPath), ", ", true)));
				}
			}
			return TableUtil.group(result, "\n", false);
		}
	}

}
