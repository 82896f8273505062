/*
 * Builds the change set search form and turns its widget state back into search criteria. The
 * constructor lays out three groups of rows, each with a label beside a control spanning two
 * columns. The groups are where to search, change set properties and the kind of change. It then
 * fills the widgets from the Input's criteria. getResult reads every control and builds a fresh
 * IChangeSetSearchCriteria that is wrapped, together with the repository and result cap, in a
 * ChangeSetSearchCriteria. The change-kind check boxes encode their flag as widget data, and
 * setTypeFlags and getSelectedTypeFlags convert between those boxes and one int, where -1 means
 * the kind is not filtered.
 */
package com.ibm.team.internal.filesystem.ui.views.search.changeset;

import com.ibm.team.filesystem.ui.wrapper.ComponentWrapper;
import com.ibm.team.filesystem.ui.wrapper.ContextWrapper;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.internal.filesystem.ui.picker.ComponentCombo;
import com.ibm.team.internal.filesystem.ui.picker.DatePickerControl;
import com.ibm.team.internal.filesystem.ui.picker.LocationCombo;
import com.ibm.team.internal.filesystem.ui.picker.OwnerSelectionField;
import com.ibm.team.internal.filesystem.ui.picker.RepositoryCombo;
import com.ibm.team.internal.filesystem.ui.picker.VersionablePicker;
import com.ibm.team.internal.filesystem.ui.views.search.AbstractSearchCriteriaPart;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.rcp.common.NullUtil;
import com.ibm.team.repository.rcp.ui.parts.IControlSite;
import com.ibm.team.repository.rcp.ui.parts.WidgetToolkit;
import com.ibm.team.repository.rcp.ui.utils.LayoutConstants2;
import com.ibm.team.repository.rcp.ui.utils.MnemonicGenerator;
import com.ibm.team.repository.rcp.ui.utils.WidgetFactoryContext;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.dto.IChangeSetSearchCriteria;
import com.ibm.team.scm.common.internal.util.ItemId;
import com.ibm.team.scm.common.internal.util.SiloedItemId;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.util.Geometry;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Text;
import org.osgi.service.prefs.Preferences;

public class ChangeSetSearchCriteriaPart extends AbstractSearchCriteriaPart<ChangeSetSearchCriteria> {

	private DatePickerControl afterDate;
	private DatePickerControl beforeDate;
	private OwnerSelectionField suspendedBy;
	private Text filename;
	private Button searchByTypeButton;

	/**
	 * Holds the values that seed the part. The setters return this so they can be chained. The
	 * repository starts as null, and the criteria start as an empty factory instance, so the
	 * constructor can always read from them.
	 */
	public static class Input {
        private ITeamRepository repo = null;
        private IChangeSetSearchCriteria searchCriteria = IChangeSetSearchCriteria.FACTORY
                .newInstance();
		private boolean changePropertiesEnabled;
        
		public Input setChangePropertiesEnabled(boolean enabled) {
            changePropertiesEnabled = enabled;
            return this;
        }

		public Input setRepository(ITeamRepository repo) {
			this.repo = repo;
			return this;
		}
        public Input setSearchCriteria(IChangeSetSearchCriteria searchCriteria) {
			this.searchCriteria = searchCriteria;
			return this;
		}
        
		public ITeamRepository getRepository() {
			return repo;
		}

		public IChangeSetSearchCriteria getSearchCriteria() {
			return searchCriteria;
		}
        
        /**
         * Whether the change properties are enabled for this input.
         */
        public boolean changePropertiesEnabled() {
            return changePropertiesEnabled;
        }

	}
	
	/**
	 * Filled only by createTypeButton and read by the flag and enablement helpers, so every type
	 * box must be created before setTypeFlags or updateSearchByType runs.
	 */
	private List<Button> typeButtons = new ArrayList<Button>();

	/**
	 * @param site 
	 * @param input The change set search criteria for this part
	 */
	public ChangeSetSearchCriteriaPart(IControlSite site, Input input) {
		super(site, input);
		WidgetFactoryContext context = site.getContext();
		Composite parent = site.getParent();
		MnemonicGenerator mnemonics = context.getMnemonics();
		// Shared layout template: fill horizontally, grab extra width, with a width hint of 300
		// and the default height (-1). Each use copies it before adding a span, so the template
		// itself stays unchanged.
		GridDataFactory dynamicData = GridDataFactory.fillDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).hint(300, -1);
		Preferences prefs = getConfigPrefs();
		WidgetToolkit toolkit = context.getToolkit();
		Group whereToSearch = new Group(parent, SWT.NONE);
		whereToSearch.setText(Messages.ChangeSetSearchCriteriaPart_contextGroup);
		createRepoLabel(whereToSearch, context);
		// repository combo
		RepositoryCombo repo = createRepositoryCombo(whereToSearch, prefs.node("repository"), context); //$NON-NLS-1$
		dynamicData.copy().span(2, 1).applyTo(repo.getControl());

