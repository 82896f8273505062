package com.ibm.sid.model.widgets;

import com.ibm.sid.model.widgets.internal.WidgetsPackageImpl;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;

/**
 * The <b>Package</b> for the model.
 * @see WidgetsFactory
 * @generated
 */
public interface WidgetsPackage extends EPackage {
	/**
	 * The package name.
	 * @generated
	 */
	String eNAME = "widgets"; //$NON-NLS-1$

	/**
	 * The package namespace URI.
	 * @generated
	 */
	String eNS_URI = "http://www.ibm.com/sid/model/widgets"; //$NON-NLS-1$

	/**
	 * The package namespace name.
	 * @generated
	 */
	String eNS_PREFIX = "widgets"; //$NON-NLS-1$

	/**
	 * The singleton instance of the package.
	 * @generated
	 */
	WidgetsPackage eINSTANCE = WidgetsPackageImpl.init();

	/**
	 * The meta object id for the '{@link com.ibm.sid.model.widgets.Style <em>Style</em>}' class.
	 * @generated
	 * @ordered
	 */
	int STYLE = 0;

	/**
	 * The feature id for the '<em><b>FontName</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int STYLE__FONT_NAME = 0;

	/**
	 * The feature id for the '<em><b>FontHeight</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int STYLE__FONT_HEIGHT = 1;

	/**
	 * The feature id for the '<em><b>FontColor</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int STYLE__FONT_COLOR = 2;

	/**
	 * The feature id for the '<em><b>Bold</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int STYLE__BOLD = 3;

	/**
	 * The feature id for the '<em><b>Italic</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int STYLE__ITALIC = 4;

	/**
	 * The feature id for the '<em><b>Underline</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int STYLE__UNDERLINE = 5;

	/**
	 * The number of structural features of the '<em>Style</em>' class.
	 * @generated
	 * @ordered
	 */
	int STYLE_FEATURE_COUNT = 6;

	/**
	 * The meta object id for the '{@link com.ibm.sid.model.widgets.Widget <em>Widget</em>}' class.
	 * @generated
	 * @ordered
	 */
	int WIDGET = 1;

	/**
	 * The feature id for the '<em><b>Annotations</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int WIDGET__ANNOTATIONS = 0;

	/**
	 * The feature id for the '<em><b>Links</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int WIDGET__LINKS = 1;

	/**
	 * The feature id for the '<em><b>Description</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int WIDGET__DESCRIPTION = 2;

	/**
	 * The feature id for the '<em><b>Name</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int WIDGET__NAME = 3;

	/**
	 * The feature id for the '<em><b>Id</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int WIDGET__ID = 4;

	/**
	 * The feature id for the '<em><b>Text</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int WIDGET__TEXT = 5;

	/**
	 * The feature id for the '<em><b>Constraint</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int WIDGET__CONSTRAINT = 6;

	/**
	 * The feature id for the '<em><b>Style</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int WIDGET__STYLE = 7;

	/**
	 * The number of structural features of the '<em>Widget</em>' class.
	 * @generated
	 * @ordered
	 */
	int WIDGET_FEATURE_COUNT = 8;

	/**
	 * The meta object id for the '{@link com.ibm.sid.model.widgets.Container <em>Container</em>}' class.
	 * @generated
	 * @ordered
	 */
	int CONTAINER = 2;

	/**
	 * The feature id for the '<em><b>Annotations</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int CONTAINER__ANNOTATIONS = 0;

	/**
	 * The feature id for the '<em><b>Links</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int CONTAINER__LINKS = 1;

	/**
	 * The feature id for the '<em><b>Description</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int CONTAINER__DESCRIPTION = 2;

	/**
	 * The feature id for the '<em><b>Name</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int CONTAINER__NAME = 3;

	/**
	 * The feature id for the '<em><b>Id</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int CONTAINER__ID = 4;

	/**
	 * The feature id for the '<em><b>Text</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int CONTAINER__TEXT = 5;

	/**
	 * The feature id for the '<em><b>Constraint</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int CONTAINER__CONSTRAINT = 6;

	/**
	 * The feature id for the '<em><b>Style</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int CONTAINER__STYLE = 7;

	/**
	 * The feature id for the '<em><b>Children</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int CONTAINER__CHILDREN = 8;

	/**
	 * The number of structural features of the '<em>Container</em>' class.
	 * @generated
	 * @ordered
	 */
	int CONTAINER_FEATURE_COUNT = 9;

	/**
	 * The meta object id for the '{@link com.ibm.sid.model.widgets.UIDiagram <em>UIDiagram</em>}' class.
	 * @generated
	 * @ordered
	 */
	int UI_DIAGRAM = 3;

