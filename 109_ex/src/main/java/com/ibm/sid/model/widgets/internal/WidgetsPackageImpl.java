package com.ibm.sid.model.widgets.internal;

import com.ibm.sid.model.diagram.DiagramPackage;
import com.ibm.sid.model.widgets.Cell;
import com.ibm.sid.model.widgets.ColumnHeader;
import com.ibm.sid.model.widgets.Combo;
import com.ibm.sid.model.widgets.Container;
import com.ibm.sid.model.widgets.ContentArea;
import com.ibm.sid.model.widgets.Menu;
import com.ibm.sid.model.widgets.MenuBar;
import com.ibm.sid.model.widgets.MenuItem;
import com.ibm.sid.model.widgets.Picture;
import com.ibm.sid.model.widgets.Row;
import com.ibm.sid.model.widgets.Shell;
import com.ibm.sid.model.widgets.Style;
import com.ibm.sid.model.widgets.ToolBar;
import com.ibm.sid.model.widgets.ToolItem;
import com.ibm.sid.model.widgets.TreeTable;
import com.ibm.sid.model.widgets.UIDiagram;
import com.ibm.sid.model.widgets.UserImage;
import com.ibm.sid.model.widgets.Widget;
import com.ibm.sid.model.widgets.WidgetsFactory;
import com.ibm.sid.model.widgets.WidgetsPackage;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.impl.EPackageImpl;

/**
 * An implementation of the model <b>Package</b>.
 * @generated
 */
public class WidgetsPackageImpl extends EPackageImpl implements WidgetsPackage {
	/**
	 * @generated
	 */
	private EClass styleEClass = null;

	/**
	 * @generated
	 */
	private EClass widgetEClass = null;

	/**
	 * @generated
	 */
	private EClass containerEClass = null;

	/**
	 * @generated
	 */
	private EClass uidiagramEClass = null;

	/**
	 * @generated
	 */
	private EClass userImageEClass = null;

	/**
	 * @generated
	 */
	private EClass pictureEClass = null;

	/**
	 * @generated
	 */
	private EClass shellEClass = null;

	/**
	 * @generated
	 */
	private EClass contentAreaEClass = null;

	/**
	 * @generated
	 */
	private EClass menuBarEClass = null;

	/**
	 * @generated
	 */
	private EClass menuEClass = null;

	/**
	 * @generated
	 */
	private EClass menuItemEClass = null;

	/**
	 * @generated
	 */
	private EClass comboEClass = null;

	/**
	 * @generated
	 */
	private EClass toolBarEClass = null;

	/**
	 * @generated
	 */
	private EClass toolItemEClass = null;

	/**
	 * @generated
	 */
	private EClass treeTableEClass = null;

	/**
	 * @generated
	 */
	private EClass columnHeaderEClass = null;

	/**
	 * @generated
	 */
	private EClass rowEClass = null;

	/**
	 * @generated
	 */
	private EClass cellEClass = null;

	/**
	 * Creates an instance of the model <b>Package</b>, registered with the package registry.
	 * @generated
	 */
	private WidgetsPackageImpl() {
		super(eNS_URI, WidgetsFactory.eINSTANCE);
	}

	/**
	 * @generated
	 */
	private static boolean isInited = false;

	/**
	 * Creates, registers, and initializes the <b>Package</b> for this model.
	 * @generated
	 */
	public static WidgetsPackage init() {
		if (isInited) return (WidgetsPackage)EPackage.Registry.INSTANCE.getEPackage(WidgetsPackage.eNS_URI);

		WidgetsPackageImpl theWidgetsPackage = (WidgetsPackageImpl)(EPackage.Registry.INSTANCE.get(eNS_URI) instanceof WidgetsPackageImpl ? EPackage.Registry.INSTANCE.get(eNS_URI) : new WidgetsPackageImpl());

		isInited = true;

		DiagramPackage.eINSTANCE.eClass();
		theWidgetsPackage.createPackageContents();
		theWidgetsPackage.initializePackageContents();
		theWidgetsPackage.freeze();

		EPackage.Registry.INSTANCE.put(WidgetsPackage.eNS_URI, theWidgetsPackage);
		return theWidgetsPackage;
	}

