package com.ibm.sid.model.widgets;



/**
 * A representation of the model object '<em><b>Menu</b></em>'.
 * @generated
 */
public interface Menu extends Container {
} // Menu
