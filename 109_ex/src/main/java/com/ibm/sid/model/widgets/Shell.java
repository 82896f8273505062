package com.ibm.sid.model.widgets;



/**
 * A representation of the model object '<em><b>Shell</b></em>'.
 * @generated
 */
public interface Shell extends Container {
} // Shell
