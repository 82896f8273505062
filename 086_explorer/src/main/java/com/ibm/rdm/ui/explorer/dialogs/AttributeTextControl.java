/*
 * Wraps an SWT text field that edits one attribute value, restricts typed input by attribute type
 * and tells the registered attribute listeners about each edit. setType installs a regex checker
 * for numeric types. The inner modify listener reports every change unless it is disabled, and
 * undoValueChange disables it to restore the stored default silently.
 */
package com.ibm.rdm.ui.explorer.dialogs;

import com.ibm.rdm.attribute.style.AttributeStyle;
import com.ibm.rdm.attribute.style.AttributeType;

import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

/**
 * Wrapper to control a text entry control for an attribute
 *
 */
public class AttributeTextControl extends AttributeControl implements IAttributeControl {

	private Text text;

	private String defaultValue;

	AttributeTextModifyListener textListener;

	public AttributeTextControl(Composite parent, AttributeStyle style) {
		
		this(parent, style.getType());
	}

	public AttributeTextControl(Composite parent, AttributeType type) {
		
		this(parent);

		setType(type);
	}
	
	public AttributeTextControl(Composite parent) {
		
		textListener = new AttributeTextModifyListener();
		
		text = new Text(parent, 2324);
		text.addModifyListener(textListener);
	}

	@SuppressWarnings("synthetic-access")
	private VerifyListener verifyListener;
	
	/**
	 * Clears the field and removes any earlier checker, so switching types never stacks checkers;
	 * types other than INTEGER, DECIMAL and FLOAT leave input unrestricted.
	 */
	public void setType(AttributeType type) {
		text.setText(""); //$NON-NLS-1$

		if ( verifyListener != null )
			text.removeVerifyListener(verifyListener);
		
		String match = "";
		switch (type) {
		case INTEGER:
			match = "[-0-9]*";
			break;
		case DECIMAL:
		case FLOAT:
			match = "[-0-9]*[\\.]?[0-9]*";
			break;
		}
		switch (type) {
		case INTEGER:
		case DECIMAL:
		case FLOAT:
			verifyListener = new Checker(match);
			text.addVerifyListener(verifyListener);
			break;
		}
	}
	
	private class Checker implements VerifyListener {

		private String match;
		
		@SuppressWarnings("hiding")
		public Checker(String match) {
			this.match = match;
		}
		
		public void verifyText(VerifyEvent event) {
			
			// The pattern is matched only against the inserted fragment, not the whole content:
			// typing '1', then '.', then '5' passes one chunk at a time. A deletion supplies an
			// empty string, which both '*' patterns accept.
			event.doit = event.text.matches(match);
		}
	}
	
	public Control getControl() {
		return text;
	}
	
	public boolean equals(Object obj) {
		
		if( !(obj instanceof AttributeTextControl) )
			return false;
		
		// Two wrappers are equal when they wrap equal widgets, and hashCode also derives from the
		// widget, so the two stay consistent.
		return text.equals(((AttributeTextControl)obj).getControl());
	}
	
	public int hashCode() {
		
		final int prime = 31;
		return prime + text.hashCode();
	}
	
	public String getValue() {
		
		return text.getText();
	}

	/**
	 * Setting the text fires the modify listener, so listeners are told about the default too; the
	 * value is kept for undoValueChange.
	 */
	public void setDefaultValue(String value) {
		text.setText(value);
		defaultValue = value;
	}
	
	/**
	 * Relies on setDefaultValue having been called first; the listener is disabled around the
	 * reset so restoring the default raises no notification.
	 */
	public void undoValueChange() {
		textListener.disable();
		text.setText(defaultValue);
		textListener.enable();	
	}
	
	public void updateValue(String value) {
		text.setText(value);
	}
	
	private class AttributeTextModifyListener extends AttributeModifyListener {
		@SuppressWarnings("synthetic-access")
		public void modifyText(ModifyEvent event) {
			
			if ( isEnabled() == false )
				return;
			
			for ( IAttributeControlModifyListener listener : modifyListeners ) {
				listener.notifyValueChange(AttributeTextControl.this);
			}
		}
	}
}
