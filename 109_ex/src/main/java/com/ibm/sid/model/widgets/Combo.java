package com.ibm.sid.model.widgets;



/**
 * A representation of the model object '<em><b>Combo</b></em>'.
 * @generated
 */
public interface Combo extends Container {
} // Combo
