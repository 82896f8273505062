/*
 * Stand-in for the GMF runtime notation model (org.eclipse.gmf.runtime.notation), which no registry
 * serves. Holds what the client's diagrams use: views (diagrams, nodes, edges) with their semantic
 * element, children, edges, styles (font, fill, line, description) and layout constraints (location,
 * size, bounds), under the notation namespace URI the saved documents use.
 */
package org.eclipse.gmf.runtime.notation;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EEnum;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;

/**
 * The <b>Package</b> for the model.
 * @see org.eclipse.gmf.runtime.notation.NotationFactory
 * @model kind="package"
 * @generated
 */
public interface NotationPackage extends EPackage {
	/** @generated */
	String eNAME = "notation";

	/** @generated */
	String eNS_URI = "http://www.eclipse.org/gmf/runtime/1.0.1/notation";

	/** @generated */
	String eNS_PREFIX = "notation";

	/** @generated */
	NotationPackage eINSTANCE = org.eclipse.gmf.runtime.notation.impl.NotationPackageImpl.init();

	/**
	 * The meta object id for the '{@link org.eclipse.gmf.runtime.notation.View <em>View</em>}' class.
	 * @generated
	 */
	int VIEW = 0;

	/** @generated @ordered */
	int VIEW__VISIBLE = 1;

	/** @generated @ordered */
	int VIEW__TYPE = 2;

	/** @generated @ordered */
	int VIEW__MUTABLE = 3;

	/** @generated @ordered */
	int VIEW__SOURCE_EDGES = 4;

	/** @generated @ordered */
	int VIEW__TARGET_EDGES = 5;

	/** @generated @ordered */
	int VIEW__PERSISTED_CHILDREN = 6;

	/** @generated @ordered */
	int VIEW__STYLES = 7;

	/** @generated @ordered */
	int VIEW__ELEMENT = 8;

	/** @generated @ordered */
	int VIEW__DIAGRAM = 9;

	/** @generated @ordered */
	int VIEW__TRANSIENT_CHILDREN = 10;

	/** @generated @ordered */
	int VIEW_FEATURE_COUNT = 11;

	/**
	 * The meta object id for the '{@link org.eclipse.gmf.runtime.notation.Node <em>Node</em>}' class.
	 * @generated
	 */
	int NODE = 1;

	/** @generated @ordered */
	int NODE__VISIBLE = 1;

	/** @generated @ordered */
	int NODE__TYPE = 2;

	/** @generated @ordered */
	int NODE__MUTABLE = 3;

	/** @generated @ordered */
	int NODE__SOURCE_EDGES = 4;

	/** @generated @ordered */
	int NODE__TARGET_EDGES = 5;

	/** @generated @ordered */
	int NODE__PERSISTED_CHILDREN = 6;

	/** @generated @ordered */
	int NODE__STYLES = 7;

	/** @generated @ordered */
	int NODE__ELEMENT = 8;

	/** @generated @ordered */
	int NODE__DIAGRAM = 9;

	/** @generated @ordered */
	int NODE__TRANSIENT_CHILDREN = 10;

	/** @generated @ordered */
	int NODE__LAYOUT_CONSTRAINT = 11;

	/** @generated @ordered */
	int NODE_FEATURE_COUNT = 12;

	/**
	 * The meta object id for the '{@link org.eclipse.gmf.runtime.notation.Edge <em>Edge</em>}' class.
	 * @generated
	 */
	int EDGE = 2;

	/** @generated @ordered */
	int EDGE__VISIBLE = 1;

	/** @generated @ordered */
	int EDGE__TYPE = 2;

	/** @generated @ordered */
	int EDGE__MUTABLE = 3;

	/** @generated @ordered */
	int EDGE__SOURCE_EDGES = 4;

	/** @generated @ordered */
	int EDGE__TARGET_EDGES = 5;

	/** @generated @ordered */
	int EDGE__PERSISTED_CHILDREN = 6;

