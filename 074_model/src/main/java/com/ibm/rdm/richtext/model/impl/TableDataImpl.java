package com.ibm.rdm.richtext.model.impl;

import com.ibm.rdm.richtext.model.AlignmentEnum;
import com.ibm.rdm.richtext.model.FlowType;
import com.ibm.rdm.richtext.model.RGBColor;
import com.ibm.rdm.richtext.model.RichtextPackage;
import com.ibm.rdm.richtext.model.Table;
import com.ibm.rdm.richtext.model.TableColumn;
import com.ibm.rdm.richtext.model.TableData;
import com.ibm.rdm.richtext.model.TableRow;
import com.ibm.rdm.richtext.model.util.Messages;

import java.util.StringTokenizer;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.plugin.EcorePlugin;

/**
 * <!-- begin-user-doc -->
 * An implementation of the model object '<em><b>Table Data</b></em>'.
 * <!-- end-user-doc -->
 * <p>
 * The following features are implemented:
 * </p>
 * <ul>
 *   <li>{@link com.ibm.rdm.richtext.model.impl.TableDataImpl#getBackgroundColor <em>Background Color</em>}</li>
 * </ul>
 *
 * @generated
 */
public class TableDataImpl extends BlockContainerImpl implements TableData {
	/**
	 * The default value of the '{@link #getBackgroundColor() <em>Background Color</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getBackgroundColor()
	 * @generated
	 * @ordered
	 */
	protected static final RGBColor BACKGROUND_COLOR_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getBackgroundColor() <em>Background Color</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getBackgroundColor()
	 * @generated
	 * @ordered
	 */
	protected RGBColor backgroundColor = BACKGROUND_COLOR_EDEFAULT;

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	protected TableDataImpl() {
		super();
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return RichtextPackage.Literals.TABLE_DATA;
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public RGBColor getBackgroundColor() {
		return backgroundColor;
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public void setBackgroundColor(RGBColor newBackgroundColor) {
		RGBColor oldBackgroundColor = backgroundColor;
		backgroundColor = newBackgroundColor;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 5, oldBackgroundColor, backgroundColor));
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
			case 5:
				return getBackgroundColor();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
			case 5:
				setBackgroundColor((RGBColor)newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
			case 5:
				setBackgroundColor(BACKGROUND_COLOR_EDEFAULT);
				return;
		}
		super.eUnset(featureID);
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
			case 5:
				return BACKGROUND_COLOR_EDEFAULT == null ? backgroundColor != null : !BACKGROUND_COLOR_EDEFAULT.equals(backgroundColor);
		}
		return super.eIsSet(featureID);
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	@Override
	public String getStyle() {

		StringBuilder style = new StringBuilder();
		if (alignment != ALIGNMENT_EDEFAULT) {
			style.append(alignment.getLiteral());
		}

		if (backgroundColor != BACKGROUND_COLOR_EDEFAULT) {
			style.append("background-color:"); //$NON-NLS-1$
			style.append(backgroundColor);
			style.append(';');
		}
		if (style.length() == 0) {
			return null;
		}
		return style.toString();
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	@Override
	public void setStyle(String newStyle) {
		alignment = ALIGNMENT_EDEFAULT;
		if (newStyle != null) {
			StringTokenizer tokenizer = new StringTokenizer(newStyle, ";"); //$NON-NLS-1$
			while (tokenizer.hasMoreTokens()) {
				String token = tokenizer.nextToken();
				if (token.startsWith("text-align:")) { //$NON-NLS-1$
					AlignmentEnum parsed = AlignmentEnum.get(token + ";"); //$NON-NLS-1$
					alignment = parsed == null ? ALIGNMENT_EDEFAULT : parsed;
				} else if (token.startsWith("background-color:")) { //$NON-NLS-1$
					backgroundColor = RGBColor.constructFromString(token.substring(17, token.length()));
				} else {
					EcorePlugin.INSTANCE.log("Unexpected style token was ignored: " + token); //$NON-NLS-1$
				}
			}
		}
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	@Override
	public String toString() {
		if (eIsProxy()) return super.toString();

		StringBuffer result = new StringBuffer(super.toString());
		result.append(" (backgroundColor: "); //$NON-NLS-1$
		result.append(backgroundColor);
		result.append(')');
		return result.toString();
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public String getDisplayName() {
		return Messages.TableDataImpl_TableCell;
	}
	
	public int getColumnIndex() {
		return getParent().getChildren().indexOf(this);
	}
	
	public TableColumn getColumn() {
		return (TableColumn)getTable().getChildren().get(getColumnIndex());
	}
	
	public TableRow getRow() {
		return (TableRow)getParent();
	}
	
	public Table getTable() {
		return getRow().getTable();
	}
	
	public TableData findNextCellInTable() {
		TableRow myRow = getRow();
		EList<FlowType> rowChildren = myRow.getChildren();
		int rowIndex = rowChildren.indexOf(this);
		if (rowIndex + 1 < rowChildren.size()) {
			return (TableData)rowChildren.get(rowIndex + 1);
		}
		
		EList<FlowType> tableChildren = getTable().getChildren();
		int i = tableChildren.indexOf(myRow) + 1;
		while (i < tableChildren.size()) {
			FlowType child = tableChildren.get(i);
			if (child instanceof TableColumn) {
				i++;
				continue;
			}
			EList<FlowType> children = ((TableRow)child).getChildren();
			if (!children.isEmpty()) {
				return (TableData)children.get(0);
			}
			i++;
		}
		return null;
	}
	
	public TableData findPreviousCellInTable() {
		TableRow myRow = getRow();
		EList<FlowType> rowChildren = myRow.getChildren();
		int rowIndex = rowChildren.indexOf(this);
		if (rowIndex - 1 >= 0) {
			return (TableData)rowChildren.get(rowIndex - 1);
		}
		
		EList<FlowType> tableChildren = getTable().getChildren();
		int i = tableChildren.indexOf(myRow) - 1;
		while (i >= 0) {
			FlowType child = tableChildren.get(i);
			if (child instanceof TableColumn) {
				i--;
				continue;
			}
			EList<FlowType> children = ((TableRow)child).getChildren();
			if (!children.isEmpty()) {
				return (TableData)children.get(children.size() - 1);
			}
			i--;
		}
		return null;
	}
	
	public TableData findNextCellInColumn() {
		TableRow myRow = getRow();
		EList<FlowType> rowChildren = myRow.getChildren();
		int colIndex = rowChildren.indexOf(this);
		EList<FlowType> tableChildren = getTable().getChildren();
		int i = tableChildren.indexOf(myRow) + 1;
		if (i < tableChildren.size()) {
			myRow = (TableRow)tableChildren.get(i);
			EList<FlowType> children = myRow.getChildren();
			return (TableData)children.get(colIndex);
		}
		return null;
	}
	
	public TableData findPreviousCellInColumn() {
		TableRow myRow = getRow();
		EList<FlowType> rowChildren = myRow.getChildren();
		int colIndex = rowChildren.indexOf(this);
		EList<FlowType> tableChildren = getTable().getChildren();
		int i = tableChildren.indexOf(myRow) - 1;
		while (i >= 0) {
			FlowType child = tableChildren.get(i);
			if (!(child instanceof TableColumn)) {
				EList<FlowType> children = ((TableRow)child).getChildren();
				return (TableData)children.get(colIndex);
			}
			i--;
		}
		return null;
	}
} //TableDataImpl
