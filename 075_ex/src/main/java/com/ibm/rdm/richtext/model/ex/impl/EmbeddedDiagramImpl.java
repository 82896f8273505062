package com.ibm.rdm.richtext.model.ex.impl;

import com.ibm.rdm.richtext.model.ex.EmbeddedDiagram;
import com.ibm.rdm.richtext.model.ex.RichExtensionsPackage;
import com.ibm.rdm.richtext.model.ex.util.Messages;
import com.ibm.rdm.richtext.model.impl.ImageTypeImpl;

import org.eclipse.emf.ecore.EClass;

/**
 * <!-- begin-user-doc -->
 * An implementation of the model object '<em><b>Embedded Diagram</b></em>'.
 * <!-- end-user-doc -->
 * <p>
 * </p>
 *
 * @generated
 */
public class EmbeddedDiagramImpl extends ImageTypeImpl implements EmbeddedDiagram {
    /**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
    protected EmbeddedDiagramImpl() {
        super();
    }

    /**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
    @Override
    protected EClass eStaticClass() {
        return RichExtensionsPackage.Literals.EMBEDDED_DIAGRAM;
    }

    public String getDisplayName() {
        return Messages.EmbeddedDiagram;
    }

} //EmbeddedDiagramImpl
