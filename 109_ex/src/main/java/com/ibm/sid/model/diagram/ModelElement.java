package com.ibm.sid.model.diagram;

import com.ibm.rdm.base.ElementWithID;

/**
 * A representation of the model object '<em><b>ModelElement</b></em>'.
 * @generated
 */
public interface ModelElement extends ElementWithID {
	/**
	 * The name of this element's kind as shown to users, e.g. "Tool Item".
	 * @generated NOT
	 */
	String getClassDisplayName();
} // ModelElement
