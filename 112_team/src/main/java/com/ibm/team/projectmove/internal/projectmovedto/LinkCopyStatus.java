package com.ibm.team.projectmove.internal.projectmovedto;

import com.ibm.team.links.common.ILinkHandle;
import com.ibm.team.repository.common.model.Helper;

/**
 * A representation of the model object '<em><b>LinkCopyStatus</b></em>'.
 * @generated
 */
public interface LinkCopyStatus extends Helper {
	/**
	 * Returns the value of the '<em><b>LinkToCopy</b></em>' reference.
	 * @generated
	 */
	ILinkHandle getLinkToCopy();

	/**
	 * Sets the value of the '{@link #getLinkToCopy() <em>LinkToCopy</em>}' reference.
	 * @generated
	 */
	void setLinkToCopy(ILinkHandle value);

	/**
	 * @generated
	 */
	void unsetLinkToCopy();

	/**
	 * @generated
	 */
	boolean isSetLinkToCopy();

	/**
	 * Returns the value of the '<em><b>StatusCode</b></em>' attribute.
	 * @generated
	 */
	LinkCopyStatusCode getStatusCode();

	/**
	 * Sets the value of the '{@link #getStatusCode() <em>StatusCode</em>}' attribute.
	 * @generated
	 */
	void setStatusCode(LinkCopyStatusCode value);

	/**
	 * @generated
	 */
	void unsetStatusCode();

	/**
	 * @generated
	 */
	boolean isSetStatusCode();
} // LinkCopyStatus
