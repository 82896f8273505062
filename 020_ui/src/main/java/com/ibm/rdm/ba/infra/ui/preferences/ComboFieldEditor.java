package com.ibm.rdm.ba.infra.ui.preferences;

import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * A preference field shown as a read-only combo. Its items are added by the page; with automatic
 * storage the preference holds the index of the selected item (INT_TYPE) or its text
 * (STRING_TYPE).
 */
public class ComboFieldEditor extends FieldEditor {

	/** The preference holds the item's text. */
	public static final int STRING_TYPE = 0;

	/** The preference holds the item's index. */
	public static final int INT_TYPE = 1;

	/** Whether the field loads and stores its preference itself. */
	public boolean autoStorage;

	private final int type;

	private final int indent;

	private final int width;

	private final boolean fillHorizontal;

	private Combo combo;

	/**
	 * @param type {@link #INT_TYPE} or {@link #STRING_TYPE}
	 * @param autoStorage whether the field loads and stores its preference
	 * @param indent the left indent of the combo
	 * @param width the width hint of the combo (0: none)
	 * @param fillHorizontal whether the combo fills its cell
	 */
	public ComboFieldEditor(String name, String labelText, Composite parent, int type, boolean autoStorage,
			int indent, int width, boolean fillHorizontal) {
		// The fields are set before createControl because doFillIntoGrid, run from it, reads
		// indent, width and fillHorizontal.
		this.type = type;
		this.autoStorage = autoStorage;
		this.indent = indent;
		this.width = width;
		this.fillHorizontal = fillHorizontal;
		init(name, labelText);
		createControl(parent);
	}

	public Combo getComboControl() {
		return combo;
	}

	@Override
	protected void adjustForNumColumns(int numColumns) {
		GridData gd = (GridData) combo.getLayoutData();
		// With a label the combo spans the remaining columns (for example, 3 columns give a span
		// of 2); without one it spans them all.
		gd.horizontalSpan = getLabelControl() != null && getLabelText().length() > 0 ? numColumns - 1 : numColumns;
	}

	@Override
	protected void doFillIntoGrid(Composite parent, int numColumns) {
		// A label is made only for non-empty text, which matches the count in getNumberOfControls.
		if (getLabelText() != null && getLabelText().length() > 0) {
			Control label = getLabelControl(parent);
			label.setLayoutData(new GridData());
		}
		// Being read-only, the combo's text can only be one of its items.
		combo = new Combo(parent, SWT.DROP_DOWN | SWT.READ_ONLY);
		GridData gd = new GridData(fillHorizontal ? GridData.FILL_HORIZONTAL : GridData.BEGINNING);
		gd.horizontalIndent = indent;
		if (width > 0) {
			gd.widthHint = width;
		}
		combo.setLayoutData(gd);
		combo.setFont(parent.getFont());
	}

	@Override
	protected void doLoad() {
		// Nothing is read when the page handles storage itself or the combo is not yet made.
		if (!autoStorage || combo == null) {
			return;
		}
		if (type == INT_TYPE) {
			// SWT ignores an index with no item, leaving the selection as it was.
			combo.select(getPreferenceStore().getInt(getPreferenceName()));
		} else {
			combo.setText(getPreferenceStore().getString(getPreferenceName()));
		}
	}

	@Override
	protected void doLoadDefault() {
		if (!autoStorage || combo == null) {
			return;
		}
		if (type == INT_TYPE) {
			combo.select(getPreferenceStore().getDefaultInt(getPreferenceName()));
		} else {
			combo.setText(getPreferenceStore().getDefaultString(getPreferenceName()));
		}
	}

	@Override
	protected void doStore() {
		if (!autoStorage || combo == null) {
			return;
		}
		if (type == INT_TYPE) {
			// With nothing selected this stores -1.
			getPreferenceStore().setValue(getPreferenceName(), combo.getSelectionIndex());
		} else {
			getPreferenceStore().setValue(getPreferenceName(), combo.getText());
		}
	}

	@Override
	public int getNumberOfControls() {
		// Must agree with doFillIntoGrid and adjustForNumColumns: two columns with a label, one
		// without.
		return getLabelText() != null && getLabelText().length() > 0 ? 2 : 1;
	}

	@Override
	public void setEnabled(boolean enabled, Composite parent) {
		super.setEnabled(enabled, parent);
		combo.setEnabled(enabled);
	}
}
