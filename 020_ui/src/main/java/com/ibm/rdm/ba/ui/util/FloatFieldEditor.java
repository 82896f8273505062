package com.ibm.rdm.ba.ui.util;

import com.ibm.rdm.ba.ui.Messages;

import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.widgets.Composite;

/**
 * Field editor for a float type preference.
 */
public class FloatFieldEditor extends StringFieldEditor {
	
	/**
	 * Defaults accept any non-negative value up to Float.MAX_VALUE, with at most 10 decimals.
	 */
	float minValue = 0f;
	float maxValue = Float.MAX_VALUE;
	int maxDecimals = 10;
	
	protected void setup() {
		if (getTextControl() != null) {
			getTextControl().addFocusListener(new FieldFocusListener());
		}
	}

	/**
	 * Creates an float field editor.
	 */
	public FloatFieldEditor() {
		// This is an unconnected constructor: no text control has been created yet when setup runs
		// here.
		setup();
	}

	/**
	 * Creates a float field editor.
	 * 
	 * @param name
	 *            the name of the preference this field editor works on
	 * @param labelText
	 *            the label text of the field editor
	 * @param parent
	 *            the parent of the field editor's control
	 */
	public FloatFieldEditor(String name, String labelText, Composite parent) {
		super(name, labelText, parent);
		setup();
	}

	/**
	 * Creates a float field editor.
	 * 
	 * @param name
	 *            the name of the preference this field editor works on
	 * @param labelText
	 *            the label text of the field editor
	 * @param width
	 *            the width of the text input field in characters
	 * @param parent
	 *            the parent of the field editor's control
	 */
	public FloatFieldEditor(String name, String labelText, int width,
			Composite parent) {
		super(name, labelText, width, parent);
		setup();
	}

	/**
	 * Creates a float field editor.
	 * 
	 * @param name
	 *            the name of the preference this field editor works on
	 * @param labelText
	 *            the label text of the field editor
	 * @param parent
	 *            the parent of the field editor's control
	 * @param width
	 *            the width of the text input field in characters, or UNLIMITED
	 *            for no limit
	 * @param strategy
	 *            either <code>VALIDATE_ON_FOCUS_LOST</code> or
	 *            <code>VALIDATE_ON_KEY_STROKE</code> to specify when the
	 *            editor checks user input
	 */
	public FloatFieldEditor(String name, String labelText, int width,
			int strategy, Composite parent) {
		super(name, labelText, width, strategy, parent);
		setup();
	}

	/**
	 * Set the valid value range. Infinite or NaN bounds are ignored.
	 * 
	 * @param min The minimum valid value.
	 * @param max The maximum valid value.
	 */
	public void setValidRange(float min, float max) {
		// An infinite or NaN bound is rejected as a whole, and the previous range is kept.
		if (Float.isInfinite(min) || Float.isInfinite(max) 
				|| Float.isNaN(min) || Float.isNaN(max))
			return;
		minValue = min;
		maxValue = max;
		setErrorMessage(NLS.bind(Messages.FloatFieldEditor_ErrMessage_Range, 
				new Float(minValue), new Float(maxValue)));
	}
	
	/**
	 * Set maximum number of allowed decimals.
	 * @param maxDecimals
	 */
	public void setMaxDecimals(int maxDecimals) {
		this.maxDecimals = maxDecimals;
	}
	
	/* (non-Javadoc)
	 * Method declared on StringFieldEditor (and Field editor).
	 */
	protected boolean checkState() {
        String stringValue = getTextControl().getText();
        if (stringValue == null)
        	return false;
        // Only digits, spaces and dots get through. This rejects a minus sign, an exponent and the
        // "f" suffix, which Float.valueOf would otherwise accept.
        for (char c : stringValue.toCharArray()) {
        	if (!Character.isSpaceChar(c) 
        			&& !Character.isDigit(c)
        			&& c != '.') {
        		setErrorMessage(NLS.bind(
        				Messages.FloatFieldEditor_ErrMessage_Range, 
    					new Float(minValue), new Float(maxValue)));
	            showErrorMessage();
				return false;
        	}
        }

		try {
			// Float.valueOf trims surrounding whitespace. Several dots, or an empty string, end up
			// in the NumberFormatException branch.
			float value = Float.valueOf(stringValue).floatValue();
			if (value < minValue || value > maxValue) {
				setErrorMessage(NLS.bind(
						Messages.FloatFieldEditor_ErrMessage_Range, 
						new Float(minValue), new Float(maxValue)));
	            showErrorMessage();
				return false;
			}
			int i = stringValue.indexOf('.');
			// Counts the characters after the first dot. For example, "1.2345" with maxDecimals 3
			// gives 4, which is greater than 3, so it is rejected.
			if (-1 < i && maxDecimals < stringValue.length() - i - 1) {
				setErrorMessage(Messages.FloatFieldEditor_ErrMessage_Decimals);
	            showErrorMessage();
				return false;
			}
		} catch (NumberFormatException e) {
			setErrorMessage(NLS.bind(
					Messages.FloatFieldEditor_ErrMessage_Range, 
					new Float(minValue), new Float(maxValue)));
			showErrorMessage();
			return false;			
		}

		clearErrorMessage();
		return true;
	}
	
	protected class FieldFocusListener implements FocusListener {	
		public void focusGained(FocusEvent e) {

		}

		/**
		 * Trims the text on focus loss, so stray spaces allowed by checkState do not get stored.
		 */
		public void focusLost(FocusEvent e) {
			String value = FloatFieldEditor.this.getTextControl().getText();				
			FloatFieldEditor.this.getTextControl().setText(value.trim());
		}				
	}
}
