/*
 * A two-column composite: a label with a width hint, followed by a single-line Text or CCombo that
 * fills the rest of the row. The type chosen at construction decides which control is built, and
 * each accessor casts fieldControl to that type and forwards the call. An operation the type lacks
 * does nothing. A type other than TEXT or CCOMBO still gets a Text, but the switches then skip
 * every call and getResourceValue returns null.
 */
package com.ibm.rdm.ui.widget;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * A label followed by a text or combo field
 *
 */
public class LabelField extends Composite {

	Control fieldControl;
	Label label;
	/**
	 * Used as the label's width hint; the constructor overwrites this default.
	 */
	private int labelWidth = 40;
	/**
	 * Expected to be TEXT or CCOMBO; it is fixed after construction.
	 */
	private int type = TEXT;
	
	public static final int TEXT = 0;

	public static final int CCOMBO = 1;

	public LabelField(Composite parent, int style, int labelWidth, int type) {
		super(parent, style);

		this.labelWidth = labelWidth;
		this.type = type;
		createControl();
	}

	public void addModifyListener(ModifyListener l) {
		switch (type) {
		case TEXT:
			((Text)fieldControl).addModifyListener(l);
			break;
		case CCOMBO:
			((CCombo)fieldControl).addModifyListener(l);
			break;
		}
	}

	public void addKeyListener(KeyListener l) {
		switch (type) {
		case TEXT:
			((Text)fieldControl).addKeyListener(l);
			break;
		case CCOMBO:
			((CCombo)fieldControl).addKeyListener(l);
			break;
		}
	}
	
	private void createControl() {
		GridLayout layout = new GridLayout(2, false);
		// Zero margins, so the composite adds no space around the label and field.
		layout.marginWidth = 0;
		layout.marginHeight = 0;

		setLayout(layout);
		 GridData gd = new GridData(SWT.FILL, SWT.BEGINNING, false, false);
		setLayoutData(gd);

		label = new Label(this, SWT.NONE);
		gd = new GridData(GridData.BEGINNING);
		gd.widthHint = labelWidth;
		label.setLayoutData(gd);
		
		switch (type) {
		case CCOMBO:
			fieldControl = new CCombo(this, SWT.BORDER|SWT.SINGLE);
			// Non native combos need an explicit white background
			Color whiteColor =this.getDisplay().getSystemColor(SWT.COLOR_WHITE);
			fieldControl.setBackground(whiteColor);
			break;
		default:
			fieldControl = new Text(this, SWT.BORDER|SWT.SINGLE);
			break;
		}
		
		 // The field takes all spare width but has a minimum width of 200, which setFieldWidth can
		 // change.
		 gd = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		 gd.grabExcessHorizontalSpace = true;
		gd.minimumWidth = 200;
		fieldControl.setLayoutData(gd);
	
	}

	/**
	 * Only a Text field reacts; for a combo the call does nothing.
	 */
	public void selectAll() {
		switch (type) {
		case TEXT:
			((Text)fieldControl).selectAll();
			break;
		}
	}
	
	public void setEditable(boolean editable) {
		
		switch (type) {
		case TEXT:
			((Text)fieldControl).setEditable(editable);
			break;
		case CCOMBO:
			((CCombo)fieldControl).setEditable(editable);
			break;
		}
	}

	public void setEnabled (boolean enabled) {
		switch (type) {
		case TEXT:
			((Text)fieldControl).setEnabled(enabled);
			break;
		case CCOMBO:
			((CCombo)fieldControl).setEnabled(enabled);
			break;
		}
	}
	
	/**
	 * Changes only the minimum width; the change shows only after the layout is redone.
	 */
	public void setFieldWidth (int width) {
		((GridData)fieldControl.getLayoutData()).minimumWidth = width;
	}
	
	public String getResourceValue() {
		String value = null;
		switch (type) {
		case TEXT:
			// The returned text is trimmed, so "  x " reads back as "x", while setResourceValue
			// stores its argument untrimmed.
			value = ((Text)fieldControl).getText().trim();
			break;
		case CCOMBO:
			value = ((CCombo)fieldControl).getText().trim();
			break;
		}
		return value;
	}

	public void setResourceValue(String value) {
		switch (type) {
		case TEXT:
			((Text)fieldControl).setText(value);
			break;
		case CCOMBO:
			((CCombo)fieldControl).setText(value);
			break;
		}
	}
	
	/**
	 * Items apply only to a combo; for a Text field the call is ignored.
	 */
	public void setItems(String... items) {
		switch (type) {
		case CCOMBO:
			((CCombo)fieldControl).setItems(items);
			break;
		}
	}

	public void setLabelValue(String value) {
		label.setText(value);
	}

	public String getLabelValue() {
		return label.getText();
	}

	public boolean setFocus() {
		return fieldControl.setFocus();
	}

}