	/** @generated @ordered */
	int EDGE__STYLES = 7;

	/** @generated @ordered */
	int EDGE__ELEMENT = 8;

	/** @generated @ordered */
	int EDGE__DIAGRAM = 9;

	/** @generated @ordered */
	int EDGE__TRANSIENT_CHILDREN = 10;

	/** @generated @ordered */
	int EDGE__SOURCE = 11;

	/** @generated @ordered */
	int EDGE__TARGET = 12;

	/** @generated @ordered */
	int EDGE_FEATURE_COUNT = 13;

	/**
	 * The meta object id for the '{@link org.eclipse.gmf.runtime.notation.Diagram <em>Diagram</em>}' class.
	 * @generated
	 */
	int DIAGRAM = 3;

	/** @generated @ordered */
	int DIAGRAM__VISIBLE = 1;

	/** @generated @ordered */
	int DIAGRAM__TYPE = 2;

	/** @generated @ordered */
	int DIAGRAM__MUTABLE = 3;

	/** @generated @ordered */
	int DIAGRAM__SOURCE_EDGES = 4;

	/** @generated @ordered */
	int DIAGRAM__TARGET_EDGES = 5;

	/** @generated @ordered */
	int DIAGRAM__PERSISTED_CHILDREN = 6;

	/** @generated @ordered */
	int DIAGRAM__STYLES = 7;

	/** @generated @ordered */
	int DIAGRAM__ELEMENT = 8;

	/** @generated @ordered */
	int DIAGRAM__DIAGRAM = 9;

	/** @generated @ordered */
	int DIAGRAM__TRANSIENT_CHILDREN = 10;

	/** @generated @ordered */
	int DIAGRAM__NAME = 11;

	/** @generated @ordered */
	int DIAGRAM__MEASUREMENT_UNIT = 12;

	/** @generated @ordered */
	int DIAGRAM__PERSISTED_EDGES = 13;

	/** @generated @ordered */
	int DIAGRAM__TRANSIENT_EDGES = 14;

	/** @generated @ordered */
	int DIAGRAM_FEATURE_COUNT = 15;

	/**
	 * The meta object id for the '{@link org.eclipse.gmf.runtime.notation.Style <em>Style</em>}' class.
	 * @generated
	 */
	int STYLE = 4;

	/** @generated @ordered */
	int STYLE_FEATURE_COUNT = 0;

	/**
	 * The meta object id for the '{@link org.eclipse.gmf.runtime.notation.FontStyle <em>FontStyle</em>}' class.
	 * @generated
	 */
	int FONT_STYLE = 5;

	/** @generated @ordered */
	int FONT_STYLE__FONT_COLOR = 0;

	/** @generated @ordered */
	int FONT_STYLE__FONT_NAME = 1;

	/** @generated @ordered */
	int FONT_STYLE__FONT_HEIGHT = 2;

	/** @generated @ordered */
	int FONT_STYLE__BOLD = 3;

	/** @generated @ordered */
	int FONT_STYLE__ITALIC = 4;

	/** @generated @ordered */
	int FONT_STYLE__UNDERLINE = 5;

	/** @generated @ordered */
	int FONT_STYLE__STRIKE_THROUGH = 6;

	/** @generated @ordered */
	int FONT_STYLE_FEATURE_COUNT = 7;

	/**
	 * The meta object id for the '{@link org.eclipse.gmf.runtime.notation.DescriptionStyle <em>DescriptionStyle</em>}' class.
	 * @generated
	 */
	int DESCRIPTION_STYLE = 6;

	/** @generated @ordered */
	int DESCRIPTION_STYLE__DESCRIPTION = 0;

	/** @generated @ordered */
	int DESCRIPTION_STYLE_FEATURE_COUNT = 1;

	/**
	 * The meta object id for the '{@link org.eclipse.gmf.runtime.notation.FillStyle <em>FillStyle</em>}' class.
	 * @generated
	 */
	int FILL_STYLE = 7;

