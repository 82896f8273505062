package com.ibm.team.links.internal.links.impl;

import com.ibm.team.links.common.IItemReference;
import com.ibm.team.links.common.IURIReference;
import com.ibm.team.links.internal.links.LinksPackage;
import com.ibm.team.links.internal.links.Reference;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.model.impl.HelperImpl;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * An implementation of the model object '<em><b>Reference</b></em>'.
 * @generated
 */
public class ReferenceImpl extends HelperImpl implements Reference {
	/**
	 * A bit field representing the states of boolean attributes and whether unsettable features have been set.
	 * @generated
	 */
	protected int ALL_FLAGS = 0;

	/**
	 * The offset of the features of this class in the package's numbering.
	 * @generated
	 */
	private static final int EOFFSET_CORRECTION = LinksPackage.Literals.REFERENCE.getFeatureID(LinksPackage.Literals.REFERENCE__REFERENCED_ITEM) - 1;

	/**
	 * The cached value of the '{@link #getReferencedItem() <em>ReferencedItem</em>}' reference.
	 * @generated
	 * @ordered
	 */
	protected IItemHandle referencedItem;

	/**
	 * The flag representing whether the ReferencedItem reference has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int REFERENCED_ITEM_ESETFLAG = 1 << 0;

	/**
	 * The default value of the '{@link #getUri() <em>Uri</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final String URI_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getUri() <em>Uri</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected String uri = URI_EDEFAULT;

	/**
	 * The flag representing whether the Uri attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int URI_ESETFLAG = 1 << 1;

	/**
	 * The default value of the '{@link #getComment() <em>Comment</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final String COMMENT_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getComment() <em>Comment</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected String comment = COMMENT_EDEFAULT;

	/**
	 * The flag representing whether the Comment attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int COMMENT_ESETFLAG = 1 << 2;

	/**
	 * The default value of the '{@link #getExtraInfo() <em>ExtraInfo</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final String EXTRA_INFO_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getExtraInfo() <em>ExtraInfo</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected String extraInfo = EXTRA_INFO_EDEFAULT;

	/**
	 * The flag representing whether the ExtraInfo attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int EXTRA_INFO_ESETFLAG = 1 << 3;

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
	protected static final int CONTENT_TYPE_ESETFLAG = 1 << 4;

	/**
	 * @generated
	 */
	protected ReferenceImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return LinksPackage.Literals.REFERENCE;
	}

	/**
	 * @generated
	 */
	public IItemHandle getReferencedItem() {
		if (referencedItem != null && ((EObject)referencedItem).eIsProxy()) {
			InternalEObject oldReferencedItem = (InternalEObject)referencedItem;
			referencedItem = (IItemHandle)eResolveProxy(oldReferencedItem);
			if (referencedItem != oldReferencedItem) {
				if (eNotificationRequired())
					eNotify(new ENotificationImpl(this, Notification.RESOLVE, 1 + EOFFSET_CORRECTION, oldReferencedItem, referencedItem));
			}
		}
		return referencedItem;
	}

	/**
	 * @generated
	 */
	public IItemHandle basicGetReferencedItem() {
		return referencedItem;
	}

	/**
	 * @generated
	 */
	public void setReferencedItem(IItemHandle newReferencedItem) {
		IItemHandle oldReferencedItem = referencedItem;
		referencedItem = newReferencedItem;
		boolean oldReferencedItemESet = (ALL_FLAGS & REFERENCED_ITEM_ESETFLAG) != 0;
		ALL_FLAGS |= REFERENCED_ITEM_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 1 + EOFFSET_CORRECTION, oldReferencedItem, referencedItem, !oldReferencedItemESet));
	}

	/**
	 * @generated
	 */
	public void unsetReferencedItem() {
		IItemHandle oldReferencedItem = referencedItem;
		boolean oldReferencedItemESet = (ALL_FLAGS & REFERENCED_ITEM_ESETFLAG) != 0;
		referencedItem = null;
		ALL_FLAGS &= ~REFERENCED_ITEM_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 1 + EOFFSET_CORRECTION, oldReferencedItem, null, oldReferencedItemESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetReferencedItem() {
		return (ALL_FLAGS & REFERENCED_ITEM_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public String getUri() {
		return uri;
	}

	/**
	 * @generated
	 */
	public void setUri(String newUri) {
		String oldUri = uri;
		uri = newUri;
		boolean oldUriESet = (ALL_FLAGS & URI_ESETFLAG) != 0;
		ALL_FLAGS |= URI_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 2 + EOFFSET_CORRECTION, oldUri, uri, !oldUriESet));
	}

	/**
	 * @generated
	 */
	public void unsetUri() {
		String oldUri = uri;
		boolean oldUriESet = (ALL_FLAGS & URI_ESETFLAG) != 0;
		uri = URI_EDEFAULT;
		ALL_FLAGS &= ~URI_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 2 + EOFFSET_CORRECTION, oldUri, URI_EDEFAULT, oldUriESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetUri() {
		return (ALL_FLAGS & URI_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public String getComment() {
		return comment;
	}

	/**
	 * @generated
	 */
	public void setComment(String newComment) {
		String oldComment = comment;
		comment = newComment;
		boolean oldCommentESet = (ALL_FLAGS & COMMENT_ESETFLAG) != 0;
		ALL_FLAGS |= COMMENT_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 3 + EOFFSET_CORRECTION, oldComment, comment, !oldCommentESet));
	}

	/**
	 * @generated
	 */
	public void unsetComment() {
		String oldComment = comment;
		boolean oldCommentESet = (ALL_FLAGS & COMMENT_ESETFLAG) != 0;
		comment = COMMENT_EDEFAULT;
		ALL_FLAGS &= ~COMMENT_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 3 + EOFFSET_CORRECTION, oldComment, COMMENT_EDEFAULT, oldCommentESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetComment() {
		return (ALL_FLAGS & COMMENT_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public String getExtraInfo() {
		return extraInfo;
	}

	/**
	 * @generated
	 */
	public void setExtraInfo(String newExtraInfo) {
		String oldExtraInfo = extraInfo;
		extraInfo = newExtraInfo;
		boolean oldExtraInfoESet = (ALL_FLAGS & EXTRA_INFO_ESETFLAG) != 0;
		ALL_FLAGS |= EXTRA_INFO_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 4 + EOFFSET_CORRECTION, oldExtraInfo, extraInfo, !oldExtraInfoESet));
	}

	/**
	 * @generated
	 */
	public void unsetExtraInfo() {
		String oldExtraInfo = extraInfo;
		boolean oldExtraInfoESet = (ALL_FLAGS & EXTRA_INFO_ESETFLAG) != 0;
		extraInfo = EXTRA_INFO_EDEFAULT;
		ALL_FLAGS &= ~EXTRA_INFO_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 4 + EOFFSET_CORRECTION, oldExtraInfo, EXTRA_INFO_EDEFAULT, oldExtraInfoESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetExtraInfo() {
		return (ALL_FLAGS & EXTRA_INFO_ESETFLAG) != 0;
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
			eNotify(new ENotificationImpl(this, Notification.SET, 5 + EOFFSET_CORRECTION, oldContentType, contentType, !oldContentTypeESet));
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
			eNotify(new ENotificationImpl(this, Notification.UNSET, 5 + EOFFSET_CORRECTION, oldContentType, CONTENT_TYPE_EDEFAULT, oldContentTypeESet));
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
	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 1:
				if (resolve) return getReferencedItem();
				return basicGetReferencedItem();
			case 2:
				return getUri();
			case 3:
				return getComment();
			case 4:
				return getExtraInfo();
			case 5:
				return getContentType();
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
				setReferencedItem((IItemHandle)newValue);
				return;
			case 2:
				setUri((String)newValue);
				return;
			case 3:
				setComment((String)newValue);
				return;
			case 4:
				setExtraInfo((String)newValue);
				return;
			case 5:
				setContentType((String)newValue);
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
				unsetReferencedItem();
				return;
			case 2:
				unsetUri();
				return;
			case 3:
				unsetComment();
				return;
			case 4:
				unsetExtraInfo();
				return;
			case 5:
				unsetContentType();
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
				return isSetReferencedItem();
			case 2:
				return isSetUri();
			case 3:
				return isSetComment();
			case 4:
				return isSetExtraInfo();
			case 5:
				return isSetContentType();
		}
		return super.eIsSet(featureID);
	}

	/**
	 * @generated
	 */
	@Override
	public int eDerivedStructuralFeatureID(int baseFeatureID, Class baseClass) {
		if (baseClass == IItemReference.class) {
			return -1;
		}
		if (baseClass == IURIReference.class) {
			return -1;
		}
		if (baseClass == Reference.class) {
			switch (baseFeatureID - EOFFSET_CORRECTION) {
				case 1: return 1 + EOFFSET_CORRECTION;
				case 2: return 2 + EOFFSET_CORRECTION;
				case 3: return 3 + EOFFSET_CORRECTION;
				case 4: return 4 + EOFFSET_CORRECTION;
				case 5: return 5 + EOFFSET_CORRECTION;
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
		result.append(" (uri: ");
		if ((ALL_FLAGS & URI_ESETFLAG) != 0) result.append(uri); else result.append("<unset>");
		result.append(", comment: ");
		if ((ALL_FLAGS & COMMENT_ESETFLAG) != 0) result.append(comment); else result.append("<unset>");
		result.append(", extraInfo: ");
		if ((ALL_FLAGS & EXTRA_INFO_ESETFLAG) != 0) result.append(extraInfo); else result.append("<unset>");
		result.append(", contentType: ");
		if ((ALL_FLAGS & CONTENT_TYPE_ESETFLAG) != 0) result.append(contentType); else result.append("<unset>");
		result.append(')');
		return result.toString();
	}

	/**
	 * @generated NOT
	 */
	public boolean isItemReference() {
		return getReferencedItem() != null;
	}

	/**
	 * @generated NOT
	 */
	public boolean isURIReference() {
		return getReferencedItem() == null && getUri() != null;
	}

	/**
	 * @generated NOT
	 */
	public Object resolve() {
		return isItemReference() ? (Object)getReferencedItem() : getURI();
	}

	/**
	 * @generated NOT
	 */
	public java.net.URI getURI() {
		return getUri() == null ? null : java.net.URI.create(getUri());
	}
} //ReferenceImpl