	/**
	 * @generated
	 */
	public EClass getStyle() {
		return styleEClass;
	}

	/**
	 * @generated
	 */
	public EAttribute getStyle_FontName() {
		return (EAttribute)styleEClass.getEStructuralFeatures().get(0);
	}

	/**
	 * @generated
	 */
	public EAttribute getStyle_FontHeight() {
		return (EAttribute)styleEClass.getEStructuralFeatures().get(1);
	}

	/**
	 * @generated
	 */
	public EAttribute getStyle_FontColor() {
		return (EAttribute)styleEClass.getEStructuralFeatures().get(2);
	}

	/**
	 * @generated
	 */
	public EAttribute getStyle_Bold() {
		return (EAttribute)styleEClass.getEStructuralFeatures().get(3);
	}

	/**
	 * @generated
	 */
	public EAttribute getStyle_Italic() {
		return (EAttribute)styleEClass.getEStructuralFeatures().get(4);
	}

	/**
	 * @generated
	 */
	public EAttribute getStyle_Underline() {
		return (EAttribute)styleEClass.getEStructuralFeatures().get(5);
	}

	/**
	 * @generated
	 */
	public EClass getWidget() {
		return widgetEClass;
	}

	/**
	 * @generated
	 */
	public EAttribute getWidget_Text() {
		return (EAttribute)widgetEClass.getEStructuralFeatures().get(0);
	}

	/**
	 * @generated
	 */
	public EReference getWidget_Constraint() {
		return (EReference)widgetEClass.getEStructuralFeatures().get(1);
	}

	/**
	 * @generated
	 */
	public EReference getWidget_Style() {
		return (EReference)widgetEClass.getEStructuralFeatures().get(2);
	}

	/**
	 * @generated
	 */
	public EClass getContainer() {
		return containerEClass;
	}

	/**
	 * @generated
	 */
	public EReference getContainer_Children() {
		return (EReference)containerEClass.getEStructuralFeatures().get(0);
	}

	/**
	 * @generated
	 */
	public EClass getUIDiagram() {
		return uidiagramEClass;
	}

	/**
	 * @generated
	 */
	public EReference getUIDiagram_Children() {
		return (EReference)uidiagramEClass.getEStructuralFeatures().get(0);
	}

	/**
	 * @generated
	 */
	public EReference getUIDiagram_Master() {
		return (EReference)uidiagramEClass.getEStructuralFeatures().get(1);
	}

	/**
	 * @generated
	 */
	public EAttribute getUIDiagram_Width() {
		return (EAttribute)uidiagramEClass.getEStructuralFeatures().get(2);
	}

	/**
	 * @generated
	 */
	public EAttribute getUIDiagram_Height() {
		return (EAttribute)uidiagramEClass.getEStructuralFeatures().get(3);
	}

	/**
	 * @generated
	 */
	public EClass getUserImage() {
		return userImageEClass;
	}

	/**
	 * @generated
	 */
	public EAttribute getUserImage_Src() {
		return (EAttribute)userImageEClass.getEStructuralFeatures().get(0);
	}

	/**
	 * @generated
	 */
	public EClass getPicture() {
		return pictureEClass;
	}

	/**
	 * @generated
	 */
	public EReference getPicture_UserImage() {
		return (EReference)pictureEClass.getEStructuralFeatures().get(0);
	}

	/**
	 * @generated
	 */
	public EClass getShell() {
		return shellEClass;
	}

	/**
	 * @generated
	 */
	public EClass getContentArea() {
		return contentAreaEClass;
	}

	/**
	 * @generated
	 */
	public EClass getMenuBar() {
		return menuBarEClass;
	}

	/**
	 * @generated
	 */
	public EClass getMenu() {
		return menuEClass;
	}

	/**
	 * @generated
	 */
	public EClass getMenuItem() {
		return menuItemEClass;
	}

	/**
	 * @generated
	 */
	public EClass getCombo() {
		return comboEClass;
	}

	/**
	 * @generated
	 */
	public EClass getToolBar() {
		return toolBarEClass;
	}

	/**
	 * @generated
	 */
	public EClass getToolItem() {
		return toolItemEClass;
	}