		// component combo
		createComponentLabel(whereToSearch, context);
		ComponentCombo component = createComponentCombo(whereToSearch, context);
		dynamicData.copy().span(2, 1).applyTo(component.getControl());

		// location label
		createLocationLabel(whereToSearch, context);
		// location combo
		LocationCombo locationCombo = createLocationCombo(whereToSearch, context, 7);
		dynamicData.copy().span(2, 1).applyTo(locationCombo.getControl());

		// suspended by label
		toolkit.createLabel(whereToSearch, mnemonics.generate(Messages.ChangeSetSearchCriteriaPart_suspendedComboLabel));
		// suspended by field
		suspendedBy = new OwnerSelectionField(whereToSearch, context, null, 5);
		// Starts the suspended-by field on its "any" entry, so no suspending contributor is chosen
		// by default.
		suspendedBy.selectTheAnyNode();
		dynamicData.copy().span(2, 1).applyTo(suspendedBy.getControl());
		
		// search result number field
		createMaxResultLabel(whereToSearch, context);
		Text maxResultText = createMaxResultText(whereToSearch, prefs, context);
		dynamicData.copy().span(2, 1).applyTo(maxResultText);

		Dialog.applyDialogFont(whereToSearch);
		// Three columns fit a label followed by a control spanning two, which is how every row in
		// this group is laid out.
		GridLayoutFactory.fillDefaults().numColumns(3).extendedMargins(LayoutConstants2.getGroupMargins()).generateLayout(whereToSearch);

		//====================================
		//creator, after and before
		//====================================
		Group propertyGroup = new Group(parent, SWT.NONE);
		propertyGroup.setText(Messages.ChangeSetSearchCriteriaPart_propertyGroup);
		
		createOwnerLabel(propertyGroup, context, Messages.ChangeSetSearchCriteriaPart_creatorComboLabel);
		OwnerSelectionField owner = createOwnerCombo(propertyGroup, context, 5);
		dynamicData.copy().span(2, 1).applyTo(owner.getControl());
		
		// after date
		toolkit.createLabel(propertyGroup, mnemonics.generate(Messages.ChangeSetSearchCriteriaPart_afterDateLabel));
		afterDate = new DatePickerControl(propertyGroup, context, DateFormat.getDateInstance(DateFormat.MEDIUM));
		dynamicData.copy().span(2, 1).applyTo(afterDate.getControl());

		// before date
		toolkit.createLabel(propertyGroup, mnemonics.generate(Messages.ChangeSetSearchCriteriaPart_beforeDateLabel));
		beforeDate = new DatePickerControl(propertyGroup, context, DateFormat.getDateInstance(DateFormat.MEDIUM));

		dynamicData.copy().span(2, 1).applyTo(beforeDate.getControl());
		
		Dialog.applyDialogFont(propertyGroup);
		GridLayoutFactory.fillDefaults().numColumns(3).extendedMargins(LayoutConstants2.getGroupMargins()).generateLayout(propertyGroup);

		//======================
		//  change group
		//======================
		Group changeGroup = new Group(parent, SWT.NONE);
		changeGroup.setText(Messages.ChangeSetSearchCriteriaPart_changeGroup);

		// versionable picker
		createVersionableLabel(changeGroup, context); 
		
