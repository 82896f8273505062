/*
 * Provides the settings form for a process rule that blocks incoming changes. The form holds a
 * choice between all components and a chosen list of components. restoreState must run first: it
 * reads the memento into initialState, and createControl builds the form from it. createControl
 * then starts a background job that swaps the saved component IDs for full components. Add opens a
 * selection dialog that a second job fills with every component in the repository. saveState
 * writes the choice and the component UUIDs back to the memento, and the matchAll flag is kept
 * between the listeners and saveState.
 */
package com.ibm.team.filesystem.ide.ui.process;

import com.ibm.team.filesystem.ide.ui.internal.util.DisplayHelper;
import com.ibm.team.filesystem.ui.wrapper.ComponentWrapper;
import com.ibm.team.foundation.common.util.IMemento;
import com.ibm.team.internal.filesystem.ui.labelproviders.ComponentWrapperLabelProvider;
import com.ibm.team.process.common.IProcessItem;
import com.ibm.team.process.ide.ui.OperationDetailsAspectEditor;
import com.ibm.team.process.ide.ui.ProcessAspect;
import com.ibm.team.process.ide.ui.ProcessAspectEditor;
import com.ibm.team.process.internal.ide.ui.editors.util.DeferredElementListSelectionDialog;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.rcp.core.utils.StatusUtil;
import com.ibm.team.scm.client.IWorkspaceManager;
import com.ibm.team.scm.client.SCMPlatform;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.dto.IComponentSearchCriteria;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * Builds on OperationDetailsAspectEditor. Each instance keeps one table, the latest Add dialog,
 * and the state restored from the memento.
 */
public class DisallowIncomingChangeAdvisorAspectEditor extends OperationDetailsAspectEditor {

	public DisallowIncomingChangeAdvisorAspectEditor() {
		super();
	}

	/**
	 * Its input list is the working model that saveState reads. It may hold the loading message
	 * string or ComponentWrapper entries.
	 */
	private TableViewer fComponentList;

	/**
	 * Replaced on every Add click. It is also read from the fetch job's UI runnable, which fills
	 * in the elements once the query ends.
	 */
	private DeferredElementListSelectionDialog fDialog;

	/**
	 * Used by both the table and the dialog, because both lists can hold plain message strings
	 * next to components.
	 */
	private static class StringOrComponentWrapperLabelProvider implements ILabelProvider {
		ComponentWrapperLabelProvider real;
		public StringOrComponentWrapperLabelProvider() {
			real=new ComponentWrapperLabelProvider();
		}
		public void addListener(ILabelProviderListener listener) {
			real.addListener(listener);
		}
		public void dispose() {
			real.dispose();
		}
		public boolean isLabelProperty(Object element, String property) {
			return real.isLabelProperty(element, property);
		}
		public void removeListener(ILabelProviderListener listener) {
			real.removeListener(listener);
		}
		/**
		 * A message string has no icon, so only components get an image from the wrapped provider.
		 */
		public Image getImage(Object element) {
			if(element instanceof String){
				return null;
			}
			return real.getImage(element);
		}
		/**
		 * Strings are shown as they are; any other element is labelled by
		 * ComponentWrapperLabelProvider.
		 */
		public String getText(Object element) {
			if(element instanceof String){
				return (String)element;
			}
			return real.getText(element);
		}
	}

