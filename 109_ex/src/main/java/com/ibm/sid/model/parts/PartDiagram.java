package com.ibm.sid.model.parts;

import com.ibm.sid.model.widgets.UIDiagram;

/**
 * A representation of the model object '<em><b>PartDiagram</b></em>'.
 * @generated
 */
public interface PartDiagram extends UIDiagram {
} // PartDiagram
