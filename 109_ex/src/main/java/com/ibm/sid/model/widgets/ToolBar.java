package com.ibm.sid.model.widgets;



/**
 * A representation of the model object '<em><b>ToolBar</b></em>'.
 * @generated
 */
public interface ToolBar extends Container {
} // ToolBar
