/*
 * Edits one attribute group style resource through a two-column SWT form with name, ID and
 * description fields, a checkable table of content types, and a row of buttons beneath it. The
 * constructor builds every control and loads the table rows from
 * MimeTypeRegistry.ATTRIBUTE_GROUP_VALID_TYPES_LIST. inputChanged must then supply the resource,
 * because the model getters, setters and validators all read it. Focus-lost handlers validate the
 * name and ID, write accepted text straight into the style and mark the panel dirty; invalid text
 * shows a warning decoration and raises the owning dialog's error count. Checking rows and using
 * the buttons add or remove ValidContentType entries and toggle each entry's default flag, and the
 * label provider marks default types in the row text.
 */
package com.ibm.rdm.ui.attribute;

import com.ibm.rdm.attribute.style.StyleFactory;
import com.ibm.rdm.attribute.style.ValidContentType;
import com.ibm.rdm.client.api.AttributeGroup;
import com.ibm.rdm.emf.attribute.query.AttributeGroupStyleQueryManager;
import com.ibm.rdm.emf.document.AttributeUtil;
import com.ibm.rdm.emf.resource.attribute.style.AttributeGroupStyleResource;
import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.utils.MimeType;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;
import com.ibm.rdm.ui.RDMUIMessages;
import com.ibm.rdm.ui.dialogs.AttributeGroupDialog;
import com.ibm.rdm.ui.widget.PanelChangeListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.emf.common.util.EList;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.fieldassist.FieldDecoration;
import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

public class AttributeGroupPanel extends Composite {

	/**
	 * registered panel change listeners
	 */
	private List<PanelChangeListener> listeners = new ArrayList<PanelChangeListener>();

	/**
	 * The edited model, which stays null until inputChanged runs. Every model getter, setter and
	 * uniqueness check dereferences it.
	 */
	private AttributeGroupStyleResource attributeGroupStyleResource;

	private Text nameText;

	private Text groupIDText;

	private Text descriptionText;

	/**
	 * Set true by the name, ID and description focus handlers after they write to the model. Table
	 * and button edits do not change it.
	 */
	private boolean dirty = false;

	/**
	 * When true, the ID field is read-only and isGroupIDValid skips its leading-digit and
	 * leading-xml checks.
	 */
	private boolean modifyState = false;

	private Table validContentTypesTable;

	private TableViewer validContentTypesTableViewer;

	private Button groupApplyToAllArtifactsButton;

	private Project project;

	/**
	 * Loaded in init(), which runs after the name and ID decorations are created, so those
	 * decorations start without an image until setDecorationForControl sets one.
	 */
	private Image warningImage;

	/**
	 * Every control that addInputControlErrorDecoration has decorated, in creation order.
	 */
	private List<Control> decoratedInputControls = new LinkedList<Control>();

	private AttributeGroupDialog dialog;

	/**
	 * Key under which each decorated control stores its ControlDecoration through setData;
	 * setDecorationForControl reads it back.
	 */
	private static final String CONTROL_DECORATOR_KEY = "CONTROL_DECORATOR_KEY"; //$NON-NLS-1

	/**
	 * Text of the default toggle button when the selected type is not default for this group;
	 * UNAPPLY_LABEL is shown when it is.
	 */
	protected static final String APPLY_LABEL = RDMUIMessages.AttributeGroupPanel_apply_new;

	protected static final String UNAPPLY_LABEL = RDMUIMessages.AttributeGroupPanel_do_not_apply_new;

	public AttributeGroupPanel(AttributeGroupDialog dialog, Composite parent,
			int firstColumnWidth, Project project) {
		super(parent, SWT.NONE);

		this.project = project;
		this.dialog = dialog;
		// createControl builds the widgets and sets the table input, but the style resource is not
		// known yet, so the fields stay empty until inputChanged.
		createControl();
	}

	public void addPanelListener(PanelChangeListener listener) {
		listeners.add(listener);
	}

	public void removePanelListener(PanelChangeListener listener) {
		if (listeners.contains(listener)) {
			listeners.remove(listener);
		}
	}

	/**
	 * Stores the resource that all model accessors read and then refreshes the widgets from it. It
	 * must therefore run before any focus handler, button or validator touches the model.
	 */
	public void inputChanged(AttributeGroupStyleResource styleResource) {
		
		attributeGroupStyleResource = styleResource;
		updatePresentation(styleResource);
	}

