package com.ibm.rdm.richtext.model.impl;

import com.ibm.rdm.richtext.model.AlignmentEnum;
import com.ibm.rdm.richtext.model.BlockEntity;
import com.ibm.rdm.richtext.model.FlowContainer;
import com.ibm.rdm.richtext.model.FlowType;
import com.ibm.rdm.richtext.model.RichtextPackage;
import com.ibm.rdm.richtext.model.Stylable;
import com.ibm.rdm.richtext.model.Table;
import com.ibm.rdm.richtext.model.TableColumn;
import com.ibm.rdm.richtext.model.TableRow;
import com.ibm.rdm.richtext.model.util.Messages;

import java.util.StringTokenizer;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.plugin.EcorePlugin;

/**
 * <!-- begin-user-doc -->
 * An implementation of the model object '<em><b>Table</b></em>'.
 * <!-- end-user-doc -->
 * <p>
 * The following features are implemented:
 * </p>
 * <ul>
 *   <li>{@link com.ibm.rdm.richtext.model.impl.TableImpl#getAlignment <em>Alignment</em>}</li>
 *   <li>{@link com.ibm.rdm.richtext.model.impl.TableImpl#getBorder <em>Border</em>}</li>
 * </ul>
 *
 * @generated
 */
public class TableImpl extends ElementContainerImpl implements Table {
	/**
	 * The default value of the '{@link #getStyle() <em>Style</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getStyle()
	 * @generated
	 * @ordered
	 */
	protected static final String STYLE_EDEFAULT = null;

	/**
	 * The default value of the '{@link #getAlignment() <em>Alignment</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getAlignment()
	 * @generated
	 * @ordered
	 */
	protected static final AlignmentEnum ALIGNMENT_EDEFAULT = AlignmentEnum.LEFT;

	/**
	 * The cached value of the '{@link #getAlignment() <em>Alignment</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getAlignment()
	 * @generated
	 * @ordered
	 */
	protected AlignmentEnum alignment = ALIGNMENT_EDEFAULT;

	/**
	 * This is true if the Alignment attribute has been set.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	protected boolean alignmentESet;

	/**
	 * The default value of the '{@link #getBorder() <em>Border</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getBorder()
	 * @generated
	 * @ordered
	 */
	protected static final int BORDER_EDEFAULT = 1;

	/**
	 * This is true if the Border attribute has been set.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	protected boolean borderESet;

	/**
	 * The cached value of the '{@link #getBorder() <em>Border</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getBorder()
	 * @generated
	 * @ordered
	 */
	protected int border = BORDER_EDEFAULT;

	static public Table create(int cols, int rows) {
		TableImpl result = new TableImpl();
		
		for (int c = 0; c < cols; c++) {
			TableColumn column = new TableColumnImpl();
			column.setWidth(Double.toString(100.0 / cols) + '%');
			result.getChildren().add(column);
		}
		
		for (int r = 0; r < rows; r++) {
			TableRow row = new TableRowImpl();
			for (int c = 0; c < cols; c++) {
				TableDataImpl data = new TableDataImpl();
				data.getChildren().add(new ParagraphImpl());
				row.getChildren().add(data);
			}
			result.getChildren().add(row);
		}
		
		return result;
	}
	