	/**
	 * @generated
	 */
	public EClass getTreeTable() {
		return treeTableEClass;
	}

	/**
	 * @generated
	 */
	public EReference getTreeTable_Header() {
		return (EReference)treeTableEClass.getEStructuralFeatures().get(0);
	}

	/**
	 * @generated
	 */
	public EClass getColumnHeader() {
		return columnHeaderEClass;
	}

	/**
	 * @generated
	 */
	public EClass getRow() {
		return rowEClass;
	}

	/**
	 * @generated
	 */
	public EReference getRow_Cells() {
		return (EReference)rowEClass.getEStructuralFeatures().get(0);
	}

	/**
	 * @generated
	 */
	public EClass getCell() {
		return cellEClass;
	}

	/**
	 * @generated
	 */
	public WidgetsFactory getWidgetsFactory() {
		return (WidgetsFactory)getEFactoryInstance();
	}

	/**
	 * @generated
	 */
	private boolean isCreated = false;

	/**
	 * Creates the meta-model objects for the package.
	 * @generated
	 */
	public void createPackageContents() {
		if (isCreated) return;
		isCreated = true;

		styleEClass = createEClass(STYLE);
		createEAttribute(styleEClass, STYLE__FONT_NAME);
		createEAttribute(styleEClass, STYLE__FONT_HEIGHT);
		createEAttribute(styleEClass, STYLE__FONT_COLOR);
		createEAttribute(styleEClass, STYLE__BOLD);
		createEAttribute(styleEClass, STYLE__ITALIC);
		createEAttribute(styleEClass, STYLE__UNDERLINE);
		widgetEClass = createEClass(WIDGET);
		createEAttribute(widgetEClass, WIDGET__TEXT);
		createEReference(widgetEClass, WIDGET__CONSTRAINT);
		createEReference(widgetEClass, WIDGET__STYLE);
		containerEClass = createEClass(CONTAINER);
		createEReference(containerEClass, CONTAINER__CHILDREN);
		uidiagramEClass = createEClass(UI_DIAGRAM);
		createEReference(uidiagramEClass, UI_DIAGRAM__CHILDREN);
		createEReference(uidiagramEClass, UI_DIAGRAM__MASTER);
		createEAttribute(uidiagramEClass, UI_DIAGRAM__WIDTH);
		createEAttribute(uidiagramEClass, UI_DIAGRAM__HEIGHT);
		userImageEClass = createEClass(USER_IMAGE);
		createEAttribute(userImageEClass, USER_IMAGE__SRC);
		pictureEClass = createEClass(PICTURE);
		createEReference(pictureEClass, PICTURE__USER_IMAGE);
		shellEClass = createEClass(SHELL);
		contentAreaEClass = createEClass(CONTENT_AREA);
		menuBarEClass = createEClass(MENU_BAR);
		menuEClass = createEClass(MENU);
		menuItemEClass = createEClass(MENU_ITEM);
		comboEClass = createEClass(COMBO);
		toolBarEClass = createEClass(TOOL_BAR);
		toolItemEClass = createEClass(TOOL_ITEM);
		treeTableEClass = createEClass(TREE_TABLE);
		createEReference(treeTableEClass, TREE_TABLE__HEADER);
		columnHeaderEClass = createEClass(COLUMN_HEADER);
		rowEClass = createEClass(ROW);
		createEReference(rowEClass, ROW__CELLS);
		cellEClass = createEClass(CELL);
	}

	/**
	 * @generated
	 */
	private boolean isInitialized = false;

