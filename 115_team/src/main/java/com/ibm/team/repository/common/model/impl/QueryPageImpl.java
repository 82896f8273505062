package com.ibm.team.repository.common.model.impl;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.QueryPage;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.common.query.IQueryPage;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * An implementation of the model object '<em><b>QueryPage</b></em>'.
 * @generated
 */
public class QueryPageImpl extends HelperImpl implements QueryPage {
	/**
	 * The offset of the features of this class in the package's numbering.
	 * @generated
	 */
	private static final int EOFFSET_CORRECTION = RepositoryPackage.Literals.QUERY_PAGE.getFeatureID(RepositoryPackage.Literals.QUERY_PAGE__TOKEN) - 1;

	/**
	 * The default value of the '{@link #getToken() <em>Token</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final UUID TOKEN_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getToken() <em>Token</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected UUID token = TOKEN_EDEFAULT;

	/**
	 * The flag representing whether the Token attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int TOKEN_ESETFLAG = 1 << 1;

	/**
	 * The default value of the '{@link #getStartPosition() <em>StartPosition</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final int START_POSITION_EDEFAULT = 0;

	/**
	 * The cached value of the '{@link #getStartPosition() <em>StartPosition</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected int startPosition = START_POSITION_EDEFAULT;

	/**
	 * The flag representing whether the StartPosition attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int START_POSITION_ESETFLAG = 1 << 2;

	/**
	 * The default value of the '{@link #getSize() <em>Size</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final int SIZE_EDEFAULT = 0;

	/**
	 * The cached value of the '{@link #getSize() <em>Size</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected int size = SIZE_EDEFAULT;

	/**
	 * The flag representing whether the Size attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int SIZE_ESETFLAG = 1 << 3;

	/**
	 * The default value of the '{@link #getResultSize() <em>ResultSize</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final int RESULT_SIZE_EDEFAULT = 0;

	/**
	 * The cached value of the '{@link #getResultSize() <em>ResultSize</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected int resultSize = RESULT_SIZE_EDEFAULT;

	/**
	 * The flag representing whether the ResultSize attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int RESULT_SIZE_ESETFLAG = 1 << 4;

	/**
	 * @generated
	 */
	protected QueryPageImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return RepositoryPackage.Literals.QUERY_PAGE;
	}

	/**
	 * @generated
	 */
	public UUID getToken() {
		return token;
	}

	/**
	 * @generated
	 */
	public void setToken(UUID newToken) {
		UUID oldToken = token;
		token = newToken;
		boolean oldTokenESet = (ALL_FLAGS & TOKEN_ESETFLAG) != 0;
		ALL_FLAGS |= TOKEN_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 1 + EOFFSET_CORRECTION, oldToken, token, !oldTokenESet));
	}

	/**
	 * @generated
	 */
	public void unsetToken() {
		UUID oldToken = token;
		boolean oldTokenESet = (ALL_FLAGS & TOKEN_ESETFLAG) != 0;
		token = TOKEN_EDEFAULT;
		ALL_FLAGS &= ~TOKEN_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 1 + EOFFSET_CORRECTION, oldToken, TOKEN_EDEFAULT, oldTokenESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetToken() {
		return (ALL_FLAGS & TOKEN_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public int getStartPosition() {
		return startPosition;
	}

	/**
	 * @generated
	 */
	public void setStartPosition(int newStartPosition) {
		int oldStartPosition = startPosition;
		startPosition = newStartPosition;
		boolean oldStartPositionESet = (ALL_FLAGS & START_POSITION_ESETFLAG) != 0;
		ALL_FLAGS |= START_POSITION_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 2 + EOFFSET_CORRECTION, oldStartPosition, startPosition, !oldStartPositionESet));
	}

	/**
	 * @generated
	 */
	public void unsetStartPosition() {
		int oldStartPosition = startPosition;
		boolean oldStartPositionESet = (ALL_FLAGS & START_POSITION_ESETFLAG) != 0;
		startPosition = START_POSITION_EDEFAULT;
		ALL_FLAGS &= ~START_POSITION_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 2 + EOFFSET_CORRECTION, oldStartPosition, START_POSITION_EDEFAULT, oldStartPositionESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetStartPosition() {
		return (ALL_FLAGS & START_POSITION_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public int getSize() {
		return size;
	}

	/**
	 * @generated
	 */
	public void setSize(int newSize) {
		int oldSize = size;
		size = newSize;
		boolean oldSizeESet = (ALL_FLAGS & SIZE_ESETFLAG) != 0;
		ALL_FLAGS |= SIZE_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 3 + EOFFSET_CORRECTION, oldSize, size, !oldSizeESet));
	}

	/**
	 * @generated
	 */
	public void unsetSize() {
		int oldSize = size;
		boolean oldSizeESet = (ALL_FLAGS & SIZE_ESETFLAG) != 0;
		size = SIZE_EDEFAULT;
		ALL_FLAGS &= ~SIZE_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 3 + EOFFSET_CORRECTION, oldSize, SIZE_EDEFAULT, oldSizeESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetSize() {
		return (ALL_FLAGS & SIZE_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public int getResultSize() {
		return resultSize;
	}

	/**
	 * @generated
	 */
	public void setResultSize(int newResultSize) {
		int oldResultSize = resultSize;
		resultSize = newResultSize;
		boolean oldResultSizeESet = (ALL_FLAGS & RESULT_SIZE_ESETFLAG) != 0;
		ALL_FLAGS |= RESULT_SIZE_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 4 + EOFFSET_CORRECTION, oldResultSize, resultSize, !oldResultSizeESet));
	}

	/**
	 * @generated
	 */
	public void unsetResultSize() {
		int oldResultSize = resultSize;
		boolean oldResultSizeESet = (ALL_FLAGS & RESULT_SIZE_ESETFLAG) != 0;
		resultSize = RESULT_SIZE_EDEFAULT;
		ALL_FLAGS &= ~RESULT_SIZE_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 4 + EOFFSET_CORRECTION, oldResultSize, RESULT_SIZE_EDEFAULT, oldResultSizeESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetResultSize() {
		return (ALL_FLAGS & RESULT_SIZE_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 1:
				return getToken();
			case 2:
				return Integer.valueOf(getStartPosition());
			case 3:
				return Integer.valueOf(getSize());
			case 4:
				return Integer.valueOf(getResultSize());
		}
		return super.eGet(featureID, resolve, coreType);
	}

	/**
	 * @generated
	 */
	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 1:
				setToken((UUID)newValue);
				return;
			case 2:
				setStartPosition(((Integer)newValue).intValue());
				return;
			case 3:
				setSize(((Integer)newValue).intValue());
				return;
			case 4:
				setResultSize(((Integer)newValue).intValue());
				return;
		}
		super.eSet(featureID, newValue);
	}

	/**
	 * @generated
	 */
	@Override
	public void eUnset(int featureID) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 1:
				unsetToken();
				return;
			case 2:
				unsetStartPosition();
				return;
			case 3:
				unsetSize();
				return;
			case 4:
				unsetResultSize();
				return;
		}
		super.eUnset(featureID);
	}

	/**
	 * @generated
	 */
	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 1:
				return isSetToken();
			case 2:
				return isSetStartPosition();
			case 3:
				return isSetSize();
			case 4:
				return isSetResultSize();
		}
		return super.eIsSet(featureID);
	}

	/**
	 * @generated
	 */
	@Override
	public int eDerivedStructuralFeatureID(int baseFeatureID, Class baseClass) {
		if (baseClass == IQueryPage.class) {
			return -1;
		}
		if (baseClass == QueryPage.class) {
			switch (baseFeatureID - EOFFSET_CORRECTION) {
				case 1: return 1 + EOFFSET_CORRECTION;
				case 2: return 2 + EOFFSET_CORRECTION;
				case 3: return 3 + EOFFSET_CORRECTION;
				case 4: return 4 + EOFFSET_CORRECTION;
				default: return -1;
			}
		}
		return super.eDerivedStructuralFeatureID(baseFeatureID, baseClass);
	}

	/**
	 * @generated
	 */
	@Override
	public String toString() {
		if (eIsProxy()) return super.toString();

		StringBuffer result = new StringBuffer(super.toString());
		result.append(" (token: ");
		if ((ALL_FLAGS & TOKEN_ESETFLAG) != 0) result.append(token); else result.append("<unset>");
		result.append(", startPosition: ");
		if ((ALL_FLAGS & START_POSITION_ESETFLAG) != 0) result.append(startPosition); else result.append("<unset>");
		result.append(", size: ");
		if ((ALL_FLAGS & SIZE_ESETFLAG) != 0) result.append(size); else result.append("<unset>");
		result.append(", resultSize: ");
		if ((ALL_FLAGS & RESULT_SIZE_ESETFLAG) != 0) result.append(resultSize); else result.append("<unset>");
		result.append(')');
		return result.toString();
	}

	/**
	 * The position of the first result after this page.
	 * @generated NOT
	 */
	public int getNextStartPosition() {
		return getStartPosition() + getSize();
	}

	/**
	 * Whether results follow this page; only a page with a token can be followed.
	 * @generated NOT
	 */
	public boolean hasNext() {
		return getToken() != null && getNextStartPosition() < getResultSize();
	}
} //QueryPageImpl