	/**
	 * The feature id for the '<em><b>Annotations</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int UI_DIAGRAM__ANNOTATIONS = 0;

	/**
	 * The feature id for the '<em><b>Links</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int UI_DIAGRAM__LINKS = 1;

	/**
	 * The feature id for the '<em><b>Description</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int UI_DIAGRAM__DESCRIPTION = 2;

	/**
	 * The feature id for the '<em><b>Name</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int UI_DIAGRAM__NAME = 3;

	/**
	 * The feature id for the '<em><b>Id</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int UI_DIAGRAM__ID = 4;

	/**
	 * The feature id for the '<em><b>Children</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int UI_DIAGRAM__CHILDREN = 5;

	/**
	 * The feature id for the '<em><b>Master</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int UI_DIAGRAM__MASTER = 6;

	/**
	 * The feature id for the '<em><b>Width</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int UI_DIAGRAM__WIDTH = 7;

	/**
	 * The feature id for the '<em><b>Height</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int UI_DIAGRAM__HEIGHT = 8;

	/**
	 * The number of structural features of the '<em>UIDiagram</em>' class.
	 * @generated
	 * @ordered
	 */
	int UI_DIAGRAM_FEATURE_COUNT = 9;

	/**
	 * The meta object id for the '{@link com.ibm.sid.model.widgets.UserImage <em>UserImage</em>}' class.
	 * @generated
	 * @ordered
	 */
	int USER_IMAGE = 4;

	/**
	 * The feature id for the '<em><b>Annotations</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int USER_IMAGE__ANNOTATIONS = 0;

	/**
	 * The feature id for the '<em><b>Links</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int USER_IMAGE__LINKS = 1;

	/**
	 * The feature id for the '<em><b>Description</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int USER_IMAGE__DESCRIPTION = 2;

	/**
	 * The feature id for the '<em><b>Name</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int USER_IMAGE__NAME = 3;

	/**
	 * The feature id for the '<em><b>Id</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int USER_IMAGE__ID = 4;

	/**
	 * The feature id for the '<em><b>Src</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int USER_IMAGE__SRC = 5;

	/**
	 * The number of structural features of the '<em>UserImage</em>' class.
	 * @generated
	 * @ordered
	 */
	int USER_IMAGE_FEATURE_COUNT = 6;

	/**
	 * The meta object id for the '{@link com.ibm.sid.model.widgets.Picture <em>Picture</em>}' class.
	 * @generated
	 * @ordered
	 */
	int PICTURE = 5;

	/**
	 * The feature id for the '<em><b>Annotations</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int PICTURE__ANNOTATIONS = 0;

	/**
	 * The feature id for the '<em><b>Links</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int PICTURE__LINKS = 1;

	/**
	 * The feature id for the '<em><b>Description</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int PICTURE__DESCRIPTION = 2;

	/**
	 * The feature id for the '<em><b>Name</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int PICTURE__NAME = 3;

	/**
	 * The feature id for the '<em><b>Id</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int PICTURE__ID = 4;

	/**
	 * The feature id for the '<em><b>Text</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int PICTURE__TEXT = 5;

	/**
	 * The feature id for the '<em><b>Constraint</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int PICTURE__CONSTRAINT = 6;

	/**
	 * The feature id for the '<em><b>Style</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int PICTURE__STYLE = 7;

	/**
	 * The feature id for the '<em><b>UserImage</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int PICTURE__USER_IMAGE = 8;

	/**
	 * The number of structural features of the '<em>Picture</em>' class.
	 * @generated
	 * @ordered
	 */
	int PICTURE_FEATURE_COUNT = 9;

	/**
	 * The meta object id for the '{@link com.ibm.sid.model.widgets.Shell <em>Shell</em>}' class.
	 * @generated
	 * @ordered
	 */
	int SHELL = 6;

	/**
	 * The feature id for the '<em><b>Annotations</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int SHELL__ANNOTATIONS = 0;

	/**
	 * The feature id for the '<em><b>Links</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int SHELL__LINKS = 1;

	/**
	 * The feature id for the '<em><b>Description</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int SHELL__DESCRIPTION = 2;

	/**
	 * The feature id for the '<em><b>Name</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int SHELL__NAME = 3;

	/**
	 * The feature id for the '<em><b>Id</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int SHELL__ID = 4;

	/**
	 * The feature id for the '<em><b>Text</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int SHELL__TEXT = 5;

	/**
	 * The feature id for the '<em><b>Constraint</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int SHELL__CONSTRAINT = 6;

	/**
	 * The feature id for the '<em><b>Style</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int SHELL__STYLE = 7;

	/**
	 * The feature id for the '<em><b>Children</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int SHELL__CHILDREN = 8;

	/**
	 * The number of structural features of the '<em>Shell</em>' class.
	 * @generated
	 * @ordered
	 */
	int SHELL_FEATURE_COUNT = 9;