	private void updatePresentation(AttributeGroupStyleResource styleResource) {
		nameText.setText(getGroupName());
		groupIDText.setText(getGroupID());
		descriptionText.setText(getGroupDescription());
		setValidContentTypes(styleResource);
		// The first row is selected before setApplyButtonState, which reads getSelection()[0] and
		// so needs a selected row; the table must therefore hold at least one type.
		validContentTypesTable.select(0);
		setApplyButtonState();
	}

	/**
	 * Checks each table row whose MimeType string equals the name of one of the style's valid
	 * content types. Every type is compared against every row, so two types and ten rows cost
	 * twenty comparisons. Rows are only checked here, never cleared. The viewer refresh reruns the
	 * label provider so that default types show their marker text.
	 */
	private void setValidContentTypes(AttributeGroupStyleResource styleResource) {
		EList<ValidContentType> validContentTypes = styleResource
				.getAttributeGroupStyle().getValidContentTypes();
		TableItem[] items = validContentTypesTable.getItems();
		MimeType mimeTypeItem = null;

		int i = 0;
		for (ValidContentType validContentType : validContentTypes) {
			i = 0;
			for (TableItem item : items) {
				mimeTypeItem = (MimeType)item.getData();
				if( mimeTypeItem.getMimeType().equals(validContentType.getName())) {
					items[i].setChecked(true);
				}
				i++;
			}
		}
		validContentTypesTableViewer.refresh();
	}

	/**
	 * Controls are created in the order they fill the two-column grid, label then field, so each
	 * call adds one row. init() comes last because it sets the viewer input, which needs the
	 * viewer made in createValidTypesTable.
	 */
	public void createControl() {

		GridLayout layout = new GridLayout(2, false);
		setLayout(layout);

		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		setLayoutData(gridData);

		createNameText();
		createGroupIDText();

		createGroupDescriptionText();

		createValidTypesTable();

		createValidTypesButtons();

		init();
	}

	private void createGroupIDText() {
		Label name = new Label(this, SWT.NONE);
		name.setText(RDMUIMessages.AttributeGroupPanel_group_id);
		GridData gridData = new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false);
		name.setLayoutData(gridData);
		
		groupIDText = new Text(this, SWT.BORDER);
		gridData = new GridData(SWT.FILL,SWT.FILL, true, false);
		groupIDText.setLayoutData(gridData);

