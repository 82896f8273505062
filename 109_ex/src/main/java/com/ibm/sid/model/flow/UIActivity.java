package com.ibm.sid.model.flow;

import com.ibm.sid.model.diagram.ERectangle;
import com.ibm.sid.model.diagram.ModelElement;
import org.eclipse.emf.common.util.URI;

/**
 * A representation of the model object '<em><b>UIActivity</b></em>'.
 * @generated
 */
public interface UIActivity extends ModelElement {
	/**
	 * Returns the value of the '<em><b>Path</b></em>' attribute.
	 * @generated
	 */
	URI getPath();

	/**
	 * Sets the value of the '{@link #getPath() <em>Path</em>}' attribute.
	 * @generated
	 */
	void setPath(URI value);

	/**
	 * Returns the value of the '<em><b>Constraint</b></em>' reference.
	 * @generated
	 */
	ERectangle getConstraint();

	/**
	 * Sets the value of the '{@link #getConstraint() <em>Constraint</em>}' reference.
	 * @generated
	 */
	void setConstraint(ERectangle value);

	/**
	 * The name shown for this activity: its own name, else the name of the screen it opens.
	 * @generated NOT
	 */
	String getDisplayName();
} // UIActivity
