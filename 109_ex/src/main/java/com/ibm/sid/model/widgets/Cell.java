package com.ibm.sid.model.widgets;



/**
 * A representation of the model object '<em><b>Cell</b></em>'.
 * @generated
 */
public interface Cell extends Widget {
} // Cell
