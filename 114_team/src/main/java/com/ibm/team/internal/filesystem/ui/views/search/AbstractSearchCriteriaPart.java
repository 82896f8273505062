package com.ibm.team.internal.filesystem.ui.views.search;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.internal.snapshot.BaselineId;
import com.ibm.team.filesystem.client.internal.snapshot.SnapshotId;
import com.ibm.team.filesystem.client.internal.snapshot.WorkspaceId;
import com.ibm.team.filesystem.ui.wrapper.ComponentWrapper;
import com.ibm.team.filesystem.ui.wrapper.ContextWrapper;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.internal.filesystem.ui.picker.ComponentCombo;
import com.ibm.team.internal.filesystem.ui.picker.LocationCombo;
import com.ibm.team.internal.filesystem.ui.picker.OwnerSelectionField;
import com.ibm.team.internal.filesystem.ui.picker.RepositoryCombo;
import com.ibm.team.internal.filesystem.ui.picker.VersionablePicker;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.rcp.core.utils.StatusUtil;
import com.ibm.team.repository.rcp.ui.internal.databinding.CombinedStatus;
import com.ibm.team.repository.rcp.ui.operations.IOperationRunner;
import com.ibm.team.repository.rcp.ui.operations.IStatusCollector;
import com.ibm.team.repository.rcp.ui.operations.OperationFailedException;
import com.ibm.team.repository.rcp.ui.operations.RepositoryOperation;
import com.ibm.team.repository.rcp.ui.parts.AbstractPart;
import com.ibm.team.repository.rcp.ui.parts.IControlSite;
import com.ibm.team.repository.rcp.ui.utils.WidgetFactoryContext;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IContextHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.internal.util.ItemId;
import com.ibm.team.scm.common.internal.util.SiloedItemId;

import org.eclipse.core.databinding.observable.Realm;
import org.eclipse.core.databinding.observable.value.WritableValue;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.osgi.service.prefs.Preferences;

/**
 * Reusable search criteria UI composite
 */
public class AbstractSearchCriteriaPart<T extends AbstractSearchInput> extends AbstractPart
{
	private IOperationRunner background;
	
	private RepositoryCombo repositoryCombo;
	private ComponentCombo componentCombo;
	private LocationCombo locationCombo;
	private OwnerSelectionField ownerCombo;
	private VersionablePicker versionablePicker;
	private Text maxResultsText;
	
	private Preferences maxResultsPrefs;
	public static final String MAX_RESULTS_PREFS_KEY = "maxResults"; //$NON-NLS-1$

	/**
	 * Creates the part
	 *
	 * @param part parent site
	 * @param container part input
	 */
	public AbstractSearchCriteriaPart(IControlSite part, Object container)
	{
		super(part, container);
	}
	
	private CombinedStatus validationStatus = new CombinedStatus();
	private WritableValue componentLocationValidation =
		new WritableValue(Status.OK_STATUS, IStatus.class);
	private WritableValue maxResultsValidation =
		new WritableValue(Status.OK_STATUS, IStatus.class);
	
	/**
	 * Answer the repository combo
	 *
	 * @return repository combo
	 */
	public RepositoryCombo getRepositoryCombo()
	{
		return repositoryCombo;
	}
	
	/**
	 * Answer the component combo
	 *
	 * @return component combo
	 */
	public ComponentCombo getComponentCombo()
	{
		return componentCombo;
	}
	
	/**
	 * Answer the location combo
	 *
	 * @return location combo
	 */
	public LocationCombo getLocationCombo()
	{
		return locationCombo;
	}
	
	/**
	 * Answer the owner combo
	 *
	 * @return owner combo
	 */
	public OwnerSelectionField getOwnerCombo()
	{
		return ownerCombo;
	}
	
	/**
	 * Answer the versionable picker
	 *
	 * @return versionable picker
	 */
	public VersionablePicker getVersionablePicker()
	{
		return versionablePicker;
	}
	
	/**
	 * @return the max result text widget.
	 */
	public Text getMaxResultsText()
	{
		return maxResultsText;
	}
	
	/**
	 * Answer the validation status
	 *
	 * @return combined status
	 */
	public CombinedStatus getValidationStatus()
	{
		return validationStatus;
	}
	