	/**
	 * The meta object id for the '{@link com.ibm.sid.model.widgets.ContentArea <em>ContentArea</em>}' class.
	 * @generated
	 * @ordered
	 */
	int CONTENT_AREA = 7;

	/**
	 * The feature id for the '<em><b>Annotations</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int CONTENT_AREA__ANNOTATIONS = 0;

	/**
	 * The feature id for the '<em><b>Links</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int CONTENT_AREA__LINKS = 1;

	/**
	 * The feature id for the '<em><b>Description</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int CONTENT_AREA__DESCRIPTION = 2;

	/**
	 * The feature id for the '<em><b>Name</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int CONTENT_AREA__NAME = 3;

	/**
	 * The feature id for the '<em><b>Id</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int CONTENT_AREA__ID = 4;

	/**
	 * The feature id for the '<em><b>Text</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int CONTENT_AREA__TEXT = 5;

	/**
	 * The feature id for the '<em><b>Constraint</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int CONTENT_AREA__CONSTRAINT = 6;

	/**
	 * The feature id for the '<em><b>Style</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int CONTENT_AREA__STYLE = 7;

	/**
	 * The feature id for the '<em><b>Children</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int CONTENT_AREA__CHILDREN = 8;

	/**
	 * The number of structural features of the '<em>ContentArea</em>' class.
	 * @generated
	 * @ordered
	 */
	int CONTENT_AREA_FEATURE_COUNT = 9;

	/**
	 * The meta object id for the '{@link com.ibm.sid.model.widgets.MenuBar <em>MenuBar</em>}' class.
	 * @generated
	 * @ordered
	 */
	int MENU_BAR = 8;

	/**
	 * The feature id for the '<em><b>Annotations</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int MENU_BAR__ANNOTATIONS = 0;

	/**
	 * The feature id for the '<em><b>Links</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int MENU_BAR__LINKS = 1;

	/**
	 * The feature id for the '<em><b>Description</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int MENU_BAR__DESCRIPTION = 2;

	/**
	 * The feature id for the '<em><b>Name</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int MENU_BAR__NAME = 3;

	/**
	 * The feature id for the '<em><b>Id</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int MENU_BAR__ID = 4;

	/**
	 * The feature id for the '<em><b>Text</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int MENU_BAR__TEXT = 5;

	/**
	 * The feature id for the '<em><b>Constraint</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int MENU_BAR__CONSTRAINT = 6;

	/**
	 * The feature id for the '<em><b>Style</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int MENU_BAR__STYLE = 7;

	/**
	 * The feature id for the '<em><b>Children</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int MENU_BAR__CHILDREN = 8;

	/**
	 * The number of structural features of the '<em>MenuBar</em>' class.
	 * @generated
	 * @ordered
	 */
	int MENU_BAR_FEATURE_COUNT = 9;

	/**
	 * The meta object id for the '{@link com.ibm.sid.model.widgets.Menu <em>Menu</em>}' class.
	 * @generated
	 * @ordered
	 */
	int MENU = 9;

	/**
	 * The feature id for the '<em><b>Annotations</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int MENU__ANNOTATIONS = 0;

	/**
	 * The feature id for the '<em><b>Links</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int MENU__LINKS = 1;

	/**
	 * The feature id for the '<em><b>Description</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int MENU__DESCRIPTION = 2;

	/**
	 * The feature id for the '<em><b>Name</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int MENU__NAME = 3;

	/**
	 * The feature id for the '<em><b>Id</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int MENU__ID = 4;

	/**
	 * The feature id for the '<em><b>Text</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int MENU__TEXT = 5;

	/**
	 * The feature id for the '<em><b>Constraint</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int MENU__CONSTRAINT = 6;

	/**
	 * The feature id for the '<em><b>Style</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int MENU__STYLE = 7;

	/**
	 * The feature id for the '<em><b>Children</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int MENU__CHILDREN = 8;

	/**
	 * The number of structural features of the '<em>Menu</em>' class.
	 * @generated
	 * @ordered
	 */
	int MENU_FEATURE_COUNT = 9;

	/**
	 * The meta object id for the '{@link com.ibm.sid.model.widgets.MenuItem <em>MenuItem</em>}' class.
	 * @generated
	 * @ordered
	 */
	int MENU_ITEM = 10;