	/** @generated @ordered */
	int FILL_STYLE__FILL_COLOR = 0;

	/** @generated @ordered */
	int FILL_STYLE_FEATURE_COUNT = 1;

	/**
	 * The meta object id for the '{@link org.eclipse.gmf.runtime.notation.LineStyle <em>LineStyle</em>}' class.
	 * @generated
	 */
	int LINE_STYLE = 8;

	/** @generated @ordered */
	int LINE_STYLE__LINE_COLOR = 0;

	/** @generated @ordered */
	int LINE_STYLE__LINE_WIDTH = 1;

	/** @generated @ordered */
	int LINE_STYLE_FEATURE_COUNT = 2;

	/**
	 * The meta object id for the '{@link org.eclipse.gmf.runtime.notation.ShapeStyle <em>ShapeStyle</em>}' class.
	 * @generated
	 */
	int SHAPE_STYLE = 9;

	/** @generated @ordered */
	int SHAPE_STYLE__FONT_COLOR = 0;

	/** @generated @ordered */
	int SHAPE_STYLE__FONT_NAME = 1;

	/** @generated @ordered */
	int SHAPE_STYLE__FONT_HEIGHT = 2;

	/** @generated @ordered */
	int SHAPE_STYLE__BOLD = 3;

	/** @generated @ordered */
	int SHAPE_STYLE__ITALIC = 4;

	/** @generated @ordered */
	int SHAPE_STYLE__UNDERLINE = 5;

	/** @generated @ordered */
	int SHAPE_STYLE__STRIKE_THROUGH = 6;

	/** @generated @ordered */
	int SHAPE_STYLE__DESCRIPTION = 7;

	/** @generated @ordered */
	int SHAPE_STYLE__FILL_COLOR = 8;

	/** @generated @ordered */
	int SHAPE_STYLE__LINE_COLOR = 9;

	/** @generated @ordered */
	int SHAPE_STYLE__LINE_WIDTH = 10;

	/** @generated @ordered */
	int SHAPE_STYLE_FEATURE_COUNT = 11;

	/**
	 * The meta object id for the '{@link org.eclipse.gmf.runtime.notation.ConnectorStyle <em>ConnectorStyle</em>}' class.
	 * @generated
	 */
	int CONNECTOR_STYLE = 10;

	/** @generated @ordered */
	int CONNECTOR_STYLE__LINE_COLOR = 0;

	/** @generated @ordered */
	int CONNECTOR_STYLE__LINE_WIDTH = 1;

	/** @generated @ordered */
	int CONNECTOR_STYLE__FONT_COLOR = 2;

	/** @generated @ordered */
	int CONNECTOR_STYLE__FONT_NAME = 3;

	/** @generated @ordered */
	int CONNECTOR_STYLE__FONT_HEIGHT = 4;

	/** @generated @ordered */
	int CONNECTOR_STYLE__BOLD = 5;

	/** @generated @ordered */
	int CONNECTOR_STYLE__ITALIC = 6;

	/** @generated @ordered */
	int CONNECTOR_STYLE__UNDERLINE = 7;

	/** @generated @ordered */
	int CONNECTOR_STYLE__STRIKE_THROUGH = 8;

	/** @generated @ordered */
	int CONNECTOR_STYLE_FEATURE_COUNT = 9;

	/**
	 * The meta object id for the '{@link org.eclipse.gmf.runtime.notation.LayoutConstraint <em>LayoutConstraint</em>}' class.
	 * @generated
	 */
	int LAYOUT_CONSTRAINT = 11;

	/** @generated @ordered */
	int LAYOUT_CONSTRAINT_FEATURE_COUNT = 0;

	/**
	 * The meta object id for the '{@link org.eclipse.gmf.runtime.notation.Location <em>Location</em>}' class.
	 * @generated
	 */
	int LOCATION = 12;

	/** @generated @ordered */
	int LOCATION__X = 0;

	/** @generated @ordered */
	int LOCATION__Y = 1;