	public boolean acceptsChild(FlowType child) {
		if (child instanceof TableRow || child instanceof TableColumn) {
			return true;
		}
		return false;
	}
	
	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public TableImpl() {
		super();
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return RichtextPackage.Literals.TABLE;
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public AlignmentEnum getAlignment() {
		return alignment;
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public void setAlignment(AlignmentEnum newAlignment) {
		AlignmentEnum oldAlignment = alignment;
		alignment = newAlignment == null ? ALIGNMENT_EDEFAULT : newAlignment;
		boolean oldAlignmentESet = alignmentESet;
		alignmentESet = true;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 4, oldAlignment, alignment, !oldAlignmentESet));
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public void unsetAlignment() {
		AlignmentEnum oldAlignment = alignment;
		boolean oldAlignmentESet = alignmentESet;
		alignment = ALIGNMENT_EDEFAULT;
		alignmentESet = false;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 4, oldAlignment, ALIGNMENT_EDEFAULT, oldAlignmentESet));
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public boolean isSetAlignment() {
		return alignmentESet;
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public int getBorder() {
		return border;
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public void setBorder(int newBorder) {
		int oldBorder = border;
		border = newBorder;
		boolean oldBorderESet = borderESet;
		borderESet = true;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 5, oldBorder, border, !oldBorderESet));
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public void unsetBorder() {
		int oldBorder = border;
		boolean oldBorderESet = borderESet;
		border = BORDER_EDEFAULT;
		borderESet = false;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 5, oldBorder, BORDER_EDEFAULT, oldBorderESet));
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public boolean isSetBorder() {
		return true;
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public String getStyle() {

		StringBuilder style = new StringBuilder();
		if (alignment != ALIGNMENT_EDEFAULT) {
			style.append(alignment.getLiteral());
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
	public void setStyle(String newStyle) {
		alignment = ALIGNMENT_EDEFAULT;
		if (newStyle != null) {
			StringTokenizer tokenizer = new StringTokenizer(newStyle, ";"); //$NON-NLS-1$
			while (tokenizer.hasMoreTokens()) {
				String token = tokenizer.nextToken();
				if (token.startsWith("text-align:")) { //$NON-NLS-1$
					AlignmentEnum parsed = AlignmentEnum.get(token + ";"); //$NON-NLS-1$
					alignment = parsed == null ? ALIGNMENT_EDEFAULT : parsed;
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
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
			case 3:
				return getStyle();
			case 4:
				return getAlignment();
			case 5:
				return new Integer(getBorder());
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
			case 3:
				setStyle((String)newValue);
				return;
			case 4:
				setAlignment((AlignmentEnum)newValue);
				return;
			case 5:
				setBorder(((Integer)newValue).intValue());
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
			case 3:
				setStyle(STYLE_EDEFAULT);
				return;
			case 4:
				unsetAlignment();
				return;
			case 5:
				unsetBorder();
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
			case 3:
				return STYLE_EDEFAULT == null ? getStyle() != null : !STYLE_EDEFAULT.equals(getStyle());
			case 4:
				return isSetAlignment();
			case 5:
				return isSetBorder();
		}
		return super.eIsSet(featureID);
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	@Override
	public int eBaseStructuralFeatureID(int derivedFeatureID, Class<?> baseClass) {
		if (baseClass == Stylable.class) {
			switch (derivedFeatureID) {
				case 3: return 0;
				default: return -1;
			}
		}
		if (baseClass == BlockEntity.class) {
			switch (derivedFeatureID) {
				case 4: return 2;
				default: return -1;
			}
		}
		return super.eBaseStructuralFeatureID(derivedFeatureID, baseClass);
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	@Override
	public int eDerivedStructuralFeatureID(int baseFeatureID, Class<?> baseClass) {
		if (baseClass == Stylable.class) {
			switch (baseFeatureID) {
				case 0: return 3;
				default: return -1;
			}
		}
		if (baseClass == BlockEntity.class) {
			switch (baseFeatureID) {
				case 2: return 4;
				default: return -1;
			}
		}
		return super.eDerivedStructuralFeatureID(baseFeatureID, baseClass);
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
		result.append(" (alignment: "); //$NON-NLS-1$
		if (alignmentESet) result.append(alignment); else result.append("<unset>"); //$NON-NLS-1$
		result.append(", border: "); //$NON-NLS-1$
		if (borderESet) result.append(border); else result.append("<unset>"); //$NON-NLS-1$
		result.append(')');
		return result.toString();
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public String getDisplayName() {
		return Messages.TableImpl_Table;
	}
	
	@Override
	public FlowType split(int offset, FlowContainer upto) {
		throw new UnsupportedOperationException();		
	}
	
	public int calculateNumColumns() {
		int numColumns = 0;
		for(FlowType column: getChildren()) {
			if (column instanceof TableColumn) {
				numColumns++;
			}
		}
		return numColumns;
	}
	
	public int calculateNumRows() {
		int numRows = 0;
		for(FlowType column: getChildren()) {
			if (column instanceof TableRow) {
				numRows++;
			}
		}
		return numRows;
	}
	
	public boolean isPercentageBased() {
		for (FlowType column: getChildren()) {
			if (column instanceof TableColumn) {
				return ((TableColumn)column).isPercentageBased();
			}
		}
		return false;
	}
	
	public int calculatePixelWidth() {
		int tableWidth =0;
		double tablePercentage = 0;
		for (FlowType column: getChildren()) {
			if (column instanceof TableColumn) {
				if (((TableColumn)column).isPercentageBased()) {
					String width = ((TableColumn)column).getWidth();
					tablePercentage+= (Double.parseDouble(width.substring(0, width.length()-1)));
				}
				else {
					tableWidth += Integer.parseInt(((TableColumn)column).getWidth());
				}
			}
		}
		
		if (tableWidth == 0) {
			throw new UnsupportedOperationException();
		}
		
		// scale the fixed pixel widths so they fill the share not taken by percentage columns
		if (tablePercentage > 0) {
			tableWidth = ((int)((100 * tableWidth)/(100.0 - tablePercentage)));
		}
		return tableWidth;
	}
} //TableImpl