	/**
	 * The feature id for the '<em><b>Annotations</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int MENU_ITEM__ANNOTATIONS = 0;

	/**
	 * The feature id for the '<em><b>Links</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int MENU_ITEM__LINKS = 1;

	/**
	 * The feature id for the '<em><b>Description</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int MENU_ITEM__DESCRIPTION = 2;

	/**
	 * The feature id for the '<em><b>Name</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int MENU_ITEM__NAME = 3;

	/**
	 * The feature id for the '<em><b>Id</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int MENU_ITEM__ID = 4;

	/**
	 * The feature id for the '<em><b>Text</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int MENU_ITEM__TEXT = 5;

	/**
	 * The feature id for the '<em><b>Constraint</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int MENU_ITEM__CONSTRAINT = 6;

	/**
	 * The feature id for the '<em><b>Style</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int MENU_ITEM__STYLE = 7;

	/**
	 * The number of structural features of the '<em>MenuItem</em>' class.
	 * @generated
	 * @ordered
	 */
	int MENU_ITEM_FEATURE_COUNT = 8;

	/**
	 * The meta object id for the '{@link com.ibm.sid.model.widgets.Combo <em>Combo</em>}' class.
	 * @generated
	 * @ordered
	 */
	int COMBO = 11;

	/**
	 * The feature id for the '<em><b>Annotations</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int COMBO__ANNOTATIONS = 0;

	/**
	 * The feature id for the '<em><b>Links</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int COMBO__LINKS = 1;

	/**
	 * The feature id for the '<em><b>Description</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int COMBO__DESCRIPTION = 2;

	/**
	 * The feature id for the '<em><b>Name</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int COMBO__NAME = 3;

	/**
	 * The feature id for the '<em><b>Id</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int COMBO__ID = 4;

	/**
	 * The feature id for the '<em><b>Text</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int COMBO__TEXT = 5;

	/**
	 * The feature id for the '<em><b>Constraint</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int COMBO__CONSTRAINT = 6;

	/**
	 * The feature id for the '<em><b>Style</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int COMBO__STYLE = 7;

	/**
	 * The feature id for the '<em><b>Children</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int COMBO__CHILDREN = 8;

	/**
	 * The number of structural features of the '<em>Combo</em>' class.
	 * @generated
	 * @ordered
	 */
	int COMBO_FEATURE_COUNT = 9;

	/**
	 * The meta object id for the '{@link com.ibm.sid.model.widgets.ToolBar <em>ToolBar</em>}' class.
	 * @generated
	 * @ordered
	 */
	int TOOL_BAR = 12;

	/**
	 * The feature id for the '<em><b>Annotations</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int TOOL_BAR__ANNOTATIONS = 0;

	/**
	 * The feature id for the '<em><b>Links</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int TOOL_BAR__LINKS = 1;

	/**
	 * The feature id for the '<em><b>Description</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int TOOL_BAR__DESCRIPTION = 2;

	/**
	 * The feature id for the '<em><b>Name</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int TOOL_BAR__NAME = 3;

	/**
	 * The feature id for the '<em><b>Id</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int TOOL_BAR__ID = 4;

	/**
	 * The feature id for the '<em><b>Text</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int TOOL_BAR__TEXT = 5;

	/**
	 * The feature id for the '<em><b>Constraint</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int TOOL_BAR__CONSTRAINT = 6;

	/**
	 * The feature id for the '<em><b>Style</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int TOOL_BAR__STYLE = 7;

	/**
	 * The feature id for the '<em><b>Children</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int TOOL_BAR__CHILDREN = 8;

	/**
	 * The number of structural features of the '<em>ToolBar</em>' class.
	 * @generated
	 * @ordered
	 */
	int TOOL_BAR_FEATURE_COUNT = 9;

	/**
	 * The meta object id for the '{@link com.ibm.sid.model.widgets.ToolItem <em>ToolItem</em>}' class.
	 * @generated
	 * @ordered
	 */
	int TOOL_ITEM = 13;

	/**
	 * The feature id for the '<em><b>Annotations</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int TOOL_ITEM__ANNOTATIONS = 0;

	/**
	 * The feature id for the '<em><b>Links</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int TOOL_ITEM__LINKS = 1;

	/**
	 * The feature id for the '<em><b>Description</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int TOOL_ITEM__DESCRIPTION = 2;

	/**
	 * The feature id for the '<em><b>Name</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int TOOL_ITEM__NAME = 3;

	/**
	 * The feature id for the '<em><b>Id</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int TOOL_ITEM__ID = 4;

	/**
	 * The feature id for the '<em><b>Text</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int TOOL_ITEM__TEXT = 5;

	/**
	 * The feature id for the '<em><b>Constraint</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int TOOL_ITEM__CONSTRAINT = 6;

	/**
	 * The feature id for the '<em><b>Style</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int TOOL_ITEM__STYLE = 7;

	/**
	 * The number of structural features of the '<em>ToolItem</em>' class.
	 * @generated
	 * @ordered
	 */
	int TOOL_ITEM_FEATURE_COUNT = 8;

