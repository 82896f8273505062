package com.ibm.sid.model.widgets;



/**
 * A representation of the model object '<em><b>MenuBar</b></em>'.
 * @generated
 */
public interface MenuBar extends Container {
} // MenuBar
