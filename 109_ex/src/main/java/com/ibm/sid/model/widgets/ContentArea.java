package com.ibm.sid.model.widgets;



/**
 * A representation of the model object '<em><b>ContentArea</b></em>'.
 * @generated
 */
public interface ContentArea extends Container {
} // ContentArea