	/**
	 * Complete the initialization of the package and its meta-model.
	 * @generated
	 */
	public void initializePackageContents() {
		if (isInitialized) return;
		isInitialized = true;

		setName(eNAME);
		setNsPrefix(eNS_PREFIX);
		setNsURI(eNS_URI);

		DiagramPackage theDiagramPackage = (DiagramPackage)EPackage.Registry.INSTANCE.getEPackage(DiagramPackage.eNS_URI);
		widgetEClass.getESuperTypes().add(theDiagramPackage.getModelElement());
		containerEClass.getESuperTypes().add(this.getWidget());
		uidiagramEClass.getESuperTypes().add(theDiagramPackage.getModelElement());
		userImageEClass.getESuperTypes().add(theDiagramPackage.getModelElement());
		pictureEClass.getESuperTypes().add(this.getWidget());
		shellEClass.getESuperTypes().add(this.getContainer());
		contentAreaEClass.getESuperTypes().add(this.getContainer());
		menuBarEClass.getESuperTypes().add(this.getContainer());
		menuEClass.getESuperTypes().add(this.getContainer());
		menuItemEClass.getESuperTypes().add(this.getWidget());
		comboEClass.getESuperTypes().add(this.getContainer());
		toolBarEClass.getESuperTypes().add(this.getContainer());
		toolItemEClass.getESuperTypes().add(this.getWidget());
		treeTableEClass.getESuperTypes().add(this.getContainer());
		columnHeaderEClass.getESuperTypes().add(this.getContainer());
		rowEClass.getESuperTypes().add(this.getContainer());
		cellEClass.getESuperTypes().add(this.getWidget());

		initEClass(styleEClass, Style.class, "Style", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getStyle_FontName(), ecorePackage.getEString(), "fontName", null, 0, 1, Style.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getStyle_FontHeight(), ecorePackage.getEInt(), "fontHeight", null, 0, 1, Style.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getStyle_FontColor(), ecorePackage.getEJavaObject(), "fontColor", null, 0, 1, Style.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getStyle_Bold(), ecorePackage.getEBoolean(), "bold", null, 0, 1, Style.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getStyle_Italic(), ecorePackage.getEBoolean(), "italic", null, 0, 1, Style.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getStyle_Underline(), ecorePackage.getEBoolean(), "underline", null, 0, 1, Style.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEClass(widgetEClass, Widget.class, "Widget", IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getWidget_Text(), ecorePackage.getEString(), "text", null, 0, 1, Widget.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getWidget_Constraint(), theDiagramPackage.getEPoint(), null, "constraint", null, 0, 1, Widget.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getWidget_Style(), this.getStyle(), null, "style", null, 0, 1, Widget.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEClass(containerEClass, Container.class, "Container", IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEReference(getContainer_Children(), this.getWidget(), null, "children", null, 0, -1, Container.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEClass(uidiagramEClass, UIDiagram.class, "UIDiagram", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEReference(getUIDiagram_Children(), this.getWidget(), null, "children", null, 0, -1, UIDiagram.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getUIDiagram_Master(), this.getUIDiagram(), null, "master", null, 0, 1, UIDiagram.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getUIDiagram_Width(), ecorePackage.getEInt(), "width", null, 0, 1, UIDiagram.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getUIDiagram_Height(), ecorePackage.getEInt(), "height", null, 0, 1, UIDiagram.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEClass(userImageEClass, UserImage.class, "UserImage", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getUserImage_Src(), theDiagramPackage.getURI(), "src", null, 0, 1, UserImage.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEClass(pictureEClass, Picture.class, "Picture", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEReference(getPicture_UserImage(), this.getUserImage(), null, "userImage", null, 0, 1, Picture.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEClass(shellEClass, Shell.class, "Shell", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEClass(contentAreaEClass, ContentArea.class, "ContentArea", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEClass(menuBarEClass, MenuBar.class, "MenuBar", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEClass(menuEClass, Menu.class, "Menu", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEClass(menuItemEClass, MenuItem.class, "MenuItem", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEClass(comboEClass, Combo.class, "Combo", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEClass(toolBarEClass, ToolBar.class, "ToolBar", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEClass(toolItemEClass, ToolItem.class, "ToolItem", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEClass(treeTableEClass, TreeTable.class, "TreeTable", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEReference(getTreeTable_Header(), this.getColumnHeader(), null, "header", null, 0, 1, TreeTable.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEClass(columnHeaderEClass, ColumnHeader.class, "ColumnHeader", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEClass(rowEClass, Row.class, "Row", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEReference(getRow_Cells(), this.getCell(), null, "cells", null, 0, -1, Row.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEClass(cellEClass, Cell.class, "Cell", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);

		createResource(eNS_URI);
	}

} //WidgetsPackageImpl
