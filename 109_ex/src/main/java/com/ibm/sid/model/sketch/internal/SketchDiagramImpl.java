package com.ibm.sid.model.sketch.internal;

import com.ibm.sid.model.sketch.SketchDiagram;
import com.ibm.sid.model.sketch.SketchPackage;
import com.ibm.sid.model.widgets.internal.UIDiagramImpl;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * An implementation of the model object '<em><b>SketchDiagram</b></em>'.
 * @generated
 */
public class SketchDiagramImpl extends UIDiagramImpl implements SketchDiagram {

	/**
	 * @generated
	 */
	protected SketchDiagramImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return SketchPackage.Literals.SKETCH_DIAGRAM;
	}


} //SketchDiagramImpl