	/** @generated @ordered */
	int LOCATION_FEATURE_COUNT = 2;

	/**
	 * The meta object id for the '{@link org.eclipse.gmf.runtime.notation.Size <em>Size</em>}' class.
	 * @generated
	 */
	int SIZE = 13;

	/** @generated @ordered */
	int SIZE__WIDTH = 0;

	/** @generated @ordered */
	int SIZE__HEIGHT = 1;

	/** @generated @ordered */
	int SIZE_FEATURE_COUNT = 2;

	/**
	 * The meta object id for the '{@link org.eclipse.gmf.runtime.notation.Bounds <em>Bounds</em>}' class.
	 * @generated
	 */
	int BOUNDS = 14;

	/** @generated @ordered */
	int BOUNDS__X = 0;

	/** @generated @ordered */
	int BOUNDS__Y = 1;

	/** @generated @ordered */
	int BOUNDS__WIDTH = 2;

	/** @generated @ordered */
	int BOUNDS__HEIGHT = 3;

	/** @generated @ordered */
	int BOUNDS_FEATURE_COUNT = 4;

	/**
	 * The meta object id for the '{@link org.eclipse.gmf.runtime.notation.MeasurementUnit <em>MeasurementUnit</em>}' enum.
	 * @generated
	 */
	int MEASUREMENT_UNIT = 15;

	/**
	 * Returns the meta object for class '{@link org.eclipse.gmf.runtime.notation.View <em>View</em>}'.
	 * @generated
	 */
	EClass getView();

	/** @generated */
	EAttribute getView_Visible();

	/** @generated */
	EAttribute getView_Type();

	/** @generated */
	EAttribute getView_Mutable();

	/** @generated */
	EReference getView_SourceEdges();

	/** @generated */
	EReference getView_TargetEdges();

	/** @generated */
	EReference getView_PersistedChildren();

	/** @generated */
	EReference getView_Styles();

	/** @generated */
	EReference getView_Element();

	/** @generated */
	EReference getView_Diagram();

	/** @generated */
	EReference getView_TransientChildren();

	/**
	 * Returns the meta object for class '{@link org.eclipse.gmf.runtime.notation.Node <em>Node</em>}'.
	 * @generated
	 */
	EClass getNode();

	/** @generated */
	EReference getNode_LayoutConstraint();

	/**
	 * Returns the meta object for class '{@link org.eclipse.gmf.runtime.notation.Edge <em>Edge</em>}'.
	 * @generated
	 */
	EClass getEdge();

	/** @generated */
	EReference getEdge_Source();

	/** @generated */
	EReference getEdge_Target();

	/**
	 * Returns the meta object for class '{@link org.eclipse.gmf.runtime.notation.Diagram <em>Diagram</em>}'.
	 * @generated
	 */
	EClass getDiagram();

	/** @generated */
	EAttribute getDiagram_Name();

	/** @generated */
	EAttribute getDiagram_MeasurementUnit();

	/** @generated */
	EReference getDiagram_PersistedEdges();

	/** @generated */
	EReference getDiagram_TransientEdges();

	/**
	 * Returns the meta object for class '{@link org.eclipse.gmf.runtime.notation.Style <em>Style</em>}'.
	 * @generated
	 */
	EClass getStyle();

	/**
	 * Returns the meta object for class '{@link org.eclipse.gmf.runtime.notation.FontStyle <em>FontStyle</em>}'.
	 * @generated
	 */
	EClass getFontStyle();

	/** @generated */
	EAttribute getFontStyle_FontColor();

	/** @generated */
	EAttribute getFontStyle_FontName();

	/** @generated */
	EAttribute getFontStyle_FontHeight();

	/** @generated */
	EAttribute getFontStyle_Bold();

	/** @generated */
	EAttribute getFontStyle_Italic();

	/** @generated */
	EAttribute getFontStyle_Underline();

	/** @generated */
	EAttribute getFontStyle_StrikeThrough();

