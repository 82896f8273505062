package com.ibm.team.repository.common.model.impl;

import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.LineDelimiter;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.utils.HashCode;
import com.ibm.team.repository.common.model.Content;
import com.ibm.team.repository.common.model.RepositoryPackage;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * An implementation of the model object '<em><b>Content</b></em>'.
 * @generated
 */
public class ContentImpl extends HelperImpl implements Content {
	/**
	 * The offset of the features of this class in the package's numbering.
	 * @generated
	 */
	private static final int EOFFSET_CORRECTION = RepositoryPackage.Literals.CONTENT.getFeatureID(RepositoryPackage.Literals.CONTENT__CONTENT_ID) - 1;

	/**
	 * The default value of the '{@link #getContentId() <em>ContentId</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final UUID CONTENT_ID_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getContentId() <em>ContentId</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected UUID contentId = CONTENT_ID_EDEFAULT;

	/**
	 * The flag representing whether the ContentId attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int CONTENT_ID_ESETFLAG = 1 << 1;

	/**
	 * The default value of the '{@link #getContentType() <em>ContentType</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final String CONTENT_TYPE_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getContentType() <em>ContentType</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected String contentType = CONTENT_TYPE_EDEFAULT;

	/**
	 * The flag representing whether the ContentType attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int CONTENT_TYPE_ESETFLAG = 1 << 2;

	/**
	 * The default value of the '{@link #getCharacterEncoding() <em>CharacterEncoding</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final String CHARACTER_ENCODING_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getCharacterEncoding() <em>CharacterEncoding</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected String characterEncoding = CHARACTER_ENCODING_EDEFAULT;

	/**
	 * The flag representing whether the CharacterEncoding attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int CHARACTER_ENCODING_ESETFLAG = 1 << 3;

	/**
	 * The default value of the '{@link #getContentLength() <em>ContentLength</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final long CONTENT_LENGTH_EDEFAULT = 0L;

	/**
	 * The cached value of the '{@link #getContentLength() <em>ContentLength</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected long contentLength = CONTENT_LENGTH_EDEFAULT;

	/**
	 * The flag representing whether the ContentLength attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int CONTENT_LENGTH_ESETFLAG = 1 << 4;

	/**
	 * The default value of the '{@link #getRawLength() <em>RawLength</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final long RAW_LENGTH_EDEFAULT = 0L;

	/**
	 * The cached value of the '{@link #getRawLength() <em>RawLength</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected long rawLength = RAW_LENGTH_EDEFAULT;

	/**
	 * The flag representing whether the RawLength attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int RAW_LENGTH_ESETFLAG = 1 << 5;

	/**
	 * The default value of the '{@link #getChecksum() <em>Checksum</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final long CHECKSUM_EDEFAULT = 0L;

	/**
	 * The cached value of the '{@link #getChecksum() <em>Checksum</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected long checksum = CHECKSUM_EDEFAULT;

	/**
	 * The flag representing whether the Checksum attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int CHECKSUM_ESETFLAG = 1 << 6;

	/**
	 * The default value of the '{@link #getLineDelimiter() <em>LineDelimiter</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final LineDelimiter LINE_DELIMITER_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getLineDelimiter() <em>LineDelimiter</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected LineDelimiter lineDelimiter = LINE_DELIMITER_EDEFAULT;

	/**
	 * The flag representing whether the LineDelimiter attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int LINE_DELIMITER_ESETFLAG = 1 << 7;

	/**
	 * The default value of the '{@link #getLineDelimiterCount() <em>LineDelimiterCount</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final long LINE_DELIMITER_COUNT_EDEFAULT = 0L;

	/**
	 * The cached value of the '{@link #getLineDelimiterCount() <em>LineDelimiterCount</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected long lineDelimiterCount = LINE_DELIMITER_COUNT_EDEFAULT;

	/**
	 * The flag representing whether the LineDelimiterCount attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int LINE_DELIMITER_COUNT_ESETFLAG = 1 << 8;

	/**
	 * The default value of the '{@link #getDeltaPredecessor() <em>DeltaPredecessor</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final UUID DELTA_PREDECESSOR_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getDeltaPredecessor() <em>DeltaPredecessor</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected UUID deltaPredecessor = DELTA_PREDECESSOR_EDEFAULT;

	/**
	 * The flag representing whether the DeltaPredecessor attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int DELTA_PREDECESSOR_ESETFLAG = 1 << 9;

	/**
	 * @generated
	 */
	protected ContentImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return RepositoryPackage.Literals.CONTENT;
	}

	/**
	 * @generated
	 */
	public UUID getContentId() {
		return contentId;
	}

	/**
	 * @generated
	 */
	public void setContentId(UUID newContentId) {
		UUID oldContentId = contentId;
		contentId = newContentId;
		boolean oldContentIdESet = (ALL_FLAGS & CONTENT_ID_ESETFLAG) != 0;
		ALL_FLAGS |= CONTENT_ID_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 1 + EOFFSET_CORRECTION, oldContentId, contentId, !oldContentIdESet));
	}

	/**
	 * @generated
	 */
	public void unsetContentId() {
		UUID oldContentId = contentId;
		boolean oldContentIdESet = (ALL_FLAGS & CONTENT_ID_ESETFLAG) != 0;
		contentId = CONTENT_ID_EDEFAULT;
		ALL_FLAGS &= ~CONTENT_ID_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 1 + EOFFSET_CORRECTION, oldContentId, CONTENT_ID_EDEFAULT, oldContentIdESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetContentId() {
		return (ALL_FLAGS & CONTENT_ID_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public String getContentType() {
		return contentType;
	}

	/**
	 * @generated
	 */
	public void setContentType(String newContentType) {
		String oldContentType = contentType;
		contentType = newContentType;
		boolean oldContentTypeESet = (ALL_FLAGS & CONTENT_TYPE_ESETFLAG) != 0;
		ALL_FLAGS |= CONTENT_TYPE_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 2 + EOFFSET_CORRECTION, oldContentType, contentType, !oldContentTypeESet));
	}

	/**
	 * @generated
	 */
	public void unsetContentType() {
		String oldContentType = contentType;
		boolean oldContentTypeESet = (ALL_FLAGS & CONTENT_TYPE_ESETFLAG) != 0;
		contentType = CONTENT_TYPE_EDEFAULT;
		ALL_FLAGS &= ~CONTENT_TYPE_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 2 + EOFFSET_CORRECTION, oldContentType, CONTENT_TYPE_EDEFAULT, oldContentTypeESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetContentType() {
		return (ALL_FLAGS & CONTENT_TYPE_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public String getCharacterEncoding() {
		return characterEncoding;
	}

	/**
	 * @generated
	 */
	public void setCharacterEncoding(String newCharacterEncoding) {
		String oldCharacterEncoding = characterEncoding;
		characterEncoding = newCharacterEncoding;
		boolean oldCharacterEncodingESet = (ALL_FLAGS & CHARACTER_ENCODING_ESETFLAG) != 0;
		ALL_FLAGS |= CHARACTER_ENCODING_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 3 + EOFFSET_CORRECTION, oldCharacterEncoding, characterEncoding, !oldCharacterEncodingESet));
	}

	/**
	 * @generated
	 */
	public void unsetCharacterEncoding() {
		String oldCharacterEncoding = characterEncoding;
		boolean oldCharacterEncodingESet = (ALL_FLAGS & CHARACTER_ENCODING_ESETFLAG) != 0;
		characterEncoding = CHARACTER_ENCODING_EDEFAULT;
		ALL_FLAGS &= ~CHARACTER_ENCODING_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 3 + EOFFSET_CORRECTION, oldCharacterEncoding, CHARACTER_ENCODING_EDEFAULT, oldCharacterEncodingESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetCharacterEncoding() {
		return (ALL_FLAGS & CHARACTER_ENCODING_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public long getContentLength() {
		return contentLength;
	}

	/**
	 * @generated
	 */
	public void setContentLength(long newContentLength) {
		long oldContentLength = contentLength;
		contentLength = newContentLength;
		boolean oldContentLengthESet = (ALL_FLAGS & CONTENT_LENGTH_ESETFLAG) != 0;
		ALL_FLAGS |= CONTENT_LENGTH_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 4 + EOFFSET_CORRECTION, oldContentLength, contentLength, !oldContentLengthESet));
	}

	/**
	 * @generated
	 */
	public void unsetContentLength() {
		long oldContentLength = contentLength;
		boolean oldContentLengthESet = (ALL_FLAGS & CONTENT_LENGTH_ESETFLAG) != 0;
		contentLength = CONTENT_LENGTH_EDEFAULT;
		ALL_FLAGS &= ~CONTENT_LENGTH_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 4 + EOFFSET_CORRECTION, oldContentLength, CONTENT_LENGTH_EDEFAULT, oldContentLengthESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetContentLength() {
		return (ALL_FLAGS & CONTENT_LENGTH_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public long getRawLength() {
		return rawLength;
	}

	/**
	 * @generated
	 */
	public void setRawLength(long newRawLength) {
		long oldRawLength = rawLength;
		rawLength = newRawLength;
		boolean oldRawLengthESet = (ALL_FLAGS & RAW_LENGTH_ESETFLAG) != 0;
		ALL_FLAGS |= RAW_LENGTH_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 5 + EOFFSET_CORRECTION, oldRawLength, rawLength, !oldRawLengthESet));
	}

	/**
	 * @generated
	 */
	public void unsetRawLength() {
		long oldRawLength = rawLength;
		boolean oldRawLengthESet = (ALL_FLAGS & RAW_LENGTH_ESETFLAG) != 0;
		rawLength = RAW_LENGTH_EDEFAULT;
		ALL_FLAGS &= ~RAW_LENGTH_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 5 + EOFFSET_CORRECTION, oldRawLength, RAW_LENGTH_EDEFAULT, oldRawLengthESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetRawLength() {
		return (ALL_FLAGS & RAW_LENGTH_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public long getChecksum() {
		return checksum;
	}

	/**
	 * @generated
	 */
	public void setChecksum(long newChecksum) {
		long oldChecksum = checksum;
		checksum = newChecksum;
		boolean oldChecksumESet = (ALL_FLAGS & CHECKSUM_ESETFLAG) != 0;
		ALL_FLAGS |= CHECKSUM_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 6 + EOFFSET_CORRECTION, oldChecksum, checksum, !oldChecksumESet));
	}

	/**
	 * @generated
	 */
	public void unsetChecksum() {
		long oldChecksum = checksum;
		boolean oldChecksumESet = (ALL_FLAGS & CHECKSUM_ESETFLAG) != 0;
		checksum = CHECKSUM_EDEFAULT;
		ALL_FLAGS &= ~CHECKSUM_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 6 + EOFFSET_CORRECTION, oldChecksum, CHECKSUM_EDEFAULT, oldChecksumESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetChecksum() {
		return (ALL_FLAGS & CHECKSUM_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public LineDelimiter getLineDelimiter() {
		return lineDelimiter;
	}

	/**
	 * @generated
	 */
	public void setLineDelimiter(LineDelimiter newLineDelimiter) {
		LineDelimiter oldLineDelimiter = lineDelimiter;
		lineDelimiter = newLineDelimiter;
		boolean oldLineDelimiterESet = (ALL_FLAGS & LINE_DELIMITER_ESETFLAG) != 0;
		ALL_FLAGS |= LINE_DELIMITER_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 7 + EOFFSET_CORRECTION, oldLineDelimiter, lineDelimiter, !oldLineDelimiterESet));
	}

	/**
	 * @generated
	 */
	public void unsetLineDelimiter() {
		LineDelimiter oldLineDelimiter = lineDelimiter;
		boolean oldLineDelimiterESet = (ALL_FLAGS & LINE_DELIMITER_ESETFLAG) != 0;
		lineDelimiter = LINE_DELIMITER_EDEFAULT;
		ALL_FLAGS &= ~LINE_DELIMITER_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 7 + EOFFSET_CORRECTION, oldLineDelimiter, LINE_DELIMITER_EDEFAULT, oldLineDelimiterESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetLineDelimiter() {
		return (ALL_FLAGS & LINE_DELIMITER_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public long getLineDelimiterCount() {
		return lineDelimiterCount;
	}

	/**
	 * @generated
	 */
	public void setLineDelimiterCount(long newLineDelimiterCount) {
		long oldLineDelimiterCount = lineDelimiterCount;
		lineDelimiterCount = newLineDelimiterCount;
		boolean oldLineDelimiterCountESet = (ALL_FLAGS & LINE_DELIMITER_COUNT_ESETFLAG) != 0;
		ALL_FLAGS |= LINE_DELIMITER_COUNT_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 8 + EOFFSET_CORRECTION, oldLineDelimiterCount, lineDelimiterCount, !oldLineDelimiterCountESet));
	}

	/**
	 * @generated
	 */
	public void unsetLineDelimiterCount() {
		long oldLineDelimiterCount = lineDelimiterCount;
		boolean oldLineDelimiterCountESet = (ALL_FLAGS & LINE_DELIMITER_COUNT_ESETFLAG) != 0;
		lineDelimiterCount = LINE_DELIMITER_COUNT_EDEFAULT;
		ALL_FLAGS &= ~LINE_DELIMITER_COUNT_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 8 + EOFFSET_CORRECTION, oldLineDelimiterCount, LINE_DELIMITER_COUNT_EDEFAULT, oldLineDelimiterCountESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetLineDelimiterCount() {
		return (ALL_FLAGS & LINE_DELIMITER_COUNT_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public UUID getDeltaPredecessor() {
		return deltaPredecessor;
	}

	/**
	 * @generated
	 */
	public void setDeltaPredecessor(UUID newDeltaPredecessor) {
		UUID oldDeltaPredecessor = deltaPredecessor;
		deltaPredecessor = newDeltaPredecessor;
		boolean oldDeltaPredecessorESet = (ALL_FLAGS & DELTA_PREDECESSOR_ESETFLAG) != 0;
		ALL_FLAGS |= DELTA_PREDECESSOR_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 9 + EOFFSET_CORRECTION, oldDeltaPredecessor, deltaPredecessor, !oldDeltaPredecessorESet));
	}

	/**
	 * @generated
	 */
	public void unsetDeltaPredecessor() {
		UUID oldDeltaPredecessor = deltaPredecessor;
		boolean oldDeltaPredecessorESet = (ALL_FLAGS & DELTA_PREDECESSOR_ESETFLAG) != 0;
		deltaPredecessor = DELTA_PREDECESSOR_EDEFAULT;
		ALL_FLAGS &= ~DELTA_PREDECESSOR_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 9 + EOFFSET_CORRECTION, oldDeltaPredecessor, DELTA_PREDECESSOR_EDEFAULT, oldDeltaPredecessorESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetDeltaPredecessor() {
		return (ALL_FLAGS & DELTA_PREDECESSOR_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 1:
				return getContentId();
			case 2:
				return getContentType();
			case 3:
				return getCharacterEncoding();
			case 4:
				return Long.valueOf(getContentLength());
			case 5:
				return Long.valueOf(getRawLength());
			case 6:
				return Long.valueOf(getChecksum());
			case 7:
				return getLineDelimiter();
			case 8:
				return Long.valueOf(getLineDelimiterCount());
			case 9:
				return getDeltaPredecessor();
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
				setContentId((UUID)newValue);
				return;
			case 2:
				setContentType((String)newValue);
				return;
			case 3:
				setCharacterEncoding((String)newValue);
				return;
			case 4:
				setContentLength(((Long)newValue).longValue());
				return;
			case 5:
				setRawLength(((Long)newValue).longValue());
				return;
			case 6:
				setChecksum(((Long)newValue).longValue());
				return;
			case 7:
				setLineDelimiter((LineDelimiter)newValue);
				return;
			case 8:
				setLineDelimiterCount(((Long)newValue).longValue());
				return;
			case 9:
				setDeltaPredecessor((UUID)newValue);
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
				unsetContentId();
				return;
			case 2:
				unsetContentType();
				return;
			case 3:
				unsetCharacterEncoding();
				return;
			case 4:
				unsetContentLength();
				return;
			case 5:
				unsetRawLength();
				return;
			case 6:
				unsetChecksum();
				return;
			case 7:
				unsetLineDelimiter();
				return;
			case 8:
				unsetLineDelimiterCount();
				return;
			case 9:
				unsetDeltaPredecessor();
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
				return isSetContentId();
			case 2:
				return isSetContentType();
			case 3:
				return isSetCharacterEncoding();
			case 4:
				return isSetContentLength();
			case 5:
				return isSetRawLength();
			case 6:
				return isSetChecksum();
			case 7:
				return isSetLineDelimiter();
			case 8:
				return isSetLineDelimiterCount();
			case 9:
				return isSetDeltaPredecessor();
		}
		return super.eIsSet(featureID);
	}

	/**
	 * @generated
	 */
	@Override
	public int eDerivedStructuralFeatureID(int baseFeatureID, Class baseClass) {
		if (baseClass == IContent.class) {
			return -1;
		}
		if (baseClass == Content.class) {
			switch (baseFeatureID - EOFFSET_CORRECTION) {
				case 1: return 1 + EOFFSET_CORRECTION;
				case 2: return 2 + EOFFSET_CORRECTION;
				case 3: return 3 + EOFFSET_CORRECTION;
				case 4: return 4 + EOFFSET_CORRECTION;
				case 5: return 5 + EOFFSET_CORRECTION;
				case 6: return 6 + EOFFSET_CORRECTION;
				case 7: return 7 + EOFFSET_CORRECTION;
				case 8: return 8 + EOFFSET_CORRECTION;
				case 9: return 9 + EOFFSET_CORRECTION;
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
		result.append(" (contentId: ");
		if ((ALL_FLAGS & CONTENT_ID_ESETFLAG) != 0) result.append(contentId); else result.append("<unset>");
		result.append(", contentType: ");
		if ((ALL_FLAGS & CONTENT_TYPE_ESETFLAG) != 0) result.append(contentType); else result.append("<unset>");
		result.append(", characterEncoding: ");
		if ((ALL_FLAGS & CHARACTER_ENCODING_ESETFLAG) != 0) result.append(characterEncoding); else result.append("<unset>");
		result.append(", contentLength: ");
		if ((ALL_FLAGS & CONTENT_LENGTH_ESETFLAG) != 0) result.append(contentLength); else result.append("<unset>");
		result.append(", rawLength: ");
		if ((ALL_FLAGS & RAW_LENGTH_ESETFLAG) != 0) result.append(rawLength); else result.append("<unset>");
		result.append(", checksum: ");
		if ((ALL_FLAGS & CHECKSUM_ESETFLAG) != 0) result.append(checksum); else result.append("<unset>");
		result.append(", lineDelimiter: ");
		if ((ALL_FLAGS & LINE_DELIMITER_ESETFLAG) != 0) result.append(lineDelimiter); else result.append("<unset>");
		result.append(", lineDelimiterCount: ");
		if ((ALL_FLAGS & LINE_DELIMITER_COUNT_ESETFLAG) != 0) result.append(lineDelimiterCount); else result.append("<unset>");
		result.append(", deltaPredecessor: ");
		if ((ALL_FLAGS & DELTA_PREDECESSOR_ESETFLAG) != 0) result.append(deltaPredecessor); else result.append("<unset>");
		result.append(')');
		return result.toString();
	}
	/**
	 * @generated NOT
	 */
	public HashCode getRawHashCode() {
		return new HashCode(getChecksum());
	}

} //ContentImpl
