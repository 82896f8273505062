package com.ibm.sid.model.widgets.internal;

import com.ibm.sid.model.widgets.Cell;
import com.ibm.sid.model.widgets.ColumnHeader;
import com.ibm.sid.model.widgets.Combo;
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
import com.ibm.sid.model.widgets.WidgetsFactory;
import com.ibm.sid.model.widgets.WidgetsPackage;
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
public class WidgetsFactoryImpl extends EFactoryImpl implements WidgetsFactory {
	/**
	 * Creates the default factory implementation.
	 * @generated
	 */
	public static WidgetsFactory init() {
		try {
			WidgetsFactory theWidgetsFactory = (WidgetsFactory)EPackage.Registry.INSTANCE.getEFactory("http://www.ibm.com/sid/model/widgets"); //$NON-NLS-1$
			if (theWidgetsFactory != null) {
				return theWidgetsFactory;
			}
		}
		catch (Exception exception) {
			EcorePlugin.INSTANCE.log(exception);
		}
		return new WidgetsFactoryImpl();
	}

	/**
	 * Creates an instance of the factory.
	 * @generated
	 */
	public WidgetsFactoryImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	public EObject create(EClass eClass) {
		switch (eClass.getClassifierID()) {
			case WidgetsPackage.STYLE: return (EObject)createStyle();
			case WidgetsPackage.UI_DIAGRAM: return (EObject)createUIDiagram();
			case WidgetsPackage.USER_IMAGE: return (EObject)createUserImage();
			case WidgetsPackage.PICTURE: return (EObject)createPicture();
			case WidgetsPackage.SHELL: return (EObject)createShell();
			case WidgetsPackage.CONTENT_AREA: return (EObject)createContentArea();
			case WidgetsPackage.MENU_BAR: return (EObject)createMenuBar();
			case WidgetsPackage.MENU: return (EObject)createMenu();
			case WidgetsPackage.MENU_ITEM: return (EObject)createMenuItem();
			case WidgetsPackage.COMBO: return (EObject)createCombo();
			case WidgetsPackage.TOOL_BAR: return (EObject)createToolBar();
			case WidgetsPackage.TOOL_ITEM: return (EObject)createToolItem();
			case WidgetsPackage.TREE_TABLE: return (EObject)createTreeTable();
			case WidgetsPackage.COLUMN_HEADER: return (EObject)createColumnHeader();
			case WidgetsPackage.ROW: return (EObject)createRow();
			case WidgetsPackage.CELL: return (EObject)createCell();
			default:
				throw new IllegalArgumentException("The class '" + eClass.getName() + "' is not a valid classifier"); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * @generated
	 */
	public Style createStyle() {
		StyleImpl style = new StyleImpl();
		return style;
	}

	/**
	 * @generated
	 */
	public UIDiagram createUIDiagram() {
		UIDiagramImpl uIDiagram = new UIDiagramImpl();
		return uIDiagram;
	}

	/**
	 * @generated
	 */
	public UserImage createUserImage() {
		UserImageImpl userImage = new UserImageImpl();
		return userImage;
	}

	/**
	 * @generated
	 */
	public Picture createPicture() {
		PictureImpl picture = new PictureImpl();
		return picture;
	}

	/**
	 * @generated
	 */
	public Shell createShell() {
		ShellImpl shell = new ShellImpl();
		return shell;
	}

	/**
	 * @generated
	 */
	public ContentArea createContentArea() {
		ContentAreaImpl contentArea = new ContentAreaImpl();
		return contentArea;
	}

	/**
	 * @generated
	 */
	public MenuBar createMenuBar() {
		MenuBarImpl menuBar = new MenuBarImpl();
		return menuBar;
	}

	/**
	 * @generated
	 */
	public Menu createMenu() {
		MenuImpl menu = new MenuImpl();
		return menu;
	}

	/**
	 * @generated
	 */
	public MenuItem createMenuItem() {
		MenuItemImpl menuItem = new MenuItemImpl();
		return menuItem;
	}

	/**
	 * @generated
	 */
	public Combo createCombo() {
		ComboImpl combo = new ComboImpl();
		return combo;
	}

	/**
	 * @generated
	 */
	public ToolBar createToolBar() {
		ToolBarImpl toolBar = new ToolBarImpl();
		return toolBar;
	}

	/**
	 * @generated
	 */
	public ToolItem createToolItem() {
		ToolItemImpl toolItem = new ToolItemImpl();
		return toolItem;
	}

	/**
	 * @generated
	 */
	public TreeTable createTreeTable() {
		TreeTableImpl treeTable = new TreeTableImpl();
		return treeTable;
	}

	/**
	 * @generated
	 */
	public ColumnHeader createColumnHeader() {
		ColumnHeaderImpl columnHeader = new ColumnHeaderImpl();
		return columnHeader;
	}

	/**
	 * @generated
	 */
	public Row createRow() {
		RowImpl row = new RowImpl();
		return row;
	}

	/**
	 * @generated
	 */
	public Cell createCell() {
		CellImpl cell = new CellImpl();
		return cell;
	}

	/**
	 * @generated
	 */
	public WidgetsPackage getWidgetsPackage() {
		return (WidgetsPackage)getEPackage();
	}
} //WidgetsFactoryImpl