	/**
	 * Returns the meta object for class '{@link org.eclipse.gmf.runtime.notation.DescriptionStyle <em>DescriptionStyle</em>}'.
	 * @generated
	 */
	EClass getDescriptionStyle();

	/** @generated */
	EAttribute getDescriptionStyle_Description();

	/**
	 * Returns the meta object for class '{@link org.eclipse.gmf.runtime.notation.FillStyle <em>FillStyle</em>}'.
	 * @generated
	 */
	EClass getFillStyle();

	/** @generated */
	EAttribute getFillStyle_FillColor();

	/**
	 * Returns the meta object for class '{@link org.eclipse.gmf.runtime.notation.LineStyle <em>LineStyle</em>}'.
	 * @generated
	 */
	EClass getLineStyle();

	/** @generated */
	EAttribute getLineStyle_LineColor();

	/** @generated */
	EAttribute getLineStyle_LineWidth();

	/**
	 * Returns the meta object for class '{@link org.eclipse.gmf.runtime.notation.ShapeStyle <em>ShapeStyle</em>}'.
	 * @generated
	 */
	EClass getShapeStyle();

	/**
	 * Returns the meta object for class '{@link org.eclipse.gmf.runtime.notation.ConnectorStyle <em>ConnectorStyle</em>}'.
	 * @generated
	 */
	EClass getConnectorStyle();

	/**
	 * Returns the meta object for class '{@link org.eclipse.gmf.runtime.notation.LayoutConstraint <em>LayoutConstraint</em>}'.
	 * @generated
	 */
	EClass getLayoutConstraint();

	/**
	 * Returns the meta object for class '{@link org.eclipse.gmf.runtime.notation.Location <em>Location</em>}'.
	 * @generated
	 */
	EClass getLocation();

	/** @generated */
	EAttribute getLocation_X();

	/** @generated */
	EAttribute getLocation_Y();

	/**
	 * Returns the meta object for class '{@link org.eclipse.gmf.runtime.notation.Size <em>Size</em>}'.
	 * @generated
	 */
	EClass getSize();

	/** @generated */
	EAttribute getSize_Width();

	/** @generated */
	EAttribute getSize_Height();

	/**
	 * Returns the meta object for class '{@link org.eclipse.gmf.runtime.notation.Bounds <em>Bounds</em>}'.
	 * @generated
	 */
	EClass getBounds();

	/** @generated */
	EEnum getMeasurementUnit();

	/** @generated */
	NotationFactory getNotationFactory();

	/**
	 * Defines literals for the meta objects that represent each class, each feature of each class and each enum.
	 * @generated
	 */
	interface Literals {
		/** @generated */
		EClass VIEW = eINSTANCE.getView();

		/** @generated */
		EAttribute VIEW__VISIBLE = eINSTANCE.getView_Visible();

		/** @generated */
		EAttribute VIEW__TYPE = eINSTANCE.getView_Type();

		/** @generated */
		EAttribute VIEW__MUTABLE = eINSTANCE.getView_Mutable();

		/** @generated */
		EReference VIEW__SOURCE_EDGES = eINSTANCE.getView_SourceEdges();

		/** @generated */
		EReference VIEW__TARGET_EDGES = eINSTANCE.getView_TargetEdges();

		/** @generated */
		EReference VIEW__PERSISTED_CHILDREN = eINSTANCE.getView_PersistedChildren();

		/** @generated */
		EReference VIEW__STYLES = eINSTANCE.getView_Styles();

		/** @generated */
		EReference VIEW__ELEMENT = eINSTANCE.getView_Element();

		/** @generated */
		EReference VIEW__DIAGRAM = eINSTANCE.getView_Diagram();

		/** @generated */
		EReference VIEW__TRANSIENT_CHILDREN = eINSTANCE.getView_TransientChildren();

		/** @generated */
		EClass NODE = eINSTANCE.getNode();

		/** @generated */
		EReference NODE__LAYOUT_CONSTRAINT = eINSTANCE.getNode_LayoutConstraint();