	/**
	 * Create repository label
	 *
	 * @param parent parent control
	 * @param context widget factory context
	 * @return repository label
	 */
	public Label createRepoLabel(Composite parent, WidgetFactoryContext context)
	{
		return context.getToolkit().createLabel(
			parent, context.getMnemonics().generate(
				Messages.ChangeSetSearchCriteriaPart_repositoryComboLabel));
	}
	
	/**
	 * Create repository combo
	 *
	 * @param parent parent control
	 * @param prefs preferences node
	 * @param context widget factory context
	 * @return repository combo
	 */
	public RepositoryCombo createRepositoryCombo(
		Composite parent, Preferences prefs, WidgetFactoryContext context)
	{
		// The repository combo keeps its own state in the "repository" child of the given
		// preferences node.
		repositoryCombo = new RepositoryCombo(parent, prefs.node("repository"), context); //$NON-NLS-1$
		repositoryCombo.setLoginButtonText(Messages.ChangeSetSearchCriteriaPart_loginButtonLabel);
		return repositoryCombo;
	}
	
	/**
	 * Create component label
	 *
	 * @param parent parent control
	 * @param context widget factory context
	 * @return component label
	 */
	public Label createComponentLabel(Composite parent, WidgetFactoryContext context)
	{
		return context.getToolkit().createLabel(
			parent, context.getMnemonics().generate(
				Messages.ChangeSetSearchCriteriaPart_componentComboLabel));
	}
	
	/**
	 * Create the component combo
	 *
	 * @param parent parent control
	 * @param context widget factory context
	 * @return component combo
	 */
	public ComponentCombo createComponentCombo(Composite parent, WidgetFactoryContext context)
	{
		componentCombo = new ComponentCombo(parent,
			context, 1);
		// The background runner is only obtained here, so component/location validation depends on
		// this method having run.
		background = context.getBackgroundOperationRunner();
		return componentCombo;
	}
	
	/**
	 * Create location label
	 *
	 * @param parent parent control
	 * @param context widget factory context
	 * @return the created label
	 */
	public Label createLocationLabel(Composite parent, WidgetFactoryContext context)
	{
		return context.getToolkit().createLabel(
			parent, context.getMnemonics().generate(
				Messages.ChangeSetSearchCriteriaPart_locationComboLabel));
	}
	
	/**
	 * Create location combo
	 *
	 * @param parent parent control
	 * @param context widget factory context
	 * @param flags flags defined in LocationCombo
	 * @return location combo
	 */
	public LocationCombo createLocationCombo(Composite parent,
		WidgetFactoryContext context, int flags)
	{
		locationCombo = new LocationCombo(parent,
			context, null, flags);
		return locationCombo;
	}
	
	/**
	 * Create the location combo when showing the "Any" node
	 * 
	 * @param parent the composite to contain the widget.
	 * @param context the context.
	 * @param flags the combo flags.
	 * @param anyNodeText the label to represent the any node.
	 * @return the location combo.
	 */
	public LocationCombo createLocationCombo(Composite parent, WidgetFactoryContext context, int flags, String anyNodeText) {
        locationCombo = new LocationCombo(parent, context, null, flags, anyNodeText);
        return locationCombo;
    }
	
	/**
	 * Create owner label
	 * 
	 * @param parent parent control
	 * @param context wigget factory context
	 * @param text the label text
	 * @return owner label
	 */
	public Label createOwnerLabel(Composite parent, WidgetFactoryContext context, String text)
	{
		return context.getToolkit().createLabel(parent,	context.getMnemonics().generate(text));
	}
	
	/**
	 * Create owner picker
	 *
	 * @param parent parent control
	 * @param context widget factory context
	 * @param mode flags passed to the owner selection field
	 * @return owner picker
	 */
	public OwnerSelectionField createOwnerCombo(Composite parent, WidgetFactoryContext context, int mode)
	{
		ownerCombo = new OwnerSelectionField(parent, context, null, mode);
		return ownerCombo;
	}
	
