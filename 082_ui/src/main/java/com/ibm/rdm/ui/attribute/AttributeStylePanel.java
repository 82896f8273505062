/*
 * Builds an SWT editing panel for a group of attribute styles inside an attribute-group dialog. A
 * table lists each attribute with its type, and an editor beside it shows the selected attribute's
 * name, description, type, required flag and either its enumeration literals or a typed default
 * value. Callers pass in the style resource through inputChanged, which fills the list and selects
 * the first entry; selecting a row goes through updateTarget, which copies that style into the
 * editor fields and stores it in targetAttributeStyle for the listeners to read. Edits are written
 * straight back into the style model objects on focus loss, cell edit, key release or button
 * press, and changing the type replaces the style in the group's list with a new object of the
 * matching class. Helper methods also read, write and delete a group style document in the
 * repository as UTF-8 text.
 */
package com.ibm.rdm.ui.attribute;

import com.ibm.rdm.attribute.style.AttributeGroupStyle;
import com.ibm.rdm.attribute.style.AttributeStyle;
import com.ibm.rdm.attribute.style.AttributeType;
import com.ibm.rdm.attribute.style.EnumerationAttributeStyle;
import com.ibm.rdm.attribute.style.EnumerationLiteralStyle;
import com.ibm.rdm.attribute.style.StyleFactory;
import com.ibm.rdm.client.api.Token;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.emf.document.AttributeUtil;
import com.ibm.rdm.emf.resource.attribute.style.AttributeGroupStyleResource;
import com.ibm.rdm.repository.client.M7RepositoryClient;
import com.ibm.rdm.repository.client.RepositoryClient;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;
import com.ibm.rdm.repository.client.utils.ResourceUtil;
import com.ibm.rdm.richtext.model.RichtextPackage;
import com.ibm.rdm.ui.Icons;
import com.ibm.rdm.ui.RDMUIMessages;
import com.ibm.rdm.ui.RDMUIPlugin;
import com.ibm.rdm.ui.dialogs.AttributeGroupDialog;
import com.ibm.rdm.ui.dialogs.SelectDateDialog;
import com.ibm.rdm.ui.widget.PanelChangeEvent;
import com.ibm.rdm.ui.widget.PanelChangeListener;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.emf.common.util.EList;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.fieldassist.FieldDecoration;
import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

/**
 * All widgets are built once in the constructor, and the model is reached only through
 * attributeGroupStyleResource, so inputChanged can load a different resource into the same
 * widgets.
 */
public class AttributeStylePanel extends Composite {

	/**
	 * The style the editor is currently bound to. Only updateTarget and the two clone methods set
	 * it, and most listeners read it instead of the table selection.
	 */
	private AttributeStyle targetAttributeStyle;

	private ComboViewer typeComboViewer;

	private TableViewer literalTableViewer;

	private TableEditor tableEditor;

	private Table literalTable;

	/**
	 * Observers notified by notifyListeners. Adding does not check for duplicates, so a listener
	 * added twice is notified twice; removing drops one occurrence.
	 */
	private List<PanelChangeListener> listeners = new ArrayList<PanelChangeListener>();

	private Text selectedAttributeGroupStyleDefinitionText;

	private TableViewer attributeStyleListViewer;

	private Text newStyleNameText;

	private Image warningImage;

	/**
	 * Key under which a decorated control keeps its ControlDecoration in its widget data;
	 * setDecorationForControl looks it up by this key.
	 */
	private static final String CONTROL_DECORATOR_KEY = "CONTROL_DECORATOR_KEY"; //$NON-NLS-1$

	/**
	 * Controls that received a decoration from addInputControlErrorDecoration, in the order they
	 * were registered.
	 */
	private List<Control> decoratedInputControls = new LinkedList<Control>();

	/**
	 * Repository location of the group style document that removeAttributeGroup deletes.
	 */
	private URL selectedURL = null;

	private Table attributeTable;

	private Text nameText;

	private Text descriptionText;

	private AttributeGroupStyleResource attributeGroupStyleResource;

	private Button requiredCheckBox;

	private Label panelGroupLabel;

	private Composite panelGroup;

	private Composite literalPanel;

	private Composite defaultValuePanel;

	private Text defaultValueText;

	/**
	 * Width hint in pixels for the labels in the editor's left column, so they line up with the
	 * caller's layout.
	 */
	private int firstColumnWidth;

	private Button defaultButton;

	private Label descriptionLabel;

	/**
	 * Cleared on the first resize, so the attribute columns are split only once and any widths the
	 * user sets later are kept.
	 */
	private boolean initialResizeAttributeTable = true;

	/**
	 * Checked on every resize of the literal table. Nothing here clears it, so the single column
	 * is refit to the table width each time.
	 */
	private boolean initialResizeLiteralTable = true;

	private Button addAttributeButton;

	private Button deleteAttributeButton;

	private Button moveAttributeUpButton;

	private Button moveAttributeDownButton;

	/**
	 * Owning dialog. setDecorationForControl reports warning state changes to it through
	 * adjustErrorCountAndOKButton.
	 */
	private AttributeGroupDialog dialog;

	private Button addLiteralButton;

	private Button deleteLiteralButton;

	private Button moveLiteralUpButton;

	private Button moveLiteralDownButton;

	private Button dateSelectButton;

	/**
	 * True while this panel has added one warning to the dialog's error count. It stops the count
	 * from being raised or lowered twice for the same state.
	 */
	private boolean error = false;

	/**
	 * Attributes created with the add button. Only these get their id regenerated from the name,
	 * so the ids of loaded styles stay fixed.
	 */
	private List<EnumerationAttributeStyle> newAttributes = new ArrayList<EnumerationAttributeStyle>();

	/**
	 * Literals created in this panel. Like newAttributes, only these get a new id when renamed.
	 */
	private List<EnumerationLiteralStyle> newEnumerationLiteralStyles = new ArrayList<EnumerationLiteralStyle>();

	/**
	 * Rows for the attribute table. The input must be an AttributeGroupStyleResource, and rows
	 * follow the order of its group's attribute styles, so moving a style in that list moves its
	 * row.
	 */
	public class AttributeStylesContentProvider implements
			IStructuredContentProvider {

		public Object[] getElements(Object inputElement) {
			return ((AttributeGroupStyleResource) inputElement)
					.getAttributeGroupStyle().getAttributeStyles().toArray();
		}

		public void dispose() {
			;
		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
			;
		}

	}

	public class AttributeStylesLabelProvider extends LabelProvider implements
			ITableLabelProvider {

		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}

