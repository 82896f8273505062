/*
 * Root node of a rich text document. It carries an unsettable debug flag (feature 5) whose "set"
 * state is tracked by a separate bit and exposed through the reflective methods. Splitting is only
 * allowed directly under the body, and such a split just returns the child at the offset. List
 * items added here are wrapped in a new unordered list. A DocumentString view of the whole text is
 * built on first request and reused.
 */
package com.ibm.rdm.richtext.model.impl;

import com.ibm.rdm.richtext.model.Body;
import com.ibm.rdm.richtext.model.FlowContainer;
import com.ibm.rdm.richtext.model.FlowType;
import com.ibm.rdm.richtext.model.ListItem;
import com.ibm.rdm.richtext.model.RichtextFactory;
import com.ibm.rdm.richtext.model.RichtextPackage;
import com.ibm.rdm.richtext.model.UnorderedList;
import com.ibm.rdm.richtext.model.util.Messages;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

public class BodyImpl extends BlockContainerImpl implements Body {

	/**
	 * Created on first call to getDocumentAsString and reused afterwards; it reads the text of
	 * this body on demand.
	 */
	private DocumentString docString;
	protected static final boolean DEBUG_EDEFAULT = false;

	protected boolean debug = DEBUG_EDEFAULT;

	/**
	 * Distinguishes an explicit false from never set; toString prints <unset> while it is false.
	 */
	protected boolean debugESet;

	protected BodyImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return RichtextPackage.Literals.BODY;
	}

	public boolean isDebug() {
		return debug;
	}

	/**
	 * Marks the flag as set even when the value is unchanged; the notification's last argument
	 * tells listeners whether it was previously unset.
	 */
	public void setDebug(boolean newDebug) {
		boolean oldDebug = debug;
		debug = newDebug;
		boolean oldDebugESet = debugESet;
		debugESet = true;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET,
					5, oldDebug, debug, !oldDebugESet));
	}

	/**
	 * Restores the default false and clears the set bit; the notification reports whether it had
	 * been set before.
	 */
	public void unsetDebug() {
		boolean oldDebug = debug;
		boolean oldDebugESet = debugESet;
		debug = DEBUG_EDEFAULT;
		debugESet = false;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET,
					5, oldDebug, DEBUG_EDEFAULT,
					oldDebugESet));
	}

	public boolean isSetDebug() {
		return debugESet;
	}

	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
		case 5:
			return isDebug() ? Boolean.TRUE : Boolean.FALSE;
		}
		return super.eGet(featureID, resolve, coreType);
	}

	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
		case 5:
			setDebug(((Boolean) newValue).booleanValue());
			return;
		}
		super.eSet(featureID, newValue);
	}

	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
		case 5:
			unsetDebug();
			return;
		}
		super.eUnset(featureID);
	}

	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
		case 5:
			return isSetDebug();
		}
		return super.eIsSet(featureID);
	}

	@Override
	public String toString() {
		if (eIsProxy())
			return super.toString();

		StringBuffer result = new StringBuffer(super.toString());
		result.append(" (debug: ");
		if (debugESet)
			result.append(debug);
		else
			result.append("<unset>");
		result.append(')');
		return result.toString();
	}

	/**
	 * No nodes are created: with a body of three paragraphs, split(2, body) returns the third
	 * paragraph. The assert only runs with assertions enabled; otherwise any upto gets the same
	 * result.
	 */
	@Override
	public FlowType split(int offset, FlowContainer upto) {
		// a document can only be split directly under itself
		assert(upto == this);
		return getChildren().get(offset);
	}

	@Override
	public void adaptAndAdd(FlowType child, int index) {
		if( index == -1)
			index = getChildren().size();
		if (child instanceof ListItem) {
			UnorderedList ul = RichtextFactory.eINSTANCE.createUnorderedList();
			getChildren().add(index, ul);
			ul.adaptAndAdd(child, 0);
			return;
		}
		super.adaptAndAdd(child, index);
	}

	/**
	 * Any upto other than this body returns false.
	 */
	@Override
	public boolean isSplittable(FlowContainer upto) {
		// the document can be split directly under itself, but you can't split
		// it directly above itself (that is, by splitting a root character run)
		return upto == this ? true : false;
	}
	
	public DocumentString getDocumentAsString() {
		if( docString == null) {
			docString = new DocumentString(this);
		}
		return docString;
	}

	public String getDisplayName() {
		return Messages.Body;
	}

	@Override
	public Body getBody() {
		return this;
	}

}
