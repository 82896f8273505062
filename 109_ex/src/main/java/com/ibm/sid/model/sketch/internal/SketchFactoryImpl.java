package com.ibm.sid.model.sketch.internal;

import com.ibm.sid.model.sketch.SketchDiagram;
import com.ibm.sid.model.sketch.SketchDocument;
import com.ibm.sid.model.sketch.SketchFactory;
import com.ibm.sid.model.sketch.SketchPackage;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.impl.EFactoryImpl;
import org.eclipse.emf.ecore.plugin.EcorePlugin;

/**
 * An implementation of the model <b>Factory</b>.
 * @generated
 */
public class SketchFactoryImpl extends EFactoryImpl implements SketchFactory {
	/**
	 * Creates the default factory implementation.
	 * @generated
	 */
	public static SketchFactory init() {
		try {
			SketchFactory theSketchFactory = (SketchFactory)EPackage.Registry.INSTANCE.getEFactory("http://www.ibm.com/sid/model/sketch"); //$NON-NLS-1$
			if (theSketchFactory != null) {
				return theSketchFactory;
			}
		}
		catch (Exception exception) {
			EcorePlugin.INSTANCE.log(exception);
		}
		return new SketchFactoryImpl();
	}

	/**
	 * Creates an instance of the factory.
	 * @generated
	 */
	public SketchFactoryImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	public EObject create(EClass eClass) {
		switch (eClass.getClassifierID()) {
			case SketchPackage.SKETCH_DOCUMENT: return (EObject)createSketchDocument();
			case SketchPackage.SKETCH_DIAGRAM: return (EObject)createSketchDiagram();
			default:
				throw new IllegalArgumentException("The class '" + eClass.getName() + "' is not a valid classifier"); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * @generated
	 */
	public SketchDocument createSketchDocument() {
		SketchDocumentImpl sketchDocument = new SketchDocumentImpl();
		return sketchDocument;
	}

	/**
	 * @generated
	 */
	public SketchDiagram createSketchDiagram() {
		SketchDiagramImpl sketchDiagram = new SketchDiagramImpl();
		return sketchDiagram;
	}

	/**
	 * @generated
	 */
	public SketchPackage getSketchPackage() {
		return (SketchPackage)getEPackage();
	}
} //SketchFactoryImpl
