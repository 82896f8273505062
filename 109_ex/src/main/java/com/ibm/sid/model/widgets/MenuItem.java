package com.ibm.sid.model.widgets;



/**
 * A representation of the model object '<em><b>MenuItem</b></em>'.
 * @generated
 */
public interface MenuItem extends Widget {
} // MenuItem