	/**
	 * Create versionable label
	 *
	 * @param parent parent control
	 * @param context widget factory context
	 * @return versionable label
	 */
	public Label createVersionableLabel(Composite parent, WidgetFactoryContext context)
	{
		return context.getToolkit().createLabel(
			parent, context.getMnemonics().generate(
				Messages.ChangeSetSearchCriteriaPart_modifiesFileLabel));
	}
	
	/**
	 * Create file system picker
	 *
	 * @param parent parent control
	 * @param context widget factory context
	 * @return file system picker
	 */
	public VersionablePicker createVersionablePicker(Composite parent, WidgetFactoryContext context)
	{
		versionablePicker = new VersionablePicker(parent,
			context, VersionablePicker.FLAG_NONE);
		return versionablePicker;
	}

	/**
	 * Create the label for the max results text box.
	 * 
	 * @param parent the composite to contain the label
	 * @param context the widget factory context.
	 * @return the label.
	 */
	public Label createMaxResultLabel(Composite parent, WidgetFactoryContext context) {
		return context.getToolkit().createLabel(parent, context.getMnemonics().generate(Messages.AbstractSearchCriteriaPart_1));
	}
	
	/**
	 * Create the max results widget.
	 * 
	 * @param parent the parent composite.
	 * @param maxResultsPrefs the preferences node
	 * @param context the widget factory context.
	 * @return the text widget.
	 */
	public Text createMaxResultText(Composite parent, Preferences maxResultsPrefs, WidgetFactoryContext context) {
		// The node is kept so that maxResultsModify can persist each accepted value. The same key
		// is read again in initialize.
		this.maxResultsPrefs = maxResultsPrefs;
		// "100" is the default when no value has been stored under MAX_RESULTS_PREFS_KEY.
		String maxResults = maxResultsPrefs.get(MAX_RESULTS_PREFS_KEY, "100"); //$NON-NLS-1$
		maxResultsText = context.getToolkit().createText(parent, maxResults);
		return maxResultsText;
	}
	