	/**
	 * The meta object id for the '{@link com.ibm.sid.model.widgets.TreeTable <em>TreeTable</em>}' class.
	 * @generated
	 * @ordered
	 */
	int TREE_TABLE = 14;

	/**
	 * The feature id for the '<em><b>Annotations</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int TREE_TABLE__ANNOTATIONS = 0;

	/**
	 * The feature id for the '<em><b>Links</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int TREE_TABLE__LINKS = 1;

	/**
	 * The feature id for the '<em><b>Description</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int TREE_TABLE__DESCRIPTION = 2;

	/**
	 * The feature id for the '<em><b>Name</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int TREE_TABLE__NAME = 3;

	/**
	 * The feature id for the '<em><b>Id</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int TREE_TABLE__ID = 4;

	/**
	 * The feature id for the '<em><b>Text</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int TREE_TABLE__TEXT = 5;

	/**
	 * The feature id for the '<em><b>Constraint</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int TREE_TABLE__CONSTRAINT = 6;

	/**
	 * The feature id for the '<em><b>Style</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int TREE_TABLE__STYLE = 7;

	/**
	 * The feature id for the '<em><b>Children</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int TREE_TABLE__CHILDREN = 8;

	/**
	 * The feature id for the '<em><b>Header</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int TREE_TABLE__HEADER = 9;

	/**
	 * The number of structural features of the '<em>TreeTable</em>' class.
	 * @generated
	 * @ordered
	 */
	int TREE_TABLE_FEATURE_COUNT = 10;

	/**
	 * The meta object id for the '{@link com.ibm.sid.model.widgets.ColumnHeader <em>ColumnHeader</em>}' class.
	 * @generated
	 * @ordered
	 */
	int COLUMN_HEADER = 15;

	/**
	 * The feature id for the '<em><b>Annotations</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int COLUMN_HEADER__ANNOTATIONS = 0;

	/**
	 * The feature id for the '<em><b>Links</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int COLUMN_HEADER__LINKS = 1;

	/**
	 * The feature id for the '<em><b>Description</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int COLUMN_HEADER__DESCRIPTION = 2;

	/**
	 * The feature id for the '<em><b>Name</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int COLUMN_HEADER__NAME = 3;

	/**
	 * The feature id for the '<em><b>Id</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int COLUMN_HEADER__ID = 4;

	/**
	 * The feature id for the '<em><b>Text</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int COLUMN_HEADER__TEXT = 5;

	/**
	 * The feature id for the '<em><b>Constraint</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int COLUMN_HEADER__CONSTRAINT = 6;

	/**
	 * The feature id for the '<em><b>Style</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int COLUMN_HEADER__STYLE = 7;

	/**
	 * The feature id for the '<em><b>Children</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int COLUMN_HEADER__CHILDREN = 8;

	/**
	 * The number of structural features of the '<em>ColumnHeader</em>' class.
	 * @generated
	 * @ordered
	 */
	int COLUMN_HEADER_FEATURE_COUNT = 9;

	/**
	 * The meta object id for the '{@link com.ibm.sid.model.widgets.Row <em>Row</em>}' class.
	 * @generated
	 * @ordered
	 */
	int ROW = 16;

	/**
	 * The feature id for the '<em><b>Annotations</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int ROW__ANNOTATIONS = 0;

	/**
	 * The feature id for the '<em><b>Links</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int ROW__LINKS = 1;

	/**
	 * The feature id for the '<em><b>Description</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int ROW__DESCRIPTION = 2;

	/**
	 * The feature id for the '<em><b>Name</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int ROW__NAME = 3;

	/**
	 * The feature id for the '<em><b>Id</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int ROW__ID = 4;

	/**
	 * The feature id for the '<em><b>Text</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int ROW__TEXT = 5;

	/**
	 * The feature id for the '<em><b>Constraint</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int ROW__CONSTRAINT = 6;

	/**
	 * The feature id for the '<em><b>Style</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int ROW__STYLE = 7;

	/**
	 * The feature id for the '<em><b>Children</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int ROW__CHILDREN = 8;

	/**
	 * The feature id for the '<em><b>Cells</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int ROW__CELLS = 9;

	/**
	 * The number of structural features of the '<em>Row</em>' class.
	 * @generated
	 * @ordered
	 */
	int ROW_FEATURE_COUNT = 10;

	/**
	 * The meta object id for the '{@link com.ibm.sid.model.widgets.Cell <em>Cell</em>}' class.
	 * @generated
	 * @ordered
	 */
	int CELL = 17;