		/** @generated */
		EClass EDGE = eINSTANCE.getEdge();

		/** @generated */
		EReference EDGE__SOURCE = eINSTANCE.getEdge_Source();

		/** @generated */
		EReference EDGE__TARGET = eINSTANCE.getEdge_Target();

		/** @generated */
		EClass DIAGRAM = eINSTANCE.getDiagram();

		/** @generated */
		EAttribute DIAGRAM__NAME = eINSTANCE.getDiagram_Name();

		/** @generated */
		EAttribute DIAGRAM__MEASUREMENT_UNIT = eINSTANCE.getDiagram_MeasurementUnit();

		/** @generated */
		EReference DIAGRAM__PERSISTED_EDGES = eINSTANCE.getDiagram_PersistedEdges();

		/** @generated */
		EReference DIAGRAM__TRANSIENT_EDGES = eINSTANCE.getDiagram_TransientEdges();

		/** @generated */
		EClass STYLE = eINSTANCE.getStyle();

		/** @generated */
		EClass FONT_STYLE = eINSTANCE.getFontStyle();

		/** @generated */
		EAttribute FONT_STYLE__FONT_COLOR = eINSTANCE.getFontStyle_FontColor();

		/** @generated */
		EAttribute FONT_STYLE__FONT_NAME = eINSTANCE.getFontStyle_FontName();

		/** @generated */
		EAttribute FONT_STYLE__FONT_HEIGHT = eINSTANCE.getFontStyle_FontHeight();

		/** @generated */
		EAttribute FONT_STYLE__BOLD = eINSTANCE.getFontStyle_Bold();

		/** @generated */
		EAttribute FONT_STYLE__ITALIC = eINSTANCE.getFontStyle_Italic();

		/** @generated */
		EAttribute FONT_STYLE__UNDERLINE = eINSTANCE.getFontStyle_Underline();

		/** @generated */
		EAttribute FONT_STYLE__STRIKE_THROUGH = eINSTANCE.getFontStyle_StrikeThrough();

		/** @generated */
		EClass DESCRIPTION_STYLE = eINSTANCE.getDescriptionStyle();

		/** @generated */
		EAttribute DESCRIPTION_STYLE__DESCRIPTION = eINSTANCE.getDescriptionStyle_Description();

		/** @generated */
		EClass FILL_STYLE = eINSTANCE.getFillStyle();

		/** @generated */
		EAttribute FILL_STYLE__FILL_COLOR = eINSTANCE.getFillStyle_FillColor();

		/** @generated */
		EClass LINE_STYLE = eINSTANCE.getLineStyle();

		/** @generated */
		EAttribute LINE_STYLE__LINE_COLOR = eINSTANCE.getLineStyle_LineColor();

		/** @generated */
		EAttribute LINE_STYLE__LINE_WIDTH = eINSTANCE.getLineStyle_LineWidth();

		/** @generated */
		EClass SHAPE_STYLE = eINSTANCE.getShapeStyle();

		/** @generated */
		EClass CONNECTOR_STYLE = eINSTANCE.getConnectorStyle();

		/** @generated */
		EClass LAYOUT_CONSTRAINT = eINSTANCE.getLayoutConstraint();

		/** @generated */
		EClass LOCATION = eINSTANCE.getLocation();

		/** @generated */
		EAttribute LOCATION__X = eINSTANCE.getLocation_X();

		/** @generated */
		EAttribute LOCATION__Y = eINSTANCE.getLocation_Y();

		/** @generated */
		EClass SIZE = eINSTANCE.getSize();

		/** @generated */
		EAttribute SIZE__WIDTH = eINSTANCE.getSize_Width();

		/** @generated */
		EAttribute SIZE__HEIGHT = eINSTANCE.getSize_Height();

		/** @generated */
		EClass BOUNDS = eINSTANCE.getBounds();

		/** @generated */
		EEnum MEASUREMENT_UNIT = eINSTANCE.getMeasurementUnit();

	}

} //NotationPackage
