package com.ibm.sid.model.sketch;

import com.ibm.sid.model.widgets.UIDiagram;

/**
 * A representation of the model object '<em><b>SketchDiagram</b></em>'.
 * @generated
 */
public interface SketchDiagram extends UIDiagram {
} // SketchDiagram