		// Registers the hidden decoration that setDecorationForControl later shows for an invalid
		// ID.
		addInputControlErrorDecoration(groupIDText);
		groupIDText.addFocusListener(new FocusListener() {

			public void focusGained(FocusEvent e) {
				// Nothing right now.
			}

			public void focusLost(FocusEvent e) {
				
				String text = groupIDText.getText();
				String invalidIDMessage = isGroupIDValid(text);
				if( invalidIDMessage == null ){
					// Severity 0 hides the warning and lowers the dialog's error count if the
					// warning was showing.
					setDecorationForControl(groupIDText, 0, ""); //$NON-NLS-1
					setGroupID(text);
					// The namespace is recomputed from each accepted ID, so the ID and namespace
					// are written together.
					setGroupNamespace(AttributeUtil.getInstance().getNamespace(text));
					setDirty(true);
				} else {
					// The message is appended to the typed text, so an ID of 9abc in create mode
					// reads "9abc must not begin with a number".
					setDecorationForControl(groupIDText, 2, text.concat(invalidIDMessage));
					// Returns focus to the ID field, so it stays there while its text is invalid;
					// the name field does not do this.
					groupIDText.setFocus();
				}
			}

		});



	}
	
	/**
	 * Returns null when the name is acceptable, otherwise a message to show. An empty name fails
	 * first; after that, uniqueness within the project decides.
	 */
	private String isGroupNameValid(String groupName) {
	
		// Ensure not empty.
		if( groupName.length() == 0 ) {
			return RDMUIMessages.AttributeGroupPanel_provide_name;
		}
	
		if( isGroupNameUnique(groupName) ) {
			return null;
		}else {
			return RDMUIMessages.AttributeGroupPanel_not_unique_group_name;//$NON-NLS-1
		}
	}
		
	
	/**
	 * Returns null for a valid ID or a message otherwise. The checks run in order and the first
	 * failure wins, so an ID with both a space and a leading digit reports only the space.
	 */
	private String isGroupIDValid(String groupID) {

		// Ensure not empty.
		if( groupID.length() == 0 ) {
			return RDMUIMessages.AttributeGroupPanel_provide_id;
		}
		
		// Ensure no spaces.
		if( groupID.contains(" ") ) {
			return RDMUIMessages.AttributeGroupPanel_no_spaces;
		}
		
		// Ensure no invalid chars. 
		if( AttributeUtil.getInstance().findEntityChars(groupID) ) {
			return RDMUIMessages.AttributeGroupPanel_invalid_chars;
		}
		
		// Ensure no leading numbers.
		if (!modifyState) {
			// The two prefix checks run only when a group is being created. In modify state the ID
			// field is read-only, so an existing ID is not rejected for these prefixes.
			if (groupID.matches("^[0-9].*")) { //$NON-NLS-1
				return " must not begin with a number"; //$NON-NLS-1
			}
			// Ensure no leading 'xml'
			if (groupID.matches("^[Xx][Mm][Ll].*")) { //$NON-NLS-1
				return " must not begin with variations of 'xml'"; //$NON-NLS-1
			}
		}
		
		if( AttributeUtil.getInstance().isGroupIDUnique(groupID, project) ) {
			return null;
		}else {
			// An ID already used in the project is still accepted when it is this group's own
			// current ID, so revalidating an unchanged ID passes.
			if( groupID.equals(getGroupID())) {
				return null;
			}
			return RDMUIMessages.AttributeGroupPanel_is_not_unique_id; //$NON-NLS-1
		}
	}

	
	private void createNameText() {
		Label name = new Label(this, SWT.NONE);
		name.setText(RDMUIMessages.AttributeGroupPanel_group_name);
		GridData gridData = new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false);
		name.setLayoutData(gridData);
		
		nameText = new Text(this, SWT.BORDER);
		gridData = new GridData(SWT.FILL,SWT.FILL, true, false);
		nameText.setLayoutData(gridData);

		addInputControlErrorDecoration(nameText);
		nameText.addFocusListener(new FocusListener() {

			public void focusGained(FocusEvent e) {
				// Nothing right now.
			}

			public void focusLost(FocusEvent e) {
				String text = nameText.getText();
				String invalidIDMessage = isGroupNameValid(text);
				if( invalidIDMessage == null ){
					setDecorationForControl(nameText, 0, ""); //$NON-NLS-1
					setGroupName(text);
					setDirty(true);
				} else {
					// Focus is not forced back here, so the user can leave the name invalid while
					// the dialog's error count stays raised.
					setDecorationForControl(nameText, 2, text.concat(invalidIDMessage));
				}
			}

		});
	}
	
	/**
	 * Treats the name as unique when it equals this group's current name, when no group in the
	 * project has that display name, or when the first match from the query has this resource's
	 * URI. Only that first match is compared.
	 */
	private boolean isGroupNameUnique(String groupName) {
		String currentName = getGroupName();
		if( groupName.equals(currentName) ){
			return true;
		}
		
		// Get all attribute groups with the given displayName.
		List<AttributeGroup> attributeGroups = AttributeGroupStyleQueryManager.getInstance().getByDisplayName(groupName, project);
		if( attributeGroups.size() > 0 ) {
			// Get this one.
			AttributeGroup attributeGroup = attributeGroups.get(0);
			// Is it us?
			if( attributeGroup.getUrl().toString().equals(attributeGroupStyleResource.getURI().toString()) ) {
				return true;
			}

			return false;
		}
		
		return true;
	}
	
	private void createGroupDescriptionText() {
		
		descriptionText = createDescriptionText();
		descriptionText.addFocusListener(new FocusListener() {

			public void focusGained(FocusEvent e) {
				// Nothing right now.
			}

			public void focusLost(FocusEvent e) {
			    String text = descriptionText.getText();
			    // Writes the text and sets the dirty flag only when it differs from the model, so
			    // tabbing through the field leaves the panel clean. The description has no
			    // validation.
			    if (!text.equals(getGroupDescription())) {
			        
				setGroupDescription(text);

				setDirty(true);
			    }
			}

		});	
	}

	/**
	 * Builds the label and a multi-line, wrapping text box and gives both a height hint of 60
	 * pixels, so the grid row is that tall.
	 */
	private Text createDescriptionText() {

		Label name = new Label(this, SWT.NONE);
		name.setText(RDMUIMessages.AttributeGroupPanel_description);
		GridData gridData = new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false);
		gridData.heightHint = 60;
		name.setLayoutData(gridData);
		
		Text descriptionText = new Text(this, SWT.MULTI | SWT.V_SCROLL | SWT.WRAP | SWT.BORDER);
		gridData = new GridData(SWT.FILL,SWT.FILL, true, false);
		gridData.heightHint = 60;
		descriptionText.setLayoutData(gridData);
		
		return descriptionText;
		
	}

	// Default Valid Content Types Table
	private void createValidTypesTable() {

		// Label
		Label attributesTableLabel = new Label(this, SWT.WRAP);
		attributesTableLabel.setText(RDMUIMessages.AttributeGroupPanel_available_artifacts);
		GridData gridData = new GridData(SWT.BEGINNING, SWT.BEGINNING, false, true);
		// The 85 pixel width hint together with SWT.WRAP makes the label wrap within the first
		// column instead of widening it.
		gridData.widthHint = 85;
		attributesTableLabel.setLayoutData(gridData);
		
		
		// Table 
		gridData = new GridData(SWT.FILL,SWT.FILL, true, true);
		gridData.widthHint = 320;
		gridData.heightHint = 75;
		
		// SWT.CHECK gives each row a checkbox, and SWT.SINGLE allows one selected row, which the
		// default toggle button acts on.
		validContentTypesTable = new Table(this,
				SWT.SINGLE | SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.BORDER | SWT.CHECK);

		validContentTypesTable.setLayoutData(gridData);
		new TableColumn(validContentTypesTable, SWT.LEFT | SWT.FILL);
		validContentTypesTable.addControlListener(new ControlAdapter() {
			public void controlResized(ControlEvent e) {
				// The single column's width follows the name field's width minus 25 pixels; for
				// example, a 345 pixel name field gives a 320 pixel column.
				int size = nameText.getSize().x;
				validContentTypesTable.getColumn(0).setWidth(size-25);
			}
		});

		validContentTypesTable.addSelectionListener(new SelectionListener() {

			public void widgetDefaultSelected(SelectionEvent e) {

			}

			public void widgetSelected(SelectionEvent e) {
				// detail equals SWT.CHECK only when a checkbox was toggled, and only then is the
				// model changed. Either way, the toggle button is refreshed from the currently
				// selected row.
				if (e.detail == SWT.CHECK) {
					TableItem item = (TableItem) e.item;
					handleAddValidConnentType(item);
				}
				setApplyButtonState();
				validContentTypesTableViewer.refresh();
				

			}

		});

		validContentTypesTable.setLinesVisible(true);
		validContentTypesTable.setHeaderVisible(false);

		// The viewer supplies the row data and text. Each TableItem's data is a MimeType, which
		// the listeners cast back.
		validContentTypesTableViewer = new TableViewer(validContentTypesTable);
		validContentTypesTableViewer
				.setContentProvider(new ValidContentTypesContentProvider());
		validContentTypesTableViewer
				.setLabelProvider(new ValidContentTypesLabelProvider());

	}

	/**
	 * Appends a new ValidContentType for the string without a duplicate check. Callers add one
	 * only when a row goes from unchecked to checked.
	 */
	private void addValidContentType(String mimeType) {
		ValidContentType validContentType = StyleFactory.eINSTANCE
				.createValidContentType();
		validContentType.setName(mimeType);

		attributeGroupStyleResource.getAttributeGroupStyle()
				.getValidContentTypes().add(validContentType);
	}

	/**
	 * Removes the first entry with that name, which also discards that entry's default flag. A
	 * name not in the list changes nothing.
	 */
	private void removeValidContentType(String mimeType) {
		ValidContentType validContentType = getValidContentType(mimeType);
		if (validContentType != null) {
			attributeGroupStyleResource.getAttributeGroupStyle()
					.getValidContentTypes().remove(validContentType);
		}
	}

	/**
	 * Searches the list linearly by exact name and returns the first match, or null when the style
	 * lists no such type.
	 */
	private ValidContentType getValidContentType(String mimeType) {
		ValidContentType validContentType = null;

		EList<ValidContentType> types = attributeGroupStyleResource
				.getAttributeGroupStyle().getValidContentTypes();
		for (Iterator<ValidContentType> iter = types.listIterator(); iter
				.hasNext();) {
			validContentType = iter.next();

			if (validContentType.getName().equals(mimeType)) {
				return validContentType;
			}
		}

		return null;

	}
	
	private void createValidTypesButtons() {
		
		// Shim label.
		Label filler = new Label(this, SWT.NONE);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.grabExcessHorizontalSpace = false;
		gd.grabExcessVerticalSpace = false;
		filler.setLayoutData(gd);

		// Content
		Composite buttonGroup = new Composite(this, SWT.NONE);
		// Three columns hold check all, uncheck all and the default toggle.
		GridLayout buttonLayout = new GridLayout(3, false);
		buttonGroup.setLayout(buttonLayout);
		gd = new GridData(SWT.FILL, SWT.FILL, true, false);
		buttonGroup.setLayoutData(gd);


		Button checkAllButton = new Button(buttonGroup, SWT.PUSH);
		checkAllButton.setText(RDMUIMessages.DocumentTypeDialog_CheckAll);
		gd = new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false);
		checkAllButton.setLayoutData(gd);
		
		checkAllButton.addSelectionListener(new SelectionListener() {

			public void widgetDefaultSelected(SelectionEvent e) {
			}

			public void widgetSelected(SelectionEvent e) {

				// Only rows that change state are added to the model, so rows that are already
				// checked are not added twice.
				for (TableItem item : validContentTypesTable.getItems()) {
					if (!item.getChecked()) {
						item.setChecked(true);
						MimeType mimeType = (MimeType) item.getData();
						addValidContentType(mimeType.getMimeType());
					}
				}
				setApplyButtonState();
				validContentTypesTableViewer.refresh();		
			}

		});

		Button unCheckAllButton = new Button(buttonGroup, SWT.PUSH);

		unCheckAllButton.setText(RDMUIMessages.DocumentTypeDialog_UncheckAll);

		gd = new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false);
		unCheckAllButton.setLayoutData(gd);

		unCheckAllButton.addSelectionListener(new SelectionListener() {

			public void widgetDefaultSelected(SelectionEvent e) {

			}

			public void widgetSelected(SelectionEvent e) {
				// Only checked rows are cleared and removed, which mirrors check all, so each
				// removal matches an earlier add.
				for (TableItem item : validContentTypesTable.getItems()) {
					if (item.getChecked()) {
						item.setChecked(false);
						MimeType mimeType = (MimeType) item.getData();
						removeValidContentType(mimeType.getMimeType());
					}
				}
				setApplyButtonState();
				validContentTypesTableViewer.refresh();

			}

		});

		groupApplyToAllArtifactsButton = new Button(buttonGroup, SWT.PUSH);

		groupApplyToAllArtifactsButton.setText(APPLY_LABEL);
		groupApplyToAllArtifactsButton
				.setToolTipText(RDMUIMessages.AttributeGroupPanel_add_default);

		gd = new GridData(SWT.RIGHT, SWT.BEGINNING, true, false);
		gd.widthHint = 200;
		groupApplyToAllArtifactsButton.setLayoutData(gd);
		groupApplyToAllArtifactsButton
				.addSelectionListener(new SelectionListener() {

					public void widgetDefaultSelected(SelectionEvent e) {
						// Nothing.
					}

					public void widgetSelected(SelectionEvent e) {
						// Acts on the selected row. setApplyButtonState enables the button only
						// while that row is checked, and the null test covers a checked row
						// without a matching entry.
						TableItem item = validContentTypesTable.getSelection()[0];
						MimeType mimeType = (MimeType) item.getData();
						ValidContentType validContentType = getValidContentType(mimeType
								.getMimeType());
						assert (validContentType != null);
						if (validContentType != null) {
							// Flips the entry's default flag, and the setApplyButtonState call
							// that follows swaps the button label to match.
							if (validContentType.isDefault()) {
								// group was default for this type
								unsetDefaultForMimeType(mimeType);
							} else {
								setDefaultForMimeType(mimeType);
							}
						}

						setApplyButtonState();
						validContentTypesTableViewer.refresh();

					}

				});

	}

	/**
	 * Needs a selected row, because getSelection()[0] fails when nothing is selected. An unchecked
	 * row disables the button and shows the apply label. A checked row enables it, showing the
	 * unapply label when its entry is default and the apply label otherwise.
	 */
	private void setApplyButtonState() {
		TableItem tableItem = validContentTypesTable.getSelection()[0];
		MimeType mimeType = (MimeType) tableItem.getData();
		ValidContentType validContentType = getValidContentType(mimeType
				.getMimeType());
		if (!tableItem.getChecked()) {
			groupApplyToAllArtifactsButton.setEnabled(false);
			groupApplyToAllArtifactsButton.setText(APPLY_LABEL);
		} else {
			groupApplyToAllArtifactsButton.setEnabled(true);
			if( (validContentType != null) && validContentType.isDefault()) {
				groupApplyToAllArtifactsButton.setText(UNAPPLY_LABEL);
			}else {
				groupApplyToAllArtifactsButton.setText(APPLY_LABEL);
			}
		}

	}

	/**
	 * Mirrors a checkbox toggle into the model: a checked row adds an entry and an unchecked row
	 * removes it.
	 */
	private void handleAddValidConnentType(TableItem item) {
		MimeType mimeType = (MimeType) item.getData();
		if (item.getChecked()) {
			addValidContentType(mimeType.getMimeType());

		} else {
			removeValidContentType(mimeType.getMimeType());
		}
		
	}

	/**
	 * Looks up the entry through AttributeUtil and sets its default flag. The button handler calls
	 * this only after its own lookup has found an entry.
	 */
	private void setDefaultForMimeType(MimeType mimeType) {

		ValidContentType validContentType = null;

		validContentType = AttributeUtil.getInstance().getValidContentType(
				attributeGroupStyleResource.getAttributeGroupStyle(),
				mimeType.getMimeType());

		validContentType.setDefault(true); 

	}

	private void unsetDefaultForMimeType(MimeType mimeType) {
		ValidContentType validContentType = null;

		validContentType = AttributeUtil.getInstance().getValidContentType(
				attributeGroupStyleResource.getAttributeGroupStyle(),
				mimeType.getMimeType());

		// Uses the unset form of the default feature instead of storing a value;
		// setApplyButtonState then reads isDefault to choose the label.
		validContentType.unsetDefault();

	}

	

	/**
	 * True once a name, ID or description edit has been written to the model; nothing in this
	 * panel resets it.
	 */
	public boolean isDirty() {

		return dirty;

	}

	private void setDirty(Boolean dirty) {
		this.dirty = dirty;
	}

	// Model methods
	private String getGroupName() {
		return attributeGroupStyleResource.getAttributeGroupStyle()
				.getDisplayName();
	}

	private void setGroupName(String name) {
		attributeGroupStyleResource.getAttributeGroupStyle().setDisplayName(
				name);
	}


	private String getGroupID() {
		return attributeGroupStyleResource.getAttributeGroupStyle().getId();
	}

	private void setGroupID(String id) {
	
		attributeGroupStyleResource.getAttributeGroupStyle().setId(id);
	}
	
	/**
	 * Called only by the ID focus handler, together with setGroupID.
	 */
	private void setGroupNamespace(String namespace) {
		
		attributeGroupStyleResource.getAttributeGroupStyle().setNamespace(namespace);
	}

	private String getGroupDescription() {
		return attributeGroupStyleResource.getAttributeGroupStyle()
				.getDescription();
	}

	private void setGroupDescription(String description) {
		attributeGroupStyleResource.getAttributeGroupStyle().setDescription(
				description);
	}
	// Error/warn/info decoration.
	public void addInputControlErrorDecoration(Control control) {
		// Placed at the control's bottom-left with a 2 pixel margin, hidden and with hover off.
		// setDecorationForControl later uses the hover flag as the marker that the control is
		// currently in error.
		ControlDecoration controlDecoration = new ControlDecoration(control,
				SWT.LEFT | SWT.BOTTOM);
		controlDecoration.setMarginWidth(2);
		controlDecoration.setImage(warningImage);
		controlDecoration.setShowHover(false);
		controlDecoration.hide();

		// Stores the decoration on the control itself, so setDecorationForControl can find it from
		// the control alone.
		control.setData(CONTROL_DECORATOR_KEY, controlDecoration);
		decoratedInputControls.add(control);
	}

	protected void init() {
		// Initialize the warning icon.
		// Warning is used for required fields (not filled out), in addition to
		// when there is invalid input.
		FieldDecoration decoration = FieldDecorationRegistry.getDefault()
				.getFieldDecoration(FieldDecorationRegistry.DEC_ERROR);
		decoration = FieldDecorationRegistry.getDefault().getFieldDecoration(
				FieldDecorationRegistry.DEC_WARNING);
		warningImage = decoration.getImage();

		// The content provider returns this same registry list whatever the input is, so this call
		// is what fills the table rows.
		validContentTypesTableViewer
				.setInput(MimeTypeRegistry.ATTRIBUTE_GROUP_VALID_TYPES_LIST);
	}

	// Sets the state of the decoration to the given severity. A severity of 0
	// hides the decoration; any other severity shows the warning decoration.
	// The dialog's error count is adjusted whenever the state changes.
	// Additionally, if message is non-null, it is set to the description
	// text of the decoration.
	public void setDecorationForControl(Control control, int severity,
			String message) {
		Object cdObject = control.getData(CONTROL_DECORATOR_KEY);
		if (cdObject != null && cdObject instanceof ControlDecoration) {
			ControlDecoration controlDecoration = (ControlDecoration) cdObject;
			
			switch (severity) {
			case 0:
				// getShowHover tells whether the control is already counted as an error, so the
				// count changes only on a transition. Two invalid entries in a row add one, and a
				// later valid entry subtracts one.
				if (controlDecoration.getShowHover()) {
					dialog.adjustErrorCountAndOKButton(-1);
				}
				controlDecoration.hide();
				controlDecoration.setShowHover(false);
				break;
			default:
				if (!controlDecoration.getShowHover()) {
					dialog.adjustErrorCountAndOKButton(+1);
				}
				// The image is set again here because the decoration may have been created before
				// init() loaded warningImage.
				controlDecoration.setImage(warningImage);
				if (message != null) {
					controlDecoration.setDescriptionText(message);
				}
				controlDecoration.setShowHover(true);
				controlDecoration.show();
				break;

			}
		}

	}


	/**
	 * Shows the warning decoration on the ID and name fields whose validator returns a message,
	 * using that message, and hides it on fields that are valid.
	 */
	public void setDefaults() {
		
		// ID
		String id = groupIDText.getText();
		// Validates whatever the fields hold without writing to the model. Because decorations
		// count only transitions, repeated calls do not inflate the dialog's error count.
		String invalidIDMessage = isGroupIDValid(id);
		setDecorationForControl(groupIDText, invalidIDMessage == null ? 0 : 2, invalidIDMessage);

		// Name
		String name = nameText.getText();
		invalidIDMessage = isGroupNameValid(name);
		setDecorationForControl(nameText, invalidIDMessage == null ? 0 : 2, invalidIDMessage);
		
	}

	/**
	 * Entering modify state makes the ID read-only and relaxes the leading-digit and leading-xml
	 * rules. Leaving it restores both.
	 */
	public void setAttributeGroupModifyState(boolean enable) {
		modifyState = enable;
		groupIDText.setEditable(!enable);
	}

	
	// TABLE helpers.
	public class ValidContentTypesContentProvider implements
			IStructuredContentProvider {

		/**
		 * Ignores inputElement and always returns the registry list, so the rows never depend on
		 * the edited group.
		 */
		public Object[] getElements(Object inputElement) {
			return MimeTypeRegistry.ATTRIBUTE_GROUP_VALID_TYPES_LIST.toArray();
		}

		public void dispose() {

		}

		public void inputChanged(Viewer viewer, Object oldInput,
				Object newInput) {

		}

	}

	public class ValidContentTypesLabelProvider extends LabelProvider
			implements ITableLabelProvider {

		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}

		/**
		 * Ignores columnIndex because the table has a single column. When the resource is set and
		 * the group is default for this type, the display name is bound into the applies message;
		 * otherwise the name is shown as it is.
		 */
		public String getColumnText(Object element, int columnIndex) {
			String displayName = ((MimeType) element).getDisplayName();
			String mimeType = ((MimeType) element).getMimeType();
			if (attributeGroupStyleResource != null) {
				ValidContentType validContentType = AttributeUtil.getInstance()
						.getValidContentType(
								attributeGroupStyleResource
										.getAttributeGroupStyle(), mimeType);

				if ((validContentType != null) && validContentType.isDefault()) {
					displayName = NLS.bind(RDMUIMessages.AttributeGroupPanel_applies_new, displayName);
					}
			}

			return displayName;
		}

	}

}