	/**
	 * Lays out a one-column group: heading, two radio buttons, then an indented table with Add and
	 * Remove buttons. It returns the table, which shows a loading message until populateComps
	 * replaces it.
	 */
	public TableViewer createControl(Composite parent, FormToolkit toolkit, final ProcessAspectEditor editor) {
		Composite fComponentGroup = parent;

		GridDataFactory.fillDefaults().grab(true, true).span(2, 1).applyTo(fComponentGroup);
		GridLayoutFactory.fillDefaults().spacing(5, 3).numColumns(1).applyTo(fComponentGroup);

		toolkit.createLabel(fComponentGroup, Messages.ComponentScopeDefinitionBlock_1);
		final Button matchAllButton = toolkit.createButton(fComponentGroup, Messages.DisallowIncomingChangeAdvisorAspectEditor_MATCH_ALL_COMPONENTS_BUTTON_TEXT, SWT.RADIO);
		GridDataFactory.fillDefaults().align(SWT.LEFT, SWT.TOP).grab(true, false).applyTo(matchAllButton);
		// With SWT radio buttons, choosing the other button also fires this listener on the button
		// that loses its selection. So matchAll and the dirty flag follow either choice.
		matchAllButton.addSelectionListener(new SelectionListener() {

			public void widgetSelected(SelectionEvent e) {
				editor.setDirty();
				matchAll = matchAllButton.getSelection();
			}

			public void widgetDefaultSelected(SelectionEvent e) {
				editor.setDirty();
				matchAll = matchAllButton.getSelection();
			}
		});

		final Button matchSpecificButton = toolkit.createButton(fComponentGroup, Messages.DisallowIncomingChangeAdvisorAspectEditor_MATCH_SPECIFIC_COMPONENTS_BUTTON_TEXT, SWT.RADIO);
		GridDataFactory.fillDefaults().align(SWT.LEFT, SWT.TOP).grab(true, false).applyTo(matchSpecificButton);

		final Composite componentComposite = toolkit.createComposite(fComponentGroup);
		GridLayoutFactory.fillDefaults().spacing(5, 3).numColumns(2).applyTo(componentComposite);
		GridDataFactory.fillDefaults().align(SWT.LEFT, SWT.TOP).indent(30, 0).grab(true, true).applyTo(componentComposite);

		// SWT.MULTI lets the user pick several rows, which Remove deletes all at once.
		fComponentList= new TableViewer(componentComposite, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
		toolkit.adapt(fComponentList.getTable(), true, true);
		fComponentList.setContentProvider(new ArrayContentProvider());
		fComponentList.setLabelProvider(new StringOrComponentWrapperLabelProvider());
		fComponentList.setInput(new ArrayList());
		fComponentList.setComparator(new ViewerComparator());

		// The height hint is two rows plus the table's trim. For example, an item height of 18
		// gives 36, and computeTrim then adds borders and scrollbars to that.
		int h = fComponentList.getTable().getItemHeight() * 2;
		h = fComponentList.getTable().computeTrim(0, 0, 500, h).height;
		GridDataFactory.fillDefaults().grab(true, true).hint(300, h).applyTo(fComponentList.getTable());

		Composite buttonComposite = toolkit.createComposite(componentComposite);
		GridDataFactory.fillDefaults().align(SWT.RIGHT, SWT.TOP).grab(false, true).applyTo(buttonComposite);
		GridLayoutFactory.fillDefaults().spacing(5,3).numColumns(1).applyTo(buttonComposite);

		Button addComponentButton = toolkit.createButton(buttonComposite, Messages.ComponentScopeDefinitionBlock_2, SWT.FLAT);
		GridDataFactory.fillDefaults().align(SWT.FILL, SWT.TOP).grab(false, false).applyTo(addComponentButton);
		addComponentButton.addSelectionListener(new SelectionAdapter() {
			@SuppressWarnings("unchecked")
			public void widgetSelected(SelectionEvent e) {
				// Add marks the editor dirty and redraws only when at least one component was
				// added.
				if (addComponents(editor, (List<ComponentWrapper>)fComponentList.getInput())) {
					editor.setDirty();
					fComponentList.refresh();
				}
			}
		});

		final Button removeComponentButton = toolkit.createButton(buttonComposite, Messages.ComponentScopeDefinitionBlock_3, SWT.FLAT);
		GridDataFactory.fillDefaults().align(SWT.FILL, SWT.TOP).grab(false, false).applyTo(removeComponentButton);
		removeComponentButton.addSelectionListener(new SelectionAdapter() {
			@SuppressWarnings("unchecked")
			public void widgetSelected(SelectionEvent e) {
				if (removeComponents(editor, (List<ComponentWrapper>)fComponentList.getInput())) {
					editor.setDirty();
					fComponentList.refresh();
				}
			}
		});
		// Remove starts disabled because nothing is selected yet. The listener below turns it on
		// only while the selection is not empty.
		removeComponentButton.setEnabled(false);

		fComponentList.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				ISelection selection = event.getSelection();
				removeComponentButton.setEnabled(selection != null && !selection.isEmpty());
			}
		});
		// These controls are usable only when the specific-components radio is selected.
		final Control[] controls=new Control[] {
			fComponentList.getTable(),removeComponentButton,addComponentButton
		};
		Display display = parent.getDisplay();
		// Deferred to a later UI cycle, so that it reads the radio selection set from initialState
		// below, not the new button's default state.
		display.asyncExec(new Runnable() {
			public void run() {
				setEnablementFor(controls, matchSpecificButton.getSelection());
			}
		});
		// A NullPointerException is thrown here if restoreState has not run first.
		matchAllButton.setSelection(this.initialState.matchAll);
		matchSpecificButton.setSelection(!this.initialState.matchAll);
		// keep the saved flag in step with the restored radio selection
		matchAll = this.initialState.matchAll;
		matchSpecificButton.addSelectionListener(new SelectionListener() {

			public void widgetSelected(SelectionEvent e) {
				setEnablementFor(controls,matchSpecificButton.getSelection());
			}

			public void widgetDefaultSelected(SelectionEvent e) {
				setEnablementFor(controls,matchSpecificButton.getSelection());
			}
		});
		// On a TeamRepositoryException the job throws it wrapped as a RuntimeException instead of
		// returning an error status.
		final Job populateCompsJob = new Job("Populate components") { //$NON-NLS-1$

			@Override
			protected IStatus run(IProgressMonitor monitor) {
				try {
					populateComps(editor);
				} catch (TeamRepositoryException e) {
					throw new RuntimeException(e);
				}
				return Status.OK_STATUS;
			}
		};
		((ArrayList<String>)fComponentList.getInput()).add(Messages.DisallowIncomingChangeAdvisorAspectEditor_LOADING_COMPONENTS);
		fComponentList.refresh();
		// As a system job it does not appear in the progress UI.
		populateCompsJob.setSystem(true);
		populateCompsJob.schedule();
		return fComponentList;
	}

	/**
	 * Sets every control in the array to the same enabled state.
	 */
	private void setEnablementFor(Control[] controls,boolean b) {
		for (Control w : controls) {
			w.setEnabled(b);
		}
	}


	@SuppressWarnings("unchecked")
	private void populateComps(ProcessAspectEditor editor) throws TeamRepositoryException {
		ProcessAspect aspect = editor.getAspect();
		IProcessItem underlyingProcessItem = aspect.getProcessContainerWorkingCopy().getUnderlyingProcessItem();
		ITeamRepository repo = (ITeamRepository)underlyingProcessItem.getOrigin();
		ArrayList<IComponentHandle> compHandles=new ArrayList<IComponentHandle>(this.initialState.comps.values());
		List<IComponent> full = repo.itemManager().fetchCompleteItems(compHandles, 0, null);
		List<ComponentWrapper> comps = (List<ComponentWrapper>)fComponentList.getInput();
		comps.clear();
		for (IComponent comp : full) {
			// A handle whose item could not be fetched comes back as null and is dropped, so it is
			// not written on the next save.
			if (comp == null) continue;
			comps.add(new ComponentWrapper(repo,comp));
		}
		Display display = fComponentList.getTable().getDisplay();
		if (display == null) {
			return;
		}
		// The refresh must run on the UI thread. It is skipped if the editor was closed while the
		// fetch ran.
		display.asyncExec(new Runnable() {
			public void run() {
				if (fComponentList.getTable().isDisposed()) {
					return;
				}
				fComponentList.refresh();
			}
		});
	}

	/**
	 * Shows a selection dialog right away, with a placeholder, while a job queries components in
	 * the background. It returns true only if at least one chosen element was a component added to
	 * the model.
	 */
	private boolean addComponents(ProcessAspectEditor editor, final List<ComponentWrapper> componentNameModel) {
		ProcessAspect aspect = editor.getAspect();
		IProcessItem underlyingProcessItem = aspect.getProcessContainerWorkingCopy().getUnderlyingProcessItem();
		final ITeamRepository repository = (ITeamRepository)underlyingProcessItem.getOrigin();
		Job fetchComponentNames = new Job(Messages.ComponentScopeDefinitionBlock_4) {

			@Override
			protected IStatus run(IProgressMonitor monitor) {
				// Holds either the wrapped components or, on failure, a single error message
				// string for the dialog to show.
				List components;
				try {
					components = queryComponents(repository,SubMonitor.convert(monitor));
				} catch (TeamRepositoryException x) {
					StatusUtil.log(this, x);
					components = Collections.singletonList(Messages.ComponentScopeDefinitionBlock_5);
				}
				final List toPassIn = components;
				// Dialog updates must happen on the UI thread, so the result is handed over
				// through the table's control.
				DisplayHelper.asyncExec(fComponentList.getControl(), new Runnable() {
					public void run() {
						fDialog.setFetchingDone();
						fDialog.setElements(toPassIn.toArray());
					}					
				});
				return Status.OK_STATUS;
			}
			// Two units of work: finding component handles, then fetching the full items.
			// Integer.MAX_VALUE places no practical limit on the result count.
			private List<ComponentWrapper> queryComponents(ITeamRepository repo,SubMonitor monitor) throws TeamRepositoryException {
				monitor.beginTask("Finding Components", 2); //$NON-NLS-1$
				IWorkspaceManager workspaceManager = SCMPlatform.getWorkspaceManager(repository);
				List<IComponentHandle> comps = workspaceManager.findComponents(IComponentSearchCriteria.FACTORY.newInstance(), Integer.MAX_VALUE, monitor.newChild(1));
				List<IComponent> complete = repo.itemManager().fetchCompleteItems(comps, 0, monitor.newChild(1));
				comps=null;
				ArrayList<ComponentWrapper> wrapped=new ArrayList<ComponentWrapper>(complete.size());
				for (IComponent comp : complete) {
					wrapped.add(new ComponentWrapper(repo,comp));
				}
				return wrapped;
			}
		};
		
		fDialog = new DeferredElementListSelectionDialog(fetchComponentNames, fComponentList.getControl().getShell(),new StringOrComponentWrapperLabelProvider());
		fDialog.setElements(new String[] { Messages.ComponentScopeDefinitionBlock_6 });
		fDialog.setTitle(Messages.ComponentScopeDefinitionBlock_7);
		fDialog.setMessage(Messages.ComponentScopeDefinitionBlock_8);
		fDialog.setComparator(new ViewerComparator());
		fetchComponentNames.setUser(false);
		fetchComponentNames.schedule();

		// open blocks until the dialog closes. Either way the fetch job is then cancelled, so a
		// query still running does not go on after the dialog is gone.
		if (fDialog.open() != Window.OK) {
			fetchComponentNames.cancel();
			return false;
		}

		fetchComponentNames.cancel();
		boolean added = false;
		Object[] result = fDialog.getResult();
		// Selected message strings are skipped, so picking only the placeholder adds nothing and
		// returns false.
		if (result != null)
			for (int i = 0; i < result.length; i++) {
				if(result[i] instanceof ComponentWrapper){
					ComponentWrapper comp=(ComponentWrapper)result[i];
					componentNameModel.add(comp);
					added = true;
				}
			}
		return added;
	}


	/**
	 * The settings as read from the memento. restoreState defaults them to match all with no
	 * components.
	 */
	private static class ComponentBlockState {
		boolean matchAll;
		/**
		 * Keyed by component UUID, so repeated IDs in the memento collapse to one entry.
		 */
		Hashtable<UUID,IComponentHandle> comps;
	}

	private ComponentBlockState initialState;
	/**
	 * Volatile because the radio listeners set it on the UI thread, while saveState reads it.
	 */
	private volatile boolean matchAll;

	/**
	 * Remove selected components from input list
	 */
	private boolean removeComponents(ProcessAspectEditor editor, List componentNameModel) {
		ISelection selection = fComponentList.getSelection();
		if (selection instanceof IStructuredSelection) {
			IStructuredSelection ss = (IStructuredSelection) selection;
			// Returns true only if the list changed, that is, if at least one selected entry was
			// present.
			return componentNameModel.removeAll(ss.toList());
		}
		return false;
	}

	/**
	 * Writes one "components" child holding the match-all flag and one "component" child per UUID.
	 * It always returns true.
	 */
	public boolean saveState(IMemento memento) {
		@SuppressWarnings("unchecked")
		List<ComponentWrapper> comps=(List<ComponentWrapper>)fComponentList.getInput();
		IMemento componentsRoot = memento.createChild("components"); //$NON-NLS-1$
		componentsRoot.putBoolean("match-all", matchAll); //$NON-NLS-1$
		if (comps.contains(Messages.DisallowIncomingChangeAdvisorAspectEditor_LOADING_COMPONENTS)) {
			// The saved components were never loaded, so the restored ones are written back as they were.
			for (UUID uuid : initialState.comps.keySet()) {
				componentsRoot.createChild("component").putString("uuid", uuid.getUuidValue()); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		for (Object comp:comps) {
			// The loading message is not a component; components added meanwhile are kept.
			if (!(comp instanceof ComponentWrapper)) continue;
			IMemento perComp = componentsRoot.createChild("component"); //$NON-NLS-1$
			perComp.putString("uuid", ((ComponentWrapper) comp).getComponent().getItemId().getUuidValue()); //$NON-NLS-1$
		}
		return true;
	}

	/**
	 * Rebuilds initialState from the memento. With no "components" child, it means all components
	 * and an empty list.
	 */
	public void restoreState(IMemento memento) {
		initialState = new ComponentBlockState();
		initialState.matchAll=true;
		initialState.comps=new Hashtable<UUID, IComponentHandle>();
		IMemento componentsRoot = memento.getChild("components"); //$NON-NLS-1$
		if (componentsRoot == null) {
			return;
		}
		// Boolean.valueOf is true only for "true", ignoring case. A missing or other value gives
		// false, which means specific components.
		initialState.matchAll=Boolean.valueOf(componentsRoot.getString("match-all")); //$NON-NLS-1$
		for (IMemento child:componentsRoot.getChildren()) {
			String uuidStr=child.getString("uuid");
			try {
				// An unparseable UUID string is logged and that entry is skipped; the rest of the
				// entries are still read.
				UUID uuid=UUID.valueOf(uuidStr);
				IComponentHandle handle=(IComponentHandle)IComponent.ITEM_TYPE.createItemHandle(uuid, null);
				initialState.comps.put(uuid, handle);
			} catch (IllegalArgumentException e) {
				StatusUtil.log(this, e);
			}
		}
	}

	/**
	 * Nothing to do here.
	 */
	public void dispose() {}

	/**
	 * Adds a bold heading, then builds the rest of the form with this editor as the one marked
	 * dirty.
	 */
	public void createControl(Composite parent, FormToolkit toolkit) {
		Label heading = toolkit.createLabel(parent, Messages.GenericComponentScopeAspectEditor_0);
		heading.setFont(getBoldFont());

		createControl(parent, toolkit, this);
	}

	/**
	 * The bold font comes from the shared JFace font registry, which owns it, so it is not
	 * disposed here.
	 */
	private Font getBoldFont() {
		return JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT);
	}
}