	/**
	 * The feature id for the '<em><b>Annotations</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int CELL__ANNOTATIONS = 0;

	/**
	 * The feature id for the '<em><b>Links</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int CELL__LINKS = 1;

	/**
	 * The feature id for the '<em><b>Description</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int CELL__DESCRIPTION = 2;

	/**
	 * The feature id for the '<em><b>Name</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int CELL__NAME = 3;

	/**
	 * The feature id for the '<em><b>Id</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int CELL__ID = 4;

	/**
	 * The feature id for the '<em><b>Text</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int CELL__TEXT = 5;

	/**
	 * The feature id for the '<em><b>Constraint</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int CELL__CONSTRAINT = 6;

	/**
	 * The feature id for the '<em><b>Style</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int CELL__STYLE = 7;

	/**
	 * The number of structural features of the '<em>Cell</em>' class.
	 * @generated
	 * @ordered
	 */
	int CELL_FEATURE_COUNT = 8;

	/**
	 * Returns the meta object for EClass '{@link com.ibm.sid.model.widgets.Style <em>Style</em>}'.
	 * @generated
	 */
	EClass getStyle();

	/**
	 * Returns the meta object for the EAttribute '<em>fontName</em>'.
	 * @generated
	 */
	EAttribute getStyle_FontName();

	/**
	 * Returns the meta object for the EAttribute '<em>fontHeight</em>'.
	 * @generated
	 */
	EAttribute getStyle_FontHeight();

	/**
	 * Returns the meta object for the EAttribute '<em>fontColor</em>'.
	 * @generated
	 */
	EAttribute getStyle_FontColor();

	/**
	 * Returns the meta object for the EAttribute '<em>bold</em>'.
	 * @generated
	 */
	EAttribute getStyle_Bold();

	/**
	 * Returns the meta object for the EAttribute '<em>italic</em>'.
	 * @generated
	 */
	EAttribute getStyle_Italic();