	/**
	 * Initialize selection and listeners
	 *
	 * @param repo repository
	 * @param componentHandle component handle
	 * @param contextHandle workspace or baseline handle
	 * @param ownerId owner id
	 * @param versionableHandle versionable handle
	 */
	public void initialize(ITeamRepository repo,
		IComponentHandle componentHandle, IContextHandle contextHandle,
		ItemId<? extends IAuditable> ownerId, IVersionableHandle versionableHandle)
	{
		// The initial selection is applied before the listeners are attached, so setting it does
		// not trigger the change handlers. updateRepository at the end then propagates the
		// repository once.
		if (repo != null)
			repositoryCombo.setSelectedElement(repo);
		repositoryCombo.getSelectionProvider().addSelectionChangedListener(
			new ISelectionChangedListener() {
				public void selectionChanged(SelectionChangedEvent event)
				{
					repositoryComboSelectionChanged(event);
				}			
			});
		// The repository combo is always created first and is required; its status is combined
		// unconditionally. The other widgets are optional and only wired when their create method
		// was called.
		validationStatus.addStatus(repositoryCombo.getValidationStatus());
		
		if (componentCombo != null) {
			// A component id is only meaningful together with a repository; without both, the
			// combo falls back to "Any".
			if (componentHandle != null && repo != null) {
				ItemId<IComponent> componentId = new ItemId<IComponent>(componentHandle);
				componentCombo.setSelectedComponent(repo, componentId);
			}
			else
				componentCombo.selectTheAnyNode();
			componentCombo.getSelectionProvider().addSelectionChangedListener(
				new ISelectionChangedListener() {
					public void selectionChanged(SelectionChangedEvent event)
					{
						componentComboSelectionChanged();
					}	
				});		
			validationStatus.addStatus(componentLocationValidation);
		}
		
		if (locationCombo != null) {
			SnapshotId initialSnapshot = null;
			// Only workspace and baseline handles map to a snapshot. Any other context type, or a
			// missing repository, leaves the selection at "Any".
			if (contextHandle != null && repo != null) {
				if (contextHandle instanceof IWorkspaceHandle) {
					IWorkspaceHandle wh = (IWorkspaceHandle) contextHandle;
					initialSnapshot = WorkspaceId.create(repo, wh);
				} else if (contextHandle instanceof IBaselineHandle) {
					IBaselineHandle bh = (IBaselineHandle) contextHandle;
					initialSnapshot = BaselineId.create(repo, bh);	
				}
			}
			if (initialSnapshot == null)
				locationCombo.selectTheAnyNode();
			else
				locationCombo.setSelectedSnapshot(initialSnapshot);
			locationCombo.getSelectionProvider().addSelectionChangedListener(
				new ISelectionChangedListener() {
					public void selectionChanged(SelectionChangedEvent event)
					{
						locationComboSelectionChanged();
					}
				});
		}
		
		if (ownerCombo != null) {
			// A null-item owner id is treated the same as no owner and selects "Any".
			if (ownerId != null && repo != null && !ownerId.isNull()) {
				// The owner field is given the repository before the selection so the owner id can
				// be resolved against it.
				ownerCombo.setRepository(repo);
				ownerCombo.setSelection(ownerId);
			} else {
				ownerCombo.selectTheAnyNode();
			}
			ownerCombo.getSelectionProvider().addSelectionChangedListener(
				new ISelectionChangedListener() {
					public void selectionChanged(SelectionChangedEvent event)
					{
						ownerComboSelectionChanged();
					}
				});			
		}
		
		if (versionablePicker != null) {
			// The versionable is only preselected when its component is known, since the item id
			// combines both handles.
			if (versionableHandle != null && componentHandle != null) {
				SiloedItemId item = SiloedItemId.create(versionableHandle, componentHandle);
				versionablePicker.setItem(item);
			}
			validationStatus.addStatus(versionablePicker.getValidationStatus());
		}
		
		if (maxResultsText != null) {
            // The text is reloaded from preferences, so a value typed before initialize is
            // replaced by the stored one, with "100" when nothing is stored.
            String maxResults = maxResultsPrefs.get(MAX_RESULTS_PREFS_KEY, "100"); //$NON-NLS-1$
            maxResultsText.setText(maxResults);
            // The modify listener is added after setText, so the initial value is not validated or
            // written back.
            maxResultsText.addModifyListener(new ModifyListener() {
                public void modifyText(ModifyEvent e) {
                    maxResultsModify(e);
                }
            });
            validationStatus.addStatus(maxResultsValidation);
		}
		
		// Pushes the current repository into the dependent combos once, covering both a preset
		// repository and one the combo picked itself.
		updateRepository(repositoryCombo.getRepository());
	}
		
	/**
	 * Handle change in repository selection
	 * @param event selection changed event
	 */
	public void repositoryComboSelectionChanged(SelectionChangedEvent event)
	{
		ITeamRepository repository = repositoryCombo.getRepository();
		updateRepository(repository);
	}
	
	/**
	 * Update widgets with new selected repository
	 *
	 * @param repository selected repository, or null if none
	 */
	public void updateRepository(ITeamRepository repository)
	{
		// A null repository is passed through as well, clearing the dependent combos when no
		// repository is selected.
		if (componentCombo != null)
			componentCombo.setRepository(repository);
		
		if (locationCombo != null)
			locationCombo.setRepository(repository);
		
		if (ownerCombo != null)
			ownerCombo.setRepository(repository);
			
	}
	
	/**
	 * Handle change to location selection
	 */
	public void locationComboSelectionChanged()
	{
		updateComponentValidation();
	}
	
