package com.ibm.sid.model.widgets;



/**
 * A representation of the model object '<em><b>Picture</b></em>'.
 * @generated
 */
public interface Picture extends Widget {
	/**
	 * Returns the value of the '<em><b>UserImage</b></em>' reference.
	 * @generated
	 */
	UserImage getUserImage();

	/**
	 * Sets the value of the '{@link #getUserImage() <em>UserImage</em>}' reference.
	 * @generated
	 */
	void setUserImage(UserImage value);
} // Picture
