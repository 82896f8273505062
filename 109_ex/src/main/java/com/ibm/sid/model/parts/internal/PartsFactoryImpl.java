package com.ibm.sid.model.parts.internal;

import com.ibm.sid.model.parts.PartDiagram;
import com.ibm.sid.model.parts.PartDocument;
import com.ibm.sid.model.parts.PartsFactory;
import com.ibm.sid.model.parts.PartsPackage;
import com.ibm.sid.model.parts.Reuse;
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
public class PartsFactoryImpl extends EFactoryImpl implements PartsFactory {
	/**
	 * Creates the default factory implementation.
	 * @generated
	 */
	public static PartsFactory init() {
		try {
			PartsFactory thePartsFactory = (PartsFactory)EPackage.Registry.INSTANCE.getEFactory("http://www.ibm.com/sid/model/parts"); //$NON-NLS-1$
			if (thePartsFactory != null) {
				return thePartsFactory;
			}
		}
		catch (Exception exception) {
			EcorePlugin.INSTANCE.log(exception);
		}
		return new PartsFactoryImpl();
	}

	/**
	 * Creates an instance of the factory.
	 * @generated
	 */
	public PartsFactoryImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	public EObject create(EClass eClass) {
		switch (eClass.getClassifierID()) {
			case PartsPackage.PART_DOCUMENT: return (EObject)createPartDocument();
			case PartsPackage.PART_DIAGRAM: return (EObject)createPartDiagram();
			case PartsPackage.REUSE: return (EObject)createReuse();
			default:
				throw new IllegalArgumentException("The class '" + eClass.getName() + "' is not a valid classifier"); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * @generated
	 */
	public PartDocument createPartDocument() {
		PartDocumentImpl partDocument = new PartDocumentImpl();
		return partDocument;
	}

	/**
	 * @generated
	 */
	public PartDiagram createPartDiagram() {
		PartDiagramImpl partDiagram = new PartDiagramImpl();
		return partDiagram;
	}

	/**
	 * @generated
	 */
	public Reuse createReuse() {
		ReuseImpl reuse = new ReuseImpl();
		return reuse;
	}

	/**
	 * @generated
	 */
	public PartsPackage getPartsPackage() {
		return (PartsPackage)getEPackage();
	}
} //PartsFactoryImpl
