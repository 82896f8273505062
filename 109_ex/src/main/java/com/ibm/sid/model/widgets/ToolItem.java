package com.ibm.sid.model.widgets;



/**
 * A representation of the model object '<em><b>ToolItem</b></em>'.
 * @generated
 */
public interface ToolItem extends Widget {
} // ToolItem