	/**
	 * Returns the meta object for the EAttribute '<em>underline</em>'.
	 * @generated
	 */
	EAttribute getStyle_Underline();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.sid.model.widgets.Widget <em>Widget</em>}'.
	 * @generated
	 */
	EClass getWidget();

	/**
	 * Returns the meta object for the EAttribute '<em>text</em>'.
	 * @generated
	 */
	EAttribute getWidget_Text();

	/**
	 * Returns the meta object for the EReference '<em>constraint</em>'.
	 * @generated
	 */
	EReference getWidget_Constraint();

	/**
	 * Returns the meta object for the EReference '<em>style</em>'.
	 * @generated
	 */
	EReference getWidget_Style();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.sid.model.widgets.Container <em>Container</em>}'.
	 * @generated
	 */
	EClass getContainer();

	/**
	 * Returns the meta object for the EReference '<em>children</em>'.
	 * @generated
	 */
	EReference getContainer_Children();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.sid.model.widgets.UIDiagram <em>UIDiagram</em>}'.
	 * @generated
	 */
	EClass getUIDiagram();

	/**
	 * Returns the meta object for the EReference '<em>children</em>'.
	 * @generated
	 */
	EReference getUIDiagram_Children();

	/**
	 * Returns the meta object for the EReference '<em>master</em>'.
	 * @generated
	 */
	EReference getUIDiagram_Master();

	/**
	 * Returns the meta object for the EAttribute '<em>width</em>'.
	 * @generated
	 */
	EAttribute getUIDiagram_Width();

	/**
	 * Returns the meta object for the EAttribute '<em>height</em>'.
	 * @generated
	 */
	EAttribute getUIDiagram_Height();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.sid.model.widgets.UserImage <em>UserImage</em>}'.
	 * @generated
	 */
	EClass getUserImage();

	/**
	 * Returns the meta object for the EAttribute '<em>src</em>'.
	 * @generated
	 */
	EAttribute getUserImage_Src();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.sid.model.widgets.Picture <em>Picture</em>}'.
	 * @generated
	 */
	EClass getPicture();

	/**
	 * Returns the meta object for the EReference '<em>userImage</em>'.
	 * @generated
	 */
	EReference getPicture_UserImage();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.sid.model.widgets.Shell <em>Shell</em>}'.
	 * @generated
	 */
	EClass getShell();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.sid.model.widgets.ContentArea <em>ContentArea</em>}'.
	 * @generated
	 */
	EClass getContentArea();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.sid.model.widgets.MenuBar <em>MenuBar</em>}'.
	 * @generated
	 */
	EClass getMenuBar();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.sid.model.widgets.Menu <em>Menu</em>}'.
	 * @generated
	 */
	EClass getMenu();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.sid.model.widgets.MenuItem <em>MenuItem</em>}'.
	 * @generated
	 */
	EClass getMenuItem();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.sid.model.widgets.Combo <em>Combo</em>}'.
	 * @generated
	 */
	EClass getCombo();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.sid.model.widgets.ToolBar <em>ToolBar</em>}'.
	 * @generated
	 */
	EClass getToolBar();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.sid.model.widgets.ToolItem <em>ToolItem</em>}'.
	 * @generated
	 */
	EClass getToolItem();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.sid.model.widgets.TreeTable <em>TreeTable</em>}'.
	 * @generated
	 */
	EClass getTreeTable();

	/**
	 * Returns the meta object for the EReference '<em>header</em>'.
	 * @generated
	 */
	EReference getTreeTable_Header();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.sid.model.widgets.ColumnHeader <em>ColumnHeader</em>}'.
	 * @generated
	 */
	EClass getColumnHeader();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.sid.model.widgets.Row <em>Row</em>}'.
	 * @generated
	 */
	EClass getRow();

	/**
	 * Returns the meta object for the EReference '<em>cells</em>'.
	 * @generated
	 */
	EReference getRow_Cells();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.sid.model.widgets.Cell <em>Cell</em>}'.
	 * @generated
	 */
	EClass getCell();

	/**
	 * Returns the factory that creates the instances of the model.
	 * @generated
	 */
	WidgetsFactory getWidgetsFactory();

	/**
	 * Defines literals for the meta objects that represent each class, feature and enum.
	 * @generated
	 */
	interface Literals {
		/**
		 * The meta object literal for the '{@link com.ibm.sid.model.widgets.Style <em>Style</em>}' EClass.
		 * @generated
		 */
		EClass STYLE = eINSTANCE.getStyle();

		/**
		 * The meta object literal for the '<em><b>FontName</b></em>' feature.
		 * @generated
		 */
		EAttribute STYLE__FONT_NAME = eINSTANCE.getStyle_FontName();

		/**
		 * The meta object literal for the '<em><b>FontHeight</b></em>' feature.
		 * @generated
		 */
		EAttribute STYLE__FONT_HEIGHT = eINSTANCE.getStyle_FontHeight();

		/**
		 * The meta object literal for the '<em><b>FontColor</b></em>' feature.
		 * @generated
		 */
		EAttribute STYLE__FONT_COLOR = eINSTANCE.getStyle_FontColor();

		/**
		 * The meta object literal for the '<em><b>Bold</b></em>' feature.
		 * @generated
		 */
		EAttribute STYLE__BOLD = eINSTANCE.getStyle_Bold();

		/**
		 * The meta object literal for the '<em><b>Italic</b></em>' feature.
		 * @generated
		 */
		EAttribute STYLE__ITALIC = eINSTANCE.getStyle_Italic();

		/**
		 * The meta object literal for the '<em><b>Underline</b></em>' feature.
		 * @generated
		 */
		EAttribute STYLE__UNDERLINE = eINSTANCE.getStyle_Underline();

		/**
		 * The meta object literal for the '{@link com.ibm.sid.model.widgets.Widget <em>Widget</em>}' EClass.
		 * @generated
		 */
		EClass WIDGET = eINSTANCE.getWidget();

		/**
		 * The meta object literal for the '<em><b>Text</b></em>' feature.
		 * @generated
		 */
		EAttribute WIDGET__TEXT = eINSTANCE.getWidget_Text();

		/**
		 * The meta object literal for the '<em><b>Constraint</b></em>' feature.
		 * @generated
		 */
		EReference WIDGET__CONSTRAINT = eINSTANCE.getWidget_Constraint();

		/**
		 * The meta object literal for the '<em><b>Style</b></em>' feature.
		 * @generated
		 */
		EReference WIDGET__STYLE = eINSTANCE.getWidget_Style();

		/**
		 * The meta object literal for the '{@link com.ibm.sid.model.widgets.Container <em>Container</em>}' EClass.
		 * @generated
		 */
		EClass CONTAINER = eINSTANCE.getContainer();

		/**
		 * The meta object literal for the '<em><b>Children</b></em>' feature.
		 * @generated
		 */
		EReference CONTAINER__CHILDREN = eINSTANCE.getContainer_Children();

		/**
		 * The meta object literal for the '{@link com.ibm.sid.model.widgets.UIDiagram <em>UIDiagram</em>}' EClass.
		 * @generated
		 */
		EClass UI_DIAGRAM = eINSTANCE.getUIDiagram();

		/**
		 * The meta object literal for the '<em><b>Children</b></em>' feature.
		 * @generated
		 */
		EReference UI_DIAGRAM__CHILDREN = eINSTANCE.getUIDiagram_Children();

		/**
		 * The meta object literal for the '<em><b>Master</b></em>' feature.
		 * @generated
		 */
		EReference UI_DIAGRAM__MASTER = eINSTANCE.getUIDiagram_Master();

		/**
		 * The meta object literal for the '<em><b>Width</b></em>' feature.
		 * @generated
		 */
		EAttribute UI_DIAGRAM__WIDTH = eINSTANCE.getUIDiagram_Width();

		/**
		 * The meta object literal for the '<em><b>Height</b></em>' feature.
		 * @generated
		 */
		EAttribute UI_DIAGRAM__HEIGHT = eINSTANCE.getUIDiagram_Height();

		/**
		 * The meta object literal for the '{@link com.ibm.sid.model.widgets.UserImage <em>UserImage</em>}' EClass.
		 * @generated
		 */
		EClass USER_IMAGE = eINSTANCE.getUserImage();

		/**
		 * The meta object literal for the '<em><b>Src</b></em>' feature.
		 * @generated
		 */
		EAttribute USER_IMAGE__SRC = eINSTANCE.getUserImage_Src();

		/**
		 * The meta object literal for the '{@link com.ibm.sid.model.widgets.Picture <em>Picture</em>}' EClass.
		 * @generated
		 */
		EClass PICTURE = eINSTANCE.getPicture();

		/**
		 * The meta object literal for the '<em><b>UserImage</b></em>' feature.
		 * @generated
		 */
		EReference PICTURE__USER_IMAGE = eINSTANCE.getPicture_UserImage();

		/**
		 * The meta object literal for the '{@link com.ibm.sid.model.widgets.Shell <em>Shell</em>}' EClass.
		 * @generated
		 */
		EClass SHELL = eINSTANCE.getShell();

		/**
		 * The meta object literal for the '{@link com.ibm.sid.model.widgets.ContentArea <em>ContentArea</em>}' EClass.
		 * @generated
		 */
		EClass CONTENT_AREA = eINSTANCE.getContentArea();

		/**
		 * The meta object literal for the '{@link com.ibm.sid.model.widgets.MenuBar <em>MenuBar</em>}' EClass.
		 * @generated
		 */
		EClass MENU_BAR = eINSTANCE.getMenuBar();

		/**
		 * The meta object literal for the '{@link com.ibm.sid.model.widgets.Menu <em>Menu</em>}' EClass.
		 * @generated
		 */
		EClass MENU = eINSTANCE.getMenu();

		/**
		 * The meta object literal for the '{@link com.ibm.sid.model.widgets.MenuItem <em>MenuItem</em>}' EClass.
		 * @generated
		 */
		EClass MENU_ITEM = eINSTANCE.getMenuItem();

		/**
		 * The meta object literal for the '{@link com.ibm.sid.model.widgets.Combo <em>Combo</em>}' EClass.
		 * @generated
		 */
		EClass COMBO = eINSTANCE.getCombo();

		/**
		 * The meta object literal for the '{@link com.ibm.sid.model.widgets.ToolBar <em>ToolBar</em>}' EClass.
		 * @generated
		 */
		EClass TOOL_BAR = eINSTANCE.getToolBar();

		/**
		 * The meta object literal for the '{@link com.ibm.sid.model.widgets.ToolItem <em>ToolItem</em>}' EClass.
		 * @generated
		 */
		EClass TOOL_ITEM = eINSTANCE.getToolItem();

		/**
		 * The meta object literal for the '{@link com.ibm.sid.model.widgets.TreeTable <em>TreeTable</em>}' EClass.
		 * @generated
		 */
		EClass TREE_TABLE = eINSTANCE.getTreeTable();

		/**
		 * The meta object literal for the '<em><b>Header</b></em>' feature.
		 * @generated
		 */
		EReference TREE_TABLE__HEADER = eINSTANCE.getTreeTable_Header();

		/**
		 * The meta object literal for the '{@link com.ibm.sid.model.widgets.ColumnHeader <em>ColumnHeader</em>}' EClass.
		 * @generated
		 */
		EClass COLUMN_HEADER = eINSTANCE.getColumnHeader();

		/**
		 * The meta object literal for the '{@link com.ibm.sid.model.widgets.Row <em>Row</em>}' EClass.
		 * @generated
		 */
		EClass ROW = eINSTANCE.getRow();

		/**
		 * The meta object literal for the '<em><b>Cells</b></em>' feature.
		 * @generated
		 */
		EReference ROW__CELLS = eINSTANCE.getRow_Cells();

		/**
		 * The meta object literal for the '{@link com.ibm.sid.model.widgets.Cell <em>Cell</em>}' EClass.
		 * @generated
		 */
		EClass CELL = eINSTANCE.getCell();
	}

} //WidgetsPackage
