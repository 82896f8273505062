package com.ibm.sid.model.widgets;

import com.ibm.sid.model.widgets.internal.WidgetsFactoryImpl;
import org.eclipse.emf.ecore.EFactory;

/**
 * The <b>Factory</b> for the model.
 * @generated
 */
public interface WidgetsFactory extends EFactory {
	/**
	 * The singleton instance of the factory.
	 * @generated
	 */
	WidgetsFactory eINSTANCE = WidgetsFactoryImpl.init();

	/**
	 * Returns a new object of class '<em>Style</em>'.
	 * @generated
	 */
	Style createStyle();

	/**
	 * Returns a new object of class '<em>UIDiagram</em>'.
	 * @generated
	 */
	UIDiagram createUIDiagram();

	/**
	 * Returns a new object of class '<em>UserImage</em>'.
	 * @generated
	 */
	UserImage createUserImage();

	/**
	 * Returns a new object of class '<em>Picture</em>'.
	 * @generated
	 */
	Picture createPicture();

	/**
	 * Returns a new object of class '<em>Shell</em>'.
	 * @generated
	 */
	Shell createShell();

	/**
	 * Returns a new object of class '<em>ContentArea</em>'.
	 * @generated
	 */
	ContentArea createContentArea();

	/**
	 * Returns a new object of class '<em>MenuBar</em>'.
	 * @generated
	 */
	MenuBar createMenuBar();

	/**
	 * Returns a new object of class '<em>Menu</em>'.
	 * @generated
	 */
	Menu createMenu();

	/**
	 * Returns a new object of class '<em>MenuItem</em>'.
	 * @generated
	 */
	MenuItem createMenuItem();

	/**
	 * Returns a new object of class '<em>Combo</em>'.
	 * @generated
	 */
	Combo createCombo();

	/**
	 * Returns a new object of class '<em>ToolBar</em>'.
	 * @generated
	 */
	ToolBar createToolBar();

	/**
	 * Returns a new object of class '<em>ToolItem</em>'.
	 * @generated
	 */
	ToolItem createToolItem();

	/**
	 * Returns a new object of class '<em>TreeTable</em>'.
	 * @generated
	 */
	TreeTable createTreeTable();

	/**
	 * Returns a new object of class '<em>ColumnHeader</em>'.
	 * @generated
	 */
	ColumnHeader createColumnHeader();

	/**
	 * Returns a new object of class '<em>Row</em>'.
	 * @generated
	 */
	Row createRow();

	/**
	 * Returns a new object of class '<em>Cell</em>'.
	 * @generated
	 */
	Cell createCell();

	/**
	 * Returns the package supported by this factory.
	 * @generated
	 */
	WidgetsPackage getWidgetsPackage();
} //WidgetsFactory