	/**
	 * Update the component validation status based on the selections in the component and location
	 * combo.
	 */
	public void updateComponentValidation() {
		// fire versionable picker event
		if (versionablePicker != null)
			versionablePicker.setWorkspace(locationCombo.getSelectedSnapshot());
			
		// locationCombo is dereferenced without a null check, so this method expects the location
		// combo to have been created.
		final ContextWrapper location = locationCombo.getSelectedLocation();
		final ComponentWrapper componentWrapper;
		if (componentCombo != null)
			componentWrapper = componentCombo.getComponent();
		else
			componentWrapper = null;
		// Validation only runs when both a location and a component are chosen; if either is "Any"
		// (null), the pair cannot conflict and the status is reset to OK.
		if (location != null && componentWrapper != null) {
			// pending status until the background check finishes
			componentLocationValidation.setValue(StatusUtil.newStatus(this,
				IStatus.ERROR, -1163014131,
				Messages.ChangeSetSearchCriteriaPart_0));
			// The realm is captured on the calling thread so the background job can post its
			// result back to the thread that owns the observable value.
			final Realm realm = componentLocationValidation.getRealm();
			// The membership check needs a repository round trip, so it runs on the background
			// runner taken from the context in createComponentCombo. That method must have been
			// called before this path is reached.
			background.enqueue(Messages.ChangeSetSearchCriteriaPart_validatingSelectionJobName, new RepositoryOperation() {
				@Override
				public void repositoryRun(IProgressMonitor monitor, IStatusCollector problems)
						throws TeamRepositoryException, FileSystemException, OperationFailedException {
					final ItemId<IComponent> component = componentWrapper.getLocator().getItemId();
					final boolean containsWrapper = location.getComponents(monitor).contains(component);
					// WritableValue must be changed inside its realm, so the result is posted
					// there with asyncExec instead of being set from the job thread.
					realm.asyncExec(new Runnable() {
						public void run() {
							if (containsWrapper)
								componentLocationValidation.setValue(Status.OK_STATUS);
							else
								componentLocationValidation.setValue(StatusUtil.newStatus(this, Messages.ChangeSetSearchCriteriaPart_missingComponentErrorMessage));
						}
					});
				}				
			});
		} else {
			componentLocationValidation.setValue(Status.OK_STATUS);
		}
	}
	
	/**
	 * Handle change to component selection
	 */
	public void componentComboSelectionChanged()
	{
		// locationCombo is used without a null check, so a part with a component combo but no
		// location combo fails here when the component changes.
		ComponentWrapper selectedComponent = componentCombo.getComponent();
		// When no component is chosen, the null item id is passed so the location combo is not
		// left restricted to a component that is no longer selected.
		locationCombo.setComponent(
			selectedComponent != null ? selectedComponent.getLocator().getItemId() : 
				ItemId.getNullItem(IComponent.ITEM_TYPE));
		
		updateComponentValidation();
	}
	
	
	/**
	 * Handle change to owner selection
	 */
	public void ownerComboSelectionChanged()
	{
	}
	
	/**
	 * Validate the entered max result number.
	 * 
	 * @param event the event that occurred on the widget.
	 */
	public void maxResultsModify(ModifyEvent event) {
	    // Any parse failure or a value of zero or less sets the same error status and leaves the
	    // stored preference unchanged. Only a positive value is written back, in normalized form,
	    // so " 0050" style input that parses is saved as "50".
	    String text = maxResultsText.getText();
	    // The message names the field using the label text with mnemonic ampersands removed, and
	    // quotes Integer.MAX_VALUE as the upper bound because anything larger fails to parse as an
	    // int.
	    String error = NLS.bind(Messages.AbstractSearchCriteriaPart_0, Messages.AbstractSearchCriteriaPart_1.replaceAll("&", ""), Integer.valueOf(Integer.MAX_VALUE)); //$NON-NLS-1$ //$NON-NLS-2$
	    try {
	        // Values above Integer.MAX_VALUE, such as "3000000000", throw NumberFormatException
	        // here and are reported with the same error as non-numeric text.
	        int i = Integer.parseInt(text);
	        if (i > 0) {
	            maxResultsValidation.setValue(Status.OK_STATUS);
	            maxResultsPrefs.put(MAX_RESULTS_PREFS_KEY, Integer.toString(i));
	        } else {
	            maxResultsValidation.setValue(StatusUtil.newStatus(this, error));
	        }
	    } catch (NumberFormatException e) {
	        maxResultsValidation.setValue(StatusUtil.newStatus(this, error));
	    }
	}
	
	/**
	 * Answer the selected repository
	 * 
	 * @return teamRepository
	 */
	public ITeamRepository getRepository()
	{
		return repositoryCombo.getRepository();
	}

	/**
	 * @return null
	 */
	public T getResult() {
		// The base part builds no search input; subclasses are expected to override this to
		// produce a T.
		return null;
	}
}
