package com.ibm.sid.model.widgets;

import com.ibm.sid.model.diagram.ModelElement;
import org.eclipse.emf.common.util.URI;

/**
 * A representation of the model object '<em><b>UserImage</b></em>'.
 * @generated
 */
public interface UserImage extends ModelElement {
	/**
	 * Returns the value of the '<em><b>Src</b></em>' attribute.
	 * @generated
	 */
	URI getSrc();

	/**
	 * Sets the value of the '{@link #getSrc() <em>Src</em>}' attribute.
	 * @generated
	 */
	void setSrc(URI value);
} // UserImage