		/**
		 * Column 0 shows the display name and every other column shows the type's name. No column
		 * has an icon.
		 */
		public String getColumnText(Object element, int columnIndex) {
			if (columnIndex == 0) {
				return ((AttributeStyle) element).getDisplayName();
			} else {
				return ((AttributeStyle) element).getType().getName();
			}
		}
	}

	/**
	 * Ignores its input and always returns every AttributeType value, which fills the type combo.
	 */
	public class AttributeTypesContentProvider implements
			IStructuredContentProvider {

		public Object[] getElements(Object inputElement) {
			return AttributeType.VALUES.toArray();
		}

		public void dispose() {
			;
		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
			;
		}

	}

	public class AttributeTypesLabelProvider extends LabelProvider {
		@Override
		public String getText(Object element) {
			return ((AttributeType) element).getName();
		}
	}

	public class AttributeLiteralsContentProvider implements
			IStructuredContentProvider {

		public Object[] getElements(Object inputElement) {
			// Only an enumeration style has literal rows. Any other style, or a null input, gives
			// an empty table, which is how the literal table empties after a delete or for
			// non-enumeration types.
			if (inputElement instanceof EnumerationAttributeStyle) {
				return ((EnumerationAttributeStyle) inputElement).getLiterals()
						.toArray();
			} else {
				return new Object[0];
			}
		}

		public void dispose() {
			;
		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
			;
		}

	}

	public class AttributeLiteralsLabelProvider extends LabelProvider {
		@Override
		public String getText(Object element) {
			EnumerationLiteralStyle literal = (EnumerationLiteralStyle) element;
			// The default is found by identity against the enumeration's default literal, and its
			// row gets the default-suffix message appended to the display name.
			if (literal == literal.getEnumeration().getDefault()) {
				return literal.getDisplayName()
						+ RDMUIMessages.AttributeStylePanel_default;
			} else {
				return literal.getDisplayName();
			}

		}
	}

	/**
	 * The constructor builds every widget right away, so every widget field is set when it
	 * returns. inputChanged must still be called before the user acts, because several listeners
	 * read attributeGroupStyleResource.
	 */
	public AttributeStylePanel(AttributeGroupDialog dialog, Composite parent,
			int firstColumnWidth) {
		super(parent, SWT.NONE);
		this.firstColumnWidth = firstColumnWidth;
		this.dialog = dialog;
		createControl();
	}

	/**
	 * Add the designated panel := this wizard in order to notify observers of
	 * the panel if there is an event occurrence.
	 */
	public void addPanelListener(PanelChangeListener listener) {
		listeners.add(listener);
	}

	/**
	 * Remove the designated panel := this wizard from the observers.
	 */
	public void removePanelListener(PanelChangeListener listener) {
		if (listeners.contains(listener)) {
			listeners.remove(listener);
		}
	}

	/**
	 * Loads a group into the panel. The resource field is set first because the enable methods
	 * called from updatePresentation read it, and the viewer gets its input before the first style
	 * is selected so that a row exists to select.
	 */
	public void inputChanged(AttributeGroupStyleResource styleResource) {
		this.attributeGroupStyleResource = styleResource;
		attributeStyleListViewer.setInput(styleResource);
		attributeStyleListViewer.refresh();
		updatePresentation(styleResource);
	}

	public void createControl() {
		// init must run before any widget is built, because createDefaultValuePanel decorates the
		// default field with the warning image that init loads.
		init();
		setLayout(new GridLayout());
		this.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		// The default one-column grid stacks the list group above the editor group. The list's
		// selection listener writes into editor fields that exist only after createAttributeEditor
		// has also run, which happens before any selection is possible.
		createStyleGroup();
		createAttributeEditor();
	}

	protected void init() {
		FieldDecoration decoration = FieldDecorationRegistry.getDefault()
				.getFieldDecoration(FieldDecorationRegistry.DEC_ERROR);
		decoration = FieldDecorationRegistry.getDefault().getFieldDecoration(
				FieldDecorationRegistry.DEC_WARNING);
		// One shared image is used by every decoration this panel creates, and
		// setDecorationForControl applies it for any severity other than NONE.
		warningImage = decoration.getImage();
	}

	/**
	 * Builds a two-column row holding a label and a multi-line, scrollable text for a style
	 * definition. The row spans three columns of its parent's grid and asks for a 350-pixel width.
	 */
	protected void createNewStyleArea(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(2, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		composite.setLayout(layout);
		GridData gridData = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		gridData.horizontalSpan = 3;
		gridData.widthHint = 350;
		gridData.grabExcessHorizontalSpace = true;
		composite.setLayoutData(gridData);
		Label styleName = new Label(composite, SWT.BORDER);
		styleName.setText(RDMUIMessages.AttributeStylePanel_new_name);
		gridData = new GridData(GridData.BEGINNING);
		gridData.horizontalSpan = 1;
		styleName.setLayoutData(gridData);
		gridData = new GridData(GridData.BEGINNING);
		selectedAttributeGroupStyleDefinitionText = new Text(composite,
				SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL | SWT.MULTI);
		newStyleNameText.setEditable(false);
		newStyleNameText.setEnabled(false);
		gridData = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		gridData.grabExcessHorizontalSpace = true;
		gridData.horizontalSpan = 1;
		gridData.grabExcessVerticalSpace = true;
		selectedAttributeGroupStyleDefinitionText.setLayoutData(gridData);
		selectedAttributeGroupStyleDefinitionText.setBackground(ColorConstants.white);
	}

	/**
	 * Replaces the definition text with the document at the URL. A failed read leaves the text
	 * empty, because getStyleDefinition returns an empty string in that case.
	 */
	protected void refreshStyleDefinition(URL selectedURL) {
		String styleDefinition = getStyleDefinition(selectedURL);
		selectedAttributeGroupStyleDefinitionText.setText(styleDefinition);
	}

	protected String getStyleDefinition(URL selectedURL) {
		try {
			InputStream inputStream = new BufferedInputStream(
					RepositoryClient.INSTANCE.read(selectedURL, new Token[1]));
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			// Copies in chunks of up to 64 KiB until read returns -1, writing exactly n bytes each
			// time so a short final read adds no stray bytes. For example, a 70000-byte document
			// arrives as 65536 bytes and then 4464.
			byte[] buffer = new byte[65536];
			int n = -1;
			while ((n = inputStream.read(buffer)) != -1)
				outputStream.write(buffer, 0, n);
			// Decoded as UTF-8, the same encoding updateAttributeGroup uses when writing the text
			// back.
			String retString = new String(outputStream.toByteArray(), "UTF-8"); //$NON-NLS-1$
			return retString;
		} catch (IOException e) {
			// A read failure is logged at error level and the method falls through to return the
			// empty string.
			RDMPlatform.log(RDMUIPlugin.getPluginId(), e.getMessage(), e,
					IStatus.ERROR);
		}
		return ""; //$NON-NLS-1$
	}

	protected void removeAttributeGroup() {
		try {

			// Deletes only when a document exists at selectedURL, so a missing document is not
			// treated as an error. Failures are logged at info level and not rethrown.
			if (ResourceUtil.exists(this.selectedURL)) {
				M7RepositoryClient.delete(this.selectedURL,
						MimeTypeRegistry.ATTRIBUTEGROUPSTYLE.getMimeType());
			}
		} catch (IOException e) {
			RDMPlatform.log(RDMUIPlugin.getPluginId(), e.getMessage(), e,
					IStatus.INFO);
		}
	}

	protected void addAttributeGroup() {
	}

	/**
	 * Returns true only when the definition text was written. It returns false when the user
	 * declines to overwrite, and on any IOException, which includes a malformed URL because
	 * MalformedURLException is a subclass of it.
	 */
	protected boolean updateAttributeGroup() {
		try {
			String newStyleURLString = newStyleNameText.getText();
			URL newStyleURL = new URL(newStyleURLString);

			// When a document already exists at the target, the user must answer Yes before
			// anything is deleted or written.
			if (ResourceUtil.exists(newStyleURL)) {
				MessageBox messageBox = new MessageBox(getShell(),
						SWT.ICON_QUESTION | SWT.YES | SWT.NO);
				String message = RDMUIMessages.AttributeStylePanel_resource_already_exists
						+ newStyleURLString;
				messageBox.setMessage(message);
				messageBox
						.setText(RDMUIMessages.AttributeStylePanel_existing_resource);
				if (messageBox.open() != SWT.YES) {
					return false;
				}
			}

			// The delete runs before every write, whether or not a document existed, so the update
			// always creates a fresh resource.
			M7RepositoryClient.delete(newStyleURL,
					MimeTypeRegistry.ATTRIBUTEGROUPSTYLE.getMimeType());
			// Encoded as UTF-8 so that getStyleDefinition can decode it back.
			byte[] styleBytes = selectedAttributeGroupStyleDefinitionText
					.getText().getBytes("UTF-8"); //$NON-NLS-1$

			InputStream contents = new ByteArrayInputStream(styleBytes);

			RepositoryClient.INSTANCE.update(newStyleURL,
					MimeTypeRegistry.ATTRIBUTEGROUPSTYLE.getMimeType(),
					contents, null);
			return true;
		} catch (IOException e) {
			RDMPlatform.log(RDMUIPlugin.getPluginId(), e.getMessage(), e,
					IStatus.INFO);
			return false;
		}
	}

	private void createStyleGroup() {
		Group styleGroup = new Group(this, SWT.SHADOW_NONE);
		styleGroup
				.setText(RDMUIMessages.AttributeStylePanel_attribute_definitions);
		// Four-column grid. The table fills the first two columns, and the four buttons fill the
		// other two, two per row in creation order: add and move up, then delete and move down.
		styleGroup.setLayout(new GridLayout(4, false));
		styleGroup
				.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		attributeStyleListViewer = new TableViewer(styleGroup,
				SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.BORDER | SWT.SINGLE);
		attributeTable = attributeStyleListViewer.getTable();
		TableColumn tc1 = new TableColumn(attributeTable, SWT.LEFT | SWT.SINGLE); // create
		// a
		// column
		TableColumn tc2 = new TableColumn(attributeTable, SWT.LEFT | SWT.SINGLE);
		tc1.setText(RDMUIMessages.AttributeStylePanel_name);
		tc1.setWidth(50);
		tc2.setText(RDMUIMessages.AttributeStylePanel_type);
		tc2.setWidth(50);

		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 4);
		// The height hint fits ten rows plus the header. For example, 20-pixel rows and a 25-pixel
		// header give 225 pixels.
		gridData.heightHint = 10 * attributeTable.getItemHeight()
				+ attributeTable.getHeaderHeight();
		attributeTable.setLayoutData(gridData);
		attributeTable.setLinesVisible(true);
		attributeTable.setHeaderVisible(true);
		attributeTable.addControlListener(new ControlAdapter() {

			@Override
			public void controlResized(ControlEvent e) {
				if (initialResizeAttributeTable) {
					initialResizeAttributeTable = false;
					Rectangle area = attributeTable.getClientArea();
					// The usable width is the client area minus the trim, and the second column
					// takes the remainder. For example, 300 minus a trim of 4 gives 296, split as
					// 148 and 148; an odd 297 gives 148 and 149.
					int width = area.width
							- attributeTable.computeTrim(0, 0, 0, 0).width;
					ScrollBar vBar = attributeTable.getVerticalBar();
					// When the vertical bar is visible, its width is added back to the usable
					// width.
					if (vBar.isVisible()) {
						Point vBarSize = vBar.getSize();
						width += vBarSize.x;
					}
					TableColumn column1 = attributeTable.getColumn(0);
					TableColumn column2 = attributeTable.getColumn(1);
					column1.setWidth(width / 2);
					column2.setWidth(width - column1.getWidth());
				}
			}
		});
		// A second TableViewer wraps the same table and replaces the field. The providers and
		// selection listener below are attached to this viewer.
		attributeStyleListViewer = new TableViewer(attributeTable);
		attributeStyleListViewer
				.setContentProvider(new AttributeStylesContentProvider());
		attributeStyleListViewer
				.setLabelProvider(new AttributeStylesLabelProvider());
		attributeStyleListViewer
				.addSelectionChangedListener(new ISelectionChangedListener() {

					public void selectionChanged(SelectionChangedEvent event) {
						ISelection selection = event.getSelection();
						// An empty selection is ignored, so the editor keeps showing the last
						// style, for example after a refresh that drops the selection.
						if (!selection.isEmpty()
								&& selection instanceof IStructuredSelection) {
							// Focus moves first so that a field losing focus, such as the
							// description, commits its text into the previously shown style still
							// stored in its data, before updateTarget rebinds the fields.
							nameText.setFocus();
							updateTarget(((IStructuredSelection) selection)
									.getFirstElement());
							nameText.selectAll();
							enableAttributeButtons();
						}
					}
				});
		// Creation order sets the grid cells the buttons occupy.
		createAddAttributeButton(styleGroup);
		createMoveAttributeUpButton(styleGroup);
		createDeleteAttributeButton(styleGroup);
		createMoveAttributeDownButton(styleGroup);
	}

	private void updatePresentation(AttributeGroupStyleResource styleResource) {
		EList<AttributeStyle> styles = styleResource.getAttributeGroupStyle()
				.getAttributeStyles();
		// The first style is selected only when the group has any. For an empty group the editor
		// keeps its old text, and enableAttributeButtons disables the fields.
		if (styles.size() > 0) {
			updateTarget(styles.get(0));
			attributeStyleListViewer.setSelection(new StructuredSelection(
					styles.get(0)), true);
			attributeTable.select(0);
		}
		enableAttributeButtons();
		enableLiteralButtons();
	}

	/**
	 * Binds the editor fields to the given style. The name and description texts keep the style in
	 * their widget data so their focus-lost handlers know which object to write. The type combo,
	 * stacked panel and literal table are then refreshed, and the first literal is selected if
	 * there is one.
	 */
	protected void updateTarget(Object value) {
		assert ((value instanceof AttributeStyle) || (value == null));

		targetAttributeStyle = (AttributeStyle) value;
		nameText.setText(targetAttributeStyle.getDisplayName());
		nameText.setData(targetAttributeStyle);
		String description = targetAttributeStyle.getDescription();
		// A null description is shown as an empty field.
		descriptionText.setText(description == null ? "" : description); //$NON-NLS-1$
		descriptionText.setData(targetAttributeStyle);
		typeComboViewer.setSelection(new StructuredSelection(
				targetAttributeStyle.getType()), true);
		typeComboViewer.refresh();
		// switchToPanel must follow the assignment of targetAttributeStyle, because for
		// non-enumeration types it reads that style's default value.
		switchToPanel(targetAttributeStyle.getType().getLiteral());
		literalTableViewer.setInput(targetAttributeStyle);
		literalTableViewer.refresh();
		if (literalTable.getItemCount() > 0) {
			literalTable.select(0);
		}
		requiredCheckBox.setSelection(targetAttributeStyle.isRequired());
	}

	private void createAttributeEditor() {
		// Two-column grid: labels in the left column at firstColumnWidth, inputs on the right, and
		// finally a stacked panel holding either the literal table or the default-value field.
		Group editAttributeGroup = new Group(this, SWT.SHADOW_NONE);
		editAttributeGroup.setText(RDMUIMessages.AttributeStylePanel_edit);
		editAttributeGroup.setLayout(new GridLayout(1, false));
		editAttributeGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true,
				true));

		Composite composite = new Composite(editAttributeGroup, SWT.NONE);
		composite.setLayout(new GridLayout(2, false));
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		Label nameLabel = new Label(composite, SWT.NONE);
		GridData gridData = new GridData(SWT.BEGINNING,
				SWT.BEGINNING, false, false);
		nameLabel.setLayoutData(gridData);
		nameLabel.setText(RDMUIMessages.AttributeStylePanel_attribute_name);
		gridData.widthHint = firstColumnWidth;
		nameLabel.setLayoutData(gridData);
		nameText = new Text(composite, SWT.BORDER);
		nameText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1,
				1));
		nameText.addFocusListener(new FocusListener() {

			public void focusGained(FocusEvent e) {
			}

			// The name is committed on focus loss, not on each keystroke. A new attribute also
			// gets an id built from the name and made unique within its group; the style's own
			// current id takes part in that check, so a name that maps to the id it already has
			// gets 0 appended.
			public void focusLost(FocusEvent e) {
				Text text = (Text) e.getSource();
				AttributeStyle style = (AttributeStyle) text.getData();
				String newText = text.getText();
				style.setDisplayName(newText);
				if (newAttributes.contains(style)) {
					style.setId(getUniqueId(style.getGroup(),
							AttributeUtil.getInstance().textToID(newText)));
				}
				// Refreshes the list so its name column shows the new text.
				attributeStyleListViewer.refresh();
			}
		});
		Label name = new Label(composite, SWT.NONE);
		name
				.setText(RDMUIMessages.AttributeStylePanel_attribute_description);
		gridData = new GridData(SWT.BEGINNING,
				SWT.BEGINNING, false, false);
		name.setLayoutData(gridData);
		descriptionText = new Text(composite, SWT.BORDER | SWT.MULTI | SWT.WRAP
				| SWT.V_SCROLL);
		gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
		gridData.heightHint = 60;
		descriptionText.setLayoutData(gridData);
		descriptionText.addFocusListener(new FocusListener() {

			public void focusGained(FocusEvent e) {
			}

			// The description commits on focus loss in the same way, with no change to the id.
			public void focusLost(FocusEvent e) {
				Text text = (Text) e.getSource();
				AttributeStyle style = (AttributeStyle) text.getData();
				style.setDescription(text.getText());
			}
		});
		Label typeLabel = new Label(composite, SWT.NONE);
		typeLabel.setText(RDMUIMessages.AttributeStylePanel_type_label);
		gridData = new GridData(SWT.BEGINNING,
				SWT.BEGINNING, false, false, 1, 1);
		typeLabel.setLayoutData(gridData);
		typeComboViewer = new ComboViewer(composite, SWT.READ_ONLY);
		gridData = new GridData(SWT.FILL, SWT.BEGINNING,
				true, false, 1, 1);

		typeComboViewer.getCombo().setLayoutData(gridData);
		typeComboViewer
				.setLabelProvider(new AttributeTypesLabelProvider());
		typeComboViewer
				.setContentProvider(new AttributeTypesContentProvider());
		// The content provider ignores its input, but the viewer still needs a non-null input
		// before it shows any items.
		typeComboViewer.setInput(AttributeType.VALUES.toArray());
		typeComboViewer.getCombo().addSelectionListener(
				new SelectionListener() {

					public void widgetDefaultSelected(SelectionEvent e) {
					}

					public void widgetSelected(SelectionEvent e) {
						// strip the brackets from the selection's string form
						String type = typeComboViewer.getSelection()
								.toString();
						// StructuredSelection prints as a bracketed list. Dropping the first and
						// last characters leaves the selected element's own text, which is then
						// compared with type literals.
						type = type.substring(1, type.length() - 1);
						// The panel switches even when no attribute row is selected; the style
						// object is replaced only when a row is selected.
						switchToPanel(type);
						if (attributeTable.getSelectionCount() > 0) {
							switchAttributeStyle(type);
							// The old style object has just been removed from the list, so the
							// refresh cannot keep its selection. The row index is saved and
							// selected again instead.
							int savedIndex = attributeTable.getSelectionIndex();
							attributeStyleListViewer.refresh();
							attributeTable.select(savedIndex);
							// A type change clears the default in both the field and the model and
							// removes any warning, since a value that was valid for the old type
							// may not be valid for the new one.
							defaultValueText.setText(""); //$NON-NLS-1$
							setDecorationForControl(defaultValueText,
									IMessageProvider.NONE, ""); //$NON-NLS-1$
							targetAttributeStyle.setDefaultValue(null);
							nameText.setFocus();
							nameText.selectAll();
						}
					}

				});

		createRequiredCheckBox(composite);

		composite.layout();

		// The label in the left column beside the stacked panel. switchToPanel sets its text to
		// match the panel on top.
		panelGroupLabel = new Label(composite, SWT.NONE);
		gridData = new GridData(SWT.BEGINNING,
				SWT.BEGINNING, false, false, 1, 1);
		gridData.widthHint = firstColumnWidth;
		panelGroupLabel.setLayoutData(gridData);

		panelGroup = new Composite(composite, SWT.NONE);
		gridData = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		// Negative indents pull the stacked panel 5 pixels up and left to offset the margins of
		// the panels inside it.
		gridData.verticalIndent = -5;
		gridData.horizontalIndent = -5;
		panelGroup.setLayoutData(gridData);

		// StackLayout shows only its topControl. switchToPanel picks which panel that is.
		StackLayout layout = new StackLayout();
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		panelGroup.setLayout(layout);

		// Both panels are built once here and swapped on type changes instead of being rebuilt.
		createPanels(panelGroup);

		literalPanel.layout();
	}

	protected void createPanels(Composite panelGroup) {
		literalPanel = createLiteralTable(panelGroup);
		defaultValuePanel = createDefaultValuePanel(panelGroup);
	}

	/**
	 * Any warning on the default field is cleared first, so switching type never leaves a stale
	 * warning or an extra count in the dialog.
	 */
	protected void switchToPanel(String selectedTypeLiteral) {
		setDecorationForControl(defaultValueText, IMessageProvider.NONE, ""); //$NON-NLS-1$
		StackLayout layout = (StackLayout) panelGroup.getLayout();
		if (selectedTypeLiteral.equals(AttributeType.ENUM.getLiteral())) {
			layout.topControl = literalPanel;
			updateDefaultButton();
			panelGroupLabel
					.setText(RDMUIMessages.AttributeStylePanel_label_allowed_values);
		} else {
			if (selectedTypeLiteral.equals(AttributeType.DATE.getLiteral())) {
				dateSelectButton.setVisible(true);
			} else {
				dateSelectButton.setVisible(false);
			}

			defaultValueText.setEnabled(true);

			// A stored default that is valid for the new type is shown unchanged, in its stored
			// form rather than the validated one. An invalid one leaves the field with its
			// previous text and moves focus there for correction.
			String defaultValue = targetAttributeStyle.getDefaultValue();
			if (defaultValue == null) {
				defaultValueText.setText(""); //$NON-NLS-1$
			} else {
				defaultValue = AttributeUtil.getInstance().validValueForType(
						defaultValue, selectedTypeLiteral);
				if (defaultValue != null) {
					defaultValueText.setText(targetAttributeStyle
							.getDefaultValue());
				} else {
					defaultValueText.setFocus();
				}
			}

			layout.topControl = defaultValuePanel;
			panelGroupLabel
					.setText(RDMUIMessages.AttributeStylePanel_default_value);
		}
		panelGroupLabel.redraw();
		panelGroup.layout();
		// Collection types use the default-value panel, but the field is disabled afterwards,
		// undoing the enable in the branch above.
		if (selectedTypeLiteral.equals(AttributeType.COLLECTION.getLiteral())) {
			defaultValueText.setEnabled(false);
			panelGroup.layout();
		}
	}

	private void updateDefaultButton() {
		// A target that is not an enumeration style has no default literal, so the button offers
		// to set one.
		if (targetAttributeStyle instanceof EnumerationAttributeStyle
				&& ((EnumerationAttributeStyle) targetAttributeStyle).getDefault() != null) {
			defaultButton
					.setText(RDMUIMessages.AttributeStylePanel_remove_default);
		} else {
			defaultButton
					.setText(RDMUIMessages.AttributeStylePanel_default_button);
		}
	}

	/**
	 * Create a new AttributeStyle of the selected type if required.
	 * 
	 * @param selectedTypeLiteral
	 */
	protected void switchAttributeStyle(String selectedTypeLiteral) {
		// The class changes only when the selected literal differs from the current type.
		// updateTarget runs in both cases so the editor matches the resulting object.
		String targetTypeLiteral = targetAttributeStyle.getType()
				.getLiteral();
		if (!selectedTypeLiteral.equals(targetTypeLiteral)) {
			if (selectedTypeLiteral
					.equals(AttributeType.ENUM.getLiteral())) {
				cloneToEnumerationStyleType();
			} else {
				cloneToAttributeStyleType(selectedTypeLiteral);
			}
		}
		updateTarget(targetAttributeStyle);
	}

	/**
	 * Replaces the target with a new enumeration style at the same list position. Inserting at the
	 * old index pushes the old style down by one, and removing it by identity leaves the new style
	 * at that index. Only description, display name and id are copied; the required flag and
	 * default value are not.
	 */
	private void cloneToEnumerationStyleType() {
		List<AttributeStyle> attributes = attributeGroupStyleResource
				.getAttributeGroupStyle().getAttributeStyles();
		int indexOfTarget = attributes.indexOf(targetAttributeStyle);
		EnumerationAttributeStyle newEnumerationAttributeStyle = StyleFactory.eINSTANCE
				.createEnumerationAttributeStyle();
		newEnumerationAttributeStyle.setDescription(targetAttributeStyle
				.getDescription());
		newEnumerationAttributeStyle.setDisplayName(targetAttributeStyle
				.getDisplayName());
		newEnumerationAttributeStyle
				.setId(targetAttributeStyle.getId());
		newEnumerationAttributeStyle.setType(AttributeType.ENUM);
		attributes.add(indexOfTarget, newEnumerationAttributeStyle);
		attributes.remove(targetAttributeStyle);
		targetAttributeStyle = newEnumerationAttributeStyle;
		// The literal viewer is rebound to the new object so it shows that object's literal list.
		literalTableViewer.setInput(targetAttributeStyle);
		literalTableViewer.refresh();
	}

	/**
	 * Same in-place replacement for any non-enumeration type, with the type looked up from its
	 * literal by AttributeType.get. The literal table keeps its old input until updateTarget
	 * rebinds it.
	 */
	private void cloneToAttributeStyleType(String newTypeLiteral) {
		List<AttributeStyle> attributes = attributeGroupStyleResource
				.getAttributeGroupStyle().getAttributeStyles();
		int indexOfTarget = attributes.indexOf(targetAttributeStyle);
		AttributeStyle newAttributeStyle = StyleFactory.eINSTANCE
				.createAttributeStyle();
		newAttributeStyle.setDescription(targetAttributeStyle
				.getDescription());
		newAttributeStyle.setDisplayName(targetAttributeStyle
				.getDisplayName());
		newAttributeStyle.setId(targetAttributeStyle.getId());
		newAttributeStyle.setType(AttributeType.get(newTypeLiteral));
		attributes.add(indexOfTarget, newAttributeStyle);
		attributes.remove(targetAttributeStyle);
		targetAttributeStyle = newAttributeStyle;
	}

	private Composite createDefaultValuePanel(Composite panelGroup) {
		Composite defaultPanel = new Composite(panelGroup, SWT.NONE);
		// Two columns: the text and a placeholder label in the first row, and the date button on
		// the next row under the text.
		defaultPanel.setLayout(new GridLayout(2, false));
		defaultValueText = new Text(defaultPanel, SWT.BORDER);
		defaultValueText.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true,
				false, 1, 1));

		Label placeholder = new Label(defaultPanel, SWT.NONE);
		placeholder.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false,
				false, 1, 1));

		dateSelectButton = new Button(defaultPanel, SWT.PUSH);
		dateSelectButton.setLayoutData(new GridData(SWT.CENTER | SWT.PUSH, SWT.BEGINNING,
				false, false, 1, 1));
		dateSelectButton
				.setText(RDMUIMessages.AttributeStylePanel_Select_Date);
		dateSelectButton.addSelectionListener(new SelectionListener() {

			public void widgetDefaultSelected(SelectionEvent e) {
			}

			public void widgetSelected(SelectionEvent e) {

				// show date picker
				SelectDateDialog dialog = new SelectDateDialog(null,
						SelectDateDialog.Type.DATE);
				String text = defaultValueText.getText();
				// The field text is parsed as a medium-style date in the default locale. Text that
				// does not parse opens the picker with no initial date.
				if (text != null) {
					try {
						dialog.setInitialDate(DateFormat.getDateInstance(
								DateFormat.MEDIUM).parse(text));
					} catch (ParseException e1) {
						// unparsable text: open without an initial date
					}
				}

				// Only on OK is the chosen date formatted back in the same medium style, so a
				// later click can parse it again. It is then stored as the default and any warning
				// is cleared.
				if (dialog.open() == SelectDateDialog.OK) {
					Date date = dialog.getSelectedDate();
					text = DateFormat.getDateInstance(DateFormat.MEDIUM)
							.format(date);
					defaultValueText.setText(text);
					targetAttributeStyle.setDefaultValue(text);
					setDecorationForControl(defaultValueText,
							IMessageProvider.NONE, ""); //$NON-NLS-1$
				}
			}
		});
		// The decoration is attached here, after init has loaded the image, and starts hidden.
		addInputControlErrorDecoration(defaultValueText);

		defaultValueText.addKeyListener(new KeyListener() {
			public void keyPressed(KeyEvent e) {
			}

			// Validates on every key release against the current type. Invalid text shows a
			// warning with the type-specific message, unchecks required and clears the default in
			// the model. Valid text is stored in its validated form, and an empty result is stored
			// as null.
			public void keyReleased(KeyEvent e) {
				String newValue = defaultValueText.getText();
				String validatedValue = null;
				validatedValue = AttributeUtil.getInstance()
						.validValueForType(newValue,
								targetAttributeStyle.getType().getLiteral());
				if (validatedValue == null) {
					setDecorationForControl(defaultValueText,
							IMessageProvider.WARNING, AttributeUtil
									.getInstance().invalidValueForTypeMessage(
											newValue,
											targetAttributeStyle.getType()
													.getLiteral()));
					requiredCheckBox.setSelection(false);
					targetAttributeStyle.setRequired(false);
					targetAttributeStyle.setDefaultValue(null);
				} else {
					newValue = validatedValue;
					setDecorationForControl(defaultValueText,
							IMessageProvider.NONE, ""); //$NON-NLS-1$
					newValue = newValue.equals("") ? null : newValue; //$NON-NLS-1$
					targetAttributeStyle.setDefaultValue(newValue);
				}
				// For empty text only the check box is unchecked here. The model's required flag
				// changes only in the invalid branch above.
				if (newValue == null) {
					requiredCheckBox.setSelection(false);
				}
			}
		});
		return defaultPanel;
	}

	private Composite createLiteralTable(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true, 4,
				4);
		// Four-column grid. The table spans two columns and three rows, and the button composite
		// sits beside it.
		composite.setLayout(new GridLayout(4, false));
		literalTable = new Table(composite, SWT.FULL_SELECTION | SWT.H_SCROLL
				| SWT.V_SCROLL | SWT.BORDER | SWT.SINGLE);
		literalTable.addControlListener(new ControlAdapter() {

			@Override
			public void controlResized(ControlEvent e) {
				if (initialResizeLiteralTable) {
					Rectangle area = literalTable.getClientArea();
					int width = area.width
							- literalTable.computeTrim(0, 0, 0, 0).width;
					ScrollBar vBar = literalTable.getVerticalBar();
					if (vBar.isVisible()) {
						Point vBarSize = vBar.getSize();
						width += vBarSize.x;
					}
					TableColumn column = literalTable.getColumn(0);
					column.setWidth(width);
				}
			}
		});
		new TableColumn(literalTable, SWT.SINGLE); // create a column
		gridData = new GridData();
		gridData.horizontalAlignment = GridData.FILL;
		gridData.verticalAlignment = GridData.FILL;
		gridData.grabExcessHorizontalSpace = true;
		gridData.grabExcessVerticalSpace = true;
		gridData.horizontalSpan = 2;
		gridData.verticalSpan = 3;
		// The height hint fits six rows of literals.
		gridData.heightHint = 6 * literalTable.getItemHeight()
				+ literalTable.getHeaderHeight();
		literalTable.setLayoutData(gridData);
		literalTable.setLinesVisible(true);
		literalTable.setHeaderVisible(false);
		literalTableViewer = new TableViewer(literalTable);
		literalTableViewer
				.setContentProvider(new AttributeLiteralsContentProvider());
		literalTableViewer
				.setLabelProvider(new AttributeLiteralsLabelProvider());

		// The cell editor is set after the viewer has its providers, and edits the table's single
		// column.
		initCellEditor();

		Composite buttonComposite = new Composite(composite, SWT.NONE);
		// Two equal columns: add and move up, then delete and move down, with the default button
		// in the row below.
		GridLayout fillLayout = new GridLayout(2, true);
		fillLayout.marginHeight = 0;
		buttonComposite.setLayout(fillLayout);
		gridData = new GridData(GridData.END, GridData.FILL, false, true, 1, 3);
		buttonComposite.setLayoutData(gridData);
		createAddLiteralButton(buttonComposite);
		createMoveLiteralUpButton(buttonComposite);
		createDeleteLiteralButton(buttonComposite);
		createMoveLiteralDownButton(buttonComposite);

		createDefaultButton(buttonComposite);

		return composite;
	}

	/**
	 * On each row selection, disposes the previous editor Text and places a new one over the
	 * selected row, so at most one editor control exists at a time.
	 */
	protected void initTableEditor() {
		literalTable = literalTableViewer.getTable();

		tableEditor = new TableEditor(literalTable);

		literalTable.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// Clean up any previous editor control
				Control oldEditor = tableEditor.getEditor();
				if (oldEditor != null)
					oldEditor.dispose();

				// Identify the selected row
				int index = literalTable.getSelectionIndex();
				// An index of -1 means nothing is selected, and no editor is created.
				if (index == -1)
					return;

				TableItem item = literalTable.getItem(index);

				// The control that will be the editor must be a child of the
				// Table
				Text text = new Text(literalTable, SWT.NONE);
				// Assign the new Text to the cell

				tableEditor.horizontalAlignment = SWT.LEFT;
				tableEditor.grabHorizontal = true;
				tableEditor.minimumWidth = 50;
				tableEditor.setEditor(text, item, 1);
				text.setFocus();
				enableLiteralButtons();
			}
		});
	}

	protected void initCellEditor() {
		// The viewer maps each column to a property name, and one name is given for the one
		// column. The cell modifier below checks only that the property is not null.
		literalTableViewer
				.setColumnProperties(new String[] { RichtextPackage.Literals.LINK__TITLE
						.getName() });
		CellEditor[] editors = new CellEditor[1];

		final TextCellEditor textEditor = new TextCellEditor(literalTable);
		((Text) textEditor.getControl()).setTextLimit(100);
		((Text) textEditor.getControl()).addVerifyListener(new VerifyListener() {

			public void verifyText(VerifyEvent e) {
				// Each typed character is checked. A rejected character is dropped by setting doit
				// to false, and an error dialog lists the characters that are not allowed.
				e.doit = ResourceUtil.isValidReqProResourceName(e.character);
				if (!e.doit) {
					Shell parent = PlatformUI.getWorkbench()
							.getActiveWorkbenchWindow().getShell();
					MessageDialog.openError(
							parent,
							RDMUIMessages.RenameArtifactCommand_RenameConflictDialogTitle,
							RDMUIMessages.RenameArtifactAction_Invalid_Characters + " ( " + ResourceUtil.getInvalid_ReqPro_Chars() + " )"); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}

		});
		editors[0] = textEditor;

		literalTableViewer.setCellEditors(editors);
		literalTableViewer.setCellModifier(getCellModifier());
	}

	protected ICellModifier getCellModifier() {
		ICellModifier cellModifier = new ICellModifier() {

			public boolean canModify(Object element, String property) {
				// Every literal cell is editable.
				return true;
			}

			public Object getValue(Object element, String property) {
				EnumerationLiteralStyle literal = (EnumerationLiteralStyle) element;
				if (property == null)
					return ""; //$NON-NLS-1$
				return literal.getDisplayName();
			}

			public void modify(Object element, String property, Object value) {
				// The viewer may pass the TableItem rather than the element, so it is unwrapped to
				// the literal kept in its data.
				if (element instanceof Item) {
					element = ((Item) element).getData();
				}
				if (value != null) {
					String stringValue = (String) value;
					// An empty name is ignored, so a literal keeps its previous name. The default
					// button also refuses to mark a literal with an empty name as the default.
					if (stringValue.equals("")) { //$NON-NLS-1$
						return;
					}
					((EnumerationLiteralStyle) element).setDisplayName(stringValue);
					// Only literals created in this panel get a new id, made unique among the
					// literals of their own enumeration.
					if (newEnumerationLiteralStyles.contains(element)) {
						EnumerationLiteralStyle enumerationLiteralStyle = (EnumerationLiteralStyle) element;
						enumerationLiteralStyle
								.setId(getUniqueId(enumerationLiteralStyle
										.getEnumeration(),
										AttributeUtil.getInstance()
												.textToID(stringValue)));
					}
					enableLiteralButtons();
					literalTableViewer.refresh();
				}

			}
		};
		return cellModifier;
	}

	/**
	 * Lets primGetUniqueId test a candidate id against either a group's attributes or an
	 * enumeration's literals.
	 */
	private static interface PrimGetUniqueIdHelper {

		public boolean isUnique(String id);
	}

	private static class GroupGetUniqueIdHelper implements
			PrimGetUniqueIdHelper {
		private AttributeGroupStyle group;

		public GroupGetUniqueIdHelper(AttributeGroupStyle group) {
			this.group = group;
		}

		/**
		 * An id is unique when no attribute in the group has exactly this id. The comparison uses
		 * equals, so it is case-sensitive.
		 */
		public boolean isUnique(String id) {
			for (Iterator iterator = group.getAttributeStyles().iterator(); iterator
					.hasNext();) {
				AttributeStyle attribute = (AttributeStyle) iterator.next();
				if (attribute.getId().equals(id)) {
					return false;
				}
			}
			return true;
		}
	}

	private static class EnumerationAttributeStyleGetUniqueIdHelper
			implements PrimGetUniqueIdHelper {
		private EnumerationAttributeStyle enumerationAttributeStyle;

		public EnumerationAttributeStyleGetUniqueIdHelper(
				EnumerationAttributeStyle enumerationAttributeStyle) {
			this.enumerationAttributeStyle = enumerationAttributeStyle;
		}

		/**
		 * Same test, run over the enumeration's literals.
		 */
		public boolean isUnique(String id) {
			for (Iterator iterator = enumerationAttributeStyle.getLiterals()
					.iterator(); iterator.hasNext();) {
				EnumerationLiteralStyle literal = (EnumerationLiteralStyle) iterator
						.next();
				if (literal.getId().equals(id)) {
					return false;
				}
			}
			return true;
		}
	}

	private String getUniqueId(AttributeGroupStyle group, String id) {
		return primGetUniqueId(new GroupGetUniqueIdHelper(group), id);
	}

	private String getUniqueId(
			EnumerationAttributeStyle enumerationAttributeStyle, String id) {
		return primGetUniqueId(
				new EnumerationAttributeStyleGetUniqueIdHelper(
						enumerationAttributeStyle), id);
	}

	/**
	 * Tries the id itself first, then the id with 0, 1, 2 and so on appended. Suffixes are always
	 * added to the original id, not to the previous candidate. For example, with "item_ID" and
	 * "item_ID0" taken, the result is "item_ID1". The loop ends because a finite list can hold
	 * only finitely many of the candidates.
	 */
	private String primGetUniqueId(PrimGetUniqueIdHelper helper, String id) {
		int i = 0;
		String proposedId = id;

		while (!helper.isUnique(proposedId)) {
			StringBuffer sb = new StringBuffer();
			sb.append(id);
			sb.append(Integer.toString(i++));
			proposedId = sb.toString();
		}
		return proposedId;
	}

	private void createAddAttributeButton(Composite composite) {
		addAttributeButton = new Button(composite, SWT.PUSH);
		addAttributeButton.setImage(Icons.ADD_ICON.createImage());
		GridData gd = new GridData(SWT.CENTER | SWT.PUSH, SWT.BEGINNING, false, false, 1, 1);
		gd.widthHint = 30;
		addAttributeButton.setLayoutData(gd);
		addAttributeButton.addSelectionListener(new SelectionListener() {

			public void widgetDefaultSelected(SelectionEvent e) {
			}

			// Appends a new enumeration attribute with one starting literal to the group. Both are
			// recorded as new so their ids follow their names when renamed.
			public void widgetSelected(SelectionEvent e) {
				AttributeGroupStyle group = attributeGroupStyleResource
						.getAttributeGroupStyle();
				EnumerationAttributeStyle attribute = StyleFactory.eINSTANCE
						.createEnumerationAttributeStyle();
				newAttributes.add(attribute);
				attribute
						.setDisplayName(RDMUIMessages.AttributeStylePanel_new_attribute_name);
				// The id is unique within the group: "attribute_ID" if free, otherwise
				// "attribute_ID0", "attribute_ID1" and so on.
				attribute.setId(getUniqueId(group, "attribute_ID")); //$NON-NLS-1$
				attribute.setType(AttributeType.ENUM);
				attribute.setGroup(group);
				EnumerationLiteralStyle literal1 = StyleFactory.eINSTANCE
						.createEnumerationLiteralStyle();
				newEnumerationLiteralStyles.add(literal1);
				literal1
						.setDisplayName(RDMUIMessages.AttributeStylePanel_new_literal_name);
				// A fixed id is enough here because this is the new enumeration's only literal.
				literal1.setId("item1_ID"); //$NON-NLS-1$
				literal1.setEnumeration(attribute);
				attribute.getLiterals().add(literal1);
				// Appended last, so its row is at index size minus one, which is selected below.
				group.getAttributeStyles().add(attribute);
				attributeStyleListViewer.refresh();
				literalTableViewer.refresh();
				// updateTarget binds the editor directly, because selecting a row by index on the
				// SWT table does not send the viewer's selection event.
				updateTarget(attribute);
				attributeStyleListViewer.getTable().deselectAll();
				attributeStyleListViewer.getTable().select(
						group.getAttributeStyles().size() - 1);
				attributeStyleListViewer.getTable().showSelection();
				nameText.setFocus();
				nameText.selectAll();

				// Attaches a check to the shared name field on each click, rejecting characters
				// not allowed in resource names as they are typed.
				nameText.addVerifyListener(new VerifyListener() {

					public void verifyText(VerifyEvent e) {
						e.doit = ResourceUtil
								.isValidReqProResourceName(e.character);
						if (!e.doit) {
							Shell parent = PlatformUI.getWorkbench()
									.getActiveWorkbenchWindow().getShell();
							MessageDialog
									.openError(
											parent,
											RDMUIMessages.RenameArtifactCommand_RenameConflictDialogTitle,
											RDMUIMessages.RenameArtifactAction_Invalid_Characters + " ( " + ResourceUtil.getInvalid_ReqPro_Chars() + " )"); //$NON-NLS-1$ //$NON-NLS-2$
						}
					}

				});
				enableAttributeButtons();
				enableLiteralButtons();
			}
		});
	}

	/**
	 * Add is always enabled. Delete needs at least one style, and the move buttons need at least
	 * two plus the selection's position; for example, with three styles and the middle one
	 * selected, both moves are enabled. The fields are disabled when the group is empty.
	 */
	private void enableAttributeButtons() {
		addAttributeButton.setEnabled(true);
		if (attributeGroupStyleResource.getAttributeGroupStyle()
				.getAttributeStyles().size() > 0) {
			deleteAttributeButton.setEnabled(true);
			if (attributeGroupStyleResource.getAttributeGroupStyle()
					.getAttributeStyles().size() > 1) {
				moveAttributeUpButton.setEnabled(!isFirstSelected());
				moveAttributeDownButton.setEnabled(!isLastSelected());
			} else {
				moveAttributeUpButton.setEnabled(false);
				moveAttributeDownButton.setEnabled(false);
			}
			enableAttributeFields(true);
		} else {
			deleteAttributeButton.setEnabled(false);
			moveAttributeUpButton.setEnabled(false);
			moveAttributeDownButton.setEnabled(false);
			enableAttributeFields(false);
		}
	}

	private void enableAttributeFields(boolean enabled) {
		nameText.setEnabled(enabled);
		descriptionText.setEnabled(enabled);
		typeComboViewer.getCombo().setEnabled(enabled);
		requiredCheckBox.setEnabled(enabled);
		defaultValueText.setEnabled(enabled);
		defaultButton.setEnabled(enabled);
		literalTable.setEnabled(enabled);
		addLiteralButton.setEnabled(enabled);
		deleteLiteralButton.setEnabled(enabled);
		moveLiteralUpButton.setEnabled(enabled);
		moveLiteralDownButton.setEnabled(enabled);
	}

	/**
	 * getSelectionIndex returns -1 when nothing is selected, which counts as neither first nor
	 * last.
	 */
	private boolean isFirstSelected() {
		if (attributeTable.getSelectionIndex() == 0) {
			return true;
		} else {
			return false;
		}
	}

	private boolean isLastSelected() {
		if (attributeTable.getSelectionIndex() == (attributeTable
				.getItemCount() - 1)) {
			return true;
		} else {
			return false;
		}
	}

	private void createDeleteAttributeButton(Composite composite) {
		deleteAttributeButton = new Button(composite, SWT.PUSH);
		deleteAttributeButton.setImage(Icons.REMOVE_ICON.createImage());
		GridData gd = new GridData(SWT.CENTER | SWT.PUSH, SWT.BEGINNING, false, false, 1, 1);
		gd.widthHint = 30;
		deleteAttributeButton.setLayoutData(gd);
		deleteAttributeButton.addSelectionListener(new SelectionListener() {

			public void widgetDefaultSelected(SelectionEvent e) {
			}

			// Removes the selected style and first clears the literal table so it stops showing
			// that style's literals. The selection moves to the previous row, or stays at 0 when
			// the first row was removed. For example, removing row 3 of 5 selects row 2.
			public void widgetSelected(SelectionEvent e) {
				TableItem tableItem = attributeStyleListViewer.getTable()
						.getSelection()[0];
				int currentSelectionIndex = attributeStyleListViewer.getTable()
						.getSelectionIndex();
				AttributeStyle attribute = (AttributeStyle) tableItem.getData();
				literalTableViewer.setInput(null);
				literalTableViewer.refresh();
				EList<AttributeStyle> styles = attribute.getGroup()
						.getAttributeStyles();
				styles.remove(attribute);
				attributeStyleListViewer.refresh();
				// TODO: Code duplication.
				if (styles.size() > 0) {
					int i;
					if (currentSelectionIndex == 0) {
						i = 0;
					} else {
						--currentSelectionIndex;
						i = currentSelectionIndex;
					}
					int indexOfNextAttributeStyle = i;
					updateTarget(styles.get(indexOfNextAttributeStyle));
					attributeStyleListViewer
							.setSelection(
									new StructuredSelection(
											styles.get(indexOfNextAttributeStyle)),
									true);
					attributeTable.select(indexOfNextAttributeStyle);
				}
				else {
					// Once the last style is gone, the editor is blanked and the literal panel is
					// shown.
					clearAttributeEditor();
				}
				enableAttributeButtons();
			}
		});
	}

	/**
	 * Blanks the text fields and check box and brings the literal panel to the top.
	 */
	private void clearAttributeEditor() {
		nameText.setText(""); //$NON-NLS-1$
		descriptionText.setText(""); //$NON-NLS-1$
		defaultValueText.setText(""); //$NON-NLS-1$
		requiredCheckBox.setSelection(false);
		switchToPanel(AttributeType.ENUM.getLiteral());
	}

	private void createMoveAttributeUpButton(Composite composite) {
		moveAttributeUpButton = new Button(composite, SWT.PUSH);
		moveAttributeUpButton.setImage(com.ibm.rdm.ui.gef.icons.Icons.UP
				.createImage());
		GridData gd = new GridData(SWT.CENTER | SWT.PUSH, SWT.BEGINNING, false, false, 1, 1);
		gd.widthHint = 30;
		moveAttributeUpButton.setLayoutData(gd);
		moveAttributeUpButton.addSelectionListener(new SelectionListener() {

			public void widgetDefaultSelected(SelectionEvent e) {
			}

			// Moves the selected style one place up with EList.move, and the table selection
			// follows it; for example, index 2 goes to 1. The button is enabled only when the
			// first row is not selected.
			public void widgetSelected(SelectionEvent e) {
				TableItem tableItem = attributeStyleListViewer.getTable()
						.getSelection()[0];
				AttributeStyle style = (AttributeStyle) tableItem.getData();
				EList<AttributeStyle> styles = style.getGroup()
						.getAttributeStyles();
				int oldPosition = styles.indexOf(style);
				oldPosition--;
				int newPosition = oldPosition;
				styles.move(newPosition, style);
				attributeStyleListViewer.refresh();
				attributeStyleListViewer.getTable().setSelection(newPosition);
				attributeStyleListViewer.getTable().setFocus();
				enableAttributeButtons();
			}
		});
	}

	private void createMoveAttributeDownButton(Composite composite) {
		moveAttributeDownButton = new Button(composite, SWT.PUSH);
		moveAttributeDownButton.setImage(com.ibm.rdm.ui.gef.icons.Icons.DOWN
				.createImage());
		GridData gd = new GridData(SWT.CENTER | SWT.PUSH, SWT.BEGINNING, false, false, 1, 1);
		gd.widthHint = 30;
		moveAttributeDownButton.setLayoutData(gd);
		moveAttributeDownButton.addSelectionListener(new SelectionListener() {

			public void widgetDefaultSelected(SelectionEvent e) {
			}

			// Same as moving up, but one place down; the button is enabled only when the last row
			// is not selected.
			public void widgetSelected(SelectionEvent e) {
				TableItem tableItem = attributeStyleListViewer.getTable()
						.getSelection()[0];
				AttributeStyle style = (AttributeStyle) tableItem.getData();
				EList<AttributeStyle> styles = style.getGroup()
						.getAttributeStyles();
				int oldPosition = styles.indexOf(style);
				oldPosition++;
				int newPosition = oldPosition;
				styles.move(newPosition, style);
				attributeStyleListViewer.refresh();
				attributeStyleListViewer.getTable().setSelection(newPosition);
				attributeStyleListViewer.getTable().setFocus();
				enableAttributeButtons();
			}
		});
	}

	private void createAddLiteralButton(Composite composite) {
		addLiteralButton = new Button(composite, SWT.PUSH);
		addLiteralButton.setImage(Icons.ADD_ICON.createImage());
		GridData gd = new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false, 1, 1);
		gd.widthHint = 30;
		addLiteralButton.setLayoutData(gd);
		addLiteralButton.addSelectionListener(new SelectionListener() {

			public void widgetDefaultSelected(SelectionEvent e) {
			}

			public void widgetSelected(SelectionEvent e) {
				// The cast relies on the literal panel being shown only for enumeration styles.
				// The new literal is appended with an id unique within its enumeration, starting
				// from "item_ID", and is then selected.
				EnumerationAttributeStyle style = (EnumerationAttributeStyle) targetAttributeStyle;
				EnumerationLiteralStyle literal = StyleFactory.eINSTANCE
						.createEnumerationLiteralStyle();
				newEnumerationLiteralStyles.add(literal);
				literal
						.setDisplayName(RDMUIMessages.AttributeStylePanel_new_item);
				literal
						.setId(getUniqueId(style, "item_ID")); //$NON-NLS-1$
				literal.setEnumeration(style);
				style.getLiterals().add(literal);
				literalTableViewer.refresh();
				literalTableViewer.setSelection(new StructuredSelection(literal));
				enableLiteralButtons();
			}
		});
	}

	private void createDeleteLiteralButton(Composite composite) {
		deleteLiteralButton = new Button(composite, SWT.PUSH);
		deleteLiteralButton.setImage(Icons.REMOVE_ICON.createImage());
		GridData gd = new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false, 1, 1);
		gd.widthHint = 30;
		deleteLiteralButton.setLayoutData(gd);
		deleteLiteralButton.addSelectionListener(new SelectionListener() {

			public void widgetDefaultSelected(SelectionEvent e) {
			}

			public void widgetSelected(SelectionEvent e) {
				TableItem tableItem = literalTableViewer.getTable()
						.getSelection()[0];
				EnumerationLiteralStyle literal = (EnumerationLiteralStyle) tableItem
						.getData();
				int currentSelectionIndex = literalTableViewer.getTable()
						.getSelectionIndex();
				// A deleted default literal is first unset as the default, so the enumeration
				// never points to a literal outside its list.
				if (literal == literal.getEnumeration().getDefault()) {
					literal.getEnumeration().setDefault(null);
				}
				EList<EnumerationLiteralStyle> literals = literal
						.getEnumeration().getLiterals();
				literals.remove(literal);
				// As for attributes, the selection moves to the previous row, or stays at 0 when
				// the first literal was removed.
				if (literals.size() > 0) {
					int i;
					if (currentSelectionIndex == 0) {
						i = 0;
					} else {
						--currentSelectionIndex;
						i = currentSelectionIndex;
					}
					int indexOfNextAttributeStyle = i;
					literalTableViewer
							.setSelection(
									new StructuredSelection(
											literals.get(indexOfNextAttributeStyle)),
									true);
					literalTable.select(indexOfNextAttributeStyle);
				}
				enableLiteralButtons();
				literalTableViewer.refresh();
			}
		});
	}

	private void createMoveLiteralUpButton(Composite composite) {
		moveLiteralUpButton = new Button(composite, SWT.PUSH);
		moveLiteralUpButton.setImage(com.ibm.rdm.ui.gef.icons.Icons.UP
				.createImage());
		GridData gd = new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false, 1, 1);
		gd.widthHint = 30;
		moveLiteralUpButton.setLayoutData(gd);
		moveLiteralUpButton.addSelectionListener(new SelectionListener() {

			public void widgetDefaultSelected(SelectionEvent e) {
			}

			// Moves the selected literal one place up, and the selection follows.
			// enableLiteralButtons disables the button while the first literal is selected.
			public void widgetSelected(SelectionEvent e) {
				TableItem tableItem = literalTableViewer.getTable()
						.getSelection()[0];
				EnumerationLiteralStyle literal = (EnumerationLiteralStyle) tableItem
						.getData();
				EList<EnumerationLiteralStyle> literals = literal
						.getEnumeration().getLiterals();
				int oldPosition = literals.indexOf(literal);
				oldPosition--;
				int newPosition = oldPosition;
				literals.move(newPosition, literal);
				literalTableViewer.refresh();
				literalTableViewer.getTable().setSelection(newPosition);
				literalTableViewer.getTable().setFocus();
				enableLiteralButtons();
			}
		});
	}

	private void createMoveLiteralDownButton(Composite composite) {
		moveLiteralDownButton = new Button(composite, SWT.PUSH);
		moveLiteralDownButton.setImage(com.ibm.rdm.ui.gef.icons.Icons.DOWN
				.createImage());
		GridData gd = new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false, 1, 1);
		gd.widthHint = 30;
		moveLiteralDownButton.setLayoutData(gd);
		moveLiteralDownButton.addSelectionListener(new SelectionListener() {

			public void widgetDefaultSelected(SelectionEvent e) {
			}

			// Moves the selected literal one place down, and the selection follows. The button is
			// disabled while the last literal is selected.
			public void widgetSelected(SelectionEvent e) {
				TableItem tableItem = literalTableViewer.getTable()
						.getSelection()[0];
				EnumerationLiteralStyle literal = (EnumerationLiteralStyle) tableItem
						.getData();
				EList<EnumerationLiteralStyle> literals = literal
						.getEnumeration().getLiterals();
				int oldPosition = literals.indexOf(literal);
				oldPosition++;
				int newPosition = oldPosition;
				literals.move(newPosition, literal);
				literalTableViewer.refresh();
				literalTableViewer.getTable().setSelection(newPosition);
				literalTableViewer.getTable().setFocus();
				enableLiteralButtons();
			}
		});
	}

	private void enableLiteralButtons() {
		addLiteralButton.setEnabled(true);
		int size = 0;
		// Literals are counted only for enumeration styles. For any other type the count stays 0,
		// so every literal button except add is disabled.
		if (targetAttributeStyle instanceof EnumerationAttributeStyle)
			size = ((EnumerationAttributeStyle) targetAttributeStyle)
					.getLiterals().size();
		if (size > 0) {
			defaultButton.setEnabled(true);
			deleteLiteralButton.setEnabled(true);
			if (size > 1) {
				moveLiteralUpButton.setEnabled(!isFirstLiteralSelected());
				moveLiteralDownButton.setEnabled(!isLastLiteralSelected());
			} else {
				moveLiteralUpButton.setEnabled(false);
				moveLiteralDownButton.setEnabled(false);
			}
		} else {
			defaultButton.setEnabled(false);
			deleteLiteralButton.setEnabled(false);
			moveLiteralUpButton.setEnabled(false);
			moveLiteralDownButton.setEnabled(false);
		}
	}

	private boolean isFirstLiteralSelected() {
		if (literalTable.getSelectionIndex() == 0) {
			return true;
		} else {
			return false;
		}
	}

	private boolean isLastLiteralSelected() {
		if (literalTable.getSelectionIndex() == (literalTable.getItemCount() - 1)) {
			return true;
		} else {
			return false;
		}
	}

	private void createDefaultButton(Composite composite) {
		defaultButton = new Button(composite, SWT.PUSH);
		defaultButton.setText(RDMUIMessages.AttributeStylePanel_default_button);
		GridData gd = new GridData(SWT.END, SWT.BEGINNING, false, false, 3, 1);
		gd.widthHint = 110;
		gd.verticalIndent = 10;
		defaultButton.setLayoutData(gd);
		defaultButton.addSelectionListener(new SelectionListener() {

			public void widgetDefaultSelected(SelectionEvent e) {
			}

			// Toggles the default. Removing it also clears required and unchecks the box, since
			// required depends on a default; setting it marks the selected literal, but only when
			// its name is not empty, and the button text flips to match.
			public void widgetSelected(SelectionEvent e) {
				TableItem tableItem = literalTableViewer.getTable()
						.getSelection()[0];
				EnumerationAttributeStyle enumerationAttributeStyle = (EnumerationAttributeStyle) targetAttributeStyle;
				if (enumerationAttributeStyle.getDefault() != null) {
					enumerationAttributeStyle.setDefault(null);
					enumerationAttributeStyle.setRequired(false);
					requiredCheckBox.setSelection(false);
					defaultButton
							.setText(RDMUIMessages.AttributeStylePanel_default_button);
				} else {
					EnumerationLiteralStyle literal = (EnumerationLiteralStyle) tableItem
							.getData();
					if (!literal.getDisplayName().equals("")) { //$NON-NLS-1$
						literal.getEnumeration().setDefault(literal);
						defaultButton
								.setText(RDMUIMessages.AttributeStylePanel_remove_default);
					}
				}
				literalTableViewer.refresh();
			}
		});

	}

	private void createRequiredCheckBox(Composite composite) {
		Label placeholder = new Label(composite, SWT.NONE);
		GridData gridData = new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false, 1,
				1);
		placeholder.setLayoutData(gridData);
		requiredCheckBox = new Button(composite, SWT.CHECK);
		requiredCheckBox
				.setText(RDMUIMessages.AttributeStylePanel_attribute_value_required);
		GridData gd = new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false, 1, 1);
		requiredCheckBox.setLayoutData(gd);

		requiredCheckBox.addSelectionListener(new SelectionListener() {

			public void widgetDefaultSelected(SelectionEvent e) {
			}

			// Required sticks only while a default exists, and it is then set to the opposite of
			// the stored flag. Otherwise the box is unchecked and required is cleared. For
			// example, checking it on an enumeration with no default unchecks it again and shows a
			// message naming the attribute.
			public void widgetSelected(SelectionEvent e) {
				TableItem tableItem = attributeStyleListViewer.getTable()
						.getSelection()[0];
				AttributeStyle style = (AttributeStyle) tableItem.getData();
				boolean required = style.isRequired();
				if (requiredCheckBox.getSelection()
						& isDefaultSet(style)) {
					style.setRequired(!required);
				} else {
					requiredCheckBox.setSelection(false);
					style.setRequired(false);
					if (!isDefaultSet(style)) {
						resetRequiredCheckBox(style);
					}
				}
			}
		});
	}

	/**
	 * Shows an information box with only an OK button, telling the user that a default must be set
	 * before the attribute can be required.
	 */
	private void resetRequiredCheckBox(AttributeStyle style) {
		MessageBox messageBox = new MessageBox(getShell(), SWT.ICON_QUESTION
				| SWT.OK);
		String message = MessageFormat.format(
				RDMUIMessages.AttributeStylePanel_no_default, style
						.getDisplayName());
		messageBox.setMessage(message);
		messageBox.setText(RDMUIMessages.AttributeStylePanel_must_specify_default);
		messageBox.open();
	}

	/**
	 * An enumeration counts as having a default when a default literal is set; any other style
	 * when its default string is not null. Because the key handler stores empty text as null, an
	 * emptied field counts as unset.
	 */
	private boolean isDefaultSet(AttributeStyle style) {
		if (style instanceof EnumerationAttributeStyle) {
			if (((EnumerationAttributeStyle) style).getDefault() != null) {
				return true;
			}
			return false;
		} else {
			if (style.getDefaultValue() != null) {
				return true;
			}
			return false;
		}
	}

	/**
	 * Send an event to all observing wizards to indicate if this panel is
	 * complete.
	 */
	private void notifyListeners() {
		// One event carrying isComplete is built and handed to each listener in registration
		// order.
		PanelChangeEvent panelEvent = new PanelChangeEvent(isComplete());
		for (Iterator<PanelChangeListener> iterator = listeners.iterator(); iterator
				.hasNext();) {
			PanelChangeListener listener = iterator
					.next();
			listener.panelChanged(panelEvent);
		}
	}

	private void checkCompletion() {
		notifyListeners();
	}

	public boolean isComplete() {
		// Always true, so every event reports the panel as complete.
		return true;
	}

	/**
	 * Add a decoration for the supplied control
	 * 
	 * @param control
	 */
	public void addInputControlErrorDecoration(Control control) {
		// Placed at the bottom left with a 2-pixel margin and hidden until a warning is set. It is
		// stored under CONTROL_DECORATOR_KEY so setDecorationForControl can find it.
		ControlDecoration controlDecoration = new ControlDecoration(control,
				SWT.BOTTOM | SWT.LEFT);
		controlDecoration.setMarginWidth(2);
		controlDecoration.setImage(warningImage);
		controlDecoration.hide();
		control.setData(CONTROL_DECORATOR_KEY, controlDecoration);
		decoratedInputControls.add(control);
	}

	public void setDecorationForControl(Control control, int severity,
			String message) {
		// Controls with no decoration under the key are ignored. NONE hides the icon and lowers
		// the dialog's count by one if this panel had a warning; any other severity shows the
		// warning with the message as hover text and raises the count once. For example, two
		// invalid keystrokes and then a valid one give +1, no change, then -1.
		Object cdObject = control.getData(CONTROL_DECORATOR_KEY);
		if (cdObject != null && cdObject instanceof ControlDecoration) {
			ControlDecoration controlDecoration = (ControlDecoration) cdObject;
			switch (severity) {
			case IMessageProvider.NONE:
				if (error) {
					dialog.adjustErrorCountAndOKButton(-1);
					error = false;
				}
				controlDecoration.hide();
				controlDecoration.setShowHover(false);
				break;
			default:
				controlDecoration.setImage(warningImage);
				if (!error) {
					dialog.adjustErrorCountAndOKButton(1);
					error = true;
				}
				// A null message keeps the previous hover text.
				if (message != null)
					controlDecoration.setDescriptionText(message);
				controlDecoration.setShowHover(true);
				controlDecoration.show();
			}
		}
	}

}
