/*
 * A leaf holding a run of plain text, with editing helpers that build a new string and pass it
 * through setText. Each edit therefore revalidates and, when listeners are attached, sends one SET
 * notification for feature 1 carrying the old and new text. size reports the text length, counting
 * null as zero.
 */
package com.ibm.rdm.richtext.model.impl;

import com.ibm.rdm.richtext.model.RichtextPackage;
import com.ibm.rdm.richtext.model.TextRun;
import com.ibm.rdm.richtext.model.util.Messages;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

public class TextRunImpl extends FlowLeafImpl implements TextRun {
	/**
	 * The default value of the text attribute.
	 * @see #getText()
	 */
	protected static final String TEXT_EDEFAULT = "";

	/**
	 * The cached value of the '{@link #getText() <em>Text</em>}' attribute.
	 * @see #getText()
	 */
	protected String text = TEXT_EDEFAULT;

	protected TextRunImpl() {
		super();
	}

	public TextRunImpl(String initialText) {
		super();
		// Assigns the field directly, so no revalidation or notification happens at construction.
		this.text = initialText;
		
	}

	@Override
	protected EClass eStaticClass() {
		return RichtextPackage.Literals.TEXT_RUN;
	}

	public String getText() {
		return text;
	}

	public void setText(String newText) {
		String oldText = text;
		text = newText;
		// Revalidation runs before listeners are told, so they see the object after it has been
		// revalidated.
		revalidate();
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 1, oldText, text));
	}

	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
			case 1:
				return getText();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
			case 1:
				setText((String)newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
			case 1:
				setText(TEXT_EDEFAULT);
				return;
		}
		super.eUnset(featureID);
	}

	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
			case 1:
				return TEXT_EDEFAULT == null ? text != null : !TEXT_EDEFAULT.equals(text);
		}
		return super.eIsSet(featureID);
	}

	@Override
	public String toString() {
		if (eIsProxy()) return super.toString();

		StringBuffer result = new StringBuffer(super.toString());
		result.append(" (text: ");
		result.append(text);
		result.append(')');
		return result.toString();
	}

	public void insertText(String someText, int offset) {
		// Splices the new text in at offset: "abcd" with "X" inserted at 2 becomes "abXcd".
		String newText = text.substring(0, offset) + someText + text.substring(offset, text.length());
		this.setText(newText);
	}

	public String overwriteText(String someText, int offset) {
		// Clips the replaced span at the end of the text, so the text may grow: "abc" overwritten
		// with "XYZ" at 1 replaces only "bc", giving "aXYZ" and returning "bc".
		int length = Math.min(offset + someText.length() , text.length());
		String retValue = text.substring(offset,length);
		String newText = text.substring(0, offset) + someText + text.substring(offset+retValue.length());
		this.setText(newText);
		// Returns the characters that were replaced.
		return retValue;
	}
	
	public String removeRange(int offset, int length) {
		// These checks run only with assertions enabled; otherwise out-of-range values throw from
		// substring. For "abcdef", offset 1 and length 2 returns "bc" and leaves "adef".
		assert offset <= text.length();
		assert offset+length <= text.length();
		String retValue = text.substring(offset,offset+length);
		String newText = text.substring(0, offset) + text.substring(offset+length);
		this.setText(newText);
		return retValue;
	}
	
	@Override
	public int size() {
		return text == null ? 0 : text.length();
	}

	public String getDisplayName() {
		return Messages.Text;
	}
} //TextRunImpl