		VersionablePicker versionable = createVersionablePicker(changeGroup, context);
		GridDataFactory.fillDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).hint(170, -1).applyTo(versionable.getTextControl());
		
		//text field for name
		toolkit.createLabel(changeGroup, mnemonics.generate(Messages.ChangeSetSearchCriteriaPart_filenameFieldLabel));
		filename = toolkit.createText(changeGroup, NullUtil.safeString(input.getSearchCriteria().getName()));
		// The file name text is seeded from the criteria's name. An empty box later means that no
		// name is searched for.
		GridDataFactory.generate(filename, 2, 1);
		//  search by type button
		Composite searchByTypeWrapper = toolkit.createComposite(changeGroup);
		searchByTypeButton = toolkit.createButton(searchByTypeWrapper, mnemonics.generate(Messages.ChangeSetSearchCriteriaPart_searchByTypeCheckbox), SWT.CHECK);
		searchByTypeButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				super.widgetSelected(e);
				updateSearchByType();
			}
		});
		GridDataFactory.fillDefaults().align(SWT.FILL, SWT.CENTER).grab(false, true).applyTo(searchByTypeButton);

		Dialog.applyDialogFont(searchByTypeWrapper);
		GridLayoutFactory.fillDefaults().generateLayout(searchByTypeWrapper);
		// The checkbox wrapper's height hint is the component-wise maximum of the checkbox, the
		// file name text and the versionable picker button. This keeps the checkbox row as tall as
		// the rows beside it.
		Point preferredSize = searchByTypeButton.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		Point previousRowSize = filename.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		Point buttonSize = getVersionablePicker().getButtonControl().computeSize(SWT.DEFAULT, SWT.DEFAULT);
		preferredSize = Geometry.max(Geometry.max(buttonSize, previousRowSize), preferredSize);
		GridDataFactory.fillDefaults().hint(SWT.DEFAULT, preferredSize.y).align(SWT.FILL,  SWT.CENTER).applyTo(searchByTypeWrapper);
		//type buttons: one check box per change kind, enabled only when searching by type
		Composite typesWrapper = toolkit.createComposite(changeGroup);
		Composite types = toolkit.createComposite(typesWrapper);
		// Each box carries its own bit, 1, 16, 2, 4 or 8. getSelectedTypeFlags ORs the bits of the
		// checked boxes, so checking add and move gives 1 | 8 = 9.
		createTypeButton(types, context, Messages.ChangeSetSearchCriteriaPart_addKindCheckbox, 1);
		createTypeButton(types, context, Messages.ChangeSetSearchCriteriaPart_deleteKindCheckbox, 16);
		createTypeButton(types, context, Messages.ChangeSetSearchCriteriaPart_modifyKindCheckbox, 2);
		createTypeButton(types, context, Messages.ChangeSetSearchCriteriaPart_renameKindCheckbox, 4);
		createTypeButton(types, context, Messages.ChangeSetSearchCriteriaPart_moveKindCheckbox, 8);
		// This must follow all five createTypeButton calls, because it only sets boxes that are
		// already in typeButtons.
		setTypeFlags(input.getSearchCriteria().getChangeType());

		RowLayout row = new RowLayout();
		row.fill = true;
		row.marginBottom = 0;
		row.marginTop = 0;
		row.marginLeft = 0;
		row.marginRight = 0;
		// The row layout has no margins and packs its boxes, so the check boxes sit flush in one
		// wrapping row.
		row.pack = true;
		types.setLayout(row);
		GridDataFactory.fillDefaults().grab(true, true).align(SWT.FILL, SWT.CENTER).applyTo(types);
		GridLayoutFactory.fillDefaults().applyTo(typesWrapper);
		GridDataFactory.fillDefaults().grab(true, false).span(2, 1).applyTo(typesWrapper);
		Dialog.applyDialogFont(changeGroup);
		GridLayoutFactory.fillDefaults().numColumns(3).extendedMargins(LayoutConstants2.getGroupMargins()).generateLayout(changeGroup);

		//initialize widgets from state of input
		IContributorHandle authorHandle = input.getSearchCriteria().getAuthor();
		// A missing author becomes a null id rather than an ItemId wrapping null, so initialize
		// sees no owner.
		ItemId<IContributor> authorId = (authorHandle == null) ? null : new ItemId<IContributor>(authorHandle);
		initialize(input.getRepository(), input.getSearchCriteria().getComponent(), input.getSearchCriteria().getContext(), authorId, input.getSearchCriteria().getItem());

		// finish formatting
		Dialog.applyDialogFont(parent);
		GridLayoutFactory.fillDefaults().generateLayout(parent);
		// These run last so that the dependent widgets and the enabled state of the type boxes
		// match the values loaded by initialize and setTypeFlags.
		componentComboSelectionChanged();
		updateSearchByType();
	}

	private void setTypeFlags(int changeType) {
		// -1 means the search is not filtered by kind: the checkbox is cleared and only the box
		// whose flag is 16 is checked. Any other value checks the search-by-type box and every box
		// whose bit is set; for example, 6 checks the boxes flagged 2 and 4.
		if (changeType == -1) {
			searchByTypeButton.setSelection(false);
			changeType = 16;
		} else {
			searchByTypeButton.setSelection(true);
		}
		for (Button next : typeButtons) {
			int nextData = (Integer) next.getData();
			next.setSelection((nextData & changeType) != 0);
		}
	}

	private int getSelectedTypeFlags() {
		// When search-by-type is off, -1 is returned whatever the boxes show. When it is on with
		// no box checked, the result is 0.
		if (!searchByTypeButton.getSelection()) {
			return -1;
		}
		int flags = 0;
		for (Button next : typeButtons) {
			int nextData = (Integer) next.getData();
			if (next.getSelection()) {
				flags |= nextData;
			}
		}
		return flags;
	}

	protected void updateSearchByType() {
		// The type boxes are usable only while the search-by-type checkbox is selected; their
		// checked state is kept while they are disabled.
		boolean enabled = searchByTypeButton.getSelection();
		for (Button typeButton : typeButtons) {
			typeButton.setEnabled(enabled);
		}
	}

	/**
	 * Creates a check box for a change kind and remembers its flag.
	 * @param row the composite holding the button
	 * @param context 
	 * @param label 
	 * @param flag the change kind flag stored as the button's data
	 */
	private Button createTypeButton(Composite row, WidgetFactoryContext context, String label, int flag) {
		Button result = context.getToolkit().createButton(row, context.getMnemonics().generate(label), SWT.CHECK);
		result.setData(flag);
		typeButtons.add(result);
		return result;
	}

	@Override
	public void updateRepository(ITeamRepository repository) {
		super.updateRepository(repository);
		// Besides the base handling, the suspended-by field is pointed at the new repository so
		// that its contributor choices come from it.
		suspendedBy.setRepository(repository);
	}

	/**
	 * @return the preferences for this part
	 */
	protected IEclipsePreferences getConfigPrefs() {
		// Preferences live in the configuration scope under a node named after the concrete class,
		// so each subclass keeps its own repository and max-result settings.
		return new ConfigurationScope().getNode("com.ibm.team.filesystem.ide.ui/" + getClass().getName()); //$NON-NLS-1$
	}
	
	/**
	 * Return search criteria constructed from the controls' current state
	 * @return search criteria for this part
	 */
	public ChangeSetSearchCriteria getResult() {
		IChangeSetSearchCriteria criteria = IChangeSetSearchCriteria.FACTORY.newInstance();
		ComponentWrapper componentWrapper = getComponentCombo().getComponent();
		if (componentWrapper != null) {
			criteria.setComponent((IComponentHandle) componentWrapper.getLocator().toHandle());
		}
		IContributorHandle owner = getOwner();
		IContributorHandle suspendedBy = getSuspendedBy();
		ContextWrapper location = getLocationCombo().getSelectedLocation();
		if (suspendedBy != null) {
			criteria.setSuspendedBy(suspendedBy);
		}
		// A context is set only when no suspending contributor is chosen. Picking one in the
		// suspended-by field causes the selected location to be ignored.
		if (location != null && suspendedBy == null) {
			criteria.setContext(location.getContextHandle());
		}
		if (owner != null) {
			criteria.setAuthor(owner);
		}
		SiloedItemId item = getVersionablePicker().getSelection();
		// A null selection from the versionable picker leaves the item criterion unset.
		if (!item.isNull()) {
			criteria.setItem(item.toHandle());
		}
		String nameText = filename.getText();
		if (nameText.equals("")) { //$NON-NLS-1$
			criteria.setName(null);
		} else {
			criteria.setName(nameText);
		}
		// The change type is -1 when search-by-type is off, otherwise the OR of the checked kind
		// flags.
		criteria.setChangeType(getSelectedTypeFlags());
		criteria.setModifiedBefore(getBeforeDate());
		criteria.setModifiedAfter(getAfterDate());
		// Text that does not parse as an int, including an empty box, leaves the cap at 100. A
		// parsed value, even zero or a negative number, is passed on as typed.
		int maxResults = 100;
		String text = getMaxResultsText().getText();
		try {
			maxResults= Integer.parseInt(text);
		} catch(NumberFormatException e) {
		}
		return new ChangeSetSearchCriteria(getRepository(), criteria, maxResults);
	}

	private IContributorHandle getSuspendedBy() {
		return getContributorFrom(suspendedBy);
	}

	private Timestamp getBeforeDate() {
		// A date counts only if the picker's structured selection holds a Timestamp first; any
		// other selection gives null, so that bound is not set.
		Object sel = getSelection(beforeDate.getSelection());
		if (sel instanceof Timestamp) {
			return(Timestamp) sel;
		}
		return null;
	}

	private Timestamp getAfterDate() {
		Object sel = getSelection(afterDate.getSelection());
		if (sel instanceof Timestamp) {
			return (Timestamp) sel;
		}
		return null;
	}

	private Object getSelection(ISelection selection) {
		// A selection that is not structured yields null, which the date getters treat as no date.
		if (selection instanceof IStructuredSelection) {
			IStructuredSelection ss = (IStructuredSelection) selection;
			return ss.getFirstElement();
		}
		return null;
	}
	private IContributorHandle getOwner() {
		return getContributorFrom(getOwnerCombo());
	}

	private static IContributorHandle getContributorFrom(OwnerSelectionField field) {
		// A null selection gives null. A selected item whose handle is not a contributor handle
		// also gives null, so only real contributors reach the criteria.
		ItemId<? extends IAuditable> selectedOwner = field.getSelection();
		if (selectedOwner == null) {
			return null;
		}
		IAuditableHandle result = (IAuditableHandle)selectedOwner.toHandle();
		if (result instanceof IContributorHandle) {
			return (IContributorHandle) result;
		}
		return null;
	}

}
