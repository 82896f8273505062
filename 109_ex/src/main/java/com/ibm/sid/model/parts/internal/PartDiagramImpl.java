package com.ibm.sid.model.parts.internal;

import com.ibm.sid.model.parts.PartDiagram;
import com.ibm.sid.model.parts.PartsPackage;
import com.ibm.sid.model.widgets.internal.UIDiagramImpl;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * An implementation of the model object '<em><b>PartDiagram</b></em>'.
 * @generated
 */
public class PartDiagramImpl extends UIDiagramImpl implements PartDiagram {

	/**
	 * @generated
	 */
	protected PartDiagramImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return PartsPackage.Literals.PART_DIAGRAM;
	}


} //PartDiagramImpl
