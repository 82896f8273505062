/*
 * Stand-in for the GMF runtime notation model (org.eclipse.gmf.runtime.notation), which no registry
 * serves. Holds what the client's diagrams use: views (diagrams, nodes, edges) with their semantic
 * element, children, edges, styles (font, fill, line, description) and layout constraints (location,
 * size, bounds), under the notation namespace URI the saved documents use.
 */
package org.eclipse.gmf.runtime.notation.impl;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.impl.EFactoryImpl;
import org.eclipse.emf.ecore.plugin.EcorePlugin;
import org.eclipse.gmf.runtime.notation.Bounds;
import org.eclipse.gmf.runtime.notation.ConnectorStyle;
import org.eclipse.gmf.runtime.notation.DescriptionStyle;
import org.eclipse.gmf.runtime.notation.Diagram;
import org.eclipse.gmf.runtime.notation.Edge;
import org.eclipse.gmf.runtime.notation.FillStyle;
import org.eclipse.gmf.runtime.notation.FontStyle;
import org.eclipse.gmf.runtime.notation.LineStyle;
import org.eclipse.gmf.runtime.notation.Location;
import org.eclipse.gmf.runtime.notation.MeasurementUnit;
import org.eclipse.gmf.runtime.notation.Node;
import org.eclipse.gmf.runtime.notation.NotationFactory;
import org.eclipse.gmf.runtime.notation.NotationPackage;
import org.eclipse.gmf.runtime.notation.ShapeStyle;
import org.eclipse.gmf.runtime.notation.Size;

/**
 * An implementation of the model <b>Factory</b>.
 * @generated
 */
public class NotationFactoryImpl extends EFactoryImpl implements NotationFactory {
	/**
	 * Creates the default factory implementation.
	 * @generated
	 */
	public static NotationFactory init() {
		try {
			NotationFactory theNotationFactory = (NotationFactory)EPackage.Registry.INSTANCE.getEFactory(NotationPackage.eNS_URI);
			if (theNotationFactory != null) {
				return theNotationFactory;
			}
		}
		catch (Exception exception) {
			EcorePlugin.INSTANCE.log(exception);
		}
		return new NotationFactoryImpl();
	}

	/** @generated */
	public NotationFactoryImpl() {
		super();
	}

	/** @generated */
	@Override
	public EObject create(EClass eClass) {
		switch (eClass.getClassifierID()) {
			case NotationPackage.NODE: return createNode();
			case NotationPackage.EDGE: return createEdge();
			case NotationPackage.DIAGRAM: return createDiagram();
			case NotationPackage.FONT_STYLE: return createFontStyle();
			case NotationPackage.DESCRIPTION_STYLE: return createDescriptionStyle();
			case NotationPackage.FILL_STYLE: return createFillStyle();
			case NotationPackage.LINE_STYLE: return createLineStyle();
			case NotationPackage.SHAPE_STYLE: return createShapeStyle();
			case NotationPackage.CONNECTOR_STYLE: return createConnectorStyle();
			case NotationPackage.LOCATION: return createLocation();
			case NotationPackage.SIZE: return createSize();
			case NotationPackage.BOUNDS: return createBounds();
			default:
				throw new IllegalArgumentException("The class '" + eClass.getName() + "' is not a valid classifier");
		}
	}

	/** @generated */
	@Override
	public Object createFromString(EDataType eDataType, String initialValue) {
		switch (eDataType.getClassifierID()) {
			case NotationPackage.MEASUREMENT_UNIT:
				return createMeasurementUnitFromString(eDataType, initialValue);
			default:
				throw new IllegalArgumentException("The datatype '" + eDataType.getName() + "' is not a valid classifier");
		}
	}

	/** @generated */
	@Override
	public String convertToString(EDataType eDataType, Object instanceValue) {
		switch (eDataType.getClassifierID()) {
			case NotationPackage.MEASUREMENT_UNIT:
				return convertMeasurementUnitToString(eDataType, instanceValue);
			default:
				throw new IllegalArgumentException("The datatype '" + eDataType.getName() + "' is not a valid classifier");
		}
	}

	/** @generated */
	public Node createNode() {
		return new NodeImpl();
	}

	/** @generated */
	public Edge createEdge() {
		return new EdgeImpl();
	}

	/** @generated */
	public Diagram createDiagram() {
		return new DiagramImpl();
	}

	/** @generated */
	public FontStyle createFontStyle() {
		return new FontStyleImpl();
	}

	/** @generated */
	public DescriptionStyle createDescriptionStyle() {
		return new DescriptionStyleImpl();
	}

	/** @generated */
	public FillStyle createFillStyle() {
		return new FillStyleImpl();
	}

	/** @generated */
	public LineStyle createLineStyle() {
		return new LineStyleImpl();
	}

	/** @generated */
	public ShapeStyle createShapeStyle() {
		return new ShapeStyleImpl();
	}

	/** @generated */
	public ConnectorStyle createConnectorStyle() {
		return new ConnectorStyleImpl();
	}

	/** @generated */
	public Location createLocation() {
		return new LocationImpl();
	}

	/** @generated */
	public Size createSize() {
		return new SizeImpl();
	}

	/** @generated */
	public Bounds createBounds() {
		return new BoundsImpl();
	}

	/** @generated */
	public MeasurementUnit createMeasurementUnitFromString(EDataType eDataType, String initialValue) {
		MeasurementUnit result = MeasurementUnit.get(initialValue);
		if (result == null) throw new IllegalArgumentException("The value '" + initialValue + "' is not a valid enumerator of '" + eDataType.getName() + "'");
		return result;
	}

	/** @generated */
	public String convertMeasurementUnitToString(EDataType eDataType, Object instanceValue) {
		return instanceValue == null ? null : instanceValue.toString();
	}

	/** @generated */
	public NotationPackage getNotationPackage() {
		return (NotationPackage)getEPackage();
	}

	/**
	 * @deprecated
	 * @generated
	 */
	@Deprecated
	public static NotationPackage getPackage() {
		return NotationPackage.eINSTANCE;
	}

} //NotationFactoryImpl
